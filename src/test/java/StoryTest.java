/*
 * Follows the helpers' scripts in one shared session, in name order. Each test takes the world as
 * the one before left it: test b finds helper 0 already asking, and test d starts on level 5,
 * where test c ends. Items are handed over with Phone.give rather than gathered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The helpers' scripts, from the first talk through each task to the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * The tests read this animation state as the helper's marker: 1 while she asks for a task, 2
     * once it can be paid, 0 for none.
     */
    static int mark(int slot) {
        return GameMidlet.instance.session.characters[slot].subActors[0].animState;
    }

    @Test
    public void aTalkingToAHelperRunsHerScriptToATask() {
        GameWorld w = Phone.newGame();
        Phone.standBelow(0);
        // Pressed by hand instead of through talkTo, so that the first dialog line, prefixed by
        // text 56 and a colon, can be checked before the dialogs close.
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> w.dialogLines != null, 2000));
        assertTrue(w.dialogLines[0].startsWith(MainMidlet.getText(56) + ": "));
        Phone.closeDialogs();
        assertTrue(w.hasPrimaryTool());
        assertEquals(1, mark(0));
        Phone.press(Phone.SOFT_RIGHT);
        // In the menu that soft right opens, two presses of 4 leave it on page 2, where the task
        // row reads 0 of 2 with text 81.
        Phone.press(Phone.KEY_4);
        Phone.press(Phone.KEY_4);
        assertEquals(2, w.menuPage);
        assertEquals(MainMidlet.getText(56), w.menuItems[0]);
        assertEquals(" 0/2 " + MainMidlet.getText(81), w.menuItems[1]);
        assertTrue(w.menuLocked[0]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void bTheHaveNeedHintShowsAndTalkingPaysTheCost() {
        GameWorld w = Phone.newGame();
        Phone.give(21, 1);
        // One of the two wanted brings up the have and need hint; the second raises the marker to
        // 2, and the talk takes both and gives two of item 14.
        assertEquals(1, w.hintHave);
        assertEquals(2, w.hintNeed);
        assertTrue(w.hintUntil > w.gameTick);
        assertEquals(1, mark(0));
        Phone.give(21, 1);
        assertEquals(2, mark(0));
        Phone.talkTo(0);
        assertEquals(0, w.resources[21]);
        assertEquals(2, w.resources[14]);
        assertEquals(2, w.slotActions[0].uid);
        assertEquals(0, mark(0));
        // without a snapper the task is asked for, and asked for again
        Phone.talkTo(0);
        assertEquals(1, mark(0));
        // A repeated ask leaves the slot action's frame where it was.
        int wait = w.slotActions[0].frame;
        Phone.talkTo(0);
        assertEquals(wait, w.slotActions[0].frame);
        assertEquals(1, mark(0));
    }

    @Test
    public void cBensTaskChangesTilesHereAndOnAnotherLevel() {
        GameWorld w = Phone.newGame();
        Phone.talkTo(1);
        Phone.give(3, 3);
        Phone.talkTo(1);
        assertTrue(w.hasSecondaryTool());
        assertEquals(4, w.tileAt(18, 13));
        Phone.standAt(9, 1, 1);
        // Each loop walks on until the level changes, giving up after 20 holds: up from the camp,
        // level 8, to level 5, then left to level 4.
        for (int i = 0; i < 20 && w.currentLevel == 8; i++) Phone.hold(Phone.KEY_2, 200);
        Phone.standAt(0, 10, 4);
        for (int i = 0; i < 20 && w.currentLevel == 5; i++) Phone.hold(Phone.KEY_4, 200);
        assertEquals(4, w.currentLevel);
        // The task done on the camp level has already set this tile on level 4.
        assertEquals(4, w.tileAt(10, 9));
        Phone.standAt(19, 10, 8);
        for (int i = 0; i < 20 && w.currentLevel == 4; i++) Phone.hold(Phone.KEY_6, 200);
        assertEquals(5, w.currentLevel);
    }

    @Test
    public void dCoraLeavesForTheCampOnceFed() {
        GameWorld w = Phone.newGame();
        Actor cora = w.characters[2];
        assertTrue(cora.visible);
        Phone.talkTo(2);
        Phone.give(10, 1);
        Phone.talkTo(2);
        Phone.sleep(Phone.FRAMES);
        assertEquals(8, cora.values[15]);
        assertFalse(cora.visible);
        assertEquals(0, mark(2));
        Phone.standAt(9, 18, 2);
        // Walking down off level 5 reaches the camp, where Cora is shown again.
        for (int i = 0; i < 20 && w.currentLevel == 5; i++) Phone.hold(Phone.KEY_8, 200);
        assertEquals(8, w.currentLevel);
        assertTrue(cora.visible);
    }

    @Test
    public void eTheLastTaskLeadsToTheRaftTheCreditsAndVictory() {
        GameWorld w = Phone.newGame();
        Phone.give(25, 1);
        Phone.talkTo(0);
        Phone.give(18, 2);
        Phone.give(17, 1);
        Phone.talkTo(1);
        Phone.talkTo(1);
        assertEquals(2, w.spawnCounter);
        Phone.give(4, 1);
        Phone.talkTo(2);
        // A bare press and release with no wait after, so the loop starts watching at once.
        GameMidlet.instance.keyPressed(Phone.KEY_5);
        GameMidlet.instance.keyReleased(Phone.KEY_5);
        boolean raft = false, credits = false;
        // Each pass notes whether tile 18,9 was seen at 73 with the player centred on column 10,
        // 252 pixels, and the credits with tile 5,5 at 23; it presses 5 on dialogs and otherwise
        // waits one 40 ms frame.
        for (int i = 0; i < 1000 && !GameWorld.victoryShown; i++) {
            raft |= w.tileAt(18, 9) == 73 && (w.player.posX >> 8) == 10 * 24 + 12;
            credits |= w.creditLines != null && w.tileAt(5, 5) == 23 && w.tileAt(18, 9) == 73;
            if (w.dialogLines != null) Phone.press(Phone.KEY_5);
            else Phone.sleep(40);
        }
        assertTrue("the raft is built and the player stands by it", raft);
        assertTrue("the island is gone and the credits roll", credits);
        assertTrue(Phone.waitFor(() -> GameWorld.victoryShown, 20000));
        // Pressing 5 on the victory screen leads back to the title menu.
        Phone.press(Phone.KEY_5);
        assertTrue(Phone.waitFor(() -> GameMidlet.state == 6 && MenuScreen.menuId == 0, 10000));
    }
}
