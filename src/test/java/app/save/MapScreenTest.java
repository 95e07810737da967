/*
 * Drives a new game's map through the shared AppSession and GameManager static state under
 * Robolectric. Each test starts from MapScreen.newGame, moves the clock with tick, startDay,
 * advance or step, and then reads back guests, gold, objectives, dialogs and saved records. setUp
 * resets the singletons, makes this session the TestApp's manager, sets up save data and loads the
 * assets, so each test begins from the same loaded data. Most loops clear the session's forms
 * after each tick so script dialogs do not stack up, and their iteration caps bound outcomes that
 * rest on random draws. Two helpers retry new games until the first guest has a board, and make
 * bowls on the making screens.
 */
package app.save;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Singletons;
import app.game.ShopItem;
import app.game2.GameManager;
import game.map.Board;
import game.unit.Player;
import game.unit.Soldier;
import game.unit.Staff;
import game.unit.Unit;
import game.unit.Unit2;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.TestApp;

/** A new game's shop day on the shipped data, its scripts and roulette, and save and continue. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * The session that scenes are pushed to and the top scene is read from; setUp assigns it as
     * the app's manager.
     */
    private AppSession session;

    @Before
    public void setUp() throws Exception {
        // Static game state is reset before the app starts, so no earlier test's singletons leak
        // into this one.
        Singletons.reset();
        TestApp app = TestApp.start();
        session = AppSession.getInstance();
        // The session becomes the app's manager before the save data and assets are set up and
        // before any test creates a game.
        app.manager = session;
        GameManager.initSaveData();
        new BootForm().loadAssets();
    }

    @Test
    public void aNewGamesFirstDayServesGuestsAndEndsInTheMenu() throws Exception {
        // The map, player and starting gold are kept across the outer loop, so the asserts below
        // apply to the last game played.
        MapScreen map = null;
        Player player = null;
        long gold = 0;
        // Peak size of the guest list seen over every tick of every game tried.
        int guests = 0;
        // a guest orders with a chance: up to three new games until one is served
        for(int game = 0; game < 3 && (player == null || player.getGold() <= gold); game++) {
            map = MapScreen.newGame();
            player = GameManager.currentStage;
            player.enableFeature(19);
            gold = player.getGold();
            // A day runs at most 2000 ticks and stops on the first tick that sets dayOver.
            for(int i = 0; i < 2000 && !map.dayOver; i++) {
                map.tick();
                // Forms are cleared only while the day runs, so the menu that ends the day stays
                // on top for the checks below.
                if(!map.dayOver) {
                    session.clearForms();
                }
                guests = Math.max(guests, GameManager.unitLists[1].size());
            }
        }
        // the guests were served and paid
        assertTrue(player.getGold() > gold);
        assertTrue(map.dayOver);
        assertTrue(guests > 1);
        // The scene left on top at day's end must be a Dialog of the menu kind.
        Dialog menu = (Dialog)session.getTopScene();
        assertEquals(Dialog.KIND_MENU, menu.kind);
        ShopItem event = player.getSelectedEvent();
        // The player's selected event must have a speed no higher than the player's level.
        assertTrue(event.speed <= player.level.get());
        // The session is updated until the menu's state leaves 0; one further update leaves the
        // map as scene 0 beneath the menu.
        while(menu.getState() == 0) {
            session.update();
        }
        session.update();
        assertSame(map, session.getScene(0));
        assertEquals("Dialog:11:menu:0", menu.toString());
        // the map begun again below the open menu leaves the menu's back key
        assertEquals("返回", Canvas.getInstance().getSoftLabelR());
        assertEquals("", Canvas.getInstance().getSoftLabelL());
        // The right soft key is tapped and the menu handles it while on top; the asserts after it
        // show a new day has begun: dayOver is cleared, the clock (values[3], in seconds) is back
        // at DAY_START and the day counter values[2] reads 2.
        Canvas.getInstance().tapKey(Canvas.KEY_SOFT2);
        Canvas.getInstance().processEvents();
        DialogTest.onTop(menu);
        menu.handleInput();
        assertFalse(map.dayOver);
        assertEquals(MapScreen.DAY_START, GameManager.runtimeData.values[3]);
        assertEquals(2, GameManager.runtimeData.values[2]);
    }

    @Test
    public void aGuestWaitsForTheOrderAStaffTookAndAFullPotIsNoCheckout() throws Exception {
        // The helper guarantees, within its retry cap, that the first guest has a board to be
        // served at.
        MapScreen map = newGameServingItsFirstGuest();
        Soldier guest = (Soldier)GameManager.unitLists[1].elementAt(0);
        Board store = guest.getBoard();
        // No checkout tile exists yet on that board.
        assertNull(store.findCheckoutTile());
        // Ticks up to ten times until the board's order queue is empty, meaning a staff member has
        // taken the guest's order.
        for(int i = 0; i < 10 && store.orderQueue.size() > 0; i++) {
            map.tick();
            session.clearForms();
        }
        Unit2 order = guest.order;
        // The taken order has rank 0 and is among the items carried by the board's first staff
        // member.
        assertTrue(order.rank == 0 && store.staffList.elementAt(0).carried.contains(order));
        // Even with waitTimer raised to 100000, one more tick must leave the guest with the same
        // order and on the same board.
        guest.waitTimer = 100000;
        map.tick();
        assertSame(order, guest.order);
        assertSame(store, guest.getBoard());
    }

    @Test
    public void aPayingGuestEarnsTheOwnerExperienceAndCountsAsAGuest() throws Exception {
        // it pays before the night's roulette
        MapScreen map = newGameServingItsFirstGuest();
        Player player = GameManager.currentStage;
        long gold = player.getGold();
        // Ticks up to 240 times, stopping on the first change in gold.
        for(int i = 0; i < 240 && player.getGold() == gold; i++) {
            map.tick();
            session.clearForms();
        }
        // a sale gives a quarter of its price, as a dish's record counts it (Hero.Record.tick)
        assertEquals((player.getGold() - gold) / 4, player.exp.get());
        assertTrue(player.getLevelProgress() > 0);
        // sideCounts[3] counts paying guests, so it reads 1 after the first sale.
        assertEquals(1, player.sideCounts[3]);
    }

    @Test
    public void madeBowlsCountAndOpenTheRamenMakingObjectiveOnce() throws Exception {
        MapScreen map = MapScreen.newGame();
        Player player = GameManager.currentStage;
        // Five bowls made through the making screens are counted in sideCounts[2].
        makeBowls(5);
        assertEquals(5, player.sideCounts[2]);
        // 拉面制作5次 gives 5 points, once
        int points = player.bonusPoints.get();
        // Two hundred ticks give the objective time to be met and applied; bonus points rising by
        // exactly 5, not 5 per tick, shows it was granted once, and its activeFlag drops to 0.
        for(int i = 0; i < 200; i++) {
            map.tick();
            session.clearForms();
        }
        assertEquals(0, GameManager.objectives[1].activeFlag);
        assertEquals(points + 5, player.bonusPoints.get());
    }

    @Test
    public void aTierZeroShopStillSchedulesGuests() throws Exception {
        MapScreen.newGame();
        Player player = GameManager.currentStage;
        // 车站前 has one guest type, so its tier is 0, which draws 0 or 1: twenty business hours schedule guests
        player.setAreaIndex(1);
        int guests = GameManager.unitLists[1].size();
        // Twenty calls with the second argument true, then sixty with the third true; at least one
        // guest must be added to the guest list.
        for(int hour = 0; hour < 20; hour++) {
            player.update(null, true, false);
        }
        for(int i = 0; i < 60; i++) {
            player.update(null, false, true);
        }
        assertTrue(GameManager.unitLists[1].size() > guests);
    }

    @Test
    public void noGuestIsScheduledAfterHours() throws Exception {
        MapScreen map = MapScreen.newGame();
        // The guest list is snapshotted so any guest added later can be detected.
        Vector<Object> before = new Vector<Object>(GameManager.unitLists[1]);
        // 21 * 3600 = 75600 seconds puts the clock at 21:00.
        GameManager.runtimeData.values[3] = 21 * 3600;
        // 21:00 to 2:00: the staff take no orders after hours (Staff task 116), so no guest comes
        for(int i = 0; i < 5 * 60; i++) {
            map.tick();
            session.clearForms();
            // After every tick, every listed guest must already have been present; the failure
            // message gives the clock in minutes.
            for(Object guest : GameManager.unitLists[1]) {
                assertTrue("guest at " + GameManager.runtimeData.values[3] / 60, before.contains(guest));
            }
        }
    }

    @Test
    public void aMetObjectiveIsShownThenApplied() throws Exception {
        MapScreen map = MapScreen.newGame();
        Player player = GameManager.currentStage;
        // The first tick puts the index of an objective being shown in pendingTimer[0], and that
        // objective must already be satisfied.
        map.tick();
        int shown = player.pendingTimer[0];
        assertTrue(GameManager.objectives[shown].isSatisfied());
        // Ticks until pendingTimer is cleared or moves on to another objective, at most 100 times;
        // by then the shown objective must be inactive.
        for(int i = 0; i < 100 && player.pendingTimer != null && player.pendingTimer[0] == shown; i++) {
            map.tick();
            session.clearForms();
        }
        assertEquals(0, GameManager.objectives[shown].activeFlag);
    }

    @Test
    public void aCelebrityArrivesOnAMorningOnceTheSecondAreaIsOpenAndYesOpensTheStall() throws Exception {
        MapScreen map = MapScreen.newGame();
        Player player = GameManager.currentStage;
        // The first startDay must leave no scene on top, so any dialog that appears later comes
        // from the features enabled next.
        map.startDay();
        assertNull(session.getTopScene());
        // script 4's actions 15 and 26; the first dish's progress passes 10 within eleven mornings
        player.enableFeature(1);
        player.enableFeature(2);
        // Up to eleven more mornings, stopping at the first one that leaves a scene on top.
        for(int day = 0; day < 11 && session.getTopScene() == null; day++) {
            map.startDay();
        }
        Dialog hero = (Dialog)session.getTopScene();
        assertEquals(Dialog.KIND_HERO, hero.kind);
        // The dialog is updated once, then the select key is tapped and handled while it is on
        // top, which answers yes.
        session.update();
        Canvas.getInstance().tapKey(Canvas.KEY_SELECT);
        Canvas.getInstance().processEvents();
        DialogTest.onTop(hero);
        hero.handleInput();
        // the stall stands on the side area's level-4 ground beside its level-2 tile
        assertEquals(1, player.getArea(1).squads.size());
        assertNotNull(player.getArea(1).getTile(2, 1).connector);
    }

    @Test
    public void theRoulettesStoreSpeedUpSpeedsASideAreaStoreAndNamesIt() throws Exception {
        MapScreen map = MapScreen.newGame();
        Player player = GameManager.currentStage;
        // a store built on the side area once it is open takes a made bowl
        player.enableFeature(1);
        assertNull(new BuildPlan(BuildPlan.STORE, 0).place(player, player.getArea(1), 2, 1));
        map.advance();
        makeBowls(3);
        map.tick();
        session.clearForms();
        // The store just built is the last board on area 1.
        Board store = player.getArea(1).squads.lastElement();
        // the roulette's last choice, 店铺加速 (kind 1), is run
        player.enableFeature(19);
        // The roulette state is set by hand to phase 4 with timer 80 and a single choice {2}, so
        // updateRoulette runs that choice at once.
        player.eventPhase = 4;
        player.eventTimer = 80;
        player.eventChoices.add(new int[] {2});
        player.updateRoulette();
        assertTrue(store.isFastMode());
        // The message names the store's first piece, so the text depends on the shipped data.
        assertEquals("Dialog:0:拉面轮盘: 店铺加速! 1号店的" + store.pieces.elementAt(0).name + "大受欢迎，出餐加快。",
                session.getTopScene().toString());
    }

    @Test
    public void aStaffMembersNewLevelFromTrainingIsShownOnTheMap() throws Exception {
        MapScreen map = MapScreen.newGame();
        map.tick();
        session.clearForms();
        Unit unit = GameManager.currentStage.members.elementAt(0);
        JobScreen staff = new JobScreen(JobScreen.STAFF);
        // The staff screen runs command 2 once, then command 3 up to 200 times until the first
        // member reaches level 2.
        staff.run(2);
        for(int i = 0; i < 200 && unit.getLevel() < 2; i++) {
            staff.run(3);
        }
        // The map is pushed back on top and stepped, so it shows the level-up message queued
        // during training.
        session.pushScene(map);
        map.step();
        assertEquals("Dialog:0:<co=25,25,255>" + unit.name + "</co>的等级提升到了<co=25,25,255>2</co>", session.getTopScene().toString());
    }

    @Test
    public void theFirstWholeOrderShowsItsTipOnceAndAGoodReviewIsShownWithoutStartingARequest() throws Exception {
        MapScreen map = newGameServingItsFirstGuest();
        Soldier guest = (Soldier)GameManager.unitLists[1].elementAt(0);
        // The request's state is recorded so the test can check that the review does not change
        // it.
        boolean request = GameManager.quests[81].isDone();
        // a guest already fully pleased writes its review when its order is taken whole
        guest.addSatisfaction(100);
        // Ticks until an effect is queued, at most 100 times; the effect is an Object array whose
        // first element is the staff member who took the order.
        for(int i = 0; i < 100 && GameManager.pendingEffects.isEmpty(); i++) {
            map.tick();
            session.clearForms();
        }
        Staff staff = (Staff)((Object[])GameManager.pendingEffects.elementAt(0))[0];
        session.pushScene(map);
        // The first step shows the tip from text record 9 and the second shows the review; the
        // forms are cleared and the map is pushed again between them so each message reaches the
        // top.
        map.step();
        assertEquals("Dialog:0:" + GameManager.textRecords[9].text, session.getTopScene().toString());
        session.clearForms();
        session.pushScene(map);
        map.step();
        assertEquals("Dialog:0:<co=25,25,255>" + staff.layout.name + "</co>得到了客人的好评!", session.getTopScene().toString());
        assertEquals(request, GameManager.quests[81].isDone());
        assertTrue(GameManager.achievements[81].isDone());
        // a tip is shown once a game
        GameManager.showTip(80);
        assertTrue(GameManager.pendingDialogs.isEmpty());
    }

    @Test
    public void theFirstScriptShowsItsMessage() throws Exception {
        MapScreen map = MapScreen.newGame();
        map.tick();
        String text = GameManager.textRecords[0].text;
        // The expected message is the record's text cut at its first tab, or all of it if it has
        // no tab; for example, "ab\tcd" gives "ab".
        assertEquals("Dialog:0:" + text.substring(0, text.indexOf('\t') < 0 ? text.length() : text.indexOf('\t')),
                session.getTopScene().toString());
    }

    @Test
    public void aSavedGameContinuesWithTheSameShop() throws Exception {
        MapScreen map = MapScreen.newGame();
        // Three hundred ticks give the shop staff, guests and a later clock to compare after
        // loading.
        for(int i = 0; i < 300; i++) {
            map.tick();
            session.clearForms();
        }
        Player player = GameManager.currentStage;
        long gold = player.getGold();
        int staff = GameManager.unitLists[0].size(), guests = GameManager.unitLists[1].size();
        int rows = player.mainStage.grid.length, clock = GameManager.runtimeData.values[3];
        // Saving to slot 1 stores its gold as a decimal string in saveData.strings[5].
        MapScreen.save(1);
        assertTrue(MapScreen.hasSave(1));
        assertEquals(String.valueOf(gold), GameManager.saveData.strings[5]);

        // A fresh game is started first, so the values checked after startGame must come from the
        // save and not from the running game.
        MapScreen.newGame();
        MapScreen.startGame();
        assertNotSame(player, GameManager.currentStage);
        assertEquals(gold, GameManager.currentStage.getGold());
        assertEquals(staff, GameManager.unitLists[0].size());
        assertEquals(guests, GameManager.unitLists[1].size());
        assertEquals(rows, GameManager.currentStage.mainStage.grid.length);
        assertEquals(clock, GameManager.runtimeData.values[3]);
        // Each loaded member's typeId must equal the tier of its worker definition.
        for(Unit member : GameManager.currentStage.members)
            assertEquals(GameManager.workers[member.definitionId].tier, member.typeId);
        // the continued day goes on: guests are scheduled on the next hour and come
        for(int i = 0; i < 90; i++) {
            // These ninety ticks assert nothing: the continued map only has to run without an
            // exception.
            GameManager.mapView.tick();
            session.clearForms();
        }
    }

    @Test
    public void theSuspendSaveKeepsTheSaveSlotAndContinuesFromTheTitle() throws Exception {
        MapScreen map = MapScreen.newGame();
        // Slot 1's save goes to record 2 of store 0, and those bytes are kept to prove the suspend
        // save leaves them alone.
        MapScreen.save(1);
        byte[] saved = RecordStore.read(0, 2);
        for(int i = 0; i < 120; i++) {
            map.tick();
            session.clearForms();
        }
        // Gold and counters[17] are changed after the slot save, so only the suspend save can hold
        // these values.
        GameManager.currentStage.addGold(0, 700);
        GameManager.runtimeData.counters[17] += 60;
        long gold = GameManager.currentStage.getGold();
        int clock = GameManager.runtimeData.values[3];
        // the crash path's save (Main) goes to the game's suspend slot, 中断数据2
        GameManager.save();
        // GameManager.save must leave slot 1's record byte for byte, put the gold in
        // saveData.strings[9] and write a record to slotRecord(11) whose longs[0] is that gold.
        assertArrayEquals(saved, RecordStore.read(0, 2));
        assertEquals(String.valueOf(gold), GameManager.saveData.strings[9]);
        GameManager.SaveRecord record = new GameManager.SaveRecord();
        record.readFromBytes(RecordStore.read(0, GameManager.slotRecord(11)));
        assertEquals(gold, record.longs[0]);

        // Starting again after newGame must resume with the suspend record's gold and clock, not
        // those of slot 1.
        MapScreen.newGame();
        MapScreen.startGame();
        assertEquals(gold, GameManager.currentStage.getGold());
        assertEquals(clock, GameManager.runtimeData.values[3]);
    }

    /** The first guest's wish is drawn at random: new games until it is one the store serves. */
    private static MapScreen newGameServingItsFirstGuest() throws Exception {
        // Tries up to 30 more games; if none gives the first guest a board, the last map is
        // returned anyway. Each attempt needs at least one guest in the list, which the cast
        // reads.
        MapScreen map = MapScreen.newGame();
        for(int game = 0; game < 30 && ((Soldier)GameManager.unitLists[1].elementAt(0)).getBoard() == null; game++) {
            map = MapScreen.newGame();
        }
        return map;
    }

    /** A noodle, a tasted soup and n bowls of them, made on the making screens. */
    private static void makeBowls(int n) throws Exception {
        // The arguments to run are the making screens' own command indices: noodle 6, soup 0 then
        // 3, and bowl 5 once per bowl.
        new JobScreen(JobScreen.NOODLE).run(6);
        JobScreen soup = new JobScreen(JobScreen.SOUP);
        soup.run(0);
        soup.run(3);
        JobScreen bowl = new JobScreen(JobScreen.BOWL);
        for(int i = 0; i < n; i++) {
            bowl.run(5);
        }
    }
}
