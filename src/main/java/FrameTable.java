/**
 * Unpacks one row of a short table into fields and an 18-byte state array, where state[0] holds
 * the row layout and state[1] the current row index. load picks the layout once, and advance moves
 * the index and unpacks the new row the same way.
 */
final class FrameTable {
	byte[] state;
	short[][] frames;
	short offsetX;
	short offsetY;
	short flags;
	short duration;

	FrameTable(GameCanvas game) {
		state = new byte[18];
	}

	public final void load(short[][] table, int index) {
		frames = null;
		state[1] = (byte) index;
		// Only a first row of exactly 20 entries selects the full layout. Any other length selects
		// the partial one, which reads 13 entries.
		if (table[0].length == 20) {
			state[0] = 0;
		} else {
			state[0] = 1;
		}
		frames = table;
		if (state[0] == 0) {
			applyFrame();
		} else {
			applyPartial();
		}
	}

	public final void advance(int i) {
		// The index is stored as a byte, so a sum above 127 wraps negative and the row lookup
		// throws.
		state[1] = (byte) (state[1] + i);
		if (state[0] == 0) {
			applyFrame();
		} else {
			applyPartial();
		}
	}

	private void applyFrame() {
		short[] frame = frames[state[1]];
		offsetX = frame[0];
		offsetY = frame[1];
		flags = frame[2];
		state[2] = (byte) frame[3];
		state[3] = (byte) frame[4];
		state[4] = (byte) frame[5];
		state[5] = (byte) frame[6];
		state[6] = (byte) frame[7];
		state[7] = (byte) frame[8];
		state[8] = (byte) frame[9];
		state[9] = (byte) frame[10];
		duration = frame[11];
		state[10] = (byte) frame[12];
		state[11] = (byte) frame[13];
		state[12] = (byte) frame[14];
		state[13] = (byte) frame[15];
		state[14] = (byte) frame[16];
		state[15] = (byte) frame[17];
		state[16] = (byte) frame[18];
		state[17] = (byte) frame[19];
	}

	/**
	 * Slots this layout skips (duration, state[9], state[10] and state[12] to state[15]) keep the
	 * previous row's values.
	 */
	private void applyPartial() {
		short[] frame = frames[state[1]];
		offsetX = frame[0];
		offsetY = frame[1];
		flags = frame[2];
		state[2] = (byte) frame[3];
		state[3] = (byte) frame[4];
		state[4] = (byte) frame[5];
		state[5] = (byte) frame[6];
		state[6] = (byte) frame[7];
		state[7] = (byte) frame[8];
		state[8] = (byte) frame[9];
		state[11] = (byte) frame[10];
		state[16] = (byte) frame[11];
		state[17] = (byte) frame[12];
	}
}
