/*
 * Tracks one store order for one product: its current state and the second at which it entered
 * each of the three states. PurchaseManager updates it through setState, uploads dirty records and
 * writes them with writeTo. Times are -1 until set.
 */
package app.billing;

import app.shop.market.Expiry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import ralrarex.android.util.Streams;

public class PurchaseRecord
{
  protected String productId;
  protected String orderId;
  /**
   * Indexed by state 0, 1 or 2. Each holds seconds and is -1 until that state is reached.
   */
  protected int[] stateTimes;
  protected int state;
  protected boolean dirty;

  public PurchaseRecord()
  {
    this("", "");
  }

  public PurchaseRecord(String productId, String orderId)
  {
    this.productId = productId;
    this.orderId = orderId;
    this.stateTimes = new int[3];
    for (int i = 0; i < this.stateTimes.length; i++)
      this.stateTimes[i] = -1;
    this.state = -1;
    this.dirty = false;
  }

  public String getProductId()
  {
    return this.productId;
  }

  public String formatTime(int index)
  {
    String result;
    String year;
    // Zero or -1 gives an empty string. Otherwise, local time is formatted as year-MM-dd HH:mm:ss
    // with two-digit padding, e.g. 9 becomes "09".
    if (this.stateTimes[index] <= 0)
    {
      result = "";
    }
    else
    {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(this.stateTimes[index] * 1000L);
      year = String.valueOf(calendar.get(1));
      String month = String.valueOf(calendar.get(2) + 1);
      String day = String.valueOf(calendar.get(5));
      String hour = String.valueOf(calendar.get(11));
      String minute = String.valueOf(calendar.get(12));
      String second = String.valueOf(calendar.get(13));
      result = year + "-" + (month.length() == 1 ? "0" + month : month) + "-" + (day.length() == 1 ? "0" + day : day) + " " + (hour.length() == 1 ? "0" + hour : hour) + ":" + (minute.length() == 1 ? "0" + minute : minute) + ":" + (second.length() == 1 ? "0" + second : second);
    }
    return result;
  }

  public void setState(int newState, Expiry purchase)
  {
    // A repeated state is ignored. A state above 2 would overflow stateTimes.
    if (this.state == newState)
      return;
    // State 0 with a purchase takes the store's purchase time; any other case takes the current
    // time. Both are in milliseconds and are reduced to int seconds.
    int time = (int)(((newState == 0) && (purchase != null) ? purchase.getPurchaseTime() : System.currentTimeMillis()) / 1000L);
    this.state = newState;
    // dirty is set only when the stored time actually changes, so re-entering a state within the
    // same second uploads nothing.
    if (time == this.stateTimes[newState])
      return;
    this.dirty = true;
    this.stateTimes[newState] = time;
  }

  public void writeTo(OutputStream stream)
    throws IOException
  {
    Streams.writeString(stream, this.productId);
    Streams.writeString(stream, this.orderId);
    for (int i = 0; i < this.stateTimes.length; i++)
      Streams.writeInt(stream, this.stateTimes[i]);
    Streams.writeByte(stream, (byte)this.state);
    Streams.writeBoolean(stream, this.dirty);
  }

  public int getTime(int index)
  {
    return this.stateTimes[index];
  }

  public String getOrderId()
  {
    return this.orderId;
  }

  public int getState()
  {
    return this.state;
  }

  @Override
  public String toString()
  {
    return getProductId() + " (" + getState() + ") [" + formatTime(0) + "][" + formatTime(1) + "][" + formatTime(2) + "]\n" + getOrderId();
  }
}
