/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two calls the game
 * makes, drawn for real through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws 4444 ARGB pixels (format 4444) inside the clip: with transparency on, pixels of alpha 0
     * are left out and the others drawn opaque; drawRGB below writes straight into the screen image.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // manipulation and format are ignored here, while the Nokia class flips or rotates by
        // manipulation and reads pixels in the given format.
        int left = g.getClipX(), right = left + g.getClipWidth();
        int top = g.getClipY(), bottom = top + g.getClipHeight();
        int[] run = new int[width];
        for (int j = Math.max(0, top - y); j < height && y + j < bottom; j++) {
            int i = Math.max(0, left - x);
            while (i < width && x + i < right) {
                int n = 0;
                for (; i + n < width && x + i + n < right; n++) {
                    int p = pixels[offset + j * scanlength + i + n];
                    if (transparency && (p & 0xF000) == 0) {
                        break;
                    }
                    run[n] = (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
                }
                if (n > 0) {
                    g.drawRGB(run, 0, n, x + i, y + j, n, 1, false);
                }
                i += n + 1;
            }
        }
    }

    /** Fills the polygon scanline by scanline in the ARGB colour, inside the clip as the device does. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        // drawRGB below draws straight into the screen image, unclipped: the spans are clipped here.
        int left = g.getClipX(), right = left + g.getClipWidth();
        top = Math.max(top, g.getClipY());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int[] crossings = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            double line = y + 0.5;
            int n = 0;
            for (int i = 0; i < nPoints; i++) {
                int j = (i + 1) % nPoints;
                double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 <= line) != (y2 <= line)) {
                    crossings[n++] = (int) Math.round(x1 + (line - y1) * (x2 - x1) / (y2 - y1));
                }
            }
            java.util.Arrays.sort(crossings, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                int x = Math.max(crossings[k], left);
                int w = Math.min(crossings[k + 1], right) - x;
                if (w > 0) {
                    int[] span = new int[w];
                    java.util.Arrays.fill(span, argbColor);
                    g.drawRGB(span, 0, w, x, y, w, 1, true);
                }
            }
        }
    }
}
