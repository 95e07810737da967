/*
 * Wraps the billing service's static calls into a setup step, a purchase flow, an inventory query
 * and a consume call. startSetup must succeed first, because launchPurchaseFlow, queryInventory
 * and consume go through checkSetup, which throws IllegalStateException until then; dispose clears
 * that state again. A purchase flow spans two calls: launchPurchaseFlow keeps the request code and
 * listener, and handleActivityResult claims the matching result, clears the listener and reports
 * it once. Purchase data from the buy result or from the owned-items list becomes an Expiry only
 * after verify accepts its signature under the constructor's key.
 */
package app.shop.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;

/**
 * The game's client of the store's in-app billing service (API version 3). Every purchase the
 * service reports is checked against the signature of its data, made with the key given to the
 * constructor; a purchase that fails the check is never reported as owned.
 */
public class BillingHelper
{
    /**
     * Answered synchronously from inside startSetup, once per call.
     */
    public interface ServiceListener
    {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener
    {
        /**
         * purchase is null unless result is a success.
         */
        void onPurchaseFinished(BillingResult result, Expiry purchase);
    }

    public interface QueryListener
    {
        /**
         * Called exactly once per consume call, synchronously, with the purchase that was passed
         * in.
         */
        void onConsumeFinished(Expiry purchase, BillingResult result);
    }

    public static final int RESULT_OK = 0;
    /**
     * The helper's own failure codes, all negative so they read apart from RESULT_OK.
     */
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int ERROR_MISSING_TOKEN = -1007;
    public static final int ERROR_UNKNOWN = -1008;
    public static final int ERROR_INVALID_CONSUMPTION = -1010;

    private static final int API_VERSION = 3;
    private static final String TAG = "BillingHelper";

    private final String packageName;
    private final String publicKey;
    /**
     * Gates log; nothing is written to the Android log while false.
     */
    private boolean debug;
    private boolean setupDone;
    /**
     * Set at setup when "subs" is supported; queryInventory asks for subscriptions only when it is
     * true.
     */
    private boolean subscriptions;
    /**
     * Request code of the last launched flow; handleActivityResult ignores results with any other
     * code.
     */
    private int requestCode;
    /**
     * Non-null only while a launched flow still waits for its answer.
     */
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey)
    {
        this.packageName = context.getPackageName();
        // Kept as Base64 text and decoded again on every verify call.
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        this.debug = enable;
    }

