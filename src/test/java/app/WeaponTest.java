/*
 * Talks to the blade's keeper on level 3 and checks the upgrade. The keeper's slot is emptied,
 * save bytes 49 and 29 become 1, and the next stroke uses the strong animation 38 with weaponPower
 * 2.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class WeaponTest {
    @Test
    public void theBladesKeeperStrengthensTheWeapon() throws Exception {
        final Game game = Game.start();
        final PlatformerCanvas canvas = game.canvas;
        game.toMainMenu(0);
        int[] at = Game.cell(3, 10, 8);
        game.enter(3, at[0], at[1]);
        final int keeper = game.find(3, 3, 12, 10);
        game.talkTo(Game.RIGHT, keeper);
        // The subtitle is string 24 and string 43 joined by one space.
        assertEquals(canvas.getString(24) + " " + canvas.getString(43), canvas.subtitle);
        game.dismiss();
        assertEquals(1, canvas.getSaveByte(49));
        // Type -1 shows that the keeper's sprite has been removed.
        assertEquals(-1, canvas.spriteType[keeper]);
        assertEquals(1, canvas.getSaveByte(29));
        game.press(Game.STRIKE);
        // A plain stroke uses animation 46, so 38 shows the upgrade is in effect.
        assertEquals("a strong stroke", 38, canvas.spriteAnim[canvas.weaponIndex]);
        assertEquals(2, canvas.weaponPower);
    }
}
