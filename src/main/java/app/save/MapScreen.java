package app.save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.billing.ui.FriendCommand;
import app.friend.FriendManager;
import app.game.GameDate;
import app.game.GameObject;
import app.game.Quest2;
import app.game2.GameManager;
import game.map.Board;
import game.map.Tile;
import game.map.WorldMap;
import game.unit.MovingEntity;
import game.unit.NoodleRecipe;
import game.unit.Player;
import game.unit.Shop;
import game.unit.Soldier;
import game.unit.Soup;
import game.unit.Staff;
import game.unit.WaypointRecord;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.gesture.TargetConfig;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;
import app.scene.MainScene;

/**
 * The main game view (scene id 2, GameManager.mapView): the current area with its guests and
 * staff, and the HUD. Each frame (per game speed unit) the people and timers step, and every
 * FRAMES frames the game clock advances one game minute. The day starts at 18:00, when guests head
 * for the stores (Player.spawnGuest sends none in the daytime), and ends at 3:00, after the night's
 * roulette, into the in-game menu (Player.finishDay). While it is the top scene it steps itself;
 * under the HUD (Dialog kind 11) the HUD steps it. Slots are numbered as SaveForm lists them: 0, 1
 * the save slots, 10, 11 the suspend slots (GameManager.slotRecord).
 */
public class MapScreen extends BaseScreen {
    /** Height of the HUD strip above the map. */
    public static final int UI_FULL_BACKGROUND_HEIGHT = 32;
    public static final int DAY_START = 18 * 3600;
    public static final int DAY_END = 3 * 3600;
    private static final int MINUTE = 60;
    /** Frames per game minute. */
    private static final int FRAMES = 4;
    private static final int SCROLL = 8;
    public static int viewX, viewY, viewW, viewH;
    /** The save slot (0, 1) of the game in play; its suspend slot is 10 + slot. */
    public static int slot;
    public boolean dirty = true;
    /** The day has ended; the menu starts the next one. */
    public boolean dayOver;
    /** The view mode: 0 plays the day; from 1 the map is being built on (set by the build screen). */
    public int mode2;
    /** The hour of the last tick, -1 before the first. */
    private int lastHour = -1;
    private int frames;

    public MapScreen() {
        super(2);
        GameManager.mapView = this;
        layout();
    }

    private static void layout() {
        MainScene screen = MainScene.getInstance();
        viewX = 0;
        viewY = UI_FULL_BACKGROUND_HEIGHT;
        viewW = screen.getWidthPercent();
        viewH = screen.getHeightPercent() - UI_FULL_BACKGROUND_HEIGHT;
    }

    // ---- new game, continue, save

    /** Opens the map for a game: the last game (lastGame), else a new game. */
    public static MapScreen startGame() throws Exception {
        int best = lastGame();
        return best == -1 ? newGame() : continueGame(best);
    }

    /** The save or suspend slot with the most play time, or -1 when no slot holds a game. */
    public static int lastGame() {
        int best = -1;
        for(int code : new int[] { 0, 1, 10, 11 }) {
            if(hasSave(code) && (best == -1 || playTime(code) > playTime(best))) {
                best = code;
            }
        }
        return best;
    }

    /** A slot holds a game once save has named its shop in the summary (SaveForm.addItem's fields). */
    public static boolean hasSave(int code) {
        String name = GameManager.saveData.strings[2 + code / 10 * 4 + code % 10];
        return name != null && name.length() > 0;
    }

    private static int playTime(int code) {
        return GameManager.saveData.ints[6 + code / 10 * 2 + code % 10];
    }

