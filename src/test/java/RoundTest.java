import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A round: the arrows walk and take the stairs, FIRE strikes, a key with no meaning there does
 * nothing, a caught item scores by height and raises the top score, and the boss costs a life.
 */
public class RoundTest {
  @Test
  public void walksStrikesScoresAndDies() throws Exception {
    Phone phone = new Phone();
    Play play = new Play(phone);
    Object menu = phone.toMainMenu();
    play.start(menu);
    assertEquals(4, play.counter(3));
    Sprite player = play.player();
    int x = player.x;
    play.hold(Phone.RIGHT, 500);
    assertTrue(player.x > x + 2048);
    x = player.x;
    play.hold(Phone.LEFT, 500);
    assertTrue(player.x < x - 2048);
    // '1' has no meaning in a round: the player stands, the round goes on.
    int state = player.state;
    x = player.x;
    play.hold('1', 300);
    assertEquals(state, player.state);
    assertEquals(x, player.x);
    assertEquals(5, play.field("frameState"));
    // FIRE strikes (state 75), then the player stands again.
    phone.screen.keyPressed(Phone.FIRE);
    Thread.sleep(80);
    assertEquals(75, player.state);
    phone.screen.keyReleased(Phone.FIRE);
    Thread.sleep(600);
    assertTrue(player.state == 61 || player.state == 62);
    // DOWN at the stairs takes them down to the next floor (y grows).
    int y = player.y;
    play.hold(Phone.DOWN, 1500);
    assertTrue(player.y > y + 10 * 256);
    // Items thrown from above: the first one caught scores 50/100/300/500 by height.
    long end = System.currentTimeMillis() + 25000;
    while (play.counter(2) == 0 && System.currentTimeMillis() < end) { Thread.sleep(20); }
    int score = play.counter(2);
    assertTrue("score " + score, Arrays.asList(50, 100, 300, 500).contains(score));
    assertEquals(1, play.field("itemsCaught"));
    assertEquals(score, GameScreen.getTopScore());
    // Walk into the boss on its floor: a life is lost and the short intro (state 4) replays.
    Sprite boss = (Sprite) play.field("bossSprite");
    end = System.currentTimeMillis() + 30000;
    int held = 0;
    while (Integer.valueOf(5).equals(play.field("frameState")) && System.currentTimeMillis() < end) {
      int key = Math.abs(player.y - boss.y) < 1024 ? (boss.x > player.x ? Phone.RIGHT : Phone.LEFT) : 0;
      if (key != held) {
        if (held != 0) { phone.screen.keyReleased(held); }
        if (key != 0) { phone.screen.keyPressed(key); }
        held = key;
      }
      Thread.sleep(30);
    }
    if (held != 0) { phone.screen.keyReleased(held); }
    play.waitScene(6, 1000);
    play.waitScene(4, 15000);
    assertEquals(3, play.counter(3));
    play.waitScene(5, 10000);
  }
}
