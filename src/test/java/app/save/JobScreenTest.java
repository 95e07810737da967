/*
 * Exercises the making screens of JobScreen on the shipped data, after a new game is started in
 * setUp. Each action is a change(field, step) or run(command) call. The noodle and soup helpers
 * drive a screen through a fixed sequence and take the product from the player's queue or orders.
 * A refused action leaves a message in shown, and the product list or stock it would have changed
 * stays as it was.
 */
package app.save;

import static org.junit.Assert.*;

import app.game.Building;
import app.game.Chef;
import app.game.Facility;
import app.game2.GameManager;
import game.unit.NoodleRecipe;
import game.unit.Player;
import game.unit.Shop;
import game.unit.Soup;
import game.unit.Staff;
import game.unit.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApp;

/** The making screens of the in-game menu on the shipped data, through the screens' own calls. */
@RunWith(RobolectricTestRunner.class)
public class JobScreenTest {
    private Player p;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        GameManager.initSaveData();
        new BootForm().loadAssets();
        MapScreen.newGame();
        p = GameManager.currentStage;
    }

    /** Makes a noodle: thickness and hydration moved from the defaults (普通, 35%). */
    private NoodleRecipe noodle(int thicker, int wetter) {
        // Field 3 is thickness and field 2 hydration, raised one step per call: 11 calls take 35%
        // to 46%.
        JobScreen s = new JobScreen(JobScreen.NOODLE);
        s.change(3, thicker);
        for(int i = 0; i < wetter; i++) {
            s.change(2, 1);
        }
        // run(5) and then run(6) finish the noodle, which is appended to p.queue.
        s.run(5);
        s.run(6);
        return p.queue.lastElement();
    }

    /** Makes a soup from base recipe 1 (味增汤) with soup ingredient chef. */
    private Soup soup(int chef) {
        // Base 1 is chosen with change(0,1) and run(0); the ingredient goes in with change(1,chef)
        // and run(1); run(3) finishes, adding the soup to p.orders.
        JobScreen s = new JobScreen(JobScreen.SOUP);
        s.change(0, 1);
        s.run(0);
        s.change(1, chef);
        s.run(1);
        s.run(3);
        return p.orders.lastElement();
    }

    @Test
    public void aNoodlesNameAndStatsComeFromItsChoices() {
        // The stage's first flour, whose stock is read before both noodles are made.
        Facility flour = new NoodleRecipe.Stage().flours.elementAt(0);
        int stock = flour.getProgress();
        NoodleRecipe plain = noodle(0, 0);
        NoodleRecipe thick = noodle(1, 11);
        assertEquals("直面面", plain.getName());
        assertEquals("粗很软直面面", thick.getName());
        // hydration 46 gives 风味 +11, thickness 粗 gives -2
        assertEquals(plain.stretch + 9, thick.stretch);
        // Each noodle uses one unit of flour, so two noodles take 2.
        assertEquals(stock - 2, flour.getProgress());
        assertTrue(flour.experience > 0);
        assertEquals(2, p.queue.size());

        JobScreen s = new JobScreen(JobScreen.NOODLE);
        s.run(5);
        // about half of the uncovered dough samples are good (○, or ★ with the kansui), the others bad
        String rolled = s.details()[2];
        assertTrue(rolled, rolled.matches(".*[○★].*") && rolled.contains("×"));

        // Empties the flour stock, so the next run(6) is refused and the queue stays at 2.
        flour.advance(-flour.getProgress());
        s = new JobScreen(JobScreen.NOODLE);
        s.run(6);
        assertNotNull(s.shown);
        assertEquals(2, p.queue.size());
    }

    @Test
    public void aSoupsBaseAndBalanceAfterIngredientsAndItsTasting() {
        JobScreen s = new JobScreen(JobScreen.SOUP);
        s.change(1, 1);
        s.run(0);
        s.run(1);
        assertNotNull(s.shown); // 味增 is out of stock

        Chef chef = GameManager.chefs[3];
        int stock = chef.getProgress(), cell0 = chef.getCellValue(0), cell1 = chef.getCellValue(1);
        Soup soup = soup(3);
        assertEquals(cell0, soup.levelOf(0, false));
        // Ingredient 3 adds 3 to level 1, on top of the chef's own cell value.
        assertEquals(3 + cell1, soup.levelOf(1, false));
        // 盐 shifts 15 of the balance from the others towards its own (index 3)
        assertArrayEquals(new int[] { 85, 85, 0, 15 }, soup.balance);
        // One soup uses one unit of the chef's stock.
        assertEquals(stock - 1, chef.getProgress());

        noodle(0, 0);
        s = new JobScreen(JobScreen.SOUP);
        s.run(0);
        s.run(2);
        s.run(2);
        // With a noodle queued, the two run(2) calls give one record.
        assertEquals(1, p.records.size());
    }

    @Test
    public void aBowlsToppingsAttributesRatingAndName() {
        noodle(0, 0);
        Soup soup = soup(0);
        JobScreen s = new JobScreen(JobScreen.BOWL);
        s.run(0);
        Shop bowl = s.bowl;
        int sum = 0;
        // tasting returns pairs; their second values are summed and must be positive.
        for(int[] score : JobScreen.tasting(bowl.environment, bowl.broth)) {
            sum += score[1];
        }
        assertTrue(sum > 0);
        Building top = GameManager.buildings[0];
        int stock = top.getProgress();
        s.run(2);
        s.run(2);
        s.run(2);
        // The third topping is refused because the bowl has two slots.
        assertNotNull(s.shown); // two topping slots
        assertEquals(2, bowl.placements.size());
        s.run(3);
        assertEquals(1, bowl.placements.size());
        // Two toppings taken and one removed leave the stock one below where it started.
        assertEquals(stock - 1, top.getProgress());
        s.run(4);
        assertTrue(bowl.name.endsWith(soup.getName() + "拉面"));
        assertTrue(bowl.ratingTier(true) >= 0 && bowl.ratingTier(true) <= 3);
        s.run(5);
        // run(5) adds the finished bowl to the player's items.
        assertSame(bowl, p.items.lastElement());
    }

    @Test
    public void hiringStopsAtTheLimitAndTrainingLevelsUp() {
        JobScreen s = new JobScreen(JobScreen.STAFF);
        Unit u = p.members.elementAt(0);
        Staff staff = JobScreen.staffOf(p, u);
        int energy = staff.energyLevel();
        // Training costs the staff energy.
        s.run(3);
        assertTrue(staff.energyLevel() < energy);
        // the hired helper (小王, kind 4) keeps the map staff's energy when they train
        s.run(0);
        assertEquals(1, p.hiredWorkers.size());
        s.change(0, 1);
        s.run(0);
        // A second hire is refused, so the limit is one hired worker.
        assertNotNull(s.shown);
        assertEquals(1, p.hiredWorkers.size());
        energy = staff.energyLevel();

        s.run(2);
        assertSame(GameManager.cropPlots[0], u.getSelected());
        // Capped at 200 trainings, so the loop ends even if level 2 is never reached.
        for(int i = 0; i < 200 && u.getLevel() < 2; i++) {
            s.run(3);
        }
        assertEquals(2, u.getLevel());
        assertTrue(u.getBonusStat(0) > 0);
        assertEquals(energy, staff.energyLevel());
        s.change(2, 1);
        s.run(2);
        assertSame(GameManager.cropPlots[1], u.getSelected());
        // Selecting the next plot reads a level of 1 again, so levels are kept per selection.
        assertEquals(1, u.getLevel());
    }
}
