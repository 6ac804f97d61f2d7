import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of the game's main canvas class. This section covers the fighter state
// machine: reading script command bytes, choosing and starting moves, checking hits and
// distances, and stepping frames.
public class GameCanvas extends Canvas implements Runnable {

 int tickCount = 0;
 int scrollY = 0;
 int[][] frameTable;
 int frameCount = 0;
 int phase = 0;
 int choice;
 int index = 0;
 int facing4 = 0;
 int bonus = 0;
 Image spriteSheet;
 int scrollY2;
 Graphics graphics;
 Runtime runtime = Runtime.getRuntime();
 int cooldown;
 byte actionState;
 String statusText;
 int cameraMode;
 int pauseTimer;
 int crashFlag;
 short energyValue;
 int difficulty;
 Random random = new Random();
 String currentTitle = "";
 byte[][][] animData = new byte[2][6][12];
 int[][] comboTable = new int[16][2];
 int attackFlag;
 FighterState player1 = new FighterState(this);
 FighterState player;
 FighterActor activeEffect;
 FighterState opponent;
 short damageB = 0;
 short damageD = 0;
 short damageE = 0;
 short guardFrames = 0;
 short boxLeft = 0;
 short boxTop = 0;
 short keyMaskO = 0;
 short dashSpeed = 0;
 short airTime2 = 0;
 byte blockFlag2 = 0;
 short damageCapped = 0;
 byte[][] childPool;
 byte[][][] commandBranches;
 byte[] dataBytes;
 byte needsRedraw;
 int waitFrames = 0;
 byte[][] frameSprites2;
 byte[][][] animData2;
 int[] hitTable;
 int[] moveIds;
 byte[][] hitBoxes2;
 byte[][][] branchTable;
 short[] bgOffsets;
 byte[][] colBytes;
 byte[][] extraBytes;
 byte[] aiTable;
 int animSpeed = 50;
 int startTime = (int) System.currentTimeMillis();
 int facingDir = -1;
 int fightTimer;
 int attackCount;
 int bonusTime;
 byte flagV;
 byte attackState;
 int hitFlag;
 int[] attackTable;
 int[] defenseTable;
 int[] counterTable;
 int[] effectFlags;
 int[] effectTimers;
 int[] drawOrderFlags;
 int fontWidth;
 int blinkTimer;
 int blockStun;
 int[] animFrames;
 int bestRank;
 int boxCount;
 int beatCount;
 int blockCounter;
 int selectIndex;
 int beatHeight;
 int bgOffset;
 int stageCounter;
 int frameDelay = 0;
 int branchIndex = -1;
 int endingTimer = -1;
 int checkpointX;
 int blockCooldown;
 int roundCounter;
 int checkpointRound;
 int menuCounter;
 int beatTotal = 0;
 int checkpoint;
 int replayTotal;
 int prevHitType;
 int comboLevel;

 private int readStat(byte stat) {
    // Characters 0 and 4 share handlers, as do 1 and 2. Any other id returns 0.
    switch (stat) {
        case 0: return this.tryAttackHigh();
        case 1: return this.chooseAttack2();
        case 2: return this.chooseAttack2();
        case 3: return this.tryGuardMove();
        case 4: return this.tryAttackHigh();
        case 5: return this.startJump();
        case 6: return this.chooseNextMove2();
        case 7: return this.tryStandMove();
        case 8: return this.tryStartCounter();
        case 9: return this.tryBlock();
        case 10: return this.tryDash();
        case 11: return this.tryStandAttack();
    }
    return 0;
 }

 private byte getAnimFrame() {
    // With alternate tables, the per-character dispatch is skipped. The character comes from
    // player1, not from the current player.
    if (this.player.altTables != 0) {
        return 0;
    }
    return (byte) this.getAnimParam(this.player1.characterId);
 }

 private int getAnimParam(byte stat) {
    switch (stat) {
        case 0: return this.tryGuard();
        case 1: return this.chooseMove2();
        case 2: return this.chooseMove2();
        case 3: return this.tryHighMove();
        case 4: return this.tryGuard();
        case 5: return this.startAttack();
        case 6: return this.updateJumpAttack();
        case 7: return this.tryStartMove();
        case 8: return this.tryGrab();
        case 9: return this.tryThrow3();
        case 10: return this.tryUppercut();
        case 11: return this.tryJumpAttack();
    }
    return 0;
 }

