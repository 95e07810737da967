/*
 * Tests Dialog through AppSession: tab-separated choices and their action, script pages from text
 * records, and the options screen whose change is saved on close. setUp resets singletons and
 * creates save data. press taps a key, marks the dialog as on top and calls handleInput, so each
 * key is handled at once. State 4 is the state every dialog here reaches when it closes.
 */
package app.save;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Singletons;
import app.game2.GameManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.TestApp;

/** The in-game dialog: choices and their result, script text pages, the options. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private AppSession session;

    @Before
    public void setUp() {
        Singletons.reset();
        TestApp app = TestApp.start();
        session = AppSession.getInstance();
        app.manager = session;
        GameManager.initSaveData();
    }

    private void press(Dialog d, int key) throws Exception {
        Canvas.getInstance().tapKey(key);
        Canvas.getInstance().processEvents();
        onTop(d);
        d.handleInput();
    }

    /** The scene has been on top a frame (SceneManager counts it in mode): keys are its own. */
    static void onTop(ralrarex.android.scene.Scene scene) throws Exception {
        // The private mode field is set to 1 by reflection, which makes the scene's handleInput
        // take keys without waiting a frame.
        java.lang.reflect.Field mode = ralrarex.android.scene.Scene.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.setInt(scene, 1);
    }

    @Test
    public void theChosenLineIsTheAction() throws Exception {
        // Choices are separated by a tab; the text carries colour and line-break markup.
        Dialog d = Dialog.create("<co=255,0,0>续</co>?<br>是吗", "是\t否");
        session.pushScene(d);
        session.update();
        press(d, Canvas.KEY_DOWN);
        // Moving the cursor only highlights a choice: action stays -1 until SELECT.
        assertEquals(-1, d.action);
        press(d, Canvas.KEY_SELECT);
        // SELECT on the second choice gives action 1, counted from zero.
        assertEquals(1, d.action);
        assertEquals(1, d.pendingAction);
        assertEquals(4, d.getState());
    }

    @Test
    public void backingOutOfAYesNoAnswersNo() throws Exception {
        Dialog d = Dialog.create("?", "是\t否");
        session.pushScene(d);
        session.update();
        press(d, Canvas.KEY_SOFT2);
        // Backing out of a yes/no answers with the second choice, 1.
        assertEquals(1, d.action);
    }

    @Test
    public void aScriptMessageShowsEachPageThenCloses() throws Exception {
        app.game.TextRecord record = new app.game.TextRecord();
        // <0> is filled from create's second argument and the tab splits pages, so page one reads
        // the first character plus X and page two the second.
        record.text = "一<0>\t二";
        GameManager.textRecords = new app.game.TextRecord[] { record };
        Dialog d = Dialog.create(0, "X");
        assertEquals("Dialog:0:一X", d.toString());
        session.pushScene(d);
        session.update();
        press(d, Canvas.KEY_SELECT);
        assertEquals("Dialog:0:二", d.toString());
        press(d, Canvas.KEY_SELECT);
        assertEquals(4, d.getState());
    }

    @Test
    public void anOptionChangesAndIsSavedOnClose() throws Exception {
        Dialog d = new Dialog(Dialog.KIND_OPTIONS);
        session.pushScene(d);
        session.update();
        // applySetting chooses which option the next RIGHT changes; here it moves
        // saveData.values[3] to 1.
        d.applySetting(0x20002, 2);
        press(d, Canvas.KEY_RIGHT);
        assertEquals(1, GameManager.saveData.values[3]);
        d.applySetting(0x20000, 0);
        press(d, Canvas.KEY_RIGHT);
        assertEquals(2, Canvas.getInstance().getSpeed());
        press(d, Canvas.KEY_SOFT2);
        assertEquals(4, d.getState());
        // After the close, nulling and reloading still gives 1, so closing wrote the option.
        GameManager.saveData = null;
        assertTrue(GameManager.isLoaded());
        assertEquals(1, GameManager.saveData.values[3]);
    }
}
