import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Fighter logic: command-input matching, per-frame state updates and setup of the frame animator tables.
public class GameCanvas extends Canvas implements Runnable {
    int state = 0;
    int subState = 0;
    int counter = 0;
    int timer = 0;
    int step = 0;
    int phase = 0;
    int mode;
    int index = 0;
    int offset = 0;
    int level = 0;
    byte flag;
    byte option;
    int total;
    int amount;
    int limit;
    short code;
    short result;
    byte choice;
    short position;
    byte status;
    byte kind;
    byte slot;
    byte target;
    byte source;
    Random rand = new Random();
    int size;
    int extent;
    int start;
    int end;
    int delay;
    int duration;
    FighterState fighter;
    byte direction;
    short width = 0;
    short height = 0;
    short left = 0;
    short top = 0;
    short right = 0;
    short bottom = 0;
    byte[][][] byteTables;
    int cursor = 0;
    byte selected = 0;
    short[][][] poseTables;
    short[][][] motionTables;
    FrameAnimator[] frameSets;
    FrameAnimator[] attackFrameRow;
    byte[][] rowData;
    byte[][] columnData;
    FrameAnimator[][] stageCells;
    int tick = 0;
    int base;
    int bound;
    int peak;
    int comboCount;
    short[] lastInputs = new short[2];
    byte toggle;
    byte marker;
    byte signal;
    short[][][] animFrames3;
    int upper;
    int lower;
    int middle;
    int selection = -1;
    int score = 0;

    private void stateIdle() {

        FighterState fs = this.fighter;
        switch (fs.actionPhase) {
            case 0:
                if ((fs.moveDataIndex & 0xFF) != 0) {
                    // The attack state is aimed at the other side (playerSide ^ 1); runState runs
                    // every frame of phase 0 either way.
                    this.setAttackState(0, fs.playerSide ^ 1, 13);
                    fs.actionPhase++;
                }
                runState();
                break;
            case 1:
                if (fs.waitBeforeStep != 0)
                    stateTurn();
                else
                    stateBlock();
                break;
        }
    }

    private void stateKick() {

        FighterState fs = this.fighter;
        switch (fs.actionSubPhase) {
            case 0:
                fs.actionSubPhase++;
                // The sign of worldVel[12] follows playerSide: positive for side 0, negated
                // otherwise.
                fs.worldVel[12] = 0x48000;
                if (fs.playerSide != 0)
                    fs.worldVel[12] = -fs.worldVel[12];
                fs.worldVel[14] = 0x20000;
                fs.worldVel[15] = -8192;
                this.loadFrame(0x2A, fs.gravityDir);
                return;
            case 1:
                if (fs.waitBeforeStep != 0)
                    stateCrouch();
                else
                    stateBlock2();
                break;
        }
    }

    private void stateCrouch() {

        FighterState fs = this.fighter;
        switch (fs.actionPhase) {
            case 0:
                if ((fs.moveDataIndex & 0xFF) == 0)
                    fs.actionPhase++;
                runState();
                break;
            case 1:
                if (this.applyVelocity() < 0)
                    this.checkGround();
                if ((fs.moveDataIndex & 0xFF) != 0) {
                    this.setAttackState(0, fs.playerSide ^ 1, 13);
                    fs.actionPhase++;
                    runState();
                } else {
                    runState();
                }
                break;
            case 2:
                // Phase 2 advances only when applyVelocity is negative and checkGround returns
                // nonzero; runState is not called in this phase.
                if (this.applyVelocity() >= 0)
                    break;
                if (this.checkGround() == 0)
                    break;
                fs.actionPhase++;
                break;
            case 3:
                if (fs.waitBeforeStep != 0)
                    stateTurn();
                else
                    stateBlock();
                break;
        }
    }

    private void stateTurn() {

        FighterState fs = this.fighter;
        if (fs.moveDataIndex < 0) {
            // turnFacing is kept equal to the new side before guarding.
            fs.playerSide ^= 1;
            fs.turnFacing = fs.playerSide;

            this.enterGuard();
        } else {
            this.runState();
        }
    }