 private void applyAnim() {
    if (this.player.altTables != 0) {
        return;
    }
    this.applyStat(this.player1.characterId);
 }

 private void applyStat(byte stat) {
    switch (stat) {
        case 0: this.updateAttackTables(); return;
        case 1: this.updateInputState(); return;
        case 2: this.updateInputState(); return;
        case 3: this.updateBoxes(); return;
        case 4: this.updateAttackTables(); return;
        case 5: this.updateStateMachine(); return;
        case 6: this.updateMove(); return;
        case 7: this.selectMoveFromTable(); return;
        case 8: this.updateStatus(); return;
        case 9: this.updateMoveInputs(); return;
        case 10: this.tryHeavyAttack(); return;
        case 11: this.updateHitStates(); return;
    }
 }

 private void resetAttack() {
    FighterState l = this.player;
    l.attackPhase = 0;
    l.attackFrame = 0;
    this.enterIdle();
 }

 private void startNormalMove() {
    FighterState l = this.player;
    // Facing is applied before anything else, so an interrupted start still turns.
    l.facing = l.nextFacing;
    l.moveStarted = 1;
    byte interrupt = this.pollInput();
    // A pending interrupt takes priority over all held inputs.
    if (interrupt != 0) {
        this.startSequence(interrupt);
        return;
    }
    if (l.downHeld != 0) {
        if (l.jumpHeld != 0) {
            this.enterAirState();
        } else {
            l.state = 3;
            l.subState = 1;
            l.stateTimer = 0;
            this.loadFrame(7, 0);
        }
    } else if (l.walkHeld != 0) {
        this.enterWalk();
    } else if (l.jumpHeld != 0) {
        this.enterAirState();
    } else if ((l.stateFlags & 2) != 0) {
        l.state = 3;
        l.subState = 0;
        l.stateTimer = 0;
        this.loadFrame(6, 0);
    } else {
        this.enterStand2();
    }
 }

 private void startCrouch2() {
    FighterState l = this.player;
    byte interrupt = this.pollInput();
    if (interrupt != 0) {
        this.startSequence(interrupt);
        return;
    }
    if (l.jumpHeld != 0) {
        this.enterAirState();
    } else {
        l.state = 1;
        l.subState = 0;
        l.stateTimer = 0;
        this.loadFrame(2, 0);
    }
 }

 private void enterAirState() {
    if (this.player.jumpType == 2) {
        this.enterKick();
        // Set after enterKick, so it overrides whatever subState enterKick leaves.
        this.player.subState = 1;
    } else {
        this.enterPunch();
    }
 }

 private byte pollInput() {
    FighterState l = this.player;
    // Sets interrupted on success, so at most one interrupt is reported until interrupted is
    // cleared again. It returns 1 for a guard-triggered start and 2 for a change of move inside a
    // sequence.
    if (l.interrupted != 0) return 0;
    if (l.actionLocked != 0) return 0;
    if (l.inSequence != 0) {
        if (l.requestedMove != l.currentMove) {
            l.interrupted = 1;
            return 2;
        }
        return 0;
    }
    if (l.guardReady != 0) {
        l.interrupted = 1;
        return 1;
    }
    return 0;
 }

 private void startSequence(int moveType) {
    FighterState l = this.player;
    l.currentMove = l.requestedMove;
    // Type 2 replaces a running sequence, so the command saved before the first sequence is kept
    // rather than overwritten with sequence state.
    if (moveType != 2) {
        l.savedCommand = l.command;
        l.savedArg1 = l.arg1;
        l.savedArg2 = l.arg2;
        l.savedArg3 = l.arg3;
        l.savedArg4 = l.arg4;
        l.savedInBranch = l.inBranch;
        l.savedBranchFlag = l.branchFlag;
        l.inSequence = 1;
    }
    byte[][][] seqPool;
    byte[][] frameData;
    if (l.altTables != 0) {
        seqPool = this.animData2;
        frameData = this.frameSprites2;
    } else {
        seqPool = this.animData2;
        frameData = this.frameSprites2;
    }
    try {
        byte[] seq = frameData[l.currentMove];
        int base;
        // nextInt() can be negative, so the remainder is in -2..2 and a fighter with aiLevel 3 or
        // more never gets the upper half. For moves 0..31, only moves 0-2 and 8-15 have a bit set
        // in 0xff07.
        if ((0xff07 & (1 << l.currentMove)) != 0 && l.aiLevel <= (this.random.nextInt() % 3)) {
            base = 32;
        } else {
            base = 0;
        }
        // The choice is 0..31 plus base, so every row in frameData needs at least 32 entries, and
        // 64 when base can be 32.
        int idx = this.random.nextInt() & 31;
        l.sequence = seqPool[l.currentMove][seq[base + idx]];
    } catch (Exception ex) {
        l.requestedMove = 0;
        l.sequence = seqPool[0][0];
    }
    l.sequenceHeader = l.sequence[0];
    l.sequencePos = 1;
    l.repeatCount = 0;
    l.loopCount = 0;
    l.branchCount = 0;
    l.reaction = 0;
    l.walkHeld = 0;
    l.waitCount = 0;
    l.branchFlag = 0;
    l.loopFlag = 0;
    l.jumpHeld = 0;
    l.holdCount = 0;
    l.stateFlags = (byte) (l.stateFlags | 2);
    this.updateGuard();
    this.runStateLoop();
 }

