/*
 * Models a soup that is either a fixed recipe picked by cardIndex or a generic soup built from
 * chef indices in slots, with eight level values and a four-value taste balance. Power, name and
 * label are derived from that state: a valid recipe overrides the slot-based price sums and the
 * generated name. Levels can be cut by a percentage bonus taken from the current stage's squads
 * and the board owned by target, and levels map to tiers through thresholds. write and read
 * persist the state in one fixed field order, and the static drawing helpers render the two
 * strongest tastes and a badge for the dominant level.
 */
package game.unit;

import app.game2.GameManager;
import game.map.Board;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;
import app.game.Chef;
import app.game.Equipment;
import app.game.Hero;
import app.game.NoodleRecipe;
import base.util.MathUtil;
import app.save.Dialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Soup {
   public static final int[] order = new int[]{0, 1, 2, 3};
   public static final String[][] labels = new String[][]{{"酱油", ""}, {"味增", ""}, {"猪骨", ""}, {"盐", ""}, {"鱼", "海的"}, {"味道", "深邃"}, {"香味", "芳醇"}, {"浓厚", "特浓"}};
   public static final String[] names = new String[]{"酱油", "味增", "猪骨", "盐", "鱼", "味道", "香味", "浓度"};
   /**
    * Upper bounds of the tiers; levelIndex returns the first index whose bound is at least the
    * level, giving tiers 0 to 8.
    */
   public static final int[] thresholds = new int[]{50, 80, 120, 200, 240, 300, 400, 500, 600};
   /**
    * Indexed by chef.bonus2 in applyEffect, so that value must be 0 to 3.
    */
   public static final int[] deltas = new int[]{0, 5, 15, 40};
   /**
    * Result buffer shared by every topTwo call; each call overwrites it.
    */
   private static int[] topIndices = new int[]{-1, -1};
   /**
    * Set by every constructor; the static draw helpers dereference it, so a Soup must have been
    * constructed before they run.
    */
   private static GameManager game;
   public byte mode = 0;
   public byte state = 1;
   public int cardIndex = -1;
   /**
    * Empty means no generated name yet; getName fills it and write persists it.
    */
   private String cachedName = "";
   /**
    * Eight level values; dominantIndex only compares the first four.
    */
   private int[] levels = new int[8];
   /**
    * Four taste values that applyEffect keeps within 0..100.
    */
   public int[] balance = new int[4];
   /**
    * Indices into game.chefs, with -1 marking an empty slot.
    */
   public int[] slots;
   /**
    * Owner given to read; bonusPercent only uses it when it is a Shop or a Unit2.
    */
   public Object target;
   public int totalPower;

   /**
    * A valid card replaces the slot sum entirely. A true flag selects sale prices, a false one
    * material costs.
    */
   private int sumPower(boolean useStep) {
      int power = 0;
      if (this.getCard() != null) {
         NoodleRecipe recipe = this.getCard();
         power = useStep ? recipe.slot : recipe.step;
      } else {
         // Invalid or -1 entries are skipped, so an empty soup sums to 0, while a chef index
         // placed twice is counted twice.
         for (int i = 0; i < this.slots.length; i++) {
            if (MathUtil.isValidIndex(game.chefs, this.slots[i])) {
               Chef chef = game.chefs[this.slots[i]];
               power += useStep ? chef.getSalePrice() : chef.getMaterialCost();
            }
         }
      }

      return power;
   }

   public Soup() {
      this.init(8);
   }

   public Soup(int size) {
      this.init(size);
   }

   private void init(int size) {
      game = GameManager.getInstance();
      this.cardIndex = -1;
      this.levels = new int[8];
      this.slots = new int[size];

      for (int i = 0; i < this.slots.length; i++) {
         this.slots[i] = -1;
      }

      this.balance = new int[4];
      // A new soup starts with the whole balance in the first taste: 100, 0, 0, 0.
      this.balance[0] = 100;
   }

   /**
    * Returns 9999 in every case, so it serves as the upper clamp for stored and reduced levels.
    */
   private int maxLevel() {
      if (game != null && game.currentStage == null) {
      }
      return 9999;
   }

   private String buildName() {
      // indexOf removes duplicates, so a chef placed in several slots contributes its category
      // once.
      Vector<Chef> uniqueChefs = new Vector<Chef>();

      for (int i = 0; i < this.slots.length; i++) {
         if (MathUtil.isValidIndex(game.chefs, this.slots[i])) {
            Chef chef = game.chefs[this.slots[i]];
            if (uniqueChefs.indexOf(chef) < 0) {
               uniqueChefs.add(chef);
            }
         }
      }

      int peakIndex = this.dominantIndex();
      int bestIndex = -1;
      int bestScore = Integer.MIN_VALUE;

      // Picks the chef with the strictly greatest positive value at the dominant taste index; on a
      // tie the earlier chef stays.
      for (int i = 0; i < uniqueChefs.size(); i++) {
         Chef chef = uniqueChefs.elementAt(i);
         int score = chef.getCellValue(peakIndex);
         if (score > 0 && bestScore < score) {
            bestIndex = i;
            bestScore = score;
         }
      }

      String name = "";
      if (MathUtil.isValidIndex(uniqueChefs, bestIndex)) {
         name = name + uniqueChefs.elementAt(bestIndex).category;
         uniqueChefs.removeElementAt(bestIndex);
         if (uniqueChefs.size() > 0) {
            // The second category comes from a random other chef, which is why getName caches the
            // result.
            int extraIndex = MathUtil.randomInt(uniqueChefs.size());
            name = name + uniqueChefs.elementAt(extraIndex).category;
         }
      } else {
         // When no chef scores above zero, up to two categories are taken in shuffled order.
         int[] indices = MathUtil.shuffledIndices(uniqueChefs.size());

         for (int ix = 0; ix < indices.length && ix < 2; ix++) {
            name = name + uniqueChefs.elementAt(indices[ix]).category;
         }
      }

      return name + "汤";
   }

   public int sumLevels() {
      int total = 0;

      for (int i = 0; i < this.levels.length; i++) {
         total += this.levels[i];
      }

      return total;
   }

   /**
    * Clamps the stored value in place to 0..maxLevel, then with apply subtracts
    * bonusPercent(index) percent and clamps again.
    */
   public int levelOf(int index, boolean apply) {
      if (this.levels[index] < 0) {
         this.levels[index] = 0;
      }

      if (this.maxLevel() < this.levels[index]) {
         this.levels[index] = this.maxLevel();
      }

      int level = this.levels[index];
      if (apply) {
         // Integer arithmetic: level 200 with a bonus of 25 gives 200 - 50 = 150; a bonus above
         // 100 goes negative and is clamped to 0 below.
         level -= this.bonusPercent(index) * level / 100;
      }

      if (level < 0) {
         level = 0;
      }

      if (this.maxLevel() < level) {
         level = this.maxLevel();
      }

      return level;
   }

   public void addLevel(int index, int delta) {
      this.levels[index] += delta;
      if (this.levels[index] < 0) {
         this.levels[index] = 0;
      }

      if (this.maxLevel() < this.levels[index]) {
         this.levels[index] = this.maxLevel();
      }
   }

   /**
    * The chef's reserve taste gains deltas[bonus2] and the others lose it; with balance 100,0,0,0,
    * reserve 2 and bonus2 2, the result is 85,0,15,0 after clamping. A reserve outside 0..3 lowers
    * all four.
    */
   public void applyEffect(Chef chef) {
      int i;
      for (i = 0; i < this.balance.length; i++) {
         if (i == chef.reserve) {
            this.balance[i] += deltas[chef.bonus2];
         } else {
            this.balance[i] = this.balance[i] - deltas[chef.bonus2];
         }
      }

      for (i = 0; i < this.balance.length; i++) {
         if (100 < this.balance[i]) {
            this.balance[i] = 100;
         }

         if (this.balance[i] < 0) {
            this.balance[i] = 0;
         }
      }
   }

   /**
    * Fields must be read in the same order write emits them; state and totalPower are not stored.
    */
   public void read(InputStream in, Object src) throws IOException {
      this.target = src;
      this.cachedName = Streams.readString(in);
      this.levels = MathUtil.readIntArray(in);
      this.slots = MathUtil.readIntArray(in);
      this.balance = MathUtil.readIntArray(in);
      this.cardIndex = Streams.readInt(in);
      this.mode = Streams.readByte(in);
   }

   public void write(OutputStream out) throws IOException {
      Streams.writeString(out, this.cachedName);
      MathUtil.writeIntArray(out, this.levels);
      MathUtil.writeIntArray(out, this.slots);
      MathUtil.writeIntArray(out, this.balance);
      Streams.writeInt(out, this.cardIndex);
      Streams.writeByte(out, this.mode);
   }

   public void draw(Graphics g, int x, int y) {
      this.drawWithTaste(g, x, y, 255);
   }

   public void drawWithTaste(Graphics g, int x, int y, int tasteAlpha) {
      drawIngredientRow(g, x, y, tasteAlpha, this.balance);
   }

   /**
    * Draws the base frame, then up to two highlight layers for the strongest nonzero tastes at
    * tasteAlpha, then a top layer.
    */
   public static void drawIngredientRow(Graphics g, int x, int y, int tasteAlpha, int[] tasteValues) {
      int savedColor = g.getColor();
      int savedAlpha = g.getAlpha();
      int savedTransform = g.getTransform();
      game.sprites.drawSprite(g, x, y, 90, 0, 0);

      try {
         int[] topIndices = topTwo(tasteValues);

         for (int i = 0; i < topIndices.length; i++) {
            if (topIndices[i] != -1 && tasteValues[topIndices[i]] != 0) {
               MathUtil.setAlpha(g, tasteAlpha);
               game.sprites.drawSprite(g, x, y, 90, topIndices[i], 1);
               MathUtil.resetAlpha(g);
            }
         }
      } finally {
         // Restored in finally so the alpha change cannot leak into later drawing even if a
         // highlight throws.
         g.restore(savedColor, savedAlpha, savedTransform);
      }

      // Drawn after the restore, so the top layer uses the caller's color, alpha and transform.
      game.sprites.drawSprite(g, x, y, 90, 0, 2);
   }

   public boolean hasBonus(int totalLevel) {
      return this.bonusPercent(totalLevel) > 0;
   }

   /**
    * Sums record.priority over area 1 squad placements whose category equals the argument, then
    * lowers that sum by a percentage from the owning board's equipment and staff.
    */
   public int bonusPercent(int totalLevel) {
      int bonusCount = 0;
      Board board = null;
      if (this.target instanceof Shop) {
         board = ((Shop)this.target).store;
      }

      // Checked after Shop, so a target matching both uses the Unit2 board.
      if (this.target instanceof Unit2) {
         board = ((Unit2)this.target).skills;
      }

      // A stage with a serve worker of type 4, feature 1 disabled, or no usable board yields 0.
      if (board != null && game.currentStage.findServeWorker(4) == null && game.currentStage.isFeatureEnabled(1)) {
         Vector<Board> boards = game.currentStage.getArea(1).squads;

         int i;
         for (i = 0; i < boards.size(); i++) {
            Board curBoard = boards.elementAt(i);
            if (curBoard.unit != null) {
               for (int j = 0; j < curBoard.unit.placements.size(); j++) {
                  Hero.Record record = curBoard.unit.placements.elementAt(j);
                  if (record.category == totalLevel) {
                     bonusCount += record.priority;
                  }
               }
            }
         }

         // percentage by which the bonus is reduced
         int reduction = 0;

         Equipment equip;
         for (i = 0; i < board.unitTiles.size(); i++) {
            equip = board.unitTiles.elementAt(i).connector.worker.getType();
            if (equip != null && equip.type == 3 && equip.rank == 10) {
               reduction += equip.quantity;
            }
         }

         for (i = 0; i < board.staffList.size(); i++) {
            reduction += board.staffList.elementAt(i).layout.getSkillBonus(20);
         }

         // A sum of 30 with reduction 50 becomes 30 - 15 = 15; a reduction above 100 goes negative
         // and is clamped below.
         bonusCount -= bonusCount * reduction / 100;
      }

      if (bonusCount < 0) {
         bonusCount = 0;
      }

      return bonusCount;
   }

   public int tierOf(int index, boolean apply) {
      return levelIndex(this.levelOf(index, apply));
   }

   /**
    * Only generic soups raise each of the stage's eight slot counts to at least this soup's
    * unreduced level; counts are never lowered.
    */
   public void syncStock() {
      if (this.getCard() == null) {
         for (int i = 0; i < 8; i++) {
            int[] slots = game.currentStage.slotCounts[1];
            int level = this.levelOf(i, false);
            if (slots[i] < level) {
               slots[i] = level;
            }
         }
      }
   }

   public void drawWithHeader(Graphics g, int boardId, int y, int x) {
      drawBadge(g, boardId, y, x, this.dominantIndex());
   }

   public static void drawBadge(Graphics g, int boardId, int y, int boardStartX, int index) {
      // Centers the 74-pixel panel in a span of width boardStartX starting at boardId: 10 and 100
      // give x = 10 + 13 = 23.
      int x = boardId + (boardStartX - 74) / 2;
      g.setColor(255, 255, 112);
      int borderLength = 70;
      g.fillRect(x + 2, y + 2, borderLength, 13.0F);
      int headerHeight = 17;
      Dialog.drawPanel(g, x, y, 74, headerHeight, 0);
      x += 4;
      // The first sprite goes 4 pixels into the panel and the second 32 pixels further right.
      game.sprites.drawSprite(g, x, y + 2 - 1 + 1, 32, index);
      x += 32;
      game.sprites.drawSprite(g, x, y + 2 + 1, 203);
   }

   public int tierWithDiscount(int index) {
      return this.tierOf(index, true);
   }

   /**
    * Level 130 exceeds 120 but not 200, giving tier 3; anything above 600 shares the last tier, 8,
    * with 501..600.
    */
   private static int levelIndex(int level) {
      for (int i = 0; i < thresholds.length; i++) {
         if (level <= thresholds[i]) {
            return i;
         }
      }

      return thresholds.length - 1;
   }

   public boolean isGeneric() {
      return this.getCard() == null;
   }

   public NoodleRecipe getCard() {
      return MathUtil.isValidIndex(game.recipes, this.cardIndex) ? game.recipes[this.cardIndex] : null;
   }

   public int getPower() {
      return this.sumPower(true);
   }

   public int getBasePower() {
      return this.sumPower(false);
   }

   public String getLabel() {
      return labels[this.dominantIndex()][0];
   }

   /**
    * Strict comparison keeps the lowest index on ties, so all-zero levels give 0.
    */
   public int dominantIndex() {
      int dominant = 0;
      int maxLevel = Integer.MIN_VALUE;

      for (int i = 0; i < this.levels.length / 2; i++) {
         if (maxLevel < this.levels[i]) {
            maxLevel = this.levels[i];
            dominant = i;
         }
      }

      return dominant;
   }

   /**
    * A recipe name wins; otherwise the generated name is cached so its random part stays stable
    * across calls and saves.
    */
   public String getName() {
      String name;
      if (this.getCard() != null) {
         name = this.getCard().name;
      } else if (this.cachedName != null && this.cachedName.length() > 0) {
         name = this.cachedName;
      } else {
         name = this.buildName();
         this.cachedName = name;
      }

      return name;
   }

   public int[] topTasteIndices() {
      return topTwo(this.balance);
   }

   // Returns the indices of the two largest values, smaller one first; the result array is shared.
   public static int[] topTwo(int[] taste) {
      topIndices[0] = -1;
      topIndices[1] = -1;

      // The first pass finds the maximum with no exclusion; the second skips the index the first
      // pass chose.
      for (int i = 0; i < topIndices.length; i++) {
         int maxValue = Integer.MIN_VALUE;

         for (int j = 0; j < taste.length; j++) {
            if ((!MathUtil.isValidIndex(topIndices, i - 1) || topIndices[i - 1] != j) && maxValue < taste[j]) {
               maxValue = taste[j];
               topIndices[i] = j;
            }
         }
      }

      // Values 100,0,15,0 give indices 0 then 2; since 15 < 100 they swap to 2,0. Equal values
      // keep first-found order.
      if (topIndices[0] != -1 && topIndices[1] != -1 && taste[topIndices[1]] < taste[topIndices[0]]) {
         int tmp = topIndices[0];
         topIndices[0] = topIndices[1];
         topIndices[1] = tmp;
      }

      return topIndices;
   }

   /**
    * Copies card, name, levels, slots and balance into new arrays; target, mode, state and
    * totalPower keep the constructor defaults.
    */
   public Soup copy() {
      Soup copy = new Soup();
      copy.cardIndex = this.cardIndex;
      copy.cachedName = this.cachedName;
      copy.levels = new int[this.levels.length];
      System.arraycopy(this.levels, 0, copy.levels, 0, copy.levels.length);
      copy.slots = new int[this.slots.length];
      System.arraycopy(this.slots, 0, copy.slots, 0, copy.slots.length);
      copy.balance = new int[this.balance.length];
      System.arraycopy(this.balance, 0, copy.balance, 0, copy.balance.length);
      return copy;
   }
}
