/*
 * Keeps an image as a raw array of 16-bit pixels so it can be cut into frames and drawn through
 * DirectGraphics. Decoding copies every pixel of the image data into pixels as 4444 ARGB. The
 * private constructor copies a rectangle out of another image's array, and split uses it to build
 * a row-major grid of parts. pixelWidth is the stored row length, while width may be doubled for
 * images drawn together with their mirror, and draw checks effectFlag to decide whether to paint
 * that flipped half.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage {
    private short[] pixels;
    public short pixelWidth;
    public short width;
    public short height;
    /**
     * Passed to drawPixels as the manipulation in draw, except 100, which marks mirrored drawing.
     */
    private int effectFlag;
    public int format = DirectGraphics.TYPE_USHORT_4444_ARGB;
    public static final char[] EMPTY_CHARS = {};
    public static final byte[] aliasTable = {};

    public PixelImage(String resourceName) {
        this.decodeImage(ResourceLoader.loadResource(resourceName));
        if (resourceName.startsWith("")) {
            this.format = DirectGraphics.TYPE_USHORT_444_RGB;
        } else if (resourceName.startsWith("") || resourceName.startsWith("") || resourceName.equals("lt.png")) {
            // drawn as the stored half plus its horizontal mirror, so twice as wide
            this.effectFlag = 100;
            this.width = (short) (this.width << 1);
        }
    }

    public PixelImage(byte[] data) {
        this.decodeImage(data);
    }

    private void decodeImage(byte[] data) {
        Image img = DirectUtils.createImage(data, 0, data.length);
        this.width = (short) img.getWidth();
        this.pixelWidth = this.width;
        this.height = (short) img.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(img.getGraphics());
        // Row stride is width, so pixel (x, y) sits at y * width + x.
        this.pixels = new short[this.width * this.height];
        dg.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    private PixelImage(PixelImage source, int col, int row, int width, int height) {
        this.width = (short) width;
        this.pixelWidth = this.width;
        this.height = (short) height;
        int x = col * width;
        int y = row * height;
        this.pixels = new short[width * height];
        for (int line = 0; line < height; ++line) {
            System.arraycopy(source.pixels, (line + y) * source.width + x, this.pixels, line * width, width);
        }
    }

    public final PixelImage[] split(int partWidth, int partHeight) {
        // Integer division drops any remainder: a 50-wide image cut into 16-wide parts gives 3
        // columns, and the last 2 pixel columns are left out.
        int cols = this.width / partWidth;
        int rows = this.height / partHeight;
        PixelImage[] result = new PixelImage[rows * cols];
        int index = 0;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                PixelImage part = new PixelImage(this, col, row, partWidth, partHeight);
                // The private constructor keeps the default 4444 ARGB format, so the parent's
                // format is copied onto each part.
                part.format = this.format;
                result[index++] = part;
            }
        }
        return result;
    }

    public final PixelImage[] splitByWidth(int frameCount) {
        // Example: a 96-wide strip with 4 frames gives 24-wide frames at full height.
        return this.split(this.width / frameCount, this.height);
    }

    public final void draw(Graphics g, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Example: with pixelWidth 20 drawn at x 5, a mirrored image paints the stored half
        // unflipped at 5 and its flipped copy at 25.
        dg.drawPixels(this.pixels, true, 0, this.pixelWidth, x, y, this.pixelWidth, this.height, this.effectFlag == 100 ? 0 : this.effectFlag, this.format);
        if (this.effectFlag == 100) {
            dg.drawPixels(this.pixels, true, 0, this.pixelWidth, x + this.pixelWidth, y, this.pixelWidth, this.height, DirectGraphics.FLIP_HORIZONTAL, this.format);
        }
    }

    public final void drawWithMode(Graphics g, int x, int y, int mode) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // mode takes the place of effectFlag as the manipulation, and no mirrored half is added.
        dg.drawPixels(this.pixels, true, 0, this.pixelWidth, x, y, this.pixelWidth, this.height, mode, this.format);
    }

}
