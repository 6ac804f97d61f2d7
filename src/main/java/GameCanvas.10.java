import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Most fighter routines act on activeActor and treat its fighterState as the opponent, so
 * activeActor must be set before any of them runs.
 */
public class GameCanvas extends Canvas implements Runnable
{
	int tickCount = 0;
	int scrollY = 0;
	int[][] frameTable;
	int frameCount = 0;
	int counter = 0;
	int phase = 0;
	int choice;
	int index = 0;
	int comboCount3 = 0;
	int facing4 = 0;
	int bonus = 0;
	Image spriteSheet;
	Image backgroundImage;
	int mode;
	Runtime runtime = Runtime.getRuntime();
	int cooldown;
	byte stateFlagA;
	byte actionState;
	byte actionState2;
	String statusText;
	String opponentName;
	int pauseTimer;
	int cursorFrame;
	int difficulty2;
	int activeSlot;
	short attackTimer;
	byte lastDirection = 0;
	byte pauseFlag;
	byte jumpFlag;
	byte hitFlag2;
	byte animPhase;
	byte aiDelay;
	byte aiTarget;
	Random random = new Random();
	int effectCount;
	int bannerY;
	int facing3;
	String messageText = "";
	int[] bestScores = new int[7];
	int blockCount;
	int comboCount2;
	int attackFlag;
	FighterState player1 = new FighterState(this);
	FighterState player2 = new FighterState(this);
	FighterState activeActor;
	byte aiWeight;
	short animTimer = 0;
	short boxBottom = 0;
	short aiStep = 0;
	short airTime2 = 0;
	short damageCapped = 0;
	int animIndex2 = 0;
	byte accelStep = 0;
	short bonusCounter = 0;
	FrameAnimator[][] attackFrames2;
	FrameAnimator[][] frameSprites;
	byte[][] bodyTable;
	byte[][] paletteData;
	short[] moveTable;
	int animSpeed = 50;
	// random jitter added to the charge level
	byte[] dxTable = new byte[] { 1, -1, 2, 0, 1, 0, 0, (byte)254, 0, 1, -1, (byte)254, 0, 0, 2, 0, 3, (byte)253, -1, 0, 0, 1, 0, 1, -1, 0, (byte)254, 2, (byte)254, 2, 0, -1 };
	int startTime = (int)System.currentTimeMillis();
	int lastSide = 0;
	int lastMove2 = -1;
	int cursorIndex;
	int lastFacing;
	int aiCounter;
	int helpPage = 0;
	int attackPower;
	int blockPower;
	int confirmedIndex;
	int heroRank = -1;
	int pendingAction;
	int hitCount;
	int scoreSnapshot;
	int iconIdA;
	int comboLimit;
	int iconIdC;
	int fightTimer;
	int imageIdB;
	int animTicks;
	int animFrame;
	int attackCount;
	int bonusTime;
	byte crouchTimer;
	byte facing2;
	byte chainFlag;
	byte airTime;
	int hitFlag;
	int imageCount;
	int[] imageFlags;
	int imageIndex;
	int imageOffset;
	int[] imageWidths;
	int[] imageHeights;
	int menuIndex;
	int menuTop;
	int menuCount;
	int menuScroll;
	int soundId;
	int soundVolume;
	int vibrateTime;
	int keyState = 0;
	int keyPressed;
	int keyRepeat;
	int frameSkip = 0;


	
	private byte updateKnockout(int damage, int effectX, int effectY, int effectType, int hitSound) {
		FighterState actor = this.activeActor;
		FighterState opponent = actor.fighterState;
		actor.hitPause = 12;
		this.spawnEffect(effectX, effectY, effectType);
		this.playHitSound(opponent, hitSound & 255);
		// A non-negative forcedDamage replaces the damage for this one hit and is then cleared
		// back to -1.
		if (actor.forcedDamage >= 0) {
			damage = actor.forcedDamage;
			actor.forcedDamage = -1;
		}

		// Damage is only applied while nothing is paused, and health only drops while actionState
		// is 0.
		if (this.pauseFlag == 0) {
			damage = this.calcHitDamage(damage);
			damage = this.computeScaledDamage(damage);
			this.addScore((byte)this.bonusCounter, actor.playerIndex);
			if (this.actionState == 0) {
				opponent.health -= damage;
				opponent.lastHealth -= damage;
			}
		}

		// Health below zero is clamped to -1 in both fields and counts as a knockout, which
		// returns 1.
		if (opponent.health < 0) {
			opponent.health = -1;
			opponent.lastHealth = -1;
			this.cooldown = 180;
			this.endAttack();
			opponent.status = 2;
			opponent.action = 0;
			opponent.knockFacing = actor.facing;
			opponent.phase = 0;
			opponent.phaseTimer = 0;
			opponent.airborne = 0;
			opponent.hitStreak = 0;
			opponent.skipCharge = 0;
			opponent.knockTimer = 0;
			return 1;
		} else {
			return 0;
		}
	}

