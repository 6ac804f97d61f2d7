import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {

    int atkY;
    int scrollY;
    int frameCount;
    int counter;
    int index;
    int pauseTimer;
    int screenWidth;
    int screenHeight;
    int[] fighterXPos = new int[12];
    int[] fighterYPos = new int[13];
    FighterState activePlayer;
    int animIndex2 = 0;
    byte demoFlag = 0;
    byte[][] moveData;
    byte[][] animData3;
    FrameAnimator[][] frameSprites;
    FrameAnimator[] frameSets;
    FrameAnimator[] attackFrameRow;
    FrameAnimator[] cpuFrames;
    FrameAnimator[][][] animations = new FrameAnimator[2][][];
    byte[][][] branchTable;
    short[] bgOffsets;
    FrameAnimator[][] frameListsC;

    NewFighter midlet;

    // Images...
    int imageCount;
    Image[] images;
    int[] frameDelays;
    int[] imageFlags;
    int[] imageColumns;
    int[] imageRows;
    int[] imageFrameHeight;
    int[] attackTable;
    int[] defenseTable; //extra data on image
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
    int[] drawOrderFlags;     //그릴 슬롯이면 1
    String[] imageNames;
    // Sprites...
    int spriteCount, spriteSetCount;
    short[] shortsG, shortsH, shortsI, shortsJ, shortsK, shortsL, shortsM;
    byte[] bytesX;    //0이면 일반모드

    boolean[] boolTable;
    short[][] frameTable2,frameTableB,frameTableC,frameTableD ,frameTableE ,frameTableF ,frameTableG; //for drawing
    byte[][] bytesXX;
    boolean[][] boolTable2; //for drawing

    // Texts...
    Font font;
    int blinkTimer;
    int blockStun; //현재 출력 중인 텍스트 개수.
    String[] labelTable;
    int[] cornerCoords;
    int[] hitFlags;
    int[] animFrames;
    int[] stateTimers;
    int bestRank;
    int boxCount;
    int[] boxXs, boxYs, boxWidths, boxHeights, boxColors;

    // Wipe...
    int beatCount; //0: 꺼짐, 1: 검은 화면이 걷힘, 그 외: 검은 화면이 덮임(-1이면 다 덮인 상태)
    int selectIndex;                            // Speed...
    int beatHeight;
    // Misc...
    int entryTable[];
    int bgOffset, entryCount;

    int beatTotal;

    int extraValue = 0;

    public void allocImages(int len) {
        imageCount = len;
        images = new Image[imageCount];
        frameDelays = new int[imageCount];
        imageFlags = new int[imageCount];
        imageColumns = new int[imageCount];
        imageRows = new int[imageCount];
        imageFrameHeight = new int[imageCount];
        attackTable = new int[imageCount];

        imageNames = new String[imageCount];
        defenseTable = new int[imageCount];
        for (int i = 0; i < imageCount; i++ ) {
            // -1 marks a slot as empty. drawEffect puts the same value back when it frees a slot.
            frameDelays[i] = -1;
        }
        // Slot 0 is never handed out, because every loader starts its search at 1. It holds a 2x2
        // placeholder image.
        images[0] = Image.createImage(2, 2);
    }

    private int loadImageResource(int a, String b, int uid, boolean customPal) {
        byte[] data = null;
        Class cls;
        InputStream is;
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
            // Cached slots are reused only for plain loads with the same name b and the same a.
            // Palette-swapped loads always take a fresh slot because their pixels differ from the
            // cached copy.
            if (uid == 0 && !customPal) {
                for (i = 1; i < imageCount && (imageNames[i] == null ||
                        !imageNames[i].equals(b) ||
                        defenseTable[i] != a); i++) {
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
            data = extractEntry(a, b);
            if (uid > 0 && uid <= 12) {
                int b2 = 0;
                for (int j = 0; j < data.length - 4; j++) {
                    byte[] bytea = new byte[4];
                    bytea[0] = data[j + 0];
                    bytea[1] = data[j + 1];
                    bytea[2] = data[j + 2];
                    bytea[3] = data[j + 3];

                    // The four bytes match a PNG chunk type; the byte test skips building a String
                    // unless the first byte could start the tag. Palette entries begin right after
                    // the tag, so b2 points at the first palette byte.
                    if (bytea[0] == 80 && new String(bytea).equals("PLTE")) {
                        b2 = j + 4;
                        // uid values 2 and 7 replace only 31 palette bytes; every other uid from 1
                        // to 12 replaces 52. The file is palFiles[uid - 1], so uid 1 reads the
                        // first entry.
                        if (uid != 2 && uid != 7) {
                            palLength = 52;
                        } else {
                            palLength = 31;
                        }
                        cls = ((Object) (midlet)).getClass();
                        is = cls.getResourceAsStream("/" + palFiles[uid - 1]);
                            byte[] arrBt = new byte[palLength];
                              is.read(arrBt);
                            is.close();
                            is = null;
                        for (int j1 = 0; j1 < palLength; j1++) {
                            data[b2 + j1] = arrBt[j1];
                        }
                            arrBt = null;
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
            frameDelays[i] = a;
            imageColumns[i] = 1;
            imageRows[i] = 1;
            attackTable[i] = images[i].getWidth();
            imageFrameHeight[i] = images[i].getHeight();
            defenseTable[i] = a;
            imageNames[i] = b;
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
        frameDelays[i] = 0;
        imageColumns[i] = 1;
        imageRows[i] = 1;
        attackTable[i] = images[i].getWidth();
        imageFrameHeight[i] = images[i].getHeight();
        System.gc();
        return i;
    }

    public void drawEffect(int a) {
        images[a] = null;
        frameDelays[a] = -1;
        // Clearing the flags lets loadImageBytes and loadImageResource reuse slot a.
        imageFlags[a] = 0;
        imageNames[a] = null;
        defenseTable[a] = 0;
        System.gc();
    }

    public void setImageGrid(int a, int w, int h) { //id, 프레임 너비, 프레임 높이
        if (a == -1) {
            return;
        }
        if ( (imageFlags[a]) == 0) {
            return;
        }
        int w2 = images[a].getWidth();
        int h2 = images[a].getHeight();
        // Columns and rows come from integer division, so leftover pixels are ignored. A 256x128
        // image with 32x64 frames gives 8 columns, 2 rows and 16 frames. w and h must be nonzero.
        imageColumns[a] = w2 / w;
        imageRows[a] = h2 / h;
        attackTable[a] = w;
        imageFrameHeight[a] = h;
        // Bit 2 tells the sprite code that frame indices apply to this image.
        imageFlags[a] |= 2;
    }

    public void initSprites(int a) {
        spriteCount = a;
        spriteSetCount=1;
        shortsG = new short[spriteCount];
        shortsH = new short[spriteCount];
        shortsI = new short[spriteCount];
        shortsJ = new short[spriteCount];
        shortsK = new short[spriteCount];
        shortsL = new short[spriteCount];
        shortsM = new short[spriteCount];
        bytesX = new byte[spriteCount];
        boolTable = new boolean[spriteCount];
        frameTable2=new short[spriteSetCount][32];
        frameTableB=new short[spriteSetCount][32];
        frameTableC=new short[spriteSetCount][32];
        frameTableD=new short[spriteSetCount][32];
        frameTableE=new short[spriteSetCount][32];
        frameTableF=new short[spriteSetCount][32];
        frameTableG=new short[spriteSetCount][32];
         bytesXX=new byte[spriteSetCount][32];
        boolTable2=new boolean[spriteSetCount][32];
        effectXs = new int[spriteCount];
        counterTable = new int[spriteCount];
        cellOwners = new int[spriteCount];
        blockMap = new int[spriteCount];
        effectFrames2 = new int[spriteCount];
        effectFlags = new int[spriteCount];
        effectTimers = new int[spriteCount];
        effectAlpha = new int[spriteCount];
        effectSpeed = new int[spriteCount];
        effectDamage = new int[spriteCount];
        // The loop writes spriteSetCount*32 entries into arrays of length spriteCount, so
        // spriteCount must be at least 32. frameTable2 starts as the identity mapping from slot to
        // sprite.
        for (int i = 0; i < spriteSetCount; i++) {
            for (int j = 0; j < 32; j++) {
                shortsG[i*32+j]=0;
                shortsH[i*32+j]=0;
                shortsI[i*32+j]=0;
                shortsJ[i*32+j]=0;
                shortsK[i*32+j]=0;
                shortsL[i*32+j]=0;
                shortsM[i*32+j]=0;
                bytesX[i*32+j]=0;
                boolTable[i*32+j]=false;
                frameTable2[i][j] = (short)(i*32+j);
                frameTableB[i][j] = shortsH[i*32+j];
                frameTableC[i][j]=shortsI[i*32+j];
                frameTableD[i][j]=shortsJ[i*32+j];
                frameTableE[i][j]=shortsK[i*32+j];
                frameTableF[i][j]=shortsL[i*32+j];
                frameTableG[i][j]=shortsM[i*32+j];
                 bytesXX[i][j]=bytesX[i*32+j];
                boolTable2[i][j]=boolTable[i*32+j];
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
        // top. A sprite whose cellOwners value is outside 0 to 2 is never drawn.
        for (int style = 0; style < 3; style++) {
            //레이어 0부터 2까지 순서대로 모은다
            for (int i2 = 0; i2 < spriteCount; i2++) {
                if (cellOwners[i2] == style) {
                    // A nonzero effectDamage marks the slot as in use, and bit 2 is required for
                    // drawing. While demoFlag is 1, only sprites that also carry bit 0x1000 are
                    // drawn.
                    if (effectDamage[i2] != 0 &&
                            (effectDamage[i2] & 2) != 0 &&
                            (demoFlag != 1 || (effectDamage[i2] & 0x1000) != 0)) {
                        int anchorX = effectFlags[i2];
                        int anchorY = effectTimers[i2];
                        // Flipping mirrors the anchor as well, so the anchor keeps the same visual
                        // point. An anchor of 30% becomes 70% of the frame.
                        if ( (effectDamage[i2] & 4) != 0) {
                            anchorX = 100 - anchorX;
                            if ( (effectDamage[i2] & 8) != 0) {
                                anchorY = 100 - anchorY;
                                bytesX[i2] = 3;
                            } else {
                                bytesX[i2] = 1;
                            }
                        } else if ( (effectDamage[i2] & 8) != 0) {
                            anchorY = 100 - anchorY;
                            bytesX[i2] = 2;
                        } else {
                            bytesX[i2] = 0;
                        }

                        // The rotation bits are tested after the flips and override them; bit 32
                        // is tested last and wins over bit 16.
                        if ( (effectDamage[i2] & 16) != 0) {
                            bytesX[i2] = 5;
                        }
                        if ( (effectDamage[i2] & 32) != 0) {
                            bytesX[i2] = 4;
                        }
                        boolTable[i2] = true;
                        int drawX = 0, drawY = 0;
                        // The scaled mapping gives drawY = 240 - y*3/4. With y = 100 that is 165,
                        // and blockMap 200 with animIndex2 40 gives drawX 120. Only the position
                        // is scaled, not the image.
                        if ( (effectDamage[i2] & 0x2000) != 0) {
                            //3/4 축소 좌표로 변환
                            drawX = (blockMap[i2] - animIndex2) * 3 / 4;
                            drawY = 168 - effectFrames2[i2] * 3 / 4;
                            drawY += 72;
                        } else {
                            drawX = blockMap[i2];
                            drawY = effectFrames2[i2];
                        }
                        // The anchor percentage pulls the frame back by part of its size. A
                        // 40-pixel-wide frame at x 100 with anchor 50 draws from x 80.
                        int xx3 = drawX - effectAlpha[i2] * anchorX / 100;
                        int y = drawY - effectSpeed[i2] * anchorY / 100;

                            shortsH[i2]=(short)xx3;
                            shortsI[i2]=(short)y;

                            // Only 32 draw slots exist. A 33rd visible sprite wraps to slot 0 and
                            // replaces the first one collected.
                            frameTable2[0][count%32]  = (short)i2;
                            frameTableB[0][count%32]=shortsH[i2];
                            frameTableC[0][count%32]=shortsI[i2];
                            frameTableD[0][count%32]=shortsJ[i2];
                            frameTableE[0][count%32]=shortsK[i2];
                            frameTableF[0][count%32]=shortsL[i2];
                            frameTableG[0][count%32]=shortsM[i2];
                            bytesXX[0][count%32]=bytesX[i2];
                            boolTable2[0][count%32]=boolTable[i2];
                            drawOrderFlags[count%32]=1;
                            count++;


                    } else {
                        boolTable[i2] = false;
                    }
                }
            }
        }

        try {
            for (int i0 = 0; i0 < 32; i0++) {
                if (drawOrderFlags[i0%32] != 0) {
                    drawSpriteFrame(g, i0%32);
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
                short shortA = 0, shortB = 0, shortC = 0, shortD = 0, shortE = 0,
                        shortF = 0;
                byte byteA = 0;
                // Snapshot values are the screen x and y, then the source x, y, width and height
                // inside the image.
                shortA = this.frameTableB[i][index];
                shortB = this.frameTableC[i][index];
                shortC = this.frameTableD[i][index];
                shortD = this.frameTableE[i][index];
                shortE = this.frameTableF[i][index];
                shortF = this.frameTableG[i][index];
                byteA = this.bytesXX[i][index];
                if (boolTable2[i][index] &&
                    images[this.shortsG[frameTable2[i][index]]] != null) {

                    // bytesXX selects the MIDP Sprite transform: 0 none, 1 mirror (horizontal
                    // flip), 2 mirror plus 180 degrees (vertical flip), 3 180 degrees, 4 rotate
                    // 270, 5 rotate 90.
                    if (bytesXX[i][index] == 0) {
                        g.drawRegion(images[this.shortsG[frameTable2[i][index]]],
                                         shortC, shortD,
                                         shortE, shortF,
                                         0,
                                         shortA, shortB,
                                         Graphics.TOP | Graphics.LEFT);
                    } else if (bytesXX[i][index] == 1) {

                        g.drawRegion(images[this.shortsG[frameTable2[i][index]]],
                                         shortC, shortD,
                                         shortE, shortF,
                                         2,
                                         shortA, shortB,
                                         Graphics.TOP | Graphics.LEFT);
                    } else if (bytesXX[i][index] == 2) {
                        g.drawRegion(images[this.shortsG[frameTable2[i][index]]],
                                         shortC, shortD,
                                         shortE, shortF,
                                         1,
                                         shortA, shortB,
                                         Graphics.TOP | Graphics.LEFT);
                    } else if (bytesXX[i][index] == 3) {

                        g.drawRegion(images[this.shortsG[frameTable2[i][index]]],
                                         shortC, shortD,
                                         shortE, shortF,
                                         3,
                                         shortA, shortB,
                                         Graphics.TOP | Graphics.LEFT);
                    }
                    else if (bytesXX[i][index] == 4) {

                        g.drawRegion(images[this.shortsG[frameTable2[i][index]]],
                                         shortC, shortD,
                                         shortE, shortF,
                                         6,
                                         shortA, shortB,
                                         Graphics.TOP | Graphics.LEFT);
                    }
                    else if (bytesXX[i][index] == 5) {

                        g.drawRegion(images[this.shortsG[frameTable2[i][index]]],
                                         shortC, shortD,
                                         shortE, shortF,
                                         5,
                                         shortA, shortB,
                                         Graphics.TOP | Graphics.LEFT);
                    }

                }
            }
        } catch (Throwable t) {

        }
    }

    public int addSprite(int a) { //a=imageId 리턴값->id를 돌려준다
        int index = 0;
        try {
            if (a == -1) {
                return -1;
            }
            // Takes the first slot whose effectDamage is 0. Setting bits 1 and 2 marks the slot as
            // used and visible.
            for (index = 0; index < spriteCount && (effectDamage[index]) != 0; index++) {
                ;
            }
            if (index == spriteCount) {
                while (true) {
                }
            }
            effectXs[index] = a;
            counterTable[index] = 0;
            // New sprites start on layer 0, at frame 0, anchored at the centre (50, 50), and with
            // a screen position of -100, -100 that drawSprites overwrites before drawing.
            cellOwners[index] = 0;
            (effectDamage[index]) |= 3;
            effectAlpha[index] = attackTable[a];
            effectSpeed[index] = imageFrameHeight[a];
            effectFlags[index] = 50;
            effectTimers[index] = 50;
            if ( (imageFlags[a] & 2) == 0) {
                shortsG[index] = (short) a;
                shortsJ[index] = 0;
                shortsK[index] = 0;
                shortsL[index] = (short) attackTable[a];
                shortsM[index] = (short) imageFrameHeight[a];
            } else {
                shortsG[index] = (short) a;
                shortsJ[index] = (short) (attackTable[a] * (counterTable[index] % imageColumns[a]));
                shortsK[index] = (short) (imageFrameHeight[a] * (counterTable[index] / imageColumns[a]));
                shortsL[index] = (short) attackTable[a];
                shortsM[index] = (short) imageFrameHeight[a];
            }
            boolTable[index] = false;
            shortsH[index] = -100;
            shortsI[index] = -100;
            return index;
        } catch (Throwable t) {

        }
        return index;
    }

    public void drawSprite(int a) {
        if (a < 0) {
            return;
        }
        // Clearing effectDamage frees the slot for addSprite. The source rectangle falls back to
        // image 0's size.
        effectDamage[a] = 0;
        shortsG[a] = 0;
        shortsJ[a] = 0;
        shortsK[a] = 0;
        shortsL[a] = (short) attackTable[0];
        shortsM[a] = (short) imageFrameHeight[0];
        boolTable[a] = false;
        System.gc();
    }

    public void setSpritePosition(int a, int b, int c) {
        if (a < 0) {
            return;
        }
        blockMap[a] = b;
        effectFrames2[a] = c;
    }

    public void setSpriteScale(int a, int x, int y) { //기준점 비율(%)
        if (a < 0) {
            return;
        }
        effectFlags[a] = x;
        effectTimers[a] = y;
    }

    public void setSpriteFlags(int a, int flags) {
        if (a < 0) {
            return;
        }
        (effectDamage[a]) |= flags;
    }

    public void clearSpriteFlags(int a, int flags) {
        if (a < 0) {
            return;
        }
        (effectDamage[a]) &= ~flags;
    }

    public void setSpriteSource(int a, int b, int c) {
        if (a < 0) {
            return;
        }
        effectXs[a] = b;
        counterTable[a] = c;
        effectAlpha[a] = attackTable[b];
        effectSpeed[a] = imageFrameHeight[b];
        if ( (imageFlags[b] & 2) == 0) {
            shortsG[a] = (short) b;
            shortsJ[a] = 0;
            shortsK[a] = 0;
            shortsL[a] = (short) attackTable[b];
            shortsM[a] = (short) imageFrameHeight[b];
        } else {
            shortsG[a] = (short) b;
            shortsJ[a] = (short) (attackTable[b] * (counterTable[a] % imageColumns[b]));
            shortsK[a] = (short) (imageFrameHeight[b] * (counterTable[a] / imageColumns[b]));
            shortsL[a] = (short) attackTable[b];
            shortsM[a] = (short) imageFrameHeight[b];
        }
    }

    public void setSpriteFrameIndex(int a, int b) {
        if (a < 0) {
            return;
        }
        int c = effectXs[a];
        if ( (imageFlags[c] & 2) == 0) {
            return;
        }
        // The request is ignored when it names the current frame, when it is past the last frame,
        // or when the image was never split into a grid.
        if (counterTable[a] == b) {
            return;
        }
        if (b >= imageColumns[c] * imageRows[c]) {
            return;
        }
        counterTable[a] = b;
        effectAlpha[a] = attackTable[c];
        effectSpeed[a] = imageFrameHeight[c];
        shortsG[a] = (short) c;
        // Frames are numbered row by row. With 8 columns of 32x64 frames, frame 10 starts at
        // source (64, 64).
        shortsJ[a] = (short) (attackTable[c] * (counterTable[a] % imageColumns[c]));
        shortsK[a] = (short) (imageFrameHeight[c] * (counterTable[a] / imageColumns[c]));
        shortsL[a] = (short) attackTable[c];
        shortsM[a] = (short) imageFrameHeight[c];
    }

    private void setSpriteRect(int a, int b, int c, int w, int d) { //a:스프라이트 배열의 인덱스->id , 이미지의 좌표를 바로 삽입한다.
        if (a < 0) {
            return;
        }
        int e = effectXs[a];
        // -1 marks a free source rectangle. Any later valid frame index differs from it, so
        // setSpriteFrameIndex recomputes the source.
        counterTable[a] = -1;
        effectAlpha[a] = w;
        effectSpeed[a] = d;
        shortsG[a] = (short) e;
        shortsJ[a] = (short) b;
        shortsK[a] = (short) c;
        shortsL[a] = (short) w;
        shortsM[a] = (short) d;
    }
    public void initTexts(int count) {
        blinkTimer = count;
        labelTable = new String[count];
        cornerCoords = new int[count];
        hitFlags = new int[count];
        animFrames = new int[count];
        stateTimers = new int[count];
        blockStun = 0;
        setTextLayout(32, 0, 8);
    }

    public void setTextLayout(int a, int b, int c) {
    }

    public void addTextWithShadow(int a, int b, int c, int d, String str, int f) {
        // The shadow is added first because texts draw in insertion order, so the main text lands
        // on top of it.
        addText(a + 1, b + 1, d, str, f);
        addText(a, b, c, str, f);
    }

    public void addText(int a, int b, int c, String str, int f) {
        // At most blinkTimer - 1 entries are kept, and further texts are dropped.
        if (blockStun < blinkTimer - 1) {
            labelTable[blockStun] = str;
            cornerCoords[blockStun] = a;
            hitFlags[blockStun] = b;
            animFrames[blockStun] = f;
            stateTimers[blockStun] = c;
            blockStun++; //index와 1씩 차이남
        }
    }

    private void clearTexts() {
        try {
            if (labelTable != null) {
                for (int i = 0; i < blinkTimer; i++) {
                    labelTable[i] = null;
                    cornerCoords[i] = 0;
                    hitFlags[i] = 0;
                    animFrames[i] = 0;
                    stateTimers[i] = 0;
                }
            }
            if (boxXs != null) {
                for (int j = 0; j < bestRank; j++) {
                    boxXs[j] = 0;
                    boxYs[j] = 0;
                    boxWidths[j] = 0;
                    boxHeights[j] = 0;
                    boxColors[j] = 0;
                }
            }
            blockStun = 0;
            boxCount = 0;
        } catch (Exception e) {
        }
    }

    private void drawTexts(Graphics g) {
        try {
            if (g == null || stateTimers == null) {
                return;
            }
            int k = 0;
            Font currentFont = font;
            g.setFont(font);
            for (int i = 0; i < blockStun; i++) {
                int xx3 = 0;
                g.setColor(stateTimers[i]);
                int x = cornerCoords[i];
                int y = hitFlags[i];
                // The low byte of each entry selects the layout mode. Bit 8 decides whether 0 or 1
                // is passed on to measureText and drawText.
                int mode = (animFrames[i] & 255);
                if ( ( (animFrames[i] >> 8) & 1) != 0) {
                    xx3 = 0;
                } else {
                    xx3 = 1;
                }
                if (mode == 0x02) {
                    //X 표시를 4픽셀 두께로 그린다
                    x -= 13;
                    for(int xcop=0;xcop<4;xcop++){
                        g.drawLine(x, y - 15, x + 26 - 4,
                                       y + 15); // 좌상->우하
                        g.drawLine(x, y + 15, x + 26 - 4, y - 15); // 좌하->우상
                        x++;
                    }
                } else {
                    // Mode 3 uses the bold font but is then treated as mode 0, so it is neither
                    // centred nor given its own anchor.
                    if (mode == 0x03) {
                        g.setFont(Font.getFont(0,
                                                   Font.STYLE_BOLD,
                                                   Font.SIZE_SMALL));
                        mode = 0;
                    }
                    if (mode == 0x04) {
                        g.setFont(Font.getFont(0,
                                                   Font.STYLE_BOLD,
                                                   Font.SIZE_SMALL));
                    }
                    // Modes 1, 2 and 4 centre the text across the screen, and the given x becomes
                    // an offset from that centred position.
                    if (mode != 0 && mode < 0x05) {
                        x += (screenWidth - measureText(labelTable[i], 0,
                                labelTable[i].length(), xx3)) / 2;
                    }
                    int y2 = y;
                    int anchor;
                    // Modes 5, 9 and the default raise y by 14 pixels. Mode 10 keeps y and centres
                    // on the screen, ignoring x.
                    if (mode == 0x05) {
                        y2 = y - 14;
                        anchor = Graphics.TOP | Graphics.RIGHT;
                    } else {
                        if (mode == 0x09) {
                            y2 = y - 14;
                            anchor = Graphics.TOP | Graphics.HCENTER;
                        } else {
                            if (mode == 0x0A) {
                                x = screenWidth / 2;
                                anchor = Graphics.TOP | Graphics.HCENTER;
                            } else {
                                y2 = y - 14;
                                anchor = Graphics.TOP | Graphics.LEFT;
                            }
                        }
                    }
                    if (labelTable[i] != null) {
                        drawText(g, labelTable[i], x, y2, anchor,
                                 stateTimers[i], xx3);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }




















    public void initBoxes(int count) {
        bestRank = count;
        boxXs = new int[count];
        boxYs = new int[count];
        boxWidths = new int[count];
        boxHeights = new int[count];
        boxColors = new int[count];
        boxCount = 0;
    }

    public void addBox(int boxA,int box2,int boxBl,int box1,int box3) {
        // There is no bound check, so at most bestRank boxes may be added between calls to
        // clearTexts.
        boxXs[boxCount]=boxA;
        boxYs[boxCount]=box2;
        boxWidths[boxCount]=boxBl;
        boxHeights[boxCount]=box1;
        boxColors[boxCount]=box3;
        boxCount++;
    }

/**
 * 검은 사각형으로 화면을 덮거나 걷어내는 와이프를 시작한다
 */
    public void startWipe(int a, int b) {
        beatCount = a;
        selectIndex = b;
        beatHeight = 0;
    }

    private void drawWipe(Graphics g) {
        if (beatCount == 0) {
            return;
        }
        g.setColor(0); //검정
        // Mode 1 shrinks the black area toward the right edge and switches itself off when done.
        // Other modes grow it from the left and stay at -1, fully covered. At 20 pixels per frame,
        // a 240-pixel-wide screen takes 12 frames.
        if (beatCount == 1) {
            beatHeight += selectIndex;
            if (beatHeight >= screenWidth) {
                beatCount = 0;
                return;
            } else {
                g.fillRect(beatHeight,0,screenWidth -beatHeight,screenHeight);
            }
        } else {
            beatHeight += selectIndex;
            if (beatHeight >= screenWidth) {
                beatHeight = screenWidth;
                beatCount = -1;
            }
            g.fillRect(0,0,beatHeight,screenHeight);
        }
    }




    private byte[] loadDataFile(String str) {
        byte[] raw = new byte[12];
        byte[] t4 = null;
        int i = 0;

        byte[] data = null;
        try {
            data = readResource(str);

            int len = data.length;
            // The 12-byte header holds little-endian ints: bgOffset at byte 4 and entryCount at
            // byte 8. Bytes 01 02 00 00 read as 513.
            for (int i2 = 0; i2 < 12; i2++) {
                raw[i2] = data[i2];
            }
            bgOffset = (int) ( ( (raw[7] & 255) << 24) |
                              ( (raw[6] & 255) <<
                               16) |
                              ( (raw[5] & 255) <<
                               8) | (raw[4] & 255));
            entryCount = (int) ( ( (raw[11] & 255) << 24) |
                           ( (raw[10] & 255) <<
                            16) |
                           ( (raw[9] & 255) <<
                            8) | (raw[8] & 255));
            // entryCount 4-byte little-endian entries follow directly after the header at offset
            // 12.
            t4 = new byte[entryCount * 4];
            for (int i4 = 0; i4 < entryCount * 4; i4++) {
                t4[i4] = data[12 + i4];
            }
            beatTotal = 0;
        } catch (Exception ex) {
            return null;
        }
        entryTable = new int[entryCount];
        for (int i3 = 0; i3 < entryCount; i3++) {
            entryTable[i3] = (int) ( ( (t4[i3 * 4 + 3] & 255) << 24) |
                               ( (t4[i3 * 4 + 2] & 255) <<
                                16) |
                               ( (t4[i3 * 4 + 1] & 255) <<
                                8) | (t4[i3 * 4] & 255));
        }
        t4 = null;
        System.gc();
        return data;
    }
}
