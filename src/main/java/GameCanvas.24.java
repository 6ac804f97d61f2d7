import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int screenState = 0;
    int screenSubState = 0;
    int[][] layoutTable;
    int[][] positionTable;
    int selection = 0;
    Image[] images;
    int[][] colorPalettes = {{16777215, 16711680, 13590800},
            {16777215, 0, 16736288, 16711680, 16776960, 8421504, 16354365, 14721088, 17578}};
    int[] colors;
    int counter = 0;
    int keyCode = 0;
    int keyState = 0;
    int menuIndex = 0;
    int menuCount = 0;
    int scrollX = 0;
    int scrollY = 0;
    Image backBuffer;
    Image background;
    int frameTime;
    Runtime runtime = Runtime.getRuntime();
    byte stage;
    byte round;
    byte difficulty;
    byte playerWins;
    byte opponentWins;
    byte roundResult;
    String message;
    String title;
    int screenWidth;
    int screenHeight;
    int originX;
    int originY;
    int timeLeft;
    int elapsedTicks;
    short score;
    short hiScore;
    short bonus;
    short comboCount;
    short maxCombo;
    byte paused;
    byte soundOn;
    int shakeX;
    int shakeY;
    byte option;
    short timerValue;
    short timerMax;
    byte continueCount;
    Random rng = new Random();
    int loadProgress;
    int stateTimer;
    int[] keyBuffer;
    int fadeLevel;
    int fadeStep;
    int flashTimer;
    int flashColor;
    int blinkTimer;
    FighterState player1 = new FighterState(this);
    FighterState activeActor;
    FighterActor actorOne;
    short cameraX = 0;
    short cameraY = 0;
    byte[][] stageData;
    int stageIndex = 0;
    AnimationData[][] characterAnimations;
    AnimationData[] effectAnimations;
    byte[][] resourceData;
    AnimationData[][][] animations = new AnimationData[2][][];
    int roundTimer;
    int introTimer;
    int outroTimer;
    short[] activeMove;
    byte[] moveBytes;
    byte[] moveFlags;
    int attackFlag;
    int bgScroll;
    int bgOffset;
    int bgLimit;
    int[] spriteFrames;
    int[] cellOwners;
    int[] spriteX;
    int[] spriteY;
    int[] spriteFlags;
    int[] spriteWidth;
    int[] spriteHeight;
    int spriteCount;
    int selectedCharacter;
    int opponentCharacter = -1;
    int resultState;
    int pauseTimer = 0;

    private byte setupIdleState() {
        activeActor.aiState = 3;
        activeActor.stateCounters[7] = 0;
        activeActor.moveIndex = 2;
        // moveIndex 2 shifted right gives moveId 1.
        activeActor.moveId = (byte) (activeActor.moveIndex >> 1);
        return 1;
    }

    private int tryStartMove() {
        activeActor.stateCounters[7] = 1;
        if (loadFighterData() == 0) {
            return 0;
        }
        chooseAttack();
        return startStandingMove();
    }

    private byte startStandingMove() {
        // moveId is twice moveIndex, e.g. moveIndex 2 loads entry 4 from table 36 or 37 depending
        // on the side.
        int moveId = activeActor.moveIndex << 1;
        activeActor.moveId = (byte) moveId;
        loadFrame(activeActor.playerSide == 0 ? 36 : 37,
                moveId);
        return 1;
    }

    private void selectMoveFromTable() {
        final short[] startTbl      = { 2, 4, 112 };
        final short[] endTbl        = { 8, 4, 112 };
        final byte[] moveIdTbl    = {
                10, 8, 8, 11,
                8, 8, 9, 8,
                9, 8, 8, 10,
                8, 8, 11, 13,
                8, 15, 9, 8,
                10, 12, 8, 8,
                11, 8, 9, 8,
                14, 12, 8, 10
        };

        if (activeActor.inputLock != 0) {
            return;
        }

        // second tracker first
        byte[] grid;

        // Tracker 1 runs first. If it fires, tracker 0 is not advanced on this tick at all.
        grid = activeActor.comboTrackers[1];
        activeMove = endTbl;
        this.moveBytes = moveIdTbl;
        moveFlags = activeActor.comboTrackers[1];
        dispatchStep(endTbl, moveIdTbl, grid);
        if (activeActor.comboTrackers[1][2] != 0) {
            // stateCounters[4] records which tracker fired (1 here, 0 below), and startHitStun and
            // the grab code later read it.
            activeActor.stateCounters[4] = 1;
            finishSequence(endTbl, moveIdTbl, activeActor.comboTrackers[1]);
            return;
        }

        // then the first tracker
        grid = activeActor.comboTrackers[0];
        activeMove = startTbl;
        this.moveBytes = moveIdTbl;
        moveFlags = activeActor.comboTrackers[0];
        dispatchStep(startTbl, moveIdTbl, grid);
        if (activeActor.comboTrackers[0][2] != 0) {
            activeActor.stateCounters[4] = 0;
            finishSequence(startTbl, moveIdTbl, activeActor.comboTrackers[0]);
        }
    }

    // tracker layout: [0] step type, [1] countdown, [2] triggered flag, [3] step index
    private void dispatchStep(short[] endTbl, byte[] moveIdTbl, byte[] grid) {
        final FighterState fs = activeActor;
        final int[] condTbl = {
                4096,
                8192
        };
        // Tracker 0 is triggered directly by key bit 4096, tracker 1 by 8192. The grid passed in
        // must be one of the actor's two trackers, since the index comes from matching the
        // reference.
        int condIdx;
        for (condIdx = 1; condIdx >= 0; condIdx--) {
            if (grid == activeActor.comboTrackers[condIdx]) break;
        }

        // --- check trigger condition ---
        if ((fs.keysPressed & condTbl[condIdx]) != 0) {
            // While a child actor is linked, neither the direct trigger nor any step advances on
            // this tick.
            if (fs.fighterActor != null) return;
            if (checkCanAct() == 0 && activeActor.stateCounters[7] != 0) {
                fs.moveTriggered = 1;
                grid[2] = 1;
                fs.moveIndex = 1;
                return;
            }
        }

        // --- read step type ---
        int moveType = grid[0] & 0xFF;

        switch (moveType) {
            case 0x00:
                advanceStep(endTbl, moveIdTbl, grid);
                return;

            case 0x01:
                advanceCount(endTbl, moveIdTbl, grid);
                return;

            case 0x02:
                advanceScan(endTbl, moveIdTbl, grid);
                return;

            default:
                return;
        }
    }

    private void advanceStep(short[] endTbl, byte[] moveIdTbl, byte[] grid) {
        final FighterState fs = activeActor;

        if (endTbl[0] == 0) {
            resetStep(grid);
            return;
        }

        // Only the low 4 bits of the stick are compared. Example: startTbl needs stick value 2 and
        // endTbl needs 8 to begin.
        if ((fs.stickInput & 0xF) != endTbl[0]) {
            resetStep(grid);
            return;
        }

        // advance to next phase
        grid[0] = (byte) (grid[0] + 1);
        grid[3] = (byte) (grid[3] + 1);
        rollCountdown(moveIdTbl, grid);
    }

    private void advanceCount(short[] endTbl, byte[] moveIdTbl, byte[] grid) {
        final FighterState fs = activeActor;

        // Counting down a byte. When it reaches zero the whole sequence resets, so every step must
        // complete within the rolled 8 to 15 ticks.
        if (--grid[1] == 0) {
            resetStep(grid);
            return;
        }

        int moveIdx = grid[3];
        if ((fs.stickInput & 0xF) != endTbl[moveIdx]) {
            return;
        }

        {
            // Needs endTbl[moveIdx + 1] to exist. With the 3-entry tables, steps only reach index
            // 1 here. For both tables the mask is 112, so a button press or hold ends the sequence
            // early via rollCharge.
            int buttonMask = endTbl[moveIdx + 1] & 0x3F0;
            if (buttonMask != 0) {
                int heldButtons;
                if ((heldButtons = buttonMask & 0xFFFF & fs.keysPressed) != 0
                        || (heldButtons = buttonMask & 0xFFFF & fs.keysHeld) != 0) {
                    rollCharge(grid, heldButtons);
                    return;
                }
                // No button yet: switch to the scan type (2), which waits on the button mask at
                // the next index.
                grid[0] = (byte) (grid[0] + 1);
            }
        }

        grid[3] = (byte) (grid[3] + 1);
        rollCountdown(moveIdTbl, grid);
    }

    private void advanceScan(short[] endTbl, byte[] moveIdTbl, byte[] grid) {
        final FighterState fs = activeActor;

        // decrement timer
        if (--grid[1] == 0) {
            // timer expired, reset
            resetStep(grid);
            return;
        }

        // compute held buttons
        int buttonMask = endTbl[grid[3]] & 0x3F0;
        int heldButtons;
        // if no buttons held, stay in this phase
        if ((heldButtons = buttonMask & 0xFFFF & fs.keysPressed) == 0
                && (heldButtons = buttonMask & 0xFFFF & fs.keysHeld) == 0) {
            return;
        }

        rollCharge(grid, heldButtons);
    }

    private void finishSequence(short[] endTbl, byte[] moveIdTbl, byte[] grid) {
        final FighterState fs = activeActor;
        fs.actionState = 6;
        fs.phase = 0;
        fs.subPhase = 0;
        // The triggered flag is cleared so finishSequence runs once per completed sequence.
        grid[2] = 0;
        activeActor.stateCounters[7] = 1;
        beginAction();
    }

    private void rollCharge(byte[] grid, int heldButtons) {
        final short[] chargeTbl = { 0, 2, 4 };
        final FighterState fs = activeActor;

        if (fs.fighterActor != null) {
            return;
        }

        // check if fighter can act
        if (checkCanAct() == 0 && activeActor.stateCounters[7] != 0) {
            chooseAttack();
            // Fires only if more countdown remains than the move's charge cost, where moveIndex 0,
            // 1, 2 costs 0, 2, 4. Example: moveIndex 2 with countdown 5 fires, but with countdown
            // 4 it resets.
            if (chargeTbl[fs.moveIndex] < grid[1]) {
                grid[2] = 1;
                fs.moveTriggered = 1;
            } else {
                resetStep(grid);
            }
        }
    }

    private void resetStep(byte[] grid) {
        // --- reset tracker ---
        grid[0] = 0;
        grid[3] = 0;
        grid[2] = 0;
    }

    private void rollCountdown(byte[] moveIdTbl, byte[] grid) {
        // pick a random countdown for the next step
        grid[1] = moveIdTbl[rng.nextInt() & 0x1F];
    }

    private void updateFighterState2() {
        // A non-zero countdown freezes this whole state update for that many ticks.
        if (activeActor.countdown != 0) {
            activeActor.countdown--;
            return;
        }
        // stateCounters[7] acts as an input window: triggers need it to be non-zero, and it
        // shrinks by one per tick. tryStartMove and tryStartDefense open it for 1 tick,
        // tryStartCounter for 5.
        if (activeActor.stateCounters[7] != 0) {
            activeActor.stateCounters[7]--;
        }
        switch (activeActor.aiState) {
            case 0:
                updateStandState2();
                return;
            case 1:
                updateCrouchState2();
                return;
            case 2:
                final FighterState state = activeActor;
                handleHit(
                                state,
                                state.stateFlagA,
                                (byte) activeActor.stateCounters[0]);
                if (recoverTimer() != 0) {
                    state.blocked = 0;
                    playHitSound(state, 0x2F);
                    enterThrow();
                } else {
                    stepSequence();
                }
                return;
            case 3:
                updateBlockState();
                return;
            default:
        }
    }

    private void updateStandState2() {
        switch (activeActor.phase & 0xFF) {
            case 0:
                if (activeActor.playerSide == 0) {
                    activeActor.phase = (byte) ((activeActor
                            .phase & 0xFF) + 1);
                    loadFrame(32, activeActor.moveId);
                } else {
                    activeActor.phase = (byte) ((activeActor
                            .phase & 0xFF) + 1);
                    loadFrame(33, activeActor.moveId);
                }
                // Sound ids 37 to 40, chosen by the low two bits of moveIndex.
                playHitSound(null, 37 + (activeActor.moveIndex & 3));
                break;
            case 1:
                if (activeActor.animStatus < 0) {
                    activeActor.stateCounters[7] = 0;
                    enterGuard();
                    return;
                }
                break;
            default:
                break;
        }
        stepSequence();
    }

    private void updateCrouchState2() {
        if (activeActor.playerSide == 0) {
            if ((activeActor.phase & 0xFF) == 0) {
                playHitSound(null, 37 + (activeActor.moveIndex & 3));
                activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
                loadFrame(34, activeActor.moveId);
            } else {
                updateCrouchEnd();
            }
            stepSequence();
        } else {
            updateJumpState();
        }
    }

    private void updateCrouchEnd() {
        if (activeActor.animStatus < 0) {
            activeActor.stateCounters[7] = 0;
            enterHighGuard();
        }
    }

    private void updateJumpState() {
        switch (activeActor.phase & 0xFF) {
            case 0:
                activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
                // Values are in units of 65536: speed starts at 14 and drops by 1 each tick. Moves
                // of 14, 13, ..., 1, 0 total 105 whole units over 15 ticks, after which the speed
                // reaches -1 and the phase ends.
                activeActor.stateCounters[9] = -65536;
                activeActor.stateCounters[8] = 917504;
                playHitSound(null, 0x27);
                loadFrame(35, activeActor.moveId);
                return;
            case 1:
                if ((activeActor.animStatus & 0xFF) != 0) {
                    activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
                }
                stepSequence();
                return;
            case 2:
                if (activeActor.facing == 0) {
                    activeActor.posX -=
                            activeActor.stateCounters[8];
                } else {
                    activeActor.posX +=
                            activeActor.stateCounters[8];
                }
                activeActor.stateCounters[8] +=
                        activeActor.stateCounters[9];
                if (activeActor.stateCounters[8] < 0) {
                    activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
                }
                // Adding characterIndex staggers the check so the fighters test their pending step
                // on different ticks. It happens once every 4 ticks, and only while stepLock is
                // clear.
                if (((((elapsedTicks & 0xFF) + activeActor.characterIndex) & 3) == 0)
                        && activeActor.stepLock == 0) {
                    if (activeActor.cpuControlled != 0) {
                        if (activeActor.stepPending != 0) {
                            activeActor.stepPending = 0;
                            enterHurt();
                        }
                    } else if (activeActor.stepPending != 0) {
                        activeActor.stepPending = 0;
                        enterSpecial();
                    }
                }
                return;
            case 3:
                if ((activeActor.animStatus & 0x8000) != 0) {
                    if (activeActor.cpuControlled != 0) {
                        activeActor.stateCounters[7] = 0;
                        enterHighGuard();
                    } else {
                        enterCrouchIdle();
                    }
                } else {
                    stepSequence();
                }
            default:
                break;
        }
    }

    private void updateBlockState() {

        if ((activeActor.phase & 0xFF) == 0) {
            activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
            if (activeActor.cpuControlled != 0) {
                activeActor.subPhase = 0;
                // A CPU fighter picks its facing from input bit 8, while a player faces away from
                // fieldSide. The opponent is then turned to face the other way.
                if ((activeActor.inputBits & 8) != 0) {
                    activeActor.facing = 0;
                } else {
                    activeActor.facing = 1;
                }
            } else {
                activeActor.moveDirection = (byte) (activeActor.fieldSide ^ 1);
                activeActor.facing = activeActor.moveDirection;
            }
            activeActor.opponent.facing = (byte) (activeActor.facing ^ 1);
            loadFrame(0x28, activeActor.moveId);
        } else {
            updateBlockRelease();
        }
    }

    private void updateBlockRelease() {
        if ((activeActor.subPhase & 0xFF) == 0) {
            // setAttackState is called once, when the animation first reports a non-zero low byte.
            // subPhase 1 then only waits for the end bit.
            if ((activeActor.animStatus & 0xFF) != 0) {
                activeActor.subPhase = (byte) ((activeActor.subPhase & 0xFF) + 1);
                setAttackState(0, activeActor.facing ^ 1, 12);
            }
            stepSequence();
        } else if ((activeActor.animStatus & 0x8000) != 0) {
            // Facing is flipped back at the end and saved as lastFacing.
            activeActor.facing = (byte) (activeActor.facing ^ 1);
            activeActor.lastFacing =
                    (activeActor.facing);
            if (activeActor.cpuControlled != 0) {
                activeActor.stateCounters[7] = 0;
                enterGuard();
            } else {
                enterStandIdle();
            }
        } else {
            stepSequence();
        }
    }

    private void updateHitStun2() {
        updateHitStunStates();
    }

    private void updateHitStunStates() {
        switch (activeActor.phase & 0xFF) {
            case 0:
                startHitStun();
                return;
            case 1:
                applyHitStun(activeActor.stateCounters[4]);
                return;
            case 2:
                if (tickStun(activeActor.stateCounters[4]) == 0) {
                    activeActor.stateCounters[7] = 0;
                    enterGuard();
                }
            default:
        }
    }

    private void startHitStun() {
        activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
        activeActor.stateCounters[6] = 10;
        // The stun frame depends on which tracker fired: 1 for tracker 0, 4 for tracker 1.
        if (activeActor.stateCounters[4] == 0) {
            loadFrame(38, 1);
        } else {
            loadFrame(38, 4);
        }
    }

    private void applyHitStun(int param) {
        FighterActor slot;
        // Waits until the animation reports frame 1 before spawning the child. The phase advances
        // even if no free slot exists.
        if ((activeActor.animStatus & 0xFF) != 1) {
            stepSequence();
            return;
        }

        activeActor.phase = (byte) ((activeActor.phase & 0xFF) + 1);
        if ((slot = takeFreeSlot()) != null) {
            slot.visible = 1;
            slot.variant = (byte) (1 + param);
            // Only the whole (high 16-bit) parts of the owner's position are copied, and the slot
            // keeps its own low half.
            slot.posX = setHigh16(slot.posX, highWord(activeActor.posX))
                    ;
            slot.posY = setHigh16(slot.posY, highWord(activeActor.posY))
                    ;
            slot.facing = activeActor.facing;
            slot.animSlot = 1;
            slot.owner = activeActor;
            // Linking the child to the owner is what makes tickStun type 1 wait: stun ends once
            // the child clears this link.
            activeActor.fighterActor = slot;
            if (param == 1) {
                if (activeActor == player1) {
                    updateStub(
                            activeActor.hudSlot,
                            1);
                }
            } else {
                if (activeActor == player1) {
                    updateStub(
                            activeActor.hudSlot,
                            0);
                }
            }
        }
        if (param == 0) {
            // Type 0 has no child to wait on, so stun lasts 40 ticks instead, and tickStun reports
            // the end on the 40th call.
            activeActor.stunTimer = 0x28;
        }
        stepSequence();
    }

    private byte tickStun(int type) {
        if (type == 0) {
            // Treated as unsigned: it only stops at exactly zero, so it must start above zero.
            activeActor.stunTimer = (byte) ((activeActor.stunTimer
                    & 0xFF)
                    - 1);
            if ((activeActor.stunTimer & 0xFF) == 0) {
                return 0;
            }
        } else {
            if (activeActor.fighterActor == null) {
                return 0;
            }
        }
        stepSequence();
        return 1;
    }

    private void updateChildState() {
        switch (actorOne.bodyState & 0xFF) {
            case 0:
                initChild();
                return;
            case 1:
                updateChildMovement();
                return;
            case 2:
                // The owner link is dropped one tick before the entity is released in state 3.
                actorOne.bodyState =
                        (byte) ((actorOne.bodyState & 0xFF) + 1);
                actorOne.owner.fighterActor = null;
                return;
            case 3:
                releaseEntity(actorOne);
            default:
                return;
        }
    }

    private void initChild() {
        final byte[] detailData1 = {
                0, 0, 0, 0,
                -18, 24, 24, 24,
                -13, 16, 12, 16
        };
        final byte[] detailData2 = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                -20, 18, 16, 14, 14, 1, 62, 3, 2, 4, 5, 12,
                -20, 18, 16, 14, 14, 1, 62, 3, 2, 4, 5, 12,
                -20, 18, 16, 14, 14, 1, 62, 3, 2, 5, 5, 12,
                -12, 14, 10, 10, 14, 1, 62, 3, 2, 4, 5, 12,
                -12, 14, 10, 10, 14, 1, 62, 3, 2, 4, 5, 12,
                -12, 14, 10, 10, 14, 1, 62, 3, 2, 5, 5, 12
        };
        final int[] frameData = {
                0, 1, 2, 2, 0, 19, 29, 20, 30, 16, 41, 23,
                72, 0, 48, 39, 121, 0, 50, 39,
                72, 0, 48, 39, 121, 0, 50, 39,
                72, 0, 48, 39, 121, 0, 50, 39,
                72, 0, 48, 39, 121, 0, 50, 39,
                30, 16, 41, 23, 0, 19, 29, 20, 0,
                19, 29, 20};
        final FighterActor child = actorOne;
        child.imageId = (short) loadImage(18);
        ((FighterState) child).spriteId = (short) addSprite(child.imageId);
        // Four ints per frame rectangle, read as frame * 4 in updateChildMovement.
        child.frameRects = frameData;
        setSpriteFlags(((FighterState) child).spriteId, 8192);
        setSpriteScale(((FighterState) child).spriteId, 44, 70);
        setSpriteRect(((FighterState) child).spriteId, 0, 0, 2, 2);
        cellOwners[((FighterState) child).spriteId] = 1;
        if ((child.facing & 1) != 0) {
            clearSpriteFlags(((FighterState) child).spriteId, 4);
        } else {
            setSpriteFlags(((FighterState) child).spriteId, 4);
        }
        // Parked at 1000,1000 until updateChildMovement places it.
        setSpritePosition(((FighterState) child).spriteId, 1000, 1000);
        if (child.facing == 0) {
            // Spawns 72 units in front of the owner, on the side given by facing, and 30 lower.
            child.posX = addHigh16(child.posX, 72);
        } else {
            child.posX = addHigh16(child.posX, (-72));
        }
        child.posY = addHigh16(child.posY, 30);
        child.tick = 0;
        child.strength = 15;
        // Moving to bodyState 1 makes this setup run only once.
        child.bodyState++;
        child.alive = 1;
        child.moveDirection = (byte) (child.facing ^ 1);
        child.collidable = 1;
        child.health = 256;
        // Each box set gets its own arrays filled from the same data, so changing one set leaves
        // the others untouched.
        child.bodyBoxes = new byte[3][4];
        child.hurtBoxes = new byte[3][4];
        child.guardBoxes = new byte[3][4];
        child.pushBoxes = new byte[3][4];
        child.extraBoxes = new byte[3][4];
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 4; k++) {
                child.bodyBoxes[j][k] = detailData1[j * 4 + k];
                child.hurtBoxes[j][k] = detailData1[j * 4 + k];
                child.guardBoxes[j][k] = detailData1[j * 4 + k];
                child.pushBoxes[j][k] = detailData1[j * 4 + k];
                child.extraBoxes[j][k] = detailData1[j * 4 + k];
            }
        }
        child.attackBoxes = new byte[7][];
        for (int j = 0; j < 7; j++) {
            child.attackBoxes[j] = new byte[12];
            for (int k = 0; k < 12; k++) {
                child.attackBoxes[j][k] = detailData2[j * 12 + k];
            }
        }
        child.flags = new byte[32];
        for (int j = 0; j < 32; j++) {
            child.flags[j] = 0;
        }
        child.currentBodyBoxes = child.bodyBoxes;
        child.currentHurtBoxes = child.hurtBoxes;
        child.currentGuardBoxes = child.guardBoxes;
        child.currentPushBoxes = child.pushBoxes;
        child.currentAttackBoxes = child.attackBoxes;
        child.currentExtraBoxes = child.extraBoxes;
        setAnimFrame(child,
                animations[child.owner.characterIndex][1][child.animSlot]);
    }

    private void updateChildMovement() {
        int dx;
        int dy;
        final short[] offsetTbl = { 0, 0, -38, 59, -60, 42, -73, 29 };

        final FighterActor child = actorOne;
        tickEntity(child);
        final FighterState owner = child.owner;

        int animFrame = owner.animStatus & 0xFF;

        dx = offsetTbl[animFrame * 2];
        if (child.facing == 0) {
            child.posX = setHigh16(child.posX, highWord(owner.posX) + dx);
        } else {
            child.posX = setHigh16(child.posX, highWord(owner.posX) - dx);
        }

        dy = offsetTbl[animFrame * 2 + 1];
        child.posY = setHigh16(child.posY, highWord(owner.posY) + 1 + dy);
        short frame = child.frame;
        if (frame < 16) {
            setSpriteRect(((FighterState) child).spriteId,
                    child.frameRects[frame * 4 + 0],
                    child.frameRects[frame * 4 + 1],
                    child.frameRects[frame * 4 + 2],
                    child.frameRects[frame * 4 + 3]);
        }

        setSpritePosition(((FighterState) child).spriteId,
                highWord(child.posX),
                highWord(child.posY));
        // Each tick the owner's cell is marked 2 and the opponent's 0, while the child's cell was
        // set to 1 at spawn.
        cellOwners[child.owner.spriteId] =
                2;
        cellOwners[child.owner
                .opponent
                .spriteId] = 0;
        // The child lives only while its owner is alive, not in bodyState 2, not in actionState 7
        // and not frozen. Otherwise it starts removing itself.
        if (owner.health >= 0 && owner.bodyState != 2 && owner.actionState != 7 && owner.frozen == 0) {
            if (child.health < 0) {
                // On losing health, the child switches to animation 3, clamps health to 0 and
                // skips 8 timer steps ahead.
                setAnimFrame(child,
                        animations[child.owner.characterIndex][1]
                                [3]);
                child.health = 0;
                for (int i = 0; i < 8; i++) {
                    advanceTimer(child);
                }
            }
            if (child.animStatus >= 0) {
                advanceTimer(child);
                checkRange(child);
                return;
            }
            advanceChildPhase();
            return;
        }
        advanceChildPhase();
    }

    private void advanceChildPhase() {
        final FighterActor child = actorOne;
        // Normally this goes to state 2, which clears the owner's link on the next tick before
        // release. With health -1 it jumps straight to state 3 and clears the link now.
        child.bodyState =
                (byte) (child.bodyState + 1);
        if (child.health != -1) {
            return;
        }
        child.bodyState =
                (byte) (child.bodyState + 1);
        child.owner.fighterActor = null;
    }

    private void updateThrowState() {
        FighterState fs = activeActor;
        // countdown timer
        if (fs.countdown != 0) {
            fs.countdown = fs.countdown - 1;
            return;
        }

        // phase 0: state not started
        if ((fs.phase & 0xFF) == 0) {
            // A ready special with no linked child overrides aiState with the grab state before
            // the dispatch below.
            if (((fs.specialReady & 0xFF) != 0)
                    && (fs.fighterActor == null)) {
                fs.aiState = 4;
            } else {
                tryThrowCheck();
            }
        }

        switch (fs.aiState) {
            case 0:
                updateThrowStart();
                return;
            case 1:
                updateThrowStep();
                return;
            case 2:
                // Phase is forced to 2 on every tick spent in this state.
                fs.phase = (byte) 2;

                if (recoverTimer() == 0) {
                    stepSequence();
                } else {
                    fs.blocked = 0;
                    fs.hitCount = 0;
                    playHitSound(fs, 0x2F);
                    enterJump2();
                }
                return;

            case 3:
                updateBlockState();
                return;

            case 4:
                updateGrabState();
                return;

            default:
                return;
        }
    }

    private void updateThrowStart() {
        final FighterState fs = activeActor;

        // phase != 0: state already started
        if ((fs.phase & 0xFF) != 0) {
            // check release bit
            if ((fs.animStatus & 0x8000) != 0) {
                enterStandIdle();
            } else {
                stepSequence();
            }
            return;
        }

        if (fs.playerSide == 0) {
            fs.moveIndex =
                    (byte) 0;
            fs.moveId = (byte) 0;
            playHitSound(null, 0x25 + (fs.moveIndex & 3));
            fs.phase = (byte) ((fs.phase & 0xFF) + 1);
            loadFrame(32, fs.moveId);
        } else {
            // Side 1 uses moveIndex 2, matching sound 0x27 = 0x25 + 2 as in side 0's formula.
            fs.moveId = 10;
            fs.moveIndex = (byte) 2;
            playHitSound(null, 0x27);
            fs.phase = (byte) ((fs.phase & 0xFF) + 1);
            loadFrame(33, fs.moveId);
        }

        stepSequence();
    }

    private void updateThrowStep() {
        final FighterState fs = activeActor;

        if (fs.playerSide == 0) {
            if ((fs.phase & 0xFF) == 0) {
                fs.moveId = (byte) 1;
                fs.moveIndex =
                        (byte) 0;
                playHitSound(null, 0x25);
                fs.phase = (byte) ((fs.phase & 0xFF) + 1);
                loadFrame(0x22, fs.moveId);
            } else {
                updateThrowEnd();
            }
        } else {
            fs.moveIndex = (byte) 2;
            if ((fs.phase & 0xFF) == 0) {
                fs.moveId = (byte) 5;
            }
            updateJumpState();
        }
    }

    private void updateThrowEnd() {
        if (activeActor.animStatus < 0) {
            enterCrouchIdle();
        } else {
            stepSequence();
        }
    }

    private void updateGrabState() {
        updateGrabStep();
    }

    private void updateGrabStep() {
        FighterState fs;
        int moveType;
        fs = activeActor;

        // Read before phase 0 overwrites stateCounters[4] with playerSide. On that first tick
        // moveType is unused; later phases read the side-based value.
        moveType = (fs.stateCounters[4] == 0) ? 0 : 1;

        // switch on the phase within the grab action
        switch (fs.phase & 0xFF) {
            // phase 0: start hit stun with the side as parameter
            case 0:
                fs.stateCounters[4] = fs.playerSide;
                startHitStun();
                break;
            // phase 1: apply hit stun
            case 1:
                applyHitStun(moveType);
                break;
            // phase 2: tick stun timer, exit if done
            case 2:
                if (tickStun(moveType) == 0) {
                    enterStandIdle();
                }
                break;
        }
    }

    private byte setupAttackState() {
        activeActor.moveIndex = 0;
        activeActor.moveId = 1;
        loadFrame(
                activeActor.playerSide == 0 ? 36 : 37,
                1);
        return 1;
    }

    private void drawHealthBars() {
        // Clear before drawing so the old bar does not show through.
        clearBar(8);
        drawBar(8);
    }

    private int tryStartCounter() {
        // A 5-tick window, wider than the 1 tick used by tryStartMove and tryStartDefense.
        activeActor.stateCounters[7] = 5;

        if (checkCounterWindow() == 0) {
            return 0;
        }
        activeActor.aiState = 0;
        chooseAttack();
        if (activeActor.playerSide != 0) {
            activeActor.moveIndex = 1;
        }
        return readCounterHit();
    }

    private int checkCounterWindow() {
        attackFlag = activeActor.inputBits;
        // Non-zero when any of the button bits 0x3F0 is pressed this tick. It also stores
        // inputBits into attackFlag as a side effect.
        return activeActor.keysPressed & 0x3F0;
    }

    private int readCounterHit() {
        return startStanceAction();
    }

    private void updateCounterState() {
        if (activeActor.countdown != 0) {
            activeActor.countdown--;
        } else {
            if (activeActor.stateCounters[7] != 0) {
                activeActor.stateCounters[7]--;
            }
            // States 2 and 3 do nothing here.
            switch (activeActor.aiState) {
                case 0:
                    updateNeutral();
                    return;
                case 1:
                    updateCrouchMode();
                    return;
                case 2:
                case 3:
                default:

            }
        }
    }

    private int tryStartDefense() {
        FighterState fs = activeActor;
        fs.stateCounters[7] = 1;
        if (checkCounterWindow() == 0) {
            return 0;
        } else {
            chooseAttack();
            fs.aiState = 1;
            return 1;
        }
    }
}
