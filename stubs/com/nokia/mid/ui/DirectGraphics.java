package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: drawing with a manipulation, a counter-clockwise
 * rotation in degrees or'ed with 0x2000 (flip horizontally) and 0x4000 (flip vertically).
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** draws ARGB 4444 pixels */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
