// Stand-in for the Nokia UI API, written for this project (no registry serves the device API):
// only what the game calls, built on MIDP 2.0 (Image.getRGB, Image.createRGBImage, drawImage).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Pixel access in 16-bit formats: 4444 is 0xARGB, 444 is 0x0RGB and has no alpha. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Reads a rectangle of the image this Graphics draws on. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        checkFormat(format);
        Image img;
        try {
            // MIDP has no way back from a Graphics to its image, but MicroEmulator's Graphics has
            // getImage(); it is called by name, as the MIDlet may run in a class loader of its own.
            img = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalArgumentException("no image behind " + g);
        }
        x += g.getTranslateX();
        y += g.getTranslateY();
        int[] argb;
        synchronized (DirectUtils.decoded) {
            argb = (int[]) DirectUtils.decoded.get(img);
        }
        int scan = img.getWidth();
        if (argb == null) {
            argb = new int[width * height];
            img.getRGB(argb, 0, width, x, y, width, height);
            scan = width; x = 0; y = 0;
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[(y + row) * scan + x + col];
                int p = (c >>> 28) << 12 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF);
                pixels[offset + row * scanlength + col] = (short) (format == TYPE_USHORT_444_RGB ? p & 0xFFF : p);
            }
        }
    }

    /**
     * Draws width x height pixels at x, y, flipped (FLIP_HORIZONTAL, FLIP_VERTICAL) and then
     * turned counter-clockwise (ROTATE_90/180/270) as manipulation asks. Alpha is used only with
     * transparency and the 4444 format; otherwise the pixels are opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        checkFormat(format);
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        int turn = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        boolean across = turn == ROTATE_90 || turn == ROTATE_270;
        int w = across ? height : width;
        int h = across ? width : height;
        int[] argb = new int[w * h];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                if (!alpha) p |= 0xF000;
                // spread the nibbles to bytes: 0xARGB -> 0x0A0R0G0B, times 17 -> 0xAARRGGBB
                int c = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int dx = sx, dy = sy;
                if (turn == ROTATE_90) { dx = sy; dy = width - 1 - sx; }
                else if (turn == ROTATE_180) { dx = width - 1 - sx; dy = height - 1 - sy; }
                else if (turn == ROTATE_270) { dx = height - 1 - sy; dy = sx; }
                argb[dy * w + dx] = c;
            }
        }
        if (w > 0 && h > 0) g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void checkFormat(int format) {
        if (format != TYPE_USHORT_4444_ARGB && format != TYPE_USHORT_444_RGB) {
            throw new IllegalArgumentException("format " + format);
        }
    }
}
