package ralrarex.android.ui;

/**
 * A short tune that holds back the background music while it plays. States: 0 stopped,
 * 1 playing, 3 finished.
 */
public class Jingle {
    protected int state;

    public int getState() {
        return state;
    }
}
