package base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import ralrarex.android.interp.Interpolator;
import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Crc32;
import ralrarex.android.util.Logger;
import ralrarex.android.util.Streams;

/**
 * The game's shared helpers: index checks, random numbers, percentages, colours, the
 * length-prefixed save-data arrays, logging and the drawing helpers.
 */
public class MathUtil {
    /** {dx, dy} of the four sides: up, right, down, left (bits 1, 2, 4, 8 of a side mask). */
    public static final int[][] neighborOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /** {dx, dy} of the four corners: up-right, down-right, down-left, up-left. */
    public static final int[][] diagonalOffsets = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
    /** The four flip patterns of an icon layout set (none/vertical/horizontal/both). */
    public static final int[] layoutSets = {0, 1, 2, 3};
    /** The four slot buckets of a Building2, in the order hasSlot checks them. */
    public static final String[] bucketNames = {"slotD", "slotA", "slotB", "slotC"};

    /** Lines logged since BootForm started loading; null logs nowhere. */
    public static Vector<String> logLines;

    private static final Hashtable<String, Object> sprites = new Hashtable<String, Object>();
    private static String server = "";
    private static Random random = new Random();

    /** Starts a fresh random sequence (before a map is built). */
    public static void init() {
        random = new Random();
    }

    // ---- index checks: 0 <= i < length, false for null ----

    public static boolean isValidIndex(Object[] a, int i) {
        return a != null && i >= 0 && i < a.length;
    }

    public static boolean isValidIndex(int[] a, int i) {
        return a != null && i >= 0 && i < a.length;
    }

    public static boolean isValidIndex(byte[] a, int i) {
        return a != null && i >= 0 && i < a.length;
    }

    public static boolean isValidIndex(long[] a, int i) {
        return a != null && i >= 0 && i < a.length;
    }

    public static boolean isValidIndex(Vector<?> v, int i) {
        return v != null && i >= 0 && i < v.size();
    }

    /** True when grid[row][col] exists. */
    public static boolean isValidIndex(Object[][] grid, int col, int row) {
        return isValidIndex(grid, row) && isValidIndex(grid[row], col);
    }

    public static boolean isValidIndex(int[][] grid, int col, int row) {
        return isValidIndex(grid, row) && isValidIndex(grid[row], col);
    }

    /** True when lo <= v <= hi. */
    public static boolean inRange(long lo, long hi, long v) {
        return lo <= v && v <= hi;
    }

    // ---- random numbers ----

    /** 0 <= result < n. */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /** lo <= result <= hi (either order). */
    public static int randomRange(int lo, int hi) {
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    /** value scaled by a random percentage between loPercent and hiPercent. */
    public static int randomScale(int value, int loPercent, int hiPercent) {
        return (int)((long)value * randomRange(loPercent, hiPercent) / 100);
    }

    /** 0..n-1 in random order. */
    public static int[] shuffledIndices(int n) {
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = result[i];
            result[i] = result[j];
            result[j] = t;
        }
        return result;
    }

    /** One of counts, chosen at random; 0 for none. */
    public static int pickCount(int[] counts) {
        return counts == null || counts.length == 0 ? 0 : counts[random.nextInt(counts.length)];
    }

    // ---- arithmetic ----

    /** part * 100 / whole, 0 when whole is 0. */
    public static int percentOf(long part, long whole) {
        return whole == 0 ? 0 : (int)(part * 100 / whole);
    }

    /** from at value 0, to at value max, linear in between. */
    public static int interpolate(int value, int max, int from, int to) {
        return Interpolator.interpolateInt(from, to, max, value, 0);
    }

    /** The y of a quadratic Bezier curve through p0, p1, p2 at t (4096 = 1.0). */
    public static int oscillate(long p0, long p1, long p2, int t) {
        return Interpolator.bezierPoint(0L, p0, 0L, p1, 0L, p2, t, null)[1];
    }

