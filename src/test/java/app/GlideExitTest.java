/*
 * Follows the wings quest. Talking to the type-3 sprite at level 5 cell (20, 8) sets save byte 47.
 * The one at level 6 cell (10, 4) sets bit 2 of byte 10. A jump and glide from level 6 cell (3, 8)
 * must then clear the pits. The exit on the left loads the hub with bit 8 added to byte 10, two
 * tiles set to 8, the player at cell (9, 15)'s x and hint string 51 shown. Leaving level 4 to the
 * right changes a third tile.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class GlideExitTest {
    @Test
    public void wingsGlideOverThePitsToTheSecondExitsWhichOpenTheHub() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int[] at = Game.cell(5, 18, 6);
        game.enter(5, at[0], at[1]);
        // If find returns -1, talkTo still stops as soon as a hint shows, and the subtitle check
        // below then decides.
        game.talkTo(Game.RIGHT, game.find(3, 5, 20, 8));
        assertEquals(canvas.getString(24) + " " + canvas.getString(44), canvas.subtitle);
        game.dismiss();
        assertEquals("the wings", 1, canvas.getSaveByte(47));
        game.quitToMenu();
        at = Game.cell(6, 12, 6);
        game.enter(6, at[0], at[1]);
        game.talkTo(Game.LEFT, game.find(3, 6, 10, 4));
        game.dismiss();
        assertEquals("the hub's way", 2, canvas.getSaveByte(10) & 2);
        game.quitToMenu();
        at = Game.cell(6, 3, 8);
        game.enter(6, at[0], at[1]);
        final int p = canvas.playerIndex;
        game.hold(Game.FIRE, 1);
        game.await("the height of the jump", new Game.Condition() {
            public boolean holds() {
                return (canvas.scriptFlags & 2) != 0;
            }
        });
        game.hold(Game.FIRE, 1);
        assertEquals("a second jump glides", 64, canvas.spriteAnim[p]);
        game.await("the landing", new Game.Condition() {
            public boolean holds() {
                // Also stops on a death, so a glide that falls short is reported by the next
                // assertion instead of a time-out.
                return canvas.spriteAnim[p] == 0 && canvas.jumpY == 0 || canvas.deathFlag != 0;
            }
        });
        assertEquals("over the pits", 0, canvas.deathFlag);
        game.walk(Game.LEFT, "the second exit", new Game.Condition() {
            public boolean holds() {
                return canvas.levelIndex == 0;
            }
        });
        game.level(0);
        assertEquals(8 | 2, canvas.getSaveByte(10));
        assertEquals("patch 1 opens", 8, canvas.tileMap[16 * canvas.tileCols + 9]);
        assertEquals("patch 3 opens", 8, canvas.tileMap[20 * canvas.tileCols + 21]);
        assertEquals(Game.cell(0, 9, 15)[0], game.position()[0]);
        game.play();
        assertEquals("the hint message", canvas.getString(51), canvas.subtitle);
        game.dismiss();
        game.quitToMenu();
        at = Game.cell(4, 10, 10);
        game.enter(4, at[0], at[1]);
        game.walk(Game.RIGHT, "the exit of level 4", new Game.Condition() {
            public boolean holds() {
                return canvas.levelIndex == 0;
            }
        });
        game.level(0);
        assertEquals("patch 0 opens", 8, canvas.tileMap[24 * canvas.tileCols + 8]);
    }
}