	private void resetStance() {
		FighterState actor = this.activeActor;
		FighterState opponent = actor.fighterState;
		opponent.action = 7;
		opponent.phase = 0;
		opponent.phaseTimer = 0;
		if (opponent.charged != 0) {
			opponent.nextPose = 9;
			opponent.pose = 9;
		} else {
			opponent.nextPose = 8;
			opponent.pose = 8;
		}

		opponent.locked = 0;
		opponent.knockFacing = actor.facing;
		this.endAttack();
	}

	private void stepMovement() {
		FighterState actor = this.activeActor;
		int health;
		// Locked fighters skip all health checks and restart with their current health.
		if (actor.locked != 0) {
			health = actor.health;
		} else {
			health = actor.health;
			if (health < 0) {
				this.endMove();
				return;
			}

			// Equal values mean no damage arrived since the last move, so nothing restarts.
			if (actor.lastHealth == actor.health) {
				return;
			}

			this.chainFlag = 0;
			actor.blinkToggle ^= 1;
			if (actor.pendingDamage != 0) {
				this.addScore((byte)actor.fighterState.scoreKind, actor.fighterState.playerIndex);
				short pending = actor.pendingDamage;
				actor.pendingDamage = 0;
				// Pending damage is consumed once; if it drops health below zero the fighter is
				// marked -1 and its move ends.
				if ((health -= pending) < 0) {
					actor.health = -1;
					this.endMove();
					return;
				}
			}
		}

		this.startMove(health);
	}

	private void startMove(int health) {
		FighterState actor = this.activeActor;
		actor.stunTimer = 0;
		actor.hitStreak = 0;
		actor.lastHealth = (short)health;
		actor.health = (short)health;
		actor.airborne = 0;
		actor.comboStep = 0;
		actor.pose = actor.nextPose;
		actor.poseLevel = actor.nextPoseLevel;
		// skipCharge suppresses charging for one restart only and is cleared here.
		byte skipCharge = actor.skipCharge;
		actor.skipCharge = 0;
		if (skipCharge == 0) {
			this.chargeSpecial();
		}

		actor.action = 7;
		actor.phase = 0;
		actor.phaseTimer = 0;
		actor.heavyPose = 0;
		actor.locked = 0;
		// Poses 16 and 11 count as heavy only while the fighter is not charged.
		if (actor.charged == 0 && (actor.pose == 16 || actor.pose == 11)) {
			actor.heavyPose = 1;
		}
	}

