/*
 * Builds and shows the text-entry AlertDialog for a Widget after its processPending posts this
 * runnable to the app handler. It reads the widget's config, textBox and both labels, so addItem
 * must have supplied all four. Its listeners write the text and chosen label back onto the widget
 * for the next processPending call.
 */
package ralrarex.android.widget;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

class InputDialog implements Runnable {
	final Widget widget;

	InputDialog(Widget widget) {
		this.widget = widget;
	}

	public void run() {
		IApplication localMIDlet = IApplication.getCurrentApp();
		this.widget.editText = new EditText(localMIDlet);
		this.widget.editText.setText(this.widget.config.text);

		Vector localVector = new Vector();
		if (this.widget.config.inputMode == 0) {
			// Input type 2 is the number class, used for mode 0.
			this.widget.editText.setInputType(2);
		}
		if (this.widget.config.inputMode == 1) {
			// Input type 33 is the text class with the email-address variation. The filter keeps
			// account-style characters only.
			this.widget.editText.setInputType(33);
			localVector.addElement(new AccountNameFilter(this));
		}
		// The length limit applies in any mode but 2, and only when maxLength is positive.
		if ((this.widget.config.inputMode != 2) && (this.widget.config.maxLength > 0)) {
			localVector.addElement(new InputFilter.LengthFilter(this.widget.config.maxLength));
		}
		// Filters are set only when at least one was collected, so mode 2 keeps the EditText's
		// default filters.
		if (localVector.size() > 0) {
			InputFilter[] arrayOfInputFilter = new InputFilter[localVector.size()];
			for (int i = 0; i < arrayOfInputFilter.length; i++) {
				arrayOfInputFilter[i] = ((InputFilter) localVector.elementAt(i));
			}
			this.widget.editText.setFilters(arrayOfInputFilter);
		}
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(localMIDlet);
		localBuilder.setTitle(this.widget.textBox.text);
		localBuilder.setView(this.widget.editText);
		localBuilder.setPositiveButton(this.widget.positiveLabel.text, new PositiveClickListener(this));
		localBuilder.setNegativeButton(this.widget.negativeLabel.text, new NegativeClickListener(this));
		localBuilder.setOnCancelListener(new CancelListener(this));
		localBuilder.setOnKeyListener(new VolumeKeyListener(this));
		localBuilder.show();
	}
}
