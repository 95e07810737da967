/*
 * Holds a bonus record; load reads its type id, amount and label in that fixed order.
 */
package app.game;

import base.util.DataReader;

public class Bonus2 extends GameObject {
   public int amount;
   public String label;

   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.amount = reader.readInt();
      this.label = reader.readString();
   }
}
