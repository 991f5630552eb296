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
    /**
     * This is an exit number no level has. updateMap sets it for a level change no exit asked for.
     */
    static final int NO_EXIT = 0x7fff;

    static final int KEY_UP = 0x4000;
    static final int KEY_DOWN = 0x4001;
    static final int KEY_LEFT = 0x4002;
    static final int KEY_RIGHT = 0x4003;
    static final int KEY_FIRE = 0x4004;
    static final int KEY_OK = 0x4005;
    static final int KEY_BACK = 0x4006;

    // Indices into the game's texts (/res/t).
    static final int TEXT_TITLE_MENU = 0;
    /**
     * With sound off, the title's third row and the menu's sound row show this text instead of
     * text 2.
     */
    static final int TEXT_SOUND_OFF = 3;
    static final int TEXT_LOADING = 4;
    static final int TEXT_YES = 5;
    static final int TEXT_NO = 6;
    static final int TEXT_NEW_TASK = 7;
    /**
     * Task n's text is text 100 + n.
     */
    static final int TEXT_TASKS = 100;

    static int sceneState = TITLE;
    static int returnScene;
    static boolean messageNeedsInit;
    static int battleState;
    /**
     * Battle experience is multiplied by this in winBattle; gold is not.
     */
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
    /**
     * Slot 3 is the autosave, and only the title's continue list shows it.
     */
    static String saveNames[] = {"save1", "save2", "save3", "autosave"};
    static String saveInfos[] = new String[4];
    static int saveIndex;
    static int loadMode;
    static int mapCount = 53;
    static boolean dialogOpen;
    static boolean busy;
    /**
     * This holds BATTLE while a battle is pending and -1 otherwise.
     */
    static int pendingEvent = -1;
    static String messages[];
    /**
     * On the map, 14 starts the level change to BattleUnit.pendingLevel, and 18 asks the yes/no
     * question of text SaveData.selection. Both go back to 6.
     */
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
    /**
     * The values are -1 for not offered yet, 0 for offered (the purchase screen then opens once)
     * and 1 for bought.
     */
    static int unlockState = -1;
    static boolean registered;
    static boolean bossBattle;
    static boolean captionShown;
    static int captionSpeed = 1;
    /**
     * Caption lines start this many pixels above the screen's bottom, and captionSpeed adds to it
     * each tick.
     */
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
    private static int choice;

    /**
     * Takes the loaded texts and the saved settings; shows the title.
     */
    static void init(GameMain main)
    {
        game = main;
        messages = GameMain.textTable;
        // The scripts read their texts from scriptTexts, which holds 1024 entries, so the text
        // table must not be longer than that or this copy throws.
        System.arraycopy(messages, 0, BattleUnit.scriptTexts, 0, messages.length);
        GameMain.loadImage(1);
        GameMain.loadTime();
        SaveData.load();
        PurchaseMenu.loadState();
        sceneState = TITLE;
    }

    public static void drawRoundBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0x102040);
        // w - 1 and h - 1 keep the outline inside the w by h area.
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
            case BATTLE:
                updateBattle();
                break;
            case MENU:
                updateMenu();
                break;
            case SLOTS:
                updateSlots();
                break;
            case PURCHASE:
                PurchaseMenu.handleKeys();
                // Left from the success page: a paid full version opens the rest of the game for good.
                if (sceneState != PURCHASE && PurchaseMenu.state == 4 && PurchaseMenu.packIndex == 1)
                {
                    registered = true;
                    unlockState = 1;
                    SaveData.save();
                }
                break;
            case DEFEATED:
                // This waits for messageNeedsInit, then goes back to the map on the tick it is
                // seen.
                if (messageNeedsInit)
                {
                    messageNeedsInit = false;
                    sceneState = MAP;
                }
                break;
        }
        // The touch regions (rows of GameMain.eventTable) that hold the keys of the screen now
        // shown: 4 fire and back for the boxes, 2 left/right with both soft keys where a target or
        // page is chosen with OK and back, 0 elsewhere.
        boolean box = sceneState == MAP && (boxLines != null || portraitShown) || sceneState == BATTLE && battleState == B_WON;
        Camera.eventSet = box ? 4 : sceneState == PURCHASE || sceneState == BATTLE && battleState == B_TARGET ? 2 : 0;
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
                // The bar fills by loadStep out of 110, so step 55 on a 240 pixel screen fills 100
                // of 200 pixels.
                g.fillRect(20, Display.centerY + 4, (Display.width - 40) * Math.min(loadStep, 110) / 110, 8);
                break;
            case MAP:
                paintMap(g);
                break;
            case BATTLE:
                paintBattle(g);
                break;
            case MENU:
                paintMenu(g);
                break;
            case SLOTS:
                paintSlots(g);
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
                case 1:
                    openSlots(false);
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
            // This mirrors the image below y 246, no taller than the screen leaves there or than
            // the image.
            water.drawWaterReflection(g, image, false, 0, 0, 0, Math.min(Display.width, image.getWidth()), Math.min(Display.height - 246, image.getHeight()), 246, 0, Graphics.TOP | Graphics.LEFT);
            // The full clip is set again for the menu drawn after the reflection.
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
        // A new game starts in the scene of the first spawn row.
        startScene(spawnPoints[selectedSlot][0]);
    }

    /**
     * Loads the scene step by step (GameMain.runAction), then places the party (enterMap).
     */
    static void startScene(int scene)
    {
        GameMain.stopSound();
        // Every new scene allows saving until something turns it off.
        saveAllowed = true;
        loadScene = scene;
        loadStep = 0;
        sceneState = LOADING;
    }

    private static void updateLoading()
    {
        // runAction returns the step it reached, and the next tick goes on after it. Past 110 the
        // scene is loaded, and enterMap places the party.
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
        // The view jumps to the party rather than scrolling there.
        Camera.snap();
        sceneState = MAP;
    }

    // ---- map ----

    private static void updateMap()
    {
        // This is set first, so the rest of the tick can see whether a box or dialog is open.
        busy = boxLines != null || portraitShown;
        // While a box is open nothing else on the map runs.
        if (boxLines != null)
        {
            updateBox();
            return;
        }
        if (portraitShown)
        {
            // The dialog slides up 16 pixels a tick and takes the key only once it is fully up.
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
        // The question is asked once. From the next tick the open box returns above, and an answer
        // sets state to 6.
        if (state == 18)
        {
            showChoice(messages[SaveData.selection], messages[TEXT_YES], messages[TEXT_NO]);
            return;
        }
        if (Display.isKeyPressed(KEY_BACK) && !BattleUnit.scriptRunning && !portraitShown)
        {
            openMenu();
            return;
        }
        boolean control = !BattleUnit.scriptRunning && !inputLocked && !portraitShown;
        if (!control)
        {
            // Without control, this tick's keys are dropped before the units move.
            Display.clearKeys();
        }
        // This is taken before the units and scripts run, to see whether unlockState moves this
        // tick.
        int unlock = unlockState;
        Animation.updateAll();
        // A script's 1036 offers the full version (pack 1) once, as it moves unlockState from -1 to 0.
        if (unlock < 0 && unlockState == 0)
        {
            enterPurchase(1, MAP);
            return;
        }
        // An enemy that touched the leader starts the battle; it leaves the map either way.
        if (BattleUnit.selectedUnit != null)
        {
            BattleUnit.selectedUnit.startBattle();
            BattleUnit.selectedUnit.remove(false);
            clearSelection();
            // The battle did not start, so nothing is pending.
            if (sceneState != BATTLE)
            {
                pendingEvent = -1;
            }
        }
        // Fire beside a chest opens it; beside a person both turn to each other, and the talk
        // trigger around the person starts on the same key.
        if (control && Display.isKeyPressed(KEY_FIRE) && BattleUnit.targetUnit != null)
        {
            if (BattleUnit.targetUnit.type == 89)
            {
                BattleUnit.grantReward(BattleUnit.targetUnit);
            }
            else
            {
                BattleUnit.leader.engage(BattleUnit.targetUnit);
            }
        }
        if (overlayShown && overlayImage == null)
        {
            overlayImage = GameMain.images[1];
        }
        Camera.update();
        if (captionShown)
        {
            captionOffset += captionSpeed;
        }
        if (state == 14)
        {
            // The state moves on first, so the level change starts only once.
            state = 6;
            Camera.transition(BattleUnit.pendingLevel);
        }
        if (Camera.pendingScene >= 0)
        {
            // A level change that no exit asked for (a script's) keeps the party where it
            // stands, for the script to place it: it arrives at an exit that no level has.
            if (BattleUnit.pendingUnitSlot < 0)
            {
                BattleUnit.pendingUnitSlot = NO_EXIT;
            }
            startScene(Camera.pendingScene);
        }
    }

    private static int dialogHeight()
    {
        // The box has one line more than the text, for the margins: 3 lines with a 14 pixel font
        // make 4 × 16 = 64 pixels.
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
                // The lines start captionOffset pixels above the bottom, so a growing offset
                // scrolls them up.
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
                // The portrait stands on the box's top edge, at the left or the right.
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
        dialogOpen = true;
        boxLines = wrap(text);
        // A plain message drops any earlier answers; showChoice sets its answers after this.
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
        choice = 0;
    }

    private static void updateBox()
    {
        if (choices != null)
        {
            choice = moveCursor(choice, 2);
        }
        if (Display.isKeyPressed(KEY_FIRE) || Display.isKeyPressed(KEY_OK))
        {
            if (choices != null)
            {
                // The first answer is yes. confirmed is set only when a choice was shown.
                SaveData.confirmed = choice == 0;
                if (state == 18)
                {
                    // The question of state 18 is answered, so updateMap does not ask it again.
                    state = 6;
                }
            }
            boxLines = null;
            choices = null;
            dialogOpen = false;
        }
    }

    private static void paintBox(Graphics g)
    {
        int fh = Display.font.getHeight() + 2;
        // Two rows are added for the answers, so 3 lines and a choice with fh 16 make a box 92
        // high.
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
            drawMenu(g, choices, choice, 30, y + 6 + boxLines.length * fh, Display.width - 60);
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
        // The width leaves 24 pixels of margin: 216 on a 240 pixel screen.
        int max = Display.width - 24;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A '+' is a break and is never printed, so "++" gives an empty line.
            if (c != '+')
            {
                line.append(c);
            }
            if (c == '+' || Display.font.stringWidth(line.toString()) > max || i == text.length() - 1)
            {
                // A character that overflowed goes back for the next line through i--. This does
                // not happen at the end of the text, or when the character is alone on the line,
                // so every pass moves on.
                if (c != '+' && i < text.length() - 1 && line.length() > 1)
                {
                    line.setLength(line.length() - 1);
                    i--;
                }
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        // An empty text gives no lines.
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
        // Rows are fh + 4 apart, and an index outside the list highlights nothing.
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

    static final int TEXT_SKILL = 8;
    static final int TEXT_ITEM = 9;
    static final int TEXT_WIN_NOW = 10;
    static final int TEXT_VICTORY = 11;
    static final int TEXT_EXP = 12;
    static final int TEXT_GOLD = 13;
    static final int TEXT_GOT = 31;
    static final int TEXT_NEW_LEVEL = 32;
    static final int TEXT_NEW_SKILL = 33;
    // battleState: the command menu, the list of skills or items, the target, an action that
    // plays, the pause after it, the victory report, then the two that wait for a purchase:
    // instant victory (pack 2; declining it sets battleState back to 0) and revive (pack 0).
    static final int B_COMMAND = 0;
    static final int B_LIST = 1;
    static final int B_TARGET = 2;
    static final int B_ACTION = 3;
    static final int B_PAUSE = 4;
    static final int B_WON = 5;
    static final int B_WIN_NOW = 6;
    static final int B_REVIVE = 7;

    // The turns go over the party, then the enemies: one index into both groups.
    private static int battleTurn;
    static BattleUnit battleActor;
    private static int battleCommand;
    private static int battleChoice;
    private static int battleTarget;
    private static int battleWait;
    private static int battleList[];
    // The rows of the skill or item list, or the lines of the victory report.
    static String battleRows[];

    private static void updateBattle()
    {
        switch (battleState)
        {
            case B_COMMAND:
                updateCommand();
                break;
            case B_LIST:
                updateList();
                break;
            case B_TARGET:
                updateTarget();
                break;
            case B_ACTION:
                // The action is over when the actor is back to an idle clip.
                if (battleActor.dir < 8)
                {
                    battleState = B_PAUSE;
                    // The pause lasts ten ticks before the next turn.
                    battleWait = 10;
                }
                break;
            case B_PAUSE:
                if (--battleWait <= 0)
                {
                    endAction();
                }
                break;
            case B_WON:
                if (confirmKey())
                {
                    BattleUnit.restartBattle(false);
                }
                break;
            case B_WIN_NOW:
                // This is reached only when the instant victory was bought, since declining sets
                // battleState back to 0. Every enemy's HP drops to 0 and it plays death (5), and
                // after the pause endAction finds them all dead.
                for (int i = 0; i < BattleUnit.groupSizes[1]; i++)
                {
                    BattleUnit enemy = BattleUnit.getUnit(1, i);
                    enemy.setStat(8, 0);
                    enemy.executeAction(5);
                }
                battleState = B_PAUSE;
                battleWait = 10;
                break;
            case B_REVIVE:
                // The turns start over from the first living member, as at the start of a battle.
                battleTurn = -1;
                nextTurn();
                break;
        }
        // A state above may have left the battle screen this tick; nothing below runs then.
        if (sceneState == BATTLE)
        {
            // Keys are read only by the handlers above, so they are dropped before the animations
            // run.
            Display.clearKeys();
            Animation.updateAll();
            // This clears the posX + 1 that act sets for a heal, one tick after it was set.
            battleActor.targetPos[0] = battleActor.posX;
            Camera.update();
        }
    }

    private static boolean confirmKey()
    {
        return Display.isKeyPressed(KEY_FIRE) || Display.isKeyPressed(KEY_OK);
    }

    /**
     * The next living unit takes its turn: a member gets the command menu, an enemy picks its
     * action (rollEncounter) and a member to hit (pickRandomUnit).
     */
    private static void nextTurn()
    {
        int party = BattleUnit.groupSizes[0];
        do
        {
            // One count runs over both groups. With 2 members and 3 enemies, turns run 0 to 4 and
            // turn 3 is enemy 1. Units with HP (stat 8) at 0 are skipped, so at least one unit
            // must be alive or this never ends.
            battleTurn = (battleTurn + 1) % (party + BattleUnit.groupSizes[1]);
            battleActor = battleTurn < party ? BattleUnit.getUnit(0, battleTurn) : BattleUnit.getUnit(1, battleTurn - party);
        }
        while (battleActor.getStat(8) <= 0);
        battleState = B_COMMAND;
        // An enemy acts at once without the menu, and battleActive false sends it against the
        // party.
        if (battleTurn >= party)
        {
            battleActor.rollEncounter();
            battleActive = false;
            act(BattleUnit.pickRandomUnit(0, false));
        }
    }

    private static void updateCommand()
    {
        // There are four commands: attack, skill, item and instant victory.
        battleCommand = moveCursor(battleCommand, 4);
        if (!confirmKey())
        {
            return;
        }
        // selectedIndex 0 is itemTable's first row, the plain attack.
        selectedIndex = 0;
        battleChoice = 0;
        switch (battleCommand)
        {
            case 0:
                chooseTarget();
                break;
            case 1:
                game.collectChoices(battleActor);
                openList();
                break;
            case 2:
                GameMain.filterType = 0;
                game.collectChoices(null);
                openList();
                break;
            default:
                // This is set before the purchase screen opens, so the battle finishes the enemies
                // when it comes back.
                battleState = B_WIN_NOW;
                enterPurchase(2, BATTLE);
                break;
        }
    }

    /**
     * The member's skills (offsets into itemTable) with their MP cost, or the goods in the bag
     * (item ids) with their count; an empty list leaves the menu as it is.
     */
    private static void openList()
    {
        battleList = game.listIndices;
        if (battleList.length == 0)
        {
            return;
        }
        battleRows = new String[battleList.length];
        for (int i = 0; i < battleList.length; i++)
        {
            int offset = listOffset(i);
            // Column 4 is the MP cost.
            battleRows[i] = getItemName(offset) + " " + (battleCommand == 1 ? BattleUnit.itemTable[offset + 4] : BattleUnit.itemCounts[battleList[i]]);
        }
        battleState = B_LIST;
    }

    private static int listOffset(int i)
    {
        // Skills are listed as offsets already and items as ids, so item 3 becomes offset 36.
        return battleCommand == 1 ? battleList[i] : battleList[i] * 12;
    }

    private static void updateList()
    {
        battleChoice = moveCursor(battleChoice, battleList.length);
        if (Display.isKeyPressed(KEY_BACK))
        {
            battleState = B_COMMAND;
        }
        else if (confirmKey() && battleActor.getStat(13) >= BattleUnit.itemTable[listOffset(battleChoice) + 4])
        {
            selectedIndex = listOffset(battleChoice);
            chooseTarget();
        }
    }

    /**
     * A heal (as applyHeal tells it) goes to the party, anything else to the enemies
     * (battleActive); an action on a whole side needs no target.
     */
    private static boolean healing()
    {
        short t[] = BattleUnit.itemTable;
        // A heal is any chosen action but the plain attack at offset 0 whose column 2 is positive
        // and whose column 3 names a stat row. Offset 12 (50 on row 0) and offset 96 (40 on row 0
        // for 6 MP) heal, while offset 72 (row -1) hits.
        return selectedIndex > 0 && t[selectedIndex + 2] > 0 && t[selectedIndex + 3] >= 0;
    }

    private static void chooseTarget()
    {
        battleActive = !healing();
        battleTarget = BattleUnit.findFirstAlive(battleActive ? 1 : 0, false);
        battleState = B_TARGET;
        // An action on a whole side (column 6 is -2) goes at once, with the first living unit as
        // its target.
        if (BattleUnit.itemTable[selectedIndex + 6] == -2)
        {
            useChoice();
        }
    }

    private static void updateTarget()
    {
        int side = battleActive ? 1 : 0;
        if (Display.isKeyPressed(KEY_LEFT) || Display.isKeyPressed(KEY_UP))
        {
            battleTarget = BattleUnit.nextIndex(side, battleTarget, -1, false);
        }
        if (Display.isKeyPressed(KEY_RIGHT) || Display.isKeyPressed(KEY_DOWN))
        {
            battleTarget = BattleUnit.nextIndex(side, battleTarget, 1, false);
        }
        // A non-negative result picks that unit at once, without the cursor or a key.
        int tapped = BattleUnit.findFirstAliveCanMove(side, false);
        if (Display.isKeyPressed(KEY_BACK))
        {
            // Back goes to the command menu from a plain attack and to the list otherwise.
            battleState = battleCommand == 0 ? B_COMMAND : B_LIST;
        }
        else if (tapped >= 0 || confirmKey())
        {
            battleTarget = tapped >= 0 ? tapped : battleTarget;
            useChoice();
        }
    }

    private static void useChoice()
    {
        if (battleCommand == 2)
        {
            // The item is spent before it acts. The offset divided by 12 is its id, so offset 36
            // is item 3.
            BattleUnit.addItemCount(selectedIndex / 12, -1);
        }
        act(BattleUnit.getUnit(battleActive ? 1 : 0, battleTarget));
    }

    /**
     * The actor plays the chosen action (selectedIndex) on the target and pays its MP; the
     * numbers of the last action go. A heal reaches applyHeal once: the actor's parameter is
     * set here and cleared after the next tick (updateBattle). Anything else hits on its clip's
     * hit frame, its power added to the damage through statChange as rollEncounter sets it.
     */
    private static void act(BattleUnit target)
    {
        short t[] = BattleUnit.itemTable;
        boolean heal = healing();
        BattleUnit.resetGroupStats(0);
        BattleUnit.resetGroupStats(1);
        battleActor.target = target;
        battleActor.engage(target);
        battleActor.statChange = t[selectedIndex];
        // MP (stat 13) pays column 4, so the skill at offset 96 costs 6.
        battleActor.addStat(13, -t[selectedIndex + 4]);
        if (heal)
        {
            battleActor.targetPos[0] = battleActor.posX + 1;
        }
        // Action codes are those of startActions: 3 for a heal, 1 for the plain attack at offset
        // 0, and 2 for anything else.
        battleActor.executeAction(heal ? 3 : selectedIndex == 0 ? 1 : 2);
        battleState = B_ACTION;
    }

    /**
     * The actor's power leaves its number unless the action changed the actor itself.
     */
    private static void endAction()
    {
        if (battleActor.target != battleActor)
        {
            battleActor.statChange = 0;
        }
        // Enemies are checked first, so an action that ends both sides wins the battle.
        if (BattleUnit.isGroupDead(1))
        {
            winBattle();
        }
        else if (BattleUnit.isGroupDead(0))
        {
            battleState = B_REVIVE;
            enterPurchase(0, BATTLE);
        }
        else
        {
            nextTurn();
        }
    }

    /**
     * Experience (times expMultiplier), gold and up to three drops from tallyFormation; each
     * living member gains the experience, and a level-up lists the new level and its skills.
     */
    private static void winBattle()
    {
        BattleUnit.tallyFormation();
        // Only experience is multiplied; gold is added as it is.
        int exp = BattleUnit.tallies[0] * expMultiplier;
        BattleUnit.gold += BattleUnit.tallies[1];
        java.util.Vector lines = new java.util.Vector();
        lines.addElement(messages[TEXT_VICTORY]);
        lines.addElement(messages[TEXT_EXP] + exp);
        lines.addElement(messages[TEXT_GOLD] + BattleUnit.tallies[1]);
        // Drops are pairs after experience and gold, with the item id at tallies[2 + 2i] and the
        // count at tallies[3 + 2i].
        for (int i = 0; i < BattleUnit.tallyCount; i++)
        {
            int item = BattleUnit.tallies[2 + i * 2];
            BattleUnit.addItemCount(item, BattleUnit.tallies[3 + i * 2]);
            lines.addElement(messages[TEXT_GOT] + getItemName(item * 12) + " " + BattleUnit.tallies[3 + i * 2]);
        }
        for (int i = 0; i < BattleUnit.groupSizes[0]; i++)
        {
            BattleUnit unit = BattleUnit.getUnit(0, i);
            // The level is taken before gainExperience, so learnSkills gets the level both before
            // and after.
            int level = unit.getStat(0);
            // Dead members get no experience. A result above 0 is the level reached.
            int now = unit.getStat(8) > 0 ? unit.gainExperience(exp) : 0;
            if (now > 0)
            {
                lines.addElement(messages[TEXT_NEW_LEVEL] + now);
                int skills[] = unit.learnSkills(level, now);
                for (int j = 0; j < skills.length; j++)
                {
                    // Entries of 0 are left out of the report.
                    if (skills[j] > 0)
                    {
                        lines.addElement(messages[TEXT_NEW_SKILL] + getItemName(skills[j] * 12));
                    }
                }
            }
        }
        BattleUnit.clearUnitStatus(0, 0);
        battleRows = new String[lines.size()];
        lines.copyInto(battleRows);
        battleState = B_WON;
    }

    private static void paintBattle(Graphics g)
    {
        Camera.draw(g);
        int fh = Display.font.getHeight() + 2;
        // The numbers of the last action over the units it changed, a mark over the member who
        // chooses and one over the target.
        for (int side = 0; side < 2; side++)
        {
            for (int i = 0; i < BattleUnit.groupSizes[side]; i++)
            {
                BattleUnit unit = BattleUnit.getUnit(side, i);
                int x = unit.posX - Camera.offsetX;
                int y = unit.posY - Camera.offsetY - 30;
                // The actor's own number shows only when it acted on itself, since endAction keeps
                // it only then.
                if (unit.statChange != 0 && (unit != battleActor || unit == unit.target))
                {
                    g.setColor(unit.statChange < 0 ? 0xff6060 : 0x60ff60);
                    g.drawString(String.valueOf(unit.statChange), x, y - fh, Graphics.TOP | Graphics.HCENTER);
                }
                boolean targeted = battleState == B_TARGET && side == (battleActive ? 1 : 0) && i == battleTarget;
                // The mark over the actor shows while it still chooses, in the states before
                // B_ACTION.
                if (targeted || unit == battleActor && battleState < B_ACTION)
                {
                    g.setColor(targeted ? 0xffff00 : 0xffffff);
                    g.fillTriangle(x - 5, y, x + 5, y, x, y + 6);
                }
            }
        }
        int n = BattleUnit.groupSizes[0];
        int top = Display.height - n * fh - 8;
        drawRoundBox(g, 0, top, Display.width, n * fh + 8);
        for (int i = 0; i < n; i++)
        {
            BattleUnit unit = BattleUnit.getUnit(0, i);
            g.setColor(unit == battleActor ? 0xffff60 : 0xffffff);
            g.drawString(statRow(unit, 0) + "  " + statRow(unit, 1), 8, top + 4 + i * fh, Graphics.TOP | Graphics.LEFT);
        }
        int mh = Display.font.getHeight() + 4;
        if (battleState == B_COMMAND)
        {
            // The first command is named by itemTable's first row, the plain attack.
            String commands[] = {getItemName(0), messages[TEXT_SKILL], messages[TEXT_ITEM], messages[TEXT_WIN_NOW]};
            // The menu sits over the status box, four rows of mh high.
            drawMenu(g, commands, battleCommand, Display.width - 104, top - 4 * mh - 12, 100);
        }
        else if (battleState == B_LIST)
        {
            drawMenu(g, battleRows, battleChoice, 20, top - battleRows.length * mh - 12, Display.width - 40);
        }
        else if (battleState == B_WON)
        {
            int h = battleRows.length * fh + 12;
            int y = Display.centerY - h / 2;
            drawRoundBox(g, 10, y, Display.width - 20, h);
            g.setColor(0xffffff);
            for (int i = 0; i < battleRows.length; i++)
            {
                g.drawString(battleRows[i], Display.centerX, y + 6 + i * fh, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // ---- game menu ----

    static final int TEXT_MENU = 14;
    static final int TEXT_CATEGORIES = 36;
    static final int TEXT_ROWS = 37;
    static final int TEXT_LEVEL = 38;
    static final int TEXT_SAVED = 41;
    static final int TEXT_NO_SAVE = 42;
    // The menu's pages; from PAGE_SKILLS on they only show.
    static final int PAGE_MAIN = 0;
    static final int PAGE_CATEGORY = 1;
    static final int PAGE_ITEMS = 2;
    static final int PAGE_MEMBERS = 3;
    static final int PAGE_SKILLS = 4;
    static final int PAGE_STATUS = 5;
    static final int PAGE_TASKS = 6;

    static int menuPage;
    static int menuCursor;
    static String menuRows[];
    // What the chosen member is for: PAGE_ITEMS (the chosen item), PAGE_SKILLS or PAGE_STATUS.
    static int memberFor;
    static int chosenItem;
    static BattleUnit member;

    static void openMenu()
    {
        sceneState = MENU;
        openPage(PAGE_MAIN);
    }

    private static void openPage(int page)
    {
        menuPage = page;
        menuCursor = 0;
        java.util.Vector rows = new java.util.Vector();
        switch (page)
        {
            case PAGE_MAIN:
                // There are seven rows: texts 14 to 18, the sound row, then text 19. chooseMain's
                // cases follow this order, and the last one closes the menu.
                for (int i = 0; i < 5; i++)
                {
                    rows.addElement(messages[TEXT_MENU + i]);
                }
                rows.addElement(messages[GameMain.soundFlag ? TEXT_TITLE_MENU + 2 : TEXT_SOUND_OFF]);
                rows.addElement(messages[TEXT_MENU + 5]);
                break;
            case PAGE_CATEGORY:
                // The categories are one text broken at '+', and the row chosen becomes
                // GameMain.filterType.
                menuRows = wrap(messages[TEXT_CATEGORIES]);
                return;
            case PAGE_ITEMS:
                game.collectChoices(null);
                for (int i = 0; i < game.listIndices.length; i++)
                {
                    int item = game.listIndices[i];
                    rows.addElement(getItemName(item * 12) + " " + BattleUnit.itemCounts[item]);
                }
                break;
            case PAGE_MEMBERS:
                for (int i = 0; i < BattleUnit.groupSizes[0]; i++)
                {
                    BattleUnit unit = BattleUnit.getUnit(0, i);
                    rows.addElement(messages[TEXT_LEVEL] + unit.getStat(0) + "  " + statRow(unit, 0));
                }
                break;
            case PAGE_SKILLS:
                game.collectChoices(member);
                for (int i = 0; i < game.listIndices.length; i++)
                {
                    // Skills come as offsets, so they are not multiplied by 12 here.
                    rows.addElement(getItemName(game.listIndices[i]));
                }
                break;
            case PAGE_STATUS:
                rows.addElement(messages[TEXT_LEVEL] + member.getStat(0));
                rows.addElement(messages[TEXT_LEVEL + 1] + member.getStat(1));
                rows.addElement(messages[TEXT_LEVEL + 2] + BattleUnit.gold);
                for (int i = 0; i < 4; i++)
                {
                    rows.addElement(statRow(member, i));
                }
                break;
            case PAGE_TASKS:
                for (int i = 0; i < BattleUnit.taskList.size(); i++)
                {
                    // Each task is kept as an object whose text is the task number.
                    rows.addElement(messages[TEXT_TASKS + Integer.parseInt(BattleUnit.taskList.elementAt(i).toString())]);
                }
                break;
        }
        menuRows = new String[rows.size()];
        rows.copyInto(menuRows);
    }

    /**
     * A stat row (0 HP, 1 MP, 2 attack, 3 defence) as its name, current and maximum value.
     */
    private static String statRow(BattleUnit unit, int row)
    {
        // The names are text 37 broken at '+'. Row r reads stat 8 + 5r as current and 9 + 5r as
        // max, so MP is stats 13 and 14.
        return wrap(messages[TEXT_ROWS])[row] + " " + unit.getStat(8 + row * 5) + "/" + unit.getStat(9 + row * 5);
    }

    private static void updateMenu()
    {
        if (menuRows.length > 0)
        {
            menuCursor = moveCursor(menuCursor, menuRows.length);
        }
        if (Display.isKeyPressed(KEY_BACK))
        {
            // This maps each page to the page it goes back to. Index 0 is unused, because back
            // from the main page leaves the menu. Members go back to the items page while an item
            // is being used.
            int back[] = {0, PAGE_MAIN, PAGE_CATEGORY, memberFor == PAGE_ITEMS ? PAGE_ITEMS : PAGE_MAIN, PAGE_MEMBERS, PAGE_MEMBERS, PAGE_MAIN};
            if (menuPage == PAGE_MAIN)
            {
                sceneState = MAP;
            }
            else
            {
                openPage(back[menuPage]);
            }
            return;
        }
        // Empty pages, and the pages from PAGE_SKILLS on, take no confirm.
        if (!Display.isKeyPressed(KEY_FIRE) && !Display.isKeyPressed(KEY_OK) || menuRows.length == 0)
        {
            return;
        }
        switch (menuPage)
        {
            case PAGE_MAIN:
                chooseMain();
                break;
            case PAGE_CATEGORY:
                GameMain.filterType = menuCursor;
                openPage(PAGE_ITEMS);
                break;
            case PAGE_ITEMS:
                chosenItem = game.listIndices[menuCursor];
                memberFor = PAGE_ITEMS;
                openPage(PAGE_MEMBERS);
                break;
            case PAGE_MEMBERS:
                member = BattleUnit.getUnit(0, menuCursor);
                if (memberFor == PAGE_ITEMS)
                {
                    useItem(member, chosenItem);
                }
                // Next comes the page the member was chosen for: the items again with their new
                // counts, or his skills or status.
                openPage(memberFor);
                break;
        }
    }

    private static void chooseMain()
    {
        switch (menuCursor)
        {
            case 0:
                openPage(PAGE_CATEGORY);
                break;
            case 1:
            case 2:
                // Rows 1 and 2 pick a member for PAGE_SKILLS and PAGE_STATUS.
                memberFor = PAGE_SKILLS + menuCursor - 1;
                openPage(PAGE_MEMBERS);
                break;
            case 3:
                openPage(PAGE_TASKS);
                break;
            case 4:
                // Where saving is off, the menu closes on a message instead.
                if (saveAllowed)
                {
                    openSlots(true);
                }
                else
                {
                    sceneState = MAP;
                    showMessage(messages[TEXT_NO_SAVE]);
                }
                break;
            case 5:
                GameMain.soundFlag = !GameMain.soundFlag;
                GameMain.stopSound();
                GameMain.playSceneMusic();
                // Row 5 is the sound row, and only its text changes.
                menuRows[5] = messages[GameMain.soundFlag ? TEXT_TITLE_MENU + 2 : TEXT_SOUND_OFF];
                break;
            default:
                sceneState = MAP;
                break;
        }
    }

    /**
     * Uses a consumable on a member or equips him (weapon, armour, accessory in stats[2..4], the
     * one taken off goes back to the bag), where the item is among those he may take.
     */
    static void useItem(BattleUnit unit, int item)
    {
        int category = BattleUnit.itemTable[item * 12 + 6];
        // This fills listIndices with what this member may take in the category. An item not among
        // them is neither used nor spent.
        game.collectTargets(unit, category);
        int i = game.listIndices.length - 1;
        while (i >= 0 && game.listIndices[i] != item)
        {
            i--;
        }
        if (i < 0)
        {
            return;
        }
        if (category >= 3)
        {
            // Categories 3 to 5 go in stats[2] to stats[4]. A 0 there means nothing is worn, so
            // nothing goes back to the bag.
            if (unit.stats[category - 1] > 0)
            {
                BattleUnit.addItemCount(unit.stats[category - 1], 1);
            }
            unit.stats[category - 1] = item;
            unit.recalcStats(true, true);
        }
        else
        {
            // A consumable changes the stat row in column 3 by the amount in column 2, so item 1
            // gives 50 on row 0.
            unit.changeStat(BattleUnit.itemTable[item * 12 + 2], BattleUnit.itemTable[item * 12 + 3], false, false);
        }
        // The item is spent in both cases, after the old piece went back.
        BattleUnit.addItemCount(item, -1);
    }

    private static void paintMenu(Graphics g)
    {
        paintMap(g);
        // An empty page shows the empty text with nothing highlighted.
        String rows[] = menuRows.length > 0 ? menuRows : new String[] {messages[TEXT_EMPTY]};
        // A cursor of -1 highlights no row, which is used on the pages that only show.
        drawMenu(g, rows, menuPage >= PAGE_SKILLS || menuRows.length == 0 ? -1 : menuCursor, 20, 20, Display.width - 40);
    }

    // ---- save slots ----

    static final int TEXT_EMPTY = 43;
    static final int TEXT_AUTOSAVE = 44;
    static final int TEXT_SLOT = 45;

    // Whether the slot list saves (from the game menu: slots 0-2) or continues (from the title:
    // the autosave slot too).
    static boolean saving;
    static int slotCursor;

    static void openSlots(boolean save)
    {
        saving = save;
        slotCursor = 0;
        byte b[] = new byte[200];
        // Record 1 of the settings store holds the autosave slot's text, as saveSettings writes
        // it. If nothing is read, saveInfos[3] stays as it was.
        if (Display.transferRecord("settings", false, 1, b, 0, b.length) > 0)
        {
            try
            {
                saveInfos[3] = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b)).readUTF();
            }
            catch (java.io.IOException e)
            {
            }
        }
        sceneState = SLOTS;
    }

    private static String slotText(int slot)
    {
        String text = slot < 3 ? GameMain.saveTimes[slot] : saveInfos[3];
        // A missing text, or the text "null", shows as empty.
        return text == null || text.equals("null") ? messages[TEXT_EMPTY] : text;
    }

    private static void updateSlots()
    {
        // Saving offers slots 0-2; continuing also offers the autosave slot 3.
        slotCursor = moveCursor(slotCursor, saving ? 3 : 4);
        if (Display.isKeyPressed(KEY_BACK))
        {
            // Back returns to the screen the list was opened from.
            sceneState = saving ? MENU : TITLE;
        }
        else if (Display.isKeyPressed(KEY_FIRE) || Display.isKeyPressed(KEY_OK))
        {
            if (saving)
            {
                saveGame(slotCursor);
            }
            else
            {
                continueGame(slotCursor);
            }
        }
    }

    static void saveGame(int slot)
    {
        String name = saveNames[slot];
        // The party record goes first. The slot's label comes from the status text and is stored
        // with the other slots' times.
        BattleUnit.saveProgress(name, 2);
        BattleUnit.saveTasks(name);
        GameMain.saveTimes[slot] = buildSaveInfo();
        GameMain.saveTime();
        saveSlotData(name);
        sceneState = MAP;
        showMessage(messages[TEXT_SAVED]);
    }

    /**
     * Reads a saved slot back (flags and party record, tasks, person state, scene) and loads its
     * scene, where enterMap rebuilds the party (loadMode -2). A slot never saved is refused.
     */
    static void continueGame(int slot)
    {
        String name = saveNames[slot];
        // A slot that does not load is refused, and the slot list stays.
        if (!BattleUnit.loadProgress(name, 2, 1, null))
        {
            return;
        }
        BattleUnit.clearUnits();
        BattleUnit.loadTasks(name);
        GameMain.loadPersonState(name);
        byte scene[] = new byte[1];
        // Record 6 holds the scene in one byte, as saveSlotData writes it.
        Display.transferRecord(name, false, 6, scene, 0, 1);
        // A saved game is past its opening script, which turned the map's battle mode on.
        battleMode = true;
        saveIndex = slot;
        loadMode = -2;
        startScene(scene[0]);
    }

    private static void paintSlots(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        int fh = Display.font.getHeight() + 2;
        for (int i = 0; i < (saving ? 3 : 4); i++)
        {
            // Each slot takes two text rows in a box 2 fh + 10 high, with 6 pixels to the next
            // box.
            int y = 16 + i * (2 * fh + 16);
            drawRoundBox(g, 4, y, Display.width - 8, 2 * fh + 10);
            if (i == slotCursor)
            {
                g.setColor(0x4060a0);
                g.fillRect(8, y + 4, Display.width - 16, 2 * fh + 2);
            }
            g.setColor(0xffffff);
            g.drawString(i < 3 ? messages[TEXT_SLOT] + (i + 1) : messages[TEXT_AUTOSAVE], 10, y + 5, Graphics.TOP | Graphics.LEFT);
            g.drawString(slotText(i), 10, y + 5 + fh, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- battle, menus and saves: entry points ----

    /**
     * An enemy touched the leader or a script queued a battle: the battle menu starts again from
     * its first command, and the battle is pending (opcode 8 waits) until it is over.
     */
    public static void clearSelectionHelper()
    {
        battleCommand = 0;
        pendingEvent = BATTLE;
    }

    /**
     * Forgets the enemy that started the battle.
     */
    public static void clearSelection()
    {
        BattleUnit.selectedUnit = null;
    }

    /**
     * Opens the battle screen on the view where the battle started (the view stops following the
     * leader, whom startBattle put among the party), no numbers yet and the first member to
     * choose; closing it ends the pending battle and a boss battle and brings the scene's music
     * back.
     */
    public static void setBattleMode(boolean on, int mode)
    {
        if (on)
        {
            BattleUnit.resetGroupStats(0);
            BattleUnit.resetGroupStats(1);
            Camera.focusTarget = null;
            sceneState = BATTLE;
            // Starting from -1 makes nextTurn begin with the first living member.
            battleTurn = -1;
            nextTurn();
        }
        else
        {
            pendingEvent = -1;
            bossBattle = false;
            GameMain.playSceneMusic();
        }
    }

    public static void setState(int s)
    {
        state = s;
    }

    public static String getItemName(int offset)
    {
        // offset is the start of a row and column 7 is its text, so offset 36 reads text 23.
        return messages[BattleUnit.itemTable[offset + 7]];
    }

    public static String buildSaveInfo()
    {
        return GameMain.getStatusText();
    }

    /**
     * Keeps the autosave slot's text in the settings record (slots 0-2 keep theirs in
     * GameMain.saveTimes).
     */
    public static void saveSettings()
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try
        {
            new java.io.DataOutputStream(bytes).writeUTF(saveInfos[3]);
        }
        catch (java.io.IOException e)
        {
        }
        Display.transferRecord("settings", true, 1, bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * What a slot needs beside the party record to be loaded again: the person state and, in
     * record 6, the scene.
     */
    public static void saveSlotData(String name)
    {
        GameMain.savePersonState(name);
        byte scene[] = {(byte) GameMain.currentScene};
        Display.transferRecord(name, true, 6, scene, 0, 1);
    }
}
