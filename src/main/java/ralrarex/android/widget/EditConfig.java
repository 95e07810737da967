/*
 * Holds the starting text, length limit and input mode for the dialog InputDialog builds. The text
 * passes through TextUtil.replaceAll with the backspace character and an empty string; mode 2 and
 * maxLength 0 both mean no filters are added.
 */
package ralrarex.android.widget;

import ralrarex.android.util.TextUtil;

/**
 * テクスト設定
 */
public class EditConfig extends Item {
	/** テキスト */
	public String text;
	/** 最大文字数 */
	public int maxLength;
	/** フラグ */
	public int flags;
	/** 入力モード */
	public int inputMode;
	public EditConfig(String text, int flag, int id, int flag2) {
		this.text = TextUtil.replaceAll(text, "\b", "");
		this.flags = flag;
		this.inputMode = 2;
	}
    public String getText(){
 	   return text;
    }
	public int getHeight() {
		return 12;
	}
	public int getWidth() {
		return 240;
	}
	public void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public void setSize(int width, int height) {
    }
}
