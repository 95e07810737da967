/*
 * Counts units a product grants over a validity window counted from the product's purchase time.
 * Only "medal" products start with amounts: the given amount as bonus, the product priority as
 * time credit, and their sum as the remaining count. The window, from getRemainingSeconds, drives
 * isActive, getCount and consume. When the product is not at rank 1 or has no purchase, the timer
 * is inactive.
 */
package app.billing;

import base.util.Counter;

import java.io.IOException;
import java.io.OutputStream;

import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

public class ValidityTimer
{
  public static int LIMIT = 25;
  
  public Product item;
  private Counter remainingCount;
  private Counter timeCredit;
  private Counter bonusCount;
  
  public ValidityTimer(Product product, int amount)
  {
    this.item = product;
    this.remainingCount = new Counter();
    this.timeCredit = new Counter();
    this.bonusCount = new Counter();
    if (this.item.getType().equals("medal"))
    {
      this.bonusCount.set(amount);
      this.timeCredit.set(this.item.getPriority());
      this.remainingCount.set(amount + this.timeCredit.get());
    }
  }
  
  public int consume(int amount)
  {
    // Inactive timers consume nothing and return the full amount. With 5 remaining and 8
    // requested, the remaining count goes to -3, is reset to 0 and 3 is returned.
    if (isActive())
    {
      this.remainingCount.add(-amount);
      if (this.remainingCount.get() > 0)
      {
        amount = 0;
      }
      else
      {
        amount = Math.abs(this.remainingCount.get());
        this.remainingCount.set(0);
      }
    }
    return amount;
  }
  
  protected void writeTo(OutputStream stream) throws IOException
  {
    Streams.writeInt(stream, this.remainingCount.get());
    Streams.writeInt(stream, this.timeCredit.get());
    Streams.writeInt(stream, this.bonusCount.get());
  }
  
  public boolean isActive()
  {
    return 0L < getRemainingSeconds();
  }
  
  // Validity lasts 180 days from the purchase time
  public long getRemainingSeconds()
  {
    long remaining = 0L;
    long purchaseTime = getExpiryTime();
    if (purchaseTime > 0L)
    {
      // 15552000 / 86400 = 180 days. The elapsed difference is divided by 1000 before subtracting,
      // and the result is clamped at 0.
      remaining = 15552000L - (ClockTime.getElapsed() - purchaseTime) / 1000L;
      if (remaining < 0L)
        remaining = 0L;
    }
    return remaining;
  }
  
  public void addAmount(int amount)
  {
    // The bonus is replaced while the remaining count grows by the amount.
    this.bonusCount.set(amount);
    this.remainingCount.add(amount);
  }
  
  public String getValidityText()
  {
    long seconds = getRemainingSeconds();
    if (seconds <= 0L)
      return "有効期間です";
    long days = seconds / 86400L;
    // Whole days are rounded up in the text: 90000 s is 1 full day, shown as 2.
    if (0L < days)
      return "有効期間 " + (days + 1L) + "日";
    // Under a day, the time is shown as h:mm:ss, e.g. 3725 s gives 1:02:05.
    seconds -= days * 24L * 3600L;
    long hours = seconds / 3600L;
    long minutes = (seconds - hours * 3600L) / 60L;
    long secs = (seconds - 3600L * hours) % 60L;
    return "有効期間 " + hours + ":" + TextUtil.pad("" + minutes, 2, '0') + ":" + TextUtil.pad("" + secs, 2, '0');
  }
  
  public long getExpiryTime()
  {
    // 0 unless the product is at rank 1 and has a purchase, so getRemainingSeconds returns 0 and
    // the timer is inactive.
    return (this.item == null) || (this.item.getRank() != 1) || (this.item.getExpiry() == null) ? 0L : this.item.getExpiry().getPurchaseTime();
  }
  
  public int getCount()
  {
    return !isActive() ? 0 : this.remainingCount.get();
  }
  
  public int getBonus()
  {
    return this.bonusCount.get();
  }
  
  public boolean hasCredit()
  {
    return this.timeCredit.get() > 0;
  }
}
