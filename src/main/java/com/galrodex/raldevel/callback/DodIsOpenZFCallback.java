/*
 * Callback that receives a channel id, an order id and a boolean flag once a request comes back.
 */
package com.galrodex.raldevel.callback;

public interface DodIsOpenZFCallback {
    void onRequsetBack(int chanId,int orderId,boolean is_open_gpglpay);
}
