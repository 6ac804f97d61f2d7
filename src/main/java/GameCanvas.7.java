import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    int tickCount = 0;
    int scrollY = 0;
    int frameTable[][];
    int frameCount = 0;
    boolean paused = false;
    int counter = 0;
    int timer = 0;
    int phase = 0;
    int index = 0;
    int lastKey = 0;
    int viewWidth;
    Image spriteSheet;
    Image backgroundImage;
    int mode;
    int cooldown;
    byte attackFlag2;
    byte attackFlags;
    byte animFrame2;
    byte actionState;
    byte actionState2;
    String statusText;
    String opponentName;
    int pauseTimer;
    int crashFlag;
    int cursorFrame;
    int choiceIndex;
    int countdown;
    short comboTimer;
    short attackTimer;
    short inputMask;
    short bgmVolume;
    byte playerSide2;
    byte activeSide;
    int comboCount;
    int blocked;
    int difficulty;
    byte accelX;
    byte decelY;
    byte pauseFlag;
    byte animIndex3;
    short comboMeter;
    byte jumpFlag;
    int bonusPoints;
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
    int colorTable[] = new int[56];
    int bestScores[] = new int[7];
    int buttonIds[];
    int fontIds[];
    int stageLimit;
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
    FighterState player1 = new FighterState(this);
    FighterState player2 = new FighterState(this);
    FighterState player;
    FighterActor activeEffect2;
    FighterState activePlayer;
    FighterActor effects2[] = new FighterActor[4];
    int animIndex2 = 0;
    byte demoFlag = 0;
    FrameAnimator frameSprites[][];
    FrameAnimator attackFrameRow[];
    FrameAnimator cpuFrames[];
    byte paletteData[][];
    FrameAnimator animations[][][] = new FrameAnimator[2][][];
    byte branchTable[][][];
    short bgOffsets[];
    FrameAnimator animFrames2[][];
    byte bufferBytes[] = new byte[48];
    int animOffset;
    boolean awaitingOption = false;
    boolean roundOver = false;
    String messages[] = null;
    int cursorIndex;
    int buttonRects[][] = {{0, 0, 48, 18}, {48, 0, 52, 18}, {0, 18, 52, 18}, {52, 18, 48, 18}, {0, 36, 52, 18},
            {52, 36, 60, 18}};
    byte modeFlag;
    int cellOwners[];
    int hitFlags[];
    int animFrames[];
    int beatCount;
    int beatTotal = 0;

    private void runRoundStart() {
        drawHud();
        switch (cursorFrame) {
        case 0:
            tickCount++;
            animFrame2 = 1;
            attackFlag2 = 1;
            setSpriteFlags(buttonIds[0], 2);
            setSpriteScale(buttonIds[0], 50, 0);
            setSpritePosition(buttonIds[0], screenWidth / 2, 24);
            if(player1.roundsWon >= 1) {
                setSpriteFlags(buttonIds[1], 2);
                setSpritePosition(buttonIds[1], 18, 58);
            }
            if(player2.roundsWon >= 1) {
                setSpritePosition(buttonIds[3], 220, 58);
                setSpriteFlags(buttonIds[3], 2);
            }
            setSpriteSource(buttonIds[5], fontIds[3], 9);
            setSpriteSource(buttonIds[6], fontIds[3], 9);
            setSpriteFlags(buttonIds[5], 2);
            setSpriteFlags(buttonIds[6], 2);
            setSpriteScale(buttonIds[5], 0, 0);
            setSpriteScale(buttonIds[6], 0, 0);
            setSpritePosition(buttonIds[5], 122, 38);
            setSpritePosition(buttonIds[6], 108, 38);
            // bgmVolume indexes the 6 rows of buttonRects, so it must be 0..5 here. runFight
            // increments it at the end of each fight.
            setSpriteRect(buttonIds[7], buttonRects[bgmVolume][0], buttonRects[bgmVolume][1], buttonRects[bgmVolume][2], buttonRects[bgmVolume][3]);
            setSpriteScale(buttonIds[7], 50, 0);
            setSpritePosition(buttonIds[7], 120, 120);
            setSpriteFlags(buttonIds[7], 2);
            setCommandListener(null);
            currentTitle = messages[4];
            currentSubtitle = "";
            awaitingOption = true;
            setOptionTexts(currentTitle, currentSubtitle);
            countdown = 20;
            cursorFrame++;
            break;

        case 1:
            // The round intro waits 20 frames, then 30 more once beatCount is zero, then another
            // 30.
            if(--countdown == 0) {
                roundOver = false;
                countdown = 30;
                startWipe(1, 20);
                cursorFrame++;
            }
            break;

        case 2:
            // Short-circuit: the countdown only advances while beatCount is zero.
            if(beatCount == 0 && --countdown == 0) {
                countdown = 30;
                setSpriteRect(buttonIds[7], buttonRects[3][0], buttonRects[3][1], buttonRects[3][2], buttonRects[3][3]);
                SoundManager.playBgmLoop();
                cursorFrame++;
                beatTotal = 0;
            }
            break;

        case 3:
            if(--countdown == 0)
                attackFlag2 = 0;
            break;

        default:
            break;
        }
        // attackFlag2 stays 1 from case 0 until case 3 clears it. The sequence then resets unless
        // pauseTimer is 6.
        if(attackFlag2 == 0 && pauseTimer != 6) {
            clearSpriteFlags(buttonIds[7], 2);
            crashFlag++;
            cursorFrame = 0;
        }
        updateAllSystems();
    }

    private void runFight() {
        if(runStateMachine() != 0)
            return;
        // Post-increment: the test sees 0..240 before the reset, so the bonus comes once every 241
        // calls.
        if(inputMask++ >= 240) {
            inputMask = 0;
            comboTimer += 3;
            awardBonus();
        }
        short moveFlags;
        if(player1.humanControlled != 0)
            moveFlags = player1.heldKeys;
        else
            moveFlags = player2.heldKeys;
        // comboMeter is read as an unsigned 16-bit count. It runs through the negative shorts and
        // stops at 65535 (all bits set) instead of wrapping to zero.
        if((moveFlags & 0x3f0) != 0 && (comboMeter & 0xffff) != 65535)
            comboMeter++;
        resolveHitOrder();
        drawHud();
        if(decelY != 0) {
            crashFlag++;
            cursorFrame = 0;
            choiceIndex = 0;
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
                    applyHit2(player1, player2);
                if(player2.humanControlled != 0 || attackFlags == 0)
                    applyHit2(player2, player1);
            }
        }
        if(animIndex3 == 0) {
            // Two-digit timer: 57 shows 7 in the ones sprite and 5 in the tens sprite. After time
            // is up it shows 00.
            setSpriteFrameIndex(buttonIds[5], difficulty % 10);
            setSpriteFrameIndex(buttonIds[6], difficulty / 10);
        } else {
            setSpriteFrameIndex(buttonIds[5], 0);
            setSpriteFrameIndex(buttonIds[6], 0);
        }
    }

    private void drawHud() {
        if(actionState2 == 0) {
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
        // colorTable[12] holds the best score overall and colorTable[13] the character that set
        // it.
        if(player1.score > colorTable[12]) {
            colorTable[12] = player1.score;
            colorTable[13] = player1.characterId;
        }
        // best score per character, stored as four big-endian bytes
        byte slot = player1.characterId;
        int packed = (bufferBytes[slot * 4 + 0] & 0xff) << 24 | (bufferBytes[slot * 4 + 1] & 0xff) << 16 | (bufferBytes[slot * 4 + 2] & 0xff) << 8 | bufferBytes[slot * 4 + 3] & 0xff;
        if(player1.score > packed) {
            bufferBytes[slot * 4 + 0] = (byte)(player1.score >> 24 & 0xff);
            bufferBytes[slot * 4 + 1] = (byte)(player1.score >> 16 & 0xff);
            bufferBytes[slot * 4 + 2] = (byte)(player1.score >> 8 & 0xff);
            bufferBytes[slot * 4 + 3] = (byte)(player1.score & 0xff);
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
        String bestText = (new StringBuffer()).append("         ").append(Integer.toString(colorTable[12])).toString();
        String bestDigits = bestText.substring(bestText.length() - 8);
        addText(screenWidth - (10 * screenWidth) / 240, textY, 0xf98c3d, (new StringBuffer()).append("").append(bestDigits).toString(), 5);
        addText(10, textY2, 0xf98c3d, (new StringBuffer()).append("").append(statusText).toString(), 0);
        String opText = (new StringBuffer()).append("         ").append(opponentName).toString();
        // Names longer than 8 characters lose their leading characters.
        String opDigits = opText.substring(opText.length() - 8);
        addText(screenWidth - 10, textY2, 0xf98c3d, (new StringBuffer()).append("").append(opDigits).toString(), 5);
    }

    private void copyNextFrames() {
        // Keeps this frame's keys so the next frame can compare against them.
        player1.previousKeys = player1.keys;
        player2.previousKeys = player2.keys;
    }

    private void mirrorFacing() {
        // Turns each fighter's raw keys into keys relative to the opponent: when the opponent
        // stands to the right, bits 4 and 8 are swapped. At equal positions neither side is
        // swapped.
        FighterState player1 = this.player1;
        FighterState player2 = this.player2;
        short cx1 = player1.keys;
        short cx1Alt = player1.previousKeys;
        if(highWord(player2.posX) > highWord(player1.posX)) {
            cx1 = flipFacingBits(cx1);
            cx1Alt = flipFacingBits(cx1Alt);
        }
        player1.facingKeys = cx1;
        player1.previousFacingKeys = cx1Alt;
        short cx2 = player2.keys;
        short cx2Alt = player2.previousKeys;
        if(highWord(player1.posX) > highWord(player2.posX)) {
            cx2 = flipFacingBits(cx2);
            cx2Alt = flipFacingBits(cx2Alt);
        }
        player2.facingKeys = cx2;
        player2.previousFacingKeys = cx2Alt;
    }

    // swaps the two direction bits 4 and 8
    private short flipFacingBits(short flags) {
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
    private int runStateMachine() {
        switch(demoFlag) {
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
            actionState2 = 1;
            demoFlag++;
            SoundManager.stopAll(0);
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
            SoundManager.seIndex = 1;
            break;

        case 2:
            setTextLayout(32, 0, 8);
            drawHud();
            demoFlag++;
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
            actionState2 = 0;
            demoFlag = 0;
            // Music resumes on unpause only when bestScores[3] is nonzero.
            if(bestScores[3] != 0)
                SoundManager.playBgmLoop();
            break;

        default:
            break;
        }
        return 1;
    }

    private void resolveHitOrder() {
        tickRoundTimer();
        // Once a round is decided, wait until both fighters report roundEndReady. decelY then ends
        // the fight in runFight.
        if(pauseFlag != 0) {
            if((player1.roundEndReady & player2.roundEndReady) != 0)
                decelY = 1;
            return;
        }
        // Time up: the higher finalHealth wins, and a tie goes to player1.
        if(animIndex3 != 0) {
            player1.finalHealth = player1.health;
            player2.finalHealth = player2.health;
            if(player1.finalHealth >= player2.finalHealth)
                applyHit(player1, player2);
            else
                applyHit(player2, player1);
            return;
        }
        // Negative health counts as knocked out.
        if(player2.health >= 0) {
            if(player1.health < 0) {
                handleHit(player2, (byte)-3, (byte)0);
                applyHit(player2, player1);
            }
            return;
        }
        if(player1.health >= 0) {
            handleHit(player1, (byte)-3, (byte)0);
            applyHit(player1, player2);
        } else {
            handleHit(player2, (byte)-3, (byte)0);
            pauseFlag = -1;
            applyHit(player1, player2);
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
            // animIndex3, which resolveHitOrder treats as time up.
            blocked = 40;
            if(--difficulty == 0) {
                animIndex3 = 1;
                setTimerDefaults();
                return;
            }
        }
    }

    private void applyHit(FighterState attacker, FighterState defender) {
        // pauseFlag becomes sideIndex + 1, so it is nonzero for side 0. That freezes the timer and
        // routes resolveHitOrder into its wait branch.
        pauseFlag = (byte)(attacker.sideIndex + 1);
        attacker.roundsWon++;
        playerSide2 = (byte)(attacker.sideFlag | attacker.humanControlled);
        activeSide = attacker.sideIndex;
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
                player.fighterState.posX = addHigh16(player.fighterState.posX, overflow);
        }
        if(highWord(player.posX) >= (stageWidth - halfWidth) + animIndex2) {
            player.wallContact = 2;
            short overflow = (short) ((stageWidth - halfWidth + animIndex2) - highWord(player.posX));
            player.posX = setHigh16(player.posX, stageWidth - halfWidth + animIndex2);
            if(player.holding != 0)
                player.fighterState.posX = addHigh16(player.fighterState.posX, overflow);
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
            SoundManager.playSe(1, 11, 0);
            break;

        case 39:
            SoundManager.playSe(1, 12, 0);
            break;

        case 40:
        case 43:
            SoundManager.playSe(1, 7, 0);
            break;

        case 41:
        case 42:
        case 44:
        case 45:
            SoundManager.playSe(1, 8, 0);
            break;

        case 46:
            SoundManager.playSe(1, 5, 0);
            break;

        case 47:
            SoundManager.playSe(1, 13, 0);
            break;

        case 114:
        case 116:
            SoundManager.playSe(1, 6, 0);
            break;

        default:
            return;
        }
    }

    private void updateActors() {
        // Slots are walked from 3 down to 0. Unknown types are switched off.
        for(int k = 3; k >= 0; k--) {
            activeEffect2 = effects2[k];
            if(activeEffect2.active == 0)
                continue;
            switch(activeEffect2.type) {
            case 32:
                updateActorPhase();
                break;

            case 35:
                updateSecondaryActor();
                break;

            default:
                activeEffect2.active = 0;
                break;
            }
        }

    }

    /**
     * Releases type 32 and 35 actors whatever their phase.
     */
    private void updateIdleActors() {
        for(int k = 3; k >= 0; k--) {
            activeEffect2 = effects2[k];
            if(activeEffect2.active == 0)
                continue;
            switch(activeEffect2.type) {
            case 32:
            case 35:
                releaseActor();
                break;

            default:
                activeEffect2.active = 0;
                break;
            }
        }

    }

    private void updateActorPhase() {
        switch(activeEffect2.phase) {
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
        FighterActor effect = activeEffect2;
        effect.phase++;
        int frameId;
        // kind is rewritten to the loadEffectFrame table index: kind 3 uses table 2, kinds 4 and 5
        // use table 1, and any other kind uses table 0.
        if(effect.kind == 3) {
            frameId = comboCount2;
            effect.kind = 2;
        } else if(effect.kind == 4 || effect.kind == 5) {
            frameId = blockCount;
            effect.kind = 1;
        } else {
            frameId = damageTaken;
            effect.kind = 0;
        }
        // A frame id of zero or less creates no sprite, but phase has already advanced.
        if(frameId > 0) {
            ((FighterState) (effect)).spriteId = (short)addSprite(frameId);
            setSpriteFlags(((FighterState) (effect)).spriteId, 0x2000);
            setSpriteScale(((FighterState) (effect)).spriteId, 60, 20);
            setSpritePosition(((FighterState) (effect)).spriteId, highWord(effect.posX), highWord(effect.posY));
            resetEffectCycle(effect);
            setSpriteFrameIndex(((FighterState) (effect)).spriteId, effect.frame);
            cellOwners[((FighterState) (effect)).spriteId] = 2;
        }
    }

    private void updateActorFrames() {
        FighterActor effect = activeEffect2;
        tickEffect(effect);
        // A negative step value marks the last entry and sends the effect to release.
        if(effect.stepValue < 0) {
            effect.phase++;
            return;
        }
        checkRange(effect);
        // Bit 0 of flip set means sprite flag 4 is cleared.
        if((effect.flip & 1) != 0)
            clearSpriteFlags(((FighterState) (effect)).spriteId, 4);
        else
            setSpriteFlags(((FighterState) (effect)).spriteId, 4);
        setSpriteFrameIndex(((FighterState) (effect)).spriteId, effect.frame);
    }

    private void releaseActor() {
        FighterActor effect = activeEffect2;
        clearEffect(effect);
        drawSprite(((FighterState) (effect)).spriteId);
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
        byte mode = effect.kind;
        byte step = effect.state;
        effect.frameTimer = stepTable[mode][step * 3 + 0];
        effect.frame = stepTable[mode][step * 3 + 2];
        effect.stepValue = stepTable[mode][step * 3 + 1];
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
        FighterState effect = activeEffect2;
        if(effect.kind == 2)
            runSecondaryPhase();
        else
            effect.active = 0;
    }

    private void runSecondaryPhase() {
        switch(activeEffect2.phase) {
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
        FighterState effect = activeEffect2;
        effect.phase++;
        setSecondaryOffset();
        effect.cycle = 0;
        effect.frameTimer = 16;
        effect.stepValue = 0;
        effect.frame = 0;
        if(effect.variant == 0)
            effect.spriteId = (short)addSprite(crouchCount);
        else
            effect.spriteId = (short)addSprite(effectTargetB);
        setSpriteFlags(effect.spriteId, 0x2000);
        setSpriteScale(effect.spriteId, 50, 50);
        setSpritePosition(effect.spriteId, highWord(effect.posX), highWord(effect.posY));
    }

    private void updateSecondaryFrames() {
        FighterActor effect = activeEffect2;
        FighterState source = effect.fighterState2;
        // The effect ends once the source stops attacking or leaves states 7 and 10.
        if(source.attacking != 0) {
            if(7 != source.state && 10 != source.state)
                effect.phase++;
        } else {
            effect.phase++;
        }
        if(--effect.frameTimer == 0) {
            // Frames cycle 0, 1, 2 every 16 ticks, with a sound on each step.
            effect.cycle++;
            if(effect.cycle == 3)
                effect.cycle = 0;
            effect.frameTimer = 16;
            effect.stepValue = 0;
            effect.frame = (short)effect.cycle;
            setSpritePosition(((FighterState) (effect)).spriteId, highWord(effect.fighterState2.posX), highWord(effect.posY));
            if((effect.flip & 1) != 0)
                clearSpriteFlags(((FighterState) (effect)).spriteId, 4);
            else
                setSpriteFlags(((FighterState) (effect)).spriteId, 4);
            setSpriteFrameIndex(((FighterState) (effect)).spriteId, effect.frame);
            SoundManager.playSe(1, 9, 0);
        }
    }

    private void setSecondaryOffset() {
        // x and y offset per character
        byte offsets[] = {
            0, 87, 3, 88, 6, 96, 0, 88, 0, 87, 
            10, 82, 16, 96, 0, 88, 0, 89, 7, 117, 
            -3, 104, 0, 83
        };
        FighterActor effect = activeEffect2;
        FighterState source = effect.fighterState2;
        short dx = (short)offsets[source.characterId * 2 + 0];
        short dy = (short)offsets[source.characterId * 2 + 1];
        if(source.flip != 0)
            dx = (short)-dx;
        effect.posX = setHigh16(effect.posX, dx + highWord(source.posX));
        effect.posY = setHigh16(effect.posY, dy + highWord(source.posY));
    }

}
