/*
 * Runs the whole game on one MIDP canvas. A Runnable re-queues itself through Display.callSerially
 * and asks for a repaint every 75 ms; paint reads the queued key state, then draws and advances
 * whichever screen the integer state selects. setState changes screens and loads or frees the
 * images each screen needs, while long loads are spread over frames by loadStep counters that also
 * fill the loading bar. Gameplay keeps a pool of 200 actors in two linked lists (active and free),
 * spawns level entries whose bounds meet the camera view, and draws the actors depth-sorted over
 * scrolling background layers. Records, strings, paths and level data are read from bundled
 * resources and record stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static. startGame allocates the actor pool and only then starts the loop, so
 * the pool exists before any frame runs.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Set only around drawText calls: true selects the system font path, false the bitmap glyph
   * font.
   */
  private static boolean useSystemFont;
  /**
   * Resource names indexed like sprites; loadActorSprite and loadStageSprite pass the entry at the
   * same index to Sprite.load.
   */
  private static String[] spritePaths = { "/player", "/enemy1", "/enemy2", "/enemy3", "/enemy4", "/enemy5", "/enemy6",
      "/enemy7", "/enemy8", "/enemy9", "/enemy10", "/enemy11", "/enemy12", "/bo1", "/bo2", "/bo3", "/bo4", "/bo5",
      "/bo6", "/xr", "/e_bo1", "/e_bo2", "/e_b", "/laser", "/item", "/p_b", "/p_fh", "/p_man", "/b_m", "/p_b_b",
      "/b_hint", "/dialog" };
  /**
   * Loaded sprites, one slot per spritePaths entry, null until loaded. Slots 0, 25, 26, 27 and 31
   * survive resetGameState; the others are dropped between levels.
   */
  public static Sprite[] sprites = new Sprite[32];
  /**
   * Built in updateStartupLoad; an entry flagged as shared points at the same Resource object as
   * an earlier entry.
   */
  static Resource[] resourceTable;
  /**
   * Raw bytes of the current level chunk read from /c; parsed by parseLevelData and dropped by
   * resetGameState.
   */
  static byte[] levelData;
  /**
   * Byte offset in levelData of each level entry's record.
   */
  static int[] levelOffsets;
  /**
   * Four shorts per level entry (left, top, right, bottom), tested against viewBounds to decide
   * spawning.
   */
  static short[] levelBounds;
  private static int resourceCount;
  /**
   * Fixed pool of 200 actors created by startGame; an actor's index in this array is its id in
   * every link array.
   */
  static Actor[] actors;
  /**
   * Next link for whichever list an actor is on: the active list starting at firstActor or the
   * free list starting at freeActor. -1 ends a list.
   */
  static short[] nextActor;
  private static short[] prevActor;
  /**
   * Head of the active list, -1 when empty; new actors are pushed at the head.
   */
  static int firstActor;
  private static int freeActor;
  /**
   * Links of the depth-ordered draw list that drawWorld rebuilds each frame.
   */
  private static short[] sortedNext;
  /**
   * Cursor shared by updateActors and drawWorld. updateActors stores the successor before calling
   * update, so a deactivation inside update does not break the walk.
   */
  private static int currentActor;
  /**
   * Negative key handed to actors that do not come from a level entry. It starts at -index-64 and
   * drops by 64 each time such an actor is freed.
   */
  private static int[] actorKey;
  private static int activeCount;
  /**
   * Three background images for the current stage, loaded by loadBackground.
   */
  private static Image[] bgLayers = new Image[3];
  /**
   * Vertical offsets of the layers; they fall by 1, 2 and 3 pixels per scrolling frame and wrap
   * back to 0.
   */
  private static int[] bgOffsets = new int[3];
  private static int tileCount;
  private static short[] tileIds;
  private static byte[] tileFlags;
  private static short[][] tileCells;
  private static byte[][][] tileBlocks;
  static int focusActor;
  static int cameraX;
  static int cameraY;
  /**
   * Camera rectangle as left, top, right, bottom. Spawning uses it, and the all-zero rectangle
   * left by resetScroll fails the overlap test.
   */
  private static short[] viewBounds = new short[4];
  /**
   * Horizontal limits for the camera and the player; -1 in either one disables clamping.
   */
  private static int scrollMin;
  private static int scrollMax;
  /**
   * cameraX of the previous frame, put back when the right edge would pass scrollMax.
   */
  private static int lastCameraX;
  static boolean scrolling = false;
  private static int bgX = 0;
  private static int bgY = 0;
  /**
   * Pixels the camera moves down per frame while scrolling; bgSpeedX and bgSpeedY advance bgX and
   * bgY every frame.
   */
  static int cameraSpeed;
  static int bgSpeedX;
  static int bgSpeedY;
  private static int actorLimit;
  /**
   * Per-entry flags read by parseLevelData: 0x10 makes the entry count as in view, while 4 and
   * 0x400 hold it back from spawning.
   */
  static int[] actorFlags;
  /**
   * Stage number 0 to 5; it selects the level chunk, the background files, the stage sprite and
   * the record slots.
   */
  static int stage;
  /**
   * For each level entry, the index of its live actor or -1; this keeps an entry from spawning
   * twice.
   */
  private static short[] actorSlot;
  private static int frameCount;
  static boolean pauseFlag = false;
  /**
   * Level entry that may spawn while outside the view or flagged 4; -1 means none.
   */
  private static int focusIndex = -1;
  /**
   * Screen shake state: shakeTicks frames of cameraX jitter, with the offset flipping sign each
   * frame between +4 and -4.
   */
  private static boolean shaking = false;
  private static int shakeTicks = 0;
  private static int shakeOffset = 4;
  static boolean quitting;
  private static boolean paid = false;
  /**
   * Time of the current run call and of the last repaint request, in milliseconds.
   */
  private static long lastTick;
  private static long lastRepaint;
  private static boolean initialized = false;
  static int initialTicks = 10;
  /**
   * Per-stage divisor that maps cameraY onto the 40-pixel progress gauge in the HUD.
   */
  private static int[] scrollDivisors = { 2880, 3840, 5120, 6400, 7680, 8960 };
  /**
   * Progress counter of the staged loaders; drawLoadingScreen treats it as a percentage.
   */
  private static int loadStep = 0;
  /**
   * Current screen; paint and setState switch on it.
   */
  static int state;
  /**
   * Screen before the last setState; the exit confirmation returns to it.
   */
  private static int previousState;
  /**
   * Frames since the last setState; it does not advance while paused in state 11.
   */
  static int stateTicks = 0;
  private static int totalTicks = 0;
  static Graphics screenGraphics;
  /**
   * Title slide-in: x starts at 240, and the step grows by titleSlideAccel each frame up to
   * titleSlideMaxSpeed.
   */
  private static int titleSlideX = 240;
  private static int titleSlideSpeed = 15;
  private static int titleSlideAccel = 3;
  private static int titleSlideMaxSpeed = 30;
  private static boolean titleSlideDone = false;
  private static int titleBounceIndex = 0;
  /**
   * x positions played once the slide reaches the left edge; after the last one the title screen
   * starts.
   */
  private static byte[] titleBounceSteps = { 10, 0, 6, 0, 3, 0 };
  /**
   * Lines drawn on the second exit screen, 20 pixels apart.
   */
  private static String[] exitText = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
      "wap.games.example\n" };
  /**
   * Set when the first exit prompt is accepted; it switches state 55 to its second screen.
   */
  private boolean exitConfirmed = false;
  /**
   * Frame count on the animated game-over screen; at 320 it moves to the static variant.
   */
  private static int slideTimer;
  private static Image logoImage;
  private static Image[] loadingImages = new Image[2];
  /**
   * Menu artwork menu_0 to menu_22, loaded on demand by name.
   */
  private static Image[] menuImages = new Image[23];
  private static Image soundImage;
  private static Image optionsImage;
  private static Image[] hudImages = new Image[4];
  private static Image failImage;
  private static Image[] menuItemImages = new Image[2];
  /**
   * Shop artwork up_0 to up_19.
   */
  private static Image[] upgradeImages = new Image[20];
  /**
   * Frame index into the menu item strip for each main menu position, drawn right to left.
   */
  private byte[] mainMenuItems = new byte[] { 1, 0, 2, 3, 5, 6, 7 };
  /**
   * String index of the description shown for each main menu position.
   */
  private static byte[] mainMenuTextIds = { 83, 82, 84, 84, 85, 86, 87 };
  private static byte[] pauseMenuTextIds = { 83, 89, 87 };
  /**
   * Frame indices of the pause menu items.
   */
  private byte[] pauseMenuItems = new byte[] { 1, 8, 7 };
  private static Image trailImage;
  /**
   * Top-left corner of each of the five upgrade buttons.
   */
  private static short[][] upgradeButtonPos = { { 107, 34 }, { 53, 80 }, { 53, 142 }, { 53, 204 }, { 107, 246 } };
  /**
   * Offsets inside a button of its decrease arrow, icon, increase arrow and level number, in that
   * order.
   */
  private static byte[][] upgradeButtonOffsets = { { 4, 10 }, { 19, 5 }, { 48, 10 }, { 16, 40 } };

  static {
    // Creating an instance makes sure Actor's static initialisation has run before the canvas uses
    // it.
    new Actor();
  }

  /**
   * Offscreen 230x28 strip for the scrolling shop text, created in setState(49).
   */
  private static Image textImage;
  private static Graphics textGraphics;
  /**
   * Pixel width of scrollText, used to tell when the text has scrolled fully past the left limit.
   */
  private static int scrollTextWidth;
  private static int scrollX;
  private static String scrollText;
  private static int scrollStartX;
  private static int scrollLimit;
  private static int scrollBaseY;
  private static Image titleImage;
  private static Image[] titleFrames = new Image[2];
  /**
   * Dialog box position; slideY moves between 240 (hidden) and 20 (shown).
   */
  private static int slideX;
  private static int slideY;
  private static boolean slideReached;
  private static int selectedTextIndex = 0;
  /**
   * 150x120 offscreen panel for dialog text and tables, drawn onto the screen turned a quarter
   * turn.
   */
  private static Image panelImage;
  private static Graphics panelGraphics;
  private static boolean slideIn;
  /**
   * y values played after the dialog reaches 20, giving a small bounce before it settles at 20.
   */
  private static short[] slideSteps = { 30, 20, 25 };
  private static int slideStep;
  /**
   * Menu selection that the current dialog text was built for.
   */
  private static int dialogSel;
  /**
   * Row numbers of the soft-key labels in the seven-row options image.
   */
  private static int buttonNone = -1;
  private static int buttonYes = 0;
  private static int buttonNo = 1;
  private static int buttonRetry = 2;
  private static int buttonConfirm = 3;
  private static int buttonBack = 4;
  private static int buttonMenu = 6;
  /**
   * When true, leaving text screen 50 starts a new game; the new game menu item sets it.
   */
  private static boolean startAfterText = false;
  private Image lastLogo;
  private static Sprite glyphFont;
  private static Sprite[] glyphFonts = new Sprite[3];
  /**
   * Page of the glyph font; frame numbers are offset by glyphPage * glyphCount.
   */
  private static int glyphPage;
  private static int lineHeight;
  /**
   * Characters held by the active bitmap font; a character's position in this string is its frame
   * number.
   */
  private static String glyphSet = "";
  private static int glyphCount;
  /**
   * Font.getFont(0, 2, 8) is the small italic system face and (0, 1, 16) the large bold one.
   */
  private static Font smallFont = Font.getFont(0, 2, 8);
  private static Font largeFont = Font.getFont(0, 1, 16);
  private static Font textFont;
  private static boolean useLargeFont;
  /**
   * Per-character scratch for drawText: the glyph frame number and whether the character was found
   * in glyphSet. The 200 entries bound the text length.
   */
  private static short[] glyphIndex = new short[200];
  private static boolean[] glyphHighlight = new boolean[200];
  private boolean soundOn;
  private static int selection;
  /**
   * Level record: [0] saved stage, [1] power level, [2] lives, [3] bonus level, [4..9] best star
   * count per stage.
   */
  private static byte[] saveState = new byte[10];
  /**
   * Best score per stage, one entry for each of the six stages.
   */
  private static int[] highScores = new int[6];
  /**
   * The six scores stored as five decimal-digit bytes each.
   */
  private static byte[] scoreBuffer = new byte[30];
  /**
   * Key masks: prevKeys holds last frame's held keys, pressedKeys those newly down this frame, and
   * repeatKeys a key pressed twice within 4 frames.
   */
  private static int prevKeys;
  private static int pressedKeys;
  private static int repeatKeys;
  /**
   * Last new press waiting for a second press; keyTimer counts the frames since it.
   */
  private static int pendingTap;
  private static int keyTimer;
  /**
   * Current held-key mask built by keyPressed and keyReleased.
   */
  private static int rawKeys;
  /**
   * Ring of key-state snapshots, so a press and a release between two frames are both seen;
   * queueHead is written and queueTail read.
   */
  private static int[] keyQueue = new int[6];
  private static int queueHead;
  private static int queueTail;
  /**
   * Movement paths from /path: for each path, rows of five shorts and two bytes.
   */
  static short[][][] pathData;
  /**
   * Two bytes read for each path before its rows.
   */
  static byte[][] frameParams;
  /**
   * 90 pairs read from /cfValue.
   */
  static short[] cfX = new short[90];
  static short[] cfY = new short[90];
  /**
   * Table from /c of cumulative end offsets, four bytes per level chunk.
   */
  private static byte[] levelIndex;
  private static int levelCount;
  /**
   * Text table read from /s; several entries hold numbers that are parsed for stats and
   * thresholds.
   */
  public static String[] strings;
  /**
   * Pages of the current dialog text, with the lines inside a page separated by '|'.
   */
  private static String[] dialogLines;
  /**
   * Flag byte per resource entry: the high bit marks a shared entry and the low seven bits name
   * the entry it shares.
   */
  private static byte[] resourceFlags;
  private static DataInputStream resourceStream;
  private static Random random = new Random();
  private Player musicPlayer = null;
  private static String[] musicNames = { "menu_bgm", "game_start_star", "game_over", "game_title" };
  /**
   * Music volume step 0 to 4; playMusic sets the VolumeControl level to 25 times it.
   */
  private static int musicVolumeLevel = 0;
  private static Image clearImage;
  private static Image clearTextImage;
  private static Image clearCoverImage;
  /**
   * x of the game-clear text image, which is drawn inside a 164-pixel clip.
   */
  private static int clearTextX = -157;

  /**
   * Returns all 200 actors to the free list in index order (0 first, 199 last), empties the active
   * list and resets each actor. The key of actor i restarts at -i-64.
   */
  private static void resetActorList() {
    activeCount = 0;
    for (int i = 0; i < 200; ++i) {
      nextActor[i] = (short) (i + 1);
      prevActor[i] = (short) (i - 1);
      actors[i].index = -1;
      actors[i].reset();
      actorKey[i] = -i - 64;
    }
    prevActor[0] = -1;
    // The loop left this link at 200; -1 ends the free chain.
    nextActor[199] = -1;
    firstActor = -1;
    freeActor = 0;
  }

  /**
   * Takes the head of the free list, lets that actor activate and pushes it on the head of the
   * active list. slot >= 0 ties the actor to that level entry, which is refused unless force is
   * set or the entry has no live actor; slot < 0 gives the actor its negative key instead. Returns
   * null when the pool is empty, the slot is taken or activate refuses.
   */
  static Actor activateActor(int slot, boolean force) {
    short index;
    if ((index = (short) freeActor) < 0)
      return null;
    boolean canAlloc = slot < 0 || force || actorSlot[slot] < 0;
    try {
      if (!canAlloc || !actors[index].activate(index, slot))
        return null;
      if (slot >= 0) {
        actorSlot[slot] = index;
      } else {
        // slot becomes negative here, so the level-data initialisation below is skipped for these
        // actors.
        slot = actors[index].levelSlot = actorKey[index];
      }
      // Unlink from the free list before relinking, since nextActor is reused for the active list.
      if ((freeActor = nextActor[index]) >= 0)
        prevActor[freeActor] = -1;
      nextActor[index] = (short) firstActor;
      if (firstActor >= 0)
        prevActor[firstActor] = index;
      firstActor = index;
      ++activeCount;
      // Only actors that come from level entries read their setup from the level record.
      if (slot >= 0)
        actors[index].initFromLevel();
      return actors[index];
    } catch (Exception ex) {
      System.out.println("ActorActivate Exception");
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * The parameter is the actor's pool index, not a level entry. Unlinks the actor from the active
   * list and pushes it on the head of the free list. A level actor frees its entry so it can spawn
   * again, and any other actor's key drops by 64. Returns null if the actor refuses to deactivate
   * or an exception occurs.
   */
  static Actor deactivateActor(int slot) {
    try {
      if (!actors[slot].deactivate())
        return null;
      int key;
      if ((key = actors[slot].levelSlot) >= 0) {
        actorSlot[key] = -1;
      } else {
        actorKey[slot] -= 64;
      }
      // With no predecessor, the actor was the head of the active list.
      if (prevActor[slot] >= 0) {
        nextActor[prevActor[slot]] = nextActor[slot];
      } else {
        firstActor = nextActor[slot];
      }
      if (nextActor[slot] >= 0) {
        prevActor[nextActor[slot]] = prevActor[slot];
      }
      prevActor[slot] = -1;
      nextActor[slot] = (short) freeActor;
      if (freeActor >= 0) {
        prevActor[freeActor] = (short) slot;
      }
      freeActor = slot;
      --activeCount;
      return actors[slot];
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * Loads /background<stage+1>_<n>.png for n = 1..3, only into slots that are still empty; every
   * layer offset restarts at 0.
   */
  private static void loadBackground(int stage) {
    try {
      for (int i = 1; i <= 3; ++i) {
        if (bgLayers[i - 1] == null)
          bgLayers[i - 1] = Image.createImage(new StringBuffer("/background").append(stage + 1).append("_").append(i)
              .append(".png").toString());
        bgOffsets[i - 1] = 0;
      }
    } catch (Exception ex) {
      System.out.print("MapCreate Exception");
      ex.toString();
    }
  }

  /**
   * Places the camera above the player: 179 pixels above it, or 160 in state 36, never above 0.
   * Then it starts scrolling and stops any shake. Example: player posY 51200 (200 in pixels) gives
   * cameraY 21.
   */
  static void initCamera() {
    cameraSpeed = 1;
    bgSpeedX = 2;
    bgSpeedY = 3;
    // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels.
    int y = Actor.player.posY >> 8;
    if (state != 36) {
      y -= 179;
    } else {
      y -= 160;
    }
    if (y <= 0)
      y = 0;
    cameraX = 0;
    cameraY = y;
    bgX = y;
    bgY = cameraY;
    viewBounds[0] = (short) cameraX;
    viewBounds[1] = (short) cameraY;
    viewBounds[2] = (short) (cameraX + 240);
    viewBounds[3] = (short) (cameraY + 320);
    scrolling = true;
    shaking = false;
  }

  /**
   * Empties the actor pool and forgets the player and the level spawn bookkeeping; the shop (49)
   * keeps actorSlot as it is. The zeroed view rectangle stops overlap spawning until updateActors
   * sets a real one.
   */
  private static void resetScroll() {
    resetActorList();
    Actor.player = null;
    frameCount = 0;
    focusActor = -1;
    if (state != 49) {
      for (int i = 0; i < actorLimit; ++i)
        actorSlot[i] = -1;
    }
    scrollMin = -1;
    scrollMax = -1;
    shaking = false;
    viewBounds[0] = 0;
    viewBounds[1] = 0;
    viewBounds[2] = 0;
    viewBounds[3] = 0;
    System.gc();
  }

  /**
   * One simulation step. It updates every active actor, spawns level entries that come into view,
   * applies the shake and the horizontal clamps, then moves the camera and the background offsets.
   * Spawning and the camera steps are skipped in states 49, 47 and 50.
   */
  private static void updateActors() {
    for (int i = firstActor; i >= 0; i = currentActor) {
      currentActor = nextActor[i];
      actors[i].update();
    }
    if (state == 49 || state == 47 || state == 50)
      return;
    try {
      for (int i = 0; i < actorLimit; ++i) {
        int flags = actorFlags[i];
        if (actorSlot[i] < 0) {
          // Flag 0x10 counts as always in view; otherwise the entry's rectangle must overlap the
          // camera's.
          boolean inView = (flags & 0x10) != 0;
          if (!inView) {
            short[] view = viewBounds;
            short[] rect = Actor.tempRect;
            rect[0] = levelBounds[i << 2];
            rect[1] = levelBounds[(i << 2) + 1];
            rect[2] = levelBounds[(i << 2) + 2];
            rect[3] = levelBounds[(i << 2) + 3];
            // view[0] != view[2] rejects an empty view, and rect[0] != rect[2] an entry with no
            // width. Example: view 0..240 x 100..420 and rect 50..90 x 400..440 overlap, since 100
            // < 440 and 420 > 400.
            inView = view[0] != view[2] && rect[0] != rect[2] && view[0] < rect[2] && view[2] > rect[0]
                && view[1] < rect[3] && view[3] > rect[1];
          }
          // an entry outside the view, or one flagged 4/0x400, only spawns while it is the focus entry
          if (!inView || (flags & 4) != 0 || (flags & 0x400) != 0) {
            if (focusIndex != i || (flags & 0x400) != 0) {
              continue;
            }
          }
          // Spawning is not forced here, so an entry that already has a live actor is left alone.
          activateActor(i, false);
        }
      }
    } catch (Exception ex) {
      System.out.println("LevalUpdate Exception");
      ex.printStackTrace();
    }
    if (shaking) {
      // Example: shakeScreen sets 4 ticks and offset 4, so cameraX goes -4, 0, -4, 0 and shaking
      // ends on the fourth frame with cameraX back at 0.
      shaking = --shakeTicks > 0;
      shakeOffset = -shakeOffset;
      cameraX += shakeOffset;
    }
    if (scrollMin != -1 && scrollMax != -1) {
      if (cameraX <= scrollMin)
        cameraX = scrollMin;
      // Reaching the right limit puts back last frame's x rather than clamping to scrollMax - 240.
      if ((cameraX + 240) >= scrollMax)
        cameraX = lastCameraX;
      // The player is held to the same range, in fixed point.
      if ((Actor.player.posX >> 8) <= scrollMin)
        Actor.player.posX = (scrollMin << 8);
      if ((Actor.player.posX >> 8) >= scrollMax)
        Actor.player.posX = (scrollMax << 8);
    }
    lastCameraX = cameraX;
    // The view rectangle is refreshed after the spawn pass, so spawning always uses last frame's
    // camera.
    viewBounds[0] = (short) cameraX;
    viewBounds[1] = (short) cameraY;
    viewBounds[2] = (short) (cameraX + 240);
    viewBounds[3] = (short) (cameraY + 320);
    if (scrolling) {
      // Camera y grows each frame, moving the view down the level.
      cameraY += cameraSpeed;
    }
    if (scrolling) {
      bgOffsets[0]--;
      // When a layer has moved up by a full image height it wraps back to 0; drawWorld draws a
      // second copy below it so no gap shows.
      if (bgOffsets[0] < -bgLayers[0].getHeight()) {
        bgOffsets[0] = 0;
      }
      bgOffsets[1] -= 2;
      if (bgOffsets[1] < -bgLayers[1].getHeight()) {
        bgOffsets[1] = 0;
      }
      bgOffsets[2] -= 3;
      if (bgOffsets[2] < -bgLayers[2].getHeight()) {
        bgOffsets[2] = 0;
      }
    }
    bgX += bgSpeedX;
    bgY += bgSpeedY;
    ++frameCount;
  }

  /**
   * Starts a four-frame horizontal shake from cameraX 0; updateActors plays it out.
   */
  static void shakeScreen() {
    cameraX = 0;
    shakeOffset = 4;
    shaking = true;
    shakeTicks = 4;
  }

  /**
   * Draws the frame. While Actor.flashStep is 1 to 6 it shows a flat flash colour; otherwise it
   * draws the background layers and the trail. Then it draws every actor with depth >= 0 in
   * ascending depth, skipping sprite id 32. In the shop (49) only the actors are drawn.
   */
  private static void drawWorld(Graphics g) {
    if (state != 49) {
      switch (Actor.flashStep) {
        case 1:
        case 2:
          g.setColor(16775830);
          g.fillRect(0, 0, 240, 320);
          break;
        case 3:
        case 4:
          g.setColor(16764565);
          g.fillRect(0, 0, 240, 320);
          break;
        case 5:
        case 6:
          g.setColor(16570073);
          g.fillRect(0, 0, 240, 320);
          break;
        default:
          // Anchor 24 is TOP|RIGHT: layer 0 is right-aligned, and its second copy starts where the
          // first one ends.
          g.drawImage(bgLayers[0], 240, bgOffsets[0], 24);
          g.drawImage(bgLayers[0], 240, (bgOffsets[0] + bgLayers[0].getHeight()), 24);
          // Layer 2 is tiled downward from y = offset with anchor 20 (TOP|LEFT) until one tile
          // past the screen, which covers the wrap.
          for (int i = 0; (i * bgLayers[2].getHeight()) <= (320 + bgLayers[2].getHeight()); ++i) {
            g.drawImage(bgLayers[2], 0, (i * bgLayers[2].getHeight() + bgOffsets[2]), 20);
          }
          // Layer 1 is right-aligned to the left edge of layer 0.
          g.drawImage(bgLayers[1], 240 - bgLayers[0].getWidth(), bgOffsets[1], 24);
          g.drawImage(bgLayers[1], 240 - bgLayers[0].getWidth(), (bgOffsets[1] + bgLayers[1].getHeight()), 24);
          // While the player is above the trail end, that end moves up by the background speed
          // less the camera speed. With bgSpeedY 3 and cameraSpeed 1 that is 2 pixels (512 in
          // fixed point) a frame.
          if (Actor.player.posY < Actor.trailY) {
            Actor.trailY -= (bgSpeedY - cameraSpeed) << 8;
          }
          // Only the part of the trail image above the trail end, in screen coordinates, is shown.
          g.setClip(0, 0, 240, (Actor.trailY >> 8) - cameraY);
          g.drawImage(trailImage, 12, 0, 0);
          break;
      }
    }
    g.setClip(0, 0, 240, 320);
    // insertion-sort the active actors by depth into a separate linked list
    int head = -1;
    // Each actor is inserted before the first listed actor of equal or greater depth, so among
    // equal depths the one later in the active list is drawn first.
    for (int select = firstActor; select >= 0; select = nextActor[select]) {
      int depth;
      if ((depth = actors[select].depth) >= 0) {
        int i = head;
        int k;
        for (k = -1; i >= 0 && (actors[i].depth < depth); i = sortedNext[i])
          k = i;
        if (k < 0)
          head = select;
        else
          sortedNext[k] = (short) select;
        sortedNext[select] = (short) i;
      }
    }
    currentActor = head;
    while (currentActor >= 0) {
      if (actors[currentActor].spriteId != 32) {
        // Actors may change the clip, so it is reset before each one.
        screenGraphics.setClip(0, 0, 240, 320);
        actors[currentActor].draw(g);
      }
      currentActor = sortedNext[currentActor];
    }
    if (state == 49) {
      return;
    }
    if (Actor.flashStep == 0) {
      g.setColor(16710906);
      g.fillRect(0, 0, 240, 320);
    }
    // Only in play does the flash advance, one step a frame: step 0 covers the screen with one
    // colour, steps 1 to 6 show fill colours, and 7 and above the normal scene.
    if (state == 10) {
      ++Actor.flashStep;
    }
  }

  /**
   * Starts in state 46, which has no drawing case, so the canvas shows nothing until run moves it
   * to the loading state.
   */
  public GameCanvas() {
    String midletVendor;
    if ((midletVendor = RA.instance.getAppProperty("MIDlet-Vendor")) != null)
      midletVendor.indexOf("examplevendor");
    setState(46);
    setFullScreenMode(true);
  }

  /**
   * Allocates the 200-actor pool and its link arrays, then starts a thread for the first run call;
   * later calls come through callSerially.
   */
  final void startGame() {
    actors = new Actor[200];
    nextActor = new short[200];
    prevActor = new short[200];
    sortedNext = new short[200];
    actorKey = new int[200];
    for (int i = 0; i < 200; ++i)
      actors[i] = new Actor();
    loadStep = 0;
    new Thread(this).start();
  }

  static void exitApp() {
    RA.instance.destroyApp(true);
  }

  /**
   * One loop tick. Once configuration is done and the app is ready, the first tick shows the
   * canvas and enters loading state 47. Each tick asks for a repaint when 75 ms have passed or the
   * clock went backwards, then queues itself again with callSerially, so ticks run one after
   * another on the UI thread. When quitting is set, the app is destroyed instead.
   */
  public final void run() {
    if (!Config.waiting && RA.ready) {
      if (RA.startupScreen != null) {
        RA.startupScreen = null;
      }
      if (!initialized) {
        soundOn = Config.soundEnabled;
        initialized = true;
        Display.getDisplay(RA.instance).setCurrent(this);
        setState(47);
        loadLoadingImages();
      }
    }
    lastTick = System.currentTimeMillis();
    if (!quitting) {
      if (lastTick >= (lastRepaint + 75L) || lastTick < lastRepaint) {
        // On the loading screen the stamp is set 70 ms in the past, so the next repaint comes 5 ms
        // later. Example: now 1000 gives lastRepaint 930 and a repaint once the clock reaches
        // 1005.
        if (state == 9)
          lastRepaint = (System.currentTimeMillis() + 5L) - 75L;
        else
          lastRepaint = System.currentTimeMillis();
        repaint();
      }
      Display.getDisplay(RA.instance).callSerially(this);
    } else
      RA.instance.destroyApp(true);
  }

  @Override
  protected final void hideNotify() {
    // Losing the display during play pauses the game; music stops in every state.
    if (state == 10)
      setState(11);
    stopMusic();
  }

  @Override
  protected final void showNotify() {
    if (state != 7 && state != 26 && state != 50 && state != 49) {
      if (state == 10 || state == 11 || state == 53 || state == 54)
        playMusic(1, -1);
    } else {
      playMusic(0, -1);
    }
  }

  @Override
  protected final void paint(Graphics g) {
    if (state == 47) {
      // States 47 and 9 run their loader again inside the switch, so each frame moves the loader
      // two steps.
      updateStartupLoad();
    } else if (state == 9) {
      updateLoadStep();
    }
    try {
      if (screenGraphics == null)
        screenGraphics = g;
      int keys;
      if (queueHead == queueTail) {
        keys = rawKeys;
      } else {
        keys = keyQueue[queueTail];
        queueTail = (queueTail + 1) % 6;
      }
      // Keys down now that were not down last frame. Example: prevKeys 4 and keys 6 give
      // pressedKeys 2.
      pressedKeys = ~prevKeys & keys;
      prevKeys = keys;
      keyTimer++;
      if (pressedKeys != 0) {
        // The same key pressed again within 4 frames of the first press counts as a repeat for one
        // frame.
        if (pendingTap != 0 && keyTimer < 4 && pendingTap == pressedKeys) {
          repeatKeys = pressedKeys;
          pendingTap = 0;
        } else {
          keyTimer = 0;
          repeatKeys = 0;
          pendingTap = pressedKeys;
        }
      } else if (repeatKeys != 0) {
        repeatKeys = 0;
      }
      switch (state) {
        case 0:
          g.setColor(16777215);
          g.fillRect(0, 0, 240, 320);
          // Anchor 3 centres the logo; after 40 frames or any key the loading state starts.
          g.drawImage(logoImage, 120, 160, 3);
          if (stateTicks <= 40 && !anyKeyPressed())
            break;
          stateTicks = 0;
          setState(47);
          break;
        case 1:
          g.drawImage(titleImage, 0, 0, 20);
          g.drawImage(titleFrames[0], 5, (320 - titleFrames[0].getHeight()) / 2, 20);
          // The prompt overlay shows for 9 of every 12 frames.
          if (stateTicks % 12 > 2) {
            g.drawImage(titleFrames[1], 7, (320 - titleFrames[1].getHeight()) / 2, 20);
          }
          if (anyKeyPressed()) {
            setState(7);
            stopMusic();
            if (soundOn)
              playMusic(0, -1);
          }
          break;
        case 2:
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          g.drawImage(soundImage, (240 - soundImage.getWidth()) / 2, (320 - soundImage.getHeight()) / 2, 20);
          drawButtons(buttonNo, buttonYes);
          // Mask 65536 comes from code -6 or the star key, and 131072 from code -7 or the pound
          // key. The first turns sound off; the second turns it on at volume step 2.
          if (isKeyPressed(65536)) {
            soundOn = false;
            musicVolumeLevel = 0;
            setState(52);
            break;
          }
          if (isKeyPressed(131072)) {
            soundOn = true;
            musicVolumeLevel = 2;
            playMusic(2, -1);
            setState(52);
          }
          break;
        case 7:
          g.drawImage(titleImage, 0, 0, 20);
          drawDialogBox();
          // Menu items are drawn right to left, starting from x 206.
          drawMenuItems(g, mainMenuItems, 206, 210, 26);
          drawButtons(buttonNone, buttonConfirm);
          handleMenuNav(mainMenuItems.length);
          handleMenuSelect(selection);
          break;
        case 9:
          drawLoadingScreen();
          updateLoadStep();
          break;
        case 10: {
          // The 131072 key pauses the game: play music stops and menu music starts.
          if (isKeyPressed(131072)) {
            stopMusic();
            setState(11);
            playMusic(0, -1);
          }
          updateActors();
          g.setColor(0);
          g.setClip(0, 0, 240, 320);
          g.fillRect(0, 0, 240, 320);
          drawWorld(g);
          int lives = Actor.lives;
          int health = Actor.player.health;
          int score = Actor.score;
          screenGraphics.setClip(0, 0, 240, 320);
          screenGraphics.drawImage(hudImages[0], 240 - hudImages[0].getWidth(), 0, 0);
          int yi = 8;
          int i;
          // Above 3 health the bars are always shown; at 3 or less they blink, hidden every third
          // frame.
          if (health > 3) {
            for (i = 0; i < health; ++i) {
              screenGraphics.drawImage(hudImages[1], 230, yi, 0);
              yi += hudImages[1].getHeight() - 1;
            }
          } else if (stateTicks % 3 != 0) {
            for (i = 0; i < health; ++i) {
              screenGraphics.drawImage(hudImages[1], 230, yi, 0);
              yi += hudImages[1].getHeight() - 1;
            }
          }
          // The score is drawn bottom-up, ending at y 213.
          drawNumberVertical(menuImages[11], score, 231, 213, 1, 1, screenGraphics);
          // The progress marker moves 40 pixels over a stage. Example: stage 0 with cameraY 1440
          // gives y 226 + 57600 / 2880 = 246.
          screenGraphics.drawImage(hudImages[2], 234, (226 + ((cameraY * 40) / scrollDivisors[stage])), 0);
          yi = 4;
          for (i = 0; i < lives; ++i) {
            screenGraphics.drawImage(hudImages[3], 210, yi, 0);
            yi += hudImages[3].getHeight() + 1;
          }
          break;
        }
        case 11:
          drawWorld(g);
          drawDialogBox();
          drawMenuItems(g, pauseMenuItems, 206, 210, 26);
          drawButtons(buttonBack, buttonConfirm);
          handleMenuNav(pauseMenuItems.length);
          handleMenuSelect(selection);
          break;
        case 32: {
          drawWorld(g);
          // Transform 3 is a 180-degree turn, so the left half is the same image rotated, meeting
          // the right half at x 120.
          screenGraphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3,
              (120 - menuImages[0].getWidth()), ((320 - menuImages[0].getHeight()) / 2), 20);
          screenGraphics.drawImage(menuImages[0], 120, ((320 - menuImages[0].getHeight()) / 2), 20);
          clearPanel();
          // Each row of the result panel is the label height plus 10 pixels.
          int height = menuImages[20].getHeight() + 10;
          panelGraphics.drawImage(menuImages[20], 1, 1, 0);
          drawNumberHorizontal(menuImages[14], Actor.score, (panelImage.getWidth() - 30), 1, 1, 1, panelGraphics);
          int startY = height + 1;
          panelGraphics.drawImage(menuImages[16], 1, startY, 0);
          drawNumberHorizontal(menuImages[14], highScores[stage], (panelImage.getWidth() - 30), startY, 1, 1,
              panelGraphics);
          startY += height;
          panelGraphics.drawImage(menuImages[17], 1, startY, 0);
          drawNumberHorizontal(menuImages[14], Actor.killCount, (panelImage.getWidth() - 30), startY, 1, 1,
              panelGraphics);
          startY += height;
          panelGraphics.drawImage(menuImages[18], 1, startY, 0);
          int rate;
          // Kill rate in percent against the target count in strings[76 + stage], capped at 99.
          if ((rate = (Actor.killCount * 100) / Integer.parseInt(strings[76 + stage])) >= 99)
            rate = 99;
          drawNumberHorizontal(menuImages[14], rate, (panelImage.getWidth() - menuImages[19].getWidth() - 2 - 30),
              startY, 1, 1, panelGraphics);
          panelGraphics.drawImage(menuImages[19], (panelImage.getWidth() - menuImages[19].getWidth() - 30), startY, 0);
          startY += height;
          // Stars start at 5. They lose 1 to 4 for a lower kill rate and 1 to 4 for health below
          // strings[stage]. Example: rate 80 and health 5 below the reference give 5 - 2 - 2 = 1
          // star.
          int num = 5;
          int d = Actor.player.health - Integer.parseInt(strings[stage]);
          if (rate >= 85 && rate <= 94) {
            --num;
          } else if (rate >= 75 && rate <= 84) {
            num -= 2;
          } else if (rate >= 65 && rate <= 74) {
            num -= 3;
          } else if (rate <= 64) {
            num -= 4;
          }
          if (d <= -1 && d >= -3) {
            --num;
          } else if (d <= -4 && d >= -6) {
            num -= 2;
          } else if (d <= -7 && d >= -9) {
            num -= 3;
          } else if (d < -9) {
            num -= 4;
          }
          panelGraphics.drawImage(menuImages[22], 10, startY, 0);
          if (num > 0) {
            // Only a better star count replaces the stage's saved best.
            if (num > saveState[4 + stage])
              saveState[4 + stage] = (byte) num;
            for (int i = 0; i < num; ++i) {
              panelGraphics.drawImage(menuImages[15], 40 + (i << 3), startY, 0);
            }
          }
          // Transform 5 turns the panel a quarter turn, so its 150x120 image shows 120 wide and
          // 150 tall.
          screenGraphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 58,
              ((320 - panelImage.getHeight()) / 2), 20);
          drawButtons(buttonNone, buttonConfirm);
          // 1180160 is the confirm mask: fire (1048576), the right soft key (131072) and 5 (512).
          // After the last of the six stages the game-clear screen (40) is shown and no records are
          // saved.
          if (isKeyPressed(1180160)) {
            // stage is advanced before saveRecords, which files the score under stage - 1.
            if (++stage >= 6) {
              layoutDialogText(strings[104]);
              setState(40);
              break;
            }
            // Saving comes first, and the shop must be set up before startNewGame, which needs the
            // shop's text image.
            saveRecords();
            setState(49);
            startNewGame();
            stopMusic();
            if (soundOn)
              playMusic(0, -1);
          }
          break;
        }
        case 37:
          updateActors();
          drawWorld(g);
          screenGraphics.setColor(0);
          // The black bars grow 20 pixels a frame; after 16 frames they fill the height and the
          // game-over screen starts.
          if ((selection += 20) >= 320) {
            setState(53);
            slideTimer = 0;
            selection = 320;
          }
          screenGraphics.fillRect(100, 0, 60, selection);
          screenGraphics.setClip(0, 0, 240, 320);
          screenGraphics.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(),
              upgradeImages[17].getHeight(), 3, 160, (selection - 320), 20);
          screenGraphics.drawImage(upgradeImages[17], 100, (selection - 320), 0);
          break;
        case 40:
          drawWorld(g);
          g.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3,
              (120 - menuImages[0].getWidth()), ((320 - menuImages[0].getHeight()) / 2), 20);
          g.drawImage(menuImages[0], 120, ((320 - menuImages[0].getHeight()) / 2), 20);
          g.drawImage(clearImage, (240 - clearImage.getWidth()) / 2, 81, 20);
          g.setClip(33, 117, 164, 120);
          g.drawImage(clearTextImage, clearTextX, 117, 20);
          g.setClip(0, 0, 240, 320);
          g.drawImage(clearCoverImage, (120 - menuImages[0].getWidth()), ((320 + menuImages[0].getHeight()) / 2), 36);
          drawButtons(buttonNone, buttonConfirm);
          if (isKeyPressed(1180160)) {
            // Confirm on the game-clear screen resets the game and returns to the main menu.
            resetGameState(true);
            unloadPlayImages();
            setState(7);
            playMusic(0, -1);
          }
          break;
        case 47:
          updateStartupLoad();
          drawLoadingScreen();
          break;
        case 49: {
          g.drawImage(titleImage, 0, 0, 20);
          g.drawImage(upgradeImages[0], 120, 160, 0);
          g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 2,
              120 - upgradeImages[0].getWidth(), 160, 0);
          g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 3,
              120 - upgradeImages[0].getWidth(), (160 - upgradeImages[0].getHeight()), 0);
          g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 1, 120,
              (160 - upgradeImages[0].getHeight()), 0);
          g.drawImage(upgradeImages[1], 240 - upgradeImages[1].getWidth(), (160 - upgradeImages[1].getHeight() / 2), 0);
          g.drawRegion(upgradeImages[1], 0, 0, upgradeImages[1].getWidth(), upgradeImages[1].getHeight(), 2,
              (240 - (upgradeImages[1].getWidth() << 1)), (160 - upgradeImages[1].getHeight() / 2), 0);
          // The levels are lowered by one while actors update and draw, and raised again
          // afterwards, so the preview runs one level below the numbers shown.
          int k;
          for (k = 0; k < Actor.upgradeLevels.length; ++k)
            Actor.upgradeLevels[k]--;
          updateActors();
          drawWorld(g);
          for (k = 0; k < Actor.upgradeLevels.length; ++k)
            Actor.upgradeLevels[k]++;
          g.drawImage(upgradeImages[2], (240 - upgradeImages[2].getWidth() - (upgradeImages[1].getWidth() << 1)) + 5,
              (160 - upgradeImages[2].getHeight() / 2), 0);
          g.drawImage(upgradeImages[3], 20, 160 - upgradeImages[3].getHeight(), 0);
          g.drawRegion(upgradeImages[3], 0, 0, upgradeImages[3].getWidth(), upgradeImages[3].getHeight(), 1, 20, 160,
              0);
          for (k = 0; k < Actor.upgradeLevels.length; ++k) {
            // The selected button uses the highlight image; only the selected button reacts to
            // keys.
            if (k == selection)
              g.drawImage(upgradeImages[19], upgradeButtonPos[selection][0], upgradeButtonPos[selection][1], 0);
            else
              g.drawImage(upgradeImages[4], upgradeButtonPos[k][0], upgradeButtonPos[k][1], 0);
            for (int j = 0; j < upgradeButtonOffsets.length; ++j) {
              switch (j) {
                case 0:
                  // Mask 4 lowers the selected upgrade and gives a point back, unless the upgrade
                  // was already at 0. Upgrade 2 rebuilds the wingmen at the new level, and upgrade
                  // 4 falling to 0 removes the satellite.
                  if (isKeyPressed(4) && k == selection) {
                    Actor.upgradeLevels[selection]--;
                    if (Actor.upgradeLevels[selection] < 0)
                      Actor.upgradeLevels[selection] = 0;
                    else {
                      ++Actor.upgradePoints;
                      if (selection == 2) {
                        if (Actor.wingmen != null) {
                          for (int i = 0; i < Actor.wingmen.length; ++i) {
                            deactivateActor(Actor.wingmen[i].index);
                          }
                        }
                        // createWingmen runs with the level one lower, matching the shop's preview
                        // offset.
                        Actor.upgradeLevels[selection]--;
                        Actor.wingmen = Actor.createWingmen();
                        Actor.upgradeLevels[selection]++;
                      } else if (selection == 4 && Actor.upgradeLevels[selection] == 0 && Actor.satellite != null) {
                        deactivateActor(Actor.satellite.index);
                        Actor.satellite = null;
                      }
                    }
                    g.drawImage(upgradeImages[9], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                        upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                    break;
                  }
                  g.drawImage(upgradeImages[8], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                  break;
                case 1:
                  g.drawImage(upgradeImages[k + 10], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                  break;
                case 2:
                  // Mask 8 raises the selected upgrade, up to 3, while points remain, and spends a
                  // point. Upgrade 2 rebuilds the wingmen, and upgrade 4 spawns the satellite if
                  // none exists.
                  if (isKeyPressed(8) && k == selection) {
                    if (Actor.upgradePoints > 0) {
                      ++Actor.upgradeLevels[selection];
                      if (Actor.upgradeLevels[selection] > 3)
                        Actor.upgradeLevels[selection] = 3;
                      else {
                        --Actor.upgradePoints;
                        if (selection == 2) {
                          if (Actor.wingmen != null) {
                            for (int i = 0; i < Actor.wingmen.length; ++i) {
                              deactivateActor(Actor.wingmen[i].index);
                            }
                          }
                          Actor.upgradeLevels[selection]--;
                          Actor.wingmen = Actor.createWingmen();
                          Actor.upgradeLevels[selection]++;
                        } else if (selection == 4 && Actor.satellite == null) {
                          // Spawned with type 27 at (145, 183) in pixels.
                          Actor.satellite = Actor.spawn(27, 0, 37120, 46848, false);
                        }
                      }
                    }
                    g.drawImage(upgradeImages[7], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                        upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                    break;
                  }
                  g.drawImage(upgradeImages[6], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                  break;
                case 3:
                  // Level digits are drawn downward from the button's number position.
                  drawNumberVertical(upgradeImages[15], Actor.upgradeLevels[k],
                      upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 1, 0, screenGraphics);
                  break;
                default:
                  break;
              }
            }
          }
          g.drawImage(upgradeImages[5], upgradeButtonPos[selection][0], upgradeButtonPos[selection][1], 0);
          textGraphics.setColor(0);
          textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
          textGraphics.setColor(52326);
          textGraphics.setFont(Font.getFont(64, 3, 0));
          textGraphics.drawString(scrollText, scrollX, scrollBaseY, 0);
          // The text scrolls 3 pixels a frame and restarts at the right once it has fully left the
          // strip.
          if ((scrollX -= 3) < scrollLimit - scrollTextWidth) {
            scrollX = scrollStartX;
          }
          // The strip is turned a quarter turn, so the text runs vertically.
          screenGraphics.drawRegion(textImage, 0, 0, textImage.getWidth(), textImage.getHeight(), 5, 20, 46, 20);
          g.drawImage(upgradeImages[16], 124, 124, 0);
          drawNumberVertical(upgradeImages[15], Actor.upgradePoints, 122, 196, 1, 1, screenGraphics);
          drawButtons(buttonMenu, buttonConfirm);
          // Confirm with unspent points shows strings[95] on screen 50 and returns to the shop
          // afterwards. With no points left it lowers every level by one and goes to the loading
          // screen.
          if (isKeyPressed(1180160)) {
            if (Actor.upgradePoints != 0) {
              clearPanel();
              layoutDialogText(strings[95]);
              setState(50);
              startAfterText = false;
              break;
            }
            for (k = 0; k < Actor.upgradeLevels.length; ++k)
              --Actor.upgradeLevels[k];
            stopMusic();
            Actor.pickupFlags = new boolean[4];
            setState(9);
            break;
          }
          if (isKeyPressed(65536)) {
            setState(7);
            break;
          }
          // Masks 1 and 2 move the selection, stopping at the ends, and load that upgrade's scroll
          // text from strings[90 + selection].
          if (isKeyPressed(1)) {
            if (--selection < 0) {
              selection = 0;
              break;
            }
            setScrollText(strings[90 + selection], textImage.getWidth(), 0, 2);
            break;
          }
          if (isKeyPressed(2)) {
            if (++selection >= Actor.upgradeLevels.length) {
              selection = Actor.upgradeLevels.length - 1;
              break;
            }
            setScrollText(strings[90 + selection], textImage.getWidth(), 0, 2);
          }
          break;
        }
        // The shop drawn without input or actor updates, with the dialog page on top. Confirm goes
        // back to the shop and, when startAfterText is set, starts a new game.
        case 50: {
          g.drawImage(titleImage, 0, 0, 20);
          g.drawImage(upgradeImages[0], 120, 160, 0);
          g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 2,
              120 - upgradeImages[0].getWidth(), 160, 0);
          g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 3,
              120 - upgradeImages[0].getWidth(), (160 - upgradeImages[0].getHeight()), 0);
          g.drawRegion(upgradeImages[0], 0, 0, upgradeImages[0].getWidth(), upgradeImages[0].getHeight(), 1, 120,
              (160 - upgradeImages[0].getHeight()), 0);
          g.drawImage(upgradeImages[1], 240 - upgradeImages[1].getWidth(), (160 - upgradeImages[1].getHeight() / 2), 0);
          g.drawRegion(upgradeImages[1], 0, 0, upgradeImages[1].getWidth(), upgradeImages[1].getHeight(), 2,
              (240 - (upgradeImages[1].getWidth() << 1)), (160 - upgradeImages[1].getHeight() / 2), 0);
          g.drawImage(upgradeImages[2], (240 - upgradeImages[2].getWidth() - (upgradeImages[1].getWidth() << 1)) + 5,
              (160 - upgradeImages[2].getHeight() / 2), 0);
          g.drawImage(upgradeImages[3], 20, 160 - upgradeImages[3].getHeight(), 0);
          g.drawRegion(upgradeImages[3], 0, 0, upgradeImages[3].getWidth(), upgradeImages[3].getHeight(), 1, 20, 160,
              0);
          for (int k = 0; k < Actor.upgradeLevels.length; ++k) {
            g.drawImage(upgradeImages[4], upgradeButtonPos[k][0], upgradeButtonPos[k][1], 0);
            for (int j = 0; j < upgradeButtonOffsets.length; ++j) {
              switch (j) {
                case 0:
                  g.drawImage(upgradeImages[8], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                  break;
                case 1:
                  g.drawImage(upgradeImages[k + 10], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                  break;
                case 2:
                  g.drawImage(upgradeImages[6], upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 0);
                  break;
                case 3:
                  drawNumberVertical(upgradeImages[15], Actor.upgradeLevels[k],
                      upgradeButtonPos[k][0] + upgradeButtonOffsets[j][0],
                      upgradeButtonPos[k][1] + upgradeButtonOffsets[j][1], 1, 0, screenGraphics);
                  break;
                default:
                  break;
              }
            }
          }
          g.drawImage(upgradeImages[5], upgradeButtonPos[selection][0], upgradeButtonPos[selection][1], 0);
          g.drawImage(upgradeImages[16], 124, 124, 0);
          drawNumberVertical(upgradeImages[15], Actor.upgradePoints, 122, 196, 1, 1, screenGraphics);
          screenGraphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3,
              (120 - menuImages[0].getWidth()), ((320 - menuImages[0].getHeight()) / 2), 20);
          screenGraphics.drawImage(menuImages[0], 120, ((320 - menuImages[0].getHeight()) / 2), 20);
          int textColor = 52326;
          useSystemFont = true;
          drawText(dialogLines[selectedTextIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
          useSystemFont = false;
          screenGraphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 58,
              ((320 - panelImage.getHeight()) / 2 - 6), 20);
          drawButtons(buttonNone, buttonConfirm);
          if (isKeyPressed(1180160)) {
            setState(49);
            if (startAfterText)
              startNewGame();
          }
          break;
        }
        case 52:
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 240, 320);
          g.drawImage(titleImage, titleSlideX, 0, 20);
          if (titleSlideDone) {
            // The bounce positions are applied one per frame; then the title screen takes over.
            titleSlideX = titleBounceSteps[titleBounceIndex];
            if (++titleBounceIndex >= titleBounceSteps.length) {
              setState(1);
            }
            break;
          }
          // Slide-in of the title image: the step grows by 3 each frame up to 30. Once past the
          // left edge it plays the short bounce in titleBounceSteps, then goes to the title (state 1).
          if ((titleSlideX -= titleSlideSpeed) <= 0) {
            titleSlideDone = true;
          }
          // Example: x goes 225, 207, 186, 162, 135, 105, 75, 45, 15, -15, so the slide ends after
          // ten frames.
          if ((titleSlideSpeed += titleSlideAccel) >= titleSlideMaxSpeed) {
            titleSlideSpeed = titleSlideMaxSpeed;
          }
          break;
        case 53:
          updateActors();
          drawWorld(g);
          drawSlide();
          drawButtons(buttonRetry, buttonMenu);
          // After 320 frames the animated game-over screen gives way to the static one (54), which
          // stops updating actors.
          if (++slideTimer >= 320) {
            setState(54);
            selection = 320;
          }
          // Retry: stage 0 restarts with power 0, 1 life and no bonus, while later stages reload
          // the saved values; then the level loads again.
          if (isKeyPressed(65536)) {
            stopMusic();
            if (stage != 0)
              loadRecords();
            else {
              Actor.powerLevel = 0;
              Actor.lives = 1;
              Actor.bonusLevel = 0;
            }
            setState(9);
          }
          // The 131072 key returns to the main menu.
          if (isKeyPressed(131072)) {
            resetGameState(true);
            unloadPlayImages();
            setState(7);
            stopMusic();
            if (soundOn)
              playMusic(0, -1);
          }
          break;
        case 54:
          drawWorld(g);
          drawSlide();
          drawButtons(buttonRetry, buttonMenu);
          if (isKeyPressed(65536)) {
            stopMusic();
            if (stage != 0)
              loadRecords();
            else {
              Actor.powerLevel = 0;
              Actor.lives = 1;
              Actor.bonusLevel = 0;
            }
            setState(9);
          }
          if (isKeyPressed(131072)) {
            resetGameState(true);
            unloadPlayImages();
            setState(7);
            stopMusic();
            if (soundOn)
              playMusic(0, -1);
          }
          break;
        case 55:
          // The first screen asks for confirmation. 65536 or fire go back to the previous screen
          // with the exit item selected; 131072 moves on to the second screen.
          if (!exitConfirmed) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            g.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
            g.drawString("\u5426", 10, 310, 36);
            g.drawString("\u662f", 230, 310, 40);
            if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
              if (isKeyPressed(131072)) {
                exitConfirmed = true;
              }
              break;
            }
            // state is set directly, so setState's loading and counter resets do not run. 6 and 2
            // are the exit positions of the main and pause menus.
            if ((state = previousState) == 7) {
              selection = 6;
              break;
            }
            selection = 2;
            break;
          }
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          g.setColor(16777215);
          g.drawImage(lastLogo, 0, 0, 0);
          for (int i = 0; i < exitText.length; ++i)
            g.drawString(exitText[i], 120, (110 + (i * 20)), 17);
          g.drawString("\u8fdb\u5165", 10, 310, 36);
          g.drawString("\u9000\u51fa", 230, 310, 40);
          // On the second screen each of these keys destroys the app; 65536 and fire also start a
          // link thread.
          if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
            if (isKeyPressed(131072)) {
              RA.instance.destroyApp(true);
            }
            break;
          }
          RA.instance.destroyApp(true);
          new ExitLinkThread(this).start();
          break;
        case 62:
          // Purchase screen: 65536 passes key 16 to Purchase and 131072 quits. Either accepted
          // result code marks the game paid and moves to state 63.
          Purchase.draw(g);
          if (isKeyPressed(65536)) {
            Purchase.handleKey(16);
          } else if (isKeyPressed(131072)) {
            RA.instance.destroyApp(true);
          }
          if (!Purchase.resultCode.equals("1301") && !Purchase.resultCode.equals("1300")) {
            break;
          }
          paid = true;
          setState(63);
          break;
        case 63:
          // After a purchase, 65536 advances the stage, saves and opens the shop, as a cleared
          // stage does.
          if (isKeyPressed(65536)) {
            ++stage;
            saveRecords();
            setState(49);
            startNewGame();
            stopMusic();
            if (soundOn)
              playMusic(0, -1);
            break;
          }
          if (isKeyPressed(131072)) {
            RA.instance.destroyApp(true);
          }
          break;
        default:
          break;
      }
      if (state != 11)
        ++stateTicks;
      ++totalTicks;
    } catch (Exception ex) {
      System.out.println("Paint Exception");
      ex.printStackTrace();
    }
    // Soft-key bits are cleared here, so holding a soft key does not keep it down.
    if (isKeyPressed(65536)) {
      keyReleased(-6);
      return;
    }
    if (isKeyPressed(131072)) {
      keyReleased(-7);
    }
  }

  /**
   * Switches screens. It records the previous state and picks the default selection: 1 on a main
   * menu with no save, because item 0 is hidden there. Then it loads or frees the resources of the
   * new state and resets the tick and load counters. Load failures are logged, and the switch
   * still happens.
   */
  static void setState(int newState) {
    previousState = state;
    state = newState;
    if (newState == 7 && saveState[0] <= 0) {
      selection = 1;
    } else
      selection = 0;
    try {
      switch (state) {
        case 0:
          try {
            if (logoImage == null)
              logoImage = Image.createImage("/logo.png");
          } catch (IOException ex) {
            System.out.println("LoadLogoRes Exception");
            ex.printStackTrace();
          }
          break;
        case 1:
          unloadLoadingImages();
          break;
        case 2:
          try {
            soundImage = Image.createImage("/sound.png");
          } catch (Exception ex) {
            System.out.println("loadSoundImage Exception");
            ex.printStackTrace();
          }
          break;
        case 7:
          // Entering the main menu frees all game, shop and clear-screen images and sprites,
          // reloads the menu art and the records, and builds the first dialog.
          clearImage = null;
          clearTextImage = null;
          clearCoverImage = null;
          resetGameState(true);
          unloadPlayImages();
          unloadShopImages();
          for (int i = 0; i < titleFrames.length; ++i)
            titleFrames[i] = null;
          titleImage = null;
          clearSprites();
          loadMenuImages();
          setupDialog();
          Actor.score = 0;
          loadRecords();
          if (titleImage == null)
            titleImage = Image.createImage("/title.png");
          break;
        case 9:
          // a retry after game over comes here from play, which unloaded the loading bar
          loadLoadingImages();
          break;
        case 10:
          unloadShopImages();
          unloadLoadingImages();
          break;
        case 11:
          setupDialog();
          break;
        case 32:
          clearSprites();
          loadMenuImages();
          ensurePanel();
          break;
        case 37:
          clearSprites();
          // Game over always reloads its failure image; the other art is loaded only if missing.
          failImage = Image.createImage("/shibaizi.png");
          if (menuImages[0] == null)
            menuImages[0] = Image.createImage("/menu_0.png");
          if (menuImages[6] == null)
            menuImages[6] = Image.createImage("/menu_6.png");
          if (upgradeImages[17] == null)
            upgradeImages[17] = Image.createImage("/up_17.png");
          break;
        case 40:
          // stage is set back to 0 before Actor.prepareLevel and finishLevel run.
          stage = 0;
          Actor.prepareLevel();
          Actor.finishLevel();
          loadMenuImages();
          clearImage = Image.createImage("/gameclear_0.png");
          clearTextImage = Image.createImage("/gameclear_1.png");
          clearCoverImage = Image.createImage("/cover.png");
          break;
        case 47:
          logoImage = null;
          System.gc();
          loadLoadingImages();
          loadRecords();
          if (optionsImage == null) {
            optionsImage = Image.createImage("/options.png");
          }
          break;
        case 49:
          // The shop loads its own sprites (0, 25, 26, 27, 31) with force; resetGameState keeps
          // exactly these.
          unloadPlayImages();
          if (textImage == null) {
            textGraphics = (textImage = Image.createImage(230, 28)).getGraphics();
          }
          if (titleImage == null)
            titleImage = Image.createImage("/title.png");
          if (menuImages[6] == null)
            menuImages[6] = Image.createImage("/menu_6.png");
          loadActorSprite(0, true);
          loadActorSprite(25, true);
          loadActorSprite(26, true);
          loadActorSprite(27, true);
          try {
            for (int i = 0; i < upgradeImages.length; ++i)
              if (upgradeImages[i] == null)
                upgradeImages[i] = Image.createImage(new StringBuffer("/up_").append(i).append(".png").toString());
            loadActorSprite(31, true);
            // Resource 31 is pointed at the shop sprite just loaded; unloadShopImages clears both.
            resourceTable[31].sprite = sprites[31];
          } catch (Exception ex) {
            System.out.println("loadUpgradeRes Exception");
            ex.printStackTrace();
          }
          loadLoadingImages();
          break;
        case 50:
          ensurePanel();
          if (menuImages[0] == null)
            menuImages[0] = Image.createImage("/menu_0.png");
          break;
        default:
          break;
      }
    } catch (Exception ex) {
      System.out.println("resManager Exception");
      ex.printStackTrace();
    }
    System.gc();
    if (newState == 7)
      Actor.score = 0;
    else if (newState == 49) {
      // Entering the shop frees the satellite and wingmen actors; the upgrade keys create them
      // again.
      if (Actor.satellite != null) {
        deactivateActor(Actor.satellite.index);
        Actor.satellite = null;
      }
      if (Actor.wingmen != null) {
        for (int i = 0; i < Actor.wingmen.length; ++i)
          deactivateActor(Actor.wingmen[i].index);
        Actor.wingmen = null;
      }
    }
    stateTicks = 0;
    totalTicks = 0;
    loadStep = 0;
    selectedTextIndex = 0;
  }

  /**
   * Game-over overlay: black side bars, and the failure image sliding down 20 pixels a frame with
   * selection until selection reaches 320.
   */
  private static void drawSlide() {
    screenGraphics.setColor(0);
    if ((selection += 20) >= 320)
      selection = 320;
    screenGraphics.fillRect(100, 0, 60, 320);
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.drawRegion(upgradeImages[17], 0, 0, upgradeImages[17].getWidth(), upgradeImages[17].getHeight(), 3,
        160, 0, 20);
    screenGraphics.drawImage(upgradeImages[17], 100, 0, 0);
    // Example: image height 60 and selection 120 give y = 120 - 320 + 130 = -70; at 320 the image
    // sits at 130, centred.
    screenGraphics.drawImage(failImage, 115, (selection - 320 + (320 - failImage.getHeight()) / 2), 0);
  }

  /**
   * Draws the decimal digits of num from a strip of ten equal frames stacked vertically, clipping
   * to one frame and shifting the image up by digit times frame height. Align 0 draws downward
   * from y; align 1 ends at y and draws from the last digit upward. Gaps are 1 pixel, and the clip
   * is left at full screen.
   */
  private static void drawNumberVertical(Image img, int num, int x, int y, int spacing, int align, Graphics g) {
    int frameHeight = img.getHeight() / 10;
    int frameWidth = img.getWidth();
    String str = Integer.toString(num);
    int i;
    int num2;
    if (align == 0) {
      for (i = 0; i < str.length(); ++i) {
        num2 = str.charAt(i) - 48;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x, y + (-num2 * frameHeight), 0);
        y += frameHeight + 1;
      }
    } else if (align == 1) {
      // Example: frame height 8, num 205 and y 213 put 5 at 205, 0 at 196 and 2 at 187.
      for (i = str.length() - 1; i >= 0; --i) {
        y -= frameHeight;
        num2 = str.charAt(i) - 48;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x, y + (-num2 * frameHeight), 0);
        --y;
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Horizontal version: ten digit frames side by side, and align 1 right-aligns the number to end
   * at x.
   */
  private static void drawNumberHorizontal(Image img, int num, int x, int y, int spacing, int align, Graphics g) {
    int frameWidth = img.getWidth() / 10;
    int frameHeight = img.getHeight();
    String str = Integer.toString(num);
    int i;
    int num2;
    if (align == 0) {
      for (i = 0; i < str.length(); ++i) {
        num2 = str.charAt(i) - 48;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x + (-num2 * frameWidth), y, 0);
        x += frameWidth + 1;
      }
    } else if (align == 1) {
      // Example: frame width 7, num 42 and x 100 put 2 at 93 and 4 at 85.
      for (i = str.length() - 1; i >= 0; --i) {
        x -= frameWidth;
        num2 = str.charAt(i) - 48;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x + (-num2 * frameWidth), y, 0);
        --x;
      }
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Loads loading_0 and loading_1 if missing; a failed load skips the rest silently.
   */
  private static void loadLoadingImages() {
    try {
      for (int i = 0; i < loadingImages.length; ++i) {
        if (loadingImages[i] == null) {
          loadingImages[i] = Image.createImage(new StringBuffer("/loading_").append(i).append(".png").toString());
        }
      }
    } catch (IOException ex) {
    }
  }

  private static void unloadLoadingImages() {
    for (int i = 0; i < loadingImages.length; ++i) {
      loadingImages[i] = null;
    }
  }

  /**
   * Loads any missing menu_N and menuItemN images, then makes sure the text panel exists; the
   * first failure stops the rest and is logged.
   */
  private static void loadMenuImages() {
    int i;
    try {
      for (i = 0; i < menuImages.length; ++i) {
        if (menuImages[i] == null) {
          menuImages[i] = Image.createImage(new StringBuffer("/menu_").append(i).append(".png").toString());
        }
      }
      for (i = 0; i < menuItemImages.length; ++i) {
        if (menuItemImages[i] == null) {
          menuItemImages[i] = Image.createImage(new StringBuffer("/menuItem").append(i + 1).append(".png").toString());
        }
      }
      ensurePanel();
    } catch (Exception ex) {
      System.out.println("LoadFontRes Exception");
      ex.printStackTrace();
    }
  }

  /**
   * Prepares the shop's scrolling text to start at startX. The width is measured in the medium
   * bold italic proportional font that the shop draws with each frame.
   */
  private static void setScrollText(String text, int startX, int startY, int speed) {
    scrollStartX = startX;
    scrollLimit = 0;
    scrollBaseY = 2;
    scrollText = text;
    textGraphics.setFont(Font.getFont(64, 3, 8));
    scrollTextWidth = Font.getFont(64, 3, 0).stringWidth(text);
    scrollX = startX;
  }

  /**
   * Frees the shop images, the title, the text strip and sprite 31 together with its resource
   * link; setState(49) reloads them.
   */
  private static void unloadShopImages() {
    for (int i = 0; i < upgradeImages.length; ++i) {
      if (upgradeImages[i] != null)
        upgradeImages[i] = null;
    }
    titleImage = null;
    textImage = null;
    sprites[31] = null;
    resourceTable[31].sprite = null;
    System.gc();
  }

  /**
   * Frees the HUD, failure and trail images that play uses.
   */
  private static void unloadPlayImages() {
    for (int i = 0; i < hudImages.length; ++i) {
      if (hudImages != null)
        hudImages[i] = null;
    }
    failImage = null;
    trailImage = null;
    System.gc();
  }

  /**
   * Startup loader, one step per call. Step 0 loads the menu art and the title prompt frames;
   * steps up to 40 only count. At 40 it reads strings, values, paths and the resource table and
   * jumps to 50. It then counts to 100, initialises Purchase, starts or silences music according
   * to the saved setting, and starts the title slide.
   */
  private void updateStartupLoad() {
    if (loadStep == 0) {
      loadMenuImages();
      try {
        for (int i = 0; i < titleFrames.length; ++i) {
          titleFrames[i] = Image.createImage(new StringBuffer("/anykey").append(i).append(".png").toString());
        }
      } catch (IOException ex) {
        System.out.println("loadTitleImage Exception");
        ex.printStackTrace();
      }
      ++loadStep;
      return;
    }
    if (loadStep < 40) {
      ++loadStep;
      return;
    }
    if (loadStep < 50) {
      readStrings();
      loadCfValues();
      loadPaths();
      try {
        // Resource table file: an unsigned short count, then a flag byte and a long stage mask per
        // entry, then each entry's data.
        resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
        resourceFlags = new byte[resourceCount = resourceStream.readUnsignedShort()];
        Resource.stageMasks = new long[resourceCount];
        for (int i = 0; i < resourceCount; ++i) {
          resourceFlags[i] = resourceStream.readByte();
          Resource.stageMasks[i] = resourceStream.readLong();
        }
        resourceTable = new Resource[resourceCount];
        Resource.sizes = new int[resourceCount];
        for (int i = 0; i < resourceCount; ++i) {
          // a set high bit marks an entry that shares the resource of an earlier entry
          if ((resourceFlags[i] & 0x80) != 0) {
            resourceTable[i] = resourceTable[resourceFlags[i] & 0x7f];
            Resource.sizes[i] = resourceStream.readInt();
          } else {
            // Two bytes before each separate resource are skipped.
            resourceStream.readUnsignedShort();
            Resource res = new Resource();
            resourceTable[i] = res;
            res.read(resourceStream);
            Resource.sizes[i] = res.size;
          }
        }
        resourceStream.close();
        resourceStream = null;
        if (titleImage == null)
          titleImage = Image.createImage("/title.png");
      } catch (Exception ex) {
        System.out.println("loadRes Exception");
        ex.printStackTrace();
      }
      loadStep = 50;
      return;
    }
    if (loadStep < 100) {
      ++loadStep;
      return;
    }
    if (loadStep >= 100) {
      Purchase.init();
      // Without a purchase the game restarts at stage 0.
      if (!Purchase.purchased) {
        stage = 0;
      }
      if (Config.soundEnabled) {
        soundOn = true;
        musicVolumeLevel = 2;
        stopMusic();
        playMusic(2, -1);
      } else {
        stopMusic();
        soundOn = false;
        musicVolumeLevel = 0;
      }
      setState(52);
    }
  }

  /**
   * Draws each item as a background button, with the highlight over the selected one, and a label
   * cut from a nine-frame strip. Items run right to left, 26 pixels apart, at y 210. On a main
   * menu with no save, item 0 is skipped and the row moves 12 pixels left.
   */
  private static void drawMenuItems(Graphics g, byte[] items, int x, int y, int spacing) {
    int frameWidth = menuItemImages[0].getWidth() / 9;
    int startIndex = 0;
    int frameIndex;
    if (saveState[0] <= 0 && state == 7) {
      startIndex = 1;
      x -= 12;
    }
    for (int i = startIndex; i < items.length; ++i) {
      g.drawImage(menuImages[3], (x - menuImages[3].getWidth()), 210, 0);
      if (selection == i) {
        g.drawImage(menuImages[4], (x - menuImages[4].getWidth()), 210, 0);
        frameIndex = 1;
      } else
        frameIndex = 0;
      // Frames are taken from the right end of the strip. Example: a strip 450 wide gives frames
      // 50 wide, and item 2 starts at 450 - 150 = 300.
      int fx = menuItemImages[frameIndex].getWidth() - (items[i] + 1) * frameWidth;
      g.drawRegion(menuItemImages[frameIndex], fx, 0, frameWidth, menuItemImages[frameIndex].getHeight(), 0,
          (x - menuImages[3].getWidth() + 4),
          (210 + menuImages[3].getHeight() / 2 - menuItemImages[frameIndex].getHeight() / 2), 0);
      x -= 26;
    }
  }

  /**
   * Creates the 150x120 panel once and clears it.
   */
  private static void ensurePanel() {
    if (panelImage == null) {
      panelImage = Image.createImage(150, 120);
      panelGraphics = panelImage.getGraphics();
      clearPanel();
    }
  }

  /**
   * Fills the panel black; the rectangle is larger than the panel and is clipped to it.
   */
  private static void clearPanel() {
    panelGraphics.setColor(0);
    panelGraphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Restarts the dialog slide from the bottom and lays out the description for the current
   * selection. Main menu items use mainMenuTextIds, except that item 1 shows strings[96] when a
   * save exists. Pause item 0 shows strings[97], and the other pause items use pauseMenuTextIds.
   */
  private static void setupDialog() {
    slideX = 23;
    slideY = 240;
    slideReached = false;
    slideIn = true;
    slideStep = 0;
    dialogSel = selection;
    clearPanel();
    selectedTextIndex = 0;
    String dialog;
    if (state == 7) {
      if (dialogSel == 1) {
        if (saveState[0] > 0)
          dialog = strings[96];
        else
          dialog = strings[mainMenuTextIds[dialogSel]];
      } else
        dialog = strings[mainMenuTextIds[dialogSel]];
    } else if (dialogSel == 0)
      dialog = strings[97];
    else
      dialog = strings[pauseMenuTextIds[dialogSel]];
    layoutDialogText(dialog);
  }

  /**
   * Draws the dialog background, the box and its text page or the high-score table, then steps the
   * slide. Sliding in, slideY falls 60 a frame until it is at most 20, then plays slideSteps and
   * stays at 20; the drawn positions are 240, 180, 120, 60, 0, 20, 30, 20, 25, 20. Sliding out, it
   * moves back toward 240 and then calls setupDialog, which slides in the new text.
   */
  private static void drawDialogBox() {
    screenGraphics.drawImage(menuImages[5], ((240 - menuImages[5].getWidth()) / 2), 0, 20);
    screenGraphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, slideX,
        slideY, 20);
    screenGraphics.drawImage(menuImages[0], (slideX + menuImages[0].getWidth()), slideY, 20);
    int textColor = 16777215;
    if (state == 7) {
      // When the text has more than one page, two arrows bob between 10 and 15 pixels from the box
      // centre.
      if (dialogLines.length > 1) {
        int offset;
        if (totalTicks % 10 > 5)
          offset = 15;
        else
          offset = 10;
        int y = menuImages[0].getHeight() / 2 + slideY;
        screenGraphics.drawImage(menuImages[10], 35, (y - offset - menuImages[10].getHeight()), 0);
        screenGraphics.drawRegion(menuImages[10], 0, 0, menuImages[10].getWidth(), menuImages[10].getHeight(), 3, 35,
            (y + offset), 20);
      }
      // Selection 2 on the main menu shows the six-stage table: rank, best score and saved stars.
      if (dialogSel == 2) {
        panelGraphics.setColor(textColor);
        panelGraphics.drawImage(menuImages[21], 4, 1, 0);
        panelGraphics.drawImage(menuImages[16], 60, 1, 0);
        panelGraphics.drawImage(menuImages[22], 110, 1, 0);
        for (int i = 0; i < 6; ++i) {
          panelGraphics.drawImage(menuImages[13], 2, 20 + (i * 18), 0);
          drawNumberHorizontal(menuImages[14], i + 1, 2 + menuImages[13].getWidth() + 2, 20 + (i * 18), 1, 0,
              panelGraphics);
          drawNumberHorizontal(menuImages[14], highScores[i], 100, 20 + (i * 18), 1, 1, panelGraphics);
          for (int j = 0; j < saveState[i + 4]; ++j) {
            panelGraphics.drawImage(menuImages[15], 110 + (j << 3), 20 + (i * 18), 0);
          }
        }
      } else {
        useSystemFont = true;
        if (dialogSel == 4) {
          drawText(dialogLines[selectedTextIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
        } else if (dialogSel == 5) {
          drawText(dialogLines[selectedTextIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
        } else if (dialogSel != 0 && dialogSel != 1) {
          drawText(dialogLines[selectedTextIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
        } else {
          int at;
          // '@' in the text is replaced by the saved stage number
          if ((at = dialogLines[selectedTextIndex].indexOf("@")) != -1) {
            String text = new StringBuffer(dialogLines[selectedTextIndex].substring(0, at))
                .append(saveState[0] + 1).append(dialogLines[selectedTextIndex].substring(at + 1)).toString();
            drawText(text, 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
          } else {
            drawText(dialogLines[selectedTextIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
          }
        }
        useSystemFont = false;
      }
    } else {
      useSystemFont = true;
      drawText(dialogLines[selectedTextIndex], 0, 0, 1, 0, 20, 240, true, 0, textColor, false, panelGraphics);
      useSystemFont = false;
    }
    screenGraphics.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 58, slideY + 15, 20);
    screenGraphics.drawImage(menuImages[1], 153, slideY + menuImages[0].getHeight(), 20);
    if (!slideIn) {
      if ((slideY += 60) >= 240) {
        slideY = 240;
        setupDialog();
      }
    } else if (slideReached) {
      if (slideStep >= slideSteps.length)
        slideY = 20;
      else {
        slideY = slideSteps[slideStep];
        ++slideStep;
      }
    } else if (slideY <= 20) {
      slideY = 20;
      slideReached = true;
    } else {
      slideY -= 60;
    }
    screenGraphics.drawImage(menuImages[2], 240 - menuImages[2].getWidth(),
        320 - menuImages[2].getHeight() - menuImages[6].getHeight(), 20);
  }

  /**
   * Soft-key labels come from a seven-row options strip; buttonNone (-1) leaves that side empty.
   */
  private static void drawButtons(int leftIdx, int rightIdx) {
    // The soft-key bar is the bar image and its mirror (transform 2) side by side.
    screenGraphics.drawRegion(menuImages[6], 0, 0, menuImages[6].getWidth(), menuImages[6].getHeight(), 2, 0,
        320 - menuImages[6].getHeight(), 20);
    screenGraphics.drawImage(menuImages[6], menuImages[6].getWidth(), 320 - menuImages[6].getHeight(), 20);
    // The right label uses anchor 24, so it ends at x 232.
    int h = optionsImage.getHeight() / 7;
    if (leftIdx != buttonNone)
      screenGraphics.drawRegion(optionsImage, 0, leftIdx * h, optionsImage.getWidth(), h, 0, 8, 320 - h - 3, 20);
    if (rightIdx != buttonNone)
      screenGraphics.drawRegion(optionsImage, 0, rightIdx * h, optionsImage.getWidth(), h, 0, 232, 320 - h - 3, 24);
  }

  /**
   * Needs textImage, so setState(49) must run first. Clears the pool and the level state, runs one
   * actor update and prepares the level. Then it spawns player type 0 at (145, 163) in pixels and
   * finishes the level setup.
   */
  private static void startNewGame() {
    setScrollText(strings[90], textImage.getWidth(), 0, 2);
    resetScroll();
    resetGameState(true);
    updateActors();
    Actor.prepareLevel();
    Actor.spawn(0, 0, 37120, 41728, false);
    Actor.finishLevel();
  }

  /**
   * Confirm on the main menu: position 0 continues from the saved stage, 1 starts at stage 0 with
   * base stats and shows strings[109] before play, 3 opens a web link and quits, and 6 asks to
   * exit. In the pause menu, 0 resumes, 1 returns to the main menu and 2 asks to exit; 65536 also
   * resumes from pause.
   */
  private void handleMenuSelect(int selection) {
    if (isKeyPressed(1180160)) {
      if (state == 7) {
        switch (selection) {
          case 0:
            // Continuing from a saved stage reloads power, lives and bonus.
            if ((stage = saveState[0]) != 0)
              loadRecords();
            setState(49);
            startNewGame();
            break;
          case 1:
            Actor.powerLevel = 0;
            Actor.lives = 1;
            Actor.bonusLevel = 0;
            stage = 0;
            clearPanel();
            setState(49);
            startNewGame();
            // Play starts only after the text screen is confirmed, because startAfterText is set.
            layoutDialogText(strings[109]);
            setState(50);
            startAfterText = true;
            break;
          case 3:
            RA.instance.destroyApp(true);
            new WebLinkThread(this).start();
            break;
          case 6:
            try {
              if (lastLogo == null)
                lastLogo = Image.createImage("/logo/last.png");
            } catch (IOException ex) {
              ex.printStackTrace();
            }
            setState(55);
            break;
          default:
            break;
        }
      } else {
        switch (selection) {
          case 0:
            stopMusic();
            setState(10);
            playMusic(1, -1);
            break;
          case 1:
            resetGameState(true);
            unloadPlayImages();
            loadMenuImages();
            setState(7);
            stopMusic();
            playMusic(0, -1);
            break;
          case 2:
            try {
              if (lastLogo == null)
                lastLogo = Image.createImage("/logo/last.png");
            } catch (IOException ex) {
              ex.printStackTrace();
            }
            setState(55);
            break;
          default:
            break;
        }
      }
    }
    if (isKeyPressed(65536) && state == 11) {
      setState(10);
    }
  }

  /**
   * Draws up to `lines` '|'-separated lines starting at startY, skipping lines above the top and
   * stopping once past y = 320. With useSystemFont the system font is used; otherwise glyphs are
   * drawn from a bitmap font. Returns true only when the text ends above the screen.
   */
  private static boolean drawText(String text, int startIndex, int unused2, int startY, int unused4, int lines,
      int unused6, boolean unused7, int unused8, int color, boolean unused10, Graphics g) {
    useLargeFont = false;
    glyphPage = 0;
    if (useSystemFont) {
      g.setColor(color);
      if (useLargeFont)
        textFont = largeFont;
      else
        textFont = smallFont;
      g.setFont(textFont);
      lineHeight = textFont.getHeight() + 2;
    } else if (useLargeFont) {
      (glyphFont = glyphFonts[0]).setColor(color);
      glyphSet = "\u8fd4\u9000\u5173\u58f0\u82f1\u7ee7\u65b0\u56de\u51fa\u4e8e\u97f3\u96c4\u7eed\u7684\u4e3b\u6e38\u6311\u8bbe\u699c\u594b\u6218\u83dc\u5355\u620f\u7f6e\u52a9\u5e2e\u4e89\u91cd\u8bd5\u7ffb\u9875\u786e\u5b9a\u5f00";
      glyphCount = "\u8fd4\u9000\u5173\u58f0\u82f1\u7ee7\u65b0\u56de\u51fa\u4e8e\u97f3\u96c4\u7eed\u7684\u4e3b\u6e38\u6311\u8bbe\u699c\u594b\u6218\u83dc\u5355\u620f\u7f6e\u52a9\u5e2e\u4e89\u91cd\u8bd5\u7ffb\u9875\u786e\u5b9a\u5f00"
          .length();
    } else {
      (glyphFont = glyphFonts[1]).setColor(color);
      glyphSet = "\u6e38\u620f\u4ecb\u7ecd\u864e\u4e4b\u56fd\u5168\u529b\u62b5\u6297\u9e70\u7684\u5165\u4fb5\u4f46\u5374\u56e0\u4e3a\u843d\u540e\u800c\u51e0\u4e4e\u519b\u8986\u6ca1\u76f4\u5230\u51fa\u73b0\u4e86\u6280\u672f\u9ad8\u8d85\u5f02\u5e38\u8d2a\u8d22\u5929\u624d\u5766\u514b\u5236\u9020\u8005\u827e\u7433\u5a1c\u5c0f\u59d0\u652f\u4ed8\u5979\u5927\u91cf\u91d1\u94b1\u53f2\u4e0a\u6700\u5f3a\u7834\u574f\u8bde\u751f\u73a9\u5bb6\u63a7\u5c04\u51fb\u654c\u4eba\u5e76\u83b7\u5f97\u5404\u79cd\u9053\u5177\u548c\u6536\u96c6\u5229\u7528\u5728\u5404\u5c3e\u8d2d\u4e70\u5e76\u5347\u7ea7\u89c4\u5219\u8fc7\u5173\u8eb2\u907f\u5b50\u5f39\u5728\u547d\u503c\u672a\u6d88\u8017\u5b8c\u524d\u6bc1\u5e95\u5934\u76ee\u5c31\u6210\u529f\u6b7b\u4ea1\u6bcf\u5f53\u88ab\u4e2d\u90fd\u4f1a\u51cf\u5c11\u8d39\u4e3b\u89d2\u64cd\u4f5c\u5bfc\u822a\u952e\u4e0b\u5de6\u53f3\u79fb\u52a8\u8c03\u6574\u526f\u6218\u8f66\u5c04\u65b9\u5411\u786e\u5b9a\u53d1\u7ea7\u6b66\u5668\u8f6f\u4ef6\u6253\u5f00\u83dc\u5355\u8fd0\u8425\u5317\u4eac\u89c6\u901a\u4fe1\u606f\u6709\u9650\u516c\u53f8\u7535\u8bdd\u5ba2\u670d\u90ae\u7bb1\u3002\uff0c\uff1a\u201c\u201d\uff01-\uff1f@abcdefghijklmnopqrstuvwxyz1234567890";
      glyphCount = "\u6e38\u620f\u4ecb\u7ecd\u864e\u4e4b\u56fd\u5168\u529b\u62b5\u6297\u9e70\u7684\u5165\u4fb5\u4f46\u5374\u56e0\u4e3a\u843d\u540e\u800c\u51e0\u4e4e\u519b\u8986\u6ca1\u76f4\u5230\u51fa\u73b0\u4e86\u6280\u672f\u9ad8\u8d85\u5f02\u5e38\u8d2a\u8d22\u5929\u624d\u5766\u514b\u5236\u9020\u8005\u827e\u7433\u5a1c\u5c0f\u59d0\u652f\u4ed8\u5979\u5927\u91cf\u91d1\u94b1\u53f2\u4e0a\u6700\u5f3a\u7834\u574f\u8bde\u751f\u73a9\u5bb6\u63a7\u5c04\u51fb\u654c\u4eba\u5e76\u83b7\u5f97\u5404\u79cd\u9053\u5177\u548c\u6536\u96c6\u5229\u7528\u5728\u5404\u5c3e\u8d2d\u4e70\u5e76\u5347\u7ea7\u89c4\u5219\u8fc7\u5173\u8eb2\u907f\u5b50\u5f39\u5728\u547d\u503c\u672a\u6d88\u8017\u5b8c\u524d\u6bc1\u5e95\u5934\u76ee\u5c31\u6210\u529f\u6b7b\u4ea1\u6bcf\u5f53\u88ab\u4e2d\u90fd\u4f1a\u51cf\u5c11\u8d39\u4e3b\u89d2\u64cd\u4f5c\u5bfc\u822a\u952e\u4e0b\u5de6\u53f3\u79fb\u52a8\u8c03\u6574\u526f\u6218\u8f66\u5c04\u65b9\u5411\u786e\u5b9a\u53d1\u7ea7\u6b66\u5668\u8f6f\u4ef6\u6253\u5f00\u83dc\u5355\u8fd0\u8425\u5317\u4eac\u89c6\u901a\u4fe1\u606f\u6709\u9650\u516c\u53f8\u7535\u8bdd\u5ba2\u670d\u90ae\u7bb1\u3002\uff0c\uff1a\u201c\u201d\uff01-\uff1f@abcdefghijklmnopqrstuvwxyz1234567890"
          .length();
    }
    // end walks to the next '|' or to the end of the text; each pass of the outer loop handles one
    // line.
    int end = 0;
    int length = text.length();
    for (; lines > 0; --lines) {
      // lines are separated by '|'
      for (; end < length && text.charAt(end) != '|'; ++end) {
      }
      // A line starting below the screen ends drawing and returns false.
      if (startY > 320) {
        return false;
      }
      if (startY > 0) {
        int align = 0;
        int lineY = startY;
        int x = 0;
        int lineStart = startIndex;
        int pos = lineY;
        int idx = 0;
        int width = 0;
        for (int i = lineStart; i < end; ++i) {
          try {
            glyphHighlight[i] = false;
            char ch = text.charAt(i);
            if (!useSystemFont) {
              // A character outside glyphSet falls back to frame 0 and is not marked, so it is
              // left blank.
              if ((idx = glyphSet.indexOf(ch)) >= 0) {
                glyphHighlight[i] = true;
              } else {
                idx = 0;
              }
              glyphIndex[i - lineStart] = (short) (idx + glyphPage * glyphCount);
            }
            if (idx >= 0 && align != 4) {
              if (useSystemFont) {
                width += textFont.charWidth(ch) - 1;
              } else {
                // frameSizes holds two values per frame; the even entry is used as the advance.
                width += glyphFont.frameSizes[idx + glyphPage * glyphCount << 1];
              }
              ++width;
            }
          } catch (Exception ex) {
            System.out.println("DrawTextLine Exception");
            ex.printStackTrace();
          }
        }
        if (align == 8) {
          pos = lineY - width;
        } else if (align == 1) {
          pos = lineY - width / 2;
        }
        if (useSystemFont) {
          g.setFont(textFont);
          g.drawString(text.substring(lineStart, end), x, lineY, 20);
        } else {
          for (int i = lineStart; i < end; ++i) {
            short gi;
            // Frame 0 is drawn only for a character found in glyphSet.
            if ((gi = glyphIndex[i - lineStart]) % glyphCount != 0 || glyphHighlight[i])
              glyphFont.drawFrame(screenGraphics, gi, x, pos, 0);
            if (gi >= 0) {
              // Frames above 177 advance 4 pixels less.
              if (gi > 177)
                pos += glyphFont.frameSizes[gi << 1] - 4;
              else
                pos += glyphFont.frameSizes[gi << 1];
              ++pos;
            }
          }
        }
      }
      if (end == length)
        return startY < 0;
      startY += lineHeight;
      ++end;
      startIndex = end;
    }
    return startY < 0;
  }

  /**
   * Menu keys: mask 8 moves the selection down, wrapping to the last item, and mask 4 up, wrapping
   * to the first; both slide the dialog out. On the main menu, masks 1 and 2 page the dialog once
   * it has settled. In the pause menu they page too, except at selection 2, where they step the
   * music volume and level 0 mutes. Returns true only for a selection change or a main menu page
   * change.
   */
  private boolean handleMenuNav(int count) {
    if (isKeyPressed(8)) {
      // On a main menu with no save, position 0 is skipped in both directions.
      if (--selection < 0 || state == 7 && saveState[0] <= 0 && selection == 0)
        selection = count - 1;
      slideIn = false;
      return true;
    }
    if (isKeyPressed(4)) {
      if (++selection >= count) {
        selection = 0;
        if (state == 7 && saveState[0] <= 0)
          selection = 1;
      }
      slideIn = false;
      return true;
    }
    if (state == 7) {
      if (slideReached) {
        if (isKeyPressed(1)) {
          clearPanel();
          if (--selectedTextIndex < 0)
            selectedTextIndex = dialogLines.length - 1;
          return true;
        }
        if (isKeyPressed(2)) {
          clearPanel();
          if (++selectedTextIndex >= dialogLines.length)
            selectedTextIndex = 0;
          return true;
        }
      }
    } else if (isKeyPressed(1)) {
      clearPanel();
      if (selection == 2) {
        if (musicVolumeLevel > 0) {
          --musicVolumeLevel;
        } else {
          musicVolumeLevel = 0;
          soundOn = false;
        }
        // The music is restarted so the new volume takes effect while sound is on.
        playMusic(0, -1);
      } else if (--selectedTextIndex < 0)
        selectedTextIndex = dialogLines.length - 1;
    } else if (isKeyPressed(2)) {
      clearPanel();
      if (selection == 2) {
        soundOn = true;
        if (musicVolumeLevel < 4)
          ++musicVolumeLevel;
        else
          musicVolumeLevel = 4;
        playMusic(0, -1);
      } else if (++selectedTextIndex >= dialogLines.length)
        selectedTextIndex = 0;
    }
    return false;
  }

  /**
   * Reads both stores. 'score' holds six five-digit scores in record 1; 'Level' holds saveState in
   * record 1 and sets power, lives and bonus from it. With no score record all scores become 0 and
   * the level store is not read.
   */
  private static void loadRecords() {
    try {
      RecordStore rs;
      if ((rs = RecordStore.openRecordStore("score", true)).getNumRecords() == 0) {
        for (int i = 0; i < 6; ++i)
          highScores[i] = 0;
        rs.closeRecordStore();
        return;
      }
      rs.getRecord(1, scoreBuffer, 0);
      for (int i = 0; i < highScores.length; i++) {
        // Example: bytes 0, 1, 2, 3, 4 give 1234.
        highScores[i] = (scoreBuffer[i * 5] * 10000) + (scoreBuffer[i * 5 + 1] * 1000) + (scoreBuffer[i * 5 + 2] * 100)
            + (scoreBuffer[i * 5 + 3] * 10) + scoreBuffer[i * 5 + 4];
      }
      rs.closeRecordStore();
      RecordStore levelStore;
      (levelStore = RecordStore.openRecordStore("Level", true)).getRecord(1, saveState, 0);
      Actor.powerLevel = saveState[1];
      Actor.lives = saveState[2];
      Actor.bonusLevel = saveState[3];
      levelStore.closeRecordStore();
    } catch (Exception ex) {
      System.out.println("LoadRecord Exception");
      ex.printStackTrace();
    }
  }

  /**
   * Files Actor.score as the best for stage - 1 (callers advance stage first), writes all scores,
   * then updates the level record. After the last stage it saves stage 0 with base stats;
   * otherwise lives rise by one, up to 3.
   */
  private static void saveRecords() {
    try {
      RecordStore rs = RecordStore.openRecordStore("score", true);
      if (highScores[stage - 1] < Actor.score)
        highScores[stage - 1] = Actor.score;
      // each score is stored as five decimal digits
      for (int i = 0; i < highScores.length; ++i) {
        // Example: 12345 is stored as 1, 2, 3, 4, 5.
        scoreBuffer[i * 5] = (byte) (highScores[i] / 10000);
        scoreBuffer[i * 5 + 1] = (byte) ((highScores[i] - scoreBuffer[i * 5] * 10000) / 1000);
        scoreBuffer[i * 5 + 2] = (byte) ((highScores[i] - scoreBuffer[i * 5] * 10000 - scoreBuffer[i * 5 + 1] * 1000)
            / 100);
        scoreBuffer[i * 5 + 3] = (byte) ((highScores[i] - scoreBuffer[i * 5] * 10000 - scoreBuffer[i * 5 + 1] * 1000
            - scoreBuffer[i * 5 + 2] * 100) / 10);
        scoreBuffer[i * 5 + 4] = (byte) (highScores[i] - scoreBuffer[i * 5] * 10000 - scoreBuffer[i * 5 + 1] * 1000
            - scoreBuffer[i * 5 + 2] * 100 - scoreBuffer[i * 5 + 3] * 10);
      }
      // Record 1 is created on the first save and overwritten afterwards.
      if (rs.getNumRecords() == 0)
        rs.addRecord(scoreBuffer, 0, scoreBuffer.length);
      else
        rs.setRecord(1, scoreBuffer, 0, scoreBuffer.length);
      rs.closeRecordStore();
      RecordStore levelStore = RecordStore.openRecordStore("Level", true);
      if (stage >= 6) {
        stage = 0;
        Actor.powerLevel = 0;
        Actor.lives = 1;
        Actor.bonusLevel = 0;
      } else if (++Actor.lives >= 3)
        Actor.lives = 3;
      saveState[0] = (byte) stage;
      saveState[1] = (byte) Actor.powerLevel;
      saveState[2] = (byte) Actor.lives;
      saveState[3] = (byte) Actor.bonusLevel;
      if (levelStore.getNumRecords() == 0)
        levelStore.addRecord(saveState, 0, saveState.length);
      else
        levelStore.setRecord(1, saveState, 0, saveState.length);
      levelStore.closeRecordStore();
    } catch (Exception ex) {
      System.out.println("SaveRecord Exception");
      ex.printStackTrace();
    }
  }

  /**
   * Adds a key-state snapshot. One slot stays empty to tell a full queue from an empty one, so
   * five fit; a full queue drops the snapshot, though rawKeys already holds it.
   */
  private static boolean queueKey(int key) {
    if ((queueHead + 1) % 6 == queueTail) {
      return false;
    }
    keyQueue[queueHead] = key;
    queueHead = (queueHead + 1) % 6;
    return true;
  }

  /**
   * True for keys held as of the last paint.
   */
  static boolean isKeyHeld(int key) {
    return (prevKeys & key) != 0;
  }

  private static boolean anyKeyPressed() {
    return pressedKeys != 0;
  }

  /**
   * True only in the frame the key went down.
   */
  static boolean isKeyPressed(int key) {
    return (pressedKeys & key) != 0;
  }

  @Override
  protected final void keyPressed(int keyCode) {
    int key = keyCodeToMask(keyCode);
    queueKey(rawKeys |= key);
  }

  @Override
  protected final void keyReleased(int keyCode) {
    queueKey(rawKeys &= (~keyCodeToMask(keyCode)));
  }

  @Override
  public final void pointerPressed(int x, int y) {
    if (state == 1) {
      keyPressed(-7);
      return;
    }
    if (state == 10) {
      if (x > 0 && x < 20 && y > 300 && y < 320) {
        keyPressed(-6);
        return;
      }
      if (x > 228 && x < 238 && y > 275 && y < 315) {
        keyPressed(-7);
        return;
      }
    } else {
      if (x > 5 && x < 80 && y > 300 && y < 320) {
        keyPressed(-6);
        return;
      }
      if (x > 160 && x < 235 && y > 300 && y < 320) {
        keyPressed(-7);
      }
    }
  }

  @Override
  public final void pointerReleased(int x, int y) {
    // Code 0 maps to no key, so this queues the current state unchanged; soft keys are released by
    // paint instead.
    keyReleased(0);
  }

  /**
   * Maps key codes to game masks: 48 to 57 are Canvas KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR and 35
   * KEY_POUND. Each direction mask has one number key and one negative code, and unknown codes
   * give 0.
   */
  private static int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case -7:
      case 35:
        return 131072;
      case 54:
        return 8;
      case -4:
        return 8;
      case 52:
        return 4;
      case -3:
        return 4;
      case 50:
        return 1;
      case -1:
        return 1;
      case 56:
        return 2;
      case -2:
        return 2;
      case 48:
        return 16;
      case 57:
        return 8192;
      case 55:
        return 2048;
      case 49:
        return 32;
      case 53:
        return 512;
      case -5:
        return 1048576;
      case -6:
      case 42:
        return 65536;
      case 51:
        return 128;
    }
    return 0;
  }

  /**
   * Reads /path: a path count byte, then for each path a skipped short, a row count, two frame
   * parameters and rows of five little-endian shorts and two bytes.
   */
  private void loadPaths() {
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/path"));
      byte pathCount = dis.readByte();
      pathData = new short[pathCount][][];
      frameParams = new byte[pathCount][2];

      for (int i = 0; i < pathCount; ++i) {
        dis.readShort();
        byte partCount = dis.readByte();
        frameParams[i][0] = dis.readByte();
        frameParams[i][1] = dis.readByte();
        pathData[i] = new short[partCount][7];

        for (int j = 0; j < partCount; ++j) {
          // values are stored low byte first
          byte lob = dis.readByte();
          byte hib = dis.readByte();
          // makeShort takes the high byte first. Example: bytes 0x34, 0x12 read in that order give
          // 0x1234.
          pathData[i][j][0] = makeShort(hib, lob);
          lob = dis.readByte();
          hib = dis.readByte();
          pathData[i][j][1] = makeShort(hib, lob);
          lob = dis.readByte();
          hib = dis.readByte();
          pathData[i][j][2] = makeShort(hib, lob);
          lob = dis.readByte();
          hib = dis.readByte();
          pathData[i][j][3] = makeShort(hib, lob);
          lob = dis.readByte();
          hib = dis.readByte();
          pathData[i][j][4] = makeShort(hib, lob);
          pathData[i][j][5] = dis.readByte();
          pathData[i][j][6] = dis.readByte();
        }
      }
      dis.close();

    } catch (IOException ex) {
    }
  }

  /**
   * Reads 90 x, y pairs of big-endian shorts from /cfValue.
   */
  private void loadCfValues() {
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/cfValue"));

      for (int i = 0; i < 90; ++i) {
        cfX[i] = dis.readShort();
        cfY[i] = dis.readShort();
      }
      dis.close();

    } catch (IOException ex) {
    }
  }

  /**
   * Parses levelData. It starts with a 2-byte entry count, then one record per entry: its first 2
   * bytes give its length beyond 6 header bytes, flags sit at +4 and bounds at +14 to +21. A tile
   * section follows: a count byte and, per tile, an id, a cell count and cells made of an id and
   * 8-byte blocks.
   */
  private static void parseLevelData() {
    levelOffsets = new int[actorLimit = readBytesBigEndian(levelData, 0, 2)];
    int offset = 2;
    levelBounds = new short[actorLimit << 2];
    actorFlags = new int[actorLimit];
    for (int i = 0; i < actorLimit; ++i) {
      levelOffsets[i] = offset;
      // Four bytes are read, but the cast keeps only the low 16 bits, sign extended.
      actorFlags[i] = (short) readBytesBigEndian(levelData, offset + 4, 4);
      levelBounds[i << 2] = (short) readBytesBigEndian(levelData, offset + 14, 2);
      levelBounds[(i << 2) + 1] = (short) readBytesBigEndian(levelData, offset + 16, 2);
      levelBounds[(i << 2) + 2] = (short) readBytesBigEndian(levelData, offset + 18, 2);
      levelBounds[(i << 2) + 3] = (short) readBytesBigEndian(levelData, offset + 20, 2);
      // Example: an entry at offset 2 whose length field is 30 ends at 38, where the next entry
      // begins.
      offset += 6 + readBytesBigEndian(levelData, offset, 2);
    }
    if ((tileCount = levelData[offset]) != 0) {
      ++offset;
      tileIds = new short[tileCount];
      tileFlags = new byte[tileCount];
      tileCells = new short[tileCount][];
      tileBlocks = new byte[tileCount][][];
      for (int i = 0; i < tileCount; ++i) {
        tileIds[i] = readShortBigEndian(levelData, offset);
        offset += 2;
        byte j = levelData[offset];
        offset++;
        tileFlags[i] = j;
        tileCells[i] = new short[j];
        tileBlocks[i] = new byte[j][];
        for (int k = 0; k < j; ++k) {
          tileCells[i][k] = readShortBigEndian(levelData, offset);
          offset += 2;
          byte l = levelData[offset];
          offset++;
          // l counts 8-byte blocks.
          tileBlocks[i][k] = new byte[l << 3];
          System.arraycopy(levelData, offset, tileBlocks[i][k], 0, tileBlocks[i][k].length);
          offset += tileBlocks[i][k].length;
        }
      }
    }
  }

  /**
   * Example: bytes 0x01, 0x2C give 300.
   */
  private static short readShortBigEndian(byte[] b, int start) {
    return (short) ((b[start] << 8) + (b[start + 1] & 0xFF));
  }

  /**
   * Reads /s as an unsigned short count followed by that many UTF strings, replaces entry 84, then
   * builds the Actor stat tables. parseValues gets a start index and a count, and each count is
   * itself a string parsed as a number.
   */
  private static void readStrings() {
    try {
      DataInputStream dis = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
      int k = dis.readUnsignedShort();
      strings = new String[k];
      for (int i = 0; i < k; ++i) {
        strings[i] = dis.readUTF();
      }
      strings[84] = "\n\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\uff0c\u5c3d\u5728\u6e38\u620f\u7f51\u7ad9\uff1awap.games.example";
      dis.close();
      Actor.enemyStats = Actor.parseValues(7, Integer.parseInt(strings[6]));
      Actor.bulletStats = Actor.parseValues(20, Integer.parseInt(strings[19]));
      Actor.upgradeGains = Actor.parseValues(41, Integer.parseInt(strings[40]));
      int count = Integer.parseInt(strings[46]);
      Actor.gunLevels = Actor.parseValues(47, count);
      Actor.wingmanLevels = Actor.parseValues(50, count);
      Actor.laserLevels = Actor.parseValues(53, count);
      Actor.parseValues(56, count);
      Actor.playerStats = Actor.parseValues(59, 1);
      Actor.bossStats1 = Actor.parseValues(64, 1);
      Actor.bossStats2 = Actor.parseValues(65, 1);
      Actor.bossStats3 = Actor.parseValues(66, 1);
      Actor.bossStats4 = Actor.parseValues(67, 1);
      Actor.bossStats5 = Actor.parseValues(68, 1);
      Actor.bossStats6 = Actor.parseValues(69, 1);

    } catch (Exception ex) {
      System.out.println("LoadString Exception");
      ex.printStackTrace();
    }
  }

  /**
   * Breaks text into pages for the 120-pixel-tall panel, with lines no wider than 128 pixels in
   * the small font and '|' between lines within a page. dialogLines gets one string per page, up
   * to 20.
   */
  private static void layoutDialogText(String text) {
    Font font = smallFont;
    String[] lines = new String[20];
    int height = font.getHeight();
    int y = 1;
    int line = 0;
    int start = 0;
    int len = 0;
    pages:
    while (true) {
      lines[line] = "";
      do {
        // A line starting at y >= 120 - height - 1 opens a new page. Example: with a 13-pixel
        // font, lines start at 1, 15, ... 99, so eight fit, and 113 starts a new page.
        if (y >= 120 - height - 1) {
          y = 1;
          line++;
          continue pages;
        }
        // width measures the characters already in the line, not the next one.
        int width = font.substringWidth(text, start, len);
        // '|' forces a line break
        if (text.charAt(start + len) == '|') {
          width = 2000;
        }
        // A full line leaves the current character for the next line; after a forced break, start
        // also steps over the '|'.
        if (width > 128) {
          start += len;
          len = 0;
          lines[line] = new StringBuffer(lines[line]).append('|').toString();
          if (width == 2000) {
            start++;
          }
          y += height + 1;
        } else {
          lines[line] = new StringBuffer(lines[line]).append(text.charAt(start + len)).toString();
          len++;
        }
      } while (start + len < text.length());
      int count;
      // Pages are counted up to the first unused slot.
      for (count = 0; count < 20 && lines[count] != null; count++) {
      }
      String[] result = new String[count];
      System.arraycopy(lines, 0, result, 0, result.length);
      dialogLines = result;
      return;
    }
  }

  /**
   * Level loader, one step per call, returning the step. It frees shop art, loads HUD images,
   * resets the game state, and loads each sprite this stage needs (steps 19 to 50). Then come the
   * stage sprite, menu art and backgrounds; it reads and parses the level chunk, spawns the first
   * actors, and at step 100 starts play. Idle steps pace the loading bar.
   */
  private int updateLoadStep() {
    try {
      if (loadStep < 1) {
        Actor.killCount = 0;
        unloadShopImages();
        clearSprites();
        loadStep = 1;
      } else if (loadStep < 2) {
        try {
          for (int i = 0; i < hudImages.length; ++i) {
            if (hudImages[i] == null)
              hudImages[i] = Image.createImage(new StringBuffer("/i_").append(i).append(".png").toString());
          }
          failImage = Image.createImage("/shibaizi.png");
          trailImage = Image.createImage("/guiji.png");
        } catch (IOException ex) {
        }
        loadStep = 2;
      } else if (loadStep < 19) {
        resetGameState(true);
        loadStep = 19;
      } else if (loadStep < 19 + sprites.length) {
        loadActorSprite(loadStep - 19, false);
        ++loadStep;
      } else if (loadStep < 68) {
        ++loadStep;
      } else if (loadStep == 68) {
        loadStageSprite();
        loadStep = 69;
      } else if (loadStep == 69) {
        loadStep = 70;
      } else if (loadStep == 70) {
        loadMenuImages();
        loadStep = 71;
      } else if (loadStep == 71) {
        loadStep = 72;
      } else if (loadStep == 72) {
        loadStep = 73;
      } else if (loadStep == 73) {
        loadBackground(stage);
        loadStep = 80;
      } else if (loadStep == 80) {
        // Level chunks use every third table entry: stage s reads entry 3s.
        int index = stage * 3;
        DataInputStream dis = new DataInputStream("/c".getClass().getResourceAsStream("/c"));
        levelIndex = new byte[(levelCount = dis.readUnsignedShort()) << 2];
        dis.readFully(levelIndex, 0, levelCount << 2);
        int skipSize = 0;
        // Entries are cumulative end offsets after the table, so a chunk spans from entry index-1
        // to entry index. Example: stage 1 has index 3; with entries 2 and 3 at 5000 and 8000 it
        // skips 5000 bytes and reads 3000.
        if (index > 0)
          skipSize = readBytesBigEndian(levelIndex, index - 1 << 2, 4);
        dis.readFully(new byte[skipSize]);
        int begin = 0;
        if (index > 0)
          begin = readBytesBigEndian(levelIndex, index - 1 << 2, 4);
        int size;
        levelData = new byte[size = readBytesBigEndian(levelIndex, index << 2, 4) - begin];
        dis.readFully(levelData, 0, size);
        dis.close();
        System.gc();
        loadStep = 99;
      } else if (loadStep == 99) {
        parseLevelData();
        // actorSlot must exist before resetScroll fills it with -1.
        actorSlot = new short[actorLimit];
        resetScroll();
        updateActors();
        ++loadStep;
      } else if (loadStep == 100) {
        setState(10);
        if (soundOn)
          playMusic(1, -1);
      }
      System.gc();
    } catch (Exception ex) {
      System.out.println("LoadLevel Exception");
      ex.printStackTrace();
    }
    return loadStep;
  }

  /**
   * Drops level data, tile tables, all actors and every sprite except 0, 25, 26, 27 and 31,
   * together with their resource links, and stops scrolling. flashStep 10 means the plain scene is
   * drawn.
   */
  private static void resetGameState(boolean unused) {
    Actor.flashStep = 10;
    Actor.score = 0;
    actorFlags = null;
    actorSlot = null;
    tileIds = null;
    tileFlags = null;
    tileCells = null;
    tileBlocks = null;
    focusActor = -1;
    Actor.player = null;
    resetActorList();
    for (int i = 0; i < sprites.length; ++i) {
      if (i != 0 && i != 25 && i != 26 && i != 27 && i != 31)
        sprites[i] = null;
    }
    for (int i = 0; i < resourceTable.length; ++i) {
      if (i != 0 && i != 25 && i != 26 && i != 27 && i != 31)
        resourceTable[i].sprite = null;
    }
    levelData = null;
    scrolling = false;
    System.gc();
  }

  /**
   * With force, a missing sprite is loaded regardless of stage. Otherwise it is loaded if missing
   * and either its resource's stage mask has bit stage*3 set or the index is in the fixed list
   * loaded for every level.
   */
  private static void loadActorSprite(int index, boolean force) {
    if (force) {
      if (sprites[index] == null) {
        sprites[index] = new Sprite();
        sprites[index].load(spritePaths[index]);
        sprites[index].setPosition(0, 0);
        sprites[index].prepare();
        return;
      }
    } else if (((Resource.stageMasks[index] & 1L << stage * 3) != 0L
        || index == 19 || index == 20 || index == 21 || index == 22 || index == 23 || index == 24
        || index == 28 || index == 29 || index == 30 || index == 0
        || index == 26 || index == 27 || index == 25) && sprites[index] == null) {
      sprites[index] = new Sprite();
      sprites[index].load(spritePaths[index]);
      sprites[index].setPosition(0, 0);
      sprites[index].prepare();
    }
  }

  private static void clearSprites() {
    for (int i = 0; i < sprites.length; ++i) {
      sprites[i] = null;
    }
    System.gc();
  }

  /**
   * Only the current stage's sprite among 13 to 18 is kept: all six are freed, then 13 + stage is
   * loaded.
   */
  private static void loadStageSprite() {
    for (int i = 13; i < 19; ++i) {
      sprites[i] = null;
    }
    System.gc();
    sprites[stage + 13] = new Sprite();
    sprites[stage + 13].load(spritePaths[stage + 13]);
    sprites[stage + 13].setPosition(0, 0);
    sprites[stage + 13].prepare();
  }

  /**
   * Reads length bytes as one big-endian value; with four bytes the result can be negative.
   */
  static int readBytesBigEndian(byte[] data, int offset, int length) {
    int result = 0;
    for (int j = 0; j < length; ++j) {
      result = (result << 8) | (data[offset + j] & 0xFF);
    }
    return result;
  }

  private static short makeShort(byte msb, byte lsb) {
    return (short) ((msb << 8) | (lsb & 0xFF));
  }

  /**
   * Moves a left, top, right, bottom rectangle by dx, dy.
   */
  static void shiftRect(short[] rect, int dx, int dy) {
    rect[0] += dx;
    rect[2] += dx;
    rect[1] += dy;
    rect[3] += dy;
  }

  /**
   * Example: min 2 and max 5 give 2 plus a value from 0 to 3.
   */
  static int randomRange(int min, int max) {
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * Does nothing with sound off. Otherwise it stops the current player and plays
   * musicNames[track].mid as MIDI, looping forever, at volume musicVolumeLevel * 25; step 2 gives
   * level 50.
   */
  private void playMusic(int trackIndex, int loopMode) {
    if (!soundOn || trackIndex < 0) {
      return;
    }
    try {
      stopMusic();

      musicPlayer = Manager.createPlayer(
          getClass().getResourceAsStream(new StringBuffer(musicNames[trackIndex]).append(".mid")
              .toString()),
          "audio/midi");
      musicPlayer.realize();
      int vol = musicVolumeLevel * 25;
      ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(vol);
      musicPlayer.setLoopCount(-1);
      musicPlayer.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stops and closes the player and drops it; errors are ignored.
   */
  public final void stopMusic() {
    try {
      if (musicPlayer == null) {
        return;
      }
      musicPlayer.stop();
      musicPlayer.close();
      musicPlayer = null;
      System.gc();
    } catch (Exception exception) {
    }
  }

  /**
   * These read helpers rethrow an IOException unchanged as an undeclared throw through
   * rethrowUnchecked.
   */
  static byte readByteValue(DataInputStream in) {
    try {
      return in.readByte();
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  static byte readUnsignedByteValue(DataInputStream in) {
    try {
      return (byte) (in.readByte() & 0xff);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  static int readUnsignedShortValue(DataInputStream in) {
    try {
      // Big-endian: bytes 0x01, 0x00 give 256.
      return ((in.readByte() & 0xff) << 8) | in.readByte() & 0xff;
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  static short readShortValue(DataInputStream in) {
    try {
      return (short) ((in.readByte() << 8) | in.readByte() & 0xff);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  static int readIntValue(DataInputStream in) {
    try {
      return ((in.readByte() & 0xff) << 24 | (in.readByte() & 0xff) << 16 | (in.readByte() & 0xff) << 8)
          | in.readByte() & 0xff;
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Fills buffer one byte at a time from index 0. Returns the count read, or -1 for a null buffer,
   * a length beyond the buffer or a failed read.
   */
  static int readFullyBytes(DataInputStream in, byte[] buffer, int offset, int length) {
    if (buffer == null) {
      return -1;
    }
    if (length > buffer.length) {
      return -1;
    }
    int i = 0;
    while (i < length) {
      try {
        buffer[i] = in.readByte();
        ++i;
      } catch (Exception e) {
        return -1;
      }
    }
    return i;
  }

  /**
   * The bar is anchored at its bottom-left (36), loadStep percent of its height below the top, and
   * clipped to the bar area, so more of it shows as loadStep grows. Example: bar height 100 and
   * loadStep 50 put its bottom 50 pixels down.
   */
  private static void drawLoadingScreen() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 240, 320);
    screenGraphics.drawImage(loadingImages[0], 5, ((320 - loadingImages[0].getHeight()) / 2), 20);
    screenGraphics.setClip(11, ((320 - loadingImages[0].getHeight()) / 2 + 7), loadingImages[1].getWidth(),
        loadingImages[1].getHeight());
    screenGraphics.drawImage(loadingImages[1], 11,
        ((320 - loadingImages[0].getHeight()) / 2 + loadingImages[1].getHeight() * loadStep / 100), 36);
  }

  // passes a checked exception on without declaring it
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // T is inferred as RuntimeException at call sites, so the compiler needs no declaration; the
    // cast is unchecked, so the original exception is thrown as it is.
    throw (T) thrown;
  }
}
