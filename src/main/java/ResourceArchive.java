import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's resource archives and holds the shared drawing, geometry
 * and random helpers.
 *
 * An archive is: u16 entry count, then (count + 1) u32 offsets from the end of
 * that table, then the entries (all big-endian). Only one archive is open at a
 * time.
 */
public final class ResourceArchive {
    static final int alphaLevelCount = 16;
    /** Black overlays from opaque to clear (fade in). */
    static final int[] alphaLevels = new int[alphaLevelCount];
    /** Black overlays from clear to opaque (fade out). */
    static final int[] alphaLevelsReversed = new int[alphaLevelCount];

    private static final Random random = new Random();
    private static byte[] archive;
    private static int[] offsets;
    private static int dataStart;
    private static int readPos;
    private static int[] lineBuffer;

    static {
        for (int i = 0; i < alphaLevelCount; i++) {
            alphaLevels[i] = (255 - i * 17) << 24;
            alphaLevelsReversed[i] = (i * 17) << 24;
        }
    }

    static void open(String path) throws IOException {
        archive = readResource(path);
        int count = ((archive[0] & 255) << 8) | (archive[1] & 255);
        offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = readInt(archive, 2 + i * 4);
        }
        dataStart = 2 + (count + 1) * 4;
        readPos = dataStart;
    }

    static byte[] readEntry(int index) {
        int length = offsets[index + 1] - offsets[index];
        byte[] entry = new byte[length];
        System.arraycopy(archive, dataStart + offsets[index], entry, 0, length);
        return entry;
    }

    static void seekEntry(int index) {
        readPos = dataStart + offsets[index];
    }

    /** Reads a little-endian u16 at the read position and moves past it. */
    static int readUnsignedShort() {
        int value = (archive[readPos] & 255) | ((archive[readPos + 1] & 255) << 8);
        readPos += 2;
        return value;
    }

    static void close() {
        archive = null;
        offsets = null;
    }

    /** The sprite stored in entry index of the open archive. */
    static FrameSet loadSpriteAt(int index) {
        if (index < 0) {
            return null;
        }
        try {
            return new FrameSet(readEntry(index));
        } catch (Exception e) {
            return null;
        }
    }

    static FrameSet loadSprite(String path) {
        try {
            return new FrameSet(readResource(path));
        } catch (Exception e) {
            return null;
        }
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = ResourceArchive.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 255) << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
    }

    /** A random number in [0, bound). */
    static int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /** A random number in [low, high], both ends included. */
    static int randomRange(int low, int high) {
        if (high < low) {
            return low;
        }
        return low + randomBelow(high - low + 1);
    }

    /** Whether two boxes (x1, y1, x2, y2) overlap. */
    static boolean rectsIntersect(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Whether two boxes overlap and depth lies within [low, high]. */
    static boolean rectsOverlapBounded(short[] a, short[] b, int low, int high, int depth) {
        return depth >= low && depth <= high && rectsIntersect(a, b);
    }

    static boolean pointInRect(int x, int y, short[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    static boolean isInPanel(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Blends an ARGB colour over the region, a row at a time. */
    static void fillColorRows(Graphics g, int argb, int x, int y, int width, int height) {
        if (lineBuffer == null || lineBuffer.length < width) {
            lineBuffer = new int[width];
        }
        for (int i = 0; i < width; i++) {
            lineBuffer[i] = argb;
        }
        for (int row = 0; row < height; row++) {
            g.drawRGB(lineBuffer, 0, width, x, y + row, width, 1, true);
        }
    }

    static void resetLineBuffer() {
        lineBuffer = new int[240];
    }
}
