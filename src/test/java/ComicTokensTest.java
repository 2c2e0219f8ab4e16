import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A comic token earned in play (one per 5000 points) shows on the comics page, under text 60, where
 * 0 showed before. Round 1 is played for ten items caught on the top floor (500 each); the
 * invincible cheat (8-6-7-3-0-9 in the pause menu, cheats.jad) keeps the boss from costing a life
 * on the way.
 */
public class ComicTokensTest {
  @Test
  public void tokensEarnedInPlayShowInTheComicMenu() throws Exception {
    HttpServer server = ComicServer.start(0);
    try {
      Phone phone = new Phone(Comics.url(server), Comics.CHEATS);
      Play play = new Play(phone);
      Object menu = phone.toMainMenu();
      Comics.openComics(phone, menu);
      Comics.waitForText(phone, Phone.text("en", 60) + " | 0", 2000);
      phone.press(Phone.SOFT_RIGHT);
      Comics.toRoot(phone, menu);
      play.start(menu);
      play.pause();
      play.type("867309");
      assertEquals(2, ((Integer) Phone.get(phone.screen, "cheatFlags")) & 2);
      phone.press(Phone.SOFT_RIGHT);
      phone.waitFor("state", 2, 3000);
      Comics.catchForToken(play, 80000);
      assertEquals(1, Comics.stats(phone)[0]);
      menu = Comics.quit(phone);
      assertEquals(0, Comics.stats(phone)[1]);
      Comics.openComics(phone, menu);
      Comics.waitForText(phone, Phone.text("en", 60) + " | 1", 2000);
    } finally {
      server.stop(0);
    }
  }
}
