import com.nokia.mid.ui.FullCanvas;

public final class PuzzleCanvas extends FullCanvas {

    static PuzzleCanvas instance;
    static int screenHeight;
    static int centerX;
    static int boardOffsetIndex;
    static int canvasWidth = -1;
    static int canvasHeight = -1;
    static int speed = 1;
    static String statusText = "";
    static Object[] gameSlots = new Object[40];
    static byte[] imageFlags = new byte[40];
    static short[] charIndexMap = new short[256];
    static int frame = 0;
    static boolean gameOver2;
    static String[] labels = new String[134];
    static int moveCount;
    static int count;
    private static int[] lookupTable = new int[196];
    static final int[] bitShifts2 = {0, 1, 2, 4};
    static int[] fontColors;
    static int pageIndex;
    static final int gridSize = "".length();
    static final char backChar = (char)(gridSize - 1);
    static final int countA = gridSize;
    static final int countB = countA + 1;
    static final int cellCount = countB + 1;
    static final int colCount2 = codeX + 1;
    static final int codeZ = colCount2 + 1;
    static final int codeA = codeZ + 1;
    static final int boardLimit = codeH + 1;
    static final int boardRange = colSpan + 1;
    static final int arraySize = gridSize + totalCount;
    static final int[] sideCounts = new int[4];
    static final int bitMask = (1 << gridSize) - 1;
    static final long[] bitBoards = new long[arraySize];
    static final long[] scratchBoard = new long[arraySize];
    static final long[] scratchCopy = new long[arraySize];
    static final long[] cellStates = new long[arraySize];
    static final int[] cellOrder = new int[36];
    static final long[] bitMasks = new long[13];
    static final int[] bitCounts = new int[13];
    static final boolean[] lineFlags = new boolean[13];
    static final int[] columnBuffer = new int[30];
    static final int[] cachedRows = new int[30];
    static final int[] cachedCols = new int[30];
    static final int[] cachedSlots = new int[30];
    static final boolean[] needsRefresh = new boolean[30];
    static final int[] cachedKinds = new int[30];
    static final int[] mapD = new int[36];
    static final int[] cellCounts = new int[36];
    static int scoreBase = 0;
    static int lastMenu = 0;
    static boolean autoPlay = true;
    static int cursorIndex = -1;
    static boolean actionPending = false;
    static int anchorRow = -1;
    static int anchorCount = -1;
    static boolean bonusSeven = false;
    static boolean bonusEight = false;
    static long seedValue = 0;
    static boolean debugMode = false;
    static boolean muted = false;
    static boolean cheatsEnabled = false;
    static long bitFlag = 0L;
    static int groupCount;
    static int cursorRow2;
    static int colA;
    static int hintRowPrev = -1;
    static int colB = -1;
    static int slideX;
    static int slideY;
    static int cameraX = -1;
    static int comboLevel = 1;
    static int firstPick = -1;
    static int dragIndex = -1;
    static long elapsedTicks = 0;
    static int moveRow;
    static int moveCol;
    static int pivotRow;
    static int pivotCol;
    static boolean hintEnabled = true;
    static int cursorRow = -1;
    static int cursorCol = 3;
    static boolean skipNext = false;
    static int idleTicks = 0;
    static int colMask = -1;
    static boolean dialogLocked = false;
    static int boardX2;
    static int boardY2;
    static int bonusLevel;

