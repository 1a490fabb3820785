import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {

    static GameCanvas instance;
    static int fw;
    static int fh;
    static int displayState;
    static int canvasWidth = -1;
    static int canvasHeight = -1;
    static String messageText = "";
    static int cursorColumn;
    static int cursorRow;
    static int scrollX;
    static int scrollY;
    static int frameTimer;
    static final int emptyLength = "".length();
    static final int lastEmptyIndex = "".length() - 1;
    // Indices into bitBoards; each follows the layer index declared before it.
    static final int cellCount = layerBeforeCells + 1;
    static final int layerAfterCells = cellCount + 1;
    static final int layerAfterMark = markLayer + 1;
    static final int boardRange = layerBeforeRange + 1;
    static final int countV = layerBeforeCountV + 1;
    static final long[] bitBoards = new long[layerCount];
    static final int[] cellOrder = new int[36];
    static final long[] outlineCells = new long[13];
    static final int[] bitCounts = new int[13];
    static final int[] outlineLengths = new int[12];
    static final int[] trailPositions = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] markers = new int[36];
    static final int[] markerStates = new int[36];
    static int selectedCell = -1;
    static int difficulty = 2;
    static boolean allMoving = false;
    static int outlineCount;
    static int slideRow;
    static int slideColumn;
    static int pairedSlideRow = -1;
    static int pairedSlideColumn = -1;
    static int slideOffsetX;
    static int slideOffsetY;
    static boolean highlightHidden;
    static int progressValue = 0;
    static int progressTarget;
    static int selectedRow = -1;
    static int selectedColumn = 3;
    static int outlineMask = 0;
    static int activeRowMask = -1;
    static int activeColumnMask = -1;
    static int highlightMode = 1;
    static int boardX;
    static int boardY;
    static int boardSize;
    static final int[] trailColors;
    static final int[] progressColors;
    static final int[][] outlines;
    static final int[] particles;
    static final int[] sparkleOffsets;
    static int score;
    static int pathLimit;
    static int maxOutlineLength;
    static int progressColorIndex;
    static final int[] edgeStarts;
    static final int[] edgeEnds;
    static int iconFade;
    static int cycleLength;
    static int flipThreshold;
    static boolean showFrame;
    static final Graphics offscreenGraphics;

	// Each sprite takes three characters: sprite id, x and y.
	private static void drawText(Graphics g, String text) {
		for (int index = 0; index < text.length(); index += 3) {
			short spriteId = (short) text.charAt(index);
			short x = (short) text.charAt(index + 1);
			short y = (short) text.charAt(index + 2);
			drawSprite(g, spriteId, x, y, 20);
		}

	}

	private static void drawOverlay(Graphics g) {
        g.setClip(0, 0, fw, fh);
        if (showFrame || Game.state == 3) {
            if (Game.mode == 4) {
                g.setColor(8388608);
                g.fillRect(0, 0, canvasWidth, boardY - 6);
                g.fillRect(0, 0, boardX - 6, canvasHeight);
                g.fillRect(boardX + boardSize + 6 - 2, 0, canvasWidth - boardX + boardSize + 6, canvasHeight);
                g.fillRect(0, boardY + boardSize + 6 - 2, canvasWidth, canvasHeight - boardY + boardSize + 6);
                g.setColor(16776960);
                g.drawRect(boardX - 1, boardY - 1, boardSize + 2, boardSize + 2);
                g.drawRect(boardX - 2, boardY - 2, boardSize + 4, boardSize + 4);
                g.setColor(16744512);
                g.drawRect(boardX - 3, boardY - 3, boardSize + 6, boardSize + 6);
                g.drawRect(boardX - 4, boardY - 4, boardSize + 8, boardSize + 8);
                g.setColor(16711680);
                g.drawRoundRect(boardX - 5, boardY - 5, boardSize + 10, boardSize + 10, 9, 9);
                g.drawRoundRect(boardX - 6, boardY - 6, boardSize + 12, boardSize + 12, 9, 9);
                drawText(g, "");
                drawCorners(g);
            } else {
                g.setColor(8388608);
                g.fillRect(0, 0, canvasWidth, boardY - 6);
                g.fillRect(0, 0, boardX - 6, canvasHeight);
                g.fillRect(boardX + boardSize + 6 - 2, 0, canvasWidth - boardX + boardSize + 6, canvasHeight);
                g.fillRect(0, boardY + boardSize + 6 - 2, canvasWidth, canvasHeight - boardY + boardSize + 6);
                g.setColor(16776960);
                g.drawRect(boardX - 1, boardY - 1, boardSize + 2, boardSize + 2);
                g.drawRect(boardX - 2, boardY - 2, boardSize + 4, boardSize + 4);
                g.setColor(16744512);
                g.drawRect(boardX - 3, boardY - 3, boardSize + 6, boardSize + 6);
                g.drawRect(boardX - 4, boardY - 4, boardSize + 8, boardSize + 8);
                g.setColor(16711680);
                g.drawRoundRect(boardX - 5, boardY - 5, boardSize + 10, boardSize + 10, 9, 9);
                g.drawRoundRect(boardX - 6, boardY - 6, boardSize + 12, boardSize + 12, 9, 9);
                if (!Game.inBonus) {
                    g.setColor(16711680);
                    g.fillArc(93, 135, 19, 19, 0, 360);
                    g.setColor(16776960);
                    g.fillArc(95, 137, 15, 15, 0, 360);
                }
                drawText(g, "");
                drawCorners(g);
                drawCountdown(g);
            }
        }
        if (particles[0] != -1) {
            paintParticles(g);
        }
        if (Game.inBonus || Game.mode == 4 ||
        		Game.inBonus || Game.mode == 1 || Game.mode == 3 || Game.state == 10) {
            g.setClip(0, 0, fw, fh);
            if (Game.inBonus || Game.selectedLevel > 0) {
                int percent;
                if (Game.mode == 4) {
                    // Find the score step the current score lies in; each step is 10 points longer than the last.
                    int threshold = 0;
                    int level = 0;
                    for (; threshold <= score; threshold += 200 + 10 * level) {
                        level++;
                    }
                    int previousThreshold = threshold - (200 + 10 * level);
                    level--;
                    percent = (score - previousThreshold) * 100 / (200 + level * 10);
                } else {
                    percent = progressValue * 100 / progressTarget;
                }
                if (percent > 100) {
                    percent = 100;
                }
                g.setColor(progressColors[progressColorIndex]);
                int barWidth = 64 * percent / 100;
                g.fillRect(25, 143, barWidth - 1, 2);
                g.drawLine(25 + barWidth - 1, 144, 25 + barWidth - 1, 143);
            }
            if (Game.tick % 2 == 0) {
                progressColorIndex--;
            }
            if (progressColorIndex < 0) {
                progressColorIndex = 13;
            }
        }
        g.setClip(0, 0, fw, fh);
    }

	private static void drawCorners(Graphics g) {
		g.setColor(16711680);
		g.drawLine(123, 13, 123, 13);
		g.drawLine(124, 12, 124, 12);
		g.drawLine(126, 16, 126, 16);
		g.drawLine(122, 137, 122, 137);
		g.drawLine(126, 133, 126, 133);
		g.drawLine(5, 137, 5, 137);
		g.drawLine(1, 135, 1, 135);
		g.drawLine(2, 134, 2, 134);
	}

	private static void clearRect(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		g.setColor(0);
		g.fillRect(x, y, width, height);
	}

	private static void drawHighlight(Graphics g) {
		int width = fw;
		int height = fh;
		if (g != offscreenGraphics) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
        if (allMoving) {
            return;
        }
        int column = selectedColumn;
        int row = selectedRow;
        if (Game.state == 9) {
            g.setColor(8323072);
            if (column > -1) {
                if (rowEdgeDirection(column, bitBoards) != 0) {
                    g.fillRect(boardX + selectedCell % 6 * 19 + 4, boardY, 30, 114);
                } else {
                    g.fillRect(boardX + column * 19 + 4, boardY, 11, 114);
                }
            } else if (columnEdgeDirection(row, bitBoards) != 0) {
                g.fillRect(boardX, boardY + selectedCell / 6 * 19 + 4, 114, 30);
            } else {
                g.fillRect(boardX, boardY + row * 19 + 4, 114, 11);
            }
        } else if (Game.state == 5 || highlightMode == 1 || highlightMode == 3) {
            if (highlightHidden) {
                return;
            }
            g.setColor(4744912);
            if (column > -1) {
                if (rowEdgeDirection(column, bitBoards) != 0) {
                    g.fillRect(boardX + selectedCell % 6 * 19 + 2, boardY, 34, 114);
                } else {
                    g.fillRect(boardX + column * 19 + 2, boardY, 15, 114);
                }
            } else if (columnEdgeDirection(row, bitBoards) != 0) {
                g.fillRect(boardX, boardY + selectedCell / 6 * 19 + 2, 114, 34);
            } else {
                g.fillRect(boardX, boardY + row * 19 + 2, 114, 15);
            }
        }
        g.setClip(0, 0, fw, fh);
    }

	private static void drawSparkles(Graphics g, int cell, int x, int y) {
		if (hasBits(1L << cell, countV, bitBoards)) {
			y -= pathLimit;
		}
		int offset = 0;

		for (offset = 0; offset < 40; offset += 5) {
			g.setClip(boardX, boardY, boardSize, boardSize);
			int pointX = x + 9 + sparkleOffsets[offset + 0];
			int pointY = y + 9 + sparkleOffsets[offset + 1];
			g.setColor(16777215);
			g.drawLine(pointX, pointY, pointX, pointY);
		}

		g.setClip(0, 0, fw, fh);
	}

	private static void drawCells(Graphics g, int originX, int originY) {
		g.setClip(originX, originY, boardSize, boardSize);

        for (int cell = 0; cell < 36; cell++) {
            long bit = 1L << cell;
            boolean large = (bitBoards[boardRange] & bit) != 0L;
            if (findLayer(bit, bitBoards) != -1 || hasBits(bit, cellCount, bitBoards)) {
                int column = cell % 6;
                int row = cell / 6;
                if (allMoving || (1 << column & activeColumnMask) != 0 || (1 << row & activeRowMask) != 0) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int cellY = originY + row * 19;
                    int cellX = originX + column * 19;
                    if (allMoving || slideColumn == column || pairedSlideColumn == column) {
                        offsetY = slideOffsetY;
                        if (allMoving && column % 2 == 0) {
                            offsetY = -offsetY;
                        }
                        // Draw the cell that wraps around from the opposite edge of the column.
                        if (row == 5 && offsetY < 0) {
                            int wrapped = cell - 30;
                            if (cell - 6 == selectedCell) {
                                drawCell(g, wrapped, cellX, offsetY + cellY + 19, -1, false);
                                drawCell(g, wrapped + 1, cellX + 19, offsetY + cellY + 19, -1, false);
                            } else {
                                drawCell(g, wrapped, cellX, offsetY + cellY + 19, -1, large);
                            }
                        } else if (row == 0 && offsetY > 0) {
                            int wrapped = cell + 30;
                            if (cell == selectedCell) {
                                drawCell(g, wrapped, cellX, originY - 19 + offsetY, -1, false);
                                drawCell(g, wrapped + 1, cellX + 19, originY - 19 + offsetY, -1, false);
                            } else {
                                drawCell(g, wrapped, cellX, originY - 19 + offsetY, -1, large);
                            }
                        }
                    }
                    if (slideRow == row || pairedSlideRow == row) {
                        offsetX = slideOffsetX;
                        // Draw the cell that wraps around from the opposite edge of the row.
                        if (column == 5 && slideOffsetX < 0) {
                            if (cell - 1 == selectedCell) {
                                drawCell(g, cell - 5, offsetX + cellX + 19, cellY, -1, false);
                                drawCell(g, cell - 5 + 6, offsetX + cellX + 19, offsetY + cellY + 19, -1, false);
                            } else {
                                drawCell(g, cell - 5, offsetX + cellX + 19, cellY, -1, large);
                            }
                        } else if (column == 0 && slideOffsetX > 0) {
                            if (cell == selectedCell) {
                                drawCell(g, cell + 6 - 1, originX - 19 + offsetX, cellY, -1, false);
                                drawCell(g, cell + 6 - 1 + 6, originX - 19 + offsetX, cellY + 19, -1, false);
                            } else {
                                drawCell(g, cell + 6 - 1, originX - 19 + offsetX, cellY, -1, large);
                            }
                        }
                    }
                    paintCell(g, cell, offsetX + cellX, offsetY + cellY, -1, large);
                }
            }
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

	private static void drawCountdown(Graphics g) {
        int totalWidth = getImageWidth(16) * difficulty;
        int x = (canvasWidth - totalWidth) / 2;
        for (int icon = 0; icon < difficulty; ++icon) {
            if (iconFade == -1 || iconFade != -1 && icon != difficulty - 1) {
                drawSprite(g, 16, x, 150, 20);
            } else if (iconFade != -1) {
                "".charAt(2 * iconFade + 1);
                getImageHeight(16);
                "".charAt(2 * iconFade + 1);
                "".charAt(2 * iconFade);
                iconFade--;
            }
            x += getImageWidth(16);
        }
    }

	private static void drawCross(Graphics g, int x, int y, int size) {
        g.drawLine(x, y, x + size, y + size);
        g.drawLine(x + size, y, x, y + size);
        g.drawLine(x, y + size / 2, x + size, y + size / 2);
    }

	private static void checkTargets(Graphics g) {
        for (int cell = 0; cell < 36; ++cell) {
            if (markers[cell] <= -1) continue;
            int marker = markers[cell];
            if (marker == -1) {
                return;
            }
            if (markerStates[cell] == -1) {
                return;
            }
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

	private static void drawCell(Graphics g, int cell, int x, int y, int spriteOverride, boolean large) {
		paintCell(g, cell, x, y, spriteOverride, large);
	}

	private static void paintCell(Graphics g, int cell, int x, int y, int spriteOverride, boolean large) {
		g.setClip(boardX, boardY, boardSize, boardSize);
		int layer = findLayer(1L << cell, bitBoards);
		if (layer == -1) {
            return;
        }
        int frameOffset = 0;
        int size;
        if (spriteOverride < 0 && large) {
        	size = 38;
        } else {
        	size = 19;
        }
        if (!large) {
			int frame;
			if ((frame = cellOrder[cell]) > flipThreshold) {
				frame = cycleLength - frame;
			}
			frameOffset = frame * size;
		}
        if (layer >= 0) {
            if (spriteOverride < 0 && large) {
                // A large cell is drawn only once, from its selected corner.
                if (cell == selectedCell) {
                    g.clipRect(x, y, size, size);
                    drawSprite(g, (int) "".charAt(layer), x, y, 20);
                }
            } else {
                if (spriteOverride >= 0) {
                    layer = spriteOverride;
                }
                g.clipRect(x, y, size, size);
                drawSprite(g, (int) "".charAt(layer), x, y - frameOffset, 20);
            }
        }

        g.setClip(0, 0, fw, fh);
    }

	private static void drawTrails(Graphics g) {
        for (int outline = 0; outline < outlineCount; outline++) {
            int position;
            if ((position = trailPositions[outline]) == -1) {
                continue;
            }
            int lastStep = (outlineLengths[outline] / 2 - 1) * 3;
            int startFade = 0;
            int fade = 4;
            int endStep = lastStep + 5 - 1;
            if (position <= 5) {
                startFade = 5 - position;
            } else if (position > lastStep) {
                fade = endStep - position;
            }
            int length = fade - startFade + 1;
            if (position > lastStep) {
                position = lastStep;
            }
            int step = position;
            int subStep = position % 3;
            // Walk back along the outline, drawing a fading tail of dots.
            while (step >= position - length) {
                int point = step / 3 * 2;
                int stepX = 0;
                int stepY = 0;
                if (endStep <= 0) {
                    return;
                }
                if (outlines[outline][point + 2] == outlines[outline][point]) {
                    if (outlines[outline][point + 1] > outlines[outline][point + 3]) {
                        stepY = -9;
                    } else {
                        stepY = 9;
                    }
                } else if (outlines[outline][point] > outlines[outline][point + 2]) {
                    stepX = -9;
                } else {
                    stepX = 9;
                }
                g.setClip(boardX, boardY, boardSize, boardSize);
                int x = outlines[outline][point] - 1 + stepX * subStep;
                int y = outlines[outline][point + 1] - 1 + stepY * subStep;
                fade--;
                int brightness = 60 + 20 * fade;
                int colorIndex = bitCounts[outline];
                if (brightness <= 0) {
                    g.setColor(0);
                } else if (colorIndex >= 0 && colorIndex < trailColors.length) {
                    g.setColor(blendColor(0, trailColors[colorIndex], brightness));
                } else {
                    g.setColor(blendColor(0, trailColors[0], brightness));
                }
                g.drawLine(x, y + 1, x + 2, y + 1);
                g.drawLine(x + 1, y, x + 1, y + 2);
                if (subStep == 0) {
                    subStep = 3;
                }
                step--;
                subStep--;
            }
        }
        g.setClip(0, 0, fw, fh);
    }

	// Blends two RGB colours; percent is the share of the second colour, capped at 100.
	private static int blendColor(int from, int to, int percent) {
        if (percent > 100) {
            percent = 100;
        }
        int blue = (from & 0xff) + ((to & 0xff) - (from & 0xff)) * percent / 100;
        int green = ((from & 0xff00) >> 8) + (((to & 0xff00) >> 8) - ((from & 0xff00) >> 8)) * percent / 100;
        int red = ((from & 0xff0000) >> 16) + (((to & 0xff0000) >> 16) - ((from & 0xff0000) >> 16)) * percent / 100;
        return red << 16 | green << 8 | blue;
    }

	// Collects the border edges of each outline's cells and chains them into a path of corner points.
	private static void buildOutlines() {
        for (int outline = 0; outline < outlineCount; ++outline) {
            int edge = -1;
            outlineMask |= 1 << outline;
            trailPositions[outline] = 0;
            for (int cell = 0; cell < 36; ++cell) {
                if ((outlineCells[outline] & 1L << cell) == 0L) continue;
                int column = cell % 6;
                int row = cell / 6;
                if (row == 0 || (outlineCells[outline] & 1L << cell - 6) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19;
                    edgeStarts[edge + 1] = boardY + row * 19;
                    edgeEnds[edge] = boardX + column * 19 + 19;
                    edgeEnds[edge + 1] = boardY + row * 19;
                    edge++;
                }
                if (column == 0 || (outlineCells[outline] & 1L << cell - 1) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19;
                    edgeStarts[edge + 1] = boardY + row * 19 + 19;
                    edgeEnds[edge] = boardX + column * 19;
                    edgeEnds[edge + 1] = boardY + row * 19;
                    edge++;
                }
                if (row == 5 || (outlineCells[outline] & 1L << cell + 6) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19 + 19;
                    edgeStarts[edge + 1] = boardY + row * 19 + 19;
                    edgeEnds[edge] = boardX + column * 19;
                    edgeEnds[edge + 1] = boardY + row * 19 + 19;
                    edge++;
                }
                if (column == 5 || (outlineCells[outline] & 1L << cell + 1) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19 + 19;
                    edgeStarts[edge + 1] = boardY + row * 19;
                    edgeEnds[edge] = boardX + column * 19 + 19;
                    edgeEnds[edge + 1] = boardY + row * 19 + 19;
                    edge++;
                }
            }
            int count = 0;
            outlines[outline][count++] = edgeStarts[0];
            outlines[outline][count++] = edgeStarts[1];
            outlines[outline][count++] = edgeEnds[0];
            outlines[outline][count++] = edgeEnds[1];
            int index;
            for (index = 2; index != edge + 3; index += 2) {
                for (int candidate = 2; candidate < edge; candidate += 2) {
                    if (outlines[outline][index] == edgeStarts[candidate]
                            && outlines[outline][index + 1] == edgeStarts[candidate + 1]) {
                        outlines[outline][count++] = edgeEnds[candidate];
                        outlines[outline][count++] = edgeEnds[candidate + 1];
                    }
                }
            }
            if (index > maxOutlineLength) {
                maxOutlineLength = index;
            }
            outlineLengths[outline] = index;
        }
    }
}
