/*
 * Packs the 64 switches, then GameScreen.unlockState as one byte and GameScreen.registered, into
 * record 1 of the "game" store through Display.transferRecord. load reads the fields back in the
 * same order, so any field added to save must be read at the same spot in load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game-wide record: the switches that scripts set, the answer of the yes/no prompt, and the
 * unlock state, saved in its own record store.
 */
public final class SaveData
{
    static int selection;
    static boolean done;
    static boolean confirmed;
    static boolean switches[] = new boolean[64];

    public static void save()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (int i = 0; i < switches.length; i++)
            {
                out.writeBoolean(switches[i]);
            }
            out.writeByte(GameScreen.unlockState);
            out.writeBoolean(GameScreen.registered);
        }
        catch (Exception exception)
        {
        }
        byte b[] = bytes.toByteArray();
        Display.transferRecord("game", true, 1, b, 0, b.length);
    }

    static void load()
    {
        // Sized for exactly what save writes: 64 one-byte booleans, one unlock byte and one
        // registered byte, 66 in all.
        byte b[] = new byte[switches.length + 2];
        // A short result, such as when no record has been stored, leaves every field unchanged.
        if (Display.transferRecord("game", false, 1, b, 0, b.length) < b.length)
        {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        try
        {
            for (int i = 0; i < switches.length; i++)
            {
                switches[i] = in.readBoolean();
            }
            // readByte sign-extends, so a saved -1 comes back as -1.
            GameScreen.unlockState = in.readByte();
            GameScreen.registered = in.readBoolean();
        }
        catch (Exception exception)
        {
        }
    }
}
