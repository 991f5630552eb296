/*
 * Exercises the purchase screen in scene 21: the traveller's one-time offer of the full version,
 * an instant victory and a revive bought in battle, and the free first message. No message goes
 * out: sendFails confirms and waits for PurchaseMenu.state 2, and paid sets state 3 and runs a
 * frame as a sent message. The setup clears the unlock flags and SmsConfig's counters, which
 * otherwise carry over between tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest
{
    @Before
    public void newGame()
    {
        Emulator.newGame();
        GameScreen.unlockState = -1;
        GameScreen.registered = false;
        for (int i = 0; i < 3; i++)
        {
            SmsConfig.sentCounts[i] = SmsConfig.paidAmounts[i] = 0;
        }
        BattleUnit.leader.setPosition(1056, 455, false);
        Display.canvas.keyPressed(Emulator.DOWN);
        // Holding DOWN from the scene 20 exit for up to 300 frames enters scene 21 and waits for
        // its map.
        for (int i = 0; i < 300 && (GameMain.currentScene != 21 || GameScreen.sceneState != GameScreen.MAP); i++)
        {
            Emulator.frame();
        }
        Display.canvas.keyReleased(Emulator.DOWN);
        GameScreen.battleMode = true;
    }

    /**
     * Confirms on the screen as it is drawn, then retries: no message goes out here.
     */
    private static void sendFails() throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            GameScreen.paint(Image.createImage(240, 320).getGraphics());
            Emulator.press(Emulator.SOFT_LEFT);
            // The state is polled with sleeps, up to two seconds, since it changes without the
            // test running frames.
            for (int j = 0; j < 200 && PurchaseMenu.state != 2; j++)
            {
                Thread.sleep(10);
            }
            assertEquals(2, PurchaseMenu.state);
        }
    }

    /**
     * One message sent, as only a test may say.
     */
    private static void paid()
    {
        PurchaseMenu.state = 3;
        Emulator.frame();
    }

    private static String box() throws Exception
    {
        // boxLines is private, so its first line is read by reflection; assertBox compares it with
        // a message's first wrapped line.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("boxLines");
        f.setAccessible(true);
        return ((String[]) f.get(null))[0];
    }

    private static void assertBox(int text) throws Exception
    {
        assertEquals(GameScreen.wrap(GameScreen.messages[text])[0], box());
    }

    private static void battle(int enemy)
    {
        BattleUnit.leader.setPosition(440, 440, false);
        Animation.createAnimation(enemy, 1, 440, 430);
        Emulator.frames(3);
        assertEquals(GameScreen.BATTLE, GameScreen.sceneState);
    }

    @Test
    public void theTravellerOffersTheFullVersionOnceAndAPaidOneUnlocksForGood() throws Exception
    {
        // At (175, 70) the traveller's message 52 shows; FIRE opens pack 1 with unlockState 0.
        BattleUnit.leader.setPosition(175, 70, false);
        Emulator.frames(2);
        assertBox(52);
        Emulator.press(Emulator.FIRE);
        Emulator.frame();
        assertEquals(GameScreen.PURCHASE, GameScreen.sceneState);
        assertEquals(1, PurchaseMenu.packIndex);
        assertEquals(0, GameScreen.unlockState);
        sendFails();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.frames(3);
        assertEquals("not offered again", GameScreen.MAP, GameScreen.sceneState);
        assertBox(54);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameScreen.registered);
        // two messages of 2 pay the 4 of the full version
        GameScreen.enterPurchase(1, GameScreen.MAP);
        paid();
        // After one paid message the state is back to 0; the second reaches 4 a frame later.
        assertEquals(0, PurchaseMenu.state);
        paid();
        Emulator.frame();
        assertEquals(4, PurchaseMenu.state);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        assertTrue(GameScreen.registered);
        assertEquals(1, GameScreen.unlockState);
        // kept, and read back as at the next start
        GameScreen.registered = false;
        GameScreen.unlockState = -1;
        SmsConfig.sentCounts[1] = SmsConfig.paidAmounts[1] = 0;
        // Both loads restore the registration, the unlock state and pack 1's counts of 2 sent and
        // 4 paid.
        SaveData.load();
        PurchaseMenu.loadState();
        assertTrue(GameScreen.registered);
        assertEquals(1, GameScreen.unlockState);
        assertEquals(2, SmsConfig.sentCounts[1]);
        assertEquals(4, SmsConfig.paidAmounts[1]);
        // A trigger given the leader's zone as bounds holds the leader inside it, and FIRE then
        // shows message 53.
        Animation trigger = Animation.createAnimation(77, 2, 0, 0);
        System.arraycopy(BattleUnit.leader.zone, 0, trigger.bounds, 0, 4);
        Emulator.frames(2);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertBox(53);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void aPaidInstantVictoryWinsTheBattleAndStartsItsCountAgain() throws Exception
    {
        battle(11);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.PURCHASE, GameScreen.sceneState);
        assertEquals(2, PurchaseMenu.packIndex);
        sendFails();
        paid();
        // One paid message of 2 suffices; a frame later pack 2's counts reset to 0, and the battle
        // is won within 20 frames.
        assertEquals(2, SmsConfig.paidAmounts[2]);
        Emulator.frame();
        assertEquals(0, SmsConfig.paidAmounts[2]);
        assertEquals(0, SmsConfig.sentCounts[2]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.frames(20);
        assertEquals(GameScreen.B_WON, GameScreen.battleState);
        assertTrue(BattleUnit.isGroupDead(1));
        assertTrue(BattleUnit.gold > 500);
    }

    @Test
    public void aPaidReviveHealsTheParty() throws Exception
    {
        battle(4);
        BattleUnit leader = BattleUnit.leader;
        // With stat 8 at 0 the attack round ends in defeat; the paid message sets stat 8 to stat 9
        // before any frame runs.
        leader.setStat(8, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 100 && GameScreen.sceneState == GameScreen.BATTLE; i++)
        {
            Emulator.frame();
        }
        assertEquals(GameScreen.PURCHASE, GameScreen.sceneState);
        assertEquals(0, PurchaseMenu.packIndex);
        sendFails();
        paid();
        assertEquals(leader.getStat(9), leader.getStat(8));
        Emulator.frame();
        assertEquals(0, SmsConfig.paidAmounts[0]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.frame();
        assertEquals(GameScreen.BATTLE, GameScreen.sceneState);
        assertTrue("the battle goes on", GameScreen.battleState != GameScreen.B_REVIVE);
    }

    @Test
    public void withTheFreeMessageTheFirstSentOneIsNotPaid()
    {
        GameScreen.enterPurchase(0, GameScreen.MAP);
        // The first message counts as sent but unpaid and the state returns to 0; the second pays
        // 2 and reaches state 4.
        SmsConfig.freeAvailable = true;
        paid();
        assertEquals(1, SmsConfig.sentCounts[0]);
        assertEquals(0, SmsConfig.paidAmounts[0]);
        assertEquals(0, PurchaseMenu.state);
        paid();
        assertEquals(2, SmsConfig.paidAmounts[0]);
        assertEquals(4, PurchaseMenu.state);
        SmsConfig.freeAvailable = false;
    }
}
