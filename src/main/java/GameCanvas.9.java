import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int tickCount = 0;
    int scrollY = 0;
    int[][] tileMap;
    int frameCount = 0;
    byte[][] resourceData;
    int counter = 0;
    int timer = 0;
    int phase = 0;
    int index = 0;
    int comboCount3 = 0;
    int lastKey = 0;
    int bonus = 0;
    int menuIndex = 0;
    int viewWidth;
    Image offscreenImage;
    Image backgroundImage;
    Graphics graphics;
    Runtime runtime = Runtime.getRuntime();
    byte bonusFlag;
    int cooldown;
    byte stateFlagA;
    byte flagA;
    byte attackFlags;
    byte actionState2;
    byte roundState;
    String message;
    int cursorFrame;
    int activeSlot;
    short lastMove;
    short stateCounters;
    short comboTimer;
    short inputMask;
    byte activeSide = 0;
    byte menuState;
    int comboCount;
    int difficulty;
    byte soundFlag;
    byte vibrateFlag;
    byte pauseFlag;
    byte demoFlag;
    byte jumpFlag;
    byte hitFlag2;
    byte animPhase;
    byte aiTarget;
    Random rng = new Random();
    int roundFlag;
    int bannerY;
    String statusText = "";
    int[][] scoreTable = new int[2][6];
    int[][] comboTable = new int[16][2];
    int[] keyCodes;
    int hasTarget;
    FighterState player1 = new FighterState(this);
    FighterState player2 = new FighterState(this);
    FighterState activeActor;
    short boxRight = 0;
    short boxBottom = 0;
    short boxLeft = 0;
    short boxTop = 0;
    short offsetX = 0;
    short offsetY = 0;
    short attackDelay = 0;
    short distance = 0;
    int roundTimer = 0;
    byte blockFlag = 0;
    short bonusCounter = 0;
    short[][][] attackFrames;
    short[][][] attackFramesAlt;
    SpriteFrame[][] spriteFrames;
    byte[] damageTable;
    byte[] scaledDamageTable;
    int[] palXin;
    int[] timerMaskAlt;
    int animSpeed = 50;
    byte[] dxTable = {1, -1, 2, 0, 1, 0, 0, -2, 0, 1, -1, -2, 0, 0, 2, 0, 3, -3, -1, 0, 0, 1, 0, 1, -1, 0, -2, 2, -2, 2, 0,
            -1};
    byte[] scoreValues = {1, 1, 1, 2, 2, 14, 15, 15, 3, 3, 1, 3, 3, 4, 4, 16, 5};
    byte[] specialScoreValues = {5, 5, 17, 17};
    int animOffset;
    int lastTickTime;
    int startTime = (int) System.currentTimeMillis();
    int elapsedTime;
    int lastSide = 0;
    int shakeTimer = 0;
    int flashTimer = 0;
    int fadeLevel = 0;
    int aiCounter;
    byte soundEnabled;
    byte vibrationEnabled;
    int bestScore = 0;

    private void resolveCollision() {
        this.blockFlag = 0;
        if (this.player1.inPlay == 0 || this.player2.inPlay == 0) {
            return;
        }
        byte[] firstBox = this.getFrameBoxes(this.player1);
        if (firstBox == null) {
            return;
        }
        byte[] secondBox = this.getFrameBoxes(this.player2);
        if (secondBox == null) {
            return;
        }
        // character 9 has a wider body box
        if (this.player2.characterId == 9) {
            // This adds 24 to the box array held in player2.collisionBoxes, not to a copy. Every
            // path after the overlap test subtracts it again; otherwise the stored width would
            // grow by 24 each frame.
            secondBox[2] += 24;
        }
        if (this.checkBoxOverlap(this.player1, this.player2, firstBox, secondBox) == 0) {
            if (this.player2.characterId == 9) {
                secondBox[2] -= 24;
            }
            return;
        }
        if (this.player2.characterId == 9) {
            secondBox[2] -= 24;
        }
        if (this.attackDelay != 0) {
            this.blockFlag = 1;
        }
        // The unsigned test is true when attackDelay lies outside -8..8. Together with the sign
        // check, depths below -8 clamp to -8 (for example -13 becomes -8), while positive depths
        // pass unchanged.
        int sideOffset = (this.attackDelay + 8 & 0xffff) > 16 && this.attackDelay < 0 ? -8 : this.attackDelay;
        // Only when someone is airborne does the push depend on push/knock direction. Two grounded
        // fighters always split the overlap evenly.
        if ((this.player1.airborne | this.player2.airborne) != 0) {
            if (this.player2.pushDirection == 0 && this.player2.knockDirection == 0) {
                if (this.player1.pushDirection == 0 && this.player1.knockDirection == 0) {
                    if ((this.player1.airborne & this.player2.airborne) != 0) {
                        if (this.player1.pushResist != 0 && this.player2.pushResist != 0) {
                            this.moveFightersEvenly();
                        } else {
                            this.moveBothFighters(sideOffset);
                        }
                    } else {
                        this.moveBothFighters(sideOffset);
                    }
                } else {
                    // player1 is being pushed or knocked, so only player2 is moved. The offset's
                    // sign is made non-negative when player1's direction is 1 and non-positive
                    // otherwise (zero stays zero).
                    int firstFacing = this.getFacing(this.player1);
                    if (this.player2.pushDirection == 0 && this.player2.knockDirection == 0) {
                        if (firstFacing == 1 && sideOffset < 0 || firstFacing != 1 && sideOffset >= 0) {
                            sideOffset = -sideOffset;
                        }
                        this.moveSecondFighter(sideOffset);
                    } else {
                        int secondFacing = this.getFacing(this.player2);
                        if (firstFacing == secondFacing) {
                            this.separateFighters(secondFacing, sideOffset);
                        }
                    }
                }
            } else {
                int secondFacing = this.getFacing(this.player2);
                if (this.player1.pushDirection == 0 && this.player1.knockDirection == 0) {
                    // moveFirstFighter applies the offset through subHigh16 rather than addHigh16,
                    // so this sign test mirrors the one used for player2.
                    if (secondFacing == 1 && sideOffset >= 0 || secondFacing != 1 && sideOffset < 0) {
                        sideOffset = -sideOffset;
                    }
                    this.moveFirstFighter(sideOffset);
                } else {
                    int firstFacing = this.getFacing(this.player1);
                    if (secondFacing == firstFacing) {
                        this.separateFighters(firstFacing, sideOffset);
                    }
                }
            }
        } else {
            this.moveFightersEvenly();
        }
    }

    private int getFacing(FighterState fighter) {
        if (fighter.pushDirection != 0) {
            return fighter.pushDirection;
        }
        return fighter.knockDirection;
    }

    private byte[] getFrameBoxes(FighterState fighter) {
        // frameState[8] of 0 means no box, so entry 0 of collisionBoxes is never used.
        if (fighter.frameAnimator.frameState[8] == 0 || fighter.collisionBoxes == null) {
            return null;
        }
        return fighter.collisionBoxes[fighter.frameAnimator.frameState[8]];
    }

    private byte checkBoxOverlap(FighterState first, FighterState second, byte[] firstBox, byte[] secondBox) {
        return this.computeOverlap(first, second, firstBox, secondBox, firstBox[0]);
    }

    /**
     * reach replaces firstBox[0] as player1's horizontal offset. Offsets are mirrored when facing
     * left, and character 9 is shifted a further 24 in its facing direction.
     */
    private byte computeOverlap(FighterState first, FighterState second, byte[] firstBox, byte[] secondBox, int reach) {
        if (first.facingLeft != 0) {
            this.boxRight = (short) (this.highWord(first.posX) - reach);
            if (first.characterId == 9) {
                this.boxRight -= 24;
            }
        } else {
            this.boxRight = (short) (this.highWord(first.posX) + reach);
            if (first.characterId == 9) {
                this.boxRight += 24;
            }
        }
        if (second.facingLeft != 0) {
            this.boxLeft = (short) (this.highWord(second.posX) - secondBox[0]);
            if (second.characterId == 9) {
                this.boxLeft -= 24;
            }
        } else {
            this.boxLeft = (short) (this.highWord(second.posX) + secondBox[0]);
            if (second.characterId == 9) {
                this.boxLeft += 24;
            }
        }
        int totalWidth = firstBox[2] + secondBox[2];
        int dist = this.boxRight - this.boxLeft;
        // Single unsigned range test: passes only while -totalWidth <= dist <= totalWidth. With
        // totalWidth 20, dist -20..20 gives 0..40, while dist -21 becomes 65535 and is rejected.
        if ((totalWidth * 2 & 0xffff) < (dist + totalWidth & 0xffff)) {
            return 0;
        }
        // Signed overlap depth, left in attackDelay for the caller. With totalWidth 20: dist -5
        // gives 15 and dist 5 gives -15. It is only updated when the horizontal test passes.
        if (dist < 0) {
            this.attackDelay = (short) (dist + totalWidth);
        } else {
            this.attackDelay = (short) (dist - totalWidth);
        }
        // boxBottom, boxTop and distance are fields written as side effects. distance is only set
        // when both axes overlap.
        this.boxBottom = (short) (firstBox[1] + this.highWord(first.posY));
        this.boxTop = (short) (secondBox[1] + this.highWord(second.posY));
        int totalHeight = firstBox[3] + secondBox[3];
        int heightDist = this.boxBottom - this.boxTop;
        if ((totalHeight * 2 & 0xffff) < (heightDist + totalHeight & 0xffff)) {
            return 0;
        }
        if (heightDist < 0) {
            this.distance = (short) (heightDist + totalHeight);
        } else {
            this.distance = (short) (heightDist - totalHeight);
        }
        return 1;
    }

    private void separateFighters(int facingId, int offset) {
        if (this.highWord(this.player1.posX) < this.highWord(this.player2.posY)) {
            if (facingId == 1 && offset < 0 || facingId != 1 && offset >= 0) {
                offset = -offset;
            }
            this.moveSecondFighter(offset);
        } else {
            if (facingId == 1 && offset >= 0 || facingId != 1 && offset < 0) {
                offset = -offset;
            }
            this.moveFirstFighter(offset);
        }
    }

    private void moveFirstFighter(int offset) {
        this.player1.posX = this.subHigh16(this.player1.posX, offset);
        if (this.attackDelay < 0) {
            this.player1.pushedSide = 0;
            this.player2.pushedSide = 1;
        } else {
            this.player1.pushedSide = 1;
            this.player2.pushedSide = 0;
        }
    }

    private void moveBothFighters(int offset) {
        // An arithmetic shift rounds toward negative infinity: 7 gives 3 each, but -7 gives -4
        // each, moving 8 in total.
        int half = offset >> 1;
        this.player1.posX = this.subHigh16(this.player1.posX, half);
        this.player2.posX = this.addHigh16(this.player2.posX, half);
        this.updateFacing(half);
    }

    private void moveSecondFighter(int offset) {
        this.player2.posX = this.addHigh16(this.player2.posX, offset);
        this.updateFacing(offset);
    }

    private void updateFacing(int facingValue) {
        // Only the low 8 bits decide the side, so offsets outside -128..127 can be read with the
        // opposite sign.
        if ((byte) facingValue < 0) {
            this.player1.pushedSide = 1;
            this.player2.pushedSide = 0;
        } else {
            this.player1.pushedSide = 0;
            this.player2.pushedSide = 1;
        }
    }

    private void moveFightersEvenly() {
        // Splits the depth into halves plus the odd pixel, keeping the sign. attackDelay -7 gives
        // hiWord -3 and loWord -1, so the two fighters move -4 and -3 between them, totalling 7.
        int abs = this.attackDelay < 0 ? -this.attackDelay : this.attackDelay;
        int loWord = abs & 1;
        int hiWord = abs >> 1;
        if (this.attackDelay < 0) {
            hiWord = -hiWord;
            loWord = -loWord;
        }
        int speedA = 0;
        int speedB = 0;
        // relSpeed is the magnitude of the integer part of the velocity, negated when the full
        // value is negative. On a tie, player2 takes the odd pixel.
        int relSpeedA = (short) (this.player1.velocityX >> 16);
        speedA = this.player1.velocityX & ~0xffff;
        if (speedA < 0) {
            relSpeedA = -relSpeedA;
        }
        int relSpeedB = (short) (this.player2.velocityX >> 16);
        speedB = this.player2.velocityX & ~0xffff;
        if (speedB < 0) {
            relSpeedB = -relSpeedB;
        }
        // the faster fighter takes the odd pixel
        if ((relSpeedA & 0xffff) > (relSpeedB & 0xffff)) {
            this.player1.posX = this.subHigh16(this.player1.posX, hiWord + loWord);
            this.player2.posX = this.addHigh16(this.player2.posX, hiWord);
        } else {
            this.player1.posX = this.subHigh16(this.player1.posX, hiWord);
            this.player2.posX = this.addHigh16(this.player2.posX, hiWord + loWord);
        }
        // When the depth is 1 or -1, hiWord is 0, so pushedSide is set as for a non-negative push.
        this.updateFacing(hiWord);
    }

    private void updateIdleState(FighterState fighter) {
        if (fighter.recoveryTimer != 0) {
            --fighter.recoveryTimer;
        }
        if (this.highWord(fighter.posY) == 40 && (fighter.stanceBits & 1) == 0 && ((fighter.stanceBits & 0xf) == 0 || (fighter.stanceBits & 2) != 0 || (fighter.stanceBits & 0xc) == 0 || (fighter.knockDirection | fighter.pushDirection) != 0)) {
            if (fighter.idleTimer != 0) {
                --fighter.idleTimer;
            }
            if (fighter.idleTimer == 0) {
                fighter.idleAnim = 1;
                fighter.idleTimer = (short) (60 + 20 * (this.rng.nextInt() % 6));
            }
        } else {
            fighter.idleAnim = 0;
            fighter.idleTimer = 0;
        }
    }

    private void computeRelativeSide() {
        this.flagA = 0;
        if (this.player1.inPlay == 0 || this.player2.inPlay == 0) {
            this.hitFlag2 = this.flagA;
            return;
        }
        // When both frameFlags are equal, last frame's result, kept in hitFlag2, is reused.
        if (this.player1.frameAnimator.frameFlags == this.player2.frameAnimator.frameFlags) {
            this.flagA = this.hitFlag2;
            return;
        }
        if (this.player1.frameAnimator.frameFlags < this.player2.frameAnimator.frameFlags) {
            this.flagA = 1;
        }
        this.hitFlag2 = this.flagA;
    }

    private void updateFacingIfApart() {
        // Unsigned test for the fighters being more than 24 apart: dx -25 wraps to 65535. Within
        // that band, the previous turnSide is kept.
        if ((this.highWord(this.player2.posX) - this.highWord(this.player1.posX) + 12 + 12 & 0xffff) > 48) {
            if (this.highWord(this.player2.posX) < this.highWord(this.player1.posX)) {
                this.player1.turnSide = 0;
                this.player2.turnSide = 1;
            } else {
                this.player1.turnSide = 1;
                this.player2.turnSide = 0;
            }
        }
    }

    private void updateFighterBoxes() {
        // These velocities are 16.16 differences from the previous frame. moveFightersEvenly
        // compares them, so they need prevX and prevY from the previous frame.
        this.player1.velocityX = this.player1.posX - this.player1.prevX;
        this.player1.velocityY = this.player1.posY - this.player1.prevY;
        this.player2.velocityX = this.player2.posX - this.player2.prevX;
        this.player2.velocityY = this.player2.posY - this.player2.prevY;
    }

    private void updateDistances() {
        int dy = (short) (this.highWord(this.player2.posY) - this.highWord(this.player1.posY));
        if (dy < 0) {
            dy *= -1;
        }
        this.player1.verticalDistance = (short) dy;
        this.player2.verticalDistance = (short) dy;
        this.updatePushback(this.player1, this.player2);
        this.updatePushback(this.player2, this.player1);
    }

    private void updatePushback(FighterState first, FighterState second) {
        int n = this.highWord(second.posX) - this.highWord(first.posX);
        if (n < 0) {
            n = -n;
        }
        // The gap is measured to the opponent's push edge and floored at 0. pickAttackSlot
        // requires it to exceed 30.
        n -= second.pushHalfWidth;
        if (n < 0) {
            n = 0;
        }
        first.horizontalGap = (short) n;
        if (first.characterId == 9) {
            first.horizontalGap += 16;
        }
    }

    private byte checkCanAct() {
        // Returns 0 only for a grounded player-controlled actor that passes every check in
        // checkCounterWindow2.
        FighterState actor = this.activeActor;
        if (actor.playerControlled != 0 && actor.airborne == 0) {
            return this.checkCounterWindow2();
        }
        return 1;
    }

    private byte checkCounterWindow2() {
        FighterState actor = this.activeActor;
        if (this.stateFlagA != 0 || this.pauseFlag != 0 || this.jumpFlag != 0 || actor.actionState == 6) {
            return 1;
        }
        if (actor.actionState == 7 || actor.actionState == 10) {
            // As a side effect, states 7 and 10 request a guard before reporting busy.
            actor.guardRequest = 1;
            return 1;
        }
        if (actor.health != actor.healthShown || actor.hitStun != 0) {
            return 1;
        }
        if ((actor.inputBits & 0x7000) != 0) {
            this.aiTarget = 1;
        }
        return 0;
    }

    private byte chooseAttack() {
        int mask = 0x3f0 & this.activeActor.inputBits;
        if (mask != 0) {
            return this.pickAttackSlot(mask);
        }
        return 0;
    }

    private byte pickAttackSlot(int mask) {
        // Each entry is one bit of 0x3f0. The loop always ends because mask holds at least one of
        // these bits, checked just below.
        short[] bitMasks = new short[]{16, 32, 64, 128, 256, 512};
        FighterState actor = this.activeActor;
        if ((mask & 0x3f0) == 0) {
            return 0;
        }
        byte slot = 0;
        byte animIndex = 0;
        // Starts the scan at slot 3 when that key is just pressed, a low button (0x70) and a high
        // button (0x380) are both held, and the gap exceeds 30. The scan can then only find 0x380
        // bits, which the condition guarantees.
        if (this.isJustPressed(this.comboTable[15][1]) != 0 && (mask & 0x70) != 0 && (mask & 0x380) != 0 && actor.horizontalGap > 30) {
            slot = 3;
        }
        actor.altAttack = 0;
        // slots from 3 on are the alternate attack set, numbered from 0 again
        while (true) {
            if (slot == 3) {
                animIndex = 0;
                actor.altAttack = 1;
            }
            if ((mask & bitMasks[slot]) != 0) {
                actor.attackSlot = animIndex;
                return 1;
            }
            slot++;
            animIndex++;
        }
    }

    private void applyAttackFrame() {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        short[][] attackFrames = target.playerIndex != 0 ? this.attackFramesAlt[actor.characterId] : this.attackFrames[actor.characterId];
        short[] boxVals = attackFrames[target.frameAnimator.frameState[10]];
        if (target.facingLeft != 0) {
            actor.posX = this.setHigh16(actor.posX, this.highWord(target.posX) - boxVals[0]);
        } else {
            actor.posX = this.setHigh16(actor.posX, this.highWord(target.posX) + boxVals[0]);
        }
        actor.posY = this.setHigh16(actor.posY, this.highWord(target.posY) + boxVals[1]);
        // Bit 7 of boxVals[2] flips the side flag and bit 0 flips facing, both relative to the
        // target.
        this.flagA = (byte) ((boxVals[2] & 0x80) >> 7 ^ actor.playerIndex ^ 1);
        actor.facingLeft = (byte) (boxVals[2] & 1 ^ target.facingLeft);
        this.loadFrame(31, boxVals[3]);
    }

    private byte tryThrow(byte bypassGrab) {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        if (actor.recoveryTimer != 0 || actor.playerControlled == 0 && this.attackFlags != 0 || this.lastMove == 14 || actor.hitStun != 0 || actor.health < 0 || actor.health != actor.healthShown) {
            return 0;
        }
        // The target must have at least one of frameState[3..6] set, or it cannot be grabbed.
        if (target.hitStun != 0 || target.health < 0 || target.health != target.healthShown || target.inPlay == 0 || target.actionState == 10 || target.actionState == 7 && target.recovering == 0 || bypassGrab == 0 && target.airborne != 0 || target.throwImmune != 0 || target.frameAnimator.frameState[3] == 0 && target.frameAnimator.frameState[4] == 0 && target.frameAnimator.frameState[5] == 0 && target.frameAnimator.frameState[6] == 0 || target.invulnerable != 0 || target.stunned != 0) {
            return 0;
        }
        if (this.checkThrowRange() == 0) {
            return 0;
        }
        target.guardHeld = 0;
        target.counterState = 0;
        actor.throwRole = 1;
        target.throwRole = -1;
        actor.throwTimer = 0;
        target.throwTimer = 0;
        target.savedRecovering = target.recovering;
        target.recovering = 0;
        // Marks the thrower's side. checkCounterWindow2 treats any nonzero value as busy until
        // endAttack clears it.
        this.jumpFlag = (byte) (1 << actor.playerIndex);
        this.comboTimer += 2;
        this.resetMoveState();
        return 1;
    }

    private byte checkThrowRange() {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        int ox = actor.throwOffsetX;
        if (actor.facingLeft != 0) {
            ox *= -1;
        }
        int dx = ox + (this.highWord(actor.posX) - this.highWord(target.posX));
        int totalW = actor.throwHalfWidth + target.grabHalfWidth;
        if ((totalW * 2 & 0xffff) < (dx + totalW & 0xffff)) {
            return 0;
        }
        int dy = this.highWord(actor.posY) + actor.throwOffsetY - (this.highWord(target.posY) + target.grabOffsetY);
        // The vertical window uses only the thrower's half height; the target contributes only its
        // grab offset.
        short totalH = actor.throwHalfHeight;
        if ((totalH * 2 & 0xffff) < (dy + totalH & 0xffff)) {
            return 0;
        }
        return 1;
    }

    private void startAttack(int v1, int v2, int attackIndex, int effectType, int effectX, int effectY, int soundType) {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        target.hitReaction = (byte) v1;
        target.hitLevel = (byte) v2;
        this.spawnEffect(effectType, effectX, effectY);
        int soundIdx = soundType & 0xff;
        this.playHitSound(target, soundIdx);
        if (this.actionState2 == 0 && this.pauseFlag == 0) {
            // health and healthShown drop together. Nothing is dealt while actionState2 or
            // pauseFlag is set.
            int damage = this.calcHitDamage(attackIndex);
            this.addScore((byte) this.bonusCounter, actor.playerIndex);
            target.health -= damage;
            target.healthShown -= damage;
            if (target.healthShown < 0) {
                this.cooldown = 180;
            }
        }
        this.resetAttackState();
        if (v1 == 1 && target.characterId == 9) {
            if ((target.facingLeft & 1) != 0) {
                // 1572864 is 24 << 16, which is 24 in the integer half of the 16.16 position. This
                // matches the 24-pixel widening used for character 9.
                target.posX += 1572864;
            } else {
                target.posX -= 1572864;
            }
        }
    }

    private void resetAttackState() {
        FighterState target = this.activeActor.opponent;
        target.actionState = 10;
        target.animFrame = 0;
        target.animTick = 0;
        // savedRecovering is set by tryThrow. A target that was recovering when grabbed gains no
        // dizzy points.
        byte saved = target.savedRecovering;
        target.savedRecovering = 0;
        if (saved == 0) {
            if (target.dizzied == 0) {
                // The & 0x1f index fits the 32-entry dxTable, so each hit adds 7..13 points;
                // reaching 30 dizzies. An already dizzied target is reset with points at 0.
                target.dizzyPoints += 10 + this.dxTable[this.rng.nextInt() & 0x1f];
                target.dizzyTimer += 100;
                if (target.dizzyPoints < 30) {
                    this.endAttack();
                    return;
                }
            }
            target.dizzied = 1;
            target.dizzyPoints = 0;
            target.dizzyTimer = 0;
        }
        this.endAttack();
    }

    private void endAttack() {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        this.animPhase = 28;
        this.jumpFlag = 0;
        actor.throwRole = 0;
        target.throwRole = 0;
        target.throwTimer = 0;
    }

    private void setAttackState(int v1, int v2, int configIndex) {
        FighterState target = this.activeActor.opponent;
        target.hitReaction = (byte) v1;
        target.hitLevel = (byte) v2;
        this.applyDamage(configIndex);
        this.resetAttackState();
    }

    private void spawnEffect(int v1, int dirDx, int dirDy) {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        FighterActor fa;
        // With no free effect slot, the effect is skipped and the hit still proceeds.
        if ((fa = this.findFreeEffect()) != null) {
            fa.inUse = 1;
            fa.lifetime = 32;
            fa.effectType = (byte) v1;
            fa.posX = this.setHigh16(fa.posX, this.highWord(actor.posX) + dirDx);
            fa.posY = this.setHigh16(fa.posY, this.highWord(actor.posY) + dirDy);
            fa.owner = actor;
            fa.facingLeft = target.facingLeft;
        }
    }

    private void applyDamage(int attackIndex) {
        FighterState target = this.activeActor.opponent;
        if (this.pauseFlag == 0) {
            int damage = this.calcHitDamage(attackIndex);
            // Damage is stored for later unless it would be lethal. In that case health goes to -1
            // at once and the score goes to the target's opponent.
            target.pendingDamage = (short) damage;
            target.pendingScore = this.bonusCounter;
            if (target.health - damage < 0) {
                target.health = -1;
                target.pendingDamage = 0;
                this.addScore((byte) target.pendingScore, (byte) (target.playerIndex ^ 1));
                this.cooldown = 180;
            }
            return;
        }
        target.pendingDamage = 0;
        target.pendingScore = 0;
    }

    private int calcHitDamage(int attackIndex) {
        FighterState actor = this.activeActor;
        FighterState target = actor.opponent;
        int damage;
        // Bit 7 is dropped. Indices below 32 must stay under the 17 entries of scoreValues;
        // damageTable has 32 columns per attack, indexed by skillLevel.
        attackIndex &= 0x7f;
        if (attackIndex < 32) {
            // bonusCounter is set here as a side effect. Callers read it right after for addScore,
            // so the damage call must come first.
            this.bonusCounter = (short) this.scoreValues[attackIndex];
            damage = this.damageTable[attackIndex * 32 + actor.skillLevel];
        } else {
            // special attacks scale with the target's remaining health
            attackIndex -= 32;
            this.bonusCounter = (short) this.specialScoreValues[attackIndex];
            int base = attackIndex * 8;
            damage = target.health <= this.scaledDamageTable[base + 1] ? this.scaledDamageTable[base + 2] : (target.health >= this.scaledDamageTable[base + 3] ? this.scaledDamageTable[base + 4] : target.health - (target.health >> this.scaledDamageTable[base + 0]));
        }
        return this.computeScaledDamage(damage);
    }

    int computeScaledDamage(int baseDamage) {
        return this.scaleByHealthValue(this.activeActor.opponent.health, baseDamage);
    }

    private void setRandomJitter(int intensity) {
        // The & 0x1f index needs exactly 32 entries here; the jitter ranges from -15 to 15.
        byte[] offsets = new byte[]{0, -12, -6, 9, 6, 9, 6, -6, 9, 0, 12, 0, -9, -6, 0, 9, 6, -9, 0, -6, 15, 0, -9, 6, -6, 0, 6, 0, -9, -12, -15, 12};
        FighterState target = this.activeActor.opponent;
        target.actionTimer = (short) intensity;
        target.actionTimer += offsets[this.rng.nextInt() & 0x1f];
    }

    private void setJitterTarget(int targetValue, int targetType) {
        // 32 entries to match the & 0x1f index. The jittered value also becomes the reload value
        // used by checkTimerExpired.
        byte[] offsets = new byte[]{9, -6, -3, 0, 0, 3, 6, -3, 3, 0, -9, 6, 0, 0, -6, -9, 0, 6, 0, 0, 0, -3, 0, 3, -3, 0, -6, 3, 0, 0, 0, 9};
        FighterState actor = this.activeActor;
        actor.actionType = (byte) targetType;
        actor.actionTimer = (short) targetValue;
        actor.actionTimer += offsets[this.rng.nextInt() & 0x1f];
        actor.actionTimerReset = actor.actionTimer;
    }

    private byte checkMoveTimer() {
        FighterState target = this.activeActor.opponent;
        // Short-circuit: while paused, the timer is not decremented and 1 is returned, the same as
        // on expiry.
        if (this.pauseFlag == 0 && (target.actionTimer -= this.getTimerDecrement(target)) >= 0) {
            return 0;
        }
        return 1;
    }

    private byte checkTimerExpired() {
        FighterState actor = this.activeActor;
        if ((actor.actionTimer -= this.getTimerDecrementAlt(actor)) < 0) {
            actor.actionTimer = actor.actionTimerReset;
            return 1;
        }
        return 0;
    }

    private byte getTimerDecrement(FighterState target) {
        if (target.playerControlled != 0) {
            return this.getSpecialDecrement(target);
        }
        return this.rollDecrement(target);
    }

    private byte getTimerDecrementAlt(FighterState target) {
        if (target.playerControlled != 0) {
            return this.getSpecialDecrement(target);
        }
        return this.rollDecrementAlt(target);
    }

    byte getSpecialDecrement(FighterState target) {
        int dec;
        // a newly pressed direction counts more than a held one
        if ((target.prevInputBits & 0xf) == 0 && (target.inputBits & 0xf) != 0) {
            dec = 3;
        } else {
            dec = 0;
        }
        if ((target.inputBits & 0x3f0) != 0) {
            ++dec;
        }
        return (byte) dec;
    }

    byte rollDecrement(FighterState target) {
        // Indexed by characterId, so ids must stay within 0..11.
        byte[] decTable = new byte[]{4, 4, 2, 4, 4, 2, 7, 3, 8, 4, 3, 2};
        // Each skill level's 32-bit mask sets the odds; the share of set bits is the chance per
        // call. Values are halved, so character 6 gives 3.
        if ((1 << (this.rng.nextInt() & 0x1f) & this.palXin[target.skillLevel]) != 0) {
            return (byte) (decTable[target.characterId] / 2);
        }
        return 0;
    }

    byte rollDecrementAlt(FighterState target) {
        byte[] decTable = new byte[]{4, 6, 8, 4, 4, 2, 6, 10, 8, 4, 3, 2};
        if ((1 << (this.rng.nextInt() & 0x1f) & this.timerMaskAlt[target.skillLevel]) != 0) {
            return decTable[target.characterId];
        }
        return 0;
    }
}
