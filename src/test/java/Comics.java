import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import com.sun.net.httpserver.HttpServer;

/** Helpers for the comic tests: the stand-in's Comic-URL, tokens from a game, the comics page, drawn text. */
public class Comics {
  /** The JAD line that points the MIDlet at a comic server stand-in. */
  public static String url(HttpServer server) {
    return "Comic-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/?";
  }

  /** The stats record (record 2): tokens earned, comics fetched, next id, total, stored. */
  public static int[] stats(Phone phone) throws Exception {
    return (int[]) Phone.get(Phone.get(phone.screen, "statsRecord"), "code");
  }

  /** The JAD line that lets the cheats work (as in cheats.jad). */
  public static final String CHEATS = "PP-Cheats-Enabled: 1";

  /**
   * In round 1, as a player: stays on the top floor, where a caught item scores 500, and walks
   * under each item the boss throws up (the lowest one still above the floor), until a comic token
   * is earned (one per 5000 points).
   */
  public static void catchForToken(Play play, long ms) throws Exception {
    Phone phone = play.phone;
    long end = System.currentTimeMillis() + ms;
    int held = 0;
    while (stats(phone)[0] == 0) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("no comic token earned in play; score " + play.counter(2)); }
      int key = 0;
      Sprite player = play.player();
      if (Integer.valueOf(5).equals(play.field("frameState")) && (player.state == 61 || player.state == 62)) {
        // Thrown items are sprites of state 16 and up; phases 0 to 2 are still in play.
        Sprite[] sprites = (Sprite[]) play.field("sprites");
        int count = (Integer) play.field("spriteCount");
        Sprite item = null;
        for (int i = 0; i < count; i++) {
          Sprite s = sprites[i];
          if (s != null && s.state >= 16 && (s.state & 0xf) <= 2 && s.y <= player.y + 1280 && (item == null || s.y > item.y)) { item = s; }
        }
        int dx = item == null ? 0 : (item.x - player.x) >> 8;
        key = dx > 3 ? Phone.RIGHT : dx < -3 ? Phone.LEFT : 0;
      }
      if (key != held) {
        if (held != 0) { phone.screen.keyReleased(held); }
        if (key != 0) { phone.screen.keyPressed(key); }
        held = key;
      }
      Thread.sleep(20);
    }
    if (held != 0) { phone.screen.keyReleased(held); }
  }

  /**
   * From the main menu, started with the cheats on: starts a game, types "+50 comic tokens"
   * (0-6-1-1) in its pause menu and quits back to the main menu.
   */
  public static Object cheatForTokens(Phone phone, Object menu) throws Exception {
    toRoot(phone, menu);
    new Play(phone).start(menu);
    new Play(phone).pause();
    // A key the game loop missed (a slow frame) leaves the combo unfinished; after 1 s it is typed anew.
    for (int i = 0; stats(phone)[0] < 50; i++) {
      if (i == 3) { throw new AssertionError("tokens " + stats(phone)[0]); }
      Thread.sleep(1100);
      new Play(phone).type("0611");
      Thread.sleep(200);
    }
    return quit(phone);
  }

  /** Moves the main menu's cursor to its first entry. */
  public static void toRoot(Phone phone, Object menu) throws Exception {
    while (!Integer.valueOf(0).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.UP); }
  }

  /** From a running game: Quit in the pause menu, confirmed; waits for the main menu and returns it. */
  public static Object quit(Phone phone) throws Exception {
    new Play(phone).pause();
    Object pause = Phone.get(phone.screen, "activeScene");
    phone.downTo(pause, 9);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 8, 2000);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 1, 10000);
    Object menu = Phone.get(phone.screen, "activeScene");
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
