/*
 * Starts the game to its main menu through the Game helper and reads, by reflection, the tables
 * and resources it loaded from its data files, checking their counts and sample entries. A second
 * test loads one sprite and checks its frame sizes and where drawFrame puts its pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The shipped data files as the game's own loaders read them.
 */
public class DataTest {
  @Test
  public void tablesLoadWithTheCountsAndRowsTheGameUses() {
    Game game = Game.toMenu(false);
    // A failed load would show as exception text in the console output captured since this start,
    // so that output is checked before any table is read.
    assertFalse(Game.output.toString(), Game.output.toString().contains("Exception"));

    String[] strings = (String[]) game.get("GameCanvas", "strings");
    assertTrue(strings.length >= 110);
    assertEquals(12, ((int[][]) game.get("Actor", "enemyStats")).length);
    assertEquals(5, ((int[][]) game.get("Actor", "enemyStats"))[11].length);
    assertEquals(12, ((int[][]) game.get("Actor", "bulletStats")).length);
    assertEquals(5, ((int[][]) game.get("Actor", "upgradeGains")).length);
    for (String table : new String[] { "gunLevels", "wingmanLevels", "laserLevels" })
      assertEquals(3, ((int[][]) game.get("Actor", table)).length);
    assertEquals(3, ((int[][]) game.get("Actor", "playerStats"))[0].length);
    assertEquals(5, ((int[][]) game.get("Actor", "bossStats6"))[0].length);

    short[][][] paths = (short[][][]) game.get("GameCanvas", "pathData");
    // Each path has a matching frameParams row, so the two tables must have the same count.
    assertEquals(paths.length, ((byte[][]) game.get("GameCanvas", "frameParams")).length);
    assertEquals(6, paths.length);
    assertEquals(-256, paths[0][0][1]);

    short[] cfX = (short[]) game.get("GameCanvas", "cfX");
    short[] cfY = (short[]) game.get("GameCanvas", "cfY");
    assertEquals(256, cfX[0]);
    assertEquals(0, cfY[0]);
    assertEquals(-256, cfX[45]);
    assertEquals(256, cfY[22]);

    Object[] resources = (Object[]) game.get("GameCanvas", "resourceTable");
    assertEquals(32, resources.length);
    int[] sizes = (int[]) game.get("Resource", "sizes");
    // the bosses of stages 2-6 share stage 1's animation (flag 0x80) and keep their own hit boxes
    assertSame(resources[13], resources[14]);
    assertEquals(56, sizes[13]);
    assertEquals(58, sizes[14]);
    assertNotSame(resources[0], resources[1]);
    assertEquals(4, ((byte[][]) Game.field(resources[24], "actions")).length);
  }

  @Test
  public void spriteDrawsTheRegionOfTheFrame() throws Exception {
    Game game = Game.toMenu(false);
    // Sprite comes from the emulator's MIDlet class loader, so it is built through its declared
    // no-argument constructor, made accessible, not with new.
    Constructor<?> make = game.type("Sprite").getDeclaredConstructor();
    make.setAccessible(true);
    Object sprite = make.newInstance();
    invoke(sprite, "load", new Class[] { String.class }, "/item");
    invoke(sprite, "setPosition", new Class[] { int.class, int.class }, 3, 0);
    invoke(sprite, "prepare", new Class[0]);
    short[] sizes = (short[]) Game.field(sprite, "frameSizes");
    assertArrayEquals(new short[] { 14, 14, 14, 14, 14, 14, 14, 14 }, sizes);

    // A new mutable MIDP image starts all white, so row[0], left of the sprite, gives the
    // background colour.
    Image image = Image.createImage(60, 40);
    Graphics g = image.getGraphics();
    invoke(sprite, "drawFrame", new Class[] { Graphics.class, int.class, int.class, int.class, int.class }, g, 2, 10,
        10, 0);
    int[] row = new int[60];
    image.getRGB(row, 0, 60, 0, 12, 60, 1);
    int white = row[0];
    // Drawing at x 10 with the sprite positioned at x 3 puts its left edge at 13. A frame 14 wide
    // then covers 13 to 26, so only those pixels of row 12 differ from the background.
    for (int x = 0; x < 60; ++x)
      assertEquals("pixel " + x, x >= 13 && x < 27, row[x] != white);
  }

  /**
   * getDeclaredMethod finds only methods declared on the target's own class, not inherited ones.
   * setAccessible lets private members of the game's classes be called.
   */
  private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
    Method m = target.getClass().getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(target, args);
  }
}
