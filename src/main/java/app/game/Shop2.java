/*
 * Keeps one entity's static data, loaded through a DataReader, together with its changing
 * progress: stage, exp, stats, served and finished counters, slot flags and streak. readExtra and
 * writeExtra save and restore that progress in a fixed field order. tick adds experience, derives
 * the stage from expForLevel thresholds through findStage, and rebuilds stats through
 * updateScores. advance and advanceWork fill counters toward limits taken from the Dish that
 * getData returns, and advance posts notices to Resources.currentStage when a limit is passed.
 * Static draw helpers build layered images from Resources tables and share a static clip rectangle
 * and scale level that stay in force until they are changed.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.NoodleRecipe;
import game.unit.Shop;
import game.unit.Soldier;
import game.unit.Soup;
import game.unit.Unit2;
import app.game2.GameManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;

public class Shop2 extends GameObject {
    public static final String[] statNames = new String[]{"平均预算", "吃饭速度", "排队极限"};
    /**
     * Slot 0 holds a one-element text array and slot 1 a three-int style array; chooseReply
     * overwrites both in place and returns this same array, so a caller must read the result
     * before the next call.
     */
    private static Object[] scratch = new Object[]{new String[]{""}, new int[]{0, GameManager.textColor, 1}};
    /**
     * Indexed [rankIndex][tier][candidate]; rollResult accepts a candidate when a roll from
     * MathUtil.randomInt(101) is below its entry, so larger entries make that candidate likelier.
     */
    private static final int[][][] rankWeights = {
        new int[][]{{-1, 40, 60}, {-1, 70, 30}, {-1, 95, 5}, {5, 90, 5}},
        new int[][]{{-1, 60, 40}, {3, 77, 20}, {10, 85, 5}, {20, 75, 5}},
        new int[][]{{10, 80, 20}, {20, 70, 10}, {35, 62, 3}, {50, 47, 3}},
        new int[][]{{20, 70, 10}, {40, 57, 3}, {60, 38, 2}, {80, 18, 2}},
        new int[][]{{30, 67, 3}, {60, 38, 2}, {80, 19, 1}, {90, 9, 1}}
    };
    /**
     * Clip rectangle stored by setBoost as x, y, width, height; drawLayers applies it only to
     * icon, frame and plate layers, and only while boostActive is set.
     */
    private static boolean boostActive = false;
    private static int[] boostValues = new int[4];
    /**
     * -1 means unset; any other value picks the column of frame layers in drawLayers.
     */
    private static int boostScale = -1;
    public int imageId;
    public String name;
    public int level;
    public int grade;
    public int rarity;
    public String description;
    public int count;
    public int[][] slotTable;
    public int kind;
    private int rankIndex;
    public int[] baseStats;
    public int[] maxStats;
    public int[] tagIds;
    public long exp;
    public int stage;
    public byte mood;
    public byte health;
    public int[] stats;
    public int[] scores;
    public int served;
    public int finished;
    public int rest;
    public int dataIndex;
    public byte[] flags;
    public int streak;

    /**
     * The clip stays on for every later drawLayers call until clearBoost is called.
     */
    public static void setBoost(int x, int y, int w, int h) {
        boostValues[0] = x;
        boostValues[1] = y;
        boostValues[2] = w;
        boostValues[3] = h;
        boostActive = true;
    }

    /**
     * Each layer row gives the source in [1], source x and y in [2] and [3], width and height in
     * [4] and [5], screen offsets in [6] and [7] and flip flags in [8] and [9]. Rows with a
     * negative source, an unmatched source, source 3 with frameStep -1 or source 4 with a null
     * decoration draw nothing. Any exception stops the remaining layers without a report.
     */
    public static void drawLayers(Graphics g, int x, int y, int frameIndex, int iconIndex, int plateIndex, int frameStep, int layoutIndex, int variant, Decoration decoration, float scale) {
        // Image used by source-3 layers, chosen through entry (0, 0) of sheet table 17.
        Image stepImage = Resources.sheets.images[Resources.sheets.tables[17].lookup(0, 0)[1]];
        int[][] layers = Resources.icons.tables[layoutIndex].variants(variant);
        try {
            for (int i = 0; i < layers.length; i++) {
                int[] layer = layers[i];
                // layer[1] selects which image source this layer is drawn from
                int source = layer[1];
                if (source >= 0) {
                    Image image = null;
                    int srcX = layer[2];
                    int srcY = layer[3];
                    if (source == 0) {
                        image = Resources.icons.images[iconIndex];
                    }
                    else if (source == 1) {
                        image = Resources.frames.images[frameIndex];
                        // With a scale level set, the frame source x becomes a column index times
                        // the layer width: width 40 and level 2 give srcX 80.
                        if (Shop2.boostScale != -1) {
                            srcX = layer[4] * Shop2.boostScale;
                        }
                    }
                    else if (source == 2) {
                        image = Resources.plates.images[plateIndex];
                    }
                    else if (source == 3 && frameStep != -1) {
                        // frameStep cycles over four columns of the step image: frameStep 5 gives
                        // column 1, so srcX equals one layer width.
                        int step = frameStep % 4;
                        srcX = layer[4] * step;
                        image = stepImage;
                    }
                    else if (source == 4 && decoration != null) {
                        image = Resources.decorSprites.images[decoration.height];
                    }
                    else if (source == 5) {
                        image = Resources.icons.images[200];
                    }
                    else if (source == 6) {
                        image = Resources.icons.images[201];
                    }

                    if (image != null) {
                        if (Shop2.boostActive && (source == 0 || source == 1 || source == 2)) {
                            g.setClip(Shop2.boostValues[0], Shop2.boostValues[1], Shop2.boostValues[2], Shop2.boostValues[3]);
                        }

                        // Builds a flip mask of 1, 2 or 3 from the two flags; it is reset to 0
                        // after drawing so that later draws on the same Graphics are not flipped.
                        int flip = layer[8] * 1 + layer[9] * 2;
                        if (flip != 0) {
                            g.setFlip(flip);
                        }

                        g.drawRegion(image, 0 + (layer[6] + x), 0 + (layer[7] + y), srcX, srcY, layer[4], layer[5]);
                        if (flip != 0) {
                            g.setFlip(0);
                        }

                        if (Shop2.boostActive && (source == 0 || source == 1 || source == 2)) {
                            g.resetClip();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Type 1 uses the blue palette and draws a meter bar plus the text; any other type uses the
     * orange palette and draws meter bars from value, adding 100 when value is negative and
     * drawing a second bar when it is not.
     */
    public static void drawLabel(Graphics g, int x, int y, int type, String text, int value) {
        g.setColor(type == 1 ? Graphics.rgb(7, 99, 154) : Graphics.rgb(177, 75, 24));
        g.fillRect(x, y, 82, 16);
        g.setColor(type == 1 ? Graphics.rgb(7, 99, 154) : Graphics.rgb(177, 75, 24));
        g.fillRect(x, y, 82, 16);
        g.setColor(type == 1 ? Graphics.rgb(105, 207, 250) : Graphics.rgb(255, 220, 97));
        g.fillRect(x + 1, y + 1, 80, 14);
        MathUtil.drawGradientBox(g, x + 2, y + 2, 79, 13, type == 1 ? MathUtil.rgb(3, 199, 255) : MathUtil.rgb(255, 184, 0), type == 1 ? MathUtil.rgb(183, 255, 255) : MathUtil.rgb(255, 254, 152), 1);
        if(type == 1) {
            Resources.meters.drawBar(g, x + 1, y + 2 - 1, 88, type == 1 ? 0 : 1);
            if(text != null && text.length() > 0) {
                g.setColor(255, 255, 255);
                g.drawString(text, x + 50, y + 3, type == 1 ? Graphics.rgb(7, 99, 154) : Graphics.rgb(177, 75, 24), 2);
            }
        }
        else if(value < 0) {
            Resources.meters.drawBar(g, x + 2, y + 2, 33, value + 100);
        }
        else {
            Resources.meters.drawBar(g, x + 2, y + 2, 33, value);
            Resources.meters.drawBar(g, x + 32, y + 2, 32, value);
        }
    }

    /**
     * Passing -1 makes frame layers use their stored source x again.
     */
    public static void setScaleLevel(int scaleLevel) {
        Shop2.boostScale = scaleLevel;
    }

    public static void clearBoost() {
        Shop2.boostActive = false;
    }

    /**
     * stats, scores and flags stay null until reset or readExtra fills them.
     */
    public Shop2() {
        this.mood = 0;
        this.health = 1;
        this.stage = 1;
    }

    /**
     * Rebuilds derived stats after a stage change. stats[0] gains 50 per stage, stats[1] starts at
     * baseStats[1]*100 and grows by baseStats[1]*1900 scaled by MathUtil.percentOf(stage,
     * cap)/100, and stats[2] gains 100 per full four stages. Scores are kept times 100, as
     * getScore shows, and gain 1000 per stage only when positive, so a zero max stat stays zero.
     */
    private void updateScores() {
        int i = 0;
        this.stats[0] = this.baseStats[0] + (this.stage * 50);
        this.stats[1] = this.baseStats[1] * 100;
        this.stats[1] += this.baseStats[1] * 1900 * MathUtil.percentOf(((long)this.stage), ((long)this.getStageCap())) / 100;
        this.stats[2] = this.baseStats[2] * 100 + (this.stage / 4) * 100;
        while(i < this.scores.length) {
            this.scores[i] = this.maxStats[i] * 100;
            if(this.scores[i] > 0) {
                this.scores[i] = this.scores[i] + (this.stage * 1000);
            }

            ++i;
        }
    }

    public int getCapacity() {
        return this.stage * 10000;
    }

    /**
     * base equals 15 * L * L, because (L + L) * 5L * 15 / 10 = 15L²; the Dish's typeId then adds a
     * tenth of base per step. For L = 2 and typeId 0: base 60, plus 6, gives 66.
     */
    public long expForLevel(long targetLevel) {
        long base = (targetLevel / 1L + targetLevel) * (5L * targetLevel) * 15L / 10L;
        return base + base / 10L * (this.getData().typeId + 1);
    }

    /**
     * The unit's name becomes the notice text when the serving phase completes.
     */
    public void addProgress(int amount, Unit2 unit) {
        this.advance(amount, unit.name);
    }

    /**
     * Runs in two phases. Until served reaches the Dish cost, amount goes to served, which is
     * capped at cost, and one notice for slot 0 carries the text. Once full, amount goes to streak
     * instead, and the threshold grows with the first active slot: with cost 100 and slot 0,
     * streak must exceed 200 before it resets and a notice for that slot is posted. With no active
     * slot the streak is cleared.
     */
    public void advance(int amount, String text) {
        int cost = this.getData().getCost();
        if(this.isFull()) {
            int slot = this.findActiveSlot();
            if(!MathUtil.isValidIndex(this.flags, slot)) {
                this.streak = 0;
                return;
            }

            this.streak += amount;
            if((cost * (slot + 2)) < this.streak) {
                this.streak = 0;
                Resources.currentStage.addNotice(this, slot, "");
            }
        }
        else {
            this.served += amount;
            if(cost <= this.served) {
                this.served = cost;
                Resources.currentStage.addNotice(this, 0, text);
            }
        }
    }

    /**
     * Field order must match the record layout of the data source.
     */
    @Override
    public void load(DataReader reader) {
        this.typeId = reader.readInt();
        this.name = reader.readString();
        this.imageId = reader.readInt();
        this.level = reader.readInt();
        this.grade = reader.readInt();
        this.kind = reader.readInt();
        this.rarity = reader.readInt();
        this.rankIndex = reader.readInt();
        this.baseStats = reader.readIntArray();
        this.tagIds = reader.readIntArray();
        this.maxStats = reader.readIntArray();
        this.description = reader.readString();
        this.count = reader.readInt();
        this.slotTable = reader.readIntMatrix();
    }

    /**
     * Must read in the same order that writeExtra writes; changing one method requires the same
     * change in the other.
     */
    @Override
    public void readExtra(InputStream stream) throws IOException {
        this.mood = Streams.readByte(stream);
        this.health = Streams.readByte(stream);
        this.stage = Streams.readInt(stream);
        this.exp = Streams.readLong(stream);
        this.stats = MathUtil.readIntArray(stream);
        this.scores = MathUtil.readIntArray(stream);
        this.rest = Streams.readInt(stream);
        this.served = Streams.readInt(stream);
        this.finished = Streams.readInt(stream);
        this.flags = MathUtil.readBytes(stream);
        this.streak = Streams.readInt(stream);
    }

    @Override
    public void writeExtra(OutputStream stream) throws IOException {
        Streams.writeByte(stream, this.mood);
        Streams.writeByte(stream, this.health);
        Streams.writeInt(stream, this.stage);
        Streams.writeLong(stream, this.exp);
        MathUtil.writeIntArray(stream, this.stats);
        MathUtil.writeIntArray(stream, this.scores);
        Streams.writeInt(stream, this.rest);
        Streams.writeInt(stream, this.served);
        Streams.writeInt(stream, this.finished);
        MathUtil.writeBytes(stream, this.flags);
        Streams.writeInt(stream, this.streak);
    }

    /**
     * Draws two labels 94 pixels apart: type 0 shows a meter from tagIds[2], and type 1 shows the
     * title.
     */
    public void drawPanel(Graphics g, int x, int y) {
        Resources.sheets.drawFrame(g, x + 2, y, 49);
        int i = 0;
        while(i < 2) {
            Shop2.drawLabel(g, i * 94 + x + 52 + 2, y - 2, i, this.getTitle(), this.tagIds[2]);
            ++i;
        }

        Resources.meters.drawBar(g, x + 90 + 52 - 5, y + 2 + 1 - 2, 123);
    }

    public void drawItem(Graphics g, int x, int y, int frame) {
        this.drawSprite(g, x, y, frame, 1);
    }

    /**
     * The layout row comes from frame table 0; each frame moves the source x one cell width to the
     * right.
     */
    public void drawSprite(Graphics g, int x, int y, int frame, int row) {
        int[] layout = Resources.frames.tables[0].lookup(row, 0);
        Image image = Resources.frames.images[this.imageId];
        int flip = layout[8] * 1 + layout[9] * 2;
        if(flip != 0) {
            g.setFlip(flip);
        }

        g.drawRegion(image, layout[6] + x, layout[7] + y, layout[2] + layout[4] * frame, layout[3], layout[4], layout[5]);
        if(flip != 0) {
            g.setFlip(0);
        }
    }

    /**
     * Passes -1 as frameStep, so source-3 layers are skipped.
     */
    public void drawAtCell(Graphics g, int x, int y, int layoutIndex, int variant, Decoration decoration) {
        Shop2.drawLayers(g, x, y, this.imageId, this.level, this.grade, -1, layoutIndex, variant, decoration, 1.0F);
    }

    public void drawAt(Graphics g, int x, int y, int frameStep, int layoutIndex, int variant, Decoration decoration) {
        Shop2.drawLayers(g, x, y, this.imageId, this.level, this.grade, frameStep, layoutIndex, variant, decoration, 1.0F);
    }

    /**
     * Returns true only on the call that brings finished up to the Dish bonus; after that finished
     * equals bonus, so later calls return false.
     */
    public boolean advanceWork(int amount) {
        int bonus = this.getData().bonus;
        if(this.finished < bonus) {
            this.finished += amount;
            if(bonus <= this.finished) {
                this.finished = bonus;
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * tagIds[0] is compared with a recipe fineness index, tagIds[1] with a shape index, and
     * tagIds[2] with a soup index.
     */
    public boolean hasTag(int fineIndex, int shapeIndex) {
        return this.tagIds[0] == fineIndex && this.tagIds[1] == shapeIndex;
    }

    public boolean matchesTopic(NoodleRecipe recipe) {
        return this.hasTag(recipe.fineIndex, recipe.shapeIndex);
    }

    public boolean likes(Soup soup) {
        return this.isKind(soup.dominantIndex());
    }

    /**
     * Unless forced or finished, returns a blank reply. Otherwise it counts soup matches (0 or 1)
     * and noodle matches (0 to 2). ready needs a Soldier.estimateChance of at least 30 when
     * forced, or at least getRecoverValue otherwise, and is false without a shop.
     */
    public Object[] chooseReply(NoodleRecipe recipe, Soup soup, Shop shop, boolean forced) {
        String[] texts = (String[]) Shop2.scratch[0];
        int[] styles = (int[]) Shop2.scratch[1];
        Object[] result;
        if(!forced && !this.isFinished()) {
            texts[0] = "";
            styles[0] = 0;
            styles[1] = Graphics.rgb(255, 0, 0);
            styles[2] = 0;
            result = Shop2.scratch;
        }
        else {
            int soupMatch;
            if(soup != null && soup.dominantIndex() == this.tagIds[2]) {
                soupMatch = 1;
            }
            else {
                soupMatch = 0;
            }

            int noodleMatch;
            if(recipe != null && recipe.fineIndex == this.tagIds[0]) {
                noodleMatch = 1;
            }
            else {
                noodleMatch = 0;
            }

            if(recipe != null && recipe.shapeIndex == this.tagIds[1]) {
                ++noodleMatch;
            }

            boolean ready;
            if(shop != null) {
                int chance = Soldier.estimateChance(shop, this, false);
                if(forced) {
                    ready = 30 <= chance;
                }
                else {
                    ready = this.getRecoverValue() <= chance;
                }
            }
            else {
                ready = false;
            }

            boolean disliked = false;
            // A total of 3 means the soup, fineness and shape all match.
            if(3 <= soupMatch + noodleMatch) {
                if(ready) {
                    texts[0] = "这个我很喜欢!!";
                    styles[0] = 2;
                    styles[1] = Graphics.rgb(255, 0, 0);
                    styles[2] = 0;
                }
            }
            else if(soupMatch > 0 && noodleMatch > 0) {
                if(ready) {
                    texts[0] = "我要喜欢的组合";
                    styles[0] = 3;
                    styles[1] = Graphics.rgb(0, 0, 255);
                    styles[2] = 0;
                }
            }
            else if(soupMatch > 0) {
                if(ready) {
                    texts[0] = "这汤我很中意";
                    styles[0] = 0;
                    styles[1] = GameManager.textColor;
                    styles[2] = 1;
                }
            }
            else if(noodleMatch <= 0) {
                texts[0] = "唔…";
                styles[0] = 1;
                styles[1] = GameManager.textColor;
                styles[2] = 1;
                disliked = true;
            }
            else if(ready) {
                texts[0] = noodleMatch == 1 ? "这面真是不错" : "我喜欢这面";
                styles[0] = 0;
                styles[1] = GameManager.textColor;
                styles[2] = 1;
            }

            // Every matching branch writes text only when ready, so a match without readiness
            // always gets this hesitant reply instead.
            if(!ready && !disliked) {
                texts[0] = "虽然很喜欢…";
                styles[0] = 1;
                styles[1] = GameManager.textColor;
                styles[2] = 1;
            }

            result = Shop2.scratch;
        }

        return result;
    }

    public void drawSpritePlaceholder(Graphics g, int x, int y) {
        this.drawSprite(g, x, y, 0, 1);
    }

    public boolean isKind(int soupIndex) {
        return this.tagIds[2] == soupIndex;
    }

    /**
     * Rebuilds state for stage 1: stats here get no per-stage bonuses, and the flags array has one
     * entry per slotTable row, all set to 1, so findActiveSlot starts at slot 0.
     */
    @Override
    public void reset() {
        this.mood = 0;
        this.stage = 1;
        this.exp = 0;
        this.stats = new int[this.baseStats.length];
        this.stats[0] = this.baseStats[0];
        this.stats[1] = this.baseStats[1] * 100;
        this.stats[2] = this.baseStats[2] * 100;
        this.scores = new int[this.maxStats.length];
        int i = 0;
        while(i < this.scores.length) {
            this.scores[i] = this.maxStats[i] * 100;
            ++i;
        }

        this.served = 0;
        this.finished = 0;
        this.rest = 0;
        this.flags = new byte[this.slotTable.length];
        i = 0;
        while(i < this.flags.length) {
            this.flags[i] = 1;
            ++i;
        }

        this.streak = 0;
    }

    public int getScore(int index) {
        return this.scores[index] / 100;
    }

    public Dish getData() {
        return Resources.dishes[this.dataIndex];
    }

    public boolean isFull() {
        return this.getData().getCost() <= this.served;
    }

    public int getProgressPercent() {
        return MathUtil.percentOf(((long)this.served), ((long)this.getData().getCost()));
    }

    /**
     * The stage never rises past getStageCap; when the stage is already at the cap before exp is
     * added, exp is pinned to the cap threshold. Returns how many stages were gained.
     */
    public int tick(int gainedExp) {
        int levelsGained = 0;
        if(this.isMaxStage()) {
            this.exp = this.expForLevel(((long)this.getStageCap()));
            this.stage = this.getStageCap();
        }
        else {
            this.exp += ((long)gainedExp);
            // findStage can return more than the cap, so the result is clamped; gains that cross
            // no threshold return 0 and leave stats unchanged.
            int newStage = Math.min(this.findStage(), this.getStageCap());
            int diff = newStage - this.stage;
            if(diff > 0) {
                this.stage = newStage;
                this.updateScores();
                levelsGained = diff;
            }
        }

        return levelsGained;
    }

    /**
     * Returns the first index whose flag is 1, or -1 when none is.
     */
    public int findActiveSlot() {
        int slot = -1;
        int i = 0;
        while(i < this.flags.length) {
            if(this.flags[i] == 1) {
                slot = i;
                break;
            }
            else {
                ++i;
            }
        }

        return slot;
    }

    /**
     * Reports streak as a percentage of the threshold that advance uses, (slot + 2) * cost; it is
     * 100 when no slot is active.
     */
    public int getChance() {
        int percent = 100;
        int slot = this.findActiveSlot();
        if(MathUtil.isValidIndex(this.flags, slot)) {
            int cost = this.getData().getCost();
            percent = MathUtil.percentOf(((long)this.streak), ((long)((slot + 2) * cost)));
        }

        return percent;
    }

    public boolean isFinished() {
        return this.getData().bonus <= this.finished;
    }

    public int getFinishPercent() {
        return MathUtil.percentOf(((long)this.finished), ((long)this.getData().bonus));
    }

    /**
     * Rises by one every five stages and is capped at 50: baseCost 40 at stage 60 gives 52, which
     * becomes 50.
     */
    public int getRecoverValue() {
        int value = this.getData().baseCost + this.stage / 5;
        return 50 >= value ? value : 50;
    }

    /**
     * Makes up to 1000 tries, each picking a candidate with MathUtil.randomInt and keeping it when
     * a second roll is below its weight; if no try succeeds the result is 0.
     */
    public int rollResult() {
        int result = 0;
        // Tier 0 is stages below 11, tier 1 is 11 to 29, tier 2 is 30 to 98, and tier 3 is 99 and
        // above.
        int tier = 99 <= this.stage ? 3 : 30 <= this.stage && this.stage < 99 ? 2 : 11 <= this.stage && this.stage < 30 ? 1 : 0;
        int[] weights = Shop2.rankWeights[this.rankIndex][tier];
        for(int attempt = 0; attempt < 1000; attempt++) {
            int candidate = MathUtil.randomInt(weights.length);
            if(MathUtil.randomInt(101) < weights[candidate]) {
                result = candidate;
                break;
            }
        }

        return result;
    }

    /**
     * Joins column 0 of the fineness row with column 3 of the shape row.
     */
    public String getTitle() {
        return (String) NoodleRecipe.fineness[this.tagIds[0]][0] + (String) NoodleRecipe.shapes[this.tagIds[1]][3];
    }

    public String getDescription() {
        return Soup.labels[this.tagIds[2]][0];
    }

    public int getBonus() {
        int bonus = this.kind == 2 ? 4 : 0;
        return bonus;
    }

    public int getStage() {
        return this.stage;
    }

    public int getStageCap() {
        return 99;
    }

    /**
     * Returns the highest level whose threshold is at most exp, and never less than 1. With typeId
     * 0, levels 2 and 3 need 66 and 148, so exp 70 gives 2. There is no upper bound here; tick
     * applies the cap.
     */
    public int findStage() {
        int next = 1;
        int reached = 1;
        while(true) {
            ++next;
            if(this.expForLevel(((long)next)) > this.exp) {
                break;
            }

            reached = next;
        }

        return reached;
    }

    /**
     * Percentage of exp within the current stage's span; at the cap it reports 100.
     */
    public int getStageProgress() {
        int percent;
        if(this.isMaxStage()) {
            percent = 100;
        }
        else {
            long span = this.expForLevel(((long)(this.stage + 1))) - this.expForLevel(((long)this.stage));
            percent = MathUtil.percentOf(this.exp - this.expForLevel(((long)this.stage)), span);
        }

        return percent;
    }

    /**
     * The expression simplifies to expForLevel(stage + 1) - exp; at the cap it is 0.
     */
    public long getRemainingExp() {
        long remaining = 0;
        if(!this.isMaxStage()) {
            remaining = this.expForLevel(((long)(this.stage + 1))) - this.expForLevel(((long)this.stage)) - (this.exp - this.expForLevel(((long)this.stage)));
        }

        return remaining;
    }

    public boolean isMaxStage() {
        return this.getStageCap() <= this.stage;
    }
}
