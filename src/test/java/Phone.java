import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator's headless mode inside the test JVM (one JVM per test class,
 * see the pom) on a 128 x 128 screen, with the system class loader, so that tests read the game's
 * statics directly, and an in-memory RecordStore that lasts as long as the JVM.
 */
public final class Phone {
    public static final int KEY_5 = 53, KEY_2 = 50, KEY_8 = 56, KEY_4 = 52, KEY_6 = 54, KEY_POUND = 35;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Two of the game's 40 ms frames. */
    public static final long FRAMES = 100;

    private static boolean started;

    /** Starts MainMidlet once; Headless.main returns as soon as startApp has run. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "128", "--appclassloader", "system", "MainMidlet"});
    }

    /**
     * Ends the MIDlet as its exit does (the loop stops, settings are saved, destroyApp) and starts
     * a new MainMidlet in the same emulator, which keeps its RecordStore. Unlike a phone, the JVM
     * keeps the game's statics: a test of what comes back from the RecordStore clears the static
     * it checks first. What the ending itself leaves behind goes back to its value in a new
     * process: GameMidlet.state and the pause that hideNotify asked for when the screen went.
     */
    public static void restart() {
        GameMidlet.stopRunning();
        if (!waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 10000)) {
            throw new IllegalStateException("the MIDlet did not end");
        }
        sleep(FRAMES);
        GameMidlet.state = -1;
        GameMidlet.pauseRequested = false;
        GameMidlet.frozen = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Polls the condition each 20 ms; false if it is still not met after timeoutMillis. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
        return true;
    }

    /** Presses and releases a key (a MIDP key code) as the phone would, frames apart. */
    public static void press(int keyCode) {
        hold(keyCode, FRAMES);
    }

    public static void hold(int keyCode, long millis) {
        GameMidlet.instance.keyPressed(keyCode);
        sleep(millis);
        GameMidlet.instance.keyReleased(keyCode);
        sleep(FRAMES);
    }

    /** Starts the MIDlet if needed, picks New game on the title menu and waits out the intro. */
    public static GameWorld newGame() {
        start();
        if (GameMidlet.state != 10) {
            waitFor(() -> GameMidlet.state == 6 && MenuScreen.menuId == 0 && !GameMidlet.loading, 20000);
            MenuScreen.cursor = 0;
            press(KEY_5);
            waitFor(() -> GameMidlet.state == 10 && !GameMidlet.loading, 20000);
        }
        closeDialogs();
        return GameMidlet.instance.session;
    }

    /** Presses 5 on each dialog until no sequence is running or waiting. */
    public static void closeDialogs() {
        GameWorld w = GameMidlet.instance.session;
        for (int i = 0; i < 200; i++) {
            if (w.dialogLines != null) {
                press(KEY_5);
            } else if (w.currentAction == null && w.actionQueue.size() == 0 && w.fadeState == 0 && w.messageQueue.size() == 0) {
                sleep(FRAMES);
                if (w.dialogLines == null && w.currentAction == null) return;
            } else {
                sleep(20);
            }
        }
        throw new IllegalStateException("a sequence did not end");
    }

    /**
     * Puts the player on the centre of a tile, facing 1 up, 2 down, 4 left or 8 right, with no
     * item or creature within two tiles of the tile it faces, so that the tile is what it looks at.
     */
    public static void standAt(int col, int row, int facing) {
        Actor player = GameMidlet.instance.session.player;
        player.setX(col * 24 + 12 << 8);
        player.setY(row * 24 + 12 << 8);
        player.values[9] = facing;
        int x = player.posX + (facing == 4 ? -24 << 8 : facing == 8 ? 24 << 8 : 0);
        int y = player.posY + (facing == 1 ? -24 << 8 : facing == 2 ? 24 << 8 : 0);
        clearAround(x, y);
        sleep(FRAMES);
    }

    /** Releases every item and creature within two tiles of x, y. */
    private static void clearAround(int x, int y) {
        for (Actor a = GameMidlet.instance.session.actorHead; a != null; a = a.next) {
            if ((a.type == 5 || a.type == 14) && Math.abs(a.posX - x) < 48 << 8 && Math.abs(a.posY - y) < 48 << 8) a.release();
        }
    }

    /** Hands items to the player the way a script's reward does (a kind-11 record). */
    public static void give(int item, int amount) {
        DataRecord reward = new DataRecord(11);
        reward.intTable[0] = new int[] {item};
        reward.intTable[1] = new int[] {amount};
        GameMidlet.instance.session.postRecord(reward);
        sleep(FRAMES);
    }

    /** Types the cheat sequence: # 4 6 4 4 6 6 #. */
    public static void openCheatMenu() {
        int[] keys = {KEY_POUND, KEY_4, KEY_6, KEY_4, KEY_4, KEY_6, KEY_6, KEY_POUND};
        for (int i = 0; i < keys.length; i++) press(keys[i]);
    }

    /**
     * Stands below a helper, facing it, with no item or creature within two tiles of it, so that
     * the helper is what the player looks at.
     */
    public static Actor standBelow(int slot) {
        GameWorld w = GameMidlet.instance.session;
        Actor helper = w.characters[slot];
        clearAround(helper.posX, helper.posY);
        w.player.setX(helper.posX);
        w.player.setY(helper.posY + (16 << 8));
        w.player.values[9] = 1;
        sleep(FRAMES);
        return helper;
    }

    /** Stands below a helper, facing it, presses 5 and closes the dialogs that follow. */
    public static void talkTo(int slot) {
        Actor helper = standBelow(slot);
        if (GameMidlet.instance.session.selectedActor != helper) throw new IllegalStateException("the helper is not in front");
        press(KEY_5);
        closeDialogs();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
