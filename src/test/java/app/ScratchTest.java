package app;

import org.junit.Test;

public class ScratchTest {
    @Test
    public void trace() throws Exception {
        final Game game = Game.start();
        game.newGame();
        final PlatformerCanvas c = game.canvas;
        game.play();
        int key = Integer.parseInt(System.getProperty("key", "50"));
        int n = Integer.parseInt(System.getProperty("n", "60"));
        c.keyPressed(key); game.frames(1); c.keyReleased(key);
        for (int i = 0; i < n; i++) {
            game.frames(1);
            int[] p = game.position();
            int sx = p[0] - p[2], sy = ((p[0] + p[2]) >> 1) + p[1] + c.worldHeight;
            System.err.println("T " + i + " pos " + p[0] + "," + p[1] + "," + p[2] + " screen " + sx + "," + sy + " cell " + (sx / 64) + "," + (sy / 32) + " last " + c.lastTile + " below " + c.tileBelow + " anim " + c.spriteAnim[c.playerIndex] + " jy " + c.jumpY + " jo " + c.jumpOffset + " dead " + c.deathFlag + " lvl " + c.levelIndex + " stage " + c.stage);
        }
        c.keyReleased(key);
    }
}
