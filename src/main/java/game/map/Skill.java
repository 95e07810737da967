package game.map;

import app.game2.GameManager;

public abstract class Skill {
   protected static GameManager game = null;
   protected static GameManager manager = GameManager.getInstance();
   // low byte: id, high byte: tier
   private short packed;
   public short[][] slots;
   static int[] scratch = new int[4];

   public short getId() {
      return (short)(this.packed & 255);
   }

   public short getTier() {
      // Masking before the shift keeps the tier in 0..255 even when a high byte makes the short
      // negative.
      return (short)((this.packed & '\uff00') >> 8);
   }

   public short getX() {
      return getId();
   }

   public short getY() {
      return getTier();
   }

   public short getCol() {
      return getId();
   }

   public short getRow() {
      return getTier();
   }

   public Skill(int id, int id2) {
      // Fetched once by the first construction and shared by all subclasses.
      if (game == null) {
         game = GameManager.getInstance();
      }

      // Only the low 8 bits of each argument survive, so id 300 reads back as 44.
      this.packed = (short)((id & 255) | (255 & id2) << 8);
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