 private void startAction(int aiIdx) {
    FighterState l = this.player;
    l.state = 5;
    l.actionActive = 1;
    l.actionId = (byte) aiIdx;
    l.subState = 0;
    l.stateTimer = 0;
    l.actionLocked = 1;
 }

 private byte consumeFlag() {
    FighterState l = this.player;
    // A one-shot flag: it is consumed only while blockedFlag is clear.
    if (l.pendingFlag != 0 && l.blockedFlag == 0) {
        l.pendingFlag = 0;
        return 1;
    }
    return 0;
 }

 private void chooseMove() {
    FighterState l = this.player;
    l.repeatCount = 0;
    l.loopCount = 0;
    l.branchCount = 0;
    l.reaction = 0;
    l.walkHeld = 0;
    l.waitCount = 0;
    l.jumpHeld = 0;
    l.holdCount = 0;
    l.actionLocked = 0;
    l.stateFlags = (byte) (l.stateFlags | 2);
    byte tablePos;
    if (l.inSequence != 0) {
        tablePos = l.sequenceHeader;
    } else if (l.inBranch != 0) {
        tablePos = l.branchHeader;
    } else {
        tablePos = l.mainHeader;
    }
    // Integer division maps headers 0-1 to idle, 2-3 to clearing and 4-5 to a random choice. Any
    // other header leaves the flags as they are.
    switch (tablePos / 2) {
        case 0:
            this.setIdleMove();
            break;
        case 1:
            this.clearMoveState();
            break;
        case 2:
            int[] table;
            if (l.altTables != 0) {
                table = this.hitTable;
            } else {
                table = this.hitTable;
            }
            if (this.testBit(table) != 0) {
                this.setIdleMove();
            } else {
                this.clearMoveState();
            }
            break;
    }
 }

 private void setIdleMove() {
    FighterState l = this.player;
    // Outside a sequence, a behavior change since the last load also clears behaviorFlag.
    if (l.inSequence != 0 || l.loadedBehavior == l.behavior) {
        l.loopFlag = 0;
    } else {
        l.behaviorFlag = 0;
        this.clearMoveState();
    }
 }

 private void clearMoveState() {
    this.player.branchFlag = 0;
    this.player.loopFlag = 0;
 }

 private void updateGuard() {
    FighterState l = this.player;
    // guardDelay only counts down on calls where checkHit succeeds. A failed check zeroes it, so
    // 30 means 30 successful checks, not 30 frames.
    if (l.guardMode != 0 && this.checkHit() != 0) {
        if (l.guardDelay != 0) {
            l.guardDelay--;
            l.guardReady = 0;
        } else {
            if (l.guardReady == 0 && l.guardMode == 2) {
                int[] table;
                if (l.altTables != 0) {
                    table = this.moveIds;
                } else {
                    table = this.moveIds;
                }
                if (this.testBit(table) == 0) {
                    l.guardDelay = 30;
                    return;
                }
            }
            l.guardReady = 1;
        }
    } else {
        l.guardDelay = 0;
        l.guardReady = 0;
    }
 }

