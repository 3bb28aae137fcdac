/*
 * Checks that a save left at stage 3 of the sage's reward still pays out on the next talk,
 * finishing at 4 and setting the quest bit in save byte 13.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class SageQuitTest {
    @Test
    public void aGameSavedDuringTheSagesRewardGivesItOnTheNextTouch() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        // Stage 3 lies between the 2 the idol sets and the 4 a finished reward leaves.
        canvas.setSaveByte(35, 3);
        int[] at = Game.cell(3, 2, 8);
        game.enter(3, at[0], at[1]);
        game.talkTo(Game.RIGHT, game.find(15, 3, 4, 10));
        game.frames(2);
        assertEquals(canvas.getString(24) + " " + canvas.getString(33) + " " + canvas.getString(51), canvas.subtitle);
        game.dismiss();
        assertEquals(4, canvas.getSaveByte(35));
        // Only bit 2 of save byte 13 is masked out, so any other bits set there cannot affect the
        // check.
        assertEquals("the quest way", 2, canvas.getSaveByte(13) & 2);
    }
}
