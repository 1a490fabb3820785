/*
 * Drives the game's new-game, continue, tutorial and save/load paths through the static fields of
 * Game and PuzzleCanvas. Each test sets those fields directly and then calls one entry point, such
 * as handleKeyInput, advanceTutorial, saveGame, loadGame or loadSettings. Where a path throws
 * partway, assertThrows fixes the exception type, and the asserts after it check the fields that
 * path had already written. Every test uses the one record store named "", which setUp and
 * tearDown delete, so a record saved in one test is not seen by the next. The two layout tests pin
 * down the offset and width of every field in the slot record and the settings record.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

/**
 * New game, continuing a save, the tutorial, saving and loading, and the
 * record layout rules they rest on. With the menu lists and labels hidden, the menus have no entries and no labels, so
 * menuItems[0] and every labels[n] are null: FIRE on a menu screen picks the first branch
 * (mode 1 on the mode screen, Continue on the save screen), which is what the game really does.
 */
public class SaveAndNewGameTest {
    /**
     * Bit masks as they appear in Game.keyState. FIRE, DOWN and UP match the bits keyPressed
     * produces in StartAndMenuTest. The two soft-key bits are written straight into keyState,
     * because keyPressed gives soft keys no bit.
     */
    static final int FIRE = 1 << 16, DOWN = 1 << 15, UP = 1 << 14, LEFT_SOFT = 1 << 22, RIGHT_SOFT = 1 << 23;

    @BeforeClass
    public static void startEmulator() {
        // Started once for the class. The emulator and the game's static fields then carry over
        // from test to test, which is why setUp resets them.
        Emulator.start();
    }

    @Before
    public void setUp() {
        // Resets every flag a test may leave behind. The game keeps its state in static fields, so
        // without this one test's end state would become the next test's start.
        PuzzleCanvas.deleteStore("");
        Game.saveData = null;
        Game.skipMenuOnSave = false;
        Game.inTutorial = false;
        Game.tutorialFromHelp = false;
        Game.suspended = false;
        Game.keyState = 0;
        Game.mode = 0;
        PuzzleCanvas.stageEnding = false;
        PuzzleCanvas.activeTrailMask = 0;
        PuzzleCanvas.menuSelection = 0;
        PuzzleCanvas.pickedMenuIndex = -1;
        // loadImageGroups stores the group mask before getFontHeight (no font table) stops its layout; once on 13,
        // startTutorial's own loadImageGroups(13) is a no-op, as when its images are already loaded.
        try {
            PuzzleCanvas.loadImageGroups(13);
        } catch (NullPointerException h1) {
        }
    }

    @After
    public void tearDown() {
        // Drops any listener that recordWrites installed, so later saves are not captured into a
        // list from an earlier test.
        MIDletBridge.getRecordStoreManager().setRecordListener(null);
        PuzzleCanvas.deleteStore("");
        Game.inTutorial = false;
        Game.mode = 0;
    }

    /** FIRE on a menu screen, as the player presses it. */
    private static void pressFireOnScreen(int screen) {
        // Bit 0 of both flag words is the same state showMenu in StartAndMenuTest sets: the list
        // as enterScreen leaves it once shown. handleKeyInput then reads FIRE as a pick on this
        // screen.
        PuzzleCanvas.menuScreen = screen;
        PuzzleCanvas.menuFlags |= 1;
        PuzzleCanvas.menuInputFlags |= 1;
        Game.keyState = FIRE;
        PuzzleCanvas.handleKeyInput();
    }

    /**
     * Writes seed, seed+1 and so on into the layers. With a nonzero seed every layer starts
     * nonzero, so assertBoardsClear proves each one was cleared by the code under test. A seed of
     * 0 still leaves layers 1 onward nonzero.
     */
    private static void fillBoards(long seed) {
        for (int i = 0; i < PuzzleCanvas.layerCount; i++) {
            PuzzleCanvas.bitBoards[i] = seed + i;
        }
    }

