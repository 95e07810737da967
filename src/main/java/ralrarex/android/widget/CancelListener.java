/*
 * Treats cancelling the input dialog like the negative button: the typed text goes to the config
 * and the result names the negative label for Widget.processPending.
 */
package ralrarex.android.widget;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final InputDialog dialog;

	CancelListener(InputDialog paramHandler) {
		this.dialog = paramHandler;
	}

	public void onCancel(DialogInterface paramDialogInterface) {
		this.dialog.widget.config.text = this.dialog.widget.editText.getText().toString();
		this.dialog.widget.result = new Object[] { this.dialog.widget.negativeLabel, Integer.valueOf(1) };
	}
}
