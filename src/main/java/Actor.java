import javax.microedition.lcdui.Graphics;

/**
 * Every actor of the pool: player, enemies, bosses, bullets, items, explosions, wingmen and the
 * satellite. Positions are world pixels << 8 of the actor's centre; only state 10 moves, fires and
 * collides, every other state leaves the actors standing.
 */
final class Actor {
  static Actor player;
  static int lives = 1;
  static int score;
  static int killCount;
  static int powerLevel;
  static int bonusLevel;
  static int flashStep = 10;
  static int trailY;
  // gun, armour, wingmen, laser, satellite: 0..3 in the shop, one lower (-1..2) in play
  static int[] upgradeLevels = new int[5];
  static int upgradePoints;
  static Actor[] wingmen;
  static Actor satellite;
  static boolean[] pickupFlags = new boolean[4];
  static short[] tempRect = new short[4];
  static int[][] enemyStats;
  static int[][] bulletStats;
  static int[][] upgradeGains;
  static int[][] gunLevels;
  static int[][] wingmanLevels;
  static int[][] laserLevels;
  static int[][] playerStats;
  static int[][] bossStats1;
  static int[][] bossStats2;
  static int[][] bossStats3;
  static int[][] bossStats4;
  static int[][] bossStats5;
  static int[][] bossStats6;
  // set once the player of a stage starts, that is once upgradeLevels hold play levels
  private static boolean playLevels;
  private static int playTicks;
  private static final int ITEM_DIR = 67;
  private static final int SHOT_DIR = 22;
  private static final int[] WING_X = { -28, 28, 0 };
  private static final int[] WING_Y = { -4, -4, -24 };

  int index = -1;
  int levelSlot;
  int spriteId = 32;
  int depth = -1;
  int posX;
  int posY;
  int health;
  private int velX;
  private int velY;
  private boolean hostile;
  private int damage;
  // path of an enemy, pickup index of an item (-1: dropped money), slot of a wingman, angle of the satellite
  private int param;
  private int part;
  private int partTicks;
  private int fireTicks;
  private int timer;
  private int action;
  private int frame;
  private int frameTicks;
  // killed or gone out of view: hidden until its level entry is out of view, so it does not spawn again
  private boolean gone;

  /**
   * Row r holds the comma-separated integers of strings[first + r].
   */
  static int[][] parseValues(int first, int count) {
    int[][] rows = new int[count][];
    for (int r = 0; r < count; ++r) {
      String text = GameCanvas.strings[first + r];
      int n = 1;
      for (int i = 0; i < text.length(); ++i) {
        if (text.charAt(i) == ',')
          ++n;
      }
      rows[r] = new int[n];
      int start = 0;
      for (int k = 0; k < n; ++k) {
        int end = text.indexOf(',', start);
        if (end < 0)
          end = text.length();
        rows[r][k] = Integer.parseInt(text.substring(start, end).trim());
        start = end + 1;
      }
    }
    return rows;
  }

  void reset() {
    spriteId = 32;
    depth = -1;
    velX = 0;
    velY = 0;
    hostile = false;
    health = 0;
    damage = 0;
    param = -1;
    part = 0;
    partTicks = 0;
    fireTicks = 0;
    timer = 0;
    action = 0;
    frame = 0;
    frameTicks = 0;
    gone = false;
  }

  /**
   * Refuses an active actor, and a level item whose pickup index was taken in this stage.
   */
  boolean activate(int index, int slot) {
    if (this.index >= 0)
      return false;
    if (slot >= 0) {
      int offset = GameCanvas.levelOffsets[slot];
      // Cast to short so a stored -1 (dropped money) stays negative and is not used as an index
      // into pickupFlags.
      int pickup = (short) GameCanvas.readBytesBigEndian(GameCanvas.levelData, offset + 12, 2);
      if (GameCanvas.readBytesBigEndian(GameCanvas.levelData, offset + 2, 2) == 24 && pickup >= 0
          && pickupFlags[pickup])
        return false;
    }
    reset();
    this.index = index;
    levelSlot = slot;
    return true;
  }

