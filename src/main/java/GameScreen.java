import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screens and their state: title, scene loading, map play with its script overlays
 * (dialog, message, choice, caption, prompt), battle, game menu, save slots and the purchase
 * screen.
 */
public final class GameScreen
{
    static final int TITLE = 0;
    static final int LOADING = 1;
    static final int MAP = 2;
    static final int BATTLE = 3;
    static final int MENU = 4;
    static final int SLOTS = 5;
    static final int PURCHASE = 10;
    static final int DEFEATED = 11;

    static final int KEY_UP = 0x4000;
    static final int KEY_DOWN = 0x4001;
    static final int KEY_LEFT = 0x4002;
    static final int KEY_RIGHT = 0x4003;
    static final int KEY_FIRE = 0x4004;
    static final int KEY_OK = 0x4005;
    static final int KEY_BACK = 0x4006;

    // Indices into the game's texts (/res/t).
    static final int TEXT_TITLE_MENU = 0;
    static final int TEXT_SOUND_OFF = 3;
    static final int TEXT_LOADING = 4;
    static final int TEXT_YES = 5;
    static final int TEXT_NO = 6;
    static final int TEXT_NEW_TASK = 7;
    static final int TEXT_TASKS = 100;

    static int sceneState = TITLE;
    static int returnScene;
    static boolean messageNeedsInit;
    static int battleState;
    static int expMultiplier = 1;
    static int difficulty;
    static boolean priceDiscount;
    static boolean tintEnabled = true;
    static boolean battleMode;
    static boolean battleActive;
    static int selectedIndex;
    static int selectedSlot;
    static int currentChapter;
    static short spawnPoints[][] = GameMain.initData;
    static String saveNames[] = {"save1", "save2", "save3", "autosave"};
    static String saveInfos[] = new String[4];
    static int saveIndex;
    static int loadMode;
    static int mapCount = 53;
    static boolean dialogOpen;
    static boolean busy;
    static int pendingEvent = -1;
    static String messages[];
    static int state;
    static int gameMode;
    static boolean cinematic;
    static boolean overlayShown;
    static Image overlayImage;
    static boolean portraitShown;
    static Image portrait;
    static int portraitSide;
    static String dialogLines[];
    static int dialogY;
    static boolean inputLocked;
    static int unlockState = -1;
    static boolean registered;
    static boolean bossBattle;
    static boolean captionShown;
    static int captionSpeed = 1;
    static int captionOffset;
    static boolean saveAllowed = true;

    static GameMain game;
    private static WaterReflection water = new WaterReflection();
    private static int cursor;
    private static int loadStep;
    private static int loadScene;
    // The modal box on the map: its lines, and for a choice its two answers.
    private static String boxLines[];
    private static String choices[];

    /**
     * Takes the loaded texts and the saved settings; shows the title.
     */
    static void init(GameMain main)
    {
        game = main;
        messages = GameMain.textTable;
        System.arraycopy(messages, 0, BattleUnit.scriptTexts, 0, messages.length);
        GameMain.loadImage(1);
        GameMain.loadTime();
        SaveData.load();
        PurchaseMenu.loadState();
        sceneState = TITLE;
        Camera.eventSet = 0;
    }

