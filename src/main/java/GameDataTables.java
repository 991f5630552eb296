/**
 * The game's data: items, classes, experience, encounters, loot, chest rewards, the action tables
 * of actors and the texts of scripts.
 */
public interface GameDataTables
{
    /**
     * Twelve values an item (skills and the plain attack too): 0 power or HP bonus, 1 MP bonus,
     * 2 attack bonus or amount, 3 defence bonus or the stat row it changes (-1 none), 4 MP cost,
     * 5 unused, 6 category (0-2 goods, 3 weapon, 4 armour, 5 accessory, -1 one target, -2 a whole
     * side), 7 name text, 8 price, 9 who may use it (GameMain.matchesType), 10 critical chance,
     * 11 critical bonus.
     */
    short itemTable[] =
    {
            0, 0, 0, -1, 0, 0, 0, 20, 0, 5, 0, 0,
            0, 0, 50, 0, 0, 0, 0, 21, 20, 5, 0, 0,
            0, 0, 30, 1, 0, 0, 1, 22, 30, 5, 0, 0,
            0, 0, 8, 0, 0, 0, 3, 23, 100, 5, 10, 10,
            20, 0, 0, 5, 0, 0, 4, 24, 80, 5, 0, 0,
            0, 10, 2, 2, 0, 0, 5, 25, 120, 5, 5, 5,
            -10, 0, 0, -1, 5, 0, -1, 26, 0, 5, 0, 0,
            -5, 0, 0, -1, 8, 0, -2, 27, 0, 5, 0, 0,
            0, 0, 40, 0, 6, 0, -1, 28, 0, 5, 0, 0,
            -2, 0, 0, -1, 0, 0, -1, 29, 0, 5, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
            -4, 0, 0, -1, 3, 0, -1, 30, 0, 5, 0, 0,
    };

