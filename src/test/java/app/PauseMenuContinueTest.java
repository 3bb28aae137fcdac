/*
 * Pauses a running game by hiding the canvas and checks two ways back into play: the # key, and
 * the second entry of the in-game menu. It then quits through the first entry and checks that the
 * menu offers continue, which restores the position recorded before the pause.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuContinueTest {
    @Test
    public void pauseInGameMenuAndContinue() throws Exception {
        final Game game = Game.start();
        game.newGame();
        final PlatformerCanvas canvas = game.canvas;
        game.play();
        game.hold(Game.RIGHT, 8);
        int[] left = game.position();
        // Hiding the canvas is what pauses play; two frames run before the pause state 8 is
        // checked.
        canvas.hideNotify();
        game.frames(2);
        assertEquals("the pause screen", 8, canvas.state);
        game.press(Game.HASH);
        assertEquals("# resumes", 0, canvas.state);
        game.command(canvas.resumeCommand);
        assertEquals("the quit menu", 2, canvas.state);
        assertEquals(1, canvas.selectedEntry);
        game.press(Game.FIRE);
        assertEquals("its second choice plays on", 0, canvas.state);
        game.command(canvas.resumeCommand);
        game.press(Game.UP);
        assertEquals(0, canvas.selectedEntry);
        game.press(Game.FIRE);
        // Quitting lands on page 0. FIRE there leads to page 1, where a second entry (continue) is
        // listed and preselected.
        game.page(0);
        game.press(Game.FIRE);
        game.page(1);
        assertEquals("continue is offered", 2, canvas.entryTotal);
        assertEquals(1, canvas.selectedEntry);
        game.press(Game.FIRE);
        game.level(0);
        assertArrayEquals("the saved position", left, game.position());
        game.play();
    }
}
