import com.nokia.mid.ui.FullCanvas;

public final class PuzzleCanvas extends FullCanvas {

    static PuzzleCanvas instance;

    static int screenHeight;

    static int moveCount;

    static int centerX;

    static int canvasWidth = -1;
    static boolean barVisible = false;

    static int speed = 1;
    static int displayOption = 0;
    static String statusText = "";

    static int frame = 0;

    static boolean gameOver2;
    static int cursorX;

    static int boardOffsetIndex;

    static final int[] bitShifts2 = {0, 1, 2, 4};

    static int pageIndex;

    static final int gridSize = "".length();

    static final int lastIndex = "".length() - 1;

    static final char backChar = (char) (gridSize - 1);

    static final int countA = gridSize;

    static final int cellCount = countB + 1;

    static final int colCount2 = codeX + 1;

    /** Layer holding the 2x2 piece. */
    static final int boardRange = colSpan + 1;

    /** Layer holding the cells of all groups found by the last match. */
    static final int countT = boardRange + 1;

    static final int arraySize = gridSize + layerSpan;

    static final long[] bitBoards = new long[arraySize];

    static final int[] cellOrder = new int[36];

    static final long[] bitMasks = new long[13];

    static final int[] bitCounts = new int[13];

    static final boolean[] lineFlags = new boolean[13];

    static final int[] columnHeights = new int[10];

    static final int[] cachedRows = new int[30];

    static final int[] cachedCols = new int[30];

    static final int[] cachedSlots = new int[30];

    static final int[] columnBuffer = new int[30];

    static final boolean[] needsRefresh = new boolean[30];

    static final int[] cachedKinds = new int[30];

    static final int[] colSlots = new int[36];

    static final int[] colCounts = new int[36];

    static final int[] cellCounts = new int[36];

    static int scoreBase = 0;

    static int levelRate = 0;

    static int cursorIndex = -1;

    static boolean focusChanged = false;

    static int pendingAction = -1;

    static boolean actionPending = false;

    static int anchorRow = -1;

    static int anchorCount = -1;

    static int difficulty = 2;

    static boolean cheatsEnabled = false;

    static int groupCount;

    static int pendingSteps;

    static int comboLevel = 1;

    static int combo = 0;

    static int elapsedTime;

    static int dropCounter = 0;

    static int colCount;

    static int displayScore = 0;

    static int frameTick;

    static int cursorRow = -1;

    static int cursorCol = 3;

    static int lastCursorPos = -1;

    static int lastPosition = -1;

    static int drawnMask = 0;

    static long flashMask = 0L;

    static boolean hintShown = false;

    static int bonusLevel;

    static int cycleLength;

