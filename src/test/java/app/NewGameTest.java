/*
 * Without a save, Play offers a single line leading to name entry on page 14. There key 2 turns
 * the first letter into B ("BAA") and the cursor advances by itself. Key 3 is then typed, Right
 * moves the cursor to 2, key 9 puts W there, Left moves back and key 0 writes a space over the 3's
 * letter, giving "B W". The play command stores that name and starts with save byte 51 at 100.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void nameEntryTakesThreeLettersAndStartsTheGame() throws Exception {
        final Game game = Game.start();
        game.toMainMenu(0);
        final PlatformerCanvas canvas = game.canvas;
        game.press(Game.FIRE);
        game.page(1);
        assertEquals("no continue line without a saved game", 1, canvas.entryTotal);
        game.press(Game.FIRE);
        game.page(14);
        game.press(50);
        assertEquals("BAA", canvas.nameBuffer.toString());
        game.await("the cursor moves on", new Game.Condition() {
            public boolean holds() {
                return canvas.cursorPos == 1;
            }
        });
        game.press(51);
        game.hold(canvas.getKeyCode(Canvas.RIGHT), 2);
        assertEquals(2, canvas.cursorPos);
        game.press(57);
        game.hold(canvas.getKeyCode(Canvas.LEFT), 2);
        game.press(48);
        assertEquals("B W", canvas.nameBuffer.toString());
        game.command(canvas.playCommand);
        game.await("the game starts", new Game.Condition() {
            public boolean holds() {
                return canvas.stage >= 50;
            }
        });
        assertEquals("B W", canvas.getNameAt(-1).toString());
        assertEquals(100, canvas.getSaveByte(51));
    }
}
