/*
 * Each test drives the running game through the Game harness. It reaches the shop or a stage,
 * sends key codes with press and hold, waits for state numbers, and reads or sets private fields
 * by class and field name. Changes to live actors are made inside inGame runnables, and then
 * frames(n) or waitFor lets the game loop act on them. The private helpers below wrap the
 * recurring setups: money and level items on the player, hostile shots, losing a life, and
 * clearing stage one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs of the actor pool and its rules, played through GameCanvas as the game runs them.
 */
public class ActorTest {
  /**
   * Sprite ids loaded in every stage; any other id must be loaded exactly when bit 0 of its
   * stageMasks entry is set.
   */
  private static final int[] ALWAYS_LOADED = { 0, 13, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };

  @Test
  public void shopBuysAndSellsUpgradeLevels() {
    Game game = Game.toShop();
    // Positions are stored shifted left by 8, so >> 8 gives pixels.
    assertEquals(145, Game.integer(game.player(), "posX") >> 8);
    assertEquals(163, Game.integer(game.player(), "posY") >> 8);
    game.set("Actor", "upgradePoints", 3);
    // Two downs put the shop cursor on row 2, the wingmen, and each right then buys a level with a
    // point.
    game.press(-2);
    game.press(-2);
    game.press(-4);
    game.press(-4);
    int[] levels = (int[]) game.get("Actor", "upgradeLevels");
    assertEquals(2, levels[2]);
    // Shop level 2 gives 2 wingmen: finishLevel lowers the level to 1 for createWingmen, which
    // makes level + 1.
    assertEquals(2, ((Object[]) game.get("Actor", "wingmen")).length);
    game.press(-3);
    assertEquals(1, levels[2]);
    assertEquals(1, ((Object[]) game.get("Actor", "wingmen")).length);
    // Selling a level hands its point back: 3 - 2 + 1 = 2.
    assertEquals(2, game.integer("Actor", "upgradePoints"));
    game.press(-2);
    game.press(-2);
    game.press(-4);
    // Two more downs reach row 4, and level 1 there makes finishLevel spawn the satellite, type
    // 27.
    assertEquals(1, levels[4]);
    assertEquals(1, game.actors(27).size());
    game.press(-3);
    assertNull(game.get("Actor", "satellite"));
    assertEquals(0, game.actors(27).size());
    // A second sell at satellite level 0 leaves it at 0.
    game.press(-3);
    assertEquals(0, levels[4]);
    // points left: the message first
    game.press(-5);
    game.waitState(50);
    game.press(-5);
    game.waitState(49);
    // Back from the message the cursor is on the gun, so both points make the gun shop level 2.
    game.press(-4);
    game.press(-4);
    assertEquals(0, game.integer("Actor", "upgradePoints"));
    game.press(-5);
    game.waitState(9);
    // back from the message the cursor is on the gun; play levels are one lower
    game.waitState(10);
    // Play levels are one lower: gun 2 becomes 1, satellite 0 becomes -1, so there is no satellite
    // and one wingman.
    assertEquals(1, levels[0]);
    assertEquals(-1, levels[4]);
    assertEquals(1, game.actors(26).size());
    assertEquals(0, game.actors(27).size());
  }

  @Test
  public void playMovesFiresAndFightsEnemies() {
    final Game game = Game.toShop().play();
    long[] masks = (long[]) game.get("Resource", "stageMasks");
    Object[] sprites = (Object[]) game.get("GameCanvas", "sprites");
    for (int t = 0; t < 32; ++t) {
      boolean always = false;
      for (int a : ALWAYS_LOADED)
        always |= a == t;
      // Each sprite is loaded exactly when it is always needed or flagged for this stage.
      assertEquals("sprite " + t, always || (masks[t] & 1) != 0, sprites[t] != null);
    }
    final Object player = game.player();
    int x = Game.integer(player, "posX");
    game.hold(-4, 4);
    assertTrue(Game.integer(player, "posX") > x);
    int y = Game.integer(player, "posY") - (game.integer("GameCanvas", "cameraY") << 8);
    x = Game.integer(player, "posX");
    // Key 49 moves the player left and up at once. The y check is taken relative to the camera
    // because scrolling also adds to posY.
    game.hold(49, 4);
    assertTrue(Game.integer(player, "posX") < x);
    assertTrue(Game.integer(player, "posY") - (game.integer("GameCanvas", "cameraY") << 8) < y);
    game.hold(-3, 40);
    // Held long enough, the left clamp stops the player's centre at 10 pixels.
    assertEquals(10, Game.integer(player, "posX") >> 8);
    // Type 25 shots show the gun has fired.
    assertFalse(game.actors(25).isEmpty());

    // the first enemy comes up from the bottom on its path and fires at the player
    game.waitFor("an enemy", new Game.Check() {
      public boolean done() {
        return !game.actors(1).isEmpty();
      }
    });
    final Object enemy = game.actors(1).get(0);
    int enemyY = Game.integer(enemy, "posY");
    game.waitFor("an enemy shot", new Game.Check() {
      public boolean done() {
        return !game.actors(22).isEmpty();
      }
    });
    // The enemy's path has carried it up the screen by the time it shoots.
    assertTrue(Game.integer(enemy, "posY") < enemyY);
    // under the player's gun it dies: a kill, its score
    game.inGame(new Runnable() {
      public void run() {
        // Straight shots travel in direction 22, so sharing the enemy's x puts it under the
        // player's fire.
        Game.set(player.getClass(), player, "posX", Game.field(enemy, "posX"));
      }
    });
    game.waitFor("the kill", new Game.Check() {
      public boolean done() {
        return game.integer("Actor", "killCount") == 1;
      }
    });
    // With bonusLevel 0 the kill scores row[1] * 1, here 100.
    assertEquals(100, game.integer("Actor", "score"));

    // money raises the points; a level item gives its effect
    takeMoney(game);
    // Dropped money has pickup index -1 and adds a point while the shop has levels left to sell.
    assertEquals(1, game.integer("Actor", "upgradePoints"));
    takeLevelItem(game, 0);
    assertEquals(1, game.integer("Actor", "powerLevel"));
    int health = Game.integer(player, "health");
    takeLevelItem(game, 1);
    assertEquals(health + 1, Game.integer(player, "health"));
    takeLevelItem(game, 2);
    assertEquals(1, game.integer("Actor", "bonusLevel"));
  }

