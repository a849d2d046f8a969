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

    /** Draws 4444 ARGB pixels (format 4444); with transparency off every pixel is opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = pixels[offset + j * scanlength + i];
                int a = transparency ? (p >> 12 & 0xF) * 17 : 255;
                rgb[j * width + i] = a << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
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
