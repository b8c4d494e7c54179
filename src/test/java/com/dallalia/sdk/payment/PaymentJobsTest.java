/*
 * Robolectric tests that drive the SDK's payment jobs through AppProtocol, running against
 * GameServer and BillingStandIn. They cover the config sync that fills in store prices, order
 * creation, the store purchase, the report to the server, the consume and the pay boot-log.
 * ShadowListener turns every native callback into an entry in one shared list. waitFor polls that
 * list while idling the main looper and takes out each match, so a second wait for the same code
 * needs a second callback. setUp clears the server, billing and sign-in state and registers one
 * store product. Every test except the first payment check must call logIn before it pays.
 */
package com.dallalia.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingStandIn;
import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.plugin.AppProtocol;
import com.dallalia.sdk.plugin.DallaliaListenerWrapper;
import com.dallalia.sdk.plugin.facebookgoogle.FacebookPlugin;
import com.dallalia.sdk.profile.ProfileManager;
import com.dallalia.standin.GameServer;
import com.uc108.mobile.library.mcagent.GameStart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaymentJobsTest.ShadowListener.class})
public class PaymentJobsTest {
    // Stands in for the game scripts: each callback as {code, message, extraData}
    @Implements(DallaliaListenerWrapper.class)
    public static class ShadowListener {
        /**
         * Static so that the static shadow method can reach it, and cleared in setUp. It is
         * copy-on-write because SDK threads add entries while the test thread iterates and
         * removes, and iterating a snapshot cannot throw ConcurrentModificationException.
         */
        static final List<String[]> callbacks = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeOnCallback(int code, String message, String extraData) {
            // The code is stored as text, so waitFor compares it with String.valueOf(code).
            // extraData is stored as it came, which may be null.
            callbacks.add(new String[]{String.valueOf(code), message, extraData});
        }
    }

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        ShadowListener.callbacks.clear();
        server = GameServer.start();
        // Tests read server.orders.get(0), payReports and bootlogRecords as their own, so what
        // earlier tests left there must be cleared first.
        server.reset();
        BillingStandIn.reset();
        // No one is signed in yet (other tests in this process may have signed in)
        ProfileManager.getInstance().initializeManager(RuntimeEnvironment.getApplication());
        // The pay orders in these tests map to this product, as
        // payRunsFromOrderThroughGooglePlayToReport checks through store_product_id.
        BillingStandIn.addProduct("com.dallalia.coins.tier5", "₹399.00", 399000000L, "INR");
        // Built only for what its constructor does; the instance is not kept.
        new GameStart();
    }

    // Polls up to 500 rounds of 10 ms, about 5 s, and idles the main looper before each scan so
    // that posted callbacks get delivered. Callbacks with other codes stay in the list for later
    // waits. On timeout it throws AssertionError naming the code.
    private String[] waitFor(int code) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (String[] callback : ShadowListener.callbacks) {
                if (callback[0].equals(String.valueOf(code))) {
                    // Removing while iterating is allowed here because the loop walks a
                    // copy-on-write snapshot.
                    ShadowListener.callbacks.remove(callback);
                    return callback;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + code);
    }

    // The pay boot-log (status 200 or more), not those of the game's start
    private JSONObject waitForBootlog() throws InterruptedException {
        // Nothing is removed, so repeated calls return the same first record. The records come
        // only from this test because setUp reset the server. The loop scans before it idles, so a
        // record already present returns at once.
        for (int i = 0; i < 500; i++) {
            for (JSONObject record : server.bootlogRecords) {
                if (record.optInt("Status") >= 200) {
                    return record;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        throw new AssertionError("no pay boot-log");
    }

    private void logIn() throws Exception {
        // Consuming the login's code 1 here keeps it from being taken by a later wait.
        AppProtocol.getInstance().login(1001, AppProtocol.LOGINTYPE.LOGINTYPE_GUEST, new JSONObject("{\"UpdateFromGuest\":0}"));
        waitFor(1);
    }

    // Client_Id comes back as app_client_id in the pay report and is kept as lastClientID in the
    // PaymentInfo preferences.
    private Map<String, Object> product() {
        Map<String, Object> pay = new HashMap<>();
        pay.put("Product_Price", "4.99");
        pay.put("Product_Name", "coins");
        pay.put("Product_Count", 500);
        pay.put("Client_Id", "client-7");
        return pay;
    }

    @Test
    public void configSyncGivesStorePrices() throws Exception {
        // Sid 4 maps to a product the store will know. Sid 1 maps to tier1, which BillingStandIn
        // never gets, so Sid 1 stays without a price.
        server.setProducts(new JSONArray("[{\"Price\":\"19.99\",\"Sid\":\"4\",\"ProductId\":\"com.dallalia.coins.tier20\"},"
                + "{\"Price\":\"0.99\",\"Sid\":\"1\",\"ProductId\":\"com.dallalia.coins.tier1\"}]"));
        BillingStandIn.addProduct("com.dallalia.coins.tier20", "₹1,599.00", 1599000000L, "INR");
        // Before the sync an unknown id yields an empty string, not null.
        assertEquals("", AppProtocol.getInstance().getCurrencyPrice("4"));
        // As MCAgent.init syncs it at start
        PaymentManager.getInstance().SyncPaymentConfig();
        // The sync answers off the test thread, so this waits at most about 5 s for the price of
        // Sid 4 to appear.
        for (int i = 0; i < 500 && AppProtocol.getInstance().getCurrencyPrice("4").isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(AppProtocol.getInstance().paymentConfigAlready());
        // By game product id (Sid) or by price; a product that the store does not know, or that the config does not list, has none
        assertEquals("₹1,599.00", AppProtocol.getInstance().getCurrencyPrice("4"));
        assertEquals("₹1,599.00", AppProtocol.getInstance().getCurrencyPrice("19.99"));
        assertEquals("", AppProtocol.getInstance().getCurrencyPrice("1"));
        assertEquals("", AppProtocol.getInstance().getCurrencyPrice("2"));
    }

    @Test
    public void payRunsFromOrderThroughGooglePlayToReport() throws Exception {
        AppProtocol.getInstance().payForProduct(product());
        // Paying before any login creates no order and ends in code 11 with this message.
        assertEquals("user not logined", waitFor(11)[1]);
        logIn();

        // The store answers unpaid: the cancel is reported, then code 12
        AppProtocol.getInstance().payForProduct(product());
        String[] cancelled = waitFor(12);
        JSONObject order = server.orders.get(0);
        // The extra data of code 12 is JSON carrying the order number that the server created.
        assertEquals(order.getString("order_no"), new JSONObject(cancelled[2]).getString("order_no"));
        assertEquals("com.dallalia.coins.tier5", order.getString("store_product_id"));
        // The cancelled order is reported with client_pay_status 4, while the paid one below is
        // reported with 1.
        assertEquals("4", order.getString("client_pay_status"));

        // Only the next purchase is approved, so the earlier unpaid case was not affected by it.
        BillingStandIn.approveNextPurchase();
        AppProtocol.getInstance().payForBank(product());
        // The message of code 8 is the purchase token. The same token must reach the server as
        // call_back_data and be the one consumed.
        String token = waitFor(8)[1];
        order = server.orders.get(1);
        JSONObject report = order.getJSONArray("reports").getJSONObject(0);
        assertEquals("bankpayproxy.sdk-dev.example", report.getString("host"));
        assertEquals("1", report.getString("client_pay_status"));
        assertEquals(token, report.getString("call_back_data"));
        assertEquals("client-7", report.getString("app_client_id"));
        assertEquals(token, BillingStandIn.consumedTokens.get(0));
        // A boot-log with Status 200 and the order number as Msg follows a successful report.
        JSONObject record = waitForBootlog();
        assertEquals(200, record.getInt("Status"));
        assertEquals(order.getString("order_no"), record.getString("Msg"));
    }

    @Test
    public void orderFailuresAndReportRetries() throws Exception {
        logIn();
        // The refusal text reaches the game unchanged as the message of code 9.
        server.refuseNextOrder("sold out");
        AppProtocol.getInstance().payForProduct(product());
        assertEquals("sold out", waitFor(9)[1]);
        server.failNext("api/order/create", 500);
        AppProtocol.getInstance().payForProduct(product());
        // An HTTP 500 on order creation also ends in code 9, with the message network error and
        // StatusCode -1002 in its extra data.
        String[] failed = waitFor(9);
        assertEquals("network error", failed[1]);
        assertEquals(-1002, new JSONObject(failed[2]).getInt("StatusCode"));
        // Neither the refused nor the failed creation stored an order.
        assertTrue(server.orders.isEmpty());

        // Paid, but every report fails: three tries, then code 8 anyway, no consume, boot-log 210
        BillingStandIn.approveNextPurchase();
        // Exactly as many failures as the three tries, so every report attempt fails.
        server.failNext("api/order/notify", 500, 3);
        AppProtocol.getInstance().payForProduct(product());
        waitFor(8);
        JSONObject record = waitForBootlog();
        assertEquals(210, record.getInt("Status"));
        assertEquals(server.orders.get(0).getString("order_no"), record.getString("Msg"));
        // The notify requests are counted in the server's request log; 3 shows that no fourth
        // attempt followed the failures.
        int tries = 0;
        for (String request : server.requestLog) {
            tries += request.endsWith("api/order/notify") ? 1 : 0;
        }
        assertEquals(3, tries);
        // With no report accepted the token is not consumed, yet the game was still given code 8
        // above.
        assertTrue(server.payReports.isEmpty() && BillingStandIn.consumedTokens.isEmpty());
    }

    @Test
    public void lastOrderIsKeptForALaterResult() throws Exception {
        // The SDK starts once a test process and keeps its first context
        SharedPreferences prefs = DallaliaSDKManager.getInstance().getApplicationContext().getSharedPreferences("PaymentInfo", Context.MODE_PRIVATE);
        // Emptied so that getLastPayOrderNo reads no stored order; with nothing stored it returns
        // subtest.
        prefs.edit().clear().commit();
        assertEquals("subtest", new FacebookPlugin().getLastPayOrderNo());
        logIn();
        // No purchase is approved, so the store answers unpaid and the job ends in code 12, as in
        // the cancel case above.
        AppProtocol.getInstance().payForBank(product());
        waitFor(12);
        String orderNo = server.orders.get(0).getString("order_no");
        // The three keys lastPayOrderNo, lastClientID and lastPayFor are written off the test
        // thread, so this waits up to about 5 s for them.
        for (int i = 0; i < 500 && prefs.getAll().size() < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(orderNo, prefs.getString("lastPayOrderNo", ""));
        assertEquals("client-7", prefs.getString("lastClientID", ""));
        // payForBank stores 2 here.
        assertEquals(2, prefs.getInt("lastPayFor", 0));

        // A plugin made after a restart reports a late result against the stored order
        new FacebookPlugin().onChannelPayed(2, "late", null);
        // The late result given with 2 ends in code 9.
        waitFor(9);
        // Index 1 because the cancel report of the payment above is the first report.
        JSONObject report = server.payReports.get(1);
        assertEquals(orderNo, report.getString("order_no"));
        assertEquals("client-7", report.getString("app_client_id"));
        assertEquals("bankpayproxy.sdk-dev.example", report.getString("host"));
    }
}
