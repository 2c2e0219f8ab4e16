import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title, then the main menu: cursor, submenus, scrolling, back, and back at the root. */
public class MainMenuTest {
  @Test
  public void navigatesTheMenus() throws Exception {
    Phone phone = new Phone();
    Object menu = phone.toMainMenu();
    assertEquals(0, Phone.get(menu, "codeEnd"));
    phone.press(Phone.DOWN);
    assertEquals(1, Phone.get(menu, "codeEnd"));
    phone.press(Phone.UP);
    assertEquals(0, Phone.get(menu, "codeEnd"));
    // Help (entry 4) opens a submenu of eight pages, which scrolls past the sixth.
    while (!Integer.valueOf(4).equals(Phone.get(menu, "codeEnd"))) { phone.press(Phone.DOWN); }
    phone.press(Phone.FIRE);
    assertEquals(1, Phone.get(menu, "stackDepth"));
    assertEquals(20, Phone.get(menu, "blockStart"));
    for (int i = 0; i < 7; i++) { phone.press(Phone.DOWN); }
    assertTrue(((Number) Phone.get(menu, "topRow")).intValue() > 0);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.get(menu, "stackDepth"));
    // Back at the root asks whether to exit.
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 8, 2000);
    assertEquals(2, Phone.get(phone.screen, "mode"));
  }
}
