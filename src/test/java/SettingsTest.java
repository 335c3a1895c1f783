/*
 * Checks the sound setting and best score against the record store: record reads record 1 of
 * "gamedata" and save writes it. The menu's sound entry switches music and effects off and on
 * together, and a written record loads back its best score and sound flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** a sound mask and a best score, as the game writes them */
    static void save(byte[] saved) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", true);
        // Record ids start at 1, so an empty store gets addRecord and otherwise the first record
        // is replaced.
        if (store.getNumRecords() == 0) {
            store.addRecord(saved, 0, saved.length);
        } else {
            store.setRecord(1, saved, 0, saved.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void theSoundEntryFlipsMusicAndEffectsAndTheSettingIsSaved() throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        assertTrue(game.isEnabled(0) && game.isEnabled(1));
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        assertFalse(game.isEnabled(0) || game.isEnabled(1));
        assertEquals(game.getString(24), "Sound off");
        game.saveData();
        // With the sound off, the game writes 0 as the record's first byte.
        assertEquals(0, record()[0]);
        Play.press(Play.FIRE);
        assertTrue(game.isEnabled(0) && game.isEnabled(1));
        Play.press(Play.RIGHT);
    }

    @Test
    public void bestScoreAndSoundWrittenToTheStoreComeBackOnTheNextStart() throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        // A first byte of 0 must load with the sound off, and this record must load a best score
        // of 300.
        save(new byte[] {0, 0, 0, 1, 44});
        game.loadSave();
        assertEquals(300, game.getBestScore());
        assertFalse(game.isEnabled(0) || game.isEnabled(1));
        // toggleMusic turns both flags back on, and a save followed by a load keeps them and the
        // best score.
        game.toggleMusic();
        game.saveData();
        game.loadSave();
        assertEquals(300, game.getBestScore());
        assertTrue(game.isEnabled(0) && game.isEnabled(1));
    }
}