    public static MapScreen newGame() throws Exception {
        slot = 0;
        GameManager.runtimeData = new GameManager.SaveRecord();
        GameManager.runtimeData.values[1] = 1;
        GameManager.runtimeData.values[2] = 1;
        GameManager.runtimeData.values[3] = DAY_START;
        for(int i = 0; i < GameManager.unitLists.length; i++) {
            GameManager.unitLists[i].removeAllElements();
        }
        for(GameObject record : records()) {
            record.reset();
        }
        MapScreen map = new MapScreen();
        Player player = new Player();
        GameManager.currentStage = player;
        // initNewGame puts the pool's ramen on the first store and sends it a guest: the first
        // bowl is the default noodle with the first soup base
        NoodleRecipe noodle = new NoodleRecipe.Stage().toNoodle();
        Soup soup = GameManager.noodleRecipes[0].createRecord();
        Shop bowl = new Shop(noodle, soup.copy());
        Vector<int[]> scores = JobScreen.tasting(soup, noodle);
        for(int i = 0; i < scores.size(); i++) {
            bowl.addAttribute(scores.elementAt(i)[0], scores.elementAt(i)[1]);
        }
        bowl.randomizeName();
        player.items.add(bowl);
        player.initNewGame(0, Player.DEFAULT_NAMES[0], 0, 0);
        // the store opens with its soup made (Staff makes it after hours; an order taken waits for it)
        Tile pot = player.mainStage.squads.elementAt(0).findCheckoutTile();
        for(int i = 0; pot != null && i < pot.connector.worker.seats.size(); i++) {
            pot.connector.worker.seats.elementAt(i).timer = pot.connector.worker.seats.elementAt(i).limit;
        }
        showStore(player);
        player.activateAreas();
        return map;
    }

    /** Scrolls the main area so that its first store is in the middle of the view (a new game, 移店). */
    static void showStore(Player player) {
        Tile[][] grid = player.mainStage.squads.elementAt(0).grid;
        int[] center = grid[grid.length / 2][grid[0].length / 2].getCenter();
        player.mainStage.scrollX = center[0];
        player.mainStage.scrollY = center[1];
    }

    public static MapScreen continueGame(int code) throws Exception {
        GameManager.SaveRecord record = new GameManager.SaveRecord();
        record.readFromBytes(RecordStore.read(0, GameManager.slotRecord(code)));
        slot = code % 10;
        GameManager.runtimeData = record;
        MapScreen map = new MapScreen();
        readGame(new ByteArrayInputStream(record.byteArrays[0]));
        GameManager.currentStage.activateAreas();
        if(record.values[3] == DAY_END) {
            // saved from the menu at the end of a day: the next one begins
            map.startDay();
        }
        return map;
    }

    /** Saves the game into a save (0, 1) or suspend (10, 11) slot with the summary SaveForm lists. */
    public static void save(int code) throws IOException {
        Player player = GameManager.currentStage;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeGame(out);
        GameManager.SaveRecord record = GameManager.runtimeData;
        record.byteArrays[0] = out.toByteArray();
        record.longs[0] = player.getGold();
        record.strings[0] = player.title;
        RecordStore.write(0, GameManager.slotRecord(code), record.toBytes());
        int j = code % 10, suspend = code / 10;
        if(suspend == 0) {
            slot = j;
        }
        GameManager.saveData.ints[6 + suspend * 2 + j] = record.ints[17];
        GameManager.saveData.strings[2 + suspend * 4 + j] = player.title;
        GameManager.saveData.strings[4 + suspend * 4 + j] = String.valueOf(player.getGold());
        GameManager.saveSystemData();
    }

    /** The records whose progress a game keeps (readExtra/writeExtra), in scr.inf order (quests2 has gaps). */
    private static Vector<GameObject> records() {
        Vector<GameObject> records = new Vector<GameObject>();
        GameObject[][] tables = { GameManager.textRecords, GameManager.quests2, GameManager.gameDates, GameManager.bonuses2,
                GameManager.chefs, GameManager.pairings, GameManager.guestTraits, GameManager.facilities, GameManager.decorations,
                GameManager.mapTiles, GameManager.seasonings, GameManager.tips, GameManager.buildings, GameManager.phrases,
                GameManager.toggles, GameManager.buildings2, GameManager.facilities2, GameManager.shops, GameManager.recordData,
                GameManager.equipment, GameManager.workers, GameManager.ranks, GameManager.cropPlots, GameManager.dishes,
                GameManager.customers, GameManager.workers2, GameManager.heroes, GameManager.courses, GameManager.spawners,
                GameManager.quests, GameManager.stores, GameManager.competitions, GameManager.objectives, GameManager.stations,
                GameManager.bonuses, GameManager.noodleLengths, GameManager.noodleRecipes, GameManager.namedRecords,
                GameManager.effects, GameManager.notices, GameManager.shopStats, GameManager.pairRules, GameManager.categories,
                GameManager.shopItems };
        for(int i = 0; i < tables.length; i++) {
            for(int j = 0; tables[i] != null && j < tables[i].length; j++) {
                if(tables[i][j] != null) {
                    records.add(tables[i][j]);
                }
            }
        }
        return records;
    }