    private static void assertBoardsClear() {
        for (int i = 0; i < PuzzleCanvas.layerCount; i++) {
            assertEquals("layer " + i, 0L, PuzzleCanvas.bitBoards[i]);
        }
    }

    // Play -> mode with no saved slot and the tutorial seen starts a fresh run; the hidden level table stops it.
    @Test
    public void playingAModeWithoutSaveStartsAFreshRun() {
        Game.tutorialSeen = true;
        PuzzleCanvas.bigGemAllowed = false;
        Game.slotDeleted = true;
        PuzzleCanvas.score = 900;
        Game.bigGemMatchesThisGame = 2;
        Game.extraLivesAwarded = 5;
        Game.currentLevel = 7;
        PuzzleCanvas.lives = 0;
        PuzzleCanvas.levelEndBonus = 999;
        PuzzleCanvas.energy = 50;
        PuzzleCanvas.bigGemPos = 8;
        PuzzleCanvas.cursorCol = 0;
        PuzzleCanvas.cursorRow = 4;
        Game.autoClearDelay = 3;
        Game.state = 10;
        fillBoards(0x5L);

        // The StringIndexOutOfBoundsException comes after the run's fields are reset. The asserts
        // below therefore read the values the fresh run had already written.
        assertThrows(StringIndexOutOfBoundsException.class, () -> pressFireOnScreen(1));

        // The mode becomes 1 while requestedMode stays 0. On the tutorial path below,
        // requestedMode is 1 instead.
        assertEquals(1, Game.mode);
        assertEquals(0, Game.requestedMode);
        assertTrue(PuzzleCanvas.bigGemAllowed);
        assertFalse(Game.slotDeleted);
        assertEquals(0, PuzzleCanvas.score);
        assertEquals(0, Game.bigGemMatchesThisGame);
        assertEquals(0, Game.extraLivesAwarded);
        // A fresh run gives 2 lives, level 1, the cursor at column 3 with row -1, autoClearDelay
        // -1, every layer cleared and state 4. None of the values the previous run left in these
        // fields survive.
        assertEquals("lives", 2, PuzzleCanvas.lives);
        assertEquals("first level", 1, Game.currentLevel);
        assertEquals(0, PuzzleCanvas.levelEndBonus);
        assertEquals(0, PuzzleCanvas.energy);
        assertEquals(-1, PuzzleCanvas.bigGemPos);
        assertEquals(3, PuzzleCanvas.cursorCol);
        assertEquals(-1, PuzzleCanvas.cursorRow);
        assertEquals(-1, Game.autoClearDelay);
        assertEquals(4, Game.state);
        assertBoardsClear();
    }

