/*
 * Plays the main menu through keys and soft-key commands, checking that the selection moves, wraps
 * and survives a trip into a page and back.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void selectionMovesFireEntersAndBackReturns() throws Exception {
        Game game = Game.start();
        game.toMainMenu(0);
        PlatformerCanvas canvas = game.canvas;
        assertEquals(canvas.getString(25), canvas.playCommand.getLabel());
        assertEquals(canvas.getString(26), canvas.menuCommand.getLabel());
        assertEquals(0, canvas.selectedEntry);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.UP);
        assertEquals(1, canvas.selectedEntry);
        game.press(Game.FIRE);
        game.page(2);
        game.command(canvas.menuCommand);
        game.page(0);
        assertEquals("the selection comes back", 1, canvas.selectedEntry);
        game.press(Game.UP);
        game.press(Game.UP);
        // From entry 1, the first up reaches 0 and the second wraps to the last entry, 4.
        assertEquals("the selection wraps round", 4, canvas.selectedEntry);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.command(canvas.playCommand);
        game.page(4);
        game.press(Game.HASH);
        game.page(0);
        // Four downs from 4 wrap through 0 to 3, and the hash key leaves page 4 with that
        // selection kept.
        assertEquals(3, canvas.selectedEntry);
    }
}
