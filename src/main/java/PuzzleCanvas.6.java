import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: menu and screen flow, menu and info screen drawing, and board drawing.
public final class PuzzleCanvas extends FullCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int canvasWidth = -1;
    static int canvasHeight = -1;
    static int viewMode = 1;
    static int viewOffset = 0;
    static boolean paused = false;
    static String statusText = "";
    static Object[] resources = new Object[40];
    static short[] charIndex = new short[256];
    static int resourceCount = 0;
    static String[] labels = new String[134];
    static int textColor = 16777215;
    static String message;
    static int keyCode;
    static int keyStates;
    static int keysPressed;
    static int keysReleased;
    static int keyRepeat;
    static final int[] fontFaces = {0, 32, 64};
    static int[] textWidths;
    static int[] lineStarts;
    static int cursorX;
    static int cursorY;
    static final int gridSize = "".length();
    static final int lastIndex = "".length() - 1;
    static final int countA = gridSize;
    static final int countB = countA + 1;
    static final int cellCount = countB + 1;
    static final int countD = cellCount + 1;
    static final int countW = countD + 1;
    static final int countF = countE + 1;
    static final int codeB = codeA + 1;
    static final int codeQ = codeP + 1;
    static final int fullMask = (1 << gridSize) - 1;
    static final long[] bitBoards = new long[arraySize];
    static final long[] savedBoards = new long[arraySize];
    static final int[] cellValues = new int[36];
    static final int[] slotValues = new int[30];
    static final int[] slotTargets = new int[30];
    static int bonusCount = 0;
    static boolean skip = false;
    static int remainHintPen;
    static int currentRow;
    static int slideCol;
    static int boxWidth = -1;
    static int slideColAlt = -1;
    static int slideX;
    static int slideY;
    static int count = 1;
    static long elapsedTicks = 0L;
    static boolean customSort = true;
    static int drawnMask = 0;
    static int colTwo = -1;
    static int colOne = -1;
    static int drawFlags;
    static boolean dirtyFlag = false;
    static int animFlags;
    static int currentState;
    static final boolean[] occupied = new boolean["TUVWXYZ[\\]^_`abcde".length()];
    static final String[] menuItems = new String[32];
    static int levels;
    static int menuEnd;
    static int blinkTimer;
    static int screenState = 1;
    static int dialogTarget = -1;
    static int selected = 0;
    static int bgmChannel = 0;
    static int pendingAction = -1;
    static int dialogCount = 0;
    static String textOffset = null;
    static int dialogTimer;
    static boolean busy;
    static boolean menuActive = true;
    static int dialogDelay = 10;
    static int originX = 0;
    static int originY = 0;
    static int ticksPerFrame;
    static int viewportX;
    static int viewportY;
    static int marginY;
    static int boardSize;
    static final int[] PALETTE;
    static final int[] trailPosPoolIndex;
    static final int[] posMatrixPoolIndex;
    static boolean ready;
    static int overlayTimer;
    static final int[] pathPoolIndex;
    static int pushHeight;
    static int yTolerance;
    static boolean finished;
    static final Image bufferImage;
    static final Graphics backBuffer;

    static void enterScreen(int screen) {
        Game.suspended = true;
        pendingAction = -1;
        if (!dirtyFlag) {
            dirtyFlag = true;
            queueSoundCommand(7, 0, 1);
        }
        System.currentTimeMillis();
        resetSoftKeys();
        currentState = screen;
        String labelIndices = null;

        if (currentState == 0) {
            labelIndices = "";
        } else if (currentState == 1) {
            labelIndices = "";
            textOffset = "";
            assignSoftKey(1);
        } else if (currentState == 4) {
            labelIndices = "";
            assignSoftKey(1);
        } else if (currentState == 3) {
            labelIndices = "";
            assignSoftKey(1);
        } else if (currentState == 5 || currentState == 6
                || currentState == 7) {
            labelIndices = "";
        } else if (currentState == 2) {
            labelIndices = "";
            assignSoftKey(1);
        }

        levels = labelIndices.length();

        // entries of the label list that are left out on this screen
        int[] skipIndices = { -1, -1 };
        if (currentState == 0) {
            if (Game.mode < 1) {
                skipIndices[0] = 0;
                --levels;
            }
        } else if (currentState == 3 && "".length() <= 1) {
            skipIndices[0] = 1;
            --levels;
        }

        int skipOffset = 0;
        for (int i = 0; i < levels; ++i) {
            if (skipIndices[1] >= 0 && i + 1 >= skipIndices[1]) {
                skipOffset = 2;
            } else if (skipIndices[0] >= 0 && i >= skipIndices[0]) {
                skipOffset = 1;
            }

            menuItems[i] = labels[labelIndices.charAt(i + skipOffset)];
            if (currentState == 1) {
                menuItems[i + levels] =
                        labels[textOffset.charAt(i + skipOffset)];
            }
        }

        getFontHeight(4);
        animFlags |= 0x1;
        menuEnd = 0;
        drawFlags |= 0x1;

        if (currentState == 1) {
            dialogTimer = layoutText(
                menuItems[menuEnd + levels], 0,
                menuItems[menuEnd + levels].length(), 90,
                (canvasHeight / 4) * 3, 6, true);
        }
    }

    private static void clearFlags(int mask) {
        drawFlags &= ~mask;
        animFlags = drawFlags;
    }

    private static void setFlags(int mask) {
        drawFlags |= mask;
    }

    private static void handleInput() {
        boolean dirty = true;

        switch (currentState) {
            case 0:
                if (menuItems[menuEnd] == labels[28]) {
                    if (Game.mode > 0 && !Game.messagePending) {
                        Game.saveGame();
                    }
                    enterScreen(1);
                    dirty = false;
                } else if (menuItems[menuEnd] == labels[33]) {
                    enterScreen(4);
                    dirty = false;
                } else if (menuItems[menuEnd] == labels[30]) {
                    resetSoftKeys();
                    Game.sortHighScores();
                    enterState(9);
                    assignSoftKey(1);
                    dirty = true;
                } else if (menuItems[menuEnd] == labels[32]) {
                    enterScreen(3);
                    dirty = false;
                } else if (menuItems[menuEnd] == labels[29]) {
                    resetSoftKeys();
                    enterState(4);
                    assignSoftKey(1);
                    dirty = true;
                } else if (menuItems[menuEnd] == labels[34]) {
                    enterScreen(5);
                    dirty = false;
                } else if (menuItems[menuEnd] == labels[68]) {
                    enterScreen(7);
                    dirty = false;
                } else if (menuItems[menuEnd] == labels[31]) {
                    exitMenu();
                    dirty = true;
                } else {
                    dirty = false;
                }
                break;

            case 1: {
                int t;
                if (menuItems[menuEnd] == labels[35]) {
                    t = 1;
                    customSort = true;
                } else if (menuItems[menuEnd] == labels[37]) {
                    t = 3;
                    customSort = true;
                } else {
                    t = 4;
                    customSort = true;
                }

                boolean exists = false;
                String fileName = "";
                if (t == 3) {
                    fileName = "";
                } else if (t == 4) {
                    fileName = "";
                }
                exists = storeExists(fileName);

                if (!exists) {
                    if (!Game.loaded) {
                        Game.savedLevel = t;
                        Game.newGame(false);
                    } else {
                        Game.savedLevel = 0;
                        startGame(t);
                    }
                    dirty = true;
                } else {
                    Game.startLevel = t;
                    enterScreen(2);
                    dirty = false;
                }
                break;
            }

            case 2:
                if (menuItems[menuEnd] == labels[39]) {
                    Game.selectedSlot = -1;
                    Game.mode         = Game.startLevel;
                    dialogTarget      = 0;
                    Game.lastMode     = 4;
                    Game.lastSub      = 0;
                    bgmChannel        = 0;
                    Game.loadGame();
                    exitMenu();
                    dirty = true;
                } else {
                    enterScreen(6);
                    dirty = false;
                }
                break;

            case 3:
                if (menuItems[menuEnd] == labels[68]) {
                    enterScreen(7);
                }
                dirty = false;
                break;

            case 4:
                if (menuItems[menuEnd] == labels[73]) {
                    dirty = true;
                    enterState(8);
                } else if (menuItems[menuEnd] == labels[74]) {
                    dirty = true;
                    enterState(10);
                } else if (menuItems[menuEnd] == labels[72]) {
                    if (Game.mode > 0) {
                        Game.saveGame();
                    }
                    if (Game.startLevel == 0 || Game.mode == 0) {
                        Game.bonusFlag = true;
                    }
                    Game.bonusDone = true;
                    Game.newGame(false);
                    dirty = true;
                }
                break;

            case 5:
                if (menuItems[menuEnd] == labels[41]) {
                    Game.instance.destroyApp(true);
                } else if (menuItems[menuEnd] == labels[42]) {
                    enterScreen(0);
                    dirty = false;
                }
                // falls through to the reset confirmation check below
            case 7:
                if (menuItems[menuEnd] == labels[41]) {
                    Game.lineAvailable    = true;
                    Game.autoDrop         = true;
                    Game.powerupAvailable = true;
                    Game.bombAvailable    = true;
                    Game.dropTimer        = 0;
                    Game.selectedSlot     = -1;
                    Game.difficulty       = -1;
                    Game.selectedSlot     = -1;
                    Game.loaded           = false;
                    enterScreen(3);
                    dirty = false;
                } else if (menuItems[menuEnd] == labels[42]) {
                    enterScreen(3);
                    dirty = false;
                }
                break;

            case 6:
                if (menuItems[menuEnd] == labels[41]) {
                    if (!Game.loaded) {
                        Game.savedLevel = Game.startLevel;
                        Game.newGame(false);
                    } else {
                        startGame(Game.startLevel);
                    }
                    dirty = true;
                } else if (menuItems[menuEnd] == labels[42]) {
                    enterScreen(2);
                    dirty = false;
                }
                break;

            default:
                break;
        }

        if (dirty) {
            clearFlags(0x1);
        }
    }

    private static void exitMenu() {
        Game.suspended = false;
        finished = true;
        colOne   = -1;
        colTwo   = -1;
        dirtyFlag = false;
        sendSoundCommand(7, 1);

        if (Game.mode >= 1) {
            enterState(dialogTarget);
            Game.setState(Game.lastMode);
            Game.subState = Game.lastSub;
            selected      = bgmChannel;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.difficulty = -1;
                Game.state      = Game.nextState;
                Game.processChoice();
            }

            resetSoftKeys();
            assignSoftKey(0);

            if (remainHintPen <= 0 && !hasTiles(bitBoards)) {
                Game.setState(10);
            }

            setLevel(13);
            assignSoftKey(2);
            ready = true;
        }
    }

    static void startGame(int mode) {
        finished = true;
        colOne   = -1;
        colTwo   = -1;

        Game.messagePending = false;
        skip = false;
        Game.mode = mode;
        restartGame(mode);
        resetSoftKeys();
        assignSoftKey(0);
        setLevel(13);
        assignSoftKey(2);
        if (dirtyFlag) {
            dirtyFlag = false;
            sendSoundCommand(7, 1);
        }
        Game.suspended = false;
        ready = true;
        enterState(1);
    }

    private static void drawMenu(Graphics graphics) {
        if (menuActive) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x800000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(13, 17, 105, 130);
        drawText(graphics, "");

        int fontH = getFontHeight(4);
        int awayW = centerX;
        int topH  = getImageHeight(34);
        int y     = topH;

        if (currentState == 3) {
            drawSelectionList(graphics);
            return;
        }

        y++;
        if (currentState == 5) {
            drawStringId(graphics, 23, awayW, topH + 2, 4, 2);
            y += fontH * 2;
        }
        if (currentState == 7) {
            measureLabel(25, 78, 65, 4, false);
            drawLines(graphics, awayW - 39, topH + 2, 2);
            y += fontH * 4;
        }
        if (currentState == 6) {
            measureLabel(24, 78, 65, 4, false);
            drawLines(graphics, awayW - 39, topH + 2, 2);
            y += fontH * 4;
        } else if (currentState == 2) {
            y += fontH * 2;
        }

        for (int i = 0; i < levels; i++) {
            if (i == menuEnd) {
                // small crosses on both sides of the selected entry
                int arrowY    = y + (fontH - 5) / 2;
                int textWidth = measureString(menuItems[i], 4);
                int leftX     = awayW - textWidth / 2 - 5 - 2;

                graphics.setColor(PALETTE[2]);
                graphics.drawLine(leftX, arrowY, leftX + 3, arrowY + 3);
                graphics.drawLine(leftX, arrowY + 3, leftX + 3, arrowY);

                int rightX = leftX + (textWidth + 10);
                graphics.setColor(PALETTE[2]);
                graphics.drawLine(rightX, arrowY, rightX + 3, arrowY + 3);
                graphics.drawLine(rightX, arrowY + 3, rightX + 3, arrowY);
            }

            drawAligned(graphics, menuItems[i], 0, menuItems[i].length(),
                    awayW, y, 4, 2);
            y += fontH + 1;
        }

        if (currentState == 1) {
            drawLines(graphics, centerX - (dialogTimer >> 1),
                         (canvasHeight / 3) * 2 - 2 * getFontHeight(4), 2);
        }
    }

    private static void drawSelectionList(Graphics graphics) {
        int fontH = getFontHeight(4);
        int awayW = centerX;
        int y     = 26 + fontH / 2;

        for (int i = 0; i < levels; i++) {
            if (i == menuEnd) {
                int arrowY    = y + (fontH - 5) / 2;
                int textWidth = measureString(menuItems[i], 4);
                int leftX     = awayW - textWidth / 2 - 5 - 2;

                graphics.setColor(PALETTE[2]);
                graphics.drawLine(leftX, arrowY, leftX + 3, arrowY + 3);
                graphics.drawLine(leftX, arrowY + 3, leftX + 3, arrowY);

                int rightX = leftX + (textWidth + 10);
                graphics.setColor(PALETTE[2]);
                graphics.drawLine(rightX, arrowY, rightX + 3, arrowY + 3);
                graphics.drawLine(rightX, arrowY + 3, rightX + 3, arrowY);
            }

            drawAligned(graphics, menuItems[i], 0, menuItems[i].length(),
                    awayW, y, 4, 2);
            y += fontH + 1;

            if (i == menuEnd) {
                // current value of the selected option
                String hint = null;

                if (menuItems[i] == labels[55]) {
                    hint = labels[isSoundEnabled() ? 56 : 57];
                } else if (menuItems[i] == labels[58]) {
                    hint = labels["".charAt(Game.level)];
                } else if (menuItems[i] == labels[62]) {
                    hint = labels[Game.inputMode == 0 ? 63 : 64];
                } else if (menuItems[i] == labels[65]) {
                    char hintChar = !Game.shopFlag ? 'C' : 'B';
                    hint = labels[hintChar];
                }

                if (hint != null) {
                    graphics.setColor(0xFFFFFF);
                    drawAligned(graphics, hint, 0, hint.length(), awayW, y, 1, 2);

                    int textWidth = measureString(hint, 1);
                    int off       = (blinkTimer / 2) % 3;

                    // blinking triangles on both sides of the value
                    for (int k = 4; k >= 0; k--) {
                        int x1 = awayW - textWidth / 2 - off - 9 + k;
                        int y1 = y + (fontH - k) / 2;
                        graphics.drawLine(x1, y1, x1, y1 + k);

                        int x2 = awayW + textWidth / 2 + off + 9 - k;
                        graphics.drawLine(x2, y1, x2, y1 + k);
                    }
                    y += getFontHeight(1);
                }
            }
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawStringId(graphics, 78, centerX, 2, 4, 2);
        drawLines(graphics, 2, 4 + getFontHeight(4), 1);
    }

    private static void drawAboutScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int fontH = getFontHeight(4);
        int charH = charWidth2('v', 1);

        int ttlW = measureString(labels[79], 4);
        drawStringId(graphics, 79, (screenWidth - ttlW) / 2, 20, 4, 1);

        graphics.setColor(0xFFFF00);
        drawAligned(graphics, "", 0, "".length(), 1, 0, 1, 1);
        drawAligned(
            graphics, Game.appVersion, 0,
            Game.appVersion.length(), 1 + (charH + 1), 0, 1, 1);

        int y  = 6 + fontH + 100;
        int ty = y - 80;
        drawLines(graphics, 2, ty, 2);
    }

    private static void drawScoreScreen(Graphics graphics) {
        int fontH = getFontHeight(6) + 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int cw = charWidth2(' ', 6);
        drawGradientBar(
            graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80,
            255, true);

        drawStringId(graphics, 75, centerX, 5, 6, 2);
        int y = 5 + fontH / 3;

        if (screenState == 9) {
            // rows slide in one after another
            int maxW = canvasWidth / 2;
            int k    = 0;
            int verC = measureChars(Game.highNames, 0, 3, 6);
            verC += cw;

            for (int i = Game.highScores.length - 1; i >= 0; i--) {
                int xOff = 0;
                int dist = blinkTimer - k;
                if (dist <= 0) {
                    continue;
                }

                if (dist < dialogDelay) {
                    int wDelta = maxW / dialogDelay;
                    xOff       = maxW - wDelta * dist;
                }
                y += fontH;
                drawInt(graphics, Game.highScores[i], centerX + 30 + xOff, y, 6);
                drawChars(
                    graphics, Game.highNames, i * 3,
                    3, centerX - 30 - verC - xOff, y, 6);
                k += 5;
            }
            return;
        }
        if (screenState == 13) {
            y += fontH;
            drawStringId(graphics, 77, centerX, y, 6, 2);
            y += fontH + fontH;

            int verC = measureChars(Game.highNames, 0, 3, 6);
            verC += cw;
            int verCenter = centerX - verC;
            int newChar   = measureChars(Game.highNames, 0, dialogCount, 6);
            int x = verCenter + newChar;

            drawInt(graphics, Game.highScores[0], centerX, y, 6);
            drawChars(graphics, Game.highNames, 0, 3, centerX - verC, y, 6);

            // markers above and below the character being edited
            drawDiagonalBars(graphics, x - 1, y - 3, 3, 7, 0xFFFF00);
            drawDiagonalBars(graphics, x - 1, y + fontH, 4, 7, 0xFFFF00);
        }
    }

    static boolean claimSlot(int slot) {
        if (!occupied[slot]) {
            Game.selectMask |= 1 << slot;
            for (int i = 0; i < slotValues.length; i++) {
                slotTargets[i] = -1;
            }
            occupied[slot] = true;
            return true;
        }
        return false;
    }

    static void resetBuffers() {
        originX = 0;
        originY = 0;
        marginY = originY + 3;
        viewportX = originX + 23 - 16;
        viewportY = originY + 15 + 3;

        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, boardSize, boardSize);
        backBuffer.translate(-viewportX, -viewportY);

        for (int i = 0; i < 40; i++) {
            trailPosPoolIndex[i] = -1;
        }
        for (int i = 0; i < 32; i++) {
            posMatrixPoolIndex[i] = -1;
        }
        for (int i = 0; i < 16; i++) {
            pathPoolIndex[i] = -1;
        }
    }

    private static void computeLayout() {
        ticksPerFrame = 12;
        int cellSize = getImageHeight(26) / 19;
        pushHeight = cellSize * 2 - 2;
        yTolerance = pushHeight / 2;

        getFontHeight(4);
    }

    private static void paintSafely(Graphics graphics) {
        try {
            if (Game.running) {
                if (!isMenuState()) {
                    if (menuActive) {
                        paintGame2(graphics);
                    }
                }
                paintScreen(graphics);
                if (Game.download) {
                    overlayTimer = 0;
                    paintHint2(graphics);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void paintGame2(Graphics graphics) {
        if (Game.state == 3 && !finished) {
            finished = true;
        }

        if (!ready) {
            return;
        }

        clearRect(graphics, viewportX, viewportY, boardSize, boardSize);
        backBuffer.setClip(viewportX, viewportY, boardSize, boardSize);
        backBuffer.setColor(0);
        // clear the columns and rows marked as changed
        for (int i = 0; i < 6; i++) {
            if ((1 << i & colOne) != 0) {
                backBuffer.fillRect(viewportX + i * 19, viewportY,
                                     19, boardSize);
            }
            if ((1 << i & colTwo) != 0) {
                backBuffer.fillRect(viewportX, viewportY + i * 19,
                                     boardSize, 19);
            }
        }

        if (Game.state == 8) {
            drawHighlight(backBuffer);
            paintBoard(backBuffer, Game.tick + 1, viewportX, viewportY);
            drawImageIfPresent(graphics, bufferImage, viewportX, viewportY, 20);
        } else {
            if (Game.state == 0) {
                return;
            }
            drawHighlight(backBuffer);
            drawCells(backBuffer, viewportX, viewportY);
            drawImageIfPresent(graphics, bufferImage, viewportX, viewportY, 20);

            colOne = 0;
            colTwo = 0;
            updateHighlightMasks();

            if (drawnMask > 0 && count < 2 && Game.state != 5) {
                drawTrails(graphics);
            }
            paintCovers(graphics);
        }

        if (Game.state != 8) {
            // tiles of the 6x6 board; a sliding row or column wraps around the edge
            for (int i = 0; i < 36; i++) {
                long bit = 1L << i;
                if ((bit & bitBoards[countA]) == 0L) {
                    continue;
                }

                int col    = i % 6;
                int row    = i / 6;
                int cellPx = viewportX + col * 19;
                int cellPy = viewportY + row * 19;
                int dx     = 0;
                int dy     = 0;

                if (slideCol != col && slideColAlt != col) {
                    if (currentRow == row || boxWidth == row) {
                        dx = slideX;
                        if (col == 5 && slideX < 0) {
                            drawSparkles(graphics, i - 5, cellPx + dx + 19, cellPy + 0);
                        } else if (col == 0 && slideX > 0) {
                            drawSparkles(graphics, i + 6 - 1, cellPx - 19 + dx, cellPy + 0);
                        }
                    }
                } else {
                    dy = slideY;
                    if (row == 5 && slideY < 0) {
                        drawSparkles(graphics, i - 30, cellPx + 0, cellPy + dy + 19);
                    } else if (row == 0 && slideY > 0) {
                        drawSparkles(graphics, i + 30, cellPx + 0, cellPy - 19 + dy);
                    }
                }

                drawSparkles(graphics, i, cellPx + dx, cellPy + dy);
            }
        }

        checkTargets(graphics);

        if (Game.state == 3 || Game.state == 10) {
            paintStatus(graphics);
        }
        if (Game.state == 11) {
            paintHint(graphics);
        } else if (Game.state == 12 && count == 1) {
            paintFrame(graphics, true);
        }

        drawOverlay(graphics);
        if (busy) {
            paintScore(graphics);
        }
        paintHud(graphics);

        finished = false;

        if (Game.mode == 4) {
            paintDots(graphics);
        }

        if (Game.state != 3 && Game.state != 0 && elapsedTicks != 0L) {
            paintHighlights(graphics);
        }
    }
}