    /**
     * Per class: level, experience (loot table for enemies), weapon, armour, accessory, three
     * unused, then the HP, MP, attack and defence rows (current, max, base, growth, bonus); after
     * those, pairs of level and skill (party) or of roll and action item (enemies, whose first
     * value is 1 for a fixed group).
     */
    int classDefinitions[][] =
    {
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 40, 0, 0, 0, 30, 16, 0, 0, 0, 12, 12, 0, 0, 0, 8, 8, 0, 3, 6, 5, 7},
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 32, 0, 0, 0, 50, 24, 0, 0, 0, 10, 10, 0, 0, 0, 8, 8, 0, 3, 8},
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 110, 48, 0, 0, 0, 20, 8, 0, 0, 0, 14, 12, 0, 0, 0, 10, 8, 0},
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 32, 0, 0, 0, 40, 16, 0, 0, 0, 11, 10, 0, 0, 0, 7, 8, 0},
        null, null, null, null, null, null,
        {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 24, 0, 0, 0, 0, 0, 0, 0, 0, 9, 8, 0, 0, 0, 6, 8, 0, 0, 0, 0, 0, 24, 9},
        null, null, null, null, null, null, null, null, null, null, null,
        {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 30, 16, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 5, 8, 0, 0, 0, 0, 0},
        null, null, null, null, null, null, null, null,
        {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 600, 40, 0, 0, 0, 0, 0, 0, 0, 0, 60, 8, 0, 0, 0, 40, 8, 0, 1, 0, 0, 9},
    };

    /**
     * Experience from each level to the next, up to the top level 99 (party members join at
     * levels up to 30).
     */
    int expTable[] =
    {
        0, 30, 60, 100, 150, 210, 280, 360, 450, 550,
        660, 780, 910, 1050, 1200, 1360, 1530, 1710, 1900, 2100,
        2310, 2530, 2760, 3000, 3250, 3510, 3780, 4060, 4350, 4650,
        4960, 5280, 5610, 5950, 6300, 6660, 7030, 7410, 7800, 8200,
        8610, 9030, 9460, 9900, 10350, 10810, 11280, 11760, 12250, 12750,
        13260, 13780, 14310, 14850, 15400, 15960, 16530, 17110, 17700, 18300,
        18910, 19530, 20160, 20800, 21450, 22110, 22780, 23460, 24150, 24850,
        25560, 26280, 27010, 27750, 28500, 29260, 30030, 30810, 31600, 32400,
        33210, 34030, 34860, 35700, 36550, 37410, 38280, 39160, 40050, 40950,
        41860, 42780, 43710, 44650, 45600, 46560, 47530, 48510, 49500, 50500
    };

    /**
     * Rows by enemy type less 4: lowest type, highest type and the range of extra enemies; the
     * fixed groups that scripts name list their types (-1 for none).
     */
    short encounterTable[][] =
    {
        {4, 4, 1}, null, null, null, null, null, null, {11, 11, 2}
    };

    /**
     * Per class: the amount and the stat row of its own effect, and its portrait image.
     */
    short effectTable[][] =
    {
        {20, 0, 8}, {20, 1, 8}, {20, 0, 8}, {20, 0, 8}, null, null, null, null, null, null,
        {0, -1, 8}, null, null, null, null, null, null, null, null, null, null, null,
        {0, -1, 8}, null, null, null, null, null, null, null, null, {0, -1, 8}
    };

    /**
     * The party's actions (0 idle, 1 attack, 2 skill, 3 item or heal, 4 hit, 5 death, 6 after a
     * battle, 7 victory, 9 hit while guarded, 10 walk) and their rows: state, clip, next code,
     * unused, speed. A hit stays in state 2 while its clip plays (isTurnDone waits on that), then
     * goes back to idle; an item or heal, whose clip has no hit frame, goes back to idle when its
     * clip ends.
     */
    short startActions[] =
    {
        0x0000, 0x4001, 0x4001, 0x4007, 0x4002, 0x4003, 0x0004, 0x4005, 0x0000, 0x4002, 0x0006
    };

    /**
     * Rows of five for startActions, in the order named above it: state, clip, next code, unused,
     * speed. The low bits of an action code pick the row. So the hit, 0x4002, is row 2 (state 2,
     * clip 9, next code 0, back to idle), and the item, 0x4007, is row 7. That largest code needs
     * all eight rows.
     */
    short startScripts[] =
    {
        0, 0, -1, 0, 0,
        3, 8, -1, 0, 0,
        2, 9, 0, 0, 0,
        2, 10, -1, 0, 0,
        0, 2, -1, 0, 4,
        4, 11, -1, 0, 0,
        0, 4, -1, 0, 2,
        3, 12, 0, 0, 0
    };

    /**
     * Everybody else's actions, numbered as the party's; a dead enemy hides when its clip ends.
     */
    short defaultActions[] =
    {
        0x0000, 0x4001, 0x4001, 0x4001, 0x4002, 0x4003, 0x0000, 0x0000, 0x0000, 0x4002, 0x0004
    };

    /**
     * Rows of five as in startScripts, picked by defaultActions the same way. Its largest code,
     * the walk at 0x0004, needs all five rows. Row 3, the death row here, is the only row with
     * next code -2.
     */
    short defaultScripts[] =
    {
        0, 1, -1, 0, 0,
        3, 8, -1, 0, 0,
        2, 9, 0, 0, 0,
        2, 10, -2, 0, 0,
        0, 4, -1, 0, 2
    };

    /**
     * Per chest: an item, or gold at 5 a unit when negative.
     */
    short chestRewards[] =
    {
        3, -20
    };

    /**
     * Per enemy: experience and gold a level, then drops as lowest roll, item, highest roll.
     */
    short lootTables[][] =
    {
        {6, 10, 0, 1, 15, 16, 2, 23}, {40, 50, 0, 3, 31}
    };

    /**
     * The texts of scripts: GameScreen copies the game's texts (/res/t) in at the start.
     */
    String scriptTexts[] = new String[1024];

    /**
     * Triggers that fire on the fire key rather than on walking in.
     */
    short triggerTypes[] =
    {
        1
    };
}
