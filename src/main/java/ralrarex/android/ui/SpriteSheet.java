package ralrarex.android.ui;

import java.util.ArrayList;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.util.ResourceArchive;

/**
 * A sprite sheet: images and the animations drawn from them. The code base also calls it
 * ImageBank, SpriteBank, SpriteScreen and TileLayout, and reaches its arrays under several names
 * (images = sprites = facilities; animations = frames = sets = layouts = anims = defs = parts).
 * <p>
 * Blob format (load): a ResourceArchive holding the images {@code 0.png}, {@code 1.png}, ... (read
 * in order up to the first missing number) and {@code sheet.txt}, plain text with one statement a
 * line, fields separated by spaces or tabs; blank lines and lines starting with '#' are skipped:
 * <pre>
 * anim [flags]                                       the next animation (0, 1, 2, ...); flags default 0
 * frame                                              the next frame of that animation
 * tag img sx sy w h dx dy [fh fv]                    a part of that frame
 * entry name value                                   the next named value (entries 0, 1, 2, ...)
 * </pre>
 * A part draws the region (sx,sy,w,h) of image img at (x+dx, y+dy); fh/fv (default 0) mirror it;
 * img &lt; 0 marks a part that is not drawn. Flag bit 2 of an animation = it is drawn 60 px to the
 * right (map tiles). An animation without a frame line has one empty frame.
 */
public class SpriteSheet {
    public Image[] images = new Image[0];
    public Image[] sprites = images;
    public Image[] facilities = images;
    /** The first image (ImageBank). */
    public Image image;
    public Animation[] animations = new Animation[0];
    public Animation[] frames = animations;
    public Animation[] sets = animations;
    public Animation[] layouts = animations;
    public Animation[] anims = animations;
    public Animation[] defs = animations;
    public Animation[] parts = animations;
    public Animation[] frameSets = animations;
    public Animation[] tables = animations;
    public Animation[] panels = animations;
    /** The sheet's named values (the stat table's values, the costumes' names). */
    public Entry[] entries = new Entry[0];
    protected int mode;

    public static class Entry {
        private final String name;
        private final int value;

        Entry(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int value() {
            return value;
        }
    }

    public SpriteSheet init(int mode) {
        this.mode = mode;
        return this;
    }

    public SpriteSheet withMode(int mode) {
        return init(mode);
    }

    /** Reads a blob in the format of the class comment. */
    public SpriteSheet load(byte[] blob) throws Exception {
        ResourceArchive archive = new ResourceArchive(blob);
        try {
            ArrayList<Image> list = new ArrayList<>();
            byte[] png;
            while ((png = archive.readBytes(list.size() + ".png")) != null) {
                list.add(Image.fromBytes(png));
            }
            Image[] imgs = list.toArray(new Image[0]);
            byte[] text = archive.readBytes("sheet.txt");
            ArrayList<Entry> named = new ArrayList<>();
            set(imgs, parse(text == null ? "" : new String(text, "UTF-8"), imgs, named));
            entries = named.toArray(new Entry[0]);
        } finally {
            archive.close();
        }
        return this;
    }

    public SpriteSheet loadData(byte[] blob) throws Exception {
        return load(blob);
    }

    /** Loads entry {@code path} (a number) of resource pack 1. */
    public SpriteSheet loadPath(String path) throws Exception {
        return load(RecordStore.read(1, Integer.parseInt(path.trim())));
    }

    private static Animation[] parse(String text, Image[] imgs, ArrayList<Entry> named) {
        ArrayList<Animation> result = new ArrayList<>();
        ArrayList<int[][]> frameList = null;
        ArrayList<int[]> partList = null;
        int flags = 0;
        for (String line : (text + "\nanim").split("\n")) {
            String[] f = line.trim().split("[ \t]+");
            if (f[0].length() == 0 || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("anim")) {
                if (frameList != null) {
                    if (partList != null) {
                        frameList.add(partList.toArray(new int[0][]));
                    } else {
                        frameList.add(new int[0][]);
                    }
                    result.add(new Animation(frameList.toArray(new int[0][][]), flags, imgs));
                }
                frameList = new ArrayList<>();
                partList = null;
                flags = f.length > 1 ? Integer.parseInt(f[1]) : 0;
            } else if (f[0].equals("entry")) {
                named.add(new Entry(f[1], f.length > 2 ? Integer.parseInt(f[2]) : 0));
            } else if (f[0].equals("frame")) {
                if (partList != null) {
                    frameList.add(partList.toArray(new int[0][]));
                }
                partList = new ArrayList<>();
            } else {
                int[] p = new int[10];
                for (int i = 0; i < f.length && i < 10; i++) {
                    p[i] = Integer.parseInt(f[i]);
                }
                if (partList == null) {
                    partList = new ArrayList<>();
                }
                partList.add(p);
            }
        }
        return result.toArray(new Animation[0]);
    }

