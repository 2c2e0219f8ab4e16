import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The end of a game in level mode: from the last level (unlocked by the cheat, chosen as the start
 * level in the Play menu) a clear leads to the ending (state 12), the results page (GameScreen
 * state 9, Sprite modes 8 then 9), then the title; the score is stored in record 1.
 */
public class ResultsTest {
  @Test
  public void lastLevelEndsWithResultsThenTitle() throws Exception {
    Phone phone = new Phone("PP-Cheats-Enabled: 1");
    Play play = new Play(phone);
    play.startLastLevel();
    assertEquals(46, play.counter(1));
    play.clearRound("867309");
    int score = play.counter(2);
    play.waitScene(12, 15000);
    phone.waitFor("state", 9, 3000);
    Object page = Phone.get(phone.screen, "activeScene");
    assertEquals(8, Phone.get(page, "mode"));
    for (long end = System.currentTimeMillis() + 3000; !Integer.valueOf(9).equals(Phone.get(page, "mode")); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("no results page"); }
    }
    // The page leaves by itself for the title.
    phone.waitFor("state", 1, 8000);
    for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
      Object title = Phone.get(phone.screen, "activeScene");
      if (title != page && Integer.valueOf(1).equals(Phone.get(title, "mode"))) { break; }
      if (System.currentTimeMillis() > end) { throw new AssertionError("no title"); }
    }
    // Record 1: score, stage, level, flags (bit 0 normal difficulty, bit 1 stage mode).
    int[] scores = GameScreen.loadInts(1, 20, false);
    assertArrayEquals(new int[] {score, 14, 46, 1}, java.util.Arrays.copyOf(scores, 4));
  }
}
