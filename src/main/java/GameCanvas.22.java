import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    int tickCount = 0;
    int scrollY = 0;
    int[][] frameTable;
    int timer = 0;
    int phase = 0;
    int choice;
    int contState = 0;
    int helpIndex = 0;
    int facing4 = 0;
    byte bonusFlag;
    byte actionState;
    int activeSlot;
    short stateCounters;
    short inputMask;
    int bonusTimer;
    int comboCount;
    byte accelX;
    byte decelY;
    byte pauseFlag;
    byte animIndex3;
    byte jumpFlag;
    byte animPhase;
    byte aiDelay;
    byte aiTarget;
    int bonusScore2;
    int hasTarget;
    int moveId;
    int attackFlag;
    int playerSide;
    int moveIndex;
    int aiState;

    FighterState player1 = new FighterState(this);
    FighterState enemy;
    byte difficulty;
    short velocityX2 = 0;
    short velocityY  = 0;
    short aiStep      = 0;
    byte  moveIndexB  = 0;
    byte  blockFlag2  = 0;
    byte  jumpFlag2   = 0;
    short attackDelay = 0;
    byte  attackRetries = 0;
    int   animIndex2    = 0;
    byte  blockFlag     = 0;
    byte  accelStep     = 0;
    short bonusCounter  = 0;
    int   lastSide      = 0;
    int lastFacing;
    int pendingAction;
    int iconIdA;
    int speed;
    short comboCount2;
    int[] frameData  = new int[48];
    byte airTime;
    int[] frameDelays;
    int auxTimer;
    int auxCount;
    int auxLimit;
    int[] cornerCoords;
    int[] hitFlags;
    int[] animFrames;
    int[] stateTimers;
    int[] adBuf;
    int auxFlag;
    int auxIndex;
    int auxState;
    int numRounds = 0;
    private void updateIdleState() {
        FighterState f = enemy;
        switch (f.vars[18]) {
            case 0:
                // Case 0 runs once to reset the press counters; input is tracked from the next
                // tick.
                f.vars[18]++;
                f.vars[21] = 1;
                f.vars[22] = 0;
                f.vars[23] = 1;
                f.vars[24] = 0;
                f.vars[25] = 1;
                f.vars[26] = 0;
                return;
            case 1:
                f.vars[17] = f.keys;

                // 896 is 0x380, bits 7 to 9 of the key state; any of them counts as a press.
                if ((f.vars[17] & 896) != 0) {
                    f.vars[26]++;
                    f.vars[25] = 15;
                } else {
                    // vars[25] starts at 1, so the first tick without a press clears the count.
                    // Each press rearms a 15-tick window, and 15 quiet ticks reset the count.
                    if (--f.vars[25] == 0) {
                        f.vars[26] = 0;
                        f.vars[25] = 15;
                    }
                }

                // Input is handled only when checkCanAct returns 0 and vars[3] is nonzero.
                if (checkCanAct() == 0) {
                    if (f.vars[3] == 0) {
                        return;
                    }
                    // Bit 0x1000 enters the hit state directly; otherwise the press count decides.
                    if ((f.keys & 0x1000) != 0) {
                        enterHitState(1);
                    } else {
                        f.vars[32] = 0;
                        checkHitCombo(f.vars[17]);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }
    private void checkHitCombo(int flags) {
        FighterState f = enemy;

        // Needs one of the keys down on this tick and at least 10 presses counted without a
        // 15-tick gap.
        if ((896 & flags) != 0 && f.vars[26] >= 10) {
            enterHitState(1);
            return;
        }
        return;
    }

    private void enterHitState(int state) {
        FighterState f = enemy;

        // mode 6 with vars[14] = 1 routes updateAttackPhase to updateBlockWindow.
        f.vars[20] = state;
        f.mode  = 6;
        f.step  = 0;
        f.subStep  = 0;
        f.actionFlag  = 1;
        f.vars[14] = 1;
        loadFrame(44, state);

        // Only the fighter held in player1 updates its status.
        if (f == player1) {
            updateStub(f.statusId, 1);
        }
        return;
    }
    private void updateMoveState() {
        FighterState f = enemy;

        // While delay counts down, vars[13] mirrors it. It is not written when delay reaches zero,
        // so it keeps 1 afterwards; startDashOrTurn tests vars[13].
        if (f.delay != 0) {
            if (--f.delay != 0) {
                f.vars[13] = f.delay;
            }
            return;
        }

        // vars[3] counts down one per tick and never goes below zero.
        if (f.vars[3] != 0) {
            f.vars[3]--;
        }

        switch (f.moveType) {
            case 0:
                if (f.variant == 0) {
                    updateLowStance();
                } else {
                    updateStanceA();
                }
                return;
            case 1:
                updateApproach();
                return;
            case 2:
                if (f.variant == 0) {
                    updateJumpCarry();
                } else {
                    startDashOrTurn();
                }
                return;
        }

        return;
    }
    private void updateApproach() {
        FighterState f = enemy;
        switch (f.step) {
            case 0:
                f.step++;
                playStandAnim();
                return;
            case 1:
                // A negative animState is treated as the end of the sequence, as in the other
                // state machines here.
                if (f.animState < 0) {
                    chooseRecovery();
                    return;
                }
                stepSequence();
                return;
        }
        return;
    }

    private void chooseRecovery() {
        if (enemy.opponent.flags[12] != 0) {
            enterHighGuard();
        } else {
            enterGuard();
        }
    }
    private void playStandAnim() {
        // The index is moveType * 2 + variant; for example, moveType 1 and variant 1 give frame
        // 35. Only moveType 0 or 1 with variant 0 or 1 stays inside the four entries.
        byte[] frames = {32, 33, 34, 35};
        FighterState f = enemy;
        loadFrame(frames[f.moveType * 2 + f.variant], f.moveLevel);
    }
    private void updateLowStance() {
        if (enemy.moveLevel < 6) {
            updateApproach();
        } else {
            updateCrouchBlock();
        }
    }

    private void updateCrouchBlock() {
        FighterState f = enemy;

        switch (f.step) {
            case 0:
                f.step++;

                // heldKeys bit 3 picks facing 1.
                if ((f.heldKeys & 8) != 0) {
                    f.facing = 1;
                } else {
                    f.facing = 0;
                }

                loadFrame(32, f.moveLevel);

                if (f == player1) {
                    updateStub(f.statusId, 1);
                }
                return;
            case 1:
                stepSequence();

                // Bit 7 of animState triggers the attack state. counter then holds for 10 ticks
                // before step 3 plays out the rest.
                if ((f.animState & 128) != 0) {
                    f.step++;
                    f.attackFacing = f.facing;

                    f.counter = 10;

                    setAttackState(6, f.facing, 13);
                }
                return;
            case 2:
                if (--f.counter == 0) {
                    f.step++;
                }
                return;
            case 3:
                stepSequence();

                if (f.animState < 0) {
                    enterGuard();
                }
                return;
        }
    }
    private void updateStanceA() {
        FighterState f = enemy;
        updateApproach();
    }
    private void updateJumpCarry() {
        FighterState f = enemy;
        switch (f.step) {
            case 0:
                f.step++;
                if ((f.heldKeys & 8) != 0) {
                    f.facing = 1;
                } else {
                    f.facing = 0;
                }
                // The 12-tick delay is counted down by updateMoveState before case 1 runs.
                f.delay = 12;
                if (f == player1) {
                    updateStub(f.statusId, 1);
                }
                return;
            case 1:
                decelerate(enemy);

                // Landing, meaning negative velocityY with ground contact, takes precedence over
                // bit 7 of animState.
                if (f.velocityY < 0 && checkGround() != 0) {
                    f.step++;
                    loadFrame(36, 8);
                    f.attackFacing = f.facing;
                    setAttackState(6, f.facing, 14);
                } else if ((f.animState & 128) != 0) {
                    f.mode = 2;
                    f.step = 3;
                    f.subStep = 0;
                    f.actionFlag = 0;
                    f.attackFacing = f.facing;
                    setAttackState(4, f.facing, 14);
                } else {
                    stepSequence();
                }
                return;
            case 2:
                f.step++;
                return;
            case 3:
                if (f.animState < 0) {
                    enterGuard();
                } else {
                    stepSequence();
                }
                return;
        }
    }
    private void startDashOrTurn() {
        FighterState f = enemy;

        // With vars[13] zero the fighter keeps falling until it lands; a nonzero value launches
        // the dash.
        if (f.vars[13] == 0) {
            decelerate(enemy);

            if (f.velocityY < 0 && checkGround() != 0) {
                if (f.altMode != 0) {
                    enterThrow();
                } else {
                    f.landingFlag = 0;
                    enterJump2();
                }
            } else {
                if (f.animState == 1) {
                    return;
                }
                stepSequence();
            }
        } else {
            f.mode = 2;
            f.step = 1;
            f.subStep = 0;

            if (f.altMode == 0) {
                f.frameDelay = 35;
                f.chainFlag = 0;
            }

            f.actionFlag = 0;

            f.airFlag = 1;
            // Saved before the overwrite because the direction chosen below depends on it.
            short prevVelX = f.velocityX;
            f.velocityX = 1024;
            f.velocityY = 1536;
            f.accelX = 5;
            f.accelY = 72;

            // Direction follows the previous horizontal velocity unless the screen edge forced it
            if (checkScreenBounds() == 0) {
                // With no previous motion only velocityX follows facing; accelX stays positive.
                if (prevVelX == 0) {
                    if (f.facing == 0) {
                        f.velocityX = (short)(-f.velocityX);
                    }
                } else if (prevVelX < 0) {
                    f.velocityX = (short)(-f.velocityX);
                    f.accelX = (short)(-f.accelX);
                }
            }
        }
    }

    /**
     * animIndex2 shifts both margins: with it at 0 the left bound is 96 and the right bound is 384
     * - 96 = 288. Past the left bound nothing changes; past the right bound both velocity and
     * acceleration flip. Returning 1 keeps startDashOrTurn from choosing the direction itself.
     */
    private byte checkScreenBounds() {
        FighterState f = enemy;

        if (highWord(f.position) < animIndex2 + 96) {
            return 1;
        } else if (highWord(f.position) > animIndex2 + 384 - 96) {
            f.velocityX = (short)(-f.velocityX);
            f.accelX = (short)(-f.accelX);
            return 1;
        }

        return 0;
    }
    private void updateAttackPhase() {
        FighterState f = enemy;

        if (f.delay != 0) {
            f.delay--;
            return;
        }

        // vars[14] picks the branch; enterHitState sets it to 1.
        switch (f.vars[14]) {
            case 0:
                updateSlashStart();
                return;
            case 1:
                updateBlockWindow();
                return;
        }
    }

    private void updateSlashStart() {
        FighterState f = enemy;

        // altMode shifts the dispatch by one. With altMode set, f.step 0 runs case 1, so frame 41
        // is never loaded. The increments inside the cases still act on f.step, so the offset
        // holds for the whole swing.
        int step = f.step;

        if (f.altMode != 0) {
            step++;
        }

        // Cases 0 and 1 break instead of returning, so they fall into the launch block below;
        // every other case returns on its own.
        switch (step) {
            case 0:
                f.step++;
                f.vars[5] = 1;
                loadFrame(41, 0);
                break;
            case 1:
                break;
            case 2:
                f.step++;
                advanceSwingFrame();
                return;
            case 3:
                // Any negative vertical velocity and its acceleration are cleared on reaching this
                // stage.
                if (f.velocityY < 0) {
                    f.velocityY = 0;
                    f.accelY = 0;
                }
                decreaseSwingFrame();
                return;
            case 4:
                // vars[4], set to 16 at launch, counts the frames allowed at the floor period. The
                // step-- keeps the swing cycling through cases 3 and 4 until vars[4] reaches zero.
                if (--f.vars[4] != 0) {
                    decreaseSwingFrame();
                    f.step--;
                } else {
                    f.step++;
                    f.counter = 12;
                    decelerate(enemy);
                }
                return;
            case 5:
                // The counter starts at 12, so bit 7 is first set on the 13th tick, when it goes
                // from 0 to -1. From then on each tick checks for ground and, while airborne,
                // forces a downward velocity.
                if ((--f.counter & 0x80) != 0) {
                    if (checkGround() != 0) {
                        f.step++;
                        playHitSound(f, 47);
                        loadFrame(43, 0);
                        stepSequence();
                        return;
                    }
                    f.velocityY = -1024;
                    f.accelY = -96;
                }
                if (--f.vars[8] != 0) {
                    decelerate(enemy);
                } else {
                    f.vars[9]++;
                    f.vars[9] &= 7;
                    f.vars[6] += f.vars[10];

                    // Speeding back up is capped at vars[7], the launch period.
                    if (f.vars[6] > f.vars[7]) {
                        f.vars[6] = f.vars[7];
                    }

                    advanceSwingFrame();
                }
                return;
            case 6:
                if (f.animState < 0) {
                    f.lockFlag = 0;
                    if (f.altMode != 0) {
                        enterGuard();
                    } else {
                        enterStandIdle();
                    }
                } else {
                    stepSequence();
                }
                return;
            default:
                return;
        }

        // Launch happens once the wind-up sequence ends. vars[6] is the frame period in 1/256
        // ticks: 1152 gives 1152 >> 8 = 4 ticks per frame. vars[10] = 80 is the change per frame,
        // and vars[7] keeps the starting 1152 as the cap for speeding back up.
        if (f.animState < 0) {
            f.step++;
            f.vars[9] = 0;
            f.vars[6] = 1152;
            f.vars[10] = 80;
            f.vars[4] = 16;
            f.vars[7] = f.vars[6];
            f.velocityX = 896;
            f.accelX = 0;
            f.velocityY = 1536;
            f.accelY = 128;
            countHit();
            f.lockFlag = 1;

            if (f == player1) {
                updateStub(f.statusId, 0);
            }

            if (f.facing == 0) {
                f.velocityX = (short)(-f.velocityX);
            }
        }

        stepSequence();
    }

    private void advanceSwingFrame() {
        byte[] frames = {42, 45, 46};
        FighterState f = enemy;
        // Ticks until the next frame: 1152 gives 4, and the 256 floor gives 1.
        f.vars[8] = f.vars[6] >> 8;
        loadFrame(frames[f.vars[5]], f.vars[9]);

        if (f.animState < 0) {
            playHitSound(f, 37);
        }

        decelerate(enemy);
    }

    private void decreaseSwingFrame() {
        FighterState f = enemy;

        if (--f.vars[8] != 0) {
            decelerate(enemy);
        } else {
            f.vars[9]++;
            // & 7 wraps the frame index through 0 to 7.
            f.vars[9] &= 7;
            // Each frame lowers the period by 80. From 1152 it drops below 256 on the 12th frame
            // (1152 - 12 * 80 = 192), where it is clamped to 256 and the step advances.
            f.vars[6] -= f.vars[10];

            if (f.vars[6] < 256) {
                f.step++;
                f.vars[6] = 256;
            }

            advanceSwingFrame();
        }
    }

    private void updateBlockWindow() {
        FighterState f = enemy;
        switch (f.step) {
            case 0:
                // Here a nonzero high byte of animState moves to the next step, not the negative
                // value used elsewhere.
                if ((f.animState & 0xFF00) != 0) {
                    f.step++;
                    countHit();
                    f.vars[19] = 15;
                    updateGuardPose();
                } else {
                    stepSequence();
                }
                return;
            case 1:
                updateGuardPose();
                return;
            case 2:
                if ((f.animState & 0xFF00) != 0) {
                    enterGuard();
                } else {
                    stepSequence();
                }
                return;
        }
    }

    private void updateGuardPose() {
        // Only bounds[1] is read, since slot is fixed at 1. A new press restarts the pose only
        // while vars[19] is above 5, that is, in the first 10 ticks of its 15-tick window.
        byte[] bounds = {0, 5, 10, 0};

        FighterState f = enemy;

        if (f.animState < 0 && f == player1) {
            updateStub(f.statusId, 1);
        }

        // While animIndex3 or pauseFlag is set, input is skipped and the pose ends at once.
        if (animIndex3 == 0 && pauseFlag == 0) {
            if (checkPosition() != 0) {
                enterHurt();
                return;
            }

            if ((f.vars[17] & 896) != 0) {
                pickAttackSlot(f.vars[17] & 896);
                f.strength = 1;
                int slot = 1;

                if (f.vars[19] > bounds[slot]) {
                    f.vars[19] = 15;

                    if (f.vars[20] == slot) {
                        stepSequence();
                    } else {
                        f.vars[20] = slot;
                        short prevInput = f.animState;
                        loadFrame(44, slot);
                        loadSequence(f);
                    }

                    return;
                }
            }

            if (--f.vars[19] != 0) {
                stepSequence();
                return;
            }
        }

        // Reached when vars[19] runs out or input handling is skipped.
        f.step++;
        loadFrame(44, 3);
    }
    private void selectAttackAnim() {
        FighterState f = enemy;

        // Only the low 16 bits of distance are compared. Below vars[2] the level comes from
        // vars[0], otherwise from vars[1]. With vars[2] = 0, as updateIdleAi sets it, the near
        // branch can never run.
        if ((f.distance & 0xFFFF) < f.vars[2]) {
            f.moveLevel = (byte) f.vars[0];
        } else {
            f.moveLevel = (byte) f.vars[1];
        }

        playStandAnim();
        return;
    }
    private void updateMatchState() {
        FighterState f = enemy;

        if (f.delay != 0) {
            if (--f.delay != 0) {
                f.vars[13] = f.delay;
            }
            return;
        }

        // retreat takes priority over moveType.
        if (f.retreat != 0) {
            updateRetreat();
            return;
        }

        switch (f.moveType) {
            case 0:
                updateFighterAiZero();
                return;
            case 1:
                updateIdleAi();
                return;
            case 2:
                updateEvadeAi();
                return;
        }

        return;
    }
    private void updateDefenseApproach() {
        FighterState f = enemy;
        if (f.animState < 0) {
            checkRetreat();
        } else if ((f.animState & 0xFF) == 0 || f.vars[11] == 0 || canChainAttack() == 0) {
            stepSequence();
        } else {
            if (chooseAttackState() != 0) {
                tryAttackStart();
            } else {
                // strength 0 to 2 gives sound ids 37 to 39.
                playHitSound(null, 37 + (f.strength & 3));
                selectAttackAnim();
            }
        }
    }
    private void updateFighterAiZero() {
        if (enemy.variant == 0) {
            updateAttackAiZero();
        } else {
            updateAttackAiOne();
        }
    }

    private void updateAttackAiZero() {
        FighterState f = enemy;

        switch (f.step) {
            case 0:
                // A counter skips step 1 and uses moveLevel strength + 5.
                if (f.canCounter != 0 && checkCounterChance() != 0) {
                    f.step = 2;
                    f.facing = f.nextFacing;
                    f.moveLevel = (byte)(f.strength + 5);
                    loadFrame(32, f.moveLevel);

                    if (f == player1) {
                        updateStub(f.statusId, 1);
                    }
                    return;
                }

                f.step++;
                f.vars[0] = 1;
                f.vars[1] = 1;
                f.vars[11] = 1;
                // This method only runs with variant 0, so the threshold is always 21; both levels
                // are 1 anyway.
                f.vars[2] = 21 + f.variant * 15;
                playHitSound(null, 37);
                selectAttackAnim();
                return;
            case 1:
                updateDefenseApproach();
                return;
            case 2:
                f.step++;
                loadFrame(32, f.moveLevel);
                return;
            case 3:
                stepSequence();

                if ((f.animState & 0x80) != 0) {
                    f.step++;
                    f.attackFacing = f.facing;

                    f.counter = 10;

                    setAttackState(6, f.facing, 13);
                }
                return;
            case 4:
                if (--f.counter == 0) {
                    f.step++;
                }
                return;
            case 5:
                stepSequence();

                if (f.animState < 0) {
                    enterStandIdle();
                }
                return;
        }
    }
    private void updateAttackAiOne() {
        FighterState f = enemy;
        f.strength = 2;

        switch (f.step) {
            case 0:
                break;
            case 1:
                updateDefenseApproach();
                return;
            default:
                // Any step past 1 restarts the approach from step 0, and strength is forced to 2
                // on every tick.
                f.step = 0;
                break;
        }

        f.step++;
        f.vars[0] = 7;
        f.vars[1] = 7;
        // vars[11] = 0 stops updateDefenseApproach from chaining.
        f.vars[11] = 0;
        f.vars[2] = 41;
        playHitSound(null, 39);
        selectAttackAnim();
        return;
    }
    private void updateIdleAi() {
        FighterState f = enemy;
        switch (f.step) {
            case 0:
                f.step++;

                if (f.variant == 0) {
                    f.strength = 0;
                } else {
                    f.strength = 2;
                }

                f.vars[0] = f.strength;
                f.vars[1] = f.strength;

                if (f.strength == 0) {
                    f.vars[11] = 1;
                } else {
                    f.vars[11] = 0;
                }

                f.vars[2] = 0;
                playHitSound(null, 37 + (f.strength & 3));
                selectAttackAnim();
                return;
            case 1:
                updateDefenseApproach();
                return;
        }
    }
    private void updateEvadeAi() {
        if (enemy.canCounter != 0) {
            updateCounterAi();
        } else {
            startDashOrTurn();
        }

        return;
    }
    private void updateCounterAi() {
        FighterState f = enemy;

        switch (f.step) {
            case 0:
                f.step++;
                f.delay = 12;
                f.facing = f.nextFacing;
                loadFrame(36, 6);

                if (f == player1) {
                    updateStub(f.statusId, 1);
                }
                return;
            case 1:
                decelerate(enemy);

                if (f.velocityY < 0 && checkGround() != 0) {
                    f.step++;
                    loadFrame(36, 8);
                    f.attackFacing = f.facing;
                    setAttackState(6, f.facing, 14);
                } else if ((f.animState & 0x80) != 0) {
                    f.mode = 2;
                    f.step = 4;
                    f.subStep = 0;
                    f.actionFlag = 0;
                    f.comboFlag = 0;
                    f.chainFlag = 0;
                    f.attackFacing = f.facing;
                    setAttackState(4, f.facing, 14);
                } else {
                    stepSequence();
                }

                return;
            case 2:
                if (f.animState < 0) {
                    f.chainFlag = 0;
                    f.landingFlag = 0;
                    enterJump2();
                } else {
                    stepSequence();
                }
                return;
        }
    }
    private byte tryUseBoost() {
        FighterState f = enemy;
        // A negative result means the throw already put the fighter in mode 5.
        if (checkThrowReach() < 0) {
            return -1;
        }

        if (f.variant == 0) {
            // For variant 0, vars[12] is cleared first, so only a nonzero variant can switch to
            // mode 5 here.
            f.vars[12] = 0;
            loadFrame(36, 5);
            playHitSound(null, 39);
        } else {
            loadFrame(37, 5);
            playHitSound(null, 37);
        }

        if(f.vars[12] != 0) {
            f.mode = 5;
            return -1;
        }
        return 0;
    }
    private byte checkThrowReach() {
        FighterState f = enemy;
        // The box is set before the checks and stays set even when 0 is returned.
        f.boxX = -30;
        f.boxY  = 56;
        f.boxW = 37;
        f.boxH = 36;

        if (f.variant != 0 || f.canCounter == 0 || isInRange2() == 0) {
            return 0;
        }

        if(tryThrow((byte)1) != 0) {
            f.mode = 5;
            return -1;
        }
        return 0;
    }
    private void updateRetreat() {
        if (enemy.variant == 0) {
            updateSlashStart();
        } else {
            updateRetreatTimer();
        }

        return;
    }
    private void updateRetreatTimer() {
        FighterState f = enemy;
        switch (f.step) {
            case 0:
                f.step++;
                f.vars[3] = f.guardTime;
                f.strength = 1;
                loadFrame(44, 1);

                if (f == player1) {
                    updateStub(f.statusId, 1);
                }
                return;
            case 1:
                if (f.animState < 0 && f == player1) {
                    updateStub(f.statusId, 1);
                }

                // pauseFlag ends the guard at once; otherwise it lasts guardTime ticks.
                if (pauseFlag != 0 || --f.vars[3] == 0) {
                    enterStandIdle();
                } else {
                    stepSequence();
                }
                return;
        }
    }
    private void resetRoundState() {
        loadFighterData(6);
        runSequence(6);
    }
    private int chooseNextMove2() {
        FighterState f = enemy;

        // Bit 0x2000 overrides everything: the fighter resets to a standing strength-1 move and
        // success is reported.
        if ((f.keys & 8192) != 0) {
            aiTarget         = 1;
            f.vars[13]  = 0;
            f.variant     = 0;
            f.moveType     = 0;
            f.strength     = 1;
            resetToStand();
            return 1;
        }

        if (chooseAttack() == 0) {
            f.vars[5] = 5;
            return 0;
        }

        f.vars[13] = 0;
        f.moveType = 0;

        if (f.variant != 0) {
            switch (f.strength) {
                case 0:
                    return startLightAttack();
                case 1:
                    return startAttackA();
                case 2:
                    return startAttackB();
            }

            return 0;
        }

        // With no key in mask 112, no presses are counted and the attack follows strength
        // directly.
        if ((f.keys & 112) == 0) {
            switch (f.strength) {
                case 0:
                    return startStandAttack();
                case 1:
                    return tryCrouchAttack();
                case 2:
                    return tryHighAttack();
            }

            return 0;
        }

        switch (f.vars[18]) {
            case 0:
                f.vars[18]++;
                f.vars[21] = 1;
                f.vars[22] = 0;
                f.vars[23] = 1;
                f.vars[24] = 0;
                f.vars[25] = 1;
                f.vars[26] = 0;
                break;
            case 1:
                f.vars[17] = f.keys;

                if ((f.vars[17] & 112) != 0) {
                    ++f.vars[26];
                    f.vars[25] = 15;
                } else {
                    if (--f.vars[25] == 0) {
                        f.vars[26] = 0;
                        f.vars[25] = 15;
                    }
                }

                f.vars[32] = 0;

                // This is the same press counter as updateIdleState, but on mask 112 (0x70) with a
                // threshold of 3. Clearing vars[18] makes the next call reinitialise the counters.
                if ((f.vars[17] & 112) != 0 && f.vars[26] >= 3) {
                    f.vars[18] = 0;
                    resetToStand();
                    return 1;
                }
                break;
            default:
                break;
        }

        switch (f.strength) {
            case 0:
                return startStandAttack();
            case 1:
                return tryCrouchAttack();
            case 2:
                return tryHighAttack();
        }

        return 0;
    }
    private int startStandAttack() {
        FighterState f = enemy;

        playHitSound(null, 37);
        f.moveLevel = 1;

        // Within 40 units the closer level 0 is used.
        if ((f.distance & 0xFFFF) <= 40) {
            f.moveLevel = 0;
        }

        f.vars[13] = 1;
        f.vars[15] = 40;
        f.vars[16] = 0;
        f.vars[17] = 1;
        f.vars[14] = 16;

        return 1;
    }

    private int tryCrouchAttack() {
        FighterState f = enemy;

        if (checkMoveTimer() != 0) {
            return 1;
        }

        playHitSound(null, 38);
        f.moveLevel = 2;

        return 1;
    }

    private int tryHighAttack() {
        FighterState f = enemy;

        if (checkMoveTimer() != 0) {
            return 1;
        }

        playHitSound(null, 39);
        f.moveLevel = 3;

        return 1;
    }

    private int checkMoveTimer() {
        FighterState f = enemy;

        if ((f.heldKeys & 13) != 0 && checkCloseRange() != 0) {
            // moveLevel 6 later sends updateLowStance to updateCrouchBlock. Callers return on this
            // result without playing a sound.
            f.moveLevel = 6;
            return 1;
        }

        return 0;
    }

    private int checkCloseRange() {
        FighterState f = enemy;

        f.boxX = -37;
        f.boxY  = 53;
        f.boxW = 37;
        f.boxH = 16;

        // This compares the whole int distance, so a negative value also passes.
        if (f.distance <= 40 && tryThrow((byte)0) != 0) {
            return 1;
        }

        return 0;
    }

    private int startLightAttack() {
        FighterState f = enemy;

        playHitSound(null, 37);
        f.moveLevel = 0;

        // Here the nearer range gives level 1, the reverse of startStandAttack.
        if (f.distance <= 32) {
            f.moveLevel = 1;
        }

        return 1;
    }
}
