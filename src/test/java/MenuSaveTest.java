/*
 * Drives the in-game menu and save code from a new game: equipping a weapon, saving to a slot and
 * continuing it from the title, refusing an empty slot or a save where saving is off, item type
 * filters and item use, and the byte layout of slot records. Menu entries are reached by counted
 * presses from the top, each press running one frame.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuSaveTest
{
    @Before
    public void newGame()
    {
        Emulator.newGame();
    }

    private static void pressTimes(int keyCode, int n)
    {
        for (int i = 0; i < n; i++)
        {
            Emulator.press(keyCode);
        }
    }

    @Test
    public void theMenuListsAWeaponOfTheBagAndEquipsItOnTheLeader()
    {
        // The weapon list then shows one row, for item 3 with count 1.
        BattleUnit.addItemCount(3, 1);
        BattleUnit.addItemCount(1, 2);
        BattleUnit leader = BattleUnit.leader;
        int attack = leader.getStat(18);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(GameScreen.MENU, GameScreen.sceneState);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertArrayEquals(new String[] {"\u94c1\u5251 1"}, GameScreen.menuRows);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // Equipping writes item id 3 to stats[2] and takes it from the bag, which empties the
        // list.
        assertEquals(3, leader.stats[2]);
        assertEquals(0, BattleUnit.itemCounts[3]);
        assertEquals(0, GameScreen.menuRows.length);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        pressTimes(Emulator.SOFT_RIGHT, 2);
        pressTimes(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.PAGE_STATUS, GameScreen.menuPage);
        // The sixth status row shows stat 18 raised by 8 in both numbers.
        assertEquals("\u653b\u51fb " + (attack + 8) + "/" + (attack + 8), GameScreen.menuRows[5]);
        pressTimes(Emulator.SOFT_RIGHT, 3);
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
    }

    @Test
    public void aSavedSlotContinuesInItsSceneWithTheParty()
    {
        BattleUnit.leader.setPosition(1056, 455, false);
        Emulator.walkOut(Emulator.DOWN);
        BattleUnit leader = BattleUnit.leader;
        leader.setPosition(200, 300, false);
        // This lifts the leader above level 1, so the restored level is telling.
        leader.gainExperience(100);
        BattleUnit.gold = 321;
        BattleUnit.addItemCount(2, 4);
        BattleUnit.taskList.addElement(new Integer(5));
        int level = leader.getStat(0);
        assertTrue(level > 1);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Four DOWNs reach the save entry; DOWN and FIRE then pick slot 1, whose time string ends
        // with the scene's name.
        pressTimes(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        assertTrue(GameMain.saveTimes[1].endsWith("\u573a\u666f:" + "\u6c11\u5c45"));
        Emulator.press(Emulator.FIRE);

        // The new game puts the party back in scene 20, so what follows can only come from the
        // slot.
        Emulator.newGame();
        assertEquals(20, GameMain.currentScene);
        GameScreen.sceneState = GameScreen.TITLE;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.SLOTS, GameScreen.sceneState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 200 && GameScreen.sceneState != GameScreen.MAP; i++)
        {
            Emulator.frame();
        }
        leader = BattleUnit.leader;
        assertEquals(21, GameMain.currentScene);
        assertEquals(200, leader.posX);
        assertEquals(300, leader.posY);
        assertEquals(level, leader.getStat(0));
        assertEquals(321, BattleUnit.gold);
        assertEquals(4, BattleUnit.itemCounts[2]);
        assertEquals("[5]", BattleUnit.taskList.toString());
        // the title cursor back on the new game, for the next test
        GameScreen.sceneState = GameScreen.TITLE;
        Emulator.press(Emulator.UP);
    }

    @Test
    public void anUnsavedSlotCannotBeContinuedAndSavingIsRefusedWhereNotAllowed()
    {
        GameScreen.sceneState = GameScreen.TITLE;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Slot 2 holds nothing, so FIRE leaves the slot list open; SOFT_RIGHT returns to the title
        // and UP puts the cursor back on new game.
        pressTimes(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.SLOTS, GameScreen.sceneState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(GameScreen.TITLE, GameScreen.sceneState);
        Emulator.press(Emulator.UP);

        Emulator.newGame();
        // With saving off, the save entry returns to the map and a frame later the refusal shows
        // as busy; the flag is restored at once.
        GameScreen.saveAllowed = false;
        Emulator.press(Emulator.SOFT_RIGHT);
        pressTimes(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        GameScreen.saveAllowed = true;
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        Emulator.frame();
        assertTrue("the refusal shows", GameScreen.busy);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void typeRulesFilterTheBagAndTheMembersThatMayTakeAnItem()
    {
        assertTrue(GameMain.matchesType(2, 2));
        assertFalse(GameMain.matchesType(1, 2));
        assertTrue(GameMain.matchesType(3, 4));
        assertFalse(GameMain.matchesType(0, 4));
        assertTrue(GameMain.matchesType(0, 5));
        assertFalse(GameMain.matchesType(0, 6));
        for (int i = 1; i <= 5; i++)
        {
            BattleUnit.addItemCount(i, 1);
        }
        GameMain game = GameScreen.game;
        int expected[][] = {{1, 2}, {3}, {4}, {5}};
        // Filter types 0 to 3 list bag items {1, 2}, {3}, {4} and {5}.
        for (GameMain.filterType = 0; GameMain.filterType < 4; GameMain.filterType++)
        {
            game.collectChoices(null);
            assertArrayEquals(expected[GameMain.filterType], game.listIndices);
        }
        game.collectChoices(BattleUnit.leader);
        assertArrayEquals(new int[] {52 * 12}, game.listIndices);
        short table[] = BattleUnit.itemTable;
        // Entry 9 of item 3's 12-short row is 1 for one useItem call and set back to 5, since the
        // table is static; with it stats[2] stays 0.
        table[3 * 12 + 9] = 1;
        GameScreen.useItem(BattleUnit.leader, 3);
        table[3 * 12 + 9] = 5;
        assertEquals(0, game.listIndices.length);
        assertEquals(0, BattleUnit.leader.stats[2]);
        BattleUnit.leader.stats[8] = 10;
        GameScreen.useItem(BattleUnit.leader, 1);
        assertEquals(60, BattleUnit.leader.stats[8]);
        assertEquals(0, BattleUnit.itemCounts[1]);
    }

    @Test
    public void slotRecordsReadBackAsTheyWereWritten()
    {
        BattleUnit.saveProgress("t", 2);
        byte buffer[] = BattleUnit.saveBuffer;
        // A second 51-byte record is copied to offset 58 and byte 0 set to 2; its bytes 0, 1, 17
        // and 21 come back as type, posX, stats[8] and stats[13].
        System.arraycopy(buffer, 7, buffer, 7 + 51, 51);
        buffer[0] = 2;
        buffer[7 + 51] = 2;
        BitReader.writeInt(buffer, 7 + 51 + 1, 90);
        BitReader.writeInt(buffer, 7 + 51 + 17, 20);
        BitReader.writeInt(buffer, 7 + 51 + 21, 5);
        byte saved[] = new byte[buffer.length];
        System.arraycopy(buffer, 0, saved, 0, saved.length);
        // The buffer is zeroed after writing so the load must read the store; saving again must
        // reproduce the kept copy byte for byte.
        Display.transferRecord("t", true, 2, buffer, 0, buffer.length);
        BattleUnit.clearUnits();
        java.util.Arrays.fill(buffer, (byte) 0);
        assertTrue(BattleUnit.loadProgress("t", 2, 1, null));
        assertFalse(BattleUnit.loadProgress("none", 2, 1, null));
        BattleUnit.loadProgress("t", 2, 2, null);
        BattleUnit second = BattleUnit.getUnit(0, 1);
        assertEquals(2, second.type);
        assertEquals(90, second.posX);
        assertEquals(20, second.stats[8]);
        assertEquals(5, second.stats[13]);
        assertEquals(BattleUnit.leader.getStat(0), second.getStat(0));
        BattleUnit.saveProgress("t", 2);
        assertArrayEquals(saved, buffer);

        BattleUnit.taskList.addElement(new Integer(3));
        BattleUnit.taskList.addElement(new Integer(9));
        BattleUnit.saveTasks("t");
        BattleUnit.taskList.removeAllElements();
        BattleUnit.loadTasks("t");
        assertEquals("[3, 9]", BattleUnit.taskList.toString());

        // A negative savedStats entry and the cap flag round-trip through the person state.
        BattleUnit.savedStats[2][7] = -12;
        BattleUnit.levelCapReached = true;
        GameMain.savePersonState("t");
        BattleUnit.savedStats[2][7] = 0;
        BattleUnit.levelCapReached = false;
        GameMain.loadPersonState("t");
        assertEquals(-12, BattleUnit.savedStats[2][7]);
        assertTrue(BattleUnit.levelCapReached);
        BattleUnit.levelCapReached = false;
    }
}
