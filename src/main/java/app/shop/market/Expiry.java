/*
 * Holds one store purchase parsed from its JSON text, keeping the raw text for toString. Fields
 * are read with optString and optLong, so a missing key gives "" or 0 instead of an error; only
 * text that is not a JSON object throws JSONException. The item type comes from the caller and not
 * from the JSON.
 */
package app.shop.market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store holds for the user, read from the signed JSON purchase data. Its purchase
 * time starts the validity of time-limited items.
 */
public class Expiry
{
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;
    private final String originalJson;

    public Expiry(String itemType, String json)
        throws JSONException
    {
        JSONObject object = new JSONObject(json);
        this.itemType = itemType;
        this.orderId = object.optString("orderId");
        this.sku = object.optString("productId");
        // 0 when the JSON has no purchaseTime.
        this.purchaseTime = object.optLong("purchaseTime");
        this.developerPayload = object.optString("developerPayload");
        // "" when absent, which consume rejects as a missing token.
        this.token = object.optString("purchaseToken");
        this.originalJson = json;
    }

    public String getItemType()
    {
        return this.itemType;
    }

    public String getOrderId()
    {
        return this.orderId;
    }

    public String getSku()
    {
        return this.sku;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime()
    {
        return this.purchaseTime;
    }

    public String getPayload()
    {
        return this.developerPayload;
    }

    public String getToken()
    {
        return this.token;
    }

    @Override
    public String toString()
    {
        return "PurchaseInfo(type:" + this.itemType + "):" + this.originalJson;
    }
}
