/*
 * Plays a new game in one MIDlet that all the tests share, in name order. Phone.newGame picks New
 * game only while no game is running, so each test after the first goes on with the session the
 * one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game: the camp and the intro, walking, the in-game menu, the pause and the cheat menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void aNewGameShowsTheCampAndTheIntro() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && !GameMidlet.loading, 20000));
        // The cursor has not moved yet, so 5 picks the title's first item, new game.
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 10 && GameMidlet.instance.session.dialogLines != null, 20000));
        GameWorld w = GameMidlet.instance.session;
        assertEquals(8, w.currentLevel);
        assertSame(w.player, w.characters[3]);
        assertSame(w.player, w.focusActor);
        assertTrue(MainMidlet.getText(141).startsWith(w.dialogLines[0]));
        Phone.closeDialogs();
        assertFalse(w.controlLocked);
        assertEquals(0, w.characters[0].subActors[0].animState);
        assertEquals(8, w.characters[1].values[15]);
    }

    @Test
    public void bWalkingFollowsTheKeysStopsAtWaterAndTheCameraFollows() {
        GameWorld w = Phone.newGame();
        Actor player = w.player;
        Phone.standAt(4, 8, 2);
        int x = player.posX;
        Phone.hold(Phone.KEY_6, 400);
        assertTrue(player.posX > x);
        assertEquals(8, player.values[9]);
        // The camera trails the player, so it gets time to settle before it is checked to within
        // one.
        Phone.sleep(600);
        assertEquals(player.pivotX, w.cameraX + (w.viewWidth >> 1), 1);
        assertEquals(player.pivotY, w.cameraY + (w.viewHeight >> 1) + w.viewPad, 1);
        Phone.standAt(4, 15, 2);
        Phone.hold(Phone.KEY_8, 1500);
        // row 18 is water: the player stops with its edge on row 17
        int bottom = (player.posY >> 8) + 6;
        assertTrue(bottom < 18 * 24 && bottom >= 17 * 24 + 20);
    }

    @Test
    public void cTheLeftSoftKeyOpensTheMenuAndResumeGoesBack() {
        GameWorld w = Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, GameMidlet.state);
        assertEquals(8, MenuScreen.menuId);
        // gameTick stands still while the menu is open and moves again after resume.
        int tick = w.gameTick;
        Phone.sleep(200);
        assertEquals(tick, w.gameTick);
        // The test expects 5 to land on resume, the in-game menu's first item, which sets state 10
        // again.
        Phone.press(Phone.KEY_5);
        assertEquals(10, GameMidlet.state);
        Phone.sleep(200);
        assertTrue(w.gameTick > tick);
    }

    @Test
    public void dAPauseWaitsForAnyKey() {
        Phone.newGame();
        MainMidlet.instance.pauseApp();
        // pauseApp leads to state 4 only a little later, so it is polled for; it must then hold
        // until any key comes.
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 4, 2000));
        Phone.sleep(200);
        assertEquals(4, GameMidlet.state);
        Phone.press(Phone.KEY_8);
        assertEquals(10, GameMidlet.state);
    }

    @Test
    public void eTheCheatSequenceOpensTheCheatMenuWithItsTimeSkips() {
        GameWorld w = Phone.newGame();
        Phone.openCheatMenu();
        assertTrue(GameMidlet.cheatMenuOpen);
        int offset = w.timeOffset;
        // In the cheat menu, 4 adds 3600000 to timeOffset and pound closes the menu.
        Phone.press(Phone.KEY_4);
        assertEquals(offset + 3600000, w.timeOffset);
        Phone.press(Phone.KEY_POUND);
        assertFalse(GameMidlet.cheatMenuOpen);
        assertNotNull(w.player);
    }
}
