/*
 * Tests the DodGooglePlayUtil singleton: build starting IabHelper setup plus an inventory query,
 * purchases made before and after setup, SKU position lookups and activity-result forwarding. The
 * shared instance keeps its helper and setup flag between tests, so setUp resets the private
 * iabHelper and isStartSetup fields by reflection and empties both SKU lists. util() registers
 * listeners that append each callback's name to events in call order, so tests compare exact
 * sequences.
 */
package com.raldevel.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.raldevel.googlepay.util.IabHelper;
import com.raldevel.googlepay.util.IabResult;
import com.raldevel.googlepay.util.Inventory;
import com.raldevel.googlepay.util.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DodGooglePlayUtilTest {

    /**
     * A fresh list for each test, since JUnit makes a new test object for every test method.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // an eager singleton: each test starts it unbuilt
        setField("iabHelper", null);
        setField("isStartSetup", false);
        // Empty in-app and subscription SKU lists, so no test inherits SKUs set by another.
        util().setSUUS(new String[0], new String[0]);
    }

    private static void setField(String name, Object value) throws Exception {
        Field f = DodGooglePlayUtil.class.getDeclaredField(name);
        // The fields are private, so they must be made accessible before they can be set.
        f.setAccessible(true);
        f.set(DodGooglePlayUtil.getInstance(), value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** getInstance with listeners that note each call. */
    private DodGooglePlayUtil util() {
        return DodGooglePlayUtil.getInstance()
                .setOnStartSetupFinishedListener(new DodGooglePlayUtil.OnStartSetupFinishedListener() {
                    public void onSetupSuccess() { events.add("setup"); }
                    public void onSetupFail(IabResult result) { events.add("setupFail"); }
                    public void onSetupError() { events.add("setupError"); }
                })
                .setOnQueryFinishedListener(new DodGooglePlayUtil.OnQueryFinishedListener() {
                    public void onQuerySuccess(Inventory inventory) { events.add("query"); }
                    public void onQueryFail(IabResult result) { events.add("queryFail"); }
                    public void onQueryError() { events.add("queryError"); }
                })
                .setOnPurchaseFinishedListener(new DodGooglePlayUtil.OnPurchaseFinishedListener() {
                    public void onPurchaseSuccess(Purchase purchase) { events.add("purchase"); }
                    public void onPurchaseFail(IabResult result) { events.add("purchaseFail"); }
                    public void onPurchError() { events.add("purchaseError"); }
                });
    }

    @Test
    public void buildSetsUpAndQueriesInventory() {
        DodGooglePlayUtil util = util();
        // The size is -1 until a query has finished, and it stays -1 right after build because
        // setup only completes when the looper runs.
        assertEquals(-1, util.getPurchasesSize());
        util.build(activity, "key", false);
        assertEquals(-1, util.getPurchasesSize());
        idle();
        // The query that build starts errors before setup finishes, then setup and a successful
        // query follow.
        assertEquals(Arrays.asList("queryError", "setup", "query"), events);
        // After a successful query the purchase count is 0, not -1.
        assertTrue(util.isStartSetup());
        assertEquals(0, util.getPurchasesSize());
    }

    @Test
    public void purchaseBeforeSetupOnlyStartsSetupThenUnpaidPurchasesFail() {
        DodGooglePlayUtil util = util().build(activity, "key", false);
        // A purchase before setup raises no error; it starts setup again, so "setup" appears
        // twice.
        util.purchase(activity, "gem_pack", "order");
        idle();
        assertFalse(events.contains("purchaseError"));
        assertEquals(2, events.stream().filter("setup"::equals).count());

        events.clear();
        util.purchase(activity, "gem_pack", "order");
        idle();
        util.purchaseSub(activity, "vip", "order");
        idle();
        // Once set up, both an in-app purchase and a subscription end in purchaseError, because
        // the helper is not paid.
        assertEquals(Arrays.asList("purchaseError", "purchaseError"), events);
    }

    @Test
    public void skuPositions() {
        // setSUUS takes the in-app SKUs and then the subscription SKUs and returns the util; each
        // lookup searches only its own list and gives -1 when the SKU is missing.
        DodGooglePlayUtil util = util().setSUUS(new String[]{"a", "b"}, new String[]{"s"});
        assertEquals(1, util.getItemPositionBySku("b"));
        assertEquals(-1, util.getItemPositionBySku("s"));
        assertEquals(0, util.getSubsPositionBySku("s"));
        assertEquals(-1, util.getSubsPositionBySku("a"));
    }

    @Test
    public void handleActivityResultPassesOnlyItsRequestCode() throws Exception {
        final List<Integer> handled = new ArrayList<>();
        // A helper subclass that records the request codes handed to it instead of handling them.
        setField("iabHelper", new IabHelper(activity, "key") {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                handled.add(requestCode);
                return true;
            }
        });
        DodGooglePlayUtil util = util();
        util.handleActivityResult(1, Activity.RESULT_OK, null);
        util.handleActivityResult(DodGooglePlayUtil.RC_REQUEST, Activity.RESULT_OK, null);
        // Only RC_REQUEST reaches the helper; code 1 is dropped.
        assertEquals(Arrays.asList(DodGooglePlayUtil.RC_REQUEST), handled);
    }
}
