import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the CPU opponent walks to the player by its script, attacks, its hits land and show a spark, and its KO ends the round. */
public class CpuTest {
    @Test
    public void cpuScriptAttacksAndLowersThePlayersHealth() throws Exception {
        GameCanvas c = Game.fight(3, 5);
        int health = c.player1.health;
        assertTrue("the CPU attacks", Game.waitUntil(() -> c.player2.state == 5, 15000));
        assertTrue("its hit lands", Game.waitUntil(() -> c.player1.health < health, 15000));
        assertTrue("a hit shows its spark", Game.waitUntil(
                () -> java.util.Arrays.stream(c.effects2).anyMatch(e -> e.active != 0 && e.actorPhase == 1), 15000));
        assertTrue("its KO wins the round and the next one starts",
                Game.waitUntil(() -> c.player2.roundsWon == 1 && c.pauseFlag == 0 && c.menuStep == 5, 60000));
    }
}
