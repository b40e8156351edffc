/*
 * Robolectric tests that drive DodPayActivity against a local AccountServer and check three
 * outcomes: what the game is told through UnityPlayer.messages, which toast appears and whether
 * the pay screen finishes. setUp registers one product on the server and points
 * DodCoreConfig.ServerUrl at it. It then starts the Unity activity, clears its messages and opens
 * the pay screen with matching product_name and price extras. Each test clicks a button by
 * resource name and then waits in gameTold for exactly one PlatformInterface message. tearDown
 * resets the static IabHelper.paid flag and stops the server, so no test sees another's purchase
 * state.
 */
package com.galrodex.raldevel.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodCoreConfig;
import com.galrodex.raldevel.util.ResourceUtils;
import com.raldevel.googlepay.util.IabHelper;
import com.raldevel.googlepay.util.IabResult;
import com.raldevel.googlepay.util.Inventory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import gameserver.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DodPayActivityTest {

    /**
     * Local account server that records every order created; the assertions read index 0 of an
     * entry as the order id and index 2 as the pay channel, such as "alipay" or "google".
     */
    private AccountServer server;
    private Activity pay;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        // The third argument is the id the Google purchase reports back as productId in
        // googlePlayPaidSucceedsAndConsumes.
        server.addProduct("Gem pack", "6", "gem_pack_6");
        DodCoreConfig.ServerUrl = server.url();
        // The game activity starts before the pay screen, and its startup messages are cleared
        // next, so gameTold's check for exactly one message counts only what the pay sends.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.messages.clear();
        // Alipay answers "duplicate request" within 3 s of the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The extras match the product registered above, so the order the activity creates names a
        // product the server knows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DodPayActivity.class)
                .putExtra("product_name", "Gem pack").putExtra("price", "6");
        // setup() runs the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        pay = Robolectric.buildActivity(DodPayActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // paid is static, so a paid purchase would otherwise carry into the next test.
        IabHelper.paid = false;
        server.stop();
    }

    private void click(String id) {
        // View ids are resolved by name at runtime through ResourceUtils.getId rather than through
        // a generated R field.
        pay.findViewById(ResourceUtils.getId(pay, id)).performClick();
    }

    private String text(String id) {
        return ((TextView) pay.findViewById(ResourceUtils.getId(pay, id))).getText().toString();
    }

    private String string(String name) {
        return pay.getString(ResourceUtils.getStringId(pay, name));
    }

    /** The message the game gets once the pay ends, waiting for the server and the SDKs. */
    private JSONObject gameTold(String method) throws Exception {
        // Polls up to 1500 times with a 10 ms sleep, about 15 s in all, running main-looper tasks
        // each round, because the server reply and the SDK result arrive from outside the main
        // looper and post back to it.
        for (int i = 0; i < 1500 && UnityPlayer.messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything posted together with the message, such as the finish call,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message is required, so a pay that reported both a result and a cancel would
        // fail here.
        assertEquals(1, UnityPlayer.messages.size());
        String[] m = UnityPlayer.messages.remove(0);
        // Each entry is read as object name, method name and JSON payload, in that order.
        assertEquals("PlatformInterface", m[0]);
        assertEquals(method, m[1]);
        return new JSONObject(m[2]);
    }

    private String payToastText() {
        // The pay toast uses a custom view, so its text is read from the toast_message TextView
        // rather than with getTextOfLatestToast.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(ResourceUtils.getId(pay, "toast_message"));
        return message.getText().toString();
    }

    @Test
    public void showsTheProductAndCloseCancels() throws Exception {
        assertEquals("Gem pack", text("dod_payment_productName"));
        assertEquals("6", text("dod_payment_price"));
        assertEquals("¥", text("dod_payment_priceUnit"));
        click("close_lr");
        // Closing the screen cancels with an empty code, unlike the failure paths, which use a
        // resource key.
        assertEquals("", gameTold("onPayCancel").getString("code"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void weChatWithoutTheAppMakesNoOrder() {
        click("dod_payment_bt_wx");
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's package manager has no WeChat app installed, so the click only shows the
        // not-installed toast; no order is created and the screen stays open.
        assertEquals(string("raldevel_pay_weixin_notinstall"), ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void alipayOrderIsPaidOffTheMainThreadAndEndsUnpaid() throws Exception {
        click("dod_payment_bt_zfb");
        JSONObject told = gameTold("onPayCancel");
        // The Alipay call does not complete a payment here, so the order exists but the game hears
        // raldevel_pay_failed.
        assertEquals("raldevel_pay_failed", told.getString("code"));
        assertEquals("alipay", server.orders.get(0)[2]);
        // The toast joins the failure string with the SDK's message in parentheses, for example
        // "text(reason)".
        assertEquals(string("raldevel_pay_failed") + "(" + told.getString("msg") + ")", payToastText());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void orderErrorsEndThePay() throws Exception {
        // A second entry for the same name at price 8 makes the server answer order creation with
        // an error, which the toast shows as "(1)".
        server.addProduct("Gem pack", "8", "gem_pack_6");
        click("dod_payment_bt_zfb");
        assertEquals("raldevel_pay_create_order_ret_error", gameTold("onPayCancel").getString("code"));
        assertEquals(string("raldevel_pay_create_order_ret_error") + "(1)", payToastText());

        // Points the client at a loopback port where the connection fails, so order creation hits
        // a network error and the server records nothing.
        DodCoreConfig.ServerUrl = "http://127.0.0.1:9";
        click("dod_payment_bt_google");
        assertEquals("raldevel_pay_create_order_net_error", gameTold("onPayCancel").getString("code"));
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void googlePlayUnpaidCancels() throws Exception {
        // With IabHelper.paid left false, the Google flow creates an order on the server but then
        // fails to pay.
        click("dod_payment_bt_google");
        assertEquals("raldevel_pay_failed", gameTold("onPayCancel").getString("code"));
        assertEquals("google", server.orders.get(0)[2]);
    }

    @Test
    public void googlePlayPaidSucceedsAndConsumes() throws Exception {
        // Makes the IabHelper purchase succeed for this test.
        IabHelper.paid = true;
        click("dod_payment_bt_google");
        JSONObject purchase = new JSONObject(gameTold("onPaySuccess").getString("result"));
        assertEquals("gem_pack_6", purchase.getString("productId"));
        // The purchase carries the server's order id inside its developerPayload JSON, which ties
        // the Google purchase to the order.
        assertEquals(server.orders.get(0)[0], new JSONObject(purchase.getString("developerPayload")).getString("orderid"));

        // A one-element array lets the lambda hand the inventory out, since a lambda can't assign
        // a local variable.
        final Inventory[] owned = new Inventory[1];
        new IabHelper(pay, "").queryInventoryAsync((IabResult r, Inventory inv) -> owned[0] = inv);
        shadowOf(Looper.getMainLooper()).idle();
        // After the success the purchase has been consumed, so a fresh inventory query no longer
        // owns the product.
        assertFalse(owned[0].hasPurchase("gem_pack_6"));
    }
}
