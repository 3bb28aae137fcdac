/*
 * Checks level 1's timed goals. Walking right until goalsLeft drops from 3 to 2 turns the tile at
 * row 11, column 11 from 71 to 72 and starts barTimer. Stepping left and letting the bar empty
 * must restore tile 71 and all three goals. Collecting every goal before the bar ends sets save
 * byte 11 to 1 and two further tiles to 8. It also sets hintLevel to -1 and shows string 51, which
 * one Fire clears.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class GoalTest {
    @Test
    public void allGoalsBeforeTheBarRunsOutOpenThePatchesAndShowTheHint() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int[] at = Game.cell(1, 10, 10);
        game.enter(1, at[0], at[1]);
        assertEquals(3, canvas.goalCount);
        game.walk(Game.RIGHT, "the first goal", new Game.Condition() {
            public boolean holds() {
                return canvas.goalsLeft == 2;
            }
        });
        assertEquals(72, canvas.tileMap[11 * canvas.tileCols + 11]);
        assertTrue(canvas.barTimer > 0);
        game.hold(Game.LEFT, 12);
        game.await("the bar runs out", new Game.Condition() {
            public boolean holds() {
                return canvas.barTimer == 0;
            }
        });
        assertEquals("the goals come back", 71, canvas.tileMap[11 * canvas.tileCols + 11]);
        assertEquals(3, canvas.goalsLeft);
        game.walk(Game.RIGHT, "all goals", new Game.Condition() {
            public boolean holds() {
                return canvas.goalsLeft == 0 && canvas.focusIndex == canvas.playerIndex;
            }
        });
        assertEquals(1, canvas.getSaveByte(11));
        assertEquals("patch 4 opens", 8, canvas.tileMap[23 * canvas.tileCols + 18]);
        assertEquals("patch 5 opens", 8, canvas.tileMap[31 * canvas.tileCols + 32]);
        assertEquals("the hint message", canvas.playerIndex, canvas.focusIndex);
        assertEquals(-1, canvas.hintLevel);
        assertEquals(canvas.getString(51), canvas.subtitle);
        game.press(Game.FIRE);
        assertEquals(0, canvas.focusIndex);
    }
}
