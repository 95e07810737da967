package app.scene;

import app.ads.AdBanner;
import app.game2.GameManager;
import ralrarex.android.ad.AdMobView;
import ralrarex.android.asset.ResponseCache;
import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.SurfaceManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ResourceArchive;

/**
 * The layers of the screen, bottom to top: the game panel (MainScene), the keypad (SoftKeyBar),
 * the house banner (AdBanner) and the tap effects. Upright, the 240 x 240 unit panel sits under
 * the ad strip and the keypad below it, in the layout saved in saveData.values[12]; turned
 * sideways, the panel fills the screen and the keypad shows its two side panels.
 */
public class GameSurface extends SurfaceManager {
    /** The keypad images (SoftKeyBar.keypadFileNames), an asset archive. */
    public static final String KEYPAD_ARCHIVE = "keypad.dat";

    public static MainScene mainScene;
    public static SoftKeyBar controlPanel;
    public static GestureHandler gamePanel;

    public GameSurface() {
        mainScene = MainScene.getInstance();
        gamePanel = mainScene;
        controlPanel = SoftKeyBar.getInstance();
        layers.addElement(mainScene);
        layers.addElement(controlPanel);
        layers.addElement(AdBanner.getInstance());
        layers.addElement(SpriteEffectManager.getInstance());
        ResourceArchive keypad = null;
        try {
            keypad = new ResourceArchive(ResponseCache.load(3, false, KEYPAD_ARCHIVE));
            SoftKeyBar.loadImages(keypad);
        } catch(Exception e) {
        } finally {
            if(keypad != null) {
                keypad.close();
            }
        }
        prepareFrame();
    }

    @Override
    public void prepareFrame() {
        Canvas canvas = Canvas.getInstance();
        int w = canvas.getWidth2();
        int h = canvas.getHeight2();
        int zoom = IApplication.getCurrentApp().getScaleRatio();
        mainScene.setZoom(zoom);
        controlPanel.setOrigin(0, 0);
        controlPanel.setOffset(w, h);
        AdBanner banner = AdBanner.getInstance();
        if(w > h) {
            controlPanel.setMode(2);
            mainScene.setOrigin(0, 0);
            mainScene.setOffset(w, h);
            banner.setOrigin(0, h);
            banner.setOffset(w, 0);
            return;
        }
        int mode = controlPanel.getMode();
        if(GameManager.saveData != null) {
            mode = GameManager.saveData.values[12];
        } else if(mode == 2) {
            mode = 0;
        }
        controlPanel.setMode(mode);
        int side = 240 * zoom / 100;
        int keypad = (mode == 0 ? 160 : SoftKeyBar.panelHeight) * controlPanel.getZoom() / 100;
        int top = Math.max(0, Math.min(AdMobView.getAdHeight(), h - side - keypad));
        mainScene.setOrigin((w - side) / 2, top);
        mainScene.setOffset(side, side);
        banner.setOrigin(0, 0);
        banner.setOffset(w, top);
    }
}
