/*
 * Checks that hideNotify pauses play in state 15 with the time budget frozen, and that the quit
 * dialog can be cancelled with FIRE and then confirmed, leaving the menu with no entities.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheAppPausesPlayAndTheQuitDialogReturnsToTheMenu() throws Exception {
        Main game = Play.startOnePlayer();
        game.config.hideNotify();
        Play.waitState(15, 1000);
        int left = game.getRemainingBudget();
        Thread.sleep(500);
        assertEquals(left, game.getRemainingBudget());
        Play.press(Play.SOFT_LEFT);
        Play.waitState(11, 1000);
        Play.press(Play.SOFT_LEFT);
        Play.waitState(16, 1000);
        Play.press(Play.FIRE);
        Play.waitState(11, 1000);
        Play.press(Play.SOFT_LEFT);
        Play.waitState(16, 1000);
        Play.press(Play.SOFT_LEFT);
        Play.waitState(1, 2000);
        assertEquals(null, Play.find(Entity.class));
    }
}