    /** Order: the tables' progress, the player, the guests (list 1), the staff (list 0). */
    static void writeGame(OutputStream out) throws IOException {
        for(GameObject record : records()) {
            record.writeExtra(out);
        }
        GameManager.currentStage.save(out);
        for(int list = 1; list >= 0; list--) {
            Vector<MovingEntity> entities = GameManager.unitLists[list];
            Streams.writeInt(out, entities.size());
            for(int i = 0; i < entities.size(); i++) {
                entities.elementAt(i).writeExtra(out);
            }
        }
    }

    static void readGame(InputStream in) throws Exception {
        for(GameObject record : records()) {
            record.readExtra(in);
        }
        Player player = new Player();
        GameManager.currentStage = player;
        player.load(in);
        for(int i = 0; i < GameManager.unitLists.length; i++) {
            GameManager.unitLists[i].removeAllElements();
        }
        int n = Streams.readInt(in);
        for(int i = 0; i < n; i++) {
            Soldier guest = new Soldier();
            guest.readExtra(in);
            GameManager.unitLists[1].add(guest);
        }
        n = Streams.readInt(in);
        for(int i = 0; i < n; i++) {
            Staff staff = new Staff();
            staff.readExtra(in);
            GameManager.unitLists[0].add(staff);
        }
        for(int i = 0; i < n; i++) {
            ((Staff)GameManager.unitLists[0].elementAt(i)).update();
        }
        WorldMap[] areas = player.getAreas();
        for(int i = 0; i < areas.length; i++) {
            // the derived lists (spawn clusters, walkable tiles, buildings) are not saved
            areas[i].refresh();
            areas[i].applyPendingEffects();
        }
    }

    // ---- the members the model calls

    /** True while the player works on the map itself (build mode): WorldMap then shows the tiles a build needs. */
    public boolean isOwner() {
        return mode2 != 0;
    }

    public boolean hasLevel() {
        return GameManager.currentStage != null;
    }

    /** Back to the start of the view: the first area, the whole screen redrawn. */
    public void reset() {
        dayOver = false;
        layout();
        refresh();
    }

    /** Scrolls the current area so that map point x,y is at the view's anchor. */
    public void setOrigin(int x, int y) {
        if(GameManager.currentStage != null && GameManager.currentStage.getCurrentArea() != null) {
            GameManager.currentStage.setCursor(x, y);
        }
    }

    public void refresh() {
        dirty = true;
        AppSession.getInstance().requestFullRedraw();
    }

    // ---- the shop day

    @Override
    public boolean update() throws Exception {
        super.update();
        GameManager.mapView = this;
        layout();
        // re-inserted below the menu (Dialog kind 11 after finishDay), the menu's labels stay
        if(GameManager.isTopScreen(this)) {
            showDialog(GameManager.labels[38], "");
        }
        return true;
    }

    @Override
    public boolean handleInput() throws Exception {
        super.handleInput();
        step();
        if(canvas.isKeyPressed(Canvas.KEY_SOFT1)) {
            transitionTo(new Dialog(Dialog.KIND_MENU));
        }
        return true;
    }

    /** One frame of play: the cursor keys, then one tick per game speed unit. */
    public void step() {
        Player player = GameManager.currentStage;
        if(player == null) {
            return;
        }
        // the friend bonus waits for the map, under the HUD or not
        FriendCommand bonus = FriendManager.getInstance().createBonus();
        if(bonus != null) {
            GameManager.pushScene(bonus);
            return;
        }
        // so does each notice the game queued (a staff member's new level or skill, a supplier found)
        if(GameManager.infoMessages.size() > 0) {
            Object notice = GameManager.infoMessages.remove(0);
            GameManager.pushScene(Dialog.create(notice instanceof Object[] ? (String)((Object[])notice)[0] : (String)notice));
            return;
        }
        // and each tip (a message script) and good review the staff queued
        if(GameManager.pendingDialogs.size() > 0) {
            ((Quest2)GameManager.pendingDialogs.remove(0)).enqueueMessage("");
            return;
        }
        if(GameManager.pendingEffects.size() > 0) {
            Staff staff = (Staff)((Object[])GameManager.pendingEffects.remove(0))[0];
            GameManager.pushScene(Dialog.create("<co=25,25,255>" + staff.layout.name + "</co>得到了客人的好评!"));
            return;
        }
        int[] cursor = player.getFocusInfo();
        int cx = cursor[0], cy = cursor[1];
        Canvas c = Canvas.getInstance();
        if(c.isKeyDown(Canvas.KEY_LEFT)) {
            cx -= SCROLL;
        } else if(c.isKeyDown(Canvas.KEY_RIGHT)) {
            cx += SCROLL;
        }
        if(c.isKeyDown(Canvas.KEY_UP)) {
            cy -= SCROLL;
        } else if(c.isKeyDown(Canvas.KEY_DOWN)) {
            cy += SCROLL;
        }
        if(cx != cursor[0] || cy != cursor[1]) {
            player.setCursor(cx, cy);
        }
        // build mode (a BuildPlan chosen from the build list): SELECT places or removes at the cursor
        if(BuildPlan.current != null && c.isKeyPressed(Canvas.KEY_SELECT)) {
            Dialog d = BuildPlan.placeAtCursor();
            if(d != null) {
                GameManager.pushScene(d);
            }
        }
        for(int i = Math.max(1, c.getSpeed()); i > 0 && !dayOver; i--) {
            advance();
        }
    }

