import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas {
    public static final byte[] ACTION_CODES = new byte[] {-3, 2};
    public static final byte[] NO_BYTES_A = new byte[0];
    public static final byte[] NO_BYTES_B = new byte[0];
    public static int lastKeyCode = -1;
    public static final Font smallFont;
    public static final Font boldFont;
    public static final int smallFontHeight;
    public static final int boldFontHeight;
    public static Sound[] sounds;

    static {
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 8);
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

    public final void showNotify() {
        GameMidlet.frozen = false;
        GameWorld.needsRedraw = true;
    }

    public final int keyToAction(int keyCode) {
        if (keyCode == 53) {
            return 16;
        }
        if (keyCode == -6) {
            return GameMidlet.mirrored ? 128 : 64;
        }
        if (keyCode == -7) {
            return GameMidlet.mirrored ? 64 : 128;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 54) {
            return 8;
        }
        if (keyCode == 49) {
            return 256;
        }
        if (keyCode == 51) {
            return 512;
        }
        if (keyCode == 55) {
            return 1024;
        }
        if (keyCode == 57) {
            return 2048;
        }
        switch (this.getGameAction(keyCode)) {
            case 1: {
                return 1;
            }
            case 2: {
                return 4;
            }
            case 5: {
                return 8;
            }
            case 6: {
                return 2;
            }
            case 8: {
                return 16;
            }
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == 42) {
            return 8192;
        }
        if (keyCode == 48) {
            return 32768;
        }
        return 4096;
    }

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

    public static void playSound(int index) {
        if (GameMidlet.ready) {
            sounds[index].play(1);
        }
    }

}
