package app.ui.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.TestApp;

/** Text entry (SaveForm's inquiry code, a nickname): empty, too long and forbidden characters are refused. */
@RunWith(RobolectricTestRunner.class)
public class TextInputDialogTest {
    private AlertDialog shown;
    private final String[] result = { "none" };

    /** Opens the entry on a game thread, as the screens do. */
    private Thread prompt(int mode, String name) {
        TestApp.start();
        Thread game = new Thread(() -> result[0] = new TextInputDialog("t", "", 12, mode, name).prompt(Canvas.getInstance()));
        game.start();
        return game;
    }

    /** Waits for a dialog other than the last one handled. */
    private AlertDialog next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != shown && d.isShowing()) {
                return shown = d;
            }
            Thread.sleep(2);
        }
        throw new AssertionError("no dialog");
    }

    /** Types text into the entry dialog and presses OK. */
    private void type(String text) throws InterruptedException {
        AlertDialog entry = next();
        ((EditText) shadowOf(entry).getView()).setText(text);
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types text, and returns the error shown after OK (closing it). */
    private String refused(String text) throws InterruptedException {
        type(text);
        AlertDialog error = next();
        String message = String.valueOf(shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void anInquiryCodeIsCheckedBeforeItIsAccepted() throws Exception {
        Thread game = prompt(0, "\u8be2\u95ee\u7801");
        assertEquals("\u8be2\u95ee\u7801\u3092\u5165\u529b\u3057\u3066\u4e0b\u3055\u3044", refused(""));
        assertEquals("\u30b7\u30b9\u30c6\u30e0\u306e\u90fd\u5408\u4e0a / | < > \u306f\u4f7f\u3048\u307e\u305b\u3093", refused("12/34"));
        type("123456");
        for (int i = 0; i < 1000 && game.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertEquals("123456", result[0]);
    }

    /** A name is measured in half-width columns and its limit shown in full-width characters. */
    @Test
    public void aNameTooLongIsRefused() throws Exception {
        prompt(2, "\u540d\u524d");
        assertEquals("\u5168\u89d26\u6587\u5b57\u4ee5\u5185\u306b\u3057\u3066\u4e0b\u3055\u3044", refused("\u3042\u3044\u3046\u3048\u304a\u304b\u304d"));
    }
}
