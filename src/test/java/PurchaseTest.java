/*
 * Plays stage 1 to its boss and the purchase offer (state 62), then checks both outcomes of the
 * Purchase class: a refused buy that leaves the offer up, and a paid result code that leads on to
 * stage two.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The end of the trial: the billing stand-in answers unpaid.
 */
public class PurchaseTest {
  @Test
  public void unpaidPlayerMeetsTheOfferAfterTheFirstBossAndIsRefused() {
    Game game = Game.toShop().play();
    game.killBoss();
    game.waitState(62);
    game.press(-6);
    game.frames(3);
    assertEquals("1302", game.get("Purchase", "resultCode"));
    assertEquals(62, game.state());
    game.press(-7);
    assertEquals(true, game.get("GameCanvas", "quitting"));
  }

  @Test
  public void paidResultCodeThanksAndOpensStageTwo() {
    Game game = Game.toShop().play();
    game.killBoss();
    game.waitState(62);
    // The game reacts to the paid code on its own, moving to state 63 with no key.
    game.set("Purchase", "resultCode", "1300");
    game.waitState(63);
    game.press(-6);
    game.waitState(49);
    assertEquals(1, game.integer("GameCanvas", "stage"));
    assertEquals(1, ((byte[]) game.get("GameCanvas", "saveState"))[0]);
  }
}
