import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	int tickCount = 0;
	int scrollY = 0;
	int[][] frameTable,
			tileMapB;
	int frameCount = 0;

	byte tileData[][];
	int counter = 0, timer = 0, phase = 0, choice, index = 0,
		comboCount3 = 0, facing4 = 0, lastKey = 0, bonus = 0, viewWidth;
	Image backgroundImage;
	int mode, scrollY2;
	Runtime runtime = Runtime.getRuntime();
	int cooldown;
	byte attackFlag2, flagA, attackFlags, flagB, actionState2;
	String statusText;
	int
		pauseTimer, crashFlag,
		cursorFrame, cameraX,
		countdown, blinkTimer2,
		activeSlot, elapsedTicks,
		fadeMode;
	byte pauseFlag, jumpFlag;
	int cameraY;
	String currentTitle = "";
	int damageTaken;
	int attackFlag;
	FighterState player;
	FighterActor activeEffect;
	FighterState otherFighter;
	byte aiWeight;
	FighterActor[] effects = new FighterActor[2];
	short shortState = 0;
	short shortParam = 0;
	short dashSpeed = 0;
	byte hitSoundFlag = 0;
	byte[][] byteTable;
	byte[] byteBuffer;
	int animIndex2 = 0;
	FrameAnimator[][] comboTables = new FrameAnimator[5][];
	int activeCount = 0;
	int pendingIndex = -1;
	int offsetX;
	int offsetY;
	int spanWidth;
	int spanHeight;
	byte stepFlag;
	byte holdFlag;
	byte turnFlag;
	int targetX;
	int targetY;
	int baseX;
	int baseY;
	int[] valueTable;
	int delayTicks;
	int repeatTicks;
	int limitTicks;
	int requestedIndex = -1;
	int stateCounter = 0;

	private void checkTrigger() {
		FighterState this_ = player;
		if (this_.byteField132 == 7 && this_.byteField50 != 0) {
			if (getStepDelta() < 0) {
				enterIdle3();
			} else {
				this_.byteField68 = 1;
				this_.byteField78 = 1;
				this_.byteField07 = 4;
				checkInput();
			}
		}
		checkInput();
	}
	
	private void enterIdle3() {
		FighterState this_ = player;
		this_.byteField68 = 1;
		this_.byteField78 = 1;
		this_.byteField07 = 0;
		this_.byteField08 = 0;

		if (this_.byteField19 == 0) {
			updateStatus(player);
			stepSequence();
		}
	}
	
	private void checkInput() {
		FighterState this_ = player;
		
		if (this_.byteField57 != 0)
			if (--this_.byteField57 == 0)
				this_.byteField114 = 1;
		
		updateStatus(player);
		
		if (this_.shortField12 < 0) {
			if (checkGround() != 0) {
				this_.byteField68 = 0;
				this_.byteField78 = 0;
				this_.byteField07 = 2;
				this_.byteField13 = 7;
				this_.byteField64 = 0;
				this_.byteField100 = 0;
				
				playHitSound(this_, 47);
				loadFrame(5, 0);
				
				return;
			}
			
			if (this_.byteField103 != 0) {
				if (this_.intField03 ==0) {
					if (this_.byteField132 == 5 || this_.byteField132 == 11) {
						if (this_.byteField42 != 0) {
							this_.byteField42--;
						} else {
							// The high word is compared unsigned, so negative shorts count as
							// 65535 or less and not as below 104.
							if ((highWord(this_.intField02) & 0xffff) >= 104) {
								if (this_.shortField11 != 0) {
									byte level;
									// When byteField32 is zero, byteField20 is used instead. A
									// level of zero skips the move, and otherwise level-1 is
									// stored.
									if ((level = this_.byteField32) == 0)
										level = this_.byteField20;
									if (level != 0) {
										this_.byteField11 = (byte)((level-1));
										this_.byteField01 = 1;
										this_.byteField07 = 3;
										this_.byteField45 = 6;
										
										playHitSound(this_, 47);
										loadFrame(39-1, 0);
										
										return;
									}
								}
							}
						}
					}
				}
			}
		}
		
		stepSequence();
	}
	
	/**
	 * Actions 0, 4 and 10 and any value outside 0 to 11 return 0.
	 */
	int runAction(byte action) {
		switch (action) {
			case 0: startStance(); break;
			case 1: return updateCrouch();
			case 2: return updateCrouch();
			case 3: return startKick();
			case 4: startStance(); break;
			case 5: return tryAttackStart();
			case 6: return startJump2();
			case 7: return setupAttackState();
			case 8: return stepBack();
			case 9: return tryFireball();
			case 10: updateStandbyAi(); break;
			case 11: return tryGuard();
		}
		
		return 0;
	}

	private void stepState() {
		FighterState this_ = player;
		
		switch (this_.byteField07) {
			case 0:
				stepSequence();
				
				if (pauseFlag != 0)
					resetAttack();
				else if (this_.byteField80 != this_.byteField11)
					startNormalMove();
				else if (this_.byteField99 != 0) {	
					// byteField07 is set to the next case before a move is chosen, so any handler
					// below may still overwrite it.
					this_.byteField07++;
					
					byte input;
					if ((input = pollInput()) != 0)
						loadMove((int)input);
					else if (this_.byteField51 != 0)
						startThrow(1);
					else if (this_.byteField101 != 0)
						enterAirState();
					else if (this_.shortField06 < 0)
						enterCrouch2();
					else {
						// Keep shortField08 across the frame change
						short savedField = this_.shortField08;
						
						loadFrame(7, this_.shortField06 & 0xff);
						
						this_.shortField08 = (short)savedField;
					}
				} else {
					if ((this_.byteField98 & 0x2) == 0)
						enterStand2();
					else
					{
						byte input;
						if ((input = pollInput()) != 0)
							loadMove((int)input);
						else if (this_.byteField51 != 0)
							startThrow(0);
						else if (this_.byteField100 != 0)
							enterWalk();
						else if (this_.byteField101 != 0)
							enterAirState();
						else if (this_.shortField06 < 0)
							enterStand2();
					}
				}
				break;
			case 1:
				stepSequence();
				
				if (pauseFlag != 0)
					resetAttack();
				else if (this_.byteField99 != 0) {
					byte input;
					if ((input = pollInput()) != 0)
						loadMove((int)input);
					else if (this_.byteField51 != 0)
						startThrow(1);
					else if (this_.byteField101 != 0)
						enterAirState();
					else if (this_.shortField06 < 0)
						enterCrouch2();
				} else {
					byte input;
					if ((input = pollInput()) != 0)
						loadMove((int)input);
					else if (this_.byteField51 != 0)
						startThrow(0);
					else if (this_.byteField100 != 0)
						enterWalk();
					else if (this_.byteField101 != 0)
						enterAirState();
					else if (this_.shortField06 < 0)
						enterStand2();
					else {
						// Returning to case 0 happens before the frame load, the reverse of the
						// path above.
						this_.byteField07 = 0;
						// Same save and restore as in case 0, so that loadFrame does not change
						// shortField08.
						short savedField = this_.shortField08;
						
						loadFrame(6, this_.shortField06 & 0xff);
						
						this_.shortField08 = savedField;
					}	
				}
				break;
		}
	}
	
	private void stepMove() {
		FighterState this_ = player;
		
		switch (this_.byteField07) {
			case 0:
				if (pauseFlag != 0)
					resetAttack();
				else if (this_.byteField80 != this_.byteField11)
					startNormalMove();
				else {
					stepSequence();
					
					byte input;
					if ((input = pollInput()) != 0)
						loadMove((int)input);
					else if (this_.byteField101 != 0)
						if (this_.byteField127 != 1) startTertiary((byte) 0);
						else  queueRetry((byte) 0);
					else startPrimary((byte) 2);
				}
				break;
			case 1:
				stepSequence();
				if (this_.shortField06 < 0)
					enterStand2();
				else {
					byte input;
					if ((input = pollInput()) != 0)
						loadMove((int)input);
					else if (this_.byteField101 != 0)
						startPrimary((byte) 0);
					else if (this_.byteField127 != 1) startTertiary((byte) 1);
					else queueRetry((byte) 0);
				}
				break;
			case 2: {
				stepSequence();
				byte input;
				if ((input = pollInput()) != 0)
					loadMove((int)input);
				else if (this_.byteField101 != 0)
					if (this_.byteField127 != 1) queueRetry((byte) 1);
					else startSecondary((byte) 0);
				else startPrimary((byte) 2);
				break;
			}
			case 3:
				stepSequence();
				if (this_.shortField06 < 0)
					enterCrouch2();
				else {
					byte input;
					if ((input = pollInput()) != 0)
						loadMove((int)input);
					else if (this_.byteField101 != 0)
						startPrimary((byte) 0);
					else if (this_.byteField127 != 1)
						queueRetry((byte) 1);
					else startSecondary((byte) 1);
				}
				break;
			case 4:
				enterStand2();
				break;
		}
	}
	
	private void startPrimary(byte which) {
		// which is 0 or 2 at the call sites, so which+1 stays within the four entries: 0 gives 0
		// and 0, 2 gives 1 and 1.
		final byte[] table = new byte[]{0, 0, 1, 1};
		if (player.byteField127 != 1)
			startTertiary(table[which]);
		else
			startSecondary(table[which+1]);
	}
	
	private void startSecondary(byte which) {
		final byte[] table = new byte[]{9, 10};
		
		FighterState this_ = player;
		// Secondary frames use byteField07 values 0 and 1, and tertiary frames use 2 and 3, which
		// are the cases handled in stepMove.
		this_.byteField07 = (byte)(0+which);
		
		short savedField = this_.shortField08;
		
		loadFrame(table[which], this_.shortField06 & 0xff);
		
		this_.shortField08 = savedField;
		
		queueRetry((byte) 0);
	}
	
	private void startTertiary(byte which) {
		final byte[] table = new byte[]{11, 12};
		
		FighterState this_ = player;
		this_.byteField07 = (byte)(2+which);
		
		short savedField = this_.shortField08;
		
		loadFrame(table[which], this_.shortField06 & 0xff);
		
		this_.shortField08 = savedField;
		
		queueRetry((byte) 1);
	}
	
	/**
	 * A non-zero side selects startThrow(1). Walking is only started when no throw is pending.
	 */
	private void queueRetry(byte side) {
		FighterState this_ = player;
		
		if (this_.byteField51 != 0) {
			if (side != 0)
				startThrow(1);
			else
				startThrow(0);
		} else {
			if (this_.byteField100 != 0)
				enterWalk();
		}
	}
	
	private void runBeginPhase() {
		beginKind(player.byteField132);
	}
	
	/**
	 * byteField132 picks the handler, and values outside 0 to 11 do nothing, here and in endKind.
	 */
	private void beginKind(byte kind) {
		switch (kind) {
			case 0: updateAi(); break;
			case 1: updateAttack(); break;
			case 2: updateAttack(); break;
			case 3: updateMoveState2(); break;
			case 4: updateAi(); break;
			case 5: updateMatchState(); break;
			case 6: updateSpecial3(); break;
			case 7: updateThrowState(); break;
			case 8: updateMode(); break;
			case 9: updateGuardState(); break;
			case 10: updateIdleAi2(); break;
			case 11: stepDispatch(); break;
		}
	}
	
	private void endKind(byte kind) {
		switch (kind) {
			case 0: updateFighterState(); break;
			case 1: finishAttack(); break;
			case 2: finishBlock(); break;
			case 3: tickDefaultState(); break;
			case 4: updateFighterState(); break;
			case 5: updateRetreat(); break;
			case 6: updateDownState(); break;
			case 7: updateGrabState(); break;
			case 8: updateThrow2(); break;
			case 9: updateSpecialMove(); break;
			case 10: stepStateAlt(); break;
			case 11: stepAction(); break;
		}
	}
	
	private FighterActor takeFreeSlot() {
		// Slot 1 is tried before slot 0, and every entry of effects must already be non-null.
		for (int i = 1; i >= 0; i--)
			if (effects[i].active == 0) {
				// takeFreeSlot lowers aiWeight and releaseEntity raises it again, so the two must
				// stay paired for each slot.
				aiWeight--;
				return effects[i];
			}
		
		return null;
	}
	
	private void releaseEntity(FighterActor e) {
		resetEntity(e);

		e.elapsed = 0;
		e.cooldown2 = 0;
		
		// The sprite id is handed to drawSprite before it is set to -1.
		drawSprite( ((FighterState)e).shortField01 );

		((FighterState)e).shortField01 = -1;
		
		aiWeight++;
	}
	
	private void resetEntity(FighterActor e) {
		e.byteField08 = 0;
		e.moveFlags = 0;
		e.hitCount = 0;
		e.active = 0;
		e.stunTimer = 0;
		e.phaseIndex = 0;
		e.guardFlag = 0;
		e.byteField07 = 0;
		e.linkIndex = 0;
		e.linkCount = 0;
		e.byteField11 = 0;
		e.speed = 0;
		e.kindIndex = 0;
		e.range = 0;
		e.layer = 0;
		e.hitLock = 0;
		
		e.boxesA   =  e.boxesB =
		e.boxesC   =  e.boxesD =
		e.boxesE   =  e.boxesF = null;
		e.dataA = null;
		e.dataB = null;
		e.gridA   =  e.gridB =
		e.gridC   =  e.gridD =
		e.gridE   =  e.gridF = null;
		// animator must be non-null, because only its frames are cleared.
		e.animator.frames = null;
	}
	
	private void tickEntity(FighterActor e) {
		// Only an effect whose active value is exactly 1 is checked against the other fighter.
		if (e.active - 1 == 0) {
			// Alternates between the two checks from tick to tick
			if ((elapsedTicks + (7 - aiWeight) & 0xff & 1) != 0)
				linkNeighbor(e);
			else
				fireNeighbor(e);
		}
	}
	
	private void linkNeighbor(FighterActor e) {
		byte[] gridE0, gridE1;
		FighterState enemy;
		if (((gridE0 = getFrameBoxes(e)) != null))
			if (((enemy = e.fighterState2.fighterState.fighterActor) != null) && (enemy.active != 0))
				if (((gridE1 = getFrameBoxes(enemy)) != null)) {
					if (matchMove(e, enemy, gridE0, gridE1) != 0) {
						enemy.targetLink = -1;
						e.targetLink = -1;
					}
				}
	} 
	
	private void fireNeighbor(FighterActor e) {
		FighterState owner = e.fighterState2;
		FighterState enemy = owner.fighterState;
		// The hit is only tried while the target is exactly active 1 and none of its own blocking
		// flags is set.
		if (enemy.active - 1 == 0 && jumpFlag == 0 && enemy.byteField79 == 0 &&
			enemy.byteField74 == 0 && enemy.byteField81 == 0)
			if (((owner.byteField130 != 0) || attackFlags == 0)) {
				byte[] eg;
				if ((eg = getFifthMoveFrames(e)) != null)
					if (tryAttackMoves(e, enemy, eg) != 0) {
						// eg must hold at least nine bytes, because index 8 is read here.
						enemy.byteField24 = eg[8];
						e.byteField19 = 14;
						enemy.byteField19 = 14;
						enemy.byteField27 = e.byteField11;
						
						applyDamage(e, enemy, eg, (byte)1);
						
						// A target whose targetLink is already negative starts the 180-tick
						// cooldown.
						if (enemy.targetLink < 0) {
							cooldown = 180;
						}
						
						// linkNeighbor marks both sides with -1, and a landed hit marks the
						// attacker with -2.
						e.targetLink = -2;
						
						spawnChild(e);
						
						if (enemy.actorCastsShadow == 0)
							addScore((byte)dashSpeed, enemy.fighterState.damageComboMultiplier);
					}
			}
	}
	
	private void applyEffect(FighterState enemy, byte[] eg) {
        
        // Sound 114 replaces the move's own sound whenever hitSoundFlag is set or the target casts
        // a shadow.
        if (hitSoundFlag == 0 && enemy.actorCastsShadow == 0) {
			playHitSound(enemy.fighterState, eg[6]&0xff);
        } else
			playHitSound(enemy.fighterState, 114);
        
	}
	
	private void spawnChild(FighterActor e) {
		FighterActor e0;
		if ((e0 = findFreeEffect()) != null) {
			initEffect(e0, e.byteField11);
			linkPhase(e, e0);
		}
	}
	
	private void linkPhase(FighterActor e0, FighterActor e1) {
		switch (e0.kindIndex) {
			// Kinds 1, 2 and 4 give the spawned effect range 5, and every other kind gives it
			// range 4.
			case 1: case 2: case 4:
				e1.range = 5;
				break;
			default:
				e1.range = 4;
				break;
		}
	}
	
	private void advanceTimer(FighterActor e) {
		// When the countdown runs out, the frame step is frameState[2] if shortField06 is negative
		// and 1 otherwise. The timers are then reloaded from the animator.
		if (--e.shortField08 == 0) {
			if (e.shortField06 < 0)
				e.animator.advanceFrame(e.animator.frameState[2]);
			else
				e.animator.advanceFrame(1);
			
			e.shortField08 = e.animator.frameWidth;
			e.shortField06 = e.animator.frameHeight;
			e.frameDelay = e.animator.frameDelay;
			e.byteField01 = 1;
		}
	}
	
	private void checkRange(FighterActor e) {
		FighterState this_ = e;
		short pos = highWord(this_.intField01);
		// The window is 320 units wide and includes both ends. With animIndex2 at 100, positions
		// 100 through 420 keep stunTimer.
		if (pos >= animIndex2 && pos <= animIndex2 + 320) {
			switch (this_.byteField17) {
				default: break;
			}
		} else
			this_.stunTimer = 0;
	}
	
	private void updateSlots() {
		for (aiWeight = 0; aiWeight < 2; aiWeight++) {
			if (effects[aiWeight].active != 0) {
				activeEffect = effects[aiWeight];
				switch (activeEffect.kindIndex) {
					case 0: stepEntity(0); break;
					case 1: stepEntity(1); break;
					case 2: updateChildState(); break;
					case 3: stepEntity(3); break;
					case 4: stepEntity(4); break;
					case 5: stepEntity(0); break;
				} 
			}
		}
	}
	
	private void releaseSlots() {
		for (aiWeight = 0; aiWeight < 2; aiWeight++) {
			if (effects[aiWeight].active != 0) {
				FighterActor e = effects[aiWeight];
				
				// The owner's link to this effect is cleared before the effect itself is reset.
				e.fighterState2.fighterActor = null;
				releaseEntity(e);
			}
		}
	}
	
	// Loads the animators of one table on first use
	private void loadSprites(int slot, int tableIndex) {
		final int[][] ids = new int[][] {
			{
				3823,
				3824,
				3825,
			},
			{
				3826,
				3827,
				3828,
			},
			{
				3829,
				3831,
				3832,
				3830,
			},
			{
				3833,
				3834,
				3835,
			},
			{
				3836,
				3837,
				3838
			},
		};
		
		// The length comes from each row, and the third row holds four ids.
		final int count = ids[tableIndex].length;
		
		// A table that is already built is kept as it is, so ids are read only once per table.
		if (comboTables[tableIndex] == null) {
			comboTables[tableIndex] = new FrameAnimator[count];
			short[][][] shapeTable = new short[count][][];
			
			for (int idx = 0; idx < count; idx++) {
				shapeTable[idx] = readShortRows13(ids[tableIndex][idx]);
				
				comboTables[tableIndex][idx] = new FrameAnimator(this);
				comboTables[tableIndex][idx].setFrames(shapeTable[idx], 0);
			}
		}
	}
	
	private void stepEntity(int kind) {
		FighterActor e = activeEffect;
		switch (e.phaseIndex) {
			case 0: setupStage(kind); break;
			case 1: updateFrame(); break;
			case 2:
				// Phase 2 holds for jumpTimer ticks, then drops the owner's link before moving on
				// to release.
				if (--e.jumpTimer != 0)
					break;
				
				e.fighterState2.fighterActor = null;
				e.phaseIndex++;
				break;
			case 3: releaseEntity(e); break;
		}
	}
}
