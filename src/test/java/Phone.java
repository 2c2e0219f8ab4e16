import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import static java.nio.charset.StandardCharsets.UTF_8;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator (headless, 240x320, records in memory, or in files
 * under user.home when the system property phone.rms is "file") with the shipped JAD plus extra
 * properties, and plays it as a player does: key presses and waits.
 */
public class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7, STAR = 42, POUND = 35;

  /** The record store kind: "memory", or "file" (kept in user.home between starts). */
  public static String rms = System.getProperty("phone.rms", "memory");

  public final MIDlet midlet;
  public final GameScreen screen;

  public Phone(String... properties) throws Exception {
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    try (FileWriter out = new FileWriter(jad)) {
      String text = new String(Files.readAllBytes(Paths.get("src/main/resources/game.jad")), "UTF-8");
      // "-Name" leaves the property Name out of the JAD; anything else is added as a line.
      for (String p : properties) {
        text = p.startsWith("-") ? text.replaceAll("(?m)^" + p.substring(1) + ":.*\n", "") : text + p + "\n";
      }
      out.write(text);
    }
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad",
        jad.getPath(), "--resizableDevice", "240", "320", "GameMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    long end = System.currentTimeMillis() + 10000;
    while (!(Display.getDisplay(midlet).getCurrent() instanceof GameScreen)) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("no game screen"); }
      Thread.sleep(50);
    }
    screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
  }

  /** Presses and releases a key, leaving the game loop a few frames for each. */
  public void press(int key) throws InterruptedException {
    screen.keyPressed(key);
    Thread.sleep(120);
    screen.keyReleased(key);
    Thread.sleep(120);
  }

  /** Waits until field (of GameScreen or a class it extends, static or not) holds value. */
  public void waitFor(String field, Object value, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!value.equals(get(screen, field))) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(field + " is " + get(screen, field) + ", not " + value);
      }
      Thread.sleep(20);
    }
  }

  /** Answers the first-start questions (English, sound on), passes the title and opens the main menu. */
  public Object toMainMenu() throws Exception {
    waitFor("state", 13, 15000);
    press(FIRE);
    waitFor("state", 4, 5000);
    press(FIRE);
    waitFor("state", 1, 5000);
    Object menu = get(screen, "activeScene");
    while (!Integer.valueOf(3).equals(get(menu, "mode"))) {
      press(FIRE);
      Thread.sleep(300);
    }
    return menu;
  }

  /** The opcode of the menu entry under the cursor. */
  public static int opcode(Object menu) throws Exception {
    return ((int[]) get(menu, "code"))[(Integer) get(menu, "codeEnd")] >> 26;
  }

  /** Moves the cursor down until it stands on an entry with opcode op. */
  public void downTo(Object menu, int op) throws Exception {
    for (int i = 0; opcode(menu) != op; i++) {
      if (i > 40) { throw new AssertionError("no entry with opcode " + op); }
      press(DOWN);
    }
  }

  /** The text with this id in a language's source table (src/main/data/text/LANG.txt). */
  public static String text(String lang, int id) throws Exception {
    for (String line : Files.readAllLines(Paths.get("src/main/data/text/" + lang + ".txt"), UTF_8)) {
      if (line.startsWith(id + " ")) { return line.substring(line.indexOf(' ') + 1); }
    }
    throw new AssertionError("no text " + id);
  }

  /** The menu entries' labels of a menu scene, in order: lines of the current block. */
  public static String[] lines(Object menu) throws Exception {
    return (String[]) get(menu, "lines");
  }

  /** Reads a field of object, or of its class and superclasses, whatever its access. */
  public static Object get(Object object, String name) throws Exception {
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
