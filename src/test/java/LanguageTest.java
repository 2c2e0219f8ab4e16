import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** First start: the language list stores the choice, and what follows is in that language. */
public class LanguageTest {
  @Test
  public void frenchIsStoredAndUsed() throws Exception {
    Phone phone = new Phone();
    phone.waitFor("state", 13, 15000);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 4, 5000);
    Sprite options = (Sprite) Phone.get(phone.screen, "optionRecord");
    assertEquals(1, options.getLanguage());
    assertEquals(1, GameCanvas2.languageIndex);
    assertEquals(Phone.text("fr", 68), String.join(" ", Phone.lines(Phone.get(phone.screen, "menu"))));
    // The right soft key answers no: sound off, and the record holds the language.
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 1, 5000);
    assertEquals(false, options.isSoundOn());
    assertEquals(1, GameScreen.loadInts(0, 8, false)[7]);
    assertEquals(Phone.text("fr", 83), GameScreen.getString(83));
  }
}
