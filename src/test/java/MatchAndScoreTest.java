/*
 * Checks how the game clears matches, scores them, fills and drains energy, blasts bombs, computes
 * falls, runs chains and hints, and ends levels or costs lives. It drives the emulator-hosted Game
 * both through its frame loop (updateFrame, key presses) and through direct calls such as
 * resolveMatches, settleBoard and explodeBombs. Every test shares the one set of static fields in
 * PuzzleCanvas and Game, so resetGame puts them back into play state (game state 4, canvas state
 * 1, lives 2, energy goal 20) before each test. match() plants a group straight into groupMasks,
 * groupKinds and the board layers, and frame() and press() advance the loop one frame at a time.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Clearing matches, hints, level ends, lost lives and the rules under them: scores, lives, energy, bombs, blasts, falls, chains. */
public class MatchAndScoreTest {
    // gemKindCount is 0, so there are no gem layers: a spare layer stands in for the kind of a match.
    static int GEM;
    /**
     * The same array object as PuzzleCanvas.bitBoards, so every write through it changes the live
     * board.
     */
    static long[] B;

    @BeforeClass
    public static void startHost() {
        Emulator.start(); // before PuzzleCanvas's static initializer
        GEM = PuzzleCanvas.INDEX_3;
        B = PuzzleCanvas.bitBoards;
    }

    @AfterClass
    public static void giveBackDefaults() {
        // Undoes resetGame's unlocked achievements and seen hint tip, so test classes run later in
        // the same JVM start from the defaults.
        Arrays.fill(PuzzleCanvas.achievementUnlocked, false);
        Game.hintTipUnseen = true;
    }

    @Before
    public void resetGame() {
        Game.running = false; // no game loop beside the test
        PuzzleCanvas.takePressedKeys();
        Arrays.fill(B, 0L);
        Arrays.fill(PuzzleCanvas.groupMadeBomb, false);
        Arrays.fill(PuzzleCanvas.achievementUnlocked, true); // no achievement pop-up interferes
        Arrays.fill(Game.bombTakenFromGroup, false);
        PuzzleCanvas.groupCount = 0;
        PuzzleCanvas.bigGemPos = -1;
        PuzzleCanvas.cursorRow = -1;
        PuzzleCanvas.cursorCol = 3;
        PuzzleCanvas.comboLevel = 1;
        PuzzleCanvas.bombFlashTimer = -1;
        PuzzleCanvas.targetMatch = -1;
        PuzzleCanvas.score = 0;
        PuzzleCanvas.uncountedScore = 0;
        PuzzleCanvas.energy = 0;
        // A goal of 20 lets the energy test reach it exactly: 18 energy plus a four-cell match
        // gives 22, which the game caps at 20 and counts as a cleared level.
        PuzzleCanvas.energyGoal = 20;
        PuzzleCanvas.levelEndBonus = 0;
        // The life tests count from this value: one extra life gives 3, and a board with no moves
        // leaves 1.
        PuzzleCanvas.lives = 2;
        PuzzleCanvas.replacingBoard = false;
        PuzzleCanvas.stageEnding = false;
        PuzzleCanvas.menuInputFlags = 0;
        PuzzleCanvas.menuFlags = 0;
        PuzzleCanvas.droppingCoverMask = 0L;
        PuzzleCanvas.collectAnim = -1;
        PuzzleCanvas.bonusFlashTimer = -1;
        PuzzleCanvas.fullLineMatched = false;
        PuzzleCanvas.bigGemDropping = false;
        PuzzleCanvas.columnSteps = PuzzleCanvas.rowSteps = PuzzleCanvas.slideX = PuzzleCanvas.slideY = 0;
        PuzzleCanvas.snappingBack = false;
        PuzzleCanvas.transitionStep = 0;
        PuzzleCanvas.enterState(1);
        Game.mode = 1;
        Game.currentLevel = 1;
        Game.subState = 0;
        Game.inTutorial = false;
        Game.levelCleared = false;
        Game.achievementPending = false;
        Game.eventCount = 0;
        Game.cooldown = 0;
        Game.hintPenaltyPaid = false;
        Game.hintTipUnseen = false; // first tips already seen
        Game.autoRepeat = false;
        Game.cursorFlipPending = false;
        Game.tipPending = false;
        Game.bigMatchHadBomb = false;
        Game.collectedCoverMask = 0L;
        Game.extraLivesAwarded = 0;
        Game.coverChance = 0;
        Game.keyState = 0;
        // The FIRE presses and hints in the tests act from this play state; tests that need
        // another state set it after this.
        Game.setState(4);
    }

