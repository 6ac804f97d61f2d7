import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a special move by its motion, down then toward the opponent and a punch, whichever side the opponent stands, by its key after damage, and fighter 3's by back then forward and a punch. */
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
        assertTrue(Game.loseAndContinue());
        // Fighter 3's charge: back held, then forward and a punch (updateGuardState reads stickDir).
        Game.against(3, 3);
        c.attackFlags = 1;
        boolean charge = false;
        for (int i = 0; i < 3 && !charge; i++) {
            assertTrue(Game.waitUntil(() -> c.player1.state == 0, 3000));
            int toward = c.player2.posX > c.player1.posX ? Game.RIGHT : Game.LEFT;
            int back = toward == Game.RIGHT ? Game.LEFT : Game.RIGHT;
            c.keyPressed(back);
            Thread.sleep(300);
            c.keyReleased(back);
            c.keyPressed(toward);
            Thread.sleep(60);
            c.keyPressed('3');
            charge = Game.waitUntil(() -> c.player1.state == 6, 1000);
            c.keyReleased('3');
            c.keyReleased(toward);
        }
        assertTrue("charge special", charge);
    }
}
