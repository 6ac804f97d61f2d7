import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
  int fpTickCounter = 0;
  int fpScrollIdx = 0;
  int[][] fpFlagAdd;
  int fpAccum = 0;
  int fpInputFlags = 0;
  int fpTrilCount;
  int fpVirtualX = 0;
  int fpVirtualY = 0;
  Graphics g_inst;
  String statusText;
  int timer;
  int cursor;
  int limit;
  int frameCounter;
  int phase;
  short originX;
  short originY;
  byte mode;
  byte subMode;
  byte selection;
  byte option;
  byte level;
  byte stage;
  byte round;
  int score;
  int bestScore;
  int combo;
  int hits;
  int bonus;
  int timeLeft;
  int timeLimit;
  FighterState player1state = new FighterState(this);
  FighterState enemyState;
  FighterActor enemy;
  byte turn;
  short scrollX = 0;
  short scrollY = 0;
  short scrollStep = 0;
  short scrollLimit = 0;
  byte pauseState = 0;
  byte menuState = 0;
  byte[][] flagTable;
  byte effectState = 0;
  int effectTimer = 0;
  int cameraX;
  int cameraY;
  int cameraMinX;
  int cameraMaxX;
  byte specialStep;
  byte stanceStep;
  byte holdTimer;
  byte inputWindow;
  byte repeatTimer;
  byte repeatCount;
  byte specialMode;
  byte jumpPower;
  byte attemptCount;
  byte guardFlag;
  byte shotPower;
  byte defaultShotPower;
  byte guardLevel;
  int slideTimer;
  int slideSpeed;
  int slideDistance;
  int[] sequence;
  int selectedIndex;
  int lastIndex = -1;
  int nextIndex;

  // Watches the input for a hold-release-tap pattern and then counts down the guard repeats.
  private void updateStance2() {
    FighterState enemystate = this.enemyState;
    // A 0x2000 press skips the pattern and tries a block at guard level 2 straight away.
    if ((enemystate.pressedKeys & 0x2000) != 0) {
      this.guardLevel = 2;
      this.chooseNextMove();
      return;
    }
    // Step 0 sets up. Step 1 needs bit 2 held for holdTimer updates, which is one as set. Step 2
    // waits for that key to be released. Step 3 gives 16 updates for a bit 1 tap. Step 4 counts
    // down the guard repeats while 0x380 presses choose a guard level.
    switch (this.stanceStep) {
      case 0:
        this.stanceStep++;
        this.holdTimer = 1;
        this.inputWindow = 0;
        this.repeatCount = 0;
        return;
      case 1:
        if ((enemystate.cpuHeldKeys & 2) == 0) {
          this.holdTimer = 1;
        } else if (--this.holdTimer == 0) {
          this.stanceStep++;
        }
        return;
      case 2:
        if ((enemystate.cpuHeldKeys & 2) == 0) {
          this.stanceStep++;
          this.inputWindow = 16;
        }
        return;
      case 3:
        if (--this.inputWindow == 0) {
          this.stanceStep = 0;
        } else if ((enemystate.cpuHeldKeys & 1) != 0) {
          this.inputWindow = 2;
          if ((enemystate.pressedKeys & 0x380) == 0 && (enemystate.cpuPressedKeys & 0x380) == 0) {
            this.repeatTimer = 8;
            this.repeatCount = 3;
            this.stanceStep++;
          } else {
            this.chooseNextMove();
          }
        }
        return;
      case 4:
        {
          if (this.inputWindow > 0) {
            this.inputWindow--;
          }
          int keys;
          // The assignments inside the condition give the player's fresh 0x380 presses priority.
          // keys keeps pressedKeys when it has any of those bits, and falls back to cpuPressedKeys
          // only when it has none.
          if ((keys = enemystate.pressedKeys & 0x380) == 0 && (keys = enemystate.cpuPressedKeys & 0x380) == 0) {
            this.countDown();
          } else {
            int level;
            if ((keys & 0x80) != 0) {
              level = 0;
            } else if ((keys & 0x100) != 0) {
              level = 1;
            } else {
              level = 2;
            }
            this.guardLevel = (byte) level;
            level++;
            // While repeatCount is 3, every guard level passes. Once countDown has lowered it to
            // 2, a 0x200 press (level 3) no longer picks a move and only keeps the countdown
            // running.
            if (level > this.repeatCount) {
              this.countDown();
            } else {
              this.chooseNextMove();
            }
          }
          return;
        }
      default:
        return;
    }
  }

  private void chooseNextMove() {
    FighterState enemystate = this.enemyState;
    // A block is refused, and the repeat countdown runs instead, in three cases: an action is
    // locked, the frame id is 36 or 66, or more than 5 attack updates have passed since the last
    // recovery.
    if (this.isActionLocked() == 0 && (enemystate.frameInfo & 0xff) != 36 && (enemystate.frameInfo & 0xff) != 66 && this.attemptCount <= 5) {
      this.startBlock();
    } else {
      this.countDown();
    }
  }

  private void countDown() {
    FighterState enemystate = this.enemyState;
    // With the values set in stance step 3, this runs out after 8 + 2 + 2 = 12 calls. The stance
    // detection then starts over from step 0.
    if (--this.repeatTimer == 0) {
      if (--this.repeatCount != 0) {
        this.repeatTimer = 2;
      } else {
        this.stanceStep = 0;
      }
    }
  }

  private byte isAirborne() {
    FighterState enemystate = this.enemyState;
    int height = this.positionHeight(enemystate.posY) & 0xffff;
    height -= 40;
    // The cut-off depends on the sign of velocityY. Example: raw height 80 is 40 after the offset,
    // which counts as airborne while velocityY is non-negative (40 >= 32) but not otherwise (40 <
    // 48).
    if (enemystate.velocityY >= 0) {
      if (height < 32) {
        return 0;
      }
      return 1;
    }
    if (height >= 48) {
      return 1;
    }
    return 0;
  }

  private byte resetToIdle() {
    FighterState enemystate = this.enemyState;
    // State 6 with specialMode 0 sends updateRootState to the projectile throw, with shotPower
    // restored to its default.
    enemystate.state = 6;
    enemystate.step = 0;
    enemystate.subStep = 0;
    this.specialStep = 0;
    this.specialMode = 0;
    this.shotPower = this.defaultShotPower;
    this.applyStateChange();
    return -1;
  }

  private byte startBlock() {
    FighterState enemystate = this.enemyState;
    enemystate.state = 6;
    enemystate.step = 0;
    enemystate.subStep = 0;
    this.stanceStep = 0;
    enemystate.interruptFlag = 1;
    // specialMode 1 sends updateRootState to the leap attack. For a controlled fighter that attack
    // loads its frame with jumpPower 2.
    this.specialMode = 1;
    this.jumpPower = 2;
    this.applyStateChange();
    return -1;
  }

  private void updateAttackState2() {
    FighterState enemystate = this.enemyState;
    if (enemystate.waitTimer != 0) {
      enemystate.waitTimer--;
      return;
    }
    // Counts attack updates since the last recovery, and every recovery path resets it to 0.
    // chooseNextMove stops allowing a block once it exceeds 5.
    this.attemptCount++;
    switch (enemystate.attackType) {
      case 0:
        if (enemystate.inAir == 0) {
          if (enemystate.moveIndex == 7) {
            this.finish();
          } else {
            this.endAttack();
          }
        } else {
          this.updateAirNormal();
        }
        return;
      case 1:
        if (enemystate.inAir == 0) {
          this.updateCrouchAttack();
        } else {
          this.fpResetEnemy();
        }
        return;
      case 2:
        this.updateSpecialState();
        return;
      default:
        return;
    }
  }

  private void endAttack() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.step++;
        this.loadFrame(32, enemystate.moveIndex);
        return;
      case 1:
        if (enemystate.frameInfo < 0) {
          this.attemptCount = 0;
          this.recoverStand();
        } else {
          // keys pressed this frame
          int pressed = (enemystate.prevHeldKeys ^ 0xffff) & enemystate.heldKeys;
          // A chain needs three things: a non-zero frame id, a clear tileFlags[7] and a fresh 0x10
          // press. If chooseState declines, the move restarts from moveIndex 0 and the opponent's
          // hitCounter is cleared.
          if ((enemystate.frameInfo & 0xff) != 0 && enemystate.frameAnimator.tileFlags[7] == 0 && (pressed & 0x10) != 0) {
            if (this.chooseState() != 0) {
              this.runState();
            } else {
              enemystate.opponent.hitCounter = 0;
              enemystate.moveIndex = 0;
              this.loadFrame(32, enemystate.moveIndex);
              this.playFighterSound((FighterState) null, 37);
            }
          } else {
            this.increaseStance();
          }
        }
        return;
      default:
        return;
    }
  }

  private void finish() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.step++;
        // Facing follows bit 4 of heldKeys before the frame is loaded: held gives 0, released
        // gives 1.
        if ((enemystate.heldKeys & 4) != 0) {
          enemystate.facing = 0;
        } else {
          enemystate.facing = 1;
        }
        this.loadFrame(32, enemystate.moveIndex);
        return;
      case 1:
        if (this.checkMoveReplay() != 0) {
          enemystate.step++;
        }
        return;
      case 2:
        if (enemystate.frameInfo < 0) {
          enemystate.lastFacing = enemystate.facing;
          this.attemptCount = 0;
          this.recoverStand();
        } else {
          this.increaseStance();
        }
        return;
      default:
        return;
    }
  }

  private int checkMoveReplay() {
    FighterState enemystate = this.enemyState;
    if ((enemystate.frameInfo & 0xff) == 0) {
      this.increaseStance();
      return 0;
    }
    // Both fighters pause for 12 updates through their waitTimer. The effect's x offset of 128 is
    // mirrored by facing.
    enemystate.waitTimer = 12;
    enemystate.opponent.waitTimer = 12;
    if (enemystate.facing != 0) {
      this.spawnEffect(1, enemystate.facing, 13, 2, 128, 0, 46);
    } else {
      this.spawnEffect(1, enemystate.facing, 13, 2, -128, 0, 46);
    }
    return 1;
  }

  private void updateAirNormal() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.step++;
        this.loadFrame(33, enemystate.moveIndex);
        return;
      case 1:
        if (enemystate.frameInfo < 0) {
          this.attemptCount = 0;
          this.recoverStand();
        } else {
          int pressed = (enemystate.prevHeldKeys ^ 0xffff) & enemystate.heldKeys;
          // Same chain rule as the standing attack, but the chain key here is 0x80.
          if ((enemystate.frameInfo & 0xff) != 0 && enemystate.frameAnimator.tileFlags[7] == 0 && (pressed & 0x80) != 0) {
            if (this.chooseState() != 0) {
              this.runState();
            } else {
              enemystate.opponent.hitCounter = 0;
              this.loadFrame(33, enemystate.moveIndex);
              this.playFighterSound((FighterState) null, 37);
            }
          } else {
            this.increaseStance();
          }
        }
        return;
      default:
        return;
    }
  }

  private void updateCrouchAttack() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.step++;
        this.loadFrame(34, enemystate.moveIndex);
        return;
      case 1:
        if (enemystate.frameInfo < 0) {
          this.attemptCount = 0;
          this.recoverCrouch();
        } else {
          int pressed = (enemystate.prevHeldKeys ^ 0xffff) & enemystate.heldKeys;
          if ((enemystate.frameInfo & 0xff) != 0 && enemystate.frameAnimator.tileFlags[7] == 0 && (pressed & 0x10) != 0) {
            if (this.chooseState() != 0) {
              this.runState();
            } else {
              enemystate.opponent.hitCounter = 0;
              this.loadFrame(34, enemystate.moveIndex);
              this.playFighterSound((FighterState) null, 37);
            }
          } else {
            this.increaseStance();
          }
        }
        return;
      default:
        return;
    }
  }

  private void fpResetEnemy() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.moveIndex = 2;
        this.loadFrame(35, enemystate.moveIndex);
        // A controlled fighter does not advance the animation in this first update.
        if (enemystate.controlled == 0) {
          this.increaseStance();
        }
        enemystate.step++;
        return;
      case 1:
        {
          int frame = (enemystate.frameInfo & 0xff) - 1;
          // Sounds play only on every third global frame. Frame id 1 gives sound 38, higher ids
          // give 39, and id 0 gives none.
          if (this.frameCounter % 3 == 0) {
            if (frame == 0) {
              this.playFighterSound((FighterState) null, 38);
            } else if (frame > 0) {
              this.playFighterSound((FighterState) null, 39);
            }
          }
          if (enemystate.frameInfo < 0) {
            if (enemystate.controlled != 0) {
              this.attemptCount = 0;
              this.recoverCrouch();
            } else {
              this.resetCrouch();
            }
          } else {
            this.increaseStance();
          }
          return;
        }
      default:
        return;
    }
  }

  private void updateSpecialState() {
    switch (this.enemyState.moveIndex) {
      case 1:
        this.updateRisingAttack();
        break;
      default:
        break;
    }
  }

  private void updateRisingAttack() {
    switch (this.enemyState.step) {
      case 0:
        this.startRisingAttack();
        break;
      case 1:
        this.updateRisingAscent();
        break;
      case 2:
        this.spawnRisingEffect();
        break;
      case 3:
        this.finishRisingAttack();
        break;
      default:
        break;
    }
  }

  private void startRisingAttack() {
    FighterState enemystate = this.enemyState;
    enemystate.step++;
    enemystate.waitTimer = 12;
    enemystate.lastFacing = enemystate.facing;
    if (enemystate.controlled != 0) {
      // Only a controlled fighter can turn, and only when bit 1 or bit 8 is held without bit 4.
      // Other fighters face side ^ 1.
      if ((0xd & enemystate.cpuHeldKeys) != 0 && (enemystate.cpuHeldKeys & 4) == 0) {
        enemystate.facing ^= 1;
      }
    } else {
      enemystate.facing = (byte) (enemystate.side ^ 1);
    }
    if (enemystate.velocityY >= 0) {
      // A non-negative velocityY is zeroed before 256 is subtracted, so it always ends at -256 or
      // lower. Example: 512 becomes -256, while -100 becomes -356.
      enemystate.velocityY = 0;
    }
    enemystate.velocityY -= 256;
    // gravity is added to rather than set, so it keeps its earlier value plus 64.
    enemystate.gravity += 64;
    enemystate.velocityX = 0;
    this.loadFrame(41, enemystate.moveIndex);
    this.updateMotion(this.enemyState);
  }

  private void updateRisingAscent() {
    FighterState enemystate = this.enemyState;
    this.increaseStance();
    this.updateMotion(this.enemyState);
    // updateMotion runs before the landing test, so landing frame 43 is loaded in the same update
    // that lands.
    if (this.hasLanded() != 0) {
      enemystate.step++;
      this.loadFrame(43, 0);
    }
  }

  private void spawnRisingEffect() {
    FighterState enemystate = this.enemyState;
    enemystate.step++;
    enemystate.waitTimer = 12;
    enemystate.opponent.waitTimer = 12;
    if (enemystate.facing != 0) {
      this.spawnEffect(5, enemystate.facing, 15, 2, 16, 60, 46);
    } else {
      this.spawnEffect(5, enemystate.facing, 15, 2, -16, 60, 46);
    }
  }

  private void finishRisingAttack() {
    FighterState enemystate = this.enemyState;
    this.increaseStance();
    if (enemystate.frameInfo < 0) {
      if (enemystate.controlled != 0) {
        this.attemptCount = 0;
        this.recoverStand();
      } else {
        enemystate.comboStep = 0;
        this.resetStand();
      }
    }
  }

  private void updateRootState() {
    FighterState enemystate = this.enemyState;
    // waitTimer freezes the whole special update. checkMoveReplay and spawnRisingEffect use this
    // to hold both fighters for 12 updates.
    if (enemystate.waitTimer != 0) {
      enemystate.waitTimer--;
      return;
    }
    switch (this.specialMode) {
      case 0:
        this.updateProjectileThrow();
        break;
      case 1:
        this.updateLeapAttack();
        break;
      case 2:
        this.updateAttackState2();
        break;
      default:
        break;
    }
  }

  private void updateProjectileThrow() {
    FighterState enemystate = this.enemyState;
    byte power;
    if (enemystate.controlled != 0) {
      power = this.shotPower;
    } else {
      // A fighter that is not controlled always throws at power 1, and that value is written back
      // to its power.
      enemystate.power = 1;
      power = enemystate.power;
    }
    // Steps 0 and 1 fall through to the release check below. Steps 2 and 3 return on their own.
    switch (enemystate.step) {
      case 0:
        if (enemystate == this.player1state) {
          this.fpScrollUp(enemystate.effectId, 0);
        }
        Manager.playSe(1, 16, 0);
        enemystate.step++;
        this.loadFrame(38, power);
        break;
      case 1:
        break;
      case 2:
        if (enemystate.frameInfo < 0) {
          enemystate.step++;
          // A recoveryTimer of 15 gives 14 more animated updates, and the fighter recovers on the
          // 15th.
          enemystate.recoveryTimer = 15;
        }
        this.increaseStance();
        return;
      case 3:
        if (--enemystate.recoveryTimer != 0) {
          this.increaseStance();
        } else if (enemystate.controlled != 0) {
          this.attemptCount = 0;
          this.recoverStand();
        } else {
          this.resetStand();
        }
        return;
      default:
        return;
    }
    // release frame reached: launch the projectile
    if ((enemystate.frameInfo & 0xff00) == 256) {
      FighterActor actor;
      if ((actor = this.takeFreeSlot()) != null) {
        this.enemy = actor;
        actor.active = 1;
        actor.kind = 3;
        actor.posX = enemystate.posX;
        actor.posY = enemystate.posY;
        actor.facing = enemystate.facing;
        actor.power = power;
        actor.owner = enemystate;
        enemystate.fighterActor = actor;
      }
      enemystate.step++;
    }
    this.increaseStance();
  }

  private void updateLeapAttack() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        if (enemystate.controlled != 0) {
          this.loadFrame(39, this.jumpPower);
        } else {
          enemystate.power = 1;
          this.loadFrame(39, 1);
        }
        enemystate.step++;
        // A controlled fighter takes off in the same update that loads the frame. Other fighters
        // spend one update in step 1 first.
        if (enemystate.controlled == 0) {
          return;
        }
        break;
      case 1:
        break;
      case 2:
        // While the frame high byte is 1, motion and the landing check are held.
        if ((enemystate.frameInfo & 0xff00) != 256) {
          // The sound plays only while velocityY still equals the takeoff value set below, checked
          // before updateMotion runs.
          if (enemystate.velocityY == 2304) {
            this.playFighterSound((FighterState) null, 39);
          }
          this.updateMotion(this.enemyState);
          // Landing counts only once velocityY is negative, so hasLanded is not tested while the
          // takeoff velocity is still positive.
          if (enemystate.velocityY < 0 && this.hasLanded() != 0) {
            enemystate.jumping = 0;
            if (enemystate.controlled != 0) {
              this.attemptCount = 0;
              this.recoverLanding();
            } else {
              this.resetLanding();
            }
          }
        }
        this.increaseStance();
        return;
      default:
        return;
    }
    // take off
    enemystate.step++;
    if (enemystate.facing != 0) {
      enemystate.velocityX = 384;
    } else {
      enemystate.velocityX = -384;
    }
    enemystate.accelX = 0;
    enemystate.velocityY = 2304;
    enemystate.gravity = 96;
    enemystate.jumping = 1;
    this.increaseStance();
  }

  private void updateMoveState2() {
    FighterState enemystate = this.enemyState;
    if (enemystate.waitTimer != 0) {
      enemystate.waitTimer--;
      return;
    }
    // On step 0 a ready projectile overrides attackType with 3. In the air this always happens; on
    // the ground only when no projectile actor is out (fighterActor is null).
    if (enemystate.step == 0 && enemystate.projectileReady != 0 && (enemystate.inAir != 0 || enemystate.fighterActor == null)) {
      enemystate.attackType = 3;
    }
    switch (enemystate.attackType) {
      case 0:
        if (enemystate.inAir == 0) {
          this.fpClose();
        } else {
          this.airborne();
        }
        return;
      case 1:
        if (enemystate.inAir == 0) {
          this.updateCrouchMove();
        } else {
          this.fpResetEnemy();
        }
        return;
      case 2:
        this.updateSpecialMove();
        return;
      case 3:
        this.fpDeathState();
        return;
      default:
        return;
    }
  }

  private void fpClose() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        if (enemystate.isCpu != 0 && this.shouldTurn() != 0) {
          enemystate.facing = (byte) (enemystate.side ^ 1);
        } else {
          enemystate.moveIndex = 0;
          this.playFighterSound((FighterState) null, 37);
        }
        this.loadFrame(32, enemystate.moveIndex);
        this.increaseStance();
        enemystate.step++;
        return;
      case 1:
        if (enemystate.moveIndex != 7) {
          if (enemystate.frameInfo < 0) {
            this.resetStand();
          } else {
            this.checkCancel();
          }
        } else {
          this.fpCloseInit();
        }
        return;
      default:
        return;
    }
  }

  private void fpCloseInit() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.subStep) {
      case 0:
        if (this.checkMoveReplay() != 0) {
          enemystate.subStep++;
        }
        return;
      case 1:
        if (enemystate.frameInfo < 0) {
          enemystate.subStep = 0;
          enemystate.lastFacing = enemystate.facing;
          this.resetStand();
        } else {
          this.increaseStance();
        }
        return;
      default:
        return;
    }
  }

  private void airborne() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.step++;
        enemystate.moveIndex = 0;
        this.playFighterSound((FighterState) null, 37);
        this.loadFrame(33, 0);
        this.increaseStance();
        return;
      case 1:
        if (enemystate.frameInfo < 0) {
          this.resetStand();
        } else {
          this.checkCancel();
        }
        return;
      default:
        return;
    }
  }

  private void updateCrouchMove() {
    FighterState enemystate = this.enemyState;
    switch (enemystate.step) {
      case 0:
        enemystate.moveIndex = 0;
        this.playFighterSound((FighterState) null, 37);
        this.loadFrame(34, 0);
        this.increaseStance();
        enemystate.step++;
        return;
      case 1:
        if (enemystate.frameInfo < 0) {
          this.resetCrouch();
        } else {
          this.checkCancel();
        }
        return;
      default:
        return;
    }
  }

  private void checkCancel() {
    FighterState enemystate = this.enemyState;
    // If canCancel accepts, the cancel starts and the function returns without advancing the
    // animation. If it rejects, step is set to 0, so the move restarts from its setup on the next
    // update.
    if ((enemystate.frameInfo & 0xff) != 0 && this.hasCancelInput() != 0) {
      if (this.canCancel() != 0) {
        this.startCancel();
        return;
      }
      enemystate.step = 0;
    }
    this.increaseStance();
  }

  private void updateSpecialMove() {
    if (this.enemyState.inAir == 1) {
      this.updateRisingAttack();
    }
  }

  private void fpDeathState() {
    if (this.enemyState.inAir == 0) {
      this.updateProjectileThrow();
    } else {
      this.updateLeapAttack();
    }
  }

  private byte startKick() {
    FighterState enemystate = this.enemyState;
    // A negative result aborts the kick with -1. canAttack asks tryAirAction only for an airborne
    // CPU fighter with non-zero power, and returns 0 otherwise.
    if (this.canAttack() < 0) {
      return -1;
    }
    if (enemystate.inAir == 0) {
      enemystate.moveIndex = 3;
      this.playFighterSound((FighterState) null, 37);
      this.loadFrame(36, 3);
    } else {
      enemystate.moveIndex = 3;
      this.playFighterSound((FighterState) null, 38);
      this.loadFrame(37, 3);
      enemystate.opponent.reactionType = 2;
    }
    return 0;
  }

  private byte canAttack() {
    FighterState enemystate = this.enemyState;
    if (enemystate.isCpu != 0 && enemystate.inAir == 1 && enemystate.power != 0) {
      return this.tryAirAction();
    }
    return 0;
  }

  private void resetPosition() {
    this.stopSequence(5);
    this.runSequence(5);
  }

  private byte startJump() {
    FighterState enemystate = this.enemyState;
    if (this.canStartAttack() == 0) {
      // When canStartAttack refuses, work[3] is set to 5 and 0 is returned without choosing a
      // move.
      enemystate.work[3] = 5;
      return 0;
    }
    enemystate.work[27] = 0;
    enemystate.attackType = 0;
    if (enemystate.inAir == 0) {
      this.fpShowGot();
    } else {
      this.fpShowMiss();
    }
    return 1;
  }

  private void fpShowGot() {
    FighterState enemystate = this.enemyState;
    if ((enemystate.heldKeys & 0xd) != 0 && this.tryGroundThrow() != 0) {
      enemystate.moveIndex = 6;
      return;
    }
    enemystate.moveIndex = 1;
    enemystate.work[27] = 1;
    enemystate.work[28] = 21;
    enemystate.work[29] = 0;
    enemystate.work[30] = 1;
    enemystate.work[31] = 16;
    this.playFighterSound((FighterState) null, 37);
  }

  private int tryGroundThrow() {
    FighterState enemystate = this.enemyState;
    enemystate.hitLeft = -32;
    enemystate.hitTop = 53;
    enemystate.hitWidth = 32;
    enemystate.hitHeight = 16;
    // The hit box stays set even when the throw fails. The distance is compared as an unsigned
    // 16-bit value.
    if ((enemystate.distance & 0xffff) < 35 && this.tryThrow((byte) 0) != 0) {
      return 1;
    }
    return 0;
  }

  private void fpShowMiss() {
    this.enemyState.moveIndex = 7;
    this.playFighterSound((FighterState) null, 39);
  }

  private byte startCrouch() {
    FighterState enemystate = this.enemyState;
    if (this.canStartAttack() == 0) {
      enemystate.work[3] = 5;
      return 0;
    }
    enemystate.attackType = 1;
    this.buildExtractionPlan();
    return 1;
  }

  private void buildExtractionPlan() {
    FighterState enemystate = this.enemyState;
    // moveIndex takes the power directly. work[27] to work[31] are filled only for power 0, with
    // work[31] set to 128 in the air and 16 on the ground.
    enemystate.moveIndex = enemystate.power;
    if (enemystate.moveIndex == 0) {
      enemystate.work[27] = 1;
      enemystate.work[28] = 51;
      enemystate.work[29] = 0;
      enemystate.work[30] = 0;
      if (enemystate.inAir != 0) {
        enemystate.work[31] = 128;
      } else {
        enemystate.work[31] = 16;
      }
    }
    // The sound is 37 plus the low two bits of power, so 37 to 40.
    this.playFighterSound((FighterState) null, 37 + (enemystate.power & 3));
  }

  private byte startAttack() {
    FighterState enemystate = this.enemyState;
    if (this.canStartAttack() == 0) {
      enemystate.work[3] = 5;
      return 0;
    }
    enemystate.attackType = 2;
    if (enemystate.inAir == 0) {
      this.fpGrounded();
    } else {
      this.fpUnmount();
    }
    // Only a successful ground throw in fpGrounded sets work[15]. fpUnmount clears it, so an air
    // start always returns 1.
    if (enemystate.work[15] != 0) {
      enemystate.state = 5;
      return -1;
    }
    return 1;
  }

  private byte isInRange2() {
    // Same cut-off of 48 above the 40 offset that isAirborne uses when velocityY is negative, but
    // with no velocity check.
    if (this.positionHeight(this.enemyState.posY) - 40 >= 48) {
      return 1;
    }
    return 0;
  }

  private void fpGrounded() {
    FighterState enemystate = this.enemyState;
    enemystate.work[15] = 0;
    enemystate.hitLeft = -22;
    enemystate.hitTop = 56;
    enemystate.hitWidth = 53;
    enemystate.hitHeight = 46;
    if (this.isInRange2() != 0 && (enemystate.heldKeys & 0xe) != 0 && this.tryThrow((byte) 1) != 0) {
      enemystate.work[15] = 1;
      enemystate.moveIndex = 6;
    } else {
      enemystate.moveIndex = 5;
      this.playFighterSound((FighterState) null, 39);
    }
    this.loadFrame(36, enemystate.moveIndex);
  }

  private void fpUnmount() {
    FighterState enemystate = this.enemyState;
    enemystate.work[15] = 0;
    this.setAttack((byte) 5, (byte) 5, (byte) 0);
    this.loadFrame(37, enemystate.moveIndex);
  }

  private void setAttack(byte move, byte variant, byte soundIndex) {
    this.enemyState.moveIndex = move;
    this.playFighterSound((FighterState) null, 37 + (soundIndex & 3));
  }

  private void updateStateMachine() {
    FighterState enemystate = this.enemyState;
    // The tap detection runs before the idle state on every update.
    this.updateCrouchLoop();
    this.updateIdleState();
  }

  // Same hold-release-tap detection as the stance input, kept in the fighter's work array.
  private void updateCrouchLoop() {
    FighterState enemystate = this.enemyState;
    if ((enemystate.pressedKeys & 0x2000) != 0) {
      this.beginHit(1);
      return;
    }
    // work[12] is the step, work[0] the hold counter, work[1] the 16-update window and work[2] the
    // updates since the tap.
    switch (enemystate.work[12]) {
      case 0:
        // Unlike the stance version, step 0 here waits until bit 2 is held instead of advancing at
        // once.
        if ((enemystate.heldKeys & 2) == 0) {
          return;
        }
        enemystate.work[12]++;
        enemystate.work[0] = 1;
        return;
      case 1:
        if ((enemystate.heldKeys & 2) == 0) {
          enemystate.work[12] = 0;
          return;
        }
        if (--enemystate.work[0] == 0) {
          enemystate.work[12]++;
        }
        return;
      case 2:
        if ((enemystate.heldKeys & 2) == 0) {
          enemystate.work[12]++;
          enemystate.work[1] = 16;
        }
        return;
      case 3:
        if (--enemystate.work[1] == 0) {
          enemystate.work[12] = 0;
          return;
        }
        if ((enemystate.heldKeys & 1) == 0) {
          return;
        }
        enemystate.work[12]++;
        // work[2] starts at -1 and the fall-through increments it, so the tap update itself counts
        // as 0. A 0x380 press from either source during updates 0 to 10 starts the hit; after that
        // the step resets.
        enemystate.work[2] = -1;
        enemystate.work[1] = 3;
        break;
      case 4:
        break;
      default:
        return;
    }
    enemystate.work[2]++;
    enemystate.work[1]--;
    if (enemystate.work[2] <= 10) {
      if (((enemystate.pressedKeys | enemystate.cpuPressedKeys) & 0x380) != 0) {
        this.beginHit(1);
        return;
      }
    } else {
      enemystate.work[12] = 0;
    }
  }

  private void beginHit(int hitType) {
    FighterState enemystate = this.enemyState;
    // Nothing happens while an action is locked or work[3] is 0. The start helpers set work[3] to
    // 5 when canStartAttack refuses.
    if (this.isActionLocked() == 0 && enemystate.work[3] != 0) {
      enemystate.state = 6;
      enemystate.step = 0;
      enemystate.subStep = 0;
      enemystate.work[14] = 0;
      enemystate.interruptFlag = 1;
      enemystate.work[5] = hitType;
      // Clearing work[12] and work[1] makes the tap detection start over after the hit.
      enemystate.work[12] = 0;
      enemystate.work[1] = 0;
      enemystate.posY = this.offsetPosition(enemystate.posY, 40);
      this.loadFrame(41, 0);
    }
  }
}
