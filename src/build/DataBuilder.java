/*
 * Compiles the text sources under dataDir into binary files for the game, checking every word and
 * stopping at the first bad one. lines() turns each source into token arrays whose first element
 * is the line number. The parsers for arrays, sprites, sounds and levels validate those arrays
 * with number(), need() and atLeast(), then encode them big-endian through DataOutputStream. They
 * share the static fields file and lineNo, so fail() can name the file and line where the build
 * stopped. main runs lang, arrays, images, sprites, sounds and levels in that order, collecting
 * named entries that pak() packs into the two archives.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable sources in dataDir (lang.txt, arrays.txt, images.txt,
 * sprites.txt, sounds.txt, levels/L0.txt .. L8.txt) into res_0.pak, res_1.pak, lang.dat and the
 * root images in outDir. Run: java src/build/DataBuilder.java dataDir outDir. Blank lines are
 * skipped and '#' starts a comment (in lang.txt only as a line's first character). Images are
 * flat placeholders: one RRGGBB colour, or one a column. Any mistake stops the build with the
 * file and line.
 */
public class DataBuilder {
    private static File dataDir;
    /**
     * Set by lines() and lang() to the source being read; fail() prefixes every message with it.
     */
    private static String file;
    /**
     * After a file is read this holds its last line, so each parser copies t[0] back into it
     * before checking a line.
     */
    private static int lineNo;

    public static void main(String[] args) throws IOException {
        dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        // LinkedHashMap keeps insertion order, so pak() writes the entries in the order main adds
        // them: arrays.bin, res_0 images, sprite sets, then sounds.
        Map<String, byte[]> res0 = new LinkedHashMap<>(), res1 = new LinkedHashMap<>();
        write(new File(outDir, "lang.dat"), lang());
        res0.put("arrays.bin", arrays());
        // t[1] picks the destination and t[2] names the entry or file; the WIDTH HEIGHT RRGGBB
        // words start at t[3].
        for (String[] t : lines("images.txt")) {
            atLeast(t, 5, "PAK NAME WIDTH HEIGHT RRGGBB ...");
            byte[] png = png(t, 3);
            if (t[1].equals("res_0")) res0.put(t[2], png);
            else if (t[1].equals("root")) write(new File(outDir, t[2]), png);
            else fail("unknown pak " + t[1]);
        }
        sprites(res0);
        for (String[] t : lines("sounds.txt")) {
            lineNo = Integer.parseInt(t[0]);
            if (t.length < 2 || !t[1].endsWith(":")) fail("expected NAME: b b ...");
            // The trailing colon is cut from the name, so "hit: 1 2" becomes entry "hit" holding
            // bytes 2, 1, 2 (count first).
            res0.put(t[1].substring(0, t[1].length() - 1), bytes(t, 2));
        }
        // Levels L0 to L8 all go into res_1.pak under the names "L0" to "L8".
        for (int i = 0; i <= 8; i++) res1.put("L" + i, level("levels/L" + i + ".txt"));
        write(new File(outDir, "res_0.pak"), pak(res0));
        write(new File(outDir, "res_1.pak"), pak(res1));
    }

