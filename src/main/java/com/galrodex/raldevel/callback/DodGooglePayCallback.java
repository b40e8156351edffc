/*
 * Callback contract for a purchase outcome: a data string on success, or an int response code on
 * failure.
 */
package com.galrodex.raldevel.callback;

public interface DodGooglePayCallback {
    void onPurchaseSuccess(String purchaseData);
    void onPurchaseFail(int responseCode);
}
