package app.billing;

import app.shop.market.Expiry;

import java.io.IOException;
import java.io.OutputStream;

import ralrarex.android.util.Streams;

/**
 * One item of the shop's catalogue. Rank 1 means the store reports it owned; enabled means its
 * benefit is granted. Flags: 1 = consumed at the store before it is granted, 2 = waits until the
 * manager is ready, 4 = never listed.
 */
public class Product
{
  /** Position in the catalogue (0 = ad-off, 1 = subscription). */
  public int index;
  /** The store's price text. */
  public String kind;
  /** 0 for a one-off item, 1 for a subscription. */
  public int duration;
  public boolean enabled;
  /** Set while a purchase is recorded but its grant has not run yet. */
  public boolean hidden;
  /** Set while a consumable's purchase is being consumed and granted. */
  public boolean available;
  private final String code;
  private final String type;
  private final int flags;
  private final int priority;
  private int rank;
  private Expiry expiry;

  public Product(String code, String type, int flags, int priority)
  {
    this.code = code;
    this.type = type;
    this.flags = flags;
    this.priority = priority;
  }

  public String getCode()
  {
    return this.code;
  }

  public String getType()
  {
    return this.type;
  }

  public int getPriority()
  {
    return this.priority;
  }

  public boolean hasFlag(int flag)
  {
    return (this.flags & flag) != 0;
  }

  public int getRank()
  {
    return this.rank;
  }

  public void setRank(int rank)
  {
    this.rank = rank;
  }

  public Expiry getExpiry()
  {
    return this.expiry;
  }

  public void setExpiry(Expiry expiry)
  {
    this.expiry = expiry;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * True while an owned item that is not consumed cannot be bought again; the shop lists only
   * products where this is false.
   */
  public boolean isPurchasable()
  {
    return (this.rank == 1) && !hasFlag(1);
  }

  public void write(OutputStream stream)
    throws IOException
  {
    Streams.writeInt(stream, this.rank);
    Streams.writeBoolean(stream, this.enabled);
    Streams.writeBoolean(stream, this.hidden);
    Streams.writeBoolean(stream, this.available);
  }
}
