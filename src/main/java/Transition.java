import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** a text panel: the text wrapped to its width, scrolled a line at a time */
final class Transition {
    private int x, y, width, height, fontIndex, color, spacing;
    private char[] text = new char[0];
    private final short[] starts = new short[64];
    private int lineCount, scroll;

    final void setup(int x, int y, int width, int height, int fontIndex, int color, int spacing) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontIndex = fontIndex;
        this.color = color;
        this.spacing = spacing;
    }

    private final int getLineHeight() {
        return ((Font)Main.getFont(fontIndex)).getHeight() + spacing;
    }

    final void setText(String s) {
        text = s.toCharArray();
        // '|' breaks a line; the lines of one page go together
        lineCount = Main.wrapLines(text, text.length, width, starts, Main.getFont(fontIndex), height / getLineHeight());
        scroll = 0;
    }

    final int getScroll() {
        return scroll;
    }

    final int getLineCount() {
        return lineCount;
    }

    /** UP and DOWN scroll the text; a moved text asks for a redraw */
    final void apply(Main game) {
        int last = scroll;
        scroll = game.moveSelection(scroll, lineCount, false);
        if(scroll != last) GameController.markDirty(false);
    }

    final void draw(Graphics g) {
        Font font = (Font)Main.getFont(fontIndex);
        g.setFont(font);
        g.setColor(color);
        int lineY = y;
        for(int i = scroll; i < lineCount && lineY + getLineHeight() <= y + height; ++i) {
            int end = Main.lineBreak(text, text.length, starts[i], width, font);
            g.drawChars(text, starts[i], Main.min(end, text.length) - starts[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += getLineHeight();
        }
    }
}
