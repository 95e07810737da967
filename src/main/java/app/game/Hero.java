/*
 * Describes a hero type read from a data record, with two progress counters that readExtra and
 * writeExtra persist separately and reset clears. computeStat and computePower depend on the
 * current stage through game: feature 21 boosts stats and the stage timer raises power. rollDrops
 * turns the drop tables into items picked from game.spawners, and drawFrame draws an animated
 * sprite whose source cell is set by iconId and cost. The nested Record keeps per-skill counters
 * and history arrays, parsed from the hero's skill string and streamed in a fixed field order.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Shop;
import game.unit.Soup;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class Hero extends GameObject {
   public int cost;
   public int sellPrice;
   public int iconId;
   public int[] costItems;
   public int grade;
   public int speed;
   public int weight;
   private int power;
   public int[] tiers;
   public int[] requirements;
   private int baseValue0;
   private int baseValue1;
   private int baseValue2;
   public int[] dropCounts;
   public int[][] dropTable;
   public int durability;
   public int progressA;
   public int progressB;
   public byte shape;
   public int rank;
   public Vector<Hero.Record> subSkills;
   public String title;
   public String description;
   public String summary;
   public byte flag;

   /**
    * Integer division rounds down, so a durability of 7 gives 3.
    */
   public int halfDurability() {
      return this.durability / 2;
   }

   public int getBaseStat(int statIndex) {
      return this.computeStat(statIndex, 0);
   }

   /**
    * Picks one of the three base values by statIndex; any other index gives 0. Example: base 40
    * and bonusPercent 50 give a bonus of 20, then 40 * 150 / 100 + 20 / 2 = 70 when stage feature
    * 21 is enabled, or 60 otherwise.
    */
   public int computeStat(int statIndex, int bonusPercent) {
      int base = 0;
      if(statIndex == 0) {
         base = this.baseValue0;
      } else if(statIndex == 1) {
         base = this.baseValue1;
      } else if(statIndex == 2) {
         base = this.baseValue2;
      }

      int bonus = base * bonusPercent / 100;
      int value;
      if(game.currentStage.isFeatureEnabled(21)) {
         value = base * 150 / 100 + bonus / 2;
      } else {
         value = base + bonus;
      }

      // the third stat is capped at 100
      return statIndex == 2 && 100 < value?100:value;
   }

   /**
    * Fields are read in a fixed order that must match the layout of the data record.
    */
   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.title = reader.readString();
      this.grade = reader.readInt();
      this.shape = reader.readByte();
      this.flag = reader.readByte();
      this.description = reader.readString();
      this.iconId = reader.readInt();
      this.cost = reader.readInt();
      this.sellPrice = reader.readInt();
      this.rank = reader.readInt();
      this.speed = reader.readInt();
      this.costItems = reader.readIntArray();
      this.durability = reader.readInt();
      this.weight = reader.readInt();
      this.power = reader.readInt();
      this.requirements = reader.readIntArray();
      this.tiers = reader.readIntArray();
      this.dropCounts = reader.readIntArray();
      this.dropTable = reader.readIntMatrix();
      this.baseValue0 = reader.readInt();
      this.baseValue1 = reader.readInt();
      this.baseValue2 = reader.readInt();
      int skillCount = reader.readInt();
      String skillData = reader.readString();
      this.subSkills = new Vector<>();
      String[] parts = TextUtil.split(skillData, "|");

      // Builds at most skillCount records and stops early if the skill string has fewer parts;
      // each part is parsed by Record.parse.
      for(int i = 0; i < skillCount && i < parts.length; ++i) {
         Hero.Record record = new Hero.Record();
         record.parse(parts[i]);
         this.subSkills.add(record);
      }

      this.summary = reader.readString();
   }

   /**
    * Reads the two counters in the same order that writeExtra writes them.
    */
   @Override
   public void readExtra(InputStream in) throws IOException {
      this.progressA = Streams.readInt(in);
      this.progressB = Streams.readInt(in);
   }

   @Override
   public void writeExtra(OutputStream out) throws IOException {
      Streams.writeInt(out, this.progressA);
      Streams.writeInt(out, this.progressB);
   }

   /**
    * A negative frame draws nothing. The sheet index depends on alternate, and the frame number
    * wraps by the sheet's frame count, so frame 7 on a 3-frame sheet draws frame 1.
    */
   public void drawFrame(Graphics graphics, int x, int y, int frame, boolean alternate) {
      if(0 <= frame) {
         int sheetIndex;
         if(alternate) {
            sheetIndex = 167;
         } else {
            sheetIndex = 152;
         }

         int frameCount = game.spriteSheet.frames[sheetIndex].size();
         int[][] firstFrame = game.spriteSheet.frames[sheetIndex].getFrame(0);
         // The first part of frame 0 supplies the cell size used to offset the source rectangle of
         // every part.
         int cellWidth = firstFrame[0][4];
         int cellHeight = firstFrame[0][5];
         int[][] parts = game.spriteSheet.frames[sheetIndex].getFrame(frame % frameCount);

         for(int i = 0; i < parts.length; ++i) {
            int[] part = parts[i];
            if(0 <= part[1]) {
               Image sprite = game.spriteSheet.sprites[part[1]];
               // part[8] and part[9] combine into a flip; flip is reset to 0 after the draw
               // so later sprites are not affected.
               int flip = part[8] * 1 + part[9] * 2;
               if(0 != flip) {
                  graphics.setFlip(flip);
               }

               // Draws at the part's offset from x and y, taking the source rectangle shifted by
               // iconId cells across and cost cells down.
               graphics.drawSprite(sprite, part[6] + x, part[7] + y, part[2] + this.iconId * cellWidth, part[3] + this.cost * cellHeight, part[4], part[5]);
               if(0 != flip) {
                  graphics.setFlip(0);
               }
            }
         }

      }
   }

   @Override
   public void reset() {
      this.progressA = 0;
      this.progressB = 0;
   }

   /**
    * Uses integer arithmetic: power 10 at stage timer 25 gives 10 + 250 / 50 = 15.
    */
   public int computePower() {
      return this.power + this.power * game.currentStage.timer / 50;
   }

   public Vector<int[]> rollDrops() {
      // The number of drops comes from MathUtil.pickCount over dropCounts. Each dropTable row
      // holds a chance in column 0 and a spawner index in column 1.
      int count = MathUtil.pickCount(this.dropCounts);
      Vector drops = new Vector();

      for(int n = 0; n < count; ++n) {
         int row = 0;

         // Cycles through the rows for up to 100 passes and stops at the first roll below the
         // row's chance. If every roll fails, row ends on the last row, because the final attempt
         // is length * 100 - 1. dropTable must not be empty when a drop is rolled, because row 0
         // is read regardless.
         for(int attempt = 0; attempt < this.dropTable.length * 100; ++attempt) {
            row = attempt % this.dropTable.length;
            int chance = this.dropTable[row][0];
            if(MathUtil.randomInt(101) < chance) {
               break;
            }
         }

         int itemIndex = this.dropTable[row][1];
         int[] drop = game.spawners[itemIndex].pick();
         // A null pick from the spawner adds nothing, so fewer drops than the count can be
         // returned.
         if(drop != null) {
            drops.add(drop);
         }
      }

      return drops;
   }

   /**
    * Per-skill record: gain, slot, category and the two level indices come from parse or
    * readStream. hits, damage and exp accumulate through tick and are archived per level by
    * finishLevel.
    */
   public static class Record {
      public int category;
      public int damage = 0;
      public int damageHistory[];
      public int exp = 0;
      public int expHistory[];
      public int hits = 0;
      public int hitHistory[];
      public int maxLevel;
      public int maxValue;
      public int minLevel;
      public int minValue;
      public String name;
      public int gain;
      public int priority;
      public int slot;

      public Record() {
         this.hitHistory = new int[12];
         this.damageHistory = new int[12];
         this.expHistory = new int[12];
      }

      /**
       * Each tick adds one hit, the full gain to damage and a quarter of the gain to exp, rounded
       * down; a gain of 10 adds 2 exp.
       */
      public void tick() {
         ++this.hits;
         this.damage += this.gain;
         this.exp += this.gain / 4;
      }

      /**
       * Reads fields in exactly the order writeStream writes them, including the three history
       * arrays, which replace the ones made by the constructor.
       */
      public void readStream(InputStream in) throws IOException {
         this.name = Streams.readString(in);
         this.gain = Streams.readInt(in);
         this.slot = Streams.readInt(in);
         this.category = Streams.readInt(in);
         this.minLevel = Streams.readInt(in);
         this.maxLevel = Streams.readInt(in);
         this.minValue = Streams.readInt(in);
         this.maxValue = Streams.readInt(in);
         this.priority = Streams.readInt(in);
         this.hits = Streams.readInt(in);
         this.damage = Streams.readInt(in);
         this.exp = Streams.readInt(in);
         this.hitHistory = MathUtil.readIntArray(in);
         this.damageHistory = MathUtil.readIntArray(in);
         this.expHistory = MathUtil.readIntArray(in);
      }

      public void writeStream(OutputStream out) throws IOException {
         Streams.writeString(out, this.name);
         Streams.writeInt(out, this.gain);
         Streams.writeInt(out, this.slot);
         Streams.writeInt(out, this.category);
         Streams.writeInt(out, this.minLevel);
         Streams.writeInt(out, this.maxLevel);
         Streams.writeInt(out, this.minValue);
         Streams.writeInt(out, this.maxValue);
         Streams.writeInt(out, this.priority);
         Streams.writeInt(out, this.hits);
         Streams.writeInt(out, this.damage);
         Streams.writeInt(out, this.exp);
         MathUtil.writeIntArray(out, this.hitHistory);
         MathUtil.writeIntArray(out, this.damageHistory);
         MathUtil.writeIntArray(out, this.expHistory);
      }

      /**
       * Reads only name, gain, slot, category, minLevel and maxLevel from an '&'-separated string;
       * minValue, maxValue and priority keep their current values.
       */
      public void parse(String text) {
         DataReader reader = new DataReader(text, "&");
         this.name = reader.readString();
         this.gain = reader.readInt();
         this.slot = reader.readInt();
         this.category = reader.readInt();
         this.minLevel = reader.readInt();
         this.maxLevel = reader.readInt();
      }

      /**
       * When MathUtil.isValidIndex accepts level - 1 for hitHistory, the current totals are stored
       * at that index in all three histories; otherwise every history is cleared, using
       * hitHistory's length for all three arrays. In both cases the running totals then restart at
       * 0.
       */
      public void finishLevel(int level) {
         if(MathUtil.isValidIndex(this.hitHistory, level - 1)) {
            this.hitHistory[level - 1] = this.hits;
            this.damageHistory[level - 1] = this.damage;
            this.expHistory[level - 1] = this.exp;
         } else {
            for(int i = 0; i < this.hitHistory.length; ++i) {
               this.hitHistory[i] = 0;
               this.damageHistory[i] = 0;
               this.expHistory[i] = 0;
            }
         }

         this.hits = 0;
         this.damage = 0;
         this.exp = 0;
      }

      /**
       * Copies only the configuration fields; the counters start at 0 and the histories are fresh
       * arrays from the constructor.
       */
      public Hero.Record copy() {
         Hero.Record copy = new Hero.Record();
         copy.name = this.name;
         copy.gain = this.gain;
         copy.slot = this.slot;
         copy.category = this.category;
         copy.minLevel = this.minLevel;
         copy.maxLevel = this.maxLevel;
         copy.minValue = this.minValue;
         copy.maxValue = this.maxValue;
         copy.priority = this.priority;
         return copy;
      }

      /**
       * The tab-joined values for <0> to <5> are, in order: the Soup name for category, priority,
       * the Shop attribute name at minLevel, priority, the attribute name at maxLevel, and
       * priority again.
       */
      public String describe() {
         return TextUtil.fillPlaceholders("<co=255,0,0><0></co>-<1>% <co=255,0,0><2></co>-<3>% <co=255,0,0><4></co>-<5>%", Soup.names[this.category] + "\t" + this.priority + "\t" + Shop.attributeNames[this.minLevel] + "\t" + this.priority + "\t" + Shop.attributeNames[this.maxLevel] + "\t" + this.priority);
      }
   }
}
