/*
 * Starts the game fresh and checks the first-start path: the language prompt, the saved choice,
 * the splash, loading and the title menu. It also checks that the chosen language's texts are
 * loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1-4 and the language record of job 14: start, first-start language, splash and loading. */
public class StartTest {
    @Test
    public void firstStartAsksLanguageSavesItAndLoadsToTheTitle() throws Exception {
        GameCanvas c = Game.start();
        assertTrue("language choice", Game.waitUntil(() -> c.gameState == 100 && c.phase == 1, 20000));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("splash", Game.waitUntil(() -> c.gameState != 100, 5000));
        // DOWN then FIRE picks the second language, which must be saved as 1 in byte 0 of record
        // 5.
        assertEquals(1, Game.record(5)[0]);
        assertTrue("loading", Game.waitUntil(() -> c.gameState == 0, 20000));
        assertTrue("title menu", Game.waitUntil(Game::atTitle, 90000));
        assertTrue(c.dialogCounter > 0);
        assertEquals("NUOVA PARTITA", c.messages[6]);
    }
}
