package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class RoomReachTest {
    @Test
    public void theCompanionFetchesNoTotemFromAShutRoom() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        // level, column and row of a room's patch, then the slots of the room's totems
        int[][] rooms = { { 1, 18, 23, 28, 29 }, { 1, 32, 31, 30, 31 }, { 3, 16, 15, 28, 29 }, { 3, 9, 23, 30 },
                { 5, 25, 22, 30, 31 } };
        for (int[] room : rooms) {
            int[] at = Game.cell(room[0], room[1], room[2] - 1);
            game.enter(room[0], at[0], at[1]);
            game.hold(Game.DOWN, 10);
            game.hold(Game.RIGHT, 10);
            game.frames(150);
            for (int i = 3; i < room.length; i++)
                assertEquals("level " + room[0] + " slot " + room[i], 2, canvas.spriteType[room[i]]);
            game.quitToMenu();
        }
    }
}
