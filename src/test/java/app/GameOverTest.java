/*
 * Stores the name ZED, sets save short 52 to 250 and save byte 51 to 20, then lets the level 0
 * walker touch the player until state 4. After Fire returns to the menu, reloading the save must
 * list ZED first in the high scores with 50, and an empty second score.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void atHealthZeroTheScoreEntersTheHighScores() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        canvas.setNameAt(-1, new StringBuffer("ZED"));
        canvas.setSaveShort(52, 250);
        canvas.setSaveByte(51, 20);
        int[] walker = Game.cell(0, 20, 4);
        game.enter(0, walker[0], walker[1] + 40);
        game.await("game over", new Game.Condition() {
            public boolean holds() {
                return canvas.state == 4;
            }
        });
        assertEquals(0, canvas.getSaveByte(51));
        game.press(Game.FIRE);
        game.page(0);
        canvas.loadSave("sav", 0);
        assertEquals("ZED", canvas.getNameAt(0).toString());
        assertEquals(50, canvas.getScore(0));
        assertEquals(0, canvas.getScore(1));
    }
}
