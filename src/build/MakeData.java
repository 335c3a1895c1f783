/*
 * Generates the game's binary resources at build time, reading a data directory and writing into
 * an output directory. Text tables and per-language string lists go through read(), which strips
 * '#' comments, and are packed into compact big-endian records. Sprites, a bitmap font, two panel
 * images and silent sounds are drawn with Java2D and serialized, and each PNG passes through png()
 * and its 4000-byte limit. Sprite building shares static state: every sprite() call appends one
 * image or pixel grid to objects and one record to sprites. outfits() writes both out after its
 * last declaration, so it can run only once per process.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's binary resources from src/data: /tables, a string table per language, and
 * plain placeholder art and sound (/outfits, /font1, /splash.png, /title.png, /audio).
 * Run by the Maven build: java src/build/MakeData.java src/data target/classes
 */
public class MakeData {
    /**
     * One RGB colour per player index, with no alpha bits; rgb() turns each into an opaque Color,
     * and faces, balls, panel and several sprites index it by 0 to 2.
     */
    static final int[] PLAYER = {0xFF3300, 0x6666FF, 0xFFFF00};

    public static void main(String[] args) throws IOException {
        // args[0] is the source data directory and args[1] the output directory, which mkdirs
        // creates along with any missing parents.
        File data = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        write(new File(out, "tables"), tables(read(new File(data, "tables.txt"))));
        // Each file in the strings folder becomes a resource of the same name with ".txt" removed,
        // so each language file yields its own string table.
        for (File f : new File(data, "strings").listFiles()) {
            write(new File(out, f.getName().replace(".txt", "")), strings(read(f)));
        }
        write(new File(out, "outfits"), outfits());
        write(new File(out, "font1"), font());
        // Both panels are single images with three 20-pixel discs: splash is 96 by 64 with discs
        // at x 16, 42 and 68, and title is 110 by 30 with discs at x 20, 46 and 72.
        write(new File(out, "splash.png"), png(panel(96, 64, 0x337788, 16, 12, 20)));
        write(new File(out, "title.png"), png(panel(110, 30, 0x224455, 10, 20, 5)));
        write(new File(out, "audio"), audio());
    }

    /**
     * Cuts every line at its first '#', trims it and drops it if nothing is left, so table and
     * string text can never hold a '#'; kept lines stay in file order.
     */
    static List<String> read(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        return lines;
    }

