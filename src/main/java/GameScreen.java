/*
 * Drives the story screens shown between stages, starts and stops the background music, draws the
 * stage hint page and draws a two-option menu cursor, all through static methods on the shared
 * GameCanvas in game. runStateMachine is called once per frame. It moves the static phase through
 * loading (0), waiting for a transition (3), revealing text (1), waiting for a key (4) and closing
 * a page (2). Story pictures are loaded with loadStoryImage into canvas image slots 1 to 4, and
 * their sprite ids are kept in spriteIds. The code relies on game being assigned before any method
 * here runs.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameScreen
{
  
  static  String[] bgmNames;
  static {
    String[] soundNames = { "jingle_serif.mid", "jingle_vs.mid", "se_cursor_push.mid", "se_cursor_push.mid", "se_elec.mid", "se_futtobi.mid", "se_guard.mid", "se_hit1.mid", "se_hit2.mid", "se_piyori.mid", "se_rolling.mid", "se_swing1.mid", "se_swing2.mid", "se_tyakuti.mid", "v_hadou.wav", "v_shoryu.wav", "v_sonicb.wav", "v_win.wav", "v_lose.wav" };
    // One file per character track, indexed 0 to 11.
    GameScreen.bgmNames = new String[] { "bgm_ryu.mid", "bgm_honda.mid", "bgm_blanka.mid", "bgm_guile.mid", "bgm_ken.mid", "bgm_chunli.mid", "bgm_zangief.mid", "bgm_dhalsim.mid", "bgm_bison.mid", "bgm_sagat.mid", "bgm_balrog.mid", "bgm_vega.mid" };
  }
  private static  String[] imageFileNames;
  static {
    // Two pictures per story for stages 0 to 7 (indices stage*2 and stage*2+1). Indices 16 to 19
    // hold the four pictures shared by later stages.
    GameScreen.imageFileNames = new String[] { "ery1.png", "ery2.png", "eho1.png", "eho2.png", "ebl1.png", "ebl2.png", "egu1.png", "egu2.png", "eke1.png", "eke2.png", "ech1.png", "ech2.png", "eza1.png", "eza2.png", "edh1.png", "edh2.png", "eba.png", "ebi.png", "esa.png", "eve.png" };
  }
  private static  int[] stageOffsets;
  static {
    // Base string index of each stage's text. The text for a given step and row is at base +
    // step*5 + row, so each offset is the previous one plus 5 times the previous stage's step
    // count, for example 337 = 322 + 5*3.
    GameScreen.stageOffsets = new int[] { 312, 322, 337, 357, 392, 407, 417, 442, 452, 472, 497, 522 };
  }
  private static  int[] stepCounts;
  static {
    // Number of text steps per stage; must equal the length of the matching pageImages row.
    GameScreen.stepCounts = new int[] { 2, 3, 4, 7, 3, 2, 5, 2, 4, 5, 5, 3 };
  }
  private static  int[] pieceOrder;
  static {
    // Four entries per stage above 7, starting at (stageIndex-8)*4. Each entry picks which loaded
    // picture goes to screen position j.
    GameScreen.pieceOrder = new int[] { 3, 2, 0, 1, 2, 3, 0, 1, 1, 2, 0, 3, 0, 2, 3, 1 };
  }
  private static  int[] positions;
  static {
    // X,Y pairs for the four picture positions: top (120,75), left (60,103), right (180,103) and
    // bottom (120,151).
    GameScreen.positions = new int[] { 120, 75, 60, 103, 180, 103, 120, 151 };
  }
 
  private static int[][] pageImages;
  static {
    // Picture index per text step. When two consecutive entries differ, the state machine goes
    // through a transition before the next step.
    GameScreen.pageImages = new int[][] { { 0, 1 }, { 2, 3, 3 }, { 4, 4, 4, 5 }, { 6, 6, 6, 6, 6, 7, 7 }, { 8, 8, 9 }, { 10, 11 }, { 12, 12, 12, 13, 13 }, { 14, 15 }, { 16, 16, 16, 16 }, { 17, 17, 17, 17, 17 }, { 18, 18, 18, 18, 18 }, { 19, 19, 19 } };
  }

  /** ゲーム */
  public static GameCanvas game;

  /** 現在のステージ */
  static int stageIndex = 0;
  /** 読み込んだ画像のスプライト */
  private static int[] spriteIds = new int[] { -1, -1, -1, -1 };
  /** 現在の状態 */
  static int phase;
  /** 状態時間 */
  static int timer;
  /** 進行位置 */
  static int step;
  
  /* 音楽 */
  static Player bgmPlayer;
  /**
   * Starts outside the 0..18 range that stopMusic checks.
   */
  static int bgmTrack = 999;

  public static void stopMusic() {
    // Exceptions from stop are swallowed, so a player that fails to stop does not abort the
    // caller.
    if (GameScreen.bgmPlayer != null) {
      try {
        GameScreen.bgmPlayer.stop();
      }
      catch (Exception ex) {}
    }
    // playMusic sets bgmTrack to -1, so after it runs this check always returns here.
    if (GameScreen.bgmTrack < 0 || GameScreen.bgmTrack >= 19) {
      return;
    }
    try {
      ((Player)null).stop();
    }
    catch (Exception ex3) {}
  }
  
  public static void playMusic() {
    // No music when the volume setting at index 3 is zero, when the first mute flag is set, or
    // when musicMode is 1.
    if (game.volumes[3] == 0) {
      return;
    }
    if (game.mutes[0] != 0) {
      return;
    }
    try {
      if (game.musicMode == 1) {
        return;
      }
      // Prefetch, volume, rewind and looping all run inside the try. A null or failing player just
      // leaves music off. The volume level is 20 times the setting, so a setting of 5 gives level
      // 100.
      GameScreen.bgmPlayer.prefetch();
      ((VolumeControl)GameScreen.bgmPlayer.getControl("VolumeControl")).setLevel(20 * game.volumes[3]);
      GameScreen.bgmPlayer.setMediaTime(0L);
      // A loop count of -1 makes the player repeat until stopped.
      GameScreen.bgmPlayer.setLoopCount(-1);
      GameScreen.bgmTrack = -1;
      GameScreen.bgmPlayer.start();
    }
    catch (Exception ex4) {}
  }
  
  public static void drawStageInfo() {
    // The title is rewritten only when it differs, which avoids resetting the command listener
    // every frame.
    if (!game.titleText.equals(game.strings[3])) {
      ((Displayable)game).setCommandListener(null);
      game.titleText = game.strings[3];
      game.subText = "";
      game.titleDirty = true;
      game.setTitle(game.titleText, game.subText);
    }
    // When this key is pressed, the page is left for state 7 with the selection reset, and all
    // seven icon sprites get flag 4098 before returning.
    if (game.keyState(131072) != 0) {
      game.prevIndex = game.selectedIndex;
      game.selectedIndex = 0;
      game.nextState = 7;
      for (int i = 0; i < 7; ++i) {
        game.setSpriteAnchor(game.spriteSlots[i], 4098);
      }
      return;
    }
    // Positions are written for a 240-pixel-high layout and scaled by screenH/240. With screenH
    // 320, this line lands at y = 32 - 15 = 17.
    game.drawText(0, 24 * game.screenH / 240 - 15, 16777215, game.strings[124], 10);
    game.drawText(0, 48 * game.screenH / 240, 16776960, game.stageNames[game.stageMap[game.selectedIndex]], 10);
    // First hint string for each of the 11 selectable entries. Hint n of an entry is
    // strings[hintStarts[entry] + n].
    final int[] hintStarts = { 71, 74, 76, 78, 80, 82, 84, 86, 89, 92, 95 };
    final int[] markX = { 0, 0 };
    final int[] iconX = { 0, 0 };
    // Each text line sits 44 pixels below the previous one, and its hint is drawn 20 pixels under
    // it.
    for (int line = 0; line < game.lineCounts[game.selectedIndex]; ++line) {
      game.drawText(24 * game.screenW / 240, 76 * game.screenH / 240 + 44 * line, 16777215, game.strings[game.lineStarts[game.selectedIndex] + line], 0);
      game.drawText(12 * game.screenW / 240, 76 * game.screenH / 240 + 44 * line + 20, 16777215, game.strings[hintStarts[game.selectedIndex] + line], 1);
      final int frameIndex = (game.selectedIndex * 3 << 1) + (line << 1);
      // An entry of 8 means this line has no icons, so the mark search and sprite placement are
      // skipped.
      if ((new byte[]{3, 2, 2, 3, 3, 0, 8, 8, 0, 2, 8, 8, 8, 8, 0, 2, 8, 8, 8, 8, 3, 1, 8, 8, 0, 2, 3, 1, 8, 8, 3, 2, 0, 2, 8, 8, 3, 1, 8, 8, 8, 8, 0, 2, 0, 2, 8, 8, 3, 1, 3, 1, 0, 2, 3, 2, 3, 2, 2, 3, 0, 2, 0, 2, 3, 1 })[frameIndex] != 8) {
        int found = 0;
        markX[0] = 0;
        markX[1] = 0;
        // 2つの空白の後に続く文字の位置を探す
        for (int i = 2; i < game.strings[hintStarts[game.selectedIndex] + line].length(); ++i) {
          // A mark is a non-space character that follows two spaces. Its x is the left margin,
          // plus the centering offset of the whole hint, plus the width of the text before it,
          // minus 8.
          if (!game.strings[hintStarts[game.selectedIndex] + line].regionMatches(true, i, " ", 0, 1) && game.strings[hintStarts[game.selectedIndex] + line].regionMatches(true, i - 2, "  ", 0, 2)) {
            markX[found] = 12 * game.screenW / 240;
            markX[found] += (game.screenW - game.textWidth(game.strings[hintStarts[game.selectedIndex] + line], game.strings[hintStarts[game.selectedIndex] + line].length(), 1)) / 2;
            markX[found] += game.textWidth(game.strings[hintStarts[game.selectedIndex] + line], i - 1, 1) - 12 + 4;
            ++found;
          }
        }
        iconX[0] = markX[0];
        iconX[1] = markX[1];
        // For these entries both icons sit side by side before the first mark, 12 pixels apart,
        // instead of one at each mark.
        if (game.selectedIndex == 0 || game.selectedIndex == 5 || game.selectedIndex == 6 || game.selectedIndex == 7 || game.selectedIndex == 8 || game.selectedIndex == 9 || game.selectedIndex == 10) {
          iconX[0] = markX[0] - 12;
          iconX[1] = markX[0];
        }
        // Line n uses sprite slots 2n and 2n+1, placed 10 pixels below the scaled line top.
        game.moveSprite(game.spriteSlots[line << 1], iconX[0] + 6, 75 * game.screenH / 240 + 10 + 44 * line);
        game.setSpriteFrame(game.spriteSlots[line << 1], new byte[]{3, 2, 2, 3, 3, 0, 8, 8, 0, 2, 8, 8, 8, 8, 0, 2, 8, 8, 8, 8, 3, 1, 8, 8, 0, 2, 3, 1, 8, 8, 3, 2, 0, 2, 8, 8, 3, 1, 8, 8, 8, 8, 0, 2, 0, 2, 8, 8, 3, 1, 3, 1, 0, 2, 3, 2, 3, 2, 2, 3, 0, 2, 0, 2, 3, 1 }[frameIndex]);
        game.setSpriteFlags(game.spriteSlots[line << 1], 4098);
        game.moveSprite(game.spriteSlots[(line << 1) + 1], iconX[1] + 6, 75 * game.screenH / 240 + 10 + 44 * line);
        game.setSpriteFrame(game.spriteSlots[(line << 1) + 1], new byte[]{3, 2, 2, 3, 3, 0, 8, 8, 0, 2, 8, 8, 8, 8, 0, 2, 8, 8, 8, 8, 3, 1, 8, 8, 0, 2, 3, 1, 8, 8, 3, 2, 0, 2, 8, 8, 3, 1, 8, 8, 8, 8, 0, 2, 0, 2, 8, 8, 3, 1, 3, 1, 0, 2, 3, 2, 3, 2, 2, 3, 0, 2, 0, 2, 3, 1 }[frameIndex + 1]);
        game.setSpriteFlags(game.spriteSlots[(line << 1) + 1], 4098);
        if (game.selectedIndex == 8 && line == 1) {
          game.moveSprite(game.spriteSlots[6], markX[1] + 6, 75 * game.screenH / 240 + 10 + 44);
          game.setSpriteFrame(game.spriteSlots[6], 0);
          game.setSpriteFlags(game.spriteSlots[6], 4098);
        }
      }
    }
    game.drawText(0, game.screenH - 24, 16777215, game.strings[117], 1);
  }
  
  public static void drawMenuCursor(final int selected) {
    try {
      // The selected option is drawn white and the other gray. Each sits over a black copy shifted
      // one pixel left and down, giving a shadow.
      if (selected == 0) {
        game.drawText(game.screenW / 2 - 21, 106 * game.screenH / 240, 0, game.strings[15], 10);
        game.drawText(game.screenW / 2 - 21, 120 * game.screenH / 240, 0, game.strings[16], 10);
        game.drawText(game.screenW / 2 - 20, 105 * game.screenH / 240, 16777215, game.strings[15], 10);
        game.drawText(game.screenW / 2 - 20, 119 * game.screenH / 240, 8421504, game.strings[16], 10);
      }
      else {
        game.drawText(game.screenW / 2 - 21, 106 * game.screenH / 240, 0, game.strings[15], 10);
        game.drawText(game.screenW / 2 - 21, 120 * game.screenH / 240, 0, game.strings[16], 10);
        game.drawText(game.screenW / 2 - 20, 105 * game.screenH / 240, 8421504, game.strings[15], 10);
        game.drawText(game.screenW / 2 - 20, 119 * game.screenH / 240, 16777215, game.strings[16], 10);
      }
      if (game.cursorImages != null) {
        game.setSpriteFlags(game.cursorImages[14], 2);
        // The cursor steps by the scaled gap between the two option rows. With screenH 240 that
        // gap is 14 pixels.
        game.moveSprite(game.cursorImages[14], game.screenW / 2 - 22, 106 * game.screenH / 240 + selected * ((120 * game.screenH / 240 - 106 * game.screenH / 240) / 1) + 1);
      }
      else {
        // Without cursor images, a text arrow is used instead, with a fixed 35-pixel step.
        game.drawText(-10 * game.screenW / 240, 105 * game.screenH / 240 + selected * 35, 16777215, ">>       ", 1);
      }
    }
    catch (Throwable t) {}
  }
  
  public static void runStateMachine() {
    switch (phase) {
      // Stages above 7 load all four shared pictures (files 16 to 19 into slots 0 to 3). Other
      // stages load only their first picture.
      case 0: {
        timer = 0;
        phase = 3;
        game.setMode(1, 40);
        if (stageIndex > 7) {
          loadStoryImage(16, 0);
          loadStoryImage(16, 1);
          loadStoryImage(16, 2);
          loadStoryImage(16, 3);
        } else {
          loadStoryImage(stageIndex << 1, 0);
        }
        break;
      }
      case 1: {
        // A page stays for 350 frames, during which up to 175 characters appear.
        if (timer == 350) {
          if (step == stepCounts[stageIndex] - 1) {
            phase = 4;
          }
          else if (pageImages[stageIndex][step] != pageImages[stageIndex][step + 1]) {
            // Stage 4 swaps to its second picture at once, without the transition used by the
            // other stages.
            if (stageIndex == 4) {
              timer = 0;
              phase = 1;
              ++step;
              loadStoryImage((stageIndex << 1) + 1, 0);
            }
            else {
              phase = 2;
              game.setMode(2, 40);
            }
          }
          else {
            timer = 0;
            phase = 1;
            ++step;
          }
        }
        break;
      }
      case 2: {
        // The next step starts only once the canvas reports effectState -1 after setMode(2, 40).
        if (game.effectState == -1) {
          // After the last page, all four story sprites are freed, the selection is reset and the
          // match is reset before the scene returns to 0.
          if (step == stepCounts[stageIndex] - 1) {
            game.prevIndex = 0;
            game.selectedIndex = 0;
            game.phaseFlag = 1;
            for (int i = 0; i < 4; ++i) {
              game.unloadImage(spriteIds[i]);
              spriteIds[i] = -1;
            }
            game.setMode(1, 240);
            game.resetMatch();
            game.finished = true;
            game.scene = 0;
          }
          else {
            timer = 0;
            phase = 3;
            game.setMode(1, 40);
            ++step;
            // Only stages below 8 have a second picture to load. Later stages keep their four
            // pictures for the whole story.
            if (stageIndex < 8) {
              loadStoryImage((stageIndex << 1) + 1, 0);
            }
          }
        }
        break;
      }
      case 3: {
        // Text reveal starts only when effectState reaches 0.
        if (game.effectState == 0) {
          timer = 0;
          phase = 1;
        }
        break;
      }
      case 4: {
        // Phase 4 is entered at timer 350, so without a key press it ends by itself at timer 500,
        // about 150 frames later.
        if (game.keyState(65536) == 0 && timer != 500) {
          break;
        }
        phase = 2;
        game.setMode(2, 40);
        break;
      }
      default:
        break;
    }
    ++timer;
    // The screen is cleared to black before the sprites are placed each frame.
    game.fillRect(0, 0, game.screenW, game.screenH, 0);
    if (stageIndex > 7) {
      // Stage 9, for example, reads pieceOrder[4..7].
      final int orderBase = stageIndex - 8 << 2;
      for (int j = 0; j < 4; ++j) {
        game.moveSprite(spriteIds[GameScreen.pieceOrder[orderBase + j]], GameScreen.positions[j << 1], GameScreen.positions[(j << 1) + 1]);
        game.setSpriteFlags(spriteIds[GameScreen.pieceOrder[orderBase + j]], 2);
      }
    }
    else {
      game.moveSprite(spriteIds[0], 120, 80);
      game.setSpriteFlags(spriteIds[0], 2);
    }
    if (phase == 4) {
      game.drawTextColor(0, game.screenH / 3, 17578, 0, game.strings[288], 4);
    }
    final int textY = game.screenH * 71 / 100;
    // One character appears every two frames across the five rows in order. At timer 30, 15
    // characters show: a 10-character first row in full and 5 characters of the second row.
    if (phase == 1 || phase == 2 || phase == 4) {
      // 時間に応じて文字を1文字ずつ表示する
      int visible = timer / 2;
      for (int row = 0; row < 5; ++row) {
        final String text = game.strings[GameScreen.stageOffsets[stageIndex] + step * 5 + row];
        final int length = text.length();
        // A row equal in length to the remaining count falls to the else branch, which still shows
        // it whole and stops later rows.
        if (length < visible) {
          visible -= length;
          game.drawText(15, textY + (row << 4), 16777215, text, 0);
        }
        else {
          game.drawText(15, textY + (row << 4), 16777215, text.substring(0, visible), 0);
          visible = 0;
        }
      }
    }
    // The title bar is cleared whenever anything else set it, so story pages show no title.
    if (!game.titleText.equals("")) {
      ((Displayable)game).setCommandListener(null);
      game.titleText = "";
      game.subText = "";
      game.titleDirty = true;
      game.setTitle(game.titleText, game.subText);
    }
  }
  
  private static void loadStoryImage(final int fileIndex, final int slot) {
    try {
      // The old sprite in this slot is freed first. If loading then fails, the catch leaves the
      // slot at -1.
      if (GameScreen.spriteIds[slot] != -1) {
        game.unloadImage(GameScreen.spriteIds[slot]);
        GameScreen.spriteIds[slot] = -1;
      }
      // Story slot n uses canvas image slot n+1. For example, fileIndex 6 with slot 0 loads
      // "/egu1.png" into image slot 1.
      game.imageFlags[1+slot] |= 1;
      game.images[1+slot] = null;
      game.imagesDirty = true;
      game.images[1+slot] = Image.createImage(new StringBuffer().append("/").append(GameScreen.imageFileNames[fileIndex + slot]).toString());
      game.imageAnchors[1+slot] = -1;
      game.imageScaleX[1+slot] = 1;
      game.imageScaleY[1+slot] = 1;
      game.imageW[1+slot] = game.images[1+slot].getWidth();
      game.imageH[1+slot] = game.images[1+slot].getHeight();
      // The sprite is allocated for the new image and bound to it with frame 0.
      GameScreen.spriteIds[slot] = game.allocateSprite(1+slot);
      game.bindSprite(GameScreen.spriteIds[slot], 1+slot, 0);
    }
    catch (Throwable t) {}
  }
}
