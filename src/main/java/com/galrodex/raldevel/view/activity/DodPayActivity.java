/*
 * Presents a payment sheet that reads the price and product name from the launching Intent and
 * shows them with a ¥ sign. It offers WeChat, Alipay and Google Play buttons plus a close area.
 * Each payment button shows a progress dialog and calls DodUserManager.createOrder for the chosen
 * platform. The callback checks ret via getJsonRet, hands the order_info payload to the matching
 * SDK and reports any failure through DodUserManager.onPayCancel. Every branch of a create-order
 * callback finishes this activity. Alipay results return on mHandler, which maps them to
 * onPaySuccess or onPayCancel.
 */
package com.galrodex.raldevel.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galrodex.raldevel.api.DodGooglePay;
import com.galrodex.raldevel.api.DodPayEventListener;
import com.galrodex.raldevel.api.RaldeVelEngine;
import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.callback.RequestCallback;
import com.galrodex.raldevel.util.Constants;
import com.galrodex.raldevel.util.DodCache;
import com.galrodex.raldevel.util.RaldeVelLogger;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;
import com.galrodex.raldevel.view.pay.PayResult;
import com.ta.utdid2.android.utils.StringUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DodPayActivity extends Activity implements View.OnClickListener,DodPayEventListener {
	
	private IWXAPI iwxapi; // 微信支付api
	private Button wxPay, zfbPay ,googlePay;
	/**
	 * The "what" code for Alipay result messages; handleMessage ignores any other value.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private String mOrderID;
	private String mPrice;
	private String mProductName;
	
	private RelativeLayout mCloserl;
	
	private TextView v_productName;
	private TextView v_price;
	private TextView v_priceUnit;
	
	private View mView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DodCache.getInstance().addActivityRef(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 // Inflated into mView so that initViewAndData can search it; the close area is looked up
		 // through mView directly.
		 mView = LayoutInflater.from(DodPayActivity.this).inflate(ResourceUtils.getLayoutId(DodPayActivity.this, "dod_payment_layout"), null);
		 setContentView(mView);
		 Intent intent = getIntent();
		 initViewAndData(intent, mView);
		 // register sets iwxapi, which both onClick and wxToPay use for the WeChat button.
		 register();
	}
	
	/**
	 * A missing extra leaves its field null; initViewAndData then keeps the layout's own text for
	 * that view.
	 */
	private void initData(Intent intent) {
		mOrderID = intent.getStringExtra("app_order_id ");
		mPrice = intent.getStringExtra("price");
		mProductName = intent.getStringExtra("product_name");
		
	}

	private void register() {
		// 微信appid注册到微信
		iwxapi = WXAPIFactory.createWXAPI(this,Constants.WX_APP_ID, false);
		// The third argument false to createWXAPI turns off the WeChat SDK's signature check;
		// registration repeats on each onCreate.
		iwxapi.registerApp(Constants.WX_APP_ID);
	}

	private void initViewAndData(Intent intent, View view) {
		initData(intent);
		wxPay = (Button) view.findViewById(ResourceUtils.getId(DodPayActivity.this, "dod_payment_bt_wx"));
		zfbPay = (Button) view.findViewById(ResourceUtils.getId(DodPayActivity.this, "dod_payment_bt_zfb"));
		googlePay = (Button) view.findViewById(ResourceUtils.getId(DodPayActivity.this, "dod_payment_bt_google"));
		mCloserl = (RelativeLayout) mView.findViewById(ResourceUtils
				.getId(DodPayActivity.this, "close_lr"));
		mCloserl.setOnClickListener(this);
		wxPay.setOnClickListener(this);
		zfbPay.setOnClickListener(this);
		googlePay.setOnClickListener(this);
		
		v_productName = (TextView) view.findViewById(ResourceUtils.getId(DodPayActivity.this, "dod_payment_productName"));
		v_price = (TextView) view.findViewById(ResourceUtils.getId(DodPayActivity.this, "dod_payment_price"));
		v_priceUnit = (TextView) view.findViewById(ResourceUtils.getId(DodPayActivity.this, "dod_payment_priceUnit"));
		if (!TextUtils.isEmpty(mProductName)) {
			v_productName.setText(mProductName);
		}
		
		if (!TextUtils.isEmpty(mPrice)) {
			v_price.setText(mPrice);
		}
		
		//货币符号  
		v_priceUnit.setText("¥");
		
	}

	@Override
	protected void onResume() {	
		super.onResume();	
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {	
		RaldeVelUtils.hideProgressDialog();
		
		super.onDestroy();
	}

	/**
	 * Created in a field initializer on the UI thread, so it uses the main looper. Alipay results
	 * sent from the Runnable in aliPay are therefore handled on the UI thread. The lint
	 * suppression covers the anonymous Handler holding this activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
                // Only the status string "9000" counts as success, and its result text goes to
                // onPaySuccess. Any other status, including null, is reported as
                // raldevel_pay_failed with the status as the message.
                if (TextUtils.equals(resultStatus, "9000")) {
                	DodUserManager.getInstance().onPaySuccess(resultInfo);
                } else {
                	DodUserManager.getInstance().onPayCancel("raldevel_pay_failed", resultStatus);
                }
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// 微信支付
		if (v == wxPay) {
			// WeChat must report an API level of at least Build.PAY_SUPPORTED_SDK_INT. Otherwise
			// only a toast is shown and the activity stays open.
			boolean isPaySupported = iwxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
			if (isPaySupported) {
				wxToPay();
			} else {
				ToastUtil.getInstance(getApplicationContext()).showToast(ResourceUtils.getStringId(DodPayActivity.this, "raldevel_pay_weixin_notinstall"));
			}
		} else if (v == zfbPay) {// 支付宝支付
			aliPay();
		} else if(v == googlePay)
		{
			googleToPay();	
		}else if(v == mCloserl){
			// Close reports a cancel with an empty code and message, then finishes without
			// creating an order.
			DodUserManager.getInstance().onPayCancel("", "");
			DodPayActivity.this.finish();
		}
	}

	private void aliPay() {
		// No hide call follows on this path; the dialog is dismissed in onDestroy once finish
		// completes.
		RaldeVelUtils.showActivityProgressDialog(DodPayActivity.this,false);
		DodUserManager.getInstance().createOrder(DodPayActivity.this,Constants.PLATFORM_ALIPAY, new RequestCallback() {
			@Override
			public void onSuccess(Object response) {
				try {
					JSONObject res = (JSONObject) response;
					int ret = getJsonRet(res);
					if (ret == 0) {
						final String orderInfo = res.getString("order_info");
						RaldeVelLogger.i("RaldeVel", "orderinfo:" + orderInfo);
						// payV2 is a blocking Alipay SDK call, so it is wrapped in a Runnable for
						// RaldeVelEngine.post. Its result map returns to mHandler as an
						// SDK_PAY_FLAG message.
						RaldeVelEngine.post(new Runnable() {

							@Override
							public void run() {
								PayTask alipay = new PayTask(DodPayActivity.this);
								Map<String, String> payResult = alipay.payV2(orderInfo, true);
								RaldeVelLogger.i("RaldeVel", payResult.toString());
								Message msg = Message.obtain();
								msg.what = SDK_PAY_FLAG;
								msg.obj = payResult;
								mHandler.sendMessage(msg);
							}
						});
						
						// finish is requested right after posting, without waiting for payV2; the
						// Alipay outcome arrives later through mHandler.
						DodPayActivity.this.finish();
					} else {
						DodUserManager.getInstance().onPayCancel("raldevel_pay_create_order_ret_error", ret+"");
						DodPayActivity.this.finish();
					}
				} catch (Exception e) {
					// Any exception lands here and is reported as a parse error with the exception
					// text. This includes a ClassCastException when response is not a JSONObject,
					// and a JSONException when order_info is missing.
					e.printStackTrace();
					DodPayActivity.this.finish();
					DodUserManager.getInstance().onPayCancel("raldevel_pay_parse_create_order_error", e.toString());
				}
			}

			@Override
			public void onFail(Object response) {
				// The response must be non-null, since its text becomes the cancel message.
				DodUserManager.getInstance().onPayCancel("raldevel_pay_create_order_net_error", response.toString());
				DodPayActivity.this.finish();
			}

		}, null);
	}
	private void googleToPay()
	{
		RaldeVelUtils.showActivityProgressDialog(DodPayActivity.this,false);
		DodUserManager.getInstance().createOrder(DodPayActivity.this,Constants.PLATFORM_GOOGLE, new RequestCallback() {
			@Override
			public void onSuccess(Object response) {
				try {
					JSONObject res = (JSONObject) response;
					int ret = getJsonRet(res);
					if (ret == 0) {
						String orderInfo = res.getString("order_info");
						RaldeVelLogger.i("RaldeVel", "orderinfo:" + orderInfo);
						// order_info is read twice: as text passed whole to purchaseInAppNoOrder,
						// and as an object to pick productid. getString on an object value returns
						// its JSON text, so both reads use the same field.
						JSONObject resChannelOrder = res.getJSONObject("order_info");
						String pid = resChannelOrder.getString("productid");
						// Hands the product id and order text to DodGooglePay, then finishes at
						// once without waiting for the purchase result.
						DodGooglePay.getInstance().purchaseInAppNoOrder(pid,orderInfo);
						DodPayActivity.this.finish();
					} else {
						DodUserManager.getInstance().onPayCancel("raldevel_pay_create_order_ret_error", ret+"");
						DodPayActivity.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					DodPayActivity.this.finish();
					DodUserManager.getInstance().onPayCancel("raldevel_pay_parse_create_order_error", e.toString());
				}
			}

			@Override
			public void onFail(Object response) {
				DodUserManager.getInstance().onPayCancel("raldevel_pay_create_order_net_error", response.toString());
				DodPayActivity.this.finish();
			}

		}, null);
	}

	// 微信支付
	private void wxToPay() {
		RaldeVelUtils.showActivityProgressDialog(DodPayActivity.this, false);
		DodUserManager.getInstance().createOrder(DodPayActivity.this,Constants.PLATFORM_WX, new RequestCallback() {
			@Override
			public void onSuccess(Object response) {
				// Unlike the Alipay and Google paths, WeChat hides the dialog as soon as the order
				// response arrives.
				RaldeVelUtils.hideProgressDialog();
				try {
					JSONObject res = (JSONObject) response;
					int ret = getJsonRet(res);
					if (ret == 0) {// 获取到这次支付对应的APPID;
						// order_info must be an object holding the seven fields below, copied one
						// to one into the PayReq. A missing key throws and is reported by the
						// catch.
						JSONObject object = res.getJSONObject("order_info");
						PayReq request = new PayReq();
						request.appId = object.getString("appid");
						request.partnerId = object.getString("partnerid");
						request.prepayId = object.getString("prepayid");
						request.nonceStr = object.getString("noncestr");
						request.timeStamp = object.getString("timestamp");
						request.packageValue = object.getString("package");
						request.sign = object.getString("sign");
						// sendReq hands the request to the WeChat app; its result is not awaited
						// here.
						iwxapi.sendReq(request);
					} else {
						DodUserManager.getInstance().onPayCancel("raldevel_pay_create_order_ret_error", ret+"");
					}
				} catch (Exception e) {
					e.printStackTrace();
					DodUserManager.getInstance().onPayCancel("raldevel_pay_parse_create_order_error", e.toString());
				}finally{
					// The finally block finishes on success, ret error and exception alike.
					DodPayActivity.this.finish();
				}
			}

			@Override
			public void onFail(Object response) {
				DodUserManager.getInstance().onPayCancel("raldevel_pay_create_order_net_error", response.toString());
				DodPayActivity.this.finish();
			}

		}, null);
	}
	/**
	 * Returns -3 for a null response and -4 when ret is absent or cannot be read as an int.
	 * Callers treat every nonzero value as an error and put it in the cancel message, so a missing
	 * ret reports "-4".
	 */
	private int getJsonRet(JSONObject res) {
		if (res == null) {
			return -3;
		}
		
		int ret;		
		try {
			ret = res.getInt("ret");
		} catch (JSONException e) {
			return -4;
		}
		return ret;
	}
	@Override
	public void onPaySuccess(String result) {
		RaldeVelUtils.hideProgressDialog();
	}

	@Override
	public void onPayCancel(String code, String message) {
		RaldeVelUtils.hideProgressDialog();
		// A non-empty code is used as a string-resource name, and the looked-up text is toasted
		// with the message in parentheses. For example, a ret error of -3 gives "<text>(-3)". An
		// empty or null code shows nothing.
		if (!StringUtils.isEmpty(code)) {
			String result = getApplicationContext().getResources().getString(ResourceUtils.getStringId(getApplicationContext(), code));
			ToastUtil.getInstance(getApplicationContext()).showLoginSuccessToast(result+"("+message+")");
		}
	}
	
}
