import javax.microedition.lcdui.Graphics;

public final class GameScene {

    private short[] cellX;
    private short[] cellY;
    private short[] cellExtent;
    private byte[] byteTableB;
    private byte[][] byteGridA;

    private final StringBuffer textBuffer = new StringBuffer(15);

    private GameObject currentFrame;

    private int phase = 1;

    private GameObject cameraSprite;

    private int baseLeft;
    private int baseTop;
    private int baseRight;
    private int baseBottom;
    private int ctrlX1;
    private int ctrlY1;
    private int counterLabelX, counterLabelY;
    private int counterColonX, counterColonY;
    private int counterValueX, counterValueY;
    private int cellWidth;

    private boolean dirty2 = false;
    GameObject activeScene = null;

    public final void drawPanel(Graphics graphics) {
        handleEvent(graphics, 504, -1);
    }

    public final void showPage(int page) {
        handleEvent(null, 509, page);
    }

    private void scheduleAction(int target, int delay, int unused1, int unused2, int tween, byte volume) {
        advanceTimers(target, target, delay, unused1, unused2, tween, volume);
    }

    private void advanceTimers(int target, int parallax, int delay, int nextPoints, int tween, int volume, byte sound) {
        int previous = activeScene.getCounter(2);
        int divisor = 7500;
        if (currentFrame.isEnabled()) {
            divisor = 7500;
        }
        if (!currentFrame.isEnabled()) {
            divisor = 40000;
        }
        // Milestones come from the value before the update. With previous 7000 and target 15500 in
        // enabled mode, milestoneA goes from 0 to 2 and milestoneB from 1 to 3. A lower target
        // gives negative differences.
        int milestoneA = previous / divisor;
        int milestoneB = previous / 5000;
        activeScene.setCounter(2, target);
        // The check runs after storing, so the high score only ever rises here.
        if (activeScene.getCounter(2) > GameScreen.getHighScore()) {
            GameScreen.setScore(activeScene.getCounter(2));
        }
        int scoreA = activeScene.getCounter(2) / divisor;
        int scoreB = activeScene.getCounter(2) / 5000;
        // crossing a threshold awards the difference in whole steps
        if (scoreA != milestoneA) {
            // Counter 3 is overwritten with the step count, not added to.
            activeScene.setCounter(3, scoreA - milestoneA);
            GameScreen.playSongByte((byte)10);
            GameScreen.playSongByte((byte)10);
        } else {
            GameScreen.playSongByte(sound);
        }
        if (scoreB != milestoneB) {
            cameraSprite.addValue(scoreB - milestoneB);
            dirty2 = true;
        }

        // Delay -1 ends here; 0 and 1 run one more step through scheduleAction, which also passes
        // the new target as the parallax argument, with sound 9 or 10; any other delay ends after
        // this step.
        switch (delay) {
        case -1:
            return;
        case 0:
            scheduleAction(nextPoints, tween, volume, 0, parallax, (byte)9);
            return;
        case 1:
            scheduleAction(nextPoints, tween, volume, 0, parallax, (byte)10);
            break;
        default:
            break;
        }
    }

    private final void drawStatusBar(Graphics graphics, int alignEdge, int alignMiddle, int alignIndex, int unused1, int padding, int unused2) {
        GameObject fontNormal = GameScreen.getTextBox(3);
        GameObject fontBright = GameScreen.getTextBox(6);

        resetText().append('1').append('%').append('&');
        GameScreen.drawTextBuffer(graphics, resetText().append('1').append('%').append('&'), fontNormal, alignEdge + 4, 0);
        drawScore(graphics, alignMiddle, alignEdge + padding, 0, 4);

        GameScreen.drawTextBuffer(graphics, resetText().append('T').append('O').append('P'), fontBright, alignEdge + 97, 0);
        drawScore(graphics, alignIndex, alignEdge + 122, 0, 2);
    }

    private void drawClock(Graphics graphics, int alignType, int ctrlX, int ctrlY) {
        // Tiers are cumulative: 0 draws the HUD, 1 and 2 add counter 3, and 3 and above also add
        // counter 0 or 1, depending on isEnabled.
        if (alignType >= 0) {
            // The + binds before <<, so (base + offset) becomes 8.8 fixed point; 10 becomes 2560.
            GameScreen.drawPlayerHud(graphics, 4, baseLeft + ctrlX << 8, baseTop + ctrlY << 8);
        }

        if (alignType >= 1) {
            GameObject fontNormal = GameScreen.getTextBox(3);
            GameScreen.drawTextBuffer(graphics, resetText().append(':'), fontNormal, baseRight + ctrlX, baseBottom + ctrlY);
            // Counter 3 is shown as two digits: 7 as "07", and anything above 99 as "99".
            if (activeScene.getCounter(3) < 10) {
                resetText().append('0').append(activeScene.getCounter(3));
            } else if (activeScene.getCounter(3) > 99) {
                resetText().append('9').append('9');
            } else {
                resetText().append(activeScene.getCounter(3));
            }

            // The branch above left the digits in textBuffer.
            GameScreen.drawTextBuffer(graphics, textBuffer, fontNormal, ctrlX1 + ctrlX, ctrlY1 + ctrlY);
        }

        if (alignType >= 3) {
            GameObject fontSmall = GameScreen.getTextBox(9);
            if (currentFrame.isEnabled()) {
                GameScreen.drawTextBuffer(graphics, resetText().append(GameScreen.getString(113)), fontSmall, counterLabelX + ctrlX, counterLabelY + ctrlY);
                GameScreen.drawTextBuffer(graphics, resetText().append(':'), fontSmall, counterColonX + ctrlX, counterColonY + ctrlY);
                // Counters are stored from zero and shown from one, so 8 shows "09" and 9 shows
                // "10".
                if (activeScene.getCounter(0) < 9) {
                    resetText().append('0').append(activeScene.getCounter(0) + 1);
                } else {
                    resetText().append(activeScene.getCounter(0) + 1);
                }
            }

            if (!currentFrame.isEnabled()) {
                GameScreen.drawTextBuffer(graphics, resetText().append(GameScreen.getString(114)), fontSmall, counterLabelX + ctrlX, counterLabelY + ctrlY);
                GameScreen.drawTextBuffer(graphics, resetText().append(':'), fontSmall, counterColonX + ctrlX, counterColonY + ctrlY);
                if (activeScene.getCounter(1) < 9) {
                    resetText().append('0').append(activeScene.getCounter(1) + 1);
                } else {
                    resetText().append(activeScene.getCounter(1) + 1);
                }
            }

            GameScreen.drawTextBuffer(graphics, textBuffer, fontSmall, counterValueX + ctrlX, counterValueY + ctrlY);
        }
    }

