import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas
public class GameCanvas extends Canvas implements Runnable
{
    int gameState = 0;
    int subState = 0;
    int stateTimer = 0;
    int stateStep = 0;
    int screenState;

    // Key masks mapped onto the fighter's input bits
    int bonusScore2;
    int animIndex;
    int cursorDelay;
    int effectCount;
    int flagR;
    int cameraY;
    int boost;
    int healthBarMode;
    int bannerY;
    int guardCount;
    int hasTarget;
    int hitStunTimer;
    int facing3;

    // Option values; index 4 switches vibration on or off
    int settings[] = new int[7];

    byte palette5Colors[][];
    byte paletteData2[][];
    byte animData2[][][];
    FrameAnimator animFrames2[][];
    FrameAnimator backTiles[][];
    short frameOffsets[][];

    NewFighter midlet;
    Class clazz;
    String fighterNames[] =
    {
        "RYU", "EDMOND HONDA", "BLANKA", "GUILE", "KEN", "CHUN LI", "ZANGIEF", "DHALSIM", "RYU/KEN", "M.BISON",
        "SAGAT", "BALROG", "VEGA"
    };

    int imageCount;
    Image images[];
    int frameDelays[];
    int imageFlags[];
    int iBuf[];
    int imageRows[];
    int imageFrameHeight[];
    int attackTable[];
    String imageNames[];
    int defenseTable[];
    int beatHeight;
    int ahBuf[];
    int bgOffset;
    int entryCount;

    byte jarChunk[];
    /**
     * Filled on first use by loadImageData.
     */
    byte imgJarCache[] = null;
    int frameDelay = 0;
    /**
     * -1 means jarChunk holds no file yet.
     */
    int branchIndex = -1;
    byte jarCache[] = null;

    // Key state snapshots taken once per frame
    int checkpointX;
    int blockCooldown;
    int previousCheckpointX;
    int checkpointRound;
    int previousCheckpointRound;
    // Keys currently held down, as bits set by keyPressed and cleared by keyReleased
    int beatTotal = 0;

    private byte[] extractEntry(int i, String s)
    {
        byte abyte0[] = null;
        int i1 = 0;
        Object obj = null;
        try
        {
            byte abyte2[] = loadDataFile(s);
            // The last entry ends at bgOffset; every other ends where the next begins. With
            // ahBuf[i] = 100 and ahBuf[i + 1] = 160, 60 bytes are copied from beatHeight + 100.
            if(i + 1 == entryCount)
                i1 = bgOffset - ahBuf[i];
            else
                i1 = ahBuf[i + 1] - ahBuf[i];
            abyte0 = new byte[i1];
            int j = beatHeight + ahBuf[i];
            for(int k = 0; k < i1; k++)
                abyte0[k] = abyte2[j + k];

            obj = null;
            abyte2 = null;
            System.gc();
        }
        catch(Exception exception)
        {
            // Any failure, including a missing file or a slice past its end, returns null.
            return null;
        }
        return abyte0;
    }

    // Overwrites part of a record, retrying until the write succeeds
    private void writeRecord(int i, int j, byte abyte0[], int k)
    {
        RecordStore recordstore = null;
        System.gc();
        // Record i must exist and be at least j + abyte0.length bytes long. Any exception closes
        // the store and repeats the whole attempt, so this returns only after a successful write.
        do
            try
            {
                recordstore = RecordStore.openRecordStore("sf2cerec", true);
                byte abyte1[] = recordstore.getRecord(i);
                for(int l = j; l < j + abyte0.length; l++)
                    abyte1[l] = abyte0[l - j];

                recordstore.setRecord(i, abyte1, 0, abyte1.length);
                abyte1 = null;
                recordstore.closeRecordStore();
                recordstore = null;
                break;
            }
            catch(Exception exception)
            {
                try
                {
                    if(recordstore != null)
                    {
                        recordstore.closeRecordStore();
                        recordstore = null;
                    }
                }
                catch(Exception exception1) { }
            }
        while(true);
        System.gc();
        return;
    }

