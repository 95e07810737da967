package app.billing;

import java.io.IOException;
import java.io.OutputStream;

import ralrarex.android.util.Streams;

/**
 * A pending change to a product's benefit: kind 0 grants it, kind 1 reverts it. PurchaseManager
 * runs it through handleTask.
 */
public class Purchase
{
  public Product product;
  public int kind;
  public boolean completed;

  public Purchase(Product product, int kind, boolean allowConsume)
  {
    this.product = product;
    this.kind = kind;
  }

  public boolean hasProduct()
  {
    return this.product != null;
  }

  /** Tasks of products that wait for readiness. */
  public boolean requiresCharge()
  {
    return (this.product != null) && this.product.hasFlag(2);
  }

  public boolean isSameAs(Purchase other)
  {
    return (other.product == this.product) && (other.kind == this.kind);
  }

  public void write(OutputStream stream)
    throws IOException
  {
    Streams.writeString(stream, this.product.getCode());
    Streams.writeByte(stream, (byte)this.kind);
  }
}
