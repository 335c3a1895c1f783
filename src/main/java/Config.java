/*
 * A full-screen MIDP canvas that hands painting, with its current size, plus key presses, key
 * releases and show and hide notifications to Main; requestRepaint lets game code ask for a
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** the game's full-screen canvas: paint, keys, show and hide go to Main */
final class Config extends Canvas {
    private final Main game;

    Config(Main game) {
        this.game = game;
        setFullScreenMode(true);
    }

    final void requestRepaint() {
        repaint();
    }

    protected final void paint(Graphics g) {
        game.paint(g, getWidth(), getHeight());
    }

    protected final void keyPressed(int key) {
        game.onKeyPressed(key);
    }

    protected final void keyReleased(int key) {
        game.onKeyReleased(key);
    }

    protected final void showNotify() {
        game.onShow();
    }

    protected final void hideNotify() {
        game.onHide();
    }
}
