/*
 * Holds a loaded text template and fills its placeholder with base + step * value, reading its
 * fields in a fixed order.
 */
package app.game;

import base.util.DataReader;
import ralrarex.android.util.TextUtil;

public class Rank extends GameObject {
	public String title;
	public int kind;
	public int index;
	public int base;
	public int step;

	private String pattern;


	public String getText () {
		return getTextAt(0);
	}

	/** 以 base + step * value 填入文本模板。 */
	public String getTextAt (int value) {
		// Example: base 5, step 3 and value 2 give 11.
		int margin= base+ step* value;
		return TextUtil.fillPlaceholders(pattern, "" + margin);
	}


	@Override
	public void load (DataReader reader) {
		typeId= reader.readInt();
		title= reader.readString();
		kind= reader.readInt();
		index= reader.readInt();
		base= reader.readInt();
		step= reader.readInt();
		pattern= reader.readString();
	}
}