    /** One game minute of the shop day: FRAMES frames of the people and the timers, then the clock. */
    public void tick() {
        do {
            advance();
        } while(frames % FRAMES != 0);
    }

    /** One frame: the people walk, cook and eat; every FRAMES frames a game minute passes. */
    public void advance() {
        Player player = GameManager.currentStage;
        player.handleTurnEnd();
        player.updateNotices();
        player.updateObjectives();
        player.updateRoulette();
        player.tickPlayTime();
        WorldMap[] areas = player.getAreas();
        for(int i = 0; i < areas.length; i++) {
            areas[i].tickTimers();
            // a finished bowl (JobScreen puts it in the player's pool) goes on a store's menu
            for(int j = 0; j < areas[i].squads.size() && player.items.size() > 0; j++) {
                if(!areas[i].squads.elementAt(j).isComplete()) {
                    areas[i].squads.elementAt(j).fillSeats();
                }
            }
        }
        for(int list = 0; list < GameManager.entityLists.length; list++) {
            Vector<MovingEntity> entities = GameManager.entityLists[list];
            // backwards: a guest that leaves removes itself
            for(int i = entities.size() - 1; i >= 0; i--) {
                if(i < entities.size()) {
                    MovingEntity e = entities.elementAt(i);
                    e.onStep(0);
                    e.isPassable(0);
                }
            }
        }
        dirty = true;
        if(++frames % FRAMES == 0) {
            minute(player);
        }
    }

    /** The clock: guests are scheduled each business hour and come each minute; scripts; the end of the day. */
    private void minute(Player player) {
        int[] clock = GameManager.runtimeData.values;
        clock[3] = (clock[3] + MINUTE) % (24 * 3600);
        boolean newHour = clock[3] / 3600 != lastHour;
        lastHour = clock[3] / 3600;
        Scene top = AppSession.getInstance().getTopScene();
        if(newHour && !GameManager.isAfterHours()) {
            // guests are scheduled in business hours only: after hours the staff take no orders (Staff task 116)
            player.update(top, true, false);
        }
        player.update(top, false, true);
        startScripts(player);
        runScripts(player);
        if(newHour && clock[3] / 3600 == DAY_END / 3600) {
            dayOver = true;
            player.finishDay();
        }
    }

    /** Queues each script whose conditions (date, hour, minute, money, ...) now hold: once, unless it repeats. */
    private void startScripts(Player player) {
        for(int i = 0; GameManager.quests2 != null && i < GameManager.quests2.length; i++) {
            WaypointRecord record = GameManager.quests2[i] == null ? null : GameManager.quests2[i].begin(true);
            if(record != null) {
                player.bags.addElement(record);
            }
        }
    }

    /** Advances the queued scripts; the first one that yields a dialog shows it, and waits for it to close. */
    private void runScripts(Player player) {
        Vector bags = player.bags;
        for(int i = 0; i < bags.size(); i++) {
            WaypointRecord record = (WaypointRecord)bags.elementAt(i);
            Dialog d = Quest2.runActions(record, true);
            if(record.kind == 1) {
                bags.removeElementAt(i--);
            }
            if(d != null) {
                GameManager.pushScene(d);
                return;
            }
        }
    }

