import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private short[] cellX, cellY, cellExtent, frameTable, cellGroup;
    private short[] frameTableH, bendTable, curveTable, cellLimit;
    private byte[] byteTableD, byteTableE;
    private byte[][] byteGridA, byteGridC, byteGridD;
    private short[][] shortGridB, shortGridC;
    private final StringBuffer textBuffer = new StringBuffer(15);
    private Actor currentFrame;
    private byte[] backIds, byteTableUpperA;
    private Image backBuffer;
    private boolean imageLoaded;
    private int screenWidth = 240, screenHeight = 320;
    private int baseLeft, baseTop, baseRight, baseBottom;
    private int ctrlX1, ctrlY1;
    private int counterLabelX, counterLabelY;
    private int counterColonX, counterColonY;
    private int counterValueX, counterValueY;
    private int barHeight;
    private int columnCount2, cellWidth, fillRed;
    private int fillGreen, fillBlue;
    private Actor playerSprite, chaserSprite, bossSprite, effectSprite, bonusSprite, extraSpriteB;
    private int phase = 1, spriteCount = 0;
    private Actor[] sprites = null;
    private int outX, outY;
    private int markerX, markerY;
    private int markerState, markerIndex;
    private Actor leftSprite, headActor;
    private Actor buttonSprite, buttonSprite2, buttonSprite3;
    private short[] placements = null;
    private int[] flashTimers = null, fadeTimers = null, hitTimers = null;
    private int[] slotX = null, slotY = null, intBufferF = null;
    private int scaleX, scaleY, cameraX, cameraY;
    private Image backBuffer2;
    private boolean finished;

    /**
     * Returns the x of the first sprite whose kind has low nibble 3, plus 512. With no such sprite
     * it returns the screen centre.
     */
    private int findCenterX() {
        if (sprites == null) {
            return screenWidth >> 1;
        }
        for (int i = 0; i < spriteCount; i++) {
            switch (sprites[i].kind & 0xF) {
                case 3: {
                    return (4 << 7) + sprites[i].posX;
                }
            }
        }
        return screenWidth >> 1;
    }

    /**
     * Returns -1 when there are no sprites or none whose kind has low nibble 3.
     */
    private int findFocusIndex() {
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < spriteCount; i++) {
            switch (sprites[i].kind & 0xF) {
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
    private int countVisibleSprites() {
        int count = 0;
        if (sprites != null) {
            for (int i = 0; i < spriteCount; ++i) {
                switch (sprites[i].kind & 0xF) {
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
        long p2 = progress * progress >> 16;
        long p3 = p2 * progress >> 16;
        long oneMinusProgress    = 65535 - progress;
        long omp2 = oneMinusProgress * oneMinusProgress >> 16;
        long omp3 = omp2 * oneMinusProgress >> 16;
        long coeff1 = 3L * progress * omp2 >> 16;
        long coeff2 = 3L * p2 * oneMinusProgress >> 16;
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
        outX = (int) (offsetX * omp3 + ctrl1X * coeff1 + ctrl2X * coeff2 + endX * p3 >> 16);
        outY = (int) (offsetY * omp3 + ctrl1Y * coeff1 + ctrl2Y * coeff2 + endY * p3 >> 16);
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
        long p2 = progress * progress >> 16;
        long p3 = p2 * progress >> 16;
        long oneMinusProgress    = 65535 - progress;
        long omp2 = oneMinusProgress * oneMinusProgress >> 16;
        long omp3 = omp2 * oneMinusProgress >> 16;
        long cancelled = 3L * progress * omp2 >> 16;
        long coeff2 = 3L * p2 * oneMinusProgress >> 16;
        int cx = offsetX + current[1] * scaleX;
        if (current[7] < 0) {
            cx += screenWidth << 9;
        }
        int cy = offsetY + current[2] * scaleY;
        int bx = offsetX + current[3] * scaleX;
        int by = offsetY + current[4] * scaleY;
        int ex = offsetX + current[5] * scaleX;
        int ey = offsetY + current[6] * scaleY;
        if (index > 0) {
            offsetX += data[index - 1][1] * scaleX;
            if (data[index - 1][7] < 0) {
                offsetX += screenWidth << 9;
            }
            offsetY += data[index - 1][2] * scaleY;
        }
        // Same Bezier weighting as interpolateShortPoint. The variable cancelled is the weight on
        // the first control point, 3t(1-t)^2.
        outX = (int) (offsetX * omp3 + bx * cancelled + ex * coeff2 + cx * p3 >> 16);
        outY = (int) (offsetY * omp3 + by * cancelled + ey * coeff2 + cy * p3 >> 16);
    }

    private void drawMarker(Graphics graphics) {
        // markerX is in 8-bit fixed point and markerY is in pixels.
        Resources.getSlotArray(17)[0].draw(graphics, columnCount2 + (markerX >> 8), cellWidth + markerY, 0);
    }

    private void drawHighlight(Graphics graphics) {
        if (markerState == 0) {
            return;
        }
        if (findPlacement(411, markerIndex) >= 0) {
            // + binds tighter than <<, so the sum is converted to 8-bit fixed point as a whole.
            Resources.drawEffect(graphics, 3, cameraX + columnCount2 << 8, cameraY + cellWidth << 8);
        }
    }

    private void drawTile(Graphics graphics, int frame, int x, int y) {
        // x and y arrive in 8-bit fixed point. The column origin is converted to match them.
        Resources.drawFrame(graphics, Resources.getSlotArray(16), frame, x + (columnCount2 << 8), y + (cellWidth << 8), 24, 24);
    }

    private void loadPanelSlots() {
        Resources.setSlot(10, 21506);
        if (currentFrame.isPrimaryMode()) {
            Resources.setSlot(12, 21509);
        }
        if (!currentFrame.isPrimaryMode()) {
            Resources.setSlot(12, 21508);
        }
        Resources.setSlot(11, 21507);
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
                int pattern = Resources.shuffleOrder[rowOffset + colOffset] >> 5;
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
        Resources.drawTextBuffer(graphics, textBuffer, Resources.getTextBox(style), x, y);
    }

    private int findPlacement(int kind, int skip) {
        // placements holds groups of four shorts: x, y, an unused third value, then kind. It must
        // not be null.
        for (int i = 0; i < placements.length >> 2; ++i) {
            if (kind != placements[(i << 2) + 3]) {
                continue;
            }
            // skip is the number of matches to pass over, so 0 returns the first one. A match also
            // sets cameraX/cameraY to its position.
            if (skip-- <= 0) {
                cameraX = placements[i << 2];
                cameraY = placements[(i << 2) + 1];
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

    private void drawStage(Graphics graphics, int stage, int posX, int posY, int depth, int left, int top) {
        if (302 == stage) {
            int row;
            // Phases outside 1..5 use the layout of phase 1. Each phase takes a block of twelve
            // table entries.
            if (phase > 0 && phase <= 5) {
                row = phase;
            } else {
                row = 1;
            }
            short[] table;
            if (currentFrame.isPrimaryMode()) {
                table = cellX;
            } else {
                table = cellY;
            }
            // Twelve layout values per phase.
            if (table != null) {
                baseLeft = table[(row - 1) * 12];
                baseTop = table[(row - 1) * 12 + 1];
                baseRight = table[(row - 1) * 12 + 2];
                baseBottom = table[(row - 1) * 12 + 3];
                ctrlX1 = table[(row - 1) * 12 + 4];
                ctrlY1 = table[(row - 1) * 12 + 5];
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
                drawStagePhase2(graphics, stage, posX, posY, depth, left, top);
                break;
            case 3:
                drawStagePhase3(graphics, stage, posX, posY, depth, left, top);
                break;
            case 4:
                drawStagePhase4(graphics, stage, posX, posY, depth, left, top);
                break;
            case 5:
                drawStagePhase5(graphics, stage, posX, posY, depth, left, top);
                break;
            default:
                drawStageDefault(graphics, stage, posX, posY, depth, left, top);
                break;
        }
        // The bar fill uses whatever colour the phase drawing left in fillRed/Green/Blue, so it
        // must come after the switch.
        if (stage == 305) {
            int right = left + 240;
            graphics.setColor(fillRed, fillGreen, fillBlue);
            graphics.fillRect(left, 0, right, cellWidth + barHeight);
        }
    }

    private void selectPhaseTrack(boolean start) {
        switch (phase) {
            case 1:
                if (start) {
                    Resources.selectTrack((byte) 2);
                    return;
                }
                break;
            case 2:
                if (start) {
                    Resources.selectTrack((byte) 3);
                    return;
                }
                break;
            case 3:
                if (start) {
                    Resources.selectTrack((byte) 5);
                    return;
                }
                break;
            case 4:
                if (start) {
                    Resources.selectTrack((byte) 6);
                    return;
                }
                break;
            case 5:
                if (start) {
                    Resources.selectTrack((byte) 7);
                    return;
                }
                // Phase 5 is the only phase that selects a track when start is false.
                Resources.selectTrack((byte) 8);
                break;
            default:
                break;
        }
    }

    /**
     * Remaps the chaser's frame only for this paint, then restores it, so the stored frameIndex
     * stays in its phase-neutral range. Phase 3 maps 4,5 to 14,15 and -5 to 5. Phase 2 maps 0..3
     * to 9..12 and 4,5 to 13.
     */
    private void drawPlayer(Graphics graphics) {
        int savedFrame = chaserSprite.frameIndex;
        switch (phase) {
            case 3: {
                switch (chaserSprite.frameIndex) {
                    case 4:
                    case 5: {
                        chaserSprite.frameIndex += 10;
                        break;
                    }
                    case -5: {
                        chaserSprite.frameIndex = 5;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (chaserSprite.frameIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        chaserSprite.frameIndex += 9;
                        break;
                    }
                    case 4:
                    case 5: {
                        chaserSprite.frameIndex = 13;
                        break;
                    }
                }
                break;
            }
        }
        chaserSprite.paint(graphics);
        chaserSprite.frameIndex = savedFrame;
    }

    private final boolean consumeRedraw() {
        boolean ready = currentFrame.isReady();
        // imageLoaded is cleared whether or not the frame is ready.
        imageLoaded = false;
        return ready;
    }

    private void loadSprites() {
        Resources.setSlot(3, 59392);
        if (currentFrame.isPrimaryMode()) {
            // If any of the three is missing, all three are recreated together, so they are always
            // replaced as a set.
            if (playerSprite == null || chaserSprite == null
                || bossSprite == null) {
                playerSprite = new Actor(4, 0, 0, 0);
                chaserSprite = new Actor(6, 0, 0, 0);
                bossSprite = new Actor(7, 0, 0, 0);
            }
            if (extraSpriteB == null) {
                extraSpriteB = new Actor(15, 0, 0, 0);
            }
            if (bonusSprite == null) {
                bonusSprite = new Actor(14, 0, 0, 0);
            }
            Resources.setSlot(4, 25600);
            Resources.setSlot(5, 25601);
            // The slots chosen here (7, then 6 or 9, none in phase 5) must match the ones
            // releaseSprites marks dirty.
            if (phase != 5) {
                // 5 << 12 is 20480.
                Resources.setSlot(7, 5 << 12);
                if (phase != 4) {
                    Resources.setSlot(6, 20481);
                    chaserSprite.layer = 6;
                } else {
                    Resources.setSlot(9, 24576);
                    chaserSprite.layer = 9;
                }
            }
        } else {
            if (playerSprite == null || chaserSprite == null
                || bossSprite == null) {
                playerSprite = new Actor(4, 0, 0, 0);
                chaserSprite = new Actor(6, 0, 0, 0);
                bossSprite = new Actor(7, 0, 0, 0);
            }
            chaserSprite.layer = 6;
            Resources.setSlot(5, 19459);
            Resources.setSlot(4, 19458);
            Resources.setSlot(6, 19457);
            Resources.setSlot(7, 19456);
        }
        if (effectSprite == null) {
            effectSprite = new Actor(2, 0, 0, 0);
        }
        if (phase == 2) {
            if (buttonSprite == null || buttonSprite2 == null
                || buttonSprite3 == null) {
                buttonSprite = new Actor(10, 0, 0, 0);
                buttonSprite2 = new Actor(12, 0, 0, 0);
                buttonSprite3 = new Actor(11, 0, 0, 0);
            }
        }
        if (phase == 1) {
            if (leftSprite == null || headActor == null) {
                leftSprite = new Actor(16, 0, 0, 0);
                headActor = new Actor(16, 0, 0, 0);
            }
        }
        Resources.preloadAssets();
    }

    /**
     * Mirrors the slot choices in loadSprites for the same mode and phase. Any change must be made
     * in both methods.
     */
    private void releaseSprites() {
        Resources.markSlotDirty(3);
        if (currentFrame.isPrimaryMode()) {
            Resources.markSlotDirty(4);
            Resources.markSlotDirty(5);
            if (phase != 5) {
                Resources.markSlotDirty(7);
                switch (phase) {
                    default: {
                        Resources.markSlotDirty(6);
                        break;
                    }
                    case 4: {
                        Resources.markSlotDirty(9);
                        break;
                    }
                }
            }
        } else {
            Resources.markSlotDirty(5);
            Resources.markSlotDirty(4);
            Resources.markSlotDirty(6);
            Resources.markSlotDirty(7);
        }
        Resources.markSlots();
    }

    private final void drawPlacements(Graphics graphics, int index, int scrollX, int scrollY, int limit) {
        // Walks from last to first, so entries with lower indexes paint later and end up on top.
        // An intBufferF value of -1, or one above limit, hides the entry.
        for (int i = byteTableUpperA.length - 1; i > -1; --i) {
            if (byteTableUpperA[i] != -1 && intBufferF[i] <= limit && intBufferF[i] != -1) {
                Resources.getSlotArray(byteTableUpperA[i])[0].draw(graphics,
                    scrollX + slotX[i], scrollY + slotY[i], 0);
            }
        }
        short yOffset = 0;
        // The backdrop starts at the anchor offset of the index slot when that slot is loaded, and
        // at its raw y otherwise. It then runs to the bottom of the screen.
        if (byteTableUpperA[index] != -1 && Resources.isSlotLoaded(byteTableUpperA[index])) {
            yOffset = Resources.getSlotArray(byteTableUpperA[index])[0].anchorOffset;
        }
        int top = scrollY + slotY[index] + yOffset;
        Resources.fillBackdrop(graphics, scrollX + slotX[index], top, screenHeight - top);
    }

    private final void drawLayers(Graphics graphics, int scrollX, int scrollY, int limit) {
        int level = 0;
        // When backBuffer exists it replaces layer 0, and the loop starts at 1.
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, scrollX + flashTimers[0], scrollY + fadeTimers[0], 20);
            level = 1;
        }
        for (int i = level; i < backIds.length; ++i) {
            if (backIds[i] != -1 && hitTimers[i] <= limit) {
                Resources.getSlotArray(backIds[i])[0].draw(graphics,
                    scrollX + flashTimers[i], scrollY + fadeTimers[i], 0);
            }
        }
    }

    public final void renderCache() {
        if (backBuffer2 != null) {
            Resources.resetCounters();
        } else {
            // Stage 303 is prepared in the current phase. Stages 301 and 302 are prepared as phase
            // 3, and the original phase is restored afterwards. finished stays true after this
            // call.
            drawStage(null, 303, 0, 0, 0, this.columnCount2, this.cellWidth);
            int savePhase = phase;
            phase = 3;
            finished = true;
            drawStage(null, 301, 0, 0, 0, this.columnCount2, this.cellWidth);
            // Slots are stopped between stages 301 and 302.
            Resources.stopAllSlots();
            drawStage(null, 302, 0, 0, 0, this.columnCount2, this.cellWidth);
            phase = savePhase;
        }
    }

    public final Image takeSnapshot() {
        Image ret;
        // A cached snapshot is handed out once and the reference is dropped, so the next call
        // renders again.
        if (this.backBuffer2 != null) {
            ret = this.backBuffer2;
            this.backBuffer2 = null;
        } else {
            ret = Image.createImage(240, 320);
            Graphics g = ret.getGraphics();
            int oldPhase = this.phase;
            this.phase = 3;
            int oldColumnCount2 = this.columnCount2;
            int oldCellWidth = this.cellWidth;
            int oldHeight = this.screenHeight;
            // Renders with a zero origin and a full 320-pixel height so the snapshot fills the
            // 240x320 image. The saved values are restored before returning.
            this.columnCount2 = 0;
            this.cellWidth = 0;
            this.screenHeight = 320;
            drawStage(null, 311, 0, 0, 0, this.columnCount2, this.cellWidth);
            drawStage(g, 305, 0, 0, 0, this.columnCount2, this.cellWidth);
            drawStage(g, 306, 0, 0, 0, this.columnCount2, this.cellWidth);
            drawStage(g, 303, 0, 0, 0, this.columnCount2, this.cellWidth);
            this.columnCount2 = oldColumnCount2;
            this.cellWidth = oldCellWidth;
            this.screenHeight = oldHeight;
            Resources.stopAllSlots();
            // Frees all slots after the snapshot, so later drawing must load them again.
            Resources.clearAllSlots();
            System.gc();
            this.finished = false;
            this.phase = oldPhase;
        }
        return ret;
    }
}
