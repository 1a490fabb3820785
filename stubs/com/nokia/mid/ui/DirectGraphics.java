// Stand-in for the phone's Nokia UI API (not served by any registry): draws 4444 ARGB pixels and
// flipped or rotated images onto the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * The format argument is ignored and pixels are always read as 4444 ARGB, unlike the Nokia
     * API, where format chooses the pixel layout.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                rgb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        draw(rgb, width, height, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        draw(rgb, w, h, x, y, anchor, manipulation);
    }

    // Flips first, then turns a quarter counter-clockwise when ROTATE_90 is set.
    private void draw(int[] rgb, int w, int h, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // Only a quarter turn is carried out here; 180 and 270 degree rotations draw unturned,
        // while the Nokia API rotates images by those as well.
        boolean turn = (manipulation & 0xFFF) % 360 == ROTATE_90;
        int outW = turn ? h : w;
        int outH = turn ? w : h;
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = flipH ? w - 1 - col : col;
                int r = flipV ? h - 1 - row : row;
                int tx = turn ? r : c;
                int ty = turn ? w - 1 - c : r;
                out[ty * outW + tx] = rgb[row * w + col];
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= outW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= outW;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= outH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= outH;
        }
        g.drawRGB(out, 0, outW, x, y, outW, outH, true);
    }
}
