package app.save;

/** The screens' name for ending the program. */
public class ScreenManager {
    /** Ends every scene, so the program ends. */
    public static boolean exit() {
        return AppSession.getInstance().quit();
    }
}
