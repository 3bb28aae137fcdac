package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class StepTest {
    @Test
    public void crossingTheHubsStepEndsOnTheFloorFromEverySide() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.newGame();
        game.play();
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
        for (int key : new int[] { Game.RIGHT, Game.DOWN, Game.RIGHT }) {
            game.hold(key, 30);
            assertEquals("on the floor", 0, game.position()[1]);
        }
        assertEquals("the saved height", 0, canvas.getSaveShort(56));
    }
}
