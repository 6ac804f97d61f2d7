import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int tickCount = 0;
    int scrollY = 0;
    int[][] frameTable;
    int frameCount = 0;
    byte[][] tileData;
    int timer = 0;
    int battleTickD = 0;
    int choice;
    int countersA = 0;
    int bonusA2 = 0;
    int bgDataLen = 0;
    int bonusA4 = 0;
    Image backgroundImage;
    byte attackFlag2;
    byte flagB;
    byte actionState2;
    int pauseTimer;
    int crashFlag;
    int cursorFrame;
    int delayFrames;
    int fadeMode;
    short countdownA2;
    byte comboCount2 = 0;
    short bgmVolume;
    byte playerSide2;
    byte accelX;
    byte pauseFlag;
    byte jumpFlag;
    byte aiTarget;
    Random random = new Random();
    int cursorDelay;
    int cameraY;
    String currentTitle = "";
    int[][] distanceTable = new int[2][6];
    int[] dirTable = new int[7];
    int attackFlag;
    FighterState player2 = new FighterState(this);
    FighterState player;
    FighterActor activeEffect;
    FighterActor activeEffect2;
    FighterState attacker;
    byte aiWeight;
    short velocityX2 = 0;
    short velocityY = 0;
    short keyMaskD = 0;
    short aiStep = 0;
    short keyMaskO = 0;
    byte[] frameData2;
    byte continueFlag;
    int animIndex2 = 0;
    byte accelStep = 0;
    byte[][] stageDataA;
    byte[][] stageDataB;
    byte[][] stageDataC;
    byte[][] stageDataD;
    byte[][] stageDataE;
    byte[][] stageDataF;
    byte[][] stageDataG;
    byte[][] stageDataH;
    byte[][] stageDataI;
    byte[][] stageDataJ;
    byte[][] stageDataK;
    byte[][] miscBytes;
    int[] frameTimes;
    FrameAnimator[][] stageCells;
    short[] shortsB;
    short[] moveTable;
    byte[] bytesK;
    int dialogCounter = 0;
    int lastMove2 = -1;
    int cursorIndex;
    int pendingAction;
    int fightTimer;
    int imageIdB;
    int animTicks;
    int animFrame;
    int attackCount;
    int bonusTime;
    byte blockTimer;
    int hitFlag;
    int imageCount;
    int textOffset;
    int fontWidth;
    int beatTotal = 0;

    private void cancelCurrentAction() {
        FighterState player2 = this.player;
        // Leaving a sub sequence clears all its state and sets scriptRestart. The main cursor goes
        // back to 1 only when the sub sequence was not entered through startWait or tryStartMove.
        // With no sub sequence active, jumpToStart runs instead.
        if (player2.subLevel != 0) {
            player2.subCounter = 0;
            player2.subTimer = 0;
            player2.subIndex = 0;
            player2.subLevel = 0;
            player2.subFlag = 0;
            player2.subMode = 0;
            player2.scriptRestart = 1;
            if (player2.subFromWait == 0) {
                player2.mainCursor = 1;
            }
            // Cleared after the test so the next sub sequence starts without the flag.
            player2.subFromWait = 0;
            this.continueFlag = 1;
        } else {
            jumpToStart();
        }
    }

    private void processPendingAction() {
        if (testBit(this.frameTimes) != 0) {
            enterSubOrLoad();
        } else {
            cancelCurrentAction();
        }
    }

    private void markBusy() {
        this.player.busyTimer = 1;
        this.continueFlag = (byte) 1;
    }

    private void setModeAttack() {
        this.player.aiMode = (byte) 1;
        readRandomOffset();
    }

    private void setModeDefend() {
        this.player.aiMode = (byte) 0;
        readRandomOffset();
    }

    private void setModeRetreat() {
        this.player.aiMode = (byte) 2;
        readRandomOffset();
    }

    private void handleOpcodeCommand() {
        FighterState player2 = this.player;
        int value = readByte();
        if (value == 8) {
            player2.commandFlag = (byte) 1;
            readCommand(value);
        } else if ((byte) (value - 8) < 0) {
            runCommand(value);
        } else {
            handleEndOfTurn();
        }
    }

    private void handleEndOfTurn() {
        // Marker 148 is sought only when stunTime and guardTime are both zero; continueFlag is set
        // either way.
        if (this.player.fighterState.stunTime == 0 && this.player.fighterState.guardTime == 0) {
            seekOpcode(148);
        }
        this.continueFlag = (byte) 1;
    }

    private void skipStepP() {
        this.continueFlag = (byte) 1;
    }

    private void setFlagX() {
        this.player.holdFlag = (byte) 1;
        this.continueFlag = (byte) 1;
    }

    private void tryMoveNext() {
        FighterState player2 = this.player;
        int[] iArr = this.frameTimes;
        // Same as tryStartMove except that subFromWait stays clear, so cancelCurrentAction later
        // resets mainCursor to 1.
        if (player2.subLevel != 0 || testBit(iArr) == 0) {
            this.continueFlag = (byte) 1;
        } else {
            enterSubSequence();
        }
    }

    private void startWait() {
        FighterState player2 = this.player;
        // A running sub sequence is never nested. Otherwise this enters without the testBit check
        // that tryStartMove uses.
        if (player2.subLevel != 0) {
            this.continueFlag = (byte) 1;
            return;
        }
        player2.subFromWait = (byte) 1;
        enterSubSequence();
    }

    private void tryStartMove() {
        FighterState player2 = this.player;
        int[] iArr = this.frameTimes;
        if (player2.subLevel != 0 || testBit(iArr) == 0) {
            this.continueFlag = (byte) 1;
            return;
        }
        player2.subFromWait = (byte) 1;
        enterSubSequence();
    }

    private void compareLessJump() {
        // Both sides are compared unsigned: distanceX as 0..65535 and the operand as 0..255.
        // Execution falls through only when distanceX is below the operand; otherwise it skips to
        // marker 160.
        if ((this.player.distanceX & 65535) >= (readByte() & 255)) {
            seekOpcode(160);
        }
        this.continueFlag = (byte) 1;
    }

    private void skipPlaceholder() {
        this.continueFlag = (byte) 1;
    }

    private void compareGreaterJump() {
        FighterState player2 = this.player;
        FighterState fighterState = player2.fighterState;
        // Execution falls through only when distanceY is below the operand, airborne is set and
        // prevPosY is greater than posY; any other case skips to marker 164. The & ~0 leaves the
        // values unchanged.
        if ((player2.distanceY & 65535) >= (readByte() & 255) || fighterState.airborne == 0 || (fighterState.prevPosY & ~0) <= (fighterState.posY & ~0)) {
            seekOpcode(164);
        }
        this.continueFlag = (byte) 1;
    }

    private void skipDelay() {
        this.continueFlag = (byte) 1;
    }

    private void compareLessEqualJump() {
        // Execution falls through only when distanceX is greater than the operand; otherwise it
        // skips to marker 168.
        if ((this.player.distanceX & 65535) <= (readByte() & 255)) {
            seekOpcode(168);
        }
        this.continueFlag = (byte) 1;
    }

    private void skipOpZ() {
        this.continueFlag = (byte) 1;
    }

    private void compareGreaterEqualJump() {
        FighterState player2 = this.player;
        FighterState fighterState = player2.fighterState;
        // This mirrors compareGreaterJump. Execution falls through only when distanceY exceeds the
        // operand, airborne is set and prevPosY is not above posY; otherwise it skips to marker
        // 172.
        if ((player2.distanceY & 65535) <= (readByte() & 255) || fighterState.airborne == 0 || (fighterState.prevPosY & ~0) > (fighterState.posY & ~0)) {
            seekOpcode(172);
        }
        this.continueFlag = (byte) 1;
    }

    private void skipOpB() {
        this.continueFlag = (byte) 1;
    }

    private void compareBranch() {
        // Both operand bytes are read before the switch, so the cursor advances by two whatever
        // opKind is. Halving pairs the kinds: 0 and 1 use checkSpeedBelow, 2 and 3 isAirTimeAbove,
        // 4 and 5 isOpponentNearer, 6 and 7 isOpponentFarther. Kind 8 or more tests nothing and
        // never skips. A failed test skips to marker 176.
        int opKind = readByte();
        int operand = readByte();
        switch (opKind / 2) {
            case 0:
                if (checkSpeedBelow(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
            case 1:
                if (isAirTimeAbove(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
            case 2:
                if (isOpponentNearer(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
            case 3:
                if (isOpponentFarther(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
        }
        this.continueFlag = (byte) 1;
    }

    private byte checkSpeedBelow(int limit) {
        if ((getAdjustedSpeed() & 65535) < (limit & 65535)) {
            return (byte) 1;
        }
        return (byte) 0;
    }

    private byte isAirTimeAbove(int limit) {
        if ((this.player.distanceX & 65535) > (limit & 65535)) {
            return (byte) 1;
        }
        return (byte) 0;
    }

    private byte isOpponentNearer(int limit) {
        FighterState player2 = this.player;
        FighterState fighterState = player2.fighterState;
        if (fighterState.airborne == 0 || fighterState.prevPosY <= fighterState.posY || (65535 & player2.distanceY) >= (limit & 65535)) {
            return (byte) 0;
        }
        return (byte) 1;
    }

    private byte isOpponentFarther(int limit) {
        FighterState player2 = this.player;
        FighterState fighterState = player2.fighterState;
        if (fighterState.airborne == 0 || fighterState.prevPosY > fighterState.posY || (65535 & player2.distanceY) <= (limit & 65535)) {
            return (byte) 0;
        }
        return (byte) 1;
    }

    private void endTurnOp() {
        seekOpcode(178);
        this.continueFlag = (byte) 1;
    }

    private void skipOpE() {
        this.continueFlag = (byte) 1;
    }

    private void setFacing() {
        this.player.facingRequest = (byte) readByte();
        this.continueFlag = (byte) 1;
    }

    private void checkStanding() {
        if (this.player.fighterState.standing == 0) {
            seekOpcode(184);
        }
        this.continueFlag = (byte) 1;
    }

    private void skipOpH() {
        this.continueFlag = (byte) 1;
    }

    private byte isSpecialAllowed() {
        FighterState player2 = this.player;
        // 8199 has bits 0, 1, 2 and 13 set. The result is 1 when no special is active or
        // specialType is outside that set. Java masks the shift count to 5 bits, so specialType 32
        // tests bit 0 again.
        if (player2.specialActive == 0 || (8199 & (1 << player2.specialType)) == 0) {
            return (byte) 1;
        }
        return (byte) 0;
    }

    // The stored distance, or the distance to the opponent's actor when that is smaller.
    private short getAdjustedSpeed() {
        FighterState player2 = this.player;
        // When isSpecialAllowed gives 0 or there is no actor, distanceX is returned unchanged.
        if (isSpecialAllowed() == 0 || player2.fighterState.fighterActor == null) {
            return player2.distanceX;
        }
        int dist = getDistanceDelta() & 65535;
        if (dist > (player2.distanceX & 65535)) {
            return player2.distanceX;
        }
        return (short) dist;
    }

    private short getDistanceDelta() {
        FighterState player2 = this.player;
        // Absolute difference of the high words, truncated to 16 bits.
        int delta = highWord(player2.fighterState.fighterActor.spriteSheet) - highWord(player2.posX);
        if (delta < 0) {
            delta = -delta;
        }
        return (short) (65535 & delta);
    }

    // Scans the active script for the given opcode and moves its cursor just past it.
    private void seekOpcode(int opcode) {
        // The script is chosen by priority: the special script while specialActive is set, else
        // the sub script while subLevel is nonzero, else the main script. The cursor written back
        // on a match follows the same order.
        FighterState player2 = this.player;
        int cursor;
        if (player2.specialActive != 0) {
            this.frameData2 = player2.specialScript;
            // The cursor is kept in the high word so it has the same layout as an entry from
            // readEntry and can go straight into decodeStep.
            cursor = player2.specialCursor << 16;
        } else if (player2.subLevel != 0) {
            this.frameData2 = player2.subScript;
            cursor = player2.subCursor << 16;
        } else {
            this.frameData2 = player2.mainScript;
            cursor = player2.mainCursor << 16;
        }
        while (true) {
            // A match is the only way out of this loop, so the opcode must be reachable from the
            // cursor.
            int entry = readEntry(cursor >> 16);
            if (opcode == (entry & 255)) {
                if (player2.specialActive != 0) {
                    // The saved cursor is the index just after the matched opcode, masked to
                    // 0..255.
                    player2.specialCursor = (short) ((entry >> 16) & 255);
                    return;
                } else if (player2.subLevel != 0) {
                    player2.subCursor = (short) ((entry >> 16) & 255);
                    return;
                } else {
                    player2.mainCursor = (short) ((entry >> 16) & 255);
                    return;
                }
            }
            // Steps over the operands of a non-matching opcode. The high word of the returned
            // entry is the index of the next opcode, and a result of 0 sends the scan back to
            // index 0.
            cursor = decodeStep(entry);
        }
    }

    // Skips the operands of the opcode in the low byte; returns the last entry read.
    private int decodeStep(int ptr) {
        int res = 0;
        if (this.player.subLevel >= 2 && (ptr & 255) == 128) {
            return resolveNull(ptr);
        }
        // Bit 7 picks the table, and each code covers two opcode values. For example, 174 and 175
        // both give code 23, which reads two operand bytes.
        int code = (ptr & Byte.MAX_VALUE) / 2;
        // Opcodes 128 to 135, and any value with no case here, yield 0 and restart the scan at the
        // script start. A return of ptr means no operands, so the next opcode follows directly.
        // The branch markers 148, 160, 164, 168, 172, 176, 178 and 184 all take that path.
        if ((ptr & 128) != 0) {
            switch (code) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return resolveNull(ptr);
                case 4:
                    return ptr;
                case 5:
                case 6:
                case 7:
                    return resolveDirect(ptr);
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return ptr;
                case 15:
                    return resolveDirect(ptr);
                case 16:
                    return ptr;
                case 17:
                    return resolveDirect(ptr);
                case 18:
                    return ptr;
                case 19:
                    return resolveDirect(ptr);
                case 20:
                    return ptr;
                case 21:
                    return resolveDirect(ptr);
                case 22:
                    return ptr;
                case 23:
                    return resolveDouble(ptr);
                case 24:
                case 25:
                    return ptr;
                case 26:
                    return resolveDirect(ptr);
                case 27:
                case 28:
                    return ptr;
            }
        } else {
            // For codes 0 to 7 (opcodes 0 to 15) the operand bytes read are 1, 1, 2, 1, 4, 3, 2
            // and 1. Values 16 to 127 have no case and restart the scan.
            switch (code) {
                case 0:
                    return resolveSingle(ptr);
                case 1:
                    return resolveDirect(ptr);
                case 2:
                    return resolveDouble(ptr);
                case 3:
                    return resolveDirect(ptr);
                case 4:
                    return resolveQuad(ptr);
                case 5:
                    return resolveTriple(ptr);
                case 6:
                    return resolveDouble(ptr);
                case 7:
                    return resolveDirect(ptr);
            }
        }
        return res;
    }

    private int resolveSingle(int ptr) {
        int entry = readEntry(ptr >> 16);
        // After an operand of 129 or 192, one more byte follows and is skipped too.
        if ((entry & 255) == 129 || (entry & 255) == 192) {
            return readEntry(entry >> 16);
        }
        return entry;
    }

    private int resolveDirect(int ptr) {
        return readEntry(ptr >> 16);
    }

    private int resolveDouble(int ptr) {
        return readEntry(readEntry(ptr >> 16) >> 16);
    }

    private int resolveTriple(int ptr) {
        return readEntry(readEntry(readEntry(ptr >> 16) >> 16) >> 16);
    }

    private int resolveQuad(int ptr) {
        return readEntry(readEntry(readEntry(readEntry(ptr >> 16) >> 16) >> 16) >> 16);
    }

    private int resolveNull(int ptr) {
        return 0;
    }

    // Low byte: script byte at ptr; high word: index of the following byte.
    private int readEntry(int ptr) {
        // Example: ptr 5 holding byte 156 gives 6 << 16 | 156, so entry >> 16 is 6. The mask keeps
        // script bytes unsigned.
        return (ptr + 1) << 16 | (this.frameData2[ptr] & 255);
    }

    private void dispatchState() {
        switch (this.player.runPhase) {
            case 0:
                startLoading();
                return;
            case 1:
                updateFrame();
                return;
            case 2:
                updateSubState();
                return;
            default:
                return;
        }
    }

    private void updateDirection() {
        // Bit 8 wins over bit 4 when both are held. With neither, bit 1 is set and bit 0 kept, so
        // inputDir becomes 2 or 3; later code tests inputDir < 2 and inputDir & 2 for this.
        if ((this.player.keys & 8) != 0) {
            this.player.inputDir = 1;
        } else if ((this.player.keys & 4) != 0) {
            this.player.inputDir = 0;
        } else {
            FighterState fighterState = this.player;
            fighterState.inputDir = (byte) (fighterState.inputDir | 2);
        }
    }

    private void startLoading() {
        // runPhase is advanced first so the next dispatchState goes to updateFrame.
        this.player.runPhase++;
        if (this.bgmVolume == 0) {
            loadFighterData2(this.player.character);
        }
        loadStageTables();
        this.player.inputDir = (byte) 2;
        this.player.lastInputDir = 2;
        loadFrame(1, 0);
    }

    private void loadStageTables() {
        // Indexed by character, so character must be 0 to 11.
        byte[] stageOffsets = {29, 46, 41, 34, 29, 25, 45, 33, 0, 0, 35, 24};
        byte[][] tableRows = new byte[12][32];
        FighterState player2 = this.player;
        player2.active = (byte) 1;
        player2.visible = (byte) 1;
        if (player2.altGraphics != 0) {
            player2.baseTable1 = this.stageDataG;
            player2.baseTable2 = this.stageDataH;
            player2.baseTable3 = this.stageDataI;
            player2.baseTable4 = this.stageDataJ;
            player2.baseTable5 = this.stageDataK;
            player2.baseTable6 = this.miscBytes;
        } else {
            player2.baseTable1 = this.stageDataA;
            player2.baseTable2 = this.stageDataB;
            player2.baseTable3 = this.stageDataC;
            player2.baseTable4 = this.stageDataD;
            player2.baseTable5 = this.stageDataE;
            player2.baseTable6 = this.stageDataF;
        }
        player2.offsetX = (short) stageOffsets[player2.character];
        player2.offsetY = 53;
        if (player2.character == 11) {}
        // Copies 12 rows of 32 bytes, so bytesK needs at least 384 entries. Working on a copy
        // keeps the -2 adjustment out of bytesK. Row r starts at r * 32, e.g. row 6 at 192.
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 32; col++) {
                tableRows[row][col] = this.bytesK[(row * 32) + col];
                if (player2.character == 6 && player2.started == 0) {
                    tableRows[row][col] = (byte) (tableRows[row][col] - 2);
                }
            }
        }
        // Only the character's own row is kept, so the character 6 adjustment matters only for row
        // 6.
        player2.profile = tableRows[player2.character];
        player2.table1 = player2.baseTable1;
        player2.table2 = player2.baseTable2;
        player2.table3 = player2.baseTable3;
        player2.table4 = player2.baseTable4;
        player2.table5 = player2.baseTable5;
        player2.table6 = player2.baseTable6;
    }

    private void updateFrame() {
        // Per-character key masks: one table while airborne, one while key bit 2 is held, one
        // otherwise.
        int[] iArr = {543, 207, 287, 159, 543, 543, 559, 543, 543, 543, 543, 543};
        int[] iArr2 = {287, 543, 543, 287, 287, 207, 335, 159, 159, 159, 159, 159};
        int[] iArr3 = {543, 543, 543, 543, 543, 543, 543, 543, 543, 543, 543, 543};
        int index = 0;
        FighterState player2 = this.player;
        if (player2.airborne != 0) {
            index = iArr2[player2.character];
        } else if ((player2.keys & 2) != 0) {
            index = iArr3[player2.character];
        } else {
            index = iArr[player2.character];
        }
        // Bits 12 to 14 always survive, e.g. 543 | 0x7000 = 0x721F. Masking all three key sets
        // keeps later tests from seeing a disabled key.
        int maskValue = index | 0x7000;
        player2.keysDown &= maskValue;
        player2.keys &= maskValue;
        player2.keysUp &= maskValue;
        if (player2.cooldown != 0) {
            player2.cooldown--;
        }
        applyAnim();
        // While attackFlag2 is set only the sequence advances; the timers and state handlers are
        // frozen.
        if (this.attackFlag2 != 0) {
            stepSequence();
        } else {
            if (player2.busyTimer != 0) {
                player2.busyTimer--;
            }
            if (player2.hitTimer != 0) {
                player2.hitTimer--;
            }
            // A negative life skips state dispatch and stepMovement entirely.
            if (player2.life < 0) {
                if (player2.flashTimer != 0) {
                    player2.flashTimer--;
                    if (player2.flashTimer == 0) {
                        player2.flashColor = 0;
                    }
                }
                applyAttackFrame();
            } else {
                switch (player2.state) {
                    case 0:
                        dispatchPhase();
                        break;
                    case 1:
                        runWalkState();
                        break;
                    case 2:
                        runAttackState();
                        break;
                    case 3:
                        flipDirection();
                        break;
                    case 4:
                        updateMovement();
                        break;
                    case 5:
                        updateAttackState();
                        break;
                    case 6:
                        dispatchPlayerAction();
                        break;
                    case 7:
                        // Any Throwable from updateByType is dropped and the tick goes on.
                        try {
                            updateByType();
                            break;
                        } catch (Throwable ex) {
                            break;
                        }
                    case 8:
                        updateAiState();
                        break;
                    case 9:
                        updateAiState();
                        break;
                    case 10:
                        dispatchAction();
                        break;
                }
                // A handler may move runPhase away from 1, and then the flash timer and
                // stepMovement are skipped this tick.
                if (player2.runPhase == 1) {
                    // flashColor is cleared when the timer is already 0 or reaches 0 now.
                    if (player2.flashTimer == 0 || --player2.flashTimer == 0) {
                        player2.flashColor = 0;
                    }
                    stepMovement();
                }
            }
        }
        // accelStep is cleared at the end of every tick, on every path.
        this.accelStep = (byte) 0;
    }

    private void dispatchPhase() {
        switch (this.player.step) {
            case 0:
                initPhaseZero();
                return;
            case 1:
                runPhaseOne();
                return;
            default:
                return;
        }
    }

    private void initPhaseZero() {
        FighterState player2 = this.player;
        player2.step++;
        player2.airborne = (byte) 0;
        player2.airFlag = (byte) 0;
        player2.airAnim = (byte) 0;
        // This is a fresh two-entry array taken from shortsB at character * 2, so shortsB holds
        // two speeds per character.
        short[] pair = new short[2];
        pair[0] = this.shortsB[(player2.character * 2) + 0];
        pair[1] = this.shortsB[(player2.character * 2) + 1];
        player2.walkSpeeds = pair;
        loadFrame(0, player2.inputDir ^ player2.direction);
        // A started fighter goes on to runPhaseOne in this same tick.
        if (player2.started != 0) {
            runPhaseOne();
        } else {
            stepWalkMove();
        }
    }

    private void runPhaseOne() {
        FighterState player2 = this.player;
        updateDirection();
        // The checks run in priority order, and only the first match acts.
        if (this.pauseFlag != 0) {
            enterIdle();
        } else if (player2.targetDirection != player2.direction) {
            runMoveState();
        } else if ((2 & player2.keys) != 0) {
            runStunState();
        } else if (getPendingMove() != 0) {
            enterJump();
        } else if (isBlocking() != 0) {
            enterWalk();
        } else if (tryThrow4() != 0) {
            enterPunch();
        } else if (checkPosition() != 0) {
            enterSpecial();
        } else {
            moveStep();
        }
    }

    private void moveStep() {
        FighterState player2 = this.player;
        // The animation is reloaded only when the input side changes, so holding a direction does
        // not restart it.
        if ((player2.inputDir ^ player2.lastInputDir) != 0) {
            player2.lastInputDir = player2.inputDir;
            loadFrame(0, player2.inputDir ^ player2.direction);
        }
        stepSequence();
        // Values 2 and 3 mean no horizontal input, so there is no step.
        if (player2.inputDir < 2) {
            int step = player2.walkSpeeds[player2.inputDir ^ player2.direction];
            if (player2.direction != 0) {
                step = -step;
            }
            // The step is negated when direction is nonzero and shifted by 8 fractional bits, so a
            // speed of 3 adds 768.
            player2.posX += step << 8;
        }
    }

    private void runWalkState() {
        FighterState player2 = this.player;
        switch (player2.step) {
            case 0:
                stepSequence();
                if (checkPosition() != 0) {
                    enterSpecial();
                    return;
                }
                if (this.pauseFlag != 0) {
                    enterIdle();
                } else if (player2.targetDirection != player2.direction) {
                    runMoveState();
                } else if ((2 & player2.keys) != 0) {
                    // With key bit 2 held and neither option available, step 0 does nothing; step
                    // 1 falls back to tryBackstep.
                    if (getPendingAction() != 0) {
                        enterJump();
                    } else if (tryThrow4() != 0) {
                        enterKick();
                    }
                } else if (getPendingMove() != 0) {
                    enterJump();
                } else if (isBlocking() != 0) {
                    enterWalk();
                } else if (tryThrow4() != 0) {
                    enterPunch();
                } else {
                    tryFallbackMove();
                }
                return;
            case 1:
                stepSequence();
                if (checkPosition() != 0) {
                    enterSpecial();
                    return;
                }
                if (this.pauseFlag != 0) {
                    enterIdle();
                } else if (player2.targetDirection != player2.direction) {
                    runMoveState();
                } else if ((2 & player2.keys) != 0) {
                    if (getPendingAction() != 0) {
                        enterJump();
                    } else if (tryThrow4() != 0) {
                        enterKick();
                    } else {
                        tryBackstep();
                    }
                } else if (getPendingMove() != 0) {
                    enterJump();
                } else if (isBlocking() != 0) {
                    enterWalk();
                } else {
                    if (tryThrow4() != 0) {
                        enterPunch();
                    } else if (player2.animStatus < 0) {
                        enterGuard();
                    }
                }
                return;
            default:
                return;
        }
    }

    private void tryFallbackMove() {
        FighterState player2 = this.player;
        if ((player2.animStatus & 255) != 2) {
            player2.step++;
            // animTime is saved around loadFrame so the new frame keeps the running time.
            short savedValue = player2.animTime;
            loadFrame(3, player2.animStatus & 255);
            player2.animTime = savedValue;
        }
    }

    private void tryBackstep() {
        FighterState player2 = this.player;
        if (player2.direction != 2) {
            player2.step = (byte) 0;
            short savedValue = player2.animTime;
            loadFrame(2, player2.animStatus & 255);
            player2.animTime = savedValue;
        }
    }

    private void runAttackState() {
        switch (this.player.step) {
            case 0:
                startAttackStep();
                return;
            case 1:
                runPauseState();
                return;
            case 2:
                runChaseState();
                return;
            case 3:
                countDownPause();
                return;
            case 4:
                finishTurnAround();
                return;
            default:
                return;
        }
    }

    private void startAttackStep() {
        FighterState player2 = this.player;
        stepSequence();
        // Lift-off waits until the low byte of animStatus is 0. steerTimer then gives 8 ticks to
        // choose a direction.
        if ((player2.animStatus & 255) == 0) {
            player2.step++;
            player2.airborne = (byte) 1;
            player2.airAnim = (byte) 1;
            player2.airCount = (byte) 0;
            player2.steerTimer = (short) 8;
        }
    }

    private void runPauseState() {
        FighterState player2 = this.player;
        switch (getAnimFrame()) {
            case 0:
                runIdleState();
                return;
            case 1:
                // Frame 1 switches to step 3 and starts counting pauseFrames in this same tick.
                player2.step = (byte) 3;
                player2.airFlag = (byte) 1;
                player2.airAnim = (byte) 1;
                countDownPause();
                return;
            default:
                player2.airFlag = (byte) 1;
                player2.airAnim = (byte) 1;
                player2.step = (byte) 0;
                player2.landPhase = 0;
                if (player2.pauseFrames != 0) {
                    player2.pauseFrames--;
                    return;
                }
                decelerate(this.player);
                stepSequence();
                return;
        }
    }

    private void countDownPause() {
        if (this.player.pauseFrames != 0) {
            this.player.pauseFrames--;
        } else {
            runIdleState();
        }
    }

    private void runIdleState() {
        FighterState player2 = this.player;
        if (player2.steerTimer > 0) {
            updateDirection();
            // When dirTable[5] is 2 and no direction is held, a fresh press of key 4 or key 2
            // still sets the side.
            if (this.dirTable[5] == 2 && (player2.inputDir & 2) != 0) {
                if (isJustPressed(4) != 0) {
                    player2.inputDir = (byte) 1;
                }
                if (isJustPressed(2) != 0) {
                    player2.inputDir = (byte) 0;
                }
            }
            if ((player2.inputDir & 2) == 0) {
                // Each case has two velocity entries, starting at 12. For example, direction 0
                // with inputDir 1 gives offset 16 and reads moveTable[16] and [17]. Direction 1
                // negates both; any other direction leaves them as they were.
                int offset = 12 + ((player2.direction ^ player2.inputDir) * 4);
                if (player2.direction == 1) {
                    player2.velocityX = (short) (0 - this.moveTable[offset + 0]);
                    player2.jumpVelocity = (short) (0 - this.moveTable[offset + 1]);
                } else if (player2.direction == 0) {
                    player2.velocityX = this.moveTable[offset + 0];
                    player2.jumpVelocity = this.moveTable[offset + 1];
                }
                loadFrame(4, player2.inputDir ^ player2.direction);
                // Zeroing steerTimer allows only one steer per jump; without input the timer
                // counts down instead.
                player2.steerTimer = (short) 0;
            } else {
                player2.steerTimer--;
            }
        }
        decelerate(this.player);
        // Landing is checked only while velocityY is negative. The recoverTimer of 7 is what
        // runChaseState counts down in step 2.
        if (player2.velocityY < 0 && checkGround() != 0) {
            player2.airFlag = (byte) 0;
            player2.airAnim = (byte) 0;
            player2.step = (byte) 2;
            player2.recoverTimer = (byte) 7;
            player2.airborne = (byte) 0;
            playHitSound(player2, 47);
            loadFrame(5, 0);
        } else {
            // The wall jump applies only to character 5, once wallDelay has run out, with
            // highWord(posY) at 104 or more and a nonzero velocityX.
            if (player2.character == 5 && this.pauseFlag == 0 && player2.attached == 0) {
                if (player2.wallDelay != 0) {
                    player2.wallDelay--;
                } else if (highWord(player2.posY) >= 104) {
                    if (player2.velocityX != 0) {
                        int pick = player2.wallTouch;
                        // wallTouch takes precedence over edgeTouch. With neither set, the
                        // sequence just advances.
                        if (pick == 0 && (pick = player2.edgeTouch) == 0) {
                            stepSequence();
                            return;
                        }
                        int bitMask;
                        // pick is decremented before use. A touch value of 1 gives direction 0 and
                        // needs key bit 8; a value of 2 gives direction 1 and needs key bit 4.
                        if (--pick != 0) {
                            bitMask = 4;
                        } else {
                            bitMask = 8;
                        }
                        if ((player2.keys & bitMask) != 0) {
                            player2.direction = (byte) pick;
                            player2.step = (byte) 4;
                            player2.actionTimer = (byte) 6;
                            player2.wallJump = (byte) 1;
                            playHitSound(player2, 47);
                            loadFrame(38, 0);
                        }
                    }
                }
            }
            stepSequence();
        }
    }

    private void runChaseState() {
        FighterState player2 = this.player;
        if (this.pauseFlag != 0) {
            enterIdle();
        } else if (player2.targetDirection != player2.direction) {
            runMoveState();
        } else if ((2 & player2.keys) != 0) {
            // Holding key bit 2 resets recoverTimer. Otherwise it counts down, and enterGuard runs
            // when it reaches 0.
            player2.recoverTimer = (byte) 0;
            if (getPendingAction() != 0) {
                enterJump();
            } else if (tryThrow4() != 0) {
                enterKick();
            } else {
                runStunState();
            }
        } else if (getPendingMove() != 0) {
            enterJump();
        } else if (isBlocking() != 0) {
            enterWalk();
        } else if (tryThrow4() != 0) {
            enterPunch();
        } else {
            FighterState fighterState = this.player;
            fighterState.recoverTimer--;
            if (this.player.recoverTimer == 0) {
                enterGuard();
            }
        }
    }

}