    private void set(Image[] imgs, Animation[] anims) {
        images = sprites = facilities = imgs;
        image = imgs.length > 0 ? imgs[0] : null;
        animations = frames = sets = layouts = this.anims = defs = parts = frameSets = tables = panels = anims;
    }

    public void dispose() {
        for (Image img : images) {
            if (img != null) {
                img.dispose();
            }
        }
        set(new Image[0], new Animation[0]);
    }

    public void release() {
        dispose();
    }

    // ---- drawing: animation a at (x,y)

    /** Draws the current frame of animation a. */
    public void draw(Graphics g, float x, float y, int a) {
        animations[a].drawFrame(g, x, y, animations[a].getCurrentFrame());
    }

    public void draw(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    /** Draws frame 0 of animation a. */
    public void drawFrame(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a, 0);
    }

    public void drawFrame(Graphics g, float x, float y, int a, int f) {
        animations[a].drawFrame(g, x, y, f);
    }

    public void drawNumber(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawRow(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    /** The reward icons: animation 0 is the first kind, animation 1 the other. */
    public void drawIcon(Graphics g, int x, int y) {
        drawFrame(g, x, y, 0);
    }

    public void drawAltIcon(Graphics g, int x, int y) {
        drawFrame(g, x, y, 1);
    }

    /** Draws part p of frame f of animation a. */
    public void draw(Graphics g, float x, float y, int a, int f, int p) {
        drawCell(g, x, y, a, p, f);
    }

    /** Draws the current frame of animation a and steps it on. */
    public void drawAnimation(Graphics g, float x, float y, int a) {
        draw(g, x, y, a);
        animations[a].advance();
    }

    public void drawCell(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a, 0);
    }

    /** Draws part p of frame 0 of animation a. */
    public void drawCell(Graphics g, float x, float y, int a, int p) {
        drawCell(g, x, y, a, p, 0);
    }

    public void drawCell(Graphics g, float x, float y, int a, int p, int f) {
        animations[a].drawPart(g, x, y, null, animations[a].getCell(p, f));
    }

    /** Draws frame f of animation a mirrored by flip (1 horizontally, 2 vertically). */
    public void drawFrame(Graphics g, float x, float y, int a, int f, int flip) {
        int saved = g.getTransform();
        g.setFlip(flip);
        drawFrame(g, x, y, a, f);
        g.setFlip(saved);
    }

    /** Draws image i whole. */
    public void drawImage(Graphics g, float x, float y, int i) {
        g.drawImage(images[i], x, y, 0, 0, images[i].getWidth(), images[i].getHeight());
    }

    public void drawPart(Graphics g, float x, float y, int a, int p) {
        drawCell(g, x, y, a, p);
    }

    public void drawFrameVariant(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawSprite(Graphics g, float x, float y, int a, int f, int flip) {
        drawFrame(g, x, y, a, f, flip);
    }

    public void drawIcon(Graphics g, float x, float y, int a, int f, int flip) {
        drawFrame(g, x, y, a, f, flip);
    }

    public void drawTile(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawMarker(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawBar(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a);
    }

    public void drawBar(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawSprite(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a);
    }

    public void drawSprite(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawIcon(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a);
    }

    public void drawIcon(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }

    public void drawTile(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a);
    }

    public void drawMarker(Graphics g, float x, float y, int a) {
        drawFrame(g, x, y, a);
    }

    public void drawWithFrame(Graphics g, float x, float y, int a, int f) {
        drawFrame(g, x, y, a, f);
    }
}
