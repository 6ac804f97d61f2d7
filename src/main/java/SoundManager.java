/*
 * Plays the game's music and sound effects through MMAPI players. It also runs the loading steps,
 * title menu, character select, story pages, move-list help and a two-option prompt by reading and
 * writing fields of the shared GameCanvas in game. loadSounds builds the players and loadBgm swaps
 * the music track, and the play methods start them only while optionValues[3] is nonzero. Each
 * update call advances game.phase one loading step, and each updateScreen call dispatches on
 * game.menuStep, with game.phase, game.cursor and intermediateStateTop spreading a screen's work
 * over frames. The story screen keeps its own phase, timer and page here, reset by setStage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every member is static, so all callers share one set of players, one tracked effect index and
 * one story state; the class has no instance fields.
 */
final class SoundManager
{
    /**
     * only one music player exists at a time; loadBgm replaces it, and playBgm and stopSounds act on
     * whichever one is current
     */
    static private Player 	bgmPlayer;
    /**
     * One slot per entry of seFileNames at the same index, filled by loadSounds. The array is null
     * until loadSounds runs, so getSePlayer before then throws NullPointerException to its caller,
     * while playSe catches and logs it. A slot holds null when its player could not be created.
     */
    static private Player   sePlayers[];

    /**
     * index of the last effect started by playSe. Values 0..18 mean an effect is tracked. The
     * initial 999 and the -1 set by playBgm both fall outside that range, so stopSounds leaves effects
     * alone and playSe starts the next effect without checking any state
     */
    static  int    playingIndex = 999;
    /**
     * this order fixes the effect numbers passed to playSe. Entries 0..13 are opened as MIDI and
     * 14..18 as WAV, so moving a file across index 14 means changing loadSounds too. Entries 2 and
     * 3 name the same file but get separate players. The length must stay 19 to match seCount
     * and the range checks in stopSounds and playSe
     */
    static private String[] seFileNames = {
            "jingle_serif.mid",
            "jingle_vs.mid",
            "se_cursor_push.mid",
            "se_cursor_push.mid",
            "se_elec.mid",
            "se_futtobi.mid",
            "se_guard.mid",
            "se_hit1.mid",
            "se_hit2.mid",
            "se_piyori.mid",
            "se_rolling.mid",
            "se_swing1.mid",
            "se_swing2.mid",
            "se_tyakuti.mid",
            "v_hadou.wav",
            "v_shoryu.wav",
            "v_sonicb.wav",
            "v_win.wav",
            "v_lose.wav",
    };
    /**
     * Indexed by the bgmIndex passed to loadBgm, so valid indexes are 0..11. Every track is opened
     * as MIDI, and loadSounds opens entry 0 so a music player exists before any loadBgm call.
     */
    static private String[] bgmFileNames = {
            "bgm_ryu.mid",
            "bgm_honda.mid",
            "bgm_blanka.mid",
            "bgm_guile.mid",
            "bgm_ken.mid",
            "bgm_chunli.mid",
            "bgm_zangief.mid",
            "bgm_dhalsim.mid",
            "bgm_bison.mid",
            "bgm_sagat.mid",
            "bgm_balrog.mid",
            "bgm_vega.mid"
    };

    /**
     * The canvas whose fields drive every screen and setting read here. Its class is also the
     * anchor for getResourceAsStream, so sound files are found through that class's loader. It
     * must be assigned before loadSounds, loadBgm, the play methods or any screen method runs,
     * since they all read it.
     */
    public static GameCanvas game;

