import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable{
    
    static String appProperty = "";
    static boolean suspended = false;
    static int pendingScore = 0;
    
    static final int[] highScores = new int[10];
    static final char[] highNames = new char[3*10];
    static final char[] nameBuffer = new char[3];
    static final int saveSize = 52+GameCanvas.layerCount*8+11;
    static Game instance;
    static Display display;
    static int level;
    static long lastFrameTime;
    static boolean running;
    static int bonus = 0;
    static int fps;
    static int frameCount;
    static int speedLimit;
    static long lastFpsTime;
    static int lastKeys;
    static int keyState;
    static int keyPressed;
    static int unlocked = 0;
    static int repeatCount;
    static int selectedLevel;
    static int state = 0;
    static int tick;
    static int mode = 0;
    static int subState = 0;
    static boolean gameOver;
    static boolean[] achievements = new boolean[12];
    static int pendingAction = -1;
    static boolean chainPending = false;
    static int lastHitTick;
    static int direction;
    static int directionV;
    static int eventCount;
    static final int[] eventQueue = new int[10];
    static int lastAchievement = -1;
    static int nextState;
    static int kills = 0;
    static int hits = 0;
    static int deaths = 0;
    static boolean hasMoved = false;
    static boolean hintShown = false;
    static byte[] saveData;
    public static boolean levelCleared;
    static int inputMode = 1;
    static boolean pendingSwap;
    static boolean autoRepeat = false;
    static final long[] savedBoard = new long[GameCanvas.board.length];
    static int savedScore;
    static int savedEnergy;
    static int savedX;
    static int savedCursor;
    static int savedFlag;
    static int savedMax;
    static int moveSpeed;
    static boolean inBonus;
    static boolean bonusDone = false;
    static boolean bonusFlag = false;
    static int bonusPhase;
    static int bonusTimer;
    static int bonusCount;
    static boolean loaded;
    static int requestedMode = 0;
    static int savedInputMode = 0;
    static boolean savedAutoRepeat = false;
    static int startLevel = 0;
    static boolean scoreDone = false;
    static boolean powerupAvailable = true;
    static boolean bombAvailable = true;
    static boolean lineAvailable = true;
    static boolean autoDrop = true;
    static int dropTimer = 0;
    static int cooldown = 0;
    static boolean pendingClear = false;
    static boolean pendingChoice = false;
    static int choiceIndex = -1;
    static int choiceMask = 0;
    static long clearedMask = 0L;
    static int selectMask = 0;
    static boolean messagePending = false;
    static int fallTick = 0;
    static int points = 0;
    private static int colorIndexInit = GameCanvas.pulseColorStart;
    static boolean hadSlide = false;
    static boolean reloadPending = false;
    static int lastMode = -1;
    static int lastSub = 0;
    static boolean dropPending = false;
    static boolean hitFlag = false;

    public Game() {
        instance = this;
        for (int i = 0; i < 6; i++) {
            GameCanvas.firstColumnMask |= 1L << i * 6;
        }
    }

    protected void pauseApp() {
        GameCanvas.fullRepaint = true;
        GameCanvas.dirtyColumns = -1;
        GameCanvas.dirtyRows = -1;
        GameCanvas.paused = true;
        GameCanvas.pauseRequested = true;
    }

    protected void startApp() {
        if (GameCanvas.instance == null) {

            appProperty = ((MIDlet) instance).getAppProperty("");
            if (appProperty == null) {
                appProperty = "";
            }

            display = Display.getDisplay(this);
            display.setCurrent(new GameCanvas());
            GameCanvas.setup(true, 2, -1);

            GameCanvas.loadResources();

            if (GameCanvas.images[0] == null) {
                GameCanvas.loadImages(67);
            }

            GameCanvas.loadLanguage();
            GameCanvas.initFonts();
            GameCanvas.initSounds();

            loadCharTable();

            loadSettings();
            applySettings();
            GameCanvas.showScreen(5);
            running = true;
            display.callSerially(this);
            GameCanvas.lastKeyCode = -1;
        }

        if (!running) {
            running = true;
            display.callSerially(this);
        }
    }

    public static void loadCharTable() {
        int len = "".length();
        for (int i = 0; i < len; i++) {
            highNames[i] = "".charAt(i);
        }
        for (int s = 0; s < highScores.length; s++) {
            highScores[s] = (s + 1) * 1000;
        }
    }

    protected void destroyApp(boolean unconditional) {
        try {
            GameCanvas.shutdown();
            saveGame();
            running = false;
            ((MIDlet) this).notifyDestroyed();
        } catch (Exception ex) {
            ;
        }
    }

    static void resetTiming(int limit) {
        speedLimit = limit;
        frameCount = 0;
        lastFpsTime = System.currentTimeMillis();
    }

    public final void run() {
        if (running) {
            long elapsed;
            long delay;

            if (!GameCanvas.paused) {
                try {
                    long wait;
                    
                    GameCanvas.processTimers();
                    updateFrame();

                    delay = lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    elapsed = lastFrameTime - delay;

                    // cap the loop at ten frames per second
                    if (elapsed < 100L) {
                        wait = 100L - elapsed;
                        Thread.sleep(wait);
                    }

                    if (elapsed > 0L) {
                        fps = (int) ((long) 1000 / elapsed);
                    }

                    if (speedLimit > 0) {
                        elapsed = 100 * (fps * 100 / 10) * speedLimit / 100;
                        if (elapsed < 100L) {
                            elapsed = 100L;
                        }

                        wait = lastFrameTime - lastFpsTime;
                        if (wait > elapsed) {
                            ++frameCount;
                            lastFpsTime = lastFrameTime;
                        }
                    }

                    ((Canvas) GameCanvas.instance).repaint();
                } catch (Exception err) {
                }
            } else {
                try {
                    Thread.sleep(500L);
                } catch (Exception err) {
                }
            }
            display.callSerially(this);
        }
    }

    static void updateParticles() {
        for (int i = 0; i < 8 * 5; i += 5) {
            if (GameCanvas.particles[i + 4] < 0) {
                GameCanvas.particles[i + 0] = GameCanvas.randomInt(19) - 9;
                GameCanvas.particles[i + 1] = GameCanvas.randomInt(16) - 8 - 9 >> 1;
                GameCanvas.particles[i + 2] = GameCanvas.randomInt(10) - 3;
                GameCanvas.particles[i + 3] = GameCanvas.randomInt(2) + 1;
                GameCanvas.particles[i + 4] = GameCanvas.particles[i + 2];
            } else {
                --GameCanvas.particles[i + 4];
                GameCanvas.particles[i + 1] -= GameCanvas.particles[i + 3];
            }
        }
        GameCanvas.particleFrame = (GameCanvas.particleFrame + 1) % 8;
    }

    // scripted key presses for the tutorial
    static void advanceIntro() {
        if (bonusTimer >= 0 && keyState > 0 && (keyState & (4 | 8) << 20) == 0) {
            if (bonusPhase != 8 * 5) {
                keyState = 8 << 20;
            } else if (!bonusDone) {
                keyState = 4 << 20;
            } else {
                keyState &= (4 | 8) << 20;
            }
        } else {
            keyState &= (4 | 8) << 20;
        }
        if (bonusPhase == 0) {
            bonusTimer = (char) 0x78;
            GameCanvas.showImage(bonusTimer, 106, 106, 6, false);
            GameCanvas.showDialog(4);
        } else if (bonusPhase < 4) {
            keyState |= 1 << 15;
            ++bonusPhase;
        } else if (bonusPhase < 7) {
            if (bonusPhase == 4) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }
            }
            keyState |= 1 << 14;
            ++bonusPhase;
        } else if (bonusPhase == 7) {
            keyState |= 8 << 20;
        } else if (bonusPhase == 8) {
            bonusTimer = (char) 0x79;
            GameCanvas.showImage(bonusTimer, 106, 106, 6, false);
            GameCanvas.showDialog(4);
        } else if (bonusPhase < 12) {
            keyState |= 1 << 12;
            ++bonusPhase;
        } else if (bonusPhase < 15) {
            if (bonusPhase == 12) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }
            }
            keyState |= 1 << 13;
            ++bonusPhase;
        } else if (bonusPhase == 15) {
            keyState |= 8 << 20;
        } else if (bonusPhase == 16) {
            bonusTimer = (char) 0x7a;
            GameCanvas.showImage(bonusTimer, 106, 106, 6, false);
            GameCanvas.showDialog(4);
        } else if (bonusPhase < 8 * 3) {
            keyState |= 1 << 16;
            ++bonusPhase;
        } else if (bonusPhase == 8 * 3) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
            bonusTimer = (char) 0x7b;
            GameCanvas.showImage(bonusTimer, 106, 106, 6, false);
            GameCanvas.showDialog(4);
        } else if (bonusPhase >= 8 * 3 + 1 && bonusPhase < 8 * 5) {
            if (bonusPhase == 8 * 3 + 1) {
                keyState |= 1 << 14;
                ++bonusPhase;
            } else if (bonusPhase < 8 * 3 + 4) {
                keyState |= 1 << 13;
                ++bonusPhase;
            } else if (bonusPhase == 8 * 3 + 4) {
                if (GameCanvas.matchAnimMask == 0) {
                    keyState |= 1 << 16;
                    ++bonusPhase;
                    bonusCount = 0;
                }
            } else if (bonusPhase == 8 * 3 + 5) {
                keyState |= 1 << 16;
                ++bonusPhase;
            } else if (bonusPhase < 8 * 3 + 9) {
                keyState |= 1 << 13;
                ++bonusPhase;
            } else if (bonusPhase == 8 * 3 + 9) {
                keyState |= 1 << 15;
                ++bonusPhase;
            } else if (bonusPhase == 8 * 3 + 10) {
                if (GameCanvas.matchAnimMask == 0) {
                    keyState |= 1 << 16;
                    ++bonusPhase;
                    ++bonusCount;
                }
            } else if (bonusPhase == 8 * 3 + 11) {
                keyState |= 1 << 16;
                ++bonusPhase;
            } else if (bonusPhase < 8 * 3 + 14) {
                keyState |= 1 << 14;
                ++bonusPhase;
            } else if (bonusPhase == 8 * 3 + 14) {
                keyState |= 1 << 13;
                ++bonusPhase;
            } else if (bonusPhase == 8 * 3 + 15) {
                if (GameCanvas.matchAnimMask == 0) {
                    keyState |= 1 << 16;
                    ++bonusPhase;
                    ++bonusCount;
                }
            }
        } else if (bonusPhase == 8 * 5) {
            if (bonusTimer != 0x7c) {
                GameCanvas.fullRepaint = true;
                GameCanvas.dirtyColumns = -1;
                GameCanvas.dirtyRows = -1;
                bonusTimer = (char) 0x7c;
                GameCanvas.showImage(bonusTimer, 106, 106, 6, false);
            }
            GameCanvas.closeDialog();
            if (!bonusDone) {
                GameCanvas.showDialog(7);
            } else {
                GameCanvas.showDialog(5);
            }
            GameCanvas.showDialog(6);
        } else if (bonusPhase == 8 * 5 + 1) {
            keyState = 4 << 20;
        }
        if (bonusTimer < 0 && keyState != 0) {
            try {
                int delay;
                if ((keyState & 1 << 16) != 0) {
                    delay = 500;
                } else if ((keyState & (1 << 15 | 1 << 14)) == 0
                        && bonusPhase < 8 * 3) {
                    delay = 200;
                } else {
                    delay = 100;
                }
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    static void updateFrame() {
        keyState = GameCanvas.getKeyStates();
        keyPressed = GameCanvas.getPressedKeys();
        if (inBonus && state == 4) {
            advanceIntro();
        }
        if (GameCanvas.screenMode == 1 && !inBonus) {
            if (autoDrop) {
                ++dropTimer;
            }
            if (dropTimer > 200 && autoDrop) {
                queueEvent(4);
            }
        }
        if ((GameCanvas.screenMode == 3 || state == 12 || state == 11) && cooldown >= 0) {
            --cooldown;
        }
        dispatchEvents();
        if (keyPressed != 0 && keyPressed == lastKeys) {
            ++repeatCount;
        } else {
            repeatCount = 0;
        }
        lastKeys = keyPressed;
        if (!GameCanvas.acceptsInput()) {
            keyState = 0;
            keyPressed = 0;
        } else {
            handleInput();
        }

        if (GameCanvas.frameDue()) {
            
            ++tick;
            GameCanvas.animate();
            if (GameCanvas.board[GameCanvas.bombLayer] != 0L) {
                updateParticles();
            }
            if (state == 5) {
                if (GameCanvas.swapping) {
                    if (colorIndexInit == GameCanvas.pulseColorStart) {
                        colorIndexInit = GameCanvas.pulseColorSecond;
                    } else {
                        if (colorIndexInit == GameCanvas.pulseColorSecond) {
                            colorIndexInit = GameCanvas.pulseColorThird;
                        } else {
                            if (colorIndexInit == GameCanvas.pulseColorThird) {
                                colorIndexInit = GameCanvas.pulseColorLast;
                            } else {
                                if (colorIndexInit == GameCanvas.pulseColorLast) {
                                    colorIndexInit = GameCanvas.pulseColorStart;
                                }
                            }
                        }
                    }
                }
                pendingScore = 0;
                if (GameCanvas.shiftColumn != -1) {
                    if (GameCanvas.columnOffset != 0) {
                        if (GameCanvas.dying) {
                            GameCanvas.finishDeath();
                            finishStage();
                        } else {
                            if (GameCanvas.columnOffset < 0) {
                                GameCanvas.columnOffset -= moveSpeed;
                                if (Math.abs(GameCanvas.columnOffset) > 19) {
                                    pendingScore = -(Math.abs(GameCanvas.columnOffset) - 19);
                                    GameCanvas.columnOffset = 0;
                                }
                                if (GameCanvas.columnOffset == 0) {
                                    GameCanvas.rotateColumn(GameCanvas.shiftColumn, false, GameCanvas.board, true);
                                }
                            } else if (GameCanvas.columnOffset > 0) {
                                GameCanvas.columnOffset += moveSpeed;
                                if (Math.abs(GameCanvas.columnOffset) > 19) {
                                    pendingScore = Math.abs(GameCanvas.columnOffset) - 19;
                                    GameCanvas.columnOffset = 0;
                                }
                                if (GameCanvas.columnOffset == 0) {
                                    GameCanvas.rotateColumn(GameCanvas.shiftColumn, true, GameCanvas.board, true);
                                }
                            }
                            if (GameCanvas.columnOffset == 0) {
                                if (GameCanvas.swapping) {
                                    GameCanvas.columnOffset = pendingScore;
                                    startSwap();
                                } else if (inputMode == 0) {
                                    if (GameCanvas.matchCount > 0) {
                                        pendingAction = 10;
                                    }
                                    pendingScore = 0;
                                    GameCanvas.showScreen(1);
                                    setState(4);
                                } else if (GameCanvas.matchCount > 0 || GameCanvas.columnSteps % 6 == 0) {
                                    pendingAction = 10;
                                    pendingScore = 0;
                                    GameCanvas.showScreen(1);
                                    setState(4);
                                } else {
                                    boolean blocked = GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) != 0;
                                    int column = GameCanvas.bigGemPos % 6;
                                    int x = GameCanvas.boardX + column * 19;
                                    if (direction == -1) {
                                        if (blocked && GameCanvas.bigGemPos / 6 == 0 && GameCanvas.columnSteps != 0) {
                                            direction = -direction;
                                            drawSlot(x, GameCanvas.boardY);
                                            startMove(1, true);
                                        } else {
                                            startMove(-1, true);
                                            GameCanvas.columnOffset = pendingScore;
                                        }
                                    } else {
                                        if (blocked && GameCanvas.bigGemPos / 6 == 4 && GameCanvas.columnSteps != 0) {
                                            direction = -direction;
                                            drawSlot(x, GameCanvas.boardY + GameCanvas.boardSize - GameCanvas.cellSize + 10);
                                            startMove(-1, true);
                                        } else {
                                            startMove(1, true);
                                            GameCanvas.columnOffset = pendingScore;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (GameCanvas.shiftRow != -1) {
                    if (GameCanvas.rowOffset != 0) {
                        if (GameCanvas.rowOffset < 0) {
                            GameCanvas.rowOffset -= moveSpeed;
                            if (Math.abs(GameCanvas.rowOffset) > 19) {
                                pendingScore = -(Math.abs(GameCanvas.rowOffset) - 19);
                                GameCanvas.rowOffset = 0;
                            }
                            if (GameCanvas.rowOffset == 0) {
                                GameCanvas.rotateRow(GameCanvas.shiftRow, false, GameCanvas.board, true);
                            }
                        } else {
                            if (GameCanvas.rowOffset > 0) {
                                GameCanvas.rowOffset += moveSpeed;
                                if (Math.abs(GameCanvas.rowOffset) > 19) {
                                    pendingScore = Math.abs(GameCanvas.rowOffset) - 19;
                                    GameCanvas.rowOffset = 0;
                                }
                                if (GameCanvas.rowOffset == 0) {
                                    GameCanvas.rotateRow(GameCanvas.shiftRow, true, GameCanvas.board, true);
                                }
                            }
                        }
                        if (GameCanvas.rowOffset == 0) {
                            if (GameCanvas.swapping) {
                                startSwap();
                            } else if (inputMode == 0) {
                                if (GameCanvas.matchCount > 0) {
                                    pendingAction = 10;
                                }
                                pendingScore = 0;
                                GameCanvas.showScreen(1);
                                setState(4);
                            } else
                            {
                                if (GameCanvas.matchCount > 0 || (GameCanvas.rowSteps % 6 == 0)) {
                                    pendingAction = 10;
                                    pendingScore = 0;
                                    GameCanvas.showScreen(1);
                                    setState(4);
                                } else {
                                    boolean blocked = GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) != 0;
                                    int row = GameCanvas.bigGemPos / 6;
                                    int y = GameCanvas.boardY + row * 19;
                                    if (directionV == -1) {
                                        if (blocked && GameCanvas.bigGemPos % 6 == 0 && GameCanvas.rowSteps != 0) {
                                            directionV = -directionV;
                                            drawLine(GameCanvas.boardX, y);
                                            startMove(1, false);
                                        } else {
                                            startMove(-1, false);
                                            GameCanvas.rowOffset = pendingScore;
                                        }
                                    } else {
                                        if (blocked && GameCanvas.bigGemPos % 6 == 4 && GameCanvas.rowSteps != 4) {
                                            directionV = -directionV;
                                            drawLine(GameCanvas.boardX + GameCanvas.boardSize, y);
                                            startMove(-1, false);
                                        } else {
                                            startMove(1, false);
                                            GameCanvas.rowOffset = pendingScore;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (GameCanvas.dying && moveSpeed < 6) {
                    ++moveSpeed;
                    if (moveSpeed > 6) {
                        moveSpeed = 6;
                    }
                } else if (!GameCanvas.dying && moveSpeed < 9) {
                    moveSpeed += 6;
                    if (moveSpeed > 9) {
                        moveSpeed = 9;
                    }
                }
            }
            else if (state == 9) {
                if (GameCanvas.columnOffset != 0) {
                    if (GameCanvas.columnOffset < 0) {
                        ++GameCanvas.columnOffset;
                    } else if (GameCanvas.columnOffset > 0) {
                        --GameCanvas.columnOffset;
                    }
                    if (GameCanvas.columnOffset == 0) {
                        GameCanvas.shiftRow = -1;
                        GameCanvas.showScreen(1);
                        setState(4);
                    }
                }
                if (GameCanvas.rowOffset != 0) {
                    if (GameCanvas.rowOffset < 0) {
                        ++GameCanvas.rowOffset;
                    } else if (GameCanvas.rowOffset > 0) {
                        --GameCanvas.rowOffset;
                    }
                    
                    if (GameCanvas.rowOffset == 0) {
                        GameCanvas.shiftColumn = -1;
                        GameCanvas.showScreen(1);
                        setState(4);
                    }
                }
            }
            else if (state == 6) {
                if (tick == 3 || GameCanvas.chainLevel > 1) {
                    resolveMatches();
                    settleBoard();
                }
            }
            else if (state == 8) {
                if (GameCanvas.explodingMask == 0L) {
                    if (tick == 0) {
                        GameCanvas.settled = false;
                        GameCanvas.shakeTimer = 0;
                    }
                    if (GameCanvas.bombFlashTimer != -1) {
                        --GameCanvas.bombFlashTimer;
                    } else {
                        for (int i = 0; i < GameCanvas.matchCount; ++i) {
                            GameCanvas.bombMatches[i] = false;
                        }
                    }
                    
                    if (GameCanvas.bonusFlashTimer != -1) {
                        --GameCanvas.bonusFlashTimer;
                    }
                    if (moveSpeed < 17) {
                        moveSpeed += 3;
                    } else {
                        moveSpeed = 20;
                    }
                    int nextSwap = !hitFlag && state != 3 ? 1 : 0;
                    hitFlag = false;
                    if (tick > GameCanvas.settleDelay && GameCanvas.settled) {
                        GameCanvas.board[GameCanvas.fallingLayer] = 0L;
                        points = 0;
                        if (GameCanvas.pushCount > 0 && !GameCanvas.pushCancelled) {
                            for (int push = 0; push < GameCanvas.pushCount; ++push) {
                                // move every cell of the pushed column one row down
                                for (int j = 0; j < 5; ++j) {
                                    int lower = GameCanvas.pushColumn + (6 - j - 1) * 6;
                                    int upper = lower - 6;
                                    long lowerBit = 1L << lower;
                                    long upperBit = 1L << upper;
                                    for (int l = 0; l < GameCanvas.board.length; ++l) {
                                        boolean hadLower = (GameCanvas.board[l] & lowerBit) != 0L;
                                        boolean hadUpper = (GameCanvas.board[l] & upperBit) != 0L;
                                        GameCanvas.board[l] &= ~(lowerBit | upperBit);
                                        if (hadLower) {
                                            GameCanvas.board[l] |= upperBit;
                                        }
                                        if (hadUpper) {
                                            GameCanvas.board[l] |= lowerBit;
                                        }
                                    }
                                    int id = GameCanvas.cellIds[lower];
                                    GameCanvas.cellIds[lower] = GameCanvas.cellIds[upper];
                                    GameCanvas.cellIds[upper] = id;
                                    int counter = GameCanvas.cellCounters[lower];
                                    GameCanvas.cellCounters[lower] = GameCanvas.cellCounters[upper];
                                    GameCanvas.cellCounters[upper] = counter;
                                }
                                
                                for (int j = 5; j > 0; --j) {
                                    int slot = GameCanvas.pushColumn + j * 6;
                                    if (GameCanvas.cellCounters[slot] > 0) {
                                        --GameCanvas.cellCounters[slot];
                                    }
                                    if (GameCanvas.bigGemPos == slot) {
                                        GameCanvas.bigGemPos += 6;
                                    }
                                }
                                
                                GameCanvas.cellCounters[GameCanvas.pushColumn] = 0;
                            }
                        }
                        for (int i = 35; i >= 0; --i) {
                            GameCanvas.dropCell(GameCanvas.board, i);
                        }
                        GameCanvas.bigGemPos = GameCanvas.firstBit(GameCanvas.board[GameCanvas.bigGemLayer], 0);
                        if (GameCanvas.pushCancelled) {
                            nextSwap = 0;
                            GameCanvas.pushCancelled = false;
                            GameCanvas.pushCount = 0;
                            GameCanvas.pushColumn = -1;
                        } else if (GameCanvas.pushColumn >= 0) {
                            for (int i = 0; i < GameCanvas.pushCount; ++i) {
                                GameCanvas.setCell(GameCanvas.board, GameCanvas.pushTypes[i], 1L << GameCanvas.pushColumn + (GameCanvas.pushCount - i - 1) * 6);
                                GameCanvas.pushTypes[i] = 0;
                            }
                            GameCanvas.pushCount = 0;
                            GameCanvas.pushColumn = -1;
                        }
                        if (selectMask != 0) {
                            nextSwap = 0;
                        }
                        if (hadSlide || GameCanvas.matchCount > 1) {
                            nextSwap = 0;
                            hadSlide = true;
                        }
                        GameCanvas.refill(GameCanvas.board, true);
                        if (GameCanvas.matchCount == 0) {
                            if (nextSwap != 0 && !GameCanvas.dying) {
                                GameCanvas.spawnBlock(GameCanvas.board);
                                GameCanvas.comboClean = true;
                                bonus += selectedLevel;
                            }
                            hadSlide = false;
                            if (levelCleared && mode != 4 && !gameOver) {
                                setState(3);
                            } else if (mode == 4 && GameCanvas.puzzleSolved) {
                                GameCanvas.playSound(9, 0);
                                GameCanvas.showPuzzleResult = true;
                                GameCanvas.messageIndex = 0;
                                setState(3);
                                GameCanvas.puzzleSolved = false;
                            } else if (mode != 4 && !GameCanvas.hasMoves(GameCanvas.board)) {
                                GameCanvas.explodingMask = 0L;
                                setState(10);
                            } else {
                                if (GameCanvas.cursorColumn == -1) {
                                    if (GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) != 0) {
                                        GameCanvas.cursorRow = GameCanvas.bigGemPos / 6;
                                    }
                                } else if (GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) != 0) {
                                    GameCanvas.cursorColumn = GameCanvas.bigGemPos % 6;
                                }
                                GameCanvas.updateHints();
                                if (lineAvailable && chainPending && GameCanvas.board[GameCanvas.bigGemLayer] != 0L) {
                                    queueEvent(1);
                                }
                                if (bombAvailable && dropPending && GameCanvas.board[GameCanvas.bombLayer] != 0L) {
                                    queueEvent(3);
                                }
                                dropPending = false;
                                chainPending = false;
                                scoreDone = false;
                                GameCanvas.board[GameCanvas.matchedLayer] = 0L;
                                GameCanvas.rowSteps = 0;
                                GameCanvas.columnSteps = 0;
                                GameCanvas.showScreen(1);
                                setState(4);
                                GameCanvas.matchCount = 0;
                                GameCanvas.chainLevel = 1;
                            }
                            snapshotBoard();
                        } else {
                            ++GameCanvas.chainLevel;
                            setState(6);
                            GameCanvas.showScreen(0);
                        }
                    }
                }
            }
            else if (state == 3) {
                if (subState == 9) {
                    subState = 1;
                    if (!inBonus) {
                        if (!GameCanvas.stageEnding) {
                            GameCanvas.playSound(9, 0);
                        }
                    }
                } else if (subState == 10) {
                    if (GameCanvas.transitionStep == 70) {
                        setState(4);
                        subState = 0;
                        GameCanvas.swapping = false;
                        GameCanvas.showScreen(1);
                        GameCanvas.columnSteps = 0;
                        GameCanvas.rowSteps = 0;
                    }
                } else if (!GameCanvas.stageEnding) {
                    if (subState == 3) {
                        updateEnergy();
                    } else if (subState == 5) {
                        if (GameCanvas.transitionStep == 1) {
                            if (!inBonus) {
                                addScore(GameCanvas.levelBonus);
                                GameCanvas.nextLevel();
                                GameCanvas.showScreen(1);
                                reloadPending = true;
                                saveGame();
                                state = 3;
                            } else {
                                inBonus = false;
                                startLevel = requestedMode;
                                GameCanvas.startMode(requestedMode);
                                state = 3;
                            }
                        }
                    } else if (subState == 10) {
                        reloadPending = true;
                        saveGame();
                    } else if (subState == 0) {
                        inBonus = false;
                        mode = startLevel;
                        bonus = 0;
                        GameCanvas.swapping = false;
                        if (!GameCanvas.dying) {
                            addScore(GameCanvas.levelBonus);
                        }
                        setState(4);
                        GameCanvas.showScreen(1);
                    }
                }
            }
            else if (state == 10) {
                if (subState == 9) {
                    if (GameCanvas.lives == 0) {
                        if (!hasMoved) {
                            hintShown = true;
                            GameCanvas.closeDialog();
                        }
                        if (!GameCanvas.hintUsed) {
                            GameCanvas.noHintGame = true;
                            GameCanvas.closeDialog();
                        }
                        checkAchievements();
                        dispatchEvents();
                        if (gameOver) {
                            nextState = 10;
                            setState(11);
                            GameCanvas.playSound(9, 0);
                        }
                    }
                    if (!gameOver) {                        
                        subState = 8;
                    }
                }
            }
            else if (state == 4) {
                for (int i = 0; i < GameCanvas.matchCount; ++i) {
                    if (GameCanvas.matchFrames[i] != -1) {
                        int lastFrame = (GameCanvas.matchSizes[i] / 2 - 1) * 3 + 5 - 1;
                        GameCanvas.matchFrames[i] += 2;
                        if (GameCanvas.matchFrames[i] > lastFrame) {
                            GameCanvas.matchFrames[i] = -1;
                            GameCanvas.matchAnimMask &= ~(1 << i);
                            lastHitTick = tick;
                        }
                    }
                }
                if (GameCanvas.matchCount > 0 && GameCanvas.matchAnimMask == 0 && tick - lastHitTick > 10) {
                    lastHitTick = 0;
                    for (int i = 0; i < GameCanvas.matchCount; ++i) {
                        GameCanvas.matchFrames[i] = 0;
                        GameCanvas.matchAnimMask |= 1 << i;
                    }
                }
            }
            else if (state == 12) {
                processChoice();
            }
            if (pendingClear && (state == 4 || state == 10)) {
                nextState = state;
                choiceIndex = GameCanvas.firstBit(choiceMask, 0);
                drawChoiceIcon();
                pendingClear = false;
                setState(12);
            }
            if (gameOver && (state == 4 || state == 10)) {
                nextState = state;
                setState(11);
                GameCanvas.playSound(9, 0);
                gameOver = false;
            }
            if (GameCanvas.explodingMask != 0L) {
                if (GameCanvas.firstExplosionTimer >= 0) {
                    GameCanvas.firstExplosionTimer = Math.max(GameCanvas.firstExplosionTimer - 9, 0);
                }
                if (GameCanvas.lastExplosionTimer >= 0) {
                    GameCanvas.lastExplosionTimer = Math.max(GameCanvas.lastExplosionTimer - 9, 0);
                }
                if (GameCanvas.firstExplosionTimer == 0 || GameCanvas.lastExplosionTimer == 0) {
                    if (powerupAvailable) {
                        queueEvent(2);
                        powerupAvailable = false;
                    }
                    if (GameCanvas.firstExplosionTimer == 0) {
                        GameCanvas.firstExplosionTimer = -1;
                        GameCanvas.explodingMask &= ~(1L << GameCanvas.firstBit(GameCanvas.explodingMask, 0));
                    }
                    if (GameCanvas.lastExplosionTimer == 0) {
                        GameCanvas.lastExplosionTimer = -1;
                        GameCanvas.explodingMask &= ~(1L << GameCanvas.lastBit(GameCanvas.explodingMask));
                    }
                }
            }
            
            if (GameCanvas.collectAnim >= 0) {
                ++GameCanvas.collectAnim;
                if (GameCanvas.collectAnim > 14) {
                    GameCanvas.collectAnim = -1;
                    clearedMask = 0L;
                }
            }
        }
        if (GameCanvas.board[GameCanvas.fallingLayer] != 0L) {
            ++fallTick;
            points += 8 - fallTick * 3 * 2;
        }
        checkAchievements();
    }
    
    public static void drawChoiceIcon() {
        if (choiceIndex == 1) {
            GameCanvas.showImage(127, 104, 100, 6, false);
        } else if (choiceIndex == 4) {
            GameCanvas.showImage(129, 104, 100, 6, false);
        } else if (choiceIndex == 5) {
            GameCanvas.showImage(130, 104, 100, 6, false);
        } else if (choiceIndex == 2) {
            GameCanvas.showImage(128, 104, 100, 6, false);
        } else if (choiceIndex == 3) {
            GameCanvas.showImage(126, 104, 100, 6, false);
        }
    }

    static void drawSlot(int x, int y) {
        for (int i = 0; i < GameCanvas.sparkles.length; ++i) {
            GameCanvas.sparkles[i] = -1;
        }
        GameCanvas.addSparkle(x, y, 8);
        x += GameCanvas.cellSize;
        GameCanvas.addSparkle(x, y, 8);
        x += GameCanvas.cellSize;
        GameCanvas.addSparkle(x, y, 8);
        x += GameCanvas.cellSize;
        GameCanvas.addSparkle(x, y, 8);
        eventQueue[eventCount] = 112;
        ++eventCount;
    }

    static void drawLine(int x, int y) {
        for (int i = 0; i < GameCanvas.sparkles.length; ++i) {
            GameCanvas.sparkles[i] = -1;
        }
        GameCanvas.addSparkle(x, y, 8);
        y += GameCanvas.cellSize;
        GameCanvas.addSparkle(x, y, 8);
        y += GameCanvas.cellSize;
        GameCanvas.addSparkle(x, y, 8);
        y += GameCanvas.cellSize;
        GameCanvas.addSparkle(x, y, 8);
        eventQueue[eventCount] = 112;
        ++eventCount;
    }

    static boolean startSwap() {
        hasMoved = true;
        GameCanvas.swapping = true;
        abortSelection();
        boolean use15 = pendingScore == 0;
        if (GameCanvas.cursorColumn != -1) {
            GameCanvas.shiftColumnEnd = GameCanvas.shiftColumn + GameCanvas.columnBlock(GameCanvas.shiftColumn, GameCanvas.board);
            GameCanvas.columnSteps %= 6;
            if (GameCanvas.columnSteps > 0) {
                --GameCanvas.columnSteps;
                GameCanvas.columnOffset = use15 ? 1 : pendingScore;
                setState(5);
                GameCanvas.dirtyColumns |= 1 << GameCanvas.shiftColumnEnd | 1 << GameCanvas.shiftColumn;
            } else if (GameCanvas.columnSteps < 0) {
                ++GameCanvas.columnSteps;
                GameCanvas.columnOffset = use15 ? -1 : pendingScore;
                setState(5);
                GameCanvas.dirtyColumns |= 1 << GameCanvas.shiftColumnEnd | 1 << GameCanvas.shiftColumn;
            } else {
                GameCanvas.columnOffset = 0;
                GameCanvas.rowOffset = 0;
                GameCanvas.swapping = false;
                GameCanvas.showScreen(1);
                setState(4);
                return false;
            }
        } else if (GameCanvas.cursorRow != -1) {
            GameCanvas.shiftRowEnd = GameCanvas.shiftRow + GameCanvas.rowBlock(GameCanvas.shiftRow, GameCanvas.board);
            GameCanvas.rowSteps %= 6;
            if (GameCanvas.rowSteps > 0) {
                --GameCanvas.rowSteps;
                GameCanvas.rowOffset = use15 ? 1 : pendingScore;
                setState(5);
                GameCanvas.dirtyRows |= 1 << GameCanvas.shiftRowEnd | 1 << GameCanvas.shiftRow;
            } else if (GameCanvas.rowSteps < 0) {
                ++GameCanvas.rowSteps;
                GameCanvas.rowOffset = use15 ? -1 : pendingScore;
                setState(5);
                GameCanvas.dirtyRows |= 1 << GameCanvas.shiftRowEnd | 1 << GameCanvas.shiftRow;
            } else {
                GameCanvas.rowOffset = 0;
                GameCanvas.columnOffset = 0;
                GameCanvas.swapping = false;
                GameCanvas.showScreen(1);
                setState(4);
                return false;
            }
        }
        return true;
    }

    static void setState(int newState) {
        state = newState;
        tick = -1;
        if (state == 3 || state == 10) {
            if (pendingClear) {
                // pending tips are considered seen again
                for (int i = 0; choiceMask != 0 && i < 10; i++) {
                    choiceIndex = GameCanvas.firstBit(choiceMask, 0);
                    if (choiceIndex == 1) {
                        lineAvailable = true;
                    } else if (choiceIndex == 2) {
                        powerupAvailable = true;
                    } else if (choiceIndex == 3) {
                        bombAvailable = true;
                    }
                    if (choiceIndex != -1) {
                        choiceMask = (int) (choiceMask & ~(1L << choiceIndex));
                    } else {
                        choiceMask = 0;
                    }
                }
                choiceMask = 0;
                pendingClear = false;
                cooldown = -1;
                choiceIndex = -1;
            }
            if (mode == 4 && !inBonus) {
                subState = 10;
            } else {
                subState = 9;
            }
            GameCanvas.transitionStep = 0;
            if (state == 10 && GameCanvas.lives <= 0) {
                String s = null;
                if (mode == 1) {
                    s = "";
                } else if (mode == 3) {
                    s = "";
                }
                if (s != null) {
                    GameCanvas.deleteRecord(s);
                    messagePending = true;
                }
            }
        }
        
        if (newState == 9) {
            eventQueue[eventCount] = 98;
            ++eventCount;
        }
        if (newState == 10) {
            eventQueue[eventCount] = 401;
            ++eventCount;
        }
    }

    static void saveGame() {
        int idx = 0;
        int offset;
        int i;
        if (reloadPending) {
            reloadPending = false;
        } else {
            GameCanvas.playMusic(0);
        }
        
        if (saveData == null) {
            saveData = new byte[saveSize];
        }
        
        if (mode > 0) {
            GameCanvas.writeInt(saveData, selectedLevel, idx, 2);
            idx += 2;
            GameCanvas.writeInt(saveData, savedX, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, GameCanvas.theme, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, savedCursor, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, savedFlag, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, GameCanvas.chainActive ? 1 : 0, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, GameCanvas.lives, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, savedScore, idx, 4);
            idx += 4;
            GameCanvas.writeInt(saveData, GameCanvas.levelBonus, idx, 4);
            idx += 4;
            GameCanvas.writeInt(saveData, GameCanvas.difficulty, idx, 1);
            ++idx;
            GameCanvas.writeInt(saveData, GameCanvas.energyMax, idx, 2);
            idx += 2;
            GameCanvas.writeInt(saveData, savedEnergy, idx, 2);
            idx += 2;
            GameCanvas.writeLong(saveData, GameCanvas.lifetimeScore, idx, 8);
            idx += 8;
            GameCanvas.writeInt(saveData, kills, idx, 2);
            idx += 2;
            GameCanvas.writeInt(saveData, hits, idx, 2);
            idx += 2;
            GameCanvas.writeInt(saveData, deaths, idx, 2);
            idx += 2;
            GameCanvas.writeInt(saveData, GameCanvas.gamesPlayed, idx, 2);
            idx += 2;
            GameCanvas.writeInt(saveData, unlocked, idx, 2);
            idx += 2;
            for (i = 0; i < GameCanvas.board.length; ++i) {
                GameCanvas.writeLong(saveData, savedBoard[i], idx, 8);
                idx += 8;
            }
            String s = "";
            if (mode == 1) {
                s = "";
            } else if (mode == 3) {
                s = "";
            }
            
            GameCanvas.saveRecord(s, saveData, 0, idx);
        }
        
        offset = 0;
        GameCanvas.writeInt(saveData, GameCanvas.soundEnabled() ? 1 : 0, offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, level, offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, inputMode, offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, (autoRepeat ? 1 : 0), offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, (loaded ? 1 : 0), offset, 1);
        ++offset;
        for (i = 0; i < 10; ++i) {
            idx = i * 3;
            for (int j = 0; j < 3; ++j) {
                GameCanvas.writeChar(saveData, highNames[idx + j], offset);
                offset += 2;
            }
            GameCanvas.writeInt(saveData, highScores[i], offset, 4);
            offset += 4;
        }
        for (i = 0; i < "TUVWXYZ[\\]^_`abcde".length(); ++i) {
            if (GameCanvas.discovered[i]) {
                GameCanvas.writeInt(saveData, 1, offset, 1);
            } else {
                GameCanvas.writeInt(saveData, 0, offset, 1);
            }
            ++offset;
        }
        
        GameCanvas.writeInt(saveData, (lineAvailable ? 1 : 0), offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, (autoDrop ? 1 : 0), offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, (powerupAvailable ? 1 : 0), offset, 1);
        ++offset;
        GameCanvas.writeInt(saveData, (bombAvailable ? 1 : 0), offset, 1);
        ++offset;

        GameCanvas.saveRecord("", saveData, 0, offset);
    }

    static void resetRound() {
        GameCanvas.matchAnimMask = 0;
        GameCanvas.rowOffset = 0;
        GameCanvas.columnOffset = 0;
        pendingAction = -1;
        GameCanvas.matchCount = 0;
        GameCanvas.cursorRow = -1;
        GameCanvas.cursorColumn = 3;
        GameCanvas.dirtyColumns = -1;
        GameCanvas.shiftColumn = -1;
        GameCanvas.lastRow = -1;
        GameCanvas.lastColumn = -1;
        GameCanvas.shiftRow = -1;
        GameCanvas.swapping = false;
        GameCanvas.columnSteps = 0;
        GameCanvas.rowSteps = 0;
        GameCanvas.chainLevel = 1;
        setState(4);
    }

    static boolean loadGame() {
        messagePending = false;
        resetRound();
        String s = "";
        if (mode == 3) {
            s = "";
        }
        else if (mode == 4) {
            s = "";
        }
        
        int i = 0;
        byte[] data = GameCanvas.loadRecord(s);
        if (data != null) {
            
            int offset = 0;
            try {
                saveData = data;
                selectedLevel = GameCanvas.readInt(saveData, 0, 2);
                if (selectedLevel == 255) {
                    selectedLevel = -1;
                }
                offset += 2;
                GameCanvas.stage = GameCanvas.readInt(saveData, 2, 1);
                ++offset;
                GameCanvas.theme = GameCanvas.readInt(saveData, 3, 1);
                ++offset;
                GameCanvas.bigGemPos = GameCanvas.readInt(saveData, 4, 1);
                if (GameCanvas.bigGemPos == 255) {
                    GameCanvas.bigGemPos = -1;
                }
                ++offset;
                GameCanvas.bigGemPos2 = GameCanvas.readInt(saveData, 5, 1);
                if (GameCanvas.bigGemPos2 == 255) {
                    GameCanvas.bigGemPos2 = -1;
                }
                ++offset;
                GameCanvas.chainActive = GameCanvas.readInt(saveData, 6, 1) != 0;
                ++offset;
                GameCanvas.lives = GameCanvas.readInt(saveData, 7, 1);
                ++offset;
                GameCanvas.score = GameCanvas.readInt(saveData, 8, 4);
                offset += 4;
                GameCanvas.levelBonus = GameCanvas.readInt(saveData, 12, 4);
                offset += 4;
                GameCanvas.difficulty = GameCanvas.readInt(saveData, 16, 1);
                ++offset;
                GameCanvas.energyMax = GameCanvas.readInt(saveData, 17, 2);
                offset += 2;
                GameCanvas.energy = GameCanvas.readInt(saveData, 19, 2);
                offset += 2;
                GameCanvas.lifetimeScore = GameCanvas.readLong(saveData, 21, 8);
                offset += 8;
                kills = GameCanvas.readInt(saveData, 29, 2);
                offset += 2;
                hits = GameCanvas.readInt(saveData, 31, 2);
                offset += 2;
                deaths = GameCanvas.readInt(saveData, 33, 2);
                offset += 2;
                GameCanvas.gamesPlayed = GameCanvas.readInt(saveData, 35, 2);
                offset += 2;
                GameCanvas.messageIndex = GameCanvas.randomValue() % 10;
                unlocked = GameCanvas.readInt(saveData, 37, 2);
                offset += 2;
                GameCanvas.resumeScreenMode = 1;
                for (i = 0; i < GameCanvas.board.length; ++i) {
                    GameCanvas.board[i] = GameCanvas.readLong(saveData, offset, 8);
                    offset += 8;
                }
                snapshotBoard();
                GameCanvas.matchCount = 0;
                return true;
            } catch (Exception err) {

                selectedLevel = -1;
                GameCanvas.stage = 0;
                GameCanvas.theme = 0;
                GameCanvas.bigGemPos = -1;
                GameCanvas.bigGemPos2 = -1;
                GameCanvas.chainActive = false;
                GameCanvas.lives = 2;
                GameCanvas.score = 0;
                GameCanvas.levelBonus = 0;
                GameCanvas.difficulty = 0;
                GameCanvas.energyMax = 0;
                GameCanvas.energy = 0;
                GameCanvas.resumeScreenMode = -1;
                
                return false;
            }
        }
        return false;
    }

    static void loadSettings() {
        int i;
        i = 0;
        try {
            byte[] data;
            if ((data = GameCanvas.loadRecord("")) != null) {
                GameCanvas.setSoundEnabled(GameCanvas.readInt(data, 0, 1) != 0);
                ++i;
                level = GameCanvas.readInt(data, 1, 1);
                ++i;
                inputMode = GameCanvas.readInt(data, 2, 1);
                ++i;
                autoRepeat = GameCanvas.readInt(data, 3, 1) == 1;
                ++i;
                loaded = GameCanvas.readInt(data, 4, 1) != 0;
                ++i;
                for (int j = 0; j < 10; ++j) {
                    int idx = j * 3;
                    for (int k = 0; k < 3; ++k) {
                        highNames[idx + k] = GameCanvas.readChar(data, i);
                        i += 2;
                    }
                    highScores[j] = GameCanvas.readInt(data, i, 4);
                    i += 4;
                }
                for (int j = 0; j < "TUVWXYZ[\\]^_`abcde".length(); ++j) {
                    if (GameCanvas.readLong(data, i, 1) == 1L) {
                        GameCanvas.discovered[j] = true;
                    } else {
                        GameCanvas.discovered[j] = false;
                    }
                    ++i;
                }
                lineAvailable = GameCanvas.readInt(data, i, 1) == 1;
                autoDrop = GameCanvas.readInt(data, ++i, 1) == 1;
                powerupAvailable = GameCanvas.readInt(data, ++i, 1) == 1;
                bombAvailable = GameCanvas.readInt(data, ++i, 1) == 1;
            }
        } catch (Exception e) {
        }
    }

    static void snapshotBoard() {
        if (!inBonus) {
            System.arraycopy(GameCanvas.board, 0, savedBoard, 0, GameCanvas.board.length);
            savedScore = GameCanvas.score;
            savedCursor = GameCanvas.bigGemPos;
            savedFlag = GameCanvas.bigGemPos2;
            savedX = GameCanvas.stage;
            savedEnergy = GameCanvas.energy;
            savedMax = GameCanvas.energyMax;
        }
    }

    static void restoreBoard() {
        resetRound();
        System.arraycopy(savedBoard, 0, GameCanvas.board, 0, GameCanvas.board.length);
        GameCanvas.score = savedScore;
        GameCanvas.bigGemPos = savedCursor;
        GameCanvas.bigGemPos2 = savedFlag;
        GameCanvas.stage = savedX;
        GameCanvas.energy = savedEnergy;
        GameCanvas.resumeScreenMode = 1;
        GameCanvas.energyMax = savedMax;
    }

    static void handleInput() {
        if (suspended) {
            return;
        }
        if (inBonus) {
            if ((keyState & (1 << 22)) != 0) {
                bonusTimer = -1;
                GameCanvas.closeDialog();
                mode = startLevel;
                inputMode = savedInputMode;
                autoRepeat = savedAutoRepeat;
                GameCanvas.rowSteps = GameCanvas.savedRowSteps;
                GameCanvas.columnSteps = GameCanvas.savedColumnSteps;
                GameCanvas.swapping = GameCanvas.savedSwapping;
                GameCanvas.rowOffset = GameCanvas.savedRowOffset;
                GameCanvas.columnOffset = GameCanvas.savedColumnOffset;
                if (!bonusDone) {
                    setState(3);
                    return;
                }
                bonusDone = false;
                if (bonusFlag) {
                    mode = 0;
                    bonusFlag = false;
                }
                inBonus = false;
                GameCanvas.loadImages(67);
                GameCanvas.playMusic(4);
                restoreBoard();
                GameCanvas.settingsChanged = false;
                GameCanvas.showScreen(0);
                requestedMode = 0;
                return;
            }
            if ((keyState & (1 << 23)) != 0) {
                if (bonusPhase < 8 * 5) {
                    bonusTimer = -1;
                    ++bonusPhase;
                    GameCanvas.closeDialog();
                    GameCanvas.showDialog(5);
                } else {
                    newGame(true);
                }
            }
        }
        abortSelection();
        
        if (cooldown < 0 && (state == 11 || state == 12) && (keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
            if (state == 11) {
                selectMask &= ~(1 << lastAchievement);
                lastAchievement = GameCanvas.firstBit(selectMask, 0);
                cooldown = 6;
                if (lastAchievement == -1) {
                    cooldown = -1;
                    selectMask = 0;
                    state = nextState;
                    gameOver = false;
                    if (mode == 2) {
                        GameCanvas.musicRequested = true;
                        GameCanvas.playTrack(7, 0, 1);
                    }
                }
                return;
            }
            if (state == 12) {
                pendingChoice = true;
                return;
            }
        }
        if ((state == 5 || state == 6 || state == 8 || state == 7 || state == 5) && (keyState != 0 && keyState != (8 << 20))) {
            return;
        }
        if (GameCanvas.screenMode == 1 && pendingSwap && !GameCanvas.swapping) {
            if (GameCanvas.cursorColumn == -1) {
                GameCanvas.lastRow = GameCanvas.cursorRow;
                if (GameCanvas.lastColumn != -1) {
                    GameCanvas.selectLine(-1, GameCanvas.lastColumn);
                } else {
                    GameCanvas.selectLine(-1, 2);
                }
            } else if (GameCanvas.cursorRow == -1) {
                GameCanvas.lastColumn = GameCanvas.cursorColumn;
                if (GameCanvas.lastRow != -1) {
                    GameCanvas.selectLine(GameCanvas.lastRow, -1);
                } else {
                    GameCanvas.selectLine(2, -1);
                }
            }
            if (GameCanvas.cursorColumn == -1) {
                if (GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) != 0) {
                    GameCanvas.selectLine(GameCanvas.bigGemPos / 6, -1);
                }
            } else if (GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) != 0) {
                GameCanvas.selectLine(-1, GameCanvas.bigGemPos % 6);
            }
            pendingSwap = false;
        }
        boolean move = (state == 4);
        boolean act = false;
        int row_a = GameCanvas.bigGemPos / 6;
        int col_b = GameCanvas.bigGemPos % 6;
        if ((keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15)) != 0 && move) {
            GameCanvas.lastRow = -1;
            GameCanvas.lastColumn = -1;
            GameCanvas.hintVisible = false;
            if (GameCanvas.cursorColumn != -1) {
                if ((keyState & (1 << 12 | 1 << 13)) != 0) {
                    moveSpeed = 2;
                    startSwap();
                    GameCanvas.lastColumn = GameCanvas.cursorColumn;
                    if ((keyState & (1 << 12)) != 0) {
                        GameCanvas.selectLine(-1, (6 + GameCanvas.cursorColumn - 1) % 6);
                        if (GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) == -1) {
                            GameCanvas.lastColumn = GameCanvas.cursorColumn;
                            GameCanvas.cursorColumn = (6 + GameCanvas.cursorColumn - 1) % 6;
                        }
                    } else if ((keyState & (1 << 13)) != 0) {
                        if (GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) == 0) {
                            GameCanvas.selectLine(-1, (GameCanvas.cursorColumn + 1) % 6);
                        } else {
                            GameCanvas.selectLine(-1, (GameCanvas.cursorColumn + 2) % 6);
                        }
                    }
                } else if (inputMode == 0 && GameCanvas.screenMode == 1) {
                    moveSpeed = 2;
                    boolean locked = GameCanvas.columnLocked(GameCanvas.board, GameCanvas.cursorColumn);
                    boolean clearSel = GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) != 0;
                    int x = GameCanvas.boardX + col_b * 19;
                    if ((keyState & (1 << 14)) != 0) {
                        if (locked) {
                            GameCanvas.shakeLine(false);
                        } else if (clearSel && row_a == 0) {
                            drawSlot(x, GameCanvas.boardY);
                        } else {
                            startMove(-1, true);
                        }
                    } else if ((keyState & (1 << 15)) != 0) {
                        if (locked) {
                            GameCanvas.shakeLine(false);
                        } else if (clearSel && row_a == 4) {
                            drawSlot(x, GameCanvas.boardY + GameCanvas.boardSize - GameCanvas.cellSize);
                        } else {
                            startMove(1, true);
                        }
                    }
                } else if (inputMode == 1 && GameCanvas.screenMode == 1) {
                    moveSpeed = 2;
                    boolean clearSel = GameCanvas.columnBlock(GameCanvas.cursorColumn, GameCanvas.board) == 0;
                    int p = -1;
                    if (clearSel) {
                        System.arraycopy(GameCanvas.board, 0, GameCanvas.scratchBoard, 0, GameCanvas.scratchBoard.length);
                        p = GameCanvas.columnTarget(GameCanvas.cursorColumn, GameCanvas.scratchBoard, GameCanvas.board);
                    } else {
                        int up = row_a;
                        int down = 4 - row_a;
                        System.arraycopy(GameCanvas.board, 0, GameCanvas.scratchBoard, 0, GameCanvas.scratchBoard.length);
                        if ((keyState & (1 << 14)) != 0) {
                            int pos = GameCanvas.bigGemPos;
                            p = GameCanvas.scanColumn(GameCanvas.cursorColumn, GameCanvas.scratchBoard, pos, up, false);
                            GameCanvas.bigGemPos = pos;
                        } else if ((keyState & (1 << 15)) != 0) {
                            int pos = GameCanvas.bigGemPos;
                            p = GameCanvas.scanColumn(GameCanvas.cursorColumn, GameCanvas.scratchBoard, pos, down, true);
                            GameCanvas.bigGemPos = pos;
                        }
                    }
                    if (p == -1 && GameCanvas.columnLocked(GameCanvas.board, GameCanvas.cursorColumn)) {
                        if ((keyState & (1 << 14)) != 0 || (keyState & (1 << 15)) != 0) {
                            GameCanvas.shakeLine(false);
                        }
                    } else if ((keyState & (1 << 14)) != 0) {
                        if (!clearSel && GameCanvas.bigGemPos != -1 && row_a == 0) {
                            drawSlot(GameCanvas.boardX + col_b * 19, GameCanvas.boardY);
                        } else {
                            startMove(-1, true);
                        }
                    } else if ((keyState & (1 << 15)) != 0) {
                        if (!clearSel && row_a == 4) {
                            drawSlot(GameCanvas.boardX + col_b * 19, GameCanvas.boardY + GameCanvas.boardSize - GameCanvas.cellSize + 10);
                        } else {
                            startMove(1, true);
                        }
                    }
                }
            } else if (GameCanvas.cursorRow != -1) {
                if ((keyState & (1 << 14 | 1 << 15)) != 0) {
                    moveSpeed = 2;
                    startSwap();
                    GameCanvas.lastRow = GameCanvas.cursorRow;
                    if ((keyState & (1 << 14)) != 0) {
                        GameCanvas.selectLine((6 + GameCanvas.cursorRow - 1) % 6, -1);
                        if (GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) == -1) {
                            GameCanvas.lastRow = GameCanvas.cursorRow;
                            GameCanvas.cursorRow = (6 + GameCanvas.cursorRow - 1) % 6;
                        }
                    } else if ((keyState & (1 << 15)) != 0) {
                        if (GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) == 0) {
                            GameCanvas.selectLine((GameCanvas.cursorRow + 1) % 6, -1);
                        } else {
                            GameCanvas.selectLine((GameCanvas.cursorRow + 2) % 6, -1);
                        }
                    }
                } else if (inputMode == 0 && GameCanvas.screenMode == 1) {
                    moveSpeed = 2;
                    boolean locked = GameCanvas.rowLocked(GameCanvas.board, GameCanvas.cursorRow);
                    boolean clearSel_locked = GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) != 0;
                    int y = GameCanvas.boardY + row_a * 19;
                    int x = GameCanvas.boardX + GameCanvas.boardSize;
                    if ((keyState & (1 << 12)) != 0) {
                        if (locked) {
                            GameCanvas.shakeLine(true);
                        } else if (clearSel_locked && col_b == 0) {
                            drawLine(GameCanvas.boardX, y);
                        } else {
                            startMove(-1, false);
                        }
                    } else if ((keyState & (1 << 13)) != 0) {
                        if (locked) {
                            GameCanvas.shakeLine(true);
                        } else if (clearSel_locked && col_b == 4) {
                            drawLine(x, y);
                        } else {
                            startMove(1, false);
                        }
                    }
                } else if (inputMode == 1 && GameCanvas.screenMode == 1) {
                    moveSpeed = 2;
                    boolean clearSel_locked = GameCanvas.rowBlock(GameCanvas.cursorRow, GameCanvas.board) == 0;
                    int p_locked = -1;
                    if (clearSel_locked) {
                        System.arraycopy(GameCanvas.board, 0, GameCanvas.scratchBoard, 0, GameCanvas.scratchBoard.length);
                        p_locked = GameCanvas.rowTarget(GameCanvas.cursorRow, GameCanvas.scratchBoard, GameCanvas.board);
                    } else {
                        int left = col_b;
                        int right = 4 - col_b;
                        System.arraycopy(GameCanvas.board, 0, GameCanvas.scratchBoard, 0, GameCanvas.scratchBoard.length);
                        if ((keyState & (1 << 12)) != 0) {
                            int pos = GameCanvas.bigGemPos;
                            p_locked = GameCanvas.scanRow(GameCanvas.cursorRow, GameCanvas.scratchBoard, pos, left, false);
                            GameCanvas.bigGemPos = pos;
                        } else if ((keyState & (1 << 13)) != 0) {
                            int pos = GameCanvas.bigGemPos;
                            p_locked = GameCanvas.scanRow(GameCanvas.cursorRow, GameCanvas.scratchBoard, pos, right, true);
                            GameCanvas.bigGemPos = pos;
                        }
                    }
                    if (p_locked == -1 && GameCanvas.rowLocked(GameCanvas.board, GameCanvas.cursorRow)) {
                        if ((keyState & (1 << 12)) != 0 || (keyState & (1 << 13)) != 0) {
                            GameCanvas.shakeLine(true);
                        }
                    } else if ((keyState & (1 << 12)) != 0) {
                        if (!clearSel_locked && col_b == 0) {
                            drawLine(GameCanvas.boardX, GameCanvas.boardY + row_a * 19);
                        } else {
                            startMove(-1, false);
                        }
                    } else if ((keyState & (1 << 13)) != 0) {
                        if (!clearSel_locked && col_b == 4) {
                            drawLine(GameCanvas.boardX + GameCanvas.boardSize, GameCanvas.boardY + row_a * 19);
                        } else {
                            startMove(1, false);
                        }
                    }
                }
            }
        } else if ((keyState & (1 << 16)) != 0 && move && (cooldown <= 0 || cooldown >= 6)) {
            boolean rowFree = GameCanvas.rowSteps % 6 != 0 && GameCanvas.columnSteps == 0;
            boolean colFree = GameCanvas.columnSteps % 6 != 0 && GameCanvas.rowSteps == 0;
            act = true;
            pendingSwap = !rowFree && !colFree && GameCanvas.matchCount <= 0;
            if (pendingSwap) {
                pendingAction = -1;
            }
        }
        if (GameCanvas.rowOffset != 0 || GameCanvas.columnOffset != 0) {
            pendingAction = -1;
            act = false;
        }
        if (autoRepeat && pendingAction != -1) {
            if (pendingAction == 0) {
                pendingAction = -1;
                act = true;
            } else if (pendingAction > 0) {
                --pendingAction;
            }
        }
        if (act && move) {
            boolean rowFree = GameCanvas.rowSteps % 6 != 0 && GameCanvas.columnSteps == 0;
            boolean colFree_locked = GameCanvas.columnSteps % 6 != 0 && GameCanvas.rowSteps == 0;
            if (GameCanvas.matchCount > 0) {
                dropTimer = 0;
                pendingAction = -1;
                setState(6);
            } else if ((rowFree || colFree_locked) && !inBonus) {
                pendingAction = -1;
                moveSpeed = 2;
                GameCanvas.columnOffset = (GameCanvas.columnSteps > 0 ? 1 : -1);
                GameCanvas.rowOffset = (GameCanvas.rowSteps > 0 ? 1 : -1);
                GameCanvas.showScreen(0);
                moveSpeed = 2;
                startSwap();
            }
        }
        
        if (subState == 7) {
            if ((keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
                subState = 0;
                if (GameCanvas.lives > 0) {
                    GameCanvas.closeResult();
                } else {
                    checkHighScore();
                }
            }
        } else if (subState == 8 && (keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
            subState = 7;
            if (hintShown || GameCanvas.noHintGame) {
                GameCanvas.showDialog(1);
            }
        }
        if ((keyState & (1 << 22)) != 0) {
            boolean rowFree = GameCanvas.rowSteps % 6 != 0 && GameCanvas.columnSteps == 0;
            boolean colfree_locked = GameCanvas.columnSteps % 6 != 0 && GameCanvas.rowSteps == 0;
            if (!rowFree && !colfree_locked && (state != 3 || state != 5 || state != 8) && move) {
                if (autoDrop) {
                    queueEvent(5);
                } else {
                    applyPenalty();
                }
            }
        }
        if ((keyState & (1 << 23)) != 0 && GameCanvas.softKeyHit(1, 0)) {
            cooldown = -1;
            selectMask = 0;
            gameOver = false;
            GameCanvas.stageEnding = false;
            GameCanvas.stageEndShown = false;
            for (int i = 0; i < GameCanvas.sparkles.length; ++i) {
                GameCanvas.sparkles[i] = -1;
            }
            if (state == 12) {
                cooldown = -1;
                pendingChoice = true;
                state = nextState;
                processChoice();
            }

            if (subState == 8 || subState == 7) {
                GameCanvas.closeResult();
            }
            if (GameCanvas.dying) {
                System.arraycopy(GameCanvas.backupBoard, 0, GameCanvas.board, 0, GameCanvas.board.length);
                GameCanvas.columnSteps = 0;
                GameCanvas.rowSteps = 0;
                GameCanvas.rowOffset = 0;
                GameCanvas.columnOffset = 0;
                state = 0;
                GameCanvas.screenMode = 1;
                GameCanvas.dying = false;
                subState = 7;
                --GameCanvas.lives;
                snapshotBoard();
            }
            eventCount = 0;
            GameCanvas.musicRequested = true;
            GameCanvas.playTrack(7, 0, 1);
            if (subState == 7 && GameCanvas.lives < 0) {
                checkHighScore();
                return;
            }
            if (subState == 7) {
                subState = 0;
            }
            GameCanvas.resumeScreenMode = GameCanvas.screenMode;
            lastMode = state;
            lastSub = subState;
            GameCanvas.savedTransitionStep = GameCanvas.transitionStep;
            GameCanvas.loadImages(67);
            setState(0);
            GameCanvas.playMusic(0);
            if (GameCanvas.settingsChanged) {
                reloadPending = true;
                saveGame();
                GameCanvas.settingsChanged = false;
            }
            GameCanvas.showScreen(0);
            gameOver = false;
        }
    }

    static void checkHighScore() {
        mode = 0;
        if (GameCanvas.score >= highScores[0]) {
            highScores[0] = GameCanvas.score;
            GameCanvas.showScreen(13);
        } else {
            GameCanvas.loadImages(67);
            GameCanvas.closeDialog();
            GameCanvas.showScreen(0);
            GameCanvas.playMusic(0);
        }
        setState(0);
    }

    public static void queueEvent(int type) {
        if (type == 1) {
            lineAvailable = false;
        } else if (type == 4) {
            autoDrop = false;
        } else if (type == 5) {
            autoDrop = false;
        } else if (type == 2) {
            powerupAvailable = false;
        } else if (type == 3) {
            bombAvailable = false;
        }
        cooldown = 6;
        pendingClear = true;
        choiceMask |= (1 << type);
    }

    public static void processChoice() {
        if (choiceIndex == 1 && GameCanvas.board[GameCanvas.bigGemLayer] == 0L) {
            lineAvailable = true;
            pendingChoice = true;
            cooldown = -1;
        } else if (choiceIndex == 2 && GameCanvas.board[GameCanvas.bonusLayer] == 0L) {
            powerupAvailable = true;
            pendingChoice = true;
            cooldown = -1;
        } else if (choiceIndex == 3 && GameCanvas.board[GameCanvas.bombLayer] == 0L) {
            bombAvailable = true;
            pendingChoice = true;
            cooldown = -1;
        }
        if (cooldown < 0 && pendingChoice) {
            if (choiceIndex == 5) {
                applyPenalty();
            }
            if (choiceIndex != -1) {
                choiceMask &= ~(1 << choiceIndex);
            } else {
                choiceMask = 0;
            }
            choiceIndex = GameCanvas.firstBit(choiceMask, 0);
            if (choiceIndex < 0) {
                setState(nextState);
            } else {
                cooldown = 6;
                drawChoiceIcon();
            }
        }
        pendingChoice = false;
    }

    public static void abortSelection() {
        if (GameCanvas.screenMode == 3 && state != 3 && (cooldown < 0 || GameCanvas.swapping) && (keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
            GameCanvas.dirtyColumns = -1;
            GameCanvas.dirtyRows = -1;
            cooldown = -1;
            GameCanvas.showScreen(1);
        }
    }

    public static void applyPenalty() {
        GameCanvas.hintUsed = true;
        GameCanvas.showScreen(3);
        if (!scoreDone) {
            addScore(-Math.min(GameCanvas.score, 250 * selectedLevel));
            GameCanvas.energy -= 1 * selectedLevel;
        }
        if (GameCanvas.energy < 0) {
            GameCanvas.energy = 0;
        }
        if (!GameCanvas.hasMoves(GameCanvas.board) && !levelCleared && GameCanvas.explodingMask == 0L) {
            setState(10);
        }
        cooldown = 6;
        scoreDone = true;
        // hint lies on a single row: highlight that row, otherwise highlight the column
        if (GameCanvas.hintRowFrom <= GameCanvas.hintRowTo && GameCanvas.hintRowFrom >= GameCanvas.hintRowTo) {
            if (GameCanvas.hintColumnFrom < GameCanvas.hintColumnTo || GameCanvas.hintColumnFrom > GameCanvas.hintColumnTo) {
                GameCanvas.lastRow = GameCanvas.cursorRow;
                GameCanvas.selectLine(GameCanvas.hintRowFrom, -1);
            }
            return;
        }
        GameCanvas.lastColumn = GameCanvas.cursorColumn;
        GameCanvas.selectLine(-1, GameCanvas.hintColumnFrom);
    }

    public static void startMove(int step, boolean column) {
        if (column) {
            direction = step;
            directionV = 0;
            GameCanvas.shiftRow = -1;
            GameCanvas.shiftRowEnd = -1;
            GameCanvas.shiftColumn = GameCanvas.cursorColumn;
            GameCanvas.shiftColumnEnd = GameCanvas.shiftColumn + GameCanvas.columnBlock(GameCanvas.shiftColumn, GameCanvas.board);
            GameCanvas.columnSteps -= step;
            GameCanvas.columnOffset = step;
        } else {
            directionV = step;
            direction = 0;
            GameCanvas.shiftColumn = -1;
            GameCanvas.shiftColumnEnd = -1;
            GameCanvas.shiftRow = GameCanvas.cursorRow;
            GameCanvas.shiftRowEnd = GameCanvas.shiftRow + GameCanvas.rowBlock(GameCanvas.shiftRow, GameCanvas.board);
            GameCanvas.rowSteps -= step;
            GameCanvas.rowOffset = step;
        }
        pendingAction = -1;
        setState(5);
        GameCanvas.showScreen(0);
    }

    static void resolveMatches() {
        GameCanvas.board[GameCanvas.matchedLayer] = 0L;
        for (int i = 0; i < GameCanvas.bombMatches.length; ++i) {
            GameCanvas.bombMatches[i] = false;
        }
        for (int i = 0; i < GameCanvas.matchCount; ++i) {
            GameCanvas.board[GameCanvas.matchedLayer] |= GameCanvas.matches[i];
            if (GameCanvas.typeAt(1L << GameCanvas.firstBit(GameCanvas.matches[i], 0), GameCanvas.board) == GameCanvas.targetType) {
                GameCanvas.targetMatch = i;
            }
            int size = GameCanvas.bitCount(GameCanvas.matches[i]);
            if ((GameCanvas.board[GameCanvas.bigGemLayer] & GameCanvas.matches[i]) != 0L) {
                size -= 3;
            }
            if (size > 4 && !GameCanvas.dying) {
                // a whole row or column matched
                for (int j = 0; j < GameCanvas.matchCount; ++j) {
                    for (int k = 0; k < 6; ++k) {
                        int shift = k * 6;
                        if ((GameCanvas.matches[j] & 63L << shift) >> shift == 63L) {
                            GameCanvas.fullLineMatched = true;
                            break;
                        }
                        if ((GameCanvas.matches[j] & GameCanvas.firstColumnMask << k) >> k == GameCanvas.firstColumnMask) {
                            GameCanvas.fullLineMatched = true;
                            break;
                        }
                    }
                }
                if ((GameCanvas.board[GameCanvas.bombLayer] & GameCanvas.matches[i]) == 0L) {
                    // turn a random cell of the match into a bomb
                    int pick = GameCanvas.randomInt(size);
                    int seen = -1;
                    int cell;
                    for (cell = 0; cell < 36 && ((1L << cell & GameCanvas.matches[i]) == 0L || ++seen != pick); cell++) {
                    }
                    if (cell != 36) {
                        long bit = 1L << cell;
                        achievements[i] = true;
                        GameCanvas.bombMatches[i] = true;
                        GameCanvas.bombFlashTimer = 3;
                        GameCanvas.setCell(GameCanvas.board, GameCanvas.matchLayers[i], 1L << cell);
                        GameCanvas.board[GameCanvas.bombLayer] |= bit;
                        GameCanvas.board[GameCanvas.matchedLayer] &= ~bit;
                        GameCanvas.matches[i] &= ~bit;
                        dropPending = true;
                    }
                } else {
                    hitFlag = true;
                }
            }
            long collected = GameCanvas.matches[i] & GameCanvas.board[GameCanvas.bonusLayer];
            clearedMask |= collected;
            if (collected != 0L) {
                GameCanvas.comboClean = false;
                GameCanvas.bonusFlashTimer = 3;
                int count = GameCanvas.bitCount(collected);
                if (!GameCanvas.dying) {
                    addScore(250 * count);
                }
            }
        }
        if (clearedMask > 0L && GameCanvas.collectAnim == -1) {
            GameCanvas.collectAnim = 0;
        }
        if (GameCanvas.matchCount > 0) {
            GameCanvas.shakeTimer = 15;
            GameCanvas.board[GameCanvas.fallingLayer] = 0L;
            fallTick = -1;
            GameCanvas.startExplosion();
        }
        GameCanvas.updateMatchDisplay();
        for (int i = 0; i < GameCanvas.matchCount; ++i) {
            if ((GameCanvas.matches[i] & GameCanvas.board[GameCanvas.bonusLayer]) != 0L) {
                eventQueue[eventCount] = 305;
                ++eventCount;
            }
            GameCanvas.board[GameCanvas.bonusLayer] &= ~GameCanvas.matches[i];
            GameCanvas.board[GameCanvas.matchLayers[i]] &= ~GameCanvas.matches[i];
        }
    }

    public static void settleBoard() {
        levelCleared = false;
        if (GameCanvas.stageEnding) {
            GameCanvas.stageEndShown = false;
            GameCanvas.stageEnding = false;
        }
        int levelBonus = (selectedLevel - 1) * 5;
        if (GameCanvas.matchCount > 1 && !GameCanvas.dying) {
            addScore(500);
        }
        boolean chainActive = GameCanvas.chainActive;
        GameCanvas.board[GameCanvas.clearLayer] = 0L;
        for (int i = 0; i < GameCanvas.matchCount; ++i) {
            if ((GameCanvas.board[GameCanvas.bombLayer] & GameCanvas.matches[i]) != 0L) {
                GameCanvas.chainActive = false;
            }
            int size = GameCanvas.bitCount(GameCanvas.matches[i]);
            int bigGemCells = 0;
            if ((GameCanvas.board[GameCanvas.bigGemLayer] & GameCanvas.matches[i]) != 0L && !GameCanvas.dying) {
                eventQueue[eventCount] = 304;
                ++eventCount;
                bigGemCells = 3;
                addScore(30);
                GameCanvas.comboClean = false;
            }
            if (GameCanvas.bombFlashTimer != -1 && GameCanvas.bombMatches[i] && !GameCanvas.dying) {
                addScore(250);
                GameCanvas.comboClean = false;
            }
            if (mode != 4) {
                if (!GameCanvas.dying) {
                    GameCanvas.energy += size;
                }
                if (GameCanvas.energy >= GameCanvas.energyMax) {
                    levelCleared = !inBonus;
                    GameCanvas.energy = GameCanvas.energyMax;
                    break;
                }
            }
            if (GameCanvas.bombMatches[i]) {
                if (!GameCanvas.dying) {
                    if (size - bigGemCells > 5) {
                        addScore(GameCanvas.matchScores[i] = (100 + levelBonus) * (size - bigGemCells) * GameCanvas.chainLevel);
                    } else {
                        addScore(GameCanvas.matchScores[i] = (100 + levelBonus) * GameCanvas.chainLevel);
                    }
                }
            } else if (size - bigGemCells > 3) {
                if (!GameCanvas.dying) {
                    addScore(GameCanvas.matchScores[i] = (65 + levelBonus) * GameCanvas.chainLevel);
                }
            } else if (!GameCanvas.dying) {
                if (GameCanvas.targetMatch != -1) {
                    addScore(GameCanvas.matchScores[i] = 3000 * GameCanvas.chainLevel);
                    GameCanvas.targetMatch = -1;
                    GameCanvas.comboClean = false;
                    eventQueue[eventCount] = 310;
                    ++eventCount;
                } else {
                    addScore(GameCanvas.matchScores[i] = (30 + levelBonus) * GameCanvas.chainLevel);
                }
            }
        }
        if (!GameCanvas.dying) {
            GameCanvas.updateScoreDisplay();
        }
        if (GameCanvas.chainActive && (GameCanvas.board[GameCanvas.matchedLayer] & GameCanvas.board[GameCanvas.bigGemLayer]) != 0L) {
            GameCanvas.chainActive = false;
        }
        for (int i = 0; i < 36; ++i) {
            for (int layer = 0; layer < GameCanvas.layerCount; ++layer) {
                if (layer != GameCanvas.matchedLayer) {
                    GameCanvas.board[layer] &= ~GameCanvas.board[GameCanvas.matchedLayer];
                }
            }
        }
        if ((GameCanvas.bigGemPos >= 0 || GameCanvas.board[GameCanvas.bigGemLayer] != 0L) && GameCanvas.bitCount(GameCanvas.board[GameCanvas.bigGemLayer]) < 4) {
            if (GameCanvas.bigGemPos >= 0) {
                GameCanvas.dirtyColumns = 3 << GameCanvas.bigGemPos % 6;
                GameCanvas.dirtyColumns = 3 << GameCanvas.bigGemPos / 6;
            }
            GameCanvas.bigGemPos = -1;
            GameCanvas.board[GameCanvas.bigGemLayer] = 0L;
        }
        if (GameCanvas.dying) {
            GameCanvas.removeCells(GameCanvas.board, GameCanvas.board[GameCanvas.matchedLayer], false);
        } else {
            GameCanvas.removeCells(GameCanvas.board, GameCanvas.board[GameCanvas.matchedLayer], selectedLevel != 1);
        }
        GameCanvas.chainActive = chainActive;
        GameCanvas.board[GameCanvas.matchedLayer] = 0L;
        setState(8);
        GameCanvas.showScreen(0);
    }

    public static void playJingleA() {
        GameCanvas.playSound(13, 0);
    }

    public static void playJingleB() {
        GameCanvas.playSound(14, 0);
    }

    public static void playJingleC() {
        GameCanvas.playSound(15, 0);
    }

    // plays the sound of the highest queued event
    public static void dispatchEvents() {

        int i;
        int event = eventQueue[0];
        
        if (eventCount > 9) {
            eventCount = 9;
        }
        if (eventCount > 1) {
            for (i = 1; i < eventCount; ++i) {
                if (event < eventQueue[i]) {
                    event = eventQueue[i];
                }
            }
        }
        if (eventCount > 0) {
            
            eventCount = 0;
            switch (event) {
                case 98:
                    GameCanvas.playSound(1, 0);
                    return;
                case 99:
                    GameCanvas.playSound(10, 0);
                    return;
                case (101):
                    playJingleA();
                    return;
                case (105):
                    playJingleB();
                    return;
                case (108):
                    playJingleC();
                    return;
                case (110):
                    if (GameCanvas.chainLevel == 4) {
                        GameCanvas.playSound(16, 0);
                        return;
                    }
                    if (GameCanvas.chainLevel == 5) {
                        GameCanvas.playSound(19, 0);
                        return;
                    }
                    if (GameCanvas.chainLevel == 6) {
                        GameCanvas.playSound(20, 0);
                        return;
                    }
                    if (GameCanvas.chainLevel == 7) {
                        GameCanvas.playSound(20, 0);
                        return;
                    }
                    break;
                case (112):
                    GameCanvas.playSound(12, 0);
                    return;
                case (301):
                    GameCanvas.playSound(2, 0);
                    return;
                case (302):
                    GameCanvas.playSound(18, 0);
                    return;
                case (303):
                    GameCanvas.playSound(3, 0);
                    return;
                case (304):
                    GameCanvas.playSound(4, 0);
                    return;
                case (305):
                    GameCanvas.playSound(8, 0);
                    return;
                case (310):
                    GameCanvas.playSound(17, 0);
                    return;
                case (400):
                    GameCanvas.playSound(11, 0);
                    return;
                case (401):
                    GameCanvas.playSound(5, 0);
                    return;
            }
        }
    }

    public static void checkAchievements() {
        if (GameCanvas.chainLevel == 7 && GameCanvas.unlockAchievement(0)) {
            gameOver = true;
            lastAchievement = 0;
        }
        if (GameCanvas.bitCount(GameCanvas.lastMatch) == 3 && GameCanvas.unlockAchievement(1)) {
            gameOver = true;
            lastAchievement = 1;
        }
        if (GameCanvas.bitCount(GameCanvas.lastMatch) >= 4 && GameCanvas.unlockAchievement(2)) {
            gameOver = true;
            lastAchievement = 2;
        }
        if (GameCanvas.achievement3Earned) {
            GameCanvas.achievement3Earned = false;
            if (GameCanvas.unlockAchievement(3)) {
                gameOver = true;
                lastAchievement = 3;
            }
        }
        if (GameCanvas.achievement4Earned) {
            GameCanvas.achievement4Earned = false;
            if (GameCanvas.unlockAchievement(4)) {
                gameOver = true;
                lastAchievement = 4;
            }
        }
        if (mode == 1 && selectedLevel == 10 && GameCanvas.unlockAchievement(5)) {
            gameOver = true;
            lastAchievement = 5;
        }
        if (kills > 999 && GameCanvas.unlockAchievement(6)) {
            gameOver = true;
            lastAchievement = 6;
        }
        if (hits > 999 && GameCanvas.unlockAchievement(7)) {
            gameOver = true;
            lastAchievement = 7;
        }
        if (GameCanvas.lifetimeScore >= 10000L && GameCanvas.unlockAchievement(8)) {
            gameOver = true;
            lastAchievement = 8;
        }
        if (GameCanvas.lifetimeScore >= 100000L && GameCanvas.unlockAchievement(9)) {
            gameOver = true;
            lastAchievement = 9;
        }
        if (GameCanvas.lifetimeScore >= 1000000L && GameCanvas.unlockAchievement(10)) {
            gameOver = true;
            lastAchievement = 10;
        }
        if (GameCanvas.bitCount(clearedMask) > 2 && GameCanvas.unlockAchievement(11)) {
            gameOver = true;
            lastAchievement = 11;
        }

        if (GameCanvas.fullLineMatched) {
            GameCanvas.fullLineMatched = false;
            if (GameCanvas.unlockAchievement(12)) {
                gameOver = true;
                lastAchievement = 12;
            }
        }
        if (GameCanvas.achievement13Earned)
        {
            GameCanvas.achievement13Earned = false;
            if (GameCanvas.unlockAchievement(13)) {
                gameOver = true;
                lastAchievement = 13;
            }
        }
        if (GameCanvas.achievement14Earned) {
            GameCanvas.achievement14Earned = false;
            if (GameCanvas.unlockAchievement(14)) {
                gameOver = true;
                lastAchievement = 14;
            }
        }
        if (hintShown && GameCanvas.unlockAchievement(15)) {
            gameOver = true;
            lastAchievement = 15;
        }
        if (GameCanvas.noHintGame && GameCanvas.unlockAchievement(16)) {
            gameOver = true;
            lastAchievement = 16;
        }

        if (countDiscovered() == "TUVWXYZ[\\]^_`abcde".length() - 1 && GameCanvas.unlockAchievement(17)) {
            gameOver = true;
            lastAchievement = 17;
        }
    }

    static int countDiscovered() {
        int n = 0;
        for (int i = 0; i < "TUVWXYZ[\\]^_`abcde".length(); ++i) {
            if (GameCanvas.discovered[i]) {
                ++n;
            }
        }
        return n;
    }

    static void addScore(int add) {
        GameCanvas.score += add;
        GameCanvas.totalScore += add;
        if (mode != 4) {
            // an extra life every 150000 points
            int goal = GameCanvas.score / 150000;
            if (goal > unlocked) {
                ++unlocked;
                if (GameCanvas.lives < 5) {
                    ++GameCanvas.lives;
                    GameCanvas.fullRepaint = true;
                }
            }
        }
    }

    static void newGame(boolean restart) {
        GameCanvas.loadImages(13);
        GameCanvas.playSound(7, 1);
        
        GameCanvas.musicRequested = false;
        loaded = true;
        inBonus = true;
        bonusPhase = 0;
        bonusTimer = -1;
        GameCanvas.matchCount = 0;
        bonusCount = 0;
        if (!restart) {
            savedInputMode = inputMode;
            savedAutoRepeat = autoRepeat;
            GameCanvas.savedRowSteps = GameCanvas.rowSteps;
            GameCanvas.savedColumnSteps = GameCanvas.columnSteps;
            GameCanvas.savedSwapping = GameCanvas.swapping;
            GameCanvas.savedRowOffset = GameCanvas.rowOffset;
            GameCanvas.savedColumnOffset = GameCanvas.columnOffset;
        }
        inputMode = 0;
        autoRepeat = false;
        GameCanvas.rowSteps = 0;
        GameCanvas.columnSteps = 0;
        GameCanvas.swapping = false;
        GameCanvas.rowOffset = 0;
        GameCanvas.columnOffset = 0;
        GameCanvas.energy = 0;
        GameCanvas.energyMax = 9;
        GameCanvas.score = 0;
        for (int i = 0; i < GameCanvas.layerCount; ++i) {
            GameCanvas.board[i] = 0L;
        }
        for (int i = 0; i < 36; ++i)
        {
            GameCanvas.setCell(GameCanvas.board, "".charAt(i), 1L << i);
        }
        if (requestedMode <= 0 && !bonusDone) {
            startLevel = 1;
        } else {
            startLevel = requestedMode;
        }

        mode = 1;
        GameCanvas.showScreen(1);
        setState(4);
        GameCanvas.closeDialog();
        GameCanvas.showDialog(4);
        GameCanvas.showDialog(5);
        GameCanvas.settingsChanged = true;
        GameCanvas.showScreen(1);
        resetTiming(4);
        GameCanvas.cursorRow = -1;
        GameCanvas.cursorColumn = 3;
        GameCanvas.lastColumn = -1;
        GameCanvas.lastRow = -1;
        pendingSwap = false;
        GameCanvas.dirtyColumns = -1;
        GameCanvas.dirtyRows = -1;
        GameCanvas.fullRepaint = true;
        GameCanvas.dirtyColumns = -1;
        GameCanvas.dirtyRows = -1;
    }

    static void sortHighScores() {
        int i;
        for (int i_locked = 0; i_locked < highScores.length; ++i_locked) {
            System.arraycopy(highNames, i_locked * 3, nameBuffer, 0, 3);
            int score = highScores[i_locked];
            for (i = i_locked - 1; i >= 0 && highScores[i] > score; --i) {
                highScores[i + 1] = highScores[i];
                System.arraycopy(highNames, i * 3, highNames, (i + 1) * 3, 3);
            }
            highScores[i + 1] = score;
            System.arraycopy(nameBuffer, 0, highNames, (i + 1) * 3, 3);
        }
    }

    static void applySettings() {
        if (level == -1) {
            level = 0;
        }
        GameCanvas.setVolume(level);
        GameCanvas.setViewport(GameCanvas.viewWidth, GameCanvas.viewHeight);
        GameCanvas.prepareText(GameCanvas.texts[20], 4);
        GameCanvas.prepareText(GameCanvas.texts[19], 4);
    }

    // drains the energy bar into the level bonus
    static void updateEnergy() {
        if (GameCanvas.energy > 0) {
            int avail = GameCanvas.energyMax * 100 / 64;
            int energy = avail * 4;
            if (energy % 100 > 45) {
                energy = energy / 100 + 1;
            } else {
                energy /= 100;
            }
            GameCanvas.energy -= energy;
            if (GameCanvas.levelBonus < 1000 * selectedLevel) {
                GameCanvas.levelBonus += 1000 * selectedLevel / 15;
                GameCanvas.levelBonus = Math.min(1000 * selectedLevel, GameCanvas.levelBonus);
            }
        } else {
            if (GameCanvas.levelBonus < 1000 * selectedLevel) {
                GameCanvas.levelBonus = 1000 * selectedLevel;
            }
            GameCanvas.energy = -1;
        }
    }

    static void finishStage() {
        GameCanvas.columnOffset = 0;
        GameCanvas.stageEnding = true;
        setState(3);
        GameCanvas.columnOffset = 0;
        pendingAction = -1;
        pendingScore = 0;
        GameCanvas.showScreen(1);
        GameCanvas.dying = false;
        --GameCanvas.lives;
        snapshotBoard();
        moveSpeed = 0;
        GameCanvas.columnSteps = 0;
        GameCanvas.rowSteps = 0;
    }
}
