import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map and the view on it: the level file, the tiles and collision codes, scrolling
 * that follows focusTarget inside bounds, scripted pans, fades and tint, and scene changes.
 */
public final class Camera
{
    static final int TILE = 16;
    static int offsetX;
    static int offsetY;
    static int originX;
    static int originY;
    static int viewX;
    static int viewY;
    static int targetX;
    static int targetY;
    static int panSteps;
    static int panRemaining;
    static int tintColor;
    static Animation focusTarget;
    // The scene that transition asked for, -1 for none.
    static int pendingScene = -1;
    static int events[];
    static int eventIndex[];
    // The touch regions in use: a row of GameMain.eventTable, -1 for none.
    static int eventSet = -1;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileImage;
    private static byte tiles[];
    private static byte cells[];
    private static int bounds[] = new int[4];
    private static boolean locked;
    private static int fade;
    private static int fadeStep;
    private static int flashColor;
    private static int flashTimer;
    // The translucent colour last drawn over the screen, and its image.
    private static int shadeColor;
    private static Image shade;

    public static void setEvents(int data[], int index[])
    {
        events = data;
        eventIndex = index;
    }

    /**
     * The level file: width and height in tiles, the tile image, the tiles, the collision codes,
     * then the actors: type, dir, x, y, area, three parameters (kept relative to the position in
     * targetPos) and the id that scripts find the actor by.
     */
    public static void loadLevel(DataInputStream in) throws IOException
    {
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        tileImage = in.readByte() & 0xff;
        tiles = new byte[mapWidth * mapHeight];
        cells = new byte[mapWidth * mapHeight];
        in.readFully(tiles);
        in.readFully(cells);
        resetBounds();
        int count = in.readByte() & 0xff;
        for (int i = 0; i < count; i++)
        {
            int type = in.readByte() & 0xff;
            int dir = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            // The reserved actors stay free. A skipped actor's fields are still read into a spare
            // array so the stream stays in step.
            Animation a = Animation.freeCount() > 0 ? Animation.createAnimation(type, dir, x, y) : null;
            int r[] = a == null ? new int[4] : a.bounds;
            for (int j = 0; j < 4; j++)
            {
                r[j] = in.readShort();
            }
            int p0 = in.readShort();
            int p1 = in.readShort();
            int p2 = in.readShort();
            int tag = in.readShort();
            if (a != null)
            {
                // Stored as absolute map positions; placeAt keeps them moving with the actor.
                a.targetPos[0] = x + p0;
                a.targetPos[1] = y + p1;
                a.targetPos[2] = x + p2;
                a.tag = tag;
                // createAnimation ran reset before the area, parameters and tag were set; this run
                // sees them.
                a.reset();
            }
        }
        // A transition asked for before or during loading is dropped.
        pendingScene = -1;
    }

    /**
     * The collision code of the map cell under (x, y); outside the map, 7 (blocked).
     */
    public static int getDirection(int layer, int x, int y)
    {
        // Coordinates are pixels, TILE to a cell.
        if (x < 0 || y < 0 || x >= mapWidth * TILE || y >= mapHeight * TILE)
        {
            return 7;
        }
        return cells[y / TILE * mapWidth + x / TILE];
    }

    public static void setMode(int step)
    {
        fadeStep = step;
    }

    /**
     * Clears fades and flashes and lets the view follow again.
     */
    public static void reset()
    {
        fade = 0;
        fadeStep = 0;
        flashTimer = 0;
        locked = false;
    }

    public static void lock()
    {
        locked = true;
    }

    public static void unlock()
    {
        locked = false;
    }

    /**
     * Moves the view to its target at once.
     */
    public static void snap()
    {
        panRemaining = 0;
        if (focusTarget != null)
        {
            follow();
        }
        offsetX = targetX;
        offsetY = targetY;
    }

    public static void fadeIn()
    {
        fade = 8;
        fadeStep = -1;
    }

    public static void fadeOut()
    {
        fadeStep = 1;
    }

