import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9, 10 and 12: character select and VS to a fight whose timer runs, the fighter turning to the CPU, the CPU walking up from either side, a jump straight up, its pause and the pause when the canvas is hidden. */
public class FightTest {
    @Test
    public void pauseStopsTheRoundTimerUntilResumed() throws Exception {
        GameCanvas c = Game.toFight();
        assertEquals("fight", 5, c.menuStep);
        // The player's fighter turns to face the CPU on either side of it.
        c.player1.posX = 200 << 16;
        c.player2.posX = 90 << 16;
        assertTrue("faces left", Game.waitUntil(() -> c.player1.facing == 0, 3000));
        assertTrue("the CPU walks up from the left",
                Game.waitUntil(() -> Math.abs((c.player1.posX >> 16) - (c.player2.posX >> 16)) < 56, 5000));
        c.player2.posX = 300 << 16;
        assertTrue("faces right again", Game.waitUntil(() -> c.player1.facing == 1, 3000));
        // A jump with no direction held goes straight up; the CPU, walking up again, is kept from hitting it in the air.
        c.attackFlags = 1;
        c.player1.hitImmunity = 1;
        assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
        int x = c.player1.posX >> 16, ground = c.player1.posY >> 16;
        c.keyPressed(Game.UP);
        assertTrue("jumps", Game.waitUntil(() -> (c.player1.posY >> 16) > ground + 30, 2000));
        c.keyReleased(Game.UP);
        assertEquals("straight up", x, c.player1.posX >> 16);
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
