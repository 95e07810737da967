package game.map;

import app.game2.GameManager;

public abstract class Skill {
   protected static GameManager game = null;
   protected static GameManager manager = GameManager.getInstance();
   // low byte: column, high byte: row
   private short packed;
   public short[][] slots;
   static int[] scratch = new int[4];

   public short getCol() {
      return (short)(this.packed & 255);
   }

   public short getRow() {
      // Masking before the shift keeps the row in 0..255 even when a high byte makes the short
      // negative.
      return (short)((this.packed & '\uff00') >> 8);
   }

   public short getX() {
      return getCol();
   }

   public short getY() {
      return getRow();
   }

   public Skill(int col, int row) {
      // Fetched once by the first construction and shared by all subclasses.
      if (game == null) {
         game = GameManager.getInstance();
      }

      // Only the low 8 bits of each argument survive, so column 300 reads back as 44.
      this.packed = (short)((col & 255) | (255 & row) << 8);
      this.slots = new short[2][4];

      for(int y = 0; y < this.slots.length; ++y) {
         for(int x = 0; x < this.slots[y].length; ++x) {
            this.slots[y][x] = -1;
         }
      }

   }

   public abstract int getScreenY();

   public abstract int getDuration();

   public abstract int getScreenX();

   public abstract int[] getScreenBounds();

   public abstract boolean isReady();

   public abstract void apply(TileMap tileMap);
}
