import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Fighter action state machine: AI action steps, attack, throw, jump, crouch,
// block and guard handling, and the per-tick fighter update.
public class GameCanvas extends Canvas implements Runnable {
    int frameCount = 0;
    int tickCount = 0;
    int[][] grid;
    int screenX = 0;
    int screenY = 0;
    int cameraX = 0;
    int width;
    int height;
    byte sequenceActive;
    byte animFrame2;
    int timer;
    int cursor;
    short bgmVolume;
    byte pauseFlag;
    byte animPhase;
    Random random = new Random();
    int stageWidth;
    int stageHeight;
    FighterState player;
    FighterActor activeActor;
    FighterActor[] actors = new FighterActor[2];
    short scoreLeft = 0;
    short scoreRight = 0;
    byte[] resourceData;
    byte blockFlag = 0;
    byte brakeStep = 0;
    byte pauseMode = 0;
    int[] hitBoxes;
    int[] effectIds;
    byte[] attackRangeTable;
    byte[] throwOffsetTable;
    int seed = (int) System.currentTimeMillis();
    int elapsedTime = 0;
    int lastTime;
    int selectedIndex = -1;
    int menuIndex;
    byte menuState;
    int keyState;
    byte soundState;
    byte vibrateState;
    int roundTimer;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int loadProgress;
    int loadTotal;
    int pressedKeys = 0;
    int releasedKeys;

    /**
     * On first entry this moves to stage 1 and steps the frame once. skipStage is used once: it
     * jumps straight to stage 2 and takes the block-timer path instead of the plain run.
     */
    private void startActionThenRun() {
        FighterState player = this.player;
        if (player.actionStage == 0) {
            player.actionStage++;
            player.stageTimer = 0;
            stepFrame();
            if (player.skipStage != 0) {
                player.skipStage = 0;
                player.actionStage++;
                updateBlockTimerAndRun();
                return;
            }
        }
        runPlayerAction();
    }

    /**
     * This mirrors startActionThenRun with the two paths swapped: normally the block timer is
     * updated, and a pending skipStage leads to the plain run.
     */
    private void startActionThenTimedRun() {
        FighterState player = this.player;
        if (player.actionStage == 0) {
            player.actionStage++;
            player.stageTimer = 0;
            stepFrame();
            if (player.skipStage != 0) {
                player.skipStage = 0;
                player.actionStage++;
                runPlayerAction();
                return;
            }
        }
        updateBlockTimerAndRun();
    }

    private void updateBlockTimerAndRun() {
        FighterState player = this.player;
        updateBlockTimer();
        runAction(player);
    }

    /**
     * Counter arming, run once per tick. Leaving the range clears everything. A cooldown runs out
     * first, an armed counter waits to be used, and otherwise a delay taken from timings[1] counts
     * down and then either arms the counter or sets a 30-tick cooldown.
     */
    private void updateBlockTimer() {
        FighterState obj = player;
        if (isInRange() == 0) {
            obj.counterReady = 0;
            obj.counterCooldown = 0;
            obj.counterDelay = 0;
        } else if (obj.counterCooldown != 0) {
            obj.counterCooldown--;
        } else if (obj.counterReady != 0) {
            // a counter is already armed
        } else if (obj.counterDelay != 0) {
            if (--obj.counterDelay == 0) {
                if (testBit(effectIds) != 0) {
                    obj.counterReady = 1;
                } else {
                    // A failed test blocks re-arming for 30 ticks before a new delay is loaded.
                    obj.counterCooldown = 30;
                    obj.counterDelay = 0;
                    obj.counterReady = 0;
                }
            }
        } else {
            // This starts the delay, which is counted down from the next tick on.
            obj.counterDelay = obj.timings[1];
        }
    }

    private byte isInRange() {
        FighterState target = player;
        FighterState opponent = target.fighterState;
        int diff = highWord(target.position) - highWord(opponent.position);
        int range = target.reach + 64;
        // The window check is |diff| <= range done on 16 bits: adding range moves the allowed span
        // to 0..2*range, and anything below it wraps to a large unsigned value. With reach 32,
        // range is 96, so diffs from -96 to 96 pass and -97 becomes 65535 and fails.
        if ((diff + range & 0xFFFF) <= (range * 2 & 0xFFFF)) {
            return 1;
        }
        return 0;
    }

