import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11, 13, 15, 16 and the rules under them: scores, lives, energy, bombs, blasts, falls, chains. */
public class MatchAndScoreTest {
    // gemKindCount is 0, so there are no gem layers: a spare layer stands in for the kind of a match.
    static int GEM;
    static long[] B;

    @BeforeClass
    public static void startHost() {
        Emulator.start(); // before PuzzleCanvas's static initializer
        GEM = PuzzleCanvas.INDEX_3;
        B = PuzzleCanvas.bitBoards;
    }

    @AfterClass
    public static void giveBackDefaults() {
        Arrays.fill(PuzzleCanvas.claimedSlots, false);
        Game.autoDrop = true;
    }

    @Before
    public void resetGame() {
        Game.running = false; // no game loop beside the test
        PuzzleCanvas.takePressedKeys();
        Arrays.fill(B, 0L);
        Arrays.fill(PuzzleCanvas.lineFlags, false);
        Arrays.fill(PuzzleCanvas.claimedSlots, true); // no achievement pop-up interferes
        Arrays.fill(Game.achievements, false);
        PuzzleCanvas.groupCount = 0;
        PuzzleCanvas.cursorIndex = -1;
        PuzzleCanvas.cursorRow = -1;
        PuzzleCanvas.cursorCol = 3;
        PuzzleCanvas.comboLevel = 1;
        PuzzleCanvas.cameraX = -1;
        PuzzleCanvas.targetMatch = -1;
        PuzzleCanvas.combo = 0;
        PuzzleCanvas.elapsedTime = 0;
        PuzzleCanvas.dropCounter = 0;
        PuzzleCanvas.colCount = 20;
        PuzzleCanvas.displayScore = 0;
        PuzzleCanvas.difficulty = 2;
        PuzzleCanvas.cheatsEnabled = false;
        PuzzleCanvas.dialogLocked = false;
        PuzzleCanvas.animFlags = 0;
        PuzzleCanvas.drawFlags = 0;
        PuzzleCanvas.elapsedTicks = 0L;
        PuzzleCanvas.collectAnim = -1;
        PuzzleCanvas.bonusFlashTimer = -1;
        PuzzleCanvas.fullLineMatched = false;
        PuzzleCanvas.actionPending = false;
        PuzzleCanvas.offsetX = PuzzleCanvas.rowSteps = PuzzleCanvas.slideX = PuzzleCanvas.slideY = 0;
        PuzzleCanvas.flagP = false;
        PuzzleCanvas.dialogState = 0;
        PuzzleCanvas.enterState(1);
        Game.mode = 1;
        Game.selectedLevel = 1;
        Game.subState = 0;
        Game.inBonus = false;
        Game.levelCleared = false;
        Game.gameOver = false;
        Game.eventCount = 0;
        Game.cooldown = 0;
        Game.scoreDone = false;
        Game.autoDrop = false; // first tips already seen
        Game.autoRepeat = false;
        Game.pendingSwap = false;
        Game.pendingClear = false;
        Game.hitFlag = false;
        Game.clearedMask = 0L;
        Game.unlocked = 0;
        Game.bonus = 0;
        Game.keyState = 0;
        Game.setState(4);
    }

    private static void match(int i, long cells) {
        PuzzleCanvas.bitMasks[i] = cells;
        PuzzleCanvas.bitCounts[i] = GEM;
        B[GEM] |= cells;
        PuzzleCanvas.groupCount = i + 1;
        B[PuzzleCanvas.clearedLayer] |= cells; // as resolveMatches marks them (settleBoard called alone)
    }

    /** One frame of the game loop; paintBoard would then report the falling cells settled. */
    private static void frame() {
        Game.updateFrame();
        PuzzleCanvas.allFits = true;
    }

    private static void press(int action) {
        int code = PuzzleCanvas.instance.getKeyCode(action);
        PuzzleCanvas.instance.keyPressed(code);
        frame();
        PuzzleCanvas.instance.keyReleased(code);
    }

