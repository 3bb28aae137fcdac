/*
 * Moves through the main menu to the high-score page and then to help. It checks that the score
 * table lists three ranks and that holding DOWN and UP scrolls help.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScoresAndHelpTest {
    @Test
    public void highScoresListThreeRanksAndHelpScrolls() throws Exception {
        Game game = Game.start();
        game.toMainMenu(0);
        PlatformerCanvas canvas = game.canvas;
        // Two DOWNs and FIRE open page 3, the score table.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(3);
        assertEquals(3, canvas.entryTotal);
        for (int rank = 0; rank < 3; rank++)
            assertEquals(251, canvas.entryType[rank]);
        game.press(Game.FIRE);
        game.page(0);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(4);
        assertTrue("help has several paragraphs", canvas.entryTotal >= 4);
        // Help opens at the top, with scrollOffset 0.
        assertEquals(0, canvas.scrollOffset);
        // Sixty frames of DOWN must move the offset above 0, so help has to be taller than the
        // screen.
        game.hold(Game.DOWN, 60);
        assertTrue("help is longer than the screen and scrolls", canvas.scrollOffset > 0);
        int scrolled = canvas.scrollOffset;
        game.hold(Game.UP, 20);
        assertTrue("and scrolls back", canvas.scrollOffset < scrolled);
        // The menu command takes the player from help back to page 0.
        game.command(canvas.menuCommand);
        game.page(0);
    }
}
