/*
 * Opens the help text from the menu's first entry, checks it has more than three lines, and steps
 * its scroll with DOWN and UP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class HelpTest {
    @Test
    public void upAndDownScrollTheHelpText() throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        Play.press(Play.FIRE);
        Play.waitState(25, 1000);
        Play.press(Play.FIRE);
        Play.waitState(12, 1000);
        Field field = Main.class.getDeclaredField("panelMain");
        field.setAccessible(true);
        Transition panel = (Transition) field.get(game);
        assertTrue(panel.getLineCount() > 3);
        Play.press(Play.DOWN);
        // Waits until the first scroll has been painted, so the redraw flag starts false before
        // the second DOWN.
        assertTrue(Play.until(() -> !GameController.needsDraw(), 1000));
        // Inside the game's lock no tick runs between the key events and the check.
        synchronized (game) {
            game.config.keyPressed(Play.DOWN);
            game.config.keyReleased(Play.DOWN);
            // a scroll is painted in the next frame
            assertTrue(GameController.needsDraw());
        }
        // Two DOWN presses have moved the scroll from 0 to 2; one UP brings it back to 1 and stays
        // in state 12.
        assertEquals(2, panel.getScroll());
        Play.press(Play.UP);
        assertEquals(1, panel.getScroll());
        assertEquals(12, GameController.getState());
        Play.press(Play.SOFT_RIGHT);
        Play.waitState(1, 2000);
    }
}
