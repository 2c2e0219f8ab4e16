/*
 * Polls the screen's "state" field every 5 ms for up to 15 s and records each change. It then
 * checks that the states ran -3, -2, -1, 13 and that at least 1.9 s passed between -1 and 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Start: "Please wait", the loading steps, then the logo for 2 s before the first question. */
public class StartTest {
  @Test
  public void loadsThenShowsTheLogoForTwoSeconds() throws Exception {
    Phone phone = new Phone();
    List<Object> states = new ArrayList<Object>();
    long logo = 0;
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      Object state = Phone.get(phone.screen, "state");
      // A value is recorded only when it differs from the last one, so repeated polls of the same
      // state count once.
      if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
        states.add(state);
        if (state.equals(-1)) { logo = System.currentTimeMillis(); }
        if (state.equals(13)) { break; }
      }
    }
    assertEquals("[-3, -2, -1, 13]", states.toString());
    // Allows 100 ms less than the two seconds the logo is shown.
    assertTrue(System.currentTimeMillis() - logo >= 1900);
  }
}
