/**
 * Per-level caches that GameMidlet.resetGame drops before it reloads the title.
 */
public final class LevelCache {
    public static Object current;
    public static Object images;
    public static Object frames;
    public static Object offsets;
    public static Object layers;
    public static Object tables;
    public static Object extras;
}
