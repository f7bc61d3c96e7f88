// Stand-in for the Nokia UI API, written for this project (no registry serves the device API):
// only what the game calls, built on MIDP 2.0 (Image.getRGB, Image.createRGBImage, drawImage).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Pixel access in 16-bit formats: 4444 is 0xARGB, 444 is 0x0RGB and has no alpha. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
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
     * Draws width x height pixels at x, y, mirrored when manipulation has FLIP_HORIZONTAL (the
     * game passes no other manipulation than 0). Alpha is used only with transparency and the
     * 4444 format; otherwise the pixels are opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        checkFormat(format);
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                if (!alpha) p |= 0xF000;
                // spread the nibbles to bytes: 0xARGB -> 0x0A0R0G0B, times 17 -> 0xAARRGGBB
                int c = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
                argb[row * width + (flip ? width - 1 - col : col)] = c;
            }
        }
        if (width > 0 && height > 0) g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void checkFormat(int format) {
        if (format != TYPE_USHORT_4444_ARGB && format != TYPE_USHORT_444_RGB) {
            throw new IllegalArgumentException("format " + format);
        }
    }
}
