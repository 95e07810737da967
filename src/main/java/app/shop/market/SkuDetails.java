package app.shop.market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from the JSON the billing service answers.
 */
public class SkuDetails
{
    private final String itemType;
    private final String sku;
    private final String price;

    public SkuDetails(String itemType, String json)
        throws JSONException
    {
        JSONObject object = new JSONObject(json);
        this.itemType = itemType;
        this.sku = object.optString("productId");
        this.price = object.optString("price");
    }

    public String getSku()
    {
        return this.sku;
    }

    /** "inapp" or "subs". */
    public String getType()
    {
        return this.itemType;
    }

    public String getPrice()
    {
        return this.price;
    }
}
