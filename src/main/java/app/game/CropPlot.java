/*
 * Holds one crop plot type. load reads its fixed definition from a DataReader, while readExtra and
 * writeExtra save and restore phase, nextPhase and stageDone in the same order. load and reset
 * both size stageDone from stageTimes and fill it with 1, so stageTimes must be loaded before
 * reset runs. drawPlot only hands imageIndex, columns and rows to Worker.drawFurniture.
 */
package app.game;

import base.util.DataReader;
import base.util.MathUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public class CropPlot extends GameObject {
   /**
    * Thresholds per index for stageAt, which indexes this array and game.ranks with the same
    * index, so the index must be 0 to 2.
    */
   public static final int[] LEVEL_STEPS = new int[]{5, 15, 25};
   public String name;
   public int imageIndex;
   public int columns;
   public int rows;
   public byte stageCount;
   public int growthTime;
   public int[] stageTimes;
   public int[] stageDurations;
   public String tip;
   public byte[] stageDone;
   public byte phase = 0;
   public byte nextPhase = 1;

   /**
    * Returns game.ranks[index] once value reaches LEVEL_STEPS[index], or whenever force is true,
    * and otherwise null. Example: index 1 with value 10 gives null because 15 > 10, while value 15
    * returns the rank.
    */
   public Rank stageAt(int index, int value, boolean force) {
      return LEVEL_STEPS[index] > value && !force ? null : game.ranks[index];
   }

   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.name = reader.readString();
      this.imageIndex = reader.readInt();
      this.columns = reader.readInt();
      this.rows = reader.readInt();
      this.stageCount = reader.readByte();
      this.growthTime = reader.readInt();
      this.stageTimes = reader.readIntArray();
      this.stageDurations = reader.readIntArray();
      this.tip = reader.readString();
      // One flag per stage time, all starting at 1; stageDurations plays no part in its size.
      this.stageDone = new byte[this.stageTimes.length];

      for(int i = 0; i < this.stageDone.length; ++i) {
         this.stageDone[i] = 1;
      }

   }

   @Override
   public void readExtra(InputStream stream) throws IOException {
      // Field order must match writeExtra: phase, nextPhase, then stageDone.
      this.phase = Streams.readByte(stream);
      this.nextPhase = Streams.readByte(stream);
      this.stageDone = MathUtil.readBytes(stream);
   }

   @Override
   public void writeExtra(OutputStream stream) throws IOException {
      Streams.writeByte(stream, this.phase);
      Streams.writeByte(stream, this.nextPhase);
      MathUtil.writeBytes(stream, this.stageDone);
   }

   public void drawPlot(Graphics g, int x, int y, int width, int height) {
      Worker.drawFurniture(g, x, y, width, height, this.imageIndex, this.columns, this.rows, -1, -1, null, 0, null);
   }

   @Override
   public void reset() {
      // reset sets nextPhase to stageCount, not back to its initial value of 1.
      this.nextPhase = this.stageCount;
      this.stageDone = new byte[this.stageTimes.length];

      for(int i = 0; i < this.stageDone.length; ++i) {
         this.stageDone[i] = 1;
      }

   }
}
