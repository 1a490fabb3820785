import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends FullCanvas {
    static PuzzleCanvas instance;
    static int mode;
    static int subMode;
    static int modeTimer;
    static int canvasWidth = -1;
    static int canvasHeight = -1;
    static boolean barVisible = false;
    static int speed = 1;
    static int displayOption = 0;
    static boolean cancelled = false;
    static String statusText = "";
    static Object[] gameSlots = new Object[40];
    static String[] labels = new String[134];
    static int hintLimit;
    static int animTimer;
    static int tickCount;
    static int cursorY;
    private static boolean loaded;
    // Font.STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED
    static final int[] fontStyles = {0, 1, 2, 4};
    static Font[] fonts;
    static String[] glyphMetrics;
    static String[] glyphRanges;
    static int[] gameActions;
    static int[] fontColors;
    static boolean[] flagsTable;
    static int pageIndex;
    static int fontCount;
    static final char maxChar = (char) (charBound - 1);
    static final int listBasePlusOne = listBase + 1;
    static final int groupBasePlusOne = groupBase + 1;
    static final int groupBasePlusTwo = groupBasePlusOne + 1;
    static final int rangeBasePlusOne = rangeBase + 1;
    static final int blockBasePlusOne = blockBase + 1;
    static final int blockBasePlusTwo = blockBasePlusOne + 1;
    static final long[] bitMasks = new long[maskCount];
    static final long[] bitBoards = new long[13];
    static final int[][] tables;
    private static int heldKeys;
    private static int pressedKeys;
    private static boolean numericKeysOnly;
    private static int softKeyMargin;
    static String[] softKeyLabels;
    static int[] softKeySlots;
    static int[] softKeyCommands;
    static int lineHeight;
    private static int currentLevel;
    static int progress;
    static long lastRepaintTime;
    static long progressStart;
    static final Random random;
    static byte[] audioData;
    static short[] audioOffsets;
    private static int[] audioIndex;
    static byte[] audioBlob;

    static void setDisplayMode(boolean barShown, int displaySpeed, int displayOptionValue) {
        barVisible = barShown;
        speed = displaySpeed;
        displayOption = displayOptionValue;
        updateViewport();
    }

    private static void updateBarHeight() {
        lineHeight = fontHeight(0);
    }

    private static int keyMask(int keyCode) {
        int mask = 0;
        switch (keyCode) {
            case 35:
                mask = 2048;
                break;
            case 42:
                mask = 1024;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                mask = 1 << keyCode - 48;
                break;
            default:
                break;
        }
        if (!numericKeysOnly || keyCode < 48 || keyCode > 57) {
            boolean mapped = false;
            for (int i = 0; i < "".length(); i++) {
                if (keyCode == (short) "".charAt(i)) {
                    mask |= 1 << "".charAt(i);
                    mapped = true;
                }
            }
            int action = 0;
            if (instance != null) {
                try {
                    action = instance.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }
            if (!mapped) {
                switch (action) {
                    case Canvas.UP:
                        mask |= 0x4000;
                        break;
                    case Canvas.LEFT:
                        mask |= 0x1000;
                        break;
                    case Canvas.RIGHT:
                        mask |= 0x2000;
                        break;
                    case Canvas.DOWN:
                        mask |= 0x8000;
                        break;
                    case Canvas.FIRE:
                        mask |= 0x10000;
                        break;
                    default:
                        break;
                }
            }
        }
        // soft key bits only count while a command is bound to that soft key
        if ((mask & 0x400000) != 0 && softKeyCommands[0] < 0) {
            mask &= ~0x400000;
        }
        if ((mask & 0x800000) != 0 && softKeyCommands[1] < 0) {
            mask &= ~0x800000;
        }
        return mask;
    }

    private static void pressKey(int keyCode) {
        int mask = keyMask(keyCode);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    static int takePressedKeys() {
        int pressed = pressedKeys;
        pressedKeys = 0;
        return pressed;
    }

    static int getHeldKeys() {
        return heldKeys;
    }

    private static void releaseKey(int keyCode) {
        heldKeys &= ~keyMask(keyCode);
    }

    static void setSoftKeys(int[] labelIndexes, int[] keys) {
        if (softKeyLabels == null || softKeyLabels.length != labelIndexes.length) {
            softKeyLabels = new String[labelIndexes.length];
        }
        softKeySlots = keys;
        for (int i = 0; i < labelIndexes.length; i++) {
            softKeyLabels[i] = labels[labelIndexes[i]];
        }
        System.arraycopy(keys, 0, softKeySlots, 0, softKeySlots.length);
    }

    static void clearSoftKeys() {
        for (int i = 0; i < 2; i++) {
            softKeyCommands[i] = -1;
        }
    }

    static void assignSoftKey(int slot) {
        softKeyCommands[softKeySlots[slot]] = slot;
    }

    private static void drawSoftKeys(Graphics graphics, int textColor, int style, int backColor) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        if (backColor > -1 && style == 1) {
            graphics.setColor(backColor);
            graphics.fillRect(0, canvasHeight - softBarHeight(), canvasWidth, softBarHeight());
        }
        int leftCommand;
        if ((leftCommand = softKeyCommands[0]) != -1) {
            String label = softKeyLabels[leftCommand];
            int textX = softKeyMargin + 2;
            int textY = canvasHeight - lineHeight - softKeyMargin;
            if (style == 3 && backColor >= 0) {
                int width = textWidth(label, 0);
                graphics.setColor(backColor);
                graphics.fillRect(textX, textY, width + 2, lineHeight);
            }
            graphics.setColor(textColor);
            drawText(graphics, label, 0, label.length(), textX, textY, 0, 1);
        }
        int rightCommand;
        if ((rightCommand = softKeyCommands[1]) != -1) {
            String label = softKeyLabels[rightCommand];
            int textX = canvasWidth - 1 - softKeyMargin;
            int textY = canvasHeight - lineHeight - softKeyMargin;
            if (style == 3 && backColor >= 0) {
                int width = textWidth(label, 0);
                graphics.setColor(backColor);
                graphics.fillRect(textX - 1 - width, textY, width + 2, lineHeight);
            }
            graphics.setColor(textColor);
            drawText(graphics, label, 0, label.length(), textX, textY, 0, 3);
        }
    }

    private static int softBarHeight() {
        if (barVisible) {
            return lineHeight + softKeyMargin * 2;
        }
        return 0;
    }

    private static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    static boolean isSoftKey(int slot, int command) {
        if (softKeyCommands[slot] == command) {
            return true;
        }
        return false;
    }

    public static void reset() {
        loadImages();
        resetState();
        loadSounds();
        updateBarHeight();
        updateViewport();
    }

    public static void setLevel(int level) {
        if (currentLevel != level) {
            currentLevel = level;
            if (gameSlots != null) {
                for (int i = 0; i < gameSlots.length; i++) {
                    gameSlots[i] = null;
                }
            }
            System.gc();
            loadPageTable();
            loadPages(level, false);
            computeLayout();
        }
    }

    private static void updateProgress(int value) {
        if (progress < 0 && value >= 0) {
            progressStart = System.currentTimeMillis();
        }
        if (value >= 0 && !cancelled) {
            progress = value;
            long now = System.currentTimeMillis();
            long waitMs = 5000 * value / 100 - (now - progressStart);
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (Exception e) {
                }
            }
            if (now - lastRepaintTime > 100) {
                instance.repaint();
                instance.serviceRepaints();
                lastRepaintTime = now;
            }
        }
        if (value < 0) {
            progress = 100;
            instance.repaint();
            instance.serviceRepaints();
            progress = value;
            releaseImages();
        }
    }

    public static boolean saveRecord(String name, byte[] data, int offset, int length) {
        boolean saved = false;
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, offset, length);
            rs.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
        }
        return saved;
    }

    public static boolean deleteStore(String name) {
        boolean deleted = false;
        try {
            RecordStore.deleteRecordStore(name);
            deleted = true;
        } catch (Exception ex) {
        }
        return deleted;
    }

    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean storeExists(String name) {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
        }
        return ok;
    }

    private static int readFully(InputStream in, byte[] dst, int offset, int length) {
        int read = 0;
        try {
            if (in != null && dst != null && length + offset <= dst.length) {
                int count;
                while (read < length && (count = in.read(dst, offset + read, length - read)) > 0) {
                    read += count;
                }
            }
        } catch (Exception ex) {
        }
        if (read > 0) {
            return read;
        }
        return -1;
    }

    private static int randomInt(int bound, Random random) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    static int nextRandom(int bound) {
        return randomInt(bound, random);
    }

    private static void loadPages(int mask, boolean loadAll) {
        InputStream in = statusText.getClass().getResourceAsStream(statusText);
        DataInputStream dis = new DataInputStream(in);
        try {
            byte[] buffer = new byte[2322];
            int size = 0;
            for (int i = 0; i < 40; i++) {
                int flags = dis.readInt();
                boolean wanted = loadAll || (flags & mask) != 0;
                int size2 = dis.readUnsignedShort();
                if (size2 != 0) {
                    int maskBits = dis.readInt();
                    if (!wanted && (maskBits & mask) == 0) {
                        dis.skipBytes(size2);
                    } else {
                        size = size2;
                        readFully(dis, buffer, 0, size2);
                    }
                }
                if (wanted && gameSlots[i] == null) {
                    loadImageData(i, buffer, 0, size);
                    updateProgress(i * 100 / 40);
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
        updateProgress(-1);
    }

    private static int findPage(int index, int bit, int mask) {
        int i = index;
        while ("".charAt(i) != '\0') {
            i--;
        }
        do {
            if (gameSlots[i] != null && ((bit ^ "".charAt(i)) & ~mask) == 0) {
                return i;
            }
            i++;
        } while (i < "".length() && "".charAt(i) != '\0');
        return -1;
    }

    private static void loadPageTable() {
        InputStream input = statusText.getClass().getResourceAsStream("");
        audioData = new byte[765];
        readFully(input, audioData, 0, audioData.length);
        byte numRecords = audioData[0];
        short position = 1;
        audioOffsets = new short[numRecords];
        for (int i = 0; i < numRecords; i++) {
            byte numEntries = audioData[position];
            audioOffsets[i] = position;
            position += 1 + numEntries * 6;
        }
    }

    // Copies a PNG image, optionally swapping palette colours and mirroring the pixels of an
    // uncompressed IDAT chunk; checksums of changed chunks are recomputed.
    private static byte[] decodePage(byte[] src, int offset, int length, int transform) {
        if (transform == 0) {
            return src;
        }
        int position = offset;
        int position2 = 0;
        if (audioBlob == null) {
            audioBlob = new byte[2322];
            System.arraycopy(src, position, audioBlob, 0, 8);
        }
        boolean hFlip = (transform & 1) != 0;
        boolean vFlip = (transform & 2) != 0;
        boolean recolor = (transform & 4) != 0;
        int animIndex = transform >> 8;
        position += 8;
        position2 += 8;
        int width = 0;
        int height = 0;
        int bitDepth = 0;
        int pixelMask = 0;
        int rowBytes = 0;
        int pixelsPerByte = 0;
        while (position < offset + length - 8) {
            if (recolor || hFlip || vFlip) {

                int chunkLength = readBigInt(src, position, 4);
                int chunkType = readBigInt(src, position + 4, 4);
                System.arraycopy(src, position, audioBlob, position2, chunkLength + 12);
                // PLTE
                if (recolor && chunkType == 1347179589) {
                    int animEntry = audioOffsets[animIndex];
                    int colorCount = audioData[animEntry++] & 255;
                    for (int color = 0; color < chunkLength / 3; ++color) {
                        byte srcR = audioBlob[position2 + 8 + color * 3];
                        byte srcG = audioBlob[position2 + 8 + color * 3 + 1];
                        byte srcB = audioBlob[position2 + 8 + color * 3 + 2];
                        int foundIndex = -1;
                        for (int entry = 0; entry < colorCount; ++entry) {
                            if (srcR == audioData[animEntry + entry * 6] && srcG == audioData[animEntry + entry * 6 + 1] && srcB == audioData[animEntry + entry * 6 + 2]) {
                                foundIndex = entry;
                                break;
                            }
                        }
                        int animBase = animEntry + 6 * foundIndex;
                        if (foundIndex != -1) {
                            System.arraycopy(audioData, animBase + 3, audioBlob, position2 + 8 + color * 3, 3);
                        }
                    }
                    int crc = crc32(audioBlob, position2 + 4, chunkLength + 4);
                    writeBigInt(audioBlob, crc, position2 + chunkLength + 8, 4);
                    recolor = false;
                } else if (hFlip || vFlip) {
                    // IHDR
                    if (chunkType == 1229472850) {
                        width = readBigInt(src, position + 8, 4);
                        height = readBigInt(src, position + 12, 4);
                        bitDepth = src[position + 16];
                        pixelsPerByte = 8 / bitDepth;
                        pixelMask = (1 << bitDepth) - 1;
                        rowBytes = width * bitDepth / 8 + 1;
                        if (width * bitDepth % 8 != 0) {
                            ++rowBytes;
                        }
                    // IDAT
                    } else if (chunkType == 1229209940) {
                        // skips chunk header, zlib header and stored block header
                        int dataStart = position2 + 15;
                        int columns;
                        int rows;
                        if (hFlip) {
                            columns = width / 2 + width % 2;
                            rows = height;
                        } else {
                            columns = width;
                            rows = height / 2 + height % 2;
                        }
                        boolean oddMiddle = hFlip && vFlip && width % 2 != 0;
                        for (int column = 0; column < columns; column++) {
                            if (oddMiddle && column == columns - 1) {
                                rows /= 2;
                            }
                            for (int row = 0; row < rows && (!oddMiddle || column != columns - 1 || row <= height / 2); row++) {
                                int firstByte = row * rowBytes + 1 + column / pixelsPerByte;
                                int firstPixel = column % pixelsPerByte;
                                int secondByte;
                                int secondPixel;
                                if (hFlip && vFlip) {
                                    secondByte = (height - row - 1) * rowBytes + 1 + (width - column - 1) / pixelsPerByte;
                                    secondPixel = (width - column - 1) % pixelsPerByte;
                                } else if (hFlip) {
                                    secondByte = row * rowBytes + 1 + (width - column - 1) / pixelsPerByte;
                                    secondPixel = (width - column - 1) % pixelsPerByte;
                                } else {
                                    secondByte = (height - row - 1) * rowBytes + 1 + column / pixelsPerByte;
                                    secondPixel = column % pixelsPerByte;
                                }
                                int firstShift = (pixelsPerByte - firstPixel - 1) * bitDepth;
                                int secondShift = (pixelsPerByte - secondPixel - 1) * bitDepth;
                                int firstIndex = firstByte + dataStart;
                                int secondIndex = secondByte + dataStart;
                                int firstValue = audioBlob[firstIndex] >> firstShift & pixelMask;
                                int secondValue = audioBlob[secondIndex] >> secondShift & pixelMask;
                                audioBlob[firstIndex] &= ~(pixelMask << firstShift);
                                audioBlob[secondIndex] &= ~(pixelMask << secondShift);
                                audioBlob[firstIndex] |= secondValue << firstShift;
                                audioBlob[secondIndex] |= firstValue << secondShift;
                            }
                        }
                        int adler = adler32(audioBlob, dataStart, chunkLength - 11);
                        writeBigInt(audioBlob, adler, position2 + chunkLength + 4, 4);
                        int crc = crc32(audioBlob, position2 + 4, chunkLength + 4);
                        writeBigInt(audioBlob, crc, position2 + chunkLength + 8, 4);
                        hFlip = false;
                        vFlip = false;
                    }
                }
                position += chunkLength + 12;
                position2 += chunkLength + 12;
            } else {
                System.arraycopy(src, position, audioBlob, position2, length - position);
                return audioBlob;
            }
        }
        return audioBlob;
    }

    public static final int readBigInt(byte[] buffer, int offset, int size) {
        int result = 0;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            result |= (buffer[offset + i] & 0xFF) << (shift - i * 8);
        }
        return result;
    }

    public static void writeBigInt(byte[] buf, int val, int off, int size) {
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            buf[off + i] = (byte) ((val >> (shift - i * 8)) & 0xFF);
        }
    }

    public static final long readBigLong(byte[] buffer, int offset, int size) {
        long result = 0L;
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            result |= (buffer[offset + i] & 0xFFL) << (shift - i * 8);
        }
        return result;
    }

    public static void writeBigLong(byte[] buf, long val, int offset, int size) {
        int shift = (size - 1) * 8;
        for (int i = 0; i < size; i++) {
            buf[offset + i] = (byte) ((val >> (shift - i * 8)) & 0xFF);
        }
    }

    public static char readChar(byte[] buf, int offset) {
        return (char) (buf[offset] + (buf[offset + 1] << 8));
    }

    public static void writeChar(byte[] buf, char val, int offset) {
        buf[offset] = (byte) (val & 0xFF);
        buf[offset + 1] = (byte) ((val >> 8) & 0xFF);
    }

    private static int crc32(byte[] buf, int offset, int length) {
        if (audioIndex == null) {
            audioIndex = new int[256];
            for (int i = 0; i <= 255; i++) {
                int v = i;
                for (int j = 8; j > 0; j--) {
                    if ((v & 1) == 1) {
                        v = (v >>> 1) ^ 0xEDB88320;
                    } else {
                        v >>>= 1;
                    }
                }
                audioIndex[i] = v;
            }
        }
        int crc = 0xFFFFFFFF;
        int pos = offset;
        while (length-- != 0) {
            crc = (crc >>> 8) ^ audioIndex[((crc ^ buf[pos++]) & 0xFF)];
        }
        return ~crc;
    }

    private static int adler32(byte[] buf, int offset, int numBytes) {
        int a = 1;
        int b = 0;
        int top = offset + numBytes;
        for (int i = offset; i < top; i++) {
            a += buf[i] & 0xFF;
            a %= 65521;
            b += a;
            b %= 65521;
        }
        return (b << 16) + a;
    }

    private static int bitCount(int n) {
        int count = 0;
        if (n < 0) {
            count++;
            n &= 2147483647;
        }
        while (n != 0) {
            n = (n - 1) & n;
            count++;
        }
        return count;
    }

    static int gameState(long bits, int offset) {
        int pos = 0;
        long mask = bits >> offset;
        while (mask != 0) {
            if ((mask & 1L) == 1L) {
                return offset + pos;
            }
            mask >>= 1;
            pos++;
        }
        return -1;
    }

    static int lowestSetBit(long mask) {
        if (mask == 0) {
            return -1;
        }
        long n;
        n = (mask) | (mask >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return keyAction((n >> 1));
    }

    static int keyAction(long mask) {
        mask = mask - ((mask >>> 1) & 0x5555555555555555L);
        mask = ((mask >>> 2) & 0x3333333333333333L) + (mask & 0x3333333333333333L);
        mask = ((mask >>> 4) + mask) & 0x0F0F0F0F0F0F0F0FL;
        return (int) ((mask * 0x0101010101010101L) >>> 56);
    }
}
