/*
 * Text item whose string becomes the input dialog's title, with a fixed 240 by 12 size and an
 * empty string by default.
 */
package ralrarex.android.widget;

import ralrarex.android.util.LocaleStrings;

public class TextBox extends Item {
	public String text;

	public TextBox() {
		text = "";
	}

	public TextBox(String str) {
		this.text = LocaleStrings.convertStringDefault(str);
	}

	public int getHeight() {
		return 12;
	}

	public int getWidth() {
		return 240;
	}

	public void setSize(int paramInt1, int paramInt2) {
	}
}