  boolean deactivate() {
    if (index < 0)
      return false;
    index = -1;
    return true;
  }

  /**
   * Reads this actor's level entry: u16 length, u16 type, u32 flags, s16 x, y, param.
   */
  void initFromLevel() {
    byte[] data = GameCanvas.levelData;
    int offset = GameCanvas.levelOffsets[levelSlot];
    int type = GameCanvas.readBytesBigEndian(data, offset + 2, 2);
    setType(type, ITEM_DIR);
    // The cast comes before the shift so negative world coordinates stay negative in the <<8 fixed
    // point.
    posX = (short) GameCanvas.readBytesBigEndian(data, offset + 8, 2) << 8;
    posY = (short) GameCanvas.readBytesBigEndian(data, offset + 10, 2) << 8;
    param = (short) GameCanvas.readBytesBigEndian(data, offset + 12, 2);
    if (type == 0) {
      player = this;
      health = startHealth();
      trailY = posY;
      GameCanvas.initCamera();
      playLevels = true;
      wingmen = createWingmen();
      satellite = upgradeLevels[4] >= 0 ? spawnSatellite() : null;
    } else if (type <= 18) {
      hostile = true;
      health = type <= 12 ? enemyStats[type - 1][0] : bossRow()[0];
      if (type <= 12)
        action = GameCanvas.frameParams[param][1];
    } else if (type == 24) {
      // Dropped money (param -1) takes action 3, the same action hit gives the money it drops.
      action = param >= 0 ? param : 3;
    }
  }

  static Actor spawn(int type, int dir, int x, int y, boolean hostile) {
    Actor actor = GameCanvas.activateActor(-1, false);
    if (actor == null)
      return null;
    actor.setType(type, dir);
    actor.posX = x;
    actor.posY = y;
    actor.hostile = hostile;
    if (type == 0)
      player = actor;
    return actor;
  }

  /**
   * upgradeLevels[2] + 1 wingmen beside the player, with the levels as in play.
   */
  static Actor[] createWingmen() {
    int count = upgradeLevels[2] + 1;
    // Keeps the array length from going negative when the wingman level is below -1.
    Actor[] result = new Actor[count > 0 ? count : 0];
    for (int i = 0; i < result.length; ++i) {
      result[i] = spawn(26, 0, player.posX + (WING_X[i] << 8), player.posY + (WING_Y[i] << 8), false);
      // The slot indexes WING_X and WING_Y, so there are at most three wingmen.
      result[i].param = i;
    }
    return result;
  }

  /**
   * Removes the old wingmen and satellite and brings the levels to shop levels: cleared for a new
   * game (stage 0), raised again where play lowered them. The shop is drawn from camera 0,0.
   */
  static void prepareLevel() {
    if (wingmen != null) {
      for (int i = 0; i < wingmen.length; ++i)
        remove(wingmen[i]);
    }
    remove(satellite);
    wingmen = null;
    satellite = null;
    // A new game clears the levels. Otherwise they are raised only if play lowered them, so a
    // second call raises nothing.
    for (int k = 0; k < upgradeLevels.length; ++k) {
      if (GameCanvas.stage == 0)
        upgradeLevels[k] = 0;
      else if (playLevels)
        ++upgradeLevels[k];
    }
    if (GameCanvas.stage == 0)
      upgradePoints = 0;
    playLevels = false;
    GameCanvas.cameraX = 0;
    GameCanvas.cameraY = 0;
  }

  /**
   * Creates the shop's wingmen and satellite for the shop levels around the player.
   */
  static void finishLevel() {
    // createWingmen counts play levels (level + 1 wingmen), so the shop level is lowered for the
    // call. Shop level 2 gives 2 wingmen.
    --upgradeLevels[2];
    wingmen = createWingmen();
    ++upgradeLevels[2];
    // In play the satellite comes at level 0 and up, in the shop at level 1 and up: the same
    // upgrade.
    if (upgradeLevels[4] > 0)
      satellite = spawnSatellite();
  }

