/*
 * Models an upgradable facility built on Resource. load reads fixed definition data, and both
 * readExtra/writeExtra and readAdvance/writeAdvance add unlockedLevel and experience to the saved
 * state. Stats are interpolated between pairs of base values by unlockedLevel against levelCap(),
 * and some are then shifted by the limits of game.resources entries. advanceExperience adds
 * experience and raises unlockedLevel against totals from experienceForLevel, and progressPercent
 * and remainingExperience report progress within the current level. The draw methods render icons
 * and frames from spriteSet layouts, and status 1 selects the framed forms.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Player;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;

public class Facility extends Resource {
   /**
    * Labels for levelTable rows 0 to 3; STAT_NAMES puts sale price and material cost ahead of
    * them, matching the index order of getStatValue.
    */
   public static final String[] LEVEL_NAMES = new String[]{"风味", "筋道", "中奖率", "波动幅度"};
   public static final String[] STAT_NAMES = new String[]{"出售价格", "材料费", "风味", "筋道", "中奖率", "波动幅度"};
   public int upgradeBase;
   public int upgradeExtra;
   /**
    * Each row is a from/to pair passed to sumAttr; only columns 0 and 1 are read.
    */
   public int[][] levelTable;
   public int maxLevel;
   public int[] levelCosts;
   public int unlockedLevel;
   public long experience;
   public String title;
   public String description;
   public int rank;
   public int level;
   public int status;
   public int widthUnits;
   public int heightUnits;
   public int minValue;
   public int maxValue;
   public int baseA;
   public int baseB;

   /**
    * Passes unlockedLevel, levelCap() and the from/to pair to
    * MathUtil.interpolate.
    */
   private int sumAttr(int from, int to) {
      return MathUtil.interpolate(this.unlockedLevel, this.levelCap(), from, to);
   }

   @Override
   public String getName() {
      return this.title;
   }

   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.title = reader.readString();
      this.description = reader.readString();
      this.rank = reader.readInt();
      this.level = reader.readInt();
      this.status = reader.readInt();
      this.widthUnits = reader.readInt();
      this.heightUnits = reader.readInt();
      this.minValue = reader.readInt();
      this.maxValue = reader.readInt();
      this.baseA = reader.readInt();
      this.baseB = reader.readInt();
      this.upgradeBase = reader.readInt();
      this.upgradeExtra = reader.readInt();
      this.levelTable = reader.readIntMatrix();
      this.maxLevel = reader.readInt();
      this.levelCosts = reader.readIntArray();
   }

   @Override
   public void readExtra(InputStream stream) throws IOException {
      // Resource's state comes first in the stream, so the super calls must stay ahead of these
      // two fields in both readExtra and writeExtra.
      super.readExtra(stream);
      this.unlockedLevel = Streams.readInt(stream);
      this.experience = Streams.readLong(stream);
   }

   @Override
   public void writeExtra(OutputStream stream) throws IOException {
      super.writeExtra(stream);
      Streams.writeInt(stream, this.unlockedLevel);
      Streams.writeLong(stream, this.experience);
   }

   @Override
   public void draw(Graphics g, float x, float y) {
      // The background square starts one pixel up and left of (x, y); the shown number is level +
      // 1.
      int left = (int)x - 1;
      int top = (int)y - 1;
      g.setColor(123, 67, 39);
      g.fillRect((float)left, (float)top, 15.0F, 15.0F);
      game.spriteSet.drawSprite(g, left + 1, top + 1, 53, this.status == 0 ? 0 : 1);
      game.spriteSet.drawSprite(g, left - 3, top + 11, 64);
      game.drawNumber(g, 18, this.level + 1, left + 17, top + 11, 0, 4);
   }

   public void drawFrame(Graphics g, float x, float y, int mode) {
      // Draws nothing unless status is 1; the source cell sits widthUnits columns and heightUnits
      // rows past frame[2], frame[3].
      if (this.status == 1) {
         int[] frame = game.spriteSet.layouts[59].frame(0, 0);
         Image image = game.spriteSet.images[frame[1]];
         int frameWidth = frame[4];
         int frameHeight = frame[5];
         MathUtil.drawFrame(g, image, (float)frame[6] + x, (float)frame[7] + y, frame[2] + this.widthUnits * frame[4], frame[3] + this.heightUnits * frame[5], frameWidth, frameHeight, 2, mode);
      }

   }

   @Override
   public void drawAt(Graphics g, int x, int y) {
      game.spriteSet.drawSprite(g, x, y, 30);
      int[] frame = game.spriteSet.layouts[30].frame(0, 0);
      int width = frame[4];
      int height = frame[5];
      game.spriteSet.drawSprite(g, x + 4, y + 4, 53, this.status == 0 ? 0 : 1);
      // When unlockedLevel has reached levelCap, an icon from uiSet takes the place of the number;
      // otherwise unlockedLevel is printed.
      if (this.isUnlocked()) {
         game.spriteSet.drawSprite(g, x - 1 - 2, y + height - 8, 189);
         game.uiSet.drawSprite(g, x + 11 - 2, y + height - 6, 87);
      } else {
         game.spriteSet.drawSprite(g, x - 1, y + height - 8, 189);
         game.drawNumber(g, 18, this.unlockedLevel, x + width, y + height - 7, 0, 4);
      }

   }

   @Override
   public void drawRect(Graphics g, int x, int y, int width, int height) {
      if (this.status == 1) {
         int[] bounds = game.spriteSet.layouts[59].getOffsets();
         int[] frame = game.spriteSet.layouts[59].frame(0, 0);
         Image image = game.spriteSet.images[frame[1]];
         // Centres the layout's bounds in the box, with bounds[0] and bounds[1] as offsets and
         // bounds[2] and bounds[3] as the size. Example: x 0, width 40 and bounds {-2, 0, 20, 20}
         // give drawX 2 + 10 = 12.
         float drawX = (float)((x - bounds[0] + (width - bounds[2]) / 2));
         float drawY = (float)((y - bounds[1] + (height - bounds[3]) / 2));
         int srcX = frame[2];
         int cellWidth = frame[4];
         int srcY = frame[3];
         g.drawImage(image, drawX, drawY, srcX + this.widthUnits * cellWidth, srcY + this.heightUnits * frame[5], frame[4], frame[5]);
      } else {
         int[] bounds = game.spriteSet.layouts[62].getOffsets();
         game.spriteSet.drawSprite(g, (float)((x - bounds[0] + (width - bounds[2]) / 2)), (float)((y - bounds[1] + (height - bounds[3]) / 2)), 62, 0);
      }

   }

   @Override
   public void readAdvance(InputStream stream) throws IOException {
      // Progress goes through advance rather than being set directly; the read order matches
      // writeAdvance: progress, unlockedLevel, experience.
      this.advance(Streams.readInt(stream));
      this.unlockedLevel = Streams.readInt(stream);
      this.experience = Streams.readLong(stream);
   }

   @Override
   public void writeAdvance(OutputStream stream) throws IOException {
      Streams.writeInt(stream, this.getProgress());
      Streams.writeInt(stream, this.unlockedLevel);
      Streams.writeLong(stream, this.experience);
   }

   public void drawGlow(Graphics g, float x, float y) {
      if (this.status == 1) {
         int[] frame = game.spriteSet.layouts[59].frame(0, 0);
         Image image = game.spriteSet.images[frame[1]];
         int offsetX = frame[6];
         int cellWidth = frame[4];
         int offsetY = frame[7];
         int cellHeight = frame[5];
         // Unlike drawFrame, this centres the cell on (x, y) by subtracting half the cell size.
         g.drawImage(image, (float)offsetX + x - (float)(cellWidth / 2), (float)offsetY + y - (float)(cellHeight / 2), frame[2] + this.widthUnits * frame[4], frame[3] + this.heightUnits * frame[5], frame[4], frame[5]);
      }

   }

   @Override
   public void reset() {
      super.reset();
      // A reset facility starts at unlocked level 1 with no experience, the same floor that
      // maxReachableLevel counts from.
      this.unlockedLevel = 1;
      this.experience = 0L;
   }

   @Override
   public int getMax() {
      return 99;
   }

   @Override
   public int getLimit() {
      return this.rank;
   }

   public int getLevelValue(int index) {
      int value = this.sumAttr(this.levelTable[index][0], this.levelTable[index][1]);
      // Rows 0 and 1 get game.resources[0]'s limit added, but only when the interpolated value is
      // positive; zero or negative values pass through unchanged.
      return (index == 0 || index == 1) && value > 0 ? value + game.resources[0].getLimit() : value;
   }

   public int getStatValue(int index) {
      // Indexes 0 to 5 follow STAT_NAMES, and any other index gives 0.
      int value;
      if (index == 0) {
         value = this.salePrice();
      } else if (index == 1) {
         value = this.materialCost();
      } else if (index == 2) {
         value = this.getLevelValue(0);
      } else if (index == 3) {
         value = this.getLevelValue(1);
      } else if (index == 4) {
         value = this.getLevelValue(2);
      } else if (index == 5) {
         value = this.getLevelValue(3);
      } else {
         value = 0;
      }

      return value;
   }

   // Returns how many levels were gained.
   public int advanceExperience(int amount) {
      // At the cap, experience is pinned to the cap level's total and 0 is returned. Otherwise
      // unlockedLevel moves up to the highest level the experience reaches, at most the cap, and
      // never goes down.
      if (this.levelCap() <= this.unlockedLevel) {
         this.experience = this.experienceForLevel(this.levelCap());
         this.unlockedLevel = this.levelCap();
         amount = 0;
      } else {
         this.experience += (long)amount;
         // Example: level 0 gives cap 10, so with unlockedLevel 3 and enough experience for level
         // 12, reachable is min(12, 10) = 10 and 7 is returned.
         int reachable = Math.min(this.maxReachableLevel(), this.levelCap());
         int gained = reachable - this.unlockedLevel;
         if (gained > 0) {
            this.unlockedLevel = reachable;
            amount = gained;
         } else {
            amount = 0;
         }
      }

      return amount;
   }

   public long experienceForLevel(int level) {
      // Total experience needed to reach level, at twice the player curve; all level checks here
      // compare experience against these totals.
      return Player.getRequiredExp((long)level) * 2L;
   }

   @Override
   public int getBonusBase() {
      return this.maxValue;
   }

   @Override
   public int getLevel() {
      return this.minValue;
   }

   public int levelCap() {
      // Example: level 0 caps at 10, and level 2 caps at 30.
      return (this.level + 1) * 10;
   }

   public int salePrice() {
      // Interpolates from baseA to baseB, then adds game.resources[2]'s limit.
      return this.sumAttr(this.baseA, this.baseB) + game.resources[2].getLimit();
   }

   public int materialCost() {
      int value = this.sumAttr(this.upgradeBase, this.upgradeExtra) - game.resources[3].getLimit();
      // Never below 10: a raw value of 7 after subtracting resources[3]'s limit returns 10.
      return value >= 10 ? value : 10;
   }

   public int[] allLevelValues() {
      int[] values = new int[this.levelTable.length];

      for(int i = 0; i < values.length; ++i) {
         values[i] = this.getLevelValue(i);
      }

      return values;
   }

   public boolean isUnlocked() {
      return this.levelCap() <= this.unlockedLevel;
   }

   public int maxReachableLevel() {
      // Counts up from 1 while the next level's total is still within experience, so the result is
      // at least 1; there is no cap here, and advanceExperience clamps the result to levelCap.
      int level = 1;

      while(true) {
         int next = level + 1;
         if (this.experienceForLevel(next) > this.experience) {
            return level;
         }

         level = next;
      }
   }

   public int progressPercent() {
      int percent;
      if (this.levelCap() <= this.unlockedLevel) {
         percent = 100;
      } else {
         int current = this.unlockedLevel;
         long exp = this.experience;
         // Experience earned above this level's total, measured against the gap to the next level.
         // Example: totals of 200 and 300 with experience 250 give 50 earned out of a span of 100.
         long span = this.experienceForLevel(current + 1) - this.experienceForLevel(current);
         percent = MathUtil.percentOf(exp - this.experienceForLevel(current), span);
      }

      return percent;
   }

   public long remainingExperience() {
      long remaining;
      if (this.levelCap() <= this.unlockedLevel) {
         remaining = 0L;
      } else {
         int current = this.unlockedLevel;
         long exp = this.experience;
         // Works out to the next level's total minus experience, because this level's total
         // cancels.
         remaining = this.experienceForLevel(current + 1) - this.experienceForLevel(current) - (exp - this.experienceForLevel(current));
      }

      return remaining;
   }
}
