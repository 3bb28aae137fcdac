/*
 * Plays the level 7 boss fight. The player starts 40 units left of the king's map cell and waits
 * for his opening line. The test then strikes whenever the weapon sprite shows animation 52,
 * counting type-33 sprites every frame, until save byte 37 reaches 4 or two minutes pass.
 * Afterwards no links may remain, the boss must show animation 45 and the tile at row 23, column
 * 10 must read 8. Finally the player lines up with the king on z and walks into him, which must
 * raise hint level 8.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {
    /**
     * Counts type-33 sprites in slots 0 to 94; the test treats each one as a link of the king's
     * chain, so six at the start.
     */
    private int links(PlatformerCanvas canvas) {
        int n = 0;
        for (int i = 0; i < 95; i++)
            if (canvas.spriteType[i] == 33)
                n++;
        return n;
    }

    @Test
    public void eachHitCostsTheKingALinkThenHeIsBeatenAndTouchedForTheHint() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        final int[] king = Game.cell(7, 6, 14);
        game.enter(7, king[0] - 40, king[1]);
        final int boss = canvas.bossIndex;
        assertEquals(25, canvas.spriteType[boss]);
        assertEquals("a chain of six", 6, links(canvas));
        game.await("the king speaks", new Game.Condition() {
            public boolean holds() {
                return canvas.focusIndex == boss;
            }
        });
        assertEquals(canvas.getString(46), canvas.subtitle);
        game.dismiss();
        int left = 6;
        long end = System.currentTimeMillis() + 120000;
        while (canvas.getSaveByte(37) != 4 && System.currentTimeMillis() < end) {
            if (canvas.spriteAnim[canvas.weaponIndex] == 52)
                game.press(Game.STRIKE);
            game.frames(1);
            int now = links(canvas);
            // The count is checked after every single frame, so losing two links in one frame
            // fails even if the total ends right.
            assertTrue("a hit costs one link", now == left || now == left - 1);
            left = now;
        }
        game.frames(1); // the frame that beat him ends
        assertEquals("the king is beaten", 4, canvas.getSaveByte(37));
        assertEquals(0, left);
        assertEquals(45, canvas.spriteAnim[boss]);
        assertEquals("patch 9 opens", 8, canvas.tileMap[23 * canvas.tileCols + 10]);
        game.frames(30);
        final int z = canvas.spriteZ[boss];
        game.walk(z > game.position()[2] ? Game.DOWN : Game.UP, "in line with the king", new Game.Condition() {
            public boolean holds() {
                return Math.abs(game.position()[2] - z) < 6;
            }
        });
        assertEquals("he hurts no more", 100, canvas.getSaveByte(51));
        game.walk(Game.RIGHT, "touching him", new Game.Condition() {
            public boolean holds() {
                return canvas.hintLevel == 8;
            }
        });
        assertEquals(8, canvas.getSaveByte(34));
        assertEquals(canvas.playerIndex, canvas.focusIndex);
        game.dismiss();
    }
}
