/*
 * Draws one animated sprite from either an Image or a short array whose last two entries hold its
 * width and height. The animation step is the counter divided by frameDelay, wrapped by the frame
 * count. An optional frameTable of 4-byte records maps each step to a tile index, transform flags
 * and an x/y shift. A nonzero cell width treats the image as a grid of cells drawn through
 * Main.drawTile. A zero cell width draws the whole image through Main.drawImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    private final byte[] frameTable;
    private final byte offsetX; private final byte offsetY;
    /** anchor, using the Graphics anchor bits */
    private final byte anchor;
    private final byte cellWidth; private final byte cellHeight;
    private int frame = 0; private int counter = 0;

    /** the image is either a short array, or a javax.microedition.lcdui.Image */
    private Object image;
    private final short frameDelay; private short frameCount;

    Sprite(Object frames, int offsetX, int offsetY, int width, int height, int anchor, int frameDelay, byte[] frameTable) {
        this.image = frames;
        this.offsetX = (byte)offsetX;
        this.offsetY = (byte)offsetY;
        this.cellWidth = (byte)width;
        this.cellHeight = (byte)height;
        this.anchor = (byte)anchor;
        this.frameDelay = (short)frameDelay;
        this.frameTable = frameTable;
        this.frameCount = (short)countFrames();
    }

    final int getWidth() {
        if(cellWidth == 0) return getImageWidth(getImage(0));
        return cellWidth;
    }

    final int getHeight() {
        if(cellHeight == 0) return getImageHeight(getImage(0));
        return cellHeight;
    }

    /**
     * The index is ignored, so every frame comes from the same image.
     */
    final Object getImage(int index) {
        return image;
    }

    final void setImage(Object img) {
        image = img;
        frameCount = (short)countFrames();
    }

    static final int getImageWidth(Object obj) {
        if(obj instanceof short[]) {
            short[] arr = (short[])obj;
            return arr[arr.length - 2];
        } else {
            return ((Image)obj).getWidth();
        }
    }

    static final int getImageHeight(Object obj) {
        if(obj instanceof short[]) {
            short[] arr = (short[])obj;
            return arr[arr.length - 1];
        } else {
            return ((Image)obj).getHeight();
        }
    }

    /**
     * With a frame table, each record of 4 bytes is one frame. Otherwise the count is grid columns
     * times rows: a 64x32 image with 16x16 cells gives 4*2 = 8. A cell width of 0 gives 1.
     */
    private final int countFrames() {
        if(frameTable != null) return frameTable.length / 4;
        if(cellWidth == 0) return 1;
        return (getImageWidth(getImage(0)) / cellWidth) * (getImageHeight(getImage(0)) / cellHeight);
    }

    final void draw(Graphics g, int x, int y) {
        draw(g, x, y, counter);
    }

    /**
     * For example, frameDelay 5, 4 frames and ctr 23 give step 23/5 = 4, and 4 % 4 = 0. A
     * frameDelay of 0 always gives step 0.
     */
    final void draw(Graphics g, int x, int y, int ctr) {
        x += offsetX; y += offsetY;
        int frame = 0;
        if(frameDelay > 0) {
            frame = (ctr / frameDelay) % frameCount;
        }
        byte flags = 0;
        // Record layout: tile index, transform flags, x shift, y shift.
        if(frameTable != null) {
            int i = frame * 4;
            flags = frameTable[i + 1];
            x += frameTable[i + 2]; y += frameTable[i + 3];
            frame = frameTable[i];
        }
        if(cellWidth > 0) {
            if((anchor & Graphics.RIGHT) > 0) {
                x -= cellWidth;
            } else if((anchor & Graphics.HCENTER) > 0) {
                x -= (cellWidth / 2);
            }
            if((anchor & Graphics.BOTTOM) > 0) {
                y -= cellHeight;
            } else if((anchor & Graphics.VCENTER) > 0) {
                y -= (cellHeight / 2);
            }
            // Odd flag values pass the cell width and height in swapped order to drawTile.
            if(flags % 2 == 1) {
                /* rotate dimensions */
                Main.drawTile(g, x, y, cellHeight, cellWidth, getImage(0), frame, flags);
            } else {
                Main.drawTile(g, x, y, cellWidth, cellHeight, getImage(0), frame, flags);
            }
        } else {
            Main.drawImage(g, getImage(frame), x, y, anchor, flags);
        }
    }
}
