/*
 * Starts a new game and checks level 0 and the default name AAA, then plays. Holding Up for 70
 * frames must move toward -z with x unchanged and climb a step (negative y) to a wall that 10 more
 * frames cannot pass. Down then moves +z, and Right covers over 20 units in 10 frames with the
 * camera following. Left moves -x. By then the HUD, at y 19 when play began, must have slid above
 * -20, and Exit shows the status screen.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {
    @Test
    public void statusScreenThenTheFourDirectionsStepAndWall() throws Exception {
        final Game game = Game.start();
        game.newGame();
        final PlatformerCanvas canvas = game.canvas;
        assertEquals(0, canvas.levelIndex);
        assertEquals("AAA", canvas.text.toString());
        game.play();
        assertEquals("the HUD is in", 19, canvas.healthY);
        assertEquals(19, canvas.scoreY);
        int[] start = game.position();
        game.hold(Game.UP, 70);
        int[] at = game.position();
        assertTrue("up moves -z", at[2] < start[2] && at[0] == start[0]);
        assertTrue("the step is climbed", at[1] < 0);
        game.hold(Game.UP, 10);
        assertEquals("the wall stops the player", at[2], game.position()[2]);
        game.hold(Game.DOWN, 5);
        assertTrue("down moves +z", game.position()[2] > at[2]);
        at = game.position();
        int camera = canvas.cameraX;
        game.hold(Game.RIGHT, 10);
        assertTrue("right moves +x", game.position()[0] > at[0] + 20);
        assertTrue("the camera follows", canvas.cameraX > camera);
        at = game.position();
        game.hold(Game.LEFT, 5);
        assertTrue("left moves -x", game.position()[0] < at[0]);
        assertTrue("the HUD slid out again", canvas.healthY <= -20 && canvas.scoreY <= -20);
        game.command(canvas.exitCommand);
        assertEquals("the Exit soft key shows the status screen", 1, canvas.state);
        game.play();
    }
}
