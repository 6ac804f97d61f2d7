import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
   int tickCount = 0;
   int scrollY = 0;
   int[][] tileFlags;
   int[][] tileMapB;
   int frameCount = 0;
   boolean paused = false;
   int[] glyphWidth;
   int counter = 0;
   int timer = 0;
   int phase = 0;
   int rounds;
   int index = 0;
   int facing4 = 0;
   int lastKey = 0;
   int bonus = 0;
   int viewWidth;
   int delay;
   int mode;
   private byte[] backgroundData;
   int cooldown;
   byte frameTick;
   byte actionState2;
   int cameraMode;
   int pauseTimer;
   int crashFlag;
   int cursorFrame;
   int choiceIndex;
   int difficulty2;
   int marginX;
   int fadeMode;
   short stateCounters;
   short energyValue;
   short velocityX;
   int bestScore;
   int bonusTimer;
   Random random = new Random();
   int cursorDelay;
   int roundFlag;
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
   int activeImage;
   int damageTaken;
   FighterState player1 = new FighterState(this);
   FighterState player2 = new FighterState(this);
   FighterState activePlayer;
   byte demoFlag = 0;
   byte[][] animData3;
   FrameAnimator[][] frameSprites;
   FrameAnimator[] attackFrameRow;
   byte[][] paletteData;
   FrameAnimator[][][] animations = new FrameAnimator[2][][];
   short[] bgOffsets;
   byte[][] colBytes;
   byte[][] extraBytes;
   FrameAnimator[][] animFrames2;
   short[][] frameOffsets;
   byte[] bytesE;
   byte[] bytesF;
   byte[] bytesG;
   byte[] bytesH;
   byte[] bytesI;
   byte[] aiTable;
   int[] gearRatios;
   int[] intsO;
   int[] intsP;
   byte[] frameTable;
   NewFighter midlet;
   byte[] bufferBytes = new byte[48];
   String[] fighterNames = new String[] {
      "RYU",
      "EDMOND HONDA",
      "BLANKA",
      "GUILE",
      "KEN",
      "CHUN LI",
      "ZANGIEF",
      "DHALSIM",
      "RYU/KEN",
      "M.BISON",
      "SAGAT",
      "BALROG",
      "VEGA"
   };
   boolean gameFlag;
   int lastTick;
   int startTime = (int)System.currentTimeMillis();
   boolean awaitingOption = false;
   boolean errorFlag = false;
   boolean abortFlag = false;
   int dialogCounter = 0;
   byte[] saveRecord = null;
   byte[] configRecord = null;
   String[] messages = null;
   int[] spriteIdsA;
   int[] spriteIdsB;
   int cursorIndex;
   int lastFacing;
   int aiCounter;
   int[] keyCodes = new int[] {
      24, 14, 12, 8, 11, 13, 9, 17, 10, 16, 15, 7, 6, 4, 4, 21, 28
   };
   int attackPower;
   int blockPower;
   int blockStun;
   int countdown = 0;

   public void run() {
      dialogCounter = 0;
      // cameraMode starts at 998, or 100 when the store has no records yet.
      cameraMode = 998;
      phase = 0;
      timer = 0;

      try {
         RecordStore title = RecordStore.openRecordStore("sf2cerec", true);
         if (title.getNumRecords() == 0) {
            cameraMode = 100;
         }
      } catch (Exception e) {
      }

      // configRecord exists before any storage access because a new store writes it as record 5.
      this.configRecord = new byte[1];
      this.configRecord[0] = 0;
      counter = 999;
      phase = 0;

      try {
         String title = "sf2cerec";
         RecordStore titlePackRec = RecordStore.openRecordStore(title, true);
         if (titlePackRec.getNumRecords() == 0) {
            // First start: create the empty records
            byte[] bytesSSize = new byte[452];
            // Record ids follow the order of addRecord, starting at 1: id 1 is this 452-byte save,
            // 2 the single byte, 3 the 48-byte buffer, 4 saveRecord and 5 configRecord.
            // readRecord(4, ...) and readRecord(5, ...) below depend on this order.
            titlePackRec.addRecord(bytesSSize, 0, bytesSSize.length);
            bytesSSize = null;
            bytesSSize = new byte[1];
            bytesSSize[0] = 0;
            titlePackRec.addRecord(bytesSSize, 0, bytesSSize.length);
            bytesSSize = null;
            System.gc();
            bytesSSize = new byte[48];

            for (int i = 0; i < 48; i++) {
               this.bufferBytes[i] = 0;
            }

            titlePackRec.addRecord(bytesSSize, 0, bytesSSize.length);
            bytesSSize = null;
            System.gc();
            this.saveRecord = new byte[1];
            this.saveRecord[0] = 0;
            titlePackRec.addRecord(this.saveRecord, 0, this.saveRecord.length);
            titlePackRec.addRecord(this.configRecord, 0, this.configRecord.length);
            titlePackRec.closeRecordStore();
            titlePackRec = null;
            System.gc();
         } else {
            titlePackRec.closeRecordStore();
            titlePackRec = null;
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
            // A failed frame switches cameraMode to 2 and the loop keeps running.
            this.cameraMode = 2;
         }
      }
   }

   public void clearState(FighterState lb) {
      // Clears the four byte fields of the given fighter state.
      lb.byteField130 = 0;
      lb.byteField133 = 0;
      lb.byteField132 = 0;
      lb.byteField129 = 0;
   }

   /**
    * Each call runs one load step. Phases 0..7 raise dialogCounter eight times in all, and the
    * last one resets phase and moves cameraMode on.
    */
   private void advanceLoad() {
      if (phase == 0) {
         difficulty2 = 0;
         SoundManager.loadSounds();
         this.initSaveState();
         dialogCounter++;
         phase++;
      } else if (phase == 1) {
         bytesE = loadJarData(3777);
         bytesF = loadJarData(3783);
         dialogCounter++;
         phase++;
      } else if (phase == 2) {
         bytesG = loadJarData(3771);
         bytesH = loadJarData(3780);
         dialogCounter++;
         phase++;
      } else if (phase == 3) {
         bytesI = loadJarData(3778);
         aiTable = loadJarData(3779);
         dialogCounter++;
         phase++;
      } else if (phase == 4) {
         gearRatios = loadIntData(3782);
         intsO = loadIntData(3776);
         dialogCounter++;
         phase++;
      } else if (phase == 5) {
         intsP = loadIntData(3781);
         frameTable = loadJarData(3766);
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
         cameraMode++;
      }

      System.gc();
   }

   /**
    * Scores and both players' intField09 are cleared before updateAnimation, which then calls
    * updateRound.
    */
   private void resetRound2() {
      this.resetCombatFlags();
      this.bestScore = 0;
      this.player1.intField09 = 0;
      this.player2.intField09 = 0;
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
         this.energyValue = 0;
         this.stateCounters = 0;
      }

      this.updateRound();
   }

   /**
    * Record 1 is 452 bytes: bytes 0-1 signature, 2-4 year mod 100, zero-based month and day of
    * month, 6-17 the shared animData row 5, 18 bestScores[5], 22-53 the 16 comboTable pairs,
    * 58-281 the 56 colorTable ints, and 282-451 the per-player entries.
    */
   private void initSaveState() {
      this.setTextLayout(0, 0, 0);
      Calendar cal = Calendar.getInstance();
      // Calendar fields 1, 2 and 5 are YEAR, MONTH (January is 0) and DAY_OF_MONTH.
      int year = cal.get(1) % 100;
      int month = cal.get(2);
      int date = cal.get(5);
      byte[] bytesSize = this.readRecord(1, 0, 452);
      // A valid save starts with the "SF" signature; otherwise a fresh one is written
      if (bytesSize[0] != 83 || bytesSize[1] != 70) {
         bytesSize[0] = 83;
         bytesSize[1] = 70;
         bytesSize[2] = (byte)year;
         bytesSize[3] = (byte)month;
         bytesSize[4] = (byte)date;
         bytesSize[58] = 1;
         bytesSize[61] = 0;
         bytesSize[60] = 0;
         bytesSize[59] = 0;
         this.colorTable[0] = 1;
         this.bestScores[0] = 1;
         bytesSize[62] = 0;
         bytesSize[65] = 0;
         bytesSize[64] = 0;
         bytesSize[63] = 0;
         this.colorTable[1] = 0;
         this.bestScores[1] = 0;
         bytesSize[66] = 3;
         bytesSize[69] = 0;
         bytesSize[68] = 0;
         bytesSize[67] = 0;
         this.colorTable[2] = 3;
         this.bestScores[3] = 3;
         bytesSize[70] = 1;
         bytesSize[73] = 0;
         bytesSize[72] = 0;
         bytesSize[71] = 0;
         this.colorTable[3] = 1;
         this.bestScores[4] = 1;
         this.initLayout();
         this.bestScores[5] = 0;
         bytesSize[18] = 0;

         for (int x = 0; x < 16; x++) {
            bytesSize[22 + x * 2] = (byte)this.comboTable[x][0];
            bytesSize[22 + x * 2 + 1] = (byte)this.comboTable[x][1];
         }

         bytesSize[74] = 0;
         bytesSize[77] = 0;
         bytesSize[76] = 0;
         bytesSize[75] = 0;
         this.colorTable[4] = 0;
         // Background 0 is loaded only to store its byte length in bytes 78..81 and colorTable[5].
         // The data is dropped right after.
         this.backgroundData = this.loadBackground(0);
         bytesSize[78] = (byte)(this.backgroundData.length & 255);
         bytesSize[79] = (byte)(this.backgroundData.length >> 8 & 255);
         bytesSize[80] = (byte)(this.backgroundData.length >> 16 & 255);
         bytesSize[81] = (byte)(this.backgroundData.length >> 24 & 255);
         this.colorTable[5] = this.backgroundData.length;
         this.backgroundData = null;
         System.gc();
         bytesSize[82] = 0;
         bytesSize[85] = 0;
         bytesSize[84] = 0;
         bytesSize[83] = 0;
         this.colorTable[6] = 0;
         // Bytes 90..105 all 0xFF are the little-endian form of colorTable[8..11] = -1.
         bytesSize[93] = -1;
         bytesSize[92] = -1;
         bytesSize[91] = -1;
         bytesSize[90] = -1;
         bytesSize[97] = -1;
         bytesSize[96] = -1;
         bytesSize[95] = -1;
         bytesSize[94] = -1;
         bytesSize[101] = -1;
         bytesSize[100] = -1;
         bytesSize[99] = -1;
         bytesSize[98] = -1;
         bytesSize[105] = -1;
         bytesSize[104] = -1;
         bytesSize[103] = -1;
         bytesSize[102] = -1;
         this.colorTable[8] = -1;
         this.colorTable[9] = -1;
         this.colorTable[10] = -1;
         this.colorTable[11] = -1;
         this.colorTable[43] = 0;
         this.colorTable[44] = 0;
         this.colorTable[45] = 0;
         this.writeRecord(1, 0, bytesSize, 0);
      } else {
         for (int y = 0; y < 56; y++) {
            // colorTable[y] sits little-endian at 58 + 4y, so colorTable[5] spans bytes 78..81,
            // the same bytes the fresh-save branch fills with the background length.
            int j = 58 + y * 4;
            this.colorTable[y] = (bytesSize[j + 3] & 255) << 24
                  | (bytesSize[j + 2] & 255) << 16
                  | (bytesSize[j + 1] & 255) << 8
                  | bytesSize[j] & 255;
         }

         this.bestScores[0] = this.colorTable[0];
         this.bestScores[1] = this.colorTable[1];
         this.bestScores[3] = this.colorTable[2];
         this.bestScores[4] = this.colorTable[3];

         int supersc5;
         for (supersc5 = 0; supersc5 < 12; supersc5++) {
            // Both players get the same 12 bytes from offsets 6..17.
            this.animData[0][5][supersc5] = bytesSize[6 + supersc5];
            this.animData[1][5][supersc5] = bytesSize[6 + supersc5];
         }

         this.bestScores[5] = bytesSize[18];

         for (supersc5 = 0; supersc5 < 16; supersc5++) {
            this.comboTable[supersc5][0] = bytesSize[22 + supersc5 * 2];
            this.comboTable[supersc5][1] = bytesSize[22 + supersc5 * 2 + 1];
         }

         this.loadKeyTable(this.comboTable);
         // Ten entries (2 players by 5) of 17 bytes each: a 4-byte little-endian int, 12 animation
         // bytes and one hitbox byte. 282 + 10 * 17 = 452, the record's exact length.
         supersc5 = 282;

         for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 5; y++) {
               this.hitFrames[x][y] = (bytesSize[supersc5 + 3] & 255) << 24
                  | (bytesSize[supersc5 + 2] & 255) << 16
                  | (bytesSize[supersc5 + 1] & 255) << 8
                  | bytesSize[supersc5] & 255;
               supersc5 += 4;

               for (int y1 = 0; y1 < 12; y1++) {
                  this.animData[x][y][y1] = bytesSize[supersc5 + y1];
               }

               supersc5 += 12;
               // The hitbox value is a signed byte, so stored values 128..255 come back negative.
               this.hitBoxData[x][y] = bytesSize[supersc5];
               supersc5++;
            }
         }

         this.writeRecord(1, 0, bytesSize, 0);
         this.bufferBytes = this.readRecord(3, 0, 48);
      }

      this.colorTable[14] = 0;
      bytesSize = null;
      System.gc();
      this.setTextLayout(32, 0, 8);
      System.gc();
      System.gc();
   }

   /**
    * Writes colorTable back in the layout initSaveState reads: 56 ints as 224 little-endian bytes
    * at offset 58 of record 1. Records 3, 4 and 5 are overwritten whole.
    */
   public void writeSaveRecords() {
      byte[] bytesSize = new byte[224];

      for (int x = 0; x < 56; x++) {
         bytesSize[x * 4] = (byte)(this.colorTable[x] & 255);
         bytesSize[x * 4 + 1] = (byte)(this.colorTable[x] >> 8 & 255);
         bytesSize[x * 4 + 2] = (byte)(this.colorTable[x] >> 16 & 255);
         bytesSize[x * 4 + 3] = (byte)(this.colorTable[x] >> 24 & 255);
      }

      this.writeRecord(1, 58, bytesSize, 0);
      this.writeRecord(3, 0, this.bufferBytes, 0);
      this.writeRecord(4, 0, this.saveRecord, 0);
      this.writeRecord(5, 0, this.configRecord, 0);
   }

   public void writeKeyBindings() {
      byte[] bytesSize = new byte[4];
      bytesSize[0] = (byte)this.bestScores[5];
      this.writeRecord(1, 18, bytesSize, 0);

      // Each value is cut to one byte. Reading sign-extends, so only -128..127 round-trips
      // unchanged.
      for (int x = 0; x < 16; x++) {
         bytesSize[0] = (byte)this.comboTable[x][0];
         bytesSize[1] = (byte)this.comboTable[x][1];
         this.writeRecord(1, 22 + x * 2, bytesSize, 2);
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
      byte[] bufferBytesSize = this.readResource(path[index]);
      System.gc();
      return bufferBytesSize;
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
      byte[] bytesSize = this.loadJarData(id);
      // The data holds little-endian shorts, 20 per row (40 bytes). Its length is expected to be a
      // multiple of 40. For example, bytes 0x34, 0x12 give 0x1234.
      short[][] shortRows = new short[bytesSize.length / 20 / 2][20];

      for (int y = 0; y < bytesSize.length / 2; y += 20) {
         for (int i = 0; i < 20; i++) {
            shortRows[y / 20][i] = (short)(((bytesSize[(y + i) * 2 + 1] & 255) << 8) + (bytesSize[(y + i) * 2] & 255));
         }
      }

      return shortRows;
   }

   private short[][] readShortRows13(int id) {
      byte[] bytesSize = this.loadJarData(id);
      // Rows are 13 shorts, which is 26 bytes of data each.
      short[][] shortRows = new short[bytesSize.length / 13 / 2][13];

      for (int y = 0; y < bytesSize.length / 2; y += 13) {
         for (int i = 0; i < 13; i++) {
            shortRows[y / 13][i] = (short)(bytesSize[(y + i) * 2 + 1] << 8 | bytesSize[(y + i) * 2]);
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
            this.spriteIdsA = new int[intSize];
            this.spriteIdsB = new int[intSize];
         }

         this.spriteIdsA[n] = this.loadImageResource(this.keyCodes[n], "img_title.jar", 0, false);
         this.spriteIdsB[n] = this.addSprite(this.spriteIdsA[n]);
         this.clearSpriteFlags(this.spriteIdsB[n], 2);
      } catch (Throwable e) {
      }
   }

   public int loadTitleFrame(int front, int frames) {
      try {
         int[] y = new int[]{22, 19, 2, 18, 20, 3, 27, 5, 25, 23, 1, 0};
         // front must lie in 0..11. Any failure returns 0.
         return frames != 0
            ? this.loadImageResource(y[front], "img_title.jar", front + 1, true)
            : this.loadImageResource(y[front], "img_title.jar", 0, true);
      } catch (Exception e) {
         return 0;
      }
   }

   public void loadIconImages() {
      try {
         int[] r = new int[]{8, 12, 10, 9, 29};
         int length = r.length;
         this.fontIds = new int[length];

         for (int i = 0; i < length; i++) {
            // Entry 4 comes from img_title.jar and the rest through loadImage.
            if (i == 4) {
               this.fontIds[i] = this.loadImageResource(r[i], "img_title.jar", 0, false);
            } else {
               this.fontIds[i] = this.loadImage(r[i]);
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Depends on loadIconImages. Buttons 1..4 share fontIds[2], and buttons 5 and 6 share
    * fontIds[3].
    */
   public void loadFighterSprites() {
      try {
         this.activeImage = 0;
         this.setSpriteFlags(this.activeImage, 8192);
         this.setSpriteScale(this.activeImage, 0, 100);
         this.setSpritePosition(this.activeImage, 0, 0);
         this.setImageGrid(this.fontIds[3], 13, 14);
         this.setImageGrid(this.fontIds[4], 12, 12);
         this.buttonIds = new int[8];
         this.buttonIds[0] = this.addSprite(this.fontIds[0]);
         this.buttonIds[7] = this.addSprite(this.fontIds[1]);

         int i;
         for (i = 1; i <= 4; i++) {
            this.buttonIds[i] = this.addSprite(this.fontIds[2]);
         }

         this.buttonIds[5] = this.addSprite(this.fontIds[3]);
         this.buttonIds[6] = this.addSprite(this.fontIds[3]);

         for (i = 0; i < 8; i++) {
            this.clearSpriteFlags(this.buttonIds[i], 2);
         }
      } catch (Throwable e) {
      }
   }

   private void releaseImages() {
      for (int n = 0; n < 4; n++) {
         this.drawEffect(this.fontIds[n]);
      }

      for (int n = 0; n < 8; n++) {
         this.drawSprite(this.buttonIds[n]);
      }

      this.drawSprite(this.activeImage);
      // -1 marks the sprite as released.
      this.activeImage = -1;
   }

   private void resetTimer() {
      this.crashFlag = 0;
      this.pauseTimer++;
   }

   private void handleMainMenu() {
      try {
         this.addBox(0, 0, this.screenWidth, this.screenHeight, 115);
         if (this.isJustPressed(4100) != 0 || this.isJustPressed(33024) != 0) {
            // Either key toggles the choice between 0 and 1.
            this.attackPower ^= 1;
         }

         if (this.isJustPressed(65568) != 0) {
            if (this.attackPower == 1) {
               this.pauseTimer = 0;
               this.crashFlag = 1;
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

         this.blockStun = 0;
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

         this.setSpriteFlags(this.spriteIdsB[14], 2);
         this.setSpritePosition(this.spriteIdsB[14], 95, 130 + this.attackPower * 16);
         return;
      } catch (Throwable e) {
         while (true) {
         }
      }
   }

   private void handleOptionsMenu() {
      if (this.isJustPressed(4100) != 0 || this.isJustPressed(33024) != 0) {
         this.blockPower ^= 1;
      }

      if (this.isJustPressed(65568) != 0) {
         if (this.blockPower == 1) {
            if (!this.messageText.equals(this.messages[3])) {
               this.setCommandListener(null);
               this.messageText = this.messages[3];
               this.currentSubtitle = "";
               this.awaitingOption = true;
               this.setOptionTexts(this.messageText, this.currentSubtitle);
            }

            // Choice 1 shows messages[3] and takes pauseTimer from fadeMode. Choice 0 resets
            // players, game and all menu state.
            this.pauseTimer = this.fadeMode;
         } else {
            this.clearSpriteFlags(this.spriteIdsB[14], 2);
            this.actionState2 = 0;
            this.demoFlag = 0;
            this.releaseSlots();
            this.resetPlayers();
            this.resetGame();
            this.cursorIndex = 0;
            this.aiCounter = 0;
            this.lastFacing = 0;
            this.pauseTimer = 0;
            this.crashFlag = 0;
            this.cursorFrame = 0;
            this.choiceIndex = 0;
            this.difficulty2 = 0;
            this.marginX = 0;
            if (!this.messageText.equals("")) {
               this.setCommandListener(null);
               this.messageText = "";
               this.currentSubtitle = "";
               this.awaitingOption = true;
               this.setOptionTexts(this.messageText, this.currentSubtitle);
            }

            this.abortFlag = false;
            this.errorFlag = true;
            this.dialogCounter = 0;
            this.lastKey = 2;
         }
      }

      this.blockStun = 0;
      this.setTextLayout(32, 0, 8);
      this.addText(0, 96, 16777215, this.messages[17], 10);
      if (this.blockPower == 0) {
         this.addText(this.screenWidth / 2 - 21, 130, 16777215, this.messages[15], 10);
         this.addText(this.screenWidth / 2 - 21, 146, 8421504, this.messages[16], 10);
      } else {
         this.addText(this.screenWidth / 2 - 21, 130, 8421504, this.messages[15], 10);
         this.addText(this.screenWidth / 2 - 21, 146, 16777215, this.messages[16], 10);
      }

      this.setSpritePosition(
         this.spriteIdsB[14], this.screenWidth / 2 - 22, 132 + this.blockPower * 16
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
         this.pauseTimer = 0;
         this.crashFlag = 1;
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
         this.pauseTimer = 0;
         this.crashFlag = 1;
         this.cursorIndex = 0;
         this.setCommandListener(null);
         this.messageText = this.messages[0];
         this.currentSubtitle = "";
         this.awaitingOption = true;
         this.setOptionTexts(this.messageText, this.currentSubtitle);
      }
   }
}
