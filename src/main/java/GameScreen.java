/*
 * Runs a MIDP game as a state machine. tick adds the frame delay to a shared clock and calls
 * updateState one or more times, render draws whatever the current state shows, and onStateChange
 * handles lifecycle commands before passing them to the canvas base. State changes are recorded by
 * queueState and take effect only when applyPendingState runs at the end of an update, which
 * builds or drops scenes, menus and soft-key labels for each transition. Loading is split into
 * steps run one per update, and the first step sets the static instance that the static text, font
 * and soft-key helpers rely on. The static members hold shared tables and helpers for resource
 * slots, a soft-key label stack, high scores, audio clips, text wrapping and caching, and comic
 * data checks.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The core Game class which is responsible for initializing, running and stopping 
 * the game.
 */
final public class GameScreen extends GameCanvas2
{
  /**
   * The loading states are negative, so the "state >= 0" tests in onStateChange separate loading
   * from the states where the stage, scenes and input are ready.
   */
  private static final int STATE_LOAD1 = -3;
  private static final int STATE_LOAD2 = -2;
  private static final int STATE_LOADDONE = -1;
  public  static final int STATE_FRONT_END = 1;
  private static final int STATE_GAME = 2;
  private static final int STATE_PAUSE = 3;
  private static final int STATE_PROMPT = 4;
  private static final int STATE_EXIT = 5;
  public static final int STATE_COMIC_FETCH= 6;
  public static final int STATE_COMIC_SHOW= 7;
  private static final int STATE_DIALOG = 8;
  private static final int STATE_RESULTS    = 9;
  private static final int STATE_LANGUAGE = 13;
  private static final int STATE_RELOAD = 14;

  /**
   * Length in ms of one fixed update step. tick uses it only while the stage reports frameState 5,
   * cutting long frames into steps of this size and padding short ones up to it.
   */
  private final static int MAX_FRAME_TICKS = 33;

  private String  version;
  private String  internalVersion;
  private Sprite optionRecord;   // Player state manager.
  private Sprite statsRecord;           // In-game HUD
  private Sprite comicScene;
  private GameScene stage;
  private Sprite activeScene;   // top level scene used during gameplay.
  private int state;            // Current high level state.
  private int width = 240;
  private int halfWidth = 120;
  private int height = 320;
  private int halfHeight = 160;
  private Sprite[] logoSprites;
  /**
   * Counts updates in STATE_LOAD1 and load steps in STATE_LOAD2 and STATE_RELOAD. Entering either
   * of the latter two resets it to 0, and so does the end of loading.
   */
  private int stepIndex;
  /**
   * Starts empty. The constructor puts the Comic-URL property in front of a fixed query suffix;
   * with no property it holds only the suffix, and comicEnabled stays false.
   */
  String comicUrl = "";
  /**
   * Milliseconds handed to the scene updates for the current update call: the raw frame delay, or
   * MAX_FRAME_TICKS while fixed steps run.
   */
  private int frameTicks;
  /**
   * Static running sum of every frame delay. It is the only clock behind the splash timeout,
   * toggle debounce and cheat timeout.
   */
  private static int totalTime;
  /**
   * Time left over from earlier frames while fixed steps run. It is spent on extra steps, or to
   * pad short frames up to MAX_FRAME_TICKS.
   */
  private int pendingTicks; // Time remaining from previous frame.
  private int stateStartTime;   // Time when the current state was entered.
  private Sprite input;         // Input handling.
  /**
   * Only one queued change is kept. A second queueState before applyPendingState runs overwrites
   * the first.
   */
  private boolean hasPendingState;
  private int pendingState;
  private int pendingParam;
  /**
   * -1 means no toggle has happened yet, so the first toggle press is never blocked by the
   * debounce.
   */
  private int lastToggleTime = -1;
  /**
   * Chooses the menu text and key handling in the prompt, dialog and language states, and whether
   * render draws the stage behind the menu (mode 3) or a black screen.
   */
  private int mode;             // Chosen game mode.
  private Sprite menu;
  /**
   * A value of -1 means nothing is pending. At the end of updateState any value of 0 or more is
   * copied into mode once and builds a new menu.
   */
  int pendingMode = -1; // Chosen game mode (override).
  private String messageTop;
  private String messageBottom;
  /**
   * Milliseconds the overlay message stays visible. decayMessage counts it down, and drawMessage
   * draws only while it is above 0.
   */
  private int messageTimer;
  private static boolean cheatsEnabled;
  /**
   * Time of the last matched key in the current combo. checkCheats drops the combo once more than
   * 1000 ms pass after it.
   */
  private static int cheatComboTime;
  /**
   * Position of the next key to match in the selected combo. A value of 0 means no combo has
   * started.
   */
  private static byte cheatStep;
  private static byte cheatIndex;
  /**
   * Each row is a sequence of input masks checked with input.isPressed. The row index chooses the
   * cheat in the switch in checkCheats.
   */
  private static final int[][] cheatCombos;
  /**
   * Each completed combo flips one bit here with XOR, so repeating a combo switches its cheat back
   * off.
   */
  int cheatFlags;

  /**
   * Indexed by GameCanvas2.languageIndex. The five entries match the 0 to 4 range that the
   * language menu cycles through.
   */
  String[] loadingText = {
      "Please wait...",
      "Un instant...",
      "Bitte warten ...",
      "Attendi",
      "Espere..."
  };

  private static boolean soundEnabled;
  /**
   * Number of usable resource slots, read as an unsigned byte (slotCount & 0xff). setSlot ignores
   * slot numbers at or above it.
   */
  public static byte slotCount;
  private static int[][] rightShortPath;
  private static AudioClip[] audioClips;
  public static int initialLanguage;
  public static int editedLanguage;
  public static int lastTick;
  public static int lastPaintFrame;
  public static int leftSoftKey;
  /**
   * Parallel to slotResourceIds and slotData. A true entry marks a slot whose data is dropped by
   * the next releasePendingSlots, unless setSlot asks for the same resource again first.
   */
  public static boolean[] slotReleasePending;
  /**
   * Holds up to two pairs of saved labels, pushed right then left, so popSoftKeys reads left
   * first.
   */
  private static int[] softKeyStack;
  private static Sprite sharedScene;
  public static int currentLevel;
  private static int[][] leftPath;
  /**
   * Shared buffer for wrapText. Each entry packs one line's start and end offsets, and the 40
   * entries are the largest number of lines it can hold.
   */
  private static int[] lineBounds;
  public static int gcRetries;
  public static boolean[] bossFacingLeft;
  public static int roundIndex;
  private static String[] audioExtensions;
  public static int rightSoftKey;
  private static int audioClipCount;
  public static int preparedState;
  public static int[] slotResourceIds;
  public static Image rightSoftKeyImage;
  private static Sprite textCache;
  /**
   * Set in load step 0. getString, getBundleText and drawSoftKeys call methods through it, so none
   * of them can run before loading starts.
   */
  private static GameScreen instance;
  private static boolean vibrateEnabled;
  private static MIDlet midlet;
  public static Object[] slotData;
  private static int[][] rightPath;
  /**
   * Bundle most recently passed to setBundle through getString or getBundleText. The starting
   * value -1 makes the first getString select bundle 9216.
   */
  private static int currentBundle;
  /**
   * Counts slot resource changes made by setSlot. getLoadCount reports it plus one, and
   * resetCounters and clearAllSlots set it to 0.
   */
  private static byte changeCount;
  private static int highScore;
  private static int menuBarHeight;
  public static byte loadedSlotCount;
  /**
   * Five entries of four ints each: score, round, level, flags. It is null whenever no table is
   * loaded, and saveHighScores, loadHighScore and clearHighScores all drop it again.
   */
  private static int[] highScores;
  public static boolean comicEnabled;
  public static short[] ditherOffsets;
  private static int[][] leftShortPath;
  /**
   * Index of the clip last started by playClip, or -1 when none is playing. stopSong stops only
   * this one.
   */
  private static int playingClip;
  private static String[] clipPaths;
  public static short[] spritePlacements = {176, 174, 0, 414, 59, 120, 0, 401, 176, 174, 0, 402, 178, 72, 0, 403, 59, 120, 0, 404,
      176, 174, 0, 405, 0, 0, 0, 413, 232, 158, 0, 411, 232, 212, 0, 411, 132, 228, 0, 418, 190, 58, 0, 419, 121,
      207, 0, 417};
  private static int softKeyStackSize;
  public static Sprite[] panelSprites;

