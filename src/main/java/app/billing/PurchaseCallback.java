/*
 * Stores the result and purchase from a finished purchase flow in the manager's shared fields,
 * where PurchaseManager.purchase polls for them through waitForResponse.
 */
package app.billing;

import app.shop.market.BillingHelper;
import app.shop.market.BillingResult;
import app.shop.market.Expiry;

class PurchaseCallback
  implements BillingHelper.PurchaseListener
{
  PurchaseCallback(PurchaseManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void onPurchaseFinished(BillingResult result, Expiry purchase)
  {
    this.manager.lastPurchase = purchase;
    this.manager.lastResult = result;
  }

  final PurchaseManager manager;
}
