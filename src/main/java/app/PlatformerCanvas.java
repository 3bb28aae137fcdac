/*
 * Runs a whole action game inside one MIDP Canvas, where paint advances a numbered stage machine:
 * splash images, menu pages laid out from a text resource, level loading spread over several
 * frames behind a progress bar, then the play loop, with a separate state value putting status,
 * menu, results and resume screens over play. Each play frame takes input from keyState and
 * updates the sprites that buildActiveList found visible. It then moves the player through
 * checkCollisions and moveActor, eases the camera over a wrapping tile buffer and draws the
 * sprites from far to near, using a projection where screen x is x - z and screen y is (x + z) / 2
 * + y + worldHeight. Progress, settings and high scores all live in the 1000-byte saveBuffer,
 * which reaches the record store only while saveDirty is nonzero. Every draw helper uses the gfx
 * stored at the start of paint, so they only work during a paint call, and music, vibration and
 * soft commands are started and stopped from the same loop.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PlatformerCanvas extends Canvas {
    private Main main;
   /**
    * Step of the paint state machine: 0 to 3 show splash images, 20 to 22 run the first choice
    * page, 30 to 32 the localized menu, 50 to 55 load a level over several frames, 60 plays, 70
    * swaps to another level and 80 returns to the menu.
    */
   public int stage = 0;
  public  int frameCounter = 0;
  public  Random random;
  /**
   * Overlay mode checked during stage 60: 0 runs the world, 1 shows drawStatus, 2 the two-option
   * menu, 4 the results after health reaches zero, 8 the resume prompt set by hideNotify, and 16
   * drawPauseText; handleCommands moves between them.
   */
  public int state = 0;
  /**
   * Holds state while hideNotify has replaced it with 8; paint puts it back once # is seen.
   */
  public int savedState;
  /**
   * Whole save, kept as one 1000-byte record. Bytes 1 to 4 hold settings, 5 to 7 the current name,
   * 10+level upgrade bits, 18+level and 26+level per-level counts, 34 to 49 progress bytes, 50 the
   * level in progress, 51 health, 52 to 59 shorts for the total and the checkpoint, 60 onward the
   * taken-totem list, and 970 onward three 5-byte high-score entries.
   */
  public  byte[] saveBuffer = new byte[1000];
  public  int musicLevel;
  public  int sfxLevel;
  public  int vibrateLevel;
  public  int languageIndex;
  /**
   * Totals drawn after the collected count from save byte 18+levelIndex on the status screen, one
   * entry for each levelIndex 0 to 7.
   */
  public  static final byte levelTotemTotals[] = { 40, 74, 73, 72, 78, 73, 80, 10 };
  /**
   * Totals for the item count in save byte 26+levelIndex, shown in the third row of drawStatus.
   */
  public  static final byte levelItemTotals[] = { 0, 1, 1, 1, 1, 2, 1, 0 };
  public  StringBuffer text;
  /**
   * Deadline in milliseconds for the current splash image, later the time play started; stage 55
   * also seeds random from it.
   */
  public long timer;
  /**
   * Nonzero while paint should keep background track 0 playing; hideNotify zeroes it and keeps the
   * old value in savedPanelMode.
   */
  public int panelMode;
  public int savedPanelMode;
  public int menuIndex;
  public Graphics gfx;
  public Player[] players;
  public byte currentTrack;
  public int playerCount = 0;
  /**
   * Player volume for each musicLevel 0 to 3; level 0 gives 0, which makes playTrack return at
   * once and setVolume mute.
   */
  public static final int[] volumeLevels = { 0, 50, 70, 99 };
  /**
   * Time in milliseconds at which updateVibrate stops the running vibration; only checked while
   * vibrating is 1.
   */
  public long vibrateEnd;
  public int vibrating = 0;
  public Command okCommand;
  public Command playCommand;
  public Command menuCommand;
  public Command resumeCommand;
  public Command quitCommand;
  public Command exitCommand;
  public Command retryCommand;
    /**
     * Maps soft commands onto pressKey: 9 is Canvas.GAME_A and 10 is Canvas.GAME_B, which
     * mapKeyCode turns into bits 256 and 512, so a command goes down the same confirm or back
     * paths as a keypad press.
     */
    public CommandListener commandListener = new CommandListener() {

        public void commandAction(Command c, Displayable d) {
            if (c == okCommand)
                pressKey(9);
            else if (c == playCommand)
                pressKey(9);
            else if (c == menuCommand)
                pressKey(10);
            else if (c == exitCommand)
                pressKey(10);
            else if (c == retryCommand)
                pressKey(10);
            else if (c == resumeCommand)
                pressKey(9);
            else if (c == quitCommand)
                pressKey(10);
        }
    };
  /**
   * Projected position of the player from centerCamera, which centerOnPoint uses to place the
   * camera.
   */
  public int scrollX;
  public int scrollY;
  /**
   * Bounds of the last string drawn by drawCenteredText; loadPage copies them into the entry
   * arrays so text lines get a selection frame.
   */
  public int textX;
  public int textY;
  public int textWidth;
  public int textHeight;
  public int screenWidth;
  public int screenHeight;
  public int colorCount;
  /**
   * View rectangle of at most 240 by 266 pixels, centred on the screen by setupView; splash images
   * and the progress bar are placed in it.
   */
  public int viewY;
  public int viewRight;
  public int viewBottom;
  public int viewX;
  public int viewWidth;
  public int viewHeight;
  public int centerX;
  public int centerY;
  public int imageWidth;
  public int imageHeight;
  public Image splashImage1;
  public Image splashImage2;
  public Image splashImage3;
  /**
   * Top-left of the 240 by 266 map view in projected world pixels; scrollCamera keeps it inside
   * worldWidth and worldHeight.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Size in 8-pixel cells of mapImage, set by loadLevel to 31 by 35. The image works as a ring
   * buffer where world cell (c, r) lives at (c mod 31, r mod 35), so only the edge that comes into
   * view has to be redrawn.
   */
  public int viewTileCols;
  public int viewTileRows;
  public int mapPixelWidth;
  public int mapPixelHeight;
  /**
   * Size of tileMap in blocks; each block covers 8 by 4 cells of 8 pixels, that is 64 by 32 pixels
   * of the projected world.
   */
  public int tileCols;
  public int tileRows;
  /**
   * Projected world size in pixels: tileCols * 64 by tileRows * 32.
   */
  public int worldWidth;
  public int worldHeight;
  public int tileCount;
  /**
   * Visibility box 24 pixels wider than the map view on every side; buildActiveList skips sprites
   * whose projection falls outside it unless flag 0x80 is set.
   */
  public int clipLeft;
  public int clipRight;
  public int clipTop;
  public int clipBottom;
  /**
   * Block patterns, 32 bytes each: 8 cells across and 4 down, each byte a tile number in tileSheet
   * that also selects the tile's entry in tileFlags.
   */
  public byte[] tilePixels;
  /**
   * One pattern number per block, row-major with tileCols per row; patterns 71 and 72 are the two
   * states of the step-on goals counted by loadLevel and toggled by breakTile.
   */
  public byte[] tileMap;
  /**
   * Sixteen collision bytes per tile, indexed by (tile << 4) + (quarter << 2) + direction, read by
   * moveActor.
   */
  public byte[] tileFlags;
  /**
   * Frames left on the goal timer; drawHealthBar counts it down from 400 and resets every goal
   * when it reaches 0.
   */
  public int barTimer;
  /**
   * Number of pattern-71 blocks found after loading; goalsLeft counts down from it as breakTile
   * turns them into 72.
   */
  public int goalCount;
  public int goalsLeft;
  public int themeIndex;
  /**
   * Screen position of the map view's top-left corner, (screen size - 240 or 266) / 2, which is
   * negative on screens smaller than the view.
   */
  public int mapOriginX;
  public int mapOriginY;
  /**
   * Point the chaser sprite moves toward, chosen every 25 frames in updateChaser.
   */
  public int targetX;
  public int targetY;
  public int targetZ;
  /**
   * First line of the dialog bar drawn by drawSubtitle; subtitle is the second line, scrolled
   * sideways by subtitleX.
   */
  public String hintText;
  public String subtitle;
  /**
   * Left edge of the scrolling subtitle relative to mapOriginX; 240 starts it just past the right
   * side of the view.
   */
  public int subtitleX;
  public Image tileSheet;
  /**
   * Ring buffer of 31 by 35 tiles that drawTile paints into and drawMap blits around the camera.
   */
  public Image mapImage;
  public Graphics mapGraphics;
  /**
   * Projected position that moveActor tests; updatePlayer derives it from the player's world
   * position before each move.
   */
  public int lookX;
  public int lookY;
  /**
   * Per-frame movement fed to moveActor: stepX along world x, stepZ along world z, moveY vertical;
   * moveActor zeroes all three when the step would leave the world.
   */
  public int stepX;
  public int moveY;
  public int stepZ;
  /**
   * Vertical change added by a slope tile in the last moveActor call; updatePlayer also takes it
   * from jumpY while airborne.
   */
  public int moveAccum;
  /**
   * Collision byte found by the last moveActor call, or -1 after updatePlayer has handled a
   * blocked climb.
   */
  public int lastTile;
  /**
   * Tile number under lookX, lookY from the last moveActor call; updatePlayer checks it against
   * the tiles that kill the player on landing.
   */
  public int tileBelow;
  /**
   * Contents of the .anm resource: frame records, the animation start table and the animation
   * scripts.
   */
  public byte[] spriteSheetData;
  /**
   * Offset within spriteSheetData of the 7-byte frame records used by drawSprite.
   */
  public int spriteCount;
  /**
   * Offset of a table of 16-bit little-endian script addresses, one per animation number.
   */
  public int spriteIndexOffset;
  public int paletteOffset;
  public Image sheet1Image;
  public int sheet1Width;
  public int sheet1Height;
  /**
   * Mirrored copies of sheets 1 and 2; drawSprite needs their widths to find a frame's source
   * column when flag bit 4 flips it.
   */
  public Image sheet1MirroredImage;
  public int sheet1MirroredWidth;
  public int sheet1MirroredHeight;
  public Image sheet2Image;
  public int sheet2Width;
  public int sheet2Height;
  public Image sheet2MirroredImage;
  public int sheet2MirroredWidth;
  public int sheet2MirroredHeight;
  public Image sheet3Image;
  public int sheet3Width;
  public int sheet3Height;
  /**
   * Sprite table of 95 slots built by initSprites, all arrays indexed in parallel; type -1 with
   * flags 1 marks a free slot that findFreeSlot can reuse.
   */
  public byte[] spriteType;
  /**
   * Bits: 1 free, 2 hidden, 4 facing or moving toward negative x, 8 hit or touched, 0x10 draws a
   * shadow, 0x20 moving toward negative z, 0x80 active regardless of the visibility box.
   */
  public byte[] spriteFlags;
  public int[] spriteX;
  public int[] spriteY;
  public int[] spriteZ;
  /**
   * Projected screen position rebuilt each frame by buildActiveList and then nudged by the script
   * offsets in runScript.
   */
  public int[] spriteScreenX;
  public int[] spriteScreenY;
  /**
   * (x + z) >> 1, the depth that orders activeList; larger values are nearer the viewer and drawn
   * later.
   */
  public int[] spriteSortKey;
  /**
   * Index in spriteSheetData of the next 4-byte script record that runScript will run.
   */
  public int[] spriteScriptPtr;
  public byte[] spriteAnim;
  public byte[] spriteFrame;
  /**
   * Per-type data: half the x extent of a region box, a totem's value, the chaser's target slot, a
   * countdown, a child or next-segment slot, or the x speed of the weapon and fuse sprites.
   */
  public byte[] spriteParamA;
  /**
   * Per-type data: the region sprite a patrolling sprite stays inside, half the y extent of a
   * region, or a frame countdown for the chaser, fuse and spinner.
   */
  public byte[] spriteParent;
  /**
   * Per-type data: hit points for damageSprite, half the z extent of a region, a second child
   * slot, an item kind, a z speed, or the spinner's remaining arcs.
   */
  public byte[] spriteParamB;
  /**
   * Blink and protection countdown; while above 0, drawSprites decrements it and toggles the
   * hidden bit every frame, and damageSprite and hurtPlayer ignore hits.
   */
  public byte[] spriteTimer;
  /**
   * Slots visible this frame, sorted by descending depth key; activeCount holds how many are
   * valid.
   */
  public byte[] activeList;
  public byte activeCount;
  /**
   * Slots in use from 0 upward: five fixed slots plus the level's objects and any boss segments;
   * loops over all sprites stop here.
   */
  public int spriteTotal;
  /**
   * Sprite the player was standing still against when it first blocked; touching it again returns
   * 0 so the player can step away instead of sticking. -1 when nothing blocks.
   */
  public int blockerIndex;
  /**
   * Slot of the type-0 player, its entry number in the object file + 5.
   */
  public int playerIndex;
  /**
   * Slot 4, the type-17 chaser spawned beside the player.
   */
  public int chaseIndex;
  /**
   * How many axes the chaser moved on this frame; 0 means it reached its target, which updateTotem
   * treats as arrival.
   */
  public int moveCount;
  /**
   * Slot 3 holds the thrown weapon; weaponPower is save byte 49 + 1 and sets its speed and the
   * damage it does.
   */
  public int weaponIndex;
  public int weaponPower;
  /**
   * Fourth byte of the player's current script record; bit 1 keeps the script from overwriting
   * jumpY and bit 2 allows a jump to become a glide.
   */
  public byte scriptFlags;
  /**
   * Vertical offset added to the player's drawn position; scripts set it, and the fall code grows
   * it until it passes jumpOffset, which ends the fall.
   */
  public int jumpY;
  /**
   * Height the player is drawn above its world y; raised by the drop when the ground falls away
   * and lowered by the rise when landing on a higher ledge in the air.
   */
  public int jumpOffset;
  /**
   * Fall speed, grown by 2 per frame up to 8 while a falling animation runs.
   */
  public int jumpSpeed;
  /**
   * Direction as a key bit: 1 up (negative z), 2 right (positive x), 4 down (positive z), 8 left
   * (negative x); a held grab keeps walking this way.
   */
  public int facing;
  /**
   * Region box the player is in: -1 after spawning or respawning, 0 once outside every box, else
   * the box slot. Boxes fire only from 0, so a player placed inside one must leave before it can
   * fire.
   */
  public int interactIndex;
  /**
   * Frames of grab left after key 1; while nonzero the player keeps walking in facing and some
   * tiles and sprites react differently to contact.
   */
  public int grabState;
  /**
   * Position of the type-40 marker linked to the entered type-42 region, restored when the player
   * comes back to this level.
   */
  public int savedX;
  public int savedY;
  public int savedZ;
  /**
   * 1 after the player dies; updatePlayer waits for spriteTimer to reach 0 and then respawns at
   * the checkpoint.
   */
  public int deathFlag;
  /**
   * Level being played; selects the map and object groups and the save bytes 10+, 18+ and
   * 26+levelIndex.
   */
  public int levelIndex;
  /**
   * Level that stage 70 loads after a type-43 door; returnLevel carries the marker number that
   * places the player there.
   */
  public int doorLevel;
  /**
   * -1 normally; a region box sets it either to levelIndex, to return to savedX..savedZ in this
   * level, or to a marker number that initSprites matches against type-40 entries of the next
   * level.
   */
  public int returnLevel;
  /**
   * Nonzero lets a jump become a glide; set from save byte 47 on level 6 or when the kind-4 item
   * is taken.
   */
  public int glideLevel;
  /**
   * Subject of the dialog bar: 0 none, the player slot for a hint from showHint, another slot for
   * that sprite's talk, or -1 once the player dismissed a sprite's talk and that sprite has not
   * yet reacted.
   */
  public int focusIndex;
  /**
   * Focus to apply after the next drawn frame; initSprites clears focusIndex after loadLevel has
   * opened a hint, so loadLevel parks the focus here.
   */
  public int pendingFocus;
  public int bossIndex;
  public int idleCount;
  public int randomBits;
  /**
   * Which hint showHint opened: a positive value is the bit just added to save byte 34, 0 and -1
   * are plain messages, and -1 also keeps the world running behind the bar.
   */
  public int hintLevel;
  public int lastStringIndex;
  /**
   * Vertical positions of the score, health and key overlays; each slides between -20 and 19 under
   * its own timer.
   */
  public int scoreY;
  public int healthY;
  /**
   * Frames each overlay stays shown; -99 parks it, and it is not drawn until something sets the
   * timer again.
   */
  public int alertTimer;
  public int iconTimer;
  public int keysY;
  public int scoreRollTimer;
  /**
   * Text area inside the page box: 6 pixels in from each side and below the title image.
   */
  public int innerWidth;
  public int innerHeight;
  public int innerY;
  public int innerX;
  public int boxX;
  public int boxY;
  public int boxWidth;
  public int boxHeight;
  public Font headingFont;
  public Font bodyFont;
  /**
   * Off-screen image holding the laid-out page; processPage draws it clipped and scrolled.
   */
  public Image pageBuffer;
  public Graphics pageGraphics;
  public int lineSpacing;
  /**
   * Text resource: a table of 16-bit little-endian offsets shared by pages and strings, followed
   * by page commands and zero-terminated strings.
   */
  public byte[] textData;
  public Image titleImage;
  public int titleHeight;
  /**
   * Per-entry layout and actions of the current page, 10 entries at most; entryType holds the
   * command byte that created each entry.
   */
  public int[] entryX;
  public int[] entryY;
  public int[] entryWidth;
  public int[] entryHeight;
  public int[] entryStyle;
  public int[] entryParam;
  public int[] entryArg1;
  public int[] entryArg2;
  public int[] entryType;
  public int[] entryItem;
  /**
   * Page and selection stack for style-238 links, popped by style 237 with parameter 255.
   */
  public int[] entryHistory;
  public int historyDepth;
  /**
   * Bits 1, 2 and 4 mark which of the three bottom labels the page has.
   */
  public int buttonMask;
  public int entryTotal;
  public int selectedEntry;
  /**
   * Action the back keys take on this page, from command 252; 255 when the page gives none.
   */
  public int backStyle;
  public int backParam;
  public int pageIndex;
  /**
   * How far the page buffer is scrolled up inside the text area.
   */
  public int scrollOffset;
  /**
   * Space above the content that centres a short page vertically.
   */
  public int topMargin;
  /**
   * Letter being edited during name entry, 0 to 2.
   */
  public int cursorPos;
  /**
   * Count of changes since the last writeSave; writeSave does nothing while it is 0.
   */
  public int saveDirty;
  /**
   * Three-letter name being edited, starting as AAA.
   */
  public StringBuffer nameBuffer;
  /**
   * When nonzero, loadPage adds that many bottom label entries after the page's own commands.
   */
  public int lastPage;
  public int leftEntry;
  public int rightEntry;
  /**
   * When nonzero, loadPage swaps the positions of the 245 and 246 labels.
   */
  public int mirrorFlag;
  /**
   * Name-entry countdown that moves the cursor on automatically after a letter was picked.
   */
  public int textTimer;
  /**
   * Bits of the held input from mapKeyCode; pressKey replaces it and releaseKey clears the
   * released bit.
   */
  public int keyState = 0;
  /**
   * Key code, raw or translated to a game action, of the key being held; releaseKey zeroes it.
   */
  public int lastKey = 0;
  public int centerEntry;
  public String headerText;
  public String centerText;
  public String leftText;
  public String rightText;

    /**
     * Audio players are created first; main must be assigned before setupView, which asks
     * main.display for the colour count. The save is read here so the sound, vibration and
     * language settings are known before the first paint.
     */
    public PlatformerCanvas(Main main) {
        loadTracks();
        this.main = main;
        setCommandListener(commandListener);
        // Mode 0 reads the existing record, or creates a default one on the first run.
        loadSave("sav", 0);
        musicLevel = getSaveByte(1);
        sfxLevel = getSaveByte(3);
        vibrateLevel = getSaveByte(2);
        languageIndex = getSaveByte(4);
        text = new StringBuffer();
        // 240 by 266 is the size of the map view used throughout.
        setupView(240, 266);
        panelMode = 0;
        lastPage = 0;
    }

    /**
     * Creates two player slots and loads s0.mid and s1.mid; a load failure leaves its slot null,
     * which playTrack checks.
     */
    public void loadTracks() {
        allocPlayers(2, 2);
        try {
            loadTrack((byte) 0);
            loadTrack((byte) 1);
        } catch (Exception exception) {
        }
    }

    public void allocPlayers(int slots, int count) {
        if (count <= 0)
            return;
        // currentTrack -1 means nothing is playing; the volume, state and stop methods check it
        // first.
        players = new Player[count];
        playerCount = count;
        currentTrack = -1;
        for (int i = 0; i < playerCount; i++)
            players[i] = null;

    }

    /**
     * Loads s<index>.mid as a MIDI player and realizes it; any failure is swallowed, leaving the
     * slot null.
     */
    public void loadTrack(byte index) throws IOException {
        if (players[index] != null)
            stopTrack(index);
        try {
            InputStream stream = getClass().getResourceAsStream("s" + index + ".mid");
            players[index] = Manager.createPlayer(stream, "audio/midi");
            players[index].realize();
            while (players[index].getState() != Player.REALIZED)
                ;
        } catch (Exception exception) {
        }
    }

    /**
     * Plays one track at a time. Switching tracks stops the current one, which stopTrack
     * deallocates, so the new player is prefetched first; asking for the current track stops and
     * restarts it. loops is the MMAPI loop count, -1 meaning endless.
     */
    public void playTrack(byte track, int fade, int volume, int loops) {
        // volumeLevels maps a musicLevel of 0 to 0, so a muted setting never starts a player.
        if (volume == 0)
            return;
        if (track > playerCount)
            return;
        if (players[track] == null)
            return;
        try {
            if (track != currentTrack) {
                stopTrack(fade);
                players[track].prefetch();
                while (players[track].getState() != Player.PREFETCHED)
                    ;
            } else {
                players[track].stop();
            }
            players[track].setLoopCount(loops);
            players[track].start();
            setVolume(fade, volume);
        } catch (Exception exception) {
            // A failure leaves currentTrack at -1, so later volume and stop calls do nothing.
            track = -1;
        }
        currentTrack = track;
        setVolume(fade, volume);
    }

    /**
     * Applies level through the current player's VolumeControl, muting it when level is 0 and
     * unmuting otherwise.
     */
    public void setVolume(int fade, int level) {
        if (currentTrack == -1)
            return;
        if (players[currentTrack] != null)
            try {
                VolumeControl control = (VolumeControl) players[currentTrack]
                        .getControl("VolumeControl");
                if (level == 0)
                    control.setMute(true);
                else
                    control.setMute(false);
                control.setLevel(level);
            } catch (Exception exception) {
            }
    }

    /**
     * Reports the current player's state for paint's restart check: Player.UNREALIZED when none is
     * current, 0 for realized or prefetched, else the real state such as Player.STARTED. When
     * track 1 ends a single play it drops back to prefetched, so paint sees a non-started state
     * and restarts the background track.
     */
    public int getTrackState(int fade) {
        if (currentTrack == -1)
            return Player.UNREALIZED;
        try {
            if (players[currentTrack] != null) {
                int state = players[currentTrack].getState();
                if (state == Player.REALIZED)
                    return 0;
                if (state == Player.PREFETCHED)
                    return 0;
                return state;
            }
        } catch (Exception exception) {
        }
        return 0;
    }

    /**
     * Mutes, stops and deallocates the current player back to the realized state; the next
     * playTrack must prefetch it again.
     */
    public void stopTrack(int fade) {
        if (currentTrack == -1)
            return;
        setVolume(fade, 0);
        try {
            if (players[currentTrack] != null) {
                players[currentTrack].stop();
                while (players[currentTrack].getState() != Player.PREFETCHED)
                    ;
                players[currentTrack].deallocate();
                while (players[currentTrack].getState() != Player.REALIZED)
                    ;
            }
        } catch (Exception exception) {
        }
        currentTrack = -1;
    }

    /**
     * Starts a vibration of duration milliseconds unless vibrateLevel is 0, and records when
     * updateVibrate should end it.
     */
    public void vibrate(int unused, long duration) {
        if (vibrateLevel == 0)
            return;
        try {
            main.display.vibrate((int) duration);
        } catch (Exception exception) {
        }
        vibrateEnd = duration + System.currentTimeMillis();
        vibrating = 1;
    }

    public void stopVibrate() {
        vibrating = 0;
        try {
            main.display.vibrate(0);
        } catch (Exception exception) {
        }
    }

    /**
     * Called once per paint, so a vibration ends on the first frame after vibrateEnd.
     */
    public void updateVibrate() {
        if (vibrating == 1 && System.currentTimeMillis() > vibrateEnd)
            stopVibrate();
    }

    /**
     * Builds the soft commands with labels from text strings 25 to 29, so textData must already be
     * loaded; retryCommand shares label 27 with quitCommand.
     */
    public void createCommands() {
        playCommand = new Command(getString(25), Command.OK, 1);
        menuCommand = new Command(getString(26), Command.BACK, 1);
        resumeCommand = new Command(getString(28), Command.BACK, 1);
        quitCommand = new Command(getString(27), Command.BACK, 1);
        exitCommand = new Command(getString(29), Command.OK, 1);
        retryCommand = new Command(getString(27), Command.OK, 1);
    }

    /**
     * Called when the canvas leaves the screen: parks the game in state 8, keeping state and
     * panelMode, and silences music and vibration. The guard stops a second call from overwriting
     * savedState with 8.
     */
    public void hideNotify() {
        if (state != 8) {
            savedState = state;
            state = 8;
            savedPanelMode = panelMode;
            panelMode = 0;
            setVolume(0, 0);
            stopTrack(0);
            stopVibrate();
        }
    }

    /**
     * Clears main's painting flag and asks for a repaint, so the resume prompt shows when the
     * canvas returns.
     */
    public void showNotify() {
        main.painting = false;
        repaint();
    }

    protected void keyPressed(int key) {
        pressKey(key);
    }

    /**
     * Repeats count as new presses, so a held key keeps refreshing keyState.
     */
    protected void keyRepeated(int key) {
        pressKey(key);
    }

    protected void keyReleased(int key) {
        releaseKey(key);
    }

    /**
     * One frame: the game advances from inside paint, so every draw helper uses the gfx stored
     * here. State 8 only shows the resume prompt; otherwise the background track is kept playing,
     * vibration is checked, and the stage switch does that step's work and may pick the stage for
     * the next frame.
     */
    public void paint(Graphics graphics) {
        gfx = graphics;
        frameCounter++;
        if (state == 8) {
            fillBackground(0xffde07);
            int halfHeight = screenHeight / 2;
            int halfWidth = screenWidth / 2;
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // Bit 4 of frameCounter blinks the prompt on for 4 frames and off for 4; before stage
            // 31 the localized text may not be loaded yet, so a fixed prompt is used.
            if ((frameCounter & 4) != 0)
                if (stage < 31)
                    drawCenteredText(gfx, "Press #", halfWidth, halfHeight, 0xce6b00, font);
                else
                    drawCenteredText(gfx, getString(18).toString(), halfWidth, halfHeight, 0xce6b00, font);
            System.gc();
            // releaseKey zeroes lastKey, so # is noticed only if a paint runs while it is held.
            if (getLastKey() == KEY_POUND) {
                state = savedState;
                panelMode = savedPanelMode;
                clearLastKey();
                clearKeyState();
            }
            main.painting = false;
            return;
        }
        // Keeps background track 0 going while panelMode is set, including after track 1 finishes
        // a one-shot play.
        if (panelMode != 0 && getTrackState(0) != Player.STARTED)
            playTrack((byte) 0, 0, volumeLevels[musicLevel], -1);
        updateVibrate();
        switch (stage) {
            // Loads the three splash images and gives the first one 3 seconds.
            case 0:
                swapKeyState(0);
                random = new Random();
                splashImage1 = loadImage("s1");
                splashImage2 = loadImage("s2");
                splashImage3 = loadImage("s3");
                panelMode = 1;
                timer = System.currentTimeMillis() + 3000L;
                stage++;
                break;
            case 1:
                // drawSplash returns true when the deadline passes or fire or GAME_A is pressed.
                if (drawSplash(timer, 1)) {
                    timer = System.currentTimeMillis() + 3000L;
                    stage++;
                }
                break;
            case 2:
                if (drawSplash(timer, 2)) {
                    timer = System.currentTimeMillis() + 3000L;
                    stage++;
                }
                break;
            case 3:
                if (drawSplash(timer, 3)) {
                    freeSplash();
                    stage = 20;
                }
                break;
            // Shows the first choice page from the ch resource with an Ok command.
            case 20:
                swapKeyState(0);
                menuIndex = 0;
                initTextPage("ch");
                loadPage(0);
                okCommand = new Command("Ok", Command.OK, 1);
                addCommand(okCommand);
                stage++;
                break;
            case 21:
                // processPage returns -1 until an entry with style 235 is chosen; its parameter
                // minus 1 goes to setting 124, the language byte.
                int choice = processPage();
                if (choice >= 0) {
                    setSetting(124, choice - 1);
                    stage++;
                }
                break;
            case 22:
                // textData is dropped here, unlike in freeText, so the next initTextPage reads the
                // language resource instead of reusing this one.
                textData = null;
                freeText();
                stage = 30;
                removeCommand(okCommand);
                break;
            case 30:
                swapKeyState(0);
                menuIndex = 1;
                panelMode = 1;
                // Language byte 0 to 4 picks one of five text resources.
                switch (getSaveByte(4) + 1) {
                    case 1:
                        initTextPage("en");
                        break;
                    case 2:
                        initTextPage("es");
                        break;
                    case 3:
                        initTextPage("fr");
                        break;
                    case 4:
                        initTextPage("de");
                        break;
                    case 5:
                        initTextPage("it");
                        break;
                }
                createCommands();
                loadPage(0);
                stage++;
                break;
            case 31:
                // Values are the chosen entry's parameter: 6 saves and quits, 8 continues the
                // saved game, 14 starts a new one.
                switch (processPage()) {
                    case -99:
                        freeText();
                        stage = 0;
                        break;
                    case 6:
                        writeSave("sav");
                        main.stop();
                        break;
                    case 8:
                        // Continue: reload the record and resume at the level in byte 50 with the
                        // stored name.
                        loadSave("sav", 0);
                        levelIndex = getSaveByte(50);
                        returnLevel = -1;
                        text = getNameAt(-1);
                        stage++;
                        break;
                    case 14:
                        // New game: mode 1 wipes progress but keeps settings and high scores; then
                        // health goes to 100, the total to 0, and byte 50 to 255, so initSprites
                        // stores a fresh checkpoint.
                        loadSave("sav", 1);
                        setSaveByte(51, 100);
                        setSaveShort(52, 0);
                        levelIndex = 0;
                        setSaveByte(50, -1);
                        returnLevel = -1;
                        setNameAt(-1, nameBuffer);
                        text = nameBuffer;
                        writeSave("sav");
                        stage++;
                        break;
                }
                break;
            case 32:
                // Leaves the menu; freeText keeps textData because getString is still used during
                // play, and music stops while loading.
                freeText();
                stage = 50;
                text = getNameAt(-1);
                panelMode = 0;
                setVolume(0, 0);
                stopTrack(0);
                break;
            // Stays here until the sprite data and sheet 3 are loaded, one resource per frame,
            // before stage 51 draws the status screen through drawSprite.
            case 50:
                System.gc();
                clearKeyState();
                pendingFocus = 0;
                loadImages("a1.anm", "a1n", "a1f", "a2n", "a2f", "a3n");
                if (spriteSheetData != null && sheet3Image != null)
                    stage++;
                break;
            case 51:
                System.gc();
                frameCounter = 0;
                // The status screen stays under the progress bar while loading continues.
                drawStatus();
                drawProgressBar(10);
                stage++;
                break;
            case 52:
                // Each call loads one more sheet and reports 40, 60, 80 or 100, shown as 20 to 50
                // percent of the bar.
                int loaded = loadImages("a1.anm", "a1n", "a1f", "a2n", "a2f", "a3n");
                drawProgressBar(loaded * 50 / 100);
                System.gc();
                if (loaded == 100)
                    stage++;
                break;
            case 53:
                // Map and tiles, then the sprite table, move the bar to 70 and 90 percent.
                loadLevel(levelIndex);
                drawProgressBar(70);
                System.gc();
                stage++;
                break;
            case 54:
                initSprites(levelIndex);
                drawProgressBar(90);
                System.gc();
                stage++;
                break;
            case 55:
                // Records the level so a continued game resumes here, centres the camera on the
                // player and opens play with the status screen (state 1) until a confirm key.
                setSaveByte(50, levelIndex);
                writeSave("sav");
                centerCamera(spriteX[playerIndex], spriteY[playerIndex], spriteZ[playerIndex]);
                centerOnPoint(scrollX, scrollY);
                buildActiveList();
                drawProgressBar(100);
                frameCounter = 0;
                state = 1;
                timer = System.currentTimeMillis();
                // Random moves of the chaser and boss depend on this seed.
                random.setSeed(timer);
                System.gc();
                stage = 60;
                break;
            case 60:
                // While the world runs (state 0) and no hint freezes it, the frame updates
                // sprites, rebuilds the visible list, eases the camera toward the player's drawn
                // position and draws map, sprites and overlays.
                handleCommands();
                if (state == 0) {
                    // A hint from showHint sets focus to the player; unless it is the -1 hint, the
                    // world stops and drawLevelIcons covers the view.
                    if (focusIndex != playerIndex || hintLevel == -1) {
                        updateSprites();
                        buildActiveList();
                        scrollToPoint(spriteScreenX[playerIndex], spriteScreenY[playerIndex] - jumpOffset + jumpY);
                        drawMap();
                        drawSprites();
                        drawOverlays();
                        if (barTimer > 0)
                            drawHealthBar();
                        if (pendingFocus != 0) {
                            focusIndex = pendingFocus;
                            pendingFocus = 0;
                        }
                    }
                    if (focusIndex == playerIndex)
                        drawLevelIcons();
                    drawSubtitle();
                }
                if (state == 1)
                    drawStatus();
                if (state == 2)
                    drawMainMenu();
                if (state == 4)
                    drawResults();
                if (state == 16)
                    drawPauseText();
                // All four bits of save byte 34 set and no dialog open: marks the game finished
                // with byte 50 = 99, enters a score of 100 and leaves for the menu.
                if (getSaveByte(34) == 15 && focusIndex == 0) {
                    setSaveByte(50, 99);
                    insertScore(100, text);
                    stage = 80;
                }
                break;
            // Level change requested by a door: frees level data but keeps the text, saves, and
            // reloads from stage 50 with the new levelIndex.
            case 70:
                timer = (System.currentTimeMillis() - timer) / 1000L;
                removeCommand(resumeCommand);
                removeCommand(quitCommand);
                removeCommand(exitCommand);
                removeCommand(retryCommand);
                removeCommand(playCommand);
                freeSpriteArrays();
                unloadMap();
                freeImages();
                writeSave("sav");
                stage = 50;
                clearKeyState();
                clearLastKey();
                break;
            // Back to the menu; unlike stage 70 this does not write the save.
            case 80:
                removeCommand(resumeCommand);
                removeCommand(quitCommand);
                removeCommand(exitCommand);
                removeCommand(retryCommand);
                removeCommand(playCommand);
                freeSpriteArrays();
                unloadMap();
                freeImages();
                stage = 30;
                break;
        }
        main.painting = false;
    }

    /**
     * Projects world (x, y, z) to screen space: x - z across and (x + z) / 2 + y + worldHeight
     * down, with y zero or negative above the ground. For x 100, y 0, z 40 and worldHeight 320
     * this gives (60, 390).
     */
    public void centerCamera(int x, int y, int z) {
        scrollX = x - z;
        scrollY = (x + z >> 1) + y + worldHeight;
    }

    /**
     * Draws a white bar with a black frame and a blue fill of percent; with viewWidth 240 the bar
     * is 216 wide at viewX + 12 and 50 percent fills 106 pixels.
     */
    public void drawProgressBar(int percent) {
        int barWidth = viewWidth * 90 / 100;
        int barHeight = 10;
        int barX = viewX + (viewWidth * 5) / 100;
        int barY = (screenHeight - 10) - barHeight;
        gfx.setColor(0xffffff);
        gfx.fillRect(barX, barY, barWidth, barHeight);
        gfx.setColor(0);
        gfx.drawRect(barX, barY, barWidth, barHeight);
        gfx.setColor(0xff);
        gfx.fillRect(barX + 2, barY + 2, ((barWidth - 3) * percent) / 100, barHeight - 3);
    }

    /**
     * Reads a signed byte as 0 to 255; -1 becomes 255.
     */
    public int unsignedByte(byte b) {
        if (b < 0) {
            return b + 256;
        } else {
            return b;
        }
    }

    /**
     * Draws label centred on centerX with its top at y and records the drawn bounds in textX,
     * textY, textWidth and textHeight for callers that lay out entries.
     */
    public void drawCenteredText(Graphics graphics, String label, int centerX, int y, int color, Font font) {
        graphics.setFont(font);
        graphics.setColor(color);
        textWidth = font.stringWidth(label);
        int x = centerX - textWidth / 2;
        textX = x;
        graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        textY = y;
        textHeight = font.getHeight();
    }

    /**
     * Resets the clip to the whole screen before filling, since sprite and map drawing leave
     * narrower clips on gfx.
     */
    public void fillBackground(int color) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(color);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    public InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    public void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the next byte as a signed value; end of stream and read errors both come back as -1.
     */
    public byte readByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Little-endian 16-bit value with a signed high byte: bytes 0x34, 0x12 give 4660, while a high
     * byte of 0xFF makes the result negative.
     */
    public int readShort(InputStream stream) {
        return unsignedByte(readByte(stream)) + 256 * readByte(stream);
    }

    /**
     * Copies count bytes one at a time through readByte, so past the end of the stream the rest
     * are filled with -1.
     */
    public int readBytes(InputStream stream, byte[] dest, int offset, int count) {
        try {
            for (int index = 0; index < count; index++)
                dest[offset + index] = readByte(stream);

            return -1;
        } catch (Exception ex) {
        }
        return -1;
    }

    public int skipBytes(InputStream stream, int count) {
        try {
            return (int) stream.skip(count);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Fits a view of at most width by height into the screen and centres it. A 176 by 208 screen
     * keeps the whole screen with viewX 0; a 320 by 240 screen gives a 240 by 240 view at viewX
     * 40.
     */
    public void setupView(int width, int height) {
        colorCount = main.display.numColors();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        if (screenWidth < width)
            width = screenWidth;
        if (screenHeight < height)
            height = screenHeight;
        viewX = (screenWidth - width) / 2;
        viewRight = viewX + width - 1;
        viewY = (screenHeight - height) / 2;
        viewBottom = viewY + height - 1;
        viewWidth = width;
        viewHeight = height;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Loads /z/<name>.png and leaves its size in imageWidth and imageHeight for the caller to
     * copy; returns null on failure.
     */
    public Image loadImage(String name) {
        try {
            Image image = Image.createImage("/z/" + name + ".png");
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            return image;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Draws up to three digits with frames 98 to 107, 11 pixels apart. Leading zeros are dropped
     * but the units digit keeps its place at x + 22: 105 draws 1, 0 and 5, while 7 draws only the
     * 7 at x + 22.
     */
    public void drawNumber(int value, int x, int y) {
        int drawn = 0;
        int hundreds = value / 100;
        if (hundreds != 0) {
            drawSprite(98 + hundreds, x, y, 0);
            drawn++;
        }
        int tens = (value - hundreds * 100) / 10;
        if (tens != 0 || drawn != 0)
            drawSprite(98 + tens, x + 11, y, 0);
        drawSprite(98 + value % 10, x + 11 + 11, y, 0);
    }

    /**
     * Status screen: level and player name, then four rows of icon, count, slash and total: totems
     * on this level, the overall total out of 500, items on this level, and the number of bits set
     * in save byte 34 out of 4. Each row starts at (screenWidth - 94) / 2.
     */
    public void drawStatus() {
        fillBackground(0xffffff);
        int midX = screenWidth / 2;
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int topY = (screenHeight * 2) / 100;
        drawCenteredText(gfx, getString(17) + " : " + getString(52 + levelIndex), midX, topY, 0xce6b00, bodyFont);
        drawCenteredText(gfx, text.toString(), midX, topY + 10 + 2, 0xce6b00, bodyFont);
        if ((frameCounter & 4) != 0)
            drawCenteredText(gfx, getString(18), midX, (screenHeight - 10) - 10, 0xce6b00, bodyFont);
        // Rows sit at 2/6 to 5/6 of the screen height.
        int y1 = (screenHeight / 6) * 2;
        int x1 = (screenWidth - 94) / 2;
        drawSprite(1, x1, y1, 0);
        x1 += 30;
        drawNumber(getSaveByte(18 + levelIndex), x1, y1);
        x1 += 33;
        drawSprite(97, x1, y1, 0);
        x1 += 11;
        drawNumber(levelTotemTotals[levelIndex], x1, y1);
        int y2 = (screenHeight / 6) * 3;
        int x2 = (screenWidth - 94) / 2;
        drawSprite(1, x2, y2, 0);
        x2 += 30;
        drawNumber(getSaveShort(52), x2, y2);
        x2 += 33;
        drawSprite(97, x2, y2, 0);
        x2 += 11;
        drawNumber(500, x2, y2);
        int y3 = (screenHeight / 6) * 4;
        int x3 = (screenWidth - 94) / 2;
        drawSprite(23, x3, y3, 0);
        x3 += 30;
        drawNumber(getSaveByte(26 + levelIndex), x3, y3);
        x3 += 33;
        drawSprite(97, x3, y3, 0);
        x3 += 11;
        drawNumber(levelItemTotals[levelIndex], x3, y3);
        int y4 = (screenHeight / 6) * 5;
        int x4 = (screenWidth - 94) / 2;
        drawSprite(49, x4, y4, 0);
        x4 += 30;
        int count = 0;
        int flags = getSaveByte(34);
        if ((flags & 1) != 0)
            count++;
        if ((flags & 2) != 0)
            count++;
        if ((flags & 4) != 0)
            count++;
        if ((flags & 8) != 0)
            count++;
        drawNumber(count, x4, y4);
        x4 += 33;
        drawSprite(97, x4, y4, 0);
        x4 += 11;
        drawNumber(4, x4, y4);
        bodyFont = null;
        System.gc();
    }

    /**
     * Results after health runs out: the name and the overall total as a percentage of 500, so 250
     * shows 50%.
     */
    public void drawResults() {
        fillBackground(0xffde07);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int midX = screenWidth / 2;
        int topY = (screenHeight * 5) / 100;
        drawCenteredText(gfx, getString(22), midX, topY, 0xce6b00, bodyFont);
        int y1 = (screenHeight / 4) * 2;
        drawCenteredText(gfx, getString(16) + " " + text,
                midX, y1, 0x63089c, bodyFont);
        int y2 = (screenHeight / 4) * 3;
        int percent = getSaveShort(52) * 100 / 500;
        drawCenteredText(gfx, percent + "%", midX, y2, 0x63089c,
                bodyFont);
        bodyFont = null;
        System.gc();
    }

    /**
     * Hint screen: with hintLevel 0 or more the world is covered; a positive hint shows an icon
     * for each bit set in save byte 34, and hint 0 shows a single icon.
     */
    public void drawLevelIcons() {
        if (hintLevel >= 0)
            fillBackground(0xffde07);
        // All four bits set also shows a completion heading; lastStringIndex is kept across
        // getString, which resets it.
        if ((getSaveByte(34) & 0xf) == 15) {
            bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            int midX = screenWidth / 2;
            int topY = (screenHeight * 5) / 100;
            int savedLine = lastStringIndex;
            drawCenteredText(gfx, getString(23), midX, topY, 0xce6b00, bodyFont);
            lastStringIndex = savedLine;
            bodyFont = null;
            System.gc();
        }
        int baseX = mapOriginX + 120;
        int baseY = mapOriginY + 133;
        if (hintLevel > 0) {
            int flags = getSaveByte(34);
            if ((flags & 1) != 0)
                drawSprite(13, baseX - 7, baseY - 16, 0);
            if ((flags & 2) != 0)
                drawSprite(14, baseX + 6, baseY - 16, 0);
            if ((flags & 4) != 0)
                drawSprite(15, baseX - 5, baseY, 0);
            if ((flags & 8) != 0)
                drawSprite(16, baseX + 6, baseY, 0);
        }
        if (hintLevel == 0)
            drawSprite(12, baseX, baseY, 0);
    }

    /**
     * Two-option menu opened by star or GAME_A: up or down (key bits 1 and 4) toggles
     * selectedEntry, and handleCommands acts on a confirm key.
     */
    public void drawMainMenu() {
        fillBackground(0xffde07);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int midX = screenWidth / 2;
        int topY = (screenHeight * 5) / 100;
        drawCenteredText(gfx, getString(19), midX, topY, 0xce6b00, bodyFont);
        int optionY1 = (screenHeight / 3) * 1;
        String label = getString(20);
        if (selectedEntry == 0)
            label = "> " + label + " <";
        drawCenteredText(gfx, label, midX, optionY1, 0x63089c, bodyFont);
        int optionY2 = (screenHeight / 3) * 2;
        String label2 = getString(21);
        if (selectedEntry == 1)
            label2 = "> " + label2 + " <";
        drawCenteredText(gfx, label2, midX, optionY2, 0x63089c, bodyFont);
        bodyFont = null;
        System.gc();
        if ((getKeyState() & 5) != 0) {
            selectedEntry ^= 1;
            clearKeyState();
        }
    }

    /**
     * State-16 screen: string 23 on the plain background; handleCommands leaves it through stage
     * 70.
     */
    public void drawPauseText() {
        fillBackground(0xffde07);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int midX = screenWidth / 2;
        int y = (screenHeight / 3) * 1;
        drawCenteredText(gfx, getString(23), midX, y, 0xce6b00, bodyFont);
        bodyFont = null;
        System.gc();
    }

    /**
     * Loads a level: the tile sheet for its theme, tile flags, block patterns and the level's
     * block grid from the l resource, then sets up the ring buffer and world size, stamps saved
     * upgrades and counts goal blocks.
     */
    public void loadLevel(int level) {
        // Levels 1 and 2 use sheet t1, 3 and 4 use t2, and every other level t3.
        themeIndex = 3;
        if (level == 1 || level == 2)
            themeIndex = 1;
        else if (level == 3 || level == 4)
            themeIndex = 2;
        tileSheet = loadImage("t" + themeIndex);
        int tilesX = imageWidth / 8;
        int tilesY = imageHeight / 8;
        // Sixteen flag bytes for every 8x8 tile in the sheet, matching the index moveActor builds.
        tileFlags = new byte[tilesX * tilesY * 16];
        InputStream stream = openResource("t0");
        readBytes(stream, tileFlags, 0, tilesX * tilesY * 16);
        closeStream(stream);
        stream = openResource("m0");
        // m0 holds a count, then for each pattern 3 skipped bytes and 32 tile numbers.
        byte patternCount = readByte(stream);
        tilePixels = new byte[patternCount * 8 * 4];
        for (int idx = 0; idx < patternCount; idx++) {
            skipBytes(stream, 2);
            readByte(stream);
            readBytes(stream, tilePixels, idx * 8 * 4, 32);
        }
        closeStream(stream);
        stream = openResource("l");
        // Each record in l is 1 byte, columns, rows, 1 byte, then columns * rows block numbers;
        // records before the wanted level are skipped.
        for (int idx = 0; idx <= level; idx++) {
            skipBytes(stream, 1);
            tileCols = readByte(stream);
            tileRows = readByte(stream);
            tileCount = tileCols * tileRows;
            readByte(stream);
            if (idx < level)
                skipBytes(stream, tileCount);
            else {
                tileMap = new byte[tileCount];
                readBytes(stream, tileMap, 0, tileCount);
            }
        }
        closeStream(stream);
        // The buffer is 248 by 280, a little larger than the 240 by 266 view, leaving spare space
        // for the edge being redrawn.
        viewTileCols = 31;
        mapPixelWidth = viewTileCols * 8;
        mapOriginX = (screenWidth - 240) / 2;
        viewTileRows = 34;
        viewTileRows++;
        mapPixelHeight = viewTileRows * 8;
        mapOriginY = (screenHeight - 266) / 2;
        // The buffer is kept across levels since its size does not change.
        if (mapImage == null) {
            mapImage = Image.createImage(mapPixelWidth, mapPixelHeight);
            mapGraphics = mapImage.getGraphics();
        }
        worldWidth = tileCols * 8 * 8;
        worldHeight = tileRows * 4 * 8;
        cameraX = 0;
        cameraY = 0;
        goalCount = 0;
        // On level 0, a returnLevel of 41, 61 or 71 sets bit 1, 8 or 4 of save byte 10, which
        // applyUpgrades stamps into the map; a newly set bit also opens the -1 hint.
        if (levelIndex == 0) {
            int flags = getSaveByte(10);
            if (returnLevel == 41)
                flags |= 1;
            if (returnLevel == 61)
                flags |= 8;
            if (returnLevel == 71)
                flags |= 4;
            if (flags != getSaveByte(10)) {
                showHint(-1);
                // initSprites will clear focusIndex, so the hint's focus is parked in pendingFocus
                // for stage 60.
                pendingFocus = focusIndex;
            }
            setSaveByte(10, flags);
        }
        applyUpgrades();
        // Counted after applyUpgrades, which may already have turned every 71 into 72, leaving 0
        // goals.
        for (int idx = 0; idx < tileCols * tileRows; idx++)
            if (tileMap[idx] == 71)
                goalCount++;

        goalsLeft = goalCount;
        barTimer = 0;
        System.gc();
    }

    /**
     * Blits the ring buffer so cell (cameraX, cameraY) lands at the view's top-left, adding copies
     * to the right, below and diagonally when the wrap point falls inside the view. With cameraX
     * 300 and a 248-pixel buffer, offX is 52 and a second copy starts 196 pixels in.
     */
    public void drawMap() {
        gfx.setClip(mapOriginX, mapOriginY, 240, 266);
        int offX = cameraX % mapPixelWidth;
        int offY = cameraY % mapPixelHeight;
        gfx.drawImage(mapImage, mapOriginX - offX, mapOriginY - offY, Graphics.TOP | Graphics.LEFT);
        if (mapPixelWidth - offX < 240)
            gfx.drawImage(mapImage, (mapOriginX - offX) + mapPixelWidth, mapOriginY - offY,
                    Graphics.TOP | Graphics.LEFT);
        if (mapPixelHeight - offY < 266) {
            gfx.drawImage(mapImage, mapOriginX - offX, (mapOriginY - offY) + mapPixelHeight,
                    Graphics.TOP | Graphics.LEFT);
            if (mapPixelWidth - offX < 240)
                gfx.drawImage(mapImage, (mapOriginX - offX) + mapPixelWidth,
                        (mapOriginY - offY) + mapPixelHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Drops every level-specific array and image so the next level's load has the memory.
     */
    public void unloadMap() {
        tilePixels = null;
        tileMap = null;
        tileSheet = null;
        tileFlags = null;
        mapImage = null;
        mapGraphics = null;
        System.gc();
    }

    /**
     * Jumps the camera so the point sits 120 pixels from the left and 143 from the top of the
     * view. The camera is assigned before scrollCamera so its 8-pixel step limit measures from the
     * new spot, and redrawRows then repaints the whole buffer.
     */
    public void centerOnPoint(int pointX, int pointY) {
        cameraX = pointX - 120 - 0;
        cameraY = pointY - 133 - 10;
        scrollCamera(cameraX, cameraY);
        redrawRows();
    }

    /**
     * Eases the camera toward the point each frame; scrollCamera limits the move to 8 pixels per
     * axis.
     */
    public void scrollToPoint(int pointX, int pointY) {
        scrollCamera(pointX - 120 - 0, pointY - 133 - 10);
    }

    /**
     * Clamps the target to the world, moves at most 8 pixels per axis, then redraws the one column
     * and one row on the side moved toward, which is all the ring buffer needs for a move of up to
     * 8 pixels. From cameraX 100 toward 130 the camera goes to 108 and the column at 348 is
     * redrawn.
     */
    public void scrollCamera(int newX, int newY) {
        if (newX < 0)
            newX = 0;
        if (newY < 0)
            newY = 0;
        if (newX > worldWidth - 240)
            newX = worldWidth - 240;
        if (newY > worldHeight - 266)
            newY = worldHeight - 266;
        int dirX;
        if (cameraX <= newX) {
            dirX = 1;
            if (cameraX + 8 < newX)
                newX = cameraX + 8;
        } else {
            dirX = 0;
            if (cameraX - 8 > newX)
                newX = cameraX - 8;
        }
        cameraX = newX;
        int dirY;
        if (cameraY <= newY) {
            dirY = 1;
            if (cameraY + 8 < newY)
                newY = cameraY + 8;
        } else {
            dirY = 0;
            if (cameraY - 8 > newY)
                newY = cameraY - 8;
        }
        cameraY = newY;
        if (dirX == 0)
            drawTileColumn(cameraX, cameraY);
        else
            drawTileColumn(cameraX + 240, cameraY);
        if (dirY == 0)
            drawTileRow(cameraX, cameraY);
        else
            drawTileRow(cameraX, cameraY + 266);
        // Visibility box for buildActiveList, 24 pixels beyond the view on every side.
        clipLeft = cameraX - 24;
        clipTop = cameraY - 24;
        clipRight = cameraX + 240 + 24;
        clipBottom = cameraY + 266 + 24;
    }

    /**
     * Redraws all 35 buffer rows from the camera position, that is the whole buffer.
     */
    public void redrawRows() {
        for (int i = 0; i < viewTileRows; i++)
            drawTileRow(cameraX, cameraY + (i << 3));
    }

    /**
     * Redraws the 8-pixel column at projected x into the ring buffer, walking down from y. The
     * cell within a block is (tileX & 7, tileY & 3) and the block is (tileX >> 3, tileY >> 2);
     * each step down adds 8 to the pattern index until the fourth row, then moves to the block
     * below.
     */
    public void drawTileColumn(int x, int y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (x >= worldWidth)
            x = worldWidth - 1;
        int tileX = x >> 3;
        int mapCol = tileX % viewTileCols;
        int tileY = y >> 3;
        int screenRow = tileY % viewTileRows;
        int pxX = tileX & 7;
        int pxY = tileY & 3;
        int mapIndex = (tileX >> 3) + (tileY >> 2) * tileCols;
        int pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
        // Stops at the world's bottom edge or after one buffer height.
        int rows = (worldHeight - 1 - y) >> 3;
        if (rows >= viewTileRows)
            rows = viewTileRows;
        for (int r = 0; r < rows; r++) {
            drawTile(mapCol, screenRow, tilePixels[pixelIndex]);
            screenRow++;
            if (screenRow == viewTileRows)
                screenRow = 0;
            if (++pxY == 4) {
                mapIndex += tileCols;
                pxY = 0;
                pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
            } else {
                pixelIndex += 8;
            }
        }
    }

    /**
     * Same walk as drawTileColumn along a row: each step right adds 1 to the pattern index, and
     * after the eighth cell it moves to the next block.
     */
    public void drawTileRow(int x, int y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (y >= worldHeight)
            y = worldHeight - 1;
        int tileX = x >> 3;
        int mapCol = tileX % viewTileCols;
        int tileY = y >> 3;
        int screenRow = tileY % viewTileRows;
        int pxX = tileX & 7;
        int pxY = tileY & 3;
        int mapIndex = (tileX >> 3) + (tileY >> 2) * tileCols;
        int pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
        int cols = (worldWidth - 1 - x) >> 3;
        if (cols >= viewTileCols)
            cols = viewTileCols;
        for (int c = 0; c < cols; c++) {
            drawTile(mapCol, screenRow, tilePixels[pixelIndex]);
            mapCol++;
            if (mapCol == viewTileCols)
                mapCol = 0;
            if (++pxX == 8) {
                mapIndex++;
                pxX = 0;
                pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
            } else {
                pixelIndex++;
            }
        }
    }

    /**
     * Copies tile tileIndex from the sheet, 16 tiles per row, into buffer cell (col, row) by
     * clipping to the cell and drawing the whole sheet offset; tile 37 comes from (40, 16).
     */
    public void drawTile(int col, int row, int tileIndex) {
        if (tileIndex < 0)
            tileIndex += 256;
        int px = col << 3;
        int py = row << 3;
        int srcX = (tileIndex & 0xf) << 3;
        int srcY = tileIndex >> 4 << 3;
        mapGraphics.setClip(px, py, 8, 8);
        mapGraphics.drawImage(tileSheet, -srcX + px, -srcY + py, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Goal timer bar at the bottom of the view: green width is barTimer * 120 / 400 and red fills
     * the rest of 120 pixels, starting 60 from the left; barTimer 200 gives 60 green and 60 red.
     * When it reaches 0 every goal is reset.
     */
    public void drawHealthBar() {
        int total = 120;
        int leftPad = total - (total >> 1);
        int greenWidth = (barTimer * total) / 400;
        int redWidth = total - greenWidth;
        int barY = 256;
        int barH = 6;
        gfx.setClip(mapOriginX, mapOriginY, 240, 266);
        gfx.setColor(0xff00);
        gfx.fillRect(mapOriginX + leftPad, mapOriginY + barY, greenWidth, barH);
        gfx.setColor(0xff0000);
        gfx.fillRect(mapOriginX + leftPad + greenWidth, mapOriginY + barY, redWidth, barH);
        barTimer--;
        if (barTimer == 0)
            breakTile(-1);
    }

    /**
     * Overwrites a rectangle of tileMap at (col, row) with patch number index from the dl
     * resource, whose records use the same header as the l resource.
     */
    public void loadTileData(int index, int col, int row) {
        InputStream stream = openResource("dl");
        for (int entry = 0; entry <= index; entry++) {
            skipBytes(stream, 1);
            byte w = readByte(stream);
            byte h = readByte(stream);
            int area = w * h;
            skipBytes(stream, 1);
            if (entry >= index) {
                int dst = row * tileCols + col;
                for (int dy = 0; dy < h; dy++) {
                    for (int dx = 0; dx < w; dx++)
                        tileMap[dst + dx] = readByte(stream);

                    dst += tileCols;
                }

            } else {
                skipBytes(stream, area);
            }
        }

        closeStream(stream);
        System.gc();
    }

    /**
     * Stamps the map patches earned on this level from the bits in save byte 10+levelIndex. On
     * levels 1, 3 (bit 1 only), 5 and 7 a patch also turns every goal block 71 into 72, so those
     * goals are already in their stepped state.
     */
    public void applyUpgrades() {
        int extra = 0;
        int upgrades = getSaveByte(10 + levelIndex);
        if (levelIndex == 0) {
            if ((upgrades & 1) != 0)
                loadTileData(0, 8, 24);
            if ((upgrades & 8) != 0)
                loadTileData(1, 9, 16);
            if ((upgrades & 4) != 0)
                loadTileData(2, 9, 6);
            if ((upgrades & 2) != 0)
                loadTileData(3, 21, 20);
        }
        if (levelIndex == 1 && upgrades != 0) {
            loadTileData(4, 18, 23);
            loadTileData(5, 32, 31);
            extra++;
        }
        if (levelIndex == 3 && (upgrades & 1) != 0) {
            loadTileData(6, 16, 15);
            extra++;
        }
        if (levelIndex == 3 && (upgrades & 2) != 0)
            loadTileData(7, 9, 23);
        if (levelIndex == 5 && upgrades != 0) {
            loadTileData(8, 25, 22);
            extra++;
        }
        if (levelIndex == 7 && upgrades != 0) {
            loadTileData(9, 10, 23);
            extra++;
        }
        if (extra != 0) {
            for (int idx = 0; idx < tileCols * tileRows; idx++)
                if (tileMap[idx] == 71)
                    tileMap[idx] = 72;

        }
    }

    /**
     * An index of 0 or less resets every stepped goal to 71, restores goalsLeft and stops the
     * timer. A positive index marks that block stepped and restarts the 400-frame timer; the last
     * goal sets bit 1 of save byte 10+levelIndex, stamps the upgrades and opens the -1 hint. The
     * buffer is redrawn either way since blocks changed.
     */
    public void breakTile(int index) {
        if (index <= 0) {
            for (int idx = 0; idx < tileCols * tileRows; idx++)
                if (tileMap[idx] == 72)
                    tileMap[idx] = 71;

            goalsLeft = goalCount;
            barTimer = 0;
        } else {
            tileMap[index] = 72;
            barTimer = 400;
            goalsLeft--;
            if (goalsLeft == 0) {
                barTimer = 0;
                orSaveByte(10 + levelIndex, 1);
                applyUpgrades();
                showHint(-1);
            }
        }
        redrawRows();
    }

    /**
     * Moves lookX, lookY by the step and returns the vertical change for the new spot: 0 on flat
     * ground, a travel in steps of 4 pixels when the tiles lead up or down, or -999 when blocked.
     * lastTile, tileBelow and moveAccum are left for updatePlayer.
     */
    public int moveActor() {
        moveAccum = 0;
        // A step of stepX, stepZ moves the projected point by (stepX - stepZ, (stepX + stepZ) /
        // 2), the same projection as centerCamera.
        int nextX = lookX + stepX - stepZ;
        int nextY = lookY + moveY + ((stepX + stepZ) >> 1);
        if (nextX < 0 || nextX >= worldWidth || nextY < 0 || nextY >= worldHeight) {
            stepZ = 0;
            moveY = 0;
            stepX = 0;
        }
        lookX += stepX - stepZ;
        lookY += moveY + ((stepX + stepZ) >> 1);
        int tileX = lookX >> 3;
        int tileY = lookY >> 3;
        int pxX = tileX & 7;
        int pxY = tileY & 3;
        int mapX = tileX >> 3;
        int mapY = tileY >> 2;
        int mapIndex = mapX + mapY * tileCols;
        // Direction index for tileFlags: x steps give 3 or 0, z steps 2 or 1, and a z step wins
        // when both are set.
        int dir = 0;
        if (stepX > 0)
            dir = 3;
        if (stepX < 0)
            dir = 0;
        if (stepZ > 0)
            dir = 2;
        if (stepZ < 0)
            dir = 1;
        int pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
        byte tile = tilePixels[pixelIndex];
        tileBelow = tile;
        // Quarter of the 8-pixel cell the point lies in: bit 0 for the right half, bit 1 for the
        // lower half.
        int sub = 0;
        if ((lookX & 7) > 4)
            sub = 1;
        if ((lookY & 7) > 4)
            sub += 2;
        byte flag = tileFlags[(tile << 4) + (sub << 2) + dir];
        // Flag 3 steps on a goal block; flag 8 while grabbing replaces the block with pattern 5
        // and counts as open ground.
        if (flag == 3)
            breakTile(mapIndex);
        if (flag == 8 && grabState != 0) {
            tileMap[mapIndex] = 5;
            redrawRows();
            flag = 0;
        }
        lastTile = flag;
        // Flags below 5, and 9 and 10, are flat; 10 stays in lastTile for updatePlayer's death
        // check.
        if (flag < 5 || flag == 10)
            return 0;
        if (flag == 8)
            return -999;
        if (flag == 9)
            return 0;
        // Slopes: 6 and 7 add half of stepZ to moveY, 12 and 13 half of stepX, and remember it in
        // moveAccum.
        if (flag == 7 || flag == 6) {
            moveY += stepZ >> 1;
            moveAccum = moveY;
            return 0;
        }
        if (flag == 13 || flag == 12) {
            moveY += stepX >> 1;
            moveAccum = moveY;
            return 0;
        }
        // walk up or down through stacked tiles until a passable one is found
        int travel = 0;
        int steps = 0;
        // Each pass moves half a cell by toggling the quarter's bit 1: flag 15 goes down, adding 4
        // to travel and stepping to the next pattern row every second pass, while any other flag
        // goes up by 4 and gives up after 60 passes. It ends with -999 on flag 11 or at the map's
        // top or bottom row, with the travel so far on flag 8, or when a flat flag is reached.
        do {
            if (flag == 15) {
                travel += 4;
                if ((sub & 2) != 0) {
                    if (++pxY >= 4) {
                        mapY++;
                        if (mapY >= tileRows) {
                            stepZ = 0;
                            moveY = 0;
                            stepX = 0;
                            return -999;
                        }
                        mapIndex += tileCols;
                        pxY = 0;
                        pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
                    } else {
                        pixelIndex += 8;
                    }
                    tile = tilePixels[pixelIndex];
                }
            } else {
                if (++steps > 60) {
                    stepZ = 0;
                    moveY = 0;
                    stepX = 0;
                    return -999;
                }
                travel -= 4;
                if ((sub & 2) == 0) {
                    if (--pxY < 0) {
                        if (--mapY < 0) {
                            stepZ = 0;
                            moveY = 0;
                            stepX = 0;
                            return -999;
                        }
                        mapIndex -= tileCols;
                        pxY = 3;
                        pixelIndex = (tileMap[mapIndex] << 5) + pxX + (pxY << 3);
                    } else {
                        pixelIndex -= 8;
                    }
                    tile = tilePixels[pixelIndex];
                }
            }
            // Tiles 73 and 74 passed on the way count as goal steps too.
            if (tile == 73 || tile == 74)
                breakTile(mapIndex);
            sub ^= 2;
            flag = tileFlags[(tile << 4) + (sub << 2) + dir];
            lastTile = flag;
            if (flag == 11)
                return -999;
            if (flag == 8)
                return travel;
        } while (flag >= 5 && flag != 10);
        return travel;
    }

    /**
     * Tests the player's next position against each visible sprite and, while the thrown weapon is
     * visible, the weapon's position. Bodies use boxes of ±10, ±14, ±20 or ±30 pixels per axis,
     * weapon hits ±30 with the y difference halved. Returns -999 when something blocks the move,
     * otherwise 0; hits set flag 8 or call damageSprite or hurtPlayer.
     */
    public int checkCollisions() {
        int px = spriteX[playerIndex] + stepX;
        int py = spriteY[playerIndex] + moveY - jumpOffset + jumpY;
        int pz = spriteZ[playerIndex] + stepZ;
        // Far-off values keep every weapon test false while the weapon is hidden.
        int weaponZ = -99999;
        int weaponY = -99999;
        int weaponX = -99999;
        if ((spriteFlags[weaponIndex] & 2) == 0) {
            weaponX = spriteX[weaponIndex];
            weaponY = spriteY[weaponIndex];
            weaponZ = spriteZ[weaponIndex];
        }
        for (int slot = 0; slot < activeCount; slot++) {
            byte sprite = activeList[slot];
            byte type = spriteType[sprite];
            spriteFlags[slot] &= 0xf7;
            // Boxes and guards: the weapon damages types 11 and 12, while a 10 only loses points
            // to weaponPower 2.
            if (type == 10 || type == 11 || type == 12) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30) {
                            if (type == 11 || type == 12)
                                damageSprite(sprite, weaponPower);
                            if (type == 10 && weaponPower == 2) {
                                spriteParamB[sprite] -= weaponPower;
                                if (spriteParamB[sprite] <= 0) {
                                    spriteFlags[sprite] |= 8;
                                    return 0;
                                }
                            }
                        }
                    }
                }
                int dx = px - spriteX[sprite];
                if (dx < 10 && dx > -10) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10) {
                            // Grabbing into a 10 or 11 flags it instead of blocking.
                            if ((type == 10 || type == 11) && grabState != 0) {
                                spriteFlags[sprite] |= 8;
                                return 0;
                            }
                            if (type == 12)
                                hurtPlayer(25);
                            // Touching the sprite that already blocked lets the player move; a
                            // player standing still records it as blockerIndex.
                            if (blockerIndex == sprite)
                                return 0;
                            if (stepX == 0 && stepZ == 0)
                                blockerIndex = sprite;
                            return -999;
                        }
                    }
                }
            }
            if (type == 2) {
                int dx = px - spriteX[sprite];
                if (dx < 10 && dx > -10) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10)
                            spriteFlags[sprite] |= 8;
                    }
                }
            }
            if (type == 21) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30)
                            damageSprite(sprite, weaponPower);
                    }
                }
                int dx = px - spriteX[sprite];
                if (dx < 10 && dx > -10) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10)
                            hurtPlayer(25);
                    }
                }
            }
            // Boss and its segments: a weapon hit on any of them flags the boss while that sprite
            // is not in animation 45; touching hurts for 50 unless it is, in which case touching
            // flags the boss.
            if (type == 25 || type == 33) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30 && spriteAnim[sprite] != 45)
                            spriteFlags[bossIndex] |= 8;
                    }
                }
                int dx = px - spriteX[sprite];
                if (dx < 10 && dx > -10) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10)
                            if (spriteAnim[sprite] != 45)
                                hurtPlayer(50);
                            else
                                spriteFlags[bossIndex] |= 8;
                    }
                }
            }
            if (type == 24) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30)
                            damageSprite(sprite, weaponPower);
                    }
                }
                int dx = px - spriteX[sprite];
                if (dx < 10 && dx > -10) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10)
                            if (grabState == 0)
                                hurtPlayer(35);
                            else
                                removeSprite(sprite);
                    }
                }
            }
            // In animation 50 the differences are halved, so the ±20 box reaches ±40 pixels and
            // hurts; otherwise touching just flags the sprite.
            if (type == 14) {
                int dx = px - spriteX[sprite];
                if (spriteAnim[sprite] == 50)
                    dx /= 2;
                if (dx < 20 && dx > -20) {
                    int dz = pz - spriteZ[sprite];
                    if (spriteAnim[sprite] == 50)
                        dz /= 2;
                    if (dz < 20 && dz > -20) {
                        int dy = py - spriteY[sprite];
                        if (spriteAnim[sprite] == 50)
                            dy /= 2;
                        if (dy < 20 && dy > -20)
                            if (spriteAnim[sprite] == 50)
                                hurtPlayer(50);
                            else
                                spriteFlags[sprite] |= 8;
                    }
                }
            }
            if (type == 23) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30)
                            damageSprite(sprite, weaponPower);
                    }
                }
                int dx = px - spriteX[sprite];
                if (dx < 14 && dx > -14) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 14 && dz > -14) {
                        int dy = py - spriteY[sprite];
                        if (dy < 14 && dy > -14)
                            hurtPlayer(50);
                    }
                }
            }
            // Gates 7, 8 and 9 need bits 1, 2 and 4 of save byte 46, and dy is reused to hold the
            // bit. Without it the gate blocks like a wall; with it the gate is flagged.
            if (type == 7 || type == 8 || type == 9) {
                int dx = px - spriteX[sprite];
                if (dx < 14 && dx > -14) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10) {
                            if (type == 7)
                                dy = 1;
                            if (type == 8)
                                dy = 2;
                            if (type == 9)
                                dy = 4;
                            if ((getSaveByte(46) & dy) == 0) {
                                if (blockerIndex == sprite)
                                    return 0;
                                if (stepX == 0 && stepZ == 0)
                                    blockerIndex = sprite;
                                return -999;
                            }
                            spriteFlags[sprite] |= 8;
                        }
                    }
                }
            }
            if (type == 26) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30)
                            damageSprite(sprite, weaponPower);
                    }
                }
            }
            if (type == 37 || type == 27) {
                int dx = px - spriteX[sprite];
                if (dx < 14 && dx > -14) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 14 && dz > -14) {
                        int dy = py - spriteY[sprite];
                        if (dy < 14 && dy > -14)
                            spriteFlags[sprite] |= 8;
                    }
                }
            }
            if (type == 22) {
                int weaponDx = weaponX - spriteX[sprite];
                if (weaponDx < 30 && weaponDx > -30) {
                    int weaponDz = weaponZ - spriteZ[sprite];
                    if (weaponDz < 30 && weaponDz > -30) {
                        int weaponDy = (weaponY - spriteY[sprite]) >> 1;
                        if (weaponDy < 30 && weaponDy > -30)
                            damageSprite(sprite, weaponPower);
                    }
                }
                int dx = px - spriteX[sprite];
                if (dx < 10 && dx > -10) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 10 && dz > -10) {
                        int dy = py - spriteY[sprite];
                        if (dy < 10 && dy > -10)
                            hurtPlayer(25);
                    }
                }
            }
            if (type == 20) {
                int dx = px - spriteX[sprite];
                if (dx < 30 && dx > -30) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 30 && dz > -30) {
                        int dy = py - spriteY[sprite];
                        if (dy < 30 && dy > -30) {
                            spriteFlags[sprite] |= 8;
                            hurtPlayer(25);
                        }
                    }
                }
            }
            // Talking sprites block and are flagged, which interactWithSprite reads on their
            // update.
            if (type == 15 || type == 16 || type == 3) {
                int dx = px - spriteX[sprite];
                if (dx < 20 && dx > -20) {
                    int dz = pz - spriteZ[sprite];
                    if (dz < 20 && dz > -20) {
                        int dy = py - spriteY[sprite];
                        if (dy < 20 && dy > -20) {
                            if (blockerIndex == sprite)
                                return 0;
                            if (stepX == 0 && stepZ == 0)
                                blockerIndex = sprite;
                            spriteFlags[sprite] |= 8;
                            return -999;
                        }
                    }
                }
            }
        }

        // No blocking contact this frame, so the remembered blocker is cleared.
        blockerIndex = -1;
        return 0;
    }

    /**
     * Incremental loader: each call loads one missing resource, in the order data, sheet 3, sheet
     * 1, sheet 1 mirrored, sheet 2, sheet 2 mirrored, and returns progress 0, 20, 40, 60, 80 or
     * 100, so the caller can draw between calls.
     */
    public int loadImages(String dataPath, String sheet1Path, String sheet1MirroredPath, String sheet2Path,
                          String sheet2MirroredPath, String sheet3Path) {
        if (spriteSheetData == null) {
            InputStream stream = openResource(dataPath);
            // .anm header: total size, frame table offset, animation table offset, then a fourth
            // offset.
            int count = readShort(stream);
            spriteCount = readShort(stream);
            spriteIndexOffset = readShort(stream);
            paletteOffset = readShort(stream);
            spriteSheetData = new byte[count];
            readBytes(stream, spriteSheetData, 0, count);
            closeStream(stream);
            return 0;
        }
        if (sheet3Image == null) {
            sheet3Image = loadImage(sheet3Path);
            sheet3Width = imageWidth;
            sheet3Height = imageHeight;
            return 20;
        }
        if (sheet1Image == null) {
            sheet1Image = loadImage(sheet1Path);
            sheet1Width = imageWidth;
            sheet1Height = imageHeight;
            return 40;
        }
        if (sheet1MirroredImage == null) {
            sheet1MirroredImage = loadImage(sheet1MirroredPath);
            sheet1MirroredWidth = imageWidth;
            sheet1MirroredHeight = imageHeight;
            return 60;
        }
        if (sheet2Image == null) {
            sheet2Image = loadImage(sheet2Path);
            sheet2Width = imageWidth;
            sheet2Height = imageHeight;
            return 80;
        }
        if (sheet2MirroredImage == null) {
            sheet2MirroredImage = loadImage(sheet2MirroredPath);
            sheet2MirroredWidth = imageWidth;
            sheet2MirroredHeight = imageHeight;
            return 100;
        } else {
            return 100;
        }
    }

    /**
     * Draws frame number frame with its anchor at (x, y), clipped to the map view. Each 7-byte
     * record holds source x and y, width, height, anchor x and y, and a kind: 0 or 128 for sheet
     * 1, 1 or 129 for sheet 2, 2 for sheet 3. Flag bit 4 mirrors only kinds above 1, taking the
     * source from the mirrored sheet; with a 200-wide sheet, source x 10 and width 20, the
     * mirrored source starts at 170.
     */
    public void drawSprite(int frame, int x, int y, int flags) {
        // each frame record is 7 bytes long
        int offset = spriteCount + frame * 7;
        int mirror = 0;
        int ox = -unsignedByte(spriteSheetData[offset++]);
        int oy = -unsignedByte(spriteSheetData[offset++]);
        int spriteW = spriteSheetData[offset++];
        int spriteH = spriteSheetData[offset++];
        byte anchorX = spriteSheetData[offset++];
        byte anchorY = spriteSheetData[offset++];
        int kind = unsignedByte(spriteSheetData[offset]);
        if (kind > 1)
            mirror = flags & 4;
        int dstX;
        if (mirror == 0) {
            dstX = x - anchorX;
        } else {
            dstX = x + (anchorX - spriteW);
            if (kind == 0 || kind == 128)
                ox = -sheet1MirroredWidth - ox + spriteW;
            if (kind == 1 || kind == 129)
                ox = -sheet2MirroredWidth - ox + spriteW;
        }
        int dstY = y - anchorY;
        int drawX = ox + dstX;
        int drawY = oy + dstY;
        // Trims the clip to the view so sprites near its edge do not draw over the surrounding
        // screen.
        if (dstX < mapOriginX) {
            spriteW += dstX - mapOriginX;
            dstX = mapOriginX;
        }
        if (dstY < mapOriginY) {
            spriteH += dstY - mapOriginY;
            dstY = mapOriginY;
        }
        if ((dstX + spriteW) - 1 >= mapOriginX + 240)
            spriteW = (mapOriginX + 240) - dstX;
        if ((dstY + spriteH) - 1 >= mapOriginY + 266)
            spriteH = (mapOriginY + 266) - dstY;
        // The frame lies entirely outside the view.
        if (spriteW <= 0 || spriteH <= 0)
            return;
        gfx.setClip(dstX, dstY, spriteW, spriteH);
        if (kind == 0 || kind == 128)
            if (mirror == 0)
                gfx.drawImage(sheet1Image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            else
                gfx.drawImage(sheet1MirroredImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        if (kind == 1 || kind == 129)
            if (mirror == 0)
                gfx.drawImage(sheet2Image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            else
                gfx.drawImage(sheet2MirroredImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        if (kind == 2)
            gfx.drawImage(sheet3Image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs one 4-byte record of a sprite's script. 251 changes flags by AND, OR and XOR masks; 255
     * jumps to a 16-bit address and runs what is there; 254 switches animation and skips that many
     * records into it; 253 removes the sprite; 252 waits a frame. Any other first byte is a frame:
     * it sets spriteFrame and adds the x offset, reversed when mirrored, and the y offset to the
     * screen position.
     */
    public void runScript(int sprite) {
        int pc = spriteScriptPtr[sprite];
        if (unsignedByte(spriteSheetData[pc + 0]) == 251) {
            spriteFlags[sprite] &= unsignedByte(spriteSheetData[pc + 1]);
            spriteFlags[sprite] |= unsignedByte(spriteSheetData[pc + 2]);
            spriteFlags[sprite] ^= unsignedByte(spriteSheetData[pc + 3]);
            spriteScriptPtr[sprite] = pc + 4;
            return;
        }
        if (unsignedByte(spriteSheetData[pc + 0]) == 255)
            pc = unsignedByte(spriteSheetData[pc + 1])
                    + unsignedByte(spriteSheetData[pc + 2]) * 256;
        if (unsignedByte(spriteSheetData[pc + 0]) == 254) {
            setSpriteAnim(sprite, spriteSheetData[pc + 1]);
            spriteScriptPtr[sprite] += unsignedByte(spriteSheetData[pc + 2]) * 4;
            pc = spriteScriptPtr[sprite];
        }
        if (unsignedByte(spriteSheetData[pc + 0]) == 253) {
            removeSprite(sprite);
            return;
        }
        if (unsignedByte(spriteSheetData[pc + 0]) == 252) {
            spriteScriptPtr[sprite] = pc + 4;
            return;
        }
        spriteFrame[sprite] = spriteSheetData[pc + 0];
        if ((spriteFlags[sprite] & 4) == 0)
            spriteScreenX[sprite] += spriteSheetData[pc + 1];
        else
            spriteScreenX[sprite] -= spriteSheetData[pc + 1];
        // For the player the y offset goes through jumpY and byte 3 becomes scriptFlags; bit 1
        // there keeps the current jumpY so a fall in progress is not overwritten.
        if (sprite == playerIndex) {
            scriptFlags = spriteSheetData[pc + 3];
            if ((scriptFlags & 1) == 0)
                jumpY = spriteSheetData[pc + 2];
            spriteScreenY[sprite] += jumpY;
        } else {
            spriteScreenY[sprite] += spriteSheetData[pc + 2];
        }
        spriteScriptPtr[sprite] = pc + 4;
    }

    public void freeImages() {
        spriteSheetData = null;
        sheet1Image = null;
        sheet1MirroredImage = null;
        sheet2Image = null;
        sheet2MirroredImage = null;
        sheet3Image = null;
        System.gc();
    }

    /**
     * Builds the sprite table for a level: frees all 95 slots, spawns the object file's group for
     * the level from slot 5, adds the chaser in slot 4 and the weapon in slot 3 beside the player,
     * drops totems already taken, chains the boss's segments when needed, then resets player state
     * and the checkpoint.
     */
    public void initSprites(int level) {
        spriteType = new byte[95];
        spriteFlags = new byte[95];
        spriteX = new int[95];
        spriteY = new int[95];
        spriteZ = new int[95];
        spriteScreenX = new int[95];
        spriteScreenY = new int[95];
        spriteSortKey = new int[95];
        spriteScriptPtr = new int[95];
        spriteAnim = new byte[95];
        spriteFrame = new byte[95];
        spriteParamA = new byte[95];
        spriteParent = new byte[95];
        spriteParamB = new byte[95];
        spriteTimer = new byte[95];
        activeList = new byte[95];
        // Every slot starts free so findFreeSlot and the chain walk in updateBoss see unused slots
        // as type -1.
        for (int slot = 0; slot < 95; slot++)
            removeSprite(slot);

        playerIndex = 0;
        int placed = 0;
        InputStream stream = openResource("o");
        for (int group = 0; group <= level; group++) {
            // Each group is a count byte then 11-byte entries: type, flags, x, y and z as shorts
            // doubled, then paramA, parent and paramB.
            spriteTotal = readByte(stream);
            if (group >= level) {
                for (int entry = 0; entry < spriteTotal; entry++) {
                    byte type = readByte(stream);
                    byte flags = readByte(stream);
                    int x = readShort(stream) * 2;
                    int y = readShort(stream) * 2;
                    int z = readShort(stream) * 2;
                    byte paramA = readByte(stream);
                    byte parent = readByte(stream);
                    byte paramB = readByte(stream);
                    if (type == 0) {
                        // Flag 0x80 keeps the player in activeList even outside the visibility
                        // box.
                        playerIndex = entry + 5;
                        flags |= 0x80;
                    }
                    if (type == 25)
                        bossIndex = entry + 5;
                    // Parent links in the file count from entry 0; adding 5 turns them into slot
                    // numbers.
                    if (type == 21 || type == 24 || type == 12 || type == 26 || type == 19 || type == 23
                            || type == 22 || type == 20 || type == 25 || type == 40 || type == 24)
                        parent += 5;
                    // Types above 40 are region and marker objects: hidden, and buildActiveList
                    // uses them only as trigger boxes.
                    if (type > 40)
                        flags |= 2;
                    // A marker whose number matches returnLevel is where a door brings the player.
                    if (type == 40 && paramB == returnLevel) {
                        spriteX[playerIndex] = x;
                        spriteY[playerIndex] = y;
                        spriteZ[playerIndex] = z;
                    }
                    spawnSprite(entry + 5, type, flags, x, y, z, paramA, parent, paramB);
                    if (type == 0) {
                        // Chaser spawned 40 up and 40 further in z with paramA pointing at the
                        // player; the weapon in slot 3 starts hidden (flags -126 include bit 2)
                        // and idle in animation 52.
                        spawnSprite(4, (byte) 17, (byte) -128, x, y - 40, z + 40, (byte) playerIndex, (byte) 0,
                                (byte) 0);
                        chaseIndex = 4;
                        spawnSprite(3, (byte) 39, (byte) -126, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0);
                        weaponIndex = 3;
                        setSpriteAnim(weaponIndex, 52);
                    }
                }

            } else {
                skipBytes(stream, spriteTotal * 11);
            }
        }

        closeStream(stream);
        // Counts the five fixed slots in, so spriteTotal covers every slot the file filled.
        spriteTotal += 5;
        removeTakenTotems();
        // On level 7 before the boss is beaten, six segments are chained from the boss through
        // paramA, each 4 pixels further back in x and z and alternating frames 47 and 48.
        if (levelIndex == 7 && getSaveByte(37) < 4) {
            int sx = spriteX[bossIndex];
            int sy = spriteY[bossIndex];
            int sz = spriteZ[bossIndex];
            byte parentB = spriteParent[bossIndex];
            int sprite = bossIndex;
            for (int link = 0; link < 6; link++) {
                sx -= 4;
                sz -= 4;
                int slot = findFreeSlot(5);
                spriteParamA[sprite] = (byte) slot;
                sprite = slot;
                spawnSprite(slot, (byte) 52, (byte) -128, sx, sy, sz, (byte) 0, parentB, (byte) 0);
                spriteType[slot] = 33;
                spriteFrame[slot] = (byte) (47 + (link & 1));
                spriteTotal++;
            }

        }
        setSpriteAnim(playerIndex, 62);
        facing = 2;
        deathFlag = 0;
        jumpOffset = 0;
        jumpY = 0;
        grabState = 0;
        focusIndex = 0;
        scriptFlags = 0;
        blockerIndex = -1;
        returnLevel = -1;
        interactIndex = -1;
        moveCount = 1;
        weaponPower = getSaveByte(49) + 1;
        resetTimers();
        glideLevel = 0;
        idleCount = 99;
        if (levelIndex == 6)
            glideLevel = getSaveByte(47);
        // Same level as the saved one: resume at the stored checkpoint; otherwise the start
        // position becomes the checkpoint.
        if (levelIndex == getSaveByte(50)) {
            spriteX[playerIndex] = getSaveShort(54);
            spriteY[playerIndex] = getSaveShort(56);
            spriteZ[playerIndex] = getSaveShort(58);
        } else {
            setSaveShort(54, spriteX[playerIndex]);
            setSaveShort(56, spriteY[playerIndex]);
            setSaveShort(58, spriteZ[playerIndex]);
            setSaveByte(50, levelIndex);
        }
    }

    /**
     * Starts animation anim from its first script record, read from the 16-bit table at
     * spriteIndexOffset; asking for the animation already running does nothing, so it does not
     * restart.
     */
    public void setSpriteAnim(int sprite, int anim) {
        if (spriteAnim[sprite] == (byte) anim)
            return;
        spriteAnim[sprite] = (byte) anim;
        int idx = spriteIndexOffset + anim * 2;
        spriteScriptPtr[sprite] = unsignedByte(spriteSheetData[idx + 0])
                + unsignedByte(spriteSheetData[idx + 1]) * 256;
    }

    /**
     * Switches animation but keeps the position within the script: with the old animation starting
     * at 400 and the pointer at 412, a new one starting at 600 continues at 612. Used to flip a
     * jump's direction in the air.
     */
    public void setSpriteFrame(int sprite, int anim) {
        if (spriteAnim[sprite] == (byte) anim)
            return;
        int oldIdx = spriteIndexOffset + spriteAnim[sprite] * 2;
        int delta = spriteScriptPtr[sprite]
                - (unsignedByte(spriteSheetData[oldIdx + 0]) + unsignedByte(spriteSheetData[oldIdx + 1]) * 256);
        int newIdx = spriteIndexOffset + anim * 2;
        spriteScriptPtr[sprite] = unsignedByte(spriteSheetData[newIdx + 0])
                + unsignedByte(spriteSheetData[newIdx + 1]) * 256;
        spriteScriptPtr[sprite] += delta;
        spriteAnim[sprite] = (byte) anim;
    }

    /**
     * Appends (levelIndex, slot) at save offset 62 + 2 * count so the totem stays removed on later
     * loads.
     */
    public void recordTakenTotem(int value) {
        int count = getSaveShort(60);
        setSaveShort(60, count + 1);
        int slotOffset = (count << 1) + 62;
        setSaveByte(slotOffset++, levelIndex);
        setSaveByte(slotOffset, value);
    }

    /**
     * Removes this level's recorded totems after the objects are spawned.
     */
    public void removeTakenTotems() {
        int count = getSaveShort(60);
        int offset = 62;
        for (int n = 0; n < count; n++) {
            if (getSaveByte(offset) == levelIndex)
                removeSprite(getSaveByte(offset + 1));
            offset += 2;
        }
    }

    /**
     * Fills a slot and starts its animation. Quest bytes 35, 36, 37 and 38+paramB change what
     * appears: at 4 some types show another animation and at 5 they are not spawned. Some types
     * get fixed hit points in paramB. Returns the slot, or -1 when nothing was spawned.
     */
    public int spawnSprite(int slot, byte type, byte flags, int x, int y, int z, byte paramA, byte parent,
                           byte paramB) {
        if (slot < 0)
            return -1;
        byte spawnType = type;
        if (type == 27 && getSaveByte(35) > 1)
            return -1;
        if (type == 15 && getSaveByte(35) == 4)
            spawnType = 13;
        if (type == 15 && getSaveByte(35) == 5)
            return -1;
        if (type == 16 && getSaveByte(36) == 4)
            spawnType = 43;
        if (type == 16 && getSaveByte(36) == 5)
            return -1;
        if (type == 25 && getSaveByte(37) == 4)
            spawnType = 45;
        if (type == 25 && getSaveByte(37) == 5)
            return -1;
        // Kind items: step 5 means taken, step 4 shows a kind-specific animation, and any other
        // nonzero step animation 18.
        if (type == 3) {
            if (getSaveByte(38 + paramB) == 5)
                return -1;
            if (getSaveByte(38 + paramB) == 4) {
                if (paramB == 0)
                    spawnType = 5;
                if (paramB == 1)
                    spawnType = 44;
                if (paramB == 2)
                    spawnType = 4;
                if (paramB == 5)
                    spawnType = 6;
            } else if (getSaveByte(38 + paramB) != 0)
                spawnType = 18;
        }
        if (type == 11)
            paramB = 1;
        if (type == 12)
            paramB = 2;
        if (type == 21)
            paramB = 2;
        if (type == 23)
            paramB = 2;
        if (type == 22)
            paramB = 2;
        if (type == 25)
            flags = -128;
        if (type == 24) {
            paramA = 50;
            paramB = 2;
        }
        if (type == 20) {
            paramA = -1;
            paramB = 0;
        }
        spriteType[slot] = type;
        spriteFlags[slot] = flags;
        spriteX[slot] = x;
        spriteY[slot] = y;
        spriteZ[slot] = z;
        spriteScreenX[slot] = 0;
        spriteScreenY[slot] = 0;
        spriteSortKey[slot] = 0;
        spriteParamA[slot] = paramA;
        spriteParent[slot] = parent;
        spriteParamB[slot] = paramB;
        spriteTimer[slot] = 0;
        // -1 forces setSpriteAnim to load the script even if spawnType equals the slot's old
        // animation.
        spriteAnim[slot] = -1;
        setSpriteAnim(slot, spawnType);
        // One script step sets the first frame before the sprite is ever drawn.
        runScript(slot);
        return slot;
    }

    public void freeSpriteArrays() {
        spriteType = null;
        spriteFlags = null;
        spriteX = null;
        spriteY = null;
        spriteZ = null;
        spriteScreenX = null;
        spriteScreenY = null;
        spriteSortKey = null;
        spriteScriptPtr = null;
        spriteAnim = null;
        spriteFrame = null;
        spriteParamA = null;
        spriteParent = null;
        spriteParamB = null;
        spriteTimer = null;
        activeList = null;
        System.gc();
    }

    /**
     * Marks a slot free: type -1 and only flag 1, which skips its script and drawing.
     */
    public void removeSprite(int sprite) {
        spriteType[sprite] = -1;
        spriteFlags[sprite] = 1;
        spriteAnim[sprite] = -1;
    }

    public int findFreeSlot(int start) {
        for (; start < 95; start++)
            if (spriteType[start] == -1 && spriteFlags[start] == 1)
                return start;

        return -1;
    }

    /**
     * Rebuilds activeList from all sprites below type 40 whose projection falls inside the
     * visibility box or that have flag 0x80, kept in descending depth order by insertion. Types 42
     * and 43 instead act as trigger boxes around the player.
     */
    public void buildActiveList() {
        activeCount = 0;
        int px = spriteX[playerIndex];
        int py = (spriteY[playerIndex] - jumpOffset) + jumpY;
        int pz = spriteZ[playerIndex];
        int interactFound = 0;
        for (int index = 0; index < spriteTotal; index++) {
            byte type = spriteType[index];
            if (type < 40) {
                int alwaysActive = spriteFlags[index] & 0x80;
                spriteScreenX[index] = spriteX[index] - spriteZ[index];
                if (alwaysActive != 0 || spriteScreenX[index] > clipLeft && spriteScreenX[index] < clipRight) {
                    spriteScreenY[index] = (spriteX[index] + spriteZ[index] >> 1) + spriteY[index] + worldHeight;
                    if (alwaysActive != 0
                            || spriteScreenY[index] > clipTop && spriteScreenY[index] < clipBottom) {
                        spriteSortKey[index] = spriteX[index] + spriteZ[index] >> 1;
                        // insert into the draw list sorted by depth
                        int insertAt = index;
                        // Insertion example: with keys [50, 30] and a new 40, at position 1 the 40
                        // beats 30, so the new sprite takes that place and 30 moves on and is
                        // appended, giving [50, 40, 30].
                        for (int pos = 0; pos < activeCount; pos++)
                            if (spriteSortKey[index] > spriteSortKey[activeList[pos]]) {
                                insertAt = activeList[pos];
                                activeList[pos++] = (byte) index;
                                for (; pos < activeCount; pos++) {
                                    byte shifted = activeList[pos];
                                    activeList[pos] = (byte) insertAt;
                                    insertAt = shifted;
                                }

                            }

                        activeList[activeCount++] = (byte) insertAt;
                    }
                }
            } else if ((type == 42 || type == 43) && px >= spriteX[index]
                    && px <= spriteX[index] + (spriteParamA[index] << 1) && pz >= spriteZ[index]
                    && pz <= spriteZ[index] + (spriteParamB[index] << 1) && py >= spriteY[index]
                    && py <= spriteY[index] + (spriteParent[index] << 1)) {
                // The player is inside this box; it fires only when interactIndex is 0, that is
                // after the player has been outside every box.
                interactFound = index;
                if (interactIndex == 0) {
                    // Type 42 enters a sub-area of this level: remembers the linked marker's
                    // position for the way back and moves the player into the box.
                    if (type == 42) {
                        grabState = 0;
                        interactIndex = index;
                        returnLevel = levelIndex;
                        int target = findSpriteByType(40, index);
                        savedX = spriteX[target];
                        savedY = spriteY[target];
                        savedZ = spriteZ[target];
                        spriteX[playerIndex] = spriteX[index] + 16;
                        spriteY[playerIndex] = spriteY[index] + 16;
                        spriteZ[playerIndex] = spriteZ[index] + 16;
                        setSpriteAnim(playerIndex, 63);
                        spriteFrame[playerIndex] = 0;
                        jumpOffset = 0;
                        jumpY = 0;
                        clearKeyState();
                        clearLastKey();
                    }
                    // Type 43 is a door to another level: the linked marker gives the target level
                    // and the marker number to arrive at.
                    if (type == 43) {
                        grabState = 0;
                        interactIndex = index;
                        int target = findSpriteByType(40, index);
                        doorLevel = spriteParamA[target];
                        returnLevel = spriteParamB[target];
                        spriteX[playerIndex] = spriteX[index] + 16;
                        spriteY[playerIndex] = spriteY[index] + 16;
                        spriteZ[playerIndex] = spriteZ[index] + 16;
                        setSpriteAnim(playerIndex, 63);
                        spriteFrame[playerIndex] = 0;
                        jumpOffset = 0;
                        jumpY = 0;
                        clearKeyState();
                        clearLastKey();
                    }
                }
            }
        }

        // Outside every box, so the triggers are armed again.
        if (interactIndex != 0 && interactFound == 0)
            interactIndex = 0;
    }

    /**
     * Calls each visible sprite's update by type; types without a case, such as dead type 38, do
     * nothing.
     */
    public void updateSprites() {
        for (int i = 0; i < activeCount; i++) {
            byte sprite = activeList[i];
            byte type = spriteType[sprite];
            if (type == 2)
                updateTotem(sprite);
            else if (type == 10 || type == 11 || type == 12)
                updateBoxOrGuard(sprite);
            else if (type == 21)
                updateWalker(sprite);
            else if (type == 26)
                updateShooter(sprite);
            else if (type == 24)
                updateBouncer(sprite);
            else if (type == 14)
                updateFuse(sprite);
            else if (type == 23)
                updateRetreat(sprite);
            else if (type == 7 || type == 8 || type == 9)
                updateKeyGate(sprite);
            else if (type == 22)
                updateDropper(sprite);
            else if (type == 20)
                updateSpawner(sprite);
            else if (type == 36)
                updateSpinner(sprite);
            else if (type == 37)
                collectCoin(sprite);
            else if (type == 39)
                updateWeapon(sprite);
            else if (type == 15 || type == 16 || type == 3)
                interactWithSprite(sprite);
            else if (type == 27)
                updatePickup(sprite);
            else if (type == 25 || type == 33)
                updateBoss(sprite);
            else if (type == 17)
                updateChaser(sprite);
            else if (type == 0)
                updatePlayer(sprite);
        }

    }

    /**
     * Draws in two far-to-near passes: first shadows (frame 56 under the listed moving types, 55
     * otherwise) while ticking blink timers, then each sprite that is not free runs one script
     * step and, unless hidden, is drawn. The player is drawn raised by jumpOffset.
     */
    public void drawSprites() {
        int camX = cameraX - mapOriginX;
        int camY = cameraY - mapOriginY;
        for (int pos = activeCount - 1; pos >= 0; pos--) {
            byte sprite = activeList[pos];
            if (spriteTimer[sprite] > 0) {
                spriteTimer[sprite]--;
                // An odd timer hides the sprite and an even one shows it, so it blinks every
                // frame.
                if ((spriteTimer[sprite] & 1) == 0)
                    spriteFlags[sprite] &= 0xfd;
                else
                    spriteFlags[sprite] |= 2;
            }
            // Shadow only for sprites with bit 0x10 that are neither free nor hidden.
            if ((spriteFlags[sprite] & 0x13) != 16)
                continue;
            if (spriteType[sprite] == 21 || spriteType[sprite] == 23 || spriteType[sprite] == 26
                    || spriteType[sprite] == 22 || spriteType[sprite] == 20 || spriteType[sprite] == 0)
                drawSprite(56, spriteScreenX[sprite] - camX, spriteScreenY[sprite] - camY, 0);
            else
                drawSprite(55, spriteScreenX[sprite] - camX, spriteScreenY[sprite] - camY, 0);
        }

        for (int pos = activeCount - 1; pos >= 0; pos--) {
            byte sprite = activeList[pos];
            if ((spriteFlags[sprite] & 1) != 0)
                continue;
            runScript(sprite);
            if ((spriteFlags[sprite] & 2) != 0)
                continue;
            if (spriteType[sprite] == 0) {
                drawSprite(spriteFrame[sprite], spriteScreenX[sprite] - camX, (spriteScreenY[sprite] - camY)
                        - jumpOffset, spriteFlags[sprite]);
                continue;
            }
            drawSprite(spriteFrame[sprite], spriteScreenX[sprite] - camX, spriteScreenY[sprite] - camY,
                    spriteFlags[sprite]);
        }

    }

    /**
     * Patrol turn in x: past the parent box's far edge (x + 2 * paramA) the sprite faces negative
     * x, before its start it faces positive x. A parent at 100 with paramA 50 keeps it between 100
     * and 200.
     */
    public void updateFacingX(int sprite) {
        byte parent = spriteParent[sprite];
        if (spriteX[sprite] > spriteX[parent] + (unsignedByte(spriteParamA[parent]) << 1))
            spriteFlags[sprite] |= 4;
        if (spriteX[sprite] < spriteX[parent])
            spriteFlags[sprite] &= 0xfb;
    }

    /**
     * Patrol turn in z against the parent box's z extent, using bit 0x20.
     */
    public void updateFacingY(int sprite) {
        byte parent = spriteParent[sprite];
        if (spriteZ[sprite] > spriteZ[parent] + (unsignedByte(spriteParamB[parent]) << 1))
            spriteFlags[sprite] |= 0x20;
        if (spriteZ[sprite] < spriteZ[parent])
            spriteFlags[sprite] &= 0xdf;
    }

    /**
     * True when first's position lies inside second's box, which spans 2 * paramA in x, 2 * paramB
     * in z and 2 * parent in y from second's position.
     */
    public boolean overlaps(int first, int second) {
        if (spriteX[first] > spriteX[second] + (unsignedByte(spriteParamA[second]) << 1))
            return false;
        if (spriteX[first] < spriteX[second])
            return false;
        if (spriteZ[first] > spriteZ[second] + (unsignedByte(spriteParamB[second]) << 1))
            return false;
        if (spriteZ[first] < spriteZ[second])
            return false;
        if (spriteY[first] > spriteY[second] + (unsignedByte(spriteParent[second]) << 1))
            return false;
        return spriteY[first] >= spriteY[second];
    }

    /**
     * First slot of the given type whose parent is parent, or -1.
     */
    public int findSpriteByType(int type, int parent) {
        for (int index = 0; index < spriteTotal; index++)
            if (spriteType[index] == type && spriteParent[index] == parent)
                return index;

        return -1;
    }

    /**
     * Turns a collected sprite into a type-36 spinner showing the digit for its value, records it
     * as taken, adds the value to the total (short 52) and the level count, and plays the pickup
     * jingle. Reaching 500 in total sets save byte 36 to 2.
     */
    public void spawnTotem(int slot) {
        recordTakenTotem(slot);
        setSpriteAnim(slot, 52);
        spriteFlags[slot] = -128;
        spriteFrame[slot] = (byte) (98 + spriteParamA[slot]);
        spriteType[slot] = 36;
        spriteParent[slot] = -5;
        spriteParamB[slot] = 3;
        scoreRollTimer = 60;
        int newCount = getSaveShort(52) + spriteParamA[slot];
        setSaveShort(52, newCount);
        if (newCount >= 500)
            setSaveByte(36, 2);
        setSaveByte(18 + levelIndex, getSaveByte(18 + levelIndex) + spriteParamA[slot]);
        playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
    }

    /**
     * Ignores hits while blinking; otherwise subtracts amount from the hit points in paramB and
     * flags the sprite at 0 or below, else blinks it for 25 frames. Two hits of 1 end a sprite
     * with 2 points, a single hit of 2 does it at once.
     */
    public void damageSprite(int sprite, int amount) {
        if (spriteTimer[sprite] == 0) {
            spriteParamB[sprite] -= amount;
            if (spriteParamB[sprite] <= 0)
                spriteFlags[sprite] |= 8;
            else
                spriteTimer[sprite] = 25;
        }
    }

    /**
     * A flagged sprite gets animation 32 and type 38, which no update or collision case handles,
     * so it stops acting.
     */
    public boolean killSprite(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0) {
            setSpriteAnim(sprite, 32);
            spriteType[sprite] = 38;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes damage from health in save byte 51, floored at 0, with 50 frames of blink protection,
     * shows the health overlay and vibrates.
     */
    public void hurtPlayer(int damage) {
        if (spriteTimer[playerIndex] == 0) {
            spriteTimer[playerIndex] = 50;
            int health = getSaveByte(51) - damage;
            alertTimer = 60;
            if (health < 0)
                health = 0;
            setSaveByte(51, health);
            vibrate(100, 250L);
        }
    }

    /**
     * Per-frame player logic: derives lookX and lookY, handles death and respawn, dialog, level
     * transitions and the airborne animations, reads keys into a 4-pixel step along x or z, tests
     * sprites then tiles, and turns moveActor's result into a climb, step, fall or death before
     * applying the move.
     */
    public void updatePlayer(int sprite) {
        int keys = getKeyState();
        lookX = spriteX[sprite] - spriteZ[sprite];
        lookY = (spriteX[sprite] + spriteZ[sprite] >> 1) + spriteY[sprite] + worldHeight;
        stepZ = 0;
        moveY = 0;
        stepX = 0;
        byte anim = spriteAnim[sprite];
        // Health 0 ends the game with the results overlay.
        if (getSaveByte(51) == 0) {
            state = 4;
            clearKeyState();
            clearLastKey();
            return;
        }
        // After a death, waits out the 16 blink frames, then respawns at the checkpoint shorts 54
        // to 58 with interactIndex -1 so a box at that spot does not fire.
        if (deathFlag != 0) {
            if (spriteTimer[sprite] != 0)
                return;
            clearKeyState();
            clearLastKey();
            deathFlag = 0;
            spriteX[sprite] = getSaveShort(54);
            spriteY[sprite] = getSaveShort(56);
            spriteZ[sprite] = getSaveShort(58);
            interactIndex = -1;
            setSpriteAnim(sprite, 0);
            return;
        }
        // A dialog with another sprite is open: the player stands still and turns toward it, using
        // animation 53 when its z is greater than the other sprite's.
        if (focusIndex > 0) {
            spriteFlags[sprite] &= 0xfb;
            if (spriteX[sprite] > spriteX[focusIndex])
                spriteFlags[sprite] |= 4;
            int nextAnim = 0;
            facing = 2;
            if ((spriteFlags[sprite] & 4) != 0)
                facing = 4;
            if (spriteZ[sprite] > spriteZ[focusIndex]) {
                nextAnim = 53;
                facing = 1;
                if ((spriteFlags[sprite] & 4) != 0)
                    facing = 8;
            }
            setSpriteAnim(sprite, nextAnim);
            jumpOffset = 0;
            jumpY = 0;
            grabState = 0;
            return;
        }
        // Animation 52, set on death and after boxes: with no return set the player simply stands;
        // returning to this level restores the saved position and recentres; otherwise stage 70
        // loads doorLevel.
        if (anim == 52) {
            if (returnLevel < 0) {
                anim = 0;
            } else if (returnLevel == levelIndex) {
                spriteX[sprite] = savedX;
                spriteY[sprite] = savedY;
                spriteZ[sprite] = savedZ;
                spriteFlags[sprite] &= 0xfd;
                facing = 2;
                if ((spriteFlags[sprite] & 4) != 0)
                    facing = 4;
                centerCamera(spriteX[playerIndex], spriteY[playerIndex], spriteZ[playerIndex]);
                centerOnPoint(scrollX, scrollY);
                anim = 62;
                returnLevel = -1;
            } else {
                levelIndex = doorLevel;
                stage = 70;
            }
        }
        // Falling: speed grows 2, 4, 6, 8 and stays at 8, added to jumpY; once jumpY exceeds
        // jumpOffset the fall ends. From jumpOffset 16 that takes four frames (jumpY 2, 6, 12,
        // 20).
        if (anim == 60 || anim == 61) {
            jumpSpeed += 2;
            if (jumpSpeed > 8)
                jumpSpeed = 8;
            jumpY += jumpSpeed;
            if (jumpOffset < jumpY) {
                if (anim == 60)
                    anim = 53;
                if (anim == 61)
                    anim = 0;
                jumpOffset = 0;
                jumpY = 0;
            }
        }
        // Gliding sinks one pixel every fourth frame.
        if (anim == 64 || anim == 65) {
            if ((frameCounter & 3) == 0)
                jumpY++;
            if (jumpOffset < jumpY) {
                if (anim == 64)
                    anim = 53;
                if (anim == 65)
                    anim = 0;
                jumpOffset = 0;
                jumpY = 0;
            }
        }
        // In the air the keys only turn the jump. 58, 60 and 64 move toward positive x or z and
        // 59, 61 and 65 toward negative, with flag bit 4 choosing the axis; setSpriteFrame swaps
        // to the pair's other member without restarting it.
        if (anim == 58 || anim == 59 || anim == 64 || anim == 65 || anim == 60 || anim == 61) {
            byte mapped = anim;
            if ((keys & 2) != 0) {
                spriteFlags[sprite] &= 0xfb;
                facing = 2;
                if (anim == 59)
                    mapped = 58;
                if (anim == 61)
                    mapped = 60;
                if (anim == 65)
                    mapped = 64;
            }
            if ((keys & 8) != 0) {
                spriteFlags[sprite] |= 4;
                facing = 8;
                if (anim == 58)
                    mapped = 59;
                if (anim == 60)
                    mapped = 61;
                if (anim == 64)
                    mapped = 65;
            }
            if ((keys & 1) != 0) {
                spriteFlags[sprite] &= 0xfb;
                facing = 1;
                if (anim == 58)
                    mapped = 59;
                if (anim == 60)
                    mapped = 61;
                if (anim == 64)
                    mapped = 65;
            }
            if ((keys & 4) != 0) {
                spriteFlags[sprite] |= 4;
                facing = 4;
                if (anim == 59)
                    mapped = 58;
                if (anim == 61)
                    mapped = 60;
                if (anim == 65)
                    mapped = 64;
            }
            if (mapped != anim) {
                anim = mapped;
                setSpriteFrame(sprite, anim);
            }
            // Fire during a jump, when the script allows it and gliding is unlocked: a jump
            // becomes a glide and a glide becomes a fall.
            if ((keys & 0x10) != 0 && (scriptFlags & 2) != 0 && glideLevel != 0) {
                if (anim == 64)
                    anim = 60;
                if (anim == 65)
                    anim = 61;
                if (anim == 58)
                    anim = 64;
                if (anim == 59)
                    anim = 65;
                clearKeyState();
                clearLastKey();
                keys = 0;
            }
        }
        // On the ground each direction key sets a 4-pixel step and a walk animation, and later
        // keys win when several bits are set. A grab with no key keeps walking in facing.
        if (anim == 0 || anim == 53 || anim == 55 || anim == 54 || anim == 56 || anim == 57) {
            if (keys == 0 && grabState != 0)
                keys = facing;
            if ((keys & 2) != 0) {
                spriteFlags[sprite] &= 0xfb;
                anim = 55;
                stepX = 4;
                facing = 2;
            }
            if ((keys & 8) != 0) {
                spriteFlags[sprite] |= 4;
                anim = 54;
                stepX = -4;
                facing = 8;
            }
            if ((keys & 1) != 0) {
                spriteFlags[sprite] &= 0xfb;
                anim = 54;
                stepZ = -4;
                facing = 1;
            }
            if ((keys & 4) != 0) {
                spriteFlags[sprite] |= 4;
                anim = 55;
                stepZ = 4;
                facing = 4;
            }
            // The idle pose depends on the axis last faced.
            if (keys == 0)
                if (facing == 2 || facing == 4)
                    anim = 0;
                else
                    anim = 53;
            // Fire starts a jump in the facing direction; jumpSpeed restarts at 0 for the fall
            // that follows.
            if ((keys & 0x10) != 0) {
                if (facing == 8) {
                    spriteFlags[sprite] |= 4;
                    anim = 59;
                }
                if (facing == 1) {
                    spriteFlags[sprite] &= 0xfb;
                    anim = 59;
                }
                if (facing == 4) {
                    spriteFlags[sprite] |= 4;
                    anim = 58;
                }
                if (facing == 2) {
                    spriteFlags[sprite] &= 0xfb;
                    anim = 58;
                }
                jumpSpeed = 0;
            }
            // Key 1 starts an 8-frame grab.
            if ((keys & 0x1000) != 0) {
                if (grabState == 0)
                    grabState = 8;
                clearKeyState();
            }
            // Key 3 throws the weapon when it is idle in animation 52: placed 28 pixels ahead of
            // the player and 18 up, moving weaponPower * 2 pixels per frame in the facing
            // direction, with animations 46 and 47 at power 1 and 38 and 39 above.
            if ((keys & 0x2000) != 0 && spriteAnim[weaponIndex] == 52 && grabState == 0) {
                weaponPower = getSaveByte(49) + 1;
                spriteParamA[weaponIndex] = 0;
                spriteParamB[weaponIndex] = 0;
                spriteFlags[weaponIndex] &= 0xfd;
                int spawnAnim = 52;
                if (facing == 2) {
                    spriteX[weaponIndex] = spriteX[sprite] + 28;
                    spriteY[weaponIndex] = spriteY[sprite] - 18;
                    spriteZ[weaponIndex] = spriteZ[sprite];
                    spriteParamA[weaponIndex] = (byte) (weaponPower << 1);
                    spriteFlags[weaponIndex] &= 0xfb;
                    spawnAnim = 38;
                    if (weaponPower == 1)
                        spawnAnim = 46;
                }
                if (facing == 4) {
                    spriteX[weaponIndex] = spriteX[sprite];
                    spriteY[weaponIndex] = spriteY[sprite] - 18;
                    spriteZ[weaponIndex] = spriteZ[sprite] + 28;
                    spriteParamB[weaponIndex] = (byte) (weaponPower << 1);
                    spriteFlags[weaponIndex] |= 4;
                    spawnAnim = 38;
                    if (weaponPower == 1)
                        spawnAnim = 46;
                }
                if (facing == 8) {
                    spriteX[weaponIndex] = spriteX[sprite] - 28;
                    spriteY[weaponIndex] = spriteY[sprite] - 18;
                    spriteZ[weaponIndex] = spriteZ[sprite];
                    spriteParamA[weaponIndex] = (byte) -(weaponPower << 1);
                    spriteFlags[weaponIndex] |= 4;
                    spawnAnim = 39;
                    if (weaponPower == 1)
                        spawnAnim = 47;
                }
                if (facing == 1) {
                    spriteX[weaponIndex] = spriteX[sprite];
                    spriteY[weaponIndex] = spriteY[sprite] - 18;
                    spriteZ[weaponIndex] = spriteZ[sprite] - 28;
                    spriteParamB[weaponIndex] = (byte) -(weaponPower << 1);
                    spriteFlags[weaponIndex] &= 0xfb;
                    spawnAnim = 39;
                    if (weaponPower == 1)
                        spawnAnim = 47;
                }
                setSpriteAnim(weaponIndex, spawnAnim);
                clearKeyState();
                clearLastKey();
            }
        }
        // While grabbing, walk animations 55 and 54 become 56 and 57.
        if (grabState != 0) {
            grabState--;
            if (anim == 55)
                anim = 56;
            if (anim == 54)
                anim = 57;
        }
        // Animations with a fixed motion set the step from the mirror bit: 56, 58, 60 and 64 move
        // +4 in x, or in z when mirrored; 57, 59, 61 and 65 move -4 in z, or in x when mirrored.
        if (anim == 56 || anim == 58 || anim == 60 || anim == 64)
            if ((spriteFlags[sprite] & 4) == 0)
                stepX = 4;
            else
                stepZ = 4;
        if (anim == 57 || anim == 59 || anim == 61 || anim == 65)
            if ((spriteFlags[sprite] & 4) == 0)
                stepZ = -4;
            else
                stepX = -4;
        // A glide near the top of the view may not move further up the screen.
        if ((anim == 64 || anim == 65)
                && (spriteScreenY[sprite] - (cameraY - mapOriginY)) - jumpOffset < 40) {
            if (stepX < 0)
                stepX = 0;
            if (stepZ < 0)
                stepZ = 0;
        }
        // Sprites are checked first; only an unblocked move reaches the tiles.
        int collide = checkCollisions();
        if (collide == 0) {
            collide = moveActor();
            if (lastTile < 5 || lastTile == 10)
                if (lastTile != 1) {
                    // snap to the 32 pixel height grid
                    int gridOffset = (spriteY[sprite] + collide) & 0x1f;
                    // From y -20 with no change, (-20 & 31) is 12, under 16, so collide becomes
                    // -12 and y ends at -32; an offset of 16 or more adds the rest instead, so y
                    // -10 goes to 0.
                    if (gridOffset < 16)
                        collide -= gridOffset;
                    else
                        collide += 32 - gridOffset;
                }
        }
        // A rise of more than 8 is reachable when collide + jumpOffset > jumpY; the player then
        // lands on the ledge and is drawn where it was. Otherwise the move is cancelled, a
        // stationary moveActor refreshes the tile under the player, and landing on deadly ground
        // kills the player.
        if (collide < -8) {
            if (collide + jumpOffset > jumpY) {
                moveY = collide;
                jumpOffset += collide;
            } else {
                lookX = spriteX[sprite] - spriteZ[sprite];
                lookY = (spriteX[sprite] + spriteZ[sprite] >> 1) + spriteY[sprite] + worldHeight;
                stepZ = 0;
                moveY = 0;
                stepX = 0;
                moveActor();
                grabState = 0;
                if (anim != 60 && anim != 61)
                    jumpSpeed = 0;
                if (anim == 64)
                    anim = 60;
                if (anim == 65)
                    anim = 61;
                // Dying needs the player on the ground (jumpOffset equals jumpY); deathFlag then
                // respawns it after 16 blink frames.
                if ((lastTile == 10 || tileBelow == 31 || tileBelow == 32 || tileBelow == 27 || tileBelow == 28)
                        && jumpOffset - jumpY == 0) {
                    deathFlag = 1;
                    grabState = 0;
                    jumpY = 0;
                    jumpOffset = 0;
                    setSpriteAnim(sprite, 52);
                    spriteTimer[playerIndex] = 16;
                    vibrate(100, 125L);
                    return;
                }
                lastTile = -1;
            }
        } else if (collide < 0) {
            // Small rises of up to 8 are climbed directly.
            moveY += collide;
        } else if (collide == 0) {
            // Flat but deadly flag 10 kills a grounded player.
            if (lastTile == 10 && jumpOffset - jumpY == 0) {
                deathFlag = 1;
                grabState = 0;
                jumpY = 0;
                jumpOffset = 0;
                setSpriteAnim(sprite, 52);
                spriteTimer[playerIndex] = 16;
                vibrate(100, 125L);
                return;
            }
        } else if (collide > 8) {
            // A drop of more than 8: moving y down and raising jumpOffset by the same amount keeps
            // the drawn position, and the fall animation then closes the gap.
            moveY = collide;
            jumpOffset += collide;
            if (anim != 58 && anim != 59 && anim != 64 && anim != 65) {
                jumpSpeed = 0;
                anim = 60;
            }
        } else if (collide > 0) {
            moveY = collide;
        }
        if (anim == 58 || anim == 59 || anim == 64 || anim == 65 || anim == 60 || anim == 61)
            jumpY -= moveAccum;
        spriteX[sprite] += stepX;
        spriteY[sprite] += moveY;
        spriteZ[sprite] += stepZ;
        setSpriteAnim(sprite, anim);
        // Walking on flag-0 ground saves the position as the checkpoint for respawns.
        if ((anim == 55 || anim == 54 || anim == 56 || anim == 57) && lastTile == 0) {
            setSaveShort(54, spriteX[sprite]);
            setSaveShort(56, spriteY[sprite]);
            setSaveShort(58, spriteZ[sprite]);
        }
        // y is height as 0 or negative, so the player never goes below ground level 0.
        if (spriteY[sprite] > 0)
            spriteY[sprite] = 0;
    }

    /**
     * The weapon flies by paramA and paramB per frame while its animation is not 52, and is hidden
     * while it is.
     */
    public void updateWeapon(int sprite) {
        if (spriteAnim[sprite] != 52) {
            spriteFlags[sprite] &= 0xfd;
            spriteX[sprite] += spriteParamA[sprite];
            spriteZ[sprite] += spriteParamB[sprite];
        } else {
            spriteFlags[sprite] |= 2;
        }
    }

    /**
     * Chaser. Every 25 frames it picks a target: above health 33 it follows the sprite in paramA
     * 30 pixels up, with a random 24-pixel offset in x and z when that is the player; otherwise it
     * heads 320 pixels away from the player. It moves 12 pixels per axis toward the player or 6
     * toward anything else, counting moved axes in moveCount, and falls back to the player when
     * its countdown runs out.
     */
    public void updateChaser(int sprite) {
        moveCount = 0;
        if (spriteParent[sprite] <= 0)
            if (getSaveByte(51) > 33) {
                targetX = spriteX[spriteParamA[sprite]];
                targetY = spriteY[spriteParamA[sprite]] - 30;
                targetZ = spriteZ[spriteParamA[sprite]];
                if (spriteParamA[sprite] == playerIndex) {
                    int rnd = random.nextInt();
                    if ((rnd & 1) == 0)
                        targetX += 24;
                    else
                        targetX -= 24;
                    if ((rnd & 2) == 0)
                        targetZ += 24;
                    else
                        targetZ -= 24;
                }
                if (spriteX[sprite] > targetX)
                    spriteFlags[sprite] |= 4;
                else
                    spriteFlags[sprite] &= 0xfb;
                if (spriteZ[sprite] > targetZ)
                    setSpriteAnim(sprite, 30);
                else
                    setSpriteAnim(sprite, 17);
                spriteParent[sprite] = 25;
            } else {
                targetX = spriteX[playerIndex] - 320;
                targetY = spriteY[playerIndex] - 320;
                targetZ = spriteZ[playerIndex] - 320;
                spriteParamA[sprite] = (byte) playerIndex;
                spriteParent[sprite] = 25;
            }
        int speed;
        if (spriteParamA[sprite] == playerIndex)
            speed = 12;
        else
            speed = 6;
        int diffX = spriteX[sprite] - targetX;
        if (diffX > speed) {
            spriteX[sprite] -= speed;
            moveCount++;
        }
        if (diffX < -speed) {
            spriteX[sprite] += speed;
            moveCount++;
        }
        int diffY = spriteY[sprite] - targetY;
        if (diffY > speed) {
            spriteY[sprite] -= speed;
            moveCount++;
        }
        if (diffY < -speed) {
            spriteY[sprite] += speed;
            moveCount++;
        }
        int diffZ = spriteZ[sprite] - targetZ;
        if (diffZ > speed) {
            spriteZ[sprite] -= speed;
            moveCount++;
        }
        if (diffZ < -speed) {
            spriteZ[sprite] += speed;
            moveCount++;
        }
        spriteParent[sprite]--;
        if (spriteParent[sprite] <= 0)
            spriteParamA[sprite] = (byte) playerIndex;
    }

    /**
     * Moves by (dx, dz), reversed on each axis by bits 4 and 0x20, then turns at the edges of the
     * parent's box.
     */
    public void moveSprite(int sprite, int dx, int dz) {
        if ((spriteFlags[sprite] & 0x20) != 0)
            dz = -dz;
        if ((spriteFlags[sprite] & 4) != 0)
            dx = -dx;
        spriteX[sprite] += dx;
        spriteZ[sprite] += dz;
        updateFacingX(sprite);
        updateFacingY(sprite);
    }

    /**
     * Walker: patrols at 2 pixels per axis with one animation per z direction, and dies when
     * flagged.
     */
    public void updateWalker(int sprite) {
        moveSprite(sprite, 2, 2);
        if ((spriteFlags[sprite] & 0x20) == 0)
            setSpriteAnim(sprite, 21);
        else
            setSpriteAnim(sprite, 28);
        killSprite(sprite);
    }

    /**
     * Patrols like the walker and every 50 frames drops a type-14 fuse that travels 2 pixels per
     * axis toward the player's side and changes after 20 frames.
     */
    public void updateBouncer(int sprite) {
        moveSprite(sprite, 2, 2);
        if ((spriteFlags[sprite] & 0x20) == 0)
            setSpriteAnim(sprite, 24);
        else
            setSpriteAnim(sprite, 29);
        spriteParamA[sprite]--;
        if (spriteParamA[sprite] == 0) {
            spriteParamA[sprite] = 50;
            int slot = findFreeSlot(0);
            spriteX[slot] = spriteX[sprite];
            spriteY[slot] = spriteY[sprite];
            spriteZ[slot] = spriteZ[sprite];
            spriteType[slot] = 14;
            spriteFlags[slot] = -128;
            setSpriteAnim(slot, 49);
            runScript(slot);
            spriteParamA[slot] = 2;
            if (spriteX[sprite] > spriteX[playerIndex])
                spriteParamA[slot] = -2;
            spriteParamB[slot] = 2;
            if (spriteZ[sprite] > spriteZ[playerIndex])
                spriteParamB[slot] = -2;
            spriteParent[slot] = 20;
        }
        killSprite(sprite);
    }

    /**
     * Fuse: moves by paramA and paramB per frame; when flagged or once its countdown in parent
     * goes below 0 it switches to animation 50, whose wider box in checkCollisions hurts the
     * player.
     */
    public void updateFuse(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0 || spriteParent[sprite] < 0)
            setSpriteAnim(sprite, 50);
        spriteX[sprite] += spriteParamA[sprite];
        spriteZ[sprite] += spriteParamB[sprite];
        spriteParent[sprite]--;
    }

    /**
     * Patrols slowly and keeps a type-35 child at its position, creating it on the first update.
     * When flagged and its paramB slot does not already hold a type 34, it creates a type-34
     * sprite at its position and clears the flag.
     */
    public void updateSpawner(int sprite) {
        moveSprite(sprite, 1, 1);
        int child;
        if (spriteParamA[sprite] == -1) {
            child = findFreeSlot(0);
            spriteType[child] = 35;
            spriteFlags[child] = 0;
            setSpriteAnim(child, 41);
            runScript(child);
            spriteParamA[sprite] = (byte) child;
        } else {
            child = spriteParamA[sprite];
        }
        spriteX[child] = spriteX[sprite];
        spriteY[child] = spriteY[sprite];
        spriteZ[child] = spriteZ[sprite];
        if ((spriteFlags[sprite] & 8) != 0
                && spriteType[spriteParamB[sprite]] != 34) {
            spriteFlags[sprite] &= 0xf7;
            int newChild = findFreeSlot(0);
            spriteX[newChild] = spriteX[sprite];
            spriteY[newChild] = spriteY[sprite];
            spriteZ[newChild] = spriteZ[sprite];
            spriteType[newChild] = 34;
            spriteFlags[newChild] = 0;
            setSpriteAnim(newChild, 42);
            runScript(newChild);
            spriteParamB[sprite] = (byte) newChild;
        }
    }

    /**
     * Moves only during animation 51 and dies when flagged.
     */
    public void updateRetreat(int sprite) {
        if (spriteAnim[sprite] == 51)
            moveSprite(sprite, 2, 2);
        killSprite(sprite);
    }

    /**
     * Patrols, and when killed leaves a type-37 pickup in its place.
     */
    public void updateShooter(int sprite) {
        moveSprite(sprite, 2, 2);
        if ((spriteFlags[sprite] & 0x20) == 0)
            setSpriteAnim(sprite, 26);
        else
            setSpriteAnim(sprite, 40);
        if (killSprite(sprite)) {
            int slot = findFreeSlot(0);
            spriteX[slot] = spriteX[sprite];
            spriteY[slot] = spriteY[sprite];
            spriteZ[slot] = spriteZ[sprite];
            spriteType[slot] = 37;
            spriteFlags[slot] = 0;
            setSpriteAnim(slot, 34);
            runScript(slot);
        }
    }

    /**
     * Type-37 pickup: when touched it is removed and restores 50 health, up to 100.
     */
    public void collectCoin(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0) {
            removeSprite(sprite);
            int health = getSaveByte(51);
            health += 50;
            if (health > 100)
                health = 100;
            setSaveByte(51, health);
            playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
            alertTimer = 60;
        }
    }

    /**
     * Types 10 and 11 turn into a totem when flagged; type 12 is removed. A 12 also chases: in
     * animation 31 it moves, and when the player enters its parent's box it turns toward the
     * player and starts animation 31, else it rests in animation 12.
     */
    public void updateBoxOrGuard(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0)
            if (spriteType[sprite] == 12)
                removeSprite(sprite);
            else
                spawnTotem(sprite);
        if (spriteType[sprite] == 12)
            if (spriteAnim[sprite] == 31)
                moveSprite(sprite, 2, 2);
            else if (overlaps(playerIndex, spriteParent[sprite])) {
                if (spriteX[playerIndex] > spriteX[sprite])
                    spriteFlags[sprite] &= 0xfb;
                else
                    spriteFlags[sprite] |= 4;
                setSpriteAnim(sprite, 31);
            } else {
                setSpriteAnim(sprite, 12);
            }
    }

    /**
     * Animations 22 and 35 fly at 2 pixels per axis in the direction captured in paramA; any other
     * animation only turns and copies the flags into paramA for the next flight.
     */
    public void updateDropper(int sprite) {
        if (spriteAnim[sprite] == 22 || spriteAnim[sprite] == 35) {
            if ((spriteParamA[sprite] & 0x20) != 0)
                spriteZ[sprite] -= 2;
            else
                spriteZ[sprite] += 2;
            if ((spriteParamA[sprite] & 4) != 0)
                spriteX[sprite] -= 2;
            else
                spriteX[sprite] += 2;
            killSprite(sprite);
        } else {
            moveSprite(sprite, 0, 0);
            spriteParamA[sprite] = spriteFlags[sprite];
            if ((spriteFlags[sprite] & 0x20) == 0)
                setSpriteAnim(sprite, 36);
            else
                setSpriteAnim(sprite, 37);
        }
        killSprite(sprite);
    }

    /**
     * Totem: becomes a spinner when flagged. If the chaser follows the player and the player is
     * within 2 * (40 * health / 100) on each axis (80 at full health, 40 at half), the chaser is
     * sent here at once. While it heads here its countdown is held at 3 so it does not turn back,
     * and when it stops moving the totem is flagged.
     */
    public void updateTotem(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0)
            spawnTotem(sprite);
        if (spriteParamA[chaseIndex] == playerIndex) {
            int range = (((40 * getSaveByte(51)) / 100) << 1);
            int dxC = spriteX[playerIndex] - spriteX[sprite];
            if (dxC < range && dxC > -range) {
                int dzC = spriteZ[playerIndex] - spriteZ[sprite];
                if (dzC < range && dzC > -range) {
                    int dyC = spriteY[playerIndex] - spriteY[sprite];
                    if (dyC < range && dyC > -range) {
                        spriteParamA[chaseIndex] = (byte) sprite;
                        spriteParent[chaseIndex] = -1;
                    }
                }
            }
        } else if (spriteParamA[chaseIndex] == (byte) sprite) {
            if (moveCount == 0)
                spriteFlags[sprite] |= 8;
            spriteParent[chaseIndex] = 3;
        }
    }

    /**
     * An opened gate becomes a totem spinner.
     */
    public void updateKeyGate(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0)
            spawnTotem(sprite);
    }

    /**
     * Spinner: parent counts up to 5 from -5, moving y by twice that each frame so it rises and
     * falls, drifting 2 in z; after three such arcs (paramB 3) it is removed.
     */
    public void updateSpinner(int sprite) {
        spriteParent[sprite]++;
        if (spriteParent[sprite] > 5) {
            spriteParamB[sprite]--;
            if (spriteParamB[sprite] == 0) {
                removeSprite(sprite);
                return;
            }
            spriteParent[sprite] = -5;
        }
        spriteY[sprite] += spriteParent[sprite] << 1;
        spriteZ[sprite] += 2;
    }

    /**
     * Type-27 pickup: taking it sets save byte 35 to 2, which the type-15 talk reads, and opens
     * hint 0.
     */
    public void updatePickup(int sprite) {
        if ((spriteFlags[sprite] & 8) != 0) {
            removeSprite(sprite);
            setSaveByte(35, 2);
            showHint(0);
            playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
        }
    }

    /**
     * Opens the dialog bar about the player. A positive hint ORs its bit into save byte 34 and
     * says how many of the four bits remain, or gives a final message when none do; 0 and -1 show
     * fixed strings.
     */
    public void showHint(int hint) {
        hintLevel = hint;
        hintText = getString(34);
        focusIndex = playerIndex;
        subtitleX = 240;
        if (hint > 0) {
            orSaveByte(34, hint);
            int remaining = 4;
            int flags = getSaveByte(34);
            if ((flags & 1) != 0)
                remaining--;
            if ((flags & 2) != 0)
                remaining--;
            if ((flags & 4) != 0)
                remaining--;
            if ((flags & 8) != 0)
                remaining--;
            if (remaining != 0)
                subtitle = getString(35) + " " + remaining + " " + getString(36);
            else
                subtitle = getString(37);
        }
        if (hint == 0)
            subtitle = getString(50);
        if (hint < 0)
            subtitle = getString(51);
        clearKeyState();
        clearLastKey();
    }

    /**
     * Talk and quest logic for types 15, 16 and 3, run after checkCollisions flagged a touch. With
     * no dialog open, the step in save byte 35, 36 or 38+kind picks the text and may advance; at
     * step 4 a touch completes the quest. After the player dismisses the talk (focusIndex -1) the
     * focus is released and step 3 moves on to 4 with its reward.
     */
    public void interactWithSprite(int sprite) {
        byte type = spriteType[sprite];
        if (type == 15 && (spriteFlags[sprite] & 8) != 0) {
            int stepA = getSaveByte(35);
            if (focusIndex == 0) {
                if (stepA == 0) {
                    subtitle = getString(31);
                    setSaveByte(35, 1);
                }
                if (stepA == 1)
                    subtitle = getString(32);
                if (stepA == 2 || stepA == 3) {
                    subtitle = getString(24) + " " + getString(33) + " " + getString(51);
                    setSaveByte(35, 3);
                }
                // Step 4 finishes: step 5, hint bit 1, the jingle, and the sprite is removed.
                if (stepA == 4) {
                    setSaveByte(35, 5);
                    showHint(1);
                    playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                    removeSprite(sprite);
                    return;
                }
                hintText = getString(30);
                focusIndex = sprite;
                subtitleX = 240;
                clearKeyState();
                clearLastKey();
            }
            if (focusIndex == -1) {
                spriteFlags[sprite] &= 0xf7;
                focusIndex = 0;
                // Dismissing at step 3 plays animation 13, moves to step 4 and stamps upgrade bit
                // 2 into the level map.
                if (stepA == 3) {
                    setSpriteAnim(sprite, 13);
                    setSaveByte(35, 4);
                    setSaveByte(10 + levelIndex, getSaveByte(10 + levelIndex) | 2);
                    applyUpgrades();
                    redrawRows();
                }
            }
        }
        if (type == 16 && (spriteFlags[sprite] & 8) != 0) {
            int stepB = getSaveByte(36);
            if (focusIndex == 0) {
                int textIndex = 38;
                if (stepB == 0) {
                    textIndex = 39;
                    setSaveByte(36, 1);
                }
                if (stepB == 1)
                    textIndex = 40;
                // Step 2 comes from spawnTotem once the total reaches 500.
                if (stepB == 2) {
                    textIndex = 41;
                    setSaveByte(36, 3);
                }
                if (stepB == 4) {
                    setSaveByte(36, 5);
                    showHint(2);
                    playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                    removeSprite(sprite);
                    return;
                }
                hintText = getString(38);
                focusIndex = sprite;
                subtitle = getString(textIndex);
                subtitleX = 240;
                clearKeyState();
                clearLastKey();
            }
            if (focusIndex == -1) {
                spriteFlags[sprite] &= 0xf7;
                focusIndex = 0;
                if (stepB == 3) {
                    setSpriteAnim(sprite, 43);
                    setSaveByte(36, 4);
                    scoreRollTimer = 60;
                }
            }
        }
        // Kind items: paramB picks which save byte 38+kind tracks this item.
        if (type == 3) {
            byte kind = spriteParamB[sprite];
            if ((spriteFlags[sprite] & 8) != 0) {
                int stepC = getSaveByte(38 + kind);
                if (focusIndex == 0) {
                    if (stepC == 0 || stepC == 3) {
                        setSpriteAnim(sprite, 18);
                        setSaveByte(38 + kind, 3);
                        subtitle = getString(24) + " ";
                        if (kind == 0)
                            subtitle += getString(48);
                        if (kind == 2)
                            subtitle += getString(47);
                        if (kind == 3)
                            subtitle += getString(43);
                        if (kind == 4)
                            subtitle += getString(44);
                        if (kind == 5)
                            subtitle += getString(49);
                        if (kind == 6)
                            subtitle += getString(51);
                    }
                    // Step 4: kinds 0, 2 and 5 give key bits 2, 1 and 4 in save byte 46, kind 1
                    // gives hint bit 4.
                    if (stepC == 4) {
                        if (kind == 0) {
                            orSaveByte(46, 2);
                            iconTimer = 60;
                        }
                        if (kind == 1)
                            showHint(4);
                        if (kind == 2) {
                            orSaveByte(46, 1);
                            iconTimer = 60;
                        }
                        if (kind == 5) {
                            orSaveByte(46, 4);
                            iconTimer = 60;
                        }
                        setSaveByte(38 + kind, 5);
                        removeSprite(sprite);
                        playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                        return;
                    }
                    focusIndex = sprite;
                    hintText = getString(42);
                    subtitleX = 240;
                    clearKeyState();
                    clearLastKey();
                }
                if (focusIndex == -1) {
                    spriteFlags[sprite] &= 0xf7;
                    focusIndex = 0;
                    // After the talk at step 3, kinds 3, 4 and 6 are taken at once (weapon upgrade
                    // in save byte 49, gliding, level-0 upgrade bit 2); other kinds change
                    // animation and wait at step 4 for a second touch. Each adds one to the
                    // level's items in save byte 26+levelIndex.
                    if (stepC == 3) {
                        if (kind == 3) {
                            setSaveByte(49, 1);
                            setSaveByte(38 + kind, 5);
                            removeSprite(sprite);
                            setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                            playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                            return;
                        }
                        if (kind == 4) {
                            glideLevel = 1;
                            setSaveByte(47, 1);
                            setSaveByte(38 + kind, 5);
                            removeSprite(sprite);
                            setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                            playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                            return;
                        }
                        if (kind == 6) {
                            setSaveByte(10, getSaveByte(10) | 2);
                            setSaveByte(38 + kind, 5);
                            removeSprite(sprite);
                            setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                            playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                            return;
                        }
                        if (kind == 0)
                            setSpriteAnim(sprite, 5);
                        if (kind == 1)
                            setSpriteAnim(sprite, 44);
                        if (kind == 2)
                            setSpriteAnim(sprite, 4);
                        if (kind == 5)
                            setSpriteAnim(sprite, 6);
                        setSaveByte(38 + kind, 4);
                        setSaveByte(26 + levelIndex, getSaveByte(26 + levelIndex) + 1);
                    }
                }
            }
        }
    }

    /**
     * Boss, driven by save byte 37: 0 waits for a grounded player within 100 pixels to talk, 1
     * waits for the dialog to close, then it patrols. Hits remove chain segments one at a time;
     * with none left it moves to step 4, stamps the level upgrade and takes animation 45, and a
     * touch after that ends it at step 5 with hint bit 8.
     */
    public void updateBoss(int sprite) {
        int bossStep = getSaveByte(37);
        if (bossStep < 4) {
            if (bossStep == 0) {
                int dxH = spriteX[playerIndex] - spriteX[sprite];
                if (dxH < 100 && dxH > -100) {
                    int dzH = spriteZ[playerIndex] - spriteZ[sprite];
                    if (dzH < 100 && dzH > -100
                            && spriteY[playerIndex] == 0
                            && jumpOffset == 0
                            && jumpY == 0) {
                        hintText = getString(45);
                        focusIndex = sprite;
                        subtitle = getString(46);
                        subtitleX = 240;
                        setSaveByte(37, 1);
                    }
                }
            }
            if (bossStep == 1 && focusIndex == -1) {
                setSaveByte(37, 2);
                focusIndex = 0;
            }
            if (bossStep != 1) {
                if (spriteType[sprite] == 25 && (frameCounter & 0x1f) == 0) {
                    randomBits = random.nextInt() & 0x24;
                    idleCount = 0;
                }
                moveSprite(sprite, 2, 2);
                if (spriteType[sprite] == 25) {
                    if ((spriteFlags[sprite] & 0x20) == 0)
                        setSpriteAnim(sprite, 25);
                    else
                        setSpriteAnim(sprite, 48);
                }
            }
        }
        if ((spriteFlags[sprite] & 8) != 0)
            if (bossStep != 4) {
                // Only when not already blinking, so one hit removes one segment.
                if (spriteTimer[sprite] == 0) {
                    // walk the linked chain and remove its last segment
                    int depth = 0;
                    int cur = sprite;
                    do {
                        spriteTimer[cur] = 25;
                        byte next = spriteParamA[cur];
                        if (spriteType[next] == -1)
                            break;
                        depth++;
                        cur = next;
                    } while (true);
                    // depth 0 means only the boss itself is left.
                    if (depth != 0) {
                        removeSprite(cur);
                    } else {
                        setSaveByte(37, 4);
                        setSaveByte(10 + levelIndex, 1);
                        applyUpgrades();
                        redrawRows();
                        setSpriteAnim(sprite, 45);
                        spriteTimer[cur] = 0;
                        clearKeyState();
                        clearLastKey();
                    }
                }
            } else {
                setSaveByte(37, 5);
                showHint(8);
                playTrack((byte) 1, 0, volumeLevels[musicLevel], 1);
                removeSprite(sprite);
            }
        // The hit flag is cleared on each update so a hit counts once.
        spriteFlags[sprite] &= 0xf7;
    }

    /**
     * Dialog bar at the bottom of the view: hintText on the first line and subtitle scrolling
     * leftward, 2 pixels per frame, 4 with left held and 1 with right, restarting at the right
     * edge once fully gone. Fire closes it: a hint returns focus to 0, a sprite's talk sets -1 so
     * that sprite can react on its next update.
     */
    public void drawSubtitle() {
        if (focusIndex == 0)
            return;
        int keys = getKeyState();
        int barH = 27;
        barH += 4;
        int drawY = 266 - barH;
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gfx.setClip(mapOriginX, mapOriginY + drawY, 240, barH);
        gfx.setColor(0);
        gfx.fillRect(mapOriginX, mapOriginY + drawY, 240, barH);
        gfx.setFont(bodyFont);
        gfx.setColor(0xffffff);
        drawY++;
        gfx.drawString(hintText, mapOriginX + 2, mapOriginY + drawY, Graphics.TOP | Graphics.LEFT);
        drawY += 2;
        gfx.drawString(subtitle, mapOriginX + subtitleX, (mapOriginY + drawY) + 10, Graphics.TOP | Graphics.LEFT);
        if ((keys & 8) != 0)
            subtitleX -= 4;
        else if ((keys & 2) != 0)
            subtitleX--;
        else
            subtitleX -= 2;
        if (subtitleX < -bodyFont.stringWidth(subtitle))
            subtitleX = 240;
        if ((keys & 0x10) != 0) {
            if (focusIndex == playerIndex)
                focusIndex = 0;
            else if (focusIndex == -1)
                focusIndex = 0;
            else
                focusIndex = -1;
            hintText = null;
            subtitle = null;
            clearKeyState();
            clearLastKey();
        }
        bodyFont = null;
        System.gc();
    }

    /**
     * Shows all three overlays again for 60 frames, starting from their rest height.
     */
    public void resetTimers() {
        keysY = 19;
        healthY = 19;
        scoreY = 19;
        iconTimer = 60;
        alertTimer = 60;
        scoreRollTimer = 60;
    }

    /**
     * Each overlay slides in 2 pixels per frame to y 19 while its timer is 0 or more, slides out
     * to -20 afterwards, then parks at -99 and stops drawing. Score shows the total (0 once save
     * byte 36 passes 3), health one of three icons, and keys an icon for each bit of save byte 46.
     */
    public void drawOverlays() {
        if (scoreRollTimer != -99) {
            scoreRollTimer--;
            if (scoreRollTimer >= 0) {
                if (scoreY < 19)
                    scoreY += 2;
            } else if (scoreY > -20) {
                scoreY -= 2;
            } else {
                scoreRollTimer = -99;
            }
            int score = getSaveShort(52);
            if (getSaveByte(36) > 3)
                score = 0;
            drawSprite(1, mapOriginX + 11, scoreY + mapOriginY, 0);
            int hundreds = score / 100;
            drawSprite(98 + hundreds, (mapOriginX + 11) + 17, scoreY + mapOriginY, 0);
            drawSprite(98 + (score - hundreds * 100) / 10, (mapOriginX + 11) + 17 + 11, scoreY
                    + mapOriginY, 0);
            drawSprite(98 + score % 10, (mapOriginX + 11) + 17 + 11 + 11, scoreY + mapOriginY, 0);
        }
        if (alertTimer != -99) {
            alertTimer--;
            if (alertTimer >= 0) {
                if (healthY < 19)
                    healthY += 2;
            } else if (healthY > -20) {
                healthY -= 2;
            } else {
                alertTimer = -99;
            }
            // Icon 52 + health / 33, capped at 2: health 100 gives 2, 50 gives 1, 20 gives 0.
            int heartIdx = getSaveByte(51) / 33;
            if (heartIdx > 2)
                heartIdx = 2;
            drawSprite(52 + heartIdx, mapOriginX + 227, healthY + mapOriginY, 0);
        }
        if (iconTimer != -99) {
            iconTimer--;
            if (iconTimer >= 0) {
                if (keysY < 19)
                    keysY += 2;
            } else if (keysY > -20) {
                keysY -= 2;
            } else {
                iconTimer = -99;
            }
            int keysMask = getSaveByte(46);
            if ((keysMask & 1) != 0)
                drawSprite(3, (mapOriginX + 120) - 8, keysY + mapOriginY, 0);
            if ((keysMask & 2) != 0)
                drawSprite(4, (mapOriginX + 120) - 8 + 23, keysY + mapOriginY, 0);
            if ((keysMask & 4) != 0)
                drawSprite(5, (mapOriginX + 120) - 8 + 23 + 23, keysY + mapOriginY, 0);
        }
    }

    /**
     * Draws splash image step centred in the view and returns false, or returns true when fire or
     * GAME_A is down or the deadline has passed.
     */
    public boolean drawSplash(long until, int step) {
        if ((getKeyState() & 0x110) != 0) {
            clearKeyState();
            return true;
        }
        if (System.currentTimeMillis() > until)
            return true;
        fillBackground(0xffffff);
        if (step == 1) {
            int drawX = viewX + (viewWidth - splashImage1.getWidth()) / 2;
            int drawY = viewY + (viewHeight - splashImage1.getHeight()) / 2;
            gfx.drawImage(splashImage1, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        if (step == 2) {
            int drawX = viewX + (viewWidth - splashImage2.getWidth()) / 2;
            int drawY = viewY + (viewHeight - splashImage2.getHeight()) / 2;
            gfx.drawImage(splashImage2, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        if (step == 3) {
            int drawX = viewX + (viewWidth - splashImage3.getWidth()) / 2;
            int drawY = viewY + (viewHeight - splashImage3.getHeight()) / 2;
            gfx.drawImage(splashImage3, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        return false;
    }

    public void freeSplash() {
        splashImage1 = null;
        splashImage2 = null;
        splashImage3 = null;
        System.gc();
    }

    /**
     * Prepares text pages: a box covering the screen with 6-pixel side margins below the title
     * image, a 450-pixel-tall page buffer, textData read from path if not already loaded, and
     * empty entry arrays for up to 10 entries.
     */
    public void initTextPage(String path) {
        headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boxX = 0;
        boxY = 0;
        boxWidth = this.getWidth();
        boxHeight = this.getHeight();
        innerX = boxX + 6;
        innerY = boxY + 0;
        innerWidth = (boxWidth - 6) - 6;
        innerHeight = (boxHeight - 0) - 1;
        // The line gap grows with screen height: 1 + height / 64, so 4 on a 208-pixel screen.
        lineSpacing = 1 + screenHeight / 64;
        if (pageBuffer == null) {
            pageBuffer = Image.createImage(innerWidth, 450);
            pageGraphics = pageBuffer.getGraphics();
        }
        if (textData == null) {
            InputStream stream = openResource(path);
            int count = readShort(stream);
            textData = new byte[count];
            readBytes(stream, textData, 0, count);
            closeStream(stream);
        }
        if (titleImage == null)
            titleImage = loadImage("b1");
        innerY += titleImage.getHeight() + lineSpacing;
        innerHeight -= titleImage.getHeight() + lineSpacing;
        titleHeight = titleImage.getHeight();
        entryX = new int[10];
        entryY = new int[10];
        entryWidth = new int[10];
        entryHeight = new int[10];
        entryStyle = new int[10];
        entryParam = new int[10];
        entryArg1 = new int[10];
        entryArg2 = new int[10];
        entryType = new int[10];
        entryItem = new int[10];
        entryHistory = new int[10];
        historyDepth = 0;
        nameBuffer = new StringBuffer("AAA");
    }

    /**
     * Lays out page number page into pageBuffer by running its command bytes, filling the entry
     * arrays and bottom labels. Commands: 244 to 246 bottom labels, 247 an entry whose first
     * action runs every frame while selected, 248 a selectable line, 249 preselect from a setting,
     * 250 heading, 251 wrapped paragraph, 252 back action, 253 generated lines; any other byte
     * ends the page.
     */
    public void loadPage(int page) {
        if (stage >= 30) {
            removeCommand(playCommand);
            removeCommand(menuCommand);
        }
        pageGraphics.setClip(0, 0, pageBuffer.getWidth(), pageBuffer.getHeight());
        pageGraphics.setColor(0xffde07);
        pageGraphics.fillRect(0, 0, pageBuffer.getWidth(), pageBuffer.getHeight());
        pageIndex = page;
        // The page's start comes from the same 16-bit offset table that getString uses.
        int pos = page << 1;
        int ptr = unsignedByte(textData[pos++]) + (unsignedByte(textData[pos]) << 8);
        backStyle = 255;
        int selectable = 0;
        entryTotal = 0;
        backParam = 0;
        selectedEntry = 0;
        int entries = textData[ptr++];
        int cursorY = lineSpacing;
        rightEntry = 0;
        leftEntry = 0;
        centerEntry = 0;
        buttonMask = 0;
        rightText = null;
        leftText = null;
        centerText = null;
        headerText = null;
        if (lastPage != 0)
            entries += lastPage;
        for (int e = 0; e < entries; e++) {
            int cmd;
            if (lastPage != 0) {
                cmd = 254;
                if (e < entries - lastPage)
                    cmd = unsignedByte(textData[ptr++]);
                else if (e == entries - 1)
                    cmd = 246;
                else if (e == entries - 2)
                    cmd = 245;
            } else {
                cmd = unsignedByte(textData[ptr++]);
            }
            switch (cmd) {
                case 244:
                case 245:
                case 246: {
                    StringBuffer buffer;
                    if (lastPage == 1)
                        buffer = new StringBuffer("Ok");
                    else if (cmd == 246)
                        buffer = new StringBuffer(getString(25));
                    else if (cmd == 245)
                        buffer = new StringBuffer(getString(26));
                    else
                        buffer = new StringBuffer();
                    int width = bodyFont.stringWidth(buffer.toString());
                    if (mirrorFlag != 0) {
                        if (cmd == 246)
                            cmd = 245;
                        else if (cmd == 245)
                            cmd = 246;
                    }
                    int x = 0;
                    // 246 sits at the left, 244 in the middle and 245 at the right of the bottom
                    // line; x is the centre later passed to drawCenteredText.
                    if (cmd == 246) {
                        x = innerX + width / 2;
                        buttonMask |= 1;
                        centerEntry = entryTotal;
                        centerText = buffer.toString();
                    }
                    if (cmd == 244) {
                        x = (innerX + innerWidth / 2) - width / 2;
                        buttonMask |= 2;
                        leftEntry = entryTotal;
                        leftText = buffer.toString();
                    }
                    if (cmd == 245) {
                        x = (innerX + innerWidth) - width / 2;
                        buttonMask |= 4;
                        rightEntry = entryTotal;
                        rightText = buffer.toString();
                    }
                    entryX[entryTotal] = x;
                    entryY[entryTotal] = boxHeight - bodyFont.getHeight();
                    entryWidth[entryTotal] = width;
                    entryHeight[entryTotal] = bodyFont.getHeight();
                    entryType[entryTotal] = cmd;
                    entryTotal++;
                    break;
                }
                case 247:
                    entryX[entryTotal] = 0;
                    entryY[entryTotal] = cursorY;
                    entryWidth[entryTotal] = innerWidth;
                    entryHeight[entryTotal] = bodyFont.getHeight();
                    cursorY += bodyFont.getHeight() + lineSpacing + lineSpacing;
                    entryArg1[entryTotal] = unsignedByte(textData[ptr++]);
                    entryArg2[entryTotal] = unsignedByte(textData[ptr++]);
                    entryStyle[entryTotal] = unsignedByte(textData[ptr++]);
                    entryParam[entryTotal] = unsignedByte(textData[ptr++]);
                    entryType[entryTotal] = 247;
                    if (entryStyle[entryTotal] != 237)
                        selectable++;
                    entryTotal++;
                    break;
                case 248: {
                    StringBuffer buffer = new StringBuffer();
                    // The text runs to a zero byte, followed by style and parameter bytes.
                    while (textData[ptr] != 0)
                        buffer.append((char) unsignedByte(textData[ptr++]));
                    ptr++;
                    int skipEntry = 0;
                    // Page 1 hides its fourth command when save byte 50 is 99; otherwise that
                    // command moves the initial selection down one.
                    if (pageIndex == 1) {
                        if (e == 3 && getSaveByte(50) == 99)
                            skipEntry++;
                        else if (e == 3)
                            selectedEntry++;
                    }
                    if (skipEntry == 0) {
                        drawCenteredText(pageGraphics, buffer.toString(), innerWidth / 2, cursorY,
                                0x63089c, bodyFont);
                        entryX[entryTotal] = textX;
                        entryY[entryTotal] = textY;
                        entryWidth[entryTotal] = textWidth;
                        entryHeight[entryTotal] = textHeight;
                        cursorY += textHeight + lineSpacing + lineSpacing;
                        entryStyle[entryTotal] = unsignedByte(textData[ptr++]);
                        entryParam[entryTotal] = unsignedByte(textData[ptr++]);
                        entryType[entryTotal] = 248;
                        if (entryStyle[entryTotal] != 237)
                            selectable++;
                        entryTotal++;
                    } else {
                        ptr += 2;
                    }
                    break;
                }
                case 249:
                    // Preselects the current setting: music level 2 moves the selection two
                    // entries down.
                    selectedEntry += getSetting(unsignedByte(textData[ptr++]), unsignedByte(textData[ptr++]));
                    break;
                case 250: {
                    StringBuffer buffer = new StringBuffer();
                    while (textData[ptr] != 0)
                        buffer.append((char) unsignedByte(textData[ptr++]));
                    ptr++;
                    headerText = null;
                    System.gc();
                    headerText = new String(buffer);
                    break;
                }
                case 251: {
                    entryX[entryTotal] = 0;
                    entryWidth[entryTotal] = 0;
                    entryY[entryTotal] = cursorY;
                    entryHeight[entryTotal] = 0;
                    StringBuffer buffer = new StringBuffer();
                    int scan = ptr;
                    int lastBreak = 0;
                    // Page 11 keeps only its third command's paragraph; the others are skipped
                    // together with their two action bytes.
                    if (pageIndex == 11 && e != 2) {
                        while (textData[scan++] != 0)
                            ;
                        ptr = scan + 2;
                        break;
                    }
                    // word-wrap the paragraph into lines that fit the page width
                    char ch;
                    do {
                        ch = (char) unsignedByte(textData[scan]);
                        // Spaces and punctuation end a word: if the line still fits it becomes the
                        // last break, otherwise the line is cut back to it, drawn, and scanning
                        // restarts at ptr after it. A zero ends the paragraph and 164 forces a
                        // break; both draw what is left and skip the marker.
                        switch (ch) {
                            case '\0':
                            case 164:
                                ptr += buffer.length();
                                ptr++;
                                // fall through
                            case ' ':
                            case '!':
                            case ',':
                            case '.':
                            case ':':
                            case ';':
                            case '?':
                                if (ch != 0 && ch != 164) {
                                    buffer.append(ch);
                                    scan++;
                                    if (bodyFont.stringWidth(buffer.toString()) < innerWidth) {
                                        lastBreak = buffer.length();
                                        break;
                                    }
                                    buffer.delete(lastBreak, buffer.length());
                                    ptr += buffer.length();
                                    if (buffer.length() > 0
                                            && buffer.charAt(buffer.length() - 1) == ' ')
                                        buffer.deleteCharAt(buffer.length() - 1);
                                }
                                scan = ptr;
                                drawCenteredText(pageGraphics, buffer.toString(), innerWidth / 2, cursorY,
                                        0x63089c, bodyFont);
                                // The entry box grows to the widest line and the total height,
                                // which processPage uses for the selection frame.
                                if (textWidth > entryWidth[entryTotal]) {
                                    entryX[entryTotal] = textX;
                                    entryWidth[entryTotal] = textWidth;
                                }
                                entryHeight[entryTotal] += textHeight + lineSpacing;
                                cursorY += textHeight + lineSpacing;
                                buffer.delete(0, buffer.length());
                                lastBreak = 0;
                                break;

                            default:
                                buffer.append(ch);
                                scan++;
                                break;
                        }
                    } while (ch != 0);
                    cursorY += lineSpacing;
                    entryStyle[entryTotal] = unsignedByte(textData[ptr++]);
                    entryParam[entryTotal] = unsignedByte(textData[ptr++]);
                    entryType[entryTotal] = 251;
                    if (entryStyle[entryTotal] != 237)
                        selectable++;
                    entryTotal++;
                    break;
                }
                case 252:
                    backStyle = unsignedByte(textData[ptr++]);
                    backParam = unsignedByte(textData[ptr++]);
                    break;
                case 253:
                    ptr++;
                    cursorY = drawSummaryLines(unsignedByte(textData[ptr++]), cursorY);
                    break;
                default:
                    e = entries;
                    break;
            }
            System.gc();
        }

        scrollOffset = 0;
        int topPad = 0;
        if (headerText.length() != 0)
            topPad = 10 + lineSpacing;
        // Centres short content: (innerHeight - content height - heading) / 2, 10 less when there
        // are bottom labels, and not below 0.
        topMargin = (innerHeight - cursorY - topPad) / 2;
        if (buttonMask != 0)
            topMargin -= 10;
        if (topMargin < 0)
            topMargin = 0;
        cursorPos = 0;
        clearKeyState();
        clearLastKey();
        textTimer = 0;
        // The play command appears only on pages with something to choose.
        if (stage >= 30) {
            if (selectable != 0)
                addCommand(playCommand);
            addCommand(menuCommand);
        }
        if (lastPage != 0 && stage >= 30 && selectable == 0)
            buttonMask &= 4;
    }

    /**
     * Kind 3 lays out three lines of name and score from the high-score table, each going back
     * when activated (style 237, parameter 255) and not counted as a choice; returns the y after
     * them, while other kinds return 0.
     */
    public int drawSummaryLines(int kind, int y) {
        if (kind == 3) {
            StringBuffer buffer = new StringBuffer();
            selectedEntry = entryTotal;
            for (int rank = 0; rank < 3; rank++) {
                entryStyle[entryTotal] = 237;
                entryParam[entryTotal] = 255;
                entryType[entryTotal] = 251;
                entryX[entryTotal] = 3;
                entryY[entryTotal] = y;
                entryWidth[entryTotal] = innerWidth - 6;
                entryHeight[entryTotal] = 0;
                buffer.delete(0, buffer.length());
                buffer.append(getNameAt(rank) + " " + getScore(rank) + " %");
                drawCenteredText(pageGraphics, buffer.toString(), innerWidth / 2, y, 0x63089c, bodyFont);
                entryHeight[entryTotal] += textHeight + lineSpacing;
                int nextY = y + textHeight + lineSpacing;
                buffer.delete(0, buffer.length());
                y = nextY + textHeight;
                entryTotal++;
            }

            return y;
        }
        return 0;
    }

    /**
     * Current value of setting kind: 101 music, 102 sound effects minus 1, 103 vibration, 104
     * language; 234 returns value itself.
     */
    public int getSetting(int kind, int value) {
        if (kind >= 100 && kind < 120) {
            kind -= 100;
            if (kind == 1)
                return musicLevel;
            if (kind == 2)
                return sfxLevel - 1;
            if (kind == 3)
                return vibrateLevel;
            if (kind == 4)
                return languageIndex;
        } else if (kind == 234) {
            return value;
        }
        return 0;
    }

    /**
     * Stores setting kind 121 to 124 in its field and save byte; music changes the volume at once
     * and vibration gives a test buzz.
     */
    public void setSetting(int kind, int value) {
        if (kind >= 120 && kind < 140) {
            kind -= 120;
            if (kind == 1) {
                musicLevel = value;
                setSaveByte(1, value);
                setVolume(0, volumeLevels[musicLevel]);
            }
            if (kind == 2) {
                sfxLevel = value;
                setSaveByte(3, sfxLevel);
            }
            if (kind == 3) {
                vibrateLevel = value;
                setSaveByte(2, vibrateLevel);
                vibrate(100, 250L);
            }
            if (kind == 4) {
                languageIndex = value;
                setSaveByte(4, languageIndex);
            }
        }
    }

    /**
     * Next letter in a keypad group: below min jumps to min, past max wraps to min, so in A to C
     * both C and Z give A. The key is consumed and textTimer restarted.
     */
    public char cycleChar(char current, int min, int max) {
        char next;
        if (current < min) {
            next = (char) min;
        } else {
            next = (char) (current + 1);
            if (next > max)
                next = (char) min;
        }
        clearLastKey();
        clearKeyState();
        textTimer = 20;
        return next;
    }

    /**
     * Name entry, run each frame while an entry of style 236 with parameter 14 is active. Up or
     * left and down or right move the cursor, digits 2 to 9 cycle through their letter groups (2
     * gives A to C, 7 P to S, 9 W to Z) and 0 gives a space. The letter under the cursor blinks as
     * an underscore.
     */
    public void drawNameEntry(int key) {
        getKeyState();
        int last = getLastKey();
        if (key == 14) {
            pageGraphics.setClip(0, 0, pageBuffer.getWidth(), pageBuffer.getHeight());
            pageGraphics.setColor(0xffde07);
            pageGraphics.fillRect(entryX[selectedEntry], entryY[selectedEntry], entryWidth[selectedEntry],
                    entryHeight[selectedEntry]);
            pageGraphics.setFont(headingFont);
            pageGraphics.setColor(0xce6b00);
            int cursor = cursorPos;
            if ((frameCounter & 2) == 0 && last == 0)
                cursor = -1;
            if (last == UP || last == LEFT) {
                if (cursorPos > 0)
                    cursorPos--;
                clearLastKey();
                textTimer = 0;
            }
            // textTimer 1 means about 19 frames passed since a letter was picked, which moves on
            // to the next letter.
            if (last == DOWN || last == RIGHT || textTimer == 1) {
                if (cursorPos < 2)
                    cursorPos++;
                clearLastKey();
                textTimer = 0;
            }
            char letter = nameBuffer.charAt(cursorPos);
            if (last == KEY_NUM2)
                letter = cycleChar(letter, 65, 67);
            if (last == KEY_NUM3)
                letter = cycleChar(letter, 68, 70);
            if (last == KEY_NUM4)
                letter = cycleChar(letter, 71, 73);
            if (last == KEY_NUM5)
                letter = cycleChar(letter, 74, 76);
            if (last == KEY_NUM6)
                letter = cycleChar(letter, 77, 79);
            if (last == KEY_NUM7)
                letter = cycleChar(letter, 80, 83);
            if (last == KEY_NUM8)
                letter = cycleChar(letter, 84, 86);
            if (last == KEY_NUM9)
                letter = cycleChar(letter, 87, 90);
            if (last == KEY_NUM0)
                letter = ' ';
            nameBuffer.setCharAt(cursorPos, letter);
            int rowY = entryY[selectedEntry];
            int drawX = entryWidth[selectedEntry] / 2 - 30;
            for (int idx = 0; idx < 3; idx++) {
                if (cursor != idx)
                    pageGraphics.drawChar(nameBuffer.charAt(idx), drawX, rowY, Graphics.TOP | Graphics.LEFT);
                else
                    pageGraphics.drawChar('_', drawX, rowY, Graphics.TOP | Graphics.LEFT);
                drawX += 20;
            }

            if (textTimer > 0)
                textTimer--;
        }
    }

    /**
     * Draws the current page and handles input, returning the parameter of a chosen style-235
     * entry or -1. Up and down move between 248 and 251 entries, wrapping, and the page scrolls
     * halfway toward the selection each frame. Confirm runs the selected entry's style and back
     * runs the page's back action: 120 to 139 change a setting, 239 goes to a page, 238 goes and
     * remembers, 237 returns, 236 edits the name.
     */
    public int processPage() {
        int buttonPad = 0;
        if (buttonMask != 0)
            buttonPad = 10 + lineSpacing;
        int headerPad = 0;
        if (headerText.length() != 0)
            headerPad = 10 + lineSpacing;
        fillBackground(0xffde07);
        gfx.setClip(boxX, boxY, boxWidth, boxHeight);
        gfx.drawImage(titleImage, (boxWidth - titleImage.getWidth()) / 2 + boxX, boxY, Graphics.TOP | Graphics.LEFT);
        if (headerText.length() != 0)
            drawCenteredText(gfx, headerText, boxX + boxWidth / 2, (boxY + titleImage.getHeight())
                    + lineSpacing, 0xce6b00, headingFont);
        if ((buttonMask & 1) != 0)
            drawCenteredText(gfx, centerText, entryX[centerEntry], entryY[centerEntry], 0x63089c, bodyFont);
        if ((buttonMask & 2) != 0)
            drawCenteredText(gfx, leftText, entryX[leftEntry], entryY[leftEntry], 0x63089c, bodyFont);
        if ((buttonMask & 4) != 0)
            drawCenteredText(gfx, rightText, entryX[rightEntry], entryY[rightEntry], 0x63089c, bodyFont);
        gfx.setColor(0x63089c);
        gfx.setStrokeStyle(Graphics.SOLID);
        int pad = 1;
        int selX = entryX[selectedEntry] - (pad + 1);
        int selY = entryY[selectedEntry] - (pad + 1);
        int selW = entryWidth[selectedEntry] + pad * 2 + 1;
        int selH = entryHeight[selectedEntry] + pad * 2 + 1;
        int style = 255;
        int param = 0;
        int edgeFlags = 0;
        int keys = getKeyState();
        int last = getLastKey();
        gfx.setClip(innerX, innerY + headerPad, innerWidth, innerHeight - buttonPad - headerPad);
        gfx.drawImage(pageBuffer, innerX, (innerY + headerPad) - scrollOffset + topMargin,
                Graphics.TOP | Graphics.LEFT);
        if (entryType[selectedEntry] == 248) {
            gfx.drawRoundRect(selX + innerX, (selY + innerY + headerPad) - scrollOffset + topMargin, selW, selH, 2, 2);
            if ((keys & 1) != 0)
                do {
                    selectedEntry--;
                    if (selectedEntry < 0)
                        selectedEntry = entryTotal - 1;
                    if (entryType[selectedEntry] != 248 && entryType[selectedEntry] != 251)
                        continue;
                    clearKeyState();
                    break;
                } while (true);
            if ((keys & 4) != 0)
                do {
                    selectedEntry++;
                    if (selectedEntry > entryTotal - 1)
                        selectedEntry = 0;
                    if (entryType[selectedEntry] != 248 && entryType[selectedEntry] != 251)
                        continue;
                    clearKeyState();
                    break;
                } while (true);
            // Eases scrolling: with scrollOffset 40 and an entry at y 20, the frame top is 18 and
            // the overshoot 24, so the offset drops by 12 to 28.
            int overshoot = scrollOffset - (selY - 2);
            if (overshoot > 0)
                scrollOffset -= overshoot / 2;
            if (scrollOffset < 0)
                scrollOffset = 0;
            int under = (((selY + selH) + 2) + 2)
                    - (scrollOffset + (innerHeight - headerPad - buttonPad));
            if (under > 0)
                scrollOffset += under / 2;
            if (scrollOffset + 1 > pageBuffer.getHeight() - (innerHeight - headerPad - buttonPad))
                scrollOffset = pageBuffer.getHeight() - (innerHeight - headerPad - buttonPad);
        }
        // Content extents decide whether arrows show above (bit 1) and below (bit 2); on a
        // paragraph entry up and down scroll one pixel instead.
        int minY = 9999;
        int maxY = 0;
        for (int index = 0; index < entryTotal; index++)
            switch (entryType[index]) {
                case 248:
                case 251:
                    if (minY > entryY[index])
                        minY = entryY[index];
                    if (maxY < entryY[index] + entryHeight[index])
                        maxY = entryY[index] + entryHeight[index];
                    break;
            }

        if (minY < scrollOffset)
            edgeFlags |= 1;
        if (maxY > (innerHeight + scrollOffset) - buttonPad - headerPad)
            edgeFlags |= 2;
        if (entryType[selectedEntry] == 251) {
            if ((edgeFlags & 1) != 0 && (keys & 1) != 0)
                scrollOffset--;
            if ((edgeFlags & 2) != 0 && (keys & 4) != 0)
                scrollOffset++;
        }
        gfx.setClip(boxX, boxY + headerPad, boxWidth, (boxHeight - buttonPad) - headerPad);
        gfx.setColor(0xce6b00);
        gfx.setStrokeStyle(Graphics.SOLID);
        if ((frameCounter & 4) == 0) {
            if ((edgeFlags & 1) != 0) {
                int lineY = innerY + headerPad;
                int lineX = innerX + innerWidth + 2;
                gfx.drawLine(lineX, lineY, lineX, lineY);
                lineY++;
                lineX--;
                gfx.drawLine(lineX, lineY, lineX + 3, lineY);
                lineY++;
                lineX--;
                gfx.drawLine(lineX, lineY, lineX + 4, lineY);
            }
            if ((edgeFlags & 2) != 0) {
                int lineY = (innerY + innerHeight - buttonPad) - 2;
                int lineX = innerX + innerWidth + 2;
                gfx.drawLine(lineX, lineY, lineX, lineY);
                lineY--;
                lineX--;
                gfx.drawLine(lineX, lineY, lineX + 3, lineY);
                lineY--;
                lineX--;
                gfx.drawLine(lineX, lineY, lineX + 4, lineY);
            }
        }
        if (entryType[selectedEntry] == 247) {
            style = entryArg1[selectedEntry];
            param = entryArg2[selectedEntry];
        }
        // Number 5 also confirms, except in name entry, where it picks a letter.
        if ((keys & 0x130) != 0 && (style != 236 || last != KEY_NUM5)) {
            style = entryStyle[selectedEntry];
            param = entryParam[selectedEntry];
            // Parameter 7 becomes 14, the new-game choice at stage 31, when save byte 50 is 99.
            if (param == 7 && getSaveByte(50) == 99)
                param = 14;
            clearKeyState();
        }
        if ((keys & 0x280) != 0) {
            style = backStyle;
            param = backParam;
            clearKeyState();
        }
        // Setting styles apply and then go back one page.
        if (style >= 120 && style < 140) {
            setSetting(style, param);
            style = 237;
            param = 255;
        }
        if (style == 239 && pageIndex != param) {
            if (saveDirty != 0)
                writeSave("sav");
            loadPage(param);
        }
        if (style == 238 && pageIndex != param) {
            if (saveDirty != 0)
                writeSave("sav");
            entryItem[historyDepth] = selectedEntry;
            entryHistory[historyDepth++] = pageIndex;
            loadPage(param);
        }
        if (style == 237 && pageIndex != param) {
            if (saveDirty != 0)
                writeSave("sav");
            // Parameter 255 pops the remembered page and selection; any other target is loaded and
            // the stack just drops one level.
            if (param == 255) {
                param = entryHistory[--historyDepth];
                loadPage(param);
                selectedEntry = entryItem[historyDepth];
            } else {
                loadPage(param);
                historyDepth--;
            }
        }
        if (style == 236)
            drawNameEntry(param);
        if (style == 235) {
            if (stage >= 30) {
                removeCommand(playCommand);
                removeCommand(menuCommand);
            }
            return param;
        } else {
            return -1;
        }
    }

    public void freeText() {
        headerText = null;
        headingFont = null;
        bodyFont = null;
        entryX = null;
        entryY = null;
        entryWidth = null;
        entryHeight = null;
        entryStyle = null;
        entryParam = null;
        entryArg1 = null;
        entryArg2 = null;
        entryType = null;
        entryItem = null;
        entryHistory = null;
        nameBuffer = null;
        pageBuffer = null;
        pageGraphics = null;
        titleImage = null;
        System.gc();
    }

    /**
     * Returns text string index through the shared offset table, reading bytes as characters up to
     * a zero. The first byte is taken before the test, so each string has at least one character.
     */
    public String getString(int index) {
        lastStringIndex = 0;
        int ptr = index << 1;
        int start = unsignedByte(textData[ptr++]) + (unsignedByte(textData[ptr]) << 8);
        StringBuffer buffer = new StringBuffer();
        do
            buffer.append((char) unsignedByte(textData[start++]));
        while (textData[start] != 0);
        return buffer.toString();
    }

    /**
     * Sets keyState and returns the old value; paint uses it to drop input when a stage begins.
     */
    public int swapKeyState(int value) {
        int old = keyState;
        keyState = value;
        return old;
    }

    public void clearKeyState() {
        keyState = 0;
    }

    public void clearLastKey() {
        lastKey = 0;
    }

    /**
     * Replaces rather than adds to keyState, so only the latest key is held.
     */
    public int pressKey(int keyCode) {
        keyState = mapKeyCode(keyCode);
        return keyState;
    }

    /**
     * Clears the released key's bit and lastKey.
     */
    public int releaseKey(int keyCode) {
        keyState &= 0xffff - mapKeyCode(keyCode);
        lastKey = 0;
        return keyState;
    }

    /**
     * Turns a key code into an input bit and stores the code in lastKey. Keypad and game-action
     * constants pass through; other codes go through getGameAction, so an arrow key becomes UP.
     * Bits: up or 2 is 1, right or 6 is 2, down or 8 is 4, left or 4 is 8, fire or 5 is 16, star
     * 32, # 128, GAME_A 256, GAME_B 512, 1 gives 4096 and 3 gives 8192.
     */
    public int mapKeyCode(int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case FIRE:
            case GAME_A:
            case GAME_B:
            case GAME_C:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                break;
            default:
                // other key codes are translated through their game action
                mapped = getGameAction(keyCode);
                if (mapped != 0)
                    keyCode = mapped;
                break;
        }
        lastKey = keyCode;
        switch (keyCode) {
            case UP:
            case KEY_NUM2:
                mapped = 1;
                break;
            case LEFT:
            case KEY_NUM4:
                mapped = 8;
                break;
            case RIGHT:
            case KEY_NUM6:
                mapped = 2;
                break;
            case DOWN:
            case KEY_NUM8:
                mapped = 4;
                break;
            case FIRE:
            case KEY_NUM5:
                mapped = 16;
                break;
            case GAME_A:
                mapped = 256;
                break;
            case GAME_B:
                mapped = 512;
                break;
            case KEY_POUND:
                mapped = 128;
                break;
            case KEY_STAR:
                mapped = 32;
                break;
            case KEY_NUM1:
                mapped = 4096;
                break;
            case KEY_NUM3:
                mapped = 8192;
                break;
            default:
                break;
        }
        return mapped;
    }

    public int getKeyState() {
        return keyState;
    }

    public int getLastKey() {
        return lastKey;
    }

    /**
     * Moves between the play overlays. During play, # or GAME_B opens the status screen and star
     * or GAME_A the two-option menu, and keys is cleared so the same press does not also act on
     * the new screen. Confirm keys close the status screen, carry out the menu choice, store a
     * score from the results, or leave state 16 through stage 70; GAME_B returns to play from the
     * other overlays.
     */
    public void handleCommands() {
        int keys = getKeyState();
        if ((keys & 0x280) != 0 && state == 0) {
            removeCommand(resumeCommand);
            removeCommand(quitCommand);
            removeCommand(exitCommand);
            removeCommand(retryCommand);
            removeCommand(playCommand);
            addCommand(retryCommand);
            state = 1;
            clearKeyState();
            keys = 0;
        }
        if ((keys & 0x120) != 0 && state == 0) {
            removeCommand(resumeCommand);
            removeCommand(quitCommand);
            removeCommand(exitCommand);
            removeCommand(retryCommand);
            addCommand(quitCommand);
            addCommand(playCommand);
            state = 2;
            clearKeyState();
            selectedEntry = 1;
            keys = 0;
        }
        if ((keys & 0x1b0) != 0) {
            if (state == 1) {
                state = 0;
                clearKeyState();
                removeCommand(resumeCommand);
                removeCommand(quitCommand);
                removeCommand(exitCommand);
                removeCommand(retryCommand);
                removeCommand(playCommand);
                addCommand(resumeCommand);
                addCommand(exitCommand);
            }
            if (state == 2) {
                if (selectedEntry == 0)
                    stage = 80;
                else
                    state = 0;
                clearKeyState();
                if (state == 0) {
                    removeCommand(resumeCommand);
                    removeCommand(quitCommand);
                    removeCommand(exitCommand);
                    removeCommand(retryCommand);
                    removeCommand(playCommand);
                    addCommand(resumeCommand);
                    addCommand(exitCommand);
                }
            }
            if (state == 4) {
                // Results: the record is reloaded from storage, dropping changes not yet written,
                // before the score goes into the table.
                int percent = getSaveShort(52) * 100 / 500;
                loadSave("sav", 0);
                insertScore(percent, text);
                stage = 80;
                clearKeyState();
                state = -1;
            }
            if (state == 16) {
                stage = 70;
                clearKeyState();
            }
        }
        if ((keys & 0x200) != 0 && state != 4 && state != 8 && state != 16) {
            if (state != 0) {
                removeCommand(resumeCommand);
                removeCommand(quitCommand);
                removeCommand(exitCommand);
                removeCommand(retryCommand);
                removeCommand(playCommand);
                addCommand(resumeCommand);
                addCommand(exitCommand);
            }
            state = 0;
            clearKeyState();
        }
    }

    /**
     * Mode 0 reads record 1 of the store into saveBuffer; when the store does not exist, and
     * always in mode 1, it builds a default buffer and writes it. Mode 0 defaults also reset the
     * settings (bytes 1 to 3 to 2, 1, 1) and the three high scores, while mode 1 keeps both.
     * Either way health is 100 and byte 50 is 99.
     */
    public void loadSave(String name, int mode) {
        RecordStore store = null;
        if (mode == 0)
            try {
                store = RecordStore.openRecordStore(name, false);
            } catch (RecordStoreException ex) {
                store = null;
            }
        if (store == null) {
            if (mode == 0) {
                saveBuffer[1] = 2;
                saveBuffer[2] = 1;
                saveBuffer[3] = 1;
            }
            int pos = 5;
            saveBuffer[pos++] = 65;
            saveBuffer[pos++] = 65;
            saveBuffer[pos++] = 65;
            int pos2 = 8;
            saveBuffer[pos2++] = 0;
            saveBuffer[pos2] = 0;
            int pos3 = 10;
            // Clears bytes 10 to 969, all the game progress.
            for (int idx = 0; idx < 960; idx++)
                saveBuffer[pos3++] = 0;

            if (mode == 0) {
                for (int idx = 0; idx < 3; idx++) {
                    int base = 970 + idx * 5;
                    saveBuffer[base++] = 65;
                    saveBuffer[base++] = 65;
                    saveBuffer[base++] = 65;
                    int base2 = 973 + idx * 5;
                    saveBuffer[base2++] = 0;
                    saveBuffer[base2] = 0;
                }

            }
            saveBuffer[51] = 100;
            saveBuffer[50] = 99;
            saveDirty++;
            writeSave(name);
            return;
        }
        try {
            store.getRecord(1, saveBuffer, 0);
            store.closeRecordStore();
            System.gc();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Writes the whole buffer as record 1, creating the store and an empty first record when
     * needed; skipped while nothing changed.
     */
    public void writeSave(String path) {
        if (saveDirty == 0)
            return;
        try {
            RecordStore store = RecordStore.openRecordStore(path, true);
            for (int numRecords = store.getNumRecords(); numRecords < 1; numRecords++)
                store.addRecord(null, 0, 0);

            store.setRecord(1, saveBuffer, 0, 1000);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        System.gc();
        saveDirty = 0;
    }

    public int getSaveByte(int index) {
        return unsignedByte(saveBuffer[index]);
    }

    public void setSaveByte(int index, int value) {
        saveBuffer[index] = (byte) value;
        saveDirty++;
    }

    public void orSaveByte(int index, int bits) {
        saveBuffer[index] |= (byte) bits;
        saveDirty++;
    }

    /**
     * Slot -1 is the current player's name at byte 5; slots 0 to 2 are the table names at 970, 975
     * and 980.
     */
    public StringBuffer getNameAt(int slot) {
        StringBuffer buffer = new StringBuffer();
        int pos;
        if (slot == -1)
            pos = 5;
        else
            pos = 970 + 5 * slot;
        buffer.append((char) unsignedByte(saveBuffer[pos + 0]));
        buffer.append((char) unsignedByte(saveBuffer[pos + 1]));
        buffer.append((char) unsignedByte(saveBuffer[pos + 2]));
        return buffer;
    }

    public void setNameAt(int slot, StringBuffer name) {
        StringBuffer copy = new StringBuffer();
        copy.append(name);
        int pos;
        if (slot == -1)
            pos = 5;
        else
            pos = 970 + 5 * slot;
        saveBuffer[pos + 0] = (byte) copy.charAt(0);
        saveBuffer[pos + 1] = (byte) copy.charAt(1);
        saveBuffer[pos + 2] = (byte) copy.charAt(2);
        saveDirty++;
    }

    /**
     * Little-endian with a signed high byte, so stored values range from -32768 to 32767; y -40 is
     * kept as 0xD8, 0xFF and read back as 216 - 256 = -40.
     */
    public int getSaveShort(int index) {
        return unsignedByte(saveBuffer[index]) + saveBuffer[index + 1] * 256;
    }

    public void setSaveShort(int index, int value) {
        saveBuffer[index] = (byte) (value & 0xff);
        saveBuffer[index + 1] = (byte) (value >> 8);
        saveDirty++;
    }

    /**
     * Score slot -1 is the current game at byte 8; slots 0 to 2 are the table at 973, 978 and 983.
     */
    public int getScore(int slot) {
        int pos;
        if (slot == -1)
            pos = 8;
        else
            pos = 973 + 5 * slot;
        return unsignedByte(saveBuffer[pos + 0]) + 256 * saveBuffer[pos + 1];
    }

    public void setScore(int slot, int value) {
        int pos;
        if (slot == -1)
            pos = 8;
        else
            pos = 973 + 5 * slot;
        saveBuffer[pos] = (byte) (value & 0xff);
        saveBuffer[pos + 1] = (byte) (value / 256);
        saveDirty++;
    }

    /**
     * Walks the three ranks from the top; where score beats a rank it takes that place, and the
     * displaced score and name move on to the next rank. Inserting 70 into [80, 60, 40] gives [80,
     * 70, 60]. name is overwritten with each displaced name, so the caller's buffer changes.
     */
    public void insertScore(int score, StringBuffer name) {
        StringBuffer displacedName = new StringBuffer();
        for (int rank = 0; rank < 3; rank++)
            if (score > getScore(rank)) {
                int displaced = getScore(rank);
                displacedName.append(getNameAt(rank));
                setScore(rank, score);
                setNameAt(rank, name);
                score = displaced;
                name.delete(0, name.length());
                name.append(displacedName);
                displacedName.delete(0, displacedName.length());
            }

        saveDirty++;
        writeSave("sav");
    }
}
