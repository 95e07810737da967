/*
 * Holds one shop's state (raw attribute points, placed buildings, active perks, per-slot extras
 * and modifiers, turn counters and a 12-slot history) and derives its stats from that state, the
 * GameManager singleton, its current stage and the linked Board. statValueWith is the core: the
 * capacity, service and throughput getters build on it, and the level, rating and radar views turn
 * those values into tiers. Adding or removing a placement re-picks perks, and refreshBonuses,
 * called by load and removePlacement, rebuilds attributeBonuses. A static, growable draw queue and
 * the radar and attribute-row painters share the lazily fetched manager with every instance.
 */
package game.unit;

import app.game.Building;
import app.game.Decoration;
import app.game.Equipment;
import app.game.Hero;
import app.game.Phrases;
import app.game.Shop2;
import app.game.Tip;
import app.game2.GameManager;
import base.util.MathUtil;
import game.map.Board;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Shop {
    /**
     * bonus is added into overallScore; turns counts nextTurn calls, and sumK and sumL total
     * throughputA and throughputB over those turns, until recordHistory files them and resets all
     * three to zero.
     */
    public int bonus, turns, sumK, sumL;
    public String name = "拉面";
    public NoodleRecipe broth;
    public Soup environment;
    /**
     * Kept in ascending offsetY order by sortPlacements, so when drawn in list order, entries with
     * larger offsetY are painted over earlier ones.
     */
    public Vector<Placement> placements = new Vector<Placement>();
    /**
     * pickPerks chooses at most one tip per category; load restores these as manager.tips entries
     * by typeId.
     */
    public Vector<Tip> perks = new Vector<Tip>();
    /**
     * Each extras slot is read by a fixed formula: 0, 1, 3 and 4 in statValueWith, 5 in
     * serviceValue, 6 and 7 in throughputA, 8 and 9 in the capacities, 10 in throughputB.
     * attributeBonuses is replaced wholesale by refreshBonuses and is not written by save.
     */
    public int[] extras = new int[11], attributeBonuses = new int[attributeNames.length];
    /**
     * Set by load; while null, the store-dependent terms in statValueWith, sumEffects and bonusFor
     * contribute nothing.
     */
    public Board store;
    /** 各回合的历史记录 */
    public int[] pastTurns = new int[12], pastSumK = new int[12], pastSumL = new int[12];
    /**
     * Only column 0 is read here: rows 0-4 feed serviceValue, throughputA, frontCapacity,
     * sideCapacity and throughputB, and rows 5-8 feed attributes 0-3 in statValueWith.
     */
    public int[][] modifiers = new int[9][2];

    /**
     * Taken lazily from GameManager.getInstance() by the constructor and the static draw helpers;
     * Placement.prototype reads it too, so it must be set before that runs.
     */
    private static GameManager manager;
    /**
     * Shared buffer returned by computeTotals; each call overwrites it, so callers must use the
     * result before calling again.
     */
    private static int[] totals = new int[12];
    /**
     * Index into manager.tips of the main perk, which sumsFor and perkFor check ahead of perks.
     */
    private int selectedIndex;
    /**
     * Raw points per attribute, kept within 0..capValue by addAttribute and statValueWith.
     */
    private int[] attributeValues = new int[attributeNames.length];

    /**
     * Either argument may be null, as copy passes; the soup is back-linked to this shop only when
     * present.
     */
    public Shop(NoodleRecipe broth, Soup environment) {
        if (manager == null)
            manager = GameManager.getInstance();
        this.broth = broth;
        this.environment = environment;
        if (this.environment != null)
            this.environment.target = this;
    }

    /**
     * Its length of four sets the size of the per-attribute arrays, the number of radar axes and
     * rows, and the 90-degree step between axes.
     */
    public static final String[] attributeNames = new String[]{
            "浓度",
            "香味",
            "用量",
            "魅力度"
    };

    /**
     * One hint per attribute, in the same order as attributeNames.
     */
    public static final String[] attributeHints = new String[]{
            "饭后的分数容易提升",
            "影响队伍的等待时间",
            "影响顾客的吃面时间",
            "影响顾客的光环发动"
    };

    /**
     * Upper bound for attribute and stat values; as written it returns 9999 whatever the manager
     * or stage state.
     */
    public static int capValue() {
        if (manager != null && manager.currentStage == null) {
        }
        return 9999;
    }

    /**
     * Raises each entry of the current stage's slotCounts[2] to at least the matching attribute's
     * statValueWith with the flag false; entries already higher stay as they are.
     */
    public void clampLevels() {
        for (int i = 0; i < attributeNames.length; i++) {
            int[] levels = manager.currentStage.slotCounts[2];
            int minimum = statValueWith(i, false);
            if (levels[i] < minimum)
                levels[i] = minimum;
        }
    }

    /** 等级阈值表 */
    public static final int[][] levelTable = new int[][]{{0, 0}, {30, 500}, {80, 750}, {150, 1000}, {230, 1500}, {340, 2000}, {500, 2500}, {650, 3000}, {800, 4500}};

    /**
     * Column 0 of levelTable holds attribute thresholds and column 1 rating thresholds; the result
     * is the last row whose threshold is at most value, from 0 to 8. Example: 100 in column 0
     * passes 30 and 80 and stops at 150, returning 2; with rating true, 600 passes 500 and stops
     * at 750, returning 1. Anything below the first nonzero threshold gives 0.
     */
    public static int levelFor(boolean rating, int value) {
        int steps = 1;
        while (steps < levelTable.length) {
            if (value < levelTable[steps][rating ? 1 : 0])
                return steps - 1;
            steps++;
        }
        return levelTable.length - 1;
    }

    /** 当前等级内的进度 */
    public static int levelProgress(int value) {
        // Finds the first row whose column-0 threshold exceeds value, then measures value within
        // the band below it. Example: 100 stops at row 3 (150), so the band is 80..150 and the
        // result is percentOf(20, 70). Any value of 650 or more lands on row 8, and because row 9
        // does not exist the result is 100.
        int level = 1;
        while (true) {
            if (level >= levelTable.length) {
                level = levelTable.length - 1;
                break;
            }
            if (value < levelTable[level][0])
                break;
            level++;
        }
        int progress;
        if (!MathUtil.isValidIndex(levelTable, level + 1)) {
            progress = 100;
        } else if (level == 0) {
            progress = MathUtil.percentOf((long) value, (long) levelTable[level][0]);
        } else {
            int span = levelTable[level][0] - levelTable[level - 1][0];
            level--;
            progress = MathUtil.percentOf((long) (value - levelTable[level][0]), (long) span);
        }
        return progress;
    }

    /** 待绘制的队列：{种类, x, y, 帧, 翻转X, 翻转Y, 模式} */
    private static int[][] drawQueue = new int[5][7];
    /**
     * Count of live entries; clearQueue only resets this, so the rows themselves are reused rather
     * than reallocated.
     */
    private static int drawCount;

    /**
     * Queues with mode 0, which drawQueued draws without any blend.
     */
    public static void queueDraw(int x, int y, int frame, int index, byte flagX, byte flagY) {
        queueDrawMode(x, y, frame, index, flagX, flagY, 0);
    }

    /**
     * drawQueued reads the slots as building index, x offset, y offset, frame, the two flip flags
     * and blend mode, so the first argument ends up as the building index and the fourth as the
     * frame.
     */
    public static void queueDrawMode(int x, int y, int frame, int index, byte flagX, byte flagY, int mode) {
        // When full, the queue grows by five rows, keeping the existing rows and allocating fresh
        // ones for the rest.
        if (drawQueue.length <= drawCount) {
            int[][] grown = new int[drawQueue.length + 5][];
            for (int i = 0; i < grown.length; i++)
                if (i < drawQueue.length)
                    grown[i] = drawQueue[i];
                else
                    grown[i] = new int[7];
            drawQueue = grown;
        }
        int[] slot = drawQueue[drawCount];
        slot[0] = x;
        slot[1] = y;
        slot[2] = frame;
        slot[3] = index;
        slot[4] = flagX;
        slot[5] = flagY;
        slot[6] = mode;
        drawCount++;
    }

    public static void queuePlacement(Placement placement, int mode) {
        // Packs a placement in drawQueued's slot order: kind, offsetX, offsetY, frame, flips.
        queueDrawMode(placement.kind, placement.offsetX, placement.offsetY, placement.frame, placement.flagX, placement.flagY, mode);
    }

    public static void clearQueue() {
        drawCount = 0;
    }

    /** 按 y 坐标排序绘制队列 */
    public static void sortQueue() {
        int count = drawCount;
        int[][] queue = drawQueue;
        // Bubble sort ascending on slot 2, the y offset; the strict comparison keeps equal entries
        // in queue order, and smaller y is drawn first so entries with larger y cover it.
        for (int i = 0; i < count - 1; i++) {
            for (int j = count - 1; j > i; j--) {
                if (queue[j][2] < queue[j - 1][2]) {
                    int[] swap = queue[j];
                    queue[j] = queue[j - 1];
                    queue[j - 1] = swap;
                }
            }
        }
    }

    public static void drawQueued(Graphics graphics, int x, int y) {
        if (manager == null)
            manager = GameManager.getInstance();
        // Offsets 6 and 7 of the first HUD panel's offset array give the origin that queued
        // offsets are relative to; Shop.draw uses the same origin for placements.
        int[] offset = manager.hud.panels[0].getOffset(0, 2);
        int baseX = offset[6] + x;
        int baseY = offset[7] + y;
        for (int i = 0; i < drawCount && i < drawQueue.length; i++) {
            int[] entry = drawQueue[i];
            Building building = manager.buildings[entry[0]];
            // Mode 1 draws translucent and mode 2 tinted; any nonzero mode resets the colour
            // afterwards, so the next entry starts from plain drawing.
            if (entry[6] == 1)
                graphics.setBlendAlpha(1, 96);
            if (entry[6] == 2)
                graphics.setBlendColor(1, 255, 255);
            building.drawRotated(graphics, baseX + entry[1], baseY + entry[2], entry[3], (byte) entry[4], (byte) entry[5]);
            if (entry[6] != 0)
                graphics.resetColor();
        }
    }

    /**
     * The Shop2 form uses a 117-wide panel; the Shop overload below uses 121.
     */
    public static void drawRadar(Graphics graphics, Shop2 shop, int x, int y) {
        drawRadar(graphics, shop, x, y, 117, 116, false);
    }

    public static void drawRadar(Graphics graphics, Shop shop, int x, int y, boolean ignoreMods) {
        drawRadar(graphics, shop, x, y, 121, 116, ignoreMods);
    }

    /**
     * Draws four axes at 90-degree steps starting at -90 degrees (straight up) with radius 41,
     * placing each attribute's icon 49 pixels out. The value polygon is drawn twice, first in a
     * light colour shifted one pixel down, then in the dark colour on top.
     */
    private static void drawRadar(Graphics graphics, Object target, int x, int y, int w, int h, boolean ignoreMods) {
        if (manager == null)
            manager = GameManager.getInstance();
        manager.drawPanel(graphics, x, y, w, h);
        int cx = x + w / 2;
        int cy = y + h / 2;
        for (int i = 0; i < attributeNames.length; i++) {
            int step = 360 / attributeNames.length;
            int x1 = (int) (41.0F * MathUtil.cosDeg(i * step - 90)) + cx;
            int y1 = (int) (41.0F * MathUtil.sinDeg(i * step - 90)) + cy;
            int x2 = (int) (41.0F * MathUtil.cosDeg((i + 1) * step - 90)) + cx;
            int y2 = (int) (41.0F * MathUtil.sinDeg((i + 1) * step - 90)) + cy;
            graphics.setColor(161, 160, 159);
            graphics.drawLine((float) x1, (float) y1, (float) x2, (float) y2);
            graphics.setColor(214, 214, 214);
            graphics.drawLine((float) cx, (float) cy, (float) x1, (float) y1);
            int lx = (int) (49 * MathUtil.cosDeg(i * step - 90)) + cx;
            int ly = (int) (MathUtil.sinDeg(step * i - 90) * 49) + cy;
            // Shifted by 8 in each direction so the icon is placed around the point at radius 49.
            manager.icons.drawIcon(graphics, lx - 8, ly - 8, 93, i);
        }
        if (target != null) {
            for (int pass = 0; pass < 2; pass++) {
                graphics.setColorValue(pass == 0 ? Graphics.rgb(255, 128, 100) : Graphics.rgb(199, 0, 46));
                int shift = pass == 0 ? 1 : 0;
                // Runs one segment past the attribute count; the last iteration's angles (270 and
                // 360) and value indexes (0 and 1) coincide with the first segment's, so that edge
                // is drawn again.
                for (int i = 0; i < attributeNames.length + 1; i++) {
                    int v0 = 0;
                    int v1 = 0;
                    if (target instanceof Shop) {
                        // For a Shop the flag goes straight to statValueWith, so true applies the
                        // bonusFor reduction there.
                        v0 = ((Shop) target).statValueWith(i % attributeNames.length, ignoreMods);
                        v1 = ((Shop) target).statValueWith((i + 1) % attributeNames.length, ignoreMods);
                    } else if (target instanceof Shop2) {
                        v0 = ((Shop2) target).getScore(i % attributeNames.length);
                        v1 = ((Shop2) target).getScore((i + 1) % attributeNames.length);
                    }
                    // Scales against the top attribute threshold, 800: a value of 400 gives
                    // 400*100/800 = 50, then 50*41/100 = 20 pixels. The radius is then held
                    // between 4 and 41, so empty stats still show and large ones stay on the
                    // chart.
                    int max = levelTable[levelTable.length - 1][0];
                    int r0 = v0 * 100 / max * 41 / 100;
                    int r1 = v1 * 100 / max * 41 / 100;
                    if (r0 < 4)
                        r0 = 4;
                    if (41 < r0)
                        r0 = 41;
                    if (r1 < 4)
                        r1 = 4;
                    if (41 < r1)
                        r1 = 41;
                    int step = 360 / attributeNames.length;
                    graphics.drawLine((float) ((int) (r0 * MathUtil.cosDeg(i * step - 90)) + cx), (float) ((int) (r0 * MathUtil.sinDeg(i * step - 90)) + cy + shift), (float) ((int) (r1 * MathUtil.cosDeg((i + 1) * step - 90)) + cx), (float) ((int) (r1 * MathUtil.sinDeg(step * (i + 1) - 90)) + cy + shift));
                }
            }
        }
    }

    public static boolean drawAttributeRows(Graphics graphics, Shop2 shop, int x, int y, int w) {
        return drawAttributeRowsAll(graphics, shop, x, y, w, false, false, false);
    }

    /**
     * showLabel is passed as showHints, which both enables the bonus highlight (together with
     * showBonus) and is the flag handed to statValueWith.
     */
    public static boolean drawAttributeRowsFor(Graphics graphics, Shop shop, int x, int y, int w, boolean showLabel, boolean showBonus) {
        return drawAttributeRowsAll(graphics, shop, x, y, w, showLabel, showBonus, true);
    }

    /**
     * Draws one 27-pixel row per attribute inside a 116-high panel and returns whether any row was
     * highlighted because bonusFor was positive.
     */
    public static boolean drawAttributeRowsAll(Graphics graphics, Object target, int x, int y, int w, boolean showHints, boolean showBonus, boolean showLeveling) {
        if (manager == null)
            manager = GameManager.getInstance();
        manager.drawPanel(graphics, x, y, w, 116);
        boolean highlighted = false;
        for (int i = 0; i < attributeNames.length; i++) {
            int rx = x + 5;
            int ry = y + 12 + i * 27 - 2;
            if (showHints && showBonus && target instanceof Shop && ((Shop) target).hasBonus(i)) {
                highlighted = true;
                graphics.setColor(255, 131, 184);
                graphics.fillRect(rx + 1 - 2, ry + 1 + 2, 84.0F, 12.0F);
            }
            manager.icons.drawIcon(graphics, rx + 4 - 4, ry + 1, 93, i);
            manager.icons.drawIcon(graphics, rx + 16 + 18 + 6 - 4, ry + 1 + 2, 92, i);
            int value = 0;
            if (target instanceof Shop)
                value = ((Shop) target).statValueWith(i, showHints);
            // For a Shop2 the value is replaced by getScore, and the bar and level appear only
            // when it is positive; for any other target the condition is true and the Shop value
            // (or 0) is drawn.
            if (!(target instanceof Shop2) || (value = ((Shop2) target).getScore(i)) > 0) {
                manager.drawBar(graphics, 15, value, x + w - 6 + 1, ry + 4, 0, 4);
                if (showLeveling)
                    manager.numbers.drawNumber(graphics, rx + 8 + 4 - 4, ry - 7 - 2, 28, levelFor(false, value));
            }
        }
        return highlighted;
    }

    /**
     * Returns {amount, rank} totals for one perk category from the main tip plus every perk of
     * that category. The array is the shared pairScratch, rewritten on each call, so callers index
     * it at once, as the capacity and throughput getters do.
     */
    public int[] sumsFor(int index) {
        pairScratch[0] = 0;
        pairScratch[1] = 0;
        if (manager.tips[selectedIndex].category == index) {
            pairScratch[0] = manager.tips[selectedIndex].amount;
            pairScratch[1] = manager.tips[selectedIndex].rank;
        }
        for (int i = 0; i < perks.size(); i++) {
            Tip tip = perks.elementAt(i);
            if (tip.category == index) {
                pairScratch[0] += tip.amount;
                pairScratch[1] += tip.rank;
            }
        }
        return pairScratch;
    }

    /**
     * Shared by all instances; see sumsFor.
     */
    private static int[] pairScratch = new int[2];

    /** 查找指定类别的加成，先看主加成再看已获得的加成 */
    public Tip perkFor(int category) {
        Tip tip;
        // The main tip is consulted only when selectedIndex is within manager.tips; with no match
        // anywhere the result is null.
        if (MathUtil.isValidIndex(manager.tips, selectedIndex)) {
            tip = manager.tips[selectedIndex];
            if (tip.category == category)
                return tip;
        }
        for (int i = 0; i < perks.size(); i++) {
            tip = perks.elementAt(i);
            if (tip.category == category)
                return tip;
        }
        return null;
    }

    /**
     * Adds a signed amount, then clamps the stored points to 0..capValue, so overshooting in
     * either direction is absorbed.
     */
    public void addAttribute(int index, int amount) {
        attributeValues[index] += amount;
        if (attributeValues[index] < 0)
            attributeValues[index] = 0;
        if (capValue() < attributeValues[index])
            attributeValues[index] = capValue();
    }

    /**
     * Appending changes the category totals, so perks are re-picked, and the list is re-sorted by
     * offsetY to keep the draw order.
     */
    public void addPlacement(Placement placement) {
        placements.add(placement);
        perks = pickPerks();
        sortPlacements();
    }

    /**
     * Maps a nine-way stat index: 0 service, 1 throughputA, 2 and 3 the capacities with the flag
     * true, 4 throughputB, 5-8 attributes 0-3 through attributeFor; any other index yields 0.
     */
    public int statValue(int index) {
        int result = 0;
        if (index == 0)
            result = serviceValue();
        else if (index == 1)
            result = throughputA();
        else if (index == 2)
            result = frontCapacity(true);
        else if (index == 3)
            result = sideCapacity(true);
        else if (index == 4)
            result = throughputB();
        else if (index == 5)
            result = attributeFor(0);
        else if (index == 6)
            result = attributeFor(1);
        else if (index == 7)
            result = attributeFor(2);
        else if (index == 8)
            result = attributeFor(3);
        return result;
    }

    /**
     * Builds one attribute from raw points plus each placement's computeNeed and the rule bonus
     * from refreshBonuses, then adds staff effect 8 as a percent of that base, 20 percent more
     * when the complete store's unit index matches, an extras slot and a modifiers row. Example
     * for index 0: 100 points, 20 need and 30 bonus give base 150; 10 percent staff adds 15, a
     * matching store adds 30, and extras[0] of 5 makes 200.
     */
    public int statValueWith(int index, boolean ignoreMods) {
        int result = 0;
        // Clamps the stored value first, so later reads of attributeValues also see the corrected
        // value.
        if (attributeValues[index] < 0)
            attributeValues[index] = 0;
        if (capValue() < attributeValues[index])
            attributeValues[index] = capValue();
        int total = attributeValues[index];
        for (int i = 0; i < placements.size(); i++)
            total += placements.elementAt(i).prototype().computeNeed(index);
        int base = total + attributeBonuses[index];
        int sub = sumEffects(8) * base / 100;
        int extra = store != null && store.isComplete() && store.unit.index == index ? base * 20 / 100 : 0;
        // Attribute 2 subtracts extras[3] while attributes 0, 1 and 3 add their slot; indexes
        // above 3 get nothing.
        int equip = index == 0 ? extras[0] : index == 1 ? extras[1] : index == 2 ? -extras[3] : index == 3 ? extras[4] : 0;
        int sum = (index == 0 ? modifiers[5][0] : index == 1 ? modifiers[6][0] : index == 2 ? modifiers[7][0] : index == 3 ? modifiers[8][0] : 0) + equip + (extra + (base + sub));
        // With the flag set and a complete store, the sum loses bonusFor(index) percent of itself:
        // 200 with a bonus of 25 drops to 150.
        if (ignoreMods && store != null && store.isComplete())
            sum -= bonusFor(index) * sum / 100;
        // A negative sum becomes 0, and the result is capped at capValue.
        if (sum >= 0)
            result = sum;
        return capValue() < result ? capValue() : result;
    }

    /**
     * Adds the capacities (flag false) and bonus, then divides by 10 when accessLevel is true or
     * by 5 otherwise; ratingTier reads this.
     */
    public int overallScore(boolean accessLevel) {
        int total = frontCapacity(false) + sideCapacity(false) + bonus;
        return accessLevel ? total / 10 : total / 5;
    }

    /**
     * Rebuilds rule matches from scratch: each placement's effects list is emptied, each matching
     * rule tags the matched placements with its index and adds its per-attribute amounts, and the
     * new totals replace attributeBonuses.
     */
    public void refreshBonuses() {
        int[] sums = new int[attributeNames.length];
        for (int i = 0; i < placements.size(); i++)
            placements.elementAt(i).effects.removeAllElements();
        for (int i = 0; i < manager.rules.length; i++) {
            Object[] found = manager.pairRules[i].buildMatch(placements);
            if (found != null) {
                // found[1] holds per-attribute amounts, which must not have more entries than
                // attributeNames; found[2] holds int arrays whose first element is an index into
                // placements.
                int[] amounts = (int[]) found[1];
                Vector matches = (Vector) found[2];
                for (int j = 0; j < matches.size(); j++)
                    placements.elementAt(((int[]) matches.elementAt(j))[0]).effects.add(new int[]{i});
                for (int j = 0; j < amounts.length; j++)
                    sums[j] += amounts[j];
            }
        }
        attributeBonuses = sums;
    }

    /**
     * Reads fields in exactly the order save writes them, so the two must change together; store
     * comes from the caller rather than the stream. After reading, placements are re-sorted and
     * refreshBonuses rebuilds attributeBonuses and each placement's effects, replacing the effects
     * just loaded.
     */
    public void load(InputStream stream, Board board) throws IOException {
        store = board;
        name = Streams.readString(stream);
        attributeValues = MathUtil.readIntArray(stream);
        broth = new NoodleRecipe();
        broth.load(stream);
        environment = new Soup();
        environment.read(stream, this);
        int placementCount = Streams.readInt(stream);
        placements = new Vector<>();
        for (int j = 0; j < placementCount; j++) {
            Placement placement = new Placement();
            placement.load(stream);
            placements.add(placement);
        }
        selectedIndex = Streams.readInt(stream);
        bonus = Streams.readInt(stream);
        turns = Streams.readInt(stream);
        sumK = Streams.readInt(stream);
        sumL = Streams.readInt(stream);
        perks = new Vector<>();
        int perkCount = Streams.readInt(stream);
        for (int i = 0; i < perkCount; i++) {
            int typeId = Streams.readInt(stream);
            // Saved typeIds are used directly as indexes into manager.tips, so each tip's typeId
            // must equal its position there.
            perks.add(manager.tips[typeId]);
        }
        extras = MathUtil.readIntArray(stream);
        modifiers = MathUtil.readIntMatrix(stream);
        pastTurns = MathUtil.readIntArray(stream);
        pastSumK = MathUtil.readIntArray(stream);
        pastSumL = MathUtil.readIntArray(stream);
        sortPlacements();
        refreshBonuses();
    }

    /**
     * Writes the persistent fields in the order load reads them; store and attributeBonuses are
     * not written, and perks are stored only as typeIds.
     */
    public void save(OutputStream stream) throws IOException {
        Streams.writeString(stream, name);
        MathUtil.writeIntArray(stream, attributeValues);
        broth.save(stream);
        environment.write(stream);
        Streams.writeInt(stream, placements.size());
        for (int j = 0; j < placements.size(); j++)
            placements.elementAt(j).save(stream);
        Streams.writeInt(stream, selectedIndex);
        Streams.writeInt(stream, bonus);
        Streams.writeInt(stream, turns);
        Streams.writeInt(stream, sumK);
        Streams.writeInt(stream, sumL);
        Streams.writeInt(stream, perks.size());
        for (int i = 0; i < perks.size(); i++)
            Streams.writeInt(stream, perks.elementAt(i).typeId);
        MathUtil.writeIntArray(stream, extras);
        MathUtil.writeIntMatrix(stream, modifiers);
        MathUtil.writeIntArray(stream, pastTurns);
        MathUtil.writeIntArray(stream, pastSumK);
        MathUtil.writeIntArray(stream, pastSumL);
    }

    /**
     * Tallies placements by building typeId into the caller's list of {typeId, count} pairs,
     * incrementing a matching pair or appending one with count 1. Existing counts are added to, so
     * calling it for several shops builds a combined tally.
     */
    public void collectCounts(Vector<int[]> counts) {
        for (int i = 0; i < placements.size(); i++) {
            Building building = placements.elementAt(i).prototype();
            int j = 0;
            boolean notFound = true;
            while (j < counts.size()) {
                int[] entry = counts.elementAt(j);
                if (entry[0] == building.typeId) {
                    entry[1] = entry[1] + 1;
                    notFound = false;
                    break;
                }
                j++;
            }
            if (notFound)
                counts.add(new int[]{building.typeId, 1});
        }
    }

    public void draw(Graphics graphics, int x, int y, Decoration decoration) {
        draw(graphics, x, y, decoration, true);
    }

    /**
     * Draws the stand, then each placement relative to the HUD panel origin in list order, which
     * sortPlacements keeps by offsetY.
     */
    public void draw(Graphics graphics, int x, int y, Decoration decoration, boolean ignoreMods) {
        drawWithStand(graphics, x, y, decoration, ignoreMods, broth);
        int[] offset = manager.hud.panels[0].getOffset(0, 2);
        int baseX = offset[6] + x;
        int baseY = offset[7] + y;
        for (int i = 0; i < placements.size(); i++)
            placements.elementAt(i).draw(graphics, baseX, baseY);
    }

    /**
     * Falls back to manager.decorations[0] when no decoration is given; the row height comes from
     * the recipe's thickness, or 2 without a recipe.
     */
    public void drawWithStand(Graphics graphics, int x, int y, Decoration decoration, boolean scaled, NoodleRecipe recipe) {
        if (decoration != null)
            decoration.drawWithFlag(graphics, x, y, environment, scaled);
        else
            manager.decorations[0].drawWithFlag(graphics, x, y, environment, scaled);
        int h = recipe != null ? recipe.getThickness() : 2;
        manager.hud.drawRow(graphics, x, y, 2, h);
    }

    public void drawStand(Graphics graphics, int x, int y, Decoration decoration) {
        drawWithStand(graphics, x, y, decoration, true, broth);
    }

    /**
     * Index 0 front capacity, 1 side capacity, 2 service, 3 throughputA, 4 throughputB; other
     * indexes give 0. statTotal turns these into levels.
     */
    public int recordHistoryIndex(int index, boolean scaled) {
        return index == 0 ? frontCapacity(scaled) : index == 1 ? sideCapacity(scaled) : index == 2 ? serviceValue() : index == 3 ? throughputA() : index == 4 ? throughputB() : 0;
    }

    /**
     * Takes 80 percent of overallScore and returns 0 when that is not positive, otherwise 1, 2 or
     * 3 against thresholds 200 and 400 on the access scale or 2000 and 4000 otherwise. Example: a
     * normal-scale total of 30000 gives 6000, then 4800, which reaches 4000, so 3; an 80-percent
     * value of 3000 gives 2.
     */
    public int ratingTier(boolean accessLevel) {
        int tier = 3;
        int tier2 = 2;
        int value = overallScore(accessLevel) * 80 / 100;
        if (value <= 0) {
            tier = 0;
        } else {
            if (accessLevel) {
                if (200 > value) {
                    tier2 = 1;
                }
                if (400 <= value) {
                    return tier;
                }
            } else {
                if (2000 > value) {
                    tier2 = 1;
                }
                if (4000 <= value) {
                    return tier;
                }
            }
            tier = tier2;
        }
        return tier;
    }

    /**
     * Gives the copy its own points, name, recipe, soup, placements, extras and modifiers, while
     * perks share the same Tip objects. selectedIndex, bonus, the turn counters, history, store
     * and attributeBonuses are not carried over and keep a new Shop's defaults.
     */
    public Shop copy() {
        Shop other = new Shop(null, null);
        other.attributeValues = new int[attributeValues.length];
        for (int j = 0; j < other.attributeValues.length; j++) {
            other.attributeValues[j] = attributeValues[j];
        }
        other.name = new String(name);
        other.broth = broth.copy();
        other.environment = environment.copy();
        // The constructor received a null soup, so the copied soup is pointed at the copy here.
        other.environment.target = other;
        other.placements = new Vector<Placement>();
        for (int j = 0; j < placements.size(); j++) {
            other.placements.add(placements.elementAt(j).duplicate());
        }
        other.extras = new int[extras.length];
        for (int j = 0; j < other.extras.length; j++) {
            other.extras[j] = extras[j];
        }
        other.modifiers = new int[9][2];
        for (int j = 0; j < modifiers.length; j++) {
            other.modifiers[j][0] = modifiers[j][0];
            other.modifiers[j][1] = modifiers[j][1];
        }
        other.perks = new Vector<Tip>();
        for (int i = 0; i < perks.size(); i++) {
            other.perks.add(perks.elementAt(i));
        }
        return other;
    }

    /**
     * Adds one turn's throughputs to the running sums before each placement's building accumulates
     * on this shop, so the throughputs are read first.
     */
    public void nextTurn() {
        turns++;
        sumK += throughputA();
        sumL += throughputB();
        for (int i = 0; i < placements.size(); i++)
            placements.elementAt(i).prototype().accumulate(this);
    }

    /**
     * turn is 1-based: turns 1-12 store the running counters at turn-1, while any other turn
     * clears the whole history. Either way the counters then restart at zero for the next period.
     */
    public void recordHistory(int turn) {
        int index = turn - 1;
        if (MathUtil.isValidIndex(pastTurns, index)) {
            pastTurns[index] = turns;
            pastSumK[index] = sumK;
            pastSumL[index] = sumL;
        } else {
            for (int i = 0; i < pastTurns.length; i++) {
                pastTurns[i] = 0;
                pastSumK[i] = 0;
                pastSumL[i] = 0;
            }
        }
        turns = 0;
        sumK = 0;
        sumL = 0;
    }

    /**
     * Sums one skill-bonus index over the store's staff that have a layout, giving 0 without a
     * store; callers apply the result as a percent.
     */
    public int sumEffects(int index) {
        int sum = 0;
        if (store != null) {
            for (int i = 0; i < store.staffList.size(); i++) {
                Staff staff = store.staffList.elementAt(i);
                if (staff.layout != null)
                    sum += staff.layout.getSkillBonus(index);
            }
        }
        return sum;
    }

    /**
     * Indexes 3 and 4, the throughputs, use levelTable's rating column; the others use the
     * attribute column.
     */
    public int statTotal(int index, boolean scaled) {
        return levelFor(index == 3 || index == 4, recordHistoryIndex(index, scaled));
    }

    /**
     * Integer mean of the four attribute levels, so fractions are dropped: levels 2, 3, 3, 3 give
     * 2.
     */
    public int averageAttribute(boolean scaled) {
        int total = 0;
        for (int i = 0; i < attributeNames.length; i++)
            total += attributeScore(i, scaled);
        return total / attributeNames.length;
    }

    /**
     * Removes only when the building accepts it back through canAdd(1).
     */
    public boolean removeQuietly(int index) {
        return removePlacement(index, false);
    }

    /**
     * Adds each placement's building bonusTable entries, read as {category, amount}, into the
     * shared 12-slot array; categories outside 0-11 are skipped.
     */
    public int[] computeTotals() {
        for (int i = 0; i < totals.length; i++)
            totals[i] = 0;
        for (int i = 0; i < placements.size(); i++) {
            Placement placement = placements.elementAt(i);
            Building building = manager.buildings[placement.kind];
            for (int j = 0; j < building.bonusTable.length; j++) {
                int[] entry = building.bonusTable[j];
                if (MathUtil.isValidIndex(totals, entry[0]))
                    totals[entry[0]] += entry[1];
            }
        }
        return totals;
    }

    public int attributeFor(int index) {
        return statValueWith(index, true);
    }

    public int attributeScore(int index, boolean scaled) {
        return levelFor(false, statValueWith(index, scaled));
    }

    /**
     * Averages attributes 0 and 2, lets a selected stage event reshape that base, adds each
     * placement's computeTicksBase, then the category-1 perk amount, extras[8] and
     * modifiers[2][0]. Example: 120 and 80 average to 100; with no event, placements adding 10, a
     * perk amount of 5 and zeros elsewhere, the result is 115.
     */
    public int frontCapacity(boolean scaled) {
        int base = (statValueWith(0, scaled) + 0 + statValueWith(2, scaled)) / 2;
        int value = manager.currentStage.getSelectedEvent() != null ? manager.currentStage.getSelectedEvent().getSkillBonus(0, base) : base;
        for (int i = 0; i < placements.size(); i++)
            value += placements.elementAt(i).prototype().computeTicksBase();
        return sumsFor(1)[0] + value + extras[8] + modifiers[2][0];
    }

    /** 为每个类别选出生效的加成 */
    public Vector<Tip> pickPerks() {
        // A tip is a candidate for category j when totals[j] reaches its durability. Category 0
        // picks the candidate whose cost equals the soup's dominantIndex, the last such one if
        // several match; other categories pick the highest amount plus rank, the first on a tie.
        // Categories with no pick are left out, and the result follows category order.
        int[] sums = computeTotals();
        Vector[] buckets = new Vector[sums.length];
        int[] picks = new int[sums.length];
        for (int j = 0; j < buckets.length; j++)
            buckets[j] = new Vector();
        for (int j = 0; j < picks.length; j++)
            picks[j] = -1;
        for (int j = 0; j < sums.length; j++) {
            for (int k = 0; k < manager.tips.length; k++) {
                Tip tip = manager.tips[k];
                if (tip.category == j && sums[j] >= tip.durability)
                    buckets[tip.category].add(tip);
            }
        }
        for (int j = 0; j < buckets.length; j++) {
            Vector bucket = buckets[j];
            int best = -1;
            int bestScore = Integer.MIN_VALUE;
            for (int k = 0; k < bucket.size(); k++) {
                Tip tip = (Tip) bucket.elementAt(k);
                if (tip.category == 0) {
                    if (tip.cost == environment.dominantIndex())
                        best = tip.typeId;
                } else {
                    int score = tip.amount + tip.rank;
                    if (bestScore < score) {
                        best = tip.typeId;
                        bestScore = score;
                    }
                }
            }
            picks[j] = best;
        }
        Vector<Tip> result = new Vector<Tip>();
        for (int i = 0; i < picks.length; i++)
            if (MathUtil.isValidIndex(manager.tips, picks[i]))
                result.add(manager.tips[picks[i]]);
        return result;
    }

    /**
     * Mirrors frontCapacity using attributes 1 and 3, computeTicksAlt, perk category 2, extras[9]
     * and modifiers[3][0].
     */
    public int sideCapacity(boolean scaled) {
        int base = (statValueWith(1, scaled) + 0 + statValueWith(3, scaled)) / 2;
        int value = manager.currentStage.getSelectedEvent() != null ? manager.currentStage.getSelectedEvent().getSkillBonus(1, base) : base;
        for (int i = 0; i < placements.size(); i++)
            value += placements.elementAt(i).prototype().computeTicksAlt();
        return sumsFor(2)[0] + value + extras[9] + modifiers[3][0];
    }

    public boolean hasBonus(int index) {
        return bonusFor(index) > 0;
    }

    /**
     * Removes when the building allows one back or force is set, then re-picks perks, rebuilds
     * rule bonuses and advances the building by one; an invalid index or a refusal returns false
     * with nothing changed.
     */
    public boolean removePlacement(int index, boolean force) {
        if (MathUtil.isValidIndex(placements, index)) {
            Building building = placements.elementAt(index).prototype();
            if (building.canAdd(1) || force) {
                placements.removeElementAt(index);
                perks = pickPerks();
                refreshBonuses();
                building.advance(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 without a store, when customer helper 4 (Worker2 typeA 1) is hired, or unless
     * both stages exist. Otherwise it sums Hero record amounts over the stage-1 boards. Each record
     * adds to both its attributes, and to one attribute twice if they are equal.
     */
    public int bonusFor(int index) {
        if (store == null)
            return 0;
        if (manager.currentStage.findServeWorker(4) != null)
            return 0;
        if (!manager.currentStage.isFeatureEnabled(1))
            return 0;
        // bonusTotals is a shared static buffer, cleared at the start of every call.
        for (int i = 0; i < bonusTotals.length; i++)
            bonusTotals[i] = 0;
        Vector<Board> boards = manager.currentStage.getArea(1).squads;
        for (int i = 0; i < boards.size(); i++) {
            Board board = boards.elementAt(i);
            if (board.unit != null) {
                for (int j = 0; j < board.unit.placements.size(); j++) {
                    Hero.Record record = board.unit.placements.elementAt(j);
                    bonusTotals[record.minLevel] += record.gain;
                    bonusTotals[record.maxLevel] += record.gain;
                }
            }
        }
        // The reduction percent adds the quantity of each equipment of type 3 and rank 10 on the
        // store's unit tiles and each staff member's skill bonus 20. Example: a total of 40 with
        // 25 percent becomes 40 - 10 = 30; a percent above 100 drives totals negative, and they
        // are floored at 0.
        int percent = 0;
        if (store != null) {
            for (int j = 0; j < store.unitTiles.size(); j++) {
                Equipment equipment = store.unitTiles.elementAt(j).connector.worker.getType();
                if (equipment != null && equipment.type == 3 && equipment.rank == 10)
                    percent += equipment.quantity;
            }
            for (int j = 0; j < store.staffList.size(); j++)
                percent += store.staffList.elementAt(j).layout.getSkillBonus(20);
        }
        for (int j = 0; j < bonusTotals.length; j++) {
            bonusTotals[j] -= bonusTotals[j] * percent / 100;
            if (bonusTotals[j] < 0)
                bonusTotals[j] = 0;
        }
        return bonusTotals[index];
    }

    /**
     * Per-attribute scratch reused by bonusFor.
     */
    private static final int[] bonusTotals = new int[attributeNames.length];

    /**
     * The stage limit from counters2[6] minus the items placed; negative when the shop holds more
     * than the limit.
     */
    public int freeSlots() {
        return manager.currentStage.counters2[6].get() - placements.size();
    }

    /** 根据属性值随机生成店名 */
    public void randomizeName() {
        // Ranks attributes by raw points, highest first, with acceptance weights 60, 45, 30 and 15
        // (floored at 15). Up to two are drawn at random; a draw is kept only when a roll from
        // randomInt(101) falls below its weight, and kept entries leave the pool while rejected
        // ones stay for another try. Each kept attribute adds a random phrase for its level,
        // followed by the soup's name and the same suffix as the default name.
        Vector<int[]> pool = new Vector<int[]>();
        for (int i = 0; i < attributeValues.length; i++)
            pool.add(new int[]{attributeValues[i], 0, i});
        // Exchange sort by points, descending; ties may change their relative order.
        for (int i = 0; i < pool.size() - 1; i++) {
            for (int j = pool.size() - 1; j > i; j--) {
                int[] a = pool.elementAt(i);
                int[] b = pool.elementAt(j);
                if (a[0] < b[0]) {
                    pool.setElementAt(b, i);
                    pool.setElementAt(a, j);
                }
            }
        }
        for (int i = 0; i < pool.size(); i++) {
            int[] entry = pool.elementAt(i);
            entry[1] = 60 - i * 15;
            if (entry[1] < 15)
                entry[1] = 15;
        }
        String result = "";
        int picked = 0;
        while (picked < 2 && pool.size() > 0) {
            int index = MathUtil.randomInt(pool.size());
            int[] entry = pool.elementAt(index);
            if (MathUtil.randomInt(101) < entry[1]) {
                // A missing phrase set or an empty level still counts as a pick, so the name may
                // carry fewer than two phrases.
                if (MathUtil.isValidIndex(manager.phrases, entry[2])) {
                    Phrases phrases = manager.phrases[entry[2]];
                    int level = levelFor(false, entry[0]);
                    if (MathUtil.isValidIndex(phrases.lines, level)) {
                        String[] choices = phrases.lines[level];
                        if (choices.length > 0)
                            result += choices[MathUtil.randomInt(choices.length)];
                    }
                }
                picked++;
                pool.removeElementAt(index);
            }
        }
        name = result + environment.getName() + "拉面";
    }

    /**
     * Averages unscaled front and side capacity, subtracts staff effect 9 percent and course 1's
     * bonus, floors at 10, adds placement heals, then adjusts and halves. Example: (300 + 200) / 2
     * = 250, minus bonus 50 is 200, which halves to 100.
     */
    public int serviceValue() {
        int base = (frontCapacity(false) + sideCapacity(false)) / 2;
        // Staff effect 9 is taken as a percent of the average; the first floor of 10 applies
        // before each placement's computeHungerLimit is added.
        int value = base - sumEffects(9) * base / 100 - manager.priceTables[1].getBonus();
        if (value < 10)
            value = 10;
        for (int i = 0; i < placements.size(); i++)
            value += placements.elementAt(i).prototype().computeHungerLimit();
        // extras[5] is subtracted and modifiers[0][0] added before halving, and the halved value
        // is floored at 10 again.
        value = (value - extras[5] + modifiers[0][0]) / 2;
        if (value < 10)
            value = 10;
        return value;
    }

    /**
     * Starts from the recipe's plus value and the soup's power, lets a selected event adjust it,
     * then applies percents in turn on the running value: staff effect 13 down, perk categories 7
     * and 11 up. Example: 100 less 10 percent gives 90, and a 20 percent perk gives 108. Flat
     * extras and modifiers follow, then a floor of 10, then each placement's computeIncome.
     */
    public int throughputA() {
        int value = broth.getPlusValue() + 0 + environment.getPower();
        if (manager.currentStage.getSelectedEvent() != null)
            value = manager.currentStage.getSelectedEvent().getAdjusted(value);
        value -= sumEffects(13) * value / 100;
        value += sumsFor(7)[0] * value / 100;
        value += sumsFor(11)[0] * value / 100;
        value = value + extras[6] - extras[7] + modifiers[1][0];
        if (value < 10)
            value = 10;
        for (int i = 0; i < placements.size(); i++)
            value += placements.elementAt(i).prototype().computeIncome(this);
        return value;
    }

    /**
     * Recipe minus value plus soup base power, reduced in turn by staff effect 12 percent, the
     * category-6 amount percent and the category-11 rank percent, then adjusted by extras[10] and
     * modifiers[4][0]. After a floor of 10 and each placement's computeExpense, a selected event
     * applies getTierBonus, and the result is floored at 10 again.
     */
    public int throughputB() {
        int value = broth.getMinusValue() + 0 + environment.getBasePower();
        value -= sumEffects(12) * value / 100;
        value -= sumsFor(6)[0] * value / 100;
        value -= sumsFor(11)[1] * value / 100;
        value = value - extras[10] + modifiers[4][0];
        if (value < 10)
            value = 10;
        for (int i = 0; i < placements.size(); i++)
            value += placements.elementAt(i).prototype().computeExpense(this);
        if (manager.currentStage.getSelectedEvent() != null)
            value = manager.currentStage.getSelectedEvent().getTierBonus(value);
        if (value < 10)
            value = 10;
        return value;
    }

    /** 按 y 偏移排序摆放物 */
    public void sortPlacements() {
        // Exchange sort comparing each position with every later one; it leaves offsetY ascending
        // but does not keep the relative order of equal offsets.
        Vector<Placement> list = placements;
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                Placement a = list.elementAt(i);
                Placement b = list.elementAt(j);
                if (a.offsetY > b.offsetY) {
                    list.setElementAt(b, i);
                    list.setElementAt(a, j);
                }
            }
        }
    }

    /**
     * One placed building: kind indexes manager.buildings, the offsets are relative to the HUD
     * panel origin, frame and the flags go to drawRotated, and effects holds {ruleIndex} arrays
     * written by Shop.refreshBonuses.
     */
    public static class Placement {
        public int kind, offsetX, offsetY, frame;
        public byte flagX = 1, flagY = 1;
        public Vector<int[]> effects = new Vector<int[]>();

        public Placement() {
        }

        public Placement(int kind, int offsetX, int offsetY, int frame, byte flagX, byte flagY) {
            this.kind = kind;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.frame = frame;
            this.flagX = flagX;
            this.flagY = flagY;
        }

        /**
         * Copies every field and gives the copy its own effects arrays, so changing one
         * placement's effects leaves the other unchanged.
         */
        public Placement duplicate() {
            Placement copy = new Placement();
            copy.kind = kind;
            copy.offsetX = offsetX;
            copy.offsetY = offsetY;
            copy.frame = frame;
            copy.flagX = flagX;
            copy.flagY = flagY;
            copy.effects = new Vector<>();
            for (int i = 0; i < effects.size(); i++) {
                int[] source = effects.elementAt(i);
                int[] dest = new int[source.length];
                System.arraycopy(source, 0, dest, 0, source.length);
                copy.effects.add(dest);
            }
            return copy;
        }

        /**
         * Reads in the order save writes; the effects read here are replaced when Shop.load runs
         * refreshBonuses.
         */
        public void load(InputStream stream) throws IOException {
            kind = Streams.readInt(stream);
            offsetX = Streams.readInt(stream);
            offsetY = Streams.readInt(stream);
            frame = Streams.readInt(stream);
            flagX = Streams.readByte(stream);
            flagY = Streams.readByte(stream);
            int count = Streams.readInt(stream);
            effects = new Vector<>();
            for (int i = 0; i < count; i++) {
                effects.add(MathUtil.readIntArray(stream));
            }
        }

        public void save(OutputStream stream) throws IOException {
            Streams.writeInt(stream, kind);
            Streams.writeInt(stream, offsetX);
            Streams.writeInt(stream, offsetY);
            Streams.writeInt(stream, frame);
            Streams.writeByte(stream, flagX);
            Streams.writeByte(stream, flagY);
            Streams.writeInt(stream, effects.size());
            for (int i = 0; i < effects.size(); i++) {
                MathUtil.writeIntArray(stream, effects.elementAt(i));
            }
        }

        public void draw(Graphics graphics, int x, int y) {
            prototype().drawRotated(graphics, x + offsetX, y + offsetY, frame, flagX, flagY);
        }

        /**
         * Returns the building's bounds for this placement's frame at the given origin plus its
         * offsets.
         */
        public int[] locate(int x, int y) {
            return prototype().computeBounds(offsetX + x, offsetY + y, frame);
        }

        /**
         * Reads the outer class's static manager, which is set once any Shop is constructed or a
         * static Shop draw helper has run.
         */
        public Building prototype() {
            return manager.buildings[kind];
        }
    }
}
