/**
 * Event scripts, numbered on from the banks before this one.
 */
public final class ScriptBank1
{
    /**
     * A script's number is its index here plus the script count of earlier banks, so inserting or
     * removing a script renumbers every later script. Each script is a flat run of opcodes and
     * their operands. Adding or dropping one value shifts every operand after it. Scripts end with
     * -1 (stop) or 26 (rewind), as noted above each one.
     */
    static short scripts[][] =
    {
        // 0: the opening of scene 20. After a caption over a picture, the village head (tag 10)
        // comes up to the leader, gives gold and herbs and asks for help; the script marks
        // itself done (flag 0) and autosaves. Each portrait dialog (32) is followed by a one-tick
        // wait before 8: busy is set as a frame starts, so 8 sees the dialog from the next tick.
        {
            3, 10, 1200, 67,
            40,
            1017,
            38, 60, 40, 0,
            1054, 200, 2,
            1019,
            1, 100,
            1020,
            1055,
            38, 0, 0, 0,
            12, 16,
            13, 1130, 145,
            10, 10, 1080,
            0, 10, 0, 0,
            12, 16,
            13, 1051, 145,
            14, 0,
            1011, 0, 10,
            32, 1, 201, 1, 1, 1, 8,
            32, 0, 202, 0, 1, 1, 8,
            16, 46,
            24, 0, 100,
            24, 1, 2,
            1010, 47, 48, 49,
            1029, 32, 1, 203, 1, 1, 1, 8,
            1030, 32, 1, 204, 1, 1, 1, 8,
            1031,
            9, 0,
            25, 0, 1,
            1018,
            20,
            -1
        },
        // 1: talking to the village head (fire key, see triggerTypes); it rewinds, so he can be
        // asked again.
        {
            32, 1, 205, 1, 1, 1, 8,
            1023, 50,
            1024,
            1029, 5, 51,
            1030,
            1031,
            26
        },
        // 2: a traveller in scene 21 (walk-on): 1036 offers the full version, which opens the
        // purchase screen the first time (unlockState -1 to 0); the one-tick wait lets that screen
        // open and close before 1041/1042/1043 tell whether it is unlocked. It ends, so it runs
        // again when scene 21 loads.
        {
            16, 52,
            1036,
            1, 1,
            1041, 16, 53,
            1042, 16, 54,
            1043,
            -1
        },
    };
}
