import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    int scrollY = 0;
    int frameCount = 0;
    byte paused;
    int counter = 0;
   int choice = 0;  // selected menu index
    int comboCount3 = 0;
    Image spriteImage;
    int scrollY2;

    private byte[] rawBytes;
    Runtime runtime = Runtime.getRuntime();
    byte stateFlag;
    byte statusFlag;
    int gameState;
    int blinkTimer2;
    int activeSlot;
    int delayFrames;
    int bonusCount;
    byte toggleFlag = 0;
    byte crouchState;
    byte crouchTimer;
    short inputState;
    int holdFrames;
    int screenWidth;
    int screenHeight;
    FighterState primaryActor = new FighterState(this);
    FighterActor actorTwo;
    short animTimer = 0;
    short aiStep = 0;
    short keyMaskO = 0;
    short airTime2 = 0;
    byte jumpFlag2 = 0;
    short damageCapped = 0;
    byte[][] rowData;
    byte[][] rowData2;
    short[][][] frameShorts;

    FrameAnimator[] animatorRow;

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
    FrameAnimator[][] backTiles;
    short[] shortTable;
	byte[][] byteTable;
    byte[] byteFlags;
    byte[] byteValues;
    byte[] byteOffsets;
    byte[] byteCounts;
    byte[] byteIndices;
    byte[] byteLimits;
    int[] intValues;
    int[] intOffsets;
    byte[] byteStates;

    NewFighter midlet;
    Class canvasClass;

    String rawText = "\ufffd\u0290M\ufffd\ufffd\ufffdc";

    byte[] hitTable2 = {6, 6, 6, 5, 5, 5, 4, 4, 3, 3, 2, 1, 1, 1, 1, 1, -1};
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

    short[][][] stageSpecs = {stageSpec1, stageSpec2};
    byte flag;
    int menuChoice;
    /**
     * The first four labels follow the same language order as the file list in loadStrings.
     */
    String[] moreGamesLabels = {
        "Get More Games", "Vuoi altri giochi!", "Hol dir mehr spiele!",
        "Plus De Jeux?", "\ufffdM\ufffds Juegos?"};
    boolean awaitingOption = false;
    boolean hasHelpText = false;
    String[] bannerText = {"", ""};

    Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Throwable lastError = null;
    int fadeStep = 0;
    int fightBonus = 0;
    int lastSide = 0;
    boolean showHud = false;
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
    int[][] cpuActions;
    int[] faceImageIds = new int[2];

    boolean helpOpen = false;
    int helpPage = 0;
    boolean scoreSaved = false;
    String[] keypadAlt = {"4,5", "1,2", "7,8", "", "", "3", "6", "9", "0", "#", "*"};
    String[] soundLabels = {"BGM", "SE"};

    int[][][] layoutBindings = {
        {{4, 1}, {2, 2}, {3, 3}, {8, 4}, {11, 5}, {14, 6}, {5, 8}, {15, 7}},
        {{4, 1}, {2, 2}, {3, 3}, {0, 9}, {1, 6}, {8, 7}, {11, 8}},
        {{19, 1}, {17, 2}, {18, 3}, {8, 4}, {11, 5}, {14, 6}, {5, 8}, {15, 7}}};

    int[][] sfxIds = {
        {4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16},
        {4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16}, {19, 17, 18, 0, 1, 8, 11, 14, 5, 15, 16}};
    short bounceX2;
    int animFrame = 0;
    int[] noteBuffer = new int[48];
    int[] frameData = new int[48];
    String[] cryptLabels = {"fzw", "ihe", "cyl", "hmk", "lro", "dto", "soh", "eik"};
    private int[] pendingKeys = new int[5];
    byte modeFlag = 0;
    byte holdFlag;
    byte collisionFlag2;
    byte busy2;
    byte crouchState2;
    byte crouchTimer2;
    byte readyFlag;
    byte blockTimer;
    byte stepFlag;
    byte valueFlag;
    byte attackState;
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
    int imageCount;
    int[] frameDelaysInt;
    int[] imageWidths;
    int[] imageHeights;
    String[] textLines;
    int spriteCount;
    int spriteIndex;
    short[] shortValues;
    short[] shortOffsets;
    short[] shortIndices;
    short[] shortLimits;
    short[] shortCounts;
    short[] shortFlags;
    short[] shortStates;
    byte[] byteMarks;
    short[][] drawSpriteIds;
    byte[][] byteGrid;
    int bottomHealthY;
    boolean musicOn = false;
    int[] rowBuffer;
    int[] columnBuffer;
    int[] valueBuffer;
    int[] indexBuffer;
    int[] tempBuffer;
    int blockCounter;
    int[] extraBuffer;
    int bonusIndex;
    boolean saveDirty = false;
    int endingTimer = -1;
    int[] aiValues = new int[3];
    int bonusPoints;
    int roundCount;
    private byte[] keyTable =
 {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1, 73, 0, 73, 2, 73, 4, 0, 0,
        0, 0, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1, 85, 0, 85, 2, 85, 4};

    void setCounter(int v) { counter = v; }

    /**
     * drawSpriteIds must be non-null and have a first row. Row 0 is zeroed before the per-sprite and
     * per-effect calls, and collection is requested only after all of them have run.
     */
    public void releaseResources() {
        for (int i = 0; i < this.drawSpriteIds[0].length; i++) {
            this.drawSpriteIds[0][i] = 0;
        }
        for (int i = 0; i < this.spriteCount; i++) {
            releaseSprite(i);
        }
        for (int i = 0; i < this.imageCount; i++) {
            releaseImage(i);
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

    byte[] readResource(String name) {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        byte[] result;
        try {
            // The leading "/" makes the name absolute from the root of the application's
            // resources. A missing resource gives null here, and the read below then throws. The
            // method returns null in that case, so every caller must check for null.
            input = getClass().getResourceAsStream("/" + name);
            int count = 0;
            byte[] buffer = new byte[128];
            output = new ByteArrayOutputStream();
            // The loop stops on a zero-byte read as well as at end of stream (-1).
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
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
            byte[] readBuffer = new byte[128];
            byte[] fileBytes = null;
            int len = 0;

            // read into in-memory buffer then close streams immediately
            while ((len = instream.read(readBuffer)) >= 0) {
                outstream.write(readBuffer, 0, len);
            }
            outstream.flush();
            fileBytes = outstream.toByteArray();
            outstream.close();
            outstream = null;
            instream.close();
            instream = null;
            readBuffer = null;

            int lineStart = 0;
            String text = new String(fileBytes, "UTF-8");
            // Exactly 537 lines are expected, each ending in "\n". If the file has fewer, indexOf
            // returns -1 and substring throws. The catch swallows it, so messages is left as a
            // partly filled array whose remaining entries are null.
            messages = new String[537];
            for (int m = 0; m < messages.length; m++) {
                // Lines are split on "\n" only, so a file saved with "\r\n" endings keeps a
                // trailing "\r" on every message.
                pos = text.indexOf("\n", pos);
                messages[m] = text.substring(lineStart, pos);
                lineStart = pos + 1;
                pos = pos + 1;
            }
            // The first character of the first line is dropped, so the file must begin with one
            // extra character, such as a byte-order mark, which UTF-8 decoding turns into a single
            // char. An empty first line makes substring throw, which skips the rest of this
            // method, including layout.
            messages[0] = messages[0].substring(1, messages[0].length());
            // Text layout is skipped while gameState is 100, but the messages are still loaded.
            if (gameState != 100) {
                layoutMenuText();
            }

            fileBytes = null;
            text = null;
            System.gc();
        } catch (Throwable e) {
        }
    }
   int[][] tileFlags;
   int[][] tileMapB;
   int timer = 0;
   int phase = 0;
   int rounds;
   int index = 0;
   int facing4 = 0;
   int lastKey = 0;
   int delay;
   private byte[] backgroundData;
   byte frameTick;
   byte optionsFromPause;
   int menuState;
   int menuStep;
   int cursor;
   int selection;
   int optionsScreen;
   int marginX;
   int fadeMode;
   short stateCounters;
    short velocityX = 0;
   int totalScore;
   Random random = new Random();
   int roundFlag;
   String messageText = "";
   String currentSubtitle = "";
   int[] saveInts = new int[56];
   byte[][][] animData = new byte[2][6][12];
   int[][] hitFrames = new int[2][6];
   int[][] hitBoxData = new int[2][6];
   int[] optionValues = new int[7];
   int[][] comboTable = new int[16][2];
   int[] iconSpriteIds;
   int[] iconImageIds;
   int stageSprite;
   FighterState player1 = new FighterState(this);
   FighterState player2 = new FighterState(this);
   byte screenMode = 0;
   byte[][] colBytes;
   byte[][] extraBytes;
   byte[] bytesE;
   byte[] bytesF;
   byte[] bytesG;
   byte[] aiTable;
   int[] gearRatios;
   byte[] highScoreBytes = new byte[48];
   boolean gameFlag;
   int lastTick;
   int startTime = (int)System.currentTimeMillis();
   boolean titleLoadingOn = false;
   boolean abortFlag = false;
   int dialogCounter = 0;
   byte[] saveRecord = null;
   int[] titleImageIds;
   int[] titleSpriteIds;
   int cursorIndex;
   int lastFacing;
   int aiCounter;
   int[] keyCodes = new int[] {
      24, 14, 12, 8, 11, 13, 9, 17, 10, 16, 15, 7, 6, 4, 4, 21, 28
   };
   int attackPower;
   int quitChoice;
   int textCount;

   public void run() {
      dialogCounter = 0;
      // gameState starts at 998, or 100 when the store has no records yet.
      gameState = 998;
      phase = 0;
      timer = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("sf2cerec", true);
         if (store.getNumRecords() == 0) {
            gameState = 100;
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }

      // configRecord exists before any storage access because a new store writes it as record 5.
      this.configRecord = new byte[1];
      this.configRecord[0] = 0;
      counter = 999;
      phase = 0;

      try {
         String storeName = "sf2cerec";
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         if (store.getNumRecords() == 0) {
            // First start: create the empty records
            byte[] emptyRecord = new byte[452];
            // Record ids follow the order of addRecord, starting at 1: id 1 is this 452-byte save,
            // 2 the single byte, 3 the 48-byte buffer, 4 saveRecord and 5 configRecord.
            // readRecord(4, ...) and readRecord(5, ...) below depend on this order.
            store.addRecord(emptyRecord, 0, emptyRecord.length);
            emptyRecord = null;
            emptyRecord = new byte[1];
            emptyRecord[0] = 0;
            store.addRecord(emptyRecord, 0, emptyRecord.length);
            emptyRecord = null;
            System.gc();
            emptyRecord = new byte[48];

            for (int i = 0; i < 48; i++) {
               this.highScoreBytes[i] = 0;
            }

            store.addRecord(emptyRecord, 0, emptyRecord.length);
            emptyRecord = null;
            System.gc();
            this.saveRecord = new byte[1];
            this.saveRecord[0] = 0;
            store.addRecord(this.saveRecord, 0, this.saveRecord.length);
            store.addRecord(this.configRecord, 0, this.configRecord.length);
            store.closeRecordStore();
            store = null;
            System.gc();
         } else {
            store.closeRecordStore();
            store = null;
            System.gc();
            this.saveRecord = this.readRecord(4, 0, 1);
            this.configRecord = this.readRecord(5, 0, 1);
         }
      } catch (Throwable e) {
      }

      this.loadStrings();
      this.loadAssets();
      long lastFrame = System.currentTimeMillis();

      // This loop never exits. It draws a frame at most once every 20 ms (about 50 per second).
      // serviceRepaints waits for the paint to finish before the next wait.
      while (true) {
         this.facing4 = 0;

         try {
            // Wait until at least 20 ms have passed since the last frame
            while (System.currentTimeMillis() - lastFrame < 20L) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }

            lastFrame = System.currentTimeMillis();
            Thread.yield();
            this.repaint();
            this.serviceRepaints();
            this.startTime = (int)System.currentTimeMillis();
            int elapsed = this.startTime - this.lastTick;
         } catch (Exception e) {
            e.printStackTrace();
            // A failed frame switches gameState to 2 and the loop keeps running.
            this.gameState = 2;
         }
      }
   }

   public void clearState(FighterState target) {
      // Clears the four byte fields of the given fighter state.
      target.attackEnable = 0;
      target.b151 = 0;
      target.characterId = 0;
      target.b147 = 0;
   }

   /**
    * Each call runs one load step. Phases 0..7 raise dialogCounter eight times in all, and the
    * last one resets phase and moves gameState on.
    */
   private void advanceLoad() {
      if (phase == 0) {
         optionsScreen = 0;
         SoundManager.loadSounds();
         this.initSaveState();
         dialogCounter++;
         phase++;
      } else if (phase == 1) {
         bytesE = loadJarData(3777);
         bytesF = loadJarData(3783);
         attackRangeTable = loadJarData(3772);
         throwOffsetTable = loadJarData(3773);
         dialogCounter++;
         phase++;
      } else if (phase == 2) {
         bytesG = loadJarData(3771);
         baseDamage = loadJarData(3780);
         dialogCounter++;
         phase++;
      } else if (phase == 3) {
         specialDamage = loadJarData(3778);
         aiTable = loadJarData(3779);
         dialogCounter++;
         phase++;
      } else if (phase == 4) {
         gearRatios = loadIntData(3782);
         holdTimerChances = loadIntData(3776);
         dialogCounter++;
         phase++;
      } else if (phase == 5) {
         timerMaskAlt = loadIntData(3781);
         damageVariance = loadJarData(3766);
         System.gc();
         this.createEffects();
         dialogCounter++;
         phase++;
      } else if (phase == 6) {
         this.resetRound2();
         dialogCounter++;
         phase++;
      } else if (phase == 7) {
         // The first 256 bytes of bytesE fill colBytes and the next 256 fill extraBytes. For
         // example, x=2, y=5 reads indices 69 and 325. bytesE must hold at least 512 bytes, and it
         // is reloaded only in phase 1.
         byte[][] firstRows = new byte[8][32];
         byte[][] secondRows = new byte[8][32];

         for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 32; y++) {
               firstRows[x][y] = this.bytesE[x * 32 + y];
               secondRows[x][y] = this.bytesE[x * 32 + y + 256];
            }
         }

         dialogCounter++;
         this.colBytes = firstRows;
         this.extraBytes = secondRows;
         this.bytesE = null;
         System.gc();
         phase = 0;
         gameState++;
      }

      System.gc();
   }

   /**
    * Scores and both players' intField09 are cleared before updateAnimation, which then calls
    * updateRound.
    */
   private void resetRound2() {
      this.resetCombatFlags();
      this.totalScore = 0;
      this.player1.score = 0;
      this.player2.score = 0;
      this.updateAnimation();
   }

   /**
    * frameTick cycles 0..15, so the random check runs once in 16 calls. The reset happens unless
    * the randomly picked bit (0..31) is set in the mask.
    */
   private void updateAnimation() {
      this.frameTick++;
      this.frameTick = (byte)(this.frameTick & 15);
      if (this.frameTick == 0 && (1 << (this.random.nextInt() & 31) & 8396800) == 0) {
         this.velocityX = 0;
         this.comboTimer = 0;
         this.stateCounters = 0;
      }

      this.updateEnergy();
   }

   /**
    * Record 1 is 452 bytes: bytes 0-1 signature, 2-4 year mod 100, zero-based month and day of
    * month, 6-17 the shared animData row 5, 18 optionValues[5], 22-53 the 16 comboTable pairs,
    * 58-281 the 56 saveInts ints, and 282-451 the per-player entries.
    */
   private void initSaveState() {
      this.setTextLayout(0, 0, 0);
      Calendar cal = Calendar.getInstance();
      // Calendar fields 1, 2 and 5 are YEAR, MONTH (January is 0) and DAY_OF_MONTH.
      int year = cal.get(Calendar.YEAR) % 100;
      int month = cal.get(Calendar.MONTH);
      int date = cal.get(Calendar.DAY_OF_MONTH);
      byte[] saveBytes = this.readRecord(1, 0, 452);
      // A valid save starts with the "SF" signature; otherwise a fresh one is written
      if (saveBytes[0] != 83 || saveBytes[1] != 70) {
         saveBytes[0] = 83;
         saveBytes[1] = 70;
         saveBytes[2] = (byte)year;
         saveBytes[3] = (byte)month;
         saveBytes[4] = (byte)date;
         saveBytes[58] = 1;
         saveBytes[61] = 0;
         saveBytes[60] = 0;
         saveBytes[59] = 0;
         this.saveInts[0] = 1;
         this.optionValues[0] = 1;
         saveBytes[62] = 0;
         saveBytes[65] = 0;
         saveBytes[64] = 0;
         saveBytes[63] = 0;
         this.saveInts[1] = 0;
         this.optionValues[1] = 0;
         saveBytes[66] = 3;
         saveBytes[69] = 0;
         saveBytes[68] = 0;
         saveBytes[67] = 0;
         this.saveInts[2] = 3;
         this.optionValues[3] = 3;
         saveBytes[70] = 1;
         saveBytes[73] = 0;
         saveBytes[72] = 0;
         saveBytes[71] = 0;
         this.saveInts[3] = 1;
         this.optionValues[4] = 1;
         this.initLayout();
         this.optionValues[5] = 0;
         saveBytes[18] = 0;

         for (int x = 0; x < 16; x++) {
            saveBytes[22 + x * 2] = (byte)this.comboTable[x][0];
            saveBytes[22 + x * 2 + 1] = (byte)this.comboTable[x][1];
         }

         saveBytes[74] = 0;
         saveBytes[77] = 0;
         saveBytes[76] = 0;
         saveBytes[75] = 0;
         this.saveInts[4] = 0;
         // Background 0 is loaded only to store its byte length in bytes 78..81 and saveInts[5].
         // The data is dropped right after.
         this.backgroundData = this.loadBackground(0);
         saveBytes[78] = (byte)(this.backgroundData.length & 255);
         saveBytes[79] = (byte)(this.backgroundData.length >> 8 & 255);
         saveBytes[80] = (byte)(this.backgroundData.length >> 16 & 255);
         saveBytes[81] = (byte)(this.backgroundData.length >> 24 & 255);
         this.saveInts[5] = this.backgroundData.length;
         this.backgroundData = null;
         System.gc();
         saveBytes[82] = 0;
         saveBytes[85] = 0;
         saveBytes[84] = 0;
         saveBytes[83] = 0;
         this.saveInts[6] = 0;
         // Bytes 90..105 all 0xFF are the little-endian form of saveInts[8..11] = -1.
         saveBytes[93] = -1;
         saveBytes[92] = -1;
         saveBytes[91] = -1;
         saveBytes[90] = -1;
         saveBytes[97] = -1;
         saveBytes[96] = -1;
         saveBytes[95] = -1;
         saveBytes[94] = -1;
         saveBytes[101] = -1;
         saveBytes[100] = -1;
         saveBytes[99] = -1;
         saveBytes[98] = -1;
         saveBytes[105] = -1;
         saveBytes[104] = -1;
         saveBytes[103] = -1;
         saveBytes[102] = -1;
         this.saveInts[8] = -1;
         this.saveInts[9] = -1;
         this.saveInts[10] = -1;
         this.saveInts[11] = -1;
         this.saveInts[43] = 0;
         this.saveInts[44] = 0;
         this.saveInts[45] = 0;
         this.writeRecord(1, 0, saveBytes, 0);
      } else {
         for (int y = 0; y < 56; y++) {
            // saveInts[y] sits little-endian at 58 + 4y, so saveInts[5] spans bytes 78..81,
            // the same bytes the fresh-save branch fills with the background length.
            int j = 58 + y * 4;
            this.saveInts[y] = (saveBytes[j + 3] & 255) << 24
                  | (saveBytes[j + 2] & 255) << 16
                  | (saveBytes[j + 1] & 255) << 8
                  | saveBytes[j] & 255;
         }

         this.optionValues[0] = this.saveInts[0];
         this.optionValues[1] = this.saveInts[1];
         this.optionValues[3] = this.saveInts[2];
         this.optionValues[4] = this.saveInts[3];

         int offset;
         for (offset = 0; offset < 12; offset++) {
            // Both players get the same 12 bytes from offsets 6..17.
            this.animData[0][5][offset] = saveBytes[6 + offset];
            this.animData[1][5][offset] = saveBytes[6 + offset];
         }

         this.optionValues[5] = saveBytes[18];

         for (offset = 0; offset < 16; offset++) {
            this.comboTable[offset][0] = saveBytes[22 + offset * 2];
            this.comboTable[offset][1] = saveBytes[22 + offset * 2 + 1];
         }

         this.loadKeyTable(this.comboTable);
         // Ten entries (2 players by 5) of 17 bytes each: a 4-byte little-endian int, 12 animation
         // bytes and one hitbox byte. 282 + 10 * 17 = 452, the record's exact length.
         offset = 282;

         for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 5; y++) {
               this.hitFrames[x][y] = (saveBytes[offset + 3] & 255) << 24
                  | (saveBytes[offset + 2] & 255) << 16
                  | (saveBytes[offset + 1] & 255) << 8
                  | saveBytes[offset] & 255;
               offset += 4;

               for (int k = 0; k < 12; k++) {
                  this.animData[x][y][k] = saveBytes[offset + k];
               }

               offset += 12;
               // The hitbox value is a signed byte, so stored values 128..255 come back negative.
               this.hitBoxData[x][y] = saveBytes[offset];
               offset++;
            }
         }

         this.writeRecord(1, 0, saveBytes, 0);
         this.highScoreBytes = this.readRecord(3, 0, 48);
      }

      this.saveInts[14] = 0;
      saveBytes = null;
      System.gc();
      this.setTextLayout(32, 0, 8);
      System.gc();
      System.gc();
   }

   /**
    * Writes saveInts back in the layout initSaveState reads: 56 ints as 224 little-endian bytes
    * at offset 58 of record 1. Records 3, 4 and 5 are overwritten whole.
    */
   public void writeSaveRecords() {
      byte[] colorBytesOut = new byte[224];

      for (int x = 0; x < 56; x++) {
         colorBytesOut[x * 4] = (byte)(this.saveInts[x] & 255);
         colorBytesOut[x * 4 + 1] = (byte)(this.saveInts[x] >> 8 & 255);
         colorBytesOut[x * 4 + 2] = (byte)(this.saveInts[x] >> 16 & 255);
         colorBytesOut[x * 4 + 3] = (byte)(this.saveInts[x] >> 24 & 255);
      }

      this.writeRecord(1, 58, colorBytesOut, 0);
      this.writeRecord(3, 0, this.highScoreBytes, 0);
      this.writeRecord(4, 0, this.saveRecord, 0);
      this.writeRecord(5, 0, this.configRecord, 0);
   }

   public void writeKeyBindings() {
      byte[] buffer = new byte[4];
      buffer[0] = (byte)this.optionValues[5];
      this.writeRecord(1, 18, buffer, 0);

      // Each value is cut to one byte. Reading sign-extends, so only -128..127 round-trips
      // unchanged.
      for (int x = 0; x < 16; x++) {
         buffer[0] = (byte)this.comboTable[x][0];
         buffer[1] = (byte)this.comboTable[x][1];
         this.writeRecord(1, 22 + x * 2, buffer, 2);
      }
   }

   private byte[] loadBackground(int index) {
      String[] path = new String[] {
         "bg_ryu.jar",
         "bg_honda.jar",
         "bg_blanka.jar",
         "bg_guile.jar",
         "bg_ken.jar",
         "bg_chunli.jar",
         "bg_zangief.jar",
         "bg_dhalsim.jar",
         "bg_bison.jar",
         "bg_sagat.jar",
         "bg_balrog.jar",
         "bg_vega.jar"
      };
      byte[] data = this.readResource(path[index]);
      System.gc();
      return data;
   }

   // Adds to the upper 16 bits, keeping the lower 16 bits
   int addHigh16(int to, int add) {
      // Any carry out of bit 31 is lost and the low half never changes. For example, 0x00030005
      // plus 2 gives 0x00050005.
      return (to & 65535) + ((to & -65536) + (add << 16 & -65536) & -65536);
   }

   // Subtracts from the upper 16 bits, keeping the lower 16 bits
   int subHigh16(int to, int add) {
      return (to & 65535) + ((to & -65536) - (add << 16 & -65536) & -65536);
   }

   short highWord(int value) {
      // The high half is read as signed, so 0xFFFF0000 gives -1.
      return (short)(value >> 16 & '\uffff');
   }

   // Replaces the upper 16 bits, keeping the lower 16 bits
   int setHigh16(int to, int high) {
      // Only the low 16 bits of high are kept.
      return to & 65535 | high << 16 & -65536;
   }

   private short[][] readShortRows20(int id) {
      byte[] jarBytes = this.loadJarData(id);
      // The data holds little-endian shorts, 20 per row (40 bytes). Its length is expected to be a
      // multiple of 40. For example, bytes 0x34, 0x12 give 0x1234.
      short[][] shortRows = new short[jarBytes.length / 20 / 2][20];

      for (int y = 0; y < jarBytes.length / 2; y += 20) {
         for (int i = 0; i < 20; i++) {
            shortRows[y / 20][i] = (short)(((jarBytes[(y + i) * 2 + 1] & 255) << 8) + (jarBytes[(y + i) * 2] & 255));
         }
      }

      return shortRows;
   }

   private short[][] readShortRows13(int id) {
      byte[] jarBytes = this.loadJarData(id);
      // Rows are 13 shorts, which is 26 bytes of data each.
      short[][] shortRows = new short[jarBytes.length / 13 / 2][13];

      for (int y = 0; y < jarBytes.length / 2; y += 13) {
         for (int i = 0; i < 13; i++) {
            shortRows[y / 13][i] = (short)(jarBytes[(y + i) * 2 + 1] << 8 | jarBytes[(y + i) * 2] & 255);
         }
      }

      return shortRows;
   }

   public void loadTitleImage(int n) {
      // Index 0 must come first, because it allocates both arrays, sized like keyCodes (17). n
      // must lie in 0..16.
      try {
         if (n == 0) {
            int intSize = this.keyCodes.length;
            this.titleImageIds = new int[intSize];
            this.titleSpriteIds = new int[intSize];
         }

         this.titleImageIds[n] = this.loadImageResource(this.keyCodes[n], "img_title.jar", 0, false);
         this.titleSpriteIds[n] = this.addSprite(this.titleImageIds[n]);
         this.clearSpriteFlags(this.titleSpriteIds[n], 2);
      } catch (Throwable e) {
      }
   }

   public int loadTitleFrame(int front, int frames) {
      try {
         int[] imageIds = new int[]{22, 19, 2, 18, 20, 3, 27, 5, 25, 23, 1, 0};
         // front must lie in 0..11. Any failure returns 0.
         return frames != 0
            ? this.loadImageResource(imageIds[front], "img_title.jar", front + 1, true)
            : this.loadImageResource(imageIds[front], "img_title.jar", 0, true);
      } catch (Exception e) {
         return 0;
      }
   }

   public void loadIconImages() {
      try {
         int[] iconIds = new int[]{8, 12, 10, 9, 29};
         int length = iconIds.length;
         this.iconImageIds = new int[length];

         for (int i = 0; i < length; i++) {
            // Entry 4 comes from img_title.jar and the rest through loadImage.
            if (i == 4) {
               this.iconImageIds[i] = this.loadImageResource(iconIds[i], "img_title.jar", 0, false);
            } else {
               this.iconImageIds[i] = this.loadImage(iconIds[i]);
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Depends on loadIconImages. Buttons 1..4 share iconImageIds[2], and buttons 5 and 6 share
    * iconImageIds[3].
    */
   public void loadIconSprites() {
      try {
         this.stageSprite = 0;
         this.setSpriteFlags(this.stageSprite, 8192);
         this.setSpriteScale(this.stageSprite, 0, 100);
         this.setSpritePosition(this.stageSprite, 0, 0);
         this.setImageGrid(this.iconImageIds[3], 13, 14);
         this.setImageGrid(this.iconImageIds[4], 12, 12);
         this.iconSpriteIds = new int[8];
         this.iconSpriteIds[0] = this.addSprite(this.iconImageIds[0]);
         this.iconSpriteIds[7] = this.addSprite(this.iconImageIds[1]);

         int i;
         for (i = 1; i <= 4; i++) {
            this.iconSpriteIds[i] = this.addSprite(this.iconImageIds[2]);
         }

         this.iconSpriteIds[5] = this.addSprite(this.iconImageIds[3]);
         this.iconSpriteIds[6] = this.addSprite(this.iconImageIds[3]);

         for (i = 0; i < 8; i++) {
            this.clearSpriteFlags(this.iconSpriteIds[i], 2);
         }
      } catch (Throwable e) {
      }
   }

   private void releaseImages() {
      for (int n = 0; n < 4; n++) {
         this.releaseImage(this.iconImageIds[n]);
      }

      for (int n = 0; n < 8; n++) {
         this.releaseSprite(this.iconSpriteIds[n]);
      }

      // The VS faces, which the title load makes again: a match start that goes back to the title holds them.
      for (int n = 0; n < 2; n++) {
         this.releaseImage(this.faceImageIds[n]);
         this.releaseSprite(this.faceSpriteIds[n]);
      }

      this.releaseSprite(this.stageSprite);
      // -1 marks the sprite as released.
      this.stageSprite = -1;
   }

   private void resetTimer() {
      this.menuStep = 0;
      this.menuState++;
   }

   private void updateExitConfirm() {
      try {
         this.addBox(0, 0, this.screenWidth, this.screenHeight, 115);
         if (this.isJustPressed(4100) != 0 || this.isJustPressed(33024) != 0) {
            // Either key toggles the choice between 0 and 1.
            this.attackPower ^= 1;
         }

         if (this.isJustPressed(65568) != 0) {
            if (this.attackPower == 1) {
               this.menuState = 0;
               this.menuStep = 1;
               // The option texts are replaced only when the message differs, so repeated calls on
               // this screen don't reset them.
               if (!this.messageText.equals(this.messages[0])) {
                  this.setCommandListener(null);
                  this.messageText = this.messages[0];
                  this.currentSubtitle = "";
                  this.awaitingOption = true;
                  this.setOptionTexts(this.messageText, this.currentSubtitle);
               }
            } else {
               this.midlet.requestExit();
            }
         }

         this.textCount = 0;
         this.setTextLayout(32, 0, 8);
         // White (0xFFFFFF) marks the selected entry and grey (0x808080) the other one. The cursor
         // sits 2 pixels below each text row.
         this.addText(0, 76, 16777215, this.messages[13], 10);
         this.addText(0, 96, 16777215, this.messages[14], 10);
         if (this.attackPower == 0) {
            this.addText(0, 128, 16777215, this.messages[15], 10);
            this.addText(0, 144, 8421504, this.messages[16], 10);
         } else {
            this.addText(0, 128, 8421504, this.messages[15], 10);
            this.addText(0, 144, 16777215, this.messages[16], 10);
         }

         this.setSpriteFlags(this.titleSpriteIds[14], 2);
         this.setSpritePosition(this.titleSpriteIds[14], 95, 130 + this.attackPower * 16);
         return;
      } catch (Throwable e) {
         while (true) {
         }
      }
   }

   private void updateQuitConfirm() {
      if (this.isJustPressed(4100) != 0 || this.isJustPressed(33024) != 0) {
         this.quitChoice ^= 1;
      }

      if (this.isJustPressed(65568) != 0) {
         if (this.quitChoice == 1) {
            if (!this.messageText.equals(this.messages[3])) {
               this.setCommandListener(null);
               this.messageText = this.messages[3];
               this.currentSubtitle = "";
               this.awaitingOption = true;
               this.setOptionTexts(this.messageText, this.currentSubtitle);
            }

            // Choice 1 shows messages[3] and takes pauseTimer from fadeMode. Choice 0 resets
            // players, game and all menu state.
            this.menuState = this.fadeMode;
         } else {
            this.clearSpriteFlags(this.titleSpriteIds[14], 2);
            this.optionsFromPause = 0;
            this.screenMode = 0;
            this.releaseSlots();
                        this.resetGame();
            this.cursorIndex = 0;
            this.aiCounter = 0;
            this.lastFacing = 0;
            this.menuState = 0;
            this.menuStep = 0;
            this.cursor = 0;
            this.selection = 0;
            this.optionsScreen = 0;
            this.marginX = 0;
            if (!this.messageText.equals("")) {
               this.setCommandListener(null);
               this.messageText = "";
               this.currentSubtitle = "";
               this.awaitingOption = true;
               this.setOptionTexts(this.messageText, this.currentSubtitle);
            }

            this.abortFlag = false;
            this.titleLoadingOn = true;
            this.dialogCounter = 0;
            this.lastKey = 2;
         }
      }

      this.textCount = 0;
      this.setTextLayout(32, 0, 8);
      this.addText(0, 96, 16777215, this.messages[17], 10);
      if (this.quitChoice == 0) {
         this.addText(this.screenWidth / 2 - 21, 130, 16777215, this.messages[15], 10);
         this.addText(this.screenWidth / 2 - 21, 146, 8421504, this.messages[16], 10);
      } else {
         this.addText(this.screenWidth / 2 - 21, 130, 8421504, this.messages[15], 10);
         this.addText(this.screenWidth / 2 - 21, 146, 16777215, this.messages[16], 10);
      }

      this.setSpritePosition(
         this.titleSpriteIds[14], this.screenWidth / 2 - 22, 132 + this.quitChoice * 16
      );
   }

   // Word-wraps messages 304..310; each entry packs a line's start (low 16 bits) and end (high bits)
   public void layoutMenuText() {
      // Text may use the screen width less 6 pixels on each side, e.g. 240 gives 228.
      int maxWidth = this.screenWidth - 6 - 6;

      for (int y = 0; y < 3; y++) {
         for (int x = 0; x < 20; x++) {
            this.tileFlags[y][x] = 0;
         }
      }

      for (int y = 0; y < 4; y++) {
         for (int x = 0; x < 20; x++) {
            this.tileMapB[y][x] = 0;
         }
      }

      // Messages 304..306 go to tileFlags and 307..310 go to tileMapB. Each message has room for
      // at most 20 lines.
      for (int y = 0; y < 3; y++) {
         int start = 0;
         int count = 0;
         int lastSpace = 0;
         int line = 0;

         for (int x = 0; x < this.messages[304 + y].length(); x++) {
            if (this.messages[304 + y].regionMatches(false, x, " ", 0, 1)) {
               lastSpace = x;
            }

            if (this.measureText(this.messages[304 + y], start, count, 1) > maxWidth) {
               // Each entry holds the line start in the low 16 bits and the line end in 12 bits
               // above them. Ends above 4095 wrap.
               this.tileFlags[y][line] = start & 65535 | (lastSpace & 4095) << 16;
               line++;
               count = 0;
               start = lastSpace + 1;
               // Scanning resumes just after the last space, which becomes the new line's first
               // character.
               x = lastSpace;
            } else {
               count++;
            }
         }

         this.tileFlags[y][line] = start & 65535 | (start + count & 4095) << 16;
      }

      for (int y = 0; y < 4; y++) {
         int start = 0;
         int count = 0;
         int lastSpace = 0;
         int line = 0;

         for (int x = 0; x < this.messages[307 + y].length(); x++) {
            if (this.messages[307 + y].regionMatches(false, x, " ", 0, 1)) {
               lastSpace = x;
            }

            if (this.measureText(this.messages[307 + y], start, count, 1) > maxWidth) {
               this.tileMapB[y][line] = start & 65535 | (lastSpace & 4095) << 16;
               line++;
               count = 0;
               start = lastSpace + 1;
               x = lastSpace;
            } else {
               count++;
            }
         }

         this.tileMapB[y][line] = start & 65535 | (start + count & 4095) << 16;
      }
   }

   private void releaseSlotsMenu() {
      // This key returns to messages[0] with the cursor at the top.
      if (this.isJustPressed(131072) != 0) {
         this.menuState = 0;
         this.menuStep = 1;
         this.cursorIndex = 0;
         this.setCommandListener(null);
         this.messageText = this.messages[0];
         this.currentSubtitle = "";
         this.awaitingOption = true;
         this.setOptionTexts(this.messageText, this.currentSubtitle);
      }
   }

   private void openBangoUrlMenu() {
      try {
         this.gameFlag = this.midlet.platformRequest("http://portal.example");
         System.out.println(new StringBuffer().append("check: ").append(this.gameFlag).toString());
      } catch (Exception e) {
      }

      // requestExit runs on every call, whatever the request returned.
      this.midlet.requestExit();
      if (this.isJustPressed(131072) != 0) {
         this.menuState = 0;
         this.menuStep = 1;
         this.cursorIndex = 0;
         this.setCommandListener(null);
         this.messageText = this.messages[0];
         this.currentSubtitle = "";
         this.awaitingOption = true;
         this.setOptionTexts(this.messageText, this.currentSubtitle);
      }
   }

    int viewWidth;

    int auxState;

    String currentTitle = "";
    int[] keyIconSprites = null;

    /**
     * Handles one frame of the options menu: reads input, applies it, then draws. Rows run
     * 0..maxRow, which is 6 when optionsFromPause is 0 and 7 otherwise.
     */
    private void updateMenu() {
        int maxRow;
        if (optionsFromPause == 0) {
            maxRow = 6;
        } else {
            maxRow = 7;
        }
        
        currentSubtitle = "";  // Reset immediately

        if (maxRow != 7) {  // maxRow == 6
            if (isJustPressed(0x8100) != 0) {
                cursorIndex++;
                // When timer is 1, row 6 is hidden (it is not drawn below), so the cursor steps
                // over it in both directions.
                if (cursorIndex == 6 && timer == 1) {
                    cursorIndex++;
                }
            }
            
            if (isJustPressed(4100) != 0) {
                cursorIndex--;
                if (cursorIndex == 6 && timer == 1) {
                    cursorIndex--;
                }
            }
        } else {  // maxRow == 7 (optionsFromPause != 0): row 1 is skipped
            if (isJustPressed(0x8100) != 0) {
                cursorIndex++;
                if (cursorIndex == 6 && timer == 1) {
                    cursorIndex++;
                }
                // With optionsFromPause non-zero, row 1 is skipped as well; its handler below does
                // nothing in that state.
                if (cursorIndex == 1) {
                    cursorIndex++;
                }
            }
            
            if (isJustPressed(4100) != 0) {
                cursorIndex--;
                if (cursorIndex == 6 && timer == 1) {
                    cursorIndex--;
                }
                if (cursorIndex == 1) {
                    cursorIndex--;
                }
            }
        }
            
        // Wrapping below row 0 lands on the last row, or on row 5 when row 6 is hidden and maxRow
        // is 6. Moving down from 5 in that case gives 7, which wraps to 0 below.
        if (cursorIndex < 0) {
            cursorIndex = maxRow;
            if (cursorIndex == 6 && timer == 1) {
                cursorIndex = maxRow - 1;
            }
        }
        if (cursorIndex > maxRow) {
            cursorIndex = 0;
        }
        
        // Leaving the menu hides the cursor sprite and returns early, so nothing is drawn this
        // frame.
        if (isJustPressed(131072) != 0) {
            clearSpriteFlags(titleSpriteIds[14], 2);
            cursorIndex = 0;
            lastFacing = 0;
            // Rows 1, 2, 4 and 5 keep their values in optionValues[0], [1], [3] and [4]. Row 3 keeps
            // its value in saveRecord[0], so optionValues[2] is not copied.
            saveInts[0] = optionValues[0];
            saveInts[1] = optionValues[1];
            saveInts[2] = optionValues[3];
            saveInts[3] = optionValues[4];
            
            if (optionsFromPause == 0) {
                menuStep = 1;
                optionsScreen = 0;
                // Titles are reset only when they change, which avoids redundant listener and text
                // updates.
                if (!currentTitle.equals(messages[0])) {
                    setCommandListener(null);
                    currentTitle = messages[0];
                    currentSubtitle = "";
                    
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
            } else {
                screenMode++;
                SoundManager.playingIndex = 1;
                SoundManager.stopAll();
                
                resetStub();
                SoundManager.stopAll();
            }
            
            // The records are written before refreshState runs.
            writeSaveRecords();
                        if (optionValues[3] == 0) {
                SoundManager.stopAll();
            }
            if (optionsFromPause == 0) {
                abortFlag = false;
                titleLoadingOn = true;
                dialogCounter = 0;
            }
            
            return;
        }
        
        switch (cursorIndex) {
            case 0:
                if (isJustPressed(0x10020) != 0) {
                    
                    // Create the 7 sprites from the title image
                    
                    keyIconSprites = new int[7];
                    titleImageIds[16] = loadImageResource(28, "img_title.jar", 0, false); 
                    setImageGrid(titleImageIds[16], 12, 12);
                    for (int i = 0; i < 7; i++) {
                        keyIconSprites[i] = addSprite(titleImageIds[16]);
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                    
                    optionsScreen++;
                }
                break;

            case 1:
                if (optionsFromPause == 0) {
                    if (isJustPressed(8208) != 0) {
                        optionValues[0]--;
                    }
                    if (isJustPressed(82016) != 0) {
                        optionValues[0]++;
                    }
                    // This wraps one step per frame into 0..2: -1 becomes 2 and 3 becomes 0. It
                    // only holds while the value stays within -1..3.
                    optionValues[0] = (optionValues[0] + 3) % 3;
                }
                break;
                
            case 2:
                if (isJustPressed(90224) != 0) {
                    // Rows 2, 4 and 5 use optionValues[cursorIndex - 1]. XOR keeps a 0/1 value
                    // toggling between 0 and 1.
                    optionValues[cursorIndex - 1] ^= 1;
                }
                break;
                
            case 3:
                if (isJustPressed(90224) != 0) {
                    saveRecord[0] ^= 1;
                }
                break;
                
            case 4:
                if (isJustPressed(8208) != 0) {
                    // The row 4 value cycles through 0..5.
                    optionValues[cursorIndex - 1]--;
                    if (optionValues[cursorIndex - 1] < 0) {
                        optionValues[cursorIndex - 1] = 5;
                    }
                }
                
                if (isJustPressed(16448) != 0) {
                    optionValues[cursorIndex - 1]++;
                    if (optionValues[cursorIndex - 1] > 5) {
                        optionValues[cursorIndex - 1] = 0;
                    }
                }
                break;
                
            case 5:
                if (isJustPressed(90224) != 0) {
                    optionValues[cursorIndex - 1] ^= 1;
                }
                break;
                
            case 6:
                if (isJustPressed(8208) != 0) {
                    // The configRecord value cycles through 0..4. Titles are read again after
                    // loadStrings because it reloads messages.
                    configRecord[0]--;
                    if (configRecord[0] < 0) {
                        configRecord[0] = 4;
                    }
                    loadStrings();
                    
                    setCommandListener(null);
                    if (viewWidth == 0) {
                        currentTitle = messages[1];
                    } else {
                        currentTitle = messages[3];
                    }
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                
                if (isJustPressed(82016) != 0) {
                    configRecord[0]++;
                    if (configRecord[0] > 4) {
                        configRecord[0] = 0;
                    }
                    loadStrings();
                    
                    setCommandListener(null);
                    if (viewWidth == 0) {
                        currentTitle = messages[1];
                    } else {
                        currentTitle = messages[3];
                    }
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                break;
                
            case 7:
                if (isJustPressed(0x10020) != 0) {
                    quitChoice = 1;
                    
                    if (!currentTitle.equals("")) {
                        setCommandListener(null);
                        currentTitle = currentSubtitle = "";
                        awaitingOption = true;
                        setOptionTexts(currentTitle, currentSubtitle);
                    }
                    // The old pauseTimer is kept in fadeMode before it is overwritten. The return
                    // skips drawing.
                    fadeMode = menuState;
                    menuState = 7;
                    return;
                }
                break;
        }
        
        // --- DRAWING THE MENU HERE ---
        // call addText for menu options.
        setTextLayout(32, 0, 8);
        // Coordinates come from a 240x240 layout scaled to the screen. For example, with a width
        // of 176, x = 236 * 176 / 240 = 173.
        addText(screenWidth / 2, 22 * screenHeight / 240, 0xFFFFFF, messages[104], 10);
        
        for (int line = 0; line < maxRow + 1; line++) {
            int color;
            if (line == cursorIndex) {
                color = 0xFFFFFF;
            } else {
                color = 0x808080;
            }
            // Rows are 25 apart, starting 25 above 80 * screenHeight / 240. At a height of 240,
            // row 0 is at y = 55 and row 7 at y = 230.
            int opY = 80 * screenHeight / 240 + line * 25 - 25;
            if (line != 6 || timer != 1) {
                addText(6 * screenWidth / 240, opY, color, messages[18+line], 0);
            }
            // Row 7 has no value text.
            if (line <= 6) {
                
                if (line == 1) {
                    // Value labels are indexed by the stored value: row 1 uses messages 98..100,
                    // rows 2 and 5 use 101..102, and row 4 uses 105..110.
                    addText(236 * screenWidth / 240, opY, color, messages[98 + optionValues[0]], 5);
                } else if (line >= 2) {
                    if (line == 3) {
                        // Brackets mark the selected choice. A value other than 0 or 1 draws
                        // nothing.
                        switch (saveRecord[0]) {
                            case 0:
                                addText(236 * screenWidth / 240, opY, color, 
                                    new StringBuffer().append("[").append(messages[296])
                                                       .append("] ").append(messages[297]).toString()
                                            , 5);
                                break;
                            case 1:
                                addText(236 * screenWidth / 240, opY, color, 
                                    new StringBuffer().append(messages[296])
                                                       .append(" [").append(messages[297]).append("]").toString()
                                            , 5);
                                break;
                        }
                    } else if (line == 6) {
                        if (timer == 0) {
                            addText(236 * screenWidth / 240, opY, color, messages[103], 5);
                        }
                    } else if (line != 4) {
                        addText(236 * screenWidth / 240, opY, color, messages[101+optionValues[line-1]], 5);
                    } else {
                        addText(236 * screenWidth / 240, opY, color, messages[105+optionValues[line-1]], 5);
                    }
                }
            }
        }
        setSpriteFlags(titleSpriteIds[14], 2);
        setSpriteScale(titleSpriteIds[14], 50, 50);
        // The cursor sprite sits 11 above the row's text y, at y = 44 for row 0 at a height of
        // 240.
        setSpritePosition(titleSpriteIds[14], 10, 80 * screenHeight / 240 + (25 * cursorIndex-25) - 11);
    }
    int animTick = 0;
    int gameCounter = 0;
    int innerCounter = 0;
    Graphics graphics;
    int subState = 0;
    FighterState activeEntity;
    FrameAnimator[] primarySprites;
    FrameAnimator[] secondarySprites;
    FrameAnimator[][][] spriteGroups = new FrameAnimator[2][][];
    FrameAnimator[][] spriteTable;
    String[] fighterNames = {"RYU", "EDMOND HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI", "ZANGIEF", "DHALSIM", "RYU/KEN",
            "M.BISON", "SAGAT", "BALROG", "VEGA"};
    int titleIdx;
    int intermediateStateTop;
    int previewedLayout;
    // copy of comboTable taken before editing, used to detect and revert changes
    int[][] bindingsSnapshot = new int[16][2];
    int originalKeySet;
    String[] keypadLabels = {"", "", "", "", "", "1", "3", "4", "6", "7", "9", "0", "#", "*"};
    String[] altKeyLabels = {"4,5", "1,2", "7,8", "", "", "3", "6", "9", "0", "#", "*"};
    /**
     * Indexes into fighterNames. Its 11 entries fill the info pages of state 6 and the rows of
     * state 7.
     */
    int[] fighterOrder = {8, 2, 1, 5, 3, 7, 6, 11, 12, 10, 9};
    /**
     * Layouts 0 and 1 list the same 14 key ids and layout 2 lists 11, so every layout fits in the
     * 16 rows of comboTable. keypadLabels and altKeyLabels have matching lengths.
     */
    int[][] keyLayouts = {{4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16}, {4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16},
            {19, 17, 18, 0, 1, 8, 11, 14, 5, 15, 16}};
    /**
     * Indexed by fighterOrder position, in parallel with moveTextLengths. Each offset is the previous one
     * plus its length (44+3=47, 47+2=49, ..., 65+3=68), so the texts they point to form one block
     * from texts[44] to texts[70].
     */
    int[] moveTextOffsets = {44, 47, 49, 51, 53, 55, 57, 59, 62, 65, 68};
    int[] moveTextLengths = {3, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3};

    /**
     * Draws and advances the controls menu by one frame per call. optionsScreen selects the screen:
     * 1 option list, 2 layout choice, 3 layout confirmation, 4 binding editor, 5 save
     * confirmation, 6 info pages, 7 fighter list, 8 drawn by SoundManager, 9 save countdown, 10
     * wait after saving, 11 hide cursor. Outside state 0 it needs texts, keyIconSprites (7 entries) and
     * titleSpriteIds (15 entries) to be set.
     */
    public void renderState() {
        switch (optionsScreen) {
            case 0:
                updateMenu();
                break;
            case 1:
                // The title is set only when it differs, so the command listener and option texts
                // are not reset on every frame.
                if (!currentTitle.equals(messages[3])) {
                    setCommandListener(null);
                    currentTitle = messages[3];
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                if (isJustPressed(33024) != 0) {
                    titleIdx++;
                }
                if (isJustPressed(4100) != 0) {
                    titleIdx--;
                }
                // The three entries wrap around in both directions.
                if (titleIdx < 0) {
                    titleIdx = 2;
                }
                if (titleIdx > 2) {
                    titleIdx = 0;
                }
                if (isJustPressed(131072) != 0) {
                    titleIdx = 0;
                    optionsScreen = 0;
                    for (int i = 0; i < 7; i++) {
                        // Hides the seven icon sprites before leaving.
                        clearSpriteFlags(keyIconSprites[i], 4098);
                        releaseSprite(keyIconSprites[i]);
                    }
                    if (optionsFromPause == 0) {
                        if (!currentTitle.equals(messages[1])) {
                            setCommandListener(null);
                            currentTitle = messages[1];
                            currentSubtitle = "";
                            awaitingOption = true;
                            setOptionTexts(currentTitle, currentSubtitle);
                        }
                    } else {
                        if (!currentTitle.equals(messages[3])) {
                            setCommandListener(null);
                            currentTitle = messages[3];
                            currentSubtitle = "";
                            awaitingOption = true;
                            setOptionTexts(currentTitle, currentSubtitle);
                        }
                    }
                } else if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                    // titleIdx picks the entry: 0 opens the layout choice at the current layout, 1
                    // the binding editor, and 2 the fighter list.
                    if (titleIdx == 0) {
                        optionsScreen = 2;
                        titleIdx = optionValues[5];
                        // Kept so that leaving state 2 can tell whether the layout changed.
                        originalKeySet = optionValues[5];
                    } else if (titleIdx == 1) {
                        titleIdx = 0;
                        intermediateStateTop = 0;
                        optionsScreen = 4;
                        // Copy the current bindings first, because the rebuild below reads old
                        // assignments from this copy while it overwrites comboTable.
                        for (int i = 0; i < 16; i++) {
                            bindingsSnapshot[i][0] = comboTable[i][0];
                            bindingsSnapshot[i][1] = comboTable[i][1];
                        }
                        // rebuild the binding list for the current layout, keeping assignments already made
                        for (int i = 0; i < keyLayouts[optionValues[5]].length; i++) {
                            comboTable[i][0] = keyLayouts[optionValues[5]][i];
                            comboTable[i][1] = 0;
                            // If a key id appears in several old rows with a nonzero value, the
                            // last of those rows wins.
                            for (int j = 0; j < 16; j++) {
                                if (keyLayouts[optionValues[5]][i] == bindingsSnapshot[j][0]
                                        && bindingsSnapshot[j][1] != 0) {
                                    comboTable[i][1] = bindingsSnapshot[j][1];
                                }
                            }
                        }
                        // Snapshot again after the rebuild. The change check on leaving state 4
                        // then compares against the rebuilt list, not the list from before it.
                        for (int i = 0; i < 16; i++) {
                            bindingsSnapshot[i][0] = comboTable[i][0];
                            bindingsSnapshot[i][1] = comboTable[i][1];
                        }
                    } else if (titleIdx == 2) {
                        titleIdx = 0;
                        intermediateStateTop = 0;
                        optionsScreen = 7;
                    }
                    // Returning skips the shared header at the end, even when the new state is 2.
                    return;
                } else {
                    addText(0, 32 * screenHeight / 240, 0xffffff, messages[111], 10);
                    for (int i = 0; i < 3; i++) {
                        int col;
                        if (i == titleIdx) {
                            col = 0xffffff;
                        } else {
                            col = 0x808080;
                        }
                        // Positions are given for a 240x240 reference and then scaled. At a height
                        // of 320, row 0 sits at 80*320/240-2 = 104 and rows are 25*320/240 = 33
                        // apart.
                        addText(65 * screenWidth / 240, 80 * screenHeight / 240 - 2 + i * (25 * screenHeight / 240), col, messages[26 + i], 0);
                    }
                    setSpriteFlags(titleSpriteIds[14], 2);
                    setSpritePosition(titleSpriteIds[14], 52 * screenWidth / 240,
                            80 * screenHeight / 240 - 2 - 11 + (25 * screenHeight / 240) * titleIdx);
                    addText(10, 180 * screenHeight / 240, 0xffff00, messages[112], 0);
                    addText(10, 200 * screenHeight / 240, 0xffff00, messages[29 + optionValues[5]], 0);
                }
                break;
            case 2: {
                if (!currentTitle.equals(messages[3])) {
                    setCommandListener(null);
                    currentTitle = messages[3];
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                if (isJustPressed(82016) != 0) {
                    titleIdx++;
                }
                if (isJustPressed(8208) != 0) {
                    titleIdx--;
                }
                if (titleIdx < 0) {
                    titleIdx = 2;
                }
                if (titleIdx > 2) {
                    titleIdx = 0;
                }
                // layoutBindings[titleIdx] has one row per binding. Column 1 selects a value text at
                // texts[34 + value], and column 0 selects a key text at texts[32 + value].
                int bindingCount = layoutBindings[titleIdx].length;
                // Updated every frame to the previewed layout, so state 3 asks about whichever
                // layout was on screen when the player backed out.
                previewedLayout = titleIdx;
                setSpriteFlags(titleSpriteIds[13], 2);
                setSpritePosition(titleSpriteIds[13], 12 * screenWidth / 240,
                        68 * screenHeight / 240 - 1 - 4);
                setSpriteFlags(titleSpriteIds[14], 2);
                setSpritePosition(titleSpriteIds[14], screenWidth - 12 * screenWidth / 240,
                        68 * screenHeight / 240 - 1 - 4);
                String[] rowTexts;
                // At most three extra rows are inserted after row 1 (one for layouts 0 and 1,
                // three for layout 2), so four spare slots always suffice.
                rowTexts = new String[bindingCount + 4];

                int rowCount = 0;
                for (int i = 0; i < bindingCount; i++) {
                    rowTexts[rowCount] = "";
                    rowTexts[rowCount] = new StringBuffer().append(rowTexts[rowCount])
                            .append(messages[34 + layoutBindings[titleIdx][i][1]]).toString();
                    rowCount++;
                    if (i == 1) {
                        switch (titleIdx) {
                            case 0:
                            case 1:
                                rowTexts[rowCount++] = messages[113];
                                break;
                            case 2:
                                rowTexts[rowCount++] = messages[114];
                                rowTexts[rowCount++] = messages[115];
                                rowTexts[rowCount++] = messages[116];
                                break;
                            default:
                                break;
                        }
                    }
                }

                boolean[] iconPlaced = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    iconPlaced[i] = false;
                }

                int count = 0;
                int rowX = 22 * screenWidth / 240;
                int contX = 220 * screenWidth / 240;
                int keyX = 12 * screenWidth / 240;
                int contY = 116 * screenHeight / 240;
                int rowY = 102 * screenHeight / 240;
                int rowH = 25 * screenHeight / 240;
                rowY += 5;

                // at most four rows are shown, starting at intermediateStateTop
                for (int i = intermediateStateTop; i < rowCount; i++) {
                    if (titleIdx != 0 && titleIdx != 1) {
                        String[] keys = {"4,5", "1,2", "4", "2x2", "1x2", "7,8", "3", "6", "9", "0", "#"};

                        if (i < 11) {
                            addText(rowX, contY + count * rowH, 0xffffff, keys[i], 0);
                        }

                        addText(contX, contY + count * rowH, 0xffffff, rowTexts[i], 5);

                        // Layout 2 rows use text labels only, so the icon sprites stay hidden.
                        clearSpriteFlags(keyIconSprites[0], 4098);
                        clearSpriteFlags(keyIconSprites[1], 4098);
                        clearSpriteFlags(keyIconSprites[2], 4098);
                        clearSpriteFlags(keyIconSprites[3], 4098);
                        clearSpriteFlags(keyIconSprites[4], 4098);
                    } else {
                        addText(contX, contY + count * rowH, 0xffffff, rowTexts[i], 5);
                        if (titleIdx == 0) {
                            if (i == 4) {
                                addText(rowX, contY + count * rowH, 0xffffff, "3", 0);
                            }
                            if (i == 5) {
                                addText(rowX, contY + count * rowH, 0xffffff, "6", 0);
                            }
                            if (i == 6) {
                                addText(rowX, contY + count * rowH, 0xffffff, "9", 0);
                            }
                            if (i == 7) {
                                addText(rowX, contY + count * rowH, 0xffffff, "0", 0);
                            }
                            if (i == 8) {
                                addText(rowX, contY + count * rowH, 0xffffff, "#", 0);
                            }
                        } else {
                            if (i == 4 || i == 5) {
                                addText(rowX, contY + count * rowH, 0xffffff,
                                        messages[32 + layoutBindings[titleIdx][i - 1][0]], 0);
                            }
                            if (i == 6) {
                                addText(rowX, contY + count * rowH, 0xffffff, "3", 0);
                            }
                            if (i == 7) {
                                addText(rowX, contY + count * rowH, 0xffffff, "6", 0);
                            }
                        }

                        // Only the odd entries are read, as x positions for rows 0 to 3.
                        int[] iconXs = {keyX * 2, rowX + 18, keyX * 1, rowX,
                                keyX * 0, rowX, keyX * 3, rowX};

                        int[] iconFrames = {2, 1, 0, 3};

                        // Only the first five rows carry icon sprites. iconPlaced records which sprites
                        // have already been placed this frame, so a later row does not hide them
                        // again.
                        if (i >= 0 && i < 5) {
                            int iconXIndex = i * 2;
                            if (i == 0) {
                                setSpritePosition(keyIconSprites[0], rowX, rowY + count * rowH);
                                setSpriteFrameIndex(keyIconSprites[0], 0);
                                setSpriteFlags(keyIconSprites[0], 4098);
                                iconPlaced[0] = true;
                            } else if (iconPlaced[0] == false) {
                                clearSpriteFlags(keyIconSprites[0], 4098);
                            }

                            // Each visible row i moves sprites keyIconSprites[i+1..4] onto its own row,
                            // and the last row to move a sprite decides where it ends up. With
                            // rows 0-3 visible, keyIconSprites[k+1] ends on row k. At i == 4 no j passes
                            // the test, so iconXs is never read past index 7.
                            for (int j = 3; j >= 0; j--) {
                                if (j >= i) {
                                    setSpritePosition(keyIconSprites[j + 1], iconXs[iconXIndex + 1],
                                            rowY + count * rowH);
                                    setSpriteFrameIndex(keyIconSprites[j + 1], iconFrames[j]);
                                    setSpriteFlags(keyIconSprites[j + 1], 4098);
                                    iconPlaced[j + 1] = true;
                                } else if (iconPlaced[j + 1] == false) {
                                    clearSpriteFlags(keyIconSprites[j + 1], 4098);
                                }
                            }
                        }
                    }

                    count++;
                    if (count >= 4)
                        break;
                }

                if (isJustPressed(4100) != 0) {
                    intermediateStateTop--;
                }
                if (isJustPressed(33024) != 0) {
                    intermediateStateTop++;
                }
                if (intermediateStateTop < 0) {
                    intermediateStateTop = 0;
                }
                // Clamp so the last page still shows four rows; with 10 rows the top stops at 6.
                if (intermediateStateTop > rowCount - 4) {
                    intermediateStateTop = rowCount - 4;
                }

                // scroll arrows
                if (intermediateStateTop != 0) {
                    setSpritePosition(keyIconSprites[5], screenWidth - 34, 90);
                    setSpriteFrameIndex(keyIconSprites[5], 5);
                    setSpriteFlags(keyIconSprites[5], 4098);
                } else {
                    clearSpriteFlags(keyIconSprites[5], 4098);
                }

                if (intermediateStateTop < rowCount - 4) {
                    setSpritePosition(keyIconSprites[6], screenWidth - 34, screenHeight - 40);
                    setSpriteFrameIndex(keyIconSprites[6], 6);
                    setSpriteFlags(keyIconSprites[6], 4098);
                } else {
                    clearSpriteFlags(keyIconSprites[6], 4098);
                }

                addText(0, screenHeight - 20, 0xffffff, messages[117], 1);

                if (isJustPressed(131072) != 0) {
                    clearSpriteFlags(titleSpriteIds[13], 2);
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                    // A layout different from the one in use goes to confirmation in state 3.
                    // Backing out on the current layout returns straight to state 1.
                    if (titleIdx != originalKeySet) {
                        titleIdx = 0;
                        optionsScreen = 3;
                        break;
                    } else {
                        titleIdx = 0;
                        intermediateStateTop = 0;
                        optionsScreen = 1;
                    }
                }
                break;
            }
            case 3:
                if (!currentTitle.equals("")) {
                    setCommandListener(null);
                    currentTitle = "";
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                if (isJustPressed(37124) != 0) {
                    // In this state titleIdx is only the yes/no choice, 0 or 1, and 0 accepts.
                    titleIdx ^= 1;
                }
                if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    optionsScreen = 1;
                    if (titleIdx == 0) {
                        // Accepting stores the layout index and reloads the key table from it at
                        // once.
                        optionValues[5] = previewedLayout;
                        loadKeyTable(layoutBindings[optionValues[5]]);
                    }
                    titleIdx = 0;
                    previewedLayout = 0;
                    break;
                }
                addText(0, 78 * screenHeight / 240, 0xffffff, messages[118], 10);
                addText(0, 64 * screenHeight / 240, 0xffffff, messages[29 + previewedLayout], 10);
                SoundManager.drawChoice(titleIdx);
                // Returning here stops the shared header after the switch from drawing while this
                // state is active. The header shows only on the frame in which state 2 hands over.
                return;
            case 4: {
                int count = keyLayouts[optionValues[5]].length;
                if (isJustPressed(4100) != 0) {
                    titleIdx--;
                }
                if (isJustPressed(33024) != 0) {
                    titleIdx++;
                }
                // the first three rows cannot be selected
                if (titleIdx < 3) {
                    intermediateStateTop--;
                    titleIdx = 3;
                }
                if (titleIdx >= count) {
                    titleIdx = count - 1;
                }
                // First keep the cursor inside the four visible rows, then clamp the view to
                // 0..count-4. With 14 rows and the cursor on row 13, the top becomes 10.
                if (titleIdx >= intermediateStateTop + 4) {
                    intermediateStateTop = titleIdx - 3;
                }
                if (titleIdx < intermediateStateTop) {
                    intermediateStateTop = titleIdx;
                }
                if (intermediateStateTop < 0) {
                    intermediateStateTop = 0;
                }
                if (intermediateStateTop > count - 4) {
                    intermediateStateTop = count - 4;
                }
                int maxValue;
                // Layout 1 allows one more value than the other layouts.
                if (optionValues[5] == 1) {
                    maxValue = 9;
                } else {
                    maxValue = 8;
                }
                // values cycle through 0 and 4..maxValue
                if (isJustPressed(82016) != 0) {
                    comboTable[titleIdx][1]++;
                    if (comboTable[titleIdx][1] < 4) {
                        comboTable[titleIdx][1] = 4;
                    } else if (comboTable[titleIdx][1] > maxValue) {
                        comboTable[titleIdx][1] = 0;
                    }
                }
                if (isJustPressed(8208) != 0) {
                    comboTable[titleIdx][1]--;
                    if (comboTable[titleIdx][1] < 0) {
                        comboTable[titleIdx][1] = maxValue;
                    } else if (comboTable[titleIdx][1] < 4) {
                        comboTable[titleIdx][1] = 0;
                    }
                }
                addText(-5, 32 * screenHeight / 240, 0xffffff, messages[119], 10);
                addText(0, 48 * screenHeight / 240, 0xffffff, messages[120], 10);
                addText(0, 62 * screenHeight / 240, 0xffffff, messages[29 + optionValues[5]], 10);
                addText(0, 80 * screenHeight / 240, 0xffffff, messages[121], 10);
                System.gc();

                boolean[] iconPlaced = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    iconPlaced[i] = false;
                }
                int rowCount = 0;
                int textY = 125 * screenHeight / 240;
                int rowY = 112 * screenHeight / 240;
                int contX = 220;
                int iconX = 30;
                int rowH = 25;
                rowY += 5;

                // Layout 2 labels rows from altKeyLabels, except rows 3 and 4, which use the key
                // name text. Layouts 0 and 1 use key names on rows 3 and 4, keypadLabels from row
                // 5 on, and icon sprites on rows 0 to 2.
                for (int i = intermediateStateTop; i < count; i++) {
                    if (optionValues[5] != 0 && optionValues[5] != 1) {
                        String label = messages[32 + comboTable[i][0]];
                        if (i != 3 && i != 4) {
                            addText(28, textY + rowCount * rowH, 0xffffff, altKeyLabels[i], 0);
                        } else {
                            addText(28, textY + rowCount * rowH, 0xffffff, label, 0);
                        }
                        addText(contX, textY + rowCount * rowH, 0xffffff, messages[34 + comboTable[i][1]], 5);
                        clearSpriteFlags(keyIconSprites[0], 4098);
                        clearSpriteFlags(keyIconSprites[1], 4098);
                        clearSpriteFlags(keyIconSprites[2], 4098);
                        clearSpriteFlags(keyIconSprites[3], 4098);
                    } else {
                        if (i > 2) {
                            String label = messages[32 + comboTable[i][0]];
                            if (i > 4) {
                                addText(28, textY + rowCount * rowH, 0xffffff, keypadLabels[i], 0);
                            } else {
                                addText(28, textY + rowCount * rowH, 0xffffff, label, 0);
                            }
                            addText(contX, textY + rowCount * rowH, 0xffffff,
                                    messages[34 + comboTable[i][1]], 5);
                        } else {
                            addText(contX, textY + rowCount * rowH, 0xffffff,
                                    messages[34 + comboTable[i][1]], 5);
                        }

                        if (i == 0) {
                            setSpritePosition(keyIconSprites[0], iconX, rowY + rowCount * rowH);
                            setSpriteFrameIndex(keyIconSprites[0], 0);
                            setSpriteFlags(keyIconSprites[0], 4098);
                            iconPlaced[0] = true;
                            setSpritePosition(keyIconSprites[1], iconX + 18, rowY + rowCount * rowH);
                            setSpriteFrameIndex(keyIconSprites[1], 2);
                            setSpriteFlags(keyIconSprites[1], 4098);
                            iconPlaced[1] = true;
                        } else {
                            if (!iconPlaced[0]) {
                                clearSpriteFlags(keyIconSprites[0], 4098);
                            }
                            if (!iconPlaced[1]) {
                                clearSpriteFlags(keyIconSprites[1], 4098);
                            }
                        }

                        if (i == 1) {
                            setSpritePosition(keyIconSprites[2], iconX, rowY + rowCount * rowH);
                            setSpriteFrameIndex(keyIconSprites[2], 1);
                            setSpriteFlags(keyIconSprites[2], 4098);
                            iconPlaced[2] = true;
                        } else {
                            if (!iconPlaced[2]) {
                                clearSpriteFlags(keyIconSprites[2], 4098);
                            }
                        }

                        if (i == 2) {
                            setSpritePosition(keyIconSprites[3], iconX, rowY + rowCount * rowH);
                            setSpriteFrameIndex(keyIconSprites[3], 0);
                            setSpriteFlags(keyIconSprites[3], 4098);
                            iconPlaced[3] = true;
                        } else {
                            if (!iconPlaced[3]) {
                                clearSpriteFlags(keyIconSprites[3], 4098);
                            }
                        }
                    }

                    rowCount++;
                    if (rowCount >= 4) {
                        break;
                    }
                }

                setSpriteFlags(titleSpriteIds[14], 2);
                setSpritePosition(titleSpriteIds[14], 14, textY + rowH * (titleIdx - intermediateStateTop) - 11);

                int yOffset = 0;
                if (intermediateStateTop != 0) {
                    setSpritePosition(keyIconSprites[5], screenWidth - 34, 90 * screenHeight / 240 + yOffset);
                    setSpriteFrameIndex(keyIconSprites[5], 5);
                    setSpriteFlags(keyIconSprites[5], 4098);
                } else {
                    clearSpriteFlags(keyIconSprites[5], 4098);
                }

                if (intermediateStateTop < count - 4) {
                    setSpritePosition(keyIconSprites[6], screenWidth - 34,
                            screenHeight - 40 * screenHeight / 240 + yOffset);
                    setSpriteFrameIndex(keyIconSprites[6], 6);
                    setSpriteFlags(keyIconSprites[6], 4098);
                } else {
                    clearSpriteFlags(keyIconSprites[6], 4098);
                }

                if (!currentTitle.equals(messages[3])) {
                    setCommandListener(null);
                    currentTitle = messages[3];
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                }
                // Leaves for the info pages without touching comboTable, so any edits are still
                // there when state 6 returns to state 4.
                if (isJustPressed(2) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                    titleIdx = 0;
                    intermediateStateTop = 4;
                    optionsScreen = 6;
                    break;
                }
                if (isJustPressed(131072) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    int j;
                    // Only the assigned values in column 1 are compared. j reaches 16 only when
                    // every row matches the snapshot.
                    for (j = 0; j < 16; j++) {
                        if (comboTable[j][1] != bindingsSnapshot[j][1]) {
                            break;
                        }
                    }
                    // unchanged bindings go straight back, changed ones ask for confirmation
                    if (j == 16) {
                        optionsScreen = 1;
                    } else {
                        optionsScreen = 5;
                    }
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                }
                break;
            }
            case 5:
                if (!currentTitle.equals("")) {
                    setCommandListener(null);
                    currentTitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                if (!currentSubtitle.equals("")) {
                    currentSubtitle = "";
                    awaitingOption = true;
                }
                if (isJustPressed(37124) != 0) {
                    titleIdx ^= 1;
                }
                if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    if (titleIdx == 0) {
                        titleIdx = 0;
                        // intermediateStateTop serves as the frame countdown in state 9.
                        intermediateStateTop = 4;
                        optionsScreen = 9;
                    } else {
                        // Any answer other than 0 discards the edits by restoring the snapshot
                        // taken on entry to state 4.
                        titleIdx = 0;
                        for (int i = 0; i < 16; i++) {
                            comboTable[i][0] = bindingsSnapshot[i][0];
                            comboTable[i][1] = bindingsSnapshot[i][1];
                        }
                        optionsScreen = 1;
                    }
                    break;
                }
                addText(0, 32 * screenHeight / 240, 0xffffff, messages[119], 10);
                addText(0, 64 * screenHeight / 240, 0xffffff, messages[29 + optionValues[5]], 10);
                addText(0, 78 * screenHeight / 240, 0xffffff, messages[122], 10);
                SoundManager.drawChoice(titleIdx);
                break;
            case 6: {
                if (!currentTitle.equals(messages[3])) {
                    setCommandListener(null);
                    currentTitle = messages[3];
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                int pageCount = 8;
                if (isJustPressed(4100) != 0) {
                    titleIdx--;
                }
                if (isJustPressed(33024) != 0) {
                    titleIdx++;
                }
                if (titleIdx < 0) {
                    titleIdx = 0;
                }
                if (titleIdx >= pageCount) {
                    titleIdx = pageCount - 1;
                }
                if (isJustPressed(131072) != 0) {
                    titleIdx = 0;
                    optionsScreen = intermediateStateTop;
                    intermediateStateTop = 0;
                } else {
                    // pages 0-3 show two fighters each, pages 4-7 one fighter each
                    if (titleIdx >= 4) {
                        addText(0, 15 * screenHeight / 240, 0xffffff, messages[123], 10);
                        addText(0, 38 * screenHeight / 240, 0xffff00,
                                fighterNames[fighterOrder[titleIdx + 3]], 10);
                    } else {
                        addText(0, 15 * screenHeight / 240, 0xffffff, messages[123], 10);
                        addText(0, 38 * screenHeight / 240, 0xffff00,
                                fighterNames[fighterOrder[titleIdx * 2]], 10);
                    }
                    if (titleIdx < 4) {
                        for (int i = 0; i < moveTextLengths[titleIdx * 2]; i++) {
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2), 0xffffff,
                                    new StringBuffer().append(messages[34 + (6 + i)]).append(":").toString(), 0);
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2 + 1), 0xffffff,
                                    messages[moveTextOffsets[titleIdx * 2] + i], 1);
                        }
                    }
                    if (titleIdx != 0 && titleIdx < 4) {
                        addText(0, 122 * screenHeight / 240, 0xffff00,
                                fighterNames[fighterOrder[titleIdx * 2 - 1]], 10);
                        for (int i = 0; i < moveTextLengths[titleIdx * 2 - 1]; i++) {
                            addText(8, 154 * screenHeight / 240 + 18 * (i * 2), 0xffffff,
                                    new StringBuffer().append(messages[34 + (6 + i)]).append(":").toString(), 0);
                            addText(8, 154 * screenHeight / 240 + 18 * (i * 2 + 1), 0xffffff,
                                    messages[moveTextOffsets[titleIdx * 2 - 1] + i], 1);
                        }
                    } else if (titleIdx >= 4) {
                        for (int i = 0; i < moveTextLengths[titleIdx + 3]; i++) {
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2), 0xffffff,
                                    new StringBuffer().append(messages[34 + (6 + i)]).append(":").toString(), 0);
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2 + 1), 0xffffff,
                                    messages[moveTextOffsets[titleIdx + 3] + i], 1);
                        }
                    }

                    if (titleIdx != 0) {
                        setSpritePosition(keyIconSprites[5], screenWidth - 12 - 30 * screenWidth / 240,
                                35 * screenHeight / 240);
                        setSpriteFrameIndex(keyIconSprites[5], 5);
                        setSpriteFlags(keyIconSprites[5], 4098);
                    } else {
                        clearSpriteFlags(keyIconSprites[5], 4098);
                    }

                    if (titleIdx < pageCount - 1) {
                        setSpritePosition(keyIconSprites[6], screenWidth - 12 - 30 * screenWidth / 240,
                                screenHeight - 5 - 20 * screenHeight / 240);
                        setSpriteFrameIndex(keyIconSprites[6], 6);
                        setSpriteFlags(keyIconSprites[6], 4098);
                    } else {
                        clearSpriteFlags(keyIconSprites[6], 4098);
                    }
                }
                break;
            }
            case 7: {
                int total = fighterOrder.length;
                if (isJustPressed(4100) != 0) {
                    titleIdx--;
                }
                if (isJustPressed(33024) != 0) {
                    titleIdx++;
                }
                if (titleIdx < 0) {
                    titleIdx = 0;
                }
                if (titleIdx >= total) {
                    titleIdx = total - 1;
                }
                if (isJustPressed(2) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    titleIdx = 0;
                    intermediateStateTop = 7;
                    optionsScreen = 6;
                    break;
                }
                if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    // The chosen list index is handed to state 8 in intermediateStateTop.
                    intermediateStateTop = titleIdx;
                    titleIdx = 0;
                    optionsScreen = 8;
                    break;
                }
                if (isJustPressed(131072) != 0) {
                    clearSpriteFlags(titleSpriteIds[14], 2);
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    optionsScreen = 1;
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(keyIconSprites[i], 4098);
                    }
                    break;
                }
                addText(0, 32 * screenHeight / 240 - 20, 0xffffff, messages[124], 10);
                for (int i = 0; i < total; i++) {
                    addText(screenWidth / 2 - 32, 56 * screenHeight / 240 + 20 * i, 0xffffff,
                            fighterNames[fighterOrder[i]], 0);
                }
                setSpriteFlags(titleSpriteIds[14], 2);
                setSpritePosition(titleSpriteIds[14], (screenWidth / 2 - 50),
                        56 * screenHeight / 240 - 11 + 20 * titleIdx);
                break;
            }
            case 8:
                SoundManager.drawMoveList();
                break;
            case 9:
                addText(0, screenHeight / 2 - 12, 0xffffff, messages[125], 1);
                addText(0, 140 * screenHeight / 240, 0xffffff, messages[267], 1);
                addText(0, 160 * screenHeight / 240, 0xffffff, messages[268], 1);
                addText(0, 180 * screenHeight / 240, 0xffffff, messages[269], 1);
                // save once the countdown reaches zero
                intermediateStateTop--;
                if (intermediateStateTop != 0) {
                    break;
                }

                // Write first, then reload the live key table, then refresh the snapshot. A later
                // visit to state 4 then treats the saved bindings as unchanged.
                writeKeyBindings();
                loadKeyTable(comboTable);

                for (int i = 0; i < 16; i++) {
                    bindingsSnapshot[i][0] = comboTable[i][0];
                    bindingsSnapshot[i][1] = comboTable[i][1];
                }
                optionsScreen++;
                break;
            case 10:
                addText(0, screenHeight / 2 - 24, 0xffffff, messages[126], 1);
                addText(0, screenHeight / 2 + 24, 0xffffff, messages[127], 1);
                if (isJustPressed(65568) != 0) {
                    titleIdx = 0;
                    optionsScreen = 1;
                }
                break;
            case 11:
                clearSpriteFlags(titleSpriteIds[14], 2);
                break;
            default:
                break;
        }

        // Tests the state value left after the switch, so it also runs on the frame in which state
        // 2 hands over to state 3. In state 2, previewedLayout is the previewed layout.
        if (optionsScreen == 2 || optionsScreen == 3) {
            addText(0, 32 * screenHeight / 240, 0xffffff, messages[120], 10);
            addText(0, 68 * screenHeight / 240 - 4 - 2 - 2, 0xffffff, messages[29 + previewedLayout], 10);
        }
    }
    int tickCount = 0;
    int keyState = 0;
    byte bonusFlag;
    String statusText;
    String opponentName;
    int wipeCount;
    int countdown;
    int bonusTimer;
    short bgmVolume;
    byte animPhaseA;
    byte activeSide;
    int comboCount;
    int difficulty;
    int baseScore;
    int bonusScore;
    byte animIndex3;
    byte aiDelay;
    byte aiTarget;
    int bonusScore2;
    int animIndex;
    int cursorDelay;
    int effectCount;
    int cameraY;
    int upKeyMask;
    int downKeyMask;
    int leftKeyMask;
    int rightKeyMask;
    int hasTarget;
    int hitStunTimer;
    int facing3;
    int clampFighterToStage;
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
    String encodedTitle = "\ufffd\u0290M\ufffd\ufffd\ufffdc";
    boolean loadingScreenOn = false;
    int[] faceSpriteIds = new int[2];
    int[][] buttonRects = new int[][]{{0, 0, 48, 18}, {48, 0, 52, 18}, {0, 18, 52, 18}, {52, 18, 48, 18}, {0, 36, 52, 18}, {52, 36, 60, 18}};
    int heroRank = -1;
    int pendingAction;
    int hitCount;
    int scoreSnapshot;
    int iconIdA;
    int comboLimit;
    int iconIdC;
    int vsImage;
    int vsSprite;
    int animTicks;
    int[] baseScoreDigits = new int[6];
    int[] bonusScoreDigits = new int[6];
    int[] totalScoreDigits = new int[6];
    byte jumpHeld;
    short pendingPoints;
    int[] imageFlags;
    int[] spriteLayers;
    int charWidth;
    int wipeState;
    byte[] jarChunk;
    byte[] imgJarCache = null;
    boolean paused2 = false;
    int frameDelay = 0;
    int branchIndex = -1;
    byte[] jarCache = null;
    int keyBits = 0;

    private void initLayout() {
        // Each row is {code, kind}. For example, {2, 2} sets upKeyMask to keyFlags[2] = 4096, {8, 4}
        // ORs keyFlags[8] = 4 into bonusScore2, and {4, 1} sets leftKeyMask and rightKeyMask directly.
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
        flagR = 0;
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
                    leftKeyMask = 8192;
                    rightKeyMask = 16384;
                    break;
                }
                case 17: {
                    upKeyMask = 6;
                    break;
                }
                case 18: {
                    downKeyMask = 384;
                    break;
                }
                case 19: {
                    leftKeyMask = 16;
                    rightKeyMask = 32;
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
                upKeyMask = keyFlags[entry[0]];
                break;
            }
            case 3: {
                downKeyMask = keyFlags[entry[0]];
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
                flagR = cameraY = effectCount;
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
                flagR = cameraY = effectCount;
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
        switch (this.cursor) {
            case 0: {
                this.startWipe(1, this.screenWidth);
                this.scoreSnapshot = this.player1.score;
                this.iconIdC = this.saveInts[12];
                this.iconIdA = this.saveInts[52];
                this.comboLimit = this.saveInts[53];
                this.pendingAction = this.saveInts[54];
                this.hitCount = this.saveInts[55];
                this.bgmVolume = 0;
                this.animPhaseA = 0;
                this.player1.roundsWon = 0;
                this.player2.roundsWon = 0;
                this.cursorIndex = 0;
                int zeroCount = 0;
                // Counts the zero entries in the first 12 slots. Slot 12 of fighterYPos is not
                // looked at.
                for (int i = 0; i < 12; ++i) {
                    if (this.fighterYPos[i] != 0) continue;
                    ++zeroCount;
                }
                this.cursor = 4;
                // State 1 is used only when the count plus one is a multiple of 3 below 12. For
                // example, 2 zeros give 3 and go to state 1, but 11 zeros give 12 and go to state
                // 4.
                if (zeroCount + 1 < 12 && (zeroCount + 1) % 3 == 0) {
                    this.cursor = 1;
                }
                SoundManager.playingIndex = 1;
                break;
            }
            case 1: {
                SoundManager.releasePlayer(SoundManager.getSePlayer(0));
                this.resetGame();
                this.cursor = 4;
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
                ++this.cursor;
                break;
            }
            case 3: 
            case 4: {
                this.setSpriteFlags(this.stageSprite, 8192);
                this.clearSpriteFlags(this.stageSprite, 2);
                this.setSpriteScale(this.stageSprite, 0, 100);
                this.setSpritePosition(this.stageSprite, 0, 0);
                this.cursorIndex = 0;
                this.lastFacing = 0;
                this.aiCounter = 0;
                ++this.menuStep;
                this.cursor = 0;
                break;
            }
            case 5: {
                this.addTextWithShadow(0, 80, 0xFFFFFF, 0, "\ufffd_\ufffdE\ufffd\ufffd\ufffd\ufffd\ufffd[\ufffdh\ufffd\u024e\ufffd\ufffds\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd", 1);
                this.addTextWithShadow(0, 100, 0xFFFFFF, 0, "\ufffd\ufffd\ufffdg\ufffd\ufffd\ufffdC\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd\ufffdH", 1);
                // 36864 is 4096 | 32768, so either bit toggles the cursor between 0 and 1.
                if (this.isJustPressed(36864) != 0) {
                    this.cursorIndex ^= 1;
                }
                SoundManager.drawChoice(this.cursorIndex);
                if (this.isJustPressed(65536) == 0) break;
                this.clearSpriteFlags(this.titleSpriteIds[14], 2);
                // Cursor 0 goes through the timed state 2, and cursor 1 goes straight to the reset
                // state 4.
                if (this.cursorIndex == 0) {
                    this.cursor = 2;
                    this.lastFacing = 4;
                    break;
                }
                this.cursor = 4;
            }
        }
    }

    private void updateVsScreen() {
        // Indexed by characterId 0 to 11. Player 1 gets flag 4 when the value is 1 and player 2
        // when it is 0, so the -1 entry sets it for neither.
        int[] unlockFlags = new int[]{1, 1, 1, 0, 0, 1, 1, 1, 1, -1, 0, 1};
        switch (this.cursor) {
            case 0: {
                if (!this.currentTitle.equals("")) {
                    this.setCommandListener(null);
                    this.currentTitle = "";
                    this.currentSubtitle = "";
                    this.awaitingOption = true;
                    this.setOptionTexts(this.currentTitle, this.currentSubtitle);
                }
                this.vsImage = this.loadImageResource(26, "img_title.jar", 0, false);
                this.vsSprite = this.addSprite(this.vsImage);
                // Offsets are given for a 240-unit screen and scaled, so on a 480-wide screen 48 *
                // 480 / 240 = 96.
                this.setSpritePosition(this.vsSprite, this.screenWidth / 2, this.screenHeight / 2 + 32 * this.screenHeight / 240 - 20);
                this.setSpriteSource(this.iconSpriteIds[0], this.titleImageIds[this.player2.characterId + 1], 0);
                this.setSpriteFlags(this.iconSpriteIds[0], 2);
                this.setSpriteScale(this.iconSpriteIds[0], 50, 50);
                this.setSpriteFlags(this.faceSpriteIds[0], 2);
                this.setSpriteFlags(this.faceSpriteIds[1], 2);
                this.setSpriteFlags(this.titleSpriteIds[this.player1.characterId + 1], 2);
                this.setSpritePosition(this.titleSpriteIds[this.player1.characterId + 1], 48 * this.screenWidth / 240, this.screenHeight - 68 * this.screenHeight / 240 + 6);
                this.setSpritePosition(this.iconSpriteIds[0], this.screenWidth - 48 * this.screenWidth / 240, this.screenHeight - 68 * this.screenHeight / 240 + 6);
                if (unlockFlags[this.player1.characterId] == 1) {
                    this.setSpriteFlags(this.titleSpriteIds[this.player1.characterId + 1], 4);
                }
                if (unlockFlags[this.player2.characterId] == 0) {
                    this.setSpriteFlags(this.iconSpriteIds[0], 4);
                }
                this.setTextLayout(32, 0, 8);
                this.startWipe(1, 20);
                SoundManager.playEffect(1, 1, 0);
                this.bonusFlag = 0;
                this.countdown = 80;
                ++this.cursor;
                this.animTicks = 0;
                System.gc();
                System.gc();
                System.gc();
                break;
            }
            case 1: {
                if (this.isJustPressed(65536) != 0) {
                    SoundManager.stopAll();
                    this.countdown = 0;
                }
                // Lasts 80 ticks, or ends at once when the 65536 key zeroes countdown; after that,
                // 61 more ticks pass before the state advances.
                if (--this.countdown > 0) break;
                ++this.animTicks;
                if (this.animTicks > 60) {
                    ++this.cursor;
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
                // Waits until wipeState is -1, which ends the wipe started just above.
                if (this.wipeState != -1) break;
                this.loadingScreenOn = true;
                this.tickCount = 0;
                // Stays in this state for three more ticks after the wipe ends. The early return
                // also skips the name text at the end of the method.
                if (this.counter < 3) {
                    ++this.counter;
                    return;
                }
                ++this.cursor;
                ++this.tickCount;
                break;
            }
            case 3: {
                this.clearSpriteFlags(this.faceSpriteIds[0], 2);
                this.clearSpriteFlags(this.faceSpriteIds[1], 2);
                this.clearSpriteFlags(this.titleSpriteIds[this.player1.characterId + 1], 2);
                this.clearSpriteFlags(this.titleSpriteIds[this.player1.characterId + 1], 4);
                this.clearSpriteFlags(this.iconSpriteIds[0], 4);
                this.clearSpriteFlags(this.iconSpriteIds[0], 2);
                // Clears the 2 bit on the font image itself, not on a sprite, before the image is
                // reused as a source below.
                this.imageFlags[this.iconImageIds[0]] = this.imageFlags[this.iconImageIds[0]] & 0xFFFFFFFD;
                this.setSpriteSource(this.iconSpriteIds[0], this.iconImageIds[0], 0);
                // The jar buffers are dropped before releaseResources and gc so their memory can
                // be reclaimed before the stage loads.
                this.jarChunk = null;
                this.jarCache = null;
                this.imgJarCache = null;
                this.releaseResources();
                System.gc();
                ++this.cursor;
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
                this.loadStageSequence(12);
                ++this.cursor;
                ++this.tickCount;
                break;
            }
            case 5: {
                byte opponentId = this.player2.characterId;
                this.backgroundData = this.loadBackground(opponentId);
                this.clampFighterToStage = this.loadImageBytes(this.backgroundData);
                SoundManager.loadBgm(opponentId);
                int[] values = this.saveInts;
                this.saveInts[6] = opponentId;
                values[4] = opponentId;
                // The length has to be read here, before backgroundData is set to null just below.
                this.saveInts[5] = this.backgroundData.length;
                this.backgroundData = null;
                System.gc();
                this.stageSprite = this.addSprite(this.clampFighterToStage);
                this.setSpriteSource(this.stageSprite, this.clampFighterToStage, 0);
                this.setSpriteFlags(this.stageSprite, 8192);
                this.setSpriteScale(this.stageSprite, 0, 100);
                this.setSpritePosition(this.stageSprite, 0, 0);
                this.loadStageSequence(13);
                Object previous = null;
                SoundManager.releasePlayer(SoundManager.getSePlayer(opponentId));
                Object next = null;
                System.gc();
                ++this.cursor;
                ++this.tickCount;
                break;
            }
            case 6: {
                this.loadIconSprites();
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
                ++this.cursor;
                ++this.tickCount;
                break;
            }
            case 7: {
                this.moveIndex = this.loadImage(13);
                this.titleImageIds[13] = this.loadImageResource(4, "img_title.jar", 0, false);
                this.titleSpriteIds[13] = this.addSprite(this.titleImageIds[13]);
                this.setSpriteFlags(this.titleSpriteIds[13], 4100);
                this.clearSpriteFlags(this.titleSpriteIds[13], 2);
                this.titleImageIds[14] = this.loadImageResource(4, "img_title.jar", 0, false);
                this.titleSpriteIds[14] = this.addSprite(this.titleImageIds[14]);
                this.setSpriteFlags(this.titleSpriteIds[14], 4096);
                this.clearSpriteFlags(this.titleSpriteIds[14], 2);
                System.gc();
                this.loadFighterImages(this.player1.characterId, 0, 0);
                this.loadFighterImages(this.player2.characterId, 1, 0);
                this.setSpriteFlags(this.stageSprite, 2);
                this.player1.extraSpriteId = (short)this.addSprite(this.moveIndex);
                this.setSpriteFlags(this.player1.extraSpriteId, 8192);
                this.setSpriteScale(this.player1.extraSpriteId, 50, 100);
                this.player2.extraSpriteId = (short)this.addSprite(this.moveIndex);
                this.setSpriteFlags(this.player2.extraSpriteId, 8192);
                this.setSpriteScale(this.player2.extraSpriteId, 50, 100);
                ++this.cursor;
                ++this.tickCount;
                this.wipeCount = 0;
                // States 7 and 8 return, so the name text below is not drawn on these ticks.
                return;
            }
            case 8: {
                this.wipeCount = 0;
                this.cursor = 0;
                ++this.menuStep;
                this.counter = 0;
                this.keyBits = 0;
                return;
            }
        }
        // The text is placed around x = 48 using a quarter of charWidth per character. For
        // example, charWidth 8 and 6 characters give 48 - 12 = 36.
        this.addText(48 - this.charWidth * this.statusText.length() / 4, 48, 0xFFFFFF, this.statusText, 0);
        this.addText(this.screenWidth - 48 - this.charWidth * this.opponentName.length() / 4, 48, 0xFFFFFF, this.opponentName, 0);
    }

    private void updateResults() {
        FighterState winner = null;
        if (this.activeSide == 0 && this.player1.characterId == 7) {
            winner = this.player1;
        }
        if (this.activeSide == 1 && this.player2.characterId == 7) {
            winner = this.player2;
        }
        if (winner != null) {
            // One 32-step cycle sums to zero, so after 32 ticks posX is back where it started.
            int[] swing = new int[]{224, 219, 206, 186, 158, 124, 85, 43, 0, -43, -85, -124, -158, -186, -206, -219, -224, -219, -206, -186, -158, -124, -85, -43, 0, 43, 85, 124, 158, 186, 206, 219};
            byte swingIndex = winner.swingPhase;
            winner.swingPhase = (byte)(winner.swingPhase + 1);
            // The phase is masked to 0 to 31 so it stays inside swing. The value read is the one
            // from before the increment.
            winner.swingPhase = (byte)(winner.swingPhase & 0x1F);
            int step = swing[swingIndex];
            // posX has 8 fraction bits, so an offset of 224 moves the fighter by 224 * 256 units.
            winner.posX += step << 8;
            this.drawFighter(winner);
        }
        this.drawHud();
        this.setSpriteFlags(this.stageSprite, 2);
        int baseY = 100;
        int rowY = 58;
        // For a 240-wide screen these are 18 and 220.
        int leftX = 18 * this.screenWidth / 240;
        int rightX = 220 * this.screenWidth / 240;
        switch (this.cursor) {
            case 0: {
                if (!this.currentTitle.equals("")) {
                    this.setCommandListener(null);
                    this.currentTitle = "";
                    this.currentSubtitle = "";
                    this.awaitingOption = true;
                    this.setOptionTexts(this.currentTitle, this.currentSubtitle);
                }
                if (this.player1.roundsWon >= 1) {
                    this.setSpriteFlags(this.iconSpriteIds[1], 2);
                    this.setSpritePosition(this.iconSpriteIds[1], leftX, rowY);
                }
                if (this.player2.roundsWon >= 1) {
                    this.setSpritePosition(this.iconSpriteIds[3], rightX, rowY);
                    this.setSpriteFlags(this.iconSpriteIds[3], 2);
                }
                int slot;
                // Slot 4 is {0, 36, 52, 18} and slot 5 is {52, 36, 60, 18} in buttonRects. The
                // four values are passed in order to setSpriteRect.
                if (this.animPhaseA == 1) {
                    slot = 4;
                    this.setSpriteFlags(this.iconSpriteIds[1], 2);
                    this.setSpritePosition(this.iconSpriteIds[1], leftX, rowY);
                    if (this.player1.roundsWon == 2) {
                        this.setSpriteFlags(this.iconSpriteIds[2], 2);
                        this.setSpritePosition(this.iconSpriteIds[2], leftX + 16 * this.screenWidth / 240, rowY);
                    }
                } else {
                    slot = 5;
                    this.setSpriteFlags(this.iconSpriteIds[3], 2);
                    this.setSpritePosition(this.iconSpriteIds[3], rightX, rowY);
                    if (this.player2.roundsWon == 2) {
                        this.setSpriteFlags(this.iconSpriteIds[4], 2);
                        this.setSpritePosition(this.iconSpriteIds[4], rightX - 16 * this.screenWidth / 240, rowY);
                    }
                }
                this.spriteLayers[this.iconSpriteIds[7]] = 2;
                this.setSpriteRect(this.iconSpriteIds[7], this.buttonRects[slot][0], this.buttonRects[slot][1], this.buttonRects[slot][2], this.buttonRects[slot][3]);
                this.setSpritePosition(this.iconSpriteIds[7], 120, 120);
                this.setSpriteFlags(this.iconSpriteIds[7], 2);
                SoundManager.stopAll();
                // Points must be added to pendingPoints here, before commitScore runs in state 1.
                this.awardPoints();
                this.countdown = 70;
                ++this.cursor;
                SoundManager.stopAll();
                if (this.animPhaseA == 1) {
                    SoundManager.playEffect(1, 17, 0);
                    break;
                }
                SoundManager.playEffect(1, 18, 0);
                break;
            }
            case 1: {
                // countdown is positive on entry. Because the test is != 0, entering at 0 would
                // decrement past zero instead of stopping.
                if (--this.countdown != 0) {
                    return;
                }
                this.clearSpriteFlags(this.iconSpriteIds[7], 2);
                this.commitScore();
                this.countdown = 100;
                ++this.cursor;
                for (int i = 0; i < 6; ++i) {
                    this.baseScoreDigits[i] = -1;
                    this.bonusScoreDigits[i] = -1;
                    this.totalScoreDigits[i] = -1;
                }
                // The -1 fill means the digit arrays hold no sprite ids when the active side is
                // not 1.
                if (this.animPhaseA == 1) {
                    this.drawNumber(this.baseScoreDigits, this.baseScore, this.screenWidth - 42 * this.screenWidth / 240, baseY - 6);
                    this.drawNumber(this.bonusScoreDigits, this.bonusScore, this.screenWidth - 42 * this.screenWidth / 240, baseY + 30 - 6);
                    this.drawNumber(this.totalScoreDigits, this.totalScore, this.screenWidth - 42 * this.screenWidth / 240, baseY + 60 - 6);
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
                    this.releaseSprite(this.baseScoreDigits[i]);
                    this.releaseSprite(this.bonusScoreDigits[i]);
                    this.releaseSprite(this.totalScoreDigits[i]);
                }
                this.cursor = 0;
                ++this.menuStep;
                return;
            }
        }
    }

    // Builds six digit sprites for value, right-aligned at x; leading zeros are hidden.
    private void drawNumber(int[] ids, int value, int x, int y) {
        int rest = value;
        for (int i = 0; i < 6; ++i) {
            ids[i] = this.addSprite(this.iconImageIds[3]);
            this.spriteLayers[ids[i]] = 2;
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
        short unusedDigit = (short)(difficulty % 10);
        // The displayed value is 100 times the count, while pendingPoints collects the raw count.
        this.baseScore = this.comboCount;
        this.baseScore *= 100;
        this.pendingPoints += (short)this.comboCount;
    }

    private void awardBonusScore() {
        int zeroValue = 0;
        this.jumpHeld = (byte)(this.jumpHeld | 2);
        FighterState fighter = this.activeSide == 0 ? this.player1 : this.player2;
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
        this.pendingPoints += (short)this.comboCount;
    }

    private void commitScore() {
        // The total is paid out times 100. For example, 3 from awardBaseScore plus 800 gives
        // pendingPoints 803, which adds 80300 to the active side's score.
        this.comboCount = this.pendingPoints;
        this.totalScore = this.pendingPoints;
        this.totalScore *= 100;
        if (this.activeSide == 0) {
            player1.score += this.pendingPoints * 100;
        } else {
            player2.score += this.pendingPoints * 100;
        }
        this.comboCount = 0;
        // Clearing pendingPoints here means the next round starts from zero.
        this.pendingPoints = 0;
    }

    private void finishRound() {
        this.setTextLayout(32, 0, 8);
        this.drawHud();
        // The wipe is started only on the first tick. After that the method waits for wipeState to
        // reach -1.
        if (cursor == 0) {
            this.startWipe(2, 20);
            ++this.cursor;
        }
        if (this.wipeState != -1) {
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
            this.menuStep = 9;
        } else {
            ++this.menuStep;
        }
        this.cursor = 0;
    }

    private void startRound() {
        this.setTimerDefaults();
        // The timers are reset before stepping back to step 3.
        this.menuStep = 3;
    }
	int keyInput = 0;
	int pushingKey = 0;
	Image[] blockImages;
    byte[][] resourceData;
	int pressKey = 0;
	int pressedKey;
	int pressedKey2 = 0;
	int lastPressedKey = 0;
	int judgeInt;
	Image characterSheet;
	Image backGroundImage;
	byte playerSide1;
	int cooldown;
	byte dirHoldB;
	int cameraX;
	int screenTimer;
	int cycleCountTimer;
	int roundWaitTimer;
	int speakerIndex;
	short comboTimer;
	short attackTimer;
	byte powerMode = 0;
	byte playerSide2;
	int keyHoldTime;
	int blocked;
	byte guardFlag;
	byte jumpFlag;
	byte animPhase;
	byte comboStep;
	int pvpPlayer;
	int stageSelect;
	int menuScrollBar;
	int blinkCount;
	int extraRounds;
	int[] fighterXPos = new int[12];
	FighterState currentFighter;
	FighterState opponent;
	FighterState attacker;
	FighterState hudRenderer;
	FighterActor[] effects = new FighterActor[2];
	FighterActor[] effects2 = new FighterActor[4];
	int animIndex2 = 0;
	byte[][] mapData;
	FrameAnimator[][] tileGrid;
	FrameAnimator[] tileList;
	FrameAnimator[][][] tileLayers = new FrameAnimator[2][][];
	byte[][][] layerFlags;
	short[] tileIndices;
	FrameAnimator[][] tileSets;
	int animSpeed = 50;
	int renderMode;
	boolean isTouchedRight = false;
	int nextCountTimer = 0;
	int menuCursor;
	int menuScroll;
	int menuPage;
	int quoteOffset;
	int[] digitSegmentSprites = new int[7];
	int bufferSize = 0;

	private void runMatchEndScreen() {
		
		// Pose tables indexed by character (12 entries). The value chosen becomes the frame record
		// index used below.
		short[] posesA = {22, 23, 20, 21, 24, 22, 20, 26, 20, 19, 17, 20};
		short[] posesB = {23, 20, 6, 22, 25, 23, 21, 23, 21, 16, 14, 29};
		//draw background
		addBox(0, 0, screenWidth, screenHeight, 0);
		
		switch(cursor) {
			case 0:
				releaseSprite(stageSprite);
				releaseImage(clampFighterToStage);
				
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
				if (player1.characterId == 5 && player2.characterId == 5) {
					quoteOffset = (random.nextInt() & 1) * 3;
				}
				
				clearSpriteFlags(stageSprite, 2);
				clearSpriteFlags(iconSpriteIds[0], 2);
				clearSpriteFlags(iconSpriteIds[1], 2);
				clearSpriteFlags(iconSpriteIds[2], 2);
				clearSpriteFlags(iconSpriteIds[3], 2);
				clearSpriteFlags(iconSpriteIds[4], 2);
				clearSpriteFlags(iconSpriteIds[5], 2);
				clearSpriteFlags(iconSpriteIds[6], 2);

				short p1Pose;
				short p2Pose;
				
				// Only the side given by playerSide2 gets a chosen pose; the other side uses frame
				// 0, and the speaker is set from the other side's character.
				if (playerSide2 == 1) {
					p1Pose = 0;
					if (animIndex3 == 0) {
						p2Pose = posesA[player2.characterId];
					} else {
						p2Pose = posesB[player2.characterId];
					}
					speakerIndex = player1.characterId;
				} else {
					if (animIndex3 == 0) {
						p1Pose = posesA[player1.characterId];
					} else {
						p1Pose = posesB[player1.characterId];
					}
					p2Pose = 0;
					speakerIndex = player2.characterId;
				}

				//player 1
				setSpriteSource(player1.spriteId, player1.imageIds[player1.frameParts[(p1Pose * 5) + 0]], 0);
				// Each frame record in frameParts is 5 ints: the source index, then x, y, width
				// and height.
				setSpriteRect(player1.spriteId, player1.frameParts[(p1Pose * 5) + 1], player1.frameParts[(p1Pose * 5) + 2], player1.frameParts[(p1Pose * 5) + 3], player1.frameParts[(p1Pose * 5) + 4]);
				clearSpriteFlags(player1.spriteId, 8196);
				setSpritePosition(player1.spriteId, 32 + 16, screenHeight - 88);
				setSpriteScale(player1.spriteId, 50, 100);

				//player 2
				setSpriteSource(player2.spriteId, player2.imageIds[player2.frameParts[(p2Pose * 5) + 0]], 0);
				setSpriteRect(player2.spriteId, player2.frameParts[(p2Pose * 5) + 1], player2.frameParts[(p2Pose * 5) + 2], player2.frameParts[(p2Pose * 5) + 3], player2.frameParts[(p2Pose * 5) + 4]);
				clearSpriteFlags(player2.spriteId, 8192);
				setSpriteFlags(player2.spriteId, 4);//h-flip
				setSpritePosition(player2.spriteId, (screenWidth - 48) - 10, screenHeight - 88);
				setSpriteScale(player2.spriteId, 50, 100);


				//set damage layers
				clearSpriteFlags(player1.shadowSpriteId, 2);
				clearSpriteFlags(player2.shadowSpriteId, 2);

				//mark the opponent as met
				if (playerSide2 == 1) {
					// Marks this opponent as met. aiState counts these, up to 12.
					fighterYPos[player2.characterId] = 1;
					aiState++;
				}
				//check record
				if (optionValues[0] != 0) {
					// Both record slots are checked against the same score. Slots 52 and 53 hold
					// scores, and 54 and 55 hold the matching character.
					if (saveInts[52] < player1.score) {
						saveInts[54] = player1.characterId;
						saveInts[52] = player1.score;
					}
					if (saveInts[53] < player1.score) {
						saveInts[55] = player1.characterId;
						saveInts[53] = player1.score;
					}
				}
				//set record info
				saveInts[14] = player1.characterId + 1;
				saveInts[14] |= player1.colorVariant << 8;

				saveInts[15] = player1.score;
				// Packs two values into one int: bonusTimer in the low 8 bits, optionValues[0]
				// above. For example, bonusTimer 2 and optionValues[0] 1 give 2 | 256 = 258.
				// bonusTimer must stay below 256 or it spills into the upper field.
				saveInts[16] = bonusTimer | (optionValues[0] << 8);
				saveInts[17] = aiState;
				int i;
				for (i = 0; i < 12; i++) {
					saveInts[(18 + i)] = fighterXPos[i];
					saveInts[(30 + i)] = fighterYPos[i];
				}
				// The loop leaves i at 12, so this copies the thirteenth entry of fighterYPos into
				// saveInts[42]; fighterYPos has 13 slots while fighterXPos has 12.
				saveInts[(30 + i)] = fighterYPos[i];
				// Once aiState reaches 12, the record and its counter are both cleared before
				// saving.
				if (saveInts[17] >= 12) {
					saveInts[14] = 0;
					saveInts[17] = 0;
				}
				//save record
				writeSaveRecords();
				
				SoundManager.playEffect(1, 0, 0);
				
				startWipe(1, 20);
				
				roundWaitTimer = 80;
				
				roundWaitTimer = 230;

				cursor++;
				
				counter = 0;
				break;
			case 1:
				if (--roundWaitTimer != 0) {
					break;
				}
				loadingScreenOn = true;
				tickCount = 0;
				
				if (playerSide2 == 1) {
					// aiState 12 means every opponent has been met, so the round flow continues
					// instead of releasing fighter data.
					if (aiState == 12) {
						loadingScreenOn = false;
					} else {
						clearPlayer1Data();
						clearPlayer2Data();
						releaseImages();
					}
					heroRank++;
				} else {
					loadingScreenOn = false;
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
					menuState = 0;
					menuStep = 4;
					selection = 0;
					if (aiState == 12) {
						menuState = 3;
						menuStep = 0;
					}
				} else {
					menuState = 4;
				}
				cursor = 0;
				speakerIndex = 0;
				
				if (loadingScreenOn) {
					loadingScreenOn = false;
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
	
	private void runContinueScreen() {
		int[][] segmentRects = {{0, 0, 12, 36}, {12, 0, 12, 36}, {24, 0, 40, 12}, {24, 12, 40, 12}};
		int[][] segmentPos = {{178, 56}, {178, 92}, {178, 128}, {158, 74}, {198, 74}, {158, 110}, {198, 110}};
		int[][] segmentFrames = {{2, 3, 2, 0, 0, 0, 0}, {3, 3, 3, 1, 0, 1, 0}, {2, 2, 2, 1, 0, 0, 1}, {2, 2, 2, 1, 0, 1, 0}, {3, 2, 3, 0, 0, 1, 0}, {2, 2, 2, 0, 1, 1, 0}, {2, 2, 2, 0, 1, 0, 0}, {2, 3, 3, 0, 0, 1, 0}, {2, 2, 2, 0, 0, 0, 0}, {2, 2, 2, 0, 0, 1, 0}};

		//draw background
		addBox(0, 0, screenWidth, screenHeight, 0);
		addBox(120, 0, 120, screenHeight, 0);

		switch (cursor) {
			case 0:
				System.gc();
				clearSpriteFlags(player2.spriteId, 2);
				cycleCountTimer = 9;
				
				//countdown digit segments
				for (int i = 0; i < 7; i++) {
					// These sprites are stored in digitSegmentSprites and reused for every digit until
					// the countdown ends.
					digitSegmentSprites[i] = addSprite(iconImageIds[4]);
					setSpritePosition(digitSegmentSprites[i], segmentPos[i][0], segmentPos[i][1]);
					// segmentFrames row d chooses, for each of the 7 segments, which of the 4 rectangles in
					// segmentRects is shown. The countdown starts at row 9.
					setSpriteRect(digitSegmentSprites[i], segmentRects[segmentFrames[9][i]][0], segmentRects[segmentFrames[9][i]][1], segmentRects[segmentFrames[9][i]][2], segmentRects[segmentFrames[9][i]][3]);
				}
				screenTimer = 50;
				cursor++;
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
						releaseSprite(digitSegmentSprites[i]);
					}
					
					screenTimer = 30;
					cursor++;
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
				// Setting screenTimer to 1 and the digit to 0 makes the check below reach -1 on
				// this same tick, so the countdown ends at once.
				if (isJustPressed(131072) != 0) {
					screenTimer = 1;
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
				if (--screenTimer == 0) {
					screenTimer = 50;
					if (--cycleCountTimer == -1) {
						menuState = 5;
						screenTimer = 50;
						cursor = 0;
						for (int i = 0; i < 7; i++) {
							releaseSprite(digitSegmentSprites[i]);
						}
						break;
					}
					for (int i = 0; i < 7; i++) {
						setSpriteRect(digitSegmentSprites[i], segmentRects[segmentFrames[cycleCountTimer][i]][0], segmentRects[segmentFrames[cycleCountTimer][i]][1], segmentRects[segmentFrames[cycleCountTimer][i]][2], segmentRects[segmentFrames[cycleCountTimer][i]][3]);
					}
				}
				break;
			case 2:
				if (--screenTimer != 0) {
					break;
				}
				playerSide1 = 1;
				menuState = 0;
				menuStep = 4;
				cursor = 0;
				selection = 0;

				player1.score = 0;
				// A value of 2 for the player's character is cleared back to 0 on continue.
				if (fighterYPos[player1.characterId] == 2) {
					fighterYPos[player1.characterId] = 0;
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
		
		switch (menuStep) {
			case 0:
				//left image
				clearSpriteFlags(player.spriteId, 2);
		
				//right image
				clearSpriteFlags(player2.spriteId, 2);
		
				//delay timer
				screenTimer = 120;
				
				cycleCountTimer = 8;
				
				setTextLayout(0, 1, 8);
				
				animIndex2 = 0;
		
				menuStep++;
				
				animSpeed = 40;
				break;
			case 1:
				if (--screenTimer != 0) {
					break;
				}
				
				screenTimer = 180;
	
				cycleCountTimer = 8;
	
				//init sprite
				setSpriteFlags(player.spriteId, 8194);
				player.endingFrame = 0;
				// Position is fixed point with 16 fraction bits. The shift binds after the
				// arithmetic, so at width 240 this is 160 << 16. 5898240 below is 90 << 16.
				player.posX = 160 * screenWidth / 240 << 16;
				player.posY = 5898240;
				menuStep++;
		
			// No break above: case 1 falls through, so the first tick of this phase runs on the
			// same frame as the setup.
			case 2:
				if (--cycleCountTimer == 0) {
					cycleCountTimer = 6;
					player.endingFrame++;
					if (player.characterId == 10) {
						// Character 10 cycles 2 frames here; the others cycle 3.
						player.endingFrame %= 2;
					} else {
						player.endingFrame %= 3;
					}
				}
		
				if (--screenTimer == 0) {
					screenTimer = 180;
					player.endingFrame = (short) data[player.characterId][0];
					menuStep++;
				}
				break;
			case 3:
				// The frame advances every 3 ticks as screenTimer counts down from 180. 600 keeps
				// the value positive. For example, with 5 frames: 180 gives 540 % 5 = 0, and 177
				// gives 541 % 5 = 1.
				player.endingFrame = (short) data[player.characterId][(600 - screenTimer / 3) % data[player.characterId].length];	
		
				if (--screenTimer != 0) {
					break;
				}
				screenTimer = 180;
		
				player.endingFrame = (short) endingIds[player.characterId];
		
				menuStep++;
				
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
				clearSpriteFlags(player.spriteId, 2);
				screenTimer = 0;
				menuStep++;
				break;
			case 5:
				clearSpriteFlags(titleSpriteIds[15], 2);
				releaseImage(titleImageIds[15]);
				// Marked -1 once its effect has been passed to releaseImage.
				titleImageIds[15] = -1;
				setSpriteSource(titleSpriteIds[15], 0, 0);

				SoundManager.setStage(player.characterId);
				
				screenTimer = 0;
				
				System.gc();

				setTextLayout(32, 0, 8);
				menuState = 0;
				menuStep = 7;
				cursor = 0;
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
		
		if (menuStep >= 2) {
			addText(8, 24, 0x00ffffff, messages[286], 0);
			// Right-aligns the number in 8 characters: 1234 becomes four spaces then 1234. A
			// number longer than 8 characters loses its leading digits.
			String scoreText = "        " + Integer.toString(player.score);
			scoreText = scoreText.substring(scoreText.length() - 8);
			addText(screenWidth - 80, 24, 0x00ffffff, scoreText, 0);
			
			int savedScore = saveInts[12];
			
			addText(8, 56, 0x00ffffff, messages[287], 0);
			scoreText = "        " + Integer.toString(savedScore);
			scoreText = scoreText.substring(scoreText.length() - 8);
			addText(screenWidth - 80, 56, 0x00ffffff, scoreText, 0);
		}
		
		drawFighter(player);
		setSpritePosition(player.spriteId, highWord(player.posX), highWord(player.posY) - 24);
	}

	private void runGameOverScreen() {
		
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
				screenTimer = 70;
				cameraX++;
				break;
			case 1:
				if (--screenTimer != 0) {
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
			saveInts[14] = 0;
			writeSaveRecords();
			
			//reset
			clearPlayer1Data();
			clearPlayer2Data();
			
			releaseImages();
			
			player1.score = 0;
			
			menuCursor = 0;
			menuPage = 0;
			menuScroll = 0;
			menuState = 0;
			menuStep = 0;
			cursor = 0;
			selection = 0;
			optionsScreen = 0;
			cameraX = 0;
			
			loadingScreenOn = true;
			
			tickCount = 0;
			
			resetRound2();
			
			SoundManager.stopAll();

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

		switch (cursor) {
			case 0:
				roundEnded = 0;
				accelX = 0;
				pauseFlag = 0;
				comboStep = 0;
				comboCount = 0;
				animIndex3 = 0;
				guardFlag = 0;
				player1.frameDirty = 0;
				player2.frameDirty = 0;
				player1.actionTimer = 0;
				player2.actionTimer = 0;
	
				imgJarCache = null;
				
				System.gc();
				cursor++;
				createEffects();
	
				//init params
				initFighterStats();
				
				System.gc();
				return;
			
			case 1:
				cursor++;
				return;
			
			case 2:
				cursor++;
				if (powerMode == 1) {
					difficulty = 99;
					blocked = 40;
				} else {
					difficulty = 0;
					blocked = 0;
				}
				return;
			
			case 3:
				cursor++;
				// Runs after the step above, so difficulty and blocked end as 99 and 60.
				setTimerDefaults();
				placeFighters();
				return;
			
			case 4:
								menuStep++;
				cursor = 0;
				dirHoldB = 0;
				//load confirm button
				releaseSprite(iconSpriteIds[0]);
				releaseImage(iconImageIds[0]);
				iconImageIds[0] = loadImageResource(8, "img_bt_base.jar", 0, false);
				iconSpriteIds[0] = addSprite(iconImageIds[0]);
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
		this.player = null;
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
		this.player1.opponent = this.player2;
		this.player2.opponent = this.player1;

		System.gc();
	}

	/**
	 * Arrays and grids are shared by reference with the source, not duplicated.
	 */
	private FighterState copyFighter(FighterState source) {
		FighterState copy = new FighterState(this);
		copy.spriteId = source.spriteId;
		copy.shadowSpriteId = source.shadowSpriteId;
		copy.s2 = source.s2;
		copy.imageIds = source.imageIds;
		copy.frameOffsets = source.frameOffsets;
		copy.frameParts = source.frameParts;
		copy.b2 = source.b2;
		copy.b3 = source.b3;
		copy.b4 = source.b4;
		copy.b5 = source.b5;
		copy.b6 = source.b6;
		copy.b7 = source.b7;
		copy.frame = source.frame;
		copy.s12 = source.s12;
		copy.b25 = source.b25;
		copy.b26 = source.b26;
		copy.b27 = source.b27;
		copy.b28 = source.b28;
		copy.b29 = source.b29;
		copy.b30 = source.b30;
		copy.b31 = source.b31;
		copy.b52 = source.b52;
		copy.b53 = source.b53;
		copy.b62 = source.b62;
		copy.b63 = source.b63;
		copy.aiParams = source.aiParams;
		copy.b100 = source.b100;
		copy.b101 = source.b101;
		copy.b131 = source.b131;
		copy.playerIndex = source.playerIndex;
		copy.attackEnable = source.attackEnable;
		copy.roundsWon = source.roundsWon;
		copy.characterId = source.characterId;
		copy.s67 = source.s67;
		copy.s68 = source.s68;
		copy.score = source.score;
		copy.b152 = source.b152;
		copy.colorVariant = source.colorVariant;
		return copy;
	}

	private void initFighterStats() {
		this.player1.s18 = 16;
		this.player2.lastHealth = 144;
		this.player1.lastHealth = 144;
		this.player2.shownHealth = 144;
		this.player1.shownHealth = 144;
		this.player2.health = 144;
		this.player1.health = 144;
		this.player1.frameIndex = 1;
		this.player2.frameIndex = 16;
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
		// Per-character half width, indexed by characterId (12 entries).
		byte[] halfWidths = {40, 56, 53, 40, 40, 36, 46, 40, 40, 44, 40, 40};
		//set player-one position
		if (saveInts[4] != 0 && saveInts[4] != 2) {
			player1.posX = setHigh16(player1.posX, animIndex2 + 72);
		} else {
			player1.posX = setHigh16(player1.posX, animIndex2 + 72 + 20);
		}
		
		// Character 5 starts 16 units closer to the centre; 1048576 is 16 << 16.
		if (player1.characterId == 5) {
			player1.posX += 1048576;
		}
		
		player1.posY = setHigh16(player1.posY, 40);
		
		player1.prevX = player1.posX;
		player1.prevY = player1.posY;
		
		player1.playerIndex = 0;
		// The player steers fighter one by the keys; fighter two is the CPU. Both take part in
		// the collision and throw checks from here on.
		player1.humanControlled = 1;
		player1.inPlay = player2.inPlay = 1;
		player1.facing = 1;
		player1.targetFacing = 1;
		
		//set player-two position
		if (saveInts[4] != 0 && saveInts[4] != 2) {
			player2.posX = setHigh16(player2.posX, animIndex2 + 320 - 72);
		} else {
			player2.posX = setHigh16(player2.posX, animIndex2 + 320 - 72 + 20);
		}
		
		if (player2.characterId == 5) {
			player2.posX -= 1048576;
		}

		player2.posY = setHigh16(player2.posY, 40);

		player2.prevX = player2.posX;
		player2.prevY = player2.posY;
		
		player2.playerIndex = 1;
		player2.facing = 0;
		player2.targetFacing = 0;
		
		player1.halfWidth = halfWidths[player1.characterId];
		player2.halfWidth = halfWidths[player2.characterId];
	}

	private void updateEnergy() {
		// Reads a byte pair from bytesF (id 3783): 30 bytes per optionValues[0] value, 2 per bonusTimer
		// step, capped at offset 8. For example, optionValues[0] 1 and bonusTimer 2 give 34, then
		// 35.
		int index = this.optionValues[0] * 3 * 10;
		if (this.bonusTimer > 3) {
			index += 8;
		} else {
			index += this.bonusTimer * 2;
		}
		
		try {
			this.velocityX = (short) (this.bytesF[index] & 0xff);
			this.attackTimer = (short) (this.bytesF[index + 1] & 0xff);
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
			if (this.effects2[i].active == 0) {
				return this.effects2[i];
			}
		}
		return null;
	}
    int mode;
    byte roundIntro;
    byte attackFlags;
    byte animFrame2;
    short inputMask;
    byte accelX;
    byte roundEnded;
    byte pauseFlag;
    short attackHeldTicks;
    int stageLimit;
    FighterState player;
    FighterActor currentActor;

    private void runRoundStart() {
        drawHud();
        switch (cursor) {
        case 0:
            tickCount++;
            animFrame2 = 1;
            roundIntro = 1;
            setSpriteFlags(iconSpriteIds[0], 2);
            setSpriteScale(iconSpriteIds[0], 50, 0);
            setSpritePosition(iconSpriteIds[0], screenWidth / 2, 24);
            if(player1.roundsWon >= 1) {
                setSpriteFlags(iconSpriteIds[1], 2);
                setSpritePosition(iconSpriteIds[1], 18, 58);
            }
            if(player2.roundsWon >= 1) {
                setSpritePosition(iconSpriteIds[3], 220, 58);
                setSpriteFlags(iconSpriteIds[3], 2);
            }
            setSpriteSource(iconSpriteIds[5], iconImageIds[3], 9);
            setSpriteSource(iconSpriteIds[6], iconImageIds[3], 9);
            setSpriteFlags(iconSpriteIds[5], 2);
            setSpriteFlags(iconSpriteIds[6], 2);
            setSpriteScale(iconSpriteIds[5], 0, 0);
            setSpriteScale(iconSpriteIds[6], 0, 0);
            setSpritePosition(iconSpriteIds[5], 122, 38);
            setSpritePosition(iconSpriteIds[6], 108, 38);
            // bgmVolume indexes the 6 rows of buttonRects, so it must be 0..5 here. runFight
            // increments it at the end of each fight.
            setSpriteRect(iconSpriteIds[7], buttonRects[bgmVolume][0], buttonRects[bgmVolume][1], buttonRects[bgmVolume][2], buttonRects[bgmVolume][3]);
            setSpriteScale(iconSpriteIds[7], 50, 0);
            setSpritePosition(iconSpriteIds[7], 120, 120);
            setSpriteFlags(iconSpriteIds[7], 2);
            setCommandListener(null);
            currentTitle = messages[4];
            currentSubtitle = "";
            awaitingOption = true;
            setOptionTexts(currentTitle, currentSubtitle);
            countdown = 20;
            cursor++;
            break;

        case 1:
            // The round intro waits 20 frames, then 30 more once wipeState is zero, then another
            // 30.
            if(--countdown == 0) {
                loadingScreenOn = false;
                countdown = 30;
                startWipe(1, 20);
                cursor++;
            }
            break;

        case 2:
            // Short-circuit: the countdown only advances while wipeState is zero.
            if(wipeState == 0 && --countdown == 0) {
                countdown = 30;
                setSpriteRect(iconSpriteIds[7], buttonRects[3][0], buttonRects[3][1], buttonRects[3][2], buttonRects[3][3]);
                SoundManager.playBgm();
                cursor++;
                keyBits = 0;
            }
            break;

        case 3:
            if(--countdown == 0)
                roundIntro = 0;
            break;

        default:
            break;
        }
        // roundIntro stays 1 from case 0 until case 3 clears it. The sequence then resets unless
        // menuState is 6.
        if(roundIntro == 0 && menuState != 6) {
            clearSpriteFlags(iconSpriteIds[7], 2);
            menuStep++;
            cursor = 0;
        }
        updateAllSystems();
    }

    private void runFight() {
        if(runPauseMenu() != 0)
            return;
        // Post-increment: the test sees 0..240 before the reset, so the bonus comes once every 241
        // calls.
        if(inputMask++ >= 240) {
            inputMask = 0;
            comboTimer += 3;
            updateEnergy();
        }
        short moveFlags;
        if(player1.humanControlled != 0)
            moveFlags = player1.heldKeys;
        else
            moveFlags = player2.heldKeys;
        // attackHeldTicks is read as an unsigned 16-bit count. It runs through the negative shorts and
        // stops at 65535 (all bits set) instead of wrapping to zero.
        if((moveFlags & 0x3f0) != 0 && (attackHeldTicks & 0xffff) != 65535)
            attackHeldTicks++;
        checkRoundEnd();
        drawHud();
        if(roundEnded != 0) {
            menuStep++;
            cursor = 0;
            selection = 0;
            bgmVolume++;
            updateAllSystems();
            return;
        }
        // While cooldown runs, frames where the remaining count is odd are skipped, so play runs
        // at half speed. For example, from 4 the values 3 and 1 skip and 2 and 0 update.
        if(cooldown != 0) {
            cooldown--;
            if(cooldown % 2 != 0)
                return;
        }
        updateAllSystems();
        if(jumpFlag == 0) {
            if(player1.hitDelay != 0)
                player1.hitDelay--;
            if(player2.hitDelay != 0)
                player2.hitDelay--;
            // Each side strikes only if it is human-controlled or attackFlags is zero. player1 is
            // always resolved before player2.
            if((player1.active & player2.active) != 0) {
                if(player1.humanControlled != 0 || attackFlags == 0)
                    landHit(player1, player2);
                if(player2.humanControlled != 0 || attackFlags == 0)
                    landHit(player2, player1);
            }
        }
        if(animIndex3 == 0) {
            // Two-digit timer: 57 shows 7 in the ones sprite and 5 in the tens sprite. After time
            // is up it shows 00.
            setSpriteFrameIndex(iconSpriteIds[5], difficulty % 10);
            setSpriteFrameIndex(iconSpriteIds[6], difficulty / 10);
        } else {
            setSpriteFrameIndex(iconSpriteIds[5], 0);
            setSpriteFrameIndex(iconSpriteIds[6], 0);
        }
    }

    private void drawHud() {
        if(optionsFromPause == 0) {
            if(animIndex3 == 0) {
                // Displayed health only steps down, one unit per call, until it equals the target.
                // It never steps up.
                if(player1.health != player1.shownHealth)
                    player1.shownHealth--;
                if(player2.health != player2.shownHealth)
                    player2.shownHealth--;
            } else {
                if(player1.finalHealth != player1.shownHealth)
                    player1.shownHealth--;
                if(player2.finalHealth != player2.shownHealth)
                    player2.shownHealth--;
            }
        }
        int barWidth = 90;
        int barY = 26;
        int barHeight = 8;
        int barGap = 16;
        // Health is scaled from 144 to the 90-pixel bar: 144 gives 90 and 72 gives 45. The +1
        // below caps at 91, the inner width.
        int leftFill = (player1.shownHealth * barWidth) / 144;
        int rightFill = (player2.shownHealth * barWidth) / 144;
        // With screenWidth 240 the left frame starts at x 12 and the right one at x 136, leaving a
        // 32-pixel gap around the centre.
        int leftX = screenWidth / 2 - barGap - (barWidth + 2);
        int rightX = screenWidth / 2 + barGap;
        addBox(leftX, barY, barWidth + 2, barHeight + 2, 0xffffff);
        addBox(leftX + 1, barY + 1, barWidth + 1, barHeight, 0xff0000);
        if(player1.shownHealth >= 0) {
            leftFill++;
            if(leftFill > barWidth + 1)
                leftFill = barWidth + 1;
            // The left bar's fill is anchored to its inner edge nearest the centre. The right bar,
            // below, is anchored at its left edge. Negative health draws no fill.
            addBox(leftX + 1 + barWidth + 1 - leftFill, barY + 1, leftFill, barHeight, 0xffff00);
        }
        addBox(rightX, barY, barWidth + 2, barHeight + 2, 0xffffff);
        addBox(rightX, barY + 1, barWidth + 1, barHeight, 0xff0000);
        if(player2.shownHealth >= 0) {
            rightFill++;
            if(rightFill > barWidth + 1)
                rightFill = barWidth + 1;
            addBox(rightX, barY + 1, rightFill, barHeight, 0xffff00);
        }
        // saveInts[12] holds the best score overall and saveInts[13] the character that set
        // it.
        if(player1.score > saveInts[12]) {
            saveInts[12] = player1.score;
            saveInts[13] = player1.characterId;
        }
        // best score per character, stored as four big-endian bytes
        byte slot = player1.characterId;
        int packed = (highScoreBytes[slot * 4 + 0] & 0xff) << 24 | (highScoreBytes[slot * 4 + 1] & 0xff) << 16 | (highScoreBytes[slot * 4 + 2] & 0xff) << 8 | highScoreBytes[slot * 4 + 3] & 0xff;
        if(player1.score > packed) {
            highScoreBytes[slot * 4 + 0] = (byte)(player1.score >> 24 & 0xff);
            highScoreBytes[slot * 4 + 1] = (byte)(player1.score >> 16 & 0xff);
            highScoreBytes[slot * 4 + 2] = (byte)(player1.score >> 8 & 0xff);
            highScoreBytes[slot * 4 + 3] = (byte)(player1.score & 0xff);
        }
        int textY = 28;
        int textY2 = 52;
        textY++;
        // (10 * screenWidth) / 240 scales a 240-wide layout: on a 176-wide screen it gives 7.
        addText((10 * screenWidth) / 240, textY, 0xf98c3d, messages[289], 0);
        String scoreText = (new StringBuffer()).append("        ").append(Integer.toString(player1.score)).toString();
        // Padding then keeping the last 8 characters right-aligns the number: 1234 becomes "
        // 1234". Longer values keep only their last 8 digits.
        String scoreDigits = scoreText.substring(scoreText.length() - 8);
        addText((60 * screenWidth) / 240 + measureText("0000000", 0, "0000000".length(), 1), textY, 0xf98c3d, scoreDigits, 5);
        addText(screenWidth - (10 * screenWidth) / 240 - measureText("0000000", 0, "0000000".length(), 1), textY, 0xf98c3d, messages[290], 5);
        String bestText = (new StringBuffer()).append("         ").append(Integer.toString(saveInts[12])).toString();
        String bestDigits = bestText.substring(bestText.length() - 8);
        addText(screenWidth - (10 * screenWidth) / 240, textY, 0xf98c3d, (new StringBuffer()).append("").append(bestDigits).toString(), 5);
        addText(10, textY2, 0xf98c3d, (new StringBuffer()).append("").append(statusText).toString(), 0);
        String opText = (new StringBuffer()).append("         ").append(opponentName).toString();
        // Names longer than 8 characters lose their leading characters.
        String opDigits = opText.substring(opText.length() - 8);
        addText(screenWidth - 10, textY2, 0xf98c3d, (new StringBuffer()).append("").append(opDigits).toString(), 5);
    }

    private void saveKeys() {
        // Keeps this frame's keys so the next frame can compare against them.
        player1.previousKeys = player1.heldKeys;
        player2.previousKeys = player2.heldKeys;
    }

    private void makeRelativeKeys() {
        // Turns each fighter's raw keys into keys relative to the opponent: when the opponent
        // stands to the right, bits 4 and 8 are swapped. At equal positions neither side is
        // swapped.
        FighterState player1 = this.player1;
        FighterState player2 = this.player2;
        short firstKeys = player1.heldKeys;
        short firstPrevKeys = player1.previousKeys;
        if(highWord(player2.posX) > highWord(player1.posX)) {
            firstKeys = swapSideBits(firstKeys);
            firstPrevKeys = swapSideBits(firstPrevKeys);
        }
        player1.stickDir = firstKeys;
        player1.keysBuffered = firstPrevKeys;
        short secondKeys = player2.heldKeys;
        short secondPrevKeys = player2.previousKeys;
        if(highWord(player1.posX) > highWord(player2.posX)) {
            secondKeys = swapSideBits(secondKeys);
            secondPrevKeys = swapSideBits(secondPrevKeys);
        }
        player2.stickDir = secondKeys;
        player2.keysBuffered = secondPrevKeys;
    }

    // swaps the two direction bits 4 and 8
    private short swapSideBits(short flags) {
        short original = flags;
        // The mask 0x3f3 drops bits 4 and 8 and everything above bit 9, so only bits 0, 1 and 4 to
        // 9 pass through unchanged.
        short result = (short)(flags & 0x3f3);
        if((original & 8) != 0)
            result |= 4;
        if((original & 4) != 0)
            result |= 8;
        return result;
    }

    /**
     * Returns 0 only while unpaused with no fresh press of 0x20000. Every other path returns 1,
     * and runFight then skips the frame.
     */
    private int runPauseMenu() {
        switch(screenMode) {
        case 0:
            if(isJustPressed(0x20000) == 0) {
                // The equals guard keeps setOptionTexts from being reissued on every frame.
                if(!currentTitle.equals(messages[4])) {
                    setCommandListener(null);
                    currentTitle = messages[4];
                    currentSubtitle = "";
                    awaitingOption = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                return 0;
            }
            cursorIndex = 0;
            optionsFromPause = 1;
            screenMode++;
            SoundManager.stopAll();
            if(!currentTitle.equals(messages[3])) {
                setCommandListener(null);
                currentTitle = messages[3];
                currentSubtitle = "";
                awaitingOption = true;
                setOptionTexts(currentTitle, currentSubtitle);
            }
            break;

        case 1:
            // This case leaves demoFlag unchanged.
            viewWidth = 1;
            renderState();
            SoundManager.playingIndex = 1;
            break;

        case 2:
            setTextLayout(32, 0, 8);
            drawHud();
            screenMode++;
            if(!currentTitle.equals(messages[5])) {
                setCommandListener(null);
                currentTitle = messages[5];
                currentSubtitle = "";
                awaitingOption = true;
                setOptionTexts(currentTitle, currentSubtitle);
            }
            break;

        case 3:
            drawHud();
            addText(1, 141, 0x0, messages[291], 0xa);
            addText(0, 140, 0xff0000, messages[291], 0xa);
            if(isJustPressed(0x20000) == 0) {
                break;
            }
            optionsFromPause = 0;
            screenMode = 0;
            // Music resumes on unpause only when optionValues[3] is nonzero.
            if(optionValues[3] != 0)
                SoundManager.playBgm();
            break;

        default:
            break;
        }
        return 1;
    }

    private void checkRoundEnd() {
        tickRoundTimer();
        // Once a round is decided, wait until both fighters report finished. roundEnded then ends
        // the fight in runFight.
        if(pauseFlag != 0) {
            if((player1.finished & player2.finished) != 0)
                roundEnded = 1;
            return;
        }
        // Time up: the higher finalHealth wins, and a tie goes to player1.
        if(animIndex3 != 0) {
            player1.finalHealth = player1.health;
            player2.finalHealth = player2.health;
            if(player1.finalHealth >= player2.finalHealth)
                awardRound(player1, player2);
            else
                awardRound(player2, player1);
            return;
        }
        // Negative health counts as knocked out.
        if(player2.health >= 0) {
            if(player1.health < 0) {
                vibrateOnHit(player2, (byte)-3, (byte)0);
                awardRound(player2, player1);
            }
            return;
        }
        if(player1.health >= 0) {
            vibrateOnHit(player1, (byte)-3, (byte)0);
            awardRound(player1, player2);
        } else {
            vibrateOnHit(player2, (byte)-3, (byte)0);
            pauseFlag = -1;
            awardRound(player1, player2);
        }
    }

    private void tickRoundTimer() {
        // Nothing to count down when both difficulty and blocked are zero. Counting also stops
        // while accelX or pauseFlag is set.
        if((difficulty << 8 | blocked) == 0)
            return;
        if((accelX | pauseFlag) != 0)
            return;
        if(--blocked == 0) {
            // blocked counts 40 ticks per unit of difficulty. The unit reaching zero sets
            // animIndex3, which checkRoundEnd treats as time up.
            blocked = 40;
            if(--difficulty == 0) {
                animIndex3 = 1;
                setTimerDefaults();
                return;
            }
        }
    }

    private void awardRound(FighterState attacker, FighterState defender) {
        // pauseFlag becomes playerIndex + 1, so it is nonzero for side 0. That freezes the timer and
        // routes checkRoundEnd into its wait branch.
        pauseFlag = (byte)(attacker.playerIndex + 1);
        attacker.roundsWon++;
        playerSide2 = (byte)(attacker.sideFlag | attacker.humanControlled);
        activeSide = attacker.playerIndex;
    }

    private void updateAllSystems() {
        updateFighters();
        updateSlots();
        updateActors();
        updateCamera();
    }

    private void updateCamera() {
        int scroll = animIndex2;
        if(jumpFlag != 0)
            return;
        short x1 = highWord(player1.posX);
        short x2 = highWord(player2.posX);
        short w1 = player1.halfWidth;
        short w2 = player2.halfWidth;
        int dist = x1 - x2;
        if(dist < 0)
            dist = -dist;
        // When the fighters are too far apart to fit the 320-wide view together, the view follows
        // whichever fighter is still inside it, pinned to the nearer edge. If neither is inside,
        // scroll keeps its old value.
        if(dist >= 320 - w1 - w2) {
            if(x1 >= animIndex2 + w1 && x1 <= animIndex2 + 320 - w1) {
                if(x1 < animIndex2 + 160)
                    scroll = x1 - w1;
                else
                    scroll = (x1 + w1) - 320;
            } else
            if(x2 > animIndex2 + w2 && x2 < animIndex2 + 320 - w2) {
                if(x2 < animIndex2 + 160)
                    scroll = x2 - w2;
                else
                    scroll = (x2 + w2) - 320;
            }
        } else {
            int left;
            int right;
            if(x1 < x2) {
                left = x1 - w1;
                right = x2 + w2;
            } else {
                left = x1 + w1;
                right = x2 - w2;
            }
            // Otherwise the view centres on the pair: left 100 and right 300 give (400 - 320) / 2
            // = 40.
            scroll = ((left + right) - 320) / 2;
        }
        animIndex2 = scroll;
        // The scroll is clamped to 0..106.
        if(animIndex2 < 0)
            animIndex2 = 0;
        if(animIndex2 > 106)
            animIndex2 = 106;
    }

    private void clampFighterToStage() {
        int stageWidth = 320;
        FighterState player = this.player;
        int halfWidth = player.halfWidth;
        // These characters collide with two thirds of their half-width: 30 becomes 20.
        if(player.characterId == 0 || player.characterId == 4 || player.characterId == 6 || player.characterId >= 10)
            halfWidth = (halfWidth * 2) / 3;
        // Touching the left bound counts as contact (strict >). On the right, >= marks contact.
        if(highWord(player.posX) > animIndex2 + halfWidth) {
            player.wallContact = 0;
        } else {
            player.wallContact = 1;
            short overflow = (short) ((animIndex2 + halfWidth) - highWord(player.posX));
            player.posX = setHigh16(player.posX, animIndex2 + halfWidth);
            // A held opponent is shifted by the same overflow so the pair stays together.
            if(player.holding != 0)
                player.opponent.posX = addHigh16(player.opponent.posX, overflow);
        }
        if(highWord(player.posX) >= (stageWidth - halfWidth) + animIndex2) {
            player.wallContact = 2;
            short overflow = (short) ((stageWidth - halfWidth + animIndex2) - highWord(player.posX));
            player.posX = setHigh16(player.posX, stageWidth - halfWidth + animIndex2);
            if(player.holding != 0)
                player.opponent.posX = addHigh16(player.opponent.posX, overflow);
        }
    }

    private void playHitSound(FighterState fighter, int soundId) {
        int unusedIndex = 0;
        if(fighter != null) {
            byte side = fighter.characterId;
        }
        switch(soundId) {
        case 37:
        case 38:
            SoundManager.playEffect(1, 11, 0);
            break;

        case 39:
            SoundManager.playEffect(1, 12, 0);
            break;

        case 40:
        case 43:
            SoundManager.playEffect(1, 7, 0);
            break;

        case 41:
        case 42:
        case 44:
        case 45:
            SoundManager.playEffect(1, 8, 0);
            break;

        case 46:
            SoundManager.playEffect(1, 5, 0);
            break;

        case 47:
            SoundManager.playEffect(1, 13, 0);
            break;

        case 114:
        case 116:
            SoundManager.playEffect(1, 6, 0);
            break;

        default:
            return;
        }
    }

    private void updateActors() {
        // Slots are walked from 3 down to 0. Unknown types are switched off.
        for(int k = 3; k >= 0; k--) {
            currentActor = effects2[k];
            if(currentActor.active == 0)
                continue;
            switch(currentActor.animId) {
            case 32:
                updateActorPhase();
                break;

            case 35:
                updateSecondaryActor();
                break;

            default:
                currentActor.active = 0;
                break;
            }
        }

    }

    /**
     * Releases type 32 and 35 actors whatever their phase.
     */
    private void updateIdleActors() {
        for(int k = 3; k >= 0; k--) {
            currentActor = effects2[k];
            if(currentActor.active == 0)
                continue;
            switch(currentActor.animId) {
            case 32:
            case 35:
                releaseActor();
                break;

            default:
                currentActor.active = 0;
                break;
            }
        }

    }

    private void updateActorPhase() {
        switch(currentActor.actorPhase) {
        case 0:
            spawnActor();
            break;

        case 1:
            updateActorFrames();
            break;

        case 2:
        case 3:
            releaseActor();
            break;

        default:
            return;
        }
    }

    private void spawnActor() {
        FighterActor effect = currentActor;
        effect.actorPhase++;
        int frameId;
        // The variant picks the loadEffectFrame table index in kind: variant 3 uses table 2,
        // variants 4 and 5 use table 1, and any other variant uses table 0.
        if(effect.variant == 3) {
            frameId = comboCount2;
            effect.actorKind = 2;
        } else if(effect.variant == 4 || effect.variant == 5) {
            frameId = blockCount;
            effect.actorKind = 1;
        } else {
            frameId = damageTaken;
            effect.actorKind = 0;
        }
        // A frame id of zero or less creates no sprite, but phase has already advanced.
        if(frameId > 0) {
            ((FighterState) (effect)).spriteId = (short)addSprite(frameId);
            setSpriteFlags(((FighterState) (effect)).spriteId, 0x2000);
            setSpriteScale(((FighterState) (effect)).spriteId, 60, 20);
            setSpritePosition(((FighterState) (effect)).spriteId, highWord(effect.posX), highWord(effect.posY));
            resetEffectCycle(effect);
            setSpriteFrameIndex(((FighterState) (effect)).spriteId, effect.frameIndex);
            spriteLayers[((FighterState) (effect)).spriteId] = 2;
        }
    }

    private void updateActorFrames() {
        FighterActor effect = currentActor;
        tickEffect(effect);
        // A negative step value marks the last entry and sends the effect to release.
        if(effect.frameCode < 0) {
            effect.actorPhase++;
            return;
        }
        checkRange(effect);
        // Bit 0 of flip set means sprite flag 4 is cleared.
        if((effect.facing & 1) != 0)
            clearSpriteFlags(((FighterState) (effect)).spriteId, 4);
        else
            setSpriteFlags(((FighterState) (effect)).spriteId, 4);
        setSpriteFrameIndex(((FighterState) (effect)).spriteId, effect.frameIndex);
    }

    private void releaseActor() {
        FighterActor effect = currentActor;
        clearEffect(effect);
        releaseSprite(((FighterState) (effect)).spriteId);
        ((FighterState) (effect)).spriteId = -1;
    }

    private void resetEffectCycle(FighterActor effect) {
        effect.state = 0;
        loadEffectFrame(effect);
    }

    private void tickEffect(FighterActor effect) {
        if(--effect.frameTimer == 0)
            loadEffectFrame(effect);
    }

    private void loadEffectFrame(FighterActor effect) {
        // each step: duration, step value, frame
        short stepsA[] = {
            4, 1, 0, 
            4, 1, 1, 
            2, 1, 2, 
            4, 1, 2, 
            5, -32767, 2
        };
        short stepsB[] = {
            5, 0, 2, 
            5, 0, 0, 
            5, 0, 0, 
            5, 0, 1, 
            5, -32767, 0
        };
        short stepsC[] = {
            6, 0, 0, 
            6, 0, 1, 
            6, 0, 2, 
            6, 0, 2, 
            6, 0, 3, 
            5, -32768, 2
        };
        short stepTable[][] = {
            stepsA, stepsB, stepsC
        };
        byte mode = effect.actorKind;
        byte step = effect.state;
        effect.frameTimer = stepTable[mode][step * 3 + 0];
        effect.frameIndex = stepTable[mode][step * 3 + 2];
        effect.frameCode = stepTable[mode][step * 3 + 1];
        effect.frameDirty = 1;
        effect.state++;
    }

    private void clearEffect(FighterActor effect) {
        resetEntity(effect);
        effect.linkFlag = 0;
        effect.linkTimer = 0;
        effect.variant = 0;
    }

    private void updateSecondaryActor() {
        FighterState effect = currentActor;
        if(effect.actorKind == 2)
            runSecondaryPhase();
        else
            effect.active = 0;
    }

    private void runSecondaryPhase() {
        switch(currentActor.actorPhase) {
        case 0:
            initSecondaryActor();
            break;

        case 1:
            updateSecondaryFrames();
            break;

        case 2:
        case 3:
            releaseActor();
            break;

        default:
            return;
        }
    }

    private void initSecondaryActor() {
        FighterState effect = currentActor;
        effect.actorPhase++;
        setSecondaryOffset();
        effect.cycle = 0;
        effect.frameTimer = 16;
        effect.frameCode = 0;
        effect.frameIndex = 0;
        if(effect.variant == 0)
            effect.spriteId = (short)addSprite(crouchCount);
        else
            effect.spriteId = (short)addSprite(effectTargetB);
        setSpriteFlags(effect.spriteId, 0x2000);
        setSpriteScale(effect.spriteId, 50, 50);
        setSpritePosition(effect.spriteId, highWord(effect.posX), highWord(effect.posY));
    }

    private void updateSecondaryFrames() {
        FighterActor effect = currentActor;
        FighterState source = effect.owner;
        // The effect ends once the source stops attacking or leaves states 7 and 10.
        if(source.attacking != 0) {
            if(7 != source.state && 10 != source.state)
                effect.actorPhase++;
        } else {
            effect.actorPhase++;
        }
        if(--effect.frameTimer == 0) {
            // Frames cycle 0, 1, 2 every 16 ticks, with a sound on each step.
            effect.cycle++;
            if(effect.cycle == 3)
                effect.cycle = 0;
            effect.frameTimer = 16;
            effect.frameCode = 0;
            effect.frameIndex = (short)effect.cycle;
            setSpritePosition(((FighterState) (effect)).spriteId, highWord(effect.owner.posX), highWord(effect.posY));
            if((effect.facing & 1) != 0)
                clearSpriteFlags(((FighterState) (effect)).spriteId, 4);
            else
                setSpriteFlags(((FighterState) (effect)).spriteId, 4);
            setSpriteFrameIndex(((FighterState) (effect)).spriteId, effect.frameIndex);
            SoundManager.playEffect(1, 9, 0);
        }
    }

    private void setSecondaryOffset() {
        // x and y offset per character
        byte offsets[] = {
            0, 87, 3, 88, 6, 96, 0, 88, 0, 87, 
            10, 82, 16, 96, 0, 88, 0, 89, 7, 117, 
            -3, 104, 0, 83
        };
        FighterActor effect = currentActor;
        FighterState source = effect.owner;
        short dx = (short)offsets[source.characterId * 2 + 0];
        short dy = (short)offsets[source.characterId * 2 + 1];
        if(source.facing != 0)
            dx = (short)-dx;
        effect.posX = setHigh16(effect.posX, dx + highWord(source.posX));
        effect.posY = setHigh16(effect.posY, dy + highWord(source.posY));
    }
    int selectedSlot = 0;
    int cursorRow = 0;
    byte flagA;
    byte dirHoldA;
    int pauseTimer = 0;
    int tickCounter;
    int choiceIndex;
    short criticalHitCount;
    Random rng = new Random();
    int roundCounter;
    int pendingHit;
    FighterState pinnedFirst;
    FighterState leadFighter;
    FighterState pinnedSecond;
    FighterState trailFighter;

    short firstBoxDistance = 0;
    short secondBoxDistance = 0;
    short velocityY = 0;
    short firstBoxLeft = 0;
    short firstBoxTop = 0;
    short secondBoxLeft = 0;
    short secondBoxTop = 0;
    short thirdBoxLeft = 0;
    short thirdBoxTop = 0;
    short boxRight = 0;
    short boxBottom = 0;
    short boxLeft = 0;
    short boxTop = 0;
    short hitCenterX = 0;
    short hitCenterY = 0;
    short dashSpeed = 0;
    byte criticalTouched = 0;
    byte hurtBoxIndex = 0;
    byte guardPierced = 0;
    short distance = 0;
    byte defenderDefense = 0;
    byte bodiesTouching = 0;
    byte[] baseDamage;
    byte[] specialDamage;
    byte[] damageVariance;
    byte[] scoreIndexByKind = {1, 1, 1, 2, 2, 14, 15, 15, 3, 3, 1, 3, 3, 4, 4, 16, 5};
    byte[] specialScoreIndex = {5, 5, 17, 17};
    
    private void landHit(FighterState attacker, FighterState defender)
    {
        byte[] moveData;
        if ((moveData = getAttackBox(attacker)) != null)
        {
            if (defender.hitImmunity == 0 && defender.throwImmunity == 0 && defender.downImmunity == 0)
            {
                byte newState;
                // A negative hit id is treated as 1, both here and when stored below.
                if (moveData[5] < 0) {
                    newState = 1;
                } else {
                    newState = moveData[5];
                }
                // The same hit id never lands twice in a row. lastHitId is cleared below once the
                // attacker has no attack box, which lets the next attack land.
                if (defender.lastHitId != newState)
                {
                    // Reactions 11 and 13 cannot land while multiHitLock is nonzero, and landing
                    // one sets it to 18.
                    if (moveData[11] == 11 || moveData[11] == 13) {
                        if (defender.multiHitLock != 0) {
                            return;
                        }
                    }
                    if (tryAttackMoves(attacker, defender, moveData) != 0)
                    {
                        if (moveData[11] == 11 || moveData[11] == 13) {
                            defender.multiHitLock = 18;
                        }
                        if (defender.humanControlled == 0) {
                            
                        }
                        if (moveData[5] < 0) {
                            defender.lastHitId = 1;
                        } else {
                            defender.lastHitId = moveData[5];
                        }
                        defender.hitSparkType = moveData[8];
                        // Both fighters get the same hit stop of 14.
                        attacker.hitStop = 14;
                        defender.hitStop = 14;
                        applyEffects(attacker, defender, moveData);
                        applyDamage(attacker, defender, moveData, (byte)0);
                        spawnSparks(attacker, defender, moveData);
                        // Score is added only while defender.blocking is 0. checkHit sets it for
                        // chipped hits too, so those score nothing. dashSpeed comes from
                        // applyDamage, so this must stay after that call.
                        if (defender.blocking == 0) {
                            addScore((byte)dashSpeed, attacker.playerIndex);
                        }
                    }
                }
            }
        }
        else
        {
            defender.lastHitId = 0;
        }
    }
    
    private void applyDamage(final FighterState attacker, final FighterState defender, final byte[] moveData, final byte flag) {
        // defenderDefense holds the defender's defence. rollDamage reads it from the field, so it
        // must be set before the damage chain runs.
        defenderDefense = defender.defenseTable[defender.skillLevel];
        final int moveKind = moveData[4] & 0x3F;
        final int damage;
        if (moveKind < 32) {
            // There is one row of 32 per move kind, picked by attacker level, so level must stay
            // below 32. scoreIndexByKind has 17 entries, so the kind must also be below 17 here.
            damage = baseDamage[moveKind * 32 + attacker.skillLevel];
            dashSpeed = (short)scoreIndexByKind[moveKind];
        }
        else {
            // Each special kind owns 8 bytes: [0] a health shift, [1]/[2] a low attacker-health
            // threshold and its damage, and [3]/[4] a high threshold and its damage. specialScoreIndex
            // has 4 entries, so only kinds 32 to 35 index it.
            final int specialIndex = moveKind - 32;
            dashSpeed = (short)specialScoreIndex[specialIndex];
            if (attacker.health <= specialDamage[specialIndex * 8 + 1]) {
                damage = specialDamage[specialIndex * 8 + 2];
            }
            else if (attacker.health >= specialDamage[specialIndex * 8 + 3]) {
                damage = specialDamage[specialIndex * 8 + 4];
            }
            else {
                // Between the two thresholds, the hit takes a share of the defender's remaining
                // health. With a shift of 2 and health 100 it deals 100 - 25 = 75.
                damage = defender.health - (defender.health >> specialDamage[specialIndex * 8 + 0]);
            }
        }
        // checkHit returns nonzero only for a fully guarded hit, which deals no damage. It also
        // sets guardPierced and defender.blocking, which the steps below read.
        if (checkHit(attacker, defender, moveData) == 0) {
            int i = reduceByHealth(defender, rollDamage(attacker, moveData, scaleByStance(defender, damage)));
            // a guarded hit deals a quarter, at least 1
            if (guardPierced != 0) {
                i >>= 2;
                if (i == 0) {
                    i = 1;
                }
            }
            defender.health -= i;
            // Health below zero is pinned at -1 and the guard is cleared. The cooldown of 180
            // starts only when flag is 0.
            if (defender.health < 0) {
                defender.health = -1;
                if (flag == 0) {
                    cooldown = 180;
                }
                guardPierced = 0;
                defender.blocking = 0;
            }
        }
        
        // These run whether or not damage was dealt, so a guarded hit still gets a reaction.
        defender.hitSource = flag;
        chooseAnimation(attacker, defender, moveData);
        applyEffect(defender, moveData);
    }
    
    private int scaleByStance(final FighterState defender, final int damage) {
        // This applies only when the critical box was touched. Damage 20 becomes 30, 40, 60 or 25
        // for frame.b[15] of 1 to 4, and any other value leaves it unchanged. criticalHitCount counts
        // these critical hits.
        if (criticalTouched != 0) {
            criticalHitCount++;
            switch (defender.frame.b[15]) {
                default:
                    return damage;
                case 0:
                    return damage;
                case 1:
                    return damage + (damage >> 1);
                case 2:
                    return damage * 2;
                case 3:
                    return damage * 3;
                case 4:
                    return damage + (damage >> 2);
            }
        }
        else {
            return damage;
        }
    }
    
    private int rollDamage(final FighterState attacker, final byte[] moveData, final int damage) {
        byte spreadRow;
        if (attacker.health < 60) {
            spreadRow = moveData[10];
        }
        else {
            spreadRow = moveData[9];
        }
        final int nextInt = rng.nextInt();
        // Each spread row holds 32 variance values, and the low five bits of the random int pick
        // one. The row switches to moveData[10] once the attacker is below 60 health.
        final int varianceIndex = (spreadRow << 5) + (nextInt & 0x1F);
        int rolled = damage + damageVariance[varianceIndex];
        // A negative variance could cancel the hit, so at least 1 is kept.
        if (rolled <= 0) {
            rolled = 1;
        }
        // defence takes away defenderDefense/32 of the damage
        final int reduced;
        // Multiplication binds before the shift, so this is rolled minus rolled*defence/32. For
        // example, rolled 40 with defence 8 gives 40 - 320/32 = 30. Only an exact zero is raised
        // to 1, and a defence above 32 gives a negative result.
        if ((reduced = rolled - (this.defenderDefense * rolled >> 5)) == 0) {
            return 1;
        }
        return reduced;
    }
    
    private void chooseAnimation(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        // launched is set only in the final plain branch. The reaction defaults to the chosen hurt
        // box index.
        defender.launched = 0;
        defender.reaction = hurtBoxIndex;
        if (moveData[7] < 3) {
            if (defender.airborne != 0) {
                defender.reaction = 8;
                return;
            }
            if (defender.blocking != 0) {
                setGuardReaction(defender);
                return;
            }
            switch (moveData[7]) {
                case 0: {
                    if (defender.frame.b[12] != 0) {
                        defender.reaction = 5;
                    }
                    break;
                }
                case 1: {
                    defender.reaction = 7;
                    break;
                }
                case 2: {
                    setKnockdownReaction(defender);
                    break;
                }
            }
        }
        else {
            defender.reaction = moveData[11];
            if (moveData[7] == 4) {
                // A throw attempt first marks -1. It becomes 1 only when it lands on a grounded,
                // unguarded defender whose health is still 0 or more.
                if (defender.reaction == 18) {
                    attacker.throwOutcome = -1;
                }
                if (defender.airborne != 0) {
                    defender.reaction = 8;
                }
                else if (defender.reaction == 18) {
                    if (defender.blocking != 0) {
                        setGuardReaction(defender);
                    }
                    else {
                        defender.reaction = 6;
                        if (defender.health >= 0) {
                            attacker.throwOutcome = 1;
                        }
                        setKnockdownReaction(defender);
                    }
                }
                else if (defender.blocking != 0) {
                    setGuardReaction(defender);
                }
            }
            else if (defender.reaction == 19) {
                if (defender.airborne != 0) {
                    defender.reaction = 9;
                }
                else if (defender.blocking != 0) {
                    defender.reaction = 3;
                }
                else {
                    setKnockdownReaction(defender);
                }
            }
            else if ((defender.reaction == 16 || defender.reaction == 10 || defender.reaction == 11) && defender.airborne != 0) {
                defender.reaction = 9;
            }
            else {
                defender.launched = 1;
                if (defender.blocking != 0) {
                    setGuardReaction(defender);
                }
            }
        }
    }
    
    private void setGuardReaction(final FighterState fighterState) {
        // frame.b[12] switches to the alternate reaction codes: 4 instead of 3, and 5 instead of 6.
        if (fighterState.frame.b[12] != 0) {
            fighterState.reaction = 4;
        }
        else {
            fighterState.reaction = 3;
        }
    }
    
    private void setKnockdownReaction(final FighterState fighterState) {
        if (fighterState.frame.b[12] != 0) {
            fighterState.reaction = 5;
        }
        else {
            fighterState.reaction = 6;
        }
    }

    private int reduceByHealth(final FighterState fighterState, final int damage) {
        return scaleByHealth(fighterState.health, damage);
    }

    // below 32 health the damage taken shrinks, more so the lower the health
    private int scaleByHealth(int health, int damage) {
        // The mask test passes only for 0..31. Negative health keeps its high bits and is never
        // scaled.
        if ((health & ~0x1f) == 0) {
            if (health != 0) {
                health--;
            }
            // Worked: health 10 becomes 9, and 9/5 = 1, so the cut is 20/32. Damage 40 then loses
            // 800>>5 = 25 and deals 15. At health 31 the factor reaches 0 and nothing is cut. At
            // health 0 or 1 the cut is 24/32.
            damage -= damage * (24 - 4 * (health / 5)) >> 5;
            if (damage == 0) {
                damage = 1;
            }
        }
        return damage;
    }
    
    private byte checkHit(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        final byte[] noGuard = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final byte[] partialGuard = { 1, 1, 0, 0, 0, 0, 1, 1, 1, -1, -1, 0 };
        final byte[] fullGuard = { 1, 1, 1, 1, 1, 1, 0, 0, 0, -1, -1, -1 };
        final byte[][] guardTables = { noGuard, partialGuard, fullGuard };
        this.guardPierced = 0;
        byte result;
        // This move only chips guard type 1. Every other guard type takes it in full.
        if (moveData[7] == 3 && moveData[11] == 19) {
            if (defender.frame.b[11] != 1) {
                return 0;
            }
            result = -1;
        }
        else {
            // frame.b[11] must be 0, 1 or 2.
            final byte[] guardTable = guardTables[defender.frame.b[11]];
            final byte attackType;
            if (moveData[7] == 4 && moveData[11] == 18) {
                attackType = 2;
            }
            else {
                attackType = moveData[7];
            }
            // Each guard table has 12 entries: three per attack type, one per hurt box chosen in
            // tryAttackMoves. Only the low two bits of the type are used, so a type 4 move other
            // than the throw reads row 0.
            if ((result = guardTable[(attackType & 0x3) * 3 + this.hurtBoxIndex]) == 0) {
                return 0;
            }
        }
        defender.blocking = 1;
        // a negative entry means the hit goes through the guard
        if (result < 0) {
            this.guardPierced = 1;
            return 0;
        }
        // Only a full guard is counted. A chipped hit returns before this.
        countHit();
        return 1;
    }
    
    private void applyEffects(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        // Knockback follows the attacker's facing unless the type below overrides it.
        defender.knockbackDir = attacker.facing;
        if (attacker.characterId == 4) {
            applyGuardEffect(attacker, defender, moveData);
            return;
        }
        if (attacker.characterId == 11) {
            return;
        }
        switch (attacker.characterId) {
            case 0: {
                applyGuardEffect(attacker, defender, moveData);
                break;
            }
            case 1: {
                if (moveData[11] == 11) {
                    faceOpponent(attacker, defender);
                    break;
                }
                break;
            }
            case 2: {
                if (moveData[11] == 13) {
                    faceOpponent(attacker, defender);
                    break;
                }
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                if ((attacker.currentMove & 0xFF) == 79 && moveData[11] == 10) {
                    faceOpponent(attacker, defender);
                    break;
                }
                break;
            }
            case 5: {
                if (moveData[11] == 11 || moveData[11] == 16) {
                    faceOpponent(attacker, defender);
                    break;
                }
                break;
            }
            case 6: {
                if (moveData[11] == 10) {
                    faceOpponent(attacker, defender);
                    break;
                }
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                if ((attacker.currentMove & 0xFF) == 23) {
                    defender.knockbackDir ^= 0x1;
                    break;
                }
                break;
            }
            case 9:
            case 10: {
                break;
            }
            case 11: {
                defender.knockbackDir = attacker.throwDirection;
                break;
            }
        }
    }
    
    private void applyGuardEffect(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        if (moveData[11] == 16) {
            faceOpponent(attacker, defender);
        }
    }
    
    private void faceOpponent(final FighterState attacker, final FighterState defender) {
        // Sets 1 when the attacker stands to the left, and 0 otherwise, including equal positions.
        if (highWord(attacker.posX) < highWord(defender.posX)) {
            defender.knockbackDir = 1;
        }
        else {
            defender.knockbackDir = 0;
        }
    }
    
    private void spawnSparks(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        FighterActor sparkEffect;
        if ((sparkEffect = findFreeEffect()) != null) {

            initEffect(sparkEffect, attacker.facing);
            sparkEffect.owner = attacker;
            // A fully guarded hit shows variant 3 and returns, so the second effect is skipped for
            // it.
            if (guardPierced == 0 && defender.blocking != 0) {
                sparkEffect.variant = 3;
                return;
            }
            sparkEffect.variant = defender.hitSparkType;
        }
        FighterActor extraEffect;
        // moveKind keeps only the low six bits, so the sign bit of moveData[4] is a separate flag.
        // This effect uses hitCenterX/Y as last set by initEffect.
        if (attacker.characterId == 11 && moveData[4] < 0 && (extraEffect = findFreeEffect()) != null) {
            extraEffect.active = 1;
            extraEffect.animId = 35;
            extraEffect.variant = 4;
            extraEffect.posX = setHigh16(extraEffect.posX, hitCenterX);
            extraEffect.posY = setHigh16(extraEffect.posY, hitCenterY);
            extraEffect.owner = attacker;
            extraEffect.facing = attacker.facing;
        }
    }
    
    // places the effect at the centre of the hit box
    private void initEffect(final FighterActor effect, final byte facing) {
        // For example, left 10 and right 30 give a centre of 20.
        hitCenterX = (short)((boxRight - boxLeft) / 2 + boxLeft);
        hitCenterY = (short)((boxBottom - boxTop) / 2 + boxTop);
        effect.active = 1;
        effect.animId = 32;
        effect.posX = setHigh16(effect.posX, hitCenterX);
        effect.posY = setHigh16(effect.posY, hitCenterY);
        effect.facing = facing;
    }
    
    private void countHit() {
        comboTimer++;
        updateEnergy();
    }
    
    private byte tryAttackMoves(final FighterState attacker, final FighterState defender, final byte[] moveData) {
        // bit 0..2: which of the three hurt boxes was touched
        byte hitMask = 0;
        this.criticalTouched = 0;
        byte[] firstBox;
        if ((firstBox = this.getFirstHurtBox(defender)) != null && matchMove(attacker, defender, moveData, firstBox) != 0) {
            hitMask |= 1;
            // Each matchMove call overwrites boxLeft, boxTop and distance, so every box's results
            // are copied out before the next box is tested.
            firstBoxLeft = boxLeft;
            firstBoxTop = boxTop;
            if (distance < 0) {
                firstBoxDistance = (short)(-distance);
            }
            else {
                firstBoxDistance = distance;
            }
        }
        byte[] secondBox;
        if ((secondBox = this.getSecondHurtBox(defender)) != null && matchMove(attacker, defender, moveData, secondBox) != 0) {
            hitMask |= 2;
            secondBoxLeft = boxLeft;
            secondBoxTop = boxTop;
            if (distance < 0) {
                secondBoxDistance = (short)(-distance);
            }
            else {
                secondBoxDistance = distance;
            }
        }
        byte[] thirdBox;
        if ((thirdBox = this.getThirdHurtBox(defender)) != null && matchMove(attacker, defender, moveData, thirdBox) != 0) {
            hitMask |= 4;
            thirdBoxLeft = boxLeft;
            thirdBoxTop = boxTop;
            if (distance < 0) {
                velocityY = (short)(-distance);
            }
            else {
                velocityY = distance;
            }
        }
        // When several boxes match, the one with the largest absolute distance is chosen.
        switch (hitMask) {
            case 0: {
                return 0;
            }
            case 1: {
                if (selectFirstBox() == 0) {
                    return 0;
                }
                break;
            }
            case 2: {
                if (selectSecondBox() == 0) {
                    return 0;
                }
                break;
            }
            case 3: {
                if (selectFirstOrSecondBox() == 0) {
                    return 0;
                }
                break;
            }
            case 4: {
                if (selectThirdBox() == 0) {
                    return 0;
                }
                break;
            }
            case 5: {
                if (selectFirstOrThirdBox() == 0) {
                    return 0;
                }
                break;
            }
            case 6: {
                if (selectSecondOrThirdBox() == 0) {
                    return 0;
                }
                break;
            }
            case 7: {
                if (selectFarthestBox() == 0) {
                    return 0;
                }
                break;
            }
        }
        final byte[] criticalBox;
        // The critical box is tested only after a hit is confirmed. criticalTouched then drives
        // scaleByStance.
        if ((criticalBox = this.getCriticalBox(defender)) != null && matchMove(attacker, defender, moveData, criticalBox) != 0) {
            this.criticalTouched = 1;
        }
        return 1;
    }
    
    private byte matchMove(final FighterState attacker, final FighterState defender, final byte[] moveData, final byte[] hurtBox) {
        // A negative moveData[5] becomes a negative reach from its unsigned value: -3 (0xFD) gives
        // -253. Otherwise reach is moveData[0].
        final int reach = (((moveData.length > 4) ? ((moveData[5] < 0) ? (-(moveData[5] & 0xFF)) : ((int)moveData[0])) : moveData[0]));
        return computeOverlap(attacker, defender, moveData, hurtBox, reach);
    }
    
    private byte[] getFirstHurtBox(final FighterState fighter) {
        // A trait of 0 means no such box, so entry 0 of each box table is never read.
        if (fighter.frame.b[3] != 0) {
            return fighter.firstHurtBoxes[fighter.frame.b[3]];
        }
        return null;
    }
    
    private byte[] getSecondHurtBox(final FighterState fighter) {
        if (fighter.frame.b[4] != 0) {
            return fighter.secondHurtBoxes[fighter.frame.b[4]];
        }
        return null;
    }
    
    private byte[] getThirdHurtBox(final FighterState fighter) {
        if (fighter.frame.b[5] != 0) {
            return fighter.thirdHurtBoxes[fighter.frame.b[5]];
        }
        return null;
    }
    
    private byte[] getCriticalBox(final FighterState fighter) {
        if (fighter.frame.b[6] != 0) {
            return fighter.criticalBoxes[fighter.frame.b[6]];
        }
        return null;
    }
    
    private byte[] getAttackBox(final FighterState fighter) {
        if (fighter.frame.b[7] != 0) {
            return fighter.attackBoxes[fighter.frame.b[7]];
        }
        return null;
    }
    
    /**
     * Restores the saved edges of hurt box 0. hurtBoxIndex picks the guard table column and the
     * default reaction.
     */
    private byte selectFirstBox() {
        hurtBoxIndex = 0;
        boxLeft = firstBoxLeft;
        boxTop = firstBoxTop;
        return 1;
    }
    
    private byte selectSecondBox() {
        hurtBoxIndex = 1;
        boxLeft = secondBoxLeft;
        boxTop = secondBoxTop;
        return 1;
    }
    
    private byte selectFirstOrSecondBox() {
        if (firstBoxDistance < secondBoxDistance) {
            return selectSecondBox();
        }
        return selectFirstBox();
    }
    
    private byte selectThirdBox() {
        hurtBoxIndex = 2;
        boxLeft = thirdBoxLeft;
        boxTop = thirdBoxTop;
        return 1;
    }
    
    private byte selectFirstOrThirdBox() {
        if (firstBoxDistance < velocityY) {
            return selectThirdBox();
        }
        return selectFirstBox();
    }
    
    private byte selectSecondOrThirdBox() {
        if (secondBoxDistance < velocityY) {
            return selectThirdBox();
        }
        return selectSecondBox();
    }
    
    private byte selectFarthestBox() {
        // If d1 > d2, d1 is compared with d3; otherwise d2 is compared with d3. Ties go to the
        // lower box, except d1 == d2, which ends at box 2 or 3.
        if (firstBoxDistance > secondBoxDistance) {
            return selectFirstOrThirdBox();
        }
        return selectSecondOrThirdBox();
    }
    
    private void updateFighters() {
        // Previous positions shift before any turn runs. olderY must take prevY before prevY is
        // overwritten.
        player1.olderY = player1.prevY;
        player1.prevX = player1.posX;
        player1.prevY = player1.posY;
        player2.olderY = player2.prevY;
        player2.prevX = player2.posX;
        player2.prevY = player2.posY;
        updateIdleState(player1);
        updateIdleState(player2);
        if (jumpFlag != 0 && pinnedFirst != null && pinnedSecond != null)
        {
            runFighterTurn(pinnedFirst);
            runFighterTurn(pinnedSecond);
        } else {
            try {
                if (optionValues[1] != 0 && player2.aiControlled != 0) {
                    dirHoldA = 2;
                    leadFighter = player2;
                    trailFighter = player1;
                } else {
                    dirHoldA = 2;
                    leadFighter = player2;
                    trailFighter = player1;
                }
                runFighterTurn(leadFighter);
                // a grabbing fighter keeps the lead
                if (leadFighter.grabbing != 0) {
                    // The grabbing fighter takes a second turn before the other moves. While
                    // jumpFlag is nonzero, this pinned pair replaces the lead/trail order.
                    pinnedFirst = leadFighter;
                    runFighterTurn(leadFighter);
                    pinnedSecond = trailFighter;
                    runFighterTurn(trailFighter);
                } else {
                    runFighterTurn(trailFighter);
                    if (trailFighter.grabbing != 0) {
                        pinnedFirst = trailFighter;
                        runFighterTurn(trailFighter);
                        pinnedSecond = leadFighter;
                        runFighterTurn(leadFighter);
                    } else {
                        bodiesTouching = 0;
                        // Collision work runs only when neither fighter is grabbing, and is
                        // skipped while animPhase counts down.
                        if (animPhase != 0) {
                            animPhase--;
                        } else {
                            updateFacingIfApart();
                            updateDistances();
                            updateFighterBoxes();
                            resolveCollision();
                            computeDrawOrder();
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        }
        if (player1.state == 4 || player1.state == 7 || player2.state == 10 || player1.grabbing != 0) {
            if (flagA != 0) {
                spriteLayers[player1.spriteId] = 0;
                spriteLayers[player2.spriteId] = 1;
            } else {
                spriteLayers[player1.spriteId] = 1;
                spriteLayers[player2.spriteId] = 0;
            }
        } else {
            spriteLayers[player1.spriteId] = 1;
            spriteLayers[player2.spriteId] = 0;
        }
        // player2 is drawn before player1. spriteLayers swaps only in the listed actions while flagA
        // is set.
        drawFighter(player2);
        drawFighter(player1);
    }
    
    private void runFighterTurn(final FighterState fighter) {
        // player must be set first because the dispatch calls take no fighter argument.
        this.player = fighter;
        if (fighter == null)
        {
            System.out.println("work_ptr=" + fighter);
        }
        if (fighter.humanControlled != 0) {
            dispatchState();
        }
        else {
            // An unlocked fighter has its skill level reset to the energy level (stateCounters) and
            // its aiTimer cleared on every turn.
            fighter.skillLevel = this.stateCounters;
            computeAi();
            fighter.aiTimer = 0;
            dispatchEntityState();
        }
        clampFighterToStage();
    }
    
    private void drawFighter(final FighterState fighter) {
        int firstRow = 0;
		// The low byte of frameCode picks 3 bytes in frameOffsets: a part index and two scale
		// values. Each part uses 5 bytes in frameParts: an image slot, then four rect values.
		int frameOffset = (fighter.frameCode & 0xFF) * 3;

        // Bit 0x800 draws a whole image chosen by grabPose and bit 0 of the code, and reads its
        // scale from offsets 4 and 5.
        if ((fighter.frameCode & 0x800) == 0) {
            final int partIndex = fighter.frameOffsets[frameOffset + 0] & 0xFF;
            if ((fighter.frameCode & 0x400) != 0) {
                setSpriteSource(fighter.spriteId, this.playerSide, 0);
            }
            else if (fighter.reaction == 13 && fighter.animFrame < 4 && fighter.animLoop < 3 && ((fighter.throwKind == 1 && fighter.state == 7) || (fighter.throwKind == 2 && fighter.state == 3))) {
                setSpriteSource(fighter.spriteId, this.hasTarget, 0);
            }
            else {
                if (player1 == fighter) {
                    setSpriteSource(player1.spriteId, player1.imageIds[player1.frameParts[partIndex * 5 + 0]], 0);
                }
                else {
                    setSpriteSource(player2.spriteId, player2.imageIds[player2.frameParts[partIndex * 5 + 0]], 0);
                }
                setSpriteRect(fighter.spriteId, fighter.frameParts[partIndex * 5 + 1], fighter.frameParts[partIndex * 5 + 2], fighter.frameParts[partIndex * 5 + 3], fighter.frameParts[partIndex * 5 + 4]);
            }
        }
        else {
            if (fighter.grabPose == 1) {
                setSpriteSource(fighter.spriteId, this.dashCount, fighter.frameCode & 0x1);
            }
            else {
                setSpriteSource(fighter.spriteId, this.moveId, fighter.frameCode & 0x1);
            }
            frameOffset = 3;
        }
        // Bit 0 of flip mirrors through flag 4, which is cleared when the bit is set. Bit 1 sets
        // flag 8.
        final int flip = fighter.facing ^ fighter.frame.b[13];
        // The shadow width comes from frameOffsets[1] + 8 whatever the current frame.
        setSpriteScale(fighter.shadowSpriteId, (fighter.frameOffsets[1] & 0xFF) + 8, 100);
        if ((flip & 0x1) != 0x0) {
            clearSpriteFlags(fighter.shadowSpriteId, 4);
        }
        else {
            setSpriteFlags(fighter.shadowSpriteId, 4);
        }
        setSpriteScale(fighter.spriteId, fighter.frameOffsets[frameOffset + 1] & 0xFF, fighter.frameOffsets[frameOffset + 2] & 0xFF);
        if ((flip & 0x1) != 0x0) {
            clearSpriteFlags(fighter.spriteId, 4);
        }
        else {
            setSpriteFlags(fighter.spriteId, 4);
        }
        if ((flip & 0x2) != 0x0) {
            setSpriteFlags(fighter.spriteId, 8);
        }
        else {
            clearSpriteFlags(fighter.spriteId, 8);
        }
        // Character 9 is drawn 24 units off its position, on the side given by facing, unless it
        // is grabbing.
        if (fighter.characterId == 9 && fighter.grabbing == 0) {
            if ((flip & 0x1) != 0x0) {
                setSpritePosition(fighter.spriteId, highWord(fighter.posX) - 24, highWord(fighter.posY) - 24 + fighter.frame.b[14]);
                setSpritePosition(fighter.shadowSpriteId, highWord(fighter.posX) - 24, 16);
            }
            else {
                setSpritePosition(fighter.spriteId, highWord(fighter.posX) + 24, highWord(fighter.posY) - 24 + fighter.frame.b[14]);
                setSpritePosition(fighter.shadowSpriteId, highWord(fighter.posX) + 24, 16);
            }
        }
        else {
            // The body sits 24 above posY plus frame.b[14], and the shadow is fixed at 16.
            setSpritePosition(fighter.spriteId, highWord(fighter.posX), highWord(fighter.posY) - 24 + fighter.frame.b[14]);
            setSpritePosition(fighter.shadowSpriteId, highWord(fighter.posX), 16);
        }
    }
    int[][] tileMap;
    int menuIndex = 0;
    Image offscreenImage;
    byte roundState;
    String message;
    int cursorFrame;
    short lastMove;
    byte soundFlag;
    byte vibrateFlag;
    byte savedLayerFlag;
   int[] scoreTable = new int[56];
	int offsetX;
	int offsetY;
    short overlapDepth = 0;
    int roundTimer = 0;
    short hitScoreIndex = 0;
    short[][][] attackFrames;
    short[][][] attackFramesAlt;
    int[] spriteFrames;
    int[] holdTimerChances;
    int[] timerMaskAlt;
    byte[] randomSpread = {1, -1, 2, 0, 1, 0, 0, -2, 0, 1, -1, -2, 0, 0, 2, 0, 3, -3, -1, 0, 0, 1, 0, 1, -1, 0, -2, 2, -2, 2, 0,
            -1};
    byte[] scoreValues = {1, 1, 1, 2, 2, 14, 15, 15, 3, 3, 1, 3, 3, 4, 4, 16, 5};
    byte[] specialScoreValues = {5, 5, 17, 17};
    int lastTickTime;
    int elapsedTime = 0;
    int shakeTimer = 0;
    int flashTimer;
    int fadeLevel = 0;
    byte soundEnabled;
    byte vibrationEnabled;

    private void resolveCollision() {
        this.bodiesTouching = 0;
        if (this.player1.inPlay == 0 || this.player2.inPlay == 0) {
            return;
        }
        byte[] firstBox = this.getFrameBoxes(this.player1);
        if (firstBox == null) {
            return;
        }
        byte[] secondBox = this.getFrameBoxes(this.player2);
        if (secondBox == null) {
            return;
        }
        // character 9 has a wider body box
        if (this.player2.characterId == 9) {
            // This adds 24 to the box array held in player2.collisionBoxes, not to a copy. Every
            // path after the overlap test subtracts it again; otherwise the stored width would
            // grow by 24 each frame.
            secondBox[2] += 24;
        }
        if (this.checkBoxOverlap(this.player1, this.player2, firstBox, secondBox) == 0) {
            if (this.player2.characterId == 9) {
                secondBox[2] -= 24;
            }
            return;
        }
        if (this.player2.characterId == 9) {
            secondBox[2] -= 24;
        }
        if (this.overlapDepth != 0) {
            this.bodiesTouching = 1;
        }
        // The unsigned test is true when overlapDepth lies outside -8..8. Together with the sign
        // check, depths below -8 clamp to -8 (for example -13 becomes -8), while positive depths
        // pass unchanged.
        int sideOffset = (this.overlapDepth + 8 & 0xffff) > 16 && this.overlapDepth < 0 ? -8 : this.overlapDepth;
        // Only when someone is airborne does the push depend on push/knock direction. Two grounded
        // fighters always split the overlap evenly.
        if ((this.player1.airborne | this.player2.airborne) != 0) {
            if (this.player2.wallContact == 0 && this.player2.knockDirection == 0) {
                if (this.player1.wallContact == 0 && this.player1.knockDirection == 0) {
                    if ((this.player1.airborne & this.player2.airborne) != 0) {
                        if (this.player1.pushResist != 0 && this.player2.pushResist != 0) {
                            this.moveFightersEvenly();
                        } else {
                            this.moveBothFighters(sideOffset);
                        }
                    } else {
                        this.moveBothFighters(sideOffset);
                    }
                } else {
                    // player1 is being pushed or knocked, so only player2 is moved. The offset's
                    // sign is made non-negative when player1's direction is 1 and non-positive
                    // otherwise (zero stays zero).
                    int firstPush = this.getPushDirection(this.player1);
                    if (this.player2.wallContact == 0 && this.player2.knockDirection == 0) {
                        if (firstPush == 1 && sideOffset < 0 || firstPush != 1 && sideOffset >= 0) {
                            sideOffset = -sideOffset;
                        }
                        this.moveSecondFighter(sideOffset);
                    } else {
                        int secondPush = this.getPushDirection(this.player2);
                        if (firstPush == secondPush) {
                            this.separateFighters(secondPush, sideOffset);
                        }
                    }
                }
            } else {
                int secondPush = this.getPushDirection(this.player2);
                if (this.player1.wallContact == 0 && this.player1.knockDirection == 0) {
                    // moveFirstFighter applies the offset through subHigh16 rather than addHigh16,
                    // so this sign test mirrors the one used for player2.
                    if (secondPush == 1 && sideOffset >= 0 || secondPush != 1 && sideOffset < 0) {
                        sideOffset = -sideOffset;
                    }
                    this.moveFirstFighter(sideOffset);
                } else {
                    int firstPush = this.getPushDirection(this.player1);
                    if (secondPush == firstPush) {
                        this.separateFighters(firstPush, sideOffset);
                    }
                }
            }
        } else {
            this.moveFightersEvenly();
        }
    }

    private int getPushDirection(FighterState fighter) {
        if (fighter.wallContact != 0) {
            return fighter.wallContact;
        }
        return fighter.knockDirection;
    }

    private byte[] getFrameBoxes(FighterState fighter) {
        // frame.b[8] of 0 means no box, so entry 0 of collisionBoxes is never used.
        if (fighter.frame.b[8] == 0 || fighter.collisionBoxes == null) {
            return null;
        }
        return fighter.collisionBoxes[fighter.frame.b[8]];
    }

    private byte checkBoxOverlap(FighterState first, FighterState second, byte[] firstBox, byte[] secondBox) {
        return this.computeOverlap(first, second, firstBox, secondBox, firstBox[0]);
    }

    /**
     * reach replaces firstBox[0] as player1's horizontal offset. Offsets are mirrored when facing
     * left, and character 9 is shifted a further 24 in its facing direction.
     */
    private byte computeOverlap(FighterState first, FighterState second, byte[] firstBox, byte[] secondBox, int reach) {
        if (first.facing == 0) {
            this.boxRight = (short) (this.highWord(first.posX) - reach);
            if (first.characterId == 9) {
                this.boxRight -= 24;
            }
        } else {
            this.boxRight = (short) (this.highWord(first.posX) + reach);
            if (first.characterId == 9) {
                this.boxRight += 24;
            }
        }
        if (second.facing == 0) {
            this.boxLeft = (short) (this.highWord(second.posX) - secondBox[0]);
            if (second.characterId == 9) {
                this.boxLeft -= 24;
            }
        } else {
            this.boxLeft = (short) (this.highWord(second.posX) + secondBox[0]);
            if (second.characterId == 9) {
                this.boxLeft += 24;
            }
        }
        int totalWidth = firstBox[2] + secondBox[2];
        int dist = this.boxRight - this.boxLeft;
        // Single unsigned range test: passes only while -totalWidth <= dist <= totalWidth. With
        // totalWidth 20, dist -20..20 gives 0..40, while dist -21 becomes 65535 and is rejected.
        if ((totalWidth * 2 & 0xffff) < (dist + totalWidth & 0xffff)) {
            return 0;
        }
        // Signed overlap depth, left in overlapDepth for the caller. With totalWidth 20: dist -5
        // gives 15 and dist 5 gives -15. It is only updated when the horizontal test passes.
        if (dist < 0) {
            this.overlapDepth = (short) (dist + totalWidth);
        } else {
            this.overlapDepth = (short) (dist - totalWidth);
        }
        // boxBottom, boxTop and distance are fields written as side effects. distance is only set
        // when both axes overlap.
        this.boxBottom = (short) (firstBox[1] + this.highWord(first.posY));
        this.boxTop = (short) (secondBox[1] + this.highWord(second.posY));
        int totalHeight = firstBox[3] + secondBox[3];
        int heightDist = this.boxBottom - this.boxTop;
        if ((totalHeight * 2 & 0xffff) < (heightDist + totalHeight & 0xffff)) {
            return 0;
        }
        if (heightDist < 0) {
            this.distance = (short) (heightDist + totalHeight);
        } else {
            this.distance = (short) (heightDist - totalHeight);
        }
        return 1;
    }

    private void separateFighters(int pushDirection, int offset) {
        if (this.highWord(this.player1.posY) < this.highWord(this.player2.posY)) {
            if (pushDirection == 1 && offset < 0 || pushDirection != 1 && offset >= 0) {
                offset = -offset;
            }
            this.moveSecondFighter(offset);
        } else {
            if (pushDirection == 1 && offset >= 0 || pushDirection != 1 && offset < 0) {
                offset = -offset;
            }
            this.moveFirstFighter(offset);
        }
    }

    private void moveFirstFighter(int offset) {
        this.player1.posX = this.subHigh16(this.player1.posX, offset);
        if (this.overlapDepth < 0) {
            this.player1.pushedSide = 0;
            this.player2.pushedSide = 1;
        } else {
            this.player1.pushedSide = 1;
            this.player2.pushedSide = 0;
        }
    }

    private void moveBothFighters(int offset) {
        // An arithmetic shift rounds toward negative infinity: 7 gives 3 each, but -7 gives -4
        // each, moving 8 in total.
        int half = offset >> 1;
        this.player1.posX = this.subHigh16(this.player1.posX, half);
        this.player2.posX = this.addHigh16(this.player2.posX, half);
        this.setPushedSide(half);
    }

    private void moveSecondFighter(int offset) {
        this.player2.posX = this.addHigh16(this.player2.posX, offset);
        this.setPushedSide(offset);
    }

    private void setPushedSide(int facingValue) {
        // Only the low 8 bits decide the side, so offsets outside -128..127 can be read with the
        // opposite sign.
        if ((byte) facingValue < 0) {
            this.player1.pushedSide = 1;
            this.player2.pushedSide = 0;
        } else {
            this.player1.pushedSide = 0;
            this.player2.pushedSide = 1;
        }
    }

    private void moveFightersEvenly() {
        // Splits the depth into halves plus the odd pixel, keeping the sign. overlapDepth -7 gives
        // halfDepth -3 and oddPixel -1, so the two fighters move -4 and -3 between them, totalling 7.
        int abs = this.overlapDepth < 0 ? -this.overlapDepth : this.overlapDepth;
        int oddPixel = abs & 1;
        int halfDepth = abs >> 1;
        if (this.overlapDepth < 0) {
            halfDepth = -halfDepth;
            oddPixel = -oddPixel;
        }
        int speedA = 0;
        int speedB = 0;
        // relSpeed is the magnitude of the integer part of the velocity, negated when the full
        // value is negative. On a tie, player2 takes the odd pixel.
        int relSpeedA = (short) (this.player1.motionX >> 16);
        speedA = this.player1.motionX & ~0xffff;
        if (speedA < 0) {
            relSpeedA = -relSpeedA;
        }
        int relSpeedB = (short) (this.player2.motionX >> 16);
        speedB = this.player2.motionX & ~0xffff;
        if (speedB < 0) {
            relSpeedB = -relSpeedB;
        }
        // the faster fighter takes the odd pixel
        if ((relSpeedA & 0xffff) > (relSpeedB & 0xffff)) {
            this.player1.posX = this.subHigh16(this.player1.posX, halfDepth + oddPixel);
            this.player2.posX = this.addHigh16(this.player2.posX, halfDepth);
        } else {
            this.player1.posX = this.subHigh16(this.player1.posX, halfDepth);
            this.player2.posX = this.addHigh16(this.player2.posX, halfDepth + oddPixel);
        }
        // When the depth is 1 or -1, halfDepth is 0, so pushedSide is set as for a non-negative push.
        this.setPushedSide(halfDepth);
    }

    private void updateIdleState(FighterState fighter) {
        if (fighter.recoveryTimer != 0) {
            --fighter.recoveryTimer;
        }
        if (this.highWord(fighter.posY) == 40 && (fighter.stanceBits & 1) == 0 && ((fighter.stanceBits & 0xf) == 0 || (fighter.stanceBits & 2) != 0 || (fighter.stanceBits & 0xc) == 0 || (fighter.knockDirection | fighter.wallContact) != 0)) {
            if (fighter.idleTimer != 0) {
                --fighter.idleTimer;
            }
            if (fighter.idleTimer == 0) {
                fighter.idleAnim = 1;
                fighter.idleTimer = (short) (60 + 20 * (this.rng.nextInt() % 6));
            }
        } else {
            fighter.idleAnim = 0;
            fighter.idleTimer = 0;
        }
    }

    private void computeDrawOrder() {
        this.flagA = 0;
        if (this.player1.inPlay == 0 || this.player2.inPlay == 0) {
            this.savedLayerFlag = this.flagA;
            return;
        }
        // When both frame.layer are equal, last frame's result, kept in savedLayerFlag, is reused.
        if (this.player1.frame.layer == this.player2.frame.layer) {
            this.flagA = this.savedLayerFlag;
            return;
        }
        if (this.player1.frame.layer < this.player2.frame.layer) {
            this.flagA = 1;
        }
        this.savedLayerFlag = this.flagA;
    }

    private void updateFacingIfApart() {
        // Unsigned test for the fighters being more than 24 apart: dx -25 wraps to 65535. Within
        // that band, the previous targetFacing is kept.
        if ((this.highWord(this.player2.posX) - this.highWord(this.player1.posX) + 12 + 12 & 0xffff) > 48) {
            if (this.highWord(this.player2.posX) < this.highWord(this.player1.posX)) {
                this.player1.targetFacing = 0;
                this.player2.targetFacing = 1;
            } else {
                this.player1.targetFacing = 1;
                this.player2.targetFacing = 0;
            }
        }
    }

    private void updateFighterBoxes() {
        // These velocities are 16.16 differences from the previous frame. moveFightersEvenly
        // compares them, so they need prevX and prevY from the previous frame.
        this.player1.motionX = this.player1.posX - this.player1.prevX;
        this.player1.motionY = this.player1.posY - this.player1.prevY;
        this.player2.motionX = this.player2.posX - this.player2.prevX;
        this.player2.motionY = this.player2.posY - this.player2.prevY;
    }

    private void updateDistances() {
        int dy = (short) (this.highWord(this.player2.posY) - this.highWord(this.player1.posY));
        if (dy < 0) {
            dy *= -1;
        }
        this.player1.verticalDistance = (short) dy;
        this.player2.verticalDistance = (short) dy;
        this.updatePushback(this.player1, this.player2);
        this.updatePushback(this.player2, this.player1);
    }

    private void updatePushback(FighterState first, FighterState second) {
        int n = this.highWord(second.posX) - this.highWord(first.posX);
        if (n < 0) {
            n = -n;
        }
        // The gap is measured to the opponent's push edge and floored at 0. pickAttackSlot
        // requires it to exceed 30.
        n -= second.pushHalfWidth;
        if (n < 0) {
            n = 0;
        }
        first.horizontalGap = (short) n;
        if (first.characterId == 9) {
            first.horizontalGap += 16;
        }
    }

    private byte checkCanAct() {
        // Returns 0 only for a grounded player-controlled actor that passes every check in
        // checkHumanBusy.
        FighterState actor = this.player;
        if (actor.humanControlled != 0 && actor.airborne == 0) {
            return this.checkHumanBusy();
        }
        return 1;
    }

    private byte checkHumanBusy() {
        FighterState actor = this.player;
        if (this.roundIntro != 0 || this.pauseFlag != 0 || this.jumpFlag != 0 || actor.state == 6) {
            return 1;
        }
        if (actor.state == 7 || actor.state == 10) {
            // As a side effect, states 7 and 10 request a guard before reporting busy.
            actor.guardRequest = 1;
            return 1;
        }
        if (actor.health != actor.lastHealth || actor.hitStun != 0) {
            return 1;
        }
        if ((actor.heldKeys & 0x7000) != 0) {
            this.aiTarget = 1;
        }
        return 0;
    }

    private byte chooseAttack() {
        int mask = 0x3f0 & this.player.heldKeys;
        if (mask != 0) {
            return this.pickAttackSlot(mask);
        }
        return 0;
    }

    private byte pickAttackSlot(int mask) {
        // Each entry is one bit of 0x3f0. The loop always ends because mask holds at least one of
        // these bits, checked just below.
        short[] bitMasks = new short[]{16, 32, 64, 128, 256, 512};
        FighterState actor = this.player;
        if ((mask & 0x3f0) == 0) {
            return 0;
        }
        byte slot = 0;
        byte animIndex = 0;
        // Starts the scan at slot 3 when that key is just pressed, a low button (0x70) and a high
        // button (0x380) are both held, and the gap exceeds 30. The scan can then only find 0x380
        // bits, which the condition guarantees.
        if (this.isJustPressed(this.comboTable[15][1]) != 0 && (mask & 0x70) != 0 && (mask & 0x380) != 0 && actor.horizontalGap > 30) {
            slot = 3;
        }
        actor.moveRow = 0;
        // slots from 3 on are the alternate attack set, numbered from 0 again
        while (true) {
            if (slot == 3) {
                animIndex = 0;
                actor.moveRow = 1;
            }
            if ((mask & bitMasks[slot]) != 0) {
                actor.moveColumn = animIndex;
                return 1;
            }
            slot++;
            animIndex++;
        }
    }

    private void followThrower() {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        short[][] grabRows = target.playerIndex != 0 ? this.attackFramesAlt[actor.characterId] : this.attackFrames[actor.characterId];
        short[] grabRow = grabRows[target.frame.b[10]];
        if (target.facing == 0) {
            actor.posX = this.setHigh16(actor.posX, this.highWord(target.posX) - grabRow[0]);
        } else {
            actor.posX = this.setHigh16(actor.posX, this.highWord(target.posX) + grabRow[0]);
        }
        actor.posY = this.setHigh16(actor.posY, this.highWord(target.posY) + grabRow[1]);
        // Bit 7 of grabRow[2] flips the side flag and bit 0 flips facing, both relative to the
        // target.
        this.flagA = (byte) ((grabRow[2] & 0x80) >> 7 ^ actor.playerIndex ^ 1);
        actor.facing = (byte) (grabRow[2] & 1 ^ target.facing);
        this.loadFrame(31, grabRow[3]);
    }

    private byte tryThrow(byte bypassGrab) {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        if (actor.recoveryTimer != 0 || actor.humanControlled == 0 && this.attackFlags != 0 || this.lastMove == 14 || actor.hitStun != 0 || actor.health < 0 || actor.health != actor.lastHealth) {
            return 0;
        }
        // The target must have at least one of frame.b[3..6] set, or it cannot be grabbed.
        if (target.hitStun != 0 || target.health < 0 || target.health != target.lastHealth || target.inPlay == 0 || target.state == 10 || target.state == 7 && target.recovering == 0 || bypassGrab == 0 && target.airborne != 0 || target.throwImmune != 0 || target.frame.b[3] == 0 && target.frame.b[4] == 0 && target.frame.b[5] == 0 && target.frame.b[6] == 0 || target.invulnerable != 0 || target.stunned != 0) {
            return 0;
        }
        if (this.checkThrowRange() == 0) {
            return 0;
        }
        target.guardHeld = 0;
        target.counterState = 0;
        actor.throwRole = 1;
        target.throwRole = -1;
        actor.throwTimer = 0;
        target.throwTimer = 0;
        target.savedRecovering = target.recovering;
        target.recovering = 0;
        // Marks the thrower's side. checkHumanBusy treats any nonzero value as busy until
        // endAttack clears it.
        this.jumpFlag = (byte) (1 << actor.playerIndex);
        this.comboTimer += 2;
        this.updateEnergy();
        return 1;
    }

    private byte checkThrowRange() {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        int ox = actor.boxX;
        if (actor.facing == 0) {
            ox *= -1;
        }
        int dx = ox + (this.highWord(actor.posX) - this.highWord(target.posX));
        int totalW = actor.boxWidth + target.grabHalfWidth;
        if ((totalW * 2 & 0xffff) < (dx + totalW & 0xffff)) {
            return 0;
        }
        int dy = this.highWord(actor.posY) + actor.boxY - (this.highWord(target.posY) + target.grabOffsetY);
        // The vertical window uses only the thrower's half height; the target contributes only its
        // grab offset.
        short totalH = actor.boxHeight;
        if ((totalH * 2 & 0xffff) < (dy + totalH & 0xffff)) {
            return 0;
        }
        return 1;
    }

    private void startAttack(int reaction, int level, int attackIndex, int effectType, int effectX, int effectY, int soundType) {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        target.hitReaction = (byte) reaction;
        target.hitLevel = (byte) level;
        this.spawnEffect(effectType, effectX, effectY);
        int soundIdx = soundType & 0xff;
        this.playHitSound(target, soundIdx);
        if (this.optionsFromPause == 0 && this.pauseFlag == 0) {
            // health and lastHealth drop together. Nothing is dealt while optionsFromPause or
            // pauseFlag is set.
            int damage = this.calcHitDamage(attackIndex);
            this.addScore((byte) this.hitScoreIndex, actor.playerIndex);
            target.health -= damage;
            target.lastHealth -= damage;
            if (target.lastHealth < 0) {
                this.cooldown = 180;
            }
        }
        this.resetAttackState();
        if (reaction == 1 && target.characterId == 9) {
            if ((target.facing & 1) == 0) {
                // 1572864 is 24 << 16, which is 24 in the integer half of the 16.16 position. This
                // matches the 24-pixel widening used for character 9.
                target.posX += 1572864;
            } else {
                target.posX -= 1572864;
            }
        }
    }

    private void resetAttackState() {
        FighterState target = this.player.opponent;
        target.state = 10;
        target.moveState = 0;
        target.cpuStep = 0;
        // savedRecovering is set by tryThrow. A target that was recovering when grabbed gains no
        // dizzy points.
        byte saved = target.savedRecovering;
        target.savedRecovering = 0;
        if (saved == 0) {
            if (target.dizzied == 0) {
                // The & 0x1f index fits the 32-entry randomSpread, so each hit adds 7..13 points;
                // reaching 30 dizzies. An already dizzied target is reset with points at 0.
                target.dizzyPoints += 10 + this.randomSpread[this.rng.nextInt() & 0x1f];
                target.dizzyTimer += 100;
                if (target.dizzyPoints < 30) {
                    this.endAttack();
                    return;
                }
            }
            target.dizzied = 1;
            target.dizzyPoints = 0;
            target.dizzyTimer = 0;
        }
        this.endAttack();
    }

    private void endAttack() {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        this.animPhase = 28;
        this.jumpFlag = 0;
        actor.throwRole = 0;
        target.throwRole = 0;
        target.throwTimer = 0;
    }

    private void setAttackState(int reaction, int level, int configIndex) {
        FighterState target = this.player.opponent;
        target.hitReaction = (byte) reaction;
        target.hitLevel = (byte) level;
        this.applyDamage(configIndex);
        this.resetAttackState();
    }

    private void spawnEffect(int variant, int offsetDx, int offsetDy) {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        FighterActor effect;
        // With no free effect slot, the effect is skipped and the hit still proceeds.
        if ((effect = this.findFreeEffect()) != null) {
            effect.active = 1;
            effect.animId = 32;
            effect.variant = (byte) variant;
            effect.posX = this.setHigh16(effect.posX, this.highWord(actor.posX) + offsetDx);
            effect.posY = this.setHigh16(effect.posY, this.highWord(actor.posY) + offsetDy);
            effect.owner = actor;
            effect.facing = target.facing;
        }
    }

    private void applyDamage(int attackIndex) {
        FighterState target = this.player.opponent;
        if (this.pauseFlag == 0) {
            int damage = this.calcHitDamage(attackIndex);
            // Damage is stored for later unless it would be lethal. In that case health goes to -1
            // at once and the score goes to the target's opponent.
            target.pendingDamage = (short) damage;
            target.pendingScore = this.hitScoreIndex;
            if (target.health - damage < 0) {
                target.health = -1;
                target.pendingDamage = 0;
                this.addScore((byte) target.pendingScore, (byte) (target.playerIndex ^ 1));
                this.cooldown = 180;
            }
            return;
        }
        target.pendingDamage = 0;
        target.pendingScore = 0;
    }

    private int calcHitDamage(int attackIndex) {
        FighterState actor = this.player;
        FighterState target = actor.opponent;
        int damage;
        // Bit 7 is dropped. Indices below 32 must stay under the 17 entries of scoreValues;
        // baseDamage has 32 columns per attack, indexed by skillLevel.
        attackIndex &= 0x7f;
        if (attackIndex < 32) {
            // hitScoreIndex is set here as a side effect. Callers read it right after for addScore,
            // so the damage call must come first.
            this.hitScoreIndex = (short) this.scoreValues[attackIndex];
            damage = this.baseDamage[attackIndex * 32 + actor.skillLevel];
        } else {
            // special attacks scale with the target's remaining health
            attackIndex -= 32;
            this.hitScoreIndex = (short) this.specialScoreValues[attackIndex];
            int base = attackIndex * 8;
            damage = target.health <= this.specialDamage[base + 1] ? this.specialDamage[base + 2] : (target.health >= this.specialDamage[base + 3] ? this.specialDamage[base + 4] : target.health - (target.health >> this.specialDamage[base + 0]));
        }
        return this.computeScaledDamage(damage);
    }

    int computeScaledDamage(int baseDamage) {
        return this.scaleByHealth(this.player.opponent.health, baseDamage);
    }

    private void setRandomJitter(int intensity) {
        // The & 0x1f index needs exactly 32 entries here; the jitter ranges from -15 to 15.
        byte[] offsets = new byte[]{0, -12, -6, 9, 6, 9, 6, -6, 9, 0, 12, 0, -9, -6, 0, 9, 6, -9, 0, -6, 15, 0, -9, 6, -6, 0, 6, 0, -9, -12, -15, 12};
        FighterState target = this.player.opponent;
        target.actionTimer = (short) intensity;
        target.actionTimer += offsets[this.rng.nextInt() & 0x1f];
    }

    private void setJitterTarget(int targetValue, int targetType) {
        // 32 entries to match the & 0x1f index. The jittered value also becomes the reload value
        // used by checkTimerExpired.
        byte[] offsets = new byte[]{9, -6, -3, 0, 0, 3, 6, -3, 3, 0, -9, 6, 0, 0, -6, -9, 0, 6, 0, 0, 0, -3, 0, 3, -3, 0, -6, 3, 0, 0, 0, 9};
        FighterState actor = this.player;
        actor.actionType = (byte) targetType;
        actor.actionTimer = (short) targetValue;
        actor.actionTimer += offsets[this.rng.nextInt() & 0x1f];
        actor.actionTimerReset = actor.actionTimer;
    }

    private byte checkMoveTimer() {
        FighterState target = this.player.opponent;
        // Short-circuit: while paused, the timer is not decremented and 1 is returned, the same as
        // on expiry.
        if (this.pauseFlag == 0 && (target.actionTimer -= this.getTimerDecrement(target)) >= 0) {
            return 0;
        }
        return 1;
    }

    private byte checkTimerExpired() {
        FighterState actor = this.player;
        if ((actor.actionTimer -= this.getTimerDecrementAlt(actor)) < 0) {
            actor.actionTimer = actor.actionTimerReset;
            return 1;
        }
        return 0;
    }

    private byte getTimerDecrement(FighterState target) {
        if (target.humanControlled != 0) {
            return this.getMashDecrement(target);
        }
        return this.rollDecrement(target);
    }

    private byte getTimerDecrementAlt(FighterState target) {
        if (target.humanControlled != 0) {
            return this.getMashDecrement(target);
        }
        return this.rollDecrementAlt(target);
    }

    byte getMashDecrement(FighterState target) {
        int dec;
        // a newly pressed direction counts more than a held one
        if ((target.previousKeys & 0xf) == 0 && (target.heldKeys & 0xf) != 0) {
            dec = 3;
        } else {
            dec = 0;
        }
        if ((target.heldKeys & 0x3f0) != 0) {
            ++dec;
        }
        return (byte) dec;
    }

    byte rollDecrement(FighterState target) {
        // Indexed by characterId, so ids must stay within 0..11.
        byte[] decTable = new byte[]{4, 4, 2, 4, 4, 2, 7, 3, 8, 4, 3, 2};
        // Each skill level's 32-bit mask sets the odds; the share of set bits is the chance per
        // call. Values are halved, so character 6 gives 3.
        if ((1 << (this.rng.nextInt() & 0x1f) & this.holdTimerChances[target.skillLevel]) != 0) {
            return (byte) (decTable[target.characterId] / 2);
        }
        return 0;
    }

    byte rollDecrementAlt(FighterState target) {
        byte[] decTable = new byte[]{4, 6, 8, 4, 4, 2, 6, 10, 8, 4, 3, 2};
        if ((1 << (this.rng.nextInt() & 0x1f) & this.timerMaskAlt[target.skillLevel]) != 0) {
            return decTable[target.characterId];
        }
        return 0;
    }
	byte actionState;
	byte lastDirection = 0;
	byte accelStep = 0;
	FrameAnimator[][] attackFrames2;
	FrameAnimator[][] frameSprites;
	short[] moveTable;
	byte chainFlag;
	int imageIndex;
	int imageOffset;
	int menuTop;
    int menuCount = 0;
	int soundId;
	int soundVolume;
	int vibrateTime;
	int keyPressed;
   byte keyRepeat;
	int frameSkip = 0;


	
	private byte updateKnockout(int damage, int effectVariant, int effectDx, int effectDy, int hitSound) {
		FighterState actor = this.player;
		FighterState opponent = actor.opponent;
		actor.hitStop = 12;
		this.spawnEffect(effectVariant, effectDx, effectDy);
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
			this.addScore((byte)this.hitScoreIndex, actor.playerIndex);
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
			opponent.active = 2;
			opponent.state = 0;
			opponent.knockFacing = actor.facing;
			opponent.moveState = 0;
			opponent.cpuStep = 0;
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
		FighterState actor = this.player;
		FighterState opponent = actor.opponent;
		opponent.state = 7;
		opponent.moveState = 0;
		opponent.cpuStep = 0;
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
		FighterState actor = this.player;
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
				this.addScore((byte)actor.opponent.pendingScore, actor.opponent.playerIndex);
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
		FighterState actor = this.player;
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

		actor.state = 7;
		actor.moveState = 0;
		actor.cpuStep = 0;
		actor.heavyPose = 0;
		actor.locked = 0;
		// Poses 16 and 11 count as heavy only while the fighter is not charged.
		if (actor.charged == 0 && (actor.pose == 16 || actor.pose == 11)) {
			actor.heavyPose = 1;
		}
	}

	private void endMove() {
		byte[] nextActions = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 5, 0, 6 };
		FighterState actor = this.player;
		// Action 10 is never advanced here.
		if (actor.state == 10) {
			return;
		} else {
			// a set pause bit for this player restarts the move instead of advancing the status
			if (this.pauseFlag < 0 || (1 << actor.playerIndex & this.pauseFlag) == 0) {
				// A negative pauseFlag advances every player, whatever its bits.
				++actor.active;
				actor.moveState = 0;
				actor.cpuStep = 0;
				actor.airborne = 0;
				actor.comboStep = 0;
				actor.hitStreak = 0;
				actor.skipCharge = 0;
				// nextActions has 18 entries, so nextPose must be 0..17; poses 12 to 15 map to
				// actions 2 to 5, pose 17 to 6, and all others to 0.
				actor.state = nextActions[actor.nextPose];
			} else {
				short pending = actor.pendingDamage;
				actor.pendingDamage = 0;
				if (pending != 0) {
					this.addScore((byte)actor.pendingScore, actor.opponent.playerIndex);
				}

				this.startMove(0);
			}
		}
	}

	private void chargeSpecial() {
		byte[] chargeGain = new byte[] { 7, 80, 7, 120, 6, 120, 6, 55 };
		FighterState actor = this.player;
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
		FighterState actor = this.player;
		// poseLevel must be 0..2; for example level 1 adds 11 to the level and 55 to the time.
		actor.chargeLevel += poseGain[actor.poseLevel * 2 + 0];
		actor.chargeTime += poseGain[actor.poseLevel * 2 + 1];
		this.accumulateCharge();
	}

	private void addSpecialA() {
		FighterState actor = this.player;
		actor.chargeLevel += 15;
		actor.chargeTime += 50;
		this.accumulateCharge();
	}

	private void addSpecialB() {
		FighterState actor = this.player;
		actor.chargeTime += 130;
		this.accumulateCharge();
	}

	private void enterCharge() {
		FighterState actor = this.player;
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
		FighterState actor = this.player;
		// Masking with 31 keeps the index in 0..31 even when nextInt is negative, matching the 32
		// entries of randomSpread.
		actor.chargeLevel += this.randomSpread[this.random.nextInt() & 31];
		// Reaching 30 switches the fighter into the charged state, which also zeroes level and
		// time.
		if (actor.chargeLevel >= 30) {
			this.enterCharge();
		}

	}

	private void loadFrame(int row, int column) {
		FighterState actor = this.player;
		FrameAnimator[][] frames;
		// Player index 0 draws from attackFrames2, every other player from frameListsC.
		if (actor.playerIndex != 0) {
			frames = this.frameListsC;
		} else {
			frames = this.attackFrames2;
		}

		actor.frame.setFrames(frames[row][column].rows, frames[row][column].b[1]);
		this.loadSequence(actor);
	}

	private void loadSequence(FighterState fighter) {
		// Frames of width 1 and height 0 are skipped, so every sequence must hold at least one
		// other frame or this loop never ends.
		while(fighter.frame.timer == 1 && fighter.frame.code == 0) {
			fighter.frame.advanceFrame(1);
		}

		fighter.frameCode = fighter.frame.code;
		fighter.frameTimer = fighter.frame.timer;
		// round the frame time to a multiple of 3
		fighter.frameTimer /= 3;
		// Example: a width of 7 gives 2 and stays 2, so 6 ticks; a width of 8 gives 2, bumps to 3,
		// so 9 ticks; a width of 1 gives 0, bumps to 1, so 3 ticks. The timer is therefore never 0
		// after loading.
		if (fighter.frameTimer <= 0 || fighter.frame.timer % 3 >= 2) {
			fighter.frameTimer++;
		}

		fighter.frameTimer *= 3;
		fighter.frameIndex = fighter.frame.index;
		fighter.frameDirty = 1;
	}

	private void stepSequence() {
		FighterState actor = this.player;
		if (--actor.frameTimer != 0) {
			return;
		}

		// A negative link jumps by frame.b[2] frames instead of stepping to the next one.
		if (actor.frameCode < 0) {
			actor.frame.advanceFrame(actor.frame.b[2]);
		} else {
			actor.frame.advanceFrame(1);
		}

		this.loadSequence(actor);
	}

	private void decelerate(FighterState fighter) {
		fighter.velocityX -= fighter.accelX;
		fighter.velocityY -= fighter.accelY;
		this.applyVelocity(fighter);
	}

	private void applyVelocity(FighterState fighter) {
		// Speeds are scaled by 256 before they are added, so positions move in steps of 256 per
		// speed unit.
		fighter.posX += fighter.velocityX * 256;
		fighter.posY += fighter.velocityY * 256;
	}

	private byte checkGround() {
		FighterState actor = this.player;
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
		this.addOffset(fighter, fighter.offsets, fighter.inputDir);
	}

	private void addOffset(FighterState fighter, short[] offsets, byte index) {
		short offset = offsets[index * 2];
		// Offsets use the same scale as speeds: one unit moves the position by 256.
		fighter.posX += offset << 8;
		offset = offsets[index * 2 + 1];
		fighter.posY += offset << 8;
	}

	private byte chooseState() {
		FighterState actor = this.player;
		// Checks run in priority order: pause, airborne, facing change, crouch, then input. A
		// return of 1 tells the caller to run nextState.
		if (this.pauseFlag != 0) {
			actor.nextState = 1;
			return 1;
		} else if (this.checkAirborne() != 0) {
			actor.nextState = 6;
			return 1;
		} else if (actor.targetFacing != actor.facing) {
			actor.nextState = 2;
			return 1;
		} else if (actor.crouchHeld != 0) {
			if (this.isUpHeld() != 0) {
				actor.nextState = 4;
				return 1;
			} else {
				actor.nextState = 5;
				if ((2 & actor.heldKeys) != 0) {
					return 0;
				} else {
					return 1;
				}
			}
		} else if ((2 & actor.heldKeys) != 0) {
			actor.nextState = 3;
			return 1;
		} else {
			actor.nextState = 4;
			if (this.isUpHeld() != 0) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private void runState() {
		switch(this.player.nextState) {
		case 0:
			this.returnToStand();
			break;
		case 1:
			this.enterRoundResult();
			break;
		case 2:
			this.startTurn();
			break;
		case 3:
			this.crouchOrGuard();
			break;
		case 4:
			this.startJumpArc();
			break;
		case 5:
			this.enterCrouch();
			break;
		case 6:
			this.enterFall();
		}

	}

	private void enterCrouch() {
		FighterState actor = this.player;
		actor.pendingCommand = 0;
		actor.state = 1;
		actor.moveState = 1;
		actor.comboStep = 0;
		actor.cpuStep = 0;
		this.loadFrame(3, 0);
		this.runCrouchState();
	}

	private void enterFall() {
		FighterState actor = this.player;
		actor.pendingCommand = 0;
		this.startFall();
	}

	private byte chooseAttackState() {
		FighterState actor = this.player;
		if (actor.frame.b[12] != 0) {
			if (this.pauseFlag != 0) {
				actor.nextState = 1;
				return 1;
			} else {
				actor.nextState = 2;
				if (actor.targetFacing != actor.facing) {
					return 1;
				}

				if (actor.moveHeld != 0) {
					actor.nextState = 4;
					return 1;
				} else {
					actor.nextState = 5;
					if (actor.grabLocked != 0) {
						if (actor.grabInput != 0) {
							if (actor.frame.b[12] != 0) {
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

				if (actor.targetFacing != actor.facing) {
					actor.nextState = 2;
					return 1;
				}

				actor.nextState = 3;
				if (actor.grabLocked != 0) {
					return 1;
				}

				if (actor.grabInput == 0 || actor.opponent.frame.b[12] == 0) {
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
		switch(this.player.nextState) {
		case 0:
			this.enterStandAndStep();
			break;
		case 1:
			this.resetAttack();
			break;
		case 2:
			this.startNormalMove();
			break;
		case 3:
			this.startCrouchMove();
			break;
		case 4:
			this.startJumpArc();
			break;
		case 5:
			this.enterStand();
		}

	}

	private void enterStand() {
		FighterState actor = this.player;
		this.updateFacingIfApart();
		actor.state = 1;
		actor.moveState = 1;
		actor.airborne = 0;
		actor.comboStep = 0;
		actor.cpuStep = 0;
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

	private void vibrateOnHit(FighterState fighter, byte hitType, byte hitLevel) {
		// Vibration only happens when the fighter's opponent is player index 0.
		if (fighter.opponent.playerIndex != 0) {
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

	private void enterRoundResult() {
		FighterState actor = this.player;
		actor.skipCharge = 0;
		actor.roundResult = 0;
		// A negative pauseFlag gives result 2; a clear bit for this player gives 1; a set bit
		// gives 0 with action 8.
		if (this.pauseFlag < 0) {
			this.setResultState(2, 9);
		} else if ((1 << actor.playerIndex & this.pauseFlag) == 0) {
			this.setResultState(1, 9);
		} else {
			this.setResultState(0, 8);
		}

	}

	private void setResultState(int result, int action) {
		FighterState actor = this.player;
		actor.state = (byte)action;
		actor.roundResult = (byte)result;
		actor.moveState = 0;
		actor.cpuStep = 0;
		this.loadFrame(1, 0);
	}

	private void startTurn() {
		FighterState actor = this.player;
		actor.facing = actor.targetFacing;
		// Changing facing forces the sprite to be redrawn.
		actor.frameDirty = 1;
		if ((2 & actor.heldKeys) != 0) {
			if (this.getPendingAction() != 0) {
				this.enterJump();
			} else if (this.shouldGuard() != 0) {
				this.enterCrouchGuard();
			} else {
				actor.state = 3;
				actor.moveState = 1;
				actor.cpuStep = 0;
				this.loadFrame(7, 0);
			}
		} else {
			if (this.getPendingMove() != 0) {
				this.enterJump();
				return;
			}

			if (this.isUpHeld() != 0) {
				this.startJumpArc();
				return;
			}

			if (this.shouldGuard() != 0) {
				this.enterStandGuard();
				return;
			}

			if ((actor.heldKeys & 12) != 0) {
				this.returnToStand();
			} else {
				actor.state = 3;
				actor.moveState = 0;
				actor.cpuStep = 0;
				this.loadFrame(6, 0);
			}
		}

	}

	private void crouchOrGuard() {
		FighterState actor = this.player;
		if (this.getPendingAction() != 0) {
			this.enterJump();
		} else if (this.shouldGuard() != 0) {
			this.enterCrouchGuard();
		} else {
			actor.state = 1;
			actor.moveState = 0;
			actor.cpuStep = 0;
			this.loadFrame(2, 0);
		}

	}

	private void enterJump() {
		FighterState actor = this.player;
		// While accelStep is nonzero the jump request is ignored and the state is left unchanged.
		if (this.accelStep == 0) {
			actor.state = 5;
			actor.airborne = 1;
			actor.moveState = 0;
			actor.cpuStep = 0;
		}

	}

	private short isUpHeld() {
		FighterState actor = this.player;
		return (short)(actor.heldKeys & 1);
	}

	private void startJumpArc() {
		FighterState actor = this.player;
		actor.moveMode = 2;
		actor.state = 2;
		actor.moveState = 0;
		actor.cpuStep = 0;
		if (actor.humanControlled != 0) {
			this.updateDirection();
		} else {
			actor.inputDir = actor.defaultDirection;
			if (actor.facing != 0) {
				actor.inputDir ^= 1;
			}
		}

		int direction = actor.inputDir ^ actor.facing;
		// Value 3 is folded into 2, so each character has three direction rows.
		if (direction == 3) {
			direction = 2;
		}

		// four speed values per direction, three directions per character
		int offset = actor.characterId * 12 + direction * 4;
		actor.velocityX = this.moveTable[offset + 0];
		actor.accelX = this.moveTable[offset + 1];
		// Horizontal speed and deceleration are mirrored when facing the other way; vertical
		// values are not.
		if (actor.facing != 0) {
			actor.velocityX *= -1;
			actor.accelX *= -1;
		}

		actor.velocityY = this.moveTable[offset + 2];
		actor.accelY = this.moveTable[offset + 3];
		this.loadFrame(4, actor.inputDir ^ actor.facing);
	}

	private short shouldGuard() {
		FighterState actor = this.player;
		FighterState opponent = actor.opponent;
		// Without a nearby projectile, a guard is only considered against an airborne opponent
		// within 224.
		if (this.isProjectileNear() == 0 && (opponent.airborne == 0 || actor.horizontalGap > 224)) {
			return 0;
		} else {
			int input;
			// mirror the left/right input bits when facing the other way
			if (actor.facing != 0) {
				input = 0;
				if ((actor.heldKeys & 8) != 0) {
					input |= 4;
				} else if ((actor.heldKeys & 4) != 0) {
					input |= 8;
				}
			} else {
				input = actor.heldKeys;
			}

			// Forward or bit 2 input allows the guard at once; otherwise the second hurt box's
			// overlap test decides.
			if ((input & 8) == 0 && (actor.heldKeys & 2) == 0) {
				if (this.optionValues[1] == 0) {
					return 0;
				} else {
					byte[] box = new byte[4];
					byte[] hurtBox;
					if ((hurtBox = this.getSecondHurtBox(actor)) == null) {
						return 0;
					} else {
						box[0] = hurtBox[0];
						box[2] = (byte)(hurtBox[2] + 16);
						box[1] = 32;
						box[3] = 56;
						FighterState projectile;
						// The opponent's projectile is tested before the opponent itself, and only
						// while its status is 1.
						if ((projectile = opponent.actor) != null && projectile.active == 1) {
							byte[] projectileBox;
							if ((projectileBox = this.getAttackBox(projectile)) != null && this.matchMove(projectile, actor, projectileBox, box) != 0) {
								return 1;
							}
						}

						byte[] opponentBox;
						if ((opponentBox = this.getAttackBox(opponent)) != null && this.matchMove(opponent, actor, opponentBox, box) != 0) {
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

	private byte isProjectileNear() {
		FighterState actor = this.player;
		FighterState opponent = actor.opponent;
		FighterState projectile;
		if ((projectile = opponent.actor) == null) {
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

	private void enterStandGuard() {
		FighterState actor = this.player;
		actor.state = 4;
		actor.moveState = 0;
		actor.cpuStep = 0;
		this.loadFrame(9, 0);
	}

	private void enterCrouchGuard() {
		FighterState actor = this.player;
		actor.state = 4;
		actor.moveState = 2;
		actor.cpuStep = 0;
		this.loadFrame(11, 0);
	}

	private byte checkAirborne() {
		FighterState actor = this.player;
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

	private void startFall() {
		FighterState actor = this.player;
		actor.state = 2;
		actor.moveState = 1;
		actor.cpuStep = 0;
		actor.velocityX = 0;
		actor.velocityY = 0;
		// Zero speed with vertical deceleration and gravity on makes the fighter fall from rest.
		actor.accelY = 72;
		actor.accelX = 0;
		actor.gravityOn = 1;
		this.loadFrame(8, 0);
	}

	private void returnToStand() {
		FighterState actor = this.player;
		if (actor.humanControlled != 0) {
			actor.pendingCommand = 0;
			this.updateDirection();
			actor.inputDir |= 2;
			actor.guardDirection = actor.inputDir;
			actor.airborne = 0;
			actor.comboStep = 0;
			actor.state = 0;
			actor.moveState = 0;
			actor.cpuStep = 0;
			actor.holdTimer = 0;
			this.runStandState();
		} else {
			actor.pendingCommand = 0;
			this.chooseMove();
			this.setStandState();
			this.updateGuard();
			this.runStateLoop();
		}

	}

	private void returnToCrouch() {
		FighterState actor = this.player;
		if (actor.humanControlled != 0) {
			actor.pendingCommand = 0;
			actor.state = 1;
			actor.airborne = 0;
			actor.comboStep = 0;
			actor.moveState = 0;
			actor.cpuStep = 0;
			this.loadFrame(2, 2);
			this.runCrouchState();
		} else {
			actor.pendingCommand = 0;
			this.chooseMove();
			this.setCrouchState();
			this.updateGuard();
			this.runStateLoop();
		}

	}

	private void returnToLanding() {
		FighterState actor = this.player;
		if (actor.humanControlled != 0) {
			actor.pendingCommand = 0;
			actor.airborne = 0;
			actor.comboStep = 0;
			actor.state = 2;
			actor.moveState = 2;
			actor.cpuStep = 0;
			actor.landTimer = 7;
			// Gravity is turned off for the duration of the throw.
			actor.gravityOn = 0;
			actor.holdTimer = 0;
			this.playHitSound(actor, 47);
			this.loadFrame(5, 0);
		} else {
			actor.pendingCommand = 0;
			this.chooseMove();
			this.setLandingState();
			this.updateGuard();
			this.runStateLoop();
		}

	}

	private byte getPendingAction() {
		FighterState actor = this.player;
		// Only player index 0 checks for a pending action, and the choice always follows player1's
		// character.
		return (byte)(actor.playerIndex != 0 ? 0 : this.dispatchAction(this.player1.characterId));
	}

	private int dispatchAction(byte character) {
		switch(character) {
		case 0:
			return this.tryBeginSecondaryAction();
		case 1:
			return this.chooseCrouchMove();
		case 2:
			return this.chooseCrouchMove();
		case 3:
			return this.startMidAttack();
		case 4:
			return this.tryBeginSecondaryAction();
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
		FighterState actor = this.player;
		return (byte)(actor.playerIndex != 0 ? 0 : this.dispatchPendingMove(this.player1.characterId));
	}
 int cameraMode;
 int crashFlag;
 byte[][] mainScripts;
 byte[][][] branchScripts;
 byte[] currentScript;
 byte runAgain;
 int waitFrames = 0;
 int[] hitTable;
 int[] guardChances;
 int facingDir = -1;
 byte flagV;
 int stageCounter;
 int menuCounter;

 private int dispatchPendingMove(byte character) {
    // Characters 0 and 4 share handlers, as do 1 and 2. Any other id returns 0.
    switch (character) {
        case 0: return this.tryBeginPrimaryAction();
        case 1: return this.chooseStandMove();
        case 2: return this.chooseStandMove();
        case 3: return this.chooseStrike();
        case 4: return this.tryBeginPrimaryAction();
        case 5: return this.startJump();
        case 6: return this.chooseNextMove2();
        case 7: return this.tryStandMove();
        case 8: return this.tryStartCounter();
        case 9: return this.tryBlock();
        case 10: return this.tryDash();
        case 11: return this.tryStandAttack();
    }
    return 0;
 }

 private byte getAirMove() {
    // With alternate tables, the per-character dispatch is skipped. The character comes from
    // player1, not from the current player.
    if (this.player.playerIndex != 0) {
        return 0;
    }
    return (byte) this.dispatchAirMove(this.player1.characterId);
 }

 private int dispatchAirMove(byte character) {
    switch (character) {
        case 0: return this.tryBeginSpecialAction();
        case 1: return this.chooseAirMove();
        case 2: return this.chooseAirMove();
        case 3: return this.startAltAttack();
        case 4: return this.tryBeginSpecialAction();
        case 5: return this.startAttack();
        case 6: return this.updateJumpAttack();
        case 7: return this.tryStartMoveAlt();
        case 8: return this.tryGrab();
        case 9: return this.tryThrow3();
        case 10: return this.tryUppercut();
        case 11: return this.tryJumpAttack();
    }
    return 0;
 }

 private void runCharacterTick() {
    if (this.player.playerIndex != 0) {
        return;
    }
    this.dispatchCharacterTick(this.player1.characterId);
 }

 private void dispatchCharacterTick(byte character) {
    switch (character) {
        case 0: this.updateHitZones(); return;
        case 1: this.updateInputState(); return;
        case 2: this.updateInputState(); return;
        case 3: this.updateGuardStance(); return;
        case 4: this.updateHitZones(); return;
        case 5: this.updateStateMachine(); return;
        case 6: this.updateMove(); return;
        case 7: this.selectMoveFromTable(); return;
        case 8: this.detectChargeInputs(); return;
        case 9: this.updateMoveInputs(); return;
        case 10: this.tryHeavyAttack(); return;
        case 11: this.detectChargeSequences(); return;
    }
 }

 private void resetAttack() {
    FighterState f = this.player;
    f.attackPhase = 0;
    f.attackFrame = 0;
    this.enterRoundResult();
 }

 private void startNormalMove() {
    FighterState f = this.player;
    // Facing is applied before anything else, so an interrupted start still turns.
    f.facing = f.targetFacing;
    f.moveStarted = 1;
    byte interrupt = this.pollInput();
    // A pending interrupt takes priority over all held inputs.
    if (interrupt != 0) {
        this.startSequence(interrupt);
        return;
    }
    if (f.downHeld != 0) {
        if (f.jumpHeld != 0) {
            this.enterAirState();
        } else {
            f.state = 3;
            f.moveState = 1;
            f.cpuStep = 0;
            this.loadFrame(7, 0);
        }
    } else if (f.walkHeld != 0) {
        this.startJumpArc();
    } else if (f.jumpHeld != 0) {
        this.enterAirState();
    } else if ((f.stateFlags & 2) != 0) {
        f.state = 3;
        f.moveState = 0;
        f.cpuStep = 0;
        this.loadFrame(6, 0);
    } else {
        this.enterStandAndStep();
    }
 }

 private void startCrouchMove() {
    FighterState f = this.player;
    byte interrupt = this.pollInput();
    if (interrupt != 0) {
        this.startSequence(interrupt);
        return;
    }
    if (f.jumpHeld != 0) {
        this.enterAirState();
    } else {
        f.state = 1;
        f.moveState = 0;
        f.cpuStep = 0;
        this.loadFrame(2, 0);
    }
 }

 private void enterAirState() {
    if (this.player.jumpType == 2) {
        this.enterCrouchGuard();
        // Set after enterCrouchGuard, so it overrides whatever subState enterCrouchGuard leaves.
        this.player.moveState = 1;
    } else {
        this.enterStandGuard();
    }
 }

 private byte pollInput() {
    FighterState f = this.player;
    // Sets interrupted on success, so at most one interrupt is reported until interrupted is
    // cleared again. It returns 1 for a guard-triggered start and 2 for a change of move inside a
    // sequence.
    if (f.interrupted != 0) return 0;
    if (f.actionLocked != 0) return 0;
    if (f.inSequence != 0) {
        if (f.requestedMove != f.currentMove) {
            f.interrupted = 1;
            return 2;
        }
        return 0;
    }
    if (f.guardReady != 0) {
        f.interrupted = 1;
        return 1;
    }
    return 0;
 }

 private void startSequence(int moveType) {
    FighterState f = this.player;
    f.currentMove = f.requestedMove;
    // Type 2 replaces a running sequence, so the command saved before the first sequence is kept
    // rather than overwritten with sequence state.
    if (moveType != 2) {
        f.savedCommand = f.actionType;
        f.savedArg1 = f.actionCode;
        f.savedArg2 = f.actionValue;
        f.savedArg3 = f.actionExtra;
        f.savedArg4 = f.actionLimit;
        f.savedInBranch = f.inBranch;
        f.savedBranchFlag = f.actionStage;
        f.inSequence = 1;
    }
    byte[][][] seqPool;
    byte[][] frameData;
    if (f.playerIndex != 0) {
        seqPool = this.activeBodyAnims;
        frameData = this.activeBodyFrames;
    } else {
        seqPool = this.activeBodyAnims;
        frameData = this.activeBodyFrames;
    }
    try {
        byte[] seq = frameData[f.currentMove];
        int base;
        // nextInt() can be negative, so the remainder is in -2..2 and a fighter with aiLevel 3 or
        // more never gets the upper half. For moves 0..31, only moves 0-2 and 8-15 have a bit set
        // in 0xff07.
        if ((0xff07 & (1 << f.currentMove)) != 0 && f.aiLevel <= (this.random.nextInt() % 3)) {
            base = 32;
        } else {
            base = 0;
        }
        // The choice is 0..31 plus base, so every row in frameData needs at least 32 entries, and
        // 64 when base can be 32.
        int idx = this.random.nextInt() & 31;
        f.sequence = seqPool[f.currentMove][seq[base + idx]];
    } catch (Exception ex) {
        f.requestedMove = 0;
        f.sequence = seqPool[0][0];
    }
    f.sequenceHeader = f.sequence[0];
    f.sequencePos = 1;
    f.repeatCount = 0;
    f.loopCount = 0;
    f.branchCount = 0;
    f.reaction = 0;
    f.walkHeld = 0;
    f.waitCount = 0;
    f.actionStage = 0;
    f.actionStep = 0;
    f.jumpHeld = 0;
    f.holdCount = 0;
    f.stateFlags = (byte) (f.stateFlags | 2);
    this.updateGuard();
    this.runStateLoop();
 }

 private void startAction(int aiIdx) {
    FighterState f = this.player;
    f.state = 5;
    f.actionActive = 1;
    f.actionId = (byte) aiIdx;
    f.moveState = 0;
    f.cpuStep = 0;
    f.actionLocked = 1;
 }

 private byte consumeFlag() {
    FighterState f = this.player;
    // A one-shot flag: it is consumed only while blockedFlag is clear.
    if (f.pendingFlag != 0 && f.blockedFlag == 0) {
        f.pendingFlag = 0;
        return 1;
    }
    return 0;
 }

 private void chooseMove() {
    FighterState f = this.player;
    f.repeatCount = 0;
    f.loopCount = 0;
    f.branchCount = 0;
    f.reaction = 0;
    f.walkHeld = 0;
    f.waitCount = 0;
    f.jumpHeld = 0;
    f.holdCount = 0;
    f.actionLocked = 0;
    f.stateFlags = (byte) (f.stateFlags | 2);
    byte tablePos;
    if (f.inSequence != 0) {
        tablePos = f.sequenceHeader;
    } else if (f.inBranch != 0) {
        tablePos = f.branchHeader;
    } else {
        tablePos = f.mainHeader;
    }
    // Integer division maps headers 0-1 to idle, 2-3 to clearing and 4-5 to a random choice. Any
    // other header leaves the flags as they are.
    switch (tablePos / 2) {
        case 0:
            this.setIdleMove();
            break;
        case 1:
            this.clearMoveState();
            break;
        case 2:
            int[] table;
            if (f.playerIndex != 0) {
                table = this.hitTable;
            } else {
                table = this.hitTable;
            }
            if (this.rollChance(table) != 0) {
                this.setIdleMove();
            } else {
                this.clearMoveState();
            }
            break;
    }
 }

 private void setIdleMove() {
    FighterState f = this.player;
    // Outside a sequence, a behavior change since the last load also clears behaviorFlag.
    if (f.inSequence != 0 || f.loadedBehavior == f.behavior) {
        f.actionStep = 0;
    } else {
        f.behaviorFlag = 0;
        this.clearMoveState();
    }
 }

 private void clearMoveState() {
    this.player.actionStage = 0;
    this.player.actionStep = 0;
 }

 private void updateGuard() {
    FighterState f = this.player;
    // guardDelay only counts down on calls where checkHit succeeds. A failed check zeroes it, so
    // 30 means 30 successful checks, not 30 frames.
    if (f.guardMode != 0 && this.checkHit() != 0) {
        if (f.guardDelay != 0) {
            f.guardDelay--;
            f.guardReady = 0;
        } else {
            if (f.guardReady == 0 && f.guardMode == 2) {
                int[] table;
                if (f.playerIndex != 0) {
                    table = this.guardChances;
                } else {
                    table = this.guardChances;
                }
                if (this.rollChance(table) == 0) {
                    f.guardDelay = 30;
                    return;
                }
            }
            f.guardReady = 1;
        }
    } else {
        f.guardDelay = 0;
        f.guardReady = 0;
    }
 }

 private byte checkHit() {
    // A one-element array, so checkRange can rewrite the move (to 23 or -1) before it is stored in
    // requestedMove.
    int[] tmp = new int[1];
    FighterState fs = this.player;
    FighterState opp = fs.opponent;
    // The opponent's active effect is checked first and needs only the distance test. The opponent
    // itself must also have a non-negative move in frame.b[17] and pass checkRange.
    if (opp.actor != null && opp.actor.active != 0) {
        tmp[0] = opp.actor.frame.b[17];
        if (this.checkDistance(tmp[0], opp.actor) != 0) {
            fs.requestedMove = (byte) tmp[0];
            return 1;
        }
    }
    if ((opp.attackActive != 0 || opp.actionActive != 0) && opp.frame.b[17] >= 0) {
        tmp[0] = opp.frame.b[17];
        if (this.checkDistance(tmp[0], opp) != 0 && this.checkRange(tmp) != 0) {
            fs.requestedMove = (byte) tmp[0];
            return 1;
        }
    }
    return 0;
 }

 private byte checkRange(int[] move) {
    int result = 0;
    FighterState opp = this.player.opponent;
    // Only moves 6 and 24 are filtered; every other move passes.
    if (move[0] == 6 || move[0] == 24) {
        if (opp.specialFlag != 0) {
            // Both sides are compared as unsigned 16-bit values.
            if ((opp.altitude & 0xFFFF) > (this.bgOffsets[23] & 0xFFFF)) {
                move[0] = -1;
                return 0;
            }
            result = this.waitFrames - this.highWord(opp.posX);
            if ((short) result < 0) result = -result;
            result -= 96;
            // A gap of 96..287 lands here. The byte returned is then gap-288 truncated, which is
            // never zero for that range, so the check passes. For example, gap 100 gives -188 and
            // the byte 68.
            if (192 > (result & 0xFFFF)) {
                result -= 192;
            } else if ((opp.velocityX < 0 && (short) result < 0) || (opp.velocityX >= 0 && (short) result >= 224)) {
                move[0] = 23;
                return 1;
            } else {
                move[0] = -1;
                return 0;
            }
        } else {
            return 0;
        }
    } else {
        return 1;
    }
    return (byte) result;
 }

 private byte checkDistance(int aiMove, FighterState opp) {
    int result = 0;
    FighterState fs = this.player;
    result = this.highWord(fs.posX) - this.highWord(opp.posX);
    if (result < 0) result = -result;
    // Inside reach+16 the distance check always passes. Beyond it, the gap is measured from the
    // opponent's reach point: posX, posX+reach or posX-reach, depending on centered and facing.
    if (fs.reach + 16 <= result) {
        if (opp.centered != 0) {
            result = 0;
        } else if (opp.facing != 0) {
            result = opp.reach;
        } else {
            result = -opp.reach;
        }
        result = result + this.highWord(opp.posX);
        result = this.highWord(fs.posX) - result;
        boolean rightSide;
        if (result < 0) {
            rightSide = false;
            result = -result;
        } else {
            rightSide = true;
        }
        if (result > this.bgOffsets[aiMove]) return 0;
        // rightSide is true when the player's x is at or above that reach point. The opponent's
        // facing must equal it.
        if (opp.facing != (rightSide ? (byte)1 : (byte)0)) return 0;
    }
    return 1;
 }

 private void enterStandAndStep() {
    this.setStandState();
    this.stepWalk();
 }

 private void enterStandIdle() {
    FighterState f = this.player;
    f.reaction = 0;
    f.reactionTimer = 0;
    this.enterStandAndStep();
 }

 private void setStandState() {
    FighterState f = this.player;
    this.updateFacingIfApart();
    f.flags = (byte) (f.flags | 2);
    f.savedFlags = f.flags;
    f.actionActive = 0;
    f.attackActive = 0;
    f.chainCount = 0;
    f.state = 0;
    f.moveState = 0;
    f.cpuStep = 0;
    this.resolveCollision();
 }

 private void enterCrouchAndStep() {
    this.setCrouchState();
    this.stepRun();
 }

 private void enterCrouchIdle() {
    FighterState f = this.player;
    f.reaction = 0;
    f.reactionTimer = 0;
    this.enterCrouchAndStep();
 }

 private void setCrouchState() {
    FighterState f = this.player;
    this.updateFacingIfApart();
    f.state = 1;
    f.actionActive = 0;
    f.attackActive = 0;
    f.moveState = 0;
    f.cpuStep = 0;
    this.loadFrame(2, 2);
    this.resolveCollision();
 }

 private void enterLandingIdle() {
    FighterState f = this.player;
    f.reaction = 0;
    f.reactionTimer = 0;
    this.enterLandingAndStep();
 }

 private void enterLandingAndStep() {
    this.setLandingState();
    this.stepAir();
 }

 private void setLandingState() {
    FighterState f = this.player;
    this.updateFacingIfApart();
    f.actionActive = 0;
    f.attackActive = 0;
    f.state = 2;
    f.moveState = 2;
    f.cpuStep = 0;
    f.landTimer = 7;
    f.specialFlag = 0;
    f.chainCount = 0;
    this.playHitSound(f, 47);
    this.loadFrame(5, 0);
    this.resolveCollision();
 }

 private void updateStance() {
    // A nonzero frame.b[12] selects the crouching idle.
    if (this.player.frame.b[12] != 0) {
        this.enterCrouchIdle();
    } else {
        this.enterStandIdle();
    }
 }

 private void computeAi() {
    int value;
    int counter;
    int extraRow;
    FighterState f = this.player;
    if (this.actionState != 0) {
        f.behavior = 7;
    } else {
        // Clamps aiLevel to the 145-entry aiTable.
        if (f.aiLevel < 0) {
            value = 0;
        } else if (f.aiLevel < 145) {
            value = this.aiTable[f.aiLevel];
        } else {
            value = this.aiTable[144];
        }
        counter = 1;
        // This leaves min(7, difficulty/10), and 0 below 10. For example, difficulty 35 gives 3,
        // which then caps the aiTable value.
        while (counter < 8 && 10 * counter <= this.difficulty) {
            counter++;
        }
        counter--;
        if (counter <= value) {
            value = counter;
        }
        f.behavior = (short) value;
    }
    byte[][] baseRows = this.colBytes;
    byte[][] extraRows = this.extraBytes;
    counter = 0;
    extraRow = 0;
    value = 0;
    while (value < 8) {
        // Row i of each table feeds aiParams[i]. The extra row uses a random column 0..31. The
        // byte cast can wrap a large sum to a negative value, and the check below raises that to
        // 1.
        f.aiParams[value] = (byte) (baseRows[counter][f.skillLevel] + extraRows[extraRow][this.random.nextInt() & 31]);
        if (f.aiParams[value] <= 0) {
            f.aiParams[value] = 1;
        }
        value++;
        counter++;
        extraRow++;
    }
 }

 private int rollChance(int[] table) {
    // Picks one random bit 0..31 of the skill's mask, so the chance of a hit is the number of set
    // bits divided by 32. Bit 31 gives a negative result, so callers compare with zero rather than
    // testing for a positive value.
    return (1 << (this.random.nextInt() & 31)) & table[this.player.skillLevel];
 }

 private void stepFrame() {
    FighterState f = this.player;
    f.scriptResult = 0;
    f.scriptStep = 0;
    if (f.inSequence != 0) {
        this.runFrameCommand();
    } else {
        // A changed behavior reloads the main script and branch before commands run.
        if (f.loadedBehavior != f.behavior) {
            f.behaviorFlag = 0;
            this.loadStateFrom();
        } else {
            this.runAgain = 1;
        }
        this.runCommandLoop();
    }
 }

 private void runFrameCommand() {
    FighterState f = this.player;
    this.currentScript = f.sequence;
    int cmd = this.currentScript[f.sequencePos++] & 255;
    // Bytes 128..255 are extended commands and 0..127 are plain commands with arguments.
    if ((byte) cmd < 0) {
        this.runExtCommand(cmd);
    } else {
        this.readCommand(cmd);
    }
 }

 private void runExtCommand(int cmd) {
    // 128 ends the sequence and returns before the runAgain check below, so no further command
    // runs in this call.
    if (cmd == 128) {
        this.setEndFlag();
        return;
    }
    // The low bit is ignored, so each pair of opcodes shares one handler. For example, 144 and 145
    // both give 8.
    switch ((cmd & 127) / 2) {
        case 0:
        case 1:
        case 2:
        case 3:
            this.setEndFlag();
            break;
        case 4:
            this.markBusy();
            break;
        case 5:
        case 6:
        case 7:
            this.setEndFlag();
            break;
        case 8:
            this.handleOpcodeCommand();
            break;
        case 9:
            this.handleEndOfTurn();
            break;
        case 10:
            this.endOfTurnMarker();
            break;
        case 11:
            this.setHoldFlag();
            break;
        case 12:
        case 13:
        case 14:
            this.setEndFlag();
            break;
        case 15:
            this.compareLessJump();
            break;
        case 16:
            this.lessJumpMarker();
            break;
        case 17:
            this.compareGreaterJump();
            break;
        case 18:
            this.greaterJumpMarker();
            break;
        case 19:
            this.compareLessEqualJump();
            break;
        case 20:
            this.lessEqualJumpMarker();
            break;
        case 21:
            this.compareGreaterEqualJump();
            break;
        case 22:
            this.greaterEqualJumpMarker();
            break;
        case 23:
            this.compareBranch();
            break;
        case 24:
            this.endTurnOp();
            break;
        case 25:
            this.endTurnMarker();
            break;
        case 26:
            this.setFacing();
            break;
        case 27:
            this.checkStanding();
            break;
        case 28:
            this.standingMarker();
            break;
    }
    // A handler that asks for another pass continues with the main or branch script in the same
    // frame.
    if (this.runAgain != 0) {
        this.runCommandLoop();
    }
 }

 private void setEndFlag() {
    this.player.scriptResult = -1;
 }

 private void readCommand(int cmd) {
    FighterState f = this.player;
    // The low bit is dropped here as well. Only commands 0..7 read arguments, and any other value
    // reads none.
    f.actionType = (byte) (cmd / 2);
    switch (f.actionType) {
        case 0:
            f.actionCode = (byte) this.readByte();
            // These are the bytes 129 and 192 read as signed. Only they carry a second argument.
            if (f.actionCode == -127 || f.actionCode == -64) {
                f.actionValue = (byte) this.readByte();
            }
            break;
        case 1:
            this.readOneArg();
            break;
        case 2:
            this.readTwoArgs();
            break;
        case 3:
            this.readOneArg();
            break;
        case 4:
            f.actionCode = (byte) this.readByte();
            f.actionValue = (byte) this.readByte();
            f.actionExtra = (byte) this.readByte();
            f.actionLimit = (byte) this.readByte();
            break;
        case 5:
            f.actionCode = (byte) this.readByte();
            f.actionValue = (byte) this.readByte();
            f.actionExtra = (byte) this.readByte();
            break;
        case 6:
            this.readTwoArgs();
            break;
        case 7:
            this.readOneArg();
            break;
    }
 }

 private void readOneArg() {
    this.player.actionCode = (byte) this.readByte();
 }

 private void readTwoArgs() {
    this.player.actionCode = (byte) this.readByte();
    this.player.actionValue = (byte) this.readByte();
 }

 // Reads the next byte from the active script: the move sequence, the branch or the main script.
 private int readByte() {
    FighterState f = this.player;
    if (f.inSequence != 0) {
        this.currentScript = f.sequence;
        return this.currentScript[f.sequencePos++] & 255;
    }
    if (f.inBranch != 0) {
        this.currentScript = f.branchScript;
        return this.currentScript[f.branchPos++] & 255;
    }
    this.currentScript = f.mainScript;
    return this.currentScript[f.mainPos++] & 255;
 }

 private void loadStateFrom() {
    this.player.loadFlag = 0;
    this.loadSequence();
    this.runAgain = 1;
 }

 private void loadSequence() {
    FighterState f = this.player;
    // Recorded so stepFrame reloads only when behavior changes.
    f.loadedBehavior = f.behavior;
    this.loadTables();
    f.mainScript = this.mainScripts[f.behavior];
    // Byte 0 of every script is a header read by chooseMove, and commands start at position 1.
    f.mainHeader = f.mainScript[0];
    f.mainPos = 1;
    this.loadBranch();
 }

 private void loadTables() {
    this.mainScripts = this.activeFlagBytes;
    this.branchScripts = this.activeFlagLayers;
 }

 private void loadBranch() {
    FighterState f = this.player;
    byte[][] branch = this.branchScripts[f.behavior];
    // Row 0 of a branch table holds 32 choices, and the scripts start at row 1.
    f.branchChoice = branch[0][(this.random.nextInt()) & 31];
    // Character 3 never takes choice 1, and character 7 never takes choice 0.
    if (f.characterId == 3 && f.branchChoice == 1) {
        f.branchChoice = 0;
    }
    if (f.characterId == 7 && f.branchChoice == 0) {
        f.branchChoice = 1;
    }
    f.branchScript = branch[f.branchChoice + 1];
    f.branchHeader = f.branchScript[0];
    f.branchPos = 1;
 }

 // Runs script commands until none of them asks for another pass.
 private void runCommandLoop() {
    FighterState f = this.player;
    // runAgain is cleared on each pass, and the loop repeats only while a handler sets it
    // again.
    do {
        this.runAgain = 0;
        if (f.inSequence != 0) {
            this.runFrameCommand();
            continue;
        }
        short off;
        if (f.inBranch != 0) {
            this.currentScript = f.branchScript;
            off = f.branchPos++;
        } else {
            this.currentScript = f.mainScript;
            off = f.mainPos++;
        }
        int cmd = this.currentScript[off] & 255;
        if ((byte) cmd < 0) {
            this.runCommand(cmd);
            continue;
        }
        this.readCommand(cmd);
    } while (this.runAgain != 0);
 }

 private void runCommand(int cmd) {
    // A running sequence only supports the extended set. Opcodes that change scripts end the
    // sequence instead.
    if (this.player.inSequence != 0) {
        this.runExtCommand(cmd);
        return;
    }
    switch ((cmd & 127) / 2) {
        case 0:
            this.jumpToStart();
            break;
        case 1:
            this.enterSubOrLoad();
            break;
        case 2:
            this.cancelCurrentAction();
            break;
        case 3:
            this.processPendingAction();
            break;
        case 4:
            this.markBusy();
            break;
        case 5:
            this.setModeAttack();
            break;
        case 6:
            this.setModeDefend();
            break;
        case 7:
            this.setModeRetreat();
            break;
        case 8:
            this.handleOpcodeCommand();
            break;
        case 9:
            this.handleEndOfTurn();
            break;
        case 10:
            this.endOfTurnMarker();
            break;
        case 11:
            this.setHoldFlag();
            break;
        case 12:
            this.tryMoveNext();
            break;
        case 13:
            this.startWait();
            break;
        case 14:
            this.tryStartMove();
            break;
        case 15:
            this.compareLessJump();
            break;
        case 16:
            this.lessJumpMarker();
            break;
        case 17:
            this.compareGreaterJump();
            break;
        case 18:
            this.greaterJumpMarker();
            break;
        case 19:
            this.compareLessEqualJump();
            break;
        case 20:
            this.lessEqualJumpMarker();
            break;
        case 21:
            this.compareGreaterEqualJump();
            break;
        case 22:
            this.greaterEqualJumpMarker();
            break;
        case 23:
            this.compareBranch();
            break;
        case 24:
            this.endTurnOp();
            break;
        case 25:
            this.endTurnMarker();
            break;
        case 26:
            this.setFacing();
            break;
        case 27:
            this.checkStanding();
            break;
        case 28:
            this.standingMarker();
            break;
    }
 }

 private void readRandomOffset() {
    FighterState f = this.player;
    f.guardDelay = 0;
    f.guardParam = (byte) this.readByte();
    this.runAgain = 1;
 }

 private void enterSubSequence() {
    FighterState f = this.player;
    f.loopCount = 0;
    f.repeatCount = 0;
    f.branchCount = 0;
    f.inBranch = 1;
    f.actionStage = 0;
    f.actionStep = 0;
    f.scriptResult = 1;
    this.loadTables();
    this.loadBranch();
    this.runAgain = 1;
 }

 private void jumpToStart() {
    FighterState f = this.player;
    if (f.inBranch != 0) {
        // Position 1 skips the header byte.
        f.branchPos = 1;
    } else {
        f.mainPos = 1;
    }
    this.runAgain = 1;
 }

 private void enterSubOrLoad() {
    FighterState f = this.player;
    // Already in a branch, this reloads the main script and a new branch choice. From the main
    // script, it restarts the current branch without choosing again, unlike enterSubSequence.
    if (f.inBranch != 0) {
        this.loadStateFrom();
    } else {
        f.loopCount = 0;
        f.repeatCount = 0;
        f.branchCount = 0;
        f.inBranch = 1;
        f.actionStage = 0;
        f.actionStep = 0;
        f.scriptResult = 1;
        f.branchPos = 1;
        this.runAgain = 1;
    }
 }
    int battleTickD = 0;
    int countersA = 0;
    int bonusA2 = 0;
    int bgDataLen = 0;
    int bonusA4 = 0;
    byte flagB;
    short countdownA2;
    int[][] distanceTable = new int[2][6];
    int[] dirTable = new int[7];
    byte[] seekScript;
    byte continueFlag;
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
    int[] branchChances;
    short[] shortsB;
    int textOffset;

    private void cancelCurrentAction() {
        FighterState f = this.player;
        // Leaving a sub sequence clears all its state and sets scriptResult. The main cursor goes
        // back to 1 only when the sub sequence was not entered through startWait or tryStartMove.
        // With no sub sequence active, jumpToStart runs instead.
        if (f.inBranch != 0) {
            f.loopCount = 0;
            f.repeatCount = 0;
            f.branchCount = 0;
            f.inBranch = 0;
            f.actionStage = 0;
            f.actionStep = 0;
            f.scriptResult = 1;
            if (f.subFromWait == 0) {
                f.mainPos = 1;
            }
            // Cleared after the test so the next sub sequence starts without the flag.
            f.subFromWait = 0;
            this.continueFlag = 1;
        } else {
            jumpToStart();
        }
    }

    private void processPendingAction() {
        if (rollChance(this.branchChances) != 0) {
            enterSubOrLoad();
        } else {
            cancelCurrentAction();
        }
    }

    private void markBusy() {
        this.player.busyTimer = 1;
        this.continueFlag = 1;
    }

    private void setModeAttack() {
        this.player.aiMode = 1;
        readRandomOffset();
    }

    private void setModeDefend() {
        this.player.aiMode = 0;
        readRandomOffset();
    }

    private void setModeRetreat() {
        this.player.aiMode = 2;
        readRandomOffset();
    }

    private void handleOpcodeCommand() {
        FighterState f = this.player;
        int value = readByte();
        if (value == 8) {
            f.commandFlag = 1;
            readCommand(value);
        } else if ((byte) (value - 8) < 0) {
            runCommand(value);
        } else {
            handleEndOfTurn();
        }
    }

    private void handleEndOfTurn() {
        // Marker 148 is sought only when stunTime and guardTime are both zero; continueFlag is set
        // either way.
        if (this.player.opponent.stunTime == 0 && this.player.opponent.guardTime == 0) {
            seekOpcode(148);
        }
        this.continueFlag = 1;
    }

    private void endOfTurnMarker() {
        this.continueFlag = 1;
    }

    private void setHoldFlag() {
        this.player.holdFlag = 1;
        this.continueFlag = 1;
    }

    private void tryMoveNext() {
        FighterState f = this.player;
        int[] chances = this.branchChances;
        // Same as tryStartMove except that subFromWait stays clear, so cancelCurrentAction later
        // resets mainPos to 1.
        if (f.inBranch != 0 || rollChance(chances) == 0) {
            this.continueFlag = 1;
        } else {
            enterSubSequence();
        }
    }

    private void startWait() {
        FighterState f = this.player;
        // A running sub sequence is never nested. Otherwise this enters without the rollChance check
        // that tryStartMove uses.
        if (f.inBranch != 0) {
            this.continueFlag = 1;
            return;
        }
        f.subFromWait = 1;
        enterSubSequence();
    }

    private void tryStartMove() {
        FighterState f = this.player;
        int[] chances = this.branchChances;
        if (f.inBranch != 0 || rollChance(chances) == 0) {
            this.continueFlag = 1;
            return;
        }
        f.subFromWait = 1;
        enterSubSequence();
    }

    private void compareLessJump() {
        // Both sides are compared unsigned: horizontalGap as 0..65535 and the operand as 0..255.
        // Execution falls through only when horizontalGap is below the operand; otherwise it skips
        // to marker 160.
        if ((this.player.horizontalGap & 65535) >= (readByte() & 255)) {
            seekOpcode(160);
        }
        this.continueFlag = 1;
    }

    private void lessJumpMarker() {
        this.continueFlag = 1;
    }

    private void compareGreaterJump() {
        FighterState f = this.player;
        FighterState opp = f.opponent;
        // Execution falls through only when verticalDistance is below the operand, airborne is set
        // and prevY is greater than posY; any other case skips to marker 164. The & ~0 leaves the
        // values unchanged.
        if ((f.verticalDistance & 65535) >= (readByte() & 255) || opp.airborne == 0 || (opp.prevY & ~0) <= (opp.posY & ~0)) {
            seekOpcode(164);
        }
        this.continueFlag = 1;
    }

    private void greaterJumpMarker() {
        this.continueFlag = 1;
    }

    private void compareLessEqualJump() {
        // Execution falls through only when horizontalGap is greater than the operand; otherwise it
        // skips to marker 168.
        if ((this.player.horizontalGap & 65535) <= (readByte() & 255)) {
            seekOpcode(168);
        }
        this.continueFlag = 1;
    }

    private void lessEqualJumpMarker() {
        this.continueFlag = 1;
    }

    private void compareGreaterEqualJump() {
        FighterState f = this.player;
        FighterState opp = f.opponent;
        // This mirrors compareGreaterJump. Execution falls through only when verticalDistance
        // exceeds the operand, airborne is set and prevY is not above posY; otherwise it skips to
        // marker 172.
        if ((f.verticalDistance & 65535) <= (readByte() & 255) || opp.airborne == 0 || (opp.prevY & ~0) > (opp.posY & ~0)) {
            seekOpcode(172);
        }
        this.continueFlag = 1;
    }

    private void greaterEqualJumpMarker() {
        this.continueFlag = 1;
    }

    private void compareBranch() {
        // Both operand bytes are read before the switch, so the cursor advances by two whatever
        // opKind is. Halving pairs the kinds: 0 and 1 use checkSpeedBelow, 2 and 3 isAirTimeAbove,
        // 4 and 5 isOpponentNearer, 6 and 7 isOpponentFarther. Kind 8 or more tests nothing and
        // never skips. A failed test skips to marker 176.
        int opKind = readByte();
        int operand = readByte();
        switch (opKind / 2) {
            case 0:
                if (checkSpeedBelow(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
            case 1:
                if (isAirTimeAbove(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
            case 2:
                if (isOpponentNearer(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
            case 3:
                if (isOpponentFarther(operand) == 0) {
                    seekOpcode(176);
                    break;
                }
                break;
        }
        this.continueFlag = 1;
    }

    private byte checkSpeedBelow(int limit) {
        if ((getAdjustedSpeed() & 65535) < (limit & 65535)) {
            return 1;
        }
        return 0;
    }

    private byte isAirTimeAbove(int limit) {
        if ((this.player.horizontalGap & 65535) > (limit & 65535)) {
            return 1;
        }
        return 0;
    }

    private byte isOpponentNearer(int limit) {
        FighterState f = this.player;
        FighterState opp = f.opponent;
        if (opp.airborne == 0 || opp.prevY <= opp.posY || (65535 & f.verticalDistance) >= (limit & 65535)) {
            return 0;
        }
        return 1;
    }

    private byte isOpponentFarther(int limit) {
        FighterState f = this.player;
        FighterState opp = f.opponent;
        if (opp.airborne == 0 || opp.prevY > opp.posY || (65535 & f.verticalDistance) <= (limit & 65535)) {
            return 0;
        }
        return 1;
    }

    private void endTurnOp() {
        seekOpcode(178);
        this.continueFlag = 1;
    }

    private void endTurnMarker() {
        this.continueFlag = 1;
    }

    private void setFacing() {
        this.player.facingRequest = (byte) readByte();
        this.continueFlag = 1;
    }

    private void checkStanding() {
        if (this.player.opponent.standing == 0) {
            seekOpcode(184);
        }
        this.continueFlag = 1;
    }

    private void standingMarker() {
        this.continueFlag = 1;
    }

    private byte isSpecialAllowed() {
        FighterState f = this.player;
        // 8199 has bits 0, 1, 2 and 13 set. The result is 1 when no special is active or
        // specialType is outside that set. Java masks the shift count to 5 bits, so specialType 32
        // tests bit 0 again.
        if (f.inSequence == 0 || (8199 & (1 << f.specialType)) == 0) {
            return 1;
        }
        return 0;
    }

    // The stored distance, or the distance to the opponent's actor when that is smaller.
    private short getAdjustedSpeed() {
        FighterState f = this.player;
        // When isSpecialAllowed gives 0 or there is no actor, horizontalGap is returned unchanged.
        if (isSpecialAllowed() == 0 || f.opponent.actor == null) {
            return f.horizontalGap;
        }
        int dist = getDistanceDelta() & 65535;
        if (dist > (f.horizontalGap & 65535)) {
            return f.horizontalGap;
        }
        return (short) dist;
    }

    private short getDistanceDelta() {
        FighterState f = this.player;
        // Absolute difference of the high words, truncated to 16 bits.
        int delta = highWord(f.opponent.actor.spriteSheet) - highWord(f.posX);
        if (delta < 0) {
            delta = -delta;
        }
        return (short) (65535 & delta);
    }

    // Scans the active script for the given opcode and moves its cursor just past it.
    private void seekOpcode(int opcode) {
        // The script is chosen by priority: the sequence while inSequence is set, else the branch
        // script while inBranch is nonzero, else the main script. The cursor written back on a
        // match follows the same order.
        FighterState f = this.player;
        int cursor;
        if (f.inSequence != 0) {
            this.seekScript = f.sequence;
            // The cursor is kept in the high word so it has the same layout as an entry from
            // readEntry and can go straight into skipOperands.
            cursor = f.sequencePos << 16;
        } else if (f.inBranch != 0) {
            this.seekScript = f.branchScript;
            cursor = f.branchPos << 16;
        } else {
            this.seekScript = f.mainScript;
            cursor = f.mainPos << 16;
        }
        while (true) {
            // A match is the only way out of this loop, so the opcode must be reachable from the
            // cursor.
            int entry = readEntry(cursor >> 16);
            if (opcode == (entry & 255)) {
                if (f.inSequence != 0) {
                    // The saved cursor is the index just after the matched opcode, masked to
                    // 0..255.
                    f.sequencePos = (short) ((entry >> 16) & 255);
                    return;
                } else if (f.inBranch != 0) {
                    f.branchPos = (short) ((entry >> 16) & 255);
                    return;
                } else {
                    f.mainPos = (short) ((entry >> 16) & 255);
                    return;
                }
            }
            // Steps over the operands of a non-matching opcode. The high word of the returned
            // entry is the index of the next opcode, and a result of 0 sends the scan back to
            // index 0.
            cursor = skipOperands(entry);
        }
    }

    // Skips the operands of the opcode in the low byte; returns the last entry read.
    private int skipOperands(int ptr) {
        int res = 0;
        if (this.player.inBranch >= 2 && (ptr & 255) == 128) {
            return restartScan(ptr);
        }
        // Bit 7 picks the table, and each code covers two opcode values. For example, 174 and 175
        // both give code 23, which reads two operand bytes.
        int code = (ptr & Byte.MAX_VALUE) / 2;
        // Opcodes 128 to 135, and any value with no case here, yield 0 and restart the scan at the
        // script start. A return of ptr means no operands, so the next opcode follows directly.
        // The branch markers 148, 160, 164, 168, 172, 176, 178 and 184 all take that path.
        if ((ptr & 128) != 0) {
            switch (code) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return restartScan(ptr);
                case 4:
                    return ptr;
                case 5:
                case 6:
                case 7:
                    return skipOneByte(ptr);
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return ptr;
                case 15:
                    return skipOneByte(ptr);
                case 16:
                    return ptr;
                case 17:
                    return skipOneByte(ptr);
                case 18:
                    return ptr;
                case 19:
                    return skipOneByte(ptr);
                case 20:
                    return ptr;
                case 21:
                    return skipOneByte(ptr);
                case 22:
                    return ptr;
                case 23:
                    return skipTwoBytes(ptr);
                case 24:
                case 25:
                    return ptr;
                case 26:
                    return skipOneByte(ptr);
                case 27:
                case 28:
                    return ptr;
            }
        } else {
            // For codes 0 to 7 (opcodes 0 to 15) the operand bytes read are 1, 1, 2, 1, 4, 3, 2
            // and 1. Values 16 to 127 have no case and restart the scan.
            switch (code) {
                case 0:
                    return skipVariableOperand(ptr);
                case 1:
                    return skipOneByte(ptr);
                case 2:
                    return skipTwoBytes(ptr);
                case 3:
                    return skipOneByte(ptr);
                case 4:
                    return skipFourBytes(ptr);
                case 5:
                    return skipThreeBytes(ptr);
                case 6:
                    return skipTwoBytes(ptr);
                case 7:
                    return skipOneByte(ptr);
            }
        }
        return res;
    }

    private int skipVariableOperand(int ptr) {
        int entry = readEntry(ptr >> 16);
        // After an operand of 129 or 192, one more byte follows and is skipped too.
        if ((entry & 255) == 129 || (entry & 255) == 192) {
            return readEntry(entry >> 16);
        }
        return entry;
    }

    private int skipOneByte(int ptr) {
        return readEntry(ptr >> 16);
    }

    private int skipTwoBytes(int ptr) {
        return readEntry(readEntry(ptr >> 16) >> 16);
    }

    private int skipThreeBytes(int ptr) {
        return readEntry(readEntry(readEntry(ptr >> 16) >> 16) >> 16);
    }

    private int skipFourBytes(int ptr) {
        return readEntry(readEntry(readEntry(readEntry(ptr >> 16) >> 16) >> 16) >> 16);
    }

    private int restartScan(int ptr) {
        return 0;
    }

    // Low byte: script byte at ptr; high word: index of the following byte.
    private int readEntry(int ptr) {
        // Example: ptr 5 holding byte 156 gives 6 << 16 | 156, so entry >> 16 is 6. The mask keeps
        // script bytes unsigned.
        return (ptr + 1) << 16 | (this.seekScript[ptr] & 255);
    }

    private void dispatchState() {
        switch (this.player.active) {
            case 0:
                startLoading();
                return;
            case 1:
                updateFrame();
                return;
            case 2:
                updateSubState();
                return;
            default:
                return;
        }
    }

    private void updateDirection() {
        // Bit 8 wins over bit 4 when both are held. With neither, bit 1 is set and bit 0 kept, so
        // inputDir becomes 2 or 3; later code tests inputDir < 2 and inputDir & 2 for this.
        if ((this.player.heldKeys & 8) != 0) {
            this.player.inputDir = 1;
        } else if ((this.player.heldKeys & 4) != 0) {
            this.player.inputDir = 0;
        } else {
            FighterState f = this.player;
            f.inputDir = (byte) (f.inputDir | 2);
        }
    }

    private void startLoading() {
        // active (the fighter's phase) is advanced first so the next dispatchState goes to updateFrame.
        this.player.active++;
        if (this.bgmVolume == 0) {
            buildFighterTables(this.player.characterId);
        }
        loadStageTables();
        this.player.inputDir = 2;
        this.player.lastInputDir = 2;
        loadFrame(1, 0);
    }

    private void loadStageTables() {
        // Indexed by character, so character must be 0 to 11.
        byte[] stageOffsets = {29, 46, 41, 34, 29, 25, 45, 33, 0, 0, 35, 24};
        byte[][] tableRows = new byte[12][32];
        FighterState f = this.player;
        f.active = 1;
        f.visible = 1;
        if (f.playerIndex != 0) {
            f.baseTable1 = this.stageDataG;
            f.baseTable2 = this.stageDataH;
            f.baseTable3 = this.stageDataI;
            f.baseTable4 = this.stageDataJ;
            f.baseTable5 = this.stageDataK;
            f.baseTable6 = this.stageDataL;
        } else {
            f.baseTable1 = this.stageDataA;
            f.baseTable2 = this.stageDataB;
            f.baseTable3 = this.stageDataC;
            f.baseTable4 = this.stageDataD;
            f.baseTable5 = this.stageDataE;
            f.baseTable6 = this.stageDataF;
        }
        f.grabHalfWidth = (byte) stageOffsets[f.characterId];
        f.grabOffsetY = 53;
        if (f.characterId == 11) {}
        // Copies 12 rows of 32 bytes, so bytesG (id 3771) needs at least 384 entries. Working on a copy
        // keeps the -2 adjustment out of bytesG. Row r starts at r * 32, e.g. row 6 at 192.
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 32; col++) {
                tableRows[row][col] = this.bytesG[(row * 32) + col];
                if (f.characterId == 6 && f.humanControlled == 0) {
                    tableRows[row][col] = (byte) (tableRows[row][col] - 2);
                }
            }
        }
        // Only the character's own row is kept, so the character 6 adjustment matters only for row
        // 6.
        f.defenseTable = tableRows[f.characterId];
        f.firstHurtBoxes = f.baseTable1;
        f.secondHurtBoxes = f.baseTable2;
        f.thirdHurtBoxes = f.baseTable3;
        f.criticalBoxes = f.baseTable4;
        f.attackBoxes = f.baseTable5;
        f.collisionBoxes = f.baseTable6;
    }

    private void updateFrame() {
        // Per-character key masks: one table while airborne, one while key bit 2 is held, one
        // otherwise.
        int[] groundMasks = {543, 207, 287, 159, 543, 543, 559, 543, 543, 543, 543, 543};
        int[] airMasks = {287, 543, 543, 287, 287, 207, 335, 159, 159, 159, 159, 159};
        int[] crouchMasks = {543, 543, 543, 543, 543, 543, 543, 543, 543, 543, 543, 543};
        int allowedKeys = 0;
        FighterState f = this.player;
        if (f.airborne != 0) {
            allowedKeys = airMasks[f.characterId];
        } else if ((f.heldKeys & 2) != 0) {
            allowedKeys = crouchMasks[f.characterId];
        } else {
            allowedKeys = groundMasks[f.characterId];
        }
        // Bits 12 to 14 always survive, e.g. 543 | 0x7000 = 0x721F. Masking all three key sets
        // keeps later tests from seeing a disabled key.
        int maskValue = allowedKeys | 0x7000;
        f.keysDown &= maskValue;
        f.heldKeys &= maskValue;
        f.keysUp &= maskValue;
        if (f.cooldown != 0) {
            f.cooldown--;
        }
        runCharacterTick();
        // While roundIntro is set only the sequence advances; the timers and state handlers are
        // frozen.
        if (this.roundIntro != 0) {
            stepSequence();
        } else {
            if (f.busyTimer != 0) {
                f.busyTimer--;
            }
            if (f.hitTimer != 0) {
                f.hitTimer--;
            }
            // A fighter being thrown skips state dispatch and stepMovement entirely.
            if (f.throwRole < 0) {
                if (f.flashTimer != 0) {
                    f.flashTimer--;
                    if (f.flashTimer == 0) {
                        f.flashColor = 0;
                    }
                }
                followThrower();
            } else {
                switch (f.state) {
                    case 0:
                        runStandState();
                        break;
                    case 1:
                        runCrouchState();
                        break;
                    case 2:
                        runJumpState();
                        break;
                    case 3:
                        runTurnState();
                        break;
                    case 4:
                        updateAttackState();
                        break;
                    case 5:
                        dispatchPlayerAction();
                        break;
                    case 6:
                        dispatchSecondaryAction();
                        break;
                    case 7:
                        // Any Throwable from updateHitReaction is dropped and the tick goes on.
                        try {
                            updateHitReaction();
                            break;
                        } catch (Throwable ex) {
                            break;
                        }
                    case 8:
                        updateAiState();
                        break;
                    case 9:
                        updateAiState();
                        break;
                    case 10:
                        dispatchAction();
                        break;
                }
                // A handler may move active away from 1, and then the flash timer and
                // stepMovement are skipped this tick.
                if (f.active == 1) {
                    // flashColor is cleared when the timer is already 0 or reaches 0 now.
                    if (f.flashTimer == 0 || --f.flashTimer == 0) {
                        f.flashColor = 0;
                    }
                    stepMovement();
                }
            }
        }
        // accelStep is cleared at the end of every tick, on every path.
        this.accelStep = 0;
    }

    private void runStandState() {
        switch (this.player.moveState) {
            case 0:
                initStandState();
                return;
            case 1:
                runStandInput();
                return;
            default:
                return;
        }
    }

    private void initStandState() {
        FighterState f = this.player;
        f.moveState++;
        f.airborne = 0;
        f.airFlag = 0;
        f.airAnim = 0;
        // This is a fresh two-entry array taken from shortsB at character * 2, so shortsB holds
        // two speeds per character.
        short[] pair = new short[2];
        pair[0] = this.shortsB[(f.characterId * 2) + 0];
        pair[1] = this.shortsB[(f.characterId * 2) + 1];
        f.walkSpeeds = pair;
        loadFrame(0, f.inputDir ^ f.facing);
        // A started fighter goes on to runStandInput in this same tick.
        if (f.humanControlled != 0) {
            runStandInput();
        } else {
            stepWalkMove();
        }
    }

    private void runStandInput() {
        FighterState f = this.player;
        updateDirection();
        // The checks run in priority order, and only the first match acts.
        if (this.pauseFlag != 0) {
            enterRoundResult();
        } else if (f.targetFacing != f.facing) {
            startTurn();
        } else if ((2 & f.heldKeys) != 0) {
            crouchOrGuard();
        } else if (getPendingMove() != 0) {
            enterJump();
        } else if (isUpHeld() != 0) {
            startJumpArc();
        } else if (shouldGuard() != 0) {
            enterStandGuard();
        } else if (checkAirborne() != 0) {
            startFall();
        } else {
            moveStep();
        }
    }

    private void moveStep() {
        FighterState f = this.player;
        // The animation is reloaded only when the input side changes, so holding a direction does
        // not restart it.
        if ((f.inputDir ^ f.lastInputDir) != 0) {
            f.lastInputDir = f.inputDir;
            loadFrame(0, f.inputDir ^ f.facing);
        }
        stepSequence();
        // Values 2 and 3 mean no horizontal input, so there is no step.
        if (f.inputDir < 2) {
            int step = f.walkSpeeds[f.inputDir ^ f.facing];
            if (f.facing != 0) {
                step = -step;
            }
            // The step is negated when direction is nonzero and shifted by 8 fractional bits, so a
            // speed of 3 adds 768.
            f.posX += step << 8;
        }
    }

    private void runCrouchState() {
        FighterState f = this.player;
        switch (f.moveState) {
            case 0:
                stepSequence();
                if (checkAirborne() != 0) {
                    startFall();
                    return;
                }
                if (this.pauseFlag != 0) {
                    enterRoundResult();
                } else if (f.targetFacing != f.facing) {
                    startTurn();
                } else if ((2 & f.heldKeys) != 0) {
                    // With key bit 2 held and neither option available, step 0 does nothing; step
                    // 1 falls back to resumeCrouch.
                    if (getPendingAction() != 0) {
                        enterJump();
                    } else if (shouldGuard() != 0) {
                        enterCrouchGuard();
                    }
                } else if (getPendingMove() != 0) {
                    enterJump();
                } else if (isUpHeld() != 0) {
                    startJumpArc();
                } else if (shouldGuard() != 0) {
                    enterStandGuard();
                } else {
                    startRising();
                }
                return;
            case 1:
                stepSequence();
                if (checkAirborne() != 0) {
                    startFall();
                    return;
                }
                if (this.pauseFlag != 0) {
                    enterRoundResult();
                } else if (f.targetFacing != f.facing) {
                    startTurn();
                } else if ((2 & f.heldKeys) != 0) {
                    if (getPendingAction() != 0) {
                        enterJump();
                    } else if (shouldGuard() != 0) {
                        enterCrouchGuard();
                    } else {
                        resumeCrouch();
                    }
                } else if (getPendingMove() != 0) {
                    enterJump();
                } else if (isUpHeld() != 0) {
                    startJumpArc();
                } else {
                    if (shouldGuard() != 0) {
                        enterStandGuard();
                    } else if (f.frameCode < 0) {
                        returnToStand();
                    }
                }
                return;
            default:
                return;
        }
    }

    private void startRising() {
        FighterState f = this.player;
        if ((f.frameCode & 255) != 2) {
            f.moveState++;
            // animTime is saved around loadFrame so the new frame keeps the running time.
            short savedValue = f.animTime;
            loadFrame(3, f.frameCode & 255);
            f.animTime = savedValue;
        }
    }

    private void resumeCrouch() {
        FighterState f = this.player;
        if (f.facing != 2) {
            f.moveState = 0;
            short savedValue = f.animTime;
            loadFrame(2, f.frameCode & 255);
            f.animTime = savedValue;
        }
    }

    private void runJumpState() {
        switch (this.player.moveState) {
            case 0:
                liftOff();
                return;
            case 1:
                runAirStep();
                return;
            case 2:
                runLandingState();
                return;
            case 3:
                countDownHitStop();
                return;
            case 4:
                updateTurnJump();
                return;
            default:
                return;
        }
    }

    private void liftOff() {
        FighterState f = this.player;
        stepSequence();
        // Lift-off waits until the low byte of frameCode is 0. steerTimer then gives 8 ticks to
        // choose a direction.
        if ((f.frameCode & 255) == 0) {
            f.moveState++;
            f.airborne = 1;
            f.airAnim = 1;
            f.airCount = 0;
            f.steerTimer = 8;
        }
    }

    private void runAirStep() {
        FighterState f = this.player;
        switch (getAirMove()) {
            case 0:
                runAirMotion();
                return;
            case 1:
                // Frame 1 switches to step 3 and starts counting hitStop in this same tick.
                f.moveState = 3;
                f.airFlag = 1;
                f.airAnim = 1;
                countDownHitStop();
                return;
            default:
                f.airFlag = 1;
                f.airAnim = 1;
                f.moveState = 0;
                f.landPhase = 0;
                if (f.hitStop != 0) {
                    f.hitStop--;
                    return;
                }
                decelerate(this.player);
                stepSequence();
                return;
        }
    }

    private void countDownHitStop() {
        if (this.player.hitStop != 0) {
            this.player.hitStop--;
        } else {
            runAirMotion();
        }
    }

    private void runAirMotion() {
        FighterState f = this.player;
        if (f.steerTimer > 0) {
            updateDirection();
            // When dirTable[5] is 2 and no direction is held, a fresh press of key 4 or key 2
            // still sets the side.
            if (this.dirTable[5] == 2 && (f.inputDir & 2) != 0) {
                if (isJustPressed(4) != 0) {
                    f.inputDir = 1;
                }
                if (isJustPressed(2) != 0) {
                    f.inputDir = 0;
                }
            }
            if ((f.inputDir & 2) == 0) {
                // Each case has two velocity entries, starting at 12. For example, direction 0
                // with inputDir 1 gives offset 16 and reads moveTable[16] and [17]. Direction 1
                // negates both; any other direction leaves them as they were.
                int offset = 12 + ((f.facing ^ f.inputDir) * 4);
                if (f.facing == 1) {
                    f.velocityX = (short) (0 - this.moveTable[offset + 0]);
                    f.jumpVelocity = (short) (0 - this.moveTable[offset + 1]);
                } else if (f.facing == 0) {
                    f.velocityX = this.moveTable[offset + 0];
                    f.jumpVelocity = this.moveTable[offset + 1];
                }
                loadFrame(4, f.inputDir ^ f.facing);
                // Zeroing steerTimer allows only one steer per jump; without input the timer
                // counts down instead.
                f.steerTimer = 0;
            } else {
                f.steerTimer--;
            }
        }
        decelerate(this.player);
        // Landing is checked only while velocityY is negative. The landTimer of 7 is what
        // runLandingState counts down in step 2.
        if (f.velocityY < 0 && checkGround() != 0) {
            f.airFlag = 0;
            f.airAnim = 0;
            f.moveState = 2;
            f.landTimer = 7;
            f.airborne = 0;
            playHitSound(f, 47);
            loadFrame(5, 0);
        } else {
            // The wall jump applies only to character 5, once wallDelay has run out, with
            // highWord(posY) at 104 or more and a nonzero velocityX.
            if (f.characterId == 5 && this.pauseFlag == 0 && f.attached == 0) {
                if (f.wallDelay != 0) {
                    f.wallDelay--;
                } else if (highWord(f.posY) >= 104) {
                    if (f.velocityX != 0) {
                        int pick = f.wallContact;
                        // wallContact takes precedence over edgeTouch. With neither set, the
                        // sequence just advances.
                        if (pick == 0 && (pick = f.edgeTouch) == 0) {
                            stepSequence();
                            return;
                        }
                        int bitMask;
                        // pick is decremented before use. A touch value of 1 gives direction 0 and
                        // needs key bit 8; a value of 2 gives direction 1 and needs key bit 4.
                        if (--pick != 0) {
                            bitMask = 4;
                        } else {
                            bitMask = 8;
                        }
                        if ((f.heldKeys & bitMask) != 0) {
                            f.facing = (byte) pick;
                            f.moveState = 4;
                            f.actionTimer = 6;
                            f.wallJump = 1;
                            playHitSound(f, 47);
                            loadFrame(38, 0);
                        }
                    }
                }
            }
            stepSequence();
        }
    }

    private void runLandingState() {
        FighterState f = this.player;
        if (this.pauseFlag != 0) {
            enterRoundResult();
        } else if (f.targetFacing != f.facing) {
            startTurn();
        } else if ((2 & f.heldKeys) != 0) {
            // Holding key bit 2 resets landTimer. Otherwise it counts down, and returnToStand runs
            // when it reaches 0.
            f.landTimer = 0;
            if (getPendingAction() != 0) {
                enterJump();
            } else if (shouldGuard() != 0) {
                enterCrouchGuard();
            } else {
                crouchOrGuard();
            }
        } else if (getPendingMove() != 0) {
            enterJump();
        } else if (isUpHeld() != 0) {
            startJumpArc();
        } else if (shouldGuard() != 0) {
            enterStandGuard();
        } else {
            FighterState fighterState = this.player;
            fighterState.landTimer--;
            if (this.player.landTimer == 0) {
                returnToStand();
            }
        }
    }
   int initialChoice = 0;
   int accumulator = 0;
    int[] spriteFlags;
   byte displayMode;
   byte menuOption;
   int imageWidth;
   int imageHeight;
   int fightState;
   int contactFrames;
   int scoreOffset;
   int pauseCount;
   short stageId;
    int roundNumber;
   byte soundMode;
   byte vibrateMode;
   byte resumeState;
   int playerDJ;
   int opponentDJ;
   int[] highScores = new int[7];
   byte inputLock;
    int shakeX;
    int shakeY;
   short shakeTime = 0;
    int flashColor;
   byte flashMode = 0;
   int volume = 50;
   byte[] mediumRecoilTable = {6, 6, 6, 5, 5, 5, 4, 4, 3, 3, 2, 1, 1, 1, 1, 1, -1};
   byte[] animTable = {15, 11, 13, 17, 21, 15, 25, 13, 27, 23, 19, 21, 12, 25, 1, 17, 13, 21, 14, 29, 23, 11, 15, 19, 17, 12,
           25, 19, 14, 1, 23, 14};
   int debugTime;
   int preDebugTime;
   int containerTime;
   int preContainerTime;
   byte trackChanged;
   int cooldownCounter;
   int dashStep;
   int nextTrackChangeTime;
   byte attackingLossTimer;
   byte isAttacking;
   byte currentMove;
   byte ticksUntilSaving;
   byte saveGameOnLeaving;
   int br;
   int targetBr;
   int newBr;
   int movingBrightnessGameTime;
   int backgroundBrightnessDiff;
   int brGameTime;
   int brDuration;
   int finalScreenState = 0;

    /**
     * Waits for actionTimer to count down, then starts a turning jump. The velocity values are set
     * for +x and mirrored after the facing flips.
     */
    private void updateTurnJump() {
        FighterState f = player;
        if (--f.actionTimer != 0) {
            return;
        }

        f.moveState = 1;
        f.velocityX = 1024;
        f.accelX = 5;
        f.velocityY = 1536;
        f.accelY = 72;
        f.freezeFrames = 9;
        f.airborne = 1;
        // Flips facing. When the new facing is 0, the jump goes toward -x, so velocity and
        // acceleration are negated.
        if ((f.facing ^= 1) == 0) {
            f.velocityX = (short) -f.velocityX;
            f.accelX = (short) -f.accelX;
        }

        loadFrame(39, 0);
    }

    private void runTurnState() {
        FighterState f = player;
        switch (f.moveState) {
            case 0:
                stepSequence();
                if (pauseFlag != 0) {
                    enterRoundResult();
                    return;
                }

                // Bit 2 of heldKeys moves the fighter from state 0 to state 1 before any other
                // transition is checked. If no transition wins, frame 7 is loaded with the old
                // timer kept.
                if ((2 & f.heldKeys) != 0) {
                    ++f.moveState;
                    if (getPendingAction() != 0) {
                        enterJump();
                        return;
                    }

                    if (shouldGuard() != 0) {
                        enterCrouchGuard();
                        return;
                    }

                    if (f.frameCode < 0) {
                        returnToCrouch();
                        return;
                    }

                    // Keep the frame timer across the animation change
                    short saved = f.frameTimer;
                    loadFrame(7, f.frameCode & 255);
                    f.frameTimer = (short) saved;
                    return;
                }

                // Bits 4 and 8 of heldKeys take priority over pending moves, blocking and throws
                // in state 0.
                if ((f.heldKeys & 12) != 0) {
                    returnToStand();
                    return;
                }

                if (getPendingMove() != 0) {
                    enterJump();
                    return;
                }

                if (isUpHeld() != 0) {
                    startJumpArc();
                    return;
                }

                if (shouldGuard() != 0) {
                    enterStandGuard();
                    return;
                }

                if (f.frameCode < 0) {
                    returnToStand();
                }
                return;
            case 1:
                stepSequence();
                if (pauseFlag != 0) {
                    enterRoundResult();
                    return;
                }

                if ((2 & f.heldKeys) != 0) {
                    if (getPendingAction() != 0) {
                        enterJump();
                        return;
                    }

                    if (shouldGuard() != 0) {
                        enterCrouchGuard();
                        return;
                    }

                    if (f.frameCode < 0) {
                        returnToCrouch();
                    }
                    return;
                }

                if (getPendingMove() != 0) {
                    enterJump();
                    return;
                }

                if (isUpHeld() != 0) {
                    startJumpArc();
                    return;
                }

                if (shouldGuard() != 0) {
                    enterStandGuard();
                    return;
                }

                if (f.frameCode < 0) {
                    returnToStand();
                    return;
                }

                // Bit 2 has been released with no transition pending, so the fighter returns to
                // state 0 and frame 6, keeping the timer.
                f.moveState = 0;
                short saved = f.frameTimer;
                loadFrame(6, f.frameCode & 255);
                f.frameTimer = (short) saved;
                return;
        }
    }

    private void updateAttackState() {
        FighterState f = player;
        switch (f.moveState) {
            case 0:
                if (pauseFlag != 0) {
                    enterRoundResult();
                    return;
                }

                // A facing mismatch is handled before the sequence steps, so the turn starts from
                // the current frame.
                if (f.targetFacing != f.facing) {
                    startTurn();
                    return;
                }

                stepSequence();
                if (shouldGuard() != 0) {
                    // States 0 and 1 are the bit-2-clear sequences and states 2 and 3 the
                    // bit-2-set ones. Changing the bit switches between them.
                    if ((2 & f.heldKeys) != 0) {
                        startSequenceAlt((byte) 0);
                    } else {
                        checkNextAction((byte) 0);
                    }
                } else {
                    selectAction((byte) 2);
                }
                return;
            case 1:
                stepSequence();
                if (f.frameCode < 0) {
                    returnToStand();
                    return;
                }

                if (shouldGuard() != 0) {
                    selectAction((byte) 0);
                } else if ((2 & f.heldKeys) != 0) {
                    startSequenceAlt((byte) 1);
                } else {
                    checkNextAction((byte) 0);
                }
                return;
            case 2:
                stepSequence();
                if (shouldGuard() != 0) {
                    if ((2 & f.heldKeys) != 0) {
                        checkNextAction((byte) 1);
                    } else {
                        startSequence((byte) 0);
                    }
                } else {
                    selectAction((byte) 2);
                }
                return;
            case 3:
                stepSequence();
                if (f.frameCode < 0) {
                    returnToCrouch();
                } else if (shouldGuard() != 0) {
                    selectAction((byte) 0);
                } else if ((2 & f.heldKeys) != 0) {
                    checkNextAction((byte) 1);
                } else {
                    startSequence((byte) 1);
                }
                return;
        }
    }

    /**
     * choice is 0 or 2. With 0 both branches pick index 0; with 2 both pick index 1. The +1
     * lookup needs choice of 2 or less.
     */
    private void selectAction(byte choice) {
        byte[] sequenceIds = new byte[]{0, 0, 1, 1};
        if ((2 & player.heldKeys) != 0) {
            startSequenceAlt(sequenceIds[choice]);
        } else {
            startSequence(sequenceIds[choice + 1]);
        }
    }

    /**
     * States 0 and 1 use frames 9 and 10. startSequenceAlt uses states 2 and 3 with frames 11 and
     * 12. updateAttackState relies on this state numbering.
     */
    private void startSequence(byte which) {
        byte[] frameIds = new byte[]{9, 10};
        FighterState f = player;
        f.moveState = (byte) (0 + which);
        // Saving frameTimer around loadFrame keeps the new animation at the same point in its
        // timing as the old one.
        short saved = f.frameTimer;
        loadFrame(frameIds[which], f.frameCode & 255);
        f.frameTimer = saved;
        checkNextAction((byte) 0);
    }

    private void startSequenceAlt(byte which) {
        byte[] frameIds = new byte[]{11, 12};
        FighterState f = player;
        f.moveState = (byte) (2 + which);
        short saved = f.frameTimer;
        loadFrame(frameIds[which], f.frameCode & 255);
        f.frameTimer = saved;
        checkNextAction((byte) 1);
    }

    /**
     * pendingKind 0 checks a pending move and 1 a pending action. A pending jump wins over walking.
     */
    private void checkNextAction(byte pendingKind) {
        byte flag = 0;
        switch (pendingKind) {
            case 0:
                flag = getPendingMove();
                break;
            case 1:
                flag = getPendingAction();
                break;
        }

        if (flag != 0) {
            enterJump();
        } else if (isUpHeld() != 0) {
            startJumpArc();
        }
    }

    /**
     * A second-player actor runs player2's moveKind through beginKind. Otherwise player1's
     * moveKind goes to runActionA. The two tables are not interchangeable.
     */
    private void dispatchPlayerAction() {
        player.actionStarted = 1;
        if (player.playerIndex != 0) {
            beginKind(player2.characterId);
        } else {
            runActionA(player1.characterId);
        }
    }

    private void runActionA(byte kind) {
        // Kinds 0 and 4 share a handler. Unknown kinds do nothing.
        switch (kind) {
            case 0:
                updateAction();
                return;
            case 1:
                updateState();
                return;
            case 2:
                updateStance3();
                return;
            case 3:
                updateAttackState2();
                return;
            case 4:
                updateAction();
                return;
            case 5:
                updateMoveState();
                return;
            case 6:
                updateState2();
                return;
            case 7:
                updateFighterState2();
                return;
            case 8:
                updateCounterState();
                break;
            case 9:
                tickPlayerState();
                break;
            case 10:
                tickCharacterState();
                break;
            case 11:
                stepMain();
                break;
            default:
                break;
        }
    }

    private void dispatchSecondaryAction() {
        if (player.playerIndex != 0) {
            endKind(player2.characterId);
        } else {
            runActionB(player1.characterId);
        }
    }

    private void runActionB(byte kind) {
        // Kinds 0 and 4 share a handler here too. Unknown kinds do nothing.
        switch (kind) {
            case 0:
                updateSpecialAction();
                return;
            case 1:
                updateState();
                return;
            case 2:
                updateStance3();
                return;
            case 3:
                updateRootState();
                return;
            case 4:
                updateSpecialAction();
                return;
            case 5:
                updateAttackPhaseAlt();
                return;
            case 6:
                updateThrow();
                return;
            case 7:
                runChildMove();
                return;
            case 8:
                runMoveState2();
                return;
            case 9:
                runSpecialMove();
                break;
            case 10:
                updateWait();
                return;
            case 11:
                stepWithDelay();
                return;
            default:
                break;
        }
    }

    private void updateHitReaction() {
        // On the first tick of a reaction (state 0), the opponent is notified before the handler
        // below advances state, so this runs once per hit.
        if (player.moveState == 0) {
            vibrateOnHit(player.opponent, player.reaction, (byte) 0);
        }

        // Hit types not listed, including -1, get no reaction handler.
        switch (player.reaction) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            case 16:
            case 18:
            case 19:
                updateHitRecoil();
                return;
            case 7:
                updateLanding();
                return;
            case 8:
                updateSpecialKind();
                return;
            case 9:
            case 12:
            case 17:
                updateLaunchReaction();
                return;
            case 13:
                updateDelayedLaunch();
                return;
            case 14:
                updateStateMachineB();
                return;
            case 15:
                updateStateMachineC();
                return;
        }
    }

    private void updateLaunchFlight() {
        FighterState f = player;
        switch (f.subState) {
            case 0:
                ++f.subState;
                f.busy = 1;
                f.wallHit = 0;
                f.wallTimer = 0;
                // Moves posY by 16 through addHigh16 before the launch begins.
                f.posY = addHigh16(f.posY, 16);
                f.groundState = -1;
                if (f.launchVariant != 0) {
                    if (f.launchVariant == 1) {
                        loadLaunchFrames((byte) 0);
                    } else {
                        loadLaunchFrames((byte) 1);
                    }
                } else {
                    loadFrame(f.animId, 0);
                }
                return;
            case 1:
                if (f.startDelay != 0) {
                    --f.startDelay;
                }

                if (f.startDelay == 0) {
                    ++f.subState;
                    f.timer = 0;
                    f.velocityX = f.launchVelX;
                    f.accelX = f.launchFrictionX;
                    f.velocityY = f.launchVelY;
                    f.accelY = f.launchGravityY;
                    // Launch velocities are stored for a +x launch and mirrored when
                    // knockbackDir is 0.
                    if (f.knockbackDir == 0) {
                        f.velocityX = (short) (-f.velocityX);
                    }
                }

                // Written every tick of the launch wait, including the tick the launch velocity is
                // set. Later ticks keep it as the direction before any wall stop.
                f.lastVelocityX = f.velocityX;
                return;
            case 2:
                if (f.wallTimer != 0) {
                    f.wallHit = 1;
                    --f.wallTimer;
                } else {
                    decelerate(player);
                    // wallHit allows one bounce per launch. It stays set after the 12-tick
                    // wallTimer runs out, so the same wall does not stop the fighter again.
                    if ((f.edgeSide != 0 || f.wallContact != 0) && f.wallHit == 0) {
                        playHitSound(f, 46);
                        f.wallTimer = 12;
                        f.velocityX = 0;
                        // Only upward speed is cleared, so a fighter hitting the wall while
                        // falling keeps falling.
                        if (f.velocityY > 0) {
                            f.velocityY = 0;
                        }
                    }

                    // Landing is checked only while moving down (velocityY < 0), so the launch
                    // tick cannot count as touching ground.
                    if (f.velocityY < 0 && checkGround() != 0) {
                        ++f.subState;
                        playHitSound(f, 46);
                        f.timer = 4;
                        f.groundState = 0;
                        loadFrame(f.animId, 1);
                        // Follow-up hit handling is skipped once either fighter's health is below
                        // 0.
                        if (player1.health >= 0 && player2.health >= 0) {
                            vibrateOnHit(f.opponent, (byte) -1, (byte) 0);
                        }
                        return;
                    }
                }

                stepSequence();
                return;
            case 3:
                updatePhaseThree();
                return;
            case 4:
                updatePhaseFour();
                return;
            case 5:
                updatePhaseFive();
        }
    }

    private void loadLaunchFrames(byte pattern) {
        FighterState fighter = player;
        fighter.frame.setFrames(stageSpecs[pattern], 0);
        loadSequence(fighter);
    }

    private void pushOpponentAtWall() {
        FighterState f = player;
        if (f.pushDisabled == 0 && f.subState >= 2) {
            int delta;
            // Same terminator rule as the push tables: on -1 the delta is 0 and pushIndex stays
            // put.
            if ((delta = f.pushTable[f.pushIndex]) < 0) {
                delta = 0;
            } else {
                f.pushIndex++;
            }

            byte blockedSide;
            if ((blockedSide = f.wallContact) == 0) {
                blockedSide = f.edgeSide;
            }

            if (blockedSide != 0) {
                int dir;
                // Direction comes from lastVelocityX, not velocityX, because a wall hit sets
                // velocityX to 0. Moving left (negative) is side 1; otherwise side 2 with the
                // delta negated.
                if (f.lastVelocityX < 0) {
                    dir = 1;
                } else {
                    delta = -delta;
                    dir = 2;
                }

                // The opponent is pushed only when the blocked side matches the side the fighter
                // was moving toward.
                if (dir == blockedSide) {
                    f.opponent.posX = addHigh16(f.opponent.posX, delta);
                }
            }
        }
    }

    private void updateHitRecoil() {
        // frameMap is indexed by reaction, or by 11 + hitVariant*2 for reaction 11. It has 20
        // entries, so reaction 11 needs hitVariant of 4 or less.
        byte[] frameMap = new byte[]{13, 14, 14, 75, 16, 17, 14, 14, 14, 14, 13, 14, 13, 13, 13, 13, 13, 13, 13, 14};
        byte[] offsetTable = new byte[]{2, -2, 2, -2, 2, -2, 1, -1, 1, -1, 1, -1, 1, -1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] lightRecoilTable = new byte[]{4, 4, 4, 4, 3, 3, 3, 2, 1, 1, 1, -1};
        byte[] heavyRecoilTable = new byte[]{8, 8, 8, 7, 7, 7, 6, 5, 5, 4, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, -1};
        // Indexed by hitStrength, so hitStrength must be 0, 1 or 2. Every table ends with -1,
        // which marks the end of the push.
        byte[][] tables = new byte[][]{lightRecoilTable, mediumRecoilTable, heavyRecoilTable};

        FighterState f = player;
        switch (f.moveState) {
            case 0: {
                f.moveState++;
                // These hit types replace hitStrength before it picks the push table and frame
                // variant below.
                if (f.reaction == 6) {
                    f.hitStrength = 0;
                } else if (f.reaction == 10) {
                    f.hitStrength = 2;
                } else if (f.reaction == 11) {
                    f.hitStrength = 0;
                }

                f.shakePattern = offsetTable;
                f.shakeOffset = 0;
                f.pushTable = tables[f.hitStrength];
                f.pushIndex = 0;
                int frameBase = f.reaction;
                // The hit fighter turns to face back along the attack, the opposite of
                // knockbackDir.
                f.facing = (byte) (f.knockbackDir ^ 1);
                f.hitLocked = 1;
                if (f.reaction == 11) {
                    frameBase += f.hitVariant * 2;
                }

                loadFrame(frameMap[frameBase], f.hitStrength);
                // Only the strongest hit with reaction 0 takes a free effect slot. If none is free,
                // the effect is skipped.
                if (f.hitStrength == 2) {
                    if (f.reaction == 0) {
                        FighterActor effect;
                        if ((effect = findFreeEffect()) != null) {
                            effect.ticks = 0;
                            effect.dirFlag = 1;
                            effect.lifeTime = 35;
                            // The effect side is chosen at random from 0 or 1.
                            effect.side = (byte) (random.nextInt() & 1);
                            effect.owner = f;
                        }
                    } else if (f.reaction == 1) {

                    }
                }
            }
            return;
            case 1: {
                // Sum the shake offsets up to the 17 terminator
                for (int i = 0; i < 24 && f.shakePattern[i] != 17; i++) {
                    f.shakeOffset += f.shakePattern[i];
                }

                if (f.startDelay != 0) {
                    f.startDelay--;
                    return;
                }

                int delta;
                // A negative entry ends the push. pushIndex is never advanced past the -1, so
                // later reads stay in bounds.
                if ((delta = f.pushTable[f.pushIndex]) < 0) {
                    f.comboCounter = 0;
                    f.shakeOffset = 0;
                    // At the end of the push, frame.b[11] ends the attack, [12] selects high
                    // guard, and otherwise the fighter guards.
                    if (f.frame.b[11] != 0) {
                        endAttackSequence();
                    } else if (f.frame.b[12] != 0) {
                        returnToCrouch();
                    } else {
                        returnToStand();
                    }
                } else {
                    f.pushIndex++;
                    int dir;
                    // knockbackDir nonzero pushes toward +x (side 2). Zero negates the delta
                    // and pushes toward side 1.
                    if (f.knockbackDir != 0) {
                        dir = 2;
                    } else {
                        delta = -delta;
                        dir = 1;
                    }

                    // If the fighter is already against a wall or edge on the push side, the
                    // opponent is moved back by the same amount. Otherwise the fighter itself
                    // moves.
                    if (f.pushDisabled == 0 && (f.wallContact == dir || f.edgeSide == dir)) {
                        f.opponent.posX = addHigh16(f.opponent.posX, -delta);
                        playSfxForTarget();
                    } else {
                        f.posX = addHigh16(f.posX, delta);
                        if (checkAirborne() != 0) {
                            startFall();
                            return;
                        }

                        playSfxForTarget();
                    }

                    stepSequence();
                }
            }
            return;
        }
    }

    private void playSfxForTarget() {
        FighterState f = player;
        // Acts only for hit types 3 and 4. While grappling, bit 2 of heldKeys picks frame 16
        // instead of 75.
        if (f.reaction != 3 && f.reaction != 4) {
            return;
        }

        if (f.grappling != 0) {
            if ((2 & f.heldKeys) != 0) {
                loadFrame(16, 0);
            } else {
                loadFrame(75, 0);
            }
            return;
        }

        if (f.frame.b[12] != 0) {
            switch (f.opponent.frame.b[17]) {
                case 6:
                case 17:
                case 21:
                case 23:
                case 24:
                    loadFrame(75, 0);
                    break;
            }
            return;
        }

        switch (f.opponent.frame.b[17]) {
            case 4:
            case 5:
            case 16:
            case 18:
            case 19:
            case 20:
            case 22:
            case 56:
                loadFrame(16, 0);
                break;
        }
    }

    private void endAttackSequence() {
        FighterState f = player;
        if (f.grappling != 0) {
            f.shakeOffset = 0;
            f.recoverState = 4;
            // frame.b[12] picks state 2 instead of 0 on both paths. Only the non-grappling
            // path also picks a move and resets guard and stance.
            if (f.frame.b[12] != 0) {
                f.moveState = 2;
            } else {
                f.moveState = 0;
            }
        } else {
            f.shakeOffset = 0;
            f.attackEnded = 1;
            chooseMove();
            f.recoverState = 4;
            if (f.frame.b[12] != 0) {
                f.moveState = 2;
            } else {
                f.moveState = 0;
            }
            updateGuard();
            resetStance();
        }
    }

    private void updateLanding() {
        FighterState f = player;
        switch (f.moveState) {
            case 0:
                ++f.moveState;
                f.facing = (byte) (f.knockbackDir ^ 1);
                f.hitLocked = 1;
                loadFrame(18, 0);
                return;
            case 1:
                if (f.startDelay != 0) {
                    --f.startDelay;
                } else {
                    resetPhaseValues();
                }
                return;
            case 2:
                if (f.wallTimer != 0) {
                    f.wallHit = 1;
                    --f.wallTimer;
                }

                if (f.wallTimer != 0) {
                    return;
                }

                decelerate(player);
                byte blockedSide;
                if ((blockedSide = f.wallContact) == 0) {
                    blockedSide = f.edgeSide;
                }

                // Same wall rule as the launch: one stop per flight, a 12-tick hold, and upward
                // speed cleared.
                if (blockedSide != 0 && f.wallHit == 0) {
                    playHitSound(f, 46);
                    f.wallTimer = 12;
                    f.velocityX = 0;
                    if (f.velocityY > 0) {
                        f.velocityY = 0;
                    }
                }

                // Unlike updateLaunchFlight, landing here does not require velocityY < 0.
                if (checkGround() != 0) {
                    ++f.moveState;
                    f.timer = 10;
                    f.groundState = 0;
                    playHitSound(f, 46);
                    loadFrame(18, 1);
                    startDrift();
                    if (player1.health >= 0 && player2.health >= 0) {
                        vibrateOnHit(f.opponent, (byte) -1, (byte) 0);
                    }
                } else {
                    applyPhaseDelta(blockedSide);
                }
                return;
            case 3:
                tickCountdown();
                return;
            case 4:
                updateRandomRoll();
                return;
            case 5:
                updateWaitState();
        }
    }

    private void resetPhaseValues() {
        FighterState f = player;
        ++f.moveState;
        f.wallHit = 0;
        f.wallTimer = 0;
        f.groundState = -1;
        // The knockback is opposite the facing: facing nonzero gives -512, zero gives +512.
        // lastVelocityX is seeded here so applyPhaseDelta has a direction from the first airborne
        // tick.
        if (f.facing != 0) {
            f.velocityX = -512;
        } else {
            f.velocityX = 512;
        }
        f.accelX = 0;
        f.velocityY = 1472;
        f.accelY = 72;
        f.lastVelocityX = f.velocityX;
        f.pushTable = mediumRecoilTable;
        f.pushIndex = 0;
    }

    private void applyPhaseDelta(int blockedSide) {
        FighterState f = player;
        int delta;
        // A -1 entry gives no push and holds pushIndex on the terminator.
        if ((delta = f.pushTable[f.pushIndex]) < 0) {
            delta = 0;
        } else {
            f.pushIndex++;
        }

        if (f.pushDisabled == 0) {
            int dir;
            if (f.lastVelocityX < 0) {
                dir = 1;
            } else {
                delta = -delta;
                dir = 2;
            }

            if (dir == blockedSide) {
                f.opponent.posX = addHigh16(f.opponent.posX, delta);
            }
        }

        stepSequence();
    }

    private void tickCountdown() {
        FighterState f = player;
        if (--f.timer == 0) {
            ++f.moveState;
            loadFrame(20, 0);
        }
    }

    private void updateRandomRoll() {
        FighterState f = player;
        stepSequence();
        if ((f.frameCode & 255) != 0) {
            // random.nextInt() may be negative, but & 31 always yields 0..31, a valid index into
            // the 32-entry animTable.
            f.idleTimer = animTable[random.nextInt() & 31];
            // A downed fighter moves on to the next state with counters cleared. Otherwise the
            // fighter returns to guard.
            if (f.drifting != 0) {
                ++f.moveState;
                f.subState = 0;
                f.idleTimer = 0;
                f.comboCounter = 0;
            } else {
                resetAndReroll();
            }
        }
    }

    private void updateWaitState() {
        FighterState f = player;
        if (pauseFlag != 0) {
            enterRoundResult();
        } else {
            updateDrift();
            if (f.drifting == 0) {
                resetAndReroll();
            }
        }
    }

    private void resetAndReroll() {
        player.comboCounter = 0;
        returnToStand();
    }

    private void updateSpecialKind() {
        FighterState f = player;
        switch (f.moveState) {
            case 0:
                ++f.moveState;
                f.subState = 0;
                f.facing = (byte) (f.knockbackDir ^ 1);
                f.hitLocked = 1;
                loadFrame(22, 0);
                return;
            case 1:
                if (f.startDelay != 0) {
                    --f.startDelay;
                    return;
                }

                resetPhaseValues();
                // Unlike resetPhaseValues alone, this kind also moves posY by 16 at takeoff.
                f.posY = addHigh16(f.posY, 16);
                return;
            case 2:
                if (f.wallTimer != 0) {
                    f.wallHit = 1;
                    --f.wallTimer;
                }

                if (f.wallTimer != 0) {
                    return;
                }

                decelerate(player);
                byte blockedSide;
                if ((blockedSide = f.wallContact) == 0) {
                    blockedSide = f.edgeSide;
                }

                // This kind plays no sound on a wall hit.
                if (blockedSide != 0 && f.wallHit == 0) {
                    f.wallTimer = 12;
                    f.velocityX = 0;
                    if (f.velocityY > 0) {
                        f.velocityY = 0;
                    }
                }

                // On landing, an idle time is drawn and the combo resets before the throw state
                // starts.
                if (checkGround() != 0) {
                    f.idleTimer = animTable[random.nextInt() & 31];
                    f.comboCounter = 0;
                    returnToLanding();
                } else {
                    applyPhaseDelta(blockedSide);
                }
        }
    }

    private void updateLaunchReaction() {
        FighterState f = player;
        switch (f.moveState) {
            case 0:
                initPhase((byte) 1);
                if (f.reaction == 12) {
                    f.launchVariant = 1;
                } else if (f.reaction == 17) {
                    f.launchVariant = 2;
                }
                updateSequenceStep();
                return;
            case 1:
                updateSequenceStep();
                return;
            case 2:
                tickCountdown();
                return;
            case 3:
                updateRandomRoll();
                return;
            case 4:
                updateWaitState();
        }
    }

    private void updateSequenceStep() {
        FighterState f = player;
        updateLaunchFlight();
        if (f.busy != 0) {
            pushOpponentAtWall();
        } else {
            // Once busy is cleared, the sequence moves to the landing countdown of 10 ticks.
            ++f.moveState;
            f.launchVariant = 0;
            f.timer = 10;
            startDrift();
        }
    }

    private void initPhase(byte seqKind) {
        FighterState f = player;
        ++f.moveState;
        f.subState = 0;
        f.pushTable = mediumRecoilTable;
        f.pushIndex = 0;
        f.launchVelX = 512;
        f.bounceVelX = 640;
        f.slideVelX = 256;
        f.slideFrictionX = 20;
        // Kind 8 launches in the opposite direction
        if (seqKind == 8) {
            f.launchVelX *= -1;
            f.bounceVelX *= -1;
            f.slideVelX *= -1;
            f.slideFrictionX *= -1;
        }

        f.launchFrictionX = 0;
        // Kind 1 gives 1280. Kinds with any of bits 2, 4 or 8 give 1536. Other kinds leave
        // launchVelY unchanged.
        if (seqKind == 1) {
            f.launchVelY = 1280;
        } else if ((seqKind & 14) != 0) {
            f.launchVelY = 1536;
        }

        f.launchGravityY = 72;
        f.bounceFrictionX = 0;
        f.bounceVelY = 640;
        f.bounceGravityY = 72;
        f.slideVelY = 0;
        f.slideGravityY = 0;
        // Kinds 1, 2 and 3 use animation 19, kind 4 uses 25 and kind 8 uses 26. Other kinds keep
        // the previous animId.
        if ((seqKind & 3) != 0) {
            f.animId = 19;
        } else if (seqKind == 4) {
            f.animId = 25;
        } else if (seqKind == 8) {
            f.animId = 26;
        }
    }
    int[][] valueGrid;
    int cursorCol = 0;
    int triggerCounter;
	short stepCount=0;
    int rowIndex = 0;
    int colIndex = 0;
    int waitTicks = 0;
    byte animPhaseB;
    int totalWidth;
    int totalHeight;
    int frameIndex;
    byte groundFlag;
    byte inputFlag;
    int waitCounter;
    int levelIndex;
    short gravity = 0;
    byte brakeStep = 0;
    byte busy;
    byte animId;

    private void updateDelayedLaunch() {
        FighterState self = player;

        switch (self.moveState) {
            case 0:
                self.moveState++;
                self.timer = 60;
                loadFrame(23, 0);
                break;

            case 1:
                // Because of the pre-decrement from 60, the first 59 calls only step the sequence
                // and the 60th moves on.
                if (--self.timer != 0) {
                    stepSequence();
                    return;
                }
                initPhase((byte) 2);
                self.velocityY = 0;
                self.velocityX = 0;
                self.delay = 0;

                updateLaunchFlight();
                ++self.moveState;
                loadFrame(23, 0);
                pushOpponentAtWall();

                break;
            case 2:
                updateLaunchFlight();
                // Moves on once velocityY turns negative.
                if (self.velocityY < 0) {
                    ++self.moveState;
                    loadFrame(19, 0);
                }
                pushOpponentAtWall();
                break;
            case 3:
                updateLaunchFlight();
                // Advances once busy clears, then starts a drift if one was queued.
                if (self.busy == 0) {
                    ++self.moveState;
                    self.timer = 10;
                    startDrift();
                } else {
                    pushOpponentAtWall();
                }

                break;
            case 4:
                tickCountdown();
                break;
            case 5:
                updateRandomRoll();
                break;
            case 6:
                updateWaitState();
                break;
            default:
                break;
        }

    }

    private void updateStateMachineB() {

        FighterState self = player;
        switch (self.moveState) {


            case 0:
                initPhase((byte) 4);
                self.velocityX = 0;
                updateSequenceStep();
                break;

            case 1:
                updateSequenceStep();
                break;

            case 2:

                tickCountdown();
                break;

            case 3:
                updateRandomRoll();
                break;

            case 4:
                updateWaitState();
                break;
        }
    }


    private void updateStateMachineC() {

        FighterState self = player;
        switch (self.moveState) {


            case 0:
                initPhase((byte) 8);
                self.velocityX = 0;
                updateSequenceStep();
                break;

            case 1:
                updateSequenceStep();
                break;

            case 2:

                tickCountdown();
                break;

            case 3:
                updateRandomRoll();
                break;

            case 4:
                updateWaitState();
                break;
        }
    }


    private void updateDrift() {

        byte[] delays = {2, 2, 1, 2, 2, 1, 3, 1, 3, 2, 1, 1,};

        FighterState self = player;

        switch (self.subState) {

            case 0:
                ++self.subState;
                self.drifting = 1;
                self.driftCounter = 0;
                loadFrame(21, 0);
                break;

            case 1:
                // A non-zero checkAirborne hands off to startFall before the timer changes this
                // tick.
                if (checkAirborne() != 0) {
                    startFall();
                    return;
                }


                // driftTime falls by one every tick on its own, and the input below only shortens
                // it further.
                if (--self.driftTime == 0) {
                    self.drifting = 0;

                    self.subState = 0;
                    stepSequence();
                    return;
                } else {
                    stepSequence();
                }


                if (self.humanControlled != 0) {
                    // Inputs in the low four bits count double compared with inputs in bits 4 to
                    // 9.
                    if ((self.heldKeys & 0xf) != 0) {
                        self.driftCounter += 2;
                    }

                    if ((self.heldKeys & 0x3f0) != 0) {
                        ++self.driftCounter;
                    }
                } else if ((1 << (rng.nextInt() & 0x1f) & gearRatios[self.skillLevel]) != 0) {
                    self.driftCounter += delays[self.characterId];
                }

                // Nothing is taken off driftTime until the counter reaches 2. One low-bit input is
                // enough, while an input from the other group needs two ticks.
                if (self.driftCounter < 2) {
                    return;
                }

                self.driftCounter = 0;

                // drop is one and a half times the press count, capped at 20. For example,
                // pressCount 10 gives 15, 13 gives 19, and 14 or more is held at 20.
                int drop = self.pressCount * 3 / 2;

                if (drop > 20) {
                    drop = 20;
                }

                // pressCount restarts at 1, not 0, so the next reduction is at least 1 (1 * 3 / 2
                // = 1).
                self.pressCount = 1;

                if ((self.driftTime -= drop) > 0) {
                    stepSequence();
                    return;
                }

                self.drifting = 0;
                self.subState = 0;
                stepSequence();
                break;
        }
    }


    private void startDrift() {
        int[] driftTimes = {
                60, 90, 120, 180, 60, 90, 150, 180,
                150, 180, 150, 210, 150, 120, 210, 120,
                90, 60, 210, 120, 90, 180, 150, 60,
                150, 120, 150, 210, 150, 90, 180, 150
        };

        FighterState self = player;
        // Nothing happens unless a drift was queued. The flag is cleared, so one queued drift
        // starts only once.
        if (self.driftPending != 0) {

            self.drifting = 1;
            // Masking with 0x1f keeps the index in 0..31 even when nextInt is negative, which
            // matches the 32 entries.
            self.driftTime = (short) driftTimes[rng.nextInt() & 0x1f];

            // AI fighters drift twice as long, up to 420, which still fits in a short.
            if (self.humanControlled == 0) {
                self.driftTime *= 2;
            }


            self.driftPending = 0;
            spawnSprite(0);
            spawnSprite(8);
            spawnSprite(16);
        }
    }

    private void spawnSprite(final int slot) {

        FighterState self = player;
        FighterActor actor;

        // When findFreeEffect returns null, no sprite is placed and the call has no other effect.
        if ((actor = findFreeEffect()) != null) {
            actor.active = 1;
            actor.spriteId = 35;
            actor.layer = 2;

            // The variant is chosen from the already doubled time, so an AI value of 140 or more
            // picks variant 1.
            if (self.driftTime < 140) {
                actor.variant = 0;
            } else {
                actor.variant = 1;
            }

            actor.owner = self;
            actor.posX = setHigh16(actor.posX, 0);
            actor.posY = setHigh16(actor.posY, 0);

        }

    }

    private void updateAiState() {
        switch (player.roundResult) {
            case 0:
                updateAiModeZero();
                return;

            case 1:
                updateAiModeOne();
                return;

            case 2:
                updateAiModeTwo();
                return;

            default:
                return;
        }
    }

    private void updateAiModeZero() {
        switch (player.moveState) {
            case 0:
                enterStateOne();
                return;

            case 1:
                advanceTimer();
                return;

            case 2:
                waitForStart();
                return;

            case 3:
                advanceTimer();
                return;


            case 4:
                updateAiModeFour();
                return;

            default:
                return;
        }
    }

    private void enterStateOne() {
        ++player.moveState;
        player.timer = 5;
        applyRumble();
    }

    private void advanceTimer() {
        // Because of the pre-decrement, a timer of 5 advances the state on the fifth call.
        if (--player.timer == 0) {
            ++player.moveState;
        }

        applyRumble();
    }

    private void waitForStart() {
        // Moves on once the opponent has finished or animIndex3 is non-zero, then waits 40 ticks
        // in state 3.
        if (player.opponent.finished != 0 || animIndex3 != 0) {
            ++player.moveState;
            player.timer = 40;
        }

        applyRumble();
    }

    private void updateAiModeFour() {
        setSpeedPreset(player.characterId);
    }

    private void setSpeedPreset(byte index) {
        FighterState self = player;
        // This table is indexed by characterId, so the id must be in 0..11.
        int[] frames = {159, 14, 12, 160, 49, 43, 31, 67, 22, 18, 50, 109};

        // The finished flag makes this run once, even though aiMode 0 calls it on every tick in
        // state 4.
        if (self.finished != 0) {
            return;
        }

        self.presetValue = (short) frames[index];

        if (animIndex3 == 1 && self.opponent.state != 7) {
            self.opponent.presetValue = 0;
        }

        if (self.characterId == 7) {
            // 5242880 is 80 << 16.
            self.posY = 5242880;
        }

        // The updateStub calls are made only for player1.
        if (self.characterId == 2 && self == player1) {
            updateStub(self.characterId, 0);
        }

        if (self.characterId == 1 && self == player1) {
            updateStub(self.characterId, 2);
        }

        if (self.characterId == 5 && self == player1) {
            updateStub(self.characterId, 2);
        }


        self.finished = 1;
    }

    private void applyRumble() {
        if (player.humanControlled != 0) {
            if (checkAirborne() != 0) {
                startFall();
            }
        }
    }

    private void updateAiModeOne() {
        switch (player.moveState) {
            case 0:
                enterStateOne();
                return;

            case 1:
                advanceTimer();
                return;

            case 2:
                waitForStart();
                return;

            case 3:
                finishManeuver();
                return;

            case 4:
                stepSequence();
                return;

            default:
                return;
        }
    }

    private void finishManeuver() {
        FighterState self = player;

        if (--self.timer != 0) {
            applyRumble();
        } else {
            ++self.moveState;
            self.finished = 1;

            // When animIndex3 is 1, the preset is cleared at the moment the maneuver ends.
            if (animIndex3 == 1) {
                self.presetValue = 0;
            }
        }

    }

    private void updateAiModeTwo() {
        switch (player.moveState) {
            case 0:
                resetPhaseTimer();
                return;

            case 1:
                advanceTimer();
                return;

            case 2:
                advanceTimer();
                return;

            case 3:
                finishManeuver();
                return;

            case 4:
                return;

            default:
                return;
        }
    }

    private void resetPhaseTimer() {
        FighterState self = player;

        ++self.moveState;
        self.timer = 5;
    }


    private void dispatchAction() {
        FighterState self = player;
        int state;

        // State 0 dispatches on hitReaction 0..7. Later states are shifted by 7, so state 1 maps to 8
        // (endManeuver) and state 4 maps to 11.
        if (self.moveState == 0) {
            state = self.hitReaction;
        } else {
            state = self.moveState + 7;
        }

        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                countdownAction();
                return;

            case 8:
                endManeuver();
                return;

            case 9:
                tickCountdown();
                return;

            case 10:
                updateRandomRoll();
                return;

            case 11:
                updateWaitState();
                return;

            default:
                return;
        }
    }

    private void countdownAction() {
        FighterState self = player;

        // Moves 0 and 4 launch at once. Other moves count delay down first and launch on the call
        // where it is already 0.
        if (self.hitReaction == 0 || self.hitReaction == 4 || self.delay == 0) {
            setManeuverParams(self.hitReaction);
            endManeuver();
            return;
        }

        --self.delay;
    }

    private void setManeuverParams(final byte move) {
        FighterState self = player;

        ++self.moveState;
        self.subState = 0;
        self.launchFrictionX = 0;

        // Velocities use a << 6 scale: 14 << 6 is 896 and 24 << 6 is 1536. The sign of X is
        // applied later from facing.
        switch (move) {
            case 0:
                self.launchVelX = 14 << 6;
                self.launchVelY = 14 << 6;
                self.launchGravityY = 72;
                break;
            case 1:
                self.launchVelX = 8 << 6;
                self.launchVelY = 24 << 6;
                self.launchGravityY = 88;
                break;
            case 2:
                self.launchVelX = 16 << 6;
                self.launchVelY = 16 << 6;
                self.launchGravityY = 88;
                break;
            case 3:
                self.launchVelX = 12 << 6;
                self.launchVelY = 24 << 6;
                self.launchGravityY = 88;
                break;
            case 4:
                self.launchVelX = 14 << 6;
                // This parses as (-24) << 6, which is -1536.
                self.launchVelY = -24 << 6;
                self.launchGravityY = 128;
                break;
            case 5:
                // Move 5 is the only move that launches backwards, and its bounce and slide values
                // below are negated to match.
                self.launchVelX = -(8 << 6);

                if (self.characterId == 7) {
                    self.launchVelY = 1888;
                } else {
                    self.launchVelY = 24 << 6;
                }

                self.launchGravityY = 88;
                break;
            case 6:
                self.launchVelX = 28 << 6;
                self.launchVelY = 4 << 6;
                self.launchGravityY = 88;
                break;
            case 7:
                self.launchVelX = 10 << 6;
                self.launchVelY = 34 << 6;
                self.launchGravityY = 88;
                break;
            default:
                break;
        }

        self.bounceFrictionX = 0;

        switch (move) {
            case 0:
            case 1:
            case 3:
            case 7:
                self.bounceVelX = 10 << 6;
                self.bounceVelY = 10 << 6;
                self.bounceGravityY = 72;
                break;

            case 2:
                self.bounceVelX = 6 << 6;
                self.bounceVelY = 6 << 6;
                self.bounceGravityY = 72;
                break;

            case 4:
                self.bounceVelX = 10 << 6;
                self.bounceVelY = 16 << 6;
                self.bounceGravityY = 72;
                break;

            case 5:
                // (-10) << 6 is -640, the same value as -(10 << 6).
                self.bounceVelX = -10 << 6;
                self.bounceVelY = 10 << 6;
                self.bounceGravityY = 72;
                break;

            case 6:
                self.bounceVelX = 22 << 6;
                self.bounceVelY = 6 << 6;
                self.bounceGravityY = 72;
                break;
            default:
                break;
        }

        self.slideVelY = 0;
        self.slideGravityY = 0;

        switch (move) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                self.slideVelX = 256;
                self.slideFrictionX = 20;
                break;

            case 5:
                self.slideVelX = -256;
                self.slideFrictionX = -20;
                break;

            case 6:
                self.slideVelX = 384;
                self.slideFrictionX = 20;
                break;

            default:
                break;
        }

        // Only move 4 skips the landing hit in updateManeuverPhase.
        if (move == 4) {
            self.suppressHit = 1;
        } else {
            self.suppressHit = 0;
        }

        // Odd moves use animation 27, except move 5, which shares 24 with the even moves (41 for
        // characterId 7).
        if ((move & 1) != 0) {
            if (move == 5) {
                if (self.characterId == 7) {
                    self.animId = 41;
                } else {
                    self.animId = 24;
                }
            } else {
                self.animId = 27;
            }
        } else {
            self.animId = 24;

            // Against characterId 5, even moves shift posX in the facing direction by six times
            // the per-call step that stepSlide applies for this velocity. Example: 896 * 256 *
            // 6 = 1376256.
            if (self.opponent.characterId == 5 && self.edgeContact == 0) {
                if (self.facing == 0) {
                    self.posX -= self.launchVelX * 256 * 6;
                } else {
                    self.posX += self.launchVelX * 256 * 6;
                }
            }
        }
    }

    private void endManeuver() {
        FighterState self = player;

        updateManeuverPhase();

        if (self.busy != 0) {
            return;
        }

        ++self.moveState;
        self.timer = 10;

        // A fighter below 0 health leaves the maneuver for mode 1 with its action and drift flags
        // cleared. Otherwise, a queued drift may start.
        if (self.health < 0) {
            self.active++;
            self.state = 1;
            self.moveState = 0;
            self.subState = 0;
            self.actionPending = 0;
            self.actionQueued = 0;
            self.downType = 0;
            self.drifting = 0;

        } else {
            startDrift();
        }
    }

    private void updateManeuverPhase() {
        FighterState self = player;

        switch (self.subState) {
            case 0:
                ++self.subState;
                // busy stays 1 until updatePhaseFive clears it, and endManeuver waits on that.
                self.busy = 1;
                self.wallBounced = 0;
                self.wallStunTimer = 0;
                self.airState = -2;
                loadFrame(self.animId, 0);

                if (self.animId == 27) {
                    if (self.characterId == 9) {
                        self.spriteFacing = (byte) (self.facing ^ 1);
                    }

                    if (self.characterId == 1) {
                        self.spriteFacing = self.facing;
                    }

                }

                break;

            case 1:
                // The delay is decremented and tested separately, so a delay that is already 0
                // launches on this call.
                if (self.delay != 0) {
                    --self.delay;
                }

                if (self.delay != 0) {
                    return;
                }

                ++self.subState;
                self.velocityX = self.launchVelX;
                self.accelX = self.launchFrictionX;
                self.velocityY = self.launchVelY;
                self.accelY = self.launchGravityY;

                // The tables hold rightward values, and facing 0 mirrors X.
                if (self.facing == 0) {
                    self.velocityX = (short) -self.velocityX;
                }

                if (self.opponent.characterId == 5) {
                    decelerate(player);
                }

                break;

            case 2:
                // After a wall hit the fighter is frozen for 12 ticks. wallBounced then stops the
                // wall hit from repeating during the same maneuver.
                if (self.wallStunTimer != 0) {
                    self.wallBounced = 1;
                    --self.wallStunTimer;
                    return;
                }

                decelerate(player);

                if (self.wallContact != 0 || self.edgeContact != 0) {
                    if (self.wallBounced == 0) {
                        playHitSound(self, 46);
                        vibrateOnHit(self.opponent, (byte) -1, (byte) 0);

                        self.wallStunTimer = 12;
                        self.velocityX = 0;

                        if (self.velocityY > 0) {
                            self.velocityY = 0;
                        }

                        releaseOffset();
                    }
                }

                // Landing is taken only while velocityY is negative and checkGround reports
                // ground.
                if (self.velocityY >= 0 || checkGround() == 0) {
                    stepSequence();
                    return;
                }

                // Applies pending damage if the wall hit has not already done so. releaseOffset
                // zeroes it, so the damage is never applied twice.
                releaseOffset();
                ++self.subState;

                playHitSound(self, 46);

                // No landing hit is dealt for move 4, or once either fighter's health is below 0.
                if (self.suppressHit == 0 && player1.health >= 0 && player2.health >= 0) {
                    vibrateOnHit(self.opponent, (byte) -1, (byte) 0);
                }

                // The fighter stays grounded for 4 calls before updatePhaseThree starts the
                // bounce.
                self.timer = 4;
                self.airState = 0;

                if (self.animId == 27) {
                    self.spriteFacing = (byte) (self.facing ^ 1);
                }

                loadFrame(self.animId, 1);
                break;

            case 3:
                updatePhaseThree();
                break;

            case 4:
                updatePhaseFour();
                break;

            case 5:
                updatePhaseFive();
                break;
        }
    }

    private void releaseOffset() {

        FighterState self = player;

        // With no pending damage, no score is awarded either.
        if (self.pendingDamage == 0) {
            return;
        }

        self.health -= self.pendingDamage;
        self.healthBar -= self.pendingDamage;

        self.pendingDamage = 0;

        // The score goes to the other fighter, since playerIndex ^ 1 swaps 0 and 1.
        addScore((byte) self.pendingScore, (byte) (self.playerIndex ^ 1));
    }

    private void updatePhaseThree() {

        FighterState self = player;

        if (--self.timer != 0) {
            stepSequence();
            return;
        }

        ++self.subState;
        self.velocityX = self.bounceVelX;
        self.accelX = self.bounceFrictionX;
        self.velocityY = self.bounceVelY;
        self.accelY = self.bounceGravityY;

        if (self.facing == 0) {
            self.velocityX = (short) -self.velocityX;
        }

        self.airState = 1;
        loadFrame(self.animId, 2);
    }

    private void updatePhaseFour() {

        FighterState self = player;

        decelerate(player);

        // Touching a wall or edge in the air cancels horizontal movement but not vertical
        // movement.
        if (self.wallContact != 0 || self.edgeContact != 0) {
            self.velocityX = 0;
        }

        if (checkGround() != 0) {
            ++self.subState;

            self.velocityX = self.slideVelX;
            self.accelX = self.slideFrictionX;
            self.velocityY = self.slideVelY;
            self.accelY = self.slideGravityY;

            self.airState = 0;

            // Friction is mirrored along with velocity, so it still pulls toward zero.
            if (self.facing == 0) {
                self.velocityX = (short) (0 - self.velocityX);
                self.accelX = (short) (0 - self.accelX);
            }

            loadFrame(self.animId, 3);
        } else {
            stepSequence();
        }
    }

    private void updatePhaseFive() {

        FighterState self = player;

        // The slide ends when the fighter stops or reaches a wall or edge. Clearing busy lets
        // endManeuver advance.
        if (stepSlide() == 0 || self.wallContact != 0 || self.edgeContact != 0) {
            self.subState = 0;
            self.busy = 0;
        }

        stepSequence();
    }

    // Applies friction to the horizontal velocity; once it would change sign it stops at zero.
    private byte stepSlide() {
        FighterState self = player;

        // prev and next encode the sign in opposite senses (prev is 0 for negative, next is 255
        // for negative), so they are equal exactly when step has the opposite sign from velocityX.
        int prev = (self.velocityX < 0) ? 0 : 255;
        int step = self.velocityX - self.accelX;
        int next = (step < 0) ? 255 : 0;

        // Example: velocityX 256 with accelX 20 reaches 16 after 12 calls. The 13th call would
        // give -4, so it is clamped to 0. A mirrored slide (-256 with -20) stops the same way.
        if ((prev ^ next) == 0) {
            step = 0;
        }

        self.velocityX = (short) step;
        // Velocity is added shifted left by 8, the same scale setManeuverParams uses for its
        // launchVelX * 256 * 6 shift.
        self.posX += self.velocityX << 8;

        if (self.velocityX == 0) {
            return 0;
        }

        return 1;
    }

    private void updateSubState() {

        FighterState self = player;

        if (self.characterId == 8) {

        }

        // characterId 2 never runs mode 3, because it is promoted to mode 4.
        if (self.characterId == 2 && self.state == 3) {
            self.state = 4;
        }

        switch (self.state) {

            case 0:
                updateSubStateZero();
                break;
            case 1:
                updateSubStateOne();
                break;
            case 2:
                updateSubStateZero();
                break;
            case 3:
                updateSubStateThree();
                break;
            case 4:
                updateSubStateFour();
                break;
            case 5:
                updateSubStateFive();
                break;
            case 6:
                updateSubStateZero();
                break;
        }

    }

    private void updateSubStateZero() {
        FighterState self = player;

        switch (self.moveState) {

            case 0:
                setLaunchParams();
                self.animId = 19;
                // downType is left untouched in mode 0. Mode 6 sets it to 2 and mode 2 sets it to
                // 1.
                if ((self.state != 0)) {
                    if (self.state == 6) {
                        self.downType = 2;
                    } else {
                        self.downType = 1;
                    }
                }

                finishSubState();
                break;

            case 1:
                finishSubState();
                break;

            case 2:
                stepSequence();
                break;
        }
    }

    private void setLaunchParams() {
        FighterState self = player;

        ++self.moveState;

        self.subState = 0;
        self.launchFrictionX = 0;
        self.launchVelY = 28 << 6;
        self.launchGravityY = 72;
        self.bounceFrictionX = 0;
        self.bounceVelY = 12 << 6;
        self.bounceGravityY = 72;
        self.slideVelY = 0;
        self.slideGravityY = 0;
        self.launchVelX = 12 << 6;
        self.bounceVelX = 10 << 6;
        self.slideVelX = 256;
        self.slideFrictionX = 20;

        // Mode 5 mirrors every horizontal value, the same way move 5 does in setManeuverParams.
        if (self.state == 5) {
            self.launchVelX *= -1;
            self.bounceVelX *= -1;
            self.slideVelX *= -1;
            self.slideFrictionX *= -1;
        }

    }

    private void finishSubState() {
        updateLaunchFlight();

        // Advances only after updateLaunchFlight has cleared busy, and then marks the fighter
        // finished.
        if (player.busy != 0) {
            return;
        }

        ++player.moveState;
        player.finished = 1;
    }

    private void updateSubStateOne() {
        FighterState self = player;

        switch (self.moveState) {
            case 0:
                ++self.moveState;
                self.finished = 1;
                stepSequence();
                return;
            case 1:
                stepSequence();
                break;
            default:
                return;
        }
    }

    private void updateSubStateThree() {
        FighterState self = player;

        switch (self.moveState) {
            case 0:
                ++self.moveState;
                self.timer = 60;
                loadFrame(23, 0);
                break;

            case 1:
                waitAndReset();
                break;

            case 2:
                updateLaunchFlight();
                if (self.velocityY < 0) {
                    ++self.moveState;
                    loadFrame(19, 0);
                }
                break;

            case 3:
                finishSubState();
                break;

            case 4:
                stepSequence();
                break;

            default:
                break;
        }
    }

    private void waitAndReset() {
        FighterState self = player;

        if (--self.timer != 0) {
            stepSequence();
            return;
        }

        // Reuses the mode-based parameter reset, which also advances the state once before the
        // increment below.
        setLaunchParams();
        self.animId = 19;
        self.velocityY = 0;
        self.delay = 0;

        updateLaunchFlight();
        ++self.moveState;
        loadFrame(23, 0);

    }

    private void updateSubStateFour() {
        FighterState self = player;

        switch (self.moveState) {
            case 0:
                setLaunchParams();
                self.animId = 25;
                finishSubState();
                break;

            case 1:
                finishSubState();
                break;

            case 2:
                stepSequence();
                break;

            default:
                break;
        }
    }

    private void updateSubStateFive() {

        FighterState self = player;

        switch (self.moveState) {
            case 0:
                setLaunchParams();
                self.animId = 26;
                finishSubState();
                break;

            case 1:
                finishSubState();
                break;

            case 2:
                stepSequence();
                break;

            default:
                return;
        }
    }

    private void dispatchEntityState() {

        switch (player.active) {
            case 0:
                resetRound();
                break;

            case 1:
                try {
                    // Any Throwable from tickPlayer is discarded, and the tick ends normally.
                    tickPlayer();
                } catch (Throwable ignore) {

                }
                break;

            case 2:
                updateSubState();
                break;

        }

    }


    // Spends one boost charge when the random roll hits the mask for the fighter's level.
    private byte tryUseBoost() {
        int[] masks = new int[32];

        FighterState self = player;

        // Running out of charges also clears boostEnabled, so later calls return 0 straight away.
        if (self.boostEnabled == 0 || self.boostCharges == 0) {
            self.boostEnabled = 0;
            return 0;
        }

        if ((1 << (rng.nextInt() & 0x1f) & masks[self.skillLevel]) != 0) {
            --self.boostCharges;
            self.opponent.streak = 0;
            return 1;
        }

        return 0;
    }

    private void runStateLoop() {

        FighterState self = player;
        do {
            // brakeStep is cleared before each pass, so the loop repeats only when a handler sets
            // it again.
            brakeStep = 0;

            if (self.inSequence != 0) {
                stepScriptedAction();
            } else {
                switch (self.inBranch) {
                    case 0:
                        startActionThenRun();
                        break;
                    case 1:
                        startActionThenTimedRun();
                        break;
                }
            }

        } while (brakeStep != 0);
    }

    // True when the high word of the x position lies within 4 units of the target.
    private byte isNearTarget() {
        FighterState self = player;
        // Adding 4 moves the accepted range -4..4 to 0..8, and masking to 16 bits turns any
        // negative sum into a large value. Example: a difference of -5 gives 0xFFFF and fails,
        // while -4 gives 0 and passes.
        if ((highWord(self.posX) - self.targetX + 4 & 0xFFFF) > 8) {
            return 0;
        }
        return 1;
    }

    private void stepScriptedAction() {

        FighterState self = player;

        if (self.actionStage == 0) {

            ++self.actionStage;

            // Checked only on the first step. Move 16 with argument 0, or a negative
            // scriptResult after stepFrame (the sequence's end), restores the saved action.
            if (self.currentMove == 16 && self.actionArg == 0) {
                resetActionState();
                return;
            }

            stepFrame();

            if (self.scriptResult < 0) {
                resetActionState();
                return;
            }

        }

        runAction(self);
    }

    private void runAction(final FighterState fighter) {

        switch (fighter.actionType) {
            case 0:
                dispatchStateAlt();
                return;
            case 1:
                stepAttack();
                return;
            case 2:
                stepThrow();
                return;
            case 3:
                stepIdleTurn();
                return;
            case 4:
                stepJump();
                return;
            case 5:
                stepCrouch();
                return;
            case 6:
                stepBlock();
                return;
            case 7:
                stepGuard();
                return;
            default:
                return;
        }
    }

    private void resetActionState() {
        FighterState self = player;

        self.actionType = self.savedCommand;
        self.actionCode = self.savedArg1;
        self.actionValue = self.savedArg2;
        self.actionExtra = self.savedArg3;
        self.actionLimit = self.savedArg4;
        self.inBranch = self.savedInBranch;
        self.actionStage = self.savedBranchFlag;

        self.scriptResult = 0;
        self.actionHold = 0;
        self.actionTick = 0;
        self.inSequence = 0;
        self.actionHits = 0;
        self.actionDamage = 0;
        // A currentMove of -1 marks that no sequence move is set.
        self.currentMove = -1;

        clearState();
    }
    int[][] grid;
    int screenX = 0;
    int screenY = 0;
    short width = 0;
    short height = 0;
    int stageWidth;
    int stageHeight;
    FighterActor[] actors = new FighterActor[2];
    short scoreLeft = 0;
    short scoreRight = 0;
    byte pauseMode = 0;
    int[] hitBoxes;
    int[] effectIds;
    byte[] attackRangeTable;
    byte[] throwOffsetTable;
    int seed = (int) System.currentTimeMillis();
    int lastTime;
    int selectedIndex = -1;
    byte soundState;
    byte vibrateState;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int loadTotal;
    int pressedKeys = 0;
    int releasedKeys;

    /**
     * On first entry this moves to stage 1 and steps the frame once. skipStage is used once: it
     * jumps straight to stage 2 and takes the block-timer path instead of the plain run.
     */
    private void startActionThenRun() {
        FighterState player = this.player;
        if (player.actionStage == 0) {
            player.actionStage++;
            player.stageTimer = 0;
            stepFrame();
            if (player.skipStage != 0) {
                player.skipStage = 0;
                player.actionStage++;
                updateBlockTimerAndRun();
                return;
            }
        }
        runPlayerAction();
    }

    /**
     * This mirrors startActionThenRun with the two paths swapped: normally the block timer is
     * updated, and a pending skipStage leads to the plain run.
     */
    private void startActionThenTimedRun() {
        FighterState player = this.player;
        if (player.actionStage == 0) {
            player.actionStage++;
            player.stageTimer = 0;
            stepFrame();
            if (player.skipStage != 0) {
                player.skipStage = 0;
                player.actionStage++;
                runPlayerAction();
                return;
            }
        }
        updateBlockTimerAndRun();
    }

    private void updateBlockTimerAndRun() {
        FighterState player = this.player;
        updateBlockTimer();
        runAction(player);
    }

    /**
     * Counter arming, run once per tick. Leaving the range clears everything. A cooldown runs out
     * first, an armed counter waits to be used, and otherwise a delay taken from timings[1] counts
     * down and then either arms the counter or sets a 30-tick cooldown.
     */
    private void updateBlockTimer() {
        FighterState fighter = player;
        if (isInRange() == 0) {
            fighter.counterReady = 0;
            fighter.counterCooldown = 0;
            fighter.counterDelay = 0;
        } else if (fighter.counterCooldown != 0) {
            fighter.counterCooldown--;
        } else if (fighter.counterReady != 0) {
            // a counter is already armed
        } else if (fighter.counterDelay != 0) {
            if (--fighter.counterDelay == 0) {
                if (rollChance(effectIds) != 0) {
                    fighter.counterReady = 1;
                } else {
                    // A failed test blocks re-arming for 30 ticks before a new delay is loaded.
                    fighter.counterCooldown = 30;
                    fighter.counterDelay = 0;
                    fighter.counterReady = 0;
                }
            }
        } else {
            // This starts the delay, which is counted down from the next tick on.
            fighter.counterDelay = fighter.aiParams[1];
        }
    }

    private byte isInRange() {
        FighterState fighter = player;
        FighterState opponent = fighter.opponent;
        int diff = highWord(fighter.posX) - highWord(opponent.posX);
        int range = fighter.reach + 64;
        // The window check is |diff| <= range done on 16 bits: adding range moves the allowed span
        // to 0..2*range, and anything below it wraps to a large unsigned value. With reach 32,
        // range is 96, so diffs from -96 to 96 pass and -97 becomes 65535 and fails.
        if ((diff + range & 0xFFFF) <= (range * 2 & 0xFFFF)) {
            return 1;
        }
        return 0;
    }

    private void runPlayerAction() {
        runAction(player);
    }

    private void dispatchStateAlt() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0:
                beginWait();
                break;
            case 1:
                countdownFrames();
                break;
            case 2:
                checkProjectile();
                break;
            case 3:
                checkRange();
                break;
            case 4:
                checkFrameDone();
                break;
            case 5:
                checkCooldown();
                break;
        }
    }

    private void beginWait() {
        FighterState player = this.player;
        player.actionStep++;
        player.jumpPending = 0;
        player.movePending = 0;
        player.guardActive = 0;
        player.guardHold = 0;
        player.inputDir |= 2;
        // negative codes pick a wait condition by flag bits, others wait a number of frames
        if (player.actionCode < 0) {
            if ((player.actionCode & 1) != 0) {
                player.actionStep = 4;
                player.frameTarget = (short) (player.actionValue & 255);
                // random.nextInt() & 3 is 0..3 even for negative ints, so the wait is 60, 80, 100
                // or 120 frames, all of which fit in a byte.
                player.waitFrames = (byte) (60 + (20 * (random.nextInt() & 3)));
                checkFrameDone();
                return;
            } else if ((player.actionCode & 64) != 0) {
                // actionStep goes from 1 to 3, which is checkRange in dispatchStateAlt.
                player.actionStep += 2;
                player.rangeLimit = (short) (player.actionValue + 40);
                if (player.opponent.airborne != 0) {
                    checkRange();
                    return;
                } else if (canCounter() != 0) {
                    startCounter();
                    return;
                } else {
                    return;
                }
            } else if ((player.actionCode & 2) != 0) {
                player.actionStep = 5;
                checkCooldown();
                return;
            } else if ((player.actionCode & 4) != 0) {
                // actionStep is already 1 here, so this count is used up by countdownFrames on
                // later ticks.
                player.waitFrames = (byte) (30 + (5 * (random.nextInt() & 3)));
                return;
            } else if (player.actor != null) {
                player.actionStep++;
                checkProjectile();
                return;
            } else {
                returnToNeutral();
                return;
            }
        }
        // A non-negative actionCode indexes timings directly, so it must be less than
        // timings.length.
        player.waitFrames = player.aiParams[player.actionCode];
        countdownFrames();
    }

    private void checkFrameDone() {
        FighterState fighter = player;
        // waitFrames is decremented only while the distance is still at or above frameTarget,
        // because of the && short circuit. Both values are compared as unsigned 16-bit numbers.
        if ((fighter.horizontalGap & 0xFFFF) >= (fighter.frameTarget & 0xFFFF) && --fighter.waitFrames != 0) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    /**
     * A nonzero mode means the wait goes on, but an armed counter may cut it short. Zero ends the
     * action and returns to neutral.
     */
    private void branchOn(int mode) {
        if (mode != 0) {
            if (canCounter() != 0) {
                startCounter();
            }
        } else {
            returnToNeutral();
        }
    }

    private byte canCounter() {
        FighterState fighter = player;
        if (fighter.locked == 0 && fighter.counterActive == 0 && fighter.counterReady != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * This uses up the armed counter and clears its timers, so updateBlockTimer starts over by
     * loading a new delay.
     */
    private void startCounter() {
        FighterState player = this.player;
        player.counterActive = 1;
        player.counterReady = 0;
        player.counterDelay = 0;
        player.counterCooldown = 0;
        player.counterFlag = 1;
        returnToNeutral();
    }

    private void returnToNeutral() {
        FighterState player = this.player;
        player.actionStage = 0;
        clearState();
    }

    private void clearState() {
        FighterState player = this.player;
        player.actionStep = 0;
        player.movePending = 0;
        player.guardActive = 0;
        player.guardHold = 0;
        player.jumpPending = 0;
        // This sets bit 1 and leaves bit 0 of inputDir as it was.
        player.inputDir |= 2;
        brakeStep = 1;
    }

    private void checkRange() {
        FighterState fighter = player;
        FighterState target = fighter.opponent;
        // & ~0 changes nothing, so the altitudes are compared as signed values, while rangeLimit
        // is compared unsigned against the high word. The wait lasts only while the opponent is
        // airborne.
        if (target.airborne != 0 && ((target.prevY & ~0) <= (target.posY & ~0) || (fighter.rangeLimit & 0xFFFF) < (highWord(target.posY) & 0xFFFF))) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    private void checkCooldown() {
        FighterState target = player.opponent;
        // Any of the opponent's animator flags 3 to 6 ends the wait. While all four are clear, the
        // wait goes on.
        if (target.frame.b[3] != 0 || target.frame.b[4] != 0 || target.frame.b[5] != 0 || target.frame.b[6] != 0) {
            branchOn(0);
        } else {
            branchOn(1);
        }
    }

    private void checkProjectile() {
        if (player.actor != null) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    private void countdownFrames() {
        FighterState fighter = player;
        // This is a pre-decrement, so a count of 3 sees 2, 1 and 0 and ends on the third call.
        if (--fighter.waitFrames != 0) {
            branchOn(1);
        } else {
            branchOn(0);
        }
    }

    private void stepAttack() {
        // This is indexed by the low 4 bits of actionCode, so all 16 entries can be reached.
        byte[] rangeTable = {8, 16, 32, 40, 63, 80, 16, 24, 16, 8, 24, 16, 8, 24, 24, 8};
        FighterState fighter = player;
        switch (fighter.actionStep) {
            case 0:
                fighter.actionStep++;
                fighter.guardStance = 0;
                fighter.jumpPending = 0;
                int distance = fighter.actionCode;
                if (distance < 0) {
                    fighter.inputDir = 1;
                } else {
                    fighter.inputDir = 0;
                }
                // facing mirrors the side chosen by the sign of actionCode.
                if (fighter.facing != 0) {
                    fighter.inputDir ^= 1;
                }
                if ((fighter.actionCode & 64) != 0) {
                    // Each of the 8 rows of attackRangeTable holds 32 entries picked at random, so
                    // the table needs at least 256 entries.
                    distance = attackRangeTable[((fighter.actionCode & 7) * 32) + (random.nextInt() & 31)];
                } else {
                    distance = rangeTable[fighter.actionCode & 15];
                }
                // Direction 0 moves toward smaller x. For example, code 3 gives 40, and at x 200
                // targetX becomes 160.
                if (fighter.inputDir == 0) {
                    distance = -distance;
                }
                fighter.targetX = (short) (distance + highWord(fighter.posX));
                finishAttack();
                return;
            case 1:
                finishAttack();
                return;
            default:
                return;
        }
    }

    private void finishAttack() {
        FighterState fighter = player;
        if (isNearTarget() != 0 || bodiesTouching != 0) {
            returnToNeutral();
            return;
        }
        // pressedDir takes precedence over heldDir. A nonzero value is one more than a direction, so
        // dir-- turns it into 0 or 1 for the compare below.
        int dir = fighter.pressedDir;
        // With no input at all the step stays active, and only an armed counter ends it.
        if (dir == 0 && (dir = fighter.heldDir) == 0) {
            if (canCounter() != 0) {
                startCounter();
            }
            return;
        }
        dir--;
        // Input away from the chosen direction keeps the step going, while input along it ends the
        // step.
        if (fighter.inputDir != dir) {
            if (canCounter() != 0) {
                startCounter();
            }
        } else {
            returnToNeutral();
        }
    }

    private void stepThrow() {
        FighterState fighter = player;
        switch (fighter.actionStep) {
            case 0:
                fighter.actionStep++;
                fighter.guardStance = 0;
                fighter.jumpPending = 0;
                // A nonzero actionValue gives the offset directly from its low byte, signed by
                // actionCode. Character 9 moves it 16 further toward negative x.
                if (fighter.actionValue != 0) {
                    if (fighter.actionCode < 0) {
                        fighter.offsetX = (short) -(fighter.actionValue & 255);
                    } else {
                        fighter.offsetX = (short) (fighter.actionValue & 255);
                    }
                    if (fighter.characterId == 9) {
                        fighter.offsetX -= 16;
                    }
                } else {
                    int code = fighter.actionCode;
                    if ((code & 64) != 0) {
                        // A table byte with bit 7 set is negative once widened to int, so it
                        // already passes the & 128 test below.
                        code = throwOffsetTable[((fighter.actionCode & 7) * 32) + (random.nextInt() & 31)];
                        if (fighter.actionCode < 0) {
                            code |= 128;
                        }
                    }
                    // The magnitude is 16 * (1 + low nibble), so code 2 gives 48 and 0x82 gives
                    // -48.
                    if ((code & 128) != 0) {
                        fighter.offsetX = (short) -(16 * (1 + (code & 15)));
                    } else {
                        fighter.offsetX = (short) (16 * (1 + (code & 15)));
                    }
                }
                fighter.inputDir = chooseApproachDir();
                continueAttack();
                return;
            case 1:
                continueAttack();
                return;
            default:
                return;
        }
    }

    private void continueAttack() {
        player.inputDir = chooseApproachDir();
        finishAttack();
    }

    /**
     * targetX is placed reach + offsetX away from the opponent, on the side the opponent faces.
     * The result is 0 when this fighter is already past that point (unsigned compare) and 1
     * otherwise, and it is used as direction.
     */
    private byte chooseApproachDir() {
        FighterState me = player;
        FighterState target = me.opponent;
        // While animPhase is set, facing is refreshed first so the side used below is current.
        if (animPhase != 0) {
            updateFacingIfApart();
        }
        int off;
        if (target.targetFacing != 0) {
            off = target.reach + me.offsetX;
        } else {
            off = -target.reach - me.offsetX;
        }
        me.targetX = (short) (highWord(target.posX) + off);
        if ((highWord(me.posX) & 0xFFFF) > (me.targetX & 0xFFFF)) {
            return 0;
        }
        return 1;
    }

    private void stepIdleTurn() {
        FighterState player = this.player;
        if (player.actionCode != 0) {
            player.guardStance = 0;
        } else {
            player.guardStance = 1;
        }
        player.autoGuard = 0;
        returnToNeutral();
    }

    private void stepJump() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0: {
                player.variantFlag = 0;
                player.actionStep++;
                player.jumpPending = 1;
                player.guardStance = 0;
                player.attackMode = 0;
                player.reversed = 0;
                player.moveRow = 0;
                player.jumpAttack = 0;
                player.jumpCode = player.actionCode;
                player.jumpArg = player.actionValue;
                player.jumpRangeLimit = player.actionExtra;
                player.jumpDistanceLimit = player.actionLimit;
                // The side is split at 640 of the unsigned high word of position.
                if ((highWord(player.posX) & 0xFFFF) > 640) {
                    player.inLeftHalf = 0;
                } else {
                    player.inLeftHalf = 1;
                }
                // The high nibble of actionCode marks a jump attack and is stripped from jumpCode.
                // When bit 4 of jumpArg is set, the hitBoxes test must also pass.
                int attackNibble = player.jumpCode & 240;
                player.jumpCode &= 15;
                if (attackNibble != 0 && ((player.jumpArg & 16) == 0 || rollChance(hitBoxes) != 0)) {
                    if ((player.jumpArg & 128) != 0) {
                        player.moveRow = 1;
                    }
                    player.jumpAttack = 1;
                    player.attackLevel = 2;
                    // The low nibble of jumpArg halved gives an attackIndex of 0..7.
                    player.attackIndex = (byte) ((player.jumpArg & 15) / 2);
                    if (player.actionCode < 0) {
                        player.reversed = 1;
                    }
                    if ((player.actionCode & 32) != 0) {
                        player.attackKind = 1;
                    } else {
                        player.attackKind = 0;
                    }
                }
                break;
            }
            // Step 1 waits for takeoff and step 2 for landing, so the action is not left before
            // the fighter has been airborne.
            case 1:
                if (player.airborne != 0) {
                    player.actionStep++;
                    break;
                }
                break;
            case 2:
                if (player.airborne == 0) {
                    player.jumpPending = 0;
                    returnToNeutral();
                    break;
                }
                break;
        }
    }

    private void stepCrouch() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0: {
                player.actionStep++;
                player.movePending = 1;
                if ((highWord(player.posX) & 0xFFFF) > 640) {
                    player.inLeftHalf = 0;
                } else {
                    player.inLeftHalf = 1;
                }
                // Auto-guard reads the opponent's animator flag 12 only when this fighter is not
                // locked.
                if (player.locked == 0 && player.autoGuard != 0) {
                    if (player.opponent.frame.b[12] != 0) {
                        player.guardStance = 1;
                    } else {
                        player.guardStance = 0;
                    }
                }
                player.attackKind = 0;
                player.moveRow = 0;
                player.chainFlag = 0;
                player.attackMode = 0;
                player.variantFlag = 0;
                // The actionCode ranges set the mode. Negative sets moveRow with index (code &
                // 127)/2. Below 64 the index is code/2. From 64 to 79 a chain is set up, e.g. 70
                // gives index 3. From 80 up attackMode is 2 and the kind comes from the low
                // nibble.
                int modeCode = player.actionCode;
                if (modeCode < 0) {
                    player.moveRow = 1;
                    player.attackIndex = (byte) ((player.actionCode & 127) / 2);
                    return;
                } else if (modeCode < 64) {
                    player.attackIndex = (byte) (player.actionCode / 2);
                    return;
                } else if (modeCode < 80) {
                    player.attackIndex = (byte) ((player.actionCode & 15) / 2);
                    player.chainTarget = (byte) (player.actionValue - 1);
                    player.chainFlag = 1;
                    return;
                } else {
                    player.attackKind = (byte) ((player.actionCode & 15) / 2);
                    player.attackIndex = (byte) (player.actionValue / 2);
                    player.attackExtra = player.actionExtra;
                    player.attackMode = 2;
                    return;
                }
            }
            case 1:
                waitIdle();
                return;
            default:
                return;
        }
    }

    private void waitIdle() {
        if (player.movePending == 0) {
            returnToNeutral();
        }
    }

    private void stepBlock() {
        switch (player.actionStep) {
            case 0:
                enterBlock();
                return;
            case 1:
                waitIdle();
                return;
            default:
                return;
        }
    }

    private void enterBlock() {
        FighterState player = this.player;
        player.actionStep++;
        player.movePending = 1;
        if ((highWord(player.posX) & 0xFFFF) > 640) {
            player.inLeftHalf = 0;
        } else {
            player.inLeftHalf = 1;
        }
        if (player.locked == 0 && player.autoGuard != 0) {
            if (player.opponent.frame.b[12] != 0) {
                player.guardStance = 1;
            } else {
                player.guardStance = 0;
            }
        }
        // Unlike stepCrouch, attackKind is always 1, and bit 7 of actionCode only sets moveRow
        // before the range test on the low 7 bits.
        player.attackKind = 1;
        player.moveRow = 0;
        player.chainFlag = 0;
        player.attackMode = 0;
        if (player.characterId == 8) {
            player.variantFlag = 1;
        }
        if (player.actionCode < 0) {
            player.moveRow = 1;
        }
        if ((player.actionCode & 127) < 64) {
            player.attackIndex = (byte) ((player.actionCode & 127) / 2);
        } else {
            player.attackIndex = (byte) ((player.actionCode & 15) / 2);
            player.chainTarget = player.actionValue;
            player.chainFlag = 1;
        }
    }

    private void stepGuard() {
        FighterState player = this.player;
        switch (player.actionStep) {
            case 0:
                player.actionStep++;
                player.guardActive = 1;
                player.guardFlags = 0;
                // Bit 7 of actionCode is kept as guardFlags. A nonzero value skips the opponent's
                // flag-16 check in canGuard.
                player.guardFlags = (byte) (player.actionCode & 128);
                player.guardCode = (byte) (player.actionCode & 127);
                player.guardHold = 0;
                // Without guardHold the guard lasts at most 60 ticks, counted down in canGuard.
                player.guardTimer = 60;
                if (canGuard() == 0) {
                    player.guardActive = 0;
                    // Step 2 leaves the guard on the next tick instead of at once.
                    player.actionStep = 2;
                    return;
                }
                return;
            case 1:
                if (canGuard() == 0) {
                    exitGuard();
                    return;
                }
                return;
            case 2:
                exitGuard();
                return;
            default:
                return;
        }
    }

    private void exitGuard() {
        player.guardActive = 0;
        returnToNeutral();
    }

    private byte canGuard() {
        FighterState fighter = player;
        if (fighter.guardFlags == 0) {
            byte opponentFlag;
            // in these states the opponent's actor flags are checked instead of its own
            if ((0x2007 & (1 << fighter.stateId)) != 0 && fighter.opponent.actor != null) {
                opponentFlag = fighter.opponent.actor.frame.b[16];
            } else {
                opponentFlag = fighter.opponent.frame.b[16];
            }
            if (opponentFlag != 0) {
                return 0;
            }
        }
        if (fighter.guardActive != 0 && fighter.guardReady != 0) {
            if (fighter.guardHold != 0) {
                return 1;
            }
            // Reaching zero here ends the guard. guardHold skips the countdown entirely.
            if (--fighter.guardTimer == 0) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    private void resetRound() {
        // This is indexed by characterId, so only ids 0..11 are valid.
        byte[] spawnX = {64, 56, 80, 56, 64, 80, 64, 80, 64, 56, 48, 80};
        FighterState player = this.player;
        player.active++;
        // Fighter and stage data are reloaded only when bgmVolume is 0. The stage tables and the
        // sequence are reloaded on every reset.
        if (bgmVolume == 0) {
            buildFighterTables(player.characterId);
            loadStageData(player.characterId);
        }
        loadStageTables();
        player.guardMode = 2;
        loadSequence();
        player.counterActive = 0;
        player.actionStage = 0;
        player.actionStep = 0;
        player.skipStage = 0;
        player.shownDirection = 2;
        player.stance = 2;
        player.homeX = (short) spawnX[player.characterId];
        if (player.characterId == 7) {
            player.homeY = 104;
        } else {
            player.homeY = 120;
        }
        loadFrame(1, 0);
    }

    private void tickPlayer() {
        FighterState fighter = player;
        // With bgmVolume 0, character 8 only clears its guard while animFrame2 is set, and the
        // rest of the tick is skipped.
        if (bgmVolume == 0 && fighter.characterId == 8 && animFrame2 != 0) {
            clearGuard();
            return;
        }
        if (fighter.characterId == 8) {
        }
        // An active sequence replaces the whole tick, so the hitStun and blink timers pause while
        // it runs.
        if (roundIntro != 0) {
            stepSequence();
        } else {
            if (fighter.hitStun != 0) {
                fighter.hitStun--;
            }
            if (fighter.blinkTimer != 0) {
                fighter.blinkTimer--;
            }
            // A fighter being thrown (negative throwRole) follows the thrower and skips the
            // guard, state loop and state dispatch.
            if (fighter.throwRole < 0) {
                if (fighter.effectTimer != 0 && --fighter.effectTimer == 0) {
                    fighter.effectId = 0;
                }
                followThrower();
            } else {
                updateGuard();
                // States 7 and 10 run their own update in dispatchByState, without the shared state
                // loop.
                if (fighter.state != 7 && fighter.state != 10) {
                    runStateLoop();
                }
                dispatchByState();
            }
        }
    }

    private void dispatchByState() {
        FighterState player = this.player;
        switch (player.state) {
            case 0:
                stepWalk();
                break;
            case 1:
                stepRun();
                break;
            case 2:
                stepAir();
                break;
            case 3:
                stepState();
                break;
            case 4:
                stepMove();
                break;
            case 5:
                runBeginPhase();
                break;
            case 7:
                updateHitReaction();
                break;
            case 8:
                updateAiState();
                break;
            case 9:
                updateAiState();
                break;
            case 10:
                dispatchAction();
                break;
        }
        // When active is 1, an effectTimer of 0 clears effectId on every tick. Otherwise it is
        // cleared when the timer runs out.
        if (player.active == 1) {
            if (player.effectTimer == 0 || --player.effectTimer == 0) {
                player.effectId = 0;
            }
            stepMovement();
        }
    }

    private void stepWalk() {
        switch (player.moveState) {
            case 0:
                initStandState();
                return;
            case 1:
                stepWalkMove();
                return;
            default:
                return;
        }
    }

    private void stepWalkMove() {
        FighterState player = this.player;
        player.shownDirection = player.inputDir;
        if (pauseFlag != 0) {
            resetAttack();
            return;
        }
        // The checks run in priority order: pause, then turning, then guard stance, then input,
        // then pending move, jump and guard. consumeFlag is reached, and used up, only when none
        // of the others apply.
        if (player.targetFacing != player.facing) {
            startTurn();
            return;
        }
        if (player.guardStance != 0) {
            startNormalMove();
            return;
        }
        byte userInput = pollInput();
        if (userInput != 0) {
            startSequence(userInput);
            return;
        }
        if (player.movePending != 0) {
            startQueuedAttack(0);
            return;
        }
        if (player.jumpPending != 0) {
            startJumpArc();
            return;
        }
        if (player.guardActive != 0) {
            enterAirState();
            return;
        }
        if (consumeFlag() != 0) {
            startFall();
        } else {
            moveStep();
        }
    }

    private void stepRun() {
        FighterState player = this.player;
        switch (player.moveState) {
            case 0: {
                stepSequence();
                if (pauseFlag != 0) {
                    resetAttack();
                    return;
                }
                if (player.targetFacing != player.facing) {
                    startTurn();
                    return;
                }
                byte userInput = pollInput();
                if (userInput != 0) {
                    startSequence(userInput);
                    return;
                }
                // In guard stance only a pending move or guard can start here. Jumps and the
                // fallback move need the normal stance.
                if (player.guardStance != 0) {
                    if (player.movePending != 0) {
                        startQueuedAttack(1);
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    }
                } else {
                    if (player.movePending != 0) {
                        startQueuedAttack(0);
                        return;
                    }
                    if (player.jumpPending != 0) {
                        startJumpArc();
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    } else {
                        startRising();
                    }
                }
                return;
            }
            case 1: {
                stepSequence();
                if (pauseFlag != 0) {
                    resetAttack();
                    return;
                }
                if (player.targetFacing != player.facing) {
                    startTurn();
                    return;
                }
                byte userInput = pollInput();
                if (userInput != 0) {
                    startSequence(userInput);
                    return;
                }
                if (player.guardStance != 0) {
                    if (player.movePending != 0) {
                        startQueuedAttack(1);
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    } else {
                        resumeCrouch();
                    }
                } else {
                    if (player.movePending != 0) {
                        startQueuedAttack(0);
                        return;
                    }
                    if (player.jumpPending != 0) {
                        startJumpArc();
                    } else if (player.guardActive != 0) {
                        enterAirState();
                    } else if (player.frameCode < 0) {
                        enterStandAndStep();
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    private void stepAir() {
        FighterState player = this.player;
        switch (player.moveState) {
            case 0:
                liftOff();
                return;
            case 1: {
                if (player.jumpAttack != 0) {
                    // Against an opponent below altitude 56 any of three limits triggers the
                    // attack. Higher up only jumpRangeLimit counts.
                    if ((highWord(player.opponent.posY) & 0xFFFF) < 56) {
                        if ((player.jumpDistanceLimit & 0xFFFF) < (player.horizontalGap & 0xFFFF) || (player.homeX & 0xFFFF) < (player.verticalDistance & 0xFFFF) || (player.velocityY >= 0 && (player.homeY & 0xFFFF) > (highWord(player.posY) & 0xFFFF))) {
                            checkTrigger();
                            return;
                        }
                    } else if ((player.jumpRangeLimit & 0xFFFF) < (player.horizontalGap & 0xFFFF)) {
                        checkTrigger();
                        return;
                    }
                    int delta = getStepDelta();
                    // The sign of the character's step delta picks between going idle and the
                    // mirrored landing in phase 4.
                    if (delta < 0) {
                        enterIdle3();
                    } else {
                        player.mirrorMode = 1;
                        player.landing = 1;
                        player.moveState = 4;
                        checkInput();
                    }
                } else {
                    checkInput();
                }
                return;
            }
            case 2: {
                if (pauseFlag != 0) {
                    resetAttack();
                    return;
                }
                if (player.targetFacing != player.facing) {
                    startTurn();
                    return;
                }
                if (player.guardStance != 0) {
                    byte userInput = pollInput();
                    if (userInput != 0) {
                        startSequence(userInput);
                        return;
                    }
                    player.idleTicks = 0;
                    if (player.movePending != 0) {
                        startQueuedAttack(1);
                        return;
                    }
                    if (player.guardActive != 0) {
                        enterAirState();
                        return;
                    } else {
                        startNormalMove();
                        return;
                    }
                } else {
                    byte userInput = pollInput();
                    if (userInput != 0) {
                        startSequence(userInput);
                        return;
                    }
                    if (player.movePending != 0) {
                        startQueuedAttack(0);
                        return;
                    }
                    if (player.jumpPending != 0) {
                        startJumpArc();
                        return;
                    }
                    if (player.guardActive != 0) {
                        enterAirState();
                        return;
                    }
                    // Counts of 8 or more are cut to 7, so from there standing comes on the
                    // seventh call.
                    if (player.idleTicks >= 8) {
                        player.idleTicks = 7;
                    }
                    if (--player.idleTicks == 0) {
                        enterStandAndStep();
                        return;
                    }
                    return;
                }
            }
            case 3:
                updateTurnJump();
                return;
            case 4: {
                if (player.delay != 0) {
                    player.delay--;
                } else {
                    checkInput();
                }
                return;
            }
            default:
                return;
        }
    }

    byte getStepDelta() {
        // The looked-up value is cut to a byte, so only its low 8 bits keep their sign.
        return (byte) dispatchAirMove(player.characterId);
    }
    int elapsedTicks;
	FighterActor activeEffect;
	FighterState otherFighter;
	byte effectSlot;
	short shortState = 0;
	short shortParam = 0;
	byte hitSoundFlag = 0;
	byte[] byteBuffer;
	FrameAnimator[][] comboTables = new FrameAnimator[5][];
	int activeCount = 0;
	int pendingIndex = -1;
	int spanWidth;
	int spanHeight;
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
		FighterState fighter = player;
		if (fighter.characterId == 7 && fighter.jumpAttack != 0) {
			if (getStepDelta() < 0) {
				enterIdle3();
			} else {
				fighter.b85 = 1;
				fighter.b95 = 1;
				fighter.moveState = 4;
				checkInput();
			}
			return;
		}
		checkInput();
	}
	
	private void enterIdle3() {
		FighterState fighter = player;
		fighter.b85 = 1;
		fighter.b95 = 1;
		fighter.moveState = 0;
		fighter.stateSub2 = 0;

		if (fighter.hitStop == 0) {
			decelerate(player);
			stepSequence();
		}
	}
	
	private void checkInput() {
		FighterState fighter = player;
		
		if (fighter.b74 != 0)
			if (--fighter.b74 == 0)
				fighter.b130 = 1;
		
		decelerate(player);
		
		if (fighter.velocityY < 0) {
			if (checkGround() != 0) {
				fighter.b85 = 0;
				fighter.b95 = 0;
				fighter.moveState = 2;
				fighter.landTimer = 7;
				fighter.b81 = 0;
				fighter.walkRequest = 0;
				
				playHitSound(fighter, 47);
				loadFrame(5, 0);
				
				return;
			}
			
			if (fighter.wallJumpEnabled != 0) {
				if (fighter.attached ==0) {
					if (fighter.characterId == 5 || fighter.characterId == 11) {
						if (fighter.wallDelay != 0) {
							fighter.wallDelay--;
						} else {
							// The high word is compared unsigned, so negative shorts count as
							// 65535 or less and not as below 104.
							if ((highWord(fighter.posY) & 0xffff) >= 104) {
								if (fighter.velocityX != 0) {
									byte level;
									// When wallContact is zero, edgeTouch is used instead. A
									// level of zero skips the move, and otherwise level-1 is
									// stored.
									if ((level = fighter.wallContact) == 0)
										level = fighter.edgeTouch;
									if (level != 0) {
										fighter.facing = (byte)((level-1));
										fighter.frameDirty = 1;
										fighter.moveState = 3;
										fighter.actionTimer = 6;
										
										playHitSound(fighter, 47);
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
			case 1: return chooseAirMove();
			case 2: return chooseAirMove();
			case 3: return startKick();
			case 4: startStance(); break;
			case 5: return tryUseBoostAlt();
			case 6: return setupIdleState2();
			case 7: return setupAttackState();
			case 8: return stepBack();
			case 9: return tryFireball();
			case 10: updateStandbyAi(); break;
			case 11: return tryGuard();
		}
		
		return 0;
	}

	private void stepState() {
		FighterState fighter = player;
		
		switch (fighter.moveState) {
			case 0:
				stepSequence();
				
				if (pauseFlag != 0)
					resetAttack();
				else if (fighter.targetFacing != fighter.facing)
					startNormalMove();
				else if (fighter.guardStance != 0) {	
					// moveState is set to the next case before a move is chosen, so any handler
					// below may still overwrite it.
					fighter.moveState++;
					
					byte input;
					if ((input = pollInput()) != 0)
						startSequence((int)input);
					else if (fighter.movePending != 0)
						startQueuedAttack(1);
					else if (fighter.guardActive != 0)
						enterAirState();
					else if (fighter.frameCode < 0)
						enterCrouchAndStep();
					else {
						// Keep frameTimer across the frame change
						short savedTimer = fighter.frameTimer;
						
						loadFrame(7, fighter.frameCode & 0xff);
						
						fighter.frameTimer = savedTimer;
					}
				} else {
					if ((fighter.stateFlags & 0x2) == 0)
						enterStandAndStep();
					else
					{
						byte input;
						if ((input = pollInput()) != 0)
							startSequence((int)input);
						else if (fighter.movePending != 0)
							startQueuedAttack(0);
						else if (fighter.walkRequest != 0)
							startJumpArc();
						else if (fighter.guardActive != 0)
							enterAirState();
						else if (fighter.frameCode < 0)
							enterStandAndStep();
					}
				}
				break;
			case 1:
				stepSequence();
				
				if (pauseFlag != 0)
					resetAttack();
				else if (fighter.guardStance != 0) {
					byte input;
					if ((input = pollInput()) != 0)
						startSequence((int)input);
					else if (fighter.movePending != 0)
						startQueuedAttack(1);
					else if (fighter.guardActive != 0)
						enterAirState();
					else if (fighter.frameCode < 0)
						enterCrouchAndStep();
				} else {
					byte input;
					if ((input = pollInput()) != 0)
						startSequence((int)input);
					else if (fighter.movePending != 0)
						startQueuedAttack(0);
					else if (fighter.walkRequest != 0)
						startJumpArc();
					else if (fighter.guardActive != 0)
						enterAirState();
					else if (fighter.frameCode < 0)
						enterStandAndStep();
					else {
						// Returning to case 0 happens before the frame load, the reverse of the
						// path above.
						fighter.moveState = 0;
						// Same save and restore as in case 0, so that loadFrame does not change
						// frameTimer.
						short savedTimer = fighter.frameTimer;
						
						loadFrame(6, fighter.frameCode & 0xff);
						
						fighter.frameTimer = savedTimer;
					}	
				}
				break;
		}
	}
	
	private void stepMove() {
		FighterState fighter = player;
		
		switch (fighter.moveState) {
			case 0:
				if (pauseFlag != 0)
					resetAttack();
				else if (fighter.targetFacing != fighter.facing)
					startNormalMove();
				else {
					stepSequence();
					
					byte input;
					if ((input = pollInput()) != 0)
						startSequence((int)input);
					else if (fighter.guardActive != 0)
						if (fighter.b144 != 1) startTertiary((byte) 0);
						else  queueRetry((byte) 0);
					else startPrimary((byte) 2);
				}
				break;
			case 1:
				stepSequence();
				if (fighter.frameCode < 0)
					enterStandAndStep();
				else {
					byte input;
					if ((input = pollInput()) != 0)
						startSequence((int)input);
					else if (fighter.guardActive != 0)
						startPrimary((byte) 0);
					else if (fighter.b144 != 1) startTertiary((byte) 1);
					else queueRetry((byte) 0);
				}
				break;
			case 2: {
				stepSequence();
				byte input;
				if ((input = pollInput()) != 0)
					startSequence((int)input);
				else if (fighter.guardActive != 0)
					if (fighter.b144 != 1) queueRetry((byte) 1);
					else startSecondary((byte) 0);
				else startPrimary((byte) 2);
				break;
			}
			case 3:
				stepSequence();
				if (fighter.frameCode < 0)
					enterCrouchAndStep();
				else {
					byte input;
					if ((input = pollInput()) != 0)
						startSequence((int)input);
					else if (fighter.guardActive != 0)
						startPrimary((byte) 0);
					else if (fighter.b144 != 1)
						queueRetry((byte) 1);
					else startSecondary((byte) 1);
				}
				break;
			case 4:
				enterStandAndStep();
				break;
		}
	}
	
	private void startPrimary(byte which) {
		// which is 0 or 2 at the call sites, so which+1 stays within the four entries: 0 gives 0
		// and 0, 2 gives 1 and 1.
		final byte[] table = new byte[]{0, 0, 1, 1};
		if (player.b144 != 1)
			startTertiary(table[which]);
		else
			startSecondary(table[which+1]);
	}
	
	private void startSecondary(byte which) {
		final byte[] table = new byte[]{9, 10};
		
		FighterState fighter = player;
		// Secondary frames use moveState values 0 and 1, and tertiary frames use 2 and 3, which
		// are the cases handled in stepMove.
		fighter.moveState = (byte)(0+which);
		
		short savedTimer = fighter.frameTimer;
		
		loadFrame(table[which], fighter.frameCode & 0xff);
		
		fighter.frameTimer = savedTimer;
		
		queueRetry((byte) 0);
	}
	
	private void startTertiary(byte which) {
		final byte[] table = new byte[]{11, 12};
		
		FighterState fighter = player;
		fighter.moveState = (byte)(2+which);
		
		short savedTimer = fighter.frameTimer;
		
		loadFrame(table[which], fighter.frameCode & 0xff);
		
		fighter.frameTimer = savedTimer;
		
		queueRetry((byte) 1);
	}
	
	/**
	 * A non-zero side selects startQueuedAttack(1). Walking is only started when no throw is pending.
	 */
	private void queueRetry(byte side) {
		FighterState fighter = player;
		
		if (fighter.movePending != 0) {
			if (side != 0)
				startQueuedAttack(1);
			else
				startQueuedAttack(0);
		} else {
			if (fighter.walkRequest != 0)
				startJumpArc();
		}
	}
	
	private void runBeginPhase() {
		beginKind(player.characterId);
	}
	
	/**
	 * byteField132 picks the handler, and values outside 0 to 11 do nothing, here and in endKind.
	 */
	private void beginKind(byte kind) {
		switch (kind) {
			case 0: updateAi(); break;
			case 1: updateQueuedAttack(); break;
			case 2: updateQueuedAttack(); break;
			case 3: updateMoveState2(); break;
			case 4: updateAi(); break;
			case 5: updateMatchState(); break;
			case 6: updateSpecial3(); break;
			case 7: updateThrowState(); break;
			case 8: updateMode(); break;
			case 9: updateGuardStateAlt(); break;
			case 10: updateIdleAi2(); break;
			case 11: stepDispatch(); break;
		}
	}
	
	private void endKind(byte kind) {
		switch (kind) {
			case 0: updateSpecialAction(); break;
			case 1: finishAttack(); break;
			case 2: updateStance3(); break;
			case 3: updateRootState(); break;
			case 4: updateSpecialAction(); break;
			case 5: updateRetreat(); break;
			case 6: updateDownState(); break;
			case 7: updateGrabState(); break;
			case 8: updateChargeFlight(); break;
			case 9: updateSpecialMove(); break;
			case 10: stepStateAlt(); break;
			case 11: stepAction(); break;
		}
	}
	
	private FighterActor takeFreeSlot() {
		// Slot 1 is tried before slot 0, and every entry of effects must already be non-null.
		for (int i = 1; i >= 0; i--)
			if (effects[i].active == 0) {
				// takeFreeSlot lowers effectSlot and releaseEntity raises it again, so the two must
				// stay paired for each slot.
				effectSlot--;
				return effects[i];
			}
		
		return null;
	}
	
	private void releaseEntity(FighterActor e) {
		resetEntity(e);

		e.elapsed = 0;
		e.cooldown2 = 0;
		
		// The sprite id is handed to releaseSprite before it is set to -1.
		releaseSprite( ((FighterState)e).spriteId );

		((FighterState)e).spriteId = -1;
		
		effectSlot++;
	}
	
	private void resetEntity(FighterActor e) {
		e.stateSub2 = 0;
		e.moveFlags = 0;
		e.hitCount = 0;
		e.active = 0;
		e.stunTimer = 0;
		e.actorPhase = 0;
		e.guardFlag = 0;
		e.moveState = 0;
		e.linkIndex = 0;
		e.linkCount = 0;
		e.facing = 0;
		e.speed = 0;
		e.actorKind = 0;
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
		e.frame.rows = null;
	}
	
	private void tickEntity(FighterActor e) {
		// Only an effect whose active value is exactly 1 is checked against the other fighter.
		if (e.active - 1 == 0) {
			// Alternates between the two checks from tick to tick
			if ((elapsedTicks + (7 - effectSlot) & 0xff & 1) != 0)
				linkNeighbor(e);
			else
				fireNeighbor(e);
		}
	}
	
	private void linkNeighbor(FighterActor e) {
		FighterState enemy;
		byte[] ownBoxes, enemyBoxes;
		if (((ownBoxes = getFrameBoxes(e)) != null))
			if (((enemy = e.owner.opponent.actor) != null) && (enemy.active != 0))
				if (((enemyBoxes = getFrameBoxes(enemy)) != null)) {
					if (matchMove(e, enemy, ownBoxes, enemyBoxes) != 0) {
						enemy.health = -1;
						e.health = -1;
					}
				}
	} 
	
	private void fireNeighbor(FighterActor e) {
		FighterState owner = e.owner;
		FighterState enemy = owner.opponent;
		// The hit is only tried while the target is exactly active 1 and none of its own blocking
		// flags is set.
		if (enemy.active - 1 == 0 && jumpFlag == 0 && enemy.hitImmunity == 0 &&
			enemy.throwImmunity == 0 && enemy.downImmunity == 0)
			if (((owner.attackEnable != 0) || attackFlags == 0)) {
				byte[] moveData;
				if ((moveData = getAttackBox(e)) != null)
					if (tryAttackMoves(e, enemy, moveData) != 0) {
						// moveData must hold at least nine bytes, because index 8 is read here.
						enemy.hitSparkType = moveData[8];
						e.hitStop = 14;
						enemy.hitStop = 14;
						enemy.knockbackDir = e.facing;
						
						applyDamage(e, enemy, moveData, (byte)1);
						
						// A target whose health is now negative (knocked out) starts the 180-tick
						// cooldown.
						if (enemy.health < 0) {
							cooldown = 180;
						}
						
						// linkNeighbor marks both sides with -1, and a landed hit marks the
						// attacker with -2: updateEffect removes an effect whose health is negative.
						e.health = -2;
						
						spawnChild(e);
						
						if (enemy.blocking == 0)
							addScore((byte)dashSpeed, enemy.opponent.playerIndex);
					}
			}
	}
	
	private void applyEffect(FighterState enemy, byte[] moveData) {
        
        // Sound 114 replaces the move's own sound whenever hitSoundFlag is set or the target casts
        // a shadow.
        if (hitSoundFlag == 0 && enemy.blocking == 0) {
			playHitSound(enemy.opponent, moveData[6]&0xff);
        } else
			playHitSound(enemy.opponent, 114);
        
	}
	
	private void spawnChild(FighterActor e) {
		FighterActor child;
		if ((child = findFreeEffect()) != null) {
			initEffect(child, e.facing);
			linkPhase(e, child);
		}
	}
	
	private void linkPhase(FighterActor parent, FighterActor child) {
		switch (parent.actorKind) {
			// Kinds 1, 2 and 4 give the spawned effect range 5, and every other kind gives it
			// range 4.
			case 1: case 2: case 4:
				child.range = 5;
				break;
			default:
				child.range = 4;
				break;
		}
	}
	
	private void advanceTimer(FighterActor e) {
		// When the countdown runs out, the frame step is frame.b[2] if frameCode is negative
		// and 1 otherwise. The timers are then reloaded from the animator.
		if (--e.frameTimer == 0) {
			if (e.frameCode < 0)
				e.frame.advanceFrame(e.frame.b[2]);
			else
				e.frame.advanceFrame(1);
			
			e.frameTimer = e.frame.timer;
			e.frameCode = e.frame.code;
			e.frameIndex = e.frame.index;
			e.frameDirty = 1;
		}
	}
	
	private void checkRange(FighterActor e) {
		FighterState entity = e;
		short pos = highWord(entity.posX);
		// The window is 320 units wide and includes both ends. With animIndex2 at 100, positions
		// 100 through 420 stay alive.
		if (pos >= animIndex2 && pos <= animIndex2 + 320) {
			switch (entity.b23) {
				default: break;
			}
		} else
			e.alive = 0;
	}
	
	private void updateSlots() {
		for (effectSlot = 0; effectSlot < 2; effectSlot++) {
			if (effects[effectSlot].active != 0) {
				activeEffect = effects[effectSlot];
				switch (activeEffect.actorKind) {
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
		for (effectSlot = 0; effectSlot < 2; effectSlot++) {
			if (effects[effectSlot].active != 0) {
				FighterActor e = effects[effectSlot];
				
				// The owner's link to this effect is cleared before the effect itself is reset.
				e.owner.actor = null;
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
		switch (e.actorPhase) {
			case 0: setupEffect(kind); break;
			case 1: updateEffect(); break;
			case 2:
				// Phase 2 holds for removeDelay ticks, then drops the owner's link before moving on
				// to release.
				if (--e.removeDelay != 0)
					break;
				
				e.owner.actor = null;
				e.actorPhase++;
				break;
			case 3: releaseEntity(e); break;
		}
	} 
    FrameAnimator[][][] animations = new FrameAnimator[2][][]; 
    int attackCount;
    int bonusTime; 
    short[][][] frameLists; 
    int flagW; 
    int auxLimitX; 
    int auxLimitY; 
    int auxTotal;

    // Sets up the effect actor for the given effect type
    private void setupEffect(int type) {
        // Every table here has five rows indexed by type, so type must be 0..4.
        int[] speeds = {1024, 1024, 0, 1024, 1280};
        byte[][] boxTable = {{0, 0, 0, 0, 0, 0, 24, 19, 0, 0, 36, 17}, {0, 0, 0, 0, 2, 17, 24, 16},
                {0, 0, 0, 0, -34, 32, 40, 24, -29, 21, 28, 16}, {0, 0, 0, 0, 0, 0, 32, 17}, {0, 0, 0, 0, 0, 0, 16, 19}};
        byte[][] attackTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 12, 11, 1, 42, 3, 2, 2, 3, 10, 0, 0, 40, 11, 0,
                1, 42, 3, 0, 0, 0, 10, 0, 0, 15, 12, 11, 1, 42, 3, 2, 2, 3, 10, 0, 0, 15, 12, 11, 1, 42, 3, 2, 3, 5, 10,
                16, 0, 31, 12, 11, 1, 42, 3, 2, 2, 3, 10, 16, 0, 31, 12, 11, 1, 42, 3, 2, 2, 3, 10, 16, 0, 31, 12, 11,
                1, 42, 3, 2, 3, 5, 10},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 16, 12, 11, 12, 1, 62, 3, 2, 2, 3, 12, 24, 16, 12, 11, 12, 1,
                62, 3, 2, 2, 3, 12, 24, 16, 12, 11, 12, 1, 62, 3, 2, 3, 3, 12}, {0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 40, 11, 1, 42, 3, 0, 2, 3, 10, 0, 0, 13, 40, 11, 1, 42,
                3, 1, 2, 3, 10, 0, 0, 13, 40, 11, 1, 42, 3, 2, 3, 5, 10, 16, 0, 35, 40, 11, 1, 42, 3, 0, 2, 3, 10, 16,
                0, 35, 40, 11, 1, 42, 3, 1, 2, 3, 10, 16, 0, 35, 40, 11, 1, 42, 3, 2, 3, 5, 10},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 4, 20, 12, 13, 1, 42, 3, 2, 2, 3, 10, 10, 4, 20, 12, 13, 1, 42,
                3, 2, 2, 3, 10, 10, 4, 20, 12, 13, 1, 42, 3, 2, 2, 5, 10}};
        int[] imageIds = {6, 18, 18, 0, 15};
        String[] archives = {"img_bt_base.jar", "img_bt_base.jar", "img_bt_base.jar", "img_guile.jar", "img_bt_base.jar"};
        int[][] rects = {{0, 0, 35, 26, 35, 0, 27, 26, 0, 0, 35, 26},
                {0, 0, 25, 14, 28, 0, 27, 15, 28, 0, 27, 15, 28, 0, 27, 15, 0, 0, 25, 14, 0, 0, 25, 14, 28, 0, 27, 15,
                28, 0, 27, 15, 28, 0, 27, 15}, {0, 40, 50, 40},
                {190, 264, 42, 14, 190, 264, 42, 14, 190, 278, 42, 14, 190, 278, 42, 14},
                {0, 0, 24, 24, 24, 0, 18, 24, 0, 0, 24, 24}};
        int[][] startOffsets = {{56, 48}, {62, 27}, {72, 30}, {64, 42}, {80, 60}};
        int[][] origins = {{80, 30}, {90, 66}, {90, 0}, {80, 56}, {80, 50}};
        FighterActor actor = this.activeEffect;
        // Type 3 loads from its own archive through loadImageResource; the other types use sprite sets.
        if (type == 3) {
            actor.imageSet = (short) loadImageResource(imageIds[type], archives[type], 0, false);
        } else {
            actor.imageSet = (short) loadImage(imageIds[type]);
            if (type != 1) {
                actor.imageSet = (short) loadImage(imageIds[type]);
            } else {
                actor.imageSet = (short) loadImage(18);
            }
        }
        ((FighterState) actor).spriteId = (short) addSprite(actor.imageSet);
        actor.frameRects = rects[type];
        setSpriteFlags(((FighterState) actor).spriteId, 8192);
        spriteLayers[((FighterState) actor).spriteId] = 2;
        setSpriteScale(((FighterState) actor).spriteId, origins[type][0], origins[type][1]);
        // Flag 4 is set when bit 0 of facing is clear and cleared when it is set.
        if ((actor.facing & 1) != 0) {
            clearSpriteFlags(((FighterState) actor).spriteId, 4);
        } else {
            setSpriteFlags(((FighterState) actor).spriteId, 4);
        }
        // The sprite is parked at 1000,1000 until updateEffect sets its real position.
        setSpritePosition(((FighterState) actor).spriteId, 1000, 1000);
        actor.actorPhase++;
        actor.frameTimer = 0;
        actor.alive = 1;
        actor.targetSide = (byte) (actor.facing ^ 1);
        actor.health = 256;
        actor.drawMode = 1;
        // The horizontal start offset goes forward: added for nonzero facing, subtracted for
        // facing 0. The vertical offset is always added.
        if (actor.facing != 0) {
            actor.posX = addHigh16(actor.posX, startOffsets[type][0]);
        } else {
            actor.posX = subHigh16(actor.posX, startOffsets[type][0]);
        }
        actor.posY = addHigh16(actor.posY, startOffsets[type][1]);
        // Box tables hold 4 bytes per box
        int boxCount = boxTable[type].length / 4;
        actor.bodyBoxData = new byte[boxCount][4];
        actor.hurtBoxData = new byte[boxCount][4];
        actor.pushBoxData = new byte[boxCount][4];
        actor.guardBoxData = new byte[boxCount][4];
        actor.extraBoxData = new byte[boxCount][4];
        for (int box = 0; box < boxCount; box++) {
            for (int part = 0; part < 4; part++) {
                actor.bodyBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.hurtBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.pushBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.guardBoxData[box][part] = boxTable[type][box * 4 + part];
                actor.extraBoxData[box][part] = boxTable[type][box * 4 + part];
            }
        }
        // Attack tables hold 12 bytes per entry
        int attackCount = attackTable[type].length / 12;
        actor.attackData = new byte[attackCount][12];
        for (int entry = 0; entry < attackCount; entry++) {
            for (int part = 0; part < 12; part++) {
                actor.attackData[entry][part] = attackTable[type][entry * 12 + part];
            }
        }
        actor.workBuffer = new byte[32];
        actor.speedLimits = new short[4];
        actor.speedLimits[0] = (short) speeds[type];
        actor.speedLimits[2] = (short) -speeds[type];
        actor.bodyBoxes = actor.bodyBoxData;
        actor.hurtBoxes = actor.hurtBoxData;
        actor.pushBoxes = actor.pushBoxData;
        actor.guardBoxes = actor.guardBoxData;
        actor.attackBoxes = actor.attackData;
        actor.extraBoxes = actor.extraBoxData;
        // actor.owner must already be set, since its playerIndex picks the animation bank.
        startActorAnimation(actor, animations[actor.owner.playerIndex][0][actor.animIndex]);
        // Kind 4 with a nonzero variant gets a further 38 taken off posY after the start offset.
        if (actor.actorKind == 4 && actor.variant != 0) {
            actor.posY = subHigh16(actor.posY, 38);
        }
    }

    private void updateEffect() {
        FighterActor actor = this.activeEffect;
        advanceTimer(actor);
        // Removal starts once life is negative or alive is 0. A life of -1 also leaves a kind-32
        // object behind when one can be allocated.
        if (actor.health >= 0 && actor.alive != 0) {
            moveEffectActor((FighterState) actor);
            tickEntity(actor);
            checkRange(actor);
            int frame = actor.frame.index;
            // Kind 1 frames are numbered from 14, so 14 is removed before indexing frameRects,
            // which holds four ints per frame; rects[1] covers frames 14..22.
            if (actor.actorKind == 1) {
                frame -= 14;
            }
            setSpriteRect(((FighterState) actor).spriteId, actor.frameRects[frame * 4 + 0], actor.frameRects[frame * 4 + 1], actor.frameRects[frame * 4 + 2], actor.frameRects[frame * 4 + 3]);
            setSpritePosition(((FighterState) actor).spriteId, highWord(actor.posX), highWord(actor.posY));
        } else {
            FighterState spawned;
            if (actor.health == -1 && (spawned = findFreeEffect()) != null) {
                spawned.active = 1;
                spawned.animId = 32;
                spawned.posX = setHigh16(spawned.posX, highWord(actor.posX));
                spawned.posY = setHigh16(spawned.posY, highWord(actor.posY));
                spawned.facing = actor.facing;
                if (actor.facing != 0) {
                    // 524288 (8 << 16) is added in the facing direction.
                    spawned.posX += 524288;
                } else {
                    spawned.posX -= 524288;
                }
                if (actor.actorKind != 0 && actor.actorKind != 3) {
                    spawned.variant = 5;
                } else {
                    spawned.variant = 4;
                }
            }
            clearSpriteFlags(((FighterState) actor).spriteId, 2);
            if (actor.actorKind == 3) {
                // Kind 3 waits 30 ticks before removal; all other kinds wait 1.
                actor.removeDelay = 30;
            } else {
                actor.removeDelay = 1;
            }
            actor.actorPhase++;
        }
    }

    private void startActorAnimation(FighterActor actor, FrameAnimator anim) {
        actor.frame.setFrames(anim.rows, anim.b[1]);
        actor.frameTimer = actor.frame.timer;
        actor.frameCode = actor.frame.code;
        actor.frameIndex = actor.frame.index;
        actor.frameDirty = 1;
    }

    // Reads "st_<letter>.seq" and attaches its frame lists to the stage animators; -1 ends the data
    private void loadStageSequence(int stage) {
        // The name is "st_" plus the letter for stage + 97, so stage 0 reads "st_a.seq".
        byte[] data = readResource(new StringBuffer().append("st_").append((char) (stage + 97)).append(".seq").toString());
        int length;
        // Each record is a row byte and a count byte, followed by count triples: a column, an
        // index into frameLists, and the value passed to addFrame. A -1 where a record would
        // start ends the loop. For example, {2, 1, 5, 7, 3, -1} adds frameLists[7] with 3 to
        // frameSprites[2][5]. Bytes are signed, so an index above 127 reads as negative.
        for (int pos = 0; data[pos] != -1; pos += length) {
            length = data[pos + 1] * 3;
            pos += 2;
            for (int entry = 0; entry < length; entry += 3) {
                frameSprites[data[pos - 2]][data[pos + entry]].setFrames(frameLists[data[pos + entry + 1]], data[pos + entry + 2]);
            }
        }
        // The sequence buffer is only a local, so a collection is requested once parsing is done.
        System.gc();
    }

    private void loadStage() {
        loadFighterData(0);
        loadStageSequence(0);
    }

    private int tryBeginPrimaryAction() {
        FighterState fighter = this.player;
        // vars[5] is set to 5 even when the action cannot start. updateAction counts it down by
        // one per tick once cpuWait is 0.
        fighter.vars[5] = 5;
        if (readButtonMask() == 0) {
            return 0;
        }
        fighter.cpuAction = 0;
        chooseAttack();
        // Returns 1 when the alt action was chosen or in combo mode, and 0 when a primary
        // animation was started.
        return beginPrimaryOrAltAction();
    }

    private int tryBeginSecondaryAction() {
        FighterState fighter = this.player;
        fighter.vars[5] = 5;
        if (readButtonMask() == 0) {
            return 0;
        }
        fighter.cpuAction = 1;
        chooseAttack();
        return beginSecondaryAnimation();
    }

    private int tryBeginSpecialAction() {
        FighterState fighter = this.player;
        fighter.vars[5] = 5;
        if (readButtonMask() == 0) {
            return 0;
        }
        chooseAttack();
        fighter.vars[5] = 0;
        int anim;
        if (fighter.power == 0) {
            fighter.level = 0;
            anim = 36;
        } else {
            fighter.level = 1;
            anim = 37;
        }
        // variant is level * 2 + 1, which gives 1 at level 0 and 3 at level 1.
        int variant = fighter.level * 2;
        variant++;
        fighter.animVariant = (byte) variant;
        loadFrame(anim, variant);
        // level is 0 or 1 here, so the effect is 37 or 38.
        playHitSound((FighterState) null, 37 + (fighter.level & 0xff & 3));
        return 1;
    }

    private void updateAction() {
        FighterState fighter = this.player;
        // While cpuWait is nonzero the whole tick goes to counting it down; neither vars[5] nor
        // the action advances.
        if (fighter.cpuWait != 0) {
            fighter.cpuWait--;
        } else {
            if (fighter.vars[5] != 0) {
                fighter.vars[5]--;
            }
            switch (fighter.cpuAction) {
                case 0:
                    updatePrimaryAction();
                    return;
                case 1:
                    updateSecondaryAction();
                    return;
                case 2:
                    startStateAnimation(0);
                    return;
                case 3:
                    updateAltAction();
                    return;
                default:
                    break;
            }
        }
    }

    private void updateHitZones() {
        short[] zoneA = {2, 2, 4, 112};
        short[] zoneB = {2, 2, 8, 896};
        short[] zoneC = {4, 4, 2, 112};
        byte[] pattern = {10, 8, 8, 11, 8, 8, 9, 8, 9, 8, 8, 10, 8, 8, 11, 13, 8, 15, 9, 8, 10, 12, 8, 8, 11, 8, 9, 8, 14,
                12, 8, 10};
        FighterState fighter = this.player;
        if (fighter.lockTimer != 0) {
            return;
        }
        // bonusTime and attackCount change between the three checks, so reordering the checks
        // changes which values are current during each one.
        bonusTime = 1;
        attackCount = 2;
        stateWaitInput(zoneB, pattern, fighter.inputTrackers[1], fighter.vars[9]);
        if (fighter.inputTrackers[1][2] != 0) {
            fighter.vars[3] = 1;
            enterRecovery(fighter.inputTrackers[1], fighter.vars[9]);
        }
        bonusTime = 0;
        attackCount = 4;
        stateWaitInput(zoneC, pattern, fighter.inputTrackers[2], fighter.vars[10]);
        if (fighter.inputTrackers[2][2] != 0) {
            fighter.vars[3] = 2;
            enterRecovery(fighter.inputTrackers[2], fighter.vars[10]);
        }
        bonusTime = 0;
        attackCount = 0;
        stateWaitInput(zoneA, pattern, fighter.inputTrackers[0], fighter.vars[11]);
        // Zone 0 is applied only while the fighter has no projectile out. Zones are checked in the
        // order 1, 2, 0, so vars[3] ends up naming the last zone applied. updateSpecialAction
        // reads it in combo mode.
        if (fighter.inputTrackers[0][2] != 0 && fighter.actor == null) {
            fighter.vars[3] = 0;
            enterRecovery(fighter.inputTrackers[0], fighter.vars[11]);
        }
        // Only zone 0's flag is cleared here; zones 1 and 2 keep theirs.
        fighter.inputTrackers[0][2] = 0;
    }

    private void updateSpecialAction() {
        FighterState fighter = this.player;
        int moveType;
        // In combo mode the move comes from vars[3], the hit zone last applied; otherwise it comes
        // from power. Any value other than 0 or 1 selects the arc move.
        if (fighter.comboMode != 0) {
            moveType = fighter.vars[3];
        } else {
            moveType = fighter.power;
        }
        // cpuWait pauses a special move only in combo mode.
        if (fighter.comboMode != 0 && fighter.cpuWait != 0) {
            fighter.cpuWait--;
            return;
        }
        // Each move ends standing (enterStandIdle), as fighter 9's specials do, whatever comboMode
        // says; endMove is the knocked-out fighter's end.
        if (moveType == 0) {
            switch (fighter.cpuStep) {
                case 0:
                    startProjectileMove();
                    break;
                case 1:
                    updateProjectileMove();
                    break;
                case 2:
                    if (tickHoldTimer() == 0) {
                        enterStandIdle();
                    }
                    break;
                default:
                    break;
            }
        } else if (moveType == 1) {
            switch (fighter.cpuStep) {
                case 0:
                    startLeapMove();
                    break;
                case 1:
                    updateLeapMove();
                    break;
                case 2:
                    enterStandIdle();
                    break;
                default:
                    break;
            }
        } else {
            switch (fighter.cpuStep) {
                case 0:
                    startArcMove();
                    break;
                case 1:
                    updateArcMove();
                    break;
                case 2:
                    enterStandIdle();
                    break;
                default:
                    break;
            }
        }
    }

    // Moves the player by its velocity, applies gravity and returns the new vertical speed
    int advanceJump() {
        FighterState fighter = this.player;
        fighter.posX += fighter.vars[12];
        fighter.posY += fighter.vars[14];
        return fighter.vars[14] += fighter.vars[15];
    }

    private void startProjectileMove() {
        FighterState fighter = this.player;
        fighter.cpuStep++;
        SoundManager.playEffect(1, 14, 0);
        fighter.level = 1;
        loadFrame(38, fighter.level);
    }

    private void updateProjectileMove() {
        FighterState fighter = this.player;
        if (fighter.frameCode >= 0) {
            stepSequence();
            return;
        }
        fighter.cpuStep++;
        FighterActor shot;
        // The shot spawns on the first tick frameCode turns negative. cpuStep still advances and
        // setCooldown still runs when no actor is free, and actor is then left
        // unchanged.
        if ((shot = takeFreeSlot()) != null) {
            shot.active = 1;
            shot.actorKind = 0;
            shot.posX = setHigh16(shot.posX, highWord(fighter.posX));
            shot.posY = setHigh16(shot.posY, highWord(fighter.posY));
            shot.facing = fighter.facing;
            shot.animIndex = (byte) fighter.level;
            shot.owner = fighter;
            fighter.actor = shot;
        }
        setCooldown();
        stepSequence();
    }

    private int tickHoldTimer() {
        FighterState fighter = this.player;
        // Returns 0 on the call where the decrement reaches exactly 0, without advancing the
        // animation. A timer of 1 ends on the first call.
        fighter.holdTimer--;
        if (fighter.holdTimer == 0) {
            return 0;
        }
        stepSequence();
        return 1;
    }

    private void startArcMove() {
        FighterState fighter = this.player;
        fighter.cpuStep++;
        // 393216 is 6 << 16 and drops by 32768 (0.5 << 16) per tick, reaching 0 after 12 ticks.
        // The vertical speed 458752 (7 << 16) drops by 24576 per tick. subStep 1 keeps moving
        // horizontally until highWord of the horizontal speed goes negative.
        fighter.vars[12] = 393216;
        fighter.vars[13] = -32768;
        fighter.vars[14] = 458752;
        fighter.vars[15] = -24576;
        SoundManager.playEffect(1, 15, 0);
        fighter.level = 1;
        loadFrame(39, fighter.level);
    }

    private void updateArcMove() {
        FighterState fighter = this.player;
        switch (fighter.subStep) {
            case 0:
                // The fighter leaves the ground on the tick the low byte of frameCode is 0.
                if ((fighter.frameCode & 0xff) == 0) {
                    fighter.subStep++;
                    fighter.airborne = 1;
                }
                stepSequence();
                return;
            case 1:
                if (highWord(fighter.vars[12]) >= 0) {
                    fighter.posY += fighter.vars[14];
                    fighter.vars[14] += fighter.vars[15];
                    if (fighter.facing != 0) {
                        fighter.posX += fighter.vars[12];
                    } else {
                        fighter.posX -= fighter.vars[12];
                    }
                    fighter.vars[12] += fighter.vars[13];
                    stepSequence();
                } else {
                    fighter.subStep++;
                    stepSequence();
                }
                return;
            case 2:
                fighter.posY += fighter.vars[14];
                // Landing is tested only once the vertical speed after gravity is negative, so the
                // rising half of the arc can never end the jump.
                if ((fighter.vars[14] += fighter.vars[15]) < 0 && checkGround() != 0) {
                    fighter.subStep++;
                    fighter.airborne = 0;
                    playHitSound(fighter, 47);
                    stepSequence();
                    return;
                }
                // Until landing, the animation is held while the low byte of frameCode is nonzero.
                if ((fighter.frameCode & 0xff) != 0) {
                    return;
                }
                stepSequence();
                return;
            case 3:
                // Bit 0x8000 of frameCode ends the landing animation, and step moves on to 2,
                // which ends the move or the chain.
                if ((fighter.frameCode & 0x8000) == 0) {
                    stepSequence();
                } else {
                    fighter.cpuStep++;
                    fighter.subStep = 0;
                }
                return;
            default:
                return;
        }
    }

    private void startLeapMove() {
        FighterState fighter = this.player;
        fighter.cpuStep++;
        fighter.subStep = 0;
        // Turns the fighter toward the stick: nonzero facing flips on a negative stickX, facing 0
        // flips on a positive one. Only the low byte of vars[8] is tested here, while the checks
        // below use the whole int.
        if ((byte) fighter.vars[8] != 0 && fighter.stickX != 0) {
            if (fighter.facing != 0) {
                if (fighter.stickX < 0) {
                    fighter.facing ^= 1;
                }
            } else if (fighter.stickX >= 0) {
                fighter.facing ^= 1;
            }
        }
        fighter.level = 1;
        // level was just set to 1, so vars[4] is 3, or 2 when vars[8] is nonzero. It counts
        // negative animation events in subStep 1.
        fighter.vars[4] = fighter.level + 2;
        if (fighter.vars[8] != 0 && fighter.level != 0) {
            fighter.vars[4]--;
        }
        fighter.vars[12] = 196608;
        if (fighter.facing == 0) {
            fighter.vars[12] = -fighter.vars[12];
        }
        // When the low byte of vars[8] is set, the launch velocity and animation are skipped and
        // subStep 0 runs on this same tick.
        if ((byte) fighter.vars[8] != 0) {
            updateLeapMove();
            return;
        }
        // With a vertical speed of 262144 and gravity of -24576, advanceJump first returns 237568.
        // It turns negative on the eleventh call (262144 - 11 * 24576 = -8192), which ends subStep
        // 0 of the plain leap.
        fighter.vars[14] = 262144;
        fighter.vars[15] = -24576;
        fighter.airborne = 1;
        loadFrame(40, 0);
    }

    private void updateLeapMove() {
        FighterState fighter = this.player;
        switch (fighter.subStep) {
            case 0:
                playHitSound(fighter, 60);
                if (fighter.vars[8] == 0 && advanceJump() >= 0) {
                    stepSequence();
                    return;
                }
                fighter.subStep++;
                if (fighter.vars[8] == 0) {
                    loadFrame(40, fighter.level + 2);
                } else {
                    loadFrame(40, fighter.level + 5);
                }
                stepSequence();
                return;
            case 1:
                // vars[4] drops only on ticks where frameCode is negative. Starting from 3, the
                // fourth such tick moves on to the landing phase.
                if (fighter.frameCode < 0 && --fighter.vars[4] < 0) {
                    fighter.subStep++;
                    if (fighter.vars[8] == 0) {
                        loadFrame(40, 1);
                    } else {
                        fighter.vars[14] = 0;
                        fighter.vars[15] = -24576;
                        loadFrame(40, 8);
                    }
                }
                fighter.posX += fighter.vars[12];
                stepSequence();
                return;
            case 2:
                {
                    // There are 16 entries, and masking with 0xf keeps the index in 0..15 even
                    // when nextInt() is negative.
                    byte[] recoveryTimes = {1, 5, 5, 5, 10, 10, 10, 10, 15, 15, 15, 15, 20, 20, 20, 30};
                    FighterState mover = this.player;
                    advanceJump();
                    if (checkGround() == 0) {
                        stepSequence();
                        return;
                    }
                    mover.cpuStep++;
                    mover.subStep = 0;
                    mover.airborne = 0;
                    mover.recoveryTime = recoveryTimes[random.nextInt() & 0xf];
                    if (mover.comboMode != 0) {
                        onLeapLanded();
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    private int beginPrimaryOrAltAction() {
        FighterState fighter = this.player;
        if (checkStanceChange() == 0) {
            return beginPrimaryAnimation();
        }
        fighter.cpuAction = 3;
        fighter.vars[5] = 0;
        fighter.animVariant = fighter.power;
        return 1;
    }

    private void updatePrimaryAction() {
        FighterState fighter = this.player;
        switch (fighter.cpuStep) {
            case 0:
                playHitSound((FighterState) null, 37 + (fighter.level & 3));
                if (fighter.power != 0) {
                    startStateAnimation(33);
                } else {
                    startStateAnimation(32);
                }
                return;
            case 1:
                // While frameCode is non-negative, new input can restart the action or follow up;
                // a negative event ends the chain.
                if (fighter.frameCode >= 0) {
                    if (canChainAttack() != 0) {
                        if (chooseAttackState() == 0) {
                            beginPrimaryAnimation();
                            // step goes back to 0 so that case 0 restarts the state animation on
                            // the next tick.
                            fighter.cpuStep = 0;
                            break;
                        }
                        runAttackState();
                    }
                    break;
                }
                enterStandIdle();
                break;
            default:
                break;
        }
        // Every path except case 0 advances the animation once per tick.
        stepSequence();
    }

    private int beginPrimaryAnimation() {
        FighterState fighter = this.player;
        if (fighter.comboMode == 0) {
            playHitSound((FighterState) null, 37 + (fighter.level & 3));
        }
        int anim;
        if (fighter.power != 0) {
            fighter.animVariant = 5;
            anim = 33;
        } else {
            fighter.animVariant = 1;
            anim = 32;
        }
        // In combo mode only the action type is set and no animation starts; the caller sees 1.
        if (fighter.comboMode != 0) {
            fighter.cpuAction = 0;
            return 1;
        }
        fighter.cpuStep++;
        loadFrame(anim, fighter.animVariant);
        return 0;
    }

    private void updateSecondaryAction() {
        FighterState fighter = this.player;
        switch (fighter.cpuStep) {
            case 0:
                playHitSound((FighterState) null, 37 + (fighter.level & 3));
                if (fighter.power == 0) {
                    startStateAnimation(34);
                } else {
                    startStateAnimation(35);
                }
                return;
            case 1:
                if (fighter.frameCode >= 0) {
                    if (canChainAttack() != 0) {
                        if (chooseAttackState() == 0) {
                            beginSecondaryAnimation();
                            fighter.cpuStep = 0;
                            break;
                        }
                        runAttackState();
                    }
                    break;
                }
                enterCrouchIdle();
                break;
            default:
                break;
        }
        stepSequence();
    }

    private int beginSecondaryAnimation() {
        FighterState fighter = this.player;
        // Level becomes 2 only with power; otherwise the current level is kept as the variant.
        // Always returns 1.
        if (fighter.power != 0) {
            fighter.level = 2;
        }
        fighter.animVariant = (byte) (fighter.level & 0xff);
        return 1;
    }

    private void startStateAnimation(int anim) {
        FighterState fighter = this.player;
        fighter.cpuStep++;
        loadFrame(anim, fighter.animVariant);
    }

    private void updateAltAction() {
        FighterState fighter = this.player;
        if (fighter.altMode == 0) {
            switch (fighter.cpuStep) {
                case 0:
                    fighter.cpuStep++;
                    loadFrame(42, fighter.animVariant);
                    return;
                case 1:
                    stepStandingThrow();
                    return;
                default:
                    break;
            }
        } else {
            startLeapThrow();
        }
    }
    int state = 0;
    int step = 0;
    int offset = 0;
    byte option;
    int total;
    int amount;
    int limit;
    short code;
    short result;
    int position;
    byte status;
    byte kind;
    byte slot;
    byte target;
    byte source;
    Random rand = new Random();
    int size;
    int extent;
    int start;
    int end;
    int duration;
    byte direction;
    short left = 0;
    short top = 0;
    short right = 0;
    short bottom = 0;
    byte[][][] byteTables;
    byte selected = 0;
    short[][][] poseTables;
    short[][][] motionTables;
    FrameAnimator[] frameSets;
    FrameAnimator[] attackFrameRow;
    byte[][] columnData;
    int tick = 0;
    int base;
    int bound;
    int peak;
    short[] lastInputs = new short[2];
    byte toggle;
    byte marker;
    byte signal;
    int upper;
    int lower;
    int middle;
    int score;

    private void stepStandingThrow() {

        FighterState fs = this.player;
        switch (fs.actionSubStep) {
            case 0:
                if ((fs.frameCode & 0xFF) != 0) {
                    // The attack state is aimed at the other side (facing ^ 1); stepSequence runs
                    // every frame of phase 0 either way.
                    this.setAttackState(0, fs.facing ^ 1, 13);
                    fs.actionSubStep++;
                }
                stepSequence();
                break;
            case 1:
                if (fs.specialFlag != 0)
                    turnAndGuard();
                else
                    turnAndStand();
                break;
        }
    }

    private void startLeapThrow() {

        FighterState fs = this.player;
        switch (fs.cpuStep) {
            case 0:
                fs.cpuStep++;
                // The sign of vars[12] follows facing: positive for facing 0, negated
                // otherwise.
                fs.vars[12] = 0x48000;
                if (fs.facing != 0)
                    fs.vars[12] = -fs.vars[12];
                fs.vars[14] = 0x20000;
                fs.vars[15] = -8192;
                this.loadFrame(0x2A, fs.gravityDir);
                return;
            case 1:
                if (fs.specialFlag != 0)
                    stepLeapThrow();
                else
                    stepStandingOrLeapThrow();
                break;
        }
    }

    private void stepLeapThrow() {

        FighterState fs = this.player;
        switch (fs.actionSubStep) {
            case 0:
                if ((fs.frameCode & 0xFF) == 0)
                    fs.actionSubStep++;
                stepSequence();
                break;
            case 1:
                if (this.advanceJump() < 0)
                    this.checkGround();
                if ((fs.frameCode & 0xFF) != 0) {
                    this.setAttackState(0, fs.facing ^ 1, 13);
                    fs.actionSubStep++;
                    stepSequence();
                } else {
                    stepSequence();
                }
                break;
            case 2:
                // Phase 2 advances only when applyVelocity is negative and checkGround returns
                // nonzero; runState is not called in this phase.
                if (this.advanceJump() >= 0)
                    break;
                if (this.checkGround() == 0)
                    break;
                fs.actionSubStep++;
                break;
            case 3:
                if (fs.specialFlag != 0)
                    turnAndGuard();
                else
                    turnAndStand();
                break;
        }
    }

    private void turnAndGuard() {

        FighterState fs = this.player;
        if (fs.frameCode < 0) {
            // turnFacing is kept equal to the new side before guarding.
            fs.facing ^= 1;
            fs.turnFacing = fs.facing;

            this.returnToStand();
        } else {
            this.stepSequence();
        }
    }

    // Steps through a command input: inputState[0] is the step, [1] the time left, [2] the match flag.
    private void stateWaitInput(
            short[] btnMask,
            byte[] inputHashTable,
            byte[] inputState,
            int inputHash) {

        FighterState fs = this.player;
        int[] throwBits = { 0x1000, 0x4000, 0x2000 };
        int throwIdx;
        for (throwIdx = 2; throwIdx >= 0; throwIdx--) {
            // The three arrays in fs.inputTrackers are matched by reference, so inputState must
            // be one of them; if none matches, throwIdx ends at -1 and throwBits[throwIdx] throws
            // ArrayIndexOutOfBoundsException.
            if (inputState == fs.inputTrackers[throwIdx])
                break;
        }

        // A press of the throw bit paired with this slot (slot 0 uses 0x1000, 1 uses 0x4000, 2
        // uses 0x2000) completes the match at once and skips the steps, but only when
        // checkCanAct() returns 0 and vars[5] is nonzero.
        if ((fs.pressedKeys & throwBits[throwIdx]) != 0 && this.checkCanAct() == 0 && fs.vars[5] != 0) {
            fs.waitInputFlag = 1;
            inputState[2] = 1;
            fs.attackLevel = 1;
            return;
        }

        switch (inputState[0]) {
            case 0:
                this.matchFirstDirection(btnMask, inputHashTable, inputState, inputHash);
                break;
            case 1:
                this.matchSecondDirection(btnMask, inputHashTable, inputState, inputHash);
                break;
            case 2:
                this.matchThirdDirection(btnMask, inputHashTable, inputState, inputHash);
                break;
            case 3:
                this.matchButton(btnMask, inputHashTable, inputState, inputHash);
                break;
        }
    }

    private void matchFirstDirection(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {

        if ((this.player.stickDir & 0xF) != btnMask[0]) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else {
            inputState[0]++;
            this.rollDelay(inputHashTable, inputState);
        }
    }

    private void matchSecondDirection(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {

        FighterState fs = this.player;
        // The window is pre-decremented once per call, so a window of 1 expires on the very next
        // call; expiry returns to step 0 and clears the match flag.
        if (--inputState[1] == 0) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else {
            if ((fs.stickDir & 0xF) != btnMask[1])
                return;
            inputState[0]++;
            this.rollDelay(inputHashTable, inputState);
        }
    }

    private void matchThirdDirection(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {
        int tmp = 0;
        FighterState fs = this.player;
        if (--inputState[1] == 0) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else {
            if ((fs.stickDir & 0xF) != btnMask[2])
                return;
            short combined;
            // Bits in pressedKeys are tried before bits in keysBuffered; the first nonzero overlap
            // with btnMask[3] is passed on as the pressed set.
            if ((combined = (short) (btnMask[3] & 0xFFFF & fs.pressedKeys)) != 0) {
                handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
            } else if ((combined = (short) (btnMask[3] & 0xFFFF & fs.keysBuffered)) != 0) {
                handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
            } else {
                // No button yet: step 3 keeps waiting for a btnMask[3] button within 12 frames,
                // without checking the direction again.
                inputState[0]++;
                inputState[1] = 12;
            }
        }
    }

    private void matchButton(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash) {
        int tmp = 0;
        FighterState fs = this.player;
        short combined;
        if (--inputState[1] == 0) {
            inputState[0] = 0;
            inputState[2] = 0;
        } else if ((combined = (short) (btnMask[3] & 0xFFFF & fs.pressedKeys)) != 0) {
            handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
        } else if ((combined = (short) (btnMask[3] & 0xFFFF & fs.keysBuffered)) != 0) {
            handleButtonMatch(btnMask, inputHashTable, inputState, inputHash, combined);
        }
    }

    private void handleButtonMatch(short[] btnMask, byte[] inputHashTable, byte[] inputState, int inputHash, short combined) {
        short[] moveLengths = { 0, 2, 4 };
        FighterState fs = this.player;
        this.markButton(inputState, inputHash, combined);
        if (this.checkCanAct() == 0 && fs.vars[5] != 0) {
            this.chooseAttack();

            // fs.attackLevel is read after chooseAttack, so it reflects the move just chosen and must
            // be 0..2. The match is dropped unless more frames remain than the move needs; with
            // attackLevel 2, inputState[1] must be at least 5.
            if (moveLengths[fs.attackLevel] >= inputState[1]) {
                inputState[0] = 0;
                inputState[2] = 0;
                return;
            }
            inputState[2] = 1;
        }
    }

    private void markButton(byte[] inputState, int inputHash, short combined) {
        // inputHash is an index into fs.vars; inputState and combined are not used here.
        this.player.vars[inputHash] = 1;
    }

    private void rollDelay(byte[] inputHashTable, byte[] inputState) {

        FighterState fs = this.player;
        // rand.nextInt() & 0x1F is 0..31, so inputHashTable needs at least 32 entries; the window
        // is that entry plus 3, so an entry of 5 gives 8 frames for the next step.
        inputState[1] = (byte) (inputHashTable[rand.nextInt() & 0x1F] + 3);
    }

    private void enterRecovery(byte[] inputState, int inputHash) {

        FighterState fs = this.player;
        fs.state = 6;
        fs.attackLevel = 1;

        this.resetSequence(inputState);
    }

    private void resetSequence(byte[] inputState) {

        FighterState fs = this.player;
        fs.actionSubStep = 0;
        fs.cpuStep = 0;
        // Any nonzero vars[5] keeps updateInputState from reinitialising its counters, and
        // stateWaitInput needs it nonzero to accept a match.
        fs.vars[5] = 5;
        inputState[2] = 0;
        fs.waitInputFlag = 1;

        this.countHit();
    }

    private int readButtonMask() {

        FighterState fs = this.player;
        // checkStanceChange reads this.comboCount, so this call must come first to load it from
        // fs.comboCount2.
        this.comboCount = fs.heldKeys;
        return fs.pressedKeys & 0x3F0;
    }

    private int checkStanceChange() {

        FighterState fs = this.player;
        // In modeFlag 0 a fighter already in combatState 1 never changes stance here.
        if (fs.modeFlag == 0 && fs.combatState == 1)
            return 0;
        // Keeps only bits 2 and 3 of this.comboCount, in place; with neither set there is no
        // stance change.
        if ((this.comboCount &= 0xC) == 0)
            return 0;

        // Same box values as checkThrowTrigger sets before its own tryThrow call.
        fs.boxX = -24;
        fs.boxY = 53;
        fs.boxWidth = 24;
        fs.boxHeight = 16;
        if (this.tryThrow((byte) 0) == 0)
            return 0;

        // Bit 2 of comboCount2 picks side 1, otherwise side 0.
        if ((fs.heldKeys & 4) != 0)
            fs.facing = 1;
        else
            fs.facing = 0;

        // combatState follows modeFlag: 0 for modeFlag 0, 1 otherwise.
        if (fs.modeFlag == 0)
            fs.combatState = 0;
        else
            fs.combatState = 1;
        return 1;
    }

    private int canChainAttack() {
        int tmp = 0;
        short[] buttonBits = { 1 << 4, 1 << 5, 1 << 6,
                1 << 7, 1 << 8, 1 << 9 };

        FighterState fs = this.player;
        if ((fs.frameCode & 0xFF) == 0)
            return 0;
        if (fs.frame.b[7] != 0)
            return 0;

        // attackLevel must be 0..2; a nonzero combatState shifts the index by 3, so attackLevel 1 with
        // combatState set tests bit 8 (0x100) of pressedKeys.
        byte idx = fs.attackLevel;
        if (fs.combatState != 0)
            idx += 3;

        if ((buttonBits[idx] & 0xFFFF & fs.pressedKeys) != 0)
            return 1;
        return 0;
    }

    private void setCooldown() {

        FighterState fs = this.player;
        fs.holdTimer = 40;
    }

    private void updateAi() {

        FighterState fs = this.player;
        // While aiDelay counts down, only vars[16] is forced to 1 and no state logic runs.
        if (fs.aiDelay != 0) {
            fs.aiDelay--;
            fs.vars[16] = 1;
            return;
        }

        // canEnterSpecial may set aiType to 4 itself; checkThrowTrigger runs only when it
        // returns 0 and may set aiType to 3 before the switch below reads it.
        if (fs.cpuStep == 0 && this.canEnterSpecial() == 0) {
            this.checkThrowTrigger();
        }

        // A fighter with a target always takes updateSpecialAction, whatever aiType is.
        if (fs.aiHasTarget != 0) {

            this.updateSpecialAction();
            return;
        }

        // aiType 2 has no case and does nothing here.
        switch (fs.aiType) {
            case 0:
                this.updatePunch();
                break;
            case 1:
                this.updateDefense();
                break;
            case 3:
                this.runThrow();
                break;
            case 4:
                this.updateSpecialAction();
                break;
        }
    }

    private void updatePunch() {

        FighterState fs = this.player;
        if (fs.cpuStep == 0) {

            this.beginPrimaryAnimation();
        } else if ((fs.frameCode & 0x8000) != 0) {
            this.enterStandIdle();
            return;
        } else if (this.tryThrowCheck() != 0) {
            this.runAttackState();
        }
        this.stepSequence();
    }

    private void updateDefense() {

        FighterState fs = this.player;
        if (fs.cpuStep == 0) {
            int frameId;
            if (fs.combatState == 0) {
                frameId = 0x22;
                fs.attackLevel = 0;
            } else {
                frameId = 0x23;
                fs.attackLevel = 2;
            }
            // gravityDir equals attackLevel here (0 or 2), and the sound id is 0x25 or 0x27.
            fs.gravityDir = fs.attackLevel;

            this.playHitSound(null, 0x25 + (fs.attackLevel & 3));
            this.loadFrame(frameId, fs.gravityDir);
            fs.cpuStep++;
        } else if ((fs.frameCode & 0x8000) != 0) {
            this.enterCrouchIdle();
            return;
        } else if (this.tryThrowCheck() != 0) {
            this.runAttackState();
        }
        this.stepSequence();
    }

    private void startStance() {

        FighterState fs = this.player;
        if (fs.combatState == 0)
            fs.attackLevel = 0;
        else
            fs.attackLevel = 1;
        // gravityDir is 1 for combatState 0 and 3 otherwise; the sound id is 0x25 or 0x26.
        fs.gravityDir = (byte) (fs.attackLevel * 2 + 1);

        this.playHitSound(null, 0x25 + (fs.attackLevel & 3));
        if (fs.combatState != 0)
            this.loadFrame(0x25, fs.gravityDir);
        else
            this.loadFrame(0x24, fs.gravityDir);
    }

    private void runThrow() {

        FighterState fs = this.player;
        if (fs.modeFlag == 0) {
            if (fs.cpuStep == 0) {
                fs.cpuStep++;
                fs.gravityDir = 0;
                this.loadFrame(0x2A, fs.gravityDir);
                return;
            }
            this.stepStandingThrow();
        } else {
            this.startLeapThrow();
        }
    }

    private void turnAndStand() {

        FighterState fs = this.player;
        if ((fs.frameCode & 0x8000) != 0) {
            // Same flip as turnAndGuard, but triggered by bit 15 of frameCode and followed by
            // stand idle.
            fs.facing ^= 1;
            fs.turnFacing = fs.facing;
            this.enterStandIdle();
            return;
        }
        this.stepSequence();
    }

    private void stepStandingOrLeapThrow() {

        FighterState fs = this.player;
        if (fs.modeFlag == 0)
            this.stepStandingThrow();
        else
            this.stepLeapThrow();
    }

    private void checkThrowTrigger() {

        FighterState fs = this.player;
        if (fs.aiType == 0 && fs.attackLevel != 0 && fs.specialReady != 0) {
            fs.boxX = -24;
            fs.boxY = 53;
            fs.boxWidth = 24;
            fs.boxHeight = 16;
            if (this.tryThrow((byte) 0) == 0)
                return;

            // After a successful tryThrow, aiType 3 routes the next updateAi call to
            // runThrow.
            fs.aiType = 3;
            fs.gravityDir = fs.combatState;

            fs.facing = fs.flipX = fs.pendingSide;
        }
    }

    private byte canEnterSpecial() {

        FighterState fs = this.player;
        if (fs.aiHasTarget != 0 && (fs.combatState != 0 || fs.actor == null)) {
            fs.aiType = 4;
            return 4;
        }
        return 0;
    }

    private byte tryThrowCheck() {

        FighterState fs = this.player;
        if ((fs.frameCode & 0xFF) != 0) {

            if (this.tryUseBoost() != 0) {
                // step is reset first so the chosen state starts from its entry branch.
                fs.cpuStep = 0;

                return this.chooseAttackState();
            }
        }
        return 0;
    }

    private void initPhaseA() {
        this.loadFighterData(4);
        this.loadStageSequence(4);
    }

    private void initLeftMoves() {

        this.loadFighterData(1);
        this.loadStageSequence(1);

        // Slot 32 becomes the same array as slot 31, so changes through either are shared.
        this.frameSprites[32] = this.frameSprites[31];

        // Built only on the first call; later calls keep the existing animators. Slots not listed
        // keep an animator with no frames set. The highest table used is 52, so frameLists needs
        // at least 53 entries.
        if (this.frameSets == null) {
            this.frameSets = new FrameAnimator[81];
            for (int i = 0; i < this.frameSets.length; i++)
                this.frameSets[i] = new FrameAnimator(this);
            this.frameSets[2].setFrames(this.frameLists[35], 0);
            this.frameSets[8].setFrames(this.frameLists[49], 0);
            this.frameSets[11].setFrames(this.frameLists[50], 0);
            this.frameSets[14].setFrames(this.frameLists[36], 0);
            this.frameSets[17].setFrames(this.frameLists[37], 0);
            this.frameSets[24].setFrames(this.frameLists[51], 0);
            this.frameSets[25].setFrames(this.frameLists[48], 0);
            this.frameSets[27].setFrames(this.frameLists[41], 0);
            this.frameSets[30].setFrames(this.frameLists[44], 0);
            this.frameSets[37].setFrames(this.frameLists[2], 0);
            this.frameSets[38].setFrames(this.frameLists[2], 0);
            this.frameSets[39].setFrames(this.frameLists[2], 0);
            this.frameSets[40].setFrames(this.frameLists[2], 0);
            this.frameSets[41].setFrames(this.frameLists[2], 0);
            this.frameSets[42].setFrames(this.frameLists[2], 0);
            this.frameSets[43].setFrames(this.frameLists[2], 0);
            this.frameSets[44].setFrames(this.frameLists[2], 0);
            this.frameSets[45].setFrames(this.frameLists[2], 0);
            this.frameSets[46].setFrames(this.frameLists[2], 0);
            this.frameSets[47].setFrames(this.frameLists[2], 0);
            this.frameSets[48].setFrames(this.frameLists[2], 0);
            this.frameSets[49].setFrames(this.frameLists[3], 0);
            this.frameSets[50].setFrames(this.frameLists[4], 0);
            this.frameSets[51].setFrames(this.frameLists[5], 0);
            this.frameSets[52].setFrames(this.frameLists[7], 0);
            this.frameSets[53].setFrames(this.frameLists[10], 0);
            this.frameSets[54].setFrames(this.frameLists[11], 0);
            this.frameSets[55].setFrames(this.frameLists[42], 0);
            this.frameSets[56].setFrames(this.frameLists[18], 0);
            this.frameSets[57].setFrames(this.frameLists[19], 0);
            this.frameSets[58].setFrames(this.frameLists[19], 9);
            this.frameSets[59].setFrames(this.frameLists[20], 0);
            this.frameSets[60].setFrames(this.frameLists[21], 0);
            this.frameSets[61].setFrames(this.frameLists[22], 0);
            this.frameSets[62].setFrames(this.frameLists[23], 0);
            this.frameSets[63].setFrames(this.frameLists[27], 0);
            this.frameSets[64].setFrames(this.frameLists[31], 0);
            this.frameSets[65].setFrames(this.frameLists[33], 0);
            this.frameSets[66].setFrames(this.frameLists[38], 0);
            this.frameSets[67].setFrames(this.frameLists[39], 0);
            this.frameSets[68].setFrames(this.frameLists[40], 0);
            this.frameSets[69].setFrames(this.frameLists[43], 0);
            this.frameSets[70].setFrames(this.frameLists[45], 0);
            this.frameSets[71].setFrames(this.frameLists[46], 0);
            this.frameSets[72].setFrames(this.frameLists[8], 0);
            this.frameSets[73].setFrames(this.frameLists[52], 0);
            this.frameSets[74].setFrames(this.frameLists[12], 1);
            this.frameSets[75].setFrames(this.frameLists[13], 1);
            this.frameSets[76].setFrames(this.frameLists[13], 0);
            this.frameSets[77].setFrames(this.frameLists[15], 0);
            this.frameSets[78].setFrames(this.frameLists[15], 1);
            this.frameSets[79].setFrames(this.frameLists[16], 1);
            this.frameSets[80].setFrames(this.frameLists[16], 0);
        }
    }

    private void initRightMoves() {

        this.loadFighterData(2);
        this.loadStageSequence(2);

        // Unlike frameSets, rebuilt on every call, discarding the previous animators. The highest
        // table used is 54, so frameLists needs at least 55 entries.
        this.attackFrameRow = new FrameAnimator[70];
        for (int i = 0; i < this.attackFrameRow.length; i++)
            this.attackFrameRow[i] = new FrameAnimator(this);
        this.attackFrameRow[2].setFrames(this.frameLists[28], 0);
        this.attackFrameRow[8].setFrames(this.frameLists[31], 0);
        this.attackFrameRow[12].setFrames(this.frameLists[30], 0);
        this.attackFrameRow[15].setFrames(this.frameLists[45], 0);
        this.attackFrameRow[20].setFrames(this.frameLists[29], 0);
        this.attackFrameRow[28].setFrames(this.frameLists[26], 0);
        this.attackFrameRow[30].setFrames(this.frameLists[27], 0);
        this.attackFrameRow[31].setFrames(this.frameLists[33], 0);
        this.attackFrameRow[32].setFrames(this.frameLists[34], 0);
        this.attackFrameRow[33].setFrames(this.frameLists[35], 0);
        this.attackFrameRow[34].setFrames(this.frameLists[38], 0);
        this.attackFrameRow[35].setFrames(this.frameLists[52], 0);
        this.attackFrameRow[36].setFrames(this.frameLists[53], 0);
        this.attackFrameRow[37].setFrames(this.frameLists[54], 0);
        this.attackFrameRow[38].setFrames(this.frameLists[2], 0);
        this.attackFrameRow[39].setFrames(this.frameLists[3], 0);
        this.attackFrameRow[40].setFrames(this.frameLists[4], 0);
        this.attackFrameRow[41].setFrames(this.frameLists[5], 0);
        this.attackFrameRow[42].setFrames(this.frameLists[2], 0);
        this.attackFrameRow[43].setFrames(this.frameLists[21], 0);
        this.attackFrameRow[44].setFrames(this.frameLists[22], 0);
        this.attackFrameRow[45].setFrames(this.frameLists[23], 0);
        this.attackFrameRow[46].setFrames(this.frameLists[22], 10);
        this.attackFrameRow[47].setFrames(this.frameLists[7], 0);
        this.attackFrameRow[48].setFrames(this.frameLists[6], 0);
        this.attackFrameRow[49].setFrames(this.frameLists[12], 0);
        this.attackFrameRow[50].setFrames(this.frameLists[36], 0);
        this.attackFrameRow[51].setFrames(this.frameLists[16], 0);
        this.attackFrameRow[52].setFrames(this.frameLists[48], 0);
        this.attackFrameRow[53].setFrames(this.frameLists[24], 0);
        this.attackFrameRow[54].setFrames(this.frameLists[25], 0);
        this.attackFrameRow[55].setFrames(this.frameLists[40], 0);
        this.attackFrameRow[56].setFrames(this.frameLists[41], 0);
        this.attackFrameRow[57].setFrames(this.frameLists[50], 0);
        this.attackFrameRow[58].setFrames(this.frameLists[49], 0);
        this.attackFrameRow[59].setFrames(this.frameLists[8], 0);
        this.attackFrameRow[60].setFrames(this.frameLists[51], 0);
        this.attackFrameRow[61].setFrames(this.frameLists[39], 0);
        this.attackFrameRow[62].setFrames(this.frameLists[17], 0);
        // Slots 62 to 69 pair each of tables 17 to 20 with second arguments 0 and 1.
        this.attackFrameRow[63].setFrames(this.frameLists[17], 1);
        this.attackFrameRow[64].setFrames(this.frameLists[18], 0);
        this.attackFrameRow[65].setFrames(this.frameLists[18], 1);
        this.attackFrameRow[66].setFrames(this.frameLists[19], 0);
        this.attackFrameRow[67].setFrames(this.frameLists[19], 1);
        this.attackFrameRow[68].setFrames(this.frameLists[20], 0);
        this.attackFrameRow[69].setFrames(this.frameLists[20], 1);
    }

    private int chooseStandMove() {

        FighterState fs = this.player;
        fs.aiType = 0;
        fs.vars[10] = 0;
        // Checks run in priority order: dash, hit state, a loaded move, then a button in bits
        // 4..9; returns 1 when one of them starts something.
        this.pickAttackSlot(fs.vars[1]);
        if (this.canStartMove() != 0) {

            this.startDash();
            return 1;
        }
        if (this.getHitState() != 0) {

            this.startActionAlt(2);
            return 1;
        }
        if (this.loadMove() != 0) {

            this.applyMoveTiming();
        } else if (this.checkButton(0x3F0) != 0) {

            this.selectMove(0);
        } else {
            return 0;
        }
        return 1;
    }

    private int chooseCrouchMove() {

        FighterState fs = this.player;
        fs.aiType = 1;
        if (this.canStartMove() != 0) {

            this.startDash();
            return 1;
        }
        if (this.getHitState() != 0) {

            this.startActionAlt(2);
            return 1;
        }
        // Unlike chooseStandMove, vars[10] is cleared only after the dash and hit checks fail.
        fs.vars[10] = 0;
        if (this.checkButton(0x3F0) != 0) {

            this.selectMove(1);
            return 1;
        }
        return 0;
    }

    private int chooseAirMove() {

        FighterState fs = this.player;
        fs.aiType = 2;
        fs.vars[10] = 0;
        if (this.checkButton(0x3F0) != 0) {
            this.selectMove(2);
            return 1;
        }
        return 0;
    }

    private int updateInputState() {

        FighterState fs = this.player;
        // Runs once: vars[5] is set to 1 below, so this block does not repeat until it is
        // zeroed.
        if (fs.vars[5] == 0) {
            fs.vars[7] = 60;
            fs.vars[6] = 0;
            fs.vars[10] = 0;
            fs.vars[3] = 0;
            fs.vars[4] = 0;

            if (fs.modeFlag == 1) {
                // With modeFlag 1 each press window starts at 1, so the first frame without the
                // button clears its count; with 0 the window goes negative and nothing is cleared
                // until a press reloads it.
                fs.vars[12] = 1;
                fs.vars[13] = 0;
                fs.vars[14] = 1;
                fs.vars[15] = 0;
                fs.vars[16] = 1;
                fs.vars[17] = 0;
            } else {
                fs.vars[12] = 0;
                fs.vars[13] = 0;
                fs.vars[14] = 0;
                fs.vars[15] = 0;
                fs.vars[16] = 0;
                fs.vars[17] = 0;
            }
            fs.vars[5] = 1;
        }
        fs.vars[1] = fs.pressedKeys;
        this.updateSequenceTimers();

        // Each frame with the bit held adds 1 to the count and reloads the window (15 frames for
        // 0x10, 10 for 0x20 and 0x40); an expired window clears the count. Holding 0x10 for 3
        // frames gives 3, then 15 frames without it give 0.
        if ((fs.vars[1] & 0x10) != 0) {
            fs.vars[13]++;
            fs.vars[12] = 15;
        } else if (--fs.vars[12] == 0) {
            fs.vars[13] = 0;
            fs.vars[12] = 15;
        }

        if ((fs.vars[1] & 0x20) != 0) {
            fs.vars[15]++;
            fs.vars[14] = 10;
        } else if (--fs.vars[14] == 0) {
            fs.vars[15] = 0;
            fs.vars[14] = 10;
        }

        if ((fs.vars[1] & 0x40) != 0) {
            fs.vars[17]++;
            fs.vars[16] = 10;
        } else if (--fs.vars[16] == 0) {
            fs.vars[17] = 0;
            fs.vars[16] = 10;
        }

        // With none of bits 4..6 held, vars[4] gets a random 0..511 from two random bytes cut
        // to 9 bits: 0x3B and 0x7F give 0x3B7F & 0x1FF = 383.
        if ((fs.vars[1] & 0x70) == 0) {
            fs.vars[4] = 0;
            fs.vars[4] |= (rand.nextInt() & 0xFF) << 8;
            fs.vars[4] |= rand.nextInt() & 0xFF;
            fs.vars[4] &= 0x1FF;
        }
        return 0;
    }

    private void updateSequenceTimers() {

        FighterState fs = this.player;
        // vars[6] is the step, vars[7] the frame timer and vars[8] the repeat count.
        switch (fs.vars[6]) {
            case 0:
                // Step 0 needs bit 3 of stickDir held until the timer runs out; a frame without
                // it sets the timer to 1, so the next held frame advances. From the initial 60
                // that takes 60 held frames.
                fs.vars[8] = 0;
                if ((fs.stickDir & 8) == 0) {
                    fs.vars[7] = 1;
                } else {
                    if (--fs.vars[7] == 0)
                        fs.vars[6]++;
                }

                break;
            case 1:
                // Step 1 waits for bit 3 to be released, then allows 16 frames to press bit 2.
                if ((fs.stickDir & 8) == 0) {
                    fs.vars[6]++;
                    fs.vars[7] = 16;
                }

                break;
            case 2:
                if ((fs.stickDir & 4) == 0) {
                    if (--fs.vars[7] == 0) {
                        fs.vars[6] = 0;
                        fs.vars[7] = 60;
                    }

                } else {
                    // Step 3 lasts 8 + 4 + 4 = 16 frames: three timer expiries drain the count of
                    // 3, then the machine returns to step 0 with 60.
                    fs.vars[6]++;
                    fs.vars[7] = 8;
                    fs.vars[8] = 3;
                }

                break;
            case 3:
                if (--fs.vars[7] == 0) {
                    fs.vars[7] = 4;
                    if (--fs.vars[8] == 0) {
                        fs.vars[6] = 0;
                        fs.vars[7] = 60;
                    }
                }

                break;
        }
    }

    // Uses the buffered input once if one is pending, else the current input.
    private short checkButton(int mask) {

        FighterState fs = this.player;
        int inputMask;
        if (fs.vars[3] != 0) {
            fs.vars[3] = 0;
            inputMask = fs.vars[2];
        } else {
            inputMask = fs.vars[1];
        }
        // lastInputs has two entries, so fs.playerIndex must be 0 or 1; the unmasked input is
        // stored.
        this.lastInputs[fs.playerIndex] = (short) inputMask;
        return (short) (inputMask & mask);
    }

    private void stateWalk() {

        FighterState fs = this.player;
        if ((fs.frameCode & 0xFF) != 0) {
            if (fs.frame.b[7] == 0) {

                if (this.chooseState() != 0) {
                    // The input is masked with the buffered bits 4..9; on a hit vars[3] is set
                    // again so the next checkButton returns vars[2] instead of the live input.
                    if (this.checkButton(fs.vars[2] & 0x3F0) != 0) {
                        fs.vars[3] = 1;
                        this.stepSequence();
                        return;
                    }
                }
            }
        }

        this.stateRun();
    }

    private void stateRun() {

        FighterState fs = this.player;
        // vars[10] counts calls up to 5, so a dash is tried only on the first five calls after
        // it is cleared.
        if (fs.vars[10] != 5) {
            fs.vars[10]++;
            if (this.canStartMove() != 0) {
                this.startDash();
                return;
            }
        }
        if ((fs.frameCode & 0x8000) != 0)
            this.finishMove();
        else
            this.stepSequence();
    }

    private void finishMove() {

        FighterState fs = this.player;
        fs.vars[0] = 0;
        // Clearing the buffer flag keeps a pending vars[2] from being used after this point.
        fs.vars[3] = 0;
        // aiType 2 and other values enter no guard.
        switch (fs.aiType) {
            case 0:
                this.returnToStand();
                break;
            case 1:
                this.returnToCrouch();
                break;
            case 2:
        }
    }
      int    pendingKey;
      byte   stunFlag;
      short[] hitThresholds = { 16, 32, 64, 128, 256, 512 };
      byte[] inputSlots = new byte[2];
      byte[] moveSound = new byte[2];

      short[][] alignOffsets;
      int     auxCounter;


    /**
     * Returns 1 when the fighter may start a new move this tick, otherwise 0.
     */
    byte canStartMove()
    {
        FighterState f = this.player;
        // A move of type 2 in phase 2 allows this only once timer falls below 5.
        if ((f.pressedKeys & 0x2000) != 0 && checkCanAct() == 0
                && (f.moveType != 2 || f.cpuStep != 2 || f.cpuStepTimer < 5))
            return 1;
        // XOR catches any change in bits 0x70, whether a press or a release.
        if (((f.heldKeys ^ f.previousKeys) & 0x70) != 0)
        {
            pickAttackSlot((f.heldKeys ^ f.previousKeys) & 0x70);
            if (f.moveColumn + 1 <= f.vars[8] || f.vars[4] == 0xff)
                if (checkCanAct() == 0)
                    return 1;
        }
        return 0;
    }

    private void startDash()
    {
        FighterState f = this.player;
        // Speed 0x800, negated when facing is 0.
        f.velocityX = 0x800;
        if (f.facing == 0)
            f.velocityX = (short) (f.velocityX * -1);
        int dir;
        if (f.characterId == 1)
            dir = 0x1e;
        else
            dir = 0x24;
        // The action is passed to setAction directly, so no per-character base is added.
        setAction(dir);
    }

    private byte getHitState()
    {
        FighterState f = this.player;
        // A press of key bit 0x1000 overrides everything, for either character, and also raises stunFlag.
        if ((f.pressedKeys & 0x1000) != 0)
        {
            stunFlag = 1;
            return 2;
        }
        int hitLevel;
        if (f.characterId == 1)
            hitLevel = 8;
        else
        {
            // Only characters other than 1 depend on checkCanAct, and they need a higher count: 10
            // against 8.
            if (checkCanAct() != 0)
                return 0;
            hitLevel = 0xa;
        }
        int inputBits = f.vars[1];
        if ((f.vars[1] & 0x70) == 0)
            return 0;
        if ((inputBits & 0x10) != 0 && f.vars[13] >= hitLevel)
            return 2;
        if ((inputBits & 0x20) != 0 && f.vars[15] >= hitLevel)
            return 2;
        if ((inputBits & 0x40) != 0 && f.vars[17] >= hitLevel)
            return 2;
        // This is reached only when one of bits 0x10..0x40 is set, because the check above returns
        // first otherwise. The result is only ever 0 or 2.
        if (f.vars[4] == 0x1ff)
            return 2;
        return 0;
    }

    private void startActionAlt(int action)
    {
        FighterState f = this.player;
        f.cpuStep = 0;
        if (f.characterId == 1)
        {
            // Actions passed here are relative. startAction(2) becomes 0x1b for character 1 and
            // 0x20 otherwise.
            action += 0x19;
            if (f == player1)
                updateStub(f.characterId, 1);
        }
        else
        {
            // With vars[18] at 1, the next updateEffects call plays its sound at once and
            // restarts the 8-tick period.
            f.vars[18] = 1;
            action += 0x1e;
        }
        setAction(action);
    }

    private void setAction(int action)
    {
        FighterState f = this.player;
        f.vars[0] = 0;
        // For the player the action goes to specialAction, which updateState and updateStance3
        // dispatch on. Otherwise it overwrites vars[1], whose bits other checks read.
        if (f.humanControlled != 0)
        {
            f.vars[10] = 0;
            f.specialAction = (byte) action;
        }
        else
        {
            f.vars[1] = action;
            if (f.characterId == 1)
                f.holdCounter = 0;
        }
        setAnimFrame(action, 0);
    }

    private void setAnimFrame(int index, int offset)
    {
        FighterState f = this.player;
        // Character 1 ignores offset and always starts from frame.b[1] of its set.
        if (f.characterId == 1)
            f.frame.setFrames(frameSets[index].rows, frameSets[index].b[1]);
        else
            f.frame.setFrames(attackFrameRow[index].rows, attackFrameRow[index].b[1] + offset);
        loadSequence(f);
    }

    private byte getHighestLevel()
    {
        FighterState f = this.player;
        if ((f.vars[1] & 0x3f0) != 0)
        {
            int bitIndex;
            // Stops at the lowest set bit among 0x10..0x200, and the 0x3f0 test above guarantees
            // one exists within the six thresholds. Example: vars[1] = 0x60 stops at index 1
            // (value 32) and returns 2.
            for (bitIndex = 0; (f.vars[1] & hitThresholds[bitIndex]) == 0; bitIndex++);
            return (byte) (bitIndex + 1);
        }
        return 0;
    }

    byte loadMove() {
        // Eight-byte move entries, indexed by level or by move row
        byte[] tableA = {0, -32, 53, 32, 16, 0, 34, 0, 96, 0, 0, 0, 0, 2, 30, 0, 0, -32, 53, 32, 16, 0, 34, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tableB = {0, 0, 0, 0, 0, 0, 0, 0, 96, 0, 0, 0, 0, 2, 30, 0, 0, -32, 53, 32, 16, 0, 34, 0, 0, 0, 80, 64, 64,
                0, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] tableC = {0, 0, 0, 0, 0, 0, 0, 0, 0, -32, 53, 32, 16, 0, 25, 0, 0, -32, 53, 32, 16, 0, 25, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 96, 0, 0, 0, 0, 2, 6, 0, 0, -32, 53, 32, 16, 0, 25, 0};
        byte[] tableD = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 64, 64, 0, 25, 0, 0, 0, 80, 64, 64, 0, 25, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 96, 0, 0, 0, 0, 2, 6, 0, 0, 0, 80, 64, 64, 0, 25, 0};
        byte[] entry = new byte[8];
        FighterState f = this.player;
        if (f.humanControlled != 0)
        {
            byte level;
            if ((f.heldKeys & 0xf) == 0 || (f.heldKeys & 2) != 0 || (f.vars[1] & 0x10 | 0x20 | 0x40 | 0x100 | 0x200) == 0
                    || (level = getHighestLevel()) == 0)
                return 0;
            // Level runs 1..6, matching the six eight-byte entries of tableA and tableC. Level 3
            // reads bytes 16..23.
            int offset = (level - 1) * 8;
            byte[] table = f.characterId == 1 ? tableC : tableA;
            for (int index = 0; index < 8; index++)
                entry[index] = table[offset + index];
        }
        else
        {
            if (f.queuedMove == 0 || f.moveReady == 0)
                return 0;
            // Row 0 holds no move; queuedMove picks the entry within the row that moveRow picks.
            int offset = (f.queuedMove + f.moveRow * 3) * 8;
            byte[] table = f.characterId == 1 ? tableD : tableB;
            for (int index = 0; index < 8; index++)
                entry[index] = table[offset + index];
        }
        // entry[6] is the action to start, so zero means the slot holds no move. With entry[0]
        // nonzero, comboCount must not exceed it. With entry[0] zero, tryThrow must succeed using
        // the box in bytes 1..4.
        if (entry[6] != 0)
        {
            if (entry[0] != 0)
            {
                if (entry[0] >= (f.comboCount & 0xffff))
                {
                    moveSound[f.playerIndex] = entry[5];
                    inputSlots[f.playerIndex] = entry[6];
                    return 1;
                }
            }
            else
            {
                f.boxX = (short) entry[1];
                f.boxY = (short) entry[2];
                f.boxWidth = (short) entry[3];
                f.boxHeight = (short) entry[4];
                if (tryThrow((byte) 0) != 0)
                {
                    moveSound[f.playerIndex] = entry[5];
                    inputSlots[f.playerIndex] = entry[6];
                    if (f.humanControlled == 0)
                        f.queuedMove = 0;
                    return 1;
                }
            }
        }
        return 0;
    }

    private void applyMoveTiming()
    {
        FighterState f = this.player;
        if (moveSound[f.playerIndex] != 0)
            playHitSound((FighterState) null, 37 + ((moveSound[f.playerIndex] & 0xff) - 1 & 3));
        setAction(inputSlots[f.playerIndex]);
    }

    private void selectMove(int move)
    {
        int[] dataA = {255, 3, 2, 2, 255, 3, 2, 2, 255, 3, 2, 2, 57, 1, 8, 8, 57, 1, 8, 8, 57, 1, 8, 8};
        int[] dataB = {255, 1, 14, 14, 255, 1, 14, 14, 255, 1, 14, 14, 255, 3, 11, 11, 255, 3, 11, 11, 255, 3, 11, 11};
        int[] dataC = {255, 1, 17, 17, 255, 1, 17, 17, 255, 1, 17, 17, 255, 3, 24, 24, 255, 3, 24, 24, 255, 3, 24, 24};
        // Move 3 reuses dataC for character 1.
        int[][] dataAll = {dataA, dataB, dataC, dataC};
        int[] dataD = {40, 1, 2, 2, 40, 1, 2, 2, 40, 1, 2, 2, 46, 2, 8, 8, 46, 2, 8, 8, 46, 2, 8, 8};
        int[] dataE = {255, 1, 20, 20, 255, 1, 20, 20, 255, 1, 20, 20, 255, 3, 12, 12, 255, 3, 12, 12, 255, 3, 12, 12};
        int[] dataF = {255, 2, 15, 15, 255, 2, 15, 15, 255, 2, 15, 15, 255, 3, 28, 28, 255, 3, 28, 28, 255, 3, 28, 28};
        int[] dataG = {255, 2, 17, 17, 255, 2, 17, 17, 255, 2, 17, 17, 255, 3, 29, 29, 255, 3, 29, 29, 255, 3, 29, 29};
        int[][] dataH = {dataD, dataE, dataF, dataG};
        FighterState f = this.player;
        int[] data;
        if (f.characterId == 1)
            data = dataAll[move];
        else
            data = dataH[move];
        int offset;
        if (f.humanControlled != 0)
        {
            f.vars[2] = lastInputs[f.playerIndex];
            int bit;
            // lastInputs must hold one of bits 0x10..0x200 for this scan to stop inside
            // hitThresholds. Example: lowest bit 32 gives bit 1 and offset 4.
            for (bit = 0; (f.vars[2] & hitThresholds[bit]) == 0; bit++);
            offset = bit * 4;
        }
        else
            offset = (f.moveColumn + f.moveRow * 3) * 4;
        // Column 2 of the entry is the action and column 1 the sound. Columns 0 and 3 are not read
        // here.
        inputSlots[f.playerIndex] = (byte) data[offset + 2];
        inputSlots[f.playerIndex] = (byte) (inputSlots[f.playerIndex] & 0xff);
        moveSound[f.playerIndex] = (byte) data[offset + 1];
        applyMoveTiming();
    }

    private void updateState()
    {
        FighterState f = this.player;
        if (f.hitStop != 0)
        {
            f.hitStop--;
            // While hitStop counts down, the state handler is skipped and vars[0] stays set.
            // updateCharge reacts to that flag.
            f.vars[0] = 1;
            return;
        }
        // specialAction values outside 0..36 leave the fighter untouched this tick.
        switch (f.specialAction)
        {
            case 0:
                updateCancelableMove();
                return;
            case 1:
                updateCancelableMove();
                return;
            case 2:
                stepCurrentMove();
                return;
            case 3:
                stepCurrentMove();
                return;
            case 4:
                stepCurrentMove();
                return;
            case 5:
                stepCurrentMove();
                return;
            case 6:
                stepCurrentMove();
                return;
            case 7:
                updateCancelableMove();
                return;
            case 8:
                stepCurrentMove();
                return;
            case 9:
                stepCurrentMove();
                return;
            case 10:
                stepCurrentMove();
                return;
            case 11:
                stepCurrentMove();
                return;
            case 12:
                stepCurrentMove();
                return;
            case 13:
                stepCurrentMove();
                return;
            case 14:
                updateMoveWithCancel();
                return;
            case 15:
                updateMoveWithCancel();
                return;
            case 16:
                stepCurrentMove();
                return;
            case 17:
                stepSequence();
                return;
            case 18:
                stepSequence();
                return;
            case 19:
                stepSequence();
                return;
            case 20:
                stepSequence();
                return;
            case 21:
                stepSequence();
                return;
            case 22:
                stepSequence();
                return;
            case 23:
                stepSequence();
                return;
            case 24:
                stepSequence();
                return;
            case 25:
                updateCounter();
                return;
            case 26:
                updateLanding2();
                return;
            case 27:
                updateLanding2();
                return;
            case 28:
                updateLanding2();
                return;
            case 29:
                updateCharge();
                return;
            case 30:
                updateCharge();
                return;
            case 31:
                updateCharge();
                return;
            case 32:
                updateCancelableMove();
                return;
            case 33:
                stepSequence();
                return;
            case 34:
                stepSequence();
                return;
            case 35:
                stepSequence();
                return;
            case 36:
                stepSequence();
                return;
        }
    }

    private void updateCancelableMove()
    {
        int result = 0;
        FighterState f = this.player;
        if (getHitState() != 0)
            startActionAlt(2);
        else if ((f.frameCode & 0xff) != 0 && f.frame.b[7] == 0)
        {
            if (chooseState() != 0 && checkButton(f.vars[2] & 0x3f0) != 0)
            {
                f.vars[3] = 1;
                runState();
            }
            else
                stepCurrentMove();
        }
        else
            stepCurrentMove();
    }

    private void updateCounter()
    {
        FighterState f = this.player;
        switch (f.cpuStep)
        {
            case 0:
                f.cpuStep++;
                if ((f.spriteFlags & 8) == 0)
                {
                    // Unless spriteFlags bit 8 is set, this flips facing for the start of the
                    // move. Phase 2 flips facing again at the end.
                    f.targetFacing ^= 1;
                    f.facing ^= 1;
                }
                return;
            case 1:
                if ((f.frameCode & 0xff) != 0)
                {
                    f.cpuStep++;
                    setAttackState(0, f.facing ^ 1, 14);
                    if (f == player1)
                        updateStub(f.characterId, 1);
                }
                stepSequence();
                return;
            case 2:
                if ((f.frameCode & 0xffff) == 0x8000)
                {
                    f.facing ^= 1;
                    if (f.facing != 0)
                        f.posX = setHigh16(f.posX, highWord(f.posX) + 26);
                    else
                        f.posX = setHigh16(f.posX, highWord(f.posX) - 26);
                    returnToStand();
                }
                else
                    stepSequence();
                return;
        }
    }


    private void updateCharge()
    {
        FighterState f = this.player;
        switch (f.cpuStep)
        {
            case 0:
                if (f.vars[0] != 0)
                    startKnockdown();
                else
                {
                    if ((f.frameCode & 0xff) == 1)
                    {
                        f.cpuStep++;
                        countHit();
                        f.velocityY = 0;
                        f.moving = 1;
                        f.vars[0] = 0;
                        f.vars[6] = 0;
                        // vars[9] times the dash: 10 ticks in phase 1, then 40 ticks in phase
                        // 2.
                        f.vars[7] = 45;
                        f.vars[9] = 10;
                        if (f == player1)
                            updateStub(f.characterId, 0);
                    }
                    stepSequence();
                }
                return;
            case 1:
                // A flag set during the dash moves on to phase 2 without applying velocity this
                // tick. Phase 2 then turns a still-set flag into a knockdown.
                if (f.vars[0] != 0)
                    f.cpuStep++;
                else
                {
                    if (--f.vars[9] == 0)
                    {
                        f.cpuStep++;
                        f.vars[9] = 40;
                        f.vars[0] = 0;
                    }
                    applyVelocity(this.player);
                }
                return;
            case 2:
                if (f.vars[0] != 0)
                    startKnockdown();
                else
                {
                    // The contact bit tested depends on facing: facing 0 tests bit 1, facing 1
                    // tests bit 2. Adding 2 goes straight to phase 4, so phase 3 is entered only
                    // through startKnockdown.
                    if (((f.wallContact | f.edgeContact) & f.facing + 1) != 0)
                        f.cpuStep += 2;
                    else if (bodiesTouching != 0)
                    {
                        startKnockdown();
                        return;
                    }
                    else if (--f.vars[9] == 0)
                        f.cpuStep += 2;
                    applyVelocity(this.player);
                }
                return;
            case 3:
                decelerate(this.player);
                if ((f.frameCode & 0xff) == 2)
                {
                    f.cpuStep++;
                    playHitSound(f, 47);
                }
                stepSequence();
                return;
            case 4:
                f.moving = 0;
                if ((f.frameCode & 0x8000) != 0)
                {
                    f.velocityX = 0;
                    f.moving = 0;
                    f.vars[0] = 0;
                    returnToStand();
                }
                else
                    stepSequence();
                return;
        }
    }

    private void startKnockdown()
    {
        FighterState f = this.player;
        // Jumps to phase 3 of updateCharge, which decelerates this push. The push of 1024 points
        // against facing.
        f.cpuStep = 3;
        f.accelY = -32;
        f.velocityY = 0;
        f.accelX = 0;
        if (f.facing != 0)
            f.velocityX = -1024;
        else
            f.velocityX = 1024;
    }

    private void updateLanding2()
    {
        FighterState f = this.player;
        switch (f.cpuStep)
        {
            case 0:
                if ((f.frameCode & 0xff00) == 0x8000)
                {
                    f.cpuStep++;
                    countHit();
                    // Countdown for updateRecovery, checked against its limits table.
                    f.vars[11] = 15;
                }
                stepSequence();
                return;
            case 1:
                updateRecovery();
                return;
            case 2:
                updateWaitLanding();
                return;
        }
    }


    private void updateRecovery()
    {
        // There is one limit per getHighestLevel result, 0..6. A countdown above the limit is set
        // back to 15.
        int[] limits = { 0xff, 0, 3, 3, 0xff, 0xff, 0xff };
        FighterState f = this.player;
        // A nonzero animIndex3 hands straight over to the end-of-landing wait.
        if (animIndex3 != 0)
            updateWaitLanding();
        else
        {
            if (f.frameCode == 4 && f.grabReady == 1 && f == player1)
                updateStub(f.characterId, 1);
            // A nonzero pauseFlag skips the countdown and advances at once.
            if (pauseFlag == 0)
            {
                if (checkAirborne() != 0)
                {
                    enterFall();
                    return;
                }
                byte level = getHighestLevel();
                if (f.vars[11] > limits[level])
                    f.vars[11] = 15;
                if (--f.vars[11] != 0)
                {
                    stepSequence();
                    return;
                }
            }
            f.cpuStep++;
            setAnimFrame(55, 0);
        }
    }

    private void updateWaitLanding()
    {
        FighterState f = this.player;
        if ((f.frameCode & 0xff00) == 0x8000)
        {
            // The queued move is kept only while key bit 2 is held.
            if ((f.heldKeys & 2) == 0)
                f.queuedMove = 0;
            finishMove();
        }
        else
            stepSequence();
    }

    private void updateStance3()
    {
        FighterState f = this.player;
        if (f.hitStop != 0)
        {
            f.hitStop--;
            f.vars[0] = 1;
            return;
        }
        switch (f.specialAction)
        {
            case 0:
                if ((f.frameCode & 0xff) != 0 && f.frame.b[7] == 0)
                {
                    // If the button is still held on this frame, set 0 restarts one frame in. If
                    // it is not held, or once the sequence flags 0x8000, the fighter returns to
                    // guard.
                    if (checkButton(f.vars[1] & 0x40) != 0)
                    {
                        setAnimFrame(0, 1);
                        return;
                    }
                }
                else if ((f.frameCode & 0x8000) == 0)
                {
                    stepSequence();
                    return;
                }
                returnToStand();
                return;
            case 1:
                stepCurrentMove();
                return;
            case 2:
                updateHitStun();
                return;
            case 3:
                stepCurrentMove();
                return;
            case 4:
                stepCurrentMove();
                return;
            case 5:
                updateHitStun();
                return;
            case 6:
                stepCurrentMove();
                return;
            case 7:
                stepCurrentMove();
                return;
            case 8:
                stepCurrentMove();
                return;
            case 9:
                stepCurrentMove();
                return;
            case 10:
                stepCurrentMove();
                return;
            case 11:
                stepCurrentMove();
                return;
            case 12:
                stepCurrentMove();
                return;
            case 13:
                stepSequence();
                return;
            case 14:
                stepSequence();
                return;
            case 15:
                stepSequence();
                return;
            case 16:
                stepSequence();
                return;
            case 17:
                stepSequence();
                return;
            case 18:
                stepCurrentMove();
                return;
            case 19:
                stepCurrentMove();
                return;
            case 20:
                updateMoveWithCancel();
                return;
            case 21:
                stepCurrentMove();
                return;
            case 22:
                stepCurrentMove();
                return;
            case 23:
                stepSequence();
                return;
            case 24:
                stepSequence();
                return;
            case 25:
                stepSequence();
                return;
            case 26:
                stepSequence();
                return;
            case 27:
                stepSequence();
                return;
            case 28:
                stepSequence();
                return;
            case 29:
                stepSequence();
                return;
            case 30:
                stepCurrentMove();
                return;
            case 31:
                updateFinish();
                return;
            case 32:
                updateFinish();
                return;
            case 33:
                updateFinish();
                return;
            case 34:
                updateEntrance();
                return;
            case 35:
                updateCloseState();
                return;
            case 36:
                updateCloseState();
                return;
            case 37:
                updateCloseState();
                return;
        }
    }

    private void updateHitStun()
    {
        if (getHitState() != 0)
            startActionAlt(2);
        else
            updateMoveWithCancel();
    }

    private void updateEntrance()
    {
        FighterState f = this.player;
        switch (f.cpuStep)
        {
            case 0:
                f.cpuStep++;
                setRandomJitter(35);
                setJitterTarget(12, 7);
                // Phase 1 ends when decrementing brings this to zero, unless checkMoveTimer or a
                // successful updateKnockout ends it first.
                f.cpuStepTimer = -126;
                // The table has to be loaded before alignToOpponent, which indexes it by the
                // current frame.
                alignOffsets = getFrameTable();
                alignToOpponent();
                return;
            case 1:
                f.cpuStepTimer--;
                if (f.cpuStepTimer != 0 && checkMoveTimer() == 0)
                {
                    if (checkTimerExpired() != 0)
                        f.grabReady = 1;
                    if ((f.frameCode & 0xff) != 0 && f.grabReady == 1
                            && updateKnockout(10, 0, 0, -256, 39) != 0)
                    {
                        f.cpuStep++;
                        setAnimFrame(61, 0);
                        return;
                    }
                    stepSequence();
                    alignToOpponent();
                }
                else
                {
                    resetStance();
                    f.cpuStep++;
                    setAnimFrame(61, 0);
                }
                return;
            case 2:
                if ((f.frameCode & 0xff) != 0) {
                    playHitSound(f, 47);
                    // Sets the high 16 bits of posY to 40 once animFlags' low byte turns nonzero.
                    f.posY = setHigh16(f.posY, 40);
                    returnToStand();
                }
                else
                    stepSequence();
                return;
        }
    }

    // Places the fighter at the current frame's offset from the opponent, mirrored by facing
    private void alignToOpponent()
    {
        FighterState f = this.player;
        FighterState opponent = f.opponent;
        // frame.b[10] picks the row of alignOffsets. Column 0 is the X offset and column 1 the
        // Y offset.
        short frame = f.frame.b[10];
        short[][] alignOffsets = this.alignOffsets;
        short offset = alignOffsets[frame][0];
        if (f.facing != 0)
            offset *= -1;
        // This works out to the linked fighter's X minus the mirrored offset. With that X at 100
        // and an offset of 20, the result is 80 when facing is 0 and 120 otherwise. Y takes the
        // table value off the linked fighter's Y without mirroring.
        short moveX = (short) ((short) (offset - highWord(opponent.posX)) * -1);
        f.posX = setHigh16(f.posX, moveX);
        short moveY = (short) ((short) (alignOffsets[frame][1] - highWord(opponent.posY)) * -1);
        f.posY = setHigh16(f.posY, moveY);
    }

    private short[][] getFrameTable()
    {
        FighterState f = this.player;
        FighterState opponent = f.opponent;
        short[][] table;
        if (f.playerIndex == 0)
            table = attackFrames[opponent.characterId];
        else
            table = attackFramesAlt[opponent.characterId];
        return table;
    }

    private void updateFinish() {
        FighterState f = this.player;
        switch (f.cpuStep) {
            case 0:
                if ((f.frameCode & 0xff00) == 0x8000) {
                    f.cpuStep++;
                    countHit();
                    f.vars[11] = 15;
                    // Restarts the effect sound period at 8 ticks for the next phase.
                    f.vars[18] = 8;
                }
                updateEffects();
                return;
            case 1:
                if (animIndex3 != 0) {
                    finishMove();
                    // saveRecord is read on every exit from this phase, so it has to be set before
                    // a finish runs. stopAll(1) runs when the phase leaves through a round end, a
                    // block, a hurt or a return to guard.
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll();
                    return;
                }
                if (pauseFlag != 0) {
                    f.cpuStep++;
                    // Set to 1 so phase 2 enters guard on its first tick.
                    f.vars[11] = 1;
                    updateEffects();
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll();
                    return;
                }
                if (checkAirborne() != 0) {
                    enterFall();
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll();
                    return;
                }
                // The sprite and shadow mirror bits 0xc flip together with facing, so drawing
                // matches the turn.
                if (f.facing != f.targetFacing) {
                    f.facing ^= 1;
                    f.spriteFlags ^= 0xc;
                    f.shadowFlags ^= 0xc;
                    f.flipped = 1;
                }
                if (--f.vars[11] != 0)
                    updateEffects();
                else {
                    finishMove();
                    if (saveRecord[0] != 0) {
                        SoundManager.stopAll();
                        return;
                    }
                }
                return;
            case 2: {
                f.vars[11]--;
                if (f.vars[11] == 0) {
                    returnToStand();
                    if (saveRecord[0] != 0)
                        SoundManager.stopAll();
                }
                else
                    updateEffects();
                return;
            }
        }
    }

    private void updateEffects() {
        FighterState f = this.player;
        f.vars[18]--;
        if (f.vars[18] == 0) {
            // The sound repeats every 8 calls. Starting from 8, the first plays on the eighth
            // tick.
            f.vars[18] = 8;
            SoundManager.playEffect(1, 4, 256);
        }
        stepSequence();
    }
	int loopCount = 0;
    int stageIndex = 0;
	byte facing;
	byte guardHoldTicks;
	byte guardWindow;
	byte collisionFlag;
	byte overlayFlag;
	byte facing2;
	byte blockHold;
	int pointTotal;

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
				if (fs.vars[0] != 0) {
					launchKnockback();
					return;
				}

				// Phase 2 lasts the vars[9] ticks set by enterReady (10). Phase 3 then gets
				// 40.
				--fs.vars[9];

				if (fs.vars[9] == 0) {
					fs.phase++;
					fs.vars[9] = 40;
				}

				if ((fs.frameCode & 0xFF) != 0 && (fs.grabReady == 1)) {
					playHitSound(null, 38);
				}
				stepSequence();
				applyVelocity(player);
				break;

			case 3:
				if (fs.vars[0] != 0) {
					launchKnockback();
				} else if (((fs.wallContact | fs.edgeContact) & fs.facing + 1) != 0) {
					endHitStun();
				} else if (bodiesTouching != 0) {
					launchKnockback();
				} else {
					--fs.vars[9];

					if (fs.vars[9] == 0) {
						endHitStun();
						return;
					}

					if ((fs.frameCode & 0xFF) != 0 && (fs.grabReady == 1)) {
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
					if ((fs.frameCode & 0xFF) != 0 && (fs.grabReady == 1)) {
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
			updateStub(player.characterId, 0);
		}
		player.phase++;
		countHit();
		enterReady();
	}

	private void enterReady() {
		final FighterState fs = this.player;
		fs.vars[6] = 0;
		fs.vars[7] = 60;
		fs.moveCount = 1;
		if (fs.vars[0] != 0) {
			launchKnockback();
			return;
		}
		fs.phase++;
		fs.vars[9] = 10;
		fs.velocityY = 0;
		if ((fs.frameCode & 0xFF) != 0 && (fs.grabReady == 1)) {
			playHitSound(null, 38);
		}
		stepSequence();
	}

	private void launchKnockback() {
		final FighterState fs = this.player;
		fs.phase = 4;
		if (fs.facing != 0) {
			// -32 << 4 = -512 when mirrored, +512 otherwise. The knockback timer is 10 << 8 = 2560
			// and the deceleration is 8 << 4 = 128.
			fs.velocityX = -32 << 4;
		} else {
			fs.velocityX = 32 << 4;
		}
		fs.accelX = 0;
		fs.velocityY = 10 << 8;
		fs.accelY = 8 << 4;
	}

	private void endHitStun() {
		playHitSound(player, 47);
		player.velocityX = 0;
		player.vars[0] = 0;
		returnToLanding();
	}

	private void updateAttackPhase() {
		FighterState fs = this.player;
		if (fs.phase == 0) {
			chooseStartAction();
		} else if (fs.characterId == 1) {
			updateHeldState();
		} else {
			updateAltState();
		}
	}

	private void chooseStartAction() {
		FighterState fs = this.player;
		fs.phase++;
		fs.cpuStep = 0;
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
			// characterId also picks the move base: 26/31 on the ground, 29/35 on the other
			// branch. The action set is base + 1.
			if (fs.characterId == 1) {
				moveBase = 26;
			} else {
				moveBase = 31;
			}
			fs.vars[11] = fs.subOrigin;
			fs.airborneTimer = 1;
			setAction(moveBase + 1);
		} else {
			int moveBase;
			if (fs.characterId == 1) {
				moveBase = 29;
			} else {
				moveBase = 35;
			}

			// 32 << 6 = 2048, made negative only when mirror is 0. That is the opposite sign rule
			// from launchKnockback.
			fs.velocityX = 32 << 6;
			if (fs.facing == 0) {
				fs.velocityX *= -1;
			}
			fs.airborneTimer = 1;
			setAction(moveBase + 1);
		}
	}

	private void handleAttackInput() {
		if ((player.frameCode & 0xFF) != 0) {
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
		if ((fs.frameCode & 0x8000) == 0) {
			stepSequence();
			return;
		}
		switch (fs.heightState) {
			case 0:
				fs.vars[0] = 0;
				enterStandIdle();
				break;

			case 1:
				fs.vars[0] = 0;
				enterCrouchIdle();
				break;

			case 2:
			case 3:
				fs.baseAnimStart = 0;
				fs.baseAnimEnd = 0;
				fs.vars[0] = 0;
				stepSequence();
				break;
		}
	}

	private void returnToStandIdle() {
		player.vars[0] = 0;
		enterStandIdle();
	}

	private void updateHeldState() {
		final FighterState fs = this.player;
		// While holdTicks is nonzero the move is frozen, and vars[0] is forced to 1 on each
		// frozen tick.
		if (fs.holdTicks != 0) {
			fs.holdTicks--;
			fs.vars[0] = 1;
			return;
		}
		// Move ids route to handlers through this table. Ids not listed do nothing for the tick.
		switch (fs.vars[1]) {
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
				updateRecoveryAlt();
				break;
			}
		}
	}

	private void updateTurn() {
		FighterState fs = this.player;
		switch (fs.cpuStep) {
			case 0:
				fs.cpuStep++;
				// The turn starts facing away from fromSide. Step 2 flips back and shifts homeX by
				// 40 toward the new facing.
				fs.originX = (byte) ((fs.fromSide ^ 1));
				fs.facing = (byte) ((fs.fromSide ^ 1));
				break;

			case 1:
				if ((fs.frameCode & 0xFF) != 0) {
					fs.cpuStep++;
					setAttackState(0, fs.facing ^ 1, 14);
					if (fs == player1) {
						updateStub(fs.characterId, 1);
					}
				}
				stepSequence();
				break;

			case 2:
				if ((fs.frameCode & 0x8000) != 0) {
					fs.originX ^= 1;
					fs.facing ^= 1;
					fs.facingDirty = 1;
					if (fs.facing != 0) {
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

	private void updateRecoveryAlt() {
		final FighterState fs = this.player;
		switch (fs.cpuStep) {
			case 0:
				if (fs.vars[0] != 0) {
					fs.cpuStep = 4;
					fs.vars[0] = 0;
				} else {
					if ((fs.frameCode & 0xFF) != 0) {
						fs.cpuStep++;
						fs.vars[9] = 40;
						fs.velocityY = 0;
						fs.vars[0] = 0;
						fs.moveCount = 1;
					}
					stepSequence();
				}
				return;

			case 1:
				if (bodiesTouching != 0) {
					launchBackKnock();
					return;
				}
				break;

			case 2:
				break;

			case 3:
				decelerate(player);
				// Only a low animFlags byte of exactly 2 advances to the final step.
				if ((fs.frameCode & 0xFF) == 2) {
					fs.cpuStep++;
					playHitSound(fs, 47);
				}
				stepSequence();
				return;

			case 4:
				fs.moveCount = 0;
				if ((fs.frameCode & 0x8000) != 0) {
					endBackKnock();
				} else {
					stepSequence();
				}
				return;

			default:
				return;
		}

		// steps 1 and 2: keep moving until a wall is hit or the timer runs out
		if (fs.vars[0] != 0) {
			launchBackKnock();
		} else {
			// If the wall is touched, the || short-circuits and vars[9] is not decremented.
			// Otherwise the 40-tick budget set in step 0 counts down here.
			if (fs.wallContact == fs.facing + 1 || --fs.vars[9] == 0) {
				fs.vars[0] = 0;
				fs.cpuStep = 4;
				fs.velocityX = 0;
			}
			applyVelocity(player);
		}
	}

	private void launchBackKnock() {
		final FighterState fs = this.player;
		fs.cpuStep = 3;
		fs.accelY = -32;
		fs.velocityY = 0;
		fs.accelX = 0;
		if (fs.facing != 0) {
			// ±64 << 4 = ±1024, with an accelY of -32 and no accelX.
			fs.velocityX = -64 << 4;
		} else {
			fs.velocityX = 64 << 4;
		}
	}

	private void endBackKnock() {
		final FighterState fs = this.player;
		fs.velocityX = 0;
		fs.moveCount = 0;
		fs.vars[0] = 0;
		returnToStandIdle();
	}

	private void updateWaitPhase() {
		FighterState fs = this.player;
		switch (fs.cpuStep) {
			case 0:
				// While pauseFlag is set, the && skips the decrement, and the wait ends at once.
				if (pauseFlag == 0 && --fs.vars[11] > 0) {
					if ((fs.frameCode & 0xFF) == 4 && fs.grabReady == 1 && fs == player1) {
						updateStub(fs.characterId, 1);
					}

					stepSequence();
					return;
				}
				fs.cpuStep++;
				setAnimFrame(55, 0);
				return;
			case 1:
				// This needs the upper byte to be exactly 0x80. That is stricter than the 0x8000
				// bit test used elsewhere.
				if ((fs.frameCode & 0xFF00) == 32768) {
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
			fs.vars[0] = 1;
			return;
		}
		switch (fs.vars[1]) {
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
		switch (fs.cpuStep) {
			case 0:
				fs.cpuStep++;
				setRandomJitter(35);
				setJitterTarget(12, 7);
				fs.cpuStepTimer = -126;
				alignOffsets = getFrameTable();
				alignToOpponent();
				break;

			case 1:
				--fs.cpuStepTimer;
				if (fs.cpuStepTimer == 0 || checkMoveTimer() != 0) {
					resetStance();
					fs.cpuStep++;
					setAnimFrame(61, 0);
					return;
				} else {
					if (checkTimerExpired() != 0) {
						fs.grabReady = 1;
					}
					if ((fs.frameCode & 0xFF) != 0) {
						if (fs.grabReady == 1) {
							if (updateKnockout(10, 0, 0, -16 << 4, 39) != 0) {
								fs.cpuStep++;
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
				if ((fs.frameCode & 0xFF) != 0) {
					playHitSound(fs, 47);
					setHigh16(fs.posY, 40);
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
		switch (fs.cpuStep) {
			case 0:
				fs.moveCount = 1;
				if (fs.vars[0] != 0) {
					startRetreatMove();
					return;
				}
				fs.cpuStep++;
				fs.vars[9] = 40;
				fs.velocityY = 0;

				if ((fs.frameCode & 0xFF) != 0) {
					if (fs.grabReady == 1) {
						playHitSound(null, 38);
					}
				}

				stepSequence();
				return;

			case 1:
				// updateFollowUp runs in this same tick. Unless a wall is touched, it still sees
				// bodiesTouching and starts the retreat, replacing this step.
				if (bodiesTouching != 0) {
					fs.cpuStep++;
					fs.vars[9] = 2;
				}
				break;

			case 2:
				break;

			case 3:
				decelerate(player);
				if (checkGround() != 0) {
					finishAttackAlt();
					return;
				} else {
					if ((fs.frameCode & 0xFF) != 0) {
						if (fs.grabReady == 1) {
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
		if (fs.vars[0] != 0) {
			startRetreatMove();
			return;
		}

		if (fs.wallContact == fs.facing + 1) {
			finishAttackAlt();
			return;
		} else if (bodiesTouching != 0) {
			startRetreatMove();
			return;
		} else {
			--fs.vars[9];

			if (fs.vars[9] == 0) {
				finishAttackAlt();
				return;
			}

			if ((fs.frameCode & 0xFF) != 0) {
				if (fs.grabReady == 1) {
					playHitSound(null, 38);
				}
			}

			stepSequence();
			applyVelocity(player);
		}
	}

	private void startRetreatMove() {
		FighterState fs = this.player;
		fs.cpuStep = 3;
		// 8 << 6 = 512, timer 40 << 6 = 2560, deceleration 2 << 6 = 128. The push is negated when
		// mirrored.
		fs.velocityX = 8 << 6;
		fs.accelX = 0;
		fs.velocityY = 40 << 6;
		fs.accelY = 2 << 6;
		if (fs.facing != 0) {
			fs.velocityX *= -1;
		}
	}

	private void finishAttackAlt() {
		final FighterState fs = this.player;
		playHitSound(fs, 47);
		fs.vars[0] = 0;
		returnToLanding();
	}

	private void updateBlink() {
		final FighterState fs = this.player;
		switch (fs.cpuStep) {
			case 0:
				fs.cpuStep++;
				fs.vars[18] = 1;
				updateTimedEffect();
				return;

			case 1:
				updateTimedEffect();
				break;

			case 2:
				updateEffectAfterPause();
				break;
		}
	}

	private void updateTimedEffect() {
		final FighterState fs = this.player;
		syncFacing();
		// >= 0 grants one extra tick compared with the second step's != 0. A pause switches to
		// step 2 with 20 ticks, which ends on the 20th call.
		if (--fs.vars[11] >= 0) {
			if (pauseFlag != 0) {
				fs.cpuStep++;
				fs.vars[11] = 20;
			}
			tickEffectSound();
		} else {
			// saveRecord starts as null and must be assigned before a timed effect finishes.
			if (saveRecord[0] != 0) {
				SoundManager.stopAll();
			}
			returnToStandIdle();
		}
	}

	private void updateEffectAfterPause() {
		final FighterState fs = this.player;
		syncFacing();
		if (--fs.vars[11] != 0) {
			tickEffectSound();
		} else {
			if (saveRecord[0] != 0) {
				SoundManager.stopAll();
			}
			returnToStandIdle();
		}
	}

	private void tickEffectSound() {
		final FighterState fs = this.player;
		--fs.vars[18];
		if (fs.vars[18] == 0) {
			fs.vars[18] = 8;
			SoundManager.playEffect(1, 4, 256);
		}
		stepSequence();
	}

	private void syncFacing() {
		final FighterState fs = this.player;
		if (fs.facing != fs.originX) {
			fs.facing = (byte) ((fs.facing ^ 1));
			fs.facingDirty = 1;
		}
	}

	private void resetSlots() {
		loadFighterData(3);
		loadStageSequence(3);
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
		byte ready = checkAttackReady();
		if (ready == 0) {
			return 0;
		} else {
			if (ready < 0) {
				return ready;
			} else {
				FighterState fighter = this.player;
				fighter.heightState = 0;
				if (fighter.aerialOrigin != 0) {
					fighter.localPhase = 0;
					playHitSound(null, 37);
				} else if ((fighter.heldKeys & 13) == 0 || trySpecialMove() == 0) {
					fighter.localPhase = 0;
					playHitSound(null, 37);
				}
				return 1;
			}
		}
	}

	private int trySpecialMove() {
		FighterState fs = this.player;
		// The hit box must be set before tryThrow reads it.
		fs.boxX = -22;
		fs.boxY = 53;
		fs.boxWidth = 22;
		fs.boxHeight = 16;
		if (tryThrow((byte) 0) != 0) {
			fs.localPhase = 7;
			return 1;
		}
		return 0;
	}

	private int startMidAttack() {
		final byte ready = checkAttackReady();
		if (ready == 0) {
			return 0;
		}

		if (ready < 0) {
			return ready;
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
		final byte ready = checkAttackReady();
		if (ready == 0) {
			return 0;
		}

		if (ready < 0) {
			return ready;
		}

		final FighterState fs = this.player;
		fs.heightState = 2;
		blockHold = 0;
		// A normal low attack runs when mask bits 14 are clear or no grab starts. Only a started
		// grab reaches the -1 path.
		if ((14 & fs.heldKeys) == 0 || tryGrabMove() >= 0) {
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
		fs.boxX = -22;
		fs.boxY = 56;
		fs.boxWidth = 37;
		fs.boxHeight = 36;
		// The && skips tryThrow when checkCanAct fails. A throw restarts action 5 from phase 0 and
		// returns -1, so startAltAttack reports -1 and sets blockHold.
		if (checkCanAct() != 0 && tryThrow((byte) 1) != 0) {
			fs.localPhase = 1;
			fs.state = 5;
			fs.phase = 0;
			fs.cpuStep = 0;
			return -1;
		}
		return 0;
	}

	private int updateGuardStance() {
		FighterState fs = this.player;
		updateGuardState();
		detectGuardPattern();
		return 0;
	}

	private void updateGuardState() {
		final FighterState fs = this.player;
		// Key bit 4096 skips the whole sequence and settles with defaultShotPower 1.
		if ((fs.pressedKeys & 4096) != 0) {
			defaultShotPower = 1;
			settleGuard();
			return;
		}

		// Guard sequence held in facing. Step 0 initialises. Step 1 waits for back (stickDir bit
		// 8, facing-relative like the other fighters' charge inputs) to be held. Step 2 waits for
		// its release. Step 3 opens a 14-tick window for the low nibble to equal 4 (forward).
		// Step 4 reads a direction.
		switch (facing) {
			case 0:
				++facing;
				guardHoldTicks = 1;
				guardWindow = 0;
				busy = 0;
				return;

			case 1:
				if ((fs.stickDir & 8) == 0) {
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
				if ((player.stickDir & 8) == 0 && (player.chainMode == 0 || player.heightState != 0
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
				if ((fs.stickDir & 0xF) == 4) {
					if ((fs.pressedKeys & 112) != 0) {
						settleGuard();
						return;
					}

					if ((fs.keysBuffered & 112) != 0) {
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
					keys = fs.keysBuffered & 112;
				}
				if (keys == 0) {
					tickGuardTimers();
					return;
				}

				int dir;
				// When several direction bits are set, the lowest wins: 16 gives 0, 32 gives 1,
				// anything else (64) gives 2. defaultShotPower keeps 0..2, and dir becomes a rank of 1..3.
				if ((keys & 16) != 0) {
					dir = 0;
				} else if ((keys & 32) != 0) {
					dir = 1;
				} else {
					dir = 2;
				}

				defaultShotPower = (byte) (dir);
				++dir;

				// busy starts at 3 on entry to this step, so at first every rank settles the
				// guard. Each tick-down lowers busy, after which only low-ranked directions still
				// settle it.
				if (dir > busy) {
					if (checkCanAct() == 0) {
						if (fs.actor == null) {
							if ((fs.frameCode & 255) != 36) {
								if ((fs.frameCode & 255) != 66) {
									if (fs.aerialOrigin == 1) {
										// A chain cancel happens only in the air with chainFlag
										// 1..4. settleGuard accepts up to 5.
										if (chainFlag < 5) {
											if (chainFlag != 0) {
												fs.aerialOrigin = 0;
												fs.state = 6;
												fs.phase = 0;
												fs.cpuStep = 0;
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
		if (checkCanAct() == 0) {
			if (fs.actor == null) {
				if ((fs.frameCode & 255) != 66) {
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
  int fpTickCounter = 0;
  int fpScrollIdx = 0;
  int[][] fpFlagAdd;
  int fpAccum = 0;
  int fpInputFlags = 0;
  int fpTrilCount;
  int fpVirtualX = 0;
  int fpVirtualY = 0;
  Graphics g_inst;
  int frameCounter;
    int originX;
    int originY;
  byte subMode;
  byte level;
  byte stage;
  byte round;
  int combo;
  int hits;
    short timeLeft = 0;
  int timeLimit;
  FighterState player1state = new FighterState(this);
  byte turn;
    int scrollX = 0;
  short scrollStep = 0;
  short scrollLimit = 0;
  int pauseState = 0;
  byte[][] flagTable;
  byte effectState = 0;
  int effectTimer = 0;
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
  byte shotPower;
  byte defaultShotPower;
  byte guardLevel;
  int slideTimer;
  int slideSpeed;
  int slideDistance;
  int[] sequence;
  int lastIndex = -1;
  int nextIndex;

  // Watches the input for a hold-release-tap pattern and then counts down the guard repeats.
  private void detectGuardPattern() {
    FighterState fighter = this.player;
    // A 0x2000 press skips the pattern and tries a block at guard level 2 straight away.
    if ((fighter.pressedKeys & 0x2000) != 0) {
      this.guardLevel = 2;
      this.tryStartBlock();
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
        if ((fighter.stickDir & 2) == 0) {
          this.holdTimer = 1;
        } else if (--this.holdTimer == 0) {
          this.stanceStep++;
        }
        return;
      case 2:
        if ((fighter.stickDir & 2) == 0) {
          this.stanceStep++;
          this.inputWindow = 16;
        }
        return;
      case 3:
        if (--this.inputWindow == 0) {
          this.stanceStep = 0;
        } else if ((fighter.stickDir & 1) != 0) {
          this.inputWindow = 2;
          if ((fighter.pressedKeys & 0x380) == 0 && (fighter.keysBuffered & 0x380) == 0) {
            this.repeatTimer = 8;
            this.repeatCount = 3;
            this.stanceStep++;
          } else {
            this.tryStartBlock();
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
          // keys keeps pressedKeys when it has any of those bits, and falls back to keysBuffered
          // only when it has none.
          if ((keys = fighter.pressedKeys & 0x380) == 0 && (keys = fighter.keysBuffered & 0x380) == 0) {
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
              this.tryStartBlock();
            }
          }
          return;
        }
      default:
        return;
    }
  }

  private void tryStartBlock() {
    FighterState fighter = this.player;
    // A block is refused, and the repeat countdown runs instead, in three cases: an action is
    // locked, the frame id is 36 or 66, or more than 5 attack updates have passed since the last
    // recovery.
    if (this.checkCanAct() == 0 && (fighter.frameCode & 0xff) != 36 && (fighter.frameCode & 0xff) != 66 && this.attemptCount <= 5) {
      this.startBlock();
    } else {
      this.countDown();
    }
  }

  private void countDown() {
    FighterState fighter = this.player;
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
    FighterState fighter = this.player;
    int height = this.highWord(fighter.posY) & 0xffff;
    height -= 40;
    // The cut-off depends on the sign of velocityY. Example: raw height 80 is 40 after the offset,
    // which counts as airborne while velocityY is non-negative (40 >= 32) but not otherwise (40 <
    // 48).
    if (fighter.velocityY >= 0) {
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
    FighterState fighter = this.player;
    // State 6 with specialMode 0 sends updateRootState to the projectile throw, with shotPower
    // restored to its default.
    fighter.state = 6;
    fighter.cpuStep = 0;
    fighter.subStep = 0;
    this.specialStep = 0;
    this.specialMode = 0;
    this.shotPower = this.defaultShotPower;
    this.applyStateChange();
    return -1;
  }

  private byte startBlock() {
    FighterState fighter = this.player;
    fighter.state = 6;
    fighter.cpuStep = 0;
    fighter.subStep = 0;
    this.stanceStep = 0;
    fighter.interruptFlag = 1;
    // specialMode 1 sends updateRootState to the leap attack. For a controlled fighter that attack
    // loads its frame with jumpPower 2.
    this.specialMode = 1;
    this.jumpPower = 2;
    this.applyStateChange();
    return -1;
  }

  private void updateAttackState2() {
    FighterState fighter = this.player;
    if (fighter.cpuWait != 0) {
      fighter.cpuWait--;
      return;
    }
    // Counts attack updates since the last recovery, and every recovery path resets it to 0.
    // tryStartBlock stops allowing a block once it exceeds 5.
    this.attemptCount++;
    switch (fighter.cpuAction) {
      case 0:
        if (fighter.inAir == 0) {
          if (fighter.moveIndex == 7) {
            this.updateStandThrow();
          } else {
            this.updateStandPunch();
          }
        } else {
          this.updateStandKick();
        }
        return;
      case 1:
        if (fighter.inAir == 0) {
          this.updateCrouchAttack();
        } else {
          this.updateCrouchKick();
        }
        return;
      case 2:
        this.updateSpecialState();
        return;
      default:
        return;
    }
  }

  private void updateStandPunch() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.cpuStep++;
        this.loadFrame(32, fighter.moveIndex);
        return;
      case 1:
        if (fighter.frameCode < 0) {
          this.attemptCount = 0;
          this.returnToStand();
        } else {
          // keys pressed this frame
          int pressed = (fighter.previousKeys ^ 0xffff) & fighter.heldKeys;
          // A chain needs three things: a non-zero frame id, a clear tileFlags[7] and a fresh 0x10
          // press. If chooseState declines, the move restarts from moveIndex 0 and the opponent's
          // hitCounter is cleared.
          if ((fighter.frameCode & 0xff) != 0 && fighter.frame.b[7] == 0 && (pressed & 0x10) != 0) {
            if (this.chooseState() != 0) {
              this.runState();
            } else {
              fighter.opponent.hitCounter = 0;
              fighter.moveIndex = 0;
              this.loadFrame(32, fighter.moveIndex);
              this.playHitSound((FighterState) null, 37);
            }
          } else {
            this.stepSequence();
          }
        }
        return;
      default:
        return;
    }
  }

  private void updateStandThrow() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.cpuStep++;
        // Facing follows bit 4 of heldKeys before the frame is loaded: held gives 0, released
        // gives 1.
        if ((fighter.heldKeys & 4) != 0) {
          fighter.facing = 0;
        } else {
          fighter.facing = 1;
        }
        this.loadFrame(32, fighter.moveIndex);
        return;
      case 1:
        if (this.checkMoveReplay() != 0) {
          fighter.cpuStep++;
        }
        return;
      case 2:
        if (fighter.frameCode < 0) {
          fighter.lastFacing = fighter.facing;
          this.attemptCount = 0;
          this.returnToStand();
        } else {
          this.stepSequence();
        }
        return;
      default:
        return;
    }
  }

  private int checkMoveReplay() {
    FighterState fighter = this.player;
    if ((fighter.frameCode & 0xff) == 0) {
      this.stepSequence();
      return 0;
    }
    // Both fighters pause for 12 updates through their waitTimer. The effect's x offset of 128 is
    // mirrored by facing.
    fighter.cpuWait = 12;
    fighter.opponent.cpuWait = 12;
    if (fighter.facing != 0) {
      this.startAttack(1, fighter.facing, 13, 2, 128, 0, 46);
    } else {
      this.startAttack(1, fighter.facing, 13, 2, -128, 0, 46);
    }
    return 1;
  }

  private void updateStandKick() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.cpuStep++;
        this.loadFrame(33, fighter.moveIndex);
        return;
      case 1:
        if (fighter.frameCode < 0) {
          this.attemptCount = 0;
          this.returnToStand();
        } else {
          int pressed = (fighter.previousKeys ^ 0xffff) & fighter.heldKeys;
          // Same chain rule as the standing attack, but the chain key here is 0x80.
          if ((fighter.frameCode & 0xff) != 0 && fighter.frame.b[7] == 0 && (pressed & 0x80) != 0) {
            if (this.chooseState() != 0) {
              this.runState();
            } else {
              fighter.opponent.hitCounter = 0;
              this.loadFrame(33, fighter.moveIndex);
              this.playHitSound((FighterState) null, 37);
            }
          } else {
            this.stepSequence();
          }
        }
        return;
      default:
        return;
    }
  }

  private void updateCrouchAttack() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.cpuStep++;
        this.loadFrame(34, fighter.moveIndex);
        return;
      case 1:
        if (fighter.frameCode < 0) {
          this.attemptCount = 0;
          this.returnToCrouch();
        } else {
          int pressed = (fighter.previousKeys ^ 0xffff) & fighter.heldKeys;
          if ((fighter.frameCode & 0xff) != 0 && fighter.frame.b[7] == 0 && (pressed & 0x10) != 0) {
            if (this.chooseState() != 0) {
              this.runState();
            } else {
              fighter.opponent.hitCounter = 0;
              this.loadFrame(34, fighter.moveIndex);
              this.playHitSound((FighterState) null, 37);
            }
          } else {
            this.stepSequence();
          }
        }
        return;
      default:
        return;
    }
  }

  private void updateCrouchKick() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.moveIndex = 2;
        this.loadFrame(35, fighter.moveIndex);
        // A controlled fighter does not advance the animation in this first update.
        if (fighter.humanControlled == 0) {
          this.stepSequence();
        }
        fighter.cpuStep++;
        return;
      case 1:
        {
          int frame = (fighter.frameCode & 0xff) - 1;
          // Sounds play only on every third global frame. Frame id 1 gives sound 38, higher ids
          // give 39, and id 0 gives none.
          if (this.frameCounter % 3 == 0) {
            if (frame == 0) {
              this.playHitSound((FighterState) null, 38);
            } else if (frame > 0) {
              this.playHitSound((FighterState) null, 39);
            }
          }
          if (fighter.frameCode < 0) {
            if (fighter.humanControlled != 0) {
              this.attemptCount = 0;
              this.returnToCrouch();
            } else {
              this.enterCrouchIdle();
            }
          } else {
            this.stepSequence();
          }
          return;
        }
      default:
        return;
    }
  }

  private void updateSpecialState() {
    switch (this.player.moveIndex) {
      case 1:
        this.updateRisingAttack();
        break;
      default:
        break;
    }
  }

  private void updateRisingAttack() {
    switch (this.player.cpuStep) {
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
    FighterState fighter = this.player;
    fighter.cpuStep++;
    fighter.cpuWait = 12;
    fighter.lastFacing = fighter.facing;
    if (fighter.humanControlled != 0) {
      // Only a controlled fighter can turn, and only when bit 1 or bit 8 is held without bit 4.
      // Other fighters face side ^ 1.
      if ((0xd & fighter.stickDir) != 0 && (fighter.stickDir & 4) == 0) {
        fighter.facing ^= 1;
      }
    } else {
      fighter.facing = (byte) (fighter.side ^ 1);
    }
    if (fighter.velocityY >= 0) {
      // A non-negative velocityY is zeroed before 256 is subtracted, so it always ends at -256 or
      // lower. Example: 512 becomes -256, while -100 becomes -356.
      fighter.velocityY = 0;
    }
    fighter.velocityY -= 256;
    // accelY is added to rather than set, so it keeps its earlier value plus 64.
    fighter.accelY += 64;
    fighter.velocityX = 0;
    this.loadFrame(41, fighter.moveIndex);
    this.decelerate(this.player);
  }

  private void updateRisingAscent() {
    FighterState fighter = this.player;
    this.stepSequence();
    this.decelerate(this.player);
    // updateMotion runs before the landing test, so landing frame 43 is loaded in the same update
    // that lands.
    if (this.checkGround() != 0) {
      fighter.cpuStep++;
      this.loadFrame(43, 0);
    }
  }

  private void spawnRisingEffect() {
    FighterState fighter = this.player;
    fighter.cpuStep++;
    fighter.cpuWait = 12;
    fighter.opponent.cpuWait = 12;
    if (fighter.facing != 0) {
      this.startAttack(5, fighter.facing, 15, 2, 16, 60, 46);
    } else {
      this.startAttack(5, fighter.facing, 15, 2, -16, 60, 46);
    }
  }

  private void finishRisingAttack() {
    FighterState fighter = this.player;
    this.stepSequence();
    if (fighter.frameCode < 0) {
      if (fighter.humanControlled != 0) {
        this.attemptCount = 0;
        this.returnToStand();
      } else {
        fighter.comboStep = 0;
        this.enterStandIdle();
      }
    }
  }

  private void updateRootState() {
    FighterState fighter = this.player;
    // waitTimer freezes the whole special update. checkMoveReplay and spawnRisingEffect use this
    // to hold both fighters for 12 updates.
    if (fighter.cpuWait != 0) {
      fighter.cpuWait--;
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
    FighterState fighter = this.player;
    byte power;
    if (fighter.humanControlled != 0) {
      power = this.shotPower;
    } else {
      // A fighter that is not controlled always throws at power 1, and that value is written back
      // to its power.
      fighter.power = 1;
      power = fighter.power;
    }
    // Steps 0 and 1 fall through to the release check below. Steps 2 and 3 return on their own.
    switch (fighter.cpuStep) {
      case 0:
        if (fighter == this.player1state) {
          this.updateStub(fighter.effectId, 0);
        }
        SoundManager.playEffect(1, 16, 0);
        fighter.cpuStep++;
        this.loadFrame(38, power);
        break;
      case 1:
        break;
      case 2:
        if (fighter.frameCode < 0) {
          fighter.cpuStep++;
          // A holdTimer of 15 gives 14 more animated updates, and the fighter recovers on the
          // 15th.
          fighter.holdTimer = 15;
        }
        this.stepSequence();
        return;
      case 3:
        if (--fighter.holdTimer != 0) {
          this.stepSequence();
        } else if (fighter.humanControlled != 0) {
          this.attemptCount = 0;
          this.returnToStand();
        } else {
          this.enterStandIdle();
        }
        return;
      default:
        return;
    }
    // release frame reached: launch the projectile
    if ((fighter.frameCode & 0xff00) == 256) {
      FighterActor actor;
      if ((actor = this.takeFreeSlot()) != null) {
        this.activeEffect = actor;
        actor.active = 1;
        actor.actorKind = 3;
        actor.posX = fighter.posX;
        actor.posY = fighter.posY;
        actor.facing = fighter.facing;
        actor.power = power;
        actor.owner = fighter;
        fighter.actor = actor;
      }
      fighter.cpuStep++;
    }
    this.stepSequence();
  }

  private void updateLeapAttack() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        if (fighter.humanControlled != 0) {
          this.loadFrame(39, this.jumpPower);
        } else {
          fighter.power = 1;
          this.loadFrame(39, 1);
        }
        fighter.cpuStep++;
        // A controlled fighter takes off in the same update that loads the frame. Other fighters
        // spend one update in step 1 first.
        if (fighter.humanControlled == 0) {
          return;
        }
        break;
      case 1:
        break;
      case 2:
        // While the frame high byte is 1, motion and the landing check are held.
        if ((fighter.frameCode & 0xff00) != 256) {
          // The sound plays only while velocityY still equals the takeoff value set below, checked
          // before updateMotion runs.
          if (fighter.velocityY == 2304) {
            this.playHitSound((FighterState) null, 39);
          }
          this.decelerate(this.player);
          // Landing counts only once velocityY is negative, so hasLanded is not tested while the
          // takeoff velocity is still positive.
          if (fighter.velocityY < 0 && this.checkGround() != 0) {
            fighter.jumping = 0;
            if (fighter.humanControlled != 0) {
              this.attemptCount = 0;
              this.returnToLanding();
            } else {
              this.enterLandingIdle();
            }
          }
        }
        this.stepSequence();
        return;
      default:
        return;
    }
    // take off
    fighter.cpuStep++;
    if (fighter.facing != 0) {
      fighter.velocityX = 384;
    } else {
      fighter.velocityX = -384;
    }
    fighter.accelX = 0;
    fighter.velocityY = 2304;
    fighter.accelY = 96;
    fighter.jumping = 1;
    this.stepSequence();
  }

  private void updateMoveState2() {
    FighterState fighter = this.player;
    if (fighter.cpuWait != 0) {
      fighter.cpuWait--;
      return;
    }
    // On step 0 a ready projectile overrides attackType with 3. In the air this always happens; on
    // the ground only when no projectile actor is out (fighterActor is null).
    if (fighter.cpuStep == 0 && fighter.cpuTrigger != 0 && (fighter.inAir != 0 || fighter.actor == null)) {
      fighter.cpuAction = 3;
    }
    switch (fighter.cpuAction) {
      case 0:
        if (fighter.inAir == 0) {
          this.updateStandMove();
        } else {
          this.airborne();
        }
        return;
      case 1:
        if (fighter.inAir == 0) {
          this.updateCrouchMove();
        } else {
          this.updateCrouchKick();
        }
        return;
      case 2:
        this.updateSpecialMove();
        return;
      case 3:
        this.updateProjectileAction();
        return;
      default:
        return;
    }
  }

  private void updateStandMove() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        if (fighter.isCpu != 0 && this.tryCloseThrow() != 0) {
          fighter.facing = (byte) (fighter.side ^ 1);
        } else {
          fighter.moveIndex = 0;
          this.playHitSound((FighterState) null, 37);
        }
        this.loadFrame(32, fighter.moveIndex);
        this.stepSequence();
        fighter.cpuStep++;
        return;
      case 1:
        if (fighter.moveIndex != 7) {
          if (fighter.frameCode < 0) {
            this.enterStandIdle();
          } else {
            this.checkCancel();
          }
        } else {
          this.finishStandThrow();
        }
        return;
      default:
        return;
    }
  }

  private void finishStandThrow() {
    FighterState fighter = this.player;
    switch (fighter.subStep) {
      case 0:
        if (this.checkMoveReplay() != 0) {
          fighter.subStep++;
        }
        return;
      case 1:
        if (fighter.frameCode < 0) {
          fighter.subStep = 0;
          fighter.lastFacing = fighter.facing;
          this.enterStandIdle();
        } else {
          this.stepSequence();
        }
        return;
      default:
        return;
    }
  }

  private void airborne() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.cpuStep++;
        fighter.moveIndex = 0;
        this.playHitSound((FighterState) null, 37);
        this.loadFrame(33, 0);
        this.stepSequence();
        return;
      case 1:
        if (fighter.frameCode < 0) {
          this.enterStandIdle();
        } else {
          this.checkCancel();
        }
        return;
      default:
        return;
    }
  }

  private void updateCrouchMove() {
    FighterState fighter = this.player;
    switch (fighter.cpuStep) {
      case 0:
        fighter.moveIndex = 0;
        this.playHitSound((FighterState) null, 37);
        this.loadFrame(34, 0);
        this.stepSequence();
        fighter.cpuStep++;
        return;
      case 1:
        if (fighter.frameCode < 0) {
          this.enterCrouchIdle();
        } else {
          this.checkCancel();
        }
        return;
      default:
        return;
    }
  }

  private void checkCancel() {
    FighterState fighter = this.player;
    // If canCancel accepts, the cancel starts and the function returns without advancing the
    // animation. If it rejects, step is set to 0, so the move restarts from its setup on the next
    // update.
    if ((fighter.frameCode & 0xff) != 0 && this.tryUseBoost() != 0) {
      if (this.chooseAttackState() != 0) {
        this.runAttackState();
        return;
      }
      fighter.cpuStep = 0;
    }
    this.stepSequence();
  }

  private void updateSpecialMove() {
    if (this.player.inAir == 1) {
      this.updateRisingAttack();
    }
  }

  private void updateProjectileAction() {
    if (this.player.inAir == 0) {
      this.updateProjectileThrow();
    } else {
      this.updateLeapAttack();
    }
  }

  private byte startKick() {
    FighterState fighter = this.player;
    // A negative result aborts the kick with -1. canAttack asks tryAirAction only for an airborne
    // CPU fighter with non-zero power, and returns 0 otherwise.
    if (this.canAttack() < 0) {
      return -1;
    }
    if (fighter.inAir == 0) {
      fighter.moveIndex = 3;
      this.playHitSound((FighterState) null, 37);
      this.loadFrame(36, 3);
    } else {
      fighter.moveIndex = 3;
      this.playHitSound((FighterState) null, 38);
      this.loadFrame(37, 3);
      fighter.opponent.reactionType = 2;
    }
    return 0;
  }

  private byte canAttack() {
    FighterState fighter = this.player;
    if (fighter.isCpu != 0 && fighter.inAir == 1 && fighter.power != 0) {
      return this.tryGrabMove();
    }
    return 0;
  }

  private void loadFighter5Data() {
    this.loadFighterData(5);
    this.loadStageSequence(5);
  }

  private byte startJump() {
    FighterState fighter = this.player;
    if (this.checkAttackReady() == 0) {
      // When canStartAttack refuses, work[3] is set to 5 and 0 is returned without choosing a
      // move.
      fighter.vars[3] = 5;
      return 0;
    }
    fighter.vars[27] = 0;
    fighter.cpuAction = 0;
    if (fighter.inAir == 0) {
      this.choosePunchMove();
    } else {
      this.chooseKickMove();
    }
    return 1;
  }

  private void choosePunchMove() {
    FighterState fighter = this.player;
    if ((fighter.heldKeys & 0xd) != 0 && this.tryGroundThrow() != 0) {
      fighter.moveIndex = 6;
      return;
    }
    fighter.moveIndex = 1;
    fighter.vars[27] = 1;
    fighter.vars[28] = 21;
    fighter.vars[29] = 0;
    fighter.vars[30] = 1;
    fighter.vars[31] = 16;
    this.playHitSound((FighterState) null, 37);
  }

  private int tryGroundThrow() {
    FighterState fighter = this.player;
    fighter.boxX = -32;
    fighter.boxY = 53;
    fighter.boxWidth = 32;
    fighter.boxHeight = 16;
    // The hit box stays set even when the throw fails. The distance is compared as an unsigned
    // 16-bit value.
    if ((fighter.distance & 0xffff) < 35 && this.tryThrow((byte) 0) != 0) {
      return 1;
    }
    return 0;
  }

  private void chooseKickMove() {
    this.player.moveIndex = 7;
    this.playHitSound((FighterState) null, 39);
  }

  private byte startCrouch() {
    FighterState fighter = this.player;
    if (this.checkAttackReady() == 0) {
      fighter.vars[3] = 5;
      return 0;
    }
    fighter.cpuAction = 1;
    this.choosePowerMove();
    return 1;
  }

  private void choosePowerMove() {
    FighterState fighter = this.player;
    // moveIndex takes the power directly. work[27] to work[31] are filled only for power 0, with
    // work[31] set to 128 in the air and 16 on the ground.
    fighter.moveIndex = fighter.power;
    if (fighter.moveIndex == 0) {
      fighter.vars[27] = 1;
      fighter.vars[28] = 51;
      fighter.vars[29] = 0;
      fighter.vars[30] = 0;
      if (fighter.inAir != 0) {
        fighter.vars[31] = 128;
      } else {
        fighter.vars[31] = 16;
      }
    }
    // The sound is 37 plus the low two bits of power, so 37 to 40.
    this.playHitSound((FighterState) null, 37 + (fighter.power & 3));
  }

  private byte startAttack() {
    FighterState fighter = this.player;
    if (this.checkAttackReady() == 0) {
      fighter.vars[3] = 5;
      return 0;
    }
    fighter.cpuAction = 2;
    if (fighter.inAir == 0) {
      this.startSpecialPunch();
    } else {
      this.startSpecialKick();
    }
    // Only a successful ground throw in startSpecialPunch sets work[15]. startSpecialKick clears it, so an air
    // start always returns 1.
    if (fighter.vars[15] != 0) {
      fighter.state = 5;
      return -1;
    }
    return 1;
  }

  private byte isHighInAir() {
    // Same cut-off of 48 above the 40 offset that isAirborne uses when velocityY is negative, but
    // with no velocity check.
    if (this.highWord(this.player.posY) - 40 >= 48) {
      return 1;
    }
    return 0;
  }

  private void startSpecialPunch() {
    FighterState fighter = this.player;
    fighter.vars[15] = 0;
    fighter.boxX = -22;
    fighter.boxY = 56;
    fighter.boxWidth = 53;
    fighter.boxHeight = 46;
    if (this.isHighInAir() != 0 && (fighter.heldKeys & 0xe) != 0 && this.tryThrow((byte) 1) != 0) {
      fighter.vars[15] = 1;
      fighter.moveIndex = 6;
    } else {
      fighter.moveIndex = 5;
      this.playHitSound((FighterState) null, 39);
    }
    this.loadFrame(36, fighter.moveIndex);
  }

  private void startSpecialKick() {
    FighterState fighter = this.player;
    fighter.vars[15] = 0;
    this.setAttack((byte) 5, (byte) 5, (byte) 0);
    this.loadFrame(37, fighter.moveIndex);
  }

  private void setAttack(byte move, byte variant, byte soundIndex) {
    this.player.moveIndex = move;
    this.playHitSound((FighterState) null, 37 + (soundIndex & 3));
  }

  private void updateStateMachine() {
    FighterState fighter = this.player;
    // The tap detection runs before the idle state on every update.
    this.detectDownUpCommand();
    this.updateIdleState();
  }

  // Same hold-release-tap detection as the stance input, kept in the fighter's work array.
  private void detectDownUpCommand() {
    FighterState fighter = this.player;
    if ((fighter.pressedKeys & 0x2000) != 0) {
      this.beginHit(1);
      return;
    }
    // work[12] is the step, work[0] the hold counter, work[1] the 16-update window and work[2] the
    // updates since the tap.
    switch (fighter.vars[12]) {
      case 0:
        // Unlike the stance version, step 0 here waits until bit 2 is held instead of advancing at
        // once.
        if ((fighter.heldKeys & 2) == 0) {
          return;
        }
        fighter.vars[12]++;
        fighter.vars[0] = 1;
        return;
      case 1:
        if ((fighter.heldKeys & 2) == 0) {
          fighter.vars[12] = 0;
          return;
        }
        if (--fighter.vars[0] == 0) {
          fighter.vars[12]++;
        }
        return;
      case 2:
        if ((fighter.heldKeys & 2) == 0) {
          fighter.vars[12]++;
          fighter.vars[1] = 16;
        }
        return;
      case 3:
        if (--fighter.vars[1] == 0) {
          fighter.vars[12] = 0;
          return;
        }
        if ((fighter.heldKeys & 1) == 0) {
          return;
        }
        fighter.vars[12]++;
        // work[2] starts at -1 and the fall-through increments it, so the tap update itself counts
        // as 0. A 0x380 press from either source during updates 0 to 10 starts the hit; after that
        // the step resets.
        fighter.vars[2] = -1;
        fighter.vars[1] = 3;
        break;
      case 4:
        break;
      default:
        return;
    }
    fighter.vars[2]++;
    fighter.vars[1]--;
    if (fighter.vars[2] <= 10) {
      if (((fighter.pressedKeys | fighter.keysBuffered) & 0x380) != 0) {
        this.beginHit(1);
        return;
      }
    } else {
      fighter.vars[12] = 0;
    }
  }

  private void beginHit(int hitType) {
    FighterState fighter = this.player;
    // Nothing happens while an action is locked or work[3] is 0. The start helpers set work[3] to
    // 5 when canStartAttack refuses.
    if (this.checkCanAct() == 0 && fighter.vars[3] != 0) {
      fighter.state = 6;
      fighter.cpuStep = 0;
      fighter.subStep = 0;
      fighter.vars[14] = 0;
      fighter.interruptFlag = 1;
      fighter.vars[5] = hitType;
      // Clearing work[12] and work[1] makes the tap detection start over after the hit.
      fighter.vars[12] = 0;
      fighter.vars[1] = 0;
      fighter.posY = this.setHigh16(fighter.posY, 40);
      this.loadFrame(41, 0);
    }
  }
    int contState = 0;
    int helpIndex = 0;
    int speed;
    int auxTimer;
    int auxCount;
    int auxLimit;
    int[] adBuf;
    int auxFlag;
    int auxIndex;
    int numRounds = 0;
    private void updateIdleState() {
        FighterState f = player;
        switch (f.vars[18]) {
            case 0:
                // Case 0 runs once to reset the press counters; input is tracked from the next
                // tick.
                f.vars[18]++;
                f.vars[21] = 1;
                f.vars[22] = 0;
                f.vars[23] = 1;
                f.vars[24] = 0;
                f.vars[25] = 1;
                f.vars[26] = 0;
                return;
            case 1:
                f.vars[17] = f.heldKeys;

                // 896 is 0x380, bits 7 to 9 of the key state; any of them counts as a press.
                if ((f.vars[17] & 896) != 0) {
                    f.vars[26]++;
                    f.vars[25] = 15;
                } else {
                    // vars[25] starts at 1, so the first tick without a press clears the count.
                    // Each press rearms a 15-tick window, and 15 quiet ticks reset the count.
                    if (--f.vars[25] == 0) {
                        f.vars[26] = 0;
                        f.vars[25] = 15;
                    }
                }

                // Input is handled only when checkCanAct returns 0 and vars[3] is nonzero.
                if (checkCanAct() == 0) {
                    if (f.vars[3] == 0) {
                        return;
                    }
                    // Bit 0x1000 enters the hit state directly; otherwise the press count decides.
                    if ((f.heldKeys & 0x1000) != 0) {
                        startMashMove(1);
                    } else {
                        f.vars[32] = 0;
                        checkMashCount(f.vars[17]);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }
    private void checkMashCount(int flags) {
        FighterState f = player;

        // Needs one of the keys down on this tick and at least 10 presses counted without a
        // 15-tick gap.
        if ((896 & flags) != 0 && f.vars[26] >= 10) {
            startMashMove(1);
            return;
        }
        return;
    }

    private void startMashMove(int state) {
        FighterState f = player;

        // mode 6 with vars[14] = 1 routes updateAttackPhase to updateMashMove.
        f.vars[20] = state;
        f.mode  = 6;
        f.cpuStep  = 0;
        f.subStep  = 0;
        f.actionFlag  = 1;
        f.vars[14] = 1;
        loadFrame(44, state);

        // Only the fighter held in player1 updates its status.
        if (f == player1) {
            updateStub(f.characterId, 1);
        }
        return;
    }
    private void updateMoveState() {
        FighterState f = player;

        // While delay counts down, vars[13] mirrors it. It is not written when delay reaches zero,
        // so it keeps 1 afterwards; startDashOrTurn tests vars[13].
        if (f.cpuWait != 0) {
            if (--f.cpuWait != 0) {
                f.vars[13] = f.cpuWait;
            }
            return;
        }

        // vars[3] counts down one per tick and never goes below zero.
        if (f.vars[3] != 0) {
            f.vars[3]--;
        }

        switch (f.cpuAction) {
            case 0:
                if (f.stanceVariant == 0) {
                    updateLowStance();
                } else {
                    updateStanceA();
                }
                return;
            case 1:
                updateBasicAttack();
                return;
            case 2:
                if (f.stanceVariant == 0) {
                    updateJumpCarry();
                } else {
                    startDashOrTurn();
                }
                return;
        }

        return;
    }
    private void updateBasicAttack() {
        FighterState f = player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                loadBasicAttackFrame();
                return;
            case 1:
                // A negative frameCode is treated as the end of the sequence, as in the other
                // state machines here.
                if (f.frameCode < 0) {
                    chooseRecovery();
                    return;
                }
                stepSequence();
                return;
        }
        return;
    }

    private void chooseRecovery() {
        if (player.opponent.flagTable[12] != 0) {
            returnToCrouch();
        } else {
            returnToStand();
        }
    }
    private void loadBasicAttackFrame() {
        // The index is moveType * 2 + variant; for example, moveType 1 and variant 1 give frame
        // 35. Only moveType 0 or 1 with variant 0 or 1 stays inside the four entries.
        byte[] frames = {32, 33, 34, 35};
        FighterState f = player;
        loadFrame(frames[f.cpuAction * 2 + f.stanceVariant], f.animColumn);
    }
    private void updateLowStance() {
        if (player.animColumn < 6) {
            updateBasicAttack();
        } else {
            updateCrouchBlock();
        }
    }

    private void updateCrouchBlock() {
        FighterState f = player;

        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;

                // heldKeys bit 3 picks facing 1.
                if ((f.heldKeys & 8) != 0) {
                    f.facing = 1;
                } else {
                    f.facing = 0;
                }

                loadFrame(32, f.animColumn);

                if (f == player1) {
                    updateStub(f.characterId, 1);
                }
                return;
            case 1:
                stepSequence();

                // Bit 7 of frameCode triggers the attack state. counter then holds for 10 ticks
                // before step 3 plays out the rest.
                if ((f.frameCode & 128) != 0) {
                    f.cpuStep++;
                    f.attackFacing = f.facing;

                    f.counter = 10;

                    setAttackState(6, f.facing, 13);
                }
                return;
            case 2:
                if (--f.counter == 0) {
                    f.cpuStep++;
                }
                return;
            case 3:
                stepSequence();

                if (f.frameCode < 0) {
                    returnToStand();
                }
                return;
        }
    }
    private void updateStanceA() {
        FighterState f = player;
        updateBasicAttack();
    }
    private void updateJumpCarry() {
        FighterState f = player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                if ((f.heldKeys & 8) != 0) {
                    f.facing = 1;
                } else {
                    f.facing = 0;
                }
                // The 12-tick delay is counted down by updateMoveState before case 1 runs.
                f.cpuWait = 12;
                if (f == player1) {
                    updateStub(f.characterId, 1);
                }
                return;
            case 1:
                decelerate(player);

                // Landing, meaning negative velocityY with ground contact, takes precedence over
                // bit 7 of frameCode.
                if (f.velocityY < 0 && checkGround() != 0) {
                    f.cpuStep++;
                    loadFrame(36, 8);
                    f.attackFacing = f.facing;
                    setAttackState(6, f.facing, 14);
                } else if ((f.frameCode & 128) != 0) {
                    f.mode = 2;
                    f.cpuStep = 3;
                    f.subStep = 0;
                    f.actionFlag = 0;
                    f.attackFacing = f.facing;
                    setAttackState(4, f.facing, 14);
                } else {
                    stepSequence();
                }
                return;
            case 2:
                f.cpuStep++;
                return;
            case 3:
                if (f.frameCode < 0) {
                    returnToStand();
                } else {
                    stepSequence();
                }
                return;
        }
    }
    private void startDashOrTurn() {
        FighterState f = player;

        // With vars[13] zero the fighter keeps falling until it lands; a nonzero value launches
        // the dash.
        if (f.vars[13] == 0) {
            decelerate(player);

            if (f.velocityY < 0 && checkGround() != 0) {
                if (f.humanControlled != 0) {
                    returnToLanding();
                } else {
                    f.landingFlag = 0;
                    enterLandingIdle();
                }
            } else {
                if (f.frameCode == 1) {
                    return;
                }
                stepSequence();
            }
        } else {
            f.mode = 2;
            f.cpuStep = 1;
            f.subStep = 0;

            if (f.humanControlled == 0) {
                f.frameIndex = 35;
                f.chainFlag = 0;
            }

            f.actionFlag = 0;

            f.airFlag = 1;
            // Saved before the overwrite because the direction chosen below depends on it.
            int prevVelX = f.velocityX;
            f.velocityX = 1024;
            f.velocityY = 1536;
            f.accelX = 5;
            f.accelY = 72;

            // Direction follows the previous horizontal velocity unless the screen edge forced it
            if (checkScreenBounds() == 0) {
                // With no previous motion only velocityX follows facing; accelX stays positive.
                if (prevVelX == 0) {
                    if (f.facing == 0) {
                        f.velocityX = (short)(-f.velocityX);
                    }
                } else if (prevVelX < 0) {
                    f.velocityX = (short)(-f.velocityX);
                    f.accelX = (short)(-f.accelX);
                }
            }
        }
    }

    /**
     * animIndex2 shifts both margins: with it at 0 the left bound is 96 and the right bound is 384
     * - 96 = 288. Past the left bound nothing changes; past the right bound both velocity and
     * acceleration flip. Returning 1 keeps startDashOrTurn from choosing the direction itself.
     */
    private byte checkScreenBounds() {
        FighterState f = player;

        if (highWord(f.posX) < animIndex2 + 96) {
            return 1;
        } else if (highWord(f.posX) > animIndex2 + 384 - 96) {
            f.velocityX = (short)(-f.velocityX);
            f.accelX = (short)(-f.accelX);
            return 1;
        }

        return 0;
    }
    private void updateAttackPhaseAlt() {
        FighterState f = player;

        if (f.cpuWait != 0) {
            f.cpuWait--;
            return;
        }

        // vars[14] picks the branch; startMashMove sets it to 1.
        switch (f.vars[14]) {
            case 0:
                updateSlashStart();
                return;
            case 1:
                updateMashMove();
                return;
        }
    }

    private void updateSlashStart() {
        FighterState f = player;

        // altMode shifts the dispatch by one. With altMode set, f.cpuStep 0 runs case 1, so frame
        // 41 is never loaded. The increments inside the cases still act on f.cpuStep, so the
        // offset holds for the whole swing.
        int step = f.cpuStep;

        if (f.humanControlled != 0) {
            step++;
        }

        // Cases 0 and 1 break instead of returning, so they fall into the launch block below;
        // every other case returns on its own.
        switch (step) {
            case 0:
                f.cpuStep++;
                f.vars[5] = 1;
                loadFrame(41, 0);
                break;
            case 1:
                break;
            case 2:
                f.cpuStep++;
                advanceSwingFrame();
                return;
            case 3:
                // Any negative vertical velocity and its acceleration are cleared on reaching this
                // stage.
                if (f.velocityY < 0) {
                    f.velocityY = 0;
                    f.accelY = 0;
                }
                decreaseSwingFrame();
                return;
            case 4:
                // vars[4], set to 16 at launch, counts the frames allowed at the floor period. The
                // step-- keeps the swing cycling through cases 3 and 4 until vars[4] reaches zero.
                if (--f.vars[4] != 0) {
                    decreaseSwingFrame();
                    f.cpuStep--;
                } else {
                    f.cpuStep++;
                    f.counter = 12;
                    decelerate(player);
                }
                return;
            case 5:
                // The counter starts at 12, so bit 7 is first set on the 13th tick, when it goes
                // from 0 to -1. From then on each tick checks for ground and, while airborne,
                // forces a downward velocity.
                if ((--f.counter & 0x80) != 0) {
                    if (checkGround() != 0) {
                        f.cpuStep++;
                        playHitSound(f, 47);
                        loadFrame(43, 0);
                        stepSequence();
                        return;
                    }
                    f.velocityY = -1024;
                    f.accelY = -96;
                }
                if (--f.vars[8] != 0) {
                    decelerate(player);
                } else {
                    f.vars[9]++;
                    f.vars[9] &= 7;
                    f.vars[6] += f.vars[10];

                    // Speeding back up is capped at vars[7], the launch period.
                    if (f.vars[6] > f.vars[7]) {
                        f.vars[6] = f.vars[7];
                    }

                    advanceSwingFrame();
                }
                return;
            case 6:
                if (f.frameCode < 0) {
                    f.lockFlag = 0;
                    if (f.humanControlled != 0) {
                        returnToStand();
                    } else {
                        enterStandIdle();
                    }
                } else {
                    stepSequence();
                }
                return;
            default:
                return;
        }

        // Launch happens once the wind-up sequence ends. vars[6] is the frame period in 1/256
        // ticks: 1152 gives 1152 >> 8 = 4 ticks per frame. vars[10] = 80 is the change per frame,
        // and vars[7] keeps the starting 1152 as the cap for speeding back up.
        if (f.frameCode < 0) {
            f.cpuStep++;
            f.vars[9] = 0;
            f.vars[6] = 1152;
            f.vars[10] = 80;
            f.vars[4] = 16;
            f.vars[7] = f.vars[6];
            f.velocityX = 896;
            f.accelX = 0;
            f.velocityY = 1536;
            f.accelY = 128;
            countHit();
            f.lockFlag = 1;

            if (f == player1) {
                updateStub(f.characterId, 0);
            }

            if (f.facing == 0) {
                f.velocityX = (short)(-f.velocityX);
            }
        }

        stepSequence();
    }

    private void advanceSwingFrame() {
        byte[] frames = {42, 45, 46};
        FighterState f = player;
        // Ticks until the next frame: 1152 gives 4, and the 256 floor gives 1.
        f.vars[8] = f.vars[6] >> 8;
        loadFrame(frames[f.vars[5]], f.vars[9]);

        if (f.frameCode < 0) {
            playHitSound(f, 37);
        }

        decelerate(player);
    }

    private void decreaseSwingFrame() {
        FighterState f = player;

        if (--f.vars[8] != 0) {
            decelerate(player);
        } else {
            f.vars[9]++;
            // & 7 wraps the frame index through 0 to 7.
            f.vars[9] &= 7;
            // Each frame lowers the period by 80. From 1152 it drops below 256 on the 12th frame
            // (1152 - 12 * 80 = 192), where it is clamped to 256 and the step advances.
            f.vars[6] -= f.vars[10];

            if (f.vars[6] < 256) {
                f.cpuStep++;
                f.vars[6] = 256;
            }

            advanceSwingFrame();
        }
    }

    private void updateMashMove() {
        FighterState f = player;
        switch (f.cpuStep) {
            case 0:
                // Here a nonzero high byte of frameCode moves to the next step, not the negative
                // value used elsewhere.
                if ((f.frameCode & 0xFF00) != 0) {
                    f.cpuStep++;
                    countHit();
                    f.vars[19] = 15;
                    continueMashMove();
                } else {
                    stepSequence();
                }
                return;
            case 1:
                continueMashMove();
                return;
            case 2:
                if ((f.frameCode & 0xFF00) != 0) {
                    returnToStand();
                } else {
                    stepSequence();
                }
                return;
        }
    }

    private void continueMashMove() {
        // Only bounds[1] is read, since slot is fixed at 1. A new press restarts the pose only
        // while vars[19] is above 5, that is, in the first 10 ticks of its 15-tick window.
        byte[] bounds = {0, 5, 10, 0};

        FighterState f = player;

        if (f.frameCode < 0 && f == player1) {
            updateStub(f.characterId, 1);
        }

        // While animIndex3 or pauseFlag is set, input is skipped and the pose ends at once.
        if (animIndex3 == 0 && pauseFlag == 0) {
            if (checkAirborne() != 0) {
                enterFall();
                return;
            }

            if ((f.vars[17] & 896) != 0) {
                pickAttackSlot(f.vars[17] & 896);
                f.strength = 1;
                int slot = 1;

                if (f.vars[19] > bounds[slot]) {
                    f.vars[19] = 15;

                    if (f.vars[20] == slot) {
                        stepSequence();
                    } else {
                        f.vars[20] = slot;
                        short lastFrameCode = f.frameCode;
                        loadFrame(44, slot);
                        loadSequence(f);
                    }

                    return;
                }
            }

            if (--f.vars[19] != 0) {
                stepSequence();
                return;
            }
        }

        // Reached when vars[19] runs out or input handling is skipped.
        f.cpuStep++;
        loadFrame(44, 3);
    }
    private void selectAttackAnim() {
        FighterState f = player;

        // Only the low 16 bits of distance are compared. Below vars[2] the level comes from
        // vars[0], otherwise from vars[1]. With vars[2] = 0, as updateIdleAi sets it, the near
        // branch can never run.
        if ((f.distance & 0xFFFF) < f.vars[2]) {
            f.animColumn = (byte) f.vars[0];
        } else {
            f.animColumn = (byte) f.vars[1];
        }

        loadBasicAttackFrame();
        return;
    }
    private void updateMatchState() {
        FighterState f = player;

        if (f.cpuWait != 0) {
            if (--f.cpuWait != 0) {
                f.vars[13] = f.cpuWait;
            }
            return;
        }

        // retreat takes priority over moveType.
        if (f.retreat != 0) {
            updateRetreat();
            return;
        }

        switch (f.cpuAction) {
            case 0:
                updateFighterAiZero();
                return;
            case 1:
                updateIdleAi();
                return;
            case 2:
                updateEvadeAi();
                return;
        }

        return;
    }
    private void checkBoostChain() {
        FighterState f = player;
        if (f.frameCode < 0) {
            updateStance();
        } else if ((f.frameCode & 0xFF) == 0 || f.vars[11] == 0 || tryUseBoost() == 0) {
            stepSequence();
        } else {
            if (chooseAttackState() != 0) {
                tryUseBoostAlt();
            } else {
                // strength 0 to 2 gives sound ids 37 to 39.
                playHitSound(null, 37 + (f.strength & 3));
                selectAttackAnim();
            }
        }
    }
    private void updateFighterAiZero() {
        if (player.stanceVariant == 0) {
            updateAttackAiZero();
        } else {
            updateAttackAiOne();
        }
    }

    private void updateAttackAiZero() {
        FighterState f = player;

        switch (f.cpuStep) {
            case 0:
                // A counter skips step 1 and uses moveLevel strength + 5.
                if (f.canCounter != 0 && checkCloseRange() != 0) {
                    f.cpuStep = 2;
                    f.facing = f.targetFacing;
                    f.animColumn = (byte)(f.strength + 5);
                    loadFrame(32, f.animColumn);

                    if (f == player1) {
                        updateStub(f.characterId, 1);
                    }
                    return;
                }

                f.cpuStep++;
                f.vars[0] = 1;
                f.vars[1] = 1;
                f.vars[11] = 1;
                // This method only runs with variant 0, so the threshold is always 21; both levels
                // are 1 anyway.
                f.vars[2] = 21 + f.stanceVariant * 15;
                playHitSound(null, 37);
                selectAttackAnim();
                return;
            case 1:
                checkBoostChain();
                return;
            case 2:
                f.cpuStep++;
                loadFrame(32, f.animColumn);
                return;
            case 3:
                stepSequence();

                if ((f.frameCode & 0x80) != 0) {
                    f.cpuStep++;
                    f.attackFacing = f.facing;

                    f.counter = 10;

                    setAttackState(6, f.facing, 13);
                }
                return;
            case 4:
                if (--f.counter == 0) {
                    f.cpuStep++;
                }
                return;
            case 5:
                stepSequence();

                if (f.frameCode < 0) {
                    enterStandIdle();
                }
                return;
        }
    }
    private void updateAttackAiOne() {
        FighterState f = player;
        f.strength = 2;

        switch (f.cpuStep) {
            case 0:
                break;
            case 1:
                checkBoostChain();
                return;
            default:
                // Any step past 1 restarts the approach from step 0, and strength is forced to 2
                // on every tick.
                f.cpuStep = 0;
                break;
        }

        f.cpuStep++;
        f.vars[0] = 7;
        f.vars[1] = 7;
        // vars[11] = 0 stops checkBoostChain from chaining.
        f.vars[11] = 0;
        f.vars[2] = 41;
        playHitSound(null, 39);
        selectAttackAnim();
        return;
    }
    private void updateIdleAi() {
        FighterState f = player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;

                if (f.stanceVariant == 0) {
                    f.strength = 0;
                } else {
                    f.strength = 2;
                }

                f.vars[0] = f.strength;
                f.vars[1] = f.strength;

                if (f.strength == 0) {
                    f.vars[11] = 1;
                } else {
                    f.vars[11] = 0;
                }

                f.vars[2] = 0;
                playHitSound(null, 37 + (f.strength & 3));
                selectAttackAnim();
                return;
            case 1:
                checkBoostChain();
                return;
        }
    }
    private void updateEvadeAi() {
        if (player.canCounter != 0) {
            updateCounterAi();
        } else {
            startDashOrTurn();
        }

        return;
    }
    private void updateCounterAi() {
        FighterState f = player;

        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                f.cpuWait = 12;
                f.facing = f.targetFacing;
                loadFrame(36, 6);

                if (f == player1) {
                    updateStub(f.characterId, 1);
                }
                return;
            case 1:
                decelerate(player);

                if (f.velocityY < 0 && checkGround() != 0) {
                    f.cpuStep++;
                    loadFrame(36, 8);
                    f.attackFacing = f.facing;
                    setAttackState(6, f.facing, 14);
                } else if ((f.frameCode & 0x80) != 0) {
                    f.mode = 2;
                    f.cpuStep = 4;
                    f.subStep = 0;
                    f.actionFlag = 0;
                    f.comboFlag = 0;
                    f.chainFlag = 0;
                    f.attackFacing = f.facing;
                    setAttackState(4, f.facing, 14);
                } else {
                    stepSequence();
                }

                return;
            case 2:
                if (f.frameCode < 0) {
                    f.chainFlag = 0;
                    f.landingFlag = 0;
                    enterLandingIdle();
                } else {
                    stepSequence();
                }
                return;
        }
    }
    private byte tryUseBoostAlt() {
        FighterState f = player;
        // A negative result means the throw already put the fighter in mode 5.
        if (checkThrowReach() < 0) {
            return -1;
        }

        if (f.stanceVariant == 0) {
            // For variant 0, vars[12] is cleared first, so only a nonzero variant can switch to
            // mode 5 here.
            f.vars[12] = 0;
            loadFrame(36, 5);
            playHitSound(null, 39);
        } else {
            loadFrame(37, 5);
            playHitSound(null, 37);
        }

        if(f.vars[12] != 0) {
            f.mode = 5;
            return -1;
        }
        return 0;
    }
    private byte checkThrowReach() {
        FighterState f = player;
        // The box is set before the checks and stays set even when 0 is returned.
        f.boxX = -30;
        f.boxY  = 56;
        f.boxWidth = 37;
        f.boxHeight = 36;

        if (f.stanceVariant != 0 || f.canCounter == 0 || isHighInAir() == 0) {
            return 0;
        }

        if(tryThrow((byte)1) != 0) {
            f.mode = 5;
            return -1;
        }
        return 0;
    }
    private void updateRetreat() {
        if (player.stanceVariant == 0) {
            updateSlashStart();
        } else {
            updateRetreatTimer();
        }

        return;
    }
    private void updateRetreatTimer() {
        FighterState f = player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                f.vars[3] = f.guardTime;
                f.strength = 1;
                loadFrame(44, 1);

                if (f == player1) {
                    updateStub(f.characterId, 1);
                }
                return;
            case 1:
                if (f.frameCode < 0 && f == player1) {
                    updateStub(f.characterId, 1);
                }

                // pauseFlag ends the guard at once; otherwise it lasts guardTime ticks.
                if (pauseFlag != 0 || --f.vars[3] == 0) {
                    enterStandIdle();
                } else {
                    stepSequence();
                }
                return;
        }
    }
    private void loadFighter6Data() {
        loadFighterData(6);
        loadStageSequence(6);
    }
    private int chooseNextMove2() {
        FighterState f = player;

        // Bit 0x2000 overrides everything: the fighter resets to a standing strength-1 move and
        // success is reported.
        if ((f.heldKeys & 8192) != 0) {
            aiTarget         = 1;
            f.vars[13]  = 0;
            f.stanceVariant     = 0;
            f.cpuAction     = 0;
            f.strength     = 1;
            resetToStand();
            return 1;
        }

        if (chooseAttack() == 0) {
            f.vars[5] = 5;
            return 0;
        }

        f.vars[13] = 0;
        f.cpuAction = 0;

        if (f.stanceVariant != 0) {
            switch (f.strength) {
                case 0:
                    return startLightAttack();
                case 1:
                    return startAttackA();
                case 2:
                    return startAttackB();
            }

            return 0;
        }

        // With no key in mask 112, no presses are counted and the attack follows strength
        // directly.
        if ((f.heldKeys & 112) == 0) {
            switch (f.strength) {
                case 0:
                    return startStandAttack();
                case 1:
                    return tryCrouchAttack();
                case 2:
                    return tryHighAttack();
            }

            return 0;
        }

        switch (f.vars[18]) {
            case 0:
                f.vars[18]++;
                f.vars[21] = 1;
                f.vars[22] = 0;
                f.vars[23] = 1;
                f.vars[24] = 0;
                f.vars[25] = 1;
                f.vars[26] = 0;
                break;
            case 1:
                f.vars[17] = f.heldKeys;

                if ((f.vars[17] & 112) != 0) {
                    ++f.vars[26];
                    f.vars[25] = 15;
                } else {
                    if (--f.vars[25] == 0) {
                        f.vars[26] = 0;
                        f.vars[25] = 15;
                    }
                }

                f.vars[32] = 0;

                // This is the same press counter as updateIdleState, but on mask 112 (0x70) with a
                // threshold of 3. Clearing vars[18] makes the next call reinitialise the counters.
                if ((f.vars[17] & 112) != 0 && f.vars[26] >= 3) {
                    f.vars[18] = 0;
                    resetToStand();
                    return 1;
                }
                break;
            default:
                break;
        }

        switch (f.strength) {
            case 0:
                return startStandAttack();
            case 1:
                return tryCrouchAttack();
            case 2:
                return tryHighAttack();
        }

        return 0;
    }
    private int startStandAttack() {
        FighterState f = player;

        playHitSound(null, 37);
        f.animColumn = 1;

        // Within 40 units the closer level 0 is used.
        if ((f.distance & 0xFFFF) <= 40) {
            f.animColumn = 0;
        }

        f.vars[13] = 1;
        f.vars[15] = 40;
        f.vars[16] = 0;
        f.vars[17] = 1;
        f.vars[14] = 16;

        return 1;
    }

    private int tryCrouchAttack() {
        FighterState f = player;

        if (checkMoveTimerAlt() != 0) {
            return 1;
        }

        playHitSound(null, 38);
        f.animColumn = 2;

        return 1;
    }

    private int tryHighAttack() {
        FighterState f = player;

        if (checkMoveTimerAlt() != 0) {
            return 1;
        }

        playHitSound(null, 39);
        f.animColumn = 3;

        return 1;
    }

    private int checkMoveTimerAlt() {
        FighterState f = player;

        if ((f.heldKeys & 13) != 0 && checkCloseRange() != 0) {
            // moveLevel 6 later sends updateLowStance to updateCrouchBlock. Callers return on this
            // result without playing a sound.
            f.animColumn = 6;
            return 1;
        }

        return 0;
    }

    private int checkCloseRange() {
        FighterState f = player;

        f.boxX = -37;
        f.boxY  = 53;
        f.boxWidth = 37;
        f.boxHeight = 16;

        // This compares the whole int distance, so a negative value also passes.
        if (f.distance <= 40 && tryThrow((byte)0) != 0) {
            return 1;
        }

        return 0;
    }

    private int startLightAttack() {
        FighterState f = player;

        playHitSound(null, 37);
        f.animColumn = 0;

        // Here the nearer range gives level 1, the reverse of startStandAttack.
        if (f.distance <= 32) {
            f.animColumn = 1;
        }

        return 1;
    }
    int hitFlag;
    int effectTotal;
    int[] particleX;
    int[] particleY;
    int[] particleSpeedX;
    int[] particleSpeedY;
    int[] particleLife;
    int[] particleType;
    int particleCount;
    int[] shakeOffsets = new int[3];
    int shakeStrength;

    private int startAttackA() {
        FighterState fighter = this.player;
        fighter.boxX = -37;
        fighter.boxY = 53;
        fighter.boxWidth = 37;
        fighter.boxHeight = 16;
        this.playHitSound(null, 38);
        fighter.animColumn = 3;
        return 1;
    }

    private int startAttackB() {
        FighterState fighter = this.player;
        this.playHitSound(null, 39);
        fighter.animColumn = 4;
        return 1;
    }

    private int updateIdle() {
        FighterState fighter = this.player;
        if ((fighter.pressedKeys & 0x2000) != 0) {
            this.aiTarget = 1;
            fighter.vars[13] = 0;
            fighter.stanceVariant = 0;
            fighter.cpuAction = 0;
            fighter.attackLevel = 1;
            this.resetToStand();
            return 1;
        }
        if (this.chooseAttack() == 0) {
            return 0;
        }
        fighter.vars[13] = 0;
        fighter.cpuAction = 1;
        if (fighter.stanceVariant == 0) {
            // A press from group 0x70 together with one from 0x380, while the key in
            // comboTable[15][1] is not held, cancels to stand. It takes the same reset as bit
            // 0x2000.
            if ((fighter.pressedKeys & 0x70) != 0 && (fighter.pressedKeys & 0x380) != 0 && this.isHeld(this.comboTable[15][1]) == 0) {
                this.aiTarget = 1;
                fighter.vars[13] = 0;
                fighter.stanceVariant = 0;
                fighter.cpuAction = 0;
                fighter.attackLevel = 1;
                this.resetToStand();
                return 1;
            }
            switch (fighter.attackLevel) {
                case 0: {
                    return this.startIdle();
                }
                case 1: {
                    return this.startAttackC();
                }
                case 2: {
                    return this.startAttackD();
                }
            }
            return 0;
        }
        // Masking with 3 keeps the sound id in 37..40 for any moveIndex.
        this.playHitSound(null, 37 + (fighter.attackLevel & 3));
        fighter.vars[13] = 0;
        fighter.animColumn = fighter.attackLevel;
        // moveId 0 returns before moveVars[14..17] are set. moveVars[13] is already 0, so no chain
        // can start from it.
        if (fighter.animColumn == 0) {
            return 1;
        }
        fighter.vars[13] = 0;
        fighter.vars[15] = 0;
        fighter.vars[16] = 0;
        fighter.vars[17] = 0;
        fighter.vars[14] = 512;
        return 1;
    }

    private int startIdle() {
        FighterState fighter = this.player;
        this.playHitSound(null, 37);
        fighter.animColumn = 0;
        fighter.vars[13] = 1;
        fighter.vars[15] = 0;
        fighter.vars[16] = 0;
        fighter.vars[17] = 0;
        fighter.vars[14] = 16;
        // This returns 16 rather than 1. Callers only test it for non-zero.
        return 16;
    }

    private int startAttackC() {
        FighterState fighter = this.player;
        this.playHitSound(null, 38);
        fighter.animColumn = 1;
        return 1;
    }

    private int startAttackD() {
        FighterState fighter = this.player;
        this.playHitSound(null, 39);
        fighter.animColumn = 2;
        return 1;
    }

    private int updateJumpAttack() {
        FighterState fighter = this.player;
        if (this.chooseAttack() == 0) {
            return 0;
        }
        fighter.cpuAction = 2;
        if (fighter.stanceVariant == 0) {
            fighter.vars[13] = 0;
            this.playHitSound(null, 39);
            fighter.animColumn = 6;
            this.loadFrame(36, fighter.animColumn);
            return 1;
        }
        int move = fighter.attackLevel;
        this.playHitSound(null, 37 + (move & 3));
        // Air attacks are offset by 3. For example, moveIndex 1 gives moveId 4, stored as a byte.
        move += 3;
        fighter.animColumn = (byte) move;
        this.loadFrame(37, fighter.animColumn);
        return 1;
    }

    private byte tryCommandThrow() {
        FighterState fighter = this.player;
        fighter.boxX = -32;
        fighter.boxY = 56;
        fighter.boxWidth = 56;
        fighter.boxHeight = 63;
        // A throw starts only while the moveVars[5] window is open. updateState2 counts that
        // window down once per tick that is not in hit-stop.
        if (this.checkCanAct() == 0 && fighter.vars[5] != 0 && this.tryThrow((byte) 0) != 0) {
            fighter.spriteImage = this.setHigh16(fighter.spriteImage, 40);
            if ((fighter.pressedKeys & 0x1000) != 0) {
                this.aiTarget = 1;
            }
            // moveVars[7] fixes the throw direction: 0 while key bit 8 is held, otherwise 1.
            // updateThrow and updateDownCrouch negate the launch velocityX when it is non-zero.
            if ((fighter.heldKeys & 8) != 0) {
                fighter.vars[7] = 0;
            } else {
                fighter.vars[7] = 1;
            }
            fighter.state = 6;
            fighter.vars[1] = 0;
            fighter.cpuStep = 0;
            fighter.subStep = 0;
            fighter.grabbing = 1;
        }
        return 1;
    }

    private byte resetToStand() {
        FighterState fighter = this.player;
        this.accelStep = 0;
        fighter.animColumn = 8;
        if (fighter == this.player1) {
            // updateStub is only called for player1.
            this.updateStub(fighter.characterId, 0);
        }
        return 1;
    }

    private int updateMove() {
        int i = 0;
        FighterState fighter = this.player;
        // Bit 0x1000 overrides the whole tap sequence. tryCommandThrow always returns 1, whether or not
        // it started a throw.
        if ((fighter.pressedKeys & 0x1000) != 0) {
            fighter.vars[3] = 6;
            return this.tryCommandThrow();
        }
        // States 2 and 3 only advance, so each lasts one tick before state 4 is reached.
        switch (fighter.vars[1]) {
            case 0: {
                return this.waitTapStart();
            }
            case 1: {
                return this.waitTapDirection();
            }
            case 2:
            case 3: {
                return this.advanceStep();
            }
            case 4: {
                return this.waitTapButton();
            }
        }
        return 0;
    }

    /**
     * Tap-detection state machine, stored in moveVars[1]. State 0 waits for bit 2 in the previous
     * tick's keys, then moves to 1 and opens a 24-tick window in moveVars[3]. Any tick with no
     * previous keys at all drops back to 0.
     */
    private byte waitTapStart() {
        int i = 0;
        FighterState fighter = this.player;
        int direction = fighter.previousKeys & 15;
        short previousKeys = fighter.previousKeys;
        if (previousKeys == 0) {
            return this.resetStep();
        }
        if ((previousKeys & 2) == 0) {
            return 0;
        }
        fighter.vars[2] = 6;
        fighter.vars[1]++;
        return this.armStep();
    }

    private byte waitTapDirection() {
        int[] masks = new int[]{1, 2, 1, 2, 8, 4, 8, 4};
        int i = 0;
        FighterState fighter = this.player;
        // The window counts down from the 24 set by armStep. When it runs out, the state is reset
        // and step 0 is re-run in the same tick, so a press on that tick can re-arm it at once.
        if (--fighter.vars[3] == 0) {
            this.resetStep();
            this.waitTapStart();
            return 0;
        }
        int direction = fighter.previousKeys & 15;
        if (direction == 0) {
            return 0;
        }
        // The low four direction bits must equal exactly 1. Bit 1 together with any other
        // direction bit does not count.
        if (direction != 1) {
            return 0;
        }
        // Jump to state 4 and zero moveVars[3], so countIdle counts up from 0. After 14 ticks with
        // no 0x70 key pressed or released, the sequence resets.
        fighter.vars[1] = 4;
        fighter.vars[3] = 0;
        return 1;
    }

    private byte advanceStep() {
        this.player.vars[1]++;
        return 0;
    }

    private byte waitTapButton() {
        int i = 0;
        FighterState fighter = this.player;
        int keys = fighter.pressedKeys & 0x70;
        if (keys != 0 || (keys = fighter.keysBuffered & 0x70) != 0) {
            fighter.vars[4] = 1;
            return this.tryCommandThrow();
        }
        return this.countIdle();
    }

    private byte countIdle() {
        FighterState fighter = this.player;
        fighter.vars[3]++;
        // After the 14th idle tick the sequence returns to state 0.
        if (fighter.vars[3] >= 14) {
            return this.resetStep();
        }
        return 0;
    }

    private byte resetStep() {
        this.player.vars[1] = 0;
        return 0;
    }

    private byte armStep() {
        this.player.vars[3] = 24;
        return 1;
    }

    private void updateState2() {
        FighterState fighter = this.player;
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            return;
        }
        if (fighter.vars[5] != 0) {
            fighter.vars[5]--;
        }
        if (fighter.cpuAction == 0) {
            if (fighter.stanceVariant == 0) {
                this.updateStandPunchMoves();
            } else {
                this.updateStandKickMoves();
            }
        } else if (fighter.stanceVariant == 0) {
            this.updateCrouchPunchMoves();
        } else {
            this.updateCrouchKickMoves();
        }
    }

    private void updateChainableAttack() {
        FighterState fighter = this.player;
        // Step 0 advances and loads the frame, then falls into the default return. The chain and
        // guard checks start on the next tick. Steps other than 0 and 1 do nothing.
        switch (fighter.cpuStep) {
            case 0: {
                ++fighter.cpuStep;
                this.loadAttackFrame();
            }
            default: {
                return;
            }
            case 1: 
        }
        this.updateAttackChain();
    }

    private void updateAttackChain() {
        FighterState fighter = this.player;
        if ((fighter.frameCode & 0x8000) != 0) {
            if (fighter.frame.b[12] != 0) {
                this.returnToCrouch();
            } else {
                this.returnToStand();
            }
        }
        // Chaining needs three things: moveVars[13] set, a flagged frame (low byte of frameFlags),
        // and frameState[7] clear. It also needs a key that is held now but was not held last
        // tick, taken from the moveVars[14] mask. startIdle sets the mask to 16, and updateIdle's
        // second path sets it to 512.
        if (fighter.vars[13] != 0 && (fighter.frameCode & 0xff) != 0 && fighter.frame.b[7] == 0 && (~fighter.previousKeys & fighter.heldKeys & fighter.vars[14]) != 0) {
            if (this.chooseState() != 0) {
                this.enterCrouchGuard();
            } else {
                this.playHitSound(null, 37 + (fighter.stanceVariant & 3));
                fighter.opponent.hitState = 0;
                // moveVars[15] is a distance threshold. At or beyond it the move in moveVars[17]
                // is used, closer than it the one in moveVars[16]. startIdle zeroes all three, so
                // any non-negative distance picks moveVars[17].
                byte nextMove = fighter.horizontalGap >= fighter.vars[15] ? (byte) fighter.vars[17] : (byte) fighter.vars[16];
                fighter.animColumn = nextMove;
                this.loadAttackFrame();
            }
        } else {
            this.stepSequence();
        }
    }

    private void loadAttackFrame() {
        short[] frameSets = new short[]{32, 33, 34, 35};
        FighterState fighter = this.player;
        // The index aiState*2 + playerSide is only valid for values 0 and 1 of each. For example,
        // aiState 1 with side 0 gives index 2, frame set 34. Any larger aiState overruns the
        // four-entry table.
        this.loadFrame(frameSets[fighter.cpuAction * 2 + fighter.stanceVariant], fighter.animColumn);
    }

    private void updateStandPunchMoves() {
        FighterState fighter = this.player;
        switch (fighter.animColumn) {
            default: {
                return;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                this.updateChainableAttack();
                return;
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                this.updateKnockdown();
                return;
            }
            case 8: 
        }
        // moveId 8 falls through to a 60-tick countdown. The check (timer+1) % 10 tests the value
        // before the decrement, so the sound plays when it was 60, 50, 40, 30, 20 and 10. At the
        // tick where it reaches 0, returnToStand runs instead.
        if (fighter.cpuStep != 0) {
            if (--fighter.timer != 0) {
                if ((fighter.timer + 1) % 10 == 0) {
                    this.playHitSound(fighter, 60);
                }
                this.stepSequence();
            } else {
                this.returnToStand();
            }
        } else {
            ++fighter.cpuStep;
            fighter.timer = 60;
            this.loadFrame(32, fighter.animColumn);
            this.countHit();
        }
    }

    private void updateKnockdown() {
        FighterState fighter = this.player;
        switch (fighter.cpuStep) {
            case 0: {
                ++fighter.cpuStep;
                // Facing comes from key bit 8 at the start of the move. The hit is then placed 119
                // units ahead on that side and aimed with facing^1.
                if ((fighter.heldKeys & 8) != 0) {
                    fighter.facing = 0;
                } else {
                    fighter.facing = 1;
                }
                this.loadFrame(32, fighter.animColumn);
                if (fighter == this.player1) {
                    this.updateStub(fighter.characterId, 0);
                }
                return;
            }
            case 1: {
                int i = 0;
                if ((fighter.frameCode & 0xff) == 0) {
                    this.stepSequence();
                    return;
                }
                ++fighter.cpuStep;
                FighterState opponent = fighter.opponent;
                // Both fighters freeze for 12 ticks. updateState2, updateThrow and updateSpecial3
                // consume hit-stop before doing anything else.
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                fighter.attackFacing = fighter.facing;
                int offset = fighter.facing == 0 ? 119 : -119;
                this.startAttack(0, fighter.facing ^ 1, 13, 2, offset, 0, 46);
                fighter.timer = 20;
                return;
            }
            case 2: {
                if (--fighter.timer != 0) {
                    return;
                }
                ++fighter.cpuStep;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 3: {
                // frameFlags is a short, so a negative value means bit 0x8000 is set. The move
                // keeps stepping until the frame marks its end.
                if (fighter.frameCode >= 0) {
                    this.stepSequence();
                    return;
                }
                this.returnToStand();
            }
        }
    }

    private void updateStandKickMoves() {
        FighterState fighter = this.player;
        switch (fighter.animColumn) {
            default: {
                return;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: {
                this.updateChainableAttack();
                return;
            }
            case 6: 
            case 7: 
        }
        this.updateKnockdown();
    }

    private void updateCrouchPunchMoves() {
        FighterState fighter = this.player;
        this.updateChainableAttack();
    }

    private void updateCrouchKickMoves() {
        FighterState fighter = this.player;
        this.updateChainableAttack();
    }

    private void updateThrow() {
        FighterState fighter = this.player;
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            return;
        }
        switch (fighter.cpuStep) {
            case 0: {
                ++fighter.cpuStep;
                this.loadFrame(38, 0);
                this.countHit();
                if (fighter == this.player1) {
                    this.updateStub(fighter.characterId, 0);
                }
                return;
            }
            case 1: {
                if ((fighter.frameCode & 0xff) != 0) {
                    ++fighter.cpuStep;
                    fighter.airborne = 1;
                    fighter.velocityX = 256;
                    fighter.accelX = 0;
                    fighter.velocityY = 2048;
                    fighter.accelY = 72;
                    if (fighter.vars[7] != 0) {
                        fighter.velocityX = (short) (-fighter.velocityX);
                    }
                }
                this.stepSequence();
                return;
            }
            case 2: {
                this.decelerate(this.player);
                // Ground contact is only checked once velocityY has turned negative, so the
                // take-off tick cannot count as landing.
                if (fighter.velocityY >= 0) {
                    this.stepSequence();
                    return;
                }
                if (this.checkGround() == 0) {
                    if ((fighter.frameCode & 0xff) != 0) {
                        // Clearing all flags makes the sound play once per flagged frame rather
                        // than on every tick of it.
                        fighter.frameCode &= 0;
                        this.playHitSound(fighter, 38);
                    }
                    this.stepSequence();
                    return;
                }
                ++fighter.cpuStep;
                this.loadFrame(38, 1);
                return;
            }
            case 3: {
                ++fighter.cpuStep;
                FighterState opponent = fighter.opponent;
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                // The second launch uses 640 horizontally and 768 vertically. It is mirrored by
                // facing rather than by moveVars[7].
                this.startAttack(1, fighter.facing, 16, fighter.vars[4], 0, 0, 46);
                fighter.velocityX = 640;
                fighter.velocityY = 768;
                fighter.accelX = 0;
                fighter.accelY = 72;
                if (fighter.facing != 0) {
                    fighter.velocityX = (short) (-fighter.velocityX);
                }
                return;
            }
            case 4: {
                ++fighter.cpuStep;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 5: {
                this.decelerate(this.player);
                if (fighter.velocityY < 0 && this.checkGround() != 0) {
                    this.returnToLanding();
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private void updateSpecial3() {
        FighterState fighter = this.player;
        if (fighter.hitStop != 0) {
            fighter.hitStop--;
            return;
        }
        if (fighter.knockedDown != 0) {
            this.updateDownState();
            return;
        }
        if (fighter.cpuAction == 0) {
            this.updateGround();
        } else {
            this.updateAir();
        }
    }

    private void updateGround() {
        if (this.player.stanceVariant == 0) {
            this.updateGroundStand();
        } else {
            this.updateGroundCrouch();
        }
    }

    private void updateGroundStand() {
        FighterState fighter = this.player;
        switch (fighter.cpuStep) {
            case 0: {
                if (fighter.inThrowRange != 0 && this.chooseAttack() != 0) {
                    // In range, the sequence jumps straight from step 0 to step 4, skipping steps
                    // 1 to 3.
                    fighter.cpuStep = 4;
                    fighter.facing = (byte) (fighter.opponentSide ^ 1);
                    fighter.animColumn = 6;
                    this.loadFrame(32, 6);
                    if (fighter == this.player1) {
                        this.updateStub(fighter.characterId, 0);
                    }
                    return;
                }
                ++fighter.cpuStep;
                fighter.vars[9] = 2;
                fighter.vars[10] = 2;
                fighter.vars[11] = 0;
                fighter.vars[12] = 0;
                this.playHitSound(null, 38);
                this.chooseAnim();
                return;
            }
            case 1: {
                this.checkBoostCancel();
                return;
            }
            case 4: {
                int i = 0;
                if ((fighter.frameCode & 0xff) == 0) {
                    this.stepSequence();
                    return;
                }
                ++fighter.cpuStep;
                FighterState opponent = fighter.opponent;
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                fighter.attackFacing = fighter.facing;
                int offset = fighter.facing == 0 ? 119 : -119;
                this.startAttack(0, fighter.facing ^ 1, 13, 2, offset, 0, 46);
                fighter.timer = 20;
                return;
            }
            case 5: {
                if (--fighter.timer != 0) {
                    return;
                }
                ++fighter.cpuStep;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 6: {
                if (fighter.frameCode >= 0) {
                    this.stepSequence();
                    return;
                }
                this.enterStandIdle();
            }
        }
    }

    private void updateGroundCrouch() {
        FighterState fighter = this.player;
        switch (fighter.cpuStep) {
            default: {
                return;
            }
            case 0: {
                ++fighter.cpuStep;
                fighter.vars[9] = 4;
                fighter.vars[10] = 4;
                fighter.vars[11] = 0;
                fighter.vars[12] = 56;
                this.playHitSound(null, 39);
                this.chooseAnim();
                return;
            }
            // Step 1 falls out of the switch into the hit check. Steps above 1 do nothing.
            case 1: 
        }
        this.checkBoostCancel();
    }

    private void updateAir() {
        FighterState fighter = this.player;
        if (fighter.stanceVariant == 0) {
            fighter.attackLevel = 0;
            this.updateAirIdle();
        } else {
            switch (fighter.cpuStep) {
                case 0: {
                    ++fighter.cpuStep;
                    fighter.attackLevel = 2;
                    fighter.vars[9] = 2;
                    fighter.vars[10] = 2;
                    if (fighter.attackLevel == 0) {
                        fighter.vars[11] = 1;
                    } else {
                        fighter.vars[11] = 0;
                    }
                    fighter.vars[12] = 0;
                    this.playHitSound(null, 37 + (fighter.attackLevel & 3));
                    this.chooseAnim();
                    return;
                }
                case 1: {
                    this.checkBoostCancel();
                }
            }
        }
    }

    private void updateAirIdle() {
        FighterState fighter = this.player;
        if (fighter.cpuStep == 0) {
            ++fighter.cpuStep;
            fighter.vars[9] = 0;
            fighter.vars[10] = 0;
            fighter.vars[11] = 1;
            fighter.vars[12] = 0;
            this.playHitSound(null, 37);
            this.chooseAnim();
        } else {
            this.checkBoostCancel();
        }
    }

    private void checkBoostCancel() {
        FighterState fighter = this.player;
        if ((fighter.frameCode & 0x8000) != 0) {
            this.updateStance();
            return;
        }
        if ((fighter.frameCode & 0xff) != 0 && fighter.vars[11] != 0 && this.tryUseBoost() != 0) {
            if (this.chooseAttackState() != 0) {
                this.runAttackState();
            } else {
                this.playHitSound(null, 37 + (fighter.attackLevel & 3));
                this.chooseAnim();
            }
            return;
        }
        this.stepSequence();
    }

    private byte setupIdleState2() {
        FighterState fighter = this.player;
        int i = 0;
        if (fighter.stanceVariant == 0) {
            fighter.attackLevel = 2;
            fighter.animColumn = 6;
            this.loadFrame(36, fighter.animColumn);
            this.playHitSound(null, 39);
        } else {
            fighter.attackLevel = 1;
            fighter.animColumn = 4;
            this.loadFrame(37, 4);
            this.playHitSound(null, 38);
        }
        return 1;
    }

    private void updateDownState() {
        if (this.player.stanceVariant != 0) {
            this.updateDownCrouch();
        } else {
            this.updateDownStand();
        }
    }

    private void updateDownStand() {
        FighterState fighter = this.player;
        if (fighter.cpuStep == 0) {
            ++fighter.cpuStep;
            fighter.timer = 60;
            fighter.animColumn = 8;
            this.loadFrame(32, 8);
            this.countHit();
            if (fighter == this.player1) {
                this.updateStub(fighter.characterId, 0);
            }
            return;
        }
        // The same 60-tick countdown as updateStandPunchMoves, with sound 37 on every tenth tick. The
        // fighter returns to stand idle when it ends.
        if (--fighter.timer == 0) {
            this.enterStandIdle();
        } else {
            if ((fighter.timer + 1) % 10 == 0) {
                this.playHitSound(fighter, 37);
            }
            this.stepSequence();
        }
    }

    private void updateDownCrouch() {
        FighterState fighter = this.player;
        switch (fighter.cpuStep) {
            case 0: {
                fighter.vars[4] = 1;
                fighter.boxX = -37;
                fighter.boxY = 53;
                fighter.boxWidth = 37;
                fighter.boxHeight = 16;
                // A failed throw check sends the fighter to guard, and step stays 0.
                if (this.tryThrow((byte) 0) == 0) {
                    this.updateStance();
                    return;
                }
                ++fighter.cpuStep;
                this.loadFrame(38, 0);
                if (fighter != this.player1) return;
                this.updateStub(fighter.characterId, 0);
                return;
            }
            case 1: {
                if ((fighter.frameCode & 0xff) != 0) {
                    ++fighter.cpuStep;
                    fighter.airborne = 1;
                    fighter.velocityX = 256;
                    fighter.accelX = 0;
                    fighter.velocityY = 2048;
                    fighter.accelY = 72;
                    if (fighter.vars[7] != 0) {
                        fighter.velocityX = (short) (-fighter.velocityX);
                    }
                }
                // The tick that launches also consumes the frame flag and plays the sound. The
                // return then skips stepSequence for that tick.
                if ((fighter.frameCode & 0xff) != 0) {
                    fighter.frameCode = 0;
                    this.playHitSound(fighter, 38);
                    return;
                }
                this.stepSequence();
                return;
            }
            case 2: {
                this.decelerate(fighter);
                if (this.checkGround() != 0 && fighter.velocityY < 0) {
                    ++fighter.cpuStep;
                    this.loadFrame(38, 1);
                    return;
                }
                if ((fighter.frameCode & 0xff) != 0) {
                    fighter.frameCode = 0;
                    this.playHitSound(fighter, 38);
                    return;
                }
                this.stepSequence();
                return;
            }
            case 3: {
                ++fighter.cpuStep;
                FighterState opponent = fighter.opponent;
                fighter.hitStop = 12;
                opponent.hitStop = 12;
                this.vibrate2(10);
                this.startAttack(1, fighter.facing, 144, fighter.vars[4], 0, 0, 46);
                fighter.velocityX = 640;
                fighter.velocityY = 768;
                fighter.accelX = 0;
                fighter.accelY = 72;
                if (fighter.facing == 0) return;
                fighter.velocityX = (short) (-fighter.velocityX);
                return;
            }
            case 4: {
                ++fighter.cpuStep;
                fighter.moveDone = 1;
                this.stepSequence();
                return;
            }
            case 5: {
                this.decelerate(fighter);
                if (fighter.velocityY < 0 && this.checkGround() != 0) {
                    this.enterLandingIdle();
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private void chooseAnim() {
        FighterState fighter = this.player;
        // A distance under moveVars[12] picks moveVars[9], otherwise moveVars[10]. In the ground
        // stand and air setups the threshold is 0, so any non-negative distance takes
        // moveVars[10].
        byte nextMove = fighter.horizontalGap < fighter.vars[12] ? (byte) fighter.vars[9] : (byte) fighter.vars[10];
        fighter.animColumn = nextMove;
        short[] frameSets = new short[]{32, 33, 34, 35};
        int frameSet = fighter.cpuAction * 2 + fighter.stanceVariant;
        this.loadFrame(frameSets[frameSet], fighter.animColumn);
    }

    private void loadFighter7Data() {
        this.loadFighterData(7);
        this.loadStageSequence(7);
    }

    private int readInput() {
        FighterState fighter = this.player;
        // Side effect: keysHeld is copied into hitFlag. tryThrowCheck reads it from there, so
        // readInput must run before it. The return value is only the pressed bits in 0x3f0.
        this.hitFlag = fighter.heldKeys;
        return fighter.pressedKeys & 0x3f0;
    }

    private int tryStandMove() {
        FighterState fighter = this.player;
        this.player.vars[7] = 1;
        if (this.readInput() == 0) {
            return 0;
        }
        // aiState is cleared before setStandMove, so the aiState check inside tryThrowCheck passes
        // on this path.
        fighter.cpuAction = 0;
        this.chooseAttack();
        return this.setStandMove();
    }

    private int setStandMove() {
        FighterState fighter = this.player;
        if (this.tryThrowCheckAlt() != 0) {
            return this.setThrowMove();
        }
        // Even ids are used for side 0. For side 1 the id is doubled and 2 is added; for example
        // moveIndex 1 gives 2, then 4, then 6.
        fighter.animColumn = (byte) (fighter.attackLevel * 2);
        if (fighter.stanceVariant != 0) {
            fighter.animColumn += fighter.animColumn;
            fighter.animColumn += 2;
            fighter.cpuAction = 0;
        } else {
            fighter.cpuAction = 0;
        }
        return 1;
    }

    private int tryCrouchMove() {
        FighterState fighter = this.player;
        this.player.vars[7] = 1;
        if (this.readInput() == 0) {
            return 0;
        }
        this.chooseAttack();
        fighter.cpuAction = 1;
        return this.setCrouchMove();
    }

    private int setCrouchMove() {
        FighterState fighter = this.player;
        // Crouch moves use odd ids. For example, moveIndex 1 gives 3.
        fighter.animColumn = (byte) (fighter.attackLevel * 2);
        fighter.animColumn++;
        fighter.cpuAction = 1;
        return 1;
    }

    private byte tryThrowCheckAlt() {
        FighterState fighter = this.player;
        if (fighter.throwMode != 0) {
            // This masks hitFlag in place with 0xc, so the stored held keys lose every other bit.
            // With throwMode set, one of those two bits must be held.
            if ((this.hitFlag &= 0xc) == 0) {
                return 0;
            }
        } else {
            if (fighter.inThrowRange == 0) {
                return 0;
            }
            if (fighter.cpuAction != 0) {
                return 0;
            }
        }
        if (fighter.stanceVariant != 0) {
            return 0;
        }
        int i = 4;
        fighter.boxX = -28;
        fighter.boxY = 53;
        fighter.boxWidth = 28;
        fighter.boxHeight = 16;
        if (fighter.throwMode == 0) {
            byte fighterId = fighter.characterId;
        }
        if (this.tryThrow((byte) 0) == 0) {
            return 0;
        }
        // aiState 3 is set only for the range-based throw. loadAttackFrame and chooseAnim must not run
        // while aiState is 3.
        if (fighter.throwMode == 0) {
            fighter.cpuAction = 3;
            fighter.animColumn = 1;
        }
        return 1;
    }
    int screenState = 0;
    int screenSubState = 0;
    int[][] layoutTable;
    int[][] positionTable;
    int[][] colorPalettes = {{16777215, 16711680, 13590800},
            {16777215, 0, 16736288, 16711680, 16776960, 8421504, 16354365, 14721088, 17578}};
    int[] colors;
    int keyCode = 0;
    Image backBuffer;
    Image background;
    int frameTime;
    byte playerWins;
    byte opponentWins;
    byte roundResult;
    String title;
    short hiScore;
    short maxCombo;
    byte soundOn;
    int timerValue;
    short timerMax;
    byte continueCount;
    int stateTimer = 0;
    int[] keyBuffer;
    byte[][] stageData;
    FrameAnimator[][] characterAnimations;
    FrameAnimator[] effectAnimations;
    int introTimer;
    int outroTimer;
    short[] activeMove;
    byte[] moveBytes;
    byte[] moveFlags;
    int bgScroll;
    int bgLimit;
    int[] spriteX;
    int[] spriteY;
    int[] spriteWidth;
    int[] spriteHeight;
    int selectedCharacter;
    int opponentCharacter = -1;
    int resultState;

    private byte setThrowMove() {
        player.cpuAction = 3;
        player.vars[7] = 0;
        player.attackLevel = 2;
        // moveIndex 2 shifted right gives moveId 1.
        player.moveId = (byte) (player.attackLevel >> 1);
        return 1;
    }

    private int tryStartMoveAlt() {
        player.vars[7] = 1;
        if (readInput() == 0) {
            return 0;
        }
        chooseAttack();
        return startStandingMove();
    }

    private byte startStandingMove() {
        // moveId is twice moveIndex, e.g. moveIndex 2 loads entry 4 from table 36 or 37 depending
        // on the side.
        int moveId = player.attackLevel << 1;
        player.moveId = (byte) moveId;
        loadFrame(player.playerSide == 0 ? 36 : 37,
                moveId);
        return 1;
    }

    private void selectMoveFromTable() {
        final short[] startTbl      = { 2, 4, 112 };
        final short[] endTbl        = { 8, 4, 112 };
        final byte[] moveIdTbl    = {
                10, 8, 8, 11,
                8, 8, 9, 8,
                9, 8, 8, 10,
                8, 8, 11, 13,
                8, 15, 9, 8,
                10, 12, 8, 8,
                11, 8, 9, 8,
                14, 12, 8, 10
        };

        if (player.lockTimer != 0) {
            return;
        }

        // second tracker first
        byte[] tracker;

        // Tracker 1 runs first. If it fires, tracker 0 is not advanced on this tick at all.
        tracker = player.inputTrackers[1];
        activeMove = endTbl;
        this.moveBytes = moveIdTbl;
        moveFlags = player.inputTrackers[1];
        dispatchStep(endTbl, moveIdTbl, tracker);
        if (player.inputTrackers[1][2] != 0) {
            // stateCounters[4] records which tracker fired (1 here, 0 below), and startChildMove and
            // the grab code later read it.
            player.vars[4] = 1;
            finishSequence(endTbl, moveIdTbl, player.inputTrackers[1]);
            return;
        }

        // then the first tracker
        tracker = player.inputTrackers[0];
        activeMove = startTbl;
        this.moveBytes = moveIdTbl;
        moveFlags = player.inputTrackers[0];
        dispatchStep(startTbl, moveIdTbl, tracker);
        if (player.inputTrackers[0][2] != 0) {
            player.vars[4] = 0;
            finishSequence(startTbl, moveIdTbl, player.inputTrackers[0]);
        }
    }

    // tracker layout: [0] step type, [1] countdown, [2] triggered flag, [3] step index
    private void dispatchStep(short[] endTbl, byte[] moveIdTbl, byte[] tracker) {
        final FighterState fs = player;
        final int[] condTbl = {
                4096,
                8192
        };
        // Tracker 0 is triggered directly by key bit 4096, tracker 1 by 8192. The tracker passed in
        // must be one of the actor's two trackers, since the index comes from matching the
        // reference.
        int condIdx;
        for (condIdx = 1; condIdx >= 0; condIdx--) {
            if (tracker == player.inputTrackers[condIdx]) break;
        }

        // --- check trigger condition ---
        if ((fs.pressedKeys & condTbl[condIdx]) != 0) {
            // While a child actor is linked, neither the direct trigger nor any step advances on
            // this tick.
            if (fs.actor != null) return;
            if (checkCanAct() == 0 && player.vars[7] != 0) {
                fs.moveTriggered = 1;
                tracker[2] = 1;
                fs.attackLevel = 1;
                return;
            }
        }

        // --- read step type ---
        int moveType = tracker[0] & 0xFF;

        switch (moveType) {
            case 0x00:
                advanceStep(endTbl, moveIdTbl, tracker);
                return;

            case 0x01:
                advanceCount(endTbl, moveIdTbl, tracker);
                return;

            case 0x02:
                advanceScan(endTbl, moveIdTbl, tracker);
                return;

            default:
                return;
        }
    }

    private void advanceStep(short[] endTbl, byte[] moveIdTbl, byte[] tracker) {
        final FighterState fs = player;

        if (endTbl[0] == 0) {
            resetStep(tracker);
            return;
        }

        // Only the low 4 bits of the stick are compared. Example: startTbl needs stick value 2 and
        // endTbl needs 8 to begin.
        if ((fs.stickDir & 0xF) != endTbl[0]) {
            resetStep(tracker);
            return;
        }

        // advance to next phase
        tracker[0] = (byte) (tracker[0] + 1);
        tracker[3] = (byte) (tracker[3] + 1);
        rollCountdown(moveIdTbl, tracker);
    }

    private void advanceCount(short[] endTbl, byte[] moveIdTbl, byte[] tracker) {
        final FighterState fs = player;

        // Counting down a byte. When it reaches zero the whole sequence resets, so every step must
        // complete within the rolled 8 to 15 ticks.
        if (--tracker[1] == 0) {
            resetStep(tracker);
            return;
        }

        int moveIdx = tracker[3];
        if ((fs.stickDir & 0xF) != endTbl[moveIdx]) {
            return;
        }

        {
            // Needs endTbl[moveIdx + 1] to exist. With the 3-entry tables, steps only reach index
            // 1 here. For both tables the mask is 112, so a button press or hold ends the sequence
            // early via rollCharge.
            int buttonMask = endTbl[moveIdx + 1] & 0x3F0;
            if (buttonMask != 0) {
                int heldButtons;
                if ((heldButtons = buttonMask & 0xFFFF & fs.pressedKeys) != 0
                        || (heldButtons = buttonMask & 0xFFFF & fs.heldKeys) != 0) {
                    rollCharge(tracker, heldButtons);
                    return;
                }
                // No button yet: switch to the scan type (2), which waits on the button mask at
                // the next index.
                tracker[0] = (byte) (tracker[0] + 1);
            }
        }

        tracker[3] = (byte) (tracker[3] + 1);
        rollCountdown(moveIdTbl, tracker);
    }

    private void advanceScan(short[] endTbl, byte[] moveIdTbl, byte[] tracker) {
        final FighterState fs = player;

        // decrement timer
        if (--tracker[1] == 0) {
            // timer expired, reset
            resetStep(tracker);
            return;
        }

        // compute held buttons
        int buttonMask = endTbl[tracker[3]] & 0x3F0;
        int heldButtons;
        // if no buttons held, stay in this phase
        if ((heldButtons = buttonMask & 0xFFFF & fs.pressedKeys) == 0
                && (heldButtons = buttonMask & 0xFFFF & fs.heldKeys) == 0) {
            return;
        }

        rollCharge(tracker, heldButtons);
    }

    private void finishSequence(short[] endTbl, byte[] moveIdTbl, byte[] tracker) {
        final FighterState fs = player;
        fs.state = 6;
        fs.cpuStep = 0;
        fs.subPhase = 0;
        // The triggered flag is cleared so finishSequence runs once per completed sequence.
        tracker[2] = 0;
        player.vars[7] = 1;
        chooseAttack();
    }

    private void rollCharge(byte[] tracker, int heldButtons) {
        final short[] chargeTbl = { 0, 2, 4 };
        final FighterState fs = player;

        if (fs.actor != null) {
            return;
        }

        // check if fighter can act
        if (checkCanAct() == 0 && player.vars[7] != 0) {
            chooseAttack();
            // Fires only if more countdown remains than the move's charge cost, where moveIndex 0,
            // 1, 2 costs 0, 2, 4. Example: moveIndex 2 with countdown 5 fires, but with countdown
            // 4 it resets.
            if (chargeTbl[fs.attackLevel] < tracker[1]) {
                tracker[2] = 1;
                fs.moveTriggered = 1;
            } else {
                resetStep(tracker);
            }
        }
    }

    private void resetStep(byte[] tracker) {
        // --- reset tracker ---
        tracker[0] = 0;
        tracker[3] = 0;
        tracker[2] = 0;
    }

    private void rollCountdown(byte[] moveIdTbl, byte[] tracker) {
        // pick a random countdown for the next step
        tracker[1] = moveIdTbl[rng.nextInt() & 0x1F];
    }

    private void updateFighterState2() {
        // A non-zero countdown freezes this whole state update for that many ticks.
        if (player.cpuWait != 0) {
            player.cpuWait--;
            return;
        }
        // stateCounters[7] acts as an input window: triggers need it to be non-zero, and it
        // shrinks by one per tick. tryStartMove and tryStartDefense open it for 1 tick,
        // tryStartCounter for 5.
        if (player.vars[7] != 0) {
            player.vars[7]--;
        }
        switch (player.cpuAction) {
            case 0:
                updateStandState2();
                return;
            case 1:
                updateCrouchState2();
                return;
            case 2:
                final FighterState fighter = player;
                vibrateOnHit(
                                fighter,
                                fighter.stateFlagA,
                                (byte) player.vars[0]);
                if (moveAirborne() != 0) {
                    fighter.blocked = 0;
                    playHitSound(fighter, 0x2F);
                    returnToLanding();
                } else {
                    stepSequence();
                }
                return;
            case 3:
                updateBlockState();
                return;
            default:
        }
    }

    private void updateStandState2() {
        switch (player.cpuStep & 0xFF) {
            case 0:
                if (player.playerSide == 0) {
                    player.cpuStep = (byte) ((player
                            .cpuStep & 0xFF) + 1);
                    loadFrame(32, player.moveId);
                } else {
                    player.cpuStep = (byte) ((player
                            .cpuStep & 0xFF) + 1);
                    loadFrame(33, player.moveId);
                }
                // Sound ids 37 to 40, chosen by the low two bits of moveIndex.
                playHitSound(null, 37 + (player.attackLevel & 3));
                break;
            case 1:
                if (player.frameCode < 0) {
                    player.vars[7] = 0;
                    returnToStand();
                    return;
                }
                break;
            default:
                break;
        }
        stepSequence();
    }

    private void updateCrouchState2() {
        if (player.playerSide == 0) {
            if ((player.cpuStep & 0xFF) == 0) {
                playHitSound(null, 37 + (player.attackLevel & 3));
                player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
                loadFrame(34, player.moveId);
            } else {
                updateCrouchEnd();
            }
            stepSequence();
        } else {
            updateJumpState();
        }
    }

    private void updateCrouchEnd() {
        if (player.frameCode < 0) {
            player.vars[7] = 0;
            returnToCrouch();
        }
    }

    private void updateJumpState() {
        switch (player.cpuStep & 0xFF) {
            case 0:
                player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
                // Values are in units of 65536: speed starts at 14 and drops by 1 each tick. Moves
                // of 14, 13, ..., 1, 0 total 105 whole units over 15 ticks, after which the speed
                // reaches -1 and the phase ends.
                player.vars[9] = -65536;
                player.vars[8] = 917504;
                playHitSound(null, 0x27);
                loadFrame(35, player.moveId);
                return;
            case 1:
                if ((player.frameCode & 0xFF) != 0) {
                    player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
                }
                stepSequence();
                return;
            case 2:
                if (player.facing == 0) {
                    player.posX -=
                            player.vars[8];
                } else {
                    player.posX +=
                            player.vars[8];
                }
                player.vars[8] +=
                        player.vars[9];
                if (player.vars[8] < 0) {
                    player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
                }
                // Adding characterIndex staggers the check so the fighters test their pending step
                // on different ticks. It happens once every 4 ticks, and only while stepLock is
                // clear.
                if (((((elapsedTicks & 0xFF) + player.playerIndex) & 3) == 0)
                        && player.stepLock == 0) {
                    if (player.humanControlled != 0) {
                        if (player.stepPending != 0) {
                            player.stepPending = 0;
                            enterFall();
                        }
                    } else if (player.stepPending != 0) {
                        player.stepPending = 0;
                        startFall();
                    }
                }
                return;
            case 3:
                if ((player.frameCode & 0x8000) != 0) {
                    if (player.humanControlled != 0) {
                        player.vars[7] = 0;
                        returnToCrouch();
                    } else {
                        enterCrouchIdle();
                    }
                } else {
                    stepSequence();
                }
            default:
                break;
        }
    }

    private void updateBlockState() {

        if ((player.cpuStep & 0xFF) == 0) {
            player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
            if (player.humanControlled != 0) {
                player.subPhase = 0;
                // A CPU fighter picks its facing from input bit 8, while a player faces away from
                // fieldSide. The opponent is then turned to face the other way.
                if ((player.heldKeys & 8) != 0) {
                    player.facing = 0;
                } else {
                    player.facing = 1;
                }
            } else {
                player.moveDirection = (byte) (player.fieldSide ^ 1);
                player.facing = player.moveDirection;
            }
            player.opponent.facing = (byte) (player.facing ^ 1);
            loadFrame(0x28, player.moveId);
        } else {
            updateBlockRelease();
        }
    }

    private void updateBlockRelease() {
        if ((player.subPhase & 0xFF) == 0) {
            // setAttackState is called once, when the animation first reports a non-zero low byte.
            // subPhase 1 then only waits for the end bit.
            if ((player.frameCode & 0xFF) != 0) {
                player.subPhase = (byte) ((player.subPhase & 0xFF) + 1);
                setAttackState(0, player.facing ^ 1, 12);
            }
            stepSequence();
        } else if ((player.frameCode & 0x8000) != 0) {
            // Facing is flipped back at the end and saved as lastFacing.
            player.facing = (byte) (player.facing ^ 1);
            player.lastFacing =
                    (player.facing);
            if (player.humanControlled != 0) {
                player.vars[7] = 0;
                returnToStand();
            } else {
                enterStandIdle();
            }
        } else {
            stepSequence();
        }
    }

    private void runChildMove() {
        updateChildMove();
    }

    private void updateChildMove() {
        switch (player.cpuStep & 0xFF) {
            case 0:
                startChildMove();
                return;
            case 1:
                spawnMoveChild(player.vars[4]);
                return;
            case 2:
                if (waitForChild(player.vars[4]) == 0) {
                    player.vars[7] = 0;
                    returnToStand();
                }
            default:
        }
    }

    private void startChildMove() {
        player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
        player.vars[6] = 10;
        // The frame depends on which tracker fired: 1 for tracker 0, 4 for tracker 1.
        if (player.vars[4] == 0) {
            loadFrame(38, 1);
        } else {
            loadFrame(38, 4);
        }
    }

    private void spawnMoveChild(int childType) {
        FighterActor slot;
        // Waits until the animation reports frame 1 before spawning the child. The phase advances
        // even if no free slot exists.
        if ((player.frameCode & 0xFF) != 1) {
            stepSequence();
            return;
        }

        player.cpuStep = (byte) ((player.cpuStep & 0xFF) + 1);
        if ((slot = takeFreeSlot()) != null) {
            slot.active = 1;
            slot.actorKind = 2;
            slot.variant = (byte) (1 + childType);
            // Only the whole (high 16-bit) parts of the owner's position are copied, and the slot
            // keeps its own low half.
            slot.posX = setHigh16(slot.posX, highWord(player.posX))
                    ;
            slot.posY = setHigh16(slot.posY, highWord(player.posY))
                    ;
            slot.facing = player.facing;
            slot.animIndex = 1;
            slot.owner = player;
            // Linking the child to the owner is what makes waitForChild type 1 wait: the wait ends once
            // the child clears this link.
            player.actor = slot;
            if (childType == 1) {
                if (player == player1) {
                    updateStub(
                            player.characterId,
                            1);
                }
            } else {
                if (player == player1) {
                    updateStub(
                            player.characterId,
                            0);
                }
            }
        }
        if (childType == 0) {
            // Type 0 has no child to wait on, so the wait lasts 40 ticks instead, and waitForChild reports
            // the end on the 40th call.
            player.stunTimer = 0x28;
        }
        stepSequence();
    }

    private byte waitForChild(int type) {
        if (type == 0) {
            // Treated as unsigned: it only stops at exactly zero, so it must start above zero.
            player.stunTimer = (byte) ((player.stunTimer
                    & 0xFF)
                    - 1);
            if ((player.stunTimer & 0xFF) == 0) {
                return 0;
            }
        } else {
            if (player.actor == null) {
                return 0;
            }
        }
        stepSequence();
        return 1;
    }

    private void updateChildState() {
        switch (activeEffect.actorPhase & 0xFF) {
            case 0:
                initChild();
                return;
            case 1:
                updateChildMovement();
                return;
            case 2:
                // The owner link is dropped one tick before the entity is released in state 3.
                activeEffect.actorPhase =
                        (byte) ((activeEffect.actorPhase & 0xFF) + 1);
                activeEffect.owner.actor = null;
                return;
            case 3:
                releaseEntity(activeEffect);
            default:
                return;
        }
    }

    private void initChild() {
        final byte[] boxData = {
                0, 0, 0, 0,
                -18, 24, 24, 24,
                -13, 16, 12, 16
        };
        final byte[] attackBoxData = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                -20, 18, 16, 14, 14, 1, 62, 3, 2, 4, 5, 12,
                -20, 18, 16, 14, 14, 1, 62, 3, 2, 4, 5, 12,
                -20, 18, 16, 14, 14, 1, 62, 3, 2, 5, 5, 12,
                -12, 14, 10, 10, 14, 1, 62, 3, 2, 4, 5, 12,
                -12, 14, 10, 10, 14, 1, 62, 3, 2, 4, 5, 12,
                -12, 14, 10, 10, 14, 1, 62, 3, 2, 5, 5, 12
        };
        final int[] frameData = {
                0, 1, 2, 2, 0, 19, 29, 20, 30, 16, 41, 23,
                72, 0, 48, 39, 121, 0, 50, 39,
                72, 0, 48, 39, 121, 0, 50, 39,
                72, 0, 48, 39, 121, 0, 50, 39,
                72, 0, 48, 39, 121, 0, 50, 39,
                30, 16, 41, 23, 0, 19, 29, 20, 0,
                19, 29, 20};
        final FighterActor child = activeEffect;
        child.imageId = (short) loadImage(18);
        ((FighterState) child).spriteId = (short) addSprite(child.imageId);
        // Four ints per frame rectangle, read as frame * 4 in updateChildMovement.
        child.frameRects = frameData;
        setSpriteFlags(((FighterState) child).spriteId, 8192);
        setSpriteScale(((FighterState) child).spriteId, 44, 70);
        setSpriteRect(((FighterState) child).spriteId, 0, 0, 2, 2);
        spriteLayers[((FighterState) child).spriteId] = 1;
        if ((child.facing & 1) != 0) {
            clearSpriteFlags(((FighterState) child).spriteId, 4);
        } else {
            setSpriteFlags(((FighterState) child).spriteId, 4);
        }
        // Parked at 1000,1000 until updateChildMovement places it.
        setSpritePosition(((FighterState) child).spriteId, 1000, 1000);
        if (child.facing == 0) {
            // Spawns 72 units in front of the owner, on the side given by facing, and 30 lower.
            child.posX = addHigh16(child.posX, 72);
        } else {
            child.posX = addHigh16(child.posX, (-72));
        }
        child.posY = addHigh16(child.posY, 30);
        child.tick = 0;
        child.strength = 15;
        // Moving to actorPhase 1 makes this setup run only once.
        child.actorPhase++;
        child.alive = 1;
        child.moveDirection = (byte) (child.facing ^ 1);
        child.collidable = 1;
        child.health = 256;
        // Each box set gets its own arrays filled from the same data, so changing one set leaves
        // the others untouched.
        child.bodyBoxes = new byte[3][4];
        child.hurtBoxes = new byte[3][4];
        child.guardBoxes = new byte[3][4];
        child.pushBoxes = new byte[3][4];
        child.extraBoxes = new byte[3][4];
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 4; k++) {
                child.bodyBoxes[j][k] = boxData[j * 4 + k];
                child.hurtBoxes[j][k] = boxData[j * 4 + k];
                child.guardBoxes[j][k] = boxData[j * 4 + k];
                child.pushBoxes[j][k] = boxData[j * 4 + k];
                child.extraBoxes[j][k] = boxData[j * 4 + k];
            }
        }
        child.attackBoxes = new byte[7][];
        for (int j = 0; j < 7; j++) {
            child.attackBoxes[j] = new byte[12];
            for (int k = 0; k < 12; k++) {
                child.attackBoxes[j][k] = attackBoxData[j * 12 + k];
            }
        }
        child.flagTable = new byte[32];
        for (int j = 0; j < 32; j++) {
            child.flagTable[j] = 0;
        }
        child.currentBodyBoxes = child.bodyBoxes;
        child.currentHurtBoxes = child.hurtBoxes;
        child.currentGuardBoxes = child.guardBoxes;
        child.currentPushBoxes = child.pushBoxes;
        child.currentAttackBoxes = child.attackBoxes;
        child.currentExtraBoxes = child.extraBoxes;
        startActorAnimation(child,
                animations[child.owner.playerIndex][1][child.animIndex]);
    }

    private void updateChildMovement() {
        int dx;
        int dy;
        final short[] offsetTbl = { 0, 0, -38, 59, -60, 42, -73, 29 };

        final FighterActor child = activeEffect;
        tickEntity(child);
        final FighterState owner = child.owner;

        int animFrame = owner.frameCode & 0xFF;

        dx = offsetTbl[animFrame * 2];
        if (child.facing == 0) {
            child.posX = setHigh16(child.posX, highWord(owner.posX) + dx);
        } else {
            child.posX = setHigh16(child.posX, highWord(owner.posX) - dx);
        }

        dy = offsetTbl[animFrame * 2 + 1];
        child.posY = setHigh16(child.posY, highWord(owner.posY) + 1 + dy);
        short frame = child.frameIndex;
        if (frame < 16) {
            setSpriteRect(((FighterState) child).spriteId,
                    child.frameRects[frame * 4 + 0],
                    child.frameRects[frame * 4 + 1],
                    child.frameRects[frame * 4 + 2],
                    child.frameRects[frame * 4 + 3]);
        }

        setSpritePosition(((FighterState) child).spriteId,
                highWord(child.posX),
                highWord(child.posY));
        // Each tick the owner's cell is marked 2 and the opponent's 0, while the child's cell was
        // set to 1 at spawn.
        spriteLayers[child.owner.spriteId] =
                2;
        spriteLayers[child.owner
                .opponent
                .spriteId] = 0;
        // The child lives only while its owner is alive, not in actorPhase 2, not in state 7
        // and not frozen. Otherwise it starts removing itself.
        if (owner.health >= 0 && owner.actorPhase != 2 && owner.state != 7 && owner.frozen == 0) {
            if (child.health < 0) {
                // On losing health, the child switches to animation 3, clamps health to 0 and
                // skips 8 timer steps ahead.
                startActorAnimation(child,
                        animations[child.owner.playerIndex][1]
                                [3]);
                child.health = 0;
                for (int i = 0; i < 8; i++) {
                    advanceTimer(child);
                }
            }
            if (child.frameCode >= 0) {
                advanceTimer(child);
                checkRange(child);
                return;
            }
            advanceChildPhase();
            return;
        }
        advanceChildPhase();
    }

    private void advanceChildPhase() {
        final FighterActor child = activeEffect;
        // Normally this goes to state 2, which clears the owner's link on the next tick before
        // release. With health -1 it jumps straight to state 3 and clears the link now.
        child.actorPhase =
                (byte) (child.actorPhase + 1);
        if (child.health != -1) {
            return;
        }
        child.actorPhase =
                (byte) (child.actorPhase + 1);
        child.owner.actor = null;
    }

    private void updateThrowState() {
        FighterState fs = player;
        // countdown timer
        if (fs.cpuWait != 0) {
            fs.cpuWait = (byte) (fs.cpuWait - 1);
            return;
        }

        // phase 0: state not started
        if ((fs.cpuStep & 0xFF) == 0) {
            // A ready special with no linked child overrides aiState with the grab state before
            // the dispatch below.
            if (((fs.cpuTrigger & 0xFF) != 0)
                    && (fs.actor == null)) {
                fs.cpuAction = 4;
            } else {
                tryThrowCheck();
            }
        }

        switch (fs.cpuAction) {
            case 0:
                updateThrowStart();
                return;
            case 1:
                updateThrowStep();
                return;
            case 2:
                // Phase is forced to 2 on every tick spent in this state.
                fs.cpuStep = 2;

                if (moveAirborne() == 0) {
                    stepSequence();
                } else {
                    fs.blocked = 0;
                    fs.hitCount = 0;
                    playHitSound(fs, 0x2F);
                    enterLandingIdle();
                }
                return;

            case 3:
                updateBlockState();
                return;

            case 4:
                updateGrabState();
                return;

            default:
                return;
        }
    }

    private void updateThrowStart() {
        final FighterState fs = player;

        // phase != 0: state already started
        if ((fs.cpuStep & 0xFF) != 0) {
            // check release bit
            if ((fs.frameCode & 0x8000) != 0) {
                enterStandIdle();
            } else {
                stepSequence();
            }
            return;
        }

        if (fs.playerSide == 0) {
            fs.attackLevel =
                    0;
            fs.moveId = 0;
            playHitSound(null, 0x25 + (fs.attackLevel & 3));
            fs.cpuStep = (byte) ((fs.cpuStep & 0xFF) + 1);
            loadFrame(32, fs.moveId);
        } else {
            // Side 1 uses moveIndex 2, matching sound 0x27 = 0x25 + 2 as in side 0's formula.
            fs.moveId = 10;
            fs.attackLevel = 2;
            playHitSound(null, 0x27);
            fs.cpuStep = (byte) ((fs.cpuStep & 0xFF) + 1);
            loadFrame(33, fs.moveId);
        }

        stepSequence();
    }

    private void updateThrowStep() {
        final FighterState fs = player;

        if (fs.playerSide == 0) {
            if ((fs.cpuStep & 0xFF) == 0) {
                fs.moveId = 1;
                fs.attackLevel =
                        0;
                playHitSound(null, 0x25);
                fs.cpuStep = (byte) ((fs.cpuStep & 0xFF) + 1);
                loadFrame(0x22, fs.moveId);
            } else {
                updateThrowEnd();
            }
        } else {
            fs.attackLevel = 2;
            if ((fs.cpuStep & 0xFF) == 0) {
                fs.moveId = 5;
            }
            updateJumpState();
        }
    }

    private void updateThrowEnd() {
        if (player.frameCode < 0) {
            enterCrouchIdle();
        } else {
            stepSequence();
        }
    }

    private void updateGrabState() {
        updateGrabStep();
    }

    private void updateGrabStep() {
        FighterState fs;
        int moveType;
        fs = player;

        // Read before phase 0 overwrites stateCounters[4] with playerSide. On that first tick
        // moveType is unused; later phases read the side-based value.
        moveType = (fs.vars[4] == 0) ? 0 : 1;

        // switch on the phase within the grab action
        switch (fs.cpuStep & 0xFF) {
            // phase 0: start the child move with the side as parameter
            case 0:
                fs.vars[4] = fs.playerSide;
                startChildMove();
                break;
            // phase 1: spawn the child
            case 1:
                spawnMoveChild(moveType);
                break;
            // phase 2: wait for the child, exit if done
            case 2:
                if (waitForChild(moveType) == 0) {
                    enterStandIdle();
                }
                break;
        }
    }

    private byte setupAttackState() {
        player.attackLevel = 0;
        player.moveId = 1;
        loadFrame(
                player.playerSide == 0 ? 36 : 37,
                1);
        return 1;
    }

    private void loadFighter8Data() {
        // Clear before drawing so the old bar does not show through.
        loadFighterData(8);
        loadStageSequence(8);
    }

    private int tryStartCounter() {
        // A 5-tick window, wider than the 1 tick used by tryStartMove and tryStartDefense.
        player.vars[7] = 5;

        if (checkCounterWindow() == 0) {
            return 0;
        }
        player.cpuAction = 0;
        chooseAttack();
        if (player.playerSide != 0) {
            player.attackLevel = 1;
        }
        return readCounterHit();
    }

    private int checkCounterWindow() {
        attackFlag = player.heldKeys;
        // Non-zero when any of the button bits 0x3F0 is pressed this tick. It also stores
        // heldKeys into attackFlag as a side effect.
        return player.pressedKeys & 0x3F0;
    }

    private int readCounterHit() {
        return startStanceAction();
    }

    private void updateCounterState() {
        if (player.cpuWait != 0) {
            player.cpuWait--;
        } else {
            if (player.vars[7] != 0) {
                player.vars[7]--;
            }
            // States 2 and 3 do nothing here.
            switch (player.cpuAction) {
                case 0:
                    updateNeutral();
                    return;
                case 1:
                    updateCrouchMode();
                    return;
                case 2:
                case 3:
                default:

            }
        }
    }

    private int tryStartDefense() {
        FighterState fs = player;
        fs.vars[7] = 1;
        if (checkCounterWindow() == 0) {
            return 0;
        } else {
            chooseAttack();
            fs.cpuAction = 1;
            return 1;
        }
    }
	int frameStep=0;
	byte accelFlag;
	byte accelValue;
	byte aiPhase;
	byte targetDir;
	int distThreshold;
	int boostCount;
	int loopCounter;
	short steerCount=0;
	short walkCount=0;
	byte playerId=0;
	int attackIndex;
	int sequenceIndex;
	int moveParam;
	int heightStat;
	int gravityBase;
	int scrollPos;
	int beatCounter=0;

    private int tryGrab()
    {
        // counters[7] is 5 while checkCounterWindow runs and stays 5 when that returns 0. It is
        // cleared only on success.
        this.player.vars[7] = 5;
        if(checkCounterWindow() == 0){
            return 0;
        }
        chooseAttack();
        this.player.vars[7] = 0;
        this.player.attackLevel = 1;
        // moveVariant is 1 here, so actionType becomes 3 and the sound id 0x25 + 1 = 38.
        this.player.animVariant = (byte)(this.player.attackLevel * 2 + 1);
        loadFrame(39, 1);
        playHitSound((FighterState)null, 0x25 + ((0xFF & this.player.attackLevel) & 0x3));
        return 1;
    }
    private void runMoveState2()
    {
            if (this.player.cpuWait != 0){
                this.player.cpuWait--;
                return;
            }
            // actionType 0 and 1 run updateChargeFlight and 2 runs updateChargeJump. Other values do nothing,
            // and a nonzero waitTimer skips the update.
            switch(this.player.animVariant)
            {
            case 0:
            case 1:
                updateChargeFlight();
                break;
            case 2:
				updateChargeJump();
                break;
            }
    }
    private int detectChargeInputs()
    {
        // The detectors run only when checkCanAct() returns 0, and the result is 0 either way.
        // detectBackCharge runs first. If it calls tryStartChargeMove, counters[19] is cleared and detectVerticalCharge restarts
        // from case 0 in the same frame.
        if(this.checkCanAct() != 0)
        {
            return 0;
        }
        detectBackCharge();
        detectVerticalCharge();
        return 0;
    }
    
    	
	private void detectBackCharge()
    {
        // Bits 0x1000 and 0x2000 skip the sequence and start action 0 or 2 at once.
        if ((this.player.pressedKeys & 0x1000) != 0){
            this.player.animVariant = 0;
            this.tryStartChargeMove();
            return;
        }else if ((this.player.pressedKeys & 0x2000) != 0){
            this.player.animVariant = 2;
            this.tryStartChargeMove();
            return;
        }
        // counters[18] is the step of a direction-then-button sequence, and counters[16] is its
        // frame timer. Step 1 needs bit 0x8 held 2 frames in a row, and releasing it reloads 2.
        switch(this.player.vars[18])
        {
        case 0:
            this.player.vars[18]++;
            this.player.vars[16] = 0;
            return;
       case 1:
            // counters[16] starts at 0, so holding 0x8 from the first frame drives it below 0. The
            // hold only counts after one release.
            if((this.player.stickDir & 0x8) == 0){
                this.player.vars[16] = 2;
            }else if(--this.player.vars[16] == 0){
                this.player.vars[18]++;
            }
            return;
       case 2:
            // This step waits for 0x8 to be released, then opens a 10-frame window.
            if((this.player.stickDir & 0x8) == 0){
                this.player.vars[18]++;
                this.player.vars[16] = 10;
            }
            return;
      case 3:
            if(--this.player.vars[16] == 0){
                this.player.vars[18] = 0;
            }else if((this.player.stickDir & 0xf) == 4){
                if((this.player.pressedKeys & 0x70) != 0 || (this.player.keysBuffered & 0x70) != 0)
                {
                    this.player.animVariant = 0;
                    this.tryStartChargeMove();
                }else if((this.player.pressedKeys & 0x380) != 0 || (this.player.keysBuffered & 0x380) != 0){
                    this.player.animVariant = 2;
                    this.tryStartChargeMove();
                }else{
                    this.player.vars[18]++;
                    this.player.vars[14] = 8;
                }
            }
            return;
      case 4:
            // Buttons still count during recovery, and each frame without one spends a recovery
            // frame.
            if((this.player.pressedKeys & 0x70) != 0 || (this.player.keysBuffered & 0x70) != 0){
                this.player.animVariant = 0;
                this.player.vars[18] = 0;
                this.tryStartChargeMove();
            }else if((this.player.pressedKeys & 0x380) != 0 || (this.player.keysBuffered & 0x380) != 0){
                this.player.animVariant = 2;
                this.player.vars[18] = 0;
                this.tryStartChargeMove();
            }else{
                countDownRecovery();
            }
            return;
        }
    }
	private void detectVerticalCharge()
    {
            if((this.player.pressedKeys & 0x4000) != 0)
            {
                this.player.animVariant = 1;
                this.tryStartChargeMove();
                return;
            }
        // This is the same scheme on counters[19] and counters[17]: bit 0x2, a 16-frame window,
        // nibble exactly 1, buttons 0x380 for action 1, and 3 recovery frames.
        switch(this.player.vars[19])
        {
        case 0:
            this.player.vars[19]++;
            this.player.vars[17] = 0;
            return;
        case 1:
            if((this.player.stickDir & 0x2) == 0)
                this.player.vars[17] = 2;
            else if(--this.player.vars[17] == 0)
                this.player.vars[19]++;
            return;
        case 2:
            if((this.player.stickDir & 0x2) == 0)
            {
                this.player.vars[19]++;
                this.player.vars[17] = 16;
            }
            return;
        case 3:
            if(--this.player.vars[17] == 0)
                this.player.vars[19] = 0;
            else if((this.player.stickDir & 0xf) == 1)
                
                if((this.player.pressedKeys & 0x380) != 0 || (this.player.keysBuffered & 0x380) != 0)
                {
                    this.player.animVariant = 1;
                    this.tryStartChargeMove();
                } else {
                this.player.vars[19]++;
                this.player.vars[14] = 3;
                }
            return;
        case 4:
            {
                // Unlike detectBackCharge, this step always returns counters[19] to 0 after one
                // frame.
                if((this.player.pressedKeys & 0x380) != 0 || (this.player.keysBuffered & 0x380) != 0){
                    this.player.animVariant = 1;
                    this.tryStartChargeMove();
                    this.player.vars[19] = 0;
                }else{
                    countDownRecovery();
                    this.player.vars[19] = 0;
                }
            }
            return;
        }
    }
	
    private void tryStartChargeMove()
    {
        // While jumpFlag is set, a completed sequence only clears both detectors.
        if (this.jumpFlag != 0) {
            this.player.vars[18] = 0;
            this.player.vars[19] = 0;
            return;
        }
        // State 6 needs all four conditions. Otherwise the detectors stay armed while recovery
        // counts down.
        if (this.checkCanAct() == 0 && this.player.actor == null && (this.player.frameCode & 0xff) != 0x42 && this.chainFlag <= 5) {
            this.player.state = 6;
            this.player.cpuStep = 0;
            this.player.subStep = 0;
            this.player.vars[18] = 0;
            this.player.vars[19] = 0;
            return;
        }
        countDownRecovery();
    }
    private void countDownRecovery()
    {
        // counters[14] is shared, so reaching 0 resets both detectors. Starting from 0, it goes
        // below 0 and resets neither.
        if(--this.player.vars[14] != 0)
            return;
        this.player.vars[18] = 0;
        this.player.vars[19] = 0;
    }
	private void clearGuard()
    {
        this.animFrame2 = 0;
        return;
    }
	private byte stepBack()
    {
        this.loadFrame(39, 1);
        // The sound id is 37 plus the low two bits of moveVariant, as in tryGrab. This method
        // always returns 0.
        this.playHitSound((FighterState)null, 0x25 + (this.player.attackLevel & 3));
        return 0;
    }
	private void updateMode()
    {
            // throwFlag takes priority over the wait timer, which mirrors into counters[7] as in
            // updateChargeFlight.
            if (this.player.throwFlag != 0) {
                updateChargeFlight();
                return;
            }
            if (this.player.cpuWait != 0) {
                if(--this.player.cpuWait != 0){
                    this.player.vars[7] = this.player.cpuWait;
                }
                return;
            }
            switch(this.player.cpuAction)
            {
            case 0:
                updateNeutral();
                break;
            case 1:
                updateCrouchMode();
                break;
            default:
                break;
        }
    }
	
	private void updateNeutral()
	{
        if (this.player.stanceVariant == 0){
			updateGround2();
		} else {
			updateAerial();
		}
	}
    private void updateGround2()
    {
        updateGroundSequence();
    }
    
	private void updateGroundSequence()
    {
        switch(this.player.cpuStep)
        {
        case 0:
            this.player.boxX = -29;
            this.player.boxY = 53;
            this.player.boxWidth = 44;
            this.player.boxHeight = 16;
            this.player.vars[0] = 0;
            this.player.vars[1] = 0;
            this.player.vars[3] = 0;
            this.player.vars[2] = 0;
            // keyState &= 0xc is an assignment inside the test. For a player-controlled fighter it
            // clears every keyState bit except 0x4 and 0x8, and later reads this frame see only
            // those two. && binds tighter than ||, so a CPU fighter needs variantFlag and a player
            // needs one of the two bits.
            if(this.player.humanControlled == 0 && this.player.variantFlag != 0 || this.player.humanControlled != 0 && (this.player.keyState &= 0xc) != 0)
            {
                if(this.tryThrow((byte)0) == 0)
                {  
                   this.player.cpuStep++;
                    this.chooseAnimation();
                    this.playHitSound((FighterState)null, 37);
                 }else {
                this.player.cpuStep = 2;
                if(this.player.humanControlled != 0){
                    // With bit 0x8 the fighter faces 0, otherwise it faces 1. A CPU fighter takes
                    // side ^ 1 instead.
                    if((this.player.keyState & 8) != 0){
                        this.player.facing = 0;
                    }else{
                        this.player.facing = 1;
                    }
                }else{
                    this.player.facing = (byte)(this.player.side ^ 1);
                }
                this.player.animVariant = 2;
                this.loadFrame(34, 3);
                }
                break;
            }else {
                this.player.cpuStep++;
                this.chooseAnimation();
                this.playHitSound((FighterState)null, 37);
            }

           break;
        case 1:
            this.checkBoostCancelOrIdle();
            break;
        case 2:
            if((this.player.frameCode & 0xff) != 0)
            {
                this.player.cpuStep++;
                // The attack is aimed opposite to facing.
                this.setAttackState(0, this.player.facing ^ 1, 14);
            }else{
                stepSequence();
            }
            break;
        case 3:
            stepSequence();
            // At low byte 2, facing flips and lastFacing follows, keeping the two equal.
            if((this.player.frameCode & 0xff) == 2)
            {
                this.player.cpuStep++;
                this.player.facing ^= 1;
                this.player.lastFacing = this.player.facing;
            }
            break;
        case 4:
            if(this.player.frameCode < 0){
                this.enterStandIdle();
            }else{
                stepSequence();
            }
        break;
        }
    }
    
	private void updateAerial()
    {
	    switch(this.player.attackLevel)
	    {
		    case 0:
			    this.updateDash2();
			    break;
		    case 1:
			    this.updateRun();
			    break;
		    case 2:
			    this.updateChargeJump();
			    break;
		    default:
			    break;
	    }
    }
	private void updateDash2()
    {
        switch(this.player.cpuStep)
        {
            case 0:
                this.player.cpuStep++;
                this.player.animVariant = 0;
                this.loadFrame(35, 0);
                this.playHitSound((FighterState)null, 37);	
            break;
        case 1:
            if((this.player.frameCode & 0xff) == 0)
            {
                this.player.cpuStep++;
                if(this.player.facing != 0){
                    this.player.velocityX = 0xc00;
                    this.player.accelX = 0x80;
                }else{
                    this.player.velocityX = -3072;
                    this.player.accelX = -128;
                }
            }
            stepSequence();
            break;
        case 2:
            stepSlide();
            // Step 2 ends only when velocityX is exactly 0.
            if(this.player.velocityX != 0){
                stepSequence();
            }else{
                this.enterLandingIdle();
            }
        break;
        }
    }
    private void updateRun()
    {
        switch(this.player.cpuStep)
        {
        case 0:
            this.player.cpuStep++;
            this.player.vars[0] = 1;
            this.player.vars[1] = 1;
            this.player.vars[3] = 0;
            this.player.vars[2] = 0;
            this.chooseAnimation();
            this.playHitSound((FighterState)null, 38);
        break;
        case 1:
            this.checkBoostCancelOrIdle();
        break;
        }
    }
	private void updateChargeJump()
    {
        switch(this.player.cpuStep)
        {
        case 0:
            this.player.cpuStep++;
            this.player.animVariant = 2;
            this.loadFrame(35, 2);
		break;
        case 1:
            if((this.player.frameCode & 0xff) == 0)
            {
                this.player.cpuStep++;
                if(this.player.facing != 0){
                    this.player.velocityX = 0x800;
                    this.player.accelX = -16;
                }else{
                    this.player.velocityX = -2048;
                    this.player.accelX = 16;
                }
                this.player.velocityY = 512;
                this.player.accelY = 48;
            }
            this.player.airborne = 1;
            this.stepSequence();
            this.playHitSound((FighterState)null, 39);
		break;
        case 2:
            // Landing is checked only after velocityY goes negative, so the jump cannot end at
            // takeoff.
            if(this.player.velocityY < 0 && this.checkGround() != 0){
                this.enterLandingIdle();
                return;
            }else{
                stepSequence();
                decelerate(this.player);
            }
		break;
        }
    }
   
    private void updateCrouchMode()
    {
        if (this.player.stanceVariant == 0){
			updateStandMode();
		} else {
			updateStandMode();
		}
	}
private void updateStandMode()
{
    // Only moveVariant 0–2 are handled. Other values leave the fighter untouched.
    switch(this.player.attackLevel)
    {
    case 0:
    case 1:
    case 2:
        if(this.player.stanceVariant == 0){
            updateWalk();			
        return;
        }else
        {
            this.updateDash2();
        return;
        }
    }
}
	
	
	private void updateWalk()
    {
        switch(this.player.cpuStep)
        {
        case 0:
            this.player.cpuStep++;
            this.player.vars[0] = 0;
            this.player.vars[1] = 0;
            this.player.vars[3] = 0;
            this.player.vars[2] = 0;
            this.chooseAnimation();
            this.playHitSound((FighterState)null, 37);
        break;
        case 1:
            this.checkBoostCancelOrIdle();
        break;
        }
    }
	private void checkBoostCancelOrIdle()
    {
        int frameFlags = this.player.frameCode;
               if(frameFlags < 0){
                this.enterStandIdle();
                return;
            }else if((frameFlags & 0xff) != 0 && this.player.vars[3] != 0 && this.tryUseBoost() != 0){
                if(this.chooseAttackState() != 0){
                    this.runAttackState();
                    return;
                }else{
                    this.playHitSound((FighterState)null, 37 + (this.player.attackLevel & 3));
                    this.chooseAnimation();
                    return;
                }
            }else{
                this.stepSequence();
                return;
            }  
    }
    private void chooseAnimation()
    {
        byte id[] = {
            34, 35, 36, 37
        };
        // Both sides are masked to unsigned 16 bits. The shown callers clear counters[2], so this
        // is never true there and counters[1] decides.
        if((this.player.health & 0xffff) < (this.player.vars[2] & 0xffff))
            this.player.animVariant = (byte)this.player.vars[0];
        else
            this.player.animVariant = (byte)this.player.vars[1];
        // cpuAction and stanceVariant must each be 0 or 1, which selects 34–37. A larger index
        // throws.
        this.loadFrame(id[this.player.cpuAction * 2 + this.player.stanceVariant], this.player.animVariant);
    }
	
    
    private void updateChargeFlight()
    {

            if(this.player.animVariant != 0){
                this.updateAimedLeap();
                return;
            }else if(this.player.cpuWait  != 0){
                this.player.cpuWait--;
                // counters[7] mirrors the wait only while it is nonzero, so it keeps 1 when the
                // wait ends.
                if(this.player.cpuWait != 0){
                    this.player.vars[7] = this.player.cpuWait;
                }
                return;
            }
        switch(this.player.cpuStep)
        {
         case 0:
            this.player.attackLevel = 1;
            this.player.cpuStep++;
            this.playAnim(0);
		break;
         case 1:
            if(this.player.frameCode < 0){
                this.player.cpuStep++;
                if(this.player.facing != 0)
                    this.player.velocityX = 0x700;
                else
                    this.player.velocityX = (short)0xfffff900;
                this.player.accelX = 0;
                this.player.velocityY = 0x400;
                this.player.accelY = 0xc0;
                // counters[6] = 240 is the horizontal travel allowed from the start x stored in
                // counters[5]. Step 3 checks both.
                this.player.vars[6] = 0xf0;
                this.player.airborne = 1;
                this.player.vars[5] = highWord(this.player.posX);
                this.playAnim(1);
            }else{
                this.stepSequence();
            }
		break;
         case 2:
            // Step 2 holds until velocityY turns negative, then zeroes vertical motion for the
            // level leg.
            if(this.player.velocityY < 0){
                this.player.cpuStep++;
                this.player.velocityY = 0;
                this.player.accelY = 0;
                this.playAnim(2);
                this.player.bounceCount += 2;
            }
            decelerate(this.player);
		break;
        case 3:
            int xDiff = 0;
            if((xDiff = highWord(this.player.posX) - this.player.vars[5]) < 0){
                xDiff = -xDiff;
            }
            // Both sides are compared as unsigned 16-bit values. The fall starts after 240 pixels
            // of travel, or when wallContact or edgeContact equals facing + 1 (1 for facing 0, 2
            // for facing 1).
            if((this.player.vars[6] & 0xffff) <= (xDiff & 0xffff) || this.player.wallContact == this.player.facing + 1 || this.player.edgeContact == this.player.facing + 1)
            {
                this.player.cpuStep++;
                // accelY goes back to the 0xc0 used at launch for the fall.
                this.player.accelY = 0xc0;
                this.playAnim(1);
            }
            stepSequence();
            decelerate(this.player);
		break;
        case 4:
            if(this.checkGround() != 0){
                this.enterLandingIdle();
                return;
            }else{
            decelerate(this.player);
            return;
            }
        default:
		break;
        }
    
    }
    
	/**
	 * The frame set is 40 + moveVariant. updateChargeFlight sets moveVariant to 1 first, giving set 41.
	 */
	private void playAnim(int animIndex)
    {
        this.loadFrame(40 + this.player.attackLevel, animIndex);
    }
	
    
	
	private void updateAimedLeap()
    {

        switch(this.player.cpuStep)
        {
            case 0:
            setupAimedLeap();
            break;

            case 1:
                if((this.player.frameCode & 0xff) == 0)
                {
                    this.player.cpuStep++;
                    this.player.airborne = 1;
                }
                this.stepSequence();
            return;
            case 5:
                this.updateGuardSequence();
            return;

            case 2:
                this.applyArcMotion();
                if(this.checkGround() != 0){
                    this.enterLandingIdle();
                    return;
                }else{
                    if(this.player.wallContact == 2);
                    if((this.player.frameCode & 0xff) != 0){
                        this.player.cpuStep++;
                    }else{
                        this.stepSequence();
                    }
                }
            return;
            case 3:
                this.applyArcMotion();
                if(this.checkGround() != 0){
                    this.enterLandingIdle();
                    return;
                }else{
                    if(this.player.wallContact != 0);
                    // Once landed is set, the fighter starts recovery type 4 with no wait and
                    // moves to step 4.
                    if(this.player.landed != 0){
                        this.player.recoverType = 4;
                        this.player.cpuStep++;
                        this.player.recovering = 1;
                        this.player.cpuWait = 0;
                        this.stepSequence();
                    }
                }
            return;
            case 4:
                 if(this.player.frameCode < 0){
                // Step 5 dispatches on counters[9] through updateGuardSequence: 0 drifts and
                // lands, 1 counters, 2 retreats.
                this.player.cpuStep++;
                this.player.subStep = 0;
                byte side;
                // The launch is used only when the upper word of posY is at least 64 and the
                // opponent's downFlag is clear.
                if(64 <= highWord(this.player.posY) && this.player.opponent.downFlag == 0){
                    boolean reverse = false;
                    if((side = this.classifyDistance()) < 0){
                        // away from both screen edges: pick the direction at random
                        int j = this.random.nextInt() & 0xf;
                        int k = 1 << j;
                        // j is 0–15 and 0x5555 has the even bits set, so reverse happens exactly
                        // when j is even, half the time.
                        if((0x5555 & k) != 0){
                            reverse = true;
                        }
                    }else if(this.player.facing != side){
                        reverse = true;
                    }
                    if(reverse){
                        this.player.vars[9] = 2;
                        // Below 112 (upper word, unsigned) the launch speed is 0x500, otherwise
                        // 0x700. The reverse branch also uses the smaller accelX, 0x2c against
                        // 0x50.
                        if((highWord(this.player.posY) & 0xffff) < 112){
                            this.player.velocityX = 0x500;
                        }else{
                            this.player.velocityX = 0x700;
                        }
                        this.player.accelX = 0x2c;
                        this.player.velocityY = 0x800;
                        this.player.accelY = 0x80;
                    }else{
                        this.player.vars[9] = 1;
                        if((highWord(this.player.posY) & 0xffff) < 112){
                            this.player.velocityX = 0x500;
                        }else{
                            this.player.velocityX = 0x700;
                        }
                        this.player.accelX = 0x50;
                        this.player.velocityY = 0x800;
                        this.player.accelY = 0x80;
                    }
                    // The speeds above are written positive and negated when reverse XOR facing is
                    // nonzero. With facing 0 or 1, that means exactly one of the two is set.
                    if(((reverse ? 1 : 0) ^ this.player.facing) != 0){
                        this.player.velocityX = (short)-this.player.velocityX;
                        this.player.accelX = (short)-this.player.accelX;
                    }
                    this.loadFrame(43, 2 + (reverse ? 1 : 0));
                    this.player.subStep = 0;
                }else{
                    if((side = this.classifyDistance()) >= 0){
                        this.player.facing = (byte)(side ^ 1);
                    }
                    this.player.vars[9] = 0;
                    if(this.player.facing != 0){
                        this.player.velocityX = -128;
                    }else{
                        this.player.velocityX = 128;
                    }
                    this.player.accelX = 5;
                    this.player.velocityY = 0;
                    this.player.accelY = 0x48;
                    this.loadFrame(43, 1);
                }
            }else{
                this.stepSequence();
            }
        break;
            default:
            break;
        }
    
    }
   
	private void setupAimedLeap()
    {
        byte standOffsets[] = new byte[] {
            81, 76, 71, 82, 81, 74, 97, 85, 78, 105, 
            94, 97
        };
        byte lowOffsets[] = new byte[] {
            60, 54, 48, 53, 60, 57, 58, 56, 48, 53, 
            62, 10
        };
        byte airOffsets[] = new byte[] {
            53, 64, 65, 66, 53, 73, 87, 70, 91, 109, 
           69, 104
        };
        FighterState target = this.player.opponent;
        this.player.cpuStep++;
        // Shift binds looser than minus, so this is (targetX - playerX) << 3, then cut to 90%. A
        // 40-pixel gap gives 320, then 288.
        this.player.velocityX = (short)(highWord(target.posX) - highWord(this.player.posX) << 3);
        this.player.velocityX = (short)(this.player.velocityX * 90 / 100);
	
		 // The offset comes from one of three 12-entry tables, chosen by airborne, then
		 // tileFlags[12], then neither. characterId must be 0–11 or the lookup throws. Only the
		 // airborne case is cut to 80%.
		 if(target.airborne != 0){
			this.player.velocityY = (short)((airOffsets[target.characterId] + highWord(target.posY)) - highWord(this.player.posY));
            this.player.velocityY = (short)(this.player.velocityY * 80 / 100);
		 }else if(target.frame.b[12] != 0){
			this.player.velocityY = (short)((lowOffsets[target.characterId] + highWord(target.posY)) - highWord(this.player.posY));
		 }else{
			this.player.velocityY = (short)((standOffsets[target.characterId] + highWord(target.posY)) - highWord(this.player.posY));
		}
	
        // This applies to every table case. For example, offset 60, target y 100 and player y 120
        // give 40, then 320.
        this.player.velocityY <<= 3;
        this.player.accelY = 0x400;
        this.player.landed = 0;
        // counters[8] = 0 puts applyArcMotion back in its rising phase. counters[9] = 0 is the
        // default branch for updateGuardSequence until step 4 sets it.
        this.player.vars[8] = 0;
        this.player.vars[9] = 0;
        this.loadFrame(43, 0);
    }
    
	private byte classifyDistance()
    {
        // animIndex2 is taken as the left end of a 320-wide span. The result is 0 within 96 of the
        // left end, 1 within 96 of the right end, and -1 between them. With animIndex2 = 0, x < 96
        // gives 0 and x > 224 gives 1.
        if(highWord(this.player.posX) < this.animIndex2 + 96)
            return 0;
        else if(highWord(this.player.posX) > this.animIndex2 + 320 - 96)
            return 1;
        else
            return -1;
    }

    

    
	private void updateGuardSequence()
    {

        switch(this.player.vars[9])
        {
        case 0:
            this.decelerate(this.player);
            if(this.player.wallContact != 0)
                this.player.velocityX = 0;
            if(this.player.velocityY < 0 && this.checkGround() != 0)
                this.enterLandingIdle();
            else
               this.stepSequence();
            return;
        case 1:
            this.updateCounter2();
            return;
        case 2:
            this.updateRetreat2();
            return;	
        }
    }
    private void updateCounter2()
    {
       
        if(this.player.cpuWait != 0)
            this.player.cpuWait--;
        else {
        switch(this.player.subStep)
        {
         case 0:
            if((this.player.frameCode & 0xff) !=0)
            {
                this.player.subStep++;
                if(this.player.humanControlled == 0)
                {
                    // nextInt() & 0xff is never negative, so counters[20] is 12–19. A CPU fighter
                    // rolling 12–17 (6 of 8 values) skips subStep 1 entirely.
                    this.player.vars[20] = 12 + Math.abs(this.random.nextInt() & 0xff) % 8;
                    if(this.player.vars[20] < 18)
                        this.player.subStep++;
                }
            }
            this.stepSequence();
		break;
        case 1:
            this.decelerate(this.player);
            if(this.player.humanControlled != 0)
            {
                if((this.player.keyState & 0x70) != 0 || (this.player.keyState & 0x4000) != 0)
                {
                    this.loadFrame(43, 4);
                    this.player.subStep++;
                }
            }else {
            // The post-decrement tests the old value, so this fires once the counter is below 0. A
            // start of 18 takes 20 frames.
            if(this.player.vars[20]-- < 0)
            {
                this.loadFrame(43, 4);
                this.player.subStep++;
            }
            }
            if(this.player.wallContact != 0)
                this.player.velocityX = 0;
            if(this.checkGround() != 0)
                this.enterLandingIdle();
            else
                this.stepSequence();
		break;
        case 2:
            this.decelerate(this.player);
            if(this.player.wallContact != 0)
                this.player.velocityX = 0;
            if(this.checkGround() != 0)
                this.enterLandingIdle();
            else
                this.stepSequence();
		break;
        }
        }
    }
    
	private void updateRetreat2()
    {

        if(this.player.cpuWait != 0)
            this.player.cpuWait--;
        else {
        switch(this.player.subStep)
        {
        case 0:
            if((this.player.frameCode & 0xff) == 0)
            {
                this.player.subStep++;
                // This is the same 12–19 roll, but a CPU fighter skips subStep 1 only on 12–14 (3
                // of 8). The roll is also made for player-controlled fighters, who never read it.
                this.player.vars[20] = 12 + Math.abs(this.random.nextInt() & 0xff) % 8;
                if(this.player.humanControlled == 0 && this.player.vars[20] < 15)
                    this.player.subStep++;
            }
            this.stepSequence();
		break;
        case 1:
            this.decelerate(this.player);
            if(this.player.wallContact != 0);
            if(this.player.humanControlled != 0)
            {
                if((this.player.keyState & 0x70) != 0 || (this.player.keyState & 0x4000) != 0)
                {
                    this.loadFrame(43, 4);
                    // Only a player-controlled fighter turns around when leaving the retreat. The
                    // CPU path keeps its facing.
                    this.player.facing ^= 1;
                    this.player.subStep++;
                }
            }else{
            if(this.player.vars[20]-- < 0)
            {
                this.loadFrame(43, 4);
                this.player.subStep++;
            }
            }
            if(this.checkGround() != 0)
                this.enterLandingIdle();
            else {
            if((this.player.frameCode & 0xff) == 0)
                this.stepSequence();
            }
		break;
        case 2:
            this.decelerate(this.player);
            // Ground contact here ends in enterStandIdle, where the other branches use enterLandingIdle.
            if(this.checkGround() != 0)
                this.enterStandIdle();
            else
               this.stepSequence();
		break;
        }
        }
    }
    
    private void applyArcMotion()
    {
        // Velocities are shifted left 8 before adding, so 0x800 moves the position by 0x80000,
        // which is 8 in the upper 16 bits read through highWord.
        this.player.posX += this.player.velocityX << 8;
        this.player.posY += this.player.velocityY << 8;
        // rise while the upward push lasts, then fall with growing speed
        if(this.player.vars[8] == 0)
        {
            // With accelY at 0x400 from setupAimedLeap, this adds 1024, 960, … 64, 0 over 17
            // frames. The next decrement goes below 0, which clears accelY and sets counters[8].
            // After that each frame subtracts 0, 64, 128, and so on. counters[8] must be 0 at the
            // start, which setupAimedLeap ensures.
            this.player.posY += this.player.accelY << 8;
            if((this.player.accelY -= 64) < 0)
            {
                this.player.accelY = 0;
                this.player.vars[8]++;
            }
        }else{
            this.player.posY -= this.player.accelY << 8;
            this.player.accelY += 64;
        }
    }
  int gameSubState = 0;
  int scrollOffset = 0;
  int loadStep;
  Image overlayImage;
  int viewHeight;
  int matchCounter;
  short bgScrollX;
  short bgScrollY;
  byte fighterChoice;
  byte opponentChoice;
  byte stageChoice;
  short roundTime;
  byte winCount;
  byte loseCount;
  int comboScore;
  int cursorX;
  int cursorY;
  int cursorMaxX;
  int cursorMaxY;
  byte objTable[][];
  byte boostFlag = 0;
  int idleTimer;
  byte tapFlag;
  private short[][] hitMap;
  int guardTimer;

  private void loadFighter9Data()
  {
    loadFighterData(9);
    loadStageSequence(9);
  }

  private void tickPlayerState()
  {
  	// While delayTimer runs, the whole tick is skipped, including the workVars[7] countdown.
  	if (player.cpuWait != 0)
    {
      player.cpuWait--;
      return;
    }
    if (player.vars[7] != 0)
      player.vars[7]--;
    switch (player.cpuAction)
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
    player.vars[7] = 5;
    if (readButtonBits() == 0)
      return 0;
    player.cpuAction = 0;
    chooseAttack();
    return tryRecover();
  }
  private int readButtonBits()
  {
    // 0x03F0 covers bits 4..9, the union of the 0x0070 and 0x0380 button groups.
    return player.pressedKeys & 0x03F0;
  }
  private int tryRecover()
  {
    if (tryAirState() == 0)
      return startStanceAction();
    player.cpuAction = 3;
    player.vars[7] = 0;
    player.animVariant = player.moveKind;
    return 1;
  }
  private void updateAttackStates()
  {
    switch (player.cpuStep)
    {
      case 0:
        player.cpuStep++;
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
        if ((player.frameCode & 0x00FF) != 0)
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
          turnAndStand();
        return;
    }
  }
  private void stepIdle()
  {
    startApproach();
  }
  private int tryForwardMove()
  {
    player.vars[7] = 1;
    if (readButtonBits() == 0)
      return 0;
    chooseAttack();
    player.cpuAction = 1;
    return 1;
  }
  private int tryThrow3()
  {
    player.vars[7] = 5;
    if (readButtonBits() == 0)
      return 0;
    chooseAttack();
    player.vars[7] = 0;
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
    checkMoveSequence(midVals, stepLimits, player.inputTrackers[1], player.vars[9]);
    if(player.inputTrackers[1][2]!=0)
    {
      player.moveKind = 2;
      startCommandMove(player.inputTrackers[1], player.vars[9]);
    }

    checkMoveSequence(forwardVals, stepLimits, player.inputTrackers[2], player.vars[10]);
    if (player.inputTrackers[2][2] != 0)
    {
      player.moveKind = 0;
      startCommandMove(player.inputTrackers[2], player.vars[10]);
    }

    checkMoveSequence(backwardVals, stepLimits, player.inputTrackers[0], player.vars[11]);
    if (player.inputTrackers[0][2] != 0)
    {
      // The backward move is taken only while the player owns no effect actor.
      if (player.actor == null)
      {
        player.moveKind = 1;
        startCommandMove(player.inputTrackers[0], player.vars[11]);
      }
    }

    // Only the backward flag is cleared every tick; the mid and forward flags stay set until their
    // row resets.
    player.inputTrackers[0][2] = 0;
  }

  // tracker: [0] sequence step, [1] step countdown, [2] matched flag
  private void checkMoveSequence(short[] inputSeq, byte[] stepLimits, byte tracker[], int stepIndex)
  {
    // The shift binds after the addition, so the masks are 1<<13 (0x2000), 1<<14 (0x4000) and
    // 1<<12 (0x1000) for trackers 0, 1 and 2.
    int checkMask[] = { 1 << 2+11, 1 << 2+12, 1 << 2+10 };

    // tracker must be one of player.inputTrackers[0..2]; if it is none of them the loop leaves
    // typeIdx at -1 and the mask lookup throws.
    int typeIdx = 2;
    for (; typeIdx >= 0; typeIdx--)
    {
      if(tracker == player.inputTrackers[typeIdx])
      	break;
    }

    if ((player.pressedKeys & checkMask[typeIdx]) != 0)
    {
      // A direct button only counts while the input window in workVars[7] is still open and
      // checkCanAct returns 0.
      if (checkCanAct() == 0 && player.vars[7] != 0)
      {
        player.moveTriggered = 1;
        tracker[2] = 1;
        player.attackLevel = 1;
        return;
      }
    }

    // tracker[0] is the step index 0..3; each step's handler advances it or resets the row.
    switch (tracker[0])
    {
      case 0:
        matchFirstStep(inputSeq, stepLimits, tracker, stepIndex); return;
      case 1:
        matchSecondStep(inputSeq, stepLimits, tracker, stepIndex); return;
      case 2:
        matchThirdStep(inputSeq, stepLimits, tracker, stepIndex); return;
      case 3:
        matchFourthStep(inputSeq, stepLimits, tracker, stepIndex);
    }
  }
  private void matchFirstStep(short[] inputSeq, byte[] stepLimits, byte tracker[], int stepIndex)
  {
    if ((player.stickDir & 0x000F) == inputSeq[0])
    {
      tracker[0]++;
      rollTimer(stepLimits, tracker);
      return;
    }

    tracker[0] = 0;
    tracker[2] = 0;
    return;
  }
  private void matchSecondStep(short[] inputSeq, byte[] stepLimits, byte tracker[], int stepIndex)
  {
    // The countdown is decremented before the check, so a window of 11 allows 10 more ticks before
    // the row resets.
    if (--tracker[1] == 0)
    {
      tracker[0] = 0;
      tracker[2] = 0;
      return;
    }

    if ((player.stickDir & 0x000F) != inputSeq[1])
      return;

    tracker[0]++;
    rollTimer(stepLimits, tracker);
    return;
  }
  private void matchThirdStep(short[] inputSeq, byte[] stepLimits, byte tracker[], int stepIndex)
  {
    short mask;
    if (--tracker[1] == 0)
    {
      tracker[0] = 0;
      tracker[2] = 0;
      return;
    }

    if ((player.stickDir & 0x000F) != inputSeq[2])
      return;

    // A fresh press wins over a buffered one; the mask keeps only this sequence's button group.
    mask = (short)((inputSeq[3] & 0x00FFFF) & player.pressedKeys);
   	if (mask != 0)
    {
      startCounter(inputSeq, stepLimits, tracker, stepIndex, mask);
      return;
    }

    mask = (short)((inputSeq[3] & 0x00FFFF) & player.keysBuffered);
   	if (mask != 0) {
   				startCounter(inputSeq, stepLimits, tracker, stepIndex, mask);
  				return;
  	}

    // Direction matched with no button yet: wait up to 12 ticks in step 3 for the button.
    tracker[0]++;
    tracker[1] = 12;
  }
  private void matchFourthStep(short[] inputSeq, byte[] stepLimits, byte tracker[], int stepIndex)
  {
    short mask;
    if (--tracker[1] == 0)
    {
      tracker[0] = 0;
      tracker[2] = 0;
      return;
    }

    mask = (short)((inputSeq[3] & 0x00FFFF) & player.pressedKeys);
    if (mask != 0)
      startCounter(inputSeq, stepLimits, tracker, stepIndex, mask);
    else
    {
      mask = (short)((inputSeq[3] & 0x00FFFF) & player.keysBuffered);
      if (mask == 0) return;
      startCounter(inputSeq, stepLimits, tracker, stepIndex, mask);
    }
  }
  private void startCounter(short[] inputSeq, byte[] stepLimits, byte tracker[], int stepIndex, short buttonVal)
  {
    short[] ticksNeeded = { 0, 2, 4 };
    player.vars[stepIndex] = 1;
    if (checkCanAct() == 0 && player.vars[7] != 0)
    {
      chooseAttack();
      // attackLevel must be 0..2. The move fires only if more ticks remain than ticksNeeded requires,
      // e.g. level 2 needs over 4 ticks left in tracker[1].
      if (ticksNeeded[player.attackLevel] >= tracker[1])
      {
        tracker[0] = 0;
        tracker[2] = 0;
      }
      else
      {
        player.state = 6;
        player.cpuStep = 0;
        player.actionSubStep = 0;
        player.moveTriggered = 1;
        tracker[2] = 1;
      }
    }
    return;
  }

  private void rollTimer(byte[] stepLimits, byte tracker[])
  {
    // The mask gives 0..31, even for a negative nextInt, which indexes all 32 entries of
    // stepLimits; the window is 11..18 ticks (8+3 up to 15+3).
    tracker[1] = (byte)(stepLimits[random.nextInt() & 0x1F] + 3);
    return;
  }
  private void runSpecialMove()
  {
    updateSpecialMoveAlt();
  }
  private int tryAirState()
  {
    if (player.moveKind != 0) return 0;
    // This overwrites player.keysHeld, keeping only bits 0x0004 and 0x0008; later reads this tick
    // see just those.
    player.heldKeys &= 0x000C;
    if (player.heldKeys == 0)
      return 0;
    player.boxX = -31;
    player.boxY = 53;
    player.boxWidth = 24;
    player.boxHeight = 16;
    if (tryThrow((byte)0) == 0)
      return 0;
    // Bit 0x0004 selects facing 1, otherwise facing 0.
    if ((player.heldKeys & 0x0004) != 0)
      player.facing = 1;
    else
      player.facing = 0;
    return 1;
  }
  private void updateGuardStateAlt()
  {
    if (player.cpuWait != 0)
    {
      player.cpuWait--;
      return;
    }
    // A hit in the first step forces the special move when moveKind is 2 or no effect actor
    // exists.
    if ((player.cpuStep == 0) && (player.cpuTrigger != 0) && ((player.moveKind == 2) || (player.actor == null)))
      player.cpuAction = 4;
    switch (player.cpuAction)
    {
      case 0:
      case 1:
        startApproach();
        return;
      case 2:
        tryFireball();
        return;
      case 4:
        updateSpecialMoveAlt(); break;
    }
  }
  private void startApproach()
  {
    int frameId;
    if (player.cpuStep != 0)
    {
      if (player.frameCode >= 0)
        stepSequence();
      else
        enterStandIdle();
    }
    else
    {
      if (player.cpuAction == 0)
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
      player.cpuStep++;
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
    player.opponent.stateCode = 2;
    return 1;
  }
  private void updateSpecialMoveAlt()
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
    FighterActor effect;
    switch (player.cpuStep)
    {
      case 0:
        player.cpuStep++;
        loadFrame(37, player.moveKind);
    		return;
      case 1:
        if (player.frameCode < 0)
        {
          player.cpuStep++;
          effect = takeFreeSlot();

          // takeFreeSlot can return null; the stance then runs without an effect but still lasts
          // the 25-tick timer.
          if (effect != null)
          {
            activeEffect = effect;
            player.attackLevel = 1;
            effect.active = 1;
            effect.actorKind = 4;
            effect.posX = player.posX;
            effect.posY = player.posY;
            effect.facing = player.facing;
            effect.animIndex = player.attackLevel;
            effect.variant = player.moveKind;
            effect.owner = player;
            player.actor = effect;
            playHitSound(player, 118);
          }
          player.cpuStepTimer = 25;
        }
        stepSequence();
    		return;
      case 2:
        // Pre-decrement: idle is entered on the 25th tick of this step.
        if (--player.cpuStepTimer == 0)
        {
          enterStandIdle();
          return;
        }
        stepSequence();
    }
  }
  private void updateSpecialPhaseB()
  {
    switch (player.cpuStep)
    {
      case 0:
        player.cpuStep++;
        playHitSound(player, 118);
        // These velocities are 16.16 fixed point: workVars[2]=21.0 horizontal speed, [3]=-3.0 per
        // tick, [4]=7.0 vertical speed, [5]=-0.375 per tick.
        player.vars[1] = 1;
        player.vars[2] = 1376256;
        player.vars[3] = -196608;
        player.vars[4] = 458752;
        player.vars[5] = -24576;
        player.attackLevel = 1;
        loadFrame(38, player.attackLevel);
    		return;
      case 1:
        switch (player.actionSubStep)
        {
          case 0:
            stepSequence();
        		if ((player.frameCode & 0x00FF) == 0)
              break;
            player.actionSubStep++;
            player.attackFlag = 1;
    			return;
          case 1:
            // The integer part goes negative once the speed passes 0: 21, 18, ... 3, 0 move for 8
            // ticks (84 pixels) before this step ends.
            if ((player.vars[2] & -65536) < 0)
            {
              player.actionSubStep++;
            }
            else
            {
              player.posY += player.vars[4];
              player.vars[4] += player.vars[5];
              if (player.facing != 0)
                player.posX += player.vars[2];
              else
                player.posX -= player.vars[2];

              player.vars[2] += player.vars[3];
              if (--player.vars[1] == 0)
                playHitSound(player, 119);
            }
            stepSequence();
    			return;
          case 2:
            player.posY += player.vars[4];
            // The ground check runs only once vertical speed has turned negative, i.e. while
            // falling.
            if ((player.vars[4] += player.vars[5]) < 0)
            {
              if (checkGround() != 0)
              {
                player.actionSubStep++;
                player.attackFlag = 0;
                playHitSound(player, 47);
              }
              else if ((player.frameCode & 0xFF) != 0)
                break;
            }
            else if ((player.frameCode & 0xFF) != 0)
              break;
            stepSequence();
    			return;
          case 3:
            // A non-negative animFlags means the animation is still running; a negative value ends
            // the step.
            if (player.frameCode >= 0)
            {
              stepSequence();
              return;
            }
            player.cpuStep++;
            player.actionSubStep = 0;
        }
    		return;
      case 2:
        enterStandIdle(); break;
    }
  }
  private void loadFighter10Data()
  {
    loadFighterData(10);
    loadStageSequence(10);
    return;
  }
  private void tickCharacterState()
  {
    if (player.cpuWait != 0)
    {
      player.cpuWait--;
      return;
    }
    if (player.vars[7] != 0)
      player.vars[7]--;
    switch (player.cpuAction)
    {
      case 0:
        updateStandAttack();
    		return;
      case 1:
        updateLowAttack();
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
    player.vars[7] = 5;
    if (readSpecialBits() == 0) return 0;
    player.cpuAction = 0;
    chooseAttack();
    return tryAttackSlot();
  }
  private int readSpecialBits()
  {
    // Side effect: playerSide takes the held keys before the pressed bits are read.
    playerSide = player.heldKeys;
    return player.pressedKeys & 0x03F0;
  }
  private int tryAttackSlot()
  {
    if (tryAirState2() == 0)
      return startStanceAction();
    player.cpuAction = 4;
    player.vars[7] = 0;
    player.animVariant = player.moveKind;
    return 1;
  }
  private int tryLaunch()
  {
    player.vars[7] = 1;
    if (readSpecialBits() == 0) return 0;
    chooseAttack();
    player.cpuAction = 1;
    return 1;
  }
  private int tryUppercut()
  {
    player.vars[7] = 5;
    if (readSpecialBits() == 0) return 0;
    chooseAttack();
    player.vars[7] = 0;
    player.attackLevel = 1;
    // attackLevel 1 gives animVariant 3 (1*2+1).
    player.animVariant = (byte)(player.attackLevel * 2 + 1);
    loadFrame(35, 1);
    playHitSound(null, 37 + ((player.attackLevel & 0xFF) & 0x3));
    return 1;
  }
  private void updateWait()
  {
    if (player.cpuWait != 0)
    {
      player.cpuWait--;
      return;
    }
    // The special move that tryDisplaceOrMove chose in moveKind.
    updateSpecialMoveAlt();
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
    if ((player.pressedKeys & 0x1000) != 0)
    {
      player.vars[11] = 1;
      tryDisplaceOrMove();
    }
    else if ((player.pressedKeys & 0x2000) != 0)
    {
      player.vars[11] = 2;
      tryDisplaceOrMove();
    }
    else
    {
      // workVars[4] is the stage: 0 init, 1 hold stick bit 0x0008, 2 wait for its release, 3 an
      // 8-tick window for direction 4 plus a button, 4 wait for a button with workVars[6] as
      // timeout.
      switch (player.vars[4])
      {
        case 0:
          player.vars[4]++;
          player.vars[5] = 1;
          tapFlag = 0;
        break;
        case 1:
          if ((player.stickDir & 0x0008) == 0)
          {
            // Releasing the bit reloads the count, so it must be held for consecutive ticks.
            player.vars[5] = 2;
          }
          else if (--player.vars[5] == 0)
            player.vars[4]++;
        break;
        case 2:
          if ((player.stickDir & 0x0008) == 0)
          {
            player.vars[4]++;
            player.vars[5] = 8;
          }
        break;
        case 3:
          if (--player.vars[5] == 0)
          {
            player.vars[4] = 0;
          }
          else if ((player.stickDir & 0x000F) == 4)
          {
            // Group 0x0070 selects workVars[11]=1 and group 0x0380 selects 2; 0x0070 is checked
            // first and wins if both are down.
            if (((player.pressedKeys & 0x0070) == 0) && ((player.keysBuffered & 0x0070) == 0))
            {
              if (((player.pressedKeys & 0x0380) == 0) && ((player.keysBuffered & 0x0380) == 0))
              {
                player.vars[4]++;
                player.vars[6] = 12;
              }
              else
              {
                player.vars[11] = 2;
                tryDisplaceOrMove();
              }
            }
            else
            {
              player.vars[11] = 1;
              tryDisplaceOrMove();
            }
          }
        break;
        case 4:
          if (((player.pressedKeys & 0x0070) == 0) && ((player.keysBuffered & 0x0070) == 0))
          {
            if (((player.pressedKeys & 0x0380) == 0) && ((player.keysBuffered & 0x0380) == 0))
            {
              decrementHitTimer();
            }
            else
            {
              player.vars[11] = 2;
              tryDisplaceOrMove();
            }
          }
          else
          {
            player.vars[11] = 1;
            tryDisplaceOrMove();
          }
        break;
      }
    }
  }
  private void updateComboTimers()
  {
    switch (player.vars[9])
    {
      case 0:
        player.vars[9]++;
        player.vars[8] = 0;
      break;
      case 1:
        // The 6-tick countdown restarts while the condition holds, so stage 2 is reached only
        // after 6 ticks without it.
        if ((((player.heldKeys & 0x0070) == 0) || ((player.heldKeys & 0x0380) == 0) || (isHeld(comboTable[15][1]) != 0)) && ((player.heldKeys & 0x4000) == 0))
        {
          player.vars[8] = 6;
        }
        else if (--player.vars[8] == 0)
        {
          player.vars[9]++;
          player.vars[10] = 0;
        }
      break;
      case 2:
        if ((((player.heldKeys & 0x0070) != 0) && ((player.heldKeys & 0x0380) != 0)) || ((player.heldKeys & 0x4000) != 0))
        {
          if ((player.heldKeys & 0x4000) != 0) aiTarget = 1;
          // workVars[10] counts how many ticks the keys stay held.
          player.vars[10]++;
        }
        else
        {
          player.vars[9]++;
        }
      break;
      case 3:
        // Stage 3 always starts move 0 and restarts the sequence.
        player.vars[11] = 0;
        tryDisplaceOrMove();
        player.vars[9] = 0;
      break;
    }
  }
  private void tryDisplaceOrMove()
  {
    // The move is refused while acting is blocked, an effect actor exists, low animFlags byte is
    // 66, or chainFlag exceeds 5; the refusal still runs the stage-4 timeout.
    if ((checkCanAct() != 0) || (player.actor != null) || ((player.frameCode & 0x00FF) == 66) || (chainFlag > 5))
    {
      decrementHitTimer();
    }
    else
    {
      player.state = 6;
      player.cpuStep = 0;
      player.actionSubStep = 0;
      // workVars[11] (0, 1 or 2) becomes moveKind for state 6.
      player.moveKind = (byte)player.vars[11];
    }
  }
  private void decrementHitTimer()
  {
    // When the timeout reaches 0 the stick sequence restarts from stage 0.
    if (--player.vars[6] != 0) return;
    player.vars[4] = 0;
  }
  private int tryAirState2()
  {
    if (player.moveKind != 0) return 0;
    // Same masking as tryAirState, but facing is left unchanged.
    player.heldKeys &= 0x000C;
    if (player.heldKeys == 0) return 0;
    player.boxX = -31;
    player.boxY = 53;
    player.boxWidth = 24;
    player.boxHeight = 16;
    if (tryThrow((byte)0) == 0) return 0;
    return 1;
  }
  private void updateDeathSequence()
  {
    switch (player.cpuStep)
    {
      case 0:
        player.cpuStep++;
        setRandomJitter(0x23);
        setJitterTarget(12, 5);
        player.cpuStepTimer = -126;
        hitMap = getFrameTable();
        loadFrame(40, 0);
    		return;
      case 1:
        player.cpuStepTimer--;
        if ((player.cpuStepTimer == 0) || (checkMoveTimer() != 0))
        {
          resetStance();
          player.cpuStep++;
    			return;
        }
        if (checkTimerExpired() != 0)
          player.grabReady = 1;
        if (((player.frameCode & 0xFF) != 0) && (player.grabReady == 1))
        {
          playHitSound(player, 40);
          if (updateKnockout(10, 0, 0, -256, 39) != 0)
          {
            player.cpuStep++;
    				return;
          }
        }
        stepSequence();
    		return;
      case 2:
        if ((player.frameCode & 0xFF) != 0)
        {
          player.posY = setHigh16(player.posY, 40);
          returnToStand();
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
    if (player.cpuWait != 0)
    {
      player.cpuWait--;
      return;
    }
    if ((player.cpuStep == 0) && (player.cpuTrigger != 0))
      player.cpuAction = 3;
    switch (player.cpuAction)
    {
      case 0:
        updateStandAttack();
        return;
      case 1:
        updateLowAttack();
        return;
      case 2:
        updateStandbyAi();
        return;
      case 3:
        stepState(); return;
    }
  }
  
  private void updateStandAttack()
  {
    if (player.cpuStep == 0)
      beginStandAttack();
    else
      finishStandAttack();
  }
  private void beginStandAttack()
  {
    player.cpuStep++;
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
  private void finishStandAttack()
  {
    if ((player.frameCode & 0x8000) != 0)
    {
      enterStandIdle();
      return;
    }
    // The low animFlags byte marks the frame where a boost can cancel into an attack.
    if (((player.frameCode & 0x00FF) == 0) || (tryUseBoost() == 0))
    {
      stepSequence();
      return;
    }
    if (chooseAttackState() != 0)
    {
      runAttackState();
      return;
    }
    // With no attack chosen, actionStep returns to 0, so the attack starts over next tick.
    player.cpuStep = 0;
    stepSequence();
    return;
  }
  private void updateLowAttack()
  {
    if (player.cpuStep == 0)
      beginLowAttack();
    else
      finishLowAttack();
  }
  private void beginLowAttack()
  {
    player.cpuStep++;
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
  private void finishLowAttack()
  {
    if ((player.frameCode & 0x8000) != 0)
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

  int stepCounter;

  FrameAnimator[] cpuFrames;

  int stageTimer;

  private void stepStateAlt() {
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
    switch (player.cpuStep) {
      case 0:
        player.cpuStep++;
        // The abs of nextInt() % 3 is 0..2, so the wait is 20, 40 or 60 ticks.
        player.cpuWait = (byte) ((Math.abs(random.nextInt() % 3) + 1) * 20);
        loadFrame(36, 0);
        stepSequence();
        break;

      case 1:
        if ((player.frameCode & 0xFF) != 0) {
          stepSequence();
        } else if (player.cpuWait != 0) {
          player.cpuWait--;
        } else {
          if (player.humanControlled == 0) {
            // The remainder lies in -119..119, so after abs and +1 work[10] is 1..120; the frame
            // count and acceleration in phase 2 depend on that range.
            player.vars[10] = Math.abs(random.nextInt() % 120) + 1;
          }
          player.cpuStep++;
          playHitSound((FighterState) null, 39);
          stepSequence();
        }
        break;

      case 2:
        // A set bit 15 in animFlags ends the move and returns to stand idle.
        if ((player.frameCode & (1 << 15)) == 0) {
          // Motion is reloaded on every tick while frameDelay is 94 or less.
          if (player.frame.index <= 94) {
            byte[] moveFrames;

            if ((moveFrames = getAttackBox(player)) != null) {
              // Fall-through adds one per step of work[10]/20 on top of 10. A work[10] of 45 gives
              // 2 and a final value of 12, while 120 (quotient 6) lands in default and gives the
              // cap of 16.
              moveFrames[9] = 10;
              switch (player.vars[10] / 20) {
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

            player.velocityX = player.facing == 0 ? (short) -2048
                : (short) 2048;

            // The divisor is work[10]/10 + 1, capped at 10 above 100. A work[10] of 45 gives
            // 1536/5 = 307, 1..9 gives 1536, and 101..120 gives 153.
            int pwAdd = 1536 / ((100 < player.vars[10]) ? 10
                : player.vars[10] / 10 + 1);

            player.accelX = (short) pwAdd;
            // pwAdd is positive, so only a positive velX needs its acceleration negated; either
            // way accX ends up opposite in sign to velX.
            if (player.velocityX > 0 && player.accelX > 0)
              player.accelX = (short) -player.accelX;

            player.velocityY = 0;
            player.accelY = 0;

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
    switch (player.cpuStep) {
      case 0:
        player.cpuStep++;

        player.velocityX = 2048;
        if (player.facing == 0) {
          player.velocityX = (short) -player.velocityX;
        }

        player.accelX = 0;
        player.velocityY = 0;
        player.accelY = 0;

        player.vars[0] = 128;
        player.vars[1] = highWord(player.posX);

        // hitZone 2 uses frame 38 and any other air zone uses frame 37; both set actionLevel to 1.
        if (player.hitZone == 2) {
          player.attackLevel = 1;
          loadFrame(38, 1);
        } else {
          player.attackLevel = 1;
          loadFrame(37, 1);
        }

        playHitSound((FighterState) null, 39);
        decelerate(player);
        break;

      case 1:
        int travelled = 0;

        // Distance is measured along the facing direction from the X saved in work[1], so forward
        // travel is positive for either facing.
        if (player.stepCounter == 0) {
          if (player.facing != 0)
            travelled = highWord(player.posX) - player.vars[1];
          else
            travelled = -(highWord(player.posX) - player.vars[1]);

          // The break keeps phase at 1. Sliding continues until 128 units are covered, gauge drops
          // to 80 or below, or stepCounter is nonzero.
          if (travelled < player.vars[0] && player.gauge > 80) {
            decelerate(player);
            break;
          }
        }

        player.cpuStep++;

        if (player.facing != 0)
          player.accelX = 160;
        else
          player.accelX = -160;

        decelerate(player);
        stepSequence();
        break;

      case 2:
        // This runs until velX stops pointing the facing way. Zero still counts as forward when
        // facing != 0 but ends the slide when facing is 0.
        if (player.facing != 0 && player.velocityX >= 0
            || player.facing == 0 && player.velocityX < 0) {
          decelerate(player);
          stepSequence();
          break;
        }

        if ((player.frameCode & (1 << 15)) == 0) {
          stepSequence();
        } else {
          enterStandIdle();
        }
        break;
    }
  }

  private void initSprites() {
    loadFighterData(11);

    loadStageSequence(11);

    // Several animators share a frame set (0 and 17, 19 and 20). frameLists must hold at least 61
    // entries here.
    cpuFrames = new FrameAnimator[42];
    for (int i = 0; i < cpuFrames.length; i++)
      cpuFrames[i] = new FrameAnimator(this);

    cpuFrames[0].setFrames(frameLists[2], 0);
    cpuFrames[1].setFrames(frameLists[24], 0);
    cpuFrames[2].setFrames(frameLists[25], 0);
    cpuFrames[3].setFrames(frameLists[26], 0);
    cpuFrames[4].setFrames(frameLists[48], 0);
    cpuFrames[5].setFrames(frameLists[49], 0);
    cpuFrames[6].setFrames(frameLists[51], 0);
    cpuFrames[7].setFrames(frameLists[50], 0);
    cpuFrames[8].setFrames(frameLists[58], 0);
    cpuFrames[9].setFrames(frameLists[22], 0);
    cpuFrames[10].setFrames(frameLists[23], 0);

    cpuFrames[11].setFrames(frameLists[12], 0);
    cpuFrames[12].setFrames(frameLists[53], 0);
    cpuFrames[13].setFrames(frameLists[54], 0);
    cpuFrames[14].setFrames(frameLists[56], 0);
    cpuFrames[15].setFrames(frameLists[57], 0);
    cpuFrames[16].setFrames(frameLists[55], 0);

    cpuFrames[17].setFrames(frameLists[2], 0);

    cpuFrames[18].setFrames(frameLists[3], 0);
    cpuFrames[19].setFrames(frameLists[4], 0);
    cpuFrames[20].setFrames(frameLists[4], 0);
    cpuFrames[21].setFrames(frameLists[5], 0);
    cpuFrames[22].setFrames(frameLists[6], 0);
    cpuFrames[23].setFrames(frameLists[10], 0);
    cpuFrames[24].setFrames(frameLists[11], 0);
    cpuFrames[25].setFrames(frameLists[13], 0);
    cpuFrames[26].setFrames(frameLists[15], 0);
    cpuFrames[27].setFrames(frameLists[19], 0);
    cpuFrames[28].setFrames(frameLists[30], 0);
    cpuFrames[29].setFrames(frameLists[31], 0);

    cpuFrames[30].setFrames(frameLists[36], 0);
    cpuFrames[31].setFrames(frameLists[39], 0);
    cpuFrames[32].setFrames(frameLists[40], 0);
    cpuFrames[33].setFrames(frameLists[45], 0);
    cpuFrames[34].setFrames(frameLists[46], 0);
    cpuFrames[35].setFrames(frameLists[47], 0);
    cpuFrames[36].setFrames(frameLists[52], 0);
    cpuFrames[37].setFrames(frameLists[59], 0);
    cpuFrames[38].setFrames(frameLists[60], 0);
    cpuFrames[39].setFrames(frameLists[8], 0);
    // Slots 40 and 41 reuse the sets of slots 8 and 21 with a nonzero second argument.
    cpuFrames[40].setFrames(frameLists[58], 3);
    cpuFrames[41].setFrames(frameLists[5], 6);
  }

  private void stepMain() {
    switch (player.cpuStep) {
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
    player.vars[7] = 3;

    if (getInputMask() == 0)
      return 0;

    player.cpuAction = 0;

    chooseAttack();

    return beginStand();
  }

  private int getInputMask() {
    FighterState player = this.player;

    hitFlag = player.heldKeys;

    // 1008 covers bits 4-9, the union of the 112 and 896 button groups used by the sequence
    // trackers. hitFlag is copied even when no button is down.
    return player.pressedKeys & 1008;
  }

  private int beginStand() {
    FighterState player = this.player;

    return enterStandState();
  }

  private int enterStandState() {
    FighterState player = this.player;

    playHitSound((FighterState) null, 39);

    player.attackLevel = 1;

    return 1;
  }

  private int tryBlockAttack() {
    FighterState player = this.player;

    player.vars[7] = 1;

    if (getInputMask() == 0)
      return 0;

    playHitSound((FighterState) null, 39);

    chooseAttack();

    player.cpuAction = 1;

    return 1;
  }

  private int tryJumpAttack() {
    FighterState player = this.player;

    // work[7] is 5 for the check and is cleared to 0 only when the attack starts.
    player.vars[7] = 5;

    if (getInputMask() == 0)
      return 0;

    chooseAttack();

    player.vars[7] = 0;

    player.attackLevel = 1;

    setMoveAnim(7);

    // actionLevel was just set to 1, so this plays sound 38.
    playHitSound((FighterState) null, 37 + ((player.attackLevel & 0xFF) & 3));

    return 1;
  }

  private void stepWithDelay() {
    FighterState player = this.player;
    if (player.delay != 0)
      player.delay--;
    else
      stepAction();
  }

  private int detectChargeSequences() {
    FighterState player = this.player;

    detectBackForwardPunch();
    detectDownUpKick();

    return 0;
  }

  private void detectBackForwardPunch() {
    FighterState player = this.player;
    // Bit 14 of pressedKeys enters the state at once, skipping the sequence.
    if ((player.pressedKeys & 16384) != 0) {
      player.hitZone = 0;
      tryStartChargeSpecial();
      return;
    }

    // work[13] tracks an input sequence. Hold stickDir bit 8 for 4 ticks, release it, then within
    // 10 ticks press exactly direction 4 with no button in bits 4-6 (112). A button at that point
    // starts the charge special with hitZone 0 instead.
    switch (player.vars[13]) {
      case 0:
        player.vars[13]++;
        player.vars[9] = 4;
        break;

      case 1:
        if ((player.stickDir & 8) == 0)
          player.vars[9] = 2;
        else if (--player.vars[9] == 0)
          player.vars[13]++;
        break;

      case 2:
        if ((player.stickDir & 8) == 0) {
          player.vars[13]++;
          player.vars[9] = 10;
        }
        break;

      case 3:
        if (--player.vars[9] == 0) {
          player.vars[13] = 0;
        } else if ((player.stickDir & 15) == 4) { 
          if ((player.pressedKeys & 112) == 0 && (player.keysBuffered & 112) == 0) {
            player.vars[13]++;
            // work[8] gives three calls of countDownTrackerReset in state 4 before both sequences
            // restart.
            player.vars[8] = 3;
          } else {
            player.hitZone = 0;
            tryStartChargeSpecial();
          }
        }
        break;

      case 4:
        if ((player.pressedKeys & 112) == 0 && (player.keysBuffered & 112) == 0)
          countDownTrackerReset();
        else {
          player.hitZone = 0;
          tryStartChargeSpecial();
        }
        break;
    }
  }

  private void detectDownUpKick() {
    FighterState player = this.player;

    // Bit 12 or 13 of pressedKeys enters the state at once with hitZone 1.
    if ((player.pressedKeys & 4096) != 0 || (player.pressedKeys & 8192) != 0) {
      player.hitZone = 1;
      tryStartChargeSpecial();
      return;
    }

    // This is the same sequence as the upper one, with stickDir bit 2, an initial hold of 2, a
    // 12-tick window, direction 1 and buttons in bits 7-9 (896).
    switch (player.vars[11]) {
      case 0:
        player.vars[11]++;
        player.vars[12] = 2;
        break;

      case 1:
        if ((player.stickDir & 2) == 0)
          player.vars[12] = 2;
        else if (--player.vars[12] == 0)
          player.vars[11]++;
        break;

      case 2:
        if ((player.stickDir & 2) == 0) {
          player.vars[11]++;
          player.vars[12] = 12;
        }
        break;

      case 3:
        if (--player.vars[12] == 0) {
          player.vars[11] = 0;
        } else if ((player.stickDir & 15) == 1) { 
          if ((player.pressedKeys & 896) == 0 && (player.keysBuffered & 896) == 0) {
            player.vars[11]++;
            player.vars[8] = 3;
          } else {
            player.hitZone = 1;
            tryStartChargeSpecial();
          }
        }
        break;

      case 4:
        if ((player.heldKeys & 896) == 0 && (player.keysBuffered & 896) == 0)
          countDownTrackerReset();
        else {
          player.hitZone = 1;
          tryStartChargeSpecial();
        }
        break;
    }
  }

  private void tryStartChargeSpecial() {
    FighterState player = this.player;

    byte cannotAct = checkCanAct();

    // Entry needs checkCanAct to return 0, no fighterActor, a low animFlags byte other than 66 and
    // chainFlag at most 5. Otherwise only the work[8] countdown advances.
    if (cannotAct == 0 && player.actor == null
        && (player.frameCode & 255) != 66 && chainFlag <= 5) {
      player.state = 6;
      player.cpuStep = 0;
      player.subPhase = 0;
      startRun();
      player.vars[13] = 0;
      player.vars[11] = 0;
      player.vars[14] = 1;
    } else {
      System.out.println("pl0b_sp_check");
      countDownTrackerReset();
    }
  }

  private void countDownTrackerReset() {
    FighterState player = this.player;
    // Both trackers restart together only when the work[8] countdown reaches zero.
    if (--player.vars[8] != 0)
      return;

    player.vars[13] = 0;
    player.vars[11] = 0;
  }

  private byte checkGuard() {

    return 0;
  }

  private byte tryGuard() {
    FighterState player = this.player;

    if (player.guardFlag != 0 && checkGuard() != 0)
      return 1;

    chooseMoveTable();

    return 0;
  }

  private void stepDispatch() {
    FighterState player = this.player;
    // A nonzero work[3] bypasses the phase switch; the reset helpers clear it when a reaction
    // ends.
    if (player.vars[3] != 0) {
      stepAction();
      return;
    }
    switch (player.cpuStep) {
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

    player.cpuStep++;
    player.subPhase = 0;

    byte moveFrame;

    // A nonzero move frame takes precedence over running, and running takes precedence over the
    // stance table.
    if (player.humanControlled != 0) {
      moveFrame = selectMoveFrame();
    } else {
      moveFrame = selectSpecialMove();
    }

    if (moveFrame != 0)
      setMoveAnim(moveFrame);
    else if (player.runFlag != 0) {
      startRun();
    } else
      switch (player.cpuAction) {
        case 0:
          applyMoveTable(0);
          break;

        case 1:
          applyMoveTable(1);
          break;

        case 2:
          chooseMoveTable();
          break;
      }
  }

  private void stepAction() {
    FighterState player = this.player;
    // Any pending delay is used up before dispatch. Indexes 0 and above 15 do nothing.
    int index = player.humanControlled != 0 ? player.vars[10] : player.vars[0];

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
        stepThrowAlt();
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
    if (player.frameCode < 0) {
      switch (player.cpuAction) {
        case 0:
          resetAndRecover();
          break;

        case 1:
          resetStanceAlt();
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

    player.vars[3] = 0;

    if (player.humanControlled != 0)
      returnToStand();
    else
      enterStandIdle();
  }

  private void resetStanceAlt() {
    player.vars[3] = 0;

    enterCrouchIdle();
  }

  private void resetHurt() {
    player.vars[3] = 0;

    enterLandingIdle();
  }

  private void finishState() {
    FighterState player = this.player;

    player.lockFlag = 0;

    player.vars[3] = 0;

    stepSequence();
  }

  private void stepDash() {
    FighterState player = this.player;
    switch (player.subPhase) {
      case 0:
        player.subPhase++;
        player.velocityY = 0;
        player.accelY = 0;

        if (player.facing != 0) {
          player.velocityX = 2560;
          player.accelX = 128;
        } else {
          player.velocityX = -2560;
          player.accelX = -128;
        }

        stepSequence();
        break;

      case 1:
        // The dash coasts while the low byte of animFlags is set and velX is nonzero. accX starts
        // with the same sign as velX.
        if ((player.frameCode & 255) != 0 && player.velocityX != 0) {
          decelerate(player);
        } else {
          if ((player.frameCode & 65280) != 0)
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
        if ((player.frameCode & 255) == 0) {
          player.subPhase++;
          player.attackActive = 1;

          playHitSound(player, 39);
        }

        stepSequence();
        break;

      case 1:
        if ((player.frameCode & 255) != 0) {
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
        if ((player.frameCode & 65280) != 0)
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
        if ((player.frameCode & 255) != 0) {
          player.subPhase++;
          player.attackActive = 1;
        }
        stepSequence();
        break;

      case 1:
        player.subPhase = 0;

        // The move index lives in work[10] in altMode and in work[0] otherwise, the same slot
        // stepAction reads; 13 routes the next tick to stepThrow.
        if (player.humanControlled != 0)
          player.vars[10] = 13;
        else
          player.vars[0] = 13;

        setMoveSprite(13);
        break;
    }
  }

  private void stepThrowAlt() {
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
          startKnockdownAlt();
          return;
        }

        player.airborne = 1;

        // Subtraction binds tighter than <<, so velocity is eight times the pixel gap: a gap of 10
        // gives 80. Gaps beyond ±4095 wrap in the short cast.
        player.velocityX = (short) (highWord(player.opponent.posX)
            - highWord(player.posX) << 3);

        player.velocityY = (short) (highWord(player.opponent.posY)
            - highWord(player.posY) << 3);

        player.accelX = 0;

        player.accelY = 320;

        // The 5120 is added on top of the gap term, so velY is 5120 even when both fighters are at
        // the same height.
        player.velocityY += 5120;

        // Resetting subPhase and switching the move index to 15 or 9 hands the next tick to
        // stepGrapple or updateThrow3, starting from sub-state 0.
        player.subPhase = 0;

        if (player.hitZone == 1) {
          if (player.humanControlled != 0)
            player.vars[10] = 15;
          else
            player.vars[0] = 15;
        } else {
          if (player.humanControlled != 0)
            player.vars[10] = 9;
          else
            player.vars[0] = 9;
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

  private void startKnockdownAlt() {
    FighterState player = this.player;
    player.subPhase++;

    player.velocityX = 0;
    player.velocityY = 0;
    player.accelX = 0;
    player.accelY = 176;

    setMoveSprite(41);
  }

  private void stepGrapple() {
    int index = 0;

    FighterState player = this.player, enemy = player.opponent;

    switch (player.subPhase) {
      case 0:
        int startX = 0, startY = 0, startZ = 0;

        // advance sub-state
        player.subPhase++;

        player.airborne = 1;

        player.velocityX = (short) (highWord(enemy.posX)
            - highWord(player.posX) << 3);

        player.velocityY = (short) (highWord(enemy.posY)
            - highWord(player.posY) << 3);

        player.accelX = 0;

        player.accelY = 320;

        player.velocityY += 5120;

        // face horizontally to enemy
        if (player.velocityX < 0) {
          player.facing = 0;
        } else {
          player.facing = 1;
        }

        playHitSound(player, 117);

        player.collisionMode = 2;

        if (player.humanControlled != 0) {
          if ((player.heldKeys & 8192) == 0)
            player.vars[14] = 0;

        } else {
          setMoveSprite(15);
        }
        break;

      case 1:
        int temp = 0;

        if (player.humanControlled != 0) {
          if (player.velocityY < 0) {
            player.boxX = 0;
            player.boxY = 53;
            player.boxWidth = 60;
            player.boxHeight = 16;

            // Throws are tried only in altMode while velY is negative, with the box set for that
            // phase; success jumps to sub-state 3.
            if ((player.heldKeys & 112) != 0
                && (player.heldKeys & 14) != 0
                && tryThrow((byte) 1) != 0) {
              player.subPhase = 3;
              return;
            }

            if ((player.heldKeys & 8192) != 0 && player.vars[14] == 0) {
              if (tryThrow((byte) 1) != 0) {
                player.subPhase = 3;
                return;
              }
            }
          }

          // A work[14] of 15 means the sprite was already switched, so setMoveSprite runs once
          // until work[14] is cleared.
          if ((player.pressedKeys & 4096) != 0 && player.vars[14] != 15) {
            player.vars[14] = 15;
            setMoveSprite(player.vars[10]);
          }

          if ((player.pressedKeys & 112) != 0
              && (player.heldKeys & 14) == 0
              && player.vars[14] != 15) {
            player.vars[14] = 15;
            setMoveSprite(player.vars[10]);
          }
        }

        player.collisionMode = 2;

        // close enough to the opponent while falling: go to the next sub-state
        if ((player.frameCode & 65280) != 0 && player.velocityY < 0) {
          player.collisionMode = 0;
          FighterState target = player.opponent;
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
              player.frame.advanceFrame(1);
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
        updateStub(player.characterId, 0);
        break;

      // Sub-states 4 to 6 share one body: movement is zeroed and each waits for a nonzero low byte
      // of animFlags before moving on.
      case 4:

      case 5:

      case 6:
        player.velocityX = 0;
        player.accelX = 0;
        player.velocityY = 0;

        if ((player.frameCode & 255) != 0) {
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
        if ((player.frameCode & 65280) != 0) {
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
    if (player.velocityY < 0) {
      player.collisionMode = 0;

      if (checkGround() != 0) {
        // resetHurt clears work[3] before entering enterLandingIdle.
        resetHurt();

        return;
      }
    } else {
      player.collisionMode = 2;
    }

    if ((player.frameCode & 255) == 0) {
      // Motion is applied only while the low byte of animFlags is zero.
      decelerate(player);
    }

    stepSequence();
  }
    int nextState = 0;
    int[][] intGrid;
    boolean isPaused = false;
    int delayCount = 0;
    short stageFlags;
    int boundLeft;
    int boundRight;
    int boundTop;
    byte gameMode;
    byte selectedStage;
    short shakeOffset = 0;
    byte[][] activeBodyFrames;
    byte[][][] activeBodyAnims;
    byte[][] activeFlagBytes;
    byte[][][] activeFlagLayers;
    short[] bgOffsets;
    byte[][] cellBytes;
    short[][] frameOffsets;
    byte[][] bodyFrames;
    byte[][][] bodyAnims;
    byte[][] flagBytes;
    byte[][][] flagLayers;
    Class resourceClass;
    int selectedFighter = 0;
    int opponentFighter;
    int stageNumber;
    /**
     * One row per character in loadFighterImages, giving the kinds for image slots 0 to 2.
     */
    int[][] imageKinds = {{0, 1, 22}, {0, 1, 19}, {0, 1, 2}, {0, 1, 18}, {0, 1, 20}, {0, 1, 3}, {0, 1, 27}, {0, 1, 5},
            {0, 1, 25}, {0, 1, 23}, {0, 1, 1}, {0, 1, 0}};

    /**
     * Step 0 turns the fighter to its side. Step 1 waits on the low byte of animFlags. Steps 2 and
     * 3 decelerate until checkGround reports ground, then clear aerialFlag.
     */
    private void updateIdleState2() {
        FighterState f = this.player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                f.targetFacing = f.side;
                f.facing = f.side;
                advanceIdle();
                return;
            case 1:
                advanceIdle();
                return;
            case 2:
                // With the low byte clear, the step is held until ground is reached. With it set,
                // the step moves straight to step 3 and the attack state.
                if ((f.frameCode & 0xff) == 0) {
                    decelerate(this.player);
                    if (checkGround() == 0) {
                        stepSequence();
                        return;
                    }
                    f.aerialFlag = 0;
                    setMoveSprite(40);
                }
                f.cpuStep++;
                setAttackState(0, f.facing, 12);
                return;
            case 3:
                decelerate(this.player);
                if (checkGround() == 0) {
                    stepSequence();
                } else {
                    f.aerialFlag = 0;
                    resetHurt();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Advances the step only while the low byte of animFlags is clear; the sequence plays either
     * way.
     */
    private void advanceIdle() {
        FighterState f = this.player;
        if ((f.frameCode & 0xff) == 0) {
            f.cpuStep++;
        }
        stepSequence();
    }

    /**
     * Step 0 faces the fighter along velocityX and starts the airborne check. Steps 4 to 6 stop
     * movement, wait for ground, then attack and recover.
     */
    private void updateThrow3() {
        FighterState f = this.player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                f.airActionFlag = 1;
                f.moveColumn = 1;
                f.moveRow = 0;
                setMoveSprite(39);
                if (f.velocityX < 0) {
                    f.facing = 0;
                } else {
                    f.facing = 1;
                }
                playHitSound(f, 117);
                updateAttackCheck();
                return;
            case 1:
                updateAttackCheck();
                return;
            case 2:
                // The timer was set to 8 on entry, so this step lasts 8 calls.
                if (--f.timer == 0) {
                    f.cpuStep++;
                    finishAction();
                }
                return;
            case 3:
                finishAction();
                return;
            case 4:
                f.velocityX = 0;
                f.accelX = 0;
                f.velocityY = 0;
                if ((f.frameCode & 0xff) != 0) {
                    f.cpuStep++;
                } else {
                    stepSequence();
                }
                return;
            case 5:
                {
                    FighterState fighter = this.player;
                    if (checkGround() == 0) {
                        decelerate(this.player);
                        return;
                    }
                    // Landing shifts position by 40 and attacks with a horizontal push of 64
                    // toward facing.
                    fighter.cpuStep++;
                    fighter.posY = setHigh16(fighter.posY, 40);
                    int dxSign;
                    if (fighter.facing == 0) {
                        dxSign = -64;
                    } else {
                        dxSign = 64;
                    }
                    vibrate2(10);
                    startAttack(1, fighter.facing, 13, 2, dxSign, 0, 46);
                    return;
                }
            case 6:
                // A set high byte of animFlags ends the move; targetFacing is copied before
                // recovery.
                if ((f.frameCode & 0xff00) != 0) {
                    f.targetFacing = f.facing;
                    resetAndRecover();
                    return;
                }
                stepSequence();
                return;
            default:
                return;
        }
    }

    private void startDash2() {
        FighterState f = this.player;
        if (f.velocityY < 0) {
            f.jumpPhase = 0;
        } else {
            f.jumpPhase = 2;
        }
        decelerate(f);
        // Same step arithmetic as in updateAttackCheck: net +3, or net +1 with the offset, speeds
        // and gravity set below.
        f.cpuStep += 3;
        f.facing = f.targetFacing = (byte) (f.side ^ 1);
        if ((highWord(f.posY) & 0xffff) < 64) {
            f.posY = setHigh16(f.posY, 40);
            f.cpuStep -= 2;
            if (f.facing < 0) {
                f.velocityX = 16;
            } else {
                f.velocityX = -16;
            }
            f.accelX = 0;
            f.velocityY = 1536;
            f.accelY = 128;
        }
        f.timer = 8;
        setMoveSprite(9);
    }

    private void updateAttackCheck() {
        FighterState f = this.player;
        if (f.velocityY < 0) {
            f.jumpPhase = 0;
        } else {
            f.jumpPhase = 2;
        }
        decelerate(f);
        if (checkGround() != 0) {
            f.airActionFlag = 0;
            resetHurt();
            return;
        }
        if ((f.frameCode & 0xff) == 0 && selectSpecialMove() != 0) {
            // From updateThrow3 step 1 this lands on step 4. When the low 16 bits of position are
            // under 64, the -2 below makes it step 2, where the timer of 8 is counted down before
            // finishAction.
            f.cpuStep += 3;
            f.facing = f.targetFacing = (byte) (f.side ^ 1);
            if ((highWord(f.posY) & 0xffff) < 64) {
                f.posY = setHigh16(f.posY, 40);
                f.cpuStep -= 2;
                if (f.facing < 0) {
                    f.velocityX = 16;
                } else {
                    f.velocityX = -16;
                }
                f.accelX = 0;
                f.velocityY = 1536;
                f.accelY = 128;
            }
            f.timer = 8;
            setMoveSprite(9);
        } else {
            stepSequence();
        }
    }

    private void finishAction() {
        FighterState f = this.player;
        decelerate(f);
        if (f.velocityY < 0) {
            // The step is held, with the sequence still playing, until velocityY turns negative.
            f.cpuStep++;
        }
        stepSequence();
    }

    private void updateGuard5() {
        FighterState f = this.player;
        switch (f.cpuStep) {
            case 0:
                f.cpuStep++;
                // With humanControlled set, bit 8 of heldKeys sets facing and targetFacing takes
                // the opposite of the old facing. Otherwise both face away from side.
                if (f.humanControlled != 0) {
                    f.targetFacing = (byte) (f.facing ^ 1);
                    if ((f.heldKeys & 8) != 0) {
                        f.facing = 1;
                    } else {
                        f.facing = 0;
                    }
                } else {
                    f.targetFacing = (byte) (f.side ^ 1);
                    f.facing = (byte) (f.side ^ 1);
                }
                return;
            case 1:
                if ((f.frameCode & 0xff) != 0) {
                    f.cpuStep++;
                    int dxSign;
                    if (f.facing == 0) {
                        dxSign = -64;
                    } else {
                        dxSign = 64;
                    }
                    startAttack(1, f.facing, 12, 2, dxSign, 0, 46);
                } else {
                    stepSequence();
                }
                return;
            case 2:
                // Same finish rule as step 6 of updateThrow3.
                if ((f.frameCode & 0xff00) != 0) {
                    f.targetFacing = f.facing;
                    resetAndRecover();
                } else {
                    stepSequence();
                }
                return;
            default:
                return;
        }
    }

    // Each 8-byte row: box x, box y, box width, box height, throw mode, result move, padding.
    private byte selectSpecialMove() {
        byte[] moveRows = {-38, 53, 34, 27, 1, 8, 0, 0, 0, 53, 60, 16, 1, 9, 0, 0, -31, 53, 30, 16, 0, 10, 0, 0};
        byte[] chosen = new byte[8];
        FighterState f = this.player;
        // Returns 0 without a throw test when stance is 1 or airActionFlag is clear.
        if (f.stance != 1 && f.airActionFlag != 0) {
            // variantFlag picks the row at offset 8 (result 9, throw mode 1); otherwise the row at
            // offset 16 is used (result 10, mode 0).
            if (f.variantFlag != 0) {
                for (int i = 0; i < 8; i++) {
                    chosen[i] = moveRows[8 + i];
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    chosen[i] = moveRows[16 + i];
                }
            }
            if (chosen[5] != 0) {
                f.boxX = chosen[0];
                f.boxY = chosen[1];
                f.boxWidth = chosen[2];
                f.boxHeight = chosen[3];
                // The mode byte selects the argument to tryThrow. The move id is returned only if
                // that test succeeds.
                if (chosen[4] != 0) {
                    if (tryThrow((byte) 1) != 0) {
                        return chosen[5];
                    }
                } else if (tryThrow((byte) 0) != 0) {
                    return chosen[5];
                }
            }
        }
        return 0;
    }

    private byte selectMoveFrame() {
        byte[] moveRows = {-31, 53, 30, 16, 0, 10, 0, 0};
        byte[] chosen = new byte[8];
        FighterState f = this.player;
        // A row is copied only when heldKeys has a bit of 0xc and a bit of 0x70 set. Otherwise
        // chosen keeps the zeros from new byte[8], chosen[5] is 0, and the method returns 0.
        if ((f.heldKeys & 0xc) != 0 && (f.heldKeys & 0x70) != 0) {
            for (int i = 0; i < 8; i++) {
                chosen[i] = moveRows[0 + i];
            }
        }
        if (chosen[5] != 0) {
            f.boxX = chosen[0];
            f.boxY = chosen[1];
            f.boxWidth = chosen[2];
            f.boxHeight = chosen[3];
            if (chosen[4] != 0) {
                if (tryThrow((byte) 1) != 0) {
                    return chosen[5];
                }
            } else if (tryThrow((byte) 0) != 0) {
                return chosen[5];
            }
        }
        return 0;
    }

    private void chooseMoveTable() {
        if (player.velocityX != 0) {
            applyMoveTable(3);
        } else {
            applyMoveTable(2);
        }
    }

    private void applyMoveTable(int n) {
        byte[] moveTable0 = {3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1};
        byte[] moveTable1 = {1, 3, 1, 3, 1, 3, 2, 5, 2, 5, 2, 5};
        byte[] moveTable2 = {1, 7, 1, 7, 1, 7, 1, 7, 1, 7, 1, 7};
        // Indexes 2 and 3 both refer to moveTable2.
        byte[][] table = {moveTable0, moveTable1, moveTable2, moveTable2};
        FighterState f = this.player;
        // Each table holds 6 pairs, one per moveColumn 0..2 and moveRow 0..1. For example,
        // moveColumn 1 and moveRow 0 give cond 2, which reads entries 2 and 3.
        int cond = (f.moveColumn + f.moveRow * 3) * 2;
        byte[] pair = new byte[2];
        pair[0] = table[n][cond + 0];
        pair[1] = table[n][cond + 1];
        if (pair[1] != 0) {
            // A non-zero pair[0] plays sound 39, but only for a fighter with humanControlled clear.
            if (pair[0] != 0 && f.humanControlled == 0) {
                playHitSound(null, 39);
            }
            setMoveAnim(pair[1]);
        } else {
            switch (f.stance) {
                case 0:
                    resetAndRecover();
                    break;
                case 1:
                    resetStance();
                    break;
                case 2:
                    finishState();
                    break;
                default:
                    break;
            }
        }
    }

    private void startRun() {
        FighterState f = this.player;
        // Row 0 keeps a fixed speed of 1280 with gravity 256. Rows 1 and 2 start at 896,
        // accelerate by 5 in the same direction, and use gravity 88. Other rows change nothing.
        switch (f.moveRow) {
            case 0:
                if (f.facing != 0) {
                    f.velocityX = 1280;
                } else {
                    f.velocityX = -1280;
                }
                f.accelX = 0;
                f.velocityY = 2048;
                f.accelY = 256;
                setMoveAnim(11);
                return;
            case 1:
            case 2:
                if (f.facing != 0) {
                    f.velocityX = 896;
                    f.accelX = 5;
                } else {
                    f.velocityX = -896;
                    f.accelX = -5;
                }
                f.velocityY = 2048;
                f.accelY = 88;
                f.jumpFlag = 0;
                setMoveAnim(12);
                return;
            default:
                return;
        }
    }

    private void setMoveSprite(int n) {
        FighterState f = this.player;
        // cpuFrames[n] must already be loaded; its frameState[1] goes with the frames.
        f.frame.setFrames(cpuFrames[n].rows, cpuFrames[n].b[1]);
        loadSequence(f);
    }

    private void setMoveAnim(int n) {
        FighterState f = this.player;
        if (f.humanControlled != 0) {
            // A fighter with humanControlled set records the move in slot 10, otherwise in slot 0.
            f.vars[10] = n;
        } else {
            f.vars[0] = n;
        }
        setMoveSprite(n);
    }

    private void loadFighterData(int n) {
        int[] blobIds = {100, 188, 286, 379, 100, 568, 654, 751, 824, 892, 973, 1052};
        int[] offsetBaseIds = {83, 3784, 269, 3795, 83, 551, 3806, 734, 807, 875, 956, 1035};
        int[] slotOffsets = {0, 1, 2, 3, 0, 4, 5, 6, 7, 8, 9, 10};
        int[] cellResourceIds = {94, 182, 280, 373, 94, 562, 648, 745, 818, 886, 967, 1046};
        int[] frameCounts = {83, 81, 80, 86, 85, 86, 79, 79, 55, 50, 63, 61};
        int[] firstFrameIds = {0, 101, 189, 287, 380, 465, 569, 655, 752, 825, 893, 974};
        int[] spriteRowCounts = {43, 32, 32, 45, 44, 47, 41, 42, 44, 40, 41, 40};
        short[][] frameIdLists = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 17, 21, 30, 34, 38, 41, 42, 43, 44, 45, 46, 47, 48, 49,
                50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 70, 73, 75, 77, 79, 81},
                {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
                121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 138, 139, 142, 149, 150, 151,
                153, 155, 156, 159, 161, 162, 163, 164, 165, 168, 175, 176},
                {189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208,
                209, 210, 211, 212, 213, 214, 215, 217, 220, 224, 228, 231, 235, 236, 237, 238, 241, 242, 243, 244, 245,
                247, 248, 249, 250, 252, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268},
                {287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306,
                307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322, 323, 324, 325, 326, 327,
                328, 329, 331, 336, 343, 348, 349, 359, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372},
                {380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390, 392, 397, 401, 410, 414, 418, 421, 422, 423,
                424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438, 439, 440, 441, 442, 443, 444,
                445, 446, 447, 448, 450, 453, 455, 457, 459, 461, 463, 464},
                {465, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484,
                485, 486, 487, 488, 489, 490, 491, 492, 493, 494, 495, 496, 497, 498, 499, 500, 501, 502, 503, 504, 506,
                516, 520, 525, 537, 538, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550},
                {569, 571, 575, 576, 578, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590, 591, 592, 593, 594,
                595, 596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612, 613, 614, 617,
                623, 625, 630, 642, 644, 646, 647},
                {655, 656, 657, 658, 659, 660, 661, 662, 663, 664, 665, 666, 677, 680, 685, 688, 692, 696, 697, 698,
                699, 700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710, 711, 712, 713, 714, 715, 716, 717, 718, 719,
                720, 721, 722, 723, 724, 725, 726, 727, 728, 729, 730, 731, 732, 733}};
        byte[] frameIdCounts = {51, 53, 56, 61, 53, 56, 48, 55};
        try {
            // n indexes 12-entry tables and must lie in 0..11. n = 0 and n = 4 load the same frame
            // list, keyframe and cell resources.
            this.blobBytes = loadJarData(blobIds[n]);
            this.frameOffsets = new short[12][];
            for (int i = 0; i < 12; i++) {
                // The base comes from the fighter and the offset from slot i, so for n = 0, slot 5
                // reads 83 + 4 = 87.
                this.frameOffsets[i] = loadShortData(offsetBaseIds[n] + slotOffsets[i]);
            }
            this.cellBytes = new byte[6][];
            for (int i = 0; i < 6; i++) {
                // Six consecutive resources, e.g. 182 to 187 for n = 1.
                this.cellBytes[i] = loadJarData(cellResourceIds[n] + i);
            }
            // The old set is dropped before System.gc() so it can be reclaimed before the new set
            // is allocated.
            this.frameLists = null;
            System.gc();
            // The first seven fighters use an explicit frame id list, the others a contiguous range.
            if (n == 0 || n == 1 || n == 2 || n == 3 || n == 4 || n == 5 || n == 6) {
                // Counts match the id rows: for example, n = 0 lists 51 ids.
                byte count = frameIdCounts[n];
                this.frameLists = new short[count][][];
                for (int i = 0; i < count; i++) {
                    this.frameLists[i] = readShortRows20(frameIdLists[n][i]);
                }
            } else {
                // Reads a contiguous range; for n = 7 that is 79 ids from 655 to 733.
                this.frameLists = new short[frameCounts[n]][][];
                for (int i = 0; i < frameCounts[n]; i++) {
                    this.frameLists[i] = readShortRows20(firstFrameIds[n] + i);
                }
            }
            byte[] animatorCounts = loadJarData(3868 + n);
            // frameSprites is not allocated here and must already have at least
            // spriteRowCounts[n] rows, up to 47. Row i gets as many Cells as byte i
            // of resource 3868 + n.
            for (int i = 0; i < spriteRowCounts[n]; i++) {
                this.frameSprites[i] = new FrameAnimator[animatorCounts[i]];
                for (int j = 0; j < animatorCounts[i]; j++) {
                    this.frameSprites[i][j] = new FrameAnimator(this);
                }
            }
        } catch (Throwable throwable) {}
    }

    private void loadStageData(int n) {
        int[] frameTimeIds = {1268, 1471, 1708, 1906, 2112, 2310, 2534, 2781, 3030, 3277, 3513, 3760};
        int[] bodyFrameIds = {1053, 1274, 1477, 1714, 1912, 2118, 2316, 2540, 2787, 3036, 3283, 3519};
        int[] bodyAnimIds = {1085, 1306, 1509, 1746, 1944, 2150, 2348, 2572, 2819, 3068, 3315, 3551};
        int[] flagByteIds = {1210, 1419, 1634, 1858, 2062, 2260, 2472, 2705, 2962, 3212, 3457, 3694};
        int[] flagLayerIds = {1218, 1427, 1642, 1866, 2070, 2268, 2480, 2713, 2970, 3220, 3465, 3702};
        int[][] frameLimits = {{6, 6, 7, 7, 6, 6, 6, 6}, {6, 6, 4, 4, 6, 6, 6, 6}, {10, 10, 8, 8, 7, 7, 8, 8},
                {6, 6, 5, 5, 4, 4, 5, 5}, {5, 5, 6, 6, 4, 4, 6, 6}, {6, 6, 4, 4, 6, 6, 5, 5}, {7, 7, 5, 5, 8, 8, 7, 7},
                {10, 10, 9, 9, 8, 8, 7, 7}, {8, 8, 8, 6, 6, 6, 9, 9}, {9, 9, 7, 7, 7, 6, 6, 6},
                {6, 6, 6, 6, 6, 6, 6, 6}, {8, 8, 7, 7, 7, 7, 7, 7}};
        int[] indexTableIds = {1269, 1472, 1709, 1907, 2113, 2311, 2535, 2782, 3031, 3278, 3514, 3761};
        int[] layerIds = {1270, 1473, 1710, 1908, 2114, 2312, 2536, 2783, 3032, 3279, 3515, 3762};
        int[] tileIds = {1271, 1474, 1711, 1909, 2115, 2313, 2537, 2784, 3033, 3280, 3516, 3763};
        int[] colorIds = {1272, 1475, 1712, 1910, 2116, 2314, 2538, 2785, 3034, 3281, 3517, 3764};
        int[] scrollIds = {1273, 1476, 1713, 1911, 2117, 2315, 2539, 2786, 3035, 3282, 3518, 3765};
        this.bodyFrames = new byte[32][];
        this.bodyAnims = new byte[32][][];
        // Holds 32 signed counts per stage, read at n * 32 + i. A count above 127 reads as
        // negative and the allocation throws.
        byte[] animCounts = loadJarData(3867);
        int animId = 0;
        for (int i = 0; i < 32; i++) {
            // For n = 0 these are ids 1053 to 1084, just below the animation base 1085.
            this.bodyFrames[i] = loadJarData(bodyFrameIds[n] + i);
            this.bodyAnims[i] = new byte[animCounts[n * 32 + i]][];
            int j = 0;
            // animId is not reset per entry, so all animations of stage n come from one
            // consecutive block starting at bodyAnimIds[n]. With counts 2 and 3,
            // entry 0 gets base+0..1 and entry 1 gets base+2..4.
            while (j < animCounts[n * 32 + i]) {
                this.bodyAnims[i][j] = loadJarData(bodyAnimIds[n] + animId);
                j++;
                animId++;
            }
        }
        this.flagBytes = new byte[8][];
        for (int i = 0; i < 8; i++) {
            // Eight ids, 1210 to 1217 for n = 0, just below the flag layer base 1218.
            this.flagBytes[i] = loadJarData(flagByteIds[n] + i);
        }
        this.flagLayers = new byte[8][][];
        int layerId = 0;
        // layerId keeps counting across all eight rows, so a stage's flag layers form one block of
        // consecutive ids. For n = 0 the limits add to 50, giving ids 1218 to 1267, which ends
        // just below that stage's header id 1268.
        for (int i = 0; i < 8; i++) {
            this.flagLayers[i] = new byte[frameLimits[n][i]][];
            int j = 0;
            while (j < frameLimits[n][i]) {
                this.flagLayers[i][j] = loadJarData(flagLayerIds[n] + layerId);
                j++;
                layerId++;
            }
        }
        // The active references switch over only after every per-stage array has been read.
        this.activeBodyFrames = this.bodyFrames;
        this.activeBodyAnims = this.bodyAnims;
        this.activeFlagBytes = this.flagBytes;
        this.activeFlagLayers = this.flagLayers;
        // The five skill bit masks and the move ranges use six consecutive ids, e.g. 1268 to 1273
        // for n = 0.
        this.branchChances = loadIntData(frameTimeIds[n]);
        this.hitBoxes = loadIntData(layerIds[n]);
        this.effectIds = loadIntData(tileIds[n]);
        this.hitTable = loadIntData(colorIds[n]);
        this.guardChances = loadIntData(scrollIds[n]);
        this.bgOffsets = loadShortData(indexTableIds[n]);
    }

    private void loadFighterImages(int characterNo, int playerNo, int i) {
        // Memory is freed before each of the three loads. A non-zero playerNo fills player2, otherwise
        // player1. Bit 0 of colorVariant (the colour variant) passes characterNo + 1 (1..12) as the third argument instead of 0.
        for (int imageSlot = 0; imageSlot < 3; ++imageSlot) {
            System.gc();
            if (playerNo != 0) {
                if ((this.player2.colorVariant & 1) != 0) {
                    this.player2.imageIds[imageSlot] = (short) loadImageResource(imageKinds[characterNo][imageSlot], jarNames[characterNo][imageSlot], characterNo + 1, true);
                    continue;
                }
                this.player2.imageIds[imageSlot] = (short) loadImageResource(imageKinds[characterNo][imageSlot], jarNames[characterNo][imageSlot], 0, true);
                continue;
            }
            if ((this.player1.colorVariant & 1) != 0) {
                this.player1.imageIds[imageSlot] = (short) loadImageResource(imageKinds[characterNo][imageSlot], jarNames[characterNo][imageSlot], characterNo + 1, true);
                continue;
            }
            this.player1.imageIds[imageSlot] = (short) loadImageResource(imageKinds[characterNo][imageSlot], jarNames[characterNo][imageSlot], 0, true);
        }
    }

    int loadProgress = 0;
    int paintState = 0;
    int pauseRequested;
    int textPageStart = 0;
    boolean intervalPause = false;
    byte[][] tileData;
    int drawCounter = 0;
    int paintCount = 0;
    int skipCounter = 0;
    byte pauseMessageShown;
    int count;
    String optionText1 = "";
    String optionText2 = "";
    FighterState otherPlayer;
    byte[][] player1FrameRows;
    byte[][] player2FrameRows;
    FrameAnimator[][] player1FrameSprites;
    FrameAnimator[][] player2FrameSprites;
    byte[][] stageDataL;
    FrameAnimator[][] frameListsC;
    byte[] blobBytes;
    /**
     * This is the monospace, plain, small system font.
     */
    Font fontMonospace = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boolean loadedFlag = false;
    boolean inSubScreen = false;
    boolean jarLoaded;
    int[] drawOrderFlags;
    int boxCount;


    /**
     * Builds the per-fighter tables for activePlayer. fighter indexes the 12-entry count tables,
     * so it must be 0 to 11. The player's byteField128 picks the slot. 0 fills stageDataA to F,
     * player1FrameRows, attackFrames and player1FrameSprites; any other value fills stageDataG to L,
     * player2FrameRows, attackFramesAlt and player2FrameSprites.
     */
    private void buildFighterTables(int fighter) {
        final int[] spriteCounts = {43, 33, 32, 45, 44, 47, 41, 42, 44, 40, 41, 40};
        final int[] rowCounts = {2, 3, 1, 4, 2, 2, 12, 2, 1, 1, 1, 3};
        final int[] flagCounts = {45, 38, 33, 38, 45, 38, 32, 40, 9, 11, 14, 11};
        final int[] colorCounts = {29, 25, 21, 24, 29, 27, 18, 16, 10, 10, 10, 9};
        final int[] paletteCounts = {26, 24, 20, 20, 26, 28, 17, 12, 9, 9, 6, 12};
        final int[] bandCounts = {2, 2, 3, 3, 2, 2, 2, 2, 3, 4, 3, 4};
        final int[] dataCounts = {48, 60, 49, 40, 48, 63, 40, 38, 18, 22, 20, 11};
        final int[] miscCounts = {6, 6, 6, 4, 6, 4, 5, 7, 6, 4, 4, 4};
        FighterState player = this.player;
        // Data ids come in blocks of 12, one per fighter: byte data at 3843 to 3854, int data at
        // 3855 to 3866.
        player.frameOffsets = loadJarData(3843 + fighter);
        player.frameParts = loadIntData(3855 + fighter);
        player.spriteId = (short)addSprite(player.imageIds[2]);
        setSpriteFlags((int)player.spriteId, 8192);
        setSpriteScale(player.spriteId, 50, 100);
        // The same array object is stored in the slot field below, so entries put into
        // frameSprites also appear through attackFrames2 or frameListsC.
        frameSprites = new FrameAnimator[spriteCounts[fighter]][];
        if (player.playerIndex == 0) {
            attackFrames2 = frameSprites;
        } else {
            frameListsC = frameSprites;
        }
        // Only fighters 0, 3, 4, 7 and 9 load combo tables here. The second switch at the end must
        // use the same comboTables indices per fighter.
        switch (fighter) {
            case 0: {
                loadSprites(player.playerIndex, 0);
                loadStage();
                break;
            }
            case 3: {
                loadSprites(player.playerIndex, 3);
                resetSlots();
                break;
            }
            case 4: {
                loadSprites(player.playerIndex, 0);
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
                loadFighter5Data();
                break;
            }
            case 6: {
                loadFighter6Data();
                break;
            }
            case 7: {
                loadSprites(player.playerIndex, 1);
                loadSprites(player.playerIndex, 2);
                loadFighter7Data();
                break;
            }
            case 8: {
                loadFighter8Data();
                break;
            }
            case 9: {
                loadSprites(player.playerIndex, 4);
                loadFighter9Data();
                break;
            }
            case 10: {
                loadFighter10Data();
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
        if (player.playerIndex == 0) {
            player1FrameRows = frameRows;
        } else {
            player2FrameRows = frameRows;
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
        if (player.playerIndex == 0) {
            attackFrames = offsetRows;
        } else {
            attackFramesAlt = offsetRows;
        }
        if (player.playerIndex == 0) {
            player1FrameSprites = attackFrames2;
        } else {
            player2FrameSprites = frameListsC;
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
        if (player.playerIndex == 0) {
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
        if (player.playerIndex == 0) {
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
        if (player.playerIndex == 0) {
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
        if (player.playerIndex == 0) {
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
        if (player.playerIndex == 0) {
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
        if (player.playerIndex == 0) {
            stageDataF = stageRowsF;
        } else {
            stageDataL = stageRowsF;
        }
        // For fighters with no combo tables, this slot of animations is left as it was.
        switch (fighter) {
            case 0: {
                animations[player.playerIndex] = new FrameAnimator[2][];
                animations[player.playerIndex][0] = comboTables[0];
                break;
            }
            case 3: {
                animations[player.playerIndex] = new FrameAnimator[2][];
                animations[player.playerIndex][0] = comboTables[3];
                break;
            }
            case 4: {
                animations[player.playerIndex] = new FrameAnimator[2][];
                animations[player.playerIndex][0] = comboTables[0];
                break;
            }
            case 7: {
                animations[player.playerIndex] = new FrameAnimator[2][];
                animations[player.playerIndex][0] = comboTables[1];
                animations[player.playerIndex][1] = comboTables[2];
                break;
            }
            case 9: {
                animations[player.playerIndex] = new FrameAnimator[2][];
                animations[player.playerIndex][0] = comboTables[4];
                break;
            }
        }
    }


    /**
     * Releases player 1's loaded data. blobBytes, frameOffsets, cellBytes, frameLists,
     * frameSprites, frameSets, attackFrameRow and cpuFrames are also cleared by clearPlayer2Data.
     * Clearing either player drops them.
     */
    private void clearPlayer1Data() {
        FighterState player1 = this.player1;
        releaseSprite((int)player1.spriteId);
        releaseSprite((int)player1.shadowSpriteId);
        // The ids are passed on before being reset to -1, so this order must stay.
        player1.spriteId = -1;
        player1.shadowSpriteId = -1;
        releaseImage(player1.imageIds[0]);
        releaseImage(player1.imageIds[1]);
        releaseImage(player1.imageIds[2]);
        this.blobBytes = null;
        this.frameOffsets = null;
        this.cellBytes = null;
        this.frameLists = null;
        this.frameSprites = null;
        this.player1FrameSprites = null;
        this.attackFrames2 = null;
        this.player1FrameRows = null;
        this.attackFrames = null;
        this.stageDataA = null;
        this.stageDataB = null;
        this.stageDataC = null;
        this.stageDataD = null;
        this.stageDataE = null;
        this.stageDataF = null;
        player1.b2 = null;
        player1.b3 = null;
        player1.b4 = null;
        player1.b5 = null;
        player1.b6 = null;
        player1.b7 = null;
        player1.b25 = null;
        player1.b26 = null;
        player1.b27 = null;
        player1.b28 = null;
        player1.b29 = null;
        player1.b30 = null;
        player1.frame.rows = null;
        player1.b11 = 0;
        player1.b12 = 0;
        player1.moveState = 0;
        player1.stateSub2 = 0;
        player1.b90 = 0;
        player1.posX = 0;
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
        releaseSprite((int)player2.spriteId);
        releaseSprite((int)player2.shadowSpriteId);
        player2.spriteId = -1;
        player2.shadowSpriteId = -1;
        releaseImage(player2.imageIds[0]);
        releaseImage(player2.imageIds[1]);
        releaseImage(player2.imageIds[2]);
        this.blobBytes = null;
        this.frameOffsets = null;
        this.cellBytes = null;
        this.frameLists = null;
        this.frameSprites = null;
        this.player2FrameSprites = null;
        this.frameListsC = null;
        this.player2FrameRows = null;
        this.attackFramesAlt = null;
        this.stageDataG = null;
        this.stageDataH = null;
        this.stageDataI = null;
        this.stageDataJ = null;
        this.stageDataK = null;
        this.stageDataL = null;
        player2.b2 = null;
        player2.b3 = null;
        player2.b4 = null;
        player2.b5 = null;
        player2.b6 = null;
        player2.b7 = null;
        player2.b25 = null;
        player2.b26 = null;
        player2.b27 = null;
        player2.b28 = null;
        player2.b29 = null;
        player2.b30 = null;
        this.bodyFrames = null;
        this.bodyAnims = null;
        this.flagBytes = null;
        this.flagLayers = null;
        this.stageDataL = null;
        this.activeBodyAnims = null;
        this.activeFlagBytes = null;
        this.activeFlagLayers = null;
        this.branchChances = null;
        this.hitBoxes = null;
        this.effectIds = null;
        this.hitTable = null;
        this.guardChances = null;
        this.bgOffsets = null;
        this.frameSets = null;
        this.attackFrameRow = null;
        this.cpuFrames = null;
        this.mainScripts = null;
        this.branchScripts = null;
        this.seekScript = null;
        player2.hitBoxData = null;
        player2.frameListsB = null;
        player2.stageDataM = null;
        player2.tileMapC = null;
        player2.b100 = null;
        player2.frame.rows = null;
        player2.b11 = 0;
        player2.b12 = 0;
        player2.moveState = 0;
        player2.stateSub2 = 0;
        player2.b90 = 0;
        player2.posX = 0;
        player2.b89 = 0;
        player2.b78 = 0;
        player2.b147 = 0;
    }

    /**
     * Has the same effect as hideNotify.
     */
    public void requestPause() {
        if (!this.titleLoadingOn && !this.loadingScreenOn) {
            this.paintState = 2;
            SoundManager.stopAll();
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen. Unless one of the loading
     * screens is showing, it marks a pause for the next paint and stops all sound.
     */
    public void hideNotify() {
        if (!this.titleLoadingOn && !this.loadingScreenOn) {
            this.paintState = 2;
            SoundManager.stopAll();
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
                SoundManager.playingIndex = 1;
                this.keyBits = 0;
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
                                this.advanceInput();
                this.saveKeys();
                this.collectInput(this.player1);
                this.makeRelativeKeys();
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
                            SoundManager.updateScreen();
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
                                    this.updateVsScreen();
                                    break;
                                case 3:
                                    this.runLoadStep();
                                    break;
                                case 4:
                                    this.runRoundStart();
                                    break;
                                case 5:
                                    this.runFight();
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
                                    this.runMatchEndScreen();
                            }
                            break;
                        case 3:
                            this.runVictoryScreen();
                            break;
                        case 4:
                            this.runContinueScreen();
                            break;
                        case 5:
                            this.runGameOverScreen();
                            break;
                        case 6:
                            this.updateExitConfirm();
                            break;
                        case 7:
                            this.updateQuitConfirm();
                            break;
                        case 8:
                            this.releaseSlotsMenu();
                            break;
                        case 9:
                            this.openBangoUrlMenu();
                    }
                    this.inSubScreen = false;
                    break;
                // States 100 and 998 paint on their own and return before the frame skip and the
                // overlays.
                case 100:
                    this.paintLanguageMenu(g);
                    return;
                case 998:
                    this.paintSplash(g);
                    return;
                case 999:
                    SoundManager.update();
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
                    if (this.loadingScreenOn) {
                        this.keyBits = 0;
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
                            this.drawText(g, this.messages[292], 120, 88 * this.screenHeight / 240, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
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
                    if (this.titleLoadingOn) {
                        this.keyBits = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(16777215);
                        if (this.messages != null && this.tileData != null) {
                            this.drawText(g, this.messages[292], 120, 88 * this.screenHeight / 240, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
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
                    // Only boxXs is checked for null. boxYs, boxWidths, boxHeights and boxColors
                    // must also hold at least boxCount entries.
                    if (this.boxXs != null) {
                        for (int box = 0; box < this.boxCount; ++box) {
                            g.setColor(this.boxColors[box]);
                            g.fillRect(this.boxXs[box], this.boxYs[box], this.boxWidths[box], this.boxHeights[box]);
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
                this.loadedFlag = false;
            }
            if (this.optionsScreen == 2 || this.optionsScreen == 4) {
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
                    lineTable = this.tileFlags;
                    firstMessage = 304;
                    lastPage = 3;
                } else {
                    lineTable = this.tileMapB;
                    firstMessage = 307;
                    lastPage = 4;
                    titleOffset = 1;
                }
                this.drawText(g, this.messages[9 + titleOffset], this.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                lineY += 25;
                g.setFont(this.fontMonospace);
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
                            this.drawText(g, this.messages[firstMessage + page].substring(start, end), left, lineY, Graphics.TOP | Graphics.LEFT, 16777215, 1);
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
                    this.drawText(g, this.messages[311] + " " + "1.0.0", this.screenWidth / 2, lineY + lineHeight, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                }
            }
            if (this.menuState == 9 && !this.gameFlag) {
                g.setColor(115);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(16777215);
                String portalText = "Go to the video games section of the portal";
                int textMargin = 5;
                int textY = 160;
                g.setFont(this.fontMonospace);
                // The 43-character text is split at index 21, giving "Go to the video games" and "
                // section of the portal". The second half keeps its leading space.
                this.drawText(g, portalText.substring(0, portalText.length() / 2), 120, textY, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                textY += 15;
                this.drawText(g, portalText.substring(portalText.length() / 2, portalText.length()), 120, textY, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
            }
            this.clearTexts();
            if (this.hasHelpText) {
                // These checks compare by reference, so only the shared empty literal is skipped;
                // an empty string built at run time still reaches drawText.
                if (this.bannerText[0] != null && this.bannerText[0] != "" && this.tileData != null) {
                    this.drawText(g, this.bannerText[0], 4, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, 16777215, 1);
                }
                if (this.bannerText[1] != null && this.bannerText[1] != "" && this.tileData != null) {
                    this.drawText(g, this.bannerText[1], this.screenWidth, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 1);
                }
            }
        }
    }

    int atkY;
    byte demoFlag = 0;
    byte[][] moveData;
    Image[] images;
    int[] imageEntryIds;
    int[] imageColumns;
    int[] imageRows;
    int[] imageFrameHeight;
    int[] attackTable;
    int[] defenseTable; //extra data on image
    int[] spriteImageIds;
    int[] spriteFrameIndex;
    int[] spriteXs;
    int[] spriteYs;
    int[] spriteAnchorXs;
    int[] spriteAnchorYs;
    int[] spriteWidths;
    int[] spriteHeights;
    int[] spriteBits;     //그릴 슬롯이면 1
    String[] imageNames;
    int spriteSetCount;
    short[] spriteSrcImages, spriteDrawXs, spriteDrawYs, spriteSrcXs, spriteSrcYs, spriteSrcWidths, spriteSrcHeights;
    byte[] spriteTransforms;    //0이면 일반모드

    boolean[] spriteShown;
    short[][] drawXs;
    short[][] drawYs;
    short[][] drawSrcXs;
    short[][] drawSrcYs;
    short[][] drawSrcWidths;
    short[][] drawSrcHeights; //for drawing
    byte[][] drawTransforms;
    boolean[][] drawShown; //for drawing

    // Texts...
    // MIDP draws with the default font when setFont is given null; MicroEmulator throws instead.
    Font font = Font.getDefaultFont();
    int blinkTimer; //현재 출력 중인 텍스트 개수.
    String[] textStrings;
    int[] textXs;
    int[] textYs;
    int[] textModes;
    int[] textColors;
    int boxCapacity;
    int[] boxXs, boxYs, boxWidths, boxHeights, boxColors; //0: 꺼짐, 1: 검은 화면이 걷힘, 그 외: 검은 화면이 덮임(-1이면 다 덮인 상태)
    int wipeSpeed;                            // Speed...
    int wipeWidth;
    // Misc...
    int entryOffsets[];
    int dataEnd, entryCount, entryBase;

    int extraValue = 0;

    public void allocImages(int len) {
        imageCount = len;
        images = new Image[imageCount];
        imageEntryIds = new int[imageCount];
        imageFlags = new int[imageCount];
        imageColumns = new int[imageCount];
        imageRows = new int[imageCount];
        imageFrameHeight = new int[imageCount];
        attackTable = new int[imageCount];

        imageNames = new String[imageCount];
        defenseTable = new int[imageCount];
        for (int i = 0; i < imageCount; i++ ) {
            // -1 marks a slot as empty. releaseImage puts the same value back when it frees a slot.
            imageEntryIds[i] = -1;
        }
        // Slot 0 is never handed out, because every loader starts its search at 1. It holds a 2x2
        // placeholder image.
        images[0] = Image.createImage(2, 2);
    }

    private int loadImageResource(int entryId, String jarName, int paletteId, boolean customPal) {
        byte[] data = null;
        Class midletClass;
        InputStream in;
        int palLength = 52;
        String[] palFiles = {
            "ryu2p.bin",     // 1 ryu
            "honda2p.bin",   // 2 honda
            "blanka2p.bin",  // 3 blanka
            "guile2p.bin",     // 4 guile
            "ken2p.bin",   // 5 ken
            "chunli2p.bin",     // 6 chunli
            "zengief2p.bin",     // 7 zangief
            "dhalsim2p.bin",   // 8 dhalsim
            "vega2p.bin",   // 9 vega
            "sagat2p.bin",   // 10 sagat
            "bison2p.bin",     // 11 bison
            "balrog2p.bin",   // 12 balrog
        };

        try {
            int i;
            // Cached slots are reused only for plain loads with the same jarName and the same entryId.
            // Palette-swapped loads always take a fresh slot because their pixels differ from the
            // cached copy.
            if (paletteId == 0 && !customPal) {
                for (i = 1; i < imageCount && (imageNames[i] == null ||
                        !imageNames[i].equals(jarName) ||
                        defenseTable[i] != entryId); i++) {
                    ;
                }
                if (i != imageCount) {
                    return i;
                }
            }
            for (i = 1; i < imageCount && imageFlags[i] != 0; i++) {
                ;
            }
            if (i == imageCount) {
                while (true) {
                }
            }
            data = extractEntry(entryId, jarName);
            if (paletteId > 0 && paletteId <= 12) {
                int paletteStart = 0;
                for (int j = 0; j < data.length - 4; j++) {
                    byte[] chunkType = new byte[4];
                    chunkType[0] = data[j + 0];
                    chunkType[1] = data[j + 1];
                    chunkType[2] = data[j + 2];
                    chunkType[3] = data[j + 3];

                    // The four bytes match a PNG chunk type; the byte test skips building a String
                    // unless the first byte could start the tag. Palette entries begin right after
                    // the tag, so paletteStart points at the first palette byte.
                    if (chunkType[0] == 80 && new String(chunkType).equals("PLTE")) {
                        paletteStart = j + 4;
                        // paletteId values 2 and 7 replace only 31 palette bytes; every other paletteId from 1
                        // to 12 replaces 52. The file is palFiles[paletteId - 1], so paletteId 1 reads the
                        // first entry.
                        if (paletteId != 2 && paletteId != 7) {
                            palLength = 52;
                        } else {
                            palLength = 31;
                        }
                        midletClass = midlet.getClass();
                        in = midletClass.getResourceAsStream("/" + palFiles[paletteId - 1]);
                            byte[] paletteBytes = new byte[palLength];
                              readFully(in, paletteBytes, 0, paletteBytes.length);
                            in.close();
                            in = null;
                        for (int k = 0; k < palLength; k++) {
                            data[paletteStart + k] = paletteBytes[k];
                        }
                            paletteBytes = null;
                        System.gc();
                        break;
                    }
                }
            }
            imageFlags[i] |= 1;
            try {
            	int length = data.length;
                images[i] = Image.createImage(data, 0, length);
            } catch (Exception ex) {
            }
                data = null;
            System.gc();
            imageEntryIds[i] = entryId;
            imageColumns[i] = 1;
            imageRows[i] = 1;
            attackTable[i] = images[i].getWidth();
            imageFrameHeight[i] = images[i].getHeight();
            defenseTable[i] = entryId;
            imageNames[i] = jarName;
            return i;
        } catch (Throwable t) {
            while (true) {
            }
        }
    }

    private int loadImageBytes(byte[] data) {
        int i;
        for (i = 1; i < imageCount && imageFlags[i] != 0; i++) {
            ;
        }
        if (i == imageCount) {
            while (true) {
            }
        }
        imageFlags[i] |= 1;     //0x01
        try {
        	int length = data.length;
            images[i] = Image.createImage(data, 0, length);
        } catch (Exception ex) {
        }
        imageEntryIds[i] = 0;
        imageColumns[i] = 1;
        imageRows[i] = 1;
        attackTable[i] = images[i].getWidth();
        imageFrameHeight[i] = images[i].getHeight();
        System.gc();
        return i;
    }

    public void releaseImage(int imageId) {
        // -1 marks a slot already released (titleImageIds[15], unused story handles).
        if (imageId == -1) {
            return;
        }
        images[imageId] = null;
        imageEntryIds[imageId] = -1;
        // Clearing the flags lets loadImageBytes and loadImageResource reuse slot imageId.
        imageFlags[imageId] = 0;
        imageNames[imageId] = null;
        defenseTable[imageId] = 0;
        System.gc();
    }

    public void setImageGrid(int imageId, int frameWidth, int frameHeight) { //id, 프레임 너비, 프레임 높이
        if (imageId == -1) {
            return;
        }
        if ( (imageFlags[imageId]) == 0) {
            return;
        }
        int imageWidth = images[imageId].getWidth();
        int imageHeight = images[imageId].getHeight();
        // Columns and rows come from integer division, so leftover pixels are ignored. A 256x128
        // image with 32x64 frames gives 8 columns, 2 rows and 16 frames. frameWidth and frameHeight must be nonzero.
        imageColumns[imageId] = imageWidth / frameWidth;
        imageRows[imageId] = imageHeight / frameHeight;
        attackTable[imageId] = frameWidth;
        imageFrameHeight[imageId] = frameHeight;
        // Bit 2 tells the sprite code that frame indices apply to this image.
        imageFlags[imageId] |= 2;
    }

    public void initSprites(int count) {
        spriteCount = count;
        spriteSetCount=1;
        spriteSrcImages = new short[spriteCount];
        spriteDrawXs = new short[spriteCount];
        spriteDrawYs = new short[spriteCount];
        spriteSrcXs = new short[spriteCount];
        spriteSrcYs = new short[spriteCount];
        spriteSrcWidths = new short[spriteCount];
        spriteSrcHeights = new short[spriteCount];
        spriteTransforms = new byte[spriteCount];
        spriteShown = new boolean[spriteCount];
        drawSpriteIds=new short[spriteSetCount][32];
        drawXs=new short[spriteSetCount][32];
        drawYs=new short[spriteSetCount][32];
        drawSrcXs=new short[spriteSetCount][32];
        drawSrcYs=new short[spriteSetCount][32];
        drawSrcWidths=new short[spriteSetCount][32];
        drawSrcHeights=new short[spriteSetCount][32];
         drawTransforms=new byte[spriteSetCount][32];
        drawShown=new boolean[spriteSetCount][32];
        spriteImageIds = new int[spriteCount];
        spriteFrameIndex = new int[spriteCount];
        spriteLayers = new int[spriteCount];
        spriteXs = new int[spriteCount];
        spriteYs = new int[spriteCount];
        spriteAnchorXs = new int[spriteCount];
        spriteAnchorYs = new int[spriteCount];
        spriteWidths = new int[spriteCount];
        spriteHeights = new int[spriteCount];
        spriteBits = new int[spriteCount];
        // The loop writes spriteSetCount*32 entries into arrays of length spriteCount, so
        // spriteCount must be at least 32. drawSpriteIds starts as the identity mapping from slot to
        // sprite.
        for (int i = 0; i < spriteSetCount; i++) {
            for (int j = 0; j < 32; j++) {
                spriteSrcImages[i*32+j]=0;
                spriteDrawXs[i*32+j]=0;
                spriteDrawYs[i*32+j]=0;
                spriteSrcXs[i*32+j]=0;
                spriteSrcYs[i*32+j]=0;
                spriteSrcWidths[i*32+j]=0;
                spriteSrcHeights[i*32+j]=0;
                spriteTransforms[i*32+j]=0;
                spriteShown[i*32+j]=false;
                drawSpriteIds[i][j] = (short)(i*32+j);
                drawXs[i][j] = spriteDrawXs[i*32+j];
                drawYs[i][j]=spriteDrawYs[i*32+j];
                drawSrcXs[i][j]=spriteSrcXs[i*32+j];
                drawSrcYs[i][j]=spriteSrcYs[i*32+j];
                drawSrcWidths[i][j]=spriteSrcWidths[i*32+j];
                drawSrcHeights[i][j]=spriteSrcHeights[i*32+j];
                 drawTransforms[i][j]=spriteTransforms[i*32+j];
                drawShown[i][j]=spriteShown[i*32+j];
            }
        }
        drawOrderFlags = new int[32];
    }

    private synchronized void drawSprites(Graphics g) {
        for (int i = 0; i < 32; i++) { //그려지기 이전 상태로 초기화
            drawOrderFlags[i] = 0;
        }
        int count = 0;
        int i3 = spriteCount - 1;
        // Layers are collected in order 0, 1, 2, so higher layers are drawn later and end up on
        // top. A sprite whose spriteLayers value is outside 0 to 2 is never drawn.
        for (int layer = 0; layer < 3; layer++) {
            //레이어 0부터 2까지 순서대로 모은다
            for (int spriteId = 0; spriteId < spriteCount; spriteId++) {
                if (spriteLayers[spriteId] == layer) {
                    // A nonzero spriteBits marks the slot as in use, and bit 2 is required for
                    // drawing. While demoFlag is 1, only sprites that also carry bit 0x1000 are
                    // drawn.
                    if (spriteBits[spriteId] != 0 &&
                            (spriteBits[spriteId] & 2) != 0 &&
                            (demoFlag != 1 || (spriteBits[spriteId] & 0x1000) != 0)) {
                        int anchorX = spriteAnchorXs[spriteId];
                        int anchorY = spriteAnchorYs[spriteId];
                        // Flipping mirrors the anchor as well, so the anchor keeps the same visual
                        // point. An anchor of 30% becomes 70% of the frame.
                        if ( (spriteBits[spriteId] & 4) != 0) {
                            anchorX = 100 - anchorX;
                            if ( (spriteBits[spriteId] & 8) != 0) {
                                anchorY = 100 - anchorY;
                                spriteTransforms[spriteId] = 3;
                            } else {
                                spriteTransforms[spriteId] = 1;
                            }
                        } else if ( (spriteBits[spriteId] & 8) != 0) {
                            anchorY = 100 - anchorY;
                            spriteTransforms[spriteId] = 2;
                        } else {
                            spriteTransforms[spriteId] = 0;
                        }

                        // The rotation bits are tested after the flips and override them; bit 32
                        // is tested last and wins over bit 16.
                        if ( (spriteBits[spriteId] & 16) != 0) {
                            spriteTransforms[spriteId] = 5;
                        }
                        if ( (spriteBits[spriteId] & 32) != 0) {
                            spriteTransforms[spriteId] = 4;
                        }
                        spriteShown[spriteId] = true;
                        int drawX = 0, drawY = 0;
                        // The scaled mapping gives drawY = 240 - y*3/4. With y = 100 that is 165,
                        // and spriteXs 200 with animIndex2 40 gives drawX 120. Only the position
                        // is scaled, not the image.
                        if ( (spriteBits[spriteId] & 0x2000) != 0) {
                            //3/4 축소 좌표로 변환
                            drawX = (spriteXs[spriteId] - animIndex2) * 3 / 4;
                            drawY = 168 - spriteYs[spriteId] * 3 / 4;
                            drawY += 72;
                        } else {
                            drawX = spriteXs[spriteId];
                            drawY = spriteYs[spriteId];
                        }
                        // The anchor percentage pulls the frame back by part of its size. A
                        // 40-pixel-wide frame at x 100 with anchor 50 draws from x 80.
                        int frameX = drawX - spriteWidths[spriteId] * anchorX / 100;
                        int frameY = drawY - spriteHeights[spriteId] * anchorY / 100;

                            spriteDrawXs[spriteId]=(short)frameX;
                            spriteDrawYs[spriteId]=(short)frameY;

                            // Only 32 draw slots exist. A 33rd visible sprite wraps to slot 0 and
                            // replaces the first one collected.
                            drawSpriteIds[0][count%32]  = (short)spriteId;
                            drawXs[0][count%32]=spriteDrawXs[spriteId];
                            drawYs[0][count%32]=spriteDrawYs[spriteId];
                            drawSrcXs[0][count%32]=spriteSrcXs[spriteId];
                            drawSrcYs[0][count%32]=spriteSrcYs[spriteId];
                            drawSrcWidths[0][count%32]=spriteSrcWidths[spriteId];
                            drawSrcHeights[0][count%32]=spriteSrcHeights[spriteId];
                            drawTransforms[0][count%32]=spriteTransforms[spriteId];
                            drawShown[0][count%32]=spriteShown[spriteId];
                            drawOrderFlags[count%32]=1;
                            count++;


                    } else {
                        spriteShown[spriteId] = false;
                    }
                }
            }
        }

        try {
            for (int drawSlot = 0; drawSlot < 32; drawSlot++) {
                if (drawOrderFlags[drawSlot%32] != 0) {
                    drawSpriteFrame(g, drawSlot%32);
                }
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Draws from the snapshot tables filled by drawSprites, not from the live per-sprite arrays.
     * Any error is swallowed here, so one bad entry does not stop the sprites after it.
     */
    private synchronized void drawSpriteFrame(Graphics g, int index){
        try {

        	int numFrames = 1;
            for (int i = 0; i < numFrames; i++) {
                short drawX = 0, drawY = 0, srcX = 0, srcY = 0, srcW = 0,
                        srcH = 0;
                byte transformCode = 0;
                // Snapshot values are the screen x and y, then the source x, y, width and height
                // inside the image.
                drawX = this.drawXs[i][index];
                drawY = this.drawYs[i][index];
                srcX = this.drawSrcXs[i][index];
                srcY = this.drawSrcYs[i][index];
                srcW = this.drawSrcWidths[i][index];
                srcH = this.drawSrcHeights[i][index];
                transformCode = this.drawTransforms[i][index];
                if (drawShown[i][index] &&
                    images[this.spriteSrcImages[drawSpriteIds[i][index]]] != null) {

                    // drawTransforms selects the MIDP Sprite transform: 0 none, 1 mirror (horizontal
                    // flip), 2 mirror plus 180 degrees (vertical flip), 3 180 degrees, 4 rotate
                    // 270, 5 rotate 90.
                    if (drawTransforms[i][index] == 0) {
                        g.drawRegion(images[this.spriteSrcImages[drawSpriteIds[i][index]]],
                                         srcX, srcY,
                                         srcW, srcH,
                                         Sprite.TRANS_NONE,
                                         drawX, drawY,
                                         Graphics.TOP | Graphics.LEFT);
                    } else if (drawTransforms[i][index] == 1) {

                        g.drawRegion(images[this.spriteSrcImages[drawSpriteIds[i][index]]],
                                         srcX, srcY,
                                         srcW, srcH,
                                         Sprite.TRANS_MIRROR,
                                         drawX, drawY,
                                         Graphics.TOP | Graphics.LEFT);
                    } else if (drawTransforms[i][index] == 2) {
                        g.drawRegion(images[this.spriteSrcImages[drawSpriteIds[i][index]]],
                                         srcX, srcY,
                                         srcW, srcH,
                                         Sprite.TRANS_MIRROR_ROT180,
                                         drawX, drawY,
                                         Graphics.TOP | Graphics.LEFT);
                    } else if (drawTransforms[i][index] == 3) {

                        g.drawRegion(images[this.spriteSrcImages[drawSpriteIds[i][index]]],
                                         srcX, srcY,
                                         srcW, srcH,
                                         Sprite.TRANS_ROT180,
                                         drawX, drawY,
                                         Graphics.TOP | Graphics.LEFT);
                    }
                    else if (drawTransforms[i][index] == 4) {

                        g.drawRegion(images[this.spriteSrcImages[drawSpriteIds[i][index]]],
                                         srcX, srcY,
                                         srcW, srcH,
                                         Sprite.TRANS_ROT270,
                                         drawX, drawY,
                                         Graphics.TOP | Graphics.LEFT);
                    }
                    else if (drawTransforms[i][index] == 5) {

                        g.drawRegion(images[this.spriteSrcImages[drawSpriteIds[i][index]]],
                                         srcX, srcY,
                                         srcW, srcH,
                                         Sprite.TRANS_ROT90,
                                         drawX, drawY,
                                         Graphics.TOP | Graphics.LEFT);
                    }

                }
            }
        } catch (Throwable t) {

        }
    }

    public int addSprite(int imageId) { //a=imageId 리턴값->id를 돌려준다
        int index = 0;
        try {
            if (imageId == -1) {
                return -1;
            }
            // Takes the first slot whose spriteBits is 0. Setting bits 1 and 2 marks the slot as
            // used and visible.
            for (index = 0; index < spriteCount && (spriteBits[index]) != 0; index++) {
                ;
            }
            if (index == spriteCount) {
                while (true) {
                }
            }
            spriteImageIds[index] = imageId;
            spriteFrameIndex[index] = 0;
            // New sprites start on layer 0, at frame 0, anchored at the centre (50, 50), and with
            // a screen position of -100, -100 that drawSprites overwrites before drawing.
            spriteLayers[index] = 0;
            (spriteBits[index]) |= 3;
            spriteWidths[index] = attackTable[imageId];
            spriteHeights[index] = imageFrameHeight[imageId];
            spriteAnchorXs[index] = 50;
            spriteAnchorYs[index] = 50;
            if ( (imageFlags[imageId] & 2) == 0) {
                spriteSrcImages[index] = (short) imageId;
                spriteSrcXs[index] = 0;
                spriteSrcYs[index] = 0;
                spriteSrcWidths[index] = (short) attackTable[imageId];
                spriteSrcHeights[index] = (short) imageFrameHeight[imageId];
            } else {
                spriteSrcImages[index] = (short) imageId;
                spriteSrcXs[index] = (short) (attackTable[imageId] * (spriteFrameIndex[index] % imageColumns[imageId]));
                spriteSrcYs[index] = (short) (imageFrameHeight[imageId] * (spriteFrameIndex[index] / imageColumns[imageId]));
                spriteSrcWidths[index] = (short) attackTable[imageId];
                spriteSrcHeights[index] = (short) imageFrameHeight[imageId];
            }
            spriteShown[index] = false;
            spriteDrawXs[index] = -100;
            spriteDrawYs[index] = -100;
            return index;
        } catch (Throwable t) {

        }
        return index;
    }

    public void releaseSprite(int sprite) {
        if (sprite < 0) {
            return;
        }
        // Clearing spriteBits frees the slot for addSprite. The source rectangle falls back to
        // image 0's size.
        spriteBits[sprite] = 0;
        spriteSrcImages[sprite] = 0;
        spriteSrcXs[sprite] = 0;
        spriteSrcYs[sprite] = 0;
        spriteSrcWidths[sprite] = (short) attackTable[0];
        spriteSrcHeights[sprite] = (short) imageFrameHeight[0];
        spriteShown[sprite] = false;
        System.gc();
    }

    public void setSpritePosition(int sprite, int x, int y) {
        if (sprite < 0) {
            return;
        }
        spriteXs[sprite] = x;
        spriteYs[sprite] = y;
    }

    public void setSpriteScale(int sprite, int anchorX, int anchorY) { //기준점 비율(%)
        if (sprite < 0) {
            return;
        }
        spriteAnchorXs[sprite] = anchorX;
        spriteAnchorYs[sprite] = anchorY;
    }

    public void setSpriteFlags(int sprite, int flags) {
        if (sprite < 0) {
            return;
        }
        (spriteBits[sprite]) |= flags;
    }

    public void clearSpriteFlags(int sprite, int flags) {
        if (sprite < 0) {
            return;
        }
        (spriteBits[sprite]) &= ~flags;
    }

    public void setSpriteSource(int sprite, int imageId, int frame) {
        if (sprite < 0) {
            return;
        }
        spriteImageIds[sprite] = imageId;
        spriteFrameIndex[sprite] = frame;
        spriteWidths[sprite] = attackTable[imageId];
        spriteHeights[sprite] = imageFrameHeight[imageId];
        if ( (imageFlags[imageId] & 2) == 0) {
            spriteSrcImages[sprite] = (short) imageId;
            spriteSrcXs[sprite] = 0;
            spriteSrcYs[sprite] = 0;
            spriteSrcWidths[sprite] = (short) attackTable[imageId];
            spriteSrcHeights[sprite] = (short) imageFrameHeight[imageId];
        } else {
            spriteSrcImages[sprite] = (short) imageId;
            spriteSrcXs[sprite] = (short) (attackTable[imageId] * (spriteFrameIndex[sprite] % imageColumns[imageId]));
            spriteSrcYs[sprite] = (short) (imageFrameHeight[imageId] * (spriteFrameIndex[sprite] / imageColumns[imageId]));
            spriteSrcWidths[sprite] = (short) attackTable[imageId];
            spriteSrcHeights[sprite] = (short) imageFrameHeight[imageId];
        }
    }

    public void setSpriteFrameIndex(int sprite, int frameNo) {
        if (sprite < 0) {
            return;
        }
        int imageId = spriteImageIds[sprite];
        if ( (imageFlags[imageId] & 2) == 0) {
            return;
        }
        // The request is ignored when it names the current frame, when it is past the last frame,
        // or when the image was never split into a grid.
        if (spriteFrameIndex[sprite] == frameNo) {
            return;
        }
        if (frameNo >= imageColumns[imageId] * imageRows[imageId]) {
            return;
        }
        spriteFrameIndex[sprite] = frameNo;
        spriteWidths[sprite] = attackTable[imageId];
        spriteHeights[sprite] = imageFrameHeight[imageId];
        spriteSrcImages[sprite] = (short) imageId;
        // Frames are numbered row by row. With 8 columns of 32x64 frames, frame 10 starts at
        // source (64, 64).
        spriteSrcXs[sprite] = (short) (attackTable[imageId] * (spriteFrameIndex[sprite] % imageColumns[imageId]));
        spriteSrcYs[sprite] = (short) (imageFrameHeight[imageId] * (spriteFrameIndex[sprite] / imageColumns[imageId]));
        spriteSrcWidths[sprite] = (short) attackTable[imageId];
        spriteSrcHeights[sprite] = (short) imageFrameHeight[imageId];
    }

    private void setSpriteRect(int sprite, int srcX, int srcY, int srcW, int srcH) { //a:스프라이트 배열의 인덱스->id , 이미지의 좌표를 바로 삽입한다.
        if (sprite < 0) {
            return;
        }
        int imageId = spriteImageIds[sprite];
        // -1 marks a free source rectangle. Any later valid frame index differs from it, so
        // setSpriteFrameIndex recomputes the source.
        spriteFrameIndex[sprite] = -1;
        spriteWidths[sprite] = srcW;
        spriteHeights[sprite] = srcH;
        spriteSrcImages[sprite] = (short) imageId;
        spriteSrcXs[sprite] = (short) srcX;
        spriteSrcYs[sprite] = (short) srcY;
        spriteSrcWidths[sprite] = (short) srcW;
        spriteSrcHeights[sprite] = (short) srcH;
    }
    public void initTexts(int count) {
        blinkTimer = count;
        textStrings = new String[count];
        textXs = new int[count];
        textYs = new int[count];
        textModes = new int[count];
        textColors = new int[count];
        textCount = 0;
        setTextLayout(32, 0, 8);
    }

    public void setTextLayout(int a, int b, int c) {
    }

    public void addTextWithShadow(int x, int y, int color, int shadowColor, String str, int mode) {
        // The shadow is added first because texts draw in insertion order, so the main text lands
        // on top of it.
        addText(x + 1, y + 1, shadowColor, str, mode);
        addText(x, y, color, str, mode);
    }

    public void addText(int x, int y, int color, String str, int mode) {
        // At most blinkTimer - 1 entries are kept, and further texts are dropped.
        if (textCount < blinkTimer - 1) {
            textStrings[textCount] = str;
            textXs[textCount] = x;
            textYs[textCount] = y;
            textModes[textCount] = mode;
            textColors[textCount] = color;
            textCount++; //index와 1씩 차이남
        }
    }

    private void clearTexts() {
        try {
            if (textStrings != null) {
                for (int i = 0; i < blinkTimer; i++) {
                    textStrings[i] = null;
                    textXs[i] = 0;
                    textYs[i] = 0;
                    textModes[i] = 0;
                    textColors[i] = 0;
                }
            }
            if (boxXs != null) {
                for (int j = 0; j < boxCapacity; j++) {
                    boxXs[j] = 0;
                    boxYs[j] = 0;
                    boxWidths[j] = 0;
                    boxHeights[j] = 0;
                    boxColors[j] = 0;
                }
            }
            textCount = 0;
            boxCount = 0;
        } catch (Exception e) {
        }
    }

    private void drawTexts(Graphics g) {
        try {
            if (g == null || textColors == null) {
                return;
            }
            int k = 0;
            Font currentFont = font;
            g.setFont(font);
            for (int i = 0; i < textCount; i++) {
                int fontIdx = 0;
                g.setColor(textColors[i]);
                int x = textXs[i];
                int y = textYs[i];
                // The low byte of each entry selects the layout mode. Bit 8 decides whether 0 or 1
                // is passed on to measureText and drawText.
                int mode = (textModes[i] & 255);
                if ( ( (textModes[i] >> 8) & 1) != 0) {
                    fontIdx = 0;
                } else {
                    fontIdx = 1;
                }
                if (mode == 0x02) {
                    //X 표시를 4픽셀 두께로 그린다
                    x -= 13;
                    for(int n=0;n<4;n++){
                        g.drawLine(x, y - 15, x + 26 - 4,
                                       y + 15); // 좌상->우하
                        g.drawLine(x, y + 15, x + 26 - 4, y - 15); // 좌하->우상
                        x++;
                    }
                } else {
                    // Mode 3 uses the bold font but is then treated as mode 0, so it is neither
                    // centred nor given its own anchor.
                    if (mode == 0x03) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                                   Font.STYLE_BOLD,
                                                   Font.SIZE_SMALL));
                        mode = 0;
                    }
                    if (mode == 0x04) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                                                   Font.STYLE_BOLD,
                                                   Font.SIZE_SMALL));
                    }
                    // Modes 1, 2 and 4 centre the text across the screen, and the given x becomes
                    // an offset from that centred position.
                    if (mode != 0 && mode < 0x05) {
                        x += (screenWidth - measureText(textStrings[i], 0,
                                textStrings[i].length(), fontIdx)) / 2;
                    }
                    int drawY = y;
                    int anchor;
                    // Modes 5, 9 and the default raise y by 14 pixels. Mode 10 keeps y and centres
                    // on the screen, ignoring x.
                    if (mode == 0x05) {
                        drawY = y - 14;
                        anchor = Graphics.TOP | Graphics.RIGHT;
                    } else {
                        if (mode == 0x09) {
                            drawY = y - 14;
                            anchor = Graphics.TOP | Graphics.HCENTER;
                        } else {
                            if (mode == 0x0A) {
                                x = screenWidth / 2;
                                anchor = Graphics.TOP | Graphics.HCENTER;
                            } else {
                                drawY = y - 14;
                                anchor = Graphics.TOP | Graphics.LEFT;
                            }
                        }
                    }
                    if (textStrings[i] != null) {
                        drawText(g, textStrings[i], x, drawY, anchor,
                                 textColors[i], fontIdx);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }




















    public void initBoxes(int count) {
        boxCapacity = count;
        boxXs = new int[count];
        boxYs = new int[count];
        boxWidths = new int[count];
        boxHeights = new int[count];
        boxColors = new int[count];
        boxCount = 0;
    }

    public void addBox(int x,int y,int width,int height,int color) {
        // There is no bound check, so at most boxCapacity boxes may be added between calls to
        // clearTexts.
        boxXs[boxCount]=x;
        boxYs[boxCount]=y;
        boxWidths[boxCount]=width;
        boxHeights[boxCount]=height;
        boxColors[boxCount]=color;
        boxCount++;
    }

/**
 * 검은 사각형으로 화면을 덮거나 걷어내는 와이프를 시작한다
 */
    public void startWipe(int style, int speed) {
        wipeState = style;
        wipeSpeed = speed;
        wipeWidth = 0;
    }

    private void drawWipe(Graphics g) {
        if (wipeState == 0) {
            return;
        }
        g.setColor(0); //검정
        // Mode 1 shrinks the black area toward the right edge and switches itself off when done.
        // Other modes grow it from the left and stay at -1, fully covered. At 20 pixels per frame,
        // a 240-pixel-wide screen takes 12 frames.
        if (wipeState == 1) {
            wipeWidth += wipeSpeed;
            if (wipeWidth >= screenWidth) {
                wipeState = 0;
                return;
            } else {
                g.fillRect(wipeWidth,0,screenWidth -wipeWidth,screenHeight);
            }
        } else {
            wipeWidth += wipeSpeed;
            if (wipeWidth >= screenWidth) {
                wipeWidth = screenWidth;
                wipeState = -1;
            }
            g.fillRect(0,0,wipeWidth,screenHeight);
        }
    }




    private byte[] loadDataFile(String fileName) {
        byte[] headerBytes = new byte[12];
        byte[] offsetBytes = null;
        int i = 0;

        byte[] data = null;
        try {
            data = readResource(fileName);

            int len = data.length;
            // The 12-byte header holds little-endian ints: dataEnd at byte 4 and entryCount at
            // byte 8. Bytes 01 02 00 00 read as 513.
            for (int n = 0; n < 12; n++) {
                headerBytes[n] = data[n];
            }
            dataEnd = ( ( (headerBytes[7] & 255) << 24) |
                              ( (headerBytes[6] & 255) <<
                               16) |
                              ( (headerBytes[5] & 255) <<
                               8) | (headerBytes[4] & 255));
            entryCount = ( ( (headerBytes[11] & 255) << 24) |
                           ( (headerBytes[10] & 255) <<
                            16) |
                           ( (headerBytes[9] & 255) <<
                            8) | (headerBytes[8] & 255));
            // entryCount 4-byte little-endian entries follow directly after the header at offset
            // 12.
            offsetBytes = new byte[entryCount * 4];
            for (int k = 0; k < entryCount * 4; k++) {
                offsetBytes[k] = data[12 + k];
            }
            entryBase = 0;
        } catch (Exception ex) {
            return null;
        }
        entryOffsets = new int[entryCount];
        for (int entry = 0; entry < entryCount; entry++) {
            entryOffsets[entry] = ( ( (offsetBytes[entry * 4 + 3] & 255) << 24) |
                               ( (offsetBytes[entry * 4 + 2] & 255) <<
                                16) |
                               ( (offsetBytes[entry * 4 + 1] & 255) <<
                                8) | (offsetBytes[entry * 4] & 255));
        }
        offsetBytes = null;
        System.gc();
        return data;
    }
    int stateStep = 0;
    int flagR;
    Class clazz;

    // Key state snapshots taken once per frame
    int heldKeysNow;
    int keyCopy;
    int heldKeysBefore;
    int keysNow;
    int keysBefore;

    private byte[] extractEntry(int entryIndex, String fileName)
    {
        byte entryBytes[] = null;
        int size = 0;
        Object unusedRef = null;
        try
        {
            byte archive[] = loadDataFile(fileName);
            // The last entry ends at dataEnd; every other ends where the next begins. With
            // entryOffsets[entryIndex] = 100 and entryOffsets[entryIndex + 1] = 160, 60 bytes are copied from entryBase + 100.
            if(entryIndex + 1 == entryCount)
                size = dataEnd - entryOffsets[entryIndex];
            else
                size = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
            entryBytes = new byte[size];
            int start = entryBase + entryOffsets[entryIndex];
            for(int k = 0; k < size; k++)
                entryBytes[k] = archive[start + k];

            unusedRef = null;
            archive = null;
            System.gc();
        }
        catch(Exception exception)
        {
            // Any failure, including a missing file or a slice past its end, returns null.
            return null;
        }
        return entryBytes;
    }

    // Overwrites part of a record, retrying until the write succeeds
    private void writeRecord(int recordId, int offset, byte data[], int k)
    {
        RecordStore recordStore = null;
        System.gc();
        // Record recordId must exist and be at least offset + data.length bytes long. Any exception closes
        // the store and repeats the whole attempt, so this returns only after a successful write.
        do
            try
            {
                recordStore = RecordStore.openRecordStore("sf2cerec", true);
                byte record[] = recordStore.getRecord(recordId);
                for(int pos = offset; pos < offset + data.length; pos++)
                    record[pos] = data[pos - offset];

                recordStore.setRecord(recordId, record, 0, record.length);
                record = null;
                recordStore.closeRecordStore();
                recordStore = null;
                break;
            }
            catch(Exception exception)
            {
                try
                {
                    if(recordStore != null)
                    {
                        recordStore.closeRecordStore();
                        recordStore = null;
                    }
                }
                catch(Exception exception1) { }
            }
        while(true);
        System.gc();
        return;
    }

    private byte[] readRecord(int recordId, int bufferOffset, int size)
    {
        RecordStore store = null;
        byte data[] = null;
        data = new byte[size];
        try
        {
            store = RecordStore.openRecordStore("sf2cerec", true);
            // bufferOffset is where the record lands in the buffer, not an offset into the record. The record
            // must fit in size - bufferOffset bytes, or the call returns null.
            store.getRecord(recordId, data, bufferOffset);
            store.closeRecordStore();
            store = null;
        }
        catch(Exception exception)
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
            }
            catch(Exception exception1) { }
            return null;
        }
        System.gc();
        return data;
    }

    // The archive starts with a table of little-endian int offsets at byte 12
    private byte[] loadImageData(int entryIndex)
    {
        Object unusedRef = null;
        byte imageBytes[] = null;
        int start = 0;
        int size = 0;
        try
        {
            // The archive is read once and kept for all later calls.
            if(imgJarCache == null)
            {
                imgJarCache = new byte[10846];
                InputStream in = midlet.getClass().getResourceAsStream("/img_bt_base.jar");
                readFully(in, imgJarCache, 0, imgJarCache.length);
                in.close();
                in = null;
                System.gc();
            }
            // The offset of entry entryIndex sits at bytes 12 + 4 * entryIndex to 15 + 4 * entryIndex. For entryIndex = 2 that is bytes 20-23,
            // and the next entry's offset at bytes 24-27 gives the end.
            start = (imgJarCache[12 + entryIndex * 4 + 3] & 0xff) << 24 | (imgJarCache[12 + entryIndex * 4 + 2] & 0xff) << 16 | (imgJarCache[12 + entryIndex * 4 + 1] & 0xff) << 8 | imgJarCache[12 + entryIndex * 4] & 0xff;
            // Entry 18 is the last and runs to the end of the 10846-byte archive.
            if(entryIndex == 18)
                size = 10846 - start;
            else
            {
                int nextStart = (imgJarCache[12 + entryIndex * 4 + 4 + 3] & 0xff) << 24 | (imgJarCache[12 + entryIndex * 4 + 4 + 2] & 0xff) << 16 | (imgJarCache[12 + entryIndex * 4 + 4 + 1] & 0xff) << 8 | imgJarCache[12 + entryIndex * 4 + 4] & 0xff;
                if(nextStart > start)
                    size = nextStart - start;
            }
            imageBytes = new byte[size];
            for(int n = 0; n < size; n++)
                imageBytes[n] = imgJarCache[start + n];

        }
        catch(Throwable throwable)
        {
            unusedRef = null;
            imageBytes = null;
            return null;
        }
        return imageBytes;
    }

    // Returns the slot already holding image i, or loads it into the first free slot
    private int loadImage(int entryIndex)
    {
        byte imageBytes[] = null;
        int imageSlot = 0;
        try
        {
            // Slot 0 is never used. A slot with an empty name and defenseTable equal to entryIndex already
            // holds this image.
            imageSlot = 1;
            for(; imageSlot < imageCount; imageSlot++)
                if(imageNames[imageSlot] != null && imageNames[imageSlot].equals("") && defenseTable[imageSlot] == entryIndex)
                    break;

            if(imageSlot != imageCount)
                return imageSlot;
            imageSlot = 1;
            do
            {
                if(imageSlot >= imageCount)
                    break;
                if(imageFlags[imageSlot] == 0)
                    break;
                imageSlot++;
            } while(true);
            // With every slot flagged in use, this spins forever.
            if(imageSlot == imageCount)
                do ; while(true);
            imageBytes = loadImageData(entryIndex);
            // The slot is claimed before decoding, so it stays taken even if createImage fails.
            imageFlags[imageSlot] = imageFlags[imageSlot] | 1;
            try
            {
                int size = imageBytes.length;
                images[imageSlot] = Image.createImage(imageBytes, 0, size);
            }
            catch(Exception exception) { }
            imageBytes = null;
            System.gc();
            imageEntryIds[imageSlot] = entryIndex;
            imageColumns[imageSlot] = 1;
            imageRows[imageSlot] = 1;
            attackTable[imageSlot] = images[imageSlot].getWidth();
            imageFrameHeight[imageSlot] = images[imageSlot].getHeight();
            defenseTable[imageSlot] = entryIndex;
            // The empty name marks the slot as loaded by this method, which the lookup above
            // relies on.
            imageNames[imageSlot] = "";
        }
        catch(Throwable throwable)
        {
            imageBytes = null;
            do ; while(true);
        }
        return imageSlot;
    }

    // Data is split over numbered 10240-byte resource files; an entry may span two of them
    public byte[] loadJarData(int entryId)
    {
        byte result[] = null;
        int entryStart = 0;
        int size = 0;
        int fileNo = 0;
        int fileOffset = 0;
        try
        {
            frameDelay++;
            if(jarCache == null)
            {
                // The offset table is 15664 bytes: all 10240 bytes of _Jar001 plus the first 5424
                // bytes of _Jar002. That is enough to hold the slot after entry 3879, which sits
                // at byte 15528.
                int tableSize = 15664;
                jarCache = new byte[tableSize];
                InputStream jarStream = getClass().getResourceAsStream("/_Jar001.jar");
                readFully(jarStream, jarCache, 0, jarCache.length);
                jarStream.close();
                jarStream = null;
                System.gc();
                System.gc();
                int secondPart = tableSize - 10240;
                byte secondFile[] = new byte[10240];
                jarStream = getClass().getResourceAsStream("/_Jar002.jar");
                readFully(jarStream, secondFile, 0, secondFile.length);
                jarStream.close();
                jarStream = null;
                System.gc();
                for(int n = 0; n < secondPart; n++)
                    jarCache[10240 + n] = secondFile[n];
                secondFile = null;
                System.gc();
            }
            entryStart = (jarCache[12 + entryId * 4 + 3] & 0xff) << 24 | (jarCache[12 + entryId * 4 + 2] & 0xff) << 16 | (jarCache[12 + entryId * 4 + 1] & 0xff) << 8 | jarCache[12 + entryId * 4] & 0xff;
            // Entry 3879 is the last and runs to the end of the stream. 321567 is 31 full files of
            // 10240 bytes plus the 4127-byte file 32.
            if(entryId == 3879)
                size = 321567 - entryStart;
            else
            {
                int nextStart = (jarCache[12 + entryId * 4 + 4 + 3] & 0xff) << 24 | (jarCache[12 + entryId * 4 + 4 + 2] & 0xff) << 16 | (jarCache[12 + entryId * 4 + 4 + 1] & 0xff) << 8 | jarCache[12 + entryId * 4 + 4] & 0xff;
                // A next offset that is not larger leaves the length at 0, giving an empty array.
                if(nextStart > entryStart)
                    size = nextStart - entryStart;
            }
            // Each numbered file holds 10240 bytes of the data stream, so the file is entryStart / 10240 +
            // 1 and the start within it is entryStart % 10240. For entryStart = 25000 that is file 3 at byte 4520.
            for(int fileIndex = 0; fileIndex < 32; fileIndex++)
            {
                if(entryStart - 10240 * (fileIndex + 1) >= 0)
                    continue;
                fileNo = fileIndex + 1;
                fileOffset = entryStart - (fileNo - 1) * 10240;
                break;
            }

            byte entryBytes[] = new byte[size];
            String fileName = "_Jar00" + fileNo + ".jar";
            if(fileNo >= 10)
                fileName = "_Jar0" + fileNo + ".jar";
            // jarChunk keeps the file numbered branchIndex, so consecutive entries from one file
            // read it only once.
            if(branchIndex == -1 || branchIndex != fileNo)
            {
                InputStream jarStream = getClass().getResourceAsStream("/" + fileName);
                jarChunk = null;
                System.gc();
                if(fileNo < 32)
                    jarChunk = new byte[10240];
                else
                    jarChunk = new byte[4127];
                readFully(jarStream, jarChunk, 0, jarChunk.length);
                jarStream.close();
                jarStream = null;
                System.gc();
                branchIndex = fileNo;
            }
            int written = 0;
            int remaining = size;
            for(int pos = 0; pos < size; pos++)
            {
                if(fileOffset + pos >= 10240)
                    break;
                entryBytes[written] = jarChunk[fileOffset + pos];
                written++;
                remaining--;
            }

            // An entry that crosses a file boundary continues at byte 0 of the next file. Only one
            // crossing is handled, and that next file then stays cached.
            if(remaining > 0)
            {
                fileNo++;
                jarChunk = null;
                System.gc();
                fileName = "_Jar00" + fileNo + ".jar";
                if(fileNo >= 10)
                    fileName = "_Jar0" + fileNo + ".jar";
                InputStream jarStream = getClass().getResourceAsStream("/" + fileName);
                jarChunk = null;
                System.gc();
                if(fileNo < 32)
                    jarChunk = new byte[10240];
                else
                    jarChunk = new byte[4127];
                readFully(jarStream, jarChunk, 0, jarChunk.length);
                jarStream.close();
                jarStream = null;
                System.gc();
                branchIndex = fileNo;
                for(int k = 0; k < remaining; k++)
                {
                    entryBytes[written] = jarChunk[k];
                    written++;
                }

            }
            result = entryBytes;
        }
        catch(Throwable throwable)
        {
            // Any failure while loading, including a missing resource, stops here in an endless
            // loop instead of returning.
            do ; while(true);
        }
        return result;
    }

    public short[] loadShortData(int entryId)
    {
        byte data[] = loadJarData(entryId);
        // Two little-endian bytes make each value, so 0x34, 0x12 gives 0x1234. An odd trailing
        // byte is dropped.
        int count = data.length / 2;
        short values[] = new short[count];
        for(int k = 0; k < count; k++)
            values[k] = (short)((data[k * 2 + 1] & 0xff) << 8 | data[k * 2] & 0xff);

        data = null;
        return values;
    }

    int[] loadIntData(int entryId)
    {
        byte data[] = loadJarData(entryId);
        // Four little-endian bytes make each value; up to three trailing bytes are dropped.
        int count = data.length / 4;
        int values[] = new int[count];
        for(int k = 0; k < count; k++)
            values[k] = (data[k * 4 + 3] & 0xff) << 24 | (data[k * 4 + 2] & 0xff) << 16 | (data[k * 4 + 1] & 0xff) << 8 | data[k * 4] & 0xff;

        data = null;
        return values;
    }

    private void updateStub(int i, int j)
    {
    }

    private void resetStub()
    {
    }

    private void vibrate2(int hundredths)
    {
        if(optionValues[4] == 0)
            return;
        Display display = Display.getDisplay(midlet);
        // The duration is in milliseconds, so hundredths = 5 vibrates for 50 ms.
        display.vibrate(hundredths * 10);
    }

    private void collectInput(FighterState fighter)
    {
        // Each mask field selects bits of the raw key state. leftKeyMask feeds bit 4 and rightKeyMask
        // feeds bit 8, and bits 0x400 and 0x800 are never set here.
        fighter.heldKeys = 0;
        if(isHeld(upKeyMask) != 0)
            fighter.heldKeys |= 1;
        if(isHeld(downKeyMask) != 0)
            fighter.heldKeys |= 2;
        if(isHeld(rightKeyMask) != 0)
            fighter.heldKeys |= 8;
        if(isHeld(leftKeyMask) != 0)
            fighter.heldKeys |= 4;
        if(isHeld(bonusScore2) != 0)
            fighter.heldKeys |= 0x10;
        if(isHeld(animIndex) != 0)
            fighter.heldKeys |= 0x20;
        if(isHeld(cursorDelay) != 0)
            fighter.heldKeys |= 0x40;
        if(isHeld(effectCount) != 0)
            fighter.heldKeys |= 0x80;
        if(isHeld(flagR) != 0)
            fighter.heldKeys |= 0x100;
        if(isHeld(cameraY) != 0)
            fighter.heldKeys |= 0x200;
        if(isHeld(hasTarget) != 0)
            fighter.heldKeys |= 0x1000;
        if(isHeld(hitStunTimer) != 0)
            fighter.heldKeys |= 0x2000;
        if(isHeld(facing3) != 0)
            fighter.heldKeys |= 0x4000;
        fighter.pressedKeys = 0;
        if(isJustPressed(upKeyMask) != 0)
            fighter.pressedKeys |= 1;
        if(isJustPressed(downKeyMask) != 0)
            fighter.pressedKeys |= 2;
        if(isJustPressed(rightKeyMask) != 0)
            fighter.pressedKeys |= 8;
        if(isJustPressed(leftKeyMask) != 0)
            fighter.pressedKeys |= 4;
        if(isJustPressed(bonusScore2) != 0)
            fighter.pressedKeys |= 0x10;
        if(isJustPressed(animIndex) != 0)
            fighter.pressedKeys |= 0x20;
        if(isJustPressed(cursorDelay) != 0)
            fighter.pressedKeys |= 0x40;
        if(isJustPressed(effectCount) != 0)
            fighter.pressedKeys |= 0x80;
        if(isJustPressed(flagR) != 0)
            fighter.pressedKeys |= 0x100;
        if(isJustPressed(cameraY) != 0)
            fighter.pressedKeys |= 0x200;
        if(isJustPressed(hasTarget) != 0)
            fighter.pressedKeys |= 0x1000;
        if(isJustPressed(hitStunTimer) != 0)
            fighter.pressedKeys |= 0x2000;
        if(isJustPressed(facing3) != 0)
            fighter.pressedKeys |= 0x4000;
    }

    public void keyPressed(int keyCode)
    {
        if(keyCode == -1)
            keyBits |= 0x1000;
        if(keyCode == -2)
            keyBits |= 0x8000;
        if(keyCode == -3)
            keyBits |= 0x2000;
        if(keyCode == -4)
            keyBits |= 0x4000;
        if(keyCode == -5)
            keyBits |= 0x10000;
        // Codes 48-57 are the keys 0-9, 42 is * and 35 is #, matching Canvas.KEY_NUM0 through
        // KEY_POUND. Each sets its own bit.
        if(keyCode == KEY_NUM0)
            keyBits |= 1;
        if(keyCode == KEY_NUM1)
            keyBits |= 2;
        if(keyCode == KEY_NUM2)
            keyBits |= 4;
        if(keyCode == KEY_NUM3)
            keyBits |= 8;
        if(keyCode == KEY_NUM4)
            keyBits |= 0x10;
        if(keyCode == KEY_NUM5)
            keyBits |= 0x20;
        if(keyCode == KEY_NUM6)
            keyBits |= 0x40;
        if(keyCode == KEY_NUM7)
            keyBits |= 0x80;
        if(keyCode == KEY_NUM8)
            keyBits |= 0x100;
        if(keyCode == KEY_NUM9)
            keyBits |= 0x200;
        if(keyCode == KEY_STAR)
            keyBits |= 0x400;
        if(keyCode == KEY_POUND)
            keyBits |= 0x800;
        // Bits 0x20000 and 0x40000 are never cleared by keyReleased; advanceInput drops them after
        // one snapshot.
        if(keyCode == -6)
            keyBits |= 0x20000;
        if(keyCode == -7)
            keyBits |= 0x40000;
    }

    public void keyReleased(int keyCode)
    {
        if(keyCode == -1)
            keyBits &= 0xffffefff;
        if(keyCode == -2)
            keyBits &= 0xffff7fff;
        if(keyCode == -3)
            keyBits &= 0xffffdfff;
        if(keyCode == -4)
            keyBits &= 0xffffbfff;
        if(keyCode == -5)
            keyBits &= 0xfffeffff;
        if(keyCode == KEY_NUM0)
            keyBits &= 0xfffffffe;
        if(keyCode == KEY_NUM1)
            keyBits &= 0xfffffffd;
        if(keyCode == KEY_NUM2)
            keyBits &= 0xfffffffb;
        if(keyCode == KEY_NUM3)
            keyBits &= 0xfffffff7;
        if(keyCode == KEY_NUM4)
            keyBits &= 0xffffffef;
        if(keyCode == KEY_NUM5)
            keyBits &= 0xffffffdf;
        if(keyCode == KEY_NUM6)
            keyBits &= 0xffffffbf;
        if(keyCode == KEY_NUM7)
            keyBits &= 0xffffff7f;
        if(keyCode == KEY_NUM8)
            keyBits &= 0xfffffeff;
        if(keyCode == KEY_NUM9)
            keyBits &= 0xfffffdff;
        if(keyCode == KEY_STAR)
            keyBits &= 0xfffffbff;
        if(keyCode == KEY_POUND)
            keyBits &= 0xfffff7ff;
    }

    // Soft keys count only for the frame they were pressed in
    public void advanceInput()
    {
        // The previous snapshot must be saved before the new one overwrites it, or no key would
        // ever register as just pressed.
        heldKeysBefore = heldKeysNow;
        keysBefore = keysNow;
        int keys = this.keyBits;
        keysNow = keys;
        keyCopy = keys;
        heldKeysNow = keys;
        // Clearing after the snapshot leaves the -6 and -7 keys in exactly one snapshot, even
        // while still held.
        this.keyBits &= 0xfffdffff;
        this.keyBits &= 0xfffbffff;
        keyCopy = 0;
    }

    public int isJustPressed(int keyMask)
    {
        // If any bit of a multi-bit mask is set now and none was set before, it counts as a fresh
        // press.
        if((keysBefore & keyMask) == 0)
        {
            if((keysNow & keyMask) != 0)
                return 1;
            return 0;
        } else
        {
            return 0;
        }
    }

    public int isHeld(int keyMask)
    {
        // The current snapshot is checked, so a key counts as held in the frame isJustPressed
        // reports it.
        if((keysNow & keyMask) != 0)
        {
            if((heldKeysNow & keyMask) != 0)
                return 1;
            return 0;
        } else
        {
            return 0;
        }
    }
	Graphics                g;
	byte[][]                spriteData;
	int                     splashStartTime;          // instante de início do splash
	int itemOffsetY;
	int checkpoint;                            // ID de sprite temporário
	int replayTotal;
	int prevHitType;
	int comboLevel;
	int                 damageTable[];
	int                 glyphWidth[];
	Image                    fontImages[];
	int                     languageChoice          = 0;        // item selecionado no menu
	Image                     spriteSheet;             // cursor do menu (/1.png)
	Image                     logoImage;             // logo do splash (/capcom.png)
	

	/**
	 * Row 0 lists the large font colours and row 1 the small font colours, in the palette order of
	 * fontImages.
	 */
	int[][]                 palette           = { { 0xFFFFFF, 0xFF0000, 0xCF6110 },
									   { 0xFFFFFF, 0x000000, 0xFF6020, 0xFF0000, 0xFFFF00, 0x808080, 0xF98C3D, 0xE0A040, 0x0044AA } };

	public void paintScoresPanel() {
		
		addTextWithShadow(0, 24 * screenWidth / 240, 0xFFFFFF, 0x808080, messages[287], 10);
		
		// Layout is scaled from a 240-pixel reference, so a height of 320 gives rows 72 apart.
		int rowH = 54 * screenHeight / 240;  // Espaçamento padrão entre linhas
		
		// Even pages add the four sprites and advance at once, so the next call lands on the odd
		// page. The odd page draws names and scores and handles keys.
		switch (cursor) {
			// Page 1: sprites of the first four fighters
			case 0: {
				comboLevel  = 0;
				prevHitType   = 0;
				replayTotal = 0;
				checkpoint = 0;

				int portraitX = 215 * screenWidth / 240;  // posição X dos sprites
				int baseY = 47 * screenHeight / 240;  // posição Y inicial

				checkpoint = addSprite(titleImageIds[1]);
				setSpritePosition(checkpoint, portraitX, baseY + rowH * 0);

				replayTotal = addSprite(titleImageIds[5]);
				setSpritePosition(replayTotal, portraitX, baseY + rowH * 1);

				prevHitType = addSprite(titleImageIds[6]);
				setSpritePosition(prevHitType, portraitX, baseY + rowH * 2);

				comboLevel = addSprite(titleImageIds[4]);
				setSpritePosition(comboLevel, portraitX, baseY + rowH * 3);

				cursor++;
				break;
			}
			
			case 1: {
				// Page 1: names and scores (scores are big-endian ints in highScoreBytes)
				
				setTextLayout(32, 0, 8);
				
				int leftX = 16 * screenWidth / 240;     // X para nomes
				int rightX = 180 * screenWidth / 240;    // X para pontuações
				int startY = 55 * screenHeight / 240;
				int score;
				// RYU
				addText(leftX, startY + rowH * 0, 0xFF0000, "RYU", 0);
				// Scores are 4-byte big-endian ints. The & 255 stops Java's signed bytes from
				// sign-extending into the higher bytes, so bytes 00 00 01 2C give 300. The slots
				// are not in display order: RYU 0, E.HONDA 4, BLANKA 8, GUILE 12, KEN 16, CHUN LI
				// 20, ZANGIEF 24, DHALSIM 28, M.BISON 32, SAGAT 36, BALROG 40, VEGA 44.
				score = (highScoreBytes[0]&255)<<24 | (highScoreBytes[1]&255)<<16 | (highScoreBytes[2]&255)<<8 | (highScoreBytes[3]&255);
				addText(rightX, startY + rowH * 0, 0xFFFFFF, score + "", 5);
				// KEN
				addText(leftX, startY + rowH * 1, 0xFF0000, "KEN", 0);
				score = (highScoreBytes[16]&255)<<24 | (highScoreBytes[17]&255)<<16 | (highScoreBytes[18]&255)<<8 | (highScoreBytes[19]&255);
				addText(rightX, startY + rowH * 1, 0xFFFFFF, score + "", 5);
				// CHUN LI
				addText(leftX, startY + rowH * 2, 0xFF0000, "CHUN LI", 0);
				score = (highScoreBytes[20]&255)<<24 | (highScoreBytes[21]&255)<<16 | (highScoreBytes[22]&255)<<8 | (highScoreBytes[23]&255);
				addText(rightX, startY + rowH * 2, 0xFFFFFF, score + "", 5);
				// GUILE
				addText(leftX, startY + rowH * 3, 0xFF0000, "GUILE", 0);
				score = (highScoreBytes[12]&255)<<24 | (highScoreBytes[13]&255)<<16 | (highScoreBytes[14]&255)<<8 | (highScoreBytes[15]&255);
				addText(rightX, startY + rowH * 3, 0xFFFFFF, score + "", 5);

				// Leave the panel
				if (isJustPressed(131072)!=0) {
					cursor = 0;
					menuStep = 1;
					releaseSprite(checkpoint);
					releaseSprite(replayTotal);
					releaseSprite(prevHitType);
					releaseSprite(comboLevel);
					setSpriteScale(titleSpriteIds[0], 0, 0);
					setSpritePosition(titleSpriteIds[0], 0, 0);
					setSpriteFlags(titleSpriteIds[0], 2);
					clearSpriteFlags(keyIconSprites[0], 2);
					releaseSprite(keyIconSprites[0]);
					keyIconSprites = null;

					if (!currentTitle.equals("")) {
						((Displayable)this).setCommandListener(null);
						currentTitle = messages[0];
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
				} else if (isJustPressed(262144)!=0) {
					// Next page
					cursor++;
					// The four ids go to releaseSprite before the page changes; the next even page
					// overwrites the fields with new ids.
					releaseSprite(checkpoint);
					releaseSprite(replayTotal);
					releaseSprite(prevHitType);
					releaseSprite(comboLevel);
				}
				break;
			}
			
			case 2: {
				// Page 2: sprites of the next four fighters
				comboLevel  = 0;
				prevHitType   = 0;
				replayTotal = 0;
				checkpoint = 0;

				int portraitX = 215 * screenWidth / 240;
				int baseY = 47 * screenHeight / 240;

				checkpoint = addSprite(titleImageIds[8]);
				setSpritePosition(checkpoint, portraitX, baseY + rowH * 0);
				replayTotal = addSprite(titleImageIds[3]);
				setSpritePosition(replayTotal, portraitX, baseY + rowH * 1);
				prevHitType = addSprite(titleImageIds[2]);
				setSpritePosition(prevHitType, portraitX, baseY + rowH * 2);
				comboLevel = addSprite(titleImageIds[7]);
				setSpritePosition(comboLevel, portraitX, baseY + rowH * 3);

				cursor++;
				break;
			}

			case 3: {
				// Page 2: names and scores
				
				setTextLayout(32, 0, 8);
				
				int leftX = 16 * screenWidth / 240;
				int rightX = 180 * screenWidth / 240;
				int startY = 55 * screenHeight / 240;
				int score;
				// DHALSIM
				addText(leftX, startY + rowH * 0, 0xFF0000, "DHALSIM", 0);
				score = (highScoreBytes[28]&255)<<24 | (highScoreBytes[29]&255)<<16 | (highScoreBytes[30]&255)<<8 | (highScoreBytes[31]&255);
				addText(rightX, startY + rowH * 0, 0xFFFFFF, score + "", 5);
				// BLANKA
				addText(leftX, startY + rowH * 1, 0xFF0000, "BLANKA", 0);
				score = (highScoreBytes[8]&255)<<24 | (highScoreBytes[9]&255)<<16 | (highScoreBytes[10]&255)<<8 | (highScoreBytes[11]&255);
				addText(rightX, startY + rowH * 1, 0xFFFFFF, score + "", 5);
				// E.HONDA
				addText(leftX, startY + rowH * 2, 0xFF0000, "E.HONDA", 0);
				score = (highScoreBytes[4]&255)<<24 | (highScoreBytes[5]&255)<<16 | (highScoreBytes[6]&255)<<8 | (highScoreBytes[7]&255);
				addText(rightX, startY + rowH * 2, 0xFFFFFF, score + "", 5);
				// ZANGIEF
				addText(leftX, startY + rowH * 3, 0xFF0000, "ZANGIEF", 0);
				score = (highScoreBytes[24]&255)<<24 | (highScoreBytes[25]&255)<<16 | (highScoreBytes[26]&255)<<8 | (highScoreBytes[27]&255);
				addText(rightX, startY + rowH * 3, 0xFFFFFF, score + "", 5);

				if (isJustPressed(262144)!=0) {
					cursor++;
					releaseSprite(checkpoint);
					releaseSprite(replayTotal);
					releaseSprite(prevHitType);
					releaseSprite(comboLevel);
				} else if (isJustPressed(131072)!=0) {
					// Back to cursorFrame=0
					cursor = 0;
					menuStep = 1;
					releaseSprite(checkpoint);
					releaseSprite(replayTotal);
					releaseSprite(prevHitType);
					releaseSprite(comboLevel);
					setSpriteScale(titleSpriteIds[0], 0, 0);
					setSpritePosition(titleSpriteIds[0], 0, 0);
					setSpriteFlags(titleSpriteIds[0], 2);
					clearSpriteFlags(keyIconSprites[0], 2);
					releaseSprite(keyIconSprites[0]);
					keyIconSprites = null;

					if (!currentTitle.equals("")) {
						((Displayable)this).setCommandListener(null);
						currentTitle = messages[0];
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
				}
				break;
			}
			
			case 4: {
				// Page 3: boss sprites
				comboLevel  = 0;
				prevHitType   = 0;
				replayTotal = 0;
				checkpoint = 0;

				int portraitX = 215 * screenWidth / 240;
				int baseY = 47 * screenHeight / 240;

				checkpoint = addSprite(titleImageIds[11]);
				setSpritePosition(checkpoint, portraitX, baseY + rowH * 0);
				replayTotal = addSprite(titleImageIds[12]);
				setSpritePosition(replayTotal, portraitX, baseY + rowH * 1);
				prevHitType = addSprite(titleImageIds[10]);
				setSpritePosition(prevHitType, portraitX, baseY + rowH * 2);
				comboLevel = addSprite(titleImageIds[9]);
				setSpritePosition(comboLevel, portraitX, baseY + rowH * 3);

				cursor++;
				break;
			}
			
			case 5: {
				// Page 3: boss names and scores
				
				setTextLayout(32, 0, 8);
				
				int leftX = 16 * screenWidth / 240;
				int rightX = 180 * screenWidth / 240;
				int startY = 55 * screenHeight / 240;
				int score;
				// BALROG
				addText(leftX, startY + rowH * 0, 0xFF0000, "BALROG", 0);
				score = (highScoreBytes[40]&255)<<24 | (highScoreBytes[41]&255)<<16 | (highScoreBytes[42]&255)<<8 | (highScoreBytes[43]&255);
				addText(rightX, startY + rowH * 0, 0xFFFFFF, score + "", 5);
				// VEGA
				addText(leftX, startY + rowH * 1, 0xFF0000, "VEGA", 0);
				score = (highScoreBytes[44]&255)<<24 | (highScoreBytes[45]&255)<<16 | (highScoreBytes[46]&255)<<8 | (highScoreBytes[47]&255);
				addText(rightX, startY + rowH * 1, 0xFFFFFF, score + "", 5);
				// SAGAT
				addText(leftX, startY + rowH * 2, 0xFF0000, "SAGAT", 0);
				score = (highScoreBytes[36]&255)<<24 | (highScoreBytes[37]&255)<<16 | (highScoreBytes[38]&255)<<8 | (highScoreBytes[39]&255);
				addText(rightX, startY + rowH * 2, 0xFFFFFF, score + "", 5);
				// M.BISON
				addText(leftX, startY + rowH * 3, 0xFF0000, "M.BISON", 0);
				score = (highScoreBytes[32]&255)<<24 | (highScoreBytes[33]&255)<<16 | (highScoreBytes[34]&255)<<8 | (highScoreBytes[35]&255);
				addText(rightX, startY + rowH * 3, 0xFFFFFF, score + "", 5);

				if (isJustPressed(262144)!=0) {
					// Wrapping to 0 makes the next call add the first page's sprites again.
					cursor = 0;  // Wrap to start
					releaseSprite(checkpoint);
					releaseSprite(replayTotal);
					releaseSprite(prevHitType);
					releaseSprite(comboLevel);
				} else if (isJustPressed(131072)!=0) {
					// Back to cursorFrame=0
					cursor = 0;
					menuStep = 1;
					releaseSprite(checkpoint);
					releaseSprite(replayTotal);
					releaseSprite(prevHitType);
					releaseSprite(comboLevel);
					setSpriteScale(titleSpriteIds[0], 0, 0);
					setSpritePosition(titleSpriteIds[0], 0, 0);
					setSpriteFlags(titleSpriteIds[0], 2);
					clearSpriteFlags(keyIconSprites[0], 2);
					releaseSprite(keyIconSprites[0]);
					keyIconSprites = null;

					if (!currentTitle.equals("")) {
						((Displayable)this).setCommandListener(null);
						currentTitle = messages[0];
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
				}
				break;
			}
		}
	}

	public void paintLanguageMenu(Graphics g) {
		int rowSpacing;
		
		// Phase 0 only prepares state and draws nothing that frame. With timer 1 the menu is
		// skipped and the config record is written straight away.
		if (phase == 0) {
			// Initialization phase
			if (spriteSheet == null) {
				try { spriteSheet = Image.createImage("/1.png"); } catch (Exception e) { }
			}
			languageChoice = 0;
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			itemOffsetY = 0;
			if (timer == 1) {
				writeRecord(5, 0, configRecord, 0);
				phase = 0;
				gameState = 998;
				return;
			}
			phase = 1;
			return;
		}
		
		// Menu rendering
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xFF0000);
		rowSpacing = 24;
		
		// Menu items with bracket around first
		String item0 = "[ " + messages[298] + " ]";
		drawText(g, item0, 120, 45, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0);
		
		// The cursor y, 75 + 24*languageChoice, lines up with these five rows at 76 + 24*k, so languageChoice
		// indexes messages 299-303.
		String item1 = messages[299];
		drawText(g, item1, 120, 76 + itemOffsetY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		
		String item2 = messages[300];
		drawText(g, item2, 120, 76 + rowSpacing * 1 + itemOffsetY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		
		String item3 = messages[301];
		drawText(g, item3, 120, 76 + rowSpacing * 2 + itemOffsetY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		
		String item4 = messages[302];
		drawText(g, item4, 120, 76 + rowSpacing * 3 + itemOffsetY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		
		String item5 = messages[303];
		drawText(g, item5, 120, 76 + rowSpacing * 4 + itemOffsetY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
		
		// Cursor next to the selected item
		g.drawImage(spriteSheet, 40, 75 + rowSpacing * languageChoice, Graphics.TOP | Graphics.LEFT);
		
		// Soft key labels at the bottom
		if (hasHelpText) {
			if (bannerText[0] != null && tileData != null) {
				drawText(g, bannerText[0], 4, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 1);
			}
			if (bannerText[1] != null && tileData != null) {
				drawText(g, bannerText[1], screenWidth, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 1);
			}
		}
		
		// Input handling
		if (isJustPressed(4100) != 0) {
			// languageChoice wraps within 0-4, so it always fits the byte stored in configRecord[0].
			languageChoice--;
			if (languageChoice == -1) languageChoice = 4;
			// The old strings are released before loadStrings runs, so both sets never have to be
			// held at once.
			messages = null;
			System.gc();
			configRecord[0] = (byte)languageChoice;
			loadStrings();
		}
		
		if (isJustPressed(33024) != 0) {
			languageChoice++;
			if (languageChoice == 5) languageChoice = 0;
			messages = null;
			System.gc();
			configRecord[0] = (byte)languageChoice;
			loadStrings();
		}
		
		// Confirming stores the choice, reloads the strings, saves the record and leaves through
		// gameState 998.
		if (isJustPressed(65568) != 0) {
			messages = null;
			System.gc();
			configRecord[0] = (byte)languageChoice;
			loadStrings();
			writeRecord(5, 0, configRecord, 0);
			phase = 0;
			gameState = 998;
		}
	}

	// ============ Draw Splash Screen (Capcom) ============

	private void paintSplash(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		boolean validPhase = true;
		// Any phase outside 0-1 restarts the splash.
		if (phase > 1 || phase < 0) {
			validPhase = false;
		}
		if (!validPhase) {
			phase = 0;
		}
		if (phase == 0) {
			splashStartTime = (int) System.currentTimeMillis();
			phase = 1;
		} else if (phase == 1) {
			{
				int cx = screenWidth/2;
				int cy = screenHeight/2;
				g.drawImage(logoImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
			}
			// A splashStartTime of 0 is read as not started, and the timer restarts.
			if (splashStartTime == 0) {
				phase = 0;
			} else {
				// Only the low 16 bits of the difference are kept. Int wraparound of the truncated
				// clock then cancels out, and the result stays correct while less than 65536 ms
				// have passed.
				int elapsed = ((int) System.currentTimeMillis() - splashStartTime) & 0xFFFF;
				if (elapsed > 2000) {
					titleLoadingOn = true;
					dialogCounter = 0;
					phase = 0;
					// After 2 s the logo is dropped and gameState 999 moves on.
					gameState = 999;
					logoImage = null;
					System.gc();
				}
			}
		}
	}

	/**
	 * read may return fewer bytes than asked, so it loops. At end of stream or on an exception it
	 * stops, leaving the rest of b as zeros.
	 */
	private static void readFully(InputStream in, byte[] buffer, int off, int len) {
		try { int n; while (len > 0 && (n = in.read(buffer, off, len)) >= 0) { off += n; len -= n; } } catch (Exception e) { }
	}

	/**
	 * The array is always size bytes, whatever the resource size. Any failure, including a missing
	 * resource (getResourceAsStream gives null), returns null.
	 */
	public byte[] loadResource(String path, int size) {
        byte data[];
        try {
            data = new byte[size];
            InputStream inputStream = midlet.getClass()
				.getResourceAsStream(path);
            readFully(inputStream, data, 0, size);
            inputStream.close();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    // Copies palette number paletteIdx into the PNG data at the offset given in the palette header.
    public static Image loadPalettedImage(byte imageData[], byte paletteData[], int length, int paletteIdx) {
        // The palette file header holds two little-endian fields: bytes 0-1 are the offset in the
        // PNG where a palette goes, and bytes 4-5 are the palette size. Palettes follow from byte
        // 8. With size 6 and paletteIdx 1, bytes 14-19 are copied.
        int paletteSize = paletteData[4] & 0xff | (paletteData[5] & 0xff) << 8;
        // imageData is modified in place. Each call overwrites the palette left by the previous
        // call on the same buffer.
        System.arraycopy(paletteData, 8 + (paletteSize * paletteIdx), imageData, 
			       paletteData[0] & 0xff | (paletteData[1] & 0xff) << 8, paletteSize);
        return Image.createImage(imageData, 0, length);
    }
	
	private void loadAssets() {
        byte largeFontImage[], largeFontPalette[], smallFontImage[], smallFontPalette[];
		try {
            this.damageTable 		= new int[1024];
            this.glyphWidth 		= new int[1024];
            // Image layout is fontIdx*3 + palette: 0 is the plain large font, 1-2 are its palettes
            // 0-1, and 3-11 are the small font's palettes 0-8.
            this.fontImages 	= new Image[12];
            this.tileData 		= new byte[2][];
			this.tileData[0] 	= loadResource("/lfont.bin", 640);
            this.tileData[1]	= loadResource("/nfont.bin", 652);
			this.fontImages[0] 		= Image.createImage("/lfont.png");
            // These byte counts are the exact resource sizes, and they are also passed to
            // createImage as the PNG length.
            largeFontImage = loadResource("/lfont.png", 735);
            largeFontPalette = loadResource("/lfont.pal", 28);
            this.fontImages[1] = loadPalettedImage(largeFontImage, largeFontPalette, 735, 0);
            this.fontImages[2] = loadPalettedImage(largeFontImage, largeFontPalette, 735, 1);
            largeFontImage = null;
            largeFontPalette = null;
            System.gc();
            smallFontImage = loadResource("/nfont.png", 469);
            smallFontPalette = loadResource("/nfont.pal", 98);
			for (int i = 0; i < 9; i++) {
                fontImages[i + 3] = loadPalettedImage(smallFontImage, smallFontPalette, 469, i);
            }
            smallFontImage = null;
            smallFontPalette = null;
            System.gc();
            this.spriteSheet			= Image.createImage("/1.png");
			this.logoImage		= Image.createImage("/capcom.png");
        } catch (Exception e) {
            // On any failure all font and image data is set to null.
            damageTable 		= null;
            glyphWidth 		= null;
			fontImages[0] 		= null;
            tileData[0] 		= null;
            fontImages[1] 		= null;
            tileData[1] 		= null;
            fontImages 	= null;
            tileData 		= null;
            logoImage		= null;
            spriteSheet			= null;
        }
    }
	
	public void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int fontIdx) {
        int paletteIdx = 0;
        // The colour is matched exactly against palette[fontIdx], and the position picks
        // fontImages[fontIdx*3 + paletteEntry]. For font 1, 0xFF0000 is entry 3, giving image 6. For font
        // 0, an unmatched colour keeps entry 0.
        for (int paletteEntry = 0; paletteEntry < fontIdx * 6 + 3; paletteEntry++) {
            if (palette[fontIdx][paletteEntry] == color) {
                paletteIdx = paletteEntry;
                break;
            }
        }
        // 20 is TOP|LEFT, which needs no width. The bits 8 (RIGHT) and 1 (HCENTER) shift x by the
        // measured width.
        if (anchor != (Graphics.TOP | Graphics.LEFT)) {
            int textWidth = measureText(text, 0, text.length(), fontIdx);
            if ((anchor & Graphics.RIGHT) != 0) {
				x -= textWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= (textWidth >> 1);
			}
            if ((anchor & Graphics.BOTTOM) != 0) {
				// tileData[fontIdx][65] is the glyph of code 65, and byte 1 of its record is used
				// as the line height. With the 0x20 anchor bit it is subtracted here and added
				// back below, so y stays the baseline; otherwise the baseline sits one line height
				// below y.
				y -= tileData[fontIdx][tileData[fontIdx][65] * 6 + 256 + 1];
			}
        }
        int dataLength = tileData[fontIdx].length;
        y += tileData[fontIdx][tileData[fontIdx][65] * 6 + 256 + 1];
        int accentOffset = 0;
        int accentWidth = 0;
        int accentY = 0;
        int cachedDamageTable[] = damageTable;
        int cachedGlyphWidth[] = glyphWidth;
        for (int n = 0; n < text.length(); n++) {
            char c;
            c = (char) (text.substring(n, n + 1).getBytes()[0] & 0xff);
            // lowercase accented letters use the uppercase glyphs
            if (c >= 224 && c <= 252 && c != 223) {
                c = (char) (c - ' ');
            }
            boolean accented = false;
            // accented letters: base glyph plus an accent glyph drawn on top
            if (c >= 192 && c <= 220 && c != 199 && c != 209) {
                accented = true;
                // Accent glyphs are the last five records of the glyph table, and the odd keyTable
                // entry is added to the first of them. A 640-byte table holds (640-256)/6 = 64
                // glyphs, so the accents are glyphs 59-63.
                accentOffset = ((dataLength - 256) / 6 - 5 + keyTable[((c - 192) << 1) + 1]) * 6 + 256;
                accentY = y - tileData[fontIdx][accentOffset + 5];
                accentWidth = tileData[fontIdx][accentOffset + 0];
                // The even keyTable entry replaces c with the base letter, which is drawn under
                // the accent.
                c = (char) keyTable[(c - 192) << 1];
            }
            int glyph = tileData[fontIdx][c] & 0xff;
            if (glyph != 255) {
                int glyphOffset = glyph * 6 + 256;
                // Glyph records start at 256, 6 bytes each: byte 0 width, 1 height, 2 and 3 the
                // source x/y in the font image, 5 the rise above the baseline.
                int glyphY = y - (tileData[fontIdx][glyphOffset + 5] & 0xff);
                int width = tileData[fontIdx][glyphOffset + 0] & 0xff;
                graphics.drawRegion(fontImages[fontIdx * 3 + paletteIdx], tileData[fontIdx][glyphOffset + 2] & 0xff, tileData[fontIdx][glyphOffset + 3] & 0xff, width, tileData[fontIdx][glyphOffset + 1] & 0xff, Sprite.TRANS_NONE, x, glyphY, Graphics.TOP | Graphics.LEFT);
                if (accented) {
                    int accentX = x + width / 2 - accentWidth / 2;
                    graphics.drawRegion(fontImages[fontIdx * 3 + paletteIdx], tileData[fontIdx][accentOffset + 2] & 0xff, tileData[fontIdx][accentOffset + 3] & 0xff, accentWidth, tileData[fontIdx][accentOffset + 1] & 0xff, Sprite.TRANS_NONE, accentX, accentY, Graphics.TOP | Graphics.LEFT);
                }
                // Every glyph is followed by a 1-pixel gap.
                x += width + 1;
            } else {
                // Codes with no glyph (255) advance by the width of glyph 0, and a space by two
                // thirds of it: width 6 gives 4.
                int spaceWidth = tileData[fontIdx][256] & 0xff;
                if (c == ' ') {
                    spaceWidth = (spaceWidth << 1) / 3;
                }
                x += spaceWidth + 1;
            }
        }
        // The clip is reset to the full screen after drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
	
	/**
	 * This mirrors the glyph and fallback rules of drawText, including the 1-pixel gap after each
	 * character. If the two differ, right-aligned and centred text drifts.
	 */
	public int measureText(String text, int start, int count, int fontIdx) {
        int width = 0;
        char c;
        for (int n = 0; n < count; n++) {
            c = (char) (text.substring(n + start, n + start + 1).getBytes()[0] & 0xff);
            if (c >= 224 && c <= 252 && c != 223) {
                c = (char) (c - ' ');
            }
            if (c >= 192 && c <= 220 && c != 199 && c != 209) {
                c = (char) keyTable[(c - 192) << 1];
            }
            int glyph = tileData[fontIdx][c] & 0xff;
            if (glyph != 255) {
				width += (tileData[fontIdx][glyph * 6 + 0 + 256] & 0xff) + 1;
			} else {
                int spaceWidth = tileData[fontIdx][256] & 0xff;
                if (c == ' ') {
					spaceWidth = (spaceWidth << 1) / 3;
				}
                width += spaceWidth + 1;
            }
        }
        return width;
    }
    // Title, character select and story screen state kept for SoundManager.
    int[][] charPos;
    int[][] menuPos;
    int optionCount;
    int versusMode;
    int textYOffset;
    int outerIdx;
    int innerIdx;
    int animCounter;
    boolean needsLoad;
    boolean menuInit;
    int musicMode;
    int[] tableA;
    int[] tableB;
    int selectedA;
    int selectedB;
    int selectedC;
    int selectedD;
    Image backImage;
    int introFlag;
    int fadeAmount;
    int titleMode;

    /**
     * Called once before the thread starts. The loading screen allocates the drawing tables; only
     * the help layout tables are needed earlier, when run() first loads the texts.
     */
    public void init() {
        this.tileFlags = new int[3][20];
        this.tileMapB = new int[4][20];
    }

    /** Releases the title images and sprites of an earlier visit before loadTitleImage reloads them. */
    public void releaseTitleImages() {
        if (this.titleSpriteIds != null) {
            for (int i = 0; i < this.titleSpriteIds.length; i++) {
                releaseSprite(this.titleSpriteIds[i]);
                releaseImage(this.titleImageIds[i]);
            }
        }
    }

    /** Releases the select's portraits, which the VS does not show and the next title or select load makes again. */
    public void releaseSelectPortraits() {
        for (int i = 0; i < this.charPos.length; i++) {
            releaseImage(this.charPos[i][0]);
            releaseImage(this.charPos[i][1]);
        }
    }

    // Effect actors keep a speed per facing in speedLimits ([0],[1] facing 1, [2],[3] facing 0; setupEffect fills [0] and [2] = -[0]), scaled by 256 as in applyVelocity
    private void moveEffectActor(FighterState f) {
        int i = f.facing != 0 ? 0 : 2;
        f.posX += f.speedLimits[i] * 256;
        f.posY += f.speedLimits[i + 1] * 256;
    }

    // After a combo-mode leap lands, the random recoveryTime just drawn becomes the cpuWait pause that updateSpecialAction counts down in combo mode
    private void onLeapLanded() {
        FighterState fighter = this.player;
        fighter.cpuWait = fighter.recoveryTime;
    }

    // resetToIdle/startBlock set state 6 themselves; this clears what the old state left, as the engine's enter routines do
    private void applyStateChange() {
        FighterState fighter = this.player;
        this.updateFacingIfApart();
        fighter.actionActive = 0;
        fighter.attackActive = 0;
        fighter.chainCount = 0;
    }

    // updateStandMove's CPU close-throw test; on success the stand move becomes throw move 7 (finishStandThrow), the caller turns
    private byte tryCloseThrow() {
        if (this.tryGroundThrow() == 0) {
            return 0;
        }
        this.player.moveIndex = 7;
        return 1;
    }

    // Starts the attack the AI queued in movePending; side 0 = standing (cpuAction 0), 1 = crouching (cpuAction 1), as enterJump after getPendingMove/getPendingAction.
    // The state-5 handlers begin at step 0, which these methods count as cpuStep or phase (tryGrabMove resets phase and cpuStep as it starts state 5)
    private void startQueuedAttack(int side) {
        FighterState f = this.player;
        f.movePending = 0;
        f.cpuAction = (byte) side;
        f.cpuStep = f.phase = 0;
        this.enterJump();
    }

    // beginKind handler of characters 1 and 2 (state 5): step 0 starts the attack the AI queued, standing or crouching
    // (cpuAction 0 or 1, from startQueuedAttack), by selectMove as the player's buttons start it (chooseStandMove, chooseCrouchMove); its frames then play to their end
    private void updateQueuedAttack() {
        FighterState f = this.player;
        if (f.cpuStep == 0) {
            f.cpuStep++;
            f.aiType = f.cpuAction;
            this.selectMove(f.cpuAction);
        }
        this.stepCurrentMove();
    }

    // Steps the current move; when its frames end (frameCode bit 0x8000) it returns to the idle picked by aiType, as updateWaitLanding does
    private void stepCurrentMove() {
        if ((this.player.frameCode & 0x8000) == 0) {
            stepSequence();
        } else {
            finishMove();
        }
    }

    // updateCancelableMove without its getHitState test (updateHitStun makes that test first): a button on an open cancel frame runs the chosen state, otherwise the move goes on
    private void updateMoveWithCancel() {
        FighterState f = this.player;
        if ((f.frameCode & 0xff) != 0 && f.frame.b[7] == 0 && chooseState() != 0 && checkButton(f.vars[2] & 0x3f0) != 0) {
            f.vars[3] = 1;
            runState();
        } else {
            stepCurrentMove();
        }
    }

    // Moves the airborne fighter one tick; returns 1 once it has landed (falling onto the ground), when the callers play the landing sound and enter the landing state
    private byte moveAirborne() {
        FighterState f = this.player;
        decelerate(f);
        if (f.velocityY < 0 && checkGround() != 0) {
            return 1;
        }
        return 0;
    }

    // The stand action (cpuAction 0, set by the caller) is taken; its handler loads the frames at step 0, so only success is reported
    private int startStanceAction() {
        return 1;
    }

    // A matched command row starts the special move moveKind (state 6) and clears the row's matched flag, like finishSequence and enterRecovery
    private void startCommandMove(byte[] tracker, int stepIndex) {
        FighterState f = this.player;
        f.state = 6;
        f.cpuStep = 0;
        f.actionSubStep = 0;
        tracker[2] = 0;
    }

}
