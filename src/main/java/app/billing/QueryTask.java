/*
 * Runs on the app handler to consume pendingItem's purchase; if starting fails, it clears
 * pendingItem so queryPurchase stops waiting.
 */
package app.billing;

class QueryTask
  implements Runnable
{
  QueryTask(PurchaseManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void run()
  {
    try
    {
      this.manager.ensureService().consume(this.manager.pendingItem.getExpiry(), new QueryTaskCallback(this));
    }
    catch (Exception e)
    {
      this.manager.pendingItem = null;
    }
  }

  final PurchaseManager manager;
}
