import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The update methods here all act on activeFighter, which starts out null, so it must point at
 * fighter1 or fighter2 before any of them runs.
 */
public class GameCanvas extends Canvas implements Runnable {
    int state = 0;
    int nextState = 0;
    int[][] intGrid;
    int cursor = 0;
    boolean isPaused = false;
    int frameCount = 0;
    int tickCount = 0;
    int timerValue;
    int menuIndex = 0;
    int scrollX = 0;
    int scrollY = 0;
    int delayCount = 0;
    Image backgroundImage;
    short stageFlags;
    int boundLeft;
    int boundRight;
    int boundTop;
    byte gameMode;
    byte roundNumber;
    byte playerWins;
    byte opponentWins;
    int cameraX;
    int cameraY;
    int shakeX;
    int shakeY;
    int flashTimer;
    int pauseTimer;
    int introTimer;
    int outroTimer;
    Fighter fighter1 = new Fighter(this);
    Fighter fighter2 = new Fighter(this);
    Fighter activeFighter;
    byte selectedStage;
    short shakeOffset = 0;
    short timeLeft = 0;
    short comboCount = 0;
    Cell[] keyFrames;
    int[] stageHeader;
    byte[][] activeBodyFrames;
    byte[][][] activeBodyAnims;
    int[] stageLayers;
    int[] stageTiles;
    int[] stageColors;
    int[] stageScroll;
    byte[][] activeFlagBytes;
    byte[][][] activeFlagLayers;
    short[] stageIndexTable;
    Cell[][] cellBounds;
    byte[][] cellBytes;
    byte[] byteVirtualFrameList;
    short[][] frameOffsets;
    byte[][] bodyFrames;
    byte[][][] bodyAnims;
    byte[][] flagBytes;
    byte[][][] flagLayers;
    NewFighter midlet;
    Class resourceClass;
    String[] fighterNames = {"RYU", "EDMOND HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI", "ZANGIEF", "DHALSIM", "RYU/KEN",
            "M.BISON", "SAGAT", "BALROG", "VEGA"};
    int selectedFighter = 0;
    int opponentFighter;
    int stageNumber;
    short[][][] arrShort3S;
    /**
     * One row per p in loadHitBoxes, giving the kinds for image slots 0 to 2.
     */
    int[][] imageKinds = {{0, 1, 22}, {0, 1, 19}, {0, 1, 2}, {0, 1, 18}, {0, 1, 20}, {0, 1, 3}, {0, 1, 27}, {0, 1, 5},
            {0, 1, 25}, {0, 1, 23}, {0, 1, 1}, {0, 1, 0}};
    int bonusScore = 0;

