import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene state machine. frameState picks one of states 1 to 13, and handleCommand routes paint,
 * enter, leave and update commands to that state. Sprite and path positions are in 24.8 fixed
 * point, 256 units per pixel.
 */
public final class GameScene {
    private short[] cellY;
    private short[] cellX;
    private byte[] byteTableA;
    private short[] cellExtent;
    private short[] frameTable;
    private short[] cellGroup;
    private short[] frameTableH;
    private short[] bendTable;
    private short[] curveTable;
    private short[] frameTableK;
    private short[] cellLimit;
    private short[] frameTableM;
    private short[] frameTableN;
    private short[] cellOffset;
    private short[] colOffsets;
    private byte[] byteTableB;
    private byte[] byteTableC;
    private byte[] byteTableD;
    private byte[] byteTableE;
    private byte[] byteTableF;
    private byte[] byteTableG;
    private byte[] byteTableH;
    private byte[] byteTableJ;
    private byte[] byteTableK;
    private byte[] byteTableL;
    private byte[] byteTableM;
    private byte[] byteTableN;
    private byte[] byteTableO;
    private byte[] byteTableP;
    private byte[] byteTableQ;
    private byte[] byteTableR;
    private byte[] byteTableS;
    private byte[] byteTableT;
    private byte[] byteTableU;
    private byte[] byteTableV;
    private byte[] byteTableW;
    private short[] shortTableQ;
    private short[] shortTableR;
    private short[] shortTableS;
    private byte[] byteTableX;
    private byte[] byteTableY;
    private byte[][] byteGridA;
    private byte[][] byteGridC;
    private byte[][] byteGridD;
    private short[][] shortGridA;
    private short[][] shortGridB;
    private short[][] shortGridC;
    private short[][] shortGridD;
    private short[][] shortGridE;
    private short[][] shortGridF;
    private short[][] shortGridG;
    private short[][] shortGridH;
    private short[][] shortGridI;
    private short[][] shortGridJ;
    private short[][] shortGridK;
    private short[][] shortGridL;
    private short[][] shortGridM;
    private short[][] shortGridN;
    private short[][] shortGridO;
    private short[][] shortGridP;
    private int[][] intGridA;
    private final StringBuffer textBuffer = new StringBuffer(15);
    Sprite inputState;
    private Sprite currentFrame;
    private Sprite cameraSprite;
    private Image backBuffer;
    private Random random;
    private boolean imageLoaded;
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
    private int activeCount;
    boolean dirty;
    private int barHeight;
    private int columnCount2;
    private int cellWidth;
    /**
     * offsetX holds the milliseconds spent in the current state and offsetY the paints in it; both
     * reset on entry.
     */
    private int offsetX;
    private int offsetY;
    Sprite activeScene = null;
    private int phase2;
    private boolean levelEnded;
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean button1Held;
    private boolean button2Held;
    private boolean button3Held;
    private boolean button4Held;
    private Sprite playerSprite;
    private Sprite chaserSprite;
    private Sprite bossSprite;
    private Sprite effectSprite;
    private Sprite bonusSprite;
    private Sprite extraSpriteB;
    private int phase = 1;
    private boolean flagG;
    private byte[] currentFrames = null;
    private int animTick;
    /**
     * This stays -1 until the player first falls below the screen in state 6.
     */
    private int deathMarker = -1;
    private int gameState = 0;
    private int nextState;
    /**
     * State 8 uses this state in place of nextState when dirty is set.
     */
    private int releaseTime;
    private boolean flagH = false;
    private byte[][] activeFrames;
    private int lastFrame;
    private boolean pendingRedraw;
    private int spriteCount = 0;
    private Sprite[] sprites = null;
    private int outX;
    private int outY;
    private long elapsed;
    private boolean stageDone;
    private int bonusTime;
    private boolean flagO = false;
    private boolean flagQ;
    private long lastTick2;
    private int columnCount;
    private int baseHeight;
    private int baseWidth;
    private int halfWidth;
    private int scaleX;
    private int scaleY;
    private int cameraX;
    private int cameraY;
    public GameScreen engine = null;
    private Image backBuffer2;

