import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * High scores: the score of a finished game goes into record 1; the main menu's high-score page
 * lists it (score, level, difficulty, mode), also a score above a million.
 */
public class HighScoreTest {
  @Test
  public void scoreIsStoredAndListed() throws Exception {
    Phone phone = new Phone("PP-Cheats-Enabled: 1");
    Play play = new Play(phone);
    Object menu = play.startLastLevel();
    play.clearRound("867309");
    int score = play.counter(2);
    assertTrue(score > 0);
    phone.waitFor("state", 9, 20000);
    phone.waitFor("state", 1, 10000);
    assertEquals(score, GameScreen.loadInts(1, 20, false)[0]);
    // Title, then the main menu: the high-score page.
    menu = Phone.get(phone.screen, "activeScene");
    while (!Integer.valueOf(3).equals(Phone.get(menu, "mode"))) {
      phone.press(Phone.FIRE);
      Thread.sleep(300);
      menu = Phone.get(phone.screen, "activeScene");
    }
    phone.downTo(menu, 0xC);
    phone.press(Phone.FIRE);
    Thread.sleep(300);
    String[] lines = Phone.lines(menu);
    assertEquals("1:|" + score + "#" + Phone.text("en", 55).replace("\"", "") + "47", lines[0]);
    assertTrue(lines[1].contains(Phone.text("en", 56)) && lines[1].contains(Phone.text("en", 58)));
    // A score above a million is listed too, in the wider column.
    GameScreen.loadHighScores();
    GameScreen.insertHighScore(2000000, 0, 46, true, false);
    GameScreen.saveHighScores();
    phone.press(Phone.SOFT_RIGHT);
    phone.downTo(menu, 0xC);
    phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertTrue(Comics.drawn(phone).contains("2000000"));
  }
}
