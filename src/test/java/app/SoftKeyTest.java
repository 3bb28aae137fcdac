/*
 * Uses the four soft-key commands during play in turn. Each alternates between a screen and play
 * (state 0), and the label of the command just used is read after each step.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoftKeyTest {
    @Test
    public void theSoftKeysInPlayAreLabelledWithWhatTheyDo() throws Exception {
        final Game game = Game.start();
        game.newGame();
        final PlatformerCanvas canvas = game.canvas;
        game.play();
        game.command(canvas.resumeCommand);
        assertEquals("the in-game menu", 2, canvas.state);
        assertEquals("Menu", canvas.resumeCommand.getLabel());
        // Used from the menu (state 2), quitCommand returns to play, and its label then reads
        // "Resume".
        game.command(canvas.quitCommand);
        assertEquals("back to play", 0, canvas.state);
        assertEquals("Resume", canvas.quitCommand.getLabel());
        game.command(canvas.exitCommand);
        assertEquals("the status screen", 1, canvas.state);
        assertEquals("Status", canvas.exitCommand.getLabel());
        // retryCommand likewise returns from the status screen (state 1) to play and reads
        // "Resume".
        game.command(canvas.retryCommand);
        assertEquals("back to play", 0, canvas.state);
        assertEquals("Resume", canvas.retryCommand.getLabel());
    }
}
