/*
 * Checks two level 0 enemies. A walker approached from 40 units along z must drop save byte 51
 * from 100 to 75 on contact, set a vibration ending at least 250 ms later and bring the hearts in.
 * After quitting, byte 51 is set to 50 and the player, 40 units left of a shooter, strikes it and
 * walks right onto the coin that restores 100.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {
    @Test
    public void touchingHurtsStrikesKillAndTheShootersCoinHeals() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int[] walker = Game.cell(0, 20, 4);
        game.enter(0, walker[0], walker[1] + 40);
        long before = System.currentTimeMillis();
        game.await("the walker touches the player", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(51) < 100;
            }
        });
        game.frames(1); // the frame of the touch ends
        assertEquals(75, canvas.getSaveByte(51));
        assertTrue("the phone vibrates", canvas.vibrateEnd >= before + 250);
        assertTrue("the hearts show", canvas.alertTimer > 0 && canvas.healthY > 0);
        game.quitToMenu();
        canvas.setSaveByte(51, 50);
        int[] shooter = Game.cell(0, 22, 6);
        game.enter(0, shooter[0] - 40, shooter[1]);
        // Scans from slot 5, as Game.find does, and keeps the last type-26 match.
        int slot = -1;
        for (int i = 5; i < canvas.spriteTotal; i++)
            if (canvas.spriteType[i] == 26)
                slot = i;
        game.press(Game.STRIKE);
        final int killed = slot;
        game.await("the stroke kills the shooter", new Game.Condition() {
            public boolean holds() {
                // Either type 38 or an emptied slot (-1) counts as the shooter being dead.
                return canvas.spriteType[killed] == 38 || canvas.spriteType[killed] == -1;
            }
        });
        game.walk(Game.RIGHT, "the coin", new Game.Condition() {
            public boolean holds() {
                return canvas.getSaveByte(51) > 50;
            }
        });
        assertEquals("the coin gives health back", 100, canvas.getSaveByte(51));
    }
}