    /** Flood-fills same-coloured cells and records every group of at least three. */
    static void resolveGroups(long[] cells, boolean played) {
        cells[countT] = 0L;
        long checked = 0L;
        long group = 0L;
        long gem = -1L;
        int idx = 0;
        groupCount = 0;
        for (int i = 0; i < 36; i++) {
            long bitMask = 1L << i;

            if ((idx = findLayer(bitMask, cells)) >= 0 && idx < cells.length) {
                gem = cells[idx];
            }

            if ((checked & bitMask) != 0L) {
                continue;
            }
            pendingSteps = 0;

            if ((bitMask & cells[boardRange]) != 0L) {
                if (cursorIndex != i) {
                    continue;
                }
                markCursorBlock();
                group = 195L << cursorIndex;
            } else {
                pushStack(i);
                group = bitMask;
            }
            int found = 1;
            int idx2 = 0;

            while (pendingSteps > 0) {
                idx2 = popStack();
                int y = idx2 / 6;
                int x = idx2 % 6;
                int idx3 = idx2;

                if (x < 5) {
                    idx2 = idx3 + 1;
                    long nm = 1L << idx2;

                    if ((group & nm) == 0L) {
                        if ((gem & nm) != 0L) {
                            if ((nm & cells[boardRange]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                pushStack(idx2);
                                group |= nm;
                            }
                            found++;
                        }
                    }
                }

                if (y < 5) {
                    idx2 = idx3 + 6;
                    long nm = 1L << idx2;

                    if ((group & nm) == 0L) {
                        if ((gem & nm) != 0L) {
                            if ((nm & cells[boardRange]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                pushStack(idx2);
                                group |= nm;
                            }
                            found++;
                        }
                    }
                }

                if (x > 0) {
                    idx2 = idx3 - 1;
                    long nm = 1L << idx2;

                    if ((group & nm) == 0L) {
                        if ((gem & nm) != 0L) {
                            if ((nm & cells[boardRange]) != 0L) {
                                markCursorBlock();
                                group |= 195L << cursorIndex;
                            } else {
                                pushStack(idx2);
                                group |= nm;
                            }
                            found++;
                        }
                    }
                }

                if (y > 0) {
                    idx2 = idx3 - 6;
                    long nm = 1L << idx2;

                    if ((group & nm) == 0L && (gem & nm) != 0L) {
                        if ((nm & cells[boardRange]) != 0L) {
                            markCursorBlock();
                            group |= 195L << cursorIndex;
                        } else {
                            pushStack(idx2);
                            group |= nm;
                        }
                        found++;
                    }
                }
            }

            if (found >= 3) {
                bitCounts[groupCount] = idx;
                bitMasks[groupCount++] = group;
            }
            checked |= group;
        }

        if (groupCount == 0) {
            drawnMask = 0;
        }
        if (groupCount > 0 && played && comboLevel < 2) {
            buildOutlines();

            for (int i = 0; i < groupCount; i++) {
                cells[countT] |= bitMasks[i];
            }

            if (!focusChanged && comboLevel == 1) {
                focusChanged = true;
                Game.eventQueue[Game.eventCount] = 99;
                Game.eventCount++;
            }
        }
    }

    private static void markCursorBlock() {
        pushStack(cursorIndex);
        pushStack(cursorIndex + 1);
        pushStack(cursorIndex + 6);
        pushStack(cursorIndex + 6 + 1);
    }

    /** Places the 2x2 piece in the lowest free cells of a column pair and gives it a layer. */
    private static void layoutPiece(int col, int id) {
        int emptyLeft = 0;
        int emptyRight = 0;
        int col2;

        for (int i = col2 = col % 6; i < 36; i += 6) {
            if (cellCounts[i] < 0) {
                emptyLeft++;
            }
            if (cellCounts[i + 1] < 0) {
                emptyRight++;
            }
        }
        anchorRow = -1;
        anchorCount = 0;

        if (emptyRight < emptyLeft) {
            anchorCount = emptyLeft - emptyRight;
            anchorRow = col2 + 1;
        } else if (emptyRight > emptyLeft) {
            anchorCount = emptyRight - emptyLeft;
            anchorRow = col2;
        }

        int leftFound = 0;
        int rightFound = 0;
        cursorIndex = col;
        bitBoards[boardRange] = 0L;

        for (int i = col2 + 30; i >= 0; i -= 6) {
            if (cellCounts[i] < 0) {
                leftFound++;
                if (col2 == anchorRow) {
                    if (leftFound == 1) {
                        bitBoards[boardRange] |= 1L << i;
                    } else if (leftFound == 2) {
                        cursorIndex = i;
                        bitBoards[boardRange] |= 1L << i;
                    }
                } else if (leftFound == anchorCount + 1) {
                    bitBoards[boardRange] |= 1L << i;
                } else if (leftFound == anchorCount + 2) {
                    cursorIndex = i;
                    bitBoards[boardRange] |= 1L << i;
                }
            }

            if (cellCounts[i + 1] < 0) {
                rightFound++;
                if (col2 != anchorRow) {
                    if (rightFound < 3) {
                        bitBoards[boardRange] |= 1L << i + 1;
                    }
                } else if (rightFound > anchorCount && rightFound < anchorCount + 3) {
                    bitBoards[boardRange] |= 1L << i + 1;
                }
            }
        }

        if (id < 0 || id >= backChar) {
            id = nextRandom(backChar);
        }

        pendingAction = id;
        actionPending = true;

        for (int i = 0; i < arraySize; i++) {
            if (i != boardRange) {
                bitBoards[i] &= ~bitBoards[boardRange];
            }
        }
        bitBoards[id] |= bitBoards[boardRange];
    }

    static int findLayer(long bitMask, long[] bitArray) {
        for (int i = 0; i < gridSize; i++) {
            if ((bitArray[i] & bitMask) != 0L) {
                return i;
            }
        }
        return -1;
    }

    private static long cellBit(int col, int row) {
        return 1L << row * 6 + col;
    }

    private static void setBits(long bitMask, int idx, long[] bitArray) {
        bitArray[idx] |= bitMask;
    }

    private static boolean hasBits(long bitMask, int idx, long[] bitArray) {
        if ((bitArray[idx] & bitMask) != 0L) {
            return true;
        }
        return false;
    }

    private static void clearBits(long bitMask, int idx, long[] bitArray) {
        bitArray[idx] &= ~bitMask;
    }

    static void setLayerExclusive(long[] bitList, int layer, long mask) {
        for (int i = 0; i < arraySize; i++) {
            bitList[i] &= ~mask;
        }
        bitList[layer] |= mask;
    }

    /** Returns the six bits of one row in a layer. */
    private static long getCellField(int row, int layer, long[] bitArray) {
        return bitArray[layer] >> row * 6 & 63L;
    }

    private static void setCellField(int row, int layer, long value, long[] bitArray) {
        int shift = row * 6;
        bitArray[layer] &= ~(63L << shift);
        bitArray[layer] |= value << shift;
    }

    /**
     * Rotates one row of every layer by one cell. When the 2x2 piece lies in
     * the row, the neighbouring row it covers is rotated along with it.
     */
    static void shiftRow(int row, boolean forward, long[] bitArray, boolean played) {
        if (cursorIndex != -1 && columnEdgeDirection(row, bitArray) != 0) {
            int col = cursorIndex % 6;

            if (forward) {
                if (col >= 4) {
                    return;
                }
                cursorIndex++;
            } else {
                if (col <= 0) {
                    return;
                }
                cursorIndex--;
            }
        }

        for (int i = 0; i < arraySize; i++) {
            long value = getCellField(row, i, bitArray);
            value = rotateBits6(value, forward);
            setCellField(row, i, value, bitArray);

            if ((getCellField(row, boardRange, bitArray) & 63L) != 0L) {
                if (row != 0) {
                    if (row == 5) {
                        value = getCellField(row - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setCellField(row - 1, i, value, bitArray);
                        continue;
                    } else if ((getCellField(row - 1, boardRange, bitArray) & 63L) != 0L) {
                        value = getCellField(row - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setCellField(row - 1, i, value, bitArray);
                        continue;
                    }
                }
                value = getCellField(row + 1, i, bitArray);
                value = rotateBits6(value, forward);
                setCellField(row + 1, i, value, bitArray);
            }
        }

        if (forward) {
            int lastIdx = (row * 6) + 6 - 1;
            int savedValue = cellOrder[lastIdx];

            for (int i = lastIdx; i > row * 6; i--) {
                cellOrder[i] = cellOrder[i - 1];
            }
            cellOrder[row * 6] = savedValue;
        } else {
            int lastIdx = (row * 6) + 6 - 1;
            int savedValue = cellOrder[row * 6];

            for (int i = row * 6; i < lastIdx; i++) {
                cellOrder[i] = cellOrder[i + 1];
            }
            cellOrder[lastIdx] = savedValue;
        }
        resolveGroups(bitArray, played);
    }

    /** Returns the six bits of one column in a layer, top cell in bit 0. */
    private static long getColumnField(int col, int layer, long[] bitArray) {
        long value = 0L;

        for (int i = 0; i < 6; i++) {
            if ((bitArray[layer] & cellBit(col, i)) > 0L) {
                value += 1L << i;
            }
        }
        return value;
    }

    private static void setColumnField(int col, int layer, long value, long[] bitArray) {
        for (int i = 0; i < 6; i++) {
            clearBits(cellBit(col, i), layer, bitArray);
        }

        for (int i = 0; i < 6; i++) {
            if ((value & 1 << i) > 0L) {
                setBits(cellBit(col, i), layer, bitArray);
            }
        }
    }

    /**
     * Rotates one column of every layer by one cell. When the 2x2 piece lies
     * in the column, the neighbouring column it covers is rotated along with it.
     */
    static void shiftColumn(int col, boolean forward, long[] bitArray, boolean played) {
        if (cursorIndex != -1 && rowEdgeDirection(col, bitArray) != 0) {
            int row = cursorIndex / 6;

            if (forward) {
                if (row >= 4) {
                    return;
                }
                cursorIndex += 6;
            } else {
                if (row <= 0) {
                    return;
                }
                cursorIndex -= 6;
            }
        }

        for (int i = 0; i < arraySize; i++) {
            long value = getColumnField(col, i, bitArray);
            value = rotateBits6(value, forward);
            setColumnField(col, i, value, bitArray);

            if ((getColumnField(col, boardRange, bitArray) & 63L) != 0L) {
                if (col != 0) {
                    if (col == 5) {
                        value = getColumnField(col - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setColumnField(col - 1, i, value, bitArray);
                        continue;
                    } else if ((getColumnField(col - 1, boardRange, bitArray) & 63L) != 0L) {
                        value = getColumnField(col - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setColumnField(col - 1, i, value, bitArray);
                        continue;
                    }
                }
                value = getColumnField(col + 1, i, bitArray);
                value = rotateBits6(value, forward);
                setColumnField(col + 1, i, value, bitArray);
            }
        }

        if (forward) {
            int lastIdx = 6 * 5 + col;
            int firstIdx = col;
            int savedValue = cellOrder[lastIdx];
            int i;

            for (i = lastIdx; i > firstIdx; i -= 6) {
                cellOrder[i] = cellOrder[i - 6];
            }
            cellOrder[i] = savedValue;
        } else {
            int lastIdx = col;
            int firstIdx = 6 * 5 + col;
            int savedValue = cellOrder[lastIdx];
            int i;

            for (i = lastIdx; i < firstIdx; i += 6) {
                cellOrder[i] = cellOrder[i + 6];
            }
            cellOrder[i] = savedValue;
        }

        if (!cheatsEnabled) {
            resolveGroups(bitArray, played);
        }
    }

    /** Rotates a six-bit value by one position. */
    private static long rotateBits6(long value, boolean forward) {
        if (forward) {
            return value << 1 & 63L | value >> 5;
        }
        return value >> 1 | value << 5 & 63L;
    }

    static int rowEdgeDirection(int row, long[] bitArray) {
        if (row >= 0 && row < 6 && (getColumnField(row, boardRange, bitArray) & 63L) != 0L) {
            if (row == 0) {
                return 1;
            } else if (row == 5) {
                return -1;
            } else if ((getColumnField(row - 1, boardRange, bitArray) & 63L) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static int columnEdgeDirection(int col, long[] bitArray) {
        if (col >= 0 && col < 6 && (getCellField(col, boardRange, bitArray) & 63L) != 0L) {
            if (col == 0) {
                return 1;
            } else if (col == 5) {
                return -1;
            } else if ((getCellField(col - 1, boardRange, bitArray) & 63L) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static void startNewGame() {
        Game.resetRound();
        cursorIndex = -1;
        clearLayers();
        solve(bitBoards, -1L, false);
        Game.selectedLevel++;
        dropCounter = 0;
        displayScore = 0;
        colCount = ""
                .charAt(Math.min(Game.selectedLevel - 1,
                ""
                .length()) * 3 + 2);
        setFlags(4);

        for (int i = 0; i < 36; i++) {
            if (cycleLength > 0) {
                cellOrder[i] = nextRandom(cycleLength);
            }
            colSlots[i] = -2;
        }

        for (int i = 0; i < lineFlags.length; i++) {
            lineFlags[i] = false;
        }

        for (int i = 0; i < columnHeights.length; i++) {
            columnHeights[i] = -1;
        }

        for (int i = 0; i < 30; i++) {
            columnBuffer[i] = -1;
            cachedSlots[i] = -1;
            cachedCols[i] = -1;
            cachedRows[i] = -1;
            cachedKinds[i] = -1;
            needsRefresh[i] = false;
        }

        int effectiveLevel = Game.mode == 3 ? Game.selectedLevel + 5 :
                Game.selectedLevel;

        if (effectiveLevel <= 20) {
            levelRate = ""
                    .charAt((effectiveLevel - 1) * 3 + 1);
            scoreBase = ""
                    .charAt((effectiveLevel - 1) * 3 + 0);
        } else {
            levelRate = 10;
            scoreBase = 55;
        }

        Game.snapshotBoard();
        cursorCol = 3;
        cursorRow = -1;
        updateHighlightMasks();
        lastPosition = -1;
        lastCursorPos = -1;
    }

    private static void restartGame(int gameMode) {
        Game.unlocked = 0;
        hintShown = false;
        Game.deaths = 0;
        combo = 0;
        Game.selectedLevel = 0;
        difficulty = 2;

        if (Game.inBonus) {
            Game.subState = 0;
        }
        Game.setState(4);
        startNewGame();

        if (gameMode == 3) {
            Game.selectedLevel = 5;
        }

        if (gameMode == 4) {
            bonusLevel = 0;
        }
        groupCount = 0;
    }

    static void tickAnimations() {
        if (elapsedTime < 0) {
            elapsedTime += Math.min(-elapsedTime, Math.max(-elapsedTime / 5, 10));
        } else if (elapsedTime > 0) {
            elapsedTime -= Math.min(elapsedTime, Math.max(elapsedTime / 5, 10));
        }

        for (int i = 0; i < 36; i++) {
            if (frameTick == 0) {
                cellOrder[i]++;
                flashMask |= 1L << i;
            }

            if (cellOrder[i] >= cycleLength) {
                cellOrder[i] = 0;
            }

            if (colSlots[i] != -2) {
                colSlots[i]++;

                if (colSlots[i] == 1) {
                    colSlots[i] = -2;
                    colCounts[i] = -1;
                }
            }
        }
        frameTick = (frameTick + 1) % 4;
    }

    private static void clearLayers() {
        for (int i = 0; i < arraySize; i++) {
            bitBoards[i] = 0L;
        }
        groupCount = 0;
        cursorIndex = -1;
    }
}