    private StringBuffer resetText() {
        // StringBuffer.delete clamps the end to the current length, so any content of up to 15
        // characters is cleared. Every caller gets the same shared buffer back.
        return textBuffer.delete(0, 15);
    }

    private int screenWidth = 240;
    private int columnCount2;

    private void drawCursor(Graphics graphics, int animFrame, int interactFrame, int col) {
        // Positions are passed in 8.8 fixed point, like the HUD position in drawClock.
        GameScreen.drawGlyphAt(graphics, GameScreen.getSlotArray(1), animFrame, (columnCount2 << 8) + interactFrame, (cellWidth << 8) + col,
            48, 36);
    }

    private void drawPageInfo(Graphics graphics, int currentY, int totalPages, int currentPage, int totalItems) {
        String label = GameScreen.getString(107);
        String highScore;
        if (currentFrame.isEnabled()) {
            String pageTitle = GameScreen.buildInfoText((currentPage << 1) + 1, 4);
            GameObject font = GameScreen.getTextBox(6);
            int textWidth = GameScreen.getSharedScene().measureText(label, font);
            int centerX = screenWidth >> 1;
            // The heading sits at cellWidth + 108. The next block is 36 lower, with lines at
            // offsets 0, +10 and +20 inside it.
            int startY = cellWidth + 120 - 12;
            // Lines appear in stages as currentY grows: the heading once it passes totalPages, and
            // the rest once it passes totalPages + 2.
            if (currentY > totalPages) {
                GameScreen.drawShadowText(graphics, label, 9, centerX - (textWidth >> 1), startY);
            }

            // Page details appear only when totalItems matches this page's slot; otherwise a
            // single line is shown.
            if (totalItems == indexToSlot(currentPage)) {
                String itemCount = new StringBuffer().append("$").append(GameScreen.buildInfoText(currentPage << 1, 4)).toString();
                startY += 36;
                if (pageTitle.length() > 0) {
                    String totalText = new StringBuffer().append(pageTitle).append("\"").toString();
                    if (currentPage == 0) {
                        totalText = new StringBuffer().append(totalText).append("[\\").toString();
                    }

                    textWidth = GameScreen.getSharedScene().measureText(totalText, font);
                    if (currentY > totalPages + 2) {
                        GameScreen.drawTextLine(graphics, totalText, font, centerX - (textWidth >> 1), startY + 20);
                    }
                } else {
                    // With no title text, the closing quote goes on the item count line instead.
                    itemCount = new StringBuffer().append(itemCount).append("\"").toString();
                }

                textWidth = GameScreen.getSharedScene().measureText(itemCount, font);
                if (currentY > totalPages + 2) {
                    GameScreen.drawTextLine(graphics, itemCount, font, centerX - (textWidth >> 1), startY + 10);
                }

                label = new StringBuffer().append(GameScreen.getString(115)).append(": ").append(currentPage + 1).toString();
                textWidth = GameScreen.getSharedScene().measureText(label, font);
                if (currentY > totalPages + 2) {
                    GameScreen.drawTextLine(graphics, label, font, centerX - (textWidth >> 1), startY);
                }
            } else {
                if (GameScreen.isHighLevel(phase)) {
                    label = GameScreen.getString(106);
                } else {
                    label = new StringBuffer().append(GameScreen.getString(105)).append(": ").append(totalItems + 1).toString();
                }

                textWidth = GameScreen.getSharedScene().measureText(label, font);
                startY += 36;
                if (currentY > totalPages + 2) {
                    GameScreen.drawTextLine(graphics, label, font, centerX - (textWidth >> 1), startY);
                }
            }
        }

        if (!currentFrame.isEnabled()) {
            GameObject pageIndicator = GameScreen.getTextBox(6);
            GameObject textBodySmall = GameScreen.getTextBox(9);
            int textWidth = GameScreen.getSharedScene().measureText(label, textBodySmall);
            int centerX = (screenWidth - textWidth) >> 1;
            int startY = cellWidth + 120 - 12;
            if (currentY > totalPages) {
                GameScreen.drawTextLine(graphics, label, pageIndicator, centerX, startY);
            }

            highScore = new StringBuffer().append(GameScreen.getString(105)).append(": ").append(totalItems + 1).toString();
            textWidth = GameScreen.getSharedScene().measureText(highScore, textBodySmall);
            centerX = (screenWidth - textWidth) >> 1;
            startY += 36;
            if (currentY > totalPages + 2) {
                GameScreen.drawTextLine(graphics, highScore, textBodySmall, centerX, startY);
            }
        }
    }

}
