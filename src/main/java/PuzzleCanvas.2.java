import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends FullCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int boardOffsetIndex;

    static boolean barVisible = false;
    static int speed = 1;
    static int displayOption = 0;
    static String[] labels = new String[134];
    static int backgroundColor = 0xFFFFFF;
    static String pendingText;
    static int cursorX;
    static int animTimer;
    static int moveCount;
    static int count;
    static int cursorY;
    private static int fontIndex;
    private static int animTick;
    private static int[] lineRanges = new int[196];
    private static boolean loaded;
    private static int musicState;
    static final int[] bitShifts;
    static final int[] bitShifts2;
    static final int[] channelOffsets;
    static Font defaultFont;
    static Font[] fonts;
    static String[] glyphMetrics;
    static String[] glyphRanges;
    static int[] glyphImageIds;
    static int[] gameActions;
    static int[] fontColors;
    static boolean[] flagsTable;
    static int pageIndex;
    static int fontCount;
    static final int gridSize;
    static final int countA;
    static final int cellCount;
    static final int boardLimit;
    static final int boardRange;
    static final int countV;
    static final int[] slotStates;
    static final long[] bitBoards;
    static final long[] bitMasks;
    static final int[] cachedKinds;
    static final int[] colSlots;
    static final int[] colCounts;
    static final int[] mapC;
    static final int[] cellCounts;
    static int cursorIndex;
    static int anchorRow;
    static int anchorCount;
    static int minorCount;
    static int groupCount;
    static int pendingSteps;
    static int maxCount;
    static int energyPoints;
    static long lastMask;

    static {
        bitShifts = new int[] {8, 0, 16};
        bitShifts2 = new int[] {0, 1, 2, 4};
        channelOffsets = new int[] {0, 32, 64};
        defaultFont = Font.getDefaultFont();
        gridSize = "".length();
        countA = gridSize;
        cellCount = cellCountPrev + 1;
        boardLimit = boardLimitPrev + 1;
        boardRange = boardRangePrev + 1;
        countV = countVPrev + 1;

        slotStates = new int[5];
        bitBoards = new long[boardCount];
        bitMasks = new long[13];
        cachedKinds = new int[30];
        colSlots = new int[36];
        colCounts = new int[36];
        mapC = new int[36];
        cellCounts = new int[36];
        cursorIndex = -1;
        anchorRow = -1;
        anchorCount = -1;
        minorCount = -1;
    }

    private static int layoutText(String text, int start, int length, int width, int height, int fontId, boolean withBar) {
        int i = text.charAt(0);
        char c1 = '\0';
        if ((char) i == '@') {
            c1 = text.charAt(1);
            start += 2;
            length -= 2;
        }

        pendingText = text;
        count = width;
        cursorY = height;
        fontIndex = fontId;
        animTick = getFontHeight(fontId);
        cursorX = 0;
        animTimer = 0;
        moveCount = cursorY / animTick;
        musicState = count;
        loaded = withBar;
        if (withBar) musicState -= 6;

        int lineW = 0;
        int lineStart = start;
        int wordW = 0;
        int wordStart = start;
        int end = start + length;
        int lastNonSpaceEnd = start;
        int lastSpacePos = start;

        for (int i2 = start; i2 < end; i2++) {
            char ch;
            if (!(isNewline(ch = text.charAt(i2)) || ch == c1)) {
                int charW = charWidth2(ch, fontIndex);
                int next = lineW + charW;
                if (isSpace(ch)) {
                    if (lastSpacePos < i2 - 1) lastNonSpaceEnd = i2;
                    wordW = 0;
                    wordStart = i2 + 1;
                    lastSpacePos = i2;
                    lineW = next;
                } else if (next > musicState) {
                    if (wordStart > lineStart) {
                        lineRanges[cursorX++] = lineStart << 16 | lastNonSpaceEnd - lineStart;
                        lineStart = wordStart;
                        lineW = wordW + charW;
                    } else {
                        lineRanges[cursorX++] = lineStart << 16 | i2 - lineStart;
                        lineStart = i2;
                        lineW = charW;
                        wordW = charW;
                        wordStart = i2;
                    }
                } else {
                    lineW = next;
                    wordW += charW;
                }
            } else {
                lineRanges[cursorX++] = lineStart << 16 | i2 - lineStart;
                lineStart = i2 + 1;
                lineW = 0;
                wordW = 0;
                wordStart = i2 + 1;
            }
        }

        if (lineW > 0)
            lineRanges[cursorX++] = lineStart << 16 | end - lineStart;

        if (cursorX < moveCount)
            moveCount = cursorX;

        return musicState;
    }
    private static final boolean isSpace(char c) {
        return c == ' ' || c == 9;
    }
    private static boolean isNewline(char c) {
        return c == 10;
    }

    private static void drawLines(Graphics g, int x, int y, int align) {
        if (cursorX <= 0) return;

        int lineY = y;
        int lineX = x;
        if (align == 2) lineX += musicState / 2;
        else if (align == 3) lineX += musicState;

        int startLine = animTimer;
        int endLine = animTimer + moveCount;
        for (int i = startLine; i < endLine; i++) {
            int off = lineRanges[i] >> 16 & 0xFFFF;
            int len = lineRanges[i] & 0xFFFF;
            if (len > 0) {
                drawAligned(g, pendingText, off, len, lineX, lineY, fontIndex, align);
            }
            lineY += animTick;
        }

        // Scroll bar with arrows when not all lines fit
        if (loaded && moveCount < (int) cursorX) {
            g.setColor(backgroundColor);
            int barX = x + musicState + 1;
            for (int d = 0; d < 4; d++) {
                g.drawLine(barX + 2 - d / 2, y + 1 + d, barX + 2 + d / 2, y + 1 + d);
                g.drawLine(barX + 2 - d / 2, y + cursorY - 1 - d, barX + 2 + d / 2, y + cursorY - 1 - d);
            }
            int trackH = cursorY - 8;
            int center = 4;
            int barH = trackH - center;
            int maxH = Math.min(moveCount * barH / cursorX, cursorY);
            int barY = y + center + 2 + animTimer * (barH - maxH) / (cursorX - moveCount);
            g.fillRect(barX, barY, 4, maxH);
        }
    }
    private static void scrollBy(int delta) {
        if (delta < 0)
            animTimer = Math.max(0, animTimer + delta);
        else
            animTimer = Math.min(cursorX - moveCount, animTimer + delta);
    }

    private static int drawInt(Graphics g, int i, int x, int y, int fontId) {
        int xOff = 0;
        if (i < 0) {
            drawChar(g, '-', x, y, fontId);
            xOff += charWidth2('-', fontId);
            i = -i;
        }
        if (i > 9)
            xOff += drawInt(g, i / 10, x + xOff, y, fontId);
        char c = (char) (48 + i % 10);
        drawChar(g, c, x + xOff, y, fontId);
        xOff += charWidth2(c, fontId);
        return xOff;
    }
    private static int measureInt(int i, int fontId) {
        int w = 0;
        if (i < 0) {
            w += charWidth2('-', fontId);
            i = -i;
        }
        if (i > 9)
            w += measureInt(i / 10, fontId);
        w += charWidth2((char) (48 + i % 10), fontId);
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

            int imgCount;
            pageIndex = imgCount = dis.readByte() & 255;
            if (imgCount > 0) {
                glyphMetrics = new String[imgCount];
                glyphRanges = new String[imgCount];
                gameActions = new int[imgCount];
                flagsTable = new boolean[imgCount];
                glyphImageIds = new int[imgCount];
                for (int i = 0; i < imgCount; i++) {
                    glyphImageIds[i] = dis.readShort() & 65535;
                    gameActions[i] = dis.readByte() & 255;
                    flagsTable[i] = (dis.readByte() & 255) != 0;
                    glyphMetrics[i] = dis.readUTF();
                    glyphRanges[i] = dis.readUTF();
                }
            }

            fontCount = imgCount = dis.readByte() & 255;
            if (fontCount > 0) {
                fonts = new Font[imgCount];
                fontColors = new int[fontCount];
                for (int i = 0; i < imgCount; i++) {
                    int size = 0;
                    byte b1 = dis.readByte();
                    for (int k = 0; k < bitShifts.length; k++)
                        if ((b1 & 1 << k) != 0) { size = bitShifts[k]; break; }
                    int style = 0;
                    byte b2 = dis.readByte();
                    for (int k = 0; k < bitShifts2.length; k++)
                        if ((b2 & 1 << k) != 0) style |= bitShifts2[k];
                    int face = 0;
                    byte b3 = dis.readByte();
                    for (int k = 0; k < channelOffsets.length; k++)
                        if ((b3 & 1 << k) != 0) { face = channelOffsets[k]; break; }
                    fontColors[i] = dis.readInt();
                    fonts[i] = Font.getFont(face, style, size);
                }
            }
            dis.close();
            Runtime.getRuntime().gc();
        } catch (Exception e) {}
    }
    private static int findGlyphIndex(char c, int fontIdx) {
        if (flagsTable[fontIdx] && c != 223)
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
        return fontId < pageIndex
                ? gameActions[fontId]
                : fonts[fontId - pageIndex].getHeight();
    }
    private static int charWidth2(char c, int fontId) {
        if (fontId < pageIndex) {
            int i = findGlyphIndex(c, fontId);
            return i >= 0 ? glyphMetrics[fontId].charAt(i + 2) : defaultFont.charWidth(c);
        }
        return fonts[fontId - pageIndex].charWidth(c);
    }
    private static int measureChars(char[] chars, int start, int length, int fontId) {
        int w = 0;
        int end = start + length;
        for (int i = start; i < end; i++)
            w += charWidth2(chars[i], fontId);
        return w;
    }
    static int measureString(String s, int fontId) {
        int w = 0;
        int len = s.length();
        for (int i = 0; i < len; i++)
            w += charWidth2(s.charAt(i), fontId);
        return w;
    }
    private static int measureSubstring(String s, int start, int len, int fontId) {
        int w = 0;
        int end = start + len;
        for (int i = start; i < end; i++)
            w += charWidth2(s.charAt(i), fontId);
        return w;
    }

    private static int drawChar(Graphics g, char c, int x, int y, int fontId) {
        int w;
        if (fontId < pageIndex) {
            int i = findGlyphIndex(c, fontId);
            if (i >= 0) {
                w = glyphMetrics[fontId].charAt(i + 2);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.clipRect(x, y, w, gameActions[fontId]);
                drawSprite(g, glyphImageIds[fontId],
                        x - glyphMetrics[fontId].charAt(i + 0),
                        y - glyphMetrics[fontId].charAt(i + 1),
                        20);
                g.setClip(clipX, clipY, clipW, clipH);
            } else {
                g.setFont(defaultFont);
                g.drawChar(c, x, y, 20);
                w = defaultFont.charWidth(c);
            }
        } else {
            int i = fontId - pageIndex;
            Font f = fonts[i];
            g.setFont(f);
            if (fontColors[i] >= 0)
                g.setColor(fontColors[i]);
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
    static void computeCellCounts() {
        long mask = bitBoards[cellCount];
        maxCount = 0;
        anchorCount = 0;
        anchorRow = -1;
        for (int i = 0; i < cellCounts.length; i++)
            cellCounts[i] = 0;

        // Filled cells are marked -1; empty cells count the filled cells above them in their column
        for (int i = 0; i < colSlots.length; i++) {
            long bit = 1L << i;
            if ((mask & bit) == 0L) continue;
            int layer = findLayer(bit, bitBoards);
            colSlots[i] = -1;
            colCounts[i] = layer;
            cellCounts[i] = -1;
            if (i >= 6) {
                for (int j = i - 6; j >= 0; j -= 6) {
                    if ((mask & 1L << j) == 0L) {
                        cellCounts[j]++;
                        if (cellCounts[j] > maxCount)
                            maxCount = cellCounts[j];
                    }
                }
            }
        }

        // Filled cells store their rank and the number of filled cells in the column
        for (int i = 0; i < cellCounts.length; i++) {
            if (cellCounts[i] >= 0) continue;
            int depth = 1, span = 0;
            for (int j = i % 6; j < i % 6 + colSlots.length; j += 6) {
                if (cellCounts[j] < 0) {
                    if (j > i) depth++;
                    span++;
                }
            }
            cellCounts[i] = -(depth << 16 | span);
            if (span > maxCount)
                maxCount = span;
        }

        int empty;
        if ((empty = (mask & bitBoards[boardRange]) == 0L ? 1 : 0) != 0)
            if (cursorIndex >= 0)
                if (cellCounts[cursorIndex] != 0 || cellCounts[cursorIndex + 1] != 0) {
                    int r0 = 0, r1 = 0;
                    for (int i = cursorIndex + 12; i < cellCounts.length; i += 6) {
                        if (cellCounts[i] < 0) r0++;
                        if (cellCounts[i + 1] < 0) r1++;
                    }
                    if (r0 > r1) {
                        anchorRow = cursorIndex % 6 + 1;
                        anchorCount = r0 - r1;
                        minorCount = r1;
                    } else if (r1 > r0) {
                        anchorRow = cursorIndex % 6;
                        anchorCount = r1 - r0;
                        minorCount = r0;
                    } else {
                        anchorRow = -1;
                        anchorCount = 0;
                        minorCount = 0;
                    }
                    if (anchorRow >= 0)
                        for (int i = anchorRow; i < cellCounts.length; i += 6) {
                            int v;
                            if (cellCounts[i] >= 0) {
                                cellCounts[i] += anchorCount;
                                v = cellCounts[i];
                            } else {
                                int ec = -cellCounts[i] >> 16;
                                v = (-cellCounts[i] & 65535) + anchorCount;
                                cellCounts[i] = -(ec << 16 | v);
                            }
                            if (v > maxCount)
                                maxCount = v;
                        }
                }
        int inc = 6;
        int steps = 0;
        for (int i = maxCount * 19; i > inc; ) {
            i -= inc;
            if (inc < 20) inc += 3;
            steps++;
        }
        energyPoints = steps;
        Game.moveSpeed = 6;
    }
    static void propagateMarks() {
        lastMask = 0L;
        long br = 0L;
        long expand = 0L;

        long red = bitBoards[countA];
        if (red == 0L) return;

        for (int i = 0; i < groupCount; i++)
            br |= red & bitMasks[i];
        if (br == 0L) return;

        long rest = red & ~br;
        long bc = br & 0xfe186187fL;
        long t = br & ~0xfe186187fL;
        long precomputed = bc & 0x840000021L;
        for (int idx = lowestSetBitFrom(br, 0); idx != -1; idx = lowestSetBitFrom(br, 0)) {
            long bit = 1L << idx;
            if ((br & bit) != 0L) {
                if (precomputed != 0L) {
                    if ((precomputed & 1L) != 0L) {
                        expand |= 194L;
                        br |= rest & 194L;
                    }
                    if ((precomputed & 1073741824L) != 0L) {
                        expand |= 0x83000000L;
                        br |= rest & 0x83000000L;
                    }
                    if ((precomputed & 32L) != 0L) {
                        expand |= 0xc10L;
                        br |= rest & 0xc10L;
                    }
                    if ((precomputed & 34359738368L) != 0L) {
                        expand |= 0x430000000L;
                        br |= rest & 0x430000000L;
                    }
                }
                if (bc != 0L) {
                    long rowBits = bc & 30L;
                    long colBits = bc & 0x780000000L;
                    long c2 = bc & 0x1041040L;
                    long d2 = bc & 0x20820800L;
                    if (rowBits != 0L)
                        for (int i = 1; i < 5; i++)
                            if ((rowBits & 1L << i) != 0L) {
                                long cand = 453L << i - 1;
                                expand |= cand;
                                br |= rest & cand;
                            }
                    if (colBits != 0L)
                        for (int i = 1; i < 5; i++)
                            if ((colBits & 1L << i + 30) != 0L) {
                                long cand = 5486149632L << i - 1;
                                expand |= cand;
                                br |= rest & cand;
                            }
                    if (c2 != 0L)
                        for (int i = 6; i < 25; i += 6)
                            if ((c2 & 1L << i) != 0L) {
                                long cand = 12419L << i - 6;
                                expand |= cand;
                                br |= rest & cand;
                            }
                    if (d2 != 0L)
                        for (int i = 11; i < 30; i += 6)
                            if ((d2 & 1L << i) != 0L) {
                                long cand = 197680L << i - 11;
                                expand |= cand;
                                br |= rest & cand;
                            }
                }
                if (t != 0L)
                    for (int i = lowestSetBitFrom(t, 0); i != -1; i = lowestSetBitFrom(t, i + 1)) {
                        long cand = 28999L << i - 7;
                        expand |= cand;
                        br |= rest & cand;
                    }
            }
            br &= ~bit;
            if ((bit & rest) > 0L)
                rest &= ~bit;
            bc = br & 0xfe186187fL;
            t = br & ~0xfe186187fL;
            precomputed = bc & 0x840000021L;
        }

        if ((expand & bitBoards[boardRange]) != 0L)
            expand |= bitBoards[boardRange];

        bitBoards[cellCount] |= expand & 68719476735L;
        lastMask = red & bitBoards[cellCount];

        bitBoards[countV] = 0L;
        for (int j = 0; j < 6; j++) {
            long bitCol = 0L;
            for (int i = 0; i < 6; i++) {
                if ((expand & cellBit(j, i)) > 0L)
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
            setColumnField(j, countV, (0xffffffffffffffc0L ^ ~bitCol) & smeared, bitBoards);
        }

        long v2;
        if ((v2 = bitBoards[boardRange] & bitBoards[countV]) != 0L)
            for (int j = 0; j < 6; j++) {
                long bitCol = 0L;
                for (int i = 0; i < 6; i++)
                    if ((v2 & cellBit(j, i)) > 0L)
                        bitCol += 1L << i;

                if (bitCol == 0L) continue;
                long smeared = bitCol;
                smeared |= smeared >> 1;
                smeared |= smeared >> 2;
                smeared |= smeared >> 4;
                smeared |= smeared >> 8;
                smeared |= smeared >> 16;
                smeared |= smeared >> 32;
                setColumnField(j, countV, (0xffffffffffffffc0L ^ ~bitCol) & smeared, bitBoards);
            }

    }
    private static void pushStack(int pos) {
        mapC[pendingSteps++] = pos;
    }
    private static int popStack() {
        return mapC[--pendingSteps];
    }

}
