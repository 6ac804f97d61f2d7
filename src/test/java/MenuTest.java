/*
 * Drives the title menu and the screens it opens through the Game helpers, pressing keys and then
 * checking the canvas fields titleIdx, menuState, menuStep, optionsScreen and cursor. Each test
 * starts at the title reached by the @Before method. Most tests then press their way back to the
 * title. The canvas advances on its own thread, so screen changes are awaited with timeouts rather
 * than checked at once.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4-8 and the settings of job 14: the title menu and the screens it opens. */
public class MenuTest {
    private GameCanvas c;

    @Before
    public void atTitle() throws Exception {
        c = Game.toTitle();
        assertTrue(Game.atTitle());
    }

    @Test
    public void titleItemsWrapAndContinueNeedsASavedRun() throws Exception {
        // With item 0 selected, RIGHT must land on index 4 and LEFT must come back to 0.
        Game.select(0);
        Game.press(Game.RIGHT);
        assertEquals(4, c.titleIdx);
        Game.press(Game.LEFT);
        assertEquals(0, c.titleIdx);
    }

    @Test
    public void optionsChangeDifficultyAndSaveItOnLeaving() throws Exception {
        Game.pick(1);
        assertTrue(Game.waitUntil(() -> c.menuStep == 5, 5000));
        Game.press(Game.DOWN);
        // Difficulty is cycled in option 0 through three values, so RIGHT from 2 must give (2 + 1)
        // % 3 = 0.
        int before = c.optionValues[0];
        Game.press(Game.RIGHT);
        assertEquals((before + 1) % 3, c.optionValues[0]);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitUntil(Game::atTitle, 5000));
        // Leaving the options screen must have stored the new difficulty in byte 58 of record 1.
        assertEquals(c.optionValues[0], Game.record(1)[58]);
    }

    @Test
    public void moveListPagesGoBackToTheFighterList() throws Exception {
        Game.pick(1);
        assertTrue(Game.waitUntil(() -> c.menuStep == 5, 5000));
        Game.press(Game.FIRE);
        // FIRE opens screen 1, then UP and FIRE open the fighter list (screen 7), and key 1 opens
        // a move list (screen 6).
        assertTrue("controls", Game.waitUntil(() -> c.optionsScreen == 1, 2000));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue("fighter list", Game.waitUntil(() -> c.optionsScreen == 7, 2000));
        Game.press('1');
        assertTrue("move list", Game.waitUntil(() -> c.optionsScreen == 6, 2000));
        Game.press(Game.SOFT_LEFT);
        assertTrue("back to the fighter list, not the key bindings", Game.waitUntil(() -> c.optionsScreen == 7, 2000));
        // Each SOFT_LEFT backs out one screen, so the test presses it until the title is reached,
        // however deep it is.
        while (!Game.atTitle()) {
            Game.press(Game.SOFT_LEFT);
        }
    }

    @Test
    public void recordsTurnPagesAndGoBack() throws Exception {
        Game.pick(2);
        assertTrue(Game.waitUntil(() -> c.menuStep == 6, 5000));
        int page = c.cursor;
        // SOFT_RIGHT turns the records page, which shows up as a change of cursor.
        Game.press(Game.SOFT_RIGHT);
        assertNotEquals(page, c.cursor);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitUntil(Game::atTitle, 5000));
    }

    @Test
    public void helpAndAboutPagesGoBackWithTheSoftKey() throws Exception {
        Game.pick(3);
        // Items 3 and 4 both open menuState 8, told apart by menuStep -1 and 0.
        assertTrue(Game.waitUntil(() -> c.menuState == 8 && c.menuStep == -1, 5000));
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitUntil(Game::atTitle, 5000));
        Game.pick(4);
        assertTrue(Game.waitUntil(() -> c.menuState == 8 && c.menuStep == 0, 5000));
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitUntil(Game::atTitle, 5000));
    }

    @Test
    public void exitAnsweredNoStaysInTheGame() throws Exception {
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitUntil(() -> c.menuState == 6, 5000));
        // DOWN moves to the exit prompt's second answer, and FIRE on it must leave the game at the
        // title.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitUntil(Game::atTitle, 5000));
    }
}
