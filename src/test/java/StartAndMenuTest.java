/*
 * Drives start-up, the sound question, the menus, the settings, interruption, the backlight and
 * exit through the emulated canvas and the static fields of Game and PuzzleCanvas. Key events go
 * through PuzzleCanvas.instance's keyPressed and keyReleased into pressed and held bit masks,
 * which Game.updateFrame or PuzzleCanvas.handleKeyInput then act on, as the frame loop would.
 * Steps that throw partway run through stop, which returns the exception so a test can check both
 * where the step ended and the fields it set first. setUp releases keys and resets the menu and
 * game fields, because every test shares one emulator and one set of static fields.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, sound question, menus, settings, interruption, backlight, exit. */
public class StartAndMenuTest {
    // MicroEmulator's default device: arrows -1..-4, select -5, soft keys -6/-7
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    @Before
    public void setUp() {
        // Codes -5 (FIRE) to -1 (UP) cover select and the four arrows. Releasing them all and then
        // draining takePressedKeys clears the held and pressed bits a previous test left. The soft
        // keys map to no bit, so they need no release.
        for (int code = FIRE; code <= UP; code++) {
            PuzzleCanvas.instance.keyReleased(code);
        }
        PuzzleCanvas.takePressedKeys();
        Game.suspended = false;
        Game.inTutorial = false;
        Game.mode = 0;
        Game.state = 0;
        Game.skipMenuOnSave = false;
        Game.eventCount = 0;
        Game.idleFrames = 0;
        Game.keyState = 0;
        PuzzleCanvas.currentState = 0;
        PuzzleCanvas.menuInputFlags = 0;
        PuzzleCanvas.menuFlags = 0;
        PuzzleCanvas.menuScreen = -1;
        PuzzleCanvas.menuSelection = 0;
        PuzzleCanvas.pickedMenuIndex = -1;
        PuzzleCanvas.musicRequested = false;
        // -1 leaves a soft key with no command, as the last case of the back test shows.
        PuzzleCanvas.softKeyCommands[0] = -1;
        PuzzleCanvas.softKeyCommands[1] = -1;
    }