    // Randomly assigns a layer to each cell set in mask, backtracking when a placement is rejected.
    static boolean solve(long[] cells, long mask, boolean rootMode) {
        if (dialogLocked) {
            for (int slot = 0; slot < columnBuffer.length; slot++) {
                cachedCols[slot] = cachedRows[slot] = columnBuffer[slot] = cachedKinds[slot] = cachedSlots[slot] = -1;
                needsRefresh[slot] = false;
            }
        }

        int restarts = 0;
        int savedCursor = cursorIndex;
        boolean savedAction = actionPending;
        long savedTop = cells[boardRange];

        for (int bit = 0; bit < 6; bit++) {
            int flag = 1 << bit;
            if (((bitFlag << bit) & mask) != 0) colMask |= flag;
        }

        updateHighlightMasks();

        outer:
        while (true) {
            int avail = bitMask;
            int step = 1;
            int idx = 0;
            int placed = 0;
            int target = (mask != -1) ? bitCount64(mask) : 36;

            while (true) {
                long bitAt = 1L << idx;
                boolean used = (mask & bitAt) != 0;
                boolean progressed = false;

                if (used) {
                    while (avail != 0) {
                        int cell;
                        if (!Game.presetLayout) {
                            int rank = nextRandom(bitCount(avail));
                            int found = -1;
                            for (cell = 0; cell < gridSize; cell++) {
                                if ((1 << cell & avail) == 0) continue;
                                found++;
                                if (found == rank) break;
                            }
                        } else {
                            cell = "".charAt(Game.presetIndex * 3 + placed);
                        }
                        avail &= ~(1 << cell);
                        setLayerExclusive(cells, cell, bitAt);
                        if (Game.presetLayout || (canPlace(cells, idx, cell, mask, rootMode)
                            && (placed != target - 1 || mask != -1 || findMove(cells)))) {
                            placed++;
                            mapD[idx++] = avail;
                            step = 1;
                            avail = bitMask;
                            progressed = true;
                            break;
                        }
                    }
                } else if (step != 0) {
                    mapD[idx++] = avail;
                    step = 1;
                    avail = bitMask;
                    progressed = true;
                }

                if (idx >= 36) {
                    groupCount = 0;

                    if (hintEnabled && mask != -1 && cursorIndex < 0 && (Game.stage > 1 || Game.mode == 4)) {
                        int keep = (1 << backChar) - 1;
                        for (int row = 0; row < 5; row++) {
                            int col = 0;
                            while (col < 5) {
                                long pairMask = 195L << row * 6 + col;
                                if ((mask & pairMask) != pairMask || cheatsEnabled) {
                                    col++;
                                    continue;
                                }

                                int pos = row * 6 + col;
                                if (0 < backChar) {
                                    int rnd;
                                    int rndBit;
                                    do {
                                        rnd = nextRandom(backChar);
                                        rndBit = 1 << rnd;
                                    } while ((keep & rndBit) == 0);

                                    keep = ~rndBit;
                                    layoutPiece(pos, rnd);
                                    Game.boardChanged = true;
                                }
                                break;
                            }

                            if (actionPending) break;
                        }
                    }

                    if (anchorRow >= 0) {
                        for (int k = 0; k < anchorCount; ++k) {
                            if (rootMode && bitCount64(cells[backChar]) < 3) {
                                sideCounts[k] = nextRandom(gridSize);
                            } else {
                                sideCounts[k] = nextRandom(gridSize - 1);
                            }
                        }
                    }

                    if (mask != -1 && (Game.mode == 4 || Game.stage <= 1)) {
                        System.arraycopy(cells, 0, scratchCopy, 0, scratchCopy.length);
                        for (int k = 35; k >= 0; k--) {
                            shiftCell(scratchCopy, k);
                        }

                        if (!actionPending && anchorRow >= 0) {
                            for (int k = 0; k < anchorCount; ++k) {
                                setLayerExclusive(scratchCopy, sideCounts[k], 1L << anchorRow + (anchorCount - k - 1) * 6);
                            }
                        }

                        int savedIdx = cursorIndex;
                        cursorIndex = lowestSetBitFrom(scratchCopy[boardRange], 0);

                        if (!findMove(scratchCopy)) {
                            if (restarts++ > 10) mask = -1;
                            cursorIndex = savedCursor;
                            actionPending = savedAction;
                            cells[boardRange] = savedTop;
                            continue outer;
                        }
                        cursorIndex = savedIdx;
                    }
                    return true;
                }

                if (!progressed) {
                    if (idx > 0) {
                        avail = mapD[--idx];
                        step = 0;
                        continue;
                    }
                    return false;
                }
            }
        }
    }

