import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    int scrollY = 0;
    int counter = 0;

    int tickCount = 0;
    int timer = 0;

    int lastKey = 0;

    int viewWidth;

    byte actionState2;
    int pauseTimer;
    int crashFlag;
    int difficulty2;

    int fadeMode;

    int auxState;

    int screenWidth;
    int screenHeight;

    String currentTitle = "";
    String currentSubtitle = "";

    int[] colorTable = new int[56];
    int[] bestScores = new int[7];

    byte demoFlag = 0;

    FrameAnimator[][] frameSprites;
    FrameAnimator[] attackFrameRow;
    FrameAnimator[][][] animations = new FrameAnimator[2][][];
    FrameAnimator[][] animFrames2;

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
    int blockPower;
    int[] bonusIds = null;

    /**
     * Handles one frame of the options menu: reads input, applies it, then draws. Rows run
     * 0..maxRow, which is 6 when actionState2 is 0 and 7 otherwise.
     */
    private void updateMenu() {
        int maxRow;
        if (actionState2 == 0) {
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
        } else {  // maxRow == 7 (actionState2 != 0): row 1 is skipped
            if (isJustPressed(0x8100) != 0) {
                cursorIndex++;
                if (cursorIndex == 6 && timer == 1) {
                    cursorIndex++;
                }
                // With actionState2 non-zero, row 1 is skipped as well; its handler below does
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
            clearSpriteFlags(spriteIdsB[14], 2);
            cursorIndex = 0;
            lastFacing = 0;
            // Rows 1, 2, 4 and 5 keep their values in bestScores[0], [1], [3] and [4]. Row 3 keeps
            // its value in saveRecord[0], so bestScores[2] is not copied.
            colorTable[0] = bestScores[0];
            colorTable[1] = bestScores[1];
            colorTable[2] = bestScores[3];
            colorTable[3] = bestScores[4];
            
            if (actionState2 == 0) {
                crashFlag = 1;
                difficulty2 = 0;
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
                demoFlag++;
                SoundManager.lastSoundId = 1;
                SoundManager.stopSound();
                
                resetStub();
                SoundManager.stopAll(0);
            }
            
            // The records are written before refreshState runs.
            writeSaveRecords();
            refreshState();
            if (bestScores[3] == 0) {
                SoundManager.stopSound();
            }
            if (actionState2 == 0) {
                abortFlag = false;
                errorFlag = true;
                dialogCounter = 0;
            }
            
            return;
        }
        
        switch (cursorIndex) {
            case 0:
                if (isJustPressed(0x10020) != 0) {
                    
                    // Create the 7 sprites from the title image
                    
                    bonusIds = new int[7];
                    spriteIdsA[16] = loadImageResource(28, "img_title.jar", 0, false); 
                    setImageGrid(spriteIdsA[16], 12, 12);
                    for (int i5 = 0; i5 < 7; i5++) {
                        bonusIds[i5] = addSprite(spriteIdsA[16]);
                        clearSpriteFlags(bonusIds[i5], 4098);
                    }
                    
                    difficulty2++;
                }
                break;

            case 1:
                if (actionState2 == 0) {
                    if (isJustPressed(8208) != 0) {
                        bestScores[0]--;
                    }
                    if (isJustPressed(82016) != 0) {
                        bestScores[0]++;
                    }
                    // This wraps one step per frame into 0..2: -1 becomes 2 and 3 becomes 0. It
                    // only holds while the value stays within -1..3.
                    bestScores[0] = (bestScores[0] + 3) % 3;
                }
                break;
                
            case 2:
                if (isJustPressed(90224) != 0) {
                    // Rows 2, 4 and 5 use bestScores[cursorIndex - 1]. XOR keeps a 0/1 value
                    // toggling between 0 and 1.
                    bestScores[cursorIndex - 1] ^= 1;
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
                    bestScores[cursorIndex - 1]--;
                    if (bestScores[cursorIndex - 1] < 0) {
                        bestScores[cursorIndex - 1] = 5;
                    }
                }
                
                if (isJustPressed(16448) != 0) {
                    bestScores[cursorIndex - 1]++;
                    if (bestScores[cursorIndex - 1] > 5) {
                        bestScores[cursorIndex - 1] = 0;
                    }
                }
                break;
                
            case 5:
                if (isJustPressed(90224) != 0) {
                    bestScores[cursorIndex - 1] ^= 1;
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
                    blockPower = 1;
                    
                    if (!currentTitle.equals("")) {
                        setCommandListener(null);
                        currentTitle = currentSubtitle = "";
                        awaitingOption = true;
                        setOptionTexts(currentTitle, currentSubtitle);
                    }
                    // The old pauseTimer is kept in fadeMode before it is overwritten. The return
                    // skips drawing.
                    fadeMode = pauseTimer;
                    pauseTimer = 7;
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
        
        for (int i6 = 0; i6 < maxRow + 1; i6++) {
            int c;
            if (i6 == cursorIndex) {
                c = 0xFFFFFF;
            } else {
                c = 0x808080;
            }
            // Rows are 25 apart, starting 25 above 80 * screenHeight / 240. At a height of 240,
            // row 0 is at y = 55 and row 7 at y = 230.
            int opY = 80 * screenHeight / 240 + i6 * 25 - 25;
            if (i6 != 6 || timer != 1) {
                addText(6 * screenWidth / 240, opY, c, messages[18+i6], 0);
            }
            // Row 7 has no value text.
            if (i6 <= 6) {
                
                if (i6 == 1) {
                    // Value labels are indexed by the stored value: row 1 uses messages 98..100,
                    // rows 2 and 5 use 101..102, and row 4 uses 105..110.
                    addText(236 * screenWidth / 240, opY, c, messages[98 + bestScores[0]], 5);
                } else if (i6 >= 2) {
                    if (i6 == 3) {
                        // Brackets mark the selected choice. A value other than 0 or 1 draws
                        // nothing.
                        switch (saveRecord[0]) {
                            case 0:
                                addText(236 * screenWidth / 240, opY, c, 
                                    new StringBuffer().append("[").append(messages[296])
                                                       .append("] ").append(messages[297]).toString()
                                            , 5);
                                break;
                            case 1:
                                addText(236 * screenWidth / 240, opY, c, 
                                    new StringBuffer().append(messages[296])
                                                       .append(" [").append(messages[297]).append("]").toString()
                                            , 5);
                                break;
                        }
                    } else if (i6 == 6) {
                        if (timer == 0) {
                            addText(236 * screenWidth / 240, opY, c, messages[103], 5);
                        }
                    } else if (i6 != 4) {
                        addText(236 * screenWidth / 240, opY, c, messages[101+bestScores[i6-1]], 5);
                    } else {
                        addText(236 * screenWidth / 240, opY, c, messages[105+bestScores[i6-1]], 5);
                    }
                }
            }
        }
        setSpriteFlags(spriteIdsB[14], 2);
        setSpriteScale(spriteIdsB[14], 50, 50);
        // The cursor sprite sits 11 above the row's text y, at y = 44 for row 0 at a height of
        // 240.
        setSpritePosition(spriteIdsB[14], 10, 80 * screenHeight / 240 + (25 * cursorIndex-25) - 11);
    }
}
