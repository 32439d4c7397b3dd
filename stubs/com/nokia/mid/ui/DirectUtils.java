// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: DirectGraphics built on MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only the two flip bits are read, so rotation values in the manipulation
                // (ROTATE_90, ROTATE_180, ROTATE_270 in the Nokia API) are ignored by this stub,
                // whereas the Nokia implementation applies them as well.
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                        : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            // Fills the polygon (even-odd rule, pixel centres) with the colour, alpha blended over what is there.
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                minX = Math.max(minX, g.getClipX());
                minY = Math.max(minY, g.getClipY());
                maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
                maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
                int w = maxX - minX, h = maxY - minY;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    double py = minY + row + 0.5;
                    for (int col = 0; col < w; col++) {
                        double px = minX + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > py) != (yj > py) && px < xj + (double) (xi - xj) * (py - yj) / (yi - yj)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[row * w + col] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
