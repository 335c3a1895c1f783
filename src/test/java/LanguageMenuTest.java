/*
 * Starts with the second language of the picker, one DOWN from the top, and checks that the German
 * strings are loaded and that the menu's selection leads to the right modes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageMenuTest {
    @Test
    public void choosingALanguageLoadsItsStringsAndReachesTheMenu() throws Exception {
        Main game = Play.start(1);
        assertEquals("de", game.getLocale());
        Play.waitState(1, 5000);
        assertEquals("Ein Spieler", game.getString(29));
        assertEquals("Wählen", GameController.getSlotText(0));
    }

    @Test
    public void leftAndRightMoveTheSelectionAndSelectOpensTheChosenEntry() throws Exception {
        Main game = Play.start(1);
        Play.waitState(1, 5000);
        // LEFT from the first entry wraps round, so two LEFT moves reach mode 2; the menu keeps
        // its selection on return, so the two RIGHT moves that follow must wrap back to the entry
        // of mode 0.
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        Play.press(Play.SOFT_LEFT);
        Play.waitState(8, 1000);
        assertEquals(2, game.getMode());
        Play.press(Play.SOFT_RIGHT);
        Play.waitState(1, 1000);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.SOFT_LEFT);
        Play.waitState(25, 1000);
        assertEquals(0, game.getMode());
        Play.press(Play.SOFT_RIGHT);
        Play.waitState(1, 2000);
    }
}
