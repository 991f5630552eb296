/*
 * Drives battles through the emulator one frame at a time, each test starting from a new game and,
 * where it needs a map, from scene 21 entered by its exit. fightWhile confirms each command and
 * target prompt with FIRE, so the party keeps attacking until the wanted battle state shows or the
 * scene leaves the battle. The random fields of BattleUnit and BitReader are swapped by reflection
 * for a Random whose nextInt returns a fixed number, making damage, critical and drop rolls
 * repeatable. The After hook then puts a fresh Random back.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleTest
{
    @Before
    public void newGame()
    {
        Emulator.newGame();
    }

    /**
     * Both static fields get a new Random after each test, so a draw fixed by fixRandom never
     * reaches the next test.
     */
    @After
    public void realRandom() throws Exception
    {
        setRandom(new Random());
    }

    /**
     * Scene 21 through its exit, the game then in battle mode (as after the opening script).
     */
    private static void enterScene21()
    {
        // Walking down from here leaves scene 20; walkOut holds the key until currentScene
        // changes, then runs frames until the new map shows.
        BattleUnit.leader.setPosition(1056, 455, false);
        Emulator.walkOut(Emulator.DOWN);
        assertEquals(21, GameMain.currentScene);
        GameScreen.battleMode = true;
    }

    /**
     * Frames until the battle screen leaves the state; the party attacks the first enemy.
     */
    private static void fightWhile(int state)
    {
        // Capped at 2000 frames so a battle that never reaches the state cannot hang the run. The
        // loop also ends once sceneState leaves BATTLE, as when a lost fight opens the purchase
        // screen.
        for (int i = 0; i < 2000 && GameScreen.sceneState == GameScreen.BATTLE && GameScreen.battleState != state; i++)
        {
            if (GameScreen.battleState == GameScreen.B_COMMAND || GameScreen.battleState == GameScreen.B_TARGET)
            {
                Emulator.press(Emulator.FIRE);
            }
            else
            {
                Emulator.frame();
            }
        }
    }

    @Test
    public void walkingIntoTheEnemyStartsABattleThatIsWonWithAnItemAndAttacks()
    {
        enterScene21();
        Animation enemy = Animation.findByType(11, 1);
        BattleUnit leader = BattleUnit.leader;
        leader.setPosition(360, 250, false);
        Display.canvas.keyPressed(Emulator.DOWN);
        for (int i = 0; i < 30 && GameScreen.sceneState == GameScreen.MAP; i++)
        {
            Emulator.frame();
        }
        Display.canvas.keyReleased(Emulator.DOWN);
        assertEquals(GameScreen.BATTLE, GameScreen.sceneState);
        int enemies = BattleUnit.groupSizes[1];
        assertTrue(enemies >= 1 && BattleUnit.getUnit(1, 0).type == 11);
        assertSame(leader, GameScreen.battleActor);
        // the item: a herb heals the leader
        leader.setStat(8, 40);
        BattleUnit.itemCounts[1] = 1;
        // Two DOWNs reach the command that opens the item list, shown by B_LIST; the next two
        // FIREs choose the herb and apply it.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.B_LIST, GameScreen.battleState);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(90, leader.getStat(8));
        assertEquals(50, leader.statChange);
        assertEquals(0, BattleUnit.itemCounts[1]);
        Emulator.frames(5);
        assertEquals("healed once", 90, leader.getStat(8));
        // the attacks: back to the top command, then fight on
        fightWhile(GameScreen.B_COMMAND);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        fightWhile(GameScreen.B_WON);
        assertEquals(GameScreen.B_WON, GameScreen.battleState);
        // Each enemy adds 10 gold and 6 to stat 1, so two enemies give 520 gold and 12.
        assertEquals(500 + 10 * enemies, BattleUnit.gold);
        assertEquals(6 * enemies, leader.getStat(1));
        for (int i = 0; i < BattleUnit.tallyCount; i++)
        {
            assertTrue(BattleUnit.itemCounts[BattleUnit.tallies[2 + i * 2]] > 0);
        }
        GameScreen.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        // The party returns to the x it had when the battle started; y lies between 250 and 300
        // because it walked down before contact.
        assertEquals("back where the battle started", 360, leader.posX);
        assertTrue(leader.posY > 250 && leader.posY < 300);
        assertEquals(0, BattleUnit.groupSizes[1]);
        assertNull(BattleUnit.selectedUnit);
        for (Animation a = Animation.head; a != null; a = a.next)
        {
            assertNotSame("the enemy left the map", enemy, a);
        }
    }

    @Test
    public void aLostBattleOffersTheReviveAndDecliningItLeavesTheLeaderOnTheMapAt1HP()
    {
        enterScene21();
        BattleUnit leader = BattleUnit.leader;
        Animation enemy = Animation.head;
        while (enemy.type != 4)
        {
            enemy = enemy.next;
        }
        leader.setPosition(enemy.posX, enemy.posY + 10, false);
        int x = leader.posX;
        Emulator.frames(3);
        assertEquals("the strong enemy of the scene", GameScreen.BATTLE, GameScreen.sceneState);
        assertEquals(4, BattleUnit.getUnit(1, 0).type);
        // The party loses, so the loop ends when the scene switches to the purchase screen for
        // pack 0 with stat 8 at 0.
        fightWhile(GameScreen.B_REVIVE);
        assertEquals(GameScreen.PURCHASE, GameScreen.sceneState);
        assertEquals(0, PurchaseMenu.packIndex);
        assertEquals(0, leader.getStat(8));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.frame();
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        assertEquals(1, leader.getStat(8));
        assertEquals(x, leader.posX);
    }

    @Test
    public void eachUnitShowsOnlyWhatTheLastActionChangedOnIt() throws Exception
    {
        enterScene21();
        BattleUnit leader = BattleUnit.leader;
        // Nonzero here so the check below proves the battle clears statChange as it opens.
        leader.statChange = -50;
        fixRandom(25);
        leader.setPosition(440, 440, false);
        Animation.createAnimation(11, 1, 440, 430);
        Emulator.frames(3);
        assertEquals("nothing as the battle opens", 0, leader.statChange);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        fightWhile(GameScreen.B_COMMAND);
        assertTrue("bitten", leader.statChange < 0);
        for (int i = 0; i < BattleUnit.groupSizes[1]; i++)
        {
            assertEquals("a bite's power is no change to the biter", 0, BattleUnit.getUnit(1, i).statChange);
        }
    }

    private static void setRandom(Random r) throws Exception
    {
        java.lang.reflect.Field f = BattleUnit.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, r);
        f = BitReader.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, r);
    }

    /**
     * Every draw gives the same number.
     */
    private static void fixRandom(final int n) throws Exception
    {
        // Only nextInt() is overridden; java.util.Random's nextInt(int) and other draws go through
        // next(int), so callers of those still get varied numbers.
        setRandom(new Random()
        {
            public int nextInt()
            {
                return n;
            }
        });
    }

    private static int damage(BattleUnit from, BattleUnit to) throws Exception
    {
        java.lang.reflect.Method m = BattleUnit.class.getDeclaredMethod("calcDamage", BattleUnit.class, BattleUnit.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(from, from, to)).intValue();
    }

    @Test
    public void damageHasItsCriticalAndHalvesOnAGuardedTarget() throws Exception
    {
        BattleUnit leader = BattleUnit.leader;
        BattleUnit enemy = (BattleUnit) Animation.createAnimation(11, 1, 100, 100);
        leader.statChange = enemy.statChange = 0;
        fixRandom(5);
        int plain = damage(leader, enemy);
        assertFalse(BattleUnit.criticalHit);
        leader.stats[2] = 3;
        int critical = damage(leader, enemy);
        assertTrue("the sword's 10% covers the roll of 5", BattleUnit.criticalHit);
        assertTrue(critical < plain);
        leader.stats[2] = 0;
        enemy.isRanged = true;
        // The expected value halves plain by negating, shifting and negating: a plain of -7 gives
        // -3, a plain of 7 gives 4.
        assertEquals(-(-plain >> 1), damage(leader, enemy));
        fixRandom(25);
        int enemyCritical = damage(enemy, leader);
        assertTrue("an enemy's own roll of 21..29", BattleUnit.criticalHit);
        fixRandom(5);
        assertTrue(enemyCritical < damage(enemy, leader));
        assertFalse(BattleUnit.criticalHit);
    }

    @Test
    public void experienceRaisesTheLevelUntilTheTopOrTheCap()
    {
        BattleUnit leader = BattleUnit.leader;
        // 29 points return 0; 31 more return 2 and leave stat 1 at 30, with stat 8 set equal to
        // stat 9.
        assertEquals(0, leader.gainExperience(29));
        assertEquals(2, leader.gainExperience(31));
        assertEquals(30, leader.getStat(1));
        assertEquals(leader.getStat(9), leader.getStat(8));
        assertArrayEquals(new int[] {6}, leader.learnSkills(2, 3));
        leader.stats[0] = GameDataTables.expTable.length - 1;
        assertEquals(-1, leader.gainExperience(1000));
        leader.stats[0] = 1;
        leader.stats[1] = 0;
        // With extendedLevels off and a cap of 3, a large gain stops at level 3 and sets
        // levelCapReached; the finally block restores the static defaults for later tests.
        BattleUnit.extendedLevels = false;
        BattleUnit.levelCap = 3;
        try
        {
            assertEquals(3, leader.gainExperience(1000));
            assertTrue(BattleUnit.levelCapReached);
            assertEquals(GameDataTables.expTable[3], leader.getStat(1));
        }
        finally
        {
            BattleUnit.extendedLevels = true;
            BattleUnit.levelCap = 99;
            BattleUnit.levelCapReached = false;
        }
    }

    @Test
    public void dropsComeFromTheBandOfTheRollFoldedDownByLevel() throws Exception
    {
        BattleUnit enemy = (BattleUnit) Animation.createAnimation(11, 1, 100, 100);
        BattleUnit.unitGroups[1][0] = enemy;
        BattleUnit.groupSizes[1] = 1;
        // Each row is {enemy level, fixed roll, expected item, or 0 for no drop}; tallies 0 and 1
        // grow by 6 and 10 per level.
        int bands[][] = {{1, 5, 1}, {1, 20, 2}, {1, 28, 0}, {2, 20, 2}};
        for (int i = 0; i < bands.length; i++)
        {
            enemy.stats[0] = bands[i][0];
            fixRandom(bands[i][1]);
            BattleUnit.tallyFormation();
            assertEquals(6 * bands[i][0], BattleUnit.tallies[0]);
            assertEquals(10 * bands[i][0], BattleUnit.tallies[1]);
            assertEquals(bands[i][2] == 0 ? 0 : 1, BattleUnit.tallyCount);
            assertEquals(bands[i][2], BattleUnit.tallyCount == 0 ? 0 : BattleUnit.tallies[2]);
        }
    }

    @Test
    public void nextIndexSkipsTheDead()
    {
        for (int i = 0; i < 3; i++)
        {
            BattleUnit.unitGroups[1][i] = (BattleUnit) Animation.createAnimation(11, 1, 100, 100 + i * 20);
        }
        BattleUnit.groupSizes[1] = 3;
        BattleUnit.unitGroups[1][1].setStat(8, 0);
        // From 0 forward skips dead unit 1 to reach 2; from 2 forward wraps to 0; from 2 back
        // skips 1 to 0; with the last argument true, unit 1 is returned.
        assertEquals(2, BattleUnit.nextIndex(1, 0, 1, false));
        assertEquals(0, BattleUnit.nextIndex(1, 2, 1, false));
        assertEquals(0, BattleUnit.nextIndex(1, 2, -1, false));
        assertEquals(1, BattleUnit.nextIndex(1, 0, 1, true));
    }
}
