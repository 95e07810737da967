package app.game2;

import app.game.Bonus;
import app.game.Bonus2;
import app.game.Building;
import app.game.Building2;
import app.game.Category;
import app.game.Chef;
import app.game.Coefficients;
import app.game.Competition;
import app.game.Course;
import app.game.CropPlot;
import app.game.Customer;
import app.game.Decoration;
import app.game.Dish;
import app.game.Effect;
import app.game.Equipment;
import app.game.Facility;
import app.game.Facility2;
import app.game.GameDate;
import app.game.GuestTrait;
import app.game.Hero;
import app.game.LevelCatalog;
import app.game.MapTile;
import app.game.Member;
import app.game.NamedRecord;
import app.game.NoodleLength;
import app.game.NoodleRecipe;
import app.game.Notice;
import app.game.Objective;
import app.game.PairRule;
import app.game.Pairing;
import app.game.Phrases;
import app.game.Quest;
import app.game.Quest2;
import app.game.Rank;
import app.game.RecordData;
import app.game.SeasoningRule;
import app.game.Shop;
import app.game.Shop2;
import app.game.ShopItem;
import app.game.ShopStats;
import app.game.Spawner;
import app.game.Station;
import app.game.TextRecord;
import app.game.Tip;
import app.game.ToggleSetting;
import app.game.Worker;
import app.game.Worker2;
import app.save.AppSession;
import base.util.MathUtil;
import game.map.Skill;
import game.map.TileMap;
import game.map.TileNode;
import game.unit.MovingEntity;
import game.unit.Player;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.asset.ServerRequest;
import ralrarex.android.scene.Scene;
import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.ArrayRecord;
import ralrarex.app.config.AppConfig;

/**
 * The game's global state, one instance. Every member is static, so both GameManager.x and the
 * instance fields that hold getInstance() (game, engine, manager, ...) reach the same values.
 * Record store 0 holds the save records: 0 = saveData (system), 1 and 2 the save slots, 3 and 4
 * the suspend slots (each a game's runtimeData, read by SaveForm with the RECORD_ templates), 5 = progressData.
 */
public class GameManager {
    /**
     * A save record whose int and String arrays are also reached as values/settings/counters and
     * texts/entries. ArrayRecord never replaces an existing array when it reads, so the aliases
     * stay the same arrays.
     */
    public static class SaveRecord extends ArrayRecord {
        public int[] values, settings, counters;
        public String[] texts, entries;

        /** A new game save record, shaped by the RECORD_ templates. */
        public SaveRecord() {
            super(RECORD_INTS, RECORD_LONGS, RECORD_STRINGS, RECORD_BYTES, RECORD_CHILDREN);
            values = settings = counters = ints;
            texts = entries = strings;
        }

        public SaveRecord(int ints, int strings) {
            this.ints = values = settings = counters = new int[ints];
            this.strings = texts = entries = new String[strings];
            java.util.Arrays.fill(this.strings, "");
            this.longs = new long[1];
        }
    }

    private static GameManager instance;