    private void runPlayerAction() {
        runAction(player);
    }

    private void dispatchState() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0:
                enterIdle2();
                break;
            case 1:
                countdownFrames();
                break;
            case 2:
                checkProjectile();
                break;
            case 3:
                checkRange();
                break;
            case 4:
                checkFrameDone();
                break;
            case 5:
                checkCooldown();
                break;
        }
    }

    private void enterIdle2() {
        FighterState player = this.player;
        player.actionStep++;
        player.jumpPending = 0;
        player.movePending = 0;
        player.guardActive = 0;
        player.guardHold = 0;
        player.direction |= 2;
        // negative codes pick a wait condition by flag bits, others wait a number of frames
        if (player.actionCode < 0) {
            if ((player.actionCode & 1) != 0) {
                player.actionStep = 4;
                player.frameTarget = (short) (player.actionValue & 255);
                // random.nextInt() & 3 is 0..3 even for negative ints, so the wait is 60, 80, 100
                // or 120 frames, all of which fit in a byte.
                player.waitFrames = (byte) (60 + (20 * (random.nextInt() & 3)));
                checkFrameDone();
                return;
            } else if ((player.actionCode & 64) != 0) {
                // actionStep goes from 1 to 3, which is checkRange in dispatchState.
                player.actionStep += 2;
                player.rangeLimit = (short) (player.actionValue + 40);
                if (player.fighterState.airborne != 0) {
                    checkRange();
                    return;
                } else if (canCounter() != 0) {
                    startCounter();
                    return;
                } else {
                    return;
                }
            } else if ((player.actionCode & 2) != 0) {
                player.actionStep = 5;
                checkCooldown();
                return;
            } else if ((player.actionCode & 4) != 0) {
                // actionStep is already 1 here, so this count is used up by countdownFrames on
                // later ticks.
                player.waitFrames = (byte) (30 + (5 * (random.nextInt() & 3)));
                return;
            } else if (player.fighterActor != null) {
                player.actionStep++;
                checkProjectile();
                return;
            } else {
                returnToNeutral();
                return;
            }
        }
        // A non-negative actionCode indexes timings directly, so it must be less than
        // timings.length.
        player.waitFrames = player.timings[player.actionCode];
        countdownFrames();
    }

    private void checkFrameDone() {
        FighterState obj = player;
        // waitFrames is decremented only while the distance is still at or above frameTarget,
        // because of the && short circuit. Both values are compared as unsigned 16-bit numbers.
        if ((obj.distanceX & 0xFFFF) >= (obj.frameTarget & 0xFFFF) && --obj.waitFrames != 0) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    /**
     * A nonzero mode means the wait goes on, but an armed counter may cut it short. Zero ends the
     * action and returns to neutral.
     */
    private void branchOn(int mode) {
        if (mode != 0) {
            if (canCounter() != 0) {
                startCounter();
            }
        } else {
            returnToNeutral();
        }
    }

    private byte canCounter() {
        FighterState p = player;
        if (p.locked == 0 && p.counterActive == 0 && p.counterReady != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * This uses up the armed counter and clears its timers, so updateBlockTimer starts over by
     * loading a new delay.
     */
    private void startCounter() {
        FighterState player = this.player;
        player.counterActive = 1;
        player.counterReady = 0;
        player.counterDelay = 0;
        player.counterCooldown = 0;
        player.counterFlag = 1;
        returnToNeutral();
    }

    private void returnToNeutral() {
        FighterState player = this.player;
        player.actionStage = 0;
        clearState();
    }

    private void clearState() {
        FighterState player = this.player;
        player.actionStep = 0;
        player.movePending = 0;
        player.guardActive = 0;
        player.guardHold = 0;
        player.jumpPending = 0;
        // This sets bit 1 and leaves bit 0 of direction as it was.
        player.direction |= 2;
        brakeStep = 1;
    }

    private void checkRange() {
        FighterState obj = player;
        FighterState target = obj.fighterState;
        // & ~0 changes nothing, so the altitudes are compared as signed values, while rangeLimit
        // is compared unsigned against the high word. The wait lasts only while the opponent is
        // airborne.
        if (target.airborne != 0 && ((target.prevAltitude & ~0) <= (target.altitude & ~0) || (obj.rangeLimit & 0xFFFF) < (highWord(target.altitude) & 0xFFFF))) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    private void checkCooldown() {
        FighterState target = player.fighterState;
        // Any of the opponent's animator flags 3 to 6 ends the wait. While all four are clear, the
        // wait goes on.
        if (target.frameAnimator.flags[3] != 0 || target.frameAnimator.flags[4] != 0 || target.frameAnimator.flags[5] != 0 || target.frameAnimator.flags[6] != 0) {
            branchOn(0);
        } else {
            branchOn(1);
        }
    }

    private void checkProjectile() {
        if (player.fighterActor != null) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    private void countdownFrames() {
        FighterState obj = player;
        // This is a pre-decrement, so a count of 3 sees 2, 1 and 0 and ends on the third call.
        if (--obj.waitFrames != 0) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    private void stepAttack() {
        // This is indexed by the low 4 bits of actionCode, so all 16 entries can be reached.
        byte[] rangeTable = {8, 16, 32, 40, 63, 80, 16, 24, 16, 8, 24, 16, 8, 24, 24, 8};
        FighterState obj = player;
        switch (obj.actionStep) {
            case 0:
                obj.actionStep++;
                obj.guardStance = 0;
                obj.jumpPending = 0;
                int v = obj.actionCode;
                if (v < 0) {
                    obj.direction = 1;
                } else {
                    obj.direction = 0;
                }
                // lastFacing mirrors the side chosen by the sign of actionCode.
                if (obj.lastFacing != 0) {
                    obj.direction ^= 1;
                }
                if ((obj.actionCode & 64) != 0) {
                    // Each of the 8 rows of attackRangeTable holds 32 entries picked at random, so
                    // the table needs at least 256 entries.
                    v = attackRangeTable[((obj.actionCode & 7) * 32) + (random.nextInt() & 31)];
                } else {
                    v = rangeTable[obj.actionCode & 15];
                }
                // Direction 0 moves toward smaller x. For example, code 3 gives 40, and at x 200
                // targetX becomes 160.
                if (obj.direction == 0) {
                    v = -v;
                }
                obj.targetX = (short) (v + highWord(obj.position));
                finishAttack();
                return;
            case 1:
                finishAttack();
                return;
            default:
                return;
        }
    }

    private void finishAttack() {
        FighterState obj = player;
        if (isNearTarget() != 0 || blockFlag != 0) {
            returnToNeutral();
            return;
        }
        // inputDir takes precedence over heldDir. A nonzero value is one more than a direction, so
        // t-- turns it into 0 or 1 for the compare below.
        int t = obj.inputDir;
        // With no input at all the step stays active, and only an armed counter ends it.
        if (t == 0 && (t = obj.heldDir) == 0) {
            if (canCounter() != 0) {
                startCounter();
            }
            return;
        }
        t--;
        // Input away from the chosen direction keeps the step going, while input along it ends the
        // step.
        if (obj.direction != t) {
            if (canCounter() != 0) {
                startCounter();
            }
        } else {
            returnToNeutral();
        }
    }

    private void stepThrow() {
        FighterState obj = player;
        switch (obj.actionStep) {
            case 0:
                obj.actionStep++;
                obj.guardStance = 0;
                obj.jumpPending = 0;
                // A nonzero actionValue gives the offset directly from its low byte, signed by
                // actionCode. Character 9 moves it 16 further toward negative x.
                if (obj.actionValue != 0) {
                    if (obj.actionCode < 0) {
                        obj.offsetX = (short) -(obj.actionValue & 255);
                    } else {
                        obj.offsetX = (short) (obj.actionValue & 255);
                    }
                    if (obj.characterId == 9) {
                        obj.offsetX -= 16;
                    }
                } else {
                    int code = obj.actionCode;
                    if ((code & 64) != 0) {
                        // A table byte with bit 7 set is negative once widened to int, so it
                        // already passes the & 128 test below.
                        code = throwOffsetTable[((obj.actionCode & 7) * 32) + (random.nextInt() & 31)];
                        if (obj.actionCode < 0) {
                            code |= 128;
                        }
                    }
                    // The magnitude is 16 * (1 + low nibble), so code 2 gives 48 and 0x82 gives
                    // -48.
                    if ((code & 128) != 0) {
                        obj.offsetX = (short) -(16 * (1 + (code & 15)));
                    } else {
                        obj.offsetX = (short) (16 * (1 + (code & 15)));
                    }
                }
                obj.direction = checkHit2();
                continueAttack();
                return;
            case 1:
                continueAttack();
                return;
            default:
                return;
        }
    }

    private void continueAttack() {
        player.direction = checkHit2();
        finishAttack();
    }

    /**
     * targetX is placed reach + offsetX away from the opponent, on the side the opponent faces.
     * The result is 0 when this fighter is already past that point (unsigned compare) and 1
     * otherwise, and it is used as direction.
     */
    private byte checkHit2() {
        FighterState me = player;
        FighterState target = me.fighterState;
        // While animPhase is set, facing is refreshed first so the side used below is current.
        if (animPhase != 0) {
            updateFacingIfApart();
        }
        int off;
        if (target.facingRight != 0) {
            off = target.reach + me.offsetX;
        } else {
            off = -target.reach - me.offsetX;
        }
        me.targetX = (short) (highWord(target.position) + off);
        if ((highWord(me.position) & 0xFFFF) > (me.targetX & 0xFFFF)) {
            return 0;
        }
        return 1;
    }

    private void stepIdleTurn() {
        FighterState player = this.player;
        if (player.actionCode != 0) {
            player.guardStance = 0;
        } else {
            player.guardStance = 1;
        }
        player.autoGuard = 0;
        returnToNeutral();
    }

    private void stepJump() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0: {
                player.variantFlag = 0;
                player.actionStep++;
                player.jumpPending = 1;
                player.guardStance = 0;
                player.attackMode = 0;
                player.reversed = 0;
                player.altAttack = 0;
                player.jumpAttack = 0;
                player.jumpCode = player.actionCode;
                player.jumpArg = player.actionValue;
                player.jumpRangeLimit = (short) player.actionExtra;
                player.jumpDistanceLimit = (short) player.actionLimit;
                // The side is split at 640 of the unsigned high word of position.
                if ((highWord(player.position) & 0xFFFF) > 640) {
                    player.inLeftHalf = 0;
                } else {
                    player.inLeftHalf = 1;
                }
                // The high nibble of actionCode marks a jump attack and is stripped from jumpCode.
                // When bit 4 of jumpArg is set, the hitBoxes test must also pass.
                int t = player.jumpCode & 240;
                player.jumpCode &= 15;
                if (t != 0 && ((player.jumpArg & 16) == 0 || testBit(hitBoxes) != 0)) {
                    if ((player.jumpArg & 128) != 0) {
                        player.altAttack = 1;
                    }
                    player.jumpAttack = 1;
                    player.attackLevel = 2;
                    // The low nibble of jumpArg halved gives an attackIndex of 0..7.
                    player.attackIndex = (byte) ((player.jumpArg & 15) / 2);
                    if (player.actionCode < 0) {
                        player.reversed = 1;
                    }
                    if ((player.actionCode & 32) != 0) {
                        player.attackKind = 1;
                    } else {
                        player.attackKind = 0;
                    }
                }
                break;
            }
            // Step 1 waits for takeoff and step 2 for landing, so the action is not left before
            // the fighter has been airborne.
            case 1:
                if (player.airborne != 0) {
                    player.actionStep++;
                    break;
                }
                break;
            case 2:
                if (player.airborne == 0) {
                    player.jumpPending = 0;
                    returnToNeutral();
                    break;
                }
                break;
        }
    }

    private void stepCrouch() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0: {
                player.actionStep++;
                player.movePending = 1;
                if ((highWord(player.position) & 0xFFFF) > 640) {
                    player.inLeftHalf = 0;
                } else {
                    player.inLeftHalf = 1;
                }
                // Auto-guard reads the opponent's animator flag 12 only when this fighter is not
                // locked.
                if (player.locked == 0 && player.autoGuard != 0) {
                    if (player.fighterState.frameAnimator.flags[12] != 0) {
                        player.guardStance = 1;
                    } else {
                        player.guardStance = 0;
                    }
                }
                player.attackKind = 0;
                player.altAttack = 0;
                player.chainFlag = 0;
                player.attackMode = 0;
                player.variantFlag = 0;
                // The actionCode ranges set the mode. Negative sets altAttack with index (code &
                // 127)/2. Below 64 the index is code/2. From 64 to 79 a chain is set up, e.g. 70
                // gives index 3. From 80 up attackMode is 2 and the kind comes from the low
                // nibble.
                int v = player.actionCode;
                if (v < 0) {
                    player.altAttack = 1;
                    player.attackIndex = (byte) ((player.actionCode & 127) / 2);
                    return;
                } else if (v < 64) {
                    player.attackIndex = (byte) (player.actionCode / 2);
                    return;
                } else if (v < 80) {
                    player.attackIndex = (byte) ((player.actionCode & 15) / 2);
                    player.chainTarget = (byte) (player.actionValue - 1);
                    player.chainFlag = 1;
                    return;
                } else {
                    player.attackKind = (byte) ((player.actionCode & 15) / 2);
                    player.attackIndex = (byte) (player.actionValue / 2);
                    player.attackExtra = player.actionExtra;
                    player.attackMode = 2;
                    return;
                }
            }
            case 1:
                waitIdle();
                return;
            default:
                return;
        }
    }

    private void waitIdle() {
        if (player.movePending == 0) {
            returnToNeutral();
        }
    }

    private void stepBlock() {
        switch (player.actionStep) {
            case 0:
                enterBlock();
                return;
            case 1:
                waitIdle();
                return;
            default:
                return;
        }
    }

    private void enterBlock() {
        FighterState player = this.player;
        player.actionStep++;
        player.movePending = 1;
        if ((highWord(player.position) & 0xFFFF) > 640) {
            player.inLeftHalf = 0;
        } else {
            player.inLeftHalf = 1;
        }
        if (player.locked == 0 && player.autoGuard != 0) {
            if (player.fighterState.frameAnimator.flags[12] != 0) {
                player.guardStance = 1;
            } else {
                player.guardStance = 0;
            }
        }
        // Unlike stepCrouch, attackKind is always 1, and bit 7 of actionCode only sets altAttack
        // before the range test on the low 7 bits.
        player.attackKind = 1;
        player.altAttack = 0;
        player.chainFlag = 0;
        player.attackMode = 0;
        if (player.characterId == 8) {
            player.variantFlag = 1;
        }
        if (player.actionCode < 0) {
            player.altAttack = 1;
        }
        if ((player.actionCode & 127) < 64) {
            player.attackIndex = (byte) ((player.actionCode & 127) / 2);
        } else {
            player.attackIndex = (byte) ((player.actionCode & 15) / 2);
            player.chainTarget = player.actionValue;
            player.chainFlag = 1;
        }
    }

    private void stepGuard() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0:
                player.actionStep++;
                player.guardActive = 1;
                player.guardFlags = 0;
                // Bit 7 of actionCode is kept as guardFlags. A nonzero value skips the opponent's
                // flag-16 check in canGuard.
                player.guardFlags = (byte) (player.actionCode & 128);
                player.guardCode = (byte) (player.actionCode & 127);
                player.guardHold = 0;
                // Without guardHold the guard lasts at most 60 ticks, counted down in canGuard.
                player.guardTimer = 60;
                if (canGuard() == 0) {
                    player.guardActive = 0;
                    // Step 2 leaves the guard on the next tick instead of at once.
                    player.actionStep = 2;
                    return;
                }
                return;
            case 1:
                if (canGuard() == 0) {
                    exitGuard();
                    return;
                }
                return;
            case 2:
                exitGuard();
                return;
            default:
                return;
        }
    }

    private void exitGuard() {
        player.guardActive = 0;
        returnToNeutral();
    }

    private byte canGuard() {
        FighterState obj = player;
        if (obj.guardFlags == 0) {
            byte f;
            // in these states the opponent's actor flags are checked instead of its own
            if ((0x2007 & (1 << obj.stateId)) != 0 && obj.fighterState.fighterActor != null) {
                f = obj.fighterState.fighterActor.frameAnimator.flags[16];
            } else {
                f = obj.fighterState.frameAnimator.flags[16];
            }
            if (f != 0) {
                return 0;
            }
        }
        if (obj.guardActive != 0 && obj.guardEnabled != 0) {
            if (obj.guardHold != 0) {
                return 1;
            }
            // Reaching zero here ends the guard. guardHold skips the countdown entirely.
            if (--obj.guardTimer == 0) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    private void resetRound() {
        // This is indexed by characterId, so only ids 0..11 are valid.
        byte[] spawnX = {64, 56, 80, 56, 64, 80, 64, 80, 64, 56, 48, 80};
        FighterState player = this.player;
        player.resetCount++;
        // Fighter and stage data are reloaded only when bgmVolume is 0. The stage tables and the
        // sequence are reloaded on every reset.
        if (bgmVolume == 0) {
            loadFighterData2(player.characterId);
            loadStageData(player.characterId);
        }
        loadStageTables();
        player.sequenceMode = 2;
        loadSequence();
        player.counterActive = 0;
        player.actionStage = 0;
        player.actionStep = 0;
        player.skipStage = 0;
        player.shownDirection = 2;
        player.stance = 2;
        player.homeX = (short) spawnX[player.characterId];
        if (player.characterId == 7) {
            player.homeY = 104;
        } else {
            player.homeY = 120;
        }
        loadFrame(1, 0);
    }

    private void tickPlayer() {
        FighterState obj = player;
        // With bgmVolume 0, character 8 only clears its guard while animFrame2 is set, and the
        // rest of the tick is skipped.
        if (bgmVolume == 0 && obj.characterId == 8 && animFrame2 != 0) {
            clearGuard();
            return;
        }
        if (obj.characterId == 8) {
        }
        // An active sequence replaces the whole tick, so the hitStun and blink timers pause while
        // it runs.
        if (sequenceActive != 0) {
            stepSequence();
        } else {
            if (obj.hitStun != 0) {
                obj.hitStun--;
            }
            if (obj.blinkTimer != 0) {
                obj.blinkTimer--;
            }
            // A negative status plays the attack frames and skips the guard, state loop and mode
            // dispatch.
            if (obj.status < 0) {
                if (obj.effectTimer != 0 && --obj.effectTimer == 0) {
                    obj.effectId = 0;
                }
                applyAttackFrame();
            } else {
                updateGuard();
                // Modes 7 and 10 run their own update in dispatchAction2, without the shared state
                // loop.
                if (obj.mode != 7 && obj.mode != 10) {
                    runStateLoop();
                }
                dispatchAction2();
            }
        }
    }

    private void dispatchAction2() {
        FighterState player = this.player;
        switch (player.mode) {
            case 0:
                stepWalk();
                break;
            case 1:
                stepRun();
                break;
            case 2:
                stepAir();
                break;
            case 3:
                stepState();
                break;
            case 4:
                stepMove();
                break;
            case 5:
                runBeginPhase();
                break;
            case 7:
                updateByType();
                break;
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
        // When resetCount is 1, an effectTimer of 0 clears effectId on every tick. Otherwise it is
        // cleared when the timer runs out.
        if (player.resetCount == 1) {
            if (player.effectTimer == 0 || --player.effectTimer == 0) {
                player.effectId = 0;
            }
            stepMovement();
        }
    }

    private void stepWalk() {
        switch (player.phase) {
            case 0:
                initPhaseZero();
                return;
            case 1:
                stepWalkMove();
                return;
            default:
                return;
        }
    }

    private void stepWalkMove() {
        FighterState player = this.player;
        player.shownDirection = player.direction;
        if (pauseFlag != 0) {
            resetAttack();
            return;
        }
        // The checks run in priority order: pause, then turning, then guard stance, then input,
        // then pending move, jump and guard. consumeFlag is reached, and used up, only when none
        // of the others apply.
        if (player.facingRight != player.lastFacing) {
            turnAround();
            return;
        }
        if (player.guardStance != 0) {
            startNormalMove();
            return;
        }
        byte userInput = pollInput();
        if (userInput != 0) {
            loadMove(userInput);
            return;
        }
        if (player.movePending != 0) {
            startThrow(0);
            return;
        }
        if (player.jumpPending != 0) {
            enterWalk();
            return;
        }
        if (player.guardActive != 0) {
            enterAirState();
            return;
        }
        if (consumeFlag() != 0) {
            enterSpecial();
        } else {
            moveStep();
        }
    }

    private void stepRun() {
        FighterState player = this.player;
        switch (player.phase) {
            case 0: {
                stepSequence();
                if (pauseFlag != 0) {
                    resetAttack();
                    return;
                }
                if (player.facingRight != player.lastFacing) {
                    turnAround();
                    return;
                }
                byte userInput = pollInput();
                if (userInput != 0) {
                    loadMove(userInput);
                    return;
                }
                // In guard stance only a pending move or guard can start here. Jumps and the
                // fallback move need the normal stance.
                if (player.guardStance != 0) {
                    if (player.movePending != 0) {
                        startThrow(1);
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    }
                } else {
                    if (player.movePending != 0) {
                        startThrow(0);
                        return;
                    }
                    if (player.jumpPending != 0) {
                        enterWalk();
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    } else {
                        tryFallbackMove();
                    }
                }
                return;
            }
            case 1: {
                stepSequence();
                if (pauseFlag != 0) {
                    resetAttack();
                    return;
                }
                if (player.facingRight != player.lastFacing) {
                    turnAround();
                    return;
                }
                byte userInput = pollInput();
                if (userInput != 0) {
                    loadMove(userInput);
                    return;
                }
                if (player.guardStance != 0) {
                    if (player.movePending != 0) {
                        startThrow(1);
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    } else {
                        tryBackstep();
                    }
                } else {
                    if (player.movePending != 0) {
                        startThrow(0);
                        return;
                    }
                    if (player.jumpPending != 0) {
                        enterWalk();
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    } else if (player.nextAction < 0) {
                        enterStand2();
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    private void stepAir() {
        FighterState player = this.player;
        switch (player.phase) {
            case 0:
                startAttackStep();
                return;
            case 1: {
                if (player.jumpAttack != 0) {
                    // Against an opponent below altitude 56 any of three limits triggers the
                    // attack. Higher up only jumpRangeLimit counts.
                    if ((highWord(player.fighterState.altitude) & 0xFFFF) < 56) {
                        if ((player.jumpDistanceLimit & 0xFFFF) < (player.distanceX & 0xFFFF) || (player.homeX & 0xFFFF) < (player.distanceY & 0xFFFF) || (player.verticalSpeed >= 0 && (player.homeY & 0xFFFF) > (highWord(player.altitude) & 0xFFFF))) {
                            checkTrigger();
                            return;
                        }
                    } else if ((player.jumpRangeLimit & 0xFFFF) < (player.distanceX & 0xFFFF)) {
                        checkTrigger();
                        return;
                    }
                    int delta = getStepDelta();
                    // The sign of the character's step delta picks between going idle and the
                    // mirrored landing in phase 4.
                    if (delta < 0) {
                        enterIdle3();
                    } else {
                        player.mirrorMode = 1;
                        player.landing = 1;
                        player.phase = 4;
                        checkInput();
                    }
                } else {
                    checkInput();
                }
                return;
            }
            case 2: {
                if (pauseFlag != 0) {
                    resetAttack();
                    return;
                }
                if (player.facingRight != player.lastFacing) {
                    turnAround();
                    return;
                }
                if (player.guardStance != 0) {
                    byte userInput = pollInput();
                    if (userInput != 0) {
                        loadMove(userInput);
                        return;
                    }
                    player.idleTicks = 0;
                    if (player.movePending != 0) {
                        startThrow(1);
                        return;
                    }
                    if (player.guardActive != 0) {
                        enterAirState();
                        return;
                    } else {
                        startNormalMove();
                        return;
                    }
                } else {
                    byte userInput = pollInput();
                    if (userInput != 0) {
                        loadMove(userInput);
                        return;
                    }
                    if (player.movePending != 0) {
                        startThrow(0);
                        return;
                    }
                    if (player.jumpPending != 0) {
                        enterWalk();
                        return;
                    }
                    if (player.guardActive != 0) {
                        enterAirState();
                        return;
                    }
                    // Counts of 8 or more are cut to 7, so from there standing comes on the
                    // seventh call.
                    if (player.idleTicks >= 8) {
                        player.idleTicks = 7;
                    }
                    if (--player.idleTicks == 0) {
                        enterStand2();
                        return;
                    }
                    return;
                }
            }
            case 3:
                flipDirection();
                return;
            case 4: {
                if (player.delay != 0) {
                    player.delay--;
                } else {
                    checkInput();
                }
                return;
            }
            default:
                return;
        }
    }

    byte getStepDelta() {
        // The looked-up value is cut to a byte, so only its low 8 bits keep their sign.
        return (byte) lookupStepDelta(player.characterId);
    }
}
