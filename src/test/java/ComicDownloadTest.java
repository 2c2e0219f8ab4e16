import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.BindException;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * New comic: without a token the info page shows; with tokens (here from the cheat "+50 comic
 * tokens", 0-6-1-1 typed in a game's pause menu, with the cheats on as in cheats.jad) the comic is
 * downloaded from the stand-in, its frames are shown and scroll with LEFT/RIGHT, and a token is
 * counted as spent. With the server stopped the viewer shows the failure (text 62) and offers a
 * retry, which fetches the comic once the server is back.
 */
public class ComicDownloadTest {
  @Test
  public void downloadsAComicWithAToken() throws Exception {
    HttpServer server = ComicServer.start(0);
    int port = server.getAddress().getPort();
    try {
      Phone phone = new Phone(Comics.url(server), Comics.CHEATS);
      Object menu = phone.toMainMenu();
      Comics.openComics(phone, menu);
      phone.press(Phone.FIRE);
      assertEquals(17, Phone.get(menu, "blockStart"));
      Comics.waitForText(phone, Phone.text("en", 116).substring(0, 10), 2000);
      phone.press(Phone.SOFT_RIGHT);
      phone.press(Phone.SOFT_RIGHT);

      menu = Comics.cheatForTokens(phone, menu);
      int tokens = Comics.stats(phone)[0];
      server.stop(0);
      Comics.openComics(phone, menu);
      phone.press(Phone.FIRE);
      phone.waitFor("state", 6, 2000);
      Object viewer = Phone.get(phone.screen, "comicScene");
      Comics.waitForText(phone, Phone.text("en", 62), 10000);
      assertEquals(3, Phone.get(viewer, "startTime"));
      assertEquals(77, Phone.get(phone.screen, "leftSoftKey"));
      assertEquals(0, Comics.stats(phone)[1]);

      // The server comes back on its port (the port may take a moment to be free again).
      for (int i = 0; ; i++) {
        try {
          server = ComicServer.start(port);
          break;
        } catch (BindException e) {
          if (i == 100) { throw e; }
          Thread.sleep(100);
        }
      }
      phone.press(Phone.SOFT_LEFT);
      long end = System.currentTimeMillis() + 10000;
      while (!Integer.valueOf(2).equals(Phone.get(viewer, "startTime"))) {
        if (System.currentTimeMillis() > end) { throw new AssertionError("no comic shown"); }
        Thread.sleep(50);
      }
      // Comic 0 of the stand-in: two frames of 160 pixels; the stats record counts it.
      assertEquals(2, ((Object[]) Phone.get(viewer, "frames")).length);
      assertEquals(320, Phone.get(viewer, "baseY"));
      int[] stats = Comics.stats(phone);
      assertEquals(1, stats[1]);
      assertEquals(1, stats[2]);
      assertEquals(ComicServer.TOTAL, stats[3]);
      assertEquals(1, stats[4]);

      phone.screen.keyPressed(Phone.RIGHT);
      Thread.sleep(600);
      phone.screen.keyReleased(Phone.RIGHT);
      Thread.sleep(100);
      assertEquals(80, Phone.get(viewer, "codeEnd"));
      phone.screen.keyPressed(Phone.LEFT);
      Thread.sleep(600);
      phone.screen.keyReleased(Phone.LEFT);
      Thread.sleep(100);
      assertEquals(0, Phone.get(viewer, "codeEnd"));

      phone.press(Phone.SOFT_RIGHT);
      phone.waitFor("state", 1, 2000);
      Comics.waitForText(phone, Phone.text("en", 60) + " | " + (tokens - 1), 2000);
    } finally {
      server.stop(0);
    }
  }
}
