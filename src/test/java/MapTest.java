/*
 * Checks map play from a new game in scene 20: spawn point and camera, walking by held key or
 * pointer until a wall or a person stops the leader, exits between and within scenes, tapping a
 * message box, BitReader's rectangle and distance helpers, the actor pool, and an enemy's patrol.
 * Keys are held across plain frames with keyPressed and keyReleased rather than tapped.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MapTest
{
    @Before
    public void newGame()
    {
        Emulator.newGame();
    }

    @Test
    public void newGameStartsInScene20AtTheSpawnPoint()
    {
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        assertEquals(20, GameMain.currentScene);
        assertEquals(0, BattleUnit.leader.type);
        assertEquals(1051, BattleUnit.leader.posX);
        assertEquals(67, BattleUnit.leader.posY);
        assertSame(BattleUnit.leader, Camera.focusTarget);
    }

    @Test
    public void aHeldKeyWalksTheLeaderUntilAWallStopsIt()
    {
        int view = Camera.offsetY;
        Display.canvas.keyPressed(Emulator.DOWN);
        Emulator.frames(30);
        // Thirty frames carry the leader more than 60 pixels below the spawn y of 67, and the
        // camera offset grows with it.
        assertTrue("walked down", BattleUnit.leader.posY > 67 + 60);
        assertTrue("view follows", Camera.offsetY > view);
        Display.canvas.keyReleased(Emulator.DOWN);
        Display.canvas.keyPressed(Emulator.UP);
        // Eighty frames up reach the wall; posY / 16 then gives tile row 1, so y lies between 16
        // and 31.
        Emulator.frames(80);
        assertTrue(BattleUnit.leader.blocked != 0);
        Display.canvas.keyReleased(Emulator.UP);
        Emulator.frame();
        assertEquals("stopped on the row below the wall", 1, BattleUnit.leader.posY / 16);
        assertEquals(7, Camera.getDirection(0, BattleUnit.leader.posX, BattleUnit.leader.posY - 16));
    }

    @Test
    public void anExitTakesThePartyToThePairedExitAndBack()
    {
        BattleUnit.leader.setPosition(1056, 455, false);
        Emulator.walkOut(Emulator.DOWN);
        assertEquals(21, GameMain.currentScene);
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        Animation arrival = Animation.findByType(76, 5);
        assertEquals(arrival.posX, BattleUnit.leader.posX);
        assertEquals(arrival.posY, BattleUnit.leader.posY);
        // Walking down from (40, 425) into an exit inside scene 21 moves the leader to its pair at
        // x 440 without changing scene.
        BattleUnit.leader.setPosition(40, 425, false);
        Display.canvas.keyPressed(Emulator.DOWN);
        Emulator.frames(8);
        Display.canvas.keyReleased(Emulator.DOWN);
        assertEquals("a local exit warps to its pair", 440, BattleUnit.leader.posX);
        assertEquals(21, GameMain.currentScene);
        BattleUnit.leader.setPosition(240, 48, false);
        Emulator.walkOut(Emulator.UP);
        assertEquals(20, GameMain.currentScene);
        assertEquals(Animation.findByType(76, 7).posY, BattleUnit.leader.posY);
    }

    @Test
    public void thePointerWalksTheLeaderAndAPersonStopsIt()
    {
        // Pointer positions are screen coordinates, so the camera offset is taken off; the press
        // lands 100 pixels below the leader.
        int x = BattleUnit.leader.posX - Camera.offsetX;
        int y = BattleUnit.leader.posY - Camera.offsetY;
        Display.canvas.pointerPressed(x, y + 100);
        Emulator.frames(3);
        Display.canvas.pointerReleased(x, y + 100);
        assertTrue("walked toward the pointer", BattleUnit.leader.posY > 67);
        Animation person = Animation.createAnimation(52, 2, BattleUnit.leader.posX, BattleUnit.leader.posY + 30);
        Display.canvas.keyPressed(Emulator.DOWN);
        Emulator.frames(20);
        Display.canvas.keyReleased(Emulator.DOWN);
        assertTrue("stopped before the person", BattleUnit.leader.posY < person.posY);
        assertTrue(BattleUnit.leader.zone[3] <= person.zone[3]);
    }

    @Test
    public void aTapOnABoxPressesTheFireKeyOfItsRegions()
    {
        GameScreen.showMessage(GameScreen.messages[GameScreen.TEXT_SAVED]);
        Emulator.frame();
        // A tap on the box near the bottom of the screen acts as FIRE and closes it.
        Display.canvas.pointerPressed(Display.centerX, Display.height - 20);
        Display.canvas.pointerReleased(Display.centerX, Display.height - 20);
        Emulator.frame();
        assertFalse("closed", GameScreen.dialogOpen);
    }

    @Test
    public void rectanglesAndDistances()
    {
        int a[] = {0, 0, 10, 10};
        // contains counts the right edge, intersects counts touching corners while overlaps needs
        // shared area, and expand grows every side by 15.
        assertTrue(BitReader.contains(a, 10, 0));
        assertFalse(BitReader.contains(a, 11, 5));
        assertTrue(BitReader.intersects(a, new int[] {10, 10, 20, 20}));
        assertFalse(BitReader.overlaps(a, new int[] {10, 10, 20, 20}));
        assertTrue(BitReader.overlaps(a, new int[] {9, 9, 20, 20}));
        BitReader.expand(a, 15, true);
        assertArrayEquals(new int[] {-15, -15, 25, 25}, a);
        // distance(-40, 20) gives 50, not the Euclidean 44.7; clamp(-1, 3) gives 2 and clamp(3, 3)
        // gives 0, wrapping into 0 to 2.
        assertEquals(50, BitReader.distance(-40, 20));
        assertEquals(BitReader.distance(3, 4), BitReader.distance(-4, -3));
        assertEquals(2, BitReader.clamp(-1, 3));
        assertEquals(0, BitReader.clamp(3, 3));
    }

    @Test
    public void thePoolGivesBackRemovedActors()
    {
        int free = Animation.freeCount();
        Animation a = Animation.createAnimation(52, 0, 100, 100);
        assertEquals(free - 1, Animation.freeCount());
        a.remove(false);
        assertEquals(free, Animation.freeCount());
        assertNull(Animation.findByType(52, 0));
        // remove returns the actor to the pool and the next createAnimation hands out that same
        // object; resetLevel drops level actors but keeps the party.
        assertSame(a, Animation.createAnimation(52, 1, 50, 50));
        Animation.resetLevel();
        assertNull("level actors go with the level", Animation.findByType(52, 1));
        assertNotNull("the party stays", Animation.find(0));
    }

    @Test
    public void anEnemyPatrolsItsBoundsBackAndForth()
    {
        BattleUnit.leader.setPosition(1056, 455, false);
        Emulator.walkOut(Emulator.DOWN);
        Animation enemy = Animation.findByType(11, 5);
        int min = enemy.posX;
        int max = enemy.posX;
        for (int i = 0; i < 300; i++)
        {
            Emulator.frame();
            min = Math.min(min, enemy.posX);
            max = Math.max(max, enemy.posX);
        }
        // Over 300 frames the enemy reaches x 400 and x 330 and turns at each.
        assertEquals("turned at its right edge", 400, max);
        assertEquals("turned at its left edge", 330, min);
    }
}
