/*
 * Exercises tips shown over play, entering a name, sorting the high-score table, achievement
 * pop-ups and the gallery, and the PNG mirroring of transformPng. playing() resets the shared
 * static fields of Game and PuzzleCanvas before each test to play state (game state 4, canvas
 * state 1), with no tips queued, every tip unseen and no achievement unlocked. frame() runs one
 * updateFrame with an optional key, and pastText runs steps expected to stop in measureLabel or
 * getFontHeight, failing on any other NullPointerException. png(), chunk() and putInt() build
 * palette PNGs byte by byte, so the bytes transformPng returns can be compared with a PNG built
 * from pixels flipped beforehand.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Canvas;
import org.junit.*;

/** Tips, name entry, the high-score table, achievements, and the PNG flips of transformPng. */
public class ProgressTest {

    @BeforeClass
    public static void boot() {
        // Emulator.start starts the host only once, whichever test class calls it first.
        Emulator.start();
    }

    @Before
    public void playing() {
        Game.suspended = false;
        Game.inTutorial = false;
        Game.mode = 0;
        Game.currentLevel = 1;
        Game.state = 4;
        Game.nextState = 0;
        Game.keyState = 0;
        Game.idleFrames = 0;
        Game.cursorFlipPending = false;
        Game.queuedTips = 0;
        Game.currentTip = -1;
        // In these tests a cooldown of -1 is the point from which a key may close the current tip.
        Game.cooldown = -1;
        Game.tipPending = false;
        Game.tipDismissed = false;
        // true means unseen; queueTip clears the flag as soon as a tip is queued.
        Game.bigGemTipUnseen = Game.coverTipUnseen = Game.bombTipUnseen = Game.hintTipUnseen = true;
        Game.newAchievementMask = 0;
        Game.lastAchievement = -1;
        Game.achievementPending = false;
        Game.bigGemMatchTotal = Game.bombsMatched = 0;
        Game.lostWithoutMoving = false;
        Game.collectedCoverMask = 0L;
        PuzzleCanvas.currentState = 1;
        PuzzleCanvas.menuFlags = PuzzleCanvas.menuInputFlags = 0;
        Arrays.fill(PuzzleCanvas.bitBoards, 0L);
        // All locked, so checkAchievements can unlock and report each achievement afresh.
        Arrays.fill(PuzzleCanvas.achievementUnlocked, false);
        PuzzleCanvas.groupCount = 0;
        PuzzleCanvas.droppingCoverMask = 0L;
        PuzzleCanvas.collectAnim = -1;
        PuzzleCanvas.snappingBack = false;
        PuzzleCanvas.comboLevel = 1;
        PuzzleCanvas.explodedBombs = 0L;
        PuzzleCanvas.totalGemsCleared = 0L;
        PuzzleCanvas.threeGroupsAtOnce = PuzzleCanvas.fourGroupsAtOnce = PuzzleCanvas.fullLineMatched = false;
        PuzzleCanvas.sevenGemGroup = PuzzleCanvas.eightGemGroup = PuzzleCanvas.noHintGame = false;
        PuzzleCanvas.takePressedKeys();
    }

    /** One 100 ms frame of the game loop, with a key of the given game action (0: none) pressed and released before it. */
    private static void frame(int action) {
        // The key goes down and up before updateFrame, so the frame sees a press made between
        // frames.
        if (action != 0) {
            int code = PuzzleCanvas.instance.getKeyCode(action);
            PuzzleCanvas.instance.keyPressed(code);
            PuzzleCanvas.instance.keyReleased(code);
        }
        Game.updateFrame();
    }

    /** Runs r, which ends where it measures a text: labels[] and fonts are hidden, so that NullPointerException is expected. */
    private static void pastText(Runnable r) {
        try {
            r.run();
        } catch (NullPointerException e) {
            // Only the top stack frame is checked, and its method name becomes the failure
            // message, so a NullPointerException from any other method fails the test.
            String at = e.getStackTrace()[0].getMethodName();
            assertTrue(at, at.equals("measureLabel") || at.equals("getFontHeight"));
        }
    }

