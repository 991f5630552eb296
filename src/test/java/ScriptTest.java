/*
 * JUnit tests that drive the game through Emulator frames and key presses and check what scripts
 * leave behind in static game state. Most tests write short opcode arrays into ScriptBank7 and
 * start a type 77 trigger on them, either by setting its first parameter (start) or by copying the
 * leader's zone into its bounds. They then play frames until the script ends and check gold,
 * items, flags, scene and GameScreen fields. walkTo and playUntilControl cap their loops so that a
 * script that stalls fails an assert instead of hanging the run.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest
{
    // The id of a script that a test puts in ScriptBank7 (the banks between stay empty).
    static final int TEST_SCRIPT = ScriptBank1.scripts.length;

    @Before
    public void newGame()
    {
        // The GameScreen flags are static and are set back here, because tests read cinematic,
        // overlayShown and inputLocked as markers of which opcodes ran (cinematic turns on once
        // opcode 1017 is reached).
        Emulator.newGame();
        GameScreen.cinematic = GameScreen.overlayShown = GameScreen.inputLocked = false;
        GameScreen.state = 0;
    }

    /**
     * A trigger that starts at once (its first parameter set) with the given scripts in
     * ScriptBank7, the first of them its own.
     */
    private static BattleUnit start(short scripts[][], int id)
    {
        // The whole bank is replaced, so any scripts an earlier call put here are gone.
        ScriptBank7.scripts = scripts;
        BattleUnit trigger = (BattleUnit) Animation.createAnimation(77, id, 0, 0);
        // With this parameter set the trigger runs without the leader stepping into its bounds,
        // which the other tests arrange by copying leader.zone.
        trigger.targetPos[0] = 1;
        trigger.reset();
        return trigger;
    }

    /**
     * Holds a key until the party has walked through an exit into the scene.
     */
    private static void walkTo(int key, int scene)
    {
        Display.canvas.keyPressed(key);
        // Both the scene number and sceneState MAP must match, so the loop waits out the
        // transition. The cap of 300 frames lets the caller's asserts fail rather than loop
        // forever.
        for (int i = 0; i < 300 && (GameMain.currentScene != scene || GameScreen.sceneState != GameScreen.MAP); i++)
        {
            Emulator.frame();
        }
        // Releasing here keeps the key from staying held into the next step.
        Display.canvas.keyReleased(key);
    }

    private static void playUntilControl()
    {
        // Each press advances the running script, for instance past dialogue. The cap of 1000
        // stops a script that never ends.
        for (int i = 0; i < 1000 && BattleUnit.scriptRunning; i++)
        {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void theOpeningRunsToItsEndAndGivesControlBack()
    {
        Emulator.newGame(true);
        Emulator.frame();
        assertTrue(BattleUnit.scriptRunning);
        assertTrue(GameScreen.battleMode);
        assertEquals(6, GameScreen.state);
        // DOWN stays held for the whole script: the leader must not move while it runs (posY 67)
        // and must move once control returns.
        Display.canvas.keyPressed(Emulator.DOWN);
        Emulator.frames(200);
        assertEquals("the elder walked up", 1080, Animation.find(10).posX);
        assertEquals("no walking during a script", 67, BattleUnit.leader.posY);
        playUntilControl();
        Emulator.frames(5);
        Display.canvas.keyReleased(Emulator.DOWN);
        assertTrue("control is back", BattleUnit.leader.posY > 67);
        assertEquals(600, BattleUnit.gold);
        assertEquals(2, BattleUnit.itemCounts[1]);
        assertEquals(new Integer(0), BattleUnit.taskList.elementAt(0));
        assertNull("the script is done", Animation.findByType(77, 0));
        assertSame(BattleUnit.leader, Camera.focusTarget);
        assertFalse(GameScreen.cinematic);
        // The slot 3 record is read into 7 bytes, and the 4-byte int at offset 3 (bytes 3 to 6)
        // holds the saved gold, 600.
        byte saved[] = new byte[7];
        assertEquals("autosave in slot 3", 7, Display.transferRecord(GameScreen.saveNames[3], false, 2, saved, 0, 7));
        assertEquals(600, BitReader.readInt(saved, 3));
        // This is a second trigger for script 0, placed on the leader's zone. Flag 0, set by the
        // opening, must keep it from starting.
        Animation again = Animation.createAnimation(77, 0, 0, 0);
        System.arraycopy(BattleUnit.leader.zone, 0, again.bounds, 0, 4);
        Emulator.frame();
        assertFalse("flag 0 keeps it from running again", BattleUnit.scriptRunning);
    }

    @Test
    public void aChestGivesItsRewardOnceAndStaysOpen()
    {
        BattleUnit.leader.setPosition(1080, 180, false);
        Emulator.frame();
        // The first press opens the chest and the second dismisses it. Once the chest (type 89,
        // index 0) is gone, a third press adds nothing.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, BattleUnit.itemCounts[3]);
        Emulator.press(Emulator.FIRE);
        Emulator.frame();
        assertNull("opened", Animation.findByType(89, 0));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, BattleUnit.itemCounts[3]);
        BattleUnit.leader.setPosition(1080, 240, false);
        Emulator.frame();
        Emulator.press(Emulator.FIRE);
        // Gold starts at 500 (see the conditional test), so this chest adds 100.
        assertEquals("gold at 5 a unit", 600, BattleUnit.gold);
        Emulator.press(Emulator.FIRE);
        // Leaving for scene 21 and walking back rebuilds scene 20, which shows the opened chests
        // are remembered.
        BattleUnit.leader.setPosition(1056, 455, false);
        walkTo(Emulator.DOWN, 21);
        walkTo(Emulator.UP, 20);
        assertNotNull(Animation.findByType(77, 1));
        assertNull("still open after coming back", Animation.findByType(89, 0));
        assertNull(Animation.findByType(89, 1));
    }

    @Test
    public void aTalkTriggerNeedsTheFireKey()
    {
        Animation elder = Animation.find(10);
        Emulator.frames(3);
        assertFalse(BattleUnit.scriptRunning);
        // After 3 frames the elder is targeted, yet no script runs until FIRE is pressed.
        assertSame(elder, BattleUnit.targetUnit);
        Emulator.press(Emulator.FIRE);
        assertTrue(BattleUnit.scriptRunning);
        assertTrue(GameScreen.portraitShown);
        assertEquals("the elder faces left", 0, elder.dir & 3);
        assertEquals("the leader faces right", 1, BattleUnit.leader.dir & 3);
        // FIRE is pressed until state 18, capped at 20 presses. DOWN then FIRE below answers no.
        for (int i = 0; i < 20 && GameScreen.state != 18; i++)
        {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.frame();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse("no", SaveData.confirmed);
        Emulator.frame();
        assertFalse("rewound", BattleUnit.scriptRunning);
        assertNotNull(Animation.findByType(77, 1));
        Emulator.press(Emulator.FIRE);
        assertTrue("and talks again", BattleUnit.scriptRunning);
        playUntilControl();
        Animation.findByType(77, 1).remove(false);
    }

    @Test
    public void levelChangesOfScriptsKeepThePartyAndTheScript()
    {
        // 1060 refuses saving; state 14 (opcode 42) to scene 21, then opcode 19 back to scene 20
        ScriptBank7.scripts = new short[][] {{1060, 42, 21, 1, 2, 3, 0, 240, 200, 1017, 19, 20, 1, 2, 3, 0, 1000, 100, -1}};
        Animation trigger = Animation.createAnimation(77, TEST_SCRIPT, 0, 0);
        System.arraycopy(BattleUnit.leader.zone, 0, trigger.bounds, 0, 4);
        // The loop stops once 1017 runs, which happens after opcode 42 has moved the party to
        // scene 21.
        for (int i = 0; i < 150 && !GameScreen.cinematic; i++)
        {
            Emulator.frame();
        }
        assertEquals(21, GameMain.currentScene);
        assertEquals(240, BattleUnit.leader.posX);
        assertEquals(200, BattleUnit.leader.posY);
        // Opcode 1060 refused saving in scene 20, but the scene change allows it again.
        assertTrue("saving is allowed again in the next scene", GameScreen.saveAllowed);
        // These 150 frames give opcode 19 time to bring the party back to scene 20 at (1000, 100).
        Emulator.frames(150);
        assertEquals(20, GameMain.currentScene);
        assertEquals(1, BattleUnit.groupSizes[0]);
        assertEquals(1, countType(0));
        assertEquals("the last scene's cursor did not come along", 1, countType(88));
        assertEquals(1000, BattleUnit.leader.posX);
        assertEquals(100, BattleUnit.leader.posY);
        assertFalse("the script went on to its end", BattleUnit.scriptRunning);
    }

    @Test
    public void opcode8WaitsForTheBattleThatTheScriptQueued()
    {
        BattleUnit.leader.setPosition(1056, 455, false);
        walkTo(Emulator.DOWN, 21);
        // The tag 50 matches the first parameter that opcode 7 gets in the script below.
        Animation.createAnimation(11, 1, 360, 300).tag = 50;
        start(new short[][] {{7, 50, 0, -1, 8, 1017, -1}}, TEST_SCRIPT);
        Emulator.frames(5);
        assertEquals(GameScreen.BATTLE, GameScreen.sceneState);
        assertFalse(GameScreen.cinematic);
        // Setting B_WON ends the battle without fighting it. FIRE and one frame then let opcode 8
        // go on to 1017.
        GameScreen.battleState = GameScreen.B_WON;
        Emulator.press(Emulator.FIRE);
        Emulator.frame();
        assertTrue("on after the battle", GameScreen.cinematic);
    }

    private static int countType(int type)
    {
        int n = 0;
        // This walks the whole linked list of live animations from head.
        for (Animation a = Animation.head; a != null; a = a.next)
        {
            n += a.type == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void conditionalBlocksSkipToTheirClosingOpcodes()
    {
        // The answer is set to confirmed so that the 1029 block runs and its 1030 else block is
        // skipped.
        SaveData.confirmed = true;
        // gold 500: 1001 "> 100" runs, 1001 "item 1 == 5" and 1002 "extFlag 7 == 4" skip;
        // 1033 "gold > 100" runs and skips its else; 1029 (confirmed) runs and skips 1030.
        start(new short[][] {{1007, 7, 3, 1001, 0, 62, 100, 1017, 1003, 1001, 1, 61, 5, 1019, 1003,
            1002, 7, 61, 4, 1005, 1004, 1033, 62, 100, 24, 0, 1, 1034, 24, 0, 2, 1035,
            1029, 24, 0, 10, 1030, 24, 0, 20, 1031, -1}}, TEST_SCRIPT);
        playUntilControl();
        assertTrue(GameScreen.cinematic);
        assertFalse(GameScreen.overlayShown);
        assertFalse(GameScreen.inputLocked);
        // Gold is 500, plus 1 from the 1033 block, plus 10 from the 1029 block, giving 511.
        assertEquals(511, BattleUnit.gold);
        assertFalse("1031 clears the answer", SaveData.confirmed);
        // the else branches: 1033 "gold < 100" and 1029 unconfirmed; 1002 "extFlag 7 == 3" runs
        start(new short[][] {{1033, 60, 100, 24, 0, 1, 1034, 24, 0, 2, 1035,
            1029, 24, 0, 10, 1030, 24, 0, 20, 1031, 1002, 7, 61, 3, 1005, 1004, -1}}, TEST_SCRIPT);
        playUntilControl();
        // Gold is 511, plus 2 from the 1034 else, plus 20 from the 1030 else, giving 533.
        assertEquals(533, BattleUnit.gold);
        // inputLocked stayed false when the 1002 block was skipped above, so it comes from that
        // block now taking its branch.
        assertTrue(GameScreen.inputLocked);
    }

    @Test
    public void levelChangesAndSkillsOfScriptsKeepTheSkillListPacked()
    {
        // level 1 (skill 52) up to 5 (skills 6 and 7), then 8; skill 9; down to 2 (drops 6 and
        // 7); skills 11 and 1 to 10, then opcode 35 over thirteen skills
        short script[] = new short[49];
        // Each skill command is three shorts (opcode, 0, skill). The loop fills indices 15 to 44
        // with skills 1 to 10, for example i = 9 writes 29, 0, 10 at 42 to 44. Opcode 35 sits at
        // 45 with two zero parameters, and -1 ends the script at 48.
        short head[] = {27, 0, 5, 27, 0, 8, 29, 0, 9, 27, 0, 2, 29, 0, 11};
        System.arraycopy(head, 0, script, 0, head.length);
        for (int i = 0; i < 10; i++)
        {
            script[head.length + 3 * i] = 29;
            script[head.length + 3 * i + 2] = (short) (i + 1);
        }
        script[45] = 35;
        script[48] = -1;
        start(new short[][] {script}, TEST_SCRIPT);
        Emulator.frames(3);
        playUntilControl();
        assertFalse(BattleUnit.scriptRunning);
        int skills[] = new int[14];
        System.arraycopy(BattleUnit.leader.stats, 30, skills, 0, 14);
        // The count is 13 (52, 9, 11 and 1 to 10). Skill 9 is added twice and is listed twice, and
        // the 0 in slot 14 shows no gap was left.
        assertEquals(13, BattleUnit.leader.stats[29]);
        assertArrayEquals(new int[] {52, 9, 11, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0}, skills);
    }

    @Test
    public void opcode1WaitsItsTicks()
    {
        start(new short[][] {{1, 5, 1017, -1}}, TEST_SCRIPT);
        // Opcode 1 with 5 ticks holds for five frames, and the sixth frame reaches 1017.
        Emulator.frames(5);
        assertFalse(GameScreen.cinematic);
        Emulator.frame();
        assertTrue(GameScreen.cinematic);
        assertFalse(BattleUnit.scriptRunning);
    }

    @Test
    public void aTriggerWhoseFlagIsSetDoesNotStart()
    {
        // Script TEST_SCRIPT sets its own flag with 25 and a value of 1. Script TEST_SCRIPT + 1
        // clears that flag with 0.
        short scripts[][] = {{25, (short) TEST_SCRIPT, 1, 1017, -1}, {25, (short) TEST_SCRIPT, 0, -1}};
        start(scripts, TEST_SCRIPT);
        Emulator.frame();
        assertTrue(GameScreen.cinematic);
        // Clearing cinematic means only a new run of 1017 can set it again.
        GameScreen.cinematic = false;
        start(scripts, TEST_SCRIPT);
        Emulator.frame();
        assertFalse(BattleUnit.scriptRunning);
        assertFalse(GameScreen.cinematic);
        // Running the second script clears the flag, so the next start of TEST_SCRIPT goes
        // through.
        start(scripts, TEST_SCRIPT + 1);
        Emulator.frame();
        start(scripts, TEST_SCRIPT);
        Emulator.frame();
        assertTrue("ran once the flag was cleared", GameScreen.cinematic);
    }

    @Test
    public void opcode26RewindsTheScriptToWaitForTheLeader()
    {
        // Opcode 24 adds 10 gold, then opcode 26 sends the script back to wait.
        BattleUnit trigger = start(new short[][] {{24, 0, 10, 26}}, TEST_SCRIPT);
        Emulator.frame();
        Emulator.press(Emulator.FIRE);
        Emulator.frame();
        assertEquals(510, BattleUnit.gold);
        assertFalse(BattleUnit.scriptRunning);
        Emulator.frames(3);
        assertEquals("waits while the leader is elsewhere", 510, BattleUnit.gold);
        // Putting the trigger's bounds on the leader's zone lets it run a second time, from 510 to
        // 520 gold.
        System.arraycopy(BattleUnit.leader.zone, 0, trigger.bounds, 0, 4);
        Emulator.frame();
        Emulator.press(Emulator.FIRE);
        assertEquals(520, BattleUnit.gold);
        trigger.remove(false);
    }
}
