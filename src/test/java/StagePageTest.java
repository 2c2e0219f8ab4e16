import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Stage mode (the default): a stage's rounds come in phases 1, 2, 4 and 3, each cleared by
 * catching the last item (the one-item-left cheat); phase 5 is left out unless the flier was
 * struck. Then the stage page (GameScreen state 9, param 0): "Stage 1 cleared", the story, the
 * points, total, extra lives and comic tokens; OK goes on with the next stage.
 */
public class StagePageTest {
  @Test
  public void stageEndsWithItsPageThenGoesOn() throws Exception {
    Phone phone = new Phone("PP-Cheats-Enabled: 1");
    Play play = new Play(phone);
    play.start(phone.toMainMenu());
    assertEquals(1, play.field("phase"));
    assertEquals(0, play.counter(0));
    play.cheat("867309"); // invincible, so that no life is lost on the way
    for (int phase : new int[] {2, 4, 3}) {
      play.clearAndNext(5, 30000);
      assertEquals(phase, play.field("phase"));
      assertEquals(0, play.counter(0));
    }
    play.clearAndNext(9, 30000);
    int score = play.counter(2);
    Object page = play.page();
    assertEquals(1, play.counter(0)); // the next stage, level 5 (level 4 is phase 5, left out)
    assertEquals(5, play.counter(1));
    List<String> lines = Arrays.asList(play.pageLines(page));
    assertEquals("$" + Phone.text("en", 90) + " 1 " + Phone.text("en", 93), lines.get(0));
    // Points gained, total, extra lives, comic tokens: values drawn by the page.
    int at = lines.indexOf(Phone.text("en", 91) + ":|1");
    assertTrue(lines.toString(), at > 1);
    assertEquals(Arrays.asList(Phone.text("en", 95) + ":|2", Phone.text("en", 92) + ":|3", Phone.text("en", 96) + ":|4"),
        lines.subList(at + 1, at + 4));
    // OK goes on: the intro of the next round, in stage 2, phase 1, with the score kept.
    Thread.sleep(300);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 3000);
    play.waitScene(3, 5000);
    assertEquals(1, play.field("phase"));
    assertEquals(score, play.counter(2));
    assertEquals(score, play.counter(18));
  }
}
