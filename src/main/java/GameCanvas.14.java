import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

    int phase = 0;
    int selectedSlot = 0;
    int[][] valueGrid;
    byte[][] byteGrid;
    int cursorRow = 0;
    int cursorCol = 0;
    int triggerCounter;
    int stepCount = 0;
    int rowIndex = 0;
    int colIndex = 0;
    int waitTicks = 0;
    byte animPhaseB;
    String message;
    int boost;
    int guardCount;
    int totalWidth;
    int totalHeight;
    int frameIndex;
    byte modeFlag = 0;
    byte menuIndex;
    byte menuCount;
    byte animIndex3;
    byte groundFlag;
    byte inputFlag;
    Random rng = new Random();
    int roundTimer;
    int waitCounter;
    int levelIndex;
    FighterState player1 = new FighterState(this);
    FighterState player2 = new FighterState(this);
    FighterState player;
    short velocityX = 0;
    short velocityY = 0;
    short airTime = 0;
    short gravity = 0;
    short distance = 0;
    byte accelStep = 0;
    byte brakeStep = 0;
    byte demoFlag = 0;
    int[] gearRatios;
    int imageCount;
    byte jumpHeld;
    byte collisionFlag;
    byte busy;
    byte animId;
    int bonus;
    int beatTotal = 0;
    int checkpoint;

    private void updatePlayerStart() {
        FighterState self = player;

        switch (self.state) {
            case 0:
                self.state++;
                self.timer = 60;
                loadFrame(23, 0);
                break;

            case 1:
                // Because of the pre-decrement from 60, the first 59 calls only step the sequence
                // and the 60th moves on.
                if (--self.timer != 0) {
                    stepSequence();
                    return;
                }
                initPhase((byte) 2);
                self.velocityY = 0;
                self.velocityX = 0;
                self.delay = 0;

                updateLevelState();
                ++self.state;
                loadFrame(23, 0);
                applyNoteOffset();

                break;
            case 2:
                updateLevelState();
                // Moves on once velocityY turns negative.
                if (self.velocityY < 0) {
                    ++self.state;
                    loadFrame(19, 0);
                }
                applyNoteOffset();
                break;
            case 3:
                updateLevelState();
                // Advances once busy clears, then starts a drift if one was queued.
                if (self.busy == 0) {
                    ++self.state;
                    self.timer = 10;
                    spawnTraffic();
                } else {
                    applyNoteOffset();
                }

                break;
            case 4:
                tickCountdown();
                break;
            case 5:
                updateRandomRoll();
                break;
            case 6:
                updateWaitState();
                break;
            default:
                break;
        }

    }

    private void updateStateMachineB() {

        FighterState self = player;
        switch (self.state) {


            case 0:
                initPhase((byte) 4);
                self.velocityX = 0;
                updateSequenceStep();
                break;

            case 1:
                updateSequenceStep();
                break;

            case 2:

                tickCountdown();
                break;

            case 3:
                updateRandomRoll();
                break;

            case 4:
                updateWaitState();
                break;
        }
    }


    private void updateStateMachineC() {

        FighterState self = player;
        switch (self.state) {


            case 0:
                initPhase((byte) 8);
                self.velocityX = 0;
                updateSequenceStep();
                break;

            case 1:
                updateSequenceStep();
                break;

            case 2:

                tickCountdown();
                break;

            case 3:
                updateRandomRoll();
                break;

            case 4:
                updateWaitState();
                break;
        }
    }


    private void updateDrift() {

        byte[] delays = {2, 2, 1, 2, 2, 1, 3, 1, 3, 2, 1, 1,};

        FighterState self = player;

        switch (self.subState) {

            case 0:
                ++self.subState;
                self.drifting = 1;
                self.driftCounter = 0;
                loadFrame(21, 0);
                break;

            case 1:
                // A non-zero checkPosition hands off to enterSpecial before the timer changes this
                // tick.
                if (checkPosition() != 0) {
                    enterSpecial();
                    return;
                }


                // driftTime falls by one every tick on its own, and the input below only shortens
                // it further.
                if (--self.driftTime == 0) {
                    self.drifting = 0;

                    self.subState = 0;
                    stepSequence();
                    return;
                } else {
                    stepSequence();
                }


                if (self.humanControlled != 0) {
                    // Inputs in the low four bits count double compared with inputs in bits 4 to
                    // 9.
                    if ((self.inputBits & 0xf) != 0) {
                        self.driftCounter += 2;
                    }

                    if ((self.inputBits & 0x3f0) != 0) {
                        ++self.driftCounter;
                    }
                } else if ((1 << (rng.nextInt() & 0x1f) & gearRatios[self.skillLevel]) != 0) {
                    self.driftCounter += delays[self.characterId];
                }

                // Nothing is taken off driftTime until the counter reaches 2. One low-bit input is
                // enough, while an input from the other group needs two ticks.
                if (self.driftCounter < 2) {
                    return;
                }

                self.driftCounter = 0;

                // drop is one and a half times the press count, capped at 20. For example,
                // pressCount 10 gives 15, 13 gives 19, and 14 or more is held at 20.
                int drop = self.pressCount * 3 / 2;

                if (drop > 20) {
                    drop = 20;
                }

                // pressCount restarts at 1, not 0, so the next reduction is at least 1 (1 * 3 / 2
                // = 1).
                self.pressCount = 1;

                if ((self.driftTime -= drop) > 0) {
                    stepSequence();
                    return;
                }

                self.drifting = 0;
                self.subState = 0;
                stepSequence();
                break;
        }
    }


    private void spawnTraffic() {
        int[] frames = {
                60, 90, 120, 180, 60, 90, 150, 180,
                150, 180, 150, 210, 150, 120, 210, 120,
                90, 60, 210, 120, 90, 180, 150, 60,
                150, 120, 150, 210, 150, 90, 180, 150
        };

        FighterState self = player;
        // Nothing happens unless a drift was queued. The flag is cleared, so one queued drift
        // starts only once.
        if (self.driftPending != 0) {

            self.drifting = 1;
            // Masking with 0x1f keeps the index in 0..31 even when nextInt is negative, which
            // matches the 32 entries.
            self.driftTime = (short) frames[rng.nextInt() & 0x1f];

            // AI fighters drift twice as long, up to 420, which still fits in a short.
            if (self.humanControlled == 0) {
                self.driftTime *= 2;
            }


            self.driftPending = 0;
            spawnSprite(0);
            spawnSprite(8);
            spawnSprite(16);
        }
    }

    private void spawnSprite(final int slot) {

        FighterState self = player;
        FighterActor actor;

        // When obtainActor returns null, no sprite is placed and the call has no other effect.
        if ((actor = obtainActor()) != null) {
            actor.active = 1;
            actor.spriteId = 35;
            actor.layer = 2;

            // The variant is chosen from the already doubled time, so an AI value of 140 or more
            // picks variant 1.
            if (self.driftTime < 140) {
                actor.variant = 0;
            } else {
                actor.variant = 1;
            }

            actor.owner = self;
            actor.x = adjustPosition(actor.x, 0);
            actor.y = adjustPosition(actor.y, 0);

        }

    }

    private void updateAiState() {
        switch (player.aiMode) {
            case 0:
                updateAiModeZero();
                return;

            case 1:
                updateAiModeOne();
                return;

            case 2:
                updateAiModeTwo();
                return;

            default:
                return;
        }
    }

    private void updateAiModeZero() {
        switch (player.state) {
            case 0:
                enterStateOne();
                return;

            case 1:
                advanceTimer();
                return;

            case 2:
                waitForStart();
                return;

            case 3:
                advanceTimer();
                return;


            case 4:
                updateAiModeFour();
                return;

            default:
                return;
        }
    }

    private void enterStateOne() {
        ++player.state;
        player.timer = 5;
        applyRumble();
    }

    private void advanceTimer() {
        // Because of the pre-decrement, a timer of 5 advances the state on the fifth call.
        if (--player.timer == 0) {
            ++player.state;
        }

        applyRumble();
    }

    private void waitForStart() {
        // Moves on once the opponent has finished or animIndex3 is non-zero, then waits 40 ticks
        // in state 3.
        if (player.opponent.finished != 0 || animIndex3 != 0) {
            ++player.state;
            player.timer = 40;
        }

        applyRumble();
    }

    private void updateAiModeFour() {
        setSpeedPreset(player.characterId);
    }

    private void setSpeedPreset(byte index) {
        FighterState self = player;
        // This table is indexed by characterId, so the id must be in 0..11.
        int[] frames = {159, 14, 12, 160, 49, 43, 31, 67, 22, 18, 50, 109};

        // The finished flag makes this run once, even though aiMode 0 calls it on every tick in
        // state 4.
        if (self.finished != 0) {
            return;
        }

        self.presetValue = (short) frames[index];

        if (animIndex3 == 1 && self.opponent.mode != 7) {
            self.opponent.presetValue = 0;
        }

        if (self.characterId == 7) {
            // 5242880 is 80 << 16.
            self.posY = 5242880;
        }

        // The updateStub calls are made only for player1.
        if (self.characterId == 2 && self == player1) {
            updateStub(self.characterId, 0);
        }

        if (self.characterId == 1 && self == player1) {
            updateStub(self.characterId, 2);
        }

        if (self.characterId == 5 && self == player1) {
            updateStub(self.characterId, 2);
        }


        self.finished = 1;
    }

    private void applyRumble() {
        if (player.humanControlled != 0) {
            if (checkPosition() != 0) {
                enterSpecial();
            }
        }
    }

    private void updateAiModeOne() {
        switch (player.state) {
            case 0:
                enterStateOne();
                return;

            case 1:
                advanceTimer();
                return;

            case 2:
                waitForStart();
                return;

            case 3:
                finishManeuver();
                return;

            case 4:
                stepSequence();
                return;

            default:
                return;
        }
    }

    private void finishManeuver() {
        FighterState self = player;

        if (--self.timer != 0) {
            applyRumble();
        } else {
            ++self.state;
            self.finished = 1;

            // When animIndex3 is 1, the preset is cleared at the moment the maneuver ends.
            if (animIndex3 == 1) {
                self.presetValue = 0;
            }
        }

    }

    private void updateAiModeTwo() {
        switch (player.state) {
            case 0:
                resetPhaseTimer();
                return;

            case 1:
                advanceTimer();
                return;

            case 2:
                advanceTimer();
                return;

            case 3:
                finishManeuver();
                return;

            case 4:
                return;

            default:
                return;
        }
    }

    private void resetPhaseTimer() {
        FighterState self = player;

        ++self.state;
        self.timer = 5;
    }


    private void dispatchAction() {
        FighterState self = player;
        int state;

        // State 0 dispatches on moveType 0..7. Later states are shifted by 7, so state 1 maps to 8
        // (endManeuver) and state 4 maps to 11.
        if (self.state == 0) {
            state = self.moveType;
        } else {
            state = self.state + 7;
        }

        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                countdownAction();
                return;

            case 8:
                endManeuver();
                return;

            case 9:
                tickCountdown();
                return;

            case 10:
                updateRandomRoll();
                return;

            case 11:
                updateWaitState();
                return;

            default:
                return;
        }
    }

    private void countdownAction() {
        FighterState self = player;

        // Moves 0 and 4 launch at once. Other moves count delay down first and launch on the call
        // where it is already 0.
        if (self.moveType == 0 || self.moveType == 4 || self.delay == 0) {
            setManeuverParams(self.moveType);
            endManeuver();
            return;
        }

        --self.delay;
    }

    private void setManeuverParams(final byte move) {
        FighterState self = player;

        ++self.state;
        self.subState = 0;
        self.launchFrictionX = 0;

        // Velocities use a << 6 scale: 14 << 6 is 896 and 24 << 6 is 1536. The sign of X is
        // applied later from facing.
        switch (move) {
            case 0:
                self.launchVelX = 14 << 6;
                self.launchVelY = 14 << 6;
                self.launchGravityY = 72;
                break;
            case 1:
                self.launchVelX = 8 << 6;
                self.launchVelY = 24 << 6;
                self.launchGravityY = 88;
                break;
            case 2:
                self.launchVelX = 16 << 6;
                self.launchVelY = 16 << 6;
                self.launchGravityY = 88;
                break;
            case 3:
                self.launchVelX = 12 << 6;
                self.launchVelY = 24 << 6;
                self.launchGravityY = 88;
                break;
            case 4:
                self.launchVelX = 14 << 6;
                // This parses as (-24) << 6, which is -1536.
                self.launchVelY = -24 << 6;
                self.launchGravityY = 128;
                break;
            case 5:
                // Move 5 is the only move that launches backwards, and its bounce and slide values
                // below are negated to match.
                self.launchVelX = -(8 << 6);

                if (self.characterId == 7) {
                    self.launchVelY = 1888;
                } else {
                    self.launchVelY = 24 << 6;
                }

                self.launchGravityY = 88;
                break;
            case 6:
                self.launchVelX = 28 << 6;
                self.launchVelY = 4 << 6;
                self.launchGravityY = 88;
                break;
            case 7:
                self.launchVelX = 10 << 6;
                self.launchVelY = 34 << 6;
                self.launchGravityY = 88;
                break;
            default:
                break;
        }

        self.bounceFrictionX = 0;

        switch (move) {
            case 0:
            case 1:
            case 3:
            case 7:
                self.bounceVelX = 10 << 6;
                self.bounceVelY = 10 << 6;
                self.bounceGravityY = 72;
                break;

            case 2:
                self.bounceVelX = 6 << 6;
                self.bounceVelY = 6 << 6;
                self.bounceGravityY = 72;
                break;

            case 4:
                self.bounceVelX = 10 << 6;
                self.bounceVelY = 16 << 6;
                self.bounceGravityY = 72;
                break;

            case 5:
                // (-10) << 6 is -640, the same value as -(10 << 6).
                self.bounceVelX = -10 << 6;
                self.bounceVelY = 10 << 6;
                self.bounceGravityY = 72;
                break;

            case 6:
                self.bounceVelX = 22 << 6;
                self.bounceVelY = 6 << 6;
                self.bounceGravityY = 72;
                break;
            default:
                break;
        }

        self.slideVelY = 0;
        self.slideGravityY = 0;

        switch (move) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                self.slideVelX = 256;
                self.slideFrictionX = 20;
                break;

            case 5:
                self.slideVelX = -256;
                self.slideFrictionX = -20;
                break;

            case 6:
                self.slideVelX = 384;
                self.slideFrictionX = 20;
                break;

            default:
                break;
        }

        // Only move 4 skips the landing hit in updateManeuverPhase.
        if (move == 4) {
            self.suppressHit = 1;
        } else {
            self.suppressHit = 0;
        }

        // Odd moves use animation 27, except move 5, which shares 24 with the even moves (41 for
        // characterId 7).
        if ((move & 1) != 0) {
            if (move == 5) {
                if (self.characterId == 7) {
                    self.animId = 41;
                } else {
                    self.animId = 24;
                }
            } else {
                self.animId = 27;
            }
        } else {
            self.animId = 24;

            // Against characterId 5, even moves shift posX in the facing direction by six times
            // the per-call step that stepSteering applies for this velocity. Example: 896 * 256 *
            // 6 = 1376256.
            if (self.opponent.characterId == 5 && self.edgeContact == 0) {
                if (self.facing == 0) {
                    self.posX -= self.launchVelX * 256 * 6;
                } else {
                    self.posX += self.launchVelX * 256 * 6;
                }
            }
        }
    }

    private void endManeuver() {
        FighterState self = player;

        updateManeuverPhase();

        if (self.busy != 0) {
            return;
        }

        ++self.state;
        self.timer = 10;

        // A fighter below 0 health leaves the maneuver for mode 1 with its action and drift flags
        // cleared. Otherwise, a queued drift may start.
        if (self.health < 0) {
            self.lifePhase++;
            self.mode = 1;
            self.state = 0;
            self.subState = 0;
            self.actionPending = 0;
            self.actionQueued = 0;
            self.downType = 0;
            self.drifting = 0;

        } else {
            spawnTraffic();
        }
    }

    private void updateManeuverPhase() {
        FighterState self = player;

        switch (self.subState) {
            case 0:
                ++self.subState;
                // busy stays 1 until updatePhaseFive clears it, and endManeuver waits on that.
                self.busy = 1;
                self.wallBounced = 0;
                self.wallStunTimer = 0;
                self.airState = -2;
                loadFrame(self.animId, 0);

                if (self.animId == 27) {
                    if (self.characterId == 9) {
                        self.spriteFacing = (byte) (self.facing ^ 1);
                    }

                    if (self.characterId == 1) {
                        self.spriteFacing = self.facing;
                    }

                }

                break;

            case 1:
                // The delay is decremented and tested separately, so a delay that is already 0
                // launches on this call.
                if (self.delay != 0) {
                    --self.delay;
                }

                if (self.delay != 0) {
                    return;
                }

                ++self.subState;
                self.velocityX = self.launchVelX;
                self.frictionX = self.launchFrictionX;
                self.velocityY = self.launchVelY;
                self.gravityY = self.launchGravityY;

                // The tables hold rightward values, and facing 0 mirrors X.
                if (self.facing == 0) {
                    self.velocityX = (short) -self.velocityX;
                }

                if (self.opponent.characterId == 5) {
                    decelerate(player);
                }

                break;

            case 2:
                // After a wall hit the fighter is frozen for 12 ticks. wallBounced then stops the
                // wall hit from repeating during the same maneuver.
                if (self.wallStunTimer != 0) {
                    self.wallBounced = 1;
                    --self.wallStunTimer;
                    return;
                }

                decelerate(player);

                if (self.wallContact != 0 || self.edgeContact != 0) {
                    if (self.wallBounced == 0) {
                        playHitSound(self, 46);
                        handleHit(self.opponent, (byte) -1, (byte) 0);

                        self.wallStunTimer = 12;
                        self.velocityX = 0;

                        if (self.velocityY > 0) {
                            self.velocityY = 0;
                        }

                        releaseOffset();
                    }
                }

                // Landing is taken only while velocityY is negative and checkGround reports
                // ground.
                if (self.velocityY >= 0 || checkGround() == 0) {
                    stepSequence();
                    return;
                }

                // Applies pending damage if the wall hit has not already done so. releaseOffset
                // zeroes it, so the damage is never applied twice.
                releaseOffset();
                ++self.subState;

                playHitSound(self, 46);

                // No landing hit is dealt for move 4, or once either fighter's health is below 0.
                if (self.suppressHit == 0 && player1.health >= 0 && player2.health >= 0) {
                    handleHit(self.opponent, (byte) -1, (byte) 0);
                }

                // The fighter stays grounded for 4 calls before updatePhaseThree starts the
                // bounce.
                self.timer = 4;
                self.airState = 0;

                if (self.animId == 27) {
                    self.spriteFacing = (byte) (self.facing ^ 1);
                }

                loadFrame(self.animId, 1);
                break;

            case 3:
                updatePhaseThree();
                break;

            case 4:
                updatePhaseFour();
                break;

            case 5:
                updatePhaseFive();
                break;
        }
    }

    private void releaseOffset() {

        FighterState self = player;

        // With no pending damage, no score is awarded either.
        if (self.pendingDamage == 0) {
            return;
        }

        self.health -= self.pendingDamage;
        self.healthBar -= self.pendingDamage;

        self.pendingDamage = 0;

        // The score goes to the other fighter, since playerIndex ^ 1 swaps 0 and 1.
        addScore((byte) self.pendingScore, (byte) (self.playerIndex ^ 1));
    }

    private void updatePhaseThree() {

        FighterState self = player;

        if (--self.timer != 0) {
            stepSequence();
            return;
        }

        ++self.subState;
        self.velocityX = self.bounceVelX;
        self.frictionX = self.bounceFrictionX;
        self.velocityY = self.bounceVelY;
        self.gravityY = self.bounceGravityY;

        if (self.facing == 0) {
            self.velocityX = (short) -self.velocityX;
        }

        self.airState = 1;
        loadFrame(self.animId, 2);
    }

    private void updatePhaseFour() {

        FighterState self = player;

        decelerate(player);

        // Touching a wall or edge in the air cancels horizontal movement but not vertical
        // movement.
        if (self.wallContact != 0 || self.edgeContact != 0) {
            self.velocityX = 0;
        }

        if (checkGround() != 0) {
            ++self.subState;

            self.velocityX = self.slideVelX;
            self.frictionX = self.slideFrictionX;
            self.velocityY = self.slideVelY;
            self.gravityY = self.slideGravityY;

            self.airState = 0;

            // Friction is mirrored along with velocity, so it still pulls toward zero.
            if (self.facing == 0) {
                self.velocityX = (short) (0 - self.velocityX);
                self.frictionX = (short) (0 - self.frictionX);
            }

            loadFrame(self.animId, 3);
        } else {
            stepSequence();
        }
    }

    private void updatePhaseFive() {

        FighterState self = player;

        // The slide ends when the fighter stops or reaches a wall or edge. Clearing busy lets
        // endManeuver advance.
        if (stepSteering() == 0 || self.wallContact != 0 || self.edgeContact != 0) {
            self.subState = 0;
            self.busy = 0;
        }

        stepSequence();
    }

    // Applies friction to the horizontal velocity; once it would change sign it stops at zero.
    private byte stepSteering() {
        FighterState self = player;

        // prev and next encode the sign in opposite senses (prev is 0 for negative, next is 255
        // for negative), so they are equal exactly when step has the opposite sign from velocityX.
        int prev = (self.velocityX < 0) ? 0 : 255;
        int step = self.velocityX - self.frictionX;
        int next = (step < 0) ? 255 : 0;

        // Example: velocityX 256 with frictionX 20 reaches 16 after 12 calls. The 13th call would
        // give -4, so it is clamped to 0. A mirrored slide (-256 with -20) stops the same way.
        if ((prev ^ next) == 0) {
            step = 0;
        }

        self.velocityX = (short) step;
        // Velocity is added shifted left by 8, the same scale setManeuverParams uses for its
        // launchVelX * 256 * 6 shift.
        self.posX += self.velocityX << 8;

        if (self.velocityX == 0) {
            return 0;
        }

        return 1;
    }

    private void updateSubState() {

        FighterState self = player;

        if (self.characterId == 8) {

        }

        // characterId 2 never runs mode 3, because it is promoted to mode 4.
        if (self.characterId == 2 && self.mode == 3) {
            self.mode = 4;
        }

        switch (self.mode) {

            case 0:
                updateSubStateZero();
                break;
            case 1:
                updateSubStateOne();
                break;
            case 2:
                updateSubStateZero();
                break;
            case 3:
                updateSubStateThree();
                break;
            case 4:
                updateSubStateFour();
                break;
            case 5:
                updateSubStateFive();
                break;
            case 6:
                updateSubStateZero();
                break;
        }

    }

    private void updateSubStateZero() {
        FighterState self = player;

        switch (self.state) {

            case 0:
                resetCarParams();
                self.animId = 19;
                // downType is left untouched in mode 0. Mode 6 sets it to 2 and mode 2 sets it to
                // 1.
                if ((self.mode != 0)) {
                    if (self.mode == 6) {
                        self.downType = 2;
                    } else {
                        self.downType = 1;
                    }
                }

                finishSubState();
                break;

            case 1:
                finishSubState();
                break;

            case 2:
                stepSequence();
                break;
        }
    }

    private void resetCarParams() {
        FighterState self = player;

        ++self.state;

        self.subState = 0;
        self.launchFrictionX = 0;
        self.launchVelY = 28 << 6;
        self.launchGravityY = 72;
        self.bounceFrictionX = 0;
        self.bounceVelY = 12 << 6;
        self.bounceGravityY = 72;
        self.slideVelY = 0;
        self.slideGravityY = 0;
        self.launchVelX = 12 << 6;
        self.bounceVelX = 10 << 6;
        self.slideVelX = 256;
        self.slideFrictionX = 20;

        // Mode 5 mirrors every horizontal value, the same way move 5 does in setManeuverParams.
        if (self.mode == 5) {
            self.launchVelX *= -1;
            self.bounceVelX *= -1;
            self.slideVelX *= -1;
            self.slideFrictionX *= -1;
        }

    }

    private void finishSubState() {
        updateLevelState();

        // Advances only after updateLevelState has cleared busy, and then marks the fighter
        // finished.
        if (player.busy != 0) {
            return;
        }

        ++player.state;
        player.finished = 1;
    }

    private void updateSubStateOne() {
        FighterState self = player;

        switch (self.state) {
            case 0:
                ++self.state;
                self.finished = 1;
                stepSequence();
                return;
            case 1:
                stepSequence();
                break;
            default:
                return;
        }
    }

    private void updateSubStateThree() {
        FighterState self = player;

        switch (self.state) {
            case 0:
                ++self.state;
                self.timer = 60;
                loadFrame(23, 0);
                break;

            case 1:
                waitAndReset();
                break;

            case 2:
                updateLevelState();
                if (self.velocityY < 0) {
                    ++self.state;
                    loadFrame(19, 0);
                }
                break;

            case 3:
                finishSubState();
                break;

            case 4:
                stepSequence();
                break;

            default:
                break;
        }
    }

    private void waitAndReset() {
        FighterState self = player;

        if (--self.timer != 0) {
            stepSequence();
            return;
        }

        // Reuses the mode-based parameter reset, which also advances the state once before the
        // increment below.
        resetCarParams();
        self.animId = 19;
        self.velocityY = 0;
        self.delay = 0;

        updateLevelState();
        ++self.state;
        loadFrame(23, 0);

    }

    private void updateSubStateFour() {
        FighterState self = player;

        switch (self.state) {
            case 0:
                resetCarParams();
                self.animId = 25;
                finishSubState();
                break;

            case 1:
                finishSubState();
                break;

            case 2:
                stepSequence();
                break;

            default:
                break;
        }
    }

    private void updateSubStateFive() {

        FighterState self = player;

        switch (self.state) {
            case 0:
                resetCarParams();
                self.animId = 26;
                finishSubState();
                break;

            case 1:
                finishSubState();
                break;

            case 2:
                stepSequence();
                break;

            default:
                return;
        }
    }

    private void dispatchEntityState() {

        switch (player.lifePhase) {
            case 0:
                resetRound();
                break;

            case 1:
                try {
                    // Any Throwable from tickPlayer is discarded, and the tick ends normally.
                    tickPlayer();
                } catch (Throwable ignore) {

                }
                break;

            case 2:
                updateSubState();
                break;

        }

    }


    // Spends one boost charge when the random roll hits the mask for the fighter's level.
    private byte tryUseBoost() {
        int[] masks = new int[32];

        FighterState self = player;

        // Running out of charges also clears boostEnabled, so later calls return 0 straight away.
        if (self.boostEnabled == 0 || self.boostCharges == 0) {
            self.boostEnabled = 0;
            return 0;
        }

        if ((1 << (rng.nextInt() & 0x1f) & masks[self.skillLevel]) != 0) {
            --self.boostCharges;
            self.opponent.streak = 0;
            return 1;
        }

        return 0;
    }

    private void runStateLoop() {

        FighterState self = player;
        do {
            // brakeStep is cleared before each pass, so the loop repeats only when a handler sets
            // it again.
            brakeStep = 0;

            if (self.actionActive != 0) {
                updateCarActions();
            } else {
                switch (self.idleMode) {
                    case 0:
                        stepStartupAlt();
                        break;
                    case 1:
                        stepStartup();
                        break;
                }
            }

        } while (brakeStep != 0);
    }

    // True when the high word of the x position lies within 4 units of the target.
    private byte isNearTarget() {
        FighterState self = player;
        // Adding 4 moves the accepted range -4..4 to 0..8, and masking to 16 bits turns any
        // negative sum into a large value. Example: a difference of -5 gives 0xFFFF and fails,
        // while -4 gives 0 and passes.
        if ((highWord(self.posX) - self.targetX + 4 & 0xFFFF) > 8) {
            return 0;
        }
        return 1;
    }

    private void updateCarActions() {

        FighterState self = player;

        if (self.actionStep == 0) {

            ++self.actionStep;

            // Checked only on the first step. Action code 16 with argument 0, or negative
            // actionFrames after stepFrame, restores the saved action instead of running it.
            if (self.actionCode == 16 && self.actionArg == 0) {
                resetActionState();
                return;
            }

            stepFrame();

            if (self.actionFrames < 0) {
                resetActionState();
                return;
            }

        }

        runAction(self);
    }

    private void runAction(final FighterState fighter) {

        switch (fighter.actionType) {
            case 0:
                dispatchState();
                return;
            case 1:
                stepAttack();
                return;
            case 2:
                stepThrow();
                return;
            case 3:
                stepIdleTurn();
                return;
            case 4:
                stepJump();
                return;
            case 5:
                stepCrouch();
                return;
            case 6:
                stepBlock();
                return;
            case 7:
                stepGuard();
                return;
            default:
                return;
        }
    }

    private void resetActionState() {
        FighterState self = player;

        self.actionType = self.savedActionType;
        self.actionTarget = self.savedActionTarget;
        self.actionSpeed = self.savedActionSpeed;
        self.actionRange = self.savedActionRange;
        self.actionFlags = self.savedActionFlags;
        self.idleMode = self.savedIdleMode;
        self.actionStep = self.savedActionStep;

        self.actionFrames = 0;
        self.actionHold = 0;
        self.actionTick = 0;
        self.actionActive = 0;
        self.actionHits = 0;
        self.actionDamage = 0;
        // An actionCode of -1 marks that no action is set.
        self.actionCode = -1;

        clearState();
    }
}
