/*
 * Runs BootForm outside its screen. A brand-new save's first boot ends in state 4 with error code
 * -1 written into saveData.values[5]. loadAssets fills every GameManager table from the shipped
 * data. The second test reads each table by reflection, then checks cross-references between
 * tables and that some fields share the same array.
 */
package app.save;

import static org.junit.Assert.*;

import app.game2.GameManager;

import java.lang.reflect.Array;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.ui.TestApp;

/** BootForm's worker: the licence check of a new save, and the load of the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class BootFormTest {
    /**
     * Names of public static array fields on GameManager; each must exist and be non-empty after
     * loadAssets.
     */
    private static final String[] TABLES = { "textRecords", "quests2", "gameDates", "bonuses2", "members", "coefficients", "chefs",
            "pairings", "guestTraits", "facilities", "decorations", "mapTiles", "seasonings", "tips", "buildings", "phrases", "toggles",
            "buildings2", "facilities2", "shops", "recordData", "equipment", "workers", "ranks", "cropPlots", "dishes", "customers",
            "workers2", "heroes", "courses", "spawners", "quests", "stores", "competitions", "objectives", "stations", "bonuses",
            "noodleLengths", "noodleRecipes", "namedRecords", "effects", "notices", "shopStats", "pairRules", "categories", "shopItems" };

    @Test
    public void aNewSavesFirstBootFailsTheLicenceCheck() {
        TestApp.start();
        // Nulled so initSaveData creates a new save rather than reusing one.
        GameManager.saveData = null;
        assertFalse(GameManager.isLoaded());
        GameManager.initSaveData();
        BootForm boot = new BootForm();
        boot.run();
        // BootForm's toString exposes its state; 4 is where this boot stops.
        assertEquals("BootForm:4", boot.toString());
        assertEquals(-1, ServerRequest.getErrorCode());
        assertEquals(-1, GameManager.saveData.values[5]);
    }

    @Test
    public void theShippedDataFillsEveryTable() throws Exception {
        TestApp.start();
        new BootForm().loadAssets();

        for (String name : TABLES) {
            // get(null) works because the fields are static.
            Object table = GameManager.class.getField(name).get(null);
            assertTrue(name, Array.getLength(table) > 0);
            for (int i = 0; i < Array.getLength(table); i++) {
                // quests2 alone may hold null entries; its filled slots are checked by typeId
                // below.
                assertTrue(name + "[" + i + "]", Array.get(table, i) != null || name.equals("quests2"));
            }
        }
        assertEquals(45, GameManager.countTable[1][4]);
        assertEquals("酱油", GameManager.chefs[0].name);
        assertEquals("美食家", GameManager.shops[2].name);
        for (int i = 0; i < GameManager.quests2.length; i++) {
            if (GameManager.quests2[i] != null) assertEquals(i, GameManager.quests2[i].typeId);
        }
        for (int k = 0; k < GameManager.dishes.length; k++) {
            // ref[1] indexes shops, and that shop's dataIndex must point back at dish k.
            for (int[] ref : GameManager.dishes[k].ingredientRefs) assertEquals(k, GameManager.shops[ref[1]].dataIndex);
        }
        assertNotNull(GameManager.levelCatalog);
        // Both pairs of names are one array, not copies.
        assertSame(GameManager.sprite1, GameManager.sprites);
        assertSame(GameManager.guestTraits, GameManager.traits);
    }
}
