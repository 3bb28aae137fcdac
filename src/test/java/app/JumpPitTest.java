/*
 * Starts a new game in level 0, walks right for 14 frames and jumps with a one-frame Fire. The
 * jump must show animation 58, rise above jumpY -30, fall with animation 60 and land at height 0
 * alive, more than 160 units right of the start. Walking back left must kill the player (deathFlag
 * 1, animation 52). The player then reappears at save shorts 54 and 58.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class JumpPitTest {
    @Test
    public void jumpRisesFallsAndCrossesThePitWhileWalkingIntoItKills() throws Exception {
        final Game game = Game.start();
        game.newGame();
        final PlatformerCanvas canvas = game.canvas;
        game.play();
        final int p = canvas.playerIndex;
        int[] start = game.position();
        game.hold(Game.RIGHT, 14);
        game.hold(Game.FIRE, 1);
        assertEquals("fire jumps", 58, canvas.spriteAnim[p]);
        game.await("the rise", new Game.Condition() {
            public boolean holds() {
                return canvas.jumpY < -30;
            }
        });
        game.await("the fall", new Game.Condition() {
            public boolean holds() {
                return canvas.spriteAnim[p] == 60;
            }
        });
        game.await("the landing", new Game.Condition() {
            public boolean holds() {
                // Stops on a death as well, so a jump into the pit is reported by the deathFlag
                // assertion rather than a time-out.
                return canvas.spriteAnim[p] == 0 && canvas.jumpY == 0 || canvas.deathFlag != 0;
            }
        });
        assertEquals(0, game.position()[1]);
        assertEquals("the jump crossed the pit", 0, canvas.deathFlag);
        int[] beyond = game.position();
        assertTrue(beyond[0] - start[0] > 4 * 40);
        canvas.keyPressed(Game.LEFT);
        game.await("walking back into the pit kills", new Game.Condition() {
            public boolean holds() {
                return canvas.deathFlag == 1;
            }
        });
        canvas.keyReleased(Game.LEFT);
        assertEquals(52, canvas.spriteAnim[p]);
        game.await("the player comes back", new Game.Condition() {
            public boolean holds() {
                return canvas.deathFlag == 0 && canvas.spriteAnim[p] == 0;
            }
        });
        int[] back = game.position();
        assertEquals("at the last safe spot", canvas.getSaveShort(54), back[0]);
        assertEquals(canvas.getSaveShort(58), back[2]);
        // 4 * 40 repeats the jump-distance bound: the respawn must lie past the pit, yet not
        // beyond where the jump landed.
        assertTrue("on the side the player came from", back[0] - start[0] >= 4 * 40 && back[0] <= beyond[0]);
    }
}