    /**
     * groupCount becomes i + 1, so groups must be planted in order 0, 1 and so on; every group
     * gets the same kind GEM, and its cells are set in that layer.
     */
    private static void match(int i, long cells) {
        PuzzleCanvas.groupMasks[i] = cells;
        PuzzleCanvas.groupKinds[i] = GEM;
        B[GEM] |= cells;
        PuzzleCanvas.groupCount = i + 1;
        B[PuzzleCanvas.clearedLayer] |= cells; // as resolveMatches marks them (settleBoard called alone)
    }

    /** One frame of the game loop; paintBoard would then report the falling cells settled. */
    private static void frame() {
        Game.updateFrame();
        // Set after each frame, so the next frame finds the fall settled and state 8 ends by tick
        // count alone.
        PuzzleCanvas.allLanded = true;
    }

    private static void press(int action) {
        // Tests name game actions and let the canvas map them to its own key codes.
        int code = PuzzleCanvas.instance.getKeyCode(action);
        PuzzleCanvas.instance.keyPressed(code);
        frame();
        // The key is released only after the frame, so it is still down while updateFrame runs.
        PuzzleCanvas.instance.keyReleased(code);
    }

    @Test
    public void fireOnMatchClearsScoresAndTheBoardFalls() {
        // Cell numbers run row * 6 + column, so 0xF000 (cells 12 to 15) is row 2, columns 0 to 3.
        match(0, 0xF000L); // cells 12..15
        // Emptied so that resolveMatches, reached through the frame loop, marks the cleared cells
        // itself.
        B[PuzzleCanvas.clearedLayer] = 0L;
        B[PuzzleCanvas.coverLayer] = 1L << 13; // a cover on the match
        press(Canvas.FIRE);
        assertEquals(6, Game.state);
        frame();
        frame();
        assertEquals(6, Game.state);
        frame(); // tick 3: resolveMatches, settleBoard
        assertEquals(8, Game.state);
        // The 65 is the four-cell match at level 1; the chain test shows the same base as 65 plus
        // 5 at level 2.
        assertEquals(250 + 65, PuzzleCanvas.score);
        // Energy grows by one for each cleared cell: four here.
        assertEquals(4, PuzzleCanvas.energy);
        assertEquals(0L, B[GEM] | B[PuzzleCanvas.coverLayer] | B[PuzzleCanvas.clearedLayer]);
        // Only the cells above the cleared row 2 in columns 0 to 3 fall one step; columns 4 and 5
        // and row 3 below do not move.
        for (int c = 0; c < 6; c++) {
            int d = c < 4 ? 1 : 0;
            assertEquals(d, PuzzleCanvas.fallDistances[c]);
            assertEquals(d, PuzzleCanvas.fallDistances[c + 6]);
            assertEquals(0, PuzzleCanvas.fallDistances[c + 18]);
        }
        // One more than the longest fall of 1 cell; the fall-distance test gives 3 for a longest
        // fall of 2.
        assertEquals(2, PuzzleCanvas.fallTicks);
        frame();
        frame();
        frame();
        assertEquals(8, Game.state);
        frame(); // tick 3 > fallTicks: fall done; no gem kinds, so resolveGroups finds no group and no move is left
        assertEquals(10, Game.state);
        assertEquals(0, PuzzleCanvas.groupCount);
    }

