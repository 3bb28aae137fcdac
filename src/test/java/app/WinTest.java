/*
 * Presets three hint bits, then talks twice to the keeper on level 4 so that the last hint wins
 * the game. It checks that save byte 50 becomes 99 and that the name set at the start appears at
 * rank 0 with a score of 100.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class WinTest {
    @Test
    public void theLastHintWinsWithAHundredPercentInTheHighScores() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        canvas.setNameAt(-1, new StringBuffer("WIN"));
        // Bits 1, 2 and 8 are preset, so the keeper's hint bit 4 completes 15.
        canvas.setSaveByte(34, 1 | 2 | 8);
        int[] at = Game.cell(4, 8, 2);
        game.enter(4, at[0], at[1]);
        final int keeper = game.find(3, 4, 10, 4);
        game.talkTo(Game.RIGHT, keeper);
        // The first talk shows string 24 followed by a lone space. FIRE then moves save byte 39 to
        // 4, which the second talk needs.
        assertEquals(canvas.getString(24) + " ", canvas.subtitle);
        game.press(Game.FIRE);
        game.frames(2);
        assertEquals(4, canvas.getSaveByte(39));
        game.talkTo(Game.RIGHT, keeper);
        assertEquals("the hint screen", 4, canvas.hintLevel);
        assertEquals(15, canvas.getSaveByte(34));
        assertEquals(canvas.getString(37), canvas.subtitle);
        game.press(Game.FIRE);
        // FIRE on the win subtitle ends the game and returns to page 0.
        game.page(0);
        assertEquals("no game in progress", 99, canvas.getSaveByte(50));
        assertEquals("WIN", canvas.getNameAt(0).toString());
        // The name set before the game now heads rank 0 with a score of 100.
        assertEquals(100, canvas.getScore(0));
    }
}
