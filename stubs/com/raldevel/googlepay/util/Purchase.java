/*
 * Stand-in for Purchase of the Google Play in-app billing helper (part of the billing client
 * stand-in, see IabHelper): one purchase, kept as the JSON the billing service hands out.
 */
package com.raldevel.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
