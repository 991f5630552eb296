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
        assertTrue("walked down", BattleUnit.leader.posY > 67 + 60);
        assertTrue("view follows", Camera.offsetY > view);
        Display.canvas.keyReleased(Emulator.DOWN);
        Display.canvas.keyPressed(Emulator.UP);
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
        Display.canvas.keyPressed(Emulator.DOWN);
        for (int i = 0; i < 60 && GameMain.currentScene == 20; i++)
        {
            Emulator.frame();
        }
        Display.canvas.keyReleased(Emulator.DOWN);
        Emulator.frames(130);
        assertEquals(21, GameMain.currentScene);
        assertEquals(GameScreen.MAP, GameScreen.sceneState);
        Animation arrival = Animation.findByType(76, 5);
        assertEquals(arrival.posX, BattleUnit.leader.posX);
        assertEquals(arrival.posY, BattleUnit.leader.posY);
        Display.canvas.keyPressed(Emulator.UP);
        for (int i = 0; i < 60 && GameMain.currentScene == 21; i++)
        {
            Emulator.frame();
        }
        Display.canvas.keyReleased(Emulator.UP);
        Emulator.frames(130);
        assertEquals(20, GameMain.currentScene);
        assertEquals(Animation.findByType(76, 7).posY, BattleUnit.leader.posY);
    }
}
