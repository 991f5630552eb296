import java.io.DataInputStream;
import java.io.IOException;

/**
 * Read from /res/cfg: binds sprite definitions (spriteIds) to the one it is attached to (target),
 * so that they all draw from the target's image, which GameMain preloads.
 */
public final class Trigger
{
    int spriteIds[];
    Sprite target;
    private Sprite sprites[];

    public static Trigger read(DataInputStream in, Sprite sprites[]) throws IOException
    {
        Trigger trigger = new Trigger();
        trigger.sprites = sprites;
        // The count and each id are read as unsigned bytes, so a trigger holds 0 to 255 ids, each
        // from 0 to 255.
        trigger.spriteIds = new int[in.readByte() & 0xff];
        for (int i = 0; i < trigger.spriteIds.length; i++)
        {
            trigger.spriteIds[i] = in.readByte() & 0xff;
        }
        return trigger;
    }

    public void attach(Sprite sprite)
    {
        target = sprite;
        // Entry 0 is skipped: only the other ids get the target's image. With fewer than two ids
        // nothing changes.
        for (int i = 1; i < spriteIds.length; i++)
        {
            sprites[spriteIds[i]].imageId = sprite.imageId;
        }
    }
}
