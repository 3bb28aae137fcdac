/*
 * Checks that gate seven in level 2 holds until the key is taken. Holding Left 40 frames at cell
 * (14, 12) must leave save byte 20 at 0. In level 1, the type-3 keeper at cell (20, 8) shows hint
 * string 42 and a scrolling line of strings 24 and 47, after which byte 40 reads 4. Walking right
 * sets bit 1 of byte 46, empties the keeper's slot and counts one item in byte 27. The gate then
 * sets byte 20 to 9.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyGateTest {
    @Test
    public void theGoldKeysKeeperGivesTheKeyThatOpensGateSeven() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int[] atGate = Game.cell(2, 14, 12);
        game.enter(2, atGate[0], atGate[1]);
        game.hold(Game.LEFT, 40);
        assertEquals("the gate stops the player without its key", 0, canvas.getSaveByte(20));
        game.quitToMenu();
        int[] atKeeper = Game.cell(1, 18, 6);
        game.enter(1, atKeeper[0], atKeeper[1]);
        final int keeper = game.find(3, 1, 20, 8);
        game.talkTo(Game.RIGHT, keeper);
        assertEquals(canvas.getString(42), canvas.hintText);
        assertEquals(canvas.getString(24) + " " + canvas.getString(47), canvas.subtitle);
        int x = canvas.subtitleX;
        game.frames(5);
        assertTrue("the line scrolls", canvas.subtitleX < x);
        game.dismiss();
        assertEquals("the keeper waits", 4, canvas.getSaveByte(40));
        game.walk(Game.RIGHT, "the key", new Game.Condition() {
            public boolean holds() {
                return (canvas.getSaveByte(46) & 1) != 0 && canvas.spriteType[keeper] == -1;
            }
        });
        assertEquals("the level's items", 1, canvas.getSaveByte(27));
        game.quitToMenu();
        game.enter(2, atGate[0], atGate[1]);
        game.walk(Game.LEFT, "the gate opens", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(20) == 9;
            }
        });
    }
}