 private byte checkHit() {
    // A one-element array, so checkRange can rewrite the move (to 23 or -1) before it is stored in
    // requestedMove.
    int[] tmp = new int[1];
    FighterState fs = this.player;
    FighterState opp = fs.fighterState;
    // The opponent's active effect is checked first and needs only the distance test. The opponent
    // itself must also have a non-negative move in frameState[17] and pass checkRange.
    if (opp.fighterActor != null && opp.fighterActor.active != 0) {
        tmp[0] = opp.fighterActor.frameAnimator.frameState[17];
        if (this.checkDistance(tmp[0], opp.fighterActor) != 0) {
            fs.requestedMove = (byte) tmp[0];
            return 1;
        }
    }
    if ((opp.attackActive != 0 || opp.actionActive != 0) && opp.frameAnimator.frameState[17] >= 0) {
        tmp[0] = opp.frameAnimator.frameState[17];
        if (this.checkDistance(tmp[0], opp) != 0 && this.checkRange(tmp) != 0) {
            fs.requestedMove = (byte) tmp[0];
            return 1;
        }
    }
    return 0;
 }

 private byte checkRange(int[] move) {
    int result = 0;
    FighterState opp = this.player.fighterState;
    // Only moves 6 and 24 are filtered; every other move passes.
    if (move[0] == 6 || move[0] == 24) {
        if (opp.specialFlag != 0) {
            // Both sides are compared as unsigned 16-bit values.
            if ((opp.altitude & 0xFFFF) > (this.bgOffsets[23] & 0xFFFF)) {
                move[0] = -1;
                return 0;
            }
            result = this.waitFrames - this.highWord(opp.posX);
            if ((short) result < 0) result = -result;
            result -= 96;
            // A gap of 96..287 lands here. The byte returned is then gap-288 truncated, which is
            // never zero for that range, so the check passes. For example, gap 100 gives -188 and
            // the byte 68.
            if (192 > (result & 0xFFFF)) {
                result -= 192;
            } else if ((opp.velocityX < 0 && (short) result < 0) || (opp.velocityX >= 0 && (short) result >= 224)) {
                move[0] = 23;
                return 1;
            } else {
                move[0] = -1;
                return 0;
            }
        } else {
            return 0;
        }
    } else {
        return 1;
    }
    return (byte) result;
 }

 private byte checkDistance(int aiMove, FighterState opp) {
    int result = 0;
    FighterState fs = this.player;
    result = this.highWord(fs.posX) - this.highWord(opp.posX);
    if (result < 0) result = -result;
    // Inside reach+16 the distance check always passes. Beyond it, the gap is measured from the
    // opponent's reach point: posX, posX+reach or posX-reach, depending on centered and facing.
    if (fs.reach + 16 <= result) {
        if (opp.centered != 0) {
            result = 0;
        } else if (opp.facing != 0) {
            result = opp.reach;
        } else {
            result = -opp.reach;
        }
        result = result + this.highWord(opp.posX);
        result = this.highWord(fs.posX) - result;
        boolean rightSide;
        if (result < 0) {
            rightSide = false;
            result = -result;
        } else {
            rightSide = true;
        }
        if (result > this.bgOffsets[aiMove]) return 0;
        // rightSide is true when the player's x is at or above that reach point. The opponent's
        // facing must equal it.
        if (opp.facing != (rightSide ? (byte)1 : (byte)0)) return 0;
    }
    return 1;
 }

 private void enterStand2() {
    this.enterStandBlock();
    this.stepWalk();
 }

 private void enterStandIdle() {
    FighterState l = this.player;
    l.reaction = 0;
    l.reactionTimer = 0;
    this.enterStand2();
 }

 private void enterStandBlock() {
    FighterState l = this.player;
    this.updateFacingIfApart();
    l.flags = (byte) (l.flags | 2);
    l.savedFlags = l.flags;
    l.actionActive = 0;
    l.attackActive = 0;
    l.chainCount = 0;
    l.state = 0;
    l.subState = 0;
    l.stateTimer = 0;
    this.resolveCollision();
 }

 private void enterCrouch2() {
    this.enterCrouchBlock();
    this.stepRun();
 }

 private void enterCrouchIdle() {
    FighterState l = this.player;
    l.reaction = 0;
    l.reactionTimer = 0;
    this.enterCrouch2();
 }

 private void enterCrouchBlock() {
    FighterState l = this.player;
    this.updateFacingIfApart();
    l.state = 1;
    l.actionActive = 0;
    l.attackActive = 0;
    l.subState = 0;
    l.stateTimer = 0;
    this.loadFrame(2, 2);
    this.resolveCollision();
 }