  void update() {
    if (GameCanvas.state != 10 || spriteId == 32)
      return;
    if (gone) {
      int i = levelSlot << 2;
      // Four bounds per slot. The actor is freed only once its spawn rectangle lies fully below or
      // fully above the 320-pixel view.
      if (GameCanvas.levelBounds[i + 1] >= GameCanvas.cameraY + 320 || GameCanvas.levelBounds[i + 3] <= GameCanvas.cameraY)
        GameCanvas.deactivateActor(index);
      return;
    }
    // Animation runs before the type's update, so an explosion retires on the tick its last frame
    // ends.
    boolean wrapped = animate();
    if (spriteId == 0) {
      updatePlayer();
    } else if (spriteId <= 12) {
      updateEnemy(enemyStats[spriteId - 1]);
    } else if (spriteId <= 18) {
      updateBoss(bossRow());
    } else if (spriteId == 19) {
      if (wrapped)
        retire();
    } else if (spriteId == 24) {
      updateItem();
    } else if (spriteId == 26) {
      updateWingman();
    } else if (spriteId == 27) {
      updateSatellite();
    } else if (spriteId != 30 && spriteId != 31) {
      updateBullet();
    }
  }

  void draw(Graphics g) {
    Resource res = GameCanvas.resourceTable[spriteId];
    Sprite sprite = res.sprite;
    if (sprite == null)
      return;
    // The action wraps over the table, so an action number past the last one (money's 3) still
    // draws.
    byte[] frames = res.actions[action % res.actions.length];
    int f = frames[frame << 1];
    sprite.drawFrame(g, f, (posX >> 8) - GameCanvas.cameraX - (sprite.frameSizes[f << 1] >> 1),
        (posY >> 8) - GameCanvas.cameraY - (sprite.frameSizes[(f << 1) + 1] >> 1), 0);
  }

  private void setType(int type, int dir) {
    spriteId = type;
    if (GameCanvas.sprites[type] != null)
      GameCanvas.resourceTable[type].sprite = GameCanvas.sprites[type];
    if (type == 0 || type == 26 || type == 27)
      depth = 6;
    else if (type <= 12)
      depth = 3;
    else if (type <= 18)
      depth = 2;
    else if (type == 19)
      depth = 7;
    else if (type == 24)
      depth = 4;
    else
      depth = 5;
    if (type >= 19 && type <= 30) {
      damage = bulletStats[type - 19][0];
      setSpeed(dir, bulletStats[type - 19][1]);
    }
  }

  private void setSpeed(int dir, int speed) {
    velX = speed * GameCanvas.cfX[dir];
    velY = speed * GameCanvas.cfY[dir];
  }

  /**
   * Advances the animation; true when the action has just played through.
   */
  private boolean animate() {
    byte[][] actions = GameCanvas.resourceTable[spriteId].actions;
    byte[] frames = actions[action % actions.length];
    // The frame table holds (sprite frame, ticks) pairs: entry frame << 1 is the frame, the next
    // byte how long it shows.
    if (++frameTicks < frames[(frame << 1) + 1])
      return false;
    frameTicks = 0;
    if (++frame < frames.length >> 1)
      return false;
    frame = 0;
    return true;
  }