    @Test
    public void groupOfFiveLeavesABombAndAFullLineIsNoted() {
        // 0x1F is row 0, columns 0 to 4: five cells, one short of the six-cell row, so no full
        // line is noted.
        match(0, 0x1FL);
        B[PuzzleCanvas.clearedLayer] = 0L;
        Game.resolveMatches();
        long bomb = B[PuzzleCanvas.bombLayer];
        assertEquals(1, Long.bitCount(bomb));
        assertEquals(bomb, bomb & 0x1FL);
        // The cell chosen for the bomb leaves both the group mask and the cleared layer but stays
        // in the GEM layer, so it stays on the board.
        assertEquals(0x1FL & ~bomb, PuzzleCanvas.groupMasks[0]);
        assertEquals(0x1FL & ~bomb, B[PuzzleCanvas.clearedLayer]);
        assertEquals(bomb, B[GEM]);
        assertTrue(PuzzleCanvas.groupMadeBomb[0]);
        assertFalse(PuzzleCanvas.fullLineMatched);
        Game.settleBoard();
        assertEquals(250 + 100, PuzzleCanvas.score);
        assertEquals(bomb, B[PuzzleCanvas.bombLayer]);

        Arrays.fill(B, 0L);
        B[PuzzleCanvas.bombLayer] = 1L << 8;
        // 0xFC0 is cells 6 to 11, all of row 1; the bomb at cell 8 stays in the bomb layer and is
        // recorded in bigMatchHadBomb.
        match(0, 0xFC0L); // the whole row 1, holding a bomb
        Game.resolveMatches();
        assertEquals(1L << 8, B[PuzzleCanvas.bombLayer]);
        assertTrue(Game.bigMatchHadBomb);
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
        PuzzleCanvas.bigGemPos = 27;
        // Bomb 14 lies in the cleared match and clears its eight neighbours 7, 8, 9, 13, 15, 19,
        // 20, 21; bomb 21 is among them, so it clears 16, 20, 22, 26, 27, 28 in turn, and 27
        // belongs to the piece, so all of 27, 28, 33, 34 go.
        PuzzleCanvas.explodeBombs();
        assertEquals(0xF000L | bits(7, 8, 9, 13, 15, 19, 20, 21) | bits(16, 22, 26, 27, 28) | bits(33, 34),
                B[PuzzleCanvas.clearedLayer]);
        // Bomb 35 is never reached by a cleared cell, so it stays unexploded and out of
        // explodedBombs.
        assertEquals(bits(14, 21), PuzzleCanvas.explodedBombs);

        Arrays.fill(B, 0L);
        PuzzleCanvas.bigGemPos = -1;
        match(0, 0xFL);
        B[PuzzleCanvas.bombLayer] = bits(0, 3); // a corner and a top-edge bomb
        PuzzleCanvas.explodeBombs();
        // Blasts at the edge do not wrap: corner bomb 0 adds only 1, 6, 7 and top-edge bomb 3 adds
        // only 2, 4, 8, 9, 10.
        assertEquals(0xFL | bits(6, 7) | bits(4, 8, 9, 10), B[PuzzleCanvas.clearedLayer]);
    }

    @Test
    public void fallDistancesCountClearedCellsBelowAndThePiecePush() {
        // Cells 12 and 24 are rows 2 and 4 of column 0, so cells above both fall two, cell 18
        // between them falls one and the bottom cell 30 none.
        B[PuzzleCanvas.clearedLayer] = bits(12, 24);
        PuzzleCanvas.computeFallDistances();
        int[] n = PuzzleCanvas.fallDistances;
        assertEquals(2, n[0]);
        assertEquals(2, n[6]);
        assertEquals(1, n[18]);
        assertEquals(0, n[30]);
        assertEquals(0, n[1]);
        // Cleared cells hold a negative packed value instead of a distance, one for each of the
        // two cleared cells.
        assertEquals(-(2 << 16 | 2), n[12]);
        assertEquals(-(1 << 16 | 2), n[24]);
        assertEquals(3, PuzzleCanvas.fallTicks);
        assertEquals(-1, PuzzleCanvas.pushColumn);

        // a cell cleared under the left half of the 2x2 piece: the right column is pushed along
        B[PuzzleCanvas.bigGemLayer] = bits(8, 9, 14, 15);
        PuzzleCanvas.bigGemPos = 8;
        B[PuzzleCanvas.clearedLayer] = bits(26);
        PuzzleCanvas.computeFallDistances();
        // Cell 26 is row 4, column 2, under the piece's left half; column 3 is recorded as pushed
        // by one, and cells 3 and 33 in that column as well as the piece's top-left cell 8 get a
        // distance of 1.
        assertEquals(3, PuzzleCanvas.pushColumn);
        assertEquals(1, PuzzleCanvas.pushCount);
        assertEquals(1, n[8]);
        assertEquals(1, n[3]);
        assertEquals(1, n[33]);
        assertEquals(0, n[4]);
    }

