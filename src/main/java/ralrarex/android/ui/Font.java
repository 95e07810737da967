package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text style: size in logical units and weight. The code base also calls it Report.
 */
public class Font {
    public static final int DEFAULT_SIZE = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size;

    public Font() {
        setSize(DEFAULT_SIZE);
    }

    /**
     * Parses "size,style,delta", e.g. "10,,+1" or ",-20". An empty size is the default size; a
     * third field starting with '+' gives bold.
     */
    public static Font get(String spec) {
        Font font = new Font();
        String[] f = spec.split(",", -1);
        if (f.length > 0 && f[0].trim().length() > 0) {
            font.setSize(Integer.parseInt(f[0].trim()));
        }
        if (f.length > 2 && f[2].trim().startsWith("+")) {
            font.paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return font;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
        paint.setTextSize(size);
    }

    public void setStyle(int size) {
        setSize(size);
    }

    public int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }

    public int getHeight() {
        return size;
    }

    Typeface getTypeface() {
        return paint.getTypeface();
    }
}
