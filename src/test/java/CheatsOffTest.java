import org.junit.Test;

/** Without PP-Cheats-Enabled the same two combos do nothing (its own JVM: the game keeps statics). */
public class CheatsOffTest {
  @Test
  public void combosDoNothingWithoutTheProperty() throws Exception {
    CheatsTest.typeTwoCombos(new Phone(), false);
  }
}
