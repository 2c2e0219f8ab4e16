import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds lookup tables, grids, actors and per-frame counters for one scene. Fields without an
 * initializer start as null, zero or false.
 */
public final class GameScene {
   private short[] stageHudLayout;
   private short[] levelHudLayout;
   private short[] world1Layout;
   private short[] world1Placements;
   private byte[] pieceOffsets;
   private short[] world2Layout;
   private short[] world2Placements;
   private short[] world2Cells;
   private short[] world3Layout;
   private short[] world4Layout;
   private short[] world4Placements;
   private short[] world5Layout;
   private short[] world5Placements;
   private short[] bossLongHopLift;
   private short[] bossShortHopLift;
   private short[] bossBounceX;
   private short[] bossBounceLift;
   private byte[] playerFallFrames;
   private byte[] playerFallX;
   private byte[] playerFallY;
   private byte[] introShakeY;
   private byte[] landingShake;
   private byte[] bounceShakeA;
   private byte[] bounceShakeB;
   private byte[] bobOffsets;
   private byte[] playerStairsDownFramesLeft;
   private byte[] playerStairsDownFramesRight;
   private byte[] playerStairsDownX;
   private byte[] playerStairsDownY;
   private byte[] playerStairsUpFramesLeft;
   private byte[] playerStairsUpFramesRight;
   private byte[] playerStairsUpX;
   private byte[] playerStairsUpY;
   private byte[] bossStairsUpX;
   private byte[] bossStairsUpY;
   private byte[] bossStairsUpFrames;
   private byte[] bossStairsDownX;
   private byte[] bossStairsDownY;
   private byte[] bossStairsDownFrames;
   private short[] bossRiseY;
   private short[] bossHopHeights;
   private short[] bossDropOffsets;
   private byte[] bossHopFrames;
   private byte[] bossRiseFrames;
   private byte[][] world1Spawns;
   private byte[][] world2Spawns;
   private byte[][] world3Spawns;
   private byte[][] world4Spawns;
   private short[][] itemPath5;
   private short[][] itemPath6;
   private short[][] itemPath7;
   private short[][] itemPath8;
   private short[][] itemPath9;
   private short[][] itemPath10;
   private short[][] itemPath11;
   private short[][] itemPath12;
   private short[][] itemPath13;
   private short[][] itemPath14;
   private short[][] itemPath15;
   private short[][] itemPath16;
   private short[][] itemPath17;
   private short[][] itemPath18;
   private short[][] itemPath19;
   private short[][] itemPath20;
   private short[][] state13Path0;
   private short[][] state13Path1;
   private int[][] introEffectPath;
   /**
    * 15 is only the starting capacity. The buffer grows when longer text is appended.
    */
   private final StringBuffer textBuffer = new StringBuffer(15);
   Sprite inputState;
   private Sprite optionRecord;
   private Sprite statsRecord;
   private byte[] backIds;
   private byte[] frontIds;
   private Image backBuffer;
   private Random random;
   private boolean optionsUnsaved;
   /**
    * This is the default drawing area. The fixed 120,160 anchors used for the snapshot and the
    * fps text are its centre.
    */
   private int screenWidth = 240;
   private int screenHeight = 320;
   /**
    * The scene starts in state 1, which loads the tables step by step.
    */
   int frameState = 1;
   private int livesIconX;
   private int livesIconY;
   private int livesColonX;
   private int livesColonY;
   private int livesValueX;
   private int livesValueY;
   private int counterLabelX;
   private int counterLabelY;
   private int counterColonX;
   private int counterColonY;
   private int counterValueX;
   private int counterValueY;
   private int itemsCaught;
   boolean gameCompleted;
   private int shakeOffsetY;
   private int screenLeft;
   private int screenTop;
   /**
    * stateMillis holds the milliseconds spent in the current state and statePaintCount the paints in it; both
    * reset on entry.
    */
   private int stateMillis;
   private int statePaintCount;
   private int fillRed;
   private int fillGreen;
   private int fillBlue;
   private boolean comicEarned = false;
   Sprite roundCounters = null;
   private int loadingStep;
   private boolean introFinished;
   private boolean introShakeStarted = false;
   private boolean introSongStarted = false;
   private int lastIndex = -1;
   private int softKeySlide = -1;
   public int softKeyOffset = 0;
   private boolean upHeld;
   private boolean downHeld;
   private boolean leftHeld;
   private boolean rightHeld;
   private Sprite playerSprite;
   private Sprite throwerSprite;
   private Sprite bossSprite;
   private Sprite effectSprite;
   private Sprite pickUpSprite;
   private Sprite flyer15Sprite;
   private int throwIndex;
   private int phase = 1;
   private boolean firstAttempt;
   private int shakeStartTime;
   private byte[] shakeOffsets = null;
   private int fallOffX;
   /**
    * This stays -1 until the player first falls below the screen in state 6.
    */
   private int fallOffTime = -1;
   private int roundEndCause = 0;
   private int nextState;
   /**
    * State 8 uses this state in place of nextState when gameCompleted is set.
    */
   private int completedNextState;
   private boolean roundCleared = false;
   private int bossWalkTime;
   private int bossLastUpdate;
   private int bossStairsEndTime;
   private int bossBounceTime;
   private int bossTopRow;
   private int bossLandingY;
   private boolean bossFallScored;
   private byte[][] throwTable;
   private int lastUpdateFrame = -1;
   private int strikeTimer;
   private boolean poweredUp;
   private boolean playerFrozen;
   private int upperRow;
   private int lowerRow;
   private int lastMoveTime;
   private boolean stairsFacingRight;
   private int nextFlyerTime;
   private int spriteCount = 0;
   private int spritePassTime = -1;
   private Sprite[] sprites = null;
   private int outX;
   private int outY;
   private int platformX;
   private int platformTop;
   private int platformMinX;
   private int platformMaxX;
   private int platformPhase;
   private long elapsed;
   private boolean ridingPlatform;
   private int powerSpotCount;
   private int powerSpotIndex;
   private boolean powerSpotUsed;
   private int roundEndTime;
   private int timeBonus;
   private boolean[] spotQueued;
   private int[] spotQueue;
   private int lastPickUpSpawn = -1;
   private int flyer15SpawnTime = -1;
   private int flyer15MoveTime = -1;
   private boolean flyer15Struck = false;
   private int flyer15StepX;
   private int flyer15StepY;
   private int powerUpTime = -1;
   private Sprite fallingObjectSprite;
   private Sprite headActor;
   private int headOffsetX;
   private int headTimer;
   private int dropTimer;
   private boolean dropped;
   private boolean dropBossChecked;
   private int dropDistance;
   private Sprite machineSprite;
   private Sprite machineBobSprite;
   private Sprite machineSwingSprite;
   private int machineBobY = 0;
   private int swingY = 0;
   private int swingDirection = 0;
   private long lastPhaseUpdate;
   private int machineCycleStart;
   private int machineFrame = 4;
   private short[] mapLayout = null;
   private short[] placements = null;
   private int[] backLayerX = null;
   private int[] backLayerY = null;
   private int[] backLayerShowAt = null;
   private int[] slotX = null;
   private int[] slotY = null;
   private int[] overlayShowAt = null;
   private int itemsToCatch;
   private int throwRow;
   private int landingRow;
   private int sinkRow;
   private int sinkRate;
   private int throwAreaWidth;
   private int columnOriginX;
   private int gridStep;
   private int scaleX;
   private int scaleY;
   private int gridHalf;
   private int placementX;
   private int placementY;
   public GameScreen engine = null;
   private Image snapshotImage;
   private boolean finished;

   /**
    * Only stores the two sprites. All tables, grids and other actors are still null, and counters
    * are zero, when this returns.
    */
   public GameScene(Sprite optionRecord, Sprite statsRecord) {
      this.statsRecord = statsRecord;
      this.optionRecord = optionRecord;
   }

   /**
    * Only actions 0 and 1 do anything. Every other value is ignored without an error.
    */
   final void applyCheat(int action) {
      switch (action) {
         case 0:
            // Points itemsCaught at the last column index. If itemsToCatch is 0, this gives -1.
            this.itemsCaught = this.itemsToCatch - 1;
            return;
         case 1:
            // Needs roundCounters to be set, since it starts as null. The missing return falls into
            // the empty default, so nothing else runs after setState.
            this.roundCounters.addToCounter(3, 10);
         default:
      }
   }

   /**
    * Clears all four held flags together, so no button is still treated as held after this call.
    */
   final void resetFlags() {
      this.upHeld = false;
      this.downHeld = false;
      this.leftHeld = false;
      this.rightHeld = false;
   }

   /**
    * Puts stage back to its starting value of 1 and loadingStep to 0. All other scene state is left as
    * it is.
    */
   final void start() {
      this.frameState = 1;
      this.loadingStep = 0;
   }

   /**
    * Replaces the 240 by 320 defaults. Neither value is checked, so zero or negative sizes are
    * stored as given.
    */
   final void setSize(int screenWidth, int screenHeight) {
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
   }

   public final void release() {
      // The cached image is dropped before any pending redraw is handled. The redraw step runs
      // only while redrawPending is set.
      this.snapshotImage = null;
      if (this.optionsUnsaved) {
         this.saveOptions();
      }
   }

   // absolute value of the next random int
   private int nextPositiveInt() {
      int value;
      // Requires random to be set. A null field throws NullPointerException here.
      if ((value = this.random.nextInt()) < 0) {
         value = -value;
      }

      return value;
   }

    /*
     * Scene state machine. frameState picks one of states 1 to 13, and handleCommand routes paint,
     * enter, leave and update commands to that state. Sprite and path positions are in 24.8 fixed
     * point, 256 units per pixel.
     */