 private void enterJump2() {
    FighterState l = this.player;
    l.reaction = 0;
    l.reactionTimer = 0;
    this.enterJumpAir();
 }

 private void enterJumpAir() {
    this.enterKnockdown();
    this.stepAir();
 }

 private void enterKnockdown() {
    FighterState l = this.player;
    this.updateFacingIfApart();
    l.actionActive = 0;
    l.attackActive = 0;
    l.state = 2;
    l.subState = 2;
    l.stateTimer = 0;
    l.poseId = 7;
    l.specialFlag = 0;
    l.chainCount = 0;
    this.playHitSound(l, 47);
    this.loadFrame(5, 0);
    this.resolveCollision();
 }

 private void updateStance() {
    // A nonzero frameState[12] selects the crouching idle.
    if (this.player.frameAnimator.frameState[12] != 0) {
        this.enterCrouchIdle();
    } else {
        this.enterStandIdle();
    }
 }

 private void computeAi() {
    int value;
    int counter;
    int extraRow;
    FighterState l = this.player;
    if (this.actionState != 0) {
        l.behavior = (short) 7;
    } else {
        // Clamps aiLevel to the 145-entry aiTable.
        if (l.aiLevel < 0) {
            value = 0;
        } else if (l.aiLevel < 145) {
            value = this.aiTable[l.aiLevel];
        } else {
            value = this.aiTable[144];
        }
        counter = 1;
        // This leaves min(7, difficulty/10), and 0 below 10. For example, difficulty 35 gives 3,
        // which then caps the aiTable value.
        while (counter < 8 && 10 * counter <= this.difficulty) {
            counter++;
        }
        counter--;
        if (counter <= value) {
            value = counter;
        }
        l.behavior = (short) value;
    }
    byte[][] baseRows = this.colBytes;
    byte[][] extraRows = this.extraBytes;
    counter = 0;
    extraRow = 0;
    value = 0;
    while (value < 8) {
        // Row i of each table feeds aiParams[i]. The extra row uses a random column 0..31. The
        // byte cast can wrap a large sum to a negative value, and the check below raises that to
        // 1.
        l.aiParams[value] = (byte) (baseRows[counter][l.skillIndex] + extraRows[extraRow][this.random.nextInt() & 31]);
        if (l.aiParams[value] <= 0) {
            l.aiParams[value] = 1;
        }
        value++;
        counter++;
        extraRow++;
    }
 }

 private int testBit(int[] table) {
    // Picks one random bit 0..31 of the skill's mask, so the chance of a hit is the number of set
    // bits divided by 32. Bit 31 gives a negative result, so callers compare with zero rather than
    // testing for a positive value.
    return (1 << (this.random.nextInt() & 31)) & table[this.player.skillIndex];
 }

 private void stepFrame() {
    FighterState l = this.player;
    l.scriptResult = 0;
    l.scriptStep = 0;
    if (l.inSequence != 0) {
        this.runFrameCommand();
    } else {
        // A changed behavior reloads the main script and branch before commands run.
        if (l.loadedBehavior != l.behavior) {
            l.behaviorFlag = 0;
            this.loadStateFrom();
        } else {
            this.needsRedraw = 1;
        }
        this.runCommandLoop();
    }
 }

 private void runFrameCommand() {
    FighterState l = this.player;
    this.dataBytes = l.sequence;
    int cmd = this.dataBytes[l.sequencePos++] & 255;
    // Bytes 128..255 are extended commands and 0..127 are plain commands with arguments.
    if ((byte) cmd < 0) {
        this.runExtCommand(cmd);
    } else {
        this.readCommand(cmd);
    }
 }

