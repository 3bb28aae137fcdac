/*
 * Plays the sage's quest and the collector's points reward, reading save bytes, tile cells and
 * hint fields after each talk. Save byte 35 moves from 2 after the idol to 4 after the reward.
 * Each finished quest sets its own bit in save byte 34, and the sage's reward opens map cells on
 * level 3. The steps run in order because each talk depends on the save state left by the one
 * before.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest {
    @Test
    public void theSagesIdolAndTheCollectorsPointsEachGiveAHint() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int[] at = Game.cell(3, 2, 8);
        game.enter(3, at[0], at[1]);
        final int sage = game.find(15, 3, 4, 10);
        game.talkTo(Game.RIGHT, sage);
        // The first talk gives the sage's hint text and subtitle before the idol is found.
        assertEquals(canvas.getString(30), canvas.hintText);
        assertEquals(canvas.getString(31), canvas.subtitle);
        game.dismiss();
        // The walk ends as soon as the idol sets save byte 35 to 2, so the player stops on the
        // idol's cell.
        game.walk(Game.LEFT, "the idol", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(35) == 2;
            }
        });
        game.frames(2);
        assertEquals(canvas.getString(50), canvas.subtitle);
        game.dismiss();
        game.talkTo(Game.RIGHT, sage);
        // The reward subtitle is three strings joined by single spaces: 24, 33 and 51.
        assertEquals(canvas.getString(24) + " " + canvas.getString(33) + " " + canvas.getString(51), canvas.subtitle);
        game.dismiss();
        assertEquals(4, canvas.getSaveByte(35));
        // A cell's index is row * tileCols + column, here row 23 and column 9; tile 8 there shows
        // the patch has opened.
        assertEquals("patch 7 opens", 8, canvas.tileMap[23 * canvas.tileCols + 9]);
        game.talkTo(Game.RIGHT, sage);
        assertEquals("the hint screen", 1, canvas.hintLevel);
        // Bit 1 of save byte 34 records this hint.
        assertEquals(1, canvas.getSaveByte(34));
        game.dismiss();
        game.quitToMenu();
        at = Game.cell(3, 10, 4);
        game.enter(3, at[0], at[1]);
        // The walk ends when no goals remain and the focus is back on the player.
        game.walk(Game.RIGHT, "the goals after the quest", new Game.Condition() {
            public boolean holds() {
                return canvas.goalsLeft == 0 && canvas.focusIndex == canvas.playerIndex;
            }
        });
        game.dismiss();
        game.quitToMenu();
        // Continuing level 3 reloads its map from the save, so both patches must show tile 8
        // without replaying the quest.
        game.continueLevel(3);
        assertEquals("patch 6 opens", 8, canvas.tileMap[15 * canvas.tileCols + 16]);
        assertEquals("and patch 7 stays open", 8, canvas.tileMap[23 * canvas.tileCols + 9]);
        game.play();
        game.quitToMenu();
        // Starting 5 short of 500 lets a nearby pickup bring save short 52 to exactly 500.
        canvas.setSaveShort(52, 495);
        at = Game.cell(0, 19, 13);
        game.enter(0, at[0], at[1]);
        game.walk(Game.RIGHT, "500 points", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveShort(52) == 500;
            }
        });
        // Reaching 500 sets save byte 36 to 2; the collector's talk then moves it to 4.
        assertEquals(2, canvas.getSaveByte(36));
        final int collector = game.find(16, 0, 22, 12);
        game.talkTo(Game.UP, collector);
        assertEquals(canvas.getString(41), canvas.subtitle);
        game.dismiss();
        assertEquals(4, canvas.getSaveByte(36));
        game.talkTo(Game.UP, collector);
        assertEquals(2, canvas.hintLevel);
        // The collector's hint adds bit 2 beside the sage's bit 1, giving 3.
        assertEquals(1 | 2, canvas.getSaveByte(34));
        game.dismiss();
    }
}