    // Handles one command for the current state: 504 paints, 506 leaves the state,
    // 507 enters it and 509 advances its timer by delta. Returns the next state, or 0 to stay.
    private int handleCommand(Graphics graphics, int command, int delta) {
        // This counter update runs before the state dispatch. A state therefore sees time 0 on
        // entry, and on update it sees a time that already includes this delta. stateMillis sums delta
        // in milliseconds since entry and statePaintCount counts paints; both are zeroed by 507 and both
        // feed the fps overlay.
        switch (command) {
            case 504:
                statePaintCount++;
                break;
            case 507:
                this.stateMillis = 0;
                statePaintCount = 0;
                break;
            case 509:
                this.stateMillis += delta;
                break;
            default:
                break;
        }
        int result = 0;
        switch (frameState) {
            case 1:
                {
                    int next = 0;
                    switch (command) {
                        case 504:
                            GameScreen.drawProgressScreenAt(graphics, engine, screenLeft, screenWidth, screenHeight, 0, 31, false);
                            break;
                        case 507:
                            loadingStep = 0;
                            break;
                        case 509:
                            // loading runs one step per update
                            switch (loadingStep) {
                                case 0:
                                    // The random source is seeded from the clock, so each load
                                    // gives a different sequence.
                                    random = new Random(System.currentTimeMillis());
                                    break;
                                case 1:
                                    phase = 1;
                                    roundCounters = new Sprite(0);
                                    roundCounters.clear();
                                    break;
                                case 2:
                                    GameScreen.loadHighScore();
                                    break;
                                case 3:
                                    {
                                        stageHudLayout = loadShorts(63504);
                                        levelHudLayout = loadShorts(63516);
                                        bossLongHopLift = loadShorts(63524);
                                        bossShortHopLift = loadShorts(63525);
                                        bossBounceX = loadShorts(63526);
                                        bossBounceLift = loadShorts(63527);
                                        playerFallFrames = loadBytes(63521);
                                        playerFallX = loadBytes(63522);
                                        playerFallY = loadBytes(63523);
                                        introShakeY = loadBytes(63520);
                                        landingShake = loadBytes(63519);
                                        bounceShakeA = loadBytes(63517);
                                        bounceShakeB = loadBytes(63518);
                                        playerStairsDownFramesLeft = loadBytes(63530);
                                        playerStairsDownFramesRight = loadBytes(63529);
                                        playerStairsDownX = loadBytes(63531);
                                        playerStairsDownY = loadBytes(63532);
                                        playerStairsUpFramesLeft = loadBytes(63534);
                                        playerStairsUpFramesRight = loadBytes(63533);
                                        playerStairsUpX = loadBytes(63535);
                                        playerStairsUpY = loadBytes(63536);
                                        bossStairsUpX = loadBytes(63514);
                                        bossStairsUpY = loadBytes(63515);
                                        bossStairsUpFrames = loadBytes(63513);
                                        bossStairsDownX = loadBytes(63511);
                                        bossStairsDownY = loadBytes(63512);
                                        bossStairsDownFrames = loadBytes(63510);
                                        bossRiseY = loadShorts(63506);
                                        bossRiseFrames = loadBytes(63505);
                                        bossHopHeights = loadShorts(63508);
                                        bossHopFrames = loadBytes(63507);
                                        bossDropOffsets = loadShorts(63509);
                                        itemPath5 = loadShortGrid(63492);
                                        itemPath6 = loadShortGrid(63493);
                                        itemPath7 = loadShortGrid(63494);
                                        itemPath8 = loadShortGrid(63495);
                                        itemPath9 = loadShortGrid(63496);
                                        itemPath10 = loadShortGrid(63497);
                                        itemPath11 = loadShortGrid(63498);
                                        itemPath12 = loadShortGrid(63499);
                                        itemPath13 = loadShortGrid(63500);
                                        itemPath14 = loadShortGrid(63501);
                                        itemPath15 = loadShortGrid(63502);
                                        itemPath16 = loadShortGrid(63503);
                                        itemPath18 = loadShortGrid(63489);
                                        itemPath17 = loadShortGrid(63488);
                                        itemPath20 = loadShortGrid(63491);
                                        itemPath19 = loadShortGrid(63490);
                                        introEffectPath = loadIntGrid(63528);
                                        engine.unloadBank();
                                        break;
                                    }
                                case 4:
                                    // The cache is released and a collection requested only after
                                    // every table from step 3 is in place.
                                    GameScreen.clearTextCache();
                                    System.gc();
                                    break;
                                case 5:
                                    {
                                        int notify = 0;
                                        GameScreen.releasePendingSlots();
                                        // Whether to show notice 66 is decided before setup, and
                                        // the notice is shown after it.
                                        if (optionsUnsaved && !saveOptions()) {
                                            notify = 1;
                                        }
                                        // Level mode derives the stage from the level, and stage
                                        // mode derives the level from the stage. Slot 3 becomes 4,
                                        // or 2 in hard mode. Slot 4 is 1 unless in hard mode, slot
                                        // 5 marks stage mode and slot 7 holds the stage.
                                        if (!optionRecord.isStageMode()) {
                                            roundCounters.setValue(0, stageOfLevel(optionRecord.getLevel()));
                                            roundCounters.setValue(1, optionRecord.getLevel());
                                        } else {
                                            roundCounters.setValue(0, optionRecord.getStage());
                                            roundCounters.setValue(1, firstLevelOfStage(optionRecord.getStage()));
                                        }
                                        roundCounters.setValue(2, 0);
                                        if (!optionRecord.isHardMode()) {
                                            roundCounters.setValue(3, 4);
                                        } else {
                                            roundCounters.setValue(3, 2);
                                        }
                                        roundCounters.setValue(4, optionRecord.isHardMode() ? 0 : 1);
                                        roundCounters.setValue(5, optionRecord.isStageMode() ? 1 : 0);
                                        roundCounters.setValue(7, optionRecord.getStage());
                                        // phase follows the level just stored in slot 1.
                                        phase = worldOfLevel(roundCounters.getValue(1));
                                        runLayer(null, 301, 0, 0, 0, screenLeft, screenTop);
                                        // gameCompleted starts each load cleared.
                                        gameCompleted = false;
                                        if (notify != 0) {
                                            engine.showStatus(66);
                                        }
                                        break;
                                    }
                                default:
                                    // loadingStep keeps counting past 5, but the returned 2 leaves the
                                    // state on this same update.
                                    next = 2;
                                    GameScreen.prepareState(3);
                                    break;
                            }
                            loadingStep++;
                            break;
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 2:
                {
                    int next = 0;
                    switch (command) {
                        case 504:
                            GameScreen.drawProgressScreenAt(graphics, engine, screenLeft, screenWidth, screenHeight,
                                    GameScreen.getLoadProgress(), GameScreen.getLoadCount(), false);
                            break;
                        case 507:
                            GameScreen.releasePendingSlots();
                            GameScreen.resetCounters();
                            break;
                        case 509:
                            // The state stays 2 until loadingDone. The next state is then whatever
                            // GameScreen.preparedState holds.
                            if (prepare(engine)) {
                                GameScreen.releaseFontSlots();
                                next = GameScreen.preparedState;
                            }
                            break;
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 3:
                {
                    int time = this.stateMillis;
                    int next = 0;
                    switch (command) {
                        case 504:
                            {
                                // frame count at 60 per second after a half-second delay
                                int tick = (time - 500) * 60 / 1000;
                                int world = phase;
                                // duration is in ticks, not milliseconds. For example tick 60 is
                                // time 1500, and world 1's limit of 525 is passed from time 9267.
                                // Times well under 500 give negative ticks, so every tick-gated
                                // draw below stays off at first.
                                int duration = 10;
                                int shown = time;
                                if (time < 0) {
                                    shown = 0;
                                }
                                int reveal;
                                // The scene is revealed from the bottom at half a pixel per
                                // millisecond. The top screenHeight - reveal rows are filled black
                                // and drawing is clipped to the rest. At height 320 the reveal is
                                // complete at time 640, and a negative time keeps the whole area
                                // black.
                                if ((reveal = shown >> 1) > screenHeight) {
                                    reveal = screenHeight;
                                }
                                // The caller's clip is saved here and restored after the world
                                // switch. No path may return between the two, or the narrowed clip
                                // would stay in effect.
                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                graphics.setColor(0);
                                graphics.fillRect(screenLeft, 0, screenWidth, screenHeight - reveal);
                                graphics.setClip(screenLeft, screenHeight - reveal, screenWidth, reveal);
                                // positions below are in 24.8 fixed point
                                switch (world) {
                                    case 1:
                                        {
                                            duration = 525;
                                            byte shake = 0;
                                            if (tick >= 482 && tick <= 505) {
                                                if (!introShakeStarted) {
                                                    GameScreen.playSongByte((byte) 13);
                                                    GameScreen.vibrateFor(250);
                                                }
                                                introShakeStarted = true;
                                                // introShakeY is read at indexes 0 to 23 across ticks
                                                // 482 to 505, so it needs at least 24 entries. The
                                                // sound and vibration fire only on the first tick of
                                                // this window, and introShakeStarted is cleared again on entry.
                                                shake = introShakeY[tick - 482];
                                                shakeOffsetY = shake;
                                            } else {
                                                shakeOffsetY = 0;
                                            }
                                            runLayer(graphics, 305, time, 0, shake, screenLeft, screenTop);
                                            if (tick >= 49) {
                                                runLayer(graphics, 307, 0, 0, 0, screenLeft, screenTop);
                                            }
                                            findPlacement(403, 0);
                                            // placementX and placementY are used in 24.8 only after this
                                            // shift. Every later findPlacement call is again
                                            // followed by the same shift or is shifted inline, so
                                            // each call must refresh them.
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 50) {
                                                if (tick < 221) {
                                                    throwerSprite.draw(graphics, 3, placementX, placementY, false);
                                                } else if (tick < 253) {
                                                    throwerSprite.draw(graphics, 3, placementX, placementY, true);
                                                } else if (tick < 259) {
                                                    throwerSprite.draw(graphics, 4, placementX, placementY, true);
                                                } else {
                                                    throwerSprite.draw(graphics, 5, placementX, placementY, true);
                                                }
                                            }
                                            findPlacement(401, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 50) {
                                                if (tick >= 221) {
                                                    if (tick < 434) {
                                                        // 1536 is 6 px in 24.8.
                                                        playerSprite.draw(graphics, 13, placementX + 1536, placementY, false);
                                                    } else if (tick < 514) {
                                                        playerSprite.draw(graphics, 6, placementX, placementY, false);
                                                    } else {
                                                        playerSprite.draw(graphics, 0, placementX, placementY, false);
                                                    }
                                                } else {
                                                    playerSprite.draw(graphics, 0, placementX, placementY, false);
                                                }
                                            }
                                            if (tick >= 221) {
                                                if (tick < 434) {
                                                    GameScreen.drawPlayerHud(graphics, 2, (screenLeft << 8) + placementX + 6656,
                                                            (screenTop << 8) + placementY - 6144);
                                                } else if (firstAttempt && findPlacement(412, 0) >= 0) {
                                                    GameScreen.drawPlayerHud(graphics, 2, (screenLeft << 8) + placementX << 8,
                                                            (screenTop << 8) + (placementY << 8) + (shakeOffsetY << 8));
                                                }
                                            }
                                            findPlacement(414, 0);
                                            // Unlike the other placements, this one is shifted
                                            // into locals instead of in place.
                                            int bossY = placementY << 8;
                                            // Shift binds looser than minus, so this is
                                            // (screenWidth - 37) << 8. That is 203 px, or 51968,
                                            // on the default 240-wide screen. midX is the average
                                            // of the start and end positions.
                                            int startX = screenWidth - 37 << 8;
                                            int endX = placementX << 8;
                                            int midX = startX + endX >> 1;
                                            if (tick >= 50) {
                                                if (tick < 88) {
                                                    bossSprite.draw(graphics, 2, startX, bossY, true);
                                                } else if (tick < 120) {
                                                    // The boss moves linearly from startX to midX over
                                                    // 32 ticks and is halfway at tick 104. It cycles 8
                                                    // frames of 6 ticks each.
                                                    int x = startX + (tick - 88) * (midX - startX) / 32;
                                                    bossSprite.draw(graphics, (tick - 88) / 6 % 8, x, bossY, true);
                                                } else if (tick < 160) {
                                                    // It then moves from midX to endX over the next 40
                                                    // ticks with a fixed frame.
                                                    int x = midX + (tick - 120) * (endX - midX) / 40;
                                                    bossSprite.draw(graphics, 11, x, bossY, true);
                                                } else if (tick < 306) {
                                                    bossSprite.draw(graphics, 11, endX, bossY, true);
                                                } else if (tick >= 323 && tick < 334) {
                                                    // Hop heights come from bossLongHopLift, read at 0 to
                                                    // 10, and bossShortHopLift, read at 0 to 6. They need at
                                                    // least 11 and 7 entries.
                                                    bossSprite.draw(graphics, 18, endX, bossY - bossLongHopLift[tick - 323], true);
                                                } else if (tick >= 346 && tick < 353) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - bossShortHopLift[tick - 346], true);
                                                } else if (tick >= 355 && tick < 366) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - bossLongHopLift[tick - 355], true);
                                                } else if (tick >= 376 && tick < 383) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - bossShortHopLift[tick - 376], true);
                                                } else if (tick >= 387 && tick < 398) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - bossLongHopLift[tick - 387], true);
                                                } else if (tick >= 408 && tick < 415) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - bossShortHopLift[tick - 408], true);
                                                } else if (tick < 435) {
                                                    bossSprite.draw(graphics, 18, endX, bossY, true);
                                                } else if (tick < 461) {
                                                    // bossBounceX and bossBounceLift are both read at 0 to 25
                                                    // over ticks 435 to 460, so each needs 26 entries.
                                                    bossSprite.draw(graphics, 18, endX - bossBounceX[tick - 435],
                                                            bossY - bossBounceLift[tick - 435], true);
                                                } else if (tick < 481) {
                                                    int fromY;
                                                    // The boss falls from 10.5 px (2688) below its
                                                    // placement to the fixed y 44544 (174 px) over 20
                                                    // ticks. After that it stays there.
                                                    int y = (fromY = bossY + 2688) + (tick - 461) * (44544 - fromY) / 20;
                                                    bossSprite.draw(graphics, 18, endX - 4608, y, true);
                                                } else {
                                                    bossSprite.draw(graphics, 18, endX - 4608, 44544, true);
                                                }
                                            }
                                            runLayer(graphics, 306, tick, time, 0, screenLeft, screenTop);
                                            findPlacement(414, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            // The effect anchor is 27 px left of and 43.5 px above
                                            // the placement, which is 6912 and 11136 in 24.8.
                                            placementX -= 6912;
                                            placementY -= 11136;
                                            if (tick >= 160) {
                                                if (tick < 229) {
                                                    effectSprite.x = placementX;
                                                    effectSprite.y = placementY;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 434) {
                                                    GameScreen.drawPlayerHud(graphics, 1, (screenLeft << 8) + placementX, (screenTop << 8) + placementY);
                                                }
                                            }
                                            runLayer(graphics, 309, tick - 514, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 308, 0, roundCounters.getValue(2), GameScreen.getTopScore(), screenLeft, screenTop);
                                            findPlacement(403, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 269) {
                                                if (tick < 277) {
                                                    effectSprite.x = placementX - 4608;
                                                    effectSprite.y = placementY - 10752;
                                                    effectSprite.frame = 0;
                                                    effectSprite.startTime = 0;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 305) {
                                                    // The path parameter is in 16.16: (tick - 277) <<
                                                    // 16, divided by 28. It runs from 0 toward 65536
                                                    // over 28 ticks, and tick 291 gives 32768, the
                                                    // midpoint.
                                                    long progress = (tick - 277 << 16) / 28;
                                                    interpolateIntPoint(introEffectPath, 0, progress, placementX - 4608, placementY - 10752);
                                                    int angle;
                                                    if ((angle = GameScreen.lookupCurve(introEffectPath, 0, progress)) < 0) {
                                                        // The angle is used as a frame index, so its sign is
                                                        // dropped.
                                                        angle = -angle;
                                                    }
                                                    // outX and outY are read straight after
                                                    // evaluatePath; nothing else in this method writes
                                                    // them.
                                                    effectSprite.x = outX;
                                                    effectSprite.y = outY;
                                                    effectSprite.frame = angle;
                                                    effectSprite.startTime = 0;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 300) {
                                                    effectSprite.x = placementX - 6528;
                                                    effectSprite.y = placementY - 10752;
                                                    effectSprite.frame = 0;
                                                    effectSprite.startTime = 0;
                                                    effectSprite.facingLeft = false;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 514) {
                                                    short originX = GameScreen.getSlotArray(8)[0].originX;
                                                    short originY = GameScreen.getSlotArray(8)[0].originY;
                                                    int baseX = placementX - 3456;
                                                    int baseY = placementY - 9216;
                                                    // Glyph origins are whole pixels and are shifted to
                                                    // 24.8 before use. originY / 2 is integer division
                                                    // done before the shift, so an odd origin loses half
                                                    // a pixel.
                                                    GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 0, (screenLeft << 8) + baseX - (originX << 8),
                                                            (screenTop << 8) + baseY - (originY << 8));
                                                    int partX = baseX - (GameScreen.getSlotArray(8)[1].originX + 2 << 8);
                                                    int partY = baseY + (GameScreen.getSlotArray(8)[1].originY - originY / 2 << 8);
                                                    GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 1, (screenLeft << 8) + partX,
                                                            (screenTop << 8) + partY);
                                                }
                                            }
                                            // The title is drawn until tick 519, shortly before
                                            // the intro ends after tick 525.
                                            if (tick < 519) {
                                                drawStageTitle(graphics, tick, 46, optionRecord.getStartStage(), optionRecord.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            duration = 203;
                                            runLayer(graphics, 305, time, 0, 0, screenLeft, screenTop);
                                            if (tick >= 49) {
                                                runLayer(graphics, 307, 0, 0, 0, screenLeft, screenTop);
                                            }
                                            findPlacement(403, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 46) {
                                                if (tick < 61) {
                                                    throwerSprite.draw(graphics, 12, placementX, placementY, true);
                                                } else if (tick < 69) {
                                                    throwerSprite.draw(graphics, 9, placementX, placementY, true);
                                                } else {
                                                    throwerSprite.draw(graphics, 10, placementX, placementY, true);
                                                }
                                            }
                                            findPlacement(401, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 46) {
                                                playerSprite.draw(graphics, 0, placementX, placementY, false);
                                            }
                                            findPlacement(414, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 50) {
                                                bossSprite.draw(graphics, 2, placementX, placementY, true);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 309, tick - 193, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 308, 0, roundCounters.getValue(2), GameScreen.getTopScore(), screenLeft, screenTop);
                                            findPlacement(403, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 69 && tick < 198) {
                                                short originX = GameScreen.getSlotArray(8)[0].originX;
                                                short originY = GameScreen.getSlotArray(8)[0].originY;
                                                int baseX = placementX - 3456;
                                                int baseY = placementY - 9216;
                                                GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 0, (screenLeft << 8) + baseX - (originX << 8),
                                                        (screenTop << 8) + baseY - (originY << 8));
                                                int partX = baseX - (GameScreen.getSlotArray(8)[2].originX + 2 << 8);
                                                int partY = baseY + (GameScreen.getSlotArray(8)[2].originY - originY / 2 << 8);
                                                GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 2, (screenLeft << 8) + partX, (screenTop << 8) + partY);
                                            }
                                            if (tick < 198) {
                                                drawStageTitle(graphics, tick, 46, optionRecord.getStartStage(), optionRecord.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            duration = 365;
                                            runLayer(graphics, 305, time, 0, 0, screenLeft, screenTop);
                                            int pathX;
                                            int pathY;
                                            // This is a piecewise linear path in 24.8 that starts
                                            // above the screen, where y is negative. Each segment
                                            // ends where the next begins, for example 720 + 3600 =
                                            // 4320 and -7314 + 27062 = 19748. Moving one end point
                                            // means moving the next start too. The last segment
                                            // returns to y -7314.
                                            if (tick < 31) {
                                                pathX = 720;
                                                pathY = -7314;
                                            } else if (tick < 112) {
                                                pathX = 720 + (tick - 31) * 3600 / 81;
                                                pathY = -7314 + (tick - 31) * 27062 / 81;
                                            } else if (tick < 175) {
                                                pathX = 4320 + (tick - 112) * 14040 / 63;
                                                pathY = 19748 + (tick - 112) * -10788 / 63;
                                            } else if (tick < 252) {
                                                pathX = 18360 + (tick - 175) * 17760 / 77;
                                                pathY = 8960;
                                            } else if (tick < 298) {
                                                pathX = 36120 + (tick - 252) * 9000 / 46;
                                                pathY = 8960 + (tick - 252) * -7132 / 46;
                                            } else if (tick < 315) {
                                                pathX = 45120;
                                                pathY = 1828 + (tick - 298) * -9142 / 17;
                                            } else {
                                                pathX = 45120;
                                                pathY = -7314;
                                            }
                                            int wingFrame;
                                            // This is (tick >> 3) & 3, which steps every 8 ticks.
                                            // Mapping 3 to 1 gives the ping-pong 0, 1, 2, 1.
                                            if ((wingFrame = 3 & tick >> 3) == 3) {
                                                wingFrame = 1;
                                            }
                                            GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(13), wingFrame, (screenLeft << 8) + pathX, (screenTop << 8) + pathY);
                                            int chaserFrame = 16;
                                            // Same 8-tick phase: frame 16 on phase 0, 17
                                            // otherwise.
                                            if ((3 & tick >> 3) != 0) {
                                                chaserFrame++;
                                            }
                                            if (tick < 298) {
                                                // The chaser hangs 5184 (20.25 px) below the glyph.
                                                // At tick 298 the glyph is at 1828, and 1828 + 5184
                                                // = 7012 is where the drop starts, so the handover
                                                // has no jump. The drop reaches the placement height
                                                // over 17 ticks.
                                                pathY += 5184;
                                            } else if (tick < 315) {
                                                findPlacement(403, 0);
                                                pathY = 7012 + (tick - 298) * ((placementY << 8) - 7012) / 17;
                                            } else {
                                                findPlacement(403, 0);
                                                pathY = placementY << 8;
                                                chaserFrame = 16;
                                                // After tick 330 the chaser switches to frame 0 at
                                                // its placement.
                                                if (tick > 330) {
                                                    chaserFrame = 0;
                                                }
                                            }
                                            throwerSprite.draw(graphics, chaserFrame, pathX, pathY, false);
                                            findPlacement(401, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 31) {
                                                if (tick < 158) {
                                                    playerSprite.draw(graphics, 0, placementX, placementY, false);
                                                } else {
                                                    playerSprite.draw(graphics, 6, placementX, placementY, false);
                                                }
                                            }
                                            findPlacement(414, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 31) {
                                                bossSprite.draw(graphics, 2, placementX, placementY, true);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 309, tick - 355, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 308, 0, roundCounters.getValue(2), GameScreen.getTopScore(), screenLeft, screenTop);
                                            if (tick >= 105) {
                                                if (tick < 172) {
                                                    GameScreen.drawPlayerHud(graphics, 15, (screenLeft << 8) + 9240, (screenTop << 8) + 30171);
                                                } else if (tick >= 189) {
                                                    if (tick < 238) {
                                                        GameScreen.drawPlayerHud(graphics, 15, (screenLeft << 8) + 26520,
                                                                (screenTop << 8) + 19017);
                                                    } else if (tick < 291) {
                                                        GameScreen.drawPlayerHud(graphics, 15, (screenLeft << 8) + 38400,
                                                                (screenTop << 8) + 19017);
                                                    } else if (tick < 330) {
                                                        GameScreen.drawPlayerHud(graphics, 15, (screenLeft << 8) + 50640,
                                                                (screenTop << 8) + 15360);
                                                    }
                                                }
                                            }
                                            if (tick < 460) {
                                                drawStageTitle(graphics, tick, 46, optionRecord.getStartStage(), optionRecord.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 4:
                                        {
                                            duration = 300;
                                            runLayer(graphics, 305, time, 0, 0, screenLeft, screenTop);
                                            if (tick >= 49) {
                                                if (tick < 225) {
                                                    itemsCaught = itemsToCatch;
                                                } else {
                                                    // After tick 225 one column drops every 4 ticks,
                                                    // clamped at 0. With itemsToCatch 10 it reaches 0 at
                                                    // tick 265.
                                                    itemsCaught = itemsToCatch - (tick - 225 >> 2);
                                                    if (itemsCaught < 0) {
                                                        itemsCaught = 0;
                                                    }
                                                }
                                                runLayer(graphics, 307, 0, 0, 0, screenLeft, screenTop);
                                            }
                                            // itemsCaught only holds the shrinking count during
                                            // the layer 307 call above; it is zeroed again here.
                                            itemsCaught = 0;
                                            findPlacement(416, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            int startX = placementX;
                                            int startY = placementY;
                                            findPlacement(403, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 46) {
                                                if (tick < 61) {
                                                    throwerSprite.draw(graphics, 3, startX, startY, false);
                                                } else if (tick < 229) {
                                                    // The chaser walks linearly from startX to the
                                                    // placement over 168 ticks.
                                                    throwerSprite.x = startX + (tick - 61) * (placementX - startX) / 168;
                                                    throwerSprite.y = startY;
                                                    throwerSprite.facingLeft = false;
                                                    // Precedence gives 3 & ((xPos - startX) >> 10). The
                                                    // frame advances every 4 px of travel (1024 in 24.8)
                                                    // and repeats every 16 px.
                                                    throwerSprite.frame = 3 & throwerSprite.x - startX >> 10;
                                                    throwerSprite.draw(graphics);
                                                } else if (tick < 255) {
                                                    throwerSprite.draw(graphics, 1, placementX, startY, false);
                                                } else {
                                                    throwerSprite.draw(graphics, 1, placementX, startY, true);
                                                }
                                            }
                                            findPlacement(401, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 46) {
                                                playerSprite.draw(graphics, 0, placementX, placementY, false);
                                            }
                                            findPlacement(405, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 50) {
                                                bossSprite.draw(graphics, 2, placementX, placementY, true);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 309, tick - 225, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 308, 0, roundCounters.getValue(2), GameScreen.getTopScore(), screenLeft, screenTop);
                                            if (tick < 198) {
                                                drawStageTitle(graphics, tick, 46, optionRecord.getStartStage(), optionRecord.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            duration = 160;
                                            runLayer(graphics, 305, time, 0, 0, screenLeft, screenTop);
                                            itemsCaught = 0;
                                            findPlacement(401, 0);
                                            placementX <<= 8;
                                            placementY <<= 8;
                                            if (tick >= 46) {
                                                playerSprite.draw(graphics, 0, placementX, placementY, false);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 309, tick - 225, time, 0, screenLeft, screenTop);
                                            runLayer(graphics, 308, 0, roundCounters.getValue(2), GameScreen.getTopScore(), screenLeft, screenTop);
                                            if (tick < 160) {
                                                drawStageTitle(graphics, tick, 46, optionRecord.getStartStage(), optionRecord.getStartLevel());
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                // The paint path itself ends the intro and returns 5. introFinished
                                // lets the update path take the same exit.
                                if (tick > duration) {
                                    introFinished = true;
                                    dropBossChecked = false;
                                    startLevel(time);
                                    next = 5;
                                }
                                break;
                            }
                        case 506:
                            {
                                engine.unloadBank();
                                break;
                            }
                        case 507:
                            firstAttempt = true;
                            flyer15Struck = false;
                            powerSpotUsed = false;
                            itemsCaught = 0;
                            spriteCount = 0;
                            // The bonus and extra sprites are restarted only in stage mode.
                            playerSprite.restart();
                            bossSprite.restart();
                            throwerSprite.restart();
                            if (optionRecord.isStageMode()) {
                                pickUpSprite.restart();
                                flyer15Sprite.restart();
                            }
                            setPoweredUp(false);
                            playerFrozen = false;
                            introShakeStarted = false;
                            introSongStarted = false;
                            // The starting stage and level are stored on entry, and the intro
                            // titles read them back from here.
                            optionRecord.setStartStage(roundCounters.getValue(0));
                            optionRecord.setStartLevel(roundCounters.getValue(1));
                            runLayer(null, 302, 0, 0, 0, screenLeft, screenTop);
                            runLayer(null, 311, 0, 0, 0, screenLeft, screenTop);
                            GameScreen.resetCounters();
                            // These are per-percent steps in 24.8. (throwAreaWidth << 8) / 100 turns
                            // 120 into 307, truncated from 307.2. The second line uses landingRow -
                            // throwRow as a whole, since shift binds looser than minus.
                            scaleX = (throwAreaWidth << 8) / 100;
                            scaleY = (landingRow - throwRow << 8) / 100;
                            GameScreen.setRightSoftKey(51);
                            introFinished = false;
                            break;
                        case 509:
                            {
                                int tick = (time - 500) * 60 / 1000;
                                // This uses the same tick as the paint path. The world's song
                                // starts once tick exceeds 50, from time 1350, and introSongStarted limits it
                                // to one start per entry. Worlds other than 1, 3 and 4 start no
                                // song here.
                                if (tick > 50) {
                                    if (!introSongStarted) {
                                        switch (phase) {
                                            case 1:
                                                GameScreen.playSongByte((byte) 1);
                                                break;
                                            case 3:
                                                GameScreen.playSongByte((byte) 4);
                                                break;
                                            case 4:
                                                GameScreen.playSongByte((byte) 6);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    introSongStarted = true;
                                }
                                // A match on this mask asks the engine to queue state 3; this path
                                // still returns 0.
                                if (inputState.isPressed(25165824)) {
                                    engine.queueState(3, 0);
                                }
                                if (introFinished) {
                                    dropBossChecked = false;
                                    startLevel(time);
                                    next = 5;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 4:
                {
                    int time = this.stateMillis;
                    int next = 0;
                    switch (command) {
                        case 504:
                            {
                                int tick = (time - 500) * 60 / 1000;
                                int shown = time;
                                if (time < 0) {
                                    shown = 0;
                                }
                                int reveal;
                                if ((reveal = shown >> 1) > screenHeight) {
                                    reveal = screenHeight;
                                }
                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                graphics.setColor(0);
                                graphics.fillRect(screenLeft, 0, screenWidth, screenHeight - reveal);
                                graphics.setClip(screenLeft, screenHeight - reveal, screenWidth, reveal);
                                runLayer(graphics, 305, time, 0, 0, screenLeft, screenTop);
                                if (tick >= 59) {
                                    runLayer(graphics, 307, 0, 0, 0, screenLeft, screenTop);
                                }
                                if (throwTable != null) {
                                    if (tick >= 60) {
                                        throwerSprite.facingLeft = true;
                                        throwerSprite.frame = 5;
                                        drawThrower(graphics);
                                    }
                                    if (tick >= 60) {
                                        bossSprite.draw(graphics, 18, bossSprite.x, bossSprite.y, true);
                                    }
                                }
                                if (tick >= 60) {
                                    playerSprite.draw(graphics, 0, playerSprite.x, playerSprite.y, false);
                                }
                                runLayer(graphics, 306, tick - 10, time, 0, screenLeft, screenTop);
                                runLayer(graphics, 309, tick - 50, time, 0, screenLeft, screenTop);
                                drawStageTitle(graphics, tick, 55, roundCounters.getValue(0), roundCounters.getValue(1));
                                runLayer(graphics, 308, 0, roundCounters.getValue(2), GameScreen.getTopScore(), screenLeft, screenTop);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            }
                        case 506:
                            {
                                engine.unloadBank();
                                break;
                            }
                        case 507:
                            {
                                GameScreen.setRightSoftKey(51);
                                runLayer(null, 310, 0, 0, 0, screenLeft, screenTop);
                                scaleX = (throwAreaWidth << 8) / 100;
                                scaleY = (landingRow - throwRow << 8) / 100;
                                spriteCount = 0;
                                throwerSprite.frame = 3;
                                throwerSprite.facingLeft = true;
                                findPlacement(403, 0);
                                throwerSprite.x = placementX << 8;
                                throwerSprite.y = placementY << 8;
                                findPlacement(405, 0);
                                bossSprite.x = placementX << 8;
                                bossSprite.y = placementY << 8;
                                findPlacement(401, 0);
                                playerSprite.x = placementX << 8;
                                playerSprite.y = placementY << 8;
                                if (flyer15Struck && phase == 3) {
                                    findPlacement(419, 0);
                                    addSprite(time, placementX << 8, placementY << 8, 7, 0, 15);
                                }
                                break;
                            }
                        case 509:
                            {
                                int tick = (time - 500) * 60 / 1000;
                                // A tick over 124 means time 2584 or later; only then does the
                                // level start.
                                if (tick > 124) {
                                    firstAttempt = false;
                                    dropBossChecked = false;
                                    startLevel(time);
                                    next = 5;
                                }
                                // next == 0 keeps input from queueing state 3 on the update that
                                // already leaves.
                                if (next == 0 && inputState.isPressed(25165824)) {
                                    engine.queueState(3, 0);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 5:
                result = handlePlayState(graphics, command, delta, this.stateMillis);
                break;
            case 6:
                {
                    int time = this.stateMillis;
                    int limit = 7000;
                    int next = 0;
                    switch (command) {
                        case 504:
                            shakeOffsets = null;
                            paintFrame(graphics, time, true, true);
                            break;
                        case 506:
                            {
                                engine.unloadBank();
                                break;
                            }
                        case 507:
                            GameScreen.setRightSoftKey(51);
                            strikeTimer = -1;
                            setPoweredUp(false);
                            playerFrozen = false;
                            // baseY records the height at entry, and the falling arc in update is
                            // measured from it.
                            playerSprite.baseY = playerSprite.y;
                            GameScreen.playSongByte((byte) 14);
                            GameScreen.vibrateFor(250);
                            rightHeld = false;
                            leftHeld = false;
                            downHeld = false;
                            upHeld = false;
                            break;
                        case 509:
                            switch (roundEndCause) {
                                case 2:
                                    {
                                        // This is a parabola in time. yPos equals baseY at times 0
                                        // and 1000 and peaks at time 500, where (-250000) / 70 =
                                        // -3571, about 14 px up. After that the sprite falls. At
                                        // the 3000 limit the square is 6250000, well inside int
                                        // range.
                                        playerSprite.y = playerSprite.baseY + ((time - 500) * (time - 500) - 250000) / 70;
                                        limit = 3000;
                                        // This is (time / 90) & 3, because division binds tighter.
                                        // It gives a quarter turn every 90 ms and a full spin
                                        // every 360 ms, using frames 14, 15, 15 mirrored and 14
                                        // mirrored.
                                        int spin = time / 90 & 3;
                                        switch (spin) {
                                            case 0:
                                                playerSprite.frame = 14;
                                                playerSprite.facingLeft = false;
                                                break;
                                            case 1:
                                                playerSprite.frame = 15;
                                                playerSprite.facingLeft = false;
                                                break;
                                            case 2:
                                                playerSprite.frame = 15;
                                                playerSprite.facingLeft = true;
                                                break;
                                            case 3:
                                                playerSprite.frame = 14;
                                                playerSprite.facingLeft = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        // screenHeight << 8 is the bottom edge in 24.8.
                                        // fallOffTime stays -1 until the first update below that
                                        // edge, which records the time and keeps xPos in fallOffX.
                                        // Later updates leave both values as they are.
                                        if (playerSprite.y > screenHeight << 8 && fallOffTime == -1) {
                                            fallOffTime = time;
                                            fallOffX = playerSprite.x;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        limit = 3000;
                                        int spin = time / 90 & 3;
                                        switch (spin) {
                                            case 0:
                                                playerSprite.frame = 14;
                                                playerSprite.facingLeft = false;
                                                break;
                                            case 1:
                                                playerSprite.frame = 15;
                                                playerSprite.facingLeft = false;
                                                break;
                                            case 2:
                                                playerSprite.frame = 15;
                                                playerSprite.facingLeft = true;
                                                break;
                                            case 3:
                                                playerSprite.frame = 14;
                                                playerSprite.facingLeft = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        int pending;
                                        // With a pending entry the 7000 ms limit stays; with none
                                        // the state ends after 3000 ms.
                                        if ((pending = findLostItem()) >= 0) {
                                            updateSpriteFrame(pending, time);
                                        } else {
                                            limit = 3000;
                                        }
                                        if (time < 2000) {
                                            int spin = time / 90 & 3;
                                            // After 1500 ms with work still pending, the spin
                                            // holds on quarter 3.
                                            if (time > 1500 && pending >= 0) {
                                                spin = 3;
                                            }
                                            switch (spin) {
                                                case 0:
                                                    playerSprite.frame = 14;
                                                    playerSprite.facingLeft = false;
                                                    break;
                                                case 1:
                                                    playerSprite.frame = 15;
                                                    playerSprite.facingLeft = false;
                                                    break;
                                                case 2:
                                                    playerSprite.frame = 15;
                                                    playerSprite.facingLeft = true;
                                                    break;
                                                case 3:
                                                    playerSprite.frame = 14;
                                                    playerSprite.facingLeft = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // This break leaves case 4 before time 2000, so the
                                            // placement below only runs from 2000 on.
                                            break;
                                        }
                                        int focus;
                                        // screenWidth << 7 is half the width in 24.8. The pair is
                                        // placed on the side toward the centre: the chaser 30 px
                                        // (7680) and the player 60 px (15360) from focus, both at
                                        // y 72192 (282 px).
                                        if ((focus = focusX()) > screenWidth << 7) {
                                            throwerSprite.facingLeft = true;
                                            throwerSprite.x = focus - 7680;
                                            playerSprite.facingLeft = false;
                                            playerSprite.x = focus - 15360;
                                        } else {
                                            throwerSprite.facingLeft = false;
                                            throwerSprite.x = focus + 7680;
                                            playerSprite.facingLeft = true;
                                            playerSprite.x = focus + 15360;
                                        }
                                        playerSprite.y = throwerSprite.y = 72192;
                                        playerSprite.frame = 9;
                                        // From time 2000 the frame changes every 256 ms. Frames 6
                                        // and 7 alternate in slots 0 to 3 and 5 to 10, while slot
                                        // 4 and every slot from 11 show frame 8.
                                        switch (time - 2000 >> 8) {
                                            case 0:
                                            case 2:
                                            case 5:
                                            case 7:
                                            case 9:
                                                throwerSprite.frame = 6;
                                                break;
                                            case 1:
                                            case 3:
                                            case 6:
                                            case 8:
                                            case 10:
                                                throwerSprite.frame = 7;
                                                break;
                                            default:
                                                throwerSprite.frame = 8;
                                                break;
                                        }
                                        break;
                                    }
                                case 5:
                                    playRoundEndSong(false);
                                    break;
                                default:
                                    break;
                            }
                            // Slot 3 is tested before loseLife, so a value of 1 still allows one
                            // more try through state 4. At 0 or below the next state is 11 in
                            // stage mode and 13 otherwise. Every route passes through state 8
                            // first.
                            if (time > limit) {
                                next = 8;
                                roundCleared = false;
                                if (roundCounters.getValue(3) <= 0) {
                                    recordHighScore();
                                    nextState = 11;
                                    // Stage mode keeps 11; the check below replaces it with 13 in
                                    // level mode.
                                    if (optionRecord.isStageMode()) {
                                        nextState = 11;
                                    }
                                    if (!optionRecord.isStageMode()) {
                                        nextState = 13;
                                    }
                                } else {
                                    // Bit 4 of cheatFlags keeps slot 3 from decreasing.
                                    if ((engine.cheatFlags & 4) == 0) {
                                        roundCounters.loseLife();
                                    }
                                    nextState = 4;
                                }
                            }
                            if (next == 0 && inputState.isPressed(25165824)) {
                                engine.queueState(3, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 7:
                {
                    int time = this.stateMillis;
                    int limit = 5000;
                    int next;
                    switch (command) {
                        case 504:
                            {
                                shakeOffsets = null;
                                paintFrame(graphics, time, true, true);
                                // The text appears only while throwTable is null. String 109
                                // replaces 108 while itemsCaught is below itemsToCatch.
                                if (throwTable == null) {
                                    String s = GameScreen.getString(108);
                                    if (itemsCaught < itemsToCatch) {
                                        s = GameScreen.getString(109);
                                    }
                                    Sprite font = GameScreen.getSharedFont(9);
                                    int width = GameScreen.getSharedScene().measureText(s, font);
                                    int textX = screenWidth - width >> 1;
                                    int lineHeight = GameScreen.getSharedScene().getLineHeight(font);
                                    int textY = 120 + (lineHeight + 2) + screenTop;
                                    GameScreen.drawShadowText(graphics, s, 9, textX, textY);
                                    String bonusLine;
                                    // A positive timeBonus adds a line with its value; otherwise
                                    // string 111 is shown.
                                    if (timeBonus > 0) {
                                        bonusLine = new StringBuffer().append(GameScreen.getString(109)).append(": ").append(timeBonus)
                                                .append("(").toString();
                                    } else {
                                        bonusLine = GameScreen.getString(111);
                                    }
                                    Sprite bonusFont = GameScreen.getSharedFont(6);
                                    int bonusWidth = GameScreen.getSharedScene().measureText(bonusLine, bonusFont);
                                    GameScreen.drawTextLine(graphics, bonusLine, bonusFont, screenWidth - bonusWidth >> 1, textY + (lineHeight + 2));
                                }
                                next = 0;
                                break;
                            }
                        case 506:
                            {
                                engine.unloadBank();
                                next = 0;
                                break;
                            }
                        case 507:
                            GameScreen.setRightSoftKey(51);
                            playRoundEndSong(true);
                            strikeTimer = -1;
                            setPoweredUp(false);
                            playerFrozen = false;
                            // The chaser's x changes only when findPlacement returns 0 or more.
                            if (findPlacement(406, 0) >= 0) {
                                throwerSprite.x = placementX << 8;
                            }
                            throwerSprite.frame = 5;
                            throwerSprite.facingLeft = true;
                            playerSprite.baseY = playerSprite.y;
                            rightHeld = false;
                            leftHeld = false;
                            downHeld = false;
                            upHeld = false;
                            next = 0;
                            break;
                        case 509:
                            switch (phase) {
                                case 3:
                                    // -256000 is 1000 px above the top in 24.8, which keeps the
                                    // boss off screen.
                                    bossSprite.y = -256000;
                                    // For the first second the pair is pinned to placement 417 and
                                    // baseY is reset on every update. The climb below therefore
                                    // starts from that point.
                                    if (time < 1000) {
                                        findPlacement(417, 0);
                                        playerSprite.x = placementX << 8;
                                        playerSprite.y = playerSprite.baseY = placementY << 8;
                                        throwerSprite.x = playerSprite.x + 7680;
                                        throwerSprite.frame = 0;
                                        throwerSprite.facingLeft = true;
                                        break;
                                    }
                                    // yPos shrinks as the player climbs, so the climb runs until
                                    // the player reaches the chaser's height.
                                    if (playerSprite.y > throwerSprite.y) {
                                        int climb;
                                        if ((climb = (time - 1000) * 60 / 1000) < 0) {
                                            climb = 0;
                                        }
                                        // The climb moves in 8 px steps. climb counts frames at 60
                                        // per second from time 1000, steps = climb / 8 and
                                        // stepFrame = climb % 8. Within a step the rise is 0, 1,
                                        // 4, then 8 px. The final 8 px equals the start of the
                                        // next step, so there is no jump. The sprite mirrors on
                                        // odd steps.
                                        int steps = climb >> 3;
                                        int stepFrame = climb - (steps << 3);
                                        playerSprite.y = playerSprite.baseY - (steps << 3 << 8);
                                        if (stepFrame < 2) {
                                            playerSprite.y -= stepFrame << 8;
                                        } else if (stepFrame == 2) {
                                            playerSprite.y -= 1024;
                                        } else {
                                            playerSprite.y -= 2048;
                                        }
                                        playerSprite.facingLeft = (climb >> 3 & 1) == 1;
                                        playerSprite.frame = 16;
                                        break;
                                    }
                                    playerSprite.y = throwerSprite.y;
                                    playerSprite.frame = 6;
                                    throwerSprite.frame = -5;
                                    break;
                                case 4:
                                    {
                                        throwerSprite.facingLeft = true;
                                        findPlacement(416, 0);
                                        placementX <<= 8;
                                        placementY <<= 8;
                                        // delta << 3 moves delta / 32 px in 24.8, so 32 ms moves 1
                                        // px.
                                        throwerSprite.x -= delta << 3;
                                        // The frame comes from the distance still to walk, as in
                                        // the intro: it changes every 4 px and repeats every 16.
                                        throwerSprite.frame = 3 & placementX - throwerSprite.x >> 10;
                                        // Reaching the placement sets limit to 0, so the check
                                        // below ends the state on this update once time is
                                        // positive.
                                        if (throwerSprite.x < placementX) {
                                            limit = 0;
                                            throwerSprite.x = placementX;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // The two mode checks are exclusive, so exactly one of them sets
                            // nextState and completedNextState. completedNextState is the state used when state
                            // 8 finds gameCompleted set: 9 in stage mode, 12 otherwise.
                            if (time > limit) {
                                if (optionRecord.isStageMode()) {
                                    // In stage mode, slot 0 at 15 or more leads to state 10.
                                    if (roundCounters.getValue(0) >= 15) {
                                        recordHighScore();
                                        nextState = 10;
                                    } else if (!GameScreen.isWorldCleared(worldOfLevel(roundCounters.getValue(1) + 1))) {
                                        if (GameScreen.isWorldCleared(phase)) {
                                            nextState = 9;
                                        } else {
                                            GameScreen.prepareState(3);
                                            nextState = 2;
                                        }
                                    } else {
                                        GameScreen.prepareState(3);
                                        nextState = 2;
                                        if (!flyer15Struck) {
                                            nextState = 9;
                                        }
                                    }
                                    completedNextState = 9;
                                }
                                if (!optionRecord.isStageMode()) {
                                    if (roundCounters.getValue(0) >= 15) {
                                        recordHighScore();
                                        nextState = 12;
                                    } else {
                                        GameScreen.prepareState(3);
                                        nextState = 2;
                                    }
                                    completedNextState = 12;
                                }
                                roundCleared = true;
                                next = 8;
                                break;
                            }
                            if (inputState.isPressed(25165824)) {
                                engine.queueState(3, 0);
                            }
                            next = 0;
                            break;
                        default:
                            next = 0;
                            break;
                    }
                    result = next;
                    break;
                }
            case 8:
                {
                    int time = this.stateMillis;
                    int next = 0;
                    switch (command) {
                        case 504:
                            {
                                paintFrame(graphics, time + 999999, roundEndCause != 4, true);
                                graphics.setColor(0);
                                // The black cover grows from the top at half a pixel per
                                // millisecond. At height 320 it is full at time 640.
                                int cover = time >> 1;
                                graphics.fillRect(screenLeft, 0, screenWidth, cover > screenHeight ? screenHeight : cover);
                                break;
                            }
                        case 507:
                            GameScreen.setRightSoftKey(51);
                            break;
                        case 509:
                            {
                                // fade trails cover by 500 ms. The song stops once cover passes
                                // the screen height, and the state is left once fade does, which
                                // at height 320 is from time 1142.
                                int fade = time - 500 >> 1;
                                int cover;
                                if ((cover = time >> 1) > screenHeight) {
                                    GameScreen.setRightSoftKey(-1);
                                }
                                if (fade > screenHeight) {
                                    if (nextState == 2 || nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
                                        // Every target except 4 runs layer 303 first.
                                        runLayer(null, 303, 0, 0, 0, screenLeft, screenTop);
                                    }
                                    // roundCleared is set only when state 7 times out and cleared in
                                    // state 6. The level therefore advances only after a cleared
                                    // round.
                                    if (roundCleared) {
                                        roundCleared = false;
                                        roundCounters.recordEvent(1);
                                        // In level mode slot 1 tops out at 46. Reaching 47 clamps
                                        // it and sets gameCompleted, which below replaces nextState with
                                        // completedNextState.
                                        if (!optionRecord.isStageMode() && roundCounters.getValue(1) >= 47) {
                                            gameCompleted = true;
                                            roundCounters.setValue(1, 46);
                                        }
                                        // In stage mode, a level in world 5 is skipped by a second
                                        // increment unless flyer15Struck is set.
                                        if (optionRecord.isStageMode() && 5 == worldOfLevel(roundCounters.getValue(1)) && !flyer15Struck) {
                                            roundCounters.recordEvent(1);
                                        }
                                        roundCounters.setValue(0, stageOfLevel(roundCounters.getValue(1)));
                                        // In stage mode the stage stops at 14 in the same way.
                                        if (optionRecord.isStageMode() && roundCounters.getValue(0) >= 15) {
                                            gameCompleted = true;
                                            roundCounters.setValue(0, 14);
                                        }
                                        if (!optionRecord.isStageMode()) {
                                            optionRecord.setLevel(roundCounters.getValue(1));
                                            // A new best sets optionsUnsaved. That shows notice 66
                                            // below unless saveOptions reports true.
                                            if (optionRecord.getLevel() > optionRecord.getBestLevel()) {
                                                optionRecord.setBestLevel(optionRecord.getLevel());
                                                optionsUnsaved = true;
                                            }
                                        } else {
                                            optionRecord.setStage(roundCounters.getValue(0));
                                            if (optionRecord.getStage() > optionRecord.getBestStage()) {
                                                optionRecord.setBestStage(optionRecord.getStage());
                                                optionsUnsaved = true;
                                            }
                                        }
                                        phase = worldOfLevel(roundCounters.getValue(1));
                                        itemsCaught = 0;
                                        // recordHighScore runs whenever gameCompleted is set. Notice 66 needs
                                        // optionsUnsaved and a false saveOptions.
                                        if (gameCompleted && optionsUnsaved) {
                                            if (!saveOptions()) {
                                                engine.showStatus(66);
                                            }
                                            recordHighScore();
                                        } else if (gameCompleted) {
                                            recordHighScore();
                                        } else if (optionsUnsaved && !saveOptions()) {
                                            engine.showStatus(66);
                                        }
                                        if (gameCompleted) {
                                            nextState = completedNextState;
                                        }
                                    }
                                    // A direct return to state 2 reruns layer 301 first, as the
                                    // initial load does.
                                    if (nextState == 2) {
                                        runLayer(null, 301, 0, 0, 0, screenLeft, screenTop);
                                    }
                                    // States 9 to 13 are entered by way of state 2. prepareState
                                    // is given the target and nextState becomes 2, and state 2
                                    // returns GameScreen.pendingState once loadingDone.
                                    if (nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
                                        clear();
                                        GameScreen.prepareState(nextState);
                                        nextState = 2;
                                    }
                                    GameScreen.resetCounters();
                                    next = nextState;
                                }
                                // Input is read only while the cover is not yet full and no
                                // transition has been chosen.
                                if (next == 0 && cover <= screenHeight && inputState.isPressed(25165824)) {
                                    engine.queueState(3, 0);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 9:
                {
                    int next = 0;
                    switch (command) {
                        case 504:
                            if (snapshotImage != null) {
                                // Anchor 3 is HCENTER | VCENTER, so the snapshot is centred on
                                // 120,160, the middle of the default 240x320 screen.
                                graphics.drawImage(snapshotImage, 120, 160, 3);
                            }
                            break;
                        case 506:
                            {
                                engine.unloadBank();
                                break;
                            }
                        case 507:
                            // The snapshot is taken on entry, before state 9 is queued with the
                            // engine. It is dropped only on the exit that is not gameCompleted.
                            snapshotImage = takeSnapshot();
                            engine.queueState(9, 0);
                            break;
                        case 509:
                            if (inputState.isPressed(6292480)) {
                                // When gameCompleted is set the next state is 10; otherwise the scene
                                // reloads through state 2. Slot 2 is copied to slot 18 either way.
                                if (gameCompleted) {
                                    next = 10;
                                } else {
                                    snapshotImage = null;
                                    runLayer(null, 301, 0, 0, 0, screenLeft, screenTop);
                                    GameScreen.prepareState(3);
                                    next = 2;
                                }
                                roundCounters.setValue(18, roundCounters.getValue(2));
                                if (!gameCompleted) {
                                    engine.queueState(2, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    result = next;
                    break;
                }
            case 10:
                result = handleStageModeEnd(graphics, command, true);
                break;
            case 11:
                result = handleStageModeEnd(graphics, command, false);
                break;
            case 12:
                result = handleLevelModeEnd(graphics, command, this.stateMillis, true);
                break;
            case 13:
                result = handleLevelModeEnd(graphics, command, this.stateMillis, false);
                break;
            default:
                break;
        }
        int next = result;
        // A positive result switches state in a fixed order. The old state gets 506 while
        // frameState still names it, then frameState changes, then the new state gets 507.
        // Swapping the two steps would send the leave command to the new state. The nested calls
        // pass null graphics, so no 506 or 507 handler may draw, and their results are discarded.
        if (next > 0) {
            GameScreen.setRightSoftKey(-1);
            GameScreen.setLeftSoftKey(-1);
            handleCommand(null, 506, 0);
            frameState = next;
            handleCommand(null, 507, 0);
        }
        // frames per second overlay
        if (command == 504 && (engine.cheatFlags & 0x40) != 0) {
            int fps;
            if (this.stateMillis > 0) {
                // This gives paints per second since entry: 300 paints over 10000 ms give 30. The
                // guard avoids dividing by zero right after entry.
                fps = statePaintCount * 1000 / this.stateMillis;
            } else {
                fps = 0;
            }
            engine.useSystemFont(0);
            // 16777215 is white. Anchor 65 is HCENTER | BASELINE, so the number is centred on
            // 120,160.
            graphics.setColor(16777215);
            engine.drawString(graphics, Integer.toString(fps), 120, 160, 65);
        }
        return result;
    }

    public final void draw(Graphics graphics) {
        handleCommand(graphics, 504, -1);
    }

    public final void updateScene(int delta) {
        handleCommand(null, 509, delta);
    }

    private void addPoints(int points, int popupStyle, int time, int x, int y, byte sound) {
        awardPoints(points, points, popupStyle, time, x, y, sound);
    }

    private void awardPoints(int scoreGain, int shownPoints, int popupStyle, int time, int x, int y, byte sound) {
        int previous = roundCounters.getValue(2);
        int divisor = 7500;
        if (optionRecord.isStageMode()) {
            divisor = 7500;
        }
        if (!optionRecord.isStageMode()) {
            divisor = 40000;
        }
        // Milestones come from the value before the update. With previous 7000 and scoreGain 8500 in
        // enabled mode, lifeStepsBefore goes from 0 to 2 and comicStepsBefore from 1 to 3. A negative scoreGain
        // gives negative differences.
        int lifeStepsBefore = previous / divisor;
        int comicStepsBefore = previous / 5000;
        roundCounters.addToCounter(2, scoreGain);
        // The check runs after storing, so the high score only ever rises here.
        if (roundCounters.getValue(2) > GameScreen.getTopScore()) {
            GameScreen.setHighScore(roundCounters.getValue(2));
        }
        int lifeStepsAfter = roundCounters.getValue(2) / divisor;
        int comicStepsAfter = roundCounters.getValue(2) / 5000;
        // crossing a threshold awards the difference in whole steps
        if (lifeStepsAfter != lifeStepsBefore) {
            // The step count is added to counter 3.
            roundCounters.addToCounter(3, lifeStepsAfter - lifeStepsBefore);
            GameScreen.playSongByte((byte)10);
            GameScreen.playSongByte((byte)10);
        } else {
            GameScreen.playSongByte(sound);
        }
        if (comicStepsAfter != comicStepsBefore) {
            statsRecord.addComicTokens(comicStepsAfter - comicStepsBefore);
            comicEarned = true;
        }

        // popupStyle -1 ends here; 0 and 1 add a sprite at `time` and (x, y) that
        // shows the points (shownPoints): kind 9, or kind 10 with text 110; any other popupStyle ends after
        // this step.
        switch (popupStyle) {
        case -1:
            return;
        case 0:
            addSprite(time, x, y, 0, shownPoints, 9);
            return;
        case 1:
            addSprite(time, x, y, 0, shownPoints, 10);
            break;
        default:
            break;
        }
    }

    private final void drawStatusBar(Graphics graphics, int originX, int score, int topScore, int unused1, int padding, int unused2) {
        Sprite fontNormal = GameScreen.getSharedFont(3);
        Sprite fontBright = GameScreen.getSharedFont(6);

        resetText().append('1').append('%').append('&');
        GameScreen.drawTextBuffer(graphics, resetText().append('1').append('%').append('&'), fontNormal, originX + 4, 0);
        drawScore(graphics, score, originX + padding, 0, 4);

        GameScreen.drawTextBuffer(graphics, resetText().append('T').append('O').append('P'), fontBright, originX + 97, 0);
        drawScore(graphics, topScore, originX + 122, 0, 2);
    }

    private void drawLivesAndLevel(Graphics graphics, int progress, int originX, int originY) {
        // Tiers are cumulative: 0 draws the HUD, 1 and 2 add counter 3, and 3 and above also add
        // counter 0 or 1, depending on isEnabled.
        if (progress >= 0) {
            // The + binds before <<, so (base + offset) becomes 8.8 fixed point; 10 becomes 2560.
            GameScreen.drawPlayerHud(graphics, 4, livesIconX + originX << 8, livesIconY + originY << 8);
        }

        if (progress >= 1) {
            Sprite fontNormal = GameScreen.getSharedFont(3);
            GameScreen.drawTextBuffer(graphics, resetText().append(':'), fontNormal, livesColonX + originX, livesColonY + originY);
            // Counter 3 is shown as two digits: 7 as "07", and anything above 99 as "99".
            if (roundCounters.getValue(3) < 10) {
                resetText().append('0').append(roundCounters.getValue(3));
            } else if (roundCounters.getValue(3) > 99) {
                resetText().append('9').append('9');
            } else {
                resetText().append(roundCounters.getValue(3));
            }

            // The branch above left the digits in textBuffer.
            GameScreen.drawTextBuffer(graphics, textBuffer, fontNormal, livesValueX + originX, livesValueY + originY);
        }

        if (progress >= 3) {
            Sprite fontSmall = GameScreen.getSharedFont(9);
            if (optionRecord.isStageMode()) {
                GameScreen.drawTextBuffer(graphics, resetText().append(GameScreen.getString(113)), fontSmall, counterLabelX + originX, counterLabelY + originY);
                GameScreen.drawTextBuffer(graphics, resetText().append(':'), fontSmall, counterColonX + originX, counterColonY + originY);
                // Counters are stored from zero and shown from one, so 8 shows "09" and 9 shows
                // "10".
                if (roundCounters.getValue(0) < 9) {
                    resetText().append('0').append(roundCounters.getValue(0) + 1);
                } else {
                    resetText().append(roundCounters.getValue(0) + 1);
                }
            }

            if (!optionRecord.isStageMode()) {
                GameScreen.drawTextBuffer(graphics, resetText().append(GameScreen.getString(114)), fontSmall, counterLabelX + originX, counterLabelY + originY);
                GameScreen.drawTextBuffer(graphics, resetText().append(':'), fontSmall, counterColonX + originX, counterColonY + originY);
                if (roundCounters.getValue(1) < 9) {
                    resetText().append('0').append(roundCounters.getValue(1) + 1);
                } else {
                    resetText().append(roundCounters.getValue(1) + 1);
                }
            }

            GameScreen.drawTextBuffer(graphics, textBuffer, fontSmall, counterValueX + originX, counterValueY + originY);
        }
    }

    private StringBuffer resetText() {
        // StringBuffer.delete clamps the end to the current length, so any content of up to 15
        // characters is cleared. Every caller gets the same shared buffer back.
        return textBuffer.delete(0, 15);
    }

    private void drawFallOffFrame(Graphics graphics, int frame, int x, int y) {
        // Positions are passed in 8.8 fixed point, like the HUD position in drawLivesAndLevel.
        GameScreen.drawGlyphAt(graphics, GameScreen.getSlotArray(1), frame, (screenLeft << 8) + x, (screenTop << 8) + y,
            48, 36);
    }

    private void drawStageTitle(Graphics graphics, int tick, int revealTick, int stage, int level) {
        String label = GameScreen.getString(107);
        String levelLine;
        if (optionRecord.isStageMode()) {
            String pageTitle = GameScreen.getBundleText((stage << 1) + 1, 4);
            Sprite font = GameScreen.getSharedFont(6);
            int textWidth = GameScreen.getSharedScene().measureText(label, font);
            int centerX = screenWidth >> 1;
            // The heading sits at screenTop + 108. The next block is 36 lower, with lines at
            // offsets 0, +10 and +20 inside it.
            int startY = screenTop + 120 - 12;
            // Lines appear in stages as tick grows: the heading once it passes revealTick, and
            // the rest once it passes revealTick + 2.
            if (tick > revealTick) {
                GameScreen.drawShadowText(graphics, label, 9, centerX - (textWidth >> 1), startY);
            }

            // Page details appear only when level matches this page's slot; otherwise a
            // single line is shown.
            if (level == firstLevelOfStage(stage)) {
                String itemCount = new StringBuffer().append("$").append(GameScreen.getBundleText(stage << 1, 4)).toString();
                startY += 36;
                if (pageTitle.length() > 0) {
                    String totalText = new StringBuffer().append(pageTitle).append("\"").toString();
                    if (stage == 0) {
                        totalText = new StringBuffer().append(totalText).append("[\\").toString();
                    }

                    textWidth = GameScreen.getSharedScene().measureText(totalText, font);
                    if (tick > revealTick + 2) {
                        GameScreen.drawTextLine(graphics, totalText, font, centerX - (textWidth >> 1), startY + 20);
                    }
                } else {
                    // With no title text, the closing quote goes on the item count line instead.
                    itemCount = new StringBuffer().append(itemCount).append("\"").toString();
                }

                textWidth = GameScreen.getSharedScene().measureText(itemCount, font);
                if (tick > revealTick + 2) {
                    GameScreen.drawTextLine(graphics, itemCount, font, centerX - (textWidth >> 1), startY + 10);
                }

                label = new StringBuffer().append(GameScreen.getString(115)).append(": ").append(stage + 1).toString();
                textWidth = GameScreen.getSharedScene().measureText(label, font);
                if (tick > revealTick + 2) {
                    GameScreen.drawTextLine(graphics, label, font, centerX - (textWidth >> 1), startY);
                }
            } else {
                if (GameScreen.isWorldCleared(phase)) {
                    label = GameScreen.getString(106);
                } else {
                    label = new StringBuffer().append(GameScreen.getString(105)).append(": ").append(level + 1).toString();
                }

                textWidth = GameScreen.getSharedScene().measureText(label, font);
                startY += 36;
                if (tick > revealTick + 2) {
                    GameScreen.drawTextLine(graphics, label, font, centerX - (textWidth >> 1), startY);
                }
            }
        }

        if (!optionRecord.isStageMode()) {
            Sprite titleFont = GameScreen.getSharedFont(6);
            Sprite smallFont = GameScreen.getSharedFont(9);
            int textWidth = GameScreen.getSharedScene().measureText(label, titleFont);
            int centerX = (screenWidth - textWidth) >> 1;
            int startY = screenTop + 120 - 12;
            if (tick > revealTick) {
                GameScreen.drawTextLine(graphics, label, titleFont, centerX, startY);
            }

            levelLine = new StringBuffer().append(GameScreen.getString(105)).append(": ").append(level + 1).toString();
            textWidth = GameScreen.getSharedScene().measureText(levelLine, smallFont);
            centerX = (screenWidth - textWidth) >> 1;
            startY += 36;
            if (tick > revealTick + 2) {
                GameScreen.drawTextLine(graphics, levelLine, smallFont, centerX, startY);
            }
        }
    }

    /*
     * Scene logic for one play field: the player, a boss sprite, a chaser sprite and a list of extra
     * sprites. Positions are fixed point with 8 fraction bits (pixel × 256), so 30720 is row 120 and
     * 1024 is 4 px. Most timers hold the `time` value at which a state began.
     */

   /**
    * Dispatches one scene command. 504 paints, 506 flushes the frame, 507 resets input, and 509
    * runs one full update step. `time` is the current time, treated as milliseconds throughout.
    * `delta` is the step subtracted from `strikeTimer` and used to scale the panel slide. Returns
    * 0, or 6 or 7 when the update ends the round; the later checks in 509 overwrite earlier ones.
    */
   private int handlePlayState(Graphics graphics, int command, int delta, int time) {
      int code = 0;
      switch (command) {
         case 504:
            this.paintFrame(graphics, time, true, false);
            break;
         case 506:
            // One-shot: the event fires at most once per setting of `comicEarned`. It fires only when
            // the comic flag is on and the camera sprite is not done.
            if (this.comicEarned) {
               if (GameScreen.comicEnabled && !this.statsRecord.allComicsFetched()) {
                  this.engine.showStatus(65);
               }

               this.comicEarned = false;
            }

            this.engine.unloadBank();
            break;
         case 507:
            // Clears all four direction latches so a key held across this command is treated as a
            // new press afterwards.
            this.rightHeld = false;
            this.leftHeld = false;
            this.downHeld = false;
            this.upHeld = false;
            if (this.inputState != null) {
               this.inputState.reset();
            }

            GameScreen.setRightSoftKey(51);
            break;
         case 509: {
            // This press queues another state and returns at once, so nothing else in this frame's
            // update runs and `code` stays 0.
            if (this.inputState.isPressed(25165824)) {
               this.engine.queueState(3, 0);
               return 0;
            }

            boolean upPressed = this.inputState.isHeld(131202);
            boolean downPressed = this.inputState.isHeld(270340);
            boolean leftPressed = this.inputState.isHeld(524808);
            boolean rightPressed = this.inputState.isHeld(1050640);
            boolean releaseDown = false;
            boolean releaseUp = false;
            boolean releaseLeft = false;
            boolean releaseRight = false;
            // Direction latching: a newly pressed direction takes over from the opposite one
            // already held. Holding up and then also pressing down sets `downHeld` and flags
            // `upHeld` for release, leaving only down active.
            if (upPressed && !this.upHeld) {
               if (this.downHeld) {
                  releaseDown = true;
               }

               this.upHeld = true;
            }

            if (downPressed && !this.downHeld) {
               if (this.upHeld) {
                  releaseUp = true;
               }

               this.downHeld = true;
            }

            // With neither direction of the axis held, both latches drop. A fresh press therefore
            // always counts as new.
            if (!downPressed && !upPressed) {
               this.downHeld = false;
               this.upHeld = false;
            }

            if (leftPressed && !this.leftHeld) {
               if (this.rightHeld) {
                  releaseRight = true;
               }

               this.leftHeld = true;
            }

            if (rightPressed && !this.rightHeld) {
               if (this.leftHeld) {
                  releaseLeft = true;
               }

               this.rightHeld = true;
            }

            if (!rightPressed && !leftPressed) {
               this.leftHeld = false;
               this.rightHeld = false;
            }

            // The releases are applied only after both directions of an axis have been examined.
            // Clearing earlier would let the second check see the old key as released and latch
            // both.
            if (releaseDown) {
               this.downHeld = false;
            }

            if (releaseUp) {
               this.upHeld = false;
            }

            if (releaseLeft) {
               this.leftHeld = false;
            }

            if (releaseRight) {
               this.rightHeld = false;
            }

            if (this.inputState.isPressed(2098208)) {
               this.startStrike();
            }

            // Player movement
            if (!this.playerFrozen) {
               // -1 marks the step clock as unset. It is set to -1 after the state-15 carry
               // finishes, so the first step after the freeze measures from now instead of from a
               // stale time.
               if (this.lastMoveTime == -1) {
                  this.lastMoveTime = time;
               }

               // Time since the previous update, because `lastMoveTime` is set to `time` at the
               // end of each movement pass. About 33 ms per frame is typical.
               int stepTime = time - this.lastMoveTime;
               int stateTime = time - this.playerSprite.startTime;
               // Converts ms in the current player state to 60 ticks per second: 500 ms gives 30
               // ticks. The per-tick animation tables below are indexed by this value.
               int stateTick = stateTime * 60 / 1000;
               // Schedules one state-13 sprite every 30 s while slot 13 is loaded. The random low
               // bit becomes its variant, which picks one of two paths later.
               if (GameScreen.isSlotLoaded(13) && time >= this.nextFlyerTime) {
                  this.nextFlyerTime = time + 30000;
                  this.addSprite(time, 0, 0, this.nextPositiveInt() & 1, 0, 13);
               }

               if (stateTick < 0) {
                  stateTick = 0;
               }

               switch (this.playerSprite.state) {
                  case 61:
                  case 62: {
                     if (this.upHeld) {
                        int marker = -1;
                        // `mapLayout` holds groups of four shorts: x px, y px, an extra value and
                        // a marker type. Matching requires less than 12 px (3072) horizontally and
                        // less than 4 px (1024) vertically; the first match wins.
                        climbUp:
                        for (int index = 0; index < this.mapLayout.length; index += 4) {
                           short type = this.mapLayout[index + 3];
                           int dx = this.playerSprite.x - (this.mapLayout[index] << 8);
                           if (dx < 0) {
                              dx = -dx;
                           }

                           int dy = this.playerSprite.y - (this.mapLayout[index + 1] << 8);
                           if (dy < 0) {
                              dy = -dy;
                           }

                           switch (type) {
                              case 212:
                              case 213:
                              case 216:
                              case 217:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbUp;
                                 }
                                 break;
                              case 221:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbUp;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Stairs going up. `upperRow` receives the group's third value, the row at
                        // which state 74/84/86 stops, and `lowerRow` receives the marker's own row.
                        if (marker >= 0) {
                           switch (this.mapLayout[marker + 3]) {
                              case 212:
                              case 213:
                                 this.playerSprite.facingLeft = false;
                                 this.placePlayer(86, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, time);
                                 this.upperRow = this.mapLayout[marker + 2];
                                 this.lowerRow = this.mapLayout[marker + 1];
                                 this.stairsFacingRight = true;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 216:
                              case 217:
                                 this.playerSprite.facingLeft = true;
                                 this.placePlayer(84, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, time);
                                 this.upperRow = this.mapLayout[marker + 2];
                                 this.lowerRow = this.mapLayout[marker + 1];
                                 this.stairsFacingRight = false;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 221:
                                 this.placePlayer(74, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, time);
                                 this.upperRow = this.mapLayout[marker + 2];
                                 this.lowerRow = this.mapLayout[marker + 1];
                                 GameScreen.playSongByte((byte) 16);
                                 break;
                              default:
                                 break;
                           }
                        }
                     } else if (this.downHeld) {
                        int marker = -1;
                        climbDown:
                        for (int index = 0; index < this.mapLayout.length; index += 4) {
                           short type = this.mapLayout[index + 3];
                           int dx = this.playerSprite.x - (this.mapLayout[index] << 8);
                           if (dx < 0) {
                              dx = -dx;
                           }

                           int dy = this.playerSprite.y - (this.mapLayout[index + 1] << 8);
                           if (dy < 0) {
                              dy = -dy;
                           }

                           switch (type) {
                              case 210:
                              case 211:
                              case 214:
                              case 215:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbDown;
                                 }
                                 break;
                              case 220:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbDown;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Stairs going down swap the roles. `lowerRow` is the row at which states
                        // 73/83/85 land, taken from the group's third value.
                        if (marker >= 0) {
                           switch (this.mapLayout[marker + 3]) {
                              case 210:
                              case 211:
                                 this.playerSprite.facingLeft = false;
                                 this.placePlayer(83, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, time);
                                 this.upperRow = this.mapLayout[marker + 1];
                                 this.lowerRow = this.mapLayout[marker + 2];
                                 this.stairsFacingRight = true;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 214:
                              case 215:
                                 this.playerSprite.facingLeft = true;
                                 this.placePlayer(85, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, time);
                                 this.upperRow = this.mapLayout[marker + 1];
                                 this.lowerRow = this.mapLayout[marker + 2];
                                 this.stairsFacingRight = false;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 220:
                                 this.placePlayer(73, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, time);
                                 this.upperRow = this.mapLayout[marker + 1];
                                 this.lowerRow = this.mapLayout[marker + 2];
                                 GameScreen.playSongByte((byte) 16);
                                 break;
                              default:
                                 break;
                           }
                        }
                     }

                     // Walking without a left or right key falls back to standing, and the reverse
                     // below. `strikeTimer` -1 means no timed pose is running.
                     if (this.playerSprite.state == 62 && !this.leftHeld && !this.rightHeld) {
                        this.placePlayer(61, this.playerSprite.x, this.playerSprite.y, time);
                        this.strikeTimer = -1;
                     }

                     if (this.playerSprite.state == 61 && (this.leftHeld || this.rightHeld)) {
                        this.setPlayerState(62);
                     }

                     // Spawner markers near the player
                     int spawner = -1;
                     spawnSearch:
                     for (int index = 0; index < this.mapLayout.length; index += 4) {
                        short type = this.mapLayout[index + 3];
                        int dx = this.playerSprite.x - (this.mapLayout[index] << 8);
                        if (dx < 0) {
                           dx = -dx;
                        }

                        int dy = this.playerSprite.y - (this.mapLayout[index + 1] << 8);
                        if (dy < 0) {
                           dy = -dy;
                        }

                        switch (type) {
                           case 240:
                           case 241:
                           case 242:
                           case 243:
                              if (dx < GameScreen.getTileOffset(type, this.mapLayout[index + 2]) && dy < 1024) {
                                 spawner = index;
                                 break spawnSearch;
                              }
                              break;
                           default:
                              break;
                        }
                     }

                     // While `poweredUp` holds, no spawner fires.
                     if (this.poweredUp) {
                        spawner = -1;
                     }

                     if (spawner >= 0) {
                        // Spawns only when no sprite in state 11 or 12 exists, so at most one
                        // batch from a spawner is alive at a time.
                        int hazardCount = 0;
                        if (this.sprites != null) {
                           for (int index = 0; index < this.spriteCount; index++) {
                              if (this.sprites[index].state == 11 || this.sprites[index].state == 12) {
                                 hazardCount++;
                              }
                           }
                        }

                        if (hazardCount == 0) {
                           short type = this.mapLayout[spawner + 3];
                           int spawnY = this.mapLayout[spawner + 1] << 8;
                           int level = 0;
                           int spawnX = 18;
                           boolean spawnLeft = false;
                           boolean spawnRight = false;
                           // `level` 0–2 scales how many sprites a spawner produces. Unlocked and
                           // not completed: stat below 1 gives 0, below 4 gives 1, otherwise 2.
                           // Completed lowers the middle threshold to 3.
                           if (this.optionRecord.isStageMode()) {
                              level = 2;
                              if (!this.optionRecord.isHardMode()) {
                                 if (this.roundCounters.getValue(0) < 4) {
                                    level = 1;
                                 }

                                 if (this.roundCounters.getValue(0) < 1) {
                                    level = 0;
                                 }
                              } else {
                                 if (this.roundCounters.getValue(0) < 3) {
                                    level = 1;
                                 }

                                 if (this.roundCounters.getValue(0) < 1) {
                                    level = 0;
                                 }
                              }
                           }

                           // Separate check for the locked case. If locked and completed, `level`
                           // stays 2 whatever the stat.
                           if (!this.optionRecord.isStageMode()) {
                              level = 2;
                              if (!this.optionRecord.isHardMode()) {
                                 if (this.roundCounters.getValue(0) < 4) {
                                    level = 1;
                                 }

                                 if (this.roundCounters.getValue(0) < 1) {
                                    level = 0;
                                 }
                              }
                           }

                           switch (type) {
                              case 240:
                                 if (level == 1) {
                                    // At level 1 a 240 marker spawns on exactly one side, each
                                    // side with a 50 % chance (bit 3).
                                    if ((this.nextPositiveInt() & 8) != 0) {
                                       spawnLeft = true;
                                       break;
                                    }

                                    spawnRight = true;
                                    break;
                                 }

                                 if (level == 2) {
                                    // At level 2 each side spawns independently with probability
                                    // 7/8, because `& 7` is nonzero in 7 of 8 cases. Both, one or
                                    // neither side can appear.
                                    if ((this.nextPositiveInt() & 7) != 0) {
                                       spawnLeft = true;
                                    }

                                    if ((this.nextPositiveInt() & 7) != 0) {
                                       spawnRight = true;
                                    }
                                 }
                                 break;
                              case 241:
                                 if (level > 0) {
                                    spawnLeft = true;
                                 }
                                 break;
                              case 242:
                                 if (level > 0) {
                                    spawnRight = true;
                                 }
                                 break;
                              case 243:
                                 if (level > 0) {
                                    spawnLeft = true;
                                 }

                                 // Type 243 moves the spawn column to 75 px instead of 18 px; the
                                 // mirrored right spawn follows below.
                                 spawnX = 75;
                                 break;
                              default:
                                 break;
                           }

                           if (spawnLeft) {
                              this.addSprite(time, spawnX << 8, spawnY, 0, 0, 11);
                           }

                           if (spawnRight) {
                              // Parsed as `(240 - spawnX) << 8`: the left column is mirrored
                              // across a 240-px width. 18 gives 222 px and 75 gives 165 px.
                              this.addSprite(time, 240 - spawnX << 8, spawnY, 0, 0, 11);
                           }
                        }
                     }

                     if (this.leftHeld) {
                        this.playerSprite.facingLeft = true;
                     }

                     if (this.rightHeld) {
                        this.playerSprite.facingLeft = false;
                     }

                     if (this.playerSprite.state == 62) {
                        // Guards against a start time in the future, which would make the frame
                        // number negative.
                        if (time < this.playerSprite.startTime) {
                           this.playerSprite.startTime = time;
                        }

                        this.playerSprite.frame = time - this.playerSprite.startTime;
                        if (this.poweredUp) {
                           // Walk frame advances every 100 ms, or every 50 ms under `poweredUp`. It
                           // wraps over 6 frames below.
                           this.playerSprite.frame /= 50;
                        } else {
                           this.playerSprite.frame /= 100;
                        }

                        this.playerSprite.frame %= 6;
                        int previousX = this.playerSprite.x;
                        // Horizontal step for this frame: 33 ms gives (33×64)×240/1056 = 480,
                        // about 1.9 px. The multiply runs before the divide to keep precision.
                        int step = (stepTime << 6) * 240 / 1056;
                        if (this.poweredUp) {
                           // `poweredUp` adds half again, so 480 becomes 720.
                           step += step >> 1;
                        }

                        if (this.leftHeld) {
                           this.playerSprite.x -= step;
                           if (step != 0 && this.isBossStunned() && !this.poweredUp) {
                              // While `isBossStunned()` holds, the player keeps moving in the same
                              // direction until no longer overlapping the boss. This cannot push
                              // the player into it.
                              while (this.playerSprite.overlaps(this.bossSprite)) {
                                 this.playerSprite.x -= step;
                              }
                           }
                        }

                        if (this.rightHeld) {
                           this.playerSprite.x += step;
                           if (step != 0 && this.isBossStunned() && !this.poweredUp) {
                              while (this.playerSprite.overlaps(this.bossSprite)) {
                                 this.playerSprite.x += step;
                              }
                           }
                        }

                        // In phase 3 the player drops through the gap on row 120
                        boolean atGap;
                        if (this.phase == 3) {
                           // Precedence: `y != 120 || (state != 61 && state != 62)`. The gap
                           // exists only on row 120 while standing or walking. The player must
                           // also be strictly between `platformMinX-17` and `platformMaxX+17` px, and at
                           // or beyond 2 px outside the span from marker 0's x to marker 1's x.
                           if (this.playerSprite.y >> 8 != 120 || this.playerSprite.state != 61 && this.playerSprite.state != 62) {
                              atGap = false;
                           } else if (this.platformMinX - 17 << 8 < this.playerSprite.x && this.platformMaxX + 17 << 8 > this.playerSprite.x) {
                              if (this.mapLayout[0] - 2 << 8 >= this.playerSprite.x) {
                                 atGap = true;
                              } else if (this.mapLayout[4] + 2 << 8 <= this.playerSprite.x) {
                                 atGap = true;
                              } else {
                                 atGap = false;
                              }
                           } else {
                              atGap = false;
                           }
                        } else {
                           atGap = false;
                        }

                        if (atGap) {
                           boolean fall = true;
                           // For `platformPhase` 1 or 3, pressing toward the gap undoes this frame's
                           // step instead of falling, so the gap acts as a wall.
                           switch (this.platformPhase) {
                              case 1:
                              case 3:
                                 if (this.playerSprite.facingLeft) {
                                    if (this.leftHeld) {
                                       this.playerSprite.x += step;
                                       fall = false;
                                    }
                                    break;
                                 }

                                 if (this.rightHeld) {
                                    this.playerSprite.x -= step;
                                    fall = false;
                                 }
                                 break;
                              default:
                                 break;
                           }

                           // The fall target `lowerRow` is 54 px below the current row. That is one
                           // floor spacing, matching the snap rows 120/174/228/282 further down.
                           if (fall) {
                              this.placePlayer(67, this.playerSprite.x, this.playerSprite.y, time);
                              this.upperRow = this.playerSprite.y >> 8;
                              this.lowerRow = this.upperRow + 54;
                              GameScreen.playSongByte((byte) 17);
                           }
                           // Leaves the walk case, so the edge search and the x wrap are skipped
                           // in the frame the fall starts.
                           break;
                        }

                        int currentX = this.playerSprite.x;
                        int currentY = this.playerSprite.y;
                        int edge = -1;
                        // Edge markers are found by crossing, not distance. Previous x and current
                        // x must lie on opposite sides of the marker x, so a large step cannot
                        // skip over a marker within 4 px vertically.
                        edgeSearch:
                        for (int index = 0; index < this.mapLayout.length; index += 4) {
                           short type = this.mapLayout[index + 3];
                           int edgeX = this.mapLayout[index] << 8;
                           int dy = currentY - (this.mapLayout[index + 1] << 8);
                           if (dy < 0) {
                              dy = -dy;
                           }

                           if (dy < 1024) {
                              switch (type) {
                                 case 201:
                                 case 203:
                                 case 205:
                                 case 207:
                                 case 232:
                                 case 234:
                                    if (previousX >= edgeX && currentX <= edgeX) {
                                       edge = index;
                                       break edgeSearch;
                                    }
                                    break;
                                 case 202:
                                 case 204:
                                 case 206:
                                 case 233:
                                 case 235:
                                    if (previousX <= edgeX && currentX >= edgeX) {
                                       edge = index;
                                       break edgeSearch;
                                    }
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }

                        if (edge >= 0) {
                           short type = this.mapLayout[edge + 3];
                           int edgeX = this.mapLayout[edge] << 8;
                           int edgeY = this.mapLayout[edge + 1] << 8;
                           switch (type) {
                              case 201:
                              case 203:
                              case 205:
                              case 234:
                                 if (previousX >= edgeX && this.playerSprite.x <= edgeX) {
                                    this.ridingPlatform = false;
                                    boolean passable = false;
                                    // Whether an edge lets the player through depends on
                                    // `platformPhase`. 203 opens at 0 or 3, 205 only at 2. A closed
                                    // edge turns into a fall (state 67).
                                    if (type == 203 && (this.platformPhase == 0 || this.platformPhase == 3)) {
                                       passable = true;
                                    }

                                    if (type == 205 && this.platformPhase == 2) {
                                       passable = true;
                                    }

                                    if (!passable) {
                                       this.placePlayer(67, edgeX, edgeY, time);
                                       this.upperRow = this.mapLayout[edge + 1];
                                       this.lowerRow = this.mapLayout[edge + 2];
                                       if (type == 205) {
                                          // A 205 edge drops one extra floor (54 px) below its
                                          // stored target row.
                                          this.lowerRow += 54;
                                       }

                                       GameScreen.playSongByte((byte) 17);
                                       break;
                                    }

                                    if (this.platformPhase == 2) {
                                       // Crossing an open 205 at `platformPhase` 2 moves the player to
                                       // x = `platformX` and sets `platformPhase` to 3. `ridingPlatform` marks this
                                       // frame's transfer and is cleared on every edge crossing.
                                       this.playerSprite.x = this.platformX;
                                       this.platformPhase = 3;
                                       this.ridingPlatform = true;
                                       GameScreen.playSongByte((byte) 18);
                                    }
                                 }
                                 break;
                              case 202:
                              case 204:
                              case 206:
                              case 235:
                                 if (previousX <= edgeX && this.playerSprite.x >= edgeX) {
                                    this.ridingPlatform = false;
                                    boolean passable = false;
                                    if (type == 204 && this.platformPhase == 0) {
                                       passable = true;
                                    }

                                    if (type == 206 && (this.platformPhase == 2 || this.platformPhase == 1)) {
                                       passable = true;
                                    }

                                    if (!passable) {
                                       this.placePlayer(67, edgeX, edgeY, time);
                                       this.upperRow = this.mapLayout[edge + 1];
                                       this.lowerRow = this.mapLayout[edge + 2];
                                       if (type == 206) {
                                          this.lowerRow += 54;
                                       }

                                       GameScreen.playSongByte((byte) 17);
                                       break;
                                    }

                                    // Mirror image for rightward edges: crossing an open 204 at
                                    // `platformPhase` 0 moves the player to `platformX` and sets it to 1.
                                    if (this.platformPhase == 0) {
                                       this.playerSprite.x = this.platformX;
                                       this.platformPhase = 1;
                                       this.ridingPlatform = true;
                                       GameScreen.playSongByte((byte) 18);
                                    }
                                 }
                                 break;
                              case 207:
                                 if (previousX >= edgeX && this.playerSprite.x <= edgeX) {
                                    this.placePlayer(77, edgeX, edgeY, time);
                                    this.upperRow = this.mapLayout[edge + 1];
                                    this.lowerRow = this.mapLayout[edge + 2];
                                 }
                                 break;
                              case 232:
                                 // 232 and 233 snap the player onto the marker only while the
                                 // matching direction key is held; otherwise they do nothing.
                                 if (this.leftHeld && previousX >= edgeX && this.playerSprite.x <= edgeX) {
                                    this.playerSprite.x = edgeX;
                                    this.playerSprite.y = edgeY;
                                 }
                                 break;
                              case 233:
                                 if (this.rightHeld && previousX <= edgeX && this.playerSprite.x >= edgeX) {
                                    this.playerSprite.x = edgeX;
                                    this.playerSprite.y = edgeY;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Horizontal wrap: walking off either side re-enters from the other, by
                        // exactly one screen width.
                        if (this.playerSprite.x < 0) {
                           this.playerSprite.x += this.screenWidth << 8;
                        }

                        if (this.playerSprite.x >= this.screenWidth << 8) {
                           this.playerSprite.x -= this.screenWidth << 8;
                        }
                     }
                     break;
                  }
                  case 65:
                  case 66:
                     if (this.strikeTimer >= 100) {
                        this.playerSprite.frame = 12;
                     }
                     break;
                  case 67:
                  case 68: {
                     // Fall path: the first 20 ticks come from `playerFallY`, which must have at
                     // least 20 entries. After that the player drops 3 px per tick from 12 px
                     // below the start; tick 25 gives 12 + 15 = 27 px.
                     if (stateTick >= 20) {
                        this.playerSprite.y = this.playerSprite.baseY + (12 + 3 * (stateTick - 20) << 8);
                     } else {
                        this.playerSprite.y = this.playerSprite.baseY + (this.playerFallY[stateTick] << 8);
                     }

                     // The clamp comes after the `playerFallY` use, so only the frame and x tables
                     // are held at their last entry once the fall runs past them.
                     if (stateTick >= this.playerFallFrames.length) {
                        stateTick = this.playerFallFrames.length - 1;
                     }

                     // A running `strikeTimer` overrides the table frame: 12 from 100 upward, 11
                     // below.
                     if (this.strikeTimer > 0) {
                        if (this.strikeTimer >= 100) {
                           this.playerSprite.frame = 12;
                        } else {
                           this.playerSprite.frame = 11;
                        }
                     } else {
                        this.playerSprite.frame = this.playerFallFrames[stateTick];
                     }

                     int offsetX = this.playerFallX[stateTick] << 8;
                     if (this.playerSprite.facingLeft) {
                        offsetX = -offsetX;
                     }

                     this.playerSprite.x = this.playerSprite.baseX + offsetX;
                     // Landing row is `lowerRow`. The player is placed exactly on it and switches
                     // back to standing.
                     if (this.playerSprite.y >= this.lowerRow << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, this.lowerRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 73: {
                     // Stair climb in 8-tick rungs of 8 px. Within a rung the offset is 0, 1, 4,
                     // then 8 px for ticks 3–7, so tick 10 (rung 1, tick 2) sits 12 px from the
                     // start.
                     int rung = stateTick >> 3;
                     int rungTick = stateTick - (rung << 3);
                     this.playerSprite.y = this.playerSprite.baseY + (rung << 3 << 8);
                     if (rungTick < 2) {
                        this.playerSprite.y += rungTick << 8;
                     } else if (rungTick == 2) {
                        this.playerSprite.y += 1024;
                     } else {
                        this.playerSprite.y += 2048;
                     }

                     // The sprite faces the other way on every rung.
                     this.playerSprite.facingLeft = (stateTick >> 3 & 1) == 1;
                     this.playerSprite.frame = 16;
                     if (this.playerSprite.y >= this.lowerRow << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, this.lowerRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 74: {
                     int rung = stateTick >> 3;
                     int rungTick = stateTick - (rung << 3);
                     this.playerSprite.y = this.playerSprite.baseY - (rung << 3 << 8);
                     if (rungTick < 2) {
                        this.playerSprite.y -= rungTick << 8;
                     } else if (rungTick == 2) {
                        this.playerSprite.y -= 1024;
                     } else {
                        this.playerSprite.y -= 2048;
                     }

                     this.playerSprite.facingLeft = (stateTick >> 3 & 1) != 0;
                     this.playerSprite.frame = 16;
                     if (this.playerSprite.y <= this.upperRow << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, this.upperRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 75:
                     if (this.strikeTimer <= 0) {
                        this.setPlayerState(61);
                        this.playerSprite.frame = 0;
                        this.strikeTimer = -1;
                        break;
                     }

                     if (this.strikeTimer >= 100) {
                        this.playerSprite.frame = 12;
                        break;
                     }

                     this.playerSprite.frame = 11;
                     break;
                  case 76:
                     if (stateTick < 6) {
                        this.playerSprite.frame = 12;
                        break;
                     }

                     if (stateTick < 100) {
                        this.playerSprite.frame = 6;
                        break;
                     }

                     if (stateTick < 130) {
                        this.playerSprite.frame = 11;
                        if (this.playerSprite.x > this.screenWidth << 7) {
                           this.playerSprite.facingLeft = true;
                           break;
                        }

                        this.playerSprite.facingLeft = false;
                        break;
                     }

                     this.playerSprite.frame = 0;
                     this.setPlayerState(61);
                     break;
                  case 77: {
                     if (stateTick >= 20) {
                        this.playerSprite.y = this.playerSprite.baseY + (12 + 3 * (stateTick - 20) << 8);
                     } else {
                        this.playerSprite.y = this.playerSprite.baseY + (this.playerFallY[stateTick] << 8);
                     }

                     if (stateTick >= this.playerFallFrames.length) {
                        stateTick = this.playerFallFrames.length - 1;
                     }

                     this.playerSprite.frame = this.playerFallFrames[stateTick];
                     int offsetX = this.playerFallX[stateTick] << 8;
                     if (this.playerSprite.facingLeft) {
                        offsetX = -offsetX;
                     }

                     this.playerSprite.x = this.playerSprite.baseX + offsetX;
                     // `machineCycleStart` is set once, 27 px above the landing row; -1 means not yet set.
                     // The landing itself happens 9 px above `lowerRow`.
                     if (this.machineCycleStart == -1 && this.playerSprite.y >= this.lowerRow - 27 << 8) {
                        this.machineCycleStart = time;
                     }

                     // The landing is recorded as an event, and the player rests 9 px above
                     // `lowerRow` in state 78.
                     if (this.playerSprite.y >= this.lowerRow - 9 << 8) {
                        this.roundCounters.recordEvent(11);
                        GameScreen.playSongByte((byte) 18);
                        this.playerSprite.frame = 0;
                        this.placePlayer(78, this.playerSprite.x, this.lowerRow - 9 << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 79: {
                     this.playerSprite.frame = 6;
                     // Linear rise to row 120 (30720) over 640 ms. At 320 ms the player is
                     // halfway, at `baseY - rise/2`.
                     int rise = this.playerSprite.baseY - 30720;
                     if (stateTime >= 640) {
                        this.playerSprite.y = this.playerSprite.baseY - rise;
                        this.placePlayer(80, this.playerSprite.x, this.playerSprite.y, time);
                        break;
                     }

                     this.playerSprite.y = this.playerSprite.baseY - rise * stateTime / 640;
                     break;
                  }
                  case 80: {
                     // Parabola with its apex at row 98.5 (25216) after 167 ms. At 0 ms the square
                     // term is 167²/167 = 167, giving exactly `baseY`. The slope is divided by 167
                     // before multiplying, which truncates toward the apex.
                     int fallTime = stateTime - 167;
                     int arc = (this.playerSprite.baseY - 25216) / 167 * (fallTime * fallTime / 167);
                     this.playerSprite.y = arc + 25216;
                     this.playerSprite.frame = 6;
                     if (fallTime > 0 && this.playerSprite.y >= 30720) {
                        this.placePlayer(82, this.playerSprite.x, this.playerSprite.y, time);
                     }

                     if (this.playerSprite.y < this.swingY - 2560 + 19712) {
                        int points = 500;
                        int pointsX = this.playerSprite.x;
                        if (this.poweredUp) {
                           points = 1000;
                           pointsX <<= 1;
                        }

                        this.addPoints(points, 0, time, pointsX, 16384, (byte) 15);
                        this.placePlayer(81, this.playerSprite.x, this.playerSprite.y, time);
                     }
                     break;
                  }
                  case 81:
                     // Drop at 12 units per ms (48/4) until row 120, then stand.
                     this.playerSprite.y = this.playerSprite.baseY + stateTime * 48 / 4;
                     this.playerSprite.frame = 6;
                     if (this.playerSprite.y >= 30720) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, 30720, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  case 82:
                     // Drop at 43.5 units per ms (174/4) until row 174 (44544), then stand.
                     this.playerSprite.y = this.playerSprite.baseY + stateTime * 174 / 4;
                     this.playerSprite.frame = 6;
                     if (this.playerSprite.y >= 44544) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, 44544, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  case 83: {
                     this.playerSprite.facingLeft = false;
                     // Diagonal stairs repeat a step cycle of `playerStairsDownFramesLeft.length` ticks. The
                     // other player stair tables are indexed with the same tick and need at least that
                     // many entries.
                     int cycle = stateTick / this.playerStairsDownFramesLeft.length;
                     int cycleTick = stateTick - cycle * this.playerStairsDownFramesLeft.length;
                     this.playerSprite.frame = !this.stairsFacingRight ? this.playerStairsDownFramesLeft[cycleTick] : this.playerStairsDownFramesRight[cycleTick];
                     // Each completed cycle adds 4 px across and 9 px down, on top of the per-tick
                     // offsets.
                     this.playerSprite.x = this.playerSprite.baseX + (this.playerStairsDownX[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.playerStairsDownY[cycleTick] + cycle * 9 << 8);
                     if (this.playerSprite.y >= this.lowerRow << 8) {
                        this.playerSprite.frame = 0;
                        // On landing the player is placed 24 px (6144) beyond where the stairs
                        // began, in the walking direction.
                        this.placePlayer(61, this.playerSprite.baseX + 6144, this.lowerRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 84: {
                     this.playerSprite.facingLeft = true;
                     int cycle = stateTick / this.playerStairsDownFramesLeft.length;
                     int cycleTick = stateTick - cycle * this.playerStairsDownFramesLeft.length;
                     this.playerSprite.frame = !this.stairsFacingRight ? this.playerStairsUpFramesLeft[cycleTick] : this.playerStairsUpFramesRight[cycleTick];
                     this.playerSprite.x = this.playerSprite.baseX - (this.playerStairsUpX[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.playerStairsUpY[cycleTick] - cycle * 9 << 8);
                     if (this.playerSprite.y <= this.upperRow << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.baseX - 6144, this.upperRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 85: {
                     this.playerSprite.facingLeft = true;
                     int cycle = stateTick / this.playerStairsDownFramesLeft.length;
                     int cycleTick = stateTick - cycle * this.playerStairsDownFramesLeft.length;
                     this.playerSprite.frame = !this.stairsFacingRight ? this.playerStairsDownFramesLeft[cycleTick] : this.playerStairsDownFramesRight[cycleTick];
                     this.playerSprite.x = this.playerSprite.baseX - (this.playerStairsDownX[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.playerStairsDownY[cycleTick] + cycle * 9 << 8);
                     if (this.playerSprite.y >= this.lowerRow << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.baseX - 6144, this.lowerRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  case 86: {
                     this.playerSprite.facingLeft = false;
                     int cycle = stateTick / this.playerStairsDownFramesLeft.length;
                     int cycleTick = stateTick - cycle * this.playerStairsDownFramesLeft.length;
                     this.playerSprite.frame = !this.stairsFacingRight ? this.playerStairsUpFramesLeft[cycleTick] : this.playerStairsUpFramesRight[cycleTick];
                     this.playerSprite.x = this.playerSprite.baseX + (this.playerStairsUpX[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.playerStairsUpY[cycleTick] - cycle * 9 << 8);
                     if (this.playerSprite.y <= this.upperRow << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.baseX + 6144, this.upperRow << 8, time);
                        this.strikeTimer = -1;
                     }
                     break;
                  }
                  default:
                     break;
               }

               // `strikeTimer` counts down by `delta` and is capped at 300 on every pass; -1 means
               // idle. Reaching 0 ends the timed pose and picks the state that follows it.
               if (this.strikeTimer > 0) {
                  this.strikeTimer -= delta;
                  // The cap applies after the subtraction, so a timer set higher is cut to 300 on
                  // its first pass.
                  if (this.strikeTimer > 300) {
                     this.strikeTimer = 300;
                  }

                  // When the countdown ends, each timed pose returns to its base: 65→63, 66→64,
                  // 68→67, 75→61.
                  if (this.strikeTimer <= 0) {
                     this.strikeTimer = -1;
                     this.playerSprite.frame = 0;
                     switch (this.playerSprite.state) {
                        case 65:
                           this.setPlayerState(63);
                           break;
                        case 66:
                           this.setPlayerState(64);
                           break;
                        case 68:
                           this.setPlayerState(67);
                           break;
                        case 75:
                           this.setPlayerState(61);
                           break;
                        default:
                           break;
                     }
                  }
               }

               // Wrap for states that bypass the walk wrap: pixel column 0, or past 240, while
               // facing left puts the player at 239 px (61184).
               if (this.playerSprite.facingLeft && (this.playerSprite.x >> 8 == 0 || this.playerSprite.x >> 8 > 240)) {
                  this.playerSprite.x = 61184;
               }

               // Facing right past 240 px puts the player at 1 px (256).
               if (!this.playerSprite.facingLeft && this.playerSprite.x >> 8 > 240) {
                  this.playerSprite.x = 256;
               }

               // Stored every pass so the next `stepTime` covers exactly one update.
               this.lastMoveTime = time;
            }

            // Boss and chaser behaviour
            if (this.throwTable != null) {
               // `bossLastUpdate` is reset to `time` at the end of every 509 call, so this is the time
               // since the previous update. Walking speeds multiply it directly.
               int bossDelta = time - this.bossLastUpdate;
               switch (this.bossSprite.state) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 31:
                  case 32:
                  case 35:
                  case 41:
                  case 42:
                  case 62:
                  case 81:
                  case 82:
                     // While `playerFrozen` holds, every boss timestamp moves forward by this frame's
                     // delta, so elapsed times stay frozen and the boss resumes where it stopped
                     // once `playerFrozen` clears.
                     if (this.playerFrozen) {
                        this.bossSprite.startTime += bossDelta;
                        this.bossLastUpdate += bossDelta;
                        this.bossStairsEndTime += bossDelta;
                        this.bossBounceTime += bossDelta;
                        this.bossSprite.counter += bossDelta;
                        break;
                     }
                  // Fall-through is intended. With `playerFrozen` clear, the listed states drop into
                  // default and update normally. States not listed (7, 61, 63–65, 71, 72, 91–95)
                  // keep updating even while `playerFrozen` is set.
                  default: {
                     // -1 in `startTime` asks for a fresh start. It also restarts the shot, hit
                     // and anchor clocks, so no cooldown carries over.
                     if (this.bossSprite.startTime == -1) {
                        this.bossBounceTime = time;
                        this.bossStairsEndTime = time;
                        this.bossLastUpdate = time;
                        this.bossSprite.startTime = time;
                        this.bossSprite.counter = 0;
                     }

                     int bossTime = time - this.bossSprite.startTime;
                     int bossElapsed = time - this.bossSprite.startTime;
                     // The case bodies write `nextState` instead of `state`, so every branch below
                     // reads the state it was entered with for the whole frame.
                     int nextState = this.bossSprite.state;
                     this.bossSprite.counter = bossElapsed;
                     switch (this.bossSprite.state) {
                        case 1:
                           this.bossSprite.frame = 2;
                           if (bossElapsed <= 300 && !this.poweredUp) {
                              break;
                           }

                           nextState = 2;
                           // Walk duration before the next decision: 750 to 1999 ms.
                           this.bossWalkTime = 750 + this.nextPositiveInt() % 1250;
                           break;
                        case 2: {
                           if (bossElapsed > this.bossWalkTime) {
                              this.bossSprite.startTime = time;
                              this.bossSprite.counter = 0;
                              this.bossWalkTime = 750 + this.nextPositiveInt() % 1250;
                              // Pauses and turns (states 3–5) are only rolled between 58 and 182
                              // px, away from the edges. `% 6` values 3–5 keep walking, so half
                              // the rolls change nothing.
                              if (this.bossSprite.x >= 14848 && this.bossSprite.x <= 46592) {
                                 switch (this.nextPositiveInt() % 6) {
                                    case 0:
                                       nextState = 3;
                                       break;
                                    case 1:
                                       nextState = 4;
                                       break;
                                    case 2:
                                       nextState = 5;
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           }

                           // Both differences are taken in fixed point and then shifted, giving
                           // signed whole pixels. A positive `dy` means the boss is lower than the
                           // player.
                           int dx = this.bossSprite.x - this.playerSprite.x >> 8;
                           int dy = this.bossSprite.y - this.playerSprite.y >> 8;
                           int chosen;
                           choose: {
                              if (this.poweredUp) {
                                 // Under `poweredUp` the boss only turns toward the player when both
                                 // are within about one row height (-13 to 12 px) and keeps its
                                 // state.
                                 if (dy > -14 && dy < 13) {
                                    if (!this.bossSprite.facingLeft) {
                                       if (dx < 0) {
                                          this.bossSprite.facingLeft = true;
                                       }
                                    } else if (dx > 0) {
                                       this.bossSprite.facingLeft = false;
                                    }
                                 }

                                 chosen = this.bossSprite.state;
                              } else {
                                 // After the flip, a positive `dx` always means the player is
                                 // ahead of the boss in its facing direction. Each window below
                                 // needs 32–42 px ahead.
                                 if (this.bossSprite.x >= 14848 && this.bossSprite.x <= 46592) {
                                    if (!this.bossSprite.facingLeft) {
                                       dx = -dx;
                                    }

                                    // Player 28–80 px above and ahead: switch to state 6 for 830
                                    // ms.
                                    if (dy > 27 && dy < 81 && dx > 31 && dx < 43) {
                                       this.bossWalkTime = 830;
                                       this.bossSprite.startTime = time;
                                       this.bossSprite.counter = 0;
                                       chosen = 6;
                                       break choose;
                                    }

                                    // Player 28–80 px below: a one-floor drop (31) on a 50 % roll,
                                    // otherwise state 41. Each is allowed only once the stat
                                    // reaches the thresholds below.
                                    int rise = -dy;
                                    if (rise > 27 && rise < 81 && dx > 31 && dx < 43) {
                                       boolean mayStrike = true;
                                       boolean mayDrop = true;
                                       if (this.optionRecord.isStageMode()) {
                                          if (!this.optionRecord.isHardMode()) {
                                             if (this.roundCounters.getValue(0) < 3) {
                                                mayDrop = false;
                                             }

                                             if (this.roundCounters.getValue(0) < 2) {
                                                mayStrike = false;
                                             }
                                          } else {
                                             if (this.roundCounters.getValue(0) < 2) {
                                                mayDrop = false;
                                             }

                                             if (this.roundCounters.getValue(0) < 1) {
                                                mayStrike = false;
                                             }
                                          }
                                       }

                                       if (!this.optionRecord.isStageMode() && !this.optionRecord.isHardMode()) {
                                          if (this.roundCounters.getValue(0) < 3) {
                                             mayDrop = false;
                                          }

                                          if (this.roundCounters.getValue(0) < 2) {
                                             mayStrike = false;
                                          }
                                       }

                                       // Bit 8 of the random value gives the 50 % roll. The base
                                       // position is saved so the move's offsets are relative to
                                       // it.
                                       if (mayDrop && (this.nextPositiveInt() & 0x100) != 0) {
                                          this.bossSprite.startTime = time;
                                          this.bossSprite.counter = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 31;
                                          break choose;
                                       }

                                       if (mayStrike) {
                                          this.bossSprite.startTime = time;
                                          this.bossSprite.counter = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 41;
                                          break choose;
                                       }
                                    }

                                    // Player 82–134 px below, roughly two floors: a single drop or
                                    // a double drop (32). The double drop needs a stat of 7, or 4
                                    // once the frame is completed.
                                    if (rise > 81 && rise < 135 && dx > 31 && dx < 43) {
                                       boolean mayDoubleDrop = true;
                                       boolean mayDrop = true;
                                       if (this.optionRecord.isStageMode()) {
                                          if (!this.optionRecord.isHardMode()) {
                                             if (this.roundCounters.getValue(0) < 3) {
                                                mayDrop = false;
                                             }

                                             if (this.roundCounters.getValue(0) < 7) {
                                                mayDoubleDrop = false;
                                             }
                                          } else {
                                             if (this.roundCounters.getValue(0) < 2) {
                                                mayDrop = false;
                                             }

                                             if (this.roundCounters.getValue(0) < 4) {
                                                mayDoubleDrop = false;
                                             }
                                          }
                                       }

                                       if (!this.optionRecord.isStageMode() && !this.optionRecord.isHardMode()) {
                                          if (this.roundCounters.getValue(0) < 3) {
                                             mayDrop = false;
                                          }

                                          if (this.roundCounters.getValue(0) < 7) {
                                             mayDoubleDrop = false;
                                          }
                                       }

                                       if (mayDrop && (this.nextPositiveInt() & 0x100) != 0) {
                                          this.bossSprite.startTime = time;
                                          this.bossSprite.counter = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 31;
                                          break choose;
                                       }

                                       if (mayDoubleDrop) {
                                          this.bossSprite.startTime = time;
                                          this.bossSprite.counter = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 32;
                                          break choose;
                                       }
                                    }
                                 }

                                 chosen = this.bossSprite.state;
                              }
                           }

                           nextState = chosen;
                           if (chosen == 2) {
                              int walkState = nextState;
                              // Walk speed: 33 ms gives 33×12960/1056 = 405 units, about 1.6 px.
                              int step = bossDelta * 12960 / 1056;
                              // The swept interval from the old to the new x. Markers anywhere
                              // inside it are met, even when one step jumps past them.
                              int maxX = this.bossSprite.x;
                              int minX = this.bossSprite.x;
                              if (this.bossSprite.facingLeft) {
                                 this.bossSprite.x -= step;
                                 // Turning at the edges clamps to 5 px on the left and
                                 // `screenWidth`-5 px on the right, rather than wrapping as the
                                 // player does.
                                 if (this.bossSprite.x <= 1920) {
                                    this.bossSprite.facingLeft = false;
                                    this.bossSprite.x = 1280;
                                 }
                              } else {
                                 this.bossSprite.x += step;
                                 // The right turn uses the same 7.5-px margin from `screenWidth`.
                                 if (this.bossSprite.x >= (this.screenWidth << 8) - 1920) {
                                    this.bossSprite.facingLeft = true;
                                    this.bossSprite.x = this.screenWidth - 5 << 8;
                                 }
                              }

                              if (maxX < this.bossSprite.x) {
                                 maxX = this.bossSprite.x;
                              }

                              if (minX > this.bossSprite.x) {
                                 minX = this.bossSprite.x;
                              }

                              // First marker on the boss's row (within 4 px) and inside the swept
                              // interval decides the reaction. The loop ends as soon as a marker
                              // changes `walkState`.
                              for (int index = 0; index < this.mapLayout.length; index += 4) {
                                 short type = this.mapLayout[index + 3];
                                 int markerX = this.mapLayout[index] << 8;
                                 int markerY = this.mapLayout[index + 1] << 8;
                                 int dyMarker = this.bossSprite.y - markerY;
                                 if (dyMarker < 0) {
                                    dyMarker = -dyMarker;
                                 }

                                 int dyPlayer = this.bossSprite.y - this.playerSprite.y;
                                 if (dyPlayer < 0) {
                                    dyPlayer = -dyPlayer;
                                 }

                                 if (dyMarker < 1024 && maxX >= markerX && minX <= markerX) {
                                    // Type 207 starts a fall (state 61) to the row stored in the
                                    // marker's third value. 234 and 235 trigger states 71/72 at
                                    // most once per 600 ms, and only when facing into them.
                                    if (type == 207) {
                                       this.bossSprite.facingLeft = true;
                                       this.bossSprite.x = markerX;
                                       this.bossLandingY = this.mapLayout[index + 2];
                                       this.bossSprite.baseX = this.bossSprite.x;
                                       this.bossSprite.baseY = this.bossSprite.y;
                                       walkState = 61;
                                    } else if (type == 234 && time - this.bossBounceTime > 600 && this.bossSprite.facingLeft) {
                                       if (this.bossSprite.x < markerX) {
                                          this.bossSprite.x = markerX;
                                       }

                                       this.bossSprite.baseX = this.bossSprite.x;
                                       this.bossSprite.baseY = this.bossSprite.y;
                                       walkState = 71;
                                       this.bossBounceTime = time;
                                    } else if (type == 235 && time - this.bossBounceTime > 600 && !this.bossSprite.facingLeft) {
                                       if (this.bossSprite.x > markerX) {
                                          this.bossSprite.x = markerX;
                                       }

                                       this.bossSprite.baseX = this.bossSprite.x;
                                       this.bossSprite.baseY = this.bossSprite.y;
                                       walkState = 72;
                                       this.bossBounceTime = time;
                                    } else if (type != 232 && type != 201 && type != 234) {
                                       if (type != 233 && type != 202 && type != 235) {
                                          // Precedence: `(since last shot > 1000 ms) || (poweredUp &&
                                          // dyPlayer < 13.5 px)`. Stairs are taken only after that
                                          // pause, or at once under `poweredUp` when level with the
                                          // player.
                                          if (time - this.bossStairsEndTime > 1000 || this.poweredUp && dyPlayer < 3456) {
                                             int targetDy = (this.mapLayout[index + 2] << 8) - this.playerSprite.y;
                                             if (targetDy < 0) {
                                                targetDy = -targetDy;
                                             }

                                             // Under `poweredUp` the boss skips stairs that end within
                                             // 4 px of the player's row.
                                             if (!this.poweredUp || targetDy > 1024) {
                                                switch (type) {
                                                   case 210:
                                                   case 214:
                                                      this.bossSprite.x = markerX;
                                                      this.bossTopRow = this.mapLayout[index + 1];
                                                      this.bossLandingY = this.mapLayout[index + 2];
                                                      this.bossSprite.startTime = time;
                                                      this.bossSprite.counter = 0;
                                                      break;
                                                   case 211:
                                                   case 215:
                                                      if (this.poweredUp) {
                                                         this.bossSprite.x = markerX;
                                                         this.bossTopRow = this.mapLayout[index + 1];
                                                         this.bossLandingY = this.mapLayout[index + 2];
                                                         this.bossSprite.startTime = time;
                                                         this.bossSprite.counter = 0;
                                                      }
                                                      break;
                                                   case 212:
                                                   case 216:
                                                      this.bossSprite.x = markerX;
                                                      this.bossTopRow = this.mapLayout[index + 2];
                                                      this.bossLandingY = this.mapLayout[index + 1];
                                                      this.bossSprite.startTime = time;
                                                      break;
                                                   default:
                                                      break;
                                                }

                                                switch (type) {
                                                   case 210:
                                                      this.bossSprite.facingLeft = false;
                                                      walkState = 10;
                                                      break;
                                                   case 211:
                                                      if (this.poweredUp) {
                                                         this.bossSprite.facingLeft = false;
                                                         walkState = 10;
                                                      }
                                                      break;
                                                   case 212:
                                                      walkState = 14;
                                                      break;
                                                   case 214:
                                                      this.bossSprite.facingLeft = true;
                                                      walkState = 11;
                                                      break;
                                                   case 215:
                                                      if (this.poweredUp) {
                                                         this.bossSprite.facingLeft = true;
                                                         walkState = 11;
                                                      }
                                                      break;
                                                   case 216:
                                                      walkState = 15;
                                                      break;
                                                   default:
                                                      break;
                                                }
                                             }
                                          }
                                       } else {
                                          this.bossSprite.facingLeft = true;
                                          if (this.bossSprite.x > markerX) {
                                             this.bossSprite.x = markerX;
                                          }
                                       }
                                    } else {
                                       this.bossSprite.facingLeft = false;
                                       if (this.bossSprite.x < markerX) {
                                          this.bossSprite.x = markerX;
                                       }
                                    }
                                 }

                                 // Leaves the marker scan once a marker has chosen a new state, so
                                 // a later marker in the same sweep cannot override it.
                                 if (this.bossSprite.state != walkState) {
                                    break;
                                 }
                              }

                              nextState = walkState;
                           }

                           // Walk frame changes every 128 ms over 8 slots. Slots 5–7 fold back to
                           // 1–3, giving the cycle 0,1,2,3,4,1,2,3.
                           this.bossSprite.frame = bossElapsed >> 7 & 7;
                           if (this.bossSprite.frame > 4) {
                              this.bossSprite.frame -= 4;
                           }
                           break;
                        }
                        case 3:
                           if (bossElapsed > 500) {
                              nextState = 4;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                           } else if (this.poweredUp) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              // Compared in raw 1/256-px units, so this holds only when both stand
                              // on the same row.
                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x <= this.playerSprite.x;
                              }
                           } else {
                              nextState = this.chooseBossThrow(time);
                           }

                           this.bossSprite.frame = 10;
                           break;
                        case 4:
                           if (bossElapsed > 500) {
                              nextState = 5;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                           } else if (this.poweredUp) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x <= this.playerSprite.x;
                              }
                           } else {
                              nextState = this.chooseBossThrow(time);
                           }

                           this.bossSprite.frame = 10;
                           break;
                        case 5:
                           if (bossElapsed > 500) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x > this.playerSprite.x;
                              }
                           } else if (this.poweredUp) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x <= this.playerSprite.x;
                              }
                           } else {
                              nextState = this.chooseBossThrow(time);
                           }

                           this.bossSprite.frame = 10;
                           break;
                        case 6: {
                           if (bossElapsed > this.bossWalkTime) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.poweredUp) {
                                 nextState = 2;
                              } else {
                                 nextState = 7;
                              }
                           } else {
                              // Speed in state 6: 33 ms gives 33×42/4 = 346 units, about 1.35 px.
                              int step = bossDelta * 42 / 4;
                              if (this.bossSprite.facingLeft) {
                                 this.bossSprite.x -= step;
                                 for (int index = 0; index < this.mapLayout.length; index += 4) {
                                    short type = this.mapLayout[index + 3];
                                    int markerX = this.mapLayout[index] << 8;
                                    int markerY = this.mapLayout[index + 1] << 8;
                                    int dy = this.bossSprite.y - markerY;
                                    if (dy < 0) {
                                       dy = -dy;
                                    }

                                    // Same crossing test as the player uses: the marker lies
                                    // between the previous and current x. Types 201, 207 and 232
                                    // turn the boss back.
                                    if (dy < 1024 && this.bossSprite.x + step >= markerX && this.bossSprite.x <= markerX) {
                                       switch (type) {
                                          case 201:
                                          case 207:
                                          case 232:
                                             this.bossSprite.facingLeft = false;
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 }
                              } else {
                                 this.bossSprite.x += step;
                                 for (int index = 0; index < this.mapLayout.length; index += 4) {
                                    short type = this.mapLayout[index + 3];
                                    int markerX = this.mapLayout[index] << 8;
                                    int markerY = this.mapLayout[index + 1] << 8;
                                    int dy = this.bossSprite.y - markerY;
                                    if (dy < 0) {
                                       dy = -dy;
                                    }

                                    if (dy < 1024 && this.bossSprite.x - step <= markerX && this.bossSprite.x >= markerX) {
                                       switch (type) {
                                          case 202:
                                          case 233:
                                             this.bossSprite.facingLeft = true;
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 }
                              }

                              // Frame pattern 7,5,5,7,6,6 with each entry held for 33 ms, so a
                              // full cycle takes about 200 ms.
                              switch (bossElapsed / 33 % 6) {
                                 case 0:
                                    this.bossSprite.frame = 7;
                                    break;
                                 case 1:
                                    this.bossSprite.frame = 5;
                                    break;
                                 case 2:
                                    this.bossSprite.frame = 5;
                                    break;
                                 case 3:
                                    this.bossSprite.frame = 7;
                                    break;
                                 case 4:
                                    this.bossSprite.frame = 6;
                                    break;
                                 case 5:
                                    this.bossSprite.frame = 6;
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        case 7: {
                           // Table-driven hop at 60 ticks per second. `bossHopHeights` needs at least
                           // as many entries as `bossHopFrames`, whose length ends the hop.
                           int tick = bossElapsed * 60 / 1000;
                           if (tick >= this.bossHopFrames.length) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              nextState = 1;
                              break;
                           }

                           this.bossSprite.x = this.bossSprite.baseX;
                           this.bossSprite.y = this.bossSprite.baseY - this.bossHopHeights[tick];
                           this.bossSprite.frame = this.bossHopFrames[tick];
                           break;
                        }
                        case 10:
                           if (bossElapsed > 250) {
                              // Compares the boss against the row one floor (54 px, 13824) above
                              // the player. Under `poweredUp`, when the boss is already there, it
                              // walks instead of descending.
                              int gap = this.playerSprite.y - 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 12;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 1;
                           this.bossSprite.facingLeft = false;
                           break;
                        case 11:
                           if (bossElapsed > 250) {
                              int gap = this.playerSprite.y - 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 13;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 1;
                           this.bossSprite.facingLeft = true;
                           break;
                        case 12: {
                           int tick = bossElapsed * 60 / 1000;
                           // Stair descent in 16-tick cycles. Each cycle moves 4 px across (1<<10)
                           // and 9 px down (2304), matching the player's stair rate. bossStairsDownX,
                           // bossStairsDownY and bossStairsDownFrames need 16 entries.
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           if (this.bossSprite.y >= this.bossLandingY << 8) {
                              // On reaching `bossLandingY` the boss lands 24 px past the stair start.
                              // `bossStairsEndTime` restarts the 1 s pause before the next stairs.
                              this.bossSprite.x = this.bossSprite.baseX + 6144;
                              this.bossSprite.y = this.bossLandingY << 8;
                              this.bossStairsEndTime = time;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap <= 1024) {
                                 this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                                 nextState = 17;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              // The cycle offset is applied first and the per-tick table offset
                              // added on top.
                              this.bossSprite.x = this.bossSprite.baseX + (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY + cycle * 2304;
                              this.bossSprite.x += this.bossStairsDownX[phaseTick] << 8;
                              this.bossSprite.y += this.bossStairsDownY[phaseTick] << 8;
                              this.bossSprite.frame = this.bossStairsDownFrames[phaseTick];
                           }
                           break;
                        }
                        case 13: {
                           int tick = bossElapsed * 60 / 1000;
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           if (this.bossSprite.y >= this.bossLandingY << 8) {
                              this.bossSprite.x = this.bossSprite.baseX - 6144;
                              this.bossSprite.y = this.bossLandingY << 8;
                              this.bossStairsEndTime = time;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap <= 1024) {
                                 this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                                 nextState = 16;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY + cycle * 2304;
                              this.bossSprite.x -= this.bossStairsDownX[phaseTick] << 8;
                              this.bossSprite.y += this.bossStairsDownY[phaseTick] << 8;
                              this.bossSprite.frame = this.bossStairsDownFrames[phaseTick];
                           }
                           break;
                        }
                        case 14:
                           if (bossElapsed > 250) {
                              int gap = this.playerSprite.y + 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 16;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 6;
                           this.bossSprite.facingLeft = false;
                           break;
                        case 15:
                           if (bossElapsed > 250) {
                              int gap = this.playerSprite.y + 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 17;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 6;
                           this.bossSprite.facingLeft = true;
                           break;
                        case 16: {
                           int tick = bossElapsed * 60 / 1000;
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           // Climbing uses `bossTopRow` as the top row. Under `poweredUp`, when level with
                           // the player, it immediately takes the next stairs down in the other
                           // direction (13 or 12).
                           if (this.bossSprite.y <= this.bossTopRow << 8) {
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              this.bossSprite.x = this.bossSprite.baseX + 6144;
                              this.bossSprite.y = this.bossTopRow << 8;
                              this.bossStairsEndTime = time;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap <= 1024) {
                                 nextState = 13;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX + (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY - cycle * 2304;
                              this.bossSprite.x += this.bossStairsUpX[phaseTick] << 8;
                              this.bossSprite.y += this.bossStairsUpY[phaseTick] << 8;
                              this.bossSprite.frame = this.bossStairsUpFrames[phaseTick];
                           }
                           break;
                        }
                        case 17: {
                           int tick = bossElapsed * 60 / 1000;
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           if (this.bossSprite.y <= this.bossTopRow << 8) {
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              this.bossSprite.x = this.bossSprite.baseX - 6144;
                              this.bossSprite.y = this.bossTopRow << 8;
                              this.bossStairsEndTime = time;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.poweredUp && gap <= 1024) {
                                 nextState = 12;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY - cycle * 2304;
                              this.bossSprite.x -= this.bossStairsUpX[phaseTick] << 8;
                              this.bossSprite.y += this.bossStairsUpY[phaseTick] << 8;
                              this.bossSprite.frame = this.bossStairsUpFrames[phaseTick];
                           }
                           break;
                        }
                        case 21:
                        case 22:
                        case 23: {
                           // States 21→22→23→24 chain, each emitting an effect when it ends. 24
                           // goes back to walking.
                           int throwState = this.bossSprite.state == 21 ? 22 : this.bossSprite.state == 22 ? 23 : 24;
                           if (bossElapsed > 800) {
                              this.bossSprite.x = this.bossSprite.baseX;
                              if (this.poweredUp) {
                                 nextState = 2;
                              } else {
                                 nextState = throwState;
                                 this.addEffect(time, this.bossSprite.x, this.bossSprite.y, this.bossSprite.facingLeft);
                              }
                           } else if (bossElapsed > 400) {
                              this.bossSprite.frame = 12;
                              this.bossSprite.x = this.bossSprite.baseX;
                           } else {
                              this.bossSprite.frame = 13;
                              // For the first 400 ms the boss is pushed 15.25 px (3904) forward,
                              // then held on its base for the next 400 ms.
                              int offset = 3904;
                              if (this.bossSprite.facingLeft) {
                                 offset = -3904;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           }
                           break;
                        }
                        case 24:
                           if (bossElapsed > 800) {
                              nextState = 2;
                              this.bossSprite.x = this.bossSprite.baseX;
                           } else if (bossElapsed > 400) {
                              this.bossSprite.frame = 12;
                              this.bossSprite.x = this.bossSprite.baseX;
                           } else {
                              this.bossSprite.frame = 13;
                              int offset = 3904;
                              if (this.bossSprite.facingLeft) {
                                 offset = -3904;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           }
                           break;
                        case 31:
                           if (bossElapsed < 333) {
                              this.bossSprite.frame = 13;
                              int offset = 1344;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1344;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           } else {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.poweredUp) {
                                 nextState = 2;
                              } else {
                                 this.bossLandingY = this.bossSprite.y + 13824;
                                 nextState = 34;
                              }
                           }
                           break;
                        case 32:
                           if (bossElapsed < 333) {
                              this.bossSprite.frame = 13;
                              int offset = 1344;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1344;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           } else {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.poweredUp) {
                                 nextState = 2;
                              } else {
                                 this.bossLandingY = this.bossSprite.y + 13824;
                                 nextState = 33;
                              }
                           }
                           break;
                        case 33:
                        case 34: {
                           int tick = bossElapsed * 60 / 1000;
                           // `bossDropOffsets` holds x,y pairs, one per tick, so `tick << 1` picks the
                           // pair and the length must be even. Past the table the last pair is
                           // kept and the boss falls 1036 units (about 4 px) per tick.
                           if (tick << 1 >= this.bossDropOffsets.length) {
                              int fallTicks = tick - (this.bossDropOffsets.length >> 1);
                              int offset = 1344 + this.bossDropOffsets[this.bossDropOffsets.length - 2];
                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY + fallTicks * 1036;
                              this.bossSprite.y += this.bossDropOffsets[this.bossDropOffsets.length - 2 + 1];
                              // Landing on `bossLandingY` shakes the view and plays the landing sound.
                              // State 33 (double drop) then faces the player and falls one more
                              // floor as 34; 34 ends in 35.
                              if (this.bossSprite.y >= this.bossLandingY) {
                                 this.shakeOffsets = this.landingShake;
                                 GameScreen.playSongByte((byte) 13);
                                 GameScreen.vibrateFor(250);
                                 this.shakeStartTime = time;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y = this.bossLandingY;
                                 if (this.bossSprite.state == 34) {
                                    nextState = 35;
                                 } else {
                                    this.bossSprite.facingLeft = this.bossSprite.x > this.playerSprite.x;
                                    this.bossLandingY = this.bossSprite.y + 13824;
                                    nextState = 34;
                                 }
                              }
                           } else {
                              this.bossSprite.frame = 13;
                              int offset = 1344 + this.bossDropOffsets[tick << 1];
                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY + this.bossDropOffsets[(tick << 1) + 1];
                           }
                           break;
                        }
                        case 35:
                           if (bossElapsed < 333) {
                              int offset;
                              if (bossElapsed < 266) {
                                 int tick = (bossElapsed - 266) * 60 / 1000;
                                 offset = (tick << 6) + 3840;
                                 if ((tick & 1) != 0) {
                                    this.bossSprite.frame = 9;
                                 } else {
                                    this.bossSprite.frame = 8;
                                 }
                              } else {
                                 offset = 4352;
                                 this.bossSprite.frame = 8;
                              }

                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                           } else {
                              this.bossSprite.frame = 2;
                              int offset = 1792;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1792;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                              nextState = 1;
                           }
                           break;
                        case 41:
                           if (bossElapsed < 333) {
                              this.bossSprite.frame = 13;
                              int offset = 1344;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1344;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           } else if (this.poweredUp) {
                              nextState = 2;
                           } else {
                              nextState = 42;
                              GameScreen.playSongByte((byte) 19);
                           }
                           break;
                        case 42:
                           if (bossElapsed < 666) {
                              int offset;
                              if (bossElapsed < 533) {
                                 int tick = (bossElapsed - 533) * 60 / 1000;
                                 offset = (tick << 6) + 3840;
                                 if ((tick & 1) != 0) {
                                    this.bossSprite.frame = 9;
                                 } else {
                                    this.bossSprite.frame = 8;
                                 }
                              } else {
                                 offset = 4352;
                                 this.bossSprite.frame = 8;
                              }

                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                           } else {
                              this.bossSprite.frame = 2;
                              int offset = 1792;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1792;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                              nextState = 1;
                           }
                           break;
                        case 61: {
                           int tick = bossElapsed * 60 / 1000;
                           // `bossBounceX` and `bossBounceLift` are read with the same tick, so
                           // `bossBounceLift` needs at least `bossBounceX.length` entries. This state
                           // uses half the x offset of states 71/72.
                           if (tick < this.bossBounceX.length) {
                              this.bossSprite.x = this.bossSprite.baseX - (this.bossBounceX[tick] >> 1);
                              this.bossSprite.y = this.bossSprite.baseY - this.bossBounceLift[tick];
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - (this.bossBounceX[this.bossBounceX.length - 1] >> 1);
                              this.bossSprite.y = this.bossSprite.baseY - this.bossBounceLift[this.bossBounceX.length - 1];
                              int extraTicks = tick - this.bossBounceX.length;
                              this.bossSprite.y += extraTicks * 2400 / 4;
                           }

                           // Mirrors the player's state 77: `machineCycleStart` is set once at 27 px above
                           // the target and the landing happens at 9 px above `bossLandingY`.
                           if (this.machineCycleStart == -1 && this.bossSprite.y >= this.bossLandingY - 27 << 8) {
                              this.machineCycleStart = time;
                           }

                           // The table's final x offset is folded into `baseX` so the next state
                           // starts from the landed position.
                           if (this.bossSprite.y >= this.bossLandingY - 9 << 8) {
                              this.bossSprite.frame = 0;
                              nextState = 62;
                              this.bossSprite.baseX -= this.bossBounceX[this.bossBounceX.length - 1] >> 1;
                              this.bossSprite.y = this.bossSprite.baseY = this.bossLandingY - 9 << 8;
                           }
                           break;
                        }
                        case 62:
                           this.bossSprite.frame = 3;
                           break;
                        case 63: {
                           this.bossSprite.frame = 6;
                           int rise = this.bossSprite.baseY - 44544;
                           if (bossTime >= 433) {
                              this.bossSprite.baseY -= rise;
                              this.bossSprite.y = this.bossSprite.baseY;
                              nextState = 64;
                              break;
                           }

                           this.bossSprite.y = this.bossSprite.baseY - rise * bossTime / 433;
                           break;
                        }
                        case 64: {
                           this.bossSprite.frame = 6;
                           int peakY = 38976;
                           int fallTime = bossTime - 167;
                           int arc = (this.bossSprite.baseY - peakY) / 167 * (fallTime * fallTime / 167);
                           this.bossSprite.y = peakY + arc;
                           if (fallTime > 0 && this.bossSprite.y >= 44544) {
                              this.bossSprite.baseY = this.bossSprite.y;
                              nextState = 65;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                           }
                           break;
                        }
                        case 65:
                           this.bossSprite.y = this.bossSprite.baseY + bossTime * 174 / 4;
                           this.bossSprite.frame = 6;
                           if (this.bossSprite.y >= 44544) {
                              this.bossSprite.frame = 0;
                              nextState = 2;
                              this.bossSprite.baseY = 44544;
                              this.bossSprite.y = 44544;
                              this.shakeOffsets = this.landingShake;
                              GameScreen.playSongByte((byte) 13);
                              GameScreen.vibrateFor(250);
                              this.shakeStartTime = time;
                           }
                           break;
                        case 71: {
                           int tick = bossElapsed * 60 / 1000;
                           if (tick < this.bossBounceX.length) {
                              this.bossSprite.x = this.bossSprite.baseX - this.bossBounceX[tick];
                              this.bossSprite.y = this.bossSprite.baseY - this.bossBounceLift[tick];
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - this.bossBounceX[this.bossBounceX.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY - this.bossBounceLift[this.bossBounceX.length - 1];
                              int extraTicks = tick - this.bossBounceX.length;
                              this.bossSprite.y += extraTicks * 2400 / 4;
                           }

                           if (this.bossSprite.y >= this.bossSprite.baseY) {
                              this.bossSprite.frame = 0;
                              nextState = 2;
                              this.bossSprite.baseX -= this.bossBounceX[this.bossBounceX.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY;
                           }
                           break;
                        }
                        case 72: {
                           int tick = bossElapsed * 60 / 1000;
                           if (tick < this.bossBounceX.length) {
                              this.bossSprite.x = this.bossSprite.baseX + this.bossBounceX[tick];
                              this.bossSprite.y = this.bossSprite.baseY - this.bossBounceLift[tick];
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX + this.bossBounceX[this.bossBounceX.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY - this.bossBounceLift[this.bossBounceX.length - 1];
                              int extraTicks = tick - this.bossBounceX.length;
                              this.bossSprite.y += extraTicks * 2400 / 4;
                           }

                           if (this.bossSprite.y >= this.bossSprite.baseY) {
                              this.bossSprite.frame = 0;
                              nextState = 2;
                              this.bossSprite.baseX += this.bossBounceX[this.bossBounceX.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY;
                           }
                           break;
                        }
                        case 81: {
                           // Divides by 16000, giving one tick every 266.7 ms. Tick 28 (about 7.5
                           // s) ends the state, and from tick 2 the facing flips on every tick.
                           int tick = bossElapsed * 60 / 16000;
                           if (tick >= 28) {
                              nextState = 82;
                           }

                           if (tick >= 2) {
                              this.bossSprite.facingLeft = (1 & tick) == 1;
                           }

                           this.bossSprite.frame = 10;
                           break;
                        }
                        case 82: {
                           int tick = bossElapsed * 60 / 1000;
                           short lift = 0;
                           // Lift offsets in four windows: ticks 1–11 and 33–43 read `bossLongHopLift`
                           // (11 entries needed), ticks 22–28 and 54–60 read `bossShortHopLift` (7
                           // entries). Outside them the boss sits on `baseY`.
                           if (tick >= 1 && tick <= 11) {
                              lift = this.bossLongHopLift[tick - 1];
                           }

                           if (tick >= 22 && tick <= 28) {
                              lift = this.bossShortHopLift[tick - 22];
                           }

                           if (tick >= 33 && tick <= 43) {
                              lift = this.bossLongHopLift[tick - 33];
                           }

                           if (tick >= 54 && tick <= 60) {
                              lift = this.bossShortHopLift[tick - 54];
                           }

                           this.bossSprite.y = this.bossSprite.baseY - lift;
                           this.bossSprite.frame = 18;
                           // Ends after 70 ticks, about 1167 ms, turning around.
                           if (tick >= 70) {
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              nextState = 2;
                           }
                           break;
                        }
                        case 91: {
                           // Slides against its facing at 48 units per ms: 100 ms gives 4800,
                           // about 18.75 px.
                           int offset = (bossElapsed << 5) * 6 / 4;
                           if (!this.bossSprite.facingLeft) {
                              offset = -offset;
                           }

                           this.bossSprite.x = this.bossSprite.baseX + offset;
                           int column = this.bossSprite.x >> 8;
                           // The first 100 ms are exempt, so a start already near the edge does
                           // not bounce at once. The bounce zone is twice `hitWidth` from either
                           // side of a 240-px field.
                           if (bossElapsed > 100 && (column > 240 - (this.bossSprite.panelRows << 1) || column < this.bossSprite.panelRows << 1)) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              // The first bounce also lifts the boss 24 px; the second (state 92)
                              // keeps its height.
                              this.bossSprite.baseY = this.bossSprite.y = this.bossSprite.y - 6144;
                              if (!this.bossSprite.facingLeft) {
                                 this.shakeOffsets = this.bounceShakeA;
                              } else {
                                 this.shakeOffsets = this.bounceShakeB;
                              }

                              this.shakeStartTime = time;
                              nextState = 92;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              GameScreen.vibrateFor(250);
                           }
                           break;
                        }
                        case 92: {
                           int offset = (bossElapsed << 5) * 6 / 4;
                           if (!this.bossSprite.facingLeft) {
                              offset = -offset;
                           }

                           this.bossSprite.x = this.bossSprite.baseX + offset;
                           int column = this.bossSprite.x >> 8;
                           if (bossElapsed > 100 && (column > 240 - (this.bossSprite.panelRows << 1) || column < this.bossSprite.panelRows << 1)) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.bossSprite.facingLeft) {
                                 this.shakeOffsets = this.bounceShakeA;
                              } else {
                                 this.shakeOffsets = this.bounceShakeB;
                              }

                              this.shakeStartTime = time;
                              nextState = 93;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              GameScreen.vibrateFor(250);
                           }
                           break;
                        }
                        case 93: {
                           // Drop at 36 units per ms (100 ms gives 3600, about 14 px). x drifts by
                           // half of that toward the middle: leftward when right of 120 px.
                           int drop = (bossElapsed * 6 << 2) * 6 / 4;
                           this.bossSprite.y = this.bossSprite.baseY + drop;
                           // The drift sign is chosen from the current x: right of 120 px it is
                           // negated toward the left.
                           if (this.bossSprite.x > 30720) {
                              drop = -drop;
                           }

                           this.bossSprite.x = this.bossSprite.baseX + (drop >> 1);
                           // Runs once per fall: `fallOffTime` must still be -1 and `bossFallScored`
                           // clear, and `bossFallScored` is set here.
                           if (this.bossSprite.y > this.screenHeight << 8 && this.fallOffTime == -1 && !this.bossFallScored) {
                              this.fallOffTime = time;
                              this.fallOffX = this.bossSprite.x;
                              this.addPoints(3000, 1, time, this.bossSprite.x, this.bossSprite.y - 12288, (byte) 15);
                              GameScreen.vibrateFor(250);
                              this.bossFallScored = true;
                           }

                           // The state ends when the hit box top leaves the bottom of the screen,
                           // which can be after the award above.
                           if (this.bossSprite.y + (this.bossSprite.mode << 8) > this.screenHeight << 8) {
                              nextState = 94;
                           }

                           // 64-ms steps through frames 15,14,14,15, flipping the facing every two
                           // steps.
                           switch (bossElapsed >> 6 & 3) {
                              case 0:
                                 this.bossSprite.frame = 15;
                                 this.bossSprite.facingLeft = true;
                                 break;
                              case 1:
                                 this.bossSprite.frame = 14;
                                 this.bossSprite.facingLeft = true;
                                 break;
                              case 2:
                                 this.bossSprite.frame = 14;
                                 this.bossSprite.facingLeft = false;
                                 break;
                              case 3:
                                 this.bossSprite.frame = 15;
                                 this.bossSprite.facingLeft = false;
                                 break;
                              default:
                                 break;
                           }
                           break;
                        }
                        case 94:
                           // After 3 s, unless `poweredUp` holds, the boss restarts at x 220 px and 54
                           // px below row 282, then rises back by the table in state 95.
                           if (bossElapsed > 3000 && !this.poweredUp) {
                              this.bossSprite.x = 56320;
                              this.bossSprite.baseX = 56320;
                              this.bossSprite.y = 72192;
                              this.bossSprite.baseY = 72192;
                              this.bossSprite.y += 13824;
                              nextState = 95;
                           }
                           break;
                        case 95: {
                           // One tick per 133 ms (60/8000). Sixteen ticks index `bossRiseY`,
                           // `bossRiseFrames` and `trackEnabled`, each of which needs 16 entries.
                           int tick = bossElapsed * 60 / 8000;
                           if (tick < 16) {
                              this.bossSprite.y = this.bossSprite.baseY + this.bossRiseY[tick];
                              this.bossSprite.frame = this.bossRiseFrames[tick];
                              this.bossSprite.facingLeft = GameScreen.bossFacingLeft[tick];
                           } else {
                              nextState = 2;
                              this.bossSprite.y = this.bossSprite.baseY;
                              this.bossSprite.facingLeft = true;
                              this.bossWalkTime = 750 + this.nextPositiveInt() % 1250;
                           }
                           break;
                        }
                        default:
                           break;
                     }

                     // Unlike the player, the boss does not wrap at the sides: it turns and is
                     // clamped to 5 px or 235 px.
                     if (this.bossSprite.facingLeft && (this.bossSprite.x >> 8 == 0 || this.bossSprite.x >> 8 > 240)) {
                        this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                        this.bossSprite.x = 1280;
                     }

                     // Facing right past 240 px turns the boss back and clamps it to 235 px.
                     if (!this.bossSprite.facingLeft && this.bossSprite.x >> 8 > 240) {
                        this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                        this.bossSprite.x = 60160;
                     }

                     // All state changes go through `nextState` and are applied only here,
                     // together with a clock restart. A state that also sets `startTime` itself is
                     // still restarted here when the state number changes.
                     if (this.bossSprite.state != nextState) {
                        this.bossSprite.state = nextState;
                        this.bossSprite.startTime = time;
                        this.bossSprite.counter = 0;
                     }
                     break;
                  }
               }

               this.bossLastUpdate = time;
               if (this.lastUpdateFrame == -1) {
                  this.lastUpdateFrame = time;
               }

               if (this.throwTable != null) {
                  if (this.poweredUp) {
                     // While `poweredUp` or `playerFrozen` holds, the chaser's clock is re-derived from its
                     // stored elapsed time, so it stays frozen and resumes seamlessly.
                     this.throwerSprite.startTime = time - this.throwerSprite.counter;
                  } else if (this.playerFrozen) {
                     this.throwerSprite.startTime = time - this.throwerSprite.counter;
                  } else {
                     if (this.throwerSprite.startTime == -1) {
                        this.throwerSprite.startTime = time;
                     }

                     int chaserTime = time - this.throwerSprite.startTime;
                     this.throwerSprite.counter = chaserTime;
                     int nextState = this.throwerSprite.state;
                     switch (this.throwerSprite.state) {
                        case 1:
                           this.throwerSprite.frame = 3;
                           if (chaserTime > 300) {
                              nextState = 2;
                           }
                           break;
                        case 2:
                           this.throwerSprite.frame = 3;
                           if (chaserTime > 300) {
                              int targetX;
                              // Rows of `throwTable` as used here: [0] target column, [1] flag
                              // bits, [2] detour column, [3] kind and [4] variant of the sprite to
                              // spawn. Bit 4 sends the chaser to the detour column first (state
                              // 9).
                              if ((this.throwTable[this.throwIndex][1] & 4) != 0) {
                                 nextState = 9;
                                 targetX = this.columnPosition(this.throwTable[this.throwIndex][2], this.throwTable[this.throwIndex][1]) << 8;
                              } else {
                                 nextState = 3;
                                 targetX = this.columnPosition(this.throwTable[this.throwIndex][0], this.throwTable[this.throwIndex][1]) << 8;
                              }

                              if (this.throwerSprite.x < targetX) {
                                 this.throwerSprite.facingLeft = false;
                              }

                              if (this.throwerSprite.x > targetX) {
                                 this.throwerSprite.facingLeft = true;
                              }

                              this.throwerSprite.baseX = this.throwerSprite.x;
                           }
                           break;
                        case 3: {
                           int targetX = this.columnPosition(this.throwTable[this.throwIndex][0], this.throwTable[this.throwIndex][1]) << 8;
                           if (this.throwerSprite.facingLeft) {
                              // Walk speed: 100 ms gives (400×240)/176 = 545 units, about 2.1 px.
                              this.throwerSprite.x = this.throwerSprite.baseX - (chaserTime << 2) * 240 / 176;
                              if (this.throwerSprite.x <= targetX) {
                                 nextState = 4;
                                 this.throwerSprite.x = targetX;
                                 this.throwerSprite.baseX = targetX;
                              }

                              if (GameScreen.isSlotLoaded(9)) {
                                 // The frame steps every 4 px travelled: 4 frames when slot 9 is
                                 // loaded, otherwise 5.
                                 this.throwerSprite.frame = this.throwerSprite.baseX - this.throwerSprite.x >> 10 & 3;
                                 break;
                              }

                              this.throwerSprite.frame = (this.throwerSprite.baseX - this.throwerSprite.x >> 10) % 5;
                              break;
                           }

                           this.throwerSprite.x = this.throwerSprite.baseX + (chaserTime << 2) * 240 / 176;
                           if (this.throwerSprite.x >= targetX) {
                              nextState = 4;
                              this.throwerSprite.x = targetX;
                              this.throwerSprite.baseX = targetX;
                           }

                           if (GameScreen.isSlotLoaded(9)) {
                              this.throwerSprite.frame = this.throwerSprite.x - this.throwerSprite.baseX >> 10 & 3;
                              break;
                           }

                           this.throwerSprite.frame = (this.throwerSprite.x - this.throwerSprite.baseX >> 10) % 5;
                           break;
                        }
                        case 4:
                           this.animateThrower(chaserTime);
                           if (chaserTime > 100) {
                              if (this.throwerSprite.facingLeft) {
                                 if ((this.throwTable[this.throwIndex][1] & 1) != 0) {
                                    this.throwerSprite.facingLeft = false;
                                    nextState = 5;
                                    break;
                                 }

                                 nextState = 6;
                                 break;
                              }

                              if ((this.throwTable[this.throwIndex][1] & 1) != 0) {
                                 nextState = 6;
                                 break;
                              }

                              this.throwerSprite.facingLeft = true;
                              nextState = 5;
                           }
                           break;
                        case 5:
                           this.animateThrower(chaserTime);
                           if (chaserTime > 300) {
                              nextState = 6;
                           }
                           break;
                        case 6:
                           this.animateThrower(chaserTime);
                           // Spawning stops at the last row, keeping `throwIndex` within
                           // `throwTable` after the increment in state 7.
                           if (this.throwIndex < this.throwTable.length - 1) {
                              boolean ready = true;
                              int busy = -1;
                              if (this.sprites != null) {
                                 for (int index = 0; index < this.spriteCount; index++) {
                                    // Waits while any sprite's low nibble is 1, 2 or 3, or while
                                    // 10 or more enemies are counted. `poweredUp` also holds the
                                    // chaser here.
                                    int kind = this.sprites[index].state & 0xf;
                                    if (kind == 1 || kind == 2 || kind == 3) {
                                       busy = index;
                                       break;
                                    }
                                 }
                              }

                              if (busy >= 0) {
                                 ready = false;
                              }

                              if (this.countItems() >= 10) {
                                 ready = false;
                              }

                              if (this.poweredUp) {
                                 ready = false;
                              }

                              if (ready) {
                                 nextState = 7;
                              }
                           }
                           break;
                        case 7:
                           this.throwerSprite.frame = 4;
                           if (GameScreen.isSlotLoaded(9)) {
                              this.throwerSprite.frame = 5;
                           }

                           // Bit 8 of the flags suppresses the spawn, and the chaser then waits in
                           // state 7. The enemy cap is rechecked because it may have changed
                           // during the wait.
                           if (chaserTime > 300 && (this.throwTable[this.throwIndex][1] & 8) == 0 && this.countItems() < 10) {
                              int spawnX;
                              if (this.throwerSprite.facingLeft) {
                                 spawnX = this.throwerSprite.x - (this.gridHalf << 8);
                              } else {
                                 spawnX = this.throwerSprite.x + (this.gridHalf << 8);
                              }

                              // Parsed as `(1 + kind) << 4`: the high nibble holds kind+1, so it
                              // is never 0, and the low nibble starts at phase 0. Kind 2 gives
                              // state 48.
                              this.addSprite(time, spawnX, this.throwRow << 8, this.throwTable[this.throwIndex][4], 0,
                                    1 + this.throwTable[this.throwIndex][3] << 4);
                              nextState = 8;
                              this.throwerSprite.frame = 5;
                              // The row is consumed only after a successful spawn.
                              this.throwIndex++;
                           }
                           break;
                        case 8:
                           this.throwerSprite.frame = 5;
                           if (chaserTime > 500) {
                              nextState = 2;
                           }
                           break;
                        case 9: {
                           this.throwerSprite.frame = 3;
                           int targetX = this.columnPosition(this.throwTable[this.throwIndex][2], this.throwTable[this.throwIndex][1]) << 8;
                           if (this.throwerSprite.facingLeft) {
                              // Detour speed: 5 units per ms, so 100 ms gives about 2 px. The
                              // frame changes every pixel.
                              this.throwerSprite.x = this.throwerSprite.baseX - chaserTime * 5;
                              if (this.throwerSprite.x <= targetX) {
                                 nextState = 10;
                                 this.throwerSprite.x = targetX;
                                 this.throwerSprite.baseX = targetX;
                              }

                              this.throwerSprite.frame = 3 & this.throwerSprite.baseX - this.throwerSprite.x >> 8;
                              break;
                           }

                           this.throwerSprite.x = this.throwerSprite.baseX + chaserTime * 5;
                           if (this.throwerSprite.x >= targetX) {
                              nextState = 10;
                              this.throwerSprite.x = targetX;
                              this.throwerSprite.baseX = targetX;
                           }

                           this.throwerSprite.frame = 3 & this.throwerSprite.x - this.throwerSprite.baseX >> 8;
                           break;
                        }
                        case 10:
                           this.throwerSprite.frame = 3;
                           if (chaserTime > 300) {
                              nextState = 11;
                              this.throwerSprite.facingLeft = !this.throwerSprite.facingLeft;
                           }
                           break;
                        case 11:
                           this.throwerSprite.frame = 3;
                           if (chaserTime > 300) {
                              int targetX = this.columnPosition(this.throwTable[this.throwIndex][0], this.throwTable[this.throwIndex][1]) << 8;
                              if (this.throwerSprite.x < targetX) {
                                 this.throwerSprite.facingLeft = false;
                              }

                              if (this.throwerSprite.x > targetX) {
                                 this.throwerSprite.facingLeft = true;
                              }

                              nextState = 3;
                           }
                           break;
                        default:
                           break;
                     }

                     if (this.throwerSprite.state != nextState) {
                        this.throwerSprite.state = nextState;
                        this.throwerSprite.startTime = time;
                        this.throwerSprite.counter = 0;
                     }

                     this.lastUpdateFrame = time;
                  }
               }
            }

            // Items, enemies and effects
            if (this.spritePassTime < 0) {
               this.spritePassTime = time;
            }

            if (this.sprites != null) {
               for (int index = 0; index < this.spriteCount; index++) {
                  boolean remove = false;
                  int spriteTime = time - this.sprites[index].startTime;
                  // States of 16 and up are packed: the low nibble is the phase (0 path, 1 wait, 2
                  // drift, 3 final) and the high nibble the kind. Lower values are plain states
                  // handled further down.
                  if (this.sprites[index].state >= 16) {
                     switch (this.sprites[index].state & 0xf) {
                        case 0:
                        case 1:
                        case 2: {
                           Sprite item = this.sprites[index];
                           int savedX = item.x;
                           // Path sprites can sit whole screen widths to the right (see the
                           // `screenWidth << 9` shift below). x is folded into the screen for the
                           // touch test and restored on both branches.
                           while (item.x >= this.screenWidth << 8) {
                              item.x -= this.screenWidth << 8;
                           }

                           boolean collected;
                           // Each collection counts toward `itemsCaught`. Reaching `itemsToCatch`
                           // ends the round with code 7.
                           if (item.overlapsFlipped(this.playerSprite)) {
                              this.itemsCaught++;
                              int points = 50;
                              // Points depend on height: above row 147, 250+200+50 = 500; rows
                              // 147–200, 300; rows 201–254, 100; otherwise 50. `poweredUp` doubles
                              // them.
                              if (this.playerSprite.y < 37632) {
                                 points = 250;
                              }

                              if (this.playerSprite.y < 51456) {
                                 points += 200;
                              }

                              if (this.playerSprite.y < 65280) {
                                 points += 50;
                              }

                              if (this.poweredUp) {
                                 points += points;
                              }

                              this.roundCounters.recordEvent(8);
                              this.addPoints(points, 0, time, item.x, item.y - 3072, (byte) 15);
                              item.x = savedX;
                              collected = true;
                           } else {
                              item.x = savedX;
                              collected = false;
                           }

                           remove = collected;
                           break;
                        }
                        default:
                           break;
                     }

                     // While `poweredUp` or `playerFrozen` holds, packed sprites do not advance. Their clocks
                     // are shifted instead, below.
                     if (!this.poweredUp && !this.playerFrozen) {
                        pattern:
                        switch (this.sprites[index].state & 0xf) {
                           case 0:
                              if (!remove) {
                                 int[][] motion = GameScreen.getPath(this.sprites[index].codeEnd);
                                 short[][] path;
                                 switch (this.sprites[index].codeEnd) {
                                    case 5:
                                       path = this.itemPath5;
                                       break;
                                    case 6:
                                       path = this.itemPath6;
                                       break;
                                    case 7:
                                       path = this.itemPath7;
                                       break;
                                    case 8:
                                       path = this.itemPath8;
                                       break;
                                    case 9:
                                       path = this.itemPath9;
                                       break;
                                    case 10:
                                       path = this.itemPath10;
                                       break;
                                    case 11:
                                       path = this.itemPath11;
                                       break;
                                    case 12:
                                       path = this.itemPath12;
                                       break;
                                    case 13:
                                       path = this.itemPath13;
                                       break;
                                    case 14:
                                       path = this.itemPath14;
                                       break;
                                    case 15:
                                       path = this.itemPath15;
                                       break;
                                    case 16:
                                       path = this.itemPath16;
                                       break;
                                    case 17:
                                       path = this.itemPath17;
                                       break;
                                    case 18:
                                       path = this.itemPath18;
                                       break;
                                    case 19:
                                       path = this.itemPath19;
                                       break;
                                    case 20:
                                       path = this.itemPath20;
                                       break;
                                    default:
                                       path = null;
                                       break;
                                 }

                                 if (motion != null) {
                                    int step = 0;
                                    // Walks the step durations in column 0 to find the current
                                    // step and the ms into it. Durations 200, 300 with 350 ms
                                    // elapsed give step 1 and 150 ms remaining.
                                    int remaining;
                                    for (remaining = spriteTime; step < motion.length && remaining >= motion[step][0]; remaining -= motion[step][0], step++) {
                                    }

                                    // Reaching the `landingRow` row ends the path at once, without
                                    // snapping to the final offset.
                                    if (this.sprites[index].y >= this.landingRow << 8) {
                                       step = motion.length;
                                    } else if (step >= motion.length) {
                                       this.sprites[index].x = this.sprites[index].baseX + motion[motion.length - 1][1] * this.scaleX;
                                       this.sprites[index].y = this.sprites[index].baseY + motion[motion.length - 1][2] * this.scaleY;
                                       if (motion[motion.length - 1][7] < 0) {
                                          this.sprites[index].x += this.screenWidth << 9;
                                       }
                                    }

                                    if (step >= motion.length) {
                                       // Any time left past the last step carries into the next
                                       // phase, so none is lost.
                                       this.sprites[index].startTime = time - remaining;
                                       this.sprites[index].baseX = this.sprites[index].x;
                                       this.sprites[index].baseY = this.sprites[index].y;
                                       this.sprites[index].frame = motion[motion.length - 1][motion[motion.length - 1].length - 1];
                                       if (this.sprites[index].frame < 0) {
                                          this.sprites[index].frame = -this.sprites[index].frame;
                                       }

                                       // Moves the low nibble from phase 0 to phase 1.
                                       this.sprites[index].state++;
                                       GameScreen.playSongByte((byte) 23);
                                       break;
                                    }

                                    // Step progress as a 16-bit fraction: 150 of 600 ms gives
                                    // 16384, a quarter of 65536.
                                    long progress = (remaining << 16) / motion[step][0];
                                    this.interpolateIntPoint(motion, step, progress, this.sprites[index].baseX, this.sprites[index].baseY);
                                    this.sprites[index].x = this.outX;
                                    this.sprites[index].y = this.outY;
                                    switch (this.sprites[index].state & 0xf0) {
                                       case 16:
                                       case 32:
                                          this.sprites[index].frame = GameScreen.lookupCurve(motion, step, progress);
                                          if (this.sprites[index].frame < 0) {
                                             this.sprites[index].frame = -this.sprites[index].frame;
                                          }
                                          break pattern;
                                       case 48:
                                       case 64:
                                       case 80:
                                       case 96:
                                          if (step < 2) {
                                             this.sprites[index].frame = -15;
                                             this.sprites[index].y += 2560;
                                             break pattern;
                                          }

                                          // Frame base for kinds 3–6: `(state & 0xf0) >> 3` + 4,
                                          // so state 48 gives 10 and 96 gives 16. Phases 1 and 2
                                          // add 1 on alternating 256-ms halves.
                                          this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                          break pattern;
                                       case 112:
                                          this.sprites[index].frame = GameScreen.lookupCurve(motion, step, progress);
                                          break pattern;
                                       default:
                                          break pattern;
                                    }
                                 }

                                 int step = 0;
                                 int remaining;
                                 for (remaining = spriteTime; step < path.length && remaining >= path[step][0]; remaining -= path[step][0], step++) {
                                 }

                                 if (this.sprites[index].y >= this.landingRow << 8) {
                                    step = path.length;
                                 } else if (step >= path.length) {
                                    this.sprites[index].x = this.sprites[index].baseX + path[path.length - 1][1] * this.scaleX;
                                    this.sprites[index].y = this.sprites[index].baseY + path[path.length - 1][2] * this.scaleY;
                                    if (path[path.length - 1][7] < 0) {
                                       this.sprites[index].x += this.screenWidth << 9;
                                    }
                                 }

                                 if (step >= path.length) {
                                    this.sprites[index].startTime = time - remaining;
                                    this.sprites[index].baseX = this.sprites[index].x;
                                    this.sprites[index].baseY = this.sprites[index].y;
                                    this.sprites[index].frame = path[path.length - 1][path[path.length - 1].length - 1];
                                    if (this.sprites[index].frame < 0) {
                                       this.sprites[index].frame = -this.sprites[index].frame;
                                    }

                                    this.sprites[index].state++;
                                    GameScreen.playSongByte((byte) 23);
                                    break;
                                 }

                                 long progress = (remaining << 16) / path[step][0];
                                 this.interpolateShortPoint(path, step, progress, this.sprites[index].baseX, this.sprites[index].baseY);
                                 this.sprites[index].x = this.outX;
                                 this.sprites[index].y = this.outY;
                                 switch (this.sprites[index].state & 0xf0) {
                                    case 16:
                                    case 32:
                                       this.sprites[index].frame = GameScreen.lookupShortCurve(path, step, progress);
                                       if (this.sprites[index].frame < 0) {
                                          this.sprites[index].frame = -this.sprites[index].frame;
                                       }
                                       break;
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                       if (step < 2) {
                                          this.sprites[index].frame = -15;
                                          this.sprites[index].y += 2560;
                                          break;
                                       }

                                       this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                       break;
                                    case 112:
                                       this.sprites[index].frame = GameScreen.lookupShortCurve(path, step, progress);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 1:
                              if (!remove) {
                                 // After 3 s the sprite moves to phase 2, unless bit 0x20 of the
                                 // engine flags holds it in place.
                                 if (spriteTime > 3000 && (this.engine.cheatFlags & 0x20) == 0) {
                                    this.sprites[index].startTime = time;
                                    this.sprites[index].state++;
                                    GameScreen.playSongByte((byte) 23);
                                    break;
                                 }

                                 switch (this.sprites[index].state & 0xf0) {
                                    case 16:
                                       // Alternates every 256 ms on bit 8 of the elapsed time.
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame = 7;
                                          break;
                                       }

                                       this.sprites[index].frame = 0;
                                       break;
                                    case 32:
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                    case 112:
                                       this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame++;
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 2:
                              if (!remove) {
                                 if (this.sprites[index].y >= this.sinkRow << 8) {
                                    this.sprites[index].startTime = time;
                                    this.sprites[index].state++;
                                    break;
                                 }

                                 // Drops at `sinkRate`/256 units per ms until the `sinkRow`
                                 // row, then moves to phase 3.
                                 this.sprites[index].y = this.sprites[index].baseY + (spriteTime * this.sinkRate >> 8);
                                 switch (this.sprites[index].state & 0xf0) {
                                    case 16:
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame = 7;
                                          break;
                                       }

                                       this.sprites[index].frame = 0;
                                       break;
                                    case 32:
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                    case 112:
                                       this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame++;
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 3:
                              if (spriteTime > 5000) {
                                 remove = true;
                                 break;
                              }

                              this.updateSpriteFrame(index, spriteTime);
                              break;
                           default:
                              break;
                        }
                     } else {
                        // Frozen sprites have their start moved forward by the time since the last
                        // sprite pass, so their elapsed time does not grow.
                        this.sprites[index].startTime += time - this.spritePassTime;
                     }
                  } else {
                     update:
                     switch (this.sprites[index].state) {
                        case 4:
                        case 5: {
                           // Horizontal speed of 24 units per ms (100 ms gives 2400, about 9.4
                           // px). State 4 moves left and state 5 right.
                           int offset = (spriteTime << 4) * 6 / 4;
                           if (this.sprites[index].state == 4) {
                              offset = -offset;
                           }

                           int oldX = this.sprites[index].x;
                           int newX = this.sprites[index].baseX + offset;
                           boolean struck = this.playerSprite.strikes(this.sprites[index]) && this.playerSprite.frame == 12;
                           // A sprite that crosses the player's x between two frames still counts
                           // as struck when the player faces it on frame 12, even if no overlap
                           // was sampled.
                           if ((oldX > this.playerSprite.x && newX < this.playerSprite.x || oldX < this.playerSprite.x && newX > this.playerSprite.x)
                                 && this.playerSprite.frame == 12) {
                              if (this.playerSprite.facingLeft && this.sprites[index].state == 5 && this.playerSprite.strikes(this.sprites[index])) {
                                 struck = true;
                              }

                              if (!this.playerSprite.facingLeft && this.sprites[index].state == 4 && this.playerSprite.strikes(this.sprites[index])) {
                                 struck = true;
                              }
                           }

                           if (struck) {
                              this.sprites[index].startTime = time;
                              this.sprites[index].state = 6;
                              this.roundCounters.recordEvent(10);
                              this.addPoints(100, 0, time, this.sprites[index].x, this.sprites[index].y - 6144, (byte) 11);
                              break;
                           }

                           this.sprites[index].x = this.sprites[index].baseX + offset;
                           if (this.sprites[index].x < 0) {
                              remove = true;
                           }

                           if (this.sprites[index].x > this.screenWidth << 8) {
                              remove = true;
                           }

                           int age = time - this.sprites[index].startTime;
                           this.sprites[index].frame = 5 + (3 & age >> 8);
                           break;
                        }
                        case 6:
                           if (spriteTime > 1000) {
                              remove = true;
                           }
                           break;
                        case 9:
                           if (spriteTime > 2000) {
                              remove = true;
                           }
                           break;
                        case 10:
                           this.sprites[index].facingLeft = (spriteTime & 0x80) != 0;
                           if (spriteTime > 4000) {
                              remove = true;
                           }
                           break;
                        case 11:
                           if (spriteTime < 383) {
                              this.sprites[index].frame = 0;
                              if ((spriteTime & 0x100) != 0) {
                                 this.sprites[index].facingLeft = false;
                                 break;
                              }

                              this.sprites[index].facingLeft = true;
                              break;
                           }

                           if (spriteTime < 750) {
                              this.sprites[index].frame = 1;
                           } else if (spriteTime < 1000) {
                              this.sprites[index].frame = 2;
                           } else {
                              this.sprites[index].startTime = time;
                              this.sprites[index].state = 12;
                              this.addEffect(time, this.sprites[index].x, this.sprites[index].y, this.sprites[index].x > this.screenWidth << 7);
                           }

                           if (this.sprites[index].x < this.screenWidth << 7) {
                              this.sprites[index].facingLeft = false;
                              break;
                           }

                           this.sprites[index].facingLeft = true;
                           break;
                        case 12:
                           if (spriteTime > 300) {
                              this.sprites[index].frame = 0;
                              if ((spriteTime & 0x100) != 0) {
                                 this.sprites[index].facingLeft = false;
                              } else {
                                 this.sprites[index].facingLeft = true;
                              }
                           }

                           if (spriteTime > 1300) {
                              remove = true;
                           }
                           break;
                        case 13: {
                           // Frame 3 only ever comes from the strike below, because the cycle
                           // further down maps 3 to 1. A struck sprite lingers 1.3 s and then
                           // delays the next one by 3 s.
                           if (this.sprites[index].frame == 3) {
                              if (spriteTime > 1300) {
                                 this.nextFlyerTime = time + 3000;
                                 remove = true;
                              }
                              break;
                           }

                           // Under `poweredUp`, plain contact also counts as a strike.
                           if (this.playerSprite.strikes(this.sprites[index]) && this.playerSprite.frame == 12
                                 || this.poweredUp && (this.playerSprite.overlaps(this.sprites[index]) || this.playerSprite.strikes(this.sprites[index]))) {
                              this.sprites[index].startTime = time;
                              this.sprites[index].frame = 3;
                              this.addPoints(1000, 0, time, this.sprites[index].x + 1792, this.sprites[index].y - 6144, (byte) 11);
                              this.roundCounters.recordEvent(9);
                              break;
                           }

                           // Jumps to the next sprite after shifting the clock. This is safe only
                           // because nothing was removed in this pass for this sprite.
                           if (this.playerFrozen) {
                              this.sprites[index].startTime += time - this.spritePassTime;
                              continue;
                           }

                           short[][] path;
                           switch (this.sprites[index].codeEnd) {
                              case 1:
                                 path = this.state13Path1;
                                 break;
                              default:
                                 path = this.state13Path0;
                                 break;
                           }

                           int step = 0;
                           // Same step walk as the packed paths. Running off the end of the path
                           // removes the sprite.
                           int remaining;
                           for (remaining = spriteTime; step < path.length && remaining >= path[step][0]; remaining -= path[step][0], step++) {
                           }

                           // Ending the path also delays the next state-13 spawn by 3 s, the same
                           // as a strike.
                           if (step >= path.length) {
                              remove = true;
                              this.nextFlyerTime = time + 3000;
                           } else {
                              this.interpolateShortPoint(path, step, (remaining << 16) / path[step][0], this.sprites[index].baseX,
                                    this.sprites[index].baseY);
                              this.sprites[index].x = this.outX;
                              this.sprites[index].y = this.outY;
                           }

                           // Frame cycles 0,1,2,1 every 256 ms, keeping 3 reserved for the struck
                           // look.
                           this.sprites[index].frame = 3 & spriteTime >> 8;
                           if (this.sprites[index].frame == 3) {
                              this.sprites[index].frame = 1;
                           }
                           break;
                        }
                        case 14:
                           this.sprites[index].frame = spriteTime >> 7;
                           if (spriteTime > 300 && this.sprites[index].codeEnd == 0) {
                              GameScreen.playSongByte((byte) 21);
                              this.sprites[index].codeEnd = 1;
                           }

                           if (this.playerSprite.overlaps(this.sprites[index])) {
                              int points = 50;
                              if (this.playerSprite.y < 37632) {
                                 points = 250;
                              }

                              if (this.playerSprite.y < 51456) {
                                 points += 200;
                              }

                              if (this.playerSprite.y < 65280) {
                                 points += 50;
                              }

                              if (this.poweredUp) {
                                 points += points;
                              }

                              this.setPoweredUp(true);
                              this.strikeTimer = -1;
                              this.powerUpTime = time - 5000;
                              this.itemsCaught++;
                              // Collecting the last one records the end time and a time bonus on
                              // top of the points.
                              if (this.itemsCaught >= this.itemsToCatch) {
                                 this.roundEndTime = time;
                                 // The remaining time is rounded down to whole seconds: at 61234
                                 // ms the bonus is 1000×28 = 28000.
                                 this.timeBonus = 1000 * ((90000 - time) / 1000);
                                 this.awardPoints(points + this.timeBonus, points, 0, time, this.playerSprite.x, this.playerSprite.y - 3072, (byte) 15);
                              } else {
                                 this.addPoints(points, 0, time, this.playerSprite.x, this.playerSprite.y - 3072, (byte) 15);
                              }

                              this.roundCounters.recordEvent(13);
                              remove = true;
                           }
                           break;
                        case 15: {
                           if (this.flyer15MoveTime < 0) {
                              this.flyer15MoveTime = time;
                           }

                           // `flyer15MoveTime` serves as the previous-update time for this motion, and
                           // -1 restarts it. The delta is clamped to 0–300 ms so a stall cannot
                           // jump the sprite.
                           int frameDelta = time - this.flyer15MoveTime;
                           if (frameDelta < 0) {
                              frameDelta = 0;
                           }

                           if (frameDelta > 300) {
                              frameDelta = 300;
                           }

                           // Movement is x 4 units for each unit of y, for example 33 ms giving
                           // 264 down and 1056 across.
                           int step = frameDelta << 3;
                           this.flyer15MoveTime = time;
                           switch (this.sprites[index].codeEnd) {
                              case 0:
                                 this.sprites[index].facingLeft = false;
                                 if (this.sprites[index].x < this.sprites[index].baseX) {
                                    this.sprites[index].x += step << 2;
                                    this.sprites[index].y += step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 this.sprites[index].startTime = time;
                                 this.sprites[index].x = this.sprites[index].baseX;
                                 this.sprites[index].y = this.sprites[index].baseY;
                                 this.sprites[index].codeEnd = 2;
                                 break update;
                              case 1:
                                 this.sprites[index].facingLeft = true;
                                 if (this.sprites[index].x > this.sprites[index].baseX) {
                                    this.sprites[index].x -= step << 2;
                                    this.sprites[index].y += step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 this.sprites[index].startTime = time;
                                 this.sprites[index].x = this.sprites[index].baseX;
                                 this.sprites[index].y = this.sprites[index].baseY;
                                 this.sprites[index].codeEnd = 2;
                                 break update;
                              case 2:
                                 // After 10 s the sprite leaves toward the side away from the
                                 // player: variant 4 goes left when the player is right of centre.
                                 if (spriteTime > 10000) {
                                    this.sprites[index].startTime = time;
                                    if (this.playerSprite.x > this.screenWidth << 7) {
                                       this.sprites[index].codeEnd = 4;
                                    } else {
                                       this.sprites[index].codeEnd = 3;
                                    }
                                 }

                                 // A strike freezes play (`playerFrozen`) and sets `flyer15Struck`, which stops
                                 // further spawns of this kind. The player is placed 23 px (5888)
                                 // beside the sprite.
                                 if (this.playerSprite.strikes(this.sprites[index])) {
                                    this.flyer15Struck = true;
                                    this.roundCounters.recordEvent(16);
                                    this.addPoints(50, 0, time, this.sprites[index].x, this.sprites[index].y - 6144, (byte) 15);
                                    this.sprites[index].startTime = time;
                                    this.sprites[index].codeEnd = 5;
                                    this.playerFrozen = true;
                                    this.playerSprite.frame = 17;
                                    if (this.playerSprite.facingLeft) {
                                       this.sprites[index].facingLeft = false;
                                       this.playerSprite.x = this.sprites[index].x + 5888;
                                       break update;
                                    }

                                    this.sprites[index].facingLeft = true;
                                    this.playerSprite.x = this.sprites[index].x - 5888;
                                    break update;
                                 }
                                 break;
                              case 3:
                                 this.sprites[index].facingLeft = false;
                                 if (this.sprites[index].x < this.screenWidth << 8) {
                                    this.sprites[index].x += step << 2;
                                    this.sprites[index].y -= step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 remove = true;
                                 break update;
                              case 4:
                                 this.sprites[index].facingLeft = true;
                                 if (this.sprites[index].x > 0) {
                                    this.sprites[index].x -= step << 2;
                                    this.sprites[index].y -= step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 remove = true;
                                 break update;
                              case 5:
                                 // After 2 s the sprite carries toward the placement found by
                                 // `findPlacement`. The per-step rate is the distance divided by
                                 // 64 (`>> 6`), applied to a `step` that is itself scaled back by
                                 // 64.
                                 if (spriteTime > 2000) {
                                    this.sprites[index].startTime = time;
                                    this.findPlacement(419, 0);
                                    this.sprites[index].baseX = this.placementX << 8;
                                    // `placementX`/`placementY` hold the result of the `findPlacement`
                                    // call just above and are read right after it.
                                    this.sprites[index].baseY = this.placementY << 8;
                                    this.flyer15StepX = this.sprites[index].baseX - this.sprites[index].x >> 6;
                                    this.flyer15StepY = this.sprites[index].baseY - this.sprites[index].y >> 6;
                                    this.sprites[index].codeEnd = 6;
                                    this.playerSprite.frame = 0;
                                 }
                                 break update;
                              case 6:
                                 this.sprites[index].facingLeft = false;
                                 if (this.sprites[index].x < this.sprites[index].baseX) {
                                    this.sprites[index].x += step * this.flyer15StepX >> 6;
                                    this.sprites[index].y += step * this.flyer15StepY >> 6;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 this.sprites[index].startTime = time;
                                 this.sprites[index].x = this.sprites[index].baseX;
                                 this.sprites[index].y = this.sprites[index].baseY;
                                 this.sprites[index].codeEnd = 7;
                                 // Ends the freeze. The step clock is also cleared so the player's
                                 // first move does not include the whole frozen time.
                                 this.lastMoveTime = -1;
                                 this.playerFrozen = false;
                                 break update;
                              case 7:
                                 break;
                              default:
                                 break update;
                           }

                           // Idle look: the facing flips every 2048 ms. Within each 16 × 128 ms
                           // cycle, slots 10–15 show frame 2 and the others alternate 0 and 1.
                           this.sprites[index].facingLeft = (spriteTime & 0x800) == 0;
                           int cycle = 0xf & spriteTime >> 7;
                           int idleFrame;
                           if (cycle >= 10) {
                              idleFrame = 2;
                           } else {
                              idleFrame = 1 & cycle;
                           }

                           this.sprites[index].frame = idleFrame;
                           break;
                        }
                        default:
                           break;
                     }
                  }

                  if (remove) {
                     // Removal keeps the list packed by copying later entries down. Decrementing
                     // `index` makes the entry moved into this slot run in the same pass.
                     for (int next = index; next < this.spriteCount - 1; next++) {
                        this.sprites[next].copyFrom(this.sprites[next + 1]);
                     }

                     this.spriteCount--;
                     // `index` can drop to -1 here; the loop's increment brings it back to 0.
                     index--;
                  }
               }

               // Marks the end of this pass; the freeze shifts above measure from it.
               this.spritePassTime = time;
            }

            if (this.throwTable == null) {
               // The `poweredUp` period lasts 10 s from `powerUpTime`.
               if (this.poweredUp && this.powerUpTime < time - 10000) {
                  this.setPoweredUp(false);
               }

               this.powerSpotCount = 0;
               int pending = 0;
               if (this.sprites != null) {
                  for (int index = 0; index < this.spriteCount; index++) {
                     if (this.sprites[index].state == 14) {
                        pending++;
                     }
                  }
               }

               // `active` becomes nonzero when a state-14 sprite exists or any queue slot is still
               // filled. A new batch is drawn only when both are empty.
               int active = pending;
               if (this.spotQueue != null) {
                  for (int index = 0; index < this.spotQueue.length; index++) {
                     if (this.spotQueue[index] >= 0) {
                        active = 1;
                     }
                  }
               }

               // Choose the next batch of distinct, unused placements
               if (active == 0) {
                  // Backdating by 20 s opens the 1.5 s spawn gate below at once.
                  this.lastPickUpSpawn = time - 20000;
                  int placements = this.countPlacements(411);
                  // Batch of 1–4 placements, capped to those still to be collected. `picks`
                  // therefore needs 4 slots.
                  int batch = 1 + (this.nextPositiveInt() & 3);
                  if (batch > this.itemsToCatch - this.itemsCaught) {
                     batch = this.itemsToCatch - this.itemsCaught;
                  }

                  if (this.spotQueue == null) {
                     this.spotQueue = new int[this.itemsToCatch];
                     for (int index = 0; index < this.itemsToCatch; index++) {
                        this.spotQueue[index] = -1;
                     }
                  }

                  if (this.spotQueued == null) {
                     this.spotQueued = new boolean[this.itemsToCatch];
                     for (int index = 0; index < this.itemsToCatch; index++) {
                        this.spotQueued[index] = false;
                     }
                  }

                  int[] picks = new int[4];
                  for (int pick = 0; pick < batch; pick++) {
                     boolean retry = true;
                     // A draw repeats until it is neither already in this batch nor flagged from
                     // the previous batch. That needs enough unflagged placements to exist.
                     while (retry) {
                        retry = false;
                        picks[pick] = (0xfff & this.nextPositiveInt()) % placements;
                        for (int earlier = 0; earlier < pick; earlier++) {
                           if (picks[pick] == picks[earlier]) {
                              retry = true;
                           }
                        }

                        // Skipping flagged placements keeps a new batch from repeating the
                        // previous one.
                        if (this.spotQueued[picks[pick]]) {
                           retry = true;
                        }
                     }

                     for (int slot = 0; slot < this.spotQueue.length; slot++) {
                        if (this.spotQueue[slot] < 0) {
                           this.spotQueue[slot] = picks[pick];
                           break;
                        }
                     }
                  }

                  // After drawing, the flags are rebuilt to mark exactly the queued placements.
                  // The next batch therefore avoids them.
                  for (int index = 0; index < this.itemsToCatch; index++) {
                     this.spotQueued[index] = false;
                  }

                  for (int index = 0; index < this.spotQueue.length; index++) {
                     if (this.spotQueue[index] >= 0) {
                        this.spotQueued[this.spotQueue[index]] = true;
                     }
                  }
               }

               // Queued placements become sprites at most one per 1.5 s, and only while the player
               // is vertically away from them.
               if (this.spotQueue != null && this.lastPickUpSpawn < time - 1500) {
                  for (int index = 0; index < this.spotQueue.length; index++) {
                     if (this.spotQueue[index] >= 0) {
                        this.findPlacement(411, this.spotQueue[index]);
                        int distance = this.playerSprite.y - (this.placementY << 8);
                        if (distance < 0) {
                           distance = -distance;
                        }

                        // `>> 7` gives half-pixels, so the spawn needs more than 54 of them, about
                        // 27.5 px.
                        if (distance >> 7 > 54) {
                           this.addSprite(time, this.placementX << 8, this.placementY << 8, 0, 3, 14);
                           this.spotQueue[index] = -1;
                           // Restarts the 1.5 s gap; the break limits this to one spawn per frame.
                           this.lastPickUpSpawn = time;
                           break;
                        }
                     }
                  }
               }
            } else {
               if (this.phase == 3) {
                  if (this.flyer15SpawnTime < 0) {
                     this.flyer15SpawnTime = time;
                  }

                  // In phase 3, one state-15 sprite is spawned every 20 s while `flyer15Struck` is clear
                  // and the frame is unlocked.
                  if (this.flyer15SpawnTime < time - 20000 && !this.flyer15Struck && this.optionRecord.isStageMode()) {
                     this.flyer15SpawnTime = time;
                     int placements = this.countPlacements(418);
                     this.findPlacement(418, (0xfff & this.nextPositiveInt()) % placements);
                     // Read before `addSprite`; the lines below treat it as the index of the
                     // sprite just added.
                     int slot = this.spriteCount;
                     if (this.playerSprite.x > this.screenWidth << 7) {
                        // The sprite enters from the side away from the player. Its start row is
                        // raised by a quarter of the horizontal distance to match the 4:1 slope it
                        // flies at: 200 px gives 50 px.
                        int distance = this.placementX;
                        this.addSprite(time, 0, this.placementY - (distance >> 2) << 8, 0, 0, 15);
                     } else {
                        int distance = this.screenWidth - this.placementX;
                        this.addSprite(time, this.screenWidth << 8, this.placementY - (distance >> 2) << 8, 1, 0, 15);
                     }

                     this.sprites[slot].baseX = this.placementX << 8;
                     this.sprites[slot].baseY = this.placementY << 8;
                     this.sprites[slot].mode = -24;
                     this.sprites[slot].lineCount = -3;
                     this.sprites[slot].subState = 0;
                     this.sprites[slot].panelRows = 3;
                     this.flyer15MoveTime = -1;
                  }
               }

               // -1 means not yet started. On the first pass the number of placements to cycle is
               // taken, or 0 once `powerSpotUsed` is set.
               if (this.powerUpTime < 0) {
                  this.powerUpTime = time;
                  this.powerSpotCount = this.countPlacements(411);
                  if (this.powerSpotUsed) {
                     this.powerSpotCount = 0;
                  }
               }

               if (this.poweredUp) {
                  if (this.powerUpTime < time - 10000) {
                     this.setPoweredUp(false);
                  }
               } else if (this.powerSpotCount != 0) {
                  // One placement is active at a time and changes every 6 s. `powerSpotIndex` wraps at
                  // `powerSpotCount`.
                  if (this.findPlacement(411, this.powerSpotIndex) >= 0) {
                     // The hit point is 6 px above the placement.
                     this.placementY -= 6;
                     if (this.playerSprite.frame == 12
                           && (this.playerSprite.containsPoint(this.placementX, this.placementY) || this.playerSprite.containsPointScaled(this.placementX, this.placementY))) {
                        if (this.sprites != null) {
                           for (int index = 0; index < this.spriteCount; index++) {
                              boolean clear = false;
                              // Grabbing it clears every sprite in states 4–8 before the player
                              // enters state 76.
                              switch (this.sprites[index].state) {
                                 case 4:
                                 case 5:
                                 case 6:
                                 case 7:
                                 case 8:
                                    clear = true;
                                    break;
                                 default:
                                    break;
                              }

                              if (clear) {
                                 for (int next = index; next < this.spriteCount - 1; next++) {
                                    this.sprites[next].copyFrom(this.sprites[next + 1]);
                                 }

                                 this.spriteCount--;
                                 index--;
                              }
                           }
                        }

                        this.setPoweredUp(true);
                        this.strikeTimer = -1;
                        this.placePlayer(76, this.playerSprite.x, this.playerSprite.y, time);
                        this.powerSpotCount = 0;
                        this.powerUpTime = time;
                        this.roundCounters.recordEvent(13);
                        if (this.optionRecord.isHardMode()) {
                           this.powerSpotUsed = true;
                        }

                        GameScreen.playSongByte((byte) 9);
                        // Snap the player to the nearest floor
                        int row = (this.playerSprite.y >> 8) - 27;
                        if (row < 120) {
                           this.playerSprite.y = 30720;
                        } else if (row < 174) {
                           this.playerSprite.y = 44544;
                        } else if (row < 228) {
                           this.playerSprite.y = 58368;
                        } else {
                           this.playerSprite.y = 72192;
                        }
                     }
                  }

                  if (this.powerUpTime < time - 6000) {
                     this.powerUpTime = time;
                     this.powerSpotIndex++;
                     if (this.powerSpotIndex >= this.powerSpotCount) {
                        this.powerSpotIndex = 0;
                     }
                  }
               }
            }

            this.runLayer(null, 304, time, this.roundCounters.getValue(2), GameScreen.getTopScore(), this.screenLeft, this.screenTop);
            // The checks run in order so a later one overwrites `code`: a hazard (6) wins over
            // collecting everything (7) in the same frame.
            if (this.itemsCaught >= this.itemsToCatch) {
               this.roundEndCause = 1;
               code = 7;
            }

            if (this.findLostItem() >= 0) {
               this.roundEndCause = 4;
               code = 6;
            }

            if (this.throwTable == null) {
               // The round without a chaser ends at 90 s, with no time bonus.
               if (time >= 90000 && this.itemsCaught < this.itemsToCatch) {
                  this.roundEndCause = 5;
                  this.timeBonus = 0;
                  this.roundEndTime = 90000;
                  code = 7;
               }
            } else {
               if (!this.poweredUp) {
                  for (int index = 0; index < this.spriteCount; index++) {
                     switch (this.sprites[index].state) {
                        case 4:
                           // Contact needs bit 2 of the engine flags clear. The sprite is always
                           // switched to state 6. Facing it on frame 12 (right for state 4, left
                           // for state 5) avoids the loss.
                           if (this.playerSprite.overlaps(this.sprites[index]) && (this.engine.cheatFlags & 2) == 0) {
                              this.sprites[index].startTime = time;
                              this.sprites[index].state = 6;
                              // Checks the facing only after converting the sprite, so a blocked
                              // sprite is still spent.
                              if (!this.playerSprite.facingLeft && this.playerSprite.frame == 12) {
                                 break;
                              }

                              this.roundEndCause = 3;
                              code = 6;
                           }
                           break;
                        case 5:
                           if (this.playerSprite.overlaps(this.sprites[index]) && (this.engine.cheatFlags & 2) == 0) {
                              this.sprites[index].startTime = time;
                              this.sprites[index].state = 6;
                              if (this.playerSprite.facingLeft && this.playerSprite.frame == 12) {
                                 break;
                              }

                              this.roundEndCause = 3;
                              code = 6;
                           }
                           break;
                        case 11:
                        case 12:
                        case 13:
                           // Struck sprites show frame 3, so they no longer end the round.
                           if (this.playerSprite.overlaps(this.sprites[index]) && this.sprites[index].frame < 3 && (this.engine.cheatFlags & 2) == 0) {
                              this.roundEndCause = 3;
                              code = 6;
                           }
                           break;
                        default:
                           break;
                     }
                  }
               }

               if (!this.isBossKnockedAway() && !this.isBossStunned() && !this.poweredUp) {
                  // Attack frames extend the boss hit box
                  int reach = 0;
                  if (this.bossSprite.frame == 8 || this.bossSprite.frame == 9) {
                     reach = 24;
                  }

                  // The reach is added only for the overlap test and taken back on both branches,
                  // so `hitReach` is unchanged afterwards.
                  this.bossSprite.subState += reach;
                  if (this.playerSprite.overlaps(this.bossSprite) && (this.engine.cheatFlags & 2) == 0) {
                     this.bossSprite.subState -= reach;
                     this.roundEndCause = 2;
                     code = 6;
                  } else {
                     this.bossSprite.subState -= reach;
                  }
               }

               // Under `poweredUp`, touching the boss sends it to 91 or 92 depending on which half it
               // stands in. -1 makes its default branch restart all boss clocks on the next
               // update.
               if (!this.isBossKnockedAway() && this.poweredUp && this.playerSprite.overlaps(this.bossSprite)) {
                  if (this.isBossStunned() && !this.poweredUp) {
                     GameScreen.muteSound();
                  }

                  if (!this.isBossKnockedAway() && !this.isBossStunned()) {
                     if (this.playerSprite.x < this.bossSprite.x) {
                        this.bossSprite.facingLeft = true;
                        if (this.bossSprite.x > this.screenWidth << 7) {
                           this.bossSprite.state = 91;
                        } else {
                           this.bossSprite.state = 92;
                        }
                     } else {
                        this.bossSprite.facingLeft = false;
                        if (this.bossSprite.x < this.screenWidth << 7) {
                           this.bossSprite.state = 91;
                        } else {
                           this.bossSprite.state = 92;
                        }
                     }

                     // The boss is also lifted 24 px and shown on frame 15 for the start of its
                     // slide.
                     this.bossSprite.startTime = -1;
                     this.bossSprite.counter = 0;
                     this.bossSprite.baseX = this.bossSprite.x;
                     this.bossSprite.baseY = this.bossSprite.y = this.bossSprite.y - 6144;
                     this.bossSprite.frame = 15;
                     this.roundCounters.recordEvent(20);
                     this.bossFallScored = false;
                  }

                  this.startStrike();
               }
            }

            // Slide the status panel in while sprites are visible
            int menuHeight = GameScreen.getMenuHeight();
            int viewX = GameScreen.getPlayfieldWidth() + this.screenLeft;
            int viewY = this.screenHeight - menuHeight;
            int viewWidth = GameCanvas2.getOverlayWidth();
            // Panel slide per update: `delta` 33 with a menu 40 high moves 5.
            int slide = delta * menuHeight >> 8;
            int visible = 0;
            if (this.throwTable != null && this.bossSprite.checkVisible(true, viewX, viewY, viewWidth, menuHeight)) {
               visible++;
            }

            if (this.playerSprite.checkVisible(true, viewX, viewY, viewWidth, menuHeight)) {
               visible++;
            }

            if (this.sprites != null) {
               for (int index = 0; index < this.spriteCount; index++) {
                  if (this.sprites[index].checkVisible(false, viewX, viewY, viewWidth, menuHeight)) {
                     visible++;
                  }
               }
            }

            // Counts down by the slide amount until it settles at -1.
            if (this.lastIndex > 0) {
               this.lastIndex -= slide;
            } else {
               this.lastIndex = -1;
            }

            // With nothing visible in the panel area, `softKeyOffset` slides back down by the same amount
            // and then rests at 0. The breaks leave the 509 case, so `code` is returned as set.
            if (visible == 0) {
               if (this.softKeySlide > 0) {
                  this.softKeySlide -= slide;
                  this.softKeyOffset = this.softKeySlide;
                  break;
               }

               this.softKeySlide = -1;
               this.softKeyOffset = 0;
               break;
            }

            // The first frame with something visible only arms the slide at 0; growth starts on
            // the next frame.
            if (this.softKeySlide == -1) {
               this.softKeySlide = 0;
               this.softKeyOffset = 0;
               break;
            }

            // Grows by the slide amount while below the menu height and then stops. It can pass
            // the height by less than one slide step.
            if (this.softKeySlide < menuHeight) {
               this.softKeySlide += slide;
               this.softKeyOffset = this.softKeySlide;
            }
            break;
         }
         default:
            break;
      }

      return code;
   }

   private void startLevel(int time) {
      // Each findPlacement call here is followed by reading placementX and placementY, so the call must
      // come first. The results become fixed point with << 8.
      this.findPlacement(403, 0);
      this.throwerSprite.x = this.placementX << 8;
      this.throwerSprite.y = this.placementY << 8;
      this.throwerSprite.frame = 3;
      this.throwerSprite.facingLeft = true;
      this.throwIndex = this.itemsCaught;
      // The chaser starts in state 1 when itemsCaught is 0, otherwise in state 2.
      if (this.throwIndex == 0) {
         this.throwerSprite.state = 1;
      } else {
         this.throwerSprite.state = 2;
      }

      this.throwerSprite.startTime = -1;
      this.throwerSprite.counter = 0;
      // The boss uses placement 402 when firstAttempt is set and 405 otherwise.
      if (!this.firstAttempt) {
         this.findPlacement(405, 0);
         this.bossSprite.x = this.placementX << 8;
         this.bossSprite.y = this.placementY << 8;
      } else {
         this.findPlacement(402, 0);
         this.bossSprite.x = this.placementX << 8;
         this.bossSprite.y = this.placementY << 8;
      }

      this.bossSprite.frame = 18;
      this.bossSprite.facingLeft = true;
      this.bossSprite.mode = -36;
      this.bossSprite.lineCount = -10;
      this.bossSprite.subState = -3;
      this.bossSprite.panelRows = 10;
      this.playerSprite.scrollLimit = 0;
      this.bossSprite.panelY = 0;
      this.bossSprite.state = 3;
      this.bossLastUpdate = -1;
      this.bossSprite.startTime = -1;
      this.bossSprite.counter = 0;
      // -1 marks these timers as unset.
      this.bossBounceTime = this.bossStairsEndTime = -1;
      this.findPlacement(401, 0);
      this.playerSprite.x = this.placementX << 8;
      this.playerSprite.y = this.placementY << 8;
      this.playerSprite.frame = 0;
      this.playerSprite.facingLeft = false;
      this.playerSprite.mode = -43;
      this.playerSprite.lineCount = -7;
      this.playerSprite.subState = -3;
      this.playerSprite.panelRows = 7;
      this.playerSprite.panelY = -30;
      this.playerSprite.leftColumnX = 3;
      this.playerSprite.scrollLimit = -12;
      this.playerSprite.panelWidth = 24;
      this.strikeTimer = this.lastMoveTime = -1;
      // Starts in state 61 with strikeTimer -1, so the next startStrike arms the timer and moves
      // the player to 75.
      this.placePlayer(61, this.playerSprite.x, this.playerSprite.y, time);
      // Sets speed 4 and stops the music if night mode was on.
      this.setPoweredUp(false);
      this.playerFrozen = false;
      this.fallOffTime = this.powerUpTime = this.spritePassTime = this.lastPickUpSpawn = this.flyer15SpawnTime = this.flyer15MoveTime = -1;
      // The extra kind-15 sprite from placement 419 exists only in phase 3 with flyer15Struck set.
      if (this.flyer15Struck && this.phase == 3) {
         this.findPlacement(419, 0);
         this.addSprite(0, this.placementX << 8, this.placementY << 8, 7, 0, 15);
      }

      this.nextFlyerTime = 5000;
      this.elapsed = 0L;
   }

   private void paintFrame(Graphics graphics, int time, boolean withActors, boolean flashFirst) {
      // Converts milliseconds to 60 Hz ticks, e.g. 500 ms gives 30.
      int tick = time * 60 / 1000;
      byte shakeY = 0;
      byte shakeX = 0;
      if (this.shakeOffsets != null) {
         // index counts 60 Hz ticks since shakeStartTime. Once the x/y pair at index runs past the array
         // end, the shake ends and the stored vertical offset is cleared.
         int index;
         // shake offsets are stored as x/y pairs, one pair per tick
         if ((index = (time - this.shakeStartTime) * 60 / 1000) * 2 + 1 < this.shakeOffsets.length) {
            shakeX = this.shakeOffsets[index * 2];
            shakeY = this.shakeOffsets[index * 2 + 1];
            // shakeOffsetY keeps the vertical shake so the HUD icon drawn later moves with the shaken
            // layer.
            this.shakeOffsetY = shakeY;
         } else {
            this.shakeOffsets = null;
            this.shakeOffsetY = 0;
         }
      } else {
         this.shakeOffsetY = 0;
      }

      // Layers draw in the order 305, 307, 306, 309, 308; only 305 takes the shake offsets.
      this.runLayer(graphics, 305, 999999, shakeX, shakeY, this.screenLeft, this.screenTop);
      this.runLayer(graphics, 307, time, 0, flashFirst ? 1 : 0, this.screenLeft, this.screenTop);
      if (this.throwTable != null) {
         this.drawThrower(graphics);
         if (withActors) {
            this.bossSprite.draw(graphics);
            if (this.bossSprite.state == 81) {
               int iconOffset = 1536;
               if (!this.bossSprite.facingLeft) {
                  iconOffset = -1536;
               }

               // The icon sits 6 px ahead in the facing direction and 25.5 px (6528 / 256) above
               // the boss.
               this.drawSlotIcon(graphics, 2, this.bossSprite.x + iconOffset, this.bossSprite.y - 6528);
            }
         }
      }

      // flashFirst decides whether the flash ends up under or over the player.
      if (flashFirst) {
         this.drawPowerSpot(graphics);
         this.playerSprite.draw(graphics);
      } else {
         this.playerSprite.draw(graphics);
         this.drawPowerSpot(graphics);
      }

      if ((this.engine.cheatFlags & 1) != 0) {
         if (this.playerSprite.frame == 12) {
            GameScreen.drawAttackBox(this.playerSprite, graphics);
         }

         GameScreen.drawBodyBox(this.playerSprite, graphics);
         GameScreen.drawBodyBox(this.bossSprite, graphics);
         if (this.phase == 1) {
            GameScreen.drawBodyBox(this.fallingObjectSprite, graphics);
            GameScreen.drawBodyBox(this.headActor, graphics);
         }

         GameScreen.drawBodyBox(this.pickUpSprite, graphics);
         GameScreen.drawBodyBox(this.flyer15Sprite, graphics);
      }

      // Computed before the -1 check but only used inside it. Thresholds are in 60 Hz ticks; at 85
      // ticks (about 1.4 s) the marker is cleared and nothing more is drawn.
      int deathTick = (time - this.fallOffTime) * 60 / 1000;
      if (this.fallOffTime != -1) {
         int frontFrame = -1;
         int backFrame = -1;
         if (deathTick >= 85) {
            this.fallOffTime = -1;
         } else if (deathTick >= 74) {
            backFrame = 8;
         } else if (deathTick >= 61) {
            frontFrame = 0;
            backFrame = 8;
         } else if (deathTick >= 49) {
            frontFrame = 1;
            backFrame = 8;
         } else if (deathTick >= 37) {
            frontFrame = 1;
            backFrame = 7;
         } else if (deathTick >= 29) {
            frontFrame = 1;
            backFrame = 6;
         } else if (deathTick >= 19) {
            frontFrame = 2;
            backFrame = 5;
         } else if (deathTick >= 12) {
            frontFrame = 3;
         } else if (deathTick >= 6) {
            frontFrame = 4;
         } else {
            frontFrame = 0;
         }

         // The back cursor is drawn first so the front one overlaps it.
         if (backFrame != -1) {
            this.drawFallOffFrame(graphics, backFrame, this.fallOffX, 75520);
         }

         if (frontFrame != -1) {
            this.drawFallOffFrame(graphics, frontFrame, this.fallOffX, 75520);
         }
      }

      this.runLayer(graphics, 306, tick + 999999, time, 0, this.screenLeft, this.screenTop);
      if (this.playerFrozen && this.findPlacement(412, 0) >= 0) {
         // Shift binds looser than +, so these are (screenLeft + placementX) << 8 and (screenTop +
         // placementY + shakeOffsetY) << 8. The vertical shake therefore moves this icon along with the
         // stage.
         GameScreen.drawPlayerHud(graphics, 2, this.screenLeft + this.placementX << 8, this.screenTop + this.placementY + this.shakeOffsetY << 8);
      }

      this.runLayer(graphics, 309, 999999, time, flashFirst ? 1 : 0, this.screenLeft, this.screenTop);
      if (withActors) {
         if (this.sprites != null) {
            for (int i = 0; i < this.spriteCount; ++i) {
               // The low four bits select the kind. Kinds 0-3 are drawn shifted 2 px right and 4
               // px down, and without actors only kind 3 is drawn.
               switch (this.sprites[i].state & 15) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     this.drawSprite(graphics, this.sprites[i], 512, 1024);
                     break;
                  default:
                     this.drawSprite(graphics, this.sprites[i], 0, 0);
               }
            }
         }
      } else {
         if (this.sprites != null) {
            for (int i = 0; i < this.spriteCount; ++i) {
               switch (this.sprites[i].state & 15) {
                  case 3:
                     this.drawSprite(graphics, this.sprites[i], 512, 1024);
                     break;
                  default:
               }
            }
         }
      }

      this.runLayer(graphics, 308, 0, this.roundCounters.getValue(2), GameScreen.getTopScore(), this.screenLeft, this.screenTop);
   }

   private int stageOfLevel(int level) {
      int stage = 0;
      if (this.optionRecord.isStageMode()) {
         stage = level / 5;
      }

      if (!this.optionRecord.isStageMode()) {
         // Non-arcade slots are grouped as 0-2, 3-7, then blocks of three from 8. For example,
         // level 10 gives (10 - 2) / 3 = 2. Arcade mode uses blocks of five.
         if (level < 3) {
            stage = 0;
         } else if (level < 8) {
            stage = 1;
         } else {
            stage = (level - 2) / 3;
         }
      }

      return stage;
   }

   /**
    * Inverse of stageOfLevel that returns the first level of a stage: stage 2 gives 8 and stage 3
    * gives 11, so firstLevelOfStage(stageOfLevel(s)) is never above s.
    */
   private int firstLevelOfStage(int stage) {
      int level = 0;
      if (this.optionRecord.isStageMode()) {
         level = stage * 5;
      }

      if (!this.optionRecord.isStageMode()) {
         if (stage == 0) {
            level = 0;
         } else if (stage == 1) {
            level = 3;
         } else {
            level = stage * 3 + 2;
         }
      }

      return level;
   }

   /**
    * Returns the 1-based frame for a slot. In arcade mode the order within five is 1, 2, 4, 3, 5.
    * Non-arcade slots 3-7 give 1, 2, 1, 2, 3, and slot 9 gives (9 - 2) % 3 + 1 = 2.
    */
   private int worldOfLevel(int level) {
      int world = 1;
      if (this.optionRecord.isStageMode()) {
         switch (level % 5) {
            case 0:
               world = 1;
               break;
            case 1:
               world = 2;
               break;
            case 2:
               world = 4;
               break;
            case 3:
               world = 3;
               break;
            case 4:
               world = 5;
         }
      }

      if (!this.optionRecord.isStageMode()) {
         if (level < 3) {
            world = level + 1;
         } else if (level < 5) {
            world = level - 2;
         } else if (level < 8) {
            world = level - 4;
         } else {
            world = (level - 2) % 3 + 1;
         }
      }

      return world;
   }

   final void recordHighScore() {
      // Load, insert and save must stay in this order.
      GameScreen.loadHighScores();
      GameScreen.insertHighScore(this.roundCounters.getValue(2), this.roundCounters.getValue(0), this.roundCounters.getValue(1), this.optionRecord.isHardMode(), this.optionRecord.isStageMode());
      GameScreen.saveHighScores();
   }

   private int handleStageModeEnd(Graphics graphics, int event, boolean success) {
      switch (event) {
         case 504:
            if (this.snapshotImage != null) {
               // Draws the snapshot centred on a 240x320 screen; anchor 3 is HCENTER | VCENTER.
               graphics.drawImage(this.snapshotImage, 120, 160, 3);
            }
         case 505:
         case 508:
         case 510:
         case 511:
         case 512:
         case 513:
         case 514:
         case 515:
         case 516:
         case 517:
         case 518:
         case 519:
         case 520:
         case 521:
         case 522:
         case 523:
         case 524:
         case 525:
         case 526:
         case 527:
         default:
            break;
         case 506:
            this.engine.unloadBank();
            break;
         case 507:
            if (this.snapshotImage == null) {
               // The snapshot is taken only once and reused until onUpdateEvent clears it on event
               // 506.
               this.snapshotImage = this.takeSnapshot();
            }

            this.engine.queueState(9, success ? 1 : 4);
            break;
         case 509:
            if (this.inputState.isPressed(23069696)) {
               this.engine.queueState(GameScreen.STATE_FRONT_END, 0);
            }
      }

      return 0;
   }

   private int handleLevelModeEnd(Graphics graphics, int event, int elapsedTime, boolean success) {
      switch (event) {
         case 504:
            graphics.setColor(0);
            graphics.fillRect(this.screenLeft, 0, this.screenWidth, this.screenHeight);
         case 505:
         case 508:
         case 510:
         case 511:
         case 512:
         case 513:
         case 514:
         case 515:
         case 516:
         case 517:
         case 518:
         case 519:
         case 520:
         case 521:
         case 522:
         case 523:
         case 524:
         case 525:
         case 526:
         case 527:
         default:
            break;
         case 506:
            // Cleared before finishing so the next event 507 takes a fresh snapshot.
            this.snapshotImage = null;
            this.engine.unloadBank();
            break;
         case 507:
            this.engine.queueState(9, success ? 2 : 3);
            break;
         case 509:
            // Leaves to state 1 after 4.5 s.
            if (elapsedTime > 4500) {
               this.engine.queueState(GameScreen.STATE_FRONT_END, 0);
            }
      }

      return 0;
   }

   /**
    * Spawns 12 px (3072 / 256) behind the facing direction and 10 px (2560 / 256) up. Does nothing
    * while poweredUp is set.
    */
   private void addEffect(int time, int x, int y, boolean facingRight) {
      if (!this.poweredUp) {
         if (facingRight) {
            x -= 3072;
         } else {
            x += 3072;
         }

         this.addSprite(time, x, y - 2560, 0, 0, facingRight ? 4 : 5);
         // addSprite has already incremented spriteCount, so spriteCount - 1 is the sprite just
         // added; this replaces its default box.
         this.sprites[this.spriteCount - 1].mode = -30;
         this.sprites[this.spriteCount - 1].lineCount = -3;
         this.sprites[this.spriteCount - 1].subState = -12;
         this.sprites[this.spriteCount - 1].panelRows = 3;
      }
   }

   private int chooseBossThrow(int time) {
      if (this.poweredUp) {
         return this.bossSprite.state;
      } else {
         // The chase check runs only once stat 0 reaches a threshold: 6 in normal difficulty and 4
         // in arcade hard mode. Non-arcade hard mode has no threshold.
         if (this.optionRecord.isStageMode()) {
            if (!this.optionRecord.isHardMode()) {
               if (this.roundCounters.getValue(0) < 6) {
                  return this.bossSprite.state;
               }
            } else if (this.roundCounters.getValue(0) < 4) {
               return this.bossSprite.state;
            }
         }

         if (!this.optionRecord.isStageMode() && !this.optionRecord.isHardMode() && this.roundCounters.getValue(0) < 6) {
            return this.bossSprite.state;
         } else {
            // The arithmetic shift after subtracting keeps the sign; only the horizontal distance
            // is made absolute.
            int distanceX = this.bossSprite.x - this.playerSprite.x >> 8;
            int distanceY = this.bossSprite.y - this.playerSprite.y >> 8;
            if (distanceX < 0) {
               distanceX = -distanceX;
            }

            // Triggers when the boss is within -13..12 px vertically and more than half a screen
            // away horizontally (120 px at width 240). It then records its origin, spawns the
            // effect and switches to state 21.
            if (distanceY > -14 && distanceY < 13 && distanceX > this.screenWidth >> 1) {
               this.bossSprite.facingLeft = this.bossSprite.x > this.playerSprite.x;
               this.bossSprite.baseX = this.bossSprite.x;
               this.bossSprite.baseY = this.bossSprite.y;
               this.addEffect(time, this.bossSprite.x, this.bossSprite.y, this.bossSprite.facingLeft);
               return 21;
            } else {
               return this.bossSprite.state;
            }
         }
      }
   }

   /**
    * True only for states 91-95.
    */
   private boolean isBossKnockedAway() {
      switch (this.bossSprite.state) {
         case 91:
         case 92:
         case 93:
         case 94:
         case 95:
            return true;
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
         case 121:
         case 122:
         case 123:
         case 124:
         case 125:
         case 126:
         case 127:
         default:
            return false;
      }
   }

   /**
    * True only for states 81 and 82.
    */
   private boolean isBossStunned() {
      switch (this.bossSprite.state) {
         case 81:
         case 82:
            return true;
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         default:
            return false;
      }
   }

   /**
    * A loaded slot 9 forces frame 3 at once. Otherwise a delta over 200 jumps to frame 3 and moves
    * stateStart and stateTicks forward by 200, only once, since frame 3 is then skipped. Smaller
    * deltas only raise the frame to at least 2.
    */
   private void animateThrower(int stateTime) {
      if (GameScreen.isSlotLoaded(9)) {
         this.throwerSprite.frame = 3;
      } else if (stateTime > 200) {
         if (this.throwerSprite.frame != 3) {
            this.throwerSprite.startTime += 200;
            this.throwerSprite.counter += 200;
            this.throwerSprite.frame = 3;
         }
      } else if (this.throwerSprite.frame < 2) {
         this.throwerSprite.frame = 2;
      }

   }

   // odd rows are shifted left, even rows right
   private int columnPosition(int column, int row) {
      // Example: with columnOriginX 10, gridStep 20 and gridHalf 10, column 1 is at 20 on odd rows and 40
      // on even rows.
      return (row & 1) != 0 ? this.columnOriginX + column * this.gridStep - this.gridHalf : (this.columnOriginX + column * this.gridStep) + this.gridHalf;
   }

   private void setPlayerState(int state) {
      this.playerSprite.state = state;
   }

   private void placePlayer(int state, int x, int y, int time) {
      Sprite player = this.playerSprite;
      this.playerSprite.baseX = x;
      player.x = x;
      player = this.playerSprite;
      this.playerSprite.baseY = y;
      player.y = y;
      // A time of 0 or less keeps the previous stateStart; stateTicks is reset either way.
      if (time > 0) {
         this.playerSprite.startTime = time;
      }

      this.playerSprite.counter = 0;
      this.playerSprite.state = state;
   }

   /**
    * strikeTimer -1 means idle. The first call arms it at 300 and moves 61/62 to 75, 63 to 65, 64
    * to 66 and 67 to 68. Other states are left alone, and input is reset in every case.
    */
   private void startStrike() {
      switch (this.playerSprite.state) {
         case 61:
         case 62:
            if (this.strikeTimer == -1) {
               this.strikeTimer = 300;
               this.setPlayerState(75);
            }
            break;
         case 63:
         case 64:
            if (this.strikeTimer == -1) {
               this.strikeTimer = 300;
               this.setPlayerState(this.playerSprite.state == 64 ? 66 : 65);
            }
            break;
         case 67:
            if (this.strikeTimer == -1) {
               this.strikeTimer = 300;
               this.setPlayerState(68);
            }
      }

      this.inputState.reset();
   }

   private void setPoweredUp(boolean enabled) {
      // Read before poweredUp is overwritten, so music stops only on a switch from on to off.
      boolean wasEnabled = this.poweredUp;
      // Both modes use speed 5 when enabled and 4 otherwise.
      if (this.optionRecord.isStageMode()) {
         if (enabled) {
            this.playerSprite.cursorIcon = 5;
         } else {
            this.playerSprite.cursorIcon = 4;
         }
      } else if (enabled) {
         this.playerSprite.cursorIcon = 5;
      } else {
         this.playerSprite.cursorIcon = 4;
      }

      this.poweredUp = enabled;
      if (!this.poweredUp && wasEnabled) {
         GameScreen.pauseSound();
      }

   }

   /**
    * The key comes from the type; addSprite re-keys each sprite through init.
    */
   private void createSprite(int slot, int type) {
      this.sprites[slot] = new Sprite(GameScreen.mapKey(type), 0, 0, 0);
   }

   private void addSprite(int time, int x, int y, int variant, int spriteFrame, int type) {
      int i;
      if (this.sprites == null) {
         // The pool is built lazily with 20 entries. Each Sprite is created once and then
         // re-initialised by init below instead of being reallocated.
         this.sprites = new Sprite[20];

         for (i = 0; i < this.sprites.length; ++i) {
            this.createSprite(i, type);
         }
      }

      // Grows while one slot is still free, so the array always keeps a spare slot. Growth is by
      // 10, and the new slots are pre-built with this call's type.
      if (this.spriteCount >= this.sprites.length - 1) {
         Sprite[] grown = new Sprite[this.sprites.length + 10];

         for (i = 0; i < this.sprites.length; ++i) {
            grown[i] = this.sprites[i];
         }

         this.sprites = grown;

         // i is the old length here: createSprite fills the new slots of the grown array.
         for (int slot = i; slot < grown.length; ++slot) {
            this.createSprite(slot, type);
         }
      }

      // Every added sprite starts with this default box and zeroed hitTop and hitLeft. Callers
      // such as addEffect overwrite the box afterwards.
      this.sprites[this.spriteCount].setState(time, x, y, variant, spriteFrame, type, GameScreen.mapKey(type));
      this.sprites[this.spriteCount].mode = -13;
      this.sprites[this.spriteCount].lineCount = -3;
      this.sprites[this.spriteCount].subState = 3;
      this.sprites[this.spriteCount].panelRows = 9;
      this.sprites[this.spriteCount].scrollLimit = 0;
      this.sprites[this.spriteCount].panelY = 0;
      ++this.spriteCount;
   }

   private void updateSpriteFrame(int slot, int time) {
      // The high four bits pick the group and time bit 512 picks one of two frames. Negative
      // frames are drawn by drawSprite as HUD icon -frame. Groups 128, 144 and any others keep
      // their frame.
      switch (this.sprites[slot].state & 240) {
         case 16:
            if ((time & 512) == 0) {
               this.sprites[slot].frame = -1;
               return;
            }

            this.sprites[slot].frame = 0;
            return;
         case 32:
            if ((time & 512) == 0) {
               this.sprites[slot].frame = -14;
               return;
            }

            this.sprites[slot].frame = 8;
            return;
         case 48:
         case 64:
         case 80:
         case 96:
            if ((time & 512) == 0) {
               this.sprites[slot].frame = -15;
               return;
            }

            this.sprites[slot].frame = -16;
            return;
         case 112:
            if ((time & 512) == 0) {
               this.sprites[slot].frame = 18;
               return;
            }

            this.sprites[slot].frame = 19;
         case 128:
         case 144:
         default:
      }
   }

   private void drawSprite(Graphics graphics, Sprite sprite, int offsetX, int offsetY) {
      int x = sprite.x + offsetX;
      int y = sprite.y + offsetY;
      int frame = sprite.frame;
      int kind = sprite.state;
      boolean facingRight = sprite.facingLeft;
      Sprite[] frames;
      switch (kind) {
         // Kind 15 is already in screen coordinates. All other kinds are shifted by the stage
         // offset, converted to fixed point.
         case 15:
            break;
         default:
            x += this.screenLeft << 8;
            y += this.screenTop << 8;
      }

      // Positions are 8-bit fixed point and bit 7 is half a pixel, so this rounds to the nearest
      // pixel before the later >> 8. Example: 0x1280 (18.5 px) becomes 0x1380, which shifts to 19.
      if ((x & 128) != 0) {
         x += 256;
      }

      if ((y & 128) != 0) {
         y += 256;
      }

      StringBuffer text;
      Sprite font;
      Sprite smallFont;
      int textX;
      int textY;
      int width;
      short anchor;
      if (kind >= 16) {
         // wrap horizontally into the visible screen
         while(x - (this.screenLeft << 8) >= this.screenWidth << 8) {
            x -= this.screenWidth << 8;
         }

         // A negative frame means HUD icon number -frame.
         if (frame < 0) {
            GameScreen.drawPlayerHud(graphics, -frame, x, y);
            return;
         }

         frames = sprite.getFrames();
         if (sprite.frame < frames.length) {
            anchor = frames[sprite.frame].frameHeight;
            GameScreen.drawGlyphAt(graphics, frames, frame, x, y, frames[sprite.frame].frameWidth, anchor);
            if ((this.engine.cheatFlags & 1) != 0) {
               GameScreen.drawBodyBoxFlipped(sprite, graphics);
            }
         }
      } else {
         switch (kind) {
            case 0:
               frames = sprite.getFrames();
               anchor = frames[sprite.frame].frameHeight;
               GameScreen.drawGlyphAt(graphics, frames, frame, x, y, frames[sprite.frame].frameWidth, anchor);
               break;
            case 1:
            case 2:
            case 3:
            default:
               break;
            case 4:
            case 5:
               GameScreen.drawPlayerHud(graphics, frame, x, y);
               break;
            case 6:
               GameScreen.drawPlayerHud(graphics, 9, x, y);
               break;
            case 7:
            case 8:
               break;
            case 9:
               // Known values use fixed glyph sequences from font 1; any other value is printed as
               // a number.
               switch (frame) {
                  case 30:
                     this.resetText().append(']').append('`');
                     break;
                  case 50:
                     this.resetText().append('_').append('`');
                     break;
                  case 100:
                     this.resetText().append('a').append('b');
                     break;
                  case 200:
                     this.resetText().append('c').append('b');
                     break;
                  case 300:
                     this.resetText().append('d').append('b');
                     break;
                  case 500:
                     this.resetText().append('e').append('b');
                     break;
                  case 600:
                     this.resetText().append('f').append('b');
                     break;
                  case 1000:
                     this.resetText().append('a').append('b').append('`');
                     break;
                  default:
                     this.resetText().append(frame);
               }

               font = GameScreen.getSharedFont(1);
               width = GameScreen.getSharedScene().measureChar(this.textBuffer.charAt(0), font);
               // Right-aligned at x, assuming every character is as wide as the first. For
               // example, three 8 px characters start 24 px left of x.
               GameScreen.drawTextBuffer(graphics, this.textBuffer, font, (x >> 8) - width * this.textBuffer.length(), y >> 8);
               break;
            case 10:
               (text = this.resetText()).append(GameScreen.getString(110) + " !");
               textX = x >> 8;
               textY = y >> 8;
               font = GameScreen.getSharedFont(facingRight ? 1 : 2);
               smallFont = GameScreen.getSharedFont(1);
               // Width is measured with font 1 even when the first line uses font 2.
               width = GameScreen.getSharedScene().measureBuffer(text, smallFont);
               int lineHeight = GameScreen.getSharedScene().getLineHeight(smallFont);
               int menuHeight = GameScreen.getMenuHeight();
               // The text ends at textX, so the clamps keep it inside the 240 px area starting at
               // screenLeft. textY is limited so two lines fit above the menu bar.
               if (textX > this.screenLeft + 240) {
                  textX = this.screenLeft + 240;
               }

               if (textX < this.screenLeft + width) {
                  textX = this.screenLeft + width;
               }

               if (textY > this.screenHeight - menuHeight - (lineHeight << 1)) {
                  textY = this.screenHeight - menuHeight - (lineHeight << 1);
               }

               GameScreen.drawTextBuffer(graphics, text, font, textX - width, textY);
               (text = this.resetText()).append(frame).append('(');
               GameScreen.drawTextBuffer(graphics, text, smallFont, textX - width, textY + lineHeight);
               break;
            case 11:
            case 12:
               if (frame == 0) {
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();

                  // draw every second scanline for an interlaced look
                  for (int line = 0; line < 48; line += 2) {
                     graphics.clipRect(0, (y >> 8) - line, this.screenWidth, 1);
                     sprite.draw(graphics);
                     // clipRect intersects with the current clip, so the clip must be restored
                     // after every row. Otherwise the next one-pixel row would intersect to an
                     // empty area and nothing more would draw.
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               } else {
                  sprite.draw(graphics);
               }

               if ((this.engine.cheatFlags & 1) != 0) {
                  GameScreen.drawBodyBox(sprite, graphics);
               }
               break;
            case 13:
               GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(13), frame, x, y);
               break;
            case 14:
               // Frames 5 and up also draw HUD icon 3 before the pose.
               if (frame >= 5) {
                  GameScreen.drawPlayerHud(graphics, 3, x, y);
               }

               int pose = -1;
               switch (frame) {
                  case 0:
                  case 9:
                     pose = 0;
                     break;
                  case 1:
                  case 8:
                     pose = 1;
                     break;
                  case 2:
                  case 3:
                  case 6:
                  case 7:
                     pose = 2;
                     break;
                  case 4:
                     pose = 3;
                     break;
                  case 5:
                     pose = 4;
               }

               if (pose >= 0) {
                  // screenWidth << 7 is half the screen width in fixed point. The bonus sprite
                  // goes 16.25 px (4160 / 256) toward the middle and faces it.
                  if (x > this.screenWidth << 7) {
                     // The stage offset added at the start is taken back out of the bonus sprite's
                     // coordinates.
                     this.pickUpSprite.x = x - 4160 - (this.screenLeft << 8);
                     this.pickUpSprite.facingLeft = false;
                  } else {
                     this.pickUpSprite.x = x + 4160 - (this.screenLeft << 8);
                     this.pickUpSprite.facingLeft = true;
                  }

                  this.pickUpSprite.y = y - (this.screenTop << 8);
                  this.pickUpSprite.frame = pose;
                  this.pickUpSprite.draw(graphics);
                  if ((this.engine.cheatFlags & 1) != 0) {
                     GameScreen.drawBodyBox(this.pickUpSprite, graphics);
                  }
               }
               break;
            case 15:
               if (facingRight) {
                  this.flyer15Sprite.facingLeft = true;
               } else {
                  this.flyer15Sprite.facingLeft = false;
               }

               // Kind 15 skipped the stage offset, so flyer15Sprite receives screen coordinates,
               // still rounded.
               this.flyer15Sprite.x = x;
               this.flyer15Sprite.y = y;
               this.flyer15Sprite.frame = frame;
               this.flyer15Sprite.draw(graphics);
               if ((this.engine.cheatFlags & 1) != 0) {
                  GameScreen.drawBodyBox(this.flyer15Sprite, graphics);
               }
         }
      }

   }

    /**
     * Returns the x of the first sprite whose kind has low nibble 3, plus 512. With no such sprite
     * it returns the screen centre.
     */
    private int focusX() {
        if (sprites == null) {
            return screenWidth >> 1;
        }
        for (int i = 0; i < spriteCount; i++) {
            switch (sprites[i].state & 0xF) {
                case 3: {
                    return (4 << 7) + sprites[i].x;
                }
            }
        }
        return screenWidth >> 1;
    }

    /**
     * Returns -1 when there are no sprites or none whose kind has low nibble 3.
     */
    private int findLostItem() {
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < spriteCount; i++) {
            switch (sprites[i].state & 0xF) {
                case 3: {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Counts sprites whose kind has a low nibble of 0 to 3.
     */
    private int countItems() {
        int count = 0;
        if (sprites != null) {
            for (int i = 0; i < spriteCount; ++i) {
                switch (sprites[i].state & 0xF) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        ++count;
                        break;
                    }
                }
            }
        }
        return count;
    }

    // Linear step when the point has no control points, cubic Bezier otherwise (16.16 fixed point).
    private void interpolateShortPoint(short[][] data, int index, long progress,
                                        int offsetX, int offsetY) {
        short[] current = data[index];
        if (current[3] == 0) {
            int endX = offsetX + current[1] * scaleX;
            // A negative element 7 shifts the point one screen to the right in the scaled space.
            // With a width of 240 that adds 240 << 9 = 122880.
            if (current[7] < 0) {
                endX += screenWidth << 9;
            }
            int endY = offsetY + current[2] * scaleY;
            long oneMinusProgress = 65535 - progress;
            // For index 0 the segment starts at the raw offset. Otherwise it starts where the
            // previous entry ended, including that entry's own screen shift.
            if (index > 0) {
                offsetX += data[index - 1][1] * scaleX;
                if (data[index - 1][7] < 0) {
                    offsetX += screenWidth << 9;
                }
                offsetY += data[index - 1][2] * scaleY;
            }
            // Both operands are long, so the products do not overflow. Since + binds tighter than
            // >>, the whole weighted sum is shifted back by 16, not only the last term.
            outX = (int) (offsetX * oneMinusProgress + endX * progress >> 16);
            outY = (int) (offsetY * oneMinusProgress + endY * progress >> 16);
            return;
        }
        // progress is a 16.16 fraction (0 to 65535), and one minus it is taken from 65535, so the
        // four weights fall a little short of 65536. At progress 32768 they are 8191, 24574, 24575
        // and 8192, which sum to 65532.
        long progressSquared = progress * progress >> 16;
        long progressCubed = progressSquared * progress >> 16;
        long oneMinusProgress    = 65535 - progress;
        long oneMinusSquared = oneMinusProgress * oneMinusProgress >> 16;
        long oneMinusCubed = oneMinusSquared * oneMinusProgress >> 16;
        long ctrl1Weight = 3L * progress * oneMinusSquared >> 16;
        long ctrl2Weight = 3L * progressSquared * oneMinusProgress >> 16;
        int endX = offsetX + current[1] * scaleX;
        if (current[7] < 0) {
            endX += screenWidth << 9;
        }
        int endY = offsetY + current[2] * scaleY;
        // Control points are offsets from offsetX/offsetY, not from the previous point. Only the
        // start point moves to the previous entry's end.
        int ctrl1X = offsetX + current[3] * scaleX;
        int ctrl1Y = offsetY + current[4] * scaleY;
        int ctrl2X = offsetX + current[5] * scaleX;
        int ctrl2Y = offsetY + current[6] * scaleY;
        if (index > 0) {
            offsetX += data[index - 1][1] * scaleX;
            if (data[index - 1][7] < 0) {
                offsetX += screenWidth << 9;
            }
            offsetY += data[index - 1][2] * scaleY;
        }
        outX = (int) (offsetX * oneMinusCubed + ctrl1X * ctrl1Weight + ctrl2X * ctrl2Weight + endX * progressCubed >> 16);
        outY = (int) (offsetY * oneMinusCubed + ctrl1Y * ctrl1Weight + ctrl2Y * ctrl2Weight + endY * progressCubed >> 16);
    }

    /**
     * Int-array twin of interpolateShortPoint, with the same row layout: 1-2 end, 3-4 and 5-6
     * controls, 7 a screen-shift flag. Element 3 equal to 0 selects the linear path.
     */
    private void interpolateIntPoint(int[][] data, int index, long progress,
                                      int offsetX, int offsetY) {
        int[] current = data[index];
        if (current[3] == 0) {
            int endX = offsetX + current[1] * scaleX;
            if (current[7] < 0) {
                endX += screenWidth << 9;
            }
            int endY = offsetY + current[2] * scaleY;
            long oneMinusProgress = 65535 - progress;
            if (index > 0) {
                offsetX += data[index - 1][1] * scaleX;
                if (data[index - 1][7] < 0) {
                    offsetX += screenWidth << 9;
                }
                offsetY += data[index - 1][2] * scaleY;
            }
            outX = (int) (offsetX * oneMinusProgress + endX * progress >> 16);
            outY = (int) (offsetY * oneMinusProgress + endY * progress >> 16);
            return;
        }
        long progressSquared = progress * progress >> 16;
        long progressCubed = progressSquared * progress >> 16;
        long oneMinusProgress    = 65535 - progress;
        long oneMinusSquared = oneMinusProgress * oneMinusProgress >> 16;
        long oneMinusCubed = oneMinusSquared * oneMinusProgress >> 16;
        long ctrl1Weight = 3L * progress * oneMinusSquared >> 16;
        long ctrl2Weight = 3L * progressSquared * oneMinusProgress >> 16;
        int endX = offsetX + current[1] * scaleX;
        if (current[7] < 0) {
            endX += screenWidth << 9;
        }
        int endY = offsetY + current[2] * scaleY;
        int ctrl1X = offsetX + current[3] * scaleX;
        int ctrl1Y = offsetY + current[4] * scaleY;
        int ctrl2X = offsetX + current[5] * scaleX;
        int ctrl2Y = offsetY + current[6] * scaleY;
        if (index > 0) {
            offsetX += data[index - 1][1] * scaleX;
            if (data[index - 1][7] < 0) {
                offsetX += screenWidth << 9;
            }
            offsetY += data[index - 1][2] * scaleY;
        }
        // Same Bezier weighting as interpolateShortPoint. The variable ctrl1Weight is the weight on
        // the first control point, 3t(1-t)^2.
        outX = (int) (offsetX * oneMinusCubed + ctrl1X * ctrl1Weight + ctrl2X * ctrl2Weight + endX * progressCubed >> 16);
        outY = (int) (offsetY * oneMinusCubed + ctrl1Y * ctrl1Weight + ctrl2Y * ctrl2Weight + endY * progressCubed >> 16);
    }

    private void drawPlatform(Graphics graphics) {
        // markerX is in 8-bit fixed point and markerY is in pixels.
        GameScreen.getSlotArray(17)[0].draw(graphics, screenLeft + (platformX >> 8), screenTop + platformTop, 0);
    }

    private void drawPowerSpot(Graphics graphics) {
        if (powerSpotCount == 0) {
            return;
        }
        if (findPlacement(411, powerSpotIndex) >= 0) {
            // + binds tighter than <<, so the sum is converted to 8-bit fixed point as a whole.
            GameScreen.drawPlayerHud(graphics, 3, placementX + screenLeft << 8, placementY + screenTop << 8);
        }
    }

    private void drawSlotIcon(Graphics graphics, int frame, int x, int y) {
        // x and y arrive in 8-bit fixed point. The column origin is converted to match them.
        GameScreen.drawGlyphAt(graphics, GameScreen.getSlotArray(16), frame, x + (screenLeft << 8), y + (screenTop << 8), 24, 24);
    }

    private void loadMachineSlots() {
        GameScreen.setSlot(10, 21506);
        if (optionRecord.isStageMode()) {
            GameScreen.setSlot(12, 21509);
        }
        if (!optionRecord.isStageMode()) {
            GameScreen.setSlot(12, 21508);
        }
        GameScreen.setSlot(11, 21507);
    }

    // Fills a 4-pixel wide strip with an ordered-dither vertical gradient.
    private void paintGradient(Image image, boolean storeColor,
                                int startY, int sr, int sg, int sb,
                                int endY, int er, int eg, int eb) {
        int height = image.getHeight();
        Graphics graphics = image.getGraphics();
        for (int y = 0; y < height; ++y) {
            int dy = y - startY;
            int total = endY - startY;
            if (dy < 0) {
                dy = 0;
            }
            if (dy > total) {
                dy = total;
            }
            // endY must differ from startY, or this integer division throws. Rows outside the
            // range are clamped to the start or end colour.
            int rr = sr + dy * (er - sr) / total;
            int gg = sg + dy * (eg - sg) / total;
            int bb = sb + dy * (eb - sb) / total;
            for (int x = 0; x < 4; ++x) {
                int rowOffset = (y & 3) << 2;
                int colOffset = x & 3;
                // The shuffle table is indexed as a 4x4 grid, (y & 3) * 4 + (x & 3). Shifting
                // right by 5 turns each entry into a small dither offset.
                int pattern = GameScreen.ditherOffsets[rowOffset + colOffset] >> 5;
                int rc = rr + pattern;
                if (rc > 255) {
                    rc = 255;
                }
                // Rounds the channel down to a multiple of 8, then copies its top bits into the
                // low bits so the range still reaches full scale. For example, 255 becomes 248 + 7
                // = 255, and 8 stays 8.
                rc &= ~7;
                rc += rc >> 5;
                int gc = gg + pattern;
                if (gc > 255) {
                    gc = 255;
                }
                gc &= ~7;
                gc += gc >> 5;
                int bc = bb + pattern;
                if (bc > 255) {
                    bc = 255;
                }
                bc &= ~7;
                bc += bc >> 5;
                graphics.setColor(rc, gc, bc);
                graphics.fillRect(x, y, 1, 1);
                // When requested, the colour of pixel (1, 0) becomes the fill colour that stage
                // 305 uses later.
                if (x == 1 && y == 0 && storeColor) {
                    fillRed = rc;
                    fillGreen = gc;
                    fillBlue = bc;
                }
            }
        }
    }

    private void tileGradientX(Image image, boolean storeColor,
                                int startY, int sr, int sg, int sb,
                                int endY, int er, int eg, int eb) {
        int width = image.getWidth();
        int height = image.getHeight();
        paintGradient(image, storeColor, startY, sr, sg, sb, endY, er, eg, eb);
        Graphics graphics = image.getGraphics();
        // Copies the first 4-pixel column across the image. The clip limits each self-copy to one
        // new column. Anchor 20 is TOP | LEFT.
        for (int x = 4; x < width; x += 4) {
            graphics.setClip(x, 0, 4, height);
            graphics.drawImage(image, x, 0, 20);
        }
        graphics.setClip(0, 0, width, height);
    }

    private void tileGradientY(Image image, boolean storeColor,
                                int startY, int sr, int sg, int sb,
                                int endY, int er, int eg, int eb) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image strip = Image.createImage(4, height);
        paintGradient(strip, storeColor, startY, sr, sg, sb, endY, er, eg, eb);
        Graphics graphics = image.getGraphics();
        graphics.setClip(0, startY, width, endY);
        graphics.setColor(er, eg, eb);
        for (int x = 0; x < width; x += 4) {
            // The unary minus applies after the shift, so each column is raised by a quarter of
            // its distance from the right edge. With width 240, column 0 is drawn at -59 and
            // column 236 at 0, which gives a slanted gradient.
            int offset = -(width - (x + 4) >> 2);
            graphics.drawImage(strip, x, offset, 20);
            // Fills the area below the shifted strip with the end colour so no gap shows.
            graphics.fillRect(x, offset + height, 4, height);
        }
        graphics.setClip(0, 0, width, height);
    }

    private void drawScore(Graphics graphics, int value, int x, int y, int style) {
        resetText().append(value);
        // Pads with leading zeros to seven characters, so 42 becomes "0000042". Longer values are
        // not cut.
        for (int i = 0; textBuffer.length() < 7; ++i) {
            textBuffer.insert(i, '0');
        }
        GameScreen.drawTextBuffer(graphics, textBuffer, GameScreen.getSharedFont(style), x, y);
    }

    private int findPlacement(int kind, int skip) {
        // placements holds groups of four shorts: x, y, an unused third value, then kind. It must
        // not be null.
        for (int i = 0; i < placements.length >> 2; ++i) {
            if (kind != placements[(i << 2) + 3]) {
                continue;
            }
            // skip is the number of matches to pass over, so 0 returns the first one. A match also
            // sets placementX/placementY to its position.
            if (skip-- <= 0) {
                placementX = placements[i << 2];
                placementY = placements[(i << 2) + 1];
                return i;
            }
        }
        return -1;
    }

    private int countPlacements(int kind) {
        int count = 0;
        for (int i = 0; i < placements.length >> 2; ++i) {
            if (kind == placements[(i << 2) + 3]) {
                ++count;
            }
        }
        return count;
    }

    private void runLayer(Graphics graphics, int event, int time, int dx, int dy, int left, int top) {
        if (302 == event) {
            int row;
            // Phases outside 1..5 use the layout of phase 1. Each phase takes a block of twelve
            // table entries.
            if (phase > 0 && phase <= 5) {
                row = phase;
            } else {
                row = 1;
            }
            short[] table;
            if (optionRecord.isStageMode()) {
                table = stageHudLayout;
            } else {
                table = levelHudLayout;
            }
            // Twelve layout values per phase.
            if (table != null) {
                livesIconX = table[(row - 1) * 12];
                livesIconY = table[(row - 1) * 12 + 1];
                livesColonX = table[(row - 1) * 12 + 2];
                livesColonY = table[(row - 1) * 12 + 3];
                livesValueX = table[(row - 1) * 12 + 4];
                livesValueY = table[(row - 1) * 12 + 5];
                counterLabelX = table[(row - 1) * 12 + 6];
                counterLabelY = table[(row - 1) * 12 + 7];
                counterColonX = table[(row - 1) * 12 + 8];
                counterColonY = table[(row - 1) * 12 + 9];
                counterValueX = table[(row - 1) * 12 + 10];
                counterValueY = table[(row - 1) * 12 + 11];
            }
            // Stage 302 resets the fill colour to black until a gradient stores a new one.
            fillRed = 0;
            fillGreen = 0;
            fillBlue = 0;
        }
        switch (phase) {
            case 2:
                runPhase2Layer(graphics, event, time, dx, dy, left, top);
                break;
            case 3:
                runPhase3Layer(graphics, event, time, dx, dy, left, top);
                break;
            case 4:
                runPhase4Layer(graphics, event, time, dx, dy, left, top);
                break;
            case 5:
                runPhase5Layer(graphics, event, time, dx, dy, left, top);
                break;
            default:
                runPhase1Layer(graphics, event, time, dx, dy, left, top);
                break;
        }
        // The bar fill uses whatever colour the phase drawing left in fillRed/Green/Blue, so it
        // must come after the switch.
        if (event == 305) {
            int right = left + 240;
            graphics.setColor(fillRed, fillGreen, fillBlue);
            graphics.fillRect(left, 0, right, screenTop + shakeOffsetY);
        }
    }

    private void playRoundEndSong(boolean start) {
        switch (phase) {
            case 1:
                if (start) {
                    GameScreen.playSongByte((byte) 2);
                    return;
                }
                break;
            case 2:
                if (start) {
                    GameScreen.playSongByte((byte) 3);
                    return;
                }
                break;
            case 3:
                if (start) {
                    GameScreen.playSongByte((byte) 5);
                    return;
                }
                break;
            case 4:
                if (start) {
                    GameScreen.playSongByte((byte) 6);
                    return;
                }
                break;
            case 5:
                if (start) {
                    GameScreen.playSongByte((byte) 7);
                    return;
                }
                // Phase 5 is the only phase that selects a track when start is false.
                GameScreen.playSongByte((byte) 8);
                break;
            default:
                break;
        }
    }

    /**
     * Remaps the chaser's frame only for this paint, then restores it, so the stored throwIndex
     * stays in its phase-neutral range. Phase 3 maps 4,5 to 14,15 and -5 to 5. Phase 2 maps 0..3
     * to 9..12 and 4,5 to 13.
     */
    private void drawThrower(Graphics graphics) {
        int savedFrame = throwerSprite.frame;
        switch (phase) {
            case 3: {
                switch (throwerSprite.frame) {
                    case 4:
                    case 5: {
                        throwerSprite.frame += 10;
                        break;
                    }
                    case -5: {
                        throwerSprite.frame = 5;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (throwerSprite.frame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        throwerSprite.frame += 9;
                        break;
                    }
                    case 4:
                    case 5: {
                        throwerSprite.frame = 13;
                        break;
                    }
                }
                break;
            }
        }
        throwerSprite.draw(graphics);
        throwerSprite.frame = savedFrame;
    }

    private final boolean saveOptions() {
        boolean ready = optionRecord.saveOptions();
        // optionsUnsaved is cleared whether or not the frame is ready.
        optionsUnsaved = false;
        return ready;
    }

    private void loadSprites() {
        GameScreen.setSlot(3, 59392);
        if (optionRecord.isStageMode()) {
            // If any of the three is missing, all three are recreated together, so they are always
            // replaced as a set.
            if (playerSprite == null || throwerSprite == null
                || bossSprite == null) {
                playerSprite = new Sprite(4, 0, 0, 0);
                throwerSprite = new Sprite(6, 0, 0, 0);
                bossSprite = new Sprite(7, 0, 0, 0);
            }
            if (flyer15Sprite == null) {
                flyer15Sprite = new Sprite(15, 0, 0, 0);
            }
            if (pickUpSprite == null) {
                pickUpSprite = new Sprite(14, 0, 0, 0);
            }
            GameScreen.setSlot(4, 25600);
            GameScreen.setSlot(5, 25601);
            // The slots chosen here (7, then 6 or 9, none in phase 5) must match the ones
            // releaseSprites marks dirty.
            if (phase != 5) {
                // 5 << 12 is 20480.
                GameScreen.setSlot(7, 5 << 12);
                if (phase != 4) {
                    GameScreen.setSlot(6, 20481);
                    throwerSprite.blockStart = 6;
                } else {
                    GameScreen.setSlot(9, 24576);
                    throwerSprite.blockStart = 9;
                }
            }
        } else {
            if (playerSprite == null || throwerSprite == null
                || bossSprite == null) {
                playerSprite = new Sprite(4, 0, 0, 0);
                throwerSprite = new Sprite(6, 0, 0, 0);
                bossSprite = new Sprite(7, 0, 0, 0);
            }
            throwerSprite.blockStart = 6;
            GameScreen.setSlot(5, 19459);
            GameScreen.setSlot(4, 19458);
            GameScreen.setSlot(6, 19457);
            GameScreen.setSlot(7, 19456);
        }
        if (effectSprite == null) {
            effectSprite = new Sprite(2, 0, 0, 0);
        }
        if (phase == 2) {
            if (machineSprite == null || machineBobSprite == null
                || machineSwingSprite == null) {
                machineSprite = new Sprite(10, 0, 0, 0);
                machineBobSprite = new Sprite(12, 0, 0, 0);
                machineSwingSprite = new Sprite(11, 0, 0, 0);
            }
        }
        if (phase == 1) {
            if (fallingObjectSprite == null || headActor == null) {
                fallingObjectSprite = new Sprite(16, 0, 0, 0);
                headActor = new Sprite(16, 0, 0, 0);
            }
        }
        GameScreen.preloadAssets();
    }

    /**
     * Mirrors the slot choices in loadSprites for the same mode and phase. Any change must be made
     * in both methods.
     */
    private void releaseSprites() {
        GameScreen.releaseSlot(3);
        if (optionRecord.isStageMode()) {
            GameScreen.releaseSlot(4);
            GameScreen.releaseSlot(5);
            if (phase != 5) {
                GameScreen.releaseSlot(7);
                switch (phase) {
                    default: {
                        GameScreen.releaseSlot(6);
                        break;
                    }
                    case 4: {
                        GameScreen.releaseSlot(9);
                        break;
                    }
                }
            }
        } else {
            GameScreen.releaseSlot(5);
            GameScreen.releaseSlot(4);
            GameScreen.releaseSlot(6);
            GameScreen.releaseSlot(7);
        }
        GameScreen.markSlots();
    }

    private final void drawPlacements(Graphics graphics, int index, int scrollX, int scrollY, int limit) {
        // Walks from last to first, so entries with lower indexes paint later and end up on top.
        // An overlayShowAt value of -1, or one above limit, hides the entry.
        for (int i = frontIds.length - 1; i > -1; --i) {
            if (frontIds[i] != -1 && overlayShowAt[i] <= limit && overlayShowAt[i] != -1) {
                GameScreen.getSlotArray(frontIds[i])[0].draw(graphics,
                    scrollX + slotX[i], scrollY + slotY[i], 0);
            }
        }
        short yOffset = 0;
        // The backdrop starts at the anchor offset of the index slot when that slot is loaded, and
        // at its raw y otherwise. It then runs to the bottom of the screen.
        if (frontIds[index] != -1 && GameScreen.isSlotLoaded(frontIds[index])) {
            yOffset = GameScreen.getSlotArray(frontIds[index])[0].originY;
        }
        int top = scrollY + slotY[index] + yOffset;
        GameScreen.fillHudBackground(graphics, scrollX + slotX[index], top, screenHeight - top);
    }

    private final void drawLayers(Graphics graphics, int scrollX, int scrollY, int limit) {
        int level = 0;
        // When backBuffer exists it replaces layer 0, and the loop starts at 1.
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, scrollX + backLayerX[0], scrollY + backLayerY[0], 20);
            level = 1;
        }
        for (int i = level; i < backIds.length; ++i) {
            if (backIds[i] != -1 && backLayerShowAt[i] <= limit) {
                GameScreen.getSlotArray(backIds[i])[0].draw(graphics,
                    scrollX + backLayerX[i], scrollY + backLayerY[i], 0);
            }
        }
    }

    public final void clear() {
        if (snapshotImage != null) {
            GameScreen.resetCounters();
        } else {
            // Stage 303 is prepared in the current phase. Stages 301 and 302 are prepared as phase
            // 3, and the original phase is restored afterwards. finished stays true after this
            // call.
            runLayer(null, 303, 0, 0, 0, this.screenLeft, this.screenTop);
            int savePhase = phase;
            phase = 3;
            finished = true;
            runLayer(null, 301, 0, 0, 0, this.screenLeft, this.screenTop);
            // Slots are stopped between stages 301 and 302.
            GameScreen.releasePendingSlots();
            runLayer(null, 302, 0, 0, 0, this.screenLeft, this.screenTop);
            phase = savePhase;
        }
    }

    public final Image takeSnapshot() {
        Image snapshot;
        // A cached snapshot is handed out once and the reference is dropped, so the next call
        // renders again.
        if (this.snapshotImage != null) {
            snapshot = this.snapshotImage;
            this.snapshotImage = null;
        } else {
            snapshot = Image.createImage(240, 320);
            Graphics g = snapshot.getGraphics();
            int oldPhase = this.phase;
            this.phase = 3;
            int oldOriginX = this.screenLeft;
            int oldOriginY = this.screenTop;
            int oldHeight = this.screenHeight;
            // Renders with a zero origin and a full 320-pixel height so the snapshot fills the
            // 240x320 image. The saved values are restored before returning.
            this.screenLeft = 0;
            this.screenTop = 0;
            this.screenHeight = 320;
            runLayer(null, 311, 0, 0, 0, this.screenLeft, this.screenTop);
            runLayer(g, 305, 0, 0, 0, this.screenLeft, this.screenTop);
            runLayer(g, 306, 0, 0, 0, this.screenLeft, this.screenTop);
            runLayer(g, 303, 0, 0, 0, this.screenLeft, this.screenTop);
            this.screenLeft = oldOriginX;
            this.screenTop = oldOriginY;
            this.screenHeight = oldHeight;
            GameScreen.releasePendingSlots();
            // Frees all slots after the snapshot, so later drawing must load them again.
            GameScreen.clearAllSlots();
            System.gc();
            this.finished = false;
            this.phase = oldPhase;
        }
        return snapshot;
    }

	private void runPhase1Layer(Graphics graphics, int event, int time, int dx, int dy, int x, int y) {
		switch (event) {
			case 301:
				GameScreen.resetCounters();
				if (optionRecord.isStageMode()) {
					GameScreen.setSlot(20, 11265);
					GameScreen.setSlot(24, 11267);
					GameScreen.setSlot(25, 11268);
					GameScreen.setSlot(27, 59393);
					if (!optionRecord.isHardMode()) {
						GameScreen.setSlot(26, 15361);
					}
				} else {
					GameScreen.setSlot(20, 11264);
					GameScreen.setSlot(24, 11267);
					GameScreen.setSlot(25, 11268);
					GameScreen.setSlot(27, 59393);
					if (!optionRecord.isHardMode()) {
						GameScreen.setSlot(26, 15360);
					}
				}

				GameScreen.loadOverlaySlot();
				this.loadSprites();
				GameScreen.setSlot(8, 23552);
				this.loadWorldTables(1);
				break;
			case 302:
				this.backIds = new byte[1];
				this.backLayerX = new int[1];
				this.backLayerY = new int[1];
				this.backLayerShowAt = new int[1];
				if (optionRecord.isStageMode()) {
					this.backIds[0] = -1;
					this.frontIds = new byte[3];
					this.slotX = new int[3];
					this.slotY = new int[3];
					this.overlayShowAt = new int[3];
					this.frontIds[0] = 24;
					this.frontIds[1] = 25;
					this.frontIds[2] = 27;
				} else {
					// The normal layout has five slots. The first two have no image, and the
					// shared slots sit at indexes 2..4.
					this.backIds[0] = -1;
					this.backIds[0] = -1;
					this.frontIds = new byte[5];
					this.slotX = new int[5];
					this.slotY = new int[5];
					this.overlayShowAt = new int[5];
					this.frontIds[0] = -1;
					this.frontIds[1] = -1;
					this.frontIds[2] = 24;
					this.frontIds[3] = 25;
					this.frontIds[4] = 27;
				}

				// Sized from world1Layout, which therefore must already be loaded. 310 refills it on
				// every reset, so negating entry 0 there never touches world1Layout.
				this.mapLayout = new short[this.world1Layout.length];
				this.runPhase1Layer(graphics, 310, time, dx, dy, x, y);
				break;
			case 303:
				this.world1Layout = null;
				this.world1Placements = null;
				this.world1Spawns = null;
				this.backBuffer = null;
				this.releaseSprites();
				GameScreen.releaseSlot(8);
				GameScreen.releaseSlot(20);
				GameScreen.releaseSlot(24);
				GameScreen.releaseSlot(25);
				GameScreen.releaseSlot(27);
				// Image 26 is only requested while locked, so it is only released then.
				if (!optionRecord.isHardMode()) {
					GameScreen.releaseSlot(26);
				}

				GameScreen.releaseOverlaySlot();
				break;
			case 304: {
				int elapsed;
				if (this.lastPhaseUpdate < 0L) {
					this.lastPhaseUpdate = time;
				}

				// The clock restarts on the first tick after a reset, since 310 sets lastPhaseUpdate to
				// -1. Negative gaps and gaps over 500 are dropped, and all time freezes unless
				// frameState is 5, so a pause or stall never makes the animations jump.
				if ((elapsed = (int) (time - this.lastPhaseUpdate)) < 0) {
					elapsed = 0;
				}

				if (elapsed > 500) {
					elapsed = 0;
				}

				if (this.frameState != 5) {
					elapsed = 0;
				}

				this.lastPhaseUpdate = time;
				if (this.playerSprite.facingLeft && this.headTimer == -1 && this.playerSprite.frame == 12 && this.playerSprite.overlaps(this.headActor)) {
					this.headTimer = 0;
					this.addPoints(30, 0, time, this.headActor.x, this.headActor.y - 3072, (byte) 11);
					this.roundCounters.recordEvent(15);
				}

				if (this.headTimer != -1) {
					// headTimer counts elapsed time, turned into frames at 60 per second. Frames
					// 0..17 move the head offset outward and 18..35 bring it back (36 - n). For
					// example, headTimer 400 gives frame 24, which gives 12. The first frame past
					// the turn also starts the drop, but only once.
					this.headOffsetX = this.headTimer * 60 / 1000;
					if (this.headOffsetX < 36) {
						if (this.headOffsetX >= 18) {
							this.headOffsetX = 36 - this.headOffsetX;
							if (this.dropTimer == -1 && !this.dropped) {
								this.dropTimer = 0;
							}
						}

						// Frame 18 maps to 18, one past the 17-step scale, so it is capped.
						if (this.headOffsetX > 17) {
							this.headOffsetX = 17;
						}

						// The offset is the step's share of the horizontal gap between the two
						// sprites, in 1/256 pixel units. It is multiplied before dividing by 17 so
						// that small steps do not round to zero.
						this.headOffsetX *= this.fallingObjectSprite.x + (this.fallingObjectSprite.panelRows << 8) - (this.headActor.x + (this.headActor.lineCount << 8));
						this.headOffsetX /= 17;
						this.headTimer += elapsed;
					} else {
						this.headTimer = -1;
						this.headOffsetX = 0;
					}
				}

				if (!this.dropped) {
					if (this.dropTimer != -1) {
						// The fall grows by 750 units (about 3 px) per 60 Hz frame. 75008 is the
						// floor (293 px). Once the fall reaches more than 12000 past the floor,
						// the drop ends. Before that, dropDistance is clamped so the sprite rests
						// on the floor.
						this.dropDistance = this.dropTimer * 60 / 1000;
						this.dropDistance *= 750;
						if (this.fallingObjectSprite.y + this.dropDistance > 75008) {
							this.fallingObjectSprite.frame = 3;
							if (12000 < this.dropDistance - (75008 - this.fallingObjectSprite.y)) {
								this.dropped = true;
								this.dropTimer = -1;
							}

							this.dropDistance = 75008 - this.fallingObjectSprite.y;
						} else {
							this.fallingObjectSprite.frame = 2;
							// The boss test runs only once per drop: bossChecked is set whether or
							// not the sprites overlap horizontally.
							if (!this.dropBossChecked && this.fallingObjectSprite.y + this.dropDistance > this.bossSprite.y + (this.bossSprite.mode << 8)) {
								// The sum of the half widths is shifted as a whole, because +
								// binds tighter than <<.
								int reach = this.bossSprite.panelRows + this.fallingObjectSprite.panelRows << 8;
								if (this.fallingObjectSprite.x + reach >= this.bossSprite.x && this.fallingObjectSprite.x - reach <= this.bossSprite.x) {
									if (!this.isBossKnockedAway() && !this.isBossStunned()) {
										this.dropped = true;
										this.bossSprite.startTime = -1;
										this.bossSprite.counter = 0;
										this.bossSprite.baseX = this.bossSprite.x;
										this.bossSprite.baseY = this.bossSprite.y;
										this.bossSprite.frame = 10;
										this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
										this.bossSprite.state = 81;
									}

									// A deeper hit scores more: 1000 by default, 2000 past 44544
									// and 3000 past 58368.
									int points = 1000;
									if (this.fallingObjectSprite.y + this.dropDistance > 44544) {
										points = 2000;
									}

									if (this.fallingObjectSprite.y + this.dropDistance > 58368) {
										points += 1000;
									}

									this.roundCounters.recordEvent(19);
									this.addPoints(points, 1, time, this.screenWidth << 7, 21504, (byte) 12);
								}

								this.dropBossChecked = true;
							}
						}

						if (this.dropTimer != -1) {
							this.dropTimer += elapsed;
						}
					} else {
						this.fallingObjectSprite.frame = 1;
					}
				}
				break;
			}
			case 305:
				this.drawLayers(graphics, x + dx, y + dy, time);
				break;
			case 306:
				// Actors are drawn only above 999999. The falling sprite stops drawing once the
				// drop has ended.
				if (time > 999999) {
					this.drawSlotIcon(graphics, 0, this.headActor.x + this.headOffsetX, this.headActor.y);
					if (!this.dropped) {
						this.drawSlotIcon(graphics, this.fallingObjectSprite.frame, this.fallingObjectSprite.x, this.fallingObjectSprite.y + this.dropDistance);
					}
				}

				this.drawPlacements(graphics, this.frontIds.length - 1, x, y, time);
				break;
			case 307: {
				// Pieces appear one per 80 units after time 1000. For example, 1400 gives 5. They
				// only fly in once every cell is active.
				int shown = (time - 1000) / 80;

				for (int index = 0; index < this.itemsToCatch; index++) {
					int column = index >> 2;
					// Cells fill four rows per column. With 24 cells that makes columns 0..5, and
					// column 5 also draws its right edge.
					int row = index & 3;
					if (index < shown && this.itemsCaught == this.itemsToCatch) {
						GameScreen.drawPlayerHud(
								graphics,
								0,
								this.throwerSprite.x + (x + this.pieceOffsets[index + index] * 6 / 4 << 8),
								y + (-3 + this.pieceOffsets[index + index + 1] * 6 / 4) << 8
						);
					} else if (index < this.itemsCaught) {
						GameScreen.drawPlayerHud(
								graphics,
								0,
								x + 16 + 4 + (column << 3) << 8,
								y + 67 + 8 - row * 9 << 8
						);
					} else if (!optionRecord.isStageMode()) {
						graphics.setColor(82, 44, 0);
						graphics.drawLine(x + 16 + (column << 3), y + 64 - row * 9, x + 16 + (column << 3), y + 64 + 9 - row * 9);
						graphics.drawLine(x + 16 + (column << 3), y + 64 + 9 - row * 9, x + 16 + 8 + (column << 3), y + 64 + 9 - row * 9);
						if (column == 5) {
							graphics.drawLine(x + 16 + 8 + (column << 3), y + 64 - row * 9, x + 16 + 8 + (column << 3), y + 64 + 9 - row * 9);
						}
					}
				}
			}
			break;
			case 308:
				this.drawStatusBar(graphics, x, dx, dy, 4, 24, 97);
				break;
			case 309:
				this.drawLivesAndLevel(graphics, time, x, y);
				break;
			case 310:
				this.backLayerX[0] = 0;
				this.backLayerY[0] = 0;
				this.backLayerShowAt[0] = 0;
				if (optionRecord.isStageMode()) {
					this.slotX[0] = 0;
					this.slotY[0] = 102;
					this.overlayShowAt[0] = 24;
					this.slotX[1] = 224;
					this.slotY[1] = 102;
					this.overlayShowAt[1] = 33;
					this.slotX[2] = 0;
					this.slotY[2] = 290;
					this.overlayShowAt[2] = -1000;
				} else {
					this.slotX[2] = 0;
					this.slotY[2] = 102;
					this.overlayShowAt[2] = 24;
					this.slotX[3] = 224;
					this.slotY[3] = 102;
					this.overlayShowAt[3] = 33;
					this.slotX[4] = 0;
					this.slotY[4] = 288;
					this.overlayShowAt[4] = -1000;
				}

				for (int index = 0; index < this.world1Layout.length; index++) {
					this.mapLayout[index] = this.world1Layout[index];
				}

				if (!optionRecord.isHardMode()) {
					this.mapLayout[0] = (short) (-this.mapLayout[0]);
				}

				this.placements = this.world1Placements;
				this.throwTable = this.world1Spawns;
				this.itemsToCatch = 24;
				this.throwRow = 25;
				this.landingRow = 280;
				this.sinkRow = this.landingRow + 12;
				this.throwAreaWidth = 64;
				this.sinkRate = 48;
				this.columnOriginX = 74;
				this.gridStep = 8;
				this.gridHalf = 8;
				// The sprite position is taken from placementX and placementY just after this call, so
				// the call must come first.
				this.findPlacement(408, 0);
				// Sprite positions are in 1/256 pixel units.
				this.fallingObjectSprite.x = this.placementX << 8;
				this.fallingObjectSprite.y = this.placementY << 8;
				this.fallingObjectSprite.frame = 1;
				this.fallingObjectSprite.facingLeft = false;
				this.fallingObjectSprite.mode = -15;
				this.fallingObjectSprite.lineCount = -6;
				this.fallingObjectSprite.subState = -1;
				this.fallingObjectSprite.panelRows = 6;
				this.fallingObjectSprite.scrollLimit = 0;
				this.fallingObjectSprite.panelY = 0;
				this.findPlacement(407, 0);
				this.headActor.x = this.placementX << 8;
				this.headActor.y = this.placementY << 8;
				this.headActor.frame = 1;
				this.headActor.facingLeft = false;
				this.headActor.mode = -22;
				this.headActor.lineCount = -4;
				this.headActor.subState = -1;
				this.headActor.panelRows = 4;
				this.headActor.scrollLimit = 0;
				this.headActor.panelY = 0;
				// headTimer, dropTimer and lastPhaseUpdate use -1 to mean not running.
				this.headTimer = -1;
				this.headOffsetX = 0;
				this.dropDistance = 0;
				this.dropTimer = -1;
				this.dropped = false;
				this.lastPhaseUpdate = -1L;
				break;
			case 311:
				if (optionRecord.isStageMode()) {
					// The background is built once from image 20, and then 20 is released. This
					// step must come after 301 and before 303. The locked overlay is burnt in at a
					// y that differs by one pixel per layout.
					this.backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].frameWidth, GameScreen.getSlotArray(20)[0].frameHeight);
					this.tileGradientX(this.backBuffer, false, 68, 62, 68, 47, 267, 106, 127, 87);
					this.tileGradientY(this.backBuffer, true, 0, 179, 126, 282, 75, 109, 100, 221);
					GameScreen.getSlotArray(20)[0].draw(this.backBuffer.getGraphics(), 0, 0, 0);
					GameScreen.releaseSlot(20);
					if (!optionRecord.isHardMode()) {
						GameScreen.getSlotArray(26)[0].draw(this.backBuffer.getGraphics(), 110, 195, 0);
						GameScreen.releaseSlot(26);
					}
				} else {
					this.backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].frameWidth, GameScreen.getSlotArray(20)[0].frameHeight);
					GameScreen.getSlotArray(20)[0].draw(this.backBuffer.getGraphics(), 0, 0, 0);
					GameScreen.releaseSlot(20);
					if (!optionRecord.isHardMode()) {
						GameScreen.getSlotArray(26)[0].draw(this.backBuffer.getGraphics(), 110, 194, 0);
						GameScreen.releaseSlot(26);
					}
				}
				break;
			default:
				break;
		}
	}

	private void runPhase2Layer(Graphics graphics, int event, int time, int dx, int dy, int x, int y) {
		switch (event) {
			case 301:
				GameScreen.resetCounters();
				if (optionRecord.isStageMode()) {
					GameScreen.setSlot(20, 21505);
					GameScreen.setSlot(22, 11267);
					GameScreen.setSlot(23, 11268);
					GameScreen.setSlot(24, 59393);
				} else {
					GameScreen.setSlot(20, 21504);
					GameScreen.setSlot(22, 11267);
					GameScreen.setSlot(23, 11268);
					GameScreen.setSlot(24, 59393);
				}

				this.loadSprites();
				this.loadMachineSlots();
				GameScreen.setSlot(8, 23552);
				this.loadWorldTables(2);
				this.loadMachineSlots();
				break;
			case 302:
				int count;
				if (optionRecord.isStageMode()) {
					count = 1;
				} else {
					count = 2;
				}

				// The normal layout has a second back entry that uses image 20 directly. 311
				// therefore keeps 20 loaded there and builds a buffer only for the alt layout.
				this.backIds = new byte[count];
				this.backLayerX = new int[count];
				this.backLayerY = new int[count];
				this.backLayerShowAt = new int[count];
				if (optionRecord.isStageMode()) {
					this.backIds[0] = -1;
				} else {
					this.backIds[0] = 20;
					this.backIds[1] = -1;
				}

				this.frontIds = new byte[3];
				this.slotX = new int[3];
				this.slotY = new int[3];
				this.overlayShowAt = new int[3];
				this.runPhase2Layer(graphics, 310, time, dx, dy, x, y);
				break;
			case 303:
				GameScreen.releaseSlot(20);
				GameScreen.releaseSlot(22);
				GameScreen.releaseSlot(23);
				GameScreen.releaseSlot(24);
				GameScreen.releasePendingSlots();
				this.world2Layout = null;
				this.world2Placements = null;
				this.world2Cells = null;
				this.bobOffsets = null;
				this.world2Spawns = null;
				this.backBuffer = null;
				this.releaseSprites();
				GameScreen.releaseSlot(8);
				break;
			case 304:
				this.machineFrame = 4;
				if (this.machineCycleStart != -1) {
					// Each step is 16 time units after machineCycleStart. At step 27 the player and boss
					// move to their next actions, each only if it is still in the expected one.
					// machineFrame ramps 4→0 over steps 0..7, stays at 0, rises 1..3 on steps 28..30,
					// and the alert ends at 31.
					int step = time - this.machineCycleStart >> 4;
					int index = step;
					int alertPhase = step;
					if (step >= 27) {
						if (this.playerSprite.state == 78) {
							this.placePlayer(79, this.playerSprite.x, this.playerSprite.y, time);
						}

						if (this.bossSprite.state == 62) {
							this.bossSprite.state = 63;
							this.bossSprite.startTime = time;
							this.bossSprite.counter = 0;
						}
					}

					if (alertPhase >= 31) {
						this.machineCycleStart = -1;
					} else if (alertPhase >= 28) {
						this.machineFrame = alertPhase - 27;
					} else if (alertPhase < 3) {
						this.machineFrame = 4;
					} else if (alertPhase < 5) {
						this.machineFrame = 3;
					} else if (alertPhase < 7) {
						this.machineFrame = 2;
					} else if (alertPhase < 8) {
						this.machineFrame = 1;
					} else {
						this.machineFrame = 0;
					}

					// bobOffsets is indexed by step. Any step outside the table leaves no offset.
					if (index >= 0 && index < this.bobOffsets.length) {
						this.machineBobY = this.bobOffsets[index] << 8;
					} else {
						this.machineBobY = 0;
					}
				}
				break;
			case 305:
				this.drawLayers(graphics, x + dx, y + dy, time);
				break;
			case 306: {
				int now = dx;
				// The moving pieces are drawn only from 60 on. Here dx carries the time.
				if (time >= 60) {
					if (this.lastPhaseUpdate < 0L) {
						this.lastPhaseUpdate = now;
					}

					int elapsed;
					if ((elapsed = (int) (now - this.lastPhaseUpdate)) < 0) {
						elapsed = 0;
					}

					if (elapsed > 500) {
						elapsed = 0;
					}

					if (this.frameState != 5) {
						elapsed = 0;
					}

					this.lastPhaseUpdate = now;
					// swingY swings between 0 and 11008 (43 px), moving twice elapsed*1.5 per
					// tick, and reverses at each end.
					int step = elapsed * 6 / 4;
					if (this.swingDirection < 0) {
						this.swingY -= step << 1;
						if (this.swingY <= 0) {
							this.swingDirection = 1;
							this.swingY = 0;
						}
					} else {
						this.swingY += step << 1;
						if (this.swingY >= 11008) {
							this.swingDirection = -1;
							this.swingY = 11008;
						}
					}

					// During action 81 the level follows the player instead, so top becomes player
					// y - 19712.
					if (this.playerSprite.state == 81) {
						this.swingY = this.playerSprite.y - 19712 - -2560;
					}

					// Masking with -256 drops the fraction, so the piece sits on a whole pixel.
					int top = this.swingY - 2560 & -256;
					this.machineBobSprite.draw(graphics, 0, this.machineSprite.x - 4608, this.machineSprite.y + this.machineBobY - 2688, false);
					this.machineSprite.draw(graphics, this.machineFrame, this.machineSprite.x, this.machineSprite.y, false);
					this.machineSprite.draw(graphics, 5, this.machineSprite.x, this.machineSprite.y, false);
					// now>>9 changes every 512 time units. It gives a -2..1 jitter here and cycles
					// frames 2..4 below, offset by half a period.
					this.machineSwingSprite.draw(graphics, 0, this.machineSprite.x + (3 & now >> 9) - 2, top, false);
					int base = top + 16128 - 7680;
					this.machineSwingSprite.draw(graphics, 1, this.machineSprite.x, base, false);
					this.machineSwingSprite.draw(graphics, 2 + (now + 256 >> 9) % 3, this.machineSprite.x, base, false);
				}

				this.drawPlacements(graphics, 2, x, y, time);
				break;
			}
			case 307: {
				int tick = (time - 10) / 80;

				for (int index = 0; index < this.itemsToCatch; index++) {
					// world2Cells holds triples of x, y and frame offset per cell. Inactive cells
					// use the frame two further on.
					int frame = 10 + this.world2Cells[index * 3 + 2];
					if (index >= this.itemsCaught) {
						frame += 2;
					}

					int pieceY = y + this.world2Cells[index * 3 + 1] << 8;
					// Once all cells are active and dy is set, one cell at a time is shifted 768
					// units (3 px). The shift moves to the next cell every 320 time units.
					if (this.itemsCaught == this.itemsToCatch && dy != 0 && index == (tick >> 2) % this.itemsToCatch) {
						pieceY += 768;
					}

					GameScreen.drawPlayerHud(graphics, frame, x + this.world2Cells[index * 3] << 8, pieceY);
				}
			}
			break;
			case 308:
				this.drawStatusBar(graphics, x, dx, dy, 4, 28, 97);
				break;
			case 309:
				this.drawLivesAndLevel(graphics, time, x, y);
				break;
			case 310:
				this.backLayerX[0] = 0;
				this.backLayerY[0] = 0;
				this.backLayerShowAt[0] = 0;
				if (!optionRecord.isStageMode()) {
					// The second timer slot exists only in the normal layout.
					this.backLayerX[1] = 163;
					this.backLayerY[1] = 12;
					this.backLayerShowAt[1] = 41;
				}

				this.frontIds[0] = 22;
				this.slotX[0] = 0;
				this.slotY[0] = 156;
				this.overlayShowAt[0] = 24;
				this.frontIds[1] = 23;
				this.slotX[1] = 224;
				this.slotY[1] = 156;
				this.overlayShowAt[1] = 33;
				this.frontIds[2] = 24;
				this.slotX[2] = 0;
				this.slotY[2] = 288;
				this.overlayShowAt[2] = -1000;
				this.mapLayout = this.world2Layout;
				this.placements = this.world2Placements;
				this.throwTable = this.world2Spawns;
				this.itemsToCatch = 16;
				this.throwRow = 42;
				this.landingRow = 280;
				this.sinkRow = this.landingRow + 12;
				this.throwAreaWidth = 64;
				this.sinkRate = 48;
				this.columnOriginX = 111;
				this.gridStep = 4;
				this.gridHalf = 8;
				this.machineSprite.state = 0;
				this.machineCycleStart = -1;
				this.machineBobSprite.state = 0;
				this.machineBobY = 0;
				this.machineSwingSprite.state = 0;
				this.swingY = 0;
				this.swingDirection = 1;
				this.lastPhaseUpdate = -1L;
				this.findPlacement(415, 0);
				this.machineSprite.x = this.placementX << 8;
				this.machineSprite.y = this.placementY << 8;
				break;
			case 311:
				if (optionRecord.isStageMode()) {
					this.backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].frameWidth, GameScreen.getSlotArray(20)[0].frameHeight);
					this.tileGradientX(this.backBuffer, true, 0, 0, 0, 64, 178, 101, 84, 238);
					Image strip = Image.createImage(74, 214);
					this.tileGradientY(strip, false, 0, 66, 0, 0, 214, 124, 0, 0);
					// Anchor 20 is TOP|LEFT.
					this.backBuffer.getGraphics().drawImage(strip, 29, 64, 20);
					GameScreen.getSlotArray(20)[0].draw(this.backBuffer.getGraphics(), 0, 0, 0);
					GameScreen.releaseSlot(20);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Any failure, null or non-numeric text included, yields def.
	 */
	public static int parseIntOrDefault(String str, int def) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return def;
	}

	private void runPhase3Layer(Graphics g, int state, int time, int dx, int dy, int xpos, int ypos) {
		switch (state) {
		case 301: // load a level
			GameScreen.resetCounters();
			if (optionRecord.isStageMode()) {
				GameScreen.setSlot(20, 31746);
				GameScreen.setSlot(23, 31748);
				GameScreen.setSlot(25, 59393);
			} else {
				GameScreen.setSlot(20, 31745);
				GameScreen.setSlot(23, 31747);
				GameScreen.setSlot(24, 31750);
				GameScreen.setSlot(25, 59393);
			}
			// Skips the sprite load and slot 13 when finished is set. State 303 still marks slot
			// 13 dirty.
			if (!finished) {
				loadSprites(); // load the sprite data for the level
				GameScreen.setSlot(13, 31751);
			}
			GameScreen.setSlot(17, 31749);
			if (!finished && optionRecord.isStageMode()) {
				GameScreen.setSlot(15, 31744);
			}
			loadWorldTables(3);
			return;
		case 302:
			if (optionRecord.isStageMode()) {
				backIds = new byte[1];
				backLayerX = new int[backIds.length];
				backLayerY = new int[backIds.length];
				backLayerShowAt = new int[backIds.length];
				backIds[0] = -1;
				frontIds = new byte[2];
				slotX = new int[frontIds.length];
				slotY = new int[frontIds.length];
				overlayShowAt = new int[frontIds.length];
				frontIds[0] = 23;
				frontIds[1] = 25;
			} else {
				backIds = new byte[1];
				backLayerX = new int[backIds.length];
				backLayerY = new int[backIds.length];
				backLayerShowAt = new int[backIds.length];
				backIds[0] = 20;
				frontIds = new byte[3];
				slotX = new int[frontIds.length];
				slotY = new int[frontIds.length];
				overlayShowAt = new int[frontIds.length];
				frontIds[0] = 23;
				frontIds[1] = 24;
				frontIds[2] = 25;
			}
			// Sized from world3Layout, so state 301 (loadWorldTables(3)) must run before 302. After
			// 303 that table is null and 301 is needed again.
			mapLayout = new short[world3Layout.length];
			// State 310 fills slotX, slotY and overlayShowAt by fixed index, so the array lengths set
			// just above must match the indices it writes.
			runPhase3Layer(g, 310, time, dx, dy, xpos, ypos);
			return;
		case 303: // end level
			GameScreen.releaseSlot(20);
			if (optionRecord.isStageMode()) {
				GameScreen.releaseSlot(23);
				GameScreen.releaseSlot(25);
			} else {
				GameScreen.releaseSlot(23);
				GameScreen.releaseSlot(24);
				GameScreen.releaseSlot(25);
			}
			// event here that resources can be released
			world3Layout = null;
			world3Spawns = null;
			state13Path0 = null;
			state13Path1 = null;
			backBuffer = null;
			releaseSprites();
			GameScreen.releaseSlot(13);
			GameScreen.releaseSlot(17);
			if (optionRecord.isStageMode()) {
				GameScreen.releaseSlot(15);
			}
			return;
		case 304: // update state
			int delta = time;
			// lastPhaseUpdate is -1 right after state 310, so the first update after a level load takes
			// the current time as its start and adds a step of 0.
			if (0 > lastPhaseUpdate) { 
				lastPhaseUpdate = delta;
			}
			delta = (int)(delta - lastPhaseUpdate);
			if (0 > delta) {
				delta = 0;
			}
			// A gap over 500 ms, or a clock that went backwards, adds nothing, so a pause cannot
			// jump the platform to its far stop.
			if (delta > 500) {
				delta = 0;
			}
			// The platform timer only runs while frameState is 5. Otherwise the tick is still
			// recorded, so no backlog builds up.
			if (5 != frameState) {
				delta = 0;
			}
			lastPhaseUpdate = time;
			elapsed += delta;
			int prevBonus = platformX;
			boolean idle = playerSprite.x>>8 == 120 && 
				(61 == playerSprite.state || 
						62 == playerSprite.state);
			// platformPhase works here as the platform phase: 0 waits at platformMinX, 1 moves down to
			// platformMaxX, 2 waits at platformMaxX, 3 moves back up. A wait ends when an idle player has
			// crossed the stop or after 8000 ms.
			switch (platformPhase) {
			case 0:
			if (idle) {
				// The shift applies to the whole sum: (141+17)<<8 = 40448, the same fixed-point
				// scale as posY.
				if (platformMaxX+17<<8 < playerSprite.y) {
					platformPhase++;
				}
			} else if (elapsed > 8000) {
				platformPhase++;
			}
			break;
			case 1:
			// platformX is 8.8 fixed point. Adding delta<<4 moves 16/256 px per ms, so the 15 px
			// between 126 and 141 take 240 ms.
			platformX += delta<<4;
			if ((platformX>>8) >= platformMaxX) {
				platformPhase = 2;
				platformX = platformMaxX<<8;
				elapsed = 0;
				ridingPlatform = false;
			}
			// Entries 0 and 4 of the layout follow the platform 17 px either side of its pixel
			// row. At the start that gives 109 and 143.
			mapLayout[0] = (short) ((platformX>>8)-17);
			mapLayout[4] = (short) ((platformX>>8)+17);
			break;
			case 2:
			if (idle) {
				// Read as (platformMinX-17)<<8: (126-17)<<8 = 27904.
				if (platformMinX-17<<8 > playerSprite.y) {
					platformPhase++;
				}
			} else if (elapsed > 8000) {
				platformPhase++;
			}
			break;
			case 3:
			platformX -= delta<<4;
			if ((platformX>>8) <= platformMinX) {
				platformPhase = 0;
				platformX = platformMinX<<8;
				elapsed = 0;
				ridingPlatform = false;
			}
			mapLayout[0] = (short) ((platformX>>8)-17);
			mapLayout[4] = (short) ((platformX>>8)+17);
			break;
			}
			// carry the player along with the moving platform
			if (ridingPlatform && playerSprite.x>>8 < 147 && platformMinX-17<<8 <= playerSprite.y
					&& platformMaxX+17<<8 >= playerSprite.y) {
				// Both values are 8.8 fixed point, so the player moves by exactly the platform's
				// step this tick.
				playerSprite.y += platformX-prevBonus;
			}
			return;
		case 305: // render layers
			drawLayers(g, xpos+dx, ypos+dy, time);
			return;
		case 306:
			drawPlatform(g);
			drawPlacements(g, frontIds.length-1, xpos, ypos, time);
			return;
		case 307: // render animated layers
			// Reveal progress from time, one step per 80 ms after the first second. For example
			// 2600 gives 20. A nonzero dy shows the full count.
			int revealLimit = (time-1000)/80;
			if (0 != dy) {
				revealLimit = itemsToCatch;
			}
			int shown;
			if ((shown = itemsCaught) == itemsToCatch) {
				GameScreen.getSlotArray(frontIds[0])[0].draw(g, xpos+slotX[0], 
						ypos+slotY[0], 0);
			} else if (shown > 0) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				short imageHeight;
				int travel = (imageHeight = GameScreen.getSlotArray(frontIds[0])[0].frameHeight)-13;
				// The count is reduced by one and capped by time. Dividing by itemsToCatch-2 (22
				// here) brings the clip top from slotY+height-5 at 0 down to slotY+8 at 22, so the
				// image is uncovered from the bottom up.
				if (--shown > revealLimit) {
					shown = revealLimit;
				}
				// clipRect intersects with the current clip, so the saved clip is restored right
				// after the draw.
				g.clipRect(0, slotY[0]+(imageHeight-5)-travel*shown/(itemsToCatch-2)+ypos,
					screenWidth, screenHeight);
				GameScreen.getSlotArray(frontIds[0])[0].draw(g, xpos+slotX[0], 
						ypos+slotY[0], 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (time > 15) {
				drawPlatform(g);
			}
			return;
		case 308: // render HUD
			drawStatusBar(g, xpos, dx, dy, 4, 28, 97);
			return;
		case 309:
			drawLivesAndLevel(g, time, xpos, ypos);
			return;
		case 310:
			if (optionRecord.isStageMode()) {
				backLayerX[0] = 0;
				backLayerY[0] = 0;
				backLayerShowAt[0] = 0;
				slotX[0] = 113;
				slotY[0] = 76;
				overlayShowAt[0] = -1;
				slotX[1] = 0;
				slotY[1] = 291;
				overlayShowAt[1] = -1000;
			} else {
				backLayerX[0] = 0;
				backLayerY[0] = 0;
				backLayerShowAt[0] = 0;
				slotX[0] = 113;
				slotY[0] = 76;
				overlayShowAt[0] = -1;
				slotX[1] = 90;
				slotY[1] = 61;
				overlayShowAt[1] = 50;
				slotX[2] = 0;
				slotY[2] = 288;
				overlayShowAt[2] = -1000;
			}
			for (int c = 0; c < world3Layout.length; c++) {
				mapLayout[c] = world3Layout[c];
			}
			placements = GameScreen.spritePlacements;
			throwTable = world3Spawns;
			itemsToCatch = 24;
			throwRow = 26;
			landingRow = 280;
			sinkRow = landingRow+12;
			throwAreaWidth = 64;
			sinkRate = 48;
			columnOriginX = 74;
			gridStep = 4;
			gridHalf = 16;
			platformMinX = 126;
			platformMaxX = 141;
			platformTop = 105;
			// 8064<<2 = 32256, and 32256>>8 = 126, so the platform starts at platformMinX.
			platformX = 8064<<2;
			platformPhase = 0;
			elapsed = 0;
			mapLayout[0] = (short) ((platformX>>8)-17);
			mapLayout[4] = (short) ((platformX>>8)+17);
			lastPhaseUpdate = -1;
			return;
		case 311: // render bg
			if (optionRecord.isStageMode()) {
				backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].frameWidth,
						GameScreen.getSlotArray(20)[0].frameHeight);
				Graphics bufferGraphics = backBuffer.getGraphics();
				tileGradientX(backBuffer, true, 0, 0, 0, 0, 242, 207, 235, 207);
				if (screenHeight > 242) {
					// Fills the strip below row 242 with a second gradient, 78 px high on a 320 px
					// screen.
					Image lowerStrip = Image.createImage(screenWidth, screenHeight-242);
					tileGradientX(lowerStrip, false, 0, 189, 215, 189, 20, 52, 54, 116);
					bufferGraphics.drawImage(lowerStrip, 0, 242, Graphics.TOP | Graphics.LEFT);
				}
				// Once slot 20 is drawn into the back buffer it is marked dirty, since later
				// frames draw from the buffer.
				GameScreen.getSlotArray(20)[0].draw(bufferGraphics, 0, 0, 0);
				GameScreen.releaseSlot(20);
			}
			return;
		}
		return;
	}
	
	private void runPhase4Layer(Graphics g, int state, int time, int dx, int dy, int xpos, int ypos) {
		switch (state) {
		case 301:
			GameScreen.resetCounters();
			GameScreen.setSlot(20, 41984);
			GameScreen.setSlot(21, 11267);
			GameScreen.setSlot(22, 11268);
			GameScreen.setSlot(23, 59393);
			GameScreen.setSlot(24, 41985);
			if (!optionRecord.isHardMode()) {
				GameScreen.setSlot(25, 41986);
			}
			loadSprites();
			loadWorldTables(4);
			return;
		case 302:
			backIds = new byte[1];
			backLayerX = new int[backIds.length];
			backLayerY = new int[backIds.length];
			backLayerShowAt = new int[backIds.length];			
			backIds[0] = -1;

			frontIds = new byte[5];
			slotX = new int[frontIds.length];
			slotY = new int[frontIds.length];
			overlayShowAt = new int[frontIds.length];
			
			mapLayout = new short[world4Layout.length];
			runPhase4Layer(g, 310, time, dx, dy, xpos, ypos);
			return;
		case 303:
			GameScreen.releaseSlot(20);
			GameScreen.releaseSlot(21);
			GameScreen.releaseSlot(22);
			GameScreen.releaseSlot(23);
			GameScreen.releaseSlot(24);
			// event here that resources can be released
			world4Layout = null;
			world4Placements = null;
			world4Spawns = null;
			backBuffer = null;
			releaseSprites();
			return;
		case 304:
			return;
		case 305:
			drawLayers(g, xpos+dx, ypos+dy, time);
			return;
		case 306:
			drawPlacements(g, 4, xpos, ypos, time);
			return;
		case 307:
			int offsetY = 0;
			if (itemsCaught < itemsToCatch) {
				offsetY -= 4;
			}
			// The image rises 2 px per missing item and 4 px more while any are missing. For
			// example, 20 of 24 gives -12.
			int top = offsetY - 2*(itemsToCatch-itemsCaught);
			GameScreen.getSlotArray(24)[0].draw(g, 
					xpos+34, ypos+top, 0);
			return;
		case 308:
			drawStatusBar(g, xpos, dx, dy, 4, 28, 97);
			return;
		case 309:
			drawLivesAndLevel(g, time, xpos, ypos);
			return;
		case 310:
			backLayerX[0] = 0;
			backLayerY[0] = 0;
			backLayerShowAt[0] = 0;
			
			frontIds[0] = 21;
			slotX[0] = 0;
			slotY[0] = 102;
			overlayShowAt[0] = 24;
			
			frontIds[1] = 22;
			slotX[1] = 224;
			slotY[1] = 102;
			overlayShowAt[1] = 29;

			frontIds[2] = 21;
			slotX[2] = 0;
			slotY[2] = 156;
			overlayShowAt[2] = 33;
			
			frontIds[3] = 22;
			slotX[3] = 224;
			slotY[3] = 156;
			overlayShowAt[3] = 39;
			
			frontIds[4] = 23;
			slotX[4] = 0;
			slotY[4] = 288;
			overlayShowAt[4] = -1000;
			
			for (int c = 0; c < world4Layout.length; c++) {
				mapLayout[c] = world4Layout[c];
			}
			if (!optionRecord.isHardMode()) {
				// Outside hard mode the first layout entry is sign-flipped on the copy only.
				// world4Layout is left as loaded.
				mapLayout[0] = (short) -mapLayout[0];
			}
			placements = world4Placements;
			throwTable = world4Spawns;
			itemsToCatch = 24;
			throwRow = 25;
			landingRow = 280;
			sinkRow = landingRow+12;
			throwAreaWidth = 64;
			sinkRate = 48;
			columnOriginX = 74;
			gridStep = 8;
			gridHalf = 8;
			return;
		case 311:
			backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].frameWidth,
					GameScreen.getSlotArray(20)[0].frameHeight);					
			tileGradientX(backBuffer, true, 0, 1, 0, 1, 158, 165, 
					0, 206);
			GameScreen.getSlotArray(20)[0].draw(backBuffer.getGraphics(), 
					0, 0, 0);
			GameScreen.releaseSlot(20);
			if (!optionRecord.isHardMode()) {
				GameScreen.getSlotArray(25)[0].
					draw(backBuffer.getGraphics(), 115, 256, 0);
				GameScreen.releaseSlot(25);
			}
			return;
		}
		return;
	}

	private void runPhase5Layer(Graphics g, int state, int time, int dx, int dy, int xpos, int ypos) {
		switch (state) {
		case 301:
			GameScreen.resetCounters();
			GameScreen.setSlot(20, 52224);
			GameScreen.setSlot(21, 11267);
			GameScreen.setSlot(22, 11268);
			GameScreen.setSlot(23, 59393);
			loadSprites();
			GameScreen.setSlot(14, 52225);
			loadWorldTables(5);
			return;
		case 302:
			backIds = new byte[1];
			backLayerX = new int[backIds.length];
			backLayerY = new int[backIds.length];
			backLayerShowAt = new int[backIds.length];			
			backIds[0] = -1;

			frontIds = new byte[3];
			slotX = new int[frontIds.length];
			slotY = new int[frontIds.length];
			overlayShowAt = new int[frontIds.length];
			runPhase5Layer(g, 310, time, dx, dy, xpos, ypos);
			return;
		case 303:
			GameScreen.releaseSlot(20);
			GameScreen.releaseSlot(21);
			GameScreen.releaseSlot(22);
			GameScreen.releaseSlot(23);
			// event here that resources can be released
			world5Layout = null;
			world5Placements = null;
			backBuffer = null;
			releaseSprites();
			GameScreen.releaseSlot(14);
			return;
		case 304:
			return;
		case 305:
			drawLayers(g, xpos+dx, ypos+dy, time);
			return;
		case 306:
			drawPlacements(g, 2, xpos, ypos, time);
			return;
		case 307:
			return;
		case 308:
			Sprite fontNormal = GameScreen.getSharedFont(3);
			Sprite fontBright = GameScreen.getSharedFont(6);
			GameScreen.drawTextBuffer(g, 
				resetText().append('1').append('%').append('&'), 
				fontNormal,	xpos+4, ypos);
			drawScore(g, dx, xpos+4+24, ypos, 4);
			GameScreen.drawTextBuffer(g, 
					resetText().append('T').append('O').append('P'), 
					fontBright,	xpos+97, ypos);
			drawScore(g, dy, xpos+122, ypos, 2);
			return;
		case 309:
			if (time>=0) {
				// The shift covers the whole sum: (xpos+208)<<8, matching the fixed-point
				// coordinates drawPlayerHud takes.
				GameScreen.drawPlayerHud(g, 3, xpos+(143+65)<<8, ypos+(40+20)<<8);
			}
			if (time>=1) {
				Sprite numberSpr = GameScreen.getSharedFont(3);
				GameScreen.drawTextBuffer(g, resetText().append(':'), 
						numberSpr,	xpos+(147+65), ypos+32+20);
				GameScreen.drawTextBuffer(g, resetText().append(itemsCaught), 
						numberSpr,	xpos+(154+65), ypos+32+20);
			}
			if (time>=3) {
				Sprite numberSpr = GameScreen.getSharedFont(9);
				// remaining seconds of the 90 second limit
				int secondsLeft = (90000-dx)/1000;
				if (0 != dy) {
					secondsLeft = (90000-roundEndTime)/1000;
				}
				if (secondsLeft < 0) {
					secondsLeft = 0;
				}
				GameScreen.drawTextBuffer(g, resetText().append(secondsLeft/60), 
						numberSpr,	xpos+(141+65), ypos+42+20);
				GameScreen.drawTextBuffer(g, resetText().append(':'), 
						numberSpr,	xpos+(141+6+65), ypos+42+20);
				secondsLeft %= 60;
				GameScreen.drawTextBuffer(g, resetText().append((secondsLeft/10)%10), 
						numberSpr,	xpos+(141+13+65), ypos+42+20);
				GameScreen.drawTextBuffer(g, resetText().append((secondsLeft%10)), 
						numberSpr,	xpos+(141+13+8+65), ypos+42+20);
			}
			return;
		case 310:
			backLayerX[0] = 0;
			backLayerY[0] = 0;
			backLayerShowAt[0] = 0;
			
			frontIds[0] = 21;
			slotX[0] = 0;
			slotY[0] = 156;
			overlayShowAt[0] = 24;
			
			frontIds[1] = 22;
			slotX[1] = 224;
			slotY[1] = 156;
			overlayShowAt[1] = 33;
			
			frontIds[2] = 23;
			slotX[2] = 0;
			slotY[2] = 288;
			overlayShowAt[2] = -1000;
			
			// Assigns the loaded table itself rather than a copy, so writes through mapLayout
			// change world5Layout. State 302 allocates no layout for this level.
			mapLayout = world5Layout;
			placements = world5Placements;
			throwTable = null;
			itemsToCatch = 24;
			throwRow = 20;
			landingRow = 189;
			sinkRow = landingRow+7;
			throwAreaWidth = 48;
			sinkRate = 32;
			columnOriginX = 53;
			gridStep = 6;
			gridHalf = 8;
			// A fixed seed plus the seed offset makes the random sequence repeat for the same
			// offset.
			random.setSeed(4487140+100*optionRecord.getLevel());
			return;
		case 311:
			backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].frameWidth,
					GameScreen.getSlotArray(20)[0].frameHeight);					
			tileGradientX(backBuffer, false, 0, 2, 2, 255, 119, 
					255, 246, 202);
			tileGradientY(backBuffer, true, 120,
					248, 139, 122, 281, 139, 9, 8);
			GameScreen.getSlotArray(20)[0].draw(backBuffer.getGraphics(), 
					0, 0, 0);
			GameScreen.releaseSlot(20);
			return;
		}
		return;
	}
    
    private void loadWorldTables(int world) {
		switch (world) {
		case 1:
			world1Layout = loadShorts(62466);
			world1Placements = loadShorts(62467);
			world1Spawns = loadByteRows(62465);
			pieceOffsets = loadBytes(62464);	
			break;
		case 2:
			world2Layout = loadShorts(22530);
			world2Placements = loadShorts(22531);
			world2Cells = loadShorts(22528);
			world2Spawns = loadByteRows(22529);
			bobOffsets = loadBytes(22532);
			break;
		case 3:
			world3Spawns = loadByteRows(32770);
			world3Layout = loadShorts(32771);
			state13Path0 = loadShortGrid(32768);
			state13Path1 = loadShortGrid(32769);
			break;
		case 4:
			world4Layout = loadShorts(43009);
			world4Placements = loadShorts(43010);
			world4Spawns = loadByteRows(43008);
			break;
		case 5:
			world5Layout = loadShorts(53248);
			world5Placements = loadShorts(53249);
			break;
		}
		engine.unloadBank();
    }

	private byte[] loadBytes(int id) {
		return engine.loadResource(id);
	}

	private byte[][] loadByteRows(int id) {
		// The stream starts with an int row size. The row count is the remaining bytes over that
		// size, so a trailing partial row is left unread. A size of 0 throws ArithmeticException,
		// which is not caught.
		DataInputStream dis = engine.openStream(id);
		byte[][] readRows = null;
		try {
			int rowsize = dis.readInt();
			readRows = new byte[dis.available() / rowsize][rowsize];
			for (int c = 0; c < readRows.length; c++) {
				for (int d = 0; d < readRows[c].length; d++) {
					readRows[c][d] = dis.readByte();
				}
			}
		} catch (IOException e) {
			engine.onVisibility(3);
		}
		return readRows;
	}

	private int[][] loadIntGrid(int id) {
		DataInputStream dis = engine.openStream(id);
		int[][] readRows = null;
		try {
			int rowsize = dis.readInt();
			// Four bytes per int when counting rows.
			readRows = new int[(dis.available() / 4) / rowsize][rowsize];
			for (int c = 0; c < readRows.length; c++) {
				for (int d = 0; d < readRows[c].length; d++) {
					readRows[c][d] = dis.readInt();
				}
			}
		} catch (IOException e) {
			engine.onVisibility(3);
		}
		return readRows;
	}

	private short[] loadShorts(int id) {
		DataInputStream dis = engine.openStream(id);
		short[] readRow = null;
		try {
			// No header here: the whole stream is shorts, and an odd final byte is ignored.
			readRow = new short[dis.available()/2];
			for (int c = 0; c < readRow.length; c++) {
				readRow[c] = dis.readShort();
			}
		} catch (IOException e) {
			engine.onVisibility(3);
		}
		return readRow;
	}
	
	private short[][] loadShortGrid(int id) {
		DataInputStream dis = engine.openStream(id);
		short[][] readRows = null;
		try {
			int rowsize = dis.readInt();
			readRows = new short[(dis.available() / 2) / rowsize][rowsize];
			for (int c = 0; c < readRows.length; c++) {
				for (int d = 0; d < readRows[c].length; d++) {
					readRows[c][d] = dis.readShort();
				}
			}
		} catch (IOException e) {
			engine.onVisibility(3);
		}
		return readRows;
	}

	/**
     * Loads the first pending slot into the cache. Returns true when no
     * pending slot is left after one garbage collection retry.
     */
    public static boolean prepare(GameCanvas2 game) {
        // Loads at most one pending slot (id set, cache empty) per call, so callers poll until it
        // returns true.
        int pendingSlot = -1;
        for (int i = 0; i < GameScreen.slotResourceIds.length; i++) {
            if (GameScreen.slotResourceIds[i] != -1 && GameScreen.slotData[i] == null) {
                GameScreen.loadedSlotCount++;
                pendingSlot = i;
                break;
            }
        }
        if (pendingSlot != -1) {
            // The dirty flag is cleared before the load replaces the cache entry.
            GameScreen.slotReleasePending[pendingSlot] = false;
            GameScreen.slotData[pendingSlot] = game.loadSprites(GameScreen.slotResourceIds[pendingSlot]);
        } else {
        	// With nothing pending, the first call runs a collection and returns false. Once
        	// gcRetries reaches 1, it returns true.
        	if (GameScreen.gcRetries >= 1) {
        		return true;
        	}
        	GameScreen.gcRetries++;
            System.gc();
        }
        return false;
    }

	public static Object getItem(Sprite table, int key) {
		return table.get(key);
	}

	public static void releaseMemory() {
		GameScreen.clearAllSlots(); // best to get rid of image caches
		System.gc();
	}
}
