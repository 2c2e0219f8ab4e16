import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Saved comic: its info page (text 117) while none is stored; after a comic is downloaded and the
 * MIDlet ends and starts again (records in files), the stored comic (record 3) is shown.
 */
public class ComicViewTest {
  @Test
  public void showsTheStoredComicAfterARestart() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    Phone.rms = "file";
    HttpServer server = ComicServer.start(0);
    try {
      Phone phone = new Phone(Comics.url(server), Comics.CHEATS);
      Object menu = phone.toMainMenu();
      Comics.openComics(phone, menu);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals(18, Phone.get(menu, "blockStart"));
      Comics.waitForText(phone, Phone.text("en", 117), 2000);
      phone.press(Phone.SOFT_RIGHT);
      phone.press(Phone.SOFT_RIGHT);

      // Download one comic with a token from the cheat "+50 comic tokens", then end the MIDlet.
      menu = Comics.cheatForTokens(phone, menu);
      Comics.openComics(phone, menu);
      phone.press(Phone.FIRE);
      phone.waitFor("state", 6, 2000);
      waitForComic(phone);
      phone.press(Phone.SOFT_RIGHT);
      phone.waitFor("state", 1, 2000);
      phone.press(Phone.SOFT_RIGHT);
      phone.downTo(menu, 9);
      phone.press(Phone.FIRE);
      phone.waitFor("state", 8, 2000);
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor("destroyed", true, 2000);

      // A second start finds the records: language and sound are set, the comic is stored.
      phone = new Phone(Comics.url(server));
      phone.waitFor("state", 4, 15000);
      phone.press(Phone.FIRE);
      phone.waitFor("state", 1, 5000);
      menu = Phone.get(phone.screen, "activeScene");
      while (!Integer.valueOf(3).equals(Phone.get(menu, "mode"))) {
        phone.press(Phone.FIRE);
        Thread.sleep(300);
      }
      int[] stats = Comics.stats(phone);
      assertEquals(1, stats[1]);
      assertEquals(1, stats[4]);
      Comics.openComics(phone, menu);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      phone.waitFor("state", 7, 2000);
      Object viewer = waitForComic(phone);
      assertEquals(2, ((Object[]) Phone.get(viewer, "frames")).length);
    } finally {
      server.stop(0);
    }
  }

  /** Waits until the comic viewer shows a comic (its state 2). */
  private static Object waitForComic(Phone phone) throws Exception {
    Object viewer = Phone.get(phone.screen, "comicScene");
    long end = System.currentTimeMillis() + 10000;
    while (!Integer.valueOf(2).equals(Phone.get(viewer, "startTime"))) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("no comic shown"); }
      Thread.sleep(50);
    }
    return viewer;
  }
}
