/**
 * Starts GameMain once a test JVM in MicroEmulator's headless host (memory record stores, the
 * game's classes from the test's own class loader), then stops the game loop so that a test runs
 * the frames itself.
 */
final class Emulator
{
    static synchronized void start()
    {
        // The game starts only once per JVM. synchronized keeps two callers from launching it
        // twice.
        if (GameScreen.game == null)
        {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "device/240x320.xml", "GameMain"});
            // With the loop stopped, only frame() advances the game, so tests are deterministic.
            Display.running = false;
            try
            {
                // The running loop thread gets a short time to end before tests drive frames. An
                // interrupt only shortens the wait.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * One frame of the game loop.
     */
    static void frame()
    {
        // Keys are latched before update, so update sees this frame's presses.
        Display.updateKeys();
        GameScreen.update();
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            frame();
        }
    }

    /**
     * Taps a key between two frames, then runs the frame that sees it.
     */
    static void press(int keyCode)
    {
        Display.canvas.keyPressed(keyCode);
        Display.canvas.keyReleased(keyCode);
        frame();
    }

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /**
     * A new game from the title, loaded until the map shows, without the opening script.
     */
    static void newGame()
    {
        newGame(false);
    }

    static void newGame(boolean opening)
    {
        start();
        GameScreen.sceneState = GameScreen.TITLE;
        GameMain.soundFlag = false;
        while (BattleUnit.scriptRunning)
        {
            BattleUnit.scriptRunning = false;
        }
        frame();
        press(FIRE);
        // Loading the map takes up to 200 frames.
        for (int i = 0; i < 200 && GameScreen.sceneState != GameScreen.MAP; i++)
        {
            frame();
        }
        if (!opening)
        {
            // Removing this actor leaves out the opening script. It throws if no such actor
            // exists.
            Animation.findByType(77, 0).remove(false);
        }
    }

    /**
     * Holds a key until the scene changes, then runs the frames that load the next one.
     */
    static void walkOut(int keyCode)
    {
        int scene = GameMain.currentScene;
        Display.canvas.keyPressed(keyCode);
        // 60 frames to reach the exit, then up to 130 frames to load the next scene.
        for (int i = 0; i < 60 && GameMain.currentScene == scene; i++)
        {
            frame();
        }
        Display.canvas.keyReleased(keyCode);
        for (int i = 0; i < 130 && GameScreen.sceneState != GameScreen.MAP; i++)
        {
            frame();
        }
    }
}
