/*
 * Checks that confirming the exit entry saves the settings and ends the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theExitEntryConfirmedSavesAndDestroysTheMidlet() throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        Play.press(Play.LEFT);
        // LEFT then FIRE turns the sound off, as in SettingsTest, so a 0 in the record's first
        // byte shows that the exit wrote the record.
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        Play.waitState(6, 1000);
        Play.press(Play.SOFT_RIGHT);
        Thread.sleep(500);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        assertEquals(0, SettingsTest.record()[0]);
    }
}
