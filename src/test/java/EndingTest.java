import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: beating the last of the twelve opponents shows the ending, then its story pages, then the title. */
public class EndingTest {
    @Test
    public void beatingTheLastOpponentShowsTheEndingAndStoryThenTheTitle() throws Exception {
        GameCanvas c = Game.toFight();
        c.aiState = 11;
        for (int round = 1; round <= 2; round++) {
            assertTrue("time over " + round, Game.timeOver(2));
        }
        assertTrue("ending", Game.waitUntil(() -> c.menuState == 3, 30000));
        for (int i = 0; i < 40 && c.menuState == 3; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals("story", 7, c.menuStep);
        for (int i = 0; i < 200 && c.menuStep == 7; i++) {
            Game.press(Game.FIRE);
        }
        assertTrue("the title, uncovered", Game.waitUntil(() -> Game.atTitle() && c.wipeState == 0, 60000));
    }
}
