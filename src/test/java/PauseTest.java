import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pause in a round: the right soft key, a hide and show of the canvas and the MIDlet's pauseApp
 * each open the pause menu; Resume and back return to the round; the help pages open; Quit asks,
 * then saves the score and returns to the main menu.
 */
public class PauseTest {
  @Test
  public void pausesResumesAndQuits() throws Exception {
    Phone phone = new Phone();
    Object menu = phone.toMainMenu();
    phone.press(Phone.FIRE); // Play
    phone.press(Phone.FIRE); // Start
    phone.waitFor("state", 2, 5000);
    Object stage = Phone.get(phone.screen, "stage");
    Sprite round = (Sprite) Phone.get(stage, "roundCounters");
    waitFor(stage, "frameState", 5, 30000);
    // The round shows the right soft key label (text 51).
    assertNotNull(GameScreen.rightSoftKeyImage);

    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3, 2000);
    Object pause = waitForPauseMenu(phone);
    int score = round.getValue(2);
    Thread.sleep(500);
    assertEquals(score, round.getValue(2)); // the round stands still
    assertEquals(1, Phone.opcode(pause)); // Resume
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 2000);
    assertSame(stage, Phone.get(phone.screen, "stage"));
    assertEquals(5, Phone.get(stage, "frameState"));

    // Hidden and shown again: the pause menu opens; back at its root resumes.
    phone.screen.hideNotify();
    Thread.sleep(200);
    phone.screen.showNotify();
    phone.waitFor("state", 3, 3000);
    waitForPauseMenu(phone);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2, 2000);

    // The phone pauses the MIDlet and starts it again: the pause menu opens.
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    Thread.sleep(300);
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    phone.waitFor("state", 3, 3000);
    pause = waitForPauseMenu(phone);

    // Help, then About: the text with the version.
    while (!Integer.valueOf(2).equals(Phone.get(pause, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    assertEquals(6, Phone.get(pause, "blockStart"));
    while (!Integer.valueOf(13).equals(Phone.get(pause, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    assertEquals(21, Phone.get(pause, "blockStart"));
    String[] lines = Phone.lines(pause);
    assertEquals(Phone.text("en", 50).replace("\"", "") + "1.0.0", lines[lines.length - 1]);
    phone.press(Phone.SOFT_RIGHT);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.get(pause, "blockStart"));

    // Quit asks first (text 72); back returns to the pause menu.
    round.addToCounter(2, 1234); // points as if caught in the round
    score = round.getValue(2);
    phone.downTo(pause, 9);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 8, 2000);
    assertEquals(Phone.text("en", 72), String.join(" ", Phone.lines(Phone.get(phone.screen, "menu"))));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3, 2000);
    // Confirmed, the score goes into the high score record and the main menu opens.
    phone.press(Phone.FIRE);
    phone.waitFor("state", 8, 2000);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("state", 1, 2000);
    assertEquals(score, GameScreen.loadInts(1, 20, false)[0]);
    Object main = Phone.get(phone.screen, "activeScene");
    waitFor(main, "mode", 3, 5000);
  }

  /** The pause scene, once it has loaded its menu (Sprite mode 5, then 6). */
  private static Object waitForPauseMenu(Phone phone) throws Exception {
    Object pause = Phone.get(phone.screen, "activeScene");
    waitFor(pause, "mode", 6, 3000);
    return pause;
  }

  private static void waitFor(Object object, String field, Object value, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!value.equals(Phone.get(object, field))) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(field + " is " + Phone.get(object, field) + ", not " + value);
      }
      Thread.sleep(20);
    }
  }
}