    /** The next morning: 6:00 of the next month, and a celebrity may arrive. */
    public void startDay() {
        int[] clock = GameManager.runtimeData.values;
        clock[3] = DAY_START;
        if(++clock[2] > 12) {
            clock[2] = 1;
            clock[1]++;
        }
        dayOver = false;
        for(int i = 0; i < GameManager.customers.length; i++) {
            // a supplier's deal runs a day more (advance passes over one not begun)
            GameManager.customers[i].advance();
        }
        Dialog hero = GameManager.currentStage.createHeroDialog();
        if(hero != null) {
            GameManager.pushScene(hero);
        }
    }

    // ---- drawing

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        paintMap(g, true);
    }

    /** The area, its people, the overlays and the HUD; edges: the view's edges are arrow keys for a finger. */
    public void paintMap(Graphics g, boolean edges) {
        Player player = GameManager.currentStage;
        g.setColor(0x2c4a1e);
        g.fillRect(0, 0, viewW, viewY + viewH);
        if(player == null) {
            return;
        }
        WorldMap area = player.getCurrentArea();
        int[] cursor = player.getFocusInfo();
        int dx = viewX + viewW / 2 - cursor[0], dy = viewY + viewH / 3 - cursor[1];
        area.updateView(viewX - dx, viewY - dy, viewW, viewH, 0, 0);
        g.clipRect(viewX, viewY, viewW, viewH);
        area.draw(g, viewX, viewY, viewW, viewH, dx, dy);
        area.drawCells(dx, dy, null);
        GameManager.drawQueued(g);
        for(int list = 0; list < GameManager.entityLists.length; list++) {
            Vector<MovingEntity> entities = GameManager.entityLists[list];
            for(int i = 0; i < entities.size(); i++) {
                MovingEntity e = entities.elementAt(i);
                if(e.map == area) {
                    // draw takes the entity's screen point, drawOverlay the view offset
                    int[] at = e.getScreenPos();
                    e.draw(g, at[0] + dx, at[1] + dy);
                    e.drawOverlay(g, dx, dy);
                }
            }
        }
        GameManager.drawList.removeAllElements();
        player.drawEffects(g, area, dx, dy);
        for(int i = 0; i < area.squads.size(); i++) {
            // each store's label at its origin tile
            Board store = area.squads.elementAt(i);
            Tile origin = area.getTile(store.originX, store.originY);
            player.drawGroupLabelFor(g, store, origin.getScreenX() + dx, origin.getScreenY() + dy);
        }
        if(BuildPlan.current != null) {
            g.setColor(BuildPlan.fitsAtCursor() ? 0x00c000 : 0xe00000);
            g.drawRect(viewX + viewW / 2 - 16, viewY + viewH / 3 - 8, 32, 16);
        }
        g.restoreClip();
        player.drawNotice(g, viewX + viewW / 2, viewY + 4);
        player.drawObjectiveNotice(g, viewX + viewW / 2, viewY + 4, frameCounter);
        player.drawRoulette(g);
        drawHud(g, player);
        int edge = 24;
        if(edges) {
            MainScene.addTouchArea(g, 5, viewX, viewY, edge, viewH, 16, TargetConfig.create().withFlags(1));
            MainScene.addTouchArea(g, 5, viewX + viewW - edge, viewY, edge, viewH, 18, TargetConfig.create().withFlags(1));
            MainScene.addTouchArea(g, 5, viewX + edge, viewY, viewW - 2 * edge, edge, 17, TargetConfig.create().withFlags(1));
            MainScene.addTouchArea(g, 5, viewX + edge, viewY + viewH - edge, viewW - 2 * edge, edge, 19, TargetConfig.create().withFlags(1));
        }
        dirty = false;
    }

    /** Money, level and its progress, the date; "营业结束" once the day is over. */
    private void drawHud(Graphics g, Player player) {
        g.setColor(0x7c4f38);
        g.fillRect(0, 0, viewW, UI_FULL_BACKGROUND_HEIGHT);
        g.setColor(0xffffff);
        g.drawString(formatCurrency(player.getGold()), 4, 2);
        g.drawString("Lv" + player.level.get() + " " + player.getLevelProgress() + "%", viewW - 4, 2, 4);
        GameDate date = new GameDate();
        date.setFromText("");
        int minute = GameManager.runtimeData.values[3] % 3600 / 60;
        g.drawString(date.formatDate() + (minute < 10 ? ":0" : ":") + minute, 4, 16);
        if(dayOver) {
            g.drawString("营业结束", viewW - 4, 16, 4);
        }
    }

    @Override
    public String toString() {
        return "MapScreen:" + GameManager.runtimeData.values[3] / 60 + (dayOver ? ":over" : "");
    }
}
