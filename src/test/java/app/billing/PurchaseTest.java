/*
 * Checks the in-app purchase flow against InAppBillingService, whose owned items the test sets: an
 * unpaid purchase, a restore that grants an item once and reverts it when the store drops it,
 * altered purchase data, and data signed with a key other than the verifier's. own signs purchase
 * data with an RSA pair made in setUp and points PurchaseManager.verifier at its public key.
 * tearDown puts back the key saved in storeKey and clears the store entry, so each test starts
 * with medal_10 unowned.
 */
package app.billing;

import static org.junit.Assert.*;

import app.Singletons;
import app.billing.ui.BillingForm;
import app.billing.ui.ConnectForm;
import app.core.SyncService;
import app.save.AppSession;
import app.shop.ShopManager;
import app.shop.market.BillingException;

import com.android.vending.billing.InAppBillingService;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.store.SyncClient;
import ralrarex.android.ui.TestApp;
import ralrarex.android.util.ProtectedString;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /** The session client the purchase flow counts and saves through, offline. */
    static class OfflineClient extends SyncClient {
        OfflineClient() {
            // Registers itself as SyncClient's shared instance; the empty save and load keep the
            // flow offline.
            instance = this;
        }

        @Override
        public void save() {
        }

        @Override
        public void load() {
        }
    }

    /**
     * Captured before any test changes it, so tearDown can restore it.
     */
    private final ProtectedString storeKey = PurchaseManager.verifier;
    private KeyPair keys;
    private ShopManager shop;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        new OfflineClient();
        // Clearing the manager makes each test build one with the current verifier.
        PurchaseManager.instance = null;
        shop = ShopManager.getInstance();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        InAppBillingService.setOwned("medal_10", null, null);
        PurchaseManager.verifier = storeKey;
    }

    /** Makes the store hold sku, signed with the test's own key; tamper alters the data after signing. */
    private void own(String sku, boolean tamper) throws Exception {
        PurchaseManager.verifier = new ProtectedString(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"developerPayload\":\"C1\",\"purchaseToken\":\"t1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // With tamper the payload changes after signing, so the signature no longer matches the
        // data.
        InAppBillingService.setOwned(sku, tamper ? data.replace("C1", "C2") : data, signature);
    }

    private Product medal() {
        return shop.findItem("medal_10");
    }

    @Test
    public void anUnpaidPurchaseGrantsNothing() throws Exception {
        try {
            shop.purchase(medal());
            fail("the purchase went through");
        } catch (IOException e) {
            // With nothing owned the purchase fails, and running the queued tasks afterwards still
            // leaves rank, enabled flag and stamina bonus unset.
            assertTrue(e.getMessage(), e.getMessage().startsWith("1,"));
        }
        shop.runTasks(true);
        assertEquals(0, medal().getRank());
        assertFalse(medal().enabled);
        assertEquals(0, shop.getStaminaBonus());
    }

    /** Waits up to 5 s for a worker the program started. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 polls of 10 ms give the 5 s limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("the worker did not finish", done.getAsBoolean());
    }

    @Test
    public void theRestoreGrantsAnOwnedItemOnceAndALossRevertsIt() throws Exception {
        own("medal_10", false);
        // A new session: the frame hook restores through InitTask (behind ConnectForm) once a
        // scene is up, and the shop asks the store again.
        Singletons.reset();
        SyncService sync = SyncService.getInstance();
        BillingForm form = new BillingForm(0);
        AppSession.getInstance().push(form);
        ConnectForm.busy = false;
        sync.markCheat();
        // busy is cleared first so its turning true shows ConnectForm came up after this point.
        await(() -> ConnectForm.busy);
        // The second pass re-queries with the item still owned and expects rank 1 and bonus 10
        // again, so a repeated restore does not grant the medal twice.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, medal().getRank());
            assertTrue(medal().enabled);
            assertEquals(10, shop.getStaminaBonus());
            form.reloadSupport();
            await(form::isInMedalStage);
        }

        // Removing the item from the store and reloading reverts the grant to rank 0 and no bonus.
        InAppBillingService.setOwned("medal_10", null, null);
        form.reloadSupport();
        await(form::isInMedalStage);
        assertEquals(0, medal().getRank());
        assertFalse(medal().enabled);
        assertEquals(0, shop.getStaminaBonus());
    }

    @Test
    public void aTamperedPurchaseIsRejected() throws Exception {
        own("medal_10", true);
        try {
            shop.queryInventory(false);
            fail("the tampered purchase was accepted");
        } catch (BillingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("-1003"));
        }
        shop.runTasks(true);
        assertEquals(0, medal().getRank());
        assertEquals(0, shop.getStaminaBonus());
    }

    @Test
    public void withoutTheTestKeyAnOwnedItemIsNotTrusted() throws Exception {
        own("medal_10", false);
        // The data is still signed with the test key but verification is back on the saved key;
        // manager and shop are rebuilt to pick it up, and the query must fail with rank still 0.
        PurchaseManager.verifier = storeKey;
        PurchaseManager.instance = null;
        shop = ShopManager.getInstance();
        try {
            shop.queryInventory(false);
            fail("a purchase passed the placeholder key");
        } catch (BillingException e) {
            assertEquals(0, medal().getRank());
        }
    }
}
