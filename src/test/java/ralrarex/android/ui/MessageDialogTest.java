/*
 * Checks MessageDialog.show() called from a game thread. show does not return until a button is
 * clicked on the main looper. It then returns 4 for yes and 8 for no on type 3, and 1 for the
 * positive button on type 0.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    /** Shows a dialog of the type on another thread, presses the button and returns show()'s result. */
    private static int answer(int type, int button) throws Exception {
        TestApp.start();
        ShadowAlertDialog.reset();
        // An array lets the lambda write the result; -1 marks that show has not returned.
        final int[] result = { -1 };
        Thread game = new Thread(() -> {
            MessageDialog d = new MessageDialog(type, "t");
            d.setMessage("m");
            result[0] = d.show();
        });
        game.start();
        AlertDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(2);
        }
        // Still -1 while the dialog is showing, so show has not returned before the click.
        assertEquals(-1, result[0]);
        dialog.getButton(button).performClick();
        // The click's handling is posted to the main looper, so it is idled before joining the
        // game thread for up to 2 s.
        shadowOf(Looper.getMainLooper()).idle();
        game.join(2000);
        return result[0];
    }

    @Test
    public void yesIsFour() throws Exception {
        assertEquals(4, answer(3, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void noIsEight() throws Exception {
        assertEquals(8, answer(3, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void anInfoDialogAnswersOk() throws Exception {
        assertEquals(1, answer(0, DialogInterface.BUTTON_POSITIVE));
    }
}
