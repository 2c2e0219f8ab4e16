import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Started with cheats.jad, "Extra Info" (4-1-1-9) typed in the main menu outlines the menu text in
 * red, and "Add 10 Lives" (2-9-1) typed in the pause menu of a running round adds 10 lives.
 */
public class CheatsTest {
  @Test
  public void combosActWithTheProperty() throws Exception {
    List<String> extra = new ArrayList<>(Files.readAllLines(Paths.get("src/main/resources/cheats.jad")));
    extra.removeAll(Files.readAllLines(Paths.get("src/main/resources/game.jad")));
    typeTwoCombos(new Phone(extra.toArray(new String[0])), true);
  }

  /** Types the two combos; with on, checks their effect, otherwise that they have none. */
  static void typeTwoCombos(Phone phone, boolean on) throws Exception {
    phone.toMainMenu();
    int before = redPixels(phone);
    type(phone, 4, 1, 1, 9);
    assertEquals(on ? 1 : 0, Phone.get(phone.screen, "cheatFlags"));
    assertEquals(on, (Integer) Phone.get(phone.screen, "messageTimer") > 0);
    if (on) {
      assertEquals("EXTRA INFO ON", Phone.get(phone.screen, "messageTop") + " " + Phone.get(phone.screen, "messageBottom"));
    }
    Thread.sleep(600); // the message goes after 500 ms
    int after = redPixels(phone);
    assertTrue(before + " -> " + after + " red pixels", on ? after > before + 200 : after < before + 50);

    // Play (block 8), Start; BACK in the round's intro pauses it.
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 5000);
    Object stage = Phone.get(phone.screen, "stage");
    long end = System.currentTimeMillis() + 10000;
    while (!Integer.valueOf(3).equals(Phone.get(stage, "frameState"))) {
      assertTrue("no intro", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3, 5000);
    Thread.sleep(500);
    Object counters = Phone.get(stage, "roundCounters");
    int lives = ((int[]) Phone.get(counters, "code"))[3];
    type(phone, 2, 9, 1);
    assertEquals(on ? lives + 10 : lives, ((int[]) Phone.get(counters, "code"))[3]);
  }

  static void type(Phone phone, int... digits) throws Exception {
    for (int d : digits) { phone.press('0' + d); }
  }

  /** The most pure red pixels the screen shows in five looks 100 ms apart. */
  static int redPixels(Phone phone) throws Exception {
    Image screen = (Image) Phone.get(phone.screen, "offscreenBuffer");
    int[] rgb = new int[240 * 320];
    int most = 0;
    for (int look = 0; look < 5; look++) {
      screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      int red = 0;
      for (int p : rgb) { if ((p & 0xFFFFFF) == 0xFF0000) { red++; } }
      most = Math.max(most, red);
      Thread.sleep(100);
    }
    return most;
  }
}
