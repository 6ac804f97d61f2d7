import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: score panel, language menu, splash screen and bitmap font rendering.
 */
public class GameCanvas extends Canvas implements Runnable {
	Graphics                g;
	FrameAnimator[][][]     animations           = new FrameAnimator[2][][];
	FrameAnimator[][]       frameSprites;
	FrameAnimator[]         attackFrameRow;
	FrameAnimator[][]       animFrames2;
	byte[][]                spriteData;
	int cameraMode;
	int crashFlag;
	int screenWidth;
	int screenHeight;
	NewFighter            midlet;               // MIDlet de origem
	boolean                 awaitingOption       = false;
	boolean                 hasHelpText          = false; // exibe os textos das teclas soft
	int                     dialogCounter        = 0;
	String messages[] = null;
	int                     spriteIdsA[];        // IDs de sprite dos lutadores
	int                     spriteIdsB[];
	int                     bonusIds[]           = null;
	String[]                bannerText           = {"", ""}; // textos das teclas soft
	byte[]                  configRecord         = null;
	Font                    font;
	int                     animOffset;          // instante de início do splash
	int fontWidth;  // deslocamento vertical dos itens do menu
	int beatTotal      = 0;
	int checkpoint;                            // ID de sprite temporário
	int replayTotal;
	int prevHitType;
	int comboLevel;
	int                 damageTable[];
	int                 glyphWidth[];
	Image                    spriteImages[];              // imagens das fontes: [fontIdx*3 + paleta]
	byte                     tileData[][];                // [fontIdx][0-255]=mapa de caracteres, [256+]=glifos (6 bytes cada)
	int                      tickCount         = 0;
	int                 scrollY = 0;
	int                     phase           = 0;        // qual tela exibir

	int                     counter             = 0;
	int                     timer              = 0;
	int                     index          = 0;
	int                     lastKey          = 0;
	int                     bonus          = 0;        // item selecionado no menu
	Image                     spriteSheet;             // cursor do menu (/1.png)
	Image                     backgroundImage;             // logo do splash (/capcom.png)
	
	byte fontData[] = new byte[48]; // 48 bytes para scores: 12 scores × 4 bytes

	String currentTitle   = "";
	String currentSubtitle = "";
	FighterState fighter;

	int cursorFrame;  // página do painel de pontuações (0-5)

	boolean errorFlag = false;

	/**
	 * Row 0 lists the large font colours and row 1 the small font colours, in the palette order of
	 * spriteImages.
	 */
	int[][]                 palette           = { { 0xFFFFFF, 0xFF0000, 0xCF6110 },
									   { 0xFFFFFF, 0x000000, 0xFF6020, 0xFF0000, 0xFFFF00, 0x808080, 0xF98C3D, 0xE0A040, 0x0044AA } };

