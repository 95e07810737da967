package app.shop;

import app.billing.Product;
import app.billing.Purchase;
import app.billing.PurchaseManager;
import app.billing.ValidityTimer;

import java.util.Vector;

/**
 * The game's shop: the catalogue sold through the store, and the badges ("medal" items) bought
 * there, which stand in for stamina until spent or until their validity ends.
 */
public class ShopManager
    extends PurchaseManager
{
    // Catalogue: store product id, name, type, bonus badges (priority) and badges bought, by index.
    private static final String[] CODES = {"adoff", "subscription", "medal_10", "medal_35"};
    private static final String[] NAMES = {"去除广告", "月度会员", "徽章10个", "徽章35个"};
    private static final String[] TYPES = {"adoff", "subscription", "medal", "medal"};
    private static final int[] PRIORITIES = {0, 0, 0, 5};
    private static final int[] AMOUNTS = {0, 0, 10, 30};

    /** One ValidityTimer for each granted "medal" product. */
    private final Vector timers = new Vector();

    public static ShopManager getInstance()
    {
        if (instance == null)
            instance = new ShopManager();
        return (ShopManager)instance;
    }

    private ShopManager()
    {
        Product[][] groups = new Product[CODES.length][];
        for (int i = 0; i < CODES.length; i++)
            groups[i] = new Product[] {new Product(CODES[i], TYPES[i], 0, PRIORITIES[i])};
        setItems(groups);
    }

    /** The name the shop shows for product. */
    public String getName(Product product)
    {
        return NAMES[product.index];
    }

    /** The badges still valid, which add to the maximum stamina. */
    public int getStaminaBonus()
    {
        int bonus = 0;
        for (int i = 0; i < this.timers.size(); i++)
            bonus += ((ValidityTimer)this.timers.elementAt(i)).getCount();
        return bonus;
    }

    /** Spends valid badges on a stamina cost; returns the part of the cost they did not cover. */
    public int applyBonus(int amount)
    {
        for (int i = 0; i < this.timers.size(); i++)
            amount = ((ValidityTimer)this.timers.elementAt(i)).consume(amount);
        return amount;
    }

    /** Until the store has answered (the restore), any product may be owned and due a grant. */
    @Override
    public boolean hasOwnedItem()
    {
        return !isReady() || super.hasOwnedItem();
    }

    /** A grant of a "medal" product starts its badges' timer; a revert drops it. */
    @Override
    public boolean handleTask(Purchase purchase)
    {
        super.handleTask(purchase);
        Product product = purchase.product;
        if ((product != null) && product.getType().equals("medal"))
        {
            for (int i = this.timers.size() - 1; i >= 0; i--)
                if (((ValidityTimer)this.timers.elementAt(i)).item == product)
                    this.timers.removeElementAt(i);
            if (purchase.kind == 0)
                this.timers.addElement(new ValidityTimer(product, AMOUNTS[product.index]));
        }
        return true;
    }
}