    /**
     * Replaces any existing file with exactly these bytes.
     */
    static void write(File f, byte[] bytes) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
    }

    /** table count; per table: column count, byte widths, row count, big-endian values */
    static byte[] tables(List<String> lines) throws IOException {
        // There are three kinds of line. "define NAME n" binds a name for any later row of any
        // table, "table k: w1 w2 ..." opens table k with one byte width per column, and every
        // other line is a row of the latest table. A name used before its define falls through to
        // parseInt and throws.
        Map<String, Integer> names = new HashMap<>();
        List<int[]> widths = new ArrayList<>();
        List<List<int[]>> rows = new ArrayList<>();
        for (String line : lines) {
            String[] t = line.split("\\s+");
            if (t[0].equals("define")) {
                names.put(t[1], Integer.parseInt(t[2]));
            } else if (t[0].equals("table")) {
                // The label must be the number of tables so far plus a colon, so tables appear as
                // "table 0:", "table 1:" and so on, with no gaps or repeats.
                if (!t[1].equals(widths.size() + ":")) throw new IOException("tables out of order: " + line);
                int[] w = new int[t.length - 2];
                for (int i = 0; i < w.length; i++) w[i] = Integer.parseInt(t[i + 2]);
                widths.add(w);
                rows.add(new ArrayList<>());
            } else {
                // A row before any table line makes widths.get(-1) throw.
                int[] w = widths.get(widths.size() - 1);
                if (t.length != w.length) throw new IOException("row has " + t.length + " of " + w.length + " columns: " + line);
                int[] row = new int[t.length];
                for (int i = 0; i < t.length; i++) {
                    // A defined name wins over a number; any other token must be a decimal
                    // integer.
                    row[i] = names.containsKey(t[i]) ? names.get(t[i]) : Integer.parseInt(t[i]);
                }
                rows.get(rows.size() - 1).add(row);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits, so the table count, column
        // counts, widths and row counts wrap above 255.
        bytes.write(widths.size());
        for (int t = 0; t < widths.size(); t++) {
            int[] w = widths.get(t);
            bytes.write(w.length);
            for (int c : w) bytes.write(c);
            bytes.write(rows.get(t).size());
            for (int[] row : rows.get(t)) {
                for (int c = 0; c < w.length; c++) {
                    // Values are big-endian with w[c] bytes each: width 2 and value 300 give 300
                    // >> 8 = 0x01 and then 0x2C, and width 1 and value -1 give 0xFF. Any bits
                    // above the width are dropped.
                    for (int b = w[c] - 1; b >= 0; b--) bytes.write(row[c] >> (8 * b));
                }
            }
        }
        return bytes.toByteArray();
    }

    /** count; per string: id, offset of its UTF, its UTF length, then the UTF */
    static byte[] strings(List<String> lines) throws IOException {
        // Each line is "id text", split at its first space, so a line with no space makes
        // substring(0, -1) throw; the text keeps any later spaces.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The count, ids, offsets and lengths are 16-bit, and writeShort keeps only the low 16
        // bits of larger values.
        o.writeShort(lines.size());
        for (String line : lines) {
            int space = line.indexOf(' ');
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            // writeUTF prefixes a two-byte length and writes modified UTF-8, so utf.size()
            // includes that prefix, and text over 65535 encoded bytes throws.
            new DataOutputStream(utf).writeUTF(line.substring(space + 1));
            o.writeShort(Integer.parseInt(line.substring(0, space)));
            // The offset is absolute within the output and points at the UTF's length prefix:
            // o.size() is where this field goes, followed by 2 bytes for it and 2 for the length.
            // For a first line "1 Hi", the count takes bytes 0-1 and the id 2-3, so o.size() is 4,
            // the offset 8 and the length 4 (prefix 00 02 plus H and i).
            o.writeShort(o.size() + 4);
            o.writeShort(utf.size());
            utf.writeTo(o);
        }
        return bytes.toByteArray();
    }

    // ---- art: flat placeholder shapes ----

    interface Cell {
        /**
         * g arrives clipped and translated to this cell, so drawing from 0,0 within w by h lands
         * in frame number frame.
         */
        void draw(Graphics2D g, int frame, int w, int h);
    }

    /**
     * Lays frames side by side in one transparent strip, frames times w wide, and gives each frame
     * its own Graphics2D.
     */
    static BufferedImage cells(int w, int h, int frames, Cell cell) {
        BufferedImage img = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < frames; f++) {
            Graphics2D g = img.createGraphics();
            // With antialiasing off, pixels keep only the exact colours drawn, which the 4444 grid
            // and the small PNGs rely on.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // The clip is set in strip coordinates before the translate, so shapes that overflow a
            // cell, like sprite 20's shifted discs, are cut off rather than spilling into the next
            // frame.
            g.clipRect(f * w, 0, w, h);
            g.translate(f * w, 0);
            cell.draw(g, f, w, h);
            g.dispose();
        }
        return img;
    }

    /**
     * Color(int) ignores bits above the low 24, so every colour made here is fully opaque.
     */
    static Color rgb(int c) {
        return new Color(c);
    }

    /** a round face whose eye looks the way of its frame: 16 frames a turn, counter-clockwise */
    static BufferedImage faces(int color, int frames) {
        return cells(14, 14, frames, (g, f, w, h) -> {
            g.setColor(Color.BLACK);
            g.fillOval(0, 0, 14, 14);
            g.setColor(rgb(color));
            g.fillOval(1, 1, 12, 12);
            // Frame f aims at f * 360 / frames degrees. With 16 frames, f 4 gives 90 degrees,
            // putting the eye's corner at x 5 + round(0) = 5 and y 5 - round(3.5) = 1, the top.
            // The sine is subtracted because screen y grows downward, so higher frames turn
            // counter-clockwise.
            double a = Math.toRadians(f * 360.0 / frames);
            g.setColor(Color.WHITE);
            g.fillOval(5 + (int) Math.round(Math.cos(a) * 3.5), 5 - (int) Math.round(Math.sin(a) * 3.5), 4, 4);
        });
    }

    /** a ball, 8 directions with 2 frames each; a held ball has its holder's colour */
    static BufferedImage balls(int color) {
        return cells(10, 10, 16, (g, f, w, h) -> {
            g.setColor(Color.BLACK);
            g.fillOval(0, 0, 10, 10);
            g.setColor(rgb(color));
            g.fillOval(1, 1, 8, 8);
            // f / 2 picks one of 8 directions 45 degrees apart, and odd frames add 20 degrees: f 5
            // gives 2 * 45 + 20 = 110 degrees for the 4-pixel stroke from the centre.
            double a = Math.toRadians(f / 2 * 45 + (f % 2) * 20);
            g.setColor(Color.BLACK);
            g.drawLine(5, 5, 5 + (int) Math.round(Math.cos(a) * 4), 5 - (int) Math.round(Math.sin(a) * 4));
        });
    }

    /**
     * A single frame of w by h.
     */
    static BufferedImage shape(int w, int h, Cell cell) {
        return cells(w, h, 1, cell);
    }

    /**
     * Images and short[] grids in declaration order; a sprite's object byte is its position here.
     */
    static final List<Object> objects = new ArrayList<>();
    /**
     * Sprite records, appended by sprite() and copied after the objects by outfits().
     */
    static final ByteArrayOutputStream sprites = new ByteArrayOutputStream();
    /**
     * Written as one byte, so it wraps above 255.
     */
    static int spriteCount;

    /** a sprite: cells of w x h (0: the whole image), anchor as Graphics' bits */
    static void sprite(int index, Object image, int anchor, int frameDelay, int offX, int offY, int w, int h) throws IOException {
        // Each record is 11 bytes: index, anchor, frame delay, x and y offsets, cell width and
        // height, a zero byte, the object index and a zero short. writeByte keeps the low 8 bits,
        // so an offset of -11 is stored as 0xF5. The object index is read before the add, so it
        // equals the image's place in objects.
        DataOutputStream o = new DataOutputStream(sprites);
        o.writeByte(index);
        o.writeByte(anchor);
        o.writeByte(frameDelay);
        o.writeByte(offX);
        o.writeByte(offY);
        o.writeByte(w);
        o.writeByte(h);
        o.writeByte(0);
        o.writeByte(objects.size());
        o.writeShort(0);
        objects.add(image);
        spriteCount++;
    }

    static byte[] outfits() throws IOException {
        // In MIDP Graphics, HCENTER is 1 and VCENTER is 2; the sprites given anchor 0 set no bits.
        int c = 3; // HCENTER | VCENTER
        // Sprites 0 to 2 are a 16-frame turning face per player, with frame delay 1.
        for (int i = 0; i < 3; i++) sprite(i, faces(PLAYER[i], 16), c, 1, 0, 0, 14, 14);
        sprite(3, shape(12, 12, (g, f, w, h) -> {
            g.setColor(rgb(0x886644));
            g.fillRect(0, 0, 12, 3);
            g.fillRect(0, 0, 3, 12);
        }), 0, 0, 0, 0, 0, 0);
        // The only sprite stored as a raw ARGB 4444 grid instead of a PNG, which gives it object
        // kind 1.
        sprite(4, grid(shape(12, 6, (g, f, w, h) -> {
            g.setColor(Color.BLACK);
            g.fillOval(0, 0, 12, 6);
        })), c, 0, 0, 4, 0, 0);
        sprite(5, cells(12, 12, 2, (g, f, w, h) -> {
            g.setColor(rgb(f == 0 ? 0xFFFFFF : 0xFF0000));
            g.fillOval(0, 0, 12, 12);
            g.setColor(rgb(0xCC0000));
            g.fillOval(3, 3, 6, 6);
        }), c, 1, 0, 0, 12, 12);
        sprite(6, shape(16, 16, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2));
            g.drawOval(1, 1, 13, 13);
        }), c, 0, 0, 0, 16, 16);
        sprite(7, cells(12, 12, 2, (g, f, w, h) -> {
            g.setColor(rgb(f == 0 ? 0xDD0000 : 0xFFFFFF));
            g.fillOval(0, 1, 7, 7);
            g.fillOval(5, 1, 7, 7);
            g.fillPolygon(new Polygon(new int[] {0, 12, 6}, new int[] {5, 5, 11}, 3));
        }), 0, 1, 0, 0, 12, 12);
        sprite(8, cells(16, 16, 3, (g, f, w, h) -> {
            g.setColor(rgb(0xFFEE00));
            // Each frame widens the ring of eight dots to radius 3, 5 and then 7. The (int) cast
            // truncates toward zero, so the diagonal dots sit slightly inward.
            int r = 3 + f * 2;
            for (int k = 0; k < 8; k++) {
                double a = Math.toRadians(k * 45);
                g.fillRect(7 + (int) (Math.cos(a) * r), 7 + (int) (Math.sin(a) * r), 2, 2);
            }
        }), c, 1, 0, 0, 16, 16);
        // Indices are written as given and need not be contiguous: 9, 12 and 32 are never
        // declared.
        sprite(10, cells(6, 6, 2, (g, f, w, h) -> {
            g.setColor(rgb(f == 0 ? 0x00FF00 : 0xFFAA00));
            g.fillOval(0, 0, 6, 6);
        }), c, 1, 0, -11, 6, 6);
        sprite(11, cells(8, 8, 2, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillPolygon(new Polygon(new int[] {0, 8, 4}, new int[] {f, f, 4 + f}, 3));
        }), c, 1, 0, -14, 8, 8);
        sprite(13, cells(4, 8, 2, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 4, 1);
            g.fillRect(0, 7, 4, 1);
            g.fillRect(f == 0 ? 0 : 3, 0, 1, 8);
        }), 0, 1, 0, 0, 4, 8);
        sprite(14, balls(0xFFFFFF), c, 1, 0, 0, 10, 10);
        for (int i = 0; i < 3; i++) sprite(15 + i, balls(PLAYER[i]), c, 1, 0, 0, 10, 10);
        sprite(18, cells(10, 10, 3, (g, f, w, h) -> {
            // Frame f uses player f's colour, so its three frames follow PLAYER.
            g.setColor(rgb(PLAYER[f]));
            g.fillPolygon(new Polygon(new int[] {5, 10, 5, 0}, new int[] {0, 5, 10, 5}, 4));
        }), c, 1, 0, -12, 10, 10);
        sprite(19, shape(64, 40, (g, f, w, h) -> {
            for (int i = 0; i < 3; i++) {
                g.setColor(rgb(PLAYER[i]));
                g.fillOval(4 + i * 20, 10, 18, 18);
            }
        }), c, 0, 0, 0, 0, 0);
        sprite(20, cells(5, 5, 8, (g, f, w, h) -> {
            g.setColor(rgb(0x996633));
            // Frames 0 to 3 are quarters of a 10-pixel disc, where a -5 shift exposes its right or
            // lower half, so frame 3 shows the lower-right quarter. Frames 4 to 7 are 2-pixel bars
            // along the top, left, bottom and right edges.
            if (f < 4) g.fillOval(f % 2 == 0 ? 0 : -5, f < 2 ? 0 : -5, 10, 10);
            else if (f % 2 == 0) g.fillRect(0, f == 4 ? 0 : 3, 5, 2);
            else g.fillRect(f == 5 ? 0 : 3, 0, 2, 5);
        }), 0, 1, 0, 0, 5, 5);
        // Sprites 21 to 23 have one frame each, so the eye stays at angle 0, on the right.
        for (int i = 0; i < 3; i++) sprite(21 + i, faces(PLAYER[i], 1), c, 0, 0, 0, 14, 14);
        for (int i = 0; i < 3; i++) {
            // A copy of i for each pass, since the lambda can capture only an effectively final
            // local.
            int k = i;
            sprite(24 + i, shape(14, 14, (g, f, w, h) -> {
                g.setColor(rgb(PLAYER[k]));
                g.drawOval(0, 0, 13, 13);
            }), c, 0, 0, 0, 14, 14);
        }
        sprite(27, shape(12, 12, (g, f, w, h) -> {
            g.setColor(rgb(0xFFCC00));
            g.fillOval(0, 0, 12, 12);
            g.setColor(rgb(0xAA7700));
            g.fillRect(5, 2, 2, 8);
        }), c, 0, 0, 0, 12, 12);
        sprite(28, shape(12, 12, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillOval(0, 0, 12, 12);
            g.setColor(Color.BLACK);
            g.drawLine(6, 0, 6, 11);
            g.drawLine(0, 6, 11, 6);
        }), c, 0, 0, 0, 12, 12);
        sprite(29, shape(10, 6, (g, f, w, h) -> {
            g.setColor(rgb(0xFFCC00));
            g.fillPolygon(new Polygon(new int[] {0, 2, 5, 8, 10, 10, 0}, new int[] {0, 3, 0, 3, 0, 6, 6}, 7));
        }), c, 0, 0, -10, 10, 6);
        sprite(30, shape(8, 8, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillPolygon(new Polygon(new int[] {4, 5, 8, 5, 4, 3, 0, 3}, new int[] {0, 3, 4, 5, 8, 5, 4, 3}, 8));
        }), c, 0, 0, -10, 8, 8);
        sprite(31, cells(20, 20, 6, (g, f, w, h) -> {
            g.setColor(rgb(0x224455));
            g.fillRoundRect(0, 0, 20, 20, 6, 6);
            g.setColor(Color.WHITE);
            if (f == 0) g.fillOval(6, 6, 8, 8);
            if (f == 1) {
                g.fillOval(3, 6, 7, 7);
                g.fillOval(10, 6, 7, 7);
            }
            if (f == 2) {
                g.drawOval(4, 4, 12, 12);
                g.fillOval(8, 8, 4, 4);
            }
            // Frames 3 to 5 share one shape, and frame 5 adds a red diagonal over it.
            if (f >= 3) {
                g.fillRect(4, 7, 4, 6);
                g.fillPolygon(new Polygon(new int[] {8, 13, 13, 8}, new int[] {7, 3, 17, 13}, 4));
            }
            if (f == 5) {
                g.setColor(Color.RED);
                g.drawLine(3, 3, 16, 16);
            }
        }), c, 1, 0, 0, 20, 20);
        sprite(33, shape(8, 6, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillPolygon(new Polygon(new int[] {0, 8, 4}, new int[] {0, 0, 6}, 3));
        }), c, 0, 0, 0, 8, 6);
        // Anchor 33 is HCENTER (1) with MIDP's BOTTOM (32). The legs switch place on odd frames,
        // with a frame delay of 100.
        sprite(34, cells(12, 12, 4, (g, f, w, h) -> {
            g.setColor(rgb(PLAYER[0]));
            g.fillOval(3, 0, 6, 6);
            g.fillRect(5, 6, 2, 3);
            g.fillRect(f % 2 == 0 ? 2 : 4, 9, 2, 3);
            g.fillRect(f % 2 == 0 ? 8 : 6, 9, 2, 3);
        }), 33, 100, 0, 0, 12, 12);
        sprite(35, cells(6, 6, 4, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            // As in sprite 20, frames 0 to 3 are the four quarters of one 12-pixel disc, each in a
            // 6 by 6 cell.
            g.fillOval(f % 2 == 0 ? 0 : -6, f < 2 ? 0 : -6, 12, 12);
        }), 0, 1, 0, 0, 6, 6);
        sprite(36, shape(8, 6, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillPolygon(new Polygon(new int[] {0, 8, 0}, new int[] {0, 0, 6}, 3));
        }), 0, 0, 0, 0, 8, 6);
        sprite(37, shape(8, 8, (g, f, w, h) -> {
            g.setColor(Color.WHITE);
            g.fillPolygon(new Polygon(new int[] {0, 8, 4}, new int[] {0, 0, 8}, 3));
        }), c, 0, 0, 0, 8, 8);
        sprite(38, shape(8, 8, (g, f, w, h) -> {
            g.setColor(rgb(0xDDCC99));
            g.fillOval(0, 2, 5, 5);
            g.fillOval(3, 0, 5, 5);
        }), c, 0, 0, 0, 8, 8);
        sprite(39, shape(8, 5, (g, f, w, h) -> {
            g.setColor(rgb(0xBB2255));
            g.fillPolygon(new Polygon(new int[] {0, 8, 4}, new int[] {0, 0, 5}, 3));
        }), c, 0, 0, 0, 8, 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // An object count byte comes first, then a kind byte per object: 0 for a PNG with a short
        // length, 1 for a grid.
        o.writeByte(objects.size());
        for (Object obj : objects) {
            if (obj instanceof BufferedImage) {
                byte[] p = png((BufferedImage) obj);
                o.writeByte(0);
                o.writeShort(p.length);
                o.write(p);
            } else {
                short[] grid = (short[]) obj;
                o.writeByte(1);
                // A grid writes its width and height first, then w * h pixel shorts row by row, so
                // sprite 4's 12 by 6 grid takes 2 + 2 + 72 * 2 = 148 bytes after its kind.
                o.writeShort(grid[grid.length - 2]);
                o.writeShort(grid[grid.length - 1]);
                for (int i = 0; i < grid.length - 2; i++) o.writeShort(grid[i]);
            }
        }
        o.writeByte(spriteCount);
        // Records follow in declaration order, not index order.
        sprites.writeTo(o);
        return bytes.toByteArray();
    }

    /** an ARGB 4444 grid with its width and height in the last two slots */
    static short[] grid(BufferedImage img) {
        // Pixel i is read at x i % w and y i / w, so the grid is row-major.
        int w = img.getWidth(), h = img.getHeight();
        short[] grid = new short[w * h + 2];
        for (int i = 0; i < w * h; i++) {
            int p = img.getRGB(i % w, i / w);
            // Keeps the top nibble of each channel: 0xFF336699 gives A F, R 3, G 6 and B 9, so
            // 0xF369, and a fully transparent pixel becomes 0.
            grid[i] = (short) ((p >>> 28) << 12 | ((p >> 20) & 0xF) << 8 | ((p >> 12) & 0xF) << 4 | ((p >> 4) & 0xF));
        }
        grid[w * h] = (short) w;
        grid[w * h + 1] = (short) h;
        return grid;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        // Every PNG here, including the font strip and both panels, must fit this limit or the
        // build stops.
        if (bytes.size() > 4000) throw new IOException("image over the game's 4000-byte buffer");
        return bytes.toByteArray();
    }

    /** a rounded panel with the three players' colours in a row */
    static BufferedImage panel(int w, int h, int color, int arc, int x, int y) {
        // cw and ch go unused; the captured w and h hold the same values, because shape draws one
        // cell of exactly w by h.
        return shape(w, h, (g, f, cw, ch) -> {
            g.setColor(rgb(color));
            g.fillRoundRect(0, 0, w, h, arc, arc);
            for (int i = 0; i < 3; i++) {
                g.setColor(rgb(PLAYER[i]));
                g.fillOval(x + i * 26, y, 20, 20);
            }
        });
    }

    // ---- the bitmap font: 5 x 7 glyphs in 6 x 8 cells, white with a dark shadow ----

    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?.,:'-\u00a1\u00bf$";
    /**
     * One entry per GLYPHS character in the same order, 46 in all. Each entry holds seven
     * space-separated rows of five marks, top to bottom, with '#' for a set pixel.
     */
    static final String[] ROWS = {
        ".###. #...# #...# ##### #...# #...# #...#", "####. #...# #...# ####. #...# #...# ####.",
        ".###. #...# #.... #.... #.... #...# .###.", "####. #...# #...# #...# #...# #...# ####.",
        "##### #.... #.... ####. #.... #.... #####", "##### #.... #.... ####. #.... #.... #....",
        ".###. #...# #.... #.### #...# #...# .####", "#...# #...# #...# ##### #...# #...# #...#",
        ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.", "..### ...#. ...#. ...#. ...#. #..#. .##..",
        "#...# #..#. #.#.. ##... #.#.. #..#. #...#", "#.... #.... #.... #.... #.... #.... #####",
        "#...# ##.## #.#.# #.#.# #...# #...# #...#", "#...# #...# ##..# #.#.# #..## #...# #...#",
        ".###. #...# #...# #...# #...# #...# .###.", "####. #...# #...# ####. #.... #.... #....",
        ".###. #...# #...# #...# #.#.# #..#. .##.#", "####. #...# #...# ####. #.#.. #..#. #...#",
        ".#### #.... #.... .###. ....# ....# ####.", "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "#...# #...# #...# #...# #...# #...# .###.", "#...# #...# #...# #...# #...# .#.#. ..#..",
        "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.", "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
        "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "##### ....# ...#. ..#.. .#... #.... #####",
        ".###. #...# #..## #.#.# ##..# #...# .###.", "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
        ".###. #...# ....# ...#. ..#.. .#... #####", "####. ....# ....# .###. ....# ....# ####.",
        "...#. ..##. .#.#. #..#. ##### ...#. ...#.", "##### #.... ####. ....# ....# #...# .###.",
        ".###. #.... #.... ####. #...# #...# .###.", "##### ....# ...#. ..#.. .#... .#... .#...",
        ".###. #...# #...# .###. #...# #...# .###.", ".###. #...# #...# .#### ....# ....# .###.",
        "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..", ".###. #...# ....# ...#. ..#.. ..... ..#..",
        "..... ..... ..... ..... ..... ..... ..#..", "..... ..... ..... ..... ..... ..#.. .#...",
        "..... ..#.. ..... ..... ..... ..#.. .....", "..#.. ..#.. ..... ..... ..... ..... .....",
        "..... ..... ..... .###. ..... ..... .....", "..#.. ..... ..#.. ..#.. ..#.. ..#.. ..#..",
        "..#.. ..... ..#.. .#... #.... #...# .###.", ".###. #.#.. .###. ..#.# .###. ..#.. .....",
    };
    /** accented capitals drawn with the glyph of their plain letter */
    static final String ACCENTED = "\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc";
    /**
     * Paired with ACCENTED character by character, both 22 long, so each accented capital reuses
     * its plain letter's glyph.
     */
    static final String PLAIN = "AAAACEEEEIIIINOOOOUUUU";

    static byte[] font() throws IOException {
        // Each glyph gets a 6 by 8 cell, so 46 glyphs make a 276 by 8 strip.
        BufferedImage img = new BufferedImage(6 * GLYPHS.length(), 8, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < GLYPHS.length(); i++) {
            String[] rows = ROWS[i].split(" ");
            // Pass 0 draws black one pixel right and down, and pass 1 draws white unshifted over
            // it, so white wins where they overlap. A '#' at row 0, column 0 of glyph i sets black
            // at (6i + 1, 1) and white at (6i, 0).
            for (int pass = 0; pass < 2; pass++) {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 5; x++) {
                        if (rows[y].charAt(x) == '#') img.setRGB(6 * i + x + 1 - pass, y + 1 - pass, pass == 0 ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
            }
        }
        String charset = GLYPHS + ACCENTED;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(6); // cell width
        o.writeByte(8); // cell height
        o.writeByte(6); // advance
        o.writeByte(0); // ascent
        o.writeByte(1); // descent
        o.writeBoolean(true); // upper case
        // writeUTF uses modified UTF-8, so the inverted marks and the accented capitals take two
        // bytes each.
        o.writeUTF(charset);
        for (int i = 0; i < charset.length(); i++) {
            // GLYPHS characters map to their own index, while ACCENTED position 13 maps through
            // PLAIN to 'N', which is GLYPHS index 13.
            o.writeByte(i < GLYPHS.length() ? i : GLYPHS.indexOf(PLAIN.charAt(i - GLYPHS.length())));
        }
        byte[] p = png(img);
        // The PNG length comes as a short, then its bytes.
        o.writeShort(p.length);
        o.write(p);
        o.writeBoolean(false); // no shadow image
        return bytes.toByteArray();
    }

    /** silent placeholder sounds for those the game plays; 2 and 11 are music */
    static byte[] audio() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Must stay in ascending order for binarySearch.
        int[] played = {2, 3, 4, 6, 7, 9, 11, 13, 14};
        // There are 15 slots, and an absent slot is a single false byte.
        o.writeByte(15);
        for (int i = 0; i < 15; i++) {
            boolean present = java.util.Arrays.binarySearch(played, i) >= 0;
            o.writeBoolean(present);
            if (!present) continue;
            o.writeBoolean(false); // not looped
            // A present slot takes 10 bytes: present, looped, the 0xFF marker, a length of 4, four
            // zero bytes and the kind. The whole file is therefore 1 + 6 + 9 * 10 = 97 bytes.
            o.writeByte(-1); // data of its own
            o.writeShort(4);
            o.write(new byte[4]);
            o.writeByte(i == 2 || i == 11 ? 1 : 0); // 1: music, else an effect
        }
        return bytes.toByteArray();
    }
}