    /** Straight-line distance between two grid cells. */
    public static float distance(int x1, int y1, int x2, int y2) {
        return ralrarex.android.math.MathUtil.squareRoot(distanceSquared(x1, y1, x2, y2));
    }

    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static float sinDeg(int degrees) {
        return ralrarex.android.math.MathUtil.sinDegrees(degrees);
    }

    public static float cosDeg(int degrees) {
        return ralrarex.android.math.MathUtil.sinDegrees(degrees + 90);
    }

    /** op 1..5 = + - * / % (SeasoningRule's operator codes). */
    public static int applyOperator(int op, int a, int b) {
        switch (op) {
        case 1: return a + b;
        case 2: return a - b;
        case 3: return a * b;
        case 4: return a / b;
        default: return a % b;
        }
    }

    /** A condition met or not: cond 2 wants value == target, 3 value <= target, others value >= target. */
    public static boolean check(int target, int cond, int value) {
        switch (cond) {
        case 2: return value == target;
        case 3: return value <= target;
        default: return value >= target;
        }
    }

    /** Decimal digits of value (1 for 0). */
    public static int digitCount(long value) {
        return Long.toString(Math.abs(value)).length();
    }

    public static int rgb(int r, int g, int b) {
        return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /** The music id that the engine is told to stop when another starts. */
    public static int mapMusicId(int id) {
        return id;
    }

    // ---- save data: arrays with a 4-byte length first ----

    public static byte[] readBytes(InputStream in) throws IOException {
        return Streams.readBlock(in, true);
    }

    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        Streams.writeBytesWithLength(out, data, true);
    }

    /** A null array is written as length -1 (an outlet without a bowl) and read back as null. */
    public static int[] readIntArray(InputStream in) throws IOException {
        int n = Streams.readInt(in);
        if (n < 0) {
            return null;
        }
        int[] a = new int[n];
        for (int i = 0; i < a.length; i++) {
            a[i] = Streams.readInt(in);
        }
        return a;
    }

    public static void writeIntArray(OutputStream out, int[] a) throws IOException {
        Streams.writeInt(out, a == null ? -1 : a.length);
        if (a == null) {
            return;
        }
        for (int v : a) {
            Streams.writeInt(out, v);
        }
    }

    public static int[][] readIntMatrix(InputStream in) throws IOException {
        int[][] a = new int[Streams.readInt(in)][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readIntArray(in);
        }
        return a;
    }

    public static void writeIntMatrix(OutputStream out, int[][] a) throws IOException {
        Streams.writeInt(out, a.length);
        for (int[] row : a) {
            writeIntArray(out, row);
        }
    }

    public static long[] readLongArray(InputStream in) throws IOException {
        long[] a = new long[Streams.readInt(in)];
        for (int i = 0; i < a.length; i++) {
            a[i] = Streams.readLong(in);
        }
        return a;
    }

    public static void writeLongArray(OutputStream out, long[] a) throws IOException {
        Streams.writeInt(out, a.length);
        for (long v : a) {
            Streams.writeLong(out, v);
        }
    }

    public static long[][] readLongMatrix(InputStream in) throws IOException {
        long[][] a = new long[Streams.readInt(in)][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readLongArray(in);
        }
        return a;
    }

    public static void writeLongMatrix(OutputStream out, long[][] a) throws IOException {
        Streams.writeInt(out, a.length);
        for (long[] row : a) {
            writeLongArray(out, row);
        }
    }

    public static Counter[] readCounters(InputStream in) throws IOException {
        Counter[] a = new Counter[Streams.readInt(in)];
        for (int i = 0; i < a.length; i++) {
            a[i] = new Counter(Streams.readInt(in));
        }
        return a;
    }

    public static void writeCounters(OutputStream out, Counter[] a) throws IOException {
        Streams.writeInt(out, a.length);
        for (Counter c : a) {
            Streams.writeInt(out, c.get());
        }
    }