    @Test
    public void job11FireOnMatchClearsScoresAndTheBoardFalls() {
        match(0, 0xF000L); // cells 12..15
        B[PuzzleCanvas.clearedLayer] = 0L;
        B[PuzzleCanvas.coverLayer] = 1L << 13; // a cover on the match
        press(Canvas.FIRE);
        assertEquals(6, Game.state);
        frame();
        frame();
        assertEquals(6, Game.state);
        frame(); // tick 3: resolveMatches, settleBoard
        assertEquals(8, Game.state);
        assertEquals(250 + 65, PuzzleCanvas.combo);
        assertEquals(4, PuzzleCanvas.dropCounter);
        assertEquals(0L, B[GEM] | B[PuzzleCanvas.coverLayer] | B[PuzzleCanvas.clearedLayer]);
        for (int c = 0; c < 6; c++) {
            int d = c < 4 ? 1 : 0;
            assertEquals(d, PuzzleCanvas.cellCounts[c]);
            assertEquals(d, PuzzleCanvas.cellCounts[c + 6]);
            assertEquals(0, PuzzleCanvas.cellCounts[c + 18]);
        }
        assertEquals(2, PuzzleCanvas.energyPoints);
        frame();
        frame();
        frame();
        assertEquals(8, Game.state);
        frame(); // tick 3 > energyPoints: fall done; no gem kinds (H10), so resolveGroups finds no group and no move is left
        assertEquals(10, Game.state);
        assertEquals(0, PuzzleCanvas.groupCount);
    }

    @Test
    public void groupOfFiveLeavesABombAndAFullLineIsNoted() {
        match(0, 0x1FL);
        B[PuzzleCanvas.clearedLayer] = 0L;
        Game.resolveMatches();
        long bomb = B[PuzzleCanvas.bombLayer];
        assertEquals(1, Long.bitCount(bomb));
        assertEquals(bomb, bomb & 0x1FL);
        assertEquals(0x1FL & ~bomb, PuzzleCanvas.bitMasks[0]);
        assertEquals(0x1FL & ~bomb, B[PuzzleCanvas.clearedLayer]);
        assertEquals(bomb, B[GEM]);
        assertTrue(PuzzleCanvas.lineFlags[0]);
        assertFalse(PuzzleCanvas.fullLineMatched);
        Game.settleBoard();
        assertEquals(250 + 100, PuzzleCanvas.combo);
        assertEquals(bomb, B[PuzzleCanvas.bombLayer]);

        Arrays.fill(B, 0L);
        B[PuzzleCanvas.bombLayer] = 1L << 8;
        match(0, 0xFC0L); // the whole row 1, holding a bomb
        Game.resolveMatches();
        assertEquals(1L << 8, B[PuzzleCanvas.bombLayer]);
        assertTrue(Game.hitFlag);
        assertTrue(PuzzleCanvas.fullLineMatched);
    }

    private static long bits(int... cells) {
        long m = 0L;
        for (int c : cells) m |= 1L << c;
        return m;
    }

    @Test
    public void bombsBlastTheirNeighboursInChainAndTheWholePiece() {
        match(0, 0xF000L);
        B[PuzzleCanvas.bombLayer] = bits(14, 21, 35);
        B[PuzzleCanvas.bigGemLayer] = bits(27, 28, 33, 34);
        PuzzleCanvas.cursorIndex = 27;
        PuzzleCanvas.propagateMarks();
        assertEquals(0xF000L | bits(7, 8, 9, 13, 15, 19, 20, 21) | bits(16, 22, 26, 27, 28) | bits(33, 34),
                B[PuzzleCanvas.clearedLayer]);
        assertEquals(bits(14, 21), PuzzleCanvas.lastMask);

        Arrays.fill(B, 0L);
        PuzzleCanvas.cursorIndex = -1;
        match(0, 0xFL);
        B[PuzzleCanvas.bombLayer] = bits(0, 3); // a corner and a top-edge bomb
        PuzzleCanvas.propagateMarks();
        assertEquals(0xFL | bits(6, 7) | bits(4, 8, 9, 10), B[PuzzleCanvas.clearedLayer]);
    }