    /** lang.txt: INDEX=text lines; "\n" in a text is a newline; missing indices are "". */
    private static byte[] lang() throws IOException {
        file = "lang.txt";
        // TreeMap keeps indices sorted so lastKey() is the highest one.
        TreeMap<Integer, String> texts = new TreeMap<>();
        lineNo = 0;
        for (String line : Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            // Only a leading '#' marks a comment here; a '#' inside a text stays part of it.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            if (eq < 0) fail("expected INDEX=text");
            int index = number(line.substring(0, eq).trim(), 0, 32767);
            // A non-null result from put means the index already had a text.
            if (texts.put(index, line.substring(eq + 1).replace("\\n", "\n")) != null) fail("index " + index + " twice");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Indices 0 and 3 alone give a count of 4, with entries 1 and 2 written as empty strings.
        int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
        out.writeInt(count);
        // writeUTF stores a two-byte length and then modified UTF-8, and it throws if a text
        // encodes to more than 65535 bytes.
        for (int i = 0; i < count; i++) out.writeUTF(texts.getOrDefault(i, ""));
        return bytes.toByteArray();
    }

    /** arrays.txt: "bytes NAME: v ..", "shorts NAME: v ..", or "rows NAME:" then "- v .." lines. */
    private static byte[] arrays() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String[]> all = lines("arrays.txt");
        for (int i = 0; i < all.size(); i++) {
            String[] t = all.get(i);
            lineNo = Integer.parseInt(t[0]);
            // A "-" row line outside a rows block has no colon in t[2], so it fails here.
            if (t.length < 3 || !t[2].endsWith(":")) fail("expected bytes|shorts|rows NAME:");
            if (t[1].equals("bytes")) {
                out.write(bytes(t, 3));
            } else if (t[1].equals("shorts")) {
                // shorts entries carry a two-byte count, unlike the one-byte count that bytes()
                // writes.
                out.writeShort(t.length - 3);
                for (int j = 3; j < t.length; j++) out.writeShort(number(t[j], -32768, 32767));
            } else if (t[1].equals("rows") && t.length == 3) {
                ByteArrayOutputStream rows = new ByteArrayOutputStream();
                int count = 0;
                // Consumes the following "-" lines by advancing the outer i, so the next pass
                // resumes at the next header.
                for (; i + 1 < all.size() && all.get(i + 1)[1].equals("-"); count++) {
                    String[] row = all.get(++i);
                    lineNo = Integer.parseInt(row[0]);
                    rows.write(bytes(row, 2));
                }
                // number() here only bounds the row count to one byte, failing past 127 rows; each
                // row then follows as its own count-prefixed block.
                out.writeByte(number("" + count, 0, 127));
                rows.writeTo(out);
            } else {
                fail("expected bytes|shorts|rows NAME:");
            }
        }
        return bytes.toByteArray();
    }

    /** sprites.txt: "set NN COLS WIDTH HEIGHT RRGGBB", then its "part X Y: P O P O .." lines. */
    private static void sprites(Map<String, byte[]> pak) throws IOException {
        List<String[]> all = lines("sprites.txt");
        for (int i = 0; i < all.size(); i++) {
            String[] t = all.get(i);
            lineNo = Integer.parseInt(t[0]);
            atLeast(t, 6, "set NN COLS WIDTH HEIGHT RRGGBB ...");
            if (!t[1].equals("set") || !t[2].matches("\\d\\d")) fail("expected set NN ...");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Set layout: COLS byte, PNG length as an int, the PNG, a part-count byte, then the
            // parts.
            out.writeByte(number(t[3], 1, 127));
            byte[] png = png(t, 4);
            out.writeInt(png.length);
            out.write(png);
            ByteArrayOutputStream parts = new ByteArrayOutputStream();
            int count = 0;
            // Each "part" line directly after a set belongs to it; the next non-part line must
            // start a new set.
            for (; i + 1 < all.size() && all.get(i + 1)[1].equals("part"); count++) {
                String[] p = all.get(++i);
                lineNo = Integer.parseInt(p[0]);
                // p[2] is X and p[3] is "Y:", so the P O pairs start at p[4] and must come in
                // twos.
                if (p.length < 4 || !p[3].endsWith(":") || (p.length - 4) % 2 != 0) fail("expected part X Y: P O P O ...");
                parts.write((p.length - 4) / 2);
                parts.write(number(p[2], -128, 127));
                parts.write(number(p[3].substring(0, p[3].length() - 1), -128, 127));
                for (int j = 4; j < p.length; j++) parts.write(number(p[j], -128, 127));
            }
            out.writeByte(number("" + count, 0, 127));
            parts.writeTo(out);
            pak.put(t[2], bytes.toByteArray());
        }
    }