 private void runExtCommand(int cmd) {
    // 128 ends the sequence and returns before the needsRedraw check below, so no further command
    // runs in this call.
    if (cmd == 128) {
        this.setEndFlag();
        return;
    }
    // The low bit is ignored, so each pair of opcodes shares one handler. For example, 144 and 145
    // both give 8.
    switch ((cmd & 127) / 2) {
        case 0:
        case 1:
        case 2:
        case 3:
            this.setEndFlag();
            break;
        case 4:
            this.markBusy();
            break;
        case 5:
        case 6:
        case 7:
            this.setEndFlag();
            break;
        case 8:
            this.handleOpcodeCommand();
            break;
        case 9:
            this.handleEndOfTurn();
            break;
        case 10:
            this.skipStepP();
            break;
        case 11:
            this.setFlagX();
            break;
        case 12:
        case 13:
        case 14:
            this.setEndFlag();
            break;
        case 15:
            this.compareLessJump();
            break;
        case 16:
            this.skipPlaceholder();
            break;
        case 17:
            this.compareGreaterJump();
            break;
        case 18:
            this.skipDelay();
            break;
        case 19:
            this.compareLessEqualJump();
            break;
        case 20:
            this.skipOpZ();
            break;
        case 21:
            this.compareGreaterEqualJump();
            break;
        case 22:
            this.skipOpB();
            break;
        case 23:
            this.compareBranch();
            break;
        case 24:
            this.endTurnOp();
            break;
        case 25:
            this.skipOpE();
            break;
        case 26:
            this.setFacing();
            break;
        case 27:
            this.checkStanding();
            break;
        case 28:
            this.skipOpH();
            break;
    }
    // A handler that asks for another pass continues with the main or branch script in the same
    // frame.
    if (this.needsRedraw != 0) {
        this.runCommandLoop();
    }
 }

 private void setEndFlag() {
    this.player.scriptResult = -1;
 }

 private void readCommand(int cmd) {
    FighterState l = this.player;
    // The low bit is dropped here as well. Only commands 0..7 read arguments, and any other value
    // reads none.
    l.command = (byte) (cmd / 2);
    switch (l.command) {
        case 0:
            l.arg1 = (byte) this.readByte();
            // These are the bytes 129 and 192 read as signed. Only they carry a second argument.
            if (l.arg1 == -127 || l.arg1 == -64) {
                l.arg2 = (byte) this.readByte();
            }
            break;
        case 1:
            this.readOneArg();
            break;
        case 2:
            this.readTwoArgs();
            break;
        case 3:
            this.readOneArg();
            break;
        case 4:
            l.arg1 = (byte) this.readByte();
            l.arg2 = (byte) this.readByte();
            l.arg3 = (byte) this.readByte();
            l.arg4 = (byte) this.readByte();
            break;
        case 5:
            l.arg1 = (byte) this.readByte();
            l.arg2 = (byte) this.readByte();
            l.arg3 = (byte) this.readByte();
            break;
        case 6:
            this.readTwoArgs();
            break;
        case 7:
            this.readOneArg();
            break;
    }
 }

 private void readOneArg() {
    this.player.arg1 = (byte) this.readByte();
 }

 private void readTwoArgs() {
    this.player.arg1 = (byte) this.readByte();
    this.player.arg2 = (byte) this.readByte();
 }

 // Reads the next byte from the active script: the move sequence, the branch or the main script.
 private int readByte() {
    FighterState l = this.player;
    if (l.inSequence != 0) {
        this.dataBytes = l.sequence;
        return this.dataBytes[l.sequencePos++] & 255;
    }
    if (l.inBranch != 0) {
        this.dataBytes = l.branchScript;
        return this.dataBytes[l.branchPos++] & 255;
    }
    this.dataBytes = l.mainScript;
    return this.dataBytes[l.mainPos++] & 255;
 }

 private void loadStateFrom() {
    this.player.loadFlag = 0;
    this.loadSequence();
    this.needsRedraw = 1;
 }

 private void loadSequence() {
    FighterState l = this.player;
    // Recorded so stepFrame reloads only when behavior changes.
    l.loadedBehavior = l.behavior;
    this.loadTables();
    l.mainScript = this.childPool[l.behavior];
    // Byte 0 of every script is a header read by chooseMove, and commands start at position 1.
    l.mainHeader = l.mainScript[0];
    l.mainPos = 1;
    this.loadBranch();
 }

 private void loadTables() {
    this.childPool = this.hitBoxes2;
    this.commandBranches = this.branchTable;
 }

 private void loadBranch() {
    FighterState l = this.player;
    byte[][] branch = this.commandBranches[l.behavior];
    // Row 0 of a branch table holds 32 choices, and the scripts start at row 1.
    l.branchChoice = branch[0][(this.random.nextInt()) & 31];
    // Character 3 never takes choice 1, and character 7 never takes choice 0.
    if (l.characterId == 3 && l.branchChoice == 1) {
        l.branchChoice = 0;
    }
    if (l.characterId == 7 && l.branchChoice == 0) {
        l.branchChoice = 1;
    }
    l.branchScript = branch[l.branchChoice + 1];
    l.branchHeader = l.branchScript[0];
    l.branchPos = 1;
 }

