import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends FullCanvas
{
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int boardOffsetIndex;
    static int canvasWidth = -1;
    static int canvasHeight = -1;
    static boolean barVisible = false;
    static int speed = 1;
    static int displayOption = 0;
    static boolean cancelled = false;
    static boolean gameOver = false;
    static String statusText = "/i";
    static Object[] gameSlots = new Object[40];
    static short[] pixelBuffer;
    static short[] charIndexMap = new short[256];
    static int frame = 0;
    static long lastInputTime;
    static String[] labels = new String[134];
    static int backgroundColor = 16777215;
    static String pendingText;
    static int cursorX;
    static int moveCount;
    static int count;
    static final int[] channelOffsets = {0, 32, 64};
    static Font[] fonts;
    static int[] glyphImageIds;
    static int[] gameActions;
    static int fontCount;
    static final char backChar = (char)(gridSize - 1);
    static final int countB = countA + 1;
    static final int countC = countB + 1;
    static final int cellCount = countC + 1;
    static final int countD = cellCount + 1;
    static final int boardSize = codeA + 1;
    static final int boardLimit = codeH + 1;
    static final int boardRange = colSpan + 1;
    static final long[] bitBoards = new long[arraySize];
    static final long[] cellStates = new long[arraySize];
    static final int[] cellOrder = new int[36];
    static final long[] bitMasks = new long[13];
    static final int[] bitCounts = new int[13];
    static final int[] colCounts = new int[36];
    static int cursorIndex = -1;
    static int difficulty = 2;
    static boolean cheatsEnabled = false;
    static int cursorRow2;
    static int colA;
    static int hintRowPrev = -1;
    static int colB = -1;
    static int offsetX;
    static boolean flagP;
    static int dropCounter = 0;
    static int displayScore = 0;
    static int moveRow;
    static int moveCol;
    static int pivotRow;
    static int pivotCol;
    static int cursorRow = -1;
    static int cursorCol = 3;
    static int idleTicks = 0;
    static int highlightColumns = -1;
    static int colMask = -1;
    static int drawFlags;
    static boolean dirty = false;
    static int frameCounterA;
    static int frameCounterB;

    private static final String cipherText = "TUVWXYZ[\\]^_`abcde";

    static final boolean[] claimedSlots = new boolean[cipherText.length()];
    static final int[] keyOrder = new int[cipherText.length()];
    static int inputMode = 0;
    static final String[] menuLabels = new String[32];
    static int menuLength;
    static int menuEnd;
    static int blinkTimer;
    static boolean hintShown = false;
    static int currentState = 1;
    static int dialogState = 0;
    static int dialogTarget = -1;
    static int dialogCount = 0;
    static int dialogIndex = 0;
    static final int[] dialogSlots = new int[16];
    static int dialogFlags = 0;
    static int dialogTimer;
    static boolean busy;
    static boolean dialogLocked = false;
    static boolean dialogActive = true;
    static int boardX2;
    static int boardY2;
    static int bottomY;
    static int boardSize2;
    static boolean confirming;
    static boolean finished;

    static void updateRotation()
    {
        if (Game.moveSpeed != 6 || idleTicks >= 6)
            return;
        if (offsetX % 6 != 0)
            return;
        for (int idx = 6 * idleTicks; idx < 6 * (idleTicks + 1); ++idx)
        {
            int a = idx / 6;
            int b = idx % 6;
            long mask = 1L << (a + offsetX % 6) * 6 + b;
            int lock = findLayer(mask, cellStates);
            if ((b % 2) == 1)
            {
                if (--a < 0)
                    a = 5;
            }
            else
            {
                if (++a > 5)
                    a = 0;
            }
            int nidx = a * 6 + b;
            mask = 1L << nidx;
            setLayerExclusive(bitBoards, lock, mask);
            colCounts[nidx] = lock;
        }
        ++idleTicks;
    }

    static void updateHighlightMasks()
    {
        if (cheatsEnabled)
        {
            colMask = highlightColumns = -1;
            return;
        }
        if (cursorRow >= 0)
            highlightColumns |= 1 << cursorRow;
        if (cursorCol >= 0)
            colMask |= 1 << cursorCol;
        if (flagP)
        {
            if (cursorRow2 >= 0)
                highlightColumns |= 1 << hintRowPrev | 1 << cursorRow2;
            if (colA >= 0)
                colMask |= 1 << colB | 1 << colA;
        }
        if (cursorIndex >= 0)
        {
            int rowmask = 3 << cursorIndex / 6;
            int colmask = 3 << cursorIndex % 6;
            if ((rowmask & highlightColumns) != 0)
                highlightColumns |= rowmask;
            if ((colmask & colMask) != 0)
                colMask |= colmask;
        }
    }

    static void setCursor(int i, int j)
    {
        colMask = highlightColumns = -1;
        cursorRow = i;
        cursorCol = j;
        if (rowEdgeDirection(cursorCol, bitBoards) != 0)
            cursorCol = cursorIndex % 6;
        if (columnEdgeDirection(cursorRow, bitBoards) != 0)
            cursorRow = cursorIndex / 6;
    }

    static void resetTables2()
    {
        for (int q = 0; q < 16; ++q)
            dialogSlots[q] = -1;
        for (int p = 0; p < cipherText.length(); ++p)
        {
            keyOrder[p] = p;
            claimedSlots[p] = false;
        }
        resetSoftKeys();
    }

    static boolean canAct()
    {
        boolean allowed = true;
        ++blinkTimer;
        if ((drawFlags & 1) != 0)
            allowed = false;
        else
            switch (currentState)
            {
                case 4:
                case 9:
                    allowed = false;
                    break;
                case 8:
                case 10:
                    allowed = false;
                    break;
                default:
                    break;
            }
        return allowed;
    }

    static boolean handleKeyInput()
    {
        int key;
        if ((key = Game.keyState) != 0)
            dialogActive = true;
        if ((Game.keyState & 1 << 23) != 0 && isSoftKey(1, 1))
        {
            if (currentState == 8 || currentState == 10
                    || currentState == 11 || currentState == 12)
            {
                enterScreen(4);
                setLevel(67);
                confirming = false;
                enterState(0);
                return false;
            }
            if ((drawFlags & 1) == 0 || frameCounterB != 2)
            {
                if (currentState == 4 || currentState == 9)
                {
                    enterScreen(0);
                    setLevel(67);
                    confirming = false;
                    enterState(0);
                } else
                {
                    enterScreen(0);
                    setLevel(67);
                    confirming = false;
                    enterState(0);
                }
            } else
            {
                enterScreen(1);
                setLevel(67);
                confirming = false;
                enterState(0);
            }
            return false;
        }
        if ((frameCounterA & 1) != 0)
        {
            if ((key & 1 << 16) != 0)
            {
                if (dialogTarget < 0)
                    dialogTarget = menuEnd;
                else
                    dialogTarget = -1;
                handleInput();
                return false;
            }
            if ((key & 1 << 15) != 0)
            {
                menuEnd = (menuEnd + 1) % menuLength;
                if (frameCounterB == 1)
                    dialogTimer = layoutText(menuLabels[menuEnd + menuLength], 0, menuLabels[menuEnd + menuLength]
                            .length(), 90, canvasHeight / 4 * 3, 6, true);
                return false;
            }
            if ((key & 1 << 14) != 0)
            {
                menuEnd = (menuEnd + menuLength - 1) % menuLength;
                if (frameCounterB == 1)
                    dialogTimer = layoutText(menuLabels[menuEnd + menuLength], 0, menuLabels[menuEnd + menuLength]
                            .length(), 90, canvasHeight / 4 * 3, 6, true);
                return false;
            }
            // Left or right changes the selected option.
            if ((key & 0x3000) != 0)
            {
                boolean five = "\0\u0001\u0002\u0003\u0004".length() <= 1;
                int u = menuEnd;
                if (five && menuEnd >= 1)
                    ++u;
                if (frameCounterB == 3)
                {
                    if (u == 0)
                    {
                        setSoundEnabled(!isSoundEnabled());
                        if (!(dirty = isSoundEnabled()))
                            sendSoundCommand(7, 1);
                        else
                            soundAction(7, 0, 1);
                    } else if (!five && u == 1)
                    {
                        if ((key & 1 << 12) != 0)
                            Game.level = (5 + (Game.level - 1)) % 5;
                        else
                            Game.level = (Game.level + 1) % 5;
                        Game.applySettings();
                        enterScreen(3);
                        menuEnd = 1;
                    } else if (u == 2)
                    {
                        Game.inputMode = Game.inputMode == 1 ? 0 : 1;
                    } else if (u == 3)
                    {
                        Game.autoRepeat = !Game.autoRepeat;
                    }
                }
                return false;
            }
            if ((key & 1 << 22) != 0)
                return true;
            return false;
        }
        if (currentState == 5)
        {
            if ((key & 1 << 23) != 0)
            {
                setSoundEnabled(false);
                resetSoftKeys();
                enterScreen(0);
                enterState(0);
                return false;
            }
            if ((key & 1 << 22) != 0)
            {
                setSoundEnabled(true);
                resetSoftKeys();
                enterScreen(0);
                enterState(0);
                return false;
            }
        } else if (currentState == 4)
        {
            if ((key & 1 << 16) != 0)
            {
                return false;
            }
            if ((key & 1 << 13) != 0)
            {
                ++inputMode;
                if (inputMode == cipherText.length())
                    inputMode = 0;
                dialogFlags = measureGlyphLabel("fghijklmnopqrstuvw".charAt(keyOrder[inputMode]), screenWidth
                                - 2, screenHeight - 14 - getFontHeight(4) - 58, 4, false);
                return false;
            }
            if ((key & 1 << 12) != 0)
            {
                --inputMode;
                if (inputMode == -1)
                    inputMode = cipherText.length() - 1;
                dialogFlags = measureGlyphLabel("fghijklmnopqrstuvw".charAt(keyOrder[inputMode]), screenWidth
                                - 2, screenHeight - 14 - getFontHeight(4) - 58, 4, false);
                return false;
            }
        } else if (currentState == 8)
        {
            if ((key & 1 << 14) != 0)
            {
                int n = (screenHeight - 6 - getBarHeight()) / getFontHeight(4);
                --n;
                scrollBy(-n);
                return false;
            }
            if ((key & 1 << 15) != 0)
            {
                int n = (screenHeight - 6 - getBarHeight()) / getFontHeight(4);
                --n;
                scrollBy(n);
                return false;
            }
        } else if (currentState == 13)
        {
            // High-score name entry: up/down cycle the character, left/right/fire move between the three letters.
            if ((key & 1 << 15) != 0)
            {
                dialogIndex = (dialogIndex - 1 + 59) % 59;
            } else if ((key & 1 << 14) != 0)
            {
                dialogIndex = (dialogIndex + 1) % 59;
            } else if ((key & 1 << 12) != 0)
            {
                dialogCount = (dialogCount - 1 + 3) % 3;
                dialogIndex = Game.highNames[dialogCount] - 32;
            } else if ((key & 1 << 13) != 0)
            {
                dialogCount = (dialogCount + 1) % 3;
                dialogIndex = Game.highNames[dialogCount] - 32;
            } else if ((key & 1 << 16) != 0)
            {
                dialogCount = (dialogCount + 1) % 3;
                dialogIndex = Game.highNames[dialogCount] - 32;
            } else if ((key & 1 << 22) != 0)
            {
                resetSoftKeys();
                Game.sortHighScores();
                Game.saveGame();
                clearFlags(1);
                enterState(9);
                assignSoftKey(1);
                return false;
            }
            Game.highNames[dialogCount] = (char)(32 + dialogIndex);
        }
        return true;
    }

    private static boolean isTurnTick(int mask, int period)
    {
        if (Game.repeatCount % period == period - 1 && (Game.keyPressed & mask) != 0)
            return true;
        return false;
    }

    static void enterState(int state)
    {
        blinkTimer = 0;
        currentState = state;
        Game.suspended = true;
        if (currentState == 5)
        {
            measureLabel(27, screenWidth - 4, boardOffsetIndex, 4, false);
            resetSoftKeys();
            assignSoftKey(8);
            assignSoftKey(9);
            return;
        } else if (currentState == 8)
        {
            measureLabel(133, screenWidth - 4, screenHeight - 6 - getFontHeight(4) - getBarHeight(), 6, true);
            backgroundColor = 15921664;
            return;
        } else if (currentState == 10)
        {
            measureLabel(80, screenWidth - 4, screenHeight - getBarHeight(), 6, false);
            return;
        } else if (currentState == 13)
        {
            setLevel(193);
            dialogIndex = 33;
            for (int p = 0; p < 3; ++p)
                Game.highNames[p] = 'A';
            resetSoftKeys();
            assignSoftKey(11);
            return;
        } else if (currentState == 4)
        {
            setLevel(97);
            sortKeys();
            dialogFlags = measureGlyphLabel("fghijklmnopqrstuvw".charAt(keyOrder[inputMode]), screenWidth
                            - 2, screenHeight - 14 - getFontHeight(4) - 58, 4, false);
            return;
        }
        if (currentState == 9)
        {
            setLevel(193);
            assignSoftKey(1);
            return;
        }
        Game.suspended = false;
    }

    private static boolean isMenuState()
    {
        boolean menu = false | (drawFlags & 1) != 0;
        if (currentState == 11 || currentState == 4
                || currentState == 9 || currentState == 8
                || currentState == 10)
            menu = true;
        return menu;
    }

    private static void paintMoveHints(Graphics graphics)
    {
        graphics.setClip(boardX2, boardY2, boardSize2, boardSize2);
        if (Game.state == 3 || Game.state == 10)
            return;
        long bit = cellBit(moveCol, moveRow);
        boolean boardBorder = hasBits(bit, boardRange, bitBoards);
        int width = boardBorder ? getImageWidth(23) << 1
                : getImageWidth(38);
        int height = width >> 1;
        // Cells are 19 pixels apart on the board.
        int x = boardBorder ? cursorIndex % 6 * 19 + 8 + 11 : moveCol * 19 + 9;
        int y = boardBorder ? cursorIndex / 6 * 19 + 8 + 11 : moveRow * 19 + 9;
        int x2 = boardBorder ? pivotCol * 19 + 8 + 11 : pivotCol * 19 + 9;
        int y2 = boardBorder ? pivotRow * 19 + 8 + 11 : pivotRow * 19 + 9;
        x += boardX2;
        y += boardY2;
        x2 += boardX2 + 1;
        y2 += boardY2 + 1;
        if (boardBorder)
        {
            drawSprite(graphics, 23, x, y, 40);
            drawSprite(graphics, 24, x, y, 36);
            drawSprite(graphics, 22, x, y, 24);
            drawSprite(graphics, 25, x, y, 20);
        } else
            drawSprite(graphics, 38, x, y, 3);
        if (moveRow > pivotRow || moveRow < pivotRow)
        {
            drawSprite(graphics, 1, x2, y - height + 1, 33);
            drawSprite(graphics, 2, x2, y + height + 1, 17);
        } else if (moveCol > pivotCol || moveCol < pivotCol)
        {
            drawSprite(graphics, 14, x + height + 1, y2, 6);
            drawSprite(graphics, 13, x - height + 1 + 1 - 1, y2, 10);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintScreen(Graphics graphics)
    {
        if ((drawFlags & 1) != 0)
        {
            if (dialogActive)
            {
                drawMenu(graphics);
                dialogActive = false;
            }
            return;
        }
        if (currentState == 5)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawLines(graphics, 2, boardOffsetIndex, 2);
            return;
        } else if (currentState == 9 || currentState == 13)
        {
            drawScoreScreen(graphics);
            return;
        }
        if (currentState == 4)
        {
            if (dialogActive)
            {
                paintGame(graphics);
                dialogActive = false;
            }
            return;
        } else if (currentState == 3)
        {
            if (Game.state != 12 && Game.state != 11)
                paintMoveHints(graphics);
        } else if (currentState == 8)
        {
            if (dialogActive)
            {
                drawLoadingScreen(graphics);
                dialogActive = false;
            }
        } else if (currentState == 10)
            drawAboutScreen(graphics);
    }

    private static void paintCursor(Graphics graphics, int x, int y)
    {
        drawSprite(graphics, 36, x, y, 3);
    }

    private static void sortKeys()
    {
        int u = 0;
        for (int p = 0; p < cipherText.length(); ++p)
            if (claimedSlots[p])
                keyOrder[u++] = p;
        for (int q = 0; q < cipherText.length(); ++q)
        {
            if (claimedSlots[q])
                continue;
            keyOrder[u++] = q;
        }
    }

    private static void paintGame(Graphics graphics)
    {
        int u = keyOrder[inputMode];
        int width = getImageWidth(36);
        int height = getImageHeight(36);
        drawGradientBar(graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
        if (claimedSlots[u])
        {
            paintCursor(graphics, centerX, 45);
            for (int q = 0; q < 16; q += 4)
                if (dialogSlots[q + 2] < 0)
                {
                    dialogSlots[q + 2] = 10 * (nextRandom(2) + 1);
                    int c = nextRandom(width) - (width >> 1);
                    dialogSlots[q + 0] = c;
                    int d = nextRandom(height);
                    dialogSlots[q + 1] = d;
                    dialogSlots[q + 3] = 0;
                } else
                {
                    dialogSlots[q + 3] = dialogSlots[q + 2] / 3;
                    --dialogSlots[q + 2];
                }
        } else
            drawSprite(graphics, 17, centerX, 30, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int k = 30 + getImageHeight(17) / 2 - 7;
        drawDiagonalBars(graphics, centerX + screenWidth / 4, k, 2, 16, 267386880);
        drawDiagonalBars(graphics, centerX - screenWidth / 4, k, 1, 16, 16711680);
        int y = screenHeight / 16;
        drawGlyph(graphics, cipherText.charAt(u), centerX, y, 4, 2);
        y += 60;
        drawLines(graphics, centerX - (dialogFlags >> 1), y, 2);
        int count = Game.countDiscovered();
        int w0 = measureString(labels[81], 6);
        int w2 = 0;
        if (count > 9)
            w2 = charWidth2((char)(48 + count / 10), 6)
                    + charWidth2((char)(48 + count % 10), 6);
        else
            w2 = charWidth2((char)(48 + count), 6);
        int x0 = centerX - (w0 + w2 >> 1);
        int x1 = x0 + w0 + charWidth2(' ', 6);
        k = y + screenHeight / 5;
        drawStringId(graphics, 81, x0, k, 6, 1);
        drawInt(graphics, count, x1, k, 6);
        int p = "TUVWXYZ[\\]^_`abcde".length() - count;
        w0 = measureString(labels[82], 6);
        w2 = 0;
        if (p > 9)
            w2 = charWidth2((char)(48 + p / 10), 6)
                    + charWidth2((char)(48 + p % 10), 6);
        else
            w2 = charWidth2((char)(48 + p), 6);
        x0 = centerX - (w0 + w2 >> 1);
        x1 = x0 + w0 + charWidth2(' ', 6);
        k += getFontHeight(6);
        drawStringId(graphics, 82, x0, k, 6, 1);
        drawInt(graphics, p, x1, k, 6);
    }

    private static void paintHint(Graphics graphics)
    {
        if (Game.lastAchievement < 0)
            return;
        paintFrame(graphics, false);
        drawStringId(graphics, 21, centerX, 26, 6, 2);
        paintCursor(graphics, centerX, 72);
        drawStringId(graphics, 22, centerX, 27 + getFontHeight(6), 6, 2);
        drawGlyph(graphics, cipherText.charAt(Game.lastAchievement), centerX, 90, 6, 2);
    }

    private static void paintFrame(Graphics graphics, boolean visible)
    {
        if (dialogActive)
        {
            if (Game.state != 3 && Game.state != 10)
                dialogActive = false;
            graphics.setClip(9, 21, 110, 106);
            drawGradientBar(graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
            graphics.setColor(16711680);
            graphics.drawRoundRect(10, 22, 107, 103, 4, 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (visible)
            {
                drawStringId(graphics, 125, centerX, 26, 6, 2);
                drawLines(graphics, 11, 36, 2);
            }
        }
    }

    private static void paintStatus(Graphics graphics)
    {
        int h = getFontHeight(4) >> 1;
        boolean f = false;
        int statusY = boardY2 + bottomY - h;
        if (Game.subState == 0)
            return;
        if (Game.subState == 1)
        {
            graphics.setColor(254);
            busy = true;
            if (dialogState > 5)
                f = true;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.inBonus && !dialogLocked)
                paintPanel(graphics, 11, statusY);
            if (!Game.inBonus && dialogState >= 5 && !dialogLocked)
            {
                Game.subState = 3;
                dialogState = 0;
            } else if ((Game.inBonus || dialogLocked) && f)
            {
                if (!dialogLocked)
                {
                    Game.subState = 4;
                } else
                {
                    Game.subState = 5;
                    solve(bitBoards, -1L, false);
                }
                dialogState = 0;
            }
        } else if (Game.subState == 3)
        {
            busy = true;
            if (dropCounter == -1)
            {
                dialogState = 0;
                Game.subState = 4;
            }
        } else if (Game.subState == 4)
        {
            busy = true;
            if (dialogState == 5)
            {
                dialogState = 0;
                Game.subState = 5;
            }
        } else if (Game.subState == 8)
        {
            paintPanel(graphics, 13, statusY);
        } else if (Game.subState == 7)
        {
            if (difficulty > 0)
            {
                getFontHeight(4);
                paintPanel(graphics, -1, 0);
                int rowY = boardOffsetIndex - getFontHeight(3) - 20;
                drawStringId(graphics, 14, centerX, rowY, 3, 2);
                int x = centerX - (charWidth2(' ', 3) >> 1);
                drawStringId(graphics, 15, centerX, rowY + 2 * getFontHeight(3), 3, 2);
                x += (measureString(labels[15], 4) >> 1) + charWidth2(' ', 4);
                drawInt(graphics, difficulty - 1, x, rowY + 2 * getFontHeight(3), 3);
            } else
            {
                finished = true;
                paintPanel(graphics, 16, statusY);
                if (!hintShown)
                {
                    hintShown = true;
                    sendSoundCommand(6, 0);
                }
            }
        } else if (Game.subState == 5)
        {
            busy = true;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (dialogState == 4)
            {
                dialogState = 0;
                Game.setState(4);
                enterState(1);
            }
        } else if (Game.subState == 10)
        {
            paintPanel(graphics, 12, statusY);
        }
        ++dialogState;
    }

    private static void paintScore(Graphics graphics)
    {
        if (dialogLocked)
            return;
        busy = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(graphics, false);
        if (!Game.inBonus && Game.subState != 5)
        {
            if (Game.subState == 4)
            {
                if (dialogLocked)
                    return;
                int rowY = boardOffsetIndex - getFontHeight(3) - 20;
                drawStringId(graphics, 11, 64, rowY, 3, 2);
                drawInt(graphics, 1000 * Game.selectedLevel, centerX - (measureInt(displayScore, 3) >> 1), rowY + 2 * getFontHeight(3), 3);
                return;
            }
            if (dialogLocked)
                return;
            int rowY = boardOffsetIndex - getFontHeight(3) - 20;
            drawStringId(graphics, 11, 64, rowY, 3, 2);
            drawInt(graphics, displayScore, centerX - (measureInt(displayScore, 3) >> 1), rowY + 2 * getFontHeight(3), 3);
            return;
        }
        drawStringId(graphics, 18, 64, boardOffsetIndex - 20, 3, 2);
    }

    private static void paintPanel(Graphics graphics, int p, int statusY)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(graphics, false);
        if (p != -1)
            drawStringId(graphics, p, centerX, statusY, 3, 2);
    }
}
