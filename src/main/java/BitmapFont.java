/*
 * Draws text from an image of fixed-size glyph cells, with an optional second image whose tiles
 * are drawn at a vertical offset as a shadow. The constructor turns the charset and mapping arrays
 * into per-character tile-index tables. Each draw call first turns the anchor into a start x and a
 * top y, then steps through the characters by a fixed advance, drawing each glyph tile through
 * Main.drawTile. Text width depends only on the character count, because every character advances
 * by the same amount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private final Image glyphImage;
    private final Image shadowImage;
    private final int cellWidth; private final int cellHeight;
    private final int advance;
    private final int ascent; private final int descent;
    private final boolean upperCase;
    private final int shadowOffset;

    /**
     * Indexed by character minus 33, so entries 0..222 cover characters 33..255; -1 marks a
     * character with no tile.
     */
    private final byte[] glyphIndex = new byte[255 - 32];
    private final byte[] shadowIndex = new byte[255 - 32];

    BitmapFont(Image img, Image shadow, int width, int height, int advance, int ascent, int descent,
    boolean upperCase, int shadowOffset, String charset, byte[] mapping, byte[] shadowMapping) {
        glyphImage = img;
        shadowImage = shadow;
        cellWidth = width;
        cellHeight = height;
        this.advance = advance;
        this.ascent = ascent;
        this.descent = descent;
        this.upperCase = upperCase;
        this.shadowOffset = shadowOffset;
        /* construct reverse mapping from character to index */
        for(int i = 0; i < 255 - 32; ++i) {
            glyphIndex[i] = -1; shadowIndex[i] = -1;
        }
        // Walks the charset from the end, so if a character appears twice, its first occurrence is
        // written last and wins. mapping, and shadowMapping when given, need at least as many
        // entries as the charset.
        for(int i = charset.length() - 1; i >= 0; --i) {
            char c = charset.charAt(i);
            glyphIndex[c - 33] = mapping[i];
            shadowIndex[c - 33] = (shadowMapping != null ? shadowMapping[i] : -1);
        }
    }

    final int getLineHeight() { return cellHeight + ascent + descent; }

    final int getCellWidth() { return cellWidth; }

    final int getAdvance() { return advance; }

    final int measureString(String s) {
        return measureCount(s.length());
    }

    final int measureChars(char[] c) {
        return measureCount(c.length);
    }

    /**
     * The last character counts its full cell width and the others only their advance: 3
     * characters with advance 6 and cell width 8 give 2*6+8 = 20. Zero characters give 0.
     */
    final int measureCount(int chars) {
        if(chars == 0) return 0;
        return ((chars - 1) * advance) + cellWidth;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    /**
     * The top edge starts at y - descent for BOTTOM and y + ascent otherwise. BOTTOM and BASELINE
     * then subtract a whole cell height, and VCENTER subtracts half of one. For example, with
     * ascent 2 and cell height 10, a TOP anchor at y 50 draws from 52, and RIGHT moves x left by
     * the full measured width.
     */
    final void drawSubstring(Graphics g, String s, int offset, int len, int x, int y, int anchor) {
        int baseline;
        if((anchor & Graphics.BOTTOM) > 0) {
            baseline = y - descent;
        } else {
            baseline = y + ascent;
        }
        if((anchor & Graphics.RIGHT) > 0) {
            x -= measureCount(len);
        } else if((anchor & Graphics.HCENTER) > 0) {
            x -= (measureCount(len) / 2);
        }
        if((anchor & Graphics.BOTTOM) > 0) {
            baseline -= cellHeight;
        } else if((anchor & Graphics.VCENTER) > 0) {
            baseline -= (cellHeight / 2);
        } else if((anchor & Graphics.BASELINE) > 0) {
            baseline -= cellHeight;
        }
        for(int i = offset; i < offset + len; ++i) {
            x = drawChar(g, x, baseline, s.charAt(i));
        }
    }

    /**
     * Positions text the same way as drawSubstring but reads from a char array.
     */
    final void drawChars(Graphics g, char[] chars, int offset, int len, int x, int y, int anchor) {
        int baseline;
        if((anchor & Graphics.BOTTOM) > 0) {
            baseline = y - descent;
        } else {
            baseline = y + ascent;
        }
        if((anchor & Graphics.RIGHT) > 0) {
            x -= measureCount(len);
        } else if((anchor & Graphics.HCENTER) > 0) {
            x -= (measureCount(len) / 2);
        }
        if((anchor & Graphics.BOTTOM) > 0) {
            baseline -= cellHeight;
        } else if((anchor & Graphics.VCENTER) > 0) {
            baseline -= (cellHeight / 2);
        } else if((anchor & Graphics.BASELINE) > 0) {
            baseline -= cellHeight;
        }
        for(int i = offset; i < offset + len; ++i) {
            x = drawChar(g, x, baseline, chars[i]);
        }
    }

    /**
     * Returns the x for the next character. A character without a tile still advances, so it
     * leaves a gap. The shadow is only tried when a glyph was drawn, and it uses the full height
     * of the shadow image.
     */
    private int drawChar(Graphics g, int x, int y, char c) {
        if(upperCase) c = normalizeChar(c);
        int index = findGlyph(c);
        if(index != -1) {
            Main.drawTile(g, x, y, cellWidth, cellHeight, glyphImage, index, 0);
            index = findShadow(c);
            if(index != -1) {
                Main.drawTile(g, x, y + shadowOffset, cellWidth, shadowImage.getHeight(), shadowImage, index, 0);
            }
        }
        x += advance;
        return x;
    }

    private final int findGlyph(char c) {
        // The range check keeps characters outside 33..255 from indexing past either table.
        return (c >= 33 && c <= 255) ? glyphIndex[c - 33] : -1;
    }

    private final int findShadow(char c) {
        return (c >= 33 && c <= 255) ? shadowIndex[c - 33] : -1;
    }

    private final char normalizeChar(char c) {
        if(c == 33 || c == 63) return c; /* ! and ? should not be normalized to uppercase */

        // After toUpperCase, three code points are also mapped explicitly, as the inline notes
        // show.
        char n = Character.toUpperCase(c);
        if(n == 228) n = 196; else /* ä -> Ä */
        if(n == 246) n = 214; else /* ö -> Ö */
        if(n == 229) n = 197;      /* å -> Å */
        return n;
    }
}