    // The first game opens the tutorial (its hidden preset board stops it); Skip gives back the player's settings.
    @Test
    public void firstGameOpensTutorialAndSkipRestoresSettings() {
        Game.tutorialSeen = false;
        Game.inputMode = 1;
        Game.autoRepeat = true;
        PuzzleCanvas.rowSteps = 2;
        PuzzleCanvas.columnSteps = 4;
        PuzzleCanvas.snappingBack = true;
        PuzzleCanvas.slideX = 5;
        PuzzleCanvas.slideY = 6;
        PuzzleCanvas.energyGoal = 20;
        PuzzleCanvas.score = 300;
        Game.tutorialStep = 33;
        Game.tutorialLabel = 5;
        fillBoards(0x9L);

        // This is the same FIRE as in the fresh-run test, but with tutorialSeen false the call
        // detours into the tutorial. Before it stops, it marks the tutorial seen, zeroes the input
        // and slide settings, sets energyGoal to 9, zeroes the score and clears the board.
        assertThrows(StringIndexOutOfBoundsException.class, () -> pressFireOnScreen(1));

        assertEquals(1, Game.requestedMode);
        assertTrue(Game.tutorialSeen);
        assertTrue(Game.inTutorial);
        assertEquals(0, Game.tutorialStep);
        assertEquals(-1, Game.tutorialLabel);
        assertEquals(0, Game.inputMode);
        assertFalse(Game.autoRepeat);
        assertEquals(0, PuzzleCanvas.rowSteps);
        assertEquals(0, PuzzleCanvas.columnSteps);
        assertFalse(PuzzleCanvas.snappingBack);
        assertEquals(0, PuzzleCanvas.slideX);
        assertEquals(0, PuzzleCanvas.slideY);
        assertEquals(9, PuzzleCanvas.energyGoal);
        assertEquals(0, PuzzleCanvas.score);
        assertBoardsClear();

        Game.chosenMode = 1; // set by startTutorial past its preset board from requestedMode 1
        // Left soft during the tutorial is Skip. handleInput puts back the values held before the
        // tutorial started: inputMode 1, autoRepeat, rowSteps 2, columnSteps 4, snappingBack and
        // the slide offsets 5 and 6. It then enters mode 1 at state 3, subState 9.
        Game.keyState = LEFT_SOFT;
        Game.handleInput();

        assertEquals(1, Game.mode);
        assertEquals(1, Game.inputMode);
        assertTrue(Game.autoRepeat);
        assertEquals(2, PuzzleCanvas.rowSteps);
        assertEquals(4, PuzzleCanvas.columnSteps);
        assertTrue(PuzzleCanvas.snappingBack);
        assertEquals(5, PuzzleCanvas.slideX);
        assertEquals(6, PuzzleCanvas.slideY);
        assertEquals("level-end sequence", 3, Game.state);
        assertEquals(9, Game.subState);
    }

    // Tutorial rule: the scripted demo presses down x3, up x3, then Next; the blast waits for the board to settle.
    @Test
    public void tutorialScriptPressesItsKeysInOrder() {
        // Starting at step 1, each advanceTutorial call writes one scripted key into keyState.
        // Seven calls leave the step at 7, where the script holds on Next.
        Game.inTutorial = true;
        Game.tutorialLabel = -1;
        Game.tutorialStep = 1;
        int[] expected = {DOWN, DOWN, DOWN, UP, UP, UP, RIGHT_SOFT};
        for (int i = 0; i < expected.length; i++) {
            Game.advanceTutorial();
            assertEquals("step " + i, expected[i], Game.keyState);
        }
        assertEquals("waits on Next", 7, Game.tutorialStep);

        Game.tutorialStep = 28;
        Game.tutorialRefillIndex = 5;
        Game.keyState = 0;
        // While activeTrailMask is nonzero, step 28 writes no key and the step stays at 28. Once
        // the mask is 0, the same call presses FIRE, moves to step 29 and resets
        // tutorialRefillIndex from 5 to 0.
        PuzzleCanvas.activeTrailMask = 1;
        Game.advanceTutorial();
        assertEquals(0, Game.keyState);
        assertEquals(28, Game.tutorialStep);
        PuzzleCanvas.activeTrailMask = 0;
        Game.advanceTutorial();
        assertEquals(FIRE, Game.keyState);
        assertEquals(29, Game.tutorialStep);
        assertEquals(0, Game.tutorialRefillIndex);
    }

