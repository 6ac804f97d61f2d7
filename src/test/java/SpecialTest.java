import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a special move by its motion, down then toward the opponent and a punch, whichever side the opponent stands. */
public class SpecialTest {
    @Test
    public void downForwardAndPunchStartsTheSpecialMove() throws Exception {
        GameCanvas c = Game.toTitle();
        // The CPU's strikes do not land (runFight's attackFlags), so a hit cannot cut the motion
        // short.
        c.attackFlags = 1;
        Game.pick(0);
        assertTrue(Game.fighter(9));
        assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
        int forward = c.player2.posX > c.player1.posX ? Game.RIGHT : Game.LEFT;
        c.keyPressed(Game.DOWN);
        Thread.sleep(150);
        c.keyPressed(forward);
        c.keyReleased(Game.DOWN);
        Thread.sleep(150);
        c.keyPressed('3');
        assertTrue("special", Game.waitUntil(() -> c.player1.state == 6, 1000));
        c.keyReleased('3');
        c.keyReleased(forward);
        assertTrue("it ends", Game.waitUntil(() -> c.player1.state != 6, 5000));
    }
}
