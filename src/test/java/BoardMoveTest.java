import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Selecting, shifting, shaking and snapping back lines; covers dropping in; the shift rules. */
public class BoardMoveTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static int L3, LAST;
    private static long[] B;

    @BeforeClass
    public static void boot() {
        Emulator.start();
        L3 = PuzzleCanvas.INDEX_3;
        LAST = PuzzleCanvas.layerCount - 1;
        B = PuzzleCanvas.bitBoards;
    }

    @Before
    public void setUp() {
        Arrays.fill(B, 0L);
        PuzzleCanvas.bigGemPos = -1;
        PuzzleCanvas.groupCount = 0;
        PuzzleCanvas.comboLevel = 1;
        PuzzleCanvas.replacingBoard = false;
        PuzzleCanvas.snappingBack = false;
        PuzzleCanvas.columnSteps = PuzzleCanvas.rowSteps = PuzzleCanvas.slideX = PuzzleCanvas.slideY = 0;
        PuzzleCanvas.slideColumn = PuzzleCanvas.pairedSlideColumn = PuzzleCanvas.slideRow = PuzzleCanvas.pairedSlideRow = -1;
        PuzzleCanvas.lastCursorColumn = PuzzleCanvas.lastCursorRow = -1;
        PuzzleCanvas.menuFlags = PuzzleCanvas.menuInputFlags = 0;
        PuzzleCanvas.droppingCoverMask = 0L;
        PuzzleCanvas.firstCoverRingSize = PuzzleCanvas.secondCoverRingSize = -1;
        PuzzleCanvas.skipNext = false;
        PuzzleCanvas.coverSpawnAllowed = true;
        for (int code : new int[] {UP, DOWN, LEFT, RIGHT, FIRE}) {
            PuzzleCanvas.instance.keyReleased(code);
        }
        PuzzleCanvas.takePressedKeys();
        Arrays.fill(PuzzleCanvas.achievementUnlocked, true); // no achievement pop-up (state 11) between frames
        Game.inTutorial = Game.suspended = Game.cursorFlipPending = Game.tipPending = Game.achievementPending = Game.autoRepeat = false;
        Game.slideOvershoot = Game.cooldown = Game.idleFrames = Game.eventCount = Game.subState = 0;
        Game.autoClearDelay = -1;
        Game.inputMode = 1;
        Game.mode = 1;
        Game.setState(4);
        PuzzleCanvas.enterState(1);
    }

    /** One frame of the game loop with the key pressed and released before it, as the host delivers it. */
    private static void key(int code) {
        PuzzleCanvas.instance.keyPressed(code);
        PuzzleCanvas.instance.keyReleased(code);
        Game.updateFrame();
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.updateFrame();
        }
    }

    private static void piece(int topLeft) {
        PuzzleCanvas.bigGemPos = topLeft;
        B[PuzzleCanvas.bigGemLayer] = 195L << topLeft;
    }

    private static long bits(int... cells) {
        long m = 0L;
        for (int c : cells) {
            m |= 1L << c;
        }
        return m;
    }

    /** Arrows move the selected column (wrapping), FIRE toggles to a row and back to the remembered column. */
    @Test
    public void arrowsSelectALineAndFireTogglesRowAndColumn() {
        PuzzleCanvas.setCursor(-1, 3);
        B[L3] = bits(0, 20);
        key(LEFT);
        assertEquals(2, PuzzleCanvas.cursorCol);
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(5, PuzzleCanvas.cursorCol);
        assertEquals(-1, PuzzleCanvas.cursorRow);
        key(FIRE);
        frames(1);
        assertEquals(-1, PuzzleCanvas.cursorCol);
        assertEquals(2, PuzzleCanvas.cursorRow);
        key(FIRE);
        frames(1);
        assertEquals(5, PuzzleCanvas.cursorCol);
        assertEquals(-1, PuzzleCanvas.cursorRow);
        key(FIRE);
        frames(1);
        key(UP);
        key(UP);
        key(UP);
        assertEquals(5, PuzzleCanvas.cursorRow);
        assertEquals(-1, PuzzleCanvas.cursorCol);
        assertEquals(bits(0, 20), B[L3]);
        assertEquals(4, Game.state);
        assertEquals(0, PuzzleCanvas.columnSteps + PuzzleCanvas.rowSteps);
    }

    /** Selection rule: the 2x2 piece is one two-wide stop, always named by its left column / top row. */
    @Test
    public void selectionTreatsThePieceAsOneStop() {
        piece(8); // rows 1-2, columns 2-3
        PuzzleCanvas.setCursor(-1, 1);
        key(RIGHT);
        assertEquals(2, PuzzleCanvas.cursorCol);
        key(RIGHT);
        assertEquals(4, PuzzleCanvas.cursorCol);
        key(LEFT);
        assertEquals(2, PuzzleCanvas.cursorCol);
        PuzzleCanvas.setCursor(3, -1);
        key(UP);
        assertEquals(1, PuzzleCanvas.cursorRow);
        key(DOWN);
        assertEquals(3, PuzzleCanvas.cursorRow);
    }

    /** UP on a column slides it for three frames, then every layer of that column moves up one, row 0 wrapping to row 5;
     *  with no match (input mode 1) it slides on until it has gone all the way round. */
    @Test
    public void upShiftsTheColumnThroughTheFrameLoop() {
        PuzzleCanvas.setCursor(-1, 1);
        B[L3] = bits(1, 19, 2);
        B[LAST] = bits(31);
        key(UP);
        assertEquals(5, Game.state);
        assertEquals(1, PuzzleCanvas.slideColumn);
        assertEquals(1, PuzzleCanvas.columnSteps);
        frames(1);
        assertEquals(5, Game.state);
        assertEquals(bits(1, 19, 2), B[L3]);
        frames(1);
        assertEquals(5, Game.state);
        assertEquals(bits(31, 13, 2), B[L3]);
        assertEquals(bits(25), B[LAST]);
        assertEquals(2, PuzzleCanvas.columnSteps);
        frames(10);
        assertEquals(5, Game.state);
        frames(1);
        assertEquals(4, Game.state);
        assertEquals(1, PuzzleCanvas.currentState);
        assertEquals(0, PuzzleCanvas.slideY);
        assertEquals(bits(1, 19, 2), B[L3]);
        assertEquals(bits(31), B[LAST]);
        assertEquals(6, PuzzleCanvas.columnSteps);
    }

    /** A row with a cover shakes (state 9 for five frames) instead of moving, and nothing on the board moves. */
    @Test
    public void aCoveredRowShakesInsteadOfMoving() {
        Game.inputMode = 0;
        PuzzleCanvas.setCursor(2, -1);
        B[PuzzleCanvas.coverLayer] = bits(14);
        B[L3] = bits(12, 17);
        key(RIGHT);
        assertEquals(9, Game.state);
        assertEquals(4, PuzzleCanvas.slideX);
        assertEquals(2, PuzzleCanvas.slideRow);
        frames(3);
        assertEquals(9, Game.state);
        frames(1);
        assertEquals(4, Game.state);
        assertEquals(1, PuzzleCanvas.currentState);
        assertEquals(0, PuzzleCanvas.slideX);
        assertEquals(0, PuzzleCanvas.rowSteps);
        assertEquals(bits(12, 17), B[L3]);
        assertEquals(bits(14), B[PuzzleCanvas.coverLayer]);
    }

    /** FIRE on a row moved right twice with no match slides it back left two cells, then play resumes. */
    @Test
    public void fireSnapsBackAMoveWithoutMatch() {
        PuzzleCanvas.setCursor(4, -1);
        PuzzleCanvas.slideRow = 4;
        PuzzleCanvas.rowSteps = -2;
        B[L3] = bits(24, 29, 0);
        B[LAST] = bits(26);
        key(FIRE);
        assertTrue(PuzzleCanvas.snappingBack);
        assertEquals(5, Game.state);
        frames(4);
        assertEquals(5, Game.state);
        assertEquals(bits(29, 28, 0), B[L3]);
        frames(1);
        assertEquals(4, Game.state);
        assertEquals(1, PuzzleCanvas.currentState);
        assertFalse(PuzzleCanvas.snappingBack);
        assertEquals(0, PuzzleCanvas.rowSteps);
        assertEquals(0, PuzzleCanvas.slideX);
        assertEquals(bits(28, 27, 0), B[L3]);
        assertEquals(bits(24), B[LAST]);
    }

    /** spawnCover drops a cover on a free cell (never the piece) when under the level cap and the chance holds. */
    @Test
    public void spawnCoverDropsACoverWithinCapAndChance() {
        piece(14);
        long free = bits(0, 35);
        B[PuzzleCanvas.coverLayer] = 0xFFFFFFFFFL & ~free & ~B[PuzzleCanvas.bigGemLayer]; // 30 covers
        long covers = B[PuzzleCanvas.coverLayer];
        PuzzleCanvas.coverChanceCap = 200;
        Game.coverChance = 500;
        PuzzleCanvas.maxCovers = 0; // what the hidden level table leaves: no covers at all
        assertFalse(PuzzleCanvas.spawnCover(B));
        PuzzleCanvas.maxCovers = 30; // cap reached
        assertFalse(PuzzleCanvas.spawnCover(B));
        assertEquals(covers, B[PuzzleCanvas.coverLayer]);
        assertEquals(500, Game.coverChance);
        PuzzleCanvas.maxCovers = 31;
        assertTrue(PuzzleCanvas.spawnCover(B));
        assertEquals(110, Game.coverChance); // capped at coverChanceCap 200, less 3 per cover
        long added = B[PuzzleCanvas.coverLayer] & ~covers;
        assertEquals(1, Long.bitCount(added));
        assertEquals(added, added & free);
        assertEquals(added, PuzzleCanvas.droppingCoverMask);
        assertEquals(PuzzleCanvas.canvasWidth, PuzzleCanvas.firstCoverRingSize);
        assertEquals(301, Game.eventQueue[Game.eventCount - 1]);
        // one cover still falling: no second one
        assertFalse(PuzzleCanvas.spawnCover(B));
        assertEquals(covers | added, B[PuzzleCanvas.coverLayer]);
    }

    /** Rule: shifting wraps around in every layer; other lines stay. */
    @Test
    public void shiftsWrapAroundInEveryLayer() {
        B[L3] = bits(5, 0, 11);
        B[LAST] = bits(3);
        PuzzleCanvas.shiftRow(0, true, B, false);
        assertEquals(bits(0, 1, 11), B[L3]);
        assertEquals(bits(4), B[LAST]);
        PuzzleCanvas.shiftRow(0, false, B, false);
        assertEquals(bits(5, 0, 11), B[L3]);
        B[L3] = bits(35, 5, 4);
        B[LAST] = bits(11);
        PuzzleCanvas.shiftColumn(5, true, B, false);
        assertEquals(bits(5, 11, 4), B[L3]);
        assertEquals(bits(17), B[LAST]);
        PuzzleCanvas.shiftColumn(5, false, B, false);
        assertEquals(bits(35, 5, 4), B[L3]);
        assertEquals(-1, PuzzleCanvas.bigGemPos);
    }

    /** Rule: a line through the 2x2 piece moves two lines wide and carries the piece, which never wraps. */
    @Test
    public void thePieceMakesTheShiftTwoLinesWide() {
        piece(8); // rows 1-2, columns 2-3
        B[L3] = bits(32, 3, 4);
        PuzzleCanvas.shiftColumn(3, true, B, false);
        assertEquals(14, PuzzleCanvas.bigGemPos);
        assertEquals(195L << 14, B[PuzzleCanvas.bigGemLayer]);
        assertEquals(bits(2, 9, 4), B[L3]);
        PuzzleCanvas.shiftColumn(2, false, B, false); // by its left column: both move back up
        assertEquals(8, PuzzleCanvas.bigGemPos);
        assertEquals(195L << 8, B[PuzzleCanvas.bigGemLayer]);
        assertEquals(bits(32, 3, 4), B[L3]);

        setUp();
        piece(26); // rows 4-5: no room below
        B[L3] = bits(2, 3);
        long[] before = B.clone();
        PuzzleCanvas.shiftColumn(2, true, B, false);
        assertArrayEquals(before, B);
        assertEquals(26, PuzzleCanvas.bigGemPos);

        setUp();
        piece(4); // rows 0-1, columns 4-5
        B[L3] = bits(0, 6, 12);
        before = B.clone();
        PuzzleCanvas.shiftRow(0, true, B, false);
        assertArrayEquals(before, B);
        PuzzleCanvas.shiftRow(1, false, B, false);
        assertEquals(3, PuzzleCanvas.bigGemPos);
        assertEquals(195L << 3, B[PuzzleCanvas.bigGemLayer]);
        assertEquals(bits(5, 11, 12), B[L3]);
        PuzzleCanvas.shiftRow(0, true, B, false);
        assertEquals(4, PuzzleCanvas.bigGemPos);
        assertArrayEquals(before, B);

        setUp();
        piece(4);
        B[L3] = bits(34, 35, 33);
        PuzzleCanvas.shiftColumn(5, true, B, false);
        assertEquals(10, PuzzleCanvas.bigGemPos);
        assertEquals(195L << 10, B[PuzzleCanvas.bigGemLayer]);
        assertEquals(bits(4, 5, 33), B[L3]);

        // in play, UP on the piece at the top row gives sparks, not a move
        setUp();
        Game.inputMode = 0;
        piece(2);
        PuzzleCanvas.setCursor(-1, 2);
        key(UP);
        assertEquals(4, Game.state);
        assertEquals(0, PuzzleCanvas.columnSteps);
        assertEquals(195L << 2, B[PuzzleCanvas.bigGemLayer]);
    }

    /** Rule: bigGemColumnSide takes a column, bigGemRowSide a row; +1 on the piece's first line, -1 on its second. */
    @Test
    public void bigGemSidesPointToThePiecesOtherLine() {
        piece(8); // rows 1-2, columns 2-3
        int[] byCol = new int[8], byRow = new int[8];
        for (int i = -1; i < 7; i++) {
            byCol[i + 1] = PuzzleCanvas.bigGemColumnSide(i, B);
            byRow[i + 1] = PuzzleCanvas.bigGemRowSide(i, B);
        }
        assertArrayEquals(new int[] {0, 0, 0, 1, -1, 0, 0, 0}, byCol);
        assertArrayEquals(new int[] {0, 0, 1, -1, 0, 0, 0, 0}, byRow);
        piece(28); // rows 4-5, columns 4-5
        assertEquals(1, PuzzleCanvas.bigGemColumnSide(4, B));
        assertEquals(-1, PuzzleCanvas.bigGemColumnSide(5, B));
        assertEquals(-1, PuzzleCanvas.bigGemRowSide(5, B));
        piece(0);
        assertEquals(1, PuzzleCanvas.bigGemColumnSide(0, B));
        assertEquals(-1, PuzzleCanvas.bigGemRowSide(1, B));
    }

    /** Rule: a cover locks its row and column; on the piece it locks both lines of the pair. */
    @Test
    public void coversLockTheirLinesAndThePiecesPair() {
        B[PuzzleCanvas.coverLayer] = bits(14); // row 2, column 2
        assertTrue(PuzzleCanvas.isColumnBlocked(B, 2));
        assertFalse(PuzzleCanvas.isColumnBlocked(B, 1));
        assertTrue(PuzzleCanvas.isRowBlocked(B, 2));
        assertFalse(PuzzleCanvas.isRowBlocked(B, 3));

        piece(8); // rows 1-2, columns 2-3
        B[PuzzleCanvas.coverLayer] = bits(21); // row 3, column 3
        assertTrue(PuzzleCanvas.isColumnBlocked(B, 2));
        assertTrue(PuzzleCanvas.isColumnBlocked(B, 3));
        assertFalse(PuzzleCanvas.isColumnBlocked(B, 4));
        assertFalse(PuzzleCanvas.isRowBlocked(B, 2));
        B[PuzzleCanvas.coverLayer] = bits(7); // row 1, column 1
        assertTrue(PuzzleCanvas.isRowBlocked(B, 2));
        assertTrue(PuzzleCanvas.isRowBlocked(B, 1));
        assertFalse(PuzzleCanvas.isColumnBlocked(B, 2));
        B[PuzzleCanvas.coverLayer] = bits(35);
        assertTrue(PuzzleCanvas.isRowBlocked(B, 5));
        assertTrue(PuzzleCanvas.isColumnBlocked(B, 5));
    }
}
