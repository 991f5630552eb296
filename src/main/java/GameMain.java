/*
 * MIDlet that loads the game's resources on first start, runs the display canvas on its own thread
 * and offers static helpers used by the rest of the game. startApp must create Display before
 * loadGame, because loadGame writes Display's events and key mappings; GameScreen.init follows
 * once data is in place. Scenes are loaded step by step through runAction, which loads images by
 * the visibility bits before the level file. Sounds are kept as preloaded byte arrays and turned
 * into Player objects on demand. Item lists go to listIndices, and save times and per-slot unit
 * stats persist in RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMain extends MIDlet
{

    public static boolean debugMode = false;
    static final short[][] initData =
    {
        {
            20, 0, 3, 0x41b, 67
        }
    };

    private boolean initialized = false;

    /**
     * Chooses which items collectChoices lists when no unit is given: 0 takes item field 6 in
     * 0..2, and 1 to 3 take field 6 equal to filterType + 2.
     */
    static int filterType;
    public static boolean soundFlag = true;
    public static boolean paused = false;
    /**
     * Indexed by currentScene in getStatusText, so the order must follow the level numbers used by
     * runAction; several entries repeat.
     */
    private static String sceneNames[] =
    {
        "\u4eac\u57ce\u4e1c", "\u4eac\u57ce\u897f", "\u5fa1\u82b1\u56ed",
        "\u8bf8\u845b\u5bb6", "\u897f\u90ca", "\u6c34\u4f2f\u5bb6\u9662\u5b50", "\u6c34\u4f2f\u5bb6",
        "\u5929\u8361\u5c711", "\u5929\u8361\u5c712", "\u4eac\u57ce\u5927\u7262\u5916\u9662",
        "\u4eac\u57ce\u5927\u72621", "\u4eac\u57ce\u5927\u72622", "\u91d1\u714c\u76db\u5bb6", "\u5ba2\u6808",
        "\u88c5\u5907\u5e97", "\u836f\u54c1\u5e97", "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45",
        "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45", "\u4e1c\u90ca",
        "\u67f3\u6fc0\u70df\u5bb6\u9662\u5b50", "\u67f3\u6fc0\u70df\u5bb6", "\u4e1c\u90ca\u5c71\u6d1e",
        "\u6c34\u4f2f\u5bb6", "\u5357\u90ca", "\u51cc\u4e91\u50cf\u5bb6\u7684\u9662\u5b50",
        "\u51cc\u4e91\u50cf\u5bb6", "\u5357\u90ca\u5c71\u6d1e1", "\u5357\u90ca\u5c71\u6d1e2", "\u6843\u82b1\u6797",
        "\u6843\u82b1\u9547", "\u9ed1\u8774\u8776\u5bb6", "\u6843\u82b1\u5c71\u811a", "\u6843\u82b1\u5c71 \u4e2d",
        "\u6843\u82b1\u5c71 \u5de6", "\u6843\u82b1\u5c71 \u53f3", "\u8774\u8776\u8c371", "\u8774\u8776\u8c372",
        "\u8774\u8776\u5c71\u5e841", "\u8774\u8776\u5c71\u5e842", "\u8774\u8776\u5c71\u5e84\u5c45\u5ba4",
        "\u6843\u82b1\u5c71\u6d1e", "\u7720\u6708\u697c\u5c45\u5ba4", "\u5357\u5c711", "\u5357\u5c712",
        "\u9ec4\u7384\u5bb6", "\u4e1c\u90ca", "\uff1f\uff1f\uff1f", "\uff1f\uff1f\uff1f"
    };

    /**
     * Handed to Display.loadEvents by loadGame; every row holds a multiple of six values.
     */
    public static short[][] eventTable =
    {
        {
            514, 0, -30, 30, 0, 0x4005, 4626, -30, -30, 0,
            0, 0x4006
        }, {
            12850, -80, -50, -35, 0, 0x4002, 12850, 35, -50, 80,
            0, 0x4003, 12850, -35, -50, 35, 0, 0x4004
        }, {
            0, 0, 0, 50, 30, 0x4002, 4112, -50, 0, 0,
            30, 0x4003, 514, 0, -30, 50, 0, 0x4005, 4626, -50,
            -30, 0, 0, 0x4006
        }, {
            514, 0, -30, 30, 0, 0x4005
        }, {
            4626, -50, -30, 0, 0, 0x4006, 530, 0, -60, 0,
            0, 0x4004
        }
    };
    /**
     * Each pair is passed with its row index to Display.setKeyMapping during loadGame.
     */
    private static int mapping[][] =
    {
        {
            50, 0x4000
        }, {
            56, 0x4001
        }, {
            52, 0x4002
        }, {
            54, 0x4003
        }, {
            53, 0x4004
        }
    };
    static String textTable[];
    /**
     * Scratch buffer for loadStrings, so no string in /res/t may be longer than 512 characters.
     */
    private static char charBuffer[] = new char[512];
    private static int objectCount;
    static Sprite objects[];
    static Trigger triggers[];
    static int imageCount;
    static int columnCount;
    static Image images[];
    /**
     * Bit set of imageCount * columnCount bits from /res/cfg; runAction tests bit image *
     * columnCount + scene to decide whether a scene needs an image.
     */
    static int visibility[];
    /**
     * Stays -1 until runAction reads a level file; getStatusText and playSceneMusic index tables
     * with it.
     */
    static int currentScene = -1;
    /**
     * Byte length of each sound in /res/snd, read in order; the sound count stored in the file
     * must not exceed the three entries here.
     */
    private static int soundLengths[] =
    {
        6038, 9413, 9392
    };
    /**
     * Indexed by scene number; the value is passed to playSound as the sound id for that scene.
     */
    private static byte soundLoops[] =
    {
        0, 0, 0, 0, 2, 0, 0, 2, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, 2, 0, 0, 2, 2, 2, 2, 2, 2, 0,
        0, 0, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static boolean soundEnabled;
    private static Player players[];
    private static byte soundData[][];
    /**
     * -1 means no player has been created yet, which stopSound checks before touching the array.
     */
    private static int currentPlayer;
    /**
     * Result of collectTargets and collectChoices; each call replaces it with an array sized
     * exactly to the matches.
     */
    public int listIndices[];
    /**
     * Three slot labels persisted by saveTime and loadTime in array order.
     */
    public static String saveTimes[] =
    {
        "null", "null", "null"
    };
    public static int lastCount;

    static
    {
        String[] flightMessages = {"\u573a\u666f\u4e0d\u652f\u6301\u98de\u884c", ""};
        byte[] flightFlags = {0, 0, 0, 0, -1, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0,
                0, 0, 0, -1, 0, 0, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public GameMain()
    {
    }

    /**
     * Startup work runs only on the first call; each call, including a resume after pauseApp,
     * makes the canvas current again.
     */
    protected void startApp()
    {
        paused = false;
        if (!initialized)
        {
            initialized = true;
            new Display();
            loadGame();
            GameScreen.init(this);
            // The flag is set before the thread starts so it is already true when the canvas first
            // runs.
            Display.running = true;
            new Thread(Display.canvas).start();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.canvas);
    }

    protected void pauseApp()
    {
        // Stopping the sound on pause leaves the player open, so playSound can restart it.
        paused = true;
        stopSound();
    }

    protected void destroyApp(boolean unconditional)
    {
        Display.running = false;
        stopSound();
    }

    /**
     * Order matters: /res/cfg gives the counts that size objects and images, triggers are built
     * against the still-empty objects array, and only after loadObjects fills it are triggers
     * attached to real sprites.
     */
    public final void loadGame()
    {
        Display.loadEvents(eventTable);
        Camera.setEvents(Display.eventData, Display.eventIndex);
        // Allocates 90 units plus a second size of 10, then fills all 90 unit slots with fresh
        // BattleUnit objects.
        Animation.allocate(90, 10);
        for (int i = 0; i < 90; i++)
        {
            Animation.setUnit(i, new BattleUnit());
        }

        for (int i = 0; i < mapping.length; i++)
        {
            Display.setKeyMapping(i, mapping[i]);
        }

        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/cfg"));
            // Counts are read as signed bytes, so each must lie between 0 and 127.
            objectCount = datainputstream.readByte();
            objects = new Sprite[objectCount];
            imageCount = datainputstream.readByte();
            images = new Image[imageCount];
            columnCount = datainputstream.readByte();
            visibility = BitReader.readBits(datainputstream, imageCount * columnCount);
            Animation.load(datainputstream);
            BitReader.load(datainputstream);
            loadTriggers(datainputstream);
            datainputstream.close();
            loadStrings();
            loadObjects();
            loadSounds();
            // When /res/cfg holds no triggers, triggers stays null and this loop throws, which the
            // catch below prints after all loading has run.
            for (int i = 0; i < triggers.length; i++)
            {
                // Each trigger is bound to the sprite named by its first sprite id, and its
                // target's image is loaded now rather than waiting for a scene.
                triggers[i].attach(objects[triggers[i].spriteIds[0]]);
                loadImage(triggers[i].target.imageId);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * /res/t holds an unsigned short count, then for each string an unsigned short length followed
     * by that many UTF-16 chars.
     */
    private void loadStrings() throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/t"));
        textTable = new String[datainputstream.readShort() & 0xffff];
        for (int i = 0; i < textTable.length; i++)
        {
            int j = datainputstream.readShort() & 0xffff;
            for (int k = 0; k < j; k++)
            {
                charBuffer[k] = datainputstream.readChar();
            }

            textTable[i] = new String(charBuffer, 0, j);
        }

        datainputstream.close();
    }

    /**
     * /res/a holds objectCount sprites back to back; each Sprite.load consumes exactly its own
     * record.
     */
    private void loadObjects() throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/a"));
        for (int i = 0; i < objectCount; i++)
        {
            objects[i] = new Sprite();
            objects[i].load(datainputstream);
        }

        datainputstream.close();
    }

    /**
     * An unsigned byte count; zero leaves triggers as it was, which is null on first load.
     */
    private static void loadTriggers(DataInputStream datainputstream) throws IOException
    {
        int i;
        if ((i = datainputstream.readByte() & 0xff) > 0)
        {
            triggers = new Trigger[i];
            for (int j = 0; j < triggers.length; j++)
            {
                triggers[j] = Trigger.read(datainputstream, objects);
            }
        }
    }

    /**
     * Images are loaded lazily and cached in images; index 0 is never loaded and stays null.
     */
    public static void loadImage(int i)
    {
        if (images[i] == null && i != 0)
        {
            images[i] = Display.loadImage("/res/i" + i + ".png");
        }
    }

    /**
     * Dropping the reference makes the next loadImage for this index read the PNG again.
     */
    public static void unloadImage(int i)
    {
        images[i] = null;
    }

    /**
     * Loads scene i in steps so the caller can show progress: step 0 resets the level and returns
     * 9, steps from 10 load one image each, and the first step past the images reads /res/l
     * followed by i and returns 110. Each return value is the last finished step. With imageCount
     * 3, steps go 0, 10, 11, 12, then 13 loads the level. Any exception returns 0.
     */
    public static int runAction(int i, int j)
    {
        try
        {
            if (j == -1)
            {
                // With j equal to -1, all steps run at once: each call's result plus one becomes
                // the next step until it passes 110; a failed step (0) ends the load with 0.
                for (int k = 0; k <= 110; k++)
                {
                    if ((k = runAction(i, k)) == 0)
                    {
                        return 0;
                    }
                }

                return 110;
            }
            if (j == 0)
            {
                BattleUnit.resetLevel();
                return 9;
            }
            if (j >= 10 && j < 10 + imageCount)
            {
                int l;
                // For example j = 12, columnCount 4, scene 3 gives image 2 and bit 2 * 4 + 3 = 11.
                if (BitReader.isSet(visibility, (l = j - 10) * columnCount + i))
                {
                    loadImage(l);
                }

                return j;
            }
            // Steps 1 to 9 do nothing and just report themselves as done.
            if (j < 10 + imageCount)
            {
                return j;
            }
            DataInputStream datainputstream = new DataInputStream("".getClass().
                getResourceAsStream("/res/l" + i));
            Camera.loadLevel(datainputstream);
            datainputstream.close();
            // currentScene changes only after the level data has been read without error.
            currentScene = i;
            return 110;
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    /**
     * /res/snd starts with an unsigned short sound count and an int that is read and skipped,
     * followed by the raw sound bytes in order, each as long as its soundLengths entry.
     */
    private void loadSounds()
    {
        try
        {
            currentPlayer = -1;

            DataInputStream datainputstream = new DataInputStream(getClass().
                getResourceAsStream("/res/snd"));
            players = new Player[datainputstream.readShort() & 0xffff];
            soundData = new byte[players.length][];
            datainputstream.readInt();
            for (int i = 0; i < players.length; i++)
            {
                soundData[i] = new byte[soundLengths[i]];
                datainputstream.readFully(soundData[i], 0, soundData[i].length);
            }

            datainputstream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Plays sound currId, looping without end; a second call for the sound already current only
     * restarts it if it has stopped. Does nothing while soundFlag is false.
     */
    public static void playSound(int currId, int loop)
    {
        if (soundFlag)
        {
            try
            {
                if (currId == currentPlayer && players[currId] != null)
                {
                    if (players[currId].getState() != Player.STARTED)
                    {
                        players[currId].setLoopCount(-1);
                        players[currId].start();
                    }
                    return;
                }
                // The previous player is stopped and closed before a new one is built, so at most
                // one player holds resources.
                stopSound();
                if (currentPlayer >= 0 && players[currentPlayer] != null)
                {
                    players[currentPlayer].close();
                }

                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundData[currId]);

                // Ids 0 to 2 are played as MIDI, higher ids as WAV.
                players[currId] = Manager.createPlayer(bytearrayinputstream,
                    currId > 2 ? "audio/x-wav" : "audio/midi");
                players[currId].realize();
                players[currId].setLoopCount(-1);
                players[currId].start();

                currentPlayer = currId;
                bytearrayinputstream.close();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Picks the sound for currentScene from soundLoops; errors such as an out-of-range scene are
     * printed and ignored.
     */
    public static void playSceneMusic()
    {
        try
        {
            if (currentScene < soundLoops.length &&
                    soundLoops[currentScene] >= 0)
            {
                playSound(soundLoops[currentScene], -1);

            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();

        }
    }

    /**
     * Stops without closing, so a later playSound of the same id can restart the player; failures
     * are ignored.
     */
    public static void stopSound()
    {
        if (currentPlayer < 0)
        {
            return;
        }

        try
        {
            players[currentPlayer].stop();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Rules 0 to 3 match only that exact type, rule 4 matches type 1 or 3, rule 5 matches every
     * type, and any other rule matches nothing; for example type 3 passes rules 3, 4 and 5.
     */
    public static boolean matchesType(int type, int rule)
    {
        switch(rule)
        {
            case 0:
                if (type == 0)
                {
                    return true;
                }
                break;
            case 1:
                if (type == 1)
                {
                    return true;
                }
                break;
            case 2:
                if (type == 2)
                {
                    return true;
                }
                break;
            case 3:
                if (type == 3)
                {
                    return true;
                }
                break;
            case 4:
                if (type == 1 || type == 3)
                {
                    return true;
                }
                break;
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Lists item ids whose count is positive, whose field 6 equals n2 and whose field 9 rule
     * accepts the unit's type. Items are 12-short rows in itemTable, and id 0 is skipped. A first
     * pass counts matches and a second fills an array of that size. A null unit leaves listIndices
     * unchanged.
     */
    public final void collectTargets(BattleUnit unit, int n2)
    {
        if (unit != null)
        {
            int n6 = unit.type;
            int n3 = 0;
            for (int j = 1; j < BattleUnit.itemCounts.length; j++)
            {
                if (BattleUnit.itemCounts[j] > 0 && BattleUnit.itemTable[j * 12 + 6] ==
                        n2 && matchesType(n6, BattleUnit.itemTable[j * 12 + 9]))
                {
                    n3++;
                }
            }

            listIndices = new int[n3];
            int n4 = 0;
            for (int l = 1; l < BattleUnit.itemCounts.length; l++)
            {
                if (BattleUnit.itemCounts[l] > 0 && BattleUnit.itemTable[l * 12 + 6] ==
                        n2 && matchesType(n6, BattleUnit.itemTable[l * 12 + 9]))
                {
                    listIndices[n4++] = l;
                }
            }
        }
    }

    /**
     * With a unit, stats[29] is a count and stats[30] onward hold ids, each stored times 12 as the
     * start of its itemTable row (id 4 gives 48). Without a unit, owned items except id 0 are
     * filtered by filterType in two passes, counting then filling.
     */
    public final void collectChoices(BattleUnit unit)
    {
        if (unit != null)
        {
            listIndices = new int[unit.stats[29]];
            for (int i = 0; i < unit.stats[29]; i++)
            {
                listIndices[i] = unit.stats[i + 30] * 12;
            }
            return;
        }
        int n2 = 0;
        for (int j = 0; j < BattleUnit.itemCounts.length; j++)
        {
            if (BattleUnit.itemCounts[j] > 0 && j != 0)
            {
                switch (filterType)
                {
                    case 0:
                        if (BattleUnit.itemTable[j * 12 + 6] >= 0 && BattleUnit.itemTable[j * 12 + 6] <= 2)
                        {
                            n2++;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // For example filterType 2 keeps only items whose field 6 is 4.
                        if (BattleUnit.itemTable[j * 12 + 6] == filterType + 2)
                        {
                            n2++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        listIndices = new int[n2];
        int n5 = 0;
        for (int i = 0; i < BattleUnit.itemCounts.length; i++)
        {
            if (BattleUnit.itemCounts[i] > 0 && i != 0)
            {
                switch (filterType)
                {
                    case 0:
                        if (BattleUnit.itemTable[i * 12 + 6] >= 0 && BattleUnit.itemTable[i * 12 + 6] <= 2)
                        {
                            listIndices[n5++] = i;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (BattleUnit.itemTable[i * 12 + 6] == filterType + 2)
                        {
                            listIndices[n5++] = i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps one record in the "timesave" store: the first save adds it, later saves overwrite
     * record 1, and each of the three strings is written with writeUTF.
     */
    public static void saveTime()
    {
        try
        {
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("timesave", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                for (int i = 0; i < saveTimes.length; i++)
                {
                    dataoutputstream.writeUTF(saveTimes[i]);
                }

            }
            catch (Exception exception)
            {
                System.out.println("saveTime error");
            }
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            else
            {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception1)
        {
            System.out.println("saveTime error " + exception1.toString());
        }
    }

    /**
     * Reads the strings in the order saveTime wrote them; if reading fails partway, the entries
     * not yet read keep their old values. An empty store leaves all of them unchanged.
     */
    public static void loadTime()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("timesave", true);
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return;
            }
            try
            {
                byte abyte0[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for (int i = 0; i < saveTimes.length; i++)
                {
                    saveTimes[i] = datainputstream.readUTF();
                }

            }
            catch (Exception exception)
            {
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    /**
     * Reads the "ps" store for the given slot: every savedStats value as a short, row by row, then
     * two booleans. The layout must match savePersonState and the current savedStats dimensions.
     */
    public static void loadPersonState(String saveSlot)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(saveSlot + "ps", true);
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return;
            }
            try
            {
                byte abyte0[] = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for (int i = 0; i < BattleUnit.savedStats.length; i++)
                {
                    for (int j = 0; j < BattleUnit.savedStats[i].length; j++)
                    {
                        BattleUnit.savedStats[i][j] = datainputstream.readShort();
                    }

                }

                BattleUnit.levelCapReached = datainputstream.readBoolean();
                GameScreen.tintEnabled = datainputstream.readBoolean();
            }
            catch (Exception exception)
            {
                System.out.println("loadPersonState error");
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception1)
        {
            System.out.println("loadPersonState error");
            exception1.printStackTrace();
        }
    }

    /**
     * Writes the same layout loadPersonState reads, adding record 1 on the first save and
     * overwriting it afterwards.
     */
    public static void savePersonState(String saveSlot)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(saveSlot + "ps", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                for (int i = 0; i < BattleUnit.savedStats.length; i++)
                {
                    for (int j = 0; j < BattleUnit.savedStats[i].length; j++)
                    {
                        dataoutputstream.writeShort(BattleUnit.savedStats[i][j]);
                    }

                }

                dataoutputstream.writeBoolean(BattleUnit.levelCapReached);
                dataoutputstream.writeBoolean(GameScreen.tintEnabled);
            }
            catch (Exception exception)
            {
                System.out.println("savepersonstate error");
            }
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            else
            {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
        }
        catch (Exception exception1)
        {
            System.out.println("savepersonstate error " + exception1.toString());
        }
    }

    public static String formatTime()
    {
        String s2;
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The month is counted from 0, so one is added; all parts are padded to two digits,
        // giving for example "03-07  09:05".
        String s1 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (s1.length() < 2)
        {
            s1 = "0" + s1;
        }
        s2 = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (s2.length() < 2)
        {
            s2 = "0" + s2;
        }
        String s3 = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (s3.length() < 2)
        {
            s3 = "0" + s3;
        }
        String s4;
        if ((s4 = String.valueOf(calendar.get(Calendar.MINUTE))).length() < 2)
        {
            s4 = "0" + s4;
        }
        return s1 + "-" + s2 + "  " + s3 + ":" + s4;
    }

    /**
     * Builds the status line from unit (0, 0)'s stat 0 padded to two digits, the current time and
     * the scene name; level 7 shows as "Lv:07". currentScene must hold a loaded scene, since -1
     * would throw here.
     */
    public static String getStatusText()
    {
        String s1 = "";
        BattleUnit unit = BattleUnit.getUnit(0, 0);
        String s2;
        int i = unit.getStat(0);
        if (i < 10)
        {
            s2 = "0" + i;
        }
        else
        {
            s2 = "" + i;
        }

        s1 += "Lv:" + s2;
        s1 += "  \u65f6\u95f4:" + formatTime();
        s1 += "  \u573a\u666f:" + sceneNames[currentScene];
        return s1;
    }

}
