/*
 * Checks that the menu, left idle after a best score is loaded from the store, passes through
 * states 3, 4 and 9 and shows that score in its side panel.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class BestScoreTest {
    @Test
    public void theIdleMenuShowsTheTipsThenTheBestScore() throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        SettingsTest.save(new byte[] {3, 0, 0, 1, 44});
        game.loadSave();
        Play.waitState(3, 21000);
        Play.waitState(4, 6000);
        Play.waitState(9, 6000);
        Field field = Main.class.getDeclaredField("panelSide");
        field.setAccessible(true);
        Field text = Transition.class.getDeclaredField("text");
        text.setAccessible(true);
        // The panel's text is read by reflection, since Transition has no getter for it.
        String shown = new String((char[]) text.get(field.get(game)));
        assertTrue(shown, shown.startsWith("Best score: 300|"));
        Play.press(Play.SOFT_LEFT);
        Play.waitState(1, 1000);
    }
}
