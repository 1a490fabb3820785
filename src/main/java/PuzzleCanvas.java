import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends FullCanvas {
    static PuzzleCanvas instance;
    static int screenWidth, screenHeight, centerX, centerY, canvasWidth = -1, canvasHeight = -1;
    static boolean barVisible = false;
    static int softBarStyle = 1, softBarColor = 0;
    static boolean paused = false, clearScreenPending = false;
    static String imagePackName = "/i";
    static short[] pixelBuffer;
    static short[] spritePalette = new short[256];
    static String pendingText;
    static int lineCount;
    static int firstVisibleLine;
    static int visibleLineCount;
    static int layoutWidth;
    static int textBoxHeight;
    private static int fontIndex;
    private static int textLineHeight;
    private static int[] lineRanges = new int[196];
    private static boolean hasScrollBar;
    private static int wrapWidth;
    static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    static final int[] fontStyles = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED};
    static final int[] fontFaces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
    static final int gemKindCount = "".length();
    static final int lastIndex = "".length() - 1;
    static final char lastGemKind = (char) (PuzzleCanvas.gemKindCount - 1);
    static final int bombLayer = PuzzleCanvas.gemKindCount;
    static final int coverLayer = PuzzleCanvas.bombLayer + 1;
    static final int clearedLayer = PuzzleCanvas.coverLayer + 1;
    static final int INDEX_3 = PuzzleCanvas.clearedLayer + 1;
    static final int INDEX_4 = PuzzleCanvas.INDEX_3 + 1;
    static final int INDEX_5 = PuzzleCanvas.INDEX_4 + 1;
    static final int INDEX_6 = PuzzleCanvas.INDEX_5 + 1;
    static final int INDEX_7 = PuzzleCanvas.INDEX_6 + 1;
    static final int INDEX_8 = PuzzleCanvas.INDEX_7 + 1;
    static final int INDEX_9 = PuzzleCanvas.INDEX_8 + 1;
    static final int INDEX_10 = PuzzleCanvas.INDEX_9 + 1;
    static final int INDEX_11 = PuzzleCanvas.INDEX_10 + 1;
    static final int INDEX_12 = PuzzleCanvas.INDEX_11 + 1;
    static final int INDEX_13 = PuzzleCanvas.INDEX_12 + 1;
    static final int INDEX_14 = PuzzleCanvas.INDEX_13 + 1;
    static final int INDEX_15 = PuzzleCanvas.INDEX_14 + 1;
    static final int bigGemLayer = PuzzleCanvas.INDEX_15 + 1;
    static final int groupLayer = PuzzleCanvas.bigGemLayer + 1;
    static final int blastFallLayer = PuzzleCanvas.groupLayer + 1;
    static final int INDEX_19 = PuzzleCanvas.blastFallLayer + 1;
    static final int INDEX_20 = PuzzleCanvas.INDEX_19 + 1;
    static final int INDEX_21 = PuzzleCanvas.INDEX_20 + 1;
    static final int INDEX_22 = PuzzleCanvas.INDEX_21 + 1;
    static final int INDEX_23 = PuzzleCanvas.INDEX_22 + 1;
    static final int INDEX_24 = PuzzleCanvas.INDEX_23 + 1;
    static final int INDEX_25 = PuzzleCanvas.INDEX_24 + 1;
    static final int INDEX_26 = PuzzleCanvas.INDEX_25 + 1;
    static final int INDEX_COUNT = PuzzleCanvas.INDEX_26 + 1 - PuzzleCanvas.gemKindCount;
    static final int layerCount = PuzzleCanvas.gemKindCount + PuzzleCanvas.INDEX_COUNT;
    static final int[] slotStates = new int[5];
    static final int[] pushedKinds = new int[4];
    static final int allGemKindsMask = (1 << PuzzleCanvas.gemKindCount) - 1;
    static final long[] bitBoards = new long[PuzzleCanvas.layerCount];
    static final long[] scratchBoard = new long[PuzzleCanvas.layerCount];
    static final long[] scratchCopy = new long[PuzzleCanvas.layerCount];
    static final long[] newBoard = new long[PuzzleCanvas.layerCount];
    static final int[] cellFrames = new int[36];
    static final long[] groupMasks = new long[13];
    static final int[] groupKinds = new int[13];
    static final int[] matchScores = new int[13];
    static final boolean[] groupMadeBomb = new boolean[13];
    static final int[] columnHeights = new int[10];
    static final int[] columnBuffer = new int[30];
    static final int[] cachedRows = new int[30];
    static final int[] cachedCols = new int[30];
    static final int[] cachedSlots = new int[30];
    static final boolean[] needsRefresh = new boolean[30];
    static final int[] cachedKinds = new int[30];
    static final int[] outlineLengths = new int[12];
    static final int[] trailPositions = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] clearTimers = new int[36];
    static final int[] cellKinds = new int[36];
    static final int[] fillStack = new int[36];
    static final int[] untriedKinds = new int[36];
    static final int[] fallDistances = new int[36];
    static int coverChanceCap = 0;
    static int maxCovers = 0;
    static boolean coverSpawnAllowed = true;
    static int bigGemPos = -1;
    static boolean matchSoundPlayed = false;
    static int bigGemKind = -1;
    static boolean bigGemDropping = false;
    static int pushColumn = -1;
    static int pushCount = -1;
    static int minorCount = -1;
    static boolean fullLineMatched = false;
    static boolean sevenGemGroup = false;
    static boolean eightGemGroup = false;
    static boolean hintUsed = false;
    static boolean noHintGame = false;
    static long totalGemsCleared = 0L;
    static boolean threeGroupsAtOnce = false;
    static boolean fourGroupsAtOnce = false;
    static int lives = 2;
    static boolean replacingBoard = false;
    static long firstColumnMask = 0L;
    static int groupCount;
    static int fillStackSize;
    static int slideRow;
    static int slideColumn;
    static int pairedSlideRow = -1;
    static int pairedSlideColumn = -1;
    static int slideX;
    static int slideY;
    static int rowSteps;
    static int columnSteps;
    static int maxFallDistance;
    static int fallTicks;
    static int bombFlashTimer = -1;
    static int bonusFlashTimer = -1;
    static int collectAnim = -1;
    static int comboLevel = 1;
    static int firstCoverRingSize = -1;
    static int secondCoverRingSize = -1;
    static long droppingCoverMask = 0L;
    static int savedRowSteps;
    static int savedColumnSteps;
    static int savedSlideX;
    static int savedSlideY;
    static boolean snappingBack;
    static boolean savedSnappingBack;
    static int score = 0;
    static int uncountedScore;
    static int energy = 0;
    static int energyGoal;
    static int levelEndBonus = 0;
    static int moveRow;
    static int moveCol;
    static int pivotRow;
    static int pivotCol;
    static boolean bigGemAllowed = true;
    static int frameTick;
    static int cursorRow = -1;
    static int cursorCol = 3;
    static int lastCursorRow = -1;
    static int lastCursorColumn = -1;
    static int activeTrailMask = 0;
    static int keyMask = 0;
    static long explodedBombs;
    static boolean skipNext = false;
    static int copiedRows = 0;
    static long frameChangedCells = 0L;
    static int dirtyRows = -1;
    static int dirtyColumns = -1;
    static int menuFlags;
    static boolean musicRequested = false;
    static int menuInputFlags;
    static int menuScreen;
    private static final String achievementNameIds = "TUVWXYZ[\\]^_`abcde";
    static final boolean[] achievementUnlocked = new boolean["TUVWXYZ[\\]^_`abcde".length()];
    static final int[] galleryOrder = new int["TUVWXYZ[\\]^_`abcde".length()];
    static int galleryIndex = 0;
    static final String[] menuItems = new String[32];
    static int menuLength;
    static int menuSelection;
    static int stateTicks;
    static boolean gameOverSoundPlayed = false;
    static int currentState = 1;
    static int resumeCanvasState = -1;
    static final int[] softKeyLabelTable = {};
    static final int[] softKeySlotTable = {};
    static int transitionStep = 0;
    static int savedTransitionStep = 0;
    static int pickedMenuIndex = -1;
    static int nameCursor = 0;
    static int nameLetter = 0;
    static String descriptionIndices = null;
    static final int[] gallerySparkles = new int[16];
    static int achievementTextWidth = 0;
    static int descriptionWidth;
    static boolean scorePanelPending;
    static boolean stageEnding = false;
    static boolean redrawNeeded = true;
    static int slideInTicks = 10;
    static int originX = 0;
    static int originY = 0;
    static int particleSpacing;
    static int boardX;
    static int boardY;
    static int marginY;
    static int statusOffsetY;
    static int boardSize;
    static final int[] colorPalette;
    static final int[] PALETTE;
    static final int[][] outlines;
    static final int[] particles;
    static final int[] sparkleOffsets;
    static int mode4Score;
    static boolean gameVisible;
    static int pathLimit;
    static int maxOutlineLength;
    static int overlayTimer;
    static int shownDotCount;
    static int flashY;
    static int progressColorIndex;
    static int highlightColor;
    static boolean newDotPending;
    static final int[] edgeStarts;
    static final int[] edgeEnds;
    static int fallenPixels;
    static final int[] pathPoolIndex;
    static int iconFade;
    static Image titleImage;
    static Image dotImage;
    static Image blinkImage;
    static Image frameImage;
    static boolean repaintPending;
    static boolean fullDotsShown;
    static int cycleLength;
    static int halfCycleLength;
    static boolean fullRepaint;
    static final Image bufferImage;
    static final Graphics backBuffer;
    static boolean allLanded;
    static int lastDrawnScore;
    public static boolean soundEnabled;
    private static Sound[] sounds;
    private static String soundName;
    private static int currentSoundIndex;
    private static int resumeSoundIndex;
    private static boolean loopSound;
    private static int heldKeys;
    private static int pressedKeys;
    private static boolean numericKeysOnly;
    private static int softKeyMargin;
    static String[] softKeyLabels;
    static int[] softKeySlots;
    static int[] softKeyCommands;
    static int lineHeight;
    private static int loadedGroupMask;
    static int progress;
    static long lastRepaintTime;
    static long progressStart;
    static final Random random;
    static byte[] paletteData;
    static short[] paletteOffsets;
    private static int[] crcTable;
    static byte[] pngBuffer;

    static {
        "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
        boardX = 0;
        boardY = 0;
        marginY = 0;
        statusOffsetY = 54;
        boardSize = 114;
        colorPalette = new int[]{};
        PALETTE = new int[]{};
        outlines = new int[12][64];
        particles = new int[40];
        sparkleOffsets = new int[40];
        mode4Score = 0;
        pathLimit = 0;
        maxOutlineLength = 0;
        shownDotCount = 0;
        flashY = 0;
        progressColorIndex = 13;
        highlightColor = 12288;
        newDotPending = false;
        edgeStarts = new int[128];
        edgeEnds = new int[128];
        fallenPixels = 0;
        pathPoolIndex = new int[16];
        iconFade = -1;
        titleImage = null;
        dotImage = null;
        blinkImage = null;
        frameImage = null;
        repaintPending = false;
        fullDotsShown = false;
        fullRepaint = true;
        bufferImage = Image.createImage(boardSize, boardSize);
        backBuffer = bufferImage.getGraphics();
        lastDrawnScore = -1;
        soundEnabled = true;
        sounds = new Sound[22];
        soundName = "";
        currentSoundIndex = -1;
        resumeSoundIndex = -1;
        loopSound = false;
        heldKeys = 0;
        pressedKeys = 0;
        numericKeysOnly = false;
        softKeyMargin = 0;
        softKeyCommands = new int[2];
        loadedGroupMask = 0;
        progress = -1;
        lastRepaintTime = 0L;
        random = new Random();
    }
    
    public PuzzleCanvas() {
        PuzzleCanvas.instance = this;
        PuzzleCanvas.screenWidth = 128;
        PuzzleCanvas.canvasWidth = 128;
        PuzzleCanvas.screenHeight = 160;
        PuzzleCanvas.canvasHeight = 160;
        PuzzleCanvas.centerX = (PuzzleCanvas.screenWidth >> 1) + (PuzzleCanvas.screenWidth & 1);
        PuzzleCanvas.centerY = (PuzzleCanvas.screenHeight >> 1) + (PuzzleCanvas.screenHeight & 1);
        DeviceControl.setLights(0, 100);
        PuzzleCanvas.lastInputTime = System.currentTimeMillis();
        PuzzleCanvas.lightsOn = true;
    }

    public final void paint(final Graphics graphics) {
        if (PuzzleCanvas.paused) {
            this.showNotify();
        }
        // Turn the backlight off after two minutes without input
        if (System.currentTimeMillis() - PuzzleCanvas.lastInputTime > 120000L) {
            if (PuzzleCanvas.lightsOn) {
                DeviceControl.setLights(0, 0);
                PuzzleCanvas.lightsOn = false;
            }
        } else if (!PuzzleCanvas.lightsOn) {
            DeviceControl.setLights(0, 100);
            PuzzleCanvas.lightsOn = true;
        }
        if (PuzzleCanvas.clearScreenPending && !PuzzleCanvas.paused) {
            graphics.setColor(0);
            graphics.setClip(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
            graphics.fillRect(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
            PuzzleCanvas.fullRepaint = true;
            PuzzleCanvas.clearScreenPending = false;
        }
        if (PuzzleCanvas.progress < 0) {
            if (Game.running) {
                PuzzleCanvas.paintSafely(graphics);
                if (PuzzleCanvas.barVisible) {
                    drawSoftKeys(graphics, 16777215, PuzzleCanvas.softBarStyle, PuzzleCanvas.softBarColor);
                }
            }
        } else {
            paintTitle(graphics);
        }
    }

    protected final void keyPressed(final int keyCode) {
        PuzzleCanvas.lastInputTime = System.currentTimeMillis();
        pressKey(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        PuzzleCanvas.lastInputTime = System.currentTimeMillis();
        releaseKey(keyCode);
    }

    protected final void hideNotify() {
        sendSoundCommand(-1, 2);
        PuzzleCanvas.paused = true;
        Game.instance.pauseApp();
    }

    protected final void showNotify() {
        sendSoundCommand(-1, 3);
        clearKeys();
        PuzzleCanvas.paused = false;
        PuzzleCanvas.clearScreenPending = true;
    }

    private static void loadFonts() {
        loadResources();
    }

    static void loadLanguage(final int language) {
        if (PuzzleCanvas.labels[0] == null) {
            loadStringTable("", 0, 10);
        }
        loadStringTable(new StringBuffer().append("").append(PuzzleCanvas.labels["".charAt(language)]).toString(), 10, 124);
    }

    private static void loadStringTable(final String resourceName, final int firstIndex, final int labelCount) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            for (int i = 0; i < labelCount; ++i) {
                PuzzleCanvas.labels[firstIndex + i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    static int measureLabel(final int labelId, final int width, final int height, final int fontId, final boolean withBar) {
        return layoutText(PuzzleCanvas.labels[labelId], 0, PuzzleCanvas.labels[labelId].length(), width, height, fontId, withBar);
    }

    private static void drawSprite(final Graphics graphics, final int imageId, final int x, final int y, final int anchor) {
        drawSpriteFlags(graphics, imageId, x, y, anchor, 0);
    }

    private static void drawSpriteFlags(final Graphics graphics, final int imageId, int x, int y, final int anchor, final int transform) {
        final int orientation = transform ^ "".charAt(imageId);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int manipulation = 0;
        if ((orientation & 0x1) != 0x0) {
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((orientation & 0x2) != 0x0) {
            manipulation |= DirectGraphics.FLIP_VERTICAL;
        }
        if ((orientation & 0x8) != 0x0) {
            manipulation |= DirectGraphics.ROTATE_90;
        }
        if (PuzzleCanvas.images[imageId] == null) {
            return;
        }
        // Raw sprite: header (width, height, transparent index, palette size), 12-bit palette, then 4- or 8-bit pixels
        if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(imageId) == '\u0001') {
            if (PuzzleCanvas.pixelBuffer == null && PuzzleCanvas.pixelBufferSize > 0) {
                PuzzleCanvas.pixelBuffer = new short[PuzzleCanvas.pixelBufferSize];
            }
            final int imageWidth = getImageWidth(imageId);
            final int imageHeight = getImageHeight(imageId);
            switch (anchor & 0xD) {
                case 1: {
                    x -= imageWidth / 2;
                    break;
                }
                case 8: {
                    x -= imageWidth - 1;
                    break;
                }
                default:
                    break;
            }
            switch (anchor & 0x32) {
                case 2: {
                    y -= imageHeight / 2;
                    break;
                }
                case 32: {
                    y -= imageHeight - 1;
                    break;
                }
                default:
                    break;
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            final byte[] spriteData = (byte[])PuzzleCanvas.images[imageId];
            final int transparentIndex = (spriteData[4] << 8) + (spriteData[5] & 0xFF);
            final int paletteSize = (spriteData[6] << 8) + (spriteData[7] & 0xFF);
            int drawX = Math.max(x, clipX);
            final int drawY = Math.max(y, clipY);
            int drawWidth = Math.min(x + imageWidth, clipX + clipWidth) - drawX;
            final int drawHeight = Math.min(y + imageHeight, clipY + clipHeight) - drawY;
            if (drawWidth > 0 && drawHeight > 0) {
                int dataOffset = 8;
                int outIndex = 0;
                for (int p = 0; p < paletteSize; ++p) {
                    PuzzleCanvas.spritePalette[p] = (short)(0xF000 | (spriteData[dataOffset] & 0xF0) << 4 | (spriteData[dataOffset + 1] & 0xF0) | (spriteData[dataOffset + 2] & 0xF0) >> 4);
                    dataOffset += 3;
                }
                if (PuzzleCanvas.imagePaletteIds[imageId] != -1) {
                    int overrideOffset = PuzzleCanvas.paletteOffsets[PuzzleCanvas.imagePaletteIds[imageId]];
                    for (int overrideCount = PuzzleCanvas.paletteData[overrideOffset++] & 0xFF, j = 0; j < overrideCount; ++j) {
                        final byte colorIndex = PuzzleCanvas.paletteData[overrideOffset++];
                        PuzzleCanvas.spritePalette[colorIndex] = (short)(0xF000 | (PuzzleCanvas.paletteData[overrideOffset] & 0xF0) << 4 | (PuzzleCanvas.paletteData[overrideOffset + 1] & 0xF0) | (PuzzleCanvas.paletteData[overrideOffset + 2] & 0xF0) >> 4);
                        overrideOffset += 3;
                    }
                }
                if (transparentIndex != -1) {
                    PuzzleCanvas.spritePalette[transparentIndex] = 0;
                }
                int srcLeft = drawX - x;
                int srcTop = drawY - y;
                if ((orientation & 0x1) != 0x0) {
                    srcLeft = imageWidth - (drawWidth + srcLeft);
                }
                if ((orientation & 0x2) != 0x0) {
                    srcTop = imageHeight - (drawHeight + srcTop);
                }
                int srcRight = drawWidth + srcLeft;
                final int srcBottom = drawHeight + srcTop;
                if (paletteSize <= 16) {
                    // Two pixels per byte: align the visible span to whole bytes
                    if ((srcLeft & 0x1) == 0x1) {
                        --srcLeft;
                        --drawX;
                        ++drawWidth;
                    }
                    if ((srcRight & 0x1) == 0x1) {
                        ++srcRight;
                        ++drawWidth;
                    }
                    int bytesPerRow = imageWidth >> 1;
                    if ((imageWidth & 0x1) == 0x1) {
                        ++bytesPerRow;
                    }
                    final int topOffset = srcTop * bytesPerRow;
                    int rowStart = dataOffset + topOffset + (srcLeft >> 1);
                    int rowEnd = dataOffset + topOffset + (srcRight >> 1);
                    try {
                        for (int row = srcTop; row < srcBottom; ++row) {
                            for (int byteIndex = rowStart; byteIndex < rowEnd; ++byteIndex) {
                                final byte pixelPair = spriteData[byteIndex];
                                PuzzleCanvas.pixelBuffer[outIndex] = PuzzleCanvas.spritePalette[pixelPair >> 4 & 0xF];
                                PuzzleCanvas.pixelBuffer[outIndex + 1] = PuzzleCanvas.spritePalette[pixelPair & 0xF];
                                outIndex += 2;
                            }
                            rowStart += bytesPerRow;
                            rowEnd += bytesPerRow;
                        }
                    } catch (Exception ex) {}
                } else {
                    int rowOffset = imageWidth * srcTop;
                    for (int k = srcTop; k < srcBottom; ++k) {
                        for (int srcX = srcLeft; srcX < srcRight; ++srcX) {
                            PuzzleCanvas.pixelBuffer[outIndex] = PuzzleCanvas.spritePalette[spriteData[rowOffset + srcX + dataOffset] & 0xFF];
                            ++outIndex;
                        }
                        rowOffset += imageWidth;
                    }
                }
                directGraphics.drawPixels(PuzzleCanvas.pixelBuffer, true, 0, drawWidth, drawX, drawY, drawWidth, drawHeight, manipulation, 4444);
            }
        } else {
            if (manipulation == 0) {
                graphics.drawImage((Image)PuzzleCanvas.images[imageId], x, y, anchor);
                return;
            }
            directGraphics.drawImage((Image)PuzzleCanvas.images[imageId], x, y, anchor, manipulation);
        }
    }

    private static void drawImageIfPresent(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    private static void loadImageData(final int imageId, byte[] data, final int offset, final int length) {
        final int entry = "".charAt(imageId);
        final int orientation = entry & 0x000B;
        final int paletteBits = entry & 0xFFFF ^ orientation;
        if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(imageId) == '\u0001') {
            int dataSourceId;
            if ((dataSourceId = findLoadedVariant(imageId, 0, 65535)) == -1) {
                for (dataSourceId = imageId; "".charAt(dataSourceId) != '\0'; --dataSourceId) {}
                PuzzleCanvas.images[dataSourceId] = new byte[length];
                System.arraycopy(data, offset, PuzzleCanvas.images[dataSourceId], 0, length);
                PuzzleCanvas.imagePaletteIds[dataSourceId] = -1;
                final int imageWidth = getImageWidth(imageId);
                final int imageHeight = getImageHeight(imageId);
                if (imageWidth * imageHeight > PuzzleCanvas.pixelBufferSize) {
                    PuzzleCanvas.pixelBufferSize = (imageWidth + 1) * imageHeight;
                }
            }
            if (dataSourceId != imageId) {
                PuzzleCanvas.images[imageId] = PuzzleCanvas.images[dataSourceId];
                PuzzleCanvas.imagePaletteIds[imageId] = PuzzleCanvas.imagePaletteIds[dataSourceId];
                if (paletteBits != 0) {
                    PuzzleCanvas.imagePaletteIds[imageId] = (byte)(paletteBits >> 8);
                }
            }
        } else {
            int imageSourceId;
            if ((imageSourceId = findLoadedVariant(imageId, paletteBits, 11)) == -1) {
                if (paletteBits != 0) {
                    data = transformPng(data, offset, length, paletteBits);
                }
                PuzzleCanvas.images[imageId] = Image.createImage(data, offset, length);
                return;
            }
            PuzzleCanvas.images[imageId] = PuzzleCanvas.images[imageSourceId];
        }
    }

    private static int getImageWidth(final int imageId) {
        if (PuzzleCanvas.images[imageId] != null) {
            if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(imageId) == '\u0001') {
                final byte[] spriteData = (byte[])PuzzleCanvas.images[imageId];
                return (spriteData[0] << 8) + (spriteData[1] & 0xFF);
            }
            return ((Image)PuzzleCanvas.images[imageId]).getWidth();
        } else {
            return 0;
        }
    }

    private static int getImageHeight(final int imageId) {
        if (PuzzleCanvas.images[imageId] != null) {
            if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(imageId) == '\u0001') {
                final byte[] spriteData = (byte[])PuzzleCanvas.images[imageId];
                return (spriteData[2] << 8) + (spriteData[3] & 0xFF);
            }
            return ((Image)PuzzleCanvas.images[imageId]).getHeight();
        } else {
            return 0;
        }
    }

    private static void updateViewport() {
        PuzzleCanvas.screenWidth = PuzzleCanvas.canvasWidth;
        PuzzleCanvas.screenHeight = PuzzleCanvas.canvasHeight;
        if (PuzzleCanvas.barVisible && PuzzleCanvas.softBarStyle == 1) {
            PuzzleCanvas.screenHeight -= softBarHeight();
        }
        PuzzleCanvas.centerX = (PuzzleCanvas.screenWidth >> 1) + (PuzzleCanvas.screenWidth & 1);
        PuzzleCanvas.centerY = (PuzzleCanvas.screenHeight >> 1) + (PuzzleCanvas.screenHeight & 1);
    }

    private static int layoutText(String text, int start, int length, int width, int height, int fontId, boolean withBar) {
        char breakChar = '\0';
        if (text.charAt(0) == '@') {
            breakChar = text.charAt(1);
            start += 2;
            length -= 2;
        }

        pendingText = text;
        layoutWidth = width;
        textBoxHeight = height;
        fontIndex = fontId;
        textLineHeight = getFontHeight(fontId);
        lineCount = 0;
        firstVisibleLine = 0;
        visibleLineCount = textBoxHeight / textLineHeight;
        wrapWidth = layoutWidth;
        hasScrollBar = withBar;
        if (withBar) wrapWidth -= 6;

        int lineW = 0;
        int lineStart = start;
        int wordW = 0;
        int wordStart = start;
        int end = start + length;
        int lastNonSpaceEnd = start;
        int lastSpacePos = start - 1;

        for (int i = start; i < end; i++) {
            char ch;
            if (!(isNewline(ch = text.charAt(i)) || ch == breakChar)) {
                int charW = measureChar(ch, fontIndex);
                int next = lineW + charW;
                if (isSpace(ch)) {
                    if (lastSpacePos < i - 1) lastNonSpaceEnd = i;
                    wordW = 0;
                    wordStart = i + 1;
                    lastSpacePos = i;
                    lineW = next;
                } else if (next > wrapWidth) {
                    if (wordStart > lineStart) {
                        lineRanges[lineCount++] = lineStart << 16 | lastNonSpaceEnd - lineStart;
                        lineStart = wordStart;
                        lineW = wordW + charW;
                    } else {
                        lineRanges[lineCount++] = lineStart << 16 | i - lineStart;
                        lineStart = i;
                        lineW = charW;
                        wordW = charW;
                        wordStart = i;
                    }
                } else {
                    lineW = next;
                    wordW += charW;
                }
            } else {
                lineRanges[lineCount++] = lineStart << 16 | i - lineStart;
                lineStart = i + 1;
                lineW = 0;
                wordW = 0;
                wordStart = i + 1;
            }
        }

        if (lineW > 0)
            lineRanges[lineCount++] = lineStart << 16 | end - lineStart;

        if (lineCount < visibleLineCount)
            visibleLineCount = lineCount;

        return wrapWidth;
    }

    private static final boolean isSpace(char c) {
        return c == ' ' || c == 9;
    }

    private static boolean isNewline(char c) {
        return c == 10;
    }

    private static void drawLines(Graphics g, int x, int y, int align) {
        if (lineCount <= 0) return;

        int lineY = y;
        int lineX = x;
        if (align == 2) lineX += wrapWidth / 2;
        else if (align == 3) lineX += wrapWidth;

        int endLine = firstVisibleLine + visibleLineCount;
        for (int i = firstVisibleLine; i < endLine; i++) {
            int off = lineRanges[i] >> 16 & 0xFFFF;
            int len = lineRanges[i] & 0xFFFF;
            if (len > 0) {
                drawAligned(g, pendingText, off, len, lineX, lineY, fontIndex, align);
            }
            lineY += textLineHeight;
        }

        // Scroll bar with arrows when not all lines fit
        if (hasScrollBar && visibleLineCount < lineCount) {
            g.setColor(scrollBarColor);
            int barX = x + wrapWidth + 1;
            for (int d = 0; d < 4; d++) {
                g.drawLine(barX + 2 - d / 2, y + 1 + d, barX + 2 + d / 2, y + 1 + d);
                g.drawLine(barX + 2 - d / 2, y + textBoxHeight - 1 - d, barX + 2 + d / 2, y + textBoxHeight - 1 - d);
            }
            int trackH = textBoxHeight - 8;
            int arrowHeight = 4;
            int barH = trackH - arrowHeight;
            int thumbHeight = Math.min(visibleLineCount * barH / lineCount, textBoxHeight);
            int barY = y + arrowHeight + 2 + firstVisibleLine * (barH - thumbHeight) / (lineCount - visibleLineCount);
            g.fillRect(barX, barY, 4, thumbHeight);
        }
    }

    private static void scrollBy(int delta) {
        if (delta < 0)
            firstVisibleLine = Math.max(0, firstVisibleLine + delta);
        else
            firstVisibleLine = Math.min(lineCount - visibleLineCount, firstVisibleLine + delta);
    }

    private static int drawInt(Graphics g, int value, int x, int y, int fontId) {
        int xOff = 0;
        if (value < 0) {
            drawChar(g, '-', x, y, fontId);
            xOff += measureChar('-', fontId);
            value = -value;
        }
        if (value > 9)
            xOff += drawInt(g, value / 10, x + xOff, y, fontId);
        char c = (char) (48 + value % 10);
        drawChar(g, c, x + xOff, y, fontId);
        xOff += measureChar(c, fontId);
        return xOff;
    }

    private static int measureInt(int value, int fontId) {
        int w = 0;
        if (value < 0) {
            w += measureChar('-', fontId);
            value = -value;
        }
        if (value > 9)
            w += measureInt(value / 10, fontId);
        w += measureChar((char) (48 + value % 10), fontId);
        return w;
    }

    private static void drawStringId(Graphics g, int strId, int x, int y, int fontId, int align) {
        String s = labels[strId];
        drawAligned(g, s, 0, s.length(), x, y, fontId, align);
    }

    private static void drawAligned(Graphics g, String s, int start, int length, int x, int y, int fontId, int align) {
        if (align == 2)
            x -= measureSubstring(s, start, length, fontId) / 2;
        else if (align == 3)
            x -= measureSubstring(s, start, length, fontId);
        drawStringRange(g, s, start, length, x, y, fontId);
    }

    private static void loadResources() {
        try {
            Runtime.getRuntime().gc();
            InputStream is = "".getClass().getResourceAsStream("");
            DataInputStream dis = new DataInputStream(is);

            int entryCount;
            bitmapFontCount = entryCount = dis.readByte() & 255;
            if (entryCount > 0) {
                glyphMetrics = new String[entryCount];
                glyphRanges = new String[entryCount];
                bitmapFontHeights = new int[entryCount];
                upperCaseOnly = new boolean[entryCount];
                glyphImageIds = new int[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    glyphImageIds[i] = dis.readShort() & 65535;
                    bitmapFontHeights[i] = dis.readByte() & 255;
                    upperCaseOnly[i] = (dis.readByte() & 255) != 0;
                    glyphMetrics[i] = dis.readUTF();
                    glyphRanges[i] = dis.readUTF();
                }
            }

            fontCount = entryCount = dis.readByte() & 255;
            if (fontCount > 0) {
                fonts = new Font[entryCount];
                fontColors = new int[fontCount];
                for (int i = 0; i < entryCount; i++) {
                    int size = 0;
                    byte sizeBits = dis.readByte();
                    for (int k = 0; k < fontSizes.length; k++)
                        if ((sizeBits & 1 << k) != 0) { size = fontSizes[k]; break; }
                    int style = 0;
                    byte styleBits = dis.readByte();
                    for (int k = 0; k < fontStyles.length; k++)
                        if ((styleBits & 1 << k) != 0) style |= fontStyles[k];
                    int face = 0;
                    byte faceBits = dis.readByte();
                    for (int k = 0; k < fontFaces.length; k++)
                        if ((faceBits & 1 << k) != 0) { face = fontFaces[k]; break; }
                    fontColors[i] = dis.readInt();
                    fonts[i] = Font.getFont(face, style, size);
                }
            }
            dis.close();
            Runtime.getRuntime().gc();
        } catch (Exception e) {}
    }

    private static int findGlyphIndex(char c, int fontIdx) {
        if (upperCaseOnly[fontIdx] && c != 223)
            c = Character.toUpperCase(c);
        String ranges = glyphRanges[fontIdx];
        int total = ranges.length();
        int pos = 0;
        for (int i = 0; i < total; i += 2) {
            char lo = ranges.charAt(i);
            char hi = ranges.charAt(i + 1);
            if (c >= lo && c <= hi)
                return (pos + c - lo) * 3;
            pos += hi - lo + 1;
        }
        return -1;
    }

    private static int getFontHeight(int fontId) {
        return fontId < bitmapFontCount
                ? bitmapFontHeights[fontId]
                : fonts[fontId - bitmapFontCount].getHeight();
    }

    private static int measureChar(char c, int fontId) {
        if (fontId < bitmapFontCount) {
            int glyph = findGlyphIndex(c, fontId);
            return glyph >= 0 ? glyphMetrics[fontId].charAt(glyph + 2) : defaultFont.charWidth(c);
        }
        return fonts[fontId - bitmapFontCount].charWidth(c);
    }

    private static int measureChars(char[] chars, int start, int length, int fontId) {
        int w = 0;
        int end = start + length;
        for (int i = start; i < end; i++)
            w += measureChar(chars[i], fontId);
        return w;
    }

    static int measureString(String s, int fontId) {
        int w = 0;
        int len = s.length();
        for (int i = 0; i < len; i++)
            w += measureChar(s.charAt(i), fontId);
        return w;
    }

    private static int measureSubstring(String s, int start, int len, int fontId) {
        int w = 0;
        int end = start + len;
        for (int i = start; i < end; i++)
            w += measureChar(s.charAt(i), fontId);
        return w;
    }

    private static int drawChar(Graphics g, char c, int x, int y, int fontId) {
        int w;
        if (fontId < bitmapFontCount) {
            int glyph = findGlyphIndex(c, fontId);
            if (glyph >= 0) {
                w = glyphMetrics[fontId].charAt(glyph + 2);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.clipRect(x, y, w, bitmapFontHeights[fontId]);
                drawSprite(g, glyphImageIds[fontId],
                        x - glyphMetrics[fontId].charAt(glyph + 0),
                        y - glyphMetrics[fontId].charAt(glyph + 1),
                        20);
                g.setClip(clipX, clipY, clipW, clipH);
            } else {
                g.setFont(defaultFont);
                g.drawChar(c, x, y, 20);
                w = defaultFont.charWidth(c);
            }
        } else {
            int systemFontIndex = fontId - bitmapFontCount;
            Font f = fonts[systemFontIndex];
            g.setFont(f);
            if (fontColors[systemFontIndex] >= 0)
                g.setColor(fontColors[systemFontIndex]);
            g.drawChar(c, x, y, 20);
            w = f.charWidth(c);
        }
        return w;
    }

    private static int drawChars(Graphics g, char[] chars, int start, int length, int x, int y, int fontId) {
        int w = 0;
        int end = start + length;
        for (int i = start; i < end; i++)
            w += drawChar(g, chars[i], x + w, y, fontId);
        return w;
    }

    private static int drawStringRange(Graphics g, String s, int start, int length, int x, int y, int fontId) {
        int w = 0;
        int end = start + length;
        for (int i = start; i < end; i++)
            w += drawChar(g, s.charAt(i), x + w, y, fontId);
        return w;
    }

    static void resetSlots() {
        for (int i = 0; i < slotStates.length; i++)
            slotStates[i] = -1;
        for (int i = 0; i < cachedKinds.length; i++)
            cachedKinds[i] = -1;
    }

    static void computeFallDistances() {
        long cleared = bitBoards[clearedLayer];
        maxFallDistance = 0;
        pushCount = 0;
        pushColumn = -1;
        for (int i = 0; i < fallDistances.length; i++)
            fallDistances[i] = 0;

        // Cleared cells are marked -1; the other cells count the cleared cells below them in their column
        for (int i = 0; i < clearTimers.length; i++) {
            long bit = 1L << i;
            if ((cleared & bit) == 0L) continue;
            int kind = findLayer(bit, bitBoards);
            clearTimers[i] = -1;
            cellKinds[i] = kind;
            fallDistances[i] = -1;
            if (i >= 6) {
                for (int j = i - 6; j >= 0; j -= 6) {
                    if ((cleared & 1L << j) == 0L) {
                        fallDistances[j]++;
                        if (fallDistances[j] > maxFallDistance)
                            maxFallDistance = fallDistances[j];
                    }
                }
            }
        }

        // Cleared cells store their rank and the number of cleared cells in the column
        for (int i = 0; i < fallDistances.length; i++) {
            if (fallDistances[i] >= 0) continue;
            int depth = 1, span = 0;
            for (int j = i % 6; j < i % 6 + clearTimers.length; j += 6) {
                if (fallDistances[j] < 0) {
                    if (j > i) depth++;
                    span++;
                }
            }
            fallDistances[i] = -(depth << 16 | span);
            if (span > maxFallDistance)
                maxFallDistance = span;
        }

        if ((cleared & bitBoards[bigGemLayer]) == 0L)
            if (bigGemPos >= 0)
                if (fallDistances[bigGemPos] != 0 || fallDistances[bigGemPos + 1] != 0) {
                    int clearedLeft = 0, clearedRight = 0;
                    for (int i = bigGemPos + 12; i < fallDistances.length; i += 6) {
                        if (fallDistances[i] < 0) clearedLeft++;
                        if (fallDistances[i + 1] < 0) clearedRight++;
                    }
                    if (clearedLeft > clearedRight) {
                        pushColumn = bigGemPos % 6 + 1;
                        pushCount = clearedLeft - clearedRight;
                        minorCount = clearedRight;
                    } else if (clearedRight > clearedLeft) {
                        pushColumn = bigGemPos % 6;
                        pushCount = clearedRight - clearedLeft;
                        minorCount = clearedLeft;
                    } else {
                        pushColumn = -1;
                        pushCount = 0;
                        minorCount = 0;
                    }
                    if (pushColumn >= 0)
                        for (int i = pushColumn; i < fallDistances.length; i += 6) {
                            int distance;
                            if (fallDistances[i] >= 0) {
                                fallDistances[i] += pushCount;
                                distance = fallDistances[i];
                            } else {
                                int depth = -fallDistances[i] >> 16;
                                distance = (-fallDistances[i] & 65535) + pushCount;
                                fallDistances[i] = -(depth << 16 | distance);
                            }
                            if (distance > maxFallDistance)
                                maxFallDistance = distance;
                        }
                }
        int inc = 6;
        int steps = 0;
        for (int i = maxFallDistance * 19; i > inc; ) {
            i -= inc;
            if (inc < 20) inc += 3;
            steps++;
        }
        fallTicks = steps;
        Game.moveSpeed = 6;
    }

    static void explodeBombs() {
        explodedBombs = 0L;
        long triggered = 0L;
        long blast = 0L;

        long bombs = bitBoards[bombLayer];
        if (bombs == 0L) return;

        for (int i = 0; i < groupCount; i++)
            triggered |= bombs & groupMasks[i];
        if (triggered == 0L) return;

        long idleBombs = bombs & ~triggered;
        long edgeBombs = triggered & 0xfe186187fL;
        long innerBombs = triggered & ~0xfe186187fL;
        long cornerBombs = edgeBombs & 0x840000021L;
        for (int idx = lowestSetBitFrom(triggered, 0); idx != -1; idx = lowestSetBitFrom(triggered, 0)) {
            long bit = 1L << idx;
            if ((triggered & bit) != 0L) {
                if (cornerBombs != 0L) {
                    if ((cornerBombs & 1L) != 0L) {
                        blast |= 194L;
                        triggered |= idleBombs & 194L;
                    }
                    if ((cornerBombs & 1073741824L) != 0L) {
                        blast |= 0x83000000L;
                        triggered |= idleBombs & 0x83000000L;
                    }
                    if ((cornerBombs & 32L) != 0L) {
                        blast |= 0xc10L;
                        triggered |= idleBombs & 0xc10L;
                    }
                    if ((cornerBombs & 34359738368L) != 0L) {
                        blast |= 0x430000000L;
                        triggered |= idleBombs & 0x430000000L;
                    }
                }
                if (edgeBombs != 0L) {
                    long topEdgeBombs = edgeBombs & 30L;
                    long bottomEdgeBombs = edgeBombs & 0x780000000L;
                    long leftEdgeBombs = edgeBombs & 0x1041040L;
                    long rightEdgeBombs = edgeBombs & 0x20820800L;
                    if (topEdgeBombs != 0L)
                        for (int i = 1; i < 5; i++)
                            if ((topEdgeBombs & 1L << i) != 0L) {
                                long cand = 453L << i - 1;
                                blast |= cand;
                                triggered |= idleBombs & cand;
                            }
                    if (bottomEdgeBombs != 0L)
                        for (int i = 1; i < 5; i++)
                            if ((bottomEdgeBombs & 1L << i + 30) != 0L) {
                                long cand = 5486149632L << i - 1;
                                blast |= cand;
                                triggered |= idleBombs & cand;
                            }
                    if (leftEdgeBombs != 0L)
                        for (int i = 6; i < 25; i += 6)
                            if ((leftEdgeBombs & 1L << i) != 0L) {
                                long cand = 12419L << i - 6;
                                blast |= cand;
                                triggered |= idleBombs & cand;
                            }
                    if (rightEdgeBombs != 0L)
                        for (int i = 11; i < 30; i += 6)
                            if ((rightEdgeBombs & 1L << i) != 0L) {
                                long cand = 197680L << i - 11;
                                blast |= cand;
                                triggered |= idleBombs & cand;
                            }
                }
                if (innerBombs != 0L)
                    for (int i = lowestSetBitFrom(innerBombs, 0); i != -1; i = lowestSetBitFrom(innerBombs, i + 1)) {
                        long cand = 28999L << i - 7;
                        blast |= cand;
                        triggered |= idleBombs & cand;
                    }
            }
            triggered &= ~bit;
            if ((bit & idleBombs) > 0L)
                idleBombs &= ~bit;
            edgeBombs = triggered & 0xfe186187fL;
            innerBombs = triggered & ~0xfe186187fL;
            cornerBombs = edgeBombs & 0x840000021L;
        }

        if ((blast & bitBoards[bigGemLayer]) != 0L)
            blast |= bitBoards[bigGemLayer];

        bitBoards[clearedLayer] |= blast & 68719476735L;
        explodedBombs = bombs & bitBoards[clearedLayer];

        bitBoards[blastFallLayer] = 0L;
        for (int j = 0; j < 6; j++) {
            long bitCol = 0L;
            for (int i = 0; i < 6; i++) {
                if ((blast & cellBit(j, i)) > 0L)
                    bitCol += 1L << i;
            }
            if (bitCol == 0L) continue;
            // Set every bit below the highest set one
            long smeared = bitCol;
            smeared |= smeared >> 1;
            smeared |= smeared >> 2;
            smeared |= smeared >> 4;
            smeared |= smeared >> 8;
            smeared |= smeared >> 16;
            smeared |= smeared >> 32;
            setColumnField(j, blastFallLayer, (0xffffffffffffffc0L ^ ~bitCol) & smeared, bitBoards);
        }

        long bigGemFalling;
        if ((bigGemFalling = bitBoards[bigGemLayer] & bitBoards[blastFallLayer]) != 0L)
            for (int j = 0; j < 6; j++) {
                long bitCol = 0L;
                for (int i = 0; i < 6; i++)
                    if ((bigGemFalling & cellBit(j, i)) > 0L)
                        bitCol += 1L << i;

                if (bitCol == 0L) continue;
                long smeared = bitCol;
                smeared |= smeared >> 1;
                smeared |= smeared >> 2;
                smeared |= smeared >> 4;
                smeared |= smeared >> 8;
                smeared |= smeared >> 16;
                smeared |= smeared >> 32;
                setColumnField(j, blastFallLayer, (0xffffffffffffffc0L ^ ~bitCol) & smeared, bitBoards);
            }

    }

    private static void pushStack(int pos) {
        fillStack[fillStackSize++] = pos;
    }

    private static int popStack() {
        return fillStack[--fillStackSize];
    }

    /** Flood-fills same-coloured cells and records every group of at least three. */
    static void resolveGroups(long[] cells, boolean played) {
        cells[groupLayer] = 0L;
        long checked = 0L;
        long group = 0L;
        long kindCells = -1L;
        int kind = 0;
        groupCount = 0;
        for (int i = 0; i < 36; i++) {
            long bitMask = 1L << i;

            kindCells = 0L;
            if ((kind = findLayer(bitMask, cells)) >= 0 && kind < cells.length) {
                kindCells = cells[kind];
            }

            if ((checked & bitMask) != 0L) {
                continue;
            }
            fillStackSize = 0;

            if ((bitMask & cells[bigGemLayer]) != 0L) {
                if (bigGemPos != i) {
                    continue;
                }
                pushBigGemCells();
                group = 195L << bigGemPos;
            } else {
                pushStack(i);
                group = bitMask;
            }
            int found = 1;
            int neighbour = 0;

            while (fillStackSize > 0) {
                neighbour = popStack();
                int y = neighbour / 6;
                int x = neighbour % 6;
                int cell = neighbour;

                if (x < 5) {
                    neighbour = cell + 1;
                    long neighbourBit = 1L << neighbour;

                    if ((group & neighbourBit) == 0L) {
                        if ((kindCells & neighbourBit) != 0L) {
                            if ((neighbourBit & cells[bigGemLayer]) != 0L) {
                                pushBigGemCells();
                                group |= 195L << bigGemPos;
                            } else {
                                pushStack(neighbour);
                                group |= neighbourBit;
                            }
                            found++;
                        }
                    }
                }

                if (y < 5) {
                    neighbour = cell + 6;
                    long neighbourBit = 1L << neighbour;

                    if ((group & neighbourBit) == 0L) {
                        if ((kindCells & neighbourBit) != 0L) {
                            if ((neighbourBit & cells[bigGemLayer]) != 0L) {
                                pushBigGemCells();
                                group |= 195L << bigGemPos;
                            } else {
                                pushStack(neighbour);
                                group |= neighbourBit;
                            }
                            found++;
                        }
                    }
                }

                if (x > 0) {
                    neighbour = cell - 1;
                    long neighbourBit = 1L << neighbour;

                    if ((group & neighbourBit) == 0L) {
                        if ((kindCells & neighbourBit) != 0L) {
                            if ((neighbourBit & cells[bigGemLayer]) != 0L) {
                                pushBigGemCells();
                                group |= 195L << bigGemPos;
                            } else {
                                pushStack(neighbour);
                                group |= neighbourBit;
                            }
                            found++;
                        }
                    }
                }

                if (y > 0) {
                    neighbour = cell - 6;
                    long neighbourBit = 1L << neighbour;

                    if ((group & neighbourBit) == 0L && (kindCells & neighbourBit) != 0L) {
                        if ((neighbourBit & cells[bigGemLayer]) != 0L) {
                            pushBigGemCells();
                            group |= 195L << bigGemPos;
                        } else {
                            pushStack(neighbour);
                            group |= neighbourBit;
                        }
                        found++;
                    }
                }
            }

            if (found >= 3) {
                groupKinds[groupCount] = kind;
                groupMasks[groupCount++] = group;
            }
            checked |= group;
        }

        if (groupCount == 0) {
            activeTrailMask = 0;
        }
        if (groupCount > 0 && played && comboLevel < 2) {
            buildOutlines();

            for (int i = 0; i < groupCount; i++) {
                cells[groupLayer] |= groupMasks[i];
            }

            if (!matchSoundPlayed && comboLevel == 1) {
                matchSoundPlayed = true;
                Game.eventQueue[Game.eventCount] = 99;
                Game.eventCount++;
            }
        }
    }

    private static void pushBigGemCells() {
        pushStack(bigGemPos);
        pushStack(bigGemPos + 1);
        pushStack(bigGemPos + 6);
        pushStack(bigGemPos + 6 + 1);
    }

    /** Places the 2x2 piece in the lowest free cells of a column pair and gives it a layer. */
    private static void layoutPiece(int pos, int kind) {
        int emptyLeft = 0;
        int emptyRight = 0;
        int leftCol;

        for (int i = leftCol = pos % 6; i < 36; i += 6) {
            if (fallDistances[i] < 0) {
                emptyLeft++;
            }
            if (fallDistances[i + 1] < 0) {
                emptyRight++;
            }
        }
        pushColumn = -1;
        pushCount = 0;

        if (emptyRight < emptyLeft) {
            pushCount = emptyLeft - emptyRight;
            pushColumn = leftCol + 1;
        } else if (emptyRight > emptyLeft) {
            pushCount = emptyRight - emptyLeft;
            pushColumn = leftCol;
        }

        int leftFound = 0;
        int rightFound = 0;
        bigGemPos = pos;
        bitBoards[bigGemLayer] = 0L;

        for (int i = leftCol + 30; i >= 0; i -= 6) {
            if (fallDistances[i] < 0) {
                leftFound++;
                if (leftCol == pushColumn) {
                    if (leftFound == 1) {
                        bitBoards[bigGemLayer] |= 1L << i;
                    } else if (leftFound == 2) {
                        bigGemPos = i;
                        bitBoards[bigGemLayer] |= 1L << i;
                    }
                } else if (leftFound == pushCount + 1) {
                    bitBoards[bigGemLayer] |= 1L << i;
                } else if (leftFound == pushCount + 2) {
                    bigGemPos = i;
                    bitBoards[bigGemLayer] |= 1L << i;
                }
            }

            if (fallDistances[i + 1] < 0) {
                rightFound++;
                if (leftCol != pushColumn) {
                    if (rightFound < 3) {
                        bitBoards[bigGemLayer] |= 1L << i + 1;
                    }
                } else if (rightFound > pushCount && rightFound < pushCount + 3) {
                    bitBoards[bigGemLayer] |= 1L << i + 1;
                }
            }
        }

        if (kind < 0 || kind >= lastGemKind) {
            kind = nextRandom(lastGemKind);
        }

        bigGemKind = kind;
        bigGemDropping = true;

        for (int i = 0; i < layerCount; i++) {
            if (i != bigGemLayer) {
                bitBoards[i] &= ~bitBoards[bigGemLayer];
            }
        }
        bitBoards[kind] |= bitBoards[bigGemLayer];
    }

    static int findLayer(long bitMask, long[] bitArray) {
        for (int i = 0; i < gemKindCount; i++) {
            if ((bitArray[i] & bitMask) != 0L) {
                return i;
            }
        }
        return -1;
    }

    private static long cellBit(int col, int row) {
        return 1L << row * 6 + col;
    }

    private static void setBits(long bitMask, int layer, long[] bitArray) {
        bitArray[layer] |= bitMask;
    }

    private static boolean hasBits(long bitMask, int layer, long[] bitArray) {
        if ((bitArray[layer] & bitMask) != 0L) {
            return true;
        }
        return false;
    }

    private static void clearBits(long bitMask, int layer, long[] bitArray) {
        bitArray[layer] &= ~bitMask;
    }

    static void setLayerExclusive(long[] bitList, int layer, long mask) {
        for (int i = 0; i < layerCount; i++) {
            bitList[i] &= ~mask;
        }
        bitList[layer] |= mask;
    }

    /** Returns the six bits of one row in a layer. */
    private static long getRowField(int row, int layer, long[] bitArray) {
        return bitArray[layer] >> row * 6 & 63L;
    }

    private static void setRowField(int row, int layer, long value, long[] bitArray) {
        int shift = row * 6;
        bitArray[layer] &= ~(63L << shift);
        bitArray[layer] |= value << shift;
    }

    /**
     * Rotates one row of every layer by one cell. When the 2x2 piece lies in
     * the row, the neighbouring row it covers is rotated along with it.
     */
    static void shiftRow(int row, boolean forward, long[] bitArray, boolean played) {
        if (bigGemPos != -1 && bigGemRowSide(row, bitArray) != 0) {
            int col = bigGemPos % 6;

            if (forward) {
                if (col >= 4) {
                    return;
                }
                bigGemPos++;
            } else {
                if (col <= 0) {
                    return;
                }
                bigGemPos--;
            }
        }

        for (int i = 0; i < layerCount; i++) {
            long value = getRowField(row, i, bitArray);
            value = rotateBits6(value, forward);
            setRowField(row, i, value, bitArray);

            if ((getRowField(row, bigGemLayer, bitArray) & 63L) != 0L) {
                if (row != 0) {
                    if (row == 5) {
                        value = getRowField(row - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setRowField(row - 1, i, value, bitArray);
                        continue;
                    } else if ((getRowField(row - 1, bigGemLayer, bitArray) & 63L) != 0L) {
                        value = getRowField(row - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setRowField(row - 1, i, value, bitArray);
                        continue;
                    }
                }
                value = getRowField(row + 1, i, bitArray);
                value = rotateBits6(value, forward);
                setRowField(row + 1, i, value, bitArray);
            }
        }

        if (forward) {
            int lastIdx = (row * 6) + 6 - 1;
            int savedValue = cellFrames[lastIdx];

            for (int i = lastIdx; i > row * 6; i--) {
                cellFrames[i] = cellFrames[i - 1];
            }
            cellFrames[row * 6] = savedValue;
        } else {
            int lastIdx = (row * 6) + 6 - 1;
            int savedValue = cellFrames[row * 6];

            for (int i = row * 6; i < lastIdx; i++) {
                cellFrames[i] = cellFrames[i + 1];
            }
            cellFrames[lastIdx] = savedValue;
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
        if (bigGemPos != -1 && bigGemColumnSide(col, bitArray) != 0) {
            int row = bigGemPos / 6;

            if (forward) {
                if (row >= 4) {
                    return;
                }
                bigGemPos += 6;
            } else {
                if (row <= 0) {
                    return;
                }
                bigGemPos -= 6;
            }
        }

        for (int i = 0; i < layerCount; i++) {
            long value = getColumnField(col, i, bitArray);
            value = rotateBits6(value, forward);
            setColumnField(col, i, value, bitArray);

            if ((getColumnField(col, bigGemLayer, bitArray) & 63L) != 0L) {
                if (col != 0) {
                    if (col == 5) {
                        value = getColumnField(col - 1, i, bitArray);
                        value = rotateBits6(value, forward);
                        setColumnField(col - 1, i, value, bitArray);
                        continue;
                    } else if ((getColumnField(col - 1, bigGemLayer, bitArray) & 63L) != 0L) {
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
            int savedValue = cellFrames[lastIdx];
            int i;

            for (i = lastIdx; i > firstIdx; i -= 6) {
                cellFrames[i] = cellFrames[i - 6];
            }
            cellFrames[i] = savedValue;
        } else {
            int lastIdx = col;
            int firstIdx = 6 * 5 + col;
            int savedValue = cellFrames[lastIdx];
            int i;

            for (i = lastIdx; i < firstIdx; i += 6) {
                cellFrames[i] = cellFrames[i + 6];
            }
            cellFrames[i] = savedValue;
        }

        if (!replacingBoard) {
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

    static int bigGemColumnSide(int col, long[] bitArray) {
        if (col >= 0 && col < 6 && (getColumnField(col, bigGemLayer, bitArray) & 63L) != 0L) {
            if (col == 0) {
                return 1;
            } else if (col == 5) {
                return -1;
            } else if ((getColumnField(col - 1, bigGemLayer, bitArray) & 63L) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static int bigGemRowSide(int row, long[] bitArray) {
        if (row >= 0 && row < 6 && (getRowField(row, bigGemLayer, bitArray) & 63L) != 0L) {
            if (row == 0) {
                return 1;
            } else if (row == 5) {
                return -1;
            } else if ((getRowField(row - 1, bigGemLayer, bitArray) & 63L) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static void startNextLevel() {
        Game.resetRound();
        bigGemPos = -1;
        clearLayers();
        fillCells(bitBoards, -1L, false);
        Game.currentLevel++;
        energy = 0;
        levelEndBonus = 0;
        energyGoal = ""
                .charAt(Math.min(Game.currentLevel - 1,
                ""
                .length()) * 3 + 2);
        setFlags(4);

        for (int i = 0; i < 36; i++) {
            if (cycleLength > 0) {
                cellFrames[i] = nextRandom(cycleLength);
            }
            clearTimers[i] = -2;
        }

        for (int i = 0; i < groupMadeBomb.length; i++) {
            groupMadeBomb[i] = false;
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

        int effectiveLevel = Game.mode == 3 ? Game.currentLevel + 5 :
                Game.currentLevel;

        if (effectiveLevel <= 20) {
            maxCovers = ""
                    .charAt((effectiveLevel - 1) * 3 + 1);
            coverChanceCap = ""
                    .charAt((effectiveLevel - 1) * 3 + 0);
        } else {
            maxCovers = 10;
            coverChanceCap = 55;
        }

        Game.snapshotBoard();
        cursorCol = 3;
        cursorRow = -1;
        updateDirtyMasks();
        lastCursorColumn = -1;
        lastCursorRow = -1;
    }

    private static void restartGame(int gameMode) {
        Game.extraLivesAwarded = 0;
        gameOverSoundPlayed = false;
        Game.bigGemMatchesThisGame = 0;
        score = 0;
        Game.currentLevel = 0;
        lives = 2;

        if (Game.inTutorial) {
            Game.subState = 0;
        }
        Game.setState(4);
        startNextLevel();

        if (gameMode == 3) {
            Game.currentLevel = 5;
        }

        if (gameMode == 4) {
            mode4Score = 0;
        }
        groupCount = 0;
    }

    static void tickAnimations() {
        if (uncountedScore < 0) {
            uncountedScore += Math.min(-uncountedScore, Math.max(-uncountedScore / 5, 10));
        } else if (uncountedScore > 0) {
            uncountedScore -= Math.min(uncountedScore, Math.max(uncountedScore / 5, 10));
        }

        for (int i = 0; i < 36; i++) {
            if (frameTick == 0) {
                cellFrames[i]++;
                frameChangedCells |= 1L << i;
            }

            if (cellFrames[i] >= cycleLength) {
                cellFrames[i] = 0;
            }

            if (clearTimers[i] != -2) {
                clearTimers[i]++;

                if (clearTimers[i] == 1) {
                    clearTimers[i] = -2;
                    cellKinds[i] = -1;
                }
            }
        }
        frameTick = (frameTick + 1) % 4;
    }

    private static void clearLayers() {
        for (int i = 0; i < layerCount; i++) {
            bitBoards[i] = 0L;
        }
        groupCount = 0;
        bigGemPos = -1;
    }

    // Randomly assigns a layer to each cell set in mask, backtracking when a placement is rejected.
    static boolean fillCells(long[] cells, long mask, boolean allowLastKind) {
        if (stageEnding) {
            for (int slot = 0; slot < columnBuffer.length; slot++) {
                cachedCols[slot] = cachedRows[slot] = columnBuffer[slot] = cachedKinds[slot] = cachedSlots[slot] = -1;
                needsRefresh[slot] = false;
            }
        }

        int restarts = 0;
        int savedBigGemPos = bigGemPos;
        boolean savedBigGemDropping = bigGemDropping;
        long savedBigGemLayer = cells[bigGemLayer];

        for (int column = 0; column < 6; column++) {
            if (((firstColumnMask << column) & mask) != 0) dirtyColumns |= 1 << column;
        }

        updateDirtyMasks();

        outer:
        while (true) {
            int avail = allGemKindsMask;
            int step = 1;
            int idx = 0;
            int placed = 0;
            int target = (mask != -1) ? bitCount64(mask) : 36;

            while (true) {
                long bitAt = 1L << idx;
                boolean inMask = (mask & bitAt) != 0;
                boolean progressed = false;

                if (inMask) {
                    while (avail != 0) {
                        int kind;
                        if (!Game.inTutorial) {
                            int rank = nextRandom(bitCount(avail));
                            int found = -1;
                            for (kind = 0; kind < gemKindCount; kind++) {
                                if ((1 << kind & avail) == 0) continue;
                                found++;
                                if (found == rank) break;
                            }
                        } else {
                            kind = "".charAt(Game.tutorialRefillIndex * 3 + placed);
                        }
                        avail &= ~(1 << kind);
                        setLayerExclusive(cells, kind, bitAt);
                        if (Game.inTutorial || (canPlace(cells, idx, kind, mask, allowLastKind)
                            && (placed != target - 1 || mask != -1 || findMove(cells)))) {
                            placed++;
                            untriedKinds[idx++] = avail;
                            step = 1;
                            avail = allGemKindsMask;
                            progressed = true;
                            break;
                        }
                    }
                } else if (step != 0) {
                    untriedKinds[idx++] = avail;
                    step = 1;
                    avail = allGemKindsMask;
                    progressed = true;
                }

                if (idx >= 36) {
                    groupCount = 0;

                    if (bigGemAllowed && mask != -1 && bigGemPos < 0 && (Game.currentLevel > 1 || Game.mode == 4)) {
                        int keep = (1 << lastGemKind) - 1;
                        for (int row = 0; row < 5; row++) {
                            int col = 0;
                            while (col < 5) {
                                long pairMask = 195L << row * 6 + col;
                                if ((mask & pairMask) != pairMask || replacingBoard) {
                                    col++;
                                    continue;
                                }

                                int pos = row * 6 + col;
                                if (0 < lastGemKind) {
                                    int rnd;
                                    int rndBit;
                                    do {
                                        rnd = nextRandom(lastGemKind);
                                        rndBit = 1 << rnd;
                                    } while ((keep & rndBit) == 0);

                                    keep = ~rndBit;
                                    layoutPiece(pos, rnd);
                                    Game.bigGemSpawned = true;
                                }
                                break;
                            }

                            if (bigGemDropping) break;
                        }
                    }

                    if (pushColumn >= 0) {
                        for (int k = 0; k < pushCount; ++k) {
                            if (allowLastKind && bitCount64(cells[lastGemKind]) < 3) {
                                pushedKinds[k] = nextRandom(gemKindCount);
                            } else {
                                pushedKinds[k] = nextRandom(gemKindCount - 1);
                            }
                        }
                    }

                    if (mask != -1 && (Game.mode == 4 || Game.currentLevel <= 1)) {
                        System.arraycopy(cells, 0, scratchCopy, 0, scratchCopy.length);
                        for (int k = 35; k >= 0; k--) {
                            shiftCell(scratchCopy, k);
                        }

                        if (!bigGemDropping && pushColumn >= 0) {
                            for (int k = 0; k < pushCount; ++k) {
                                setLayerExclusive(scratchCopy, pushedKinds[k], 1L << pushColumn + (pushCount - k - 1) * 6);
                            }
                        }

                        int savedIdx = bigGemPos;
                        bigGemPos = lowestSetBitFrom(scratchCopy[bigGemLayer], 0);

                        if (!findMove(scratchCopy)) {
                            if (restarts++ > 10) mask = -1;
                            bigGemPos = savedBigGemPos;
                            bigGemDropping = savedBigGemDropping;
                            cells[bigGemLayer] = savedBigGemLayer;
                            continue outer;
                        }
                        bigGemPos = savedIdx;
                    }
                    return true;
                }

                if (!progressed) {
                    if (idx > 0) {
                        avail = untriedKinds[--idx];
                        step = 0;
                        continue;
                    }
                    return false;
                }
            }
        }
    }

    // Rejects a layer for a cell when it would complete one of the neighbour patterns already in that layer.
    private static boolean canPlace(long[] cells, int pos, int kind, long mask, boolean allowLastKind) {
        int row = pos / 6;
        int col = pos % 6;
        long pat, pat2;

        if (!allowLastKind) {
            if (kind == lastGemKind) return false;
        } else if (kind == lastGemKind && bitCount64(cells[lastGemKind]) > 3) {
            return false;
        }

        if ((mask & 0xFFFFFFFFFL) != 0xFFFFFFFFFL) return true;

        if (row != 0 && col != 0) {
            pat = 66L << pos - 6 - 1;
            if ((mask & pat) == pat && (cells[kind] & pat) == pat) return false;
            pat2 = 65L << pos - 6 - 1;
            if ((mask & pat2) == pat2 && (cells[kind] & pat2) == pat2) return false;
        }

        if (row != 0) {
            pat = 3L << pos - 6;
            if ((mask & pat) == pat && (cells[kind] & pat) == pat) return false;
            if (col != 0) {
                pat2 = 3L << pos - 6 - 1;
                if ((mask & pat2) == pat2 && (cells[kind] & pat2) == pat2) return false;
            }
        }

        if (col > 1) {
            pat = 3L << pos - 2;
            if ((mask & pat) == pat && (cells[kind] & pat) == pat) return false;
        }

        if (row > 1) {
            pat = 65L << pos - 12;
            if ((mask & pat) == pat && (cells[kind] & pat) == pat) return false;
        }

        return true;
    }

    static void shiftCell(long[] cells, int cell) {
        int limit = fallDistances[cell] >= 0 ? fallDistances[cell] : 0;

        if (limit > 0) {
            for (int step = 0; step < limit; step++) {
                int pos = cell + 6 * step;
                long bitA = 1L << pos;
                long bitB = 1L << pos + 6;
                int fromLayer = findLayer(bitA, cells);
                int toLayer = findLayer(bitB, cells);

                if (fromLayer < 0 || fromLayer >= gemKindCount || toLayer < 0 || toLayer >= gemKindCount)
                    continue;

                cells[fromLayer] &= ~bitA;
                if (toLayer >= 0) {
                    cells[toLayer] &= ~bitB;
                    cells[toLayer] |= bitA;
                }

                cells[fromLayer] |= bitB;

                if (pos < 30) {
                    int tmp = cellFrames[pos];
                    cellFrames[pos] = cellFrames[pos + 6];
                    cellFrames[pos + 6] = tmp;
                }

                for (int layer = gemKindCount; layer < layerCount; layer++) {
                    long swapped = 0;
                    if ((cells[layer] & bitA) != 0) swapped |= bitB;
                    if ((cells[layer] & bitB) != 0) swapped |= bitA;
                    cells[layer] = cells[layer] & ~(bitA | bitB) | swapped;
                }
            }
        }
    }

    // Looks for a row shift, then a column shift, that yields a match and stores it in moveRow/moveCol/pivotRow/pivotCol.
    static boolean findMove(long[] cells) {
        int hit = 0;

        for (int row = 0; row < 6; row++) {
            System.arraycopy(cells, 0, scratchBoard, 0, scratchBoard.length);

            int steps = findRowShift(row, scratchBoard, cells);
            if ((hit = (steps >= 0 ? 1 : 0)) != 0) {
                pivotRow = row;
                moveRow = row;

                if ((steps & 0x100) != 0) {
                    int start = lowestSetBitFrom(cells[groupKinds[0]], row * 6);
                    steps -= 0x100;
                    moveCol = start % 6;
                    pivotCol = (start + steps) % 6;
                } else {
                    int start = lowestSetBitFrom(groupMasks[0], row * 6);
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

                int shift = findColumnShift(col, scratchBoard, cells);
                if ((hit = (shift >= 0 ? 1 : 0)) != 0) {
                    int pivotPos;

                    if ((shift & 0x100) != 0) {
                        int movePos = lowestSetBitFrom(cells[groupKinds[0]] & firstColumnMask << col, 0);
                        pivotPos = lowestSetBitFrom(groupMasks[0] & firstColumnMask << col, 0);
                        moveRow = movePos / 6;
                        pivotRow = pivotPos / 6;
                    } else {
                        pivotPos = lowestSetBitFrom(groupMasks[0] & firstColumnMask << col, 0);
                        moveRow = pivotPos / 6 + shift;
                    }

                    if (moveRow >= 6) moveRow %= 6;
                    pivotRow = pivotPos / 6;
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

    static void shakeLine(boolean rowMode) {
        int direction;

        if (rowMode) {
            direction = bigGemRowSide(cursorRow, bitBoards);
            slideRow = cursorRow;
            slideColumn = -1;
            pairedSlideRow = (direction != 0) ? slideRow + direction : -1;

            if ((Game.keyState & 0x1000) != 0 || isKeyRepeat(4096, 5)) {
                slideX = -5;
                Game.setState(9);
                enterState(0);
            } else if ((Game.keyState & 0x2000) != 0 || isKeyRepeat(8192, 5)) {
                slideX = 5;
                Game.setState(9);
                enterState(0);
            }

        } else {
            direction = bigGemColumnSide(cursorCol, bitBoards);
            slideRow = -1;
            slideColumn = cursorCol;
            pairedSlideColumn = (direction != 0) ? slideColumn + direction : -1;

            if ((Game.keyState & 0x4000) != 0 || isKeyRepeat(16384, 5)) {
                slideY = -5;
                enterState(0);
                Game.setState(9);
            } else if ((Game.keyState & 0x8000) != 0 || isKeyRepeat(32768, 5)) {
                slideY = 5;
                enterState(0);
                Game.setState(9);
            }
        }
    }

    static int findColumnShift(int column, long[] cells, long[] saved) {
        if (isColumnBlocked(cells, column)) return -1;
        if (bigGemColumnSide(column, cells) == 0) {
            for (int depth = 1; depth < 7; depth++) {
                shiftColumn(column, false, cells, false);
                if (groupCount > 0) return depth;
            }
            return -1;
        }

        int savedBigGemPos = bigGemPos;
        int stepsBack = savedBigGemPos / 6;
        int stepsForward = 4 - savedBigGemPos / 6;
        int found = -1;

        if (stepsBack != 0) {
            found = scanColumnShift(column, cells, savedBigGemPos, stepsBack, false);
        }

        if (found <= 0 && stepsForward != 0) {
            if (stepsBack != 0) System.arraycopy(saved, 0, cells, 0, cells.length);
            found = scanColumnShift(column, cells, savedBigGemPos, stepsForward, true);
        }

        bigGemPos = savedBigGemPos;
        return found;
    }

    static int findRowShift(int row, long[] cells, long[] saved) {
        if (isRowBlocked(cells, row)) return -1;
        if (bigGemRowSide(row, cells) == 0) {
            for (int depth = 1; depth < 7; depth++) {
                shiftRow(row, false, cells, false);
                if (groupCount > 0) return depth;
            }
            return -1;
        }

        int savedBigGemPos = bigGemPos;
        int stepsBack = savedBigGemPos % 6;
        int stepsForward = 4 - savedBigGemPos % 6;
        int found = -1;

        if (stepsBack != 0) {
            found = scanRowShift(row, cells, savedBigGemPos, stepsBack, false);
        }

        if (found <= 0 && stepsForward != 0) {
            if (stepsBack != 0) System.arraycopy(saved, 0, cells, 0, cells.length);
            found = scanRowShift(row, cells, savedBigGemPos, stepsForward, true);
        }

        bigGemPos = savedBigGemPos;
        return found;
    }

    static int scanRowShift(int row, long[] cells, int savedBigGemPos, int steps, boolean forward) {
        if (isRowBlocked(cells, row)) return -1;

        if (forward) {
            bigGemPos = savedBigGemPos;
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftRow(row, true, cells, false);
                if (groupCount > 0) {
                    if (lowestSetBitFrom(groupMasks[0], row * 6) / 6 == row) {
                        bigGemPos = savedBigGemPos;
                        return depth + 0x100;
                    }
                    forward = false;
                }
            }
        }

        if (!forward) {
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftRow(row, false, cells, false);
                if (groupCount > 0 && lowestSetBitFrom(groupMasks[0], row * 6) / 6 == row) {
                    bigGemPos = savedBigGemPos;
                    return depth;
                }
            }
        }

        bigGemPos = savedBigGemPos;
        return -1;
    }

    static int scanColumnShift(int column, long[] cells, int savedBigGemPos, int steps, boolean forward) {
        if (isColumnBlocked(cells, column)) return -1;

        if (forward) {
            bigGemPos = savedBigGemPos;
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftColumn(column, true, cells, false);
                if (groupCount > 0) {
                    if (lowestSetBitFrom(groupMasks[0] & firstColumnMask << column, 0) % 6 == column) {
                        bigGemPos = savedBigGemPos;
                        return depth + 0x100;
                    }
                    forward = false;
                }
            }
        }

        if (!forward) {
            for (int depth = 1; depth < steps + 1; depth++) {
                shiftColumn(column, false, cells, false);
                if (groupCount > 0 && lowestSetBitFrom(groupMasks[0] & firstColumnMask << column, 0) % 6 == column) {
                    bigGemPos = savedBigGemPos;
                    return depth;
                }
            }
        }

        bigGemPos = savedBigGemPos;
        return -1;
    }

    static boolean spawnCover(long[] cells) {
        if (skipNext) {
            skipNext = false;
            return false;
        }

        if (!Game.inTutorial && Game.mode != 4 && Game.state != 3 && coverSpawnAllowed && maxCovers != 0 && droppingCoverMask == 0) {
            int coveredCells;
            if ((coveredCells = countCoveredCells(cells)) >= maxCovers) return false;

            if (Game.coverChance > coverChanceCap) Game.coverChance = coverChanceCap;
            Game.coverChance -= 3 * coveredCells;

            if (nextRandom(100) <= Game.coverChance) {
                int pick;
                for (pick = nextRandom(36); hasBits(1L << pick, bigGemLayer, cells) || hasBits(1L << pick, coverLayer, cells); pick = nextRandom(36)) {
                }

                if (firstCoverRingSize == -1) {
                    firstCoverRingSize = canvasWidth;
                } else {
                    if (secondCoverRingSize != -1) return false;
                    secondCoverRingSize = canvasWidth;
                }

                Game.eventQueue[Game.eventCount] = 301;
                Game.eventCount++;
                setBits(1L << pick, coverLayer, cells);
                droppingCoverMask |= 1L << pick;
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countCoveredCells(long[] cells) {
        return bitCount((int) cells[coverLayer]) + bitCount((int) (cells[coverLayer] >> 32));
    }

    static boolean isColumnBlocked(long[] cells, int column) {
        int edge = bigGemColumnSide(column, cells);
        boolean occupied = getColumnField(column, coverLayer, cells) > 0;
        boolean blockedNext = !occupied && edge != 0 && getColumnField(column + edge, coverLayer, cells) > 0;
        return occupied || blockedNext;
    }

    static boolean isRowBlocked(long[] cells, int row) {
        int edge = bigGemRowSide(row, cells);
        boolean occupied = (cells[coverLayer] & 63L << row * 6) > 0;
        boolean blockedNext = !occupied && edge != 0 && (cells[coverLayer] & 63L << (row + edge) * 6) > 0;
        return occupied || blockedNext;
    }

    static void applyResults() {
        if (replacingBoard) {
            for (int slot = 0; slot < columnBuffer.length; slot++) {
                columnBuffer[slot] = -1;
                needsRefresh[slot] = false;
            }
            return;
        }

        if (groupCount > 0) {

            if (groupCount == 3) {
                threeGroupsAtOnce = true;
            } else if (groupCount == 4) {
                fourGroupsAtOnce = true;
            }

            for (int k = 0; k < groupCount; k++) {
                int gemCount = bitCount64(groupMasks[k]);
                int from = lowestSetBitFrom(groupMasks[k], 0);
                int to = highestSetBit(groupMasks[k]);

                if (Game.bombTakenFromGroup[k]) {
                    gemCount += 1;
                    Game.bombTakenFromGroup[k] = false;
                }

                if ((bitBoards[bigGemLayer] & groupMasks[k]) != 0) {
                    Game.bigGemMatchesThisGame += 1;
                    gemCount -= 3;
                    Game.bigGemMatchTotal += 1;
                    Game.coverChance = 0;
                }

                if ((bitBoards[bombLayer] & groupMasks[k]) != 0) {
                    Game.bombsMatched += bitCount64(bitBoards[bombLayer] & groupMasks[k]);
                    Game.eventQueue[Game.eventCount] = 303;
                    Game.eventCount++;
                }

                totalGemsCleared += gemCount;

                if (Game.mode == 4) {
                    mode4Score += gemCount;
                }

                if (gemCount == 7) {
                    sevenGemGroup = true;
                } else if (gemCount == 8) {
                    eightGemGroup = true;
                }

                boolean highlight = bombFlashTimer != -1 && groupMadeBomb[k];
                int x1 = boardX + 9 + from % 6 * 19;
                int y1 = boardY + 9 + from / 6 * 19;
                int x2 = boardX + 9 + to % 6 * 19;
                int y2 = boardY + 9 + to / 6 * 19;
                int dx = x1 - x2;
                int dy = y1 - y2;

                Math.abs(dx / 2);
                Math.abs(dy / 2);

                if (highlight) Game.coverChance = 0;
                if (comboLevel > 1) Game.coverChance /= 1 << comboLevel - 1;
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
        replacingBoard = true;
        Game.eventQueue[Game.eventCount] = 400;
        Game.eventCount++;

        for (int k = 0; k < newBoard.length; k++) {
            newBoard[k] = 0L;
        }

        fillCells(newBoard, -1L, false);
        Game.startMove(1, true);
        slideColumn = 0;
        copiedRows = 0;
        bitBoards[bigGemLayer] = 0L;
        bigGemPos = -1;
        bitBoards[coverLayer] = 0L;
        bitBoards[bombLayer] = 0L;
        Game.moveSpeed = 0;
    }

    static void copyNewBoardRow()
    {
        if (Game.moveSpeed != 6 || copiedRows >= 6)
            return;
        if (columnSteps % 6 != 0)
            return;
        for (int idx = 6 * copiedRows; idx < 6 * (copiedRows + 1); ++idx)
        {
            int row = idx / 6;
            int column = idx % 6;
            long mask = 1L << (row + columnSteps % 6) * 6 + column;
            int kind = findLayer(mask, newBoard);
            if ((column % 2) == 1)
            {
                if (--row < 0)
                    row = 5;
            }
            else
            {
                if (++row > 5)
                    row = 0;
            }
            int targetCell = row * 6 + column;
            mask = 1L << targetCell;
            setLayerExclusive(bitBoards, kind, mask);
            cellKinds[targetCell] = kind;
        }
        ++copiedRows;
    }

    static void updateDirtyMasks()
    {
        if (replacingBoard)
        {
            dirtyColumns = dirtyRows = -1;
            return;
        }
        if (cursorRow >= 0)
            dirtyRows |= 1 << cursorRow;
        if (cursorCol >= 0)
            dirtyColumns |= 1 << cursorCol;
        if (snappingBack)
        {
            if (slideRow >= 0)
                dirtyRows |= 1 << pairedSlideRow | 1 << slideRow;
            if (slideColumn >= 0)
                dirtyColumns |= 1 << pairedSlideColumn | 1 << slideColumn;
        }
        if (bigGemPos >= 0)
        {
            int rowmask = 3 << bigGemPos / 6;
            int colmask = 3 << bigGemPos % 6;
            if ((rowmask & dirtyRows) != 0)
                dirtyRows |= rowmask;
            if ((colmask & dirtyColumns) != 0)
                dirtyColumns |= colmask;
        }
    }

    static void setCursor(int row, int column)
    {
        dirtyColumns = dirtyRows = -1;
        cursorRow = row;
        cursorCol = column;
        if (bigGemColumnSide(cursorCol, bitBoards) != 0)
            cursorCol = bigGemPos % 6;
        if (bigGemRowSide(cursorRow, bitBoards) != 0)
            cursorRow = bigGemPos / 6;
    }

    static void resetTables()
    {
        for (int q = 0; q < 16; ++q)
            gallerySparkles[q] = -1;
        for (int p = 0; p < achievementNameIds.length(); ++p)
        {
            galleryOrder[p] = p;
            achievementUnlocked[p] = false;
        }
        clearSoftKeys();
    }

    static boolean canAct()
    {
        boolean allowed = true;
        ++stateTicks;
        if ((menuFlags & 1) != 0)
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
            redrawNeeded = true;
        if ((Game.keyState & 1 << 23) != 0 && isSoftKey(1, 1))
        {
            if (currentState == 8 || currentState == 10
                    || currentState == 11 || currentState == 12)
            {
                enterScreen(4);
                loadImageGroups(67);
                gameVisible = false;
                enterState(0);
                return false;
            }
            if ((menuFlags & 1) == 0 || menuScreen != 2)
            {
                if (currentState == 4 || currentState == 9)
                {
                    enterScreen(0);
                    loadImageGroups(67);
                    gameVisible = false;
                    enterState(0);
                } else
                {
                    enterScreen(0);
                    loadImageGroups(67);
                    gameVisible = false;
                    enterState(0);
                }
            } else
            {
                enterScreen(1);
                loadImageGroups(67);
                gameVisible = false;
                enterState(0);
            }
            return false;
        }
        if ((menuInputFlags & 1) != 0)
        {
            if ((key & 1 << 16) != 0)
            {
                if (pickedMenuIndex < 0)
                    pickedMenuIndex = menuSelection;
                else
                    pickedMenuIndex = -1;
                selectMenuItem();
                return false;
            }
            if ((key & 1 << 15) != 0)
            {
                menuSelection = (menuSelection + 1) % menuLength;
                if (menuScreen == 1)
                    descriptionWidth = layoutText(menuItems[menuSelection + menuLength], 0, menuItems[menuSelection + menuLength]
                            .length(), 90, canvasHeight / 4 * 3, 6, true);
                return false;
            }
            if ((key & 1 << 14) != 0)
            {
                menuSelection = (menuSelection + menuLength - 1) % menuLength;
                if (menuScreen == 1)
                    descriptionWidth = layoutText(menuItems[menuSelection + menuLength], 0, menuItems[menuSelection + menuLength]
                            .length(), 90, canvasHeight / 4 * 3, 6, true);
                return false;
            }
            // Left or right changes the selected option.
            if ((key & 0x3000) != 0)
            {
                boolean singleLanguage = "\0\u0001\u0002\u0003\u0004".length() <= 1;
                int settingRow = menuSelection;
                if (singleLanguage && menuSelection >= 1)
                    ++settingRow;
                if (menuScreen == 3)
                {
                    if (settingRow == 0)
                    {
                        setSoundEnabled(!isSoundEnabled());
                        if (!(musicRequested = isSoundEnabled()))
                            sendSoundCommand(7, 1);
                        else
                            soundAction(7, 0, 1);
                    } else if (!singleLanguage && settingRow == 1)
                    {
                        if ((key & 1 << 12) != 0)
                            Game.language = (5 + (Game.language - 1)) % 5;
                        else
                            Game.language = (Game.language + 1) % 5;
                        Game.applySettings();
                        enterScreen(3);
                        menuSelection = 1;
                    } else if (settingRow == 2)
                    {
                        Game.inputMode = Game.inputMode == 1 ? 0 : 1;
                    } else if (settingRow == 3)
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
                clearSoftKeys();
                enterScreen(0);
                enterState(0);
                return false;
            }
            if ((key & 1 << 22) != 0)
            {
                setSoundEnabled(true);
                clearSoftKeys();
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
                ++galleryIndex;
                if (galleryIndex == achievementNameIds.length())
                    galleryIndex = 0;
                achievementTextWidth = measureLabel("fghijklmnopqrstuvw".charAt(galleryOrder[galleryIndex]), screenWidth
                                - 2, screenHeight - 14 - getFontHeight(4) - 58, 4, false);
                return false;
            }
            if ((key & 1 << 12) != 0)
            {
                --galleryIndex;
                if (galleryIndex == -1)
                    galleryIndex = achievementNameIds.length() - 1;
                achievementTextWidth = measureLabel("fghijklmnopqrstuvw".charAt(galleryOrder[galleryIndex]), screenWidth
                                - 2, screenHeight - 14 - getFontHeight(4) - 58, 4, false);
                return false;
            }
        } else if (currentState == 8)
        {
            if ((key & 1 << 14) != 0)
            {
                int pageLines = (screenHeight - 6 - softBarHeight()) / getFontHeight(4);
                --pageLines;
                scrollBy(-pageLines);
                return false;
            }
            if ((key & 1 << 15) != 0)
            {
                int pageLines = (screenHeight - 6 - softBarHeight()) / getFontHeight(4);
                --pageLines;
                scrollBy(pageLines);
                return false;
            }
        } else if (currentState == 13)
        {
            // High-score name entry: up/down cycle the character, left/right/fire move between the three letters.
            if ((key & 1 << 15) != 0)
            {
                nameLetter = (nameLetter - 1 + 59) % 59;
            } else if ((key & 1 << 14) != 0)
            {
                nameLetter = (nameLetter + 1) % 59;
            } else if ((key & 1 << 12) != 0)
            {
                nameCursor = (nameCursor - 1 + 3) % 3;
                nameLetter = Game.highNames[nameCursor] - 32;
            } else if ((key & 1 << 13) != 0)
            {
                nameCursor = (nameCursor + 1) % 3;
                nameLetter = Game.highNames[nameCursor] - 32;
            } else if ((key & 1 << 16) != 0)
            {
                nameCursor = (nameCursor + 1) % 3;
                nameLetter = Game.highNames[nameCursor] - 32;
            } else if ((key & 1 << 22) != 0)
            {
                clearSoftKeys();
                Game.sortHighScores();
                Game.saveGame();
                clearFlags(1);
                enterState(9);
                assignSoftKey(1);
                return false;
            }
            Game.highNames[nameCursor] = (char)(32 + nameLetter);
        }
        return true;
    }

    private static boolean isKeyRepeat(int mask, int period)
    {
        if (Game.repeatCount % period == period - 1 && (Game.keysHeld & mask) != 0)
            return true;
        return false;
    }

    static void enterState(int state)
    {
        stateTicks = 0;
        currentState = state;
        Game.suspended = true;
        if (currentState == 5)
        {
            measureLabel(27, screenWidth - 4, centerY, 4, false);
            clearSoftKeys();
            assignSoftKey(8);
            assignSoftKey(9);
            return;
        } else if (currentState == 8)
        {
            measureLabel(133, screenWidth - 4, screenHeight - 6 - getFontHeight(4) - softBarHeight(), 6, true);
            scrollBarColor = 15921664;
            return;
        } else if (currentState == 10)
        {
            measureLabel(80, screenWidth - 4, screenHeight - softBarHeight(), 6, false);
            return;
        } else if (currentState == 13)
        {
            loadImageGroups(193);
            nameLetter = 33;
            for (int p = 0; p < 3; ++p)
                Game.highNames[p] = 'A';
            clearSoftKeys();
            assignSoftKey(11);
            return;
        } else if (currentState == 4)
        {
            loadImageGroups(97);
            sortGalleryOrder();
            achievementTextWidth = measureLabel("fghijklmnopqrstuvw".charAt(galleryOrder[galleryIndex]), screenWidth
                            - 2, screenHeight - 14 - getFontHeight(4) - 58, 4, false);
            return;
        }
        if (currentState == 9)
        {
            loadImageGroups(193);
            assignSoftKey(1);
            return;
        }
        Game.suspended = false;
    }

    private static boolean isMenuState()
    {
        boolean menu = false | (menuFlags & 1) != 0;
        if (currentState == 11 || currentState == 4
                || currentState == 9 || currentState == 8
                || currentState == 10)
            menu = true;
        return menu;
    }

    private static void paintMoveHints(Graphics graphics)
    {
        graphics.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.state == 3 || Game.state == 10)
            return;
        long bit = cellBit(moveCol, moveRow);
        boolean onBigGem = hasBits(bit, bigGemLayer, bitBoards);
        int width = onBigGem ? getImageWidth(23) << 1
                : getImageWidth(38);
        int halfWidth = width >> 1;
        // Cells are 19 pixels apart on the board.
        int x = onBigGem ? bigGemPos % 6 * 19 + 8 + 11 : moveCol * 19 + 9;
        int y = onBigGem ? bigGemPos / 6 * 19 + 8 + 11 : moveRow * 19 + 9;
        int x2 = onBigGem ? pivotCol * 19 + 8 + 11 : pivotCol * 19 + 9;
        int y2 = onBigGem ? pivotRow * 19 + 8 + 11 : pivotRow * 19 + 9;
        x += boardX;
        y += boardY;
        x2 += boardX + 1;
        y2 += boardY + 1;
        if (onBigGem)
        {
            drawSprite(graphics, 23, x, y, 40);
            drawSprite(graphics, 24, x, y, 36);
            drawSprite(graphics, 22, x, y, 24);
            drawSprite(graphics, 25, x, y, 20);
        } else
            drawSprite(graphics, 38, x, y, 3);
        if (moveRow > pivotRow || moveRow < pivotRow)
        {
            drawSprite(graphics, 1, x2, y - halfWidth + 1, 33);
            drawSprite(graphics, 2, x2, y + halfWidth + 1, 17);
        } else if (moveCol > pivotCol || moveCol < pivotCol)
        {
            drawSprite(graphics, 14, x + halfWidth + 1, y2, 6);
            drawSprite(graphics, 13, x - halfWidth + 1 + 1 - 1, y2, 10);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintScreen(Graphics graphics)
    {
        if ((menuFlags & 1) != 0)
        {
            if (redrawNeeded)
            {
                drawMenu(graphics);
                redrawNeeded = false;
            }
            return;
        }
        if (currentState == 5)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawLines(graphics, 2, centerY, 2);
            return;
        } else if (currentState == 9 || currentState == 13)
        {
            drawScoreScreen(graphics);
            return;
        }
        if (currentState == 4)
        {
            if (redrawNeeded)
            {
                paintGallery(graphics);
                redrawNeeded = false;
            }
            return;
        } else if (currentState == 3)
        {
            if (Game.state != 12 && Game.state != 11)
                paintMoveHints(graphics);
        } else if (currentState == 8)
        {
            if (redrawNeeded)
            {
                drawHelpScreen(graphics);
                redrawNeeded = false;
            }
        } else if (currentState == 10)
            drawAboutScreen(graphics);
    }

    private static void paintAchievementIcon(Graphics graphics, int x, int y)
    {
        drawSprite(graphics, 36, x, y, 3);
    }

    private static void sortGalleryOrder()
    {
        int orderCount = 0;
        for (int p = 0; p < achievementNameIds.length(); ++p)
            if (achievementUnlocked[p])
                galleryOrder[orderCount++] = p;
        for (int q = 0; q < achievementNameIds.length(); ++q)
        {
            if (achievementUnlocked[q])
                continue;
            galleryOrder[orderCount++] = q;
        }
    }

    private static void paintGallery(Graphics graphics)
    {
        int achievement = galleryOrder[galleryIndex];
        int width = getImageWidth(36);
        int height = getImageHeight(36);
        drawGradientBar(graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
        if (achievementUnlocked[achievement])
        {
            paintAchievementIcon(graphics, centerX, 45);
            for (int q = 0; q < 16; q += 4)
                if (gallerySparkles[q + 2] < 0)
                {
                    gallerySparkles[q + 2] = 10 * (nextRandom(2) + 1);
                    gallerySparkles[q + 0] = nextRandom(width) - (width >> 1);
                    gallerySparkles[q + 1] = nextRandom(height);
                    gallerySparkles[q + 3] = 0;
                } else
                {
                    gallerySparkles[q + 3] = gallerySparkles[q + 2] / 3;
                    --gallerySparkles[q + 2];
                }
        } else
            drawSprite(graphics, 17, centerX, 30, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int rowY = 30 + getImageHeight(17) / 2 - 7;
        drawTriangle(graphics, centerX + screenWidth / 4, rowY, 2, 16, 267386880);
        drawTriangle(graphics, centerX - screenWidth / 4, rowY, 1, 16, 16711680);
        int y = screenHeight / 16;
        drawStringId(graphics, achievementNameIds.charAt(achievement), centerX, y, 4, 2);
        y += 60;
        drawLines(graphics, centerX - (achievementTextWidth >> 1), y, 2);
        int unlockedCount = Game.countUnlockedAchievements();
        int labelWidth = measureString(labels[81], 6);
        int numberWidth = 0;
        if (unlockedCount > 9)
            numberWidth = measureChar((char)(48 + unlockedCount / 10), 6)
                    + measureChar((char)(48 + unlockedCount % 10), 6);
        else
            numberWidth = measureChar((char)(48 + unlockedCount), 6);
        int labelX = centerX - (labelWidth + numberWidth >> 1);
        int numberX = labelX + labelWidth + measureChar(' ', 6);
        rowY = y + screenHeight / 5;
        drawStringId(graphics, 81, labelX, rowY, 6, 1);
        drawInt(graphics, unlockedCount, numberX, rowY, 6);
        int lockedCount = "TUVWXYZ[\\]^_`abcde".length() - unlockedCount;
        labelWidth = measureString(labels[82], 6);
        numberWidth = 0;
        if (lockedCount > 9)
            numberWidth = measureChar((char)(48 + lockedCount / 10), 6)
                    + measureChar((char)(48 + lockedCount % 10), 6);
        else
            numberWidth = measureChar((char)(48 + lockedCount), 6);
        labelX = centerX - (labelWidth + numberWidth >> 1);
        numberX = labelX + labelWidth + measureChar(' ', 6);
        rowY += getFontHeight(6);
        drawStringId(graphics, 82, labelX, rowY, 6, 1);
        drawInt(graphics, lockedCount, numberX, rowY, 6);
    }

    private static void paintAchievementPopup(Graphics graphics)
    {
        if (Game.lastAchievement < 0)
            return;
        paintFrame(graphics, false);
        drawStringId(graphics, 21, centerX, 26, 6, 2);
        paintAchievementIcon(graphics, centerX, 72);
        drawStringId(graphics, 22, centerX, 27 + getFontHeight(6), 6, 2);
        drawStringId(graphics, achievementNameIds.charAt(Game.lastAchievement), centerX, 90, 6, 2);
    }

    private static void paintFrame(Graphics graphics, boolean withText)
    {
        if (redrawNeeded)
        {
            if (Game.state != 3 && Game.state != 10)
                redrawNeeded = false;
            graphics.setClip(9, 21, 110, 106);
            drawGradientBar(graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
            graphics.setColor(16711680);
            graphics.drawRoundRect(10, 22, 107, 103, 4, 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (withText)
            {
                drawStringId(graphics, 125, centerX, 26, 6, 2);
                drawLines(graphics, 11, 36, 2);
            }
        }
    }

    private static void paintStatus(Graphics graphics)
    {
        boolean delayPassed = false;
        int statusY = boardY + statusOffsetY - (getFontHeight(4) >> 1);
        if (Game.subState == 0)
            return;
        if (Game.subState == 1)
        {
            graphics.setColor(254);
            scorePanelPending = true;
            if (transitionStep > 5)
                delayPassed = true;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.inTutorial && !stageEnding)
                paintPanel(graphics, 11, statusY);
            if (!Game.inTutorial && transitionStep >= 5 && !stageEnding)
            {
                Game.subState = 3;
                transitionStep = 0;
            } else if ((Game.inTutorial || stageEnding) && delayPassed)
            {
                if (!stageEnding)
                {
                    Game.subState = 4;
                } else
                {
                    Game.subState = 5;
                    fillCells(bitBoards, -1L, false);
                }
                transitionStep = 0;
            }
        } else if (Game.subState == 3)
        {
            scorePanelPending = true;
            if (energy == -1)
            {
                transitionStep = 0;
                Game.subState = 4;
            }
        } else if (Game.subState == 4)
        {
            scorePanelPending = true;
            if (transitionStep == 5)
            {
                transitionStep = 0;
                Game.subState = 5;
            }
        } else if (Game.subState == 8)
        {
            paintPanel(graphics, 13, statusY);
        } else if (Game.subState == 7)
        {
            if (lives > 0)
            {
                getFontHeight(4);
                paintPanel(graphics, -1, 0);
                int rowY = centerY - getFontHeight(3) - 20;
                drawStringId(graphics, 14, centerX, rowY, 3, 2);
                int x = centerX - (measureChar(' ', 3) >> 1);
                drawStringId(graphics, 15, centerX, rowY + 2 * getFontHeight(3), 3, 2);
                x += (measureString(labels[15], 4) >> 1) + measureChar(' ', 4);
                drawInt(graphics, lives - 1, x, rowY + 2 * getFontHeight(3), 3);
            } else
            {
                fullRepaint = true;
                paintPanel(graphics, 16, statusY);
                if (!gameOverSoundPlayed)
                {
                    gameOverSoundPlayed = true;
                    sendSoundCommand(6, 0);
                }
            }
        } else if (Game.subState == 5)
        {
            scorePanelPending = true;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (transitionStep == 4)
            {
                transitionStep = 0;
                Game.setState(4);
                enterState(1);
            }
        } else if (Game.subState == 10)
        {
            paintPanel(graphics, 12, statusY);
        }
        ++transitionStep;
    }

    private static void paintScore(Graphics graphics)
    {
        if (stageEnding)
            return;
        scorePanelPending = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(graphics, false);
        if (!Game.inTutorial && Game.subState != 5)
        {
            if (Game.subState == 4)
            {
                if (stageEnding)
                    return;
                int rowY = centerY - getFontHeight(3) - 20;
                drawStringId(graphics, 11, 64, rowY, 3, 2);
                drawInt(graphics, 1000 * Game.currentLevel, centerX - (measureInt(1000 * Game.currentLevel, 3) >> 1), rowY + 2 * getFontHeight(3), 3);
                return;
            }
            if (stageEnding)
                return;
            int rowY = centerY - getFontHeight(3) - 20;
            drawStringId(graphics, 11, 64, rowY, 3, 2);
            drawInt(graphics, levelEndBonus, centerX - (measureInt(levelEndBonus, 3) >> 1), rowY + 2 * getFontHeight(3), 3);
            return;
        }
        drawStringId(graphics, 18, 64, centerY - 20, 3, 2);
    }

    private static void paintPanel(Graphics graphics, int labelId, int statusY)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(graphics, false);
        if (labelId != -1)
            drawStringId(graphics, labelId, centerX, statusY, 3, 2);
    }

    static void enterScreen(int screen) {
        Game.suspended = true;
        pickedMenuIndex = -1;
        if (!musicRequested) {
            musicRequested = true;
            soundAction(7, 0, 1);
        }
        System.currentTimeMillis();
        clearSoftKeys();
        menuScreen = screen;
        String labelIndices = null;

        if (menuScreen == 0) {
            labelIndices = "";
        } else if (menuScreen == 1) {
            labelIndices = "";
            descriptionIndices = "";
            assignSoftKey(1);
        } else if (menuScreen == 4) {
            labelIndices = "";
            assignSoftKey(1);
        } else if (menuScreen == 3) {
            labelIndices = "";
            assignSoftKey(1);
        } else if (menuScreen == 5 || menuScreen == 6
                || menuScreen == 7) {
            labelIndices = "";
        } else if (menuScreen == 2) {
            labelIndices = "";
            assignSoftKey(1);
        }

        menuLength = labelIndices.length();

        // entries of the label list that are left out on this screen
        int[] skipIndices = { -1, -1 };
        if (menuScreen == 0) {
            if (Game.mode < 1) {
                skipIndices[0] = 0;
                --menuLength;
            }
        } else if (menuScreen == 3 && "".length() <= 1) {
            skipIndices[0] = 1;
            --menuLength;
        }

        int skipOffset = 0;
        for (int i = 0; i < menuLength; ++i) {
            if (skipIndices[1] >= 0 && i + 1 >= skipIndices[1]) {
                skipOffset = 2;
            } else if (skipIndices[0] >= 0 && i >= skipIndices[0]) {
                skipOffset = 1;
            }

            menuItems[i] = labels[labelIndices.charAt(i + skipOffset)];
            if (menuScreen == 1) {
                menuItems[i + menuLength] =
                        labels[descriptionIndices.charAt(i + skipOffset)];
            }
        }

        getFontHeight(4);
        menuInputFlags |= 0x1;
        menuSelection = 0;
        menuFlags |= 0x1;

        if (menuScreen == 1) {
            descriptionWidth = layoutText(
                menuItems[menuSelection + menuLength], 0,
                menuItems[menuSelection + menuLength].length(), 90,
                (canvasHeight / 4) * 3, 6, true);
        }
    }

    private static void clearFlags(int mask) {
        menuFlags &= ~mask;
        menuInputFlags = menuFlags;
    }

    private static void setFlags(int mask) {
        menuFlags |= mask;
    }

    private static void selectMenuItem() {
        boolean closeMenu = true;

        switch (menuScreen) {
            case 0:
                if (menuItems[menuSelection] == labels[28]) {
                    if (Game.mode > 0 && !Game.slotDeleted) {
                        Game.saveGame();
                    }
                    enterScreen(1);
                    closeMenu = false;
                } else if (menuItems[menuSelection] == labels[33]) {
                    enterScreen(4);
                    closeMenu = false;
                } else if (menuItems[menuSelection] == labels[30]) {
                    clearSoftKeys();
                    Game.sortHighScores();
                    enterState(9);
                    assignSoftKey(1);
                    closeMenu = true;
                } else if (menuItems[menuSelection] == labels[32]) {
                    enterScreen(3);
                    closeMenu = false;
                } else if (menuItems[menuSelection] == labels[29]) {
                    clearSoftKeys();
                    enterState(4);
                    assignSoftKey(1);
                    closeMenu = true;
                } else if (menuItems[menuSelection] == labels[34]) {
                    enterScreen(5);
                    closeMenu = false;
                } else if (menuItems[menuSelection] == labels[68]) {
                    enterScreen(7);
                    closeMenu = false;
                } else if (menuItems[menuSelection] == labels[31]) {
                    exitMenu();
                    closeMenu = true;
                } else {
                    closeMenu = false;
                }
                break;

            case 1: {
                int pickedMode;
                if (menuItems[menuSelection] == labels[35]) {
                    pickedMode = 1;
                    bigGemAllowed = true;
                } else if (menuItems[menuSelection] == labels[37]) {
                    pickedMode = 3;
                    bigGemAllowed = true;
                } else {
                    pickedMode = 4;
                    bigGemAllowed = true;
                }

                String storeName = "";
                if (pickedMode == 3) {
                    storeName = "";
                } else if (pickedMode == 4) {
                    storeName = "";
                }
                if (!storeExists(storeName)) {
                    if (!Game.tutorialSeen) {
                        Game.requestedMode = pickedMode;
                        Game.startTutorial(false);
                    } else {
                        Game.requestedMode = 0;
                        startGame(pickedMode);
                    }
                    closeMenu = true;
                } else {
                    Game.chosenMode = pickedMode;
                    enterScreen(2);
                    closeMenu = false;
                }
                break;
            }

            case 2:
                if (menuItems[menuSelection] == labels[39]) {
                    Game.currentTip = -1;
                    Game.mode         = Game.chosenMode;
                    resumeCanvasState      = 0;
                    Game.resumeState     = 4;
                    Game.resumeSubState      = 0;
                    savedTransitionStep        = 0;
                    Game.loadGame();
                    exitMenu();
                    closeMenu = true;
                } else {
                    enterScreen(6);
                    closeMenu = false;
                }
                break;

            case 3:
                if (menuItems[menuSelection] == labels[68]) {
                    enterScreen(7);
                }
                closeMenu = false;
                break;

            case 4:
                if (menuItems[menuSelection] == labels[73]) {
                    closeMenu = true;
                    enterState(8);
                } else if (menuItems[menuSelection] == labels[74]) {
                    closeMenu = true;
                    enterState(10);
                } else if (menuItems[menuSelection] == labels[72]) {
                    if (Game.mode > 0) {
                        Game.saveGame();
                    }
                    if (Game.chosenMode == 0 || Game.mode == 0) {
                        Game.noGameBeforeTutorial = true;
                    }
                    Game.tutorialFromHelp = true;
                    Game.startTutorial(false);
                    closeMenu = true;
                }
                break;

            case 5:
                if (menuItems[menuSelection] == labels[41]) {
                    Game.instance.destroyApp(true);
                } else if (menuItems[menuSelection] == labels[42]) {
                    enterScreen(0);
                    closeMenu = false;
                }
                // falls through to the reset confirmation check below
            case 7:
                if (menuItems[menuSelection] == labels[41]) {
                    Game.bigGemTipUnseen    = true;
                    Game.hintTipUnseen         = true;
                    Game.coverTipUnseen = true;
                    Game.bombTipUnseen    = true;
                    Game.idleFrames        = 0;
                    Game.currentTip     = -1;
                    Game.cooldown       = -1;
                    Game.currentTip     = -1;
                    Game.tutorialSeen           = false;
                    enterScreen(3);
                    closeMenu = false;
                } else if (menuItems[menuSelection] == labels[42]) {
                    enterScreen(3);
                    closeMenu = false;
                }
                break;

            case 6:
                if (menuItems[menuSelection] == labels[41]) {
                    if (!Game.tutorialSeen) {
                        Game.requestedMode = Game.chosenMode;
                        Game.startTutorial(false);
                    } else {
                        startGame(Game.chosenMode);
                    }
                    closeMenu = true;
                } else if (menuItems[menuSelection] == labels[42]) {
                    enterScreen(2);
                    closeMenu = false;
                }
                break;

            default:
                break;
        }

        if (closeMenu) {
            clearFlags(0x1);
        }
    }

    private static void exitMenu() {
        Game.suspended = false;
        fullRepaint = true;
        dirtyColumns   = -1;
        dirtyRows   = -1;
        musicRequested = false;
        sendSoundCommand(7, 1);

        if (Game.mode >= 1) {
            enterState(resumeCanvasState);
            Game.setState(Game.resumeState);
            Game.subState = Game.resumeSubState;
            transitionStep      = savedTransitionStep;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.cooldown = -1;
                Game.state      = Game.nextState;
                Game.updateTipScreen();
            }

            clearSoftKeys();
            assignSoftKey(0);

            if (groupCount <= 0 && !findMove(bitBoards)) {
                Game.setState(10);
            }

            loadImageGroups(13);
            assignSoftKey(2);
            gameVisible = true;
        }
    }

    static void startGame(int mode) {
        fullRepaint = true;
        dirtyColumns   = -1;
        dirtyRows   = -1;

        Game.slotDeleted = false;
        hintUsed = false;
        Game.mode = mode;
        restartGame(mode);
        clearSoftKeys();
        assignSoftKey(0);
        loadImageGroups(13);
        assignSoftKey(2);
        if (musicRequested) {
            musicRequested = false;
            sendSoundCommand(7, 1);
        }
        Game.suspended = false;
        gameVisible = true;
        enterState(1);
    }

    private static void drawMenu(Graphics graphics) {
        if (redrawNeeded) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x800000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(13, 17, 105, 130);
        drawSprites(graphics, "");

        int fontH = getFontHeight(4);
        int midX = centerX;
        int topH  = getImageHeight(34);
        int y     = topH;

        if (menuScreen == 3) {
            drawSettingsList(graphics);
            return;
        }

        y++;
        if (menuScreen == 5) {
            drawStringId(graphics, 23, midX, topH + 2, 4, 2);
            y += fontH * 2;
        }
        if (menuScreen == 7) {
            measureLabel(25, 78, 65, 4, false);
            drawLines(graphics, midX - 39, topH + 2, 2);
            y += fontH * 4;
        }
        if (menuScreen == 6) {
            measureLabel(24, 78, 65, 4, false);
            drawLines(graphics, midX - 39, topH + 2, 2);
            y += fontH * 4;
        } else if (menuScreen == 2) {
            y += fontH * 2;
        }

        for (int i = 0; i < menuLength; i++) {
            if (i == menuSelection) {
                // small crosses on both sides of the selected entry
                int arrowY    = y + (fontH - 5) / 2;
                int textWidth = measureString(menuItems[i], 4);
                int leftX     = midX - textWidth / 2 - 5 - 2;

                graphics.setColor(PALETTE[2]);
                graphics.drawLine(leftX, arrowY, leftX + 3, arrowY + 3);
                graphics.drawLine(leftX, arrowY + 3, leftX + 3, arrowY);

                int rightX = leftX + (textWidth + 10);
                graphics.setColor(PALETTE[2]);
                graphics.drawLine(rightX, arrowY, rightX + 3, arrowY + 3);
                graphics.drawLine(rightX, arrowY + 3, rightX + 3, arrowY);
            }

            drawAligned(graphics, menuItems[i], 0, menuItems[i].length(),
                    midX, y, 4, 2);
            y += fontH + 1;
        }

        if (menuScreen == 1) {
            drawLines(graphics, centerX - (descriptionWidth >> 1),
                         (canvasHeight / 3) * 2 - 2 * getFontHeight(4), 2);
        }
    }

    private static void drawSettingsList(Graphics graphics) {
        int fontH = getFontHeight(4);
        int midX = centerX;
        int y     = 26 + fontH / 2;

        for (int i = 0; i < menuLength; i++) {
            if (i == menuSelection) {
                int arrowY    = y + (fontH - 5) / 2;
                int textWidth = measureString(menuItems[i], 4);
                int leftX     = midX - textWidth / 2 - 5 - 2;

                graphics.setColor(PALETTE[2]);
                graphics.drawLine(leftX, arrowY, leftX + 3, arrowY + 3);
                graphics.drawLine(leftX, arrowY + 3, leftX + 3, arrowY);

                int rightX = leftX + (textWidth + 10);
                graphics.setColor(PALETTE[2]);
                graphics.drawLine(rightX, arrowY, rightX + 3, arrowY + 3);
                graphics.drawLine(rightX, arrowY + 3, rightX + 3, arrowY);
            }

            drawAligned(graphics, menuItems[i], 0, menuItems[i].length(),
                    midX, y, 4, 2);
            y += fontH + 1;

            if (i == menuSelection) {
                // current value of the selected option
                String valueText = null;

                if (menuItems[i] == labels[55]) {
                    valueText = labels[isSoundEnabled() ? 56 : 57];
                } else if (menuItems[i] == labels[58]) {
                    valueText = labels["".charAt(Game.language)];
                } else if (menuItems[i] == labels[62]) {
                    valueText = labels[Game.inputMode == 0 ? 63 : 64];
                } else if (menuItems[i] == labels[65]) {
                    char valueId = !Game.autoRepeat ? 'C' : 'B';
                    valueText = labels[valueId];
                }

                if (valueText != null) {
                    graphics.setColor(0xFFFFFF);
                    drawAligned(graphics, valueText, 0, valueText.length(), midX, y, 1, 2);

                    int textWidth = measureString(valueText, 1);
                    int off       = (stateTicks / 2) % 3;

                    // blinking triangles on both sides of the value
                    for (int k = 4; k >= 0; k--) {
                        int x1 = midX - textWidth / 2 - off - 9 + k;
                        int y1 = y + (fontH - k) / 2;
                        graphics.drawLine(x1, y1, x1, y1 + k);

                        int x2 = midX + textWidth / 2 + off + 9 - k;
                        graphics.drawLine(x2, y1, x2, y1 + k);
                    }
                    y += getFontHeight(1);
                }
            }
        }
    }

    private static void drawHelpScreen(Graphics graphics) {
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
        int letterWidth = measureChar('v', 1);

        int titleWidth = measureString(labels[79], 4);
        drawStringId(graphics, 79, (screenWidth - titleWidth) / 2, 20, 4, 1);

        graphics.setColor(0xFFFF00);
        drawAligned(graphics, "", 0, "".length(), 1, 0, 1, 1);
        drawAligned(
            graphics, Game.appProperty, 0,
            Game.appProperty.length(), 1 + (letterWidth + 1), 0, 1, 1);

        int y  = 6 + fontH + 100;
        drawLines(graphics, 2, y - 80, 2);
    }

    private static void drawScoreScreen(Graphics graphics) {
        int fontH = getFontHeight(6) + 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int spaceWidth = measureChar(' ', 6);
        drawGradientBar(
            graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80,
            255, true);

        drawStringId(graphics, 75, centerX, 5, 6, 2);
        int y = 5 + fontH / 3;

        if (currentState == 9) {
            // rows slide in one after another
            int slideDistance = canvasWidth / 2;
            int rowDelay    = 0;
            int nameWidth = measureChars(Game.highNames, 0, 3, 6);
            nameWidth += spaceWidth;

            for (int i = Game.highScores.length - 1; i >= 0; i--) {
                int xOff = 0;
                int rowTicks = stateTicks - rowDelay;
                if (rowTicks <= 0) {
                    continue;
                }

                if (rowTicks < slideInTicks) {
                    int slideStep = slideDistance / slideInTicks;
                    xOff       = slideDistance - slideStep * rowTicks;
                }
                y += fontH;
                drawInt(graphics, Game.highScores[i], centerX + 30 + xOff, y, 6);
                drawChars(
                    graphics, Game.highNames, i * 3,
                    3, centerX - 30 - nameWidth - xOff, y, 6);
                rowDelay += 5;
            }
            return;
        }
        if (currentState == 13) {
            y += fontH;
            drawStringId(graphics, 77, centerX, y, 6, 2);
            y += fontH + fontH;

            int nameWidth = measureChars(Game.highNames, 0, 3, 6);
            nameWidth += spaceWidth;
            int nameX = centerX - nameWidth;
            int cursorOffset   = measureChars(Game.highNames, 0, nameCursor, 6);
            int x = nameX + cursorOffset;

            drawInt(graphics, Game.highScores[0], centerX, y, 6);
            drawChars(graphics, Game.highNames, 0, 3, centerX - nameWidth, y, 6);

            // markers above and below the character being edited
            drawTriangle(graphics, x - 1, y - 3, 3, 7, 0xFFFF00);
            drawTriangle(graphics, x - 1, y + fontH, 4, 7, 0xFFFF00);
        }
    }

    static boolean unlockAchievement(int achievement) {
        if (!achievementUnlocked[achievement]) {
            Game.newAchievementMask |= 1 << achievement;
            for (int i = 0; i < columnBuffer.length; i++) {
                cachedRows[i] = -1;
            }
            achievementUnlocked[achievement] = true;
            return true;
        }
        return false;
    }

    static void resetBuffers() {
        originX = 0;
        originY = 0;
        marginY = originY + 3;
        boardX = originX + 23 - 16;
        boardY = originY + 15 + 3;

        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, boardSize, boardSize);
        backBuffer.translate(-boardX, -boardY);

        for (int i = 0; i < 40; i++) {
            particles[i] = -1;
        }
        for (int i = 0; i < 32; i++) {
            sparkleOffsets[i] = -1;
        }
        for (int i = 0; i < 16; i++) {
            pathPoolIndex[i] = -1;
        }
    }

    private static void computeLayout() {
        particleSpacing = 12;
        int stripFrames = getImageHeight(26) / 19;
        cycleLength = stripFrames * 2 - 2;
        halfCycleLength = cycleLength / 2;

        getFontHeight(4);
    }

    private static void paintSafely(Graphics graphics) {
        try {
            if (Game.running) {
                if (!isMenuState()) {
                    if (redrawNeeded) {
                        paintPlayScreen(graphics);
                    }
                }
                paintScreen(graphics);
                if (Game.inTutorial) {
                    overlayTimer = 0;
                    paintTutorialPage(graphics);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void paintPlayScreen(Graphics graphics) {
        if (Game.state == 3 && !fullRepaint) {
            fullRepaint = true;
        }

        if (!gameVisible) {
            return;
        }

        clearRect(graphics, boardX, boardY, boardSize, boardSize);
        backBuffer.setClip(boardX, boardY, boardSize, boardSize);
        backBuffer.setColor(0);
        // clear the columns and rows marked as changed
        for (int i = 0; i < 6; i++) {
            if ((1 << i & dirtyColumns) != 0) {
                backBuffer.fillRect(boardX + i * 19, boardY,
                                     19, boardSize);
            }
            if ((1 << i & dirtyRows) != 0) {
                backBuffer.fillRect(boardX, boardY + i * 19,
                                     boardSize, 19);
            }
        }

        if (Game.state == 8) {
            drawHighlight(backBuffer);
            paintBoard(backBuffer, Game.tick + 1, boardX, boardY);
            drawImageIfPresent(graphics, bufferImage, boardX, boardY, 20);
        } else {
            if (Game.state == 0) {
                return;
            }
            drawHighlight(backBuffer);
            drawCells(backBuffer, boardX, boardY);
            drawImageIfPresent(graphics, bufferImage, boardX, boardY, 20);

            dirtyColumns = 0;
            dirtyRows = 0;
            updateDirtyMasks();

            if (activeTrailMask > 0 && comboLevel < 2 && Game.state != 5) {
                drawTrails(graphics);
            }
            paintCovers(graphics);
        }

        if (Game.state != 8) {
            // tiles of the 6x6 board; a sliding row or column wraps around the edge
            for (int i = 0; i < 36; i++) {
                long bit = 1L << i;
                if ((bit & bitBoards[bombLayer]) == 0L) {
                    continue;
                }

                int col    = i % 6;
                int row    = i / 6;
                int cellPx = boardX + col * 19;
                int cellPy = boardY + row * 19;
                int dx     = 0;
                int dy     = 0;

                if (slideColumn != col && pairedSlideColumn != col) {
                    if (slideRow == row || pairedSlideRow == row) {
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
            paintAchievementPopup(graphics);
        } else if (Game.state == 12 && comboLevel == 1) {
            paintFrame(graphics, true);
        }

        drawOverlay(graphics);
        if (scorePanelPending) {
            paintScore(graphics);
        }
        paintHud(graphics);

        fullRepaint = false;

        if (Game.mode == 4) {
            paintDots(graphics);
        }

        if (Game.state != 3 && Game.state != 0 && droppingCoverMask != 0L) {
            paintCoverRings(graphics);
        }
    }

    private static void paintCoverRings(Graphics graphics) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipW = graphics.getClipWidth();
        int savedClipH = graphics.getClipHeight();
        graphics.setClip(boardX, boardY,
                boardSize, boardSize);

        int coveredCount = countCoveredCells(bitBoards);
        int lastCoveredBit = -1;
        int droppingCount = 0;
        for (int i = 0; i < coveredCount; i++) {
            int ringSize = 19;
            lastCoveredBit = lowestSetBitFrom(
                    bitBoards[coverLayer], lastCoveredBit + 1);
            if (lastCoveredBit == -1)
                break;
            int cellY = boardY + lastCoveredBit
                    / 6 * 19;
            int cellX = boardX + lastCoveredBit
                    % 6 * 19;

            if ((droppingCoverMask
                    & 1L << lastCoveredBit) != 0L) {
                droppingCount++;
                if (droppingCount == 2
                        || firstCoverRingSize == -1) {
                    ringSize = 19
                            + secondCoverRingSize;
                } else if (droppingCount == 1) {
                    ringSize = 19
                            + firstCoverRingSize;
                }
                int ringThickness = Math.max(
                        ringSize / 19, 4);

                graphics.setColor(8355711);
                graphics.drawArc(cellX, cellY, ringSize,
                        ringSize, 0, 360);

                for (int ri = 1; ri <= ringThickness; ri++) {
                    graphics.setColor(15921906);
                    graphics.drawArc(cellX + ri, cellY + ri,
                            ringSize - ri * 2,
                            ringSize - ri * 2, 0, 360);
                }
                for (int ri = 1; ri <= ringThickness; ri++) {
                    graphics.setColor(11382189);
                    graphics.drawArc(cellX + ri, cellY + ri,
                            ringSize - ri * 2,
                            ringSize - ri * 2,
                            ringThickness - ri,
                            90 + ringThickness - ri * 3);
                }
                for (int ri = 1; ri <= ringThickness; ri++) {
                    graphics.setColor(12237498);
                    graphics.drawArc(cellX + ri, cellY + ri,
                            ringSize - ri * 2,
                            ringSize - ri * 2,
                            190 + ringThickness - ri,
                            70 + ringThickness - ri * 4);
                }

                graphics.setColor(8355711);
                graphics.drawArc(cellX + ringThickness + 1,
                        cellY + ringThickness + 1,
                        ringSize - ringThickness * 2,
                        ringSize - ringThickness * 2, 0, 360);
            }
        }
        graphics.setClip(savedClipX, savedClipY,
                savedClipW, savedClipH);
    }

    private static void paintCovers(Graphics graphics) {
        int coveredCount;
        if ((coveredCount = countCoveredCells(bitBoards))
                == 0)
            return;
        int lastCoveredBit = -1;
        for (int i = 0; i < coveredCount; i++) {
            graphics.setClip(boardX, boardY,
                    boardSize, boardSize);
            if ((lastCoveredBit = lowestSetBitFrom(
                    bitBoards[coverLayer],
                    lastCoveredBit + 1)) == -1)
                return;
            int cellY = boardY + lastCoveredBit
                    / 6 * 19;
            int cellX = boardX + lastCoveredBit
                    % 6 * 19;

            if (Game.state == 9) {
                if (slideColumn == lastCoveredBit
                        % 6
                        || pairedSlideColumn == lastCoveredBit
                                % 6)
                    cellY += slideY;
                else if (slideRow == lastCoveredBit
                        / 6
                        || pairedSlideRow == lastCoveredBit
                                / 6)
                    cellX += slideX;
            }
            if ((droppingCoverMask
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
            int fallFrame, int originX, int originY) {
        graphics.setClip(originX, originY,
                boardSize, boardSize);
        allLanded = true;
        if (Game.moveSpeed == 6)
            fallenPixels = 0;
        fallenPixels += Game.moveSpeed;
        for (int slot = 0; slot < 36; slot++) {
            long cellMask;
            if ((findLayer(cellMask = 1L << slot, bitBoards)) >= 0) {
                boolean large = false;
                int dropLimit;
                int offset;
                int col = slot % 6;
                int cellX = originX
                        + col * 19;
                int cellY;
                if (bigGemPos == slot) {
                    large = true;
                } else if ((bitBoards[bigGemLayer]
                        & cellMask) != 0L)
                    continue;
                if (fallDistances[slot] >= 0) {
                    if ((bitBoards[blastFallLayer]
                            & 1L << slot) == 0L) {
                        dropLimit = fallDistances[slot]
                                * 19;
                        offset = fallenPixels;
                        cellY = originY + slot
                                / 6
                                * 19
                                + Math.min(offset,
                                        dropLimit);
                    } else {
                        dropLimit = fallDistances[slot]
                                * 19;
                        offset = -Game.blastFallOffset;
                        cellY = originY + slot
                                / 6
                                * 19
                                + Math.min(offset,
                                        dropLimit);
                    }
                } else {
                    // Packed value: high half is the rows above, low half the drop distance.
                    int rowsAbove = -fallDistances[slot]
                            >> 16;
                    int dropRows = -fallDistances[slot]
                            & 0xFFFF;
                    int waitTimer = Math.min(
                            20 * -rowsAbove
                                    + fallFrame * 3,
                            0);
                    if (bigGemDropping
                            && col == pushColumn) {
                        dropLimit = (dropRows
                                + pushCount)
                                * 19;
                        offset = fallenPixels + waitTimer;
                        cellY = originY - 19
                                * rowsAbove
                                + Math.min(
                                        offset,
                                        dropLimit)
                                - pushCount
                                        * 19;
                    } else if ((bitBoards[blastFallLayer]
                            & firstColumnMask << slot
                                    % 6) == 0L) {
                        dropLimit = dropRows
                                * 19;
                        offset = fallenPixels + waitTimer;
                        cellY = originY - 19
                                * rowsAbove
                                + Math.min(
                                        fallenPixels
                                                + waitTimer,
                                        dropRows
                                                * 19);
                    } else {
                        dropLimit = dropRows
                                * 19;
                        offset = -Game.blastFallOffset
                                - 20 * rowsAbove;
                        cellY = originY - 19
                                * rowsAbove
                                + Math.min(dropLimit,
                                        offset);
                    }
                }
                if (offset < dropLimit)
                    allLanded = false;
                if (hasBits(1L << slot,
                        blastFallLayer,
                        bitBoards)) {
                }
                paintCell(graphics, slot, cellX, cellY,
                        -1, large);
                if (hasBits(cellMask,
                        coverLayer,
                        bitBoards)) {
                    graphics.setClip(originX, originY,
                            boardSize, boardSize);
                    graphics.clipRect(cellX, cellY,
                            getImageWidth(37),
                            getImageHeight(37));
                    drawSprite(graphics, 37, cellX, cellY, 20);
                }
            }
        }
        if (!bigGemDropping && bigGemPos >= 0
                && pushColumn >= 0) {
            for (int i = 0; i < pushCount; i++) {
                int x = originX
                        + pushColumn * 19;
                int startRowsAbove = pushCount - i
                        + minorCount;
                int numRows = minorCount
                        + pushCount;
                int cellY = originY - 19 * startRowsAbove
                        + Math.min(fallenPixels,
                                numRows * 19);
                drawCell(graphics,
                        6 * i
                                + pushColumn,
                        x, cellY,
                        pushedKinds[pushCount
                                - i - 1],
                        false);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (Game.mode != 4
                && !Game.inTutorial) {
            int levelNumber = Math.max(Game.currentLevel, 1);
            int levelX = 96;
            if (Game.mode != 3) {
                if (levelNumber < 10)
                    levelX += 3;
                else
                    levelX += 2;
                drawInt(graphics, levelNumber, levelX + 1, 139, 5);
            } else {
                if (levelNumber - 4 < 10)
                    levelX += 3;
                else
                    levelX += 2;
                drawInt(graphics, levelNumber - 4, levelX, 141,
                        5);
            }
        }
        int shownScore = score - uncountedScore;
        int scoreX = 120 - measureInt(shownScore, 3);
        boolean unchanged = lastDrawnScore == shownScore;
        if (!unchanged || fullRepaint) {
            graphics.setColor(0);
            graphics.fillRect(64, 1,
                    58 - 2, 14 - 2);
        }
        graphics.setColor(16776960);
        graphics.drawRect(64, 1,
                58 - 2, 14 - 2);

        if (!unchanged || fullRepaint) {
            drawInt(graphics, shownScore, scoreX,
                    marginY, 3);
        }
        lastDrawnScore = shownScore;
        fullRepaint = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintParticles(Graphics graphics) {
        graphics.setClip(boardX, boardY,
                boardSize, boardSize);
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
                if (Y < boardY)
                    Y = boardY + 1;
                if (X < boardX)
                    X = boardX + 1;
                if (X > boardX + boardSize
                        - 4)
                    X = boardX + boardSize
                            - 4;
                if (Y > boardY + boardSize
                        - 4)
                    Y = boardY + boardSize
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

    private static void paintTutorialPage(Graphics graphics) {
        if (Game.tutorialLabel >= 0) {
            paintFrame(graphics, false);
            drawLines(graphics, 11, 36,
                    2);
        }
    }

    private static void drawTriangle(Graphics graphics,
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

    private static void loadTitleImages() {
        try {
            titleImage = Image.createImage("");
            dotImage = Image
                    .createImage("");
            blinkImage = Image
                    .createImage("");
            frameImage = Image
                    .createImage("");
        } catch (Exception e) {
        }
    }

    private static void releaseTitleImages() {
        titleImage = null;
        dotImage = null;
        blinkImage = null;
        frameImage = null;
    }

    private static void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        int progressWidth = canvasWidth * 80 / 100;
        int progressY;
        if (titleImage != null) {
            int contentHeight = titleImage.getHeight() + 10 + 10;
            int titleY = (canvasHeight
                    - contentHeight) / 2;
            int borderY = titleY + 110;
            int dotY = borderY;
            int dot2Y = borderY;
            drawImageIfPresent(graphics, titleImage,
                    canvasWidth / 2, titleY,
                    Graphics.TOP | Graphics.HCENTER);
            progressY = titleY + (contentHeight - 10);
            boolean blink;
            if (frameImage != null
                    || dotImage != null || blinkImage != null) {
                int borderX = (canvasWidth
                        - titleImage.getWidth()) / 2;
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
                            blinkImage.getWidth(),
                            blinkImage.getHeight());
                    drawImageIfPresent(graphics, blinkImage,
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
            int filledWidth = Math.min(
                    progress * (progressWidth - 2) / 100,
                    progressWidth - 2);
            graphics.setColor(0xCC0000);
            graphics.fillRoundRect((canvasWidth - progressWidth) / 2 + 1,
                    progressY + 1, filledWidth, 8, 3, 3);
        }
    }

    private static void resetDotState() {
        newDotPending = false;
        fullRepaint = true;
    }

    private static void addDot() {
        shownDotCount++;
        newDotPending = true;
    }

    static int countSteps() {
        int steps = 0;
        for (int pos = 0; pos <= mode4Score; pos += 200 + 10 * steps) {
            steps++;
        }
        steps--;
        return steps;
    }

    private static void paintDots(Graphics graphics) {
        int dotCount;
        if ((dotCount = countSteps()
                % ("".length() + 1)) == 0) {
            if (countSteps() <= 0
                    || shownDotCount == 0)
                shownDotCount = 0;
            else {
                fullDotsShown = true;
            }
        }
        if (dotCount > shownDotCount)
            addDot();
        if (newDotPending)
            dotCount--;
        if (fullDotsShown)
            dotCount = "".length();
        for (int i = 0; i < dotCount; i++) {
            if (i == colorPalette.length)
                graphics.setColor(colorPalette[0]);
            else
                graphics.setColor(colorPalette[i]);
            int dotLeft, dotTop;
            dotLeft = centerX - 7
                    * "".length()
                    / 2
                    + 7 * i;
            dotTop = screenHeight - (7 + 2);
            graphics.setClip(dotLeft, dotTop, 5, 5);
            graphics.fillRect(dotLeft + 1, dotTop + 1,
                    3, 3);
            graphics.drawLine(dotLeft + 2, dotTop,
                    dotLeft + 2, dotTop);
            graphics.drawLine(dotLeft, dotTop + 2,
                    dotLeft, dotTop + 2);
            graphics.drawLine(dotLeft + 4, dotTop + 2,
                    dotLeft + 4, dotTop + 2);
            graphics.drawLine(dotLeft + 2, dotTop + 4,
                    dotLeft + 2, dotTop + 4);
        }
        if (newDotPending)
            resetDotState();
        if (repaintPending)
            clearRepaintFlag();
    }

    private static void clearRepaintFlag() {
        repaintPending = false;
        fullRepaint = true;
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
        if (sounds[currentSoundIndex].getState() == Sound.SOUND_STOPPED) {
            currentSoundIndex = -1;
        }
    }

    public static void sendSoundCommand(int soundIndex, int command) {
        soundAction(soundIndex, command, 0);
    }

    // Commands: 0 play, 1 stop and forget, 2 stop, 3 resume a stopped looped sound.
    public static void soundAction(int soundIndex, int command, int options) {
        switch (command) {
            default:
                break;
            case 0:
                if (!soundEnabled || soundIndex < 0
                        || soundIndex >= sounds.length) {
                    return;
                }
                try {
                    if (("\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0002"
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
                                == Sound.SOUND_PLAYING)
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
            boolean vertical) {
        int stripeCount;
        if (vertical)
            stripeCount = height;
        else
            stripeCount = width;
        // Colour channels are kept scaled by 10000 to step in fractions.
        int rStep = (10000 * (r2 - r1)) / stripeCount;
        int gStep = (10000 * (g2 - g1)) / stripeCount;
        int bStep = (10000 * (b2 - b1)) / stripeCount;
        int red = 10000 * r1;
        int green = 10000 * g1;
        int blue = 10000 * b1;
        for (int i = 0; i < stripeCount;) {
            graphics.setColor(red / 10000, green / 10000, blue / 10000);
            if (vertical)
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

    static void setDisplayMode(boolean barShown, int barStyle, int barColor) {
        barVisible = barShown;
        softBarStyle = barStyle;
        softBarColor = barColor;
        updateViewport();
    }

    private static void updateBarHeight() {
        lineHeight = getFontHeight(0);
    }

    private static int keyMask(int keyCode) {
        int mask = 0;
        switch (keyCode) {
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                mask = 1 << keyCode - Canvas.KEY_NUM0;
                break;
            default:
                break;
        }
        if (!numericKeysOnly || keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            boolean mapped = false;
            for (int i = 0; i < "".length(); i++) {
                if (keyCode == (short) "".charAt(i)) {
                    mask |= 1 << "".charAt(i);
                    mapped = true;
                }
            }
            int action = 0;
            if (instance != null) {
                try {
                    action = instance.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }
            if (!mapped) {
                switch (action) {
                    case Canvas.UP:
                        mask |= 0x4000;
                        break;
                    case Canvas.LEFT:
                        mask |= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        mask |= 0x2000;
                        break;
                    case Canvas.DOWN:
                        mask |= 0x8000;
                        break;
                    case Canvas.FIRE:
                        mask |= 0x10000;
                        break;
                    default:
                        break;
                }
            }
        }
        // soft key bits only count while a command is bound to that soft key
        if ((mask & 0x400000) != 0 && softKeyCommands[0] < 0) {
            mask &= ~0x400000;
        }
        if ((mask & 0x800000) != 0 && softKeyCommands[1] < 0) {
            mask &= ~0x800000;
        }
        return mask;
    }

    private static void pressKey(int keyCode) {
        int mask = keyMask(keyCode);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    static int takePressedKeys() {
        int pressed = pressedKeys;
        pressedKeys = 0;
        return pressed;
    }

    static int getHeldKeys() {
        return heldKeys;
    }

    private static void releaseKey(int keyCode) {
        heldKeys &= ~keyMask(keyCode);
    }

    static void setSoftKeys(int[] labelIndexes, int[] slots) {
        if (softKeyLabels == null || softKeyLabels.length != labelIndexes.length) {
            softKeyLabels = new String[labelIndexes.length];
        }
        softKeySlots = slots;
        for (int i = 0; i < labelIndexes.length; i++) {
            softKeyLabels[i] = labels[labelIndexes[i]];
        }
        System.arraycopy(slots, 0, softKeySlots, 0, softKeySlots.length);
    }

    static void clearSoftKeys() {
        for (int i = 0; i < 2; i++) {
            softKeyCommands[i] = -1;
        }
    }

    static void assignSoftKey(int command) {
        softKeyCommands[softKeySlots[command]] = command;
    }

    private static void drawSoftKeys(Graphics graphics, int textColor, int style, int backColor) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        if (backColor > -1 && style == 1) {
            graphics.setColor(backColor);
            graphics.fillRect(0, canvasHeight - softBarHeight(), canvasWidth, softBarHeight());
        }
        int leftCommand;
        if ((leftCommand = softKeyCommands[0]) != -1) {
            String label = softKeyLabels[leftCommand];
            int textX = softKeyMargin + 2;
            int textY = canvasHeight - lineHeight - softKeyMargin;
            if (style == 3 && backColor >= 0) {
                int width = measureString(label, 0);
                graphics.setColor(backColor);
                graphics.fillRect(textX, textY, width + 2, lineHeight);
            }
            graphics.setColor(textColor);
            drawAligned(graphics, label, 0, label.length(), textX, textY, 0, 1);
        }
        int rightCommand;
        if ((rightCommand = softKeyCommands[1]) != -1) {
            String label = softKeyLabels[rightCommand];
            int textX = canvasWidth - 1 - softKeyMargin;
            int textY = canvasHeight - lineHeight - softKeyMargin;
            if (style == 3 && backColor >= 0) {
                int width = measureString(label, 0);
                graphics.setColor(backColor);
                graphics.fillRect(textX - 1 - width, textY, width + 2, lineHeight);
            }
            graphics.setColor(textColor);
            drawAligned(graphics, label, 0, label.length(), textX, textY, 0, 3);
        }
    }

    private static int softBarHeight() {
        if (barVisible) {
            return lineHeight + softKeyMargin * 2;
        }
        return 0;
    }

    private static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    static boolean isSoftKey(int slot, int command) {
        if (softKeyCommands[slot] == command) {
            return true;
        }
        return false;
    }

    public static void initResources() {
        loadTitleImages();
        loadFonts();
        loadSounds();
        updateBarHeight();
        updateViewport();
    }

    public static void loadImageGroups(int groupMask) {
        if (loadedGroupMask != groupMask) {
            loadedGroupMask = groupMask;
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    images[i] = null;
                }
            }
            System.gc();
            loadPaletteTable();
            readImagePack(groupMask, false);
            computeLayout();
        }
    }

    private static void updateProgress(int value) {
        if (progress < 0 && value >= 0) {
            progressStart = System.currentTimeMillis();
        }
        if (value >= 0 && !paused) {
            progress = value;
            long now = System.currentTimeMillis();
            long waitMs = 5000 * value / 100 - (now - progressStart);
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (Exception e) {
                }
            }
            if (now - lastRepaintTime > 100) {
                instance.repaint();
                instance.serviceRepaints();
                lastRepaintTime = now;
            }
        }
        if (value < 0) {
            progress = 100;
            instance.repaint();
            instance.serviceRepaints();
            progress = value;
            releaseTitleImages();
        }
    }

    public static boolean saveRecord(String name, byte[] data, int offset, int length) {
        boolean saved = false;
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, offset, length);
            rs.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return saved;
    }

    public static boolean deleteStore(String name) {
        boolean deleted = false;
        try {
            RecordStore.deleteRecordStore(name);
            deleted = true;
        } catch (Exception ex) {
        }
        return deleted;
    }

    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    private static boolean storeExists(String name) {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
        }
        return ok;
    }

    private static int readFully(InputStream in, byte[] dst, int offset, int length) {
        int read = 0;
        try {
            if (in != null && dst != null && length + offset <= dst.length) {
                int count;
                while (read < length && (count = in.read(dst, offset + read, length - read)) > 0) {
                    read += count;
                }
            }
        } catch (Exception ex) {
        }
        if (read > 0) {
            return read;
        }
        return -1;
    }

    private static int randomInt(int bound, Random random) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    static int nextRandom(int bound) {
        return randomInt(bound, random);
    }

    private static void readImagePack(int mask, boolean loadAll) {
        InputStream in = imagePackName.getClass().getResourceAsStream(imagePackName);
        DataInputStream dis = new DataInputStream(in);
        try {
            byte[] buffer = new byte[2322];
            int size = 0;
            for (int i = 0; i < 40; i++) {
                int flags = dis.readInt();
                boolean wanted = loadAll || (flags & mask) != 0;
                int entrySize = dis.readUnsignedShort();
                if (entrySize != 0) {
                    int maskBits = dis.readInt();
                    if (!wanted && (maskBits & mask) == 0) {
                        dis.skipBytes(entrySize);
                    } else {
                        size = entrySize;
                        readFully(dis, buffer, 0, entrySize);
                    }
                }
                if (wanted && images[i] == null) {
                    loadImageData(i, buffer, 0, size);
                    updateProgress(i * 100 / 40);
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
        updateProgress(-1);
    }

    private static int findLoadedVariant(int index, int transform, int ignoredBits) {
        int i = index;
        while ("".charAt(i) != '\0') {
            i--;
        }
        do {
            if (images[i] != null && ((transform ^ "".charAt(i)) & ~ignoredBits) == 0) {
                return i;
            }
            i++;
        } while (i < "".length() && "".charAt(i) != '\0');
        return -1;
    }

    private static void loadPaletteTable() {
        InputStream input = imagePackName.getClass().getResourceAsStream("");
        paletteData = new byte[765];
        readFully(input, paletteData, 0, paletteData.length);
        byte numRecords = paletteData[0];
        short position = 1;
        paletteOffsets = new short[numRecords];
        for (int i = 0; i < numRecords; i++) {
            byte numEntries = paletteData[position];
            paletteOffsets[i] = position;
            position += 1 + numEntries * 6;
        }
    }

    // Copies a PNG image, optionally swapping palette colours and mirroring the pixels of an
    // uncompressed IDAT chunk; checksums of changed chunks are recomputed.
    private static byte[] transformPng(byte[] src, int offset, int length, int transform) {
        if (transform == 0) {
            return src;
        }
        int position = offset;
        int outputPosition = 0;
        if (pngBuffer == null) {
            pngBuffer = new byte[2322];
            System.arraycopy(src, position, pngBuffer, 0, 8);
        }
        boolean hFlip = (transform & 1) != 0;
        boolean vFlip = (transform & 2) != 0;
        boolean recolor = (transform & 4) != 0;
        int paletteIndex = transform >> 8;
        position += 8;
        outputPosition += 8;
        int width = 0;
        int height = 0;
        int bitDepth = 0;
        int pixelMask = 0;
        int rowBytes = 0;
        int pixelsPerByte = 0;
        while (position < offset + length - 8) {
            if (recolor || hFlip || vFlip) {

                int chunkLength = readBigInt(src, position, 4);
                int chunkType = readBigInt(src, position + 4, 4);
                System.arraycopy(src, position, pngBuffer, outputPosition, chunkLength + 12);
                // PLTE
                if (recolor && chunkType == 1347179589) {
                    int paletteEntry = paletteOffsets[paletteIndex];
                    int colorCount = paletteData[paletteEntry++] & 255;
                    for (int color = 0; color < chunkLength / 3; ++color) {
                        byte srcR = pngBuffer[outputPosition + 8 + color * 3];
                        byte srcG = pngBuffer[outputPosition + 8 + color * 3 + 1];
                        byte srcB = pngBuffer[outputPosition + 8 + color * 3 + 2];
                        int foundIndex = -1;
                        for (int entry = 0; entry < colorCount; ++entry) {
                            if (srcR == paletteData[paletteEntry + entry * 6] && srcG == paletteData[paletteEntry + entry * 6 + 1] && srcB == paletteData[paletteEntry + entry * 6 + 2]) {
                                foundIndex = entry;
                                break;
                            }
                        }
                        int entryOffset = paletteEntry + 6 * foundIndex;
                        if (foundIndex != -1) {
                            System.arraycopy(paletteData, entryOffset + 3, pngBuffer, outputPosition + 8 + color * 3, 3);
                        }
                    }
                    writeBigInt(pngBuffer, crc32(pngBuffer, outputPosition + 4, chunkLength + 4), outputPosition + chunkLength + 8, 4);
                    recolor = false;
                } else if (hFlip || vFlip) {
                    // IHDR
                    if (chunkType == 1229472850) {
                        width = readBigInt(src, position + 8, 4);
                        height = readBigInt(src, position + 12, 4);
                        bitDepth = src[position + 16];
                        pixelsPerByte = 8 / bitDepth;
                        pixelMask = (1 << bitDepth) - 1;
                        rowBytes = width * bitDepth / 8 + 1;
                        if (width * bitDepth % 8 != 0) {
                            ++rowBytes;
                        }
                    // IDAT
                    } else if (chunkType == 1229209940) {
                        // skips chunk header, zlib header and stored block header
                        int dataStart = outputPosition + 15;
                        int columns;
                        int rows;
                        if (hFlip) {
                            columns = width / 2 + width % 2;
                            rows = height;
                        } else {
                            columns = width;
                            rows = height / 2 + height % 2;
                        }
                        boolean oddMiddle = hFlip && vFlip && width % 2 != 0;
                        for (int column = 0; column < columns; column++) {
                            if (oddMiddle && column == columns - 1) {
                                rows /= 2;
                            }
                            for (int row = 0; row < rows && (!oddMiddle || column != columns - 1 || row <= height / 2); row++) {
                                int firstByte = row * rowBytes + 1 + column / pixelsPerByte;
                                int firstPixel = column % pixelsPerByte;
                                int secondByte;
                                int secondPixel;
                                if (hFlip && vFlip) {
                                    secondByte = (height - row - 1) * rowBytes + 1 + (width - column - 1) / pixelsPerByte;
                                    secondPixel = (width - column - 1) % pixelsPerByte;
                                } else if (hFlip) {
                                    secondByte = row * rowBytes + 1 + (width - column - 1) / pixelsPerByte;
                                    secondPixel = (width - column - 1) % pixelsPerByte;
                                } else {
                                    secondByte = (height - row - 1) * rowBytes + 1 + column / pixelsPerByte;
                                    secondPixel = column % pixelsPerByte;
                                }
                                int firstShift = (pixelsPerByte - firstPixel - 1) * bitDepth;
                                int secondShift = (pixelsPerByte - secondPixel - 1) * bitDepth;
                                int firstIndex = firstByte + dataStart;
                                int secondIndex = secondByte + dataStart;
                                int firstValue = pngBuffer[firstIndex] >> firstShift & pixelMask;
                                int secondValue = pngBuffer[secondIndex] >> secondShift & pixelMask;
                                pngBuffer[firstIndex] &= ~(pixelMask << firstShift);
                                pngBuffer[secondIndex] &= ~(pixelMask << secondShift);
                                pngBuffer[firstIndex] |= secondValue << firstShift;
                                pngBuffer[secondIndex] |= firstValue << secondShift;
                            }
                        }
                        writeBigInt(pngBuffer, adler32(pngBuffer, dataStart, chunkLength - 11), outputPosition + chunkLength + 4, 4);
                        writeBigInt(pngBuffer, crc32(pngBuffer, outputPosition + 4, chunkLength + 4), outputPosition + chunkLength + 8, 4);
                        hFlip = false;
                        vFlip = false;
                    }
                }
                position += chunkLength + 12;
                outputPosition += chunkLength + 12;
            } else {
                System.arraycopy(src, position, pngBuffer, outputPosition, length - position);
                return pngBuffer;
            }
        }
        return pngBuffer;
    }

    public static final int readBigInt(byte[] buffer, int offset, int size) {
        int result = 0;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            result |= (buffer[offset + i] & 0xFF) << (shift - i * 8);
        }
        return result;
    }

    public static void writeBigInt(byte[] buf, int val, int off, int size) {
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            buf[off + i] = (byte) ((val >> (shift - i * 8)) & 0xFF);
        }
    }

    public static final long readBigLong(byte[] buffer, int offset, int size) {
        long result = 0L;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            result |= (buffer[offset + i] & 0xFFL) << (shift - i * 8);
        }
        return result;
    }

    public static void writeBigLong(byte[] buf, long val, int offset, int size) {
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            buf[offset + i] = (byte) ((val >> (shift - i * 8)) & 0xFF);
        }
    }

    public static char readChar(byte[] buf, int offset) {
        return (char) ((buf[offset] & 0xFF) + (buf[offset + 1] << 8));
    }

    public static void writeChar(byte[] buf, char val, int offset) {
        buf[offset] = (byte) (val & 0xFF);
        buf[offset + 1] = (byte) ((val >> 8) & 0xFF);
    }

    private static int crc32(byte[] buf, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i <= 255; i++) {
                int v = i;
                for (int j = 8; j > 0; j--) {
                    if ((v & 1) == 1) {
                        v = (v >>> 1) ^ 0xEDB88320;
                    } else {
                        v >>>= 1;
                    }
                }
                crcTable[i] = v;
            }
        }
        int crc = 0xFFFFFFFF;
        int pos = offset;
        while (length-- != 0) {
            crc = (crc >>> 8) ^ crcTable[((crc ^ buf[pos++]) & 0xFF)];
        }
        return ~crc;
    }

    private static int adler32(byte[] buf, int offset, int numBytes) {
        int a = 1;
        int b = 0;
        int top = offset + numBytes;
        for (int i = offset; i < top; i++) {
            a += buf[i] & 0xFF;
            a %= 65521;
            b += a;
            b %= 65521;
        }
        return (b << 16) + a;
    }

    private static int bitCount(int n) {
        int count = 0;
        if (n < 0) {
            count++;
            n &= 2147483647;
        }
        while (n != 0) {
            n = (n - 1) & n;
            count++;
        }
        return count;
    }

    static int lowestSetBitFrom(long bits, int offset) {
        int pos = 0;
        long mask = bits >> offset;
        while (mask != 0) {
            if ((mask & 1L) == 1L) {
                return offset + pos;
            }
            mask >>= 1;
            pos++;
        }
        return -1;
    }

    static int highestSetBit(long mask) {
        if (mask == 0) {
            return -1;
        }
        long n;
        n = (mask) | (mask >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return bitCount64((n >> 1));
    }

    static int bitCount64(long mask) {
        mask = mask - ((mask >>> 1) & 0x5555555555555555L);
        mask = ((mask >>> 2) & 0x3333333333333333L) + (mask & 0x3333333333333333L);
        mask = ((mask >>> 4) + mask) & 0x0F0F0F0F0F0F0F0FL;
        return (int) ((mask * 0x0101010101010101L) >>> 56);
    }

    // Each sprite takes three characters: sprite id, x and y.
    private static void drawSprites(Graphics g, String text) {
        for (int index = 0; index < text.length(); index += 3) {
            short spriteId = (short) text.charAt(index);
            short x = (short) text.charAt(index + 1);
            short y = (short) text.charAt(index + 2);
            drawSprite(g, spriteId, x, y, 20);
        }

    }

    private static void drawOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (fullRepaint || Game.state == 3) {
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
                drawSprites(g, "");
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
                if (!Game.inTutorial) {
                    g.setColor(16711680);
                    g.fillArc(93, 135, 19, 19, 0, 360);
                    g.setColor(16776960);
                    g.fillArc(95, 137, 15, 15, 0, 360);
                }
                drawSprites(g, "");
                drawCorners(g);
                drawLives(g);
            }
        }
        if (particles[0] != -1) {
            paintParticles(g);
        }
        if (Game.inTutorial || Game.mode == 4 ||
        		Game.inTutorial || Game.mode == 1 || Game.mode == 3 || Game.state == 10) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (Game.inTutorial || Game.currentLevel > 0) {
                int percent;
                if (Game.mode == 4) {
                    // Find the score step the current score lies in; each step is 10 points longer than the last.
                    int threshold = 0;
                    int level = 0;
                    for (; threshold <= mode4Score; threshold += 200 + 10 * level) {
                        level++;
                    }
                    int previousThreshold = threshold - (200 + 10 * level);
                    percent = (mode4Score - previousThreshold) * 100 / (threshold - previousThreshold);
                } else {
                    percent = energy * 100 / energyGoal;
                }
                if (percent > 100) {
                    percent = 100;
                }
                g.setColor(PALETTE[progressColorIndex]);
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
        g.setClip(0, 0, screenWidth, screenHeight);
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
        if (g != backBuffer) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (replacingBoard) {
            return;
        }
        int column = cursorCol;
        int row = cursorRow;
        if (Game.state == 9) {
            g.setColor(8323072);
            if (column > -1) {
                if (bigGemColumnSide(column, bitBoards) != 0) {
                    g.fillRect(boardX + bigGemPos % 6 * 19 + 4, boardY, 30, boardSize);
                } else {
                    g.fillRect(boardX + column * 19 + 4, boardY, 11, boardSize);
                }
            } else if (bigGemRowSide(row, bitBoards) != 0) {
                g.fillRect(boardX, boardY + bigGemPos / 6 * 19 + 4, boardSize, 30);
            } else {
                g.fillRect(boardX, boardY + row * 19 + 4, boardSize, 11);
            }
        } else if (Game.state == 5 || currentState == 1 || currentState == 3) {
            if (snappingBack) {
                return;
            }
            g.setColor(4744912);
            if (column > -1) {
                if (bigGemColumnSide(column, bitBoards) != 0) {
                    g.fillRect(boardX + bigGemPos % 6 * 19 + 2, boardY, 34, boardSize);
                } else {
                    g.fillRect(boardX + column * 19 + 2, boardY, 15, boardSize);
                }
            } else if (bigGemRowSide(row, bitBoards) != 0) {
                g.fillRect(boardX, boardY + bigGemPos / 6 * 19 + 2, boardSize, 34);
            } else {
                g.fillRect(boardX, boardY + row * 19 + 2, boardSize, 15);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSparkles(Graphics g, int cell, int x, int y) {
        if (hasBits(1L << cell, blastFallLayer, bitBoards)) {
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

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawCells(Graphics g, int originX, int originY) {
        g.setClip(originX, originY, boardSize, boardSize);

        for (int cell = 0; cell < 36; cell++) {
            long bit = 1L << cell;
            boolean large = (bitBoards[bigGemLayer] & bit) != 0L;
            if (findLayer(bit, bitBoards) != -1 || hasBits(bit, clearedLayer, bitBoards)) {
                int column = cell % 6;
                int row = cell / 6;
                if (replacingBoard || (1 << column & dirtyColumns) != 0 || (1 << row & dirtyRows) != 0) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int cellY = originY + row * 19;
                    int cellX = originX + column * 19;
                    if (replacingBoard || slideColumn == column || pairedSlideColumn == column) {
                        offsetY = slideY;
                        if (replacingBoard && column % 2 == 0) {
                            offsetY = -offsetY;
                        }
                        // Draw the cell that wraps around from the opposite edge of the column.
                        if (row == 5 && offsetY < 0) {
                            int wrapped = cell - 30;
                            if (cell - 6 == bigGemPos) {
                                drawCell(g, wrapped, cellX, offsetY + cellY + 19, -1, false);
                                drawCell(g, wrapped + 1, cellX + 19, offsetY + cellY + 19, -1, false);
                            } else {
                                drawCell(g, wrapped, cellX, offsetY + cellY + 19, -1, large);
                            }
                        } else if (row == 0 && offsetY > 0) {
                            int wrapped = cell + 30;
                            if (cell == bigGemPos) {
                                drawCell(g, wrapped, cellX, originY - 19 + offsetY, -1, false);
                                drawCell(g, wrapped + 1, cellX + 19, originY - 19 + offsetY, -1, false);
                            } else {
                                drawCell(g, wrapped, cellX, originY - 19 + offsetY, -1, large);
                            }
                        }
                    }
                    if (slideRow == row || pairedSlideRow == row) {
                        offsetX = slideX;
                        // Draw the cell that wraps around from the opposite edge of the row.
                        if (column == 5 && slideX < 0) {
                            if (cell - 1 == bigGemPos) {
                                drawCell(g, cell - 5, offsetX + cellX + 19, cellY, -1, false);
                                drawCell(g, cell - 5 + 6, offsetX + cellX + 19, offsetY + cellY + 19, -1, false);
                            } else {
                                drawCell(g, cell - 5, offsetX + cellX + 19, cellY, -1, large);
                            }
                        } else if (column == 0 && slideX > 0) {
                            if (cell == bigGemPos) {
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

    private static void drawLives(Graphics g) {
        int totalWidth = getImageWidth(16) * lives;
        int x = (canvasWidth - totalWidth) / 2;
        for (int icon = 0; icon < lives; ++icon) {
            if (iconFade == -1 || iconFade != -1 && icon != lives - 1) {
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
            if (clearTimers[cell] <= -1) continue;
            if (clearTimers[cell] == -1) {
                return;
            }
            if (cellKinds[cell] == -1) {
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
            if ((frame = cellFrames[cell]) > halfCycleLength) {
                frame = cycleLength - frame;
            }
            frameOffset = frame * size;
        }
        if (layer >= 0) {
            if (spriteOverride < 0 && large) {
                // A large cell is drawn only once, from its selected corner.
                if (cell == bigGemPos) {
                    g.clipRect(x, y, size, size);
                    drawSprite(g, "".charAt(layer), x, y, 20);
                }
            } else {
                if (spriteOverride >= 0) {
                    layer = spriteOverride;
                }
                g.clipRect(x, y, size, size);
                drawSprite(g, "".charAt(layer), x, y - frameOffset, 20);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawTrails(Graphics g) {
        for (int outline = 0; outline < groupCount; outline++) {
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
                int colorIndex = groupKinds[outline];
                if (brightness <= 0) {
                    g.setColor(0);
                } else if (colorIndex >= 0 && colorIndex < colorPalette.length) {
                    g.setColor(blendColor(0, colorPalette[colorIndex], brightness));
                } else {
                    g.setColor(blendColor(0, colorPalette[0], brightness));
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
        g.setClip(0, 0, screenWidth, screenHeight);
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
        for (int outline = 0; outline < groupCount; ++outline) {
            int edge = -1;
            activeTrailMask |= 1 << outline;
            trailPositions[outline] = 0;
            for (int cell = 0; cell < 36; ++cell) {
                if ((groupMasks[outline] & 1L << cell) == 0L) continue;
                int column = cell % 6;
                int row = cell / 6;
                if (row == 0 || (groupMasks[outline] & 1L << cell - 6) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19;
                    edgeStarts[edge + 1] = boardY + row * 19;
                    edgeEnds[edge] = boardX + column * 19 + 19;
                    edgeEnds[edge + 1] = boardY + row * 19;
                    edge++;
                }
                if (column == 0 || (groupMasks[outline] & 1L << cell - 1) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19;
                    edgeStarts[edge + 1] = boardY + row * 19 + 19;
                    edgeEnds[edge] = boardX + column * 19;
                    edgeEnds[edge + 1] = boardY + row * 19;
                    edge++;
                }
                if (row == 5 || (groupMasks[outline] & 1L << cell + 6) == 0L) {
                    edge++;
                    edgeStarts[edge] = boardX + column * 19 + 19;
                    edgeStarts[edge + 1] = boardY + row * 19 + 19;
                    edgeEnds[edge] = boardX + column * 19;
                    edgeEnds[edge + 1] = boardY + row * 19 + 19;
                    edge++;
                }
                if (column == 5 || (groupMasks[outline] & 1L << cell + 1) == 0L) {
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

    static Object[] images = new Object[40];
    static byte[] imagePaletteIds = new byte[40];
    static int[] bitmapFontHeights;
    static int[] fontColors;
    static int pixelBufferSize = 0;
    static int bitmapFontCount;
    static boolean[] upperCaseOnly;
    static long lastInputTime;
    static boolean lightsOn;
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static int fontCount;
    static String[] glyphMetrics;
    static String[] glyphRanges;
    static int[] glyphImageIds;
    static String[] labels = new String[134];
    static int scrollBarColor = 16777215;
    static int targetType = -1;
    static int targetMatch = -1;
    static int shakeTimer;
    static int sparkleFrame;
    static int messageIndex;
    static int gamesPlayed;
    static int gameDifficulty;
    static boolean stageEndShown;
    static boolean settingsChanged;
    static final int pulseColorStart = 0, pulseColorSecond = 1, pulseColorThird = 2, pulseColorLast = 3;
}
