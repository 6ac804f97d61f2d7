import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    int loadProgress = 0;
    int paintState = 0;
    int pauseRequested;
    int[][] frameTable;
    int[][] tileMapB;
    int textPageStart = 0;
    boolean intervalPause = false;
    byte[][] tileData;
    int counter = 0;
    int index = 0;
    int drawCounter = 0;
    int paintCount = 0;
    int skipCounter = 0;
    int timer = 0;
    Graphics graphics;
    byte pauseMessageShown;
    int gameState;
    int menuState;
    int menuStep;
    int cursor;
    int selection;
    int difficulty2;
    int offsetX;
    int offsetY;
    int level;
    int tickCount;
    int score;
    int roundNumber;
    int stageIndex;
    int phase;
    int step;
    int delay;
    int limit;
    int mode;
    int position;
    int speed;
    int total;
    int count;
    int screenWidth;
    int screenHeight;
    String optionText1 = "";
    String optionText2 = "";
    FighterState player1 = new FighterState(this);
    FighterState player2 = new FighterState(this);
    FighterState activePlayer;
    FighterState otherPlayer;
    byte[][] childPool;
    byte[][][] commandBranches;
    byte[] frameData2;
    byte screenMode = 0;
    byte[][] frameRows1;
    byte[][] animData3;
    short[][][] attackFrames;
    short[][][] attackFramesAlt;
    FrameAnimator[][] frameSprites1;
    FrameAnimator[][] frameSprites2;
    FrameAnimator[] frameSets;
    FrameAnimator[] attackFrameRow;
    FrameAnimator[] cpuFrames;
    byte[][] stageDataA;
    byte[][] stageDataB;
    byte[][] stageDataC;
    byte[][] stageDataD;
    byte[][] stageDataE;
    byte[][] stageDataF;
    byte[][] stageDataG;
    byte[][] stageDataH;
    byte[][] stageDataI;
    byte[][] stageDataJ;
    byte[][] stageDataK;
    byte[][] stageDataL;
    FrameAnimator[][][] animations = new FrameAnimator[2][][];
    int[] frameTimes;
    byte[][] miscBytes;
    byte[][][] animData2;
    int[] hitBoxes;
    int[] effectIds;
    int[] hitTable;
    int[] moveIds;
    byte[][] hitBoxes2;
    byte[][][] branchTable;
    short[] bgOffsets;
    FrameAnimator[][] frameSprites;
    FrameAnimator[][] attackFrames2;
    FrameAnimator[][] frameListsC;
    FrameAnimator[][] comboTables = new FrameAnimator[5][];
    byte[][] cellBytes;
    byte[] blobBytes;
    short[][] frameOffsets;
    byte[][] bodyFrames;
    byte[][][] bodyAnims;
    byte[][] flagBytes;
    byte[][][] flagLayers;
    NewFighter midlet;
    String[] fighterNames = {"RYU", "EDMOND HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI",
        "ZANGIEF", "DHALSIM", "RYU/KEN", "M.BISON", "SAGAT", "BALROG", "VEGA"};
    boolean gameFlag;
    boolean awaitingOption = false;
    boolean hasHelpText = false;
    String[] bannerText = {"", ""};
    /**
     * This is the monospace, plain, small system font.
     */
    Font fontLarge = Font.getFont(32, 0, 8);
    boolean roundOver = false;
    boolean loadedFlag = false;
    boolean errorFlag = false;
    int dialogCounter = 0;
    boolean inSubScreen = false;
    String[] messages = null;
    short[][][] animFrames3;
    boolean jarLoaded;
    int[] drawOrderFlags;
    int boxCount;
    int[] rectX;
    int[] rectY;
    int[] rectWidth;
    int[] rectHeight;
    int[] rectColor;
    int beatTotal = 0;


    /**
     * Builds the per-fighter tables for activePlayer. fighter indexes the 12-entry count tables,
     * so it must be 0 to 11. The player's byteField128 picks the slot. 0 fills stageDataA to F,
     * frameRows1, attackFrames and frameSprites1; any other value fills stageDataG to L,
     * animData3, attackFramesAlt and frameSprites2.
     */
    private void loadFighterData2(int fighter) {
        final int[] spriteCounts = {43, 33, 32, 45, 44, 47, 41, 42, 44, 40, 41, 40};
        final int[] rowCounts = {2, 3, 1, 4, 2, 2, 12, 2, 1, 1, 1, 3};
        final int[] flagCounts = {45, 38, 33, 38, 45, 38, 32, 40, 9, 11, 14, 11};
        final int[] colorCounts = {29, 25, 21, 24, 29, 27, 18, 16, 10, 10, 10, 9};
        final int[] paletteCounts = {26, 24, 20, 20, 26, 28, 17, 12, 9, 9, 6, 12};
        final int[] bandCounts = {2, 2, 3, 3, 2, 2, 2, 2, 3, 4, 3, 4};
        final int[] dataCounts = {48, 60, 49, 40, 48, 63, 40, 38, 18, 22, 20, 11};
        final int[] miscCounts = {6, 6, 6, 4, 6, 4, 5, 7, 6, 4, 4, 4};
        FighterState player = this.activePlayer;
        // Data ids come in blocks of 12, one per fighter: byte data at 3843 to 3854, int data at
        // 3855 to 3866.
        player.byteArray01 = loadJarData(3843 + fighter);
        player.intArray01 = loadIntData(3855 + fighter);
        player.shortField01 = (short)addSprite(player.shortArray01[2]);
        setSpriteFlags((int)player.shortField01, 8192);
        setSpriteScale(player.shortField01, 50, 100);
        // The same array object is stored in the slot field below, so entries put into
        // frameSprites also appear through attackFrames2 or frameListsC.
        frameSprites = new FrameAnimator[spriteCounts[fighter]][];
        if (player.byteField128 == 0) {
            attackFrames2 = frameSprites;
        } else {
            frameListsC = frameSprites;
        }
        // Only fighters 0, 3, 4, 7 and 9 load combo tables here. The second switch at the end must
        // use the same comboTables indices per fighter.
        switch (fighter) {
            case 0: {
                loadComboTable(player.byteField128, 0);
                initLevel();
                break;
            }
            case 3: {
                loadComboTable(player.byteField128, 3);
                initPhaseB();
                break;
            }
            case 4: {
                loadComboTable(player.byteField128, 0);
                initPhaseA();
                break;
            }
            case 1: {
                initLeftMoves();
                break;
            }
            case 2: {
                initRightMoves();
                break;
            }
            case 5: {
                resetPosition();
                break;
            }
            case 6: {
                resetRoundState();
                break;
            }
            case 7: {
                loadComboTable(player.byteField128, 1);
                loadComboTable(player.byteField128, 2);
                resetHitboxes();
                break;
            }
            case 8: {
                drawHealthBars();
                break;
            }
            case 9: {
                loadComboTable(player.byteField128, 4);
                resetAttackState2();
                break;
            }
            case 10: {
                resetDefense();
                break;
            }
            case 11: {
                initSprites();
                break;
            }
        }
        // Split the flat loaded tables into fixed-size rows for this player
        int rowTotal = rowCounts[fighter];
        // Each row is sized to an equal share of blobBytes, but only its first four bytes are
        // filled, from consecutive 4-byte groups. blobBytes must hold at least 4 bytes per row:
        // fighter 6, with 12 rows, needs 48.
        byte[][] frameRows = new byte[rowTotal][];
        for (int row = 0; row < rowTotal; ++row) {
            frameRows[row] = new byte[blobBytes.length / rowTotal];
            for (int col = 0; col < 4; ++col) {
                frameRows[row][col] = blobBytes[row * 4 + col];
            }
        }
        if (player.byteField128 == 0) {
            frameRows1 = frameRows;
        } else {
            animData3 = frameRows;
        }
        short[][][] offsetRows = new short[12][][];
        for (int row = 0; row < 12; ++row) {
            // frameOffsets must have 12 rows. Each row is cut into groups of 4, and values past
            // the last full group are dropped: a length of 10 gives 2 groups.
            offsetRows[row] = new short[frameOffsets[row].length / 4][4];
            for (int part = 0; part < frameOffsets[row].length / 4; ++part) {
                for (int col = 0; col < 4; ++col) {
                    offsetRows[row][part][col] = frameOffsets[row][part * 4 + col];
                }
            }
        }
        if (player.byteField128 == 0) {
            attackFrames = offsetRows;
        } else {
            attackFramesAlt = offsetRows;
        }
        if (player.byteField128 == 0) {
            frameSprites1 = attackFrames2;
        } else {
            frameSprites2 = frameListsC;
        }
        // cellBytes[0] to cellBytes[5] are read as packed rows of 4 bytes, except cellBytes[4],
        // which uses 12. Fighter 0 needs at least 180 bytes in cellBytes[0] and 576 in
        // cellBytes[4].
        int flagTotal = flagCounts[fighter];
        byte[][] stageRowsA = new byte[flagTotal][];
        for (int row = 0; row < flagTotal; ++row) {
            stageRowsA[row] = new byte[4];
            for (int col = 0; col < 4; ++col) {
                stageRowsA[row][col] = cellBytes[0][row * 4 + col];
            }
        }
        if (player.byteField128 == 0) {
            stageDataA = stageRowsA;
        } else {
            stageDataG = stageRowsA;
        }
        int colorTotal = colorCounts[fighter];
        byte[][] stageRowsB = new byte[colorTotal][];
        for (int row = 0; row < colorTotal; ++row) {
            stageRowsB[row] = new byte[4];
            for (int col = 0; col < 4; ++col) {
                stageRowsB[row][col] = cellBytes[1][row * 4 + col];
            }
        }
        if (player.byteField128 == 0) {
            stageDataB = stageRowsB;
        } else {
            stageDataH = stageRowsB;
        }
        int paletteTotal = paletteCounts[fighter];
        byte[][] stageRowsC = new byte[paletteTotal][];
        for (int row = 0; row < paletteTotal; ++row) {
            stageRowsC[row] = new byte[4];
            for (int col = 0; col < 4; ++col) {
                stageRowsC[row][col] = cellBytes[2][row * 4 + col];
            }
        }
        if (player.byteField128 == 0) {
            stageDataC = stageRowsC;
        } else {
            stageDataI = stageRowsC;
        }
        int bandTotal = bandCounts[fighter];
        byte[][] stageRowsD = new byte[bandTotal][];
        for (int row = 0; row < bandTotal; ++row) {
            stageRowsD[row] = new byte[4];
            for (int col = 0; col < 4; ++col) {
                stageRowsD[row][col] = cellBytes[3][row * 4 + col];
            }
        }
        if (player.byteField128 == 0) {
            stageDataD = stageRowsD;
        } else {
            stageDataJ = stageRowsD;
        }
        int dataTotal = dataCounts[fighter];
        byte[][] stageRowsE = new byte[dataTotal][0];
        for (int row = 0; row < dataTotal; ++row) {
            stageRowsE[row] = new byte[12];
            for (int col = 0; col < 12; ++col) {
                stageRowsE[row][col] = cellBytes[4][row * 12 + col];
            }
        }
        if (player.byteField128 == 0) {
            stageDataE = stageRowsE;
        } else {
            stageDataK = stageRowsE;
        }
        int miscTotal = miscCounts[fighter];
        byte[][] stageRowsF = new byte[miscTotal][];
        for (int row = 0; row < miscTotal; ++row) {
            stageRowsF[row] = new byte[4];
            for (int col = 0; col < 4; ++col) {
                stageRowsF[row][col] = cellBytes[5][row * 4 + col];
            }
        }
        if (player.byteField128 == 0) {
            stageDataF = stageRowsF;
        } else {
            stageDataL = stageRowsF;
        }
        // For fighters with no combo tables, this slot of animations is left as it was.
        switch (fighter) {
            case 0: {
                animations[player.byteField128] = new FrameAnimator[2][];
                animations[player.byteField128][0] = comboTables[0];
                break;
            }
            case 3: {
                animations[player.byteField128] = new FrameAnimator[2][];
                animations[player.byteField128][0] = comboTables[3];
                break;
            }
            case 4: {
                animations[player.byteField128] = new FrameAnimator[2][];
                animations[player.byteField128][0] = comboTables[0];
                break;
            }
            case 7: {
                animations[player.byteField128] = new FrameAnimator[2][];
                animations[player.byteField128][0] = comboTables[1];
                animations[player.byteField128][1] = comboTables[2];
                break;
            }
            case 9: {
                animations[player.byteField128] = new FrameAnimator[2][];
                animations[player.byteField128][0] = comboTables[4];
                break;
            }
        }
    }


    /**
     * Releases player 1's loaded data. blobBytes, frameOffsets, cellBytes, animFrames3,
     * frameSprites, frameSets, attackFrameRow and cpuFrames are also cleared by clearPlayer2Data.
     * Clearing either player drops them.
     */
    private void clearPlayer1Data() {
        FighterState player1 = this.player1;
        drawSprite((int)player1.shortField01);
        drawSprite((int)player1.shortField02);
        // The ids are passed on before being reset to -1, so this order must stay.
        player1.shortField01 = -1;
        player1.shortField02 = -1;
        drawEffect(player1.shortArray01[0]);
        drawEffect(player1.shortArray01[1]);
        drawEffect(player1.shortArray01[2]);
        this.blobBytes = null;
        this.frameOffsets = null;
        this.cellBytes = null;
        this.animFrames3 = null;
        this.frameSprites = null;
        this.frameSprites1 = null;
        this.attackFrames2 = null;
        this.frameRows1 = null;
        this.attackFrames = null;
        this.stageDataA = null;
        this.stageDataB = null;
        this.stageDataC = null;
        this.stageDataD = null;
        this.stageDataE = null;
        this.stageDataF = null;
        player1.byteGrid01 = null;
        player1.byteGrid02 = null;
        player1.byteGrid03 = null;
        player1.byteGrid04 = null;
        player1.byteGrid05 = null;
        player1.byteGrid06 = null;
        player1.byteGrid07 = null;
        player1.byteGrid08 = null;
        player1.byteGrid09 = null;
        player1.byteGrid10 = null;
        player1.byteGrid11 = null;
        player1.byteGrid12 = null;
        player1.frameAnimator.frames = null;
        player1.byteField05 = 0;
        player1.byteField06 = 0;
        player1.byteField07 = 0;
        player1.byteField08 = 0;
        player1.byteField73 = 0;
        player1.intField01 = 0;
        this.frameSets = null;
        this.attackFrameRow = null;
        this.cpuFrames = null;
    }


    /**
     * Beyond player 2's own slot fields, this also clears the body, flag, hit-box, branch, timing
     * and command tables that clearPlayer1Data leaves alone.
     */
    private void clearPlayer2Data() {
        FighterState player2 = this.player2;
        drawSprite((int)player2.shortField01);
        drawSprite((int)player2.shortField02);
        player2.shortField01 = -1;
        player2.shortField02 = -1;
        drawEffect(player2.shortArray01[0]);
        drawEffect(player2.shortArray01[1]);
        drawEffect(player2.shortArray01[2]);
        this.blobBytes = null;
        this.frameOffsets = null;
        this.cellBytes = null;
        this.animFrames3 = null;
        this.frameSprites = null;
        this.frameSprites2 = null;
        this.frameListsC = null;
        this.animData3 = null;
        this.attackFramesAlt = null;
        this.stageDataG = null;
        this.stageDataH = null;
        this.stageDataI = null;
        this.stageDataJ = null;
        this.stageDataK = null;
        this.stageDataL = null;
        player2.byteGrid01 = null;
        player2.byteGrid02 = null;
        player2.byteGrid03 = null;
        player2.byteGrid04 = null;
        player2.byteGrid05 = null;
        player2.byteGrid06 = null;
        player2.byteGrid07 = null;
        player2.byteGrid08 = null;
        player2.byteGrid09 = null;
        player2.byteGrid10 = null;
        player2.byteGrid11 = null;
        player2.byteGrid12 = null;
        this.bodyFrames = null;
        this.bodyAnims = null;
        this.flagBytes = null;
        this.flagLayers = null;
        this.miscBytes = null;
        this.animData2 = null;
        this.hitBoxes2 = null;
        this.branchTable = null;
        this.frameTimes = null;
        this.hitBoxes = null;
        this.effectIds = null;
        this.hitTable = null;
        this.moveIds = null;
        this.bgOffsets = null;
        this.frameSets = null;
        this.attackFrameRow = null;
        this.cpuFrames = null;
        this.childPool = null;
        this.commandBranches = null;
        this.frameData2 = null;
        player2.hitBoxData = null;
        player2.frameListsB = null;
        player2.stageDataM = null;
        player2.tileMapC = null;
        player2.byteGrid13 = null;
        player2.frameAnimator.frames = null;
        player2.byteField05 = 0;
        player2.byteField06 = 0;
        player2.byteField07 = 0;
        player2.byteField08 = 0;
        player2.byteField73 = 0;
        player2.intField01 = 0;
        player2.byteField72 = 0;
        player2.byteField61 = 0;
        player2.byteField129 = 0;
    }

    /**
     * Has the same effect as hideNotify.
     */
    public void advanceInputWrapper() {
        if (!this.errorFlag && !this.roundOver) {
            this.paintState = 2;
            SoundManager.stopAll(0);
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen. Unless the error or round-over
     * screen is showing, it marks a pause for the next paint and stops all sound.
     */
    public void hideNotify() {
        if (!this.errorFlag && !this.roundOver) {
            this.paintState = 2;
            SoundManager.stopAll(0);
        }
    }

    public void showNotify() {
    }

    /**
     * One call runs the game update as well as the drawing. Being synchronized, it cannot overlap
     * other synchronized methods of this object.
     */
    public synchronized void paint(Graphics g) {
        this.graphics = g;
        // paintState 2 is consumed here and reset to 0 below, so the update runs in this same
        // call.
        if (this.paintState == 2 || this.pauseRequested != 0) {
            // Before menuStep 5 the request is held in pauseRequested, so it carries over until
            // the options step.
            if (this.menuState == 2 && this.menuStep < 5) {
                this.pauseRequested = 1;
            }
            // pauseMessageShown makes this one-shot: the option text from messages[5] is set up
            // only once.
            if (this.menuState == 2 && this.menuStep == 5 && this.pauseMessageShown == 0) {
                this.pauseRequested = 0;
                this.pauseMessageShown = 1;
                this.screenMode = 3;
                SoundManager.lastSoundId = 1;
                this.beatTotal = 0;
                this.setTextLayout(32, 0, 8);
                this.setCommandListener(null);
                this.optionText1 = this.messages[5];
                this.optionText2 = "";
                this.awaitingOption = true;
                this.setOptionTexts(this.optionText1, this.optionText2);
            }
            this.paintState = 0;
        }
        if (this.paintState == 0) {
            this.paintCount++;
            // States 990 and above, such as 998 and 999, skip the timer, input and camera updates
            // and the frame skip.
            if (this.gameState < 990) {
                this.tickCount++;
                this.updateTimers();
                this.advanceInput();
                this.collectInput(this.player1);
                this.updateCamera();
            }
            this.clearTexts();
            switch (this.gameState) {
                case 0:
                    this.advanceLoad();
                    break;
                case 1:
                    this.inSubScreen = true;
                    switch (this.menuState) {
                        case 0:
                            SoundManager.runFrame();
                            break;
                        case 1:
                            this.resetTimer();
                            break;
                        case 2:
                            this.graphics = g;
                            switch (this.menuStep) {
                                case 0:
                                    ++this.menuStep;
                                    break;
                                case 1:
                                    this.updateIntro();
                                    break;
                                case 2:
                                    this.updateSelect();
                                    break;
                                case 3:
                                    this.runLoadStep();
                                    break;
                                case 4:
                                    this.runTitleScreen();
                                    break;
                                case 5:
                                    this.runOptionsScreen();
                                    break;
                                case 6:
                                    this.updateResults();
                                    break;
                                case 7:
                                    this.finishRound();
                                    break;
                                case 8:
                                    this.startRound();
                                    break;
                                case 9:
                                    this.runRoundIntro();
                            }
                            break;
                        case 3:
                            this.runVictoryScreen();
                            break;
                        case 4:
                            this.runSelectScreen();
                            break;
                        case 5:
                            this.runSplashScreen();
                            break;
                        case 6:
                            this.handleMainMenu();
                            break;
                        case 7:
                            this.handleOptionsMenu();
                            break;
                        case 8:
                            this.handleExitKey();
                            break;
                        case 9:
                            this.openPortal();
                    }
                    this.inSubScreen = false;
                    break;
                // States 100 and 998 paint on their own and return before the frame skip and the
                // overlays.
                case 100:
                    this.paintMenu(g);
                    return;
                case 998:
                    this.paintSplash(g);
                    return;
                case 999:
                    SoundManager.advanceState(g);
                    break;
            }
            // Below state 990 only every third call goes on to draw
            if (this.gameState < 990) {
                // The logic above still runs on every call; only drawing is skipped. A counter of
                // 0 or 1 is bumped and the call returns; a counter of 2 is reset and drawing goes
                // ahead.
                if (this.skipCounter > 1) {
                    this.skipCounter = 0;
                } else {
                    ++this.skipCounter;
                    return;
                }
            }
            // Any Throwable raised while drawing is dropped, and the overlays below are still
            // painted.
            try {
                // loadedFlag is set while drawing and cleared on each return path below, so the
                // block runs again on the next drawn call.
                if (!this.loadedFlag) {
                    this.drawCounter = 0;
                    this.loadedFlag = true;
                    if (g == null) {
                        this.loadedFlag = false;
                        return;
                    }
                    if (this.graphics == null) {
                        this.loadedFlag = false;
                        this.graphics = g;
                        return;
                    }
                    if (this.roundOver) {
                        this.beatTotal = 0;
                        // The command texts are cleared only when both are non-empty.
                        if (!this.optionText1.equals("") && !this.optionText2.equals("")) {
                            this.setCommandListener(null);
                            this.optionText1 = "";
                            this.optionText2 = "";
                            this.awaitingOption = true;
                            this.setOptionTexts(this.optionText1, this.optionText2);
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(16777215);
                        if (this.messages != null && this.tileData != null) {
                            this.drawText(g, this.messages[292], 120, 88 * this.screenHeight / 240, 17, 16777215, 0);
                        }
                        g.setColor(11184895);
                        // Example: a loadProgress of 3 gives 600 / 7 = 85 pixels. From 7 on, the
                        // bar is full at 200.
                        int barWidth = 200 * this.loadProgress / 7;
                        if (7 <= this.loadProgress) {
                            barWidth = 200;
                        }
                        // The y position is scaled from a 240-pixel layout, so on a 320-pixel
                        // screen the bar sits at 160. The x position stays 20 here.
                        g.fillRect(20, 120 * this.screenHeight / 240, barWidth * 240 / 240, 16);
                        g.setColor(16777215);
                        g.drawRect(20, 120 * this.screenHeight / 240, 200, 16);
                        this.loadedFlag = false;
                        this.drawCounter = 0;
                        this.clearTexts();
                        return;
                    }
                    if (this.errorFlag) {
                        this.beatTotal = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(16777215);
                        if (this.messages != null && this.tileData != null) {
                            this.drawText(g, this.messages[292], 120, 88 * this.screenHeight / 240, 17, 16777215, 0);
                        }
                        g.setColor(11184895);
                        // 23 is the full-bar value, so the counter never goes past it.
                        if (this.dialogCounter > 23) {
                            this.dialogCounter = 23;
                        }
                        // Seeing 2 or 3 latches jarLoaded. While it is latched, reaching 14 snaps
                        // the counter to 23 and releases the latch, so the bar jumps from 121
                        // pixels (200 * 14 / 23) to the full 200.
                        if (this.dialogCounter == 2 || this.dialogCounter == 3) {
                            this.jarLoaded = true;
                        }
                        if (this.jarLoaded) {
                            if (14 <= this.dialogCounter) {
                                this.dialogCounter = 23;
                                this.jarLoaded = false;
                            }
                        } else if (23 <= this.dialogCounter) {
                            this.dialogCounter = 23;
                        }
                        int barWidth = 200 * this.dialogCounter / 23;
                        g.fillRect(20 * this.screenWidth / 240, 120 * this.screenHeight / 240, barWidth * 240 / 240, 16);
                        g.setColor(16777215);
                        g.drawRect(20 * this.screenWidth / 240, 120 * this.screenHeight / 240, 200, 16);
                        this.loadedFlag = false;
                        this.drawCounter = 0;
                        this.clearTexts();
                        return;
                    }
                    g.setColor(0);
                    // The background is RGB 115 for menuState 0 at steps 1, 5 and 6, or when
                    // screenMode is 1; otherwise it is black.
                    if (this.menuState == 0 && (this.menuStep == 1 || this.menuStep == 5 || this.menuStep == 6) || this.screenMode == 1) {
                        g.setColor(115);
                    }
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    // Only rectX is checked for null. rectY, rectWidth, rectHeight and rectColor
                    // must also hold at least boxCount entries.
                    if (this.rectX != null) {
                        for (int box = 0; box < this.boxCount; ++box) {
                            g.setColor(this.rectColor[box]);
                            g.fillRect(this.rectX[box], this.rectY[box], this.rectWidth[box], this.rectHeight[box]);
                        }
                    }
                    if (this.drawOrderFlags != null) {
                        this.drawSprites(g);
                    }
                    this.drawTexts(g);
                    this.drawWipe(g);
                    this.loadedFlag = false;
                }
                g.setColor(16777215);
            } catch (Throwable ignored) {
            }
            if (this.difficulty2 == 2 || this.difficulty2 == 4) {
                g.setColor(16777215);
            }
            this.drawCounter = 0;
            if (this.menuState == 8) {
                g.setColor(115);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(16777215);
                int titleOffset = 0;
                // The last 15 pixels are kept free for the banner texts drawn at screenHeight - 1.
                int bottom = this.screenHeight - 15;
                int moreFlag = 0;
                this.intervalPause = false;
                int left = 5;
                int lineY = 5;
                int lineHeight = 16;
                int[][] lineTable;
                int lastPage;
                int firstMessage;
                // menuStep 0 shows four pages from tileMapB, with messages 307 onward and title
                // messages[10]. Any other step shows three pages from frameTable, with messages
                // 304 onward and title messages[9].
                if (this.menuStep != 0) {
                    lineTable = this.frameTable;
                    firstMessage = 304;
                    lastPage = 3;
                } else {
                    lineTable = this.tileMapB;
                    firstMessage = 307;
                    lastPage = 4;
                    titleOffset = 1;
                }
                this.drawText(g, this.messages[9 + titleOffset], this.screenWidth / 2, lineY, 17, 16777215, 1);
                lineY += 25;
                g.setFont(this.fontLarge);
                // Pages before textPageStart are not drawn.
                int page = this.textPageStart;
                while (page < lastPage) {
                    int lineCount = lineTable[page].length;
                    int line = 0;
                    while (line < lineCount) {
                        // Each entry packs the line's start offset (low 16 bits) and end offset (bits 16-27)
                        int start = lineTable[page][line] & '\uffff';
                        int end = lineTable[page][line] >> 16 & 4095;
                        // Example: the entry (42 << 16) | 10 gives start 10 and end 42, so
                        // characters 10 to 41 are drawn. An entry whose end is not past its start,
                        // or whose span is 200 or more, draws nothing but still takes up a line.
                        if (end > start && end - start < 200) {
                            this.drawText(g, this.messages[firstMessage + page].substring(start, end), left, lineY, 20, 16777215, 1);
                        }
                        lineY += lineHeight;
                        // A following entry whose end field is 0 ends the page early. The inner
                        // loop also stops once another line would pass bottom.
                        if (lineY + lineHeight > bottom || line < lineCount - 1 && (lineTable[page][line + 1] >> 16 & 4095) == 0) {
                            break;
                        }
                        ++line;
                    }
                    // When the screen is full, page jumps to lastPage so the outer loop ends, and
                    // intervalPause is set.
                    if (lineY + lineHeight > bottom) {
                        page = lastPage;
                        moreFlag = 1;
                        this.intervalPause = true;
                    }
                    ++page;
                    // Each page is followed by one blank line.
                    lineY += lineHeight;
                }
                // The version line appears only on the step 0 pages.
                if (this.menuStep == 0) {
                    this.drawText(g, this.messages[311] + " " + "1.0.0", this.screenWidth / 2, lineY + lineHeight, 17, 16777215, 1);
                }
            }
            if (this.menuState == 9 && !this.gameFlag) {
                g.setColor(115);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(16777215);
                String portalText = "Go to the video games section of the portal";
                int textMargin = 5;
                int textY = 160;
                g.setFont(this.fontLarge);
                // The 43-character text is split at index 21, giving "Go to the video games" and "
                // section of the portal". The second half keeps its leading space.
                this.drawText(g, portalText.substring(0, portalText.length() / 2), 120, textY, 17, 16777215, 1);
                textY += 15;
                this.drawText(g, portalText.substring(portalText.length() / 2, portalText.length()), 120, textY, 17, 16777215, 1);
            }
            this.clearTexts();
            if (this.hasHelpText) {
                // These checks compare by reference, so only the shared empty literal is skipped;
                // an empty string built at run time still reaches drawText.
                if (this.bannerText[0] != null && this.bannerText[0] != "" && this.tileData != null) {
                    this.drawText(g, this.bannerText[0], 4, this.screenHeight - 1, 36, 16777215, 1);
                }
                if (this.bannerText[1] != null && this.bannerText[1] != "" && this.tileData != null) {
                    this.drawText(g, this.bannerText[1], this.screenWidth, this.screenHeight - 1, 40, 16777215, 1);
                }
            }
        }
    }
}
