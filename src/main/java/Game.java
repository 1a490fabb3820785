/*
 * Runs a sliding-gem puzzle on a 6x6 board as a MIDlet. startApp installs the canvas and loads
 * settings, then run queues itself through Display.callSerially, so each pass calls updateFrame,
 * waits out the rest of the frame and repaints. updateFrame reads the keys, lets the tutorial
 * script rewrite them, plays the highest queued sound event and passes input to handleInput. It
 * then advances the state machine held in the static field state: sliding, match resolving,
 * falling, stage transitions, tips and achievements. The board is PuzzleCanvas.bitBoards, one long
 * per layer with cell index row * 6 + column, and all data is shared through static fields of this
 * class and PuzzleCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable{
    
    /**
     * Value read in startApp from getAppProperty, with null replaced by the empty string so later
     * code never sees null.
     */
    static String appProperty = "";
    static boolean suspended = false;
    /**
     * Pixels a slide ran past the 19-pixel cell boundary on the frame its shift was committed,
     * signed like the slide. It is carried into the next slide so the motion stays continuous, and
     * it is reset to 0 at the start of every state-5 frame.
     */
    static int slideOvershoot = 0;
    
    /**
     * Ten high-score values kept in ascending order by sortHighScores, so index 0 is the lowest
     * entry, the one checkHighScore compares against.
     */
    static final int[] highScores = new int[10];
    /**
     * Three characters of initials per high-score entry: entry i occupies indices i*3 to i*3+2 and
     * moves together with highScores[i].
     */
    static final char[] highNames = new char[3*10];
    /**
     * Scratch copy of one entry's initials, held while sortHighScores shifts other entries up.
     */
    static final char[] nameBuffer = new char[3];
    /**
     * Capacity of saveData. The game record written by saveGame takes 39 bytes of fields plus 8
     * bytes per board layer. The same buffer is then reused for the settings record.
     */
    static final int saveSize = 52+PuzzleCanvas.layerCount*8+11;
    static Game instance;
    static Display display;
    /**
     * Index of the loaded language; applySettings turns -1 into 0 before loading.
     */
    static int language;
    /**
     * Time stamp of the end of the previous frame. run moves it forward by any sleep, so the next
     * frame's elapsed time counts only work, not waiting.
     */
    static long lastFrameTime;
    /**
     * Keeps run queuing itself again. destroyApp clears it, and startApp sets it when the loop has
     * to be started or restarted.
     */
    static boolean running;
    /**
     * Grows by currentLevel each time a settled board spawns a cover. It is reset to 0 when play
     * resumes from a stage transition.
     */
    static int coverChance = 0;
    /**
     * Estimate from run: 1000 divided by the milliseconds the last frame took before any sleep.
     */
    static int fps;
    /**
     * frameCount, speedLimit and lastFpsTime form a slower tick. When speedLimit is positive, run
     * bumps frameCount each time enough milliseconds have passed since lastFpsTime.
     */
    static int frameCount;
    static int speedLimit;
    static long lastFpsTime;
    static int lastKeys;
    /**
     * Keys newly pressed this frame as a bit mask. Bits 12 and 13 move left and right, bits 14 and
     * 15 move up and down, bit 16 acts, and bits 22 and 23 (written elsewhere as 4 << 20 and 8 <<
     * 20) are the two soft keys.
     */
    static int keyState;
    /**
     * Keys held down this frame; compared with lastKeys to count repeatCount.
     */
    static int keysHeld;
    /**
     * Number of 150000-point thresholds already rewarded. addScore compares score / 150000 against
     * it, so each threshold pays only once.
     */
    static int extraLivesAwarded = 0;
    /**
     * Number of consecutive frames the same nonzero set of keys has been held. It resets when the
     * keys change or are released.
     */
    static int repeatCount;
    static int currentLevel;
    /**
     * Main game state. 4 waits for input, 5 slides a line, 9 eases a slide back one pixel at a
     * time, 6 resolves matches, 8 drops gems, 3 runs a stage transition, 10 handles a board with
     * no move or no lives, 11 shows achievements and 12 shows a tip. Most changes go through
     * setState so that tick restarts.
     */
    static int state = 0;
    /**
     * Number of acting frames since the last setState. It starts at -1, so the first acting frame
     * sees 0.
     */
    static int tick;
    static int mode = 0;
    /**
     * Sub-step within states 3 and 10. setState picks 9 or 10 on entry, and handleInput moves 8 to
     * 7 and 7 to 0 on a key press.
     */
    static int subState = 0;
    /**
     * Set when checkAchievements unlocks something. The frame loop then switches to state 11 as
     * soon as play is in state 4 or 10.
     */
    static boolean achievementPending;
    /**
     * Marks, per group index, that resolveMatches turned one of that group's cells into a bomb.
     */
    static boolean[] bombTakenFromGroup = new boolean[12];
    /**
     * Frames left before an automatic act when autoRepeat is on; -1 means nothing is pending. It
     * is set to 10 when a slide ends with a match and cleared whenever a slide starts or the
     * player acts.
     */
    static int autoClearDelay = -1;
    static boolean bigGemSpawned = false;
    /**
     * tick value when the last match-outline trail finished. State 4 waits more than 10 ticks
     * after it before replaying the trails.
     */
    static int lastTrailEndTick;
    /**
     * Direction of the current continuous column slide, -1 or 1; 0 while a row slides. It is
     * reversed when a big gem bounces off the top or bottom edge.
     */
    static int columnDirection;
    /**
     * Row counterpart of columnDirection; reversed when a big gem bounces off the left or right
     * edge.
     */
    static int rowDirection;
    /**
     * Number of valid entries in eventQueue.
     */
    static int eventCount;
    /**
     * Sound event codes queued during a frame. dispatchEvents plays only the largest of them and
     * then empties the queue.
     */
    static final int[] eventQueue = new int[10];
    /**
     * Index of the achievement currently shown in state 11, or -1 when none is shown.
     */
    static int lastAchievement = -1;
    /**
     * State to return to when the tip screen (12) or the achievement screen (11) closes.
     */
    static int nextState;
    /**
     * bigGemMatchTotal, bombsMatched and bigGemMatchesThisGame are counters kept in the game
     * record. checkAchievements unlocks achievements 6 and 7 once either of the first two exceeds
     * 999.
     */
    static int bigGemMatchTotal = 0;
    static int bombsMatched = 0;
    static int bigGemMatchesThisGame = 0;
    /**
     * Set by startSnapBack. A game lost while this is still false sets lostWithoutMoving, which
     * unlocks achievement 15.
     */
    static boolean hasMoved = false;
    static boolean lostWithoutMoving = false;
    /**
     * Shared byte buffer for both the game record and the settings record. loadGame replaces it
     * with the array it read.
     */
    static byte[] saveData;
    /**
     * Set by settleBoard when energy reaches its goal outside the tutorial. State 8 then moves to
     * stage transition 3 once the board has settled.
     */
    public static boolean levelCleared;
    /**
     * 0 moves a line one cell per key press. 1 keeps sliding until a match forms or the line
     * completes a full six-step cycle.
     */
    static int inputMode = 1;
    /**
     * Set when the act key is pressed with no line offset and no match. On the next idle frame the
     * cursor switches between row and column selection.
     */
    static boolean cursorFlipPending;
    /**
     * When true, autoClearDelay triggers an act automatically after a slide that produced a match.
     */
    static boolean autoRepeat = false;
    /**
     * Copy of every board layer, taken by snapshotBoard once the board has settled. saveGame
     * writes this copy rather than the live board, and restoreBoard copies it back.
     */
    static final long[] savedBoard = new long[PuzzleCanvas.bitBoards.length];
    /**
     * savedScore through savedEnergyGoal are captured together with savedBoard, so a save or a
     * restore reflects the same settled position.
     */
    static int savedScore;
    static int savedEnergy;
    static int savedCoverChanceCap;
    static int savedBigGemPos;
    static int savedBigGemKind;
    static int savedEnergyGoal;
    /**
     * Pixels a slide advances per frame. Key presses set it to 2, and states 5 and 8 increase it
     * each frame.
     */
    static int moveSpeed;
    static boolean inTutorial;
    static boolean tutorialFromHelp = false;
    static boolean noGameBeforeTutorial = false;
    /**
     * Position in the advanceTutorial script. Steps 0, 8, 16, 24 and 40 show text and wait for the
     * advance key; the steps in between inject scripted moves.
     */
    static int tutorialStep;
    /**
     * Id of the tutorial text on screen, or -1 while none is shown. advanceTutorial turns a
     * player's direction or act key into the advance key only while this is at least 0.
     */
    static int tutorialLabel;
    /**
     * Counts the scripted clears in the last tutorial sequence: 0, then 1, then 2.
     */
    static int tutorialRefillIndex;
    static boolean tutorialSeen;
    static int requestedMode = 0;
    /**
     * savedInputMode and savedAutoRepeat hold the player's settings from before startTutorial
     * forced single-step input. handleInput restores them when the tutorial is left.
     */
    static int savedInputMode = 0;
    static boolean savedAutoRepeat = false;
    /**
     * Mode that play switches to when the tutorial ends or a stage resumes from subState 0.
     */
    static int chosenMode = 0;
    /**
     * Limits the hint score and energy penalty to once per settled board. It is cleared in state 8
     * when the board settles with moves left.
     */
    static boolean hintPenaltyPaid = false;
    /**
     * Each of these four flags is true while its tip has not been queued. queueTip clears it, and
     * setState or updateTipScreen set it back when the tip could not be shown.
     */
    static boolean coverTipUnseen = true;
    static boolean bombTipUnseen = true;
    static boolean bigGemTipUnseen = true;
    static boolean hintTipUnseen = true;
    /**
     * Counts frames spent in canvas state 1 outside the tutorial while the hint tip is unseen.
     * Above 200 the hint tip is queued; the counter resets when a match is cleared.
     */
    static int idleFrames = 0;
    /**
     * Frame counter, usually set to 6, that blocks dismissing a tip, an achievement or a hint
     * until it drops below 0. updateFrame lowers it only while it is at least 0, so it rests at
     * -1.
     */
    static int cooldown = 0;
    static boolean tipPending = false;
    static boolean tipDismissed = false;
    /**
     * Tip number shown in state 12 (1 to 5), or -1 when none is shown.
     */
    static int currentTip = -1;
    /**
     * Bit set of queued tip numbers: bit n stands for tip n, and the lowest is shown first.
     */
    static int queuedTips = 0;
    /**
     * Cells whose covers were collected since the last collect animation ended. More than two of
     * them unlock achievement 11.
     */
    static long collectedCoverMask = 0L;
    /**
     * Bits of achievements still to be shown on the achievement screen. handleInput clears the
     * current one and moves to the next lowest.
     */
    static int newAchievementMask = 0;
    /**
     * Set when setState removes a save store after the last life is lost; loadGame clears it.
     */
    static boolean slotDeleted = false;
    /**
     * fallTick and blastFallOffset drive the arc of gems thrown by a blast, advanced at the end of
     * updateFrame.
     */
    static int fallTick = 0;
    static int blastFallOffset = 0;
    /**
     * Steps through four canvas colours, one per frame, while a line snaps back in state 5.
     */
    private static int pulseColor = PuzzleCanvas.pulseColorStart;
    /**
     * Set once a chain involves more than one group. It stops covers from spawning until the board
     * settles with no group left.
     */
    static boolean multiGroupChain = false;
    /**
     * One-shot flag: the next saveGame skips enterScreen(0) and clears the flag.
     */
    static boolean skipMenuOnSave = false;
    /**
     * resumeState and resumeSubState record where play stood when the menu key was pressed; -1
     * before that has happened.
     */
    static int resumeState = -1;
    static int resumeSubState = 0;
    /**
     * Set when a bomb is made. It lets the bomb tip show once the board settles, and is then
     * cleared.
     */
    static boolean bombCreated = false;
    /**
     * Set when a large match already contained a bomb. The next falling frame reads it to block a
     * cover spawn, then clears it.
     */
    static boolean bigMatchHadBomb = false;

    /**
     * Stores the instance and builds firstColumnMask with bits 0, 6, 12, 18, 24 and 30, the six
     * cells of column 0. Using OR keeps the mask correct if the constructor runs again.
     */
    public Game() {
        instance = this;
        for (int i = 0; i < 6; i++) {
            PuzzleCanvas.firstColumnMask |= 1L << i * 6;
        }
    }

    /**
     * Marks every row and column dirty and asks for a full redraw and a screen clear. It sets
     * paused, so run only sleeps 500 ms per pass until the flag is cleared.
     */
    protected void pauseApp() {
        PuzzleCanvas.fullRepaint = true;
        PuzzleCanvas.dirtyColumns = -1;
        PuzzleCanvas.dirtyRows = -1;
        PuzzleCanvas.paused = true;
        PuzzleCanvas.clearScreenPending = true;
    }

    /**
     * Initialises only once, when no canvas exists yet. It reads the property, installs a new
     * PuzzleCanvas and loads resources, images, slots, buffers and tables. Default high scores are
     * set before loadSettings, so saved scores replace them. It then applies the language, enters
     * canvas state 5 and starts the loop. On a later resume, only the loop is restarted, and only
     * if it had stopped.
     */
    protected void startApp() {
        if (PuzzleCanvas.instance == null) {

            appProperty = instance.getAppProperty("");
            if (appProperty == null) {
                appProperty = "";
            }

            display = Display.getDisplay(this);
            display.setCurrent(new PuzzleCanvas());
            PuzzleCanvas.setDisplayMode(true, 2, -1);

            PuzzleCanvas.initResources();

            if (PuzzleCanvas.images[0] == null) {
                PuzzleCanvas.loadImageGroups(67);
            }

            PuzzleCanvas.resetSlots();
            PuzzleCanvas.resetBuffers();
            PuzzleCanvas.resetTables();

            // Defaults must come first: loadSettings overwrites them only when a settings record
            // exists and reads cleanly.
            loadDefaultHighScores();

            loadSettings();
            applySettings();
            PuzzleCanvas.enterState(5);
            running = true;
            // callSerially runs run on the display's event thread. Because run queues itself again
            // on every pass, this single call starts the frame loop.
            display.callSerially(this);
            PuzzleCanvas.progress = -1;
        }

        // Reached on every start. After the first-time branch running is already true, so this
        // only fires when the loop had been stopped.
        if (!running) {
            running = true;
            display.callSerially(this);
        }
    }

    /**
     * Copies default initials from a string constant, one char per slot up to the string's length.
     * It sets scores to 1000, 2000 and so on up to 10000, the ascending order that sortHighScores
     * keeps.
     */
    public static void loadDefaultHighScores() {
        int len = "".length();
        for (int i = 0; i < len; i++) {
            highNames[i] = "".charAt(i);
        }
        for (int s = 0; s < highScores.length; s++) {
            highScores[s] = (s + 1) * 1000;
        }
    }

    /**
     * Stops sound and saves before clearing running, so the loop does not queue another pass. An
     * exception from any step ends the method silently, before the steps after it.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            PuzzleCanvas.stopSound();
            saveGame();
            running = false;
            notifyDestroyed();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Sets the scale of the slow tick used in run and restarts its counter and clock.
     * startTutorial calls it with 4.
     */
    static void resetTiming(int limit) {
        speedLimit = limit;
        frameCount = 0;
        lastFpsTime = System.currentTimeMillis();
    }

    /**
     * Each pass updates one frame, measures the time since the previous pass, sleeps so passes are
     * at least 100 ms apart, repaints and queues itself again. Exceptions from a frame are dropped
     * so the loop keeps going. Example: a frame that takes 40 ms gets a 60 ms sleep, fps becomes
     * 25, and lastFrameTime moves forward by 60 so the sleep is not counted next time.
     */
    public final void run() {
        if (running) {
            long elapsed;
            long previousFrameTime;

            if (!PuzzleCanvas.paused) {
                try {
                    long wait;
                    
                    PuzzleCanvas.clearFinishedSound();
                    updateFrame();

                    previousFrameTime = lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    elapsed = lastFrameTime - previousFrameTime;

                    // cap the loop at ten frames per second
                    if (elapsed < 100L) {
                        wait = 100L - elapsed;
                        Thread.sleep(wait);
                        lastFrameTime += wait;
                    }

                    if (elapsed > 0L) {
                        // Uses elapsed from before the sleep. If a frame took 0 ms the old fps is
                        // kept, which also avoids dividing by zero.
                        fps = (int) ((long) 1000 / elapsed);
                    }

                    if (speedLimit > 0) {
                        // Interval of the slow tick in milliseconds. With fps 25 and speedLimit 4
                        // it is 100 * (2500 / 10) * 4 / 100 = 1000, so frameCount rises about once
                        // a second; it is never below 100 ms.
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

                    PuzzleCanvas.instance.repaint();
                } catch (Exception err) {
                }
            } else {
                try {
                    // While paused no frame is updated, and the loop only polls twice a second.
                    Thread.sleep(500L);
                } catch (Exception err) {
                }
            }
            // The next pass is queued even after a paused sleep; only clearing running stops the
            // loop.
            display.callSerially(this);
        }
    }

    /**
     * Animates eight sparkles stored five ints apart in sparkleOffsets: x offset, y offset,
     * lifetime, rise speed and remaining life. A sparkle whose remaining life is below 0 is
     * respawned with new random values. Otherwise its life drops by one and it rises by its speed.
     * sparkleFrame steps through 0 to 7 and wraps.
     */
    static void updateSparkles() {
        for (int i = 0; i < 8 * 5; i += 5) {
            if (PuzzleCanvas.sparkleOffsets[i + 4] < 0) {
                PuzzleCanvas.sparkleOffsets[i + 0] = PuzzleCanvas.nextRandom(19) - 9;
                // Shift binds more loosely than subtraction, so this is (r - 17) >> 1. For r = 5
                // that is -12 >> 1 = -6, so new sparkles start above the centre.
                PuzzleCanvas.sparkleOffsets[i + 1] = PuzzleCanvas.nextRandom(16) - 8 - 9 >> 1;
                // If the random value is below 3 the lifetime starts negative, and the sparkle
                // respawns on the next call.
                PuzzleCanvas.sparkleOffsets[i + 2] = PuzzleCanvas.nextRandom(10) - 3;
                PuzzleCanvas.sparkleOffsets[i + 3] = PuzzleCanvas.nextRandom(2) + 1;
                PuzzleCanvas.sparkleOffsets[i + 4] = PuzzleCanvas.sparkleOffsets[i + 2];
            } else {
                --PuzzleCanvas.sparkleOffsets[i + 4];
                PuzzleCanvas.sparkleOffsets[i + 1] -= PuzzleCanvas.sparkleOffsets[i + 3];
            }
        }
        PuzzleCanvas.sparkleFrame = (PuzzleCanvas.sparkleFrame + 1) % 8;
    }

    // scripted key presses for the tutorial
    static void advanceTutorial() {
        // While text is on screen (label at least 0), any direction or act key the player presses
        // becomes the advance key, bit 23. At final step 40 it becomes the exit key, bit 22,
        // instead, or is dropped when the tutorial came from help. While no text is shown, only
        // soft-key bits survive, so the script alone moves the board.
        if (tutorialLabel >= 0 && keyState > 0 && (keyState & (4 | 8) << 20) == 0) {
            if (tutorialStep != 8 * 5) {
                keyState = 8 << 20;
            } else if (!tutorialFromHelp) {
                keyState = 4 << 20;
            } else {
                keyState &= (4 | 8) << 20;
            }
        } else {
            keyState &= (4 | 8) << 20;
        }
        // Each numbered step below injects one scripted key per frame and advances. Text steps (0,
        // 8, 16, 24 and 40) do not advance here; handleInput advances them when bit 23 arrives.
        if (tutorialStep == 0) {
            tutorialLabel = (char) 0x78;
            PuzzleCanvas.measureLabel(tutorialLabel, 106, 106, 6, false);
            PuzzleCanvas.assignSoftKey(4);
        } else if (tutorialStep < 4) {
            keyState |= 1 << 15;
            ++tutorialStep;
        } else if (tutorialStep < 7) {
            if (tutorialStep == 4) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }
            }
            keyState |= 1 << 14;
            ++tutorialStep;
        } else if (tutorialStep == 7) {
            keyState |= 8 << 20;
        } else if (tutorialStep == 8) {
            tutorialLabel = (char) 0x79;
            PuzzleCanvas.measureLabel(tutorialLabel, 106, 106, 6, false);
            PuzzleCanvas.assignSoftKey(4);
        } else if (tutorialStep < 12) {
            keyState |= 1 << 12;
            ++tutorialStep;
        } else if (tutorialStep < 15) {
            if (tutorialStep == 12) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }
            }
            keyState |= 1 << 13;
            ++tutorialStep;
        } else if (tutorialStep == 15) {
            keyState |= 8 << 20;
        } else if (tutorialStep == 16) {
            tutorialLabel = (char) 0x7a;
            PuzzleCanvas.measureLabel(tutorialLabel, 106, 106, 6, false);
            PuzzleCanvas.assignSoftKey(4);
        } else if (tutorialStep < 8 * 3) {
            keyState |= 1 << 16;
            ++tutorialStep;
        } else if (tutorialStep == 8 * 3) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
            tutorialLabel = (char) 0x7b;
            PuzzleCanvas.measureLabel(tutorialLabel, 106, 106, 6, false);
            PuzzleCanvas.assignSoftKey(4);
        } else if (tutorialStep >= 8 * 3 + 1 && tutorialStep < 8 * 5) {
            if (tutorialStep == 8 * 3 + 1) {
                keyState |= 1 << 14;
                ++tutorialStep;
            } else if (tutorialStep < 8 * 3 + 4) {
                keyState |= 1 << 13;
                ++tutorialStep;
            } else if (tutorialStep == 8 * 3 + 4) {
                if (PuzzleCanvas.activeTrailMask == 0) {
                    keyState |= 1 << 16;
                    ++tutorialStep;
                    tutorialRefillIndex = 0;
                }
            } else if (tutorialStep == 8 * 3 + 5) {
                keyState |= 1 << 16;
                ++tutorialStep;
            } else if (tutorialStep < 8 * 3 + 9) {
                keyState |= 1 << 13;
                ++tutorialStep;
            } else if (tutorialStep == 8 * 3 + 9) {
                keyState |= 1 << 15;
                ++tutorialStep;
            } else if (tutorialStep == 8 * 3 + 10) {
                if (PuzzleCanvas.activeTrailMask == 0) {
                    keyState |= 1 << 16;
                    ++tutorialStep;
                    ++tutorialRefillIndex;
                }
            } else if (tutorialStep == 8 * 3 + 11) {
                keyState |= 1 << 16;
                ++tutorialStep;
            } else if (tutorialStep < 8 * 3 + 14) {
                keyState |= 1 << 14;
                ++tutorialStep;
            } else if (tutorialStep == 8 * 3 + 14) {
                keyState |= 1 << 13;
                ++tutorialStep;
            } else if (tutorialStep == 8 * 3 + 15) {
                if (PuzzleCanvas.activeTrailMask == 0) {
                    keyState |= 1 << 16;
                    ++tutorialStep;
                    ++tutorialRefillIndex;
                }
            }
        } else if (tutorialStep == 8 * 5) {
            if (tutorialLabel != 0x7c) {
                PuzzleCanvas.fullRepaint = true;
                PuzzleCanvas.dirtyColumns = -1;
                PuzzleCanvas.dirtyRows = -1;
                tutorialLabel = (char) 0x7c;
                PuzzleCanvas.measureLabel(tutorialLabel, 106, 106, 6, false);
            }
            PuzzleCanvas.clearSoftKeys();
            if (!tutorialFromHelp) {
                PuzzleCanvas.assignSoftKey(7);
            } else {
                PuzzleCanvas.assignSoftKey(5);
            }
            PuzzleCanvas.assignSoftKey(6);
        } else if (tutorialStep == 8 * 5 + 1) {
            keyState = 4 << 20;
        }
        // Paces the scripted presses: 500 ms after act, 200 ms for left or right before step 24,
        // and 100 ms otherwise. The sleep runs on the frame-loop thread, so it holds up the whole
        // frame.
        if (tutorialLabel < 0 && keyState != 0) {
            try {
                int delay;
                if ((keyState & 1 << 16) != 0) {
                    delay = 500;
                } else if ((keyState & (1 << 15 | 1 << 14)) == 0
                        && tutorialStep < 8 * 3) {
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
        // Keys are read first so that the tutorial script, the event dispatch and handleInput all
        // see the same frame's input.
        keyState = PuzzleCanvas.takePressedKeys();
        keysHeld = PuzzleCanvas.getHeldKeys();
        // The tutorial script only runs while the board is idle in state 4.
        if (inTutorial && state == 4) {
            advanceTutorial();
        }
        // The idle counter grows only until the hint tip is queued, because queueTip clears
        // hintTipUnseen.
        if (PuzzleCanvas.currentState == 1 && !inTutorial) {
            if (hintTipUnseen) {
                ++idleFrames;
            }
            if (idleFrames > 200 && hintTipUnseen) {
                queueTip(4);
            }
        }
        // cooldown counts down during a hint display (canvas state 3) or on the tip and
        // achievement screens, and stops at -1.
        if ((PuzzleCanvas.currentState == 3 || state == 12 || state == 11) && cooldown >= 0) {
            --cooldown;
        }
        dispatchEvents();
        // repeatCount counts frames in which the held set is unchanged and nonzero.
        if (keysHeld != 0 && keysHeld == lastKeys) {
            ++repeatCount;
        } else {
            repeatCount = 0;
        }
        lastKeys = keysHeld;
        // When the canvas does not accept key input, this frame's keys are discarded and
        // handleInput is skipped.
        if (!PuzzleCanvas.handleKeyInput()) {
            keyState = 0;
            keysHeld = 0;
        } else {
            handleInput();
        }

        // Game logic below only advances on frames the canvas allows; tick counts only those
        // frames.
        if (PuzzleCanvas.canAct()) {
            
            ++tick;
            PuzzleCanvas.tickAnimations();
            if (PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] != 0L) {
                updateSparkles();
            }
            if (state == 5) {
                // pulseColor cycles start, second, third, last and back to start, one step per
                // frame while snapping back.
                if (PuzzleCanvas.snappingBack) {
                    if (pulseColor == PuzzleCanvas.pulseColorStart) {
                        pulseColor = PuzzleCanvas.pulseColorSecond;
                    } else {
                        if (pulseColor == PuzzleCanvas.pulseColorSecond) {
                            pulseColor = PuzzleCanvas.pulseColorThird;
                        } else {
                            if (pulseColor == PuzzleCanvas.pulseColorThird) {
                                pulseColor = PuzzleCanvas.pulseColorLast;
                            } else {
                                if (pulseColor == PuzzleCanvas.pulseColorLast) {
                                    pulseColor = PuzzleCanvas.pulseColorStart;
                                }
                            }
                        }
                    }
                }
                slideOvershoot = 0;
                // Column slide. slideY moves moveSpeed pixels further from 0 each frame. Once it
                // passes 19 pixels, one cell, the shift is committed and the surplus is kept in
                // slideOvershoot. Example: slideY -15 with moveSpeed 9 becomes -24, so
                // slideOvershoot is -5 and the column shifts one cell.
                if (PuzzleCanvas.slideColumn != -1) {
                    if (PuzzleCanvas.slideY != 0) {
                        // During a board replacement the slide instead copies a row of the new
                        // board and ends the stage.
                        if (PuzzleCanvas.replacingBoard) {
                            PuzzleCanvas.copyNewBoardRow();
                            finishStage();
                        } else {
                            if (PuzzleCanvas.slideY < 0) {
                                PuzzleCanvas.slideY -= moveSpeed;
                                if (Math.abs(PuzzleCanvas.slideY) > 19) {
                                    slideOvershoot = -(Math.abs(PuzzleCanvas.slideY) - 19);
                                    PuzzleCanvas.slideY = 0;
                                }
                                if (PuzzleCanvas.slideY == 0) {
                                    PuzzleCanvas.shiftColumn(PuzzleCanvas.slideColumn, false, PuzzleCanvas.bitBoards, true);
                                }
                            } else if (PuzzleCanvas.slideY > 0) {
                                PuzzleCanvas.slideY += moveSpeed;
                                if (Math.abs(PuzzleCanvas.slideY) > 19) {
                                    slideOvershoot = Math.abs(PuzzleCanvas.slideY) - 19;
                                    PuzzleCanvas.slideY = 0;
                                }
                                if (PuzzleCanvas.slideY == 0) {
                                    PuzzleCanvas.shiftColumn(PuzzleCanvas.slideColumn, true, PuzzleCanvas.bitBoards, true);
                                }
                            }
                            // After a committed shift, one of four things happens. A snap-back
                            // continues, carrying the overshoot. Single-step input stops and arms
                            // an auto-act if matches formed. Continuous input stops on a match or
                            // when columnSteps returns to a multiple of 6, meaning the column is
                            // back in its original order. Otherwise the slide keeps going.
                            if (PuzzleCanvas.slideY == 0) {
                                if (PuzzleCanvas.snappingBack) {
                                    PuzzleCanvas.slideY = slideOvershoot;
                                    startSnapBack();
                                } else if (inputMode == 0) {
                                    if (PuzzleCanvas.groupCount > 0) {
                                        autoClearDelay = 10;
                                    }
                                    slideOvershoot = 0;
                                    PuzzleCanvas.enterState(1);
                                    setState(4);
                                } else if (PuzzleCanvas.groupCount > 0 || PuzzleCanvas.columnSteps % 6 == 0) {
                                    autoClearDelay = 10;
                                    slideOvershoot = 0;
                                    PuzzleCanvas.enterState(1);
                                    setState(4);
                                } else {
                                    // A big gem spans two rows, so rows 0 and 4 are the edges for
                                    // its top cell. When continuing would push the gem off the
                                    // board, the slide reverses, particles mark the blocked edge,
                                    // and the move starts the other way.
                                    boolean hasBigGem = PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) != 0;
                                    int x = PuzzleCanvas.boardX + PuzzleCanvas.bigGemPos % 6 * 19;
                                    if (columnDirection == -1) {
                                        if (hasBigGem && PuzzleCanvas.bigGemPos / 6 == 0 && PuzzleCanvas.columnSteps != 0) {
                                            columnDirection = -columnDirection;
                                            spawnParticleRow(x, PuzzleCanvas.boardY);
                                            startMove(1, true);
                                        } else {
                                            startMove(-1, true);
                                            // Continuing the same way starts the next cell's slide
                                            // at the overshoot, so the speed carries over.
                                            PuzzleCanvas.slideY = slideOvershoot;
                                        }
                                    } else {
                                        if (hasBigGem && PuzzleCanvas.bigGemPos / 6 == 4 && PuzzleCanvas.columnSteps != 0) {
                                            columnDirection = -columnDirection;
                                            spawnParticleRow(x, PuzzleCanvas.boardY + PuzzleCanvas.boardSize - PuzzleCanvas.particleSpacing + 10);
                                            startMove(-1, true);
                                        } else {
                                            startMove(1, true);
                                            PuzzleCanvas.slideY = slideOvershoot;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (PuzzleCanvas.slideRow != -1) {
                    // Row slides mirror the column logic, using slideX, rowSteps and the big gem's
                    // column (0 is the left edge, 4 the right).
                    if (PuzzleCanvas.slideX != 0) {
                        if (PuzzleCanvas.slideX < 0) {
                            PuzzleCanvas.slideX -= moveSpeed;
                            if (Math.abs(PuzzleCanvas.slideX) > 19) {
                                slideOvershoot = -(Math.abs(PuzzleCanvas.slideX) - 19);
                                PuzzleCanvas.slideX = 0;
                            }
                            if (PuzzleCanvas.slideX == 0) {
                                PuzzleCanvas.shiftRow(PuzzleCanvas.slideRow, false, PuzzleCanvas.bitBoards, true);
                            }
                        } else {
                            if (PuzzleCanvas.slideX > 0) {
                                PuzzleCanvas.slideX += moveSpeed;
                                if (Math.abs(PuzzleCanvas.slideX) > 19) {
                                    slideOvershoot = Math.abs(PuzzleCanvas.slideX) - 19;
                                    PuzzleCanvas.slideX = 0;
                                }
                                if (PuzzleCanvas.slideX == 0) {
                                    PuzzleCanvas.shiftRow(PuzzleCanvas.slideRow, true, PuzzleCanvas.bitBoards, true);
                                }
                            }
                        }
                        if (PuzzleCanvas.slideX == 0) {
                            if (PuzzleCanvas.snappingBack) {
                                startSnapBack();
                            } else if (inputMode == 0) {
                                if (PuzzleCanvas.groupCount > 0) {
                                    autoClearDelay = 10;
                                }
                                slideOvershoot = 0;
                                PuzzleCanvas.enterState(1);
                                setState(4);
                            } else
                            {
                                if (PuzzleCanvas.groupCount > 0 || (PuzzleCanvas.rowSteps % 6 == 0)) {
                                    autoClearDelay = 10;
                                    slideOvershoot = 0;
                                    PuzzleCanvas.enterState(1);
                                    setState(4);
                                } else {
                                    boolean hasBigGem = PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) != 0;
                                    int y = PuzzleCanvas.boardY + PuzzleCanvas.bigGemPos / 6 * 19;
                                    if (rowDirection == -1) {
                                        if (hasBigGem && PuzzleCanvas.bigGemPos % 6 == 0 && PuzzleCanvas.rowSteps != 0) {
                                            rowDirection = -rowDirection;
                                            spawnParticleColumn(PuzzleCanvas.boardX, y);
                                            startMove(1, false);
                                        } else {
                                            startMove(-1, false);
                                            PuzzleCanvas.slideX = slideOvershoot;
                                        }
                                    } else {
                                        if (hasBigGem && PuzzleCanvas.bigGemPos % 6 == 4 && PuzzleCanvas.rowSteps != 4) {
                                            rowDirection = -rowDirection;
                                            spawnParticleColumn(PuzzleCanvas.boardX + PuzzleCanvas.boardSize, y);
                                            startMove(-1, false);
                                        } else {
                                            startMove(1, false);
                                            PuzzleCanvas.slideX = slideOvershoot;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Speed ramps up on each sliding frame. During a board replacement it grows by 1
                // up to 6; otherwise by 6 up to 9. A key press starts it at 2, so a normal slide
                // runs at 2, 8, then 9 pixels per frame.
                if (PuzzleCanvas.replacingBoard && moveSpeed < 6) {
                    ++moveSpeed;
                    if (moveSpeed > 6) {
                        moveSpeed = 6;
                    }
                } else if (!PuzzleCanvas.replacingBoard && moveSpeed < 9) {
                    moveSpeed += 6;
                    if (moveSpeed > 9) {
                        moveSpeed = 9;
                    }
                }
            }
            else if (state == 9) {
                // Eases any remaining slide offset to 0, one pixel per frame, then clears the
                // other line's index and returns to idle.
                if (PuzzleCanvas.slideY != 0) {
                    if (PuzzleCanvas.slideY < 0) {
                        ++PuzzleCanvas.slideY;
                    } else if (PuzzleCanvas.slideY > 0) {
                        --PuzzleCanvas.slideY;
                    }
                    if (PuzzleCanvas.slideY == 0) {
                        PuzzleCanvas.slideRow = -1;
                        PuzzleCanvas.enterState(1);
                        setState(4);
                    }
                }
                if (PuzzleCanvas.slideX != 0) {
                    if (PuzzleCanvas.slideX < 0) {
                        ++PuzzleCanvas.slideX;
                    } else if (PuzzleCanvas.slideX > 0) {
                        --PuzzleCanvas.slideX;
                    }
                    
                    if (PuzzleCanvas.slideX == 0) {
                        PuzzleCanvas.slideColumn = -1;
                        PuzzleCanvas.enterState(1);
                        setState(4);
                    }
                }
            }
            else if (state == 6) {
                // The first clear of a chain waits until tick 3, the fourth acting frame after
                // setState. Chained clears (comboLevel above 1) resolve at once.
                if (tick == 3 || PuzzleCanvas.comboLevel > 1) {
                    resolveMatches();
                    settleBoard();
                }
            }
            else if (state == 8) {
                // Gems fall only while no cover is dropping. Once tick passes fallTicks and every
                // gem has landed, the board is finalised and checked for new matches.
                if (PuzzleCanvas.droppingCoverMask == 0L) {
                    if (tick == 0) {
                        PuzzleCanvas.allLanded = false;
                        PuzzleCanvas.shakeTimer = 0;
                    }
                    // Bomb-flash frames count down to -1. After that, the per-group bomb marks are
                    // cleared.
                    if (PuzzleCanvas.bombFlashTimer != -1) {
                        --PuzzleCanvas.bombFlashTimer;
                    } else {
                        for (int i = 0; i < PuzzleCanvas.groupCount; ++i) {
                            PuzzleCanvas.groupMadeBomb[i] = false;
                        }
                    }
                    
                    if (PuzzleCanvas.bonusFlashTimer != -1) {
                        --PuzzleCanvas.bonusFlashTimer;
                    }
                    // Fall speed grows by 3 per frame while below 17, then jumps to 20. Starting
                    // from 9 it runs 12, 15, 18, 20.
                    if (moveSpeed < 17) {
                        moveSpeed += 3;
                    } else {
                        moveSpeed = 20;
                    }
                    // Covers may spawn afterwards unless the last large match contained a bomb;
                    // bigMatchHadBomb is read and cleared on every falling frame.
                    int mayDropCover = !bigMatchHadBomb && state != 3 ? 1 : 0;
                    bigMatchHadBomb = false;
                    if (tick > PuzzleCanvas.fallTicks && PuzzleCanvas.allLanded) {
                        PuzzleCanvas.bitBoards[PuzzleCanvas.blastFallLayer] = 0L;
                        blastFallOffset = 0;
                        // Gems pushed into one column (pushCount of them, in pushColumn) shift
                        // that column down one row per push before the new gems are placed.
                        if (PuzzleCanvas.pushCount > 0 && !PuzzleCanvas.bigGemDropping) {
                            for (int push = 0; push < PuzzleCanvas.pushCount; ++push) {
                                // move every cell of the pushed column one row down
                                for (int j = 0; j < 5; ++j) {
                                    // Swapping pairs from the bottom upward carries the bottom
                                    // cell to the top: rows A0 to A5 become A5, A0, A1, A2, A3,
                                    // A4. Every layer, frame id and fall distance is swapped, so
                                    // each cell's data stays together.
                                    int lower = PuzzleCanvas.pushColumn + (6 - j - 1) * 6;
                                    int upper = lower - 6;
                                    long lowerBit = 1L << lower;
                                    long upperBit = 1L << upper;
                                    for (int l = 0; l < PuzzleCanvas.bitBoards.length; ++l) {
                                        boolean hadLower = (PuzzleCanvas.bitBoards[l] & lowerBit) != 0L;
                                        boolean hadUpper = (PuzzleCanvas.bitBoards[l] & upperBit) != 0L;
                                        PuzzleCanvas.bitBoards[l] &= ~(lowerBit | upperBit);
                                        if (hadLower) {
                                            PuzzleCanvas.bitBoards[l] |= upperBit;
                                        }
                                        if (hadUpper) {
                                            PuzzleCanvas.bitBoards[l] |= lowerBit;
                                        }
                                    }
                                    int id = PuzzleCanvas.cellFrames[lower];
                                    PuzzleCanvas.cellFrames[lower] = PuzzleCanvas.cellFrames[upper];
                                    PuzzleCanvas.cellFrames[upper] = id;
                                    int counter = PuzzleCanvas.fallDistances[lower];
                                    PuzzleCanvas.fallDistances[lower] = PuzzleCanvas.fallDistances[upper];
                                    PuzzleCanvas.fallDistances[upper] = counter;
                                }
                                
                                // Each moved cell has one row less to fall, and a big gem anchored
                                // on a moved cell follows it one row down (+6).
                                for (int j = 5; j > 0; --j) {
                                    int slot = PuzzleCanvas.pushColumn + j * 6;
                                    if (PuzzleCanvas.fallDistances[slot] > 0) {
                                        --PuzzleCanvas.fallDistances[slot];
                                    }
                                    if (PuzzleCanvas.bigGemPos == slot) {
                                        PuzzleCanvas.bigGemPos += 6;
                                    }
                                }
                                
                                // The top cell now holds the wrapped bottom cell and is given no
                                // fall distance.
                                PuzzleCanvas.fallDistances[PuzzleCanvas.pushColumn] = 0;
                            }
                        }
                        // Processes cells from index 35, the bottom-right cell, back to 0.
                        for (int i = 35; i >= 0; --i) {
                            PuzzleCanvas.shiftCell(PuzzleCanvas.bitBoards, i);
                        }
                        // The big gem's anchor is the lowest set bit of its layer, which is its
                        // top-left cell.
                        PuzzleCanvas.bigGemPos = PuzzleCanvas.lowestSetBitFrom(PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer], 0);
                        if (PuzzleCanvas.bigGemDropping) {
                            mayDropCover = 0;
                            PuzzleCanvas.bigGemDropping = false;
                            PuzzleCanvas.pushCount = 0;
                            PuzzleCanvas.pushColumn = -1;
                        } else if (PuzzleCanvas.pushColumn >= 0) {
                            for (int i = 0; i < PuzzleCanvas.pushCount; ++i) {
                                PuzzleCanvas.setLayerExclusive(PuzzleCanvas.bitBoards, PuzzleCanvas.pushedKinds[i], 1L << PuzzleCanvas.pushColumn + (PuzzleCanvas.pushCount - i - 1) * 6);
                                PuzzleCanvas.pushedKinds[i] = 0;
                            }
                            PuzzleCanvas.pushCount = 0;
                            PuzzleCanvas.pushColumn = -1;
                        }
                        if (newAchievementMask != 0) {
                            mayDropCover = 0;
                        }
                        if (multiGroupChain || PuzzleCanvas.groupCount > 1) {
                            mayDropCover = 0;
                            multiGroupChain = true;
                        }
                        // Looks for matches formed by the fall. No group means the board has
                        // settled; any group starts another chain step.
                        PuzzleCanvas.resolveGroups(PuzzleCanvas.bitBoards, true);
                        if (PuzzleCanvas.groupCount == 0) {
                            // The board has settled. A cover may appear only if no veto above
                            // applied and the board is not being replaced.
                            if (mayDropCover != 0 && !PuzzleCanvas.replacingBoard) {
                                PuzzleCanvas.spawnCover(PuzzleCanvas.bitBoards);
                                PuzzleCanvas.coverSpawnAllowed = true;
                                coverChance += currentLevel;
                            }
                            multiGroupChain = false;
                            // Outcomes are checked in order: stage cleared, then the mode-4 goal,
                            // then no move left (state 10), and otherwise a return to idle input.
                            if (levelCleared && mode != 4 && !achievementPending) {
                                setState(3);
                            } else if (mode == 4 && PuzzleCanvas.fullDotsShown) {
                                PuzzleCanvas.sendSoundCommand(9, 0);
                                PuzzleCanvas.repaintPending = true;
                                PuzzleCanvas.messageIndex = 0;
                                setState(3);
                                PuzzleCanvas.fullDotsShown = false;
                            } else if (mode != 4 && !PuzzleCanvas.findMove(PuzzleCanvas.bitBoards)) {
                                PuzzleCanvas.droppingCoverMask = 0L;
                                setState(10);
                            } else {
                                // If the cursor's line runs through the big gem, it moves to the
                                // gem's first row or column, so the cursor always selects the
                                // gem's top-left line.
                                if (PuzzleCanvas.cursorCol == -1) {
                                    if (PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) != 0) {
                                        PuzzleCanvas.cursorRow = PuzzleCanvas.bigGemPos / 6;
                                    }
                                } else if (PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) != 0) {
                                    PuzzleCanvas.cursorCol = PuzzleCanvas.bigGemPos % 6;
                                }
                                PuzzleCanvas.updateDirtyMasks();
                                if (bigGemTipUnseen && bigGemSpawned && PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] != 0L) {
                                    queueTip(1);
                                }
                                if (bombTipUnseen && bombCreated && PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] != 0L) {
                                    queueTip(3);
                                }
                                // Per-move flags reset so that tips, the hint penalty and step
                                // counts start fresh for the next move.
                                bombCreated = false;
                                bigGemSpawned = false;
                                hintPenaltyPaid = false;
                                PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer] = 0L;
                                PuzzleCanvas.rowSteps = 0;
                                PuzzleCanvas.columnSteps = 0;
                                PuzzleCanvas.enterState(1);
                                setState(4);
                                PuzzleCanvas.groupCount = 0;
                                PuzzleCanvas.comboLevel = 1;
                            }
                            // Every settled board is snapshotted, which gives saveGame and
                            // restoreBoard a stable position.
                            snapshotBoard();
                        } else {
                            // A chain: comboLevel rises, which raises match scores and lets state
                            // 6 resolve without waiting.
                            ++PuzzleCanvas.comboLevel;
                            setState(6);
                            PuzzleCanvas.enterState(0);
                        }
                    }
                }
            }
            else if (state == 3) {
                // Stage transition. subState 9 becomes 1 after a sound. subState 10 waits until
                // transitionStep reaches 70 and then resumes play. The other sub-steps run only
                // once the stage-ending animation is over.
                if (subState == 9) {
                    subState = 1;
                    if (!inTutorial) {
                        if (!PuzzleCanvas.stageEnding) {
                            PuzzleCanvas.sendSoundCommand(9, 0);
                        }
                    }
                } else if (subState == 10) {
                    if (PuzzleCanvas.transitionStep == 70) {
                        setState(4);
                        subState = 0;
                        PuzzleCanvas.snappingBack = false;
                        PuzzleCanvas.enterState(1);
                        PuzzleCanvas.columnSteps = 0;
                        PuzzleCanvas.rowSteps = 0;
                    }
                } else if (!PuzzleCanvas.stageEnding) {
                    if (subState == 3) {
                        updateEnergy();
                    } else if (subState == 5) {
                        // At transitionStep 1 a normal game banks the level bonus, starts the next
                        // level and saves without opening a screen. The tutorial instead ends and
                        // starts the requested mode. state is assigned directly so that tick and
                        // subState are not reset.
                        if (PuzzleCanvas.transitionStep == 1) {
                            if (!inTutorial) {
                                addScore(PuzzleCanvas.levelEndBonus);
                                PuzzleCanvas.startNextLevel();
                                PuzzleCanvas.enterState(1);
                                skipMenuOnSave = true;
                                saveGame();
                                state = 3;
                            } else {
                                inTutorial = false;
                                chosenMode = requestedMode;
                                PuzzleCanvas.startGame(requestedMode);
                                state = 3;
                            }
                        }
                    } else if (subState == 10) {
                        skipMenuOnSave = true;
                        saveGame();
                    } else if (subState == 0) {
                        inTutorial = false;
                        mode = chosenMode;
                        coverChance = 0;
                        PuzzleCanvas.snappingBack = false;
                        if (!PuzzleCanvas.replacingBoard) {
                            addScore(PuzzleCanvas.levelEndBonus);
                        }
                        setState(4);
                        PuzzleCanvas.enterState(1);
                    }
                }
            }
            else if (state == 10) {
                // With no lives left, it records the no-move and no-hint achievements and shows
                // any that unlock first, returning to state 10 afterwards. Otherwise, or once
                // nothing is pending, it moves to subState 8 to wait for a key.
                if (subState == 9) {
                    if (PuzzleCanvas.lives == 0) {
                        if (!hasMoved) {
                            lostWithoutMoving = true;
                            PuzzleCanvas.clearSoftKeys();
                        }
                        if (!PuzzleCanvas.hintUsed) {
                            PuzzleCanvas.noHintGame = true;
                            PuzzleCanvas.clearSoftKeys();
                        }
                        checkAchievements();
                        dispatchEvents();
                        if (achievementPending) {
                            nextState = 10;
                            setState(11);
                            PuzzleCanvas.sendSoundCommand(9, 0);
                        }
                    }
                    if (!achievementPending) {                        
                        subState = 8;
                    }
                }
            }
            else if (state == 4) {
                // Replays the match outline trails, each advancing 2 frames per tick until it
                // passes its last frame. For an outline length of 8, the last frame is (8 / 2 - 1)
                // * 3 + 4 = 13, so positions 0 to 12 show and 14 ends the trail.
                for (int i = 0; i < PuzzleCanvas.groupCount; ++i) {
                    if (PuzzleCanvas.trailPositions[i] != -1) {
                        int lastFrame = (PuzzleCanvas.outlineLengths[i] / 2 - 1) * 3 + 5 - 1;
                        PuzzleCanvas.trailPositions[i] += 2;
                        if (PuzzleCanvas.trailPositions[i] > lastFrame) {
                            PuzzleCanvas.trailPositions[i] = -1;
                            PuzzleCanvas.activeTrailMask &= ~(1 << i);
                            lastTrailEndTick = tick;
                        }
                    }
                }
                // When all trails are done and more than 10 ticks have passed, they all restart
                // together.
                if (PuzzleCanvas.groupCount > 0 && PuzzleCanvas.activeTrailMask == 0 && tick - lastTrailEndTick > 10) {
                    lastTrailEndTick = 0;
                    for (int i = 0; i < PuzzleCanvas.groupCount; ++i) {
                        PuzzleCanvas.trailPositions[i] = 0;
                        PuzzleCanvas.activeTrailMask |= 1 << i;
                    }
                }
            }
            else if (state == 12) {
                updateTipScreen();
            }
            // Tips and achievements only interrupt in states 4 and 10, and the state to return to
            // is remembered.
            if (tipPending && (state == 4 || state == 10)) {
                nextState = state;
                currentTip = PuzzleCanvas.lowestSetBitFrom(queuedTips, 0);
                prepareTipText();
                tipPending = false;
                setState(12);
            }
            if (achievementPending && (state == 4 || state == 10)) {
                nextState = state;
                setState(11);
                PuzzleCanvas.sendSoundCommand(9, 0);
                achievementPending = false;
            }
            // Cover rings shrink by 9 per frame to 0. A ring that reaches 0 finishes its cover:
            // the lowest cell (first ring) or the highest cell (second ring) is removed from
            // droppingCoverMask, and the ring is set to -1, meaning inactive.
            if (PuzzleCanvas.droppingCoverMask != 0L) {
                if (PuzzleCanvas.firstCoverRingSize >= 0) {
                    PuzzleCanvas.firstCoverRingSize = Math.max(PuzzleCanvas.firstCoverRingSize - 9, 0);
                }
                if (PuzzleCanvas.secondCoverRingSize >= 0) {
                    PuzzleCanvas.secondCoverRingSize = Math.max(PuzzleCanvas.secondCoverRingSize - 9, 0);
                }
                if (PuzzleCanvas.firstCoverRingSize == 0 || PuzzleCanvas.secondCoverRingSize == 0) {
                    // The first finished cover also queues the cover tip, once.
                    if (coverTipUnseen) {
                        queueTip(2);
                        coverTipUnseen = false;
                    }
                    if (PuzzleCanvas.firstCoverRingSize == 0) {
                        PuzzleCanvas.firstCoverRingSize = -1;
                        PuzzleCanvas.droppingCoverMask &= ~(1L << PuzzleCanvas.lowestSetBitFrom(PuzzleCanvas.droppingCoverMask, 0));
                    }
                    if (PuzzleCanvas.secondCoverRingSize == 0) {
                        PuzzleCanvas.secondCoverRingSize = -1;
                        PuzzleCanvas.droppingCoverMask &= ~(1L << PuzzleCanvas.highestSetBit(PuzzleCanvas.droppingCoverMask));
                    }
                }
            }
            
            // The collect animation runs frames 0 to 14. When it ends, collectedCoverMask is
            // cleared, which also resets the count used by achievement 11.
            if (PuzzleCanvas.collectAnim >= 0) {
                ++PuzzleCanvas.collectAnim;
                if (PuzzleCanvas.collectAnim > 14) {
                    PuzzleCanvas.collectAnim = -1;
                    collectedCoverMask = 0L;
                }
            }
        }
        // Blast-thrown gems follow an arc even on frames where game logic does not act. fallTick
        // starts at -1 from resolveMatches, so the steps are 8, 2, -4, -10 and so on; from an
        // offset of 0 that gives 8, 10, 6, -4.
        if (PuzzleCanvas.bitBoards[PuzzleCanvas.blastFallLayer] != 0L) {
            ++fallTick;
            blastFallOffset += 8 - fallTick * 3 * 2;
        }
        checkAchievements();
    }
    
    /**
     * Lays out the text for currentTip (1 to 5) using shared box arguments. Any other value leaves
     * the previous layout in place.
     */
    public static void prepareTipText() {
        if (currentTip == 1) {
            PuzzleCanvas.measureLabel(127, 104, 100, 6, false);
        } else if (currentTip == 4) {
            PuzzleCanvas.measureLabel(129, 104, 100, 6, false);
        } else if (currentTip == 5) {
            PuzzleCanvas.measureLabel(130, 104, 100, 6, false);
        } else if (currentTip == 2) {
            PuzzleCanvas.measureLabel(128, 104, 100, 6, false);
        } else if (currentTip == 3) {
            PuzzleCanvas.measureLabel(126, 104, 100, 6, false);
        }
    }

    /**
     * Clears all particles, spawns four of them horizontally, particleSpacing apart starting at x,
     * and queues sound event 112. It marks a column slide that a big gem blocks at the top or
     * bottom edge.
     */
    static void spawnParticleRow(int x, int y) {
        for (int i = 0; i < PuzzleCanvas.particles.length; ++i) {
            PuzzleCanvas.particles[i] = -1;
        }
        PuzzleCanvas.spawnParticle(x, y, 8);
        x += PuzzleCanvas.particleSpacing;
        PuzzleCanvas.spawnParticle(x, y, 8);
        x += PuzzleCanvas.particleSpacing;
        PuzzleCanvas.spawnParticle(x, y, 8);
        x += PuzzleCanvas.particleSpacing;
        PuzzleCanvas.spawnParticle(x, y, 8);
        eventQueue[eventCount] = 112;
        ++eventCount;
    }

    /**
     * Vertical counterpart of spawnParticleRow: four particles spaced down from y, for a row slide
     * blocked at the left or right edge.
     */
    static void spawnParticleColumn(int x, int y) {
        for (int i = 0; i < PuzzleCanvas.particles.length; ++i) {
            PuzzleCanvas.particles[i] = -1;
        }
        PuzzleCanvas.spawnParticle(x, y, 8);
        y += PuzzleCanvas.particleSpacing;
        PuzzleCanvas.spawnParticle(x, y, 8);
        y += PuzzleCanvas.particleSpacing;
        PuzzleCanvas.spawnParticle(x, y, 8);
        y += PuzzleCanvas.particleSpacing;
        PuzzleCanvas.spawnParticle(x, y, 8);
        eventQueue[eventCount] = 112;
        ++eventCount;
    }

    /**
     * Undoes one cell of a partly slid line. Steps are first reduced modulo 6; positive steps
     * slide back with an offset of +1, negative ones with -1, or with the last overshoot. State 5
     * calls it again after each committed cell while snappingBack is set, until the steps reach 0;
     * then the line is idle and it returns false. Example: a column moved up twice has columnSteps
     * 2, then snaps back to 1 and to 0.
     */
    static boolean startSnapBack() {
        hasMoved = true;
        PuzzleCanvas.snappingBack = true;
        dismissHint();
        // A zero overshoot means the slide starts fresh at 1 pixel. Otherwise the surplus from the
        // last cell keeps the motion continuous.
        boolean noOvershoot = slideOvershoot == 0;
        if (PuzzleCanvas.cursorCol != -1) {
            // The paired column is the one offset by bigGemColumnSide, the gem's other column, or
            // the same column when no gem is present. Both are marked dirty.
            PuzzleCanvas.pairedSlideColumn = PuzzleCanvas.slideColumn + PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.slideColumn, PuzzleCanvas.bitBoards);
            PuzzleCanvas.columnSteps %= 6;
            if (PuzzleCanvas.columnSteps > 0) {
                --PuzzleCanvas.columnSteps;
                PuzzleCanvas.slideY = noOvershoot ? 1 : slideOvershoot;
                setState(5);
                PuzzleCanvas.dirtyColumns |= 1 << PuzzleCanvas.pairedSlideColumn | 1 << PuzzleCanvas.slideColumn;
            } else if (PuzzleCanvas.columnSteps < 0) {
                ++PuzzleCanvas.columnSteps;
                PuzzleCanvas.slideY = noOvershoot ? -1 : slideOvershoot;
                setState(5);
                PuzzleCanvas.dirtyColumns |= 1 << PuzzleCanvas.pairedSlideColumn | 1 << PuzzleCanvas.slideColumn;
            } else {
                PuzzleCanvas.slideY = 0;
                PuzzleCanvas.slideX = 0;
                PuzzleCanvas.snappingBack = false;
                PuzzleCanvas.enterState(1);
                setState(4);
                return false;
            }
        } else if (PuzzleCanvas.cursorRow != -1) {
            PuzzleCanvas.pairedSlideRow = PuzzleCanvas.slideRow + PuzzleCanvas.bigGemRowSide(PuzzleCanvas.slideRow, PuzzleCanvas.bitBoards);
            PuzzleCanvas.rowSteps %= 6;
            if (PuzzleCanvas.rowSteps > 0) {
                --PuzzleCanvas.rowSteps;
                PuzzleCanvas.slideX = noOvershoot ? 1 : slideOvershoot;
                setState(5);
                PuzzleCanvas.dirtyRows |= 1 << PuzzleCanvas.pairedSlideRow | 1 << PuzzleCanvas.slideRow;
            } else if (PuzzleCanvas.rowSteps < 0) {
                ++PuzzleCanvas.rowSteps;
                PuzzleCanvas.slideX = noOvershoot ? -1 : slideOvershoot;
                setState(5);
                PuzzleCanvas.dirtyRows |= 1 << PuzzleCanvas.pairedSlideRow | 1 << PuzzleCanvas.slideRow;
            } else {
                PuzzleCanvas.slideX = 0;
                PuzzleCanvas.slideY = 0;
                PuzzleCanvas.snappingBack = false;
                PuzzleCanvas.enterState(1);
                setState(4);
                return false;
            }
        }
        return true;
    }

    /**
     * Switches state and restarts tick at -1. Entering 3 or 10 also cancels queued tips, picks the
     * first subState (10 for mode 4 outside the tutorial, 9 otherwise), resets transitionStep and,
     * when entering 10 with no lives left, deletes the mode's save store. States 9 and 10 queue
     * their sound events.
     */
    static void setState(int newState) {
        state = newState;
        tick = -1;
        if (state == 3 || state == 10) {
            if (tipPending) {
                // pending tips are considered seen again
                for (int i = 0; queuedTips != 0 && i < 10; i++) {
                    // Each pass clears the lowest tip bit. Ten passes are more than enough for tip
                    // numbers 1 to 5, and the hint tips 4 and 5 are not re-marked.
                    currentTip = PuzzleCanvas.lowestSetBitFrom(queuedTips, 0);
                    if (currentTip == 1) {
                        bigGemTipUnseen = true;
                    } else if (currentTip == 2) {
                        coverTipUnseen = true;
                    } else if (currentTip == 3) {
                        bombTipUnseen = true;
                    }
                    if (currentTip != -1) {
                        queuedTips = (int) (queuedTips & ~(1L << currentTip));
                    } else {
                        queuedTips = 0;
                    }
                }
                queuedTips = 0;
                tipPending = false;
                cooldown = -1;
                currentTip = -1;
            }
            if (mode == 4 && !inTutorial) {
                subState = 10;
            } else {
                subState = 9;
            }
            PuzzleCanvas.transitionStep = 0;
            // A lost game cannot be resumed: modes 1 and 3 delete their store, while other modes
            // keep theirs.
            if (state == 10 && PuzzleCanvas.lives <= 0) {
                String storeName = null;
                if (mode == 1) {
                    storeName = "";
                } else if (mode == 3) {
                    storeName = "";
                }
                if (storeName != null) {
                    PuzzleCanvas.deleteStore(storeName);
                    slotDeleted = true;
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

    /**
     * Writes two records from saveData. For modes above 0 the game record comes first, with fixed
     * offsets: level 0-1, cover cap 2, max covers 3, gem position 4, gem kind 5, gem allowed 6,
     * lives 7, score 8-11, level bonus 12-15, difficulty 16, energy goal 17-18, energy 19-20, gems
     * cleared 21-28, counters 29-38, and layers from 39. The settings record then overwrites the
     * same buffer from offset 0, so the game record must be stored first.
     */
    static void saveGame() {
        int idx = 0;
        int offset;
        int i;
        if (skipMenuOnSave) {
            skipMenuOnSave = false;
        } else {
            PuzzleCanvas.enterScreen(0);
        }
        
        // The buffer is allocated once and reused by every later save.
        if (saveData == null) {
            saveData = new byte[saveSize];
        }
        
        if (mode > 0) {
            PuzzleCanvas.writeBigInt(saveData, currentLevel, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigInt(saveData, savedCoverChanceCap, idx, 1);
            ++idx;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.maxCovers, idx, 1);
            ++idx;
            PuzzleCanvas.writeBigInt(saveData, savedBigGemPos, idx, 1);
            ++idx;
            PuzzleCanvas.writeBigInt(saveData, savedBigGemKind, idx, 1);
            ++idx;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.bigGemAllowed ? 1 : 0, idx, 1);
            ++idx;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.lives, idx, 1);
            ++idx;
            // Score, energy, cover cap and gem position come from the last snapshot, not the live
            // values.
            PuzzleCanvas.writeBigInt(saveData, savedScore, idx, 4);
            idx += 4;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.levelEndBonus, idx, 4);
            idx += 4;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.gameDifficulty, idx, 1);
            ++idx;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.energyGoal, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigInt(saveData, savedEnergy, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigLong(saveData, PuzzleCanvas.totalGemsCleared, idx, 8);
            idx += 8;
            PuzzleCanvas.writeBigInt(saveData, bigGemMatchTotal, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigInt(saveData, bombsMatched, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigInt(saveData, bigGemMatchesThisGame, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.gamesPlayed, idx, 2);
            idx += 2;
            PuzzleCanvas.writeBigInt(saveData, extraLivesAwarded, idx, 2);
            idx += 2;
            for (i = 0; i < PuzzleCanvas.bitBoards.length; ++i) {
                PuzzleCanvas.writeBigLong(saveData, savedBoard[i], idx, 8);
                idx += 8;
            }
            // The store name is chosen by mode.
            String storeName = "";
            if (mode == 1) {
                storeName = "";
            } else if (mode == 3) {
                storeName = "";
            }
            
            PuzzleCanvas.saveRecord(storeName, saveData, 0, idx);
        }
        
        // Settings layout: sound at 0, language 1, input mode 2, auto-repeat 3, tutorial seen 4.
        // Then come ten entries of three 2-byte chars and a 4-byte score, one byte per achievement
        // flag, and four tip flags. loadSettings reads them in the same order.
        offset = 0;
        PuzzleCanvas.writeBigInt(saveData, PuzzleCanvas.isSoundEnabled() ? 1 : 0, offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, language, offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, inputMode, offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, (autoRepeat ? 1 : 0), offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, (tutorialSeen ? 1 : 0), offset, 1);
        ++offset;
        for (i = 0; i < highScores.length; ++i) {
            idx = i * 3;
            for (int j = 0; j < 3; ++j) {
                PuzzleCanvas.writeChar(saveData, highNames[idx + j], offset);
                offset += 2;
            }
            PuzzleCanvas.writeBigInt(saveData, highScores[i], offset, 4);
            offset += 4;
        }
        // The string's length is the number of achievement flags.
        for (i = 0; i < "TUVWXYZ[\\]^_`abcde".length(); ++i) {
            if (PuzzleCanvas.achievementUnlocked[i]) {
                PuzzleCanvas.writeBigInt(saveData, 1, offset, 1);
            } else {
                PuzzleCanvas.writeBigInt(saveData, 0, offset, 1);
            }
            ++offset;
        }
        
        PuzzleCanvas.writeBigInt(saveData, (bigGemTipUnseen ? 1 : 0), offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, (hintTipUnseen ? 1 : 0), offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, (coverTipUnseen ? 1 : 0), offset, 1);
        ++offset;
        PuzzleCanvas.writeBigInt(saveData, (bombTipUnseen ? 1 : 0), offset, 1);
        ++offset;

        PuzzleCanvas.saveRecord("", saveData, 0, offset);
    }

    /**
     * Clears slide, match and cursor state and puts the cursor on column 3 with no row selected.
     * It marks all columns dirty and returns to idle state 4.
     */
    static void resetRound() {
        PuzzleCanvas.activeTrailMask = 0;
        PuzzleCanvas.slideX = 0;
        PuzzleCanvas.slideY = 0;
        autoClearDelay = -1;
        PuzzleCanvas.groupCount = 0;
        PuzzleCanvas.cursorRow = -1;
        PuzzleCanvas.cursorCol = 3;
        PuzzleCanvas.dirtyColumns = -1;
        PuzzleCanvas.slideColumn = -1;
        PuzzleCanvas.lastCursorRow = -1;
        PuzzleCanvas.lastCursorColumn = -1;
        PuzzleCanvas.slideRow = -1;
        PuzzleCanvas.snappingBack = false;
        PuzzleCanvas.columnSteps = 0;
        PuzzleCanvas.rowSteps = 0;
        PuzzleCanvas.comboLevel = 1;
        setState(4);
    }

    /**
     * Resets the round, then reads the mode's store at the offsets saveGame writes. On success the
     * board is snapshotted, groups are cleared and it returns true. A read error falls back to
     * level -1, 2 lives and zeroed progress, and returns false. With no record it returns false
     * and the game fields are left as they were.
     */
    static boolean loadGame() {
        slotDeleted = false;
        // resetRound runs before reading, so even a failed load leaves a fresh round in state 4.
        resetRound();
        String storeName = "";
        if (mode == 3) {
            storeName = "";
        }
        else if (mode == 4) {
            storeName = "";
        }
        
        int i = 0;
        byte[] data = PuzzleCanvas.loadRecord(storeName);
        if (data != null) {
            
            int offset = 0;
            try {
                saveData = data;
                currentLevel = PuzzleCanvas.readBigInt(saveData, 0, 2);
                // A stored 255 is read back as -1, the value used for no level or no big gem.
                if (currentLevel == 255) {
                    currentLevel = -1;
                }
                offset += 2;
                PuzzleCanvas.coverChanceCap = PuzzleCanvas.readBigInt(saveData, 2, 1);
                ++offset;
                PuzzleCanvas.maxCovers = PuzzleCanvas.readBigInt(saveData, 3, 1);
                ++offset;
                PuzzleCanvas.bigGemPos = PuzzleCanvas.readBigInt(saveData, 4, 1);
                if (PuzzleCanvas.bigGemPos == 255) {
                    PuzzleCanvas.bigGemPos = -1;
                }
                ++offset;
                PuzzleCanvas.bigGemKind = PuzzleCanvas.readBigInt(saveData, 5, 1);
                if (PuzzleCanvas.bigGemKind == 255) {
                    PuzzleCanvas.bigGemKind = -1;
                }
                ++offset;
                PuzzleCanvas.bigGemAllowed = PuzzleCanvas.readBigInt(saveData, 6, 1) != 0;
                ++offset;
                PuzzleCanvas.lives = PuzzleCanvas.readBigInt(saveData, 7, 1);
                ++offset;
                PuzzleCanvas.score = PuzzleCanvas.readBigInt(saveData, 8, 4);
                offset += 4;
                PuzzleCanvas.levelEndBonus = PuzzleCanvas.readBigInt(saveData, 12, 4);
                offset += 4;
                PuzzleCanvas.gameDifficulty = PuzzleCanvas.readBigInt(saveData, 16, 1);
                ++offset;
                PuzzleCanvas.energyGoal = PuzzleCanvas.readBigInt(saveData, 17, 2);
                offset += 2;
                PuzzleCanvas.energy = PuzzleCanvas.readBigInt(saveData, 19, 2);
                offset += 2;
                PuzzleCanvas.totalGemsCleared = PuzzleCanvas.readBigLong(saveData, 21, 8);
                offset += 8;
                bigGemMatchTotal = PuzzleCanvas.readBigInt(saveData, 29, 2);
                offset += 2;
                bombsMatched = PuzzleCanvas.readBigInt(saveData, 31, 2);
                offset += 2;
                bigGemMatchesThisGame = PuzzleCanvas.readBigInt(saveData, 33, 2);
                offset += 2;
                PuzzleCanvas.gamesPlayed = PuzzleCanvas.readBigInt(saveData, 35, 2);
                offset += 2;
                // A random message index is picked on each load.
                PuzzleCanvas.messageIndex = PuzzleCanvas.nextRandom(10);
                extraLivesAwarded = PuzzleCanvas.readBigInt(saveData, 37, 2);
                offset += 2;
                // Layers are read starting at offset 39, after the last fixed field.
                PuzzleCanvas.resumeCanvasState = 1;
                for (i = 0; i < PuzzleCanvas.bitBoards.length; ++i) {
                    PuzzleCanvas.bitBoards[i] = PuzzleCanvas.readBigLong(saveData, offset, 8);
                    offset += 8;
                }
                snapshotBoard();
                PuzzleCanvas.groupCount = 0;
                return true;
            } catch (Exception err) {

                currentLevel = -1;
                PuzzleCanvas.coverChanceCap = 0;
                PuzzleCanvas.maxCovers = 0;
                PuzzleCanvas.bigGemPos = -1;
                PuzzleCanvas.bigGemKind = -1;
                PuzzleCanvas.bigGemAllowed = false;
                PuzzleCanvas.lives = 2;
                PuzzleCanvas.score = 0;
                PuzzleCanvas.levelEndBonus = 0;
                PuzzleCanvas.gameDifficulty = 0;
                PuzzleCanvas.energyGoal = 0;
                PuzzleCanvas.energy = 0;
                PuzzleCanvas.resumeCanvasState = -1;
                
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the settings record in the order saveGame writes it. An exception stops reading:
     * values already read are kept, and the remaining fields keep their current values.
     */
    static void loadSettings() {
        int offset;
        offset = 0;
        try {
            byte[] data;
            if ((data = PuzzleCanvas.loadRecord("")) != null) {
                PuzzleCanvas.setSoundEnabled(PuzzleCanvas.readBigInt(data, 0, 1) != 0);
                ++offset;
                language = PuzzleCanvas.readBigInt(data, 1, 1);
                ++offset;
                inputMode = PuzzleCanvas.readBigInt(data, 2, 1);
                ++offset;
                autoRepeat = PuzzleCanvas.readBigInt(data, 3, 1) == 1;
                ++offset;
                tutorialSeen = PuzzleCanvas.readBigInt(data, 4, 1) != 0;
                ++offset;
                for (int j = 0; j < 10; ++j) {
                    int idx = j * 3;
                    for (int k = 0; k < 3; ++k) {
                        highNames[idx + k] = PuzzleCanvas.readChar(data, offset);
                        offset += 2;
                    }
                    highScores[j] = PuzzleCanvas.readBigInt(data, offset, 4);
                    offset += 4;
                }
                for (int j = 0; j < "TUVWXYZ[\\]^_`abcde".length(); ++j) {
                    // Each flag is one byte, and only the value 1 counts as unlocked.
                    if (PuzzleCanvas.readBigLong(data, offset, 1) == 1L) {
                        PuzzleCanvas.achievementUnlocked[j] = true;
                    } else {
                        PuzzleCanvas.achievementUnlocked[j] = false;
                    }
                    ++offset;
                }
                bigGemTipUnseen = PuzzleCanvas.readBigInt(data, offset, 1) == 1;
                // Pre-increment moves offset to the next byte before each read.
                hintTipUnseen = PuzzleCanvas.readBigInt(data, ++offset, 1) == 1;
                coverTipUnseen = PuzzleCanvas.readBigInt(data, ++offset, 1) == 1;
                bombTipUnseen = PuzzleCanvas.readBigInt(data, ++offset, 1) == 1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the board and the values that belong with it into the saved fields. It is skipped in
     * the tutorial, so the tutorial board never replaces the player's saved position.
     */
    static void snapshotBoard() {
        if (!inTutorial) {
            System.arraycopy(PuzzleCanvas.bitBoards, 0, savedBoard, 0, PuzzleCanvas.bitBoards.length);
            savedScore = PuzzleCanvas.score;
            savedBigGemPos = PuzzleCanvas.bigGemPos;
            savedBigGemKind = PuzzleCanvas.bigGemKind;
            savedCoverChanceCap = PuzzleCanvas.coverChanceCap;
            savedEnergy = PuzzleCanvas.energy;
            savedEnergyGoal = PuzzleCanvas.energyGoal;
        }
    }

    /**
     * Resets the round and copies the snapshot back. It is used when a tutorial opened from help
     * returns to the game.
     */
    static void restoreBoard() {
        resetRound();
        System.arraycopy(savedBoard, 0, PuzzleCanvas.bitBoards, 0, PuzzleCanvas.bitBoards.length);
        PuzzleCanvas.score = savedScore;
        PuzzleCanvas.bigGemPos = savedBigGemPos;
        PuzzleCanvas.bigGemKind = savedBigGemKind;
        PuzzleCanvas.coverChanceCap = savedCoverChanceCap;
        PuzzleCanvas.energy = savedEnergy;
        PuzzleCanvas.resumeCanvasState = 1;
        PuzzleCanvas.energyGoal = savedEnergyGoal;
    }

    /**
     * Handles one frame's keys in this order: tutorial exit and advance, hint dismissal, tip and
     * achievement screens, cursor flip, cursor moves and slides, acting on a match or undoing an
     * offset, game-over sub-steps, the hint request and finally the menu key. Early returns keep
     * later handlers from seeing the same press.
     */
    static void handleInput() {
        if (suspended) {
            return;
        }
        if (inTutorial) {
            // The exit key in the tutorial restores the settings and slide state saved by
            // startTutorial. A tutorial started from play goes to stage transition 3. One started
            // from help reloads images, reopens screen 4 and restores the snapshot.
            if ((keyState & (1 << 22)) != 0) {
                tutorialLabel = -1;
                PuzzleCanvas.clearSoftKeys();
                mode = chosenMode;
                inputMode = savedInputMode;
                autoRepeat = savedAutoRepeat;
                PuzzleCanvas.rowSteps = PuzzleCanvas.savedRowSteps;
                PuzzleCanvas.columnSteps = PuzzleCanvas.savedColumnSteps;
                PuzzleCanvas.snappingBack = PuzzleCanvas.savedSnappingBack;
                PuzzleCanvas.slideX = PuzzleCanvas.savedSlideX;
                PuzzleCanvas.slideY = PuzzleCanvas.savedSlideY;
                if (!tutorialFromHelp) {
                    setState(3);
                    return;
                }
                tutorialFromHelp = false;
                if (noGameBeforeTutorial) {
                    mode = 0;
                    noGameBeforeTutorial = false;
                }
                inTutorial = false;
                PuzzleCanvas.loadImageGroups(67);
                PuzzleCanvas.enterScreen(4);
                restoreBoard();
                PuzzleCanvas.settingsChanged = false;
                PuzzleCanvas.enterState(0);
                requestedMode = 0;
                return;
            }
            // The advance key hides the text and moves to the next step before step 40. At step 40
            // it restarts the tutorial, keeping the saved settings.
            if ((keyState & (1 << 23)) != 0) {
                if (tutorialStep < 8 * 5) {
                    tutorialLabel = -1;
                    ++tutorialStep;
                    PuzzleCanvas.clearSoftKeys();
                    PuzzleCanvas.assignSoftKey(5);
                } else {
                    startTutorial(true);
                }
            }
        }
        dismissHint();
        
        // Once cooldown has run out, a direction or act key closes the current achievement or
        // flags the tip for dismissal. A closed achievement shows the next unlocked one after a
        // 6-frame cooldown, or returns to nextState.
        if (cooldown < 0 && (state == 11 || state == 12) && (keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
            if (state == 11) {
                newAchievementMask &= ~(1 << lastAchievement);
                lastAchievement = PuzzleCanvas.lowestSetBitFrom(newAchievementMask, 0);
                cooldown = 6;
                if (lastAchievement == -1) {
                    cooldown = -1;
                    newAchievementMask = 0;
                    state = nextState;
                    achievementPending = false;
                    if (mode == 2) {
                        PuzzleCanvas.musicRequested = true;
                        PuzzleCanvas.soundAction(7, 0, 1);
                    }
                }
                return;
            }
            if (state == 12) {
                tipDismissed = true;
                return;
            }
        }
        // While a line slides, matches resolve or gems fall, any key other than bit 23 alone is
        // ignored.
        if ((state == 5 || state == 6 || state == 8 || state == 7 || state == 5) && (keyState != 0 && keyState != (8 << 20))) {
            return;
        }
        if (PuzzleCanvas.currentState == 1 && cursorFlipPending && !PuzzleCanvas.snappingBack) {
            if (PuzzleCanvas.cursorCol == -1) {
                PuzzleCanvas.lastCursorRow = PuzzleCanvas.cursorRow;
                if (PuzzleCanvas.lastCursorColumn != -1) {
                    PuzzleCanvas.setCursor(-1, PuzzleCanvas.lastCursorColumn);
                } else {
                    PuzzleCanvas.setCursor(-1, 2);
                }
            } else if (PuzzleCanvas.cursorRow == -1) {
                PuzzleCanvas.lastCursorColumn = PuzzleCanvas.cursorCol;
                if (PuzzleCanvas.lastCursorRow != -1) {
                    PuzzleCanvas.setCursor(PuzzleCanvas.lastCursorRow, -1);
                } else {
                    PuzzleCanvas.setCursor(2, -1);
                }
            }
            if (PuzzleCanvas.cursorCol == -1) {
                if (PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) != 0) {
                    PuzzleCanvas.setCursor(PuzzleCanvas.bigGemPos / 6, -1);
                }
            } else if (PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) != 0) {
                PuzzleCanvas.setCursor(-1, PuzzleCanvas.bigGemPos % 6);
            }
            cursorFlipPending = false;
        }
        // Only idle state 4 accepts moves and acts.
        boolean move = (state == 4);
        boolean act = false;
        int bigGemRow = PuzzleCanvas.bigGemPos / 6;
        int bigGemColumn = PuzzleCanvas.bigGemPos % 6;
        if ((keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15)) != 0 && move) {
            PuzzleCanvas.lastCursorRow = -1;
            PuzzleCanvas.lastCursorColumn = -1;
            PuzzleCanvas.matchSoundPlayed = false;
            // With a column selected, left and right move the cursor, and up and down slide the
            // column.
            if (PuzzleCanvas.cursorCol != -1) {
                if ((keyState & (1 << 12 | 1 << 13)) != 0) {
                    moveSpeed = 2;
                    // A partly moved column is snapped back first, so the cursor never leaves an
                    // offset line.
                    startSnapBack();
                    PuzzleCanvas.lastCursorColumn = PuzzleCanvas.cursorCol;
                    // Moving left onto a column whose side is -1 steps once more, so the cursor
                    // lands on the gem's first column. Moving right from a gem column skips two,
                    // past both gem columns.
                    if ((keyState & (1 << 12)) != 0) {
                        PuzzleCanvas.setCursor(-1, (6 + PuzzleCanvas.cursorCol - 1) % 6);
                        if (PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) == -1) {
                            PuzzleCanvas.lastCursorColumn = PuzzleCanvas.cursorCol;
                            PuzzleCanvas.cursorCol = (6 + PuzzleCanvas.cursorCol - 1) % 6;
                        }
                    } else if ((keyState & (1 << 13)) != 0) {
                        if (PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) == 0) {
                            PuzzleCanvas.setCursor(-1, (PuzzleCanvas.cursorCol + 1) % 6);
                        } else {
                            PuzzleCanvas.setCursor(-1, (PuzzleCanvas.cursorCol + 2) % 6);
                        }
                    }
                } else if (inputMode == 0 && PuzzleCanvas.currentState == 1) {
                    moveSpeed = 2;
                    boolean locked = PuzzleCanvas.isColumnBlocked(PuzzleCanvas.bitBoards, PuzzleCanvas.cursorCol);
                    boolean hasBigGem = PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) != 0;
                    int x = PuzzleCanvas.boardX + bigGemColumn * 19;
                    if ((keyState & (1 << 14)) != 0) {
                        if (locked) {
                            PuzzleCanvas.shakeLine(false);
                        } else if (hasBigGem && bigGemRow == 0) {
                            spawnParticleRow(x, PuzzleCanvas.boardY);
                        } else {
                            startMove(-1, true);
                        }
                    } else if ((keyState & (1 << 15)) != 0) {
                        if (locked) {
                            PuzzleCanvas.shakeLine(false);
                        } else if (hasBigGem && bigGemRow == 4) {
                            spawnParticleRow(x, PuzzleCanvas.boardY + PuzzleCanvas.boardSize - PuzzleCanvas.particleSpacing);
                        } else {
                            startMove(1, true);
                        }
                    }
                } else if (inputMode == 1 && PuzzleCanvas.currentState == 1) {
                    moveSpeed = 2;
                    boolean withoutBigGem = PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.cursorCol, PuzzleCanvas.bitBoards) == 0;
                    int matchDepth = -1;
                    if (withoutBigGem) {
                        System.arraycopy(PuzzleCanvas.bitBoards, 0, PuzzleCanvas.scratchBoard, 0, PuzzleCanvas.scratchBoard.length);
                        matchDepth = PuzzleCanvas.findColumnShift(PuzzleCanvas.cursorCol, PuzzleCanvas.scratchBoard, PuzzleCanvas.bitBoards);
                    } else {
                        int up = bigGemRow;
                        int down = 4 - bigGemRow;
                        System.arraycopy(PuzzleCanvas.bitBoards, 0, PuzzleCanvas.scratchBoard, 0, PuzzleCanvas.scratchBoard.length);
                        if ((keyState & (1 << 14)) != 0) {
                            int pos = PuzzleCanvas.bigGemPos;
                            matchDepth = PuzzleCanvas.scanColumnShift(PuzzleCanvas.cursorCol, PuzzleCanvas.scratchBoard, pos, up, false);
                            PuzzleCanvas.bigGemPos = pos;
                        } else if ((keyState & (1 << 15)) != 0) {
                            int pos = PuzzleCanvas.bigGemPos;
                            matchDepth = PuzzleCanvas.scanColumnShift(PuzzleCanvas.cursorCol, PuzzleCanvas.scratchBoard, pos, down, true);
                            PuzzleCanvas.bigGemPos = pos;
                        }
                    }
                    if (matchDepth == -1 && PuzzleCanvas.isColumnBlocked(PuzzleCanvas.bitBoards, PuzzleCanvas.cursorCol)) {
                        if ((keyState & (1 << 14)) != 0 || (keyState & (1 << 15)) != 0) {
                            PuzzleCanvas.shakeLine(false);
                        }
                    } else if ((keyState & (1 << 14)) != 0) {
                        if (!withoutBigGem && PuzzleCanvas.bigGemPos != -1 && bigGemRow == 0) {
                            spawnParticleRow(PuzzleCanvas.boardX + bigGemColumn * 19, PuzzleCanvas.boardY);
                        } else {
                            startMove(-1, true);
                        }
                    } else if ((keyState & (1 << 15)) != 0) {
                        if (!withoutBigGem && bigGemRow == 4) {
                            spawnParticleRow(PuzzleCanvas.boardX + bigGemColumn * 19, PuzzleCanvas.boardY + PuzzleCanvas.boardSize - PuzzleCanvas.particleSpacing + 10);
                        } else {
                            startMove(1, true);
                        }
                    }
                }
            } else if (PuzzleCanvas.cursorRow != -1) {
                if ((keyState & (1 << 14 | 1 << 15)) != 0) {
                    moveSpeed = 2;
                    startSnapBack();
                    PuzzleCanvas.lastCursorRow = PuzzleCanvas.cursorRow;
                    if ((keyState & (1 << 14)) != 0) {
                        PuzzleCanvas.setCursor((6 + PuzzleCanvas.cursorRow - 1) % 6, -1);
                        if (PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) == -1) {
                            PuzzleCanvas.lastCursorRow = PuzzleCanvas.cursorRow;
                            PuzzleCanvas.cursorRow = (6 + PuzzleCanvas.cursorRow - 1) % 6;
                        }
                    } else if ((keyState & (1 << 15)) != 0) {
                        if (PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) == 0) {
                            PuzzleCanvas.setCursor((PuzzleCanvas.cursorRow + 1) % 6, -1);
                        } else {
                            PuzzleCanvas.setCursor((PuzzleCanvas.cursorRow + 2) % 6, -1);
                        }
                    }
                } else if (inputMode == 0 && PuzzleCanvas.currentState == 1) {
                    moveSpeed = 2;
                    boolean locked = PuzzleCanvas.isRowBlocked(PuzzleCanvas.bitBoards, PuzzleCanvas.cursorRow);
                    boolean hasBigGem = PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) != 0;
                    int y = PuzzleCanvas.boardY + bigGemRow * 19;
                    int x = PuzzleCanvas.boardX + PuzzleCanvas.boardSize;
                    if ((keyState & (1 << 12)) != 0) {
                        if (locked) {
                            PuzzleCanvas.shakeLine(true);
                        } else if (hasBigGem && bigGemColumn == 0) {
                            spawnParticleColumn(PuzzleCanvas.boardX, y);
                        } else {
                            startMove(-1, false);
                        }
                    } else if ((keyState & (1 << 13)) != 0) {
                        if (locked) {
                            PuzzleCanvas.shakeLine(true);
                        } else if (hasBigGem && bigGemColumn == 4) {
                            spawnParticleColumn(x, y);
                        } else {
                            startMove(1, false);
                        }
                    }
                } else if (inputMode == 1 && PuzzleCanvas.currentState == 1) {
                    moveSpeed = 2;
                    boolean withoutBigGem = PuzzleCanvas.bigGemRowSide(PuzzleCanvas.cursorRow, PuzzleCanvas.bitBoards) == 0;
                    int matchDepth = -1;
                    if (withoutBigGem) {
                        System.arraycopy(PuzzleCanvas.bitBoards, 0, PuzzleCanvas.scratchBoard, 0, PuzzleCanvas.scratchBoard.length);
                        matchDepth = PuzzleCanvas.findRowShift(PuzzleCanvas.cursorRow, PuzzleCanvas.scratchBoard, PuzzleCanvas.bitBoards);
                    } else {
                        int left = bigGemColumn;
                        int right = 4 - bigGemColumn;
                        System.arraycopy(PuzzleCanvas.bitBoards, 0, PuzzleCanvas.scratchBoard, 0, PuzzleCanvas.scratchBoard.length);
                        if ((keyState & (1 << 12)) != 0) {
                            int pos = PuzzleCanvas.bigGemPos;
                            matchDepth = PuzzleCanvas.scanRowShift(PuzzleCanvas.cursorRow, PuzzleCanvas.scratchBoard, pos, left, false);
                            PuzzleCanvas.bigGemPos = pos;
                        } else if ((keyState & (1 << 13)) != 0) {
                            int pos = PuzzleCanvas.bigGemPos;
                            matchDepth = PuzzleCanvas.scanRowShift(PuzzleCanvas.cursorRow, PuzzleCanvas.scratchBoard, pos, right, true);
                            PuzzleCanvas.bigGemPos = pos;
                        }
                    }
                    if (matchDepth == -1 && PuzzleCanvas.isRowBlocked(PuzzleCanvas.bitBoards, PuzzleCanvas.cursorRow)) {
                        if ((keyState & (1 << 12)) != 0 || (keyState & (1 << 13)) != 0) {
                            PuzzleCanvas.shakeLine(true);
                        }
                    } else if ((keyState & (1 << 12)) != 0) {
                        if (!withoutBigGem && bigGemColumn == 0) {
                            spawnParticleColumn(PuzzleCanvas.boardX, PuzzleCanvas.boardY + bigGemRow * 19);
                        } else {
                            startMove(-1, false);
                        }
                    } else if ((keyState & (1 << 13)) != 0) {
                        if (!withoutBigGem && bigGemColumn == 4) {
                            spawnParticleColumn(PuzzleCanvas.boardX + PuzzleCanvas.boardSize, PuzzleCanvas.boardY + bigGemRow * 19);
                        } else {
                            startMove(1, false);
                        }
                    }
                }
            }
        } else if ((keyState & (1 << 16)) != 0 && move && (cooldown <= 0 || cooldown >= 6)) {
            boolean rowMoved = PuzzleCanvas.rowSteps % 6 != 0 && PuzzleCanvas.columnSteps == 0;
            boolean columnMoved = PuzzleCanvas.columnSteps % 6 != 0 && PuzzleCanvas.rowSteps == 0;
            act = true;
            cursorFlipPending = !rowMoved && !columnMoved && PuzzleCanvas.groupCount <= 0;
            if (cursorFlipPending) {
                autoClearDelay = -1;
            }
        }
        // Any active slide cancels both the act and any pending auto-act.
        if (PuzzleCanvas.slideX != 0 || PuzzleCanvas.slideY != 0) {
            autoClearDelay = -1;
            act = false;
        }
        // With auto-repeat on, autoClearDelay counts down once per frame and triggers an act when
        // it reaches 0. Starting from 10, that happens on the 11th frame.
        if (autoRepeat && autoClearDelay != -1) {
            if (autoClearDelay == 0) {
                autoClearDelay = -1;
                act = true;
            } else if (autoClearDelay > 0) {
                --autoClearDelay;
            }
        }
        // Acting either clears matches (state 6) or, outside the tutorial, snaps an offset line
        // back to its original position.
        if (act && move) {
            boolean rowMoved = PuzzleCanvas.rowSteps % 6 != 0 && PuzzleCanvas.columnSteps == 0;
            boolean columnMoved = PuzzleCanvas.columnSteps % 6 != 0 && PuzzleCanvas.rowSteps == 0;
            if (PuzzleCanvas.groupCount > 0) {
                idleFrames = 0;
                autoClearDelay = -1;
                setState(6);
            } else if ((rowMoved || columnMoved) && !inTutorial) {
                autoClearDelay = -1;
                moveSpeed = 2;
                // Both offsets are primed to 1 or -1 before startSnapBack picks the one for the
                // selected line.
                PuzzleCanvas.slideY = (PuzzleCanvas.columnSteps > 0 ? 1 : -1);
                PuzzleCanvas.slideX = (PuzzleCanvas.rowSteps > 0 ? 1 : -1);
                PuzzleCanvas.enterState(0);
                moveSpeed = 2;
                startSnapBack();
            }
        }
        
        // Game-over screens: subState 8 waits for a key and moves to 7, showing soft key 1 if a
        // special loss condition applies. subState 7 then starts a new board while lives remain,
        // or goes to the high-score check.
        if (subState == 7) {
            if ((keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
                subState = 0;
                if (PuzzleCanvas.lives > 0) {
                    PuzzleCanvas.resetBoard();
                } else {
                    checkHighScore();
                }
            }
        } else if (subState == 8 && (keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
            subState = 7;
            if (lostWithoutMoving || PuzzleCanvas.noHintGame) {
                PuzzleCanvas.assignSoftKey(1);
            }
        }
        // The hint key works only in state 4 with no offset line. The first time, it shows the
        // hint tip, which calls showHint when dismissed.
        if ((keyState & (1 << 22)) != 0) {
            boolean rowMoved = PuzzleCanvas.rowSteps % 6 != 0 && PuzzleCanvas.columnSteps == 0;
            boolean columnMoved = PuzzleCanvas.columnSteps % 6 != 0 && PuzzleCanvas.rowSteps == 0;
            if (!rowMoved && !columnMoved && (state != 3 || state != 5 || state != 8) && move) {
                if (hintTipUnseen) {
                    queueTip(5);
                } else {
                    showHint();
                }
            }
        }
        // The menu key drops tips, achievements and particles, records the state to resume, enters
        // state 0 and saves if settings changed.
        if ((keyState & (1 << 23)) != 0 && PuzzleCanvas.isSoftKey(1, 0)) {
            cooldown = -1;
            newAchievementMask = 0;
            achievementPending = false;
            PuzzleCanvas.stageEnding = false;
            PuzzleCanvas.stageEndShown = false;
            for (int i = 0; i < PuzzleCanvas.particles.length; ++i) {
                PuzzleCanvas.particles[i] = -1;
            }
            if (state == 12) {
                cooldown = -1;
                tipDismissed = true;
                state = nextState;
                updateTipScreen();
            }

            if (subState == 8 || subState == 7) {
                PuzzleCanvas.resetBoard();
            }
            // A pending board replacement is finished at once from newBoard, costing a life, and
            // the game waits in subState 7.
            if (PuzzleCanvas.replacingBoard) {
                System.arraycopy(PuzzleCanvas.newBoard, 0, PuzzleCanvas.bitBoards, 0, PuzzleCanvas.bitBoards.length);
                PuzzleCanvas.columnSteps = 0;
                PuzzleCanvas.rowSteps = 0;
                PuzzleCanvas.slideX = 0;
                PuzzleCanvas.slideY = 0;
                state = 0;
                PuzzleCanvas.currentState = 1;
                PuzzleCanvas.replacingBoard = false;
                subState = 7;
                --PuzzleCanvas.lives;
                snapshotBoard();
            }
            eventCount = 0;
            PuzzleCanvas.musicRequested = true;
            PuzzleCanvas.soundAction(7, 0, 1);
            // Lives below 0 end the game here instead of opening the menu.
            if (subState == 7 && PuzzleCanvas.lives < 0) {
                checkHighScore();
                return;
            }
            if (subState == 7) {
                subState = 0;
            }
            PuzzleCanvas.resumeCanvasState = PuzzleCanvas.currentState;
            resumeState = state;
            resumeSubState = subState;
            PuzzleCanvas.savedTransitionStep = PuzzleCanvas.transitionStep;
            PuzzleCanvas.loadImageGroups(67);
            setState(0);
            PuzzleCanvas.enterScreen(0);
            if (PuzzleCanvas.settingsChanged) {
                skipMenuOnSave = true;
                saveGame();
                PuzzleCanvas.settingsChanged = false;
            }
            PuzzleCanvas.enterState(0);
            achievementPending = false;
        }
    }

    /**
     * Ends the game. highScores is ascending, so index 0 is the lowest entry: a score at least
     * that large replaces it and enters canvas state 13; otherwise the menu screen is restored.
     * With the defaults of 1000 to 10000, a score of 1000 qualifies.
     */
    static void checkHighScore() {
        mode = 0;
        if (PuzzleCanvas.score >= highScores[0]) {
            highScores[0] = PuzzleCanvas.score;
            PuzzleCanvas.enterState(13);
        } else {
            PuzzleCanvas.loadImageGroups(67);
            PuzzleCanvas.clearSoftKeys();
            PuzzleCanvas.enterState(0);
            PuzzleCanvas.enterScreen(0);
        }
        setState(0);
    }

    /**
     * Marks the tip type as queued so it is queued at most once, adds its bit to queuedTips and
     * sets a 6-frame cooldown. The frame loop shows it once play is in state 4 or 10. Types 4 and
     * 5 both clear the hint flag.
     */
    public static void queueTip(int type) {
        if (type == 1) {
            bigGemTipUnseen = false;
        } else if (type == 4) {
            hintTipUnseen = false;
        } else if (type == 5) {
            hintTipUnseen = false;
        } else if (type == 2) {
            coverTipUnseen = false;
        } else if (type == 3) {
            bombTipUnseen = false;
        }
        cooldown = 6;
        tipPending = true;
        queuedTips |= (1 << type);
    }

    /**
     * Runs each frame in state 12. A tip about a big gem, cover or bomb no longer on the board is
     * closed at once and marked unseen so it can show later. Once dismissed and cooled down, tip 5
     * shows the hint, the tip's bit is cleared, and the next lowest tip shows with a new cooldown,
     * or play returns to nextState.
     */
    public static void updateTipScreen() {
        if (currentTip == 1 && PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] == 0L) {
            bigGemTipUnseen = true;
            tipDismissed = true;
            cooldown = -1;
        } else if (currentTip == 2 && PuzzleCanvas.bitBoards[PuzzleCanvas.coverLayer] == 0L) {
            coverTipUnseen = true;
            tipDismissed = true;
            cooldown = -1;
        } else if (currentTip == 3 && PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] == 0L) {
            bombTipUnseen = true;
            tipDismissed = true;
            cooldown = -1;
        }
        if (cooldown < 0 && tipDismissed) {
            if (currentTip == 5) {
                showHint();
            }
            if (currentTip != -1) {
                queuedTips &= ~(1 << currentTip);
            } else {
                queuedTips = 0;
            }
            currentTip = PuzzleCanvas.lowestSetBitFrom(queuedTips, 0);
            if (currentTip < 0) {
                setState(nextState);
            } else {
                cooldown = 6;
                prepareTipText();
            }
        }
        // Cleared every frame, so a dismissal only counts in the frame in which it arrives.
        tipDismissed = false;
    }

    /**
     * Closes a hint display (canvas state 3) outside state 3 when a direction or act key arrives,
     * either after the cooldown or during a snap-back, and marks the whole board dirty.
     */
    public static void dismissHint() {
        if (PuzzleCanvas.currentState == 3 && state != 3 && (cooldown < 0 || PuzzleCanvas.snappingBack) && (keyState & (1 << 12 | 1 << 13 | 1 << 14 | 1 << 15 | 1 << 16)) != 0) {
            PuzzleCanvas.dirtyColumns = -1;
            PuzzleCanvas.dirtyRows = -1;
            cooldown = -1;
            PuzzleCanvas.enterState(1);
        }
    }

    /**
     * Shows a move hint. The first hint per settled board costs min(score, 250 * level) points and
     * level energy: at level 2 with score 3000 that is 500 points and 2 energy, with energy
     * clamped at 0. If findMove finds no move, the level is not cleared and no cover is dropping,
     * the game moves to state 10. The hint's line decides the cursor orientation.
     */
    public static void showHint() {
        PuzzleCanvas.hintUsed = true;
        PuzzleCanvas.enterState(3);
        if (!hintPenaltyPaid) {
            addScore(-Math.min(PuzzleCanvas.score, 250 * currentLevel));
            PuzzleCanvas.energy -= 1 * currentLevel;
        }
        if (PuzzleCanvas.energy < 0) {
            PuzzleCanvas.energy = 0;
        }
        if (!PuzzleCanvas.findMove(PuzzleCanvas.bitBoards) && !levelCleared && PuzzleCanvas.droppingCoverMask == 0L) {
            setState(10);
        }
        cooldown = 6;
        hintPenaltyPaid = true;
        // hint lies on a single row: highlight that row, otherwise highlight the column
        if (PuzzleCanvas.moveRow <= PuzzleCanvas.pivotRow && PuzzleCanvas.moveRow >= PuzzleCanvas.pivotRow) {
            // Only a hint that changes column within its row selects that row. Equal row and
            // column return without moving the cursor.
            if (PuzzleCanvas.moveCol < PuzzleCanvas.pivotCol || PuzzleCanvas.moveCol > PuzzleCanvas.pivotCol) {
                PuzzleCanvas.lastCursorRow = PuzzleCanvas.cursorRow;
                PuzzleCanvas.setCursor(PuzzleCanvas.moveRow, -1);
            }
            return;
        }
        PuzzleCanvas.lastCursorColumn = PuzzleCanvas.cursorCol;
        PuzzleCanvas.setCursor(-1, PuzzleCanvas.moveCol);
    }

    /**
     * Starts a one-cell slide of the selected column or row by step -1 or 1. It records the
     * direction and the big gem's paired line, subtracts step from the step counter and sets the
     * offset to step pixels, then enters state 5. Example: up on column 3 takes columnSteps from 0
     * to 1 and sets slideY to -1.
     */
    public static void startMove(int step, boolean column) {
        if (column) {
            columnDirection = step;
            rowDirection = 0;
            PuzzleCanvas.slideRow = -1;
            PuzzleCanvas.pairedSlideRow = -1;
            PuzzleCanvas.slideColumn = PuzzleCanvas.cursorCol;
            PuzzleCanvas.pairedSlideColumn = PuzzleCanvas.slideColumn + PuzzleCanvas.bigGemColumnSide(PuzzleCanvas.slideColumn, PuzzleCanvas.bitBoards);
            PuzzleCanvas.columnSteps -= step;
            PuzzleCanvas.slideY = step;
        } else {
            rowDirection = step;
            columnDirection = 0;
            PuzzleCanvas.slideColumn = -1;
            PuzzleCanvas.pairedSlideColumn = -1;
            PuzzleCanvas.slideRow = PuzzleCanvas.cursorRow;
            PuzzleCanvas.pairedSlideRow = PuzzleCanvas.slideRow + PuzzleCanvas.bigGemRowSide(PuzzleCanvas.slideRow, PuzzleCanvas.bitBoards);
            PuzzleCanvas.rowSteps -= step;
            PuzzleCanvas.slideX = step;
        }
        autoClearDelay = -1;
        setState(5);
        PuzzleCanvas.enterState(0);
    }

    /**
     * First half of clearing. It builds the cleared layer from all groups, notes the targetType
     * group, turns a random cell of each large bomb-free match into a bomb, and scores collected
     * covers. It then explodes bombs, computes fall distances and removes each group's covers and
     * gems. settleBoard must follow to score and refill.
     */
    static void resolveMatches() {
        PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer] = 0L;
        for (int i = 0; i < PuzzleCanvas.groupMadeBomb.length; ++i) {
            PuzzleCanvas.groupMadeBomb[i] = false;
        }
        for (int i = 0; i < PuzzleCanvas.groupCount; ++i) {
            PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer] |= PuzzleCanvas.groupMasks[i];
            // A group's kind is read from its lowest cell.
            if (PuzzleCanvas.findLayer(1L << PuzzleCanvas.lowestSetBitFrom(PuzzleCanvas.groupMasks[i], 0), PuzzleCanvas.bitBoards) == PuzzleCanvas.targetType) {
                PuzzleCanvas.targetMatch = i;
            }
            // The big gem's four cells count as one, so 3 is subtracted when the group contains
            // it.
            int size = PuzzleCanvas.bitCount64(PuzzleCanvas.groupMasks[i]);
            if ((PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] & PuzzleCanvas.groupMasks[i]) != 0L) {
                size -= 3;
            }
            // Only matches of more than 4 counted cells qualify.
            if (size > 4 && !PuzzleCanvas.replacingBoard) {
                // a whole row or column matched
                for (int j = 0; j < PuzzleCanvas.groupCount; ++j) {
                    for (int k = 0; k < 6; ++k) {
                        int shift = k * 6;
                        // Row k is full when its six bits equal 63. Column k is full when the mask
                        // shifted back by k equals firstColumnMask.
                        if ((PuzzleCanvas.groupMasks[j] & 63L << shift) >> shift == 63L) {
                            PuzzleCanvas.fullLineMatched = true;
                            break;
                        }
                        if ((PuzzleCanvas.groupMasks[j] & PuzzleCanvas.firstColumnMask << k) >> k == PuzzleCanvas.firstColumnMask) {
                            PuzzleCanvas.fullLineMatched = true;
                            break;
                        }
                    }
                }
                if ((PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] & PuzzleCanvas.groupMasks[i]) == 0L) {
                    // turn a random cell of the match into a bomb
                    int pick = PuzzleCanvas.nextRandom(size);
                    int seen = -1;
                    int cell;
                    // Finds the pick-th set cell, counting from 0 in index order. With cells 2, 5
                    // and 9 and pick 1, cell 2 makes seen 0, and cell 5 makes it 1 and ends the
                    // loop. Reaching cell 36 means no cell was found.
                    for (cell = 0; cell < 36 && ((1L << cell & PuzzleCanvas.groupMasks[i]) == 0L || ++seen != pick); cell++) {
                    }
                    if (cell != 36) {
                        long bit = 1L << cell;
                        bombTakenFromGroup[i] = true;
                        PuzzleCanvas.groupMadeBomb[i] = true;
                        PuzzleCanvas.bombFlashTimer = 3;
                        // The bomb cell keeps its kind but leaves the group and the cleared layer,
                        // so it stays on the board.
                        PuzzleCanvas.setLayerExclusive(PuzzleCanvas.bitBoards, PuzzleCanvas.groupKinds[i], 1L << cell);
                        PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] |= bit;
                        PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer] &= ~bit;
                        PuzzleCanvas.groupMasks[i] &= ~bit;
                        bombCreated = true;
                    }
                } else {
                    bigMatchHadBomb = true;
                }
            }
            // Covers inside a group are collected for 250 points each and stop a cover spawning
            // this round.
            long collected = PuzzleCanvas.groupMasks[i] & PuzzleCanvas.bitBoards[PuzzleCanvas.coverLayer];
            collectedCoverMask |= collected;
            if (collected != 0L) {
                PuzzleCanvas.coverSpawnAllowed = false;
                PuzzleCanvas.bonusFlashTimer = 3;
                if (!PuzzleCanvas.replacingBoard) {
                    addScore(250 * PuzzleCanvas.bitCount64(collected));
                }
            }
        }
        if (collectedCoverMask > 0L && PuzzleCanvas.collectAnim == -1) {
            PuzzleCanvas.collectAnim = 0;
        }
        // Any clear starts a 15-frame shake and restarts the blast arc.
        if (PuzzleCanvas.groupCount > 0) {
            PuzzleCanvas.shakeTimer = 15;
            PuzzleCanvas.bitBoards[PuzzleCanvas.blastFallLayer] = 0L;
            fallTick = -1;
            PuzzleCanvas.explodeBombs();
        }
        PuzzleCanvas.computeFallDistances();
        for (int i = 0; i < PuzzleCanvas.groupCount; ++i) {
            if ((PuzzleCanvas.groupMasks[i] & PuzzleCanvas.bitBoards[PuzzleCanvas.coverLayer]) != 0L) {
                eventQueue[eventCount] = 305;
                ++eventCount;
            }
            PuzzleCanvas.bitBoards[PuzzleCanvas.coverLayer] &= ~PuzzleCanvas.groupMasks[i];
            PuzzleCanvas.bitBoards[PuzzleCanvas.groupKinds[i]] &= ~PuzzleCanvas.groupMasks[i];
        }
    }

    /**
     * Second half of clearing. It scores each group, adds energy, applies the results, removes
     * cleared cells from every layer, drops a broken big gem and refills the cleared cells, then
     * enters falling state 8. bigGemAllowed is forced false for the refill if a bomb or the big
     * gem was matched, and restored afterwards.
     */
    public static void settleBoard() {
        levelCleared = false;
        if (PuzzleCanvas.stageEnding) {
            PuzzleCanvas.stageEndShown = false;
            PuzzleCanvas.stageEnding = false;
        }
        // Per-group bonus of 5 for each level above the first; level 3 gives 10.
        int levelBonus = (currentLevel - 1) * 5;
        if (PuzzleCanvas.groupCount > 1 && !PuzzleCanvas.replacingBoard) {
            addScore(500);
        }
        boolean savedBigGemAllowed = PuzzleCanvas.bigGemAllowed;
        PuzzleCanvas.bitBoards[PuzzleCanvas.groupLayer] = 0L;
        for (int i = 0; i < PuzzleCanvas.groupCount; ++i) {
            if ((PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] & PuzzleCanvas.groupMasks[i]) != 0L) {
                PuzzleCanvas.bigGemAllowed = false;
            }
            int size = PuzzleCanvas.bitCount64(PuzzleCanvas.groupMasks[i]);
            int bigGemCells = 0;
            // A match with the big gem pays 30, queues event 304 and blocks covers.
            if ((PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] & PuzzleCanvas.groupMasks[i]) != 0L && !PuzzleCanvas.replacingBoard) {
                eventQueue[eventCount] = 304;
                ++eventCount;
                bigGemCells = 3;
                addScore(30);
                PuzzleCanvas.coverSpawnAllowed = false;
            }
            // A group that made a bomb pays 250 extra while the bomb flash is still counting.
            if (PuzzleCanvas.bombFlashTimer != -1 && PuzzleCanvas.groupMadeBomb[i] && !PuzzleCanvas.replacingBoard) {
                addScore(250);
                PuzzleCanvas.coverSpawnAllowed = false;
            }
            if (mode != 4) {
                if (!PuzzleCanvas.replacingBoard) {
                    PuzzleCanvas.energy += size;
                }
                // Reaching the goal clears the level, caps energy and leaves the loop, so this
                // group and any later ones get no match score.
                if (PuzzleCanvas.energy >= PuzzleCanvas.energyGoal) {
                    levelCleared = !inTutorial;
                    PuzzleCanvas.energy = PuzzleCanvas.energyGoal;
                    break;
                }
            }
            // A bomb-making group pays (100 + bonus) times its counted size above 5, or once
            // otherwise. A group larger than 3 pays 65 + bonus, and a three pays 30 + bonus, or
            // 3000 when targetMatch is set; all are multiplied by comboLevel. At level 3 and combo
            // 2 a four pays (65 + 10) * 2 = 150. A 6-cell bomb match counts only 5 cells, since
            // its bomb cell left the mask.
            if (PuzzleCanvas.groupMadeBomb[i]) {
                if (!PuzzleCanvas.replacingBoard) {
                    if (size - bigGemCells > 5) {
                        addScore(PuzzleCanvas.matchScores[i] = (100 + levelBonus) * (size - bigGemCells) * PuzzleCanvas.comboLevel);
                    } else {
                        addScore(PuzzleCanvas.matchScores[i] = (100 + levelBonus) * PuzzleCanvas.comboLevel);
                    }
                }
            } else if (size - bigGemCells > 3) {
                if (!PuzzleCanvas.replacingBoard) {
                    addScore(PuzzleCanvas.matchScores[i] = (65 + levelBonus) * PuzzleCanvas.comboLevel);
                }
            } else if (!PuzzleCanvas.replacingBoard) {
                if (PuzzleCanvas.targetMatch != -1) {
                    addScore(PuzzleCanvas.matchScores[i] = 3000 * PuzzleCanvas.comboLevel);
                    PuzzleCanvas.targetMatch = -1;
                    PuzzleCanvas.coverSpawnAllowed = false;
                    eventQueue[eventCount] = 310;
                    ++eventCount;
                } else {
                    addScore(PuzzleCanvas.matchScores[i] = (30 + levelBonus) * PuzzleCanvas.comboLevel);
                }
            }
        }
        if (!PuzzleCanvas.replacingBoard) {
            PuzzleCanvas.applyResults();
        }
        // If the cleared cells include the big gem, no new big gem may be placed in this refill.
        if (PuzzleCanvas.bigGemAllowed && (PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer] & PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer]) != 0L) {
            PuzzleCanvas.bigGemAllowed = false;
        }
        // Removes cleared cells from every layer except the cleared layer itself.
        for (int i = 0; i < 36; ++i) {
            for (int layer = 0; layer < PuzzleCanvas.layerCount; ++layer) {
                if (layer != PuzzleCanvas.clearedLayer) {
                    PuzzleCanvas.bitBoards[layer] &= ~PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer];
                }
            }
        }
        // A big gem with fewer than 4 cells left is broken. Its 2x2 area is marked dirty (3 <<
        // column, 3 << row) and the gem is removed.
        if ((PuzzleCanvas.bigGemPos >= 0 || PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] != 0L) && PuzzleCanvas.bitCount64(PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer]) < 4) {
            if (PuzzleCanvas.bigGemPos >= 0) {
                PuzzleCanvas.dirtyColumns = 3 << PuzzleCanvas.bigGemPos % 6;
                PuzzleCanvas.dirtyRows = 3 << PuzzleCanvas.bigGemPos / 6;
            }
            PuzzleCanvas.bigGemPos = -1;
            PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] = 0L;
        }
        // Refills the cleared cells. The last argument is false during a board replacement and on
        // level 1.
        if (PuzzleCanvas.replacingBoard) {
            PuzzleCanvas.fillCells(PuzzleCanvas.bitBoards, PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer], false);
        } else {
            PuzzleCanvas.fillCells(PuzzleCanvas.bitBoards, PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer], currentLevel != 1);
        }
        PuzzleCanvas.bigGemAllowed = savedBigGemAllowed;
        PuzzleCanvas.bitBoards[PuzzleCanvas.clearedLayer] = 0L;
        setState(8);
        PuzzleCanvas.enterState(0);
    }

    public static void playJingleA() {
        PuzzleCanvas.sendSoundCommand(13, 0);
    }

    public static void playJingleB() {
        PuzzleCanvas.sendSoundCommand(14, 0);
    }

    public static void playJingleC() {
        PuzzleCanvas.sendSoundCommand(15, 0);
    }

    // plays the sound of the highest queued event
    public static void dispatchEvents() {

        int i;
        // Starts from entry 0 even when the queue is empty; nothing plays unless eventCount is
        // positive.
        int event = eventQueue[0];
        
        // At most 9 entries are compared.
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
        // The queue is emptied before playing. With 112 and 305 queued, only 305's sound 8 plays.
        if (eventCount > 0) {
            
            eventCount = 0;
            switch (event) {
                case 98:
                    PuzzleCanvas.sendSoundCommand(1, 0);
                    return;
                case 99:
                    PuzzleCanvas.sendSoundCommand(10, 0);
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
                    // The combo sound plays only for comboLevel 4 to 7; other levels play nothing.
                    if (PuzzleCanvas.comboLevel == 4) {
                        PuzzleCanvas.sendSoundCommand(16, 0);
                        return;
                    }
                    if (PuzzleCanvas.comboLevel == 5) {
                        PuzzleCanvas.sendSoundCommand(19, 0);
                        return;
                    }
                    if (PuzzleCanvas.comboLevel == 6) {
                        PuzzleCanvas.sendSoundCommand(20, 0);
                        return;
                    }
                    if (PuzzleCanvas.comboLevel == 7) {
                        PuzzleCanvas.sendSoundCommand(20, 0);
                        return;
                    }
                    break;
                case (112):
                    PuzzleCanvas.sendSoundCommand(12, 0);
                    return;
                case (301):
                    PuzzleCanvas.sendSoundCommand(2, 0);
                    return;
                case (302):
                    PuzzleCanvas.sendSoundCommand(18, 0);
                    return;
                case (303):
                    PuzzleCanvas.sendSoundCommand(3, 0);
                    return;
                case (304):
                    PuzzleCanvas.sendSoundCommand(4, 0);
                    return;
                case (305):
                    PuzzleCanvas.sendSoundCommand(8, 0);
                    return;
                case (310):
                    PuzzleCanvas.sendSoundCommand(17, 0);
                    return;
                case (400):
                    PuzzleCanvas.sendSoundCommand(11, 0);
                    return;
                case (401):
                    PuzzleCanvas.sendSoundCommand(5, 0);
                    return;
            }
        }
    }

    /**
     * unlockAchievement is called for each condition that holds, and the achievement is reported
     * through achievementPending and lastAchievement only when that call returns true. One-shot
     * flags from the canvas are cleared as they are read. When several unlock in one call,
     * lastAchievement keeps the highest index.
     */
    public static void checkAchievements() {
        if (PuzzleCanvas.comboLevel == 7 && PuzzleCanvas.unlockAchievement(0)) {
            achievementPending = true;
            lastAchievement = 0;
        }
        if (PuzzleCanvas.bitCount64(PuzzleCanvas.explodedBombs) == 3 && PuzzleCanvas.unlockAchievement(1)) {
            achievementPending = true;
            lastAchievement = 1;
        }
        if (PuzzleCanvas.bitCount64(PuzzleCanvas.explodedBombs) >= 4 && PuzzleCanvas.unlockAchievement(2)) {
            achievementPending = true;
            lastAchievement = 2;
        }
        if (PuzzleCanvas.threeGroupsAtOnce) {
            PuzzleCanvas.threeGroupsAtOnce = false;
            if (PuzzleCanvas.unlockAchievement(3)) {
                achievementPending = true;
                lastAchievement = 3;
            }
        }
        if (PuzzleCanvas.fourGroupsAtOnce) {
            PuzzleCanvas.fourGroupsAtOnce = false;
            if (PuzzleCanvas.unlockAchievement(4)) {
                achievementPending = true;
                lastAchievement = 4;
            }
        }
        if (mode == 1 && currentLevel == 10 && PuzzleCanvas.unlockAchievement(5)) {
            achievementPending = true;
            lastAchievement = 5;
        }
        if (bigGemMatchTotal > 999 && PuzzleCanvas.unlockAchievement(6)) {
            achievementPending = true;
            lastAchievement = 6;
        }
        if (bombsMatched > 999 && PuzzleCanvas.unlockAchievement(7)) {
            achievementPending = true;
            lastAchievement = 7;
        }
        if (PuzzleCanvas.totalGemsCleared >= 10000L && PuzzleCanvas.unlockAchievement(8)) {
            achievementPending = true;
            lastAchievement = 8;
        }
        if (PuzzleCanvas.totalGemsCleared >= 100000L && PuzzleCanvas.unlockAchievement(9)) {
            achievementPending = true;
            lastAchievement = 9;
        }
        if (PuzzleCanvas.totalGemsCleared >= 1000000L && PuzzleCanvas.unlockAchievement(10)) {
            achievementPending = true;
            lastAchievement = 10;
        }
        if (PuzzleCanvas.bitCount64(collectedCoverMask) > 2 && PuzzleCanvas.unlockAchievement(11)) {
            achievementPending = true;
            lastAchievement = 11;
        }

        if (PuzzleCanvas.fullLineMatched) {
            PuzzleCanvas.fullLineMatched = false;
            if (PuzzleCanvas.unlockAchievement(12)) {
                achievementPending = true;
                lastAchievement = 12;
            }
        }
        if (PuzzleCanvas.sevenGemGroup)
        {
            PuzzleCanvas.sevenGemGroup = false;
            if (PuzzleCanvas.unlockAchievement(13)) {
                achievementPending = true;
                lastAchievement = 13;
            }
        }
        if (PuzzleCanvas.eightGemGroup) {
            PuzzleCanvas.eightGemGroup = false;
            if (PuzzleCanvas.unlockAchievement(14)) {
                achievementPending = true;
                lastAchievement = 14;
            }
        }
        if (lostWithoutMoving && PuzzleCanvas.unlockAchievement(15)) {
            achievementPending = true;
            lastAchievement = 15;
        }
        if (PuzzleCanvas.noHintGame && PuzzleCanvas.unlockAchievement(16)) {
            achievementPending = true;
            lastAchievement = 16;
        }

        // The last achievement needs every other one: the unlocked count must equal the flag count
        // minus 1.
        if (countUnlockedAchievements() == "TUVWXYZ[\\]^_`abcde".length() - 1 && PuzzleCanvas.unlockAchievement(17)) {
            achievementPending = true;
            lastAchievement = 17;
        }
    }

    static int countUnlockedAchievements() {
        int unlockedCount = 0;
        for (int i = 0; i < "TUVWXYZ[\\]^_`abcde".length(); ++i) {
            if (PuzzleCanvas.achievementUnlocked[i]) {
                ++unlockedCount;
            }
        }
        return unlockedCount;
    }

    /**
     * Adds to both score and uncountedScore. Hint penalties pass negative amounts.
     */
    static void addScore(int add) {
        PuzzleCanvas.score += add;
        PuzzleCanvas.uncountedScore += add;
        if (mode != 4) {
            // an extra life every 150000 points
            if (PuzzleCanvas.score / 150000 > extraLivesAwarded) {
                // Only one threshold is paid per call. Going from 149000 to 151000 gives 151000 /
                // 150000 = 1 > 0, so extraLivesAwarded becomes 1. Lives stop rising at 5, but the
                // threshold is still used up.
                ++extraLivesAwarded;
                if (PuzzleCanvas.lives < 5) {
                    ++PuzzleCanvas.lives;
                    PuzzleCanvas.fullRepaint = true;
                }
            }
        }
    }

    /**
     * Enters the tutorial. A fresh start saves inputMode, autoRepeat and the slide state so
     * handleInput can restore them; a restart keeps the saved copy. It forces single-step input
     * without auto-repeat, clears every layer and refills the 36 cells from a string constant, and
     * sets an energy goal of 9. It picks chosenMode (1 when nothing was requested and not from
     * help) and resets the cursor to column 3 in state 4.
     */
    static void startTutorial(boolean restart) {
        PuzzleCanvas.loadImageGroups(13);
        PuzzleCanvas.sendSoundCommand(7, 1);
        
        PuzzleCanvas.musicRequested = false;
        tutorialSeen = true;
        inTutorial = true;
        tutorialStep = 0;
        tutorialLabel = -1;
        PuzzleCanvas.groupCount = 0;
        tutorialRefillIndex = 0;
        if (!restart) {
            savedInputMode = inputMode;
            savedAutoRepeat = autoRepeat;
            PuzzleCanvas.savedRowSteps = PuzzleCanvas.rowSteps;
            PuzzleCanvas.savedColumnSteps = PuzzleCanvas.columnSteps;
            PuzzleCanvas.savedSnappingBack = PuzzleCanvas.snappingBack;
            PuzzleCanvas.savedSlideX = PuzzleCanvas.slideX;
            PuzzleCanvas.savedSlideY = PuzzleCanvas.slideY;
        }
        inputMode = 0;
        autoRepeat = false;
        PuzzleCanvas.rowSteps = 0;
        PuzzleCanvas.columnSteps = 0;
        PuzzleCanvas.snappingBack = false;
        PuzzleCanvas.slideX = 0;
        PuzzleCanvas.slideY = 0;
        PuzzleCanvas.energy = 0;
        PuzzleCanvas.energyGoal = 9;
        PuzzleCanvas.score = 0;
        for (int i = 0; i < PuzzleCanvas.layerCount; ++i) {
            PuzzleCanvas.bitBoards[i] = 0L;
        }
        for (int i = 0; i < 36; ++i)
        {
            PuzzleCanvas.setLayerExclusive(PuzzleCanvas.bitBoards, "".charAt(i), 1L << i);
        }
        if (requestedMode <= 0 && !tutorialFromHelp) {
            chosenMode = 1;
        } else {
            chosenMode = requestedMode;
        }

        // Mode 1 is used while the tutorial itself runs; chosenMode takes over afterwards.
        mode = 1;
        PuzzleCanvas.enterState(1);
        setState(4);
        PuzzleCanvas.clearSoftKeys();
        PuzzleCanvas.assignSoftKey(4);
        PuzzleCanvas.assignSoftKey(5);
        PuzzleCanvas.settingsChanged = true;
        PuzzleCanvas.enterState(1);
        resetTiming(4);
        PuzzleCanvas.cursorRow = -1;
        PuzzleCanvas.cursorCol = 3;
        PuzzleCanvas.lastCursorColumn = -1;
        PuzzleCanvas.lastCursorRow = -1;
        cursorFlipPending = false;
        PuzzleCanvas.dirtyColumns = -1;
        PuzzleCanvas.dirtyRows = -1;
        PuzzleCanvas.fullRepaint = true;
        PuzzleCanvas.dirtyColumns = -1;
        PuzzleCanvas.dirtyRows = -1;
    }

    /**
     * Insertion sort in ascending order that moves each entry's three initials along with its
     * score; equal scores keep their order. Example: 3000, 1000, 2000 becomes 1000, 2000, 3000.
     */
    static void sortHighScores() {
        int i;
        for (int entry = 0; entry < highScores.length; ++entry) {
            System.arraycopy(highNames, entry * 3, nameBuffer, 0, 3);
            int score = highScores[entry];
            for (i = entry - 1; i >= 0 && highScores[i] > score; --i) {
                highScores[i + 1] = highScores[i];
                System.arraycopy(highNames, i * 3, highNames, (i + 1) * 3, 3);
            }
            highScores[i + 1] = score;
            System.arraycopy(nameBuffer, 0, highNames, (i + 1) * 3, 3);
        }
    }

    /**
     * Loads the strings for the language, with -1 turned into 0, installs the soft-key tables and
     * measures two labels.
     */
    static void applySettings() {
        if (language == -1) {
            language = 0;
        }
        PuzzleCanvas.loadLanguage(language);
        PuzzleCanvas.setSoftKeys(PuzzleCanvas.softKeyLabelTable, PuzzleCanvas.softKeySlotTable);
        PuzzleCanvas.measureString(PuzzleCanvas.labels[20], 4);
        PuzzleCanvas.measureString(PuzzleCanvas.labels[19], 4);
    }

    // drains the energy bar into the level bonus
    static void updateEnergy() {
        if (PuzzleCanvas.energy > 0) {
            // Drain per frame is energyGoal * 4 / 64, with a remainder above .45 rounding up. A
            // goal of 40 gives 4000 / 64 = 62, times 4 = 248, so 2.48 becomes 3. The bonus grows
            // by 1000 * level / 15 per frame up to 1000 * level; at level 2 it adds 133 per frame
            // up to 2000.
            int drain = PuzzleCanvas.energyGoal * 100 / 64 * 4;
            if (drain % 100 > 45) {
                drain = drain / 100 + 1;
            } else {
                drain /= 100;
            }
            PuzzleCanvas.energy -= drain;
            if (PuzzleCanvas.levelEndBonus < 1000 * currentLevel) {
                PuzzleCanvas.levelEndBonus += 1000 * currentLevel / 15;
                PuzzleCanvas.levelEndBonus = Math.min(1000 * currentLevel, PuzzleCanvas.levelEndBonus);
            }
        } else {
            // Once energy is used up, the bonus is filled to its cap and energy is set to -1.
            if (PuzzleCanvas.levelEndBonus < 1000 * currentLevel) {
                PuzzleCanvas.levelEndBonus = 1000 * currentLevel;
            }
            PuzzleCanvas.energy = -1;
        }
    }

    /**
     * Called when a board-replacing slide ends. It leaves replacement mode, costs a life,
     * snapshots the board and enters stage transition 3 with stageEnding set, clearing all slide
     * state and setting moveSpeed to 0.
     */
    static void finishStage() {
        PuzzleCanvas.slideY = 0;
        PuzzleCanvas.stageEnding = true;
        setState(3);
        PuzzleCanvas.slideY = 0;
        autoClearDelay = -1;
        slideOvershoot = 0;
        PuzzleCanvas.enterState(1);
        PuzzleCanvas.replacingBoard = false;
        --PuzzleCanvas.lives;
        snapshotBoard();
        moveSpeed = 0;
        PuzzleCanvas.columnSteps = 0;
        PuzzleCanvas.rowSteps = 0;
    }
}
