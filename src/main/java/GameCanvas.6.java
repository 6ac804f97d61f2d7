import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	int tickCount = 0;
	int keyInput = 0;
	int[][] frameTable;
	int pushingKey = 0;
	Image[] blockImages;
	byte[][] resourceData;
	int pressKey = 0;
	int counter = 0;
	int pressedKey;
	int pressedKey2 = 0;
	int lastPressedKey = 0;
	int judgeInt;
	Image characterSheet;
	Image backGroundImage;
	byte playerSide1;
	int cooldown;
	byte dirHoldB;
	int waitCount;
	int stepCounter;
	int pauseTimer;
	int gameFlow;
	int choiceIndex;
	int cameraX;
	int delayTimer1;
	int cycleCountTimer;
	int roundWaitTimer;
	int speakerIndex;
	short stateCounters;
	short comboTimer;
	short velocityX;
	short attackTimer;
	int bonusTimer;
	byte powerMode = 0;
	byte playerSide2;
	int keyHoldTime;
	int blocked;
	int difficulty;
	int inputCode;
	int inputCode2;
	int inputIndex;
	byte hitFlag;
	byte guardFlag;
	byte animIndex3;
	byte jumpFlag;
	byte animPhase;
	byte comboStep;
	byte comboCount;
	Random random = new Random();
	int pvpPlayer;
	int stageSelect;
	int menuScrollBar;
	int blinkCount;
	int blinkTimer;
	int extraRounds;
	int screenWidth;
	int screenHeight;
	String currentTitle = "";
	String currentSubtitle = "";
	int[] colorTable = new int[56];
	int[] bestScores = new int[7];
	int[] buttonIds;
	int[] fontIds;
	int imgFixedBox;
	int imgBackGround;
	int aiState;
	int[] fighterXPos = new int[12];
	int[] fighterYPos = new int[13];
	FighterState player1 = new FighterState(this);
	FighterState player2 = new FighterState(this);
	FighterState currentFighter;
	FighterState opponent;
	FighterState attacker;
	FighterState hudRenderer;
	FighterState activePlayer;
	FighterActor[] effects = new FighterActor[2];
	FighterActor[] effects2 = new FighterActor[4];
	int animIndex2 = 0;
	byte[][] mapData;
	MapCell[][] tileGrid;
	MapCell[] tileList;
	byte[][] tileFlags;
	MapCell[][][] tileLayers = new MapCell[2][][];
	byte[][][] layerFlags;
	short[] tileIndices;
	MapCell[][] tileSets;
	byte[] energyTable;
	int animSpeed = 50;
	int renderMode;
	boolean awaitingOption = false;
	boolean roundOver = false;
	boolean isTouchedRight = false;
	int nextCountTimer = 0;
	String[] messages = null;
	int[] spriteIdsA;
	int[] spriteIdsB;
	int menuCursor;
	int menuScroll;
	int menuPage;
	int heroRank = -1;
	int quoteOffset;
	int[] fighterSprites = new int[7];
	byte[] imgJarCache = null;
	int bufferSize = 0;

	private void runRoundIntro() {
		
		// Pose tables indexed by character (12 entries). The value chosen becomes the frame record
		// index used below.
		short[] p1Data = {22, 23, 20, 21, 24, 22, 20, 26, 20, 19, 17, 20};
		short[] p2Data = {23, 20, 6, 22, 25, 23, 21, 23, 21, 16, 14, 29};
		//draw background
		addBox(0, 0, screenWidth, screenHeight, 0);
		
		switch(pauseTimer) {
			case 0:
				drawSprite(imgBackGround);
				drawEffect(imgFixedBox);
				
				if (!currentTitle.equals("")) {
					setCommandListener(null);
					currentTitle = "";
					currentSubtitle = "";
					awaitingOption = true;
					setOptionTexts(currentTitle, currentSubtitle);
				}
				// Picks one of four quotes: 0, 3, 6 or 9. When both sides have character 5, only
				// the first two quotes are used.
				quoteOffset = (random.nextInt() & 3) * 3;
				if (player1.byteField132 == 5 && player2.byteField132 == 5) {
					quoteOffset = (random.nextInt() & 1) * 3;
				}
				
				clearSpriteFlags(imgBackGround, 2);
				clearSpriteFlags(buttonIds[0], 2);
				clearSpriteFlags(buttonIds[1], 2);
				clearSpriteFlags(buttonIds[2], 2);
				clearSpriteFlags(buttonIds[3], 2);
				clearSpriteFlags(buttonIds[4], 2);
				clearSpriteFlags(buttonIds[5], 2);
				clearSpriteFlags(buttonIds[6], 2);

				short p1Index;
				short p2Index;
				
				// Only the side given by playerSide2 gets a chosen pose; the other side uses frame
				// 0, and the speaker is set from the other side's character.
				if (playerSide2 == 1) {
					p1Index = 0;
					if (animIndex3 == 0) {
						p2Index = p1Data[player2.byteField132];
					} else {
						p2Index = p2Data[player2.byteField132];
					}
					speakerIndex = player1.byteField132;
				} else {
					if (animIndex3 == 0) {
						p1Index = p1Data[player1.byteField132];
					} else {
						p1Index = p2Data[player1.byteField132];
					}
					p2Index = 0;
					speakerIndex = player2.byteField132;
				}

				//player 1
				setSpriteSource(player1.shortField01, player1.shortArray01[player1.intArray01[(p1Index * 5) + 0]], 0);
				// Each frame record in intArray01 is 5 ints: the source index, then x, y, width
				// and height.
				setSpriteRect(player1.shortField01, player1.intArray01[(p1Index * 5) + 1], player1.intArray01[(p1Index * 5) + 2], player1.intArray01[(p1Index * 5) + 3], player1.intArray01[(p1Index * 5) + 4]);
				clearSpriteFlags(player1.shortField01, 8196);
				setSpritePosition(player1.shortField01, 32 + 16, screenHeight - 88);
				setSpriteScale(player1.shortField01, 50, 100);

				//player 2
				setSpriteSource(player2.shortField01, player2.shortArray01[player2.intArray01[(p2Index * 5) + 0]], 0);
				setSpriteRect(player2.shortField01, player2.intArray01[(p2Index * 5) + 1], player2.intArray01[(p2Index * 5) + 2], player2.intArray01[(p2Index * 5) + 3], player2.intArray01[(p2Index * 5) + 4]);
				clearSpriteFlags(player2.shortField01, 8192);
				setSpriteFlags(player2.shortField01, 4);//h-flip
				setSpritePosition(player2.shortField01, (screenWidth - 48) - 10, screenHeight - 88);
				setSpriteScale(player2.shortField01, 50, 100);


				//set damage layers
				clearSpriteFlags(player1.shortField02, 2);
				clearSpriteFlags(player2.shortField02, 2);

				//mark the opponent as met
				if (playerSide2 == 1) {
					// Marks this opponent as met. aiState counts these, up to 12.
					fighterYPos[player2.byteField132] = 1;
					aiState++;
				}
				//check record
				if (bestScores[0] != 0) {
					// Both record slots are checked against the same score. Slots 52 and 53 hold
					// scores, and 54 and 55 hold the matching character.
					if (colorTable[52] < player1.intField09) {
						colorTable[54] = player1.byteField132;
						colorTable[52] = player1.intField09;
					}
					if (colorTable[53] < player1.intField09) {
						colorTable[55] = player1.byteField132;
						colorTable[53] = player1.intField09;
					}
				}
				//set record info
				colorTable[14] = player1.byteField132 + 1;
				colorTable[14] |= player1.byteField12 << 8;

				colorTable[15] = player1.intField09;
				// Packs two values into one int: bonusTimer in the low 8 bits, bestScores[0]
				// above. For example, bonusTimer 2 and bestScores[0] 1 give 2 | 256 = 258.
				// bonusTimer must stay below 256 or it spills into the upper field.
				colorTable[16] = bonusTimer | (bestScores[0] << 8);
				colorTable[17] = aiState;
				int i;
				for (i = 0; i < 12; i++) {
					colorTable[(18 + i)] = fighterXPos[i];
					colorTable[(30 + i)] = fighterYPos[i];
				}
				// The loop leaves i at 12, so this copies the thirteenth entry of fighterYPos into
				// colorTable[42]; fighterYPos has 13 slots while fighterXPos has 12.
				colorTable[(30 + i)] = fighterYPos[i];
				// Once aiState reaches 12, the record and its counter are both cleared before
				// saving.
				if (colorTable[17] >= 12) {
					colorTable[14] = 0;
					colorTable[17] = 0;
				}
				//save record
				writeSaveRecords();
				
				SoundManager.startSe(1, 0, 0);
				
				startWipe(1, 20);
				
				roundWaitTimer = 80;
				
				roundWaitTimer = 230;

				pauseTimer++;
				
				counter = 0;
				break;
			case 1:
				if (--roundWaitTimer != 0) {
					break;
				}
				roundOver = true;
				tickCount = 0;
				
				if (playerSide2 == 1) {
					// aiState 12 means every opponent has been met, so the round flow continues
					// instead of releasing fighter data.
					if (aiState == 12) {
						roundOver = false;
					} else {
						clearPlayer1Data();
						clearPlayer2Data();
						releaseImages();
					}
					heroRank++;
				} else {
					roundOver = false;
				}
				
				// The first time the wait expires, counter is set and the timer is set to 1, so
				// the next tick decrements it straight to zero and runs the transition below with
				// counter back at 0.
				if (counter == 0) {
					counter = 1;
					roundWaitTimer = 1;
					lastPressedKey = 2;
					return;
				}
				counter = 0;
				if (playerSide2 == 1) {
					waitCount = 0;
					stepCounter = 4;
					gameFlow = 0;
					if (aiState == 12) {
						waitCount = 3;
						stepCounter = 0;
					}
				} else {
					waitCount = 4;
				}
				pauseTimer = 0;
				speakerIndex = 0;
				
				if (roundOver) {
					roundOver = false;
					isTouchedRight = true;
					nextCountTimer = 0;
					if (!currentTitle.equals("")) {
						setCommandListener(null);
						currentTitle = "";
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
				}
				return;
			default:
				break;
		}
		
		//speaker's lines
		addText(0, screenHeight - 64, 0x00ffffff, messages[12 * 11 + speakerIndex * 12 + quoteOffset + 0], 10);
		addText(0, screenHeight - 44, 0x00ffffff, messages[12 * 11 + speakerIndex * 12 + quoteOffset + 1], 10);
		addText(0, screenHeight - 24, 0x00ffffff, messages[12 * 11 + speakerIndex * 12 + quoteOffset + 2], 10);
		
	}
	
	private void runSelectScreen() {
		int[][] frames = {{0, 0, 12, 36}, {12, 0, 12, 36}, {24, 0, 40, 12}, {24, 12, 40, 12}};
		int[][] srcPos = {{178, 56}, {178, 92}, {178, 128}, {158, 74}, {198, 74}, {158, 110}, {198, 110}};
		int[][] animData = {{2, 3, 2, 0, 0, 0, 0}, {3, 3, 3, 1, 0, 1, 0}, {2, 2, 2, 1, 0, 0, 1}, {2, 2, 2, 1, 0, 1, 0}, {3, 2, 3, 0, 0, 1, 0}, {2, 2, 2, 0, 1, 1, 0}, {2, 2, 2, 0, 1, 0, 0}, {2, 3, 3, 0, 0, 1, 0}, {2, 2, 2, 0, 0, 0, 0}, {2, 2, 2, 0, 0, 1, 0}};

		//draw background
		addBox(0, 0, screenWidth, screenHeight, 0);
		addBox(120, 0, 120, screenHeight, 0);

		switch (pauseTimer) {
			case 0:
				System.gc();
				clearSpriteFlags(player2.shortField01, 2);
				cycleCountTimer = 9;
				
				//countdown digit segments
				for (int i = 0; i < 7; i++) {
					// These sprites are stored in fighterSprites and reused for every digit until
					// the countdown ends.
					fighterSprites[i] = addSprite(fontIds[4]);
					setSpritePosition(fighterSprites[i], srcPos[i][0], srcPos[i][1]);
					// animData row d chooses, for each of the 7 segments, which of the 4 frames in
					// frames is shown. The countdown starts at row 9.
					setSpriteRect(fighterSprites[i], frames[animData[9][i]][0], frames[animData[9][i]][1], frames[animData[9][i]][2], frames[animData[9][i]][3]);
				}
				delayTimer1 = 50;
				pauseTimer++;
				if (!currentTitle.equals(messages[1])) {
					setCommandListener(null);
					currentTitle = messages[1];
					currentSubtitle = "";
					awaitingOption = true;
					setOptionTexts(currentTitle, currentSubtitle);
				}
				break;
			case 1:
				if (isJustPressed(65536) != 0) {
					for (int i = 0; i < 7; i++) {
						drawSprite(fighterSprites[i]);
					}
					
					delayTimer1 = 30;
					pauseTimer++;
					if (!currentTitle.equals("")) {
						setCommandListener(null);
						currentTitle = "";
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
					isTouchedRight = true;
					nextCountTimer = 0;
					break;
				}
				// Setting delayTimer1 to 1 and the digit to 0 makes the check below reach -1 on
				// this same tick, so the countdown ends at once.
				if (isJustPressed(131072) != 0) {
					delayTimer1 = 1;
					cycleCountTimer = 0;
					if (!currentTitle.equals("")) {
						setCommandListener(null);
						currentTitle = "";
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
				}
				// Each digit stays up for 50 ticks. The digit counts from 9 down to 0, and
				// reaching -1 ends the countdown.
				if (--delayTimer1 == 0) {
					delayTimer1 = 50;
					if (--cycleCountTimer == -1) {
						waitCount = 5;
						delayTimer1 = 50;
						pauseTimer = 0;
						for (int i = 0; i < 7; i++) {
							drawSprite(fighterSprites[i]);
						}
						break;
					}
					for (int i = 0; i < 7; i++) {
						setSpriteRect(fighterSprites[i], frames[animData[cycleCountTimer][i]][0], frames[animData[cycleCountTimer][i]][1], frames[animData[cycleCountTimer][i]][2], frames[animData[cycleCountTimer][i]][3]);
					}
				}
				break;
			case 2:
				if (--delayTimer1 != 0) {
					break;
				}
				playerSide1 = 1;
				waitCount = 0;
				stepCounter = 4;
				pauseTimer = 0;
				gameFlow = 0;

				player1.intField09 = 0;
				// A value of 2 for the player's character is cleared back to 0 on continue.
				if (fighterYPos[player1.byteField132] == 2) {
					fighterYPos[player1.byteField132] = 0;
				}
				clearPlayer1Data();
				clearPlayer2Data();
				releaseImages();
				if (!currentTitle.equals("")) {
					setCommandListener(null);
					currentTitle = "";
					currentSubtitle = "";
					awaitingOption = true;
					setOptionTexts(currentTitle, currentSubtitle);
				}
				isTouchedRight = true;
				nextCountTimer = 0;
				break;
			default:
				break;
		}
		// Scales the offset by screen height, multiplying before the integer division. At height
		// 320, 38 * 320 / 240 = 50, so y = 270.
		addText(0, screenHeight - 38 * screenHeight / 240, 0x00ffffff, messages[23 * 12 + 0], 10);
		addText(0, screenHeight - 22 * screenHeight / 240, 0x00ffffff, messages[23 * 12 + 1], 10);
	}

	private void runVictoryScreen() {
		int[][] data = {{41}, {83, 84, 86, 87, 88}, {87, 88, 89, 90}, {177}, {41}, {188, 189, 190, 191, 192, 193, 194}, {160, 161, 162, 163, 164}, {64}, {83}, {25}, {95}, {11}};
		int[] endingIds = {159, 14, 12, 160, 49, 43, 31, 67, 22, 18, 50, 109};
		FighterState player = this.player1;
		if (!currentTitle.equals("")) {
			setCommandListener(null);
			currentTitle = "";
			currentSubtitle = "";
			awaitingOption = true;
			setOptionTexts(currentTitle, currentSubtitle);
		}
		
		switch (stepCounter) {
			case 0:
				//left image
				clearSpriteFlags(player.shortField01, 2);
		
				//right image
				clearSpriteFlags(player2.shortField01, 2);
		
				//delay timer
				delayTimer1 = 120;
				
				cycleCountTimer = 8;
				
				setTextLayout(0, 1, 8);
				
				animIndex2 = 0;
		
				stepCounter++;
				
				animSpeed = 40;
				break;
			case 1:
				if (--delayTimer1 != 0) {
					break;
				}
				
				delayTimer1 = 180;
	
				cycleCountTimer = 8;
	
				//init sprite
				setSpriteFlags(player.shortField01, 8194);
				player.shortField01z = 0;
				// Position is fixed point with 16 fraction bits. The shift binds after the
				// arithmetic, so at width 240 this is 160 << 16. 5898240 below is 90 << 16.
				player.intField01 = 160 * screenWidth / 240 << 16;
				player.intField02 = 5898240;
				stepCounter++;
		
			// No break above: case 1 falls through, so the first tick of this phase runs on the
			// same frame as the setup.
			case 2:
				if (--cycleCountTimer == 0) {
					cycleCountTimer = 6;
					player.shortField01z++;
					if (player.byteField132 == 10) {
						// Character 10 cycles 2 frames here; the others cycle 3.
						player.shortField01z %= 2;
					} else {
						player.shortField01z %= 3;
					}
				}
		
				if (--delayTimer1 == 0) {
					delayTimer1 = 180;
					player.shortField01z = (short) data[player.byteField132][0];
					stepCounter++;
				}
				break;
			case 3:
				// The frame advances every 3 ticks as delayTimer1 counts down from 180. 600 keeps
				// the value positive. For example, with 5 frames: 180 gives 540 % 5 = 0, and 177
				// gives 541 % 5 = 1.
				player.shortField01z = (short) data[player.byteField132][(600 - delayTimer1 / 3) % data[player.byteField132].length];	
		
				if (--delayTimer1 != 0) {
					break;
				}
				delayTimer1 = 180;
		
				player.shortField01z = (short) endingIds[player.byteField132];
		
				stepCounter++;
				
			// No break above: case 3 falls through, so the text shows and input is checked on the
			// same frame the ending pose is set.
			case 4:
				//draw text
				animSpeed = 50;
				addText(0, screenHeight - 32, 0x00ffffff, messages[278], 10);
				addText(0, screenHeight - 12, 0x00ffffff, messages[279], 10);

				//key input
				if (isJustPressed(65568) == 0) {
					break;
				}
				clearSpriteFlags(player.shortField01, 2);
				delayTimer1 = 0;
				stepCounter++;
				break;
			case 5:
				clearSpriteFlags(spriteIdsB[15], 2);
				drawEffect(spriteIdsA[15]);
				// Marked -1 once its effect has been passed to drawEffect.
				spriteIdsA[15] = -1;
				setSpriteSource(spriteIdsB[15], 0, 0);

				SoundManager.setStage(player.byteField132);
				
				delayTimer1 = 0;
				
				System.gc();

				setTextLayout(32, 0, 8);
				waitCount = 0;
				stepCounter = 7;
				pauseTimer = 0;
				if (!currentTitle.equals("")) {
					setCommandListener(null);
					currentTitle = "";
					currentSubtitle = "";
					awaitingOption = true;
					setOptionTexts(currentTitle, currentSubtitle);
				}
				return;
			default:
				break;
		}
		
		if (stepCounter >= 2) {
			addText(8, 24, 0x00ffffff, messages[286], 0);
			// Right-aligns the number in 8 characters: 1234 becomes four spaces then 1234. A
			// number longer than 8 characters loses its leading digits.
			String s = "        " + Integer.toString(player.intField09);
			s = s.substring(s.length() - 8);
			addText(screenWidth - 80, 24, 0x00ffffff, s, 0);
			
			int l = colorTable[12];
			
			addText(8, 56, 0x00ffffff, messages[287], 0);
			s = "        " + Integer.toString(l);
			s = s.substring(s.length() - 8);
			addText(screenWidth - 80, 56, 0x00ffffff, s, 0);
		}
		
		drawFighter(player);
		setSpritePosition(player.shortField01, getGameInfo(player.intField01), getGameInfo(player.intField02) - 24);
	}

	private void runSplashScreen() {
		
		setTextLayout(0, 1, 8);
		
		addTextWithShadow(0, screenHeight / 2, 0x00e0a040, 0x000044aa, messages[288], 10);
		
		if (!currentTitle.equals(messages[1])) {
			setCommandListener(null);
			currentTitle = messages[1];
			currentSubtitle = "";
			awaitingOption = true;
			setOptionTexts(currentTitle, currentSubtitle);
		}
		switch (cameraX) {
			case 0:
				delayTimer1 = 70;
				cameraX++;
				break;
			case 1:
				if (--delayTimer1 != 0) {
					return;
				}
				
				resetGame();
				isTouchedRight = true;
				nextCountTimer = 0;
				return;
			default:
				break;
		}
	}

	
	/**
	 * Any Throwable is swallowed, so a failure leaves the reset only partly done.
	 */
	public void resetGame() {
		try {
			//menu
			colorTable[14] = 0;
			writeSaveRecords();
			
			//reset
			clearPlayer1Data();
			clearPlayer2Data();
			
			releaseImages();
			
			player1.intField09 = 0;
			
			menuCursor = 0;
			menuPage = 0;
			menuScroll = 0;
			waitCount = 0;
			stepCounter = 0;
			pauseTimer = 0;
			gameFlow = 0;
			choiceIndex = 0;
			cameraX = 0;
			
			roundOver = true;
			
			tickCount = 0;
			
			resetRound2();
			
			SoundManager.stopSound();

			if (!currentTitle.equals("")) {
				setCommandListener(null);
				currentTitle = "";
				currentSubtitle = "";
				awaitingOption = true;
				setOptionTexts(currentTitle, currentSubtitle);
			}
		} catch (Throwable t) {
	
		}
	}

	/**
	 * Loading is spread over several ticks, one step per call, with pauseTimer holding the step.
	 */
	private void runLoadStep() {

		switch (pauseTimer) {
			case 0:
				inputCode2 = 0;
				inputCode = 0;
				inputIndex = 0;
				comboStep = 0;
				comboCount = 0;
				animIndex3 = 0;
				guardFlag = 0;
				player1.byteField01 = 0;
				player2.byteField01 = 0;
				player1.byteField45 = 0;
				player2.byteField45 = 0;
	
				imgJarCache = null;
				
				System.gc();
				pauseTimer++;
				createEffects();
	
				//init params
				initFighterStats();
				
				System.gc();
				return;
			
			case 1:
				pauseTimer++;
				return;
			
			case 2:
				pauseTimer++;
				if (powerMode == 1) {
					difficulty = 99;
					blocked = 40;
				} else {
					difficulty = 0;
					blocked = 0;
				}
				return;
			
			case 3:
				pauseTimer++;
				// Runs after the step above, so difficulty and blocked end as 99 and 60.
				setTimerDefaults();
				placeFighters();
				return;
			
			case 4:
				finishLoadStep();
				stepCounter++;
				pauseTimer = 0;
				dirHoldB = 0;
				//load confirm button
				drawSprite(buttonIds[0]);
				drawEffect(fontIds[0]);
				fontIds[0] = loadImageResource(8, "img_bt_base.jar", 0, false);
				buttonIds[0] = addSprite(fontIds[0]);
				return;
			default:
				return;
		}	
	}

	private void createEffects() {
		resetFighters();

		for (int i = 0; i < 2; i++) {
			this.effects[i] = new FighterActor(this);
			this.effects[i].cooldown = 4;
		}

		for (int i = 0; i < 4; i++) {
			this.effects2[i] = new FighterActor(this);
			this.effects2[i].cooldown = 8;
		}

	}

	private void resetFighters() {
		this.guardFlag = 0;
		this.hitFlag = 0;
		this.activePlayer = null;
		this.attacker = null;
		this.hudRenderer = null;
		this.opponent = null;
		// Fresh objects replace both fighters. Only the fields listed in copyFighter carry over,
		// and everything else returns to constructor defaults. The references above are cleared
		// first so none still point at the old objects.
		this.player1 = copyFighter(this.player1);
		this.player2 = copyFighter(this.player2);
		// Each fighter's fighterState points at the other, so the new pair must be linked after
		// both copies exist.
		this.player1.fighterState = this.player2;
		this.player2.fighterState = this.player1;

		System.gc();
	}

	/**
	 * Arrays and grids are shared by reference with the source, not duplicated.
	 */
	private FighterState copyFighter(FighterState source) {
		FighterState copy = new FighterState(this);
		copy.shortField01 = source.shortField01;
		copy.shortField02 = source.shortField02;
		copy.shortField03 = source.shortField03;
		copy.shortArray01 = source.shortArray01;
		copy.byteArray01 = source.byteArray01;
		copy.intArray01 = source.intArray01;
		copy.byteGrid01 = source.byteGrid01;
		copy.byteGrid02 = source.byteGrid02;
		copy.byteGrid03 = source.byteGrid03;
		copy.byteGrid04 = source.byteGrid04;
		copy.byteGrid05 = source.byteGrid05;
		copy.byteGrid06 = source.byteGrid06;
		copy.frameAnimator = source.frameAnimator;
		copy.shortArray02 = source.shortArray02;
		copy.byteGrid07 = source.byteGrid07;
		copy.byteGrid08 = source.byteGrid08;
		copy.byteGrid09 = source.byteGrid09;
		copy.byteGrid10 = source.byteGrid10;
		copy.byteGrid11 = source.byteGrid11;
		copy.byteGrid12 = source.byteGrid12;
		copy.byteArray02 = source.byteArray02;
		copy.byteArray03 = source.byteArray03;
		copy.byteArray04 = source.byteArray04;
		copy.byteArray05 = source.byteArray05;
		copy.byteArray06 = source.byteArray06;
		copy.byteArray07 = source.byteArray07;
		copy.byteGrid13 = source.byteGrid13;
		copy.byteCube01 = source.byteCube01;
		copy.byteArray08 = source.byteArray08;
		copy.byteField128 = source.byteField128;
		copy.byteField130 = source.byteField130;
		copy.byteField131 = source.byteField131;
		copy.byteField132 = source.byteField132;
		copy.shortField65 = source.shortField65;
		copy.shortField66 = source.shortField66;
		copy.intField09 = source.intField09;
		copy.byteField134 = source.byteField134;
		copy.byteField12 = source.byteField12;
		return copy;
	}

	private void initFighterStats() {
		this.player1.shortField16 = 16;
		this.player2.shortField52 = 144;
		this.player1.shortField52 = 144;
		this.player2.shortField10 = 144;
		this.player1.shortField10 = 144;
		this.player2.shortField09 = 144;
		this.player1.shortField09 = 144;
		this.player1.shortField07 = 1;
		this.player2.shortField07 = 16;
		this.cooldown = 0;
		this.resetCombatFlags();
		this.updateEnergy();
		this.animIndex2 = 53;
	}

	private void resetCombatFlags() {
		this.jumpFlag = 0;
		this.animPhase = 0;
	}

	private void placeFighters() {
		// Per-character value for shortField53, indexed by byteField132 (12 entries).
		byte[] array = {40, 56, 53, 40, 40, 36, 46, 40, 40, 44, 40, 40};
		//set player-one position
		if (colorTable[4] != 0 && colorTable[4] != 2) {
			player1.intField01 = setHigh16(player1.intField01, animIndex2 + 72);
		} else {
			player1.intField01 = setHigh16(player1.intField01, animIndex2 + 72 + 20);
		}
		
		// Character 5 starts 16 units closer to the centre; 1048576 is 16 << 16.
		if (player1.byteField132 == 5) {
			player1.intField01 += 1048576;
		}
		
		player1.intField02 = setHigh16(player1.intField02, 40);
		
		player1.intField07 = player1.intField01;
		player1.intField08 = player1.intField02;
		
		player1.byteField128 = 0;
		player1.byteField11 = 1;
		player1.byteField80 = 1;
		
		//set player-two position
		if (colorTable[4] != 0 && colorTable[4] != 2) {
			player2.intField01 = setHigh16(player2.intField01, animIndex2 + 320 - 72);
		} else {
			player2.intField01 = setHigh16(player2.intField01, animIndex2 + 320 - 72 + 20);
		}
		
		if (player2.byteField132 == 5) {
			player2.intField01 -= 1048576;
		}

		player2.intField02 = setHigh16(player2.intField02, 40);

		player2.intField07 = player2.intField01;
		player2.intField08 = player2.intField02;
		
		player2.byteField128 = 1;
		player2.byteField11 = 0;
		player2.byteField80 = 0;
		
		player1.shortField53 = (short) array[player1.byteField132];
		player2.shortField53 = (short) array[player2.byteField132];
	}

	private void updateEnergy() {
		// Reads a byte pair from energyTable: 30 bytes per bestScores[0] value, 2 per bonusTimer
		// step, capped at offset 8. For example, bestScores[0] 1 and bonusTimer 2 give 34, then
		// 35.
		int index = this.bestScores[0] * 3 * 10;
		if (this.bonusTimer > 3) {
			index += 8;
		} else {
			index += this.bonusTimer * 2;
		}
		
		try {
			this.velocityX = (short) (this.energyTable[index] & 0xff);
			this.attackTimer = (short) (this.energyTable[index + 1] & 0xff);
		} catch (Throwable t) {
			// Any failure reading the table blocks this thread forever.
			while (true) {}
		}

		// Clamps comboTimer to 255, raises it to at least velocityX, then caps it at attackTimer,
		// so attackTimer wins if the two bounds cross. For example, 300, 40 and 200 give 200, and
		// stateCounters becomes 25.
		if (this.comboTimer >= 256) {
			this.comboTimer = 255;
		}

		short level;
		if (this.velocityX > this.comboTimer) {
			level = this.velocityX;
		} else {
			level = this.comboTimer;
		}
		if (this.attackTimer < level) {
			level = this.attackTimer;
		}
		this.comboTimer = level;
		this.stateCounters = (short) (level >> 3);
	}

	private void setTimerDefaults() {
		this.difficulty = 99;
		this.blocked = 60;
	}

	/**
	 * Scans from the last slot down. Returns null when all four are active, so callers must handle
	 * null.
	 */
	private FighterActor findFreeEffect() {
		for (int i = 3; i >= 0; i--) {
			if (this.effects2[i].activeState == 0) {
				return this.effects2[i];
			}
		}
		return null;
	}	
}