    // Rejects a layer for a cell when it would complete one of the neighbour patterns already in that layer.
    private static boolean canPlace(long[] cells, int pos, int cell, long mask, boolean rootMode) {
        int row = pos / 6;
        int col = pos % 6;
        long pat, pat2;

        if (!rootMode) {
            if (cell == backChar) return false;
        } else if (cell == backChar && bitCount64(cells[backChar]) > 3) {
            return false;
        }

        if ((mask & 0xFFFFFFFFFL) != 0xFFFFFFFFFL) return true;

        if (row != 0 && col != 0) {
            pat = 66L << pos - 6 - 1;
            if ((mask & pat) == pat && (cells[cell] & pat) == pat) return false;
            pat2 = 65L << pos - 6 - 1;
            if ((mask & pat2) == pat2 && (cells[cell] & pat2) == pat2) return false;
        }

        if (row != 0) {
            pat = 3L << pos - 6;
            if ((mask & pat) == pat && (cells[cell] & pat) == pat) return false;
            if (col != 0) {
                pat2 = 3L << pos - 6 - 1;
                if ((mask & pat2) == pat2 && (cells[cell] & pat2) == pat2) return false;
            }
        }

        if (col > 1) {
            pat = 3L << pos - 2;
            if ((mask & pat) == pat && (cells[cell] & pat) == pat) return false;
        }

        if (row > 1) {
            pat = 65L << pos - 12;
            if ((mask & pat) == pat && (cells[cell] & pat) == pat) return false;
        }

        return true;
    }

    static void shiftCell(long[] cells, int cell) {
        int limit = cellCounts[cell] >= 0 ? cellCounts[cell] : 0;
        int spare = 0;

        if (limit > 0) {
            for (int step = 0; step < limit; step++) {
                int pos = cell + 6 * step;
                long bitA = 1L << pos;
                long bitB = 1L << pos + 6;
                int fromLayer = findLayer(bitA, cells);
                int toLayer = findLayer(bitB, cells);

                if (fromLayer < 0 || fromLayer >= gridSize || toLayer < 0 || toLayer >= gridSize)
                    continue;

                cells[fromLayer] &= ~bitA;
                if (toLayer >= 0) {
                    cells[toLayer] &= ~bitB;
                    cells[toLayer] |= bitA;
                }

                cells[fromLayer] |= bitB;

                if (pos < 30) {
                    int tmp = cellOrder[pos];
                    cellOrder[pos] = cellOrder[pos + 6];
                    cellOrder[pos + 6] = tmp;
                }

                for (int row = gridSize; row < arraySize; row++) {
                    long swapped = 0;
                    if ((cells[row] & bitA) != 0) swapped |= bitB;
                    if ((cells[row] & bitB) != 0) swapped |= bitA;
                    cells[row] = cells[row] & ~(bitA | bitB) | swapped;
                }
            }
        }
    }

