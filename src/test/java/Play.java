import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** starts the MIDlet in MicroEmulator without a window, and plays it through Config's keys */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Main game;

    /** starts the game once for the test class's JVM and picks a language of the menu */
    static Main start(int language) throws Exception {
        if (game != null) return game;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) Thread.sleep(50);
        game = (Main) MIDletBridge.getCurrentMIDlet();
        Thread.sleep(300);
        for (int i = 0; i < language; i++) press(DOWN);
        press(FIRE);
        waitState(5, 10000);
        return game;
    }

    /** a key held over a tick of the game's timer, then released */
    static void press(int key) throws InterruptedException {
        game.config.keyPressed(key);
        Thread.sleep(150);
        game.config.keyReleased(key);
        Thread.sleep(100);
    }

    static void waitState(int state, int millis) throws InterruptedException {
        if (!until(() -> GameController.getState() == state, millis)) {
            throw new AssertionError("state " + GameController.getState() + ", not " + state);
        }
    }

    /** waits for a condition, checked between the game's ticks */
    static boolean until(java.util.function.BooleanSupplier condition, int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (game) {
                if (condition.getAsBoolean()) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** from the mode's text, FIRE through the two help panels */
    static void throughHelp() throws InterruptedException {
        waitState(25, 3000);
        press(FIRE);
        waitState(12, 1000);
        press(FIRE);
        waitState(19, 1000);
        press(FIRE);
    }

    /** from the menu's first entry into the one-player game */
    static Main startOnePlayer() throws Exception {
        start(0);
        waitState(1, 5000);
        press(FIRE);
        throughHelp();
        waitState(11, 3000);
        return game;
    }

    /** the first entity of a class in the game's list */
    static Entity find(Class<?> kind) {
        for (Entity e = game.getEntityHead(); e != null; e = e.getNext()) {
            if (kind.isInstance(e)) return e;
        }
        return null;
    }

    /** keys typed one after the other */
    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) press(c);
    }
}
