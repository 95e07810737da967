package app.scene;

import java.util.Vector;

import app.save.AppSession;
import ralrarex.android.gesture.GestureAction;
import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

/**
 * The game panel's touch layer. It paints the scene stack in the panel, in logical units of
 * getWidthPercent() x getHeightPercent(). Screens register their buttons while they paint; a
 * button's target row is its kind and its column its id. A touched id that holds a setting code
 * (key << 16 | value) sets that value on the top scene (Scene.applySetting), and a tap on it also
 * taps SELECT; a key button (createItemButton, addKeyArea) taps its key code; every tap is
 * remembered until the next paint for isTapped.
 */
public class MainScene extends GestureHandler {
    /** TargetConfig.flags of a button whose id is a key code. */
    private static final int KEY_BUTTON = 1;
    /** The key code of SELECT (bit 1 << 20). */
    private static final int KEY_SELECT = 20;
    private static final int PADDING = 5;
    private static final int[] NO_MARGIN = { 0, 0, 0, 0 };

    private static MainScene instance;
    /** Frames an arrow button has been held (BaseScreen's auto-repeat). */
    public static int menuState;

    public IApplication app = IApplication.getCurrentApp();
    /** The text of the next toast. */
    public String statusText = "";
    private final Vector<Integer> tapped = new Vector<Integer>();

    private MainScene() {
    }

    public static MainScene getInstance() {
        if(instance == null) {
            instance = new MainScene();
        }
        return instance;
    }

    /** The panel width in units. */
    public int getWidthPercent() {
        return getOffsetX() * 100 / zoom;
    }

    public int getHeightPercent() {
        return getOffsetY() * 100 / zoom;
    }

    /**
     * Registers a touch area at (x,y,w,h) in the current translation of g, widened by the
     * config's margins {left, right, top, bottom}.
     */
    public static GestureTarget addTouchArea(Graphics g, int kind, int x, int y, int w, int h, int id, TargetConfig config) {
        int[] m = config != null && config.rect != null ? config.rect : NO_MARGIN;
        if(g != null) {
            x += g.getTranslateX();
            y += g.getTranslateY();
        }
        return getInstance().addTarget(kind, x - m[0], y - m[2], w + m[0] + m[1], h + m[2] + m[3], id, config);
    }

    public static GestureTarget createButtonWithOptions(Graphics g, int kind, int x, int y, int w, int h, int id, TargetConfig config) {
        return addTouchArea(g, kind, x, y, w, h, id, config);
    }

    public static GestureTarget createPaddedButton(Graphics g, int kind, int x, int y, int w, int h, int index) {
        return addTouchArea(g, kind, x - PADDING, y - PADDING, w + 2 * PADDING, h + 2 * PADDING, index, null);
    }

    public static GestureTarget createItemButton(Graphics g, int kind, int x, int y, Animation anim, int frame, int key) {
        return createItemButtonWithOptions(g, kind, x, y, anim, frame, key, null);
    }

    /** Draws frame of anim at (x,y) and makes its area a button for key code key. */
    public static GestureTarget createItemButtonWithOptions(Graphics g, int kind, int x, int y, Animation anim, int frame, int key, TargetConfig config) {
        anim.drawFrame(g, x, y, frame);
        int[][] parts = anim.getFrame(frame);
        if(parts.length == 0) {
            return null;
        }
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for(int[] p : parts) {
            left = Math.min(left, p[6]);
            top = Math.min(top, p[7]);
            right = Math.max(right, p[6] + p[4]);
            bottom = Math.max(bottom, p[7] + p[5]);
        }
        return addTouchArea(g, kind, x + left, y + top, right - left, bottom - top, key, asKey(config));
    }

    /** A button behind every other one that covers the panel and taps SELECT. */
    public static GestureTarget createMenuButton(int kind) {
        return addKeyArea(kind, TargetConfig.obtainType(2));
    }

    public static GestureTarget addKeyArea(int kind, TargetConfig config) {
        MainScene m = getInstance();
        return m.addTarget(kind, 0, 0, m.getWidthPercent(), m.getHeightPercent(), KEY_SELECT, asKey(config));
    }

    private static TargetConfig asKey(TargetConfig config) {
        if(config == null) {
            config = TargetConfig.acquire();
        }
        config.flags = KEY_BUTTON;
        return config;
    }

    /** True while a finger holds the button (kind, index). */
    public boolean isPressed(int kind, int index) {
        return isActiveAt(kind, index);
    }

    public boolean isHeld(int kind, int key) {
        return isActiveAt(kind, key);
    }

    /** True when a button with this id was tapped since the last paint. */
    public boolean isTapped(int index) {
        return tapped.contains(index);
    }

    /** Starts a tap effect at (x,y), in panel units without translation; its data is set by the caller. */
    public SpriteEffect createEffect(int type, int x, int y, int life, GestureTarget target) {
        return SpriteEffectManager.getInstance().spawn(this, type, x, y, target, null);
    }

    @Override
    protected void performAction(GestureAction action) {
        GestureTarget target = action.target;
        int id = target.column;
        boolean key = target.event != null && target.event.flags == KEY_BUTTON;
        if(!key && (id & 0xffff0000) != 0 && (action.type == 0 || action.type == 5)) {
            Scene scene = AppSession.getInstance().getTopScene();
            if(scene != null) {
                scene.applySetting(id, (short)id);
            }
        }
        if(action.type == 5) {
            tapped.addElement(id);
            if(key) {
                Canvas.getInstance().tapKey(1 << id);
            } else if((id & 0xffff0000) != 0) {
                Canvas.getInstance().tapKey(Canvas.KEY_SELECT);
            }
        }
    }

    /** Paints the scene stack into the panel. */
    @Override
    public void render(Graphics g) {
        android.graphics.Canvas c = (android.graphics.Canvas)g.getNativeCanvas();
        int save = c.save();
        try {
            c.translate(getOriginX(), getOriginY());
            c.clipRect(0, 0, getOffsetX(), getOffsetY());
            g.reset();
            g.setZoom(zoom);
            AppSession.getInstance().drawScenes(g);
        } finally {
            c.restoreToCount(save);
            g.reset();
            g.setZoom(100);
            tapped.removeAllElements();
        }
    }

    public void showShortToast(String text) {
        statusText = text;
        app.getHandler().post(new ShortToastTask(this));
    }

    public void showLongToast(String text) {
        statusText = text;
        app.getHandler().post(new LongToastTask(this));
    }

    /** A long toast after delay ms, so that it follows one still showing. */
    public void showDelayedToast(String text, long delay) {
        statusText = text;
        app.getHandler().postDelayed(new DelayedLongToastTask(this), delay);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void init() {
    }
}
