/*
 * One class plays several unrelated roles, each built by its own constructor and each reusing the
 * same fields with different meanings. These roles are a menu and results screen driven by a
 * packed int table, a comic download and viewer state machine, a per-frame key recorder, a single
 * image region drawn with a MIDP transform, an int counter and option store, a fixed-size
 * open-addressing table, a positioned object with hit boxes in 1/256-pixel units, and a holder for
 * font and text caches. Menu instances run update then paint each frame, with mode choosing the
 * phase. navigate pushes or pops the cursor on two five-level stacks, and refresh redoes the
 * layout. Comic instances keep their phase in startTime, and tick and receiveComic advance it.
 * Because fields are shared, what startTime, counter, x or code mean depends on which constructor
 * built the instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Holds the mode that was active when setMode(10) ran, so update can go back to it after the
     * deferred text wrap.
     */
    private int pendingMode;
    /**
     * Pixels taken off the wrap width in the deferred wrap of mode 10. navigate passes a quarter
     * of textWidth for blocks 17 and 18, and 0 for the others.
     */
    private int reservedWidth;
    /**
     * For menus, the packed entry table filled by loadCodeData. In each word, bits 26 and up hold
     * the opcode, bits 8-15 the operand (the target block for navigation entries), the low byte a
     * label id and bits 16-19 a text set. Flag 0x800000 marks a block's first entry, 0x400000 its
     * last and 0x1000000 an entry that is shown. Other roles reuse the array for counters, option
     * words, table keys and comic frame widths.
     */
    public int[] code;
    /**
     * For menus, the index of the entry under the cursor. For comics, the horizontal scroll offset
     * in pixels. For objects, a value set by setState.
     */
    public int codeEnd;
    /**
     * For menus, the index where the current page's entries begin; pages are told apart by this
     * number. For objects, the slot passed to GameScreen.getSlotArray.
     */
    public int blockStart;
    /**
     * Menu phase read by update and paint: 1 title, 2 first load, 3 and 6 the menus loaded from
     * tables 55296 and 54272, 4 and 5 their staged loads, 7 static text, 8 results wait, 9
     * results, 10 deferred wrap. For objects, the top edge of the body box.
     */
    public int mode;
    /**
     * Bundle label id drawn as the page header in text set 0. A value of -1 means no header bar
     * and, in setText and setItems, a panel centred vertically.
     */
    public int cursorIcon;
    /**
     * Number of text rows the panel shows. For objects, the left edge of the body box.
     */
    public int lineCount;
    /**
     * Most negative value the scroll offset x may reach; it is 0 when everything fits. For
     * objects, the left edge of the strike box.
     */
    public int scrollLimit;
    /**
     * For menus, the vertical scroll offset in pixels, 0 or negative and added to every row's y.
     * For comics, the tallest frame height. For objects, x in 1/256 pixels.
     */
    public int x;
    private byte scrollMotion;
    /**
     * Index of the first visible row. Both the cursor-follow rules in update and the scroll target
     * in pixels are computed from it.
     */
    private byte topRow;
    /**
     * For menus, the stack of saved topRow values, parallel to savedCodeIndex. For comics, the raw
     * downloaded or stored comic bytes.
     */
    private byte[] savedSelections;
    /**
     * For menus, the stack of cursor indexes saved when a page is entered. For comics, the height
     * of each frame.
     */
    public int[] savedCodeIndex;
    /**
     * Index of the top entry of both stacks, or -1 when they are empty. The menu constructor
     * leaves it at 0 with the root page pushed.
     */
    public int stackDepth;
    /**
     * Menus: left x of the panel. Comics: the phase. Key role: the held-key mask. Counter, option
     * and table roles: the array length.
     */
    public int startTime;
    /**
     * Menus: top y of the panel frame. Comics: the number of trailing characters cut from the
     * waiting text. Objects: a copy of x given to setState.
     */
    public int baseX;
    /**
     * Width of the menu panel from computeWidth. For objects, the right edge of the strike box.
     */
    public int panelWidth;
    /**
     * Full height of the panel frame in pixels, rows plus margins, kept even by layoutPanel.
     */
    public int state;
    /**
     * Top y of the band where text rows are drawn; lines outside the band from panelY to panelY +
     * panelRows are skipped. For objects, the top edge of the strike box.
     */
    public int panelY;
    /**
     * Height of the row band in pixels, lineCount * (lineHeight + 4). For objects, the right edge
     * of the body box.
     */
    public int panelRows;
    /**
     * Width available for text, panelWidth - 6. Right-aligned values are drawn at x + textWidth.
     */
    private int textWidth;
    /**
     * True when the block has more rows than fit; paint then draws the arrows and the down-move in
     * update scrolls one row earlier.
     */
    private boolean scrollable;
    /**
     * For menu instances, the title screen images. For font wrappers, the glyph sprites passed to
     * host.setFont.
     */
    public Sprite[] subScreens;
    private Sprite[] overlays;
    public Image image;
    private Sprite[] cursorSprites;
    /**
     * Arrow sprites drawn above and below the panel. Their height also sizes the panel margins in
     * layoutPanel.
     */
    private Sprite[] scrollArrows;
    /**
     * Menu role: the key-state instance polled in update. Font role: the large text cache returned
     * by getCache(true).
     */
    private Sprite input;
    public Sprite options;
    /**
     * Menu and comic roles: the comic stats instance. Font role: the table that getFont looks
     * fonts up in.
     */
    private Sprite stats;
    public Sprite counters;
    private GameScene gameScene;
    public GameScreen host;
    /**
     * Its meaning depends on the role. It is the blink phase of the title text, the comic resume
     * flag, the key-role lock that stops recording of pressed keys, and the mirrored state of
     * objects.
     */
    public boolean facingLeft;
    /**
     * Countdown in milliseconds for the title text blink, reloaded to 350. For objects, y in 1/256
     * pixels.
     */
    public int y;
    private String[] lines;
    /**
     * For the high score page, the pixel width of the rank column; -1 selects the centred
     * single-column drawing. For objects, the bottom edge of the strike box.
     */
    public int leftColumnX;
    /**
     * Right edge, relative to the text x, of the numeric column on high score and results pages.
     * Comics: the total strip width. Objects: the y given to setState.
     */
    public int baseY;
    /**
     * Key role: the mask of keys pressed this frame. Comics: a timer in milliseconds. Table role:
     * the number of stored items. High score page: the right edge of scores above 1000000.
     */
    public int counter;
    /**
     * Milliseconds spent in the list modes; the results count-up starts once it passes 2000.
     */
    private int idleTime;
    /**
     * Step counter of the staged loads in modes 4 and 5. For objects, the bottom edge of the body
     * box.
     */
    public int subState;
    /**
     * Milliseconds elapsed in the timed modes, compared against 1000. For objects, the frame index
     * drawn.
     */
    public int frame;
    /**
     * For comics, the message panel. For the font role, the small text cache returned by
     * getCache(false).
     */
    private Sprite loadingView;
    /**
     * Decoded comic frames. Each one is built only while it is on screen and is dropped once it
     * scrolls off.
     */
    private Image[] frames;
    /**
     * Left x of each comic frame within the whole strip, summed from the frame widths.
     */
    private int[] frameOffsets;
    /**
     * Offset in savedSelections where each frame's image bytes begin, just past that frame's
     * 4-byte length.
     */
    private int[] frameDataStart;
    private int[] frameLengths;
    private Sprite comicArrow;
    /**
     * Draw offset from the anchor point to the frame's top-left corner. draw mirrors it when the
     * transform flips.
     */
    public short originX;
    public short originY;
    /**
     * Size of the source rectangle; a zero or negative size makes draw skip the frame.
     */
    public short frameWidth;
    public short frameHeight;
    /**
     * Rectangle stored by setRegion. The shown drawing code does not read it.
     */
    public short areaX;
    public short areaY;
    public short areaWidth;
    public short areaHeight;
    /**
     * Top-left of the source rectangle inside image; drawFramePart moves regionY for a moment.
     */
    private short regionX;
    private short regionY;
    /**
     * Values of the open-addressing table, stored in the same slots as their keys in code. A null
     * value marks a free slot.
     */
    private Object[] tableValues;

    static {
        (new String[1])[0] = "audio/midi";
    }

    private void setMode(int newMode) {
        int previousMode = this.mode;
        this.mode = newMode;
        switch (this.mode) {
            // Case 4 falls through into case 5, so both staged loads start at step 0 with the
            // timer at 0.
            case 4:
                subState = 0;
                frame = 0;
            case 5:
                subState = 0;
                frame = 0;
                break;
            case 10:
                // Stores the mode being left; update case 10 calls setMode with it after wrapping
                // the text.
                pendingMode = previousMode;
                break;
            default:
                break;
        }
        // Resetting clears both key masks, so the key that caused the switch does not also act in
        // the new mode during this frame.
        input.reset();
    }

    public Sprite(GameScreen host) {
        leftColumnX = -1;
        String[] loadingTexts = {"Loading...", "Chargement...", "Laden ...", "Caricamento...", "Cargando..."};
        this.host = host;
    }

    /**
     * Menu instance. It starts in mode 1 with the root page already pushed at depth 0, so back
     * from the first pushed page returns to block 0.
     */
    public Sprite(GameScreen host, Sprite input, Sprite options, Sprite stats, GameScene gameScene) {
        leftColumnX = -1;
        String[] loadingTexts = {"Loading...", "Chargement...", "Laden ...", "Caricamento...", "Cargando..."};
        this.host = host;
        this.input = input;
        this.options = options;
        this.stats = stats;
        this.gameScene = gameScene;
        savedCodeIndex = new int[5];
        savedSelections = new byte[5];
        // Runs before the increment at the push below, so the root lands at index 0 of both
        // stacks.
        stackDepth = -1;
        mode = 1;
        blockStart = 0;
        cursorIcon = 20;
        savedCodeIndex[0] = blockStart;
        stackDepth++;
        // Starts the 350 ms blink countdown used in mode 1.
        y = 350;
        facingLeft = true;
        topRow = 0;
        savedSelections[0] = topRow;
    }

    /**
     * Replaces the entry table with the given resource and loads the cursor and arrow sprites
     * once. Both are kept when a later table is loaded.
     */
    private void loadCodeData(int resourceId) {
        byte[] buffer = host.loadResource(resourceId);
        // Each int takes four bytes, so trailing bytes past a multiple of four are dropped.
        int ints = buffer.length >> 2;
        code = new int[ints];
        for (int i = ints - 1; i >= 0; i--) {
            code[i] = GameScreen.readInt(buffer, i << 2);
        }

        // Both sprite sets are loaded only when absent, so reloading for the second menu table
        // does not fetch them again.
        if (cursorSprites == null) {
            cursorSprites = host.loadSprites(57344);
        }
        if (scrollArrows == null) {
            scrollArrows = host.loadSprites(6144);
        }
    }

    // Point to the next operation defined by mask
    private int findNext(int i, int mask) {
        // Returns the next entry after i in the same block whose word has a bit of mask set. It then
        // moves on past entries that isSelectable rejects, and those skipped entries are not
        // checked for mask or for the block end. Returns i unchanged when the block ends first; the
        // block's last entry can itself be returned if it matches.
        int ret = i;

        // End of code block (for the current paragraph)
        while (i < this.code.length && (this.code[i] & 0x400000) == 0) {
            // Next opcode
            if ((this.code[++i] & mask) != 0) {
                // The skip loop stops only at an entry isSelectable accepts, so the table must
                // hold such an entry after any rejected run this loop reaches.
                do {
                    if (isSelectable((this.code[i] >> 8) & 255, this.code[i] >> 26) == false) {
                        i++;
                    } else {
                        break;
                    }
                } while (true);
                ret = i;
                break;
            }
            // The entry just examined closes the block, so the search ends without a match and ret
            // keeps the starting index.
            if ((this.code[i] & 0x400000) != 0) {
                break;
            }
        }
        return ret;
    }

    // Counts the hidden entries between the block start and the cursor
    private int countHidden() {
        // Result is the number of entries from blockStart up to but not including codeEnd whose
        // shown flag is clear. update subtracts it so an index distance becomes a row number. It
        // requires blockStart <= codeEnd.
        int count = 0;
        for (int i = this.blockStart; i != this.codeEnd; i++) {
            if ((this.code[i] & 0x1000000) == 0) {
                count++;
            }
        }
        return count;
    }

    // Point to the previous operation defined by mask
    private int findPrev(int i, int mask) {
        // Walks back toward the block's first entry. The nearest earlier entry with a mask bit ends
        // the search: it is returned if isSelectable accepts it, otherwise i is returned and the
        // cursor stays. The block's first entry is checked last. Returns i when nothing matches.
        int ret = i;

        // Check for start of code block (for the current paragraph)
        while ((this.code[i] & 0x800000) == 0) {
            // i steps back before the test. An entry that matches the mask but is unselectable
            // leaves ret unchanged, and the check below still ends the search.
            if ((this.code[--i] & mask) != 0 && isSelectable((this.code[i] >> 8) & 255, this.code[i] >> 26)) {
                ret = i;
            }
            if ((this.code[i] & mask) != 0) {
                return ret;
            }
        }
        // Reached only at the block's first entry, which gets the same mask and selectable test.
        if ((this.code[i] & mask) != 0 && isSelectable((this.code[i] >> 8) & 255, this.code[i] >> 26)) {
            return i;
        }
        return ret;
    }

    private int computeProgress() {
        // Each of four counters is capped and scaled to 250, so the sum runs from 0 to 1000.
        // Integer division rounds each part down. Example: counter 13 at 210 gives 125, counter 19
        // at 15 gives 250, counter 16 at 3 gives 50, counter 20 at 60 gives 250, for a total of
        // 675.
        int percentage = 0;

        percentage += ((this.counters.getValue(13) > 420) ? 420 : this.counters.getValue(13)) * 250 / 420;
        percentage += ((this.counters.getValue(19) > 15) ? 15 : this.counters.getValue(19)) * 250 / 15;
        percentage += ((this.counters.getValue(16) > 15) ? 15 : this.counters.getValue(16)) * 250 / 15;
        percentage += ((this.counters.getValue(20) > 60) ? 60 : this.counters.getValue(20)) * 250 / 60;
        return percentage;
    }

    /**
     * Puts off the text wrap by one update. Mode 10 shows the loading screen for that frame, then
     * update case 10 pops the soft keys, restores the mode and wraps the page text less reserved
     * pixels.
     */
    private void startCommand(int reserved) {
        this.reservedWidth = reserved;
        setMode(10);
        // The soft keys are saved here and popped back in update case 10.
        GameScreen.pushSoftKeys();
    }

    /**
     * Flips the vibration flag, hands it to GameScreen and gives a 100 ms buzz only when vibration
     * was just turned on.
     */
    private void toggleVibration() {
        options.setVibrationOn(!options.isVibrationOn()); // Vibrate is set
        GameScreen.setVibrateEnabled(options.isVibrationOn());
        if (options.isVibrationOn()) {
            GameScreen.vibrateFor(100);
        }
    }

    /**
     * Flips the sound flag, hands it to GameScreen and plays clip 15 only when sound was just
     * turned on.
     */
    private void toggleSound() {
        options.setSoundOn(!options.isSoundOn()); // Sounds is set
        GameScreen.setSoundEnabled(options.isSoundOn());
        if (options.isSoundOn()) {
            GameScreen.playClip(15);
        }
    }

    // Steps the value chosen by flag 1 up or down, wrapping around its maximum
    private boolean step(boolean stepUp) {
        // The value is the stage or the level, chosen by stage mode. The maximum is the best one
        // reached. Returns false when nothing changes, so the caller skips saving.
        int value;
        int maximum;

        if (stepUp) {
            if (options.isStageMode()) {
                maximum = options.getBestStage();
                value = options.getStage();
            } else {
                maximum = options.getBestLevel();
                value = options.getLevel();
            }
            int previous = value;
            // Going past the best value wraps to 0. Example: best 3, value 3 steps to 4 and wraps
            // to 0. With best 0 the value stays 0 and the method returns false.
            if (++value > maximum) {
                value = 0;
            }
            if (previous == value) {
                return false;
            }
        } else {
            if (options.isStageMode()) {
                maximum = options.getBestStage();
                value = options.getStage();
            } else {
                maximum = options.getBestLevel();
                value = options.getLevel();
            }
            int previous = value;
            // Going below 0 wraps to the best value, or to 0 when the best is not positive.
            // Example: best 4, value 0 steps to 4.
            if (--value < 0) {
                value = (maximum > 0) ? maximum : 0;
            }
            if (previous == value) {
                return false;
            }
        }
        // The new value goes back to whichever of stage or level it was read from.
        if (options.isStageMode()) {
            options.setStage(value);
        } else {
            options.setLevel(value);
        }
        return true;
    }

    /**
     * Going forward enters the block at target for opcodes 0, 0xA, 0xC, 0xD and 0x13, pushing the
     * current cursor and topRow. 0xB and 0x14 also arrive here from update but push nothing;
     * only the per-mode setup below and refresh run for them. Going back pops the last push. The
     * two stacks hold five levels with the root at depth 0, so the menu data must nest at most
     * four levels deep.
     */
    private void navigate(boolean isForward, int target, int opcode) {
        // Backup current context when going deeper
        if (isForward) {
            switch (opcode) {
            case 0x0:
            case 0xA:
            case 0xC:
            case 0xD:
            case 0x13:
                // stackDepth rises before the store, so the fifth push uses index 4, the last slot
                // of the five-element arrays.
                savedCodeIndex[++stackDepth] = this.codeEnd;
                this.codeEnd = target;

                // Do not stop at the operations that cannot be selected
                while (isSelectable((this.code[this.codeEnd] >> 8) & 255, this.code[this.codeEnd] >> 26) == false) {
                    // Moves the cursor off leading entries that isSelectable rejects; the loop
                    // needs an accepted entry in the target block.
                    this.codeEnd++;
                }

                // Save topRow & reset
                savedSelections[stackDepth] = this.topRow;
                // A newly entered page starts unscrolled, with its first row at the top.
                this.x = 0;
                this.topRow = 0;
                // blockStart becomes the first selectable entry rather than the target itself.
                // Page checks compare this value, so a page whose first entry is hidden is known
                // by a later index.
                this.blockStart = this.codeEnd;
                break;
            default:
                break;
            }
        } else {
            // Restore context
            if (stackDepth >= 0) {
                // Pops the parent's cursor and topRow. If the stack is already empty nothing is
                // restored, but the page setup and refresh below still run.
                this.codeEnd = savedCodeIndex[stackDepth];
                this.topRow = savedSelections[stackDepth];
                stackDepth--;

                // Scroll to bring back the previous topRow to view
                int lineHeight = GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false));
                // Puts the restored topRow on the top row: topRow 2 with line height 12
                // gives -2 * 16 = -32.
                this.x = -this.topRow * (lineHeight + 4);

                // Walk back to the starting opcode of the block
                this.blockStart = this.codeEnd;
                // The restored cursor can sit anywhere in the parent block, so the walk back to
                // the start flag finds the block's first entry.
                while ((this.code[this.blockStart] & 0x800000) == 0) {
                    this.blockStart--;
                }
            }
        }

        menu:
        switch (this.mode) {
        // Mode 3 page setup: choose the header label, then decide whether the page needs wrapped
        // text.
        case 3: {
            Sprite font = GameScreen.getSharedScene().getCache(false);
            // Pages missing from this switch keep the header label they had before.
            switch (this.blockStart) {
            case 0:
                this.cursorIcon = 20;
                break;
            case 8:
                this.cursorIcon = 21;
                break;
            case 12:
                this.cursorIcon = 2;
                // Block 12 edits the language, so the editor starts from the language now in use;
                // update commits it on back.
                GameScreen.editedLanguage = GameCanvas2.languageIndex;
                break;
            case 15:
            case 17:
            case 18:
                this.cursorIcon = 3;
                break;
            case 19:
                this.cursorIcon = 4;
                break;
            case 20:
                this.cursorIcon = 22;
                break;
            case 28:
                this.cursorIcon = 13;
                break;
            case 29:
                this.cursorIcon = 19;
                break;
            case 30:
                this.cursorIcon = 18;
                break;
            case 31:
                this.cursorIcon = 2;
                break;
            case 32:
                this.cursorIcon = 16;
                break;
            case 33:
                this.cursorIcon = 17;
                break;
            case 34:
                this.cursorIcon = 15;
                break;
            case 35:
                this.cursorIcon = 14;
                break;
            default:
                break;
            }
            // Pages 0, 8, 12, 15 and 20 are plain entry lists and leave without a wrap. Pages 17,
            // 18 and 28-35 wrap their text through startCommand. Page 19 builds the high score
            // lines here at once.
            int reserved = 0;
            switch (this.blockStart) {
            case 0:
            case 8:
            case 12:
            case 15:
            case 20:
                this.leftColumnX = -1;
                break menu;
            case 17:
            case 18:
                // Leaves a quarter of the text width free for these two pages. Example: textWidth
                // 180 gives 45, so the wrap width is 180 - 2 - 45 = 133.
                reserved = this.textWidth >> 2;
                break;
            case 19: {
                // The scores are loaded only while the lines are built and are cleared again
                // below.
                GameScreen.loadHighScores();
                int count;
                // With no scores, the page shows its own bundle text centred; leftColumnX -1
                // chooses that path in paint.
                if ((count = GameScreen.countHighScores()) <= 0) {
                    String infoStr = GameScreen.getBundleText(this.code[this.blockStart] & 255, (this.code[this.blockStart] >> 16) & 15);
                    this.lines = GameScreen.wrapText(this.host, infoStr, font.subScreens, this.textWidth - 2);
                    this.leftColumnX = -1;
                } else {
                    // Column positions in pixels from the text x. The rank column is as wide as
                    // "5:". Normal scores end six digit widths after it and scores above 1000000
                    // end seven digit widths after it. Example: rank 12 and digit 6 give 12, 48
                    // and 54.
                    this.leftColumnX = GameScreen.getSharedScene().measureText("5:", GameScreen.getSharedScene().getCache(false));
                    this.baseY = this.leftColumnX + GameScreen.getSharedScene().measureText("000000", GameScreen.getSharedScene().getCache(false));
                    this.counter = this.leftColumnX + GameScreen.getSharedScene().measureText("0000000", GameScreen.getSharedScene().getCache(false));
                    // Two lines per score. An even line holds the rank, ':', then '|' or '%' (score
                    // above 1000000), the score, '#', then a label and a 1-based number. An
                    // odd line holds two texts split by '|'. paint splits on these characters, so
                    // they must not occur inside the looked-up strings.
                    this.lines = new String[count << 1];

                    // One buffer is reused for every line; setLength(0) empties it after each
                    // toString.
                    StringBuffer buffer = new StringBuffer(7);
                    for (int j = 0; j < count; j++) {
                        int value;

                        // The rank is 1-based, so the first score shows as "1:".
                        buffer.append(j + 1);
                        buffer.append(':');

                        value = GameScreen.getHighScoreAt(j, 0); // Score
                        // The separator tells paint which right edge to use: '%' means the wider
                        // seven-digit column and '|' the six-digit one.
                        if (value > 1000000) {
                            buffer.append('%');
                        } else {
                            buffer.append('|');
                        }
                        buffer.append(value);
                        buffer.append('#');

                        // value is reused here and now holds score field 4 rather than the score.
                        // It chooses label 54 with field 1 + 1, or label 55 with field 2 + 1. It
                        // also chooses between labels 59 and 58 on the odd line.
                        if ((value = GameScreen.getHighScoreAt(j, 4)) > 0) {
                            buffer.append(GameScreen.getString(54));
                            buffer.append(GameScreen.getHighScoreAt(j, 1) + 1);
                        } else {
                            buffer.append(GameScreen.getString(55));
                            buffer.append(GameScreen.getHighScoreAt(j, 2) + 1);
                        }
                        this.lines[j << 1] = buffer.toString();
                        buffer.setLength(0);

                        if (GameScreen.getHighScoreAt(j, 3) > 0) {
                            buffer.append(GameScreen.getString(56));
                        } else {
                            buffer.append(GameScreen.getString(57));
                        }
                        buffer.append('|');
                        if (value > 0) {
                            buffer.append(GameScreen.getString(59));
                        } else {
                            buffer.append(GameScreen.getString(58));
                        }
                        this.lines[(j << 1) + 1] = buffer.toString();
                        buffer.setLength(0);
                    }
                }
                // Runs on both paths, so no score data stays held after the page is built.
                GameScreen.clearHighScores();
                break menu;
            }
            // These text pages wrap at the full width, with reserved left at 0.
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                break;
            default:
                break menu;
            }
            // Reached only from cases 17, 18 and 28-35; every other page leaves through break menu
            // above.
            this.startCommand(reserved);
            break;
        }
        // Mode 6 page setup: pick the header label, and give pages 14-21 a deferred text wrap at
        // full width.
        case 6: {
            switch (this.blockStart) {
            case 0:
                this.cursorIcon = 53;
                break;
            case 4:
                this.cursorIcon = 2;
                break;
            case 6:
                this.cursorIcon = 22;
                break;
            case 14:
                this.cursorIcon = 13;
                break;
            case 15:
                this.cursorIcon = 19;
                break;
            case 16:
                this.cursorIcon = 18;
                break;
            case 17:
                this.cursorIcon = 2;
                break;
            case 18:
                this.cursorIcon = 16;
                break;
            case 19:
                this.cursorIcon = 17;
                break;
            case 20:
                this.cursorIcon = 15;
                break;
            case 21:
                this.cursorIcon = 14;
                break;
            default:
                break;
            }
            switch (this.blockStart) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                this.startCommand(0);
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        refresh();
    }

    /**
     * Runs once per frame with the milliseconds since the last call and advances the current mode.
     * The menu modes turn key presses into actions, and changed options are saved once at the end.
     */
    public final void update(int elapsedTime) {
        boolean saveNeeded = false;

        switch (this.mode) {
        case 1:
            // Counts down 350 ms and flips the blink flag each time it runs out; paint draws the
            // title text only while the flag is set.
            this.y -= elapsedTime;
            if (this.y < 0) {
                this.y = 350;
                this.facingLeft = !this.facingLeft;
            }
            // Any key other than those canContinue rejects starts the main menu load. The title
            // images are dropped first because mode 1 no longer paints them.
            if (this.input.canContinue()) {
                setMode(4);
                this.subScreens = null;
                this.overlays = null;
                this.host.unloadBank();
                return;
            }
            // Bit 16777216 is recorded for keys 4 and 15, the same keys that canContinue rejects,
            // so these keys take this path.
            if (this.input.isPressed(16777216)) {
                this.host.pendingMode = 2;
                return;
            }
            break;
        case 2: {
            // The first update in mode 2 does all the loading at once; subScreens being set shows
            // it has been done.
            if (this.subScreens == null) {
                // Initialise data for menu displays
                this.subScreens = this.host.loadSprites(60416);
                if (this.overlays == null) {
                    this.overlays = this.host.loadSprites(1024);
                }
                Sprite sharedScene = GameScreen.getSharedScene();
                // The two calls load fonts 10 and 7 into the font table so that paint in mode 1
                // finds them.
                sharedScene.getFont(10);
                sharedScene.getFont(7);
                GameScreen.setSoundEnabled(this.options.isSoundOn());
                GameScreen.loadClips(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" }, 24);
                this.host.unloadBank();
            }
            // Once more than 1000 ms of progress screen have passed, clip 0 plays and the title
            // mode starts.
            this.frame += elapsedTime;
            if (this.frame > 1000) {
                GameScreen.playClip(0);
                setMode(1);
                return;
            }
            break;
        }
        case 3:
        case 6:
        case 9: {
            // Smooth scrolling towards the selected line
            int elapsed = elapsedTime;
            // Modes 3, 6 and 9 share scrolling, key handling and saving; paint shows them as
            // panels.
            int direction;
            // scrollMotion packs the scroll animation. The low nibble is the direction: 1 moves
            // scrollOffset down toward -target, any other non-zero value moves it up. The high
            // nibble is the speed in pixels per update; 65 and 66 start direction 1 or 2 at speed
            // 4. Speed is multiplied by the frame time in 33 ms units, so a 100 ms frame triples
            // it. The scaled speed, less one with a floor of 1, is stored for the next update.
            // Direction 0 ends the animation once the offset reaches -target.
            if ((direction = this.scrollMotion & 0xf) != 0) {
                int speed = (this.scrollMotion & 0xf0) >> 4;
                int factor;
                // The speed scales only when the frame takes at least 66 ms; a factor of 0 or 1
                // leaves it as it is.
                if ((factor = elapsed / 33) > 1) {
                    speed *= factor;
                }
                int lineHeight = GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false));
                // The scroll target in pixels is topRow rows of lineHeight + 4. Example: topRow 3
                // with line height 12 gives 48, so x moves toward -48.
                int target = this.topRow * (lineHeight + 4);
                if (direction == 1) {
                    if (this.x > -target) {
                        this.x -= speed;
                        if (this.x <= -target) {
                            this.x = -target;
                        }
                    } else {
                        this.x = -target;
                        direction = 0;
                    }
                } else if (this.x < -target) {
                    this.x += speed;
                    if (this.x >= -target) {
                        this.x = -target;
                    }
                } else {
                    this.x = -target;
                    direction = 0;
                }
                // The speed drops by one on each update down to 1, so a scroll starts fast and
                // eases off.
                if (speed > 1) {
                    speed--;
                }
                this.scrollMotion = (byte) (direction | speed << 4);
            }
            // The results count-up in paint reads this timer.
            this.idleTime += elapsedTime;

            // Proceed opcode and its operation
            int word = this.code[this.codeEnd];
            // The word's sign carries into the shift. The operand is the navigation target, and
            // for the other opcodes it is what isSelectable checks.
            int opcode = word >> 26;
            int operand = (word >> 8) & 255;
            // The masks tested below are unions of the bits that init records. The first group
            // runs the entry's action, the next two change values forward and backward, then come
            // up, down and back. Only the first group that matches is handled.
            if (this.input.isPressed(6292480)) {
                switch (opcode) {
                // Move to another page (go to submenu)
                case 0x0:
                case 0xA:
                case 0xB:
                case 0xC:
                case 0x14:
                    this.navigate(true, operand, opcode);
                    break;
                // Queues host state 2 with argument 0; this menu's own mode is not changed here.
                case 0x1:
                    this.host.queueState(2, 0);
                    break;
                case 0x2:
                    options.setHardMode(!options.isHardMode());
                    saveNeeded = true;
                    break;
                case 0x3:
                    options.setStageMode(!options.isStageMode());
                    saveNeeded = true;
                    break;
                case 0x4:
                    // Saves only when the value really changed, which step reports.
                    if (this.step(true)) {
                        saveNeeded = true;
                    }
                    break;
                case 0x5:
                    this.toggleSound();
                    saveNeeded = true;
                    break;
                case 0x6:
                    this.toggleVibration();
                    saveNeeded = true;
                    break;
                case 0x7:
                    this.host.pendingMode = 4;
                    break;
                // How this entry leaves depends on the menu. Mode 3 sets the host's pendingMode to
                // 2. Mode 6 sets it to 3 and saves options first.
                case 0x9:
                    switch (this.mode) {
                    case 3:
                        this.host.pendingMode = 2;
                        break;
                    case 6:
                        saveNeeded = true;
                        this.host.pendingMode = 3;
                        break;
                    default:
                        break;
                    }
                    break;
                case 0x13:
                    switch (operand) {
                    case 0x11:
                        // stats.code[0] counts credits and stats.code[1] counts comics fetched.
                        // When more credits have been earned than comics fetched, a fetch starts;
                        // otherwise the entry opens its target page.
                        if (stats.code[0] > stats.code[1]) {
                            this.host.queueState(GameScreen.STATE_COMIC_FETCH, 0);
                            break;
                        }
                        this.navigate(true, operand, opcode);
                        break;
                    case 0x12:
                        // stats.code[4] becomes 1 once a comic has been stored, so a stored comic
                        // is shown directly.
                        if (stats.code[4] > 0) {
                            this.host.queueState(GameScreen.STATE_COMIC_SHOW, 0);
                            break;
                        }
                        this.navigate(true, operand, opcode);
                        break;
                    default:
                        navigate(true, operand, opcode);
                        break;
                    }
                    break;
                case 0x15:
                    // Cycles the language being edited through 0..4 and wraps; nothing is saved
                    // until back is pressed on page 12.
                    if (++GameScreen.editedLanguage > 4) {
                        GameScreen.editedLanguage = 0;
                    }
                    break;
                default:
                    break;
                }
            } else if (this.input.isPressed(1050640)) {
                switch (opcode) {
                case 0x2:
                    options.setHardMode(!options.isHardMode());
                    saveNeeded = true;
                    break;
                case 0x3:
                    options.setStageMode(!options.isStageMode());
                    saveNeeded = true;
                    break;
                case 0x4:
                    if (this.step(true)) {
                        saveNeeded = true;
                    }
                    break;
                case 0x5:
                    this.toggleSound();
                    saveNeeded = true;
                    break;
                case 0x6:
                    this.toggleVibration();
                    saveNeeded = true;
                    break;
                case 0x15:
                    if (++GameScreen.editedLanguage > 4) {
                        GameScreen.editedLanguage = 0;
                    }
                    break;
                default:
                    break;
                }
            } else if (this.input.isPressed(524808)) {
                switch (opcode) {
                case 0x2:
                    options.setHardMode(!options.isHardMode());
                    saveNeeded = true;
                    break;
                case 0x3:
                    options.setStageMode(!options.isStageMode());
                    saveNeeded = true;
                    break;
                case 0x4:
                    if (this.step(false)) {
                        saveNeeded = true;
                    }
                    break;
                case 0x5:
                    this.toggleSound();
                    saveNeeded = true;
                    break;
                case 0x6:
                    this.toggleVibration();
                    saveNeeded = true;
                    break;
                case 0x15:
                    if (--GameScreen.editedLanguage < 0) {
                        GameScreen.editedLanguage = 4;
                    }
                    break;
                default:
                    break;
                }
            } else if (this.input.isPressed(131202)) {
                switch (opcode) {
                // Scroll the text up
                case 0x8:
                case 0xE:
                case 0xF:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x14:
                    // Text pages scroll by whole lines; topRow is the first line shown.
                    if (this.topRow != 0) {
                        // The 66 starts an upward animation at speed 4.
                        this.topRow--;
                        this.scrollMotion = 66;
                    }
                    break;
                // Move to the previous line
                default: {
                    int cursor = this.codeEnd;
                    // Up moves the cursor to the previous shown entry. If it then sits on the top
                    // row, the view scrolls up one line. The top row is where its index distance
                    // from blockStart, less hidden entries, equals topRow. Example: blockStart
                    // 8, new codeEnd 10, no hidden entries and topRow 2 give 10 - 2 - 8 - 0 =
                    // 0.
                    this.codeEnd = this.findPrev(this.codeEnd, 16777216);
                    // No scroll when the cursor did not move or now sits on the block's first
                    // entry.
                    if ((this.code[this.codeEnd] & 0x800000) == 0 && cursor != this.codeEnd
                            && this.codeEnd - this.topRow - this.blockStart - this.countHidden() == 0) {
                        this.topRow--;
                        this.scrollMotion = 66;
                    }
                    break;
                }
                }
            } else if (this.input.isPressed(270340)) {
                switch (opcode) {
                // Scroll the text down
                case 0x8:
                case 0xE:
                case 0xF:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x14:
                    // Stops once the last line is on screen: with 20 lines and lineCount 8,
                    // topRow stops at 12.
                    if (this.topRow + this.lineCount < this.lines.length) {
                        // The 65 starts a downward animation at speed 4.
                        this.topRow++;
                        this.scrollMotion = 65;
                    }
                    break;
                // Move to the next line
                default: {
                    int cursor = this.codeEnd;
                    // Down scrolls once the cursor reaches row 6, or row 5 when arrows are shown,
                    // but never when it lands on the block's last entry. Example: blockStart 8,
                    // codeEnd 15, one hidden entry and topRow 0 give 15 - 0 - 8 - 1 = 6.
                    this.codeEnd = this.findNext(this.codeEnd, 16777216);
                    // No scroll when the cursor did not move or now sits on the block's last
                    // entry.
                    if ((this.code[this.codeEnd] & 0x400000) == 0 && cursor != this.codeEnd) {
                        // When arrows are shown, a scroll happens one row sooner, since a row of
                        // the panel is lost to them.
                        int limit = 6;
                        if (scrollable) {
                            limit--;
                        }
                        if (this.codeEnd - this.topRow - this.blockStart - this.countHidden() == limit) {
                            this.topRow++;
                            this.scrollMotion = 65;
                        }
                    }
                    break;
                }
                }
            } else if (this.input.isPressed(25165824)) {
                switch (this.mode) {
                case 3:
                    switch (this.blockStart) {
                    case 0:
                        this.host.pendingMode = 2;
                        break;
                    case 12:
                        // A changed difficulty is committed: copied to difficultySetting, stored
                        // in option field seven, and saved below because saveNeeded is set.
                        if (GameScreen.editedLanguage != GameCanvas2.languageIndex) {
                            // Only a language that actually changed is written to the options,
                            // followed by a queued host state 14 and a save.
                            GameCanvas2.languageIndex = GameScreen.editedLanguage;
                            options.setLanguage(GameCanvas2.languageIndex);
                            this.host.queueState(14, 0);
                            saveNeeded = true;
                        }
                        // Both paths for a mode 3 subpage pop one level.
                        navigate(false, operand, opcode);
                        break;
                    default:
                        navigate(false, operand, opcode);
                        break;
                    }
                    break;
                case 6:
                    switch (this.blockStart) {
                    case 0:
                        // Back at the root of the second menu queues host state 2.
                        this.host.queueState(2, 0);
                        break;
                    default:
                        navigate(false, operand, opcode);
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
            // Options are saved at most once per update. A failed save shows status 66 and leaves
            // the changes in memory.
            if (saveNeeded && !this.options.saveOptions()) {
                this.host.showStatus(66);
            }
            break;
        }
        // Each update does one loading step, so the progress screen is painted between heavy
        // steps. Steps 0-3 each move on to the next, and step 2 repeats until GameScene.prepare
        // returns true.
        case 4: {
            this.frame += elapsedTime;
            boolean stepDone = true;
            switch (this.subState) {
            case 0:
                this.gameScene.clear();
                break;
            case 1:
                this.loadCodeData(55296);
                break;
            case 2:
                if (!GameScene.prepare(this.host)) {
                    stepDone = false;
                }
                break;
            case 3:
                // The snapshot becomes the background that paint draws behind the main menu.
                this.image = this.gameScene.takeSnapshot();
                break;
            default:
                stepDone = false;
                if (this.frame > 1000) {
                    // setMode must run before refresh, because refresh picks the soft keys from
                    // mode. Resetting subState and frame prepares the next staged load.
                    this.setMode(3);
                    this.refresh();
                    this.subState = 0;
                    this.frame = 0;
                    this.host.unloadBank();
                }
                break;
            }
            if (stepDone) {
                ++this.subState;
                return;
            }
            break;
        }
        // The same staged loading for the second menu table, which takes two steps.
        case 5: {
            boolean stepDone = true;
            this.frame += elapsedTime;
            switch (this.subState) {
            case 0:
                break;
            case 1:
                this.loadCodeData(54272);
                break;
            default:
                stepDone = false;
                if (this.frame > 1000) {
                    this.subState = 0;
                    this.frame = 0;
                    this.setMode(6);
                    this.refresh();
                    this.host.unloadBank();
                }
                break;
            }
            if (stepDone) {
                ++this.subState;
                return;
            }
            break;
        }
        // Mode 7 has nothing to advance; paint only draws the lines already stored.
        case 7:
            return;
        // After 1000 ms the results page is built once from the current entry's opcode, and then
        // laid out.
        case 8:
            this.frame += elapsedTime;
            if (this.frame > 1000) {
                this.setMode(9);
                // The arrow sprites are loaded again here, since this instance may have dropped
                // them together with the other banks.
                this.scrollArrows = this.host.loadSprites(6144);
                int opcode = this.code[this.codeEnd] >> 26;
                GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false));
                // The width must be set before wrapping, because the wrap below uses panelWidth -
                // 2.
                this.computeWidth();

                switch (this.blockStart) {
                case 0:
                    switch (opcode) {
                    // Lines starting with '$' are drawn centred. A line with '|' is a label with a
                    // value that the next character selects. Lines without either are drawn
                    // left-aligned.
                    case 14: {
                        this.cursorIcon = 70;
                        // stage is 0-based. counters.code[0] is one ahead of it unless
                        // gameScene.gameCompleted is set. A negative stage leaves lines as they were.
                        int stage = this.counters.code[0] - 1;
                        // counters.code[0] runs one ahead of the finished stage unless the game is
                        // completed. Example: 3 with the game not completed gives stage 2, shown
                        // as 3.
                        if (this.gameScene.gameCompleted) {
                            stage++;
                        }
                        if (stage >= 0) {
                            StringBuffer buffer = new StringBuffer();
                            // Each stage has two entries in text set 4, a title at 2*stage and a
                            // text at 2*stage + 1. Its description sits at index stage of set 5.
                            String title = GameScreen.getBundleText(stage << 1, 4);
                            buffer.append('\\');
                            buffer.append(title);
                            buffer.append('\n');
                            buffer.append(GameScreen.getBundleText((stage << 1) + 1, 4));
                            buffer.append('"');
                            // Only stage 0 gets the extra character appended to its story text.
                            if (stage == 0) {
                                buffer.append('\u00a1');
                            }
                            Sprite font = GameScreen.getSharedScene().getCache(false);
                            String[] story = GameScreen.wrapText(this.host, buffer.toString(), font.subScreens, this.panelWidth - 2);
                            String description = GameScreen.getBundleText(stage, 5);
                            String[] descriptionLines = GameScreen.wrapText(this.host, description, font.subScreens, this.panelWidth - 2);
                            // The fixed rows are the header, three value lines and the description
                            // heading, plus a comic line when comics are enabled. Example: 3 story
                            // and 2 description lines with comics give 5 + 3 + 2 + 1 = 11 slots.
                            int extraLines = 4;
                            if (GameScreen.comicEnabled) {
                                extraLines++;
                            }
                            this.lines = new String[extraLines + story.length + (descriptionLines.length + 1)];
                            int index = 0;
                            StringBuffer line = new StringBuffer();
                            line.append('$');
                            line.append(new StringBuffer().append(GameScreen.getString(90)).append(" ").toString());
                            line.append(stage + 1);
                            line.append(new StringBuffer().append(" ").append(GameScreen.getString(93)).toString());
                            this.lines[index++] = line.toString();
                            for (int k = 0; k < story.length; k++) {
                                line.setLength(0);
                                line.append('$');
                                line.append(story[k]);
                                this.lines[index++] = line.toString();
                            }
                            // The digits after '|' are keys that paint maps to values; '1' shows
                            // the points gained so far.
                            this.lines[index++] = new StringBuffer().append(GameScreen.getString(91)).append(":|1").toString();
                            this.lines[index++] = new StringBuffer().append(GameScreen.getString(95)).append(":|2").toString();
                            this.lines[index++] = new StringBuffer().append(GameScreen.getString(92)).append(":|3").toString();
                            if (GameScreen.comicEnabled) {
                                this.lines[index++] = new StringBuffer().append(GameScreen.getString(96)).append(":|4").toString();
                            }
                            line.setLength(0);
                            line.append('$');
                            line.append(new StringBuffer().append(GameScreen.getString(89)).append(":").toString());
                            this.lines[index++] = line.toString();
                            for (int k = 0; k < descriptionLines.length; k++) {
                                line.setLength(0);
                                line.append(descriptionLines[k]);
                                this.lines[index++] = line.toString();
                            }
                        }
                        break;
                    }
                    // Result pages without the stats block. They have no header, one message line,
                    // and for opcode 18 an extra line with string 94 before it.
                    case 15:
                    case 18: {
                        this.cursorIcon = -1;
                        boolean highscore = (opcode == 18);
                        int count = 1;
                        if (highscore) {
                            count++;
                        }
                        this.lines = new String[count];
                        int index = 0;
                        if (highscore) {
                            this.lines[index++] = GameScreen.getString(94);
                        }
                        this.lines[index] = GameScreen.getString(104);
                        break;
                    }
                    // Stats result pages. The fixed content is 10 lines, with one more when comics
                    // are enabled and one more for the heading line that opcode 16 adds.
                    case 16:
                    case 17: {
                        this.cursorIcon = 71;
                        boolean highscore = (opcode == 16);
                        // Column for the '%' lines: the number is right-aligned at the width of
                        // three digits and the text that follows starts there.
                        this.baseY = GameScreen.getSharedScene().measureText("000", GameScreen.getSharedScene().getCache(false));
                        int count = 10;
                        if (GameScreen.comicEnabled) {
                            count++;
                        }
                        if (highscore) {
                            count++;
                        }
                        this.lines = new String[count];
                        int index = 0;
                        if (highscore) {
                            StringBuffer highscorePanel = new StringBuffer();
                            highscorePanel.append('$');
                            highscorePanel.append(GameScreen.getString(94));
                            this.lines[index++] = highscorePanel.toString();
                        }
                        // A full 1000 replaces the progress value line with plain string 97.
                        int progress = this.computeProgress();
                        this.lines[index++] = new StringBuffer().append(GameScreen.getString(95)).append(":|7").toString();
                        if (GameScreen.comicEnabled) {
                            this.lines[index++] = new StringBuffer().append(GameScreen.getString(96)).append(":|6").toString();
                        }
                        if (progress >= 1000) {
                            this.lines[index++] = GameScreen.getString(97);
                        } else {
                            this.lines[index++] = new StringBuffer().append(GameScreen.getString(98)).append(":|5").toString();
                        }
                        this.lines[index++] = new StringBuffer().append(GameScreen.getString(99)).append(":").toString();
                        // '%1' through '%4' show counters 13, 19, 16 and 20, the same four that
                        // computeProgress caps at 420, 15, 15 and 60.
                        this.lines[index++] = new StringBuffer().append("%1 ").append(GameScreen.getString(103)).append(" 420").toString();
                        this.lines[index++] = new StringBuffer().append(GameScreen.getString(100)).append(":").toString();
                        this.lines[index++] = "%2";
                        this.lines[index++] = new StringBuffer().append(GameScreen.getString(101)).append(":").toString();
                        this.lines[index++] = new StringBuffer().append("%3 ").append(GameScreen.getString(103)).append(" 15").toString();
                        this.lines[index++] = new StringBuffer().append(GameScreen.getString(102)).append(":").toString();
                        this.lines[index] = new StringBuffer().append("%4 ").append(GameScreen.getString(103)).append(" 60").toString();
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                // refresh sets the soft keys for results from the current opcode; the bank is
                // freed after that.
                this.refresh();
                this.host.unloadBank();
            }
            return;
        // Runs one update after startCommand. The text comes from the block's first word, with the
        // label in its low byte and the text set in bits 16-19.
        case 10: {
            GameScreen.popSoftKeys();
            this.setMode(this.pendingMode); // Restore the previous mode
            int reserved = this.reservedWidth;
            Sprite cache = GameScreen.getSharedScene().getCache(false);

            // Format string and wrap the text
            this.leftColumnX = -1;
            String text = GameScreen.getBundleText(this.code[this.blockStart] & 255, (this.code[this.blockStart] >> 16) & 15);
            this.lines = GameScreen.wrapText(this.host, text, cache.subScreens, this.textWidth - 2 - reserved);
            this.refresh();
            return;
        }
        default:
            break;
        }
    }

    /**
     * Decides whether an entry is shown and can take the cursor. Opcodes 7 and 13 never can, and
     * opcode 10 only when comics are enabled. Entries leading to block 33 in mode 3 or block 19 in
     * mode 6 count only with comics enabled.
     */
    private boolean isSelectable(int operand, int opcode) {
        switch (opcode) {
        // Operation to be invisible
        case 7:
            return false;
        case 10:
            if (!GameScreen.comicEnabled) {
                return false;
            }
            break;
        case 13:
            return false;
        default:
            break;
        }

        // These menu checks look at the operand, which for navigation entries is the target block.
        switch (this.mode) {
        case 3:
            switch (operand) {
            case 33:
                if (GameScreen.comicEnabled) return true;
                return false;
            default:
                return true;
            }
        case 6:
            switch (operand) {
            case 19:
                if (GameScreen.comicEnabled) return true;
                return false;
            default:
                return true;
            }
        default:
            break;
        }
        return true;
    }

    /**
     * Draws the current mode. The menu modes 3, 6 and 9 leave the first switch and draw the page:
     * panel, rows, a footer on one page type, arrows.
     */
    final void paint(Graphics g, int viewWidth, int viewHeight) {
        // Update GameScreen.lastTick to use in UI drawing
        if (GameScreen.lastTick > 1000 - this.frame) {
            this.frame = 1000;
            GameScreen.lastPaintFrame = 0;
        }
        // Records the frame advance since the previous paint, and the frame value to measure the
        // next one from.
        GameScreen.lastTick = this.frame - GameScreen.lastPaintFrame;
        GameScreen.lastPaintFrame = this.frame;

        switch (this.mode) {
        case 1: {
            // When the title image is shorter than the view, the strip above it is filled with a
            // flat colour.
            if (this.subScreens[0].frameHeight < viewHeight) {
                g.setColor(82, 206, 231);
                g.fillRect(0, 0, viewWidth, viewHeight - this.subScreens[0].frameHeight);
            }

            int top = viewHeight;
            // When the view is shorter than the title image, top is moved up to half the view plus
            // half the image.
            if (viewHeight < this.subScreens[0].frameHeight) {
                top = (viewHeight >> 1) + (this.subScreens[0].frameHeight >> 1);
            }
            this.subScreens[0].draw(g, (viewWidth >> 1) - (this.subScreens[0].frameWidth >> 1), top, 0);
            this.overlays[0].draw(g, viewWidth - this.overlays[0].frameWidth, viewHeight - this.overlays[0].frameHeight, 0);

            String str = GameScreen.getString(47);
            Sprite sharedScene = GameScreen.getSharedScene();
            Sprite font10 = sharedScene.getFont(10);
            Sprite font7 = sharedScene.getFont(7);

            // At 240 pixels or more the text does not fit the fixed layout width, so string 48 is
            // used in its place.
            if (sharedScene.measureText(str, font10) >= 240) {
                str = GameScreen.getString(48);
            }
            int width = sharedScene.measureText(str, font10);
            int height = this.host.getLineHeight();
            int x = (viewWidth >> 1) - (width >> 1);
            int y = (viewHeight >> 1) - (height >> 1);
            // The text is drawn only in the blink phase where facingLeft is set.
            if (this.facingLeft) {
                // Outline first, then the text itself
                sharedScene.drawText(g, str, font10, x - 1, y - 1);
                // Four diagonal offsets and a two-pixel shadow in font 10 form an outline around
                // the centred text, which is then drawn in font 7.
                sharedScene.drawText(g, str, font10, x + 1, y + 1);
                sharedScene.drawText(g, str, font10, x - 1, y + 1);
                sharedScene.drawText(g, str, font10, x + 1, y - 1);
                sharedScene.drawText(g, str, font10, x + 2, y + 2);
                sharedScene.drawText(g, str, font7, x, y);
            }
            return;
        }
        case 2:
            GameScreen.drawProgressScreenAt(g, this.host, 0, viewWidth, viewHeight, this.frame, 1000, true);
            return;
        // Mode 3 draws the snapshot taken while loading behind the panel, then falls through to
        // the menu drawing.
        case 3:
            if (this.image != null) {
                g.drawImage(this.image, viewWidth >> 1, viewHeight >> 1, 3);
            }
            break;
        case 4:
            GameScreen.drawProgressScreenAt(g, this.host, 0, viewWidth, viewHeight, this.frame, 1000, true);
            return;
        case 5:
            GameScreen.drawProgressScreenAt(g, this.host, 0, viewWidth, viewHeight, this.frame, 1000, true);
            return;
        case 6:
        case 9:
            break;
        // Static text page: lines are centred in the panel and are not scrolled by x.
        case 7: {
            paintHeader(g, viewWidth);
            int lineHeight = GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false));
            int centerX = this.startTime + (this.panelWidth >> 1);
            int y = this.panelY;
            if (this.lines != null) {
                for (int k = 0; k < this.lines.length; k++) {
                    // A row is drawn only when it overlaps the band from panelY to panelY +
                    // panelRows.
                    if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                        this.host.drawString(g, this.lines[k], centerX, y, 17);
                    }
                    y += lineHeight + 4;
                }
            }
            return;
        }
        case 8:
            GameScreen.drawProgressScreenAt(g, this.host, 0, viewWidth, viewHeight, this.frame, 1000, true);
            return;
        case 10:
            GameScreen.drawLoading(g, this.host, viewWidth, viewHeight);
            return;
        default:
            return;
        }

        // Menu page
        int scan = this.codeEnd;
        // The page's entries are drawn from the block's first shown entry to its last one.
        // Scrolling does not change which entries are drawn; it shifts them all by x, and rows
        // outside the band are skipped.
        int visibleAbove = 0;
        // Opcode of the parent entry that opened this page, read from the saved cursor at the top
        // of the stack. At the root it is entry 0.
        int headerOpcode = this.code[this.savedCodeIndex[this.stackDepth]] >> 26;
        // Counts shown entries from the cursor back to the block start, including the start.
        // Example: block at 8 with cursor 11 and all shown gives 3, and three findPrev calls then
        // reach 8. Index 0 needs no start flag, since scan 1 steps to 0 and the loop ends.
        while (scan == 1 || (scan > 1 && (this.code[scan] & 0x800000) == 0)) {
            scan--;
            if ((this.code[scan] & 0x1000000) != 0) {
                visibleAbove++;
            }
        }
        int index = this.codeEnd;
        for (int k = 0; k < visibleAbove; k++) {
            index = this.findPrev(index, 16777216);
        }
        // Scans forward to the block's end flag and keeps the last shown entry, where drawing
        // stops.
        int last = index;
        int end = index;
        while (true) {
            if ((this.code[end] & 0x1000000) != 0) {
                last = end;
            }
            if ((this.code[end] & 0x400000) != 0) {
                break;
            }
            end++;
        }
        this.paintHeader(g, viewWidth);

        // x is the panel's left edge in this part; the field x is the scroll offset.
        int x = this.startTime;
        int top = this.panelY;

        // Rows are clipped to the band so that a partly scrolled row does not spill into the
        // frame.
        this.host.clipRegion(g, 0, this.panelY, 240, this.panelRows);

        int lineHeight = GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false));
        // Rows start at the band top shifted by the scroll offset, which is 0 or negative.
        int y = top + this.x;
        boolean more;
        do {
            int word = this.code[index];
            int opcode = word >> 26;
            // Entries whose shown flag refresh cleared are passed over without using a row.
            if ((word & 0x1000000) != 0) {
                switch (opcode) {
                // Text entries draw every wrapped line, left-aligned for opcode 8 and centred for
                // 11, 15 and 18.
                case 8:
                    for (int k = 0; k < this.lines.length; k++) {
                        if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                            this.host.drawString(g, this.lines[k], x, y, 20);
                        }
                        y += lineHeight + 4;
                    }
                    break;
                case 11:
                case 15:
                case 18: {
                    int centerX = x + (this.textWidth >> 1);
                    for (int k = 0; k < this.lines.length; k++) {
                        if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                            this.host.drawSubstring(g, this.lines[k], 0, this.lines[k].length(), centerX, y, 17);
                        }
                        y += lineHeight + 4;
                    }
                    break;
                }
                // Result pages with keyed lines and a count-up of the points gained.
                case 14:
                case 16:
                case 17: {
                    // Values count up after the page has been shown for a while
                    int reveal;
                    // The count-up waits 2000 ms after the page appears, then runs for 1500 ms.
                    if ((reveal = this.idleTime - 2000) < 0) {
                        reveal = 0;
                    }
                    if (reveal > 1500) {
                        reveal = 1500;
                    }
                    // gained runs from 0 to the full difference. Example: counters 2 = 3000 and 18
                    // = 1000 with reveal 750 give 2000 * 750 / 1500 = 1000.
                    int gained = (this.counters.code[2] - this.counters.code[18]) * reveal / 1500;
                    // Stage mode divides by 7500 and level mode by 40000 for key '3'.
                    int divisor = 7500;
                    if (this.options.isStageMode()) {
                        divisor = 7500;
                    }
                    if (!this.options.isStageMode()) {
                        divisor = 40000;
                    }
                    // base and baseBonus are the thresholds already passed before the count-up, so
                    // keys '3' and '4' show only those crossed while it runs. Example: counter 18
                    // = 7000, gained 1000 and divisor 7500 give 8000 / 7500 - 0 = 1.
                    int base = this.counters.code[18] / divisor;
                    int baseBonus = this.counters.code[18] / 5000;
                    for (int k = 0; k < this.lines.length; k++) {
                        if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                            int marker;
                            // '$' wins over '|' and '%', so a centred line is never split, even
                            // when it holds those characters.
                            if ((marker = this.lines[k].indexOf('$')) != -1) {
                                int centerX = x + (this.textWidth >> 1);
                                this.host.drawSubstring(g, this.lines[k], marker + 1,
                                        this.lines[k].length() - marker - 1, centerX, y, 17);
                            } else if ((marker = this.lines[k].indexOf('|')) != -1) {
                                this.host.drawSubstring(g, this.lines[k], 0, marker, x, y, 20);
                                char key = this.lines[k].charAt(marker + 1);
                                String value = "";
                                switch (key) {
                                case '1':
                                    value = String.valueOf(gained);
                                    break;
                                case '2':
                                    value = String.valueOf(this.counters.code[18] + gained);
                                    break;
                                case '3':
                                    value = String.valueOf((this.counters.code[18] + gained) / divisor - base);
                                    break;
                                case '4':
                                    value = String.valueOf((this.counters.code[18] + gained) / 5000 - baseBonus);
                                    break;
                                case '5':
                                    value = String.valueOf(this.computeProgress());
                                    break;
                                case '6':
                                    value = String.valueOf(this.stats.code[0]);
                                    break;
                                case '7':
                                    value = String.valueOf(this.counters.code[2]);
                                    break;
                                default:
                                    break;
                                }
                                this.host.drawString(g, value, x + this.textWidth, y, 24);
                            } else if ((marker = this.lines[k].indexOf('%')) != -1) {
                                char key = this.lines[k].charAt(marker + 1);
                                String value = "";
                                switch (key) {
                                case '1':
                                    value = String.valueOf(this.counters.code[13]);
                                    break;
                                case '2':
                                    value = String.valueOf(this.counters.code[19]);
                                    break;
                                case '3':
                                    value = String.valueOf(this.counters.code[16]);
                                    break;
                                case '4':
                                    value = String.valueOf(this.counters.code[20]);
                                    break;
                                default:
                                    break;
                                }
                                this.host.drawString(g, value, x + this.baseY, y, 24);
                                this.host.drawSubstring(g, this.lines[k], marker + 2,
                                        this.lines[k].length() - marker - 2, x + this.baseY, y, 20);
                            } else {
                                this.host.drawString(g, this.lines[k], x, y, 20);
                            }
                        }
                        y += lineHeight + 4;
                    }
                    break;
                }
                // High score page. A positive leftColumnX means lines were built in pairs from
                // scores; otherwise the page's text is centred.
                case 20:
                    if (this.leftColumnX > 0) {
                        for (int j = 0; j < this.lines.length; ++j) {
                            if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                                // Even lines hold the rank and score. A missing '|' means the
                                // score was marked with '%' and is right-aligned at the wider
                                // counter column.
                                if ((j & 1) == 0) {
                                    int barIndex = this.lines[j].indexOf('|');
                                    int percentIndex = this.lines[j].indexOf('%');
                                    int hashIndex = this.lines[j].indexOf('#');

                                    if (barIndex < 0) {
                                        this.host.drawSubstring(g, this.lines[j], 0, percentIndex, x, y, 20);
                                        this.host.drawSubstring(g, this.lines[j], percentIndex + 1,
                                                hashIndex - percentIndex - 1, x + this.counter, y, 24);
                                    } else {
                                        this.host.drawSubstring(g, this.lines[j], 0, barIndex, x, y, 20);
                                        this.host.drawSubstring(g, this.lines[j], barIndex + 1,
                                                hashIndex - barIndex - 1, x + this.baseY, y, 24);
                                    }
                                    // The label and number after '#' are right-aligned at the
                                    // text's right edge.
                                    this.host.drawSubstring(g, this.lines[j], hashIndex + 1,
                                            this.lines[j].length() - hashIndex - 1, x + this.textWidth, y, 24);
                                } else {
                                    // Odd lines start at the rank column width and end
                                    // right-aligned at the text's right edge.
                                    int barIndex = this.lines[j].indexOf('|');
                                    this.host.drawSubstring(g, this.lines[j], 0, barIndex, x + this.leftColumnX, y, 20);
                                    this.host.drawSubstring(g, this.lines[j], barIndex + 1,
                                            this.lines[j].length() - barIndex - 1, x + this.textWidth, y, 24);
                                }
                            }
                            y += lineHeight + 4;
                        }
                        break;
                    }
                    // Draw center aligned
                    x = this.startTime + (this.panelWidth >> 1);
                    // The centred fallback starts at the band top, without the scroll offset.
                    y = this.panelY;
                    for (int j = 0; j < this.lines.length; ++j) {
                        if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                            this.host.drawString(g, this.lines[j], x, y, 17);
                        }
                        y += lineHeight + 4;
                    }
                    break;
                // Selectable entries take one row each: the cursor sprite when this is the cursor
                // entry, the label, and a right-aligned value for option opcodes.
                default:
                    // The cursor is drawn before the band test, so only the clip limits it.
                    if (index == this.codeEnd) {
                        this.cursorSprites[0].draw(g, x + this.cursorSprites[0].frameWidth, y, 0);
                    }
                    if (y + lineHeight > this.panelY && y < this.panelY + this.panelRows) {
                        // The text set comes from bits 16-19 of the block's first word and applies
                        // to every label on the page.
                        int textSet = this.code[this.blockStart] >> 16 & 0xf;
                        int labelId = word & 255;

                        switch (opcode) {
                        // An opcode 4 entry carries the stage label id; in level mode the label
                        // one below it is used.
                        case 4:
                            if (!this.options.isStageMode()) {
                                labelId--;
                            }
                            break;
                        default:
                            break;
                        }
                        this.drawLabel(g, labelId, x + this.cursorSprites[0].frameWidth, y, 20, false, textSet);

                        switch (opcode) {
                        case 0x2:
                            this.host.drawString(g, GameScreen.getString(this.options.isHardMode() ? 32 : 31), x + this.textWidth, y, 24);
                            break;
                        case 0x3:
                            this.host.drawString(g, GameScreen.getString(this.options.isStageMode() ? 34 : 33), x + this.textWidth, y, 24);
                            break;
                        // Shows the 1-based stage or level, with arrows when the best value is
                        // positive, meaning step has more than one value to offer. Example: stage
                        // 2 with best 4 shows "<3>".
                        case 0x4: {
                            StringBuffer buffer = new StringBuffer(5);
                            boolean adjustable = false;
                            int val;
                            if (this.options.isStageMode()) {
                                val = this.options.code[3] + 1;
                                if (this.options.code[5] > 0) {
                                    adjustable = true;
                                }
                            } else {
                                val = this.options.code[4] + 1;
                                if (this.options.code[6] > 0) {
                                    adjustable = true;
                                }
                            }
                            if (adjustable) {
                                buffer.append("<");
                            }
                            buffer.append(val);
                            if (adjustable) {
                                buffer.append(">");
                            }
                            this.host.drawString(g, buffer.toString(), x + this.textWidth, y, 24);
                            break;
                        }
                        case 0x5:
                            this.host.drawString(g, GameScreen.getString(this.options.isSoundOn() ? 29 : 30), x + this.textWidth, y, 24);
                            break;
                        case 0x6:
                            this.host.drawString(g, GameScreen.getString(this.options.isVibrationOn() ? 29 : 30), x + this.textWidth, y, 24);
                            break;
                        // Shows string 83 + editedLanguage between arrows, so language 0..4 uses
                        // strings 83..87.
                        case 0x15: // Difficulty
                            this.host.drawString(g,
                                    new StringBuffer().append("<").append(GameScreen.getString(83 + GameScreen.editedLanguage)).append(">").toString(),
                                    x + this.textWidth, y, 24);
                            break;
                        default:
                            break;
                        }
                    }
                    y += lineHeight + 4;
                    break;
                }
            }
            // Drawing ends after the last shown entry; findNext skips hidden entries in between.
            more = index < last;
            if (more) {
                index = this.findNext(index, 16777216);
            }
        } while (more);

        // Paint information
        switch (headerOpcode) {
        // Pages opened from an opcode 0xA entry get a bottom row with string 60 and the number of
        // credits not yet used for a fetch, floored at 0.
        case 0xA: {
            int bottom = this.panelY + this.panelRows - lineHeight;
            int value;
            if ((value = this.stats.code[0] - this.stats.code[1]) < 0) {
                value = 0;
            }

            this.host.drawString(g, GameScreen.getString(60), x, bottom, 20);
            this.host.drawString(g, String.valueOf(value), x + this.textWidth, bottom, 24);
            break;
        }
        default:
            break;
        }

        // Paint scroll arrows
        this.host.setClip(g);
        // The arrows sit in the frame margins above and below the band. The top one shows when
        // scrolled down, and the bottom one until scrollLimit is reached. Transform 1 is the MIDP
        // vertical flip.
        if (this.scrollable) {
            int arrowX = this.startTime + (this.panelWidth >> 1);
            if (this.x != 0) {
                this.scrollArrows[0].draw(g, arrowX, this.baseX + 2, 0);
            }
            if (this.x != this.scrollLimit) {
                this.scrollArrows[0].draw(g, arrowX, this.baseX + this.state - 4, 1);
            }
        }

        // With bit 0 of host.cheatFlags set, the text area is outlined in red.
        if ((this.host.cheatFlags & 1) != 0) {
            g.setColor(0xFF0000);
            g.drawRect(x, this.panelY, this.textWidth, this.panelRows);
        }
    }

    /**
     * Shows one message line in a panel with two rows of height. The array is reused when it
     * already has length 1.
     */
    public final void setText(String line) {
        if (this.lines == null || this.lines.length != 1) {
            this.lines = new String[1];
        }
        this.lines[0] = line;
        this.lineCount = 2;

        // No header label means a panel centred vertically on the screen.
        this.layoutPanel(GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false)), 240, this.cursorIcon == -1);
    }

    // Apply our lines
    public final void setItems(String[] updateLines) {
        // Takes the array without copying it, so later changes by the caller appear in the panel.
        this.lines = updateLines;
        this.lineCount = GameScreen.clamp(updateLines.length, 6 + (this.cursorIcon == -1 ? 2 : 0));
        // A panel is never given fewer than two rows; a single line gets the same two-row height
        // as setText.
        if (this.lineCount <= 1) {
            this.lineCount++;
        }
        this.layoutPanel(GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false)), 240, this.cursorIcon == -1);
    }

    /**
     * Draws the frame: an optional title bar with the header label, bars above and below, and the
     * panel body. Frame widths are offset by half a corner sprite when centred.
     */
    private final void paintHeader(Graphics g, int viewWidth) {
        int left = this.startTime;
        int top = this.baseX;
        int width = this.panelWidth;
        int height = this.state;
        int icon = this.cursorIcon;

        int size = 0;
        if (icon != -1) {
            Sprite font = GameScreen.getSharedScene().getCache(true);
            this.host.setFont(font.subScreens);
            // The title width is the header text in the large font plus one corner sprite width.
            size = this.host.stringWidth(GameScreen.getBundleText(icon, 0)) + GameScreen.panelSprites[0].frameWidth;
            int barWidth = size + GameScreen.panelSprites[0].frameWidth + 8;
            int barX = (GameScreen.panelSprites[0].frameWidth + viewWidth - barWidth) >> 1;
            GameScreen.drawBar(g, barX, 0, barWidth, 8, 4);
        }
        int frameWidth;
        // The frame is never narrower than the title. Example: panel 180 with corner 4 gives 196,
        // and a title of 210 widens it.
        if ((frameWidth = width + (GameScreen.panelSprites[0].frameWidth << 2)) < size + GameScreen.panelSprites[0].frameWidth) {
            frameWidth = size + GameScreen.panelSprites[0].frameWidth;
        }
        int frameX = (GameScreen.panelSprites[0].frameWidth + viewWidth - frameWidth) >> 1;
        GameScreen.drawBar(g, frameX, top - 8, frameWidth, 8, 4); // Draw upper
        GameScreen.drawBar(g, frameX, top + height, frameWidth, 8, 4); // Draw lower
        GameScreen.drawPanel(g, left, top, width, height, 0, true); // Draw middle
        if (icon != -1) {
            int titleHeight;
            // The title panel fills the gap between the top bar and the frame, less 4, rounded up
            // to even. Example: top 40 gives 28; top 41 gives 29, which rises to 30.
            if (((titleHeight = top - 8 - 4) & 1) != 0) {
                titleHeight++;
            }
            GameScreen.drawPanel(g, (viewWidth - size) >> 1, 8, size, titleHeight, 0, true);
        }
        if (this.cursorIcon != -1) {
            drawLabel(g, this.cursorIcon, viewWidth >> 1, 16, 17, true, 0);
        }
    }

    /**
     * Panel width from the fixed 240-pixel layout, less four corner widths and the cursor sprite
     * width. Before the cursor sprites load, 24 is taken off instead.
     */
    public final void computeWidth() {
        if (this.cursorSprites != null) {
            this.panelWidth = 240 - (GameScreen.getPanelCornerWidth() << 2) - cursorSprites[0].frameWidth;
            return;
        }
        this.panelWidth = 240 - (GameScreen.getPanelCornerWidth() << 2);
        this.panelWidth -= 24;
    }

    // Compute display rows of the menu panel
    private final void layoutPanel(int glyphHeight, int screenWidth, boolean centered) {
        // Rows in pixels
        int rows = this.lineCount * (glyphHeight + 4);
        // The width is set first because textWidth and the left x are derived from it.
        this.computeWidth();

        this.textWidth = this.panelWidth - 6;
        this.startTime = (240 - this.panelWidth) >> 1;
        if (this.scrollArrows != null) {
            // The margins hold an arrow plus 4 pixels at top and bottom. Example: 6 rows of line
            // height 12 give 96, and arrows 6 high give 96 + 20 = 116.
            this.state = rows + ((this.scrollArrows[0].frameHeight + 4) << 1);
        } else {
            this.state = rows + 8;
        }
        // Make our height even
        if ((this.state & 1) != 0) {
            // An even height makes the halving below exact, so the band sits centred.
            this.state++;
        }
        if (centered) {
            // Centred on the 320-pixel layout height with one row reserved. Example: state 116 and
            // line height 12 give (320 - 116 - 16) / 2 = 94. Otherwise the panel starts below the
            // title at glyphHeight + 28.
            this.baseX = (320 - this.state - (glyphHeight + 4)) >> 1;
        } else {
            this.baseX = glyphHeight + 8 + 20;
        }
        // The band sits centred inside the frame. Example: baseX 94, state 116 and rows 96 give
        // 104.
        this.panelY = this.baseX + ((this.state - rows) >> 1);
        this.panelRows = rows;
    }

    /**
     * Recomputes the row count, scroll range, layout and soft keys for the current entry. Call it
     * after lines, mode or cursor change.
     */
    private final void refresh() {
        try {
            GameScreen.clearTextCache();

            // Text opcodes size the panel by their wrapped lines; any other opcode sizes it by the
            // number of shown entries in the cursor's block.
            int opcode = this.code[this.codeEnd] >> 26;
            int blockTop = this.codeEnd;
            int lineHeight = GameScreen.getSharedScene().getLineHeight(GameScreen.getSharedScene().getCache(false));
            switch (opcode) {
            case 0x8:
            case 0xB:
            case 0xE:
            case 0xF:
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x14:
                // Up to 8 lines show. scrollLimit is how far x may go. Example: 20 lines with line
                // height 12 give -(20 - 8) * 16 = -192.
                this.scrollable = this.lines.length > 8;
                this.lineCount = GameScreen.clamp(this.lines.length, 8);
                this.scrollLimit = -(this.lines.length - this.lineCount) * (lineHeight + 4);
                break;
            default: {
                int blockEnd = this.codeEnd;

                // Check for start of code block
                while ((this.code[blockTop] & 0x800000) == 0) {
                    // The block bounds are found from the cursor, so blockTop is the flagged first
                    // entry rather than blockStart.
                    blockTop--;
                }
                // Check for end of code block
                while ((this.code[blockEnd] & 0x400000) == 0) {
                    blockEnd++;
                }

                // Entries that cannot be selected are hidden
                int count = 0;
                // Entries isSelectable rejects lose the shown flag, which paint and countHidden
                // read. Nothing here sets the flag again; it comes back only when loadCodeData
                // reloads the table.
                for (int j = blockTop; j <= blockEnd; j++) {
                    if (isSelectable((this.code[j] >> 8) & 255, this.code[j] >> 26)) {
                        count++;
                    } else {
                        this.code[j] &= 0xfeffffff;
                    }
                }
                this.scrollable = count > 6;
                // Block 15 gets two extra rows of height on top of its entries.
                if (blockTop == 15) {
                    count += 2;
                }
                this.lineCount = GameScreen.clamp(count, 6);
                this.scrollLimit = -(count - this.lineCount) * (lineHeight + 4);
                break;
            }
            }
            // Menu panels are never centred, whatever the header.
            this.layoutPanel(lineHeight, 240, false);

            // blockTop is still the cursor index for text opcodes, since the bounds walk runs only
            // for lists.
            switch (this.mode) {
            case 3:
                GameScreen.setMainMenuSoftKeys(blockTop);
                return;
            case 6:
                GameScreen.setPauseMenuSoftKeys(blockTop);
                return;
            case 9:
                GameScreen.setResultsSoftKey(opcode);
                break;
            default:
                break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Centres the panel horizontally for a view width other than the fixed 240.
     */
    public final void setPanelX(int viewWidth) {
        this.startTime = (viewWidth - this.panelWidth) >> 1;
    }

    /**
     * Draws a bundle label after selecting the large or small text cache's font on the host.
     */
    private final void drawLabel(Graphics g, int labelCode, int x, int y, int anchor, boolean useTitleFont, int textSet) {
        Sprite cache = GameScreen.getSharedScene().getCache(useTitleFont);
        this.host.setFont(cache.subScreens);
        this.host.drawString(g, GameScreen.getBundleText(labelCode, textSet), x, y, anchor);
    }

    /**
     * Comic instance. A resume starts in phase 1, which loads the stored comic; otherwise it
     * starts in phase 0 and waits for a download. counter starts at 500 so the first tick updates
     * the waiting text at once.
     */
    private Sprite(GameScreen host, Sprite stats, Sprite input, Image image, boolean resume) {
        counter = 500;
        if (resume) {
            startTime = 1;
        } else {
            startTime = 0;
        }
        // facingLeft marks a resume. When it is false, errors offer the retry soft key 77 and the
        // confirm key starts a new download.
        this.facingLeft = resume;
        this.stats = stats;
        loadingView = GameScreen.createMenu(host, 3);
        this.input = input;
        this.host = host;
        GameScreen.setRightSoftKey(28);
        this.image = image;
    }

    /**
     * Builds a comic instance and either starts the download or, on resume, only resets the wait
     * timers; the stored comic is read later in tick.
     */
    public static Sprite create(GameScreen host, Sprite stats, Sprite input, Image image, boolean resume) {
        Sprite instance = new Sprite(host, stats, input, image, resume);
        GameCanvas2.downloadFinished = false;
        if (resume) {
            instance.resetCounters();
        } else {
            instance.startDownload();
        }
        return instance;
    }

    /**
     * Asks for the comic at index stats.code[2], wrapping to 0 once it reaches the count in
     * stats.code[3]. The stats are saved before the request goes out.
     */
    private void startDownload() {
        this.resetCounters();

        if (stats.code[2] >= stats.code[3]) {
            stats.code[2] = 0;
        }
        String url = new StringBuffer().append(host.comicUrl).append(stats.code[2]).toString();
        stats.saveComicStats();
        host.openResource(url);
    }

    /**
     * Called with the download result. A negative length or a bad header leads to phase 7. Good
     * data is kept in savedSelections, and the phase becomes 4 with the timer at 0.
     */
    public final void receiveComic(int length, byte[] data) {
        boolean headerValid = false;
        if (length < 0) {
            this.startTime = 7;
            return;
        }
        this.savedSelections = data;

        // Check the header
        if (this.savedSelections != null && this.savedSelections.length > 35
                && (0xFF & savedSelections[0]) == 137 && savedSelections[1] == 78
                && savedSelections[2] == 65 && savedSelections[3] == 77
                && savedSelections[4] == 0 && savedSelections[5] == 0 && savedSelections[6] == 0) {
            // Needs more than 35 bytes with fixed values in the first seven. Anything else is
            // dropped before parsing.
            headerValid = true;
        }
        if (headerValid == false) {
            savedSelections = null;
            this.startTime = 7;
            return;
        }

        this.startTime = 4;
        this.counter = 0;
    }

    /**
     * Draws the comic state. Every phase except 2 shows the background and the message panel.
     * Phase 2 draws the visible frames of the strip.
     */
    public final void paintScreen(Graphics g, int width, int height) {
        switch (this.startTime) {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            if (this.image != null) {
                g.drawImage(image, (width >> 1), (height >> 1), 3);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
            }
            loadingView.paint(g, width, height);
            return;
        case 2: { // Display comic
            boolean frameError = false;
            // Frames are laid out from sx, which starts at minus the scroll offset, each one after
            // the other by its width. The strip is centred vertically by the tallest frame and put
            // at the top when taller than the view.
            int sx = 0 - codeEnd;
            int sy;
            if ((sy = (height - x) >> 1) < 0) {
                sy = 0;
            }
            // Clear the background
            g.setColor(0);
            // The fill runs 12 pixels past height and covers the strip below the view.
            g.fillRect(0, 0, width, height + 12);

            if (frames == null) {
                frameError = true;
            }

            // Every frame's size, offset and length are checked against the buffer. The first bad
            // frame stops drawing and leads to phase 3.
            for (int i = 0; !frameError && i < frames.length; i++) {
                // Check frame for valid values
                if (code[i] < 0) {
                    frameError = true;
                } else if (savedCodeIndex[i] < 0) {
                    frameError = true;
                } else if (frameDataStart[i] < 0) {
                    frameError = true;
                } else if (frameDataStart[i] >= savedSelections.length) {
                    frameError = true;
                } else if (frameLengths[i] < 0) {
                    frameError = true;
                } else if (frameDataStart[i] + frameLengths[i] >= savedSelections.length) {
                    frameError = true;
                } else {
                    int next;
                    // Only frames overlapping from 0 to width are decoded; the ones off screen are
                    // released to keep memory down. Example: sx -50 with width 120 gives next 70,
                    // so the frame is drawn.
                    if ((next = sx + code[i]) > 0 && sx < width) {
                        if (frames[i] == null) {
                            frames[i] = Image.createImage(savedSelections, frameDataStart[i], frameLengths[i]);
                        }
                        if (frames[i] != null) {
                            g.drawImage(frames[i], sx, sy, 20);
                        }
                    } else {
                        // Release the image
                        frames[i] = null;
                    }
                    sx = next;
                }
            }

            // If error, cancel and go back to waiting
            if (frameError) {
                if (!facingLeft) {
                    GameScreen.setLeftSoftKey(77);
                }
                this.startTime = 3;
                return;
            }

            // Display 'scroll' arrows
            short arrowWidth = comicArrow.frameWidth;
            int arrowX = (width >> 1) - arrowWidth;
            int arrowY = height - comicArrow.frameHeight - 1;
            // The left arrow shows once scrolled; the right arrow shows while more than one view
            // of strip is left.
            if (codeEnd > 0) {
                comicArrow.draw(g, arrowX - 1, arrowY, 2);
            }
            if (codeEnd < baseY - width) {
                comicArrow.draw(g, arrowX + arrowWidth + 1, arrowY, 0);
                return;
            }
            break;
        }
        case 3:
            if (this.image != null) {
                g.drawImage(image, (width >> 1), (height >> 1), 3);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, width, height);
            }
            loadingView.paint(g, width, height);
            break;
        default:
            break;
        }
    }

    // Clear a few counters
    private void resetCounters() {
        // Restarts the shared 25-second wait and the dot animation. counter 500 makes the next
        // tick update the text at once.
        GameCanvas2.waitTime = 0;
        counter = 500;
        baseX = 0;
    }

    /**
     * Advances the comic state by one tick. In order it updates the message panel, runs the
     * phase's work, handles back, confirm and scrolling, then does the closing phase changes.
     */
    public final void tick(int elapsedTime) {
        switch (this.startTime) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // The message panel animates in every phase except 2, where the comic covers the
            // screen.
            loadingView.update(elapsedTime);
            break;
        default:
            break;
        }

        switch (this.startTime) {
        case 0:
        case 1:
        case 6:
        case 7:
            counter += elapsedTime;
            if (counter >= 500) {
                counter = 0;
                // Animate the trailing dots
                baseX--;
                // baseX cycles 3, 2, 1, 0 every 500 ms and that many characters are cut from the
                // end of string 61.
                if (baseX < 0) {
                    baseX = 3;
                }
                String loadingText = GameScreen.getString(61);
                loadingView.setText(loadingText.substring(0, loadingText.length() - baseX));
            }
            // The wait goes on until 25000 ms in total pass or GameCanvas2.downloadFinished is
            // set; either one leads to the error phase 3.
            if ((GameCanvas2.waitTime += elapsedTime) <= 25000 && !GameCanvas2.downloadFinished) {
                break;
            }
            if (!facingLeft) {
                GameScreen.setLeftSoftKey(77);
            }
            this.startTime = 3;
            break;
        case 2:
            GameScreen.setLeftSoftKey(-1);
            break;
        case 3: {
            String errText;
            if (!facingLeft) {
                errText = GameScreen.getString(62);
            } else {
                errText = GameScreen.getString(78);
            }
            loadingView.setText(errText);
            break;
        }
        case 4:
            // Received data shows host.loadingText for the current language for 2000 ms before
            // verification in phase 8.
            GameScreen.setRightSoftKey(-1);
            loadingView.setText(host.loadingText[GameCanvas2.languageIndex]);
            counter += elapsedTime;
            if (counter > 2000) {
                this.startTime = 8;
            }
            break;
        case 5:
            baseY = 0;
            codeEnd = 0;
            // The frame count is in byte 7 and the entries start at offset 12. Each entry is a
            // 4-byte big-endian length followed by that many image bytes.
            if (savedSelections != null && savedSelections.length > 32) {
                int count = 0xff & savedSelections[7];
                frames = new Image[count];
                code = new int[count];
                savedCodeIndex = new int[count];
                x = 0;
                frameOffsets = new int[count];
                frameDataStart = new int[count];
                frameLengths = new int[count];
                int offset = 12;
                int index = 0;
                // Parsing stops at the count, at a table too short for another 16 bytes, or when
                // the offset goes negative through overflow. Example: a first frame of length 1000
                // at offset 12 takes bytes 16-1015, and the next one starts at 1016.
                while (index < count && offset + 16 < savedSelections.length && offset >= 0) {
                    int length = ((0xff & savedSelections[offset]) << 24) + ((0xff & savedSelections[offset + 1]) << 16)
                            + ((0xff & savedSelections[offset + 2]) << 8) + (0xff & savedSelections[offset + 3]);
                    frameOffsets[index] = baseY;
                    frameDataStart[index] = offset + 4;
                    frameLengths[index] = length;
                    frames[index] = null;
                    // The value read with true is the frame's horizontal extent and is added up
                    // into the strip width. The value read with false is its vertical extent, and
                    // the largest one goes to x.
                    code[index] = GameScreen.readPngDimension(savedSelections, offset + 4, length, true);
                    baseY += code[index];
                    savedCodeIndex[index] = GameScreen.readPngDimension(savedSelections, offset + 4, length, false);
                    x = savedCodeIndex[index] > x ? savedCodeIndex[index] : x;
                    frames[index] = null;
                    offset += length + 4;
                    index++;
                }
                comicArrow = host.loadSprites(7168)[0];
                host.unloadBank();
                // Clears the key masks so no key from before scrolls the new comic.
                input.reset();
                this.startTime = 2;
                break;
            }
            if (!facingLeft) {
                GameScreen.setLeftSoftKey(77);
            }
            this.startTime = 3;
            break;
        case 8:
            // The stats change only when verification passes. They then count one more fetch, take
            // the next index and the total from two big-endian 16-bit fields in bytes 8-11, store
            // the comic and set the stored flag. Both outcomes go on to parsing in phase 5.
            if (GameScreen.verifyComic(savedSelections)) {
                stats.code[1]++;
                stats.code[2] = ((0xff & savedSelections[8]) << 8) + (0xff & savedSelections[9]);
                stats.code[3] = ((0xff & savedSelections[10]) << 8) + (0xff & savedSelections[11]);
                GameScreen.saveComic(savedSelections);
                stats.code[4] = 1;
                stats.saveComicStats();
                this.startTime = 5;
            } else {
                host.showStatus(67);
                this.startTime = 5;
            }
            GameScreen.setRightSoftKey(28);
            break;
        default:
            break;
        }

        // Back leaves to the front end from every phase except 4 and 8. During a download, phase 0
        // also stops the reader.
        if (input.isPressed(25165824)) {
            switch (this.startTime) {
            case 0:
                GameCanvas2.stopReader();
                host.queueState(GameScreen.STATE_FRONT_END, 0);
                break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                host.queueState(GameScreen.STATE_FRONT_END, 0);
                break;
            default:
                break;
            }
        }

        // Confirm retries a download only from the error phase, and only when not resuming.
        if (input.isPressed(4194304)) {
            switch (this.startTime) {
            case 3:
                if (!facingLeft) {
                    GameScreen.setLeftSoftKey(-1);
                    this.startTime = 0;
                    startDownload();
                }
                break;
            default:
                break;
            }
        } else if (input.isHeld(524808)) {
            switch (this.startTime) {
            case 2:
                // Scroll the comic to the left
                codeEnd -= 8;
                // Scrolling is 8 pixels per tick, kept from 0 up to the strip width less the
                // 240-pixel view.
                if (codeEnd < 0) {
                    codeEnd = 0;
                }
                break;
            default:
                break;
            }
        } else if (input.isHeld(1050640)) {
            switch (this.startTime) {
            case 2:
                // Scroll the comic to the right
                codeEnd += 8;
                if (codeEnd > baseY - 240) {
                    codeEnd = baseY - 240;
                }
                break;
            default:
                break;
            }
        }

        // Closing phase changes. Phase 1 becomes 6 on its first tick. Phase 6 then reads the
        // stored comic, going on to parse it or to the error phase.
        switch (this.startTime) {
        case 0:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
            return;
        case 1:
            this.startTime = 6;
            return;
        case 6:
            savedSelections = GameScreen.loadSavedComic();
            if (savedSelections != null) {
                this.startTime = 5;
                return;
            }
            this.startTime = 3;
            break;
        default:
            break;
        }
    }

    /**
     * Key-state instance. init rebuilds the masks each frame, and isPressed and isHeld test them.
     */
    public Sprite(GameScreen host, int type) {
        this.host = null;
        this.host = host;
    }

    /**
     * Clears both masks and unlocks pressed-key recording.
     */
    public final void reset() {
        host.resetKeyStates();
        startTime = 0;
        counter = 0;
        facingLeft = false;
    }

    /**
     * True when some key was pressed that is not key 9, 15 or 4.
     */
    public final boolean canContinue() {
        if (!host.anyKeyPressed) {
            return false;
        }
        if (host.isKeyPressed((byte) 9)) {
            return false;
        }
        if (host.isKeyPressed((byte) 15)) {
            return false;
        }
        if (host.isKeyPressed((byte) 4)) {
            return false;
        }
        return true;
    }

    // Key that has been pressed
    public final boolean isPressed(int mask) {
        // Tests the mask of keys pressed this frame, filled by recordKey while unlocked.
        if ((counter & mask) != 0) {
            return true;
        }
        return false;
    }

    // Key that is held down
    public final boolean isHeld(int mask) {
        // Tests the mask of keys held down, filled on every init.
        if ((startTime & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The held bit follows isKeyDown on every call. The pressed bit is recorded only while
     * facingLeft is false.
     */
    private void recordKey(int bit, byte id) {
        if (host.isKeyDown(id)) {
            startTime |= bit;
        }
        if (facingLeft) {
            return;
        }
        if (host.isKeyPressed(id)) {
            counter |= bit;
        }
    }

    public final void unlock() {
        facingLeft = false;
    }

    /**
     * Rebuilds both masks from zero. Some bits serve more than one key; keys 4 and 15 both set
     * 16777216.
     */
    public final void init() {
        startTime = 0;
        counter = 0;
        recordKey(131072, (byte) 1);
        recordKey(524288, (byte) 2);
        recordKey(1048576, (byte) 5);
        recordKey(262144, (byte) 6);
        recordKey(2097152, (byte) 8);
        recordKey(32, (byte) 16);
        recordKey(64, (byte) 17);
        recordKey(128, (byte) 18);
        recordKey(256, (byte) 19);
        recordKey(512, (byte) 20);
        recordKey(1024, (byte) 21);
        recordKey(2048, (byte) 22);
        recordKey(4096, (byte) 23);
        recordKey(8192, (byte) 24);
        recordKey(16384, (byte) 25);
        recordKey(32768, (byte) 10);
        recordKey(65536, (byte) 3);
        recordKey(16777216, (byte) 4);
        recordKey(16777216, (byte) 15);
        recordKey(4194304, (byte) 27);
        recordKey(8388608, (byte) 29);
        // Locks pressed-key recording after this call, so later calls record only held keys until
        // reset or unlock clears the lock.
        facingLeft = true;
    }

    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * Takes ten values in order: origin, source position, size and area. It needs at least ten
     * entries.
     */
    public final void setRegion(short[] values) {
        originX = values[0];
        originY = values[1];
        regionX = values[2];
        regionY = values[3];
        frameWidth = values[4];
        frameHeight = values[5];
        areaX = values[6];
        areaY = values[7];
        areaWidth = values[8];
        areaHeight = values[9];
    }

    /**
     * Draws one source rectangle with a MIDP transform. Bit 2 mirrors x and bit 1 flips y, and the
     * origin mirrors with them. Example: originX -5 and width 20 give x - 5 unmirrored and x - 15
     * mirrored.
     */
    public final void draw(Graphics graphics, int x, int y, int transform) {
        try {
            int sx = x + ((transform & 2) != 0 ? -(originX + this.frameWidth) : originX);
            int sy = y + ((transform & 1) != 0 ? -(originY + this.frameHeight) : originY);
            short w = this.frameWidth;
            short h = this.frameHeight;
            short cx = this.regionX;
            short cy = this.regionY;
            if (w > 0 && h > 0) {
                graphics.drawRegion(image, cx, cy, w, h, transform, sx, sy, 20);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Draws the frame with rows cut off at the top and bottom
    public final void drawFramePart(Graphics graphics, int x, int y, int transform, int clipTop, int clipBottom) {
        // Cuts the source rows for one draw and restores them afterwards. draw catches its own
        // exceptions, so the restore below always runs.
        regionY += clipTop;
        frameHeight -= clipTop + clipBottom;
        draw(graphics, x, y + ((transform & 1) != 0 ? -clipTop : clipTop), transform);
        regionY -= clipTop;
        frameHeight += clipTop + clipBottom;
    }

    public Sprite() {
    }

    private Sprite(Sprite[] subScreens) {
        this.subScreens = subScreens;
    }

    /**
     * Counter instance with 21 entries. startTime holds the length that clear uses.
     */
    public Sprite(int maximumIndex) {
        this.startTime = 21;
        code = new int[this.startTime];
    }

    public final void setValue(int valueIndex, int number) {
        code[valueIndex] = number;
    }

    public final void clear() {
        for (int i = 0; i < this.startTime; i++) {
            code[i] = 0;
        }
    }

    public final int getValue(int valueIndex) {
        return code[valueIndex];
    }

    public final void recordEvent(int valueIndex) {
        code[valueIndex]++;
    }

    /**
     * Decrements counter 3 with no floor.
     */
    public final void loseLife() {
        code[3]--;
    }

    public final void addToCounter(int valueIndex, int addNumber) {
        code[valueIndex] += addNumber;
    }

    /**
     * Option instance of eight words. Word 0 holds the flags: 1 hard, 2 stage mode, 4 sound and 8
     * vibration. Words 1-7 hold start stage, start level, stage, level, best stage, best level and
     * language.
     */
    public Sprite(GameScreen host, int first, int second) {
        this.startTime = 8;
        this.host = host;
    }

    public final boolean hasData() {
        if (code != null) {
            return true;
        }
        return false;
    }

    public final boolean isHardMode() {
        if ((code[0] & 1) == 1) {
            return true;
        }
        return false;
    }

    private void setHardMode(boolean flag) {
        if (flag) {
            code[0] |= 1;
            return;
        }
        code[0] &= ~1;
    }

    public final boolean isStageMode() {
        if ((code[0] & 2) == 2) {
            return true;
        }
        return false;
    }

    private void setStageMode(boolean flag) {
        if (flag) {
            code[0] |= 2;
            return;
        }
        code[0] &= ~2;
    }

    public final int getStage() {
        return code[3];
    }

    public final void setStage(int value) {
        code[3] = value;
    }

    public final int getLevel() {
        return code[4];
    }

    public final void setLevel(int value) {
        code[4] = value;
    }

    public final int getBestStage() {
        return code[5];
    }

    public final void setBestStage(int value) {
        code[5] = value;
    }

    public final int getBestLevel() {
        return code[6];
    }

    public final int getLanguage() {
        return code[7];
    }

    public final void setBestLevel(int value) {
        code[6] = value;
    }

    public final int getStartStage() {
        return code[1];
    }

    public final void setStartStage(int value) {
        code[1] = value;
    }

    public final int getStartLevel() {
        return code[2];
    }

    public final void setStartLevel(int value) {
        code[2] = value;
    }

    public final void setLanguage(int value) {
        code[7] = value;
    }

    public final boolean isSoundOn() {
        if ((code[0] & 4) == 4) {
            return true;
        }
        return false;
    }

    public final void setSoundOn(boolean flag) {
        if (flag) {
            code[0] |= 4;
            return;
        }
        code[0] &= ~4;
    }

    public final boolean isVibrationOn() {
        if ((code[0] & 8) == 8) {
            return true;
        }
        return false;
    }

    public final void setVibrationOn(boolean flag) {
        if (flag) {
            code[0] |= 8;
            return;
        }
        code[0] &= ~8;
    }

    /**
     * Loads the eight option words from store slot 0. When none are found it fills defaults, with
     * language -1, and returns false.
     */
    public final boolean loadData() {
        code = GameScreen.loadInts(0, this.startTime, false);
        if (code == null) {
            code = new int[this.startTime];
            code[7] = -1;
            resetFlags();
            return false;
        }
        return true;
    }

    public final boolean saveOptions() {
        return GameCanvas2.saveInts(0, code);
    }

    /**
     * Defaults: stage mode on, stage and level 0, vibration and sound on, hard mode off. Best
     * values and language are left as they are.
     */
    public final void resetFlags() {
        setHardMode(false);
        setStageMode(true);
        code[3] = 0;
        code[4] = 0;
        // Vibration is set
        setVibrationOn(true);
        // Sounds is set
        setSoundOn(true);
    }

    /**
     * Table instance with a fixed number of slots. Keys go in code, values in tableValues, and
     * counter counts the items.
     */
    public Sprite(int numberOfEntries, int second, int third) {
        code = new int[numberOfEntries];
        tableValues = new Object[numberOfEntries];
        this.startTime = numberOfEntries;
        this.counter = 0;
    }

    public final void clearValues() {
        for (int i = 0; i < startTime; i++) {
            tableValues[i] = null;
            code[i] = 0;
        }
        this.counter = 0;
    }

    // Open addressing hash table: keys in code, values in tableValues
    public final void put(int key, Object value) {
        // A full table throws NullPointerException instead of probing forever.
        if (this.counter == this.startTime) {
            throw new NullPointerException();
        }

        // The remainder takes the key's sign, so negative keys are folded. Example: key -13 with 8
        // slots gives -5, so slot 5 and stored key 13. Keys -13 and 13 therefore share the same
        // stored key.
        int hash = key % this.startTime;
        if (key < 0) {
            hash = -hash;
            key = -key;
        }

        // Linear probing with wrap-around, to the first slot whose value is null. A null value
        // leaves its slot looking free, and a repeated key takes a new slot.
        while (tableValues[hash] != null) {
            hash++;
            if (hash >= this.startTime) {
                hash = 0;
            }
        }

        tableValues[hash] = value;
        code[hash] = key;
        this.counter++;
    }

    /**
     * Probes from the key's slot until the stored key matches. After as many failed probes as
     * there are slots it gives null. Free slots hold key 0, so looking up 0 can stop at a free
     * slot and return null.
     */
    public final Object get(int key) {
        int hash = key % this.startTime;
        if (key < 0) {
            hash = -hash;
            key = -key;
        }

        int probes = 0;
        while (this.code[hash] != key) {
            hash++;
            if (probes == this.startTime) {
                return null;
            }
            if (hash >= this.startTime) {
                hash = 0;
            }
            probes++;
        }
        return tableValues[hash];
    }

    /**
     * Comic stats instance. Word 0 holds credits, 1 comics fetched, 2 the next index, 3 the count
     * available and 4 a stored flag.
     */
    public Sprite(GameScreen host, int first, int second, int third) {
        this.host = host;
    }

    public final void addComicTokens(int value) {
        code[0] += value;
    }

    /**
     * Loads five words from store slot 2 and returns true even if nothing was loaded.
     */
    public final boolean loadComicStats() {
        code = GameScreen.loadInts(2, 5, true);
        return true;
    }

    public final boolean saveComicStats() {
        return GameCanvas2.saveInts(2, code);
    }

    // True once every comic the server has (code[3]) has been fetched, so a new credit brings none.
    public final boolean allComicsFetched() {
        return code[3] > 0 && code[1] >= code[3];
    }

    /**
     * Object instance tied to a sprite slot; the other arguments are not stored.
     */
    public Sprite(int slot, int second, int third, int fourth) {
        this.startTime = 0;
        this.counter = 0;
        this.codeEnd = 0;
        this.frame = 0;
        this.facingLeft = false;
        this.state = 0;
        this.blockStart = slot;
    }

    public final void restart() {
        startTime = 0;
        counter = 0;
        codeEnd = 0;
        frame = 0;
        facingLeft = false;
        state = 0;
    }

    /**
     * Sets the state in one call. x goes to both x and baseX, and y to both y and baseY, which
     * keeps a copy of the start position.
     */
    public final void setState(int time, int x, int y, int value, int frame, int type, int slot) {
        this.startTime = time;
        this.baseX = x;
        this.baseY = y;
        this.codeEnd = value;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.state = type;
        this.blockStart = slot;
    }

    /**
     * Copies position, state and both hit boxes; image and slot data are left as they are.
     */
    public final void copyFrom(Sprite object) {
        this.startTime = object.startTime;
        this.counter = object.counter;
        this.baseX = object.baseX;
        this.baseY = object.baseY;
        this.codeEnd = object.codeEnd;
        this.x = object.x;
        this.y = object.y;
        this.frame = object.frame;
        this.facingLeft = object.facingLeft;
        this.state = object.state;
        this.panelRows = object.panelRows;
        this.lineCount = object.lineCount;
        this.mode = object.mode;
        this.subState = object.subState;
        this.panelWidth = object.panelWidth;
        this.scrollLimit = object.scrollLimit;
        this.panelY = object.panelY;
        this.leftColumnX = object.leftColumnX;
        this.blockStart = object.blockStart;
    }

    public final Sprite[] getFrames() {
        return GameScreen.getSlotArray(this.blockStart);
    }

    public final void draw(Graphics graphics) {
        this.draw(graphics, this.frame, this.x, this.y, this.facingLeft);
    }

    /**
     * Draws a frame from the slot array, turning 1/256-pixel coordinates into pixels. Frames past
     * the end are skipped, and mirrored draws use transform 2.
     */
    public final void draw(Graphics graphics, int frameIndex, int x, int y, boolean mirrored) {
        Sprite[] slots = GameScreen.getSlotArray(blockStart);
        if (frameIndex >= slots.length) {
            return;
        }
        slots[frameIndex].draw(graphics, x >> 8, y >> 8, mirrored ? 2 : 0);
    }

    public final boolean overlaps(Sprite object) {
        return overlaps(object, this.mode, this.lineCount, this.subState, this.panelRows, false);
    }

    public final boolean overlapsFlipped(Sprite object) {
        return overlaps(object, this.mode, this.lineCount, this.subState, this.panelRows, true);
    }

    public final boolean strikes(Sprite object) {
        return overlaps(object, this.panelY, this.scrollLimit, this.leftColumnX, this.panelWidth, true);
    }

    /**
     * The point must be strictly inside the body box, so a point on an edge counts as outside.
     */
    public final boolean containsPoint(int x, int y) {
        int spriteX = this.x >> 8;
        int spriteY = this.y >> 8;
        int top = this.mode;
        int left = this.lineCount;
        int bottom = this.subState;
        int right = this.panelRows;

        // Mirror the box when flipped
        if (this.facingLeft) {
            // Mirroring turns the box from left to right into one from -right to -left. Example:
            // -4..10 becomes -10..4.
            int previousLeft = left;
            left = -right;
            right = -previousLeft;
        }

        if ((spriteX + left) >= x) {
            return false;
        }
        if ((spriteX + right) <= x) {
            return false;
        }
        if ((spriteY + top) >= y) {
            return false;
        }
        if ((spriteY + bottom) <= y) {
            return false;
        }
        return true;
    }

    /**
     * Same test as containsPoint, using the strike box fields.
     */
    public final boolean containsPointScaled(int x, int y) {
        int spriteX = this.x >> 8;
        int spriteY = this.y >> 8;
        int top = this.panelY;
        int left = this.scrollLimit;
        int bottom = this.leftColumnX;
        int right = this.panelWidth;

        if (this.facingLeft) {
            int previousLeft = left;
            left = -right;
            right = -previousLeft;
        }

        if ((spriteX + left) >= x) {
            return false;
        }
        if ((spriteX + right) <= x) {
            return false;
        }
        if ((spriteY + top) >= y) {
            return false;
        }
        if ((spriteY + bottom) <= y) {
            return false;
        }
        return true;
    }

    /**
     * Overlap of a box around this object, mirrored only if allowFlip is set, with the other
     * object's body box, which is always mirrored by its own facingLeft. Edges that only touch do
     * not count as overlapping.
     */
    private boolean overlaps(Sprite object, int top, int left, int bottom, int right, boolean allowFlip) {
        int spriteX1 = this.x >> 8;
        int spriteY1 = this.y >> 8;

        int spriteX2 = object.x >> 8;
        int spriteY2 = object.y >> 8;

        if (this.facingLeft && allowFlip) {
            int previousLeft = left;
            left = -right;
            right = -previousLeft;
        }

        int top2 = object.mode;
        int left2 = object.lineCount;
        int bottom2 = object.subState;
        int right2 = object.panelRows;
        if (object.facingLeft) {
            int previousLeft = left2;
            left2 = -right2;
            right2 = -previousLeft;
        }

        if ((spriteX1 + left) >= (spriteX2 + right2)) {
            return false;
        }
        if ((spriteX1 + right) <= (spriteX2 + left2)) {
            return false;
        }
        if ((spriteY1 + top) >= (spriteY2 + bottom2)) {
            return false;
        }
        if ((spriteY1 + bottom) <= (spriteY2 + top2)) {
            return false;
        }
        return true;
    }

    /**
     * Tests whether the body box overlaps the rectangle; edges that only touch count as outside.
     */
    public final boolean checkVisible(boolean allowFlip, int rectX, int rectY, int rectWidth, int rectHeight) {
        int spriteX = this.x >> 8;
        int spriteY = this.y >> 8;

        int left = this.lineCount;
        int right = this.panelRows;
        int bottom = this.subState;
        int top = this.mode;

        if (this.facingLeft && allowFlip) {
            int previousLeft = left;
            left = -right;
            right = -previousLeft;
        }

        int x1 = spriteX + left;
        int x2 = spriteX + right;
        int y1 = spriteY + top;
        int y2 = spriteY + bottom;

        if (x2 <= rectX) {
            return false;
        }
        if (x1 >= rectX + rectWidth) {
            return false;
        }
        if (y2 <= rectY) {
            return false;
        }
        if (y1 >= rectY + rectHeight) {
            return false;
        }
        return true;
    }

    /**
     * Outlines the given box in red around the object and marks its top-left corner with a cyan
     * pixel.
     */
    public final void drawBox(Graphics graphics, int top, int left, int bottom, int right, boolean allowFlip) {
        int spriteX = this.x >> 8;
        int spriteY = this.y >> 8;
        if (this.facingLeft && allowFlip) {
            int previousLeft = left;
            left = -right;
            right = -previousLeft;
        }
        int x1 = spriteX + left;
        int x2 = spriteX + right;
        int y1 = spriteY + top;
        int y2 = spriteY + bottom;
        graphics.setColor(16711680);
        graphics.drawLine(x1, y1, x2, y1);
        graphics.drawLine(x1, y2, x2, y2);
        graphics.drawLine(x1, y1, x1, y2);
        graphics.drawLine(x2, y1, x2, y2);
        // Mark the upper left corner
        graphics.setColor(65535);
        graphics.drawLine(x1, y1, x1, y1);
    }

    /**
     * Font and scene instance with two caches from GameScreen. getFont reads and fills the stats
     * cache, and releaseFonts clears both.
     */
    public Sprite(int first, int second, int third, int fourth, int fifth, int sixth, int seventh) {
        counters = GameScreen.createCache(3);
        stats = GameScreen.createCache(9);
    }

    // Loads and releases resources when switching between modes
    public final void switchFonts(int previousState, int newState) {
        // releaseTextCaches drops the small and large text caches. ensureLoaded rebuilds the small one,
        // and the large one only when asked.
        switch (previousState) {
        // A transition from previous to new state first drops what the new state does not keep,
        // then loads what it needs.
        case 1:
            switch (newState) {
            case 2:
                releaseTextCaches(true, true);
                break;
            case 6:
            case 7:
            case 8:
                break;
            default:
                releaseFonts();
                releaseTextCaches(false, true);
                break;
            }
            break;
        case 2:
            releaseTextCaches(false, true);
            switch (newState) {
            case 3:
            case 9:
                break;
            default:
                releaseFonts();
                break;
            }
            break;
        case 3:
            switch (newState) {
            case 1:
                releaseFonts();
                break;
            case 2:
                releaseTextCaches(true, true);
                break;
            default:
                break;
            }
            break;
        case 8:
            switch (newState) {
            case 1:
                releaseFonts();
                break;
            default:
                break;
            }
            break;
        case 9:
            switch (newState) {
            case 2:
                releaseTextCaches(false, false);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        switch (newState) {
        case -1:
            ensureLoaded(false);
            return;
        case 1:
        case 4:
        case 8:
        case 13:
            ensureLoaded(true);
            return;
        case 2:
            // Fills the font table for state 2 without loading the text caches.
            getFont(2);
            getFont(1);
            getFont(10);
            getFont(6);
            getFont(7);
            getFont(9);
            getFont(3);
            getFont(4);
            return;
        case 3:
        case 9:
            ensureLoaded(true);
            return;
        case 5:
            releaseFonts();
            releaseTextCaches(true, true);
            break;
        case 6:
        case 7:
            ensureLoaded(false);
            return;
        default:
            break;
        }
    }

    /**
     * Creates the small text cache when it is missing, and the large one too when both is set.
     */
    private void ensureLoaded(boolean both) {
        if (loadingView == null) {
            loadingView = new Sprite(host.loadSprites(2048));
        }
        if (both && input == null) {
            input = new Sprite(host.loadSprites(10240));
        }
    }

    private void releaseTextCaches(boolean releaseSmall, boolean releaseLarge) {
        if (releaseSmall) {
            loadingView = null;
        }
        if (releaseLarge) {
            input = null;
        }
    }

    /**
     * Returns the large cache (input) or the small one (loadingView). Either may be null after
     * releaseTextCaches.
     */
    public final Sprite getCache(boolean large) {
        if (large) {
            return input;
        }
        return loadingView;
    }

    /**
     * Each helper selects the font on host before measuring or drawing, so calls with different
     * fonts can be mixed.
     */
    public final int getLineHeight(Sprite font) {
        host.setFont(font.subScreens);
        return host.getLineHeight();
    }

    public final int measureText(String text, Sprite font) {
        host.setFont(font.subScreens);
        return host.stringWidth(text);
    }

    public final int measureBuffer(StringBuffer text, Sprite font) {
        host.setFont(font.subScreens);
        return host.stringWidth(text);
    }

    public final int measureChar(char character, Sprite font) {
        host.setFont(font.subScreens);
        return host.charWidth(character);
    }

    public final void drawText(Graphics graphics, String text, Sprite font, int x, int y) {
        host.setFont(font.subScreens);
        host.drawString(graphics, text, x, y, 20);
    }

    public final void drawBuffer(Graphics graphics, StringBuffer text, Sprite font, int x, int y) {
        host.setFont(font.subScreens);
        host.drawString(graphics, text, x, y, 20);
    }

    private void releaseFonts() {
        GameScreen.clearSprite(counters);
        GameScreen.clearSprite(stats);
    }

    /**
     * Returns the cached font for the id, or builds it and stores it under that id. Ids with a
     * palette resource load sheet 3072 with that palette; other ids use sheet 3072 unchanged.
     */
    public final Sprite getFont(int fontId) {
        Sprite font;
        if ((font = (Sprite) GameScene.getItem(this.stats, fontId)) != null) {
            return font;
        }

        // Palette resource of the font
        int resourceId = -1;
        switch (fontId) {
        case 1:
            resourceId = 3074;
            break;
        case 2:
            resourceId = 3075;
            break;
        case 3:
            resourceId = 3076;
            break;
        case 4:
            resourceId = 3077;
            break;
        case 6:
            resourceId = 3078;
            break;
        case 7:
            resourceId = 3081;
            break;
        case 9:
            resourceId = 3079;
            break;
        case 10:
            resourceId = 3080;
            break;
        default:
            break;
        }
        Sprite created;
        if (resourceId > 0) {
            byte[] data = host.loadResource(resourceId);
            created = new Sprite(host.loadSpriteSheet(3072, data));
        } else {
            created = new Sprite(host.loadSprites(3072));
        }
        GameCanvas2.putItem(this.stats, fontId, created);
        return created;
    }
}
