import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9, 10 and 12: character select and VS to a fight whose timer runs, its pause and the pause when the canvas is hidden. */
public class FightTest {
    @Test
    public void pauseStopsTheRoundTimerUntilResumed() throws Exception {
        GameCanvas c = Game.toFight();
        assertEquals("fight", 5, c.menuStep);
        int time = c.difficulty;
        assertTrue("timer runs", Game.waitUntil(() -> c.difficulty < time, 5000));
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, c.screenMode);
        int paused = c.difficulty;
        Thread.sleep(2000);
        assertEquals(paused, c.difficulty);
        Game.press(Game.SOFT_LEFT);
        assertTrue("pause text", Game.waitUntil(() -> c.screenMode == 3, 2000));
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, c.screenMode);
        assertTrue("timer runs again", Game.waitUntil(() -> c.difficulty < paused, 5000));
        c.hideNotify();
        assertTrue("a hidden canvas pauses", Game.waitUntil(() -> c.screenMode == 3, 2000));
    }
}
