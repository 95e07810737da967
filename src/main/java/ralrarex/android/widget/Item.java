package ralrarex.android.widget;

/**
 * A part of a Widget (label, text field, button), placed by setSize.
 */
public abstract class Item {
    public abstract int getWidth();

    public int getHeight() {
        return 0;
    }

    public abstract void setSize(int width, int height);
}
