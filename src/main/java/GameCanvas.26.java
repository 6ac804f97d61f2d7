import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
  int gameState = 0;
  int gameSubState = 0;
  int menuState = 0;
  int frameCount = 0;
  int roundTimer = 0;
  int roundNumber;
  int selectIndex = 0;
  int scrollOffset = 0;
  int keyState = 0;
  int pauseState = 0;
  int loadStep;
  Image backgroundImage;
  Image overlayImage;
  int viewWidth;
  int viewHeight;
  Runtime runtime = Runtime.getRuntime();
  byte stageIndex;
  byte difficulty;
  String statusText;
  int matchCounter;
  short bgScrollX;
  short bgScrollY;
  byte fighterChoice;
  byte opponentChoice;
  byte stageChoice;
  short roundTime;
  byte winCount;
  byte loseCount;
  byte pauseFlag;
  byte aiTarget;
  Random random = new Random();
  int comboScore;
  int comboTable[][] = new int[16][2];
  int cursorX;
  int cursorY;
  int cursorMaxX;
  int cursorMaxY;
  Fighter player;
  FighterActor activeEffect;
  byte effectCount;
  short shakeX = 0;
  short shakeY = 0;
  byte objTable[][];
  byte boostFlag = 0;
  FrameAnimator attackFrames[][];
  FrameAnimator backTiles[][];
  int animOffset;
  int lastMove = -1;
  int activeSlot;
  int idleTimer;
  int attackTimer;
  byte tapFlag;
  byte chainFlag;
  int playerSide;
  private short[][] hitMap;
  int guardTimer;
  int bonusTimer;
  int endingTimer = -1;
  int tickCount = 0;

  private void resetAttackState2()
  {
    loadFighterData(9);
    runSequence(9);
  }

  private void tickPlayerState()
  {
  	// While delayTimer runs, the whole tick is skipped, including the workVars[7] countdown.
  	if (player.delayTimer != 0)
    {
      player.delayTimer--;
      return;
    }
    if (player.workVars[7] != 0)
      player.workVars[7]--;
    switch (player.actionType)
    {
      case 0:
        stepIdle(); return;
      case 1:
        startApproach(); return;
      case 2:
      // Action types 2 and 3 share the same attack handler.
      case 3:
        updateAttackStates();
        break;
    }
  }
  
  private int tryBlock()
  {
    player.workVars[7] = 5;
    if (readButtonBits() == 0)
      return 0;
    player.actionType = 0;
    chooseAttack();
    return tryRecover();
  }
  private int readButtonBits()
  {
    // 0x03F0 covers bits 4..9, the union of the 0x0070 and 0x0380 button groups.
    return player.keysPressed & 0x03F0;
  }
  private int tryRecover()
  {
    if (tryAirState() == 0)
      return startStanceAction();
    player.actionType = 3;
    player.workVars[7] = 0;
    player.animVariant = player.moveKind;
    return 1;
  }
  private void updateAttackStates()
  {
    switch (player.actionStep)
    {
      case 0:
        player.actionStep++;
        loadFrame(39, player.animVariant);
        return;
      case 1:
        updateHitPhase();
        return;
    }
  }
  private void updateHitPhase()
  {
    switch (player.actionSubStep)
    {
      case 0:
        if ((player.animFlags & 0x00FF) != 0)
        {
          // Facing is flipped with XOR, so the state is set toward the opposite side.
          setAttackState(0, player.facing ^ 0x01, 13);
          player.actionSubStep++;
        }
        stepSequence();
        return;
      case 1:
        if (player.specialFlag != 0)
          updateTurn();
        else
          updateBlock();
        return;
    }
  }
  private void stepIdle()
  {
    startApproach();
  }
  private int tryForwardMove()
  {
    player.workVars[7] = 1;
    if (readButtonBits() == 0)
      return 0;
    chooseAttack();
    player.actionType = 1;
    return 1;
  }
  private int tryThrow3()
  {
    player.workVars[7] = 5;
    if (readButtonBits() == 0)
      return 0;
    chooseAttack();
    player.workVars[7] = 0;
    player.attackLevel = 1;
    // attackLevel 1 gives animVariant 3 and sound 38 (37 + (1 & 3)).
    player.animVariant = (byte)(player.attackLevel * 3);
    loadFrame(36, 1);
    playHitSound(null, 37 + ((player.attackLevel & 0xFF) & 0x3));
    return 1;
  }
  private void updateMoveInputs()
  {
  	short[] forwardVals = {2, 2, 4, 0x0070};
    short[] backwardVals = {2, 2, 4, 0x0380};
  	short[] midVals = {4, 4, 2, 0x0070};
  	
    byte[] stepLimits = {10,8,8, 11,8,8, 9,8,9, 8,8,10, 8,8,11, 13,8,15, 9,8,10, 12,8,8, 11,8,9, 8,14,12, 8,10};

    // While lockTimer is nonzero no tracker advances or counts down.
    if (player.lockTimer != 0) return;

    // Mid is checked first, then forward, then backward; a later match overwrites moveKind, so
    // backward beats forward beats mid.
    checkMoveSequence(midVals, stepLimits, player.inputTrackers[1], player.workVars[9]);
    if(player.inputTrackers[1][2]!=0)
    {
      player.moveKind = 2;
      applyMoveInput(player.inputTrackers[1], player.workVars[9]);
    }

    checkMoveSequence(forwardVals, stepLimits, player.inputTrackers[2], player.workVars[10]);
    if (player.inputTrackers[2][2] != 0)
    {
      player.moveKind = 0;
      applyMoveInput(player.inputTrackers[2], player.workVars[10]);
    }

    checkMoveSequence(backwardVals, stepLimits, player.inputTrackers[0], player.workVars[11]);
    if (player.inputTrackers[0][2] != 0)
    {
      // The backward move is taken only while the player owns no effect actor.
      if (player.fighterActor == null)
      {
        player.moveKind = 1;
        applyMoveInput(player.inputTrackers[0], player.workVars[11]);
      }
    }

    // Only the backward flag is cleared every tick; the mid and forward flags stay set until their
    // row resets.
    player.inputTrackers[0][2] = 0;
  }

  // gridRow: [0] sequence step, [1] step countdown, [2] matched flag
  private void checkMoveSequence(short[] inputSeq, byte[] stepLimits, byte gridRow[], int stepIndex)
  {
    // The shift binds after the addition, so the masks are 1<<13 (0x2000), 1<<14 (0x4000) and
    // 1<<12 (0x1000) for trackers 0, 1 and 2.
    int checkMask[] = { 1 << 2+11, 1 << 2+12, 1 << 2+10 };

    // gridRow must be one of player.inputTrackers[0..2]; if it is none of them the loop leaves
    // typeIdx at -1 and the mask lookup throws.
    int typeIdx = 2;
    for (; typeIdx >= 0; typeIdx--)
    {
      if(gridRow == player.inputTrackers[typeIdx])
      	break;
    }

    if ((player.keysPressed & checkMask[typeIdx]) != 0)
    {
      // A direct button only counts while the input window in workVars[7] is still open and
      // checkCanAct returns 0.
      if (checkCanAct() == 0 && player.workVars[7] != 0)
      {
        player.moveTriggered = 1;
        gridRow[2] = 1;
        player.attackLevel = 1;
        return;
      }
    }

    // gridRow[0] is the step index 0..3; each step's handler advances it or resets the row.
    switch (gridRow[0])
    {
      case 0:
        matchFirstStep(inputSeq, stepLimits, gridRow, stepIndex); return;
      case 1:
        matchSecondStep(inputSeq, stepLimits, gridRow, stepIndex); return;
      case 2:
        matchThirdStep(inputSeq, stepLimits, gridRow, stepIndex); return;
      case 3:
        matchFourthStep(inputSeq, stepLimits, gridRow, stepIndex);
    }
  }
  private void matchFirstStep(short[] inputSeq, byte[] stepLimits, byte gridRow[], int stepIndex)
  {
    if ((player.stickDir & 0x000F) == inputSeq[0])
    {
      gridRow[0]++;
      rollTimer(stepLimits, gridRow);
      return;
    }

    gridRow[0] = 0;
    gridRow[2] = 0;
    return;
  }
  private void matchSecondStep(short[] inputSeq, byte[] stepLimits, byte gridRow[], int stepIndex)
  {
    // The countdown is decremented before the check, so a window of 11 allows 10 more ticks before
    // the row resets.
    if (--gridRow[1] == 0)
    {
      gridRow[0] = 0;
      gridRow[2] = 0;
      return;
    }

    if ((player.stickDir & 0x000F) != inputSeq[1])
      return;

    gridRow[0]++;
    rollTimer(stepLimits, gridRow);
    return;
  }
  private void matchThirdStep(short[] inputSeq, byte[] stepLimits, byte gridRow[], int stepIndex)
  {
    short mask;
    if (--gridRow[1] == 0)
    {
      gridRow[0] = 0;
      gridRow[2] = 0;
      return;
    }

    if ((player.stickDir & 0x000F) != inputSeq[2])
      return;

    // A fresh press wins over a buffered one; the mask keeps only this sequence's button group.
    mask = (short)((inputSeq[3] & 0x00FFFF) & player.keysPressed);
   	if (mask != 0)
    {
      startCounter(inputSeq, stepLimits, gridRow, stepIndex, mask);
      return;
    }

    mask = (short)((inputSeq[3] & 0x00FFFF) & player.keysBuffered);
   	if (mask != 0) {
   				startCounter(inputSeq, stepLimits, gridRow, stepIndex, mask);
  				return;
  	}

    // Direction matched with no button yet: wait up to 12 ticks in step 3 for the button.
    gridRow[0]++;
    gridRow[1] = 12;
  }
  private void matchFourthStep(short[] inputSeq, byte[] stepLimits, byte gridRow[], int stepIndex)
  {
    short mask;
    if (--gridRow[1] == 0)
    {
      gridRow[0] = 0;
      gridRow[2] = 0;
      return;
    }

    mask = (short)((inputSeq[3] & 0x00FFFF) & player.keysPressed);
    if (mask != 0)
      startCounter(inputSeq, stepLimits, gridRow, stepIndex, mask);
    else
    {
      mask = (short)((inputSeq[3] & 0x00FFFF) & player.keysBuffered);
      if (mask == 0) return;
      tryFrameLink(inputSeq, stepLimits, gridRow, stepIndex, mask);
    }
  }
  private void startCounter(short[] inputSeq, byte[] stepLimits, byte gridRow[], int stepIndex, short buttonVal)
  {
    short[] comboIds = { 0, 2, 4 };
    player.workVars[stepIndex] = 1;
    if (checkCanAct() == 0 && player.workVars[7] != 0)
    {
      chooseAttack();
      // attackLevel must be 0..2. The move fires only if more ticks remain than comboIds requires,
      // e.g. level 2 needs over 4 ticks left in gridRow[1].
      if (comboIds[player.attackLevel] >= gridRow[1])
      {
        gridRow[0] = 0;
        gridRow[2] = 0;
      }
      else
      {
        player.mainState = 6;
        player.actionStep = 0;
        player.actionSubStep = 0;
        player.moveTriggered = 1;
        gridRow[2] = 1;
      }
    }
    return;
  }

  private void rollTimer(byte[] stepLimits, byte gridRow[])
  {
    // The mask gives 0..31, even for a negative nextInt, which indexes all 32 entries of
    // stepLimits; the window is 11..18 ticks (8+3 up to 15+3).
    gridRow[1] = (byte)(stepLimits[random.nextInt() & 0x1F] + 3);
    return;
  }
  private void runSpecialMove()
  {
    updateSpecialMove();
  }
  private int tryAirState()
  {
    if (player.moveKind != 0) return 0;
    // This overwrites player.keysHeld, keeping only bits 0x0004 and 0x0008; later reads this tick
    // see just those.
    player.keysHeld &= 0x000C;
    if (player.keysHeld == 0)
      return 0;
    player.boxX = -31;
    player.boxY = 53;
    player.boxW = 24;
    player.boxH = 16;
    if (tryThrow((byte)0) == 0)
      return 0;
    // Bit 0x0004 selects facing 1, otherwise facing 0.
    if ((player.keysHeld & 0x0004) != 0)
      player.facing = 1;
    else
      player.facing = 0;
    return 1;
  }
  private void updateGuardState()
  {
    if (player.delayTimer != 0)
    {
      player.delayTimer--;
      return;
    }
    // A hit in the first step forces the special move when moveKind is 2 or no effect actor
    // exists.
    if ((player.actionStep == 0) && (player.hitFlag != 0) && ((player.moveKind == 2) || (player.fighterActor == null)))
      player.actionType = 4;
    switch (player.actionType)
    {
      case 0:
      case 1:
        startApproach();
        return;
      case 2:
        tryFireball();
        return;
      case 4:
        updateSpecialMove(); break;
    }
  }
  private void startApproach()
  {
    int frameId;
    if (player.actionStep != 0)
    {
      if (player.animFlags >= 0)
        stepSequence();
      else
        enterStandIdle();
    }
    else
    {
      if (player.actionType == 0)
      {
        if (player.moveKind == 0)
        {
          frameId = 33;
          player.attackLevel = 0;
        }
        else
        {
          frameId = 34;
          player.attackLevel = 2;
        }
      }
      else
      {
        if (player.moveKind == 0)
        {
          frameId = 35;
          player.attackLevel = 0;
        }
        else
        {
          frameId = 34;
          player.attackLevel = 0;
        }
      }
      player.actionStep++;
      player.animVariant = player.attackLevel;
      loadFrame(frameId, player.animVariant);
    }

  }
  private int tryFireball()
  {
    player.attackLevel = 1;
    player.animVariant = player.attackLevel;
    loadFrame(36, player.animVariant);
    playHitSound(null, 37 + (player.attackLevel & 3));
    player.fighterState.stateCode = 2;
    return 1;
  }
  private void updateSpecialMove()
  {
    // moveKind 0 and 1 both use phase A; any other value uses phase B.
    if (player.moveKind == 0)
      updateSpecialPhaseA();
    else if (player.moveKind == 1)
      updateSpecialPhaseA();
    else
      updateSpecialPhaseB();
  }
  private void updateSpecialPhaseA()
  {
    FighterActor er;
    switch (player.actionStep)
    {
      case 0:
        player.actionStep++;
        loadFrame(37, player.moveKind);
    		return;
      case 1:
        if (player.animFlags < 0)
        {
          player.actionStep++;
          er = takeFreeSlot();

          // takeFreeSlot can return null; the stance then runs without an effect but still lasts
          // the 25-tick timer.
          if (er != null)
          {
            activeEffect = er;
            player.attackLevel = 1;
            er.typeFlag = 1;
            er.lifetime = 4;
            er.spriteSheet = player.posX;
            er.spriteImage = player.posY;
            er.facingDir = player.facing;
            er.moveIndex = player.attackLevel;
            er.playerSide = player.moveKind;
            er.owner = player;
            player.fighterActor = er;
            playHitSound(player, 118);
          }
          player.actionTimer = 25;
        }
        stepSequence();
    		return;
      case 2:
        // Pre-decrement: idle is entered on the 25th tick of this step.
        if (--player.actionTimer == 0)
        {
          enterStandIdle();
          return;
        }
        stepSequence();
    }
  }
  private void updateSpecialPhaseB()
  {
    switch (player.actionStep)
    {
      case 0:
        player.actionStep++;
        playHitSound(player, 118);
        // These velocities are 16.16 fixed point: workVars[2]=21.0 horizontal speed, [3]=-3.0 per
        // tick, [4]=7.0 vertical speed, [5]=-0.375 per tick.
        player.workVars[1] = 1;
        player.workVars[2] = 1376256;
        player.workVars[3] = -196608;
        player.workVars[4] = 458752;
        player.workVars[5] = -24576;
        player.attackLevel = 1;
        loadFrame(38, player.attackLevel);
    		return;
      case 1:
        switch (player.actionSubStep)
        {
          case 0:
            stepSequence();
        		if ((player.animFlags & 0x00FF) == 0)
              break;
            player.actionSubStep++;
            player.attackFlag = 1;
    			return;
          case 1:
            // The integer part goes negative once the speed passes 0: 21, 18, ... 3, 0 move for 8
            // ticks (84 pixels) before this step ends.
            if ((player.workVars[2] & -65536) < 0)
            {
              player.actionSubStep++;
            }
            else
            {
              player.posY += player.workVars[4];
              player.workVars[4] += player.workVars[5];
              if (player.facing != 0)
                player.posX += player.workVars[2];
              else
                player.posX -= player.workVars[2];

              player.workVars[2] += player.workVars[3];
              if (--player.workVars[1] == 0)
                playHitSound(player, 119);
            }
            stepSequence();
    			return;
          case 2:
            player.posY += player.workVars[4];
            // The ground check runs only once vertical speed has turned negative, i.e. while
            // falling.
            if ((player.workVars[4] += player.workVars[5]) < 0)
            {
              if (checkGround() != 0)
              {
                player.actionSubStep++;
                player.attackFlag = 0;
                playHitSound(player, 47);
              }
              else if ((player.animFlags & 0xFF) != 0)
                break;
            }
            else if ((player.animFlags & 0xFF) != 0)
              break;
            stepSequence();
    			return;
          case 3:
            // A non-negative animFlags means the animation is still running; a negative value ends
            // the step.
            if (player.animFlags >= 0)
            {
              stepSequence();
              return;
            }
            player.actionStep++;
            player.actionSubStep = 0;
        }
    		return;
      case 2:
        enterStandIdle(); break;
    }
  }
  private void resetDefense()
  {
    loadFighterData(10);
    runSequence(10);
    return;
  }
  private void tickCharacterState()
  {
    if (player.delayTimer != 0)
    {
      player.delayTimer--;
      return;
    }
    if (player.workVars[7] != 0)
      player.workVars[7]--;
    switch (player.actionType)
    {
      case 0:
        updateStartRound();
    		return;
      case 1:
        updateThrowStart2();
    		return;
      case 2:
        updateStandbyAi();
    		return;
      case 3:
        stepState();
    		return;
      case 4:
        updateDeathSequence(); break;
    }
  }
  private int tryDash()
  {
    player.workVars[7] = 5;
    if (readSpecialBits() == 0) return 0;
    player.actionType = 0;
    chooseAttack();
    return tryAttackSlot();
  }
  private int readSpecialBits()
  {
    // Side effect: playerSide takes the held keys before the pressed bits are read.
    playerSide = player.keysHeld;
    return player.keysPressed & 0x03F0;
  }
  private int tryAttackSlot()
  {
    if (tryAirState2() == 0)
      return startStanceAction();
    player.actionType = 4;
    player.workVars[7] = 0;
    player.animVariant = player.moveKind;
    return 1;
  }
  private int tryLaunch()
  {
    player.workVars[7] = 1;
    if (readSpecialBits() == 0) return 0;
    chooseAttack();
    player.actionType = 1;
    return 1;
  }
  private int tryUppercut()
  {
    player.workVars[7] = 5;
    if (readSpecialBits() == 0) return 0;
    chooseAttack();
    player.workVars[7] = 0;
    player.attackLevel = 1;
    // attackLevel 1 gives animVariant 3 (1*2+1).
    player.animVariant = (byte)(player.attackLevel * 2 + 1);
    loadFrame(35, 1);
    playHitSound(null, 37 + ((player.attackLevel & 0xFF) & 0x3));
    return 1;
  }
  private void updateWait()
  {
    if (player.delayTimer != 0)
    {
      player.delayTimer--;
      return;
    }
    stepState();
  }
  /**
   * Always returns 0; it only updates the input state machines.
   */
  private int tryHeavyAttack()
  {
    updateStanceTimers();
    updateComboTimers();
    return 0;
  }
  private void updateStanceTimers()
  {
    // Bits 0x1000 and 0x2000 pick the move directly and take priority over the stick sequence
    // below.
    if ((player.keysPressed & 0x1000) != 0)
    {
      player.workVars[11] = 1;
      tryDisplaceOrMove();
    }
    else if ((player.keysPressed & 0x2000) != 0)
    {
      player.workVars[11] = 2;
      tryDisplaceOrMove();
    }
    else
    {
      // workVars[4] is the stage: 0 init, 1 hold stick bit 0x0008, 2 wait for its release, 3 an
      // 8-tick window for direction 4 plus a button, 4 wait for a button with workVars[6] as
      // timeout.
      switch (player.workVars[4])
      {
        case 0:
          player.workVars[4]++;
          player.workVars[5] = 1;
          tapFlag = 0;
        break;
        case 1:
          if ((player.stickDir & 0x0008) == 0)
          {
            // Releasing the bit reloads the count, so it must be held for consecutive ticks.
            player.workVars[5] = 2;
          }
          else if (--player.workVars[5] == 0)
            player.workVars[4]++;
        break;
        case 2:
          if ((player.stickDir & 0x0008) == 0)
          {
            player.workVars[4]++;
            player.workVars[5] = 8;
          }
        break;
        case 3:
          if (--player.workVars[5] == 0)
          {
            player.workVars[4] = 0;
          }
          else if ((player.stickDir & 0x000F) == 4)
          {
            // Group 0x0070 selects workVars[11]=1 and group 0x0380 selects 2; 0x0070 is checked
            // first and wins if both are down.
            if (((player.keysPressed & 0x0070) == 0) && ((player.keysBuffered & 0x0070) == 0))
            {
              if (((player.keysPressed & 0x0380) == 0) && ((player.keysBuffered & 0x0380) == 0))
              {
                player.workVars[4]++;
                player.workVars[6] = 12;
              }
              else
              {
                player.workVars[11] = 2;
                tryDisplaceOrMove();
              }
            }
            else
            {
              player.workVars[11] = 1;
              tryDisplaceOrMove();
            }
          }
        break;
        case 4:
          if (((player.keysPressed & 0x0070) == 0) && ((player.keysBuffered & 0x0070) == 0))
          {
            if (((player.keysPressed & 0x0380) == 0) && ((player.keysBuffered & 0x0380) == 0))
            {
              decrementHitTimer();
            }
            else
            {
              player.workVars[11] = 2;
              tryDisplaceOrMove();
            }
          }
          else
          {
            player.workVars[11] = 1;
            tryDisplaceOrMove();
          }
        break;
      }
    }
  }
  private void updateComboTimers()
  {
    switch (player.workVars[9])
    {
      case 0:
        player.workVars[9]++;
        player.workVars[8] = 0;
      break;
      case 1:
        // The 6-tick countdown restarts while the condition holds, so stage 2 is reached only
        // after 6 ticks without it.
        if ((((player.keysHeld & 0x0070) == 0) || ((player.keysHeld & 0x0380) == 0) || (isHeld(comboTable[15][1]) != 0)) && ((player.keysHeld & 0x4000) == 0))
        {
          player.workVars[8] = 6;
        }
        else if (--player.workVars[8] == 0)
        {
          player.workVars[9]++;
          player.workVars[10] = 0;
        }
      break;
      case 2:
        if ((((player.keysHeld & 0x0070) != 0) && ((player.keysHeld & 0x0380) != 0)) || ((player.keysHeld & 0x4000) != 0))
        {
          if ((player.keysHeld & 0x4000) != 0) aiTarget = 1;
          // workVars[10] counts how many ticks the keys stay held.
          player.workVars[10]++;
        }
        else
        {
          player.workVars[9]++;
        }
      break;
      case 3:
        // Stage 3 always starts move 0 and restarts the sequence.
        player.workVars[11] = 0;
        tryDisplaceOrMove();
        player.workVars[9] = 0;
      break;
    }
  }
  private void tryDisplaceOrMove()
  {
    // The move is refused while acting is blocked, an effect actor exists, low animFlags byte is
    // 66, or chainFlag exceeds 5; the refusal still runs the stage-4 timeout.
    if ((checkCanAct() != 0) || (player.fighterActor != null) || ((player.animFlags & 0x00FF) == 66) || (chainFlag > 5))
    {
      decrementHitTimer();
    }
    else
    {
      player.mainState = 6;
      player.actionStep = 0;
      player.actionSubStep = 0;
      // workVars[11] (0, 1 or 2) becomes moveKind for mainState 6.
      player.moveKind = (byte)player.workVars[11];
    }
  }
  private void decrementHitTimer()
  {
    // When the timeout reaches 0 the stick sequence restarts from stage 0.
    if (--player.workVars[6] != 0) return;
    player.workVars[4] = 0;
  }
  private int tryAirState2()
  {
    if (player.moveKind != 0) return 0;
    // Same masking as tryAirState, but facing is left unchanged.
    player.keysHeld &= 0x000C;
    if (player.keysHeld == 0) return 0;
    player.boxX = -31;
    player.boxY = 53;
    player.boxW = 24;
    player.boxH = 16;
    if (tryThrow((byte)0) == 0) return 0;
    return 1;
  }
  private void updateDeathSequence()
  {
    switch (player.actionStep)
    {
      case 0:
        player.actionStep++;
        setSpriteTarget(0x23);
        setJitterTarget(12, 5);
        player.actionTimer = -126;
        hitMap = getFrameTable();
        loadFrame(40, 0);
    		return;
      case 1:
        player.actionTimer--;
        if ((player.actionTimer == 0) || (checkMoveTimer() != 0))
        {
          resetStance();
          player.actionStep++;
    			return;
        }
        if (checkTimerExpired() != 0)
          player.hitRegistered = 1;
        if (((player.animFlags & 0xFF) != 0) && (player.hitRegistered == 1))
        {
          playHitSound(player, 40);
          if (updateKnockout(10, 0, 0, -256, 39) != 0)
          {
            player.actionStep++;
    				return;
          }
        }
        stepSequence();
    		return;
      case 2:
        if ((player.animFlags & 0xFF) != 0)
        {
          player.posY = setHigh16(player.posY, 40);
          enterGuard();
        }
        else
        {
          stepSequence();
        }
        return;
    }
  }
  private void updateIdleAi2()
  {
    if (player.delayTimer != 0)
    {
      player.delayTimer--;
      return;
    }
    if ((player.actionStep == 0) && (player.hitFlag != 0))
      player.actionType = 3;
    switch (player.actionType)
    {
      case 0:
        updateStartRound();
        return;
      case 1:
        updateThrowStart2();
        return;
      case 2:
        updateStandbyAi();
        return;
      case 3:
        stepState(); return;
    }
  }
  
  private void updateStartRound()
  {
    if (player.actionStep == 0)
      startAnnounce();
    else
      updateOpening();
  }
  private void startAnnounce()
  {
    player.actionStep++;
    player.attackLevel = 0;
    player.animVariant = (byte)(player.attackLevel * 3);
    playHitSound(null, 37);
    if (player.specialFlag != 0)
    {
      loadFrame(32, player.animVariant);
    }
    else
    {
      if (player.moveKind == 0)
        loadFrame(32, player.animVariant);
      else
        loadFrame(33, player.animVariant);
    }
    stepSequence();
  }
  private void updateOpening()
  {
    if ((player.animFlags & 0x8000) != 0)
    {
      enterStandIdle();
      return;
    }
    // The low animFlags byte marks the frame where a boost can cancel into an attack.
    if (((player.animFlags & 0x00FF) == 0) || (tryUseBoost() == 0))
    {
      stepSequence();
      return;
    }
    if (chooseAttackState() != 0)
    {
      runAttackState();
      return;
    }
    // With no attack chosen, actionStep returns to 0, so the announcement starts over next tick.
    player.actionStep = 0;
    stepSequence();
    return;
  }
  private void updateThrowStart2()
  {
    if (player.actionStep == 0)
      beginTaunt();
    else
      updateTauntWait();
  }
  private void beginTaunt()
  {
    player.actionStep++;
    player.attackLevel = 2;
    // animVariant is 1 for moveKind 0, otherwise 0.
    if (player.moveKind == 0)
      player.animVariant = 1;
    else
      player.animVariant = 0;
    playHitSound(null, 39);
    loadFrame(34, player.animVariant);
    stepSequence();
  }
  private void updateTauntWait()
  {
    if ((player.animFlags & 0x8000) != 0)
      enterCrouchIdle();
    else
      stepSequence();
  }
  private void updateStandbyAi()
  {
    if (player.moveKind != 0) return;
    player.attackLevel = 0;
    player.animVariant = (byte)(player.attackLevel * 3);
    playHitSound(null, 37);
    loadFrame(35, player.animVariant);
    return;
  }

}  //class GameCanvas
