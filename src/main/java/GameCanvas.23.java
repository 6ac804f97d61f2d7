import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fighting-game canvas. Every move handler works on the FighterState currently in player, which
 * must be set before any of them is called. step, timer and moveVars hold the progress of a move
 * between ticks.
 */
public class GameCanvas extends Canvas implements Runnable {
    int tickCount = 0;
    int scrollY = 0;
    int[][] frameTable;
    int phase = 0;
    int choice;
    int facing4 = 0;
    int bonus = 0;
    Image backgroundImage;
    Graphics graphics;
    byte actionState;
    byte flagB;
    String statusText;
    int pauseTimer;
    int choiceIndex;
    int activeSlot;
    short stateCounters;
    short inputMask;
    byte animPhaseB;
    byte decelY;
    byte jumpFlag;
    byte hitFlag2;
    byte animPhase;
    byte aiDelay;
    byte aiTarget;
    int bonusScore2;
    int effectCount;
    int hasTarget;
    int[][] comboTable = new int[16][2];
    int moveId;
    int attackFlag;
    int playerSide;
    int moveIndex;
    int aiState;
    FighterState player1 = new FighterState(this);
    FighterState player;
    byte aiWeight;
    short velocityX = 0;
    short velocityY = 0;
    short aiStep = 0;
    int animIndex2 = 0;
    byte accelStep = 0;
    short bonusCounter = 0;
    FrameAnimator[][] backTiles;
    int lastSide = 0;
    int lastFacing;
    int pendingAction;
    int hitCount;
    int comboLimit;
    int[] frameData = new int[48];
    private int pendingKeys[] = new int[5];
    byte airTime;
    int hitFlag;
    int[] frameDelays;
    int[] imageFlags;
    int[] imageColumns;
    int[] imageRows;
    int[] imageFrameHeight;
    int[] attackTable;
    int[] defenseTable;
    int imageCount;
    int effectTotal;
    int[] effectXs;
    int[] counterTable;
    int[] cellOwners;
    int[] blockMap;
    int[] effectFrames2;
    int blockCount;
    int[] particleX;
    int[] particleY;
    int[] particleSpeedX;
    int[] particleSpeedY;
    int[] particleLife;
    int[] particleType;
    int particleCount;
    int[] shakeOffsets = new int[3];
    int shakeTimer;
    int shakeStrength;

    private int startAttackA() {
        FighterState fighter = this.player;
        fighter.aiDelay = -37;
        fighter.stunFlag = 53;
        fighter.aiWeight = 37;
        fighter.hitFlag = 16;
        this.playHitSound(null, 38);
        fighter.moveId = 3;
        return 1;
    }

    private int startAttackB() {
        FighterState fighter = this.player;
        this.playHitSound(null, 39);
        fighter.moveId = 4;
        return 1;
    }

    private int updateIdle() {
        FighterState fighter = this.player;
        if ((fighter.keysPressed & 0x2000) != 0) {
            this.aiTarget = 1;
            fighter.moveVars[13] = 0;
            fighter.playerSide = 0;
            fighter.aiState = 0;
            fighter.moveIndex = 1;
            this.resetToStand();
            return 1;
        }
        if (this.readStance() == 0) {
            return 0;
        }
        fighter.moveVars[13] = 0;
        fighter.aiState = 1;
        if (fighter.playerSide == 0) {
            // A press from group 0x70 together with one from 0x380, while the key in
            // comboTable[15][1] is not held, cancels to stand. It takes the same reset as bit
            // 0x2000.
            if ((fighter.keysPressed & 0x70) != 0 && (fighter.keysPressed & 0x380) != 0 && this.isHeld(this.comboTable[15][1]) == 0) {
                this.aiTarget = 1;
                fighter.moveVars[13] = 0;
                fighter.playerSide = 0;
                fighter.aiState = 0;
                fighter.moveIndex = 1;
                this.resetToStand();
                return 1;
            }
            switch (fighter.moveIndex) {
                case 0: {
                    return this.startIdle();
                }
                case 1: {
                    return this.startAttackC();
                }
                case 2: {
                    return this.startAttackD();
                }
            }
            return 0;
        }
        // Masking with 3 keeps the sound id in 37..40 for any moveIndex.
        this.playHitSound(null, 37 + (fighter.moveIndex & 3));
        fighter.moveVars[13] = 0;
        fighter.moveId = fighter.moveIndex;
        // moveId 0 returns before moveVars[14..17] are set. moveVars[13] is already 0, so no chain
        // can start from it.
        if (fighter.moveId == 0) {
            return 1;
        }
        fighter.moveVars[13] = 0;
        fighter.moveVars[15] = 0;
        fighter.moveVars[16] = 0;
        fighter.moveVars[17] = 0;
        fighter.moveVars[14] = 512;
        return 1;
    }

