/*
 * Text label whose string passes through LocaleStrings conversion and translation when built, with
 * a fixed width of 60.
 */
package ralrarex.android.widget;

import ralrarex.android.util.LocaleStrings;

public class StringItem extends Item {
	/** テキスト */
	public String text;
	/**
	 * コンストラクタ
	 */
	public StringItem(String text) {
		this.text = LocaleStrings.translate(LocaleStrings.convertStringDefault(text));
	}
	public int getWidth() {
		return 60;
	}
	public void setSize(int width, int height) {
	}
}
