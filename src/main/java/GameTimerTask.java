/*
 * Runs one game tick for each timer firing and swallows any Exception it throws.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask {
    private final Main game;

    GameTimerTask(Main game) {
        this.game = game;
    }

    public final void run() {
        try {
            game.tick();
        } catch(Exception e) {
            // ignore
        }
    }
}