    @Test
    public void fallDistancesCountClearedCellsBelowAndThePiecePush() {
        B[PuzzleCanvas.clearedLayer] = bits(12, 24);
        PuzzleCanvas.computeCellCounts();
        int[] n = PuzzleCanvas.cellCounts;
        assertEquals(2, n[0]);
        assertEquals(2, n[6]);
        assertEquals(1, n[18]);
        assertEquals(0, n[30]);
        assertEquals(0, n[1]);
        assertEquals(-(2 << 16 | 2), n[12]);
        assertEquals(-(1 << 16 | 2), n[24]);
        assertEquals(3, PuzzleCanvas.energyPoints);
        assertEquals(-1, PuzzleCanvas.anchorRow);

        // a cell cleared under the left half of the 2x2 piece: the right column is pushed along
        B[PuzzleCanvas.bigGemLayer] = bits(8, 9, 14, 15);
        PuzzleCanvas.cursorIndex = 8;
        B[PuzzleCanvas.clearedLayer] = bits(26);
        PuzzleCanvas.computeCellCounts();
        assertEquals(3, PuzzleCanvas.anchorRow);
        assertEquals(1, PuzzleCanvas.anchorCount);
        assertEquals(1, n[8]);
        assertEquals(1, n[3]);
        assertEquals(1, n[33]);
        assertEquals(0, n[4]);
    }

    @Test
    public void scoresByMatchKindLevelAndPiece() {
        Game.selectedLevel = 3; // level bonus 10 a match
        match(0, 0x7L);
        match(1, 0xF000L);
        Game.settleBoard();
        assertEquals(500 + 40 + 75, PuzzleCanvas.combo);
        assertEquals(7, PuzzleCanvas.dropCounter);

        PuzzleCanvas.combo = 0;
        Arrays.fill(B, 0L);
        B[PuzzleCanvas.bigGemLayer] = bits(8, 9, 14, 15);
        PuzzleCanvas.cursorIndex = 8;
        match(0, bits(8, 9, 14, 15, 20, 21)); // the piece counts as one cell
        Game.settleBoard();
        assertEquals(30 + 40, PuzzleCanvas.combo);
        assertEquals(7 + 6, PuzzleCanvas.dropCounter);
        assertEquals(0L, B[PuzzleCanvas.bigGemLayer]);
        assertEquals(-1, PuzzleCanvas.cursorIndex);
        assertEquals(3 << 2, PuzzleCanvas.colMask); // the piece's two columns and two rows are redrawn
        assertEquals(3 << 1, PuzzleCanvas.highlightColumns);

        PuzzleCanvas.combo = 0;
        PuzzleCanvas.cheatsEnabled = true; // the new board sliding in scores nothing
        match(0, 0xF000L);
        Game.settleBoard();
        assertEquals(0, PuzzleCanvas.combo);
        assertEquals(13, PuzzleCanvas.dropCounter);
    }

    @Test
    public void extraLifeEvery150000UpToFiveNotInMode4() {
        PuzzleCanvas.combo = 149990;
        Game.addScore(10);
        assertEquals(150000, PuzzleCanvas.combo);
        assertEquals(10, PuzzleCanvas.elapsedTime);
        assertEquals(1, Game.unlocked);
        assertEquals(3, PuzzleCanvas.difficulty);
        Game.addScore(-1);
        Game.addScore(1);
        assertEquals(3, PuzzleCanvas.difficulty);
        PuzzleCanvas.difficulty = 5;
        Game.addScore(150000);
        assertEquals(2, Game.unlocked);
        assertEquals(5, PuzzleCanvas.difficulty);
        Game.mode = 4;
        Game.addScore(150000);
        assertEquals(2, Game.unlocked);
        assertEquals(5, PuzzleCanvas.difficulty);
    }

    @Test
    public void energyFillsByCellsEndsTheLevelAndDrainsIntoTheBonus() {
        PuzzleCanvas.dropCounter = 18;
        match(0, 0xF000L);
        Game.settleBoard();
        assertTrue(Game.levelCleared);
        assertEquals(20, PuzzleCanvas.dropCounter);

        Game.inBonus = true; // the tutorial never ends a level
        PuzzleCanvas.dropCounter = 18;
        Game.settleBoard();
        assertFalse(Game.levelCleared);
        Game.inBonus = false;
        Game.mode = 4; // no energy in mode 4
        PuzzleCanvas.dropCounter = 18;
        Game.settleBoard();
        assertEquals(18, PuzzleCanvas.dropCounter);
        assertFalse(Game.levelCleared);

        Game.selectedLevel = 3;
        PuzzleCanvas.colCount = 40; // 40*100/64*4 = 248: rounds up to 3 a frame
        PuzzleCanvas.dropCounter = 40;
        Game.updateEnergy();
        assertEquals(37, PuzzleCanvas.dropCounter);
        assertEquals(200, PuzzleCanvas.displayScore);
        PuzzleCanvas.colCount = 64;
        Game.updateEnergy();
        assertEquals(33, PuzzleCanvas.dropCounter);
    }

