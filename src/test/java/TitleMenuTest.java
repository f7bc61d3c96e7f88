/*
 * Drives the menu through the emulated phone by key presses alone. It waits for GameMidlet.state 6
 * with loading done, moves down to switch sound off, then opens and closes help. It then picks the
 * entry that ends the MIDlet and restarts, to show that the sound setting was stored on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {
    @Test
    public void soundTogglesHelpShowsTheKeysAndExitSavesTheSettingsForTheNextStart() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && !GameMidlet.loading, 20000));
        // New game, Sound, Help, Exit: no save yet, so no Continue
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertFalse(GameMidlet.soundOn);
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertTrue(MenuScreen.helpOpen);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MenuScreen.helpOpen);
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        // Exit has taken effect once MainMidlet is no longer the current MIDlet.
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 5000));
        assertFalse(GameMidlet.running);
        // The flag is forced back on, so the check after the restart passes only if the stored
        // "off" is loaded again.
        GameMidlet.soundOn = true;
        Phone.restart();
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && !GameMidlet.loading, 20000));
        assertFalse("the saved sound setting comes back", GameMidlet.soundOn);
        assertEquals(6, GameMidlet.state);
    }
}
