/**
 * Copies one row of the frame table into timer, code, index, layer and slots of b; b[0] holds the
 * layout and b[1] the current row.
 */
class FrameAnimator {

    short[][] rows;
    byte[] b;
    short timer, code, index, layer;
    private final GameCanvas game;

    FrameAnimator(final GameCanvas game) {
        this.game = game;
        this.b = new byte[18];
    }

    /**
     * Must run before advanceFrame, since the apply methods read rows. Only rows[0] picks the
     * layout, so all rows must match it; narrow rows need at least 13 values.
     */
    public void setFrames(final short[][] frames, final int row) {
        this.rows = null;
        // Stored as a byte, so a row above 127 wraps negative and the row lookup throws.
        this.b[1] = (byte) row;
        // rows of 20 values use the wide layout, anything else the narrow one
        if (frames[0].length == 20) {
            this.b[0] = 0;
        } else {
            this.b[0] = 1;
        }
        this.rows = frames;
        if (this.b[0] == 0) {
            this.applyWideFrame();
        } else {
            this.applyNarrowFrame();
        }
    }

    public void advanceFrame(int step) {

        if (-128 > this.b[1] + step || 127 < this.b[1] + step) {
        }
        this.b[1] += (byte) step;
        if (this.b[0] == 0) {
            this.applyWideFrame();
        } else {
            this.applyNarrowFrame();
        }
    }

    public void applyWideFrame() {
        byte value;
        this.timer = this.rows[this.b[1]][0];
        this.code = this.rows[this.b[1]][1];
        this.index = this.rows[this.b[1]][2];
        value = (byte) this.rows[this.b[1]][3];
        this.b[2] = value;
        value = (byte) this.rows[this.b[1]][4];
        this.b[3] = value;
        value = (byte) this.rows[this.b[1]][5];
        this.b[4] = value;
        value = (byte) this.rows[this.b[1]][6];
        this.b[5] = value;
        value = (byte) this.rows[this.b[1]][7];
        this.b[6] = value;
        value = (byte) this.rows[this.b[1]][8];
        this.b[7] = value;
        value = (byte) this.rows[this.b[1]][9];
        this.b[8] = value;
        value = (byte) this.rows[this.b[1]][10];
        this.b[9] = value;
        this.layer = this.rows[this.b[1]][11];
        value = (byte) this.rows[this.b[1]][12];
        this.b[10] = value;
        value = (byte) this.rows[this.b[1]][13];
        this.b[11] = value;
        value = (byte) this.rows[this.b[1]][14];
        this.b[12] = value;
        value = (byte) this.rows[this.b[1]][15];
        this.b[13] = value;
        value = (byte) this.rows[this.b[1]][16];
        this.b[14] = value;
        value = (byte) this.rows[this.b[1]][17];
        this.b[15] = value;
        value = (byte) this.rows[this.b[1]][18];
        this.b[16] = value;
        value = (byte) this.rows[this.b[1]][19];
        this.b[17] = value;
    }

    /**
     * Only b[2..8], b[11], b[16] and b[17] are written; layer and the other slots keep the previous
     * frame's values.
     */
    public void applyNarrowFrame() {
        byte value;
        this.timer = this.rows[this.b[1]][0];
        this.code = this.rows[this.b[1]][1];
        this.index = this.rows[this.b[1]][2];
        value = (byte) this.rows[this.b[1]][3];
        this.b[2] = value;
        value = (byte) this.rows[this.b[1]][4];
        this.b[3] = value;
        value = (byte) this.rows[this.b[1]][5];
        this.b[4] = value;
        value = (byte) this.rows[this.b[1]][6];
        this.b[5] = value;
        value = (byte) this.rows[this.b[1]][7];
        this.b[6] = value;
        value = (byte) this.rows[this.b[1]][8];
        this.b[7] = value;
        value = (byte) this.rows[this.b[1]][9];
        this.b[8] = value;
        value = (byte) this.rows[this.b[1]][10];
        this.b[11] = value;
        value = (byte) this.rows[this.b[1]][11];
        this.b[16] = value;
        value = (byte) this.rows[this.b[1]][12];
        this.b[17] = value;
    }
}
