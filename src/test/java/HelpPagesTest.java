import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help pages of the main menu: the wrapped text scrolls with UP/DOWN and stops at its ends; the
 * About page ends with the version lines from the JAD.
 */
public class HelpPagesTest {
  @Test
  public void pagesScrollAndAboutShowsTheVersion() throws Exception {
    Phone phone = new Phone("Internal-Version: 7");
    Object menu = phone.toMainMenu();
    while (!Integer.valueOf(4).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    assertEquals(20, Phone.get(menu, "blockStart"));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    // Controls: more lines than the 8 shown at once.
    assertEquals(29, Phone.get(menu, "blockStart"));
    int lines = Phone.lines(menu).length;
    assertTrue(lines > 8);
    assertEquals(8, Phone.get(menu, "lineCount"));
    phone.press(Phone.UP); // already at the top: stays
    assertEquals((byte) 0, Phone.get(menu, "topRow"));
    for (int i = 1; i <= lines - 8; i++) {
      phone.press(Phone.DOWN);
      assertEquals((byte) i, Phone.get(menu, "topRow"));
    }
    phone.press(Phone.DOWN); // the last line is shown: stays
    assertEquals((byte) (lines - 8), Phone.get(menu, "topRow"));
    phone.press(Phone.UP);
    assertEquals((byte) (lines - 9), Phone.get(menu, "topRow"));
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(20, Phone.get(menu, "blockStart"));

    // About: the text, then "Version: " and MIDlet-Version, then the internal version line.
    while (!Integer.valueOf(27).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    assertEquals(35, Phone.get(menu, "blockStart"));
    String[] about = Phone.lines(menu);
    assertEquals(unquote(Phone.text("en", 50)) + "1.0.0", about[about.length - 2]);
    assertEquals(unquote(Phone.text("en", 49)) + "1.0.0", about[about.length - 1]);
  }

  static String unquote(String text) {
    return text.replace("\"", "");
  }
}
