package app.save;

import app.scene.MainScene;

/** The logical screen size that the screens lay out in: the game panel's size in units. */
public class DeviceInfo {
    public static int getWidth() {
        return MainScene.getInstance().getWidthPercent();
    }

    public static int getHeight() {
        return MainScene.getInstance().getHeightPercent();
    }
}