	public void paintSelectPanel() {
		
		addTextWithShadow(0, 24 * screenWidth / 240, 0xFFFFFF, 0x808080, messages[287], 10);
		
		// Layout is scaled from a 240-pixel reference, so a height of 320 gives rows 72 apart.
		int rowH = 54 * screenHeight / 240;  // Espaçamento padrão entre linhas
		
		// Even pages add the four sprites and advance at once, so the next call lands on the odd
		// page. The odd page draws names and scores and handles keys.
		switch (cursorFrame) {
			// Page 1: sprites of the first four fighters
			case 0: {
				comboLevel  = 0;
				prevHitType   = 0;
				replayTotal = 0;
				checkpoint = 0;

				int arrowX = 215 * screenWidth / 240;  // posição X dos sprites
				int baseY = 47 * screenHeight / 240;  // posição Y inicial

				checkpoint = addSprite(spriteIdsA[1]);
				setSpritePosition(checkpoint, arrowX, baseY + rowH * 0);

				replayTotal = addSprite(spriteIdsA[5]);
				setSpritePosition(replayTotal, arrowX, baseY + rowH * 1);

				prevHitType = addSprite(spriteIdsA[6]);
				setSpritePosition(prevHitType, arrowX, baseY + rowH * 2);

				comboLevel = addSprite(spriteIdsA[4]);
				setSpritePosition(comboLevel, arrowX, baseY + rowH * 3);

				cursorFrame++;
				break;
			}
			
			case 1: {
				// Page 1: names and scores (scores are big-endian ints in fontData)
				
				setTextLayout(32, 0, 8);
				
				int leftX = 16 * screenWidth / 240;     // X para nomes
				int rightX = 180 * screenWidth / 240;    // X para pontuações
				int startY = 55 * screenHeight / 240;
				int s;
				// RYU
				addText(leftX, startY + rowH * 0, 0xFF0000, "RYU", 0);
				// Scores are 4-byte big-endian ints. The & 255 stops Java's signed bytes from
				// sign-extending into the higher bytes, so bytes 00 00 01 2C give 300. The slots
				// are not in display order: RYU 0, E.HONDA 4, BLANKA 8, GUILE 12, KEN 16, CHUN LI
				// 20, ZANGIEF 24, DHALSIM 28, M.BISON 32, SAGAT 36, BALROG 40, VEGA 44.
				s = (fontData[0]&255)<<24 | (fontData[1]&255)<<16 | (fontData[2]&255)<<8 | (fontData[3]&255);
				addText(rightX, startY + rowH * 0, 0xFFFFFF, s + "", 5);
				// KEN
				addText(leftX, startY + rowH * 1, 0xFF0000, "KEN", 0);
				s = (fontData[16]&255)<<24 | (fontData[17]&255)<<16 | (fontData[18]&255)<<8 | (fontData[19]&255);
				addText(rightX, startY + rowH * 1, 0xFFFFFF, s + "", 5);
				// CHUN LI
				addText(leftX, startY + rowH * 2, 0xFF0000, "CHUN LI", 0);
				s = (fontData[20]&255)<<24 | (fontData[21]&255)<<16 | (fontData[22]&255)<<8 | (fontData[23]&255);
				addText(rightX, startY + rowH * 2, 0xFFFFFF, s + "", 5);
				// GUILE
				addText(leftX, startY + rowH * 3, 0xFF0000, "GUILE", 0);
				s = (fontData[12]&255)<<24 | (fontData[13]&255)<<16 | (fontData[14]&255)<<8 | (fontData[15]&255);
				addText(rightX, startY + rowH * 3, 0xFFFFFF, s + "", 5);

				// Leave the panel
				if (isJustPressed(131072)!=0) {
					cursorFrame = 0;
					crashFlag = 1;
					drawSprite(checkpoint);
					drawSprite(replayTotal);
					drawSprite(prevHitType);
					drawSprite(comboLevel);
					setSpriteScale(spriteIdsB[0], 0, 0);
					setSpritePosition(spriteIdsB[0], 0, 0);
					setSpriteFlags(spriteIdsB[0], 2);
					clearSpriteFlags(bonusIds[0], 2);
					drawSprite(bonusIds[0]);
					bonusIds = null;

					if (!currentTitle.equals("")) {
						((Displayable)this).setCommandListener(null);
						currentTitle = messages[0];
						currentSubtitle = "";
						awaitingOption = true;
						setOptionTexts(currentTitle, currentSubtitle);
					}
				} else if (isJustPressed(262144)!=0) {
					// Next page
					cursorFrame++;
					// The four ids go to drawSprite before the page changes; the next even page
					// overwrites the fields with new ids.
					drawSprite(checkpoint);
					drawSprite(replayTotal);
					drawSprite(prevHitType);
					drawSprite(comboLevel);
				}
				break;
			}
			
			case 2: {
				// Page 2: sprites of the next four fighters
				comboLevel  = 0;
				prevHitType   = 0;
				replayTotal = 0;
				checkpoint = 0;

				int arrowX = 215 * screenWidth / 240;
				int baseY = 47 * screenHeight / 240;

				checkpoint = addSprite(spriteIdsA[8]);
				setSpritePosition(checkpoint, arrowX, baseY + rowH * 0);
				replayTotal = addSprite(spriteIdsA[3]);
				setSpritePosition(replayTotal, arrowX, baseY + rowH * 1);
				prevHitType = addSprite(spriteIdsA[2]);
				setSpritePosition(prevHitType, arrowX, baseY + rowH * 2);
				comboLevel = addSprite(spriteIdsA[7]);
				setSpritePosition(comboLevel, arrowX, baseY + rowH * 3);

				cursorFrame++;
				break;
			}

			case 3: {
				// Page 2: names and scores
				
				setTextLayout(32, 0, 8);
				
				int leftX = 16 * screenWidth / 240;
				int rightX = 180 * screenWidth / 240;
				int startY = 55 * screenHeight / 240;
				int s;
				// DHALSIM
				addText(leftX, startY + rowH * 0, 0xFF0000, "DHALSIM", 0);
				s = (fontData[28]&255)<<24 | (fontData[29]&255)<<16 | (fontData[30]&255)<<8 | (fontData[31]&255);
				addText(rightX, startY + rowH * 0, 0xFFFFFF, s + "", 5);
				// BLANKA
				addText(leftX, startY + rowH * 1, 0xFF0000, "BLANKA", 0);
				s = (fontData[8]&255)<<24 | (fontData[9]&255)<<16 | (fontData[10]&255)<<8 | (fontData[11]&255);
				addText(rightX, startY + rowH * 1, 0xFFFFFF, s + "", 5);
				// E.HONDA
				addText(leftX, startY + rowH * 2, 0xFF0000, "E.HONDA", 0);
				s = (fontData[4]&255)<<24 | (fontData[5]&255)<<16 | (fontData[6]&255)<<8 | (fontData[7]&255);
				addText(rightX, startY + rowH * 2, 0xFFFFFF, s + "", 5);
				// ZANGIEF
				addText(leftX, startY + rowH * 3, 0xFF0000, "ZANGIEF", 0);
				s = (fontData[24]&255)<<24 | (fontData[25]&255)<<16 | (fontData[26]&255)<<8 | (fontData[27]&255);
				addText(rightX, startY + rowH * 3, 0xFFFFFF, s + "", 5);

				if (isJustPressed(262144)!=0) {
					cursorFrame++;
					drawSprite(checkpoint);
					drawSprite(replayTotal);
					drawSprite(prevHitType);
					drawSprite(comboLevel);
				} else if (isJustPressed(131072)!=0) {
					// Back to cursorFrame=0
					cursorFrame = 0;
					crashFlag = 1;
					drawSprite(checkpoint);
					drawSprite(replayTotal);
					drawSprite(prevHitType);
					drawSprite(comboLevel);
					setSpriteScale(spriteIdsB[0], 0, 0);
					setSpritePosition(spriteIdsB[0], 0, 0);
					setSpriteFlags(spriteIdsB[0], 2);
					clearSpriteFlags(bonusIds[0], 2);
					drawSprite(bonusIds[0]);
					bonusIds = null;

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

				int arrowX = 215 * screenWidth / 240;
				int baseY = 47 * screenHeight / 240;

				checkpoint = addSprite(spriteIdsA[11]);
				setSpritePosition(checkpoint, arrowX, baseY + rowH * 0);
				replayTotal = addSprite(spriteIdsA[12]);
				setSpritePosition(replayTotal, arrowX, baseY + rowH * 1);
				prevHitType = addSprite(spriteIdsA[10]);
				setSpritePosition(prevHitType, arrowX, baseY + rowH * 2);
				comboLevel = addSprite(spriteIdsA[9]);
				setSpritePosition(comboLevel, arrowX, baseY + rowH * 3);

				cursorFrame++;
				break;
			}
			
			case 5: {
				// Page 3: boss names and scores
				
				setTextLayout(32, 0, 8);
				
				int leftX = 16 * screenWidth / 240;
				int rightX = 180 * screenWidth / 240;
				int startY = 55 * screenHeight / 240;
				int s;
				// BALROG
				addText(leftX, startY + rowH * 0, 0xFF0000, "BALROG", 0);
				s = (fontData[40]&255)<<24 | (fontData[41]&255)<<16 | (fontData[42]&255)<<8 | (fontData[43]&255);
				addText(rightX, startY + rowH * 0, 0xFFFFFF, s + "", 5);
				// VEGA
				addText(leftX, startY + rowH * 1, 0xFF0000, "VEGA", 0);
				s = (fontData[44]&255)<<24 | (fontData[45]&255)<<16 | (fontData[46]&255)<<8 | (fontData[47]&255);
				addText(rightX, startY + rowH * 1, 0xFFFFFF, s + "", 5);
				// SAGAT
				addText(leftX, startY + rowH * 2, 0xFF0000, "SAGAT", 0);
				s = (fontData[36]&255)<<24 | (fontData[37]&255)<<16 | (fontData[38]&255)<<8 | (fontData[39]&255);
				addText(rightX, startY + rowH * 2, 0xFFFFFF, s + "", 5);
				// M.BISON
				addText(leftX, startY + rowH * 3, 0xFF0000, "M.BISON", 0);
				s = (fontData[32]&255)<<24 | (fontData[33]&255)<<16 | (fontData[34]&255)<<8 | (fontData[35]&255);
				addText(rightX, startY + rowH * 3, 0xFFFFFF, s + "", 5);

				if (isJustPressed(262144)!=0) {
					// Wrapping to 0 makes the next call add the first page's sprites again.
					cursorFrame = 0;  // Wrap to start
					drawSprite(checkpoint);
					drawSprite(replayTotal);
					drawSprite(prevHitType);
					drawSprite(comboLevel);
				} else if (isJustPressed(131072)!=0) {
					// Back to cursorFrame=0
					cursorFrame = 0;
					crashFlag = 1;
					drawSprite(checkpoint);
					drawSprite(replayTotal);
					drawSprite(prevHitType);
					drawSprite(comboLevel);
					setSpriteScale(spriteIdsB[0], 0, 0);
					setSpritePosition(spriteIdsB[0], 0, 0);
					setSpriteFlags(spriteIdsB[0], 2);
					clearSpriteFlags(bonusIds[0], 2);
					drawSprite(bonusIds[0]);
					bonusIds = null;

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

	public void paintMenu(Graphics g) {
		int base;
		
		// Phase 0 only prepares state and draws nothing that frame. With timer 1 the menu is
		// skipped and the config record is written straight away.
		if (phase == 0) {
			// Initialization phase
			if (spriteSheet == null) {
				try { spriteSheet = Image.createImage("/1.png"); } catch (Exception e) { }
			}
			bonus = 0;
			font = Font.getFont(0, 0, 8);
			fontWidth = 0;
			if (timer == 1) {
				loadConfigRecord(5, 0, configRecord, 0);
				phase = 0;
				cameraMode = 998;
				return;
			}
			phase = 1;
			return;
		}
		
		// Menu rendering
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xFF0000);
		base = 24;
		
		// Menu items with bracket around first
		String item0 = "[ " + messages[298] + " ]";
		drawText(g, item0, 120, 45, 0x10 | 1, 0xFF0000, 0);
		
		// The cursor y, 75 + 24*bonus, lines up with these five rows at 76 + 24*k, so bonus
		// indexes messages 299-303.
		String item1 = messages[299];
		drawText(g, item1, 120, 76 + fontWidth, 0x10 | 1, 0xFFFFFF, 0);
		
		String item2 = messages[300];
		drawText(g, item2, 120, 76 + base * 1 + fontWidth, 0x10 | 1, 0xFFFFFF, 0);
		
		String item3 = messages[301];
		drawText(g, item3, 120, 76 + base * 2 + fontWidth, 0x10 | 1, 0xFFFFFF, 0);
		
		String item4 = messages[302];
		drawText(g, item4, 120, 76 + base * 3 + fontWidth, 0x10 | 1, 0xFFFFFF, 0);
		
		String item5 = messages[303];
		drawText(g, item5, 120, 76 + base * 4 + fontWidth, 0x10 | 1, 0xFFFFFF, 0);
		
		// Cursor next to the selected item
		g.drawImage(spriteSheet, 40, 75 + base * bonus, 0x10 | 4);
		
		// Soft key labels at the bottom
		if (hasHelpText) {
			if (bannerText[0] != null && tileData != null) {
				drawText(g, bannerText[0], 4, screenHeight - 1, 0x20 | 4, 0xFFFFFF, 1);
			}
			if (bannerText[1] != null && tileData != null) {
				drawText(g, bannerText[1], screenWidth, screenHeight - 1, 0x20 | 8, 0xFFFFFF, 1);
			}
		}
		
		// Input handling
		if (isJustPressed(4100) != 0) {
			// bonus wraps within 0-4, so it always fits the byte stored in configRecord[0].
			bonus--;
			if (bonus == -1) bonus = 4;
			// The old strings are released before loadStrings runs, so both sets never have to be
			// held at once.
			messages = null;
			System.gc();
			configRecord[0] = (byte)bonus;
			loadStrings();
		}
		
		if (isJustPressed(33024) != 0) {
			bonus++;
			if (bonus == 5) bonus = 0;
			messages = null;
			System.gc();
			configRecord[0] = (byte)bonus;
			loadStrings();
		}
		
		// Confirming stores the choice, reloads the strings, saves the record and leaves through
		// cameraMode 998.
		if (isJustPressed(65568) != 0) {
			messages = null;
			System.gc();
			configRecord[0] = (byte)bonus;
			loadStrings();
			loadConfigRecord(5, 0, configRecord, 0);
			phase = 0;
			cameraMode = 998;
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
			animOffset = (int) System.currentTimeMillis();
			phase = 1;
		} else if (phase == 1) {
			{
				int cx = screenWidth/2;
				int cy = screenHeight/2;
				g.drawImage(backgroundImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
			}
			// An animOffset of 0 is read as not started, and the timer restarts.
			if (animOffset == 0) {
				phase = 0;
			} else {
				// Only the low 16 bits of the difference are kept. Int wraparound of the truncated
				// clock then cancels out, and the result stays correct while less than 65536 ms
				// have passed.
				int elapsed = ((int) System.currentTimeMillis() - animOffset) & 0xFFFF;
				if (elapsed > 2000) {
					errorFlag = true;
					dialogCounter = 0;
					phase = 0;
					// After 2 s the logo is dropped and cameraMode 999 moves on.
					cameraMode = 999;
					backgroundImage = null;
					System.gc();
				}
			}
		}
	}

	/**
	 * read may return fewer bytes than asked, so it loops. At end of stream or on an exception it
	 * stops, leaving the rest of b as zeros.
	 */
	private static void readFully(InputStream in, byte[] b, int off, int len) {
		try { int n; while (len > 0 && (n = in.read(b, off, len)) >= 0) { off += n; len -= n; } } catch (Exception e) { }
	}

	/**
	 * The array is always i bytes, whatever the resource size. Any failure, including a missing
	 * resource (getResourceAsStream gives null), returns null.
	 */
	public byte[] loadResource(String s, int i) {
        byte data[];
        try {
            data = new byte[i];
            InputStream inputStream = ((Object) midlet).getClass()
				.getResourceAsStream(s);
            readFully(inputStream, data, 0, i);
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
            this.spriteImages 	= new Image[12];
            this.tileData 		= new byte[2][];
			this.tileData[0] 	= loadResource("/lfont.bin", 640);
            this.tileData[1]	= loadResource("/nfont.bin", 652);
			this.spriteImages[0] 		= Image.createImage("/lfont.png");
            // These byte counts are the exact resource sizes, and they are also passed to
            // createImage as the PNG length.
            largeFontImage = loadResource("/lfont.png", 735);
            largeFontPalette = loadResource("/lfont.pal", 28);
            this.spriteImages[1] = loadPalettedImage(largeFontImage, largeFontPalette, 735, 0);
            this.spriteImages[2] = loadPalettedImage(largeFontImage, largeFontPalette, 735, 1);
            largeFontImage = null;
            largeFontPalette = null;
            System.gc();
            smallFontImage = loadResource("/nfont.png", 469);
            smallFontPalette = loadResource("/nfont.pal", 98);
			for (int i = 0; i < 9; i++) {
                spriteImages[i + 3] = loadPalettedImage(smallFontImage, smallFontPalette, 469, i);
            }
            smallFontImage = null;
            smallFontPalette = null;
            System.gc();
            this.spriteSheet			= Image.createImage("/1.png");
			this.backgroundImage		= Image.createImage("/capcom.png");
        } catch (Exception e) {
            // On any failure all font and image data is set to null.
            damageTable 		= null;
            glyphWidth 		= null;
			spriteImages[0] 		= null;
            tileData[0] 		= null;
            spriteImages[1] 		= null;
            tileData[1] 		= null;
            spriteImages 	= null;
            tileData 		= null;
            backgroundImage		= null;
            spriteSheet			= null;
        }
    }
	
	public void drawText(Graphics graphics, String s, int x, int y, int anchor, int color, int fontIdx) {
        int paletteIdx = 0;
        // The colour is matched exactly against palette[fontIdx], and the position picks
        // spriteImages[fontIdx*3 + p]. For font 1, 0xFF0000 is entry 3, giving image 6. For font
        // 0, an unmatched colour keeps entry 0.
        for (int p = 0; p < fontIdx * 7 + 3; p++) {
            if (palette[fontIdx][p] == color) {
                paletteIdx = p;
                break;
            }
        }
        // 20 is TOP|LEFT, which needs no width. The bits 8 (RIGHT) and 1 (HCENTER) shift x by the
        // measured width.
        if (anchor != 20) {
            int textWidth = measureText(s, 0, s.length(), fontIdx);
            if ((anchor & 8) != 0) {
				x -= textWidth;
			} else if ((anchor & 1) != 0) {
				x -= (textWidth >> 1);
			}
            if ((anchor & 0x20) != 0) {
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
        for (int n = 0; n < s.length(); n++) {
            char c;
            c = (char) (s.substring(n, n + 1).getBytes()[0] & 0xff);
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
                graphics.drawRegion(spriteImages[fontIdx * 3 + paletteIdx], tileData[fontIdx][glyphOffset + 2] & 0xff, tileData[fontIdx][glyphOffset + 3] & 0xff, width, tileData[fontIdx][glyphOffset + 1] & 0xff, 0, x, glyphY, 20);
                if (accented) {
                    int accentX = x + width / 2 - accentWidth / 2;
                    graphics.drawRegion(spriteImages[fontIdx * 3 + paletteIdx], tileData[fontIdx][accentOffset + 2] & 0xff, tileData[fontIdx][accentOffset + 3] & 0xff, accentWidth, tileData[fontIdx][accentOffset + 1] & 0xff, 0, accentX, accentY, 20);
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
	public int measureText(String s, int start, int count, int fontIdx) {
        int width = 0;
        char c;
        for (int n = 0; n < count; n++) {
            c = (char) (s.substring(n + start, n + start + 1).getBytes()[0] & 0xff);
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
	
}
