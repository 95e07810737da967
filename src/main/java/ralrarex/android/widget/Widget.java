/*
 * Base for widgets that collect one line of text through a dialog. addItem stores the title box,
 * config and two labels, and processPending drives the round trip: its first call posts an
 * InputDialog, a dialog listener fills result, and the next call hands the chosen label to
 * paintItem and clears result and pending.
 */
package ralrarex.android.widget;

import android.widget.EditText;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;

public abstract class Widget {
	/** テキストボックス */
	TextBox textBox;
	/** ポジティブラベル */
	StringItem positiveLabel;
	/** ネガティブラベル */
	StringItem negativeLabel;
	/** テキストコンフィグ */
	EditConfig config;
	Object[] result;
	private boolean pending;
	EditText editText;
	/**
	 * コンストラクタ
	 */
	public Widget() {
	}
	public void onAttached(Object frame) {
    }
	private boolean isPrintable(char c) {
        // Printable ASCII and the halfwidth forms from U+FF61 to U+FF9F count as one column.
        return (c < 127 && c >= ' ') || (c > 65376 && c <= 65439);
    }
	/**
	 * Other characters count two, so "a" plus one fullwidth kana measures 3.
	 */
	protected int stringWidth(String s) {
        int i = 0;
        for (int j = 0; j < s.length(); j++)
            if (isPrintable(s.charAt(j)))
                i++;
            else
                i += 2;

        return i;
    }
	public int getHeight() {
		return 240;
	}
	abstract public void paintItem(Item i, int x, int y);
	public void onDetached(Object frame) {
    }
	/**
	 * アイテム追加
	 */
	public void addItem(Item item) {
		if(item instanceof TextBox) {
			this.textBox = (TextBox)item;
		}
		if(item instanceof EditConfig) {
			this.config = (EditConfig)item;
		}
		if(item instanceof StringItem) {
			// The first StringItem added becomes the positive label; each later one replaces the
			// negative label.
			if(this.positiveLabel == null)
				this.positiveLabel = (StringItem)item;
			else
				this.negativeLabel = (StringItem)item;
		}
	}
    public static class WidgetUtil {
        public static void attach(Widget widget) {
        }
        public static void draw(Canvas canvas) {
        }
    }
	public void onValueChanged(int id, String value) {
    }
	public void processPending() {
		if (result != null)
        {
			paintItem((Item)result[0], ((Integer)result[1]).intValue(), 0);
            result = null;
            pending = false;
        } 
		else
        if (!pending)
        {
            // Keeps further calls from posting a second dialog until this one's result has been
            // consumed.
            pending = true;
            IApplication.getCurrentApp().getHandler().post(new InputDialog(this));
        }
    }
	public int getWidth() {
		return 240;
	}
}