    // Play with a saved slot -> Continue loads the slot and resumes play (exitMenu stops at the hidden soft-key table).
    @Test
    public void continueLoadsTheSavedBoard() {
        // The slot record is a 39-byte header followed by 8 bytes per layer, most significant byte
        // first. Every byte not written here is 0, so each other layer must load as 0.
        byte[] rec = new byte[39 + PuzzleCanvas.layerCount * 8];
        rec[1] = 4;                 // level
        rec[5] = (byte) 0xFF;       // pending action 255 -> -1
        rec[7] = 1;                 // lives
        rec[10] = 0x04;             // score 1234
        rec[11] = (byte) 0xD2;
        rec[39 + 7] = 0x3F;         // layer 0: top row
        rec[39 + 8 * 26] = 0x12;    // last layer: high byte
        PuzzleCanvas.saveRecord("", rec, 0, rec.length);
        // chosenMode 3 becomes the mode on Continue. suspended and the filled boards are set
        // first, so the asserts can show that Continue cleared the one and replaced the other.
        Game.chosenMode = 3;
        Game.state = 0;
        Game.suspended = true;
        PuzzleCanvas.currentState = 0;
        fillBoards(0x7L);

        // The load and the switch to play both finish before the throw, so the asserts below see
        // their results.
        assertThrows(RuntimeException.class, () -> pressFireOnScreen(2));

        assertEquals(3, Game.mode);
        assertEquals(4, Game.currentLevel);
        // In the slot layout, byte 5 is bigGemKind, so the 0xFF written above reads back as -1.
        assertEquals(-1, PuzzleCanvas.bigGemKind);
        assertEquals(1, PuzzleCanvas.lives);
        // The score is bytes 8 to 11, big-endian: 0x00, 0x00, 0x04, 0xD2 gives 4*256 + 210 = 1234.
        assertEquals(1234, PuzzleCanvas.score);
        for (int i = 0; i < PuzzleCanvas.layerCount; i++) {
            // Byte 7 of layer 0 is its lowest byte, so that layer loads as 0x3F. Byte 0 of layer
            // 26 is its highest byte, so that layer loads as 0x12 << 56.
            long want = i == 0 ? 0x3FL : i == 26 ? 0x12L << 56 : 0L;
            assertEquals("layer " + i, want, PuzzleCanvas.bitBoards[i]);
            // Game.savedBoard receives the same layers as bitBoards when the slot loads.
            assertEquals("snapshot " + i, want, Game.savedBoard[i]);
        }
        assertEquals("play state", 4, Game.state);
        assertEquals(0, Game.subState);
        assertEquals(1, PuzzleCanvas.currentState);
        assertFalse(Game.suspended);
    }