    /** The one instance; its first call also makes the boot screen that Main hands to AppSession. */
    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
            cacheManager = new app.save.BootForm();
        }
        return instance;
    }

    public static GameManager instance() {
        return getInstance();
    }

    // Templates of a game save record, in the argument order of ArrayRecord(children, ints, longs,
    // strings, byteArrays) as SaveForm passes them: ints[17] play seconds, longs[0] money,
    // strings[0] station name, byteArrays[0] the game itself.
    public static final ArrayRecord[] RECORD_INTS = new ArrayRecord[0];
    public static final int[] RECORD_LONGS = new int[32];
    public static final long[] RECORD_STRINGS = new long[1];
    public static final String[] RECORD_BYTES = { "" };
    public static final byte[][] RECORD_CHILDREN = { new byte[0] };

    public static SaveRecord saveData, progressData, runtimeData, ledger;
    /** The device, for the support report. */
    public static String productCode = android.os.Build.MODEL;

    // data tables, filled by BootForm.loadAssets (scr.inf order)
    public static TextRecord[] textRecords;
    public static Quest2[] quests2, scripts, messages;
    public static GameDate[] gameDates;
    public static Bonus2[] bonuses2;
    public static int[][] countTable;
    public static Member[] members;
    public static Coefficients[] coefficients, profiles;
    public static Chef[] chefs;
    public static Pairing[] pairings;
    public static GuestTrait[] guestTraits, traits, traitTypes;
    public static Facility[] facilities;
    public static Decoration[] decorations, drawOptions;
    public static MapTile[] mapTiles;
    public static SeasoningRule[] seasonings;
    public static Tip[] tips;
    public static Building[] buildings, items;
    public static Phrases[] phrases;
    public static ToggleSetting[] toggles;
    public static Building2[] buildings2, buildingDefs;
    public static Facility2[] facilities2, facilityTypes, facilityList;
    public static Shop2[] shops, shopRecords, visitorTypes, criteria;
    public static RecordData[] recordData;
    public static Equipment[] equipment, kitchenTools;
    /** memberSlots: the staff characters, whose detail is the Unit that Player hires. */
    public static Worker[] workers, helpers, employees, memberSlots;
    public static Rank[] ranks, skillRanks;
    public static CropPlot[] cropPlots;
    public static Dish[] dishes, branches, criterionGroups;
    public static Customer[] customers;
    public static Worker2[] workers2;
    public static Hero[] heroes;
    public static Course[] courses, statBonuses, resources, bonusSources, priceTables;
    public static Spawner[] spawners;
    public static Quest[] quests, questStates;
    /** The staff's milestones, rows of their own (not the requests): 80 the first order served whole, 81 the first good review. */
    public static Quest[] achievements = new Quest[82];
    public static Shop[] stores;
    public static Competition[] competitions;
    public static Objective[] objectives;
    public static Station[] stations;
    public static Bonus[] bonuses;
    public static NoodleLength[] noodleLengths, baseNoodles;
    public static NoodleRecipe[] noodleRecipes, recipes;
    public static NamedRecord[] namedRecords;
    public static Effect[] effects;
    public static Notice[] notices;
    public static ShopStats[] shopStats;
    public static PairRule[] pairRules, rules;
    public static Category[] categories;
    public static ShopItem[] shopItems;
    public static LevelCatalog levelCatalog;
    /** Names of Chef.flags; no flag is named yet, and nothing reads them. */
    public static String[] flagNames = new String[0];

    // the current game
    public static Player currentStage;
    public static app.save.MapScreen mapView;
    /** cacheManager is the boot screen, networkManager the title screen it hands over to. */
    public static Scene cacheManager, networkManager;
    @SuppressWarnings("unchecked")
    public static Vector<MovingEntity>[] unitLists = new Vector[] { new Vector<MovingEntity>(), new Vector<MovingEntity>(), new Vector<MovingEntity>() };
    public static Vector<MovingEntity>[] soldierGroups = unitLists, staffLists = unitLists, entityLists = unitLists;
    public static Vector<Object> pendingDialogs = new Vector<Object>(), pendingEffects = new Vector<Object>(), infoMessages = new Vector<Object>();
    public static Vector<Object[]> drawList = new Vector<Object[]>();

    // sprite sheets: the 17 that BootForm loads, the panel, and the names prepareImages gives them
    public static SpriteSheet sprite1, sprite4, sprite6, sprite7, sprite9, sprite10, sprite11, sprite12, sprite13, sprite14,
            sprite18, sprite19, sprite20, sprite21, sprite22, sprite23, sprite26, panel;
    public static SpriteSheet sprites, sheet, spriteSet, spriteSheet, frameSheet, ui, atlas, markers, meters, frames, sheets, plates, dishIcons;
    public static SpriteSheet icons, iconSet, iconRenderer, cursorSprite, report, emotes, rewardIcons, blockedSprite, effectSheet, pointerSheet, cueSheet;
    public static SpriteSheet iconSheet, uiSet, digitSprites, numbers, hud;
    public static SpriteSheet tileSheet, tileLayout, layoutSheet, tileSet, tileSprites, emptySprite;
    public static SpriteSheet buildingSheet, buildingSprites, primarySprites, secondarySprites, decorSprites;
    public static SpriteSheet objectSheet, equipmentSprites, fixtureAnims, statTable, effectTable;
    public static SpriteSheet unitSprites, animations, costumes, customerSheet;
    public static SpriteSheet noodles, tastes, facilitySheet, itemSprites, assets, iconSprites;
    public static SpriteSheet uiSprites, slotSprites, item2;
    /** One image per topping (Staff draws the topping a guest is served). */
    public static Image[] toppingImages;

    /** Resource paths: [1][id] is entry id of resource pack 1 (the panel sheet is [1][2]). */
    public static final String[][] resourcePaths = { {}, new String[27] };
    static {
        for (int i = 0; i < resourcePaths[1].length; i++) resourcePaths[1][i] = String.valueOf(i);
    }
    /** Panel parts that stay shown after loading; 3, 5 and 7 keep their frame. */
    public static final int[] statusCodes = { 0, 1, 3, 5, 7 };
    /** Soft-key labels: 0 none, 3 back (right key), 38 the friend list's menu, 50 the medal shop's help. */
    public static final String[] labels = new String[51];
    static {
        java.util.Arrays.fill(labels, "");
        labels[3] = "返回";
        labels[38] = "菜单";
        labels[50] = "帮助";
    }
    public static final int textColor = 0x3c2814;
    public static final int labelColor = 0xffffff;
    public static final int listLabelColor = 0x502814;
    public static final int selectionColor = 0xff6400;
    public static final int highlightColor = 0xffe680;
    public static final int fontIndex = 0;
    /** Anchor factors of a slot cell: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
    public static final int[][] cellOffsets = { { 0, 0 }, { -1, 0 }, { 0, -1 }, { -1, -1 } };
    /** {dx,dy} per direction; (d+2)%4 is the opposite one. */
    public static final int[][] directionOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    public static final int[][] neighborOffsetsOrtho = directionOffsets;
    public static final int[] directionOrder = { 0, 1, 2, 3 };
    public static final int[][] neighborOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    /** R.raw ids in R's order, for SoundPlayer. */
    public static final int[] soundIds = new int[46];
    static {
        for (int i = 0; i < soundIds.length; i++) soundIds[i] = net.pelratra.android.noodle_ja.R.raw.bgm_battle_a + i;
    }

    // --- save records on record store 0 ---

    /** True once the system record is in memory, reading it from record store 0 when it is there. */
    public static boolean isLoaded() {
        if (saveData != null) return true;
        byte[] bytes;
        try {
            bytes = RecordStore.read(0, 0);
        } catch (Exception e) {
            bytes = null;
        }
        if (bytes == null || bytes.length == 0) return false;
        initSaveData();
        saveData.readFromBytes(bytes);
        try {
            // the server session that saveMetaData keeps in the system record
            if (SyncClient.getInstance() != null && saveData.byteArrays.length > 0) SyncClient.getInstance().restore(saveData.byteArrays[0]);
        } catch (IOException e) {
        }
        try {
            bytes = RecordStore.read(0, PROGRESS_RECORD);
            if (bytes != null && bytes.length > 0) progressData.readFromBytes(bytes);
        } catch (Exception e) {
        }
        return true;
    }

    /** A new, zeroed system record: the licence countdown values[5] starts at zero. */
    public static void initSaveData() {
        saveData = new SaveRecord(32, 12);
        // slot 1's money, which a support send reads as a number, is 0 while no game is saved
        saveData.strings[4] = "0";
        // the play time of each save and suspend slot; -1 is empty (SaveForm)
        for (int i = 6; i < 10; i++) saveData.ints[i] = -1;
        ledger = saveData;
        progressData = new SaveRecord(4, 0);
    }

    public static void saveSystemData() throws IOException {
        RecordStore.write(0, 0, saveData.toBytes());
    }

    /** The system record with the server session (SyncClient.serialize: login, shop, friends, data store). */
    public static void saveMetaData() throws IOException {
        if (SyncClient.getInstance() != null && SyncClient.getInstance().isReady()) saveData.byteArrays = new byte[][] { SyncClient.getInstance().serialize() };
        saveSystemData();
    }

    public static void persist() throws IOException {
        saveSystemData();
    }

    /** progressData's record, after the system record 0 and the four slots that BootForm allocates. */
    private static final int PROGRESS_RECORD = 5;

    /** Writes progressData; BootForm calls it on its error path, so a failure is only logged. */
    public static void saveProgressData() {
        try {
            RecordStore.write(0, PROGRESS_RECORD, progressData.toBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The record of a slot as SaveForm numbers them: 0, 1 the save slots (records 1, 2), 10, 11 the suspend slots (3, 4). */
    public static int slotRecord(int code) {
        return 1 + code % 10 + code / 10 * 2;
    }

    /** Saves the system record and, while a game runs, the game into its suspend slot (10 + its save slot). */
    public static void save() throws IOException {
        saveSystemData();
        if (runtimeData != null && currentStage != null) app.save.MapScreen.save(10 + app.save.MapScreen.slot);
    }

    /**
     * restore(true) reads the game's suspend record back from the store; restore(false) writes the
     * current one, so the store and runtimeData agree after both.
     */
    public static void restore(boolean read) throws IOException {
        int record = slotRecord(10 + app.save.MapScreen.slot);
        if (read) {
            byte[] bytes = RecordStore.read(0, record);
            if (runtimeData == null) runtimeData = new SaveRecord();
            if (bytes != null && bytes.length > 0) runtimeData.readFromBytes(bytes);
        } else if (runtimeData != null) {
            RecordStore.write(0, record, runtimeData.toBytes());
        }
    }

    public static int readSaveTime(ArrayRecord record) {
        return record.ints[17];
    }

    public static long getRecordCoins() {
        try {
            return Long.parseLong(saveData.strings[0]);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static void recordCoins(long coins) {
        saveData.strings[0] = String.valueOf(coins);
    }

    // --- network ---

    /** The registration request: regist.php runs the licence check in ServerRequest. */
    public static byte[] fetch(String userId, String score) throws Exception {
        if (AppConfig.registUrl == null) AppConfig.initUrls(null);
        return ServerRequest.requestSingle(AppConfig.registUrl + "&id=" + userId + "&score=" + score, null, true);
    }

    public static String getErrorMessage() {
        return ServerRequest.getErrorMessage();
    }

    /** Appends the message (which names the error) to the log texts[10], keeping its last 1024 characters; save writes it. */
    public static void logError(String message, boolean save, Exception e) {
        String log = saveData.texts[10] + message + "\n";
        saveData.texts[10] = log.length() > 1024 ? log.substring(log.length() - 1024) : log;
        if (save) {
            try {
                saveSystemData();
            } catch (Exception e2) {
            }
        }
    }

    public static boolean hasNetworkSession() {
        return ralrarex.android.store.SyncClient.getInstance() != null && ralrarex.android.store.SyncClient.getInstance().hasUserName();
    }

    public static boolean isConnected() {
        return AppConfig.networkReady;
    }

    // --- images ---

    /** Gives the loaded sheets the names their users read. */
    public static void prepareImages(int mode) {
        // Staff steps its frames by animations and draws them from sprites (Worker.drawFurniture): one sheet.
        sprites = sheet = spriteSet = spriteSheet = frameSheet = ui = atlas = markers = meters = frames = sheets = plates = dishIcons = animations = sprite1;
        icons = iconSet = iconRenderer = cursorSprite = report = emotes = rewardIcons = blockedSprite = sprite4;
        iconSheet = uiSet = digitSprites = numbers = hud = sprite6;
        tileSheet = tileLayout = layoutSheet = tileSet = tileSprites = emptySprite = sprite7;
        buildingSheet = buildingSprites = primarySprites = secondarySprites = decorSprites = sprite9;
        objectSheet = equipmentSprites = fixtureAnims = sprite10;
        unitSprites = costumes = customerSheet = sprite11;
        noodles = tastes = sprite12;
        itemSprites = assets = iconSprites = sprite13;
        uiSprites = slotSprites = sprite14;
        item2 = sprite18;
        effectSheet = sprite19;
        pointerSheet = sprite20;
        cueSheet = sprite21;
        statTable = effectTable = sprite22;
        toppingImages = sprite23.images;
        facilitySheet = sprite26;
    }

    /** Gives the loaded tables the names their users read. */
    public static void linkTables() {
        scripts = messages = quests2;
        memberSlots = workers;
        profiles = coefficients;
        traits = traitTypes = guestTraits;
        drawOptions = decorations;
        buildingDefs = buildings2;
        facilityTypes = facilityList = facilities2;
        shopRecords = visitorTypes = criteria = shops;
        kitchenTools = equipment;
        helpers = employees = workers;
        skillRanks = ranks;
        branches = criterionGroups = dishes;
        statBonuses = resources = bonusSources = priceTables = courses;
        questStates = quests;
        for (int i = 0; i < achievements.length; i++) achievements[i] = new Quest();
        baseNoodles = noodleLengths;
        recipes = noodleRecipes;
        rules = pairRules;
        items = buildings;
    }

    // --- scenes and input ---

    public static boolean isTopScreen(Scene scene) {
        return AppSession.getInstance().getTopScene() == scene;
    }

    public static boolean isVisible(Scene scene) {
        return isTopScreen(scene);
    }

    public static boolean isCurrentScreen(Scene scene) {
        return isTopScreen(scene);
    }

    public static void switchScene(Scene scene) {
        AppSession.getInstance().replaceScene(scene);
    }

    public static void pushScene(Scene scene) {
        AppSession.getInstance().pushScene(scene);
    }

    /** True when the soft key showing the label labels[label] was pressed this frame. */
    public static boolean isSoftKey(int label) {
        Canvas c = Canvas.getInstance();
        return c.isKeyPressed(Canvas.KEY_SOFT1) && labels[label].equals(c.getSoftLabelL())
                || c.isKeyPressed(Canvas.KEY_SOFT2) && labels[label].equals(c.getSoftLabelR());
    }

    public static boolean isKeyDown(int key) {
        return isSoftKey(key);
    }

    public static boolean isAnyKey(int key, int bits) {
        return isSoftKey(key) || (Canvas.getInstance().getKeypadState() & bits) != 0;
    }

    /** True in the keypad's touch mode (saveData.values[12], set by SoftKeyBar). */
    public static boolean isDirectSelect() {
        return saveData.values[12] == 1;
    }

    public static boolean isBusy() {
        return !pendingDialogs.isEmpty();
    }

    public static boolean isReady() {
        return currentStage != null;
    }

    public static boolean isActiveNow() {
        return mapView != null && isTopScreen(mapView);
    }

    public static boolean isFastForward() {
        return Canvas.getInstance().getSpeed() > 1;
    }

    // --- time of day (runtimeData values[3] = seconds of the day) ---

    private static int hour() {
        return runtimeData == null ? 12 : runtimeData.values[3] / 3600;
    }

    public static boolean isDaytime() {
        return hour() >= 6 && hour() < 18;
    }

    public static boolean isEvening() {
        return hour() >= 18 && hour() < 21;
    }

    public static boolean isAfterHours() {
        return hour() >= 21 || hour() < 6;
    }

    /** The map's colour for the hour: none by day, orange in the evening, blue at night. */
    public static int tintColor() {
        return isDaytime() ? 0 : isEvening() ? 0x40ff8000 : 0x60000040;
    }

    public static Calendar toCalendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    // --- events, messages, sound ---

    public static void postEvent(int quest, int delay, int mode, String label) {
        if (MathUtil.isValidIndex(quests2, quest) && quests2[quest] != null) quests2[quest].enqueue(delay, mode, label);
    }

    /** A friend bonus for the game in progress: amount of kind 3, energy (耐力, Player.getShortageText). */
    public static void sendEvent(int amount, int kind) {
        if (currentStage != null && kind == 3) currentStage.consumeEnergy(-amount);
    }

    public static void playEvent(int quest) {
        showMessage(quest, "");
    }

    public static void postMessage(String text) {
        infoMessages.addElement(text);
    }

    /** Runs script quest at once, its text's placeholders filled from label. */
    public static void showMessage(int quest, String label) {
        if (MathUtil.isValidIndex(quests2, quest) && quests2[quest] != null) quests2[quest].enqueueMessage(label);
    }

    public static void addNotice(String text, Object source) {
        infoMessages.addElement(new Object[] { text, source });
    }

    /** Queues tip (the message script of that number, shown once a game) for the map. */
    public static void showTip(int tip) {
        if (!isTipShown(tip)) pendingDialogs.addElement(scripts[tip]);
    }

    /** True once tip is queued or shown, and for a number that no script holds. */
    public static boolean isTipShown(int tip) {
        return !MathUtil.isValidIndex(scripts, tip) || scripts[tip] == null || scripts[tip].isTriggered() || pendingDialogs.contains(scripts[tip]);
    }

    public static void showReview(Object staff, Object review) {
        pendingEffects.addElement(new Object[] { staff, review });
    }

    public static void playSound(int id) {
        if (id >= 0 && id < soundIds.length) ralrarex.android.ui.SoundPlayer.getInstance().play(soundIds[id]);
    }

    public static void markSoundPending(int id) {
        playSound(id);
    }

    public static void changeMusic(int id, int oldId) {
        if (id != oldId) playSound(id);
    }

    /** Frame count of an animation of the effect sheet. */
    public static int getCountOf(int anim) {
        return effectSheet.animations[anim].getFrameCount();
    }

    public static int getDaySlot(int offset) {
        return hour() / 6 + offset;
    }

    // --- drawing ---

    /** Queues a map sprite; the map view draws the list sorted by layer and depth. */
    public static void drawSprite(int layer, int kind, int z, int a, int b, int c, int x, int y, Object source, byte flag) {
        drawList.addElement(new Object[] { Integer.valueOf(layer), Integer.valueOf(kind), Integer.valueOf(z), new int[] { a, b, c, x, y, flag }, source });
    }

    public static void drawSprite(int layer, int kind, int z, int a, int b, int c, int x, int y, Object source) {
        drawSprite(layer, kind, z, a, b, c, x, y, source, (byte) 0);
    }

    public static void drawSprite(int layer, int kind, int z, int a, int b, int c, int x, int y) {
        drawSprite(layer, kind, z, a, b, c, x, y, null, (byte) 0);
    }

    public static void drawSprite(int layer, int kind, int z, int a, int b, Object source) {
        drawSprite(layer, kind, z, a, b, 0, 0, 0, source, (byte) 0);
    }

    public static void addDrawable(int layer, int kind, int z, int x, int y, Object source) {
        drawSprite(layer, kind, z, 0, 0, 0, x, y, source, (byte) 0);
    }

    /**
     * Draws the queued map sprites by layer, then depth. Kind 6: part c of frame b of animation a of
     * the source sheet (a Tile: its building's sheet); 7: part c of frame b of a connector trait
     * type a's layer set (WorldMap.drawTileLayers); 9: a fixture's seat at a,b. The others (4 the
     * boxed-in tile marker, 5 people, 11 a bowl left on an outlet) are not drawn from here.
     */
    public static void drawQueued(Graphics g) {
        java.util.Collections.sort(drawList, (p, q) -> p[0].equals(q[0]) ? (Integer) p[2] - (Integer) q[2] : (Integer) p[0] - (Integer) q[0]);
        for (Object[] e : drawList) {
            int kind = (Integer) e[1];
            int[] v = (int[]) e[3];
            SpriteSheet sheet = kind == 7 ? tileLayout : e[4] instanceof game.map.Tile ? ((game.map.Tile) e[4]).effect.getUnitInfo().getScreen() : e[4] instanceof SpriteSheet ? (SpriteSheet) e[4] : null;
            int a = kind == 7 ? (GuestTrait.mapType(v[0]) == 6 ? 7 : GuestTrait.mapType(v[0])) : v[0];
            if (kind == 9) {
                ((game.map.Tile.Fixture.Seat) e[4]).draw(g, v[0], v[1]);
            } else if (sheet != null) {
                sheet.draw(g, v[3] + (sheet.sets[a].hasFlag(2) ? 60 : 0), v[4], a, v[1], v[2]);
            }
        }
    }

    /** Draws a number anchored at x,y: ax 0 left, 1 centre, 2 right; ay 4 top, 2 middle, 8 bottom. */
    public static void drawNumber(Graphics g, int font, long value, int x, int y, int ax, int ay) {
        String text = String.valueOf(value);
        int w = g.getFont().stringWidth(text);
        g.setColor(textColor);
        g.drawString(text, ax == 2 ? x - w : ax == 1 ? x - w / 2 : x, ay == 2 ? y - 6 : ay == 8 ? y - 12 : y);
    }

    public static void drawNumber(Graphics g, int font, long value, int x, int y) {
        drawNumber(g, font, value, x, y, 0, 4);
    }

    public static void drawNumber(Graphics g, Object images, int font, String prefix, int value, String suffix, int x, int y, int ax, int ay) {
        String text = prefix + value + suffix;
        int w = g.getFont().stringWidth(text);
        g.setColor(textColor);
        g.drawString(text, ax == 2 ? x - w : ax == 1 ? x - w / 2 : x, ay == 2 ? y - 6 : ay == 8 ? y - 12 : y);
    }

    public static void drawNumberPadded(Graphics g, int font, int value, int x, int y, int ax, int ay) {
        drawNumber(g, font, value, x, y, ax, ay);
    }

    public static void drawIconNumber(Graphics g, int font, int value, int x, int y, int ax, int ay) {
        drawNumber(g, font, value, x, y, ax, ay);
    }

    public static void drawFrameIcon(Graphics g, int font, int value, int x, int y, int ax, int ay) {
        drawNumber(g, font, value, x, y, ax, ay);
    }

    public static void drawOverlay(Graphics g, int font, int value, int x, int y, int ax, int ay) {
        drawNumber(g, font, value, x, y, ax, ay);
    }

    public static void drawBar(Graphics g, int font, int value, int x, int y, int ax, int ay) {
        drawNumber(g, font, value, x, y, ax, ay);
    }

    public static void drawCost(Graphics g, int font, long value, int x, int y) {
        drawNumber(g, font, value, x, y, 0, 4);
    }

    /** A small burst of the given kind and frame, drawn as a filled square. */
    public static void drawEffect(Graphics g, float x, float y, int kind, int frame) {
        int r = 2 + Math.max(0, frame) % 6;
        g.setColor(kind == 5 ? 0xffe000 : 0xffffff);
        g.fillRect(x - r, y - r, r * 2, r * 2);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xfff5d5);
        g.fillRect(x, y, w, h);
        g.setColor(0x7c4f38);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawContentFrame(Graphics g, int left, int top, int right, int bottom) {
        drawPanel(g, left, top, right - left, bottom - top);
    }

    public static void drawBox(Graphics g, int x, int y, Object part, int frame, int w, int h) {
        drawPanel(g, x, y, w, h);
    }

    /** Draws a framed caption; returns its bounds {x, y, w, h}. */
    public static int[] drawCaption(Graphics g, int w, int h, int x, int y, String title, boolean framed, boolean compact, boolean interactive) {
        if (framed) drawPanel(g, x, y, w, h);
        g.setColor(interactive ? selectionColor : textColor);
        g.drawString(title, x + (w - g.getFont().stringWidth(title)) / 2, y + (h - 12) / 2);
        return new int[] { x, y, w, h };
    }

    public static void drawLockedCaption(Graphics g, int w, int h, int x, int y, String text, int style, boolean framed) {
        drawCaption(g, w, h, x, y, text, framed, false, false);
    }

    public static int[] drawTitle(Graphics g, int w, int h, int x, int y, String title, boolean framed, boolean centred) {
        return drawCaption(g, w, h, x, y, title, framed, false, false);
    }

    public static int[] drawButton(Graphics g, String label, int x, int y, int align, boolean focused, int padding, boolean cursor, Object owner, int tick) {
        int w = g.getFont().stringWidth(label) + padding * 2, h = 16 + padding;
        // anchor 2 centres, as in FriendCommand's calls (x 120 is the screen's middle)
        int left = align == 2 ? x - w / 2 : x;
        g.setColor(focused ? highlightColor : 0xfff5d5);
        g.fillRect(left, y, w, h);
        g.setColor(textColor);
        g.drawString(label, left + padding, y + padding / 2);
        return new int[] { left, y, w, h };
    }

    /**
     * Draws a slot (frame 0 of the slot animation, 1 while pressed) anchored at x,y by the cell's
     * factors in cellOffsets, and returns its bounds {x, y, w, h}.
     */
    public static int[] slotBounds(Graphics g, int cell, int x, int y, boolean pressed) {
        int[] f = uiSprites.anims[51].frame(pressed ? 1 : 0, 0);
        int bx = x + f[4] * cellOffsets[cell][0], by = y + f[5] * cellOffsets[cell][1];
        uiSprites.draw(g, bx, by, 51, pressed ? 1 : 0);
        return new int[] { bx, by, f[4], f[5] };
    }

    // --- arithmetic and search ---

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int indexOf(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) if (array[i] == value) return i;
        return -1;
    }

    /** 1234567 gives "1,234,567". */
    public static String formatNumber(long value) {
        return String.format("%,d", value);
    }

    /** The reached node (flag bit 0) nearest to col,row, or null when none was reached. */
    public static TileNode findOpenNode(TileMap map, TileNode[][] nodes, int col, int row, int dir) {
        TileNode best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int r = 0; r < nodes.length; r++) {
            for (int c = 0; c < nodes[r].length; c++) {
                TileNode n = nodes[r][c];
                int d = Math.abs(c - col) + Math.abs(r - row);
                if (n != null && (n.flags & 1) != 0 && d < bestDist) {
                    best = n;
                    bestDist = d;
                }
            }
        }
        return best;
    }

    /** The tile nearest to col,row whose node was reached, or null. */
    public static Skill findNearestSkill(TileMap map, TileNode[][] nodes, int col, int row) {
        TileNode n = findOpenNode(map, nodes, col, row, -1);
        return n == null ? null : map.getTile(n.col, n.row);
    }

    /** The corner of an L-shaped step: along x first, unless climbing, then along y. */
    public static int[] resolveStep(int fromX, int fromY, int toX, int toY, boolean climb) {
        return climb ? new int[] { fromX, toY } : new int[] { toX, fromY };
    }
}
