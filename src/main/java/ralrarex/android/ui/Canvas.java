package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.SurfaceManager;
import ralrarex.android.scene.SceneManager;

/**
 * The game view and its keypad. The game thread draws a frame into a back buffer
 * (beginFrame/present) that onDraw shows. Keys are bits (see the KEY_ constants); key events set
 * them at any time and processEvents latches them once per frame, which gives the presses and
 * repeats that isKeyPressed and isKeyRepeated report for that frame.
 */
public class Canvas extends View {
    public static final int KEY_LEFT = 1 << 16;
    public static final int KEY_UP = 1 << 17;
    public static final int KEY_RIGHT = 1 << 18;
    public static final int KEY_DOWN = 1 << 19;
    public static final int KEY_SELECT = 1 << 20;
    public static final int KEY_SOFT1 = 1 << 21;
    public static final int KEY_SOFT2 = 1 << 22;

    private static Canvas instance;
    static boolean linearFilter;

    private SurfaceManager surfaceManager;
    private AdMobView adMobView;
    private int background = 0xff000000;
    private String softLabelL = "";
    private String softLabelR = "";
    private int speed = 1;

    private Bitmap back;
    private Bitmap front;

    private int down;
    private int tapped;
    private int held;
    private int pressed;
    private int repeated;
    private final int[] heldFrames = new int[32];
    private int repeatInterval = 10;
    private int doubleInterval = 4;

    protected Canvas(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Makes the singleton for the application (IApplication.onCreate). */
    static Canvas create(IApplication app) {
        instance = new Canvas(app);
        return instance;
    }

    public static Canvas getInstance() {
        return instance;
    }

    public static void setSuspended(boolean suspended) {
    }

    public static void openUrl(String url) {
        IApplication app = IApplication.getCurrentApp();
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openLink(String url) {
        openUrl(url);
    }

    public void setBackground(int color) {
        background = color;
    }

    /** Shows this view in the application (its content view already holds it). */
    public void setDisplayCurrent(IApplication app) {
        post(new Runnable() {
            @Override
            public void run() {
                requestFocus();
            }
        });
    }

    public SurfaceManager getSurfaceManager() {
        return surfaceManager;
    }

    public void setSurfaceManager(SurfaceManager manager) {
        surfaceManager = manager;
    }

    public AdMobView getAdMobView() {
        return adMobView;
    }

    void setAdMobView(AdMobView view) {
        adMobView = view;
    }

    // ---- frames

    public int getWidth2() {
        return getWidth() > 0 ? getWidth() : IApplication.getCurrentApp().getWidth();
    }

    public int getHeight2() {
        return getHeight() > 0 ? getHeight() : IApplication.getCurrentApp().getHeight();
    }

    /**
     * Returns a Graphics on the back buffer. The buffer keeps the last frame (scenes below the top
     * one are not repainted every frame); a new buffer starts in the background colour.
     */
    public Graphics beginFrame() {
        int w = getWidth2();
        int h = getHeight2();
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (back == null || back.getWidth() != w || back.getHeight() != h) {
            back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            back.eraseColor(background);
        }
        return new Graphics(new android.graphics.Canvas(back));
    }

    /** Shows the frame drawn since beginFrame. */
    public void present() {
        if (back == null) {
            return;
        }
        synchronized (this) {
            if (front == null || front.getWidth() != back.getWidth() || front.getHeight() != back.getHeight()) {
                front = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
            }
            new android.graphics.Canvas(front).drawBitmap(back, 0, 0, null);
        }
        postInvalidate();
    }

    public Graphics beginDraw() {
        return beginFrame();
    }

    public void endDraw() {
        present();
    }

    public Graphics beginOffscreenDraw(Graphics g) {
        g.reset();
        return g;
    }

    public void endOffscreenDraw(Graphics g) {
    }

    public void flushFrame() {
    }

    /** SceneManager calls it when the top scene changes: the next scene starts with no press of the last one. */
    public void refresh() {
        clearKeys();
        postInvalidate();
    }

    /** The last presented frame, or null before the first one. */
    public synchronized Bitmap getFrameBitmap() {
        return front;
    }

    @Override
    protected synchronized void onDraw(android.graphics.Canvas c) {
        if (front != null) {
            c.drawBitmap(front, 0, 0, null);
        } else {
            c.drawColor(background);
        }
    }

    // ---- soft keys and settings

    public void setCaption(String left, String right) {
        softLabelL = left;
        softLabelR = right;
    }

    public void showMessage(String left, String right) {
        setCaption(left, right);
    }

    public String getSoftLabelL() {
        return softLabelL;
    }

    public String getSoftLabelR() {
        return softLabelR;
    }

    /** Shows a long text in a scrolling native dialog. */
    public void scrollText(final String text, int top, int mode) {
        final IApplication app = IApplication.getCurrentApp();
        app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(app).setMessage(text).setPositiveButton("OK", null).show();
            }
        });
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setLinearFilterEnable(boolean on) {
        linearFilter = on;
    }

