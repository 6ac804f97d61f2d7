import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    int animTick = 0;
    int animFrame = 0;
    int gameCounter = 0;
    int innerCounter = 0;
    Graphics graphics;
    byte difficulty;
    int subState;
    int actionState2;
    int screenWidth;
    int screenHeight;
    String currentTitle = "";
    String currentSubtitle = "";
    /**
     * settings[5] holds the active layout, 0 to 2, as an index into keyLayouts.
     */
    int[] settings = new int[7];
    int[][] comboTable = new int[16][2];
    Entity activeEntity;
    SpriteFrame[] primarySprites;
    SpriteFrame[] secondarySprites;
    SpriteFrame[][][] spriteGroups = new SpriteFrame[2][][];
    SpriteFrame[][] spriteTable;
    String[] fighterNames = {"RYU", "EDMOND HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI", "ZANGIEF", "DHALSIM", "RYU/KEN",
            "M.BISON", "SAGAT", "BALROG", "VEGA"};
    boolean engaged = false;
    String[] texts = null;
    int[] spriteIdsB;
    int titleIdx;
    int intermediateStateTop;
    int confirmedIndex;
    // copy of comboTable taken before editing, used to detect and revert changes
    int[][] hiScores = new int[16][2];
    int originalKeySet;
    int[] bonusIds = null;
    String[] keypadLabels = {"", "", "", "", "", "1", "3", "4", "6", "7", "9", "0", "#", "*"};
    String[] altKeyLabels = {"4,5", "1,2", "7,8", "", "", "3", "6", "9", "0", "#", "*"};
    /**
     * Indexes into fighterNames. Its 11 entries fill the info pages of state 6 and the rows of
     * state 7.
     */
    int[] keyOrder = {8, 2, 1, 5, 3, 7, 6, 11, 12, 10, 9};
    /**
     * Layouts 0 and 1 list the same 14 key ids and layout 2 lists 11, so every layout fits in the
     * 16 rows of comboTable. keypadLabels and altKeyLabels have matching lengths.
     */
    int[][] keyLayouts = {{4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16}, {4, 2, 3, 0, 1, 6, 8, 9, 11, 12, 14, 5, 15, 16},
            {19, 17, 18, 0, 1, 8, 11, 14, 5, 15, 16}};
    /**
     * Indexed by keyOrder position, in parallel with sfxLengths. Each offset is the previous one
     * plus its length (44+3=47, 47+2=49, ..., 65+3=68), so the texts they point to form one block
     * from texts[44] to texts[70].
     */
    int[] sfxOffsets = {44, 47, 49, 51, 53, 55, 57, 59, 62, 65, 68};
    int[] sfxLengths = {3, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3};

    /**
     * Draws and advances the controls menu by one frame per call. actionState2 selects the screen:
     * 1 option list, 2 layout choice, 3 layout confirmation, 4 binding editor, 5 save
     * confirmation, 6 info pages, 7 fighter list, 8 drawn by SoundManager, 9 save countdown, 10
     * wait after saving, 11 hide cursor. Outside state 0 it needs texts, bonusIds (7 entries) and
     * spriteIdsB (15 entries) to be set.
     */
    public void renderState() {
        switch (actionState2) {
            case 0:
                updateMenu();
                break;
            case 1:
                // The title is set only when it differs, so the command listener and option texts
                // are not reset on every frame.
                if (!currentTitle.equals(texts[3])) {
                    setCommandListener(null);
                    currentTitle = texts[3];
                    currentSubtitle = "";
                    engaged = true;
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
                    actionState2 = 0;
                    for (int i = 0; i < 7; i++) {
                        // Hides the seven icon sprites before leaving.
                        clearSpriteFlags(bonusIds[i], 4098);
                        drawSprite(bonusIds[i]);
                    }
                    if (difficulty == 0) {
                        if (!currentTitle.equals(texts[1])) {
                            setCommandListener(null);
                            currentTitle = texts[1];
                            currentSubtitle = "";
                            engaged = true;
                            setOptionTexts(currentTitle, currentSubtitle);
                        }
                    } else {
                        if (!currentTitle.equals(texts[3])) {
                            setCommandListener(null);
                            currentTitle = texts[3];
                            currentSubtitle = "";
                            engaged = true;
                            setOptionTexts(currentTitle, currentSubtitle);
                        }
                    }
                } else if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(bonusIds[i], 4098);
                    }
                    // titleIdx picks the entry: 0 opens the layout choice at the current layout, 1
                    // the binding editor, and 2 the fighter list.
                    if (titleIdx == 0) {
                        actionState2 = 2;
                        titleIdx = settings[5];
                        // Kept so that leaving state 2 can tell whether the layout changed.
                        originalKeySet = settings[5];
                    } else if (titleIdx == 1) {
                        titleIdx = 0;
                        intermediateStateTop = 0;
                        actionState2 = 4;
                        // Copy the current bindings first, because the rebuild below reads old
                        // assignments from this copy while it overwrites comboTable.
                        for (int i = 0; i < 16; i++) {
                            hiScores[i][0] = comboTable[i][0];
                            hiScores[i][1] = comboTable[i][1];
                        }
                        // rebuild the binding list for the current layout, keeping assignments already made
                        for (int i = 0; i < keyLayouts[settings[5]].length; i++) {
                            comboTable[i][0] = keyLayouts[settings[5]][i];
                            comboTable[i][1] = 0;
                            // If a key id appears in several old rows with a nonzero value, the
                            // last of those rows wins.
                            for (int j = 0; j < 16; j++) {
                                if (keyLayouts[settings[5]][i] == hiScores[j][0]
                                        && hiScores[j][1] != 0) {
                                    comboTable[i][1] = hiScores[j][1];
                                }
                            }
                        }
                        // Snapshot again after the rebuild. The change check on leaving state 4
                        // then compares against the rebuilt list, not the list from before it.
                        for (int i = 0; i < 16; i++) {
                            hiScores[i][0] = comboTable[i][0];
                            hiScores[i][1] = comboTable[i][1];
                        }
                    } else if (titleIdx == 2) {
                        titleIdx = 0;
                        intermediateStateTop = 0;
                        actionState2 = 7;
                    }
                    // Returning skips the shared header at the end, even when the new state is 2.
                    return;
                } else {
                    addText(0, 32 * screenHeight / 240, 0xffffff, texts[111], 10);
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
                        addText(65 * screenWidth / 240, 80 * screenHeight / 240 - 2 + i * (25 * screenHeight / 240), col, texts[26 + i], 0);
                    }
                    setSpriteFlags(spriteIdsB[14], 2);
                    setSpritePosition(spriteIdsB[14], 52 * screenWidth / 240,
                            80 * screenHeight / 240 - 2 - 11 + (25 * screenHeight / 240) * titleIdx);
                    addText(10, 180 * screenHeight / 240, 0xffff00, texts[112], 0);
                    addText(10, 200 * screenHeight / 240, 0xffff00, texts[29 + settings[5]], 0);
                }
                break;
            case 2: {
                if (!currentTitle.equals(texts[3])) {
                    setCommandListener(null);
                    currentTitle = texts[3];
                    currentSubtitle = "";
                    engaged = true;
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
                // sfxTable[titleIdx] has one row per binding. Column 1 selects a value text at
                // texts[34 + value], and column 0 selects a key text at texts[32 + value].
                int maxY = sfxTable[titleIdx].length;
                // Updated every frame to the previewed layout, so state 3 asks about whichever
                // layout was on screen when the player backed out.
                confirmedIndex = titleIdx;
                setSpriteFlags(spriteIdsB[13], 2);
                setSpritePosition(spriteIdsB[13], 12 * screenWidth / 240,
                        68 * screenHeight / 240 - 1 - 4);
                setSpriteFlags(spriteIdsB[14], 2);
                setSpritePosition(spriteIdsB[14], screenWidth - 12 * screenWidth / 240,
                        68 * screenHeight / 240 - 1 - 4);
                String[] contStr;
                // At most three extra rows are inserted after row 1 (one for layouts 0 and 1,
                // three for layout 2), so four spare slots always suffice.
                contStr = new String[maxY + 4];

                int count2 = 0;
                for (int i = 0; i < maxY; i++) {
                    contStr[count2] = "";
                    contStr[count2] = new StringBuffer().append(contStr[count2])
                            .append(texts[34 + sfxTable[titleIdx][i][1]]).toString();
                    count2++;
                    if (i == 1) {
                        switch (titleIdx) {
                            case 0:
                            case 1:
                                contStr[count2++] = texts[113];
                                break;
                            case 2:
                                contStr[count2++] = texts[114];
                                contStr[count2++] = texts[115];
                                contStr[count2++] = texts[116];
                                break;
                            default:
                                break;
                        }
                    }
                }

                boolean[] ap = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    ap[i] = false;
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
                for (int i = intermediateStateTop; i < count2; i++) {
                    if (titleIdx != 0 && titleIdx != 1) {
                        String[] keys = {"4,5", "1,2", "4", "2x2", "1x2", "7,8", "3", "6", "9", "0", "#"};

                        if (i < 11) {
                            addText(rowX, contY + count * rowH, 0xffffff, keys[i], 0);
                        }

                        addText(contX, contY + count * rowH, 0xffffff, contStr[i], 5);

                        // Layout 2 rows use text labels only, so the icon sprites stay hidden.
                        clearSpriteFlags(bonusIds[0], 4098);
                        clearSpriteFlags(bonusIds[1], 4098);
                        clearSpriteFlags(bonusIds[2], 4098);
                        clearSpriteFlags(bonusIds[3], 4098);
                        clearSpriteFlags(bonusIds[4], 4098);
                    } else {
                        addText(contX, contY + count * rowH, 0xffffff, contStr[i], 5);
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
                                        texts[32 + sfxTable[titleIdx][i - 1][0]], 0);
                            }
                            if (i == 6) {
                                addText(rowX, contY + count * rowH, 0xffffff, "3", 0);
                            }
                            if (i == 7) {
                                addText(rowX, contY + count * rowH, 0xffffff, "6", 0);
                            }
                        }

                        // Only the odd entries are read, as x positions for rows 0 to 3.
                        int[] imgIdx = {keyX * 2, rowX + 18, keyX * 1, rowX,
                                keyX * 0, rowX, keyX * 3, rowX};

                        int[] spIdx = {2, 1, 0, 3};

                        // Only the first five rows carry icon sprites. ap records which sprites
                        // have already been placed this frame, so a later row does not hide them
                        // again.
                        if (i >= 0 && i < 5) {
                            int e = i * 2;
                            if (i == 0) {
                                setSpritePosition(bonusIds[0], rowX, rowY + count * rowH);
                                setSpriteFrameIndex(bonusIds[0], 0);
                                setSpriteFlags(bonusIds[0], 4098);
                                ap[0] = true;
                            } else if (ap[0] == false) {
                                clearSpriteFlags(bonusIds[0], 4098);
                            }

                            // Each visible row i moves sprites bonusIds[i+1..4] onto its own row,
                            // and the last row to move a sprite decides where it ends up. With
                            // rows 0-3 visible, bonusIds[k+1] ends on row k. At i == 4 no j passes
                            // the test, so imgIdx is never read past index 7.
                            for (int j = 3; j >= 0; j--) {
                                if (j >= i) {
                                    setSpritePosition(bonusIds[j + 1], imgIdx[e + 1],
                                            rowY + count * rowH);
                                    setSpriteFrameIndex(bonusIds[j + 1], spIdx[j]);
                                    setSpriteFlags(bonusIds[j + 1], 4098);
                                    ap[j + 1] = true;
                                } else if (ap[j + 1] == false) {
                                    clearSpriteFlags(bonusIds[j + 1], 4098);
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
                if (intermediateStateTop > count2 - 4) {
                    intermediateStateTop = count2 - 4;
                }

                // scroll arrows
                if (intermediateStateTop != 0) {
                    setSpritePosition(bonusIds[5], screenWidth - 34, 90);
                    setSpriteFrameIndex(bonusIds[5], 5);
                    setSpriteFlags(bonusIds[5], 4098);
                } else {
                    clearSpriteFlags(bonusIds[5], 4098);
                }

                if (intermediateStateTop < count2 - 4) {
                    setSpritePosition(bonusIds[6], screenWidth - 34, screenHeight - 40);
                    setSpriteFrameIndex(bonusIds[6], 6);
                    setSpriteFlags(bonusIds[6], 4098);
                } else {
                    clearSpriteFlags(bonusIds[6], 4098);
                }

                addText(0, screenHeight - 20, 0xffffff, texts[117], 1);

                if (isJustPressed(131072) != 0) {
                    clearSpriteFlags(spriteIdsB[13], 2);
                    clearSpriteFlags(spriteIdsB[14], 2);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(bonusIds[i], 4098);
                    }
                    // A layout different from the one in use goes to confirmation in state 3.
                    // Backing out on the current layout returns straight to state 1.
                    if (titleIdx != originalKeySet) {
                        titleIdx = 0;
                        actionState2 = 3;
                        break;
                    } else {
                        titleIdx = 0;
                        intermediateStateTop = 0;
                        actionState2 = 1;
                    }
                }
                break;
            }
            case 3:
                if (!currentTitle.equals("")) {
                    setCommandListener(null);
                    currentTitle = "";
                    currentSubtitle = "";
                    engaged = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                if (isJustPressed(37124) != 0) {
                    // In this state titleIdx is only the yes/no choice, 0 or 1, and 0 accepts.
                    titleIdx ^= 1;
                }
                if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    actionState2 = 1;
                    if (titleIdx == 0) {
                        // Accepting stores the layout index and reloads the key table from it at
                        // once.
                        settings[5] = confirmedIndex;
                        loadKeyTable(sfxTable[settings[5]]);
                    }
                    titleIdx = 0;
                    confirmedIndex = 0;
                    break;
                }
                addText(0, 78 * screenHeight / 240, 0xffffff, texts[118], 10);
                addText(0, 64 * screenHeight / 240, 0xffffff, texts[29 + confirmedIndex], 10);
                SoundManager.drawMenuCursor(titleIdx);
                // Returning here stops the shared header after the switch from drawing while this
                // state is active. The header shows only on the frame in which state 2 hands over.
                return;
            case 4: {
                int count = keyLayouts[settings[5]].length;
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
                int top_value;
                // Layout 1 allows one more value than the other layouts.
                if (settings[5] == 1) {
                    top_value = 9;
                } else {
                    top_value = 8;
                }
                // values cycle through 0 and 4..top_value
                if (isJustPressed(82016) != 0) {
                    comboTable[titleIdx][1]++;
                    if (comboTable[titleIdx][1] < 4) {
                        comboTable[titleIdx][1] = 4;
                    } else if (comboTable[titleIdx][1] > top_value) {
                        comboTable[titleIdx][1] = 0;
                    }
                }
                if (isJustPressed(8208) != 0) {
                    comboTable[titleIdx][1]--;
                    if (comboTable[titleIdx][1] < 0) {
                        comboTable[titleIdx][1] = top_value;
                    } else if (comboTable[titleIdx][1] < 4) {
                        comboTable[titleIdx][1] = 0;
                    }
                }
                addText(-5, 32 * screenHeight / 240, 0xffffff, texts[119], 10);
                addText(0, 48 * screenHeight / 240, 0xffffff, texts[120], 10);
                addText(0, 62 * screenHeight / 240, 0xffffff, texts[29 + settings[5]], 10);
                addText(0, 80 * screenHeight / 240, 0xffffff, texts[121], 10);
                System.gc();

                boolean[] ap = new boolean[4];
                for (int i = 0; i < 4; i++) {
                    ap[i] = false;
                }
                int count2 = 0;
                int rowY2 = 125 * screenHeight / 240;
                int rowY = 112 * screenHeight / 240;
                int contX = 220;
                int iconX = 30;
                int rowH = 25;
                rowY += 5;

                // Layout 2 labels rows from altKeyLabels, except rows 3 and 4, which use the key
                // name text. Layouts 0 and 1 use key names on rows 3 and 4, keypadLabels from row
                // 5 on, and icon sprites on rows 0 to 2.
                for (int i = intermediateStateTop; i < count; i++) {
                    if (settings[5] != 0 && settings[5] != 1) {
                        String label = texts[32 + comboTable[i][0]];
                        if (i != 3 && i != 4) {
                            addText(28, rowY2 + count2 * rowH, 0xffffff, altKeyLabels[i], 0);
                        } else {
                            addText(28, rowY2 + count2 * rowH, 0xffffff, label, 0);
                        }
                        addText(contX, rowY2 + count2 * rowH, 0xffffff, texts[34 + comboTable[i][1]], 5);
                        clearSpriteFlags(bonusIds[0], 4098);
                        clearSpriteFlags(bonusIds[1], 4098);
                        clearSpriteFlags(bonusIds[2], 4098);
                        clearSpriteFlags(bonusIds[3], 4098);
                    } else {
                        if (i > 2) {
                            String label = texts[32 + comboTable[i][0]];
                            if (i > 4) {
                                addText(28, rowY2 + count2 * rowH, 0xffffff, keypadLabels[i], 0);
                            } else {
                                addText(28, rowY2 + count2 * rowH, 0xffffff, label, 0);
                            }
                            addText(contX, rowY2 + count2 * rowH, 0xffffff,
                                    texts[34 + comboTable[i][1]], 5);
                        } else {
                            addText(contX, rowY2 + count2 * rowH, 0xffffff,
                                    texts[34 + comboTable[i][1]], 5);
                        }

                        if (i == 0) {
                            setSpritePosition(bonusIds[0], iconX, rowY + count2 * rowH);
                            setSpriteFrameIndex(bonusIds[0], 0);
                            setSpriteFlags(bonusIds[0], 4098);
                            ap[0] = true;
                            setSpritePosition(bonusIds[1], iconX + 18, rowY + count2 * rowH);
                            setSpriteFrameIndex(bonusIds[1], 2);
                            setSpriteFlags(bonusIds[1], 4098);
                            ap[1] = true;
                        } else {
                            if (!ap[0]) {
                                clearSpriteFlags(bonusIds[0], 4098);
                            }
                            if (!ap[1]) {
                                clearSpriteFlags(bonusIds[1], 4098);
                            }
                        }

                        if (i == 1) {
                            setSpritePosition(bonusIds[2], iconX, rowY + count2 * rowH);
                            setSpriteFrameIndex(bonusIds[2], 1);
                            setSpriteFlags(bonusIds[2], 4098);
                            ap[2] = true;
                        } else {
                            if (!ap[2]) {
                                clearSpriteFlags(bonusIds[2], 4098);
                            }
                        }

                        if (i == 2) {
                            setSpritePosition(bonusIds[3], iconX, rowY + count2 * rowH);
                            setSpriteFrameIndex(bonusIds[3], 0);
                            setSpriteFlags(bonusIds[3], 4098);
                            ap[3] = true;
                        } else {
                            if (!ap[3]) {
                                clearSpriteFlags(bonusIds[3], 4098);
                            }
                        }
                    }

                    count2++;
                    if (count2 >= 4) {
                        break;
                    }
                }

                setSpriteFlags(spriteIdsB[14], 2);
                setSpritePosition(spriteIdsB[14], 14, rowY2 + rowH * (titleIdx - intermediateStateTop) - 11);

                int y_offset = 0;
                if (intermediateStateTop != 0) {
                    setSpritePosition(bonusIds[5], screenWidth - 34, 90 * screenHeight / 240 + y_offset);
                    setSpriteFrameIndex(bonusIds[5], 5);
                    setSpriteFlags(bonusIds[5], 4098);
                } else {
                    clearSpriteFlags(bonusIds[5], 4098);
                }

                if (intermediateStateTop < count - 4) {
                    setSpritePosition(bonusIds[6], screenWidth - 34,
                            screenHeight - 40 * screenHeight / 240 + y_offset);
                    setSpriteFrameIndex(bonusIds[6], 6);
                    setSpriteFlags(bonusIds[6], 4098);
                } else {
                    clearSpriteFlags(bonusIds[6], 4098);
                }

                if (!currentTitle.equals(texts[3])) {
                    setCommandListener(null);
                    currentTitle = texts[3];
                    currentSubtitle = "";
                    engaged = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(bonusIds[i], 4098);
                    }
                }
                // Leaves for the info pages without touching comboTable, so any edits are still
                // there when state 6 returns to state 4.
                if (isJustPressed(2) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(bonusIds[i], 4098);
                    }
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    actionState2 = 6;
                    break;
                }
                if (isJustPressed(131072) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    int j;
                    // Only the assigned values in column 1 are compared. j reaches 16 only when
                    // every row matches the snapshot.
                    for (j = 0; j < 16; j++) {
                        if (comboTable[j][1] != hiScores[j][1]) {
                            break;
                        }
                    }
                    // unchanged bindings go straight back, changed ones ask for confirmation
                    if (j == 16) {
                        actionState2 = 1;
                    } else {
                        actionState2 = 5;
                    }
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(bonusIds[i], 4098);
                    }
                }
                break;
            }
            case 5:
                if (!currentTitle.equals("")) {
                    setCommandListener(null);
                    currentTitle = "";
                    engaged = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                if (!currentSubtitle.equals("")) {
                    currentSubtitle = "";
                    engaged = true;
                }
                if (isJustPressed(37124) != 0) {
                    titleIdx ^= 1;
                }
                if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    if (titleIdx == 0) {
                        titleIdx = 0;
                        // intermediateStateTop serves as the frame countdown in state 9.
                        intermediateStateTop = 4;
                        actionState2 = 9;
                    } else {
                        // Any answer other than 0 discards the edits by restoring the snapshot
                        // taken on entry to state 4.
                        titleIdx = 0;
                        for (int i = 0; i < 16; i++) {
                            comboTable[i][0] = hiScores[i][0];
                            comboTable[i][1] = hiScores[i][1];
                        }
                        actionState2 = 1;
                    }
                    break;
                }
                addText(0, 32 * screenHeight / 240, 0xffffff, texts[119], 10);
                addText(0, 64 * screenHeight / 240, 0xffffff, texts[29 + settings[5]], 10);
                addText(0, 78 * screenHeight / 240, 0xffffff, texts[122], 10);
                SoundManager.drawMenuCursor(titleIdx);
                break;
            case 6: {
                if (!currentTitle.equals(texts[3])) {
                    setCommandListener(null);
                    currentTitle = texts[3];
                    currentSubtitle = "";
                    engaged = true;
                    setOptionTexts(currentTitle, currentSubtitle);
                }
                int maxC = 8;
                if (isJustPressed(4100) != 0) {
                    titleIdx--;
                }
                if (isJustPressed(33024) != 0) {
                    titleIdx++;
                }
                if (titleIdx < 0) {
                    titleIdx = 0;
                }
                if (titleIdx >= maxC) {
                    titleIdx = maxC - 1;
                }
                if (isJustPressed(131072) != 0) {
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    actionState2 = 4;
                } else {
                    // pages 0-3 show two fighters each, pages 4-7 one fighter each
                    if (titleIdx >= 4) {
                        addText(0, 15 * screenHeight / 240, 0xffffff, texts[123], 10);
                        addText(0, 38 * screenHeight / 240, 0xffff00,
                                fighterNames[keyOrder[titleIdx + 3]], 10);
                    } else {
                        addText(0, 15 * screenHeight / 240, 0xffffff, texts[123], 10);
                        addText(0, 38 * screenHeight / 240, 0xffff00,
                                fighterNames[keyOrder[titleIdx * 2]], 10);
                    }
                    if (titleIdx < 4) {
                        for (int i = 0; i < sfxLengths[titleIdx * 2]; i++) {
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2), 0xffffff,
                                    new StringBuffer().append(texts[34 + (6 + i)]).append(":").toString(), 0);
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2 + 1), 0xffffff,
                                    texts[sfxOffsets[titleIdx * 2] + i], 1);
                        }
                    }
                    if (titleIdx != 0 && titleIdx < 4) {
                        addText(0, 122 * screenHeight / 240, 0xffff00,
                                fighterNames[keyOrder[titleIdx * 2 - 1]], 10);
                        for (int i = 0; i < sfxLengths[titleIdx * 2 - 1]; i++) {
                            addText(8, 154 * screenHeight / 240 + 18 * (i * 2), 0xffffff,
                                    new StringBuffer().append(texts[34 + (6 + i)]).append(":").toString(), 0);
                            addText(8, 154 * screenHeight / 240 + 18 * (i * 2 + 1), 0xffffff,
                                    texts[sfxOffsets[titleIdx * 2 - 1] + i], 1);
                        }
                    } else if (titleIdx >= 4) {
                        for (int i = 0; i < sfxLengths[titleIdx + 3]; i++) {
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2), 0xffffff,
                                    new StringBuffer().append(texts[34 + (6 + i)]).append(":").toString(), 0);
                            addText(8, 70 * screenHeight / 240 + 18 * (i * 2 + 1), 0xffffff,
                                    texts[sfxOffsets[titleIdx + 3] + i], 1);
                        }
                    }

                    if (titleIdx != 0) {
                        setSpritePosition(bonusIds[5], screenWidth - 12 - 30 * screenWidth / 240,
                                35 * screenHeight / 240);
                        setSpriteFrameIndex(bonusIds[5], 5);
                        setSpriteFlags(bonusIds[5], 4098);
                    } else {
                        clearSpriteFlags(bonusIds[5], 4098);
                    }

                    if (titleIdx < maxC - 1) {
                        setSpritePosition(bonusIds[6], screenWidth - 12 - 30 * screenWidth / 240,
                                screenHeight - 5 - 20 * screenHeight / 240);
                        setSpriteFrameIndex(bonusIds[6], 6);
                        setSpriteFlags(bonusIds[6], 4098);
                    } else {
                        clearSpriteFlags(bonusIds[6], 4098);
                    }
                }
                break;
            }
            case 7: {
                int total = keyOrder.length;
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
                    clearSpriteFlags(spriteIdsB[14], 2);
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    actionState2 = 6;
                    break;
                }
                if (isJustPressed(65568) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    // The chosen list index is handed to state 8 in intermediateStateTop.
                    intermediateStateTop = titleIdx;
                    titleIdx = 0;
                    actionState2 = 8;
                    break;
                }
                if (isJustPressed(131072) != 0) {
                    clearSpriteFlags(spriteIdsB[14], 2);
                    titleIdx = 0;
                    intermediateStateTop = 0;
                    actionState2 = 1;
                    for (int i = 0; i < 7; i++) {
                        clearSpriteFlags(bonusIds[i], 4098);
                    }
                    break;
                }
                addText(0, 32 * screenHeight / 240 - 20, 0xffffff, texts[124], 10);
                for (int i = 0; i < total; i++) {
                    addText(screenWidth / 2 - 32, 56 * screenHeight / 240 + 20 * i, 0xffffff,
                            fighterNames[keyOrder[i]], 0);
                }
                setSpriteFlags(spriteIdsB[14], 2);
                setSpritePosition(spriteIdsB[14], (screenWidth / 2 - 50),
                        56 * screenHeight / 240 - 11 + 20 * titleIdx);
                break;
            }
            case 8:
                SoundManager.drawSelectMenu(graphics);
                break;
            case 9:
                addText(0, screenHeight / 2 - 12, 0xffffff, texts[125], 1);
                addText(0, 140 * screenHeight / 240, 0xffffff, texts[267], 1);
                addText(0, 160 * screenHeight / 240, 0xffffff, texts[268], 1);
                addText(0, 180 * screenHeight / 240, 0xffffff, texts[269], 1);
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
                    hiScores[i][0] = comboTable[i][0];
                    hiScores[i][1] = comboTable[i][1];
                }
                actionState2++;
                break;
            case 10:
                addText(0, screenHeight / 2 - 24, 0xffffff, texts[126], 1);
                addText(0, screenHeight / 2 + 24, 0xffffff, texts[127], 1);
                if (isJustPressed(65568) != 0) {
                    titleIdx = 0;
                    actionState2 = 1;
                }
                break;
            case 11:
                clearSpriteFlags(spriteIdsB[14], 2);
                break;
            default:
                break;
        }

        // Tests the state value left after the switch, so it also runs on the frame in which state
        // 2 hands over to state 3. In state 2, titleIdx is the previewed layout.
        if (actionState2 == 2 || actionState2 == 3) {
            addText(0, 32 * screenHeight / 240, 0xffffff, texts[120], 10);
            addText(0, 68 * screenHeight / 240 - 4 - 2 - 2, 0xffffff, texts[29 + titleIdx], 10);
        }
    }
}
