/*
 * Keeps drawing state (colour, blend alpha, tint, flip, origin, clip, font) and applies it to an
 * Android canvas only when something is drawn. Each primitive calls begin(), which saves the
 * canvas, applies clip, zoom scale and origin unless prepareCanvas already did, and loads colour,
 * alpha and tint into the shared Paint; the primitive then draws in units and restores the canvas.
 * State setters therefore affect only later draws, and a clip is fixed in pixels from the zoom and
 * origin current when it is set. Setting prepared through prepareCanvas makes begin skip the
 * transform until setMatrix clears the flag.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Draws on an android.graphics.Canvas. Coordinates are units relative to an origin; a unit is
 * zoom/100 physical pixels (setZoom sets the zoom percent, 100 = one pixel), so a layer that
 * draws with zoom = IApplication.getScaleRatio() draws in the game's logical 240-wide space.
 * Text anchors: 2 = centred and 4 = right-aligned on x, 32 = centred on y; otherwise x is the left
 * edge and y the top of the text. Flip: 1 mirrors the next images horizontally, 2 vertically.
 */
public class Graphics {
    /**
     * Null after release(); begin() then returns false, so every draw becomes a no-op.
     */
    private android.graphics.Canvas canvas;
    private final Paint paint = new Paint();
    private int zoom = 100;
    private int originX;
    private int originY;
    /**
     * Left, top, right and bottom in physical pixels, already offset by the origin and scaled by
     * the zoom at the time it was set; null means no clip.
     */
    private float[] clip;
    /**
     * One entry per clipRect call, holding the clip before it; a null entry means there was no
     * clip.
     */
    private final ArrayList<float[]> clipStack = new ArrayList<>();
    private int color = 0xff000000;
    /**
     * Multiplies the alpha of the colour in begin().
     */
    private int alpha = 255;
    private int flip;
    private LightingColorFilter tint;
    private Font font = new Font();
    /**
     * While true, begin() does not reapply clip, scale and origin; only setMatrix clears it, and
     * reset() keeps it.
     */
    private boolean prepared;

    public Graphics(android.graphics.Canvas canvas) {
        this.canvas = canvas;
    }

    // ---- colour and state