	private void endMove() {
		byte[] nextActions = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 5, 0, 6 };
		FighterState actor = this.activeActor;
		// Action 10 is never advanced here.
		if (actor.action == 10) {
			return;
		} else {
			// a set pause bit for this player restarts the move instead of advancing the status
			if (this.pauseFlag < 0 || (1 << actor.playerIndex & this.pauseFlag) == 0) {
				// A negative pauseFlag advances every player, whatever its bits.
				++actor.status;
				actor.phase = 0;
				actor.phaseTimer = 0;
				actor.airborne = 0;
				actor.comboStep = 0;
				actor.hitStreak = 0;
				actor.skipCharge = 0;
				// nextActions has 18 entries, so nextPose must be 0..17; poses 12 to 15 map to
				// actions 2 to 5, pose 17 to 6, and all others to 0.
				actor.action = nextActions[actor.nextPose];
			} else {
				short pending = actor.pendingDamage;
				actor.pendingDamage = 0;
				if (pending != 0) {
					this.addScore((byte)actor.scoreKind, actor.fighterState.playerIndex);
				}

				this.startMove(0);
			}
		}
	}

	private void chargeSpecial() {
		byte[] chargeGain = new byte[] { 7, 80, 7, 120, 6, 120, 6, 55 };
		FighterState actor = this.activeActor;
		// Locked fighters gain no charge, and already charged ones are only reset by enterCharge.
		if (actor.locked == 0) {
			if (actor.charged != 0) {
				this.enterCharge();
				return;
			}

			byte special = actor.specialType;
			// Only the low four bits of specialType select the gain below.
			if ((byte)(special - 16) >= 0 && (special - 16 & 255) >= 16) {
				int kind = special & 15;
				// Kinds 0 to 3 add the time at chargeGain[kind*2+1]; for example kind 1 adds 120.
				if (kind < 4) {
					actor.chargeTime += chargeGain[kind * 2 + 1];
				} else {
					actor.chargeLevel += 8;
					actor.chargeTime += 120;
				}

				this.accumulateCharge();
			} else if (actor.powered != 0) {
				if (actor.pose == 11) {
					actor.chargeLevel += 8;
				} else {
					actor.chargeLevel += 15;
				}

				actor.chargeTime += 120;
				this.accumulateCharge();
			} else if (actor.pose != 3 && actor.pose != 4) {
				if (actor.pose == 6) {
					this.addSpecialA();
				} else if (actor.pose == 7) {
					this.addSpecialB();
				} else {
					this.addSpecialByPose();
				}
			}
		}
	}

	private void addSpecialByPose() {
		byte[] poseGain = new byte[] { 6, 40, 11, 55, 14, 80 };
		FighterState actor = this.activeActor;
		// poseLevel must be 0..2; for example level 1 adds 11 to the level and 55 to the time.
		actor.chargeLevel += poseGain[actor.poseLevel * 2 + 0];
		actor.chargeTime += poseGain[actor.poseLevel * 2 + 1];
		this.accumulateCharge();
	}

	private void addSpecialA() {
		FighterState actor = this.activeActor;
		actor.chargeLevel += 15;
		actor.chargeTime += 50;
		this.accumulateCharge();
	}

	private void addSpecialB() {
		FighterState actor = this.activeActor;
		actor.chargeTime += 130;
		this.accumulateCharge();
	}

	private void enterCharge() {
		FighterState actor = this.activeActor;
		actor.charged = 1;
		actor.chargeLevel = 0;
		actor.chargeTime = 0;
		// Poses 7, 12 to 15 and 17 keep their pose when charged; every other pose becomes 9.
		switch(actor.pose) {
		case 7:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
			break;
		default:
			actor.pose = 9;
		}

	}

	private void accumulateCharge() {
		FighterState actor = this.activeActor;
		// Masking with 31 keeps the index in 0..31 even when nextInt is negative, matching the 32
		// entries of dxTable.
		actor.chargeLevel += this.dxTable[this.random.nextInt() & 31];
		// Reaching 30 switches the fighter into the charged state, which also zeroes level and
		// time.
		if (actor.chargeLevel >= 30) {
			this.enterCharge();
		}

	}

	private void loadFrame(int row, int column) {
		FighterState actor = this.activeActor;
		FrameAnimator[][] frames;
		// Player index 0 draws from attackFrames2, every other player from frameSprites.
		if (actor.playerIndex != 0) {
			frames = this.frameSprites;
		} else {
			frames = this.attackFrames2;
		}

		actor.frameAnimator.setAnimation(frames[row][column].frames, frames[row][column].frameState[1]);
		this.loadSequence(actor);
	}

	private void loadSequence(FighterState fighter) {
		// Frames of width 1 and height 0 are skipped, so every sequence must hold at least one
		// other frame or this loop never ends.
		while(fighter.frameAnimator.frameWidth == 1 && fighter.frameAnimator.frameHeight == 0) {
			fighter.frameAnimator.advanceFrame(1);
		}

		fighter.frameLink = fighter.frameAnimator.frameHeight;
		fighter.frameTimer = fighter.frameAnimator.frameWidth;
		// round the frame time to a multiple of 3
		fighter.frameTimer /= 3;
		// Example: a width of 7 gives 2 and stays 2, so 6 ticks; a width of 8 gives 2, bumps to 3,
		// so 9 ticks; a width of 1 gives 0, bumps to 1, so 3 ticks. The timer is therefore never 0
		// after loading.
		if (fighter.frameTimer <= 0 || fighter.frameAnimator.frameWidth % 3 >= 2) {
			fighter.frameTimer++;
		}

		fighter.frameTimer *= 3;
		fighter.frameDelay = fighter.frameAnimator.frameDelay;
		fighter.frameDirty = 1;
	}

	private void stepSequence() {
		FighterState actor = this.activeActor;
		if (--actor.frameTimer != 0) {
			return;
		}

		// A negative link jumps by frameState[2] frames instead of stepping to the next one.
		if (actor.frameLink < 0) {
			actor.frameAnimator.advanceFrame(actor.frameAnimator.frameState[2]);
		} else {
			actor.frameAnimator.advanceFrame(1);
		}

		this.loadSequence(actor);
	}

	private void decelerate(FighterState fighter) {
		fighter.speedX -= fighter.decelX;
		fighter.speedY -= fighter.decelY;
		this.applyVelocity(fighter);
	}

	private void applyVelocity(FighterState fighter) {
		// Speeds are scaled by 256 before they are added, so positions move in steps of 256 per
		// speed unit.
		fighter.posX += fighter.speedX * 256;
		fighter.posY += fighter.speedY * 256;
	}

	private byte checkGround() {
		FighterState actor = this.activeActor;
		if (actor.onPlatform != 0) {
			actor.platformContact = 1;
			return 1;
		} else if (this.highWord(actor.posY) < 40) {
			actor.posY = this.setHigh16(actor.posY, 40);
			return 1;
		} else {
			return 0;
		}
	}

	private void applyKnockbackOffset(FighterState fighter) {
		this.addOffset(fighter, fighter.offsets, fighter.direction);
	}

	private void addOffset(FighterState fighter, short[] offsets, byte index) {
		short offset = offsets[index * 2];
		// Offsets use the same scale as speeds: one unit moves the position by 256.
		fighter.posX += offset << 8;
		offset = offsets[index * 2 + 1];
		fighter.posY += offset << 8;
	}

	private byte chooseState() {
		FighterState actor = this.activeActor;
		// Checks run in priority order: pause, airborne, facing change, crouch, then input. A
		// return of 1 tells the caller to run nextState.
		if (this.pauseFlag != 0) {
			actor.nextState = 1;
			return 1;
		} else if (this.checkPosition() != 0) {
			actor.nextState = 6;
			return 1;
		} else if (actor.desiredFacing != actor.facing) {
			actor.nextState = 2;
			return 1;
		} else if (actor.crouchHeld != 0) {
			if (this.isBlocking() != 0) {
				actor.nextState = 4;
				return 1;
			} else {
				actor.nextState = 5;
				if ((2 & actor.inputBits) != 0) {
					return 0;
				} else {
					return 1;
				}
			}
		} else if ((2 & actor.inputBits) != 0) {
			actor.nextState = 3;
			return 1;
		} else {
			actor.nextState = 4;
			if (this.isBlocking() != 0) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private void runState() {
		switch(this.activeActor.nextState) {
		case 0:
			this.enterGuard();
			break;
		case 1:
			this.enterIdle();
			break;
		case 2:
			this.runMoveState();
			break;
		case 3:
			this.runStunState();
			break;
		case 4:
			this.enterWalk();
			break;
		case 5:
			this.enterCrouch();
			break;
		case 6:
			this.enterHurt();
		}

	}

	private void enterCrouch() {
		FighterState actor = this.activeActor;
		actor.pendingCommand = 0;
		actor.action = 1;
		actor.phase = 1;
		actor.comboStep = 0;
		actor.phaseTimer = 0;
		this.loadFrame(3, 0);
		this.runWalkState();
	}

	private void enterHurt() {
		FighterState actor = this.activeActor;
		actor.pendingCommand = 0;
		this.enterSpecial();
	}

	private byte chooseAttackState() {
		FighterState actor = this.activeActor;
		if (actor.frameAnimator.frameState[12] != 0) {
			if (this.pauseFlag != 0) {
				actor.nextState = 1;
				return 1;
			} else {
				actor.nextState = 2;
				if (actor.desiredFacing != actor.facing) {
				}

				if (actor.moveHeld != 0) {
					actor.nextState = 4;
					return 1;
				} else {
					actor.nextState = 5;
					if (actor.grabLocked != 0) {
						if (actor.grabInput != 0) {
							if (actor.frameAnimator.frameState[12] != 0) {
								return 0;
							}

							actor.grabLocked = 1;
							return 1;
						}

						return 0;
					} else {
						return 1;
					}
				}
			}
		} else {
			noAction: {
				if (this.pauseFlag != 0) {
					actor.nextState = 1;
					return 1;
				}

				if (actor.desiredFacing != actor.facing) {
					actor.nextState = 2;
					return 1;
				}

				actor.nextState = 3;
				if (actor.grabLocked != 0) {
					return 1;
				}

				if (actor.grabInput == 0 || actor.fighterState.frameAnimator.frameState[12] == 0) {
					actor.nextState = 4;
					if (actor.moveHeld == 0) {
						break noAction;
					} else {
						return 1;
					}
				}

				actor.grabLocked = 1;
				return 1;
			}

			return 0;
		}
	}

	private void runAttackState() {
		switch(this.activeActor.nextState) {
		case 0:
			this.enterStand2();
			break;
		case 1:
			this.resetAttack();
			break;
		case 2:
			this.startNormalMove();
			break;
		case 3:
			this.startCrouch2();
			break;
		case 4:
			this.enterWalk();
			break;
		case 5:
			this.enterStand();
		}

	}

	private void enterStand() {
		FighterState actor = this.activeActor;
		this.updateFacingIfApart();
		actor.action = 1;
		actor.phase = 1;
		actor.airborne = 0;
		actor.comboStep = 0;
		actor.phaseTimer = 0;
		this.loadFrame(3, 0);
		this.resolveCollision();
		this.stepRun();
	}

	private void addScore(byte scoreIndex, byte playerIndex) {
		int[] points = new int[] { 1, 100, 200, 500, 1000, 2000, 5000, 6000, 8000, 10000, 20000, 30000, 100000, 1000000, 300, 400, 1500, 3000, 429100, 4241700, 50000, 600, 900, 1200, 4500, 9000 };
		FighterState player;
		if (playerIndex == 0) {
			player = this.player1;
		} else {
			player = this.player2;
		}

		// Scores only change for players that are human controlled or flagged to count.
		if ((player.humanControlled | player.countsScore) == 0) {
			return;
		} else {
			// scoreIndex must be 0..25 to stay inside points.
			player.score += points[scoreIndex];
			// The total is capped at 9999999, the largest seven-digit value.
			if (9999999 <= player.score) {
				player.score = 9999999;
			}

		}
	}

	private void handleHit(FighterState fighter, byte hitType, byte hitLevel) {
		// Vibration only happens when the fighter's opponent is player index 0.
		if (fighter.fighterState.playerIndex != 0) {
			return;
		}

		switch(hitType) {
		case -3:
		case -2:
			this.vibrate2(10);
			break;
		case -1:
		case 3:
		case 4:
		case 7:
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
		case 17:
		case 18:
		case 19:
			this.vibrate2(10);
			break;
		default:
			// Other hit types vibrate only on a heavy or counter hit.
			if (fighter.heavyHit == 0 && fighter.counterHit == 0) {
				break;
			}

			this.vibrate2(10);
		}
	}

	private void enterIdle() {
		FighterState actor = this.activeActor;
		actor.skipCharge = 0;
		actor.roundResult = 0;
		// A negative pauseFlag gives result 2; a clear bit for this player gives 1; a set bit
		// gives 0 with action 8.
		if (this.pauseFlag < 0) {
			this.setState(2, 9);
		} else if ((1 << actor.playerIndex & this.pauseFlag) == 0) {
			this.setState(1, 9);
		} else {
			this.setState(0, 8);
		}

	}

	private void setState(int result, int action) {
		FighterState actor = this.activeActor;
		actor.action = (byte)action;
		actor.roundResult = (byte)result;
		actor.phase = 0;
		actor.phaseTimer = 0;
		this.loadFrame(1, 0);
	}

	private void runMoveState() {
		FighterState actor = this.activeActor;
		actor.facing = actor.desiredFacing;
		// Changing facing forces the sprite to be redrawn.
		actor.frameDirty = 1;
		if ((2 & actor.inputBits) != 0) {
			if (this.getPendingAction() != 0) {
				this.enterJump();
			} else if (this.tryThrow4() != 0) {
				this.enterKick();
			} else {
				actor.action = 3;
				actor.phase = 1;
				actor.phaseTimer = 0;
				this.loadFrame(7, 0);
			}
		} else {
			if (this.getPendingMove() != 0) {
				this.enterJump();
				return;
			}

			if (this.isBlocking() != 0) {
				this.enterWalk();
				return;
			}

			if (this.tryThrow4() != 0) {
				this.enterPunch();
			}

			if ((actor.inputBits & 12) != 0) {
				this.enterGuard();
			} else {
				actor.action = 3;
				actor.phase = 0;
				actor.phaseTimer = 0;
				this.loadFrame(6, 0);
			}
		}

	}

	private void runStunState() {
		FighterState actor = this.activeActor;
		if (this.getPendingAction() != 0) {
			this.enterJump();
		} else if (this.tryThrow4() != 0) {
			this.enterKick();
		} else {
			actor.action = 1;
			actor.phase = 0;
			actor.phaseTimer = 0;
			this.loadFrame(2, 0);
		}

	}

	private void enterJump() {
		FighterState actor = this.activeActor;
		// While accelStep is nonzero the jump request is ignored and the state is left unchanged.
		if (this.accelStep == 0) {
			actor.action = 5;
			actor.airborne = 1;
			actor.phase = 0;
			actor.phaseTimer = 0;
		}

	}

	private short isBlocking() {
		FighterState actor = this.activeActor;
		return (short)(actor.inputBits & 1);
	}

	private void enterWalk() {
		FighterState actor = this.activeActor;
		actor.moveMode = 2;
		actor.action = 2;
		actor.phase = 0;
		actor.phaseTimer = 0;
		if (actor.humanControlled != 0) {
			this.updateDirection();
		} else {
			actor.direction = actor.defaultDirection;
			if (actor.facing != 0) {
				actor.direction ^= 1;
			}
		}

		int direction = actor.direction ^ actor.facing;
		// Value 3 is folded into 2, so each character has three direction rows.
		if (direction == 3) {
			direction = 2;
		}

		// four speed values per direction, three directions per character
		int offset = actor.characterId * 12 + direction * 4;
		actor.speedX = this.moveTable[offset + 0];
		actor.decelX = this.moveTable[offset + 1];
		// Horizontal speed and deceleration are mirrored when facing the other way; vertical
		// values are not.
		if (actor.facing != 0) {
			actor.speedX *= -1;
			actor.decelX *= -1;
		}

		actor.speedY = this.moveTable[offset + 2];
		actor.decelY = this.moveTable[offset + 3];
		this.loadFrame(4, actor.direction ^ actor.facing);
	}

	private short tryThrow4() {
		FighterState actor = this.activeActor;
		FighterState opponent = actor.fighterState;
		// Without a nearby projectile, a throw is only considered against an airborne opponent
		// within 224.
		if (this.isInRange3() == 0 && (opponent.airborne == 0 || actor.opponentDistance > 224)) {
			return 0;
		} else {
			int input;
			// mirror the left/right input bits when facing the other way
			if (actor.facing != 0) {
				input = 0;
				if ((actor.inputBits & 8) != 0) {
					input |= 4;
				} else if ((actor.inputBits & 4) != 0) {
					input |= 8;
				}
			} else {
				input = actor.inputBits;
			}

			// Forward or bit 2 input allows the throw at once; otherwise the alternate-frame
			// overlap test decides.
			if ((input & 8) == 0 && (actor.inputBits & 2) == 0) {
				if (this.bestScores[1] == 0) {
					return 0;
				} else {
					byte[] box = new byte[4];
					byte[] altFrames;
					if ((altFrames = this.getAltMoveFrames(actor)) == null) {
						return 0;
					} else {
						box[0] = altFrames[0];
						box[2] = (byte)(altFrames[2] + 16);
						box[1] = 32;
						box[3] = 56;
						FighterState projectile;
						// The opponent's projectile is tested before the opponent itself, and only
						// while its status is 1.
						if ((projectile = opponent.fighterActor) != null && projectile.status == 1) {
							byte[] projectileFrames;
							if ((projectileFrames = this.getFifthMoveFrames(projectile)) != null && this.matchMove(projectile, actor, projectileFrames, box) != 0) {
								return 1;
							}
						}

						byte[] opponentFrames;
						if ((opponentFrames = this.getFifthMoveFrames(opponent)) != null && this.matchMove(opponent, actor, opponentFrames, box) != 0) {
							return 1;
						} else {
							return 0;
						}
					}
				}
			} else {
				return 1;
			}
		}
	}

	private byte isInRange3() {
		FighterState actor = this.activeActor;
		FighterState opponent = actor.fighterState;
		FighterState projectile;
		if ((projectile = opponent.fighterActor) == null) {
			return 0;
		} else {
			int distance = this.highWord(projectile.posX) - this.highWord(actor.posX);
			if (distance < 0) {
				distance = -distance;
			}

			// The range is inclusive: a distance of exactly 224 still counts.
			if (distance > 224) {
				return 0;
			} else {
				return 1;
			}
		}
	}

	private void enterPunch() {
		FighterState actor = this.activeActor;
		actor.action = 4;
		actor.phase = 0;
		actor.phaseTimer = 0;
		this.loadFrame(9, 0);
	}

	private void enterKick() {
		FighterState actor = this.activeActor;
		actor.action = 4;
		actor.phase = 2;
		actor.phaseTimer = 0;
		this.loadFrame(11, 0);
	}

	private byte checkPosition() {
		FighterState actor = this.activeActor;
		if (actor.platformContact != 0) {
			if (actor.onPlatform != 0) {
				return 0;
			}

			// Leaving a platform clears the contact flag before the floor check.
			actor.platformContact = 0;
		}

		// Above the floor means airborne; otherwise the position is snapped to the floor.
		if (this.highWord(actor.posY) > 40) {
			return 1;
		} else {
			actor.posY = this.setHigh16(actor.posY, 40);
			return 0;
		}
	}

	private void enterSpecial() {
		FighterState actor = this.activeActor;
		actor.action = 2;
		actor.phase = 1;
		actor.phaseTimer = 0;
		actor.speedX = 0;
		actor.speedY = 0;
		// Zero speed with vertical deceleration and gravity on makes the fighter fall from rest.
		actor.decelY = 72;
		actor.decelX = 0;
		actor.gravityOn = 1;
		this.loadFrame(8, 0);
	}

	private void enterGuard() {
		FighterState actor = this.activeActor;
		if (actor.humanControlled != 0) {
			actor.pendingCommand = 0;
			this.updateDirection();
			actor.direction |= 2;
			actor.guardDirection = actor.direction;
			actor.airborne = 0;
			actor.comboStep = 0;
			actor.action = 0;
			actor.phase = 0;
			actor.phaseTimer = 0;
			actor.holdTimer = 0;
			this.dispatchPhase();
		} else {
			actor.pendingCommand = 0;
			this.chooseMove();
			this.enterStandBlock();
			this.updateGuard();
			this.runStateLoop();
		}

	}

	private void enterHighGuard() {
		FighterState actor = this.activeActor;
		if (actor.humanControlled != 0) {
			actor.pendingCommand = 0;
			actor.action = 1;
			actor.airborne = 0;
			actor.comboStep = 0;
			actor.phase = 0;
			actor.phaseTimer = 0;
			this.loadFrame(2, 2);
			this.runWalkState();
		} else {
			actor.pendingCommand = 0;
			this.chooseMove();
			this.enterCrouchBlock();
			this.updateGuard();
			this.runStateLoop();
		}

	}

	private void enterThrow() {
		FighterState actor = this.activeActor;
		if (actor.humanControlled != 0) {
			actor.pendingCommand = 0;
			actor.airborne = 0;
			actor.comboStep = 0;
			actor.action = 2;
			actor.phase = 2;
			actor.phaseTimer = 0;
			actor.moveTimer = 7;
			// Gravity is turned off for the duration of the throw.
			actor.gravityOn = 0;
			actor.holdTimer = 0;
			this.playHitSound(actor, 47);
			this.loadFrame(5, 0);
		} else {
			actor.pendingCommand = 0;
			this.chooseMove();
			this.enterKnockdown();
			this.updateGuard();
			this.runStateLoop();
		}

	}

	private byte getPendingAction() {
		FighterState actor = this.activeActor;
		// Only player index 0 checks for a pending action, and the choice always follows player1's
		// character.
		return (byte)(actor.playerIndex != 0 ? 0 : this.dispatchAction(this.player1.characterId));
	}

	private int dispatchAction(byte character) {
		switch(character) {
		case 0:
			return this.tryAttackLow();
		case 1:
			return this.chooseStep();
		case 2:
			return this.chooseStep();
		case 3:
			return this.checkBoxBottom();
		case 4:
			return this.tryAttackLow();
		case 5:
			return this.startCrouch();
		case 6:
			return this.updateIdle();
		case 7:
			return this.tryCrouchMove();
		case 8:
			return this.tryStartDefense();
		case 9:
			return this.tryForwardMove();
		case 10:
			return this.tryLaunch();
		case 11:
			return this.tryBlockAttack();
		// Character ids outside 0..11 never produce an action.
		default:
			return 0;
		}
	}

	private byte getPendingMove() {
		FighterState actor = this.activeActor;
		return (byte)(actor.playerIndex != 0 ? 0 : this.dispatchMove(this.player1.characterId));
	}

}
