/*
 * Serves as the MIDlet entry point and as the program's text table. The constructor publishes the
 * instance statically so loadTexts can reach the class for resource loading. startApp builds the
 * GameMidlet on the first call, and pauseApp only raises GameMidlet.pauseRequested. loadTexts must
 * run before getText or formatText, which look strings up by index and substitute arguments in
 * order.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance;
    private GameMidlet game;
    public static String[] texts;

    public MainMidlet() {
        instance = this;
    }

    public void startApp() {
        // startApp can run again after a pause, so the game is created only on the first call.
        if (game == null) {
            game = new GameMidlet(this);
        }
    }

    public final void pauseApp() {
        if (game != null) {
            GameMidlet.pauseRequested = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void loadTexts(String file) {
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(file));
            // Layout: an int count, then that many UTF strings.
            int count = in.readInt();
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getText(int i) {
        // Indexes past the end give a fallback string instead of throwing; a negative index still
        // throws.
        return i < texts.length ? texts[i] : "No text: " + String.valueOf(i);
    }

    public static String formatText(int index, int[] intArgs, String[] strArgs) {
        String result = getText(index);
        // intArgs sets the count when present. With both arrays null the count is -1, the loop is
        // skipped and the plain text is returned.
        int count = intArgs != null ? intArgs.length : strArgs != null ? strArgs.length : -1;
        for (int i = 0; i < count; i++) {
            // A non-null string argument wins; otherwise the text indexed by the int at the same
            // position is substituted.
            if (strArgs != null && strArgs[i] != null) {
                result = replaceFirst(result, "", strArgs[i]);
            } else {
                result = replaceFirst(result, "", getText(intArgs[i]));
            }
        }
        return result;
    }

    public static String formatTextArgs(int index, String[] strArgs) {
        return formatText(index, null, strArgs);
    }

    /**
     * Replaces only the first match. Example: ("a-b-c", "-", "+") gives "a+b-c", and a source
     * without the target comes back unchanged.
     */
    public static String replaceFirst(String source, String target, String replacement) {
        String result;
        int pos;
        if ((pos = source.indexOf(target)) != -1) {
            result = source.substring(0, pos) + replacement + source.substring(pos + target.length());
        } else {
            result = source;
        }
        return result;
    }
}
