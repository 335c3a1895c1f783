/*
 * Checks parts of the running game one by one: the text panel's wrapping and scroll limit, the
 * bitmap font's anchors, sprite frames, the shipped strings and sprites of every locale, the clock
 * across a pause, and a dash between handlers. Drawing checks paint onto a black 40 by 30 image
 * and compare the box of its lit pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {
    /**
     * A Class as owner means a static field, which is read with a null instance.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** a black image with the drawing done on it */
    static Image draw(java.util.function.Consumer<Graphics> drawing) {
        // The 40 by 30 size must match the one bounds reads.
        Image image = Image.createImage(40, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 30);
        drawing.accept(g);
        return image;
    }

    /** the bounds {left, top, right, bottom} of the pixels that are not black */
    static int[] bounds(Image image) {
        // getRGB fills rows of 40 pixels, so index i is column i % 40 and row i / 40.
        int[] rgb = new int[40 * 30];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 30);
        // The box starts inverted so any lit pixel shrinks it; an image with no lit pixel keeps
        // right and bottom at -1.
        int[] b = {40, 30, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, so only the colour decides whether a pixel is lit.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                b[0] = Math.min(b[0], i % 40);
                b[1] = Math.min(b[1], i / 40);
                b[2] = Math.max(b[2], i % 40);
                b[3] = Math.max(b[3], i / 40);
            }
        }
        return b;
    }

    @Test
    public void transitionBreaksLinesAtBarsAndWidthAndScrollsWithinItsLines() throws Exception {
        Main game = Play.start(0);
        Transition panel = new Transition();
        panel.setup(0, 0, 40, 60, 1, 0, 0);
        // Each '|' breaks a line, so "a|b||c" gives a, b, an empty line and c: four lines.
        panel.setText("a|b||c");
        assertEquals(4, panel.getLineCount());
        panel.setText("one two three four five six seven");
        assertTrue(panel.getLineCount() >= 4);
        int lines = panel.getLineCount();
        // Two more DOWN moves than there are lines show that the scroll stops at the last line,
        // lines - 1.
        for (int i = 0; i < lines + 2; i++) {
            game.config.keyPressed(Play.DOWN);
            synchronized (game) {
                panel.apply(game);
            }
            game.config.keyReleased(Play.DOWN);
        }
        assertEquals(lines - 1, panel.getScroll());
    }

    @Test
    public void bitmapFontPlacesItsCellsByTheAnchor() throws Exception {
        Play.start(0);
        BitmapFont font = (BitmapFont) Main.getFont(3);
        // Each letter of font 3 is 6 pixels wide, so "ABC" measures 18.
        assertEquals(6 + 6 + 6, font.measureString("ABC"));
        int[] left = bounds(draw(g -> font.drawString(g, "I", 10, 10, Graphics.TOP | Graphics.LEFT)));
        assertTrue(left[0] >= 10 && left[2] < 16 && left[1] >= 10 && left[3] < 18);
        // With RIGHT at x 30 a 6-wide cell starts at 24, 14 pixels right of the LEFT cell at 10,
        // so the glyph moves by 14.
        int[] right = bounds(draw(g -> font.drawString(g, "I", 30, 10, Graphics.TOP | Graphics.RIGHT)));
        assertEquals(left[0] + 14, right[0]);
        char[] chars = "III".toCharArray();
        // Drawing only the middle char of "III" lands where the one-char string did, so offset and
        // length pick the chars that are measured and drawn.
        int[] part = bounds(draw(g -> font.drawChars(g, chars, 1, 1, 30, 10, Graphics.TOP | Graphics.RIGHT)));
        assertEquals(right[0], part[0]);
        int[] bottom = bounds(draw(g -> font.drawString(g, "I", 10, 28, Graphics.BOTTOM | Graphics.LEFT)));
        // BOTTOM at y 28 must put the glyph 28 - 10 - 8 - 1 = 9 rows lower than TOP at y 10.
        assertEquals(left[3] + 28 - 10 - 8 - 1, bottom[3]);
        int[] none = bounds(draw(g -> font.drawString(g, " ", 10, 10, Graphics.TOP | Graphics.LEFT)));
        // A space lights no pixel, so right stays at -1.
        assertEquals(-1, none[2]);
    }

    @Test
    public void spriteDrawsTheFramePickedByItsCounterAroundItsAnchor() throws Exception {
        Main game = Play.start(0);
        // Slot 5 of the game's private sprite table is the sprite drawn here.
        Sprite target = ((Sprite[]) field(game, "sprites"))[5];
        int[] rgb = new int[1];
        for (int frame = 0; frame < 4; frame++) {
            final int f = frame;
            Image image = draw(g -> target.draw(g, 20, 15, f));
            // Every frame covers the same box around the anchor 20, 15, while the pixel at 15, 15
            // is white on even frames and red on odd ones.
            assertEquals("[14, 10, 25, 20]", java.util.Arrays.toString(bounds(image)));
            image.getRGB(rgb, 0, 1, 15, 15, 1, 1);
            assertEquals(frame % 2 == 0 ? 0xFFFFFF : 0xFF0000, rgb[0] & 0xFFFFFF);
        }
        Image cells = draw(g -> { g.setColor(0xFFFFFF); g.fillRect(12, 2, 1, 1); });
        // The sheet's only lit pixel is at 12, 2, so a single lit pixel exactly at the anchor 20,
        // 15 shows that counter 1292 picked that cell.
        Sprite pixels = new Sprite(cells, 0, 0, 1, 1, 0, 1, null);
        pixels.setImage(cells);
        assertEquals("[20, 15, 20, 15]", java.util.Arrays.toString(bounds(draw(g -> pixels.draw(g, 20, 15, 1200 + 92)))));
    }

    @Test
    public void shippedDataHoldsEveryStateTextAndSprite() throws Exception {
        Main game = Play.start(0);
        assertEquals(32, Main.tableRowCount(0));
        assertEquals(14, Main.tableRowCount(1));
        int[] ids = {0, 2, 6, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            34, 36, 37, 38, 39, 41, 43, 45, 46, 47, 48, 49, 52, 53, 54, 55, 56, 57, 58, 60};
        String[] strings = (String[]) field(game, "strings");
        // Each locale is loaded into a cleared strings array, so a null id means that string is
        // missing from that locale; string 41 must contain '$' in every one.
        for (String locale : "en,de,es,fr,it".split(",")) {
            java.util.Arrays.fill(strings, null);
            Field f = Main.class.getDeclaredField("locale");
            f.setAccessible(true);
            // The private locale is set directly so that loadStringTable reads that locale's
            // table.
            f.set(game, locale);
            game.loadStringTable();
            for (int id : ids) assertNotNull(locale + " " + id, game.getString(id));
            assertTrue(game.getString(41).indexOf('$') >= 0);
        }
        Sprite[] sprites = (Sprite[]) field(game, "sprites");
        for (int i = 0; i < 40; i++) {
            // Of the first 40 sprites exactly slots 9, 12 and 32 are empty; all the others must be
            // loaded.
            assertEquals("sprite " + i, i == 9 || i == 12 || i == 32, sprites[i] == null);
        }
    }

    @Test
    public void theControllerClockSkipsTheTimeTheAppSpentPaused() throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        int before = GameController.getTime();
        game.pauseApp();
        Thread.sleep(600);
        game.startApp();
        Thread.sleep(100);
        // 600 ms spent paused but under 400 ms counted shows that the clock leaves out the paused
        // time.
        assertTrue(GameController.getTime() - before < 400);
    }

    @Test
    public void aDashIntoAStillHandlerScoresAndSendsItSpinningSoItCannotDash() throws Exception {
        Main game = MatchTest.setUp(1, 3, "19");
        Play.waitState(22, 5000);
        Handler hitter = game.getHandler(0), hit = game.getHandler(1);
        synchronized (game) {
            // The hit handler is placed 10 units to the right of the hitter, which the dash must
            // reach.
            hit.position = Main.addPacked(hitter.position, Main.pack(Main.toFixed(10), 0));
        }
        Play.press('5');
        assertEquals(1, hitter.getCount());
        assertTrue(hit.isSpinning());
        assertEquals(0, hit.getCount());
        Play.press('9');
        // After the dash the spinning handler has no cooldown, while the hitter's is still
        // running.
        assertEquals(0, hit.getCooldown());
        assertFalse(hitter.getCooldown() == 0);
        MatchTest.backToMenu(1);
    }
}
