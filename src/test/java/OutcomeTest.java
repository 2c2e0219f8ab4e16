import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The outcome of a round in level mode and hard mode (set in the Play menu): 2 lives; a clear
 * (state 7, then 8) leads to the next level in the next phase, and the best level reached is
 * saved as a start point.
 */
public class OutcomeTest {
  @Test
  public void clearsLeadToTheNextLevelAndPhase() throws Exception {
    Phone phone = new Phone("PP-Cheats-Enabled: 1");
    Play play = new Play(phone);
    Object menu = phone.toMainMenu();
    phone.press(Phone.FIRE);
    phone.downTo(menu, 2);
    phone.press(Phone.FIRE); // difficulty: hard
    phone.downTo(menu, 3);
    phone.press(Phone.RIGHT); // count by levels
    assertEquals(1, play.options(0) & 3);
    play.upTo(menu, 1);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 5000);
    play.waitScene(5, 20000);
    assertEquals(2, play.counter(3));
    assertEquals(0, play.counter(1));
    assertEquals(1, play.field("phase"));
    // The one-item-left cheat (with invincibility, so that no death comes first).
    play.clearRound("867309");
    assertEquals(2, ((Integer) Phone.get(phone.screen, "cheatFlags")) & 2);
    play.waitScene(8, 10000);
    play.waitScene(5, 30000);
    assertEquals(1, play.counter(1));
    assertEquals(2, play.field("phase"));
    assertEquals(2, play.counter(3));
    // The best level is a start point: the saved option record holds it.
    assertEquals(1, play.options(6));
    assertEquals(1, GameScreen.loadInts(0, 8, false)[6]);
  }
}