    // Looks for a row shift, then a column shift, that yields a match and stores it in moveRow/moveCol/pivotRow/pivotCol.
    static boolean findMove(long[] cells) {
        int hit = 0;

        for (int col = 0; col < 6; col++) {
            System.arraycopy(cells, 0, scratchBoard, 0, scratchBoard.length);

            int steps = tryRotateDepth(col, scratchBoard, cells);
            if ((hit = (steps >= 0 ? 1 : 0)) != 0) {
                pivotRow = col;
                moveRow = col;

                if ((steps & 0x100) != 0) {
                    int start = lowestSetBitFrom(cells[bitCounts[0]], col * 6);
                    steps -= 0x100;
                    int end = start + steps;
                    moveCol = start % 6;
                    pivotCol = end % 6;
                } else {
                    int start = lowestSetBitFrom(bitMasks[0], col * 6);
                    moveCol = start % 6 + steps;
                    pivotCol = start % 6;
                }

                if (moveCol >= 6) moveCol = (6 + moveCol) % 6;
                groupCount = 0;
                return true;
            }
        }

        if (hit == 0) {
            for (int col = 0; col < 6; col++) {
                System.arraycopy(cells, 0, scratchBoard, 0, scratchBoard.length);

                int shift = tryPlaceDepth(col, scratchBoard, cells);
                if ((hit = (shift >= 0 ? 1 : 0)) != 0) {
                    int pos2;

                    if ((shift & 0x100) != 0) {
                        int rowA = lowestSetBitFrom(cells[bitCounts[0]] & bitFlag << col, 0);
                        pos2 = lowestSetBitFrom(bitMasks[0] & bitFlag << col, 0);
                        moveRow = rowA / 6;
                        pivotRow = pos2 / 6;
                    } else {
                        pos2 = lowestSetBitFrom(bitMasks[0] & bitFlag << col, 0);
                        moveRow = pos2 / 6 + shift;
                    }

                    if (moveRow >= 6) moveRow %= 6;
                    pivotRow = pos2 / 6;
                    pivotCol = col;
                    moveCol = col;
                    groupCount = 0;
                    return true;
                }
            }
        }

        groupCount = 0;
        return false;
    }

    static void handleInput(boolean rowMode) {
        int bits;

        if (rowMode) {
            bits = columnEdgeDirection(cursorRow, bitBoards);
            cursorRow2 = cursorRow;
            colA = -1;
            hintRowPrev = (bits != 0) ? cursorRow2 + bits : -1;

            if ((Game.keyState & 0x1000) != 0 || isTurnTick(4096, 5)) {
                slideX = -5;
                Game.playSound(9);
                enterState(0);
            } else if ((Game.keyState & 0x2000) != 0 || isTurnTick(8192, 5)) {
                slideX = 5;
                Game.playSound(9);
                enterState(0);
            }

        } else {
            bits = rowEdgeDirection(cursorCol, bitBoards);
            cursorRow2 = -1;
            colA = cursorCol;
            colB = (bits != 0) ? colA + bits : -1;

            if ((Game.keyState & 0x4000) != 0 || isTurnTick(16384, 5)) {
                slideY = -5;
                enterState(0);
                Game.playSound(9);
            } else if ((Game.keyState & 0x8000) != 0 || isTurnTick(32768, 5)) {
                slideY = 5;
                enterState(0);
                Game.playSound(9);
            }
        }
    }

    static int tryPlaceDepth(int cell, long[] cells, long[] saved) {
        if (isBlocked(cells, cell)) return -1;
        if (rowEdgeDirection(cell, cells) == 0) {
            for (int depth = 1; depth < 7; depth++) {
                shiftColumn(cell, false, cells, false);
                if (groupCount > 0) return depth;
            }
            return -1;
        }

        int savedCursor = cursorIndex;
        int rowSteps = savedCursor / 6;
        int colSteps = 4 - savedCursor / 6;
        int found = -1;

        if (rowSteps != 0) {
            found = searchDepthAlt(cell, cells, savedCursor, rowSteps, false);
        }

        if (found <= 0 && colSteps != 0) {
            if (rowSteps != 0) System.arraycopy(saved, 0, cells, 0, cells.length);
            found = searchDepthAlt(cell, cells, savedCursor, colSteps, true);
        }

        cursorIndex = savedCursor;
        return found;
    }