  private void updatePlayer() {
    if (depth < 0)
      return;
    int speed = playerStats[0][0] << 8;
    // Each diagonal key bit (32, 128, 2048, 8192) sits in one vertical and one horizontal mask, so
    // it moves on both axes.
    if (GameCanvas.isKeyHeld(1 | 32 | 128))
      posY -= speed;
    if (GameCanvas.isKeyHeld(2 | 2048 | 8192))
      posY += speed;
    if (GameCanvas.isKeyHeld(4 | 32 | 2048))
      posX -= speed;
    if (GameCanvas.isKeyHeld(8 | 128 | 8192))
      posX += speed;
    // The player moves with the scroll, so it keeps its place on the screen while the world moves.
    if (GameCanvas.scrolling)
      posY += GameCanvas.cameraSpeed << 8;
    // Half the player's size in fixed point: a size of 20 gives 10 << 8 = 2560.
    int half = Resource.sizes[0] << 7;
    posX = Math.max((GameCanvas.cameraX << 8) + half, Math.min(((GameCanvas.cameraX + 240) << 8) - half, posX));
    posY = Math.max((GameCanvas.cameraY << 8) + half, Math.min(((GameCanvas.cameraY + 320) << 8) - half, posY));
    if (timer > 0)
      --timer;
    ++playTicks;
    int gun = upgradeLevels[0];
    // With no gun level (-1) the player fires one shot at playerStats[0][1] ticks. Otherwise
    // gunLevels gives [0] shots and [1] interval.
    if (playTicks % (gun < 0 ? playerStats[0][1] : gunLevels[gun][1]) == 0) {
      int count = gun < 0 ? 1 : gunLevels[gun][0];
      for (int j = 0; j < count; ++j)
        fire(powerLevel > 0 ? 29 : 25, SHOT_DIR + ((j & 1) == 0 ? -(j >> 1) : (j >> 1) + 1), 0,
            (gun + 1) * upgradeGains[0][0]);
    }
    int laser = upgradeLevels[3];
    if (laser >= 0 && playTicks % laserLevels[laser][0] == 0)
      fire(23, SHOT_DIR, 0, (laser + 1) * upgradeGains[3][0]);
  }

  /**
   * A hostile hit or touch: costs health, shakes the screen and gives a short invulnerability; the
   * last hit costs a life, and with none left the game is over.
   */
  private void hurt(int amount) {
    // The timer is the invulnerability left after a hit. No damage is taken while it runs.
    if (timer > 0)
      return;
    health -= amount;
    GameCanvas.shakeScreen();
    timer = playerStats[0][2];
    if (health > 0)
      return;
    spawn(19, 0, posX, posY, false);
    if (--lives > 0) {
      health = startHealth();
    } else {
      // depth -1 hides the player: updatePlayer stops, and bullets, enemies and items skip it.
      depth = -1;
      GameCanvas.setState(37);
    }
  }

  /**
   * Follows its path; parts give velocity, frames, shot interval (0: the enemy's own), shot
   * direction (-1: at the player), bullet type and shots.
   */
  private void updateEnemy(int[] row) {
    short[][] path = GameCanvas.pathData[param];
    short[] p = path[part];
    posX += p[0];
    posY += p[1];
    if (++partTicks >= p[2]) {
      partTicks = 0;
      if (++part >= path.length)
        part = GameCanvas.frameParams[param][0] == 1 ? 0 : path.length - 1;
    }
    if (outOfView(48)) {
      retire();
      return;
    }
    // The enemy lives up to 48 pixels outside the view but fires only while inside it.
    if (++fireTicks >= (p[3] > 0 ? p[3] : row[2]) && !outOfView(0)) {
      fireTicks = 0;
      int shots = p[6] > 1 ? p[6] : 1;
      for (int k = 0; k < shots; ++k)
        fire(p[5] > 0 ? p[5] : 22, (p[4] >= 0 ? p[4] : aim()) + (k * 2 - shots + 1) * 3, row[3], 0);
    }
    touchPlayer();
  }

  /**
   * Rides with the world until it is 240 pixels down the screen, where scrolling stops; then moves
   * side to side and fires 20, 21 (three ways) and 28 in turn. Once killed it waits for the flash to
   * end and closes the stage.
   */
  private void updateBoss(int[] row) {
    if (health <= 0) {
      // hit sets flashStep to 0. The stage closes only once the flash has run past step 6.
      if (flashStep > 6)
        GameCanvas.setState(Purchase.purchased ? 32 : 62);
      return;
    }
    if (GameCanvas.scrolling) {
      // Scrolling stops when the boss reaches 240 pixels down the screen. Only then does it start
      // sideways at row[4].
      if ((posY >> 8) - GameCanvas.cameraY <= 240) {
        GameCanvas.scrolling = false;
        velX = row[4] << 8;
      }
    } else {
      posX += velX;
      if ((posX >> 8) < 40 || (posX >> 8) > 200)
        velX = -velX;
      if (++fireTicks % row[2] == 0) {
        // The turn is counted after the increment. At row[2] ticks the three-way shot of 21 fires,
        // at 2·row[2] the 28, at 3·row[2] the 20.
        int turn = fireTicks / row[2] % 3;
        int dir = aim();
        if (turn == 1) {
          for (int k = -1; k <= 1; ++k)
            fire(21, dir + k * 5, row[3], 0);
        } else {
          fire(turn == 0 ? 20 : 28, dir, row[3], 0);
        }
      }
    }
    touchPlayer();
  }