    /** Runs one step of the program and returns what stopped it (null if it ran through). */
    private static Throwable stop(Runnable step) {
        // Only RuntimeException is caught, so assertion failures and other Errors still fail the
        // test.
        try {
            step.run();
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    /** The list screen `screen` as enterScreen would leave it shown, had the hidden font table let it reach its end. */
    private static void showMenu(int screen) {
        PuzzleCanvas.menuScreen = screen;
        PuzzleCanvas.menuInputFlags = 1;
        PuzzleCanvas.menuFlags = 1;
    }

    /** A key press handled by the next frame, as Game.run does it. */
    private static Throwable press(int code) {
        // Press and release both come before the frame. The pressed edge latched by keyPressed
        // survives the release, so updateFrame still sees one press while no key is held.
        PuzzleCanvas.instance.keyPressed(code);
        PuzzleCanvas.instance.keyReleased(code);
        return stop(Game::updateFrame);
    }

    @Test
    public void startUpShowsTheCanvasAndStopsAtTheMissingFontTable() {
        assertNotNull(PuzzleCanvas.instance);
        assertSame(PuzzleCanvas.instance, Game.display.getCurrent());
        assertEquals("", Game.appProperty);
        // setDisplayMode(true, 2, -1): soft-key bar shown over the screen, which keeps its full 128x160
        assertTrue(PuzzleCanvas.barVisible);
        assertEquals(2, PuzzleCanvas.softBarStyle);
        assertEquals(-1, PuzzleCanvas.softBarColor);
        // The centre is half of 128x160: 64 and 80.
        assertEquals(128, PuzzleCanvas.screenWidth);
        assertEquals(160, PuzzleCanvas.screenHeight);
        assertEquals(64, PuzzleCanvas.centerX);
        assertEquals(80, PuzzleCanvas.centerY);
        // initResources(): no font table, so getFontHeight threw and the frame loop never started
        assertNull(PuzzleCanvas.fonts);
        assertEquals(0, PuzzleCanvas.bitmapFontCount);
        assertFalse(Game.running);
    }

    @Test
    public void theFrameLoopRunsTenFramesASecond() throws InterruptedException {
        // hintTipUnseen is saved here and put back after the run, so later tests see its earlier
        // value.
        boolean autoDrop = Game.hintTipUnseen;
        PuzzleCanvas.currentState = 1; // in play, where each frame counts toward the idle hint
        Game.hintTipUnseen = true;
        PuzzleCanvas.paused = false;
        Game.instance.startApp(); // as on a return from pause: running, callSerially(run)
        // At ten frames a second, this one second counts about 10 idle frames. The 8 to 12 range
        // absorbs thread scheduling jitter.
        Thread.sleep(1000);
        // Clearing running ends the loop. The sleep after it lets a frame already under way finish
        // before idleFrames is read.
        Game.running = false;
        Thread.sleep(300); // the last frame ends
        Game.hintTipUnseen = autoDrop;
        assertTrue("frames in one second: " + Game.idleFrames, Game.idleFrames >= 8 && Game.idleFrames <= 12);
    }

    @Test
    public void soundQuestionLeftSoftTurnsSoundOnRightSoftOff() {
        PuzzleCanvas.setSoundEnabled(false);
        // State 5 is the sound question, with soft-key commands 8 and 9 bound. Left soft answers
        // yes.
        PuzzleCanvas.currentState = 5;
        PuzzleCanvas.softKeyCommands[0] = 8;
        PuzzleCanvas.softKeyCommands[1] = 9;
        Game.keyState = 1 << 22; // soft keys give no bits (the soft-key table is hidden): set the bit the key would give
        // The answer is applied, play suspended and both soft-key commands reset to -1 before
        // enterScreen(0) throws, so the asserts below see all of them.
        assertTrue(stop(PuzzleCanvas::handleKeyInput) instanceof NullPointerException); // enterScreen(0): no font table
        assertTrue(PuzzleCanvas.isSoundEnabled());
        assertEquals(0, PuzzleCanvas.menuScreen);
        assertTrue(Game.suspended);
        assertEquals(-1, PuzzleCanvas.softKeyCommands[0]);
        assertEquals(-1, PuzzleCanvas.softKeyCommands[1]);

        // Restores the same starting point so the right-soft answer is checked on its own.
        // menuScreen is set back to -1 so the 0 asserted below shows the main menu was entered
        // again.
        PuzzleCanvas.currentState = 5;
        PuzzleCanvas.menuScreen = -1;
        PuzzleCanvas.softKeyCommands[0] = 8;
        PuzzleCanvas.softKeyCommands[1] = 9;
        Game.keyState = 1 << 23;
        stop(PuzzleCanvas::handleKeyInput);
        assertFalse(PuzzleCanvas.isSoundEnabled());
        assertEquals(0, PuzzleCanvas.menuScreen);
    }

    @Test
    public void mainMenuOpensAndFireOnTheFirstEntryOpensTheModeList() {
        PuzzleCanvas.softKeyCommands[1] = 0;
        // Before the throw, enterScreen(0) sets the screen, suspends play, requests music and
        // clears the right soft key's command.
        assertTrue(stop(() -> PuzzleCanvas.enterScreen(0)) instanceof NullPointerException); // getFontHeight: no font table
        assertEquals(0, PuzzleCanvas.menuScreen);
        assertTrue(Game.suspended);
        assertTrue(PuzzleCanvas.musicRequested); // menu music requested
        assertEquals(-1, PuzzleCanvas.softKeyCommands[1]);

        // past the font table: the list shown, cursor on entry 0 (Play: Resume is left out outside a game)
        showMenu(0);
        // Set to null so the "" asserted below shows that FIRE's path wrote descriptionIndices.
        PuzzleCanvas.descriptionIndices = null;
        assertNotNull(press(FIRE)); // stops in enterScreen(1) at the hidden soft-key table
        assertEquals(1, PuzzleCanvas.menuScreen);
        assertEquals("", PuzzleCanvas.descriptionIndices);
        assertTrue(Game.suspended);
    }

    @Test
    public void mainMenuLeavesOutResumeWhenNoGameRuns() {
        Game.mode = 0;
        stop(() -> PuzzleCanvas.enterScreen(0));
        // menuLength is written before enterScreen stops, so it can be read after stop returns. A
        // running game (mode 1) adds exactly one entry.
        int outside = PuzzleCanvas.menuLength;
        Game.mode = 1;
        stop(() -> PuzzleCanvas.enterScreen(0));
        assertEquals(1, PuzzleCanvas.menuLength - outside);
    }

    @Test
    public void menuKeyInPlayKeepsThePlaceAndOpensTheMainMenu() {
        // The exception is ignored here; only the image groups this call sets before it ends are
        // needed.
        stop(() -> PuzzleCanvas.loadImageGroups(67)); // the title images start-up loads (stops at the font table once they are set)
        Game.mode = 1;
        Game.cursorFlipPending = false;
        Game.autoRepeat = false;
        PuzzleCanvas.currentState = 1;
        Game.state = 4;
        Game.subState = 2;
        PuzzleCanvas.transitionStep = 3;
        PuzzleCanvas.replacingBoard = false;
        PuzzleCanvas.slideX = 0;
        PuzzleCanvas.slideY = 0;
        PuzzleCanvas.particles[0] = 7;
        Game.achievementPending = true;
        Game.eventCount = 2;
        PuzzleCanvas.softKeyCommands[1] = 0; // right soft bound to "Menu"
        // Right soft with command 0 is Menu. handleInput copies currentState, state, subState and
        // transitionStep into the resume fields, then sets state 0. It also clears the pending
        // achievement, the event count and particle 0, and then enters the main menu.
        Game.keyState = 1 << 23;
        assertTrue(stop(Game::handleInput) instanceof NullPointerException); // enterScreen(0): no font table
        assertEquals(1, PuzzleCanvas.resumeCanvasState);
        assertEquals(4, Game.resumeState);
        assertEquals(2, Game.resumeSubState);
        assertEquals(3, PuzzleCanvas.savedTransitionStep);
        assertEquals(0, Game.state);
        assertEquals(0, PuzzleCanvas.menuScreen);
        assertTrue(Game.suspended);
        assertFalse(Game.achievementPending);
        assertEquals(0, Game.eventCount);
        assertEquals(-1, PuzzleCanvas.particles[0]);
    }

    @Test
    public void settingsLeftRightChangeSoundInputModeAndAutoRepeat() {
        // Screen 3 is the settings list, and menuSelection picks the row: 0 sound, 1 language, 2
        // inputMode, 3 autoRepeat.
        showMenu(3);
        PuzzleCanvas.setSoundEnabled(true);
        PuzzleCanvas.musicRequested = true;
        // RIGHT turns sound off and drops the music request; LEFT turns both back on.
        assertNull(press(RIGHT));
        assertFalse(PuzzleCanvas.isSoundEnabled());
        assertFalse(PuzzleCanvas.musicRequested); // music off
        assertNull(press(LEFT));
        assertTrue(PuzzleCanvas.isSoundEnabled());
        assertTrue(PuzzleCanvas.musicRequested);

        PuzzleCanvas.menuSelection = 2;
        Game.inputMode = 1;
        // On the input row, RIGHT gives inputMode 0 and LEFT gives 1.
        assertNull(press(RIGHT));
        assertEquals(0, Game.inputMode);
        assertNull(press(LEFT));
        assertEquals(1, Game.inputMode);

        PuzzleCanvas.menuSelection = 3;
        Game.autoRepeat = false;
        assertNull(press(LEFT));
        assertTrue(Game.autoRepeat);
        // Changing one row leaves the screen and the other rows as they were.
        assertEquals(3, PuzzleCanvas.menuScreen);
        assertTrue(PuzzleCanvas.isSoundEnabled());
        assertEquals(1, Game.inputMode);
    }

    @Test
    public void settingsLanguageRowWrapsOverFiveLanguages() {
        showMenu(3);
        PuzzleCanvas.menuSelection = 1;
        Game.language = 4;
        // language 4 + 1 wraps to 0 over five languages, and the new value is stored before the
        // call throws. LEFT from 0 wraps back to 4, and then goes to 3.
        assertTrue(press(RIGHT) instanceof StringIndexOutOfBoundsException); // applySettings -> loadLanguage: the label table is hidden
        assertEquals(0, Game.language);
        press(LEFT);
        assertEquals(4, Game.language);
        press(LEFT);
        assertEquals(3, Game.language);
    }

    @Test
    public void resetSavedDataYesReArmsTipsAndTheTutorial() {
        // Screen 7 is the reset question. FIRE on its first entry re-arms all four tips, zeroes
        // idleFrames, sets cooldown and currentTip to -1, marks the tutorial unseen and returns to
        // settings.
        showMenu(7);
        Game.bigGemTipUnseen = Game.hintTipUnseen = Game.coverTipUnseen = Game.bombTipUnseen = false;
        Game.idleFrames = 150;
        Game.cooldown = 4;
        Game.currentTip = 2;
        Game.tutorialSeen = true;
        assertNotNull(press(FIRE)); // stops in enterScreen(3) at the hidden soft-key table
        assertTrue(Game.bigGemTipUnseen && Game.hintTipUnseen && Game.coverTipUnseen && Game.bombTipUnseen);
        assertEquals(0, Game.idleFrames);
        assertEquals(-1, Game.cooldown);
        assertEquals(-1, Game.currentTip);
        assertFalse(Game.tutorialSeen);
        assertEquals(3, PuzzleCanvas.menuScreen); // back on the settings list
    }

    @Test
    public void helpEntryOpensTheTextPages() {
        showMenu(4);
        // On the help list, FIRE switches currentState to 8, the text pages, and suspends play
        // before the throw.
        assertTrue(press(FIRE) instanceof NullPointerException); // the text layout: no font table
        assertEquals(8, PuzzleCanvas.currentState);
        assertTrue(Game.suspended);
    }

    @Test
    public void backReturnsToTheParentScreenOnlyWhileBound() {
        PuzzleCanvas.currentState = 8; // help text -> help list
        // Command 1 on the right soft key is Back. It goes from the help text (state 8) to the
        // help list (4), from the slot list (2) to the mode list (1), and from settings (3) to the
        // main menu (0).
        PuzzleCanvas.softKeyCommands[1] = 1;
        Game.keyState = 1 << 23;
        stop(PuzzleCanvas::handleKeyInput);
        assertEquals(4, PuzzleCanvas.menuScreen);

        // keyState is not set again. The right-soft bit from above serves each remaining case.
        PuzzleCanvas.currentState = 0; // save-slot list -> mode list
        showMenu(2);
        PuzzleCanvas.softKeyCommands[1] = 1;
        stop(PuzzleCanvas::handleKeyInput);
        assertEquals(1, PuzzleCanvas.menuScreen);

        showMenu(3); // settings -> main menu
        PuzzleCanvas.softKeyCommands[1] = 1;
        stop(PuzzleCanvas::handleKeyInput);
        assertEquals(0, PuzzleCanvas.menuScreen);

        showMenu(3); // no command on the right soft key: stays
        PuzzleCanvas.softKeyCommands[1] = -1;
        // assertNull also shows that the call ran through without throwing.
        assertNull(stop(PuzzleCanvas::handleKeyInput));
        assertEquals(3, PuzzleCanvas.menuScreen);
    }

    @Test
    public void interruptionPausesAndTheReturnRepaintsAFreshScreen() {
        Game.running = false;
        PuzzleCanvas.progress = -1;
        PuzzleCanvas.paused = false;
        PuzzleCanvas.clearScreenPending = false;
        PuzzleCanvas.fullRepaint = false;
        PuzzleCanvas.dirtyColumns = 5;
        PuzzleCanvas.dirtyRows = 6;
        // hideNotify pauses, asks for a screen clear and a full repaint, and sets dirtyColumns and
        // dirtyRows to -1.
        PuzzleCanvas.instance.hideNotify();
        assertTrue(PuzzleCanvas.paused);
        assertTrue(PuzzleCanvas.clearScreenPending);
        assertTrue(PuzzleCanvas.fullRepaint);
        assertEquals(-1, PuzzleCanvas.dirtyColumns);
        assertEquals(-1, PuzzleCanvas.dirtyRows);

        PuzzleCanvas.instance.keyPressed(UP); // held through the interruption
        // showNotify unpauses and discards the key held through the interruption, both its press
        // edge and its held bit.
        PuzzleCanvas.instance.showNotify();
        assertFalse(PuzzleCanvas.paused);
        assertEquals(0, PuzzleCanvas.takePressedKeys());
        assertEquals(0, PuzzleCanvas.getHeldKeys());

        PuzzleCanvas.fullRepaint = false;
        // A new mutable image starts white, so a black pixel at (127, 159) shows paint cleared out
        // to the far corner.
        Image screen = Image.createImage(128, 160);
        PuzzleCanvas.instance.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 127, 159, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF); // cleared to black
        assertFalse(PuzzleCanvas.clearScreenPending);
        // The pending clear is used up, and a full repaint stays requested.
        assertTrue(PuzzleCanvas.fullRepaint);
    }

    @Test
    public void backlightGoesOffAfter120SecondsWithoutAKeyAndBackOnAKey() {
        Game.running = false;
        PuzzleCanvas.progress = -1;
        PuzzleCanvas.paused = false;
        Graphics g = Image.createImage(128, 160).getGraphics();
        PuzzleCanvas.lightsOn = true;
        // 119 seconds without input keeps the light on and 121 seconds turns it off, placing the
        // limit between the two.
        PuzzleCanvas.lastInputTime = System.currentTimeMillis() - 119000L;
        PuzzleCanvas.instance.paint(g);
        assertTrue(PuzzleCanvas.lightsOn);
        PuzzleCanvas.lastInputTime = System.currentTimeMillis() - 121000L;
        PuzzleCanvas.instance.paint(g);
        assertFalse(PuzzleCanvas.lightsOn);
        // A key press counts as input and turns the light back on at the next paint.
        PuzzleCanvas.instance.keyPressed(FIRE);
        PuzzleCanvas.instance.paint(g);
        assertTrue(PuzzleCanvas.lightsOn);
        // lastInputTime is pushed back past the limit before the release. The light staying on
        // shows that a key release also counts as input.
        PuzzleCanvas.lastInputTime = System.currentTimeMillis() - 121000L;
        PuzzleCanvas.instance.keyReleased(FIRE);
        PuzzleCanvas.instance.paint(g);
        assertTrue(PuzzleCanvas.lightsOn);
    }

    @Test
    public void exitYesSavesTheSettingsAndClosesTheApp() throws Exception {
        // Resets the destroyed field of the MIDlet base class, so true after FIRE proves this
        // test's exit reached notifyDestroyed.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        destroyed.setBoolean(Game.instance, false);
        Game.running = true;
        Game.skipMenuOnSave = true; // past saveGame's enterScreen(0), which stops at the font table
        PuzzleCanvas.setSoundEnabled(false);
        Game.language = 2;
        Game.inputMode = 0;
        Game.autoRepeat = true;
        Game.tutorialSeen = true;
        Game.bigGemTipUnseen = false;
        Game.hintTipUnseen = true;
        Game.coverTipUnseen = false;
        Game.bombTipUnseen = true;
        PuzzleCanvas.deleteStore("");
        // Screen 5 is the exit question. FIRE on Yes saves the settings and stops the loop.
        showMenu(5);
        press(FIRE);
        assertFalse(Game.running);
        assertTrue(destroyed.getBoolean(Game.instance)); // notifyDestroyed reached the host
        byte[] saved = PuzzleCanvas.loadRecord("");
        assertEquals(5 + 10 * 10 + 18 + 4, saved.length);
        // Bytes 0 to 4 are sound off 0, language 2, inputMode 0, autoRepeat 1 and tutorialSeen 1.
        // Bytes 123 to 126 are the four tips in the order bigGem, hint, cover, bomb.
        assertArrayEquals(new byte[] {0, 2, 0, 1, 1}, java.util.Arrays.copyOf(saved, 5));
        assertArrayEquals(new byte[] {0, 1, 0, 1}, java.util.Arrays.copyOfRange(saved, 123, 127));
    }

    @Test
    public void keysMapToBitsPressedOnceHeldUntilReleasedSoftKeysToNothing() {
        // Each raw code is paired with the bit keyPressed gives it. '5' gives 1 << 5, '#' is 1 <<
        // 11, '*' is 1 << 10, and both soft keys give 0.
        int[][] map = {{UP, 1 << 14}, {DOWN, 1 << 15}, {LEFT, 1 << 12}, {RIGHT, 1 << 13}, {FIRE, 1 << 16},
            {'5', 1 << 5}, {'#', 2048}, {'*', 1024}, {SOFT_L, 0}, {SOFT_R, 0}};
        // For each key, the press edge is taken once and then reads 0, while the held bit lasts
        // until the key is released.
        for (int[] m : map) {
            PuzzleCanvas.instance.keyPressed(m[0]);
            assertEquals("key " + m[0], m[1], PuzzleCanvas.takePressedKeys());
            assertEquals("key " + m[0], m[1], PuzzleCanvas.getHeldKeys());
            assertEquals(0, PuzzleCanvas.takePressedKeys()); // edge: taken once
            PuzzleCanvas.instance.keyReleased(m[0]);
            assertEquals(0, PuzzleCanvas.getHeldKeys());
        }
        // Two keys held at once OR their bits together. Releasing one leaves only the other's bit
        // held.
        PuzzleCanvas.instance.keyPressed(UP);
        PuzzleCanvas.instance.keyPressed(FIRE);
        assertEquals(1 << 14 | 1 << 16, PuzzleCanvas.takePressedKeys());
        PuzzleCanvas.instance.keyReleased(UP);
        assertEquals(1 << 16, PuzzleCanvas.getHeldKeys());
        PuzzleCanvas.instance.keyReleased(FIRE);
    }
}
