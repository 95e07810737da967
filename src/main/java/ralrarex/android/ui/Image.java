package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * An image (android.graphics.Bitmap). The code base also calls it Sprite and Facility.
 */
public class Image {
    private static boolean errorReporting = true;

    protected Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A mutable off-screen image; alpha false gives an opaque one. */
    public static Image create(int width, int height, boolean alpha) {
        try {
            return new Image(Bitmap.createBitmap(width, height, alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
        } catch (OutOfMemoryError e) {
            if (errorReporting) {
                e.printStackTrace();
            }
            throw e;
        }
    }

    /** Decodes a PNG (or any format BitmapFactory reads); null when the bytes are not an image. */
    public static Image fromBytes(byte[] data) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        return b == null ? null : new Image(b);
    }

    public static Image create(InputStream in) {
        Bitmap b = BitmapFactory.decodeStream(in);
        return b == null ? null : new Image(b);
    }

    public static void setErrorReporting(boolean on) {
        errorReporting = on;
    }

    public Graphics getGraphics() {
        return new Graphics(new android.graphics.Canvas(bitmap));
    }

    public Object getNativeImage() {
        return bitmap;
    }

    /** Draws the whole image at (x,y). */
    public void draw(Graphics g, float x, float y) {
        g.drawImage(this, x, y, 0, 0, getWidth(), getHeight());
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public void dispose() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public void release() {
        dispose();
    }
}