 // Runs script commands until none of them asks for another pass.
 private void runCommandLoop() {
    FighterState l = this.player;
    // needsRedraw is cleared on each pass, and the loop repeats only while a handler sets it
    // again.
    do {
        this.needsRedraw = 0;
        if (l.inSequence != 0) {
            this.runFrameCommand();
            continue;
        }
        short off;
        if (l.inBranch != 0) {
            this.dataBytes = l.branchScript;
            off = l.branchPos++;
        } else {
            this.dataBytes = l.mainScript;
            off = l.mainPos++;
        }
        int cmd = this.dataBytes[off] & 255;
        if ((byte) cmd < 0) {
            this.runCommand(cmd);
            continue;
        }
        this.readCommand(cmd);
    } while (this.needsRedraw != 0);
 }

 private void runCommand(int cmd) {
    // A running sequence only supports the extended set. Opcodes that change scripts end the
    // sequence instead.
    if (this.player.inSequence != 0) {
        this.runExtCommand(cmd);
        return;
    }
    switch ((cmd & 127) / 2) {
        case 0:
            this.jumpToStart();
            break;
        case 1:
            this.enterSubOrLoad();
            break;
        case 2:
            this.cancelCurrentAction();
            break;
        case 3:
            this.processPendingAction();
            break;
        case 4:
            this.markBusy();
            break;
        case 5:
            this.setModeAttack();
            break;
        case 6:
            this.setModeDefend();
            break;
        case 7:
            this.setModeRetreat();
            break;
        case 8:
            this.handleOpcodeCommand();
            break;
        case 9:
            this.handleEndOfTurn();
            break;
        case 10:
            this.skipStepP();
            break;
        case 11:
            this.setFlagX();
            break;
        case 12:
            this.tryMoveNext();
            break;
        case 13:
            this.startWait();
            break;
        case 14:
            this.advanceScript();
            break;
        case 15:
            this.compareLessJump();
            break;
        case 16:
            this.skipPlaceholder();
            break;
        case 17:
            this.compareGreaterJump();
            break;
        case 18:
            this.skipDelay();
            break;
        case 19:
            this.compareLessEqualJump();
            break;
        case 20:
            this.skipOpZ();
            break;
        case 21:
            this.compareGreaterEqualJump();
            break;
        case 22:
            this.skipOpB();
            break;
        case 23:
            this.compareBranch();
            break;
        case 24:
            this.endTurnOp();
            break;
        case 25:
            this.skipOpE();
            break;
        case 26:
            this.setFacing();
            break;
        case 27:
            this.checkStanding();
            break;
        case 28:
            this.skipOpH();
            break;
    }
 }

 private void readRandomOffset() {
    FighterState l = this.player;
    l.guardDelay = 0;
    l.guardParam = (byte) this.readByte();
    this.needsRedraw = 1;
 }

 private void enterSubSequence() {
    FighterState l = this.player;
    l.loopCount = 0;
    l.repeatCount = 0;
    l.branchCount = 0;
    l.inBranch = 1;
    l.branchFlag = 0;
    l.loopFlag = 0;
    l.scriptResult = 1;
    this.loadTables();
    this.loadBranch();
    this.needsRedraw = 1;
 }

 private void jumpToStart() {
    FighterState l = this.player;
    if (l.inBranch != 0) {
        // Position 1 skips the header byte.
        l.branchPos = 1;
    } else {
        l.mainPos = 1;
    }
    this.needsRedraw = 1;
 }

 private void enterSubOrLoad() {
    FighterState l = this.player;
    // Already in a branch, this reloads the main script and a new branch choice. From the main
    // script, it restarts the current branch without choosing again, unlike enterSubSequence.
    if (l.inBranch != 0) {
        this.loadStateFrom();
    } else {
        l.loopCount = 0;
        l.repeatCount = 0;
        l.branchCount = 0;
        l.inBranch = 1;
        l.branchFlag = 0;
        l.loopFlag = 0;
        l.scriptResult = 1;
        l.branchPos = 1;
        this.needsRedraw = 1;
    }
 }

}
