/*
 * Places BuildPlans on the new game's map through place, canPlace and cost. setUp loads the
 * shipped data, starts a new game, and sets gold to exactly 1000. Refusals are detected by the
 * gold, tiles and squads they leave unchanged. The last test goes through the menu, a BUILD
 * JobScreen, the cursor and SELECT, so BuildPlan.current is what links the choice to the map.
 */
package app.save;

import static org.junit.Assert.*;

import app.Singletons;
import app.game2.GameManager;
import game.map.Tile;
import game.map.WorldMap;
import game.unit.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.TestApp;

/** The build list's plans placed on the new game's map (1.dat/16 stage00, its store level00), through BuildPlan's own calls. */
@RunWith(RobolectricTestRunner.class)
public class BuildPlanTest {
    private Player p;
    private WorldMap map;
    private MapScreen screen;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        TestApp.start().manager = AppSession.getInstance();
        GameManager.initSaveData();
        new BootForm().loadAssets();
        screen = MapScreen.newGame();
        p = GameManager.currentStage;
        map = p.getCurrentArea();
        // Adds the difference, so gold ends at exactly 1000 whatever the new game starts with. For
        // example, 300 plus 700 gives 1000.
        p.addGold(4, 1000 - p.getGold());
    }

    @Test
    public void aDecorationIsRefusedOnABlockedTileAndPlacedOnAFreeOneThenRemoved() {
        BuildPlan plan = new BuildPlan(BuildPlan.DECORATION, 3);
        // (3,6) is inside the store, (1,1) is open ground
        assertNotNull(plan.place(p, map, 3, 6));
        // Gold unchanged shows the placement inside the store was refused.
        assertEquals(1000, p.getGold());
        Tile tile = map.getTile(1, 1);
        assertNull(plan.place(p, map, 1, 1));
        // Placed on open ground: gold drops by exactly the plan's cost.
        assertEquals(1000 - plan.cost(), p.getGold());
        assertFalse(plan.canPlace(map, 1, 1));
        // built after its construction time, with its value popup
        screen.advance();
        assertFalse(tile.effect.isHidden());
        assertTrue(map.buildings.contains(tile));
        // Removal clears the tile's effect and frees it for another placement.
        assertNull(new BuildPlan(BuildPlan.REMOVE, 0).place(p, map, 1, 1));
        assertNull(tile.effect);
        assertTrue(plan.canPlace(map, 1, 1));
    }

    @Test
    public void aStoreGoesOnFreeGroundTheLastStoreStaysAndTooLittleMoneyIsRefused() {
        // the first store stands at (2,5), 4x3; the three rows above it are free ground
        BuildPlan store = new BuildPlan(BuildPlan.STORE, 0);
        // With a single store, removing it is refused.
        assertNotNull(new BuildPlan(BuildPlan.REMOVE, 0).place(p, map, 3, 6));
        assertNotNull(store.place(p, map, 2, 3));
        assertNull(store.place(p, map, 1, 0));
        // After the two tries, map.squads counts two stores.
        assertEquals(2, map.squads.size());
        assertNull(new BuildPlan(BuildPlan.REMOVE, 0).place(p, map, 3, 6));
        assertEquals(1, map.squads.size());
        // Gold set to 10, so the decoration is refused: gold stays 10 and the tile gets no effect.
        p.addGold(4, 10 - p.getGold());
        assertNotNull(new BuildPlan(BuildPlan.DECORATION, 3).place(p, map, 6, 1));
        assertEquals(10, p.getGold());
        assertNull(map.getTile(6, 1).effect);
    }

    @Test
    public void equipmentGoesOnAFreeStoreTile() {
        BuildPlan stove = new BuildPlan(BuildPlan.EQUIPMENT, 0);
        // (0,0) lies outside the store, where equipment cannot go.
        assertFalse(stove.canPlace(map, 0, 0));
        assertNull(stove.place(p, map, 4, 6));
        assertFalse(stove.canPlace(map, 4, 6));
        // The stove's equipment id 0 is recorded on the tile's connector worker.
        assertEquals(0, map.getTile(4, 6).connector.worker.equipmentId);
        // the map draws the store's standing parts and the stove by depth
        screen.paintMap(new ralrarex.android.ui.Graphics(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(240, 320, android.graphics.Bitmap.Config.ARGB_8888))), false);
        assertEquals(1000 - stove.cost(), p.getGold());
    }

    /**
     * Key 0 skips the tap and only processes events; onTop lets the scene take keys as if it had
     * been on top for a frame.
     */
    private static void press(ralrarex.android.scene.Scene top, int key) throws Exception {
        if(key != 0) {
            Canvas.getInstance().tapKey(key);
        }
        Canvas.getInstance().processEvents();
        DialogTest.onTop(top);
        top.handleInput();
    }

    @Test
    public void aChosenItemClosesTheMenuAndTheMapsSelectBuildsItAtTheCursor() throws Exception {
        AppSession session = AppSession.getInstance();
        Dialog menu = new Dialog(Dialog.KIND_MENU);
        session.pushScene(screen);
        session.pushScene(menu);
        // Update until the menu leaves its opening state 0.
        while(menu.getState() == 0) {
            session.update();
        }
        press(menu, Canvas.KEY_SOFT1);
        JobScreen build = new JobScreen(JobScreen.BUILD);
        build.change(0, 1);
        build.change(1, 3);
        // Category 1, item 3, then run(1) makes that plan the current one.
        build.run(1);
        assertEquals(3, BuildPlan.current.index);
        // Puts the cursor on the centre of tile (1,1), where SELECT will build.
        p.setCursor(map.getTile(1, 1).getCenter()[0], map.getTile(1, 1).getCenter()[1]);
        press(menu, 0);
        assertTrue(menu.isReady());
        press(menu, Canvas.KEY_SELECT);
        // Building consumes the current plan.
        assertNull(BuildPlan.current);
        assertNotNull(map.getTile(1, 1).effect);

        build.change(0, -1);
        build.change(1, 2); // 拉面大店 20000 > 1000
        build.run(1);
        // A plan the player cannot afford is refused with a message and never becomes current.
        assertNotNull(build.shown);
        assertNull(BuildPlan.current);
    }
}