    public boolean isLinearFilterEnabled() {
        return linearFilter;
    }

    // ---- keypad

    public void setKeyRepeatInterval(int frames) {
        repeatInterval = frames;
    }

    public void setKeyDoubleInterval(int frames) {
        doubleInterval = frames;
    }

    /**
     * Latches the keys for the next frame: a key is pressed in the frame after it went down (a tap
     * between two frames counts too) and repeated when pressed, then after repeatInterval frames
     * held and every doubleInterval frames after that.
     */
    public synchronized void processEvents() {
        int now = down | tapped;
        pressed = (now & ~held) | tapped;
        tapped = 0;
        held = now;
        repeated = pressed;
        for (int i = 0; i < 32; i++) {
            int bit = 1 << i;
            heldFrames[i] = (now & bit) == 0 ? 0 : heldFrames[i] + 1;
            int n = heldFrames[i] - 1 - repeatInterval;
            if (n >= 0 && n % Math.max(1, doubleInterval) == 0) {
                repeated |= bit;
            }
        }
    }

    /** The keys held down now (its callers wait on it between frames). */
    public synchronized int getKeypadState() {
        return down;
    }

    public synchronized boolean isKeyPressed(int bits) {
        return (pressed & bits) != 0;
    }

    public synchronized boolean isKeyRepeated(int bits) {
        return (repeated & bits) != 0;
    }

    public boolean isTriggered(int bits) {
        return isKeyPressed(bits);
    }

    public boolean isPressed(int bits) {
        return isKeyRepeated(bits);
    }

    public synchronized boolean isKeyDown(int bits) {
        return ((held | down) & bits) != 0;
    }

    /** A press and release before the next frame. */
    public synchronized void tapKey(int bits) {
        tapped |= bits;
    }

    public synchronized void pressKey(int bits) {
        down |= bits;
    }

    public synchronized void releaseKey(int bits) {
        down &= ~bits;
    }

    /** Forgets this frame's presses and repeats; keys still held give no new press. */
    public synchronized void clearKeys() {
        pressed = repeated = tapped = 0;
        held |= down;
    }

    public void clear() {
        clearKeys();
    }

    public void resetInput() {
        clearKeys();
    }

    public void reset() {
        clearKeys();
    }

    /** The key bit of an Android key code, 0 for none. */
    public static int keyBits(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return 1 << (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_STAR:
            return 1 << 10;
        case KeyEvent.KEYCODE_POUND:
            return 1 << 11;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return KEY_LEFT;
        case KeyEvent.KEYCODE_DPAD_UP:
            return KEY_UP;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return KEY_RIGHT;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return KEY_DOWN;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return KEY_SELECT;
        case KeyEvent.KEYCODE_SOFT_LEFT:
        case KeyEvent.KEYCODE_MENU:
            return KEY_SOFT1;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
            return KEY_SOFT2;
        default:
            return 0;
        }
    }

    /** BACK asks the scene manager to exit (it confirms); other keys set their bits. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SceneManager manager = IApplication.getCurrentApp().getFormManager();
            if (manager != null) {
                manager.requestExit();
            }
            return true;
        }
        if (surfaceManager != null) {
            surfaceManager.dispatchKeyDown(keyCode, event);
        }
        int bits = keyBits(keyCode);
        if (bits == 0) {
            return super.onKeyDown(keyCode, event);
        }
        synchronized (this) {
            down |= bits;
            if (event.getRepeatCount() == 0) {
                tapped |= bits;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (surfaceManager != null) {
            surfaceManager.dispatchKeyUp(keyCode, event);
        }
        int bits = keyBits(keyCode);
        if (bits == 0) {
            return super.onKeyUp(keyCode, event);
        }
        releaseKey(bits);
        return true;
    }

    /** Hands the touch to every gesture layer. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (surfaceManager != null) {
            Vector<GestureHandler> layers = surfaceManager.getLayers();
            for (int i = 0; i < layers.size(); i++) {
                layers.elementAt(i).handleMotion(event);
            }
        }
        return true;
    }
}
