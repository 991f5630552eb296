import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The actors: a pool of them, the list of the live ones (head, next), the definitions of each
 * actor type, movement with map and actor collision, and clip playback. BattleUnit is the only
 * kind of actor and overrides reset, tick, getDirectionMask and getDefenseBonus.
 */
public abstract class Animation extends Sprite
{
    static Animation head;
    private static Animation pool[];
    private static int reserved;
    // Per type: sprite id, half width and height of the actor's zone, walking speed.
    private static byte typeDefs[][];

    Animation next;
    int type;
    int dir;
    int posX;
    int posY;
    int dx;
    int dy;
    private int vx;
    private int vy;
    int speed;
    private int walkSpeed;
    int blocked;
    int frame;
    int counter;
    int tag;
    int angleA;
    int angleB;
    int spriteId;
    int targetPos[] = new int[3];
    int bounds[] = new int[4];
    int zone[] = new int[4];
    boolean shown;
    boolean visible;
    boolean active;
    boolean actionPending;
    boolean alertFlag;
    boolean canFight;
    boolean canMove;
    boolean canTalk;
    boolean canUse;
    boolean chasing;
    boolean alive;
    boolean reversed;
    private boolean live;
    private boolean looping;
    private int pathSteps;
    private int pathX;
    private int pathY;

    public static void allocate(int count, int reserve)
    {
        pool = new Animation[count];
        reserved = reserve;
        head = null;
    }

    public static void setUnit(int i, Animation unit)
    {
        pool[i] = unit;
    }

    public static void load(DataInputStream in) throws IOException
    {
        typeDefs = new byte[in.readShort()][4];
        for (int i = 0; i < typeDefs.length; i++)
        {
            in.readFully(typeDefs[i]);
        }
    }

    /**
     * Free pooled actors; the level loader leaves the reserved ones for the party and battles.
     */
    static int freeCount()
    {
        int n = 0;
        for (int i = 0; i < pool.length; i++)
        {
            if (!pool[i].live)
            {
                n++;
            }
        }
        // Can go below 0 when fewer than the reserved actors are free, so callers test for a count
        // above 0.
        return n - reserved;
    }

    /**
     * Takes a free pooled actor, puts it at (x, y) and runs its reset(); null when none is free.
     */
    public static Animation createAnimation(int type, int dir, int x, int y)
    {
        for (int i = 0; i < pool.length; i++)
        {
            Animation a = pool[i];
            if (!a.live)
            {
                byte def[] = typeDefs[type];
                a.type = type;
                a.dir = dir < 0 ? 0 : dir;
                a.spriteId = def[0] & 0xff;
                a.tag = type < 4 ? type : -1;
                // The zone is built around (0, 0) with its bottom edge at the feet; setPosition
                // then shifts it to (x, y).
                a.zone[0] = -def[1];
                a.zone[1] = -def[2];
                a.zone[2] = def[1];
                a.zone[3] = 0;
                a.bounds[0] = a.bounds[1] = a.bounds[2] = a.bounds[3] = 0;
                a.targetPos[0] = a.targetPos[1] = a.targetPos[2] = 0;
                // posX and posY must be 0 before setPosition, because placeAt moves zone, bounds
                // and targetPos by the change from the old position.
                a.posX = a.posY = 0;
                a.baseX = a.baseY = 0;
                a.setPosition(x, y, true);
                a.angleA = a.angleB = a.counter = 0;
                a.shown = a.visible = a.alive = true;
                a.chasing = a.reversed = false;
                a.pathSteps = 0;
                a.speed = 0;
                a.walkSpeed = def[3];
                // init links the actor into the live list; until then the loop above would hand
                // out this same actor again.
                a.init();
                a.setAnimation(a.dir, 15);
                a.resetMotion();
                a.reset();
                return a;
            }
        }
        return null;
    }

    /**
     * The first live actor whose tag is id; the party types are tagged with their type.
     */
    public static Animation find(int id)
    {
        for (Animation a = head; a != null; a = a.next)
        {
            if (a.tag == id)
            {
                return a;
            }
        }
        return null;
    }

    public static Animation findByType(int type, int dir)
    {
        for (Animation a = head; a != null; a = a.next)
        {
            if (a.type == type && a.dir == dir)
            {
                return a;
            }
        }
        return null;
    }

    /**
     * Removes the level's actors but the party and, while a script runs, its trigger (a trigger's
     * action state is set from its start to its end or rewind).
     */
    public static void resetLevel()
    {
        for (Animation a = head; a != null; a = a.next)
        {
            // Party members stay. Type 77 stays only while a script runs and its actionState is
            // not 0.
            if (!a.inParty() && (!BattleUnit.scriptRunning || a.type != 77 || ((BattleUnit) a).actionState == 0))
            {
                // remove leaves next as it was, so this loop still steps on from a removed actor.
                a.remove(false);
            }
        }
    }

