/*
 * Consumes volume key releases on the input dialog and tells SoundPlayer to update its volume.
 */
package ralrarex.android.widget;

import android.content.DialogInterface;
import android.view.KeyEvent;

import ralrarex.android.ui.SoundPlayer;

class VolumeKeyListener implements DialogInterface.OnKeyListener {
	final InputDialog dialog;

	VolumeKeyListener(InputDialog paramHandler) {
		this.dialog = paramHandler;
	}

	public boolean onKey(DialogInterface paramDialogInterface, int keyCode, KeyEvent paramKeyEvent) {
		boolean flag = true;
		// Action 1 is key up and codes 24 and 25 are volume up and down; anything else returns
		// false so the dialog handles it.
		if ((1 == paramKeyEvent.getAction()) && ((keyCode == 25) || (keyCode == 24)))
			SoundPlayer.getInstance().updateVolume();
		else
			flag = false;
		return flag;
	}
}
