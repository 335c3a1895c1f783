/*
 * Runs a small MIDlet game on a 128 by 128 screen. Startup happens on a worker thread: it picks a
 * language, then loads fonts, layout, sounds, save data and strings one step at a time. Between
 * steps, waitForFrame and paint hand off through a shared monitor so a splash screen with a
 * progress bar can draw. Once running, a Timer task every 75 ms drives tick and updateGame, which
 * advance GameController and clear consumed input under the same instance lock as the key handlers
 * and paint. The rest of the class holds the support code the game states rely on: 8.8 fixed-point
 * math, (x,y) pairs packed into a long, resource readers sharing one byte buffer, a layer-sorted
 * entity list, the per-mode round rules, and drawing for each controller state, with the sound
 * mask and best score kept in the "gamedata" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {

    /**
     * Monitor shared by the loader thread and paint. waitForFrame waits on it, and paint sets
     * frameDrawn and notifies on it while the splash is showing.
     */
    private static final String lockObject = new String();
    /**
     * Shortest time the splash stays up. load sleeps for whatever part of it is left, but only
     * when at least 100 ms remain.
     */
    private static long minSplashMillis = 2000;
    /**
     * Once set, tick stops updating the game, stops the timer and passes the message to showError.
     */
    protected volatile String errorMessage;
    protected Config config;
    protected Display display;
    /**
     * Set only at the very end of load. Until then, destroyApp, pauseApp, onShow and onHide do
     * nothing and key presses only drive the language menu.
     */
    private volatile boolean running;
    /**
     * Set as soon as a language is chosen. paint uses it to switch from the language menu to the
     * splash screen.
     */
    private volatile boolean loaded;
    /**
     * run compares the current thread with this field to decide what to do. It is cleared when
     * loading ends, and from then on running stops startApp from starting another loader.
     */
    private volatile Thread gameThread;
    volatile Thread updateThread;
    private boolean frameDrawn;
    /**
     * Counts finished loading stages from 0 to 5, and paint draws the progress bar as loadStep
     * fifths of half the screen width.
     */
    private int loadStep;
    private Image splashImage;
    private long startTime;
    protected Graphics graphics;
    protected int clipWidth;
    protected int clipHeight;
    /**
     * Frame stack used by pushFrame and popFrame. resetClip seeds two entries and each push adds
     * six, so eleven nested frames fit in the 72 slots.
     */
    private int[] clipStack = new int[72];
    private int stackTop;
    private int offsetX;
    private int offsetY;
    private long[] timestamps = new long[10];
    private String pendingText = "";
    /**
     * Index of the sound last started by playSound, or -1 after stopMusic.
     */
    private int currentSound = -1;
    private Sound musicSound = null;
    /**
     * The looped music sound that updateMusic restarts when music is allowed. It is null for
     * one-shot sounds.
     */
    private Sound loopSound = null;
    private final Sound[] sounds = new Sound[16];
    /**
     * Per-slot flags from the audio resource. Bit 1 marks music and bit 2 marks a looped sound.
     */
    private final byte[] soundFlags = new byte[16];
    /**
     * Bit 0 enables sound effects and bit 1 enables music. The mask is stored as the first byte of
     * the save record.
     */
    private byte soundMask;
    private final String[] strings = new String[62];
    /**
     * A non-zero entry holds the file offset of a long string that getString reads on demand. Zero
     * means the string was either cached in strings or never listed.
     */
    private final int[] stringOffsets = new int[62];
    private String stringsPath;

    /**
     * Only cheap setup runs on the creation thread. initDisplay must come first because loadImage
     * and Config rely on it, and the heavy loading waits for load() on the thread that startApp
     * starts.
     */
    public Main() {
        initDisplay();
        initTimer();
        loadTables();
        prepareGame();
        prepare();
    }

    /**
     * Acts only after loading finished: persists sound mask and best score, then stops the
     * controller clock, the timer task and any playing sound.
     */
    protected final void destroyApp(boolean unconditional) {
        if (running) {
            saveData();
            GameController.stopClock();
            stopTimer();
            stopMusic();
            onDestroy();
        }
    }

    /**
     * Config is made current on every call. The first call starts the loader thread, and a later
     * call after pauseApp resets the clock and schedules a fresh timer task.
     */
    protected final void startApp() throws MIDletStateChangeException {
        display.setCurrent(config);
        if (running) {
            GameController.resetClock();
            startTimer();
        } else if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Cancels only the current timer task. The Timer thread stays alive so startApp can schedule a
     * new task on it.
     */
    protected final void pauseApp() {
        if (running) {
            GameController.startClock();
            pauseTimer();
        }
    }

    /**
     * Marks the controller dirty so the next frame redraws fully, and restarts music if the game
     * is running.
     */
    final synchronized void onShow() {
        GameController.markDirty(true);
        if (running) {
            resumeMusic();
        }
    }

    /**
     * Drops held and pressed key bits so a key held while the screen was hidden does not stay
     * held. It then pauses the game, which also stops music.
     */
    final synchronized void onHide() {
        if (running) {
            clearHeld();
            clearPressed();
            pauseGame();
        }
    }

    /**
     * The same Runnable serves several threads. The loader thread runs load, updateThread runs
     * pump, and any other thread falls into the empty idleLoop.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        if (thread == gameThread) {
            load();
        } else if (thread == updateThread) {
            pump();
        } else {
            idleLoop();
        }
    }

    /**
     * Draws one of three phases: the game once running, the splash and progress bar once a
     * language is set, otherwise the language menu. Example at width 128: half is 64, the bar
     * starts at x 32, a 63-pixel track sits at height-9, and at loadStep 3 the filled part is
     * 64*3/5 = 38 pixels.
     */
    final synchronized void paint(Graphics graphics, int width, int height) {
        if (running) {
            drawGame(graphics, width, height);
        } else if (loaded) {
            drawSplash(graphics, width, height);
            graphics.setColor(0xCCCCCC);
            int half = width / 2;
            int x = (width - half) / 2;
            int progress = half * loadStep / 5;
            graphics.fillRect(x, height - 9, half - 1, 1);
            graphics.fillRect(x, height - 10, progress, 3);
            // Only the splash phase wakes the loader here. While the language menu shows, the
            // loader waits on localeLock instead.
            synchronized (lockObject) {
                frameDrawn = true;
                lockObject.notifyAll();
            }
        } else {
            drawLanguageMenu(graphics, width, height);
        }
        frameDrawn = true;
    }

    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    final void initDisplay() {
        display = Display.getDisplay(this);
        config = new Config(this);
        splashImage = loadImage("/splash.png");
    }

    /**
     * The image is drawn once and then released, so later splash paints only draw the progress bar
     * over what is already on screen.
     */
    private final void drawSplash(Graphics graphics, int width, int height) {
        if (splashImage != null) {
            clearScreen(graphics, width, height);
            graphics.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            splashImage = null;
        }
    }

    private final void clearScreen(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Each loadStep++ followed by waitForFrame lets the splash repaint before the next blocking
     * stage. enableSounds runs before loadSave so a saved mask overrides the default, and any
     * exception ends loading quietly with running still false.
     */
    private final void load() {
        try {
            startTime = System.currentTimeMillis();
            chooseLanguage();
            loaded = true;
            loadStep++;
            waitForFrame();
            loadFonts();
            loadLayout();
            loadStep++;
            waitForFrame();
            loadSounds();
            loadStep++;
            waitForFrame();
            enableSounds();
            loadSave();
            loadStep++;
            waitForFrame();
            loadStringTable();
            startMenu();
            loadStep++;
            waitForFrame();
            GameController.init(this, config);
            // Example: if loading took 1500 ms, remaining is 500 and the thread sleeps 500 ms. At
            // 1950 ms, remaining is 50, which is under 100, so there is no sleep.
            long remaining = minSplashMillis - (System.currentTimeMillis() - startTime);
            if (remaining >= 100) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e1) {
                }
            }
            onLoadComplete();
            // running is set before the timer starts, so the first tick and the key handlers
            // already see the game as running.
            running = true;
            gameThread = null;
            GameController.resetClock();
            startTimer();
            config.requestRepaint();
        } catch (Exception e1) {
        }
    }

    final boolean isRunning() {
        return running;
    }

    final boolean isLoaded() {
        return loaded;
    }

    /**
     * One update step. While errorMessage is null it advances the game and calls the empty
     * afterTick hook, otherwise it halts the timer and reports the error.
     */
    final void tick() {
        if (errorMessage == null) {
            updateGame();
            afterTick();
        } else {
            stopTimer();
            showError("Error", errorMessage);
        }
    }

    // Requests a repaint and blocks until the frame has been drawn
    private final void waitForFrame() {
        // Cleared before asking for a repaint so a true left over from an earlier frame is not
        // taken for the new one. Checking it again inside the lock skips the wait when paint
        // already ran in between.
        frameDrawn = false;
        config.requestRepaint();
        synchronized (lockObject) {
            if (!frameDrawn) {
                try {
                    lockObject.wait();
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Every frame starts from the root 128 by 128 frame with no offset, whatever frames were left
     * pushed before.
     */
    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        resetClip();
    }

    public final void clearGraphics() {
        graphics = null;
    }

    /**
     * Enters a sub-region: later drawing is translated to (x,y) and clipped to width by height.
     * The same x and y are added to the running offset.
     */
    protected final void pushFrame(int x, int y, int width, int height) {
        applyFrame(x, y, width, height, x, y);
    }

    /**
     * Stack entry layout is x, y, dx, dy, width, height. popFrame reads it back in reverse and
     * relies on the width and height of the enclosing frame sitting just below.
     */
    private final void applyFrame(int x, int y, int width, int height, int dx, int dy) {
        clipStack[stackTop++] = x;
        clipStack[stackTop++] = y;
        clipStack[stackTop++] = dx;
        clipStack[stackTop++] = dy;
        clipStack[stackTop++] = width;
        clipWidth = width;
        clipStack[stackTop++] = height;
        clipHeight = height;
        graphics.translate(x, y);
        graphics.setClip(0, 0, width, height);
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * Skips this frame's width and height, reads dy, dx, y and x, and then takes clipWidth and
     * clipHeight from the two entries below, which are the enclosing frame's size or the root 128
     * seeds. Example: after pushFrame(2,40,124,49) on a fresh stack, pop translates by (-2,-40)
     * and restores a 128 by 128 clip.
     */
    protected final void popFrame() {
        stackTop -= 2;
        int dy = clipStack[--stackTop];
        int dx = clipStack[--stackTop];
        int y = clipStack[--stackTop];
        int x = clipStack[--stackTop];
        int height = clipHeight = clipStack[stackTop - 1];
        int width = clipWidth = clipStack[stackTop - 2];
        graphics.translate(-x, -y);
        graphics.setClip(0, 0, width, height);
        offsetX -= dx;
        offsetY -= dy;
    }

    /**
     * Fills the current frame in its local coordinates, from (0,0) to its stored width and height.
     */
    protected final void fillClip(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
    }

    protected final int getClockValue() {
        return clock.getTime();
    }

    /**
     * Bits 8 to 15 of value, e.g. 0x1234 gives 0x12. getLowByte gives bits 0 to 7, 0x34.
     */
    protected static final int getMidByte(int value) {
        return (value & 0xFF00) >> 8;
    }

    protected static final int getLowByte(int value) {
        return value & 0xFF;
    }

    /**
     * Bitmap fonts handle their own anchors. For a system Font, MIDP drawString does not accept
     * VCENTER, so it becomes TOP and y moves up by half of getBaseline.
     */
    final void drawText(Object font, String text, int x, int y, int anchor) {
        if (font instanceof BitmapFont) {
            ((BitmapFont) font).drawString(graphics, text, x, y, anchor);
            return;
        }
        graphics.setFont((Font) font);
        if ((anchor & Graphics.VCENTER) != 0) {
            // XOR clears the VCENTER bit and OR sets TOP, since ^ binds tighter than |.
            anchor = anchor ^ Graphics.VCENTER | Graphics.TOP;
            y -= getBaseline(font) / 2;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Seeds the stack with the root frame size so popping the outermost pushed frame restores a
     * 128 by 128 clip.
     */
    private final void resetClip() {
        offsetX = 0;
        offsetY = 0;
        stackTop = 0;
        clipStack[stackTop++] = 128;
        clipWidth = 128;
        clipStack[stackTop++] = 128;
        clipHeight = 128;
    }

    /**
     * While the current sound is in state 0 it is stopped if its kind is now disabled. A
     * remembered looped music sound is started again with play(0) whenever music is allowed.
     */
    public final void updateMusic() {
        if (musicSound != null && musicSound.getState() == 0) {
            if (!canPlay(currentSound)) {
                musicSound.stop();
            }
        }
        if (loopSound != null && canPlay(currentSound)) {
            loopSound.play(0);
        }
    }

    /**
     * Keeps musicSound so updateMusic can still query it. It clears currentSound and loopSound so
     * updateMusic will not restart anything.
     */
    public final void stopMusic() {
        if (musicSound != null) {
            musicSound.stop();
            currentSound = -1;
            loopSound = null;
        }
    }

    /**
     * The permission check comes before stopMusic, so a disabled sound never cuts off what is
     * already playing. An empty slot still stops the current sound. Looped sounds play with count
     * 0 and others play once.
     */
    public final void playSound(int soundIndex) {
        if (!canPlay(soundIndex)) {
            return;
        }
        Sound sound = sounds[soundIndex];
        stopMusic();
        if (sound == null) {
            return;
        }
        currentSound = soundIndex;
        musicSound = sound;
        boolean looped = isLooped(soundIndex);
        if (loopSound != sound) {
            sound.play(looped ? 0 : 1);
        }
        // Only sounds flagged both music and looped are remembered for updateMusic to restart.
        if (isMusic(soundIndex) && looped) {
            loopSound = sound;
        } else {
            loopSound = null;
        }
    }

    /**
     * Reads the audio resource: a slot count, then per slot a present flag, a looped flag, and a
     * shared index. Index -1 is followed by a length and inline sound data, while any other index
     * reuses the Sound of an earlier slot. A flags byte comes last. If the resource is missing,
     * every slot stays null.
     */
    public final void loadSounds() {
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/audio");
            if (resourceAsStream == null) {
                return;
            }
            DataInputStream stream = new DataInputStream(resourceAsStream);
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                if (stream.readBoolean()) {
                    boolean looped = stream.readBoolean();
                    byte sharedIndex = stream.readByte();
                    if (sharedIndex == -1) {
                        int length = stream.readUnsignedShort();
                        byte[] data = new byte[length];
                        readInto(stream, data, 0, length);
                        sounds[i] = new Sound(data, 1);
                    } else {
                        // The shared index must name a slot already read in this loop, or this
                        // slot stays null.
                        sounds[i] = sounds[sharedIndex];
                    }
                    int flags = stream.readUnsignedByte();
                    // The looped flag is folded into bit 2 of the stored flags, beside the music
                    // bit from the file.
                    soundFlags[i] = (byte) (flags | (looped ? 2 : 0));
                }
            }
            stream.close();
        } catch (IOException e1) {
        }
    }

    /**
     * isEnabled(-1) is always true, so the decision rests on the music bit for music sounds and
     * the effects bit for everything else.
     */
    private final boolean canPlay(int soundIndex) {
        if (!isEnabled(-1)) {
            return false;
        }
        if (isMusic(soundIndex)) {
            return isEnabled(1);
        }
        return isEnabled(0);
    }

    private final boolean isMusic(int soundIndex) {
        if ((soundFlags[soundIndex] & 1) == 1) {
            return true;
        }
        return false;
    }

    private final boolean isLooped(int soundIndex) {
        if ((soundFlags[soundIndex] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * -1 means no requirement and always passes. Otherwise the bit is tested in soundMask, e.g.
     * mask 2 gives true for bit 1 and false for bit 0.
     */
    public final boolean isEnabled(int bit) {
        if (bit == -1) {
            return true;
        }
        if ((soundMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flips one switch, e.g. mask 3 with toggle(1) becomes 1.
     */
    public final void toggle(int bit) {
        soundMask ^= 1 << bit;
    }

    /**
     * Reads and writes the sound mask as one byte at offset and return the next offset, which
     * readBest and writeBest continue from in the save record.
     */
    public final int readSoundMask(byte[] bytes, int offset) {
        soundMask = bytes[offset++];
        return offset;
    }

    public final int writeSoundMask(byte[] bytes, int offset) {
        bytes[offset++] = soundMask;
        return offset;
    }

    /**
     * Defaults both music and effects on. loadSave runs right after and replaces the mask when a
     * record exists.
     */
    void enableSounds() {
        soundMask |= 2;
        soundMask |= 1;
    }

    /**
     * Short strings come straight from the cache. A long string is re-read from the resource on
     * each call because the result is not stored. An index with neither a cached value nor an
     * offset returns null.
     */
    final String getString(int index) {
        String value = strings[index];
        if (value == null && stringOffsets[index] != 0) {
            value = readString(index);
        }
        return value;
    }

    /**
     * Slots from 48 upward are filled only if the string table lists those ids. Otherwise this
     * returns null.
     */
    final String getFixedString(int index) {
        return strings[48 + index];
    }

    final void loadStringTable() {
        // The table resource path is "/" plus the locale code, e.g. "/en".
        stringsPath = new StringBuffer(String.valueOf('/')).append(getLocale()).toString();
        readStringTable();
    }

    // Short strings are kept in memory, long ones are read on demand by offset
    private final void readStringTable() {
        // Layout: an entry count, then for each entry its id, its offset in the file and its byte
        // length. Entries of 32 bytes or less are read now with readUTF. Longer ones keep only
        // their offset and are skipped by length, e.g. a 40-byte entry is left for readString.
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(stringsPath));
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int id = stream.readUnsignedShort();
                int offset = stream.readUnsignedShort();
                int length = stream.readUnsignedShort();
                if (length <= 32) {
                    strings[id] = stream.readUTF();
                } else {
                    stringOffsets[id] = offset;
                    stream.skipBytes(length);
                }
            }
            stream.close();
        } catch (IOException e1) {
        }
    }

    /**
     * Opens the resource again, skips to the stored offset and decodes one UTF string. An IO
     * failure gives null.
     */
    private final String readString(int index) {
        String value = null;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(stringsPath));
            stream.skipBytes(stringOffsets[index]);
            value = stream.readUTF();
            stream.close();
        } catch (IOException e1) {
        }
        return value;
    }

    /**
     * Values carry 8 fractional bits: toFixed(3) is 768 and fromFixed(768) is 3. The arithmetic
     * shift rounds down, so fromFixed(-1) is -1.
     */
    static final int toFixed(int value) {
        return value << 8;
    }

    static final int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Draws from the one shared Random and takes the remainder of its absolute value by bound.
     */
    static final int randomInt(int bound) {
        return abs(random.nextInt()) % bound;
    }

    static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int cos(int angle, int scale) {
        return sin(angle + 90, scale);
    }

    /**
     * Angle is in whole degrees. It is reduced to 0..359 and folded into the first quadrant by
     * symmetry, and the 16.16 table value is scaled. Example sin(30,20): table entry 15 is 32768,
     * and 32768*20>>16 gives 10. sin(210,20) uses the third case and gives -10.
     */
    static final int sin(int angle, int scale) {
        int normalized = angle % 360;
        long value = 0;
        if (normalized < 0) {
            normalized += 360;
        }
        switch (normalized / 90) {
            case 0:
                value = sinValue(normalized);
                break;
            case 1:
                value = sinValue(180 - normalized);
                break;
            case 2:
                value = -1 * sinValue(normalized - 180);
                break;
            case 3:
                value = -1 * sinValue(360 - normalized);
                break;
        }
        return (int) (value * scale >> 16);
    }

    /**
     * Halving the angle picks the table entry, so an odd angle uses the entry for the even angle
     * below it. Inputs 0..90 map to entries 0..45.
     */
    private static final int sinValue(int angle) {
        return sinTable[angle / 2];
    }

    /**
     * Divides two 8.8 values, e.g. divFixed(256,512) is 128, meaning 0.5. The long shift keeps a
     * from overflowing, and b equal to 0 throws ArithmeticException.
     */
    static final int divFixed(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    /**
     * Multiplies two 8.8 values through a long product, e.g. mulFixed(256,384) is 384, meaning 1.0
     * times 1.5.
     */
    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    /**
     * Adds delta and wraps into 0..359, e.g. (350,20) gives 10 and (10,-30) gives 340.
     */
    static final int wrapAngle(int angle, int delta) {
        int result;
        for (result = angle + delta; result < 0; result += 360) {
        }
        while (result >= 360) {
            result -= 360;
        }
        return result;
    }

    static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Compares squared distance with radius squared in long arithmetic so large 8.8 separations do
     * not overflow. A point exactly on the circle counts as inside.
     */
    static final boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        long r = radius;
        if (dx * dx + dy * dy <= r * r) {
            return true;
        }
        return false;
    }

    /**
     * Keeps only the low 8 bits of each char, one byte per character.
     */
    static final byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) (0xFF & text.charAt(i));
        }
        return bytes;
    }

    static final void showError(String title, String message) {
    }

    // Packs two ints into one long: high word and low word
    static long pack(int high, int low) {
        // Masking low stops a negative low word from filling the high word with sign bits, e.g.
        // pack(1,-1) is 0x00000001FFFFFFFF.
        return (long) high << 32 | low & 0xFFFFFFFFL;
    }

    /**
     * Builds a vector of the given length pointing along angle. y is negated because screen y
     * grows downward, so packVector(90,256) is (0,-256).
     */
    static long packVector(int angle, int length) {
        return pack(cos(angle, length), -sin(angle, length));
    }

    /**
     * The signed shift and the int cast give each word back with its sign, so the pack/unpack
     * round trip holds for negative values.
     */
    static int unpackHigh(long packed) {
        return (int) (packed >> 32);
    }

    static int unpackLow(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    /**
     * Each word is added or subtracted on its own with int wraparound and no carry between the
     * halves.
     */
    static long addPacked(long a, long b) {
        return pack(unpackHigh(a) + unpackHigh(b), unpackLow(a) + unpackLow(b));
    }

    static long subPacked(long a, long b) {
        return pack(unpackHigh(a) - unpackHigh(b), unpackLow(a) - unpackLow(b));
    }

    static long scalePacked(long a, int scale) {
        return pack(mulFixed(unpackHigh(a), scale), mulFixed(unpackLow(a), scale));
    }

    /**
     * Each component is divided with Java integer division, which truncates toward zero, e.g.
     * (-3,5)/2 gives (-1,2).
     */
    static long dividePacked(long a, int divisor) {
        return pack(unpackHigh(a) / divisor, unpackLow(a) / divisor);
    }

    static final boolean packedWithin(long a, long b, int radius) {
        return withinRadius(unpackHigh(a), unpackLow(a), unpackHigh(b), unpackLow(b), radius);
    }

    // Even-odd crossing test
    static final boolean pointInPolygon(int[] xs, int[] ys, int px, int py) {
        // Fewer than three vertices enclose nothing.
        int length = xs.length;
        if (length <= 2) {
            return false;
        }
        int crossings = 0;
        // Walks every edge from the previous vertex to the current one, starting with the closing
        // edge from the last vertex to the first.
        int prevX = xs[length - 1];
        int prevY = ys[length - 1];
        for (int k = 0; k < length; k++) {
            int curX = xs[k];
            int curY = ys[k];
            edge:
            {
                // Horizontal edges are ignored. An edge counts only if it lies partly to the right
                // of the point and its half-open y range [minY,maxY) holds py, so a vertex shared
                // by two edges is counted once.
                if (curY != prevY) {
                    int minX;
                    if (curX < prevX) {
                        if (px >= prevX) {
                            break edge;
                        }
                        minX = curX;
                    } else {
                        if (px >= curX) {
                            break edge;
                        }
                        minX = prevX;
                    }
                    int dx;
                    int dy;
                    if (curY < prevY) {
                        if (py < curY || py >= prevY) {
                            break edge;
                        }
                        if (px < minX) {
                            ++crossings;
                            break edge;
                        }
                        dx = px - curX;
                        dy = py - curY;
                    } else {
                        if (py < prevY || py >= curY) {
                            break edge;
                        }
                        if (px < minX) {
                            ++crossings;
                            break edge;
                        }
                        dx = px - prevX;
                        dy = py - prevY;
                    }
                    // Finds the x offset of the edge at height dy as an 8.8 ratio times the edge's
                    // x extent, and counts a crossing when the point lies left of it. Example with
                    // the bound square and point (0,0): only the right edge at x 5120 counts, so
                    // one crossing means inside.
                    if (dx < mulFixed(divFixed(dy, prevY - curY), prevX - curX)) {
                        ++crossings;
                    }
                }
            }
            prevX = curX;
            prevY = curY;
        }
        if ((crossings & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Fills target slots named by the records in the resource. An IO error stops reading, and
     * slots not yet reached keep their old contents.
     */
    final void loadSprites(Sprite[] target, String path) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            readSprites(target, stream);
            stream.close();
        } catch (IOException e1) {
        }
    }

    /**
     * Reads the whole resource into the shared 4000-byte buffer and decodes it from there. The
     * buffer is shared with readBytes, the sprite readers and the save code, so these must not
     * overlap.
     */
    final Image loadImage(String path) {
        int length = readResource(path);
        return createImageFromBytes(buffer, length);
    }

    final Image readImage(DataInputStream stream) throws IOException {
        return readImageBytes(stream, buffer);
    }

    /**
     * Copies the data out of the shared buffer so the result survives the buffer's next use.
     */
    final byte[] readBytes(String path) {
        int length = readResource(path);
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, 0, bytes, 0, length);
        return bytes;
    }

    /**
     * Reads exactly length bytes, or throws, and returns length so callers can advance their
     * offsets.
     */
    final int readInto(DataInputStream stream, byte[] bytes, int offset, int length) throws IOException {
        stream.readFully(bytes, offset, length);
        return length;
    }

    private final int readResource(String path) {
        int count = 0;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            count = stream.read(buffer);
            stream.close();
        } catch (IOException e1) {
        }
        return count;
    }

    /**
     * A sprite file holds a pool of images and pixel grids first, then sprite records that refer
     * to the pool by index.
     */
    private final void readSprites(Sprite[] target, DataInputStream stream) throws IOException {
        Object[] objects = readObjects(stream);
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            readSprite(target, stream, objects);
        }
    }

    private Object[] readObjects(DataInputStream stream) throws IOException {
        Object[] objects = new Object[stream.readUnsignedByte()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = readValue(stream, buffer);
        }
        return objects;
    }

    /**
     * Type 0 is an encoded image read through the given buffer. Any other type is a raw 4444 pixel
     * grid.
     */
    private final Object readValue(DataInputStream stream, byte[] bytes) throws IOException {
        if (stream.readUnsignedByte() == 0) {
            return readImageBytes(stream, bytes);
        }
        return readShortGrid(stream);
    }

    private final Image readImageBytes(DataInputStream stream, byte[] bytes) throws IOException {
        int length = stream.readUnsignedShort();
        readInto(stream, bytes, 0, length);
        return createImageFromBytes(bytes, length);
    }

    // Pixel grid followed by its width and height in the last two slots
    private final short[] readShortGrid(DataInputStream stream) throws IOException {
        // For a 3 by 2 grid, eight shorts are allocated: pixels in slots 0 to 5, width in 6 and
        // height in 7. drawImage and the tint functions read these trailing two slots.
        short width = (short) stream.readUnsignedShort();
        short height = (short) stream.readUnsignedShort();
        short[] grid = new short[width * height + 2];
        int i;
        for (i = 0; i < width * height; i++) {
            grid[i] = stream.readShort();
        }
        grid[i++] = width;
        grid[i++] = height;
        return grid;
    }

    /**
     * Record fields, in order: slot index, frame count, frame delay, signed x and y offsets, cell
     * size, one ignored byte, a pool index, and a frame table whose length 0 means no table.
     */
    private final void readSprite(Sprite[] target, DataInputStream stream, Object[] objects) throws IOException {
        int index = stream.readUnsignedByte();
        int frameCount = stream.readUnsignedByte();
        int frameDelay = stream.readUnsignedByte();
        byte offsetX = stream.readByte();
        byte offsetY = stream.readByte();
        int cellWidth = stream.readUnsignedByte();
        int cellHeight = stream.readUnsignedByte();
        stream.readUnsignedByte();
        Object image = objects[stream.readUnsignedByte()];
        int length = stream.readUnsignedShort();
        byte[] frameTable;
        if (length == 0) {
            frameTable = null;
        } else {
            frameTable = new byte[length];
            readInto(stream, frameTable, 0, frameTable.length);
        }
        target[index] = new Sprite(image, offsetX, offsetY, cellWidth, cellHeight,
                frameCount, frameDelay, frameTable);
    }

    /**
     * Slots 0 to 2 hold system fonts built from packed style codes. Slot 3 gets the bitmap font
     * "/font1", since the loop runs once. loadLayout later fills slots 4 and 5.
     */
    protected final void loadFonts() {
        fonts[0] = createFont(8);
        fonts[1] = createFont(9);
        fonts[2] = createFont(17);
        for (int i = 0; i < 1; i++) {
            fonts[3 + i] = loadBitmapFont(new StringBuffer("/font").append(1 + i).toString());
        }
    }

    final void setFontAt(int index, Object font) {
        fonts[index] = font;
    }

    Font createFont(int style) {
        // Unpacks a code into MIDP Font face (0x60 bits), style (low 3 bits) and size (0x18 bits).
        // Example: 9 gives face 0, style 1 and size 8, a small bold system font, and 17 gives a
        // large bold one.
        return Font.getFont(style & 0x60, style & 7, style & 0x18);
    }

    final void drawFontText(int index, String text, int x, int y, int anchor) {
        // The index wraps at 6, the size of fonts, and an empty slot falls back to slot 1 in
        // getFont.
        drawText(getFont(index % 6), text, x, y, anchor);
    }

    final BitmapFont loadBitmapFont(String path) {
        BitmapFont font = null;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            font = readBitmapFont(stream);
            stream.close();
        } catch (IOException e1) {
        }
        return font;
    }

    /**
     * Font layout: cell width and height, ascent, descent, advance, an upper-case flag, the glyph
     * order string, one byte per glyph, and the glyph image. An optional shadow follows: an offset
     * byte, one byte per glyph and a second image.
     */
    private final BitmapFont readBitmapFont(DataInputStream stream) throws IOException {
        int cellWidth = stream.readUnsignedByte();
        int cellHeight = stream.readUnsignedByte();
        int ascent = stream.readUnsignedByte();
        int descent = stream.readUnsignedByte();
        int advance = stream.readUnsignedByte();
        boolean upperCase = stream.readBoolean();
        String glyphIndex = stream.readUTF();
        byte[] glyphIndexBytes = new byte[glyphIndex.length()];
        readInto(stream, glyphIndexBytes, 0, glyphIndexBytes.length);
        Image glyphImage = readImage(stream);
        if (stream.readBoolean()) {
            byte shadowOffset = stream.readByte();
            byte[] shadowIndex = new byte[glyphIndex.length()];
            readInto(stream, shadowIndex, 0, shadowIndex.length);
            Image shadowImage = readImage(stream);
            return new BitmapFont(glyphImage, shadowImage, cellWidth, cellHeight, ascent,
                    descent, advance, upperCase, shadowOffset, glyphIndex, glyphIndexBytes, shadowIndex);
        }
        return new BitmapFont(glyphImage, null, cellWidth, cellHeight, ascent,
                descent, advance, upperCase, 0, glyphIndex, glyphIndexBytes, null);
    }

    /**
     * Stores the start index of each line in starts and returns the line count, so starts must
     * have room for every line. Each line after the first begins one character past the previous
     * break. On the first line of each lineStep group, lineBreak is called again past any '|' at
     * the start of the text.
     */
    static final int wrapLines(char[] chars, int length, int width, short[] starts, Object font, int lineStep) {
        int count = 0;
        int next;
        for (int start = 0; start < length; start = next + 1) {
            starts[count++] = (short) start;
            next = lineBreak(chars, length, start, width, font);
            if (count % lineStep == 1) {
                for (; next == start && chars[start] == '|'; start++, next = lineBreak(chars, length, start, width, font)) {
                }
            }
        }
        return count;
    }

    /**
     * Break rules: '|' forces a break at once. '_' marks a hyphen point and counts only if a dash
     * would fit. A space or '-' is a break point unless ':', '?' or '!' follows, so such marks
     * stay with their word. A leading section sign is not measured. Example with 6-pixel cells and
     * width 20: "ab cd" breaks at the space, index 2.
     */
    static final int lineBreak(char[] chars, int length, int from, int width, Object font) {
        int breakAt = -1;
        int used = 0;
        int dashWidth = charWidth('-', font);
        for (int k = from; k < length; k++) {
            char c = chars[k];
            if (k > from || c != '\u00a7') {
                if (c == '|') {
                    return k;
                }
                if (c == '_') {
                    if (used + dashWidth <= width) {
                        breakAt = k;
                    }
                } else {
                    if (c == ' ' || c == '-') {
                        if (k < length - 1) {
                            char next = chars[k + 1];
                            if (next != ':' && next != '?' && next != '!') {
                                breakAt = k;
                            }
                        } else {
                            breakAt = k;
                        }
                    }
                    used += charWidth(c, font);
                }
                // Once the width is reached the line ends at the last break point, or, if none was
                // found on this line, one character back but never before from.
                if (used >= width) {
                    if (breakAt < from) {
                        return max(k - 1, from);
                    }
                    return breakAt;
                }
            }
        }
        return chars.length;
    }

    /**
     * Bitmap fonts are monospaced, so every char takes the cell width.
     */
    private static final int charWidth(char c, Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont) font).getCellWidth();
        }
        return ((Font) font).charWidth(c);
    }

    static final int measureText(String text, Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont) font).measureString(text);
        }
        return ((Font) font).stringWidth(text);
    }

    /**
     * An empty slot falls back to slot 1, so callers always get a font once loadFonts has run.
     */
    static final Object getFont(int index) {
        Object font = fonts[index];
        if (font == null) {
            font = fonts[1];
        }
        return font;
    }

    static final int getBaseline(Object font) {
        if (font instanceof BitmapFont) {
            return ((BitmapFont) font).getLineHeight();
        }
        // For a system font this is the mean of baseline and height plus one, e.g. baseline 10 and
        // height 13 give 12.
        return (((Font) font).getBaselinePosition() + ((Font) font).getHeight()) / 2 + 1;
    }

    final int getDirection() {
        // Only one direction is reported, with priority up, down, left, right. The codes 1, 4, 8
        // and 2 are what moveSelection, cycleMenu and cyclePlayerCount test.
        if (isActionHeld(Canvas.UP)) {
            return 1;
        }
        if (isActionHeld(Canvas.DOWN)) {
            return 4;
        }
        if (isActionHeld(Canvas.LEFT)) {
            return 8;
        }
        if (isActionHeld(Canvas.RIGHT)) {
            return 2;
        }
        return 0;
    }

    /**
     * Non-negative key codes are kept in pressedKeys and negative codes, such as soft keys, in
     * pressedNegKeys by absolute value. Both only hold codes from -63 to 63.
     */
    final boolean isKeyPressed(int key) {
        if (key >= 0) {
            if ((pressedKeys & 1L << key) > 0L) {
                return true;
            }
            return false;
        }
        if ((pressedNegKeys & 1L << -key) > 0L) {
            return true;
        }
        return false;
    }

    final boolean isActionHeld(int action) {
        if ((heldActions & 1L << action) > 0L) {
            return true;
        }
        return false;
    }

    final void clearHeld() {
        heldActions = 0;
    }

    final void clearPressed() {
        pressedKeys = 0;
        pressedNegKeys = 0;
    }

    final int getLastKey() {
        return lastKey;
    }

    final long getLastKeyTime() {
        return lastKeyTime;
    }

    /**
     * Held bits are removed only for keys released since the last update, so a key pressed and
     * released between two ticks is still seen as held for one update.
     */
    final void clearInput() {
        heldActions &= ~releasedActions;
        releasedActions = 0;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        pressedNegKeys &= ~releasedNegKeys;
        releasedNegKeys = 0;
    }

    /**
     * Up moves the index back and down moves it forward, wrapping or clamping at the ends.
     * clearHeld makes one key press move only one step, e.g. index 0 with up, count 4 and wrap
     * gives 3.
     */
    final int moveSelection(int index, int count, boolean wrap) {
        switch (getDirection()) {
            case 1:
                if (--index < 0) {
                    index = wrap ? count - 1 : 0;
                }
                clearHeld();
                break;
            case 4:
                ++index;
                if (index > count - 1) {
                    index = wrap ? 0 : count - 1;
                }
                clearHeld();
                break;
        }
        return index;
    }

    final synchronized void onKeyPressed(int key) {
        // Before loading finishes, keys only drive the language menu, and once the splash shows
        // they are ignored. Soft keys -6 and -7 also confirm a language.
        if (!isRunning()) {
            if (!isLoaded()) {
                int gameAction = config.getGameAction(key);
                if (gameAction == Canvas.DOWN) {
                    nextLanguage();
                } else if (gameAction == Canvas.UP) {
                    prevLanguage();
                } else if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT || key == -6 || key == -7) {
                    confirmLanguage();
                }
            }
            return;
        }
        lastKey = key;
        lastKeyTime = GameController.getTime();
        // Codes outside -63..63 are not recorded in the masks but still pass through the rest of
        // the handling.
        if (key >= 0 && key <= 63) {
            pressedKeys |= 1L << key;
        } else if (key < 0 && key >= -63) {
            pressedNegKeys |= 1L << -key;
        }
        // The handling order matters: soft keys end processing, digits then feed the code buffer,
        // menu navigation can consume the key, then the controller gets the game action. Any key
        // left over activates item 15.
        if (handleSoftKey(key)) {
            return;
        }
        int gameAction = config.getGameAction(key);
        if (gameAction != 0) {
            heldActions |= 1 << gameAction;
        }
        handleDigit(key);
        if (navigateMenu(key)) {
            return;
        }
        if (gameAction != 0 && GameController.handleKey(gameAction)) {
            return;
        }
        GameController.activateItem(15);
    }

    final synchronized void onKeyReleased(int key) {
        if (!isRunning()) {
            return;
        }
        // Releases go into separate masks and clear the held bits only at the next clearInput,
        // after the update has seen them.
        lastKey = 0;
        if (key >= 0 && key <= 63) {
            releasedKeys |= 1L << key;
        } else if (key < 0 && key >= -63) {
            releasedNegKeys |= 1L << -key;
        }
        int gameAction = config.getGameAction(key);
        if (gameAction != 0) {
            releasedActions |= 1L << gameAction;
        }
    }

    /**
     * Runs only when the controller has queue entries. Up or down moves the selection with
     * wraparound, and fire activates the current entry. Either one consumes the key.
     */
    private final boolean navigateMenu(int key) {
        if (GameController.getQueueSize() == 0) {
            return false;
        }
        int before = GameController.getSelection();
        int after = moveSelection(GameController.getSelection(), GameController.getQueueSize(), true);
        if (after != before) {
            GameController.setSelection(after);
            return true;
        }
        if (isActionHeld(Canvas.FIRE)) {
            GameController.activateSelection();
            return true;
        }
        return false;
    }

    // Digits are collected as hex nibbles, '#' submits the code
    final void handleDigit(int key) {
        if (key == Canvas.KEY_POUND) {
            selectCode(keyBuffer);
            keyBuffer = 0;
        } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Each digit shifts in as four bits and only the last four digits are kept, e.g. keys
            // 1 then 2 give 0x12. '#' passes the value to selectCode and clears it.
            keyBuffer <<= 4;
            keyBuffer |= key - Canvas.KEY_NUM0;
            keyBuffer &= 0xFFFF;
        }
    }

    /**
     * Record 1 holds the sound mask byte followed by the best score as four big-endian bytes. An
     * empty store keeps the defaults, and any other failure calls the empty onLoadError hook.
     */
    final void loadSave() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                return;
            }
            store.getRecord(1, buffer, 0);
            int offset = readSoundMask(buffer, 0);
            readBest(buffer, offset);
        } catch (Exception e1) {
            onLoadError();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Writes the same layout as loadSave into the shared buffer. It adds the record when the store
     * is empty and overwrites record 1 otherwise. Failures are ignored.
     */
    final void saveData() {
        try {
            int offset = writeSoundMask(buffer, 0);
            int length = writeBest(buffer, offset);
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, length);
            } else {
                store.setRecord(1, buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    /**
     * Tables are row-major, so the row count is values divided by columns and a cell is at
     * columns*row+col.
     */
    static final int tableRowCount(int index) {
        return tables[index].length / tableWidths[index];
    }

    static final int tableValue(int index, int row, int col) {
        return tables[index][tableWidths[index] * row + col];
    }

    // Each table: column count, byte width per column, row count, then big-endian values
    final void loadTables() {
        // The whole file passes through readBytes and so is bounded by the 4000-byte buffer.
        byte[] bytes = readBytes("/tables");
        int offset = 0;
        byte tableCount = bytes[offset++];
        tables = new int[tableCount][];
        tableWidths = new int[tableCount];
        for (int t = 0; t < tableCount; t++) {
            byte width = bytes[offset++];
            byte[] widths = new byte[width];
            for (int c = 0; c < width; c++) {
                widths[c] = bytes[offset++];
            }
            byte rows = bytes[offset++];
            int[] values = new int[rows * width];
            int n = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < width; c++) {
                    int value = 0;
                    // Values are big-endian and signed: the first byte keeps its sign and later
                    // bytes are masked to unsigned. Example: two-byte 0x01 0x2C gives 300, and
                    // 0xFF 0x10 gives -240.
                    for (int b = 0; b < widths[c]; b++) {
                        int shifted = value << 8;
                        int next = bytes[offset++];
                        if (b > 0) {
                            next &= 0xFF;
                        }
                        value = shifted | next;
                    }
                    values[n++] = value;
                }
            }
            tables[t] = values;
            tableWidths[t] = width;
        }
    }

    final Entity getEntityHead() {
        return entityHead;
    }

    /**
     * Updates entities from the head in layer order. A true stopRequested ends the pass after the
     * current entity.
     */
    final void updateEntities() {
        stopRequested = false;
        for (Entity entity = entityHead; entity != null; entity = entity.getNext()) {
            entity.update();
            if (stopRequested) {
                return;
            }
        }
    }

    /**
     * Ends only because each remove() takes the head out of the list. Otherwise the loop would
     * never stop.
     */
    final void destroyEntities() {
        while (entityHead != null) {
            entityHead.remove();
        }
    }

    /**
     * Hooks run in a fixed order: entityAdded, then the sorted insert from the head, then the
     * entity's own onAdded.
     */
    final void addEntity(Entity entity) {
        entityAdded(entity);
        linkEntity(entity, null, entityHead);
        entity.onAdded();
    }

    final void removeEntity(Entity entity) {
        entityRemoved(entity);
        unlinkEntity(entity);
        entity.onRemoved();
    }

    // Inserts the entity into the list sorted by layer
    final void linkEntity(Entity entity, Entity before, Entity head) {
        // The forward pass skips lower layers and the backward pass steps back past higher ones,
        // which matters only when a starting neighbour is given. The entity goes in before the
        // first entity of equal or higher layer, e.g. layers 1,2,3 plus a new 2 give 1,new,2,3.
        int order = entity.getLayer();
        for (; head != null && head.getLayer() < order; head = head.getNext()) {
            before = head;
        }
        for (; before != null && before.getLayer() > order; before = before.getPrevious()) {
            head = before;
        }
        Entity.link(before, entity);
        Entity.link(entity, head);
        if (before == null) {
            entityHead = entity;
        }
    }

    final void unlinkEntity(Entity entity) {
        // The head moves on first, then the neighbours are joined, so the list stays reachable
        // when the head itself is removed.
        if (entity == entityHead) {
            entityHead = entity.getNext();
        }
        Entity.link(entity.getPrevious(), entity.getNext());
    }

    public final void entityAdded(Entity entity) {
    }

    public final void entityRemoved(Entity entity) {
    }

    public final void entityMoved(Entity entity, long position) {
    }

    static final void drawImage(Graphics graphics, Object image, int x, int y, int anchor, int transform) {
        // The low two bits give quarter turns of 90 degrees. Bits 4 and 8 shift up to 0x2000 and
        // 0x4000, the DirectGraphics horizontal and vertical flip flags. Example: transform 5
        // gives 90 | 0x2000.
        int rotation = (transform & 3) * 90 | (transform & 0xC) << 11;
        if (image instanceof short[]) {
            short[] pixels = (short[]) image;
            short width = pixels[pixels.length - 2];
            short height = pixels[pixels.length - 1];
            // drawPixels takes a top-left corner, so the anchor is applied by hand from the grid's
            // stored width and height. The 4444 type means 16-bit ARGB with four bits per channel.
            if (anchor != 0) {
                if ((anchor & Graphics.RIGHT) > 0) {
                    x -= width;
                } else if ((anchor & Graphics.HCENTER) > 0) {
                    x -= width / 2;
                }
                if ((anchor & Graphics.BOTTOM) > 0) {
                    y -= height;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    y -= height / 2;
                }
            }
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width, x, y, width, height, rotation, 4444);
            return;
        }
        Image img = (Image) image;
        // Without rotation or flip the plain MIDP drawImage is used. Otherwise DirectGraphics
        // draws it transformed.
        if (rotation == 0) {
            graphics.drawImage(img, x, y, anchor);
        } else {
            DirectUtils.getDirectGraphics(graphics).drawImage(img, x, y, anchor, rotation);
        }
    }

    static final Image createImageFromBytes(byte[] bytes, int length) {
        return DirectUtils.createImage(bytes, 0, length);
    }

    static final void drawTile(Graphics graphics, int x, int y, int tileWidth, int tileHeight, Object image, int index, int transform) {
        // Draws one cell of a tile sheet by clipping to the cell's rectangle, intersected with the
        // current clip, and drawing the whole sheet shifted so the cell lands at (x,y). The
        // caller's clip is restored afterwards. Example: a 64-wide sheet with 16-pixel tiles has 4
        // columns, so index 6 is at source (32,16).
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int imageWidth = Sprite.getImageWidth(image);
        int imageHeight = Sprite.getImageHeight(image);
        int columns = imageWidth / tileWidth;
        int srcX = index % columns * tileWidth;
        int srcY = index / columns * tileHeight;
        int clipLeft = max(x, clipX);
        int clipTop = max(y, clipY);
        graphics.setClip(clipLeft, clipTop, min(x + tileWidth, clipX + clipWidth) - clipLeft,
                min(y + tileHeight, clipY + clipHeight) - clipTop);
        int swap = 0;
        // Finds where the cell lies after the sheet is turned. swap marks the quarter turns, where
        // the sheet's width and height trade places for the flip cases below.
        switch (transform & 3) {
            case 1:
                int tmp = srcY;
                srcY = imageWidth - srcX - tileWidth;
                srcX = tmp;
                swap = 1;
                break;
            case 2:
                srcX = imageWidth - srcX - tileWidth;
                srcY = imageHeight - srcY - tileHeight;
                break;
            case 3:
                tmp = imageHeight - srcY - tileHeight;
                srcY = srcX;
                srcX = tmp;
                swap = 1;
                break;
        }
        int drawX;
        int drawY;
        // The flip bits mirror the cell's offset across the turned sheet, so the drawn sheet lines
        // up under the clipped cell.
        switch (transform & 0xC) {
            case 4:
                drawX = x - (swap != 0 ? imageHeight - (srcX + tileHeight) : imageWidth - (srcX + tileWidth));
                drawY = y - srcY;
                break;
            case 8:
                drawX = x - srcX;
                drawY = y - (swap != 0 ? imageWidth - (srcY + tileWidth) : imageHeight - (srcY + tileHeight));
                break;
            case 12:
                drawX = x - (swap != 0 ? imageHeight - (srcX + tileHeight) : imageWidth - (srcX + tileWidth));
                drawY = y - (swap != 0 ? imageWidth - (srcY + tileWidth) : imageHeight - (srcY + tileHeight));
                break;
            default:
                drawX = x - srcX;
                drawY = y - srcY;
                break;
        }
        drawImage(graphics, image, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Quarter sine wave in 2-degree steps, 16.16 fixed point
    private static final int[] sinTable;
    private static Random random;
    /**
     * Scratch space for resource reads and the save record, shared by every loader in the class.
     */
    protected final byte[] buffer = new byte[4000];
    private static Object[] fonts;
    private int keyBuffer;
    /**
     * Bitmasks indexed by MIDP game action code: held keys and keys released since the last
     * update.
     */
    private long heldActions;
    private long releasedActions;
    private long pressedKeys;
    private long releasedKeys;
    private long pressedNegKeys;
    private long releasedNegKeys;
    private int lastKey;
    private long lastKeyTime;
    private static int[][] tables;
    private static int[] tableWidths;
    /**
     * Head of the doubly linked entity list, kept in rising layer order by linkEntity.
     */
    private Entity entityHead;
    private boolean stopRequested;
    protected Clock clock = new Clock();
    private Timer timer;

    public final void initTimer() {
        timer = new Timer();
    }

    public final void startTimer() {
        // Every call schedules a new task first after 75 ms and then every 75 ms, and the previous
        // reference is lost. So pauseTimer or stopTimer must run before starting again, or two
        // tasks would tick.
        gameTask = new GameTimerTask(this);
        timer.schedule(gameTask, 75, 75);
    }

    public final void pauseTimer() {
        if (gameTask != null) {
            gameTask.cancel();
            gameTask = null;
        }
    }

    public final void stopTimer() {
        if (gameTask != null) {
            gameTask.cancel();
            gameTask = null;
        }
    }

    public final void idleLoop() {
    }

    /**
     * Resets the clip to the whole canvas before the controller draws the current state.
     */
    public final void drawGame(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        GameController.draw(graphics);
    }

    public final void updateGame() {
        // Controller update and input clearing share the instance lock with paint and the key
        // handlers, so neither sees half an update. The repaint request is made outside the lock.
        synchronized (this) {
            GameController.updateClock();
            GameController.updateState();
            clearInput();
        }
        config.requestRepaint();
    }

    public final void prepare() {
    }

    public final boolean handleSoftKey(int key) {
        // Soft key -6 maps to slot 0, -7 to slot 1 and code 0 to slot 3. Returning true stops
        // onKeyPressed from treating the key any further.
        if (key == -6) {
            GameController.activateSlot(0);
        } else if (key == -7) {
            GameController.activateSlot(1);
        } else if (key == 0) {
            GameController.activateSlot(3);
        } else {
            return false;
        }
        return true;
    }

    public final void onPause() {
    }

    public final void afterTick() {
    }

    public final String getLocale() {
        return locale;
    }

    public final void chooseLanguage() {
        // Uses the device locale when it matches a supported code. Otherwise it shows the menu and
        // blocks the loader until confirmLanguage sets locale. The loop guards against a wakeup
        // before locale is set.
        countLanguages();
        locale = detectLocale();
        if (locale == null) {
            config.requestRepaint();
            synchronized (localeLock) {
                do {
                    try {
                        localeLock.wait();
                    } catch (InterruptedException e1) {
                    }
                } while (locale == null);
            }
        }
    }

    public final void drawLanguageMenu(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        Font font = Font.getFont(0, 0, 0);
        int lineHeight = font.getHeight() + 2;
        graphics.setFont(font);
        int start = 0;
        // The list is centred vertically, e.g. five languages with 14-pixel rows start 35 pixels
        // above the middle. The selected row is drawn in inverted colours.
        int y = height / 2 - languageCount * lineHeight / 2;
        for (int i = 0; i < languageCount; i++) {
            if (selectedLang == i) {
                graphics.setColor(0x999999);
                graphics.fillRect(0, y, width, lineHeight);
                graphics.setColor(0);
            } else {
                graphics.setColor(0x999999);
            }
            // Character 44 is the comma. The last name has no comma after it and ends at the
            // string's length.
            int comma = "English,Deutch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf(44, start);
            if (comma == -1) {
                comma = "English,Deutch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
            }
            graphics.drawSubstring("English,Deutch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, comma - start, width / 2,
                    y + 1, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
            start = comma + 1;
        }
    }

    /**
     * Moves the highlight and wraps at both ends, then repaints the menu.
     */
    public final void nextLanguage() {
        selectedLang++;
        if (selectedLang >= languageCount) {
            selectedLang = 0;
        }
        config.requestRepaint();
    }

    public final void prevLanguage() {
        selectedLang--;
        if (selectedLang < 0) {
            selectedLang = languageCount - 1;
        }
        config.requestRepaint();
    }

    public final void confirmLanguage() {
        // Walks the comma-separated codes and counts selectedLang down to zero, so selectedLang
        // ends at 0. Example: selectedLang 2 gives "es". The names list and the code list must
        // keep the same order and count.
        int start = 0;
        while (true) {
            int comma = "en,de,es,fr,it".indexOf(44, start);
            if (comma == -1) {
                comma = "en,de,es,fr,it".length();
            }
            if (selectedLang == 0) {
                locale = "en,de,es,fr,it".substring(start, comma);
                synchronized (localeLock) {
                    localeLock.notifyAll();
                }
                return;
            }
            selectedLang--;
            start = comma + 1;
        }
    }

    private String detectLocale() {
        // Drops any region part after '-' or '_', e.g. "de-DE" becomes "de". The result is
        // accepted when it occurs in the code list.
        String property = System.getProperty("microedition.locale");
        if (property != null && !property.equals("")) {
            int dash = property.indexOf(45);
            if (dash == -1) {
                dash = property.indexOf(95);
            }
            if (dash != -1) {
                property = property.substring(0, dash);
            }
            if (!property.equals("") && "en,de,es,fr,it".indexOf(property) != -1) {
                return property;
            }
        }
        return null;
    }

    private void countLanguages() {
        // The language count is the number of commas plus one, 5 for the code list.
        languageCount = 1;
        for (int comma = "en,de,es,fr,it".indexOf(44, 0); comma != -1; comma = "en,de,es,fr,it"
                .indexOf(44, comma + 1)) {
            languageCount++;
        }
    }

    public final void onLoadComplete() {
    }

    public final void onDestroy() {
    }

    public final void pump() {
    }

    final boolean isNewBest() {
        return newBest;
    }

    final int getDashSpeed() {
        // Mode 2 uses 4, the other modes 6.
        switch (mode) {
            case 2:
                return 4;
        }
        return 6;
    }

    final int getMaxCount() {
        // Mode 0 has no limit, mode 2 allows 10 and any other mode 4. triggerOver compares handler
        // counts against this.
        switch (mode) {
            case 0:
                return Integer.MAX_VALUE;
            case 2:
                return 10;
        }
        return 4;
    }

    final int getBonus() {
        switch (mode) {
            case 2:
                return 10;
        }
        return 0;
    }

    /**
     * Only mode 2 turns collisions off. beginFrame then also draws the boundary path.
     */
    final boolean allowsCollision() {
        switch (mode) {
            case 2:
                return false;
        }
        return true;
    }

    final Cursor getBall() {
        return ball;
    }

    final int getMode() {
        return mode;
    }

    final void setMode(int mode) {
        this.mode = mode;
    }

    final int getBudget() {
        return budget;
    }

    final int getRemainingBudget() {
        // Budget minus clock ticks since the round began, never below zero. Example: budget 16000,
        // baseTick 1000 and clock 5000 give 12000.
        return max(0, budget - (getClockValue() - baseTick));
    }

    final int getRoundCount() {
        return roundCount;
    }

    final int getLives() {
        return lives;
    }

    final int getScore() {
        return score;
    }

    final int getBestScore() {
        return bestScore;
    }

    final int getCenterX() {
        return unpackHigh(centerPos);
    }

    final int getCenterY() {
        return unpackLow(centerPos);
    }

    final int getHandlerCount() {
        return handlerCount;
    }

    final Handler getHandler(int index) {
        return handlers[index];
    }

    final void addHandler(Handler handler) {
        // Appends at handlerCount into the three-slot handlers array.
        handlers[handlerCount] = handler;
        handlerCount++;
    }

    public final void prepareGame() {
    }

    /**
     * Returns to the title: clears the clock, entities, handlers and ball, reloads the title
     * image, and sets mode -1 so tickMode does nothing.
     */
    final void reset() {
        clock.reset();
        destroyEntities();
        handlerCount = 0;
        targetsLeft = 0;
        ball = null;
        loadTitle();
        mode = -1;
    }

    final void restart() {
        playSound(2);
        reset();
    }

    final void resetStage() {
        destroyEntities();
        startRound();
        redrawNeeded = true;
    }

    final void resetEntities() {
        destroyEntities();
    }

    final void enterDeath() {
        playSound(7);
    }

    final void enterBonus() {
        playSound(14);
        resetEntities();
    }

    final void stopTimers() {
        clock.pause();
    }

    final void resumeTimers() {
        clock.resume();
    }

    final void enterIntro() {
        playSound(2);
    }

    /**
     * Sets up one game with a handler for key 5: budget 16000, three lives and mode 0. startRound
     * takes 600 off at once, so the first round runs with 15400.
     */
    final void startGame() {
        Handler.create(this, 0, Canvas.KEY_NUM5, false);
        budget = 16000;
        roundCount = 0;
        lives = 3;
        redrawNeeded = true;
        score = 0;
        newBest = false;
        mode = 0;
        playSound(11);
        playSound(2);
        updateCenter();
        startRound();
    }

    final void startMatch() {
        resetHandlers();
        roundCount = 0;
        updateCenter();
    }

    final void restartMatch() {
        playSound(2);
        startMatch();
    }

    final void spawnHandler(int kind) {
        redrawNeeded = true;
        Handler.create(this, handlerCount, kind, false);
        updateCenter();
    }

    final void spawnCpuHandler() {
        redrawNeeded = true;
        Handler.create(this, handlerCount, 0, true);
        updateCenter();
    }

    /**
     * Every handler advances to the next round before the mode's own setup runs.
     */
    final void startRound() {
        redrawNeeded = true;
        updateHandlers();
        switch (mode) {
            case 0:
                startRound0();
                break;
            case 1:
                playSound(6);
                startRound1();
                break;
            case 2:
                playSound(6);
                startRound2();
                break;
        }
    }

    private final void resetHandlers() {
        for (int i = handlerCount - 1; i >= 0; i--) {
            handlers[i].resetState();
        }
    }

    private final void updateHandlers() {
        for (int i = handlerCount - 1; i >= 0; i--) {
            handlers[i].nextRound();
        }
    }

    private final void startRound0() {
        // A mode 0 round resets the budget window, spawns one target and shrinks the budget by 600
        // down to a floor of 3500. Example: after 20 rounds the budget is 4000, and the next round
        // gives 3400, raised to 3500.
        roundCount++;
        baseTick = getClockValue();
        enterSpawn();
        budget -= 600;
        if (budget < 3500) {
            budget = 3500;
        }
    }

    private final void startRound1() {
        roundCount++;
    }

    private final void startRound2() {
        roundCount++;
        ball = Cursor.create(this);
    }

    private final void applyFailure() {
        playSound(4);
        GameController.activateItem(16);
    }

    final int updateScore() {
        // Score is rounds started minus targets still uncaught. Beating the best score also sets
        // newBest for the stats screen.
        score = roundCount - targetsLeft;
        if (score > bestScore) {
            newBest = true;
            bestScore = score;
        }
        return score;
    }

    final boolean allHandlersActive() {
        for (int i = 0; i < handlerCount; i++) {
            if (!handlers[i].active) {
                return false;
            }
        }
        return true;
    }

    final void advanceEntity() {
        // Respawns only the first inactive handler in this call and re-centres the camera on it.
        for (int i = 0; i < handlerCount; i++) {
            Entity entity = handlers[i];
            if (!entity.active) {
                entity.respawn();
                addEntity(entity);
                updateCenter();
                return;
            }
        }
    }

    final void updateAll() {
        // The order is clock, entities, camera, then mode rules, so the rules see this tick's
        // positions.
        clock.tick();
        updateEntities();
        updateCenter();
        tickMode();
    }

    private final void tickMode() {
        switch (mode) {
            case 0:
                tickMode0();
                break;
            case 1:
                tickMode1();
                break;
            case 2:
                tickMode2();
                break;
        }
    }

    private final void tickMode0() {
        // When the budget runs out, a life is lost. With no lives left the failure item fires,
        // otherwise a new round starts with a fresh budget window.
        if (getRemainingBudget() == 0) {
            decreaseLives();
            if (lives == 0) {
                applyFailure();
            } else {
                startRound();
            }
        }
    }

    private final void tickMode1() {
        triggerOver();
    }

    private final void tickMode2() {
        triggerZero();
    }

    public final int readBest(byte[] bytes, int offset) {
        // Big-endian, with each shifted byte masked so sign extension from negative bytes does not
        // leak into the higher bytes.
        bestScore = bytes[offset++] << 24 & 0xFF000000 | bytes[offset++] << 16 & 0xFF0000
                | bytes[offset++] << 8 & 0xFF00 | bytes[offset++] & 0xFF;
        return offset;
    }

    public final int writeBest(byte[] bytes, int offset) {
        return writeInt(bytes, offset, bestScore);
    }

    private final int writeInt(byte[] bytes, int offset, int value) {
        // Writes big-endian and returns the next offset, e.g. 300 becomes 00 00 01 2C.
        bytes[offset++] = (byte) ((value & 0xFF000000) >> 24);
        bytes[offset++] = (byte) ((value & 0xFF0000) >> 16);
        bytes[offset++] = (byte) ((value & 0xFF00) >> 8);
        bytes[offset++] = (byte) (value & 0xFF);
        return offset;
    }

    final int distanceSq(long packed) {
        // Squared length in int arithmetic, using 8.8 units.
        int x = unpackHigh(packed);
        int y = unpackLow(packed);
        return x * x + y * y;
    }

    final boolean isOnPath(long packed) {
        // Both polygons are axis-aligned squares set in the static block: half-sizes 5120 and
        // 8704, which are 20 and 34 pixels in 8.8 units.
        return pointInPolygon(boundX, boundY, unpackHigh(packed), unpackLow(packed));
    }

    final boolean isOnWall(long packed) {
        return pointInPolygon(wallX, wallY, unpackHigh(packed), unpackLow(packed));
    }

    // Eases the camera center toward the average of the handler positions
    private final void updateCenter() {
        // The sum starts at the origin with count 1, and each handler adds half its position, so
        // the target is pulled toward the origin. The center then moves halfway to it each call.
        // Example: one handler at x 2560 gives a target of 640, and the center approaches 640.
        long sum = pack(0, 0);
        int count = 1;
        for (int i = 0; i < handlerCount; i++) {
            sum = addPacked(sum, dividePacked(handlers[i].getPosition(), 2));
            count++;
        }
        long average = dividePacked(sum, count);
        centerPos = dividePacked(addPacked(centerPos, average), 2);
    }

    final boolean isFree(Entity entity, long position) {
        for (Entity other = getEntityHead(); other != null; other = other.getNext()) {
            // Each other tangible entity blocks a position closer than the two radii plus 2048,
            // which is 8 pixels. Intangible entities are ignored.
            int radius = other.getRadius() + entity.getRadius() + 2048;
            if (packedWithin(other.position, position, radius) && !other.isIntangible()) {
                return false;
            }
        }
        return true;
    }

    final void catchTarget(Target target, Handler handler) {
        // Spawns two effects at the target. The second packs the handler's count in the low word
        // and its colour index in the high word, the layout drawActionNumbers unpacks.
        ActionItem.create(this, 0, target.position, 0);
        ActionItem.create(this, 2, target.position, handler.getCount() | handler.getColorIndex() << 16).handler = handler;
        playSound(13);
        targetsLeft--;
        // Catching the last target restores one life, up to three, and begins a new round.
        if (targetsLeft == 0) {
            if (lives < 3) {
                increaseLives();
            }
            startRound();
        }
    }

    private final void enterSpawn() {
        Target.create(this);
        targetsLeft++;
    }

    private final void decreaseLives() {
        redrawNeeded = true;
        lives--;
    }

    private final void increaseLives() {
        redrawNeeded = true;
        lives++;
    }

    Handler findBestHandler() {
        // Returns the handler with a strict maximum badge count of at least 2, scanning from the
        // last handler. A tie with the current best clears it. Example: counts 4,3,3 give handler
        // 0, while 3,3 give null.
        Handler best = null;
        int bestCount = 0;
        for (int i = handlerCount - 1; i >= 0; i--) {
            Handler candidate = handlers[i];
            int count = candidate.getBadgeCount();
            if (count > bestCount) {
                best = candidate;
                bestCount = count;
            } else if (count == bestCount) {
                best = null;
            }
        }
        if (bestCount >= 2) {
            return best;
        }
        return null;
    }

    Handler findBusiest() {
        // Same scan as findBestHandler, using mark counts.
        Handler best = null;
        int bestCount = 0;
        for (int i = handlerCount - 1; i >= 0; i--) {
            Handler candidate = handlers[i];
            int count = candidate.getMarkCount();
            if (count > bestCount) {
                best = candidate;
                bestCount = count;
            } else if (count == bestCount) {
                best = null;
            }
        }
        if (bestCount >= 2) {
            return best;
        }
        return null;
    }

    private final void triggerOver() {
        // Every handler at or over the mode's limit gets onOverLimit, and item 18 fires once if
        // any did.
        int changed = 0;
        for (int i = handlerCount - 1; i >= 0; i--) {
            Handler handler = handlers[i];
            if (handler.getCount() >= getMaxCount()) {
                handler.onOverLimit();
                changed = 1;
            }
        }
        if (changed != 0) {
            GameController.activateItem(18);
        }
    }

    private final void triggerZero() {
        // Every handler whose count is zero gets onEmpty, and item 18 fires once if any did.
        int changed = 0;
        for (int i = handlerCount - 1; i >= 0; i--) {
            Handler handler = handlers[i];
            if (handler.getCount() == 0) {
                handler.onEmpty();
                changed = 1;
            }
        }
        if (changed != 0) {
            GameController.activateItem(18);
        }
    }

    /**
     * Clock value when the current round began. getRemainingBudget measures from here.
     */
    private int baseTick;
    private int budget;
    private int lives;
    private int targetsLeft;
    private int roundCount;
    private int score;
    private int bestScore;
    private boolean newBest;
    /**
     * Camera center as a packed 8.8 pair, eased by updateCenter.
     */
    private long centerPos;
    private Handler[] handlers = new Handler[3];
    private int handlerCount;
    /**
     * -1 is the title with no rules. 0, 1 and 2 choose the round and tick behaviour.
     */
    private int mode = -1;
    private Cursor ball;
    private static final int[] levelColors;
    private static final int[] labelColors;
    private final Transition panelMain = new Transition();
    private final Transition panelSide = new Transition();
    private final Transition panelBottom = new Transition();
    private static final byte[] firstChunkTag;
    private static final byte[] secondChunkTag;
    private static final byte[] thirdChunkTag;
    private static final byte[] iendChunkTag;
    private static final byte[] fifthChunkTag;
    private static final byte[] paletteChunk;
    private static int sequence;
    /**
     * Corner lists for isOnWall and isOnPath, in 8.8 units. drawPath draws the bound square.
     */
    static final int[] wallX;
    static final int[] wallY;
    static final int[] boundX;
    static final int[] boundY;

    static {
        // The sine table holds 46 entries, one per 2 degrees from 0 to 90. Entry 0 is left at
        // zero.
        int[] table = new int[46];
        table[1] = 2287;
        table[2] = 4572;
        table[3] = 6850;
        table[4] = 9121;
        table[5] = 11380;
        table[6] = 13626;
        table[7] = 15855;
        table[8] = 18064;
        table[9] = 20252;
        table[10] = 22415;
        table[11] = 24550;
        table[12] = 26656;
        table[13] = 28729;
        table[14] = 30767;
        table[15] = 32768;
        table[16] = 34729;
        table[17] = 36647;
        table[18] = 38521;
        table[19] = 40348;
        table[20] = 42126;
        table[21] = 43852;
        table[22] = 45525;
        table[23] = 47143;
        table[24] = 48703;
        table[25] = 50203;
        table[26] = 51643;
        table[27] = 53020;
        table[28] = 54332;
        table[29] = 55578;
        table[30] = 56756;
        table[31] = 57865;
        table[32] = 58903;
        table[33] = 59870;
        table[34] = 60764;
        table[35] = 61584;
        table[36] = 62328;
        table[37] = 62997;
        table[38] = 63589;
        table[39] = 64104;
        table[40] = 64540;
        table[41] = 64898;
        table[42] = 65177;
        table[43] = 65376;
        table[44] = 65496;
        table[45] = 65536;
        sinTable = table;
        random = new Random();
        fonts = new Object[6];
        // A monitor separate from lockObject. The loader waits on it during language selection.
        localeLock = new String();
        firstChunkTag = toBytes("");
        secondChunkTag = toBytes("");
        thirdChunkTag = toBytes("");
        iendChunkTag = toBytes("IEND");
        fifthChunkTag = toBytes("");
        paletteChunk = new byte[196];
        paletteChunk[0] = 80;
        paletteChunk[1] = 76;
        paletteChunk[2] = 84;
        paletteChunk[3] = 69;
        sequence = 1;
        wallX = new int[]{-8704, 8704, 8704, -8704};
        wallY = new int[]{-8704, -8704, 8704, 8704};
        boundX = new int[]{-5120, 5120, 5120, -5120};
        boundY = new int[]{-5120, -5120, 5120, 5120};
        // Indexed by handler colour index, for ring dots and number fill colours.
        levelColors = new int[]{0xFF3300, 0x6666FF, 0xFFFF00};
        int[] colors = new int[3];
        // Outline colours for the text fallback in drawActionNumbers, indexed like levelColors.
        colors[0] = 0xFFFFFF;
        colors[1] = 0xFFFFFF;
        labelColors = colors;
    }

    public void onLoadError() {
    }

    final int getControllerState() {
        return GameController.getState();
    }

    final int getTime() {
        return GameController.getTime();
    }

    final int getElapsed() {
        return GameController.getElapsed();
    }

    public void startMenu() {
        playSound(2);
    }

    /**
     * Leaving a play state drops the title image and pauses the game clock. The matching enter
     * methods resume it.
     */
    final void exitState11() {
        titleImage = null;
        stopTimers();
    }

    final void updateState11() {
        updateAll();
    }

    final void updateState22() {
        updateAll();
    }

    final void enterState11() {
        resumeTimers();
    }

    final void enterState22() {
        resumeTimers();
    }

    final void exitState22() {
        titleImage = null;
        stopTimers();
    }

    final void handleState11Item(int item) {
    }

    final void handleState22Item(int item) {
    }

    final boolean noWinner() {
        if (findBestHandler() == null && findBusiest() == null) {
            return true;
        }
        return false;
    }

    final boolean allPlayersJoined() {
        // True once as many handlers exist as the chosen player count.
        if (getHandlerCount() >= playerCount) {
            return true;
        }
        return false;
    }

    final boolean allActive() {
        return allHandlersActive();
    }

    final boolean hasFewHandlers() {
        if (getHandlerCount() < 3) {
            return true;
        }
        return false;
    }

    final boolean isActive() {
        return true;
    }

    final void cycleMenu() {
        // Right and left cycle the four menu entries. Resetting selectionTime restarts the label
        // typing in drawMenu.
        int direction = getDirection();
        if (direction == 2) {
            menuSelection++;
            if (menuSelection > 3) {
                menuSelection = 0;
            }
            clearHeld();
            selectionTime = getTime();
        }
        if (direction == 8) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = 3;
            }
            clearHeld();
            selectionTime = getTime();
        }
    }

    final void cyclePlayerCount() {
        // Right and left cycle the player count through 1, 2 and 3.
        int direction = getDirection();
        if (direction == 2) {
            playerCount++;
            if (playerCount > 3) {
                playerCount = 1;
            }
            clearHeld();
            selectionTime = getTime();
        }
        if (direction == 8) {
            playerCount--;
            if (playerCount < 1) {
                playerCount = 3;
            }
            clearHeld();
            selectionTime = getTime();
        }
    }

    final void openSubmenu() {
        // Menu entries map to controller items 20 to 23.
        playSound(3);
        activateItem(menuSelection + 20);
    }

    final void toggleMusic() {
        // Flips both the music and effects bits, so they switch together while they agree.
        // updateMusic then stops or restarts the loop.
        toggle(1);
        toggle(0);
        updateMusic();
    }

    final void resetPlayerCount() {
        playerCount = 1;
        spawnHandler(Canvas.KEY_NUM5);
        playSound(9);
    }

    final void handleHotkey() {
        int key = getLastKey();
        // Only digits, '#', '*' and direction or fire keys can join. A key already owned by a
        // handler is ignored. Otherwise a new handler is bound to it and item 17 fires.
        if ((key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) && key != Canvas.KEY_POUND && key != Canvas.KEY_STAR) {
            int gameAction = config.getGameAction(key);
            if (gameAction != Canvas.DOWN && gameAction != Canvas.UP && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT
                    && gameAction != Canvas.FIRE) {
                return;
            }
        }
        for (int i = getHandlerCount() - 1; i >= 0; i--) {
            if (key == getHandler(i).getKey()) {
                return;
            }
        }
        spawnHandler(key);
        playSound(9);
        activateItem(17);
    }

    final void setModeTwo() {
        redrawNeeded = true;
        setMode(2);
    }

    final void setModeOne() {
        redrawNeeded = true;
        setMode(1);
    }

    final void loadTitle() {
        titleImage = loadImage("/title.png");
    }

    private GameTimerTask gameTask;
    private static final String localeLock;
    private int languageCount;
    private String locale;
    private int selectedLang;
    private int playerCount = 1;
    private int menuSelection = 0;
    private int lastHealth;
    private int flashStart;
    private int selectionTime;
    private Image titleImage;
    boolean redrawNeeded = true;
    private int spare = 0;

    public final void loadLayout() {
        // Loads sprites and the title image. The shadow sprite gets its faded alpha. The three
        // number sprites are recoloured only when the first exists. Fonts 4 and 5 become a small
        // bold and a medium bold system font, and the three text panels are set up.
        loadSprites(sprites, "/outfits");
        titleImage = loadImage("/title.png");
        setupSpriteHooks();
        tintSprite(sprites[4]);
        if (sprites[43] != null) {
            recolorSprite(sprites[43], 20, 13, 12);
            recolorSprite(sprites[44], 14, 14, 25);
            recolorSprite(sprites[45], 21, 20, 8);
        }
        setFontAt(5, createFont(1));
        setFontAt(4, createFont(9));
        fontIndex = 1;
        panelMain.setup(4, 8, 116, 104, fontIndex, 0x999999, 0);
        panelSide.setup(7, 7, 110, 65, fontIndex, 0xBB2255, 0);
        panelBottom.setup(10, 48, 110, 32, fontIndex, 0xBB2255, 0);
    }

    private final Sprite[] sprites = new Sprite[46];

    public final void pauseGame() {
        // Queues the pause item and silences music. onShow later restarts it through resumeMusic.
        activateItem(7);
        stopMusic();
    }

    public final void resumeMusic() {
        playSound(2);
    }

    public final void drawIntroBg() {
        fillScreen(0xFFFFFF);
        sprites[19].draw(graphics, 64, 64);
    }

    public final void drawState6() {
        beginFrame();
        drawPanelMain();
        drawStatusBar();
    }

    public final void drawState1() {
        beginFrame();
        drawTitle();
        drawMenu();
        drawStatusBar();
    }

    public final void drawState2() {
        beginFrame();
        drawTitle();
        drawMenu();
        drawStatusBar();
    }

    public final void drawState3() {
        beginFrame();
        drawTitle();
        drawChart();
        drawStatusBar();
    }

    public final void drawState4() {
        beginFrame();
        drawTitle();
        drawChart();
        drawStatusBar();
    }

    public final void drawState9() {
        beginFrame();
        drawTitle();
        drawChart();
        drawStatusBar();
    }

    public final void drawState7() {
        beginFrame();
        drawCenteredText(getString(15));
        drawHud();
        drawStatusBar();
    }

    public final void drawState21() {
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState12() {
        // Panel-only states draw no playfield. They clear the screen only on a forced redraw.
        clearIfRedraw();
        drawPanelMain();
        drawStatusBar();
    }

    public final void drawState11() {
        // Forcing redrawNeeded every frame keeps drawLives redrawing the life icons while this
        // state shows.
        redrawNeeded = true;
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState14() {
        beginFrame();
        drawHud();
        drawCenteredText(getString(19));
        drawStatusBar();
    }

    public final void drawState16() {
        beginFrame();
        drawChart();
        drawStatusBar();
    }

    public final void drawState17() {
        beginFrame();
        drawChart();
        drawStatusBar();
    }

    public final void drawState13() {
        beginFrame();
        drawHeaderText(getString(14));
        drawStats();
        drawStatusBar();
    }

    public final void drawState15() {
        beginFrame();
        drawHud();
        drawCenteredText(getString(18));
        drawStatusBar();
    }

    public final void drawState23() {
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState10() {
        beginFrame();
        drawHud();
        drawHeaderText(getString(11));
        drawList();
        drawStatusBar();
    }

    public final void drawState18() {
        beginFrame();
        drawHud();
        drawBottomPanel();
        drawStatusBar();
    }

    public final void drawState20() {
        beginFrame();
        drawHud();
        drawHandlerRow();
        drawStatusBar();
    }

    public final void drawState8() {
        beginFrame();
        drawTitle();
        drawCenterPanel();
        drawStatusBar();
    }

    public final void drawState19() {
        clearIfRedraw();
        drawPanelMain();
        drawStatusBar();
    }

    public final void drawState29() {
        beginFrame();
        drawHud();
        drawCenteredText(getString(18));
        drawStatusBar();
    }

    public final void drawState22() {
        redrawNeeded = true;
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState24() {
        beginFrame();
        // The header depends on whether a single best handler exists.
        drawSpacedLine(findBestHandler() != null ? getString(12) : getString(13));
        drawList();
        drawStatusBar();
    }

    public final void drawState27() {
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState26() {
        beginFrame();
        drawHud();
        // The result text depends on the mode, with mode 1 using string 16 and the others string
        // 17.
        if (getMode() == 1) {
            drawCenteredText(getString(16));
        } else {
            drawCenteredText(getString(17));
        }
        drawStatusBar();
    }

    public final void drawState28() {
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState30() {
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState31() {
        beginFrame();
        drawHud();
        drawStatusBar();
    }

    public final void drawState25() {
        clearIfRedraw();
        drawPanelMain();
        drawStatusBar();
    }

    private final void drawTitle() {
        graphics.drawImage(titleImage, 64, 1, Graphics.TOP | Graphics.HCENTER);
    }

    private final void drawCenterPanel() {
        drawTopBar();
        graphics.setColor(0xBB2255);
        panelBottom.draw(graphics);
        if (playerCount < 3) {
            // The arrow follows the player count and bobs up to 4 pixels through the absolute sine
            // of time.
            sprites[37].draw(graphics, 10 + playerCount * 22 + abs(sin(getTime() / 3, 4)), 102);
        }
        drawHandlerRow();
    }

    private final void drawHandlerRow() {
        // Draws placeholders for players not yet joined, from the chosen count down to the current
        // handler count, clipped above the status bar.
        graphics.setClip(0, 0, 128, 112);
        int start = getHandlerCount();
        for (int i = playerCount - 1; i >= start; i--) {
            sprites[24 + i].draw(graphics, 16 + (i - start) * 20, 102);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private final void drawBottomPanel() {
        drawTopBar();
        panelBottom.draw(graphics);
        drawHandlerRow();
    }

    private final void drawTopBar() {
        // The frame is 9 pixels taller than the panel, leaving room for the sprite drawPanel puts
        // at its bottom edge.
        pushFrame(2, 40, 124, 49);
        drawPanel(2, 40, 124, 40);
        popFrame();
    }

    /**
     * Draws a white box in frame coordinates. Three fills leave the corners open for the corner
     * sprite, drawn in transforms 0 to 3. A light border follows, and sprite 36 goes at the bottom
     * edge.
     */
    private final void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(0xFFFFFF);
        Sprite corner = sprites[35];
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        graphics.fillRect(cw, 0, width - cw * 2, ch);
        graphics.fillRect(0, ch, width, height - ch * 2);
        graphics.fillRect(cw, height - ch, width - cw * 2, ch);
        graphics.setColor(0xBAECFF);
        graphics.drawLine(cw, 0, width - cw, 0);
        graphics.drawLine(cw, height - 1, width - cw, height - 1);
        graphics.drawLine(0, ch, 0, height - ch);
        graphics.drawLine(width - 1, ch, width - 1, height - ch);
        corner.draw(graphics, 0, 0, 0);
        corner.draw(graphics, width - cw, 0, 1);
        corner.draw(graphics, 0, height - ch, 2);
        corner.draw(graphics, width - cw, height - ch, 3);
        sprites[36].draw(graphics, 20, height - 1);
    }

    private final void drawBox() {
        pushFrame(4, 25, 117, 78);
        graphics.setColor(0xFFFFCC);
        graphics.fillRect(5, 0, 107, 5);
        graphics.fillRect(0, 5, 117, 68);
        graphics.fillRect(5, 73, 107, 5);
        Sprite corner = sprites[20];
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        // Edge tiles fill the gaps between corners, using transforms 4 to 7 for the four sides.
        // Example: with 5-pixel tiles, the top edge gets tiles 1 to 21.
        for (int i = 1; i < 117 / cw - 1; i++) {
            corner.draw(graphics, i * cw, 0, 4);
            corner.draw(graphics, i * cw, 78 - ch, 6);
        }
        for (int i = 1; i < 78 / ch - 1; i++) {
            corner.draw(graphics, 0, i * ch, 5);
            corner.draw(graphics, 117 - cw, i * ch, 7);
        }
        corner.draw(graphics, 0, 0, 0);
        corner.draw(graphics, 117 - cw, 0, 1);
        corner.draw(graphics, 0, 78 - ch, 2);
        corner.draw(graphics, 117 - cw, 78 - ch, 3);
        popFrame();
    }

    private final void drawMenu() {
        graphics.setClip(0, 0, 128, 112);
        graphics.setColor(0xFFFFFF);
        int x = 29;
        // Four icons 23 pixels apart from x 29. The selected one sits at y 98 and the others at
        // 94.
        for (int i = 0; i < 4; i++) {
            int rowY = i * 0;
            if (menuSelection == i) {
                rowY += 98;
            } else {
                rowY += 94;
            }
            String label;
            // With music off, the fourth icon shows frame 5 and label 24 instead of its usual
            // ones.
            if (i == 3 && !isEnabled(1)) {
                sprites[31].draw(graphics, x, rowY, 5);
                label = getString(24);
            } else {
                label = getString(29 + i);
                sprites[31].draw(graphics, x, rowY, i);
            }
            if (menuSelection == i) {
                if (getControllerState() == 1) {
                    int offset = abs(sin(getElapsed() / 2, 4));
                    sprites[33].draw(graphics, x, rowY - 15 - offset, 0);
                }
                int elapsed = getTime() - selectionTime;
                // After 300 ms the label appears one letter per 60 ms, e.g. 480 ms shows 3
                // letters. It stays centred on the icon but is kept within x 1 to 126.
                if (elapsed > 300) {
                    // Label is typed out letter by letter
                    String shown = label.substring(0, min(label.length(), (elapsed - 300) / 60));
                    int textX = x;
                    int textWidth = measureText(shown, getFont(4)) / 2;
                    if (textX + textWidth > 126) {
                        textX = 126 - textWidth;
                    }
                    if (textX - textWidth < 1) {
                        textX = 1 + textWidth;
                    }
                    drawFontText(4, shown, textX, rowY - 24, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            x += 23;
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private final void drawStats() {
        drawBox();
        graphics.translate(12, 25);
        int scoreValue = getScore();
        int bestValue = getBestScore();
        graphics.setColor(0);
        // Captions are left-aligned at x 3 and values right-aligned at x 101, inside the box
        // offset by (12,25).
        drawFontText(4, getString(2), 3, 19, Graphics.VCENTER | Graphics.LEFT);
        drawFontText(4, getString(0), 3, 36, Graphics.VCENTER | Graphics.LEFT);
        graphics.setColor(0);
        drawFontText(5, String.valueOf(scoreValue), 101, 19, Graphics.VCENTER | Graphics.RIGHT);
        drawFontText(5, String.valueOf(bestValue), 101, 36, Graphics.VCENTER | Graphics.RIGHT);
        graphics.setColor(0);
        if (isNewBest()) {
            drawFontText(fontIndex, getString(10), 3, 55, Graphics.VCENTER | Graphics.LEFT);
        }
        graphics.translate(-12, -25);
    }

    private final void drawList() {
        drawBox();
        graphics.translate(12, 25);
        int y = 14;
        // Rows 21 pixels apart. The busiest handler gets overlay 30 and the best handler overlay
        // 29. Badges and marks are drawn from x 55 every 16 pixels, with marks drawn over badges
        // at the same places.
        for (int i = 0; i < getHandlerCount(); i++) {
            Handler handler = getHandler(i);
            int faceIndex = handler.getColorIndex();
            int dx = i == 1 ? -5 : (i == 2 ? 3 : 0);
            int baseSprite = 21;
            if (findBusiest() == handler) {
                graphics.setColor(0xCCCC99);
                graphics.fillRect(0, y - 0, 0, 0);
                sprites[baseSprite + faceIndex].draw(graphics, 22 + dx, y);
                sprites[30].draw(graphics, 22 + dx, y);
            } else if (findBestHandler() == handler) {
                graphics.setColor(0xCCCC99);
                graphics.fillRect(0, y - 0, 0, 0);
                sprites[baseSprite + faceIndex].draw(graphics, 22 + dx, y);
                sprites[29].draw(graphics, 22 + dx, y);
            } else {
                sprites[21 + faceIndex].draw(graphics, 22 + dx, y);
            }
            for (int k = handler.getBadgeCount() - 1; k >= 0; k--) {
                sprites[27].draw(graphics, 55 + k * 16, y);
            }
            for (int k = handler.getMarkCount() - 1; k >= 0; k--) {
                sprites[28].draw(graphics, 55 + k * 16, y);
            }
            y += 21;
        }
        graphics.translate(-12, -25);
    }

    private int fontIndex;

    private final void drawHeaderText(String text) {
        drawTextLine(text, 13);
    }

    private final void drawTextLine(String text, int y) {
        drawFontText(3, text, 64, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawSpacedLine(String text) {
        drawSpaced(text, 13);
    }

    // Draws each letter on its own sine-wave height
    private final void drawSpaced(String text, int y) {
        // Slot 3 must hold a bitmap font, or this cast fails.
        BitmapFont font = (BitmapFont) getFont(3);
        int start = getElapsed() / 3;
        int advance = font.getAdvance();
        int length = text.length();
        int x = (128 - font.measureCount(length)) / 2;
        for (int i = 0; i < length; i++) {
            // Neighbouring letters are 25 degrees apart in phase and rise up to 6 pixels above y.
            int offsetY = y - abs(sin(start + i * 25, 6));
            font.drawSubstring(graphics, text, i, 1, x, offsetY, Graphics.VCENTER | Graphics.LEFT);
            x += advance;
        }
    }

    private final void drawCenteredText(String text) {
        drawFontText(3, text, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawPanelMain() {
        pushFrame(0, 0, 128, 112);
        fillClip(0xFFFFFF);
        panelMain.draw(graphics);
        // The scroll bar sits at the panel's right edge and tracks the panel's scroll against its
        // line count.
        drawBar(122, 2, 5, 109, panelMain.getScroll(), panelMain.getLineCount(), 0x999999);
        popFrame();
    }

    private final void drawChart() {
        graphics.setClip(0, 0, 128, 112);
        int width = min(getElapsed(), 1000);
        // Over the first second the sprite slides from x -16 to 16, e.g. 500 ms places it at 0.
        // The side panel appears after 1200 ms, with sprite 39 shown while lines remain beyond the
        // next one.
        int x = width * 16 * 2 / 1000 - 16;
        sprites[34].draw(graphics, x, 102, width);
        if (getElapsed() > 1200) {
            pushFrame(2, 10, 124, 84);
            drawPanel(2, 10, 124, 75);
            if (panelSide.getLineCount() > panelSide.getScroll() + 1) {
                sprites[39].draw(graphics, 62, 70, 0);
            }
            panelSide.draw(graphics);
            popFrame();
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private final void drawBar(int x, int y, int width, int height, int value, int max, int color) {
        // Needs at least two positions. Example: height 109, value 3 and max 10 place the thumb at
        // y 33, 8 pixels tall.
        if (max < 2) {
            return;
        }
        graphics.setColor(color);
        graphics.drawLine(x + width / 2, 0, x + width / 2, height - 1);
        int top = 2 + (height - 4) * value / max;
        int barHeight = height / max - 2;
        graphics.fillRect(x, top, width, barHeight);
    }

    private final boolean hasAlert() {
        // Alerts show for the whole of state 18 and for the first two seconds of states 11 and 22.
        int code = getControllerState();
        if (code == 18) {
            return true;
        }
        if ((code == 11 || code == 22) && getElapsed() < 2000) {
            return true;
        }
        return false;
    }

    private final void drawStatusBar() {
        graphics.setColor(0x337788);
        graphics.drawLine(0, 112, 127, 112);
        // The left slot appears on an alert or a forced redraw, the right slot only on a forced
        // redraw. Slot 4 must hold a system Font for these casts, which loadLayout makes sure of.
        if (!hasAlert() && !GameController.isForceRedraw()) {
            return;
        }
        String left = GameController.getSlotText(0);
        graphics.setColor(0x5599AA);
        graphics.fillRect(0, 113, 64, 15);
        if (left != null && !left.equals("")) {
            graphics.translate(4, 115);
            graphics.setColor(0);
            graphics.setFont((Font) getFont(4));
            graphics.drawString(left, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.translate(-4, -115);
        }
        if (!GameController.isForceRedraw()) {
            return;
        }
        graphics.setColor(0x5599AA);
        graphics.fillRect(64, 113, 64, 15);
        String right = GameController.getSlotText(1);
        if (right != null && !right.equals("")) {
            int rightWidth = measureText(right, getFont(4));
            graphics.translate(124 - rightWidth, 115);
            graphics.setColor(0);
            graphics.setFont((Font) getFont(4));
            graphics.drawString(right, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.translate(-(124 - rightWidth), -115);
        }
    }

    private int shiftX;
    private int shiftY;

    private final void clearIfRedraw() {
        if (GameController.isForceRedraw()) {
            fillScreen(0);
        }
    }

    private final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    private final void beginFrame() {
        graphics.setClip(0, 0, 128, 112);
        clearIfRedraw();
        graphics.setColor(0x337788);
        graphics.fillRect(0, 0, 128, 128);
        // The world origin sits at the screen center minus the camera center in pixels, plus a
        // wobble of up to 8 pixels across and 4 down. Example: center x 2560 is 10 pixels, so
        // shiftX is 54 plus the wobble.
        int step = getTime() / 20;
        // Camera follows the center with a slight wobble
        shiftX = 64 - fromFixed(getCenterX()) + cos(step, 8);
        shiftY = 64 - fromFixed(getCenterY()) + sin(step * 2, 4);
        graphics.translate(shiftX, shiftY);
        // Drawing order: ground, path in mode 2, shadows, entities by layer, rings, then the
        // marker in state 20. The cursor is drawn after the translation is undone.
        drawPlayfield();
        if (!allowsCollision()) {
            drawPath();
        }
        drawShadows();
        drawEntities();
        drawRings();
        if (getControllerState() == 20) {
            drawMarker();
        }
        graphics.translate(-shiftX, -shiftY);
        if (sprites[42] != null) {
            drawCursor();
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawLine(0, 112, 128, 112);
    }

    private final void drawCursor() {
        // The camera offset is clamped to ±30 and mapped to ±90 degrees, then through sine to ±35
        // pixels. Example: an offset of 15 gives 45 degrees and about 24 pixels.
        int dx = shiftX - 64;
        int dy = shiftY - 64;
        int clampedX = max(-30, min(dx, 30));
        int clampedY = max(-30, min(dy, 30));
        int angleX = clampedX * 90 / 30;
        int angleY = clampedY * 90 / 30;
        int cx = sin(angleX, 35);
        int cy = sin(angleY, 35);
        Sprite cursor = sprites[42];
        int halfW = cursor.getWidth() / 2;
        int halfH = cursor.getHeight() / 2;
        cursor.draw(graphics, cx - 35 + halfW, cy - 35 + halfH, 0);
    }

    private final void drawPlayfield() {
        Object pattern = sprites[3].getImage(0);
        int edgeX = 1;
        int edgeY = 1;
        graphics.setColor(0xBBAA77);
        // A 77 by 77 fill centred on the origin, with the border pattern drawn around it four
        // times in quarter-turn transforms 2, 1, 0 and 3.
        graphics.fillRect(-38, -38, 77, 77);
        drawImage(graphics, pattern, -38, -38, Graphics.BOTTOM | Graphics.LEFT, 2);
        drawImage(graphics, pattern, 38 + edgeX, -38, Graphics.TOP | Graphics.LEFT, 1);
        drawImage(graphics, pattern, 38 + edgeX, 38 + edgeY, Graphics.TOP | Graphics.RIGHT, 0);
        drawImage(graphics, pattern, -38, 38 + edgeY, Graphics.BOTTOM | Graphics.RIGHT, 3);
    }

    private final void drawMarker() {
        int count = getHandlerCount();
        if (count == 0) {
            return;
        }
        Entity entity = getHandler(count - 1);
        int px = fromFixed(entity.getX());
        int py = fromFixed(entity.getY());
        // The marker on the newest handler switches frame every 300 ms.
        int frame = getTime() / 300 % 2;
        sprites[11].draw(graphics, px, py, frame);
    }

    private final void drawPath() {
        graphics.setColor(0xFFEEBB);
        int length = wallX.length;
        for (int i = 0; i < length; i++) {
            int x1 = fromFixed(boundX[i]);
            int y1 = fromFixed(boundY[i]);
            int x2 = fromFixed(boundX[(i + 1) % length]);
            int y2 = fromFixed(boundY[(i + 1) % length]);
            switch (i) {
                case 0:
                    x1 += 0;
                    x2 += 0;
                    break;
                case 1:
                    y1 += 0;
                    y2 += 0;
                    break;
                case 2:
                    x1 += 0;
                    x2 += 0;
                    break;
                case 3:
                    y1 += 0;
                    y2 += 0;
                    break;
            }
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    private final void drawHud() {
        if (getMode() == 0) {
            drawLives();
            drawHealthBar();
        }
    }

    private final void drawHealthBar() {
        // The bar width is remaining over total budget times 64, capped at 64, e.g. 8000 of 16000
        // gives 32 pixels.
        int width = Math.min(64 * getRemainingBudget() / getBudget(), 64);
        graphics.setColor(0xFF99FF);
        Sprite bar = sprites[13];
        graphics.fillRect(56, 4, width, bar.getHeight() - 2);
        bar.draw(graphics, 53, 3);
        bar.draw(graphics, 53 + bar.getWidth(), 3, 1);
    }

    private boolean warningShown = false;

    private final void drawLives() {
        graphics.setColor(0xAA0000);
        int x = 2;
        int livesLeft = getLives();
        // Life icons 16 pixels apart are drawn only while redrawNeeded is set.
        for (int i = livesLeft; i >= 1; i--) {
            if (redrawNeeded) {
                sprites[7].draw(graphics, x, 2);
            }
            x += 16;
        }
        // A drop in lives starts an 800 ms flash of a lost-life icon in the next free slot. A gain
        // cancels it.
        if (livesLeft != lastHealth) {
            if (livesLeft < lastHealth) {
                flashStart = getTime();
            } else {
                flashStart = 0;
            }
            lastHealth = livesLeft;
        }
        // A lost life flashes for a short while
        if (getTime() - flashStart < 800) {
            sprites[7].draw(graphics, x, 2, 1);
            warningShown = true;
        } else if (warningShown) {
            graphics.setColor(0x0);
            graphics.fillRect(x, 0, 16, 0);
            warningShown = false;
        }
    }

    private final void drawShadows() {
        for (int i = getHandlerCount() - 1; i >= 0; i--) {
            Handler handler = getHandler(i);
            if (handler.active) {
                handler.drawShadow();
            }
        }
    }

    private final void drawEntities() {
        for (Entity entity = getEntityHead(); entity != null; entity = entity.getNext()) {
            entity.draw();
        }
    }

    final void drawShadow(Entity entity, int frame) {
        // The shadow shifts by half the camera wobble (shiftX minus the unwobbled shift), then
        // moves outward by 1/25 of its distance from the origin, e.g. x 50 gains 2 pixels.
        int x = fromFixed(entity.getX()) + (shiftX - (64 - fromFixed(getCenterX()))) / 2;
        int y = fromFixed(entity.getY()) + (shiftY - (64 - fromFixed(getCenterY()))) / 2;
        sprites[4].draw(graphics, x + x / 25, y + y / 25);
    }

    final void drawHandlerBadge(Handler handler) {
        int px = fromFixed(handler.getX());
        int py = fromFixed(handler.getY());
        // Cooldown below 500 gives frame 0, below 1000 frame 1, and nothing is drawn from 1000 up.
        int frame = 2 * handler.getCooldown() / 1000;
        if (frame < 2) {
            sprites[10].draw(graphics, px, py, frame);
        }
    }

    final void drawHandlerFace(Handler handler) {
        int px = fromFixed(handler.getX());
        int py = fromFixed(handler.getY());
        // Picks one of sixteen facing frames, each 22.5 degrees, rounded to the nearest, e.g.
        // angle 100 gives frame 4. A spinning handler adds elapsed time to the angle.
        int frame = (4 * (handler.getAngle() + (handler.isSpinning() ? getElapsed() : 0)) + 45) / 90;
        sprites[handler.getColorIndex()].draw(graphics, px, py, frame);
    }

    final void drawCursorSprite(Cursor cursor) {
        int px = fromFixed(cursor.getX());
        int py = fromFixed(cursor.getY());
        // Picks one of eight 45-degree frame pairs. The second frame of the pair alternates every
        // 60 ms.
        int frame = (4 * cursor.getAngle() + 90) / 180;
        int index = cursor.getHandler() == null ? 14 : 15 + cursor.getHandler().getColorIndex();
        sprites[index].draw(graphics, px, py, frame * 2 + getTime() / 60 % 2);
    }

    final void drawTargetA(Target target) {
        int px = fromFixed(target.getX());
        int py = fromFixed(target.getY());
        sprites[5].draw(graphics, px, py);
    }

    final void drawTargetB(Target target) {
        int px = fromFixed(target.getX());
        int py = fromFixed(target.getY());
        sprites[5].draw(graphics, px, py, 1);
    }

    final void drawActionA(ActionItem item) {
        int px = fromFixed(item.getX());
        int py = fromFixed(item.getY());
        sprites[6].draw(graphics, px, py);
    }

    final void drawActionB(ActionItem item) {
        int px = fromFixed(item.getX());
        int py = fromFixed(item.getY());
        // Steps through three frames over the item's life and stays on the last one.
        int frame = 3 * item.getAge() / item.getLifetime();
        if (frame > 2) {
            frame = 2;
        }
        sprites[8].draw(graphics, px, py, frame);
    }

    // Value holds the color index in the high word and the number in the low word
    final void drawActionNumbers(ActionItem item) {
        int px = fromFixed(item.getX());
        int py = fromFixed(item.getY());
        int high = item.getValue() >> 16;
        int low = item.getValue() & 0xFFFF;
        // Numbers rise 30 pixels over the item's life. Digits are drawn right to left 10 pixels
        // apart, e.g. 125 puts 5 at px, 2 at px-10 and 1 at px-20. In the sprite paths a value of
        // zero draws nothing.
        int offsetY = -30 * item.getAge() / item.getLifetime();
        if (sprites[43] != null) {
            for (; low > 0; low /= 10) {
                int digit = low % 10;
                sprites[43 + high].draw(graphics, px, py + offsetY, digit);
                px -= 10;
            }
            return;
        }
        if (sprites[40] != null) {
            for (; low > 0; low /= 10) {
                int digit = low % 10;
                sprites[40].draw(graphics, px, py + offsetY, digit + item.handler.digitStyle * 10);
                px -= 10;
            }
            return;
        }
        // Text fallback: four copies offset by one pixel draw an outline, then the fill colour is
        // drawn on top.
        String text = String.valueOf(low);
        graphics.setFont((Font) getFont(5));
        graphics.setColor(labelColors[high]);
        graphics.drawString(text, px - 1, py + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(text, px + 1, py + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(text, px, py + offsetY + 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(text, px, py + offsetY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(levelColors[high]);
        graphics.drawString(text, px, py + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    final void drawActionIcon(ActionItem item) {
        int px = fromFixed(item.getX());
        int py = fromFixed(item.getY());
        int param = item.getValue();
        sprites[18].draw(graphics, px, py, param);
    }

    final void drawActionMarker(ActionItem item) {
        int px = fromFixed(item.getX());
        int py = fromFixed(item.getY());
        sprites[38].draw(graphics, px, py);
    }

    private final void drawRings() {
        for (int i = getHandlerCount() - 1; i >= 0; i--) {
            if (!getHandler(i).isRingHidden()) {
                drawHandlerRing(getHandler(i));
            }
        }
    }

    private final void drawHandlerRing(Handler handler) {
        if (!handler.active) {
            return;
        }
        int angle = handler.getAngle();
        // Places the dot 20 pixels from the handler toward its facing angle, with the sine negated
        // for screen y.
        int px = fromFixed(handler.getX()) + cos(angle, 20);
        int py = fromFixed(handler.getY()) - sin(angle, 20);
        graphics.setColor(levelColors[handler.getColorIndex()]);
        graphics.fillArc(px - 3, py - 3, 6, 6, 0, 360);
    }

    final void activateItem(int action) {
        GameController.activateItem(action);
    }

    public final void selectCode(int code) {
        if (code == 13942) {
            GameController.activateItem(18);
        }
    }

    public final int getQueueLimit() {
        // State 8 allows three entries. Other states use the controller's queue size.
        switch (getControllerState()) {
            case 8:
                return 3;
        }
        return GameController.getQueueSize();
    }

    public final int getOffset() {
        return 0;
    }

    public final void onSelect(int index) {
    }

    public final Transition createTransition() {
        // pickPanel and pickLabel cover the same states. For any other state the panel is null, so
        // this must only be called in those states.
        Transition transition = pickPanel();
        transition.setText(pickLabel());
        return transition;
    }

    private final void setupSpriteHooks() {
    }

    // Forces every visible pixel to a fixed partial alpha
    private static final void tintSprite(Sprite sprite) {
        short[] pixels = (short[]) sprite.getImage(0);
        // Starts at the last pixel so the two size slots are skipped. Visible pixels keep their
        // colour and get alpha 4.
        for (int i = pixels.length - 3; i >= 0; i--) {
            short pixel = pixels[i];
            if ((pixel & 0xF000) != 0) {
                pixels[i] = (short) (pixel & 0xFFF | 0x4000);
            }
        }
        sprite.setImage(pixels);
    }

    // Tints the grey pixels of a copy of the sprite's 4444 image
    private static final void recolorSprite(Sprite sprite, int r, int g, int b) {
        short[] pixels = (short[]) sprite.getImage(0);
        // Only the copy is changed and then installed, so the original grid is left as it was.
        // Grey, non-white pixels are scaled per channel by factor/16 and capped at 15, e.g. grey
        // level 8 with r 20 gives red 10.
        short[] recolored = new short[pixels.length];
        System.arraycopy(pixels, 0, recolored, 0, pixels.length);
        for (int i = recolored.length - 3; i >= 0; i--) {
            short pixel = recolored[i];
            int alpha = pixel & 0xF000;
            if (alpha != 0) {
                int pr = (pixel & 0xF00) >> 8;
                int pg = (pixel & 0xF0) >> 4;
                int pb = pixel & 0xF;
                if (pr == pg && pg == pb && pr != 15) {
                    recolored[i] = (short) (alpha | min(15, pr * r / 16) << 8
                            | min(15, pg * g / 16) << 4 | min(15, pb * b / 16));
                }
            }
        }
        sprite.setImage(recolored);
    }

    private final Transition pickPanel() {
        // Chooses the side, main or bottom text panel by controller state.
        switch (getControllerState()) {
            case 3:
            case 4:
            case 9:
            case 16:
            case 17:
                return panelSide;
            case 6:
            case 12:
            case 19:
            case 25:
                return panelMain;
            case 8:
            case 18:
                return panelBottom;
        }
        return null;
    }

    private final String pickLabel() {
        switch (getControllerState()) {
            case 3:
                return getString(46);
            case 4:
                return getString(47);
            case 6:
                return getString(25);
            case 8:
                return getString(9);
            case 9: {
                String s = getString(41);
                // Character 36 is '$', and the first one is replaced by the best score.
                int dollar = s.indexOf(36);
                return new StringBuffer(String.valueOf(s.substring(0, dollar))).append(getBestScore())
                        .append(s.substring(dollar + 1)).toString();
            }
            case 12:
                return getString(34);
            case 16:
                return getString(43);
            case 17:
                return getString(45);
            case 18:
                // The label depends on the handler count. The ":|" adds a colon and a forced line
                // break before string 6.
                return new StringBuffer(String.valueOf(getString(26 + getHandlerCount()))).append(":|").append(getString(6)).toString();
            case 19:
                return getString(39);
            case 25:
                // Modes 1 and 2 use strings 37 and 38.
                return getString(37 + getMode() - 1);
        }
        return null;
    }
}