    public static int rgb(int r, int g, int b) {
        // Components are masked, so rgb(255, 128, 0) is 0xffff8000 and a component of 256 counts
        // as 0.
        return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    public static int getColor(int r, int g, int b) {
        return rgb(r, g, b);
    }

    /** A colour without alpha bits is taken as opaque. */
    public void setColor(int argb) {
        // For example 0x00ff0000 becomes 0xffff0000; a colour with alpha 0 cannot be set through
        // this method.
        color = (argb >>> 24) == 0 ? argb | 0xff000000 : argb;
    }

    public void setColor(int r, int g, int b) {
        color = rgb(r, g, b);
    }

    public void setRgb(int r, int g, int b) {
        setColor(r, g, b);
    }

    public void setColorRgb(int r, int g, int b) {
        setColor(r, g, b);
    }

    public void setRgbColor(int r, int g, int b) {
        setColor(r, g, b);
    }

    public void setColorValue(int argb) {
        setColor(argb);
    }

    public void setColorIndex(int argb) {
        setColor(argb);
    }

    public int getColor() {
        return color;
    }

    /** Sets the zoom percent (see the class comment). */
    public void setZoom(int zoomPercent) {
        zoom = zoomPercent;
    }

    public int getZoom() {
        return zoom;
    }

    /** The blend alpha, 0..255. */
    public int getAlpha() {
        return alpha;
    }

    /** Mode 0 draws opaque; mode 1 blends with source alpha srcAlpha (0..255). */
    public void setBlendMode(int mode, int srcAlpha, int dstAlpha) {
        // srcAlpha is masked, so 300 gives 44; in mode 0 the alpha is always 255.
        alpha = mode == 0 ? 255 : srcAlpha & 0xff;
    }

    public void resetBlendMode() {
        alpha = 255;
    }

    public void setBlend(int mode, int srcAlpha, int dstAlpha) {
        setBlendMode(mode, srcAlpha, dstAlpha);
    }

    public void resetBlend() {
        resetBlendMode();
    }

    public void setBlendAlpha(int mode, int srcAlpha) {
        setBlendMode(mode, srcAlpha, 255 - srcAlpha);
    }

    public void setBlendColor(int r, int g, int b) {
        setTint(r, g, b);
    }

    /** Multiplies the colours of the next draws by (r,g,b)/255. */
    public void setTint(int r, int g, int b) {
        tint = new LightingColorFilter(rgb(r, g, b), 0);
    }

    public void setColorFilter(int r, int g, int b) {
        setTint(r, g, b);
    }

    public void resetColor() {
        tint = null;
    }

    public void clearColorFilter() {
        tint = null;
    }

    public void setFlip(int flip) {
        this.flip = flip;
    }

    public int getTransform() {
        return flip;
    }

    /**
     * Stores the colour as given, without the opaque promotion that setColor applies.
     */
    public void restore(int color, int alpha, int transform) {
        this.color = color;
        this.alpha = alpha;
        this.flip = transform;
    }

    /** Drops tint, flip and blend. */
    public void restore() {
        tint = null;
        flip = 0;
        alpha = 255;
    }

    /** Back to the state of a new Graphics, keeping the zoom. */
    public void reset() {
        // Zoom, font and the prepared flag survive the reset.
        restore();
        originX = originY = 0;
        clip = null;
        clipStack.clear();
        color = 0xff000000;
    }

    /** Starts a paint: the state is reset. */
    public void begin(boolean clear, int a, int b, int c) {
        reset();
    }

    public void end(boolean flush) {
    }

    public void flush() {
    }

    public void release() {
        canvas = null;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** Selects a font of the given size (the default size for 0 or less). */
    public void setFont(int size) {
        // Since a new Font has size 12, setFont(0) compares 0 with 12 and builds a new default
        // Font on every call.
        if (font.getSize() != size) {
            font = new Font();
            if (size > 0) {
                font.setSize(size);
            }
        }
    }

    public Graphics getTextMetrics() {
        return this;
    }

    public int stringWidth(Font font, String s) {
        return font.stringWidth(s);
    }

    public Matrix getMatrix() {
        // A copy, so changing the returned matrix does not change the canvas.
        return new Matrix(canvas.getMatrix());
    }

    public void setMatrix(Matrix m) {
        canvas.setMatrix(m);
        // The next begin() then reapplies clip, zoom and origin on top of the new matrix.
        prepared = false;
    }

    public Object getNativeCanvas() {
        return canvas;
    }

    public Object getCanvas() {
        return canvas;
    }

    /** Applies clip, zoom and origin to the native canvas, for native drawing in units. */
    public void prepareCanvas() {
        // Runs without a save, so the transform stays on the canvas; the save/restore pairs in
        // begin() nest inside it.
        applyTransform();
        prepared = true;
    }

    // ---- origin and clip

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void translate(int x, int y) {
        setOrigin(x, y);
    }

    public void setTranslate(int x, int y) {
        setOrigin(x, y);
    }

    public int getTranslateX() {
        return originX;
    }

    public int getTranslateY() {
        return originY;
    }

    public void setClip(int x, int y, int w, int h) {
        setClip((float) x, (float) y, (float) w, (float) h);
    }

    public void setClip(float x, float y, float w, float h) {
        float s = zoom / 100f;
        // Example: zoom 200, origin (10, 0), setClip(0, 0, 50, 20) gives {20, 0, 120, 40} in
        // pixels.
        clip = new float[] { (x + originX) * s, (y + originY) * s, (x + w + originX) * s, (y + h + originY) * s };
    }

    /** Moves the clip to (x,y), keeping its size (the whole surface without a clip). */
    public void setClip(int x, int y) {
        float s = zoom / 100f;
        // Without a clip, the canvas size in pixels is converted to units.
        float w = clip == null ? canvas.getWidth() / s : (clip[2] - clip[0]) / s;
        float h = clip == null ? canvas.getHeight() / s : (clip[3] - clip[1]) / s;
        setClip(x, y, w, h);
    }

    public int getClipX() {
        // Reverses setClip: pixels times 100/zoom minus the origin; for the clip {20, 0, 120, 40}
        // at zoom 200 and origin 10 this gives 20 * 100 / 200 - 10 = 0.
        return clip == null ? -originX : (int) (clip[0] * 100f / zoom) - originX;
    }

    public int getClipY() {
        return clip == null ? -originY : (int) (clip[1] * 100f / zoom) - originY;
    }

    public int getClipWidth() {
        // Converts the pixel width to units; the origin does not enter.
        return (int) ((clip == null ? canvas.getWidth() : clip[2] - clip[0]) * 100f / zoom);
    }

    public int getClipHeight() {
        return (int) ((clip == null ? canvas.getHeight() : clip[3] - clip[1]) * 100f / zoom);
    }

    /** Intersects the clip with the rectangle; restoreClip undoes it. */
    public void clipRect(int x, int y, int w, int h) {
        float[] old = clip;
        // The old clip is pushed even when null, so restoreClip can return to having no clip.
        clipStack.add(old);
        setClip(x, y, w, h);
        if (old != null) {
            // Intersects in pixel space; if the rectangles do not overlap, right falls below left
            // and the clip becomes empty.
            clip = new float[] { Math.max(old[0], clip[0]), Math.max(old[1], clip[1]), Math.min(old[2], clip[2]), Math.min(old[3], clip[3]) };
        }
    }

    public void restoreClip() {
        if (!clipStack.isEmpty()) {
            // Does nothing when clipRect was never called, leaving the current clip.
            clip = clipStack.remove(clipStack.size() - 1);
        }
    }

    public void clearClip() {
        clip = null;
    }

    public void resetClip() {
        clip = null;
    }

    // ---- primitives

    public void fillRect(int x, int y, int w, int h) {
        fillRect((float) x, (float) y, (float) w, (float) h);
    }

    public void fillRect(float x, float y, float w, float h) {
        if (begin()) {
            paint.setStyle(Paint.Style.FILL);
            // Coordinates are in units; the scale and translate from begin() map them to pixels.
            canvas.drawRect(x, y, x + w, y + h, paint);
            // Pairs with the canvas.save() in begin().
            canvas.restore();
        }
    }

    public void fillRectFloat(float x, float y, float w, float h) {
        fillRect(x, y, w, h);
    }

    /** Outlines the rectangle; like fillRect(x,y,w+1,h+1) without the inside. */
    public void drawRect(int x, int y, int w, int h) {
        drawRect((float) x, (float) y, (float) w, (float) h);
    }

    public void drawRect(float x, float y, float w, float h) {
        // The top and bottom edges span w + 1 units and the sides fill the rows between them, so
        // drawRect(0, 0, 4, 2) covers columns 0..4 and rows 0..2 without overlap.
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        drawLine((float) x1, (float) y1, (float) x2, (float) y2);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        if (begin()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            // The half-unit shift centres the one-unit stroke inside a unit cell instead of on its
            // edge.
            canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
            canvas.restore();
        }
    }

    // ---- images

    public void drawImage(Image img, int x, int y) {
        drawImage(img, x, y, 0, 0, img.getWidth(), img.getHeight());
    }

    /** Draws the region (sx,sy,w,h) of img at (dx,dy). */
    public void drawImage(Image img, float dx, float dy, int sx, int sy, int w, int h) {
        drawImage(img, dx, dy, w, h, sx, sy, w, h);
    }

    /** Draws the region (sx,sy,sw,sh) of img scaled into (dx,dy,dw,dh). */
    public void drawImage(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        Bitmap b = img == null ? null : (Bitmap) img.getNativeImage();
        if (b != null && begin()) {
            if (flip != 0) {
                // Scaling by -1 about the destination centre mirrors the image in place; flip 3
                // mirrors both axes.
                canvas.scale((flip & 1) != 0 ? -1 : 1, (flip & 2) != 0 ? -1 : 1, dx + dw / 2, dy + dh / 2);
            }
            paint.setFilterBitmap(Canvas.linearFilter);
            // The source rectangle is in bitmap pixels, unaffected by the zoom; the destination is
            // in units.
            canvas.drawBitmap(b, new Rect(sx, sy, sx + sw, sy + sh), new RectF(dx, dy, dx + dw, dy + dh), paint);
            canvas.restore();
        }
    }

    public void drawImageRegion(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        drawImage(img, dx, dy, dw, dh, sx, sy, sw, sh);
    }

    public void drawScaled(Image img, float dx, float dy, int dw, int dh, int sx, int sy, int sw, int sh) {
        drawImage(img, dx, dy, dw, dh, sx, sy, sw, sh);
    }

    public void drawRegion(Image img, float dx, float dy, int sx, int sy, int w, int h) {
        drawImage(img, dx, dy, sx, sy, w, h);
    }

    public void drawSprite(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        drawImage(img, dx, dy, sx, sy, w, h);
    }

    public void draw(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        drawImage(img, dx, dy, sx, sy, w, h);
    }

    // ---- text

    public void drawString(String s, int x, int y) {
        drawString(s, (float) x, (float) y, 0);
    }

    public void drawString(String s, float x, float y) {
        drawString(s, x, y, 0);
    }

    public void drawString(String s, int x, int y, int anchor) {
        drawString(s, (float) x, (float) y, anchor);
    }

    public void drawString(String s, float x, float y, int anchor) {
        drawStyledString(font, s, x, y, anchor);
    }

    public void drawString(String s, int x, int y, int color, int anchor) {
        setColor(color);
        drawString(s, x, y, anchor);
    }

    public void drawText(String s, int x, int y) {
        drawString(s, x, y);
    }

    public void drawText(String s, int x, int y, int anchor) {
        drawString(s, x, y, anchor);
    }

    public void drawText(Font font, String s, int x, int y, int anchor) {
        drawStyledString(font, s, x, y, anchor);
    }

    public void drawColoredText(String s, int x, int y, int anchor) {
        drawString(s, x, y, anchor);
    }

    public void drawLabel(String s, int x, int y, int color, int anchor) {
        drawString(s, x, y, color, anchor);
    }

    public void drawStyledString(Font font, String s, float x, float y, int anchor) {
        if (s == null || !begin()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(font.getSize());
        paint.setTypeface(font.getTypeface());
        paint.setAntiAlias(true);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float w = paint.measureText(s);
        if ((anchor & 2) != 0) {
            // Example: a text 30 units wide drawn at x = 100 with anchor 2 starts at 85, and with
            // anchor 4 at 70.
            x -= w / 2;
        } else if ((anchor & 4) != 0) {
            x -= w;
        }
        // The ascent is negative, so y - ascent puts the top of the text at y; with ascent -10,
        // descent 3 and y = 50, centring puts the baseline at 53.5.
        float base = (anchor & 32) != 0 ? y - (fm.ascent + fm.descent) / 2 : y - fm.ascent;
        canvas.drawText(s, x, base, paint);
        // The Paint is shared, so anti-aliasing is switched off again for the rectangles and lines
        // that follow.
        paint.setAntiAlias(false);
        canvas.restore();
    }

    /** Draws s in outlineColor one unit around, then in the current colour. */
    public void drawOutlinedString(String s, int x, int y, int outlineColor, int anchor) {
        int c = color;
        setColor(outlineColor);
        // Eight offset copies, every neighbour except the centre.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0) {
                    drawString(s, x + dx, y + dy, anchor);
                }
            }
        }
        // Assigned directly so the saved colour returns exactly, with no opaque promotion.
        color = c;
        drawString(s, x, y, anchor);
    }

    /** Draws text with colour markup (see MessagePanel). */
    public void drawTaggedString(String s, int x, int y, int anchor) {
        MessagePanel.drawRich(this, s, x, y, color, anchor);
    }

    // ---- internals

    /** Saves the canvas and applies clip, zoom, origin and paint state; false without a canvas. */
    private boolean begin() {
        if (canvas == null) {
            return false;
        }
        canvas.save();
        if (!prepared) {
            applyTransform();
        }
        paint.setColor(color);
        // Both alphas combine: colour alpha 255 with blend 128 gives 128, and colour alpha 128
        // with blend 128 gives 64.
        paint.setAlpha((color >>> 24) * alpha / 255);
        paint.setColorFilter(tint);
        return true;
    }

    private void applyTransform() {
        if (clip != null) {
            // Applied before the scale, so the stored pixel coordinates are used as they are.
            canvas.clipRect(clip[0], clip[1], clip[2], clip[3]);
        }
        float s = zoom / 100f;
        // Scale comes before translate, so the origin is in units: an origin of 10 at zoom 200
        // moves drawing by 20 pixels.
        canvas.scale(s, s);
        canvas.translate(originX, originY);
    }
}