    private int startIdle() {
        FighterState fighter = this.player;
        this.playHitSound(null, 37);
        fighter.moveId = 0;
        fighter.moveVars[13] = 1;
        fighter.moveVars[15] = 0;
        fighter.moveVars[16] = 0;
        fighter.moveVars[17] = 0;
        fighter.moveVars[14] = 16;
        // This returns 16 rather than 1. Callers only test it for non-zero.
        return 16;
    }

    private int startAttackC() {
        FighterState fighter = this.player;
        this.playHitSound(null, 38);
        fighter.moveId = 1;
        return 1;
    }

    private int startAttackD() {
        FighterState fighter = this.player;
        this.playHitSound(null, 39);
        fighter.moveId = 2;
        return 1;
    }

    private int updateJumpAttack() {
        FighterState fighter = this.player;
        if (this.readStance() == 0) {
            return 0;
        }
        fighter.aiState = 2;
        if (fighter.playerSide == 0) {
            fighter.moveVars[13] = 0;
            this.playHitSound(null, 39);
            fighter.moveId = 6;
            this.loadFrame(36, fighter.moveId);
            return 1;
        }
        int move = fighter.moveIndex;
        this.playHitSound(null, 37 + (move & 3));
        // Air attacks are offset by 3. For example, moveIndex 1 gives moveId 4, stored as a byte.
        move += 3;
        fighter.moveId = (byte) move;
        this.loadFrame(37, fighter.moveId);
        return 1;
    }

    private byte tryThrow2() {
        FighterState fighter = this.player;
        fighter.aiDelay = -32;
        fighter.stunFlag = 56;
        fighter.aiWeight = 56;
        fighter.hitFlag = 63;
        // A throw starts only while the moveVars[5] window is open. updateState2 counts that
        // window down once per tick that is not in hit-stop.
        if (this.checkCanAct() == 0 && fighter.moveVars[5] != 0 && this.tryThrow((byte) 0) != 0) {
            fighter.spriteImage = this.loadImageFrame(fighter.spriteImage, 40);
            if ((fighter.keysPressed & 0x1000) != 0) {
                this.aiTarget = 1;
            }
            // moveVars[7] fixes the throw direction: 0 while key bit 8 is held, otherwise 1.
            // updateThrow and updateDownCrouch negate the launch velocityX when it is non-zero.
            if ((fighter.keysHeld & 8) != 0) {
                fighter.moveVars[7] = 0;
            } else {
                fighter.moveVars[7] = 1;
            }
            fighter.action = 6;
            fighter.moveVars[1] = 0;
            fighter.step = 0;
            fighter.subStep = 0;
            fighter.grabbing = 1;
        }
        return 1;
    }

    private byte resetToStand() {
        FighterState fighter = this.player;
        this.accelStep = 0;
        fighter.moveId = 8;
        if (fighter == this.player1) {
            // updateStub is only called for player1.
            this.updateStub(fighter.fighterId, 0);
        }
        return 1;
    }

