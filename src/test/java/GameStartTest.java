/*
 * Starts the emulator once for the class and checks what start-up loads, the title menu's keys,
 * and helpers called directly: BitReader's bit order, the water reflection draw and runAction's
 * loading steps. All tests share the one started game, so the title-key test sets sceneState back
 * to TITLE first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest
{
    @BeforeClass
    public static void startGame()
    {
        Emulator.start();
    }

    @Test
    public void startLoadsTheDataAndShowsTheTitle() throws Exception
    {
        for (int i = 0; i < GameMain.objects.length; i++)
        {
            assertNotNull("sprite " + i, GameMain.objects[i]);
        }
        assertEquals(GameMain.imageCount, GameMain.images.length);
        assertNotNull("title image", GameMain.images[1]);
        assertTrue(GameMain.textTable.length > 0);
        assertEquals("\u65b0\u6e38\u620f", GameScreen.messages[GameScreen.TEXT_TITLE_MENU]);
        // The first trigger's target is the sprite named by its first id, and that sprite's image
        // must already be loaded.
        Trigger trigger = GameMain.triggers[0];
        assertSame(GameMain.objects[trigger.spriteIds[0]], trigger.target);
        assertNotNull("trigger image preloaded", GameMain.images[trigger.target.imageId]);
        java.lang.reflect.Field field = GameMain.class.getDeclaredField("soundData");
        field.setAccessible(true);
        byte sounds[][] = (byte[][]) field.get(null);
        assertEquals(6038, sounds[0].length);
        assertEquals('M', sounds[2][0]);
        assertEquals(GameScreen.TITLE, GameScreen.sceneState);
    }

    @Test
    public void keysMoveTheTitleCursorAndSwitchSound()
    {
        GameScreen.sceneState = GameScreen.TITLE;
        // Two DOWNs reach the sound entry and FIRE switches it; the later check passes only if
        // three UPs wrap the cursor back onto that entry.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        boolean sound = GameMain.soundFlag;
        Emulator.press(Emulator.FIRE);
        assertEquals(!sound, GameMain.soundFlag);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(sound, GameMain.soundFlag);
    }

    @Test
    public void visibilityBitsAreReadLowBitFirst() throws Exception
    {
        // Bits run from each byte's low bit up: 0x05 sets bits 0 and 2, 0x80 in the second byte
        // sets bit 15, and 1 in the fifth sets bit 32.
        int bits[] = BitReader.readBits(new DataInputStream(new ByteArrayInputStream(new byte[] {0x05, (byte) 0x80, 0, 0, 1})), 33);
        assertTrue(BitReader.isSet(bits, 0));
        assertFalse(BitReader.isSet(bits, 1));
        assertTrue(BitReader.isSet(bits, 2));
        assertTrue(BitReader.isSet(bits, 15));
        assertTrue(BitReader.isSet(bits, 32));
    }

    @Test
    public void theRippleDrawsAtItsPositionAndAnchor()
    {
        Image water = Image.createImage(20, 16);
        Graphics g = water.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 20, 16);
        Image screen = Image.createImage(240, 320);
        // With BOTTOM | HCENTER at (60, 120), the 20 by 16 image covers x 50 to 69 and y 104 to
        // 119, so pixels at x 49 and 70 stay white.
        new WaterReflection().drawWaterReflection(screen.getGraphics(), water, false, 0, 0, 60, 20, 16, 120, 0, Graphics.BOTTOM | Graphics.HCENTER);
        int rgb[] = new int[4];
        screen.getRGB(rgb, 0, 2, 49, 104, 2, 1);
        screen.getRGB(rgb, 2, 2, 69, 119, 2, 1);
        assertEquals("blank", 0xffffff, rgb[0] & 0xffffff);
        assertEquals(0xff0000, rgb[1] & 0xffffff);
        assertEquals(0xff0000, rgb[2] & 0xffffff);
        assertEquals(0xffffff, rgb[3] & 0xffffff);
    }

    @Test(timeout = 10000)
    public void runActionStepsThroughImagesThenTheLevel()
    {
        // After image 3 is unloaded, step 13 reloads it for scene 20 but not for scene 5.
        assertEquals(9, GameMain.runAction(20, 0));
        assertEquals(1, GameMain.runAction(20, 1));
        GameMain.unloadImage(3);
        assertEquals(13, GameMain.runAction(20, 13));
        assertNotNull("visible in scene 20", GameMain.images[3]);
        GameMain.unloadImage(3);
        GameMain.runAction(5, 13);
        assertNull("not visible in scene 5", GameMain.images[3]);
        // Past the images the level loads, currentScene is set and 110 returns; scene 99 has no
        // level file and returns 0.
        assertEquals(110, GameMain.runAction(20, 10 + GameMain.imageCount));
        assertEquals(20, GameMain.currentScene);
        assertEquals(110, GameMain.runAction(21, -1));
        assertEquals(21, GameMain.currentScene);
        assertEquals(0, GameMain.runAction(99, 10 + GameMain.imageCount));
        assertEquals("no level file: the load ends", 0, GameMain.runAction(99, -1));
    }
}
