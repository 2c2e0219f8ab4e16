import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Comic tokens earned in play (one per 5000 points) show on the comics page, under text 60. */
public class ComicTokensTest {
  @Test
  public void tokensEarnedInPlayShowInTheComicMenu() throws Exception {
    HttpServer server = ComicServer.start(0);
    try {
      Phone phone = new Phone(Comics.url(server));
      Object menu = phone.toMainMenu();
      Comics.openComics(phone, menu);
      Comics.waitForText(phone, Phone.text("en", 60) + " | 0", 2000);
      phone.press(Phone.SOFT_RIGHT);
      menu = Comics.playForToken(phone, menu);
      int tokens = Comics.stats(phone)[0];
      assertEquals(0, Comics.stats(phone)[1]);
      Comics.openComics(phone, menu);
      Comics.waitForText(phone, Phone.text("en", 60) + " | " + tokens, 2000);
    } finally {
      server.stop(0);
    }
  }
}