    @Test
    public void scoresByMatchKindLevelAndPiece() {
        // Score bonus by level follows the other tests: 0 at level 1, 5 at level 2, 10 at level 3.
        Game.currentLevel = 3; // level bonus 10 a match
        match(0, 0x7L);
        match(1, 0xF000L);
        Game.settleBoard();
        assertEquals(500 + 40 + 75, PuzzleCanvas.score);
        assertEquals(7, PuzzleCanvas.energy);

        PuzzleCanvas.score = 0;
        Arrays.fill(B, 0L);
        B[PuzzleCanvas.bigGemLayer] = bits(8, 9, 14, 15);
        PuzzleCanvas.bigGemPos = 8;
        // The piece's four cells count as one for score, but energy still grows by all six cells.
        match(0, bits(8, 9, 14, 15, 20, 21)); // the piece counts as one cell
        Game.settleBoard();
        assertEquals(30 + 40, PuzzleCanvas.score);
        assertEquals(7 + 6, PuzzleCanvas.energy);
        assertEquals(0L, B[PuzzleCanvas.bigGemLayer]);
        assertEquals(-1, PuzzleCanvas.bigGemPos);
        assertEquals(3 << 2, PuzzleCanvas.dirtyColumns); // the piece's two columns and two rows are redrawn
        assertEquals(3 << 1, PuzzleCanvas.dirtyRows);

        PuzzleCanvas.score = 0;
        // While a new board replaces the old one, a match adds neither score nor energy: energy
        // stays at 13.
        PuzzleCanvas.replacingBoard = true; // the new board sliding in scores nothing
        match(0, 0xF000L);
        Game.settleBoard();
        assertEquals(0, PuzzleCanvas.score);
        assertEquals(13, PuzzleCanvas.energy);
    }

    @Test
    public void extraLifeEvery150000UpToFiveNotInMode4() {
        PuzzleCanvas.score = 149990;
        // 149990 plus 10 reaches 150000 and gives the first extra life; uncountedScore records the
        // 10 just added.
        Game.addScore(10);
        assertEquals(150000, PuzzleCanvas.score);
        assertEquals(10, PuzzleCanvas.uncountedScore);
        assertEquals(1, Game.extraLivesAwarded);
        assertEquals(3, PuzzleCanvas.lives);
        // Dropping back below 150000 and crossing it again gives no second life, since the award
        // count stays at 1.
        Game.addScore(-1);
        Game.addScore(1);
        assertEquals(3, PuzzleCanvas.lives);
        PuzzleCanvas.lives = 5;
        // The score reaches 300000, so the award count goes to 2, but lives stay at the cap of 5.
        Game.addScore(150000);
        assertEquals(2, Game.extraLivesAwarded);
        assertEquals(5, PuzzleCanvas.lives);
        Game.mode = 4;
        // In mode 4 crossing a further 150000 awards nothing and leaves the count at 2.
        Game.addScore(150000);
        assertEquals(2, Game.extraLivesAwarded);
        assertEquals(5, PuzzleCanvas.lives);
    }

    @Test
    public void energyFillsByCellsEndsTheLevelAndDrainsIntoTheBonus() {
        PuzzleCanvas.energy = 18;
        match(0, 0xF000L);
        Game.settleBoard();
        assertTrue(Game.levelCleared);
        assertEquals(20, PuzzleCanvas.energy);

        // The tutorial and mode 4 checks call settleBoard again with energy reset to 18 and expect
        // the level not to clear.
        Game.inTutorial = true; // the tutorial never ends a level
        PuzzleCanvas.energy = 18;
        Game.settleBoard();
        assertFalse(Game.levelCleared);
        Game.inTutorial = false;
        Game.mode = 4; // no energy in mode 4
        PuzzleCanvas.energy = 18;
        Game.settleBoard();
        assertEquals(18, PuzzleCanvas.energy);
        assertFalse(Game.levelCleared);

        Game.currentLevel = 3;
        PuzzleCanvas.energyGoal = 40; // 40*100/64*4 = 248: rounds up to 3 a frame
        PuzzleCanvas.energy = 40;
        Game.updateEnergy();
        assertEquals(37, PuzzleCanvas.energy);
        assertEquals(200, PuzzleCanvas.levelEndBonus);
        // With goal 64 the same step comes to 400, four a frame, so energy drops from 37 to 33.
        PuzzleCanvas.energyGoal = 64;
        Game.updateEnergy();
        assertEquals(33, PuzzleCanvas.energy);
    }

    @Test
    public void chainLevelResolvesAtOnceAndMultipliesScores() {
        PuzzleCanvas.comboLevel = 2;
        Game.currentLevel = 2;
        Game.coverChance = 40;
        match(0, 0xF000L);
        B[PuzzleCanvas.clearedLayer] = 0L;
        PuzzleCanvas.enterState(0);
        // With comboLevel 2 and canvas state 0, state 6 resolves on its first frame instead of the
        // third, as in the first test.
        Game.setState(6);
        frame();
        assertEquals(8, Game.state);
        assertEquals((65 + 5) * 2, PuzzleCanvas.score);
        // A chain halves coverChance: 40 becomes 20.
        assertEquals(20, Game.coverChance);
        assertEquals(105, Game.eventQueue[Game.eventCount - 1]); // second-chain jingle
    }

