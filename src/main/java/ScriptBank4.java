/**
 * Event scripts, numbered on from the banks before this one.
 */
public final class ScriptBank4
{
    /**
     * Holds no scripts, so it adds nothing to the numbering of later banks.
     */
    static short scripts[][] =
    {
    };
}
