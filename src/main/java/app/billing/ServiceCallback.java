/*
 * Stores the billing setup result in lastResult, ending ensureService's wait, which fails on an
 * unsuccessful result.
 */
package app.billing;

import app.shop.market.BillingHelper;
import app.shop.market.BillingResult;

class ServiceCallback
  implements BillingHelper.ServiceListener
{
  ServiceCallback(PurchaseManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void onSetupFinished(BillingResult result){
	  this.manager.lastResult = result;
  }

  final PurchaseManager manager;
}
