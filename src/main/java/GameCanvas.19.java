import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

    public class GameCanvas extends Canvas implements Runnable
    {

      int    tickCount = 0;
      int    scrollY = 0;
      int[][] tileFlags;
      int    lastKey = 0;
      int    keyState = 0;
      int    pendingKey;
      int    menuIndex = 0;
      int    selectedSlot = 0;
      int    cursorRow = 0;
      int    cursorCol = 0;
      int    viewWidth;
      Image  backgroundImage;
      byte   bonusFlag;
      byte   dirHoldA;
      int    stepCounter;
      int    bonusCount;
      int    activeFighter;
      int    elapsedTicks;
      int    fadeMode;
      short    stateCounters;
      short    inputMask;
      byte   blockedFlag;
      byte   animIndex3;
      byte   hitFlag2;
      byte   aiDelay;
      byte   stunFlag;
      int  hasTarget;
      int  attackFlag;
      int  playerSide;
      int     aiState;


      FighterState player1 = new FighterState(this);
      FighterState player;
      byte   aiWeight;

      short    velocityX = 0;
      short    velocityY = 0;
      short    hitFlag = 0;

      byte[][][] commandBranches;
      byte   blockFlag = 0;
      short[][][] attackFrames;
      short[][][] attackFramesAlt;
      FrameAnimator[][] attackFrames2;
      FrameAnimator[] frameSets;
      FrameAnimator[] attackFrameRow;
      byte[] saveRecord = null;

      int    facingDir = -1;
      int  pendingAction;
      int  hitCount;
      int  iconIdA;
      short[] hitThresholds = { 16, 32, 64, 128, 256, 512 };
      byte[] inputSlots = new byte[2];
      byte[] moveSound = new byte[2];
      short[] lastInputs = new short[2];

      short[][] frameOffsets2;
      byte   busy;
      byte   crouchState;
      byte   airTime;
      int     auxCounter;
      int  countdown = 0;


    /**
     * Returns 1 when the fighter may start a new move this tick, otherwise 0.
     */
    byte canStartMove()
    {
        FighterState f = this.player;
        // A move of type 2 in phase 2 allows this only once timer falls below 5.
        if ((f.statusFlags & 0x2000) != 0 && checkCanAct() == 0
                && (f.moveType != 2 || f.phase != 2 || f.timer < 5))
            return 1;
        // XOR catches any change in bits 0x70, whether a press or a release.
        if (((f.keys ^ f.previousKeys) & 0x70) != 0)
        {
            pickAttackSlot((f.keys ^ f.previousKeys) & 0x70);
            if (f.moveColumn + 1 <= f.stateVars[8] || f.stateVars[4] == 0xff)
                if (checkCanAct() == 0)
                    return 1;
        }
        return 0;
    }

    private void startDash()
    {
        FighterState f = this.player;
        // Speed 0x800, negated when facing is 0.
        f.velocityX = 0x800;
        if (f.facing == 0)
            f.velocityX = (short) (f.velocityX * -1);
        int dir;
        if (f.characterId == 1)
            dir = 0x1e;
        else
            dir = 0x24;
        // The action is passed to setAction directly, so no per-character base is added.
        setAction(dir);
    }

    private byte getHitState()
    {
        FighterState f = this.player;
        // Status bit 0x1000 overrides everything, for either character, and also raises stunFlag.
        if ((f.statusFlags & 0x1000) != 0)
        {
            stunFlag = 1;
            return 2;
        }
        int hitLevel;
        if (f.characterId == 1)
            hitLevel = 8;
        else
        {
            // Only characters other than 1 depend on checkCanAct, and they need a higher count: 10
            // against 8.
            if (checkCanAct() != 0)
                return 0;
            hitLevel = 0xa;
        }
        int da = f.stateVars[1];
        if ((f.stateVars[1] & 0x70) == 0)
            return 0;
        if ((da & 0x10) != 0 && f.stateVars[13] >= hitLevel)
            return 2;
        if ((da & 0x20) != 0 && f.stateVars[15] >= hitLevel)
            return 2;
        if ((da & 0x40) != 0 && f.stateVars[17] >= hitLevel)
            return 2;
        // This is reached only when one of bits 0x10..0x40 is set, because the check above returns
        // first otherwise. The result is only ever 0 or 2.
        if (f.stateVars[4] == 0x1ff)
            return 2;
        return 0;
    }

    private void startAction(int action)
    {
        FighterState f = this.player;
        f.phase = 0;
        if (f.characterId == 1)
        {
            // Actions passed here are relative. startAction(2) becomes 0x1b for character 1 and
            // 0x20 otherwise.
            action += 0x19;
            if (f == player1)
                updateStub(f.characterId, 1);
        }
        else
        {
            // With stateVars[18] at 1, the next updateEffects call plays its sound at once and
            // restarts the 8-tick period.
            f.stateVars[18] = 1;
            action += 0x1e;
        }
        setAction(action);
    }

    private void setAction(int action)
    {
        FighterState f = this.player;
        f.stateVars[0] = 0;
        // In special mode the action goes to specialAction, which updateState and updateStance3
        // dispatch on. Otherwise it overwrites stateVars[1], whose bits other checks read.
        if (f.specialMode != 0)
        {
            f.stateVars[10] = 0;
            f.specialAction = (byte) action;
        }
        else
        {
            f.stateVars[1] = action;
            if (f.characterId == 1)
                f.holdCounter = 0;
        }
        setAnimFrame(action, 0);
    }

    private void setAnimFrame(int index, int offset)
    {
        FighterState f = this.player;
        // Character 1 ignores offset and always starts from frameState[1] of its set.
        if (f.characterId == 1)
            f.frameAnimator.setFrames(frameSets[index].frames, frameSets[index].frameState[1]);
        else
            f.frameAnimator.setFrames(attackFrameRow[index].frames, attackFrameRow[index].frameState[1] + offset);
        loadSequence(f);
    }

    private byte getHighestLevel()
    {
        FighterState f = this.player;
        if ((f.stateVars[1] & 0x3f0) != 0)
        {
            int bitIndex;
            // Stops at the lowest set bit among 0x10..0x200, and the 0x3f0 test above guarantees
            // one exists within the six thresholds. Example: stateVars[1] = 0x60 stops at index 1
            // (value 32) and returns 2.
            for (bitIndex = 0; (f.stateVars[1] & hitThresholds[bitIndex]) == 0; bitIndex++);
            return (byte) (bitIndex + 1);
        }
        return 0;
    }

    byte loadMove() {
        // Eight-byte move entries, indexed by level or by move row
        byte[] tableA = {0, -32, 53, 32, 16, 0, 34, 0, 96, 0, 0, 0, 0, 2, 30, 0, 0, -32, 53, 32, 16, 0, 34, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tableB = {0, 0, 0, 0, 0, 0, 0, 0, 96, 0, 0, 0, 0, 2, 30, 0, 0, -32, 53, 32, 16, 0, 34, 0, 0, 0, 80, 64, 64,
                0, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tableC = {0, 0, 0, 0, 0, 0, 0, 0, 0, -32, 53, 32, 16, 0, 25, 0, 0, -32, 53, 32, 16, 0, 25, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 96, 0, 0, 0, 0, 2, 6, 0, 0, -32, 53, 32, 16, 0, 25, 0};
        byte[] tableD = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 64, 64, 0, 25, 0, 0, 0, 80, 64, 64, 0, 25, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 96, 0, 0, 0, 0, 2, 6, 0, 0, 0, 80, 64, 64, 0, 25, 0};
        byte[] entry = new byte[8];
        FighterState f = this.player;
        if (f.specialMode != 0)
        {
            byte level;
            if ((f.keys & 0xf) == 0 || (f.keys & 2) != 0 || (f.stateVars[1] & 0x10 | 0x20 | 0x40 | 0x100 | 0x200) == 0
                    || (level = getHighestLevel()) == 0)
                return 0;
            // Level runs 1..6, matching the six eight-byte entries of tableA and tableC. Level 3
            // reads bytes 16..23.
            int offset = (level - 1) * 8;
            byte[] table = f.characterId == 1 ? tableC : tableA;
            for (int index = 0; index < 8; index++)
                entry[index] = table[offset + index];
        }
        else
        {
            if (f.queuedMove != 0 || f.moveReady == 0)
                return 0;
            // queuedMove is zero past the check above, so only moveRow picks the entry. Row 1
            // starts at byte 24.
            int offset = (f.queuedMove + f.moveRow * 3) * 8;
            byte[] table = f.characterId == 1 ? tableD : tableB;
            for (int index = 0; index < 8; index++)
                entry[index] = table[offset + index];
        }
        // entry[6] is the action to start, so zero means the slot holds no move. With entry[0]
        // nonzero, comboCount must not exceed it. With entry[0] zero, tryThrow must succeed using
        // the box in bytes 1..4.
        if (entry[6] != 0)
        {
            if (entry[0] != 0)
            {
                if (entry[0] >= (f.comboCount & 0xffff))
                {
                    moveSound[f.playerIndex] = entry[5];
                    inputSlots[f.playerIndex] = entry[6];
                    return 1;
                }
            }
            else
            {
                f.hitLeft = (short) entry[1];
                f.hitTop = (short) entry[2];
                f.hitRight = (short) entry[3];
                f.hitBottom = (short) entry[4];
                if (tryThrow((byte) 0) != 0)
                {
                    moveSound[f.playerIndex] = entry[5];
                    inputSlots[f.playerIndex] = entry[6];
                    if (f.specialMode == 0)
                        f.queuedMove = 0;
                    return 1;
                }
            }
        }
        return 0;
    }

    private void applyMoveTiming()
    {
        FighterState f = this.player;
        if (moveSound[f.playerIndex] != 0)
            playHitSound((FighterState) null, 37 + ((moveSound[f.playerIndex] & 0xff) - 1 & 3));
        setAction(inputSlots[f.playerIndex]);
    }

    private void selectMove(int move)
    {
        int[] dataA = {255, 3, 2, 2, 255, 3, 2, 2, 255, 3, 2, 2, 57, 1, 8, 8, 57, 1, 8, 8, 57, 1, 8, 8};
        int[] dataB = {255, 1, 14, 14, 255, 1, 14, 14, 255, 1, 14, 14, 255, 3, 11, 11, 255, 3, 11, 11, 255, 3, 11, 11};
        int[] dataC = {255, 1, 17, 17, 255, 1, 17, 17, 255, 1, 17, 17, 255, 3, 24, 24, 255, 3, 24, 24, 255, 3, 24, 24};
        // Move 3 reuses dataC for character 1.
        int[][] dataAll = {dataA, dataB, dataC, dataC};
        int[] dataD = {40, 1, 2, 2, 40, 1, 2, 2, 40, 1, 2, 2, 46, 2, 8, 8, 46, 2, 8, 8, 46, 2, 8, 8};
        int[] dataE = {255, 1, 20, 20, 255, 1, 20, 20, 255, 1, 20, 20, 255, 3, 12, 12, 255, 3, 12, 12, 255, 3, 12, 12};
        int[] dataF = {255, 2, 15, 15, 255, 2, 15, 15, 255, 2, 15, 15, 255, 3, 28, 28, 255, 3, 28, 28, 255, 3, 28, 28};
        int[] dataG = {255, 2, 17, 17, 255, 2, 17, 17, 255, 2, 17, 17, 255, 3, 29, 29, 255, 3, 29, 29, 255, 3, 29, 29};
        int[][] dataH = {dataD, dataE, dataF, dataG};
        FighterState f = this.player;
        int[] data;
        if (f.characterId == 1)
            data = dataAll[move];
        else
            data = dataH[move];
        int offset;
        if (f.specialMode != 0)
        {
            f.stateVars[2] = lastInputs[f.playerIndex];
            int bit;
            // lastInputs must hold one of bits 0x10..0x200 for this scan to stop inside
            // hitThresholds. Example: lowest bit 32 gives bit 1 and offset 4.
            for (bit = 0; (f.stateVars[2] & hitThresholds[bit]) == 0; bit++);
            offset = bit * 4;
        }
        else
            offset = (f.moveColumn + f.moveRow * 3) * 4;
        // Column 2 of the entry is the action and column 1 the sound. Columns 0 and 3 are not read
        // here.
        inputSlots[f.playerIndex] = (byte) data[offset + 2];
        inputSlots[f.playerIndex] = (byte) (inputSlots[f.playerIndex] & 0xff);
        moveSound[f.playerIndex] = (byte) data[offset + 1];
        applyMoveTiming();
    }

    private void updateState()
    {
        FighterState f = this.player;
        if (f.hitStop != 0)
        {
            f.hitStop--;
            // While hitStop counts down, the state handler is skipped and stateVars[0] stays set.
            // updateCharge reacts to that flag.
            f.stateVars[0] = 1;
            return;
        }
        // specialAction values outside 0..36 leave the fighter untouched this tick.
        switch (f.specialAction)
        {
            case 0:
                updateIdle2();
                return;
            case 1:
                updateIdle2();
                return;
            case 2:
                updateHitCheck();
                return;
            case 3:
                updateHitCheck();
                return;
            case 4:
                updateHitCheck();
                return;
            case 5:
                updateHitCheck();
                return;
            case 6:
                updateHitCheck();
                return;
            case 7:
                updateIdle2();
                return;
            case 8:
                updateHitCheck();
                return;
            case 9:
                updateHitCheck();
                return;
            case 10:
                updateHitCheck();
                return;
            case 11:
                updateHitCheck();
                return;
            case 12:
                updateHitCheck();
                return;
            case 13:
                updateHitCheck();
                return;
            case 14:
                updateMovement2();
                return;
            case 15:
                updateMovement2();
                return;
            case 16:
                updateHitCheck();
                return;
            case 17:
                stepSequence();
                return;
            case 18:
                stepSequence();
                return;
            case 19:
                stepSequence();
                return;
            case 20:
                stepSequence();
                return;
            case 21:
                stepSequence();
                return;
            case 22:
                stepSequence();
                return;
            case 23:
                stepSequence();
                return;
            case 24:
                stepSequence();
                return;
            case 25:
                updateCounter();
                return;
            case 26:
                updateLanding2();
                return;
            case 27:
                updateLanding2();
                return;
            case 28:
                updateLanding2();
                return;
            case 29:
                updateCharge();
                return;
            case 30:
                updateCharge();
                return;
            case 31:
                updateCharge();
                return;
            case 32:
                updateIdle2();
                return;
            case 33:
                stepSequence();
                return;
            case 34:
                stepSequence();
                return;
            case 35:
                stepSequence();
                return;
            case 36:
                stepSequence();
                return;
        }
    }

    private void updateIdle2()
    {
        int result = 0;
        FighterState f = this.player;
        if (getHitState() != 0)
            startAction(2);
        else if ((f.animFlags & 0xff) != 0 && f.frameAnimator.frameState[7] == 0)
        {
            if (chooseState() != 0 && checkButton(f.stateVars[2] & 0x3f0) != 0)
            {
                f.stateVars[3] = 1;
                runState();
            }
            else
                updateHitCheck();
        }
        else
            updateHitCheck();
    }

    private void updateCounter()
    {
        FighterState f = this.player;
        switch (f.phase)
        {
            case 0:
                f.phase++;
                if ((f.spriteFlags & 8) == 0)
                {
                    // Unless spriteFlags bit 8 is set, this flips facing for the start of the
                    // move. Phase 2 flips facing again at the end.
                    f.targetFacing ^= 1;
                    f.facing ^= 1;
                }
                return;
            case 1:
                if ((f.animFlags & 0xff) != 0)
                {
                    f.phase++;
                    setAttackState(0, f.facing ^ 1, 14);
                    if (f == player1)
                        updateStub(f.characterId, 1);
                }
                stepSequence();
                return;
            case 2:
                if ((f.animFlags & 0xffff) == 0x8000)
                {
                    f.facing ^= 1;
                    if (f.facing != 0)
                        f.posX = setHigh16(f.posX, highWord(f.posX) + 26);
                    else
                        f.posX = setHigh16(f.posX, highWord(f.posX) - 26);
                    enterGuard();
                }
                else
                    stepSequence();
                return;
        }
    }


    private void updateCharge()
    {
        FighterState f = this.player;
        switch (f.phase)
        {
            case 0:
                if (f.stateVars[0] != 0)
                    startKnockdown();
                else
                {
                    if ((f.animFlags & 0xff) == 1)
                    {
                        f.phase++;
                        countHit();
                        f.velocityY = 0;
                        f.moving = 1;
                        f.stateVars[0] = 0;
                        f.stateVars[6] = 0;
                        // stateVars[9] times the dash: 10 ticks in phase 1, then 40 ticks in phase
                        // 2.
                        f.stateVars[7] = 45;
                        f.stateVars[9] = 10;
                        if (f == player1)
                            updateStub(f.characterId, 0);
                    }
                    stepSequence();
                }
                return;
            case 1:
                // A flag set during the dash moves on to phase 2 without applying velocity this
                // tick. Phase 2 then turns a still-set flag into a knockdown.
                if (f.stateVars[0] != 0)
                    f.phase++;
                else
                {
                    if (--f.stateVars[9] == 0)
                    {
                        f.phase++;
                        f.stateVars[9] = 40;
                        f.stateVars[0] = 0;
                    }
                    applyVelocity(this.player);
                }
                return;
            case 2:
                if (f.stateVars[0] != 0)
                    startKnockdown();
                else
                {
                    // The contact bit tested depends on facing: facing 0 tests bit 1, facing 1
                    // tests bit 2. Adding 2 goes straight to phase 4, so phase 3 is entered only
                    // through startKnockdown.
                    if (((f.wallContact | f.edgeContact) & f.facing + 1) != 0)
                        f.phase += 2;
                    else if (blockFlag != 0)
                    {
                        startKnockdown();
                        return;
                    }
                    else if (--f.stateVars[9] == 0)
                        f.phase += 2;
                    applyVelocity(this.player);
                }
                return;
            case 3:
                decelerate(this.player);
                if ((f.animFlags & 0xff) == 2)
                {
                    f.phase++;
                    playHitSound(f, 47);
                }
                stepSequence();
                return;
            case 4:
                f.moving = 0;
                if ((f.animFlags & 0x8000) != 0)
                {
                    f.velocityX = 0;
                    f.moving = 0;
                    f.stateVars[0] = 0;
                    enterGuard();
                }
                else
                    stepSequence();
                return;
        }
    }

    private void startKnockdown()
    {
        FighterState f = this.player;
        // Jumps to phase 3 of updateCharge, which decelerates this push. The push of 1024 points
        // against facing.
        f.phase = 3;
        f.accelerationY = -32;
        f.velocityY = 0;
        f.accelerationX = 0;
        if (f.facing != 0)
            f.velocityX = -1024;
        else
            f.velocityX = 1024;
    }

    private void updateLanding2()
    {
        FighterState f = this.player;
        switch (f.phase)
        {
            case 0:
                if ((f.animFlags & 0xff00) == 0x8000)
                {
                    f.phase++;
                    countHit();
                    // Countdown for updateRecovery, checked against its limits table.
                    f.stateVars[11] = 15;
                }
                stepSequence();
                return;
            case 1:
                updateRecovery();
                return;
            case 2:
                updateWaitLanding();
                return;
        }
    }


    private void updateRecovery()
    {
        // There is one limit per getHighestLevel result, 0..6. A countdown above the limit is set
        // back to 15.
        int[] limits = { 0xff, 0, 3, 3, 0xff, 0xff, 0xff };
        FighterState f = this.player;
        // A nonzero animIndex3 hands straight over to the end-of-landing wait.
        if (animIndex3 != 0)
            updateWaitLanding();
        else
        {
            if (f.animFlags == 4 && f.grabReady == 1 && f == player1)
                updateStub(f.characterId, 1);
            // A nonzero blockedFlag skips the countdown and advances at once.
            if (blockedFlag == 0)
            {
                if (checkPosition() != 0)
                {
                    enterHurt();
                    return;
                }
                byte level = getHighestLevel();
                if (f.stateVars[11] > limits[level])
                    f.stateVars[11] = 15;
                if (--f.stateVars[11] != 0)
                {
                    stepSequence();
                    return;
                }
            }
            f.phase++;
            setAnimFrame(55, 0);
        }
    }

    private void updateWaitLanding()
    {
        FighterState f = this.player;
        if ((f.animFlags & 0xff00) == 0x8000)
        {
            // The queued move is kept only while key bit 2 is held.
            if ((f.keys & 2) == 0)
                f.queuedMove = 0;
            finishRound2();
        }
        else
            stepSequence();
    }

    private void updateStance3()
    {
        FighterState f = this.player;
        if (f.hitStop != 0)
        {
            f.hitStop--;
            f.stateVars[0] = 1;
            return;
        }
        switch (f.specialAction)
        {
            case 0:
                if ((f.animFlags & 0xff) != 0 && f.frameAnimator.frameState[7] == 0)
                {
                    // If the button is still held on this frame, set 0 restarts one frame in. If
                    // it is not held, or once the sequence flags 0x8000, the fighter returns to
                    // guard.
                    if (checkButton(f.stateVars[1] & 0x40) != 0)
                    {
                        setAnimFrame(0, 1);
                        return;
                    }
                }
                else if ((f.animFlags & 0x8000) == 0)
                {
                    stepSequence();
                    return;
                }
                enterGuard();
                return;
            case 1:
                updateHitCheck();
                return;
            case 2:
                updateHitStun();
                return;
            case 3:
                updateHitCheck();
                return;
            case 4:
                updateHitCheck();
                return;
            case 5:
                updateHitStun();
                return;
            case 6:
                updateHitCheck();
                return;
            case 7:
                updateHitCheck();
                return;
            case 8:
                updateHitCheck();
                return;
            case 9:
                updateHitCheck();
                return;
            case 10:
                updateHitCheck();
                return;
            case 11:
                updateHitCheck();
                return;
            case 12:
                updateHitCheck();
                return;
            case 13:
                stepSequence();
                return;
            case 14:
                stepSequence();
                return;
            case 15:
                stepSequence();
                return;
            case 16:
                stepSequence();
                return;
            case 17:
                stepSequence();
                return;
            case 18:
                updateHitCheck();
                return;
            case 19:
                updateHitCheck();
                return;
            case 20:
                updateMovement2();
                return;
            case 21:
                updateHitCheck();
                return;
            case 22:
                updateHitCheck();
                return;
            case 23:
                stepSequence();
                return;
            case 24:
                stepSequence();
                return;
            case 25:
                stepSequence();
                return;
            case 26:
                stepSequence();
                return;
            case 27:
                stepSequence();
                return;
            case 28:
                stepSequence();
                return;
            case 29:
                stepSequence();
                return;
            case 30:
                updateHitCheck();
                return;
            case 31:
                updateFinish();
                return;
            case 32:
                updateFinish();
                return;
            case 33:
                updateFinish();
                return;
            case 34:
                updateEntrance();
                return;
            case 35:
                updateKnockdownEnd();
                return;
            case 36:
                updateKnockdownEnd();
                return;
            case 37:
                updateKnockdownEnd();
                return;
        }
    }

    private void updateHitStun()
    {
        if (getHitState() != 0)
            startAction(2);
        else
            updateMovement2();
    }

    private void updateEntrance()
    {
        FighterState f = this.player;
        switch (f.phase)
        {
            case 0:
                f.phase++;
                setRandomJitter(35);
                setJitterTarget(12, 7);
                // Phase 1 ends when decrementing brings this to zero, unless checkMoveTimer or a
                // successful updateKnockout ends it first.
                f.timer = -126;
                // The table has to be loaded before alignToOpponent, which indexes it by the
                // current frame.
                frameOffsets2 = getFrameTable();
                alignToOpponent();
                return;
            case 1:
                f.timer--;
                if (f.timer != 0 && checkMoveTimer() == 0)
                {
                    if (checkTimerExpired() != 0)
                        f.grabReady = 1;
                    if ((f.animFlags & 0xff) != 0 && f.grabReady == 1
                            && updateKnockout(10, 0, 0, -256, 39) != 0)
                    {
                        f.phase++;
                        setAnimFrame(61, 0);
                        return;
                    }
                    stepSequence();
                    alignToOpponent();
                }
                else
                {
                    resetStance();
                    f.phase++;
                    setAnimFrame(61, 0);
                }
                return;
            case 2:
                if ((f.animFlags & 0xff) != 0) {
                    playHitSound(f, 47);
                    // Sets the high 16 bits of posY to 40 once animFlags' low byte turns nonzero.
                    f.posY = setHigh16(f.posY, 40);
                    enterGuard();
                }
                else
                    stepSequence();
                return;
        }
    }

    // Places the fighter at the current frame's offset from the opponent, mirrored by facing
    private void alignToOpponent()
    {
        FighterState f = this.player;
        FighterState fighterState = f.fighterState;
        // frameState[10] picks the row of frameOffsets2. Column 0 is the X offset and column 1 the
        // Y offset.
        short frame = (short) f.frameAnimator.frameState[10];
        short[][] frameOffsets2 = this.frameOffsets2;
        short offset = frameOffsets2[frame][0];
        if (f.facing != 0)
            offset *= -1;
        // This works out to the linked fighter's X minus the mirrored offset. With that X at 100
        // and an offset of 20, the result is 80 when facing is 0 and 120 otherwise. Y takes the
        // table value off the linked fighter's Y without mirroring.
        short moveX = (short) ((short) (offset - highWord(fighterState.posX)) * -1);
        f.posX = setHigh16(f.posX, moveX);
        short moveY = (short) ((short) (frameOffsets2[frame][1] - highWord(fighterState.posY)) * -1);
        f.posY = setHigh16(f.posY, moveY);
    }

    private short[][] getFrameTable()
    {
        FighterState f = this.player;
        FighterState fighterState = f.fighterState;
        short[][] table;
        if (f.playerIndex == 0)
            table = attackFrames[fighterState.characterId];
        else
            table = attackFramesAlt[fighterState.characterId];
        return table;
    }

    private void updateFinish() {
        FighterState f = this.player;
        switch (f.phase) {
            case 0:
                if ((f.animFlags & 0xff00) == 0x8000) {
                    f.phase++;
                    countHit();
                    f.stateVars[11] = 15;
                    // Restarts the effect sound period at 8 ticks for the next phase.
                    f.stateVars[18] = 8;
                }
                updateEffects();
                return;
            case 1:
                if (animIndex3 != 0) {
                    finishRound2();
                    // saveRecord is read on every exit from this phase, so it has to be set before
                    // a finish runs. stopAll(1) runs when the phase leaves through a round end, a
                    // block, a hurt or a return to guard.
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll(1);
                    return;
                }
                if (blockedFlag != 0) {
                    f.phase++;
                    // Set to 1 so phase 2 enters guard on its first tick.
                    f.stateVars[11] = 1;
                    updateEffects();
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll(1);
                    return;
                }
                if (checkPosition() != 0) {
                    enterHurt();
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll(1);
                    return;
                }
                // The sprite and shadow mirror bits 0xc flip together with facing, so drawing
                // matches the turn.
                if (f.facing != f.targetFacing) {
                    f.facing ^= 1;
                    f.spriteFlags ^= 0xc;
                    f.shadowFlags ^= 0xc;
                    f.flipped = 1;
                }
                if (--f.stateVars[11] != 0)
                    updateEffects();
                else {
                    finishRound2();
                    if (saveRecord[0] != 0) {
                        SoundManager.stopAll(1);
                        return;
                    }
                }
                return;
            case 2: {
                f.stateVars[11]--;
                if (f.stateVars[11] == 0) {
                    enterGuard();
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll(1);
                }
                else
                    updateEffects();
                return;
            }
        }
    }

    private void updateEffects() {
        FighterState f = this.player;
        f.stateVars[18]--;
        if (f.stateVars[18] == 0) {
            // The sound repeats every 8 calls. Starting from 8, the first plays on the eighth
            // tick.
            f.stateVars[18] = 8;
            SoundManager.playSe(1, 4, 256);
        }
        stepSequence();
    }
}