  @Test
  public void moneyPastWhatTheShopCanSellLeavesTheNextShopFreeToStart() {
    final Game game = Game.toShop();
    game.set("Purchase", "purchased", true);
    game.inGame(new Runnable() {
      public void run() {
        // Shop level 3 everywhere means every play level will be 2, the top.
        java.util.Arrays.fill((int[]) game.get("Actor", "upgradeLevels"), 3);
      }
    });
    game.play();
    // With all play levels at 2 the unsold count is 0, so the money is taken and removed without
    // adding a point.
    takeMoney(game);
    assertTrue(game.actors(24).isEmpty());
    assertEquals(0, game.integer("Actor", "upgradePoints"));
    game.killBoss();
    // A paid game goes to state 32 once the boss is dead.
    game.waitState(32);
    game.press(-5);
    game.waitState(49);
    // The next shop, with nothing left to buy, must still let play start.
    game.play();
  }

  @Test
  public void losingTheLastLifeEndsInRetryOrMenu() {
    Game game = Game.toShop().play();
    loseLife(game);
    game.waitState(37);
    // With one life, the last hit leads through state 37 to the retry choice, 53.
    game.waitState(53);
    game.press(-6);
    game.waitState(10);
    // Game.output holds printed text; the retry must not print a paint failure.
    assertFalse(Game.output.toString().contains("Paint Exception"));
    // Retrying restores the stage's start health and a single life.
    assertEquals(5, Game.integer(game.player(), "health"));
    assertEquals(1, game.integer("Actor", "lives"));
    loseLife(game);
    game.waitState(53);
    game.press(-7);
    // Refusing the retry goes to the main menu, state 7.
    game.waitState(7);
  }

  @Test
  public void stageClearSavesAndOpensTheNextShopUntilGameClear() {
    Game game = Game.toShop();
    int score = clearStageOneWithAGunLevel(game);
    // The helper returns the stage score, which the boss kill should lift to at least 3000.
    assertTrue(score >= 3000);
    assertEquals(1, game.integer("GameCanvas", "stage"));
    int[] levels = (int[]) game.get("Actor", "upgradeLevels");
    // The gun level bought in the shop comes back as shop level 1 after play.
    assertEquals(1, levels[0]);
    byte[] save = (byte[]) game.get("GameCanvas", "saveState");
    assertEquals(1, save[0]);
    assertEquals(2, save[2]);
    assertTrue(save[4] > 0);
    // The save record and the top high score take the new stage and score.
    assertEquals(score, ((int[]) game.get("GameCanvas", "highScores"))[0]);

    // Stage 5 is the last of the six boss tables, so its clear leads through 40 to the menu.
    game.set("GameCanvas", "stage", 5);
    game.play();
    game.killBoss();
    game.waitState(32);
    game.press(-5);
    game.waitState(40);
    game.press(-5);
    game.waitState(7);
    assertEquals(0, game.integer("GameCanvas", "stage"));
    // The stage and the gun level are reset for a new game.
    assertEquals(0, levels[0]);
  }

