import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation definition read from /res/a: frames cut from one image (imageId) and clips made of
 * those frames. It is also the drawable base of the actors, with a position in fixed point (8 bits
 * of fraction) in baseX and baseY.
 */
public class Sprite
{
    int imageId;
    // Per frame: x, y, width, height in the image, then the anchor point inside the frame.
    short frames[][];
    // Per clip: the hit frame (-1 for none), then the frame indices.
    byte clips[][];
    int baseX;
    int baseY;

    public void load(DataInput in) throws IOException
    {
        // Masked to read as unsigned, so image ids run 0 to 255.
        imageId = in.readByte() & 0xff;
        // The frame count is an unsigned byte, so 0 to 255 frames of six shorts each.
        frames = new short[in.readByte() & 0xff][6];
        for (int i = 0; i < frames.length; i++)
        {
            for (int j = 0; j < 6; j++)
            {
                frames[i][j] = in.readShort();
            }
        }
        clips = new byte[in.readByte() & 0xff][];
        for (int i = 0; i < clips.length; i++)
        {
            // The stored length leaves out the hit-frame byte. A stored 3 gives 4 bytes: the hit
            // frame and then three frame indices.
            clips[i] = new byte[(in.readByte() & 0xff) + 1];
            in.readFully(clips[i]);
        }
    }

    public void placeAt(int x, int y, boolean moveArea)
    {
        baseX = x;
        baseY = y;
    }

    /**
     * The clip of that id; an id the sprite has no clip for shows clip 0.
     */
    final byte[] clip(int id)
    {
        return clips[id >= 0 && id < clips.length ? id : 0];
    }

    /**
     * Draws frame f of the clip with its anchor at (x, y); nothing while the image is not loaded.
     */
    final void drawFrame(Graphics g, byte clip[], int f, int x, int y)
    {
        Image image = GameMain.images[imageId];
        if (image == null)
        {
            return;
        }
        // f is clamped to 0 through clip.length - 2, and the 1 + skips the hit frame. With a
        // 4-byte clip and f = 7, this reads clip[3].
        short fr[] = frames[clip[1 + Math.max(0, Math.min(f, clip.length - 2))]];
        g.drawRegion(image, fr[0], fr[1], fr[2], fr[3], 0, x - fr[4], y - fr[5], Graphics.TOP | Graphics.LEFT);
    }
}