    /**
     * Centres the view on (x, y), over the pan's remaining steps when a pan runs.
     */
    public static void setCenter(int x, int y)
    {
        targetX = x - Display.centerX;
        targetY = y - Display.centerY;
        // During a pan only the target changes, and the pan glides to it.
        if (panRemaining <= 0)
        {
            offsetX = targetX;
            offsetY = targetY;
        }
    }

    public static void setTint(int color)
    {
        flashColor = color;
        flashTimer = 3;
    }

    public static void transition(int scene)
    {
        pendingScene = scene;
    }

    /**
     * The area the view stays in, within the map.
     */
    public static void setBounds(int x1, int y1, int x2, int y2, int mode)
    {
        bounds[0] = Math.max(x1, 0);
        bounds[1] = Math.max(y1, 0);
        bounds[2] = Math.min(x2, mapWidth * TILE);
        bounds[3] = Math.min(y2, mapHeight * TILE);
    }

    public static void resetBounds()
    {
        setBounds(0, 0, mapWidth * TILE, mapHeight * TILE, 0);
    }

    /**
     * Aims the view at the focus, kept inside the bounds (centred where they are smaller).
     */
    private static void follow()
    {
        targetX = clampView(focusTarget.posX - Display.centerX, bounds[0], bounds[2], Display.width);
        targetY = clampView(focusTarget.posY - Display.centerY, bounds[1], bounds[3], Display.height);
    }

    private static int clampView(int v, int lo, int hi, int size)
    {
        // Example: bounds 0 to 160 on a 240-wide screen give -40, which centres the area.
        if (hi - lo <= size)
        {
            return (lo + hi - size) / 2;
        }
        return Math.max(lo, Math.min(v, hi - size));
    }

    public static void update()
    {
        if (panRemaining > 0)
        {
            // Dividing by the steps left makes the last step land exactly. Example: 30 pixels over
            // 3 steps move 10, 10, 10.
            offsetX += (targetX - offsetX) / panRemaining;
            offsetY += (targetY - offsetY) / panRemaining;
            panRemaining--;
        }
        else if (focusTarget != null && !locked)
        {
            follow();
            offsetX = targetX;
            offsetY = targetY;
        }
        // fade runs 0 to 8. At 8 the overlay alpha is 0xf8, nearly black.
        fade = Math.max(0, Math.min(8, fade + fadeStep));
        if (flashTimer > 0)
        {
            flashTimer--;
        }
    }

    public static void draw(Graphics g)
    {
        int w = Display.width;
        int h = Display.height;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Image image = GameMain.images[tileImage];
        if (image != null)
        {
            for (int ty = Math.max(0, offsetY / TILE); ty < mapHeight && ty * TILE < offsetY + h; ty++)
            {
                for (int tx = Math.max(0, offsetX / TILE); tx < mapWidth && tx * TILE < offsetX + w; tx++)
                {
                    g.drawRegion(image, tiles[ty * mapWidth + tx] * TILE, 0, TILE, TILE, 0, tx * TILE - offsetX, ty * TILE - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Actors go over the tiles. Tint, flash and fade follow in that order, so a fade darkens
        // all of them.
        Animation.drawAll(g, offsetX, offsetY);
        if (tintColor != 0)
        {
            shadeScreen(g, 0x40000000 | tintColor);
        }
        if (flashTimer > 0)
        {
            shadeScreen(g, 0x60000000 | flashColor);
        }
        if (fade > 0)
        {
            shadeScreen(g, fade * 0x1f000000);
        }
    }

    private static void shadeScreen(Graphics g, int argb)
    {
        // Only one shade image is cached. Tint and flash in the same frame rebuild it on every
        // draw.
        if (shade == null || argb != shadeColor)
        {
            int rgb[] = new int[Display.width * Display.height];
            for (int i = 0; i < rgb.length; i++)
            {
                rgb[i] = argb;
            }
            shade = Image.createRGBImage(rgb, Display.width, Display.height, true);
            shadeColor = argb;
        }
        g.drawImage(shade, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