  @Test
  public void pauseResumesChangesVolumeAndLeaves() {
    Game game = Game.toShop().play();
    game.press(-7);
    game.waitState(11);
    game.press(-5);
    game.waitState(10);
    game.press(-7);
    game.waitState(11);
    game.press(-4);
    // From pause, -4 moves the selection to 2, where down and up then step the music volume to 1
    // and then 0.
    assertEquals(2, game.integer("GameCanvas", "selection"));
    game.press(-2);
    assertEquals(1, game.integer("GameCanvas", "musicVolumeLevel"));
    game.press(-1);
    assertEquals(0, game.integer("GameCanvas", "musicVolumeLevel"));
    game.press(-5);
    // Fire on the leave item asks first (state 55), and -6 cancels it with the selection kept.
    game.waitState(55);
    game.press(-6);
    game.waitState(11);
    assertEquals(2, game.integer("GameCanvas", "selection"));
    game.press(-4);
    assertEquals(1, game.integer("GameCanvas", "selection"));
    game.press(-5);
    // On item 1 fire leaves for the main menu.
    game.waitState(7);
  }

  @Test
  public void recordsLetTheMenuContinueAndShowTheBestScore() {
    Game game = Game.toShop();
    game.set("Actor", "powerLevel", 1);
    int score = clearStageOneWithAGunLevel(game);
    // stage 2: play lowers the levels, pause and main menu keep them for continue
    game.play();
    game.press(-7);
    game.waitState(11);
    game.press(-4);
    game.press(-4);
    game.press(-5);
    game.waitState(7);
    // The menu opens on continue because a save exists.
    assertEquals(0, game.integer("GameCanvas", "selection"));
    game.set("Actor", "lives", 3);
    game.set("Actor", "powerLevel", 0);
    // These changes are made after the save, so continue must restore the saved lives, power and
    // levels rather than keep them.
    game.press(-5);
    game.waitState(49);
    assertEquals(1, game.integer("GameCanvas", "stage"));
    assertEquals(1, ((int[]) game.get("Actor", "upgradeLevels"))[0]);
    // Continue gives back 2 lives and power 1, not the 3 and 0 set just before.
    assertEquals(2, game.integer("Actor", "lives"));
    assertEquals(1, game.integer("Actor", "powerLevel"));

    Game.keepRecords = true;
    try {
      // With keepRecords set, a fresh start still finds the stored save, high score and continue.
      game = Game.toMenu(false);
    } finally {
      Game.keepRecords = false;
    }
    assertEquals(0, game.integer("GameCanvas", "selection"));
    assertEquals(score, ((int[]) game.get("GameCanvas", "highScores"))[0]);
    assertTrue(((byte[]) game.get("GameCanvas", "saveState"))[4] > 0);
  }

  @Test
  public void levelEntrySpawnsOnceWhileItsActorLivesAndAgainWhenFreed() {
    final Game game = Game.toShop().play();
    final short[] slots = (short[]) game.get("GameCanvas", "actorSlot");
    game.inGame(new Runnable() {
      public void run() {
        game.set("GameCanvas", "cameraY", 100);
      }
    });
    game.frames(3);
    // actorSlot gives the actor of each level entry, here entry 1 once the camera reaches it.
    assertTrue(slots[1] >= 0);
    final Object[] result = new Object[1];
    game.inGame(new Runnable() {
      public void run() {
        result[0] = activate(game, 1);
        game.call("GameCanvas", "deactivateActor", new Class<?>[] { int.class }, slots[1]);
      }
    });
    // activateActor refuses an entry whose actor is still live.
    assertNull(result[0]);
    game.frames(3);
    // Once freed, the entry spawns again while it is in view.
    assertTrue(slots[1] >= 0);
  }

  @Test
  public void takenLevelItemIsNotOfferedAgain() {
    final Game game = Game.toShop().play();
    takeLevelItem(game, 0);
    final int slot = itemSlot(game, 0);
    final short[] slots = (short[]) game.get("GameCanvas", "actorSlot");
    final Object[] result = new Object[2];
    game.inGame(new Runnable() {
      public void run() {
        game.call("GameCanvas", "deactivateActor", new Class<?>[] { int.class }, slots[slot]);
        showEntry(game, slot);
        result[0] = activate(game, slot);
        showEntry(game, slot + 1);
        result[1] = activate(game, slot + 1);
      }
    });
    // The taken item's pickup flag blocks it, while the next entry can still activate.
    assertNull(result[0]);
    assertNotNull(result[1]);
  }

  @Test
  public void hitsCostHealthAndTheLastHitALife() {
    final Game game = Game.toShop().play();
    final Object player = game.player();
    game.set("Actor", "lives", 2);
    hostileShot(game);
    // A shot costs 1 of 5 health and starts the invulnerability timer.
    assertEquals(4, Game.integer(player, "health"));
    assertTrue(Game.integer(player, "timer") > 0);
    hostileShot(game);
    // A second shot during the timer costs nothing.
    assertEquals(4, Game.integer(player, "health"));
    // Waits out the timer before the last hit.
    game.frames(25);
    Game.set(player.getClass(), player, "health", 1);
    hostileShot(game);
    assertEquals(1, game.integer("Actor", "lives"));
    assertEquals(5, Game.integer(player, "health"));
    // With a life left, the player respawns at full health and play goes on.
    assertEquals(10, game.state());
  }

