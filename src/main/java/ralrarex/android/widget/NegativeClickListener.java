/*
 * Negative button handler: saves the edited text into the config and stores the negative label
 * with 1 as the result that Widget.processPending consumes.
 */
package ralrarex.android.widget;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final InputDialog dialog;

	NegativeClickListener(InputDialog widget) {
		this.dialog = widget;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.dialog.widget.config.text = this.dialog.widget.editText.getText().toString();
		this.dialog.widget.result = new Object[] { this.dialog.widget.negativeLabel, Integer.valueOf(1) };
	}
}
