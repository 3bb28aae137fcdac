/*
 * Tests the weapon stroke, breaking a solid with a grab, a door to level 1 and back, and a
 * teleport on level 0. Marks are type-40 sprites whose param B carries a code, and assertOnMark
 * compares the player's position with the mark holding a given code. The steps run in a fixed
 * order because each one starts where the last left the player.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class StrikeGrabDoorTest {
    private Game game;
    private PlatformerCanvas canvas;

    /**
     * Scans sprites from slot 0 up to spriteTotal and stops at the first type-40 sprite whose
     * param B equals code. It fails if no such mark exists.
     */
    private void assertOnMark(int code) {
        for (int i = 0; i < canvas.spriteTotal; i++)
            if (canvas.spriteType[i] == 40 && canvas.spriteParamB[i] == code) {
                assertArrayEquals(new int[] { canvas.spriteX[i], canvas.spriteY[i], canvas.spriteZ[i] }, game.position());
                return;
            }
        fail("no mark " + code);
    }

    @Test
    public void strikeGrabDoorsAndTeleport() throws Exception {
        game = Game.start();
        game.newGame();
        canvas = game.canvas;
        game.play();
        final int weapon = canvas.weaponIndex;
        // Two strokes in a row check that the weapon can strike again once it is back at rest.
        for (int stroke = 0; stroke < 2; stroke++) {
            // The weapon must pass restX + 8, which is 36 pixels past the player's x at the moment
            // of the stroke.
            final int restX = game.position()[0] + 28;
            game.press(Game.STRIKE);
            assertEquals("the weapon strikes", 46, canvas.spriteAnim[weapon]);
            // Bits 1 and 2 (mask 6) of the weapon's flags are clear while it strikes in the facing
            // direction.
            assertEquals("in the facing direction", 0, canvas.spriteFlags[weapon] & 6);
            game.await("the weapon travels", new Game.Condition() {
                public boolean holds() {
                    return canvas.spriteX[weapon] > restX + 8;
                }
            });
            game.await("the weapon comes back to rest", new Game.Condition() {
                public boolean holds() {
                    // Rest is animation 52 with flag bit 2 set; the next stroke is pressed only
                    // once both are true.
                    return canvas.spriteAnim[weapon] == 52 && (canvas.spriteFlags[weapon] & 2) != 0;
                }
            });
        }
        // The cell at row 11, column 12 holds tile 6; the grab turns it into 5.
        final int solid = 11 * canvas.tileCols + 12;
        assertEquals(6, canvas.tileMap[solid]);
        game.hold(Game.LEFT, 40);
        // Forty frames bring the player against the solid. Five more frames must leave the
        // position unchanged.
        final int[] stopped = game.position();
        game.hold(Game.LEFT, 5);
        assertArrayEquals("the solid stops the player", stopped, game.position());
        game.press(Game.GRAB);
        game.await("the grab breaks the solid", new Game.Condition() {
            public boolean holds() {
                return canvas.tileMap[solid] == 5;
            }
        });
        // The walk ends when levelIndex turns to 1.
        game.walk(Game.LEFT, "the door to level 1", new Game.Condition() {
            public boolean holds() {
                return canvas.levelIndex == 1;
            }
        });
        game.level(1);
        // The player arrives on the mark with code 11 on level 1, and also on level 0 on the way
        // back.
        assertOnMark(11);
        game.play();
        game.walk(Game.RIGHT, "the door back", new Game.Condition() {
            public boolean holds() {
                return canvas.levelIndex == 0;
            }
        });
        game.level(0);
        assertOnMark(11);
        game.play();
        final int[] before = game.position();
        // A change of x while walking UP shows that the teleport has moved the player.
        game.walk(Game.UP, "the teleport", new Game.Condition() {
            public boolean holds() {
                return game.position()[0] != before[0];
            }
        });
        game.await("the arrival", new Game.Condition() {
            public boolean holds() {
                // The player's animation returns to 0 when the arrival finishes.
                return canvas.spriteAnim[canvas.playerIndex] == 0;
            }
        });
        assertEquals(0, canvas.levelIndex);
        // The teleport keeps the player on level 0 and places it on mark 0.
        assertOnMark(0);
    }
}
