import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The small shared helpers: bit tables, ints in byte arrays, rectangles {x1, y1, x2, y2},
 * distances, angles with sin/cos in fixed point, random ranges and wrap-around indices.
 */
public final class BitReader
{
    // Sine of 0..90 degrees, 8 bits of fraction, read from the config file.
    private static short sinTable[];
    private static Random random = new Random();

    /**
     * Reads n bits, stored low bit first in ceil(n/8) bytes, into ints of 32 bits each.
     */
    public static int[] readBits(DataInputStream in, int n) throws IOException
    {
        // Example: 40 bits take 5 bytes and 2 ints. Byte i goes to int i/4, shifted by 8 times
        // i%4.
        int bits[] = new int[(n + 31) >> 5];
        for (int i = 0; i < (n + 7) >> 3; i++)
        {
            // The mask stops a byte of 0x80 or more from sign-extending over the bytes before it.
            bits[i >> 2] |= (in.readByte() & 0xff) << ((i & 3) << 3);
        }
        return bits;
    }

    public static boolean isSet(int bits[], int i)
    {
        return (bits[i >> 5] & (1 << (i & 31))) != 0;
    }

    /**
     * The config file's section of this class: a count, then the sine table.
     */
    public static void load(DataInputStream in) throws IOException
    {
        // sin reads entries 0 to 90, so the table needs at least 91.
        sinTable = new short[in.readByte() & 0xff];
        for (int i = 0; i < sinTable.length; i++)
        {
            sinTable[i] = in.readShort();
        }
    }

    public static int readInt(byte b[], int off)
    {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static void writeInt(byte b[], int off, int v)
    {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static boolean contains(int r[], int x, int y)
    {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    /**
     * Rectangles that share any point, edges included.
     */
    public static boolean intersects(int a[], int b[])
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Rectangles whose insides overlap; touching edges do not count.
     */
    public static boolean overlaps(int a[], int b[])
    {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Grows the rectangle by d on every side, or shrinks it when grow is false.
     */
    public static void expand(int r[], int d, boolean grow)
    {
        if (!grow)
        {
            d = -d;
        }
        r[0] -= d;
        r[1] -= d;
        r[2] += d;
        r[3] += d;
    }

    /**
     * Octagonal estimate of the length of (dx, dy): the longer side plus half the shorter.
     */
    public static int distance(int dx, int dy)
    {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        // Example: (3, 4) gives 5 and (10, 10) gives 15, against about 14.1.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    /**
     * The angle in degrees (0..359) of (dx, dy), measured from the y axis toward the x axis, so
     * that sin gives the x part and cos the y part; rounded to whole degrees when exact is true,
     * else to steps of 45.
     */
    public static int angleTo(int dx, int dy, boolean exact)
    {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int a = 0; a < 360; a += exact ? 1 : 45)
        {
            // The angle with the largest dot product wins. On ties the first angle is kept, so (0,
            // 0) gives 0.
            int dot = dx * sin(256, a) + dy * cos(256, a);
            if (dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int sin(int r, int angle)
    {
        angle = clamp(angle, 360);
        int s;
        if (angle <= 90)
        {
            s = sinTable[angle];
        }
        else if (angle <= 180)
        {
            s = sinTable[180 - angle];
        }
        else if (angle <= 270)
        {
            s = -sinTable[angle - 180];
        }
        else
        {
            s = -sinTable[360 - angle];
        }
        // The shift rounds negative results down, toward minus infinity.
        return r * s >> 8;
    }

    public static int cos(int r, int angle)
    {
        return sin(r, angle + 90);
    }

    /**
     * A random value from lo to hi, both included.
     */
    public static int randomRange(int lo, int hi)
    {
        // Needs hi >= lo. Example: (3, 5) takes the remainder modulo 3 and gives 3, 4 or 5.
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    /**
     * Wraps i into 0..n-1, so -1 becomes n-1 and n becomes 0.
     */
    public static int clamp(int i, int n)
    {
        // Example: clamp(-361, 360) gives -1 and then 359.
        i %= n;
        return i < 0 ? i + n : i;
    }
}
