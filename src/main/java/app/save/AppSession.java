package app.save;

import app.game2.GameManager;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;

/**
 * The program's scene manager, one instance. The screens reach SceneManager's members under the
 * names below; each one only forwards to the member it means.
 */
public class AppSession extends SceneManager {
    /** Milliseconds per updateFrame call; a drawn frame takes two calls (logic, then paint). */
    private static final int FRAME_MS = 25;

    private static AppSession instance;

    protected AppSession() {
    }

    public static synchronized AppSession getInstance() {
        if(instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public static AppSession create() {
        return getInstance();
    }

    /** The per-frame tick some screens call; the session keeps no state for it. */
    public static void tick() {
    }

    /**
     * Main's hand-over: the boot screen becomes the first scene. The title screen it leads to
     * (GameManager.networkManager) is made here when nothing made it before.
     */
    public void setCacheManager(Scene boot) {
        if(GameManager.networkManager == null) {
            GameManager.networkManager = new TitleScreen();
        }
        pushScene(boot);
    }

    public int getFormCount() {
        return getSceneCount();
    }

    public int size() {
        return getSceneCount();
    }

    public Scene getForm(int index) {
        return getScene(index);
    }

    public Scene get(int index) {
        return getScene(index);
    }

    /** The scene index places below the top one (0 = the top), or null. */
    public Scene peek(int index) {
        int i = getSceneCount() - 1 - index;
        return i >= 0 && i < getSceneCount() ? getScene(i) : null;
    }

    public Scene top() {
        return getTopScene();
    }

    public Scene currentScreen() {
        return getCurrentScene();
    }

    /** Starts a frame: its start time, for endFrame. */
    public int beginFrame() {
        return (int)System.currentTimeMillis();
    }

    /** Sleeps out the rest of the frame begun at start. */
    public void endFrame(int start) {
        int wait = FRAME_MS - ((int)System.currentTimeMillis() - start);
        if(wait > 0) {
            try {
                Thread.sleep(wait);
            } catch(InterruptedException e) {
            }
        }
    }

    public boolean update() throws Exception {
        return updateFrame();
    }

    /** Drops every scene at once, without their end hooks (the crash path). */
    public void clearForms() {
        sceneStack.removeAllElements();
    }

    public boolean pushForm(Scene scene) {
        return pushScene(scene);
    }

    public boolean push(Scene scene) {
        return pushScene(scene);
    }

    public boolean addScene(Scene scene) {
        return pushScene(scene);
    }

    public boolean showDialog(Scene scene) {
        return pushScene(scene);
    }

    /** Opens a screen over the current ones; going back returns to them. */
    public boolean setScene(Scene scene) {
        return pushScene(scene);
    }

    /** Replaces every scene with the next one. */
    public boolean next(Scene scene) {
        return replaceScene(scene);
    }

    /** Ends every scene, so the program ends. */
    public boolean quit() {
        return terminateAll();
    }

    public void invalidate() {
        requestFullRedraw();
    }

    public void refresh() {
        markNeedsReset();
    }

    /** Back from the background: every scene is painted again. */
    public void resume() {
        markNeedsReset();
    }
}
