import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int scrollY = 0;
    int tickCount = 0;
    int frameCounter;
    int[][] frameTable;
    int[][] tileMapB;
    int frameCount = 0;
    boolean paused = false;
    Image[] spriteImages;
    byte[][] tileData;
    /**
     * Colors are 24-bit 0xRRGGBB values. For example, 0x44AA is 0x0044AA: no red, green 0x44, blue
     * 0xAA.
     */
    int[][] palette = {{0xFFFFFF, 0xFF0000, 0xCF6110},
            {0xFFFFFF, 0x000000, 0xFF6020, 0xFF0000, 0xFFFF00, 0x808080, 0xF98C3D, 0xE0A040, 0x44AA}};
    int[] damageTable;
    int[] glyphWidth;
    int counter = 0;
    int timer = 0;
    int phase = 0;
    int choice;
    int index = 0;  // selected menu index
    int comboCount3 = 0;
    int facing4 = 0;
    int lastKey = 0;
    int bonus = 0;
    int viewWidth;
    Image spriteSheet;
    Image spriteImage;
    int mode;
    int scrollY2;

    private byte[] rawBytes;
    Graphics graphics;
    Runtime runtime = Runtime.getRuntime();

    byte bonusFlag;
    int cooldown;
    byte attackFlag2;
    byte stateFlag;
    byte attackFlags;
    byte animFrame2;
    byte actionState;
    byte frameTick;
    byte statusFlag;
    byte actionState2;
    String statusText;
    String opponentName;
    int cameraMode;
    int pauseTimer;
    int crashFlag;
    int cursorFrame;
    int choiceIndex;
    int difficulty2;
    int cameraX;
    int countdown;
    int blinkTimer2;
    int activeSlot;
    int delayFrames;
    int bonusCount;
    int activeFighter;
    int elapsedTicks;
    int fadeMode;
    short lastMove;
    short stateCounters;
    short comboTimer;
    short velocityX;
    short bounceX;
    short inputMask;
    int bonusTimer;
    byte toggleFlag = 0;
    short frameDelays;
    byte collisionFlag;
    byte busy;
    int comboCount;
    int blocked;
    int difficulty;
    int bonusCount2;
    int bonusScore;
    int bestScore;
    byte crouchState;
    byte crouchTimer;
    byte pauseFlag;
    byte animIndex3;
    short imageFlags;
    short inputState;
    byte jumpFlag;
    byte hitFlag2;
    byte animPhase;
    byte aiDelay;
    byte aiTarget;
    Random random = new Random();

    int bonusScore2;
    int animIndex;
    int cursorDelay;
    int effectCount;
    int holdFrames;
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
    String messageText = "";
    String currentSubtitle = "";
    int[] colorTable = new int[56];
    byte[][][] animData = new byte[2][6][12];
    int[][] hitFrames = new int[2][6];
    int[][] hitBoxData = new int[2][6];
    int[] bestScores = new int[7];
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
    int[] fighterXPos = new int[12];
    int[] fighterYPos = new int[13];
    FighterState player1 = new FighterState(this);
    FighterState primaryActor = new FighterState(this);
    FighterState activeActor;
    FighterActor activeEffect;
    FighterActor actorTwo;
    FighterState opponent;
    FighterState attacker;
    FighterState activePlayer;
    FighterState hudRenderer;

    byte aiWeight;
    FighterActor[] effects = new FighterActor[2];
    FighterActor[] effects2 = new FighterActor[4];
    short dist1Max = 0;
    short velocityX2 = 0;
    short velocityY = 0;
    short keyMaskD = 0;
    short damageB = 0;
    short animTimer = 0;
    short damageD = 0;
    short damageE = 0;
    short guardFrames = 0;
    short boxRight = 0;
    short boxBottom = 0;
    short boxLeft = 0;
    short boxTop = 0;
    short aiStep = 0;
    short keyMaskO = 0;
    short dashSpeed = 0;
    short airTime2 = 0;
    byte hitFlag3 = 0;
    byte moveIndexB = 0;
    byte blockFlag2 = 0;
    byte jumpFlag2 = 0;
    short damageCapped = 0;
    short attackDelay = 0;
    short distance = 0;
    byte attackRetries = 0;

    byte[][] childPool;

    byte[][][] commandBranches;
    byte[] frameData2;
    byte continueFlag;
    int animIndex2 = 0;
    byte blockFlag = 0;
    byte accelStep = 0;
    byte brakeStep = 0;
    short bonusCounter = 0;
    byte demoFlag = 0;
    byte[][] rowData;
    byte[][] rowData2;
    short[][][] attackFrames;
    short[][][] frameShorts;
    FrameAnimator[][] attackFrames2;
    FrameAnimator[][] frameSprites;

    FrameAnimator[] animatorRow;
    FrameAnimator[] attackFrameRow;
    FrameAnimator[] cpuFrames;

    byte[][] bodyTable;
    byte[][] colorBytes;
    byte[][] palette2Colors;
    byte[][] musicBytes;
    byte[][] paletteData;
    byte[][] palette5Colors;
    byte[][] menuBytes;
    byte[][] frameData3;
    byte[][] animData4;
    byte[][] paletteData2;
    byte[][] dataBytes;
    byte[][] miscBytes;

    FrameAnimator[][][] animations = new FrameAnimator[2][][];
    int[] frameTimes;
    byte[][] frameSprites2;
    byte[][][] animData2;
    int[] hitBoxes;
    int[] effectIds;
    int[] hitTable;
    int[] moveIds;
    byte[][] hitBoxes2;
    byte[][][] branchTable;
    short[] bgOffsets;
    byte[][] colBytes;
    byte[][] extraBytes;
    FrameAnimator[][] animFrames2;
    FrameAnimator[][] backTiles;
    FrameAnimator[][] frameListsC;
    FrameAnimator[][] comboTables = new FrameAnimator[5][];
    byte[][] cellBytes;
    byte[] blobBytes;
    short[][] frameOffsets;
    byte[][] bodyFrames;
    byte[][][] bodyAnims;
    byte[][] flagBytes;
    byte[][][] flagLayers;
    short[] shortTable;
    short[] moveTable;
    byte[] byteTable;
    byte[] byteFlags;
    byte[] byteValues;
    byte[] byteOffsets;
    byte[] byteCounts;
    byte[] byteIndices;
    byte[] byteLimits;
    byte[] aiTable;
    int[] gearRatios;
    int[] intValues;
    int[] intOffsets;
    byte[] byteStates;

    NewFighter midlet;
    Class canvasClass;
    byte[] bufferBytes = new byte[48];
    int animSpeed = 50;

    String rawText = "\ufffd\u0290M\ufffd\ufffd\ufffdc";

    String[] fighterNames = {
        "RYU", "EDMOND HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI",
        "ZANGIEF", "DHALSIM", "RYU/KEN", "M.BISON", "SAGAT", "BALROG", "VEGA"};

    byte[] dxTable = {1, -1, 2, 0, 1, 0, 0, -2,
        0, 1, -1, -2, 0, 0, 2, 0, 3, -3, -1, 0,
        0, 1, 0, 1, -1, 0, -2, 2, -2, 2, 0, -1};

    byte[] hitTable2 = {6, 6, 6, 5, 5, 5, 4, 4, 3, 3, 2, 1, 1, 1, 1, 1, -1};
    byte[] animTable = {15, 11, 13, 17, 21, 15, 25, 13,
        27, 23, 19, 21, 12, 25, 1, 17, 13, 21, 14, 29, 23,
        11, 15, 19, 17, 12, 25, 19, 14, 1, 23, 14};

    byte[] damageTable2 = {1, 1, 1, 2, 2, 14, 15, 15, 3,
        3, 1, 3, 3, 4, 4, 16, 5};

    byte[] damageTable22 = {5, 5, 17, 17};
    short[][] stageSpec1 = {
        {2, 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2050, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2050, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, -0x8000, 2051, -11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    short[][] stageSpec2 = {
        {2, 0, 2052, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2052, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2052, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2052, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2054, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2051, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 2054, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, -0x8000, 2051, -11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    short[][][] stageSpecs = {stageSpec1, stageSpec1};

    boolean flag;
    int menuChoice;
    /**
     * The first four labels follow the same language order as the file list in loadStrings.
     */
    String[] moreGamesLabels = {
        "Get More Games", "Vuoi altri giochi!", "Hol dir mehr spiele!",
        "Plus De Jeux?", "\ufffdM\ufffds Juegos?"};

    int lastTick;
    /**
     * The cast keeps only the low 32 bits of the millisecond clock. The difference between two
     * values truncated the same way stays correct across the wrap, as long as the gap is under
     * 2^31 ms (about 24.8 days).
     */
    int startTime = (int) System.currentTimeMillis();
    int animOffset;
    boolean awaitingOption = false;
    boolean hasHelpText = false;
    String[] bannerText = {"", ""};

    Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font fontLarge = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    boolean roundOver = false;
    boolean loadedFlag = false;
    boolean errorFlag = false;
    boolean abortFlag = false;
    Throwable lastError = null;
    int fadeStep = 0;
    int dialogCounter = 0;
    int fightBonus = 0;
    int lastSide = 0;
    boolean showHud = false;
    boolean inSubScreen = false;

    byte[] saveRecord = null;
    byte[] configRecord = null;
    String[] messages = null;
    int lastMove2 = -1;

    static String[] bgmFiles = {
        "bgm_ryu.mid", "bgm_honda.mid", "bgm_blanka.mid", "bgm_guile.mid",
        "bgm_ken.mid", "bgm_chunli.mid", "bgm_zangief.mid", "bgm_dhalsim.mid",
        "bgm_bison.mid", "bgm_sagat.mid", "bgm_balrog.mid", "bgm_vega.mid"};

    int[] cpuOrder = {4, 2, 0, 6};
    boolean cpuEnabled;
    int[][] cpuTable;
    int[] spriteIdsA;
    int[] spriteIdsB;
    int[][] cpuActions;
    int[] hitXs = new int[2];
    int[] hitYs = new int[2];
    int cursorIndex;
    int lastFacing;

    int aiCounter;

    int[] keyCodes = {24, 14, 12, 8, 11, 13, 9, 17, 10, 16, 15, 7, 6, 4, 4, 21, 28};

    boolean helpOpen = false;
    int helpPage = 0;
    /**
     * Each entry reads as x, y, width, height. The boxes sit in three 18-pixel rows at y = 0, 18
     * and 36. The second box in each row starts where the first one ends (0 + 48 = 48 and 0 + 52 =
     * 52).
     */
    int[][] buttonRects = {
        {0, 0, 48, 18}, {48, 0, 52, 18}, {0, 18, 52, 18},
        {52, 18, 48, 18}, {0, 36, 52, 18}, {52, 36, 60, 18}};
    int attackPower;
    int blockPower;
    int[][] hiScores = new int[16][2];
    int confirmedIndex;
    boolean scoreSaved = false;
    int[] bonusIds = null;
    String[] keypadLabels = {"", "", "", "", "", "1", "3", "4", "6", "7", "9", "0", "#", "*"};
    String[] keypadAlt = {"4,5", "1,2", "7,8", "", "", "3", "6", "9", "0", "#", "*"};
    int[] keyOrder = {8, 2, 1, 5, 3, 7, 6, 11, 12, 10, 9};
    String[] soundLabels = {"BGM", "SE"};

    int[][][] sfxTable = {
        {{4, 1}, {2, 2}, {3, 3}, {8, 4}, {11, 5}, {14, 6}, {5, 8}, {15, 7}},
        {{4, 1}, {2, 2}, {3, 3}, {0, 9}, {1, 6}, {8, 7}, {11, 8}},
        {{19, 1}, {17, 2}, {18, 3}, {8, 4}, {11, 5}, {14, 6}, {5, 8}, {15, 7}}};

    int[][] sfxIds = {
        {4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16},
        {4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16}, {19, 17, 18, 0, 1, 8, 11, 14, 5, 15, 16}};

    /**
     * The spans are contiguous: each offset is the previous offset plus its length, e.g. 44 + 3 =
     * 47 and 59 + 3 = 62. The last span covers 68 to 70. This array and sfxLengths hold 11 entries
     * each, one per span.
     */
    int[] sfxOffsets = {44, 47, 49, 51, 53, 55, 57, 59, 62, 65, 68};
    int[] sfxLengths = {3, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3};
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
    short bounceX2;
    int animFrame;
    int[] fighterSprites = new int[7];
    int[] noteBuffer = new int[48];
    int[] frameData = new int[48];
    String[] cryptLabels = {"fzw", "ihe", "cyl", "hmk", "lro", "dto", "soh", "eik"};
    private int[] pendingKeys = new int[5];
    int attackCount;
    int bonusTime;
    /**
     * The thresholds double at each step, from 16 up to 512.
     */
    short[] hitThresholds = {16, 32, 64, 128, 256, 512};
    byte[] inputSlots = new byte[2];
    byte[] moveSound = new byte[2];
    short[] lastInputs = new short[2];
    short[][] frameOffsets2;
    byte facing;
    byte modeFlag;
    byte holdFlag;
    byte collisionFlag2;
    byte busy2;
    byte crouchState2;
    byte crouchTimer2;
    byte readyFlag;
    byte blockTimer;
    byte animId;
    byte facing2;
    byte stepFlag;
    byte chainFlag;
    byte blockHold;
    byte valueFlag;
    byte airTime;
    byte attackState;
    short[] activeMove;
    byte[] moveBytes;
    byte[] moveFlags;
    int hitFlag;
    private short[][] hitMap;
    short[][][] animFrames3;
    int[][] stateTable = {
        {0, 1, 22}, {0, 1, 19}, {0, 1, 2}, {0, 1, 18},
        {0, 1, 20}, {0, 1, 3}, {0, 1, 27}, {0, 1, 5},
        {0, 1, 25}, {0, 1, 23}, {0, 1, 1}, {0, 1, 0}};
    /**
     * Each row names three archives, and the third is always the shared title archive. There are
     * 12 rows, one fewer than the entries in fighterNames.
     */
    String[][] jarNames = {
        {"img_ryu.jar", "img_ryu.jar", "img_title.jar"},
        {"img_honda.jar", "img_honda.jar", "img_title.jar"},
        {"img_blanka.jar", "img_blanka.jar", "img_title.jar"},
        {"img_guile.jar", "img_guile.jar", "img_title.jar"},
        {"img_ken.jar", "img_ken.jar", "img_title.jar"},
        {"img_cunli.jar", "img_cunli.jar", "img_title.jar"},
        {"img_zengief.jar", "img_zengief.jar", "img_title.jar"},
        {"img_dhalsim.jar", "img_dhalsim.jar", "img_title.jar"},
        {"img_vega.jar", "img_vega.jar", "img_title.jar"},
        {"img_sagat.jar", "img_sagat.jar", "img_title.jar"},
        {"img_bison.jar", "img_bison.jar", "img_title.jar"},
        {"img_balrog.jar", "img_balrog.jar", "img_title.jar"}};
    boolean jarLoaded;
    int imageCount;
    Image[] images;
    int[] frameDelaysInt;
    int[] imageWidths;
    int[] imageHeights;
    int[] imageRows;
    int[] imageFrameHeight;
    int[] attackTable;
    String[] textLines;
    int[] defenseTable;
    int spriteCount;
    int spriteIndex;
    int[] effectXs;
    int[] counterTable;
    int[] cellOwners;
    int[] blockMap;
    int[] effectFrames2;
    int[] effectFlags;
    int[] effectTimers;
    int[] effectAlpha;
    int[] effectSpeed;
    int[] effectDamage;
    int[] drawOrderFlags;
    short[] shortValues;
    short[] shortOffsets;
    short[] shortIndices;
    short[] shortLimits;
    short[] shortCounts;
    short[] shortFlags;
    short[] shortStates;
    byte[] byteMarks;
    boolean[] boolTable;
    short[][] frameTable2;
    short[][] frameTableB;
    short[][] frameTableC;
    short[][] frameTableD;
    short[][] frameTableE;
    short[][] frameTableF;
    short[][] frameTableG;
    byte[][] byteGrid;
    boolean[][] boolTable2;
    Font font;
    int fontWidth;
    int blinkTimer;
    int blockStun;
    int bottomHealthY;
    String[] labelTable;
    int[] cornerCoords;
    int[] hitFlags;
    int[] animFrames;
    int[] stateTimers;
    boolean musicOn = false;
    int bestRank;
    int boxCount;
    int[] rowBuffer;
    int[] columnBuffer;
    int[] valueBuffer;
    int[] indexBuffer;
    int[] tempBuffer;
    int beatCount;
    int blockCounter;
    int selectIndex;
    int beatHeight;
    int[] extraBuffer;
    int bgOffset;
    int bonusIndex;
    byte[] jarChunk;
    byte[] imgJarCache = null;
    boolean paused2 = false;
    boolean saveDirty = false;
    int frameDelay = 0;
    int branchIndex = -1;
    byte[] jarCache = null;
    int endingTimer = -1;
    int[] aiValues = new int[3];
    int checkpointX;
    int blockCooldown;
    int bonusPoints;
    int checkpointRound;
    int roundCount;
    int beatTotal = 0;
    int checkpoint;

    int replayTotal;
    int prevHitType;
    int comboLevel;
    private byte[] keyTable =
 {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1, 73, 0, 73, 2, 73, 4, 0, 0,
        0, 0, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1, 85, 0, 85, 2, 85, 4};

    void setCounter(int v) { counter = v; }

    /**
     * frameTable2 must be non-null and have a first row. Row 0 is zeroed before the per-sprite and
     * per-effect calls, and collection is requested only after all of them have run.
     */
    public void releaseResources() {
        for (int i = 0; i < this.frameTable2[0].length; i++) {
            this.frameTable2[0][i] = 0;
        }
        for (int i = 0; i < this.spriteCount; i++) {
            drawSprite(i);
        }
        for (int i = 0; i < this.imageCount; i++) {
            drawEffect(i);
        }
        System.gc();
    }

    public GameCanvas(NewFighter midlet) {
        // Full-screen mode is set before getWidth and getHeight are read, so the stored size
        // covers the whole display rather than only the area left beside title and command bars.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.canvasClass = getClass();
        // This is a static back-reference: SoundManager sees only the most recently constructed
        // canvas.
        SoundManager.game = this;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.menuChoice = 0;
    }

    public void setOptionTexts(String firstLine, String secondLine) {
        // Texts are accepted only while awaitingOption is set. The flag is then cleared, so later
        // calls are ignored until it is set again.
        if (this.awaitingOption) {
            this.bannerText[0] = firstLine;
            this.bannerText[1] = secondLine;
            this.awaitingOption = false;
            this.hasHelpText = true;
        }
    }

    private byte[] readResource(String name) {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        byte[] result;
        try {
            // The leading "/" makes the name absolute from the root of the application's
            // resources. A missing resource gives null here, and the read below then throws. The
            // method returns null in that case, so every caller must check for null.
            input = getClass().getResourceAsStream("/" + name);
            int i = 0;
            byte[] buffer = new byte[128];
            output = new ByteArrayOutputStream();
            // The loop stops on a zero-byte read as well as at end of stream (-1).
            while ((i = input.read(buffer)) > 0) {
                output.write(buffer, 0, i);
            }
            output.flush();
            byte[] data = output.toByteArray();
            output.close();
            output = null;
            input.close();
            input = null;
            buffer = null;
            result = data;
            // Each successful load runs the collector and then pauses 100 ms, so loading several
            // resources in a row costs at least 100 ms apiece.
            System.gc();
            Thread.sleep(100L);
        } catch (Throwable e) {
            try {
                if (output != null) {
                    output.close();
                    output = null;
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception exception) {
                /* empty */
            }
            output = null;
            input = null;
            result = null;
            System.gc();
        }
        return result;
    }

    private void loadStrings() {
        String[] filenames = {"english.txt", "italian.txt", "german.txt", "french.txt", "spanish.txt"};
        try {
            messages = null;
            int pos = 0;
            // configRecord[0] picks the language file by index, 0 to 4. A null configRecord or an
            // index outside that range throws, the throw is swallowed, and messages stays null.
            InputStream instream = midlet.getClass().getResourceAsStream("/" + filenames[configRecord[0]]);
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            byte[] tmp = new byte[128];
            byte[] temp = null;
            int len = 0;

            // read into in-memory buffer then close streams immediately
            while ((len = instream.read(tmp)) >= 0) {
                outstream.write(tmp, 0, len);
            }
            outstream.flush();
            temp = outstream.toByteArray();
            outstream.close();
            outstream = null;
            instream.close();
            instream = null;
            tmp = null;

            int c = 0;
            String lines = new String(temp, "UTF-8");
            // Exactly 537 lines are expected, each ending in "\n". If the file has fewer, indexOf
            // returns -1 and substring throws. The catch swallows it, so messages is left as a
            // partly filled array whose remaining entries are null.
            messages = new String[537];
            for (int m = 0; m < messages.length; m++) {
                // Lines are split on "\n" only, so a file saved with "\r\n" endings keeps a
                // trailing "\r" on every message.
                pos = lines.indexOf("\n", pos);
                messages[m] = lines.substring(c, pos);
                c = pos + 1;
                pos = pos + 1;
            }
            // The first character of the first line is dropped, so the file must begin with one
            // extra character, such as a byte-order mark, which UTF-8 decoding turns into a single
            // char. An empty first line makes substring throw, which skips the rest of this
            // method, including layout.
            messages[0] = messages[0].substring(1, messages[0].length());
            // Text layout is skipped while cameraMode is 100, but the messages are still loaded.
            if (cameraMode != 100) {
                layoutMenuText();
            }

            temp = null;
            lines = null;
            System.gc();
        } catch (Throwable e) {
        }
    }
}
