package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

/**
 * A native dialog shown on the UI thread while show() blocks the calling (game) thread until a
 * button is pressed. Types: 0 info, 1 warning, 2 error (an OK button), 3 yes/no, 4 yes/no/cancel.
 * show() returns the button: 1 OK, 2 cancel, 4 yes, 8 no. The code base also calls it MessageBox
 * and PopupDialog.
 */
public class MessageDialog {
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_YES = 4;
    public static final int BUTTON_NO = 8;

    private final int type;
    private final String title;
    private String message = "";
    private int result;

    public MessageDialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Shows the dialog and waits for a button; on the UI thread itself it does not wait (0). */
    public int show() {
        final IApplication app = IApplication.getCurrentApp();
        result = 0;
        Runnable open = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(message).setCancelable(false);
                if (type == 3 || type == 4) {
                    b.setPositiveButton("はい", listener(BUTTON_YES));
                    b.setNegativeButton("いいえ", listener(BUTTON_NO));
                    if (type == 4) {
                        b.setNeutralButton("キャンセル", listener(BUTTON_CANCEL));
                    }
                } else {
                    b.setPositiveButton("OK", listener(BUTTON_OK));
                }
                b.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            open.run();
            return 0;
        }
        synchronized (this) {
            app.getHandler().post(open);
            while (result == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        }
        return result;
    }

    public int display() {
        return show();
    }

    private DialogInterface.OnClickListener listener(final int button) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronized (MessageDialog.this) {
                    result = button;
                    MessageDialog.this.notifyAll();
                }
            }
        };
    }
}
