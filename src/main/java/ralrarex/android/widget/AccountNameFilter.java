/*
 * Input filter that drops a whole inserted chunk unless every character is a letter, digit, '@',
 * '.', '_' or '-'; an empty source also fails the pattern and stays empty.
 */
package ralrarex.android.widget;

import android.text.InputFilter;
import android.text.Spanned;

class AccountNameFilter implements InputFilter {
	AccountNameFilter(InputDialog paramInputDialog) {
		this.dialog = paramInputDialog;
	}
	
	final InputDialog dialog;

	public CharSequence filter(CharSequence paramCharSequence, int paramInt1, int paramInt2, Spanned paramSpanned, int paramInt3, int paramInt4) {
		if (!paramCharSequence.toString().matches("^[0-9a-zA-Z@\\.\\_\\-]+$")) {
			paramCharSequence = "";
		}
		return paramCharSequence;
	}
}
