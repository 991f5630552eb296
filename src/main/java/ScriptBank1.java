/**
 * Event scripts, numbered on from the banks before this one.
 */
public final class ScriptBank1
{
    static short scripts[][] =
    {
    };
}
