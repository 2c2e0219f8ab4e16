/*
 * Walks from the main menu into Help, then About, on a phone started without MIDlet-Version, and
 * checks the last About line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A JAD without MIDlet-Version: the About page shows "<unknown>" as the version. */
public class AboutWithoutVersionTest {
  @Test
  public void showsUnknownVersion() throws Exception {
    Phone phone = new Phone("-MIDlet-Version");
    Object menu = phone.toMainMenu();
    // Entry 4 is Help; pressing FIRE opens its submenu.
    while (!Integer.valueOf(4).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    // Entry 27 of the Help submenu is About, which opens as block 35.
    while (!Integer.valueOf(27).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    assertEquals(35, Phone.get(menu, "blockStart"));
    String[] about = Phone.lines(menu);
    // No Internal-Version line is given, so the version line is the page's last rather than its
    // second to last.
    assertEquals(HelpPagesTest.unquote(Phone.text("en", 50)) + "<unknown>", about[about.length - 1]);
  }
}