    private boolean inParty()
    {
        for (int i = 0; i < BattleUnit.groupSizes[0]; i++)
        {
            if (BattleUnit.unitGroups[0][i] == this)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * One frame of every live actor: its own tick, then its move and its clip.
     */
    static void updateAll()
    {
        for (Animation a = head; a != null; a = a.next)
        {
            // An actor reached through the next of one removed this frame may itself be out of the
            // list.
            if (a.live)
            {
                a.tick();
                a.move();
                a.animate();
            }
        }
    }

    /**
     * Draws the shown actors in the order of their feet.
     */
    static void drawAll(Graphics g, int camX, int camY)
    {
        // Each pass draws every actor on the lowest row of feet above last, so lower actors cover
        // higher ones. Actors with equal posY draw in list order.
        int last = Integer.MIN_VALUE;
        while (true)
        {
            int y = Integer.MAX_VALUE;
            for (Animation a = head; a != null; a = a.next)
            {
                if (a.posY > last && a.posY < y && a.shown && a.visible)
                {
                    y = a.posY;
                }
            }
            if (y == Integer.MAX_VALUE)
            {
                return;
            }
            for (Animation a = head; a != null; a = a.next)
            {
                if (a.posY == y && a.shown && a.visible)
                {
                    Sprite s = GameMain.objects[a.spriteId];
                    s.drawFrame(g, s.clip(a.dir), a.frame, a.posX - camX, a.posY - camY);
                }
            }
            last = y;
        }
    }

    /**
     * Makes the actor live again after a level change, at rest.
     */
    public void init()
    {
        // Linking only when not live keeps a second call from entering the actor twice.
        if (!live)
        {
            live = true;
            next = head;
            head = this;
        }
        setSpeedX(0);
        setSpeedY(0);
    }

    /**
     * Nothing to mark: what stays over a level change, the party and the trigger whose script
     * runs, is known by what it is (resetLevel).
     */
    public void spawn()
    {
    }

    public void activate()
    {
        shown = true;
        visible = true;
    }

    /**
     * Takes the actor out of the live list; with keep it stays pooled as it is.
     */
    public void remove(boolean keep)
    {
        if (!live)
        {
            return;
        }
        live = false;
        if (head == this)
        {
            head = next;
        }
        else
        {
            for (Animation a = head; a != null; a = a.next)
            {
                if (a.next == this)
                {
                    a.next = next;
                    break;
                }
            }
        }
        // With keep, shown is left alone, and a later init brings the actor back as it was.
        if (!keep)
        {
            shown = false;
        }
    }

    public void setVisible(boolean v)
    {
        visible = v;
    }

    /**
     * A trigger whose first parameter is set starts its script as soon as the level is loaded.
     */
    public boolean isEnabled()
    {
        // targetPos moves with the actor in placeAt, so this difference stays the loaded first
        // parameter.
        return targetPos[0] - posX != 0;
    }

    /**
     * Plays clip id; flag 0x400 keeps a clip that already plays, the two low bits make it loop. A
     * walk clip (4..7, 24..27) moves the actor in the clip's direction at the speed of its action,
     * or without one at the walking speed of its type.
     */
    public void setAnimation(int id, int flags)
    {
        // A clip counts as playing once its first frame is reached (frame >= 0).
        if ((flags & 0x400) != 0 && id == dir && frame >= 0)
        {
            return;
        }
        dir = id;
        looping = (flags & 3) != 0;
        frame = -1;
        active = false;
        actionPending = false;
        // Whole-pixel speed to 8-bit fraction: a walking speed of 2 gives 512, which is 2 pixels a
        // frame.
        int v = (id >= 4 && id < 8) || (id >= 24 && id < 28) ? (speed != 0 ? speed : walkSpeed) << 8 : 0;
        // Low two bits: 0 left, 1 right, 2 down, 3 up. A clip that is not a walk clip gets speed 0
        // here, so it also stops the actor.
        switch (id & 3)
        {
            case 0:
                setSpeedX(-v);
                setSpeedY(0);
                break;
            case 1:
                setSpeedX(v);
                setSpeedY(0);
                break;
            case 2:
                setSpeedX(0);
                setSpeedY(v);
                break;
            default:
                setSpeedX(0);
                setSpeedY(-v);
                break;
        }
    }

    /**
     * The map-mode clips; the view point is where the engine of this game draws them from, which
     * here is the actor itself.
     */
    public void setAnimationAt(int id, int flags, int viewX, int viewY)
    {
        setAnimation(id, flags);
    }

    public void placeAt(int x, int y, boolean moveArea)
    {
        // x and y carry 8 bits of fraction. The deltas are taken before super.placeAt so zone,
        // bounds and targetPos move by the same whole pixels.
        int ddx = (x >> 8) - posX;
        int ddy = (y >> 8) - posY;
        super.placeAt(x, y, moveArea);
        posX += ddx;
        posY += ddy;
        for (int i = 0; i < 4; i++)
        {
            zone[i] += (i & 1) == 0 ? ddx : ddy;
            if (moveArea)
            {
                bounds[i] += (i & 1) == 0 ? ddx : ddy;
            }
        }
        targetPos[0] += ddx;
        targetPos[1] += ddy;
        // The third parameter is an x offset (loaded as x + p2), so it moves with ddx.
        targetPos[2] += ddx;
    }

    public void setPosition(int x, int y, boolean moveArea)
    {
        placeAt(x << 8, y << 8, moveArea);
    }

    public void setSprite(int id)
    {
        spriteId = id;
    }

    public void setMoving(boolean stop)
    {
        if (stop)
        {
            setSpeedX(0);
            setSpeedY(0);
            pathSteps = 0;
        }
    }

    /**
     * Speeds are given with 8 bits of fraction; dx and dy keep them in whole pixels, rounded away
     * from 0 so that any motion reads as moving.
     */
    public void setSpeedX(int v)
    {
        vx = v;
        // Example: 1 gives 1, 256 gives 1, 257 gives 2, -1 gives -1.
        dx = v == 0 ? 0 : v > 0 ? (v + 255) >> 8 : -((-v + 255) >> 8);
    }

    public void setSpeedY(int v)
    {
        vy = v;
        dy = v == 0 ? 0 : v > 0 ? (v + 255) >> 8 : -((-v + 255) >> 8);
    }

    /**
     * Glides to (x, y) in the given number of frames, showing clip anim on the way.
     */
    public void setPath(int x, int y, int steps, int anim)
    {
        setAnimation(anim, 15);
        pathX = x;
        pathY = y;
        // A count of 0 or below is taken as 1.
        pathSteps = steps > 0 ? steps : 1;
        // Example: 40 pixels over 10 steps gives 1024, which is 4 pixels a frame. Truncation is
        // made good by the exact placement at the end.
        setSpeedX((x - posX << 8) / pathSteps);
        setSpeedY((y - posY << 8) / pathSteps);
    }

    /**
     * Replays the current clip from its first frame.
     */
    public void resetMotion()
    {
        frame = -1;
        active = false;
        actionPending = false;
    }

    /**
     * Whether the pointer was pressed this frame inside the rectangle r around the actor.
     */
    public boolean isTapped(short r[])
    {
        int x = Display.pointerX + Camera.offsetX;
        int y = Display.pointerY + Camera.offsetY;
        return Display.isKeyPressed(63) && x >= posX + r[0] && x <= posX + r[2] && y >= posY + r[1] && y <= posY + r[3];
    }

    /**
     * Changes stat row (8 plus 5 a row: 0 HP, 1 MP) by amount, which is also the number shown.
     */
    public void changeStat(int amount, int row, boolean setMax, boolean show)
    {
        BattleUnit unit = (BattleUnit) this;
        unit.addStat(8 + row * 5, amount);
        if (show)
        {
            unit.statChange = amount;
        }
    }

    private void move()
    {
        if (vx == 0 && vy == 0)
        {
            blocked = 0;
            return;
        }
        // With steps N the actor moves N-1 frames and lands exactly on (pathX, pathY) on the Nth.
        // The count also runs down on blocked frames.
        if (pathSteps > 0 && --pathSteps == 0)
        {
            setSpeedX(0);
            setSpeedY(0);
            setPosition(pathX, pathY, false);
            return;
        }
        // baseX and baseY are the position with 8 bits of fraction, the form placeAt takes.
        int nx = baseX + vx;
        int ny = baseY + vy;
        if (canMove)
        {
            blocked = getDirectionMask(nx >> 8, ny >> 8) & 16;
            int ddx = (nx >> 8) - posX;
            int ddy = (ny >> 8) - posY;
            int box[] = {zone[0] + ddx, zone[1] + ddy, zone[2] + ddx, zone[3] + ddy};
            for (Animation a = head; a != null && blocked == 0; a = a.next)
            {
                // An actor already overlapping another may still move, so two stuck actors can
                // separate.
                if (a != this && a.shown && a.visible && BitReader.overlaps(box, a.zone) && !BitReader.overlaps(zone, a.zone))
                {
                    // getDefenseBonus returning 0 lets this actor pass the other.
                    blocked = getDefenseBonus(a);
                }
            }
            if (blocked != 0)
            {
                // The speed stays, so the move is tried again next frame.
                return;
            }
        }
        placeAt(nx, ny, false);
    }

    private void animate()
    {
        byte c[] = GameMain.objects[spriteId].clip(dir);
        int f = frame + 1;
        // The clip's last entry is not a frame. A clip that does not loop stays on its last frame
        // with active set.
        if (f >= c.length - 1)
        {
            active = true;
            if (!looping)
            {
                return;
            }
            f = 0;
        }
        frame = f;
        // c[0] is the frame on which actionPending is raised.
        if (frame == c[0])
        {
            actionPending = true;
        }
    }

    public abstract void tick();

    public abstract void reset();

    public abstract int getDirectionMask(int x, int y);

    public abstract int getDefenseBonus(Animation other);
}