    /**
     * Runs four passes, each failure caught and logged on its own so one missing file does not
     * stop the rest: allocate the effect array, create the 19 effect players, create the music
     * player for track 0, then prefetch every player. All creation happens before any prefetch, so
     * a failed create shows up twice in the log: once as Error108 or Error109, and again as
     * Error110 or Error111 when its prefetch meets null.
     */
    public static void loadSounds
            (	)
    {

        // must equal seFileNames.length; playSe and stopSounds hard-code the same 19 as their upper
        // bound
        final int seCount = 19;


        try
        {
            // A failure here is logged, and sePlayers keeps whatever it held before.
            sePlayers = new Player[seCount];
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error107: " + e);
        }


        // Walks from slot 18 down to 0; each slot is filled independently, so the order changes
        // only the order of any log lines.
        for (int i = seCount - 1; i >= 0; --i)
        {
            try
            {
                // The leading slash makes the name absolute from the root of the class path, as
                // Class.getResourceAsStream defines it. A missing file yields a null stream, which
                // Manager.createPlayer rejects with an exception that lands in the catch below.
                InputStream is = game.getClass().getResourceAsStream("/" + seFileNames[i]);
                // The type string tells MMAPI how to decode the stream, and it is picked by
                // position alone, never by looking at the file name.
                if (i < 14) {
                    sePlayers[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    sePlayers[i] = Manager.createPlayer(is, "audio/x-wav");
                }

            }
            catch (Exception e)
            {
                DebugLog.writeLog("Error108: " + e);
                // Null marks the slot as unusable: the prefetch pass below and playSe throw on it
                // and log, and getSePlayer hands the null on to its caller.
                sePlayers[i] = null;
            }
        }

        try
        {
            // Track 0 of bgmFileNames is opened here so that playBgm has a player before any
            // loadBgm call picks another track.
            InputStream is = game.getClass().getResourceAsStream("/" + bgmFileNames[0]);
            bgmPlayer = Manager.createPlayer(is, "audio/midi");
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error109: " + e);
            bgmPlayer = null;
        }

        // Prefetch runs as a separate pass after every create; in MMAPI it acquires the decoding
        // resources up front, so a later start begins with less delay. A null slot throws here and
        // is logged as Error110, and the loop goes on to the next slot.
        for (int i = 0; i < seCount; ++i)
        {
            try
            {	sePlayers[i].prefetch();
            }
            catch (Exception e)
            {
                DebugLog.writeLog("Error110: " + e);
            }
        }

        // A null bgmPlayer left by a failed create throws here and is logged as Error111; the
        // method still returns normally.
        try
        {	bgmPlayer.prefetch();
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error111: " + e);
        }

    }


    /**
     * bgmIndex must be 0..11. An out-of-range index or a failed create leaves bgmPlayer null and
     * logs, and the prefetch below then logs a second error
     */
    public static void loadBgm
    (int bgmIndex)
    {
        // The old player is closed before the new one is created, so the two never hold audio
        // resources together. In MMAPI a closed player can never be used again, which is why the
        // field is overwritten on success or set to null on failure.
        if (bgmPlayer != null)
        {
            bgmPlayer.close();
        }
        try
        {
            // An index outside 0..11 throws ArrayIndexOutOfBoundsException here, and the catch
            // below turns it into a null bgmPlayer. Because the old player is already closed, no
            // music player is left until a later successful call.
            InputStream is = game.getClass().getResourceAsStream("/" + bgmFileNames[bgmIndex]);
            bgmPlayer = Manager.createPlayer(is, "audio/midi");
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error112: " + e);
            bgmPlayer = null;
        }

        // Prefetching right after creation lets playBgm start the track without first acquiring
        // resources; a null bgmPlayer throws and is logged as Error113.
        try
        {	bgmPlayer.prefetch();
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error113: " + e);
        }
    }

    /** The effect player of slot index, or null when it could not be created. */
    static Player getSePlayer(int index) {
        // No bounds or null check: an index outside 0..18 throws ArrayIndexOutOfBoundsException,
        // and a call before loadSounds throws NullPointerException, both to the caller.
        return sePlayers[index];
    }

    /** Frees the player's resources; it stays usable and prefetches again on its next start. */
    static void releasePlayer(Player player) {
        // A null player is ignored, so callers may pass the result of getSePlayer for a slot whose
        // create failed.
        if (player != null) {
            // In MMAPI, deallocate on a started player stops it first, then gives back the
            // resources that prefetch acquired.
            player.deallocate();
        }
    }

    /**
     * channel and pan are not used. Nothing plays when optionValues[3] is 0 or saveRecord[0] is 0;
     * playBgm instead requires saveRecord[0] to be 0
     */
    public static void playEffect(int channel, int seIndex, int pan) {
        // optionValues[3] also sets the effect volume in playSe, as 20 times its value, so 0 would
        // play at level 0; returning here skips the player calls entirely.
        if (game.optionValues[3] == 0) { return; }
        // playSe is also called directly in this class, for example on the title confirm, and that
        // path skips this saveRecord[0] check.
        if (game.saveRecord[0] == 0) { return; }
        playSe(seIndex);
    }
    /**
     * Stops the music player and the effect last started by playSe, each in its own try so a
     * failure on one still lets the other stop. In MMAPI, stopped players stay prefetched, so a
     * later playSe or playBgm can start them again without reloading.
     */
    static public void stopSounds
    ()
    {
        if (bgmPlayer != null)
        {
            try
            {
                // In MMAPI, stop on a player that is not started returns without effect, so no
                // state check is needed first.
                bgmPlayer.stop();
            }
            catch (Exception e)
            {
                DebugLog.writeLog("Error114: " + e);
            }
        }
        // playingIndex is not cleared after the stop. The stopped player no longer reports
        // STARTED, so the next playSe call starts its effect at once.
        if ((playingIndex >= 0) && (playingIndex < 19))
        {
            // A null slot at playingIndex throws NullPointerException here, which is logged as
            // Error116.
            try
            {	sePlayers[playingIndex].stop();
            }
            catch (Exception e)
            {
                DebugLog.writeLog("Error116: " + e);
            }
        }
    }
    /**
     * Plays at most one effect at a time and queues nothing. A request starts only when no tracked
     * effect is running; otherwise it is dropped without a log entry. Example: with effect 7 still
     * playing, playSe(3) does nothing, and a call after effect 7 ends starts effect 3. sound must
     * be 0..18; any other value throws after playingIndex has already taken it, and is logged as
     * Error117.
     */
    static public void playSe
            (int sound)
    {
        // A zero here returns before any player is touched, so playingIndex keeps its old value.
        if (game.optionValues[3] == 0) { return; }

        try
        {
            // The two range tests must come first: the || stops before sePlayers[playingIndex] is
            // read, so the initial 999 and playBgm's -1 never index the array. getState reports
            // STARTED only while the clip is still sounding, so a finished one-shot effect lets
            // the next request through.
            if (playingIndex < 0 || playingIndex >= 19 || sePlayers[playingIndex].getState() != Player.STARTED)
            {
                // The slot is recorded before the calls that can throw, so even a failed start
                // leaves playingIndex pointing at this slot for stopSounds and the next playSe.
                playingIndex = sound;
                // A loop count of 1 plays the clip once per start; it is set before start, while
                // the player is not yet running this request.
                sePlayers[sound].setLoopCount(1);
                // A null slot fails the instanceof and gives null, as does a player that offers no
                // VolumeControl. Either way setLevel throws, the catch logs it, and start below is
                // never reached, so that effect stays silent.
                VolumeControl vc = (VolumeControl)(sePlayers[sound] instanceof Controllable ? ((Controllable)sePlayers[sound]).getControl("VolumeControl") : null);
                // the level is 20 per volume step, so optionValues[3] = 3 gives 60 on MMAPI's 0..100
                // scale
                vc.setLevel(20*game.optionValues[3]);

                playingIndex = sound;
                // start returns without waiting for the clip to finish, so the caller keeps
                // running while it plays.
                sePlayers[sound].start();

                // The calling thread pauses about a millisecond after start; an
                // InterruptedException from the sleep is caught and logged like any other failure.
                Thread.sleep(1);
            }
        }
        catch (Exception e){
            DebugLog.writeLog("Error117: "+e);
        }
    }

    /**
     * music plays only while optionValues[3] is nonzero, saveRecord[0] is 0 and musicMode is not 1. The
     * player must already exist from loadSounds or loadBgm; a null bgmPlayer gives a null vc, and
     * the failure is logged
     */
    static public void playBgm(
    )
    {
        // Music is gated on the same optionValues[3] that scales its level, so 0 both silences it
        // and skips the player calls.
        if (game.optionValues[3] == 0) { return; }

        if (game.saveRecord[0] != 0) { return; }

        try
        {

            // This return sits inside the try but throws nothing, so musicMode 1 leaves the player
            // untouched and logs nothing.
            if (game.musicMode == 1) { return; }

            // The level is 20 per step, as in playSe, so optionValues[3] = 5 gives 100, the top of
            // MMAPI's 0..100 range; setLevel clamps any larger product to 100.
            VolumeControl vc = (VolumeControl) (bgmPlayer instanceof Controllable ? ((Controllable) bgmPlayer).getControl("VolumeControl") : null);
            vc.setLevel(20*game.optionValues[3]);

            // A loop count of -1 repeats the track until stop is called. MMAPI refuses
            // setLoopCount on a started player with IllegalStateException, so a call while the
            // music is already playing is logged as Error118 and the running track continues
            // unchanged.
            bgmPlayer.setLoopCount(-1);

            // Set before start, so the last effect is no longer tracked even if start then fails;
            // stopSounds afterwards stops only the music.
            playingIndex = -1;
            bgmPlayer.start();



        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error118: " + e);
        }
    }






    /**
     * same as stopSounds
     */
    public static void stopAll
            (   )
    {
        SoundManager.stopSounds();
    }


    /**
     * loading sequence run one step per call, keyed on game.phase. Steps 0, 3, 4 and 5 also advance
     * menuStep. An exception is logged, and when it hits before the increment the same step is
     * retried on the next call. After step 10 the final branch resets game.phase and the menu fields
     * to 0
     */
    public static void update
    (   )
    {

        // One try covers every step, so a failure anywhere skips the rest of that step but still
        // reaches the System.gc() after the catch.
        try
        {

            if(game.phase == 0) {
                game.phase ++;
                game.menuStep ++;
            }
            else if(game.phase == 1) {
                // Both arrays are allocated fresh on every pass through this step, discarding any
                // earlier contents: 3 by 20 ints and 4 by 20 ints.
                game.tileFlags = new int[3][20];
                game.tileMapB = new int[4][20];

                // phase advances only after both calls return, so if either throws, the arrays
                // above are allocated again on the retry.
                game.layoutMenuText();
                game.initTexts(16);

                game.phase ++;
            }
            else if(game.phase == 2) {
                // The four tables load in one call. A throw from a later load leaves the earlier
                // fields already assigned, and the retry loads all four again.
                game.tableA = game.loadIntData(3820);
                game.tableB = game.loadIntData(3818);
                game.moveTable = game.loadShortData(3768);
                game.shortsB = game.loadShortData(3769);

                game.phase ++;
            }
            else if(game.phase == 3) {
                // The chained assignment sets all four selections to 0 in one statement.
                game.selectedA = game.selectedB = game.selectedC = game.selectedD = 0;

                game.phase ++;
                game.menuStep ++;
            }
            else if(game.phase == 4) {
                // Both players are cleared before they are linked, so clearState, which runs
                // first, cannot disturb the opponent links made next.
                game.clearState(game.player1);
                game.clearState(game.player2);
                // cross-links the two players: each one's opponent is the other
                game.player1.opponent = game.player2;
                game.player2.opponent = game.player1;

                game.phase ++;
                game.menuStep ++;
            }
            else if(game.phase == 5) {
                // The counts 64 and 50 are passed as given; if either call throws, phase stays at
                // 5 and both run again on the next call.
                game.initSprites(64);
                game.allocImages(50);

                // game.phase advances twice in this step, 5 to 7, so no step-6 branch runs; a value
                // of 6 would fall into the final reset branch
                game.phase ++;



                game.phase ++;
                game.menuStep ++;
            }
            else if(game.phase == 7) {
                // Like step 5, this step adds two to phase, 7 to 9, so no step-8 branch exists;
                // the value 8 would reach the final reset branch.
                game.initBoxes(16);
                game.phase ++;





                game.phase ++;
            }
            else if(game.phase == 9) {
                game.dialogCounter += 9;

                // game.phase advances before the image load, so a failed load is logged inside and
                // the sequence still moves on
                game.phase ++;



                try
                {
                    // Loaded with Image.createImage from the class path root; on failure backImage
                    // keeps its earlier value.
                    game.backImage = Image.createImage("/zzz.png");
                }
                catch(Exception e){
                    DebugLog.writeLog("Error120: "+e);
                }
            }
            else if(game.phase == 10) {
                // Step 10 only moves phase to 11, so the reset branch runs one call later.
                game.phase ++;
            }
            else {
                game.phase ++;
                // whatever game.phase held, it ends at 0, so the next call starts again at step 0
                game.phase=0;
                // The menu fields return to 0 together, so the screen code in updateScreen starts
                // again from menuStep 0 and cursor 0.
                game.gameState = 0;
                game.menuState = 0;
                game.menuStep = 0;
                game.cursor = 0;
                game.selection = 0;
                game.optionsScreen = 0;

                System.gc();
            }
        }
        catch(Exception e){
            DebugLog.writeLog("Error121: "+e);
        }

        // A second collection request follows every call, including the reset branch and any
        // logged failure.
        System.gc();

    }






    /**
     * per-frame dispatch on menuStep 0..7; other values do nothing. Within a screen, game.phase
     * or game.cursor spreads the work over frames, and each finished part returns so only one runs
     * per frame. Any exception is logged and the frame ends
     */
    public static void updateScreen
            (   )
    {
        // twelve display names, indexed by the same character numbers as charPos, menuPos and
        // characterId (0..11); the entries follow the order of bgmFileNames
        String[] charNames = {"RYU","E.HONDA","BLANKA","GUILE","KEN","CHUN LI","ZANGIEF","DHALSIM","M.BISON","SAGAT","BALROG","VEGA"};

        // A single try wraps the dispatch, so a throw ends the frame and is logged as Error121,
        // the same tag update uses. A stage that throws before its own counter moves runs again on
        // the next frame.
        try
        {
            // The title menu can leave menuStep at -1 or -5, and those values match no case here.
            switch (game.menuStep)
            {
                // startup spread over ten frames, game.phase 0..9; step 9 moves to screen 1 and
                // resets game.phase to 0
                case 0:
                {
                    // A collection is requested on every startup frame, before the step runs.
                    System.gc();
                    if (game.phase == 0) {

                        // needsLoad true tells the first character-select stage that the images
                        // are already loaded, so it skips its per-item reload and only sets the
                        // title; that stage clears the flag.
                        game.needsLoad = true;

                        game.optionCount = 12;
                        // optionCount is 12 here only to size charPos as 12 rows of two frame ids,
                        // one per character and variant; the field is reused with other meanings
                        // later.
                        game.charPos = new int[game.optionCount][2];
                        game.dialogCounter ++;
                        game.loadProgress ++;

                        game.phase ++;
                        return;
                    }
                    else if (game.phase == 1) {
                        // The old title images are released before reloading, one loadTitleImage
                        // call per keyCodes entry, so the number of title images follows
                        // keyCodes.length.
                        game.releaseTitleImages();

                            for (int i = 0; i < game.keyCodes.length; i++) {
                                game.loadTitleImage(i);
                            }

                        game.dialogCounter ++;
                        game.loadProgress ++;
                        game.phase ++;
                        return;
                    }
                    else if (game.phase == 2) {
                        // titleSpriteIds[0] gets scale and position 0, 0, and entries 13 and 14 go
                        // to layer 2 with flags 4096|4 and 4096. The character-select back key
                        // rebuilds these same settings.
                        game.setSpriteScale(game.titleSpriteIds[0], 0, 0);
                        game.setSpritePosition(game.titleSpriteIds[0], 0, 0);
                        game.setSpriteFlags(game.titleSpriteIds[0], 2);
                        game.spriteLayers[game.titleSpriteIds[13]] = 2;
                        game.spriteLayers[game.titleSpriteIds[14]] = 2;
                        game.setSpriteFlags(game.titleSpriteIds[13], 4096 | 4);
                        game.setSpriteFlags(game.titleSpriteIds[14], 4096 | 0) ;

                        game.dialogCounter ++;
                        game.loadProgress ++;
                        game.phase ++;
                        return;
                    }
                    else if (game.phase == 3) {

                        // Step 3 only advances the counters and asks for a collection after the
                        // loads of steps 1 and 2.
                        game.dialogCounter ++;
                        game.loadProgress ++;
                        game.phase ++;
                        System.gc();
                        return;
                    }
                    else if (game.phase == 4) {
                        // The loop counters are canvas fields, so after the loop outerIdx is -1
                        // and innerIdx is 2. Rows are filled from 11 down to 0, and each row holds
                        // the frames for variants 0 and 1.
                        game.outerIdx = game.optionCount - 1;
                        while (game.outerIdx >= 0) {
                            game.innerIdx = 0;
                            while (game.innerIdx < 2) {
                                game.charPos[game.outerIdx][game.innerIdx] = game.loadTitleFrame(game.outerIdx, game.innerIdx);
                                game.innerIdx ++;
                            }
                            game.outerIdx --;
                        }

                        game.dialogCounter ++;
                        game.phase ++;
                        return;
                    }
                    else if (game.phase == 5) {
                        // both faces start as character 0, variant 0, at the same spot;
                        // faceSpriteIds[1] also gets flag 4, as titleSpriteIds[13] did at step 2
                        game.faceSpriteIds[0] = game.addSprite(game.charPos[0][0]);
                        game.faceSpriteIds[1] = game.addSprite(game.charPos[0][0]);

                        game.clearSpriteFlags(game.faceSpriteIds[0], 2);
                        // Worked on 240x320: each face gets scale 50 * 240 / 240 = 50 across and
                        // 100 * 320 / 240 = 133 down, with integer division dropping the third.
                        game.setSpriteScale(game.faceSpriteIds[0],
                                50 * game.screenWidth / 240, 100 * game.screenHeight / 240);

                        game.clearSpriteFlags(game.faceSpriteIds[1], 2);
                        game.setSpriteFlags(game.faceSpriteIds[1], 4);
                        game.setSpriteScale(game.faceSpriteIds[1],
                                50 * game.screenWidth / 240, 100 * game.screenHeight / 240);


                        game.dialogCounter ++;
                        game.loadProgress ++;

                        // dialogCounter rises twice in this step, once alongside loadProgress and
                        // once alone.
                        game.dialogCounter ++;
                        game.phase ++;
                        return;
                    }
                    else if (game.phase == 6) {

                        // menuPos[c] is the grid cell of character c. Cells 0..7 form four columns
                        // in two rows, column i & 3 and row i >> 2, 27 px apart across and 32 px
                        // down. Worked on 240x320: gridX = (240-135)/2 = 52 and gridY = 320 - 100 + 16
                        // = 236, so cell 5 sits at (80, 268)
                        game.menuPos = new int[12][2];
                        int gridX = (game.screenWidth - 135) / 2;
                        int gridY = game.screenHeight - 75 * game.screenHeight / 240 + 16;
                        for (int i = 0; i < 8; i++) {
                            game.menuPos[i][0] = gridX + 27 * (i & 3) + 1;
                            game.menuPos[i][1] = gridY + 32 * (i >> 2);
                        }

                        // Cells 8..11 sit to the right of the grid. Cells 9 and 10 share x gridX +
                        // 109, and cells 8 and 11 share gridX + 136; 10 and 11 are on the top row,
                        // 8 and 9 on the bottom. Worked with gridX 52: cell 10 is at x 161 and
                        // cell 11 at x 188 on top, with cell 9 at 161 and cell 8 at 188 below.
                        game.menuPos[9][0] = game.menuPos[10][0] = gridX + 108 + 1;
                        game.menuPos[11][1] = game.menuPos[10][1] = gridY + 0;
                        game.menuPos[9][1] = game.menuPos[8][1] = gridY + 32;
                        game.menuPos[11][0] = game.menuPos[8][0] = gridX + 135 + 1;


                        game.phase ++;
                        return;
                    }
                    else if (game.phase == 7) {
                        // faceImageIds holds looked-up character sprites; -1 means none is held, and
                        // screen 2 releases only entries that are not -1
                        int portraits[] = game.faceImageIds;
                        portraits[0] = portraits[1] = -1;
                        // a nonzero saveInts[14] marks a saved run; its low four bits hold the
                        // character index plus one, so 0 can mean no save. optionCount serves only
                        // as a temporary here
                        if (game.saveInts[14] != 0) {
                            game.optionCount = game.saveInts[14] & 15;
                            game.optionCount--;
                            portraits[0] = game.loadTitleFrame(game.optionCount, game.saveInts[14] & 65280);
                        }

                        game.phase ++;
                        game.dialogCounter ++;
                        game.loadProgress ++;
                        return;
                    }
                    else if (game.phase == 8) {
                        // the title is set only when it changed; awaitingOption marks it for redraw
                        if (!(game.currentTitle.equals(game.messages[0]))) {
                            game.setCommandListener(null);
                            game.currentTitle = game.messages[0];
                            game.currentSubtitle = "";
                            game.awaitingOption = true;
                            game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                        }

                        game.dialogCounter ++;
                        game.phase ++;
                        game.loadProgress ++;
                        return;
                    }
                    else if (game.phase == 9) {
                        // the button sprites that the VS screen points at before its own load
                        game.loadIconImages();
                        game.loadIconSprites();
                        game.menuStep ++;
                        game.phase = 0;
                        return;
                    }
                }
                break;
                // title menu with five options, or six when a saved run exists, where option 5
                // resumes that run; titleIdx wraps within that count
                case 1:
                {

                    // Both loading overlays are switched off on every title frame.
                    game.loadingScreenOn = false;
                    game.titleLoadingOn = false;

                    // Unlike startup step 8, the title is replaced only when the subtitle is also
                    // non-empty, so a different title with an empty subtitle is left as it is.
                    if (!(game.currentTitle.equals(game.messages[0]))) {
                        if (!game.currentSubtitle.equals("")) {
                            game.setCommandListener(null);
                            game.currentTitle = game.messages[0];
                            game.currentSubtitle = "";
                            game.awaitingOption = true;
                            game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                        }
                    }

                    // The background and sprites 13 and 14 get flag 2 on every frame, and the
                    // background's source is reset to titleImageIds[0], undoing any change another
                    // screen made.
                    game.setSpriteFlags(game.titleSpriteIds[0], 2);
                    game.setSpriteFlags(game.titleSpriteIds[13], 2);
                    game.setSpriteFlags(game.titleSpriteIds[14], 2);
                    game.setSpriteSource(game.titleSpriteIds[0], game.titleImageIds[0], 0);



                    game.optionCount = 5;
                    if (game.saveInts[14] != 0) {
                        game.optionCount++;
                    }

                    // Key masks 8208 and 16448 move titleIdx up and down by one, and the two
                    // checks after them wrap it, so afterwards titleIdx always lies in
                    // 0..optionCount-1. Example with a save present: optionCount is 6, so titleIdx
                    // 5 plus one gives 6, which wraps to 0.
                    if (game.isJustPressed(8208) != 0) {
                        game.titleIdx = game.titleIdx + 1;
                    }
                    if (game.isJustPressed(16448) != 0) {
                        game.titleIdx = game.titleIdx - 1;
                    }
                    if (game.titleIdx < 0) {
                        game.titleIdx = game.optionCount - 1;
                    }
                    if (game.titleIdx >= game.optionCount) {
                        game.titleIdx = 0;
                    }

                    // textY is fixed at 8, so the textY > 20 test never lowers textYOffset, and
                    // the sprite y term (textY + 8) / 2 is 8. Worked on 240x320: the sprites sit
                    // at y 282 + 8 = 290, and the label at 286 - 1 = 285.
                    game.textY = 8;
                    game.textYOffset = 0;

                    if (game.textY > 20) {
                        game.textYOffset = game.textYOffset - 1;
                    }

                    if (game.titleIdx != -1) {
                        // The two sprites mirror each other about the centre: x = 32 * width / 240
                        // on the left and width minus that on the right, which is 32 and 208 on a
                        // 240-wide screen.
                        game.setSpritePosition(
                                game.titleSpriteIds[13],
                                32 * game.screenWidth / 240,
                                282 * game.screenHeight / 320 + (game.textY + 8) / 2);
                        game.setSpritePosition(
                                game.titleSpriteIds[14],
                                game.screenWidth - 32 * game.screenWidth / 240,
                                282 * game.screenHeight / 320 + (game.textY + 8) / 2);

                        // option labels are messages 6 onward, one per option
                        game.addText(
                                0, 286 * game.screenHeight / 320 - 1,
                                0xCF6110,
                                game.messages[6 + game.titleIdx],
                                266);

                    } else {
                        // These positions, 18 pixels from each edge at 240 wide, go with the label
                        // taken from moreGamesLabels by configRecord[0].
                        game.setSpritePosition(
                                game.titleSpriteIds[13],
                                18 * game.screenWidth / 240,
                                282 * game.screenHeight / 320 + (game.textY + 8) / 2);
                        game.setSpritePosition(
                                game.titleSpriteIds[14],
                                game.screenWidth - 18 * game.screenWidth / 240,
                                282 * game.screenHeight / 320 + (game.textY + 8) / 2);
                        game.addText(
                                0, 286 * game.screenHeight / 320 - 1,
                                0xCF6110,
                                game.moreGamesLabels[game.configRecord[0]],
                                266);
                    }

                    // Key mask 131072 leaves the title for screen 3, which then sets menuState 6.
                    // Flag 2 is cleared on every sprite index below spriteCount, and the title
                    // text is emptied.
                    if (game.isJustPressed(131072) != 0) {
                        game.menuStep = 3;

                        for (int i = 0; i < game.spriteCount; i++) {
                            game.clearSpriteFlags(i, 2);
                        }
                        game.introFlag = 1;

                        if (!game.currentTitle.equals("")) {
                            game.setCommandListener(null);
                            game.currentTitle = "";
                            game.currentSubtitle = "";
                            game.awaitingOption = true;
                            game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                        }

                        // setOptionTexts runs once more whether or not the title changed, so the
                        // empty strings are passed again.
                        game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                    }
                    // Effect 3 uses the same file as effect 2 but has its own player. It starts
                    // through playSe directly, so only the optionValues[3] gate applies.
                    if (game.isJustPressed(65536 | 32) != 0) {
                        SoundManager.playSe(3);

                        // menuInit false makes screen 6 run its one-time setup again when it is
                        // entered.
                        game.menuInit = false;
                        // options 3 and 4 set transition 8 and leave menuStep at -1 and 0
                        // respectively
                        if (game.titleIdx == 3 || game.titleIdx == 4)
                        {
                            game.menuState = 8;
                            game.menuStep = game.titleIdx - 4;

                            game.pendingAction = 0;


                            game.setCommandListener(null);
                            game.currentTitle = game.messages[1];
                            game.currentSubtitle = "";

                            game.awaitingOption = true;
                            game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                        }
                        else if (game.titleIdx == -1)
                        {
                            // Worked: titleIdx -1 gives menuStep -1 - 4 = -5, which no case of
                            // this switch matches, and menuState is set to 9 instead of 8.
                            game.menuState = 9;

                            game.menuStep = game.titleIdx - 4;
                            game.pendingAction = 0;

                            game.setCommandListener(null);
                            game.currentTitle = game.messages[1];
                            game.currentSubtitle = "";
                            game.awaitingOption = true;
                            game.setOptionTexts(game.currentTitle, game.currentSubtitle);

                        }
                        else
                        {
                            game.menuInit = false;
                            // needsLoad true lets the character-select load stage skip reloading
                            // the images that startup already loaded.
                            game.needsLoad = true;

                            game.clearSpriteFlags(game.titleSpriteIds[0], 2);
                            game.clearSpriteFlags(game.titleSpriteIds[13], 2);
                            game.clearSpriteFlags(game.titleSpriteIds[14], 2);

                            // both a new game (0) and resume (5) reset progress first; resume then
                            // overwrites it from saveInts
                            if (game.titleIdx == 0 || game.titleIdx == 5) {
                                // A new run starts with character 0, score 0, versus off, all
                                // thirteen fighterYPos entries at 0, and the order position
                                // aiState at 0.
                                game.player1.characterId = 0;
                                game.player1.score = 0;
                                game.versusMode = 0;

                                for (int i = 0; i < 13; i++) {
                                    game.fighterYPos[i] = 0;
                                }
                                game.aiState = 0;
                                game.fadeAmount = 0;

                                // option 5 resumes the saved run
                                if (game.titleIdx == 5)
                                {
                                    int i;

                                    game.titleIdx = 0;
                                    // save layout: [14] has character + 1 in the low nibble and
                                    // the variant in the high byte; [15] checksum; [16]
                                    // bonusTimer in the low byte and optionValues[0] in the high
                                    // byte; [17] aiState; [18..29] fighterXPos; [30..42]
                                    // fighterYPos 0..12. Example: [14] = 0x0103 gives characterId 2 and
                                    // colorVariant 1
                                    game.player1.characterId = (byte) ((game.saveInts[14] & 15) - 1);
                                    // The cast keeps the low eight bits of the shifted value, so
                                    // the whole variant byte is read; with the example 0x0103 the
                                    // shift gives 1.
                                    game.player1.colorVariant = (byte) (game.saveInts[14] >> 8);
                                    // The score is restored from saveInts[15]. A nonzero score is
                                    // what later makes character select skip the pick and go
                                    // straight to the next opponent.
                                    game.player1.score = game.saveInts[15];

                                    game.bonusTimer = game.saveInts[16] & 0xFF;
                                    // Worked: saveInts[16] = 0x0305 gives bonusTimer 5 and
                                    // optionValues[0] 3.
                                    game.optionValues[0] = game.saveInts[16] >> 8;
                                    game.aiState = game.saveInts[17];
                                    for (i = 0; i < 12; i++) {
                                            game.fighterXPos[i] = game.saveInts[18 + i];
                                        game.fighterYPos[i] = game.saveInts[(12 + 18) + i];
                                    }
                                    // the loop ends with i = 12, so this copies the thirteenth
                                    // state from saveInts[42]
                                    game.fighterYPos[i] = game.saveInts[12 + 18 + i];

                                }
                            }
                            // Worked: option 0 gives screen 4, option 1 screen 5 and option 2
                            // screen 6. Resume has already reset titleIdx to 0, so it also lands
                            // on screen 4.
                            game.menuStep = 4 + game.titleIdx;
                            // cursor, selection, titleIdx and intermediateStateTop are zeroed so
                            // the next screen starts its own stage counters from the beginning.
                            game.cursor = 0;
                            game.selection = 0;
                            game.titleIdx = 0;
                            game.intermediateStateTop = 0;

                            // Only screen 5 swaps the title to messages[1] here; screens 4 and 6
                            // set their titles in their own code.
                            if (game.menuStep == 5 &&
                                    !(game.currentTitle.equals(game.messages[1]))) {
                                game.setCommandListener(null);
                                game.currentTitle = game.messages[1];
                                game.currentSubtitle = "";
                                game.awaitingOption = true;
                                game.setOptionTexts(game.currentTitle, game.currentSubtitle);

                            }
                        }
                    }
                }
                break;
                case 2:
                {
                    // each faceImageIds entry is released before it is replaced, so only one sprite
                    // per player is held across matches
                    if (game.faceImageIds[0] != -1) {
                        game.releaseSprite(game.faceImageIds[0]);
                    }

                    // loadTitleFrame receives the character and the colour variant, which match
                    // the two columns of charPos.
                    game.faceImageIds[0] = game.loadTitleFrame(game.player1.characterId,
                            game.player1.colorVariant);

                    if (game.faceImageIds[1] != -1) {
                        game.releaseSprite(game.faceImageIds[1]);
                    }

                    game.faceImageIds[1] = game.loadTitleFrame(game.player2.characterId,
                            game.player2.colorVariant);

                    // Both face sprites point at the new images, and flag 2 is cleared on them and
                    // on the twelve grid sprites titleSpriteIds[1..12].
                    game.setSpriteSource(game.faceSpriteIds[0], game.faceImageIds[0], 0);
                    game.setSpriteSource(game.faceSpriteIds[1], game.faceImageIds[1], 0);
                    game.clearSpriteFlags(game.faceSpriteIds[0], 2);
                    game.clearSpriteFlags(game.faceSpriteIds[1], 2);

                    for (int i = 0; i < 12; i++) {
                        game.clearSpriteFlags(game.titleSpriteIds[1 + i], 2);
                    }

                    game.releaseSelectPortraits();

                    game.clearSpriteFlags(game.titleSpriteIds[15], 2);
                    game.titleIdx = 0;
                    // menuState advances by one, while menuStep, cursor and titleIdx return to 0.
                    game.menuState ++;
                    game.menuStep = 0;
                    game.cursor = 0;

                }
                break;
                case 3:
                {
                    // Screen 3 only sets menuState to 6, and repeats that on every frame it stays
                    // selected.
                    game.menuState = 6;
                }
                break;
                // character select, one game.cursor step per stage: 0 load and lay out, 1 player pick, 2
                // opponent order, 3 roulette, 4 reveal, 5 wait, then on to screen 2
                case 4:
                {

                    System.gc();

                    // A full-screen box with value 102 is added every frame, before the stage
                    // switch runs.
                    game.addBox(0, 0,
                            game.screenWidth, game.screenHeight, 102);

                    switch (game.cursor) {

                        case 0: {
                            // holdFrames is reset on every frame spent here, so the hold count in
                            // stage 1 always starts from 0.
                            game.holdFrames = 0;

                            if (!(game.needsLoad)) {
                                // loads one item per frame
                                if (game.selection <= game.keyCodes.length) {
                                    // The first item frame releases the old title images before
                                    // any reload.
                                    if (game.selection == 0) {
                                        game.releaseTitleImages();
                                    }
                                    game.loadTitleImage(game.selection);
                                    // dialogCounter climbs by 2 per item and stops rising once it
                                    // reaches 22 or 23; the later check lifts it to at least 23,
                                    // so 21 becomes 23
                                    if (game.dialogCounter < 22) {
                                        game.dialogCounter += 2;
                                    }
                                    game.selection++;
                                    // The frame that loads the last keyCodes item also rebuilds
                                    // charPos for all twelve characters and both face sprites, the
                                    // work startup spreads over steps 4 and 5, and then returns.
                                    if (game.selection == game.keyCodes.length) {
                                        game.optionCount = 12;
                                        for (int i = 0; i < 12; i++) {
                                            for (int j = 0; j < 2; j++) {
                                                game.charPos[i][j] = game.loadTitleFrame(i, j);
                                            }
                                        }
                                        game.faceSpriteIds[0] = game.addSprite(game.charPos[0][0]);
                                        game.faceSpriteIds[1] = game.addSprite(game.charPos[0][0]);

                                        game.clearSpriteFlags(game.faceSpriteIds[0], 2);
                                        game.setSpriteScale(game.faceSpriteIds[0],
                                                50 * game.screenWidth / 240, 100 * game.screenHeight / 240);

                                        game.clearSpriteFlags(game.faceSpriteIds[1], 2);
                                        game.setSpriteFlags(game.faceSpriteIds[1], 4);
                                        game.setSpriteScale(game.faceSpriteIds[1],
                                                50 * game.screenWidth / 240, 100 * game.screenHeight / 240);

                                        if (game.dialogCounter < 23) {
                                            game.dialogCounter = 23;
                                        }
                                        return;
                                    }
                                }
                                // returns every frame until selection is past keyCodes.length, so
                                // the layout below runs only after the loading frames
                                if (game.selection < game.keyCodes.length + 1) {
                                    // Worked with keyCodes.length 3: three frames load items 0, 1
                                    // and 2, building on the third. A fourth frame loads item 3,
                                    // selection becomes 4, and the layout runs in that same frame.
                                    return;
                                }
                            }
                            else
                            {
                                // With needsLoad set, the images are already in place, so this
                                // branch only sets the title, lifts dialogCounter to 23 and clears
                                // needsLoad.
                                if (!(game.currentTitle.equals(game.messages[1]))) {
                                    game.setCommandListener(null);
                                    game.currentTitle = game.messages[1];
                                    game.currentSubtitle = "";
                                    game.awaitingOption = true;
                                    game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                                }
                                if (game.dialogCounter < 23) {
                                    game.dialogCounter = 23;
                                }

                                game.needsLoad = false;
                            }
                            game.titleLoadingOn = false;


                            game.loadingScreenOn = false;

                            game.titleIdx = 0;

                            // Worked on 240x320: sprite 15 sits at x 120, y 84 * 320 / 240 - 6 =
                            // 112 - 6 = 106.
                            game.setSpriteFlags(game.titleSpriteIds[15], 2);
                            game.setSpritePosition(game.titleSpriteIds[15], game.screenWidth / 2, 84 * game.screenHeight / 240 - 6);

                            // Sprite titleSpriteIds[1 + c] shows character c at its grid cell from
                            // menuPos.
                            for (int i = 0; i < 12; i++) {
                                game.setSpritePosition(game.titleSpriteIds[1 + i],
                                        game.menuPos[i][0], game.menuPos[i][1]);
                                game.setSpriteFlags(game.titleSpriteIds[1 + i], 2);
                            }

                            // Worked on 240x320: both faces sit at y 320 - 117 + 26 = 229, the
                            // left at x 48 and the right at x 192.
                            game.setSpriteFlags(game.faceSpriteIds[0], 2);
                            game.setSpritePosition(game.faceSpriteIds[0], 48 * game.screenWidth / 240,
                                    game.screenHeight - 88 * game.screenHeight / 240 + 26);
                            game.setSpritePosition(game.faceSpriteIds[1],
                                    game.screenWidth - 48 * game.screenWidth / 240,
                                    game.screenHeight - 88 * game.screenHeight / 240 + 26);

                            // cursor becomes 1 before the checks below, so if none of them breaks
                            // out, the switch falls into stage 1 in this same frame.
                            game.cursor++;


                            // In versus, both players start at variant 0, and player 2 flips to
                            // variant 1 when both picked the same character, so the two faces
                            // differ.
                            if (game.versusMode != 0) {
                                game.player1.colorVariant = game.player2.colorVariant = 0;
                                if (game.player1.characterId == game.player2.characterId) {
                                    game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                }
                            }

                            if (game.versusMode != 0)
                            {
                                if (!(game.currentTitle.equals(game.messages[1])))
                                {

                                    game.setCommandListener(null);
                                    game.currentTitle = game.messages[1];
                                    game.currentSubtitle = "";
                                    game.awaitingOption = true;
                                    game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                                }
                            }
                            // The grid cursor opens on player 1's current character, which is 0
                            // after a new run.
                            game.titleIdx = game.player1.characterId;
                            // A run in progress with a score skips the pick. Player 2 becomes the
                            // character at order position aiState, and the stage jumps to 2, or to
                            // 4 when that character is 8 or above, the fixed entries placed at
                            // positions 8..11.
                            if (game.player1.score != 0 && game.versusMode == 0)
                            {
                                game.setSpriteSource(game.faceSpriteIds[0], game.faceImageIds[0], 0);

                                game.setSpriteFlags(game.faceSpriteIds[1], 2);

                                game.setSpritePosition(game.faceSpriteIds[1], game.screenWidth - 48 * game.screenWidth / 240,
                                        game.screenHeight - 88 * game.screenHeight / 240 + 26);

                                game.player2.characterId = (byte) game.fighterXPos[game.aiState];




                                game.cursor = 2;
                                // Characters 8..11 are never shuffled, so they skip the roulette:
                                // the reveal starts with a 30-frame wait, and player 2 gets
                                // variant 1 only on a mirror match.
                                if (game.fighterXPos[game.aiState] >= 8) {
                                    game.titleIdx = game.player2.characterId;
                                    game.intermediateStateTop = 30;
                                    game.cursor = 4;
                                    game.player1.colorVariant = game.player2.colorVariant = 0;
                                    if (game.player1.characterId == game.titleIdx) {
                                        game.player2.colorVariant = 1;
                                    }
                                    if (game.player1.colorVariant == 0) {
                                        game.setSpriteSource(game.faceSpriteIds[0],
                                                game.charPos[game.player1.characterId][0], 0);
                                    } else {
                                        game.setSpriteSource(game.faceSpriteIds[0],
                                                game.charPos[game.player1.characterId][1], 0);
                                    }

                                    if (game.player2.colorVariant == 0) {
                                        game.setSpriteSource(game.faceSpriteIds[1],
                                                game.charPos[game.titleIdx][0], 0);
                                    } else {
                                        game.setSpriteSource(game.faceSpriteIds[1],
                                                game.charPos[game.titleIdx][1], 0);
                                    }
                                }
                                // This break leaves the stage switch, so a continued run never
                                // reaches stage 1 in this frame.
                                break;
                            }
                        }
                        // otherwise continues straight into the selection step
                        case 1: {



                            int index = 0;

                            // Key mask 16448 moves right along the top row 0, 1, 2, 3, 10, 11 and
                            // back to 0, and along the bottom row 4, 5, 6, 7, 9, 8 and back to 4,
                            // following the x order of menuPos.
                            if (game.isJustPressed(16448) != 0) {
                                if (game.titleIdx == 3) {
                                    game.titleIdx += 7;
                                } else if (game.titleIdx == 7) {
                                    game.titleIdx += 2;
                                } else if (game.titleIdx == 8) {
                                    game.titleIdx = 4;
                                } else if (game.titleIdx == 9) {
                                    game.titleIdx -= 1;
                                } else if (game.titleIdx == 10) {
                                    game.titleIdx += 1;
                                } else
                                {
                                    // steps within the row, keeping the row bit
                                    game.titleIdx = game.titleIdx & 4 | ++game.titleIdx & 3;
                                }

                            }
                            // Key mask 8208 walks the same two cycles the other way: 11, 10, 3, 2,
                            // 1, 0, 11 on top and 8, 9, 7, 6, 5, 4, 8 below. In the default case,
                            // titleIdx & 4 is read before --titleIdx runs, so the row bit
                            // survives; worked: 5 gives 4 | (4 & 3) = 4.
                            if (game.isJustPressed(8208) != 0) {
                                if (game.titleIdx == 10) {
                                    game.titleIdx -= 7;
                                } else
                                if (game.titleIdx == 9) {
                                    game.titleIdx -= 2;
                                } else if (game.titleIdx == 11) {
                                    game.titleIdx -= 1;
                                } else if (game.titleIdx == 8) {
                                    game.titleIdx += 1;
                                } else if (game.titleIdx == 0) {
                                    game.titleIdx = 11;
                                } else if (game.titleIdx == 4) {
                                    game.titleIdx = 8;
                                } else
                                {
                                    game.titleIdx = game.titleIdx & 4 | --game.titleIdx & 3;
                                }
                            }
                            // Any of the four masked keys switches rows: 10 and 9 swap, 11 and 8
                            // swap, and cells 0..7 flip bit 2, so 1 and 5 exchange.
                            if (game.isJustPressed(32768 | 4096 | 256 | 4) != 0) {
                                if (game.titleIdx == 10){
                                    game.titleIdx -= 1;
                                } else
                                if (game.titleIdx == 11)
                                {
                                    game.titleIdx -= 3;
                                }
                                else if (game.titleIdx == 9)
                                {
                                    game.titleIdx += 1;
                                }
                                else if (game.titleIdx == 8)
                                {
                                    game.titleIdx += 3;
                                }
                                else
                                {
                                    game.titleIdx = game.titleIdx ^ 4;
                                }
                            }
                            // Face 0 previews the cell under the cursor in variant 0 on every
                            // frame; cell 4 alone sits one pixel further left on a 240-wide
                            // screen, at 47 * width / 240.
                            game.setSpriteSource(game.faceSpriteIds[0],
                                    game.charPos[game.titleIdx][0], 0);
                            game.setSpritePosition(game.faceSpriteIds[0],
                                    48 * game.screenWidth / 240,
                                    game.screenHeight - 88 * game.screenHeight / 240 + 26);
                            if (game.titleIdx == 4) {
                                game.setSpritePosition(game.faceSpriteIds[0],
                                        47 * game.screenWidth / 240,
                                        game.screenHeight - 88 * game.screenHeight / 240 + 26);
                            }

                            // Confirm uses a press-then-hold timer. The press sets holdFrames to
                            // 1, and each later frame either counts up while the key is held or,
                            // once it is released, picks variant 0. Worked: holding for 20 more
                            // frames reaches 21 and picks variant 1, while releasing after 5
                            // frames picks variant 0.
                            if (game.holdFrames == 0) {
                                if (game.isJustPressed(65536 | 32) != 0) {
                                    game.holdFrames++;
                                }
                            }
                            else
                            if (game.isHeld(65536 | 32) != 0) {
                                game.holdFrames++;

                                if (game.holdFrames > 20) {
                                    game.player1.characterId = (byte) game.titleIdx;
                                    game.player1.colorVariant = 0;
                                    // A character picked for the first time gets fighterYPos 2; a
                                    // value already set, such as 1, is kept.
                                    game.fighterYPos[game.titleIdx] = game.fighterYPos[game.titleIdx] == 0 ? 2 : game.fighterYPos[game.titleIdx];
                                    // intermediateStateTop 20 arms the countdown that stage 2 uses
                                    // before it builds the opponent order.
                                    game.intermediateStateTop = 20;
                                    game.cursor++;
                                    // colorVariant was just set to 0, so this always gives variant 1
                                    if ((game.player1.colorVariant & 1) == 0) {
                                        game.player1.colorVariant = (byte) (game.player1.colorVariant | 1);
                                    }

                                    if (game.versusMode != 0) {
                                        if(game.player1.characterId == game.player2.characterId) {
                                            game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                        }
                                    }
                                    if (game.player1.colorVariant == 0) {
                                        game.setSpriteSource(game.faceSpriteIds[0],
                                                game.charPos[game.player1
                                                        .characterId][0], 0);
                                    } else {
                                        game.setSpriteSource(game.faceSpriteIds[0],
                                                game.charPos[game.player1
                                                        .characterId][1], 0);
                                    }
                                    game.setSpriteFlags(game.faceSpriteIds[0], 2);
                                }
                            }
                            else
                            {
                                game.player1.characterId = (byte) game.titleIdx;
                                game.player1.colorVariant = game.player2.colorVariant = 0;
                                game.fighterYPos[game.titleIdx] = game.fighterYPos[game.titleIdx] == 0 ? 2 : game.fighterYPos[game.titleIdx];
                                game.intermediateStateTop = 20;
                                game.cursor++;

                                if (game.versusMode != 0) {
                                    if (game.player1.characterId == game.player2.characterId) {
                                        game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                    }
                                }

                                if (game.player1.colorVariant == 0) {
                                    game.setSpriteSource(game.faceSpriteIds[0],
                                            game.charPos[game.player1.characterId][0], 0);
                                } else {
                                    game.setSpriteSource(game.faceSpriteIds[0],
                                            game.charPos[game.player1.characterId][1],
                                            0);
                                }
                                game.setSpriteFlags(game.faceSpriteIds[0], 2);
                            }

                            // In versus, player 2 is already chosen, so the right face and name
                            // show that character during player 1's pick.
                            if (game.versusMode != 0) {

                                if (game.player2.colorVariant == 0) {
                                    game.setSpriteSource(game.faceSpriteIds[1],
                                            game.charPos[(game.player2.characterId)][0], 0);
                                } else {
                                    game.setSpriteSource(game.faceSpriteIds[1],
                                            game.charPos[(game.player2.characterId)][1], 0);
                                }
                                game.setSpriteFlags(game.faceSpriteIds[1], 2);

                                // The name is centred under the right face: its x is that face's x
                                // minus half the measured width.
                                game.addTextWithShadow(
                                        game.screenWidth - 48 * game.screenWidth / 240
                                                - (game.measureText(charNames[game.player2.characterId], 0, charNames[game.player2.characterId].length(), 1) / 2),
                                        44 * game.screenHeight / 240, 0xff6020,
                                        0, charNames[game.player2.characterId], 0);
                            }

                            // Key mask 131072 backs out to the title menu. The grid and faces lose
                            // flag 2, the music and the tracked effect stop, and saveInts[14] is
                            // zeroed and written, so the title no longer offers resume.
                            if (game.isJustPressed(131072) != 0) {
                                for (int i = 0; i < 12; i++) {
                                    game.clearSpriteFlags(game.titleSpriteIds[i + 1], 2);
                                }
                                game.clearSpriteFlags(game.faceSpriteIds[0], 2);
                                game.clearSpriteFlags(game.faceSpriteIds[1], 2);
                                game.clearSpriteFlags(game.titleSpriteIds[15], 2);

                                game.titleIdx = 0;
                                game.intermediateStateTop = 0;
                                game.menuStep = 1;

                                SoundManager.stopSounds();

                                game.saveInts[14] = 0;
                                game.writeSaveRecords();

                                if (!(game.currentTitle.equals(game.messages[0]))) {
                                    game.setCommandListener(null);
                                    game.currentTitle = game.messages[0];
                                    game.currentSubtitle = "";
                                    game.awaitingOption = true;
                                    game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                                }

                                game.titleMode = 2;
                                // The title sprites get the same settings startup step 2 gave
                                // them, because this path returns to the title without rerunning
                                // startup.
                                game.setSpritePosition(game.titleSpriteIds[0], 0, 0);

                                game.setSpriteFlags(game.titleSpriteIds[0], 2);
                                game.spriteLayers[(game.titleSpriteIds[13])] = 2;
                                game.spriteLayers[(game.titleSpriteIds[14])] = 2;
                                game.setSpriteFlags(game.titleSpriteIds[13], 4096 | 4);
                                game.setSpriteFlags(game.titleSpriteIds[14], 4096 | 0) ;

                                // titleIdx was set to 0 a few statements earlier, so the first
                                // branch runs and messages[6] is drawn.
                                if (game.titleIdx != -1) {
                                    game.setSpritePosition(
                                            game.titleSpriteIds[13],
                                            32 * game.screenWidth / 240,
                                            282 * game.screenHeight / 320 + (game.textY + 8) / 2
                                    );
                                    game.setSpritePosition(
                                            game.titleSpriteIds[14],
                                            game.screenWidth - 32 * game.screenWidth / 240,
                                            282 * game.screenHeight / 320 + (game.textY + 8) / 2
                                    );

                                    game.addText(
                                            0, 286 * game.screenHeight / 320 - 1
                                            , 0xCF6110
                                            , game.messages[6 + game.titleIdx]
                                            , 266
                                    );
                                } else {
                                    game.setSpritePosition(
                                            game.titleSpriteIds[13],
                                            18 * game.screenWidth / 240,
                                            282 * game.screenHeight / 320 + (game.textY + 8) / 2
                                    );
                                    game.setSpritePosition(
                                            game.titleSpriteIds[14],
                                            game.screenWidth - 18 * game.screenWidth / 240,
                                            282 * game.screenHeight / 320 + (game.textY + 8) / 2
                                    );

                                    game.addText(
                                            0, 286 * game.screenHeight / 320 - 1
                                            , 0xCF6110,
                                            game.moreGamesLabels[game.configRecord[0]],
                                            266
                                    );
                                }
                                game.setSpritePosition(game.titleSpriteIds[0], 0,0);
                                game.setSpriteScale(game.titleSpriteIds[0], 0,0);

                                return;
                            }

                            // While picking, the left name follows the cursor cell, not the
                            // confirmed character.
                            game.addTextWithShadow(
                                    48 * game.screenWidth
                                            / 240
                                            - (game.measureText(charNames[game.titleIdx], 0, charNames[game.titleIdx].length(), 1) / 2),
                                    44 * game.screenHeight / 240, 0xff6020,
                                    0, charNames[game.titleIdx], 0);


                        }
                        break;
                        case 2: {

                            // The title is emptied for the order, roulette and reveal stages.
                            if (!(game.currentTitle.equals(""))) {
                                game.setCommandListener(null);
                                game.currentTitle = "";
                                game.currentSubtitle = "";
                                game.awaitingOption = true;
                                game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                            }

                            // Holding confirm during this stage moves player 1 to an odd variant,
                            // but only on a new run or in versus; with a run in progress the
                            // variant stays.
                            if (game.player1.score == 0 || game.versusMode != 0) {
                                if (game.isHeld(65536 | 32) != 0) {

                                    if ((game.player1.colorVariant & 1) == 0) {
                                        game.player1.colorVariant = (byte) (game.player1.colorVariant | 1);
                                    }
                                }
                            }

                            if (game.player1.colorVariant == 0) {
                                game.setSpriteSource(game.faceSpriteIds[0],
                                        game.charPos[game.player1.characterId][0], 0);
                            } else {
                                game.setSpriteSource(game.faceSpriteIds[0],
                                        game.charPos[game.player1.characterId][1], 0);
                            }
                            game.setSpriteFlags(game.faceSpriteIds[0], 2);

                            game.addTextWithShadow(
                                    48 * game.screenWidth
                                            / 240
                                            - (game.measureText(charNames[game.titleIdx], 0, charNames[game.titleIdx].length(), 1) / 2),
                                    44 * game.screenHeight / 240, 0xff6020,
                                    0, charNames[game.titleIdx], 0);

                            if (game.versusMode != 0) {
                                game.setSpriteFlags(game.faceSpriteIds[1], 2);

                                game.addTextWithShadow(
                                        game.screenWidth - 48 * game.screenWidth / 240
                                                - (game.measureText(charNames[game.player2.characterId], 0, charNames[game.player2.characterId].length(), 1) / 2),
                                        44 * game.screenHeight / 240, 0xff6020,
                                        0, charNames[game.player2.characterId], 0);
                            }

                            // The roulette setup runs only outside versus and when the opponent
                            // position holds one of the shuffled characters 0..7; otherwise the
                            // else branch goes straight to the reveal.
                            if (game.versusMode == 0 && game.fighterXPos[game.aiState] < 8) {

                                // versusMode is 0 here, so this waits only when there is no save
                                // and no resumed run: intermediateStateTop counts down from 20, breaking for
                                // 19 frames and going on at the 20th. The decrement runs only when
                                // the first two tests hold
                                if ((game.saveInts[14] == 0 || game.versusMode != 0)
                                        && game.player1.score == 0 && --game.intermediateStateTop != 0) {
                                    break;
                                }

                                // shuffles the regular opponents, then appends the fixed bosses
                                for (int i = 0; i < 8; i++) {
                                    game.fighterXPos[i] = i;
                                }

                                int orderPos = 0, swapPos = 0;
                                int swapTemp;

                                for (int i = 0; i < 7; i++) {
                                    // The & 255 keeps pick non-negative before the modulo, so it
                                    // lands in i..7. Worked: at i = 0, a low byte of 13 gives 13 %
                                    // 8 = 5, which swaps positions 0 and 5.
                                    int pick = (game.rng.nextInt() & 255);
                                    pick = pick % (8 - i);

                                    pick += i;
                                    swapTemp = game.fighterXPos[i];
                                    game.fighterXPos[i] = game.fighterXPos[pick];
                                    game.fighterXPos[pick] = swapTemp;
                                }


                                // Positions 8 to 11 get characters 10, 11, 9 and 8, in that fixed
                                // order, after the eight shuffled ones.
                                game.fighterXPos[8] = 10;
                                game.fighterXPos[9] = 11;
                                game.fighterXPos[10] = 9;
                                game.fighterXPos[11] = 8;

                                orderPos = 0;

                                // finds the first position whose character has fighterYPos bit 0
                                // clear; at least one of the twelve must be clear, or the index
                                // runs past fighterXPos
                                while ((game.fighterYPos[game.fighterXPos[orderPos]] & 1) != 0)
                                {
                                    orderPos++;
                                }
                                // aiState records the order position of the next opponent, not a
                                // character number.
                                game.aiState = orderPos;

                                // Past the eight shuffled positions with fighterYPos[12] still 0,
                                // the opponent is taken from that position as it is, with no
                                // same-character check.
                                if (orderPos >= 8 && game.fighterYPos[12] == 0) {
                                    game.player2.characterId = (byte) game.fighterXPos[game.aiState];
                                } else {

                                    game.player2.characterId = (byte) game.fighterXPos[orderPos];

                                    // The mirror check covers only positions 0..6. It swaps in the
                                    // first of positions 0..7 whose character is not marked 1 and
                                    // differs from player 1. Setting swapPos to 9 ends the loop,
                                    // since the increment then makes it 10.
                                    if (orderPos < 7) {
                                        if (game.player2.characterId == game.player1.characterId) {
                                            swapPos = 0;
                                            while (swapPos < 8) {
                                                if ((game.fighterYPos[game.fighterXPos[swapPos]] != 1)
                                                        && (game.player1.characterId != (byte)game.fighterXPos[swapPos]))
                                                {
                                                    swapTemp = game.fighterXPos[swapPos];
                                                    game.fighterXPos[swapPos] = game.fighterXPos[game.aiState];
                                                    game.fighterXPos[game.aiState] = swapTemp;
                                                    game.player2.characterId = (byte) game.fighterXPos[game.aiState];
                                                    swapPos = 8 + 1;
                                                }
                                                swapPos++;
                                            }

                                        }

                                    }

                                }
                                game.setSpriteFlags(game.faceSpriteIds[1], 2);

                                game.player2.colorVariant = 0;

                                if (game.player1.characterId == game.player2.characterId)
                                {
                                    game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                }
                                // intermediateStateTop 20 counts the roulette steps, and
                                // animCounter 8 counts the frames between them.
                                game.intermediateStateTop = 20;
                                game.animCounter = 8;
                                game.cursor++;
                            }
                            else
                            {

                                // fixed opponents and versus skip the roulette: game.cursor goes from
                                // 2 to 4 with a 30-frame wait
                                game.player2.characterId = (byte) game.fighterXPos[game.aiState];
                                game.titleIdx = game.player2.characterId;
                                game.player2.colorVariant = 0;

                                if (game.player1.characterId == game.player2.characterId) {
                                    game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                }

                                game.cursor += 2;
                                game.intermediateStateTop = 30;
                                game.animCounter = 8;
                            }
                        }
                        break;
                        case 3:
                        {
                            game.setSpriteFlags(game.faceSpriteIds[0], 2);
                            game.setSpriteFlags(game.faceSpriteIds[1], 2);

                            // confirm ends the roulette at once; from the seventh opponent on
                            // (aiState above 5) the wait is 10 frames instead of 30
                            if (game.isJustPressed(65536 | 32) != 0)
                            {
                                // Confirm reveals the real opponent under the cursor at once.
                                game.titleIdx = game.player2.characterId;
                                game.intermediateStateTop = 30;
                                if (game.aiState > 5)							{
                                    game.intermediateStateTop = 10;
                                }
                                game.cursor++;
                            }
                            else
                            {
                                if (game.player2.colorVariant == 0) {
                                    game.setSpriteSource(game.faceSpriteIds[1], game.charPos[game.titleIdx][0], 0);
                                } else {
                                    game.setSpriteSource(game.faceSpriteIds[1], game.charPos[game.titleIdx][1], 0);
                                }
                                // the cursor steps every 8 frames, so with intermediateStateTop at 20 the
                                // roulette runs about 160 frames
                                game.animCounter--;
                                if (game.animCounter == 0) {
                                    // roulette step in a random direction
                                    game.animCounter = 8;
                                    // optionCount is reused as the step direction: a random bit of
                                    // 0 becomes -1, and a bit of 1 stays +1.
                                    game.optionCount = game.rng.nextInt() & 1;
                                    int startCell = game.titleIdx;
                                    if(game.optionCount == 0) {
                                        game.optionCount = -1;
                                    }
                                    if(game.optionCount == 1) {
                                        game.optionCount = 1;
                                    }
                                    // At most seven steps, each wrapped by & 7 into 0..7, stopping
                                    // at the first character whose fighterYPos is 0. Worked: -1
                                    // from cell 0 gives -1 & 7 = 7.
                                    for(int i = 0; i < 7; i++) {
                                        game.titleIdx += game.optionCount;
                                        game.titleIdx &= 7;
                                        if(game.fighterYPos[game.titleIdx] == 0) break;
                                    }
                                    // remaining is 8 minus the sum of fighterYPos[0..7]. At 0 the
                                    // cursor jumps to the real opponent, and the count is set so
                                    // this step ends the roulette. Worked: four characters at 2
                                    // and four at 0 give 8 - 8 = 0.
                                    int remaining = 8;
                                    for(int i = 0; i < 8; i++) {
                                        remaining -= game.fighterYPos[i];
                                    }

                                    if(remaining == 0) {
                                        game.titleIdx = game.player2.characterId;
                                        game.intermediateStateTop = 1;
                                    }
                                    // A landing cell whose fighterYPos is odd is rejected, and the
                                    // cursor stays where it started this step.
                                    if((game.fighterYPos[game.titleIdx] & 1) != 0) {
                                        game.titleIdx = startCell;
                                    }
                                    // When the count runs out, the cursor snaps to the real
                                    // opponent and the reveal stage begins.
                                    if( --game.intermediateStateTop == 0) {
                                        game.titleIdx = game.player2.characterId;
                                        game.intermediateStateTop = 30;
                                        if (game.aiState > 5)									{
                                            game.intermediateStateTop = 10;
                                        }
                                        game.cursor = 4;
                                    }
                                }
                            }
                        }
                        break;
                        case 4:{

                            // Confirm, pressed or held, ends the wait at once. Either path sets
                            // player 1 to side 1 and player 2 to side 0, stores both display
                            // names, starts wipe 2 over 20 and moves to stage 5.
                            if ((game.isJustPressed(65536 | 32) != 0) || (game.isHeld(65536 | 32) != 0)){
                                game.intermediateStateTop = 0;
                                game.player1.side = 1;
                                game.player2.side = 0;

                                // Only this confirm path reads player 2 again from the order at
                                // aiState; the timed path keeps the character already set.
                                game.player2.characterId = (byte) game.fighterXPos[game.aiState];

                                game.player2.colorVariant = 0;
                                if(game.player1.characterId == game.player2.characterId) {
                                    game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                }
                                game.statusText = charNames[game.player1.characterId];
                                game.opponentName = charNames[game.player2.characterId];
                                if (game.versusMode == 0) {
                                    if ((game.player2.colorVariant) == 0) {
                                        game.setSpriteSource(game.faceSpriteIds[1],
                                                game.charPos[game.titleIdx][0], 0);
                                    } else {
                                        game.setSpriteSource(game.faceSpriteIds[1],
                                                game.charPos[game.titleIdx][1], 0);
                                    }
                                }
                                game.startWipe(2, 20);
                                game.cursor ++;
                            } else {
                                game.setSpriteFlags(game.faceSpriteIds[1], 2);

                                if (game.versusMode == 0) {
                                    if ((game.player2.colorVariant) == 0) {
                                        game.setSpriteSource(game.faceSpriteIds[1], game.charPos[game.titleIdx][0], 0);
                                    } else {
                                        game.setSpriteSource(game.faceSpriteIds[1], game.charPos[game.titleIdx][1], 0);
                                    }
                                }

                                // Without input, the wait set by the earlier stage counts down,
                                // and at 0 it finishes as the confirm path does.
                                if (--game.intermediateStateTop == 0)
                                {
                                    game.player1.side = 1;
                                    game.player2.side = 0;

                                    game.player2.colorVariant = 0;
                                    if(game.player1.characterId == game.player2.characterId) {
                                        game.player2.colorVariant = (byte) (game.player1.colorVariant ^ 1);
                                    }
                                    game.statusText = charNames[game.player1.characterId];
                                    game.opponentName = charNames[game.player2.characterId];
                                    if (game.versusMode == 0) {
                                        if ((game.player2.colorVariant) == 0) {
                                            game.setSpriteSource(game.faceSpriteIds[1], game.charPos[game.titleIdx][0], 0);
                                        } else {
                                            game.setSpriteSource(game.faceSpriteIds[1], game.charPos[game.titleIdx][1], 0);
                                        }
                                    }
                                    game.startWipe(2, 20);
                                    game.cursor ++;
                                }
                            }
                        }
                        break;

                        case 5:
                            // waits until wipeState reads -1, then moves to screen 2
                            if(game.wipeState == -1) {
                                game.clearSpriteFlags(game.titleSpriteIds[(0)], 2);
                                game.clearSpriteFlags(game.titleSpriteIds[(15)], 2);

                                game.titleIdx = 0;
                                game.menuStep = 2;
                                game.cursor = 0;
                                return;
                            }
                            break;

                    }

                    // the right-hand name follows titleIdx, so during the roulette it changes
                    // with the cursor
                    if(game.cursor >= 3) {
                        game.addTextWithShadow(
                                48 * game.screenWidth / 240 - (game.measureText(charNames[game.player1.characterId], 0, charNames[game.player1.characterId].length(), 1) / 2),
                                44 * game.screenHeight / 240,
                                0xff6020,
                                0,
                                charNames[game.player1.characterId],
                                0
                        );

                        game.addTextWithShadow(
                                game.screenWidth - 48 * game.screenWidth / 240
                                        - (game.measureText(charNames[game.titleIdx], 0, charNames[game.titleIdx].length(), 1) / 2),
                                44 * game.screenHeight / 240,
                                0xff6020,
                                0,
                                charNames[game.titleIdx],
                                0);
                    }



                    // A red marker is added on every cell whose fighterYPos is exactly 1, except
                    // player 1's cell and, in versus, player 2's. The negated test makes the last
                    // condition true whenever versus is off.
                    for (int i = 0; i < 12; i++) {
                        if ((game.player1.characterId != i) &&
                                game.fighterYPos[i] == 1 &&
                                (!(game.versusMode != 0) || ((game.player2.characterId) != i))) {
                            game.addText(
                                    game.menuPos[i][0],
                                    game.menuPos[i][1],
                                    0xff0000,
                                    null,
                                    2
                            );
                        }
                    }

                    // The heading messages[12] goes near the top, at 20 * height / 240.
                    game.addText (0, 20 * game.screenHeight / 240, 0xffffff, game.messages[12], 10);

                    // A grey frame 164 by 66 surrounds the grid. Worked on 240x320: cell 0 is at
                    // (53, 236), which puts the frame at (39, 219).
                    game.addBox(game.menuPos[0][0] - 13 - 1,
                            game.menuPos[0][1] - 16 - 1,
                            164, 66,
                            0xa0a0a0);

                    // The red 29 by 34 box marks the cell at titleIdx, offset by the same 14 and
                    // 17 pixels as the frame.
                    game.addBox(game.menuPos[game.titleIdx][0] - 13 - 1,
                            game.menuPos[game.titleIdx][1] - 16 - 1,
                            29, 34, 0xff0000);

                }
                break;
                case 5:



                    // optionsFromPause is cleared before renderState runs, on every frame of this
                    // screen.
                    game.optionsFromPause = 0;
                    game.renderState();
                    break;
                case 6:
                    // The one-time setup runs while menuInit is false and sets it true at the end,
                    // so it repeats only after the title menu clears the flag again.
                    if (game.menuInit == false) {
                        game.cursor = 0;

                        if (!(game.currentTitle.equals(game.messages[1]))) {
                            game.setCommandListener(null);
                            game.currentTitle = game.messages[1];
                            game.currentSubtitle = "";
                            game.awaitingOption = true;
                            game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                        }

                        // A fresh one-entry keyIconSprites array holds a single icon sprite cut
                        // from titleImageIds[16] as a 12 by 12 grid, shown at frame 2 near the
                        // bottom-right corner.
                        game.keyIconSprites = new int[1];
                        game.setImageGrid(game.titleImageIds[16], 12, 12);
                        game.keyIconSprites[0] =
                                game.addSprite(game.titleImageIds[16]);
                        game.setSpritePosition(game.keyIconSprites[0], (game.screenWidth - 10), (game.screenHeight - 6));
                        game.setSpriteFrameIndex(game.keyIconSprites[0], 2);
                        game.setSpriteFlags(game.keyIconSprites[0], 2);
                        game.menuInit = true;
                    }
                    // The scores panel is painted on every frame, including the setup frame.
                    game.paintScoresPanel();
                    break;
                // story sequence driven by phase: 0 loads images, 3 waits for wipeState 0, 1 shows
                // a page for 350 frames, 2 waits for wipeState -1 between pages, and 4 holds the
                // last page. setStage must run first
                case 7:
                {
                    // This phase is the static field of this class, not game.phase, so the story
                    // stages never disturb the loading counters.
                    switch (phase) {
                        case 0: {
                            // Stage 0 starts wipe 1 over 40 and loads the stage's images. Stages
                            // above 7 load all four shared images 16..19 into slots 0..3, and the
                            // others load image stageIndex * 2 into slot 0. Worked: stage 3 loads
                            // image 6.
                            phaseTimer = 0;
                            phase = 3;
                            game.startWipe(1, 40);
                            if(stageIndex > 7) {
                                loadStoryImage(16, 0);
                                loadStoryImage(16, 1);
                                loadStoryImage(16, 2);
                                loadStoryImage(16, 3);
                            }
                            else {
                                loadStoryImage(stageIndex << 1, 0);
                            }
                        }
                        break;
                        case 1: {
                            // A page holds until phaseTimer, reset at its start, reaches 350
                            // frames.
                            if(phaseTimer == 350) {
                                if(storyPage == pageCounts[stageIndex] - 1) {
                                     phase = 4;
                                }
                                else if(pageImages[stageIndex][storyPage] != pageImages[stageIndex][storyPage + 1]) {
                                    // the group in pageImages changes at the next page: stage 4
                                    // swaps to its second image at once with no pause, while other
                                    // stages pause through phase 2
                                    if(stageIndex == 4) {
                                        phaseTimer = 0;
                                        phase      = 1;
                                        storyPage ++;
                                        // Worked: stage 4 switches to image 9 without a wipe.
                                        loadStoryImage((stageIndex << 1) + 1, 0);
                                    }
                                    else {
                                        phase = 2;
                                        game.startWipe(2, 40);
                                    }
                                }
                                else {
                                    // When the next page uses the same image, only the text
                                    // changes, and resetting phaseTimer restarts the character
                                    // reveal.
                                    phaseTimer = 0;
                                    phase      = 1;
                                    storyPage ++;
                                }
                            }
                        }
                        break;
                        case 2: {
                            if(game.wipeState == -1) {
                                // after the last page the images are released, the handles are set
                                // back to -1, and the game returns to the title screen with
                                // loadingScreenOn set
                                if(storyPage == pageCounts[stageIndex] - 1) {
                                    game.titleIdx = 0;
                                    game.intermediateStateTop   = 0;
                                    game.menuStep    = 1;
                                    for(int i = 0; i < 4; i++) {
                                        game.releaseImage(storySprites[i]);
                                        storySprites[i] = -1;
                                    }
                                    // A long wipe of 240 covers the return to the title, and
                                    // resetGame runs before loadingScreenOn and loadProgress are
                                    // set.
                                    game.startWipe(1, 240);
                                    game.resetGame();
                                    game.loadingScreenOn = true;
                                    game.loadProgress = 0;
                                }
                                else {
                                    // A later page comes in through phase 3 with a new wipe.
                                    // Stages 0..7 load their second image, (stageIndex << 1) + 1,
                                    // while stages 8..11 keep their four images. Worked: stage 3
                                    // loads image 7.
                                    phaseTimer = 0;
                                    phase      = 3;
                                    game.startWipe(1, 40);
                                    storyPage ++;
                                    if(stageIndex < 8) {
                                        loadStoryImage((stageIndex << 1) + 1, 0);
                                    }
                                }
                            }
                        }
                        break;
                        case 3: {
                            // The page timer starts only once wipeState reads 0, so no text is
                            // drawn during this wait.
                            if(game.wipeState == 0) {
                                phaseTimer = 0;
                                phase    = 1;
                            }
                        }
                        break;
                        case 4: {
                            // The last page closes on a press of key mask 65536 or after 500
                            // frames, and then goes through phase 2 like any page change.
                            if(
                                    game.isJustPressed(65536) != 0 ||
                                            phaseTimer == 500
                            ) {
                                phase = 2;
                                game.startWipe(2, 40);
                            }
                        }
                        break;
                    }
                    // phaseTimer rises once per frame after the switch, so a page reset to 0 above
                    // reads 1 when the text is drawn below, which reveals 0 characters.
                    phaseTimer ++;
                    // A full-screen box with value 0 is added first on every story frame.
                    game.addBox(0, 0, game.screenWidth, game.screenHeight, 0);
                    if(stageIndex > 7) {
                        // four slots per stage in storySlotOrder, so stage 9 starts at entry 4
                        int slotBase = (stageIndex - 8) << 2;
                        for (int i = 0; i < 4; i++) {
                            // Worked for stage 9: slotBase is 4, so i = 0 places
                            // storySprites[storySlotOrder[4]] = storySprites[2] at (120, 75), the
                            // first pair in storyPositions.
                            game.setSpritePosition(storySprites[storySlotOrder[slotBase + i]],
                                    storyPositions[i << 1], storyPositions[(i << 1) + 1]);
                            game.setSpriteFlags(storySprites[storySlotOrder[slotBase + i]], 2);
                        }
                    }
                    else {
                        // Stages 0..7 show one image at the fixed point (120, 80), which does not
                        // scale with the screen.
                        game.setSpritePosition(storySprites[0], 120, 80);
                        game.setSpriteFlags(storySprites[0], 2);
                    }
                    if(phase == 4) {
                        // On the held last page, messages[288] is added at a third of the screen
                        // height.
                        game.addTextWithShadow(0, game.screenHeight / 3, 0x44AA, 0, game.messages[288], 4);
                    }

                    // Worked on a 320-high screen: the text starts at y 227, and the five lines
                    // are 16 pixels apart through the i << 4 term.
                    int textTop = game.screenHeight * 71 / 100;

                    // reveals the text page one character every two frames
                    if((phase == 1) || (phase == 2) || (phase == 4)) {
                        // charsLeft is the number of characters still to show: whole lines are drawn
                        // while the budget exceeds their length, then one line is cut. Example:
                        // phaseTimer 30 gives 15, so lines of 10 and 12 characters show as all 10
                        // and the first 5. Line i of page p is messages[textOffsets[stage] + 5p + i]
                        int charsLeft = phaseTimer / 2;
                        int lineLength;
                        for(int i = 0; i < 5; i++) {
                            String line = game.messages[textOffsets[stageIndex] + storyPage * 5 + i];
                            if((lineLength = line.length()) < charsLeft) {
                                charsLeft -= lineLength;
                                game.addText(15, textTop + (i << 4), 0xffffff, line, 0);
                            }
                            else {
                                // A line exactly as long as the budget also comes here and shows
                                // whole, since substring(0, length) is the full string. After that
                                // charsLeft is 0, and later lines draw as empty strings.
                                game.addText(15, textTop + (i << 4), 0xffffff, line.substring(0, charsLeft), 0);
                                charsLeft = 0;
                            }
                        }
                    }

                    if(!(game.currentTitle.equals(""))) {
                        game.setCommandListener(null);
                        game.currentTitle = "";
                        game.currentSubtitle      = "";
                        game.awaitingOption = true;
                        game.setOptionTexts(game.currentTitle, game.currentSubtitle);
                    }

                }
                break;
            }
        }
        catch(Exception e){
            // Logged with the same Error121 tag as update, so the log alone does not tell the two
            // apart.
            DebugLog.writeLog("Error121: "+e);
        }
    }

    /**
     * help page indexed by intermediateStateTop, 0..10 since firstLines has 11 entries; titleIdx holds the
     * cursor elsewhere, and intermediateStateTop carries the page here
     */
    public static void drawMoveList() {
        // gapX holds up to two icon x positions found in the current command line, and iconX the
        // two positions actually used; gapX is cleared for each line and iconX is then copied from
        // it.
        int[]  gapX = {0, 0};
        int[]  iconX = {0, 0};

        // The help title messages[3] is set only when it is not already current.
        if (!(game.currentTitle.equals(game.messages[3]))) {
            game.setCommandListener(null);
            game.currentTitle = game.messages[3];
            game.currentSubtitle = "";
            game.awaitingOption = true;
            game.setOptionTexts(game.currentTitle, game.currentSubtitle);
        }

        // the 131072 key leaves: the page number goes back into titleIdx, intermediateStateTop is
        // cleared and the seven icon sprites are hidden; keyIconSprites needs at least seven entries
        if(game.isJustPressed(131072) != 0) {
            game.titleIdx = game.intermediateStateTop;
            game.intermediateStateTop = 0;
            game.optionsScreen = 7;

            for(int i = 0; i < 7; i ++) {
                game.clearSpriteFlags(game.keyIconSprites[i], 2 | 4096);
            }
        }
        else {

            // Worked on a 240-high screen: the heading messages[124] sits at y 24 - 15 = 9, and
            // the fighter name below it at y 48.
            game.addText(
                    0,
                    24 * game.screenHeight / 240 - 15,
                    0xFFFFFF,
                    game.messages[124],
                    10
            );
            // The page number picks a fighter through fighterOrder, so the page order and the
            // fighter index can differ.
            game.addText(
                    0,
                    48 * game.screenHeight / 240,
                    0xFFFF00,
                    game.fighterNames[game.fighterOrder[game.intermediateStateTop]],
                    10
            );

            // firstLines[p] is the text index of the first command line on page p; line i uses messages[firstLines[p]
            // + i]
            final int[] firstLines  = {71, 74, 76, 78, 80, 82, 84, 86, 89, 92, 95};
            // two icon animations per command line; 8 means the line has none
            final byte[] iconFrames = { 3,  2,  2,  3,  3,  0,  8,  8,
                    0,  2,  8,  8,  8,  8,  0,  2,
                    8,  8,  8,  8,  3,  1,  8,  8,
                    0,  2,  3,  1,  8,  8,  3,  2,
                    0,  2,  8,  8,  3,  1,  8,  8,
                    8,  8,  0,  2,  0,  2,  8,  8,
                    3,  1,  3,  1,  0,  2,  3,  2,
                    3,  2,  2,  3,  0,  2,  0,  2,
                    3,  1};
            for (int i = 0; i < game.moveTextLengths[game.intermediateStateTop]; i++) {
                game.addText(
                        24 * game.screenWidth / 240,
                        76 * game.screenHeight / 240 + i * 44,
                        0xFFFFFF,
                        game.messages[game.moveTextOffsets[game.intermediateStateTop] + i],
                        0
                );
                game.addText(
                        12 * game.screenWidth / 240,
                        76 * game.screenHeight / 240 + i * 44 + 20,
                        0xFFFFFF,
                        game.messages[firstLines[game.intermediateStateTop] + i],
                        1
                );
                // iconFrames holds six entries per page, two for each of three lines, at 6 * page
                // + 2 * i, so 66 entries cover the 11 pages. A first entry of 8 skips the icons
                // for that line.
                if(iconFrames[(game.intermediateStateTop * 3) * 2 + i * 2] == 8) continue;

                // gapCount[0] counts the gaps found; gapX has room for two, so a line may hold at most two
                // double-space gaps
                int gapCount[] = {0, 0};
                gapX[0] = gapX[1] = 0;
                // icons sit in the double-space gaps of the command line
                for(int j = 2; j < game.messages[firstLines[game.intermediateStateTop] + i].length(); j++) {
                    if(!(game.messages[firstLines[game.intermediateStateTop] + i].regionMatches(true, j, " ", 0, 1)) &&
                            game.messages[firstLines[game.intermediateStateTop] + i].regionMatches(true, j - 2, "  ", 0, 2)) {
                        // gapX is the centred line start plus the width of the text up to the gap,
                        // minus 12, plus 4. Example on a 240-wide screen with a 200-px line and a
                        // 50-px prefix: 12 + 20 + 50 - 12 + 4 = 74, and the icon goes at 74 + 6
                        gapX[gapCount[0]] = 12 * game.screenWidth / 240;
                        gapX[gapCount[0]] += (game.screenWidth - game.measureText(
                                game.messages[firstLines[game.intermediateStateTop] + i],
                                0,
                                game.messages[firstLines[game.intermediateStateTop] + i].length(),
                                1
                        )) / 2;
                        gapX[gapCount[0]] += game.measureText(
                                game.messages[firstLines[game.intermediateStateTop] + i],
                                0,
                                j - 1,
                                1
                        ) - 12 + 4;
                        gapCount[0] ++;
                    }
                }
                iconX[0] = gapX[0];
                iconX[1] = gapX[1];
                // On pages 0 and 5..10, both icons go at the first gap, the first 12 pixels left
                // of the second; other pages put one icon in each of the two gaps.
                if((game.intermediateStateTop == 0) || (game.intermediateStateTop == 5) || (game.intermediateStateTop == 6) || (game.intermediateStateTop == 7) ||
                        (game.intermediateStateTop == 8) || (game.intermediateStateTop == 9) || (game.intermediateStateTop == 10)) {
                    iconX[0] = gapX[0] - 12;
                    iconX[1] = gapX[0];
                }
                // Line i uses the sprite pair 2i and 2i + 1, placed 6 pixels right of their x at y
                // 75 * height / 240 + 10 + 44 * i. Both get flags 2 | 4096, the same flags the
                // exit path clears.
                game.setSpritePosition(game.keyIconSprites[(i << 1)], iconX[0] + 6, 75 * game.screenHeight / 240 + 10 + i * 44);
                game.setSpriteFrameIndex(game.keyIconSprites[(i << 1)], iconFrames[(game.intermediateStateTop * 3) * 2 + i * 2]);
                game.setSpriteFlags(game.keyIconSprites[(i << 1)], 2 | 4096);

                game.setSpritePosition(game.keyIconSprites[(i << 1) + 1], iconX[1] + 6, 75 * game.screenHeight / 240 + 10 + i * 44);
                game.setSpriteFrameIndex(game.keyIconSprites[(i << 1) + 1], iconFrames[(game.intermediateStateTop * 3) * 2 + i * 2 + 1]);
                game.setSpriteFlags(game.keyIconSprites[(i << 1) + 1], 2 | 4096);
                // page 8, line 1 has a third icon at the second gap, using keyIconSprites[6]
                if((game.intermediateStateTop == 8) && (i == 1)) {
                    game.setSpritePosition(game.keyIconSprites[6], gapX[1] + 6, 75 * game.screenHeight / 240 + 10 + 44);
                    game.setSpriteFrameIndex(game.keyIconSprites[6], 0);
                    game.setSpriteFlags(game.keyIconSprites[6], 2 | 4096);
                }
            }
            // The footer messages[117] sits 24 pixels above the bottom edge.
            game.addText(
                    0,
                    game.screenHeight - 24,
                    0xFFFFFF,
                    game.messages[117],
                    1
            );
        }

    }

    /**
     * Draws a two-option prompt from messages[15] and messages[16]. Each label is added first in
     * black, one pixel left and one pixel down, then in its colour: white for the chosen line and
     * grey for the other. cursorIndex 0 selects the first line and any other value the second,
     * while the marker's position scales with cursorIndex itself.
     */
    public static void drawChoice(
            int cursorIndex
    ) {
        try {
            if (cursorIndex == 0) {
                game.addText(game.screenWidth /2 - 21,
                        106 * game.screenHeight / 240,
                        0x000000,
                        game.messages[15],
                        10);
                game.addText(game.screenWidth /2 - 21,
                        120 * game.screenHeight / 240,
                        0x000000,
                        game.messages[16],
                        10);

                game.addText(game.screenWidth /2 - 20,
                        105 * game.screenHeight / 240,
                        0xFFFFFF,
                        game.messages[15],
                        10);
                game.addText(game.screenWidth /2 - 20,
                        119 * game.screenHeight / 240,
                        0x808080,
                        game.messages[16],
                        10);
            } else {
                game.addText(game.screenWidth /2 - 21,
                        106 * game.screenHeight / 240,
                        0x000000,
                        game.messages[15],
                        10);
                game.addText(game.screenWidth /2 - 21,
                        120 * game.screenHeight / 240,
                        0x000000,
                        game.messages[16],
                        10);

                game.addText(game.screenWidth /2 - 20,
                        105 * game.screenHeight / 240,
                        0x808080,
                        game.messages[15],
                        10);
                game.addText(game.screenWidth /2 - 20,
                        119 * game.screenHeight / 240,
                        0xFFFFFF,
                        game.messages[16],
                        10);
            }
            // without sprites the cursor is drawn as text; otherwise titleSpriteIds[14] is moved
            if (game.titleSpriteIds == null) {
                // Worked on 240x240: the text cursor goes at x -10 and y 105 + 35 * cursorIndex.
                game.addText(-10 * game.screenWidth / 240,
                        105 * game.screenHeight / 240 + cursorIndex * 35,
                        0xffffff,
                        ">>       ", 1);
            } else {

                game.setSpriteFlags(game.titleSpriteIds[14], 2);
                // The + 1 binds after the multiplication, so y is 106 * height / 240, plus the row
                // gap times cursorIndex, plus one. Worked on 240x320: the rows are at 141 and 160,
                // so the marker sits at 142 for index 0 and 161 for index 1.
                game.setSpritePosition(
                        game.titleSpriteIds[14],
                        game.screenWidth / 2 - 22,
                        106 * game.screenHeight / 240 +
                                (120 * game.screenHeight / 240 - 106 * game.screenHeight / 240) *
                                        cursorIndex + 1
                );
            }
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error122: " + e);
        }
    }


    /**
     * Set by setStage. It indexes the per-stage tables at the end of the class, and values above 7
     * select the four-image layout.
     */
    static int stageIndex;
    /**
     * Sprite ids of the four story slots; -1 means the slot holds nothing, and loadStoryImage
     * releases a slot's image before reusing it.
     */
    static int[] storySprites = {-1, -1, -1, -1};
    /**
     * Story step 0..4, read by screen 7 of updateScreen and kept apart from game.phase.
     */
    static int phase;
    /**
     * Frames since the current page or step began; it drives the 350- and 500-frame waits and the
     * text reveal.
     */
    static int phaseTimer;
    /**
     * Page within the stage, from 0 to pageCounts[stageIndex] - 1.
     */
    static int storyPage;

    /**
     * stage indexes pageImages, pageCounts, textOffsets and the image layout below, so it must be
     * 0..11
     */
    public static void setStage(int stage) {
        // Clearing phase makes the next screen-7 frame load the stage's images and start the
        // opening wipe.
        stageIndex = stage;
        phase = 0;
        phaseTimer = 0;
        storyPage = 0;
    }


    /**
     * firstImage is the first image of the set and slot is 0..3; the image goes into game image
     * and sprite slot 1 + slot. Any earlier sprite in the slot is released first
     */
    static private void loadStoryImage(int firstImage, int slot) {
        try
        {
            // Releasing first keeps at most one story image per slot, and the handle is set to -1
            // right away so a failure below leaves no stale id.
            if(storySprites[slot] != -1) {
                game.releaseImage(storySprites[slot]);
                storySprites[slot] = -1;
            }
            game.imageFlags[1 + slot] |= 1;
            // The old Image reference is dropped and a collection requested before createImage, so
            // the previous picture can be reclaimed before the new one is decoded.
            game.images[1 + slot] 		  = null;
            System.gc();
            // Worked: firstImage 16 with slot 3 reads imageFileNames[19]. Stages 0..7 pass slot 0,
            // so they read exactly firstImage.
            game.images[1 + slot]    = Image.createImage("/" + imageFileNames[firstImage + slot]);
            game.imageEntryIds[1 + slot]   = -1;
            // Each story picture is a single frame: a 1 by 1 grid, with the frame width stored in
            // attackTable and the height in imageFrameHeight for slot 1 + slot.
            game.imageColumns[1 + slot]  = 1;
            game.imageRows[1 + slot]  = 1;
            game.attackTable[1 + slot] = game.images[1 + slot].getWidth();
            game.imageFrameHeight[1 + slot] = game.images[1 + slot].getHeight();
            // on a failed load the error is logged and storySprites[slot] stays -1
            storySprites[slot] = game.addSprite(1 + slot);
            game.setSpriteSource(storySprites[slot], 1 + slot, 0);
        }
        catch (Exception e)
        {
            DebugLog.writeLog("Error123: " + e);
        }
    }

    /**
     * one row per story stage and one entry per page; each row's length must equal pageCounts for
     * that stage. Two neighbouring pages with different values trigger the image change between
     * them
     */
    static private int[][] pageImages = {
            {0, 1},
            {2, 3, 3},
            {4, 4, 4, 5},
            {6, 6, 6, 6, 6, 7, 7},
            {8, 8, 9},
            {10, 11},
            {12, 12, 12, 13, 13},
            {14, 15},
            {16, 16, 16, 16},
            {17, 17, 17, 17, 17},
            {18, 18, 18, 18, 18},
            {19, 19, 19},
    };
    /**
     * Stages 0..7 use entries 2s and 2s + 1, sixteen files in all; the last four, 16..19, form the
     * shared set that stages 8..11 load into all four slots.
     */
    static private String[] imageFileNames
            = {"ery1.png", "ery2.png", "eho1.png", "eho2.png", "ebl1.png", "ebl2.png", "egu1.png", "egu2.png",
            "eke1.png", "eke2.png", "ech1.png", "ech2.png", "eza1.png", "eza2.png", "edh1.png", "edh2.png",
            "eba.png","ebi.png","esa.png","eve.png"};

    /**
     * First message of each stage's text. Each stage takes five lines per page, so every offset is
     * the previous one plus 5 times its page count. Worked: 312 + 5 * 2 = 322 and 322 + 5 * 3 =
     * 337, and stage 11 ends just before 522 + 15 = 537.
     */
    private static int[] textOffsets   = {312, 322, 337, 357, 392, 407, 417, 442, 452, 472, 497, 522};
    /**
     * page counts per stage, equal to the row lengths in pageImages
     */
    private static int[] pageCounts   = {2, 3, 4, 7, 3, 2, 5, 2, 4, 5, 5, 3};
    /**
     * Four entries per stage 8..11. Each group is an ordering of slots 0..3, and entry i names the
     * slot shown at position i of storyPositions.
     */
    private static int[] storySlotOrder = {3, 2, 0, 1, 2, 3, 0, 1,
            1, 2, 0, 3, 0, 2, 3, 1};
    /**
     * Four x, y pairs: (120, 75), (60, 103), (180, 103) and (120, 151). They are used as given and
     * not scaled to the screen.
     */
    private static int[] storyPositions = {120, 75, 60, 103, 180, 103, 120, 151};
}
