/*
 * Keeps a catalogue of store products in step with a billing service and turns ownership changes
 * into pending tasks that grant or revoke items. Calls to the service are made blocking: a field
 * is reset to null, the request starts, and waitForResponse polls until a callback object
 * (ServiceCallback, PurchaseCallback) fills it in; consumption works the same way through
 * pendingItem and QueryTask. queryInventory sets each product's rank from what the store reports
 * and copies price and type details. purchase runs a flow and marks the product owned. syncTasks
 * builds grant/revoke tasks, and runTasks executes them through handleTask. Per-order state times
 * are kept in PurchaseRecord objects, uploaded by saveRecords and written out by serialize.
 * setItems must run before anything else, since every other method reads the collections it
 * creates.
 */
package app.billing;

import android.content.Intent;

import app.core.SyncService;
import app.shop.market.BillingException;
import app.shop.market.BillingHelper;
import app.shop.market.BillingResult;
import app.shop.market.Expiry;
import app.shop.market.Inventory;
import app.shop.market.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.Streams;

public abstract class PurchaseManager
{
  /**
   * Null means a reply is still awaited; ServiceCallback and PurchaseCallback write it, and
   * callers clear it before each request so waitForResponse does not return on a stale value.
   */
  BillingResult lastResult;
  
  /**
   * Set by PurchaseCallback; purchase may replace it with the purchase found by an inventory
   * lookup.
   */
  Expiry lastPurchase;
  
  private BillingHelper billingService;
  private Vector items;
  private Product[] itemArray;
  /**
   * Only the first product of each group is sent to the store for details; the other members copy
   * its values.
   */
  private Product[][] itemGroups;
  /**
   * Purchase tasks waiting to run; addTask rejects any task for which isSameAs matches one already
   * queued.
   */
  private Vector pendingTasks;
  /**
   * One PurchaseRecord per product code and order id, appended by recordState and uploaded by
   * saveRecords.
   */
  private Vector purchaseRecords;
  /**
   * Stays false until queryInventory has finished its ownership pass; products with flag 2 are
   * held back while it is false.
   */
  private boolean ready;
  /**
   * Non-null while a consume is in progress; QueryTask (on error) or QueryTaskCallback sets it
   * back to null to end queryPurchase's wait.
   */
  Product pendingItem;
  boolean pendingSuccess;
  /**
   * Its string is handed to the BillingHelper constructor in ensureService.
   */
  protected static ProtectedString verifier = new ProtectedString("BASE64_PUBLIC_KEY_PLACEHOLDER");

  public static PurchaseManager getInstance()
  {
    return instance;
  }
  
  protected static PurchaseManager instance;

  protected PurchaseManager()
  {
  }

  /**
   * Sets the catalogue. The first product of each group carries the group's store details;
   * products are indexed in order, so getItem(i) is the i-th.
   */
  protected void setItems(Product[][] groups)
  {
    // Products are numbered across groups in order, so groups {{a,b},{c}} give a=0, b=1, c=2.
    // Calling this again also discards all pending tasks and purchase records.
    this.itemGroups = groups;
    this.items = new Vector();
    for (int group = 0; group < groups.length; group++)
      for (int member = 0; member < groups[group].length; member++)
      {
        groups[group][member].index = this.items.size();
        this.items.addElement(groups[group][member]);
      }
    this.itemArray = new Product[this.items.size()];
    this.items.copyInto(this.itemArray);
    this.pendingTasks = new Vector();
    this.purchaseRecords = new Vector();
  }
  
  // Blocks until a billing callback has stored its result
  private void waitForResponse()
    throws IOException
  {
    // Polls every 10 ms with no timeout. A failed result becomes an IOException whose message is
    // "response,message".
    while (this.lastResult == null)
      try
      {
        Thread.sleep(10L);
        Thread.yield();
      }
      catch (Exception e) {
      }
    if (!this.lastResult.isSuccess())
      throw new IOException(this.lastResult.getResponse() + "," + this.lastResult.getMessage());
  }

  BillingHelper ensureService()
    throws IOException
  {
    // The helper is created once and reused; after dispose clears it, the next call runs setup
    // again.
    if (this.billingService != null)
      return this.billingService;
    // Cleared before startSetup so the wait ends only on this setup's callback.
    this.lastResult = null;
    this.billingService = new BillingHelper(IApplication.getCurrentApp(), verifier.getString());
    this.billingService.enableDebugLogging(false);
    this.billingService.startSetup(new ServiceCallback(this));
    waitForResponse();
    return this.billingService;
  }
  
