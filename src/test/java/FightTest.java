import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9, 10 and 12: character select and VS to a fight whose timer runs, and its pause. */
public class FightTest {
    private GameCanvas c;

    private void toFight() throws Exception {
        c = Game.toTitle();
        Game.pick(0);
        assertTrue("character select", Game.waitUntil(() -> c.menuStep == 4, 10000));
        while (c.menuState == 0) {
            Game.press(Game.FIRE);
        }
        assertTrue("VS", Game.waitUntil(() -> c.menuState == 2 && c.menuStep == 2, 10000));
        assertTrue("fight", Game.waitUntil(() -> c.menuStep == 5, 60000));
    }

    @Test
    public void pauseStopsTheRoundTimerUntilResumed() throws Exception {
        toFight();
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
    }
}
