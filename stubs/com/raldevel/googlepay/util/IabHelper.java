/*
 * Stand-in for IabHelper, the client of Google Play's in-app billing service that the plug-in
 * bundles (com.raldevel.googlepay.util). The billing service is not rebuilt: this client answers
 * unpaid. Setup succeeds, the inventory holds only what was bought and not yet consumed (nothing
 * while unpaid) and a purchase ends in a failed IabResult. Only code among the tests sets `paid`;
 * then a purchase is granted and stays owned until it is consumed. Answers come on the main
 * thread, one asynchronous operation at a time, as the real client's do.
 */
package com.raldevel.googlepay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Set by test code alone: the billing service then grants every purchase. */
    public static boolean paid = false;

    /** What the user owns; the billing service keeps it across clients. */
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    private String mAsyncOperation;
    private int mRequestCode;

    /**
     * The public key is ignored, so no purchase signature is ever checked; the library's helper
     * keeps the key to verify each purchase.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mPackageName = ctx.getPackageName();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logDebug("setup finished");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // No check is made that setup has finished; the library's helper throws when an operation
        // starts before setup.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // querySkuDetails and the extra SKU lists are ignored, so the inventory holds
                // purchases only and no SKU details; the library's helper fetches those when
                // asked.
                Inventory inv = new Inventory();
                synchronized (owned) {
                    for (Purchase p : owned) {
                        inv.addPurchase(p);
                    }
                }
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launch(sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launch(final String sku, final String itemType, int requestCode,
                        final OnIabPurchaseFinishedListener listener, final String extraData)
            throws IabAsyncInProgressException {
        // The activity argument is unused and no purchase screen opens. The library's helper
        // starts Google Play's buy intent and delivers the answer through handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!paid) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Unable to buy item " + sku), null);
                    return;
                }
                try {
                    JSONObject data = new JSONObject()
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", mPackageName)
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", extraData)
                            .put("purchaseToken", UUID.randomUUID().toString());
                    Purchase purchase = new Purchase(itemType, data.toString());
                    synchronized (owned) {
                        owned.add(purchase);
                    }
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } catch (Exception e) {
                    listener.onIabPurchaseFinished(null, null);
                }
            }
        });
    }

    /**
     * The purchase flow answers without an activity, so no result is waited for: true when the
     * request code is the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("activity result " + requestCode + "," + resultCode);
        return requestCode == mRequestCode;
    }

    /** The owned purchases of one type, as the billing service's getPurchases lists them. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getItemType().equals(type)) {
                    skus.add(p.getSku());
                    data.add(p.getOriginalJson());
                    // Every signature is an empty string, unlike Google Play, which signs each
                    // purchase's data.
                    signatures.add("");
                }
            }
        }
        // All matching items come in one bundle and continuationToken is ignored; Google Play's
        // service may page its answer with a continuation token.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean removed;
                synchronized (owned) {
                    // Subscriptions are consumed like any other item here; the library's helper
                    // refuses to consume an item of type subs.
                    removed = owned.remove(purchase);
                }
                flagEndAsync();
                listener.onConsumeFinished(purchase, removed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned " + purchase.getSku()));
            }
        });
    }

    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