    /**
     * Step 0 turns the fighter to its side. Step 1 waits on the low byte of animFlags. Steps 2 and
     * 3 decelerate until checkGround reports ground, then clear aerialFlag.
     */
    private void updateIdleState2() {
        Fighter f = this.activeFighter;
        switch (f.step) {
            case 0:
                f.step++;
                f.targetFacing = f.side;
                f.facing = f.side;
                advanceIdle();
                return;
            case 1:
                advanceIdle();
                return;
            case 2:
                // With the low byte clear, the step is held until ground is reached. With it set,
                // the step moves straight to step 3 and the attack state.
                if ((f.animFlags & 0xff) == 0) {
                    decelerate(this.activeFighter);
                    if (checkGround() == 0) {
                        stepSequence();
                        return;
                    }
                    f.aerialFlag = 0;
                    setMoveSprite(40);
                }
                f.step++;
                setAttackState(0, f.facing, 12);
                return;
            case 3:
                decelerate(this.activeFighter);
                if (checkGround() == 0) {
                    stepSequence();
                } else {
                    f.aerialFlag = 0;
                    resetHurt();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Advances the step only while the low byte of animFlags is clear; the sequence plays either
     * way.
     */
    private void advanceIdle() {
        Fighter f = this.activeFighter;
        if ((f.animFlags & 0xff) == 0) {
            f.step++;
        }
        stepSequence();
    }

    /**
     * Step 0 faces the fighter along velocityX and starts the airborne check. Steps 4 to 6 stop
     * movement, wait for ground, then attack and recover.
     */
    private void updateThrow3() {
        Fighter f = this.activeFighter;
        switch (f.step) {
            case 0:
                f.step++;
                f.airActionFlag = 1;
                f.moveColumn = 1;
                f.moveRow = 0;
                setMoveSprite(39);
                if (f.velocityX < 0) {
                    f.facing = 0;
                } else {
                    f.facing = 1;
                }
                playHitSound(f, 117);
                updateAttackCheck();
                return;
            case 1:
                updateAttackCheck();
                return;
            case 2:
                // The timer was set to 8 on entry, so this step lasts 8 calls.
                if (--f.timer == 0) {
                    f.step++;
                    finishAction();
                }
                return;
            case 3:
                finishAction();
                return;
            case 4:
                f.velocityX = 0;
                f.accelX = 0;
                f.velocityY = 0;
                if ((f.animFlags & 0xff) != 0) {
                    f.step++;
                } else {
                    stepSequence();
                }
                return;
            case 5:
                {
                    Fighter f2 = this.activeFighter;
                    if (checkGround() == 0) {
                        decelerate(this.activeFighter);
                        return;
                    }
                    // Landing shifts position by 40 and attacks with a horizontal push of 64
                    // toward facing.
                    f2.step++;
                    f2.position = offsetValue(f2.position, 40);
                    int dxSign;
                    if (f2.facing == 0) {
                        dxSign = -64;
                    } else {
                        dxSign = 64;
                    }
                    vibrate2(10);
                    startAttack(1, f2.facing, 13, 2, dxSign, 0, 46);
                    return;
                }
            case 6:
                // A set high byte of animFlags ends the move; targetFacing is copied before
                // recovery.
                if ((f.animFlags & 0xff00) != 0) {
                    f.targetFacing = f.facing;
                    resetAndRecover();
                    return;
                }
                stepSequence();
                return;
            default:
                return;
        }
    }

    private void startDash2() {
        Fighter f = this.activeFighter;
        if (f.velocityY < 0) {
            f.jumpPhase = 0;
        } else {
            f.jumpPhase = 2;
        }
        decelerate(f);
        // Same step arithmetic as in updateAttackCheck: net +3, or net +1 with the offset, speeds
        // and gravity set below.
        f.step += 3;
        f.facing = f.targetFacing = (byte) (f.side ^ 1);
        if ((shortValue(f.position) & 0xffff) < 64) {
            f.position = offsetValue(f.position, 40);
            f.step -= 2;
            if (f.facing < 0) {
                f.velocityX = 16;
            } else {
                f.velocityX = -16;
            }
            f.accelX = 0;
            f.velocityY = 1536;
            f.gravity = 128;
        }
        f.timer = 8;
        setMoveSprite(9);
    }

    private void updateAttackCheck() {
        Fighter f = this.activeFighter;
        if (f.velocityY < 0) {
            f.jumpPhase = 0;
        } else {
            f.jumpPhase = 2;
        }
        decelerate(f);
        if (checkGround() != 0) {
            f.airActionFlag = 0;
            resetHurt();
            return;
        }
        if ((f.animFlags & 0xff) == 0 && selectSpecialMove() != 0) {
            // From updateThrow3 step 1 this lands on step 4. When the low 16 bits of position are
            // under 64, the -2 below makes it step 2, where the timer of 8 is counted down before
            // finishAction.
            f.step += 3;
            f.facing = f.targetFacing = (byte) (f.side ^ 1);
            if ((shortValue(f.position) & 0xffff) < 64) {
                f.position = offsetValue(f.position, 40);
                f.step -= 2;
                if (f.facing < 0) {
                    f.velocityX = 16;
                } else {
                    f.velocityX = -16;
                }
                f.accelX = 0;
                f.velocityY = 1536;
                f.gravity = 128;
            }
            f.timer = 8;
            setMoveSprite(9);
        } else {
            stepSequence();
        }
    }

    private void finishAction() {
        Fighter f = this.activeFighter;
        decelerate(f);
        if (f.velocityY < 0) {
            // The step is held, with the sequence still playing, until velocityY turns negative.
            f.step++;
        }
        stepSequence();
    }

    private void updateGuard5() {
        Fighter f = this.activeFighter;
        switch (f.step) {
            case 0:
                f.step++;
                // With controlFlag set, bit 8 of inputBits sets facing and targetFacing takes the
                // opposite of the old facing. Otherwise both face away from side.
                if (f.controlFlag != 0) {
                    f.targetFacing = (byte) (f.facing ^ 1);
                    if ((f.inputBits & 8) != 0) {
                        f.facing = 1;
                    } else {
                        f.facing = 0;
                    }
                } else {
                    f.targetFacing = (byte) (f.side ^ 1);
                    f.facing = (byte) (f.side ^ 1);
                }
                return;
            case 1:
                if ((f.animFlags & 0xff) != 0) {
                    f.step++;
                    int dxSign;
                    if (f.facing == 0) {
                        dxSign = -64;
                    } else {
                        dxSign = 64;
                    }
                    startAttack(1, f.facing, 12, 2, dxSign, 0, 46);
                } else {
                    stepSequence();
                }
                return;
            case 2:
                // Same finish rule as step 6 of updateThrow3.
                if ((f.animFlags & 0xff00) != 0) {
                    f.targetFacing = f.facing;
                    resetAndRecover();
                } else {
                    stepSequence();
                }
                return;
            default:
                return;
        }
    }

    // Each 8-byte row: box x, box y, box width, box height, throw mode, result move, padding.
    private byte selectSpecialMove() {
        byte[] byteArrVirtualTable = {-38, 53, 34, 27, 1, 8, 0, 0, 0, 53, 60, 16, 1, 9, 0, 0, -31, 53, 30, 16, 0, 10, 0, 0};
        byte[] local = new byte[8];
        Fighter f = this.activeFighter;
        // Returns 0 without a throw test when stance is 1 or airActionFlag is clear.
        if (f.stance != 1 && f.airActionFlag != 0) {
            // variantFlag picks the row at offset 8 (result 9, throw mode 1); otherwise the row at
            // offset 16 is used (result 10, mode 0).
            if (f.variantFlag != 0) {
                for (int i = 0; i < 8; i++) {
                    local[i] = byteArrVirtualTable[8 + i];
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    local[i] = byteArrVirtualTable[16 + i];
                }
            }
            if (local[5] != 0) {
                f.boxX = (short) local[0];
                f.boxY = (short) local[1];
                f.boxWidth = (short) local[2];
                f.boxHeight = (short) local[3];
                // The mode byte selects the argument to tryThrow. The move id is returned only if
                // that test succeeds.
                if (local[4] != 0) {
                    if (tryThrow((byte) 1) != 0) {
                        return local[5];
                    }
                } else if (tryThrow((byte) 0) != 0) {
                    return local[5];
                }
            }
        }
        return 0;
    }

    private byte selectMoveFrame() {
        byte[] byteArrVirtualTable = {-31, 53, 30, 16, 0, 10, 0, 0};
        byte[] local = new byte[8];
        Fighter f = this.activeFighter;
        // A row is copied only when inputBits has a bit of 0xc and a bit of 0x70 set. Otherwise
        // local keeps the zeros from new byte[8], local[5] is 0, and the method returns 0.
        if ((f.inputBits & 0xc) != 0 && (f.inputBits & 0x70) != 0) {
            for (int i = 0; i < 8; i++) {
                local[i] = byteArrVirtualTable[0 + i];
            }
        }
        if (local[5] != 0) {
            f.boxX = (short) local[0];
            f.boxY = (short) local[1];
            f.boxWidth = (short) local[2];
            f.boxHeight = (short) local[3];
            if (local[4] != 0) {
                if (tryThrow((byte) 1) != 0) {
                    return local[5];
                }
            } else if (tryThrow((byte) 0) != 0) {
                return local[5];
            }
        }
        return 0;
    }

    private void updateMovement3() {
        if (activeFighter.velocityX != 0) {
            applyMoveTable(3);
        } else {
            applyMoveTable(2);
        }
    }

    private void applyMoveTable(int n) {
        byte[] table1 = {3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1};
        byte[] table2 = {1, 3, 1, 3, 1, 3, 2, 5, 2, 5, 2, 5};
        byte[] table3 = {1, 7, 1, 7, 1, 7, 1, 7, 1, 7, 1, 7};
        // Indexes 2 and 3 both refer to table3.
        byte[][] table = {table1, table2, table3, table3};
        Fighter f = this.activeFighter;
        // Each table holds 6 pairs, one per moveColumn 0..2 and moveRow 0..1. For example,
        // moveColumn 1 and moveRow 0 give cond 2, which reads entries 2 and 3.
        int cond = (f.moveColumn + f.moveRow * 3) * 2;
        byte[] pair = new byte[2];
        pair[0] = table[n][cond + 0];
        pair[1] = table[n][cond + 1];
        if (pair[1] != 0) {
            // A non-zero pair[0] plays sound 39, but only for a fighter with controlFlag clear.
            if (pair[0] != 0 && f.controlFlag == 0) {
                playHitSound(null, 39);
            }
            setMoveAnim(pair[1]);
        } else {
            switch (f.stance) {
                case 0:
                    resetAndRecover();
                    break;
                case 1:
                    resetStance();
                    break;
                case 2:
                    finishState();
                    break;
                default:
                    break;
            }
        }
    }

    private void startRun() {
        Fighter f = this.activeFighter;
        // Row 0 keeps a fixed speed of 1280 with gravity 256. Rows 1 and 2 start at 896,
        // accelerate by 5 in the same direction, and use gravity 88. Other rows change nothing.
        switch (f.moveRow) {
            case 0:
                if (f.facing != 0) {
                    f.velocityX = 1280;
                } else {
                    f.velocityX = -1280;
                }
                f.accelX = 0;
                f.velocityY = 2048;
                f.gravity = 256;
                setMoveAnim(11);
                return;
            case 1:
            case 2:
                if (f.facing != 0) {
                    f.velocityX = 896;
                    f.accelX = 5;
                } else {
                    f.velocityX = -896;
                    f.accelX = -5;
                }
                f.velocityY = 2048;
                f.gravity = 88;
                f.jumpFlag = 0;
                setMoveAnim(12);
                return;
            default:
                return;
        }
    }

    private void setMoveSprite(int n) {
        Fighter f = this.activeFighter;
        // keyFrames[n] must already be loaded; its frameState[1] goes with the frames.
        f.frameAnimator.setFrames(keyFrames[n].frames, keyFrames[n].frameState[1]);
        loadSequence(f);
    }

    private void setMoveAnim(int n) {
        Fighter f = this.activeFighter;
        if (f.controlFlag != 0) {
            // A fighter with controlFlag set records the move in slot 10, otherwise in slot 0.
            f.moveSlots[10] = n;
        } else {
            f.moveSlots[0] = n;
        }
        setMoveSprite(n);
    }

    private void loadFighterData(int n) {
        int[] intArrVirtualFrameList = {100, 188, 286, 379, 100, 568, 654, 751, 824, 892, 973, 1052};
        int[] intArrVirtualKeyframeParts = {83, 3784, 269, 3795, 83, 551, 3806, 734, 807, 875, 956, 1035};
        int[] intArrVirtualAnimationDefs = {0, 1, 2, 3, 0, 4, 5, 6, 7, 8, 9, 10};
        int[] cellResourceIds = {94, 182, 280, 373, 94, 562, 648, 745, 818, 886, 967, 1046};
        int[] intArrVirtualAnimAlts = {83, 81, 80, 86, 85, 86, 79, 79, 55, 50, 63, 61};
        int[] intArrVirtualTransformMasks = {0, 101, 189, 287, 380, 465, 569, 655, 752, 825, 893, 974};
        int[] intArrVirtualSmallCharAltMap = {43, 32, 32, 45, 44, 47, 41, 42, 44, 40, 41, 40};
        short[][] smallCharFrameIds = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 17, 21, 30, 34, 38, 41, 42, 43, 44, 45, 46, 47, 48, 49,
                50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 70, 73, 75, 77, 79, 81},
                {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
                121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 138, 139, 142, 149, 150, 151,
                153, 155, 156, 159, 161, 162, 163, 164, 165, 168, 175, 176},
                {189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208,
                209, 210, 211, 212, 213, 214, 215, 217, 220, 224, 228, 231, 235, 236, 237, 238, 241, 242, 243, 244, 245,
                247, 248, 249, 250, 252, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268},
                {287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306,
                307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322, 323, 324, 325, 326, 327,
                328, 329, 331, 336, 343, 348, 349, 359, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372},
                {380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390, 392, 397, 401, 410, 414, 418, 421, 422, 423,
                424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438, 439, 440, 441, 442, 443, 444,
                445, 446, 447, 448, 450, 453, 455, 457, 459, 461, 463, 464},
                {465, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484,
                485, 486, 487, 488, 489, 490, 491, 492, 493, 494, 495, 496, 497, 498, 499, 500, 501, 502, 503, 504, 506,
                516, 520, 525, 537, 538, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550},
                {569, 571, 575, 576, 578, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590, 591, 592, 593, 594,
                595, 596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612, 613, 614, 617,
                623, 625, 630, 642, 644, 646, 647},
                {655, 656, 657, 658, 659, 660, 661, 662, 663, 664, 665, 666, 677, 680, 685, 688, 692, 696, 697, 698,
                699, 700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710, 711, 712, 713, 714, 715, 716, 717, 718, 719,
                720, 721, 722, 723, 724, 725, 726, 727, 728, 729, 730, 731, 732, 733}};
        byte[] byteArrVirtualSmallCharIds = {51, 53, 56, 61, 53, 56, 48, 55};
        try {
            // n indexes 12-entry tables and must lie in 0..11. n = 0 and n = 4 load the same frame
            // list, keyframe and cell resources.
            this.byteVirtualFrameList = loadJarData(intArrVirtualFrameList[n]);
            this.frameOffsets = new short[12][];
            for (int i = 0; i < 12; i++) {
                // The base comes from the fighter and the offset from slot i, so for n = 0, slot 5
                // reads 83 + 4 = 87.
                this.frameOffsets[i] = loadShortData(intArrVirtualKeyframeParts[n] + intArrVirtualAnimationDefs[i]);
            }
            this.cellBytes = new byte[6][];
            for (int i = 0; i < 6; i++) {
                // Six consecutive resources, e.g. 182 to 187 for n = 1.
                this.cellBytes[i] = loadJarData(cellResourceIds[n] + i);
            }
            // The old set is dropped before System.gc() so it can be reclaimed before the new set
            // is allocated.
            this.arrShort3S = null;
            System.gc();
            // The first seven fighters use an explicit frame id list, the others a contiguous range.
            if (n == 0 || n == 1 || n == 2 || n == 3 || n == 4 || n == 5 || n == 6) {
                // Counts match the id rows: for example, n = 0 lists 51 ids.
                byte count = byteArrVirtualSmallCharIds[n];
                this.arrShort3S = new short[count][][];
                for (int i = 0; i < count; i++) {
                    this.arrShort3S[i] = readShortRows20(smallCharFrameIds[n][i]);
                }
            } else {
                // Reads a contiguous range; for n = 7 that is 79 ids from 655 to 733.
                this.arrShort3S = new short[intArrVirtualAnimAlts[n]][][];
                for (int i = 0; i < intArrVirtualAnimAlts[n]; i++) {
                    this.arrShort3S[i] = readShortRows20(intArrVirtualTransformMasks[n] + i);
                }
            }
            byte[] byteArrVirtualSmallCharWeights = loadJarData(3868 + n);
            // cellBounds is not allocated here and must already have at least
            // intArrVirtualSmallCharAltMap[n] rows, up to 47. Row i gets as many Cells as byte i
            // of resource 3868 + n.
            for (int i = 0; i < intArrVirtualSmallCharAltMap[n]; i++) {
                this.cellBounds[i] = new Cell[byteArrVirtualSmallCharWeights[i]];
                for (int j = 0; j < byteArrVirtualSmallCharWeights[i]; j++) {
                    this.cellBounds[i][j] = new Cell(this);
                }
            }
        } catch (Throwable throwable) {}
    }

    private void loadStageData(int n) {
        int[] intArrVirtualAddressTable = {1268, 1471, 1708, 1906, 2112, 2310, 2534, 2781, 3030, 3277, 3513, 3760};
        int[] intArrVirtualJumpOffsetTable = {1053, 1274, 1477, 1714, 1912, 2118, 2316, 2540, 2787, 3036, 3283, 3519};
        int[] intArrVirtualJumpOffsets = {1085, 1306, 1509, 1746, 1944, 2150, 2348, 2572, 2819, 3068, 3315, 3551};
        int[] intArrVirtualIndexTable = {1210, 1419, 1634, 1858, 2062, 2260, 2472, 2705, 2962, 3212, 3457, 3694};
        int[] intArrVirtualSpecialJumpTable = {1218, 1427, 1642, 1866, 2070, 2268, 2480, 2713, 2970, 3220, 3465, 3702};
        int[][] frameLimits = {{6, 6, 7, 7, 6, 6, 6, 6}, {6, 6, 4, 4, 6, 6, 6, 6}, {10, 10, 8, 8, 7, 7, 8, 8},
                {6, 6, 5, 5, 4, 4, 5, 5}, {5, 5, 6, 6, 4, 4, 6, 6}, {6, 6, 4, 4, 6, 6, 5, 5}, {7, 7, 5, 5, 8, 8, 7, 7},
                {10, 10, 9, 9, 8, 8, 7, 7}, {8, 8, 8, 6, 6, 6, 9, 9}, {9, 9, 7, 7, 7, 6, 6, 6},
                {6, 6, 6, 6, 6, 6, 6, 6}, {8, 8, 7, 7, 7, 7, 7, 7}};
        int[] indexTableIds = {1269, 1472, 1709, 1907, 2113, 2311, 2535, 2782, 3031, 3278, 3514, 3761};
        int[] layerIds = {1270, 1473, 1710, 1908, 2114, 2312, 2536, 2783, 3032, 3279, 3515, 3762};
        int[] tileIds = {1271, 1474, 1711, 1909, 2115, 2313, 2537, 2784, 3033, 3280, 3516, 3763};
        int[] colorIds = {1272, 1475, 1712, 1910, 2116, 2314, 2538, 2785, 3034, 3281, 3517, 3764};
        int[] scrollIds = {1273, 1476, 1713, 1911, 2117, 2315, 2539, 2786, 3035, 3282, 3518, 3765};
        this.bodyFrames = new byte[32][];
        this.bodyAnims = new byte[32][][];
        // Holds 32 signed counts per stage, read at n * 32 + i. A count above 127 reads as
        // negative and the allocation throws.
        byte[] animCounts = loadJarData(3867);
        int animId = 0;
        for (int i = 0; i < 32; i++) {
            // For n = 0 these are ids 1053 to 1084, just below the animation base 1085.
            this.bodyFrames[i] = loadJarData(intArrVirtualJumpOffsetTable[n] + i);
            this.bodyAnims[i] = new byte[animCounts[n * 32 + i]][];
            int j = 0;
            // animId is not reset per entry, so all animations of stage n come from one
            // consecutive block starting at intArrVirtualJumpOffsets[n]. With counts 2 and 3,
            // entry 0 gets base+0..1 and entry 1 gets base+2..4.
            while (j < animCounts[n * 32 + i]) {
                this.bodyAnims[i][j] = loadJarData(intArrVirtualJumpOffsets[n] + animId);
                j++;
                animId++;
            }
        }
        this.flagBytes = new byte[8][];
        for (int i = 0; i < 8; i++) {
            // Eight ids, 1210 to 1217 for n = 0, just below the flag layer base 1218.
            this.flagBytes[i] = loadJarData(intArrVirtualIndexTable[n] + i);
        }
        this.flagLayers = new byte[8][][];
        int layerId = 0;
        // layerId keeps counting across all eight rows, so a stage's flag layers form one block of
        // consecutive ids. For n = 0 the limits add to 50, giving ids 1218 to 1267, which ends
        // just below that stage's header id 1268.
        for (int i = 0; i < 8; i++) {
            this.flagLayers[i] = new byte[frameLimits[n][i]][];
            int j = 0;
            while (j < frameLimits[n][i]) {
                this.flagLayers[i][j] = loadJarData(intArrVirtualSpecialJumpTable[n] + layerId);
                j++;
                layerId++;
            }
        }
        // The active references switch over only after every per-stage array has been read.
        this.activeBodyFrames = this.bodyFrames;
        this.activeBodyAnims = this.bodyAnims;
        this.activeFlagBytes = this.flagBytes;
        this.activeFlagLayers = this.flagLayers;
        // The header, index table and the other four tables use six consecutive ids, e.g. 1268 to
        // 1273 for n = 0.
        this.stageHeader = loadIntData(intArrVirtualAddressTable[n]);
        this.stageLayers = loadIntData(layerIds[n]);
        this.stageTiles = loadIntData(tileIds[n]);
        this.stageColors = loadIntData(colorIds[n]);
        this.stageScroll = loadIntData(scrollIds[n]);
        this.stageIndexTable = loadShortData(indexTableIds[n]);
    }

    private void loadHitBoxes(int p, int n, int i) {
        // Memory is freed before each of the three loads. A non-zero n fills fighter2, otherwise
        // fighter1. Bit 0 of colorFlags passes p + 1 (1..12) as the third argument instead of 0.
        for (int p2 = 0; p2 < 3; ++p2) {
            System.gc();
            if (n != 0) {
                if ((this.fighter2.colorFlags & 1) != 0) {
                    this.fighter2.imageIds[p2] = (short) loadImageResource(imageKinds[p][p2], imageNames[p][p2], p + 1, true);
                    continue;
                }
                this.fighter2.imageIds[p2] = (short) loadImageResource(imageKinds[p][p2], imageNames[p][p2], 0, true);
                continue;
            }
            if ((this.fighter1.colorFlags & 1) != 0) {
                this.fighter1.imageIds[p2] = (short) loadImageResource(imageKinds[p][p2], imageNames[p][p2], p + 1, true);
                continue;
            }
            this.fighter1.imageIds[p2] = (short) loadImageResource(imageKinds[p][p2], imageNames[p][p2], 0, true);
        }
    }
}
