package app.billing.ui;

import app.billing.Product;
import app.core.Strings;
import app.game2.GameManager;
import app.save.BaseScreen;
import app.shop.ShopManager;
import ralrarex.android.ui.Graphics;

/**
 * The badge shop. Mode 0 lists what the shop sells with the store's prices; mode 2 buys the given
 * product at once (the ad-off banner opens it so). It first asks the store what the user owns,
 * then buys on a worker thread and shows the store's answer.
 */
public class BillingForm extends BaseScreen
{
    /** Touch group of the list rows; the row index is the low 16 bits. */
    private static final int ROW_GROUP = 0x1A0000;

    public Product product;
    private Product[] items = new Product[0];
    private int cursor;
    private volatile Thread worker;
    private volatile String message;

    public BillingForm(int mode)
    {
        super(5);
        this.mode = mode;
    }

    /** True while the item list shows, where the left soft key is the help. */
    public boolean isInMedalStage()
    {
        return (this.worker == null) && (this.message == null);
    }

    /** Asks the store again what the user owns and what the items cost. */
    public void reloadSupport()
    {
        start(null);
    }

    @Override
    public boolean update() throws Exception
    {
        super.update();
        start(this.mode == 2 ? this.product : null);
        return true;
    }

    // Runs the store query, then the purchase of toBuy when given, on a worker thread
    private void start(final Product toBuy)
    {
        if (this.worker != null)
            return;
        this.message = null;
        this.worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ShopManager shop = ShopManager.getInstance();
                try
                {
                    shop.queryInventory(true);
                    shop.runTasks(true);
                    if ((toBuy != null) && shop.purchase(toBuy))
                        message = Strings.localize("购买完成");
                }
                catch (Exception e)
                {
                    message = Strings.localize("购买失败") + "\n" + e.getMessage();
                }
                items = (mode == 2) ? new Product[] {product} : shop.getPurchasableItems();
                if (cursor >= items.length)
                    cursor = 0;
                worker = null;
            }
        });
        this.worker.start();
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        if (this.worker != null)
        {
            drawList(g, Strings.localize("通信中..."), new String[0], -1, ROW_GROUP);
            return;
        }
        if (this.message != null)
        {
            drawList(g, this.message, new String[] {"OK"}, 0, ROW_GROUP);
            return;
        }
        String[] rows = new String[this.items.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = ShopManager.getInstance().getName(this.items[i]) + " " + (this.items[i].kind == null ? "" : this.items[i].kind);
        drawList(g, Strings.localize("徽章商店"), rows, this.cursor, ROW_GROUP);
    }

    @Override
    public boolean handleInput() throws Exception
    {
        super.handleInput();
        boolean list = isInMedalStage();
        showDialog(list ? GameManager.labels[50] : "", this.worker == null ? GameManager.labels[3] : "");
        if (this.worker != null)
            return true;
        if (this.canvas.isKeyPressed(0x400000))
        {
            // The press is used up here, so the screen below does not take it too.
            this.canvas.clearKeys();
            return goBack();
        }
        if (this.message != null)
        {
            if (this.canvas.isKeyPressed(0x100000))
                this.message = null;
            return true;
        }
        if (this.canvas.isKeyPressed(0x200000))
            this.message = Strings.localize("徽章可代替耐力使用，自购买起180天内有效。");
        else if ((this.items.length > 0) && this.canvas.isKeyPressed(0x20000))
            this.cursor = (this.cursor + this.items.length - 1) % this.items.length;
        else if ((this.items.length > 0) && this.canvas.isKeyPressed(0x80000))
            this.cursor = (this.cursor + 1) % this.items.length;
        else if ((this.items.length > 0) && this.canvas.isKeyPressed(0x100000))
            start(this.items[this.cursor]);
        return true;
    }

    @Override
    public int settingValue(int key, int value)
    {
        return ((key & -65536) == ROW_GROUP) ? this.cursor : super.settingValue(key, value);
    }

    @Override
    public void applySetting(int key, int value)
    {
        if ((key & -65536) == ROW_GROUP)
            this.cursor = value;
        else
            super.applySetting(key, value);
    }
}
