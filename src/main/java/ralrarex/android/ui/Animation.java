package ralrarex.android.ui;

/**
 * One animation of a SpriteSheet: a list of frames, each a list of parts. A part is
 * {tag, image, sx, sy, w, h, dx, dy, flipH, flipV} (see SpriteSheet). The code base also calls it
 * Layout.
 */
public class Animation {
    private final int[][][] frames;
    private final int flags;
    private final Image[] images;
    private int current;
    private boolean hidden;

    public Animation(int[][][] frames, int flags, Image[] images) {
        this.frames = frames;
        this.flags = flags;
        this.images = images;
    }

    /** The parts of frame f. */
    public int[][] getFrame(int f) {
        return frames[f];
    }

    public int[][] getFrames(int f) {
        return getFrame(f);
    }

    public int[][] getParts(int f) {
        return getFrame(f);
    }

    public int[][] frameParts(int f) {
        return getFrame(f);
    }

    public int[][] variants(int f) {
        return getFrame(f);
    }

    /** Part p of frame f. */
    public int[] getCell(int p, int f) {
        return frames[f][p];
    }

    /** Part p of frame f, the frame first: Staff and Worker step the frame through it. */
    public int[] getPart(int f, int p) {
        return getCell(p, f);
    }

    public int[] frameInfo(int p, int f) {
        return getCell(p, f);
    }

    public int[] getRect(int p, int f) {
        return getCell(p, f);
    }

    public int[] frame(int p, int f) {
        return getCell(p, f);
    }

    public int[] part(int p, int f) {
        return getCell(p, f);
    }

    public int[] lookup(int p, int f) {
        return getCell(p, f);
    }

    public int[] getOffset(int p, int f) {
        return getCell(p, f);
    }

    public int[] getFrame(int p, int f) {
        return getCell(p, f);
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int frameCount() {
        return getFrameCount();
    }

    public int size() {
        return getFrameCount();
    }

    public int length() {
        return getFrameCount();
    }

    /** {x, y, w, h}: the union of the drawn parts of every frame, relative to the draw point. */
    public int[] getBounds() {
        return boundsOf(0, frames.length);
    }

    /** {x, y, w, h} of frame f alone. */
    public short[] getOffsets(int f) {
        int[] b = boundsOf(f, f + 1);
        return new short[] { (short) b[0], (short) b[1], (short) b[2], (short) b[3] };
    }

    /** The frame the animation stands at, from which a drawing of it starts. */
    public int getBase() {
        return current;
    }

    private int[] boundsOf(int from, int to) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (int i = Math.max(0, from); i < Math.min(to, frames.length); i++) {
            for (int[] p : frames[i]) {
                if (p[1] >= 0) {
                    l = Math.min(l, p[6]);
                    t = Math.min(t, p[7]);
                    r = Math.max(r, p[6] + p[4]);
                    b = Math.max(b, p[7] + p[5]);
                }
            }
        }
        return l > r ? new int[4] : new int[] { l, t, r - l, b - t };
    }

    public int[] getOffsets() {
        return getBounds();
    }

    public boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    public int getCurrentFrame() {
        return current;
    }

    /** Steps to the next frame, wrapping to the first. */
    public void advance() {
        current = frames.length == 0 ? 0 : (current + 1) % frames.length;
    }

    public void update() {
        advance();
    }

    public void setFrame(int f) {
        current = f;
    }

    /** 1 hides the animation from draw calls, 0 shows it. */
    public void setHidden(int hidden) {
        this.hidden = hidden != 0;
    }

    /** Draws frame f at (x,y) with the sheet's images. */
    public void drawFrame(Graphics g, float x, float y, int f) {
        drawFrame(g, x, y, null, f);
    }

    /** Draws frame f at (x,y); every part takes its pixels from image (the sheet's when null). */
    public void drawFrame(Graphics g, float x, float y, Image image, int f) {
        if (hidden || frames.length == 0) {
            return;
        }
        int[][] frame = frames[f < 0 || f >= frames.length ? 0 : f];
        for (int[] p : frame) {
            drawPart(g, x, y, image, p);
        }
    }

    /** Draws the current frame. */
    public void draw(Graphics g, float x, float y, Image image) {
        drawFrame(g, x, y, image, current);
    }

    void drawPart(Graphics g, float x, float y, Image image, int[] p) {
        if (hidden || p[1] < 0) {
            return;
        }
        Image img = image != null ? image : p[1] < images.length ? images[p[1]] : null;
        int flip = p[8] + p[9] * 2;
        int saved = g.getTransform();
        if (flip != 0) {
            g.setFlip(flip);
        }
        g.drawImage(img, x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
        g.setFlip(saved);
    }
}
