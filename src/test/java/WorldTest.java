/*
 * Plays one game per test through Phone, checking world state after each press or hold. The tests
 * run in name order, so the letter prefixes a to f fix their sequence, and each starts from
 * Phone.newGame(). find walks the actor list from actorHead through next. walkOff holds a
 * direction key until the level changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the player does in the world, in one game: tiles, items, the bag, fishing, creatures,
 * hunger and the levels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Returns the first active actor whose type and values[0] both match, or null when none does.
     */
    static Actor find(GameWorld w, int type, int id) {
        for (Actor a = w.actorHead; a != null; a = a.next) {
            if (a.type == type && a.values[0] == id && a.isActive()) return a;
        }
        return null;
    }

    /**
     * Holds the key for 200 ms at a time, at most 30 times, and stops as soon as currentLevel
     * equals level; the assertion fails if 30 holds are not enough.
     */
    static void walkOff(int key, int level) {
        GameWorld w = GameMidlet.instance.session;
        for (int i = 0; i < 30 && w.currentLevel != level; i++) Phone.hold(key, 200);
        assertEquals(level, w.currentLevel);
    }

    @Test
    public void aACutTreeIsPlantedAndGrowsTenMinutesOfTheClockLater() {
        GameWorld w = Phone.newGame();
        Phone.standAt(6, 7, 1);
        assertEquals(1, w.cursorKind);
        Phone.press(Phone.KEY_5);
        assertEquals(8, w.tileAt(6, 6));
        assertNotNull("leaves fly", find(w, 4, 0));
        // A frame's sleep lets cursorKind be worked out again before it is read.
        Phone.sleep(Phone.FRAMES);
        assertEquals("no seeds, nothing to do", -1, w.cursorKind);
        Phone.give(2, 1);
        Phone.sleep(Phone.FRAMES);
        assertEquals(3, w.cursorKind);
        Phone.press(Phone.KEY_5);
        assertEquals(9, w.tileAt(6, 6));
        // Ten presses of 6 in the cheat menu, confirmed with pound; then the player leaves to
        // level 7 and comes back to 8 before tile (6, 6) reads 2.
        Phone.openCheatMenu();
        for (int i = 0; i < 10; i++) Phone.press(Phone.KEY_6);
        Phone.press(Phone.KEY_POUND);
        Phone.standAt(0, 10, 4);
        walkOff(Phone.KEY_4, 7);
        walkOff(Phone.KEY_6, 8);
        assertEquals(2, w.tileAt(6, 6));
        Actor fruit = null;
        for (Actor a = w.actorHead; a != null; a = a.next) {
            // When several actors match, the last one in the list is kept: type 14 with its id at
            // an even index of plotGrowth.
            if (a.type == 14 && GameMidlet.indexOf(w.plotGrowth, a.values[0]) % 2 == 0) fruit = a;
        }
        assertNotNull("fruit grew", fruit);
        // posX has 8 fraction bits, so >> 8 gives pixels: 6 * 24 + 12 = 156, the middle of tile
        // column 6.
        assertEquals(6 * 24 + 12, fruit.posX >> 8);
    }

    @Test
    public void bAnItemIsPickedUpIntoTheBagAndEaten() {
        GameWorld w = Phone.newGame();
        Actor fruit = null;
        for (Actor a = w.actorHead; a != null; a = a.next) {
            if (a.type == 14 && GameMidlet.indexOf(w.plotGrowth, a.values[0]) % 2 == 0) fruit = a;
        }
        int id = fruit.values[0];
        w.player.setX(fruit.posX);
        // Places the player 16 pixels (16 << 8 in fixed point) below the fruit.
        w.player.setY(fruit.posY + (16 << 8));
        w.player.values[9] = 1;
        Phone.sleep(Phone.FRAMES);
        assertEquals(-2, w.cursorKind);
        Phone.press(Phone.KEY_5);
        assertEquals(1, w.resources[id]);
        assertTrue(!fruit.isActive());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, w.mode);
        while (w.menuIds[w.cursor] != id) Phone.press(Phone.KEY_8);
        int hunger = w.hunger;
        Phone.press(Phone.KEY_5);
        assertEquals(0, w.resources[id]);
        // Hunger should rise by foodValues[id - 4] * 2000, capped at 100000, less a margin of 200
        // for ticks that pass. For example, a food value of 5 adds 10000.
        assertTrue(w.hunger >= Math.min(100000, hunger + w.foodValues[id - 4] * 2000) - 200);
        Phone.press(Phone.KEY_6);
        assertEquals(MainMidlet.getText(62), w.menuItems[0]);
        Phone.press(Phone.KEY_6);
        assertEquals(MainMidlet.getText(41), w.menuItems[0]);
        // The entry must fit the width that rebuildMenu allows: 125 minus 5 minus applyScale(8).
        assertTrue("fits rebuildMenu's width", GameScreen.smallFont.stringWidth(w.menuItems[0]) <= 125 - (5 + GameMidlet.applyScale(8)));
        Phone.press(Phone.KEY_6);
        assertEquals(MainMidlet.getText(38) + " (2%)", w.menuTitle);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, w.mode);
    }

    @Test
    public void cFishingCatchesAFishIntoTheCollection() {
        GameWorld w = Phone.newGame();
        Phone.standAt(10, 17, 2);
        assertEquals("no rod, nothing to do", -1, w.cursorKind);
        Phone.give(1, 1);
        Phone.sleep(Phone.FRAMES);
        assertEquals(0, w.cursorKind);
        Phone.press(Phone.KEY_5);
        assertEquals(7, w.floatActor.type);
        // The float's stage 1 starts a wait of at least 400 game ticks before stage 2.
        assertTrue(Phone.waitFor(() -> w.fishingStage >= 1, 5000));
        int landed = w.gameTick;
        assertTrue(Phone.waitFor(() -> w.fishingStage >= 2, 20000));
        assertTrue("a fish comes after the wait", w.gameTick - landed >= 400);
        assertTrue(Phone.waitFor(() -> w.fishingStage == 3, 20000));
        int fish = w.caughtFish;
        // The bag slot of the catch is its position in fishCatalogueIds.
        int item = GameMidlet.indexOf(w.fishCatalogueIds, fish);
        for (int i = 0; i < 500 && w.lastAction == 0; i++) {
            // Presses 5 only in stage 3 with biteUntil at -1, and on every third pass, polling
            // every 40 ms until lastAction changes.
            if (w.fishingStage == 3 && w.biteUntil == -1 && i % 3 == 0) {
                GameMidlet.instance.keyPressed(Phone.KEY_5);
                GameMidlet.instance.keyReleased(Phone.KEY_5);
            }
            Phone.sleep(40);
        }
        assertEquals(0, w.fishingResult);
        assertEquals(1, w.resources[item]);
        assertTrue(w.unlockedTiles[fish]);
    }

    static Actor crabAhead(GameWorld w, int distance) {
        Phone.standAt(12, 8, 1);
        // The creature appears at x = (12 * 24 + 12) << 8, the middle of column 12, and distance
        // pixels above the player; speed 0 keeps it in place.
        Actor crab = Actor.spawnAt(12 * 24 + 12 << 8, w.player.posY - (distance << 8), 10);
        crab.speed = 0;
        w.addActor(crab);
        Phone.sleep(Phone.FRAMES);
        return crab;
    }

    @Test
    public void dAStoneTappedAtACreatureJustAheadStunsItAndItsRewardIsCollected() {
        GameWorld w = Phone.newGame();
        Actor crab = crabAhead(w, 24);
        assertEquals("no stone, nothing to do", -1, w.cursorKind);
        Phone.give(3, 1);
        assertEquals(2, w.cursorKind);
        Phone.hold(Phone.KEY_5, 150);
        // The throw succeeds once values[22] of the crab reaches 4; afterwards the stone count
        // reads 1.
        assertTrue(Phone.waitFor(() -> crab.values[22] == 4, 2000));
        assertEquals(1, w.resources[3]);
        w.player.setY(crab.posY + (16 << 8));
        Phone.sleep(Phone.FRAMES);
        assertEquals(-2, w.cursorKind);
        int shells = w.resources[18];
        Phone.press(Phone.KEY_5);
        assertEquals(shells + 1, w.resources[18]);
        // After collecting, the crab's cooldown lies beyond the current tick.
        assertTrue(crab.cooldown > w.gameTick);
    }

    @Test
    public void dBATappedStoneFallsShortOfAFartherCreatureThatAChargeReaches() {
        GameWorld w = Phone.newGame();
        // Two stones, one for each throw.
        Phone.give(3, 2);
        Actor crab = crabAhead(w, 60);
        assertSame(crab, w.selectedActor);
        Phone.hold(Phone.KEY_5, 150);
        // A 150 ms hold at 60 pixels ends with lastAction at -1 and no active type 12 actor, and
        // the crab is not at 4; a hold of 800 ms does reach it.
        assertTrue(Phone.waitFor(() -> w.lastAction == -1 && find(w, 12, 0) == null, 2000));
        assertTrue(crab.values[22] != 4);
        Phone.hold(Phone.KEY_5, 800);
        assertTrue(Phone.waitFor(() -> crab.values[22] == 4, 2000));
    }

    @Test
    public void eHungerFallsWithTheClockWarnsAndFaintsToTheCamp() {
        GameWorld w = Phone.newGame();
        Phone.standAt(3, 5, 2);
        // The first two rounds show text 126 and the third text 127; startsWith allows for only
        // the first line of the dialog being compared.
        String[] texts = {MainMidlet.getText(126), MainMidlet.getText(126), MainMidlet.getText(127)};
        for (int i = 0; i < 3; i++) {
            Phone.openCheatMenu();
            Phone.press(Phone.KEY_2);
            Phone.press(Phone.KEY_POUND);
            assertTrue(Phone.waitFor(() -> w.dialogLines != null, 2000));
            assertTrue(texts[i].startsWith(w.dialogLines[0]));
            if (i < 2) Phone.closeDialogs();
        }
        assertTrue(w.isState(0, 2));
        Phone.closeDialogs();
        assertTrue(w.isState(0, 0));
        assertTrue(w.hunger > 59000);
        // 64512 >> 8 is 252 pixels, on level 8.
        assertEquals(64512, w.player.posX);
        assertEquals(8, w.currentLevel);
    }

    @Test
    public void fAnEdgeLeadsToTheNeighbourAfterASaveAndItemsStayOnTheirLevel() {
        GameWorld w = Phone.newGame();
        Actor bottle = find(w, 14, 30);
        int x = bottle.posX;
        // Cleared first, so the next check proves that walking off saved the game.
        GameMidlet.hasSavedGame = false;
        Phone.standAt(0, 10, 4);
        walkOff(Phone.KEY_4, 7);
        assertTrue("saved", GameMidlet.hasSavedGame);
        assertTrue("at the east edge", (w.player.posX >> 8) > 18 * 24);
        int hour = w.calendar.get(java.util.Calendar.HOUR_OF_DAY);
        for (Actor a = w.actorHead; a != null; a = a.next) {
            // From hour 6 up to 17, type 5 actors have values[25] other than 13; otherwise it is
            // 13 or 10.
            if (a.type == 5) assertTrue(hour >= 6 && hour < 18 ? a.values[25] != 13 : a.values[25] == 13 || a.values[25] == 10);
        }
        walkOff(Phone.KEY_6, 8);
        assertEquals(x, find(w, 14, 30).posX);
    }
}
