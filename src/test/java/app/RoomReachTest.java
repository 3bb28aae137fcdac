package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class RoomReachTest {
    @Test
    public void theCompanionFetchesNoTotemFromAShutRoom() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int D = Game.DOWN, R = Game.RIGHT;
        // level, column and row of a cell beside a room, the two keys held there, then the slots of the room's totems
        int[][] rooms = { { 1, 18, 22, D, R, 28, 29 }, { 1, 32, 30, D, R, 30, 31 }, { 3, 16, 14, D, R, 28, 29 }, { 3, 9, 22, D, R, 30 },
                { 5, 25, 21, D, R, 30, 31 }, { 0, 8, 23, D, R, 45 }, { 0, 9, 15, D, R, 46 }, { 0, 6, 4, R, Game.UP, 47 },
                { 0, 21, 19, D, R, 48 } };
        for (int[] room : rooms) {
            int[] at = Game.cell(room[0], room[1], room[2]);
            game.enter(room[0], at[0], at[1]);
            game.hold(room[3], 10);
            game.hold(room[4], 10);
            game.frames(150);
            for (int i = 5; i < room.length; i++)
                assertEquals("level " + room[0] + " slot " + room[i], 2, canvas.spriteType[room[i]]);
            game.quitToMenu();
        }
    }
}
