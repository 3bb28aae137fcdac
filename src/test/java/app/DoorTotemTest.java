/*
 * Places the player in level 4 and waits until the chasing companion, whose spriteParamA reads 37,
 * is within 18 units of x 224. It then walks down into a door so the hub loads. The delivery must
 * count in level 4's save byte 22, not the hub's byte 18, and hub slot 37 must keep type 40.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTotemTest {
    @Test
    public void aTotemDeliveredDuringADoorCountsForItsOwnLevel() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        game.enter(4, 276, -532);
        game.await("the companion nearly at the totem", new Game.Condition() {
            public boolean holds() {
                return canvas.spriteParamA[canvas.chaseIndex] == 37 && canvas.spriteX[canvas.chaseIndex] > 224 - 18;
            }
        });
        game.walk(Game.DOWN, "the door", new Game.Condition() {
            public boolean holds() {
                return canvas.interactIndex != 0;
            }
        });
        game.level(0);
        assertEquals("level 4's count", 9, canvas.getSaveByte(22));
        assertEquals("the hub's count", 0, canvas.getSaveByte(18));
        assertEquals("the hub keeps its door mark", 40, canvas.spriteType[37]);
    }
}
