import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import com.sun.net.httpserver.HttpServer;

/** Helpers for the comic tests: the stand-in's Comic-URL, play for a token, the comics page, drawn text. */
public class Comics {
  /** The JAD line that points the MIDlet at a comic server stand-in. */
  public static String url(HttpServer server) {
    return "Comic-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/?";
  }

  /** The stats record (record 2): tokens earned, comics fetched, next id, total, stored. */
  public static int[] stats(Phone phone) throws Exception {
    return (int[]) Phone.get(Phone.get(phone.screen, "hud"), "code");
  }

  /**
   * From the main menu: starts a game and plays it until a comic token is earned (one per 5000
   * points), then quits it through the pause menu back to the main menu.
   */
  public static Object playForToken(Phone phone, Object menu) throws Exception {
    while (!Integer.valueOf(0).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.UP); }
    phone.press(Phone.FIRE);
    phone.downTo(menu, 1);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 10000);
    int[] keys = {Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.UP};
    long end = System.currentTimeMillis() + 120000;
    for (int i = 0; stats(phone)[0] == 0; i++) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("no comic token earned in play"); }
      phone.press(keys[i % keys.length]);
    }
    while (!Integer.valueOf(3).equals(Phone.get(phone.screen, "state"))) {
      phone.press(Phone.SOFT_RIGHT);
      Thread.sleep(300);
    }
    Object pause = Phone.get(phone.screen, "activeScene");
    phone.downTo(pause, 9);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 8, 2000);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 1, 10000);
    menu = Phone.get(phone.screen, "activeScene");
    while (!Integer.valueOf(3).equals(Phone.get(menu, "mode"))) {
      Thread.sleep(100);
      menu = Phone.get(phone.screen, "activeScene");
    }
    return menu;
  }

  /** From the main menu's root, opens the comics page (block 15). */
  public static void openComics(Phone phone, Object menu) throws Exception {
    phone.downTo(menu, 0xA);
    phone.press(Phone.FIRE);
    if (!Integer.valueOf(15).equals(Phone.get(menu, "blockStart"))) { throw new AssertionError("not on the comics page"); }
  }

  /** The texts one frame of the screen draws, joined by " | ". */
  public static String drawn(Phone phone) {
    final List<String> texts = new ArrayList<>();
    Graphics recorder = new Graphics() {
      public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        texts.add(new String(data, offset, length));
      }
      public void drawString(String str, int x, int y, int anchor) {
        texts.add(str);
      }
    };
    phone.screen.render(recorder);
    return String.join(" | ", texts);
  }

  /** Waits until a frame of the screen draws text. */
  public static void waitForText(Phone phone, String text, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    String seen;
    while (!(seen = drawn(phone)).contains(text)) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("'" + text + "' not drawn; drawn: " + seen); }
      Thread.sleep(50);
    }
  }
}
