/** Helpers for the play tests: the scene, its counters, and the steps a player takes in a game. */
public class Play {
  public final Phone phone;

  public Play(Phone phone) { this.phone = phone; }

  public Object scene() throws Exception { return Phone.get(phone.screen, "stage"); }

  /** Counter of the round: 0 stage, 1 level, 2 score, 3 lives. */
  public int counter(int index) throws Exception {
    return ((Sprite) Phone.get(scene(), "roundCounters")).getValue(index);
  }

  public Object field(String name) throws Exception { return Phone.get(scene(), name); }

  public Sprite player() throws Exception { return (Sprite) field("playerSprite"); }

  public int options(int index) throws Exception {
    return ((int[]) Phone.get(Phone.get(phone.screen, "optionRecord"), "code"))[index];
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
   * and steps the start level down from 0 to the last (46), then starts the game and waits for its
   * round (scene state 5). Returns the menu.
   */
  public Object startLastLevel() throws Exception {
    Object menu = phone.toMainMenu();
    type("6197");
    phone.press(Phone.FIRE);
    phone.downTo(menu, 3);
    phone.press(Phone.RIGHT);
    phone.downTo(menu, 4);
    phone.press(Phone.LEFT);
    if (options(4) != 46) { throw new AssertionError("start level " + options(4)); }
    upTo(menu, 1);
    phone.press(Phone.FIRE);
    phone.waitFor("state", 2, 5000);
    waitScene(5, 20000);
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
   * missed the key (seen on a busy machine). Then leaves the menu 300 ms to be built.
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
    Thread.sleep(300);
  }

  /** In a round: pauses, types other cheats and the one-item-left cheat, resumes, and waits for the round clear. */
  public void clearRound(String moreCheats) throws Exception {
    pause();
    type(moreCheats);
    Thread.sleep(1100);
    type("3789");
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2, 3000);
    waitScene(7, 30000);
  }

  /**
   * In a round: catches items until the round is cleared (scene state 7) or ms pass, and returns
   * whether it was cleared. The player walks under the nearest item falling from above; with none,
   * he fetches items lying on a floor (and pick-ups) by the stairs and ladders.
   */
  public boolean catchItems(long ms) throws Exception {
    return catchItems(ms, Integer.MAX_VALUE);
  }

