import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10: the CPU opponent walks to the player by its script, attacks, its hits land and show a spark and push the
 * player to the stage's bound and no further, its hold timers count down, its KO ends the round, and it stands still in
 * the next round's intro.
 */
public class CpuTest {
    @Test
    public void cpuScriptAttacksAndLowersThePlayersHealth() throws Exception {
        GameCanvas c = Game.fight(3, 5);
        int health = c.player1.health;
        assertTrue("the CPU attacks", Game.waitUntil(() -> c.player2.state == 5, 15000));
        assertTrue("its hit lands", Game.waitUntil(() -> c.player1.health < health, 15000));
        assertTrue("a hit shows its spark", Game.waitUntil(
                () -> java.util.Arrays.stream(c.effects2).anyMatch(e -> e.active != 0 && e.actorPhase == 1), 15000));
        // A hold's timers count down by the skill level's masks, the CPU's own and its target's.
        int countdown = 0;
        for (int i = 0; i < 64; i++) {
            countdown += c.rollDecrementAlt(c.player2) + c.rollDecrement(c.player2);
        }
        assertTrue("the CPU's hold timers run", countdown > 0);
        // With the view at the stage's left end, fighter 3 stops half its width (40) from it.
        int nearest = Integer.MAX_VALUE;
        while (c.player1.health >= 0 && c.menuStep == 5) {
            if (c.animIndex2 == 0) {
                nearest = Math.min(nearest, c.player1.posX >> 16);
            }
            Thread.sleep(10);
        }
        // A push between the two fighters can pass the bound by a few pixels until the next turn's clamp.
        assertTrue("pushed to the stage's bound, " + nearest, nearest > 32 && nearest <= 40);
        assertTrue("its KO wins the round and the next one starts", Game.waitUntil(() -> c.menuStep == 4 && c.cursor > 0, 60000));
        int x = c.player2.posX;
        while (c.menuStep == 4) {
            assertEquals("the CPU waits for the fight", x, c.player2.posX);
            Thread.sleep(10);
        }
        assertTrue(c.player2.roundsWon == 1 && c.menuStep == 5);
    }
}