    public static LongCounter[] readLongCounters(InputStream in) throws IOException {
        LongCounter[] a = new LongCounter[Streams.readInt(in)];
        for (int i = 0; i < a.length; i++) {
            a[i] = new LongCounter(Streams.readLong(in));
        }
        return a;
    }

    public static void writeLongCounters(OutputStream out, LongCounter[] a) throws IOException {
        Streams.writeInt(out, a.length);
        for (LongCounter c : a) {
            Streams.writeLong(out, c.get());
        }
    }

    // ---- logging, server, registry ----

    public static void log(String message) {
        if (logLines != null) {
            logLines.add(message);
        }
        Logger.print(message);
    }

    /** A checksum of text (used to touch the error log before it is cut). */
    public static long hash(String text) {
        return Crc32.checksum(text.getBytes());
    }

    /** The game server's host, for the server client and the terms page; game.server overrides it. */
    public static void setServer(String host) {
        server = host;
        SyncClient.getInstance().setServer(host);
    }

    /** The server's answer to path through the server client; a failure throws UncheckedIOException. */
    public static byte[] fetchBytes(String path) {
        try {
            return SyncClient.fetch(path);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Keeps a loaded sprite sheet under its resource path. */
    public static void registerSprite(String path, Object sheet) {
        sprites.put(path, sheet);
    }

    /** Opens the terms of use of the game's server in the browser. */
    public static void openTerms(Object owner) {
        Canvas.openUrl("http://" + System.getProperty("game.server", server) + "/terms.html");
    }

    /** All frames of an animation, each a list of parts. */
    public static int[][][] toLayout(Animation a) {
        int[][][] frames = new int[a.getFrameCount()][][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = a.getFrame(i);
        }
        return frames;
    }

    // ---- drawing ----

    /** The next draws blend with alpha (0..255) until resetAlpha. */
    public static void setAlpha(Graphics g, int alpha) {
        g.setBlendMode(1, alpha, 255 - alpha);
    }

    public static void resetAlpha(Graphics g) {
        g.resetBlendMode();
    }

    /** The next draws blend half-transparent until resetAlpha. */
    public static void setBlendMode(Graphics g) {
        setAlpha(g, 128);
    }

    public static void fillAlpha(Graphics g, int color, int x, int y, int w, int h, int alpha) {
        setAlpha(g, alpha);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        resetAlpha(g);
    }

    /** A half-transparent box (darkens what is behind it). */
    public static void fillShade(Graphics g, int color, int x, int y, int w, int h) {
        fillAlpha(g, color, x, y, w, h, 128);
    }

    /** A box whose colour runs from c1 to c2: top to bottom in mode 1, else left to right. */
    public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode) {
        int n = mode == 1 ? h : w;
        for (int i = 0; i < n; i++) {
            int c = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = c1 >> shift & 0xFF;
                int b = c2 >> shift & 0xFF;
                c |= (a + (b - a) * i / Math.max(1, n - 1)) << shift;
            }
            g.setColor(c);
            if (mode == 1) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /** A bar of color over w x h; the upper part lighter by 255 - light (light 0..255) when shine is set. */
    public static void drawGauge(Graphics g, boolean shine, int color, int x, int y, int w, int h, int light) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (shine) {
            fillAlpha(g, rgb(255, 255, 255), x, y, w, h / 2, 255 - light);
        }
    }

    /** The screen background of the full-screen forms (the logical screen is 240 wide). */
    public static void drawBackground(Graphics g) {
        g.setColor(rgb(0, 0, 0));
        g.fillRect(0, 0, 240, 480);
    }

    public static void drawFrame(Graphics g, Image image, float x, float y, int sx, int sy, int w, int h, int anchor, int mode) {
        g.drawImage(image, x, y, sx, sy, w, h);
    }

    /** The region (sx,sy,w,h) of image at (x,y), mirrored by flip. */
    public static void drawSprite(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int flip, float palette) {
        g.setFlip(flip);
        g.drawRegion(image, x, y, sx, sy, w, h);
        g.setFlip(0);
    }

    public static void drawSpriteFrame(Graphics g, SpriteSheet sheet, int anim, int x, int y, int frame) {
        sheet.drawFrame(g, x, y, anim, frame);
    }

    /** Frame frame of animation anim, mirrored by flip, at (x,y). */
    public static void drawSpriteEx(Graphics g, SpriteSheet sheet, int x, int y, int flip, int frame, int anim, int anchor) {
        g.setFlip(flip);
        sheet.drawFrame(g, x, y, anim, frame);
        g.setFlip(0);
    }

    /** Frame frame of animation anim at (x,y), scaled by scale about (x,y). */
    public static void drawScaled(Graphics g, SpriteSheet sheet, int x, int y, int anim, int frame, float scale) {
        int ox = g.getOriginX();
        int oy = g.getOriginY();
        int zoom = g.getZoom();
        g.setZoom((int)(scale * zoom));
        sheet.drawFrame(g, (x + ox) / scale - ox, (y + oy) / scale - oy, anim, frame);
        g.setZoom(zoom);
    }

    /** Animation anim drawn at (x,y) with only its left percent (0..100) showing. */
    public static void drawPartial(Graphics g, SpriteSheet sheet, int anim, int x, int y, int percent) {
        int[] b = sheet.animations[anim].getBounds();
        g.clipRect(x + b[0], y + b[1], b[2] * percent / 100, b[3]);
        sheet.drawFrame(g, x, y, anim, 0);
        g.restoreClip();
    }

    /** Frame 0 of animation anim at (x,y); a width above 0 shows only that width about x. */
    public static void drawFrameAt(Graphics g, SpriteSheet sheet, int anim, int x, int y, int width, int anchor) {
        if (width > 0) {
            g.clipRect(x - width / 2, y - 1000, width, 2000);
        }
        sheet.drawFrame(g, x, y, anim, 0);
        if (width > 0) {
            g.restoreClip();
        }
    }

    /** percent in digits (frames 0..9 of animation anim), centred on x. */
    public static void drawPercent(Graphics g, SpriteSheet sheet, int anim, int x, int y, int percent) {
        String digits = String.valueOf(percent);
        int w = sheet.animations[anim].getBounds()[2];
        int left = x - digits.length() * w / 2;
        for (int i = 0; i < digits.length(); i++) {
            sheet.drawFrame(g, left + i * w, y, anim, digits.charAt(i) - '0');
        }
    }

    public static void drawAmount(Graphics g, long value, float x, float y, int anchor, byte style, byte sign) {
        g.setColor(rgb(255, 255, 255));
        g.drawString((sign == 1 && value > 0 ? "+" : "") + value, x, y, anchor);
    }

    /** value lifted by offsets[tick] while tick is inside offsets. */
    public static void drawBouncingNumber(Graphics g, int value, int x, int y, int a, int b, int c, int[] offsets, int tick, int anchor) {
        int lift = isValidIndex(offsets, tick) ? offsets[tick] : 0;
        drawAmount(g, value, x, y - lift, anchor, (byte)0, (byte)0);
    }

    public static void drawTextSpan(Graphics g, String text, int x, int y, int anchor, int[] spans) {
        g.drawString(text, x, y, anchor);
    }

    public static void setFontSize(Graphics g, Object font, int size) {
        g.setFont(size);
    }

    /** The part of the box (x,y,w,h) that is drawn, or null when it is empty. */
    public static int[] visibleRect(Graphics g, int x, int y, int w, int h) {
        int l = Math.max(x, g.getClipX());
        int t = Math.max(y, g.getClipY());
        int r = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int b = Math.min(y + h, g.getClipY() + g.getClipHeight());
        return l < r && t < b ? new int[] {l, t, r - l, b - t} : null;
    }
}
