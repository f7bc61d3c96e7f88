// Stand-in for the Nokia UI API, written for this project (no registry serves the device API):
// only what the game calls, built on MIDP 2.0.
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // MIDP mutable images are opaque, so the decoded ARGB of each image made by createImage is
    // kept here for DirectGraphics.getPixels (which therefore does not see later drawing on it).
    static final Map decoded = new WeakHashMap();

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** Decodes a PNG into a mutable image (its getGraphics works), remembering its ARGB pixels. */
    public static Image createImage(byte[] data, int offset, int length) {
        Image src = Image.createImage(data, offset, length);
        int w = src.getWidth(), h = src.getHeight();
        int[] argb = new int[w * h];
        src.getRGB(argb, 0, w, 0, 0, w, h);
        Image img = Image.createImage(w, h);
        img.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
        synchronized (decoded) {
            decoded.put(img, argb);
        }
        return img;
    }
}
