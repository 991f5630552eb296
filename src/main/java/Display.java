import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine's full-screen canvas and game loop. Virtual keys are read with the 0x4000 or 0x8000
 * prefix: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft (OK), 6 right soft (back); 63 is
 * the pointer held at (pointerX, pointerY).
 */
public final class Display extends Canvas implements Runnable
{
    static int width;
    static int height;
    static int centerX;
    static int centerY;
    static int pointerX;
    static int pointerY;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int eventData[];
    static int eventIndex[];
    static Display canvas;
    static boolean running;
    private static int keyCodes[] = new int[8];
    private static int keyBits[] = new int[8];
    // Keys held now, held in the last frame, pressed since the last frame, and the events that
    // came in since then.
    private static long down;
    private static long lastDown;
    private static long pressed;
    private static long held;
    private static long hits;

    Display()
    {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        canvas = this;
    }

    /**
     * Turns touch regions {anchor, x1, y1, x2, y2, key} into absolute rectangles: the anchor's
     * high byte places (x1, y1) and its low byte (x2, y2), each with its high nibble for x (0 left,
     * 1 right, 3 centre) and its low nibble for y (0 top, 2 bottom).
     */
    public static void loadEvents(short table[][])
    {
        int n = 0;
        for (int i = 0; i < table.length; i++)
        {
            n += table[i].length;
        }
        eventData = new int[n];
        eventIndex = new int[table.length + 1];
        n = 0;
        for (int i = 0; i < table.length; i++)
        {
            eventIndex[i] = n;
            // Each region is 6 shorts and the rows are read 6 at a time, so every row's length
            // must be a multiple of 6.
            for (int j = 0; j < table[i].length; j += 6)
            {
                int anchor = table[i][j];
                // Uses width and height, so this runs after the canvas is built. Example on
                // 240x320: {0x0212, 0, -40, -40, 0, 5} gives (0, 280) to (200, 320) for key 5.
                eventData[n++] = place(anchor >> 12, width) + table[i][j + 1];
                eventData[n++] = place(anchor >> 8, height) + table[i][j + 2];
                eventData[n++] = place(anchor >> 4, width) + table[i][j + 3];
                eventData[n++] = place(anchor, height) + table[i][j + 4];
                eventData[n++] = table[i][j + 5];
                // The sixth slot is left unused so each region stays 6 ints, the stride of
                // pointerPressed.
                n++;
            }
        }
        // The end entry lets row i run from eventIndex[i] to eventIndex[i + 1].
        eventIndex[table.length] = n;
    }

    private static int place(int nibble, int size)
    {
        nibble &= 15;
        return nibble == 0 ? 0 : nibble == 1 || nibble == 2 ? size : size / 2;
    }

    public static void setKeyMapping(int i, int mapping[])
    {
        keyCodes[i] = mapping[0];
        // The mask keeps the key inside the 64 bits of the key sets.
        keyBits[i] = mapping[1] & 63;
    }

    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * The portrait of an effectTable row, whose third value is its image.
     */
    public static Image loadImage(short row[])
    {
        return loadImage("/res/i" + row[2] + ".png");
    }

    public static boolean isKeyPressed(int key)
    {
        return (pressed & (1L << (key & 63))) != 0;
    }

    public static boolean isKeyDown(int key)
    {
        return (down & (1L << (key & 63))) != 0;
    }

    /**
     * The pointer stands for a key: mode 0 holds it, any other mode presses it once.
     */
    public static void mapKey(int mode, int key)
    {
        long bit = 1L << (key & 63);
        // A pointer press held over frames presses the key only in its first frame.
        if (mode == 0)
        {
            down |= bit;
        }
        else if ((lastDown & bit) == 0)
        {
            pressed |= bit;
        }
    }