    @Test
    public void tipStaysUntilAKeyAfterItsCooldownAndIsNotArmedAgain() {
        // A single set bit in the piece layer is enough for tip 1 to be shown.
        PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] = 1L; // a 2x2 piece on the board
        Game.queueTip(1);
        assertFalse(Game.bigGemTipUnseen);
        pastText(() -> frame(0)); // the frame picks the tip to show over play
        // The frame picks tip 1 and sets state 4 as the state to return to when the tip closes.
        assertEquals(1, Game.currentTip);
        assertEquals(4, Game.nextState);
        Game.tipPending = false; // the rest of that frame, after prepareTipText
        Game.setState(12);
        // Seven frames without a key run the cooldown down to -1 while the tip stays up in state
        // 12.
        for (int i = 0; i < 7; i++) {
            frame(0);
        }
        assertEquals(12, Game.state);
        assertEquals(-1, Game.cooldown);
        frame(Canvas.FIRE);
        assertEquals(4, Game.state);
        assertEquals(0, Game.queuedTips);
        // Closing tip 1 with a key does not mark it unseen again.
        assertFalse(Game.bigGemTipUnseen);
    }

    @Test
    public void tipsShowLowestFirstAndOnesThatCannotShowAreArmedAgain() {
        PuzzleCanvas.bitBoards[PuzzleCanvas.bigGemLayer] = 1L;
        PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] = 2L; // a bomb
        // Tip 3 is queued first, yet the frame shows tip 1: the lowest queued tip comes first.
        Game.queueTip(3);
        Game.queueTip(1);
        pastText(() -> frame(0));
        assertEquals(1, Game.currentTip);
        Game.tipPending = false;
        Game.setState(12);
        Game.cooldown = -1;
        Game.tipDismissed = true; // a key on tip 1 after its cooldown
        pastText(Game::updateTipScreen);
        assertEquals(3, Game.currentTip);
        // Tip 3 keeps its bit in queuedTips while it is shown, and starts with a cooldown of 6.
        assertEquals(1 << 3, Game.queuedTips);
        assertEquals(6, Game.cooldown);
        assertEquals(12, Game.state);
        // the bomb is gone before tip 3 is closed: it closes by itself and is armed again
        Game.tipDismissed = false;
        // With no bomb left, tip 3 closes by itself on the next update, and bombTipUnseen turns
        // true so it can be queued again.
        PuzzleCanvas.bitBoards[PuzzleCanvas.bombLayer] = 0L;
        Game.updateTipScreen();
        assertEquals(4, Game.state);
        assertTrue(Game.bombTipUnseen);
        assertFalse(Game.bigGemTipUnseen);
        // a tip still waiting when the level ends is armed again and dropped
        Game.queueTip(2);
        // Entering state 10 drops the queued tip 2, marks it unseen again and clears tipPending.
        Game.setState(10);
        assertTrue(Game.coverTipUnseen);
        assertEquals(0, Game.queuedTips);
        assertFalse(Game.tipPending);
    }

    @Test
    public void nameEntryKeysEditLettersAndMoveBetweenThem() {
        // as enterState(13) leaves it (its loadImageGroups(193) stops at the hidden fonts); left soft OK gives no bit (the soft-key table is hidden)
        Arrays.fill(Game.highNames, 'Q');
        Game.highNames[0] = Game.highNames[1] = 'A';
        Game.highNames[2] = 'Z';
        PuzzleCanvas.nameLetter = 33;
        PuzzleCanvas.nameCursor = 0;
        PuzzleCanvas.currentState = 13;
        // Name entry runs with the game suspended, from canvas state 13.
        Game.suspended = true;
        Game.state = 0;
        // UP turns A into B, LEFT wraps the cursor from letter 0 to letter 2, and UP turns Z into
        // a space.
        frame(Canvas.UP);
        frame(Canvas.LEFT);
        frame(Canvas.UP);
        assertEquals("BA ", new String(Game.highNames, 0, 3));
        // Two DOWNs turn the space into Z and then Y, RIGHT and FIRE bring the cursor to letter 1,
        // and DOWN turns A into @.
        frame(Canvas.DOWN);
        frame(Canvas.DOWN);
        frame(Canvas.RIGHT);
        frame(Canvas.FIRE);
        frame(Canvas.DOWN);
        assertEquals("B@Y", new String(Game.highNames, 0, 3));
        assertEquals(1, PuzzleCanvas.nameCursor);
        assertEquals(13, PuzzleCanvas.currentState);
        // The other nine names are left as they were.
        assertEquals("QQQQQQQQQQQQQQQQQQQQQQQQQQQ", new String(Game.highNames, 3, 27));
    }

    @Test
    public void newScoreTakesItsPlaceInTheTableWithItsName() {
        // The new score 55 sits in slot 0 under the name NEW; the rest are already in ascending
        // order.
        int[] scores = {55, 10, 20, 30, 40, 50, 60, 70, 80, 90};
        System.arraycopy(scores, 0, Game.highScores, 0, 10);
        "NEWAAABBBCCCDDDEEEFFFGGGHHHIII".getChars(0, 30, Game.highNames, 0);
        // Sorted ascending, with each three-character name moving with its score, so NEW ends up
        // between 50 and 60.
        Game.sortHighScores();
        assertArrayEquals(new int[] {10, 20, 30, 40, 50, 55, 60, 70, 80, 90}, Game.highScores);
        assertEquals("AAABBBCCCDDDEEENEWFFFGGGHHHIII", new String(Game.highNames));

        // equal scores keep their order, so a new score ranks below older equal ones
        System.arraycopy(new int[] {70, 10, 70, 20, 70, 30, 40, 50, 60, 80}, 0, Game.highScores, 0, 10);
        "NEWAAABBBCCCDDDEEEFFFGGGHHHIII".getChars(0, 30, Game.highNames, 0);
        Game.sortHighScores();
        assertArrayEquals(new int[] {10, 20, 30, 40, 50, 60, 70, 70, 70, 80}, Game.highScores);
        // The three 70s keep their order of input (NEW, BBB, DDD), so the sort is stable.
        assertEquals("AAACCCEEEFFFGGGHHHNEWBBBDDDIII", new String(Game.highNames));
    }

    @Test
    public void achievementPopsUpAndAKeyClosesEachThenGalleryBrowses() {
        // A combo level of 7 and four groups at once unlock achievements 0 and 4 on the same
        // frame, and the four-groups flag is used up.
        PuzzleCanvas.comboLevel = 7;
        PuzzleCanvas.fourGroupsAtOnce = true;
        frame(0);
        assertTrue(PuzzleCanvas.achievementUnlocked[0] && PuzzleCanvas.achievementUnlocked[4]);
        assertEquals(1 | 1 << 4, Game.newAchievementMask);
        assertFalse(PuzzleCanvas.fourGroupsAtOnce);
        frame(0);
        // On the next frame the pop-up opens in state 11 and shows the higher index, 4, first.
        assertEquals(11, Game.state);
        assertEquals(4, Game.lastAchievement);
        // FIRE moves on to achievement 0; the loop then waits at most ten frames for the cooldown
        // to fall below 0 before FIRE can close it.
        frame(Canvas.FIRE);
        assertEquals(0, Game.lastAchievement);
        for (int i = 0; i < 10 && Game.cooldown >= 0; i++) {
            frame(0);
        }
        assertEquals(11, Game.state);
        frame(Canvas.FIRE);
        assertEquals(4, Game.state);
        assertEquals(-1, Game.lastAchievement);
        assertEquals(0, Game.newAchievementMask);
        // gallery: right past the last entry wraps to the first, left wraps back (each step then measures its text, with no fonts or labels)
        PuzzleCanvas.currentState = 4;
        // 17 is the last gallery entry: RIGHT wraps to 0 and LEFT wraps back to 17.
        PuzzleCanvas.galleryIndex = 17;
        pastText(() -> frame(Canvas.RIGHT));
        assertEquals(0, PuzzleCanvas.galleryIndex);
        pastText(() -> frame(Canvas.LEFT));
        assertEquals(17, PuzzleCanvas.galleryIndex);
    }

    @Test
    public void achievementConditionsAndTheirThresholds() {
        // The values sit on either side of the thresholds: 999 and 1000, 99999 and 1000000, three
        // and four exploded bombs, two and three covers.
        Game.bigGemMatchTotal = 999;
        Game.bombsMatched = 1000;
        PuzzleCanvas.totalGemsCleared = 99999L;
        PuzzleCanvas.explodedBombs = 0x7L;
        Game.collectedCoverMask = 0x3L;
        Game.mode = 3;
        Game.currentLevel = 10;
        Game.checkAchievements();
        assertEquals(1 << 1 | 1 << 7 | 1 << 8, Game.newAchievementMask);
        Game.newAchievementMask = 0;
        Game.bigGemMatchTotal = 1000;
        PuzzleCanvas.totalGemsCleared = 1000000L;
        PuzzleCanvas.explodedBombs = 0xF0L;
        Game.collectedCoverMask = 0x7L;
        Game.mode = 1;
        Game.checkAchievements();
        // Achievements unlocked by the first call are not reported again, although bombsMatched is
        // still 1000.
        assertEquals(1 << 2 | 1 << 5 | 1 << 6 | 1 << 9 | 1 << 10 | 1 << 11, Game.newAchievementMask);
        // the last one comes when all seventeen others are found
        Arrays.fill(PuzzleCanvas.achievementUnlocked, 0, 17, true);
        Game.newAchievementMask = 0;
        Game.checkAchievements();
        assertEquals(1 << 17, Game.newAchievementMask);
        assertEquals(17, Game.lastAchievement);
    }

    @Test
    public void anAchievementIsClaimedOnlyOnce() {
        PuzzleCanvas.sevenGemGroup = true;
        Game.checkAchievements();
        assertTrue(Game.achievementPending);
        assertEquals(13, Game.lastAchievement);
        Game.achievementPending = false;
        Game.newAchievementMask = 0;
        PuzzleCanvas.sevenGemGroup = true;
        // The flag is cleared even though achievement 13 is already unlocked, and nothing new is
        // reported.
        Game.checkAchievements();
        assertFalse(PuzzleCanvas.sevenGemGroup);
        assertFalse(Game.achievementPending);
        assertEquals(0, Game.newAchievementMask);
        // unlockAchievement returns false for an achievement that is already unlocked.
        assertFalse(PuzzleCanvas.unlockAchievement(13));
    }

    @Test
    public void transformPngFlipsPalettePngPixelsAndFixesTheChecksums() throws Exception {
        // transformPng is private, so it is reached by reflection with the arguments (data,
        // offset, length, transform).
        Method decode = PuzzleCanvas.class.getDeclaredMethod("transformPng", byte[].class, int.class, int.class, int.class);
        decode.setAccessible(true);
        byte[] plain = png(3, 3, 4, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        // Transform 0 returns the very same array, untouched.
        assertSame(plain, decode.invoke(null, plain, 0, plain.length, 0));
        // Each entry is width, height and bit depth; depths 1, 2, 4 and 8 are covered, and widths
        // such as 3 pixels at depth 4 (12 bits) leave rows with bits padded out to whole bytes.
        int[][] shapes = {{3, 3, 4}, {5, 2, 2}, {4, 3, 8}, {3, 2, 1}};
        for (int[] s : shapes) {
            int w = s[0], h = s[1], depth = s[2];
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (i * 7 + 3) % (1 << depth);
            }
            byte[] src = png(w, h, depth, pixels);
            for (int t = 1; t <= 3; t++) {
                int[] flipped = new int[w * h];
                for (int r = 0; r < h; r++) {
                    for (int c = 0; c < w; c++) {
                        // Bit 0 of the transform mirrors left to right and bit 1 top to bottom, so
                        // transform 3 does both.
                        flipped[r * w + c] = pixels[((t & 2) != 0 ? h - 1 - r : r) * w + ((t & 1) != 0 ? w - 1 - c : c)];
                    }
                }
                byte[] out = (byte[]) decode.invoke(null, src.clone(), 0, src.length, t);
                // Only the first src.length bytes of the output are compared.
                assertArrayEquals(w + "x" + h + " depth " + depth + " transform " + t, png(w, h, depth, flipped), Arrays.copyOf(out, src.length));
            }
        }
    }

    /** A palette PNG with one stored (uncompressed) zlib block in IDAT, checksums from java.util.zip. */
    private static byte[] png(int w, int h, int depth, int[] pixels) {
        // Each row holds its pixels rounded up to whole bytes plus one leading filter byte, left 0
        // for no filter; for 3 pixels at depth 4 that is 2 + 1 = 3 bytes.
        int rowBytes = (w * depth + 7) / 8 + 1;
        byte[] raw = new byte[rowBytes * h];
        for (int i = 0; i < pixels.length; i++) {
            int bit = (i % w) * depth;
            // Pixels are packed with the first one in the high bits: at depth 4 pixel 0 shifts by
            // 4 into the high nibble and pixel 1 by 0 into the low nibble.
            raw[i / w * rowBytes + 1 + bit / 8] |= pixels[i] << (8 - depth - bit % 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        // Width and height are written big-endian with only the low byte set, so sizes must stay
        // below 256; colour type 3 is palette, and compression, filter and interlace are 0.
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, (byte) depth, 3, 0, 0, 0});
        // Three bytes per entry, with 2 to the power min(depth, 4) entries.
        byte[] palette = new byte[3 << Math.min(depth, 4)];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = (byte) (i * 17);
        }
        chunk(out, "PLTE", palette);
        // The zlib stream is 2 header bytes, a 5-byte stored-block header, the raw rows and a
        // 4-byte Adler-32, hence raw.length + 11.
        byte[] z = new byte[raw.length + 11];
        // 0x78 0x01 is a valid zlib header, as 0x7801 is a multiple of 31.
        z[0] = 0x78;
        z[1] = 0x01;
        // Byte 1 marks the final block with type 00 (stored); LEN follows little-endian, and with
        // its high byte left 0 raw.length must be below 256.
        z[2] = 1;
        z[3] = (byte) raw.length;
        // NLEN is the one's complement of LEN: ~raw.length in the low byte and 0xFF in the high
        // byte.
        z[5] = (byte) ~raw.length;
        z[6] = (byte) 0xFF;
        System.arraycopy(raw, 0, z, 7, raw.length);
        Adler32 adler = new Adler32();
        adler.update(raw);
        // The Adler-32 of the uncompressed rows closes the stream, stored big-endian.
        putInt(z, z.length - 4, (int) adler.getValue());
        chunk(out, "IDAT", z);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] c = new byte[data.length + 12];
        putInt(c, 0, data.length);
        for (int i = 0; i < 4; i++) {
            c[4 + i] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, c, 8, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers the four type bytes and the data but not the length field, as PNG
        // requires.
        crc.update(c, 4, data.length + 4);
        putInt(c, c.length - 4, (int) crc.getValue());
        out.write(c, 0, c.length);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Writes v big-endian, most significant byte first, as PNG lengths, sizes and
            // checksums need.
            b[at + i] = (byte) (v >>> (24 - 8 * i));
        }
    }
}
