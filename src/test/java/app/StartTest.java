/*
 * Follows the start-up stages, waiting for track 0 to reach state 400 and timing the splash
 * screen. Each later stage is reached with FIRE, up to stage 20.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensFollowAndMusicPlays() throws Exception {
        final Game game = Game.start();
        game.stage(1);
        game.await("track 0 started", new Game.Condition() {
            public boolean holds() {
                return game.canvas.getTrackState(0) == 400;
            }
        });
        assertEquals(0, game.canvas.currentTrack);
        // Timing starts once track 0 is playing; stage 2 must not arrive before 2000 ms have
        // passed.
        long shown = System.currentTimeMillis();
        game.stage(2);
        assertTrue("a splash shows about 3 s", System.currentTimeMillis() - shown > 2000);
        game.press(Game.FIRE);
        game.stage(3);
        game.press(Game.FIRE);
        game.stage(20);
    }
}
