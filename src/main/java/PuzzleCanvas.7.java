import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends FullCanvas {

    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int canvasWidth = -1;
    static int canvasHeight = -1;
    static String statusText = "";
    static Object[] gameSlots = new Object[40];
    static String pendingText;
    static int animTimer;
    static int animFrame;
    static int animStep;
    static final int[] spriteOffsetsX = {8, 0, 16};
    static final int[] spriteOffsetsY = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static int pageIndex;
    // Indices of the bit layers in bitBoards, counted on from layerOffset.
    static final char layerBeforeFirst = (char) (layerOffset - 1);
    static final int firstLayer = layerOffset;
    static final int countB = firstLayer + 1;
    static final int thirdLayer = countB + 1;
    static final int fourthLayer = thirdLayer + 1;
    static final int fifthLayer = fourthLayer + 1;
    static final int sixthLayer = fifthLayer + 1;
    static final int seventhLayer = sixthLayer + 1;
    static final int eighthLayer = seventhLayer + 1;
    static final int ninthLayer = eighthLayer + 1;
    static final int tenthLayer = ninthLayer + 1;
    static final int eleventhLayer = tenthLayer + 1;
    static final int twelfthLayer = eleventhLayer + 1;
    static final int upperNextLayer = upperLayer + 1;
    static final int pairNextLayer = pairLayer + 1;
    static final int boardRange = pairNextLayer + 1;
    static final int countV = fallLayer + 1;
    static final int totalLayers = layerOffset + layerCount;
    static final int[] sideCounts = new int[4];
    static final long[] bitBoards = new long[totalLayers];
    static final int[] levelStats = new int[13];
    static final int[] cellCounts = new int[36];
    static int cursorIndex = -1;
    static boolean actionPending = false;
    static int anchorRow = -1;
    static int anchorCount = -1;
    static int minorCount = -1;
    static long bitFlag = 0L;
    static int cursorRow2;
    static int colA;
    static int hintRowPrev = -1;
    static int colB = -1;
    static int slideX;
    static int slideY;
    static int firstPick = -1;
    static int dragIndex = -1;
    static long elapsedTicks = 0L;
    static int timeLimit = 0;
    static int elapsedTime;
    static int boardX2;
    static int boardY2;
    static int timerTextY;
    static int boardSize2;
    static final int[] colorPalette;
    static final int[] particles;
    static int bonusLevel;
    static int flipCounter;
    static boolean pathBlocked;
    static int nodeCount;
    static Image imageA;
    static Image dotImage;
    static Image imageC;
    static Image frameImage;
    static boolean imageReadyA;
    static boolean fullDotsShown;
    static boolean finished;
    static boolean allFits;
    static int bufferIndex;
    public static boolean soundEnabled;
    private static Sound[] sounds;
    private static String soundName;
    private static int currentSoundIndex;
    private static int resumeSoundIndex;
    private static boolean loopSound;
    static int progress;

    private static void paintHighlights(Graphics graphics) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipW = graphics.getClipWidth();
        int savedClipH = graphics.getClipHeight();
        graphics.setClip(boardX2, boardY2,
                boardSize2, boardSize2);

        int openCount = countOpenSlots(bitBoards);
        int lastSelectedBit = -1;
        int selectedCount = 0;
        for (int i = 0; i < openCount; i++) {
            int originX = boardX2;
            int originY = boardY2;
            int cellSize = 19;
            lastSelectedBit = lowestSetBitFrom(
                    bitBoards[countB], lastSelectedBit + 1);
            if (lastSelectedBit == -1)
                break;
            int cellY = originY + lastSelectedBit
                    / 6 * 19;
            int cellX = originX + lastSelectedBit
                    % 6 * 19;

            if ((elapsedTicks
                    & 1L << lastSelectedBit) != 0L) {
                selectedCount++;
                if (selectedCount == 2
                        || firstPick == -1) {
                    cellSize = 19
                            + dragIndex;
                } else if (selectedCount == 1) {
                    cellSize = 19
                            + firstPick;
                }
                int ringTipMax = Math.max(
                        cellSize / 19, 4);

                graphics.setColor(8355711);
                graphics.drawArc(cellX, cellY, cellSize,
                        cellSize, 0, 360);

                for (int ri = 1; ri <= ringTipMax; ri++) {
                    graphics.setColor(15921906);
                    graphics.drawArc(cellX + ri, cellY + ri,
                            cellSize - ri * 2,
                            cellSize - ri * 2, 0, 360);
                }
                for (int ri = 1; ri <= ringTipMax; ri++) {
                    graphics.setColor(11382189);
                    graphics.drawArc(cellX + ri, cellY + ri,
                            cellSize - ri * 2,
                            cellSize - ri * 2,
                            ringTipMax - ri,
                            90 + ringTipMax - ri * 3);
                }
                for (int ri = 1; ri <= ringTipMax; ri++) {
                    graphics.setColor(12237498);
                    graphics.drawArc(cellX + ri, cellY + ri,
                            cellSize - ri * 2,
                            cellSize - ri * 2,
                            190 + ringTipMax - ri,
                            70 + ringTipMax - ri * 4);
                }

                graphics.setColor(8355711);
                graphics.drawArc(cellX + ringTipMax + 1,
                        cellY + ringTipMax + 1,
                        cellSize - ringTipMax * 2,
                        cellSize - ringTipMax * 2, 0, 360);

                graphics.setClip(savedClipX, savedClipY,
                        savedClipW, savedClipH);
            }
        }
    }

    private static void paintCovers(Graphics graphics) {
        int coveredCount;
        if ((coveredCount = countOpenSlots(bitBoards))
                == 0)
            return;
        int lastCoveredBit = -1;
        for (int i = 0; i < coveredCount; i++) {
            graphics.setClip(boardX2, boardY2,
                    boardSize2, boardSize2);
            int originX = boardX2;
            int originY = boardY2;
            if ((lastCoveredBit = lowestSetBitFrom(
                    bitBoards[countB],
                    lastCoveredBit + 1)) == -1)
                return;
            int cellY = originY + lastCoveredBit
                    / 6 * 19;
            int cellX = originX + lastCoveredBit
                    % 6 * 19;

            if (Game.state == 9) {
                if (colA == lastCoveredBit
                        % 6
                        || colB == lastCoveredBit
                                % 6)
                    cellY += slideY;
                else if (cursorRow2 == lastCoveredBit
                        / 6
                        || hintRowPrev == lastCoveredBit
                                / 6)
                    cellX += slideX;
            }
            if ((elapsedTicks
                    & 1L << lastCoveredBit) == 0L) {
                graphics.clipRect(cellX, cellY,
                        getImageWidth(37),
                        getImageHeight(37));
                drawSprite(graphics, 37, cellX, cellY, 20);
            }
        }
        graphics.setClip(0, 0, canvasWidth,
                canvasHeight);
    }

    private static void paintBoard(Graphics graphics,
            int special, int originX, int originY) {
        graphics.setClip(originX, originY,
                114, 114);
        allFits = true;
        if (Game.moveSpeed == 6)
            nodeCount = 0;
        nodeCount += Game.moveSpeed;
        for (int slot = 0; slot < 36; slot++) {
            long x;
            if ((findLayer(x = 1L << slot, bitBoards)) >= 0) {
                boolean isCursor = false;
                int type;
                int offset;
                int col = slot % 6;
                int cellX = originX
                        + col * 19;
                int cellY;
                if (cursorIndex == slot) {
                    isCursor = true;
                } else if ((bitBoards[boardRange]
                        & x) != 0L)
                    continue;
                if (cellCounts[slot] >= 0) {
                    if ((bitBoards[countV]
                            & 1L << slot) == 0L) {
                        type = cellCounts[slot]
                                * 19;
                        offset = nodeCount;
                        cellY = originY + slot
                                / 6
                                * 19
                                + Math.min(offset,
                                        type);
                    } else {
                        type = cellCounts[slot]
                                * 19;
                        offset = -Game.points;
                        cellY = originY + slot
                                / 6
                                * 19
                                + Math.min(offset,
                                        type);
                    }
                } else {
                    // Packed value: high half is the rows above, low half the drop distance.
                    int origAtkCount = -cellCounts[slot]
                            >> 16;
                    int atkCount = -cellCounts[slot]
                            & 0xFFFF;
                    int waitTimer = Math.min(
                            20 * -origAtkCount
                                    + special * 3,
                            0);
                    if (actionPending
                            && col == anchorRow) {
                        type = (atkCount
                                + anchorCount)
                                * 19;
                        offset = nodeCount + waitTimer;
                        cellY = originY - 19
                                * origAtkCount
                                + Math.min(
                                        offset,
                                        type)
                                - anchorCount
                                        * 19;
                    } else if ((bitBoards[countV]
                            & bitFlag << slot
                                    % 6) == 0L) {
                        type = atkCount
                                * 19;
                        offset = nodeCount + waitTimer;
                        cellY = originY - 19
                                * origAtkCount
                                + Math.min(
                                        nodeCount
                                                + waitTimer,
                                        atkCount
                                                * 19);
                    } else {
                        type = atkCount
                                * 19;
                        offset = -Game.points
                                - 20 * origAtkCount;
                        cellY = originY - 19
                                * origAtkCount
                                + Math.min(type,
                                        offset);
                    }
                }
                if (offset < type)
                    allFits = false;
                if (hasBits(1L << slot,
                        countV,
                        bitBoards)) {
                }
                drawCellImage(graphics, slot, cellX, cellY,
                        -1, isCursor);
                if (hasBits(x,
                        countB,
                        bitBoards)) {
                    graphics.setClip(originX, originY,
                            114, 114);
                    graphics.clipRect(cellX, cellY,
                            getImageWidth(37),
                            getImageHeight(37));
                    drawSprite(graphics, 37, cellX, cellY, 20);
                }
            }
        }
        if (!actionPending && cursorIndex >= 0
                && anchorRow >= 0) {
            for (int i = 0; i < anchorCount; i++) {
                int x = originX
                        + anchorRow * 19;
                int type = anchorCount - i
                        + minorCount;
                int numRows = minorCount
                        + anchorCount;
                int cellY = originY - 19 * type
                        + Math.min(nodeCount,
                                numRows * 19);
                drawCell(graphics,
                        6 * i
                                + anchorRow,
                        x, cellY,
                        sideCounts[anchorCount
                                - i - 1],
                        false);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (Game.mode != 4
                && !Game.inBonus) {
            int rCoin = Math.max(Game.selectedLevel, 1);
            int rCoinX = 96;
            if (Game.mode != 3) {
                if (rCoin < 10)
                    rCoinX += 3;
                else
                    rCoinX += 2;
                drawInt(graphics, rCoin, rCoinX + 1, 139, 5);
            } else {
                if (rCoin - 4 < 10)
                    rCoinX += 3;
                else
                    rCoinX += 2;
                drawInt(graphics, rCoin - 4, rCoinX, 141,
                        5);
            }
        }
        int timeLeft = timeLimit - elapsedTime;
        int timeLeftRemaining = 120 - measureInt(timeLeft, 3);
        boolean draw = bufferIndex == timeLeft;
        if (!draw || finished) {
            graphics.setColor(0);
            graphics.fillRect(64, 1,
                    58 - 2, 14 - 2);
        }
        graphics.setColor(16776960);
        graphics.drawRect(64, 1,
                58 - 2, 14 - 2);

        if (!draw || finished) {
            drawInt(graphics, timeLeft, timeLeftRemaining,
                    timerTextY, 3);
        }
        bufferIndex = timeLeft;
        finished = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintParticles(Graphics graphics) {
        graphics.setClip(boardX2, boardY2,
                boardSize2, boardSize2);
        if (particles[0] == -1)
            return;
        // Each particle takes four slots: x, y, remaining life, frame.
        for (int i = 0; i < particles.length;) {
            if (particles[i + 2] < 0) {
                particles[i] = -1;
                particles[i + 1] = -1;
                particles[i + 2] = -1;
                particles[i + 3] = -1;
            } else {
                particles[i + 2]--;
                particles[i + 3]++;
                int r = particles[i + 3]
                        % 4;
                "".charAt(2 * r + 1);
                "".charAt(2 * r);
                "".charAt(2 * r + 1);
                graphics.setColor(0xFFFF00
                        | 255 / (4 - Game.tick % 4));
                int Y, X;
                Y = particles[i + 1] - 3;
                X = particles[i] - 3;
                if (Y < boardY2)
                    Y = boardY2 + 1;
                if (X < boardX2)
                    X = boardX2 + 1;
                if (X > boardX2 + boardSize2
                        - 4)
                    X = boardX2 + boardSize2
                            - 4;
                if (Y > boardY2 + boardSize2
                        - 4)
                    Y = boardY2 + boardSize2
                            - 4;
                drawCross(graphics, X, Y, 3);
            }
            i += 4;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void spawnParticle(int x, int y, int life) {
        int i = 0;
        while (particles[i] >= 0) {
            i += 4;
            if (i >= particles.length)
                return;
        }
        particles[i + 0] = x;
        particles[i + 1] = y;
        particles[i + 2] = life;
        particles[i + 3] = nextRandom(4);
    }

    private static void paintHint2(Graphics graphics) {
        if (Game.bonusTimer >= 0) {
            paintFrame(graphics, false);
            drawLines(graphics, 11, 36,
                    2);
        }
    }

    private static void drawDiagonalBars(Graphics graphics,
            int x, int y, int direction, int length,
            int color) {
        if (color >= 0)
            graphics.setColor(color);
        for (int i = 0; i < length / 2; i++) {
            if (direction == 2) {
                graphics.drawLine(x + i, y + i, x + i,
                        y + i + length - i * 2);
            } else if (direction == 1) {
                graphics.drawLine(x - i, y + i, x - i,
                        y + i + length - i * 2);
            } else if (direction == 3) {
                graphics.drawLine(x + i, y - i,
                        x + i + length - i * 2, y - i);
            } else {
                graphics.drawLine(x + i, y + i,
                        x + i + length - i * 2, y + i);
            }
        }
    }

    private static void loadImages() {
        try {
            imageA = Image.createImage("");
            dotImage = Image
                    .createImage("");
            imageC = Image
                    .createImage("");
            frameImage = Image
                    .createImage("");
        } catch (Exception e) {
        }
    }

    private static void releaseImages() {
        imageA = null;
        dotImage = null;
        imageC = null;
        frameImage = null;
    }

    private static void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        int progressWidth = canvasWidth * 80 / 100;
        int progressY;
        if (imageA != null) {
            int contentHeight = imageA.getHeight() + 10 + 10;
            int titleY = (canvasHeight
                    - contentHeight) / 2;
            int borderY = titleY + 110;
            int dotY = borderY;
            int dot2Y = borderY;
            drawImageIfPresent(graphics, imageA,
                    canvasWidth / 2, titleY,
                    Graphics.TOP | Graphics.HCENTER);
            progressY = titleY + (contentHeight - 10);
            boolean blink;
            if (frameImage != null
                    || dotImage != null || imageC != null) {
                int borderX = (canvasWidth
                        - imageA.getWidth()) / 2;
                int dotX = borderX;
                int dot2X = borderX;
                // The dots move with the loading progress.
                if (progress < 15) {
                    dotX -= 2;
                    dot2X -= 2;
                    dotY += 2;
                    dot2Y += 2;
                } else if (progress >= 20) {
                    if (progress < 35) {
                        dotY += 2;
                        dot2Y += 2;
                    } else if (progress >= 55
                            && progress < 80) {
                        dotX += 2;
                        dot2X += 2;
                        dotY += 2;
                        dot2Y += 2;
                    }
                }
                blink = progress % 10 == 0;
                if (!blink) {
                    graphics.setClip(0xa + borderX, borderY - 4,
                            frameImage.getWidth(),
                            frameImage.getHeight());
                    drawImageIfPresent(graphics,
                            frameImage,
                            0xa + borderX, borderY - 4,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0xe + dotX, dotY, 6, 6);
                    drawImageIfPresent(graphics,
                            dotImage,
                            0xe + dotX, dotY - 24,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.setClip(0x17 + dot2X, dot2Y, 6, 6);
                    drawImageIfPresent(graphics,
                            dotImage,
                            0x17 + dot2X, dot2Y - 24,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(0xe + borderX - 4, borderY - 4,
                            imageC.getWidth(),
                            imageC.getHeight());
                    drawImageIfPresent(graphics, imageC,
                            0xe + borderX - 4, borderY - 4,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            progressY = (canvasHeight - 10) / 2;
        }
        if (progress > 0) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0x888888);
            graphics.fillRoundRect((canvasWidth - progressWidth) / 2,
                    progressY, progressWidth, 10, 3, 3);
            drawGradientBar(graphics,
                    (canvasWidth - progressWidth) / 2,
                    progressY + 1, progressWidth / 2, 7,
                    0x88, 0x88, 0x88, 0xEE,
                    0xEE, 0xEE, false);
            drawGradientBar(graphics,
                    (canvasWidth - progressWidth) / 2
                            + progressWidth / 2,
                    progressY + 1, progressWidth / 2, 7, 0xEE,
                    0xEE, 0xEE, 0x88, 0x88, 0x88,
                    false);
            int kWidth = Math.min(
                    progress * (progressWidth - 2) / 100,
                    progressWidth - 2);
            graphics.setColor(0xCC0000);
            graphics.fillRoundRect((canvasWidth - progressWidth) / 2 + 1,
                    progressY + 1, kWidth, 8, 3, 3);
        }
    }

    private static void resetDotState() {
        pathBlocked = false;
        finished = true;
    }

    private static void advanceFlip() {
        flipCounter++;
        pathBlocked = true;
    }

    static int countSteps() {
        int steps = 0;
        for (int pos = 0; pos <= bonusLevel; pos += 200 + 10 * steps) {
            steps++;
        }
        steps--;
        return steps;
    }

    private static void paintDots(Graphics graphics) {
        int bonusLeft;
        if ((bonusLeft = countSteps()
                % ("".length() + 1)) == 0) {
            if (countSteps() <= 0
                    || flipCounter == 0)
                flipCounter = 0;
            else {
                fullDotsShown = true;
            }
        }
        if (bonusLeft > flipCounter)
            advanceFlip();
        if (pathBlocked)
            bonusLeft--;
        if (fullDotsShown)
            bonusLeft = "".length();
        for (int i = 0; i < bonusLeft; i++) {
            if (i == colorPalette.length)
                graphics.setColor(colorPalette[0]);
            else
                graphics.setColor(colorPalette[i]);
            int bonusLeftX,
                    bonusLeftYOffset, bonusLeftY;
            bonusLeftX = centerX - 7
                    * "".length()
                    / 2
                    + 7 * i;
            bonusLeftYOffset = 7 + 2;
            bonusLeftY = screenHeight - bonusLeftYOffset;
            graphics.setClip(bonusLeftX, bonusLeftY, 5, 5);
            graphics.fillRect(bonusLeftX + 1, bonusLeftY + 1,
                    3, 3);
            graphics.drawLine(bonusLeftX + 2, bonusLeftY,
                    bonusLeftX + 2, bonusLeftY);
            graphics.drawLine(bonusLeftX, bonusLeftY + 2,
                    bonusLeftX, bonusLeftY + 2);
            graphics.drawLine(bonusLeftX + 4, bonusLeftY + 2,
                    bonusLeftX + 4, bonusLeftY + 2);
            graphics.drawLine(bonusLeftX + 2, bonusLeftY + 4,
                    bonusLeftX + 2, bonusLeftY + 4);
        }
        if (pathBlocked)
            resetDotState();
        if (imageReadyA)
            clearRepaintFlag();
    }

    private static void clearRepaintFlag() {
        imageReadyA = false;
        finished = true;
    }

    private static void loadSounds() {
        try {
            DataInputStream inputStream = new DataInputStream(soundName
                    .getClass().getResourceAsStream(soundName));
            int numSounds = inputStream.readUnsignedByte();
            inputStream.readUnsignedShort();
            for (int i = 0; i < numSounds; i++) {
                inputStream.readInt();
                int numIds;
                int[] ids = new int[(numIds = inputStream
                        .readUnsignedByte())];
                inputStream.readUnsignedByte();
                int dataToSkip = inputStream
                        .readUnsignedByte();
                for (int j = 0; j < numIds; j++) {
                    ids[j] = inputStream.readUnsignedByte();
                    inputStream.skip(dataToSkip);
                }
                int dataLength = inputStream.readUnsignedShort();
                Sound sound = null;
                byte[] data = new byte[dataLength];
                readFully(inputStream, data, 0,
                        dataLength);
                char type = "\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002"
                        .charAt(ids[0]);
                switch (type) {
                    case '\u0002':
                        sound = new Sound(data, 1);
                        break;
                    case '\u0004':
                        sound = new Sound(data, 5);
                        break;
                    default:
                        break;
                }
                sound.setGain(63);
                for (int j = 0; j < ids.length; j++)
                    sounds[ids[j]] = sound;
            }
            inputStream.close();
        } catch (Exception e) {
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void stopSound() {
        sendSoundCommand(-1, 1);
    }

    public static void clearFinishedSound() {
        if (currentSoundIndex == -1) {
            return;
        }
        if (sounds[currentSoundIndex].getState() == 1) {
            currentSoundIndex = -1;
        }
    }

    public static void sendSoundCommand(int soundIndex, int command) {
        soundAction(soundIndex, command, 0);
    }

    // Commands: 0 play, 1 stop and forget, 2 stop, 3 resume a stopped looped sound.
    public static void soundAction(int soundIndex, int musicAction, int options) {
        switch (musicAction) {
            default:
                break;
            case 0:
                if (!soundEnabled || soundIndex < 0
                        || soundIndex >= sounds.length) {
                    return;
                }
                try {
                    char type;
                    if ((type = "\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002"
                            .charAt(soundIndex)) != -1) {
                        sendSoundCommand(-1, 1);
                        loopSound = (options
                                & 1) != 0;
                        if ((options & 1) != 0) {
                            sounds[soundIndex].play(0);
                        } else {
                            sounds[soundIndex].play(1);
                        }
                        currentSoundIndex = soundIndex;
                    }
                } catch (Exception e) {
                }
                break;
            case 1:
                loopSound = false;
                resumeSoundIndex = -1;
            case 2:
                if (currentSoundIndex != -1) {
                    try {
                        if (sounds[currentSoundIndex].getState()
                                == 0)
                            sounds[currentSoundIndex].stop();
                        if (loopSound) {
                            resumeSoundIndex = currentSoundIndex;
                        }
                        currentSoundIndex = -1;
                    } catch (Exception e) {
                    }
                }
                break;
            case 3:
                if (!soundEnabled) {
                    sendSoundCommand(-1, 1);
                    break;
                }
                if (resumeSoundIndex != -1) {
                    if (loopSound)
                        soundAction(resumeSoundIndex, 0,
                                1);
                    resumeSoundIndex = -1;
                    break;
                }
                break;
        }
    }

    private static void drawGradientBar(Graphics graphics,
            int x, int y, int width, int height,
            int r1, int g1, int b1,
            int r2, int g2, int b2,
            boolean direction) {
        int inc;
        if (direction)
            inc = height;
        else
            inc = width;
        // Colour channels are kept scaled by 10000 to step in fractions.
        int rStep = (10000 * (r2 - r1)) / inc;
        int gStep = (10000 * (g2 - g1)) / inc;
        int bStep = (10000 * (b2 - b1)) / inc;
        int red = 10000 * r1;
        int green = 10000 * g1;
        int blue = 10000 * b1;
        for (int i = 0; i < inc;) {
            graphics.setColor(red / 10000, green / 10000, blue / 10000);
            if (direction)
                graphics.drawLine(x, y + i, x + width,
                        y + i);
            else
                graphics.drawLine(x + i, y, x + i,
                        y + height);
            i++;
            red += rStep;
            green += gStep;
            blue += bStep;
        }
    }
}
