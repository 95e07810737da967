/*
 * Collects purchases and listings keyed by sku. Only this package can create or fill it, so other
 * callers can only read it. A second entry with the same sku replaces the first.
 */
package app.shop.market;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the store listings that one queryInventory call found.
 */
public class Inventory
{
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Expiry> purchaseMap = new HashMap<>();

    Inventory()
    {
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return this.skuMap.get(sku);
    }

    public Expiry getPurchase(String sku)
    {
        return this.purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return this.purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details)
    {
        this.skuMap.put(details.getSku(), details);
    }

    void addPurchase(Expiry purchase)
    {
        this.purchaseMap.put(purchase.getSku(), purchase);
    }
}
