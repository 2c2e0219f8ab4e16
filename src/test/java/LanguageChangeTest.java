import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Language in the main menu settings: LEFT/RIGHT pick one of five; leaving the block with a new
 * value saves it, reloads and shows the menus in that language. Leaving unchanged reloads nothing.
 */
public class LanguageChangeTest {
  @Test
  public void changesTheLanguageOfTheMenus() throws Exception {
    Phone phone = new Phone();
    Object menu = phone.toMainMenu();
    Object stage = Phone.get(phone.screen, "stage");
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(12, Phone.get(menu, "blockStart"));
    phone.downTo(menu, 0x15);
    // Stepping round to the same language and leaving: nothing is saved and nothing reloads.
    for (int i = 0; i < 5; i++) { phone.press(Phone.RIGHT); }
    phone.press(Phone.SOFT_RIGHT);
    Thread.sleep(300);
    assertEquals(1, Phone.get(phone.screen, "state"));
    assertSame(stage, Phone.get(phone.screen, "stage"));
    assertEquals(0, GameCanvas2.languageIndex);

    phone.press(Phone.FIRE);
    phone.downTo(menu, 0x15);
    phone.press(Phone.RIGHT);
    phone.press(Phone.RIGHT);
    phone.press(Phone.LEFT);
    assertEquals(1, GameScreen.editedLanguage); // French, not taken yet
    assertEquals(0, GameCanvas2.languageIndex);
    assertEquals(0, GameScreen.loadInts(0, 8, false)[7]);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 1, 5000);
    assertEquals(1, GameCanvas2.languageIndex);
    assertEquals(1, GameScreen.loadInts(0, 8, false)[7]);
    assertNotSame(stage, Phone.get(phone.screen, "stage")); // the reload (state 14) built it anew
    // Back at the root with the cursor on Settings: title and entries come in French.
    assertSame(menu, Phone.get(phone.screen, "activeScene"));
    assertEquals(0, Phone.get(menu, "blockStart"));
    int entry = ((int[]) Phone.get(menu, "code"))[(Integer) Phone.get(menu, "codeEnd")];
    assertEquals(Phone.text("fr", 2), GameScreen.getBundleText(entry & 255, (entry >> 16) & 15));
    assertEquals(Phone.text("fr", 20), GameScreen.getBundleText((Integer) Phone.get(menu, "cursorIcon"), 0));
  }
}
