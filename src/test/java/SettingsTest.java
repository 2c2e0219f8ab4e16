import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings in the Play and Settings menus, and '*' and '#': each change is saved at once in
 * option record 0 and holds after a restart of the MIDlet (a second JVM on the same record files).
 */
public class SettingsTest {
  @Test
  public void changeAtOnceAndHoldAfterARestart() throws Exception {
    File home = Files.createTempDirectory("phone").toFile();
    System.setProperty("user.home", home.getPath());
    Phone.rms = "file";
    Phone phone = new Phone();
    Object menu = phone.toMainMenu();
    Sprite options = (Sprite) Phone.get(phone.screen, "optionRecord");
    phone.press(Phone.FIRE);
    assertEquals(8, Phone.get(menu, "blockStart")); // Play
    phone.downTo(menu, 2); // Difficulty
    phone.press(Phone.FIRE);
    assertTrue(options.isHardMode());
    assertEquals(1, record()[0] & 1);

    // Start stage: nothing reached yet, so a step up stays on the first stage and saves nothing.
    phone.downTo(menu, 4);
    int[] before = record();
    phone.press(Phone.RIGHT);
    assertEquals(0, options.getStage());
    assertEquals(Arrays.toString(before), Arrays.toString(record()));
    // With stage 3 reached (as a won round stores it), RIGHT steps up to it; one more step goes
    // past the best reached and wraps to the first stage, LEFT steps back to the best.
    options.setBestStage(2);
    phone.press(Phone.RIGHT);
    phone.press(Phone.RIGHT);
    assertEquals(2, record()[3]);
    phone.press(Phone.RIGHT);
    assertEquals(0, record()[3]);
    phone.press(Phone.LEFT);
    assertEquals(2, record()[3]);
    // Count by levels instead of stages.
    phone.press(Phone.UP);
    assertEquals(3, Phone.opcode(menu));
    phone.press(Phone.RIGHT);
    assertEquals(0, record()[0] & 2);

    // Settings: sound and vibration off, then '*' and '#' turn them on again in the menu.
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(12, Phone.get(menu, "blockStart"));
    assertEquals(5, Phone.opcode(menu));
    phone.press(Phone.FIRE);
    assertEquals(0, record()[0] & 4);
    assertEquals(false, Phone.get(phone.screen, "soundEnabled"));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(0, record()[0] & 8);
    assertEquals(false, Phone.get(phone.screen, "vibrateEnabled"));
    phone.press(Phone.STAR);
    assertEquals(4, record()[0] & 4);
    assertEquals(true, Phone.get(phone.screen, "soundEnabled"));
    Thread.sleep(300); // the two keys share a 250 ms debounce
    phone.press(Phone.POUND);
    assertEquals(8, record()[0] & 8);

    // In play, '*' turns the sound off again.
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 5000);
    Thread.sleep(300);
    phone.press(Phone.STAR);
    assertEquals(0, record()[0] & 4);
    assertEquals(false, Phone.get(phone.screen, "soundEnabled"));
    // Hard, counting by levels, sound off, vibration on; start stage 3 of best 3; English.
    String saved = Arrays.toString(record());
    assertEquals("[9, 0, 0, 2, 0, 2, 0, 0]", saved);

    // The phone ends the MIDlet; a second start reads the same record files.
    MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
    phone.waitFor("destroyed", true, 2000);
    assertEquals("options " + saved + " sound false vibration true",
        restart(home));
    Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
  }

  /** Option record 0 as stored. */
  private static int[] record() {
    return GameScreen.loadInts(0, 8, false);
  }

  /** Starts the MIDlet in a new JVM on the record files under home; returns what main reports. */
  private static String restart(File home) throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
        "-Duser.home=" + home.getPath(), "-Dphone.rms=file", "-cp", cp, "SettingsTest")
        .redirectErrorStream(true).start();
    String report = null;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = in.readLine()) != null;) {
        if (line.startsWith("options ")) { report = line; }
      }
    }
    p.waitFor();
    return report;
  }

  /** The second start: at the sound prompt (the stored language skips the language list). */
  public static void main(String[] args) throws Exception {
    Phone phone = new Phone();
    phone.waitFor("state", 4, 15000);
    Sprite options = (Sprite) Phone.get(phone.screen, "optionRecord");
    System.out.println("options " + Arrays.toString((int[]) Phone.get(options, "code")) + " sound "
        + Phone.get(phone.screen, "soundEnabled") + " vibration " + Phone.get(phone.screen, "vibrateEnabled"));
    System.exit(0);
  }
}
