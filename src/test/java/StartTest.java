/*
 * Restarts the game for each case and drives it with key codes and taps through the Game helper.
 * It checks the sound answer, menu movement and text paging, the two-step exit confirmation, and
 * the ways out that pass the channel address to platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the main menu and the ways out, as RA starts the game in MicroEmulator.
 */
public class StartTest {
  private static final String CHANNEL = "http://wap.games.example";

  @Test
  public void startReachesMenuWithTheSoundAnswerApplied() {
    for (boolean sound : new boolean[] { true, false }) {
      Game game = Game.toMenu(sound);
      Object canvas = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().getCurrent();
      assertSame(game.type("GameCanvas"), canvas.getClass());
      assertNull(game.get("RA", "startupScreen"));
      assertEquals(sound, Game.field(canvas, "soundOn"));
      assertEquals(sound ? 2 : 0, game.get("GameCanvas", "musicVolumeLevel"));
    }
  }

  @Test
  public void menuKeysMoveThroughItemsAndPageTheText() {
    Game game = Game.toMenu(false);
    // no save: the continue item (0) is skipped both ways
    assertEquals(1, game.get("GameCanvas", "selection"));
    // Key -4 moves back, so from 1 it wraps to the last item, 6. Key -3 moves forward, so from 6
    // it wraps to 1, passing over item 0 both ways.
    game.press(-4);
    assertEquals(6, game.get("GameCanvas", "selection"));
    game.press(-3);
    assertEquals(1, game.get("GameCanvas", "selection"));
    game.press(-3);
    game.press(-3);
    game.press(-3);
    assertEquals(4, game.get("GameCanvas", "selection"));
    // No key is pressed here; after 15 frames dialogSel has followed the selection to 4.
    game.frames(15);
    assertEquals(4, game.get("GameCanvas", "dialogSel"));
    int pages = ((String[]) game.get("GameCanvas", "dialogLines")).length;
    assertTrue("the help text has more than one page", pages > 1);
    game.press(-2);
    assertEquals(1, game.get("GameCanvas", "selectedTextIndex"));
    // Key -1 pages back and wraps: from page 1 to 0, then to the last page, pages - 1.
    game.press(-1);
    game.press(-1);
    assertEquals(pages - 1, game.get("GameCanvas", "selectedTextIndex"));
    // the high-score item shows the table instead of a text
    game.press(-4);
    game.press(-4);
    game.frames(15);
    assertEquals(2, game.get("GameCanvas", "dialogSel"));
  }

  @Test
  public void exitAsksToConfirmBothWays() {
    Game game = Game.toMenu(false);
    game.press(-4);
    game.press(-5);
    game.waitState(55);
    game.press(-6);
    game.waitState(7);
    assertEquals(6, game.get("GameCanvas", "selection"));
    game.press(-5);
    game.waitState(55);
    game.press(-7);
    assertEquals(true, Game.field(MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().getCurrent(),
        "exitConfirmed"));
    // platformRequests is static and shared by every start, so the count before the final key is
    // kept for comparison.
    int requests = Game.platformRequests.size();
    game.press(-7);
    assertEquals(true, game.get("GameCanvas", "quitting"));
    assertEquals(requests, Game.platformRequests.size());
  }

  @Test
  public void tapsOnTheExitConfirmLabelsCountOnceEach() {
    Game game = Game.toMenu(false);
    game.press(-4);
    game.press(-5);
    game.waitState(55);
    // Each tap sends only a pointer press and release. Two taps on the right label make two steps,
    // the confirmation and then the quit, as two presses of key -7 do.
    game.tap(200, 310);
    game.tap(200, 310);
    assertEquals(true, game.get("GameCanvas", "quitting"));

    game = Game.toMenu(false);
    game.press(-4);
    game.press(-5);
    game.waitState(55);
    game.tap(20, 310);
    game.waitState(7);
    game.press(-3);
    game.press(-5);
    game.waitState(50);
    game.press(-5);
    game.waitState(49);
    game.tap(20, 310);
    game.waitState(7);
  }

  @Test
  public void moreGamesAndTheExitScreenOpenTheChannel() {
    Game game = Game.toMenu(false);
    // The shared list is cleared here, so the second half of this test expects exactly two
    // entries.
    Game.platformRequests.clear();
    game.press(-3);
    game.press(-3);
    game.press(-5);
    game.frames(5);
    assertEquals(true, game.get("GameCanvas", "quitting"));
    assertEquals(Arrays.asList(CHANNEL), Game.platformRequests);

    game = Game.toMenu(false);
    game.press(-4);
    game.press(-5);
    game.waitState(55);
    game.press(-7);
    game.press(-6);
    game.frames(5);
    assertEquals(true, game.get("GameCanvas", "quitting"));
    assertEquals(Arrays.asList(CHANNEL, CHANNEL), Game.platformRequests);
  }
}
