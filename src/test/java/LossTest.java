import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: a lost match offers to continue: fire goes back to the fighter select, else the countdown ends in game over and the title. */
public class LossTest {
    @Test
    public void lostMatchContinuesOrCountsDownToGameOverAndTheTitle() throws Exception {
        GameCanvas c = Game.toFight();
        assertTrue("continue", Game.loseAndContinue());
        assertTrue("select", Game.waitUntil(() -> c.menuState == 0 && c.menuStep == 4, 30000));
        assertTrue("fight", Game.fighter(0));
        for (int round = 1; round <= 2; round++) {
            assertTrue("time over " + round, Game.timeOver(1));
        }
        assertEquals(2, c.player2.roundsWon);
        assertTrue("continue screen", Game.waitUntil(() -> c.menuState == 4, 30000));
        assertTrue("game over", Game.waitUntil(() -> c.menuState == 5, 30000));
        assertTrue("title", Game.waitUntil(Game::atTitle, 60000));
    }
}
