import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {
    int tickCount = 0;
    int scrollY = 0;
    int[][] frameTable;
    int frameCount = 0;
    int keyState = 0;
    int counter = 0;
    int choice;
    int index = 0;
    int bonus = 0;
    Image backgroundImage;
    private byte[] backgroundData;
    byte bonusFlag;
    String statusText;
    String opponentName;
    int pauseTimer;
    int stepCounter;
    int tickCounter;
    int wipeCount;
    int countdown;
    int blinkTimer2;
    int activeSlot;
    int bonusCount;
    int activeFighter;
    int elapsedTicks;
    int fadeMode;
    short attackTimer;
    int bonusTimer;
    short bgmVolume;
    byte animPhaseA;
    byte activeSide;
    int comboCount;
    int difficulty;
    int bonusCount2;
    int bonusScore;
    int bestScore;
    byte animIndex3;
    byte aiDelay;
    byte aiTarget;
    int bonusScore2;
    int animIndex;
    int cursorDelay;
    int effectCount;
    int effectCountCopy;
    int cameraY;
    int boost;
    int healthBarMode;
    int bannerY;
    int guardCount;
    int hasTarget;
    int hitStunTimer;
    int facing3;
    int screenWidth;
    int screenHeight;
    String currentTitle = "";
    String currentSubtitle = "";
    int[] colorTable = new int[56];
    int[][] comboTable = new int[16][2];
    int[] buttonIds;
    int[] fontIds;
    int clampFighterToStage;
    int activeImage;
    int damageTaken;
    int blockCount;
    int comboCount2;
    int effectTargetB;
    int crouchCount;
    int dashCount;
    int moveId;
    int attackFlag;
    int playerSide;
    int moveIndex;
    int aiState;
    int[] fighterYPos = new int[13];
    Fighter player1 = new Fighter(this);
    Fighter player2 = new Fighter(this);
    Fighter activePlayer;
    SpriteFrame[][] frameSprites;
    SpriteFrame[] frameSets;
    SpriteFrame[] attackFrameRow;
    SpriteFrame[] cpuFrames;
    byte[][] paletteData;
    byte[][] palette5Colors;
    byte[][] paletteData2;
    SpriteFrame[][][] animations = new SpriteFrame[2][][];
    byte[][][] branchTable;
    SpriteFrame[][] animFrames2;
    String encodedTitle = "\ufffd\u0290M\ufffd\ufffd\ufffdc";
    boolean awaitingOption = false;
    boolean roundOver = false;
    String[] messages = null;
    int[] spriteIdsA;
    int[] spriteIdsB;
    int[] hitYs = new int[2];
    int cursorIndex;
    int lastFacing;
    int aiCounter;
    int[][] buttonRects = new int[][]{{0, 0, 48, 18}, {48, 0, 52, 18}, {0, 18, 52, 18}, {52, 18, 48, 18}, {0, 36, 52, 18}, {52, 36, 60, 18}};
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
    int[] channelVol = new int[6];
    int[] centerMenuIds = new int[6];
    int[] channelFlags = new int[6];
    byte jumpHeld;
    short bounceX;
    int[] imageFlags;
    int[] cellOwners;
    int charWidth;
    int beatCount;
    byte[] jarChunk;
    byte[] imgJarCache = null;
    boolean paused2 = false;
    int frameDelay = 0;
    int branchIndex = -1;
    byte[] jarCache = null;
    int beatTotal = 0;

    private void initLayout() {
        // Each row is {code, kind}. For example, {2, 2} sets boost to keyFlags[2] = 4096, {8, 4}
        // ORs keyFlags[8] = 4 into bonusScore2, and {4, 1} sets bannerY and guardCount directly.
        int[][] layout = new int[][]{{4, 1}, {2, 2}, {3, 3}, {8, 4}, {11, 5}, {14, 6}, {5, 8}, {15, 7}};
        this.loadKeyTable(layout);
    }

    private void loadKeyTable(int[][] table) {
        // These masks are rebuilt by OR in applyKeyFlag, so they must start at zero; otherwise
        // bits from a previous table would remain.
        facing3 = 0;
        hitStunTimer = 0;
        hasTarget = 0;
        cameraY = 0;
        effectCountCopy = 0;
        effectCount = 0;
        cursorDelay = 0;
        animIndex = 0;
        bonusScore2 = 0;
        // Row 15 is kept apart from the table rows: column 0 is always -1 and column 1 collects
        // the bits from entry kind 9 in applyKeyFlag.
        this.comboTable[15][0] = -1;
        this.comboTable[15][1] = 0;
        int index = 0;
        // The table may hold at most 15 rows. A 16th row would overwrite the reserved row 15, and
        // a 17th would run past comboTable.
        while (index < table.length) {
            this.comboTable[index][0] = table[index][0];
            this.comboTable[index][1] = table[index][1];
            // Codes 17 to 19 have no entry in the 17-element keyFlags array, so they must be
            // handled here and never reach the default branch. Code 4 is also handled here, so
            // applyKeyFlag never sees it.
            switch (table[index][0]) {
                case 4: {
                    bannerY = 8192;
                    guardCount = 16384;
                    break;
                }
                case 17: {
                    boost = 6;
                    break;
                }
                case 18: {
                    healthBarMode = 384;
                    break;
                }
                case 19: {
                    bannerY = 16;
                    guardCount = 32;
                    break;
                }
                default: {
                    this.applyKeyFlag(table[index]);
                }
            }
            ++index;
        }
        // clear the unused rows
        while (index < 15) {
            this.comboTable[index][0] = 0;
            this.comboTable[index][1] = 0;
            ++index;
        }
    }

    private void applyKeyFlag(int[] entry) {
        // Indexed by entry[0], which must be 0 to 16. Entry 4, 24576, is 8192 | 16384, so it sets
        // two bits at once.
        int[] keyFlags = new int[]{65536, 262144, 4096, 32768, 24576, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1024};
        // entry[1] chooses the target field, and a kind with no case is ignored. Kinds 2 and 3
        // assign, and the others OR into the target.
        switch (entry[1]) {
            case 2: {
                boost = keyFlags[entry[0]];
                break;
            }
            case 3: {
                healthBarMode = keyFlags[entry[0]];
                break;
            }
            case 4: {
                bonusScore2 |= keyFlags[entry[0]];
                // The copies are refreshed every time, so they always equal the accumulated mask.
                animIndex = cursorDelay = bonusScore2;
                break;
            }
            case 5: {
                effectCount |= keyFlags[entry[0]];
                effectCountCopy = cameraY = effectCount;
                break;
            }
            case 6: {
                hasTarget |= keyFlags[entry[0]];
                break;
            }
            case 7: {
                hitStunTimer |= keyFlags[entry[0]];
                break;
            }
            case 8: {
                facing3 |= keyFlags[entry[0]];
                break;
            }
            case 9: {
                bonusScore2 |= keyFlags[entry[0]];
                effectCount |= keyFlags[entry[0]];
                animIndex = cursorDelay = bonusScore2;
                effectCountCopy = cameraY = effectCount;
                // Kind 9 updates both the kind-4 and kind-5 masks and also records the bit in the
                // reserved row 15.
                this.comboTable[15][1] |= keyFlags[entry[0]];
            }
        }
    }

    private void updateIntro() {
        byte[][] unusedRows = new byte[2][];
        // This runs once: it empties currentTitle, so on later ticks the test fails until a new
        // title is set.
        if (!this.currentTitle.equals("")) {
            this.setCommandListener(null);
            this.currentTitle = "";
            this.currentSubtitle = "";
            this.awaitingOption = true;
            this.setOptionTexts(this.currentTitle, this.currentSubtitle);
        }
        switch (this.tickCounter) {
            case 0: {
                this.startWipe(1, this.screenWidth);
                this.scoreSnapshot = this.player1.score;
                this.iconIdC = this.colorTable[12];
                this.iconIdA = this.colorTable[52];
                this.comboLimit = this.colorTable[53];
                this.pendingAction = this.colorTable[54];
                this.hitCount = this.colorTable[55];
                this.bgmVolume = 0;
                this.animPhaseA = 0;
                this.player1.roundsWon = 0;
                this.player2.roundsWon = 0;
                this.cursorIndex = 0;
                int n4 = 0;
                // Counts the zero entries in the first 12 slots. Slot 12 of fighterYPos is not
                // looked at.
                for (int i = 0; i < 12; ++i) {
                    if (this.fighterYPos[i] != 0) continue;
                    ++n4;
                }
                this.tickCounter = 4;
                // State 1 is used only when the count plus one is a multiple of 3 below 12. For
                // example, 2 zeros give 3 and go to state 1, but 11 zeros give 12 and go to state
                // 4.
                if (n4 + 1 < 12 && (n4 + 1) % 3 == 0) {
                    this.tickCounter = 1;
                }
                SoundManager.lastSoundId = 1;
                break;
            }
            case 1: {
                SoundManager.releasePlayer(SoundManager.getSePlayer(0));
                this.resetGame();
                this.tickCounter = 4;
                break;
            }
            case 2: {
                this.addTextWithShadow(0, this.screenHeight / 2 - 8, 0xFFFFFF, 0, this.encodedTitle, 1);
                // lastFacing is a countdown that state 5 sets to 4. After it reaches 0 it is
                // reloaded with 30 and the state advances.
                if (--this.lastFacing != 0) break;
                this.cursorIndex = 0;
                this.resetGame();
                this.lastFacing = 30;
                this.advanceInput();
                ++this.tickCounter;
                break;
            }
            case 3: 
            case 4: {
                this.setSpriteFlags(this.activeImage, 8192);
                this.clearSpriteFlags(this.activeImage, 2);
                this.setSpriteScale(this.activeImage, 0, 100);
                this.setSpritePosition(this.activeImage, 0, 0);
                this.cursorIndex = 0;
                this.lastFacing = 0;
                this.aiCounter = 0;
                ++this.stepCounter;
                this.tickCounter = 0;
                break;
            }
            case 5: {
                this.addTextWithShadow(0, 80, 0xFFFFFF, 0, "\ufffd_\ufffdE\ufffd\ufffd\ufffd\ufffd\ufffd[\ufffdh\ufffd\u024e\ufffd\ufffds\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd", 1);
                this.addTextWithShadow(0, 100, 0xFFFFFF, 0, "\ufffd\ufffd\ufffdg\ufffd\ufffd\ufffdC\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd\ufffdH", 1);
                // 36864 is 4096 | 32768, so either bit toggles the cursor between 0 and 1.
                if (this.isJustPressed(36864) != 0) {
                    this.cursorIndex ^= 1;
                }
                SoundManager.drawMenuCursor(this.cursorIndex);
                if (this.isJustPressed(65536) == 0) break;
                this.clearSpriteFlags(this.spriteIdsB[14], 2);
                // Cursor 0 goes through the timed state 2, and cursor 1 goes straight to the reset
                // state 4.
                if (this.cursorIndex == 0) {
                    this.tickCounter = 2;
                    this.lastFacing = 4;
                    break;
                }
                this.tickCounter = 4;
            }
        }
    }

    private void updateSelect() {
        // Indexed by characterId 0 to 11. Player 1 gets flag 4 when the value is 1 and player 2
        // when it is 0, so the -1 entry sets it for neither.
        int[] unlockFlags = new int[]{1, 1, 1, 0, 0, 1, 1, 1, 1, -1, 0, 1};
        switch (this.tickCounter) {
            case 0: {
                if (!this.currentTitle.equals("")) {
                    this.setCommandListener(null);
                    this.currentTitle = "";
                    this.currentSubtitle = "";
                    this.awaitingOption = true;
                    this.setOptionTexts(this.currentTitle, this.currentSubtitle);
                }
                this.fightTimer = this.loadImageResource(26, "img_title.jar", 0, false);
                this.imageIdB = this.addSprite(this.fightTimer);
                // Offsets are given for a 240-unit screen and scaled, so on a 480-wide screen 48 *
                // 480 / 240 = 96.
                this.setSpritePosition(this.imageIdB, this.screenWidth / 2, this.screenHeight / 2 + 32 * this.screenHeight / 240 - 20);
                this.setSpriteSource(this.buttonIds[0], this.spriteIdsA[this.player2.characterId + 1], 0);
                this.setSpriteFlags(this.buttonIds[0], 2);
                this.setSpriteScale(this.buttonIds[0], 50, 50);
                this.setSpriteFlags(this.hitYs[0], 2);
                this.setSpriteFlags(this.hitYs[1], 2);
                this.setSpriteFlags(this.spriteIdsB[this.player1.characterId + 1], 2);
                this.setSpritePosition(this.spriteIdsB[this.player1.characterId + 1], 48 * this.screenWidth / 240, this.screenHeight - 68 * this.screenHeight / 240 + 6);
                this.setSpritePosition(this.buttonIds[0], this.screenWidth - 48 * this.screenWidth / 240, this.screenHeight - 68 * this.screenHeight / 240 + 6);
                if (unlockFlags[this.player1.characterId] == 1) {
                    this.setSpriteFlags(this.spriteIdsB[this.player1.characterId + 1], 4);
                }
                if (unlockFlags[this.player2.characterId] == 0) {
                    this.setSpriteFlags(this.buttonIds[0], 4);
                }
                this.setTextLayout(32, 0, 8);
                this.startWipe(1, 20);
                SoundManager.startSe(1, 1, 0);
                this.bonusFlag = 0;
                this.countdown = 80;
                ++this.tickCounter;
                this.animTicks = 0;
                System.gc();
                System.gc();
                System.gc();
                break;
            }
            case 1: {
                if (this.isJustPressed(65536) != 0) {
                    SoundManager.stopAll(0);
                    this.countdown = 0;
                }
                // Lasts 80 ticks, or ends at once when the 65536 key zeroes countdown; after that,
                // 61 more ticks pass before the state advances.
                if (--this.countdown > 0) break;
                ++this.animTicks;
                if (this.animTicks > 60) {
                    ++this.tickCounter;
                    this.counter = 0;
                }
                this.tickCount = 0;
                break;
            }
            case 2: {
                if (this.wipeCount == 0 && this.counter == 0) {
                    this.startWipe(2, 20);
                    ++this.wipeCount;
                }
                // Waits until beatCount is -1, which ends the wipe started just above.
                if (this.beatCount != -1) break;
                this.roundOver = true;
                this.tickCount = 0;
                // Stays in this state for three more ticks after the wipe ends. The early return
                // also skips the name text at the end of the method.
                if (this.counter < 3) {
                    ++this.counter;
                    return;
                }
                ++this.tickCounter;
                ++this.tickCount;
                break;
            }
            case 3: {
                this.clearSpriteFlags(this.hitYs[0], 2);
                this.clearSpriteFlags(this.hitYs[1], 2);
                this.clearSpriteFlags(this.spriteIdsB[this.player1.characterId + 1], 2);
                this.clearSpriteFlags(this.spriteIdsB[this.player1.characterId + 1], 4);
                this.clearSpriteFlags(this.buttonIds[0], 4);
                this.clearSpriteFlags(this.buttonIds[0], 2);
                // Clears the 2 bit on the font image itself, not on a sprite, before the image is
                // reused as a source below.
                this.imageFlags[this.fontIds[0]] = this.imageFlags[this.fontIds[0]] & 0xFFFFFFFD;
                this.setSpriteSource(this.buttonIds[0], this.fontIds[0], 0);
                // The jar buffers are dropped before releaseResources and gc so their memory can
                // be reclaimed before the stage loads.
                this.jarChunk = null;
                this.jarCache = null;
                this.imgJarCache = null;
                this.releaseResources();
                System.gc();
                ++this.tickCounter;
                ++this.tickCount;
                break;
            }
            case 4: {
                System.gc();
                this.branchIndex = -1;
                this.paused2 = false;
                this.frameDelay = 0;
                this.addSprite(this.loadImage(3));
                if (this.aiState < 7) {
                    this.heroRank = -1;
                    // Counts the 1 entries and starts from -1, so heroRank is zero-based and stays
                    // -1 when there are none. aiState 7 or more overrides the count.
                    for (int j = 0; j < 12; ++j) {
                        if (this.fighterYPos[j] != 1) continue;
                        ++this.heroRank;
                    }
                } else {
                    this.heroRank = this.aiState;
                }
                this.runSequence(12);
                ++this.tickCounter;
                ++this.tickCount;
                break;
            }
            case 5: {
                byte opponentId = this.player2.characterId;
                this.backgroundData = this.loadBackground(opponentId);
                this.clampFighterToStage = this.loadImageBytes(this.backgroundData);
                SoundManager.playBgm(opponentId);
                int[] values = this.colorTable;
                this.colorTable[6] = opponentId;
                values[4] = opponentId;
                // The length has to be read here, before backgroundData is set to null just below.
                this.colorTable[5] = this.backgroundData.length;
                this.backgroundData = null;
                System.gc();
                this.activeImage = this.addSprite(this.clampFighterToStage);
                this.setSpriteSource(this.activeImage, this.clampFighterToStage, 0);
                this.setSpriteFlags(this.activeImage, 8192);
                this.setSpriteScale(this.activeImage, 0, 100);
                this.setSpritePosition(this.activeImage, 0, 0);
                this.runSequence(13);
                Object previous = null;
                SoundManager.releasePlayer(SoundManager.getSePlayer(opponentId));
                Object next = null;
                System.gc();
                ++this.tickCounter;
                ++this.tickCount;
                break;
            }
            case 6: {
                this.loadFighterSprites();
                this.loadIconImages();
                this.damageTaken = this.loadImage(7);
                this.blockCount = this.loadImage(16);
                this.comboCount2 = this.loadImage(5);
                this.crouchCount = this.loadImage(14);
                this.effectTargetB = this.loadImage(11);
                this.setImageGrid(this.damageTaken, 18, 20);
                this.setImageGrid(this.blockCount, 18, 22);
                this.setImageGrid(this.comboCount2, 22, 24);
                this.setImageGrid(this.effectTargetB, 60, 24);
                this.setImageGrid(this.crouchCount, 60, 24);
                // These images are loaded only when a fighter uses that characterId. Otherwise the
                // fields keep their earlier values.
                if (this.player1.characterId == 7 || this.player2.characterId == 7) {
                    this.dashCount = this.loadImage(0);
                    this.setImageGrid(this.dashCount, 74, 52);
                }
                if (this.player1.characterId == 8 || this.player2.characterId == 8) {
                    this.moveId = this.loadImage(1);
                    this.setImageGrid(this.moveId, 74, 52);
                }
                if (this.player1.characterId == 2 || this.player2.characterId == 2) {
                    this.attackFlag = this.loadImage(2);
                    this.playerSide = this.loadImage(4);
                }
                ++this.tickCounter;
                ++this.tickCount;
                break;
            }
            case 7: {
                this.moveIndex = this.loadImage(13);
                this.spriteIdsA[13] = this.loadImageResource(4, "img_title.jar", 0, false);
                this.spriteIdsB[13] = this.addSprite(this.spriteIdsA[13]);
                this.setSpriteFlags(this.spriteIdsB[13], 4100);
                this.clearSpriteFlags(this.spriteIdsB[13], 2);
                this.spriteIdsA[14] = this.loadImageResource(4, "img_title.jar", 0, false);
                this.spriteIdsB[14] = this.addSprite(this.spriteIdsA[14]);
                this.setSpriteFlags(this.spriteIdsB[14], 4096);
                this.clearSpriteFlags(this.spriteIdsB[14], 2);
                System.gc();
                this.loadHitBoxes(this.player1.characterId, 0, 0);
                this.loadHitBoxes(this.player2.characterId, 1, 0);
                this.setSpriteFlags(this.activeImage, 2);
                this.player1.extraSpriteId = (short)this.addSprite(this.moveIndex);
                this.setSpriteFlags(this.player1.extraSpriteId, 8192);
                this.setSpriteScale(this.player1.extraSpriteId, 50, 100);
                this.player2.extraSpriteId = (short)this.addSprite(this.moveIndex);
                this.setSpriteFlags(this.player2.extraSpriteId, 8192);
                this.setSpriteScale(this.player2.extraSpriteId, 50, 100);
                ++this.tickCounter;
                ++this.tickCount;
                this.wipeCount = 0;
                // States 7 and 8 return, so the name text below is not drawn on these ticks.
                return;
            }
            case 8: {
                this.wipeCount = 0;
                this.tickCounter = 0;
                ++this.stepCounter;
                this.counter = 0;
                this.beatTotal = 0;
                return;
            }
        }
        // The text is placed around x = 48 using a quarter of charWidth per character. For
        // example, charWidth 8 and 6 characters give 48 - 12 = 36.
        this.addText(48 - this.charWidth * this.statusText.length() / 4, 48, 0xFFFFFF, this.statusText, 0);
        this.addText(this.screenWidth - 48 - this.charWidth * this.opponentName.length() / 4, 48, 0xFFFFFF, this.opponentName, 0);
    }

    private void updateResults() {
        Fighter winner = null;
        if (this.activeSide == 0 && this.player1.characterId == 7) {
            winner = this.player1;
        }
        if (this.activeSide == 1 && this.player2.characterId == 7) {
            winner = this.player2;
        }
        if (winner != null) {
            // One 32-step cycle sums to zero, so after 32 ticks posX is back where it started.
            int[] swing = new int[]{224, 219, 206, 186, 158, 124, 85, 43, 0, -43, -85, -124, -158, -186, -206, -219, -224, -219, -206, -186, -158, -124, -85, -43, 0, 43, 85, 124, 158, 186, 206, 219};
            byte phase = winner.swingPhase;
            winner.swingPhase = (byte)(winner.swingPhase + 1);
            // The phase is masked to 0 to 31 so it stays inside swing. The value read is the one
            // from before the increment.
            winner.swingPhase = (byte)(winner.swingPhase & 0x1F);
            int step = swing[phase];
            // posX has 8 fraction bits, so an offset of 224 moves the fighter by 224 * 256 units.
            winner.posX += step << 8;
            this.drawFighter(winner);
        }
        this.updateScene();
        this.setSpriteFlags(this.activeImage, 2);
        int baseY = 100;
        int rowY = 58;
        // For a 240-wide screen these are 18 and 220.
        int leftX = 18 * this.screenWidth / 240;
        int rightX = 220 * this.screenWidth / 240;
        switch (this.tickCounter) {
            case 0: {
                if (!this.currentTitle.equals("")) {
                    this.setCommandListener(null);
                    this.currentTitle = "";
                    this.currentSubtitle = "";
                    this.awaitingOption = true;
                    this.setOptionTexts(this.currentTitle, this.currentSubtitle);
                }
                if (this.player1.roundsWon >= 1) {
                    this.setSpriteFlags(this.buttonIds[1], 2);
                    this.setSpritePosition(this.buttonIds[1], leftX, rowY);
                }
                if (this.player2.roundsWon >= 1) {
                    this.setSpritePosition(this.buttonIds[3], rightX, rowY);
                    this.setSpriteFlags(this.buttonIds[3], 2);
                }
                int slot;
                // Slot 4 is {0, 36, 52, 18} and slot 5 is {52, 36, 60, 18} in buttonRects. The
                // four values are passed in order to setSpriteRect.
                if (this.animPhaseA == 1) {
                    slot = 4;
                    this.setSpriteFlags(this.buttonIds[1], 2);
                    this.setSpritePosition(this.buttonIds[1], leftX, rowY);
                    if (this.player1.roundsWon == 2) {
                        this.setSpriteFlags(this.buttonIds[2], 2);
                        this.setSpritePosition(this.buttonIds[2], leftX + 16 * this.screenWidth / 240, rowY);
                    }
                } else {
                    slot = 5;
                    this.setSpriteFlags(this.buttonIds[3], 2);
                    this.setSpritePosition(this.buttonIds[3], rightX, rowY);
                    if (this.player2.roundsWon == 2) {
                        this.setSpriteFlags(this.buttonIds[4], 2);
                        this.setSpritePosition(this.buttonIds[4], rightX - 16 * this.screenWidth / 240, rowY);
                    }
                }
                this.cellOwners[this.buttonIds[7]] = 2;
                this.setSpriteRect(this.buttonIds[7], this.buttonRects[slot][0], this.buttonRects[slot][1], this.buttonRects[slot][2], this.buttonRects[slot][3]);
                this.setSpritePosition(this.buttonIds[7], 120, 120);
                this.setSpriteFlags(this.buttonIds[7], 2);
                SoundManager.stopAll(0);
                // Points must be added to bounceX here, before commitScore runs in state 1.
                this.awardPoints();
                this.countdown = 70;
                ++this.tickCounter;
                SoundManager.stopSound();
                if (this.animPhaseA == 1) {
                    SoundManager.startSe(1, 17, 0);
                    break;
                }
                SoundManager.startSe(1, 18, 0);
                break;
            }
            case 1: {
                // countdown is positive on entry. Because the test is != 0, entering at 0 would
                // decrement past zero instead of stopping.
                if (--this.countdown != 0) {
                    return;
                }
                this.clearSpriteFlags(this.buttonIds[7], 2);
                this.commitScore();
                this.countdown = 100;
                ++this.tickCounter;
                for (int i = 0; i < 6; ++i) {
                    this.channelVol[i] = -1;
                    this.centerMenuIds[i] = -1;
                    this.channelFlags[i] = -1;
                }
                // The -1 fill means the digit arrays hold no sprite ids when the active side is
                // not 1.
                if (this.animPhaseA == 1) {
                    this.drawNumber(this.channelVol, this.bonusCount2, this.screenWidth - 42 * this.screenWidth / 240, baseY - 6);
                    this.drawNumber(this.centerMenuIds, this.bonusScore, this.screenWidth - 42 * this.screenWidth / 240, baseY + 30 - 6);
                    this.drawNumber(this.channelFlags, this.bestScore, this.screenWidth - 42 * this.screenWidth / 240, baseY + 60 - 6);
                }
            }
            case 2: {
                if (this.animPhaseA == 1) {
                    // baseY is reset to 100 on each call, so the += 4 always gives 104. messages
                    // must hold at least 132 entries.
                    this.addTextWithShadow(32, baseY += 4, 0xFFFFFF, 17578, this.messages[128], 3);
                    if (this.aiDelay == 0) {
                        this.addTextWithShadow(32, baseY + 30, 0xFFFFFF, 17578, this.messages[129], 0);
                    } else {
                        this.addTextWithShadow(32, baseY + 30, 0xFFFFFF, 17578, this.messages[130], 0);
                    }
                    this.addTextWithShadow(32, baseY + 60, 0xFFFFFF, 17578, this.messages[131], 0);
                }
                if (--this.countdown != 0) {
                    return;
                }
                for (int i = 0; i < 6; ++i) {
                    this.drawSprite(this.channelVol[i]);
                    this.drawSprite(this.centerMenuIds[i]);
                    this.drawSprite(this.channelFlags[i]);
                }
                this.tickCounter = 0;
                ++this.stepCounter;
                return;
            }
        }
    }

    // Builds six digit sprites for value, right-aligned at x; leading zeros are hidden.
    private void drawNumber(int[] ids, int value, int x, int y) {
        int rest = value;
        for (int i = 0; i < 6; ++i) {
            ids[i] = this.addSprite(this.fontIds[3]);
            this.cellOwners[ids[i]] = 2;
            this.setSpritePosition(ids[i], x - i * 14, y);
            this.setSpriteFrameIndex(ids[i], rest % 10);
            this.setSpriteFlags(ids[i], 2);
            // An inner zero stays visible because rest is tested before it is divided. For value
            // 0, only the first digit shows.
            if (rest == 0 && i > 0) {
                this.clearSpriteFlags(ids[i], 2);
            }
            if (rest > 0) {
                this.setSpriteFlags(ids[i], 2);
            }
            rest /= 10;
        }
    }

    private void awardPoints() {
        if (this.animPhaseA == 0) {
            return;
        }
        this.awardBaseScore();
        this.awardBonusScore();
    }

    private void awardBaseScore() {
        int zeroValue = 0;
        // The flag bit is set even when the method returns early below.
        this.jumpHeld = (byte)(this.jumpHeld | 1);
        this.comboCount = this.difficulty;
        if (this.comboCount == 0) {
            return;
        }
        if (this.animIndex3 != 0) {
            return;
        }
        short s = (short)(difficulty % 10);
        // The displayed value is 100 times the count, while bounceX collects the raw count.
        this.bonusCount2 = this.comboCount;
        this.bonusCount2 *= 100;
        this.bounceX += (short)this.comboCount;
    }

    private void awardBonusScore() {
        int zeroValue = 0;
        this.jumpHeld = (byte)(this.jumpHeld | 2);
        Fighter fighter = this.activeSide == 0 ? this.player1 : this.player2;
        if (fighter.finishValue == 0) {
            return;
        }
        // Values below 144 are used as they are. From 144 upward the amount depends on the
        // opponent: 300 below id 8, 800 at id 8, and 500 above.
        if (fighter.finishValue < 144) {
            this.comboCount = fighter.finishValue;
        } else {
            short opponentId = (short)fighter.opponent.characterId;
            if (opponentId < 8) {
                this.comboCount = 300;
            } else if (opponentId == 8) {
                this.comboCount = 800;
            } else {
                this.comboCount = 500;
            }
            if (this.aiTarget != 0) {
                this.comboCount = 150;
            }
            // aiDelay 1 makes the results screen show messages[130] instead of messages[129].
            this.aiDelay = 1;
        }
        if (this.comboCount / 10 != 0) {
            short tens = (short)(this.comboCount / 10 % 10);
        }
        short units = (short)(this.comboCount % 10);
        this.bonusScore = this.comboCount;
        this.bonusScore *= 100;
        this.bounceX += (short)this.comboCount;
    }

    private void commitScore() {
        // The total is paid out times 100. For example, 3 from awardBaseScore plus 800 gives
        // bounceX 803, which adds 80300 to the active side's score.
        this.comboCount = this.bounceX;
        this.bestScore = this.bounceX;
        this.bestScore *= 100;
        if (this.activeSide == 0) {
            player1.score += this.bounceX * 100;
        } else {
            player2.score += this.bounceX * 100;
        }
        this.comboCount = 0;
        // Clearing bounceX here means the next round starts from zero.
        this.bounceX = 0;
    }

    private void finishRound() {
        this.setTextLayout(32, 0, 8);
        this.updateScene();
        // The wipe is started only on the first tick. After that the method waits for beatCount to
        // reach -1.
        if (tickCounter == 0) {
            this.startWipe(2, 20);
            ++this.tickCounter;
        }
        if (this.beatCount != -1) {
            return;
        }
        // Two rounds won ends the match and jumps to step 9.
        if (this.player1.roundsWon == 2 || this.player2.roundsWon == 2) {
            if (this.player1.roundsWon == 2) {
                ++this.bonusTimer;
                // bonusTimer is counted only for player 1's match wins and is capped at 15.
                if (this.bonusTimer >= 16) {
                    this.bonusTimer = 15;
                }
            }
            this.stepCounter = 9;
        } else {
            ++this.stepCounter;
        }
        this.tickCounter = 0;
    }

    private void startRound() {
        this.setTimerDefaults();
        // The timers are reset before stepping back to step 3.
        this.stepCounter = 3;
    }
}