    // Steps through a command input: inputState[0] is the step, [1] the time left, [2] the match flag.
    private void stateWaitInput(
            short[] btnMask,
            byte[] inputHashTable,
            byte[] inputState,
            int inputHash) {

        FighterState fs = this.fighter;
        int[] throwBits = { 0x1000, 0x4000, 0x2000 };
        int throwIdx;
        for (throwIdx = 2; throwIdx >= 0; throwIdx--) {
            // The three arrays in fs.waitInputFlags are matched by reference, so inputState must
            // be one of them; if none matches, throwIdx ends at -1 and throwBits[throwIdx] throws
            // ArrayIndexOutOfBoundsException.
            if (inputState == fs.waitInputFlags[throwIdx])
                break;
        }

        // A press of the throw bit paired with this slot (slot 0 uses 0x1000, 1 uses 0x4000, 2
        // uses 0x2000) completes the match at once and skips the steps, but only when
        // checkCanAct() returns 0 and worldVel[5] is nonzero.
        if ((fs.buttonState & throwBits[throwIdx]) != 0 && this.checkCanAct() == 0 && fs.worldVel[5] != 0) {
            fs.waitInputFlag = 1;
            inputState[2] = 1;
            fs.moveType = 1;
            return;
        }

        switch (inputState[0]) {
            case 0:
                this.stateWaitInput_0(btnMask, inputHashTable, inputState, inputHash);
                break;
            case 1:
                this.stateWaitInput_1(btnMask, inputHashTable, inputState, inputHash);
                break;
            case 2:
                this.stateWaitInput_2(btnMask, inputHashTable, inputState, inputHash);
                break;
            case 3:
                this.stateWaitInput_3(btnMask, inputHashTable, inputState, inputHash);
                break;
        }
    }

