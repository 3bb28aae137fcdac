/*
 * Picks the second language on the menu and checks it is stored in save byte 4 and used for the
 * header and soft key labels. It then loads each of the five language files in turn. Strings 16 to
 * 59 must be non-blank, and string 25, the Play label in MainMenuTest, must differ from every
 * earlier language's.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void chosenLanguageIsStoredAndEveryLanguageFileHoldsItsStrings() throws Exception {
        Game game = Game.start();
        game.toMainMenu(1);
        PlatformerCanvas canvas = game.canvas;
        assertEquals(1, canvas.getSaveByte(4));
        assertEquals("Menú", canvas.headerText);
        assertEquals("Elegir", canvas.playCommand.getLabel());
        assertEquals("Atrás", canvas.menuCommand.getLabel());
        // every string the game uses in play is present in every language file
        canvas.hideNotify();
        String[] codes = { "en", "es", "fr", "de", "it" };
        String[] play = new String[codes.length];
        for (int l = 0; l < codes.length; l++) {
            canvas.textData = null;
            canvas.initTextPage(codes[l]);
            for (int i = 16; i < 60; i++)
                assertTrue(codes[l] + " string " + i, canvas.getString(i).trim().length() > 0);
            play[l] = canvas.getString(25);
            for (int k = 0; k < l; k++)
                assertFalse(codes[l] + " is written in its own language", play[l].equals(play[k]));
        }
    }
}