    @Test
    public void chainLevelResolvesAtOnceAndMultipliesScores() {
        PuzzleCanvas.comboLevel = 2;
        Game.selectedLevel = 2;
        Game.bonus = 40;
        match(0, 0xF000L);
        B[PuzzleCanvas.clearedLayer] = 0L;
        PuzzleCanvas.enterState(0);
        Game.setState(6);
        frame();
        assertEquals(8, Game.state);
        assertEquals((65 + 5) * 2, PuzzleCanvas.combo);
        assertEquals(20, Game.bonus);
        assertEquals(105, Game.eventQueue[Game.eventCount - 1]); // second-chain jingle
    }

    private static void hint() {
        Game.keyState = 1 << 22; // left soft "Hint" (the soft-key table is hidden)
        Game.handleInput();
    }

    @Test
    public void job13HintCostsOncePerTurnAndFindsNoMoveWithoutGemKinds() {
        Game.selectedLevel = 2;
        PuzzleCanvas.combo = 5000;
        PuzzleCanvas.dropCounter = 10;
        hint();
        assertEquals(3, PuzzleCanvas.currentState);
        assertEquals(4500, PuzzleCanvas.combo);
        assertEquals(8, PuzzleCanvas.dropCounter);
        assertEquals(10, Game.state); // no group can form (H10), so no move: a life is lost
        hint();
        assertEquals(4500, PuzzleCanvas.combo);
        assertEquals(8, PuzzleCanvas.dropCounter);
    }

    @Test
    public void hintPenaltyStopsAtZero() {
        Game.selectedLevel = 2;
        PuzzleCanvas.combo = 100;
        PuzzleCanvas.dropCounter = 1;
        hint();
        assertEquals(0, PuzzleCanvas.combo);
        assertEquals(0, PuzzleCanvas.dropCounter);
    }

    @Test
    public void job16NoMovesCostsALifeAndBringsANewBoard() {
        B[PuzzleCanvas.bombLayer] = bits(9);
        B[PuzzleCanvas.coverLayer] = bits(5);
        PuzzleCanvas.enterState(0);
        Game.setState(10); // state 8 found no move
        frame();
        assertEquals(8, Game.subState); // "no more moves"
        press(Canvas.FIRE);
        assertEquals(7, Game.subState); // lives left
        assertEquals(2, PuzzleCanvas.difficulty);
        press(Canvas.FIRE); // resetBoard, startMove, state 5 -> finishStage
        assertEquals(3, Game.state);
        assertEquals(1, PuzzleCanvas.difficulty);
        assertFalse(PuzzleCanvas.cheatsEnabled);
        assertTrue(PuzzleCanvas.dialogLocked);
        assertEquals(0L, B[PuzzleCanvas.bombLayer] | B[PuzzleCanvas.coverLayer]);
    }

    @Test
    public void job15FullEnergyCountsTheLevelBonusIntoTheScore() {
        Game.selectedLevel = 2;
        PuzzleCanvas.combo = 700;
        PuzzleCanvas.dropCounter = 20;
        Game.levelCleared = true;
        PuzzleCanvas.enterState(0);
        Game.setState(3); // state 8 on a cleared level
        frame();
        assertEquals(1, Game.subState);
        Game.subState = 3; // paintStatus's step (it stops at getFontHeight, H1)
        int frames = 0;
        while (PuzzleCanvas.dropCounter != -1 && frames < 100) {
            frame();
            frames++;
        }
        assertEquals(21, frames);
        assertEquals(2000, PuzzleCanvas.displayScore);
        Game.subState = 5; // paintStatus: 4 -> 5
        PuzzleCanvas.dialogState = 1;
        try {
            frame();
            fail("startNewGame reads the hidden level table");
        } catch (StringIndexOutOfBoundsException expected) {
            // H11
        }
        assertEquals(2700, PuzzleCanvas.combo);
        assertEquals(3, Game.selectedLevel);
        assertEquals(0, PuzzleCanvas.dropCounter);
    }
}
