/*
 * Plays the two match modes from the menu: setUp picks the mode's entry and the player count and
 * lets each extra human join by pressing a digit key, and backToMenu leaves through the quit
 * dialog in play or the winner's screen and puts the selection back. The tests check who joined
 * with which key, then force round results by setting counts and positions under the game's lock
 * and follow the states until the winner is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MatchTest {
    /** from the menu: the match entry, the player count, and the players who join by key */
    static Main setUp(int entry, int players, String keys) throws Exception {
        Main game = Play.start(0);
        Play.waitState(1, 5000);
        for (int i = 0; i < entry; i++) Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.waitState(8, 1000);
        for (int i = 1; i < players; i++) Play.press(Play.RIGHT);
        Play.press(Play.SOFT_LEFT);
        // Each joining key is pressed in state 18 and must lead to state 20 before the next key is
        // tried; the first player keeps '5'.
        for (char key : keys.toCharArray()) {
            Play.waitState(18, 1000);
            Play.press(key);
            Play.waitState(20, 1000);
        }
        Play.throughHelp();
        return game;
    }

    /** the quit dialog in play, or the winner's Menu; then the menu's first entry again */
    static void backToMenu(int entry) throws Exception {
        // In state 22, SOFT_LEFT opens the quit dialog (state 17) and SOFT_LEFT again confirms it;
        // on the winner's screen SOFT_RIGHT leaves directly.
        if (GameController.getState() == 22) {
            Play.press(Play.SOFT_LEFT);
            Play.waitState(17, 1000);
            Play.press(Play.SOFT_LEFT);
        } else {
            Play.press(Play.SOFT_RIGHT);
        }
        Play.waitState(1, 2000);
        // The menu keeps its selection, so as many LEFT moves as setUp made RIGHT moves return it
        // to the first entry for the next test.
        for (int i = 0; i < entry; i++) Play.press(Play.LEFT);
    }

    @Test
    public void chosenPlayersJoinWithTheirKeysAndComputerPlayersFillTheRest() throws Exception {
        Main game = setUp(1, 2, "1");
        // Two chosen players and one computer player give three handlers: the first on '5' (53),
        // the joiner on '1' (49), and key 0 for the computer.
        assertEquals(3, game.getHandlerCount());
        assertEquals(53, game.getHandler(0).getKey());
        assertEquals(49, game.getHandler(1).getKey());
        assertEquals(0, game.getHandler(2).getKey());
        Play.waitState(22, 5000);
        backToMenu(1);
    }

    @Test
    public void bumperRoundsLeadToTheStandingsAndTwoRoundsToTheWinner() throws Exception {
        Main game = setUp(1, 3, "19");
        Handler winner = game.getHandler(0);
        for (int round = 1; round <= 2; round++) {
            Play.waitState(22, 5000);
            synchronized (game) {
                // Setting a count of 4 under the lock is enough to end the round for this handler;
                // each won round then adds one badge.
                winner.count = 4;
            }
            Play.waitState(26, 1000);
            assertEquals(round, winner.getBadgeCount());
            Play.waitState(10, 3000);
        }
        // After two won rounds state 24 shows the winner, which findBestHandler must name.
        Play.waitState(24, 6000);
        assertSame(winner, game.findBestHandler());
        backToMenu(1);
    }

    @Test
    public void ballRoundsLeadToTheStandingsAndTwoMarksToTheWinner() throws Exception {
        Main game = setUp(2, 1, "");
        for (int round = 1; GameController.getState() != 24; round++) {
            Play.waitState(22, 6000);
            Cursor ball = game.getBall();
            synchronized (game) {
                // Every handler gets a count of 1 and the ball is put on the first handler, which
                // decides the round; rounds repeat until state 24, with at most 4 allowed.
                for (int i = 0; i < 3; i++) game.getHandler(i).count = 1;
                ball.position = game.getHandler(0).position;
            }
            Play.waitState(26, 5000);
            Play.until(() -> GameController.getState() == 24 || GameController.getState() == 22, 8000);
            if (round > 4) throw new AssertionError("no winner after 4 rounds");
        }
        assertNotNull(game.findBusiest());
        // The busiest handler holds two marks at the end, so two won rounds end a ball match as
        // well.
        assertEquals(2, game.findBusiest().getMarkCount());
        backToMenu(2);
    }

    @Test
    public void theCode3676ThenPoundDecidesTheRound() throws Exception {
        Main game = setUp(1, 1, "");
        Play.waitState(22, 5000);
        // Typing 3676 and then '#' in play ends the round at once, after which the states run 26,
        // 10, 23 and back to 22 for the next round.
        Play.type("3676#");
        Play.waitState(26, 1000);
        Play.waitState(10, 3000);
        Play.waitState(23, 4000);
        Play.waitState(22, 2000);
        backToMenu(1);
    }
}