    private byte[] readRecord(int i, int j, int k)
    {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        abyte0 = new byte[k];
        try
        {
            recordstore = RecordStore.openRecordStore("sf2cerec", true);
            // j is where the record lands in the buffer, not an offset into the record. The record
            // must fit in k - j bytes, or the call returns null.
            recordstore.getRecord(i, abyte0, j);
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception exception)
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                    recordstore = null;
                }
            }
            catch(Exception exception1) { }
            return null;
        }
        System.gc();
        return abyte0;
    }

    // The archive starts with a table of little-endian int offsets at byte 12
    private byte[] loadImageData(int i)
    {
        Object obj = null;
        byte abyte0[] = null;
        int j = 0;
        int k = 0;
        try
        {
            // The archive is read once and kept for all later calls.
            if(imgJarCache == null)
            {
                imgJarCache = new byte[10846];
                InputStream inputstream = midlet.getClass().getResourceAsStream("/img_bt_base.jar");
                inputstream.read(imgJarCache);
                inputstream.close();
                inputstream = null;
                System.gc();
            }
            // Entry i's offset sits at bytes 12 + 4i to 15 + 4i. For i = 2 that is bytes 20-23,
            // and the next entry's offset at bytes 24-27 gives the end.
            j = (imgJarCache[12 + i * 4 + 3] & 0xff) << 24 | (imgJarCache[12 + i * 4 + 2] & 0xff) << 16 | (imgJarCache[12 + i * 4 + 1] & 0xff) << 8 | imgJarCache[12 + i * 4] & 0xff;
            // Entry 18 is the last and runs to the end of the 10846-byte archive.
            if(i == 18)
                k = 10846 - j;
            else
            {
                int i1 = (imgJarCache[12 + i * 4 + 4 + 3] & 0xff) << 24 | (imgJarCache[12 + i * 4 + 4 + 2] & 0xff) << 16 | (imgJarCache[12 + i * 4 + 4 + 1] & 0xff) << 8 | imgJarCache[12 + i * 4 + 4] & 0xff;
                if(i1 > j)
                    k = i1 - j;
            }
            abyte0 = new byte[k];
            for(int j1 = 0; j1 < k; j1++)
                abyte0[j1] = imgJarCache[j + j1];

        }
        catch(Throwable throwable)
        {
            obj = null;
            abyte0 = null;
            return null;
        }
        return abyte0;
    }

    // Returns the slot already holding image i, or loads it into the first free slot
    private int loadImage(int i)
    {
        byte abyte0[] = null;
        int j = 0;
        try
        {
            // Slot 0 is never used. A slot with an empty name and defenseTable equal to i already
            // holds this image.
            j = 1;
            for(; j < imageCount; j++)
                if(imageNames[j] != null && imageNames[j].equals("") && defenseTable[j] == i)
                    break;

            if(j != imageCount)
                return j;
            j = 1;
            do
            {
                if(j >= imageCount)
                    break;
                if(imageFlags[j] == 0)
                    break;
                j++;
            } while(true);
            // With every slot flagged in use, this spins forever.
            if(j == imageCount)
                do ; while(true);
            abyte0 = loadImageData(i);
            // The slot is claimed before decoding, so it stays taken even if createImage fails.
            imageFlags[j] = imageFlags[j] | 1;
            try
            {
                int k = abyte0.length;
                images[j] = Image.createImage(abyte0, 0, k);
            }
            catch(Exception exception) { }
            abyte0 = null;
            System.gc();
            frameDelays[j] = i;
            iBuf[j] = 1;
            imageRows[j] = 1;
            attackTable[j] = images[j].getWidth();
            imageFrameHeight[j] = images[j].getHeight();
            defenseTable[j] = i;
            // The empty name marks the slot as loaded by this method, which the lookup above
            // relies on.
            imageNames[j] = "";
        }
        catch(Throwable throwable)
        {
            abyte0 = null;
            do ; while(true);
        }
        return j;
    }

    // Data is split over numbered 10240-byte resource files; an entry may span two of them
    public byte[] loadJarData(int i)
    {
        byte abyte1[] = null;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        try
        {
            frameDelay++;
            if(jarCache == null)
            {
                // The offset table is 15664 bytes: all 10240 bytes of _Jar001 plus the first 5424
                // bytes of _Jar002. That is enough to hold the slot after entry 3879, which sits
                // at byte 15528.
                int j1 = 15664;
                jarCache = new byte[j1];
                InputStream inputstream = getClass().getResourceAsStream("/_Jar001.jar");
                inputstream.read(jarCache);
                inputstream.close();
                inputstream = null;
                System.gc();
                System.gc();
                int k1 = j1 - 10240;
                byte abyte0[] = new byte[10240];
                inputstream = getClass().getResourceAsStream("/_Jar002.jar");
                inputstream.read(abyte0);
                inputstream.close();
                inputstream = null;
                System.gc();
                for(int l1 = 0; l1 < k1; l1++)
                    jarCache[10240 + l1] = abyte0[l1];
                abyte0 = null;
                System.gc();
            }
            j = (jarCache[12 + i * 4 + 3] & 0xff) << 24 | (jarCache[12 + i * 4 + 2] & 0xff) << 16 | (jarCache[12 + i * 4 + 1] & 0xff) << 8 | jarCache[12 + i * 4] & 0xff;
            // Entry 3879 is the last and runs to the end of the stream. 321567 is 31 full files of
            // 10240 bytes plus the 4127-byte file 32.
            if(i == 3879)
                k = 321567 - j;
            else
            {
                int i2 = (jarCache[12 + i * 4 + 4 + 3] & 0xff) << 24 | (jarCache[12 + i * 4 + 4 + 2] & 0xff) << 16 | (jarCache[12 + i * 4 + 4 + 1] & 0xff) << 8 | jarCache[12 + i * 4 + 4] & 0xff;
                // A next offset that is not larger leaves the length at 0, giving an empty array.
                if(i2 > j)
                    k = i2 - j;
            }
            // Each numbered file holds 10240 bytes of the data stream, so the file is j / 10240 +
            // 1 and the start within it is j % 10240. For j = 25000 that is file 3 at byte 4520.
            for(int j2 = 0; j2 < 32; j2++)
            {
                if(j - 10240 * (j2 + 1) >= 0)
                    continue;
                l = j2 + 1;
                i1 = j - (l - 1) * 10240;
                break;
            }

            byte abyte3[] = new byte[k];
            String s = "_Jar00" + l + ".jar";
            if(l >= 10)
                s = "_Jar0" + l + ".jar";
            // jarChunk keeps the file numbered branchIndex, so consecutive entries from one file
            // read it only once.
            if(branchIndex == -1 || branchIndex != l)
            {
                InputStream inputstream1 = getClass().getResourceAsStream("/" + s);
                jarChunk = null;
                System.gc();
                if(l < 32)
                    jarChunk = new byte[10240];
                else
                    jarChunk = new byte[4127];
                inputstream1.read(jarChunk);
                inputstream1.close();
                inputstream1 = null;
                System.gc();
                branchIndex = l;
            }
            int k2 = 0;
            int remaining = k;
            for(int l2 = 0; l2 < k; l2++)
            {
                if(i1 + l2 >= 10240)
                    break;
                abyte3[k2] = jarChunk[i1 + l2];
                k2++;
                remaining--;
            }

            // An entry that crosses a file boundary continues at byte 0 of the next file. Only one
            // crossing is handled, and that next file then stays cached.
            if(remaining > 0)
            {
                l++;
                jarChunk = null;
                System.gc();
                s = "_Jar00" + l + ".jar";
                if(l >= 10)
                    s = "_Jar0" + l + ".jar";
                InputStream inputstream2 = getClass().getResourceAsStream("/" + s);
                jarChunk = null;
                System.gc();
                if(l < 32)
                    jarChunk = new byte[10240];
                else
                    jarChunk = new byte[4127];
                inputstream2.read(jarChunk);
                inputstream2.close();
                inputstream2 = null;
                System.gc();
                branchIndex = l;
                for(int i3 = 0; i3 < remaining; i3++)
                {
                    abyte3[k2] = jarChunk[i3];
                    k2++;
                }

            }
            abyte1 = abyte3;
        }
        catch(Throwable throwable)
        {
            // Any failure while loading, including a missing resource, stops here in an endless
            // loop instead of returning.
            do ; while(true);
        }
        return abyte1;
    }

    public short[] loadShortData(int i)
    {
        byte abyte0[] = loadJarData(i);
        // Two little-endian bytes make each value, so 0x34, 0x12 gives 0x1234. An odd trailing
        // byte is dropped.
        int j = abyte0.length / 2;
        short aword0[] = new short[j];
        for(int k = 0; k < j; k++)
            aword0[k] = (short)((abyte0[k * 2 + 1] & 0xff) << 8 | abyte0[k * 2] & 0xff);

        abyte0 = null;
        return aword0;
    }

    private int[] loadIntData(int i)
    {
        byte abyte0[] = loadJarData(i);
        // Four little-endian bytes make each value; up to three trailing bytes are dropped.
        int j = abyte0.length / 4;
        int ai[] = new int[j];
        for(int k = 0; k < j; k++)
            ai[k] = (abyte0[k * 4 + 3] & 0xff) << 24 | (abyte0[k * 4 + 2] & 0xff) << 16 | (abyte0[k * 4 + 1] & 0xff) << 8 | abyte0[k * 4] & 0xff;

        abyte0 = null;
        return ai;
    }

    private void updateStub(int i, int j)
    {
    }

    private void resetStub()
    {
    }

    private void vibrate2(int i)
    {
        if(settings[4] == 0)
            return;
        Display display = Display.getDisplay(midlet);
        // The duration is in milliseconds, so i = 5 vibrates for 50 ms.
        display.vibrate(i * 10);
    }

    private void collectInput(FighterState fighterstate)
    {
        // Each mask field selects bits of the raw key state. bannerY feeds bit 4 and guardCount
        // feeds bit 8, and bits 0x400 and 0x800 are never set here.
        fighterstate.heldKeys = 0;
        if(isHeld(boost) != 0)
            fighterstate.heldKeys |= 1;
        if(isHeld(healthBarMode) != 0)
            fighterstate.heldKeys |= 2;
        if(isHeld(guardCount) != 0)
            fighterstate.heldKeys |= 8;
        if(isHeld(bannerY) != 0)
            fighterstate.heldKeys |= 4;
        if(isHeld(bonusScore2) != 0)
            fighterstate.heldKeys |= 0x10;
        if(isHeld(animIndex) != 0)
            fighterstate.heldKeys |= 0x20;
        if(isHeld(cursorDelay) != 0)
            fighterstate.heldKeys |= 0x40;
        if(isHeld(effectCount) != 0)
            fighterstate.heldKeys |= 0x80;
        if(isHeld(flagR) != 0)
            fighterstate.heldKeys |= 0x100;
        if(isHeld(cameraY) != 0)
            fighterstate.heldKeys |= 0x200;
        if(isHeld(hasTarget) != 0)
            fighterstate.heldKeys |= 0x1000;
        if(isHeld(hitStunTimer) != 0)
            fighterstate.heldKeys |= 0x2000;
        if(isHeld(facing3) != 0)
            fighterstate.heldKeys |= 0x4000;
        fighterstate.pressedKeys = 0;
        if(isJustPressed(boost) != 0)
            fighterstate.pressedKeys |= 1;
        if(isJustPressed(healthBarMode) != 0)
            fighterstate.pressedKeys |= 2;
        if(isJustPressed(guardCount) != 0)
            fighterstate.pressedKeys |= 8;
        if(isJustPressed(bannerY) != 0)
            fighterstate.pressedKeys |= 4;
        if(isJustPressed(bonusScore2) != 0)
            fighterstate.pressedKeys |= 0x10;
        if(isJustPressed(animIndex) != 0)
            fighterstate.pressedKeys |= 0x20;
        if(isJustPressed(cursorDelay) != 0)
            fighterstate.pressedKeys |= 0x40;
        if(isJustPressed(effectCount) != 0)
            fighterstate.pressedKeys |= 0x80;
        if(isJustPressed(flagR) != 0)
            fighterstate.pressedKeys |= 0x100;
        if(isJustPressed(cameraY) != 0)
            fighterstate.pressedKeys |= 0x200;
        if(isJustPressed(hasTarget) != 0)
            fighterstate.pressedKeys |= 0x1000;
        if(isJustPressed(hitStunTimer) != 0)
            fighterstate.pressedKeys |= 0x2000;
        if(isJustPressed(facing3) != 0)
            fighterstate.pressedKeys |= 0x4000;
    }

    public void keyPressed(int i)
    {
        if(i == -1)
            beatTotal |= 0x1000;
        if(i == -2)
            beatTotal |= 0x8000;
        if(i == -3)
            beatTotal |= 0x2000;
        if(i == -4)
            beatTotal |= 0x4000;
        if(i == -5)
            beatTotal |= 0x10000;
        // Codes 48-57 are the keys 0-9, 42 is * and 35 is #, matching Canvas.KEY_NUM0 through
        // KEY_POUND. Each sets its own bit.
        if(i == 48)
            beatTotal |= 1;
        if(i == 49)
            beatTotal |= 2;
        if(i == 50)
            beatTotal |= 4;
        if(i == 51)
            beatTotal |= 8;
        if(i == 52)
            beatTotal |= 0x10;
        if(i == 53)
            beatTotal |= 0x20;
        if(i == 54)
            beatTotal |= 0x40;
        if(i == 55)
            beatTotal |= 0x80;
        if(i == 56)
            beatTotal |= 0x100;
        if(i == 57)
            beatTotal |= 0x200;
        if(i == 42)
            beatTotal |= 0x400;
        if(i == 35)
            beatTotal |= 0x800;
        // Bits 0x20000 and 0x40000 are never cleared by keyReleased; advanceInput drops them after
        // one snapshot.
        if(i == -6)
            beatTotal |= 0x20000;
        if(i == -7)
            beatTotal |= 0x40000;
    }

    public void keyReleased(int i)
    {
        if(i == -1)
            beatTotal &= 0xffffefff;
        if(i == -2)
            beatTotal &= 0xffff7fff;
        if(i == -3)
            beatTotal &= 0xffffdfff;
        if(i == -4)
            beatTotal &= 0xffffbfff;
        if(i == -5)
            beatTotal &= 0xfffeffff;
        if(i == 48)
            beatTotal &= 0xfffffffe;
        if(i == 49)
            beatTotal &= 0xfffffffd;
        if(i == 50)
            beatTotal &= 0xfffffffb;
        if(i == 51)
            beatTotal &= 0xfffffff7;
        if(i == 52)
            beatTotal &= 0xffffffef;
        if(i == 53)
            beatTotal &= 0xffffffdf;
        if(i == 54)
            beatTotal &= 0xffffffbf;
        if(i == 55)
            beatTotal &= 0xffffff7f;
        if(i == 56)
            beatTotal &= 0xfffffeff;
        if(i == 57)
            beatTotal &= 0xfffffdff;
        if(i == 42)
            beatTotal &= 0xfffffbff;
        if(i == 35)
            beatTotal &= 0xfffff7ff;
    }

    // Soft keys count only for the frame they were pressed in
    public void advanceInput()
    {
        // The previous snapshot must be saved before the new one overwrites it, or no key would
        // ever register as just pressed.
        previousCheckpointX = checkpointX;
        previousCheckpointRound = checkpointRound;
        int keys = this.beatTotal;
        checkpointRound = keys;
        blockCooldown = keys;
        checkpointX = keys;
        // Clearing after the snapshot leaves the -6 and -7 keys in exactly one snapshot, even
        // while still held.
        this.beatTotal &= 0xfffdffff;
        this.beatTotal &= 0xfffbffff;
        blockCooldown = 0;
    }

    public int isJustPressed(int i)
    {
        // If any bit of a multi-bit mask is set now and none was set before, it counts as a fresh
        // press.
        if((previousCheckpointRound & i) == 0)
        {
            if((checkpointRound & i) != 0)
                return 1;
            return 0;
        } else
        {
            return 0;
        }
    }

    public int isHeld(int i)
    {
        // Only the earlier snapshot is checked, so a key first counts as held one frame after
        // isJustPressed reports it.
        if((previousCheckpointRound & i) != 0)
        {
            if((previousCheckpointX & i) != 0)
                return 1;
            return 0;
        } else
        {
            return 0;
        }
    }

}
