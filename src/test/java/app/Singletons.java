package app;

import java.lang.reflect.Field;

/**
 * Test helper: the program keeps one instance of its session, layers and game state per process;
 * a test that starts a new application first drops the ones the last test made.
 */
public class Singletons {
    private static final String[][] FIELDS = { { "app.save.AppSession", "instance" }, { "ralrarex.android.store.SyncClient", "instance" }, { "app.scene.SoftKeyBar", "instance" },
            { "app.scene.MainScene", "instance" }, { "app.scene.SpriteEffectManager", "instance" }, { "app.ads.AdBanner", "instance" },
            { "app.game2.GameManager", "instance" }, { "app.game2.GameManager", "cacheManager" }, { "app.game2.GameManager", "networkManager" },
            { "app.game2.GameManager", "saveData" }, { "app.game2.GameManager", "runtimeData" }, { "app.game2.GameManager", "sprite1" } };

    public static void reset() {
        for (String[] f : FIELDS) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(f[0] + "." + f[1], e);
            }
        }
    }
}
