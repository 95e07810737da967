package ralrarex.android.ui;

/**
 * Receiver of usage events (1 hidden, 2 screen locked, 8 exit). No receiver is installed:
 * getInstance() returns null and the scene manager skips it.
 */
public class Feedback {
    public static Feedback getInstance() {
        return null;
    }

    public void sendEvent(int event) {
    }

    public void beginUpdate() {
    }

    public void endUpdate(boolean drawn) {
    }
}
