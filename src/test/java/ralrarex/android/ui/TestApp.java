package ralrarex.android.ui;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.scene.SceneManager;

/** Test helper: an application whose game thread does nothing and whose scene manager a test sets. */
public class TestApp extends IApplication {
    public SceneManager manager;

    @Override
    protected void mainLoop() {
    }

    @Override
    public SceneManager getFormManager() {
        return manager;
    }

    /** Starts a visible, focused TestApp. */
    public static TestApp start() {
        ActivityController<TestApp> c = Robolectric.buildActivity(TestApp.class).setup();
        c.windowFocusChanged(true);
        return c.get();
    }
}