  protected int indexOf(Product product, int kind)
  {
    // Matches by product identity and task kind and returns the first match, or -1 if none
    // matches.
    for (int i = 0; i < this.pendingTasks.size(); i++)
    {
      Purchase purchase = (Purchase)this.pendingTasks.elementAt(i);
      if ((purchase.product == product) && (purchase.kind == kind))
        return i;
    }
    return -1;
  }

  public Product findItem(String code)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      Product product = (Product)items.elementAt(i);
      // A null code throws NullPointerException here.
      if (code.equals(product.getCode()))
        return product;
    }
    return null;
  }

  public void recordState(String code, int state, Expiry purchase)
  {
    System.out.println("id=" + code + " state=" + state + " purchase" + purchase);
    String str = null;
    if (purchase != null)
      str = purchase.getOrderId();
    PurchaseRecord record = null;
    // Searches from the newest record. With no purchase (so no order id), the newest record for
    // the code matches whatever its order.
    for (int i = this.purchaseRecords.size() - 1; i >= 0; --i)
    {
      PurchaseRecord tempRecord = (PurchaseRecord)this.purchaseRecords.elementAt(i);
      if ((tempRecord.productId.equals(code)) && ((str == null) || (tempRecord.orderId.equals(str))))
      {
        record = tempRecord;
        break;
      }
    }
    // A record is created only when an order id is known; a state change for a code with no record
    // and no purchase is dropped.
    if ((record == null) && (str != null))
    {
      record = new PurchaseRecord(code, str);
      this.purchaseRecords.addElement(record);
    }
    if (record != null)
      record.setState(state, purchase);
  }

  public void queryInventory(boolean withDetails)
    throws BillingException, IOException
  {
    BillingHelper helper = ensureService();
    List codes = new ArrayList();
    for (int i = 0; i < this.items.size(); i++)
      codes.add(((Product)this.items.elementAt(i)).getCode());
    // First pass: ownership only. Each product's rank is brought into line with whether the store
    // reports a purchase for it.
    Inventory inventory = helper.queryInventory(false, codes);
    boolean changed = false;
    for (int i = 0; i < codes.size(); i++)
    {
      Product product = (Product)this.items.elementAt(i);
      String code = product.getCode();
      Expiry purchase = inventory.getPurchase(code);
      if (inventory.hasPurchase(code))
      {
        // Owned: store the purchase. If the product was not yet rank 1, it becomes rank 1, any
        // queued revoke task (kind 1) is dropped and state 0 is recorded.
        product.setExpiry(purchase);
        if (product.getRank() != 1)
        {
          product.setRank(1);
          removeRecord(product, 1);
          recordState(product.getCode(), 0, product.getExpiry());
          changed = true;
        }
      }
      else
      {
        // Products not owned and not at rank 1 are left unchanged. A rank-1 product the store no
        // longer reports drops to rank 0, and its queued grant task (kind 0) is dropped.
        if (product.getRank() != 1)
          continue;
        product.setRank(0);
        removeRecord(product, 0);
      }
    }
    // The store has answered, so products that wait for it (flag 2) may be listed and granted.
    this.ready = true;
    if (withDetails)
    {
      Vector missing = new Vector();
      int start = 0;
      // Batch size; halved each time a batch query fails
      int batch = 20;
      // With 45 groups the batches are 20, 20 and 5. When a batch throws, the size halves and the
      // same start is retried. If it reaches 0, the loop ends and groups from start onward keep
      // their earlier details.
      while ((start < this.itemGroups.length) && (batch > 0))
      {
        int count;
        if (start + batch > this.itemGroups.length)
          count = this.itemGroups.length - start;
        else
          count = batch;
        codes = new ArrayList();
        for (int i = 0; i < count; i++)
          codes.add(this.itemGroups[(start + i)][0].getCode());
        Inventory details;
        try
        {
          details = helper.queryInventory(true, codes);
        }
        catch (Exception e)
        {
          batch /= 2;
          continue;
        }
        for (int i = 0; i < count; i++)
        {
          SkuDetails skuDetails = details.getSkuDetails((String)codes.get(i));
          Product product = this.itemGroups[(start + i)][0];
          // Groups the store returned no details for are retried one at a time below.
          if (skuDetails == null)
            missing.addElement(product);
          else
          {
            product.kind = skuDetails.getPrice();
            // A type other than "inapp" gives duration 1, and "inapp" gives 0.
            product.duration = (!skuDetails.getType().equals("inapp") ? 1 : 0);
          }
        }
        start += count;
      }
      // Holds the first code still without details after a single query. Codes whose single query
      // throws are skipped and never reported.
      String unknownCode = null;
      for (int i = 0; i < missing.size(); i++)
      {
        Product product = (Product)missing.elementAt(i);
        codes = new ArrayList();
        codes.add(product.getCode());
        Inventory details;
        try
        {
          details = helper.queryInventory(true, codes);
        }
        catch (Exception e)
        {
          continue;
        }
        SkuDetails skuDetails = details.getSkuDetails((String)codes.get(0));
        if (skuDetails == null)
        {
          if (unknownCode == null)
            unknownCode = (String)codes.get(0);
        }
        else
        {
          product.kind = skuDetails.getPrice();
          product.duration = (!skuDetails.getType().equals("inapp") ? 1 : 0);
        }
      }
      // Every item of a group shares the details of its first item
      for (int group = 0; group < this.itemGroups.length; group++)
        for (int member = 1; member < this.itemGroups[group].length; member++)
        {
          this.itemGroups[group][member].kind = this.itemGroups[group][0].kind;
          this.itemGroups[group][member].duration = this.itemGroups[group][0].duration;
        }
      // Thrown only after the details have been copied to group members, so the known products are
      // already filled in.
      if (unknownCode != null)
        throw new IOException("存在しないサービスID:" + unknownCode);
    }
    // The client is saved only when some product newly became owned; a failure to save is ignored.
    if (changed)
    {
      SyncClient client = SyncClient.getInstance();
      try
      {
        client.save();
      }
      catch (Exception e)
      {
      }
    }
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    try
    {
      // Any failure, including a failed service setup, yields false.
      return ensureService().handleActivityResult(requestCode, resultCode, data);
    }
    catch (Exception e) {
    }
    return false;
  }

  public boolean handleTask(Purchase purchase)
  {
    // Kind 0 grants through completeTask and kind 1 revokes through revertTask; any other kind
    // does nothing. Always returns true, which makes runTasks restart its scan.
    if (purchase.kind == 0)
      completeTask(purchase);
    else if (purchase.kind == 1)
      revertTask(purchase);
    return true;
  }

  public boolean purchase(Product product)
    throws BillingException, IOException, NoSuchAlgorithmException
  {
    SyncClient client = SyncClient.getInstance();
    BillingHelper helper = ensureService();
    try
    {
      // Auto-submit is off for the whole flow; the finally block saves and turns it back on
      // whether the purchase succeeds or fails.
      client.setAutoSubmit(false);
      // Both are cleared so that waitForResponse and the checks below see only this flow's
      // callback.
      this.lastResult = null;
      this.lastPurchase = null;
      // Random payload used to verify the returned purchase
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      // The payload is "C" plus 40 characters drawn from the 64-character alphabet, 41 characters
      // in all.
      String payload = "C";
      for (int i = 0; i < 40; i++)
        payload = payload + "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".charAt(random.nextInt("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".length()));
      helper.launchPurchaseFlow(IApplication.getCurrentApp(), product.getCode(), 10001, new PurchaseCallback(this), payload);
      client.addCounter(0, "shop");
      // The product is disabled before the wait, so completeTask must re-enable it once the grant
      // task runs.
      product.enabled = false;
      try
      {
        waitForResponse();
        if ((this.lastPurchase != null) && (!payload.equals(this.lastPurchase.getPayload())))
          throw new IOException("ILDPE");
      }
      catch (IOException ioException)
      {
        if (this.lastResult != null)
        {
          int response = this.lastResult.getResponse();
          // On a failed flow with response 7 or -1005, the store is asked whether the product is
          // owned; if it is, that purchase is used and the code goes on as if the flow had
          // succeeded.
          if ((response == 7) || (response == -1005))
          {
            List<String> codes = new ArrayList<>();
            codes.add(product.getCode());
            Inventory inventory = helper.queryInventory(false, codes);
            if (inventory.hasPurchase(product.getCode()))
              this.lastPurchase = inventory.getPurchase(product.getCode());
          }
        }
        if (this.lastPurchase == null)
          throw ioException;
      }
      client.addCounter(0, "purchase");
      // Catalogue positions 0 and 1 each bump one extra counter.
      if (product.index == 0)
        client.addCounter(0, "adoff");
      if (product.index == 1)
        client.addCounter(0, "subscription");
      // markPurchased sets rank 1, records and uploads state, and hides the product; runTasks then
      // queues and runs the grant.
      product.setExpiry(this.lastPurchase);
      markPurchased(product);
      runTasks(true);
    }
    finally
    {
      client.save();
      client.setAutoSubmit(true);
    }
    return true;
  }

  public Product getItem(int index)
  {
    // Out-of-range indexes, including negatives, return null.
    if ((index >= 0) && (index < this.itemArray.length))
      return this.itemArray[index];
    return null;
  }

  /**
   * Runs a grant: the task is removed, the product is enabled and state 2 is recorded. A product
   * hidden by markPurchased triggers one more upload and is then unhidden.
   */
  public void completeTask(Purchase purchase)
  {
    removeTask(purchase);
    if (purchase.hasProduct())
    {
      Product product = purchase.product;
      product.setEnabled(true);
      recordState(product.getCode(), 2, product.getExpiry());
      if (product.hidden)
      {
        try
        {
          saveRecords();
        }
        catch (Exception e)
        {
        }
        product.hidden = false;
      }
    }
    // Auth level follows the task's requiresCharge flag whether or not it has a product.
    SyncClient.getInstance().setAuthLevel(purchase.requiresCharge());
  }

  /**
   * Returns a new Vector of the tasks whose requiresCharge equals the argument, in queue order.
   */
  protected Vector filterTasks(boolean requiresCharge)
  {
    Vector result = new Vector();
    for (int i = 0; i < this.pendingTasks.size(); i++)
    {
      Purchase purchase = (Purchase)this.pendingTasks.elementAt(i);
      if (purchase.requiresCharge() == requiresCharge)
        result.addElement(purchase);
    }
    return result;
  }

  /**
   * Returns a new Vector of the products whose flag-2 state equals the argument, in catalogue
   * order.
   */
  protected Vector filterItems(boolean flagged)
  {
    Vector result = new Vector();
    for (int i = 0; i < this.items.size(); i++)
    {
      Product product = (Product)this.items.elementAt(i);
      if (product.hasFlag(2) == flagged)
        result.addElement(product);
    }
    return result;
  }

  /**
   * hidden stays true until the next completeTask for this product uploads the records again.
   * Upload failures are ignored.
   */
  protected void markPurchased(Product product)
  {
    product.setRank(1);
    recordState(product.getCode(), 0, product.getExpiry());
    try
    {
      saveRecords();
    }
    catch (Exception e)
    {
    }
    product.hidden = true;
  }

  public byte[] serialize()
    throws IOException
  {
    // Layout: a short item count, then for each item a short index and its own data; a short count
    // of the tasks not requiring charge, then each task; a short record count, then each record.
    // Counts are cast to short, so values above 32767 wrap.
    ByteArrayOutputStream stream = null;
    try
    {
      stream = new ByteArrayOutputStream();
      Streams.writeShort(stream, (short)this.items.size());
      for (int i = 0; i < this.items.size(); i++)
      {
        Product product = (Product)this.items.elementAt(i);
        Streams.writeShort(stream, (short)product.index);
        product.write(stream);
      }
      Vector tasks = filterTasks(false);
      Streams.writeShort(stream, (short)tasks.size());
      for (int i = 0; i < tasks.size(); i++)
      {
        Purchase purchase = (Purchase)tasks.elementAt(i);
        purchase.write(stream);
      }
      Streams.writeShort(stream, (short)this.purchaseRecords.size());
      for (int i = 0; i < this.purchaseRecords.size(); i++)
        ((PurchaseRecord)this.purchaseRecords.elementAt(i)).writeTo(stream);
      return stream.toByteArray();
    }
    finally
    {
      if (stream != null)
        stream.close();
    }
  }

  public void dispose()
  {
    if (this.billingService != null)
      this.billingService.dispose();
    this.billingService = null;
  }

  /**
   * Matches by isSameAs, whereas removeRecord matches by product identity and kind through
   * indexOf.
   */
  protected boolean removeTask(Purchase purchase)
  {
    int index = indexOfTask(purchase);
    if (index == -1)
      return false;
    this.pendingTasks.removeElementAt(index);
    return true;
  }

  protected boolean isReady()
  {
    return this.ready;
  }

  /**
   * Removes from pendingTasks, not from purchaseRecords: the first queued task for this product
   * and kind.
   */
  protected boolean removeRecord(Product product, int kind)
  {
    int index = indexOf(product, kind);
    if (index == -1)
      return false;
    this.pendingTasks.removeElementAt(index);
    return true;
  }

  public synchronized boolean syncTasks(boolean allowConsume)
  {
    // The task count is taken at the start; the return value reports whether this call changed it.
    int size = this.pendingTasks.size();
    boolean needsLoad = false;
    // When consuming is allowed and any grantable product has flags 1 and 2 and is not available,
    // the SyncService is loaded first. If that load fails, no consumption happens in this pass.
    if (allowConsume)
      for (int i = 0; i < this.items.size(); i++)
      {
        Product product = (Product)this.items.elementAt(i);
        if ((!isEligible(product, 0)) || (!product.hasFlag(1)) || (!product.hasFlag(2)) || (product.available))
          continue;
        needsLoad = true;
        break;
      }
    boolean loadFailed = false;
    if (needsLoad)
    {
      loadFailed = true;
      try
      {
        SyncService.getInstance().load();
        loadFailed = false;
      }
      catch (Exception e)
      {
      }
    }
    boolean consumed = false;
    for (int i = 0; i < this.items.size(); i++)
    {
      Product product = (Product)this.items.elementAt(i);
      if (isEligible(product, 0))
      {
        if (product.hasFlag(1))
        {
          if (!allowConsume)
            continue;
          // available is set before the auth call so that a throw can roll it back, in which case
          // the product is skipped.
          if (!product.available)
          {
            product.available = true;
            try
            {
              SyncClient.getInstance().setAuthLevel(false);
            }
            catch (Exception e)
            {
              product.available = false;
              continue;
            }
          }
          if (loadFailed)
            continue;
          // Rank drops to 0 and state 1 is recorded only after a successful consume. Otherwise the
          // product gets no grant task this pass.
          if (!queryPurchase(product))
            continue;
          product.setRank(0);
          recordState(product.getCode(), 1, product.getExpiry());
          product.available = false;
          SyncClient.getInstance().setAuthLevel(false);
          consumed = true;
        }
        // Flag-1 products reach this point only after being consumed; other grantable products are
        // queued directly.
        Purchase task = new Purchase(product, 0, allowConsume);
        addTask(task);
      }
      else
      {
        // Products not grantable may still get a revoke task if isEligible allows kind 1.
        if (!isEligible(product, 1))
          continue;
        Purchase task = new Purchase(product, 1, allowConsume);
        addTask(task);
      }
    }
    if (consumed)
      try
      {
        saveRecords();
      }
      catch (Exception e)
      {
      }
    // SyncClient is reloaded only after a SyncService load that was attempted and succeeded.
    if (needsLoad && !loadFailed)
      try
      {
        SyncClient.getInstance().load();
      }
      catch (Exception e)
      {
      }
    return size != this.pendingTasks.size();
  }

  // Consumes the product's purchase on the UI thread and waits for the result
  private boolean queryPurchase(Product product)
  {
    // With no purchase to consume, the result is just the available flag.
    if (product.getExpiry() == null)
      return product.available;
    this.pendingItem = product;
    this.pendingSuccess = false;
    // The consume runs on the handler's thread while this thread polls pendingItem. Calling this
    // on that same thread would block forever, since the posted task could never run.
    IApplication.getCurrentApp().getHandler().post(new QueryTask(this));
    while (this.pendingItem != null){
	  try
	  {
	    Thread.sleep(10L);
	    Thread.yield();
	  }
	  catch (Exception e) {
	  }
    }

    return this.pendingSuccess;
  }

  public void revertTask(Purchase purchase)
  {
    removeTask(purchase);
    if (purchase.hasProduct())
    {
      Product product = purchase.product;
      product.setEnabled(false);
      if (product.hasFlag(1))
        recordState(product.getCode(), 1, product.getExpiry());
    }
    SyncClient.getInstance().setAuthLevel(purchase.requiresCharge());
  }

  public synchronized void runTasks(boolean allowConsume)
  {
    // Readiness is read once, before syncTasks, and tasks that require a charge wait while it is
    // false.
    boolean isReady = isReady();
    syncTasks(allowConsume);
    for (int i = 0; i < this.pendingTasks.size(); i++)
    {
      Purchase purchase = (Purchase)this.pendingTasks.elementAt(i);
      if ((purchase.completed) || ((purchase.requiresCharge()) && (!isReady)))
        continue;
      purchase.completed = true;
      boolean handled = handleTask(purchase);
      if (!handled)
        purchase.completed = false;
      else
        i = -1;
    }
  }

  public boolean addTask(Purchase purchase)
  {
    // Returns false and adds nothing when an equal task (by isSameAs) is already queued.
    for (int i = 0; i < this.pendingTasks.size(); i++)
      if (((Purchase)this.pendingTasks.elementAt(i)).isSameAs(purchase))
        return false;
    this.pendingTasks.addElement(purchase);
    return true;
  }

  protected int indexOfTask(Purchase purchase)
  {
    for (int i = 0; i < this.pendingTasks.size(); i++)
      if (((Purchase)this.pendingTasks.elementAt(i)).isSameAs(purchase))
        return i;
    return -1;
  }

  /**
   * Kind 0 (grant) and kind 1 (revoke) both need a product with no queued task of that kind, and
   * products with flag 2 need the store to be ready.
   */
  private boolean isEligible(Product product, int kind)
  {
    if (product == null)
      return false;
    if (indexOf(product, kind) != -1)
      return false;
    if ((product.hasFlag(2)) && (!isReady()))
      return false;
    if (kind == 0)
    {
      // A grant needs rank 1 or the available flag. A product without flag 1 that is already
      // enabled needs no grant.
      if ((product.getRank() == 0) && (!product.available))
        return false;
      if ((!product.hasFlag(1)) && (product.enabled))
        return false;
    }
    else
    {
      // A revoke applies only to products without flag 1 that are not owned and are currently
      // enabled.
      if (product.hasFlag(1))
        return false;
      if (product.getRank() == 1)
        return false;
      if (!product.enabled)
        return false;
    }
    return true;
  }

  public Product[] getItems()
  {
    return this.itemArray;
  }

  public Product[] getPurchasableItems()
  {
    boolean ready = isReady();
    Vector result = new Vector();
    for (int i = 0; i < this.items.size(); i++)
    {
      Product product = (Product)this.items.elementAt(i);
      // Keeps products without flag 4, with flag 2 only once ready, and whose isPurchasable()
      // returns false.
      if ((!product.hasFlag(4)) && ((!product.hasFlag(2)) || (ready)) && (!product.isPurchasable()))
        result.add(product);
    }
    Product[] products = new Product[result.size()];
    for (int j = 0; j < result.size(); j++)
      products[j] = ((Product)result.elementAt(j));
    return products;
  }

  public boolean hasOwnedItem()
  {
    boolean owned = false;
    for (int i = 0; i < this.items.size(); i++)
    {
      Product product = (Product)this.items.elementAt(i);
      // True as soon as one product with flag 1 could be granted now.
      if ((isEligible(product, 0)) && (product.hasFlag(1)))
      {
        owned = true;
        break;
      }
    }
    return owned;
  }

  public Vector getRecords()
  {
    // Returns the live Vector, so changes by callers affect later uploads and serialize.
    return this.purchaseRecords;
  }

  // Sends changed purchase records to the server
  public void saveRecords()
  {
    SyncService syncService = SyncService.getInstance();
    // Offline, the method returns with dirty flags untouched, so those records are sent on a later
    // call.
    if (!syncService.isOnline())
      return;
    String data = "";
    for (int i = 0; i < this.purchaseRecords.size(); i++)
    {
      PurchaseRecord record = (PurchaseRecord)this.purchaseRecords.elementAt(i);
      if (!record.dirty)
        continue;
      if (data.length() > 0)
        data = data + "\t";
      // Records are separated by tabs, with fields separated by commas: product id, order id,
      // state, then the three state times, e.g. "p,o,2,100,-1,200".
      data = data + record.productId + "," + record.orderId + "," + record.state;
      for (int k = 0; k < record.stateTimes.length; k++)
        data = data + "," + record.stateTimes[k];
    }
    if (data.length() == 0)
      return;
    byte[] bytes;
    try
    {
      bytes = data.getBytes();
      ServerRequest.requestSingle(syncService.buildUrl("regist_market_purchase.php", bytes), bytes, true);
    }
    catch (Exception e)
    {
      throw e;
    }
    // Dirty flags are cleared only after the request returns; if it throws, they stay set.
    for (int i = 0; i < this.purchaseRecords.size(); i++)
      ((PurchaseRecord)this.purchaseRecords.elementAt(i)).dirty = false;
  }
}