    /** A level: 20 lines of 20 tiles, then "place TYPE X Y" lines. */
    private static byte[] level(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String[]> all = lines(name);
        // The first 20 non-comment lines are tile rows; all lines after them are placements.
        if (all.size() < 20) fail("needs 20 lines of tiles");
        for (int row = 0; row < 20; row++) {
            String[] t = all.get(row);
            lineNo = Integer.parseInt(t[0]);
            if (t.length != 21) fail("a tile row holds 20 numbers");
            for (int j = 1; j <= 20; j++) out.writeByte(number(t[j], -128, 127));
        }
        // The placement count byte caps a level at 127 placements.
        out.writeByte(number("" + (all.size() - 20), 0, 127));
        for (String[] t : all.subList(20, all.size())) {
            lineNo = Integer.parseInt(t[0]);
            // need() demands exactly four words, unlike atLeast().
            need(t, 4, "place TYPE X Y");
            if (!t[1].equals("place")) fail("expected place TYPE X Y");
            out.writeByte(number(t[2], -128, 127));
            out.writeShort(number(t[3], -32768, 32767));
            out.writeShort(number(t[4], -32768, 32767));
        }
        return bytes.toByteArray();
    }

    /** A byte count, then the numbers of t from index from on, each a byte. */
    private static byte[] bytes(String[] t, int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps the low eight bits, so -1 is stored as 0xFF and a
        // reader must treat it as signed.
        out.write(number("" + (t.length - from), 0, 127));
        for (int j = from; j < t.length; j++) out.write(number(t[j], -128, 127));
        return out.toByteArray();
    }

    /**
     * An opaque PNG from the words WIDTH HEIGHT RRGGBB.. at t[from]: flat in one colour, or cut
     * into as many columns of equal width as colours are given, one colour each.
     */
    private static byte[] png(String[] t, int from) throws IOException {
        // Every word after WIDTH and HEIGHT is a colour, so "12 4 FF0000 00FF00 0000FF" gives
        // three colours.
        int width = number(t[from], 1, 4096), colours = t.length - from - 2;
        BufferedImage img = new BufferedImage(width, number(t[from + 1], 1, 4096), BufferedImage.TYPE_INT_RGB);
        if (width % colours != 0) fail("the width is not a multiple of the colour count");
        for (int x = 0; x < width; x++) {
            // With width 12 and three colours each column is 4 pixels wide; x = 5 gives 5 / 4 = 1,
            // the second colour.
            String colour = t[from + 2 + x / (width / colours)];
            if (!colour.matches("[0-9A-Fa-f]{6}")) fail("colour must be RRGGBB");
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, Integer.parseInt(colour, 16));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] pak(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Archive layout: entry count as an int, then for each entry its writeUTF name, its length
        // as an int, and its bytes.
        out.writeInt(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        return bytes.toByteArray();
    }

    /** The lines of a source, comments and blank lines left out: line number, then the words. */
    private static List<String[]> lines(String name) throws IOException {
        file = name;
        List<String[]> result = new ArrayList<>();
        lineNo = 0;
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (!line.isEmpty()) result.add((lineNo + " " + line).split("\\s+"));
        }
        return result;
    }

    private static void need(String[] t, int words, String form) {
        lineNo = Integer.parseInt(t[0]);
        if (t.length != words + 1) fail("expected " + form);
    }

    private static void atLeast(String[] t, int words, String form) {
        lineNo = Integer.parseInt(t[0]);
        if (t.length < words + 1) fail("expected " + form);
    }

    /**
     * Parses a decimal integer in min..max inclusive; any other text or value stops the build.
     */
    private static int number(String s, int min, int max) {
        int v;
        try {
            v = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // fail() always throws; writing throw here lets the compiler see that v is assigned on
            // every path that reaches the range check.
            throw fail("not a number: " + s);
        }
        if (v < min || v > max) fail(v + " is out of range " + min + ".." + max);
        return v;
    }

    private static IllegalArgumentException fail(String message) {
        // Declared to return the exception so callers can write "throw fail(...)", though it
        // throws before returning.
        throw new IllegalArgumentException(file + ":" + lineNo + ": " + message);
    }

    private static void write(File f, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
