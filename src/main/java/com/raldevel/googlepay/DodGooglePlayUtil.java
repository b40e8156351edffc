/*
 * Wraps an IabHelper as a process-wide singleton for Google Play in-app billing. build creates the
 * helper and starts setup; a successful setup marks the connection ready and queries inventory,
 * automatically consuming owned purchases whose SKUs appear in ITEM_SKUS. Purchases and queries
 * run asynchronously, and their outcomes go to static listener fields set through the chainable
 * setters. Because getInstance clears every listener, callers set listeners after each
 * getInstance. The hosting activity must pass its onActivityResult data to handleActivityResult so
 * purchase flows can finish.
 */
package com.raldevel.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.raldevel.googlepay.util.IabHelper;
import com.raldevel.googlepay.util.IabResult;
import com.raldevel.googlepay.util.Inventory;
import com.raldevel.googlepay.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class DodGooglePlayUtil {

    /**
     * GooglePlay callback interface during initialization
     */
    public interface OnStartSetupFinishedListener {

        void onSetupSuccess();

        void onSetupFail(IabResult result);

        void onSetupError();
    }

    /**
     * GooglePayCallback
     */
    public interface OnQueryFinishedListener {

        void onQuerySuccess(Inventory inventory);

        void onQueryFail(IabResult result);

        void onQueryError();
    }

    /**
     * GooglePay purchase callback interface
     */
    public interface OnPurchaseFinishedListener {

        void onPurchaseSuccess(Purchase purchase);

        void onPurchaseFail(IabResult result);

        void onPurchError();
    }


    private static final String LogTag = "DodGooGlePayDebug";//日志标记

    /**
     * Created eagerly and also used as the lock that build synchronizes on.
     */
    private static final DodGooglePlayUtil mGoogleBillingUtil = new DodGooglePlayUtil();


    private IabHelper iabHelper;//购买助手
    private Context context;

    /** need pay items */
    private String[] ITEM_SKUS = new String[0];
    /** need pay subscription items */
    private String[] SUBS_SKUS = new String[0];

    public static final int RC_REQUEST = 10001; // 请求代码
    private static OnQueryFinishedListener mOnAllQueryBackListener;             // 全部查询回调
    private static OnQueryFinishedListener mOnQueryFinishedListener;             // 初始化后查询回调
    private static OnPurchaseFinishedListener mOnPurchaseFinishedListener;       // 购买回调
    private static OnStartSetupFinishedListener mOnStartSetupFinishedListener;   // 建立连接回调
    private boolean ENABLE_DEBUG = false;       // 是否开启调试
    /**
     * Set only by the setup callback; purchase, purchaseSub and getPurchases refuse to act while
     * it is false.
     */
    private boolean isStartSetup = false;       // 是否已经建立连接

    /**
     * Every call wipes all four listeners, so a listener set before a later getInstance call no
     * longer receives results.
     */
    public static DodGooglePlayUtil getInstance() {
        cleanListener();
        return mGoogleBillingUtil;
    }

    public static void cleanListener() {
        mOnPurchaseFinishedListener = null;
        mOnQueryFinishedListener = null;
        mOnStartSetupFinishedListener = null;
        mOnAllQueryBackListener = null;
    }


    /**
     * init
     */
    public DodGooglePlayUtil build(Context ctx, String PUBLIC_KEY, boolean ENABLE_DEBUG) {
        synchronized (mGoogleBillingUtil) {
            this.ENABLE_DEBUG = ENABLE_DEBUG;
            this.context = ctx;
            // Each build replaces any earlier helper and starts a fresh setup with the given
            // public key.
            iabHelper = new IabHelper(ctx, PUBLIC_KEY);
            iabHelper.enableDebugLogging(this.ENABLE_DEBUG, LogTag);
            startSetup();
            return mGoogleBillingUtil;
        }
    }

    /**
     * Stores the arrays themselves, not copies. Until this is called both are empty, so SKU
     * lookups return -1 and automatic consumption does nothing; ITEM_SKUS alone decides which
     * owned items get consumed.
     */
    public DodGooglePlayUtil setSUUS(String[] ITEM_SKUS, String[] SUBS_SKUS) {
        this.ITEM_SKUS = ITEM_SKUS;
        this.SUBS_SKUS = SUBS_SKUS;
        return mGoogleBillingUtil;
    }

    /**
     * startSetup(you must do this first)
     */
    private void startSetup() {
        // Does nothing before build has created the helper.
        if (iabHelper != null) {
            iabHelper.startSetup(new MyOnIabSetupFinishedListener());
        }
    }

    private class MyOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

        @Override
        public void onIabSetupFinished(IabResult result) {
            // A null result is reported as an error and a failed one as a failure with
            // isStartSetup cleared. Only success marks the connection ready and triggers
            // queryInventory.
            if (result == null) {
                if (mOnStartSetupFinishedListener != null)
                    mOnStartSetupFinishedListener.onSetupError();
            } else {
                if (result.isFailure()) {
                    isStartSetup = false;
                    if (mOnStartSetupFinishedListener != null)
                        mOnStartSetupFinishedListener.onSetupFail(result);
                } else {
                    isStartSetup = true;
                    if (mOnStartSetupFinishedListener != null)
                        mOnStartSetupFinishedListener.onSetupSuccess();
                    //初始化成功并查询库存
                    DodGooglePlayUtil.this.queryInventory();
                }
            }
        }
    }

    /**
     * query such goods:item and subscription相关商品
     */
    public void queryAllListSku(List<String> skuList, List<String> moreList) {
        // Without an all-query listener the call returns silently, so
        // setOnQueryAllListenerListener must come first; getSkuList and getMoreList build matching
        // lists from ITEM_SKUS and SUBS_SKUS.
        if (mOnAllQueryBackListener == null) return;
        if (iabHelper == null) {
            mOnAllQueryBackListener.onQueryError();
            return;
        }
        try {
            //false 为离线查询，true为在线查询（需要联网，可能连不上）
            iabHelper.queryInventoryAsync(true, skuList,
                    moreList, new MyQueryAllFinishedListener());
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Thrown while another helper operation is still running; it is reported as a query
            // error rather than retried.
            e.printStackTrace();
            mOnAllQueryBackListener.onQueryError();
        }
    }

    private class MyQueryAllFinishedListener implements IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // A missing result or inventory counts as an error, separate from a result that
            // reports failure.
            if (result == null || inv == null) {
                mOnAllQueryBackListener.onQueryError();
            } else {
                if (result.isFailure()) {
                    mOnAllQueryBackListener.onQueryFail(result);
                } else {
                    mOnAllQueryBackListener.onQuerySuccess(inv);
                }
            }
        }
    }

    /**
     * query goods:item
     */
    public void queryInventory() {
        // Returns silently when no query listener is set, which also makes the automatic query
        // after setup do nothing in that case.
        if (mOnQueryFinishedListener == null) return;
        if (iabHelper == null) {
            mOnQueryFinishedListener.onQueryError();
            return;
        }
        try {
            iabHelper.queryInventoryAsync(new MyQueryInventoryFinishedListener());
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            mOnQueryFinishedListener.onQueryError();
        }
    }

    private class MyQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result == null || inv == null) {
                mOnQueryFinishedListener.onQueryError();
            } else {
                if (result.isFailure()) {
                    mOnQueryFinishedListener.onQueryFail(result);
                } else {
                    //我们购买的商品是消耗型的，查询出来还需要自动消耗
                    consumeAsync(inv);
                    // Consumption is only started above; the listener gets the same inventory
                    // object right away, without waiting for consumption to finish.
                    mOnQueryFinishedListener.onQuerySuccess(inv);
                }
            }
        }
    }

    /**
     * 购买商品
     */
    public void purchase(Activity activity, String sku, String extraData) {
        // A missing helper is reported through the query listener, not the purchase listener.
        // Before setup completes, the call only restarts setup and reports nothing, so the
        // purchase must be requested again after onSetupSuccess.
        if (iabHelper == null) {
            mOnQueryFinishedListener.onQueryError();
            return;
        }
        if (isStartSetup) {
            try {
                // RC_REQUEST is the code handleActivityResult checks before forwarding; extraData
                // travels with the purchase as its developer payload.
                iabHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
                        new MyOnIabPurchaseFinishedListener(), extraData);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                mOnPurchaseFinishedListener.onPurchError();
            } catch (Exception e) {
                // Any other exception is only printed, and no listener hears about it.
                e.printStackTrace();
            }
        } else {
            startSetup();
        }
    }

    /**
     * 购买订阅商品
     */
    public void purchaseSub(Activity activity, String sku, String extraData) {
        if (iabHelper == null) {
            mOnQueryFinishedListener.onQueryError();
            return;
        }
        // Same rules as purchase, but launches the subscription flow.
        if (isStartSetup) {
            try {
                iabHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_REQUEST,
                        new MyOnIabPurchaseFinishedListener(), extraData);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                mOnPurchaseFinishedListener.onPurchError();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startSetup();
        }
    }

    private class MyOnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // A null result or purchase is an error. Otherwise the listener is told of success or
            // failure first, and then any purchase of in-app type is consumed whichever result was
            // reported; subscriptions are never consumed.
            if (result == null || info == null) {
                mOnPurchaseFinishedListener.onPurchError();
            } else {
                if (result.isFailure()) {
                    mOnPurchaseFinishedListener.onPurchaseFail(result);
                } else {
                    mOnPurchaseFinishedListener.onPurchaseSuccess(info);
                }

                if (info.getItemType().equalsIgnoreCase(IabHelper.ITEM_TYPE_INAPP)) {
                    consumeAsync(info);
                }
            }
        }
    }

    /**
     * 获取某个用户的所有订阅
     */
    public Bundle getPurchases() {
        if (iabHelper == null) {
            mOnQueryFinishedListener.onQueryError();
            return null;
        }
        if (isStartSetup) {
            try {
                // API version 3, subscription type and no continuation token: only the first page
                // of the user's subscriptions is returned.
                return iabHelper.getPurchases(3,
                        context.getPackageName(), "subs", null);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Also null when setup has not finished, so callers can't tell that case from a remote
        // failure.
        return null;
    }

    /**
     * 查询order数量(-1:no查询到此用户;0:无order;1有且只有一个订阅;)
     */
    public int getPurchasesSize() {
        Bundle ownedItems = getPurchases();
        if (ownedItems == null) {
            return -1;
        }
        @SuppressWarnings("unused")
        ArrayList<String> ownedSkusList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        @SuppressWarnings("unused")
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        @SuppressWarnings("unused")
        String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        // Only presence is counted: one, two or five purchase records all give 1, and an empty
        // list gives 0.
        return (purchaseDataList.size() > 0) ? 1 : 0;
    }

    /**
     * 消耗，自动消耗我们购买的商品
     */
    private void consumeAsync(Inventory inv) {
        if (iabHelper == null) return;
        if (inv == null) return;
        // Only SKUs listed in ITEM_SKUS are consumed; owned subscriptions and unlisted items stay
        // in the inventory.
        for (String ATEM_SKU : ITEM_SKUS) {
            if (inv.hasPurchase(ATEM_SKU)) {
                consumeAsync(inv.getPurchase(ATEM_SKU));
            }
        }
    }

    private void consumeAsync(Purchase purchase) {
        if (null == purchase) return;
        // Failures are not reported: an in-progress exception is only printed, and the completion
        // listener ignores its result.
        try {
            iabHelper.consumeAsync(purchase,
                    new MyOnConsumeFinishedListener());
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private class MyOnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

        @Override
        public void onConsumeFinished(Purchase purchases, IabResult result) {

        }
    }


    /**
     * activityresult
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a call before build, are ignored; nothing tells the caller
        // whether the data was handled.
        if (requestCode == RC_REQUEST && iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * ITEM_SKUS
     */
    public String getItemSkuByPosition(int position) {
        // Positions outside 0 to length minus 1 throw ArrayIndexOutOfBoundsException.
        return ITEM_SKUS[position];
    }

    /**
     * Linear search returning the first matching index or -1: with ITEM_SKUS {"a","b"}, sku "b"
     * gives 1 and "c" gives -1.
     */
    public int getItemPositionBySku(String sku) {
        int position = 0;
        for (String skus : ITEM_SKUS) {
            if (skus.equals(sku)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    public String getSubsSkuByPosition(int position) {
        return SUBS_SKUS[position];
    }

    /**
     * Same search over SUBS_SKUS.
     */
    public int getSubsPositionBySku(String sku) {
        int position = 0;
        for (String skus : SUBS_SKUS) {
            if (skus.equals(sku)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Copies ITEM_SKUS into a list of the same size for the list-based query; getMoreList does the
     * same for SUBS_SKUS.
     */
    private List<String> getSkuList() {
        List<String> skuList = new ArrayList<String>(ITEM_SKUS.length);
        for (String skus : ITEM_SKUS) {
            skuList.add(skus);
        }
        return skuList;
    }

    private List<String> getMoreList() {
        List<String> skuList = new ArrayList<String>(SUBS_SKUS.length);
        for (String skus : SUBS_SKUS) {
            skuList.add(skus);
        }
        return skuList;
    }


    /**
     * 回调接口设置
     */
    public DodGooglePlayUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        // Setters return the singleton for chaining. The setup and query listeners must be in
        // place before the setup callback runs, or its results are dropped.
        mOnStartSetupFinishedListener = listener;
        return mGoogleBillingUtil;
    }

    public DodGooglePlayUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        mOnQueryFinishedListener = listener;
        return mGoogleBillingUtil;
    }

    public DodGooglePlayUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        mOnPurchaseFinishedListener = listener;
        return mGoogleBillingUtil;
    }

    public DodGooglePlayUtil setOnQueryAllListenerListener(OnQueryFinishedListener listener) {
        mOnAllQueryBackListener = listener;
        return mGoogleBillingUtil;
    }

    /**
     * 状态
     */
    public boolean isStartSetup() {
        return isStartSetup;
    }

    /**
     * destroy
     */
    public void dispose() {
        // Exceptions from disposing are printed and swallowed; iabHelper and isStartSetup keep
        // their values afterwards.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