    private void stateWaitInput_0(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {

        if ((this.fighter.buttonCode & 0xF) != btnMask[0]) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else {
            inputState[0]++;
            this.rollDelay(inputHashTable, inputState);
        }
    }

    private void stateWaitInput_1(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {

        FighterState fs = this.fighter;
        // The window is pre-decremented once per call, so a window of 1 expires on the very next
        // call; expiry returns to step 0 and clears the match flag.
        if (--inputState[1] == 0) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else {
            if ((fs.buttonCode & 0xF) != btnMask[1])
                return;
            inputState[0]++;
            this.rollDelay(inputHashTable, inputState);
        }
    }

    private void stateWaitInput_2(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {
        int tmp = 0;
        FighterState fs = this.fighter;
        if (--inputState[1] == 0) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else {
            if ((fs.buttonCode & 0xF) != btnMask[2])
                return;
            short combined;
            // Bits in buttonState are tried before bits in buttonHeld; the first nonzero overlap
            // with btnMask[3] is passed on as the pressed set.
            if ((combined = (short) (btnMask[3] & 0xFFFF & fs.buttonState)) != 0) {
                handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
            } else if ((combined = (short) (btnMask[3] & 0xFFFF & fs.buttonHeld)) != 0) {
                handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
            } else {
                // No button yet: step 3 keeps waiting for a btnMask[3] button within 12 frames,
                // without checking the direction again.
                inputState[0]++;
                inputState[1] = 12;
            }
        }
    }

    private void stateWaitInput_3(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {
        int tmp = 0;
        FighterState fs = this.fighter;
        short combined;
        if (--inputState[1] == 0) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else if ((combined = (short) (btnMask[3] & 0xFFFF & fs.buttonState)) != 0) {
            handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
        } else if ((combined = (short) (btnMask[3] & 0xFFFF & fs.buttonHeld)) != 0) {
            handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
        }
    }

    private void handleButtonMatch(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash, short combined) {
        short[] moveLengths = { 0, 2, 4 };
        FighterState fs = this.fighter;
        this.markButton(inputState, inputHash, combined);
        if (this.checkCanAct() == 0 && fs.worldVel[5] != 0) {
            this.chooseAttack();

            // fs.moveType is read after chooseAttack, so it reflects the move just chosen and must
            // be 0..2. The match is dropped unless more frames remain than the move needs; with
            // moveType 2, inputState[1] must be at least 5.
            if (moveLengths[fs.moveType] >= inputState[1]) {
                inputState[0] = 0;
                inputState[2] = 0;
                return;
            }
            inputState[2] = 1;
        }
    }

    private void markButton(byte[] inputState, int inputHash, short combined) {
        // inputHash is an index into fs.worldVel; inputState and combined are not used here.
        this.fighter.worldVel[inputHash] = 1;
    }

    private void rollDelay(byte[] inputHashTable, byte[] inputState) {

        FighterState fs = this.fighter;
        // rand.nextInt() & 0x1F is 0..31, so inputHashTable needs at least 32 entries; the window
        // is that entry plus 3, so an entry of 5 gives 8 frames for the next step.
        inputState[1] = (byte) (inputHashTable[rand.nextInt() & 0x1F] + 3);
    }

    private void enterRecovery(byte[] inputState, int inputHash) {

        FighterState fs = this.fighter;
        fs.reactionType = 6;
        fs.moveType = 1;

        this.resetSequence(inputState);
    }

    private void resetSequence(byte[] inputState) {

        FighterState fs = this.fighter;
        fs.actionPhase = 0;
        fs.actionSubPhase = 0;
        // Any nonzero worldVel[5] keeps updateInputState from reinitialising its counters, and
        // stateWaitInput needs it nonzero to accept a match.
        fs.worldVel[5] = 5;
        inputState[2] = 0;
        fs.waitInputFlag = 1;

        this.countHit();
    }

    private int readButtonMask() {

        FighterState fs = this.fighter;
        // checkStanceChange reads this.comboCount, so this call must come first to load it from
        // fs.comboCount2.
        this.comboCount = fs.comboCount2;
        return fs.buttonState & 0x3F0;
    }

    private int checkStanceChange() {

        FighterState fs = this.fighter;
        // In modeFlag 0 a fighter already in combatState 1 never changes stance here.
        if (fs.modeFlag == 0 && fs.combatState == 1)
            return 0;
        // Keeps only bits 2 and 3 of this.comboCount, in place; with neither set there is no
        // stance change.
        if ((this.comboCount &= 0xC) == 0)
            return 0;

        // Same box values as checkSpecialTrigger sets before its own tryThrow call.
        fs.scaleX1 = -24;
        fs.scaleY1 = 53;
        fs.scaleX2 = 24;
        fs.scaleY2 = 16;
        if (this.tryThrow((byte) 0) == 0)
            return 0;

        // Bit 2 of comboCount2 picks side 1, otherwise side 0.
        if ((fs.comboCount2 & 4) != 0)
            fs.playerSide = 1;
        else
            fs.playerSide = 0;

        // combatState follows modeFlag: 0 for modeFlag 0, 1 otherwise.
        if (fs.modeFlag == 0)
            fs.combatState = 0;
        else
            fs.combatState = 1;
        return 1;
    }

    private int canAttack2() {
        int tmp = 0;
        short[] faceBits = { 1 << 4, 1 << 5, 1 << 6,
                1 << 7, 1 << 8, 1 << 9 };

        FighterState fs = this.fighter;
        if ((fs.moveDataIndex & 0xFF) == 0)
            return 0;
        if (fs.frameAnimator.frameState[7] != 0)
            return 0;

        // moveType must be 0..2; a nonzero combatState shifts the index by 3, so moveType 1 with
        // combatState set tests bit 8 (0x100) of buttonState.
        byte idx = fs.moveType;
        if (fs.combatState != 0)
            idx += 3;

        if ((faceBits[idx] & 0xFFFF & fs.buttonState) != 0)
            return 1;
        return 0;
    }

    private void setCooldown() {

        FighterState fs = this.fighter;
        fs.actionTimer = 40;
    }

    private void updateAi() {

        FighterState fs = this.fighter;
        // While aiDelay counts down, only worldVel[16] is forced to 1 and no state logic runs.
        if (fs.aiDelay != 0) {
            fs.aiDelay--;
            fs.worldVel[16] = 1;
            return;
        }

        // canEnterSpecial may set aiType to 4 itself; checkSpecialTrigger runs only when it
        // returns 0 and may set aiType to 3 before the switch below reads it.
        if (fs.actionSubPhase == 0 && this.canEnterSpecial() == 0) {
            this.checkSpecialTrigger();
        }

        // A fighter with a target always takes updateFighterState, whatever aiType is.
        if (fs.aiHasTarget != 0) {

            this.updateFighterState();
            return;
        }

        // aiType 2 has no case and does nothing here.
        switch (fs.aiType) {
            case 0:
                this.updatePunch();
                break;
            case 1:
                this.updateDefense();
                break;
            case 3:
                this.updateSpecial2();
                break;
            case 4:
                this.updateFighterState();
                break;
        }
    }

    private void updatePunch() {

        FighterState fs = this.fighter;
        if (fs.actionSubPhase == 0) {

            this.startStanceAction();
        } else if ((fs.moveDataIndex & 0x8000) != 0) {
            this.enterStandIdle();
            return;
        } else if (this.tryThrowCheck() != 0) {
            this.runAttackState();
        }
        this.runState();
    }

    private void updateDefense() {

        FighterState fs = this.fighter;
        if (fs.actionSubPhase == 0) {
            int frameId;
            if (fs.combatState == 0) {
                frameId = 0x22;
                fs.moveType = 0;
            } else {
                frameId = 0x23;
                fs.moveType = 2;
            }
            // gravityDir equals moveType here (0 or 2), and the sound id is 0x25 or 0x27.
            fs.gravityDir = fs.moveType;

            this.playHitSound(null, 0x25 + (fs.moveType & 3));
            this.loadFrame(frameId, fs.gravityDir);
            fs.actionSubPhase++;
        } else if ((fs.moveDataIndex & 0x8000) != 0) {
            this.enterCrouchIdle();
            return;
        } else if (this.tryThrowCheck() != 0) {
            this.runAttackState();
        }
        this.runState();
    }

    private void startStance() {

        FighterState fs = this.fighter;
        if (fs.combatState == 0)
            fs.moveType = 0;
        else
            fs.moveType = 1;
        // gravityDir is 1 for combatState 0 and 3 otherwise; the sound id is 0x25 or 0x26.
        fs.gravityDir = (byte) (fs.moveType * 2 + 1);

        this.playHitSound(null, 0x25 + (fs.moveType & 3));
        if (fs.combatState != 0)
            this.loadFrame(0x25, fs.gravityDir);
        else
            this.loadFrame(0x24, fs.gravityDir);
    }

    private void updateSpecial2() {

        FighterState fs = this.fighter;
        if (fs.modeFlag == 0) {
            if (fs.actionSubPhase == 0) {
                fs.actionSubPhase++;
                fs.gravityDir = 0;
                this.loadFrame(0x2A, fs.gravityDir);
                return;
            }
            this.stateIdle();
        } else {
            this.stateKick();
        }
    }

    private void stateBlock() {

        FighterState fs = this.fighter;
        if ((fs.moveDataIndex & 0x8000) != 0) {
            // Same flip as stateTurn, but triggered by bit 15 of moveDataIndex and followed by
            // stand idle.
            fs.playerSide ^= 1;
            fs.turnFacing = fs.playerSide;
            this.enterStandIdle();
            return;
        }
        this.runState();
    }

    private void stateBlock2() {

        FighterState fs = this.fighter;
        if (fs.modeFlag == 0)
            this.stateIdle();
        else
            this.stateCrouch();
    }

    private void checkSpecialTrigger() {

        FighterState fs = this.fighter;
        if (fs.aiType == 0 && fs.moveType != 0 && fs.specialReady != 0) {
            fs.scaleX1 = -24;
            fs.scaleY1 = 53;
            fs.scaleX2 = 24;
            fs.scaleY2 = 16;
            if (this.tryThrow((byte) 0) == 0)
                return;

            // After a successful tryThrow, aiType 3 routes the next updateAi call to
            // updateSpecial2.
            fs.aiType = 3;
            fs.gravityDir = fs.combatState;

            fs.playerSide = fs.flipX = fs.pendingSide;
        }
    }

    private byte canEnterSpecial() {

        FighterState fs = this.fighter;
        if (fs.aiHasTarget != 0 && (fs.combatState != 0 || fs.fighterActor == null)) {
            fs.aiType = 4;
            return 4;
        }
        return 0;
    }

    private byte tryThrowCheck() {

        FighterState fs = this.fighter;
        if ((fs.moveDataIndex & 0xFF) != 0) {

            if (this.tryUseBoost() != 0) {
                // actionSubPhase is reset first so the chosen state starts from its entry branch.
                fs.actionSubPhase = 0;

                return this.chooseAttackState();
            }
        }
        return 0;
    }

    private void initPhaseA() {
        this.loadFighterData(4);
        this.runSequence(4);
    }

    private void initLeftMoves() {

        this.loadFighterData(1);
        this.runSequence(1);

        // Slot 32 becomes the same array as slot 31, so changes through either are shared.
        this.stageCells[32] = this.stageCells[31];

        // Built only on the first call; later calls keep the existing animators. Slots not listed
        // keep an animator with no frames set. The highest table used is 52, so animFrames3 needs
        // at least 53 entries.
        if (this.frameSets == null) {
            this.frameSets = new FrameAnimator[81];
            for (int i = 0; i < this.frameSets.length; i++)
                this.frameSets[i] = new FrameAnimator(this);
            this.frameSets[2].setFrames(this.animFrames3[35], 0);
            this.frameSets[8].setFrames(this.animFrames3[49], 0);
            this.frameSets[11].setFrames(this.animFrames3[50], 0);
            this.frameSets[14].setFrames(this.animFrames3[36], 0);
            this.frameSets[17].setFrames(this.animFrames3[37], 0);
            this.frameSets[24].setFrames(this.animFrames3[51], 0);
            this.frameSets[25].setFrames(this.animFrames3[48], 0);
            this.frameSets[27].setFrames(this.animFrames3[41], 0);
            this.frameSets[30].setFrames(this.animFrames3[44], 0);
            this.frameSets[37].setFrames(this.animFrames3[2], 0);
            this.frameSets[38].setFrames(this.animFrames3[2], 0);
            this.frameSets[39].setFrames(this.animFrames3[2], 0);
            this.frameSets[40].setFrames(this.animFrames3[2], 0);
            this.frameSets[41].setFrames(this.animFrames3[2], 0);
            this.frameSets[42].setFrames(this.animFrames3[2], 0);
            this.frameSets[43].setFrames(this.animFrames3[2], 0);
            this.frameSets[44].setFrames(this.animFrames3[2], 0);
            this.frameSets[45].setFrames(this.animFrames3[2], 0);
            this.frameSets[46].setFrames(this.animFrames3[2], 0);
            this.frameSets[47].setFrames(this.animFrames3[2], 0);
            this.frameSets[48].setFrames(this.animFrames3[2], 0);
            this.frameSets[49].setFrames(this.animFrames3[3], 0);
            this.frameSets[50].setFrames(this.animFrames3[4], 0);
            this.frameSets[51].setFrames(this.animFrames3[5], 0);
            this.frameSets[52].setFrames(this.animFrames3[7], 0);
            this.frameSets[53].setFrames(this.animFrames3[10], 0);
            this.frameSets[54].setFrames(this.animFrames3[11], 0);
            this.frameSets[55].setFrames(this.animFrames3[42], 0);
            this.frameSets[56].setFrames(this.animFrames3[18], 0);
            this.frameSets[57].setFrames(this.animFrames3[19], 0);
            this.frameSets[58].setFrames(this.animFrames3[19], 9);
            this.frameSets[59].setFrames(this.animFrames3[20], 0);
            this.frameSets[60].setFrames(this.animFrames3[21], 0);
            this.frameSets[61].setFrames(this.animFrames3[22], 0);
            this.frameSets[62].setFrames(this.animFrames3[23], 0);
            this.frameSets[63].setFrames(this.animFrames3[27], 0);
            this.frameSets[64].setFrames(this.animFrames3[31], 0);
            this.frameSets[65].setFrames(this.animFrames3[33], 0);
            this.frameSets[66].setFrames(this.animFrames3[38], 0);
            this.frameSets[67].setFrames(this.animFrames3[39], 0);
            this.frameSets[68].setFrames(this.animFrames3[40], 0);
            this.frameSets[69].setFrames(this.animFrames3[43], 0);
            this.frameSets[70].setFrames(this.animFrames3[45], 0);
            this.frameSets[71].setFrames(this.animFrames3[46], 0);
            this.frameSets[72].setFrames(this.animFrames3[8], 0);
            this.frameSets[73].setFrames(this.animFrames3[52], 0);
            this.frameSets[74].setFrames(this.animFrames3[12], 1);
            this.frameSets[75].setFrames(this.animFrames3[13], 1);
            this.frameSets[76].setFrames(this.animFrames3[13], 0);
            this.frameSets[77].setFrames(this.animFrames3[15], 0);
            this.frameSets[78].setFrames(this.animFrames3[15], 1);
            this.frameSets[79].setFrames(this.animFrames3[16], 1);
            this.frameSets[80].setFrames(this.animFrames3[16], 0);
        }
    }

    private void initRightMoves() {

        this.loadFighterData(2);
        this.runSequence(2);

        // Unlike frameSets, rebuilt on every call, discarding the previous animators. The highest
        // table used is 54, so animFrames3 needs at least 55 entries.
        this.attackFrameRow = new FrameAnimator[70];
        for (int i = 0; i < this.attackFrameRow.length; i++)
            this.attackFrameRow[i] = new FrameAnimator(this);
        this.attackFrameRow[2].setFrames(this.animFrames3[28], 0);
        this.attackFrameRow[8].setFrames(this.animFrames3[31], 0);
        this.attackFrameRow[12].setFrames(this.animFrames3[30], 0);
        this.attackFrameRow[15].setFrames(this.animFrames3[45], 0);
        this.attackFrameRow[20].setFrames(this.animFrames3[29], 0);
        this.attackFrameRow[28].setFrames(this.animFrames3[26], 0);
        this.attackFrameRow[30].setFrames(this.animFrames3[27], 0);
        this.attackFrameRow[31].setFrames(this.animFrames3[33], 0);
        this.attackFrameRow[32].setFrames(this.animFrames3[34], 0);
        this.attackFrameRow[33].setFrames(this.animFrames3[35], 0);
        this.attackFrameRow[34].setFrames(this.animFrames3[38], 0);
        this.attackFrameRow[35].setFrames(this.animFrames3[52], 0);
        this.attackFrameRow[36].setFrames(this.animFrames3[53], 0);
        this.attackFrameRow[37].setFrames(this.animFrames3[54], 0);
        this.attackFrameRow[38].setFrames(this.animFrames3[2], 0);
        this.attackFrameRow[39].setFrames(this.animFrames3[3], 0);
        this.attackFrameRow[40].setFrames(this.animFrames3[4], 0);
        this.attackFrameRow[41].setFrames(this.animFrames3[5], 0);
        this.attackFrameRow[42].setFrames(this.animFrames3[2], 0);
        this.attackFrameRow[43].setFrames(this.animFrames3[21], 0);
        this.attackFrameRow[44].setFrames(this.animFrames3[22], 0);
        this.attackFrameRow[45].setFrames(this.animFrames3[23], 0);
        this.attackFrameRow[46].setFrames(this.animFrames3[22], 10);
        this.attackFrameRow[47].setFrames(this.animFrames3[7], 0);
        this.attackFrameRow[48].setFrames(this.animFrames3[6], 0);
        this.attackFrameRow[49].setFrames(this.animFrames3[12], 0);
        this.attackFrameRow[50].setFrames(this.animFrames3[36], 0);
        this.attackFrameRow[51].setFrames(this.animFrames3[16], 0);
        this.attackFrameRow[52].setFrames(this.animFrames3[48], 0);
        this.attackFrameRow[53].setFrames(this.animFrames3[24], 0);
        this.attackFrameRow[54].setFrames(this.animFrames3[25], 0);
        this.attackFrameRow[55].setFrames(this.animFrames3[40], 0);
        this.attackFrameRow[56].setFrames(this.animFrames3[41], 0);
        this.attackFrameRow[57].setFrames(this.animFrames3[50], 0);
        this.attackFrameRow[58].setFrames(this.animFrames3[49], 0);
        this.attackFrameRow[59].setFrames(this.animFrames3[8], 0);
        this.attackFrameRow[60].setFrames(this.animFrames3[51], 0);
        this.attackFrameRow[61].setFrames(this.animFrames3[39], 0);
        this.attackFrameRow[62].setFrames(this.animFrames3[17], 0);
        // Slots 62 to 69 pair each of tables 17 to 20 with second arguments 0 and 1.
        this.attackFrameRow[63].setFrames(this.animFrames3[17], 1);
        this.attackFrameRow[64].setFrames(this.animFrames3[18], 0);
        this.attackFrameRow[65].setFrames(this.animFrames3[18], 1);
        this.attackFrameRow[66].setFrames(this.animFrames3[19], 0);
        this.attackFrameRow[67].setFrames(this.animFrames3[19], 1);
        this.attackFrameRow[68].setFrames(this.animFrames3[20], 0);
        this.attackFrameRow[69].setFrames(this.animFrames3[20], 1);
    }

    private int chooseAttack2() {

        FighterState fs = this.fighter;
        fs.aiType = 0;
        fs.worldVel[10] = 0;
        // Checks run in priority order: dash, hit state, a loaded move, then a button in bits
        // 4..9; returns 1 when one of them starts something.
        this.pickAttackSlot(fs.worldVel[1]);
        if (this.canStartMove() != 0) {

            this.startDash();
            return 1;
        }
        if (this.getHitState() != 0) {

            this.startAction(2);
            return 1;
        }
        if (this.loadMove() != 0) {

            this.applyMoveTiming();
        } else if (this.checkButton(0x3F0) != 0) {

            this.selectMove(0);
        } else {
            return 0;
        }
        return 1;
    }

    private int chooseStep() {

        FighterState fs = this.fighter;
        fs.aiType = 1;
        if (this.canStartMove() != 0) {

            this.startDash();
            return 1;
        }
        if (this.getHitState() != 0) {

            this.startAction(2);
            return 1;
        }
        // Unlike chooseAttack2, worldVel[10] is cleared only after the dash and hit checks fail.
        fs.worldVel[10] = 0;
        if (this.checkButton(0x3F0) != 0) {

            this.selectMove(1);
            return 1;
        }
        return 0;
    }

    private int chooseMove2() {

        FighterState fs = this.fighter;
        fs.aiType = 2;
        fs.worldVel[10] = 0;
        if (this.checkButton(0x3F0) != 0) {
            this.selectMove(2);
            return 1;
        }
        return 0;
    }

    private int updateInputState() {

        FighterState fs = this.fighter;
        // Runs once: worldVel[5] is set to 1 below, so this block does not repeat until it is
        // zeroed.
        if (fs.worldVel[5] == 0) {
            fs.worldVel[7] = 60;
            fs.worldVel[6] = 0;
            fs.worldVel[10] = 0;
            fs.worldVel[3] = 0;
            fs.worldVel[4] = 0;

            if (fs.modeFlag == 1) {
                // With modeFlag 1 each press window starts at 1, so the first frame without the
                // button clears its count; with 0 the window goes negative and nothing is cleared
                // until a press reloads it.
                fs.worldVel[12] = 1;
                fs.worldVel[13] = 0;
                fs.worldVel[14] = 1;
                fs.worldVel[15] = 0;
                fs.worldVel[16] = 1;
                fs.worldVel[17] = 0;
            } else {
                fs.worldVel[12] = 0;
                fs.worldVel[13] = 0;
                fs.worldVel[14] = 0;
                fs.worldVel[15] = 0;
                fs.worldVel[16] = 0;
                fs.worldVel[17] = 0;
            }
            fs.worldVel[5] = 1;
        }
        fs.worldVel[1] = fs.buttonState;
        this.updateSequenceTimers();

        // Each frame with the bit held adds 1 to the count and reloads the window (15 frames for
        // 0x10, 10 for 0x20 and 0x40); an expired window clears the count. Holding 0x10 for 3
        // frames gives 3, then 15 frames without it give 0.
        if ((fs.worldVel[1] & 0x10) != 0) {
            fs.worldVel[13]++;
            fs.worldVel[12] = 15;
        } else if (--fs.worldVel[12] == 0) {
            fs.worldVel[13] = 0;
            fs.worldVel[12] = 15;
        }

        if ((fs.worldVel[1] & 0x20) != 0) {
            fs.worldVel[15]++;
            fs.worldVel[14] = 10;
        } else if (--fs.worldVel[14] == 0) {
            fs.worldVel[15] = 0;
            fs.worldVel[14] = 10;
        }

        if ((fs.worldVel[1] & 0x40) != 0) {
            fs.worldVel[17]++;
            fs.worldVel[16] = 10;
        } else if (--fs.worldVel[16] == 0) {
            fs.worldVel[17] = 0;
            fs.worldVel[16] = 10;
        }

        // With none of bits 4..6 held, worldVel[4] gets a random 0..511 from two random bytes cut
        // to 9 bits: 0x3B and 0x7F give 0x3B7F & 0x1FF = 383.
        if ((fs.worldVel[1] & 0x70) == 0) {
            fs.worldVel[4] = 0;
            fs.worldVel[4] |= (rand.nextInt() & 0xFF) << 8;
            fs.worldVel[4] |= rand.nextInt() & 0xFF;
            fs.worldVel[4] &= 0x1FF;
        }
        return 0;
    }

    private void updateSequenceTimers() {

        FighterState fs = this.fighter;
        // worldVel[6] is the step, worldVel[7] the frame timer and worldVel[8] the repeat count.
        switch (fs.worldVel[6]) {
            case 0:
                // Step 0 needs bit 3 of buttonCode held until the timer runs out; a frame without
                // it sets the timer to 1, so the next held frame advances. From the initial 60
                // that takes 60 held frames.
                fs.worldVel[8] = 0;
                if ((fs.buttonCode & 8) == 0) {
                    fs.worldVel[7] = 1;
                } else {
                    if (--fs.worldVel[7] == 0)
                        fs.worldVel[6]++;
                }

                break;
            case 1:
                // Step 1 waits for bit 3 to be released, then allows 16 frames to press bit 2.
                if ((fs.buttonCode & 8) == 0) {
                    fs.worldVel[6]++;
                    fs.worldVel[7] = 16;
                }

                break;
            case 2:
                if ((fs.buttonCode & 4) == 0) {
                    if (--fs.worldVel[7] == 0) {
                        fs.worldVel[6] = 0;
                        fs.worldVel[7] = 60;
                    }

                } else {
                    // Step 3 lasts 8 + 4 + 4 = 16 frames: three timer expiries drain the count of
                    // 3, then the machine returns to step 0 with 60.
                    fs.worldVel[6]++;
                    fs.worldVel[7] = 8;
                    fs.worldVel[8] = 3;
                }

                break;
            case 3:
                if (--fs.worldVel[7] == 0) {
                    fs.worldVel[7] = 4;
                    if (--fs.worldVel[8] == 0) {
                        fs.worldVel[6] = 0;
                        fs.worldVel[7] = 60;
                    }
                }

                break;
        }
    }

    // Uses the buffered input once if one is pending, else the current input.
    private short checkButton(int mask) {

        FighterState fs = this.fighter;
        int inputMask;
        if (fs.worldVel[3] != 0) {
            fs.worldVel[3] = 0;
            inputMask = fs.worldVel[2];
        } else {
            inputMask = fs.worldVel[1];
        }
        // lastInputs has two entries, so fs.inputButtons must be 0 or 1; the unmasked input is
        // stored.
        this.lastInputs[fs.inputButtons] = (short) inputMask;
        return (short) (inputMask & mask);
    }

    private void stateWalk() {

        FighterState fs = this.fighter;
        if ((fs.moveDataIndex & 0xFF) != 0) {
            if (fs.frameAnimator.frameState[7] == 0) {

                if (this.chooseState() != 0) {
                    // The input is masked with the buffered bits 4..9; on a hit worldVel[3] is set
                    // again so the next checkButton returns worldVel[2] instead of the live input.
                    if (this.checkButton(fs.worldVel[2] & 0x3F0) != 0) {
                        fs.worldVel[3] = 1;
                        this.stepSequence();
                        return;
                    }
                }
            }
        }

        this.stateRun();
    }

    private void stateRun() {

        FighterState fs = this.fighter;
        // worldVel[10] counts calls up to 5, so a dash is tried only on the first five calls after
        // it is cleared.
        if (fs.worldVel[10] != 5) {
            fs.worldVel[10]++;
            if (this.canStartMove() != 0) {
                this.startDash();
                return;
            }
        }
        if ((fs.moveDataIndex & 0x8000) != 0)
            this.finishRound2();
        else
            this.runState();
    }

    private void finishRound2() {

        FighterState fs = this.fighter;
        fs.worldVel[0] = 0;
        // Clearing the buffer flag keeps a pending worldVel[2] from being used after this point.
        fs.worldVel[3] = 0;
        // aiType 2 and other values enter no guard.
        switch (fs.aiType) {
            case 0:
                this.enterGuard();
                break;
            case 1:
                this.enterHighGuard();
                break;
            case 2:
        }
    }

}
