package ralrarex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.store.SyncClient;

/**
 * The application: an Activity whose game thread runs mainLoop(). Its content view is the ad view
 * with the Canvas below it; keys and touches reach the game through the Canvas.
 */
public abstract class IApplication extends Activity {
    private static IApplication currentApp;

    private Handler handler;
    private Thread gameThread;
    private volatile boolean termination;
    private volatile boolean visible;
    private boolean rotateCheck = true;
    private boolean autoOrientation = true;

    public static IApplication getCurrentApp() {
        return currentApp;
    }

    protected static void setCurrentApp(IApplication app) {
        currentApp = app;
    }

    /** Thread.sleep without the InterruptedException. */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The body of the game thread. */
    protected abstract void mainLoop();

    public abstract SceneManager getFormManager();

    /** Called from onResume; the game may redraw everything. */
    public void resume() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentApp(this);
        handler = new Handler(Looper.getMainLooper());
        Canvas canvas = Canvas.create(this);
        AdMobView ad = new AdMobView(this);
        canvas.setAdMobView(ad);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdMobView.getAdHeight()));
        root.addView(canvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        canvas.requestFocus();
    }

    /** Starts the game thread once, after onCreate has finished. */
    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        if (gameThread == null) {
            gameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mainLoop();
                }
            }, "game");
            gameThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        resume();
    }

    /** Tells every scene that the game pauses. */
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        SceneManager manager = getFormManager();
        for (int i = 0; manager != null && i < manager.getSceneCount(); i++) {
            Scene scene = manager.getScene(i);
            scene.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        termination = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SyncClient sync = SyncClient.getInstance();
        if (sync != null) {
            sync.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Ends the application (the Activity finishes on the UI thread). */
    public void terminate() {
        termination = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /** Keys that reach the Activity while the Canvas lacks focus go to the Canvas. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Canvas c = Canvas.getInstance();
        return c != null && !c.hasFocus() && c.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Canvas c = Canvas.getInstance();
        return c != null && !c.hasFocus() && c.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    public boolean isTermination() {
        return termination || isFinishing();
    }

    /** True between onStart/onResume and onPause/onStop. */
    public boolean isVisible() {
        return visible;
    }

    public void setRotateCheck(boolean check) {
        rotateCheck = check;
    }

    public boolean getRotateCheck() {
        return rotateCheck;
    }

    public boolean isAutoOrientation() {
        return autoOrientation;
    }

    /** The display rotation in quarter turns, 0..3. */
    public int getOrientation() {
        return ((android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplay(android.view.Display.DEFAULT_DISPLAY).getRotation();
    }

    private static final int[] ORIENTATIONS = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };

    /** -1 follows the sensor; 0..3 locks that rotation. */
    public void setOrientation(final int orientation) {
        autoOrientation = orientation == -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(orientation == -1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ORIENTATIONS[orientation & 3]);
            }
        });
    }

    /** The display width in pixels. */
    public int getWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Pixels per 100 logical units; the shorter display side is 240 units. */
    public int getScaleRatio() {
        return Math.min(getWidth(), getHeight()) * 100 / 240;
    }

    private Intent batteryStatus() {
        return registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** The battery level in percent. */
    public int getBattery() {
        Intent i = batteryStatus();
        int scale = i == null ? 0 : i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale <= 0 ? 100 : i.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / scale;
    }

    public boolean isBatteryCharging() {
        Intent i = batteryStatus();
        return i != null && i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** A handler on the UI thread. */
    public Handler getHandler() {
        return handler;
    }

    /** "microedition.platform" gives the device model; other keys come from System properties. */
    public String getProperty(String key) {
        return "microedition.platform".equals(key) ? Build.MODEL : System.getProperty(key);
    }
}