    private int updateMove() {
        int i = 0;
        FighterState fighter = this.player;
        // Bit 0x1000 overrides the whole tap sequence. tryThrow2 always returns 1, whether or not
        // it started a throw.
        if ((fighter.keysPressed & 0x1000) != 0) {
            fighter.moveVars[3] = 6;
            return this.tryThrow2();
        }
        // States 2 and 3 only advance, so each lasts one tick before state 4 is reached.
        switch (fighter.moveVars[1]) {
            case 0: {
                return this.updateStep0();
            }
            case 1: {
                return this.updateStep1();
            }
            case 2:
            case 3: {
                return this.advanceStep();
            }
            case 4: {
                return this.updateStep4();
            }
        }
        return 0;
    }

    /**
     * Tap-detection state machine, stored in moveVars[1]. State 0 waits for bit 2 in the previous
     * tick's keys, then moves to 1 and opens a 24-tick window in moveVars[3]. Any tick with no
     * previous keys at all drops back to 0.
     */
    private byte updateStep0() {
        int i = 0;
        FighterState fighter = this.player;
        int direction = fighter.keysPrevious & 15;
        short previousKeys = fighter.keysPrevious;
        if (previousKeys == 0) {
            return this.resetStep();
        }
        if ((previousKeys & 2) == 0) {
            return 0;
        }
        fighter.moveVars[2] = 6;
        fighter.moveVars[1]++;
        return this.armStep();
    }

    private byte updateStep1() {
        int[] masks = new int[]{1, 2, 1, 2, 8, 4, 8, 4};
        int i = 0;
        FighterState fighter = this.player;
        // The window counts down from the 24 set by armStep. When it runs out, the state is reset
        // and step 0 is re-run in the same tick, so a press on that tick can re-arm it at once.
        if (--fighter.moveVars[3] == 0) {
            this.resetStep();
            this.updateStep0();
            return 0;
        }
        int direction = fighter.keysPrevious & 15;
        if (direction == 0) {
            return 0;
        }
        // The low four direction bits must equal exactly 1. Bit 1 together with any other
        // direction bit does not count.
        if (direction != 1) {
            return 0;
        }
        // Jump to state 4 and zero moveVars[3], so countIdle counts up from 0. After 14 ticks with
        // no 0x70 key pressed or released, the sequence resets.
        fighter.moveVars[1] = 4;
        fighter.moveVars[3] = 0;
        return 1;
    }

    private byte advanceStep() {
        this.player.moveVars[1]++;
        return 0;
    }

    private byte updateStep4() {
        int i = 0;
        FighterState fighter = this.player;
        int keys = fighter.keysPressed & 0x70;
        if (keys != 0 || (keys = fighter.keysReleased & 0x70) != 0) {
            fighter.moveVars[4] = 1;
            return this.tryThrow2();
        }
        return this.countIdle();
    }

    private byte countIdle() {
        FighterState fighter = this.player;
        fighter.moveVars[3]++;
        // After the 14th idle tick the sequence returns to state 0.
        if (fighter.moveVars[3] >= 14) {
            return this.resetStep();
        }
        return 0;
    }

    private byte resetStep() {
        this.player.moveVars[1] = 0;
        return 0;
    }

    private byte armStep() {
        this.player.moveVars[3] = 24;
        return 1;
    }

