/*
 * Drives fighters 1 and 2, each against CPU fighter 3, through a '#' dash that must lower the
 * CPU's health and end standing at the starting height.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: fighters 1 and 2 dash at the CPU with '#', hit it, rebound and land standing. */
public class DashTest {
    @Test
    public void theDashHitsAndLands() throws Exception {
        GameCanvas c = Game.toTitle();
        Game.pick(0);
        for (int f = 1; f <= 2; f++) {
            Game.against(f, 3);
            // As in Game.fightUnhurt, these keep the CPU's hits from landing, so the dash runs to
            // its end.
            c.attackFlags = 1;
            c.player1.hitImmunity = 1;
            int ground = c.player1.posY >> 16, health = c.player2.health;
            assertTrue("dash " + f, Game.pressUntil('#', () -> c.player2.health < health));
            assertTrue("lands " + f, Game.waitUntil(() -> c.player1.state == 0 && (c.player1.posY >> 16) == ground, 5000));
            // Loses the match and continues, back to the fighter select for the next fighter.
            assertTrue(Game.loseAndContinue());
        }
    }
}
