import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the paks on the class path root. A pak is an int entry count, then for each entry its
 * name (writeUTF), an int length and that many bytes. One pak is current at a time and is held
 * in memory whole while it is read from.
 */
public final class ResourceLoader {
    private static String currentName;
    private static Hashtable current;
    // Paks kept in memory while caching is on, by name, so opening one again reads nothing.
    private static Hashtable cache = new Hashtable();
    private static boolean caching;

    /** Reads the pak afresh and makes it current; paks kept before are dropped. */
    public static void loadPak(String name) {
        cache.clear();
        use(name, read(name));
    }

    /** Makes the pak current, reading it only when it is not in memory already. */
    public static void openPak(String name) {
        if (name.equals(currentName) && current != null) return;
        Hashtable pak = (Hashtable) cache.get(name);
        use(name, pak != null ? pak : read(name));
    }

    private static void use(String name, Hashtable pak) {
        currentName = name;
        current = pak;
        if (caching) cache.put(name, pak);
    }

    /** Caching on keeps the current pak, and each one made current later, in memory; off drops them. */
    public static void setCaching(boolean on) {
        caching = on;
        if (!on) cache.clear();
        else if (current != null) cache.put(currentName, current);
    }

    /**
     * Ready tells that loading is over. Unless caching is on, the current pak's bytes are then let
     * go; a later read of the same pak reads it again from the class path.
     */
    public static void setReady(boolean ready) {
        if (ready && !caching) current = null;
    }

    /** The bytes of an entry of the current pak, or null when the pak has no such entry. */
    public static byte[] readEntry(String entry) {
        if (current == null && currentName != null) current = read(currentName);
        return current == null ? null : (byte[]) current.get(entry);
    }

    public static byte[] loadResource(String entry) {
        return readEntry(entry);
    }

    private static Hashtable read(String name) {
        Hashtable entries = new Hashtable();
        try {
            InputStream raw = ResourceLoader.class.getResourceAsStream(name);
            DataInputStream in = new DataInputStream(raw);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String entry = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(entry, data);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }
}