    public static void drawRoundBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0x102040);
        g.fillRoundRect(x, y, w - 1, h - 1, 8, 8);
        g.setColor(0xc0c0ff);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    public static void playSound(int id, int loop)
    {
        GameMain.playSound(id, loop);
    }

    static void update()
    {
        switch (sceneState)
        {
            case TITLE:
                updateTitle();
                break;
            case LOADING:
                updateLoading();
                break;
            case MAP:
                updateMap();
                break;
            case PURCHASE:
                PurchaseMenu.handleKeys();
                break;
            case DEFEATED:
                if (messageNeedsInit)
                {
                    messageNeedsInit = false;
                    sceneState = MAP;
                }
                break;
        }
    }

    static void paint(Graphics g)
    {
        g.setClip(0, 0, Display.width, Display.height);
        g.setFont(Display.font);
        switch (sceneState)
        {
            case TITLE:
                paintTitle(g);
                break;
            case LOADING:
                g.setColor(0);
                g.fillRect(0, 0, Display.width, Display.height);
                g.setColor(0xffffff);
                g.drawString(messages[TEXT_LOADING], Display.centerX, Display.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawRect(20, Display.centerY + 4, Display.width - 41, 8);
                g.fillRect(20, Display.centerY + 4, (Display.width - 40) * Math.min(loadStep, 110) / 110, 8);
                break;
            case MAP:
                paintMap(g);
                break;
            case PURCHASE:
                PurchaseMenu.paint(g);
                break;
        }
    }

    // ---- title ----

    private static void updateTitle()
    {
        cursor = moveCursor(cursor, 3);
        if (Display.isKeyPressed(KEY_FIRE) || Display.isKeyPressed(KEY_OK))
        {
            switch (cursor)
            {
                case 0:
                    newGame();
                    break;
                case 2:
                    GameMain.soundFlag = !GameMain.soundFlag;
                    if (!GameMain.soundFlag)
                    {
                        GameMain.stopSound();
                    }
                    break;
            }
        }
    }

    private static void paintTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        Image image = GameMain.images[1];
        if (image != null)
        {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            water.drawWaterReflection(g, image, false, 0, 0, 0, Math.min(Display.width, image.getWidth()), Math.min(Display.height - 246, image.getHeight()), 0, 0, 0);
            g.setClip(0, 0, Display.width, Display.height);
        }
        String items[] = {messages[TEXT_TITLE_MENU], messages[TEXT_TITLE_MENU + 1], messages[GameMain.soundFlag ? TEXT_TITLE_MENU + 2 : TEXT_SOUND_OFF]};
        drawMenu(g, items, cursor, Display.centerX - 60, 150, 120);
    }

    // ---- scene loading ----

    private static void newGame()
    {
        BattleUnit.clearUnits();
        BattleUnit.clearFlags();
        BattleUnit.saveBuffer[0] = 0;
        BattleUnit.taskList.removeAllElements();
        battleMode = false;
        selectedSlot = 0;
        loadMode = 0;
        startScene(spawnPoints[selectedSlot][0]);
    }

    /**
     * Loads the scene step by step (GameMain.runAction), then places the party (enterMap).
     */
    static void startScene(int scene)
    {
        GameMain.stopSound();
        loadScene = scene;
        loadStep = 0;
        sceneState = LOADING;
    }

    private static void updateLoading()
    {
        loadStep = GameMain.runAction(loadScene, loadStep) + 1;
        if (loadStep > 110)
        {
            BattleUnit.enterMap();
            GameMain.playSceneMusic();
        }
    }

    /**
     * After a level is entered or a battle left: the view jumps to the party and play goes on.
     */
    public static void refreshView()
    {
        Camera.focusTarget = BattleUnit.leader;
        Camera.reset();
        Camera.snap();
        Camera.eventSet = 0;
        sceneState = MAP;
    }

    // ---- map ----

    private static void updateMap()
    {
        busy = boxLines != null || portraitShown;
        if (boxLines != null)
        {
            updateBox();
            return;
        }
        if (portraitShown)
        {
            if (dialogY > Display.height - dialogHeight())
            {
                dialogY -= 16;
            }
            else if (Display.isKeyPressed(KEY_FIRE) || Display.isKeyPressed(KEY_OK))
            {
                portraitShown = false;
                portrait = null;
            }
        }
        if (state == 18)
        {
            showChoice(messages[SaveData.selection], messages[TEXT_YES], messages[TEXT_NO]);
            return;
        }
        if (BattleUnit.moveInProgress || inputLocked || portraitShown)
        {
            Display.clearKeys();
        }
        Animation.updateAll();
        Camera.update();
        if (captionShown)
        {
            captionOffset += captionSpeed;
        }
        if (state == 14)
        {
            state = 6;
            Camera.transition(BattleUnit.pendingLevel);
        }
        if (Camera.pendingScene >= 0)
        {
            startScene(Camera.pendingScene);
        }
    }

    private static int dialogHeight()
    {
        return (dialogLines.length + 1) * (Display.font.getHeight() + 2);
    }

    private static void paintMap(Graphics g)
    {
        Camera.draw(g);
        int w = Display.width;
        int fh = Display.font.getHeight() + 2;
        if (cinematic)
        {
            g.setColor(0);
            g.fillRect(0, 0, w, 30);
            g.fillRect(0, Display.height - 30, w, 30);
        }
        if (overlayShown && overlayImage != null)
        {
            g.drawImage(overlayImage, Display.centerX, Display.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (captionShown && dialogLines != null)
        {
            g.setColor(0xffffff);
            for (int i = 0; i < dialogLines.length; i++)
            {
                g.drawString(dialogLines[i], Display.centerX, Display.height - captionOffset + i * fh, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (portraitShown && dialogLines != null)
        {
            int h = dialogHeight();
            drawRoundBox(g, 0, dialogY, w, h);
            int x = 8;
            if (portrait != null)
            {
                if (portraitSide == 0)
                {
                    g.drawImage(portrait, 4, dialogY, Graphics.BOTTOM | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(portrait, w - 4, dialogY, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            g.setColor(0xffffff);
            for (int i = 0; i < dialogLines.length; i++)
            {
                g.drawString(dialogLines[i], x, dialogY + fh / 2 + i * fh, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (boxLines != null)
        {
            paintBox(g);
        }
    }

    /**
     * A box that waits for a key; the world stands still while it is open.
     */
    public static void showMessage(String text)
    {
        boxLines = wrap(text);
        choices = null;
    }

    public static void startDialog(int textId)
    {
        showMessage(messages[textId]);
    }

    public static void announceTask(int taskId)
    {
        showMessage(messages[TEXT_NEW_TASK] + messages[TEXT_TASKS + taskId]);
    }

    /**
     * A question with two answers; the first one sets SaveData.confirmed.
     */
    public static void showChoice(String question, String yes, String no)
    {
        showMessage(question);
        choices = new String[] {yes, no};
        cursor = 0;
    }

    private static void updateBox()
    {
        if (choices != null)
        {
            cursor = moveCursor(cursor, 2);
        }
        if (Display.isKeyPressed(KEY_FIRE) || Display.isKeyPressed(KEY_OK))
        {
            if (choices != null)
            {
                SaveData.confirmed = cursor == 0;
                if (state == 18)
                {
                    state = 6;
                }
            }
            boxLines = null;
            choices = null;
        }
    }

    private static void paintBox(Graphics g)
    {
        int fh = Display.font.getHeight() + 2;
        int n = boxLines.length + (choices == null ? 0 : 2);
        int h = n * fh + 12;
        int y = Display.height - h - 4;
        drawRoundBox(g, 4, y, Display.width - 8, h);
        g.setColor(0xffffff);
        for (int i = 0; i < boxLines.length; i++)
        {
            g.drawString(boxLines[i], 12, y + 6 + i * fh, Graphics.TOP | Graphics.LEFT);
        }
        if (choices != null)
        {
            drawMenu(g, choices, cursor, 30, y + 6 + boxLines.length * fh, Display.width - 60);
        }
    }

    // ---- shared drawing and keys ----

    /**
     * Lines of text that fit the screen, broken at '+' and where the width runs out.
     */
    static String[] wrap(String text)
    {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        int max = Display.width - 24;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c != '+')
            {
                line.append(c);
            }
            if (c == '+' || Display.font.stringWidth(line.toString()) > max || i == text.length() - 1)
            {
                if (c != '+' && i < text.length() - 1 && line.length() > 1)
                {
                    line.setLength(line.length() - 1);
                    i--;
                }
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        String out[] = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    static int moveCursor(int at, int count)
    {
        if (Display.isKeyPressed(KEY_UP))
        {
            at = BitReader.clamp(at - 1, count);
        }
        if (Display.isKeyPressed(KEY_DOWN))
        {
            at = BitReader.clamp(at + 1, count);
        }
        return at;
    }

    static void drawMenu(Graphics g, String items[], int at, int x, int y, int w)
    {
        int fh = Display.font.getHeight() + 4;
        drawRoundBox(g, x, y, w, items.length * fh + 8);
        for (int i = 0; i < items.length; i++)
        {
            if (i == at)
            {
                g.setColor(0x4060a0);
                g.fillRect(x + 4, y + 4 + i * fh, w - 8, fh);
            }
            g.setColor(0xffffff);
            g.drawString(items[i], x + w / 2, y + 6 + i * fh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- purchase ----

    /**
     * Opens the purchase screen for a pack (0 revive, 1 full version, 2 instant victory); back
     * returns to the screen it came from.
     */
    static void enterPurchase(int pack, int from)
    {
        PurchaseMenu.packIndex = pack;
        PurchaseMenu.state = 0;
        PurchaseMenu.page = 1;
        PurchaseMenu.layoutDirty = true;
        SmsConfig.fetchConfig();
        returnScene = from;
        sceneState = PURCHASE;
    }

    // ---- battle ----

    // ---- game menu ----

    // ---- save slots ----

    // ---- battle, menus and saves: entry points ----

    public static void clearSelectionHelper()
    {
    }

    public static void clearSelection()
    {
    }

    public static void setBattleMode(boolean on, int mode)
    {
    }

    public static void setState(int s)
    {
        state = s;
    }

    public static String getItemName(int offset)
    {
        return messages[BattleUnit.itemTable[offset + 7]];
    }

    public static String buildSaveInfo()
    {
        return GameMain.getStatusText();
    }

    public static void saveSettings()
    {
    }

    public static void saveSlotData(String name)
    {
    }
}