    private static void hint() {
        // Bit 22 of keyState stands for the left soft key; handleInput is called directly instead
        // of running a whole frame.
        Game.keyState = 1 << 22; // left soft "Hint" (the soft-key table is hidden)
        Game.handleInput();
    }

    @Test
    public void hintCostsOncePerTurnAndFindsNoMoveWithoutGemKinds() {
        Game.currentLevel = 2;
        PuzzleCanvas.score = 5000;
        PuzzleCanvas.energy = 10;
        // At level 2 the first hint costs 500 score and 2 energy and switches the canvas to state
        // 3.
        hint();
        assertEquals(3, PuzzleCanvas.currentState);
        assertEquals(4500, PuzzleCanvas.score);
        assertEquals(8, PuzzleCanvas.energy);
        assertEquals(10, Game.state); // no group can form without gem kinds, so no move: a life is lost
        // A second hint in the same turn costs nothing, as hintPenaltyPaid is already set.
        hint();
        assertEquals(4500, PuzzleCanvas.score);
        assertEquals(8, PuzzleCanvas.energy);
    }

    @Test
    public void hintPenaltyStopsAtZero() {
        Game.currentLevel = 2;
        PuzzleCanvas.score = 100;
        PuzzleCanvas.energy = 1;
        // Both penalties are clamped at zero instead of going negative.
        hint();
        assertEquals(0, PuzzleCanvas.score);
        assertEquals(0, PuzzleCanvas.energy);
    }

    @Test
    public void noMovesCostsALifeAndBringsANewBoard() {
        // The bomb and cover are planted to show that the new board starts without them.
        B[PuzzleCanvas.bombLayer] = bits(9);
        B[PuzzleCanvas.coverLayer] = bits(5);
        PuzzleCanvas.enterState(0);
        Game.setState(10); // state 8 found no move
        frame();
        assertEquals(8, Game.subState); // "no more moves"
        press(Canvas.FIRE);
        // The first FIRE moves from the "no more moves" screen to the lives-left screen; the life
        // is not yet taken.
        assertEquals(7, Game.subState); // lives left
        assertEquals(2, PuzzleCanvas.lives);
        press(Canvas.FIRE); // resetBoard, startMove, state 5 -> finishStage
        assertEquals(3, Game.state);
        assertEquals(1, PuzzleCanvas.lives);
        assertFalse(PuzzleCanvas.replacingBoard);
        assertTrue(PuzzleCanvas.stageEnding);
        assertEquals(0L, B[PuzzleCanvas.bombLayer] | B[PuzzleCanvas.coverLayer]);
    }

    @Test
    public void fullEnergyCountsTheLevelBonusIntoTheScore() {
        Game.currentLevel = 2;
        PuzzleCanvas.score = 700;
        PuzzleCanvas.energy = 20;
        Game.levelCleared = true;
        PuzzleCanvas.enterState(0);
        Game.setState(3); // state 8 on a cleared level
        frame();
        assertEquals(1, Game.subState);
        Game.subState = 3; // paintStatus's step (it stops at getFontHeight: the font table is hidden)
        int frames = 0;
        // Energy drains to -1 while the bonus is counted; the cap of 100 frames keeps a broken
        // drain from looping forever.
        while (PuzzleCanvas.energy != -1 && frames < 100) {
            frame();
            frames++;
        }
        assertEquals(21, frames);
        assertEquals(2000, PuzzleCanvas.levelEndBonus);
        Game.subState = 5; // paintStatus: 4 -> 5
        PuzzleCanvas.transitionStep = 1;
        // startNextLevel is expected to throw StringIndexOutOfBoundsException here; the checks
        // after the catch show what it did before: the 2000 bonus was added to the score of 700,
        // the level went up to 3 and energy was reset to 0.
        try {
            frame();
            fail("startNextLevel reads the hidden level table");
        } catch (StringIndexOutOfBoundsException expected) {
            // the level table is hidden
        }
        assertEquals(2700, PuzzleCanvas.score);
        assertEquals(3, Game.currentLevel);
        assertEquals(0, PuzzleCanvas.energy);
    }
}
