/*
 * Computes an effect value for a shop and a unit, and a marked-up text naming the skills the
 * effect raises, from fields that load reads in a fixed order. computeEffect takes a base value
 * from the shop according to effectType. It averages percent-scaled unit stats over the positive
 * entries of levels, then scales the result at random and floors it at 5.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Shop;
import game.unit.Unit;
import java.util.Vector;

public class Effect extends GameObject {
   public int effectType;
   public int baseChance;
   public String effectName;
   public String levelDescription;
   public int[] levels;

   public int computeEffect(Shop shop, Unit unit) {
      // Types 0 to 10 pick the base; any other type leaves it at 0. Only types 3, 6, 7 and 10 use
      // the base below.
      long base = 0L;
      if(this.effectType == 0) {
         base = (long)shop.statValueWith(0, false);
      }

      if(this.effectType == 1) {
         base = (long)shop.statValueWith(1, false);
      }

      if(this.effectType == 2) {
         base = (long)shop.statValueWith(2, false);
      }

      if(this.effectType == 3) {
         base = (long)shop.statValueWith(2, false);
      }

      if(this.effectType == 4) {
         base = (long)shop.statValueWith(3, false);
      }

      if(this.effectType == 5) {
         base = (long)shop.serviceValue();
      }

      if(this.effectType == 6) {
         base = (long)shop.throughputA();
      }

      if(this.effectType == 7) {
         base = (long)shop.throughputA();
      }

      if(this.effectType == 8) {
         base = (long)shop.frontCapacity(false);
      }

      if(this.effectType == 9) {
         base = (long)shop.sideCapacity(false);
      }

      if(this.effectType == 10) {
         base = (long)((int)((long)shop.throughputB()));
      }

      Vector scaled = new Vector();

      // Only positive levels contribute, each giving MathUtil.percentOf of the unit's stat at the
      // same index and that level.
      for(int i = 0; i < this.levels.length; ++i) {
         int level = this.levels[i];
         if(level > 0) {
            int stat = unit.getStat(i);
            scaled.add(new int[]{MathUtil.percentOf((long)stat, (long)level)});
         }
      }

      // share splits baseChance over the contributions. With none, the division gives infinity or
      // NaN, but the loop never runs and total stays 0. Example: baseChance 30 with values 200 and
      // 100 gives share 15 and total 30 + 15 = 45.
      float share = (float)this.baseChance / (float)scaled.size();
      float total = 0.0F;

      for(int i = 0; i < scaled.size(); ++i) {
         int value = ((int[])((int[])scaled.elementAt(i)))[0];
         float asFloat = (float)value;
         total += asFloat * share / 100.0F;
      }

      float result = total;
      // Example: a total of 45 with a base of 200 becomes 45 * 200 / 100 = 90.
      if(this.effectType == 6 || this.effectType == 7 || this.effectType == 10 || this.effectType == 3) {
         result = total * (float)base / 100.0F;
      }

      result = (float)MathUtil.randomScale((int)result, 80, 120);
      // The floor is applied after the random scaling, so the returned value is never below 5.
      if(result < 5.0F) {
         result = 5.0F;
      }

      int effect = (int)result;
      return effect;
   }

   public String describeLevels() {
      String text = "";

      // Every positive level adds its Worker.skillLabelsExtended label; the fixed suffix is added
      // even when no level is positive.
      for(int i = 0; i < this.levels.length; ++i) {
         int level = this.levels[i];
         if(level > 0) {
            text = text + "<co=25,25,255>" + Worker.skillLabelsExtended[i] + "</co> ";
         }
      }

      return text + "效果UP";
   }

   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.effectName = reader.readString();
      this.effectType = reader.readInt();
      this.baseChance = reader.readInt();
      this.levels = reader.readIntArray();
      this.levelDescription = reader.readString();
   }
}
