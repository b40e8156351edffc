/*
 * Buys one Google Play in-app product on the game's current activity and turns each outcome into a
 * DodUserManager pay event. purchaseInAppNoOrder sets purchase and setup listeners on the shared
 * DodGooglePlayUtil. It then either buys at once, when setup has already finished, or starts
 * setup, and the setup success listener makes the purchase. Success passes on the purchase's
 * original JSON. A setup or purchase failure passes the billing response code, and the error
 * callbacks pass -1.
 */
package com.galrodex.raldevel.api;

import android.app.Activity;

import com.galrodex.raldevel.callback.DodGooglePayCallback;
import com.raldevel.googlepay.DodGooglePlayUtil;
import com.raldevel.googlepay.util.IabResult;
import com.raldevel.googlepay.util.Purchase;
import com.unity3d.player.UnityPlayer;

/**
 * Google Play支付：通过DodGooglePlayUtil购买，结果经DodGooglePayCallback交给DodUserManager
 */
public class DodGooglePay {

	/** Google Play应用的公钥（接入时设置） */
	public static String PUBLIC_KEY = "";

	private static DodGooglePay instance;

	private final DodGooglePayCallback mCallback = new DodGooglePayCallback() {
		@Override
		public void onPurchaseSuccess(String purchaseData) {
			DodUserManager.getInstance().onPaySuccess(purchaseData);
		}

		@Override
		public void onPurchaseFail(int responseCode) {
			// The code is the resource name of the failure text, and the response code becomes the
			// detail; for example, -1 becomes "-1".
			DodUserManager.getInstance().onPayCancel("raldevel_pay_failed", responseCode + "");
		}
	};

	/**
	 * Created on the first call; synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized DodGooglePay getInstance() {
		if (instance == null) {
			instance = new DodGooglePay();
		}
		return instance;
	}

	/**
	 * 购买商品，订单信息作为payload；在游戏的Activity上进行
	 */
	public void purchaseInAppNoOrder(final String productId, final String orderInfo) {
		final Activity activity = UnityPlayer.currentActivity;
		final DodGooglePlayUtil util = DodGooglePlayUtil.getInstance();
		util.setOnPurchaseFinishedListener(new DodGooglePlayUtil.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseSuccess(Purchase purchase) {
				mCallback.onPurchaseSuccess(purchase.getOriginalJson());
			}

			@Override
			public void onPurchaseFail(IabResult result) {
				mCallback.onPurchaseFail(result.getResponse());
			}

			@Override
			public void onPurchError() {
				mCallback.onPurchaseFail(-1);
			}
		}).setOnStartSetupFinishedListener(new DodGooglePlayUtil.OnStartSetupFinishedListener() {
			@Override
			public void onSetupSuccess() {
				util.purchase(activity, productId, orderInfo);
			}

			@Override
			public void onSetupFail(IabResult result) {
				mCallback.onPurchaseFail(result.getResponse());
			}

			@Override
			public void onSetupError() {
				mCallback.onPurchaseFail(-1);
			}
		});
		if (util.isStartSetup()) {
			util.purchase(activity, productId, orderInfo);
		} else {
			// build starts setup with the app's public key; the purchase then happens in
			// onSetupSuccess above.
			util.build(activity, PUBLIC_KEY, false);
		}
	}
}