    /** Records added to any store while saving (the settings record replaces the slot in the one "" store). */
    private static List<byte[]> recordWrites() {
        // Keeps only RECORD_ADD events, in the order the adds happen, each read from the store at
        // that moment. A failed read is rethrown as AssertionError so it fails the test; the other
        // callbacks do nothing.
        final List<byte[]> written = new ArrayList<byte[]>();
        MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
            public void recordEvent(int type, long time, RecordStore rs, int id) {
                if (type == RECORD_ADD) {
                    try {
                        written.add(rs.getRecord(id));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
            public void recordStoreEvent(int type, long time, String name) {}
            public void recordAdded(RecordStore rs, int id) {}
            public void recordChanged(RecordStore rs, int id) {}
            public void recordDeleted(RecordStore rs, int id) {}
        });
        return written;
    }

    // Save rule: the slot record's byte layout, and saveGame -> loadGame gives back the run (255 -> -1).
    @Test
    public void slotRecordLayoutRoundTrips() {
        // Each value is chosen so its bytes can be told apart. score 0x01020304 and
        // totalGemsCleared 0x1122334455667788 show the byte order, while 70000, 300, 513 and
        // 0x0ABC each need more than one byte.
        Game.mode = 1;
        Game.currentLevel = 12;
        PuzzleCanvas.coverChanceCap = 55;
        PuzzleCanvas.maxCovers = 10;
        PuzzleCanvas.bigGemPos = -1;
        PuzzleCanvas.bigGemKind = 4;
        PuzzleCanvas.bigGemAllowed = false;
        PuzzleCanvas.lives = 3;
        PuzzleCanvas.score = 0x01020304;
        PuzzleCanvas.levelEndBonus = 70000;
        PuzzleCanvas.gameDifficulty = 2;
        PuzzleCanvas.energyGoal = 300;
        PuzzleCanvas.energy = 45;
        PuzzleCanvas.totalGemsCleared = 0x1122334455667788L;
        Game.bigGemMatchTotal = 513;
        Game.bombsMatched = 7;
        Game.bigGemMatchesThisGame = 1;
        PuzzleCanvas.gamesPlayed = 40;
        Game.extraLivesAwarded = 0x0ABC;
        for (int i = 0; i < PuzzleCanvas.layerCount; i++) {
            // Layer i gets i+1 in bits 48 and up and 0xC3 shifted left by i. Every layer therefore
            // differs from the others and has both a high byte and a low byte set.
            PuzzleCanvas.bitBoards[i] = ((long) (i + 1) << 48) | (0xC3L << i);
        }
        long[] board = PuzzleCanvas.bitBoards.clone();
        Game.snapshotBoard();
        List<byte[]> written = recordWrites();
        // Lets saveGame run to its end, past its enterScreen(0) step.
        Game.skipMenuOnSave = true;
        Game.saveGame();

        // With mode 1, saveGame writes the slot record first and the settings record second. The
        // settings test below saves with mode 0.
        assertEquals("slot then settings", 2, written.size());
        byte[] slot = written.get(0);
        assertEquals(39 + 8 * PuzzleCanvas.layerCount, slot.length);
        // Header fields, multi-byte ones big-endian: byte 1 level, 2 coverChanceCap, 3 maxCovers,
        // 4 bigGemPos, 5 bigGemKind, 6 bigGemAllowed, 7 lives, 8-11 score, 12-15 levelEndBonus
        // (70000 = 0x00011170), 16 gameDifficulty, 17-18 energyGoal (300 = 0x012C), 19-20 energy,
        // 21-28 totalGemsCleared, 29-30 bigGemMatchTotal (513 = 0x0201), 31-32 bombsMatched, 33-34
        // bigGemMatchesThisGame, 35-36 gamesPlayed, 37-38 extraLivesAwarded.
        byte[] head = {0, 12, 55, 10, -1, 4, 0, 3, 1, 2, 3, 4, 0, 1, 0x11, 0x70, 2, 1, 0x2C, 0, 45,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 2, 1, 0, 7, 0, 1, 0, 40, 0x0A, (byte) 0xBC};
        for (int i = 0; i < head.length; i++) {
            assertEquals("byte " + i, head[i], slot[i]);
        }
        for (int b = 0; b < 8; b++) {
            // Layer bytes run most significant first, so byte b is the value shifted right by 56 -
            // 8b.
            assertEquals("layer 0 byte " + b, (byte) (board[0] >>> (56 - 8 * b)), slot[39 + b]);
            assertEquals("layer 26 byte " + b, (byte) (board[26] >>> (56 - 8 * b)), slot[39 + 8 * 26 + b]);
        }

        PuzzleCanvas.saveRecord("", slot, 0, slot.length); // back in the store the slot shares with the settings
        // Every field is zeroed or flipped here, so the asserts pass only if loadGame writes each
        // one back.
        Game.currentLevel = PuzzleCanvas.coverChanceCap = PuzzleCanvas.maxCovers = PuzzleCanvas.bigGemPos = 0;
        PuzzleCanvas.bigGemKind = PuzzleCanvas.lives = PuzzleCanvas.score = PuzzleCanvas.levelEndBonus = 0;
        PuzzleCanvas.gameDifficulty = PuzzleCanvas.energyGoal = PuzzleCanvas.energy = 0;
        Game.bigGemMatchTotal = Game.bombsMatched = Game.bigGemMatchesThisGame = PuzzleCanvas.gamesPlayed = Game.extraLivesAwarded = 0;
        PuzzleCanvas.bigGemAllowed = true;
        PuzzleCanvas.totalGemsCleared = 0L;
        fillBoards(0L);

        // loadGame returns true for a full-length record. resumeCanvasState 1 afterwards is the
        // in-play canvas state to return to.
        assertTrue(Game.loadGame());
        assertEquals(12, Game.currentLevel);
        assertEquals(55, PuzzleCanvas.coverChanceCap);
        assertEquals(10, PuzzleCanvas.maxCovers);
        assertEquals(-1, PuzzleCanvas.bigGemPos);
        assertEquals(4, PuzzleCanvas.bigGemKind);
        assertFalse(PuzzleCanvas.bigGemAllowed);
        assertEquals(3, PuzzleCanvas.lives);
        assertEquals(0x01020304, PuzzleCanvas.score);
        assertEquals(70000, PuzzleCanvas.levelEndBonus);
        assertEquals(2, PuzzleCanvas.gameDifficulty);
        assertEquals(300, PuzzleCanvas.energyGoal);
        assertEquals(45, PuzzleCanvas.energy);
        assertEquals(0x1122334455667788L, PuzzleCanvas.totalGemsCleared);
        assertEquals(513, Game.bigGemMatchTotal);
        assertEquals(7, Game.bombsMatched);
        assertEquals(1, Game.bigGemMatchesThisGame);
        assertEquals(40, PuzzleCanvas.gamesPlayed);
        assertEquals(0x0ABC, Game.extraLivesAwarded);
        assertArrayEquals(board, PuzzleCanvas.bitBoards);
        assertEquals(1, PuzzleCanvas.resumeCanvasState);
    }

    // Save rule: the settings record's layout, and saveGame (no run: mode 0) -> loadSettings gives it back.
    @Test
    public void settingsRecordLayoutRoundTrips() {
        PuzzleCanvas.setSoundEnabled(true);
        Game.language = 3;
        Game.inputMode = 0;
        Game.autoRepeat = true;
        Game.tutorialSeen = true;
        // Thirty name chars fill 10 rows of three, with row j taking highNames[3j] to
        // highNames[3j+2].
        for (int i = 0; i < 30; i++) {
            Game.highNames[i] = (char) ('A' + i % 26);
        }
        // The assertArrayEquals below then proves this char reads back unchanged.
        Game.highNames[3] = '\u00c4'; // a letter whose low byte is past 127
        for (int j = 0; j < 10; j++) {
            // Score j is 0x0203 plus j in the third byte, so row 9 stores 0, 9, 2, 3.
            Game.highScores[j] = 0x010000 * j + 0x0203;
        }
        for (int k = 0; k < PuzzleCanvas.achievementUnlocked.length; k++) {
            PuzzleCanvas.achievementUnlocked[k] = k % 5 == 0;
        }
        Game.bigGemTipUnseen = false;
        Game.hintTipUnseen = true;
        Game.coverTipUnseen = false;
        Game.bombTipUnseen = true;
        char[] names = Game.highNames.clone();
        int[] scores = Game.highScores.clone();
        Game.skipMenuOnSave = true;
        Game.saveGame();

        byte[] rec = PuzzleCanvas.loadRecord("");
        // The settings record is 127 bytes. It holds 5 flag bytes (sound, language, inputMode,
        // autoRepeat, tutorialSeen), then 10 high-score rows of 10 bytes, then 18 achievement
        // bytes from offset 105, then 4 tip bytes from offset 123.
        assertEquals(5 + 10 * 10 + 18 + 4, rec.length);
        // Each row is three chars written low byte first, then the score as 4 big-endian bytes.
        // Row 0 holds 'A', 'B', 'C' and 0x00000203.
        byte[] head = {1, 3, 0, 1, 1, 'A', 0, 'B', 0, 'C', 0, 0, 0, 2, 3};
        for (int i = 0; i < head.length; i++) {
            assertEquals("byte " + i, head[i], rec[i]);
        }
        // Row 9 starts at 5 + 9*10 = 95. It holds highNames[27] to highNames[29], which are 'B',
        // 'C', 'D' since 'A' + 27 % 26 = 'B', and the score 9*0x10000 + 0x0203.
        byte[] row9 = {'B', 0, 'C', 0, 'D', 0, 0, 9, 2, 3};
        for (int i = 0; i < row9.length; i++) {
            assertEquals("row 9 byte " + i, row9[i], rec[95 + i]);
        }
        for (int k = 0; k < 18; k++) {
            assertEquals("achievement " + k, k % 5 == 0 ? 1 : 0, rec[105 + k]);
        }
        // The tips are stored in the order bigGem, hint, cover, bomb, so false, true, false, true
        // become 0, 1, 0, 1.
        assertArrayEquals(new byte[] {0, 1, 0, 1}, new byte[] {rec[123], rec[124], rec[125], rec[126]});

        PuzzleCanvas.setSoundEnabled(false);
        Game.language = 0;
        Game.inputMode = 1;
        Game.autoRepeat = Game.tutorialSeen = false;
        java.util.Arrays.fill(Game.highNames, ' ');
        java.util.Arrays.fill(Game.highScores, 0);
        java.util.Arrays.fill(PuzzleCanvas.achievementUnlocked, true);
        Game.bigGemTipUnseen = Game.coverTipUnseen = true;
        Game.hintTipUnseen = Game.bombTipUnseen = false;
        // Every field was set to the opposite or a blank value above, so each assert below shows
        // that loadSettings read it back from the record.
        Game.loadSettings();

        assertTrue(PuzzleCanvas.isSoundEnabled());
        assertEquals(3, Game.language);
        assertEquals(0, Game.inputMode);
        assertTrue(Game.autoRepeat);
        assertTrue(Game.tutorialSeen);
        assertArrayEquals(names, Game.highNames);
        assertArrayEquals(scores, Game.highScores);
        for (int k = 0; k < PuzzleCanvas.achievementUnlocked.length; k++) {
            assertEquals("achievement " + k, k % 5 == 0, PuzzleCanvas.achievementUnlocked[k]);
        }
        assertFalse(Game.bigGemTipUnseen);
        assertTrue(Game.hintTipUnseen);
        assertFalse(Game.coverTipUnseen);
        assertTrue(Game.bombTipUnseen);
    }

    // Load rule: loadGame with no record fails; a short record resets the run's fields to a fresh state.
    @Test
    public void loadGameFailsOnMissingOrShortRecord() {
        Game.mode = 1;
        // setUp emptied the store, so there is no record and loadGame returns false.
        assertFalse(Game.loadGame());

        // This record is 20 bytes, shorter than the 39-byte header. loadGame still returns false,
        // and the asserts show it resets the run fields instead of taking the values in these
        // bytes, such as level 9 and lives 1.
        byte[] rec = {0, 9, 7, 5, 3, 2, 1, 1, 0, 0, 0, 50, 0, 0, 0, 60, 1, 0, 30, 0};
        PuzzleCanvas.saveRecord("", rec, 0, rec.length);
        PuzzleCanvas.energy = 77;
        PuzzleCanvas.resumeCanvasState = 5;
        assertFalse(Game.loadGame());

        assertEquals(-1, Game.currentLevel);
        assertEquals(0, PuzzleCanvas.coverChanceCap);
        assertEquals(0, PuzzleCanvas.maxCovers);
        assertEquals(-1, PuzzleCanvas.bigGemPos);
        assertEquals(-1, PuzzleCanvas.bigGemKind);
        assertFalse(PuzzleCanvas.bigGemAllowed);
        assertEquals(2, PuzzleCanvas.lives);
        assertEquals(0, PuzzleCanvas.score);
        assertEquals(0, PuzzleCanvas.levelEndBonus);
        assertEquals(0, PuzzleCanvas.gameDifficulty);
        assertEquals(0, PuzzleCanvas.energyGoal);
        assertEquals(0, PuzzleCanvas.energy);
        assertEquals(-1, PuzzleCanvas.resumeCanvasState);
    }
}
