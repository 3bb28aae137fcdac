/*
 * Gives the player the wings through save byte 47 and starts in level 6. It jumps with a two-frame
 * Fire and waits for bit 2 of scriptFlags, which is taken as the top of the jump. A second Fire
 * must then show the glide animation 64, and a third the fall animation 60.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class GlideEndTest {
    @Test
    public void fireDuringAGlideTurnsItIntoAFall() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        canvas.setSaveByte(47, 1);
        int[] at = Game.cell(6, 3, 4);
        game.enter(6, at[0], at[1]);
        final int p = canvas.playerIndex;
        game.hold(Game.FIRE, 2);
        game.await("the height of the jump", new Game.Condition() {
            public boolean holds() {
                return (canvas.scriptFlags & 2) != 0;
            }
        });
        game.hold(Game.FIRE, 2);
        assertEquals("a glide", 64, canvas.spriteAnim[p]);
        game.hold(Game.FIRE, 2);
        assertEquals("a fall", 60, canvas.spriteAnim[p]);
    }
}
