/*
 * Walks the player onto the hub's step and down its far side. Position index 1 is the height: 0 on
 * the floor, negative while raised. Walks from three sides must each end at height 0, and save
 * short 56 must hold that height. A direct moveActor call then checks a climb down at the map's
 * bottom row.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class StepTest {
    @Test
    public void crossingTheHubsStepEndsOnTheFloorFromEverySideAndNoClimbPassesTheMapsBottomRow() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.newGame();
        game.play();
        // Each walk holds its key only until its condition holds, so the next walk starts from
        // that point.
        game.walk(Game.RIGHT, "x 52", new Game.Condition() {
            public boolean holds() {
                return game.position()[0] >= 52;
            }
        });
        game.walk(Game.UP, "z -1044", new Game.Condition() {
            public boolean holds() {
                return game.position()[2] <= -1044;
            }
        });
        // The height goes negative once the player is raised onto the step.
        game.walk(Game.LEFT, "up the step", new Game.Condition() {
            public boolean holds() {
                return game.position()[1] < 0;
            }
        });
        game.walk(Game.LEFT, "down its far side", new Game.Condition() {
            public boolean holds() {
                return game.position()[1] == 0;
            }
        });
        // Each 30-frame hold must end on the floor; a single nonzero height fails at once.
        for (int key : new int[] { Game.RIGHT, Game.DOWN, Game.RIGHT }) {
            game.hold(key, 30);
            assertEquals("on the floor", 0, game.position()[1]);
        }
        assertEquals("the saved height", 0, canvas.getSaveShort(56));
        // a climb down through stacked tiles stops at the map's bottom row
        game.command(canvas.exitCommand);
        // Movement is zeroed and the look point is put at x 0 on the world's last row.
        canvas.stepX = canvas.stepZ = canvas.moveY = canvas.lookX = 0;
        canvas.lookY = canvas.worldHeight - 1;
        // tileCount - tileCols is the first cell of the bottom row. Its tile id picks a 32-entry
        // row of tilePixels, and the value at offset 24 picks a 16-entry row of tileFlags.
        int tile = canvas.tilePixels[(canvas.tileMap[canvas.tileCount - canvas.tileCols] << 5) + 24];
        canvas.tileFlags[(tile << 4) + 8] = 15;
        // With flags 15 on that tile, moveActor must return -999 instead of moving the actor below
        // the bottom row.
        assertEquals(-999, canvas.moveActor());
    }
}
