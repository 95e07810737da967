/*
 * Holds one timed visual effect. load reads its definition, readExtra and writeExtra persist
 * elapsed, played and finished, and reset sets them back to 0, 0 and 1. tick decides from
 * finished, the current stage level and startTime whether the effect starts now. drawSprite draws
 * one cell of layout 21's first frame, chosen by column and row.
 */
package app.game;

import base.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Streams;

public class EffectSprite extends GameObject {
   public String name;
   public int frameCount;
   public int frameWidth;
   public int frameHeight;
   public int startTime;
   public int duration;
   public int interval;
   public int loops;
   public int[][] offsets;
   public int layer;
   public String tip;
   public int elapsed;
   public byte played = 0;
   public byte active = 1;
   public byte finished = 1;

   /**
    * The source rectangle is the cell at (column * cell width, row * cell height) in image
    * frame[1], with frame[4] and frame[5] as the cell size; x and y give the screen position.
    */
   public static void drawSprite(Graphics g, int x, int y, int column, int row) {
      int[] frame = game.spriteSet.layouts[21].frame(0, 0);
      g.drawImage(game.spriteSet.images[frame[1]], x, y, column * frame[4], row * frame[5], frame[4], frame[5]);
   }

   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.name = reader.readString();
      this.frameCount = reader.readInt();
      this.frameWidth = reader.readInt();
      this.frameHeight = reader.readInt();
      this.startTime = reader.readInt();
      this.duration = reader.readInt();
      this.interval = reader.readInt();
      this.loops = reader.readInt();
      this.offsets = reader.readIntMatrix();
      this.layer = reader.readInt();
      this.tip = reader.readString();
   }

   @Override
   public void readExtra(InputStream stream) throws IOException {
      // Reads in the same order writeExtra writes; active is not part of the saved state.
      this.elapsed = Streams.readInt(stream);
      this.played = Streams.readByte(stream);
      this.finished = Streams.readByte(stream);
   }

   @Override
   public void writeExtra(OutputStream stream) throws IOException {
      Streams.writeInt(stream, this.elapsed);
      Streams.writeByte(stream, this.played);
      Streams.writeByte(stream, this.finished);
   }

   public void drawAt(Graphics g, int x, int y) {
      // frameWidth and frameHeight are passed as the column and row of the cell to draw.
      drawSprite(g, x, y, this.frameWidth, this.frameHeight);
   }

   /**
    * Returns true and clears finished when two things hold: the effect is already unfinished or
    * the stage level has reached interval, and startTime is -1 or still ahead of elapsed. Example:
    * finished 1, interval 3 and level 2 give false, while level 3 with startTime -1 gives true.
    * elapsed is not advanced here.
    */
   public boolean tick() {
      boolean started = false;
      if ((this.finished != 1 || game.currentStage.getLevel() >= this.interval) && (this.startTime == -1 || this.startTime > this.elapsed)) {
         this.finished = 0;
         started = true;
      }

      return started;
   }

   @Override
   public void reset() {
      this.played = 0;
      this.elapsed = 0;
      this.finished = 1;
   }
}