  /** As catchItems, but stops also once the score reaches score. */
  public boolean catchItems(long ms, int score) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!Integer.valueOf(7).equals(field("frameState")) && counter(2) < score && System.currentTimeMillis() < end) {
      Sprite p = player();
      Sprite[] items = (Sprite[]) field("sprites");
      int n = (Integer) field("spriteCount");
      Sprite lying = null;
      Sprite falling = null;
      for (int i = 0; i < n; i++) {
        Sprite s = items[i];
        int phase = s.state & 15;
        if ((s.state >= 16 && (phase == 1 || phase == 2) || s.state == 14)
            && (lying == null || Math.abs(s.x - p.x) + Math.abs(s.y - p.y) < Math.abs(lying.x - p.x) + Math.abs(lying.y - p.y))) {
          lying = s;
        }
        if (s.state >= 16 && phase == 0 && s.y < p.y && (falling == null || Math.abs(s.x - p.x) < Math.abs(falling.x - p.x))) {
          falling = s;
        }
      }
      if (falling != null && Integer.valueOf(5).equals(field("frameState"))) {
        int dx = falling.x - p.x;
        press(Math.abs(dx) < 1024 ? 0 : dx > 0 ? Phone.RIGHT : Phone.LEFT);
      } else if (lying != null && Integer.valueOf(5).equals(field("frameState"))) {
        step(lying, 0);
      } else {
        press(0);
      }
      Thread.sleep(20);
    }
    press(0);
    return Integer.valueOf(7).equals(field("frameState"));
  }

  /** In a round: pauses, types the cheats given (each a whole combo), and resumes. */
  public void cheat(String... combos) throws Exception {
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 3, 3000);
    Thread.sleep(200);
    for (String combo : combos) { type(combo); }
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("state", 2, 3000);
  }

  /** In a round: leaves one item with the cheat, catches it, and waits for the next round (state 5) or state. */
  public void clearAndNext(int sceneState, long ms) throws Exception {
    cheat("3789");
    if (!catchItems(30000)) { throw new AssertionError("no item caught"); }
    waitScene(8, 10000);
    waitScene(sceneState, ms);
  }

  /**
   * In a round: goes to the boss's floor by the stairs and ladders of the layout and walks into
   * the boss, until a life is lost (scene state 6); fails after ms.
   */
  public void walkIntoBoss(long ms) throws Exception {
    Sprite boss = (Sprite) field("bossSprite");
    long end = System.currentTimeMillis() + ms;
    while (Integer.valueOf(5).equals(field("frameState"))) {
      if (System.currentTimeMillis() > end) { throw new AssertionError("the boss was not reached"); }
      step(boss, 0);
      Thread.sleep(20);
    }
    step(null, 0);
    waitScene(6, 1000);
  }

  /**
   * In a round: goes to target's floor by the stairs and ladders of the layout and walks until
   * within near px of it; fails after ms.
   */
  public void goNear(Sprite target, int near, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (step(target, near) != 0) {
      if (System.currentTimeMillis() > end) { step(null, 0); throw new AssertionError("not reached"); }
      Thread.sleep(20);
    }
  }

  private int held;

  private static final int NO_WAY = Integer.MIN_VALUE;

  /**
   * Holds the key that takes the player a step toward target: along its floor, or to the nearest
   * stairs or ladder toward its floor. Returns the key, 0 when within near px or target is null,
   * NO_WAY when no way leads from this floor (nothing is held then).
   */
  private int step(Sprite target, int near) throws Exception {
    Sprite player = player();
    int key = 0;
    // On the player's floor: at most 4 px above it, or sinking into it (up to 16 px below).
    if (target != null && target.y - player.y > -1024 && target.y - player.y < 4096) {
      int dx = target.x - player.x;
      key = Math.abs(dx) <= near << 8 ? 0 : dx > 0 ? Phone.RIGHT : Phone.LEFT;
    } else if (target != null) {
      boolean below = target.y > player.y;
      short[] layout = (short[]) field("mapLayout");
      int best = Integer.MAX_VALUE;
      for (int i = 0; i < layout.length; i += 4) {
        int type = layout[i + 3];
        boolean down = type == 210 || type == 211 || type == 214 || type == 215 || type == 220;
        boolean up = type == 212 || type == 213 || type == 216 || type == 217 || type == 221;
        int dx = (layout[i] << 8) - player.x;
        if ((below ? down : up) && Math.abs((layout[i + 1] << 8) - player.y) < 1024 && Math.abs(dx) < Math.abs(best)) {
          best = dx;
        }
      }
      if (best == Integer.MAX_VALUE) {
        key = NO_WAY;
      } else {
        key = Math.abs(best) < 1536 ? (below ? Phone.DOWN : Phone.UP) : best > 0 ? Phone.RIGHT : Phone.LEFT;
      }
    }
    press(key == NO_WAY ? 0 : key);
    return key;
  }

  /** Holds key (0: none) in place of the key held so far. */
  private void press(int key) {
    if (key != held) {
      if (held != 0) { phone.screen.keyReleased(held); }
      if (key != 0) { phone.screen.keyPressed(key); }
      held = key;
    }
  }

  /** Waits for GameScreen state 9 and its page (Sprite mode 8 or 9), and returns the page. */
  public Object page() throws Exception {
    phone.waitFor("state", 9, 5000);
    for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(20)) {
      // The state changes first, then the page is made.
      Object page = Phone.get(phone.screen, "activeScene");
      if (page != null && (Integer.valueOf(8).equals(Phone.get(page, "mode")) || Integer.valueOf(9).equals(Phone.get(page, "mode")))) {
        return page;
      }
      if (System.currentTimeMillis() > end) { throw new AssertionError("no page"); }
    }
  }

  /** Waits for a results page (Sprite mode 8, then 9) to be built and returns its lines. */
  public String[] pageLines(Object page) throws Exception {
    for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(20)) {
      String[] lines = Phone.lines(page);
      // The lines are filled in after the array is made.
      if (Integer.valueOf(9).equals(Phone.get(page, "mode")) && lines != null && lines[lines.length - 1] != null) { return lines; }
      if (System.currentTimeMillis() > end) { throw new AssertionError("no results page"); }
    }
  }
}