  private void updateBullet() {
    posX += velX;
    posY += velY;
    if (outOfView(16)) {
      retire();
      return;
    }
    if (hostile) {
      // Hostile bullets test only the player. Friendly ones test only visible enemies and bosses.
      if (player.depth >= 0 && touches(player)) {
        player.hurt(damage);
        retire();
      }
      return;
    }
    for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
      Actor target = GameCanvas.actors[i];
      // A killed boss has depth -1, so bullets pass through it while the flash runs.
      if (target.hostile && target.spriteId >= 1 && target.spriteId <= 18 && target.depth >= 0 && touches(target)) {
        target.hit(damage);
        retire();
        return;
      }
    }
  }

  /**
   * Damage from a friendly bullet; a kill scores row[1] times (1 + bonusLevel). An enemy counts a
   * kill and may drop money; the boss starts the flash.
   */
  private void hit(int amount) {
    if ((health -= amount) > 0)
      return;
    int[] row = spriteId <= 12 ? enemyStats[spriteId - 1] : bossRow();
    // With row[1] = 100 and bonusLevel 1, a kill scores 200.
    score += row[1] * (1 + bonusLevel);
    spawn(19, 0, posX, posY, false);
    if (spriteId <= 12) {
      ++killCount;
      Actor money;
      // row[4] is the percent chance of a drop, rolled from 1 to 100.
      if (GameCanvas.randomRange(1, 100) <= row[4] && (money = spawn(24, ITEM_DIR, posX, posY, false)) != null)
        money.action = 3;
      retire();
    } else {
      // The boss is not retired. Its health of 0 or less lets updateBoss wait for the flash.
      depth = -1;
      flashStep = 0;
      GameCanvas.shakeScreen();
    }
  }

  /**
   * Pickup index 0 power (up to 2), 1 repair, 2 bonus, 3 and dropped money (-1) an upgrade point
   * while the shop has levels left to sell (play levels go up to 2); a taken level item marks its
   * index so a retried stage does not offer it again.
   */
  private void updateItem() {
    posX += velX;
    posY += velY;
    if (outOfView(24)) {
      retire();
      return;
    }
    if (player.depth < 0 || !touches(player))
      return;
    // This flag is what activate reads to refuse the item on a retried stage.
    if (param >= 0)
      pickupFlags[param] = true;
    if (param == 0) {
      if (powerLevel < 2)
        ++powerLevel;
    } else if (param == 1) {
      ++player.health;
    } else if (param == 2) {
      ++bonusLevel;
    } else {
      int unsold = 0;
      for (int k = 0; k < upgradeLevels.length; ++k)
        unsold += 2 - upgradeLevels[k];
      if (upgradePoints < unsold)
        ++upgradePoints;
    }
    retire();
  }

  private void updateWingman() {
    if (player.depth < 0)
      return;
    posX = player.posX + (WING_X[param] << 8);
    posY = player.posY + (WING_Y[param] << 8);
    // This runs only in state 10, where upgradeLevels[2] is a play level from 0 to 2.
    if (playTicks % wingmanLevels[upgradeLevels[2]][0] == 0)
      fire(25, SHOT_DIR, 0, (upgradeLevels[2] + 1) * upgradeGains[2][0]);
  }

  /**
   * Circles the player 28 pixels out and fires with the player's gun.
   */
  private void updateSatellite() {
    if (player.depth < 0)
      return;
    // Out of 90 directions, a step of 2 a tick takes the satellite round in 45 ticks.
    param = (param + 2) % 90;
    posX = player.posX + GameCanvas.cfX[param] * 28;
    posY = player.posY + GameCanvas.cfY[param] * 28;
    if (playTicks % playerStats[0][1] == 0)
      fire(25, SHOT_DIR, 0, (upgradeLevels[4] + 1) * upgradeGains[4][0]);
  }

  private void touchPlayer() {
    if (player.depth >= 0 && touches(player))
      player.hurt(1);
  }

  /**
   * A bullet of the given type from this actor's side; speed 0 keeps the type's own speed.
   */
  private void fire(int type, int dir, int speed, int bonus) {
    // Wraps steps below 0 or past 89: -3 becomes 87. It only holds for dir from -90 up.
    dir = (dir + 90) % 90;
    Actor shot = spawn(type, dir, posX, posY, hostile);
    if (shot == null)
      return;
    if (speed > 0)
      shot.setSpeed(dir, speed);
    // The bonus adds to the bullet type's base damage.
    shot.damage += bonus;
  }

  /**
   * The cfX/cfY direction nearest to the player.
   */
  private int aim() {
    int dx = (player.posX - posX) >> 8;
    int dy = (player.posY - posY) >> 8;
    int best = 0;
    // Starting at MIN_VALUE, direction 0 wins when the player sits on this actor (every dot
    // product is 0).
    int max = Integer.MIN_VALUE;
    for (int i = 0; i < 90; ++i) {
      int dot = GameCanvas.cfX[i] * dx + GameCanvas.cfY[i] * dy;
      if (dot > max) {
        max = dot;
        best = i;
      }
    }
    return best;
  }

  /**
   * Hit boxes are squares of Resource.sizes around the centres.
   */
  private boolean touches(Actor other) {
    // tempRect is one shared scratch array, so touches must not run twice at the same time.
    short[] rect = tempRect;
    int half = Resource.sizes[spriteId] >> 1;
    rect[0] = (short) -half;
    rect[1] = (short) -half;
    rect[2] = (short) half;
    rect[3] = (short) half;
    GameCanvas.shiftRect(rect, posX >> 8, posY >> 8);
    int otherHalf = Resource.sizes[other.spriteId] >> 1;
    int x = other.posX >> 8;
    int y = other.posY >> 8;
    // The comparisons are strict: boxes that only meet at an edge do not touch.
    return rect[0] < x + otherHalf && rect[2] > x - otherHalf && rect[1] < y + otherHalf && rect[3] > y - otherHalf;
  }

  private boolean outOfView(int margin) {
    int x = (posX >> 8) - GameCanvas.cameraX;
    int y = (posY >> 8) - GameCanvas.cameraY;
    return x < -margin || x > 240 + margin || y < -margin || y > 320 + margin;
  }

  /**
   * Frees a spawned actor; one of a level entry is only hidden until its entry is out of view.
   */
  private void retire() {
    // Spawned actors go back to the pool. A level actor is kept hidden so its entry does not spawn
    // it again while in view.
    if (levelSlot < 0) {
      GameCanvas.deactivateActor(index);
    } else {
      gone = true;
      depth = -1;
    }
  }

  private int startHealth() {
    // Stage base health plus armour. Armour -1 adds nothing.
    return Integer.parseInt(GameCanvas.strings[GameCanvas.stage]) + (upgradeLevels[1] + 1) * upgradeGains[1][0];
  }

  private int[] bossRow() {
    int[][][] rows = { bossStats1, bossStats2, bossStats3, bossStats4, bossStats5, bossStats6 };
    // Only the first row of each boss table is read.
    return rows[spriteId - 13][0];
  }

  private static Actor spawnSatellite() {
    return spawn(27, 0, player.posX, player.posY + (20 << 8), false);
  }

  private static void remove(Actor actor) {
    if (actor != null && actor.index >= 0)
      GameCanvas.deactivateActor(actor.index);
  }
}
