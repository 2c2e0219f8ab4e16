import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Game over at 0 lives, in stage mode and hard mode (2 lives): each walk into the boss costs a
 * life, and the third ends the game (state 11) with the results page (GameScreen state 9, param 4:
 * score, progress and the counters it is made of); the score is stored in record 1, and OK
 * returns to the title.
 */
public class GameOverTest {
  @Test
  public void lastLifeEndsTheGameWithResults() throws Exception {
    Phone phone = new Phone();
    Play play = new Play(phone);
    Object menu = phone.toMainMenu();
    phone.press(Phone.FIRE);
    phone.downTo(menu, 2);
    phone.press(Phone.FIRE); // difficulty: hard
    assertEquals(3, play.options(0) & 3); // hard, stage mode
    play.upTo(menu, 1);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 5000);
    play.waitScene(5, 20000);
    assertEquals(2, play.counter(3));
    play.catchItems(20000, 1);
    int score = play.counter(2);
    assertTrue("score " + score, score > 0);
    for (int lives = 2; lives > 0; lives--) {
      play.walkIntoBoss(30000);
      play.waitScene(4, 10000);
      assertEquals(lives - 1, play.counter(3));
      play.waitScene(5, 10000);
    }
    play.walkIntoBoss(30000);
    play.waitScene(8, 10000);
    play.waitScene(11, 10000);
    assertEquals(0, play.counter(3));
    // Stored at once: score, stage, level, flags (hard, so bit 0 clear; bit 1 stage mode).
    assertArrayEquals(new int[] {score, 0, 0, 2}, Arrays.copyOf(GameScreen.loadInts(1, 20, false), 4));
    Object page = play.page();
    String[] lines = play.pageLines(page);
    assertEquals(Phone.text("en", 95) + ":|7", lines[0]);
    assertEquals(Phone.text("en", 96) + ":|6", lines[1]); // comic tokens, with comics
    assertEquals(Phone.text("en", 98) + ":|5", lines[2]); // progress, below 100 %
    assertEquals("%1 " + Phone.text("en", 103) + " 420", lines[4]);
    assertEquals("%4 " + Phone.text("en", 103) + " 60", lines[lines.length - 1]);
    // OK returns to the title.
    Thread.sleep(500);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 1, 3000);
  }
}
