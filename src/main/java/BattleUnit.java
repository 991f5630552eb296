import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class BattleUnit extends Animation implements GameDataTables, Selectable {
    public static int[] teamColors = {16711680, 12311800, 16174055, 12968171, 16055211, 14544819};

    /**
     * Multiplies calcDamage's result for attackers with isScripted set; it starts at 1, script
     * opcode 1032 raises it to 2, and nothing in this class lowers it again.
     */
    private static int speedMultiplier = 1;
    /**
     * When true, spawnUnit and gainExperience cap the level at 99 and levelCap is ignored; when
     * false, spawnUnit caps at 50 while gainExperience caps at levelCap and raises
     * levelCapReached.
     */
    public static boolean extendedLevels = true;
    public static int levelCap = 99;
    public static boolean levelCapReached = false;
    /**
     * Written by calcDamage on every hit, so it reflects only the most recent damage roll; the
     * roaming-unit turn end in tick clears it again.
     */
    public static boolean criticalHit = false;
    /**
     * Gates the walkKeys loop in tick for types 0–3; script opcodes 1052 and 1053 set and clear
     * it.
     */
    public static boolean walkEnabled = true;


    /**
     * The index of the first held key picks the animation, i + 4 in battle mode and i + 24 on the
     * field, so reordering this array changes which animation each key plays.
     */
    private static int[] walkKeys = {0x8002, 0x8003, 0x8001, 0x8000};
    /**
     * Two groups of three slots, kept packed from index 0 by joinGroup and leaveGroup; group 0 is
     * what saveProgress writes and whose slot 0 becomes leader, and startBattle fills group 1.
     */
    static BattleUnit[][] unitGroups = new BattleUnit[2][3];
    /**
     * Number of filled slots per group; member loops use it as their bound, so it must stay in
     * step with unitGroups.
     */
    static int[] groupSizes = new int[2];
    /**
     * Kept equal to unitGroups[0][0] by joinGroup and leaveGroup on group 0, which also make it
     * Camera.focusTarget; most field and script logic measures distances from it.
     */
    static BattleUnit leader;
    /**
     * Rebuilt every frame in tick for types 0–3 in state 0 as the nearest unit with flag bit
     * 0x40000 closer than 32; a pointer press inside its zone maps to KEY_FIRE.
     */
    static BattleUnit targetUnit;
    /**
     * The battle exit matched by startBattle; restartBattle sends the leader to the exit paired
     * with its dir, so restartBattle needs a prior successful startBattle.
     */
    private static BattleUnit pendingTarget;
    /**
     * Created hidden in enterMap as a type 88 animation and moved onto targetUnit by tick and
     * script opcode 31; code touching it needs enterMap to have run first.
     */
    private static BattleUnit cursor;
    private static Random random = new Random();
    /**
     * Exit id the leader should arrive at after a map transition, or -1; useExit sets it, enterMap
     * consumes it, and clearUnits keeps the party and items while it is set.
     */
    static int pendingUnitSlot = -1;
    /**
     * Leader position before a battle, saved by startBattle and restored by restartBattle.
     */
    private static int savedX;
    private static int savedY;
    /**
     * True while a trigger script is running; keyed triggers will not start while it is set, and
     * script opcodes -1 and 26 release it.
     */
    static boolean scriptRunning;
    static BattleUnit selectedUnit;
    public int snapX;
    public int snapY;
    /**
     * Per-type state: for types 0–3, 0 takes input, 3 resolves an action and 4 waits out
     * waitCounter; roaming units use 0 patrol, 1 approach and 3 resolve; triggers use 0 idle and 1
     * running. applyActionCode overwrites it from the first word of each script record.
     */
    int actionState;
    /**
     * Counts up once per tick; applyActionCode clears it for codes with tag bit 0x2000, stopMoving
     * clears it when stopping, and script opcode 1 clears it when a new wait starts.
     */
    private int waitTicks;
    /**
     * Action id to run at the end of tick; tick sets it to -1 first, so only a decision made
     * during the current frame is executed.
     */
    private int pendingAction;
    /**
     * Bits 0x40000 and 0x80000 are the ones tested: 0x40000 makes a unit eligible as targetUnit
     * and is set by reset for types 52–75, 117, 123, 125 and 89, and either bit makes
     * getDefenseBonus return 1536 for a type 0 caller.
     */
    private int flagBits;
    /**
     * Third word of the current script record, or -1; tick re-applies it every frame while the
     * unit is active, and since applyActionCode reloads it from the new record, records chain one
     * per frame.
     */
    private int actionArg;
    /**
     * Maps an action id to an action code; codes with bit 0x1000 go to handleSpecialAction and the
     * rest to applyActionCode.
     */
    private short[] actionCodes;
    /**
     * For ordinary units, five-short records indexed by an action code's low byte; for type 77
     * triggers, the opcode stream that stepScript walks with waitCounter as its position.
     */
    private short[] scriptCodes;
    /**
     * Unit acted on by applyHeal and hitTarget; tick's state 3 polls its isTurnDone, so it must be
     * set before a unit enters state 3.
     */
    BattleUnit target;
    private int waitTime;
    /**
     * reset sets it true for every type and then false for the listed roaming types; it selects
     * calcDamage's formula, applies speedMultiplier and decides whether script opcode 27 adjusts
     * skills.
     */
    boolean isScripted;
    /**
     * Halves damage taken in calcDamage and makes a surviving unit react with action 9 instead of
     * 4; spawnPair and clearRanged clear it.
     */
    boolean isRanged;
    public static int pendingLevel;
    /**
     * On a defender, the signed change hitTarget just applied to stats[8]; on an attacker,
     * calcDamage adds it to the damage, and rollEncounter sets it from column 0 of the chosen
     * itemTable row.
     */
    int statChange;
    /**
     * Last opcode run by stepScript, -1 when a script starts; opcode 1 compares against it to tell
     * a fresh wait from a continuing one, and hitTarget zeroes it on the defender.
     */
    int lastOp;
    /**
     * Shared counter: in battle it counts down to the end of a turn (set to 11 by hitTarget,
     * decremented by isTurnDone and by state 4); in a type 77 trigger it is the index of the
     * current opcode in scriptCodes.
     */
    int waitCounter;
    /**
     * Set by recordMoveSide during reset: 1 when the unit starts with horizontal speed, 2 with
     * only vertical speed, 0 when still; tick only checks it for non-zero.
     */
    private int moveSide;

    /**
     * Indices 0 and 1 hold the summed rewards from tallyFormation; 2..7 hold up to three (item id,
     * count) pairs, tallyCount being the number in use.
     */
    static int[] tallies = new int[8];
    static int tallyCount;
    /**
     * Layout used across this class: 0 level, 1 experience (read as a loot id by tallyFormation
     * for enemies), 2–4 equipment item ids, four five-int rows at 8, 13, 18 and 23 of current,
     * max, base, growth and equipment bonus, 28 class id, 29 skill count, and skill ids from 30 to
     * 53.
     */
    int[] stats = new int[54];
    /**
     * Four snapshots of a unit's 54 stats, written by script opcode 1038 and restored by 1039,
     * each addressed by a one-based slot.
     */
    public static int[][] savedStats = new int[4][54];
    /**
     * Eight counters bumped by addTaskProgress through script opcode 35.
     */
    private short[] taskProgress = new short[8];
    /**
     * Party record for saving and loading: a 7-byte header plus 51 bytes for each of three members
     * gives exactly 7 + 3 × 51 = 160 bytes.
     */
    static byte[] saveBuffer = new byte[160];
    /**
     * Status code: applyStatus sets 13, 14 or 17 and -1 means none; calcDamage weakens an attacker
     * in status 14 and, for a defender in status 13, adds the attack to animTimer.
     */
    int animState;
    /**
     * Countdown paired with animState; calcDamage decrements it for status 14 and clears the
     * status when it reaches 0.
     */
    private int animTimer;
    /**
     * One byte per itemTable row of 12 ints; addItemCount keeps each count in 0..99, so the values
     * fit a signed byte.
     */
    static byte[] itemCounts = new byte[itemTable.length / 12];
    /**
     * Money; getItemCount treats item id 0 as this value, script opcode 24 with id 0 changes it
     * and floors it at 0, and saveProgress stores it at bytes 3..6.
     */
    static int gold;
    static final byte[] unitIdsA = {42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
    static final byte[] unitIdsB = {7, 2, 15, 4, 20, 21, 32};
    static final byte[] unitIdsC = {7, 2, 15, 4, 20, 21, 32, 33};
    private int tickCounter;
    /**
     * 128 bytes used two ways: as whole bytes (chest byte 32 + dir, task count at 127, opcode 6)
     * and as single bits through setFlag and isFlagSet, where bit n lives in byte n >> 3, so bits
     * 256 and above share bytes with the chest entries.
     */
    private static byte[] flags = new byte[128];
    /**
     * 1024 byte-sized script variables written by opcode 1007 and compared by 1002 and 1008; saved
     * as record 5.
     */
    private static byte[] extFlags = new byte[1024];
    /**
     * Integer task ids appended by opcode 9 and removed by 1015; saveTasks stores each as a single
     * byte.
     */
    public static Vector taskList = new Vector();
    /**
     * Low two dir bits of the leader when a battle starts, reapplied by restartBattle so the
     * leader faces the same way afterwards.
     */
    private static int facingOffset;
    /**
     * Subtracted from a unit's type to index encounterTable for startBattle's random encounters;
     * for example type 7 reads row 3.
     */
    private static int classOffset = 4;
    /**
     * encounterTable row chosen by script opcodes 7 and 1051 for the next battle; -1 means roll a
     * random group, and startBattle resets it after placing units.
     */
    private static int pendingGroup = -1;
    /**
     * Rectangle offsets passed to isTapped, both for confirming a kind 1 exit and in
     * findFirstAliveCanMove.
     */
    public static short[] tapArea = {
            -10, -40, 10, 0
    };
    /**
     * Carries the branch taken at opcode 1016 to the matching 1026, so the else part after 1026
     * runs only when the first part was skipped.
     */
    private static boolean waitingForEvent = false;
    /**
     * Same role for gold tests: set by opcode 1033 when its condition holds, read at 1034 and
     * cleared at 1035.
     */
    private static boolean waitingForGold = false;
    /**
     * Tick countdown for script opcode 28's timed move; zero means the move has not started yet,
     * and stepScript zeroes it whenever the script advances.
     */
    private int stepTimer;


    public final void snapToPosition() {
        this.snapX = this.posX;
        this.snapY = this.posY;
    }

    /**
     * Returns a value in 0..i-1 from the absolute value of a random int; a non-positive bound
     * gives 0 instead of throwing, so randomBelow(0) and randomBelow(1) both return 0.
     */
    public static int randomBelow(int i) {
        if (i <= 0) {
            return 0;
        } else {
            return Math.abs(random.nextInt()) % i;
        }
    }

    /**
     * Status 13 goes on this unit with a 100-tick timer, 14 on each member of group 1 with timer
     * 5, and 17 on the first enemy only with timer 1; other codes do nothing. Status 17 needs
     * group 1 to be non-empty.
     */
    public final void applyStatus(int status) {
        switch (status) {
            case 13: {
                this.animState = 13;
                this.animTimer = 100;
                break;
            }
            case 14: {
                for (int i = 0; i < groupSizes[1]; i++) {
                    BattleUnit unit = unitGroups[1][i];
                    unit.animState = status;
                    unit.animTimer = 5;
                }
                break;
            }

            case 17: {
                BattleUnit unit = unitGroups[1][0];
                unit.animState = status;
                unit.animTimer = 1;
                break;
            }
        }
    }

    /**
     * Turns Camera.getDirection(0, sx, sy) into a bit mask from a fixed table; direction codes
     * outside the table give 0.
     */
    public final int getDirectionMask(int sx, int sy) {
        int mask;
        switch (Camera.getDirection(0, sx, sy)) {
            case 7:
                mask = 16;
                break;
            case 1:
                mask = 280;
                break;
            case 10:
                mask = 24;
                break;
            case 3:
                mask = 152;
                break;
            case 14:
                mask = 32792;
                break;
            case 2:
                mask = 16408;
                break;
            case 11:
                mask = 4120;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    /**
     * Non-zero only when this unit is type 0 and the other unit has flag bit 0x40000 or 0x80000;
     * the cast means other must be a BattleUnit.
     */
    public final int getDefenseBonus(Animation other) {
        int i = 0;
        BattleUnit unit = (BattleUnit) other;

        switch (this.type) {
            case 0:
                if ((unit.flagBits & 262144) != 0 || (unit.flagBits & 524288) != 0)
                    i = 1536;
                break;
        }
        return i;
    }

    // Adds the skills unlocked up to the new level, or drops those above it when the level went down.
    private void adjustSkills(int level, int oldLevel) {
        // classDefinitions rows hold 28 base values, the ones spawnUnit copies, followed by
        // (level, skill id) pairs from index 28; both loops below walk those pairs.
        int rules[] = classDefinitions[this.stats[28]];

        // Level went up: the skills above the old level and at or below the new one are appended.
        if (oldLevel < level) {
            for (int ruleIndex = 28; ruleIndex < rules.length && ruleIndex + 1 < rules.length; ruleIndex += 2) {
                if (rules[ruleIndex] <= level && rules[ruleIndex] > oldLevel) {
                    this.addSkill(rules[ruleIndex + 1]);
                }
            }
            return;
        }
        // Level went down or stayed the same: for each pair above the new level, every matching
        // skill slot is removed by shifting the later slots forward.
        for (int ruleIndex = 28; ruleIndex < rules.length && ruleIndex + 1 < rules.length; ruleIndex += 2) {
            if (rules[ruleIndex] > level) {
                for (int skillIndex = 0; skillIndex < 24; skillIndex++) {
                    if (rules[ruleIndex + 1] == this.stats[skillIndex + 30]) {
                        // The skills behind it move up, so that addSkill's append stays behind the last.
                        System.arraycopy(this.stats, skillIndex + 31, this.stats, skillIndex + 30, 23 - skillIndex);
                        // After the shift the last slot would still hold the old tail value, so it
                        // is cleared and the count drops by one.
                        this.stats[53] = 0;
                        this.stats[29]--;
                    }
                }
            }
        }
    }

    /**
     * -1 means no action; codes with bit 0x1000 go through handleSpecialAction, which returns -1
     * as shown, so the recursive call ends at once.
     */
    public final void executeAction(int actionId) {
        if (actionId == -1) {
            return;
        }

        short code;
        if (((code = this.actionCodes[actionId]) & 0x1000) != 0) {
            executeAction(this.handleSpecialAction(code & ~0x1000));
        } else {
            this.applyActionCode(code);
        }
    }

    private void applyActionCode(int code) {

        // Negative codes are commands rather than records: -3 shows, -2 hides, -4 and -5 call
        // remove with false and true; any other negative code is ignored.
        if (code < 0) {
            switch (code) {
                case -3: {
                    this.setVisible(true);
                    return;
                }
                case -2: {
                    this.setVisible(false);
                    return;
                }
                case -4: {
                    this.remove(false);
                    return;
                }
                case -5: {
                    this.remove(true);
                    break;
                }
            }
            return;
        }

        // Positive codes carry flags in the high byte and a record number in the low byte, record
        // n starting at n × 5. For example 0x2803 reads the record at index 15 with the replay
        // flag 0x800 and the waitTicks reset 0x2000.
        int tag = code & 0xff00;
        int startIndex = (code & 0xff) * 5;

        int replay = (tag & 0x800) != 0 ? 1 : 0;

        // Record words used here: 0 new state (low byte), 1 animation id, 2 next actionArg, 4
        // speed.
        int actionState = this.scriptCodes[startIndex] & 0xff;
        short actionId = this.scriptCodes[startIndex + 1];

        this.actionArg = this.scriptCodes[startIndex + 2];
        this.speed = this.scriptCodes[startIndex + 4];


        // Same state and animation without tag bit 0x400 keeps the running animation, and the
        // replay flag only restarts motion. Otherwise the new state and animation are set, replay
        // flips the playback direction, and bit 0x4000 passes mode 12 instead of 15 to
        // setAnimation.
        if (actionState == this.actionState && actionId == this.dir && (tag & 1024) == 0) {
            if (replay != 0) {
                this.resetMotion();
            }
        } else {
            if (replay != 0) {
                this.reversed = !this.reversed;
            }

            this.actionState = actionState;
            this.setAnimation(actionId, (tag & 0x4000) == 0 ? 15 : 12);
        }
        if ((tag & 0x2000) != 0) {
            this.waitTicks = 0;
        }
    }


    /**
     * Opcode 1 lets tick's end run action 0 unless the unit is in state 4; the result is -1 in
     * every case, so executeAction stops after it.
     */
    private int handleSpecialAction(int opCode) {
        switch (opCode) {
            case 1: {
                if (this.actionState != 4) {
                    this.pendingAction = 0;
                }
                break;
            }
        }
        return -1;

    }

    /**
     * Clears per-unit state before the type switch; stats[29] is zeroed so the addSkill calls
     * below start from an empty skill list, and actionId stays -1 for types that set no start
     * action.
     */
    public final void reset() {
        this.speed = 0;
        this.blocked = 0;
        this.alertFlag = false;
        this.canFight = false;
        this.canMove = false;
        this.canTalk = false;
        this.canUse = false;
        this.actionState = 0;
        this.waitTicks = 0;
        this.actionArg = -1;
        this.flagBits = 0;
        this.target = null;
        this.visible = true;
        this.waitTime = 0;
        this.isScripted = true;
        this.waitCounter = 0;
        this.stats[29] = 0;
        int actionId = -1;
        switch (this.type) {
            // Type 0 joins group 0 first, so in an empty party it becomes leader; it also sets
            // gold to 500, replacing any earlier value.
            case 0: {
                this.joinGroup(0);
                this.canFight = true;
                this.canMove = true;
                this.alertFlag = true;
                this.canUse = true;
                this.spawnUnit(0, 1);
                this.addSkill(52);
                gold = 500;
                this.actionCodes = startActions;
                this.scriptCodes = startScripts;
                actionId = 6;
                break;
            }

            case 1: {
                this.spawnUnit(1, 30);
                this.addSkill(76);
                this.addSkill(77);
                this.addSkill(78);
                this.addSkill(79);
                this.addSkill(80);
                this.addSkill(81);
                this.addSkill(82);
                this.actionCodes = startActions;
                this.scriptCodes = startScripts;
                actionId = 6;
                break;
            }

            case 2: {
                this.spawnUnit(2, 8);
                this.addSkill(60);
                this.addSkill(61);
                this.actionCodes = startActions;
                this.scriptCodes = startScripts;
                actionId = 6;
                break;
            }

            case 3: {
                this.spawnUnit(3, 23);
                this.addSkill(68);
                this.addSkill(69);
                this.addSkill(70);
                this.addSkill(71);
                this.addSkill(72);
                this.actionCodes = startActions;
                this.scriptCodes = startScripts;
                actionId = 6;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 152:
            case 153:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166: {
                // Roaming types: moveSide is recorded from the speed the unit starts with and
                // isScripted is cleared. The chain maps each type to a class and level for
                // spawnUnit; listed types missing from the chain, such as 28–47, fall to
                // spawnUnit(22, 1). For example type 131 becomes class 21 at level 5.
                this.recordMoveSide();
                this.isScripted = false;
                if (this.type == 106) {
                    this.spawnUnit(4, 4);
                } else if (this.type == 13) {
                    this.spawnUnit(5, 11);
                } else if (this.type == 108) {
                    this.spawnUnit(6, 16);
                } else if (this.type == 11) {
                    this.spawnUnit(10, 1);
                } else if (this.type == 127) {
                    this.spawnUnit(18, 1);
                } else if (this.type == 128) {
                    this.spawnUnit(19, 2);
                } else if (this.type == 129) {
                    this.spawnUnit(20, 2);
                } else if (this.type == 130) {
                    this.spawnUnit(21, 3);
                } else if (this.type == 131) {
                    this.spawnUnit(21, 5);
                } else if (this.type == 132) {
                    this.spawnUnit(19, 6);
                } else if (this.type == 133) {
                    this.spawnUnit(18, 7);
                } else if (this.type == 134) {
                    this.spawnUnit(21, 10);
                } else if (this.type == 135) {
                    this.spawnUnit(27, 10);
                } else if (this.type == 136) {
                    this.spawnUnit(27, 11);
                } else if (this.type == 137) {
                    this.spawnUnit(28, 11);
                } else if (this.type == 140) {
                    this.spawnUnit(28, 12);
                } else if (this.type == 141) {
                    this.spawnUnit(27, 18);
                } else if (this.type == 142) {
                    this.spawnUnit(21, 19);
                } else if (this.type == 9) {
                    this.spawnUnit(7, 21);
                } else if (this.type == 6) {
                    this.spawnUnit(8, 23);
                } else if (this.type == 143) {
                    this.spawnUnit(28, 13);
                } else if (this.type == 144) {
                    this.spawnUnit(29, 12);
                } else if (this.type == 145) {
                    this.spawnUnit(29, 13);
                } else if (this.type == 146) {
                    this.spawnUnit(29, 14);
                } else if (this.type == 147) {
                    this.spawnUnit(29, 15);
                } else if (this.type == 148) {
                    this.spawnUnit(29, 16);
                } else if (this.type == 109) {
                    this.spawnUnit(9, 22);
                } else if (this.type == 149) {
                    this.spawnUnit(23, 17);
                } else if (this.type == 150) {
                    this.spawnUnit(24, 18);
                } else if (this.type == 152) {
                    this.spawnUnit(23, 19);
                } else if (this.type == 153) {
                    this.spawnUnit(24, 20);
                } else if (this.type == 107) {
                    this.spawnUnit(11, 29);
                } else if (this.type == 4) {
                    this.spawnUnit(31, 32);
                } else if (this.type == 7) {
                    this.spawnUnit(12, 34);
                } else if (this.type == 110) {
                    this.spawnUnit(13, 34);
                } else if (this.type == 111) {
                    this.spawnUnit(14, 35);
                } else if (this.type == 10) {
                    this.spawnUnit(15, 38);
                } else if (this.type == 8) {
                    this.spawnUnit(16, 41);
                } else if (this.type == 5) {
                    this.spawnUnit(17, 44);
                } else if (this.type == 156) {
                    this.spawnUnit(22, 21);
                } else if (this.type == 157) {
                    this.spawnUnit(32, 22);
                } else if (this.type == 158) {
                    this.spawnUnit(22, 22);
                } else if (this.type == 159) {
                    this.spawnUnit(33, 23);
                } else if (this.type == 160) {
                    this.spawnUnit(34, 23);
                } else if (this.type == 161) {
                    this.spawnUnit(33, 24);
                } else if (this.type == 162) {
                    this.spawnUnit(25, 26);
                } else if (this.type == 163) {
                    this.spawnUnit(25, 27);
                } else if (this.type == 164) {
                    this.spawnUnit(25, 28);
                } else if (this.type == 165) {
                    this.spawnUnit(34, 29);
                } else if (this.type == 166) {
                    this.spawnUnit(15, 39);
                } else {
                    this.spawnUnit(22, 1);
                }
                this.actionState = 0;
                this.actionCodes = defaultActions;
                this.scriptCodes = defaultScripts;
                break;

            }

            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 117:
            case 123:
            case 125:
                // These types get no spawnUnit call here, so stats other than the skill count keep
                // their values; they get bit 0x40000, which makes them candidates for targetUnit.
                this.recordMoveSide();
                this.waitTime = 0;
                this.flagBits |= 0x40000;
                this.actionState = 0;
                this.actionCodes = defaultActions;
                this.scriptCodes = defaultScripts;
                break;

            case 76:
                // Exits are hidden; tick acts on them through useExit.
                this.shown = false;
                break;

            case 77:
                // A trigger that isEnabled and whose flag bit (its dir) is not yet set starts
                // running at once; otherwise it waits in state 0 for contact in stepScript.
                if (this.isEnabled() && !isFlagSet(this.dir)) {
                    this.actionState = 1;
                    scriptRunning = true;
                }
                // dir indexes the seven script banks as one concatenated list: with bank 1 holding
                // N scripts, dir N selects bank 2's first script, and ids past bank 6 all go to
                // bank 7.
                if (this.dir < ScriptBank1.scripts.length) {
                    this.scriptCodes = ScriptBank1.scripts[this.dir];
                } else if (this.dir < ScriptBank1.scripts.length + ScriptBank2.scripts.length) {
                    this.scriptCodes = ScriptBank2.scripts[this.dir - ScriptBank1.scripts.length];
                } else if (this.dir < ScriptBank1.scripts.length + ScriptBank2.scripts.length + ScriptBank3.scripts.length) {
                    this.scriptCodes = ScriptBank3.scripts[this.dir - ScriptBank1.scripts.length - ScriptBank2.scripts.length];
                } else if (this.dir < ScriptBank1.scripts.length + ScriptBank2.scripts.length + ScriptBank3.scripts.length + ScriptBank4.scripts.length) {
                    this.scriptCodes = ScriptBank4.scripts[this.dir - ScriptBank1.scripts.length - ScriptBank2.scripts.length - ScriptBank3.scripts.length];
                } else if (this.dir < ScriptBank1.scripts.length + ScriptBank2.scripts.length + ScriptBank3.scripts.length + ScriptBank4.scripts.length + ScriptBank5.scripts.length) {
                    this.scriptCodes = ScriptBank5.scripts[this.dir - ScriptBank1.scripts.length - ScriptBank2.scripts.length - ScriptBank3.scripts.length - ScriptBank4.scripts.length];
                } else if (this.dir < ScriptBank1.scripts.length + ScriptBank2.scripts.length + ScriptBank3.scripts.length + ScriptBank4.scripts.length + ScriptBank5.scripts.length + ScriptBank6.scripts.length) {
                    this.scriptCodes = ScriptBank6.scripts[this.dir - ScriptBank1.scripts.length - ScriptBank2.scripts.length - ScriptBank3.scripts.length - ScriptBank4.scripts.length - ScriptBank5.scripts.length];
                } else {
                    this.scriptCodes = ScriptBank7.scripts[this.dir - ScriptBank1.scripts.length - ScriptBank2.scripts.length - ScriptBank3.scripts.length - ScriptBank4.scripts.length - ScriptBank5.scripts.length - ScriptBank6.scripts.length];
                }
                // waitCounter is the script position, so the script starts from its first opcode.
                this.waitCounter = 0;
                this.shown = false;
                break;

            case 89: {
                // A non-zero chest byte written by grantReward removes the unit, so a rewarded
                // unit does not come back after a reset; flag bit 0x40000 is set either way.
                if (flags[32 + this.dir] > 0) {
                    this.remove(false);
                }
                this.flagBits |= 262144;
                break;
            }

            default: {
                this.chasing = false;
                break;
            }
        }

        // Runs the start action chosen above; types that did not choose one pass -1, which does
        // nothing.
        this.executeAction(actionId);
    }

    public final void tick() {
        // Cleared at the start so only a decision made in this frame reaches the executeAction at
        // the end.
        this.pendingAction = -1;
        if (this.frame == -1) {
            this.frame = 0;
        }
        // Re-applies the stored actionArg each frame while active; non-negative values with bit
        // 0x1000 are special codes, and everything else, including negative commands other than
        // -1, goes to applyActionCode.
        if (this.actionArg != -1 && this.active) {
            if ((this.actionArg & 0x1000) != 0 && this.actionArg >= 0) {
                this.executeAction(this.handleSpecialAction(this.actionArg & ~0x1000));
            } else {
                this.applyActionCode(this.actionArg);
            }
        }

        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
                switch (this.actionState) {
                    case 0: {
                        int walking = 0;

                        // Pointer held: its position is taken into world coordinates; inside
                        // targetUnit's zone it acts as fire, otherwise as the arrow along the
                        // larger axis. For example a point 30 right of and 10 above the leader
                        // gives 900 > 100, so KEY_RIGHT; equal magnitudes pick the vertical key.
                        if (Display.isKeyDown(63)) {
                            int sx = Display.pointerX + Camera.offsetX;
                            int sy = Display.pointerY + Camera.offsetY;
                            int key;
                            if (targetUnit != null && BitReader.contains(targetUnit.zone, sx, sy)) {
                                key = GameScreen.KEY_FIRE;
                            } else {
                                int dx = sx - leader.posX;
                                int dy = sy - leader.posY;
                                if (dx * dx > dy * dy) {
                                    key = dx >= 0 ? GameScreen.KEY_RIGHT : GameScreen.KEY_LEFT;
                                } else {
                                    key = dy >= 0 ? GameScreen.KEY_DOWN : GameScreen.KEY_UP;
                                }
                            }
                            Display.mapKey(0, key);
                            Display.mapKey(4, key);
                        }
                        // Only the first held key in walkKeys order is used; field animations are
                        // placed relative to the camera view origin, battle ones are not.
                        if (walkEnabled) {
                            for (int i = 0; i < walkKeys.length; i++) {
                                if (Display.isKeyDown(walkKeys[i])) {
                                    if (GameScreen.battleMode) {
                                        this.setAnimation(i + 4, 1039);
                                    } else {
                                        this.setAnimationAt(i + 24, 1039, Camera.viewX + Camera.originX, Camera.viewY + Camera.originY);
                                    }
                                    walking = 1;
                                    break;
                                }
                            }
                        }
                        // No walk key held: the standing animation for the low two dir bits is
                        // shown, from base 0 in battle or base 20 on the field.
                        if (walking == 0) {
                            if (GameScreen.battleMode) {
                                this.setAnimation(this.dir & 3, 1039);
                            } else {
                                this.setAnimationAt(20 + (this.dir & 3), 1039, Camera.viewX + Camera.originX, Camera.viewY + Camera.originY);
                            }
                        }
                        // Nearest search over the whole animation list: the limit starts at 32 and
                        // shrinks to each closer match, so only units strictly nearer than 32
                        // qualify and the closest one wins.
                        targetUnit = null;
                        BattleUnit unitPtr = (BattleUnit) head;
                        for (int dist = 32; unitPtr != null; unitPtr = (BattleUnit) unitPtr.next) {
                            int d;
                            if ((unitPtr.flagBits & 262144) != 0 && (d = BitReader.distance(unitPtr.posX - this.posX, unitPtr.posY - this.posY)) < dist) {
                                dist = d;
                                targetUnit = unitPtr;
                            }
                        }
                        // The cursor marks the target except for type 89 units, which stay
                        // targetable but hide the cursor.
                        if (targetUnit != null) {
                            cursor.shown = true;
                            switch (targetUnit.type) {
                                case 89:
                                    cursor.shown = false;
                                    break;
                            }
                            cursor.setAnimation(0, 1024);
                            cursor.setPosition(targetUnit.posX, targetUnit.posY, false);
                        } else {
                            cursor.shown = false;
                        }
                        break;
                    }
                    // Resolving an action: a non-zero targetPos[0] - posX runs applyHeal on each
                    // frame it holds, actionPending triggers one hitTarget, and once the target's
                    // isTurnDone reports true the camera is settled and action 0 is queued.
                    case 3:
                        if (this.targetPos[0] - this.posX != 0) {
                            this.applyHeal();
                        }
                        if (this.actionPending) {
                            this.actionPending = false;
                            this.hitTarget();
                        }
                        if (this.active && this.target.isTurnDone()) {
                            Camera.lock();
                            Camera.unlock();
                            Camera.snap();
                            this.pendingAction = 0;
                        }
                        break;
                    // Waits waitCounter frames, then queues action 0.
                    case 4:
                        if (this.active && --this.waitCounter <= 0) {
                            this.pendingAction = 0;
                        }
                        break;
                }
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 117:
            case 123:
            case 125:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 152:
            case 153:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
                switch (this.actionState) {
                    case 0:
                        // Units that started out moving turn to the paired direction after
                        // standing still 30 frames (odd dir to dir - 1, even to dir + 1), and stop
                        // when the next step would leave their bounds or they are blocked.
                        if (this.moveSide != 0) {
                            if (this.dx == 0 && this.dy == 0) {
                                if (++this.waitTicks >= 30) {
                                    this.setAnimation(((this.dir & 1) != 0 ? this.dir - 1 : this.dir + 1) + 4, 15);
                                }
                            } else if (!BitReader.contains(this.bounds, this.posX + this.dx, this.posY + this.dy) || this.blocked != 0) {
                                this.stopMoving();
                            }
                        }
                        // A roaming unit overlapping the leader's zone within distance 50 in
                        // battle mode starts approaching: it faces the leader and moves along the
                        // angle to it, with speed from angleA, else angleB, made positive and
                        // defaulting to 1280 when both are zero. For example angleA 0 and angleB
                        // -512 gives 512.
                        if (!this.isScripted && BitReader.intersects(this.bounds, leader.zone) && BitReader.distance(this.posX - leader.posX, this.posY - leader.posY) < 50 && GameScreen.battleMode) {
                            this.actionState = 1;
                            leader.chasing = false;

                            this.faceTarget(leader);
                            this.setAnimation(this.dir + 4, 15);

                            int angle = this.angleA != 0 ? this.angleA : this.angleB;
                            if (angle < 0) {
                                angle = -angle;
                            } else if (angle == 0) {
                                angle = 1280;
                            }
                            int dir = BitReader.angleTo(
                                    (leader.posX - this.posX),
                                    (leader.posY - this.posY),
                                    true
                            );
                            this.setSpeedX(BitReader.sin(angle, dir));
                            this.setSpeedY(BitReader.cos(angle, dir));
                        }
                        break;


                    // Within 20 of the leader selectUnit runs, and it repeats each frame while the
                    // unit stays in state 1 and that close.
                    case 1:
                        if (BitReader.distance(this.posX - leader.posX, this.posY - leader.posY) < 20) {
                            this.selectUnit();
                        }
                        break;


                    // Same resolution as state 3 for types 0–3, except that criticalHit is also
                    // cleared when the turn ends.
                    case 3:
                        if (this.targetPos[0] - this.posX != 0) {
                            this.applyHeal();
                        }
                        if (this.actionPending) {
                            this.actionPending = false;
                            this.hitTarget();
                        }
                        if (this.active && this.target.isTurnDone()) {
                            Camera.lock();
                            Camera.unlock();
                            Camera.snap();
                            if (criticalHit) {
                                criticalHit = false;
                            }
                            this.pendingAction = 0;
                        }
                        break;

                }
                break;

            // Exits act on every frame while their zone overlaps the leader's.
            case 76:
                if (BitReader.overlaps(this.zone, leader.zone)) {
                    this.useExit();
                }
                break;

            case 77:
                this.stepScript();
                break;

            // grantReward calls setAnimation(92, 0) on the unit; once dir reads 92 and no dialog
            // is open, the unit removes itself.
            case 89:
                if (this.dir == 92 && !GameScreen.dialogOpen) {
                    this.remove(false);
                }
                break;

            default:
                break;
        }
        // Counters advance after the type logic, and the queued action runs last so it sees the
        // state this frame produced.
        this.waitTicks++;
        this.tickCounter--;
        if (this.pendingAction != -1) {
            this.executeAction(this.pendingAction);
        }
    }


    private void spawnUnit(int classId, int level) {
        // Copies the class's 28 base values over stats 0..27, which also replaces level,
        // experience and equipment ids, then sets the capped level; recalcStats(false) refills
        // every row to its new max. For example spawnUnit(21, 5) gives class 21 at level 5 with
        // full rows.
        System.arraycopy(classDefinitions[classId], 0, this.stats, 0, 28);
        this.stats[28] = classId;
        if (extendedLevels) {
            this.stats[0] = Math.min(level, 99);
        } else {
            this.stats[0] = Math.min(level, 50);
        }
        this.recalcStats(false, true);
    }


    // Layout: count, slot, chapter, gold (4 bytes), then 51 bytes per party member starting at offset 7.
    public static void saveProgress(String saveSlot, int mode) {
        int count = groupSizes[0];
        saveBuffer[0] = (byte) count;
        saveBuffer[1] = (byte) GameScreen.selectedSlot;
        saveBuffer[2] = (byte) GameScreen.currentChapter;
        BitReader.writeInt(saveBuffer, 3, gold);

        for (int entryIndex = 0; entryIndex < count; entryIndex++) {
            BattleUnit member = unitGroups[0][entryIndex];

            // Per member: type byte, posX and posY as 4-byte ints, stats 0..4 (stat 1 as an int,
            // the rest as bytes), stats 8 and 13 as ints, then 25 bytes of stats 29..53; that is
            // 50 bytes inside a 51-byte stride.
            int idx = entryIndex * 51 + 7;

            saveBuffer[idx++] = (byte) member.type;
            BitReader.writeInt(saveBuffer, idx, member.posX);
            idx += 4;
            BitReader.writeInt(saveBuffer, idx, member.posY);
            idx += 4;

            for (int statIndex = 0; statIndex < 5; statIndex++) {
                if (statIndex == 1) {
                    BitReader.writeInt(saveBuffer, idx, member.stats[statIndex]);
                    idx += 4;
                } else {
                    // Single bytes are read back with & 255, so level and equipment ids stored
                    // this way round-trip only within 0..255.
                    saveBuffer[idx++] = (byte) member.stats[statIndex];
                }
            }
            BitReader.writeInt(saveBuffer, idx, member.stats[8]);
            idx += 4;
            BitReader.writeInt(saveBuffer, idx, member.stats[13]);
            idx += 4;

            for (int i = 0; i < 25; i++) {
                saveBuffer[idx++] = (byte) member.stats[i + 29];
            }
        }

        // Records 2–5 of the slot hold the party buffer, item counts, flags and extFlags;
        // loadProgress reads the same record numbers back.
        Display.transferRecord(saveSlot, true, 2, saveBuffer, 0, saveBuffer.length);
        Display.transferRecord(saveSlot, true, 3, itemCounts, 0, itemCounts.length);
        Display.transferRecord(saveSlot, true, 4, flags, 0, flags.length);
        Display.transferRecord(saveSlot, true, 5, extFlags, 0, extFlags.length);
    }


    public static boolean loadProgress(String slot, int bufSize, int flag, short[] positionOverride) {
        // Flag 1 only reads flags, extFlags and the party record into memory and returns whether
        // the party record was non-empty; item counts are read later, in the rebuild pass.
        if (flag == 1) {
            Display.transferRecord(slot, false, 4, flags, 0, flags.length);
            Display.transferRecord(slot, false, 5, extFlags, 0, extFlags.length);

            if (Display.transferRecord(slot, false, 2, saveBuffer, 0, saveBuffer.length) > 0) {
                return true;
            }
            return false;
        }
        // Any other flag rebuilds units from saveBuffer as it stands; a zero count is treated as
        // one member so at least one unit is created.
        if (saveBuffer[0] == 0) {
            saveBuffer[0] = 1;
        }
        int offset = 7;
        for (int memberIndex = 0; memberIndex < saveBuffer[0]; memberIndex++) {

            BattleUnit unit;

            // positionOverride replaces the first member's creation arguments with its entries
            // 1..4, as enterMap does with a spawn point.
            if (positionOverride != null && memberIndex == 0) {
                unit = (BattleUnit) createAnimation(positionOverride[1], positionOverride[2], positionOverride[3], positionOverride[4]);
            } else {
                unit = (BattleUnit) createAnimation(saveBuffer[offset], -1, BitReader.readInt(saveBuffer, offset + 1), BitReader.readInt(saveBuffer, offset + 5));
            }

            unit.init();

            // With an override and selected slot 0, only that first unit is created and
            // initialised; its stats, gold and items are not loaded.
            if (positionOverride != null && GameScreen.selectedSlot == 0) {
                return true;
            }

            // Stats start after the type byte and the two position ints, at offset + 9, in the
            // order saveProgress wrote them.
            int statOffset = offset + 9;

            for (int statIndex = 0; statIndex < 5; statIndex++) {
                if (statIndex == 1) {
                    unit.stats[statIndex] = (short) BitReader.readInt(saveBuffer, statOffset);
                    statOffset += 4;
                } else {
                    unit.stats[statIndex] = saveBuffer[statOffset++] & 255;
                }
            }

            unit.stats[8] = BitReader.readInt(saveBuffer, statOffset);
            statOffset += 4;

            unit.stats[13] = BitReader.readInt(saveBuffer, statOffset);
            statOffset += 4;

            for (int i = 0; i < 25; i++) {
                unit.stats[i + 29] = saveBuffer[statOffset++] & 255;
            }

            // keepCurrent true keeps the loaded values of rows 8 and 13, capped at their new max,
            // and refills rows 18 and 23.
            unit.recalcStats(true, true);
            if (memberIndex != 0) {
                unit.joinGroup(0);
            }
            // Advances by the same 51-byte stride saveProgress used.
            offset += 51;
        }

        gold = BitReader.readInt(saveBuffer, 3);
        Display.transferRecord(slot, false, 3, itemCounts, 0, itemCounts.length);
        return true;
    }


    public static void saveTasks(String saveSlot) {
        try {
            // The task list lives in its own record store named after the slot with a task suffix;
            // record 1 holds a count byte followed by one byte per task id.
            RecordStore rs = RecordStore.openRecordStore(saveSlot + "task", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bas);
            try {
                ds.writeByte(taskList.size());
                for (int i = 0; i < taskList.size(); i++) {
                    // Ids go through writeByte, which keeps the low 8 bits, and loadTasks reads
                    // them with the signed readByte.
                    ds.writeByte(Integer.parseInt(taskList.elementAt(i).toString()));
                }
            } catch (Exception exf) {
                System.out.println("error");
            }

            byte[] buffer = bas.toByteArray();
            // An empty store gets its first record added; otherwise record 1 is overwritten, so
            // only one snapshot is kept.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception exf) {
            System.out.println("savetask error " + exf.toString());
        }
    }


    public static void loadTasks(String saveSlot) {
        // The list is replaced before reading, so a missing or unreadable record leaves no tasks.
        taskList = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(saveSlot + "task", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            try {
                byte[] buffer = rs.getRecord(1);
                ByteArrayInputStream bas = new ByteArrayInputStream(buffer);
                DataInputStream ds = new DataInputStream(bas);
                byte count = ds.readByte();
                for (int i = 0; i < count; i++) {
                    byte id = ds.readByte();
                    taskList.addElement(new Integer(id));
                }
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public final void recalcStats(boolean keepCurrent, boolean unused) {
        int row = 8;

        // For each row at 8, 13, 18 and 23, column i of itemTable is summed over the equipment ids
        // in stats 2..4 (id 0 means none) and stored as the row's bonus. For example ids 3 and 5
        // with itemTable[36] = 4 and itemTable[60] = 2 give stats[12] = 6.
        for (int i = 0; i < 4; i++) {
            int bonus = 0;

            for (int equipType = 2; equipType <= 4; equipType++) {
                int itemId;

                if ((itemId = this.stats[equipType]) > 0) {
                    bonus += itemTable[itemId * 12 + i];
                }
            }

            this.stats[row + 4] = bonus;
            boolean keepRow;
            // Only the first two rows (HP-like 8 and 13) may keep their current value; the others
            // always reset to max.
            if (i == 0 || i == 1) {
                keepRow = keepCurrent;
            } else {
                keepRow = false;
            }

            this.recalcStat(row, keepRow);
            row += 5;
        }
    }

    private void recalcStat(int baseIndex, boolean keepCurrent) {
        // max = bonus + base + level × growth / 8, so growth is counted in eighths. For example
        // level 10, base 20, growth 12 and bonus 6 give 6 + 20 + 15 = 41; current then takes
        // either its old value or the max, capped through setStat.
        this.stats[baseIndex + 1] = this.stats[baseIndex + 4] + this.stats[baseIndex + 2] + (this.stats[0] * this.stats[baseIndex + 3] >> 3);
        this.setStat(baseIndex, this.stats[baseIndex + (keepCurrent ? 0 : 1)]);
    }

    /**
     * From index 8 up the value is capped at stats[baseIndex + 1], the row's max when baseIndex
     * starts a row, and any negative value becomes 0; below 8 only the floor applies. For example
     * with stats[9] = 41, setStat(8, 50) stores 41.
     */
    public final int setStat(int baseIndex, int val) {
        int clamped;
        if (baseIndex >= 8 && val > this.stats[baseIndex + 1]) {
            clamped = this.stats[baseIndex + 1];
        } else if (val < 0) {
            clamped = 0;
        } else {
            clamped = val;
        }
        this.stats[baseIndex] = clamped;
        return clamped;
    }


    /**
     * Damage passes a negative delta; hitTarget treats a returned value of 0 or less as defeat.
     */
    public final int addStat(int baseIndex, int delta) {

        return this.setStat(baseIndex, this.stats[baseIndex] + delta);
    }

    public final int getStat(int baseIndex) {
        return this.stats[baseIndex];
    }

    /**
     * Returns -1 at the last expTable level, 0 when the gain does not level up, or the new level.
     * expTable[level] is the experience needed to leave that level and the surplus carries over:
     * at level 3 with 40 stored, gaining 100 with expTable[3] = 100 and expTable[4] = 200 ends at
     * level 4 with 40 stored.
     */
    public final int gainExperience(int experienceGain) {
        int level;
        int res;

        if ((level = this.stats[0]) == expTable.length - 1) {
            res = -1;
        } else {
            int k = experienceGain + this.stats[1];

            if (k >= expTable[level]) {
                while (k >= expTable[level]) {
                    k -= expTable[level];
                    if (++level == expTable.length - 1) {
                        k = 0;
                    }
                }

                // With levelCap in force the level is clamped, levelCapReached is raised and
                // stored experience becomes expTable[levelCap].
                if (extendedLevels) {
                    if (level >= 99) {
                        level = 99;
                    }
                } else if (level > levelCap) {
                    level = levelCap;
                    levelCapReached = true;
                    k = expTable[levelCap];
                }

                this.stats[0] = level;

                // Every row is recomputed with keepCurrent false, so a level-up refills all
                // current values; the equipment bonus is reused as stored rather than recomputed.
                for (int baseIndex = 8; baseIndex < 28; baseIndex += 5) {
                    this.recalcStat(baseIndex, false);
                }

                res = level;
            } else {
                res = 0;
            }

            this.stats[1] = k;
        }

        return res;
    }

    /**
     * The first loop steps skill slots by two (30, 32, ...) while incrementing taskProgress[i], one
     * entry for each of the first eight skills, so it counts differently from addSkill's packed layout.
     */
    private void addTaskProgress(int a) {
        for (int i = 0; i < this.stats[29] && i < this.taskProgress.length; i++) {
            if (this.stats[30 + (i << 1)] > 0) {
                this.taskProgress[i]++;
            }
        }
        for (int i = 0; i < this.taskProgress.length; i++) {
            if (this.taskProgress[i] == a) {
                this.taskProgress[i]++;
                return;
            }
        }
    }


    /**
     * stats[29] is both the count and the next free offset from 30; ids go to 30..53, which leaves
     * room for 24 skills.
     */
    private void addSkill(int id) {
        int idx = this.stats[29];
        this.stats[30 + idx] = id;
        this.stats[29] = idx + 1;
    }

    /**
     * Adds delta and clamps to 0..99 before storing as a byte; for example 95 + 10 stores 99 and 3
     * - 5 stores 0, and the stored value is returned.
     */
    public static int addItemCount(int itemId, int delta) {
        int count = delta + itemCounts[itemId];

        int clamped;
        if (count <= 0) {
            clamped = 0;
        } else if (count > 99) {
            clamped = 99;
        } else {
            clamped = count;
        }

        itemCounts[itemId] = (byte) clamped;

        return clamped;
    }

    /**
     * Count lookup for script conditions: id 0 reads gold, ids inside itemCounts read their count,
     * and others read 0.
     */
    private static int getItemCount(int itemId) {
        if (itemId == 0) {
            return gold;
        } else if (itemId > 0 && itemId < itemCounts.length) {
            return itemCounts[itemId];
        } else {
            return 0;
        }

    }

    /**
     * Takes the first empty slot and sets the size to that slot + 1, which relies on filled slots
     * being contiguous; in a full group the unit is left out and not spawned.
     */
    private void joinGroup(int groupId) {
        BattleUnit[] slots = unitGroups[groupId];
        int i = 0;
        while (i < slots.length) {
            if (slots[i] == null) {
                slots[i] = this;
                groupSizes[groupId] = i + 1;
                break;
            } else {
                ++i;
            }
        }
        if (i == slots.length) {
            return;
        }

        this.spawn();

        // For the party, slot 0 becomes leader and camera target, other members are hidden and
        // stop chasing, and the joining unit is activated.
        if (groupId == 0) {
            Camera.focusTarget = leader = slots[0];
            if (this != leader) {
                this.shown = false;
                this.chasing = false;
            }

            this.activate();
        }
    }


    /**
     * Removes this unit by shifting each later slot down one and nulling the last; for example [A,
     * B, C] without B becomes [A, C, null] with size 2, and a unit not in the group leaves it
     * unchanged. For the party, leader is reset to slot 0.
     */
    private void leaveGroup(int groupId) {

        int count = 0;
        int found = 0;
        BattleUnit[] group = unitGroups[groupId];
        for (int i = 0; i < group.length && group[i] != null; i++) {
            count++;
            if (group[i] == this) {
                found = 1;
                count--;
            }
            if (found != 0) {
                group[i] = i < group.length - 1 ? group[i + 1] : null;
            }
        }
        groupSizes[groupId] = count;
        if (groupId == 0) {
            Camera.focusTarget = leader = group[0];
        }
    }


    /**
     * Empties a group; enemies whose tag is 0 or above (script opcode 1056 sets tags) are only
     * hidden, other members are removed.
     */
    public static void clearGroup(int groupId) {
        BattleUnit[] group = unitGroups[groupId];
        for (int i = 0; i < group.length && group[i] != null; i++) {
            if (groupId == 1 && group[i].tag >= 0) {
                group[i].setVisible(false);
            } else {
                group[i].remove(false);
            }
            group[i] = null;
        }
        groupSizes[groupId] = 0;
    }


    public final int getWaitTime() {
        return this.waitTime;
    }

    /**
     * Picks an effect row by a roll in 0..31 against the class's rule pairs, scanned from the last
     * pair down to index 30: the first pair whose threshold is at most the roll gives row id × 12,
     * and no match leaves row 0. With trailing pairs (16, 7), (24, 9) and a roll of 20, (24, 9)
     * fails and (16, 7) gives selectedIndex 84; statChange takes column 0 of that row.
     */
    public final void rollEncounter() {
        int r = randomBelow(32);

        int[] rules = classDefinitions[this.stats[28]];

        GameScreen.selectedIndex = 0;
        for (int i = rules.length - 2; i > 28; i -= 2) {
            if (r >= rules[i]) {
                GameScreen.selectedIndex = rules[i + 1] * 12;
                break;
            }
        }

        this.statChange = itemTable[GameScreen.selectedIndex];
    }


    private void selectUnit() {
        selectedUnit = this;
        GameScreen.clearSelectionHelper();
        GameScreen.playSound(2, -1);
    }


    /**
     * A battle starts only if this unit stands inside the bounds of an exit of kind 2
     * (targetPos[0] - posX == 2); the first such exit in the animation list is used.
     */
    public final void startBattle() {
        Animation cur = Animation.head;
        BattleUnit match;
        while (true) {
            if (cur == null) {
                match = null;
                break;
            }
            if (cur.type == 76 && cur.targetPos[0] - cur.posX == 2 && BitReader.contains(cur.bounds, this.posX, this.posY)) {
                match = (BattleUnit) cur;
                break;
            }
            cur = cur.next;
        }

        // The leader's field position and the exit are saved for restartBattle before the leader
        // moves to the paired exit; if that exit is missing no battle starts and the code at the
        // end removes this unit.
        if (match != null) {
            savedX = leader.posX;
            savedY = leader.posY;
            pendingTarget = match;

            if (placeAtExit(match.pairedExit()) != null) {
                Camera.setCenter(Camera.targetX + Display.centerX, Camera.targetY + Display.centerY);
                this.setMoving(true);
                clearGroup(1);
                // A class with a fixed formation uses the scripted group when pendingGroup is set,
                // else a single copy of this unit's type as the enemy group.
                if (this.hasFixedFormation(0, 1)) {
                    if (pendingGroup != -1) {
                        if (encounterTable[pendingGroup] != null) {
                            for (int j = 0; j < encounterTable[pendingGroup].length; j++) {
                                if (encounterTable[pendingGroup][j] != -1) {
                                    ((BattleUnit) createAnimation(encounterTable[pendingGroup][j], -1, 0, 0)).joinGroup(1);
                                }
                            }
                        }
                    } else {
                        ((BattleUnit) createAnimation(this.type, -1, 0, 0)).joinGroup(1);
                    }
                } else {
                    // Random encounters read this type's encounterTable row as minimum type,
                    // maximum type and extra count.
                    int minType = encounterTable[this.type - classOffset][0];
                    int maxType = encounterTable[this.type - classOffset][1];
                    int extraCount = encounterTable[this.type - classOffset][2];

                    if (pendingGroup != -1) {
                        if (encounterTable[pendingGroup] != null) {
                            for (int j = 0; j < encounterTable[pendingGroup].length; j++) {
                                if (encounterTable[pendingGroup][j] != -1) {
                                    ((BattleUnit) createAnimation(encounterTable[pendingGroup][j], -1, 0, 0)).joinGroup(1);
                                }
                            }
                        }
                    } else {
                        // Gives 1..extraCount enemies, plus one more when the party has more than
                        // one member.
                        int count = randomBelow(extraCount);
                        if (groupSizes[0] > 1) {
                            count++;
                        }
                        // joinGroup leaves out units beyond the third slot, so larger counts still
                        // seat at most three enemies.
                        for (int i = 0; i < count + 1; i++) {
                            ((BattleUnit) createAnimation(BitReader.randomRange(minType, maxType), -1, 0, 0)).joinGroup(1);
                        }
                    }
                }

                // Each group's vertical spacing is height / (4 × (size + 1)) and both columns
                // start near mid-screen; for example height 320 with two party members gives
                // spacing 26 and a first y of 320 - 160 + 26 - 60 = 126.
                facingOffset = leader.dir & 3;
                int spacingLeft = Display.height / (4 * (groupSizes[0] + 1));
                int spacingRight = Display.height / (4 * (groupSizes[1] + 1));

                int startY0 = Display.height - Display.height / 2 + spacingLeft - 60;
                int startY1 = Display.height - Display.height / 2 + spacingRight - 60;
                int x0 = Display.width / 6 + 20;

                // x0 moves by -30, +20 and -20 per row, placing enemies at x0 and party members
                // mirrored at width - x0; width 240 starts x0 at 60 and gives 30, 50 and 30. Each
                // row moves down by spacing + 15, enemies face the leader and party members face
                // the first enemy.
                int[] xSteps = {30, -20, 20};
                for (int i = 0; i < 3; i++) {
                    x0 -= xSteps[i];
                    spawnPair(unitGroups[1][i], unitGroups[0][0], Camera.offsetX + x0, Camera.offsetY + startY1);
                    spawnPair(unitGroups[0][i], unitGroups[1][0], Camera.offsetX + Display.width - x0, Camera.offsetY + startY0);
                    startY0 += spacingLeft + 15;
                    startY1 += spacingRight + 15;
                }
                // pendingGroup is cleared so the next encounter is random unless a script sets it
                // again.
                GameScreen.setBattleMode(true, 0);
                pendingGroup = -1;
                return;
            }
        }
        // No battle exit under this unit, or its paired exit missing: the leader resumes chasing
        // and this unit is removed.
        leader.chasing = true;
        this.remove(false);
    }

    /**
     * Decrements the countdown on every call; at or below zero the turn is done only if the unit
     * is in state 2 or has no HP left. hitTarget sets the countdown to 11, so at least 11 calls
     * pass first.
     */
    public final boolean isTurnDone() {
        if (--this.waitCounter <= 0) {
            if (this.actionState != 2) {
                if (this.stats[8] > 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    private void applyHeal() {
        this.waitCounter = 0;
        // useItem is set when the selected item row has a positive effect and a non-negative
        // second value; without it the class effectTable row is used.
        int useItem = GameScreen.selectedIndex > 0 && itemTable[GameScreen.selectedIndex + 2] > 0 && itemTable[GameScreen.selectedIndex + 3] >= 0 ? 1 : 0;
        // Column 6 equal to -2 applies the item to each living member of one group, group 1 while
        // battleActive and group 0 otherwise, and does nothing without a usable item effect.
        // Otherwise only target changes, by the item's columns 2 and 3 or by the class's
        // effectTable pair.
        if (itemTable[GameScreen.selectedIndex + 6] == -2) {
            if (useItem != 0) {
                int i = GameScreen.battleActive ? 1 : 0;
                for (int j = 0; j < groupSizes[i]; j++) {
                    BattleUnit unit = unitGroups[i][j];
                    if (unit.stats[8] > 0) {
                        unit.changeStat(
                                itemTable[GameScreen.selectedIndex + 2],
                                itemTable[GameScreen.selectedIndex + 3],
                                false,
                                true
                        );
                    }
                }
                return;
            }
        } else {
            if (useItem != 0) {
                this.target.changeStat(itemTable[GameScreen.selectedIndex + 2], itemTable[GameScreen.selectedIndex + 3], false, true);
            }
            if (useItem == 0) {
                this.target.changeStat(effectTable[this.stats[28]][0], effectTable[this.stats[28]][1], false, true);
            }
        }
    }


    private void hitTarget() {
        this.waitCounter = 0;
        // Damages target, or with column 6 equal to -2 each living member of the chosen group, in
        // which case target ends as the last unit hit.
        if (itemTable[GameScreen.selectedIndex + 6] == -2) {
            int i = GameScreen.battleActive ? 1 : 0;
            for (int j = 0; j < groupSizes[i]; j++) {
                BattleUnit unit = unitGroups[i][j];
                if (unit.stats[8] > 0) {
                    // Eleven ticks of countdown pass before isTurnDone can finish; the reaction is
                    // action 5 when HP falls to 0 or below, else 9 for a ranged unit or 4.
                    unit.waitCounter = 11;
                    unit.statChange = this.calcDamage(this, unit);
                    unit.lastOp = 0;
                    int actionId;
                    if (unit.addStat(8, unit.statChange) <= 0) {
                        actionId = 5;
                    } else {
                        actionId = unit.isRanged ? 9 : 4;
                    }
                    unit.executeAction(actionId);
                    this.target = unit;
                }
            }
            return;
        }
        this.target.waitCounter = 11;
        this.target.statChange = this.calcDamage(this, this.target);
        this.target.lastOp = 0;
        int actionId;
        if (this.target.addStat(8, this.target.statChange) <= 0) {
            actionId = 5;
        } else {
            actionId = this.target.isRanged ? 9 : 4;
        }
        this.target.executeAction(actionId);
    }

    /**
     * Adding each unit's max to its current value and letting setStat cap it refills rows 8 and
     * 13, for example 5 + 41 stored as 41; each member then runs action 0.
     */
    public static void resetTurns() {
        for (int i = 0; i < groupSizes[0]; i++) {
            BattleUnit unit = unitGroups[0][i];
            unit.addStat(8, unit.stats[9]);
            unit.addStat(13, unit.stats[14]);
            unit.executeAction(0);
        }
    }


    /**
     * Damage comes back negative (a change to add to HP), plus the attacker's statChange, times
     * speedMultiplier for scripted attackers.
     */
    private int calcDamage(BattleUnit attacker, BattleUnit defender) {
        int rand = randomBelow(100);
        // Critical chance and bonus come from itemTable columns 10 and 11 of the items in
        // equipment slots 2 and 4.
        int critChance = itemTable[attacker.stats[2] * 12 + 10] + itemTable[attacker.stats[4] * 12 + 10];
        int bonus;
        // rand 0 never crits, so the crit chance is critChance out of 100 over 1..100.
        if (rand > 0 && rand <= critChance) {
            criticalHit = true;
            Camera.setTint(16711680);
            bonus = itemTable[attacker.stats[2] * 12 + 11] + itemTable[attacker.stats[4] * 12 + 11];
        } else {
            criticalHit = false;
            bonus = 0;
        }
        int atk = attacker.stats[18] + bonus;
        int baseAtk = attacker.stats[18];
        // Status 14 on the attacker costs 10 attack and counts down its timer; a negative attack
        // is raised to 1.
        if (attacker.animState == 14) {
            if (--attacker.animTimer <= 0) {
                attacker.animState = -1;
            }
            atk -= 10;
            if (atk < 0) {
                atk = 1;
            }
        }

        // Scripted attackers use 2 × atk² / defence + 1 including the critical bonus, for example
        // atk 10 against stats[23] = 20 gives 11. Non-scripted attackers recompute from the base
        // attack only, baseAtk² / defence / 2 + 1, and roll their own ×1.5 critical on 21..29 of
        // randomRange(0, 100). The defender's stats[23] must be non-zero.
        int res = (2 * (atk * atk)) / defender.stats[23] + 1;

        if (!attacker.isScripted) {
            res = (baseAtk * baseAtk) / defender.stats[23] / 2 + 1;
            int roll = BitReader.randomRange(0, 100);
            if (roll > 20 && roll < 30) {
                res = res * 3 / 2;
                criticalHit = true;
            } else {
                criticalHit = false;
            }
        }

        // A non-positive result becomes 1. Otherwise a spread of res / 4 adds randomBelow(spread)
        // - spread / 2 and then 0 or 1 more; res 11 gives spread 2, so 10 or 11, then 10 to 12. A
        // ranged defender halves the result.
        int damage;
        if (res <= 0) {
            damage = 1;
        } else {
            int spread = res >> 2;
            if (spread > 0) {
                res += randomBelow(spread) - (spread >> 1);
            }
            damage = res + randomBelow(2);

            if (defender.isRanged) {
                damage >>= 1;
            }
        }
        // Returned negative so callers can add it to HP; at least 1 point of damage is counted
        // before attacker.statChange is added.
        int result = -(damage <= 0 ? 1 : damage) + attacker.statChange;
        // A defender in status 13 adds the attack to its timer and is marked dead, with its status
        // cleared, if the timer goes below 0.
        if (defender.animState == 13) {
            defender.animTimer += atk;
            if (defender.animTimer < 0) {
                defender.alive = false;
                defender.animState = -1;
            }
        }

        int multiplier = 1;
        if (attacker.isScripted) {
            multiplier = speedMultiplier;
        }
        return result * multiplier;
    }


    private void recordMoveSide() {
        if (this.dx != 0) {
            this.moveSide = 1;
            return;
        }
        if (this.dy != 0) {
            this.moveSide = 2;
            return;
        }
        this.moveSide = 0;
    }

    /**
     * Only a moving unit switches back by 4 animation ids and restarts waitTicks; a still unit is
     * left alone.
     */
    private void stopMoving() {
        if (this.dx != 0 || this.dy != 0) {
            this.setAnimation(this.dir - 4, 15);
            this.waitTicks = 0;
        }
    }

    private void faceTarget(BattleUnit target) {

        this.stopMoving();

        // Keeps dir's upper bits and sets the low two: within 9 horizontally it uses 2 if the
        // target is below, else 3; otherwise 1 if the target is to the right, else 0. For example
        // separations (4, -30) add 3.
        int facing = this.dir & ~3;

        int separationX = target.posX - this.posX;
        int separationY = target.posY - this.posY;

        if (separationX < 10 && separationX > -10) {
            if (separationY > 0) {
                facing += 2;
            } else {
                facing += 3;
            }
        } else {
            if (separationX > 0) {
                facing += 1;
            }
        }

        this.setAnimation(facing, 15);
    }


    public final void engage(final BattleUnit target) {
        this.faceTarget(target);
        target.faceTarget(this);
    }


    private void useExit() {
        // Exit kind is targetPos[0] - posX: kind 1 waits for a confirm key or a tap on tapArea and
        // then falls through to kind 0; kind 2 exits are left to startBattle and other kinds do
        // nothing.
        switch (this.targetPos[0] - this.posX) {
            case 1:
                if (!Display.isKeyPressed(32772) && !Display.isKeyPressed(GameScreen.KEY_OK) && !this.isTapped(tapArea)) {
                    break;
                }
                GameScreen.dialogOpen = false;
            case 0: {
                // targetPos[1] - posY names a map: a value in 0..mapCount starts a transition and
                // stores the paired exit for enterMap, and any other value moves the leader to the
                // paired exit on this map.
                int mapIndex = this.targetPos[1] - this.posY;
                int exitDir = this.pairedExit();
                if (mapIndex >= 0 && mapIndex <= GameScreen.mapCount) {
                    Camera.transition(mapIndex);
                    pendingUnitSlot = exitDir;
                    return;
                }
                placeAtExit(exitDir);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Finds exit type 76 with id dir, moves the leader there and bounds the camera to that exit's
     * area when its targetPos[2] - posX is positive, else to the default area; returns null when
     * no such exit exists, which startBattle treats as no battle.
     */
    private static BattleUnit placeAtExit(int dir) {
        BattleUnit exit;
        if ((exit = (BattleUnit) findByType(76, dir)) != null) {
            leader.setPosition(exit.posX, exit.posY, true);
            if (exit.targetPos[2] - exit.posX > 0) {
                focusArea(exit);
            } else {
                focusArea(null);
            }
        } else {
            focusArea(null);
        }
        return exit;
    }


    /**
     * Flips the low bit of dir, pairing exits 2k and 2k + 1; for example 6 gives 7 and 7 gives 6.
     */
    private int pairedExit() {
        if ((this.dir & 1) == 0) {
            return this.dir + 1;
        }
        return this.dir - 1;
    }


    /**
     * After a transition (pendingUnitSlot set) the party is re-initialised at the arrival exit.
     * Otherwise a save is loaded with flag 2, which rebuilds from saveBuffer as it stands;
     * loadMode -2 keeps the saved positions, and other modes place the first member at the
     * selected slot's spawn point.
     */
    public static void enterMap() {
        if (pendingUnitSlot >= 0) {
            for (int i = 0; i < groupSizes[0]; i++) {
                unitGroups[0][i].init();
            }
            placeAtExit(pendingUnitSlot);
            pendingUnitSlot = -1;
        } else {
            focusArea(null);
            if (GameScreen.loadMode == -2) {
                loadProgress(GameScreen.saveNames[GameScreen.saveIndex], 2, 2, null);
            } else {
                loadProgress(GameScreen.saveNames[GameScreen.saveIndex], 2, 2, GameScreen.spawnPoints[GameScreen.selectedSlot]);
            }
        }
        (cursor = (BattleUnit) createAnimation(88, -1, 0, 0)).spawn();
        // The cursor is created hidden on every map entry; tick shows it when a target exists.
        cursor.shown = false;
        GameScreen.refreshView();
    }


    /**
     * While pendingUnitSlot is not -1 the party and item counts survive; otherwise the leader,
     * party and every item count are cleared. Enemies are cleared either way.
     */
    public static void clearUnits() {
        targetUnit = null;
        if (pendingUnitSlot == -1) {
            leader = null;
            clearGroup(0);
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = 0;
            }
        }
        clearGroup(1);
    }


    /**
     * Null picks the exit with id 0 as the default area; its bounds are expanded by 15 before
     * being given to the camera, and with no exit at all the camera bounds are reset.
     */
    private static void focusArea(Animation area) {
        if (area == null) {
            area = findByType(76, 0);
        }
        if (area != null) {
            BitReader.expand(area.bounds, 15, true);
            Camera.setBounds(area.bounds[0], area.bounds[1], area.bounds[2], area.bounds[3], 0);
            return;
        }
        Camera.resetBounds();
    }


    /**
     * Prepares one battle slot; empty slots are skipped, and b only decides the facing.
     */
    private static void spawnPair(BattleUnit a, BattleUnit b, int posX, int posY) {

        if (a == null) {

            return;
        }

        a.setPosition(posX, posY, true);

        if (b != null) {
            a.faceTarget(b);
        }

        a.chasing = true;

        a.shown = true;

        a.isRanged = false;

        a.animState = -1;

        a.executeAction(0);

    }


    /**
     * Leaves battle mode and clears enemies; defeated party members come back at 1 HP, members run
     * action 6 with alive cleared, and non-leaders are hidden again. The leader returns to the
     * exit paired with pendingTarget's dir, its saved position and its pre-battle facing, so
     * startBattle must have set pendingTarget.
     */
    public static void restartBattle(boolean enableAutoRestart) {

        GameScreen.setBattleMode(false, 0);
        clearGroup(1);
        for (int i = 0; i < groupSizes[0]; i++) {
            BattleUnit unit = unitGroups[0][i];

            if (i > 0) {
                unit.chasing = false;
                unit.shown = false;
            }

            if (unit.stats[8] <= 0) {
                unit.setStat(8, 1);
            }
            unit.executeAction(6);
            unit.alive = false;
        }
        placeAtExit(pendingTarget.dir);
        leader.setAnimation((leader.dir & ~3) + facingOffset, 15);
        leader.setPosition(savedX, savedY, true);
        Camera.setCenter(savedX, savedY);
        GameScreen.clearSelection();
        GameScreen.refreshView();
    }

    /**
     * True also for an empty group, since the loop finds no living member.
     */
    public static boolean isGroupDead(int groupId) {
        BattleUnit[] buf = unitGroups[groupId];
        for (int i = 0; i < groupSizes[groupId] && buf[i] != null; i++) {
            if (buf[i].stats[8] > 0) {
                return false;
            }
        }
        return true;
    }


    public static boolean hasDeadUnit(int unused) {
        BattleUnit[] buf = unitGroups[0];
        for (int i = 0; i < groupSizes[0] && buf[i] != null; i++) {
            if (buf[i].stats[8] <= 0) {
                return true;
            }
        }
        return false;
    }


    public static BattleUnit getUnit(int groupId, int index) {
        return unitGroups[groupId][index];
    }


    /**
     * Steps by cd with BitReader.clamp and skips members with no HP; if all are dead and
     * includeDead is false, this loops forever.
     */
    public static int nextIndex(int id, int index, int cd, boolean includeDead) {
        if (cd == 0) {
            return index;
        }
        BattleUnit unit;
        do {
            index = BitReader.clamp(index + cd, groupSizes[id]);
            if (includeDead) {
                return index;
            }
            unit = unitGroups[id][index];
        } while (unit.stats[8] <= 0);
        return index;
    }

    /**
     * Starts one before a random slot and steps by one through nextIndex, skipping party members
     * with no HP.
     */
    public static BattleUnit pickRandomUnit(int unused1, boolean unused2) {
        return unitGroups[0][nextIndex(0, randomBelow(groupSizes[0]) - 1, 1, false)];
    }


    /**
     * Returns 0 when nobody is alive, the same value as a living first member, so the result alone
     * cannot tell the two apart.
     */
    public static int findFirstAlive(int groupId, boolean unused) {
        BattleUnit[] buf = unitGroups[groupId];
        for (int i = 0; i < groupSizes[groupId] && buf[i] != null; i++) {
            if (buf[i].stats[8] > 0) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Unlike findFirstAlive, returns -1 when no living member is tapped.
     */
    public static int findFirstAliveCanMove(final int groupId, final boolean unused) {
        BattleUnit[] buf = unitGroups[groupId];
        for (int i = 0; i < groupSizes[groupId] && buf[i] != null; i++) {
            if (buf[i].stats[8] > 0 && buf[i].isTapped(tapArea)) {
                return i;
            }
        }
        return -1;
    }

    public static void clearRanged(int groupId) {
        for (int i = 0; i < groupSizes[0]; i++) {
            unitGroups[0][i].isRanged = false;
        }
    }

    public static void resetGroupStats(int groupId) {
        for (int i = 0; i < groupSizes[groupId]; i++) {
            unitGroups[groupId][i].statChange = 0;
            unitGroups[groupId][i].lastOp = 0;
        }
    }


    /**
     * Moves each party member 2048 along x from its baseX, keeping baseY.
     */
    public static void moveGroup(int unused1, int unused2, int unused3) {
        for (int i = 0; i < groupSizes[0]; i++) {
            Sprite member = unitGroups[0][i];
            member.placeAt(member.baseX + 2048, member.baseY, false);
        }
    }


    /**
     * Runs action 7 on each living party member.
     */
    public static void clearUnitStatus(int unused1, int unused2) {
        for (int i = 0; i < groupSizes[0]; i++) {
            BattleUnit unit = unitGroups[0][i];
            if (unit.stats[8] > 0) {
                unit.executeAction(7);
            }
        }
    }

    // Sums the enemies' rewards into tallies[0..1] and rolls up to three drops into the following pairs.
    public static void tallyFormation() {
        tallyCount = 0;
        tallies[0] = 0;
        tallies[1] = 0;

        BattleUnit[] buf = unitGroups[1];

        for (int i = 0; i < groupSizes[1]; i++) {
            int lootId = buf[i].stats[1];
            int level = buf[i].stats[0];

            if (lootId >= 0) {
                short[] loot = lootTables[lootId];
                tallies[0] += loot[0] * level;
                tallies[1] += loot[1] * level;
                // The drop roll covers a 32-wide band per level, 0..31 plus (level - 1) × 32, so
                // 64..95 at level 3. Loot entries are triples (low, id, high) after the two reward
                // values, scanned from the last triple down.
                int randBase = randomBelow(32) + (level - 1 << 5);

                for (int entry = loot.length - 3; entry > 1; entry -= 3) {
                    if (loot[entry] <= randBase && randBase <= loot[entry + 2]) {
                        int end = (tallyCount << 1) + 2;
                        int slot;

                        // slot = -1 marks "already counted"; only a new id gets a fresh pair.
                        for (slot = 2; slot < end; slot += 2) {
                            if (tallies[slot] == loot[entry + 1]) {
                                tallies[slot + 1]++;
                                slot = -1;
                                break;
                            }
                        }
                        // A new id takes the next pair, and the third distinct id ends the whole
                        // tally even with enemies left.
                        if (slot > 0) {
                            tallies[end] = loot[entry + 1];
                            tallies[end + 1] = 1;

                            if (++tallyCount >= 3) {
                                return;
                            }
                        }
                    } else if ((randBase & ~31) > (loot[entry + 2] & ~31)) {
                        randBase -= 32;
                        entry += 3;
                    }
                }
            }
        }
    }


    /**
     * Returns null when fromLevel > toLevel; otherwise out has one entry per level from fromLevel
     * + 1 to toLevel, holding the skill learnt at that level or 0. For example learnSkills(4, 6)
     * with a rule (6, 40) adds skill 40 and returns {0, 40}.
     */
    public final int[] learnSkills(int fromLevel, int toLevel) {

        if (fromLevel > toLevel) {
            return null;
        } else {
            int[] rules = classDefinitions[this.stats[28]];

            int[] out = new int[toLevel - fromLevel];

            for (int ruleIndex = 28; ruleIndex < rules.length && ruleIndex + 1 < rules.length; ruleIndex += 2) {

                int i = fromLevel + 1;
                int index = 0;
                while (i <= toLevel) {

                    if (rules[ruleIndex] == i) {
                        this.addSkill(rules[ruleIndex + 1]);
                        out[index] = rules[ruleIndex + 1];
                    }

                    i = i + 1;
                    index = index + 1;
                }
            }
            return out;
        }
    }


    /**
     * True when the rule word at index 28 is odd; classes with no rule words have no fixed
     * formation.
     */
    public final boolean hasFixedFormation(int unused1, int unused2) {
        int[] rules = classDefinitions[this.stats[28]];

        if (rules.length > 28 && (rules[28] & 1) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Cuts text every perLine characters, perLine being how many copies of the sample glyph fit in
     * 220 pixels; a 12-wide glyph gives 18, so 40 characters become lines of 18, 18 and 4, and
     * empty text gives no lines. The glyph must be at most 220 wide, or perLine is 0.
     */
    private static String[] wrapText(String text) {
        int perLine = 220 / Display.font.stringWidth("游");

        int rows = text.length() % perLine == 0 ? text.length() / perLine : (text.length() / perLine) + 1;
        String[] lines = new String[rows];
        for (int i = 0; i < rows; i++) {
            if (i < rows - 1) {
                lines[i] = text.substring(i * perLine, ((i + 1) * perLine));
            } else {
                lines[i] = text.substring(i * perLine, text.length());
            }
        }
        return lines;
    }


    /**
     * Splits on '+' and wraps each piece with wrapText. A trailing '+' adds no empty line, while a
     * leading '+' or two in a row give an empty piece that wrapText turns into no rows; "ab+cd"
     * gives "ab" and "cd".
     */
    private String[] splitLines(String text) {
        Vector tmpLines = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '+') {
                stringBuffer.append(text.charAt(i));
            }
            if (text.charAt(i) == '+' || i == text.length() - 1) {
                tmpLines.addElement(stringBuffer.toString());
                stringBuffer = new StringBuffer();
            }
        }


        String[] lines = new String[tmpLines.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) tmpLines.elementAt(i);
        }
        tmpLines.removeAllElements();


        for (int i = 0; i < lines.length; i++) {
            String[] wrapLines = wrapText(lines[i]);

            for (int j = 0; j < wrapLines.length; j++) {
                tmpLines.addElement(wrapLines[j]);
            }
        }


        lines = new String[tmpLines.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) tmpLines.elementAt(i);
        }
        return lines;
    }

    /**
     * Trigger ids in triggerTypes need a confirm key press to start; the rest start on contact.
     */
    private static boolean isInList(int value) {
        for (int i = 0; i < triggerTypes.length; i++) {
            if (triggerTypes[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Distance from start to the first occurrence of value, or 0 when it does not occur.
    private static int indexOf(short[] array, int start, int value) {
        int i = start;
        int distance = 0;
        // Callers add the result to waitCounter, so execution resumes on the marker opcode itself.
        while (i < array.length) {
            if (array[i] == value) {
                return distance;
            }
            distance++;
            i++;
        }
        return 0;
    }


    // Runs the event script of this trigger: each opcode in scriptCodes is followed by its arguments,
    // step is the opcode's length and advance == 0 keeps the script waiting on the current opcode.
    private void stepScript() {
        // State 0: a start needs overlap with the leader and a clear flag bit; keyed triggers also
        // need key 32772 pressed and no other script running. Starting outside battle mode
        // switches the leader to sprite 1, sets alertFlag and battleMode and puts GameScreen in
        // state 6.
        if (this.actionState == 0) {
            int triggered = 0;
            if (BitReader.intersects(this.bounds, leader.zone)) {
                if (isInList(this.dir) && Display.isKeyPressed(32772) && !scriptRunning) {
                    triggered = 1;
                }
                if (!isInList(this.dir)) {
                    triggered = 1;
                }
            }
            if (!BitReader.intersects(this.bounds, leader.zone) || isFlagSet(this.dir) || triggered == 0) {
                return;
            }
            if (!GameScreen.battleMode) {
                leader.setSprite(1);
                leader.alertFlag = true;
                GameScreen.battleMode = true;
                GameScreen.setState(6);
            }
            this.actionState = 1;
            this.lastOp = -1;
            scriptRunning = true;
            this.spawn();
        }
        // Runs opcodes back to back within one frame until one waits (advance 0) or hands over to
        // the UI (running 0), so a run of instant opcodes takes no extra frames.
        int running = 1;
        int step = 1;
        while (running != 0) {
            if (!scriptRunning) {
                scriptRunning = true;
            }
            int advance = 1;
            switch (this.scriptCodes[this.waitCounter]) {
                // A script ends here; the trigger removes itself and frees scriptRunning for
                // other scripts.
                case -1:
                    this.remove(false);
                    scriptRunning = false;
                    advance = 0;
                    break;
                // Opcode 0 (unit, action, facing) runs an action and sets the facing's low bits,
                // -1 keeping the old ones; for the leader, facings 20–27 switch to sprite 9 and
                // others restore sprite 1.
                case 0: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        int facing = unit.dir & 3;
                        unit.executeAction(this.scriptCodes[this.waitCounter + 2]);
                        if (this.scriptCodes[this.waitCounter + 3] >= 0) {
                            if (this.scriptCodes[this.waitCounter + 1] == 0 && this.scriptCodes[this.waitCounter + 3] >= 20 && this.scriptCodes[this.waitCounter + 3] <= 27) {
                                leader.setSprite(9);
                                leader.alertFlag = false;
                            } else if (this.scriptCodes[this.waitCounter + 1] == 0 && !leader.alertFlag) {
                                leader.setSprite(1);
                                leader.alertFlag = true;
                            }
                            unit.setAnimation((unit.dir & ~3) + this.scriptCodes[this.waitCounter + 3], 15);
                        } else {
                            unit.setAnimation((unit.dir & ~3) + facing, 15);
                        }
                    }
                    step = 4;
                    break;
                }
                // Waits until waitTicks reaches the argument; waitTicks restarts only when the
                // previous opcode was not also 1, so two waits in a row share one count.
                case 1:
                    if (this.lastOp != 1) {
                        this.waitTicks = 0;
                    }
                    if (this.waitTicks < this.scriptCodes[this.waitCounter + 1]) {
                        advance = 0;
                    }
                    step = 2;
                    break;
                case 3: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.setPosition(this.scriptCodes[this.waitCounter + 2], this.scriptCodes[this.waitCounter + 3], true);
                    }
                    step = 4;
                    break;
                }
                // Opcodes 5, 9, 16, 20, 24, 1010 and 1021 advance but end the loop, so the script
                // resumes on a later frame.
                case 5:
                    GameScreen.startDialog(this.scriptCodes[this.waitCounter + 1]);
                    running = 0;
                    step = 2;
                    break;
                case 6:
                    // Writes a whole flag byte, unlike opcodes 25 and 1028, which set single bits.
                    flags[this.scriptCodes[this.waitCounter + 1]] = (byte) this.scriptCodes[this.waitCounter + 2];
                    step = 3;
                    break;
                case 7: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.selectUnit();
                    }
                    // The group for the next startBattle comes from the third argument.
                    pendingGroup = this.scriptCodes[this.waitCounter + 3];
                    step = 4;
                    break;
                }
                case 8:
                    // Waits while GameScreen is busy or has a pending event.
                    if (GameScreen.busy || GameScreen.pendingEvent >= 0) {
                        advance = 0;
                    }
                    step = 1;
                    break;
                case 9: {
                    short taskId = this.scriptCodes[this.waitCounter + 1];
                    // flags[127] counts tasks added by scripts.
                    flags[127]++;
                    taskList.addElement(new Integer(taskId));
                    GameScreen.announceTask(taskId);
                    running = 0;
                    step = 2;
                    break;
                }
                case 10: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        // Opcodes 10 and 11 walk a unit along one axis: within one step of the
                        // goal it snaps there, otherwise a stopped unit starts action 10 facing
                        // the goal and the script waits. For example posX 100 heading to 40 with
                        // dx -3 waits until posX is 42, then snaps to 40.
                        if (Math.abs(unit.posX - this.scriptCodes[this.waitCounter + 2]) <= Math.abs(unit.dx)) {
                            unit.setPosition(this.scriptCodes[this.waitCounter + 2], unit.posY, true);
                        } else {
                            if (unit.dx == 0) {
                                unit.executeAction(10);
                                unit.setAnimation(unit.dir + (unit.posX > this.scriptCodes[this.waitCounter + 2] ? 0 : 1), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 3;
                    break;
                }
                case 11: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        if (Math.abs(unit.posY - this.scriptCodes[this.waitCounter + 2]) <= Math.abs(unit.dy)) {
                            unit.setPosition(unit.posX, this.scriptCodes[this.waitCounter + 2], true);
                        } else {
                            if (unit.dy == 0) {
                                unit.executeAction(10);
                                unit.setAnimation(unit.dir + (unit.posY > this.scriptCodes[this.waitCounter + 2] ? 3 : 2), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 3;
                    break;
                }
                case 12:
                    // Opcode 12 detaches the camera and starts a pan of the given steps; opcodes
                    // 13 and 21 then wait for panRemaining to reach 0.
                    Camera.focusTarget = null;
                    Camera.panSteps = this.scriptCodes[this.waitCounter + 1];
                    Camera.panRemaining = this.scriptCodes[this.waitCounter + 1];
                    step = 2;
                    break;
                case 13:
                    Camera.setCenter(this.scriptCodes[this.waitCounter + 1], this.scriptCodes[this.waitCounter + 2]);
                    if (Camera.panRemaining > 0) {
                        advance = 0;
                    }
                    step = 3;
                    break;
                case 14:
                    Camera.focusTarget = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    step = 2;
                    break;
                case 15: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    // Adds a unit to a group; when the group holds three, each member that is not
                    // type 0, type 1 or the joining type is swapped out through leaveGroup and
                    // joinGroup.
                    BattleUnit[] group = unitGroups[this.scriptCodes[this.waitCounter + 2]];
                    int count = 0;
                    for (int i = 0; i < group.length; i++) {
                        if (group[i] != null) {
                            count++;
                        }
                    }
                    if (count < 3) {
                        unit.joinGroup(this.scriptCodes[this.waitCounter + 2]);
                    } else if (count == 3) {
                        for (int i = 0; i < group.length; i++) {
                            if (group[i].type != 0 && group[i].type != 1 && group[i].type != unit.type) {
                                group[i].leaveGroup(this.scriptCodes[this.waitCounter + 2]);
                                unit.joinGroup(this.scriptCodes[this.waitCounter + 2]);
                            }
                        }
                    }
                    step = 3;
                    break;
                }
                case 16:
                    GameScreen.showMessage(GameScreen.messages[this.scriptCodes[this.waitCounter + 1]]);
                    running = 0;
                    step = 2;
                    break;
                case 17: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.useExit();
                    }
                    step = 2;
                    break;
                }
                case 18: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.leaveGroup(this.scriptCodes[this.waitCounter + 2]);
                    }
                    step = 3;
                    break;
                }
                case 19:
                    Camera.transition(this.scriptCodes[this.waitCounter + 1]);
                    step = 2;
                    break;
                case 20:
                    // Autosave into slot 3: party, tasks, slot info, settings, slot data and
                    // SaveData are all written before the message is shown.
                    saveProgress(GameScreen.saveNames[3], 2);
                    saveTasks(GameScreen.saveNames[3]);
                    GameScreen.saveInfos[3] = GameScreen.buildSaveInfo();
                    GameScreen.saveSettings();
                    GameScreen.saveSlotData(GameScreen.saveNames[3]);
                    SaveData.save();
                    GameScreen.showMessage("自动保存游戏完成");
                    running = 0;
                    step = 1;
                    break;
                case 21: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        Camera.setCenter(unit.posX, unit.posY);
                        if (Camera.panRemaining > 0) {
                            advance = 0;
                        }
                    }
                    step = 2;
                    break;
                }
                case 22: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.waitTime = this.scriptCodes[this.waitCounter + 2];
                    }
                    step = 3;
                    break;
                }
                case 23: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.setPath(this.scriptCodes[this.waitCounter + 2], this.scriptCodes[this.waitCounter + 3], this.scriptCodes[this.waitCounter + 4], this.scriptCodes[this.waitCounter + 5]);
                    }
                    step = 6;
                    break;
                }
                case 24:
                    // Argument 1 selects gold when 0, floored at 0, or an item id otherwise; a
                    // message with the amount is shown for a gain or a loss and none for 0.
                    if (this.scriptCodes[this.waitCounter + 1] == 0) {
                        short amount = this.scriptCodes[this.waitCounter + 2];
                        if ((gold += amount) < 0) {
                            gold = 0;
                        }
                        if (this.scriptCodes[this.waitCounter + 2] > 0) {
                            GameScreen.showMessage("获得" + this.scriptCodes[this.waitCounter + 2] + "两");
                        } else if (this.scriptCodes[this.waitCounter + 2] < 0) {
                            GameScreen.showMessage("失去" + (-this.scriptCodes[this.waitCounter + 2]) + "两");
                        }
                    } else {
                        addItemCount(this.scriptCodes[this.waitCounter + 1], this.scriptCodes[this.waitCounter + 2]);
                        if (this.scriptCodes[this.waitCounter + 2] > 0) {
                            GameScreen.showMessage("获得" + GameScreen.getItemName(this.scriptCodes[this.waitCounter + 1] * 12) + "*" + this.scriptCodes[this.waitCounter + 2]);
                        } else if (this.scriptCodes[this.waitCounter + 2] < 0) {
                            GameScreen.showMessage("失去" + GameScreen.getItemName(this.scriptCodes[this.waitCounter + 1] * 12) + "*" + (-this.scriptCodes[this.waitCounter + 2]));
                        }
                    }
                    running = 0;
                    step = 3;
                    break;
                case 25:
                    setFlag(this.scriptCodes[this.waitCounter + 1], this.scriptCodes[this.waitCounter + 2]);
                    step = 3;
                    break;
                case 26:
                    // Ends the run without removing the trigger: state and position return to 0,
                    // so it can start again on contact while its flag bit stays clear.
                    this.actionState = 0;
                    this.waitCounter = 0;
                    scriptRunning = false;
                    advance = 0;
                    this.counter = 0;
                    break;
                case 27: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    if (unit != null) {
                        // Positive and negative arguments both set the level to the absolute
                        // value; spawnUnit reloads the class values and refills rows, and only
                        // units with isScripted adjust skills for the change from oldLevel.
                        int oldLevel = unit.stats[0];
                        if (this.scriptCodes[this.waitCounter + 2] > 0) {
                            unit.spawnUnit(unit.stats[28], this.scriptCodes[this.waitCounter + 2]);
                            if (unit.isScripted) {
                                unit.adjustSkills(this.scriptCodes[this.waitCounter + 2], oldLevel);
                            }
                        } else {
                            int level = -this.scriptCodes[this.waitCounter + 2];
                            unit.spawnUnit(unit.stats[28], level);
                            if (unit.isScripted) {
                                unit.adjustSkills(level, oldLevel);
                            }
                        }
                    }
                    step = 3;
                    break;
                }
                case 28: {
                    BattleUnit unit;
                    // Timed move (unit, x, y, ticks, animation): the first frame sets speed to the
                    // distance shifted left by 8 over ticks, later frames count down and snap to
                    // the goal at zero; 60 across 30 ticks gives speed 512. A missing unit or
                    // ticks of 0 or less skip the move.
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null && this.scriptCodes[this.waitCounter + 4] > 0) {
                        if (this.stepTimer == 0) {
                            this.stepTimer = this.scriptCodes[this.waitCounter + 4];
                            unit.executeAction(10);
                            unit.setAnimation(this.scriptCodes[this.waitCounter + 5], 15);
                            unit.setSpeedX((this.scriptCodes[this.waitCounter + 2] - unit.posX << 8) / this.stepTimer);
                            unit.setSpeedY((this.scriptCodes[this.waitCounter + 3] - unit.posY << 8) / this.stepTimer);
                            advance = 0;
                        } else if (--this.stepTimer == 0) {
                            unit.setPosition(this.scriptCodes[this.waitCounter + 2], this.scriptCodes[this.waitCounter + 3], true);
                        } else {
                            advance = 0;
                        }
                    }
                    step = 6;
                    break;
                }
                case 29:
                    ((BattleUnit) find(this.scriptCodes[this.waitCounter + 1])).addSkill(this.scriptCodes[this.waitCounter + 2]);
                    step = 3;
                    break;
                case 30: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.shown = this.scriptCodes[this.waitCounter + 2] > 0;
                    }
                    step = 3;
                    break;
                }
                case 31: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null && targetUnit != null) {
                        cursor.shown = true;
                        cursor.setAnimation(this.scriptCodes[this.waitCounter + 2], 1024);
                        cursor.setPosition(targetUnit.posX, targetUnit.posY, false);
                    }
                    step = 3;
                    break;
                }
                case 32:
                    GameScreen.portraitShown = true;
                    // -1 clears the portrait; dialog text goes through splitLines and dialogY
                    // starts at the screen height.
                    if (this.scriptCodes[this.waitCounter + 1] != -1) {
                        GameScreen.portrait = Display.loadImage(effectTable[this.scriptCodes[this.waitCounter + 1]]);
                    } else {
                        GameScreen.portrait = null;
                    }
                    GameScreen.portraitSide = this.scriptCodes[this.waitCounter + 3];
                    GameScreen.dialogLines = splitLines(scriptTexts[this.scriptCodes[this.waitCounter + 2]]);
                    GameScreen.dialogY = Display.height;
                    step = 4;
                    break;
                // Removes the first matching skill id from the leader's list, then packs the
                // remaining nonzero ids to the front so addSkill's append at stats[29] stays
                // consistent.
                case 34: {
                    for (int i = 0; i < 24; i++) {
                        if (this.scriptCodes[this.waitCounter + 1] == leader.stats[i + 30]) {
                            leader.stats[i + 30] = 0;
                            leader.stats[29]--;
                            break;
                        }
                    }
                    int[] remaining = new int[24];
                    int count = 0;
                    for (int i = 0; i < 24; i++) {
                        if (leader.stats[i + 30] != 0) {
                            remaining[count++] = leader.stats[i + 30];
                            leader.stats[i + 30] = 0;
                        }
                    }
                    if (count > 0) {
                        for (int i = 0; i < 24; i++) {
                            leader.stats[i + 30] = remaining[i];
                        }
                    }
                    step = 2;
                    break;
                }
                case 35:
                    // Bumps the leader's task counters through addTaskProgress.
                    leader.addTaskProgress(this.scriptCodes[this.waitCounter + 1]);
                    step = 3;
                    break;
                case 36: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    // Opcodes 36 and 37 move along one axis to another unit's position plus an
                    // offset, snapping and waiting like opcodes 10 and 11.
                    int destY = ((BattleUnit) find(this.scriptCodes[this.waitCounter + 2])).posY + this.scriptCodes[this.waitCounter + 3];
                    if (unit != null) {
                        if (Math.abs(unit.posY - destY) <= Math.abs(unit.dy)) {
                            unit.setPosition(unit.posX, destY, true);
                        } else {
                            if (unit.dy == 0) {
                                unit.executeAction(10);
                                unit.setAnimation(unit.dir + (unit.posY > destY ? 3 : 2), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 4;
                    break;
                }
                case 37: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    int destX = ((BattleUnit) find(this.scriptCodes[this.waitCounter + 2])).posX + this.scriptCodes[this.waitCounter + 3];
                    if (unit != null) {
                        if (Math.abs(unit.posX - destX) <= Math.abs(unit.dx)) {
                            unit.setPosition(destX, unit.posY, true);
                        } else {
                            if (unit.dx == 0) {
                                unit.executeAction(10);
                                unit.setAnimation(unit.dir + (unit.posX > destX ? 0 : 1), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 4;
                    break;
                }
                case 38: {
                    short r = this.scriptCodes[this.waitCounter + 1];
                    short g = this.scriptCodes[this.waitCounter + 2];
                    short b = this.scriptCodes[this.waitCounter + 3];
                    // Packs the three arguments into one RGB int; for example 16, 32, 48 gives
                    // 1056816.
                    Camera.tintColor = packColor(r, g, b);
                    Camera.setTint(packColor(r, g, b));
                    step = 4;
                    break;
                }
                case 39:
                    Camera.snap();
                    step = 1;
                    break;
                case 40:
                    Camera.fadeIn();
                    step = 1;
                    break;
                case 41:
                    Camera.lock();
                    step = 1;
                    break;
                case 42:
                    GameScreen.setState(14);
                    // Switches GameScreen to state 14 and stores the argument in pendingLevel.
                    pendingLevel = this.scriptCodes[this.waitCounter + 1];
                    step = 2;
                    break;
                case 43:
                    Camera.fadeOut();
                    step = 1;
                    break;
                case 44:
                    Camera.unlock();
                    step = 1;
                    break;
                case 1001: {
                    int skip = 0;
                    // Opcode 1001 (item, comparison, value) guards a block ending at marker 1003:
                    // comparison 61 tests ==, 62 tests > and 60 tests <. True steps 4 into the
                    // block; false jumps onto the 1003 marker, which then steps 1.
                    if (this.scriptCodes[this.waitCounter + 2] == 61) {
                        if (getItemCount(this.scriptCodes[this.waitCounter + 1]) == this.scriptCodes[this.waitCounter + 3]) {
                            skip = 4;
                        } else {
                            for (int pos = this.waitCounter; this.scriptCodes[pos] != 1003; pos++) {
                                skip++;
                            }
                        }
                    }
                    if (this.scriptCodes[this.waitCounter + 2] == 62) {
                        if (getItemCount(this.scriptCodes[this.waitCounter + 1]) > this.scriptCodes[this.waitCounter + 3]) {
                            skip = 4;
                        } else {
                            for (int pos = this.waitCounter; this.scriptCodes[pos] != 1003; pos++) {
                                skip++;
                            }
                        }
                    }
                    if (this.scriptCodes[this.waitCounter + 2] == 60) {
                        if (getItemCount(this.scriptCodes[this.waitCounter + 1]) < this.scriptCodes[this.waitCounter + 3]) {
                            skip = 4;
                        } else {
                            for (int pos = this.waitCounter; this.scriptCodes[pos] != 1003; pos++) {
                                skip++;
                            }
                        }
                    }
                    step = skip;
                    break;
                }
                case 1002: {
                    // Opcodes 1002 and 1008 do the same for extFlags with equality only, ending at
                    // marker 1004.
                    int skip = 0;
                    if (this.scriptCodes[this.waitCounter + 2] == 61) {
                        if (extFlags[this.scriptCodes[this.waitCounter + 1]] == this.scriptCodes[this.waitCounter + 3]) {
                            skip = 4;
                        } else {
                            for (int pos = this.waitCounter; this.scriptCodes[pos] != 1004; pos++) {
                                skip++;
                            }
                        }
                    }
                    step = skip;
                    break;
                }
                case 1003:
                    step = 1;
                    break;
                case 1004:
                    step = 1;
                    break;
                case 1005:
                    GameScreen.inputLocked = true;
                    step = 1;
                    break;
                case 1006:
                    GameScreen.inputLocked = false;
                    step = 1;
                    break;
                case 1007: {
                    short index = this.scriptCodes[this.waitCounter + 1];
                    byte value = (byte) this.scriptCodes[this.waitCounter + 2];
                    extFlags[index] = value;
                    step = 3;
                    break;
                }
                case 1008: {
                    int skip = 0;
                    if (this.scriptCodes[this.waitCounter + 2] == 61) {
                        if (extFlags[this.scriptCodes[this.waitCounter + 1]] == this.scriptCodes[this.waitCounter + 3]) {
                            skip = 4;
                        } else {
                            for (int pos = this.waitCounter; this.scriptCodes[pos] != 1004; pos++) {
                                skip++;
                            }
                        }
                    }
                    step = skip;
                    break;
                }
                case 1009:
                    step = 1;
                    break;
                case 1010:
                    GameScreen.showChoice(GameScreen.messages[this.scriptCodes[this.waitCounter + 1]], GameScreen.messages[this.scriptCodes[this.waitCounter + 2]], GameScreen.messages[this.scriptCodes[this.waitCounter + 3]]);
                    running = 0;
                    step = 4;
                    break;
                case 1011: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    BattleUnit other;
                    if ((other = (BattleUnit) find(this.scriptCodes[this.waitCounter + 2])) != null && unit != null) {
                        unit.faceTarget(other);
                    }
                    step = 3;
                    break;
                }
                case 1012:
                    ((BattleUnit) find(this.scriptCodes[this.waitCounter + 1])).resetMotion();
                    step = 2;
                    break;
                case 1013: {
                    step = 0;
                    BattleUnit unit;
                    // Continues into the block only when the unit is within 50 of the leader,
                    // otherwise jumps to marker 1014.
                    if (BitReader.distance((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])).posX - leader.posX, unit.posY - leader.posY) < 50) {
                        step = 2;
                        break;
                    }
                    for (int pos = this.waitCounter; this.scriptCodes[pos] != 1014; pos++) {
                        step++;
                    }
                    break;
                }
                case 1014:
                    step = 1;
                    break;
                case 1015:
                    removeTaskById(this.scriptCodes[this.waitCounter + 1]);
                    step = 2;
                    break;
                case 1016:
                    // If/else on gameMode 0: true continues into the first part and sets
                    // waitingForEvent, so reaching 1026 jumps to 1027 past the else part; false
                    // jumps straight to 1026, which then steps into the else part.
                    if (GameScreen.gameMode == 0) {
                        step = 1;
                        waitingForEvent = true;
                        break;
                    }
                    step = indexOf(this.scriptCodes, this.waitCounter, 1026);
                    waitingForEvent = false;
                    break;
                case 1017:
                    GameScreen.cinematic = true;
                    step = 1;
                    break;
                case 1018:
                    GameScreen.cinematic = false;
                    step = 1;
                    break;
                case 1019:
                    GameScreen.overlayShown = true;
                    step = 1;
                    break;
                case 1020:
                    GameScreen.overlayImage = null;
                    GameScreen.overlayShown = false;
                    step = 1;
                    break;
                case 1021:
                    GameScreen.showMessage("得到经验:" + this.scriptCodes[this.waitCounter + 1]);
                    for (int i = 0; i < unitGroups[0].length; i++) {
                        if (unitGroups[0][i] != null) {
                            unitGroups[0][i].gainExperience(this.scriptCodes[this.waitCounter + 1]);
                        }
                    }
                    running = 0;
                    step = 2;
                    break;
                case 1022:
                    for (int i = 0; i < groupSizes[0]; i++) {
                        BattleUnit unit;
                        if ((unit = unitGroups[0][i]) != null) {
                            unit.addStat(8, unit.stats[9]);
                            unit.addStat(13, unit.stats[14]);
                        }
                    }
                    step = 1;
                    break;
                case 1023:
                    SaveData.selection = this.scriptCodes[this.waitCounter + 1];
                    GameScreen.setState(18);
                    step = 2;
                    break;
                case 1024:
                    if (GameScreen.state == 18) {
                        advance = 0;
                    }
                    SaveData.done = true;
                    step = 1;
                    break;
                case 1025:
                    SaveData.selection = this.scriptCodes[this.waitCounter + 2];
                    GameScreen.setState(18);
                    step = 3;
                    break;
                case 1026:
                    if (waitingForEvent) {
                        waitingForEvent = false;
                        step = indexOf(this.scriptCodes, this.waitCounter, 1027);
                        break;
                    }
                    step = 1;
                    break;
                case 1027:
                    waitingForEvent = false;
                    step = 1;
                    break;
                case 1028:
                    for (int bit = this.scriptCodes[this.waitCounter + 1]; bit <= this.scriptCodes[this.waitCounter + 2]; bit++) {
                        setFlag(bit, this.scriptCodes[this.waitCounter + 3]);
                    }
                    step = 4;
                    break;
                case 1029:
                    // Same if/else shape on SaveData.confirmed with markers 1030 and 1031; 1031
                    // also clears confirmed.
                    if (SaveData.confirmed) {
                        step = 1;
                        break;
                    }
                    step = indexOf(this.scriptCodes, this.waitCounter, 1030);
                    break;
                case 1030:
                    if (SaveData.confirmed) {
                        step = indexOf(this.scriptCodes, this.waitCounter, 1031);
                        break;
                    }
                    step = 1;
                    break;
                case 1031:
                    SaveData.confirmed = false;
                    step = 1;
                    break;
                case 1032:
                    speedMultiplier = 2;
                    step = 1;
                    break;
                case 1033:
                    // Gold test against the argument: codes 60 and 61 both test gold < amount and
                    // 62 tests gold > amount. True enters the block and sets waitingForGold so
                    // 1034 jumps to 1035; false jumps to 1034, which steps into the else part.
                    switch (this.scriptCodes[this.waitCounter + 1]) {
                        case 60:
                            if (gold < this.scriptCodes[this.waitCounter + 2]) {
                                step = 3;
                                waitingForGold = true;
                                break;
                            }
                            step = indexOf(this.scriptCodes, this.waitCounter, 1034);
                            waitingForGold = false;
                            break;
                        case 61:
                            if (gold < this.scriptCodes[this.waitCounter + 2]) {
                                step = 3;
                                waitingForGold = true;
                                break;
                            }
                            step = indexOf(this.scriptCodes, this.waitCounter, 1034);
                            waitingForGold = false;
                            break;
                        case 62:
                            if (gold > this.scriptCodes[this.waitCounter + 2]) {
                                step = 3;
                                waitingForGold = true;
                                break;
                            }
                            step = indexOf(this.scriptCodes, this.waitCounter, 1034);
                            waitingForGold = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1034:
                    if (waitingForGold) {
                        step = indexOf(this.scriptCodes, this.waitCounter, 1035);
                        break;
                    }
                    step = 1;
                    break;
                case 1035:
                    waitingForGold = false;
                    step = 1;
                    break;
                case 1036:
                    // An unlockState of -1 becomes 0 before SaveData is saved.
                    if (GameScreen.unlockState == -1) {
                        GameScreen.unlockState = 0;
                    }
                    SaveData.save();
                    step = 1;
                    break;
                case 1037: {
                    BattleUnit unit;
                    (unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])).setStat(this.scriptCodes[this.waitCounter + 2], this.scriptCodes[this.waitCounter + 3]);
                    // Sets one stat and recomputes with keepCurrent false, so every row is
                    // refilled to its max.
                    unit.recalcStats(false, true);
                    step = 4;
                    break;
                }
                case 1038: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    // Copies the whole stats array, all 54 values, into a savedStats slot.
                    short slot = this.scriptCodes[this.waitCounter + 1];
                    int[] source = unit.stats;
                    if (source != null) {
                        System.arraycopy(source, 0, savedStats[slot - 1], 0, source.length);
                    }
                    step = 2;
                    break;
                }
                // Restores a snapshot except for stats 5..7, then recomputes derived values,
                // keeping the current values of the first two rows.
                case 1039: {
                    BattleUnit unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1]);
                    int[] saved = savedStats[this.scriptCodes[this.waitCounter + 2] - 1];
                    if (saved != null) {
                        for (int i = 0; i < saved.length; i++) {
                            if (i != 5 && i != 6 && i != 7) {
                                unit.stats[i] = saved[i];
                            }
                        }
                    }
                    unit.recalcStats(true, true);
                    step = 3;
                    break;
                }
                case 1040:
                    Camera.transition(this.scriptCodes[this.waitCounter + 1]);
                    step = 2;
                    break;
                case 1041:
                    // If/else on unlockState 1 with markers 1042 and 1043.
                    if (GameScreen.unlockState == 1) {
                        step = 1;
                        break;
                    }
                    step = indexOf(this.scriptCodes, this.waitCounter, 1042);
                    break;
                case 1042:
                    if (GameScreen.unlockState == 1) {
                        step = indexOf(this.scriptCodes, this.waitCounter, 1043);
                        break;
                    }
                    step = 1;
                    break;
                case 1043:
                    step = 1;
                    break;
                case 1044:
                    // The switch becomes true when the argument is 0, and SaveData is saved at
                    // once.
                    SaveData.switches[this.scriptCodes[this.waitCounter + 1]] = this.scriptCodes[this.waitCounter + 2] == 0;
                    SaveData.save();
                    step = 3;
                    break;
                case 1045:
                    // If/else on a SaveData switch; opcodes 1045 and 1046 carry the switch index,
                    // hence a step of 2.
                    if (SaveData.switches[this.scriptCodes[this.waitCounter + 1]]) {
                        step = 2;
                        break;
                    }
                    step = indexOf(this.scriptCodes, this.waitCounter, 1046);
                    break;
                case 1046:
                    if (SaveData.switches[this.scriptCodes[this.waitCounter + 1]]) {
                        step = indexOf(this.scriptCodes, this.waitCounter, 1047);
                        break;
                    }
                    step = 2;
                    break;
                case 1047:
                    step = 1;
                    break;
                case 1048:
                    // Unconditional jump to the first later occurrence of the marker given as
                    // argument.
                    step = indexOf(this.scriptCodes, this.waitCounter, this.scriptCodes[this.waitCounter + 1]);
                    break;
                case 1049:
                    // When registered the block runs, otherwise the script jumps to marker 1050
                    // past it.
                    if (GameScreen.registered) {
                        step = 1;
                        break;
                    }
                    step = indexOf(this.scriptCodes, this.waitCounter, 1050);
                    break;
                case 1050:
                    step = 1;
                    break;
                case 1051: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.selectUnit();
                    }
                    // Like opcode 7 but also marks the next battle as a boss battle.
                    GameScreen.bossBattle = true;
                    pendingGroup = this.scriptCodes[this.waitCounter + 3];
                    step = 4;
                    break;
                }
                case 1052:
                    walkEnabled = true;
                    step = 1;
                    break;
                case 1053:
                    walkEnabled = false;
                    step = 1;
                    break;
                case 1054:
                    GameScreen.captionShown = true;
                    // Caption text goes through splitLines; opcode 1055 hides it and resets offset
                    // and speed.
                    GameScreen.dialogLines = splitLines(scriptTexts[this.scriptCodes[this.waitCounter + 1]]);
                    GameScreen.captionSpeed = this.scriptCodes[this.waitCounter + 2];
                    step = 3;
                    break;
                case 1055:
                    GameScreen.captionShown = false;
                    GameScreen.captionOffset = 0;
                    GameScreen.captionSpeed = 1;
                    step = 1;
                    break;
                // Creates an animation from arguments 2..5 and tags it with argument 1; clearGroup
                // later hides rather than removes enemies with a non-negative tag.
                case 1056:
                    ((BattleUnit) createAnimation(this.scriptCodes[this.waitCounter + 2], this.scriptCodes[this.waitCounter + 3], this.scriptCodes[this.waitCounter + 4], this.scriptCodes[this.waitCounter + 5])).tag = this.scriptCodes[this.waitCounter + 1];
                    step = 6;
                    break;
                case 1057: {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) find(this.scriptCodes[this.waitCounter + 1])) != null) {
                        unit.remove(false);
                    }
                    step = 2;
                    break;
                }
                case 1058:
                    // Skips unconditionally to marker 1059.
                    step = indexOf(this.scriptCodes, this.waitCounter, 1059);
                    break;
                case 1059:
                    step = 1;
                    break;
                case 1060:
                    GameScreen.saveAllowed = false;
                    step = 1;
                    break;
                default:
                    break;
            }
            // lastOp is recorded even for a waiting opcode. Advancing adds step to the position
            // and zeroes stepTimer so the next timed move starts fresh; waiting ends this frame's
            // run on the same opcode.
            this.lastOp = this.scriptCodes[this.waitCounter];
            if (advance != 0) {
                this.waitCounter += step;
                this.stepTimer = 0;
                continue;
            }
            running = 0;
        }
    }


    /**
     * Removes entries equal to id, comparing through each element's string form.
     */
    private static void removeTaskById(int id) {
        for (int i = 0; i < taskList.size(); i++) {
            int taskId = Integer.parseInt(taskList.elementAt(i).toString());
            if (id == taskId) {
                taskList.removeElementAt(i);
            }
        }
    }

    /**
     * Marks the chest byte flags[32 + dir] so reset removes this unit later, then pays out
     * chestRewards[dir]: a negative entry gives -entry × 5 gold, for example -20 gives 100,
     * otherwise one of that item.
     */
    public static void grantReward(BattleUnit unit) {
        int dir = unit.dir;
        flags[32 + dir] = 1;
        short item = chestRewards[dir];
        if (item < 0) {
            int reward = -item * 5;
            gold += reward;
            GameScreen.showMessage("获得:" + reward + "两");
        } else {
            addItemCount(item, 1);
            GameScreen.showMessage("获得:" + GameScreen.getItemName(item * 12));
        }
        unit.setAnimation(92, 0);
    }


    /**
     * Zeroes every flag byte and extFlags entry, which clears all bit flags too.
     */
    public static void clearFlags() {
        for (int i = 0; i < 128; i++) {
            flags[i] = 0;
        }
        for (int i = 0; i < extFlags.length; i++) {
            extFlags[i] = 0;

        }
    }


    /**
     * Bit n maps to byte n >> 3 and bit n & 7, so bit 21 is mask 32 in byte 2; bits 0..1023 fit
     * the 128 bytes.
     */
    private static void setFlag(int bit, int value) {
        int offset = bit & 7;
        bit = (bit - offset) >> 3;
        int mask = 1 << offset;
        if (value == 0) {
            flags[bit] &= ~mask;
        } else {
            flags[bit] = (byte) (flags[bit] | mask);
        }
    }


    /**
     * Same mapping as setFlag; triggers test their dir here to skip scripts whose bit is set.
     */
    private static boolean isFlagSet(int bit) {
        int offset = bit & 7;
        bit = (bit - offset) >> 3;
        int mask = 1 << offset;
        if ((flags[bit] & mask) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Components are not masked, so each must be in 0..255 to stay within its byte.
     */
    private static int packColor(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }


}
