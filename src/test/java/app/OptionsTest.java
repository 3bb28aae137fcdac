package app;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {
    @Test
    public void optionPagesPreselectSetAndKeepTheirValuesAndExitSaves() throws Exception {
        // Must precede start: with the file option the record stores are kept under user.home, and
        // a new temporary directory keeps earlier runs' stores out.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Game game = Game.start("file");
        game.toMainMenu(0);
        PlatformerCanvas canvas = game.canvas;
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(2);
        game.press(Game.FIRE);
        game.page(5);
        assertEquals("music preselects the current level", 2, canvas.selectedEntry);
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.page(2);
        assertEquals(0, canvas.musicLevel);
        assertEquals(0, canvas.getSaveByte(1));
        canvas.hideNotify();
        game.press(Game.HASH);
        game.frames(2);
        assertEquals("music level 0 silences the music", 100, canvas.getTrackState(0));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(6);
        assertEquals("sound preselects its level minus 1", 0, canvas.selectedEntry);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(2);
        assertEquals(2, canvas.getSaveByte(3));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(8);
        assertEquals(1, canvas.selectedEntry);
        game.press(Game.UP);
        long pressed = System.currentTimeMillis();
        game.press(Game.FIRE);
        game.page(2);
        assertEquals(0, canvas.getSaveByte(2));
        assertTrue("no vibration while it is off", canvas.vibrateEnd < pressed);
        game.press(Game.FIRE);
        game.page(8);
        assertEquals(0, canvas.selectedEntry);
        game.press(Game.DOWN);
        pressed = System.currentTimeMillis();
        game.press(Game.FIRE);
        game.page(2);
        assertEquals(1, canvas.getSaveByte(2));
        assertTrue("setting it vibrates", canvas.vibrateEnd >= pressed + 250);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(9);
        assertEquals(0, canvas.selectedEntry);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.page(2);
        assertEquals(2, canvas.getSaveByte(4));
        game.press(Game.HASH);
        game.page(0);
        game.press(Game.UP);
        game.press(Game.UP);
        canvas.keyPressed(Game.FIRE);
        game.await("the MIDlet ends", new Game.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Main);
            }
        });
        canvas = Game.start("file").canvas;
        assertEquals(0, canvas.musicLevel);
        assertEquals(2, canvas.sfxLevel);
        assertEquals(1, canvas.vibrateLevel);
        assertEquals(2, canvas.languageIndex);
    }
}
