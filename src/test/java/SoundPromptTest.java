import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt: a key with no meaning there does nothing; OK turns sound on and saves. */
public class SoundPromptTest {
  @Test
  public void okTurnsSoundOnAndSaves() throws Exception {
    Phone phone = new Phone();
    phone.waitFor("state", 13, 15000);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 4, 5000);
    phone.press(Phone.LEFT);
    Thread.sleep(300);
    assertEquals(4, Phone.get(phone.screen, "state"));
    phone.press(Phone.FIRE);
    phone.waitFor("state", 1, 5000);
    assertTrue(((Sprite) Phone.get(phone.screen, "optionRecord")).isSoundOn());
    assertTrue((Boolean) Phone.get(phone.screen, "soundEnabled"));
    assertEquals(0, GameScreen.loadInts(0, 8, false)[7]);
  }
}