    // Handles one command for the current state: 504 paints, 506 leaves the state,
    // 507 enters it and 509 advances its timer by delta. Returns the next state, or 0 to stay.
    private int handleCommand(Graphics graphics, int command, int delta) {
        // This counter update runs before the state dispatch. A state therefore sees time 0 on
        // entry, and on update it sees a time that already includes this delta. offsetX sums delta
        // in milliseconds since entry and offsetY counts paints; both are zeroed by 507 and both
        // feed the fps overlay.
        switch (command) {
            case 504:
                offsetY++;
                break;
            case 507:
                this.offsetX = 0;
                offsetY = 0;
                break;
            case 509:
                this.offsetX += delta;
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
                            GameScreen.drawLoading(graphics, engine, columnCount2, screenWidth, screenHeight, 0, 31, false);
                            break;
                        case 507:
                            phase2 = 0;
                            break;
                        case 509:
                            // loading runs one step per update
                            switch (phase2) {
                                case 0:
                                    // The random source is seeded from the clock, so each load
                                    // gives a different sequence.
                                    random = new Random(System.currentTimeMillis());
                                    break;
                                case 1:
                                    phase = 1;
                                    activeScene = new Sprite(0);
                                    activeScene.reset();
                                    break;
                                case 2:
                                    GameScreen.initResources();
                                    break;
                                case 3:
                                    {
                                        cellX = loadShorts(63504);
                                        cellY = loadShorts(63516);
                                        frameTableM = loadShorts(63524);
                                        frameTableN = loadShorts(63525);
                                        cellOffset = loadShorts(63526);
                                        colOffsets = loadShorts(63527);
                                        byteTableB = loadBytes(63521);
                                        byteTableC = loadBytes(63522);
                                        byteTableD = loadBytes(63523);
                                        byteTableE = loadBytes(63520);
                                        byteTableF = loadBytes(63519);
                                        byteTableG = loadBytes(63517);
                                        byteTableH = loadBytes(63518);
                                        byteTableJ = loadBytes(63530);
                                        byteTableK = loadBytes(63529);
                                        byteTableL = loadBytes(63531);
                                        byteTableM = loadBytes(63532);
                                        byteTableN = loadBytes(63534);
                                        byteTableO = loadBytes(63533);
                                        byteTableP = loadBytes(63535);
                                        byteTableQ = loadBytes(63536);
                                        byteTableR = loadBytes(63514);
                                        byteTableS = loadBytes(63515);
                                        byteTableT = loadBytes(63513);
                                        byteTableU = loadBytes(63511);
                                        byteTableV = loadBytes(63512);
                                        byteTableW = loadBytes(63510);
                                        shortTableQ = loadShorts(63506);
                                        byteTableY = loadBytes(63505);
                                        shortTableR = loadShorts(63508);
                                        byteTableX = loadBytes(63507);
                                        shortTableS = loadShorts(63509);
                                        shortGridA = loadShortGrid(63492);
                                        shortGridB = loadShortGrid(63493);
                                        shortGridC = loadShortGrid(63494);
                                        shortGridD = loadShortGrid(63495);
                                        shortGridE = loadShortGrid(63496);
                                        shortGridF = loadShortGrid(63497);
                                        shortGridG = loadShortGrid(63498);
                                        shortGridH = loadShortGrid(63499);
                                        shortGridI = loadShortGrid(63500);
                                        shortGridJ = loadShortGrid(63501);
                                        shortGridK = loadShortGrid(63502);
                                        shortGridL = loadShortGrid(63503);
                                        shortGridN = loadShortGrid(63489);
                                        shortGridM = loadShortGrid(63488);
                                        shortGridP = loadShortGrid(63491);
                                        shortGridO = loadShortGrid(63490);
                                        intGridA = loadIntGrid(63528);
                                        ((GameCanvas2) engine).flush();
                                        break;
                                    }
                                case 4:
                                    // The cache is released and a collection requested only after
                                    // every table from step 3 is in place.
                                    GameScreen.releaseCache();
                                    System.gc();
                                    break;
                                case 5:
                                    {
                                        int notify = 0;
                                        GameScreen.stopAllSlots();
                                        // Whether to show notice 66 is decided before setup, and
                                        // the notice is shown after it.
                                        if (imageLoaded && !isRecordHandled()) {
                                            notify = 1;
                                        }
                                        // Level mode derives the stage from the level, and stage
                                        // mode derives the level from the stage. Slot 3 becomes 4,
                                        // or 2 in hard mode. Slot 4 is 1 unless in hard mode, slot
                                        // 5 marks stage mode and slot 7 holds the stage.
                                        if (!currentFrame.isStageMode()) {
                                            activeScene.setValue(0, stageOfLevel(currentFrame.getLevel()));
                                            activeScene.setValue(1, currentFrame.getLevel());
                                        } else {
                                            activeScene.setValue(0, currentFrame.getStage());
                                            activeScene.setValue(1, levelOfStage(currentFrame.getStage()));
                                        }
                                        activeScene.setValue(2, 0);
                                        if (!currentFrame.isHardMode()) {
                                            activeScene.setValue(3, 4);
                                        } else {
                                            activeScene.setValue(3, 2);
                                        }
                                        activeScene.setValue(4, currentFrame.isHardMode() ? 0 : 1);
                                        activeScene.setValue(5, currentFrame.isStageMode() ? 1 : 0);
                                        activeScene.setValue(7, currentFrame.getStage());
                                        // phase follows the level just stored in slot 1.
                                        phase = worldOfLevel(activeScene.getValue(1));
                                        runLayer(null, 301, 0, 0, 0, columnCount2, cellWidth);
                                        // dirty starts each load cleared.
                                        dirty = false;
                                        if (notify != 0) {
                                            engine.showNotice(66);
                                        }
                                        break;
                                    }
                                default:
                                    // phase2 keeps counting past 5, but the returned 2 leaves the
                                    // state on this same update.
                                    next = 2;
                                    GameScreen.prepareState(3);
                                    break;
                            }
                            phase2++;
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
                            GameScreen.drawLoading(graphics, engine, columnCount2, screenWidth, screenHeight,
                                    GameScreen.loadProgress(), GameScreen.loadTotal(), false);
                            break;
                        case 507:
                            GameScreen.stopAllSlots();
                            GameScreen.resetTimers();
                            break;
                        case 509:
                            // The state stays 2 until loadingDone. The next state is then whatever
                            // GameScreen.pendingState holds.
                            if (loadingDone(engine)) {
                                GameScreen.finishLoading();
                                next = GameScreen.pendingState;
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
                    int time = this.offsetX;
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
                                graphics.fillRect(columnCount2, 0, screenWidth, screenHeight - reveal);
                                graphics.setClip(columnCount2, screenHeight - reveal, screenWidth, reveal);
                                // positions below are in 24.8 fixed point
                                switch (world) {
                                    case 1:
                                        {
                                            duration = 525;
                                            byte shake = 0;
                                            if (tick >= 482 && tick <= 505) {
                                                if (!flagA) {
                                                    GameScreen.playSongByte((byte) 13);
                                                    GameScreen.vibrate(250);
                                                }
                                                flagA = true;
                                                // byteTableE is read at indexes 0 to 23 across ticks
                                                // 482 to 505, so it needs at least 24 entries. The
                                                // sound and vibration fire only on the first tick of
                                                // this window, and flagA is cleared again on entry.
                                                shake = byteTableE[tick - 482];
                                                barHeight = shake;
                                            } else {
                                                barHeight = 0;
                                            }
                                            runLayer(graphics, 305, time, 0, shake, columnCount2, cellWidth);
                                            if (tick >= 49) {
                                                runLayer(graphics, 307, 0, 0, 0, columnCount2, cellWidth);
                                            }
                                            findPlacement(403, 0);
                                            // cameraX and cameraY are used in 24.8 only after this
                                            // shift. Every later findPlacement call is again
                                            // followed by the same shift or is shifted inline, so
                                            // each call must refresh them.
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 50) {
                                                if (tick < 221) {
                                                    chaserSprite.draw(graphics, 3, cameraX, cameraY, false);
                                                } else if (tick < 253) {
                                                    chaserSprite.draw(graphics, 3, cameraX, cameraY, true);
                                                } else if (tick < 259) {
                                                    chaserSprite.draw(graphics, 4, cameraX, cameraY, true);
                                                } else {
                                                    chaserSprite.draw(graphics, 5, cameraX, cameraY, true);
                                                }
                                            }
                                            findPlacement(401, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 50) {
                                                if (tick >= 221) {
                                                    if (tick < 434) {
                                                        // 1536 is 6 px in 24.8.
                                                        playerSprite.draw(graphics, 13, cameraX + 1536, cameraY, false);
                                                    } else if (tick < 514) {
                                                        playerSprite.draw(graphics, 6, cameraX, cameraY, false);
                                                    } else {
                                                        playerSprite.draw(graphics, 0, cameraX, cameraY, false);
                                                    }
                                                } else {
                                                    playerSprite.draw(graphics, 0, cameraX, cameraY, false);
                                                }
                                            }
                                            if (tick >= 221) {
                                                if (tick < 434) {
                                                    GameScreen.drawEffect(graphics, 2, (columnCount2 << 8) + cameraX + 6656,
                                                            (cellWidth << 8) + cameraY - 6144);
                                                } else if (flagG && findPlacement(412, 0) >= 0) {
                                                    GameScreen.drawEffect(graphics, 2, (columnCount2 << 8) + cameraX << 8,
                                                            (cellWidth << 8) + (cameraY << 8) + (barHeight << 8));
                                                }
                                            }
                                            findPlacement(414, 0);
                                            // Unlike the other placements, this one is shifted
                                            // into locals instead of in place.
                                            int bossY = cameraY << 8;
                                            // Shift binds looser than minus, so this is
                                            // (screenWidth - 37) << 8. That is 203 px, or 51968,
                                            // on the default 240-wide screen. midX is the average
                                            // of the start and end positions.
                                            int startX = screenWidth - 37 << 8;
                                            int endX = cameraX << 8;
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
                                                    // Hop heights come from frameTableM, read at 0 to
                                                    // 10, and frameTableN, read at 0 to 6. They need at
                                                    // least 11 and 7 entries.
                                                    bossSprite.draw(graphics, 18, endX, bossY - frameTableM[tick - 323], true);
                                                } else if (tick >= 346 && tick < 353) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - frameTableN[tick - 346], true);
                                                } else if (tick >= 355 && tick < 366) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - frameTableM[tick - 355], true);
                                                } else if (tick >= 376 && tick < 383) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - frameTableN[tick - 376], true);
                                                } else if (tick >= 387 && tick < 398) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - frameTableM[tick - 387], true);
                                                } else if (tick >= 408 && tick < 415) {
                                                    bossSprite.draw(graphics, 18, endX, bossY - frameTableN[tick - 408], true);
                                                } else if (tick < 435) {
                                                    bossSprite.draw(graphics, 18, endX, bossY, true);
                                                } else if (tick < 461) {
                                                    // cellOffset and colOffsets are both read at 0 to 25
                                                    // over ticks 435 to 460, so each needs 26 entries.
                                                    bossSprite.draw(graphics, 18, endX - cellOffset[tick - 435],
                                                            bossY - colOffsets[tick - 435], true);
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
                                            runLayer(graphics, 306, tick, time, 0, columnCount2, cellWidth);
                                            findPlacement(414, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            // The effect anchor is 27 px left of and 43.5 px above
                                            // the placement, which is 6912 and 11136 in 24.8.
                                            cameraX -= 6912;
                                            cameraY -= 11136;
                                            if (tick >= 160) {
                                                if (tick < 229) {
                                                    effectSprite.xPos = cameraX;
                                                    effectSprite.yPos = cameraY;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 434) {
                                                    GameScreen.drawEffect(graphics, 1, (columnCount2 << 8) + cameraX, (cellWidth << 8) + cameraY);
                                                }
                                            }
                                            runLayer(graphics, 309, tick - 514, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 308, 0, activeScene.getValue(2), GameScreen.getTopScore(), columnCount2, cellWidth);
                                            findPlacement(403, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 269) {
                                                if (tick < 277) {
                                                    effectSprite.xPos = cameraX - 4608;
                                                    effectSprite.yPos = cameraY - 10752;
                                                    effectSprite.frame = 0;
                                                    effectSprite.frameTime = 0;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 305) {
                                                    // The path parameter is in 16.16: (tick - 277) <<
                                                    // 16, divided by 28. It runs from 0 toward 65536
                                                    // over 28 ticks, and tick 291 gives 32768, the
                                                    // midpoint.
                                                    long progress = (tick - 277 << 16) / 28;
                                                    evaluatePath(intGridA, 0, progress, cameraX - 4608, cameraY - 10752);
                                                    int angle;
                                                    if ((angle = GameScreen.pathAngle(intGridA, 0, progress)) < 0) {
                                                        // The angle is used as a frame index, so its sign is
                                                        // dropped.
                                                        angle = -angle;
                                                    }
                                                    // outX and outY are read straight after
                                                    // evaluatePath; nothing else in this method writes
                                                    // them.
                                                    effectSprite.xPos = outX;
                                                    effectSprite.yPos = outY;
                                                    effectSprite.frame = angle;
                                                    effectSprite.frameTime = 0;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 300) {
                                                    effectSprite.xPos = cameraX - 6528;
                                                    effectSprite.yPos = cameraY - 10752;
                                                    effectSprite.frame = 0;
                                                    effectSprite.frameTime = 0;
                                                    effectSprite.mirrored = false;
                                                    drawSprite(graphics, effectSprite, 0, 0);
                                                } else if (tick < 514) {
                                                    short originX = GameScreen.getSlotArray(8)[0].originX;
                                                    short originY = GameScreen.getSlotArray(8)[0].originY;
                                                    int baseX = cameraX - 3456;
                                                    int baseY = cameraY - 9216;
                                                    // Glyph origins are whole pixels and are shifted to
                                                    // 24.8 before use. originY / 2 is integer division
                                                    // done before the shift, so an odd origin loses half
                                                    // a pixel.
                                                    GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 0, (columnCount2 << 8) + baseX - (originX << 8),
                                                            (cellWidth << 8) + baseY - (originY << 8));
                                                    int partX = baseX - (GameScreen.getSlotArray(8)[1].originX + 2 << 8);
                                                    int partY = baseY + (GameScreen.getSlotArray(8)[1].originY - originY / 2 << 8);
                                                    GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 1, (columnCount2 << 8) + partX,
                                                            (cellWidth << 8) + partY);
                                                }
                                            }
                                            // The title is drawn until tick 519, shortly before
                                            // the intro ends after tick 525.
                                            if (tick < 519) {
                                                drawStageTitle(graphics, tick, 46, currentFrame.getStartStage(), currentFrame.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 2:
                                        {
                                            duration = 203;
                                            runLayer(graphics, 305, time, 0, 0, columnCount2, cellWidth);
                                            if (tick >= 49) {
                                                runLayer(graphics, 307, 0, 0, 0, columnCount2, cellWidth);
                                            }
                                            findPlacement(403, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 46) {
                                                if (tick < 61) {
                                                    chaserSprite.draw(graphics, 12, cameraX, cameraY, true);
                                                } else if (tick < 69) {
                                                    chaserSprite.draw(graphics, 9, cameraX, cameraY, true);
                                                } else {
                                                    chaserSprite.draw(graphics, 10, cameraX, cameraY, true);
                                                }
                                            }
                                            findPlacement(401, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 46) {
                                                playerSprite.draw(graphics, 0, cameraX, cameraY, false);
                                            }
                                            findPlacement(414, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 50) {
                                                bossSprite.draw(graphics, 2, cameraX, cameraY, true);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 309, tick - 193, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 308, 0, activeScene.getValue(2), GameScreen.getTopScore(), columnCount2, cellWidth);
                                            findPlacement(403, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 69 && tick < 198) {
                                                short originX = GameScreen.getSlotArray(8)[0].originX;
                                                short originY = GameScreen.getSlotArray(8)[0].originY;
                                                int baseX = cameraX - 3456;
                                                int baseY = cameraY - 9216;
                                                GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 0, (columnCount2 << 8) + baseX - (originX << 8),
                                                        (cellWidth << 8) + baseY - (originY << 8));
                                                int partX = baseX - (GameScreen.getSlotArray(8)[2].originX + 2 << 8);
                                                int partY = baseY + (GameScreen.getSlotArray(8)[2].originY - originY / 2 << 8);
                                                GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(8), 2, (columnCount2 << 8) + partX, (cellWidth << 8) + partY);
                                            }
                                            if (tick < 198) {
                                                drawStageTitle(graphics, tick, 46, currentFrame.getStartStage(), currentFrame.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 3:
                                        {
                                            duration = 365;
                                            runLayer(graphics, 305, time, 0, 0, columnCount2, cellWidth);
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
                                            GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(13), wingFrame, (columnCount2 << 8) + pathX, (cellWidth << 8) + pathY);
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
                                                pathY = 7012 + (tick - 298) * ((cameraY << 8) - 7012) / 17;
                                            } else {
                                                findPlacement(403, 0);
                                                pathY = cameraY << 8;
                                                chaserFrame = 16;
                                                // After tick 330 the chaser switches to frame 0 at
                                                // its placement.
                                                if (tick > 330) {
                                                    chaserFrame = 0;
                                                }
                                            }
                                            chaserSprite.draw(graphics, chaserFrame, pathX, pathY, false);
                                            findPlacement(401, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 31) {
                                                if (tick < 158) {
                                                    playerSprite.draw(graphics, 0, cameraX, cameraY, false);
                                                } else {
                                                    playerSprite.draw(graphics, 6, cameraX, cameraY, false);
                                                }
                                            }
                                            findPlacement(414, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 31) {
                                                bossSprite.draw(graphics, 2, cameraX, cameraY, true);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 309, tick - 355, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 308, 0, activeScene.getValue(2), GameScreen.getTopScore(), columnCount2, cellWidth);
                                            if (tick >= 105) {
                                                if (tick < 172) {
                                                    GameScreen.drawEffect(graphics, 15, (columnCount2 << 8) + 9240, (cellWidth << 8) + 30171);
                                                } else if (tick >= 189) {
                                                    if (tick < 238) {
                                                        GameScreen.drawEffect(graphics, 15, (columnCount2 << 8) + 26520,
                                                                (cellWidth << 8) + 19017);
                                                    } else if (tick < 291) {
                                                        GameScreen.drawEffect(graphics, 15, (columnCount2 << 8) + 38400,
                                                                (cellWidth << 8) + 19017);
                                                    } else if (tick < 330) {
                                                        GameScreen.drawEffect(graphics, 15, (columnCount2 << 8) + 50640,
                                                                (cellWidth << 8) + 15360);
                                                    }
                                                }
                                            }
                                            if (tick < 460) {
                                                drawStageTitle(graphics, tick, 46, currentFrame.getStartStage(), currentFrame.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 4:
                                        {
                                            duration = 300;
                                            runLayer(graphics, 305, time, 0, 0, columnCount2, cellWidth);
                                            if (tick >= 49) {
                                                if (tick < 225) {
                                                    activeCount = columnCount;
                                                } else {
                                                    // After tick 225 one column drops every 4 ticks,
                                                    // clamped at 0. With columnCount 10 it reaches 0 at
                                                    // tick 265.
                                                    activeCount = columnCount - (tick - 225 >> 2);
                                                    if (activeCount < 0) {
                                                        activeCount = 0;
                                                    }
                                                }
                                                runLayer(graphics, 307, 0, 0, 0, columnCount2, cellWidth);
                                            }
                                            // activeCount only holds the shrinking count during
                                            // the layer 307 call above; it is zeroed again here.
                                            activeCount = 0;
                                            findPlacement(416, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            int startX = cameraX;
                                            int startY = cameraY;
                                            findPlacement(403, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 46) {
                                                if (tick < 61) {
                                                    chaserSprite.draw(graphics, 3, startX, startY, false);
                                                } else if (tick < 229) {
                                                    // The chaser walks linearly from startX to the
                                                    // placement over 168 ticks.
                                                    chaserSprite.xPos = startX + (tick - 61) * (cameraX - startX) / 168;
                                                    chaserSprite.yPos = startY;
                                                    chaserSprite.mirrored = false;
                                                    // Precedence gives 3 & ((xPos - startX) >> 10). The
                                                    // frame advances every 4 px of travel (1024 in 24.8)
                                                    // and repeats every 16 px.
                                                    chaserSprite.frame = 3 & chaserSprite.xPos - startX >> 10;
                                                    chaserSprite.draw(graphics);
                                                } else if (tick < 255) {
                                                    chaserSprite.draw(graphics, 1, cameraX, startY, false);
                                                } else {
                                                    chaserSprite.draw(graphics, 1, cameraX, startY, true);
                                                }
                                            }
                                            findPlacement(401, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 46) {
                                                playerSprite.draw(graphics, 0, cameraX, cameraY, false);
                                            }
                                            findPlacement(405, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 50) {
                                                bossSprite.draw(graphics, 2, cameraX, cameraY, true);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 309, tick - 225, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 308, 0, activeScene.getValue(2), GameScreen.getTopScore(), columnCount2, cellWidth);
                                            if (tick < 198) {
                                                drawStageTitle(graphics, tick, 46, currentFrame.getStartStage(), currentFrame.getStartLevel());
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            duration = 160;
                                            runLayer(graphics, 305, time, 0, 0, columnCount2, cellWidth);
                                            activeCount = 0;
                                            findPlacement(401, 0);
                                            cameraX <<= 8;
                                            cameraY <<= 8;
                                            if (tick >= 46) {
                                                playerSprite.draw(graphics, 0, cameraX, cameraY, false);
                                            }
                                            runLayer(graphics, 306, tick, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 309, tick - 225, time, 0, columnCount2, cellWidth);
                                            runLayer(graphics, 308, 0, activeScene.getValue(2), GameScreen.getTopScore(), columnCount2, cellWidth);
                                            if (tick < 160) {
                                                drawStageTitle(graphics, tick, 46, currentFrame.getStartStage(), currentFrame.getStartLevel());
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                // The paint path itself ends the intro and returns 5. levelEnded
                                // lets the update path take the same exit.
                                if (tick > duration) {
                                    levelEnded = true;
                                    flagQ = false;
                                    startLevel(time);
                                    next = 5;
                                }
                                break;
                            }
                        case 506:
                            {
                                ((GameCanvas2) engine).flush();
                                break;
                            }
                        case 507:
                            flagG = true;
                            flagO = false;
                            stageDone = false;
                            activeCount = 0;
                            spriteCount = 0;
                            // The bonus and extra sprites are restarted only in stage mode.
                            playerSprite.restart();
                            bossSprite.restart();
                            chaserSprite.restart();
                            if (currentFrame.isStageMode()) {
                                bonusSprite.restart();
                                extraSpriteB.restart();
                            }
                            setActive(false);
                            pendingRedraw = false;
                            flagA = false;
                            flagB = false;
                            // The starting stage and level are stored on entry, and the intro
                            // titles read them back from here.
                            currentFrame.setStartStage(activeScene.getValue(0));
                            currentFrame.setStartLevel(activeScene.getValue(1));
                            runLayer(null, 302, 0, 0, 0, columnCount2, cellWidth);
                            runLayer(null, 311, 0, 0, 0, columnCount2, cellWidth);
                            GameScreen.resetTimers();
                            // These are per-percent steps in 24.8. (halfWidth << 8) / 100 turns
                            // 120 into 307, truncated from 307.2. The second line uses baseWidth -
                            // baseHeight as a whole, since shift binds looser than minus.
                            scaleX = (halfWidth << 8) / 100;
                            scaleY = (baseWidth - baseHeight << 8) / 100;
                            GameScreen.setSongIndex(51);
                            levelEnded = false;
                            break;
                        case 509:
                            {
                                int tick = (time - 500) * 60 / 1000;
                                // This uses the same tick as the paint path. The world's song
                                // starts once tick exceeds 50, from time 1350, and flagB limits it
                                // to one start per entry. Worlds other than 1, 3 and 4 start no
                                // song here.
                                if (tick > 50) {
                                    if (!flagB) {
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
                                    flagB = true;
                                }
                                // A match on this mask asks the engine to queue state 3; this path
                                // still returns 0.
                                if (inputState.isPressed(25165824)) {
                                    engine.queueState(3, 0);
                                }
                                if (levelEnded) {
                                    flagQ = false;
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
                    int time = this.offsetX;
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
                                graphics.fillRect(columnCount2, 0, screenWidth, screenHeight - reveal);
                                graphics.setClip(columnCount2, screenHeight - reveal, screenWidth, reveal);
                                runLayer(graphics, 305, time, 0, 0, columnCount2, cellWidth);
                                if (tick >= 59) {
                                    runLayer(graphics, 307, 0, 0, 0, columnCount2, cellWidth);
                                }
                                if (activeFrames != null) {
                                    if (tick >= 60) {
                                        chaserSprite.mirrored = true;
                                        chaserSprite.frame = 5;
                                        drawPlayer(graphics);
                                    }
                                    if (tick >= 60) {
                                        bossSprite.draw(graphics, 18, bossSprite.xPos, bossSprite.yPos, true);
                                    }
                                }
                                if (tick >= 60) {
                                    playerSprite.draw(graphics, 0, playerSprite.xPos, playerSprite.yPos, false);
                                }
                                runLayer(graphics, 306, tick - 10, time, 0, columnCount2, cellWidth);
                                runLayer(graphics, 309, tick - 50, time, 0, columnCount2, cellWidth);
                                drawStageTitle(graphics, tick, 55, activeScene.getValue(0), activeScene.getValue(1));
                                runLayer(graphics, 308, 0, activeScene.getValue(2), GameScreen.getTopScore(), columnCount2, cellWidth);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            }
                        case 506:
                            {
                                ((GameCanvas2) engine).flush();
                                break;
                            }
                        case 507:
                            {
                                GameScreen.setSongIndex(51);
                                runLayer(null, 310, 0, 0, 0, columnCount2, cellWidth);
                                scaleX = (halfWidth << 8) / 100;
                                scaleY = (baseWidth - baseHeight << 8) / 100;
                                spriteCount = 0;
                                chaserSprite.frame = 3;
                                chaserSprite.mirrored = true;
                                findPlacement(403, 0);
                                chaserSprite.xPos = cameraX << 8;
                                chaserSprite.yPos = cameraY << 8;
                                findPlacement(405, 0);
                                bossSprite.xPos = cameraX << 8;
                                bossSprite.yPos = cameraY << 8;
                                findPlacement(401, 0);
                                playerSprite.xPos = cameraX << 8;
                                playerSprite.yPos = cameraY << 8;
                                if (flagO && phase == 3) {
                                    findPlacement(419, 0);
                                    scheduleAction(time, cameraX << 8, cameraY << 8, 7, 0, 15);
                                }
                                break;
                            }
                        case 509:
                            {
                                int tick = (time - 500) * 60 / 1000;
                                // A tick over 124 means time 2584 or later; only then does the
                                // level start.
                                if (tick > 124) {
                                    flagG = false;
                                    flagQ = false;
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
                result = handlePlayState(graphics, command, delta, this.offsetX);
                break;
            case 6:
                {
                    int time = this.offsetX;
                    int limit = 7000;
                    int next = 0;
                    switch (command) {
                        case 504:
                            currentFrames = null;
                            paintFrame(graphics, time, true, true);
                            break;
                        case 506:
                            {
                                ((GameCanvas2) engine).flush();
                                break;
                            }
                        case 507:
                            GameScreen.setSongIndex(51);
                            lastFrame = -1;
                            setActive(false);
                            pendingRedraw = false;
                            // baseY records the height at entry, and the falling arc in update is
                            // measured from it.
                            playerSprite.baseY = playerSprite.yPos;
                            GameScreen.playSongByte((byte) 14);
                            GameScreen.vibrate(250);
                            button4Held = false;
                            button3Held = false;
                            button2Held = false;
                            button1Held = false;
                            break;
                        case 509:
                            switch (gameState) {
                                case 2:
                                    {
                                        // This is a parabola in time. yPos equals baseY at times 0
                                        // and 1000 and peaks at time 500, where (-250000) / 70 =
                                        // -3571, about 14 px up. After that the sprite falls. At
                                        // the 3000 limit the square is 6250000, well inside int
                                        // range.
                                        playerSprite.yPos = playerSprite.baseY + ((time - 500) * (time - 500) - 250000) / 70;
                                        limit = 3000;
                                        // This is (time / 90) & 3, because division binds tighter.
                                        // It gives a quarter turn every 90 ms and a full spin
                                        // every 360 ms, using frames 14, 15, 15 mirrored and 14
                                        // mirrored.
                                        int spin = time / 90 & 3;
                                        switch (spin) {
                                            case 0:
                                                playerSprite.frame = 14;
                                                playerSprite.mirrored = false;
                                                break;
                                            case 1:
                                                playerSprite.frame = 15;
                                                playerSprite.mirrored = false;
                                                break;
                                            case 2:
                                                playerSprite.frame = 15;
                                                playerSprite.mirrored = true;
                                                break;
                                            case 3:
                                                playerSprite.frame = 14;
                                                playerSprite.mirrored = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        // screenHeight << 8 is the bottom edge in 24.8.
                                        // deathMarker stays -1 until the first update below that
                                        // edge, which records the time and keeps xPos in animTick.
                                        // Later updates leave both values as they are.
                                        if (playerSprite.yPos > screenHeight << 8 && deathMarker == -1) {
                                            deathMarker = time;
                                            animTick = playerSprite.xPos;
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
                                                playerSprite.mirrored = false;
                                                break;
                                            case 1:
                                                playerSprite.frame = 15;
                                                playerSprite.mirrored = false;
                                                break;
                                            case 2:
                                                playerSprite.frame = 15;
                                                playerSprite.mirrored = true;
                                                break;
                                            case 3:
                                                playerSprite.frame = 14;
                                                playerSprite.mirrored = true;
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
                                        if ((pending = nextPendingIndex()) >= 0) {
                                            processPending(pending, time);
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
                                                    playerSprite.mirrored = false;
                                                    break;
                                                case 1:
                                                    playerSprite.frame = 15;
                                                    playerSprite.mirrored = false;
                                                    break;
                                                case 2:
                                                    playerSprite.frame = 15;
                                                    playerSprite.mirrored = true;
                                                    break;
                                                case 3:
                                                    playerSprite.frame = 14;
                                                    playerSprite.mirrored = true;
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
                                            chaserSprite.mirrored = true;
                                            chaserSprite.xPos = focus - 7680;
                                            playerSprite.mirrored = false;
                                            playerSprite.xPos = focus - 15360;
                                        } else {
                                            chaserSprite.mirrored = false;
                                            chaserSprite.xPos = focus + 7680;
                                            playerSprite.mirrored = true;
                                            playerSprite.xPos = focus + 15360;
                                        }
                                        playerSprite.yPos = chaserSprite.yPos = 72192;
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
                                                chaserSprite.frame = 6;
                                                break;
                                            case 1:
                                            case 3:
                                            case 6:
                                            case 8:
                                            case 10:
                                                chaserSprite.frame = 7;
                                                break;
                                            default:
                                                chaserSprite.frame = 8;
                                                break;
                                        }
                                        break;
                                    }
                                case 5:
                                    resolveRound(false);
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
                                flagH = false;
                                if (activeScene.getValue(3) <= 0) {
                                    refreshHud();
                                    nextState = 11;
                                    // Stage mode keeps 11; the check below replaces it with 13 in
                                    // level mode.
                                    if (currentFrame.isStageMode()) {
                                        nextState = 11;
                                    }
                                    if (!currentFrame.isStageMode()) {
                                        nextState = 13;
                                    }
                                } else {
                                    // Bit 4 of cheatFlags keeps slot 3 from decreasing.
                                    if ((engine.cheatFlags & 4) == 0) {
                                        activeScene.loseLife();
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
                    int time = this.offsetX;
                    int limit = 5000;
                    int next;
                    switch (command) {
                        case 504:
                            {
                                currentFrames = null;
                                paintFrame(graphics, time, true, true);
                                // The text appears only while activeFrames is null. String 109
                                // replaces 108 while activeCount is below columnCount.
                                if (activeFrames == null) {
                                    String s = GameScreen.getString(108);
                                    if (activeCount < columnCount) {
                                        s = GameScreen.getString(109);
                                    }
                                    Sprite font = GameScreen.getFont(9);
                                    int width = GameScreen.getTextRenderer().stringWidth(s, font);
                                    int textX = screenWidth - width >> 1;
                                    int lineHeight = GameScreen.getTextRenderer().fontHeight(font);
                                    int textY = 120 + (lineHeight + 2) + cellWidth;
                                    GameScreen.drawText(graphics, s, 9, textX, textY);
                                    String s1;
                                    // A positive bonusTime adds a line with its value; otherwise
                                    // string 111 is shown.
                                    if (bonusTime > 0) {
                                        s1 = new StringBuffer().append(GameScreen.getString(109)).append(": ").append(bonusTime)
                                                .append("(").toString();
                                    } else {
                                        s1 = GameScreen.getString(111);
                                    }
                                    Sprite font1 = GameScreen.getFont(6);
                                    int width1 = GameScreen.getTextRenderer().stringWidth(s1, font1);
                                    GameScreen.drawString(graphics, s1, font1, screenWidth - width1 >> 1, textY + (lineHeight + 2));
                                }
                                next = 0;
                                break;
                            }
                        case 506:
                            {
                                ((GameCanvas2) engine).flush();
                                next = 0;
                                break;
                            }
                        case 507:
                            GameScreen.setSongIndex(51);
                            resolveRound(true);
                            lastFrame = -1;
                            setActive(false);
                            pendingRedraw = false;
                            // The chaser's x changes only when findPlacement returns 0 or more.
                            if (findPlacement(406, 0) >= 0) {
                                chaserSprite.xPos = cameraX << 8;
                            }
                            chaserSprite.frame = 5;
                            chaserSprite.mirrored = true;
                            playerSprite.baseY = playerSprite.yPos;
                            button4Held = false;
                            button3Held = false;
                            button2Held = false;
                            button1Held = false;
                            next = 0;
                            break;
                        case 509:
                            switch (phase) {
                                case 3:
                                    // -256000 is 1000 px above the top in 24.8, which keeps the
                                    // boss off screen.
                                    bossSprite.yPos = -256000;
                                    // For the first second the pair is pinned to placement 417 and
                                    // baseY is reset on every update. The climb below therefore
                                    // starts from that point.
                                    if (time < 1000) {
                                        findPlacement(417, 0);
                                        playerSprite.xPos = cameraX << 8;
                                        playerSprite.yPos = playerSprite.baseY = cameraY << 8;
                                        chaserSprite.xPos = playerSprite.xPos + 7680;
                                        chaserSprite.frame = 0;
                                        chaserSprite.mirrored = true;
                                        break;
                                    }
                                    // yPos shrinks as the player climbs, so the climb runs until
                                    // the player reaches the chaser's height.
                                    if (playerSprite.yPos > chaserSprite.yPos) {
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
                                        playerSprite.yPos = playerSprite.baseY - (steps << 3 << 8);
                                        if (stepFrame < 2) {
                                            playerSprite.yPos -= stepFrame << 8;
                                        } else if (stepFrame == 2) {
                                            playerSprite.yPos -= 1024;
                                        } else {
                                            playerSprite.yPos -= 2048;
                                        }
                                        playerSprite.mirrored = (climb >> 3 & 1) == 1;
                                        playerSprite.frame = 16;
                                        break;
                                    }
                                    playerSprite.yPos = chaserSprite.yPos;
                                    playerSprite.frame = 6;
                                    chaserSprite.frame = -5;
                                    break;
                                case 4:
                                    {
                                        chaserSprite.mirrored = true;
                                        findPlacement(416, 0);
                                        cameraX <<= 8;
                                        cameraY <<= 8;
                                        // delta << 3 moves delta / 32 px in 24.8, so 32 ms moves 1
                                        // px.
                                        chaserSprite.xPos -= delta << 3;
                                        // The frame comes from the distance still to walk, as in
                                        // the intro: it changes every 4 px and repeats every 16.
                                        chaserSprite.frame = 3 & cameraX - chaserSprite.xPos >> 10;
                                        // Reaching the placement sets limit to 0, so the check
                                        // below ends the state on this update once time is
                                        // positive.
                                        if (chaserSprite.xPos < cameraX) {
                                            limit = 0;
                                            chaserSprite.xPos = cameraX;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // The two mode checks are exclusive, so exactly one of them sets
                            // nextState and releaseTime. releaseTime is the state used when state
                            // 8 finds dirty set: 9 in stage mode, 12 otherwise.
                            if (time > limit) {
                                if (currentFrame.isStageMode()) {
                                    // In stage mode, slot 0 at 15 or more leads to state 10.
                                    if (activeScene.getValue(0) >= 15) {
                                        refreshHud();
                                        nextState = 10;
                                    } else if (!GameScreen.isWorldCleared(worldOfLevel(activeScene.getValue(1) + 1))) {
                                        if (GameScreen.isWorldCleared(phase)) {
                                            nextState = 9;
                                        } else {
                                            GameScreen.prepareState(3);
                                            nextState = 2;
                                        }
                                    } else {
                                        GameScreen.prepareState(3);
                                        nextState = 2;
                                        if (!flagO) {
                                            nextState = 9;
                                        }
                                    }
                                    releaseTime = 9;
                                }
                                if (!currentFrame.isStageMode()) {
                                    if (activeScene.getValue(0) >= 15) {
                                        refreshHud();
                                        nextState = 12;
                                    } else {
                                        GameScreen.prepareState(3);
                                        nextState = 2;
                                    }
                                    releaseTime = 12;
                                }
                                flagH = true;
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
                    int time = this.offsetX;
                    int next = 0;
                    switch (command) {
                        case 504:
                            {
                                paintFrame(graphics, time + 999999, gameState != 4, true);
                                graphics.setColor(0);
                                // The black cover grows from the top at half a pixel per
                                // millisecond. At height 320 it is full at time 640.
                                int cover = time >> 1;
                                graphics.fillRect(columnCount2, 0, screenWidth, cover > screenHeight ? screenHeight : cover);
                                break;
                            }
                        case 507:
                            GameScreen.setSongIndex(51);
                            break;
                        case 509:
                            {
                                // fade trails cover by 500 ms. The song stops once cover passes
                                // the screen height, and the state is left once fade does, which
                                // at height 320 is from time 1142.
                                int fade = time - 500 >> 1;
                                int cover;
                                if ((cover = time >> 1) > screenHeight) {
                                    GameScreen.setSongIndex(-1);
                                }
                                if (fade > screenHeight) {
                                    if (nextState == 2 || nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
                                        // Every target except 4 runs layer 303 first.
                                        runLayer(null, 303, 0, 0, 0, columnCount2, cellWidth);
                                    }
                                    // flagH is set only when state 7 times out and cleared in
                                    // state 6. The level therefore advances only after a cleared
                                    // round.
                                    if (flagH) {
                                        flagH = false;
                                        activeScene.increment(1);
                                        // In level mode slot 1 tops out at 46. Reaching 47 clamps
                                        // it and sets dirty, which below replaces nextState with
                                        // releaseTime.
                                        if (!currentFrame.isStageMode() && activeScene.getValue(1) >= 47) {
                                            dirty = true;
                                            activeScene.setValue(1, 46);
                                        }
                                        // In stage mode, a level in world 5 is skipped by a second
                                        // increment unless flagO is set.
                                        if (currentFrame.isStageMode() && 5 == worldOfLevel(activeScene.getValue(1)) && !flagO) {
                                            activeScene.increment(1);
                                        }
                                        activeScene.setValue(0, stageOfLevel(activeScene.getValue(1)));
                                        // In stage mode the stage stops at 14 in the same way.
                                        if (currentFrame.isStageMode() && activeScene.getValue(0) >= 15) {
                                            dirty = true;
                                            activeScene.setValue(0, 14);
                                        }
                                        if (!currentFrame.isStageMode()) {
                                            currentFrame.setLevel(activeScene.getValue(1));
                                            // A new best sets imageLoaded. That shows notice 66
                                            // below unless isRecordHandled reports true.
                                            if (currentFrame.getLevel() > currentFrame.getBestLevel()) {
                                                currentFrame.setBestLevel(currentFrame.getLevel());
                                                imageLoaded = true;
                                            }
                                        } else {
                                            currentFrame.setStage(activeScene.getValue(0));
                                            if (currentFrame.getStage() > currentFrame.getBestStage()) {
                                                currentFrame.setBestStage(currentFrame.getStage());
                                                imageLoaded = true;
                                            }
                                        }
                                        phase = worldOfLevel(activeScene.getValue(1));
                                        activeCount = 0;
                                        // refreshHud runs whenever dirty is set. Notice 66 needs
                                        // imageLoaded and a false isRecordHandled.
                                        if (dirty && imageLoaded) {
                                            if (!isRecordHandled()) {
                                                engine.showNotice(66);
                                            }
                                            refreshHud();
                                        } else if (dirty) {
                                            refreshHud();
                                        } else if (imageLoaded && !isRecordHandled()) {
                                            engine.showNotice(66);
                                        }
                                        if (dirty) {
                                            nextState = releaseTime;
                                        }
                                    }
                                    // A direct return to state 2 reruns layer 301 first, as the
                                    // initial load does.
                                    if (nextState == 2) {
                                        runLayer(null, 301, 0, 0, 0, columnCount2, cellWidth);
                                    }
                                    // States 9 to 13 are entered by way of state 2. prepareState
                                    // is given the target and nextState becomes 2, and state 2
                                    // returns GameScreen.pendingState once loadingDone.
                                    if (nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
                                        prepareTransition();
                                        GameScreen.prepareState(nextState);
                                        nextState = 2;
                                    }
                                    GameScreen.resetTimers();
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
                            if (backBuffer2 != null) {
                                // Anchor 3 is HCENTER | VCENTER, so the snapshot is centred on
                                // 120,160, the middle of the default 240x320 screen.
                                graphics.drawImage(backBuffer2, 120, 160, 3);
                            }
                            break;
                        case 506:
                            {
                                ((GameCanvas2) engine).flush();
                                break;
                            }
                        case 507:
                            // The snapshot is taken on entry, before state 9 is queued with the
                            // engine. It is dropped only on the exit that is not dirty.
                            backBuffer2 = createSnapshot();
                            engine.queueState(9, 0);
                            break;
                        case 509:
                            if (inputState.isPressed(6292480)) {
                                // When dirty is set the next state is 10; otherwise the scene
                                // reloads through state 2. Slot 2 is copied to slot 18 either way.
                                if (dirty) {
                                    next = 10;
                                } else {
                                    backBuffer2 = null;
                                    runLayer(null, 301, 0, 0, 0, columnCount2, cellWidth);
                                    GameScreen.prepareState(3);
                                    next = 2;
                                }
                                activeScene.setValue(18, activeScene.getValue(2));
                                if (!dirty) {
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
                result = handleCommand(graphics, command, true);
                break;
            case 11:
                result = handleCommand(graphics, command, false);
                break;
            case 12:
                result = handleCommand(graphics, command, this.offsetX, true);
                break;
            case 13:
                result = handleCommand(graphics, command, this.offsetX, false);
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
            GameScreen.setSongIndex(-1);
            GameScreen.resetCounters(-1);
            handleCommand(null, 506, 0);
            frameState = next;
            handleCommand(null, 507, 0);
        }
        // frames per second overlay
        if (command == 504 && (engine.cheatFlags & 0x40) != 0) {
            int fps;
            if (this.offsetX > 0) {
                // This gives paints per second since entry: 300 paints over 10000 ms give 30. The
                // guard avoids dividing by zero right after entry.
                fps = offsetY * 1000 / this.offsetX;
            } else {
                fps = 0;
            }
            ((GameCanvas2) engine).setFont(0);
            // 16777215 is white. Anchor 65 is HCENTER | BASELINE, so the number is centred on
            // 120,160.
            graphics.setColor(16777215);
            ((GameCanvas2) engine).drawString(graphics, Integer.toString(fps), 120, 160, 65);
        }
        return result;
    }
}
