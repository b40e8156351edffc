/*
 * Pay results that DodUserManager forwards to the pay page that started the order.
 */
package com.galrodex.raldevel.api;

/**
 * 支付结果回调：支付界面实现它，由DodUserManager通知
 */
public interface DodPayEventListener {

	void onPaySuccess(String result);

	void onPayCancel(String code, String message);
}
