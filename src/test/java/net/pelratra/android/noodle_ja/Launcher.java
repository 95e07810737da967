package net.pelratra.android.noodle_ja;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.game2.GameManager;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.Canvas;
import server.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of a run (not a test): starts Main under Robolectric as a device would, feeds it a script of
 * input and writes screenshots and a step log under target/launch/. Run it with
 * {@code mvn test -Dtest=Launcher -Dscript=src/test/resources/launch/title.txt}.
 * Script lines: {@code key NAME} (a hardware key, KeyEvent's name without KEYCODE_), {@code hold NAME MS},
 * {@code tap X Y} (a logical screen point), {@code press X Y MS} (a touch held MS milliseconds), {@code wait MS}, {@code shot NAME}, {@code dialog BUTTON}
 * (yes, no or neutral on the open native dialog), {@code text STRING} (typed into the open dialog's field),
 * {@code clock SECONDS} (moves the server stand-in's clock on),
 * {@code # comment}. Options: -Dfresh=true starts as a new install (the licence check runs), -Dserver=HOST:PORT
 * uses a running server stand-in instead of starting one, -Dout=DIR writes elsewhere than target/launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    private ActivityController<Main> controller;
    private PrintWriter log;
    private final File out = new File(System.getProperty("out", "target/launch"));
    private GameServer server;

    @Test
    public void run() throws Exception {
        List<String> script = Files.readAllLines(new File(System.getProperty("script", "src/test/resources/launch/title.txt")).toPath());
        out.mkdirs();
        log = new PrintWriter(new FileOutputStream(new File(out, "steps.log")), true);
        if (System.getProperty("server") == null) {
            server = GameServer.start();
            System.setProperty("game.server", server.host());
        } else {
            System.setProperty("game.server", System.getProperty("server"));
        }
        controller = Robolectric.buildActivity(Main.class).create();
        // A device's package is signed; Robolectric's is not unless the host says so.
        Main main = controller.get();
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        if (!Boolean.getBoolean("fresh")) {
            // The state a device keeps after a licence check that passed: the records BootForm allocates
            // on the first start, and the countdown above zero.
            RecordStore.prepare();
            RecordStore records = RecordStore.open(0);
            records.allocate(5120);
            for (int i = 0; i < 4; i++) records.allocate(122880);
            GameManager.initSaveData();
            GameManager.saveData.values[5] = 8;
            GameManager.saveSystemData();
            GameManager.saveData = null;
        }
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        try {
            int n = 0;
            for (String line : script) {
                String[] w = line.trim().split("\\s+", 2);
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                step(w[0], w.length > 1 ? w[1] : "");
                log.println(++n + " " + line.trim() + " | " + describe());
            }
        } finally {
            log.close();
            if (server != null) server.stop();
        }
    }

    private void step(String verb, String arg) throws Exception {
        Main app = controller.get();
        String[] a = arg.split("\\s+");
        switch (verb) {
        case "key":
            key(a[0], 0);
            break;
        case "hold":
            key(a[0], Integer.parseInt(a[1]));
            break;
        case "tap":
        case "press": {
            int r = app.getScaleRatio();
            float x = Integer.parseInt(a[0]) * r / 100f, y = Integer.parseInt(a[1]) * r / 100f;
            View v = Canvas.getInstance();
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            int ms = verb.equals("press") ? Integer.parseInt(a[2]) : 100;
            idle(ms);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
            idle(200);
            break;
        }
        case "wait":
            idle(Integer.parseInt(a[0]));
            break;
        case "shot":
            shot(a[0]);
            break;
        case "dialog": {
            Dialog d = dialog();
            if (d instanceof AlertDialog) {
                int b = a[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : a[0].equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ((AlertDialog) d).getButton(b).performClick();
            }
            idle(300);
            break;
        }
        case "clock":
            // moves the server stand-in's clock on (a run's own server only)
            server.clockOffset += Long.parseLong(a[0]) * 1000;
            break;
        case "text": {
            Dialog d = dialog();
            EditText e = d == null ? null : find(d.getWindow().getDecorView());
            if (e != null) e.setText(arg);
            idle(100);
            break;
        }
        default:
            throw new IllegalArgumentException("unknown step: " + verb);
        }
    }

    private void key(String name, int holdMs) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Main app = controller.get();
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(Math.max(holdMs, 100));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(200);
    }

    /** Lets the game thread run for ms milliseconds of real time while the UI thread keeps working. */
    private void idle(int ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = find(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private void shot(String name) throws Exception {
        View root = controller.get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            android.graphics.Canvas c = new android.graphics.Canvas(b);
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream f = new FileOutputStream(new File(out, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    /** The top scene and the soft-key labels, for the step log. */
    private String describe() {
        Main app = controller.get();
        if (app.isTermination()) return "ended";
        SceneManager m = app.getFormManager();
        Scene top = m == null || m.getSceneCount() == 0 ? null : m.getScene(m.getSceneCount() - 1);
        Canvas c = Canvas.getInstance();
        Dialog d = dialog();
        return (top == null ? "-" : top.getClass().getSimpleName() + "(" + top.getSceneId() + ")")
                + " soft=[" + c.getSoftLabelL() + "|" + c.getSoftLabelR() + "]" + (d != null ? " dialog" : "");
    }
}
