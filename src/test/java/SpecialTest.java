import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a special move by its motion, down then toward the opponent and a punch, whichever side the opponent stands, and by its key after damage. */
public class SpecialTest {
    @Test
    public void downForwardAndPunchStartsTheSpecialMove() throws Exception {
        GameCanvas c = Game.toTitle();
        // The CPU's strikes do not land (runFight's attackFlags), so a hit cannot cut the motion
        // short.
        c.attackFlags = 1;
        Game.pick(0);
        Game.against(9, 3);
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
        // After damage the fighter acts again once its health bar has caught up (checkCanAct).
        c.player1.health -= 16;
        assertTrue(Game.waitUntil(() -> c.player1.state == 0 && c.player1.shownHealth == c.player1.health, 5000));
        c.keyPressed('9');
        assertTrue("special after damage", Game.waitUntil(() -> c.player1.state == 6, 3000));
        c.keyReleased('9');
    }
}
