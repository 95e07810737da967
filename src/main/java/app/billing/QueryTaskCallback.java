/*
 * Ends a consume: stores success in pendingSuccess before clearing pendingItem, so queryPurchase
 * reads the flag after its wait ends.
 */
package app.billing;

import app.shop.market.BillingHelper;
import app.shop.market.BillingResult;
import app.shop.market.Expiry;

class QueryTaskCallback
  implements BillingHelper.QueryListener
{
  QueryTaskCallback(QueryTask task)
  {
    this.task = task;
  }

  @Override
  public void onConsumeFinished(Expiry purchase, BillingResult result)
  {
    this.task.manager.pendingSuccess = result.isSuccess();
    this.task.manager.pendingItem = null;
    if (result.isFailure()) {}
  }

  final QueryTask task;
}
