/*
 * Writes a save marked as level 3 and checks that Play then offers two lines with Continue
 * preselected. Choosing the new-game line asks on page 7: Down then Fire there returns to page 1,
 * while Fire alone goes on to name entry on page 14, which # leaves. Continuing afterwards must
 * load level 3.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void savedGameAsksBeforeOverwriteAndContinueResumesIt() throws Exception {
        final Game game = Game.start();
        game.toMainMenu(0);
        final PlatformerCanvas canvas = game.canvas;
        canvas.setSaveByte(50, 3);
        canvas.writeSave("sav");
        game.press(Game.FIRE);
        game.page(1);
        assertEquals(2, canvas.entryTotal);
        assertEquals("continue is preselected", 1, canvas.selectedEntry);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.page(7);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(1);
        assertEquals("back on the new game line", 0, canvas.selectedEntry);
        game.press(Game.FIRE);
        game.page(7);
        game.press(Game.FIRE);
        game.page(14);
        game.press(Game.HASH);
        game.page(1);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // A stage of 50 or more is taken as the level having begun loading, as in NewGameTest.
        game.await("the saved game loads", new Game.Condition() {
            public boolean holds() {
                return canvas.stage >= 50;
            }
        });
        assertEquals(3, canvas.levelIndex);
    }
}
