import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

  int tickCount;

  int scrollY;

  int[][] frameTable;

  int frameCount;

  int counter;

  int keyState;

  int pendingKey;

  int menuIndex;

  int cursorRow;

  int cursorCol;

  Image spriteSheet;

  Image backgroundImage;

  Graphics graphics;

  String statusText;

  int stepCounter;

  int activeSlot;

  short stateCounters;

  short inputMask;

  int bonusCount2;

  int bonusScore;

  int bestScore;

  byte accelX;

  byte decelY;

  byte pauseFlag;

  byte jumpFlag;

  byte aiDelay;

  byte aiTarget;

  Random random = new Random();

  int bonusScore2;

  int attackFlag;

  int playerSide;

  int moveIndex;

  int aiState;

  FighterState player;

  byte aiWeight;

  short velocityX2;

  short velocityY;

  short aiStep;

  int animIndex2;

  FrameAnimator[] cpuFrames;

  int cursorIndex;

  int lastFacing;

  int pendingAction;

  byte chainFlag;

  byte airTime;

  int hitFlag;

  short[][][] animFrames3;

  int stageTimer;

  int comboCount;

  int endingTimer = -1;

  int blockCooldown;

  int beatTotal;

  private void stepState() {
    // hitZone 0 comes from the upper tracker and picks the ground move; any other value picks the
    // air move.
    if (player.hitZone == 0) {
      stepGroundMove();
    } else {
      stepAirMove();
    }
  }

  private void stepGroundMove() {
    FighterState player = this.player;
    switch (player.phase) {
      case 0:
        player.phase++;
        // nextInt() % 3 keeps the sign of nextInt(), so this yields -20, 0, 20, 40 or 60.
        player.waitTimer = (byte) ((random.nextInt() % 3 + 1) * 20);
        loadFrame(36, 0);
        stepSequence();
        break;

      case 1:
        if ((player.animFlags & 0xFF) != 0) {
          stepSequence();
        } else if (player.waitTimer == 0) {
          player.waitTimer--;
        } else {
          if (player.altMode == 0) {
            // The remainder lies in -119..119, so after abs and +1 work[10] is 1..120; the frame
            // count and acceleration in phase 2 depend on that range.
            player.work[10] = Math.abs(random.nextInt() % 120) + 1;
          }
          player.phase++;
          playHitSound((FighterState) null, 39);
          stepSequence();
        }
        break;

      case 2:
        // A set bit 15 in animFlags ends the move and returns to stand idle.
        if ((player.animFlags & (1 << 15)) == 0) {
          // Motion is reloaded on every tick while frameDelay is 94 or less.
          if (player.frameAnimator.frameDelay <= 94) {
            byte[] moveFrames;

            if ((moveFrames = getFifthMoveFrames(player)) != null) {
              // Fall-through adds one per step of work[10]/20 on top of 10. A work[10] of 45 gives
              // 2 and a final value of 12, while 120 (quotient 6) lands in default and gives the
              // cap of 16.
              moveFrames[9] = 10;
              switch (player.work[10] / 20) {
                default:
                  moveFrames[9]++;
                case 5:
                  moveFrames[9]++;
                case 4:
                  moveFrames[9]++;
                case 3:
                  moveFrames[9]++;
                case 2:
                  moveFrames[9]++;
                case 1:
                  moveFrames[9]++;
                case 0:
              }
            }

            player.velX = player.facing == 0 ? (short) -2048
                : (short) 2048;

            // The divisor is work[10]/10 + 1, capped at 10 above 100. A work[10] of 45 gives
            // 1536/5 = 307, 1..9 gives 1536, and 101..120 gives 153.
            int pwAdd = 1536 / ((100 < player.work[10]) ? 10
                : player.work[10] / 10 + 1);

            player.accX = (short) pwAdd;
            // pwAdd is positive, so only a positive velX needs its acceleration negated; either
            // way accX ends up opposite in sign to velX.
            if (player.velX > 0 && player.accX > 0)
              player.accX = (short) -player.accX;

            player.velY = 0;
            player.accY = 0;

            decelerate(player);
          }
          stepSequence();
        } else {
          enterStandIdle();
        }
        break;
    }
  }

  private void stepAirMove() {
    FighterState player = this.player;
    switch (player.phase) {
      case 0:
        player.phase++;

        player.velX = 2048;
        if (player.facing == 0) {
          player.velX = (short) -player.velX;
        }

        player.accX = 0;
        player.velY = 0;
        player.accY = 0;

        player.work[0] = 128;
        player.work[1] = highWord(player.posX);

        // hitZone 2 uses frame 38 and any other air zone uses frame 37; both set actionLevel to 1.
        if (player.hitZone == 2) {
          player.actionLevel = 1;
          loadFrame(38, 1);
        } else {
          player.actionLevel = 1;
          loadFrame(37, 1);
        }

        playHitSound((FighterState) null, 39);
        decelerate(player);
        break;

      case 1:
        int var = 0;

        // Distance is measured along the facing direction from the X saved in work[1], so forward
        // travel is positive for either facing.
        if (player.stepCounter == 0) {
          if (player.facing != 0)
            var = highWord(player.posX) - player.work[1];
          else
            var = -(highWord(player.posX) - player.work[1]);

          // The break keeps phase at 1. Sliding continues until 128 units are covered, gauge drops
          // to 80 or below, or stepCounter is nonzero.
          if (var < player.work[0] && player.gauge > 80) {
            decelerate(player);
            break;
          }
        }

        player.phase++;

        if (player.facing != 0)
          player.accX = 160;
        else
          player.accX = -160;

        decelerate(player);
        stepSequence();
        break;

      case 2:
        // This runs until velX stops pointing the facing way. Zero still counts as forward when
        // facing != 0 but ends the slide when facing is 0.
        if (player.facing != 0 && player.velX >= 0
            || player.facing == 0 && player.velX < 0) {
          decelerate(player);
          stepSequence();
          break;
        }

        if ((player.animFlags & (1 << 15)) == 0) {
          stepSequence();
        } else {
          enterStandIdle();
        }
        break;
    }
  }

  private void initSprites() {
    loadFighterData(11);

    runSequence(11);

    // Several animators share a frame set (0 and 17, 19 and 20). animFrames3 must hold at least 61
    // entries here.
    cpuFrames = new FrameAnimator[42];
    for (int i = 0; i < cpuFrames.length; i++)
      cpuFrames[i] = new FrameAnimator(this);

    cpuFrames[0].setFrames(animFrames3[2], 0);
    cpuFrames[1].setFrames(animFrames3[24], 0);
    cpuFrames[2].setFrames(animFrames3[25], 0);
    cpuFrames[3].setFrames(animFrames3[26], 0);
    cpuFrames[4].setFrames(animFrames3[48], 0);
    cpuFrames[5].setFrames(animFrames3[49], 0);
    cpuFrames[6].setFrames(animFrames3[51], 0);
    cpuFrames[7].setFrames(animFrames3[50], 0);
    cpuFrames[8].setFrames(animFrames3[58], 0);
    cpuFrames[9].setFrames(animFrames3[22], 0);
    cpuFrames[10].setFrames(animFrames3[23], 0);

    cpuFrames[11].setFrames(animFrames3[12], 0);
    cpuFrames[12].setFrames(animFrames3[53], 0);
    cpuFrames[13].setFrames(animFrames3[54], 0);
    cpuFrames[14].setFrames(animFrames3[56], 0);
    cpuFrames[15].setFrames(animFrames3[57], 0);
    cpuFrames[16].setFrames(animFrames3[55], 0);

    cpuFrames[17].setFrames(animFrames3[2], 0);

    cpuFrames[18].setFrames(animFrames3[3], 0);
    cpuFrames[19].setFrames(animFrames3[4], 0);
    cpuFrames[20].setFrames(animFrames3[4], 0);
    cpuFrames[21].setFrames(animFrames3[5], 0);
    cpuFrames[22].setFrames(animFrames3[6], 0);
    cpuFrames[23].setFrames(animFrames3[10], 0);
    cpuFrames[24].setFrames(animFrames3[11], 0);
    cpuFrames[25].setFrames(animFrames3[13], 0);
    cpuFrames[26].setFrames(animFrames3[15], 0);
    cpuFrames[27].setFrames(animFrames3[19], 0);
    cpuFrames[28].setFrames(animFrames3[30], 0);
    cpuFrames[29].setFrames(animFrames3[31], 0);

    cpuFrames[30].setFrames(animFrames3[36], 0);
    cpuFrames[31].setFrames(animFrames3[39], 0);
    cpuFrames[32].setFrames(animFrames3[40], 0);
    cpuFrames[33].setFrames(animFrames3[45], 0);
    cpuFrames[34].setFrames(animFrames3[46], 0);
    cpuFrames[35].setFrames(animFrames3[47], 0);
    cpuFrames[36].setFrames(animFrames3[52], 0);
    cpuFrames[37].setFrames(animFrames3[59], 0);
    cpuFrames[38].setFrames(animFrames3[60], 0);
    cpuFrames[39].setFrames(animFrames3[8], 0);
    // Slots 40 and 41 reuse the sets of slots 8 and 21 with a nonzero second argument.
    cpuFrames[40].setFrames(animFrames3[58], 3);
    cpuFrames[41].setFrames(animFrames3[5], 6);
  }

  private void stepMain() {
    switch (player.phase) {
      case 0:
        stepStart();
        break;

      case 1:
        stepAction();
        break;
    }
  }

  private int tryStandAttack() {
    FighterState player = this.player;

    // work[7] is written before the input check, so it changes even when this returns 0.
    player.work[7] = 3;

    if (getInputMask() == 0)
      return 0;

    player.stance = 0;

    chooseAttack();

    return beginStand();
  }

  private int getInputMask() {
    FighterState player = this.player;

    hitFlag = player.contactFlags;

    // 1008 covers bits 4-9, the union of the 112 and 896 button groups used by the sequence
    // trackers. hitFlag is copied even when no button is down.
    return player.inputFlags & 1008;
  }

  private int beginStand() {
    FighterState player = this.player;

    return enterStandState();
  }

  private int enterStandState() {
    FighterState player = this.player;

    playHitSound((FighterState) null, 39);

    player.actionLevel = 1;

    return 1;
  }

  private int tryBlockAttack() {
    FighterState player = this.player;

    player.work[7] = 1;

    if (getInputMask() == 0)
      return 0;

    playHitSound((FighterState) null, 39);

    chooseAttack();

    player.stance = 1;

    return 1;
  }

  private int tryJumpAttack() {
    FighterState player = this.player;

    // work[7] is 5 for the check and is cleared to 0 only when the attack starts.
    player.work[7] = 5;

    if (getInputMask() == 0)
      return 0;

    chooseAttack();

    player.work[7] = 0;

    player.actionLevel = 1;

    setMoveAnim(7);

    // actionLevel was just set to 1, so this plays sound 38.
    playHitSound((FighterState) null, 37 + ((player.actionLevel & 0xFF) & 3));

    return 1;
  }

  private void stepWithDelay() {
    FighterState player = this.player;
    if (player.delay != 0)
      player.delay--;
    else
      stepAction();
  }

  private int updateHitStates() {
    FighterState player = this.player;

    updateUpperBodyAnim();
    updateLowerBodyAnim();

    return 0;
  }

  private void updateUpperBodyAnim() {
    FighterState player = this.player;
    // Bit 14 of inputFlags enters the state at once, skipping the sequence.
    if ((player.inputFlags & 16384) != 0) {
      player.hitZone = 0;
      enterHurtState();
      return;
    }

    // work[13] tracks an input sequence. Hold dirKeys bit 8 for 4 ticks, release it, then within
    // 10 ticks press exactly direction 4 with no button in bits 4-6 (112). A button at that point
    // enters the hurt state with hitZone 0 instead.
    switch (player.work[13]) {
      case 0:
        player.work[13]++;
        player.work[9] = 4;
        break;

      case 1:
        if ((player.dirKeys & 8) == 0)
          player.work[9] = 2;
        else if (--player.work[9] == 0)
          player.work[13]++;
        break;

      case 2:
        if ((player.dirKeys & 8) == 0) {
          player.work[13]++;
          player.work[9] = 10;
        }
        break;

      case 3:
        if (--player.work[9] == 0) {
          player.work[13] = 0;
        } else if ((player.dirKeys & 15) == 4) { 
          if ((player.inputFlags & 112) == 0 && (player.bufferedFlags & 112) == 0) {
            player.work[13]++;
            // work[8] gives three calls of resetAnimCounters in state 4 before both sequences
            // restart.
            player.work[8] = 3;
          } else {
            player.hitZone = 0;
            enterHurtState();
          }
        }
        break;

      case 4:
        if ((player.inputFlags & 112) == 0 && (player.bufferedFlags & 112) == 0)
          resetAnimCounters();
        else {
          player.hitZone = 0;
          enterHurtState();
        }
        break;
    }
  }

  private void updateLowerBodyAnim() {
    FighterState player = this.player;

    // Bit 12 or 13 of inputFlags enters the state at once with hitZone 1.
    if ((player.inputFlags & 4096) != 0 || (player.inputFlags & 8192) != 0) {
      player.hitZone = 1;
      enterHurtState();
      return;
    }

    // This is the same sequence as the upper one, with dirKeys bit 2, an initial hold of 2, a
    // 12-tick window, direction 1 and buttons in bits 7-9 (896).
    switch (player.work[11]) {
      case 0:
        player.work[11]++;
        player.work[12] = 2;
        break;

      case 1:
        if ((player.dirKeys & 2) == 0)
          player.work[12] = 2;
        else if (--player.work[12] == 0)
          player.work[11]++;
        break;

      case 2:
        if ((player.dirKeys & 2) == 0) {
          player.work[11]++;
          player.work[12] = 12;
        }
        break;

      case 3:
        if (--player.work[12] == 0) {
          player.work[11] = 0;
        } else if ((player.dirKeys & 15) == 1) { 
          if ((player.inputFlags & 896) == 0 && (player.bufferedFlags & 896) == 0) {
            player.work[11]++;
            player.work[8] = 3;
          } else {
            player.hitZone = 1;
            enterHurtState();
          }
        }
        break;

      case 4:
        if ((player.contactFlags & 896) == 0 && (player.bufferedFlags & 896) == 0)
          resetAnimCounters();
        else {
          player.hitZone = 1;
          enterHurtState();
        }
        break;
    }
  }

  private void enterHurtState() {
    FighterState player = this.player;

    byte var = checkCanAct();

    // Entry needs checkCanAct to return 0, no fighterActor, a low animFlags byte other than 66 and
    // chainFlag at most 5. Otherwise only the work[8] countdown advances.
    if (var == 0 && player.fighterActor == null
        && (player.animFlags & 255) != 66 && chainFlag <= 5) {
      player.state = 6;
      player.phase = 0;
      player.subPhase = 0;
      startRun();
      player.work[13] = 0;
      player.work[11] = 0;
      player.work[14] = 1;
    } else {
      System.out.println("pl0b_sp_check");
      resetAnimCounters();
    }
  }

  private void resetAnimCounters() {
    FighterState player = this.player;
    // Both trackers restart together only when the work[8] countdown reaches zero.
    if (--player.work[8] != 0)
      return;

    player.work[13] = 0;
    player.work[11] = 0;
  }

  private byte checkGuard() {

    return 0;
  }

  private byte tryGuard() {
    FighterState player = this.player;

    if (player.guardFlag != 0 && checkGuard() != 0)
      return 1;

    updateMovement3();

    return 0;
  }

  private void stepDispatch() {
    FighterState player = this.player;
    // A nonzero work[3] bypasses the phase switch; the reset helpers clear it when a reaction
    // ends.
    if (player.work[3] != 0) {
      stepAction();
      return;
    }
    switch (player.phase) {
      case 0:
        stepStart();
        break;

      case 1:
        stepAction();
        break;
    }
  }

  private void stepStart() {
    int index = 0;

    FighterState player = this.player;

    player.phase++;
    player.subPhase = 0;

    byte moveFrame;

    // A nonzero move frame takes precedence over running, and running takes precedence over the
    // stance table.
    if (player.altMode != 0) {
      moveFrame = selectMoveFrame();
    } else {
      moveFrame = selectSpecialMove();
    }

    if (moveFrame != 0)
      setMoveAnim(moveFrame);
    else if (player.runFlag != 0) {
      startRun();
    } else
      switch (player.stance) {
        case 0:
          applyMoveTable(0);
          break;

        case 1:
          applyMoveTable(1);
          break;

        case 2:
          updateMovement3();
          break;
      }
  }

  private void stepAction() {
    FighterState player = this.player;
    // Any pending delay is used up before dispatch. Indexes 0 and above 15 do nothing.
    int index = player.altMode != 0 ? player.work[10] : player.work[0];

    if (player.delay != 0) {
      player.delay--;
      return;
    }

    switch (index) {


      case 1:
        // fall through
      case 2:
        // fall through
      case 3:
        // fall through
      case 4:
        stepHitReaction();
        break;

      case 5:
        stepDash();
        break;

      case 6:
        // fall through
      case 7:
        stepHitReaction();
        break;

      case 8:
        updateIdleState2();
        break;

      case 9:
        updateThrow3();
        break;

      case 10:
        updateGuard5();
        break;

      case 11:
        stepGrab();
        break;

      case 12:
        stepCharge();
        break;

      case 13:
        stepThrow();
        break;

      case 14:
        enterStandIdle();
        break;

      case 15:
        stepGrapple();
        break;
    }

  }

  private void stepHitReaction() {
    FighterState player = this.player;

    // A negative animFlags ends the reaction. Stances 2 and 3 still run one stepSequence through
    // finishState.
    if (player.animFlags < 0) {
      switch (player.stance) {
        case 0:
          resetAndRecover();
          break;

        case 1:
          resetStance();
          break;

        case 2:
          // fall through
        case 3:
          finishState();
          break;
      }
      return;
    }

    stepSequence();
  }

  private void resetAndRecover() {
    FighterState player = this.player;

    player.work[3] = 0;

    if (player.altMode != 0)
      enterGuard();
    else
      enterStandIdle();
  }

  private void resetStance() {
    player.work[3] = 0;

    enterCrouchIdle();
  }

  private void resetHurt() {
    player.work[3] = 0;

    enterJump2();
  }

  private void finishState() {
    FighterState player = this.player;

    player.lockFlag = 0;

    player.work[3] = 0;

    stepSequence();
  }

  private void stepDash() {
    FighterState player = this.player;
    switch (player.subPhase) {
      case 0:
        player.subPhase++;
        player.velY = 0;
        player.accY = 0;

        if (player.facing != 0) {
          player.velX = 2560;
          player.accX = 128;
        } else {
          player.velX = -2560;
          player.accX = -128;
        }

        stepSequence();
        break;

      case 1:
        // The dash coasts while the low byte of animFlags is set and velX is nonzero. accX starts
        // with the same sign as velX.
        if ((player.animFlags & 255) != 0 && player.velX != 0) {
          decelerate(player);
        } else {
          if ((player.animFlags & 65280) != 0)
            resetAndRecover();
          else
            stepSequence();
        }
        break;
    }
  }

  private void stepGrab() {
    FighterState player = this.player;
    switch (player.subPhase) {
      case 0:
        if ((player.animFlags & 255) == 0) {
          player.subPhase++;
          player.attackActive = 1;

          playHitSound(player, 39);
        }

        stepSequence();
        break;

      case 1:
        if ((player.animFlags & 255) != 0) {
          player.subPhase++;

          // The high word of posY is pinned to 40 here and again whenever checkGround reports
          // contact.
          player.posY = setHigh16(player.posY, 40);

          player.attackActive = 0;
        }

        decelerate(player);

        if (checkGround() != 0) {
          player.posY = setHigh16(player.posY, 40);
        }

        stepSequence();
        break;

      case 2:
        if ((player.animFlags & 65280) != 0)
          resetAndRecover();
        else
          stepSequence();
        break;
    }
  }

  private void stepCharge() {
    FighterState player = this.player;

    switch (player.subPhase) {
      case 0:
        if ((player.animFlags & 255) != 0) {
          player.subPhase++;
          player.attackActive = 1;
        }
        stepSequence();
        break;

      case 1:
        player.subPhase = 0;

        // The move index lives in work[10] in altMode and in work[0] otherwise, the same slot
        // stepAction reads; 13 routes the next tick to stepThrow.
        if (player.altMode != 0)
          player.work[10] = 13;
        else
          player.work[0] = 13;

        setMoveSprite(13);
        break;
    }
  }

  private void stepThrow() {
    FighterState player = this.player;

    switch (player.subPhase) {
      case 0:
        player = this.player;

        // The two increments reach 2 and fall into case 2 within the same tick.
        player.subPhase++;
        player.subPhase++;

      case 2:

        if (pauseFlag != 0) {
          // startKnockdown moves subPhase from 2 to 3, so later ticks run the landing check in
          // case 3.
          startKnockdown();
          return;
        }

        player.airborne = 1;

        // Subtraction binds tighter than <<, so velocity is eight times the pixel gap: a gap of 10
        // gives 80. Gaps beyond ±4095 wrap in the short cast.
        player.velX = (short) (highWord(player.fighterState.posX)
            - highWord(player.posX) << 3);

        player.velY = (short) (highWord(player.fighterState.posY)
            - highWord(player.posY) << 3);

        player.accX = 0;

        player.accY = 320;

        // The 5120 is added on top of the gap term, so velY is 5120 even when both fighters are at
        // the same height.
        player.velY += 5120;

        // Resetting subPhase and switching the move index to 15 or 9 hands the next tick to
        // stepGrapple or updateThrow3, starting from sub-state 0.
        player.subPhase = 0;

        if (player.hitZone == 1) {
          if (player.altMode != 0)
            player.work[10] = 15;
          else
            player.work[0] = 15;
        } else {
          if (player.altMode != 0)
            player.work[10] = 9;
          else
            player.work[0] = 9;
        }
        player.collisionMode = 2;

        stepSequence();
        break;

      case 3:
        decelerate(player);

        if (checkGround() != 0) {
          resetHurt();
        }
        break;
    }
  }

  private void startKnockdown() {
    FighterState player = this.player;
    player.subPhase++;

    player.velX = 0;
    player.velY = 0;
    player.accX = 0;
    player.accY = 176;

    setMoveSprite(41);
  }

  private void stepGrapple() {
    int index = 0;

    FighterState player = this.player, enemy = player.fighterState;

    switch (player.subPhase) {
      case 0:
        int startX = 0, startY = 0, startZ = 0;

        // advance sub-state
        player.subPhase++;

        player.airborne = 1;

        player.velX = (short) (highWord(enemy.posX)
            - highWord(player.posX) << 3);

        player.velY = (short) (highWord(enemy.posY)
            - highWord(player.posY) << 3);

        player.accX = 0;

        player.accY = 320;

        player.velY += 5120;

        // face horizontally to enemy
        if (player.velX < 0) {
          player.facing = 0;
        } else {
          player.facing = 1;
        }

        playHitSound(player, 117);

        player.collisionMode = 2;

        if (player.altMode != 0) {
          if ((player.contactFlags & 8192) == 0)
            player.work[14] = 0;

        } else {
          setMoveSprite(15);
        }
        break;

      case 1:
        int temp = 0;

        if (player.altMode != 0) {
          if (player.velY < 0) {
            player.boxX = 0;
            player.boxY = 53;
            player.boxWidth = 60;
            player.boxHeight = 16;

            // Throws are tried only in altMode while velY is negative, with the box set for that
            // phase; success jumps to sub-state 3.
            if ((player.contactFlags & 112) != 0
                && (player.contactFlags & 14) != 0
                && tryThrow((byte) 1) != 0) {
              player.subPhase = 3;
              return;
            }

            if ((player.contactFlags & 8192) != 0 && player.work[14] == 0) {
              if (tryThrow((byte) 1) != 0) {
                player.subPhase = 3;
                return;
              }
            }
          }

          // A work[14] of 15 means the sprite was already switched, so setMoveSprite runs once
          // until work[14] is cleared.
          if ((player.inputFlags & 4096) != 0 && player.work[14] != 15) {
            player.work[14] = 15;
            setMoveSprite(player.work[10]);
          }

          if ((player.inputFlags & 112) != 0
              && (player.contactFlags & 14) == 0
              && player.work[14] != 15) {
            player.work[14] = 15;
            setMoveSprite(player.work[10]);
          }
        }

        player.collisionMode = 2;

        // close enough to the opponent while falling: go to the next sub-state
        if ((player.animFlags & 65280) != 0 && player.velY < 0) {
          player.collisionMode = 0;
          FighterState target = player.fighterState;
          temp = highWord(player.posX) - highWord(target.posX);
          if (temp < 0)
            temp = -temp;
          // Within 64 horizontally and 128 vertically, this moves to sub-state 2 and advances the
          // frame by one.
          if (temp < 64) {
            temp = highWord(player.posY) - highWord(target.posY);
            if (temp < 0)
              temp = -temp;
            if (temp < 128) {
              player.subPhase += 1;
              player.frameAnimator.advanceFrame(1);
              loadSequence(player);
              return;
            }
          }
        }

        stepFalling();
        break;

      case 2:
        stepFalling();
        break;

      case 3:
        updateStub();
        break;

      // Sub-states 4 to 6 share one body: movement is zeroed and each waits for a nonzero low byte
      // of animFlags before moving on.
      case 4:

      case 5:

      case 6:
        player.velX = 0;
        player.accX = 0;
        player.velY = 0;

        if ((player.animFlags & 255) != 0) {
          player.subPhase++;
        } else {
          stepSequence();
        }
        break;

      case 7:
        if (checkGround() == 0) {
          decelerate(player);
        } else {

          player.subPhase++;

          // Landing pins the high word of posY to 40, the same value stepGrab uses.
          player.posY = setHigh16(player.posY, 40);

          if (player.facing == 0)
            temp = -64;
          else
            temp = 64;


          // The attack is placed 64 units ahead in the facing direction.
          startAttack(1, player.facing, 13, 2, temp, 0, 46);
        }
        break;

      case 8:
        if ((player.animFlags & 65280) != 0) {
          player.savedFacing = player.facing;

          resetAndRecover();
        } else {
          stepSequence();
        }
        break;
    }
  }

  private void stepFalling() {
    FighterState player = this.player;

    // Only a negative velY checks for ground and turns collisionMode off; otherwise collisionMode
    // is 2.
    if (player.velY < 0) {
      player.collisionMode = 0;

      if (checkGround() != 0) {
        // resetHurt clears work[3] before entering enterJump2.
        resetHurt();

        return;
      }
    } else {
      player.collisionMode = 2;
    }

    if ((player.animFlags & 255) == 0) {
      // Motion is applied only while the low byte of animFlags is zero.
      decelerate(player);
    }

    stepSequence();
  }
}
