/*
 * Runs the app's lifetime on top of the IApplication framework: onCreate wires up startup services
 * and the drawing surface, then mainLoop loads text overrides from the resource archive and drives
 * the AppSession form stack one frame at a time until no forms remain. A jingle set through
 * setJingle mutes sound channel 0, and the loop clears it some frames after it reports state 3 or
 * 0, restoring the stored level. An uncaught failure is written into save data when runtime data
 * exists and is reported in a dialog. It may then hand control to a SaveForm before the app
 * terminates.
 */
package net.pelratra.android.noodle_ja;

import android.os.Bundle;

import app.save.AppSession;
import app.save.SaveForm;

import base.util.MathUtil;

import app.game2.GameManager;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.CommandException;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Jingle;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtil;

import app.core.SyncService;
import app.init.Bootstrap;
import app.scene.GameSurface;
import ralrarex.app.config.AppConfig;

public class Main extends IApplication {
    public static Jingle jingle;
    public static int jingleTimer;

    /**
     * Registers the new instance as the current app, which getInstance relies on when it casts the
     * current app back to Main.
     */
    public Main() {
        setCurrentApp(this);
    }

    public static Main getInstance() {
        return (Main)IApplication.getCurrentApp();
    }

    public static Jingle getJingle() {
        return jingle;
    }

    /**
     * Passing null restores channel 0 to 51 times the stored setting (a setting of 4 gives 204),
     * while a non-null jingle silences that channel; either way the countdown restarts at 20.
     */
    public static void setJingle(Jingle jngl) {
        GameManager gm = GameManager.getInstance();
        SoundPlayer sp = SoundPlayer.getInstance();
        jingle = jngl;
        jingleTimer = 20;
        if(jingle == null) {
            sp.setVolume(0, 51 * gm.saveData.settings[3]);
        }
        else {
            sp.setVolume(0, 0);
        }
    }

    @Override
    protected void mainLoop() {
        ResourceArchive ra = null;
        GameManager gm = GameManager.getInstance();
        Canvas cnv = Canvas.getInstance();
        cnv.setBackground(Graphics.getColor(70, 28, 142));
        AppSession ss = AppSession.getInstance();
        cnv.setDisplayCurrent(this);
        ss.setCacheManager(gm.cacheManager);
        try {
            // Resource text lives in record (1, 0); any failure while reading it is swallowed so
            // the app still starts with its default strings, and the finally block closes the
            // archive whenever it was opened.
            ra = new ResourceArchive(RecordStore.read(1, 0));
            String[] soft = TextUtil.readLines(ra, "softkey.txt");
            if(soft != null) {
                String[][] s = new String[soft.length][];
                for(int i = 0; i < s.length; i++) {
                    s[i] = TextUtil.split(soft[i], "\t", false, false, false);
                }
                LocaleStrings.setOverrides(s);
            }
            String[] text = TextUtil.readLines(ra, "text.txt");
            if(text != null) {
                String[][] t = new String[text.length][];
                for(int i = 0; i < t.length; i++) {
                    // Literal backslash-n pairs in the file become real line breaks before each
                    // line is split into tab-separated fields.
                    text[i] = TextUtil.replaceAll(text[i], "\\n", "\n");
                    t[i] = TextUtil.split(text[i], "\t", false, false, false);
                }
                LocaleStrings.setOverridesByLength(t);
            }
        }
        catch(Exception exc) {}
        finally {
            if(ra != null) {
                ra.close();
            }
        }
        try {
            // Each pass brackets update with beginFrame and endFrame using the key beginFrame
            // returned; a CommandException abandons only that frame.
            while(ss.getFormCount() > 0) {
                try {
                    int k = ss.beginFrame();
                    ss.update();
                    ss.endFrame(k);
                }
                catch(CommandException exc) {}
                // The post-decrement means the check sees 20 down to 0, so the jingle is cleared
                // on the 21st qualifying frame; frames where the jingle is in another state do not
                // count down.
                if(jingle != null &&
                   (jingle.getState() == 3 ||
                    jingle.getState() == 0) &&
                   jingleTimer-- <= 0) {
                    setJingle(null);
                }
            }
        }
        catch(Throwable exc) {
            exc.printStackTrace();
            boolean resume;
            // Without runtime data there is no save to write, so only the dialog is shown.
            if(gm.runtimeData == null) {
                MessageDialog dlg = new MessageDialog(0, "ｴﾗｰ");
                dlg.setMessage("エラーが発生しました。" + "");
                dlg.show();
                resume = (cnv.getKeypadState() & 0x800) != 0;
            }
            else {
                // Appends the exception and each open form, one per line, to the error log text,
                // then keeps only its last 1024 characters so the saved text stays bounded.
                String stackTrace = "";
                for(int i = 0; i < ss.getFormCount(); i++) {
                    stackTrace += ss.getForm(i) + "\n";
                }
                gm.saveData.texts[10] += exc.toString() + ":" + stackTrace;
                MathUtil.hash(gm.saveData.texts[10]);
                if(gm.saveData.texts[10].length() > 1024) {
                    gm.saveData.texts[10] = gm.saveData.texts[10].substring(gm.saveData.texts[10].length() - 1024);
                }
                // Save failures are ignored so the dialog still appears.
                try {
                    gm.save();
                }
                catch(Exception exc2) {}
                MessageDialog dlg = new MessageDialog(0, "ｴﾗｰ");
                dlg.setMessage("エラーが発生しました。" + "");
                dlg.show();
                resume = (cnv.getKeypadState() & 0x800) != 0;
            }
            // Only when the keypad state has bit 0x800 set after the dialog does the app restart
            // with a lone SaveForm carrying the exception, updating it without frame brackets
            // until it leaves the stack.
            if(resume) {
                ss.clearForms();
                ss.pushForm(new SaveForm(exc));
                while(ss.getFormCount() > 0) {
                    try {
                        ss.update();
                    }
                    catch(Exception exc2) {}
                }
            }
        }
        // Reached both after a normal exit and after error handling.
        terminate();
    }

    @Override
    public SceneManager getFormManager() {
        return AppSession.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Bootstrap runs first, then URL setup and creation of the sync service singleton, and the
        // game surface is attached last.
        super.onCreate(savedInstanceState);
        Bootstrap.initialize(this);
        AppConfig.initUrls(null);
        SyncService.getInstance();
        Canvas.getInstance().setSurfaceManager(new GameSurface());
    }

    @Override
    public void resume() {
        AppSession.getInstance().resume();
    }
}
