/*
 * Holds one dated entry. load reads the fixed dateText and note, while valid, weekday, year,
 * month, hour and extra are per-game state saved by readExtra and writeExtra and cleared by reset.
 * A value of -1 in year, month or hour marks the time as unset, and then formatDate returns an
 * empty string and toTicks returns 0. setFromText stamps the current time from game.runtimeData
 * and clears valid.
 */
package app.game;

import base.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class GameDate extends GameObject {
   public String dateText = "";
   public String note = "";
   public byte valid = 1;
   public byte weekday = 0;
   public int year = -1;
   public int month = -1;
   public int hour = -1;
   public String extra = "";
   public byte flag = 1;

   public String formatDate() {
      // Month and hour are padded with spaces to width 2 by TextUtil.pad before the unit
      // characters are attached.
      return this.year != -1 && this.month != -1 && this.hour != -1 ? this.year + "年" + TextUtil.pad(this.month + "", 2, ' ') + "月" + TextUtil.pad(this.hour + "", 2, ' ') + "时" : "";
   }

   @Override
   public void load(DataReader reader) {
      this.typeId = reader.readInt();
      this.dateText = reader.readString();
      this.note = reader.readString();
   }

   @Override
   public void readExtra(InputStream stream) throws IOException {
      // Read order matches writeExtra exactly; dateText and note are not saved here because load
      // supplies them.
      this.valid = Streams.readByte(stream);
      this.weekday = Streams.readByte(stream);
      this.year = Streams.readInt(stream);
      this.month = Streams.readInt(stream);
      this.hour = Streams.readInt(stream);
      this.extra = Streams.readString(stream);
   }

   @Override
   public void writeExtra(OutputStream stream) throws IOException {
      Streams.writeByte(stream, this.valid);
      Streams.writeByte(stream, this.weekday);
      Streams.writeInt(stream, this.year);
      Streams.writeInt(stream, this.month);
      Streams.writeInt(stream, this.hour);
      Streams.writeString(stream, this.extra);
   }

   /**
    * Values come from game.runtimeData, not from text. values[3] is taken as seconds: 7500 gives hour 2.
    */
   public void setFromText(String text) {
      // Cleared here, and set back to 1 only by reset.
      this.valid = 0;
      int seconds = game.runtimeData.values[3];
      int hours = seconds / 3600;
      int minutes = (seconds - hours * 60 * 60) / 60;
      this.year = game.runtimeData.values[1];
      this.month = game.runtimeData.values[2];
      this.hour = hours;
   }

   @Override
   public void reset() {
      this.valid = 1;
      this.weekday = 0;
      this.year = -1;
      this.month = -1;
      this.hour = -1;
      this.extra = "";
   }

   public int toTicks() {
      int ticks;
      if (this.year != -1 && this.month != -1 && this.hour != -1) {
         // Counts hours with 24 per month and 12 months per year: year 1, month 2, hour 3 gives 3
         // + 48 + 288 = 339.
         ticks = this.hour + this.month * 24 + this.year * 12 * 24;
      } else {
         ticks = 0;
      }

      return ticks;
   }
}
