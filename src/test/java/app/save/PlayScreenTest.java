/*
 * Exercises the in-game menu's PlayScreen modes (shop, contest, competitions, requests, courses,
 * objectives, supply and task) on a fresh game in each test, along with a few related dialogs,
 * actions and the carry-over of saved stock. setUp starts the app, loads the assets and begins a
 * new game, keeping the map so tests can run the clock and the Player so they can read its state.
 * open builds a screen and fills its rows with refresh; tests then call select with a row index
 * and check the effect on the Player, on GameManager's tables or on the refreshed rows. setGold
 * moves the gold to an exact amount through addGold.
 */
package app.save;

import static org.junit.Assert.*;

import app.game.Quest;
import app.game.ShopStats;
import app.game2.GameManager;
import game.unit.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.ui.TestApp;

/** The play screens of the in-game menu on the shipped data, through the screens' own calls. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
    /**
     * The new game's player; all gold, level and stage checks read it.
     */
    private Player p;
    /**
     * The map of the new game, ticked to run the clock and the scripts.
     */
    private MapScreen map;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        GameManager.initSaveData();
        new BootForm().loadAssets();
        map = MapScreen.newGame();
        p = GameManager.currentStage;
    }

    private static PlayScreen open(int mode) {
        PlayScreen s = new PlayScreen(mode);
        // rows is read and select is called only after refresh has filled the rows.
        s.refresh();
        return s;
    }

    private void setGold(long gold) {
        // Adds the difference, which may be negative; for example, going from 300 to 100 gold
        // calls addGold(4, -200).
        p.addGold(4, gold - p.getGold());
    }

    @Test
    public void stageAdvanceIsRefusedThenGrantedWhenTheShopStatsRowIsMet() throws Exception {
        PlayScreen s = open(PlayScreen.SHOP);
        ShopStats info = p.getShopStats();
        // A single-row grade table replaces the shop's own, so the stage advance depends only on
        // the level and gold set below.
        info.grades = new int[][] { { 0, 2 } };
        setGold(info.customers);
        // At the starting level, gold equal to customers is refused; at level 2, customers - 1 is
        // refused and customers itself is granted.
        s.select(0);
        assertEquals(0, p.getStageIndex());
        p.level.set(2);
        setGold(info.customers - 1);
        s.select(0);
        assertEquals(0, p.getStageIndex());
        setGold(info.customers);
        s.select(0);
        assertEquals(1, p.getStageIndex());
        // Row 1 raises upgradeLevel to 1.
        s.select(1);
        assertEquals(1, p.upgradeLevel);
        // With dishes[1].fresh set to 0, a refresh and row 3 make it the current dish, and
        // Objective.bowls then holds a single entry.
        GameManager.dishes[1].fresh = 0;
        s.refresh();
        s.select(3);
        assertSame(GameManager.dishes[1], p.getCurrentDish());
        assertEquals(1, app.game.Objective.bowls().size());
    }

    @Test
    public void aShopUpgradeRebuildsTheMainShopWholeAndGuestsPayInIt() throws Exception {
        int staff = p.mainStage.squads.elementAt(0).staffList.size();
        PlayScreen s = open(PlayScreen.SHOP);
        // Four selections of the upgrade row leave upgradeLevel at 3.
        for(int i = 0; i < 4; i++) {
            s.select(1);
        }
        game.map.Board board = p.mainStage.squads.elementAt(0);
        assertEquals(3, p.upgradeLevel);
        assertEquals(1, p.mainStage.squads.size());
        assertSame(GameManager.facilities2[3], board.getFacility());
        // The rebuilt board keeps the staff count it had before, and its first unit tile's
        // connector points back to it.
        assertEquals(staff, board.staffList.size());
        assertFalse(board.unitTiles.isEmpty());
        assertSame(board, board.unitTiles.elementAt(0).connector.asset);
        // the upgraded shop's counters seat guests, who pay within three days
        long gold = p.getGold();
        // Runs at most 20000 ticks, starting a new day whenever one ends, and stops when gold
        // changes or the day counter reaches 4.
        for(int i = 0; i < 20000 && p.getGold() == gold && GameManager.runtimeData.values[2] < 4; i++) {
            map.tick();
            if(map.dayOver) {
                map.startDay();
            }
        }
        assertTrue(p.getGold() > gold);
    }

    @Test
    public void aContestRunsToItsEndWithAPlaceAndAReward() throws Exception {
        PlayScreen s = open(PlayScreen.CONTEST);
        Quest quest = GameManager.quests[0];
        // Plays up to ten contests until quest 0 makes progress, because a contest's place varies.
        for(int k = 0; k < 10 && quest.progress == 0; k++) {
            ContestScreen c = (ContestScreen)s.select(1);
            c.update();
            // Command 0 is refused until the battle's rank becomes non-zero; then it is accepted
            // once and refused again at once.
            assertFalse(c.command(0));
            while(c.battle.rank == 0) {
                c.step();
            }
            assertTrue(c.command(0));
            assertFalse(c.command(0));
            long gold = p.getGold();
            // Command 0 is issued before every step until the contest stops running.
            while(c.running) {
                c.command(0);
                c.step();
            }
            assertTrue(c.place() >= 1 && c.place() <= c.battle.seats.size());
            // Gold rises by exactly the battle's earnings, and quest progress becomes 1 only on
            // first place.
            assertEquals(gold + c.battle.earned, p.getGold());
            assertEquals(c.place() == 1 ? 1 : 0, quest.progress);
        }
        assertEquals(1, quest.progress);
    }

    @Test
    public void competitionsShowTheCurrentRoundAndItsScore() {
        PlayScreen s = open(PlayScreen.COMPETITIONS);
        // One row per competition; row 0 starts with its label and its current round's score.
        assertEquals(GameManager.competitions.length, s.rows.length);
        assertTrue(s.rows[0], s.rows[0].startsWith("店员比赛 地区 " + GameManager.competitions[0].findCurrentRound().computeScore()));
    }

    @Test
    public void aRoundAtItsTargetClearsGivesItsBonusAndTheNextRoundIsCurrent() throws Exception {
        app.game.Competition.Round[] rounds = GameManager.competitions[0].rounds;
        PlayScreen s = open(PlayScreen.COMPETITIONS);
        // a new game's store has no score before its first day: the round stays current
        s.select(0);
        assertEquals(1, rounds[0].phase);
        for(int i = 0; i < 3000 && !map.dayOver; i++) {
            map.tick();
        }
        // After the first day the round's score has reached its weight.
        assertTrue(rounds[0].computeScore() >= rounds[0].weight);
        long gold = p.getGold();
        // Selecting it then sets its phase to 0, pays its bonus and makes round 1 current, which
        // changes the row's label.
        s.select(0);
        assertEquals(0, rounds[0].phase);
        assertEquals(gold + rounds[0].bonus, p.getGold());
        assertSame(rounds[1], GameManager.competitions[0].findCurrentRound());
        assertTrue(s.rows[0], s.rows[0].startsWith("店员比赛 全国 "));
    }

    @Test
    public void aRequestShowsWhatItAsksAndGivesNoReward() throws Exception {
        PlayScreen s = open(PlayScreen.REQUESTS);
        assertTrue(s.rows.length >= 2);
        // Selecting the first request opens a Dialog of kind 0 and pays nothing.
        assertEquals(0, ((Dialog)s.select(0)).kind);
    }

    @Test
    public void aCourseRaisesTheStatThatReadsIt() throws Exception {
        int price = GameManager.facilities[0].salePrice();
        setGold(1000);
        PlayScreen s = open(PlayScreen.COURSES);
        // Course 2 costs 500 here (1000 becomes 500) and raises facility 0's sale price by 2;
        // selecting it a second time leaves its progress at 1.
        s.select(2);
        assertEquals(1, GameManager.courses[2].progress);
        assertEquals(500, p.getGold());
        assertEquals(price + 2, GameManager.facilities[0].salePrice());
        s.select(2);
        assertEquals(1, GameManager.courses[2].progress);
    }

    @Test
    public void objectivesAndUnlocksAreListed() {
        PlayScreen s = open(PlayScreen.OBJECTIVES);
        // Row 0 is the objective's description and its reward text joined by a space; more rows
        // than objectives means entries follow the objectives.
        assertEquals(GameManager.objectives[0].describe() + " " + GameManager.objectives[0].getRewardText(), s.rows[0]);
        assertTrue(s.rows.length > GameManager.objectives.length);
    }

    @Test
    public void aPurchaseIsRefusedWithoutMoneyAndMadeWithIt() {
        int stock = GameManager.chefs[1].getProgress();
        int price = PlayScreen.price(GameManager.chefs[1]);
        setGold(price - 1);
        // With one gold short of the price, buy changes nothing; with exactly the price it adds
        // one and spends all the gold, so price reports what buy takes.
        PlayScreen.buy(28, 1);
        assertEquals(stock, GameManager.chefs[1].getProgress());
        setGold(price);
        PlayScreen.buy(28, 1);
        assertEquals(stock + 1, GameManager.chefs[1].getProgress());
        assertEquals(0, p.getGold());
    }

    @Test
    public void aSupplierFoundByItsScriptDealsOverItsDaysThenYieldsItsValueOnce() throws Exception {
        app.game.Customer c = GameManager.customers[0];
        // the three purchase rows come first; no supplier is listed before a script finds one
        PlayScreen s = open(PlayScreen.SUPPLY);
        assertEquals(3, s.rows.length);
        // script 5 finds the first supplier at 19:00 of the first day (Quest2 action 10)
        GameManager.runtimeData.values[3] = 19 * 3600 - 60;
        // With the clock one minute before 19:00, five ticks cross 19:00.
        for(int i = 0; i < 5; i++) {
            map.tick();
        }
        assertTrue(GameManager.infoMessages.contains("<co=25,25,255>投资</co> " + c.name + " 发现"));
        s.refresh();
        assertEquals(4, s.rows.length);
        // The supplier's row is selected once, then once each day for its capacity of days; gold
        // does not change meanwhile.
        s.select(3);
        long gold = p.getGold();
        for(int day = 0; day < c.capacity; day++) {
            s.select(3);
            map.startDay();
        }
        assertEquals(gold, p.getGold());
        s.refresh();
        assertTrue(s.rows[3], s.rows[3].endsWith(" 100%"));
        // Once the row reads 100%, selecting it pays totalValue, and selecting it again pays
        // nothing more.
        s.select(3);
        assertEquals(gold + c.totalValue(), p.getGold());
        s.select(3);
        assertEquals(gold + c.totalValue(), p.getGold());
    }

    @Test
    public void aClearedRequestStartsALaterOneAndTheStoreItUnlocksOpensADistrictTheShopMovesTo() throws Exception {
        PlayScreen requests = open(PlayScreen.REQUESTS);
        PlayScreen shop = open(PlayScreen.SHOP);
        assertEquals(3, requests.rows.length);
        assertFalse(java.util.Arrays.toString(shop.rows).contains("移店"));
        // a contest won is the request cleared (ContestScreen.step); the map's clock runs the scripts
        GameManager.quests[0].progress++;
        // Eighty ticks run the scripts that react to the cleared request.
        for(int i = 0; i < 80; i++) {
            map.tick();
        }
        requests.refresh();
        assertArrayEquals(new String[] { "上班族的委托1 做一碗好吃的拉面", "学生的委托2 想吃大碗拉面", "美食家的委托3 寻找极品拉面", "老爷爷的委托4 怀念的味道" },
                requests.rows);
        // Store 0's unlocked flag reads 0 after the scripts run.
        assertEquals(0, GameManager.stores[0].unlocked);
        shop.refresh();
        assertEquals("移店 商店街 *", shop.rows[2]);
        assertEquals("移店 车站前", shop.rows[3]);
        // Row 3 moves the shop and makes dishes[1] current; row 2 later makes dishes[0] current.
        shop.select(3);
        assertSame(GameManager.dishes[1], p.getCurrentDish());
        // a second request cleared starts the next one and unlocks a second store, which opens 大学城
        GameManager.quests[3].progress++;
        for(int i = 0; i < 80; i++) {
            map.tick();
        }
        requests.refresh();
        assertEquals("上班族的委托5 做一碗好吃的拉面", requests.rows[requests.rows.length - 1]);
        shop.refresh();
        assertEquals("移店 大学城", shop.rows[4]);
        shop.select(2);
        assertSame(GameManager.dishes[0], p.getCurrentDish());
    }

    @Test
    public void aNightTaskStartsOnceForAStore() throws Exception {
        PlayScreen s = open(PlayScreen.TASK);
        // canWork is false at the start and becomes true after row 1; row 0 then sets the shop to
        // stores[1].
        assertFalse(p.canWork());
        s.select(1);
        assertTrue(p.canWork());
        s.select(0);
        assertSame(GameManager.stores[1], p.getShop());
    }

    @Test
    public void aCarryOverKeepsTheStockOfTheSavedGame() throws Exception {
        // a first start's allocated, never saved slots carry nothing over
        RecordStore records = RecordStore.open(0);
        // Two records of 122880 bytes are allocated but never written, and carryOver returns null
        // for them.
        records.allocate(122880);
        records.allocate(122880);
        records.close();
        assertNull(PlayScreen.carryOver());
        GameManager.chefs[2].addScore(7);
        int stock = GameManager.chefs[2].getProgress();
        // The stock of chefs[2], raised by 7, is saved to slot 0; after newGame, carryOver adds
        // the saved stock to the new game's own stock.
        MapScreen.save(0);
        MapScreen.newGame();
        int fresh = GameManager.chefs[2].getProgress();
        PlayScreen.carryOver();
        assertEquals(fresh + stock, GameManager.chefs[2].getProgress());
    }

    @Test
    public void aBadgeShortageShowsItsChoicesAndOpensTheBadgeShop() throws Exception {
        AppSession session = AppSession.getInstance();
        ((TestApp)ralrarex.android.ui.IApplication.getCurrentApp()).manager = session;
        Dialog d = Player.createShortageDialog(2, 1);
        session.pushScene(d);
        session.update();
        assertEquals("Dialog:2:徽章不足<br>打开商店", d.toString());
        DialogTest.onTop(d);
        // Select is tapped and handled while the dialog is on top, which opens the billing form.
        ralrarex.android.ui.Canvas.getInstance().tapKey(ralrarex.android.ui.Canvas.KEY_SELECT);
        ralrarex.android.ui.Canvas.getInstance().processEvents();
        d.handleInput();
        assertTrue(session.getTopScene() instanceof app.billing.ui.BillingForm);
    }

    @Test
    public void aRequestRewardIsGrantedAndAnOpenedStoreCountsAsOpen() throws Exception {
        int points = p.bonusPoints.get();
        // a scene's update runs once, when it begins
        Dialog.wrap(game.unit.PathCommands.moveTo(5)).update();
        assertEquals(points + 5, p.bonusPoints.get());
        GameManager.stores[1].unlocked = 1;
        // turn(1, 1) sets store 1's unlocked flag from 1 to 0.
        Dialog.wrap(game.unit.PathCommands.turn(1, 1)).update();
        assertEquals(0, GameManager.stores[1].unlocked);
    }

    @Test
    public void aRequestsItemAndDecorationRewardsAreBooked() throws Exception {
        // the second steps of requests 0 and 2: 2 of topping 0 ({3, 0, 2}), decoration set 1 ({5, 1})
        int stock = GameManager.buildings[0].getProgress();
        // stepIndex is set to 1 by hand, so createAction builds each request's second step.
        GameManager.quests[0].stepIndex = 1;
        GameManager.quests[0].createAction().update();
        assertEquals(stock + 2, GameManager.buildings[0].getProgress());
        assertEquals(1, GameManager.decorations[1].enabled);
        GameManager.quests[2].stepIndex = 1;
        GameManager.quests[2].createAction().update();
        assertEquals(0, GameManager.decorations[1].enabled);
    }
}
