import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {
    @Test
    public void soundTogglesHelpShowsTheKeysAndExitEndsTheMidletSavingTheSettings() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && !GameMidlet.loading, 20000));
        // New game, Sound, Help, Exit: no save yet, so no Continue
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertFalse(GameMidlet.ready);
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertTrue(MenuScreen.helpOpen);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MenuScreen.helpOpen);
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 5000));
        assertFalse(GameMidlet.running);
        RecordStore store = RecordStore.openRecordStore("stranded", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        in.readInt();
        assertFalse("the sound setting was saved", in.readBoolean());
        store.closeRecordStore();
        assertEquals(6, GameMidlet.state);
    }
}
