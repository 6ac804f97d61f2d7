import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: the title's left soft key asks before leaving; yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void confirmedExitEndsTheMidlet() throws Exception {
        GameCanvas c = Game.toTitle();
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitUntil(() -> c.menuState == 6, 5000));
        Game.press(Game.FIRE);
        // MicroEmulator goes back to its launcher once the MIDlet has ended.
        assertTrue(Game.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof NewFighter), 5000));
    }
}
