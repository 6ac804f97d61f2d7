import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	int tickCount = 0;
	int scrollY = 0;
	byte[][] tileData;
	int timer = 0;
	int phase = 0;
	int choice;
	int index = 0;

	int frameCount = 0;
	int loopCount = 0;
	int bonus = 0;

	int viewWidth;

	Image spriteSheet;
	Image backgroundImage;

	byte actionState;
	byte statusFlag;
	int crashFlag;
	int activeSlot;
	int activeFighter;

	int elapsedTicks;
	int fadeMode;
	short stateCounters;
	short inputMask;
	byte accelX;
	byte pauseFlag;
	byte mode;
	byte jumpFlag;
	byte toggleFlag;
	byte aiDelay;
	byte aiTarget;

	int selectedIndex;
	int stageIndex;
	int playerSide;
	int moveIndex;
	int aiState;
	int menuIndex;

	FighterState player1 = new FighterState(this);
	FighterState player;
	byte aiWeight;

	short velocityX2 = 0;
	short velocityY = 0;
	short guardFrames = 0;
	short boxRight = 0;
	short boxBottom = 0;
	short boxLeft = 0;
	short boxTop = 0;
	short aiStep = 0;
	byte blockFlag = 0;
	byte accelStep = 0;

	FrameAnimator[][] attackFrames2;
	int lastSide = 0;
	byte[] saveRecord = null;
	int pendingIndex = -1;

	int lastFacing;
	int pendingAction;
	int comboLimit;
	short[][] frameOffsets2;
	byte facing;
	byte guardHoldTicks;
	byte guardWindow;
	byte collisionFlag;
	byte busy;
	byte crouchTimer;
	byte overlayFlag;
	byte blockTimer;
	byte animId;
	byte facing2;
	byte chainFlag;
	byte blockHold;
	byte airTime;

	int roundTimer;
	int pointTotal;

	int endingTimer = -1;
	int blockCooldown;

	private void updatePlayerState() {
		FighterState fs = this.player;
		switch (fs.phase) {
			case 0:
				beginIntro();
				break;

			case 1:
				enterReady();
				break;

			case 2:
				if (fs.stateVars[0] != 0) {
					launchKnockback();
					return;
				}

				// Phase 2 lasts the stateVars[9] ticks set by enterReady (10). Phase 3 then gets
				// 40.
				--fs.stateVars[9];

				if (fs.stateVars[9] == 0) {
					fs.phase++;
					fs.stateVars[9] = 40;
				}

				if ((fs.animFlags & 0xFF) != 0 && (fs.animState == 1)) {
					playHitSound(null, 38);
				}
				stepSequence();
				applyVelocity(player);
				break;

			case 3:
				if (fs.stateVars[0] != 0) {
					launchKnockback();
				} else if (((fs.wallContact | fs.edgeContact) & fs.mirror + 1) != 0) {
					endHitStun();
				} else if (blockFlag != 0) {
					launchKnockback();
				} else {
					--fs.stateVars[9];

					if (fs.stateVars[9] == 0) {
						endHitStun();
						return;
					}

					if ((fs.animFlags & 0xFF) != 0 && (fs.animState == 1)) {
						playHitSound(null, 38);
					}
					stepSequence();
					applyVelocity(player);
				}
				break;

			case 4:
				decelerate(player);
				if (checkGround() != 0) {
					endHitStun();
				} else {
					if ((fs.animFlags & 0xFF) != 0 && (fs.animState == 1)) {
						playHitSound(null, 38);
					}
					stepSequence();
				}
				break;
		}
	}

	private void beginIntro() {
		// Only player1 reports to updateStub.
		if (player == player1) {
			updateStub(player.launchTimer, 0);
		}
		player.phase++;
		countHit();
		enterReady();
	}

	private void enterReady() {
		final FighterState fs = this.player;
		fs.stateVars[6] = 0;
		fs.stateVars[7] = 60;
		fs.moveCount = 1;
		if (fs.stateVars[0] != 0) {
			launchKnockback();
			return;
		}
		fs.phase++;
		fs.stateVars[9] = 10;
		fs.knockbackTimer = 0;
		if ((fs.animFlags & 0xFF) != 0 && (fs.animState == 1)) {
			playHitSound(null, 38);
		}
		stepSequence();
	}

	private void launchKnockback() {
		final FighterState fs = this.player;
		fs.phase = 4;
		if (fs.mirror != 0) {
			// -32 << 4 = -512 when mirrored, +512 otherwise. The knockback timer is 10 << 8 = 2560
			// and the deceleration is 8 << 4 = 128.
			fs.moveX = -32 << 4;
		} else {
			fs.moveX = 32 << 4;
		}
		fs.decelerateTimer = 0;
		fs.knockbackTimer = 10 << 8;
		fs.knockbackDecelerate = 8 << 4;
	}

	private void endHitStun() {
		playHitSound(player, 47);
		player.moveX = 0;
		player.stateVars[0] = 0;
		enterThrow();
	}

	private void updateAttackPhase() {
		FighterState fs = this.player;
		if (fs.phase == 0) {
			chooseStartAction();
		} else if (fs.launchTimer == 1) {
			updateHeldState();
		} else {
			updateAltState();
		}
	}

	private void chooseStartAction() {
		FighterState fs = this.player;
		fs.phase++;
		fs.subStep = 0;
		if (loadMove() != 0) {
			applyMoveTiming();
			return;
		}
		if (fs.subPhase != 0) {
			startJumpMove();
			return;
		}
		switch (fs.heightState) {
			case 0:
				selectMove(0);
				break;

			case 1:
				selectMove(1);
				break;

			case 2:
				selectMove(2);
				break;
		}
	}

	private byte selectDefaultMove() {
		FighterState fs = this.player;
		selectMove(2);
		return (byte) 1;
	}

	private void startJumpMove() {
		FighterState fs = this.player;
		if (fs.aerialOrigin == 0) {
			int moveBase;
			// launchTimer also picks the move base: 26/31 on the ground, 29/35 on the other
			// branch. The action set is base + 1.
			if (fs.launchTimer == 1) {
				moveBase = 26;
			} else {
				moveBase = 31;
			}
			fs.stateVars[11] = fs.subOrigin;
			fs.airborneTimer = 1;
			setAction(moveBase + 1);
		} else {
			int moveBase;
			if (fs.launchTimer == 1) {
				moveBase = 29;
			} else {
				moveBase = 35;
			}

			// 32 << 6 = 2048, made negative only when mirror is 0. That is the opposite sign rule
			// from launchKnockback.
			fs.moveX = 32 << 6;
			if (fs.mirror == 0) {
				fs.moveX *= -1;
			}
			fs.airborneTimer = 1;
			setAction(moveBase + 1);
		}
	}

	private void handleAttackInput() {
		if ((player.animFlags & 0xFF) != 0) {
			if (tryUseBoost() != 0) {
				if (chooseAttackState() != 0) {
					runAttackState();
					return;
				}
			}
		}
		handleIdleInput();
	}

	private void handleIdleInput() {
		final FighterState fs = this.player;
		// Until bit 0x8000 of animFlags is set, the sequence keeps stepping. After that, the
		// height picks the idle to return to.
		if ((fs.animFlags & 0x8000) == 0) {
			stepSequence();
			return;
		}
		switch (fs.heightState) {
			case 0:
				fs.stateVars[0] = 0;
				enterStandIdle();
				break;

			case 1:
				fs.stateVars[0] = 0;
				enterCrouchIdle();
				break;

			case 2:
			case 3:
				fs.baseAnimStart = 0;
				fs.baseAnimEnd = 0;
				fs.stateVars[0] = 0;
				stepSequence();
				break;
		}
	}

	private void returnToStandIdle() {
		player.stateVars[0] = 0;
		enterStandIdle();
	}

	private void updateHeldState() {
		final FighterState fs = this.player;
		// While holdTicks is nonzero the move is frozen, and stateVars[0] is forced to 1 on each
		// frozen tick.
		if (fs.holdTicks != 0) {
			fs.holdTicks--;
			fs.stateVars[0] = 1;
			return;
		}
		// Move ids route to handlers through this table. Ids not listed do nothing for the tick.
		switch (fs.stateVars[1]) {
			case 0:
			case 1:
			case 7:
			case 14:
			case 15:
			case 32: {
				handleAttackInput();
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 33:
			case 34:
			case 35:
			case 36: {
				handleIdleInput();
				break;
			}
			case 25: {
				updateTurn();
				break;
			}
			case 26:
			case 27:
			case 28: {
				updateWaitPhase();
				break;
			}
			case 29:
			case 30:
			case 31: {
				updateRecovery();
				break;
			}
		}
	}

	private void updateTurn() {
		FighterState fs = this.player;
		switch (fs.subStep) {
			case 0:
				fs.subStep++;
				// The turn starts facing away from fromSide. Step 2 flips back and shifts homeX by
				// 40 toward the new facing.
				fs.originX = (byte) ((fs.fromSide ^ 1));
				fs.mirror = (byte) ((fs.fromSide ^ 1));
				break;

			case 1:
				if ((fs.animFlags & 0xFF) != 0) {
					fs.subStep++;
					setAttackState(0, fs.mirror ^ 1, 14);
					if (fs == player1) {
						updateStub(fs.launchTimer, 1);
					}
				}
				stepSequence();
				break;

			case 2:
				if ((fs.animFlags & 0x8000) != 0) {
					fs.originX ^= 1;
					fs.mirror ^= 1;
					fs.facingDirty = 1;
					if (fs.mirror != 0) {
						fs.homeX = addHigh16(fs.homeX, 40);
					} else {
						fs.homeX = subHigh16(fs.homeX, 40);
					}
					returnToStandIdle();
				} else {
					stepSequence();
				}
				break;
		}
	}

	private void updateRecovery() {
		final FighterState fs = this.player;
		switch (fs.subStep) {
			case 0:
				if (fs.stateVars[0] != 0) {
					fs.subStep = 4;
					fs.stateVars[0] = 0;
				} else {
					if ((fs.animFlags & 0xFF) != 0) {
						fs.subStep++;
						fs.stateVars[9] = 40;
						fs.knockbackTimer = 0;
						fs.stateVars[0] = 0;
						fs.moveCount = 1;
					}
					stepSequence();
				}
				return;

			case 1:
				if (blockFlag != 0) {
					launchBackKnock();
					return;
				}
				break;

			case 2:
				break;

			case 3:
				decelerate(player);
				// Only a low animFlags byte of exactly 2 advances to the final step.
				if ((fs.animFlags & 0xFF) == 2) {
					fs.subStep++;
					playHitSound(fs, 47);
				}
				stepSequence();
				return;

			case 4:
				fs.moveCount = 0;
				if ((fs.animFlags & 0x8000) != 0) {
					endBackKnock();
				} else {
					stepSequence();
				}
				return;

			default:
				return;
		}

		// steps 1 and 2: keep moving until a wall is hit or the timer runs out
		if (fs.stateVars[0] != 0) {
			launchBackKnock();
		} else {
			// If the wall is touched, the || short-circuits and stateVars[9] is not decremented.
			// Otherwise the 40-tick budget set in step 0 counts down here.
			if (fs.wallContact == fs.mirror + 1 || --fs.stateVars[9] == 0) {
				fs.stateVars[0] = 0;
				fs.subStep = 4;
				fs.moveX = 0;
			}
			applyVelocity(player);
		}
	}

	private void launchBackKnock() {
		final FighterState fs = this.player;
		fs.subStep = 3;
		fs.decelerateTimer = -32;
		fs.knockbackTimer = 0;
		fs.knockbackDecelerate = 0;
		if (fs.mirror != 0) {
			// ±64 << 4 = ±1024, with a decelerateTimer of -32 and no knockback timer.
			fs.moveX = -64 << 4;
		} else {
			fs.moveX = 64 << 4;
		}
	}

	private void endBackKnock() {
		final FighterState fs = this.player;
		fs.moveX = 0;
		fs.moveCount = 0;
		fs.stateVars[0] = 0;
		returnToStandIdle();
	}

	private void updateWaitPhase() {
		FighterState fs = this.player;
		switch (fs.subStep) {
			case 0:
				// While pauseFlag is set, the && skips the decrement, and the wait ends at once.
				if (pauseFlag == 0 && --fs.stateVars[11] > 0) {
					if ((fs.animFlags & 0xFF) == 4 && fs.animState == 1 && fs == player1) {
						updateStub(fs.launchTimer, 1);
					}

					stepSequence();
					return;
				}
				fs.subStep++;
				setAnimFrame(55, 0);
				return;
			case 1:
				// This needs the upper byte to be exactly 0x80. That is stricter than the 0x8000
				// bit test used elsewhere.
				if ((fs.animFlags & 0xFF00) == 32768) {
					returnToStandIdle();
					return;
				} else {
					stepSequence();
					return;
				}
			default:
				return;
		}
	}

	private void updateAltState() {
		FighterState fs = this.player;
		if (fs.holdTicks != 0) {
			fs.holdTicks--;
			fs.stateVars[0] = 1;
			return;
		}
		switch (fs.stateVars[1]) {
			case 0:
			case 2:
			case 5:
			case 18:
			case 20: {
				handleAttackInput();
				break;
			}
			case 1:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30: {
				handleIdleInput();
				break;
			}
			case 31:
			case 32:
			case 33: {
				updateBlink();
				break;
			}
			case 34: {
				updateApproach();
				break;
			}
			case 35:
			case 36:
			case 37: {
				updateCloseState();
				break;
			}
		}
	}

	private void updateApproach() {
		FighterState fs = this.player;
		switch (fs.subStep) {
			case 0:
				fs.subStep++;
				loadSprites(35);
				setJitterTarget(12, 7);
				fs.splashTimer = -126;
				frameOffsets2 = getFrameTable();
				alignToOpponent();
				break;

			case 1:
				--fs.splashTimer;
				if (fs.splashTimer == 0 || checkMoveTimer() != 0) {
					resetStance();
					fs.subStep++;
					setAnimFrame(61, 0);
					return;
				} else {
					if (checkTimerExpired() != 0) {
						fs.animState = 1;
					}
					if ((fs.animFlags & 0xFF) != 0) {
						if (fs.animState == 1) {
							if (updateKnockout(10, 0, 0, -16 << 4, 39) != 0) {
								fs.subStep++;
								setAnimFrame(61, 0);
								return;
							}
						}
					}

					stepSequence();
					alignToOpponent();
					break;
				}
			case 2:
				if ((fs.animFlags & 0xFF) != 0) {
					playHitSound(fs, 47);
					setHigh16(fs.engineOrigin, 40);
					returnToStandIdle();
					return;
				} else {
					stepSequence();
					return;
				}
		}
	}

	private void updateCloseState() {
		FighterState fs = this.player;
		switch (fs.subStep) {
			case 0:
				fs.moveCount = 1;
				if (fs.stateVars[0] != 0) {
					startRetreatMove();
					return;
				}
				fs.subStep++;
				fs.stateVars[9] = 40;
				fs.knockbackTimer = 0;

				if ((fs.animFlags & 0xFF) != 0) {
					if (fs.animState == 1) {
						playHitSound(null, 38);
					}
				}

				stepSequence();
				return;

			case 1:
				// updateFollowUp runs in this same tick. Unless a wall is touched, it still sees
				// blockFlag and starts the retreat, replacing this step.
				if (blockFlag != 0) {
					fs.subStep++;
					fs.stateVars[9] = 2;
				}
				break;

			case 2:
				break;

			case 3:
				decelerate(player);
				if (checkGround() != 0) {
					finishAttack();
					return;
				} else {
					if ((fs.animFlags & 0xFF) != 0) {
						if (fs.animState == 1) {
							playHitSound(null, 38);
						}
					}

					stepSequence();
					return;
				}

			default:
				return;
		}
		updateFollowUp();
	}

	private void updateFollowUp() {
		FighterState fs = this.player;
		if (fs.stateVars[0] != 0) {
			startRetreatMove();
			return;
		}

		if (fs.wallContact == fs.mirror + 1) {
			finishAttack();
			return;
		} else if (blockFlag != 0) {
			startRetreatMove();
			return;
		} else {
			--fs.stateVars[9];

			if (fs.stateVars[9] == 0) {
				finishAttack();
				return;
			}

			if ((fs.animFlags & 0xFF) != 0) {
				if (fs.animState == 1) {
					playHitSound(null, 38);
				}
			}

			stepSequence();
			applyVelocity(player);
		}
	}

	private void startRetreatMove() {
		FighterState fs = this.player;
		fs.subStep = 3;
		// 8 << 6 = 512, timer 40 << 6 = 2560, deceleration 2 << 6 = 128. The push is negated when
		// mirrored.
		fs.moveX = 8 << 6;
		fs.decelerateTimer = 0;
		fs.knockbackTimer = 40 << 6;
		fs.knockbackDecelerate = 2 << 6;
		if (fs.mirror != 0) {
			fs.moveX *= -1;
		}
	}

	private void finishAttack() {
		final FighterState fs = this.player;
		playHitSound(fs, 47);
		fs.stateVars[0] = 0;
		enterLandingState();
	}

	private void updateBlink() {
		final FighterState fs = this.player;
		switch (fs.subStep) {
			case 0:
				fs.subStep++;
				fs.stateVars[18] = 1;
				updateTimedEffect();
				return;

			case 1:
				updateTimedEffect();
				break;

			case 2:
				updateTimedEffect2();
				break;
		}
	}

	private void updateTimedEffect() {
		final FighterState fs = this.player;
		syncFacing();
		// >= 0 grants one extra tick compared with the second step's != 0. A pause switches to
		// step 2 with 20 ticks, which ends on the 20th call.
		if (--fs.stateVars[11] >= 0) {
			if (pauseFlag != 0) {
				fs.subStep++;
				fs.stateVars[11] = 20;
			}
			tickEffectSound();
		} else {
			// saveRecord starts as null and must be assigned before a timed effect finishes.
			if (saveRecord[0] != 0) {
				SoundManager.stopAll(1);
			}
			returnToStandIdle();
		}
	}

	private void updateTimedEffect2() {
		final FighterState fs = this.player;
		syncFacing();
		if (--fs.stateVars[11] != 0) {
			tickEffectSound();
		} else {
			if (saveRecord[0] != 0) {
				SoundManager.stopAll(1);
			}
			returnToStandIdle();
		}
	}

	private void tickEffectSound() {
		final FighterState fs = this.player;
		--fs.stateVars[18];
		if (fs.stateVars[18] != 0) {
			fs.stateVars[18] = 8;
			SoundManager.playSe(1, 4, 256);
		}
		stepSequence();
	}

	private void syncFacing() {
		final FighterState fs = this.player;
		if (fs.mirror != fs.originX) {
			fs.mirror = (byte) ((fs.mirror ^ 1));
			fs.facingDirty = 1;
		}
	}

	private void resetSlots() {
		loadFighterData(3);
		runSequence(3);
	}

	private byte checkAttackReady() {
		byte result;
		FighterState fs = this.player;
		result = chooseAttack();
		if (result == 0) {
			return 0;
		}
		return 1;
	}

	private int chooseStrike() {
		byte rc = checkAttackReady();
		if (rc == 0) {
			return 0;
		} else {
			if (rc < 0) {
				return rc;
			} else {
				FighterState player2 = this.player;
				player2.heightState = 0;
				if (player2.aerialOrigin != 0) {
					player2.localPhase = 0;
					playHitSound(null, 37);
				} else if ((player2.specialMask & 13) == 0 || trySpecialMove() == 0) {
					player2.localPhase = 0;
					playHitSound(null, 37);
				}
				return 1;
			}
		}
	}

	private int trySpecialMove() {
		FighterState fs = this.player;
		// The hit box must be set before tryThrow reads it.
		fs.dmgL = -22;
		fs.dmgR = 53;
		fs.dmgT = 22;
		fs.dmgB = 16;
		if (tryThrow((byte) 0) != 0) {
			fs.localPhase = 7;
			return 1;
		}
		return 0;
	}

	private int startMidAttack() {
		final byte rc = checkAttackReady();
		if (rc == 0) {
			return 0;
		}

		if (rc < 0) {
			return rc;
		}

		final FighterState fs = this.player;
		fs.heightState = 1;
		fs.localPhase = fs.airborneTimer;
		if (fs.aerialOrigin != 0) {
			if (fs.localPhase != 2) {
				// The sound is picked from 37..40 by the two low bits of localPhase. In the air,
				// phase 2 stays silent.
				playHitSound(null, 37 + (fs.localPhase & 3));
			}
		} else {
			playHitSound(null, 37 + (fs.localPhase & 3));
		}

		return 1;
	}

	private int startAltAttack() {
		final byte rc = checkAttackReady();
		if (rc == 0) {
			return 0;
		}

		if (rc < 0) {
			return rc;
		}

		final FighterState fs = this.player;
		fs.heightState = 2;
		blockHold = 0;
		// A normal low attack runs when mask bits 14 are clear or no grab starts. Only a started
		// grab reaches the -1 path.
		if ((14 & fs.specialMask) == 0 || tryGrabMove() >= 0) {
			if (fs.aerialOrigin == 0) {
				fs.localPhase = 3;
				playHitSound(null, 37);
				loadFrame(36, 3);
			} else {
				fs.localPhase = 3;
				playHitSound(null, 38);
				loadFrame(37, 3);
			}
			return 1;
		}

		blockHold = 1;
		return -1;
	}

	private byte tryGrabMove() {
		final FighterState fs = this.player;
		fs.dmgL = -22;
		fs.dmgR = 56;
		fs.dmgT = 37;
		fs.dmgB = 36;
		// The && skips tryThrow when checkCanAct fails. A throw restarts action 5 from phase 0 and
		// returns -1, so startAltAttack reports -1 and sets blockHold.
		if (checkCanAct() != 0 && tryThrow((byte) 1) != 0) {
			fs.localPhase = 1;
			fs.actionState = 5;
			fs.phase = 0;
			fs.subStep = 0;
			return -1;
		}
		return 0;
	}

	private int updateGuardStance() {
		FighterState fs = this.player;
		updateGuardState();
		updateStance2();
		return 0;
	}

	private void updateGuardState() {
		final FighterState fs = this.player;
		// Key bit 4096 skips the whole sequence and settles with airTime 1.
		if ((fs.pressedKeys & 4096) != 0) {
			airTime = 1;
			settleGuard();
			return;
		}

		// Guard sequence held in facing. Step 0 initialises. Step 1 waits for key bit 8 to be
		// held. Step 2 waits for its release. Step 3 opens a 14-tick window for the low nibble to
		// equal 4. Step 4 reads a direction.
		switch (facing) {
			case 0:
				++facing;
				guardHoldTicks = 1;
				guardWindow = 0;
				busy = 0;
				return;

			case 1:
				if ((fs.heldKeys & 8) == 0) {
					guardHoldTicks = 1;
				} else {
					--guardHoldTicks;
					if (guardHoldTicks == 0) {
						facing++;
					}
				}
				return;

			case 2: {
				final FighterState player = this.player;
				if ((player.heldKeys & 8) == 0 && (player.chainMode == 0 || player.heightState != 0
						|| player.aerialOrigin != 0 || player.localPhase != 6)) {
					++facing;
					guardWindow = 14;
				}
				return;
			}

			case 3:
				--guardWindow;

				if (guardWindow == 0) {
					facing = 0;
					break;
				}

				// The low nibble must be exactly 4, so any other direction bit held with it does
				// not count.
				if ((fs.heldKeys & 0xF) == 4) {
					if ((fs.pressedKeys & 112) != 0) {
						settleGuard();
						return;
					}

					if ((fs.bufferedKeys & 112) != 0) {
						settleGuard();
						return;
					}

					++facing;
					collisionFlag = 8;
					busy = 3;
					return;
				}
				return;

			case 4: {
				// pressed direction bits take priority over buffered ones
				int keys = fs.pressedKeys & 112;
				if (keys == 0) {
					keys = fs.bufferedKeys & 112;
				}
				if (keys == 0) {
					tickGuardTimers();
					return;
				}

				int dir;
				// When several direction bits are set, the lowest wins: 16 gives 0, 32 gives 1,
				// anything else (64) gives 2. airTime keeps 0..2, and dir becomes a rank of 1..3.
				if ((keys & 16) != 0) {
					dir = 0;
				} else if ((keys & 32) != 0) {
					dir = 1;
				} else {
					dir = 2;
				}

				airTime = (byte) (dir);
				++dir;

				// busy starts at 3 on entry to this step, so at first every rank settles the
				// guard. Each tick-down lowers busy, after which only low-ranked directions still
				// settle it.
				if (dir > busy) {
					if (checkBusy() == 0) {
						if (fs.fighterActor == null) {
							if ((fs.animFlags & 255) != 36) {
								if ((fs.animFlags & 255) != 66) {
									if (fs.aerialOrigin == 1) {
										// A chain cancel happens only in the air with chainFlag
										// 1..4. settleGuard accepts up to 5.
										if (chainFlag < 5) {
											if (chainFlag != 0) {
												fs.aerialOrigin = 0;
												fs.actionState = 6;
												fs.phase = 0;
												fs.subStep = 0;
												facing = 0;
												facing2 = 2;
											}
										}
									}
								}
							}
						}
					}
					tickGuardTimers();
				} else {
					settleGuard();
				}
				break;
			}
		}
	}

	private void settleGuard() {
		FighterState fs = this.player;
		if (checkBusy() == 0) {
			if (fs.fighterActor == null) {
				if ((fs.animFlags & 255) != 66) {
					if (chainFlag <= 5) {
						resetToIdle();
						return;
					}
				}
			}
		}
		tickGuardTimers();
	}

	private void tickGuardTimers() {
		final FighterState fs = this.player;
		// Countdown cadence: collisionFlag starts at 8, so busy drops after 8 calls and then after
		// every 2. When busy reaches 0, facing goes back to 0 and the guard sequence restarts.
		--collisionFlag;

		if (collisionFlag == 0) {
			--busy;

			if (busy != 0) {
				collisionFlag = 2;
			} else {
				facing = 0;
			}
		}
	}
}
