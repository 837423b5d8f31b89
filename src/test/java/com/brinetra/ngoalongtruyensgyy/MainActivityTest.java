/*
 * Robolectric tests that drive MainActivity through the calls a Unity script makes, and check what
 * it sends back. Messages to the game are read from the "Unity" log tag. Billing answers come from
 * ShadowBillingClientBuilder, whose static paid and pending flags a test may set. Pay-server
 * requests are caught by the https handler below. Before each test, startGame registers products,
 * connects billing and loads only A and B, in that order, then clears the log; after each test the
 * flags go back to unpaid.
 */
package com.brinetra.ngoalongtruyensgyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.ShadowBillingClientBuilder;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds a space and an '&', so the URL check in the paid test proves it is encoded: URLEncoder
     * turns it into player+7%26vip.
     */
    static final String CUSTOM_INFO = "player 7&vip";
    /**
     * A and B are the only ids startGame loads; other registered ids have no details in game.
     */
    static final String A = "en.dqyy.daitan.a.006";
    static final String B = "en.dqyy.daitan.b.030";
    /** Every https request made in this JVM is caught here: none reaches the pay server. */
    static final BlockingQueue<HttpURLConnection> payRequests = new LinkedBlockingQueue<>();

    static {
        // The factory can be set only once per JVM, so it lives in this static block; returning
        // null for any other protocol leaves that protocol to Java's default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    // Queues the connection and answers 200 without any network, so a request is
                    // seen only once the code asks for its response code. The queue is never
                    // cleared, so a test that buys must poll one request per purchase, or the
                    // leftover is polled by a later test.
                    @Override public int getResponseCode() { payRequests.add(this); return HTTP_OK; }
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
    }

    MainActivity game;

    @Before
    public void startGame() throws Exception {
        // launch starts the manifest's launcher activity, so this cast also fails if MainActivity
        // stops being the launcher.
        game = (MainActivity) UnityHost.launch();
        // AddProduct has to come first, since the init test expects InitGooglePlay to load the ids
        // registered so far.
        game.AddProduct("");
        game.InitGooglePlay(CUSTOM_INFO);
        game.ShowProduct("[\"" + A + "\",\"" + B + "\"]");
        // Drops the startup messages, such as "App OnInitializedResult 0", so each test's logs
        // list only what that test caused.
        ShadowLog.reset();
    }

    @After
    public void unpaid() {
        // The flags are static and outlive the test, so leaving paid on would make the next test's
        // purchases succeed.
        ShadowBillingClientBuilder.paid = false;
        ShadowBillingClientBuilder.pending = false;
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static List<String> ids(List<ProductDetails> details) {
        return details.stream().map(ProductDetails::getProductId).collect(Collectors.toList());
    }

    @Test
    public void start_isTheLauncherAndAsksForPhoneStateUnlessGranted() throws Exception {
        // startGame launched without the permission granted, so that launch must have asked for
        // it.
        assertSame(game, UnityPlayer.currentActivity);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity granted = (MainActivity) UnityHost.launch();
        // A new launch after the grant asks for nothing; the log holds only this launch's message
        // because startGame cleared the first one's.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(List.of("已经打开了所有权限"), logs(MainActivity.TAG));
    }

    @Test
    public void addProduct_registersThe23ProductIds() throws Exception {
        MainActivity fresh = (MainActivity) UnityHost.launch();
        fresh.AddProduct("");
        // distinct() means a repeated id would not fail this count.
        assertEquals(23, fresh.productIdList.stream().distinct().count());
        assertTrue(fresh.productIdList.containsAll(List.of(A, B, "en.dqyy.daitan.d.88")));
    }

    @Test
    public void initGooglePlay_reportsOkAndLoadsTheRegisteredProducts() throws Exception {
        // A fresh activity is needed because startGame already cleared game's init message from
        // the log and narrowed its details to A and B.
        MainActivity fresh = (MainActivity) UnityHost.launch();
        fresh.AddProduct("");
        fresh.InitGooglePlay(CUSTOM_INFO);
        assertEquals("App OnInitializedResult 0", logs("Unity").get(0));
        // The whole registered list must come back in its own order; the billing shadow builds
        // details in the order they are asked for.
        assertEquals(fresh.productIdList, ids(fresh.getProductDetailsList("")));
    }

    @Test
    public void showProduct_loadsExactlyTheListedIdsAndLogsTheirDescriptions() {
        assertEquals(List.of(A, B), ids(game.getProductDetailsList("")));
        // The List overload replaces the loaded details rather than adding to them.
        game.ShowProduct(List.of(B));
        assertEquals(List.of(B), ids(game.getProductDetailsList("")));
        // The description text is made by the billing shadow; only B appears because the log was
        // cleared after startGame loaded A and B.
        assertEquals(List.of("In-app product " + B), logs("ProductDetails"));
    }

    @Test
    public void purchase_unpaidGivesUserCanceledAndAnUnloadedIdLaunchesNothing() {
        // While unpaid, the billing shadow reports USER_CANCELED, and the game should receive that
        // code.
        game.Purchase(A, CUSTOM_INFO);
        assertEquals(List.of("App OnPurchaseResult " + BillingClient.BillingResponseCode.USER_CANCELED), logs("Unity"));
        // This id is registered but was not loaded by ShowProduct, so no flow starts and no second
        // message arrives.
        game.Purchase("en.dqyy.daitan.a.030", CUSTOM_INFO);
        assertEquals(1, logs("Unity").size());
    }

    @Test
    public void paidPurchase_isReportedToTheGameAndThePayServerAndConsumed() throws Exception {
        ShadowBillingClientBuilder.paid = true;
        game.Purchase(A, CUSTOM_INFO);

        // The purchase is read back from history because consuming removes it from the owned
        // purchases that GetPurchasesRecord returns.
        JSONObject bought = new JSONObject(game.GetPurchasesHistoryRecord().get(0).getOriginalJson());
        // Joined with ';' and then encoded, each ';' becomes %3B in the expected URL.
        String orderInfo = String.join(";", bought.getString("orderId"), A, bought.getString("purchaseToken"), game.getPackageName());
        assertTrue(logs("Unity").get(0).startsWith("App OnPurchaseResult [{\"zza\":"));
        // poll gives null if nothing is sent within 5 seconds, and the next line then throws
        // NullPointerException.
        HttpURLConnection request = payRequests.poll(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getRequestMethod());
        assertEquals("https://pay.example/logon.pay_jp.on?appId=YOUR_APP_ID&customInfo=" + URLEncoder.encode(CUSTOM_INFO, "UTF-8")
                + "&orderInfo=" + URLEncoder.encode(orderInfo, "UTF-8"), request.getURL().toString());
        assertTrue(logs("Debug").contains("Raw customInfo: " + CUSTOM_INFO));
        assertTrue(game.GetPurchasesRecord().isEmpty());
    }

    @Test
    public void getPurchasesRecord_returnsThePendingPurchasesThatAreNotConsumed() throws Exception {
        ShadowBillingClientBuilder.paid = true;
        ShadowBillingClientBuilder.pending = true;
        game.Purchase(A, CUSTOM_INFO);
        // Drains any pay request so that a later test cannot poll it; if none is sent, this waits
        // the full 5 seconds.
        payRequests.poll(5, TimeUnit.SECONDS);

        ArrayList<Purchase> owned = game.GetPurchasesRecord();
        assertEquals(List.of(A), owned.get(0).getProducts());
        // The billing shadow writes paid purchases as pending while that flag is set, and they are
        // expected to stay owned.
        assertEquals(Purchase.PurchaseState.PENDING, owned.get(0).getPurchaseState());
    }

    @Test
    public void getPurchasesHistoryRecord_hasARecordForEachPurchaseMade() throws Exception {
        ShadowBillingClientBuilder.paid = true;
        game.Purchase(A, CUSTOM_INFO);
        game.Purchase(B, CUSTOM_INFO);
        payRequests.poll(5, TimeUnit.SECONDS);
        payRequests.poll(5, TimeUnit.SECONDS);

        List<List<String>> bought = game.GetPurchasesHistoryRecord().stream().map(PurchaseHistoryRecord::getProducts).collect(Collectors.toList());
        // History keeps every purchase in the order it was made, including consumed ones.
        assertEquals(List.of(List.of(A), List.of(B)), bought);
    }

    @Test
    public void sendUnityMessage_reachesTheAppObjectAndCurrentActivityIsTheRunningOne() {
        // The message should go to the object named "App"; UnityPlayer logs the object, method and
        // message joined by spaces.
        game.SendUnityMessage("OnTest", "hello");
        assertEquals(List.of("App OnTest hello"), logs("Unity"));
        assertSame(game, game.CurrentActivity());
    }

    @Test
    public void aFailedQueryOrALostServiceReconnects() {
        // Ending the connection makes the next product query answer SERVICE_DISCONNECTED.
        ReflectionHelpers.<BillingClient>getField(game, "billingClient").endConnection();
        game.ShowProduct("[\"" + A + "\"]");
        game.billingClientStateListener.onBillingServiceDisconnected();
        // Two init results, one after the failed query and one after the lost service, show that
        // the game reconnects in both cases; startGame cleared the log, so both come from this
        // test.
        assertEquals(2, logs("Unity").stream().filter("App OnInitializedResult 0"::equals).count());
        assertEquals(List.of(A), ids(game.getProductDetailsList("")));
    }
}
