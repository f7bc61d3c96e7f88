/*
 * Saves a game from the in-game menu, restarts the MIDlet and continues it, then checks that
 * level, items, tiles, actors and script progress come back and play on. Phone.restart keeps the
 * in-memory RecordStore, which holds the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void aGameSavedFromTheMenuContinuesAfterARestart() {
        GameWorld w = Phone.newGame();
        Phone.talkTo(0);
        Phone.give(21, 1);
        Phone.standAt(6, 7, 1);
        // Facing up from 6,7, the player acts on tile 6,6; once item 2 is given, the second press
        // leaves that tile at 9.
        Phone.press(Phone.KEY_5);
        Phone.give(2, 1);
        Phone.press(Phone.KEY_5);
        assertEquals(9, w.tileAt(6, 6));
        int anaX = w.characters[0].posX;
        // Soft left opens the in-game menu, whose items are 6, 2, 4, 7: cursor 3 picks 7, save and
        // quit, which saves and reopens the title menu.
        Phone.press(Phone.SOFT_LEFT);
        MenuScreen.cursor = 3;
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && MenuScreen.menuId == 0 && !GameMidlet.loading, 10000));

        Phone.restart();
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && !GameMidlet.loading, 20000));
        assertTrue("the title offers to continue", GameMidlet.hasSavedGame);
        // Continue is listed second only while a save exists, and the test expects 8 then 5 to
        // pick it.
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 10 && !GameMidlet.loading, 20000));
        GameWorld v = GameMidlet.instance.session;
        // The session is a new GameWorld, so each value below comes from the save and not from the
        // old object.
        assertNotSame(w, v);
        assertEquals(8, v.currentLevel);
        assertTrue(v.hasPrimaryTool());
        assertEquals(1, v.resources[21]);
        assertEquals(9, v.tileAt(6, 6));
        assertEquals(8, v.levelEvents[8].length);
        assertEquals(anaX, v.characters[0].posX);
        assertEquals(1, v.slotActions[0].uid);
        assertEquals(1, v.characters[0].subActors[0].animState);
        Actor bottle = null;
        for (Actor a = v.actorHead; a != null; a = a.next) if (a.type == 14 && a.values[0] == 30) bottle = a;
        assertNotNull(bottle);
        Phone.give(21, 1);
        Phone.talkTo(0);
        // The helper's script goes on from the saved step: its uid moves from 1 to 2.
        assertEquals(2, v.slotActions[0].uid);

        // the MIDlet ends while a game is on, so GameWorld.initialized stays set for the next start
        Phone.restart();
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && !GameMidlet.loading, 20000));
        Phone.press(Phone.KEY_8);
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 10 && !GameMidlet.loading, 20000));
        GameWorld u = GameMidlet.instance.session;
        assertEquals(8, u.currentLevel);
        int x = u.player.posX;
        Phone.hold(Phone.KEY_6, 300);
        assertTrue("the player walks", u.player.posX > x);
    }
}