    static int tryRotateDepth(int cell, long[] cells, long[] saved) {
        if (isEdgeBlocked(cells, cell)) return -1;
        if (columnEdgeDirection(cell, cells) == 0) {
            for (int depth = 1; depth < 7; depth++) {
                shiftRow(cell, false, cells, false);
                if (groupCount > 0) return depth;
            }
            return -1;
        }

        int savedCursor = cursorIndex;
        int rowSteps = savedCursor % 6;
        int colSteps = 4 - savedCursor % 6;
        int found = -1;

        if (rowSteps != 0) {
            found = searchDepth(cell, cells, savedCursor, rowSteps, false);
        }

        if (found <= 0 && colSteps != 0) {
            if (rowSteps != 0) System.arraycopy(saved, 0, cells, 0, cells.length);
            found = searchDepth(cell, cells, savedCursor, colSteps, true);
        }

        cursorIndex = savedCursor;
        return found;
    }

    static int searchDepth(int cell, long[] cells, int savedCursor, int steps, boolean strict) {
        if (isEdgeBlocked(cells, cell)) return -1;

        if (strict) {
            cursorIndex = savedCursor;
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftRow(cell, true, cells, false);
                if (groupCount > 0) {
                    if (lowestSetBitFrom(bitMasks[0], cell * 6) / 6 == cell) {
                        cursorIndex = savedCursor;
                        return depth + 0x100;
                    }
                    strict = false;
                }
            }
        }

