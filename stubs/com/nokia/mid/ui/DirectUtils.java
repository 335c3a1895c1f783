/*
 * Maps DirectGraphics calls onto MIDP drawRegion with a Sprite transform; drawPixels ignores its
 * format argument and always reads pixels as ARGB 4444, unlike Nokia's class, which takes the
 * layout from format.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: hands on to MIDP's Image and Graphics.
 */
public class DirectUtils {
    /* MIDP Sprite transforms for a rotation of 0, 90, 180, 270 degrees counter-clockwise,
     * without and with a horizontal flip after it */
    private static final int[] TRANSFORMS = {0, 6, 3, 5, 2, 7, 1, 4};

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12) & 0xF : 0xF;
                        argb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x110000
                                | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                    }
                }
                drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
            }
        };
    }

    static int transform(int manipulation) {
        boolean flipV = (manipulation & 0x4000) != 0;
        boolean mirror = ((manipulation & 0x2000) != 0) != flipV;
        int quarter = ((manipulation & 0x1FFF) / 90 + (flipV ? 2 : 0)) % 4;
        return TRANSFORMS[(mirror ? 4 : 0) + quarter];
    }
}
