import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    int tickCount = 0;
    int scrollY = 0;
    int[][] frameTable;
    int frameCount = 0;
    byte[][] tileData;
    int[][] palette = {{16777215, 16711680, 13590800},
            {16777215, 0, 16736288, 16711680, 16776960, 8421504, 16354365, 14721088, 17578}};
    int[] damageTable;
    int counter = 0;
    int index = 0;
    int selectedSlot = 0;
    int cursorRow = 0;
    int viewWidth;
    Image spriteSheet;
    Image backgroundImage;
    int mode;
    Graphics graphics;
    int cooldown;
    byte stateFlagA;
    byte flagA;
    byte attackFlags;
    byte animFrame2;
    byte actionState;
    byte frameTick;
    byte dirHoldA;
    byte dirHoldB;
    String opponentName;
    int pauseTimer;
    int tickCounter;
    int choiceIndex;
    int cameraX;
    short startPhase;
    short energyValue;
    short velocityX;
    short attackTimer;
    short inputMask;
    int blocked;
    byte animIndex3;
    short blockTimer2;
    byte jumpFlag;
    byte animPhase;
    Random rng = new Random();
    int roundCounter;
    int[] bestScores = new int[7];
    int pendingHit;
    int dashCount;
    int moveId;
    int hasTarget;
    int playerSide;
    int aiState;
    FighterState player1 = new FighterState(this);
    FighterState player2 = new FighterState(this);
    FighterState workFighter;
    FighterState pinnedFirst;
    FighterState leadFighter;
    FighterState pinnedSecond;
    FighterState trailFighter;

    short dist1Max = 0;
    short velocityX2 = 0;
    short velocityY = 0;
    short keyMaskD = 0;
    short damageB = 0;
    short damageC = 0;
    short damageD = 0;
    short damageE = 0;
    short guardFrames = 0;
    short boxRight = 0;
    short boxBottom = 0;
    short boxLeft = 0;
    short boxTop = 0;
    short hitCenterX = 0;
    short hitCenterY = 0;
    short dashSpeed = 0;
    byte hitFlag3 = 0;
    byte moveIndexB = 0;
    byte blockFlag2 = 0;
    short distance = 0;
    byte attackRetries = 0;
    int waitFrames = 0;
    byte blockFlag = 0;
    
    FrameAnimator[]  attackFrameRow;
    FrameAnimator[][][]  animations = new FrameAnimator[2][][];
    byte[] baseDamage;
    byte[] specialDamage;
    byte[] damageVariance;
    int animSpeed = 50;
    byte[] damageTable2 = {1, 1, 1, 2, 2, 14, 15, 15, 3, 3, 1, 3, 3, 4, 4, 16, 5};
    byte[] damageTable22 = {5, 5, 17, 17};
    int lastTick;
    int startTime = (int) System.currentTimeMillis();
    int animOffset;
    int fadeStep = 0;
    int cursorIndex;
    int aiCounter;
    int[] cellOwners;
    int countdown = 0;
    
    private void applyHit2(FighterState attacker, FighterState defender)
    {
        byte[] moveData;
        if ((moveData = getFifthMoveFrames(attacker)) != null)
        {
            if (defender.hitImmunity == 0 && defender.throwImmunity == 0 && defender.downImmunity == 0)
            {
                byte newState;
                // A negative hit id is treated as 1, both here and when stored below.
                if (moveData[5] < 0) {
                    newState = 1;
                } else {
                    newState = moveData[5];
                }
                // The same hit id never lands twice in a row. lastHitId is cleared below once the
                // attacker has no attack box, which lets the next attack land.
                if (defender.lastHitId != newState)
                {
                    // Reactions 11 and 13 cannot land while multiHitLock is nonzero, and landing
                    // one sets it to 18.
                    if (moveData[11] == 11 || moveData[11] == 13) {
                        if (defender.multiHitLock != 0) {
                            return;
                        }
                    }
                    if (tryAttackMoves(attacker, defender, moveData) != 0)
                    {
                        if (moveData[11] == 11 || moveData[11] == 13) {
                            defender.multiHitLock = 18;
                        }
                        if (defender.stateLocked == 0) {
                            
                        }
                        if (moveData[5] < 0) {
                            defender.lastHitId = 1;
                        } else {
                            defender.lastHitId = moveData[5];
                        }
                        defender.hitSparkType = moveData[8];
                        // Both fighters get the same hit stop of 14.
                        attacker.hitStop = 14;
                        defender.hitStop = 14;
                        applyEffects(attacker, defender, moveData);
                        applyDamage(attacker, defender, moveData, (byte)0);
                        spawnSparks(attacker, defender, moveData);
                        // Score is added only while defender.blocking is 0. checkHit sets it for
                        // chipped hits too, so those score nothing. dashSpeed comes from
                        // applyDamage, so this must stay after that call.
                        if (defender.blocking == 0) {
                            addScore((byte)dashSpeed, attacker.playerIndex);
                        }
                    }
                }
            }
        }
        else
        {
            defender.lastHitId = 0;
        }
    }
    
    private void applyDamage(final FighterState attacker, final FighterState defender, final byte[] moveData, final byte flag) {
        // attackRetries holds the defender's defence. rollDamage reads it from the field, so it
        // must be set before the damage chain runs.
        attackRetries = defender.defenseTable[defender.level];
        final int moveKind = moveData[4] & 0x3F;
        final int damage;
        if (moveKind < 32) {
            // There is one row of 32 per move kind, picked by attacker level, so level must stay
            // below 32. damageTable2 has 17 entries, so the kind must also be below 17 here.
            damage = baseDamage[moveKind * 32 + attacker.level];
            dashSpeed = (short)damageTable2[moveKind];
        }
        else {
            // Each special kind owns 8 bytes: [0] a health shift, [1]/[2] a low attacker-health
            // threshold and its damage, and [3]/[4] a high threshold and its damage. damageTable22
            // has 4 entries, so only kinds 32 to 35 index it.
            final int specialIndex = moveKind - 32;
            dashSpeed = (short)damageTable22[specialIndex];
            if (attacker.health <= specialDamage[specialIndex * 8 + 1]) {
                damage = specialDamage[specialIndex * 8 + 2];
            }
            else if (attacker.health >= specialDamage[specialIndex * 8 + 3]) {
                damage = specialDamage[specialIndex * 8 + 4];
            }
            else {
                // Between the two thresholds, the hit takes a share of the defender's remaining
                // health. With a shift of 2 and health 100 it deals 100 - 25 = 75.
                damage = defender.health - (defender.health >> specialDamage[specialIndex * 8 + 0]);
            }
        }
        // checkHit returns nonzero only for a fully guarded hit, which deals no damage. It also
        // sets blockFlag2 and defender.blocking, which the steps below read.
        if (checkHit(attacker, defender, moveData) == 0) {
            int i = reduceByHealth(defender, rollDamage(attacker, moveData, scaleByStance(defender, damage)));
            // a guarded hit deals a quarter, at least 1
            if (blockFlag2 != 0) {
                i >>= 2;
                if (i == 0) {
                    i = 1;
                }
            }
            defender.health -= i;
            // Health below zero is pinned at -1 and the guard is cleared. The cooldown of 180
            // starts only when flag is 0.
            if (defender.health < 0) {
                defender.health = -1;
                if (flag == 0) {
                    cooldown = 180;
                }
                blockFlag2 = 0;
                defender.blocking = 0;
            }
        }
        
        // These run whether or not damage was dealt, so a guarded hit still gets a reaction.
        defender.hitSource = flag;
        chooseAnimation(attacker, defender, moveData);
        applyEffect(defender, moveData);
    }
    
    private int scaleByStance(final FighterState player, final int damage) {
        // This applies only when the critical box was touched. Damage 20 becomes 30, 40, 60 or 25
        // for traits[15] of 1 to 4, and any other value leaves it unchanged. blockTimer2 counts
        // these critical hits.
        if (hitFlag3 != 0) {
            blockTimer2++;
            switch (player.profile.traits[15]) {
                default:
                    return damage;
                case 0:
                    return damage;
                case 1:
                    return damage + (damage >> 1);
                case 2:
                    return damage * 2;
                case 3:
                    return damage * 3;
                case 4:
                    return damage + (damage >> 2);
            }
        }
        else {
            return damage;
        }
    }
    
    private int rollDamage(final FighterState player, final byte[] moveData, final int damage) {
        byte spreadRow;
        if (player.health < 60) {
            spreadRow = moveData[10];
        }
        else {
            spreadRow = moveData[9];
        }
        final int nextInt = rng.nextInt();
        // Each spread row holds 32 variance values, and the low five bits of the random int pick
        // one. The row switches to moveData[10] once the attacker is below 60 health.
        final int varianceIndex = (spreadRow << 5) + (nextInt & 0x1F);
        int rolled = damage + damageVariance[varianceIndex];
        // A negative variance could cancel the hit, so at least 1 is kept.
        if (rolled <= 0) {
            rolled = 1;
        }
        // defence takes away attackRetries/32 of the damage
        final int reduced;
        // Multiplication binds before the shift, so this is rolled minus rolled*defence/32. For
        // example, rolled 40 with defence 8 gives 40 - 320/32 = 30. Only an exact zero is raised
        // to 1, and a defence above 32 gives a negative result.
        if ((reduced = rolled - (this.attackRetries * rolled >> 5)) == 0) {
            return 1;
        }
        return reduced;
    }
    
    private void chooseAnimation(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        // launched is set only in the final plain branch. The reaction defaults to the chosen hurt
        // box index.
        defender.launched = 0;
        defender.reaction = moveIndexB;
        if (moveData[7] < 3) {
            if (defender.airborne != 0) {
                defender.reaction = 8;
                return;
            }
            if (defender.blocking != 0) {
                setHurtState(defender);
                return;
            }
            switch (moveData[7]) {
                case 0: {
                    if (defender.profile.traits[12] != 0) {
                        defender.reaction = 5;
                    }
                    break;
                }
                case 1: {
                    defender.reaction = 7;
                    break;
                }
                case 2: {
                    setKnockdownState(defender);
                    break;
                }
            }
        }
        else {
            defender.reaction = moveData[11];
            if (moveData[7] == 4) {
                // A throw attempt first marks -1. It becomes 1 only when it lands on a grounded,
                // unguarded defender whose health is still 0 or more.
                if (defender.reaction == 18) {
                    attacker.throwOutcome = -1;
                }
                if (defender.airborne != 0) {
                    defender.reaction = 8;
                }
                else if (defender.reaction == 18) {
                    if (defender.blocking != 0) {
                        setHurtState(defender);
                    }
                    else {
                        defender.reaction = 6;
                        if (defender.health >= 0) {
                            attacker.throwOutcome = 1;
                        }
                        setKnockdownState(defender);
                    }
                }
                else if (defender.blocking != 0) {
                    setHurtState(defender);
                }
            }
            else if (defender.reaction == 19) {
                if (defender.airborne != 0) {
                    defender.reaction = 9;
                }
                else if (defender.blocking != 0) {
                    defender.reaction = 3;
                }
                else {
                    setKnockdownState(defender);
                }
            }
            else if ((defender.reaction == 16 || defender.reaction == 10 || defender.reaction == 11) && defender.airborne != 0) {
                defender.reaction = 9;
            }
            else {
                defender.launched = 1;
                if (defender.blocking != 0) {
                    setHurtState(defender);
                }
            }
        }
    }
    
    private void setHurtState(final FighterState fighterState) {
        // traits[12] switches to the alternate reaction codes: 4 instead of 3, and 5 instead of 6.
        if (fighterState.profile.traits[12] != 0) {
            fighterState.reaction = 4;
        }
        else {
            fighterState.reaction = 3;
        }
    }
    
    private void setKnockdownState(final FighterState fighterState) {
        if (fighterState.profile.traits[12] != 0) {
            fighterState.reaction = 5;
        }
        else {
            fighterState.reaction = 6;
        }
    }

    private int reduceByHealth(final FighterState fighterState, final int damage) {
        return scaleByHealth(fighterState.health, damage);
    }

    // below 32 health the damage taken shrinks, more so the lower the health
    private int scaleByHealth(int health, int damage) {
        // The mask test passes only for 0..31. Negative health keeps its high bits and is never
        // scaled.
        if ((health & ~0x1f) == 0) {
            if (health != 0) {
                health--;
            }
            // Worked: health 10 becomes 9, and 9/5 = 1, so the cut is 20/32. Damage 40 then loses
            // 800>>5 = 25 and deals 15. At health 31 the factor reaches 0 and nothing is cut. At
            // health 0 or 1 the cut is 24/32.
            damage -= damage * (24 - 4 * (health / 5)) >> 5;
            if (damage == 0) {
                damage = 1;
            }
        }
        return damage;
    }
    
    private byte checkHit(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        final byte[] noGuard = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] partialGuard = { 1, 1, 0, 0, 0, 0, 1, 1, 1, -1, -1, 0 };
        final byte[] fullGuard = { 1, 1, 1, 1, 1, 1, 0, 0, 0, -1, -1, -1 };
        final byte[][] guardTables = { noGuard, partialGuard, fullGuard };
        this.blockFlag2 = 0;
        byte result;
        // This move only chips guard type 1. Every other guard type takes it in full.
        if (moveData[7] == 3 && moveData[11] == 19) {
            if (defender.profile.traits[11] != 1) {
                return 0;
            }
            result = -1;
        }
        else {
            // traits[11] must be 0, 1 or 2.
            final byte[] guardTable = guardTables[defender.profile.traits[11]];
            final byte attackType;
            if (moveData[7] == 4 && moveData[11] == 18) {
                attackType = 2;
            }
            else {
                attackType = moveData[7];
            }
            // Each guard table has 12 entries: three per attack type, one per hurt box chosen in
            // tryAttackMoves. Only the low two bits of the type are used, so a type 4 move other
            // than the throw reads row 0.
            if ((result = guardTable[(attackType & 0x3) * 3 + this.moveIndexB]) == 0) {
                return 0;
            }
        }
        defender.blocking = 1;
        // a negative entry means the hit goes through the guard
        if (result < 0) {
            this.blockFlag2 = 1;
            return 0;
        }
        // Only a full guard is counted. A chipped hit returns before this.
        countHit();
        return 1;
    }
    
    private void applyEffects(final FighterState attacker, final FighterState fr, final byte[] moveData) {
        // Knockback follows the attacker's facing unless the type below overrides it.
        fr.knockbackDir = attacker.facing;
        if (attacker.fighterType == 4) {
            applyGuardEffect(attacker, fr, moveData);
            return;
        }
        if (attacker.fighterType == 11) {
            return;
        }
        switch (attacker.fighterType) {
            case 0: {
                applyGuardEffect(attacker, fr, moveData);
                break;
            }
            case 1: {
                if (moveData[11] == 11) {
                    faceOpponent(attacker, fr);
                    break;
                }
                break;
            }
            case 2: {
                if (moveData[11] == 13) {
                    faceOpponent(attacker, fr);
                    break;
                }
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                if ((attacker.currentMove & 0xFF) == 79 && moveData[11] == 10) {
                    faceOpponent(attacker, fr);
                    break;
                }
                break;
            }
            case 5: {
                if (moveData[11] == 11 || moveData[11] == 16) {
                    faceOpponent(attacker, fr);
                    break;
                }
                break;
            }
            case 6: {
                if (moveData[11] == 10) {
                    faceOpponent(attacker, fr);
                    break;
                }
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                if ((attacker.currentMove & 0xFF) == 23) {
                    fr.knockbackDir ^= 0x1;
                    break;
                }
                break;
            }
            case 9:
            case 10: {
                break;
            }
            case 11: {
                fr.knockbackDir = attacker.throwDirection;
                break;
            }
        }
    }
    
    private void applyGuardEffect(final FighterState attacker, final FighterState fr, final byte[] moveData) {
        if (moveData[11] == 16) {
            faceOpponent(attacker, fr);
        }
    }
    
    private void faceOpponent(final FighterState attacker, final FighterState defender) {
        // Sets 1 when the attacker stands to the left, and 0 otherwise, including equal positions.
        if (highWord(attacker.posX) < highWord(defender.posX)) {
            defender.knockbackDir = 1;
        }
        else {
            defender.knockbackDir = 0;
        }
    }
    
    private void spawnSparks(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        FighterActor freeEffect;
        if ((freeEffect = findFreeEffect()) != null) {

            initEffect(freeEffect, attacker.facing);
            freeEffect.owner = attacker;
            // A fully guarded hit shows variant 3 and returns, so the second effect is skipped for
            // it.
            if (blockFlag2 == 0 && defender.blocking != 0) {
                freeEffect.variant = 3;
                return;
            }
            freeEffect.variant = defender.hitSparkType;
        }
        FighterActor freeEffect2;
        // moveKind keeps only the low six bits, so the sign bit of moveData[4] is a separate flag.
        // This effect uses hitCenterX/Y as last set by initEffect.
        if (attacker.fighterType == 11 && moveData[4] < 0 && (freeEffect2 = findFreeEffect()) != null) {
            freeEffect2.active = 1;
            freeEffect2.animId = 35;
            freeEffect2.variant = 4;
            freeEffect2.posX = setHigh16(freeEffect2.posX, hitCenterX);
            freeEffect2.posY = setHigh16(freeEffect2.posY, hitCenterY);
            freeEffect2.owner = attacker;
            freeEffect2.facing = attacker.facing;
        }
    }
    
    // places the effect at the centre of the hit box
    private void initEffect(final FighterActor fighterActor, final byte facing) {
        // For example, left 10 and right 30 give a centre of 20.
        hitCenterX = (short)((boxRight - boxLeft) / 2 + boxLeft);
        hitCenterY = (short)((boxBottom - boxTop) / 2 + boxTop);
        fighterActor.active = 1;
        fighterActor.animId = 32;
        fighterActor.posX = setHigh16(fighterActor.posX, hitCenterX);
        fighterActor.posY = setHigh16(fighterActor.posY, hitCenterY);
        fighterActor.facing = facing;
    }
    
    private void countHit() {
        energyValue++;
        updateRoundCounter();
    }
    
    private byte tryAttackMoves(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        // bit 0..2: which of the three hurt boxes was touched
        byte hitMask = 0;
        this.hitFlag3 = 0;
        byte[] attackFrames;
        if ((attackFrames = this.getAttackFrames(defender)) != null && matchMove(attacker, defender, moveData, attackFrames) != 0) {
            hitMask |= 1;
            // Each matchMove call overwrites boxLeft, boxTop and distance, so every box's results
            // are copied out before the next box is tested.
            keyMaskD = boxLeft;
            damageB = boxTop;
            if (distance < 0) {
                dist1Max = (short)(-distance);
            }
            else {
                dist1Max = distance;
            }
        }
        byte[] altMoveFrames;
        if ((altMoveFrames = this.getAltMoveFrames(defender)) != null && matchMove(attacker, defender, moveData, altMoveFrames) != 0) {
            hitMask |= 2;
            damageC = boxLeft;
            damageD = boxTop;
            if (distance < 0) {
                velocityX2 = (short)(-distance);
            }
            else {
                velocityX2 = distance;
            }
        }
        byte[] thirdMoveFrames;
        if ((thirdMoveFrames = this.getThirdMoveFrames(defender)) != null && matchMove(attacker, defender, moveData, thirdMoveFrames) != 0) {
            hitMask |= 4;
            damageE = boxLeft;
            guardFrames = boxTop;
            if (distance < 0) {
                velocityY = (short)(-distance);
            }
            else {
                velocityY = distance;
            }
        }
        // When several boxes match, the one with the largest absolute distance is chosen.
        switch (hitMask) {
            case 0: {
                return 0;
            }
            case 1: {
                if (selectFirstMove() == 0) {
                    return 0;
                }
                break;
            }
            case 2: {
                if (selectSecondMove() == 0) {
                    return 0;
                }
                break;
            }
            case 3: {
                if (selectFasterMove() == 0) {
                    return 0;
                }
                break;
            }
            case 4: {
                if (selectThirdMove() == 0) {
                    return 0;
                }
                break;
            }
            case 5: {
                if (selectMidMove() == 0) {
                    return 0;
                }
                break;
            }
            case 6: {
                if (selectLaterMove() == 0) {
                    return 0;
                }
                break;
            }
            case 7: {
                if (selectBestMove() == 0) {
                    return 0;
                }
                break;
            }
        }
        final byte[] fourthMoveFrames;
        // The critical box is tested only after a hit is confirmed. hitFlag3 then drives
        // scaleByStance.
        if ((fourthMoveFrames = this.getFourthMoveFrames(defender)) != null && matchMove(attacker, defender, moveData, fourthMoveFrames) != 0) {
            this.hitFlag3 = 1;
        }
        return 1;
    }
    
    private byte matchMove(final FighterState attacker, final FighterState defender, final byte[] moveData, final byte[] hurtBox) {
        // A negative moveData[5] becomes a negative reach from its unsigned value: -3 (0xFD) gives
        // -253. Otherwise reach is moveData[0].
        final int reach = (((moveData.length > 4) ? ((moveData[5] < 0) ? (-(moveData[5] & 0xFF)) : ((int)moveData[0])) : moveData[0]));
        return computeOverlap(attacker, defender, moveData, hurtBox, reach);
    }
    
    private byte[] getAttackFrames(final FighterState player) {
        // A trait of 0 means no such box, so entry 0 of each box table is never read.
        if (player.profile.traits[3] != 0) {
            return player.firstHurtBoxes[player.profile.traits[3]];
        }
        return null;
    }
    
    private byte[] getAltMoveFrames(final FighterState player) {
        if (player.profile.traits[4] != 0) {
            return player.secondHurtBoxes[player.profile.traits[4]];
        }
        return null;
    }
    
    private byte[] getThirdMoveFrames(final FighterState player) {
        if (player.profile.traits[5] != 0) {
            return player.thirdHurtBoxes[player.profile.traits[5]];
        }
        return null;
    }
    
    private byte[] getFourthMoveFrames(final FighterState player) {
        if (player.profile.traits[6] != 0) {
            return player.criticalBoxes[player.profile.traits[6]];
        }
        return null;
    }
    
    private byte[] getFifthMoveFrames(final FighterState player) {
        if (player.profile.traits[7] != 0) {
            return player.attackBoxes[player.profile.traits[7]];
        }
        return null;
    }
    
    /**
     * Restores the saved edges of hurt box 0. moveIndexB picks the guard table column and the
     * default reaction.
     */
    private byte selectFirstMove() {
        moveIndexB = 0;
        boxLeft = keyMaskD;
        boxTop = damageB;
        return 1;
    }
    
    private byte selectSecondMove() {
        moveIndexB = 1;
        boxLeft = damageC;
        boxTop = damageD;
        return 1;
    }
    
    private byte selectFasterMove() {
        if (dist1Max < velocityX2) {
            return selectSecondMove();
        }
        return selectFirstMove();
    }
    
    private byte selectThirdMove() {
        moveIndexB = 2;
        boxLeft = damageE;
        boxTop = guardFrames;
        return 1;
    }
    
    private byte selectMidMove() {
        if (dist1Max < velocityY) {
            return selectThirdMove();
        }
        return selectFirstMove();
    }
    
    private byte selectLaterMove() {
        if (velocityX2 < velocityY) {
            return selectThirdMove();
        }
        return selectSecondMove();
    }
    
    private byte selectBestMove() {
        // If d1 > d2, d1 is compared with d3; otherwise d2 is compared with d3. Ties go to the
        // lower box, except d1 == d2, which ends at box 2 or 3.
        if (dist1Max > velocityX2) {
            return selectMidMove();
        }
        return selectLaterMove();
    }
    
    private void updateFighters() {
        // Previous positions shift before any turn runs. olderY must take prevY before prevY is
        // overwritten.
        player1.olderY = player1.prevY;
        player1.prevX = player1.posX;
        player1.prevY = player1.posY;
        player2.olderY = player2.prevY;
        player2.prevX = player2.posX;
        player2.prevY = player2.posY;
        updateIdleState(player1);
        updateIdleState(player2);
        if (jumpFlag != 0 && pinnedFirst != null && pinnedSecond != null)
        {
            runFighterTurn(pinnedFirst);
            runFighterTurn(pinnedSecond);
        } else {
            try {
                if (bestScores[1] != 0 && player2.aiControlled != 0) {
                    dirHoldA = 2;
                    leadFighter = player2;
                    trailFighter = player1;
                } else {
                    dirHoldA = 2;
                    leadFighter = player2;
                    trailFighter = player1;
                }
                runFighterTurn(leadFighter);
                // a grabbing fighter keeps the lead
                if (leadFighter.grabbing != 0) {
                    // The grabbing fighter takes a second turn before the other moves. While
                    // jumpFlag is nonzero, this pinned pair replaces the lead/trail order.
                    pinnedFirst = leadFighter;
                    runFighterTurn(leadFighter);
                    pinnedSecond = trailFighter;
                    runFighterTurn(trailFighter);
                } else {
                    runFighterTurn(trailFighter);
                    if (trailFighter.grabbing != 0) {
                        pinnedFirst = trailFighter;
                        runFighterTurn(trailFighter);
                        pinnedSecond = leadFighter;
                        runFighterTurn(leadFighter);
                    } else {
                        blockFlag = 0;
                        // Collision work runs only when neither fighter is grabbing, and is
                        // skipped while animPhase counts down.
                        if (animPhase != 0) {
                            animPhase--;
                        } else {
                            updateFacingIfApart();
                            updateDistances();
                            updateFighterBoxes();
                            resolveCollision();
                            postCollisionUpdate();
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        }
        if (player1.action == 4 || player1.action == 7 || player2.action == 10 || player1.grabbing != 0) {
            if (flagA != 0) {
                cellOwners[player1.spriteIndex] = 0;
                cellOwners[player2.spriteIndex] = 1;
            } else {
                cellOwners[player1.spriteIndex] = 1;
                cellOwners[player2.spriteIndex] = 0;
            }
        } else {
            cellOwners[player1.spriteIndex] = 1;
            cellOwners[player2.spriteIndex] = 0;
        }
        // player2 is drawn before player1. cellOwners swaps only in the listed actions while flagA
        // is set.
        drawFighter(player2);
        drawFighter(player1);
    }
    
    private void runFighterTurn(final FighterState fighter) {
        // workFighter must be set first because the dispatch calls take no fighter argument.
        this.workFighter = fighter;
        if (fighter == null)
        {
            System.out.println("work_ptr=" + fighter);
        }
        if (fighter.stateLocked != 0) {
            dispatchState();
        }
        else {
            // An unlocked fighter has its level reset to startPhase and its aiTimer cleared on
            // every turn.
            fighter.level = this.startPhase;
            computeAi();
            fighter.aiTimer = 0;
            dispatchEntityState();
        }
        clampFighterToStage();
    }
    
    private void drawFighter(final FighterState fighterState) {
        int firstRow = 0;
		// The low byte of frameCode picks 3 bytes in frameOffsets: a part index and two scale
		// values. Each part uses 5 bytes in frameParts: an image slot, then four rect values.
		int frameOffset = (fighterState.frameCode & 0xFF) * 3;

        // Bit 0x800 draws a whole image chosen by grabPose and bit 0 of the code, and reads its
        // scale from offsets 4 and 5.
        if ((fighterState.frameCode & 0x800) == 0) {
            final int partIndex = fighterState.frameOffsets[frameOffset + 0] & 0xFF;
            if ((fighterState.frameCode & 0x400) != 0) {
                setSpriteSource(fighterState.spriteIndex, this.playerSide, 0);
            }
            else if (fighterState.reaction == 13 && fighterState.animFrame < 4 && fighterState.animLoop < 3 && ((fighterState.throwKind == 1 && fighterState.action == 7) || (fighterState.throwKind == 2 && fighterState.action == 3))) {
                setSpriteSource(fighterState.spriteIndex, this.hasTarget, 0);
            }
            else {
                if (player1 == fighterState) {
                    setSpriteSource(player1.spriteIndex, player1.imageIds[player1.frameParts[partIndex * 5 + 0]], 0);
                }
                else {
                    setSpriteSource(player2.spriteIndex, player2.imageIds[player2.frameParts[partIndex * 5 + 0]], 0);
                }
                setSpriteRect(fighterState.spriteIndex, fighterState.frameParts[partIndex * 5 + 1], fighterState.frameParts[partIndex * 5 + 2], fighterState.frameParts[partIndex * 5 + 3], fighterState.frameParts[partIndex * 5 + 4]);
            }
        }
        else {
            if (fighterState.grabPose == 1) {
                setSpriteSource(fighterState.spriteIndex, this.dashCount, fighterState.frameCode & 0x1);
            }
            else {
                setSpriteSource(fighterState.spriteIndex, this.moveId, fighterState.frameCode & 0x1);
            }
            frameOffset = 3;
        }
        // Bit 0 of flip mirrors through flag 4, which is cleared when the bit is set. Bit 1 sets
        // flag 8.
        final int flip = fighterState.facing ^ fighterState.profile.traits[13];
        // The shadow width comes from frameOffsets[1] + 8 whatever the current frame.
        setSpriteScale(fighterState.shadowSprite, (fighterState.frameOffsets[1] & 0xFF) + 8, 100);
        if ((flip & 0x1) != 0x0) {
            clearSpriteFlags(fighterState.shadowSprite, 4);
        }
        else {
            setSpriteFlags(fighterState.shadowSprite, 4);
        }
        setSpriteScale(fighterState.spriteIndex, fighterState.frameOffsets[frameOffset + 1] & 0xFF, fighterState.frameOffsets[frameOffset + 2] & 0xFF);
        if ((flip & 0x1) != 0x0) {
            clearSpriteFlags(fighterState.spriteIndex, 4);
        }
        else {
            setSpriteFlags(fighterState.spriteIndex, 4);
        }
        if ((flip & 0x2) != 0x0) {
            setSpriteFlags(fighterState.spriteIndex, 8);
        }
        else {
            clearSpriteFlags(fighterState.spriteIndex, 8);
        }
        // fighterType 9 is drawn 24 units off its position, on the side given by flip, unless it
        // is grabbing.
        if (fighterState.fighterType == 9 && fighterState.grabbing == 0) {
            if ((flip & 0x1) != 0x0) {
                setSpritePosition(fighterState.spriteIndex, highWord(fighterState.posX) - 24, highWord(fighterState.posY) - 24 + fighterState.profile.traits[14]);
                setSpritePosition(fighterState.shadowSprite, highWord(fighterState.posX) - 24, 16);
            }
            else {
                setSpritePosition(fighterState.spriteIndex, highWord(fighterState.posX) + 24, highWord(fighterState.posY) - 24 + fighterState.profile.traits[14]);
                setSpritePosition(fighterState.shadowSprite, highWord(fighterState.posX) + 24, 16);
            }
        }
        else {
            // The body sits 24 above posY plus traits[14], and the shadow is fixed at 16.
            setSpritePosition(fighterState.spriteIndex, highWord(fighterState.posX), highWord(fighterState.posY) - 24 + fighterState.profile.traits[14]);
            setSpritePosition(fighterState.shadowSprite, highWord(fighterState.posX), 16);
        }
    }
}