    public void startSetup(ServiceListener listener)
    {
        // "inapp" support is required: on failure setupDone stays false, so the calls guarded by
        // checkSetup keep throwing.
        int response = InAppBillingService.isBillingSupported(API_VERSION, this.packageName, "inapp");
        if (response != RESULT_OK)
        {
            listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
            return;
        }
        // Subscription support is optional and only narrows what queryInventory asks for.
        this.subscriptions = InAppBillingService.isBillingSupported(API_VERSION, this.packageName, "subs") == RESULT_OK;
        this.setupDone = true;
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    public void dispose()
    {
        // A flow still pending after dispose is no longer claimed: handleActivityResult sees a
        // null listener and returns false.
        this.setupDone = false;
        this.purchaseListener = null;
    }

    /**
     * Asks the store to buy sku. The answer comes to listener at once when the store refuses the
     * request, else through handleActivityResult after the store's buy screen.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload)
    {
        checkSetup();
        Bundle buyBundle = InAppBillingService.getBuyIntent(API_VERSION, this.packageName, sku, "inapp", payload);
        int response = buyBundle.getInt("RESPONSE_CODE");
        if (response != RESULT_OK)
        {
            // A refused request keeps no pending state; the listener gets a null purchase.
            listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
            return;
        }
        PendingIntent pendingIntent = buyBundle.getParcelable("BUY_INTENT");
        // Stored before the buy screen starts so that its result can be matched by
        // handleActivityResult.
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        try
        {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            // Cleared so a later activity result with the same code is not reported a second time
            // for a flow already answered here.
            this.purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Takes the store's answer to a purchase flow. Returns false when the result is not one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The listener is taken and cleared before reporting, so it runs at most once, and a flow
        // launched from inside the callback keeps its own new listener.
        PurchaseListener listener = this.purchaseListener;
        if ((requestCode != this.requestCode) || (listener == null))
            return false;
        this.purchaseListener = null;
        BillingResult result;
        Expiry purchase = null;
        // Checks run in this order. For example, a cancel that arrives with null data is reported
        // as ERROR_BAD_RESPONSE rather than ERROR_USER_CANCELLED. A missing RESPONSE_CODE extra
        // counts as OK; an extra of 1 gives a result with response 1.
        if (data == null)
            result = new BillingResult(ERROR_BAD_RESPONSE, "Null data in IAB result");
        else if (resultCode == Activity.RESULT_CANCELED)
            result = new BillingResult(ERROR_USER_CANCELLED, "User canceled.");
        else if (resultCode != Activity.RESULT_OK)
            result = new BillingResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        else if (data.getIntExtra("RESPONSE_CODE", RESULT_OK) != RESULT_OK)
            result = new BillingResult(data.getIntExtra("RESPONSE_CODE", RESULT_OK), "Problem purchasing item.");
        else
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if ((purchaseData == null) || (signature == null))
                result = new BillingResult(ERROR_UNKNOWN, "IAB returned null purchaseData or dataSignature");
            else if (!verify(purchaseData, signature))
                result = new BillingResult(ERROR_VERIFICATION_FAILED, "Signature verification failed.");
            else
                try
                {
                    purchase = new Expiry("inapp", purchaseData);
                    result = new BillingResult(RESULT_OK, "Success");
                }
                catch (JSONException e)
                {
                    result = new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data.");
                }
        }
        // Written only when debug logging is on.
        log(result.getMessage());
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Returns the owned purchases that pass the signature check and, with querySkuDetails, the
     * listings of skus. Blocks; never call it on the UI thread of a real device.
     */
    public Inventory queryInventory(boolean querySkuDetails, List skus)
        throws BillingException
    {
        checkSetup();
        Inventory inventory = new Inventory();
        // "inapp" purchases are read before "subs" ones into the same inventory, so a sku found in
        // both keeps the subscription entry.
        queryPurchases(inventory, "inapp");
        if (querySkuDetails)
            querySkuDetails(inventory, "inapp", skus);
        if (this.subscriptions)
        {
            queryPurchases(inventory, "subs");
            if (querySkuDetails)
                querySkuDetails(inventory, "subs", skus);
        }
        return inventory;
    }

    public void consume(Expiry purchase, QueryListener listener)
    {
        checkSetup();
        BillingResult result;
        // Only "inapp" purchases can be consumed; a subscription fails here without any call to
        // the service.
        if (!"inapp".equals(purchase.getItemType()))
            result = new BillingResult(ERROR_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        else if ((purchase.getToken() == null) || (purchase.getToken().length() == 0))
            result = new BillingResult(ERROR_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        else
        {
            int response = InAppBillingService.consumePurchase(API_VERSION, this.packageName, purchase.getToken());
            result = new BillingResult(response, response == RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        }
        listener.onConsumeFinished(purchase, result);
    }

    private void queryPurchases(Inventory inventory, String itemType)
        throws BillingException
    {
        // A bad signature skips only its own entry while paging continues. The flag then makes the
        // whole query throw after the last page, so queryInventory returns no inventory.
        boolean verificationFailed = false;
        String continueToken = null;
        do
        {
            // The token is null for the first page; each page's token asks for the next, and the
            // loop ends on a page without one.
            Bundle owned = InAppBillingService.getPurchases(API_VERSION, this.packageName, itemType, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A reply with response 0 but a missing list still fails, reported as
            // ERROR_BAD_RESPONSE (-1002).
            if ((response != RESULT_OK) || (dataList == null) || (signatureList == null))
                throw new BillingException(response != RESULT_OK ? response : ERROR_BAD_RESPONSE, "Error refreshing inventory (querying owned items).");
            for (int i = 0; i < dataList.size(); i++)
            {
                String purchaseData = dataList.get(i);
                // Signatures pair with purchase data by index.
                if (!verify(purchaseData, signatureList.get(i)))
                {
                    log("Purchase signature verification FAILED: " + purchaseData);
                    verificationFailed = true;
                    continue;
                }
                try
                {
                    inventory.addPurchase(new Expiry(itemType, purchaseData));
                }
                catch (JSONException e)
                {
                    // One unparsable entry aborts the whole query.
                    throw new BillingException(ERROR_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (continueToken != null);
        if (verificationFailed)
            throw new BillingException(ERROR_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items).");
    }

    private void querySkuDetails(Inventory inventory, String itemType, List skus)
        throws BillingException
    {
        // With no skus to look up, no listing request is made.
        if ((skus == null) || skus.isEmpty())
            return;
        Bundle query = new Bundle();
        // The bundle needs an ArrayList of Strings, so the elements of skus must be Strings.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = InAppBillingService.getSkuDetails(API_VERSION, this.packageName, itemType, query);
        int response = details.getInt("RESPONSE_CODE");
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if ((response != RESULT_OK) || (list == null))
            throw new BillingException(response != RESULT_OK ? response : ERROR_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
        try
        {
            // One unparsable listing aborts the whole query, including listings already added.
            for (String json : list)
                inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        catch (JSONException e)
        {
            throw new BillingException(ERROR_BAD_RESPONSE, "Failed to parse item details.");
        }
    }

    /**
     * True only when signature is the RSA-SHA1 signature of data under the public key. An empty
     * or unreadable key or signature fails.
     */
    private boolean verify(String data, String signature)
    {
        // Null or empty inputs fail before any key parsing.
        if ((this.publicKey == null) || (this.publicKey.length() == 0) || (data == null) || (signature == null) || (signature.length() == 0))
            return false;
        try
        {
            // The key is Base64 X.509 text. The MIME decoder skips characters outside the Base64
            // alphabet, such as line breaks.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(this.publicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON text exactly as received.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed key, bad Base64 or a missing algorithm, counts as a
            // failed check.
            return false;
        }
    }

    private void checkSetup()
    {
        if (!this.setupDone)
            throw new IllegalStateException("IAB helper is not set up.");
    }

    private void log(String message)
    {
        if (this.debug)
            Log.d(TAG, message);
    }
}