  static
  {
    // Rows are read by lookupCurve: index 7 holds the starting value, and (time, value) pairs
    // follow from index 8 on. getPath returns this table for id 3.
    leftShortPath = new int[][]{{300, 0, 0, 0, 0, 0, 0, 0},
        {1000, -41, 8, -15, -18, -73, 7, 4, 8738, 5, 13107, 6, 24029, 5, 28398, 4, 32768, 0, 39321, 1, 52428, 2},
        {2533, -50, 25, 5, 10, -42, 25, 1, 8402, 0, 16804, 4, 25206, 5, 37809, 6, 50412, 5},
        {2500, -12, 60, -33, 25, 31, 36, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2500, -12, 95, -77, 80, -27, 91, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, -44, 102, -12, 99, -35, 102, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5}};
    ditherOffsets = new short[]{0, 192, 48, 240, 128, 64, 176, 112, 32, 224, 16, 208, 160, 96, 144, 80};
    comicEnabled = false;
    highScores = null;
    currentBundle = -1;
    rightPath = new int[][]{{300, 0, 0, 0, 0, 0, 0, 0},
        {1000, 41, 8, 15, -18, 73, 7, 1, 8738, 2, 13107, 3, 24029, 2, 28398, 1, 32768, 0, 39321, 4, 52428, 5},
        {2533, 50, 25, -5, 10, 44, 25, 4, 8402, 0, 16804, 1, 25206, 2, 37809, 3, 50412, 2},
        {2000, 16, 37, 55, 29, 21, 37, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, 50, 47, 11, 41, 44, 47, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, 16, 56, 55, 51, 21, 56, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, 50, 65, 11, 60, 44, 65, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, 16, 74, 55, 69, 21, 74, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, 50, 82, 11, 78, 44, 82, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, 16, 89, 55, 86, 21, 89, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, 50, 95, 11, 93, 44, 95, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, 16, 102, 55, 99, 21, 102, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5}};
    rightSoftKey = -1;
    audioExtensions = new String[]{".mid"};
    roundIndex = 0;
    bossFacingLeft = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, false, true, false, true,
        true};
    leftPath = new int[][]{{300, 0, 0, 0, 0, 0, 0, 0},
        {1000, -41, 8, -15, -18, -73, 7, 4, 8738, 5, 13107, 6, 24029, 5, 28398, 4, 32768, 0, 39321, 1, 52428, 2},
        {2533, -50, 25, 5, 10, -44, 25, 1, 8402, 0, 16804, 4, 25206, 5, 37809, 6, 50412, 5},
        {2000, -16, 37, -55, 29, -21, 37, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, -50, 47, -11, 41, -44, 47, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, -16, 56, -55, 51, -21, 56, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, -50, 65, -11, 60, -44, 65, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, -16, 74, -55, 69, -21, 74, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, -50, 82, -11, 78, -44, 82, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, -16, 89, -55, 86, -21, 89, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2000, -50, 95, -11, 93, -44, 95, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, -16, 102, -55, 99, -21, 102, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2}};
    currentLevel = 0;
    leftSoftKey = -1;
    // Captured from GameCanvas2.languageIndex at class initialization, before load step 0 can
    // replace languageIndex with a stored choice.
    initialLanguage = GameCanvas2.languageIndex;
    rightShortPath = new int[][]{{300, 0, 0, 0, 0, 0, 0, 0},
        {1000, 41, 8, 15, -18, 73, 7, 1, 8738, 2, 13107, 3, 24029, 2, 28398, 1, 32768, 0, 39321, 4, 52428, 5},
        {2533, 50, 25, -5, 10, 42, 25, 4, 8402, 0, 16804, 1, 25206, 2, 37809, 3, 50412, 2},
        {2500, 12, 60, 33, 25, -31, 36, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2},
        {2500, 12, 95, 77, 80, 27, 91, 1, 10922, 0, 14199, 4, 21845, 5, 32768, 6, 43690, 5},
        {2000, 44, 102, 12, 99, 35, 102, 4, 10922, 0, 14199, 1, 21845, 2, 32768, 3, 43690, 2}};
    cheatsEnabled = false;
    // Nine combos, in the same order as cases 0 to 8 of the cheat switch in checkCheats.
    cheatCombos = new int[][]{{512, 64, 64, 16384}, {8192, 2048, 4096, 256, 32, 16384}, {16384, 512, 64, 128, 128},
        {2048, 64, 16384, 4096}, {256, 4096, 8192, 16384}, {64, 64, 2048, 4096}, {4096, 64, 64, 16384},
        {128, 16384, 64}, {32, 2048, 64, 64}};
  }

  // ========================================================================
  // Constructors.
  // ========================================================================
  /**
   * Constructs a new GameScreen, connected to the MIDlet.
   * midlet   : The main MIDlet.
   */
  public GameScreen(MIDlet midlet)
  {
    // The base constructor runs first. After it, super.midlet is used for every application
    // property read below.
    super(midlet);

    initSlots();

    // 40 entries cap wrapText at 40 lines per text.
    lineBounds = new int[40]; // Line break positions used by text wrapping.

    String prop;
    // Determine whether cheats are enabled.
    if ((prop = super.midlet.getAppProperty("PP-Cheats-Enabled")) != null)
    {
      // Any value that parses above 0 enables cheats. A value that fails to parse falls back to 0
      // and leaves them off.
      if (GameScene.parseIntOrDefault(prop, 0) > 0) { cheatsEnabled = true; }
      else { cheatsEnabled = false; }
    }
    else { cheatsEnabled = false; }
    if ((prop = super.midlet.getAppProperty("Comic-URL")) != null)
    {
      // The comic states work only when this property is present, because every comic branch in
      // updateState, render and receiveData checks comicEnabled.
      comicEnabled = true;
      comicUrl = prop;
    }
    else
    {
      comicEnabled = false;
    }
    // The suffix is appended whether or not the property exists.
    comicUrl = new StringBuffer().append(comicUrl).append("fn=getcomic&type=png&size=large&id=").toString();

    // Version numbers.
    if ((prop = super.midlet.getAppProperty("MIDlet-Version")) != null)
    {
      // A value with the "Version:" prefix keeps only the text after it, and getBundleText shows
      // that value for text 40.
      if (prop.startsWith("Version:")) { prop = prop.substring("Version:".length()); }
      version = prop;
    }
    // Only the presence of Internal-Version is checked. When it exists, internalVersion repeats
    // the public version rather than the property's own value.
    if (super.midlet.getAppProperty("Internal-Version") != null) { internalVersion = version; }
    else { internalVersion = null; }

    input = new Sprite(this, 0);

    // updateState counts stepIndex up in this state before it queues STATE_LOAD2.
    state = STATE_LOAD1;
    stepIndex = 0;
    GameScreen.midlet = midlet;
  }


  /**
   * Command 0 rebuilds input and the two records and sets frame delay limits; commands 1 and 2
   * reset input after an interruption, and 2 also pauses a running game. Command 5 re-applies the
   * sound setting and restarts clip 0 in some scenes, 4 re-applies the fixed 240x320 size, and 3
   * exits. Every command then goes to the base class.
   */
  public final void onStateChange(int command)
  {
    if (command == 0)
    {
      width = 240;
      height = 320;
      halfWidth = width >> 1;
      halfHeight = height >> 1;

      input = new Sprite(this, 0);
      optionRecord = new Sprite(this, 0, 0);
      statsRecord = new Sprite(this, 0, 0, 0);

      super.targetDelay = 10;
      super.maxDelay = 1000;
    }
    else if (command == 1)
    {
      // Restarts the splash timer so the 2000 ms timeout in updateState counts from the resume,
      // not from before the interruption.
      if (state == STATE_LOADDONE) { stateStartTime = totalTime; }
      // Only states of 0 or more have a stage, because load step 5 creates it before
      // STATE_LOADDONE ends.
      if (state >= 0)
      {
        stage.resetFlags();
        input.reset();
      }
    }
    else if (command == 2)
    {
      if (state == STATE_LOADDONE) { stateStartTime = totalTime; }
      if (state >= 0)
      {
        input.reset();
        switch (state)
        {
          // The pause is applied right away instead of waiting for the next update, so the
          // interrupted frame already shows the pause scene.
          case STATE_GAME: // Pause
            queueState(STATE_PAUSE, 0);
            applyPendingState();
            break;
          default:
            break;
        }
      }
    }
    else if (command == 5)
    {
      if (state >= 0)
      {
        // Sound follows the stored setting only when optionRecord reports one; otherwise it stays
        // off.
        if (optionRecord.hasData())
        {
          setSoundEnabled(optionRecord.isSoundOn());
        }
        else
        {
          setSoundEnabled(false);
        }

        switch (state)
        {
          case STATE_FRONT_END:
            // Only front-end scene modes 1 and 3 restart clip 0; other modes stay silent.
            switch (activeScene.mode)
            {
              case 1:
              case 3:
                playClip(0);
                break;
              default:
                break;
            }
            break;
          case STATE_DIALOG:
            // Dialog modes 2, 4 and 5 restart clip 0. The other modes, including mode 3 over a
            // running game, do not.
            switch (mode)
            {
              case 2:
              case 4:
              case 5:
                playClip(0);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
      }
    }
    else if (command == 4)
    {
      // The size is always reset to 240x320, whatever the display reports, and then pushed to the
      // stage, the active scene and the menu when they exist.
      width = 240;
      height = 320;
      halfWidth = width >> 1;
      halfHeight = height >> 1;
      if (stage != null)
      {
        stage.setSize(width, height);
      }
      if (activeScene != null)
      {
        activeScene.setPanelX(width);
      }
      if (menu != null)
      {
        menu.setPanelX(width);
      }

      switch (state)
      {
        case STATE_PROMPT:
        case STATE_DIALOG:
        case STATE_LANGUAGE:
        {
          // These three states always show a menu, so line height and menu width are measured
          // again with the current font.
          Sprite text = getSharedScene();
          text.getLineHeight(text.getCache(false));
          menu.computeWidth();
          break;
        }
        default:
          break;
      }
    }
    else if (command == 3)
    {
      // Set directly rather than through queueState, so the STATE_EXIT branch of applyPendingState
      // does not run for this command. Only the clips are stopped here.
      state = STATE_EXIT;
      stopAllClips();
    }
    super.onStateChange(command);
  }

  /**
   * Frees the stage resources, stops music, empties the soft-key stack and installs a new
   * front-end scene. showTitle true gives scene mode 2, and false gives mode 4.
   */
  private void startFrontEnd(boolean showTitle)
  {
    if (stage != null)
    {
      stage.release();
    }
    stopSong();
    resetSoftKeys();
    Sprite scene = new Sprite(this, input, optionRecord, statsRecord, stage);
    if (showTitle)
      scene.mode = 2;
    else
      scene.mode = 4;
    scene.y = 20; // Init length of round notification banner.
    activeScene = scene;
  }

  /**
   * Queues a player state change (such as pausing).
   * pendingState  : The new game high level state.
   * param             : Parameter describing the new game state.
   */
  public final void queueState(int pendingState, int param)
  {
    // Only records the request. The change takes effect when applyPendingState runs, normally at
    // the end of updateState.
    hasPendingState = true;
    this.pendingState = pendingState;
    this.pendingParam = param;
  }

  /**
   * Does nothing unless a state is queued. It swaps in the new state, runs the setup for the pair
   * of previous and new state, then updates the soft-key image and fonts for the new state.
   */
  private void applyPendingState()
  {
    if (!hasPendingState) { return; }

    // The flag is cleared first, so a queueState call made inside this switch is kept for the next
    // update instead of being lost.
    hasPendingState = false;
    final int prevState = state;
    state = pendingState;
    final int param = pendingParam;
    stateSwitch:
    switch (state)
    {
      case STATE_LOAD2:     { stepIndex = 0; break; }
      case STATE_LOADDONE:  { messageTop = null; stateStartTime = totalTime; break; }

      // Coming from loading, the prompt or results, it releases pending slots and memory and
      // builds a title scene. From gameplay it builds a non-title scene. From comic or dialog
      // states it only drops that overlay and restores the saved soft keys.
      case STATE_FRONT_END:
        input.reset();
        switch (prevState)
        {
          case STATE_LOADDONE:
          case STATE_PROMPT:
          case STATE_RESULTS:
          {
            // Pending slot data is dropped before GameScene.releaseMemory runs.
            releasePendingSlots();
            GameScene.releaseMemory();
            startFrontEnd(true);
            break;
          }
          case STATE_GAME:
          case STATE_PAUSE:
            startFrontEnd(false);
            break;
          case STATE_COMIC_FETCH:
          case STATE_COMIC_SHOW:
            comicScene = null;
            popSoftKeys();
            break;
          case STATE_DIALOG:
            // param is the dialog mode passed by queueState(STATE_FRONT_END, mode). Mode 3 leaves
            // a dialog drawn over the stage, so a new front-end scene replaces it. The other modes
            // drop the menu and pop the soft keys pushed when the menu was built.
            switch (param)
            {
              case 0:
              case 1:
              case 2:
              case 4:
              case 5:
              case 6:
                menu = null;
                popSoftKeys();
                break;
              case 3:
                startFrontEnd(false);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;

      // From the front end the soft-key stack is emptied and the stage started. From pause,
      // results or a dialog, the labels pushed on the way in are popped back.
      case STATE_GAME:
        input.reset();
        switch (prevState)
        {
          case STATE_FRONT_END:
            resetSoftKeys();
            activeScene = null;
            stage.start();
            break;
          case STATE_PAUSE:
          case STATE_RESULTS:
            popSoftKeys();
            activeScene = null;
            break;
          case STATE_DIALOG:
            popSoftKeys();
            menu = null;
            break;
          default:
            break;
        }
        break;

      // From gameplay it stops music, saves the soft keys and builds a pause scene with mode 5.
      // From a dialog, which is dialog mode 3 answered with "stay", it pops the keys and drops the
      // menu.
      case STATE_PAUSE:
        switch (prevState)
        {
          case STATE_GAME:
          {
            stopSong();
            pushSoftKeys();
            Sprite scene = new Sprite(this, input, optionRecord, statsRecord, stage);
            scene.mode = 5;
            scene.y = 53;
            activeScene = scene;
            break;
          }
          case STATE_DIALOG:
            popSoftKeys();
            menu = null;
            break;
          default:
            break;
        }
        break;

      // The stage is released only when leaving gameplay, pause or results. destroyApp(true) then
      // runs for every previous state.
      case STATE_EXIT:
        switch (prevState)
        {
          case STATE_FRONT_END:
            activeScene = null;
            break;
          case STATE_GAME:
          case STATE_PAUSE:
          case STATE_RESULTS:
            stage.release();
            activeScene = null;
            break;
          default:
            break;
        }
        ((GameMIDlet) super.midlet).destroyApp(true);
        break;

      // The new comic scene reads activeScene.image, so these states need an active scene. The
      // last argument is true only for STATE_COMIC_SHOW.
      case STATE_COMIC_FETCH:
      case STATE_COMIC_SHOW:
        if (comicEnabled)
        {
          pushSoftKeys();
          stopSong();
          comicScene = Sprite.create(this, statsRecord, input, activeScene.image, state == STATE_COMIC_SHOW);
        }
        break;

      // Only STATE_GAME (first entry, which also stops music and saves the soft keys) or
      // STATE_RESULTS (rebuild) builds a results scene. From any other state, break stateSwitch
      // skips building it but still reaches the soft-key and font updates below.
      case STATE_RESULTS:
      {
        switch (prevState)
        {
          case STATE_GAME:
            stopSong();
            pushSoftKeys();
            break;
          case STATE_RESULTS:
            break;
          default:
            break stateSwitch;
        }
        // The results scene shares the stage's round counters instead of holding its own.
        Sprite roundData = stage.roundCounters;
        Sprite scene = new Sprite(this, input, null, statsRecord, stage);
        scene.mode = 8;
        scene.counters = roundData;
        scene.options = optionRecord;
        scene.y = 53;
        scene.code = new int[1];
        int opcode = 0;
        scene.y = -1;
        // Unknown params keep opcode 0.
        switch (param)
        {
          case 0:
            opcode = 14;
            break;
          case 1:
            opcode = 16;
            break;
          case 2:
            opcode = 18;
            break;
          case 3:
            opcode = 15;
            break;
          case 4:
            opcode = 17;
            break;
          default:
            break;
        }
        // The fields occupy separate bits, so the additions below act as OR. entry[0] takes bits
        // 0-7, entry[2] bits 8-15 (-1 gives 0xff00), entry[5] bits 16-19, then fixed bits 22 and
        // 23, entry[4] bit 24, entry[3] bit 25, and the opcode from bit 26 up. For opcode 14 the word
        // is 1002503936, and icons up to 31 keep it positive.
        int[] entry = {0, opcode, -1, 1, 1, 0};
        // Pack the entry fields into a single word.
        scene.code[0] = (entry[0] & 0xff) + ((entry[2] & 0xff) << 8) + ((entry[5] & 0xf) << 16) + 8388608 + 4194304
            + (entry[4] > 0 ? 16777216 : 0) + (entry[3] > 0 ? 33554432 : 0) + (entry[1] << 26);
        activeScene = scene;
        break;
      }

      // A reload restarts the load steps from 0. Clearing messageTop makes render show the plain
      // loading text until load step 0 sets the caption again.
      case STATE_RELOAD:
        stepIndex = 0;
        messageTop = null;
        break;

      default:
        break;
    }

    // Runs after every applied change, including the skipped results case.
    GameCanvas2.updateSoftKeyImage(state);

    // Fonts are switched using both states, so the shared scene can tell which font set the
    // previous state had.
    getSharedScene().switchFonts(prevState, state);
  }

  /*
   * Loads part of the level resources.
   * Return    : false when there's no more stuff to load.
   */
  private boolean loadStep()
  {
    // Each call runs one step, then advances stepIndex and returns true. A stepIndex past 5
    // returns false, giving six steps, which matches the denominator 6 of the progress bar in
    // render.
    switch (stepIndex)
    {
       case 0:
       {
           // loadString, getText and drawSoftKeys call instance, so it is set before showStatus.
           instance = this;
           boolean refresh = false;
           // Options are loaded and saved only when the record holds no data. A failed save shows
           // status message 66.
           if (!optionRecord.hasData())
           {
               refresh = true;
               optionRecord.loadData();
           }
           vibrateEnabled = optionRecord.isVibrationOn();
           if (refresh && !optionRecord.saveOptions())
           {
               showStatus(66);
           }
           setSoundEnabled(optionRecord.isSoundOn());
           // A negative stored language leaves languageIndex as it is. Because of it,
           // STATE_LOADDONE later opens the language menu.
           if (optionRecord.getLanguage() >= 0)
               languageIndex = optionRecord.getLanguage();
           // Text 61 becomes the caption that render uses for the progress bar in STATE_LOAD2 and
           // STATE_RELOAD.
           if (messageTop == null)
           {
              setBundle(9216);
              messageTop = lookupText(61);
           }

           // The only reader is the STATE_LOADDONE render, which uses entry 0 as the splash logo.
           logoSprites = loadSprites(1024);
           break;
       }
       case 1:
          textCache = createCache(16);
          // The soft-key stack and panel sprites are created only once, so a STATE_RELOAD pass
          // keeps them.
          if (softKeyStack == null)
            softKeyStack = new int[4];
          if (panelSprites == null)
            panelSprites = loadSprites(56320);
          break;
       case 2:
          setSoundEnabled(optionRecord.isSoundOn());
          break;
       case 3:
           statsRecord.loadComicStats();
           break;
       case 4:
           break;
       case 5:
           {
               // Built last because it takes optionRecord and statsRecord, which the earlier steps prepare.
               stage = new GameScene(optionRecord, statsRecord);
               stage.engine = this;
               // The stage size is fixed at 240x320, like the size set in onStateChange.
               stage.setSize(240, 320);
               stage.inputState = input;
               break;
           }
       default:
           return false;
    }

    stepIndex++;
    return true;
  }

  /**
   * Updates the high level game state.
   *
   * Return : true when the game is running in fixed time steps and should keep stepping.
   */
  private boolean updateState()
  {
    // Every state except STATE_EXIT refreshes the input state before it is handled.
    switch (state)
    {
      case STATE_EXIT:
        break;
      default: input.init(); break;
    }

    switch (state)
    {
      // The load is queued on the third update (stepIndex 0 and 1 do nothing, 2 queues), so the
      // plain loading text is drawn first. Entering STATE_LOAD2 then sets stepIndex back to 0.
      case STATE_LOAD1: { if (stepIndex > 1) { queueState(STATE_LOAD2, 0); } stepIndex++; break; }
      case STATE_LOAD2:
      {
        getSharedScene().host = this;
        // One load step per update lets a frame be drawn between steps. The step that finds
        // nothing left queues STATE_LOADDONE.
        if (!loadStep())
        {
          queueState(STATE_LOADDONE, 0);
          stepIndex = 0;
        }
        break;
      }
      case STATE_LOADDONE:
      {
        // After 2000 ms of splash, the frame delay limits change and a menu mode is picked: the
        // language menu (6) when no language is stored, otherwise prompt mode 0.
        if (totalTime - stateStartTime > 2000) // Splash screen timeout?
        {
          super.targetDelay = 10;
          super.maxDelay = 500;
          if (optionRecord.getLanguage() < 0)
          {
             pendingMode = 6;
          }
          else
          {
             pendingMode = 0;
          }
          // Only the LOADDONE render reads logoSprites[0], and the pendingMode set above moves the state
          // on within this same update.
          logoSprites = null;
        }
        break;
      }

      case STATE_FRONT_END:
      {
          activeScene.update(frameTicks);
          decayMessage(frameTicks);
          // checkCheats runs on every front-end update. The toggle keys are ignored while the
          // front-end scene is in mode 1.
          checkCheats();
          if (activeScene.mode != 1)
              handleToggleKeys(totalTime);
          break;
      }
      case STATE_GAME:
      {
        // The stage does its own updating. This state adds only the toggle keys and the overlay
        // message countdown.
        stage.updateScene(frameTicks);
        handleToggleKeys(totalTime);
        decayMessage(frameTicks);
        break;
      }
      case STATE_PAUSE:
      {
          activeScene.update(frameTicks);
          checkCheats();
          handleToggleKeys(totalTime);
          decayMessage(frameTicks);
          break;
      }

      case STATE_PROMPT:
      case STATE_DIALOG:
      case STATE_LANGUAGE:
      {
          // The menu is updated first, then the keys are handled by mode. Mode 0 sets sound off or
          // on and returns to the front end, or moves to mode 1. Modes 1 to 5 each check a confirm
          // mask and a cancel mask. Mode 6 is the language list.
          menu.update(frameTicks);
          switch (mode)
          {
              case 0:
              {
                if (input.isPressed(8388608))
                {
                    // Sound off is saved, and a failed save shows status 66. The front-end change
                    // is queued either way.
                    optionRecord.setSoundOn(false);
                    setSoundEnabled(optionRecord.isSoundOn());
                    if (!optionRecord.saveOptions())
                        showStatus(66);
                    queueState(STATE_FRONT_END, mode);
                    break;
                }
                if (input.isPressed(6292480))
                {
                    optionRecord.setSoundOn(true);
                    setSoundEnabled(optionRecord.isSoundOn());
                    queueState(STATE_FRONT_END, mode);
                    if (!optionRecord.saveOptions())
                        showStatus(66);
                    break;
                }
                if (input.isPressed(16777216))
                {
                  // Mode 1 swaps the menu text to text 69 in place, with no state change, and sets
                  // the labels again.
                  mode = 1;
                  menu.setItems(wrapText(this, getString(69), getSharedScene().getCache(false).subScreens, 180));
                  setRightSoftKey(24);
                  setLeftSoftKey(23);
                }
                break;
              }

              case 1:
              {
                if (input.isPressed(25165824))
                {
                    // Going back to mode 0 restores text 68 in the same menu.
                    mode = 0;
                    menu.setItems(wrapText(this, getString(68), getSharedScene().getCache(false).subScreens, 180));
                    setRightSoftKey(24);
                    setLeftSoftKey(23);
                    break;
                }
                if (input.isPressed(4194304))
                {
                    queueState(STATE_EXIT, 0);
                }
                break;
              }

              case 2:
              {
                if (input.isPressed(25165824))
                {
                    queueState(STATE_FRONT_END, mode);
                    break;
                }
                if (input.isPressed(4194304))
                {
                    queueState(STATE_EXIT, 0);
                }
                break;
              }

              case 3:
              {
                if (input.isPressed(25165824))
                {
                    queueState(STATE_PAUSE, 0);
                    break;
                }
                if (input.isPressed(4194304))
                {
                    // The high score is recorded before going back to the front end from a dialog
                    // over the stage.
                    stage.recordHighScore();
                    queueState(STATE_FRONT_END, mode);
                }
                break;
              }

              case 4:
              {
                if (input.isPressed(25165824))
                {
                    queueState(STATE_FRONT_END, mode);
                    break;
                }
                input.isPressed(4194304);
                break;
              }

              case 5:
              {
                if (input.isPressed(25165824))
                {
                    queueState(STATE_EXIT, 0);
                    break;
                }
                if (input.isPressed(4194304))
                {
                    queueState(STATE_FRONT_END, mode);
                }
                break;
              }

              case 6:
              {
                // The index wraps within 0 to 4. Going back from 0 gives 4, and going forward from
                // 4 gives 0.
                if (input.isPressed(131202) && --languageIndex < 0)
                    languageIndex = 4;
                if (input.isPressed(270340) && ++languageIndex > 4)
                    languageIndex = 0;
                // Rebuilds all five entries (texts 83 to 87) so that only the entry at
                // languageIndex carries the "=>" and "<=" marks.
                if (input.isPressed(401542))
                {
                    // Mark the current choice.
                    String[] items = new String[5];
                    for (int i = 0; i < 5; i++)
                    {
                        if (i == languageIndex)
                        {
                            items[i] = new StringBuffer().append("=>  ").append(getString(i + 83)).append("  <=")
                                    .toString();
                        }
                        else
                        {
                            items[i] = getString(i + 83);
                        }
                    }
                    menu.setItems(items);
                }
                // The choice is stored in optionRecord, bundle 9216 and the caption are reloaded
                // in the new language, and pendingMode 0 opens the prompt at the end of this
                // update.
                if (input.isPressed(6292480))
                {
                    optionRecord.setLanguage(languageIndex);
                    setBundle(9216);
                    messageTop = lookupText(61);
                    pendingMode = 0;
                }
                break;
              }

              default:
                break;
          }//end switch
          decayMessage(frameTicks);
          break;
      }

      case STATE_COMIC_FETCH:
      case STATE_COMIC_SHOW:
          // Without a comic URL these states do nothing, and comicScene is never created.
          if (comicEnabled)
          {
            comicScene.tick(frameTicks);
            handleToggleKeys(totalTime);
            decayMessage(frameTicks);
          }
          break;

      case STATE_RESULTS:
      {
        // The stage keeps updating beneath the results scene, and the scene itself is updated only
        // when it exists.
        stage.updateScene(frameTicks);
        if (activeScene != null)
        {
          activeScene.update(frameTicks);
        }
        handleToggleKeys(totalTime);
        decayMessage(frameTicks);
        break;
      }

      case STATE_RELOAD:
      {
          getSharedScene().host = this;
          // Reruns the same load steps as STATE_LOAD2. When they run out, bundle 9216 is selected
          // and the front end is queued instead of the splash.
          if (!loadStep())
          {
            setBundle(9216);
            queueState(STATE_FRONT_END, 0);
            stepIndex = 0;
          }
          break;
      }

      default:
        break;
    }

    // pendingMode is used once. It sets mode, queues the state for it and picks soft-key labels
    // and a text id. A mode without a case here queues no state and keeps text 0 and label ids 0.
    if (pendingMode >= 0)
    {
        mode = pendingMode;
        pendingMode = -1;
        int rightKey = 0, leftKey = 0, textID = 0;
        switch (mode)
        {
            case 0:
                queueState(STATE_PROMPT, 0);
                rightKey = 24;
                leftKey = 23;
                textID = 68;
                break;
            case 2:
                queueState(STATE_DIALOG, 0);
                rightKey = 24;
                leftKey = 23;
                textID = 69;
                break;
            case 3:
                queueState(STATE_DIALOG, 0);
                rightKey = 24;
                leftKey = 23;
                textID = 72;
                break;
            case 4:
                queueState(STATE_DIALOG, 0);
                rightKey = 24;
                leftKey = 23;
                textID = 73;
                break;
            case 6:
                queueState(STATE_LANGUAGE, 0);
                leftKey = 82;
                break;
            default:
                break;
        }
        // A new menu is always created, with a timer of -1, replacing any earlier menu.
        menu = createMenu(this, -1);

        // The language list is built with entry 0 marked. The mode 6 handler re-marks the entry at
        // languageIndex when a navigation key is pressed.
        if (mode == 6)
        {
            String[] languageItems = new String[5];
            languageItems[0] = new StringBuffer().
                    append("=>  ").
                    append(getString(83)).
                    append("  <=").
                    toString();
            languageItems[1] = getString(84);
            languageItems[2] = getString(85);
            languageItems[3] = getString(86);
            languageItems[4] = getString(87);

            menu.setItems(languageItems);
        }
        else
        {
            menu.setItems(wrapText(this, getString(textID), getSharedScene().getCache(false).subScreens, 180));
        }
        // The current labels are saved before the menu's labels are set, because pushSoftKeys
        // clears them. popSoftKeys in applyPendingState restores them when the menu is left.
        pushSoftKeys();
        setRightSoftKey(rightKey);
        setLeftSoftKey(leftKey);
    }

    // Every change queued above, including a menu's state, takes effect before the next render.
    applyPendingState();
    switch (state)
    {
      // The result tells tick whether to keep running fixed steps. It is true only while the stage
      // is in frameState 5.
      case STATE_GAME: { return stage.frameState == 5; }
      default:
        return false;
    }
  }

  /**
   * Updates the game state modell.
   */
  public final void tick()
  {
    // dt is the elapsed ms since the last frame. totalTime adds it up and serves as the clock
    // for the splash timeout, touch debounce and cheat timing.
    int dt = super.currentDelay;
    totalTime += dt;

    // Input is unlocked once per frame, before any of the updates in this frame.
    if (input != null) { input.unlock(); }

    boolean fixedStep = false;
    // Fixed steps run only during gameplay with the stage in frameState 5. Every other case makes
    // a single update with the raw delay.
    switch (state)
    {
      case STATE_GAME:
      {
        if (stage.frameState == 5) { fixedStep = true; }
        break;
      }
      default:
        break;
    }
    if (!fixedStep) // Regular frame?
    {
      frameTicks = dt;
      super.swapKeyStates();
      updateState();
      return;
    }
    // Run multiple (fixed time interval) frames.

    int counted = 0;

    // A long frame is cut into 33 ms steps. Example: dt 80 runs two steps (80 to 47 to 14), and
    // the loop stops early if updateState reports that fixed stepping has ended.
    for (; dt > MAX_FRAME_TICKS; dt -= MAX_FRAME_TICKS)
    {
      frameTicks = MAX_FRAME_TICKS;
      super.swapKeyStates();
      if (!updateState()) { return; }
      counted++;
    }

    // The 14 ms left over in that example goes to pendingTicks, and extra steps run whenever the
    // banked time passes 33.
    if (counted > 0)
    {
      pendingTicks += dt;
      while (pendingTicks > MAX_FRAME_TICKS)
      {
        frameTicks = MAX_FRAME_TICKS;
        super.swapKeyStates();
        if (!updateState()) { return; }
        pendingTicks -= MAX_FRAME_TICKS;
      }
    }
    else // Regular time passing between frames.
    {
      frameTicks = dt;
      // A short frame is padded up to 33 ms from banked time. Example: dt 20 with 25 banked needs
      // 13, leaving 12 banked. With only 5 banked, the frame is 25 ms long and nothing stays
      // banked.
      if (frameTicks < MAX_FRAME_TICKS)
      {
        final int deficit = MAX_FRAME_TICKS - frameTicks;
        if (deficit < pendingTicks) // Maintain avg. of 1 tick per frame.
        {
          pendingTicks -= deficit;
          frameTicks = MAX_FRAME_TICKS;
        }
        else
        {
          frameTicks += pendingTicks;
          pendingTicks = 0;
        }
      }

      super.swapKeyStates();
      updateState();
    }
  }

  // Soft keys toggle vibration and sound, debounced by 250 ms.
  private void handleToggleKeys(int now)
  {
    boolean toggled = false;
    boolean blocked = true;
    // A press within 250 ms of the last accepted toggle leaves blocked true. Example: accepted at
    // 1000, a press at 1200 is ignored and one at 1300 is accepted.
    if (input.isPressed(65536) || input.isPressed(32768))
    {
      if (lastToggleTime < 0) { lastToggleTime = now; blocked = false; }
      else if (now - lastToggleTime > 250) { lastToggleTime = now; blocked = false; }
    }

    if (input.isPressed(65536) && !blocked)
    {
      // Vibration is flipped, and a 100 ms vibration plays only when it was just turned on.
      // vibrateFor checks the static flag updated on the line before.
      optionRecord.setVibrationOn(!optionRecord.isVibrationOn());
      vibrateEnabled = optionRecord.isVibrationOn();
      if (optionRecord.isVibrationOn())
          vibrateFor(100);
      toggled = true;
    }
    if (input.isPressed(32768) && !blocked)
    {
      optionRecord.setSoundOn(!optionRecord.isSoundOn());
      setSoundEnabled(optionRecord.isSoundOn());
      // Clip 15 is played after the new sound setting is applied, so it is heard only when sound
      // was just turned on.
      playClip(15);
      toggled = true;
    }

    if (toggled)
    {
        // A failed save shows status 66, except while the stage runs fixed steps.
        if (!optionRecord.saveOptions() && stage.frameState != 5)
            showStatus(66);
        // Input is reset after any toggle, so other handlers in the same update see no held keys.
        input.reset();
    }
  }

  /**
   * Both lines are shown upper-case, and a null line is skipped. ms is how long drawMessage shows
   * them.
   */
  private void showMessage(String topMessage, String bottomMessage, int ms) { messageTop = topMessage; messageBottom = bottomMessage; if (messageTop != null) messageTop = messageTop.toUpperCase(); if (messageBottom != null) messageBottom = messageBottom.toUpperCase(); messageTimer = ms; }
  /**
   * Shows text 64 as the title above the given message text for 2000 ms.
   */
  public final void showStatus(int message) { showMessage(getString(64), getString(message), 2000); }
  /**
   * The timer can go below 0 because whole frame lengths are subtracted.
   */
  private final void decayMessage(int ticks) { if (messageTimer > 0) messageTimer -= ticks; }
  /**
   * Draws a white box with a grey outline, centered on the screen and sized to the wider line plus
   * 4 px on each side, then both lines centered (anchor 17 is HCENTER|TOP). Example: a 100 px wide
   * line on a 240 px screen gives a box from x 66, 108 px wide.
   */
  private final void drawMessage(Graphics g, int width, int height)
  {
    if (messageTimer > 0 && messageTop != null)
    {
      setFont(getSharedScene().getFont(10).subScreens);
      int lineHeight;
      int textHeight = lineHeight = getLineHeight();

      if (messageBottom != null)
        textHeight += lineHeight;
      int textY = (height - textHeight) / 2;

      int textWidth = stringWidth(messageTop);

      int bottomWidth;
      if (messageBottom != null && (bottomWidth = stringWidth(messageBottom)) > textWidth)
        textWidth = bottomWidth;
      int rectX = (width - textWidth) / 2 - 4;
      int rectWidth = textWidth + 8;
      int rectY = textY - 4;
      textHeight += 8;

      g.setColor(0xffffff); g.fillRect(rectX, rectY, rectWidth, textHeight); // Background.

      g.setColor(0xc0c0c0); g.drawRect(rectX, rectY, rectWidth, textHeight); // Outline.
      int centerX = width / 2;
      drawString(g, messageTop, centerX, textY, 17);
      if (messageBottom != null)
        drawString(g, messageBottom, centerX, textY + lineHeight, 17);
      // The text is cleared only when the timer is exactly 0. Otherwise it stays set but is not
      // drawn once the timer is at or below 0.
      if (messageTimer == 0) { messageTop = null; messageBottom = null; }
    }
  }

  /**
   * cheatIndex -1 means no combo is selected. The next checkCheats call starts matching from the
   * first key of every combo.
   */
  private static void resetCheat() { cheatStep = 0; cheatIndex = -1; }

  /**
   * Matching runs only in the front end and pause states, and only when cheats were enabled by the
   * application property.
   */
  private final void checkCheats()
  {
    switch (state)
    {
      case STATE_FRONT_END:
      case STATE_PAUSE:
      {
        if (!cheatsEnabled) { return; }

        if (cheatStep == 0)
        {
          // Only the first key is checked here, and the lowest-index combo whose first key is
          // pressed wins.
          for (byte i = 0; i < cheatCombos.length; i++)
          {
            if (cheatCombos[i] != null && input.isPressed(cheatCombos[i][cheatStep]))
            {
              cheatIndex = i;
              cheatStep++;
              cheatComboTime = totalTime;
              return;
            }
          }
        }
        else
        {
          // After the first key, only updates where some key is pressed take part. The pressed key
          // must be the next one in the chosen combo, or matching starts over.
          if (input.canContinue()) // Any key.
          {
            if (input.isPressed(cheatCombos[cheatIndex][cheatStep]))
            {
              cheatStep++;
              cheatComboTime = totalTime;
              if (cheatStep >= cheatCombos[cheatIndex].length)
              {
                int bit = 0;
                boolean announce = true;
                boolean showOnOff = true; // Show OFF/ON?
                String cheatName = null;
                switch (cheatIndex)
                {
                  case 0: { cheatName = "Extra Info"; bit = 1; announce = true; break; }
                  case 1: { bit = 2;  cheatName = "Invincible";    break; }
                  case 2: { bit = 4;  cheatName = "Infinite Lives"; break; }
                  // Round Override sets the stored best stage to 14 and best level to 46, and its
                  // message shows only its name.
                  case 3: { bit = 8;  cheatName = "Round Override";
                    optionRecord.setBestStage(14);
                    optionRecord.setBestLevel(46);
                    showOnOff = false;
                    break; }
                  case 4: { bit = 16; cheatName = "XCEPT 1";
                    // This cheat and case 7 act on the stage only in the pause state. In the front
                    // end they only flip their bit.
                    if (state == STATE_PAUSE)
                    { stage.applyCheat(0); }
                    showOnOff = false;
                    break; }
                  case 5: { bit = 32; cheatName = "Olives Stay";  break; }
                  case 6: { bit = 64; cheatName = "Frame Rate"; break; }
                  case 7: { bit = 128; cheatName = "Add 10 Lives";
                    if (state == STATE_PAUSE)
                    { stage.applyCheat(1); }
                    showOnOff = false;
                    break; }
                  case 8: { bit = 256;  cheatName = "Add Tokens";
                      statsRecord.addComicTokens(50);
                      showOnOff = false;
                      break; }
                  default: { announce = false; break; }
                }

                // XOR flips the bit. A default case leaves bit 0, so nothing changes and no
                // message is shown.
                cheatFlags ^= bit; // Invert.
                if (bit != 0 && announce)
                {
                  String status;
                  if (showOnOff)
                  {
                    status = ((cheatFlags & bit) != 0 ? "ON" : "OFF");
                  }
                  else
                  {
                    status = null;
                  }
                  // The cheat name and its new ON or OFF state are shown for 500 ms, or the name
                  // alone for cheats that act once.
                  showMessage(cheatName, status, 500);
                }
                resetCheat();
              }
            }
            else
            {
              resetCheat();
            }
          }
          // A combo expires 1000 ms after its last matched key. Example: a match at 5000 is
          // dropped at totalTime 6001.
          if (totalTime > cheatComboTime + 1000) { resetCheat(); }
        }
        return;
      }
      default:
        return;
    }
  }

  /**
   * Displays a visual representation of the current game state.
   * g : The graphics context in which to draw.
   */
  public final void render(Graphics g)
  {
    // The screen size is taken from the fields, which onStateChange keeps at 240x320.
    int w = width;
    int h = height;

    switch (state)
    {
      case STATE_LOAD1:
        drawTextScreen(g, this, loadingText[GameCanvas2.languageIndex], w, h);
        return;
      case STATE_LOAD2:
      case STATE_RELOAD:
        // messageTop is null until load step 0 sets the caption. Until then the plain text is
        // shown, and after that a progress bar shows stepIndex out of 6.
        if (messageTop == null)
        {
            drawTextScreen(g, this, loadingText[GameCanvas2.languageIndex], w, h);
            return;
        }
        drawProgressScreen(g, this, messageTop, 0, w, h, stepIndex, 6, true);
        return;
      case STATE_LOADDONE:
      {
        g.setColor(0x000000); g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        // The logo is centered, with a white band reaching 1 px above and below it. Example: logo
        // height 40 gives y 139 and a 42 px band, with the logo drawn at 140.
        short textureHeight = logoSprites[0].frameHeight;
        short textureWidth = logoSprites[0].frameWidth;
        int y = halfHeight - (textureHeight >> 1) - 1;
        int x = halfWidth - (textureWidth >> 1);
        g.fillRect(0, y, width, textureHeight + 2);
        logoSprites[0].draw(g, x, halfHeight - (textureHeight >> 1), 0);
        if (messageTop != null)
        {
            drawMessage(g, w, h);
            return;
        }
        break;
      }

      case STATE_FRONT_END:
      {
        activeScene.paint(g, w, h);
        drawCurrentSoftKeys(g, w, h);
        if (messageTop != null)
        {
            drawMessage(g, w, h);
            return;
        }
        break;
      }

      case STATE_GAME:
      {
        stage.draw(g);
        if (rightSoftKey >= 0)
        {
          // Anchor 40 is RIGHT|BOTTOM, so the image sits in the lower right corner, shifted by the
          // stage's soft-key offset.
          g.drawImage(rightSoftKeyImage, w, h + stage.softKeyOffset, 40);
        }
        if (messageTop != null)
        {
            drawMessage(g, w, h);
            return;
        }
        break;
      }

      case STATE_PAUSE:
      case STATE_RESULTS:
      {
        stage.draw(g);
        activeScene.paint(g, w, h);
        drawCurrentSoftKeys(g, w, h);
        if (messageTop != null)
        {
            drawMessage(g, w, h);
            return;
        }
        break;
      }

      case STATE_PROMPT:
      case STATE_DIALOG:
      case STATE_LANGUAGE:
      {
        // Mode 3 shows its menu over the game stage. Every other mode clears the screen to black
        // first.
        switch (mode)
        {
          case 0:
          case 1:
          case 2:
          case 4:
          case 5:
          case 6:
            g.setColor(0x000000);
            g.fillRect(0, 0, w, h);
            break;
          case 3:
            stage.draw(g);
            break;
          default:
            break;
        }
        menu.paint(g, w, h);
        drawCurrentSoftKeys(g, w, h);
        if (messageTop != null)
        {
            drawMessage(g, w, h);
            return;
        }
        break;
      }

      case STATE_COMIC_FETCH:
      case STATE_COMIC_SHOW:
      {
          if (comicEnabled)
          {
            comicScene.paintScreen(g, w, h);
            drawCurrentSoftKeys(g, w, h);
            if (messageTop != null)
                drawMessage(g, w, h);
          }
          break;
      }

      default:
        break;
    }
  }

  /**
   * Passes data received for the comic to the comic scene.
   */
  public final void receiveData(int length, byte[] data)
  {
      // Data that arrives while comics are disabled or before the comic scene exists is ignored.
      if (comicEnabled && comicScene != null)
        comicScene.receiveComic(length, data);
  }

  public static void drawLoading(Graphics g, GameCanvas2 context, int width, int height)
  {
    // Uses caption text 61 through getString, so instance must already be set.
    drawTextScreen(g, context, getString(61), width, height);
  }


  private static void drawTextScreen(Graphics g, GameCanvas2 context, String text, int width, int height)
  {
    g.setColor(0); g.fillRect(0, 0, width, height); // Clear.
    g.setColor(0xffffff);
    context.useSystemFont(0);
    // Anchor 65 is HCENTER|BASELINE, so the text's baseline sits on the screen's middle row.
    context.drawString(g, text, width >> 1, height >> 1, 65);
  }


  private static void drawProgressScreen(Graphics g, GameCanvas2 context, String text, int x, int width, int height, int numerator, int denominator, boolean fitToWidth)
  {
    g.setColor(0); g.fillRect(x, 0, width, height); // Clear.
    int span;
    if (fitToWidth)
    {
      span = width;
    }
    else
    {
      span = 240;
    }
    x += 20;
    // Subtraction binds tighter than >>, so this is (height - 40) / 2. Example: height 320 gives y
    // 140, which centers a 40 px bar.
    int y = height - 40 >> 1;
    // With fitToWidth false, the bar is sized for 240 px whatever the width is.
    int barWidth = span - 40;
    g.setColor(0xfafafa); g.fillRect(x, y, barWidth, 40);
    context.useSystemFont(0);
    // Anchor 33 is HCENTER|BOTTOM, so the caption sits just above the bar.
    context.drawString(g, text, width >> 1, y, 33);
    g.setColor(0xff0000); // Load bar.
    int fillWidth;
    // Progress is clamped to denominator, and a denominator of 0 or less draws no bar. Example:
    // span 240 gives barWidth 200, and 3 of 6 steps fill 100 px.
    if (denominator <= 0) fillWidth = 0;
    else
    {
      int done = numerator;
      if (numerator > denominator) done = denominator;
      fillWidth = barWidth * done / denominator;
    }
    g.fillRect(x, y, fillWidth, 40);
  }

    /**
     * Asks for resources in slots 2, 0 and 1. setSlot only records the ids, and nothing is loaded
     * in this method.
     */
    public static void preloadAssets()
    {
      setSlot(2, 14336);
      setSlot(0, 5120);
      setSlot(1, 13312);
    }

    /**
     * Block 0 shows labels 25 and 26. The listed blocks show no left label and right label 28, and
     * every other block shows 25 and 28.
     */
    public static void setMainMenuSoftKeys(int block)
    {
      switch (block)
      {
        case 0:
        {
          setLeftSoftKey(25);
          setRightSoftKey(26);
          return;
        }
        case 17:
        case 18:
        case 19:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        {
          setLeftSoftKey(-1);
          setRightSoftKey(28);
          return;
        }
        default:
        {
          setLeftSoftKey(25);
          setRightSoftKey(28);
          return;
        }
      }
    }

    public static void vibrateFor(int ms)
    {
      // Uses the MIDlet stored by the constructor. Nothing happens while vibration is off.
      if (!vibrateEnabled) { return; }
      Display.getDisplay(midlet).vibrate(ms);
    }

    public static boolean saveHighScores()
    {
      // Writes record 1 and then drops the table, so loadHighScores must run again before the next
      // read.
      boolean saved = GameCanvas2.saveInts(1, highScores);
      highScores = null;
      return saved;
    }

    public static void pauseSound()
    {
      stopSong();
    }

    public static void drawAttackBox(Sprite sprite, Graphics g)
    {
      // Keeps the caller's color across drawPanel.
      int color = g.getColor();
      sprite.drawBox(g, sprite.panelY, sprite.scrollLimit, sprite.leftColumnX, sprite.panelWidth, true);
      g.setColor(color);
    }

    /**
     * Only opcodes 14, 16 and 17 set the left label, to 27. The right label never changes here.
     */
    public static void setResultsSoftKey(int opcode)
    {
      switch (opcode)
      {
        case 14:
          setLeftSoftKey(27);
          return;
        case 16:
        case 17:
          setLeftSoftKey(27);
          break;
        default:
          break;
      }
    }

    public static Sprite getSharedScene()
    {
      // Created on first use and then kept for the rest of the run, shared by every font, text and
      // menu helper.
      if (sharedScene == null)
      {
        sharedScene = new Sprite(0, 0, 0, 0, 0, 0, 0);
      }
      return sharedScene;
    }

    public static Sprite getSharedFont(int style)
    {
      return getSharedScene().getFont(style);
    }

    /**
     * Looks up the value for the given time in a table of (time, value) pairs starting at index 8.
     */
    public static int lookupCurve(int[][] table, int row, long time)
    {
      int[] entry = table[row];
      int i;
      for (i = 7; entry.length >= i + 2 && time >= entry[i + 1]; i += 2) {}
      if (entry[i] >= 0)
      {
        return entry[i];
      }
      return -entry[i];
    }

    /**
     * Slots already loaded, and slot numbers at or above slotCount, are ignored. A slot pending
     * release for the same resource is only un-marked and keeps its data. A different resource
     * drops the data and stores the new id, and changeCount counts each id change.
     */
    public static void setSlot(int slot, int resourceID)
    {
      if (!isSlotLoaded(slot))
      {
        if (slot < (slotCount & 0xff))
        {
          boolean pending = slotReleasePending[slot];
          slotReleasePending[slot] = false;
          if (slotResourceIds[slot] != resourceID)
          {
            changeCount++;
          }
          if (pending)
          {
            if (slotResourceIds[slot] == resourceID)
            {
              return;
            }
            slotData[slot] = null;
          }
          slotResourceIds[slot] = resourceID;
        }
      }
    }

    // Inserts a score into the sorted table of 5 entries of 4 ints each.
    public static void insertHighScore(int score, int round, int level, boolean completed, boolean special)
    {
      for (int i = 0; i < 5; i++)
      {
        if (highScores[i << 2] < score)
        {
          int j = 5;
          while (--j > i)
          {
            highScores[j << 2] = highScores[4 * (j - 1)];
            highScores[(j << 2) + 1] = highScores[4 * (j - 1) + 1];
            highScores[(j << 2) + 2] = highScores[4 * (j - 1) + 2];
            highScores[(j << 2) + 3] = highScores[4 * (j - 1) + 3];
          }
          highScores[i << 2] = score;
          highScores[(i << 2) + 1] = round;
          highScores[(i << 2) + 2] = level;
          highScores[(i << 2) + 3] = (!completed ? 1 : 0) + (special ? 2 : 0);
          return;
        }
      }
    }

    /**
     * Same as drawBodyBoxFlipped except that the last drawBox argument is false. The caller's
     * color is restored afterwards.
     */
    public static void drawBodyBox(Sprite sprite, Graphics g)
    {
      int color = g.getColor();
      sprite.drawBox(g, sprite.mode, sprite.lineCount, sprite.subState, sprite.panelRows, false);
      g.setColor(color);
    }

    public static void drawProgressScreenAt(Graphics g, GameCanvas2 context, int x, int width, int height, int numerator, int denominator, boolean fitToWidth)
    {
      // Uses caption text 61, so the screen looks like the regular progress screen shifted to x.
      drawProgressScreen(g, context, getString(61), x, width, height, numerator, denominator, fitToWidth);
    }

    public static void muteSound()
    {
      stopSong();
    }

    /**
     * Unlisted tiles give 0, tiles 9 and 10 give -1, and 13 and 15 map to themselves.
     */
    public static int mapKey(int tile)
    {
      int category = 0;
      switch (tile)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 16:
        case 32:
        case 48:
        case 64:
        case 80:
        case 96:
        case 112:
          category = 2;
          break;
        case 4:
        case 5:
          category = 0;
          break;
        case 6:
          category = 0;
          break;
        case 7:
        case 8:
          category = 0;
          break;
        case 9:
        case 10:
          category = -1;
          break;
        case 11:
        case 12:
          category = 3;
          break;
        case 13:
          category = 13;
          break;
        case 14:
          category = 0;
          break;
        case 15:
          category = 15;
          break;
        default:
          break;
      }
      return category;
    }

    public static int countHighScores()
    {
      int count = 0;
      // Counts entries with a score above 0. A table loaded from a missing record is all zeros and
      // counts 0.
      for (int i = 0; i < 5; i++)
      {
        if (highScores[i << 2] > 0)
        {
          count++;
        }
      }
      return count;
    }

    public static int getTopScore()
    {
      return highScore;
    }

    /**
     * Fills the panel white, then draws four parts of corner sprite 0. The panel is tight when
     * half its height is less than the corner height; the corners are then clipped and the side
     * fill is skipped. Example: h 10 with corner height 8 is tight (5 < 8) with clip 3.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style, boolean flag)
    {
      g.setColor(0xffffff);
      g.fillRect(x, y, w, h);
      short cornerWidth = panelSprites[0].frameWidth;
      short cornerHeight = panelSprites[0].frameHeight;
      boolean tight = h >> 1 < cornerHeight;
      int clip = tight ? cornerHeight - (h >> 1) : 0;
      panelSprites[0].drawFramePart(g, x - cornerWidth, y + cornerHeight, 1, clip, 0);
      panelSprites[0].drawFramePart(g, x - cornerWidth, y + h - cornerHeight, 0, clip, 0);
      panelSprites[0].drawFramePart(g, x + w + cornerWidth, y, 2, 0, clip);
      panelSprites[0].drawFramePart(g, x + w + cornerWidth, y + h, 3, 0, clip);
      if (!tight)
      {
        g.fillRect(x - cornerWidth - 1, y + cornerHeight, cornerWidth + 1, h - (cornerHeight << 1));
      }
      // Shaded bottom edge.
      int lineY = y + h - 1;
      g.setColor(0x808080);
      g.drawLine(x, lineY, x + w + panelSprites[0].frameWidth - 1, lineY);
      lineY--;
      g.setColor(0xa0a0a0);
      g.drawLine(x, lineY, x + w + panelSprites[0].frameWidth - 2, lineY);
      lineY--;
      g.setColor(0xc0c0c0);
      g.drawLine(x, lineY, x + w + panelSprites[0].frameWidth - 2, lineY);
      lineY--;
      g.setColor(0xe0e0e0);
      g.drawLine(x, lineY, x + w + panelSprites[0].frameWidth - 2, lineY);
    }

    public static void drawTextBuffer(Graphics g, StringBuffer buffer, Sprite font, int x, int y)
    {
      getSharedScene().drawBuffer(g, buffer, font, x, y);
    }

    /**
     * Draws a dark red bar, a light line at y+1, a darker inner area when taller than 4 px, and
     * six dark stripes. Example: w 40 with stripe width 1 puts stripes at x+1, x+38, x+21, x+19,
     * x+10 and x+30.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int stripeWidth)
    {
      g.setColor(0x940000);
      g.fillRect(x, y, w, h);
      g.setColor(0xce6363);
      g.fillRect(x, y + 1, w, 1);
      if (h > 4)
      {
        g.setColor(0x630000);
        g.fillRect(x, y + 3, w, h - 4);
      }
      g.setColor(0x180000);
      g.fillRect(x + 1, y, stripeWidth, h);
      g.fillRect(x + w - (stripeWidth + 1), y, stripeWidth, h);
      g.fillRect(x + (w >> 1) + 1, y, stripeWidth, h);
      g.fillRect(x + (w >> 1) - (stripeWidth + 1), y, stripeWidth, h);
      g.fillRect(x + (w >> 2), y, stripeWidth, h);
      // + binds before >>, so this is 3w/4, the stripe at three quarters of the width.
      g.fillRect(x + ((w << 1) + w >> 2), y, stripeWidth, h);
    }

    private static boolean isLetterOrControl(char c)
    {
      // Counts ASCII letters and the characters 0 to 9 ('\0' to '\t') as joinable. Digits and
      // every other symbol are not.
      if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '\0' && c <= '\t')
      {
        return true;
      }
      return false;
    }

    public static void setLeftSoftKey(int textID)
    {
      if (textID == leftSoftKey) { return; }
      leftSoftKey = textID;
    }

    /**
     * A slot with no resource id loses its data at once. Otherwise it is only marked, and
     * releasePendingSlots drops it later unless setSlot asks for it again first.
     */
    public static void releaseSlot(int slot)
    {
      if (slotResourceIds[slot] == -1)
      {
        slotData[slot] = null;
        return;
      }
      if (!slotReleasePending[slot])
      {
        slotReleasePending[slot] = true;
      }
    }

    /**
     * Splits a text into lines that fit the given width.
     */
    public static String[] wrapText(GameCanvas2 context, String text, Sprite[] fonts, int maxWidth)
    {
      // Character widths come from this font, so the same maxWidth gives different breaks for
      // different fonts.
      context.setFont(fonts);
      // Line bounds go into the shared lineBounds array of 40 entries, one int per line packed
      // as start << 16 | end. For example, start 12 and end 30 give 0x000C001E. Text must stay
      // within 40 lines and below 65536 characters.
      int[] lines = lineBounds;
      int lineCount = 0;
      int lineWidth = 0;
      int lineStart = 0;
      int length = text.length();
      int pos = 0;
      int spaceStart = -1;
      int spaceRun = 0;
      int symbolPos = -1;
      int atPos = -1;
      int dotPos = -1;
      lines[0] = 0;
      // Leading spaces are skipped before the first line starts.
      for (; lineStart < length && text.charAt(lineStart) == ' '; lineStart++) {}
      while (pos < length)
      {
        boolean skipSpaces = true;
        char ch = text.charAt(pos);
        boolean wrap = false;
        // The last '@', the first '.', and the last other non-alphanumeric character since the
        // line start are remembered as fallback break points.
        if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9'))
        {
          switch (ch)
          {
            case '.':
              if (dotPos < 0)
              {
                dotPos = pos;
              }
              break;
            case '@':
              atPos = pos;
              break;
            default:
              symbolPos = pos;
              break;
          }
        }
        if (ch == ' ')
        {
          // Consecutive spaces extend one run. A space that is not adjacent to the last run starts
          // a new one.
          if (spaceStart != -1 && spaceStart + spaceRun == pos)
          {
            spaceRun++;
          }
          else
          {
            spaceStart = pos;
            spaceRun = 1;
          }
        }
        if (ch == '\n')
        {
          wrap = true;
        }
        // The width check comes before the character's width is added. Example: with 6 px
        // characters and maxWidth 30, "HELLO WORLD" wraps at the space (30 + 6 > 30), giving
        // "HELLO" and "WORLD".
        if (lineWidth + context.charWidth(ch) > maxWidth)
        {
          wrap = true;
        }
        if (wrap)
        {
          // Break at a newline, a space run, '@', '.', another symbol or the current position.
          if (ch == '\n')
          {
            skipSpaces = false;
            lines[lineCount] = (lineStart & 0xffff) << 16 | pos & 0xffff;
            lineStart = pos + 1;
          }
          else if (spaceStart != -1 && spaceStart + spaceRun > lineStart)
          {
            lines[lineCount] = (lineStart & 0xffff) << 16 | spaceStart & 0xffff;
            lineStart = spaceStart + spaceRun;
          }
          else if (atPos > lineStart)
          {
            lines[lineCount] = (lineStart & 0xffff) << 16 | atPos & 0xffff;
            lineStart = atPos;
          }
          else if (dotPos > lineStart)
          {
            // Breaks after a '.' unless the '.' is the current character, so the dot stays on the
            // line it ends.
            if (dotPos != pos)
            {
              dotPos++;
            }
            lines[lineCount] = (lineStart & 0xffff) << 16 | dotPos & 0xffff;
            lineStart = dotPos;
          }
          else if (symbolPos > lineStart)
          {
            if (symbolPos != pos)
            {
              symbolPos++;
            }
            lines[lineCount] = (lineStart & 0xffff) << 16 | symbolPos & 0xffff;
            lineStart = symbolPos;
          }
          else
          {
            lines[lineCount] = (lineStart & 0xffff) << 16 | pos & 0xffff;
            lineStart = pos;
          }
          if (skipSpaces)
          {
            for (; lineStart < length && text.charAt(lineStart) == ' '; lineStart++) {}
          }
          lineCount++;
          lineWidth = 0;
          // Scanning restarts at the new line start, so the characters after the break are
          // measured again on the new line.
          pos = lineStart;
          spaceStart = -1;
          symbolPos = -1;
          atPos = -1;
          dotPos = -1;
          if (pos < length)
          {
            ch = text.charAt(pos);
          }
        }
        if (!wrap)
        {
          if (ch >= '\u0014')
          {
            lineWidth += context.charWidth(ch);
          }
          pos++;
        }
      }
      // The rest of the text after the last break becomes the final line. A text ending in a break
      // adds no empty line.
      if (lineStart != length)
      {
        lines[lineCount] = (lineStart & 0xffff) << 16 | length & 0xffff;
        lineCount++;
      }
      int[] breaks = lineBounds;
      String[] items;
      if (breaks != null && lineCount > 0)
      {
        String[] split = new String[lineCount];
        for (int i = 0; i < lineCount; i++)
        {
          split[i] = text.substring(breaks[i] >> 16 & 0xffff, breaks[i] & 0xffff);
        }
        items = split;
      }
      else
      {
        // An empty text, or one with no lines, comes back as a single item holding the whole text.
        items = new String[]{text};
      }
      // Move a lone symbol line back together with the end of the previous line.
      for (int i = 0; i < items.length; i++)
      {
        String line;
        if (i > 0 && (line = items[i]).length() == 1 && !isLetterOrControl(line.charAt(0)))
        {
          String previous = items[i - 1];
          for (int j = previous.length() - 1; j >= 0; j--)
          {
            if (!isLetterOrControl(previous.charAt(j)))
            {
              String head = previous.substring(0, j);
              String tail = new StringBuffer().append(previous.substring(j, previous.length())).append(line).toString();
              items[i - 1] = head;
              items[i] = tail;
              break;
            }
          }
        }
      }
      return items;
    }

    public static void releaseOverlaySlot()
    {
      // Marks slot 16 for release; loadOverlaySlot asks for the same slot.
      releaseSlot(16);
    }

    public static String getString(int textID)
    {
      // Switches to bundle 9216 only when getText left another bundle active. This needs instance,
      // which is set in load step 0.
      if (currentBundle != 9216)
      {
        instance.setBundle(9216);
        currentBundle = 9216;
      }
      // Texts always come from bundle 9216. A getBundleText call for another bundle changes
      // currentBundle, and this is what brings 9216 back.
      return instance.lookupText(textID);
    }

    public static void drawGlyph(Graphics g, Sprite[] sprites, int index, int x, int y)
    {
      // Coordinates are in 1/256 pixel. Example: x 2560 draws at pixel 10.
      sprites[index].draw(g, x >> 8, y >> 8, 0);
    }

    public static int lookupShortCurve(short[][] table, int row, long time)
    {
      short[] entry = table[row];
      int i;
      // Same lookup as lookupCurve, for short tables.
      for (i = 7; entry.length >= i + 2 && time >= entry[i + 1]; i += 2) {}
      if (entry[i] >= 0)
      {
        return entry[i];
      }
      return -entry[i];
    }

    /**
     * Both soft keys get the width of the wider label plus 4 px. An id of 0 or less adds no width.
     */
    public static int getSoftKeyWidth(int leftID, int rightID)
    {
      Sprite scene;
      Sprite font = (scene = getSharedScene()).getCache(false);
      int leftWidth = 0;
      int rightWidth = 0;
      if (leftID > 0)
      {
        leftWidth = scene.measureText(getString(leftID), font);
      }
      if (rightID > 0)
      {
        rightWidth = scene.measureText(getString(rightID), font);
      }
      return Math.max(leftWidth, rightWidth) + 4;
    }

    public static int getLoadProgress()
    {
      return loadedSlotCount + gcRetries;
    }

    public static void setRightSoftKey(int textID)
    {
      if (textID == rightSoftKey) { return; }
      rightSoftKey = textID;
    }

   public static void resetCounters()
   {
        changeCount = 0;
        loadedSlotCount = 0;
        gcRetries = 0;
    }

    public static void clearAllSlots()
    {
      // Walks slots from slotCount - 1 down to 0 and clears data, ids and pending marks. It also
      // resets the change and load counters, but not gcRetries.
      for (int i = (slotCount & 0xff) - 1; i > -1; i--)
      {
        slotData[i] = null;
        slotResourceIds[i] = -1;
        slotReleasePending[i] = false;
      }
      changeCount = 0;
      loadedSlotCount = 0;
    }

    public static Sprite createCache(int size)
    {
      return new Sprite(size, 0, 0);
    }

    /**
     * Returns a text from the given bundle, caching the result.
     */
    public static String getBundleText(int textID, int bundleType)
    {
      int bundle;
      switch (bundleType)
      {
        case 1:
          bundle = 58372;
          break;
        case 2:
          bundle = 58371;
          break;
        case 3:
          bundle = 58370;
          break;
        case 4:
          bundle = 58368;
          break;
        case 5:
          bundle = 58369;
          break;
        default:
          bundle = 9216;
          break;
      }
      int key = textID & 0xffff | bundle << 16;
      String text;
      if ((text = (String) GameScene.getItem(textCache, key)) == null)
      {
        if (currentBundle != bundle)
        {
          instance.setBundle(bundle);
          currentBundle = bundle;
        }
        // For the three bundles listed here, text 0 is read whatever id was asked for; the cache
        // key still keeps the requested id.
        switch (bundle)
        {
          case 58370:
            textID = 0;
            break;
          case 58371:
            textID = 0;
            break;
          case 58372:
            textID = 0;
            break;
          default:
            break;
        }
        text = instance.lookupText(textID);
        switch (bundle)
        {
          case 9216:
            switch (textID)
            {
              // Text 40 of bundle 9216 gets a version line, or "<unknown>" when the property was
              // missing, and an internal version line when one is set.
              case 40:
              {
                // Append the version information.
                StringBuffer buffer;
                (buffer = new StringBuffer(text.length() + 20)).append(text);
                buffer.append('\n');
                buffer.append(instance.lookupText(50));
                if (instance.version == null)
                {
                  buffer.append("<unknown>");
                }
                else
                {
                  buffer.append(instance.version);
                }
                if (instance.internalVersion != null)
                {
                  buffer.append('\n');
                  buffer.append(instance.lookupText(49));
                  buffer.append(instance.internalVersion);
                }
                text = buffer.toString();
                break;
              }
              default:
                break;
            }
            break;
          default:
            break;
        }
        GameCanvas2.putItem(textCache, key, text);
      }
      return text;
    }

    public static int getPanelCornerWidth()
    {
      return panelSprites[0].frameWidth;
    }

    public static boolean isWorldCleared(int stageID)
    {
      // Stage ids above 4 count as cleared.
      if (stageID > 4)
      {
        return true;
      }
      return false;
    }

    /**
     * Drops the data and id of every marked slot and clears every mark. setSlot cannot reclaim
     * these slots afterwards.
     */
    public static void releasePendingSlots()
    {
      for (int i = 0; i < slotReleasePending.length; i++)
      {
        if (slotReleasePending[i])
        {
          slotData[i] = null;
          slotResourceIds[i] = -1;
        }
        slotReleasePending[i] = false;
      }
    }

    public static void playClip(int index)
    {
      // Plays nothing while sound is off or the index is outside 0 to audioClipCount - 1. Each
      // play builds a new clip from the stored path, and any exception just skips the play.
      if (soundEnabled && index >= 0 && index < audioClipCount && soundEnabled && audioClips[index] != null)
      {
        try
        {
          audioClips[index].stop();
          audioClips[index] = new AudioClip(1, clipPaths[index]);
          audioClips[index].play(1, 5);
          playingClip = index;
          return;
        }
        catch (Exception e)
        {
          return;
        }
      }
    }

    /**
     * Loads the table only to read the top score, then drops it again. highScore stays 0 when no
     * score is above 0.
     */
    public static void loadHighScore()
    {
      highScore = 0;
      loadHighScores();
      if (countHighScores() > 0)
      {
        highScore = getHighScoreAt(0, 0);
      }
      highScores = null;
    }

    public static void playSongByte(byte index)
    {
      playClip(index);
    }

    /**
     * Same as drawBodyBox except that the last drawBox argument is true.
     */
    public static void drawBodyBoxFlipped(Sprite sprite, Graphics g)
    {
      int color = g.getColor();
      sprite.drawBox(g, sprite.mode, sprite.lineCount, sprite.subState, sprite.panelRows, true);
      g.setColor(color);
    }

    /**
     * Each label box is a 4 px bar, a white area one line tall, and another 4 px bar. The labels
     * are centered in their boxes with the baseline 5 px above the bottom. Left is drawn only for
     * ids above 0, and right likewise.
     */
    public static void drawSoftKeys(Graphics g, int leftID, int rightID, int width, int height)
    {
      Sprite font = getSharedScene().getCache(false);
      instance.setFont(font.subScreens);
      int lineHeight = instance.getLineHeight();
      instance.setFont(font.subScreens);
      int keyWidth = getSoftKeyWidth(leftID, rightID);
      if (leftID > 0)
      {
        int y = height - (lineHeight + 8);
        drawBar(g, 0, y, keyWidth, 4, 1);
        y += 4;
        g.setColor(0xffffff);
        g.fillRect(0, y, keyWidth, lineHeight);
        drawBar(g, 0, y + lineHeight, keyWidth, 4, 1);
        instance.drawString(g, getString(leftID), keyWidth >> 1, height - 4 - 1, 65);
      }
      if (rightID > 0)
      {
        int y = height - (lineHeight + 8);
        drawBar(g, width - keyWidth, y, keyWidth, 4, 1);
        y += 4;
        g.setColor(0xffffff);
        g.fillRect(width - keyWidth, y, keyWidth, lineHeight);
        drawBar(g, width - keyWidth, y + lineHeight, keyWidth, 4, 1);
        instance.drawString(g, getString(rightID), width - (keyWidth >> 1), height - 4 - 1, 65);
      }
    }

    /**
     * Three shadow copies are drawn at (-1,-1), (+1,+1) and (+2,+2), then the face font on top at
     * the given point.
     */
    public static void drawShadowText(Graphics g, String text, int style, int x, int y)
    {
      Sprite shadow = getSharedScene().getFont(10);
      Sprite face = getSharedScene().getFont(9);
      drawTextLine(g, text, shadow, x - 1, y - 1);
      drawTextLine(g, text, shadow, x + 1, y + 1);
      drawTextLine(g, text, shadow, x + 2, y + 2);
      drawTextLine(g, text, face, x, y);
    }

    /**
     * Reads a record as little-endian ints.
     */
    public static int[] loadInts(int record, int count, boolean createIfMissing)
    {
      int[] values = null;
      byte[] data;
      if ((data = Storage.loadRecord(record)) != null)
      {
        int available = data.length >> 2;
        if (count > 0)
        {
          values = new int[count];
          if (available > count)
          {
            available = count;
          }
        }
        else
        {
          values = new int[available];
        }
        for (int i = 0; i < available; i++)
        {
          int offset = i << 2;
          long value = 0L;
          for (int b = 3; b > -1; b--)
          {
            value |= (long) (data[offset + b] & 0xff) << (b << 3);
          }
          values[i] = (int) value;
        }
      }
      else
      {
        if (!createIfMissing)
        {
          return null;
        }
        if (count > 0)
        {
          values = new int[count];
        }
      }
      return values;
    }

    public static void clearTextCache()
    {
      textCache.clearValues();
    }

    private static void drawCurrentSoftKeys(Graphics g, int width, int height)
    {
      drawSoftKeys(g, leftSoftKey, rightSoftKey, width, height);
    }

    public static void setHighScore(int score)
    {
      highScore = score;
    }

    public static void setSoundEnabled(boolean enabled)
    {
      // Turning sound off also stops the current song. Turning it on starts nothing.
      soundEnabled = enabled;
      if (!enabled)
      {
        stopSong();
      }
    }

    public static byte[] loadSavedComic()
    {
      return Storage.loadRecord(3);
    }

    public static void loadOverlaySlot()
    {
      setSlot(16, 11266);
    }

    /**
     * Builds 24 clips with paths "/" + name + ".mid", so names needs at least 24 entries. Earlier
     * clips are stopped first, and exceptions end the setup with no message.
     */
    public static void loadClips(String[] names, int count)
    {
      stopSong();
      stopAllClips();
      playingClip = -1;
      try
      {
        if (AudioClip.isSupported())
        {
          audioClips = new AudioClip[24];
          clipPaths = new String[24];
          // The count is set to 24 once the array exists, even when creating a clip fails.
          audioClipCount = 24;
          for (int i = 0; i < 24; i++)
          {
            clipPaths[i] = new String(new StringBuffer().append("/").append(names[i]).append(audioExtensions[0]).toString());
            audioClips[i] = new AudioClip(1, clipPaths[i]);
          }
        }
      }
      catch (Exception e) {}
    }

    public static void stopSong()
    {
      try
      {
        // Only the clip recorded by playClip is stopped. playingClip becomes -1 even when there
        // was none.
        if (playingClip >= 0 && audioClips[playingClip] != null)
        {
          audioClips[playingClip].stop();
        }
        playingClip = -1;
        return;
      }
      catch (Exception e)
      {
        return;
      }
    }

  public static void markSlots()
  {
     // Marks slots 10, 12 and 11 for release. They are dropped by the next releasePendingSlots
     // unless asked for again.
     releaseSlot(10);
     releaseSlot(12);
     releaseSlot(11);
  }

    public static int getLoadCount()
    {
      return changeCount + 1;
    }

    public static int getMenuHeight()
    {
      // Measured on first use and cached. A result of 0 or less is measured again on the next
      // call.
      if (menuBarHeight <= 0)
      {
        menuBarHeight = getSharedScene().getLineHeight(getSharedScene().getCache(false)) + 8;
      }
      return menuBarHeight;
    }

    /**
     * Block 0 and any block outside 14 to 21 get labels 25 and 28. Blocks 14 to 21 show only right
     * label 28.
     */
    public static void setPauseMenuSoftKeys(int block)
    {
      switch (block)
      {
        case 0:
          setLeftSoftKey(25);
          setRightSoftKey(28);
          return;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
          setLeftSoftKey(-1);
          setRightSoftKey(28);
          return;
        default:
          setLeftSoftKey(25);
          setRightSoftKey(28);
          return;
      }
    }

    public static boolean isSlotLoaded(int slot)
    {
      // A slot pending release counts as not loaded even though its data is still there. This lets
      // setSlot reclaim it.
      if (slotReleasePending[slot])
      {
        return false;
      }
      if (slotData[slot] != null)
      {
        return true;
      }
      return false;
    }

    public static void clearHighScores()
    {
      highScores = null;
    }

    // Saves the current soft key labels and clears them.
    public static void pushSoftKeys()
    {
      // The stack holds two pairs. A third push is ignored and leaves the labels as they are,
      // which a later pop then cannot undo.
      if (softKeyStackSize >= 4)
      {
        return;
      }
      softKeyStack[softKeyStackSize++] = rightSoftKey;
      softKeyStack[softKeyStackSize++] = leftSoftKey;
      leftSoftKey = -1;
      rightSoftKey = -1;
    }

    public static void fillHudBackground(Graphics g, int x, int y, int height)
    {
      // The width is fixed at the 240 px screen.
      g.setColor(0, 71, 222);
      g.fillRect(x, y, 240, height);
    }

    private static void resetSoftKeys()
    {
      leftSoftKey = -1;
      rightSoftKey = -1;
      // Emptying the stack discards every saved pair, so later pops do nothing until labels are
      // pushed again.
      softKeyStackSize = 0;
    }

    public static boolean saveComic(byte[] data)
    {
      return Storage.saveRecord(3, data);
    }

    public static void prepareState(int value)
    {
      preparedState = value;
    }

    /**
     * Writes the low four bytes of value in little-endian order, into buffer when one is given or
     * a new 4-byte array otherwise. Example: 0x01020304 gives 04 03 02 01.
     */
    public static byte[] toBytes(long value, int count, byte[] buffer)
    {
      byte[] bytes;
      if (buffer == null)
      {
        bytes = new byte[4];
      }
      else
      {
        bytes = buffer;
      }
      for (int i = 0; i < 4; i++)
      {
        bytes[i] = (byte) (value >> (i << 3));
      }
      return bytes;
    }

    /**
     * Fields 0 to 2 return the stored score, round and level. Field 3 returns flag bit 0 ("not
     * completed"), field 4 returns bit 1, and any other field returns 0.
     */
    public static int getHighScoreAt(int index, int field)
    {
      switch (field)
      {
        case 0:
        case 1:
        case 2:
          return highScores[(index << 2) + field];
        case 3:
        case 4:
        {
          int flags = highScores[(index << 2) + 3];
          if (field == 3)
          {
            if ((flags & 1) != 0)
            {
              return 1;
            }
            return 0;
          }
          if ((flags & 2) != 0)
          {
            return 1;
          }
          return 0;
        }
        default:
          return 0;
      }
    }

    public static void setVibrateEnabled(boolean enabled)
    {
      vibrateEnabled = enabled;
    }

    public static void drawGlyphAt(Graphics g, Sprite[] sprites, int index, int x, int y, int w, int h)
    {
      // Coordinates are in 1/256 pixel. The sprite is placed with its bottom center on the point.
      sprites[index].draw(g, (x >> 8) - (w >> 1), (y >> 8) - h, 0);
    }

    public static Sprite[] getSlotArray(int slot)
    {
      return (Sprite[]) slotData[slot];
    }

    /**
     * Reads four bytes as a big-endian int, the opposite byte order to loadInts and toBytes.
     */
    public static int readInt(byte[] data, int offset)
    {
      return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
    }

    public static void releaseFontSlots()
    {
      releaseSlot(2);
      releaseSlot(0);
      releaseSlot(1);
    }

    public static void drawPlayerHud(Graphics g, int index, int x, int y)
    {
      // Subtracting 768 raises the glyph by 3 pixels before drawGlyphAt divides by 256.
      drawGlyphAt(g, getSlotArray(0), index, x, y - 768, 30, 24);
    }

    public static boolean loadHighScores()
    {
      // Always returns true. A missing record is replaced by 20 zeros.
      highScores = loadInts(1, 20, true);
      return true;
    }

    public static void clearSprite(Sprite sprite)
    {
      sprite.clearValues();
    }

    public static void stopAllClips()
    {
      try
      {
        // Stops every clip up to audioClipCount. Any exception ends the loop silently.
        for (int i = 0; i < audioClipCount; i++)
        {
          if (audioClips[i] != null)
          {
            audioClips[i].stop();
          }
        }
        return;
      }
      catch (Exception e)
      {
        return;
      }
    }

    public static void drawTextLine(Graphics g, String text, Sprite font, int x, int y)
    {
      getSharedScene().drawText(g, text, font, x, y);
    }

    public static int getPlayfieldWidth()
    {
      // The playfield is the 240 px screen minus the overlay width.
      return 240 - GameCanvas2.getOverlayWidth();
    }

    public static int[][] getPath(int pathID)
    {
      // Ids 1 and 2 give the long left and right paths, 3 and 4 the short ones, and any other id
      // gives null.
      switch (pathID)
      {
        case 1:
          return leftPath;
        case 2:
          return rightPath;
        case 3:
          return leftShortPath;
        case 4:
          return rightShortPath;
        default:
          return null;
      }
    }

    // Restores the soft key labels saved by pushSoftKeys().
    public static void popSoftKeys()
    {
      // Needs a full pair on the stack. With fewer than two entries the labels stay as they are.
      if (softKeyStackSize < 2)
      {
        return;
      }
      leftSoftKey = softKeyStack[--softKeyStackSize];
      rightSoftKey = softKeyStack[--softKeyStackSize];
    }

    /**
     * Builds a menu scene with mode 7, the given timer in y, and empty text. Callers then fill it
     * with setItems.
     */
    public static Sprite createMenu(GameScreen screen, int timer)
    {
      Sprite menu;
      (menu = new Sprite(screen)).mode = 7;
      menu.y = timer;
      menu.setText("");
      return menu;
    }

    public static int clamp(int value, int max)
    {
      // Limits value to 0 through max. Example: -5 gives 0, and 300 with max 255 gives 255.
      if (value < 0)
      {
        return 0;
      }
      if (value > max)
      {
        return max;
      }
      return value;
    }

    /**
     * Finds the IHDR chunk in PNG data and reads the width, or the height when readWidth is false.
     */
    public static int readPngDimension(byte[] data, int offset, int length, boolean readWidth)
    {
      // Scans for the chunk name and reads the big-endian int after it (width at +4, height at
      // +8). It returns -1 when the name is not found before offset + length - 12, or when the
      // bytes run past the array.
      int result = -1;
      int skip = 0;
      if (!readWidth)
      {
        skip = 4;
      }
      int pos = offset;
      while (pos < length + offset - 12)
      {
        if (pos + 3 >= data.length)
        {
          return -1;
        }
        if (data[pos] != 73 || data[pos + 1] != 72 || data[pos + 2] != 68 || data[pos + 3] != 82)
        {
          pos++;
          continue;
        }
        if (pos + 7 + skip >= data.length)
        {
          return -1;
        }
        result = 0 + (data[pos + 4 + skip] << 24 & ~0xffffff) + (data[pos + 5 + skip] << 16 & 0xff0000)
            + (data[pos + 6 + skip] << 8 & 0xff00) + (data[pos + 7 + skip] & 0xff);
        break;
      }
      return result;
    }

    /**
     * Checks downloaded comic data: byte 7 is the frame count, and from byte 12 each frame is a
     * 4-byte big-endian length followed by that many bytes of PNG data with a readable width. As
     * in the viewer, which shows a frame only when more data follows it, a frame must end before
     * the end of the data.
     */
    public static boolean verifyComic(byte[] data)
    {
      if (data == null || data.length < 12)
      {
        return false;
      }
      // Frames start at byte 12. Each needs a positive length that ends before the data does and a
      // PNG width above 0. Example: data[7] of 2 checks two frames in a row.
      int offset = 12;
      for (int i = data[7] & 0xff; i > 0; i--)
      {
        if (offset + 4 > data.length)
        {
          return false;
        }
        int length = readInt(data, offset);
        offset += 4;
        if (length <= 0 || length >= data.length - offset || readPngDimension(data, offset, length, true) <= 0)
        {
          return false;
        }
        offset += length;
      }
      return true;
    }

    public static int getTileOffset(int tile, int value)
    {
      // Tiles 240 to 243 give value << 8. Every other tile, listed or not, gives 3072.
      int offset = 3072;
      switch (tile)
      {
        case 210:
        case 211:
        case 212:
        case 213:
        case 214:
        case 215:
        case 216:
        case 217:
          offset = 3072;
          break;
        case 220:
        case 221:
          offset = 3072;
          break;
        case 240:
        case 241:
        case 242:
        case 243:
          offset = value << 8;
          break;
        default:
          break;
      }
      return offset;
    }
}
