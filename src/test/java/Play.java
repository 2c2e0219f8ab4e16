/** Helpers for the play tests: the scene, its counters, and the steps a player takes in a game. */
public class Play {
  public final Phone phone;

  public Play(Phone phone) { this.phone = phone; }

  public Object scene() throws Exception { return Phone.get(phone.screen, "stage"); }

  /** Counter of the round: 0 stage, 1 level, 2 score, 3 lives. */
  public int counter(int index) throws Exception {
    return ((Sprite) Phone.get(scene(), "activeScene")).getValue(index);
  }

  public Object field(String name) throws Exception { return Phone.get(scene(), name); }

  public Sprite player() throws Exception { return (Sprite) field("playerSprite"); }

  public int options(int index) throws Exception {
    return ((int[]) Phone.get(Phone.get(phone.screen, "playerState"), "code"))[index];
  }

  /** Waits until the scene is in frameState. */
  public void waitScene(int frameState, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!Integer.valueOf(frameState).equals(field("frameState"))) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("frameState is " + field("frameState") + ", not " + frameState);
      }
      Thread.sleep(20);
    }
  }

  /** Holds a key down for ms, then lets go. */
  public void hold(int key, long ms) throws InterruptedException {
    phone.screen.keyPressed(key);
    Thread.sleep(ms);
    phone.screen.keyReleased(key);
    Thread.sleep(60);
  }

  /** Types digits, as for a cheat (at most 1 s between keys). */
  public void type(String digits) throws InterruptedException {
    for (char c : digits.toCharArray()) { phone.press(c); }
  }

  /** Moves the menu cursor up until it stands on an entry with opcode op. */
  public void upTo(Object menu, int op) throws Exception {
    for (int i = 0; Phone.opcode(menu) != op; i++) {
      if (i > 40) { throw new AssertionError("no entry with opcode " + op); }
      phone.press(Phone.UP);
    }
  }

  /**
   * From the main menu root: unlocks all start points with the cheat, opens Play, counts by levels
   * and steps the start level down from 0 to the last (46). Returns the menu, left in Play.
   */
  public Object toLastLevel() throws Exception {
    Object menu = phone.toMainMenu();
    type("6197");
    phone.press(Phone.FIRE);
    phone.downTo(menu, 3);
    phone.press(Phone.RIGHT);
    phone.downTo(menu, 4);
    phone.press(Phone.LEFT);
    if (options(4) != 46) { throw new AssertionError("start level " + options(4)); }
    return menu;
  }

  /** From the main menu root: opens Play and starts, and waits for the round (scene state 5). */
  public void start(Object menu) throws Exception {
    phone.press(Phone.FIRE);
    phone.downTo(menu, 1);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 5000);
    waitScene(5, 20000);
  }

  /**
   * Pauses a running game (BACK) and waits for the pause menu; presses again if the game loop
   * missed the key (seen on a busy machine).
   */
  public void pause() throws Exception {
    for (int i = 0; !Integer.valueOf(3).equals(Phone.get(phone.screen, "state")); i++) {
      if (i == 3) { throw new AssertionError("not paused; state " + Phone.get(phone.screen, "state")); }
      phone.press(Phone.SOFT_RIGHT);
      long end = System.currentTimeMillis() + 2000;
      while (!Integer.valueOf(3).equals(Phone.get(phone.screen, "state")) && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
    }
  }

  /** In a round: pauses, types other cheats and the one-item-left cheat, resumes, and waits for the round clear. */
  public void clearRound(String moreCheats) throws Exception {
    pause();
    Thread.sleep(300);
    type(moreCheats);
    Thread.sleep(1100);
    type("3789");
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2, 3000);
    waitScene(7, 30000);
  }
}
