/*
 * Provides the game's full-screen canvas, with an empty paint, plus shared input, text and sound
 * helpers. Visibility changes are pushed into GameMidlet flags: hiding requests a pause and
 * freezes, and showing unfreezes and asks GameWorld for a redraw. keyToAction maps raw key codes
 * to distinct powers of two from 1 to 32768, with two codes swapped by GameMidlet.mirrored, and
 * getLeftSoftKeyText and getRightSoftKeyText swap texts 33 and 34 by the same flag. Sounds load
 * into a three-slot array and play only while GameMidlet.soundOn is set.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas {
    public static final byte[] ACTION_CODES = new byte[] {-3, 2};
    public static final byte[] NO_BYTES_A = new byte[0];
    public static final byte[] NO_BYTES_B = new byte[0];
    public static int lastKeyCode = -1;
    /**
     * Set once in the static block below, with each height cached next to its font.
     */
    public static final Font smallFont;
    public static final Font boldFont;
    public static final int smallFontHeight;
    public static final int boldFontHeight;
    public static Sound[] sounds;

    static {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFontHeight = smallFont.getHeight();
        boldFontHeight = boldFont.getHeight();
        sounds = new Sound[3];
    }

    public void paint(Graphics g) {
    }

    public final void hideNotify() {
        GameMidlet.pauseRequested = true;
        GameMidlet.frozen = true;
    }

    /**
     * pauseRequested, set by hideNotify, is left as is, so a pause requested while hidden still
     * stands after showing again.
     */
    public final void showNotify() {
        GameMidlet.frozen = false;
        GameWorld.needsRedraw = true;
    }

    /**
     * Explicit key codes are tested before getGameAction, so digit keys give fixed values even
     * where a device also maps them to game actions. Only codes matched by none of the checks give
     * 4096. Example: with mirrored set, code -6 gives 128 and -7 gives 64.
     */
    public final int keyToAction(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return 16;
        }
        if (keyCode == -6) {
            return GameMidlet.mirrored ? 128 : 64;
        }
        if (keyCode == -7) {
            return GameMidlet.mirrored ? 64 : 128;
        }
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM6) {
            return 8;
        }
        if (keyCode == KEY_NUM1) {
            return 256;
        }
        if (keyCode == KEY_NUM3) {
            return 512;
        }
        if (keyCode == KEY_NUM7) {
            return 1024;
        }
        if (keyCode == KEY_NUM9) {
            return 2048;
        }
        // Reached only for codes other than digits 1 to 9 and -6/-7, and picks up codes the device
        // maps to directions or fire.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                return 1;
            }
            case LEFT: {
                return 4;
            }
            case RIGHT: {
                return 8;
            }
            case DOWN: {
                return 2;
            }
            case FIRE: {
                return 16;
            }
        }
        if (keyCode == KEY_POUND) {
            return 16384;
        }
        if (keyCode == KEY_STAR) {
            return 8192;
        }
        if (keyCode == KEY_NUM0) {
            return 32768;
        }
        return 4096;
    }

    /**
     * Each label appends the digit whose key keyToAction maps to the matching value, e.g. text 28
     * followed by "/2".
     */
    public static String getLabel2() {
        return MainMidlet.getText(28) + "/2";
    }

    public static String getLabel8() {
        return MainMidlet.getText(29) + "/8";
    }

    public static String getLabel4() {
        return MainMidlet.getText(30) + "/4";
    }

    public static String getLabel6() {
        return MainMidlet.getText(31) + "/6";
    }

    public static String getLabel5() {
        return MainMidlet.getText(32) + "/5";
    }

    public static String getLeftSoftKeyText() {
        return GameMidlet.mirrored ? MainMidlet.getText(34) : MainMidlet.getText(33);
    }

    public static String getRightSoftKeyText() {
        return GameMidlet.mirrored ? MainMidlet.getText(33) : MainMidlet.getText(34);
    }

    /**
     * Resources are named by slot number, "0" to "2". A failure ends the loop and is ignored, so
     * slots from the failing one on stay null.
     */
    public static void loadSounds() {
        try {
            int i = 0;
            while (i < 3) {
                sounds[i] = new Sound(ResourceLoader.loadResource("" + i), 1);
                ++i;
            }
        } catch (Exception e) {
        }
    }

    /**
     * index must be 0 to 2, and that slot must be loaded.
     */
    public static void playSound(int index) {
        if (GameMidlet.soundOn) {
            sounds[index].play(1);
        }
    }

}
