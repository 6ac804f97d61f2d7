import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int tickCount = 0;
    int scrollY = 0;
    int[][] frameTable;
    int[][] tileMapB;
    int frameCount = 0;
    boolean paused = false;
    Image[] spriteImages;
    byte[][] tileData;
    int[][] palette = { { 0xffffff, 0xff0000, 0xcf6110 }, {0xffffff, 0x000000, 0xff6020, 0xff0000, 0xffff00, 0x808080, 0xf98c3d, 0xe0a040, 0x0044aa } };
    int[] damageTable;
    int counter = 0;
    int timer = 0;
    int phase = 0;
    int choice;
    int index = 0;
    int comboCount3 = 0;
    int lastKey = 0;
    int facing4 = 0;
    int viewWidth;
    Image spriteSheet;
    Image backgroundImage;
    int mode; 
    int scrollY2;
    private byte[] backgroundData;
    Graphics graphics;
    Runtime runtime = Runtime.getRuntime(); 
    byte attackFlag2; 
    byte attackFlags; 
    byte animFrame2; 
    byte flagB; 
    byte actionState2; 
    String opponentName; 
    int cameraMode; 
    int blinkTimer2; 
    int activeSlot; 
    short stateCounters; 
    short velocityX;
    short attackTimer; 
    short inputMask; 
    short bgmVolume; 
    byte animPhaseA;
    byte activeSide; 
    byte accelX; 
    short comboMeter; 
    short blockTimer2; 
    byte jumpFlag; 
    byte hitFlag2; 
    Random random = new Random();
    int bonusScore2; 
    int[][] comboTable = new int[16][2];
    int moveId; 
    int attackFlag;
    int playerSide; 
    int moveIndex; 
    int aiState; 
    FighterState player;
    FighterActor activeEffect; 
    FighterState opponent;
    short dist1Max = 0; 
    short velocityX2 = 0; 
    short damageB = 0;
    byte[][] childPool; 
    short[][][] attackFrames; 
    FrameAnimator[][] frameSprites;
    FrameAnimator[] attackFrameRow; 
    byte[][] bodyTable; 
    byte[][] frameData3; 
    byte[][] animData4; 
    byte[][] paletteData2; 
    FrameAnimator[][][] animations = new FrameAnimator[2][][]; 
    FrameAnimator[][] animFrames2;
    int menuChoice; 
    int animOffset; 
    int pendingAction; 
    int hitCount; 
    int attackCount;
    int bonusTime; 
    short[][][] animFrames3; 
    int flagW; 
    int auxLimitX;
    int[] cellOwners; 
    int auxLimitY; 
    int auxTotal; 
    int beatTotal = 0;

    // Sets up the effect actor for the given effect type
    private void setupEffect(int type) {
        // Every table here has five rows indexed by type, so type must be 0..4.
        int[] speeds = {1024, 1024, 0, 1024, 1280};
        byte[][] boxTable = {{0, 0, 0, 0, 0, 0, 24, 19, 0, 0, 36, 17}, {0, 0, 0, 0, 2, 17, 24, 16},
                {0, 0, 0, 0, -34, 32, 40, 24, -29, 21, 28, 16}, {0, 0, 0, 0, 0, 0, 32, 17}, {0, 0, 0, 0, 0, 0, 16, 19}};
        byte[][] attackTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 12, 11, 1, 42, 3, 2, 2, 3, 10, 0, 0, 40, 11, 0,
                1, 42, 3, 0, 0, 0, 10, 0, 0, 15, 12, 11, 1, 42, 3, 2, 2, 3, 10, 0, 0, 15, 12, 11, 1, 42, 3, 2, 3, 5, 10,
                16, 0, 31, 12, 11, 1, 42, 3, 2, 2, 3, 10, 16, 0, 31, 12, 11, 1, 42, 3, 2, 2, 3, 10, 16, 0, 31, 12, 11,
                1, 42, 3, 2, 3, 5, 10},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 16, 12, 11, 12, 1, 62, 3, 2, 2, 3, 12, 24, 16, 12, 11, 12, 1,
                62, 3, 2, 2, 3, 12, 24, 16, 12, 11, 12, 1, 62, 3, 2, 3, 3, 12}, {0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 40, 11, 1, 42, 3, 0, 2, 3, 10, 0, 0, 13, 40, 11, 1, 42,
                3, 1, 2, 3, 10, 0, 0, 13, 40, 11, 1, 42, 3, 2, 3, 5, 10, 16, 0, 35, 40, 11, 1, 42, 3, 0, 2, 3, 10, 16,
                0, 35, 40, 11, 1, 42, 3, 1, 2, 3, 10, 16, 0, 35, 40, 11, 1, 42, 3, 2, 3, 5, 10},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 4, 20, 12, 13, 1, 42, 3, 2, 2, 3, 10, 10, 4, 20, 12, 13, 1, 42,
                3, 2, 2, 3, 10, 10, 4, 20, 12, 13, 1, 42, 3, 2, 2, 5, 10}};
        int[] imageIds = {6, 18, 18, 0, 15};
        String[] archives = {"img_bt_base.jar", "img_bt_base.jar", "img_bt_base.jar", "img_guile.jar", "img_bt_base.jar"};
        int[][] rects = {{0, 0, 35, 26, 35, 0, 27, 26, 0, 0, 35, 26},
                {0, 0, 25, 14, 28, 0, 27, 15, 28, 0, 27, 15, 28, 0, 27, 15, 0, 0, 25, 14, 0, 0, 25, 14, 28, 0, 27, 15,
                28, 0, 27, 15, 28, 0, 27, 15}, {0, 40, 50, 40},
                {190, 264, 42, 14, 190, 264, 42, 14, 190, 278, 42, 14, 190, 278, 42, 14},
                {0, 0, 24, 24, 24, 0, 18, 24, 0, 0, 24, 24}};
        int[][] startOffsets = {{56, 48}, {62, 27}, {72, 30}, {64, 42}, {80, 60}};
        int[][] origins = {{80, 30}, {90, 66}, {90, 0}, {80, 56}, {80, 50}};
        FighterActor actor = this.activeEffect;
        // Type 3 loads from its own archive through loadSprite; the other types use sprite sets.
        if (type == 3) {
            actor.imageSet = (short) loadSprite(imageIds[type], archives[type], 0, false);
        } else {
            actor.imageSet = (short) loadSpriteSet(imageIds[type]);
            if (type != 1) {
                actor.imageSet = (short) loadSpriteSet(imageIds[type]);
            } else {
                actor.imageSet = (short) loadSpriteSet(18);
            }
        }
        ((FighterState) actor).spriteId = (short) createSprite(actor.imageSet);
        actor.frameRects = rects[type];
        setSpriteFlags(((FighterState) actor).spriteId, 8192);
        cellOwners[((FighterState) actor).spriteId] = 2;
        setSpriteOrigin(((FighterState) actor).spriteId, origins[type][0], origins[type][1]);
        // Flag 4 is set when bit 0 of facing is clear and cleared when it is set.
        if ((actor.facing & 1) != 0) {
            clearSpriteFlags(((FighterState) actor).spriteId, 4);
        } else {
            setSpriteFlags(((FighterState) actor).spriteId, 4);
        }
        // The sprite is parked at 1000,1000 until updateEffect sets its real position.
        setSpritePosition(((FighterState) actor).spriteId, 1000, 1000);
        actor.phase++;
        actor.frameTimer = 0;
        actor.alive = 1;
        actor.targetSide = (byte) (actor.facing ^ 1);
        actor.life = 256;
        actor.drawMode = 1;
        // The horizontal start offset goes forward: added for nonzero facing, subtracted for
        // facing 0. The vertical offset is always added.
        if (actor.facing != 0) {
            actor.posX = addPixels(actor.posX, startOffsets[type][0]);
        } else {
            actor.posX = subtractPixels(actor.posX, startOffsets[type][0]);
        }
        actor.posY = addPixels(actor.posY, startOffsets[type][1]);
        // Box tables hold 4 bytes per box
        int boxCount = boxTable[type].length / 4;
        actor.bodyBoxData = new byte[boxCount][4];
        actor.hurtBoxData = new byte[boxCount][4];
        actor.pushBoxData = new byte[boxCount][4];
        actor.guardBoxData = new byte[boxCount][4];
        actor.extraBoxData = new byte[boxCount][4];
        for (int box = 0; box < boxCount; box++) {
            for (int part = 0; part < 4; part++) {
                actor.bodyBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.hurtBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.pushBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.guardBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.extraBoxData[box][part] = boxTable[type][box * 4 + part];
            }
        }
        // Attack tables hold 12 bytes per entry
        int attackCount = attackTable[type].length / 12;
        actor.attackData = new byte[attackCount][12];
        for (int entry = 0; entry < attackCount; entry++) {
            for (int part = 0; part < 12; part++) {
                actor.attackData[entry][part] = attackTable[type][entry * 12 + part];
            }
        }
        actor.workBuffer = new byte[32];
        actor.speedLimits = new short[4];
        actor.speedLimits[0] = (short) speeds[type];
        actor.speedLimits[2] = (short) -speeds[type];
        actor.bodyBoxes = actor.bodyBoxData;
        actor.hurtBoxes = actor.hurtBoxData;
        actor.pushBoxes = actor.pushBoxData;
        actor.guardBoxes = actor.guardBoxData;
        actor.attacks = actor.attackData;
        actor.extraBoxes = actor.extraBoxData;
        // actor.owner must already be set, since its playerIndex picks the animation bank.
        startActorAnimation(actor, animations[actor.owner.playerIndex][0][actor.animIndex]);
        // Kind 4 with a nonzero variant gets a further 38 taken off posY after the start offset.
        if (actor.kind == 4 && actor.variant != 0) {
            actor.posY = subtractPixels(actor.posY, 38);
        }
    }

    private void updateEffect() {
        FighterActor actor = this.activeEffect;
        animateActor(actor);
        // Removal starts once life is negative or alive is 0. A life of -1 also leaves a kind-32
        // object behind when one can be allocated.
        if (actor.life >= 0 && actor.alive != 0) {
            moveFighter((FighterState) actor);
            checkActorHits(actor);
            updateActorOwner(actor);
            int frame = actor.animator.frame;
            // Kind 1 frames are numbered from 14, so 14 is removed before indexing frameRects,
            // which holds four ints per frame; rects[1] covers frames 14..22.
            if (actor.kind == 1) {
                frame -= 14;
            }
            setSpriteClip(((FighterState) actor).spriteId, actor.frameRects[frame * 4 + 0], actor.frameRects[frame * 4 + 1], actor.frameRects[frame * 4 + 2], actor.frameRects[frame * 4 + 3]);
            setSpritePosition(((FighterState) actor).spriteId, toPixels(actor.posX), toPixels(actor.posY));
        } else {
            FighterState spawned;
            if (actor.life == -1 && (spawned = allocateObject()) != null) {
                spawned.inUse = 1;
                spawned.kind = 32;
                spawned.posX = setPixels(spawned.posX, toPixels(actor.posX));
                spawned.posY = setPixels(spawned.posY, toPixels(actor.posY));
                spawned.facing = actor.facing;
                if (actor.facing != 0) {
                    // 524288 (8 << 16) is added in the facing direction.
                    spawned.posX += 524288;
                } else {
                    spawned.posX -= 524288;
                }
                if (actor.kind != 0 && actor.kind != 3) {
                    spawned.animIndex = 5;
                } else {
                    spawned.animIndex = 4;
                }
            }
            clearSpriteFlags(((FighterState) actor).spriteId, 2);
            if (actor.kind == 3) {
                // Kind 3 waits 30 ticks before removal; all other kinds wait 1.
                actor.removeDelay = 30;
            } else {
                actor.removeDelay = 1;
            }
            actor.phase++;
        }
    }

    private void startActorAnimation(FighterActor actor, FrameAnimator anim) {
        actor.animator.start(anim.sequence, anim.params[1]);
        actor.animFlags = actor.animator.flags;
        actor.animEvent = actor.animator.event;
        actor.animFrame = actor.animator.frame;
        actor.animChanged = 1;
    }

    // Reads "st_<letter>.seq" and attaches its frame lists to the stage animators; -1 ends the data
    private void loadStageSequence(int stage) {
        // The name is "st_" plus the letter for stage + 97, so stage 0 reads "st_a.seq".
        byte[] data = loadResource(new StringBuffer().append("st_").append((char) (stage + 97)).append(".seq").toString());
        int length;
        // Each record is a row byte and a count byte, followed by count triples: a column, an
        // index into animFrames3, and the value passed to addFrame. A -1 where a record would
        // start ends the loop. For example, {2, 1, 5, 7, 3, -1} adds animFrames3[7] with 3 to
        // animFrames2[2][5]. Bytes are signed, so an index above 127 reads as negative.
        for (int pos = 0; data[pos] != -1; pos += length) {
            length = data[pos + 1] * 3;
            pos += 2;
            for (int entry = 0; entry < length; entry += 3) {
                animFrames2[data[pos - 2]][data[pos + entry]].addFrame(animFrames3[data[pos + entry + 1]], data[pos + entry + 2]);
            }
        }
        // The sequence buffer is only a local, so a collection is requested once parsing is done.
        System.gc();
    }

    private void loadStage() {
        loadStageResources(0);
        loadStageSequence(0);
    }

    private int tryBeginPrimaryAction() {
        FighterState fighter = this.player;
        // vars[5] is set to 5 even when the action cannot start. updateAction counts it down by
        // one per tick once waitTimer is 0.
        fighter.vars[5] = 5;
        if (canStartAction() == 0) {
            return 0;
        }
        fighter.actionType = 0;
        beginAction();
        // Returns 1 when the alt action was chosen or in combo mode, and 0 when a primary
        // animation was started.
        return beginPrimaryOrAltAction();
    }

    private int tryBeginSecondaryAction() {
        FighterState fighter = this.player;
        fighter.vars[5] = 5;
        if (canStartAction() == 0) {
            return 0;
        }
        fighter.actionType = 1;
        beginAction();
        return beginSecondaryAnimation();
    }

    private int tryBeginSpecialAction() {
        FighterState fighter = this.player;
        fighter.vars[5] = 5;
        if (canStartAction() == 0) {
            return 0;
        }
        beginAction();
        fighter.vars[5] = 0;
        int anim;
        if (fighter.power == 0) {
            fighter.level = 0;
            anim = 36;
        } else {
            fighter.level = 1;
            anim = 37;
        }
        // variant is level * 2 + 1, which gives 1 at level 0 and 3 at level 1.
        int variant = fighter.level * 2;
        variant++;
        fighter.animVariant = (byte) variant;
        setAnimation(anim, variant);
        // level is 0 or 1 here, so the effect is 37 or 38.
        playEffect((FighterState) null, 37 + (fighter.level & 0xff & 3));
        return 1;
    }

    private void updateAction() {
        FighterState fighter = this.player;
        // While waitTimer is nonzero the whole tick goes to counting it down; neither vars[5] nor
        // the action advances.
        if (fighter.waitTimer != 0) {
            fighter.waitTimer--;
        } else {
            if (fighter.vars[5] != 0) {
                fighter.vars[5]--;
            }
            switch (fighter.actionType) {
                case 0:
                    updatePrimaryAction();
                    return;
                case 1:
                    updateSecondaryAction();
                    return;
                case 2:
                    startStateAnimation(0);
                    return;
                case 3:
                    updateAltAction();
                    return;
                default:
                    break;
            }
        }
    }

    private void updateHitZones() {
        short[] zoneA = {2, 2, 4, 112};
        short[] zoneB = {2, 2, 8, 896};
        short[] zoneC = {4, 4, 2, 112};
        byte[] pattern = {10, 8, 8, 11, 8, 8, 9, 8, 9, 8, 8, 10, 8, 8, 11, 13, 8, 15, 9, 8, 10, 12, 8, 8, 11, 8, 9, 8, 14,
                12, 8, 10};
        FighterState fighter = this.player;
        if (fighter.hitCheckDisabled != 0) {
            return;
        }
        // bonusTime and attackCount change between the three checks, so reordering the checks
        // changes which values are current during each one.
        bonusTime = 1;
        attackCount = 2;
        checkHitZone(zoneB, pattern, fighter.hitZones[1], fighter.vars[9]);
        if (fighter.hitZones[1][2] != 0) {
            fighter.vars[3] = 1;
            applyHitZone(fighter.hitZones[1], fighter.vars[9]);
        }
        bonusTime = 0;
        attackCount = 4;
        checkHitZone(zoneC, pattern, fighter.hitZones[2], fighter.vars[10]);
        if (fighter.hitZones[2][2] != 0) {
            fighter.vars[3] = 2;
            applyHitZone(fighter.hitZones[2], fighter.vars[10]);
        }
        bonusTime = 0;
        attackCount = 0;
        checkHitZone(zoneA, pattern, fighter.hitZones[0], fighter.vars[11]);
        // Zone 0 is applied only while the fighter has no projectile out. Zones are checked in the
        // order 1, 2, 0, so vars[3] ends up naming the last zone applied. updateSpecialAction
        // reads it in combo mode.
        if (fighter.hitZones[0][2] != 0 && fighter.projectile == null) {
            fighter.vars[3] = 0;
            applyHitZone(fighter.hitZones[0], fighter.vars[11]);
        }
        // Only zone 0's flag is cleared here; zones 1 and 2 keep theirs.
        fighter.hitZones[0][2] = 0;
    }

    private void updateSpecialAction() {
        FighterState fighter = this.player;
        int moveType;
        // In combo mode the move comes from vars[3], the hit zone last applied; otherwise it comes
        // from power. Any value other than 0 or 1 selects the arc move.
        if (fighter.comboMode != 0) {
            moveType = fighter.vars[3];
        } else {
            moveType = fighter.power;
        }
        // waitTimer pauses a special move only in combo mode.
        if (fighter.comboMode != 0 && fighter.waitTimer != 0) {
            fighter.waitTimer--;
            return;
        }
        if (moveType == 0) {
            switch (fighter.step) {
                case 0:
                    startProjectileMove();
                    break;
                case 1:
                    updateProjectileMove();
                    break;
                case 2:
                    if (tickHoldTimer() == 0) {
                        if (fighter.comboMode != 0) {
                            endActionChain();
                            break;
                        }
                        endMove();
                    }
                    break;
                default:
                    break;
            }
        } else if (moveType == 1) {
            switch (fighter.step) {
                case 0:
                    startLeapMove();
                    break;
                case 1:
                    updateLeapMove();
                    break;
                case 2:
                    if (fighter.comboMode != 0) {
                        endActionChain();
                        break;
                    }
                    endMove();
                    break;
                default:
                    break;
            }
        } else {
            switch (fighter.step) {
                case 0:
                    startArcMove();
                    break;
                case 1:
                    updateArcMove();
                    break;
                case 2:
                    if (fighter.comboMode != 0) {
                        endActionChain();
                        break;
                    }
                    endMove();
                    break;
                default:
                    break;
            }
        }
    }

    // Moves the player by its velocity, applies gravity and returns the new vertical speed
    int advanceJump() {
        FighterState fighter = this.player;
        fighter.posX += fighter.vars[12];
        fighter.posY += fighter.vars[14];
        return fighter.vars[14] += fighter.vars[15];
    }

    private void startProjectileMove() {
        FighterState fighter = this.player;
        fighter.step++;
        SoundManager.play(1, 14, 0);
        fighter.level = 1;
        setAnimation(38, fighter.level);
    }

    private void updateProjectileMove() {
        FighterState fighter = this.player;
        if (fighter.animEvent >= 0) {
            advanceAnimation();
            return;
        }
        fighter.step++;
        FighterActor shot;
        // The shot spawns on the first tick animEvent turns negative. step still advances and
        // onProjectileSpawned still runs when no actor is free, and projectile is then left
        // unchanged.
        if ((shot = allocateActor()) != null) {
            shot.inUse = 1;
            shot.kind = 0;
            shot.posX = setPixels(shot.posX, toPixels(fighter.posX));
            shot.posY = setPixels(shot.posY, toPixels(fighter.posY));
            shot.facing = fighter.facing;
            shot.animIndex = fighter.level;
            shot.owner = fighter;
            fighter.projectile = shot;
        }
        onProjectileSpawned();
        advanceAnimation();
    }

    private int tickHoldTimer() {
        FighterState fighter = this.player;
        // Returns 0 on the call where the decrement reaches exactly 0, without advancing the
        // animation. A timer of 1 ends on the first call.
        fighter.holdTimer--;
        if (fighter.holdTimer == 0) {
            return 0;
        }
        advanceAnimation();
        return 1;
    }

    private void startArcMove() {
        FighterState fighter = this.player;
        fighter.step++;
        // 393216 is 6 << 16 and drops by 32768 (0.5 << 16) per tick, reaching 0 after 12 ticks.
        // The vertical speed 458752 (7 << 16) drops by 24576 per tick. subStep 1 keeps moving
        // horizontally until toPixels of the horizontal speed goes negative.
        fighter.vars[12] = 393216;
        fighter.vars[13] = -32768;
        fighter.vars[14] = 458752;
        fighter.vars[15] = -24576;
        SoundManager.play(1, 15, 0);
        fighter.level = 1;
        setAnimation(39, fighter.level);
    }

    private void updateArcMove() {
        FighterState fighter = this.player;
        switch (fighter.subStep) {
            case 0:
                // The fighter leaves the ground on the tick the low byte of animEvent is 0.
                if ((fighter.animEvent & 0xff) == 0) {
                    fighter.subStep++;
                    fighter.airborne = 1;
                }
                advanceAnimation();
                return;
            case 1:
                if (toPixels(fighter.vars[12]) >= 0) {
                    fighter.posY += fighter.vars[14];
                    fighter.vars[14] += fighter.vars[15];
                    if (fighter.facing != 0) {
                        fighter.posX += fighter.vars[12];
                    } else {
                        fighter.posX -= fighter.vars[12];
                    }
                    fighter.vars[12] += fighter.vars[13];
                    advanceAnimation();
                } else {
                    fighter.subStep++;
                    advanceAnimation();
                }
                return;
            case 2:
                fighter.posY += fighter.vars[14];
                // Landing is tested only once the vertical speed after gravity is negative, so the
                // rising half of the arc can never end the jump.
                if ((fighter.vars[14] += fighter.vars[15]) < 0 && hasLanded() != 0) {
                    fighter.subStep++;
                    fighter.airborne = 0;
                    playEffect(fighter, 47);
                    advanceAnimation();
                    return;
                }
                // Until landing, the animation is held while the low byte of animEvent is nonzero.
                if ((fighter.animEvent & 0xff) != 0) {
                    return;
                }
                advanceAnimation();
                return;
            case 3:
                // Bit 0x8000 of animEvent ends the landing animation, and step moves on to 2,
                // which ends the move or the chain.
                if ((fighter.animEvent & 0x8000) == 0) {
                    advanceAnimation();
                } else {
                    fighter.step++;
                    fighter.subStep = 0;
                }
                return;
            default:
                return;
        }
    }

    private void startLeapMove() {
        FighterState fighter = this.player;
        fighter.step++;
        fighter.subStep = 0;
        // Turns the fighter toward the stick: nonzero facing flips on a negative stickX, facing 0
        // flips on a positive one. Only the low byte of vars[8] is tested here, while the checks
        // below use the whole int.
        if ((byte) fighter.vars[8] != 0 && fighter.stickX != 0) {
            if (fighter.facing != 0) {
                if (fighter.stickX < 0) {
                    fighter.facing ^= 1;
                }
            } else if (fighter.stickX >= 0) {
                fighter.facing ^= 1;
            }
        }
        fighter.level = 1;
        // level was just set to 1, so vars[4] is 3, or 2 when vars[8] is nonzero. It counts
        // negative animation events in subStep 1.
        fighter.vars[4] = fighter.level + 2;
        if (fighter.vars[8] != 0 && fighter.level != 0) {
            fighter.vars[4]--;
        }
        fighter.vars[12] = 196608;
        if (fighter.facing == 0) {
            fighter.vars[12] = -fighter.vars[12];
        }
        // When the low byte of vars[8] is set, the launch velocity and animation are skipped and
        // subStep 0 runs on this same tick.
        if ((byte) fighter.vars[8] != 0) {
            updateLeapMove();
            return;
        }
        // With a vertical speed of 262144 and gravity of -24576, advanceJump first returns 237568.
        // It turns negative on the eleventh call (262144 - 11 * 24576 = -8192), which ends subStep
        // 0 of the plain leap.
        fighter.vars[14] = 262144;
        fighter.vars[15] = -24576;
        fighter.airborne = 1;
        setAnimation(40, 0);
    }

    private void updateLeapMove() {
        FighterState fighter = this.player;
        switch (fighter.subStep) {
            case 0:
                playEffect(fighter, 60);
                if (fighter.vars[8] == 0 && advanceJump() >= 0) {
                    advanceAnimation();
                    return;
                }
                fighter.subStep++;
                if (fighter.vars[8] == 0) {
                    setAnimation(40, fighter.level + 2);
                } else {
                    setAnimation(40, fighter.level + 5);
                }
                advanceAnimation();
                return;
            case 1:
                // vars[4] drops only on ticks where animEvent is negative. Starting from 3, the
                // fourth such tick moves on to the landing phase.
                if (fighter.animEvent < 0 && --fighter.vars[4] < 0) {
                    fighter.subStep++;
                    if (fighter.vars[8] == 0) {
                        setAnimation(40, 1);
                    } else {
                        fighter.vars[14] = 0;
                        fighter.vars[15] = -24576;
                        setAnimation(40, 8);
                    }
                }
                fighter.posX += fighter.vars[12];
                advanceAnimation();
                return;
            case 2:
                {
                    // There are 16 entries, and masking with 0xf keeps the index in 0..15 even
                    // when nextInt() is negative.
                    byte[] recoveryTimes = {1, 5, 5, 5, 10, 10, 10, 10, 15, 15, 15, 15, 20, 20, 20, 30};
                    FighterState mover = this.player;
                    advanceJump();
                    if (hasLanded() == 0) {
                        advanceAnimation();
                        return;
                    }
                    mover.step++;
                    mover.subStep = 0;
                    mover.airborne = 0;
                    mover.recoveryTime = recoveryTimes[random.nextInt() & 0xf];
                    if (mover.comboMode != 0) {
                        onLeapLanded();
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    private int beginPrimaryOrAltAction() {
        FighterState fighter = this.player;
        if (hasAltAction() == 0) {
            return beginPrimaryAnimation();
        }
        fighter.actionType = 3;
        fighter.vars[5] = 0;
        fighter.animVariant = fighter.power;
        return 1;
    }

    private void updatePrimaryAction() {
        FighterState fighter = this.player;
        switch (fighter.step) {
            case 0:
                playEffect((FighterState) null, 37 + (fighter.level & 3));
                if (fighter.power != 0) {
                    startStateAnimation(33);
                } else {
                    startStateAnimation(32);
                }
                return;
            case 1:
                // While animEvent is non-negative, new input can restart the action or follow up;
                // a negative event ends the chain.
                if (fighter.animEvent >= 0) {
                    if (isActionInputReady() != 0) {
                        if (checkFollowUp() == 0) {
                            beginPrimaryAnimation();
                            // step goes back to 0 so that case 0 restarts the state animation on
                            // the next tick.
                            fighter.step = 0;
                            break;
                        }
                        startFollowUp();
                    }
                    break;
                }
                endActionChain();
                break;
            default:
                break;
        }
        // Every path except case 0 advances the animation once per tick.
        advanceAnimation();
    }

    private int beginPrimaryAnimation() {
        FighterState fighter = this.player;
        if (fighter.comboMode == 0) {
            playEffect((FighterState) null, 37 + (fighter.level & 3));
        }
        int anim;
        if (fighter.power != 0) {
            fighter.animVariant = 5;
            anim = 33;
        } else {
            fighter.animVariant = 1;
            anim = 32;
        }
        // In combo mode only the action type is set and no animation starts; the caller sees 1.
        if (fighter.comboMode != 0) {
            fighter.actionType = 0;
            return 1;
        }
        fighter.step++;
        setAnimation(anim, fighter.animVariant);
        return 0;
    }

    private void updateSecondaryAction() {
        FighterState fighter = this.player;
        switch (fighter.step) {
            case 0:
                playEffect((FighterState) null, 37 + (fighter.level & 3));
                if (fighter.power == 0) {
                    startStateAnimation(34);
                } else {
                    startStateAnimation(35);
                }
                return;
            case 1:
                if (fighter.animEvent >= 0) {
                    if (isActionInputReady() != 0) {
                        if (checkFollowUp() == 0) {
                            beginSecondaryAnimation();
                            fighter.step = 0;
                            break;
                        }
                        startFollowUp();
                    }
                    break;
                }
                endSecondaryChain();
                break;
            default:
                break;
        }
        advanceAnimation();
    }

    private int beginSecondaryAnimation() {
        FighterState fighter = this.player;
        // Level becomes 2 only with power; otherwise the current level is kept as the variant.
        // Always returns 1.
        if (fighter.power != 0) {
            fighter.level = 2;
        }
        fighter.animVariant = (byte) (fighter.level & 0xff);
        return 1;
    }

    private void startStateAnimation(int anim) {
        FighterState fighter = this.player;
        fighter.step++;
        setAnimation(anim, fighter.animVariant);
    }

    private void updateAltAction() {
        FighterState fighter = this.player;
        if (fighter.altMode == 0) {
            switch (fighter.step) {
                case 0:
                    fighter.step++;
                    setAnimation(42, fighter.animVariant);
                    return;
                case 1:
                    updateAltActionHold();
                    return;
                default:
                    break;
            }
        } else {
            updateAltActionVariant();
        }
    }
}