    private void updateState2() {
        FighterState fighter = this.player;
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            return;
        }
        if (fighter.moveVars[5] != 0) {
            fighter.moveVars[5]--;
        }
        if (fighter.aiState == 0) {
            if (fighter.playerSide == 0) {
                this.updateCrouch();
            } else {
                this.updateAirA();
            }
        } else if (fighter.playerSide == 0) {
            this.updateAirB();
        } else {
            this.updateAirC();
        }
    }

    private void updateAnimA() {
        FighterState fighter = this.player;
        // Step 0 advances and loads the frame, then falls into the default return. The chain and
        // guard checks start on the next tick. Steps other than 0 and 1 do nothing.
        switch (fighter.step) {
            case 0: {
                ++fighter.step;
                this.applyAnim2();
            }
            default: {
                return;
            }
            case 1: 
        }
        this.updateGuard3();
    }

    private void updateGuard3() {
        FighterState fighter = this.player;
        if ((fighter.frameFlags & 0x8000) != 0) {
            if (fighter.frameAnimator.frameState[12] != 0) {
                this.enterHighGuard();
            } else {
                this.enterGuard();
            }
        }
        // Chaining needs three things: moveVars[13] set, a flagged frame (low byte of frameFlags),
        // and frameState[7] clear. It also needs a key that is held now but was not held last
        // tick, taken from the moveVars[14] mask. startIdle sets the mask to 16, and updateIdle's
        // second path sets it to 512.
        if (fighter.moveVars[13] != 0 && (fighter.frameFlags & 0xff) != 0 && fighter.frameAnimator.frameState[7] == 0 && (~fighter.keysPrevious & fighter.keysHeld & fighter.moveVars[14]) != 0) {
            if (this.chooseState() != 0) {
                this.enterKick();
            } else {
                this.playHitSound(null, 37 + (fighter.playerSide & 3));
                fighter.fighterState.hitState = 0;
                // moveVars[15] is a distance threshold. At or beyond it the move in moveVars[17]
                // is used, closer than it the one in moveVars[16]. startIdle zeroes all three, so
                // any non-negative distance picks moveVars[17].
                byte nextMove = fighter.opponentDistance >= fighter.moveVars[15] ? (byte) fighter.moveVars[17] : (byte) fighter.moveVars[16];
                fighter.moveId = nextMove;
                this.applyAnim2();
            }
        } else {
            this.stepSequence();
        }
    }

    private void applyAnim2() {
        short[] frameSets = new short[]{32, 33, 34, 35};
        FighterState fighter = this.player;
        // The index aiState*2 + playerSide is only valid for values 0 and 1 of each. For example,
        // aiState 1 with side 0 gives index 2, frame set 34. Any larger aiState overruns the
        // four-entry table.
        this.loadFrame(frameSets[fighter.aiState * 2 + fighter.playerSide], fighter.moveId);
    }

    private void updateCrouch() {
        FighterState fighter = this.player;
        switch (fighter.moveId) {
            default: {
                return;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                this.updateAnimA();
                return;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                this.updateKnockdown();
                return;
            }
            case 8: 
        }
        // moveId 8 falls through to a 60-tick countdown. The check (timer+1) % 10 tests the value
        // before the decrement, so the sound plays when it was 60, 50, 40, 30, 20 and 10. At the
        // tick where it reaches 0, enterGuard runs instead.
        if (fighter.step != 0) {
            if (--fighter.timer != 0) {
                if ((fighter.timer + 1) % 10 == 0) {
                    this.playHitSound(fighter, 60);
                }
                this.stepSequence();
            } else {
                this.enterGuard();
            }
        } else {
            ++fighter.step;
            fighter.timer = 60;
            this.loadFrame(32, fighter.moveId);
            this.countHit();
        }
    }

    private void updateKnockdown() {
        FighterState fighter = this.player;
        switch (fighter.step) {
            case 0: {
                ++fighter.step;
                // Facing comes from key bit 8 at the start of the move. The hit is then placed 119
                // units ahead on that side and aimed with facing^1.
                if ((fighter.keysHeld & 8) != 0) {
                    fighter.facing = 0;
                } else {
                    fighter.facing = 1;
                }
                this.loadFrame(32, fighter.moveId);
                if (fighter == this.player1) {
                    this.updateStub(fighter.fighterId, 0);
                }
                return;
            }
            case 1: {
                int i = 0;
                if ((fighter.frameFlags & 0xff) == 0) {
                    this.stepSequence();
                    return;
                }
                ++fighter.step;
                FighterState opponent = fighter.fighterState;
                // Both fighters freeze for 12 ticks. updateState2, updateThrow and updateSpecial3
                // consume hit-stop before doing anything else.
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                fighter.attackFacing = fighter.facing;
                int offset = fighter.facing == 0 ? 119 : -119;
                this.startAttack(0, fighter.facing ^ 1, 13, 2, offset, 0, 46);
                fighter.timer = 20;
                return;
            }
            case 2: {
                if (--fighter.timer != 0) {
                    return;
                }
                ++fighter.step;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 3: {
                // frameFlags is a short, so a negative value means bit 0x8000 is set. The move
                // keeps stepping until the frame marks its end.
                if (fighter.frameFlags >= 0) {
                    this.stepSequence();
                    return;
                }
                this.enterGuard();
            }
        }
    }

    private void updateAirA() {
        FighterState fighter = this.player;
        switch (fighter.moveId) {
            default: {
                return;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: {
                this.updateAnimA();
                return;
            }
            case 6: 
            case 7: 
        }
        this.updateKnockdown();
    }

    private void updateAirB() {
        FighterState fighter = this.player;
        this.updateAnimA();
    }

    private void updateAirC() {
        FighterState fighter = this.player;
        this.updateAnimA();
    }

    private void updateThrow() {
        FighterState fighter = this.player;
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            return;
        }
        switch (fighter.step) {
            case 0: {
                ++fighter.step;
                this.loadFrame(38, 0);
                this.countHit();
                if (fighter == this.player1) {
                    this.updateStub(fighter.fighterId, 0);
                }
                return;
            }
            case 1: {
                if ((fighter.frameFlags & 0xff) != 0) {
                    ++fighter.step;
                    fighter.airborne = 1;
                    fighter.velocityX = 256;
                    fighter.accelX = 0;
                    fighter.velocityY = 2048;
                    fighter.accelY = 72;
                    if (fighter.moveVars[7] != 0) {
                        fighter.velocityX = (short) (-fighter.velocityX);
                    }
                }
                this.stepSequence();
                return;
            }
            case 2: {
                this.decelerate(this.player);
                // Ground contact is only checked once velocityY has turned negative, so the
                // take-off tick cannot count as landing.
                if (fighter.velocityY >= 0) {
                    this.stepSequence();
                    return;
                }
                if (this.checkGround() == 0) {
                    if ((fighter.frameFlags & 0xff) != 0) {
                        // Clearing all flags makes the sound play once per flagged frame rather
                        // than on every tick of it.
                        fighter.frameFlags &= 0;
                        this.playHitSound(fighter, 38);
                    }
                    this.stepSequence();
                    return;
                }
                ++fighter.step;
                this.loadFrame(38, 1);
                return;
            }
            case 3: {
                ++fighter.step;
                FighterState opponent = fighter.fighterState;
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                // The second launch uses 640 horizontally and 768 vertically. It is mirrored by
                // facing rather than by moveVars[7].
                this.startAttack(1, fighter.facing, 16, fighter.moveVars[4], 0, 0, 46);
                fighter.velocityX = 640;
                fighter.velocityY = 768;
                fighter.accelX = 0;
                fighter.accelY = 72;
                if (fighter.facing != 0) {
                    fighter.velocityX = (short) (-fighter.velocityX);
                }
                return;
            }
            case 4: {
                ++fighter.step;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 5: {
                this.decelerate(this.player);
                if (fighter.velocityY < 0 && this.checkGround() != 0) {
                    this.enterThrow();
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private void updateSpecial3() {
        FighterState fighter = this.player;
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            return;
        }
        if (fighter.knockedDown != 0) {
            this.updateDownState();
            return;
        }
        if (fighter.aiState == 0) {
            this.updateGround();
        } else {
            this.updateAir();
        }
    }

    private void updateGround() {
        if (this.player.playerSide == 0) {
            this.updateGroundStand();
        } else {
            this.updateGroundCrouch();
        }
    }

    private void updateGroundStand() {
        FighterState fighter = this.player;
        switch (fighter.step) {
            case 0: {
                if (fighter.inThrowRange != 0 && this.chooseAttack() != 0) {
                    // In range, the sequence jumps straight from step 0 to step 4, skipping steps
                    // 1 to 3.
                    fighter.step = 4;
                    fighter.facing = (byte) (fighter.opponentSide ^ 1);
                    fighter.moveId = 6;
                    this.loadFrame(32, 6);
                    if (fighter == this.player1) {
                        this.updateStub(fighter.fighterId, 0);
                    }
                    return;
                }
                ++fighter.step;
                fighter.moveVars[9] = 2;
                fighter.moveVars[10] = 2;
                fighter.moveVars[11] = 0;
                fighter.moveVars[12] = 0;
                this.playHitSound(null, 38);
                this.chooseAnim();
                return;
            }
            case 1: {
                this.updateHitCheck2();
                return;
            }
            case 4: {
                int i = 0;
                if ((fighter.frameFlags & 0xff) == 0) {
                    this.stepSequence();
                    return;
                }
                ++fighter.step;
                FighterState opponent = fighter.fighterState;
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                fighter.attackFacing = fighter.facing;
                int offset = fighter.facing == 0 ? 119 : -119;
                this.startAttack(0, fighter.facing ^ 1, 13, 2, offset, 0, 46);
                fighter.timer = 20;
                return;
            }
            case 5: {
                if (--fighter.timer != 0) {
                    return;
                }
                ++fighter.step;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 6: {
                if (fighter.frameFlags >= 0) {
                    this.stepSequence();
                    return;
                }
                this.enterStandIdle();
            }
        }
    }

    private void updateGroundCrouch() {
        FighterState fighter = this.player;
        switch (fighter.step) {
            default: {
                return;
            }
            case 0: {
                ++fighter.step;
                fighter.moveVars[9] = 4;
                fighter.moveVars[10] = 4;
                fighter.moveVars[11] = 0;
                fighter.moveVars[12] = 56;
                this.playHitSound(null, 39);
                this.chooseAnim();
                return;
            }
            // Step 1 falls out of the switch into the hit check. Steps above 1 do nothing.
            case 1: 
        }
        this.updateHitCheck2();
    }

    private void updateAir() {
        FighterState fighter = this.player;
        if (fighter.playerSide == 0) {
            fighter.moveIndex = 0;
            this.updateAirIdle();
        } else {
            switch (fighter.step) {
                case 0: {
                    ++fighter.step;
                    fighter.moveIndex = 2;
                    fighter.moveVars[9] = 2;
                    fighter.moveVars[10] = 2;
                    if (fighter.moveIndex == 0) {
                        fighter.moveVars[11] = 1;
                    } else {
                        fighter.moveVars[11] = 0;
                    }
                    fighter.moveVars[12] = 0;
                    this.playHitSound(null, 37 + (fighter.moveIndex & 3));
                    this.chooseAnim();
                    return;
                }
                case 1: {
                    this.updateHitCheck2();
                }
            }
        }
    }

    private void updateAirIdle() {
        FighterState fighter = this.player;
        if (fighter.step == 0) {
            ++fighter.step;
            fighter.moveVars[9] = 0;
            fighter.moveVars[10] = 0;
            fighter.moveVars[11] = 1;
            fighter.moveVars[12] = 0;
            this.playHitSound(null, 37);
            this.chooseAnim();
        } else {
            this.updateHitCheck2();
        }
    }

    private void updateHitCheck2() {
        FighterState fighter = this.player;
        if ((fighter.frameFlags & 0x8000) != 0) {
            this.enterGuard2();
            return;
        }
        if ((fighter.frameFlags & 0xff) != 0 && fighter.moveVars[11] != 0 && this.tryUseBoost() != 0) {
            if (this.chooseAttackState() != 0) {
                this.runAttackState();
            } else {
                this.playHitSound(null, 37 + (fighter.moveIndex & 3));
                this.chooseAnim();
            }
            return;
        }
        this.stepSequence();
    }

    private byte setupIdleState2() {
        FighterState fighter = this.player;
        int i = 0;
        if (fighter.playerSide == 0) {
            fighter.moveIndex = 2;
            fighter.moveId = 6;
            this.loadFrame(36, fighter.moveId);
            this.playHitSound(null, 39);
        } else {
            fighter.moveIndex = 1;
            fighter.moveId = 4;
            this.loadFrame(37, 4);
            this.playHitSound(null, 38);
        }
        return 1;
    }

    private void updateDownState() {
        if (this.player.playerSide != 0) {
            this.updateDownCrouch();
        } else {
            this.updateDownStand();
        }
    }

    private void updateDownStand() {
        FighterState fighter = this.player;
        if (fighter.step == 0) {
            ++fighter.step;
            fighter.timer = 60;
            fighter.moveId = 8;
            this.loadFrame(32, 8);
            this.countHit();
            if (fighter == this.player1) {
                this.updateStub(fighter.fighterId, 0);
            }
            return;
        }
        // The same 60-tick countdown as updateCrouch, with sound 37 on every tenth tick. The
        // fighter returns to stand idle when it ends.
        if (--fighter.timer == 0) {
            this.enterStandIdle();
        } else {
            if ((fighter.timer + 1) % 10 == 0) {
                this.playHitSound(fighter, 37);
            }
            this.stepSequence();
        }
    }

    private void updateDownCrouch() {
        FighterState fighter = this.player;
        switch (fighter.step) {
            case 0: {
                fighter.moveVars[4] = 1;
                fighter.aiDelay = -37;
                fighter.stunFlag = 53;
                fighter.aiWeight = 37;
                fighter.hitFlag = 16;
                // A failed throw check sends the fighter to guard, and step stays 0.
                if (this.tryThrow((byte) 0) == 0) {
                    this.enterGuard2();
                    return;
                }
                ++fighter.step;
                this.loadFrame(38, 0);
                if (fighter != this.player1) return;
                this.updateStub(fighter.fighterId, 0);
                return;
            }
            case 1: {
                if ((fighter.frameFlags & 0xff) != 0) {
                    ++fighter.step;
                    fighter.airborne = 1;
                    fighter.velocityX = 256;
                    fighter.accelX = 0;
                    fighter.velocityY = 2048;
                    fighter.accelY = 72;
                    if (fighter.moveVars[7] != 0) {
                        fighter.velocityX = (short) (-fighter.velocityX);
                    }
                }
                // The tick that launches also consumes the frame flag and plays the sound. The
                // return then skips stepSequence for that tick.
                if ((fighter.frameFlags & 0xff) != 0) {
                    fighter.frameFlags = (short) 0;
                    this.playHitSound(fighter, 38);
                    return;
                }
                this.stepSequence();
                return;
            }
            case 2: {
                this.decelerate(fighter);
                if (this.checkGround() != 0 && fighter.velocityY < 0) {
                    ++fighter.step;
                    this.loadFrame(38, 1);
                    return;
                }
                if ((fighter.frameFlags & 0xff) != 0) {
                    fighter.frameFlags = (short) 0;
                    this.playHitSound(fighter, 38);
                    return;
                }
                this.stepSequence();
                return;
            }
            case 3: {
                ++fighter.step;
                FighterState opponent = fighter.fighterState;
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                this.vibrate2(10);
                this.startAttack(1, fighter.facing, 144, fighter.moveVars[4], 0, 0, 46);
                fighter.velocityX = 640;
                fighter.velocityY = 768;
                fighter.accelX = 0;
                fighter.accelY = 72;
                if (fighter.facing == 0) return;
                fighter.velocityX = (short) (-fighter.velocityX);
                return;
            }
            case 4: {
                ++fighter.step;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 5: {
                this.decelerate(fighter);
                if (fighter.velocityY < 0 && this.checkGround() != 0) {
                    this.finishDownAttack();
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private void chooseAnim() {
        FighterState fighter = this.player;
        // A distance under moveVars[12] picks moveVars[9], otherwise moveVars[10]. In the ground
        // stand and air setups the threshold is 0, so any non-negative distance takes
        // moveVars[10].
        byte nextMove = fighter.opponentDistance < fighter.moveVars[12] ? (byte) fighter.moveVars[9] : (byte) fighter.moveVars[10];
        fighter.moveId = nextMove;
        short[] frameSets = new short[]{32, 33, 34, 35};
        int frameSet = fighter.aiState * 2 + fighter.playerSide;
        this.loadFrame(frameSets[frameSet], fighter.moveId);
    }

    private void resetHitboxes() {
        this.loadFighterData(7);
        this.runSequence(7);
    }

    private int readInput() {
        FighterState fighter = this.player;
        // Side effect: keysHeld is copied into hitFlag. tryThrowCheck reads it from there, so
        // readInput must run before it. The return value is only the pressed bits in 0x3f0.
        this.hitFlag = fighter.keysHeld;
        return fighter.keysPressed & 0x3f0;
    }

    private int tryStandMove() {
        FighterState fighter = this.player;
        this.player.moveVars[7] = 1;
        if (this.readInput() == 0) {
            return 0;
        }
        // aiState is cleared before setStandMove, so the aiState check inside tryThrowCheck passes
        // on this path.
        fighter.aiState = 0;
        this.readStance();
        return this.setStandMove();
    }

    private int setStandMove() {
        FighterState fighter = this.player;
        if (this.tryThrowCheck() != 0) {
            return this.setupIdleState();
        }
        // Even ids are used for side 0. For side 1 the id is doubled and 2 is added; for example
        // moveIndex 1 gives 2, then 4, then 6.
        fighter.moveId = (byte) (fighter.moveIndex * 2);
        if (fighter.playerSide != 0) {
            fighter.moveId += fighter.moveId;
            fighter.moveId += 2;
            fighter.aiState = 0;
        } else {
            fighter.aiState = 0;
        }
        return 1;
    }

    private int tryCrouchMove() {
        FighterState fighter = this.player;
        this.player.moveVars[7] = 1;
        if (this.readInput() == 0) {
            return 0;
        }
        this.readStance();
        fighter.aiState = 1;
        return this.setCrouchMove();
    }

    private int setCrouchMove() {
        FighterState fighter = this.player;
        // Crouch moves use odd ids. For example, moveIndex 1 gives 3.
        fighter.moveId = (byte) (fighter.moveIndex * 2);
        fighter.moveId++;
        fighter.aiState = 1;
        return 1;
    }

    private byte tryThrowCheck() {
        FighterState fighter = this.player;
        if (fighter.throwMode != 0) {
            // This masks hitFlag in place with 0xc, so the stored held keys lose every other bit.
            // With throwMode set, one of those two bits must be held.
            if ((this.hitFlag &= 0xc) == 0) {
                return 0;
            }
        } else {
            if (fighter.inThrowRange == 0) {
                return 0;
            }
            if (fighter.aiState != 0) {
                return 0;
            }
        }
        if (fighter.playerSide != 0) {
            return 0;
        }
        int i = 4;
        fighter.aiDelay = -28;
        fighter.stunFlag = 53;
        fighter.aiWeight = 28;
        fighter.hitFlag = 16;
        if (fighter.throwMode == 0) {
            byte fighterId = fighter.fighterId;
        }
        if (this.tryThrow((byte) 0) == 0) {
            return 0;
        }
        // aiState 3 is set only for the range-based throw. applyAnim2 and chooseAnim must not run
        // while aiState is 3.
        if (fighter.throwMode == 0) {
            fighter.aiState = 3;
            fighter.moveId = 1;
        }
        return 1;
    }

}
