import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks first; back returns to the menu, the left soft key ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitAsksThenEnds() throws Exception {
    Phone phone = new Phone();
    Object menu = phone.toMainMenu();
    phone.downTo(menu, 9);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 8, 2000);
    assertEquals(Phone.text("en", 69), String.join(" ", Phone.lines(Phone.get(phone.screen, "menu"))));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 1, 2000);
    assertEquals(false, Phone.get(phone.screen, "destroyed"));
    phone.press(Phone.FIRE);
    phone.waitFor("state", 8, 2000);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("destroyed", true, 2000);
  }
}
