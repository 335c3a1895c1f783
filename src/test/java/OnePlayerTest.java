/*
 * Plays the one-player game by putting each target on the player under the game's lock, checks the
 * count after each of 21 catches, then lets time run out until no lives remain and the score
 * becomes the new best.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnePlayerTest {
    @Test
    public void caughtTargetsScoreAndLosingAllLivesEndsWithTheBestScore() throws Exception {
        Main game = Play.startOnePlayer();
        Handler player = game.getHandler(0);
        assertEquals(53, player.getKey());
        assertEquals(3, game.getLives());
        for (int caught = 1; caught <= 21; caught++) {
            Target target = (Target) Play.find(Target.class);
            assertNotNull(target);
            synchronized (game) {
                // A target on the player is caught by its next update, which removes it and adds
                // one to the player's count.
                target.position = player.position;
            }
            assertTrue(Play.until(() -> !target.active, 1000));
            assertEquals(caught, player.getCount());
        }
        assertEquals(3500, game.getBudget());
        // time runs out three times: a life each, then the game is over
        Play.waitState(7, 15000);
        assertEquals(0, game.getLives());
        Play.waitState(13, 3000);
        assertEquals(21, game.getScore());
        assertEquals(21, game.getBestScore());
        assertTrue(game.isNewBest());
        Play.press(Play.SOFT_RIGHT);
        Play.waitState(1, 2000);
    }
}
