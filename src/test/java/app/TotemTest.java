/*
 * Takes three totems on level 0: by touch, by a weapon stroke and by a grab. Save byte 18 counts
 * what has been taken, and save short 52 the points. Each totem adds 5 to both, so they go 5, 10
 * and 15. After quitting and continuing, all three sprite slots must be empty.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class TotemTest {
    private Game game;
    private PlatformerCanvas canvas;

    /**
     * Walks in the key's direction until save byte 18 exceeds the count it had before. The count
     * is copied into a final local so the inner condition can read it.
     */
    private void take(int key, int count) throws InterruptedException {
        final int now = count;
        game.walk(key, "a totem taken", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(18) > now;
            }
        });
    }

    @Test
    public void touchingStrikingAndGrabbingTakeTotemsThatStayTaken() throws Exception {
        game = Game.start();
        canvas = game.canvas;
        game.toMainMenu(0);
        int[] at = Game.cell(0, 3, 3);
        game.enter(0, at[0], at[1]);
        // The three find calls return the sprite slots of the touched, struck and grabbed totems.
        final int touched = game.find(2, 0, 4, 4), struck = game.find(11, 0, 6, 6), grabbed = game.find(10, 0, 7, 7);
        take(Game.RIGHT, 0);
        assertEquals(5, canvas.getSaveByte(18));
        assertEquals(5, canvas.getSaveShort(52));
        assertEquals("the jingle plays", 1, canvas.currentTrack);
        // The taken totem shows frame 98 plus its value, 103 for the 5 it gave.
        assertEquals("the totem shows its number", 98 + 5, canvas.spriteFrame[touched]);
        final int y = canvas.spriteY[touched];
        // The number rises, so the totem's y must fall below its value at pickup.
        game.await("the number rises", new Game.Condition() {
            public boolean holds() {
                return canvas.spriteY[touched] < y;
            }
        });
        // Holding RIGHT for 40 frames leaves the count at 5, so the box blocks the player.
        game.hold(Game.RIGHT, 40);
        assertEquals("the box stops the player", 5, canvas.getSaveByte(18));
        game.press(Game.STRIKE);
        game.await("the stroke takes the box", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(18) == 10;
            }
        });
        game.hold(Game.RIGHT, 40);
        assertEquals(10, canvas.getSaveByte(18));
        game.press(Game.GRAB);
        game.await("the grab takes the box", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(18) == 15;
            }
        });
        assertEquals(15, canvas.getSaveShort(52));
        game.quitToMenu();
        game.continueLevel(0);
        // Slot type -1 marks a removed sprite; the save keeps all three removed after continuing.
        for (int slot : new int[] { touched, struck, grabbed })
            assertEquals("a taken totem stays taken", -1, canvas.spriteType[slot]);
    }
}
