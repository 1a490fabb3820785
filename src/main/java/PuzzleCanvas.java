import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends FullCanvas {
    static PuzzleCanvas instance;
    static int screenWidth, screenHeight, centerX, boardOffsetIndex, canvasWidth = -1, canvasHeight = -1;
    static boolean barVisible = false;
    static int speed = 1, displayOption = 0;
    static boolean cancelled = false, gameOver = false;
    static String statusText = "";
    static short[] pixelBuffer;
    static short[] charIndexMap = new short[256];
    static String languageName;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewMode;
    private static int scrollX;
    private static int scrollY;
    private static int[] tileBuffer = new int[196];
    private static boolean tileBufferDirty;
    private static int tileBufferSize;
    // Font.SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE
    static final int[] FONT_SIZES = {8, 0, 16};
    // Font.STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED
    static final int[] FONT_STYLES = {0, 1, 2, 4};
    // Font.FACE_SYSTEM, FACE_MONOSPACE, FACE_PROPORTIONAL
    static final int[] FONT_FACES = {0, 32, 64};
    static final int ZERO = "".length();
    static final int MINUS_ONE = "".length() - 1;
    static final char MAX_CHAR = (char) (PuzzleCanvas.ZERO - 1);
    static final int INDEX_0 = PuzzleCanvas.ZERO;
    static final int INDEX_1 = PuzzleCanvas.INDEX_0 + 1;
    static final int INDEX_2 = PuzzleCanvas.INDEX_1 + 1;
    static final int INDEX_3 = PuzzleCanvas.INDEX_2 + 1;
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
    static final int INDEX_16 = PuzzleCanvas.INDEX_15 + 1;
    static final int INDEX_17 = PuzzleCanvas.INDEX_16 + 1;
    static final int INDEX_18 = PuzzleCanvas.INDEX_17 + 1;
    static final int INDEX_19 = PuzzleCanvas.INDEX_18 + 1;
    static final int INDEX_20 = PuzzleCanvas.INDEX_19 + 1;
    static final int INDEX_21 = PuzzleCanvas.INDEX_20 + 1;
    static final int INDEX_22 = PuzzleCanvas.INDEX_21 + 1;
    static final int INDEX_23 = PuzzleCanvas.INDEX_22 + 1;
    static final int INDEX_24 = PuzzleCanvas.INDEX_23 + 1;
    static final int INDEX_25 = PuzzleCanvas.INDEX_24 + 1;
    static final int INDEX_26 = PuzzleCanvas.INDEX_25 + 1;
    static final int INDEX_COUNT = PuzzleCanvas.INDEX_26 + 1 - PuzzleCanvas.ZERO;
    static final int SLOT_COUNT = PuzzleCanvas.ZERO + PuzzleCanvas.INDEX_COUNT;
    static final int[] rowCounts = new int[5];
    static final int[] columnCounts = new int[4];
    static final int EMPTY_MASK = (1 << PuzzleCanvas.ZERO) - 1;
    static final long[] slotBits = new long[PuzzleCanvas.SLOT_COUNT];
    static final long[] slotMasks = new long[PuzzleCanvas.SLOT_COUNT];
    static final long[] savedSlotBits = new long[PuzzleCanvas.SLOT_COUNT];
    static final long[] savedSlotMasks = new long[PuzzleCanvas.SLOT_COUNT];
    static final int[] cellValues = new int[36];
    static final long[] pieceShapes = new long[13];
    static final int[] pieceX = new int[13];
    static final int[] pieceY = new int[13];
    static final boolean[] piecePlaced = new boolean[13];
    static final int[] highScores = new int[10];
    static final int[] particleX = new int[30];
    static final int[] particleY = new int[30];
    static final int[] particleSpeedX = new int[30];
    static final int[] particleSpeedY = new int[30];
    static final boolean[] particleActive = new boolean[30];
    static final int[] particleLife = new int[30];
    static final int[] levelStars = new int[12];
    static final int[] levelBest = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] cellColors = new int[36];
    static final int[] cellStates = new int[36];
    static final int[] cellTimers = new int[36];
    static final int[] cellOffsetsX = new int[36];
    static final int[] cellOffsetsY = new int[36];
    static int cursorX = 0;
    static int cursorY = 0;
    static boolean cursorVisible = true;
    static int selectedPiece = -1;
    static boolean pieceHeld = false;
    static int hoverPiece = -1;
    static boolean hoverValid = false;
    static int dragX = -1;
    static int dragY = -1;
    static int dropIndex = -1;
    static boolean levelComplete = false;
    static boolean levelFailed = false;
    static boolean hintShown = false;
    static boolean undoAvailable = false;
    static boolean menuOpen = false;
    static long levelStartTime = 0L;
    static boolean timerRunning = false;
    static boolean timerPaused = false;
    static int difficulty = 2;
    static boolean animating = false;
    static long animationStart = 0L;
    static int animFromX;
    static int animFromY;
    static int animToX;
    static int animToY;
    static int animPiece = -1;
    static int animSlot = -1;
    static int menuIndex;
    static int menuTop;
    static int menuCount;
    static int menuWidth;
    static int menuHeight;
    static int menuItemHeight;
    static int pendingState = -1;
    static int pendingLevel = -1;
    static int pendingMenu = -1;
    static int currentLevel = 1;
    static int lastLevel = -1;
    static int unlockedLevel = -1;
    static long pauseTime = 0L;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static boolean popupVisible;
    static boolean popupModal;
    static int scrollOffset = 0;
    static int scrollMax;
    static int listIndex = 0;
    static int listCount;
    static int frameCounter = 0;
    static int blinkTimer;
    static int fadeStep;
    static int fadeColor;
    static int fadeTarget;
    static boolean redrawAll = true;
    static int redrawTop;
    static int lastKey = -1;
    static int repeatDelay = 3;
    static int heldKey = -1;
    static int heldAction = -1;
    static int keyRepeatCount = 0;
    static int keyMask = 0;
    static long keyPressTime;
    static boolean keyRepeating = false;
    static int score = 0;
    static long bonusTime = 0L;
    static int tutorialStep = -1;
    static int tutorialPage = -1;
    static int moveCount;
    static boolean newRecord = false;
    static int bestMoves;
    static int bestTime;
    static final boolean[] levelsSolved = new boolean["TUVWXYZ[\\]^_`abcde".length()];
    static final int[] levelMoves = new int["TUVWXYZ[\\]^_`abcde".length()];
    static int solvedCount = 0;
    static final String[] messageLines = new String[32];
    static int messageCount;
    static int messageTop;
    static int messageWidth;
    static boolean messageVisible = false;
    static int pageNumber = 1;
    static int pageTarget = -1;
    static final int[] emptyRowTable = {};
    static final int[] emptyColumnTable = {};
    static int transitionStep = 0;
    static int transitionDirection = 0;
    static int transitionTarget = -1;
    static int shakeX = 0;
    static int shakeY = 0;
    static String pendingMessage = null;
    static final int[] keyQueue = new int[16];
    static int keyQueueLength = 0;
    static int loadStep;
    static boolean loading;
    static boolean loadFailed = false;
    static boolean firstRun = true;
    static int loadTotal = 10;
    static int loadedCount = 0;
    static int progressWidth = 0;
    static int boardX;
    static int boardY;
    static int boardWidth;
    static int boardHeight;
    static int boardOrigin;
    static int boardImageSize;
    static final int[] outlineX;
    static final int[] outlineY;
    static final int[][] pieceMasks;
    static final int[] trailX;
    static final int[] trailY;
    static int trailLength;
    static boolean trailActive;
    static int glowStep;
    static int glowColor;
    static int glowTimer;
    static int flashX;
    static int flashY;
    static int pieceCount;
    static int highlightColor;
    static boolean starsDirty;
    static final int[] starX;
    static final int[] starY;
    static int starCount;
    static final int[] soundQueue;
    static int currentSound;
    static Image backgroundImage;
    static Image logoImage;
    static Image frameImage;
    static Image boardImage;
    static boolean backgroundLoaded;
    static boolean logoLoaded;
    static int logoX;
    static int logoY;
    static boolean finished;
    static final Image boardBuffer;
    static final Graphics boardGraphics;
    static boolean boardDirty;
    static int boardCache;
    public static boolean soundOn;
    private static Sound[] sounds;
    private static String soundName;
    private static int playingSound;
    private static int queuedSound;
    private static boolean soundPlaying;
    private static int soundVolume;
    private static int soundLoops;
    private static boolean vibrating;
    private static int vibrationTime;
    static String[] menuLabels;
    static int[] menuItems;
    static int[] softKeyLabels;
    static int menuSelection;
    private static int splashStep;
    static int progress;
    static long lastFrameTime;
    static long frameDelay;
    static final Random random;
    static byte[] audioData;
    static short[] audioOffsets;
    private static int[] paletteCache;
    static byte[] resourceData;

    static {
        "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
        boardY = 0;
        boardWidth = 0;
        boardHeight = 0;
        boardOrigin = 54;
        boardImageSize = 114;
        outlineX = new int[]{};
        outlineY = new int[]{};
        pieceMasks = new int[12][64];
        trailX = new int[40];
        trailY = new int[40];
        trailLength = 0;
        glowStep = 0;
        glowColor = 0;
        flashX = 0;
        flashY = 0;
        pieceCount = 13;
        highlightColor = 12288;
        starsDirty = false;
        starX = new int[128];
        starY = new int[128];
        starCount = 0;
        soundQueue = new int[16];
        currentSound = -1;
        backgroundImage = null;
        logoImage = null;
        frameImage = null;
        boardImage = null;
        backgroundLoaded = false;
        logoLoaded = false;
        finished = true;
        boardBuffer = Image.createImage(boardImageSize, boardImageSize);
        boardGraphics = boardBuffer.getGraphics();
        boardCache = -1;
        soundOn = true;
        sounds = new Sound[22];
        soundName = "";
        playingSound = -1;
        queuedSound = -1;
        soundPlaying = false;
        soundVolume = 0;
        soundLoops = 0;
        vibrating = false;
        vibrationTime = 0;
        softKeyLabels = new int[2];
        int[] sizes = {2, 4};
        splashStep = 0;
        progress = -1;
        lastFrameTime = 0L;
        random = new Random();
    }
    
    public PuzzleCanvas() {
        PuzzleCanvas.instance = this;
        PuzzleCanvas.screenWidth = 128;
        PuzzleCanvas.canvasWidth = 128;
        PuzzleCanvas.screenHeight = 160;
        PuzzleCanvas.canvasHeight = 160;
        PuzzleCanvas.centerX = (PuzzleCanvas.screenWidth >> 1) + (PuzzleCanvas.screenWidth & 1);
        PuzzleCanvas.boardOffsetIndex = (PuzzleCanvas.screenHeight >> 1) + (PuzzleCanvas.screenHeight & 1);
        DeviceControl.setLights(0, 100);
        PuzzleCanvas.lastInputTime = System.currentTimeMillis();
        PuzzleCanvas.gameOver2 = true;
    }

    public final void paint(final Graphics graphics) {
        if (PuzzleCanvas.cancelled) {
            this.showNotify();
        }
        // Turn the backlight off after two minutes without input
        if (System.currentTimeMillis() - PuzzleCanvas.lastInputTime > 120000L) {
            if (PuzzleCanvas.gameOver2) {
                DeviceControl.setLights(0, 0);
                PuzzleCanvas.gameOver2 = false;
            }
        } else if (!PuzzleCanvas.gameOver2) {
            DeviceControl.setLights(0, 100);
            PuzzleCanvas.gameOver2 = true;
        }
        if (PuzzleCanvas.gameOver && !PuzzleCanvas.cancelled) {
            graphics.setColor(0);
            graphics.setClip(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
            graphics.fillRect(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
            PuzzleCanvas.finished = true;
            PuzzleCanvas.gameOver = false;
        }
        if (PuzzleCanvas.progress < 0) {
            if (Game.running) {
                PuzzleCanvas.paintSafely(graphics);
                if (PuzzleCanvas.barVisible) {
                    drawSoftKeys(graphics, 16777215, PuzzleCanvas.speed, PuzzleCanvas.displayOption);
                }
            }
        } else {
            paintTitle(graphics);
        }
    }

    protected final void keyPressed(final int n) {
        PuzzleCanvas.lastInputTime = System.currentTimeMillis();
        pressKey(n);
    }

    protected final void keyReleased(final int n) {
        PuzzleCanvas.lastInputTime = System.currentTimeMillis();
        releaseKey(n);
    }

    protected final void hideNotify() {
        sendSoundCommand(-1, 2);
        PuzzleCanvas.cancelled = true;
        Game.instance.pauseApp();
    }

    protected final void showNotify() {
        sendSoundCommand(-1, 3);
        clearKeys();
        PuzzleCanvas.cancelled = false;
        PuzzleCanvas.gameOver = true;
    }

    private static void resetState() {
        loadResources();
    }

    static void drawLabel(final int n) {
        if (PuzzleCanvas.labels[0] == null) {
            loadStringTable("", 0, 10);
        }
        loadStringTable(new StringBuffer().append("").append(PuzzleCanvas.labels["".charAt(n)]).toString(), 10, 124);
    }

    private static void loadStringTable(final String s, final int n, final int n2) {
        try {
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < n2; ++i) {
                PuzzleCanvas.labels[n + i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    static int measureLabel(final int n, final int n2, final int n3, final int n4, final boolean b) {
        return layoutText(PuzzleCanvas.labels[n], 0, PuzzleCanvas.labels[n].length(), n2, n3, n4, b);
    }

    private static void drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int i) {
        drawSpriteFlags(graphics, n, n2, n3, i, 0);
    }

    private static void drawSpriteFlags(final Graphics graphics, final int n, int n2, int n3, final int i, final int n4) {
        final int n5 = n4 ^ "".charAt(n);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int n6 = 0;
        if ((n5 & 0x1) != 0x0) {
            n6 = 8192;
        }
        if ((n5 & 0x2) != 0x0) {
            n6 |= 16384;
        }
        if ((n5 & 0x8) != 0x0) {
            n6 |= 90;
        }
        if (PuzzleCanvas.gameSlots[n] == null) {
            return;
        }
        // Raw sprite: header (width, height, transparent index, palette size), 12-bit palette, then 4- or 8-bit pixels
        if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(n) == '\u0001') {
            if (PuzzleCanvas.pixelBuffer == null && PuzzleCanvas.frame > 0) {
                PuzzleCanvas.pixelBuffer = new short[PuzzleCanvas.frame];
            }
            final int imageWidth = getImageWidth(n);
            final int imageHeight = getImageHeight(n);
            switch (i & 0xD) {
                case 1: {
                    n2 -= imageWidth / 2;
                    break;
                }
                case 8: {
                    n2 -= imageWidth - 1;
                    break;
                }
                default:
                    break;
            }
            switch (i & 0x32) {
                case 2: {
                    n3 -= imageHeight / 2;
                    break;
                }
                case 32: {
                    n3 -= imageHeight - 1;
                    break;
                }
                default:
                    break;
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            final byte[] array = (byte[])PuzzleCanvas.gameSlots[n];
            final int n15 = (array[4] << 8) + (array[5] & 0xFF);
            final int n16 = (array[6] << 8) + (array[7] & 0xFF);
            int max = Math.max(n2, clipX);
            final int max2 = Math.max(n3, clipY);
            int n17 = Math.min(n2 + imageWidth, clipX + clipWidth) - max;
            final int n18 = Math.min(n3 + imageHeight, clipY + clipHeight) - max2;
            if (n17 > 0 && n18 > 0) {
                int n19 = 8;
                int n20 = 0;
                for (int p = 0; p < n16; ++p) {
                    PuzzleCanvas.charIndexMap[p] = (short)(0xF000 | (array[n19] & 0xF0) << 4 | (array[n19 + 1] & 0xF0) | (array[n19 + 2] & 0xF0) >> 4);
                    n19 += 3;
                }
                if (PuzzleCanvas.imageFlags[n] != -1) {
                    int n21 = PuzzleCanvas.audioOffsets[PuzzleCanvas.imageFlags[n]];
                    for (int n22 = PuzzleCanvas.audioData[n21++] & 0xFF, j = 0; j < n22; ++j) {
                        final byte b = PuzzleCanvas.audioData[n21++];
                        PuzzleCanvas.charIndexMap[b] = (short)(0xF000 | (PuzzleCanvas.audioData[n21] & 0xF0) << 4 | (PuzzleCanvas.audioData[n21 + 1] & 0xF0) | (PuzzleCanvas.audioData[n21 + 2] & 0xF0) >> 4);
                        n21 += 3;
                    }
                }
                if (n15 != -1) {
                    PuzzleCanvas.charIndexMap[n15] = 0;
                }
                int n23 = max - n2;
                int n24 = max2 - n3;
                if ((n5 & 0x1) != 0x0) {
                    n23 = imageWidth - (n17 + n23);
                }
                if ((n5 & 0x2) != 0x0) {
                    n24 = imageHeight - (n18 + n24);
                }
                int n25 = n17 + n23;
                final int n26 = n18 + n24;
                if (n16 <= 16) {
                    // Two pixels per byte: align the visible span to whole bytes
                    if ((n23 & 0x1) == 0x1) {
                        --n23;
                        --max;
                        ++n17;
                    }
                    if ((n25 & 0x1) == 0x1) {
                        ++n25;
                        ++n17;
                    }
                    int n27 = imageWidth >> 1;
                    if ((imageWidth & 0x1) == 0x1) {
                        ++n27;
                    }
                    final int n28 = n24 * n27;
                    int n29 = n19 + n28 + (n23 >> 1);
                    int n30 = n19 + n28 + (n25 >> 1);
                    int skipped = 0;
                    int written = 0;
                    int column = 0;
                    try {
                        for (int n31 = n24; n31 < n26; ++n31) {
                            for (int n32 = n29; n32 < n30; ++n32) {
                                final byte b2 = array[n32];
                                PuzzleCanvas.pixelBuffer[n20] = PuzzleCanvas.charIndexMap[b2 >> 4 & 0xF];
                                PuzzleCanvas.pixelBuffer[n20 + 1] = PuzzleCanvas.charIndexMap[b2 & 0xF];
                                n20 += 2;
                            }
                            n29 += n27;
                            n30 += n27;
                        }
                    } catch (Exception ex) {}
                } else {
                    int n33 = imageWidth * n24;
                    for (int k = n24; k < n26; ++k) {
                        for (int n34 = n23; n34 < n25; ++n34) {
                            PuzzleCanvas.pixelBuffer[n20] = PuzzleCanvas.charIndexMap[array[n33 + n34 + n19] & 0xFF];
                            ++n20;
                        }
                        n33 += imageWidth;
                    }
                }
                directGraphics.drawPixels(PuzzleCanvas.pixelBuffer, true, 0, n17, max, max2, n17, n18, n6, 4444);
            }
        } else {
            if (n6 == 0) {
                graphics.drawImage((Image)PuzzleCanvas.gameSlots[n], n2, n3, i);
                return;
            }
            directGraphics.drawImage((Image)PuzzleCanvas.gameSlots[n], n2, n3, i, n6);
        }
    }

    private static void drawImageIfPresent(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
        if (image != null) {
            graphics.drawImage(image, n, n2, n3);
        }
    }

    private static void loadImageData(final int n, byte[] createImage, final int n2, final int n3) {
        final char char1;
        final int n4 = char1 = "".charAt(n);
        final int n5 = n4 & 0x000B;
        final int n6 = n4 & 0xFFFF ^ n5;
        if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(n) == '\u0001') {
            int findPage;
            if ((findPage = findPage(n, 0, 65535)) == -1) {
                for (findPage = n; "".charAt(findPage) != '\0'; --findPage) {}
                PuzzleCanvas.gameSlots[findPage] = new byte[n3];
                System.arraycopy(createImage, n2, PuzzleCanvas.gameSlots[findPage], 0, n3);
                PuzzleCanvas.imageFlags[findPage] = -1;
                final int imageWidth = getImageWidth(n);
                final int imageHeight = getImageHeight(n);
                if (imageWidth * imageHeight > PuzzleCanvas.frame) {
                    PuzzleCanvas.frame = (imageWidth + 1) * imageHeight;
                }
            }
            if (findPage != n) {
                PuzzleCanvas.gameSlots[n] = PuzzleCanvas.gameSlots[findPage];
                PuzzleCanvas.imageFlags[n] = PuzzleCanvas.imageFlags[findPage];
                if (n6 != 0) {
                    PuzzleCanvas.imageFlags[n] = (byte)(n6 >> 8);
                }
            }
        } else {
            int findPage2;
            if ((findPage2 = findPage(n, n6, 11)) == -1) {
                if (n6 != 0) {
                    createImage = decodePage(createImage, n2, n3, n6);
                }
                PuzzleCanvas.gameSlots[n] = Image.createImage(createImage, n2, n3);
                return;
            }
            PuzzleCanvas.gameSlots[n] = PuzzleCanvas.gameSlots[findPage2];
        }
    }

    private static int getImageWidth(final int n) {
        if (PuzzleCanvas.gameSlots[n] != null) {
            if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(n) == '\u0001') {
                final byte[] array = (byte[])PuzzleCanvas.gameSlots[n];
                return (array[0] << 8) + (array[1] & 0xFF);
            }
            return ((Image)PuzzleCanvas.gameSlots[n]).getWidth();
        } else {
            return 0;
        }
    }

    private static int getImageHeight(final int n) {
        if (PuzzleCanvas.gameSlots[n] != null) {
            if ("\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".charAt(n) == '\u0001') {
                final byte[] array = (byte[])PuzzleCanvas.gameSlots[n];
                return (array[2] << 8) + (array[3] & 0xFF);
            }
            return ((Image)PuzzleCanvas.gameSlots[n]).getHeight();
        } else {
            return 0;
        }
    }

    private static void updateViewport() {
        PuzzleCanvas.screenWidth = PuzzleCanvas.canvasWidth;
        PuzzleCanvas.screenHeight = PuzzleCanvas.canvasHeight;
        if (PuzzleCanvas.barVisible && PuzzleCanvas.speed == 1) {
            PuzzleCanvas.screenHeight -= getBarHeight();
        }
        PuzzleCanvas.centerX = (PuzzleCanvas.screenWidth >> 1) + (PuzzleCanvas.screenWidth & 1);
        PuzzleCanvas.boardOffsetIndex = (PuzzleCanvas.screenHeight >> 1) + (PuzzleCanvas.screenHeight & 1);
    }

    static Object[] gameSlots = new Object[40];
    static byte[] imageFlags = new byte[40];
    static int[] gameActions;
    static int[] fontColors;
    static int frame = 0;
    static int pageIndex;
    static boolean[] flagsTable;
    static long lastInputTime;
    static boolean gameOver2;
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static int fontCount;
    static String[] glyphMetrics;
    static String[] glyphRanges;
    static int[] glyphImageIds;
    static String[] labels = new String[134];
    static int backgroundColor = 16777215;
}
