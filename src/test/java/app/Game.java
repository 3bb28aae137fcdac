package app;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the real MIDlet in MicroEmulator headless and plays it through the canvas's keys. */
public class Game {
    public static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, GRAB = 49, STRIKE = 51, HASH = 35;
    public Main main;
    public PlatformerCanvas canvas;

    /** Starts the MIDlet with the record stores kept in memory. */
    public static Game start() throws Exception {
        return start("memory");
    }

    /** Starts the MIDlet; rms "file" keeps the record stores in user.home across restarts. */
    public static Game start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final String[] args = { "--rms", rms, "--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "app.Main" };
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        Game game = new Game();
        long end = System.currentTimeMillis() + 60000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Main) || ((Main) MIDletBridge.getCurrentMIDlet()).state != 1) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        game.main = (Main) MIDletBridge.getCurrentMIDlet();
        game.canvas = game.main.gameCanvas;
        return game;
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds, failing after a generous time-out. */
    public void await(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (stage " + canvas.stage + ", state " + canvas.state + ", level " + canvas.levelIndex + ", return " + canvas.returnLevel + ", anim " + (canvas.spriteAnim == null ? -1 : canvas.spriteAnim[canvas.playerIndex]) + ")");
            Thread.sleep(5);
        }
    }

    /** Waits for n more frames to be painted. */
    public void frames(int n) throws InterruptedException {
        final int target = canvas.frameCounter + n;
        await(n + " frames", new Condition() {
            public boolean holds() {
                return canvas.frameCounter >= target;
            }
        });
    }

    /** Holds a key for n frames, as the host sends it. */
    public void hold(int key, int n) throws InterruptedException {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Presses a key until a whole frame has seen it and the game has taken it, then releases it. */
    public void press(int key) throws InterruptedException {
        final int seen = canvas.frameCounter + 2;
        canvas.keyPressed(key);
        await("key " + key + " taken", new Condition() {
            public boolean holds() {
                return canvas.keyState == 0 && canvas.frameCounter >= seen;
            }
        });
        canvas.keyReleased(key);
    }

    /** Sends a soft key's command as the host does. */
    public void command(javax.microedition.lcdui.Command command) throws InterruptedException {
        canvas.commandListener.commandAction(command, canvas);
        final int target = canvas.frameCounter + 1;
        await("command taken", new Condition() {
            public boolean holds() {
                return canvas.keyState == 0 && canvas.frameCounter > target;
            }
        });
    }

    /** Skips the splash screens and picks a language; returns on the main menu. */
    public void toMainMenu(int language) throws InterruptedException {
        stage(1);
        while (canvas.stage < 20)
            press(FIRE);
        stage(21);
        for (int i = 0; i < language; i++)
            press(DOWN);
        press(FIRE);
        stage(31);
    }

    /** Starts a new game from the main menu and waits for level 0's status screen. */
    public void newGame() throws InterruptedException {
        toMainMenu(0);
        press(FIRE);
        page(1);
        press(FIRE);
        page(14);
        command(canvas.playCommand);
        await("the status screen", new Condition() {
            public boolean holds() {
                return canvas.stage == 60 && canvas.state == 1;
            }
        });
    }

    /** Starts play from the status screen and waits for the player to appear. */
    public void play() throws InterruptedException {
        press(FIRE);
        await("play", new Condition() {
            public boolean holds() {
                return canvas.state == 0 && canvas.spriteAnim[canvas.playerIndex] != 62;
            }
        });
    }

    public int[] position() {
        int p = canvas.playerIndex;
        return new int[] { canvas.spriteX[p], canvas.spriteY[p], canvas.spriteZ[p] };
    }

    /** Waits until a level has loaded and shows its status screen. */
    public void level(final int level) throws InterruptedException {
        await("level " + level, new Condition() {
            public boolean holds() {
                return canvas.stage == 60 && canvas.levelIndex == level && canvas.state == 1;
            }
        });
    }

    /** Rows of each level's map, as the level file lays them out. */
    public static final int[] ROWS = { 28, 36, 16, 28, 16, 27, 16, 28 };

    /** World x and z of the centre of a level's map cell. */
    public static int[] cell(int level, int col, int row) {
        int sx = 64 * col + 32, sy = 32 * row + 16;
        int x = (sx + 2 * (sy - ROWS[level] * 32)) / 2;
        return new int[] { x, x - sx };
    }

    /** From the main menu: saves a game in progress in a level at (x, z) and continues it, up to play. */
    public void enter(int level, int x, int z) throws InterruptedException {
        canvas.setSaveByte(50, level);
        canvas.setSaveShort(54, x);
        canvas.setSaveShort(56, 0);
        canvas.setSaveShort(58, z);
        canvas.writeSave("sav");
        continueLevel(level);
        play();
    }

    /** From the main menu: Play, then Continue, up to the level's status screen. */
    public void continueLevel(int level) throws InterruptedException {
        press(FIRE);
        page(1);
        press(FIRE);
        level(level);
    }

    /** Quits the game in play through the in-game menu, back to the main menu. */
    public void quitToMenu() throws InterruptedException {
        command(canvas.resumeCommand);
        press(UP);
        press(FIRE);
        page(0);
    }

    /** Holds a key until the condition holds, then releases it. */
    public void walk(int key, String what, Condition until) throws InterruptedException {
        canvas.keyPressed(key);
        await(what, until);
        canvas.keyReleased(key);
    }

    /** The slot of the first sprite of a type standing on a level's map cell, or -1. */
    public int find(int type, int level, int col, int row) {
        int[] at = cell(level, col, row);
        for (int i = 5; i < canvas.spriteTotal; i++)
            if (canvas.spriteType[i] == type && canvas.spriteX[i] == at[0] && canvas.spriteZ[i] == at[1])
                return i;
        return -1;
    }

    /** Walks until the sprite in that slot talks (or a hint shows). */
    public void talkTo(int key, final int slot) throws InterruptedException {
        walk(key, "talk", new Condition() {
            public boolean holds() {
                return canvas.focusIndex == slot || canvas.focusIndex == canvas.playerIndex;
            }
        });
    }

    /** Presses fire until nobody talks and no hint shows. */
    public void dismiss() throws InterruptedException {
        for (int i = 0; i < 8 && canvas.focusIndex != 0; i++) {
            press(FIRE);
            frames(3);
        }
        if (canvas.focusIndex != 0)
            throw new AssertionError("the talk goes on");
    }

    /** Waits until the menu shows the given page and has finished loading it. */
    public void page(final int page) throws InterruptedException {
        await("page " + page, new Condition() {
            public boolean holds() {
                return canvas.pageIndex == page && canvas.stage == 31;
            }
        });
        frames(2);
    }

    public void stage(final int stage) throws InterruptedException {
        await("stage " + stage, new Condition() {
            public boolean holds() {
                return canvas.stage == stage;
            }
        });
    }
}