    /**
     * Reads (write false) or writes one record of a store and returns the bytes moved; 0 where
     * there is no such record.
     */
    public static int transferRecord(String store, boolean write, int recordId, byte data[], int off, int len)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store, write);
            if (write)
            {
                // Record ids start at 1. Empty records are added until recordId exists, since
                // setRecord needs it.
                while (rs.getNextRecordID() <= recordId)
                {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(recordId, data, off, len);
                return len;
            }
            byte b[] = rs.getRecord(recordId);
            if (b == null)
            {
                return 0;
            }
            // A shorter record fills only its own bytes; a longer one is cut to len.
            System.arraycopy(b, 0, data, off, Math.min(len, b.length));
            return Math.min(len, b.length);
        }
        catch (Exception exception)
        {
            return 0;
        }
        finally
        {
            try
            {
                // When opening failed, rs is null, and the exception this raises is caught below.
                rs.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
        }
    }

    private static int keyBit(int keyCode)
    {
        for (int i = 0; i < keyCodes.length; i++)
        {
            // Empty mapping slots hold 0, which must not match.
            if (keyCodes[i] == keyCode && keyCode != 0)
            {
                return keyBits[i];
            }
        }
        // The soft keys are tested before the game actions.
        if (keyCode == -6)
        {
            return 5;
        }
        if (keyCode == -7)
        {
            return 6;
        }
        // getGameAction throws on a code it does not know; such a key is ignored.
        try
        {
            switch (canvas.getGameAction(keyCode))
            {
                case UP:
                    return 0;
                case DOWN:
                    return 1;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 3;
                case FIRE:
                    return 4;
            }
        }
        catch (Exception exception)
        {
        }
        return -1;
    }

    protected void keyPressed(int keyCode)
    {
        int b = keyBit(keyCode);
        if (b >= 0)
        {
            hit(b);
        }
    }

    protected void keyReleased(int keyCode)
    {
        int b = keyBit(keyCode);
        if (b >= 0)
        {
            release(b);
        }
    }

    // Key events come on another thread than the game loop's updateKeys.
    private static synchronized void hit(int b)
    {
        held |= 1L << b;
        hits |= 1L << b;
    }

    private static synchronized void release(int b)
    {
        held &= ~(1L << b);
    }

    /**
     * A press inside a touch region of the regions in use presses its key; elsewhere the pointer
     * is held (63).
     */
    protected void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        int set = Camera.eventSet;
        if (set >= 0 && Camera.events != null)
        {
            for (int i = Camera.eventIndex[set]; i < Camera.eventIndex[set + 1]; i += 6)
            {
                int e[] = Camera.events;
                if (x >= e[i] && x <= e[i + 2] && y >= e[i + 1] && y <= e[i + 3])
                {
                    // Hit and release together: the key shows as pressed and down for one frame,
                    // and not held after.
                    hit(e[i + 4] & 63);
                    release(e[i + 4] & 63);
                    return;
                }
            }
        }
        hit(63);
    }

    protected void pointerDragged(int x, int y)
    {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y)
    {
        release(63);
    }

    /**
     * The key state of a new frame: a key tapped between two frames counts as held for one.
     */
    static synchronized void updateKeys()
    {
        lastDown = down;
        // A key pressed and released between two frames is still down in the next.
        down = held | hits;
        // Held keys report pressed only in the frame of their press. lastDown lets mapKey tell a
        // new press.
        pressed = hits;
        hits = 0;
    }

    /**
     * Forgets the keys of this frame, while the player has no control.
     */
    static void clearKeys()
    {
        down = 0;
        pressed = 0;
    }

    protected void paint(Graphics g)
    {
        GameScreen.paint(g);
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            // While hidden nothing is updated, not even the keys.
            if (isShown())
            {
                updateKeys();
                GameScreen.update();
                repaint();
                serviceRepaints();
            }
            // Frames take 66 ms, about 15 a second. The sleep is at least 5 ms so other threads
            // get to run.
            long wait = 66 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException exception)
            {
            }
        }
    }
}