  @Test
  public void killedEnemyScoresTimesTheBonusAndCountsAKill() {
    final Game game = Game.toShop().play();
    game.set("Actor", "bonusLevel", 1);
    game.inGame(new Runnable() {
      public void run() {
        showEntry(game, 1);
        Object enemy = activate(game, 1);
        Game.set(enemy.getClass(), enemy, "health", 1);
        game.spawn(25, 22, Game.integer(enemy, "posX"), Game.integer(enemy, "posY"), false);
      }
    });
    game.frames(3);
    // With bonusLevel 1 the same kill scores 100 * (1 + 1).
    assertEquals(200, game.integer("Actor", "score"));
    assertEquals(1, game.integer("Actor", "killCount"));
    // An explosion, type 19, marks the kill.
    assertFalse(game.actors(19).isEmpty());
  }

  /**
   * Paid, one gun level bought in the shop of stage 1 (play level 0), the boss killed and the
   * results confirmed: returns the stage's score, with the shop of stage 2 open.
   */
  private static int clearStageOneWithAGunLevel(Game game) {
    // Being paid sends the boss kill to the results state 32, not 62.
    game.set("Purchase", "purchased", true);
    game.set("Actor", "upgradePoints", 1);
    // The cursor starts on the gun, so the single point buys gun level 1, which is play level 0.
    game.press(-4);
    game.play();
    assertEquals(0, ((int[]) game.get("Actor", "upgradeLevels"))[0]);
    game.killBoss();
    game.waitState(32);
    int score = game.integer("Actor", "score");
    game.press(-5);
    game.waitState(49);
    return score;
  }

  /**
   * Drops money on the player.
   */
  private static void takeMoney(final Game game) {
    final Object player = game.player();
    game.inGame(new Runnable() {
      public void run() {
        // A spawned item keeps param -1 from reset, so it counts as dropped money.
        game.spawn(24, 67, Game.integer(player, "posX"), Game.integer(player, "posY"), false);
      }
    });
    game.frames(3);
  }

  private static void loseLife(final Game game) {
    final Object player = game.player();
    game.inGame(new Runnable() {
      public void run() {
        // Health 1 with no timer makes the next hit cost the life.
        Game.set(player.getClass(), player, "health", 1);
        Game.set(player.getClass(), player, "timer", 0);
      }
    });
    hostileShot(game);
  }

  private static void hostileShot(final Game game) {
    final Object player = game.player();
    game.inGame(new Runnable() {
      public void run() {
        // A hostile shot on the player hits within the three frames.
        game.spawn(22, 22, Game.integer(player, "posX"), Game.integer(player, "posY"), true);
      }
    });
    game.frames(3);
  }

  /**
   * Brings level item `pickup` of the stage into view and puts the player on it.
   */
  private static void takeLevelItem(final Game game, int pickup) {
    final int slot = itemSlot(game, pickup);
    final Object player = game.player();
    game.inGame(new Runnable() {
      public void run() {
        showEntry(game, slot);
        Object item = activate(game, slot);
        Game.set(player.getClass(), player, "posX", Game.field(item, "posX"));
        Game.set(player.getClass(), player, "posY", Game.field(item, "posY"));
      }
    });
    game.frames(3);
  }

  private static int itemSlot(Game game, int pickup) {
    byte[] data = (byte[]) game.get("GameCanvas", "levelData");
    int[] offsets = (int[]) game.get("GameCanvas", "levelOffsets");
    for (int i = 0; i < offsets.length; ++i) {
      // Entry type is a u16 at offset + 2, and the pickup index is an s16 at offset + 12, so the
      // low bytes sit at + 3 and + 13.
      if (data[offsets[i] + 3] == 24 && data[offsets[i] + 13] == pickup)
        return i;
    }
    throw new AssertionError("no level item " + pickup);
  }

  /**
   * Puts the camera on the entry's spawn rectangle.
   */
  private static void showEntry(Game game, int slot) {
    short[] bounds = (short[]) game.get("GameCanvas", "levelBounds");
    // levelBounds holds four shorts per entry, with index + 1 the top; a camera 200 pixels above
    // it keeps the rectangle in the 320-pixel view.
    game.set("GameCanvas", "cameraY", bounds[(slot << 2) + 1] - 200);
  }

  private static Object activate(Game game, int slot) {
    // Returns the pool actor, or null when activation is refused.
    return game.call("GameCanvas", "activateActor", new Class<?>[] { int.class, boolean.class }, slot, false);
  }
}