        if (!strict) {
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftRow(cell, false, cells, false);
                if (groupCount > 0 && lowestSetBitFrom(bitMasks[0], cell * 6) / 6 == cell) {
                    cursorIndex = savedCursor;
                    return depth;
                }
            }
        }

        cursorIndex = savedCursor;
        return -1;
    }

    static int searchDepthAlt(int cell, long[] cells, int savedCursor, int steps, boolean flag) {
        if (isBlocked(cells, cell)) return -1;

        if (flag) {
            cursorIndex = savedCursor;
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftColumn(cell, true, cells, false);
                if (groupCount > 0) {
                    if (lowestSetBitFrom(bitMasks[0] & bitFlag << cell, 0) % 6 == cell) {
                        cursorIndex = savedCursor;
                        return depth + 0x100;
                    }
                    flag = false;
                }
            }
        }

        if (!flag) {
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftColumn(cell, false, cells, false);
                if (groupCount > 0 && lowestSetBitFrom(bitMasks[0] & bitFlag << cell, 0) % 6 == cell) {
                    cursorIndex = savedCursor;
                    return depth;
                }
            }
        }

        cursorIndex = savedCursor;
        return -1;
    }

    static boolean spawnItem(long[] cells) {
        if (skipNext) {
            skipNext = false;
            return false;
        }

        if (!Game.presetLayout && Game.mode != 4 && Game.gameType != 3 && autoPlay && lastMenu != 0 && elapsedTicks == 0) {
            int openSlots;
            if ((openSlots = countOpenSlots(cells)) >= lastMenu) return false;

            if (Game.spawnChance > scoreBase) Game.spawnChance = scoreBase;
            Game.spawnChance -= 3 * openSlots;

            if (nextRandom(100) <= Game.spawnChance) {
                int pick;
                for (pick = nextRandom(36); hasBits(1L << pick, boardRange, cells) || hasBits(1L << pick, countB, cells); pick = nextRandom(36)) {
                }

                if (firstPick == -1) {
                    firstPick = canvasWidth;
                } else {
                    if (dragIndex != -1) return false;
                    dragIndex = canvasWidth;
                }

                Game.eventQueue[Game.eventCount] = 301;
                Game.eventCount++;
                setBits(1L << pick, countB, cells);
                elapsedTicks |= 1L << pick;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countOpenSlots(long[] cells) {
        return bitCount((int) cells[countB]) + bitCount((int) (cells[countB] >> 32));
    }

    static boolean isBlocked(long[] cells, int cell) {
        int edge = rowEdgeDirection(cell, cells);
        boolean occupied = getColumnField(cell, countB, cells) > 0;
        boolean blockedNext = !occupied && edge != 0 && getColumnField(cell + edge, countB, cells) > 0;
        return occupied || blockedNext;
    }

    static boolean isEdgeBlocked(long[] cells, int cell) {
        int edge = columnEdgeDirection(cell, cells);
        boolean occupied = (cells[countB] & 63L << cell * 6) > 0;
        boolean blockedNext = !occupied && edge != 0 && (cells[countB] & 63L << (cell + edge) * 6) > 0;
        return occupied || blockedNext;
    }

    static void applyResults() {
        if (cheatsEnabled) {
            for (int slot = 0; slot < columnBuffer.length; slot++) {
                columnBuffer[slot] = -1;
                needsRefresh[slot] = false;
            }
            return;
        }

        if (groupCount > 0) {
            int zeroA = 0;
            int zeroB = 0;
            int zeroC = 0;
            int zeroD = 0;

            if (groupCount == 3) {
                debugMode = true;
            } else if (groupCount == 4) {
                muted = true;
            }

            for (int k = 0; k < groupCount; k++) {
                int score = bitCount64(bitMasks[k]);
                int from = lowestSetBitFrom(bitMasks[k], 0);
                int to = highestSetBit(bitMasks[k]);

                if (Game.bonusFlags[k]) {
                    score += 1;
                    Game.bonusFlags[k] = false;
                }

                if ((bitBoards[boardRange] & bitMasks[k]) != 0) {
                    Game.specialCount += 1;
                    score -= 3;
                    Game.specialTotal += 1;
                    Game.spawnChance = 0;
                }

                if ((bitBoards[countA] & bitMasks[k]) != 0) {
                    Game.collected += bitCount64(bitBoards[countA] & bitMasks[k]);
                    Game.eventQueue[Game.eventCount] = 303;
                    Game.eventCount++;
                }

                seedValue += score;

                if (Game.mode == 4) {
                    bonusLevel += score;
                }

                if (score == 7) {
                    bonusSeven = true;
                } else if (score == 8) {
                    bonusEight = true;
                }

                boolean highlight = cameraX != -1 && lineFlags[k];
                int x1 = boardX2 + 9 + from % 6 * 19;
                int y1 = boardY2 + 9 + from / 6 * 19;
                int x2 = boardX2 + 9 + to % 6 * 19;
                int y2 = boardY2 + 9 + to / 6 * 19;
                int dx = x1 - x2;
                int dy = y1 - y2;

                Math.abs(dx / 2);
                Math.abs(dy / 2);

                if (highlight) Game.spawnChance = 0;
                if (comboLevel > 1) Game.spawnChance /= 1 << comboLevel - 1;
            }

            if (groupCount > 1 && comboLevel == 1) {
                Game.eventQueue[Game.eventCount] = 302;
                Game.eventCount++;
            }

            if (groupCount > 0 && comboLevel > 0) {
                switch (comboLevel) {
                    case 1:
                        Game.eventQueue[Game.eventCount] = 101;
                        Game.eventCount++;
                        break;
                    case 2:
                        Game.eventQueue[Game.eventCount] = 105;
                        Game.eventCount++;
                        break;
                    case 3:
                        Game.eventQueue[Game.eventCount] = 108;
                        Game.eventCount++;
                        break;
                    case 4:
                        Game.eventQueue[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 5:
                        Game.eventQueue[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 6:
                        Game.eventQueue[Game.eventCount] = 110;
                        Game.eventCount++;
                }

                if (comboLevel > 6) {
                    Game.eventQueue[Game.eventCount] = 110;
                    Game.eventCount++;
                }
            }
        }
    }

    static void resetBoard() {
        skipNext = true;
        cheatsEnabled = true;
        Game.eventQueue[Game.eventCount] = 400;
        Game.eventCount++;

        for (int k = 0; k < cellStates.length; k++) {
            cellStates[k] = 0L;
        }

        solve(cellStates, -1L, false);
        Game.changeState(1, true);
        colA = 0;
        idleTicks = 0;
        bitBoards[boardRange] = 0L;
        cursorIndex = -1;
        bitBoards[countB] = 0L;
        bitBoards[countA] = 0L;
        Game.roundTimer = 0;
    }
}
