import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   int tickCount = 0;
   int scrollY = 0;
   int[][] frameTable;
   byte[][] tileData;
   int timer = 0;
   int phase = 0;
   int choice = 0;
   int cursor;
   int index = 0;
   int initialChoice = 0;
   int accumulator = 0;
   int viewWidth;
   Image spriteSheet;
   Image backgroundImage;
   int screenWidth;
   int screenHeight;
   private byte[] backgroundData;
   Graphics graphics;
   int spriteFlags;
   byte displayMode;
   byte menuState;
   byte menuOption;
   String statusText;
   int imageWidth;
   int imageHeight;
   int fightState;
   int contactFrames;
   int scoreOffset;
   int pauseCount;
   short stageId;
   int roundNumber;
   byte soundMode;
   byte vibrateMode;
   byte pauseFlag;
   byte resumeState;
   byte keyRepeat;
   Random random = new Random();
   int playerDJ;
   int opponentDJ;
   int roundTimer;
   String messageText = "";
   int[] scoreTable = new int[56];
   int[] highScores = new int[7];
   int bonusScore;
   FighterState player1 = new FighterState(this);
   FighterState player2 = new FighterState(this);
   FighterState activeActor;
   byte inputLock;
   FighterActor[] effects = new FighterActor[4];
   short shakeX = 0;
   short shakeY = 0;
   short shakeTime = 0;
   byte flashTimer = 0;
   byte flashColor = 0;
   byte flashMode = 0;
   int volume = 50;
   byte[] mediumRecoilTable = {6, 6, 6, 5, 5, 5, 4, 4, 3, 3, 2, 1, 1, 1, 1, 1, -1};
   byte[] animTable = {15, 11, 13, 17, 21, 15, 25, 13, 27, 23, 19, 21, 12, 25, 1, 17, 13, 21, 14, 29, 23, 11, 15, 19, 17, 12,
           25, 19, 14, 1, 23, 14};
   int debugTime;
   int preDebugTime;
   int containerTime;
   int preContainerTime;
   byte trackChanged;
   int cooldownCounter;
   int dashStep;
   int nextTrackChangeTime;
   byte attackingLossTimer;
   byte isAttacking;
   byte currentMove;
   byte ticksUntilSaving;
   byte saveGameOnLeaving;
   int br;
   int targetBr;
   int newBr;
   int movingBrightnessGameTime;
   int backgroundBrightnessDiff;
   int brGameTime;
   int brDuration;
   int finalScreenState = 0;

    /**
     * Waits for turnDelay to count down, then starts a turning jump. The velocity values are set
     * for +x and mirrored after the facing flips.
     */
    private void updateTurnJump() {
        FighterState f = activeActor;
        if (--f.turnDelay != 0) {
            return;
        }

        f.state = 1;
        f.velocityX = 1024;
        f.accelX = 5;
        f.velocityY = 1536;
        f.gravity = 72;
        f.freezeFrames = 9;
        f.airborne = 1;
        // Flips facing. When the new facing is 0, the jump goes toward -x, so velocity and
        // acceleration are negated.
        if ((f.facing ^= 1) == 0) {
            f.velocityX = (short) -f.velocityX;
            f.accelX = (short) -f.accelX;
        }

        loadFrame(39, 0);
    }

    private void updateMovement() {
        FighterState f = activeActor;
        switch (f.state) {
            case 0:
                stepSequence();
                if (pauseFlag != 0) {
                    enterIdle();
                    return;
                }

                // Bit 2 of heldKeys moves the fighter from state 0 to state 1 before any other
                // transition is checked. If no transition wins, frame 7 is loaded with the old
                // timer kept.
                if ((2 & f.heldKeys) != 0) {
                    ++f.state;
                    if (getPendingAction() != 0) {
                        enterJump();
                        return;
                    }

                    if (tryThrow4() != 0) {
                        enterKick();
                        return;
                    }

                    if (f.frameStatus < 0) {
                        enterHighGuard();
                        return;
                    }

                    // Keep the frame timer across the animation change
                    short saved = f.frameTimer;
                    loadFrame(7, f.frameStatus & 255);
                    f.frameTimer = (short) saved;
                    return;
                }

                // Bits 4 and 8 of heldKeys take priority over pending moves, blocking and throws
                // in state 0.
                if ((f.heldKeys & 12) != 0) {
                    enterGuard();
                    return;
                }

                if (getPendingMove() != 0) {
                    enterJump();
                    return;
                }

                if (isBlocking() != 0) {
                    enterWalk();
                    return;
                }

                if (tryThrow4() != 0) {
                    enterPunch();
                    return;
                }

                if (f.frameStatus < 0) {
                    enterGuard();
                }
                return;
            case 1:
                stepSequence();
                if (pauseFlag != 0) {
                    enterIdle();
                    return;
                }

                if ((2 & f.heldKeys) != 0) {
                    if (getPendingAction() != 0) {
                        enterJump();
                        return;
                    }

                    if (tryThrow4() != 0) {
                        enterKick();
                        return;
                    }

                    if (f.frameStatus < 0) {
                        enterHighGuard();
                    }
                    return;
                }

                if (getPendingMove() != 0) {
                    enterJump();
                    return;
                }

                if (isBlocking() != 0) {
                    enterWalk();
                    return;
                }

                if (tryThrow4() != 0) {
                    enterKick();
                    return;
                }

                if (f.frameStatus < 0) {
                    enterGuard();
                    return;
                }

                // Bit 2 has been released with no transition pending, so the fighter returns to
                // state 0 and frame 6, keeping the timer.
                f.state = 0;
                short saved = f.frameTimer;
                loadFrame(6, f.frameStatus & 255);
                f.frameTimer = (short) saved;
                return;
        }
    }

    private void updateAttackState() {
        FighterState f = activeActor;
        switch (f.state) {
            case 0:
                if (pauseFlag != 0) {
                    enterIdle();
                    return;
                }

                // A facing mismatch is handled before the sequence steps, so the turn starts from
                // the current frame.
                if (f.targetFacing != f.facing) {
                    enterTurn();
                    return;
                }

                stepSequence();
                if (tryThrow4() != 0) {
                    // States 0 and 1 are the bit-2-clear sequences and states 2 and 3 the
                    // bit-2-set ones. Changing the bit switches between them.
                    if ((2 & f.heldKeys) != 0) {
                        startSequenceAlt((byte) 0);
                    } else {
                        checkNextAction((byte) 0);
                    }
                } else {
                    selectAction((byte) 2);
                }
                return;
            case 1:
                stepSequence();
                if (f.frameStatus < 0) {
                    enterGuard();
                    return;
                }

                if (tryThrow4() != 0) {
                    selectAction((byte) 0);
                } else if ((2 & f.heldKeys) != 0) {
                    startSequenceAlt((byte) 1);
                } else {
                    checkNextAction((byte) 0);
                }
                return;
            case 2:
                stepSequence();
                if (tryThrow4() != 0) {
                    if ((2 & f.heldKeys) != 0) {
                        checkNextAction((byte) 1);
                    } else {
                        startSequence((byte) 0);
                    }
                } else {
                    selectAction((byte) 2);
                }
                return;
            case 3:
                stepSequence();
                if (f.frameStatus < 0) {
                    enterHighGuard();
                } else if (tryThrow4() != 0) {
                    selectAction((byte) 0);
                } else if ((2 & f.heldKeys) != 0) {
                    checkNextAction((byte) 1);
                } else {
                    startSequence((byte) 1);
                }
                return;
        }
    }

    /**
     * case_id is 0 or 2. With 0 both branches pick index 0; with 2 both pick index 1. The +1
     * lookup needs case_id of 2 or less.
     */
    private void selectAction(byte case_id) {
        byte[] case_ids = new byte[]{0, 0, 1, 1};
        if ((2 & activeActor.heldKeys) != 0) {
            startSequenceAlt(case_ids[case_id]);
        } else {
            startSequence(case_ids[case_id + 1]);
        }
    }

    /**
     * States 0 and 1 use frames 9 and 10. startSequenceAlt uses states 2 and 3 with frames 11 and
     * 12. updateAttackState relies on this state numbering.
     */
    private void startSequence(byte case_id) {
        byte[] case_ids = new byte[]{9, 10};
        FighterState f = activeActor;
        f.state = (byte) (0 + case_id);
        // Saving frameTimer around loadFrame keeps the new animation at the same point in its
        // timing as the old one.
        short saved = f.frameTimer;
        loadFrame(case_ids[case_id], f.frameStatus & 255);
        f.frameTimer = (short) saved;
        checkNextAction((byte) 0);
    }

    private void startSequenceAlt(byte case_id) {
        byte[] case_ids = new byte[]{11, 12};
        FighterState f = activeActor;
        f.state = (byte) (2 + case_id);
        short saved = f.frameTimer;
        loadFrame(case_ids[case_id], f.frameStatus & 255);
        f.frameTimer = (short) saved;
        checkNextAction((byte) 1);
    }

    /**
     * case_id 0 checks a pending move and 1 a pending action. A pending jump wins over walking.
     */
    private void checkNextAction(byte case_id) {
        byte flag = 0;
        switch (case_id) {
            case 0:
                flag = getPendingMove();
                break;
            case 1:
                flag = getPendingAction();
                break;
        }

        if (flag != 0) {
            enterJump();
        } else if (isBlocking() != 0) {
            enterWalk();
        }
    }

    /**
     * A second-player actor runs player2's moveKind through beginKind. Otherwise player1's
     * moveKind goes to runActionA. The two tables are not interchangeable.
     */
    private void dispatchPlayerAction() {
        activeActor.actionStarted = 1;
        if (activeActor.secondPlayer != 0) {
            beginKind(player2.moveKind);
        } else {
            runActionA(player1.moveKind);
        }
    }

    private void runActionA(byte kind) {
        // Kinds 0 and 4 share a handler. Unknown kinds do nothing.
        switch (kind) {
            case 0:
                updateActionState();
                return;
            case 1:
                updateState();
                return;
            case 2:
                updateStance3();
                return;
            case 3:
                updateAttackState2();
                return;
            case 4:
                updateActionState();
                return;
            case 5:
                updateMoveState();
                return;
            case 6:
                updateState2();
                return;
            case 7:
                updateFighterState2();
                return;
            case 8:
                updateCounterState();
                break;
            case 9:
                tickPlayerState();
                break;
            case 10:
                tickCharacterState();
                break;
            case 11:
                stepMain();
                break;
            default:
                break;
        }
    }

    private void dispatchSecondaryAction() {
        if (activeActor.secondPlayer != 0) {
            endKind(player2.moveKind);
        } else {
            runActionB(player1.moveKind);
        }
    }

    private void runActionB(byte kind) {
        // Kinds 0 and 4 share a handler here too. Unknown kinds do nothing.
        switch (kind) {
            case 0:
                updateFighterState();
                return;
            case 1:
                updateState();
                return;
            case 2:
                updateStance3();
                return;
            case 3:
                updateRootState();
                return;
            case 4:
                updateFighterState();
                return;
            case 5:
                updateAttackPhase();
                return;
            case 6:
                updateThrow();
                return;
            case 7:
                updateHitStun2();
                return;
            case 8:
                runMoveState2();
                return;
            case 9:
                updateFinisher();
                break;
            case 10:
                updateWait();
                return;
            case 11:
                stepWithDelay();
                return;
            default:
                break;
        }
    }

    private void updateByType() {
        // On the first tick of a reaction (state 0), the opponent is notified before the handler
        // below advances state, so this runs once per hit.
        if (activeActor.state == 0) {
            handleHit(activeActor.opponent, activeActor.hitType, (byte) 0);
        }

        // Hit types not listed, including -1, get no reaction handler.
        switch (activeActor.hitType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            case 16:
            case 18:
            case 19:
                updateNoteSequence();
                return;
            case 7:
                updateLanding();
                return;
            case 8:
                updateSpecialKind();
                return;
            case 9:
            case 12:
            case 17:
                updateWithSound();
                return;
            case 13:
                updatePlayerStart();
                return;
            case 14:
                updateStateMachineB();
                return;
            case 15:
                updateStateMachineC();
                return;
        }
    }

    private void updateLevelState() {
        FighterState f = activeActor;
        switch (f.subState) {
            case 0:
                ++f.subState;
                f.launched = 1;
                f.wallHit = 0;
                f.wallTimer = 0;
                // Moves positionY by 16 through addHigh16 before the launch begins.
                f.positionY = addHigh16(f.positionY, 16);
                f.groundState = -1;
                if (f.launchVariant != 0) {
                    if (f.launchVariant == 1) {
                        drawCurrent((byte) 0);
                    } else {
                        drawCurrent((byte) 1);
                    }
                } else {
                    loadFrame(f.launchAnim, 0);
                }
                return;
            case 1:
                if (f.startDelay != 0) {
                    --f.startDelay;
                }

                if (f.startDelay == 0) {
                    ++f.subState;
                    f.landTimer = 0;
                    f.velocityX = f.launchVelocityX;
                    f.accelX = f.launchAccelX;
                    f.velocityY = f.launchVelocityY;
                    f.gravity = f.launchGravity;
                    // Launch velocities are stored for a +x launch and mirrored when
                    // attackDirection is 0.
                    if (f.attackDirection == 0) {
                        f.velocityX = (short) (-f.velocityX);
                    }
                }

                // Written every tick of the launch wait, including the tick the launch velocity is
                // set. Later ticks keep it as the direction before any wall stop.
                f.lastVelocityX = f.velocityX;
                return;
            case 2:
                if (f.wallTimer != 0) {
                    f.wallHit = 1;
                    --f.wallTimer;
                } else {
                    decelerate(activeActor);
                    // wallHit allows one bounce per launch. It stays set after the 12-tick
                    // wallTimer runs out, so the same wall does not stop the fighter again.
                    if ((f.edgeSide != 0 || f.wallSide != 0) && f.wallHit == 0) {
                        playHitSound(f, 46);
                        f.wallTimer = 12;
                        f.velocityX = 0;
                        // Only upward speed is cleared, so a fighter hitting the wall while
                        // falling keeps falling.
                        if (f.velocityY > 0) {
                            f.velocityY = 0;
                        }
                    }

                    // Landing is checked only while moving down (velocityY < 0), so the launch
                    // tick cannot count as touching ground.
                    if (f.velocityY < 0 && checkGround() != 0) {
                        ++f.subState;
                        playHitSound(f, 46);
                        f.landTimer = 4;
                        f.groundState = 0;
                        loadFrame(f.launchAnim, 1);
                        // Follow-up hit handling is skipped once either fighter's health is below
                        // 0.
                        if (player1.health >= 0 && player2.health >= 0) {
                            handleHit(f.opponent, (byte) -1, (byte) 0);
                        }
                        return;
                    }
                }

                stepSequence();
                return;
            case 3:
                updatePhaseThree();
                return;
            case 4:
                updatePhaseFour();
                return;
            case 5:
                updatePhaseFive();
        }
    }

    private void drawCurrent(byte pattern) {
        FighterState fa = activeActor;
        fa.frameAnimator.applyStage(stageSpec1, 0);
        loadSequence(fa);
    }

    private void applyNoteOffset() {
        FighterState f = activeActor;
        if (f.pushDisabled == 0 && f.subState >= 2) {
            int delta;
            // Same terminator rule as the push tables: on -1 the delta is 0 and pushIndex stays
            // put.
            if ((delta = f.pushTable[f.pushIndex]) < 0) {
                delta = 0;
            } else {
                f.pushIndex++;
            }

            byte note;
            if ((note = f.wallSide) == 0) {
                note = f.edgeSide;
            }

            if (note != 0) {
                int dir;
                // Direction comes from lastVelocityX, not velocityX, because a wall hit sets
                // velocityX to 0. Moving left (negative) is side 1; otherwise side 2 with the
                // delta negated.
                if (f.lastVelocityX < 0) {
                    dir = 1;
                } else {
                    delta = -delta;
                    dir = 2;
                }

                // The opponent is pushed only when the blocked side matches the side the fighter
                // was moving toward.
                if (dir == note) {
                    f.opponent.positionX = addHigh16(f.opponent.positionX, delta);
                }
            }
        }
    }

    private void updateNoteSequence() {
        // frameMap is indexed by hitType, or by 11 + hitVariant*2 for hitType 11. It has 20
        // entries, so hitType 11 needs hitVariant of 4 or less.
        byte[] frameMap = new byte[]{13, 14, 14, 75, 16, 17, 14, 14, 14, 14, 13, 14, 13, 13, 13, 13, 13, 13, 13, 14};
        byte[] offsetTable = new byte[]{2, -2, 2, -2, 2, -2, 1, -1, 1, -1, 1, -1, 1, -1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] table1 = new byte[]{4, 4, 4, 4, 3, 3, 3, 2, 1, 1, 1, -1};
        byte[] table3 = new byte[]{8, 8, 8, 7, 7, 7, 6, 5, 5, 4, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, -1};
        // Indexed by hitStrength, so hitStrength must be 0, 1 or 2. Every table ends with -1,
        // which marks the end of the push.
        byte[][] tables = new byte[][]{table1, mediumRecoilTable, table3};

        FighterState f = activeActor;
        switch (f.state) {
            case 0: {
                f.state++;
                // These hit types replace hitStrength before it picks the push table and frame
                // variant below.
                if (f.hitType == 6) {
                    f.hitStrength = 0;
                } else if (f.hitType == 10) {
                    f.hitStrength = 2;
                } else if (f.hitType == 11) {
                    f.hitStrength = 0;
                }

                f.shakePattern = offsetTable;
                f.shakeOffset = 0;
                f.pushTable = tables[f.hitStrength];
                f.pushIndex = 0;
                int frameBase = f.hitType;
                // The hit fighter turns to face back along the attack, the opposite of
                // attackDirection.
                f.facing = (byte) (f.attackDirection ^ 1);
                f.hitLocked = 1;
                if (f.hitType == 11) {
                    frameBase += f.hitVariant * 2;
                }

                loadFrame(frameMap[frameBase], f.hitStrength);
                // Only the strongest hit with hitType 0 takes a free effect slot. If none is free,
                // the effect is skipped.
                if (f.hitStrength == 2) {
                    if (f.hitType == 0) {
                        FighterActor a;
                        if ((a = findFreeEffect()) != null) {
                            a.ticks = 0;
                            a.dirFlag = 1;
                            a.lifeTime = 35;
                            // The effect side is chosen at random from 0 or 1.
                            a.side = (byte) (random.nextInt() & 1);
                            a.owner = f;
                        }
                    } else if (f.hitType == 1) {

                    }
                }
            }
            return;
            case 1: {
                // Sum the shake offsets up to the 17 terminator
                for (int i = 0; i < 24 && f.shakePattern[i] != 17; i++) {
                    f.shakeOffset += f.shakePattern[i];
                }

                if (f.startDelay != 0) {
                    f.startDelay--;
                    return;
                }

                int delta;
                // A negative entry ends the push. pushIndex is never advanced past the -1, so
                // later reads stay in bounds.
                if ((delta = f.pushTable[f.pushIndex]) < 0) {
                    f.comboCounter = 0;
                    f.shakeOffset = 0;
                    // At the end of the push, frameValues[11] ends the attack, [12] selects high
                    // guard, and otherwise the fighter guards.
                    if (f.frameAnimator.frameValues[11] != 0) {
                        endAttackSequence();
                    } else if (f.frameAnimator.frameValues[12] != 0) {
                        enterHighGuard();
                    } else {
                        enterGuard();
                    }
                } else {
                    f.pushIndex++;
                    int dir;
                    // attackDirection nonzero pushes toward +x (side 2). Zero negates the delta
                    // and pushes toward side 1.
                    if (f.attackDirection != 0) {
                        dir = 2;
                    } else {
                        delta = -delta;
                        dir = 1;
                    }

                    // If the fighter is already against a wall or edge on the push side, the
                    // opponent is moved back by the same amount. Otherwise the fighter itself
                    // moves.
                    if (f.pushDisabled == 0 && (f.wallSide == dir || f.edgeSide == dir)) {
                        f.opponent.positionX = addHigh16(f.opponent.positionX, -delta);
                        playSfxForTarget();
                    } else {
                        f.positionX = addHigh16(f.positionX, delta);
                        if (checkPosition() != 0) {
                            enterStagger();
                            return;
                        }

                        playSfxForTarget();
                    }

                    stepSequence();
                }
            }
            return;
        }
    }

    private void playSfxForTarget() {
        FighterState f = activeActor;
        // Acts only for hit types 3 and 4. While grappling, bit 2 of heldKeys picks frame 16
        // instead of 75.
        if (f.hitType != 3 && f.hitType != 4) {
            return;
        }

        if (f.grappling != 0) {
            if ((2 & f.heldKeys) != 0) {
                loadFrame(16, 0);
            } else {
                loadFrame(75, 0);
            }
            return;
        }

        if (f.frameAnimator.frameValues[12] != 0) {
            switch (f.opponent.frameAnimator.frameValues[17]) {
                case 6:
                case 17:
                case 21:
                case 23:
                case 24:
                    loadFrame(75, 0);
                    break;
            }
            return;
        }

        switch (f.opponent.frameAnimator.frameValues[17]) {
            case 4:
            case 5:
            case 16:
            case 18:
            case 19:
            case 20:
            case 22:
            case 56:
                loadFrame(16, 0);
                break;
        }
    }

    private void endAttackSequence() {
        FighterState f = activeActor;
        if (f.grappling != 0) {
            f.shakeOffset = 0;
            f.recoverState = 4;
            // frameValues[12] picks state 2 instead of 0 on both paths. Only the non-grappling
            // path also picks a move and resets guard and stance.
            if (f.frameAnimator.frameValues[12] != 0) {
                f.state = 2;
            } else {
                f.state = 0;
            }
        } else {
            f.shakeOffset = 0;
            f.attackEnded = 1;
            chooseMove();
            f.recoverState = 4;
            if (f.frameAnimator.frameValues[12] != 0) {
                f.state = 2;
            } else {
                f.state = 0;
            }
            updateGuard();
            resetStance();
        }
    }

    private void updateLanding() {
        FighterState f = activeActor;
        switch (f.state) {
            case 0:
                ++f.state;
                f.facing = (byte) (f.attackDirection ^ 1);
                f.hitLocked = 1;
                loadFrame(18, 0);
                return;
            case 1:
                if (f.startDelay != 0) {
                    --f.startDelay;
                } else {
                    resetPhaseValues();
                }
                return;
            case 2:
                if (f.wallTimer != 0) {
                    f.wallHit = 1;
                    --f.wallTimer;
                }

                if (f.wallTimer != 0) {
                    return;
                }

                decelerate(activeActor);
                byte hitDir;
                if ((hitDir = f.wallSide) == 0) {
                    hitDir = f.edgeSide;
                }

                // Same wall rule as the launch: one stop per flight, a 12-tick hold, and upward
                // speed cleared.
                if (hitDir != 0 && f.wallHit == 0) {
                    playHitSound(f, 46);
                    f.wallTimer = 12;
                    f.velocityX = 0;
                    if (f.velocityY > 0) {
                        f.velocityY = 0;
                    }
                }

                // Unlike updateLevelState, landing here does not require velocityY < 0.
                if (checkGround() != 0) {
                    ++f.state;
                    f.landTimer = 10;
                    f.groundState = 0;
                    playHitSound(f, 46);
                    loadFrame(18, 1);
                    spawnTraffic();
                    if (player1.health >= 0 && player2.health >= 0) {
                        handleHit(f.opponent, (byte) -1, (byte) 0);
                    }
                } else {
                    applyPhaseDelta(hitDir);
                }
                return;
            case 3:
                tickCountdown();
                return;
            case 4:
                updateRandomRoll();
                return;
            case 5:
                updateWaitState();
        }
    }

    private void resetPhaseValues() {
        FighterState f = activeActor;
        ++f.state;
        f.wallHit = 0;
        f.wallTimer = 0;
        f.groundState = -1;
        // The knockback is opposite the facing: facing nonzero gives -512, zero gives +512.
        // lastVelocityX is seeded here so applyPhaseDelta has a direction from the first airborne
        // tick.
        if (f.facing != 0) {
            f.velocityX = -512;
        } else {
            f.velocityX = 512;
        }
        f.accelX = 0;
        f.velocityY = 1472;
        f.gravity = 72;
        f.lastVelocityX = f.velocityX;
        f.pushTable = mediumRecoilTable;
        f.pushIndex = 0;
    }

    private void applyPhaseDelta(int hitDir) {
        FighterState f = activeActor;
        int delta;
        // A -1 entry gives no push and holds pushIndex on the terminator.
        if ((delta = f.pushTable[f.pushIndex]) < 0) {
            delta = 0;
        } else {
            f.pushIndex++;
        }

        if (f.pushDisabled == 0) {
            int dir;
            if (f.lastVelocityX < 0) {
                dir = 1;
            } else {
                delta = -delta;
                dir = 2;
            }

            if (dir == hitDir) {
                f.opponent.positionX = addHigh16(f.opponent.positionX, delta);
            }
        }

        stepSequence();
    }

    private void tickCountdown() {
        FighterState f = activeActor;
        if (--f.landTimer == 0) {
            ++f.state;
            loadFrame(20, 0);
        }
    }

    private void updateRandomRoll() {
        FighterState f = activeActor;
        stepSequence();
        if ((f.frameStatus & 255) != 0) {
            // random.nextInt() may be negative, but & 31 always yields 0..31, a valid index into
            // the 32-entry animTable.
            f.idleTimer = animTable[random.nextInt() & 31];
            // A downed fighter moves on to the next state with counters cleared. Otherwise the
            // fighter returns to guard.
            if (f.isDown != 0) {
                ++f.state;
                f.subState = 0;
                f.idleTimer = 0;
                f.comboCounter = 0;
            } else {
                resetAndReroll();
            }
        }
    }

    private void updateWaitState() {
        FighterState f = activeActor;
        if (pauseFlag != 0) {
            enterIdle();
        } else {
            updateDrift();
            if (f.isDown == 0) {
                resetAndReroll();
            }
        }
    }

    private void resetAndReroll() {
        activeActor.comboCounter = 0;
        enterGuard();
    }

    private void updateSpecialKind() {
        FighterState f = activeActor;
        switch (f.state) {
            case 0:
                ++f.state;
                f.subState = 0;
                f.facing = (byte) (f.attackDirection ^ 1);
                f.hitLocked = 1;
                loadFrame(22, 0);
                return;
            case 1:
                if (f.startDelay != 0) {
                    --f.startDelay;
                    return;
                }

                resetPhaseValues();
                // Unlike resetPhaseValues alone, this kind also moves positionY by 16 at takeoff.
                f.positionY = addHigh16(f.positionY, 16);
                return;
            case 2:
                if (f.wallTimer != 0) {
                    f.wallHit = 1;
                    --f.wallTimer;
                }

                if (f.wallTimer != 0) {
                    return;
                }

                decelerate(activeActor);
                byte hitDir;
                if ((hitDir = f.wallSide) == 0) {
                    hitDir = f.edgeSide;
                }

                // This kind plays no sound on a wall hit.
                if (hitDir != 0 && f.wallHit == 0) {
                    f.wallTimer = 12;
                    f.velocityX = 0;
                    if (f.velocityY > 0) {
                        f.velocityY = 0;
                    }
                }

                // On landing, an idle time is drawn and the combo resets before the throw state
                // starts.
                if (checkGround() != 0) {
                    f.idleTimer = animTable[random.nextInt() & 31];
                    f.comboCounter = 0;
                    enterThrow();
                } else {
                    applyPhaseDelta(hitDir);
                }
        }
    }

    private void updateWithSound() {
        FighterState f = activeActor;
        switch (f.state) {
            case 0:
                initPhase((byte) 1);
                if (f.hitType == 12) {
                    f.launchVariant = 1;
                } else if (f.hitType == 17) {
                    f.launchVariant = 2;
                }
                updateSequenceStep();
                return;
            case 1:
                updateSequenceStep();
                return;
            case 2:
                tickCountdown();
                return;
            case 3:
                updateRandomRoll();
                return;
            case 4:
                updateWaitState();
        }
    }

    private void updateSequenceStep() {
        FighterState f = activeActor;
        updateLevelState();
        if (f.launched != 0) {
            applyNoteOffset();
        } else {
            // Once launched is cleared, the sequence moves to the landing countdown of 10 ticks.
            ++f.state;
            f.launchVariant = 0;
            f.landTimer = 10;
            spawnTraffic();
        }
    }

    private void initPhase(byte seqKind) {
        FighterState f = activeActor;
        ++f.state;
        f.subState = 0;
        f.pushTable = mediumRecoilTable;
        f.pushIndex = 0;
        f.launchVelocityX = 512;
        f.bounceVelocityX = 640;
        f.slideVelocityX = 256;
        f.slideFriction = 20;
        // Kind 8 launches in the opposite direction
        if (seqKind == 8) {
            f.launchVelocityX *= -1;
            f.bounceVelocityX *= -1;
            f.slideVelocityX *= -1;
            f.slideFriction *= -1;
        }

        f.launchAccelX = 0;
        // Kind 1 gives 1280. Kinds with any of bits 2, 4 or 8 give 1536. Other kinds leave
        // launchVelocityY unchanged.
        if (seqKind == 1) {
            f.launchVelocityY = 1280;
        } else if ((seqKind & 14) != 0) {
            f.launchVelocityY = 1536;
        }

        f.launchGravity = 72;
        f.bounceAccelX = 0;
        f.bounceVelocityY = 640;
        f.bounceGravity = 72;
        f.slideVelocityY = 0;
        f.slideTimer = 0;
        // Kinds 1, 2 and 3 use animation 19, kind 4 uses 25 and kind 8 uses 26. Other kinds keep
        // the previous launchAnim.
        if ((seqKind & 3) != 0) {
            f.launchAnim = 19;
        } else if (seqKind == 4) {
            f.launchAnim = 25;
        } else if (seqKind == 8) {
            f.launchAnim = 26;
        }
    }

}
