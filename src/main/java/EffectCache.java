/**
 * Effect caches that GameMidlet.resetGame drops before it reloads the title.
 */
public final class EffectCache {
    public static Object images;
    public static Object frames;
    public static Object offsets;
    public static Object sizes;
    public static Object tables;
    public static Object extras;
}
