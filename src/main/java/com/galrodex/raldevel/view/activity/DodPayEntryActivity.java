/*
 * Receives WeChat SDK callbacks: each launch Intent or new Intent is passed to
 * IWXAPI.handleIntent, which calls onReq or onResp here. onResp maps the response errCode to
 * DodUserManager.onPaySuccess or to onPayCancel with a string-resource code. Both callbacks end
 * with finishActivies.
 */
package com.galrodex.raldevel.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.Constants;
import com.galrodex.raldevel.util.DodCache;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class DodPayEntryActivity extends Activity implements IWXAPIEventHandler{
	/**
	 * Static and recreated in every onCreate; onNewIntent uses the one from the latest onCreate.
	 */
	private static IWXAPI mIWXAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i("RaldeVel", this.getClass().getSimpleName()+" onCreate");
        DodCache.getInstance().addActivityRef(this);
        mIWXAPI = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID);
        mIWXAPI.handleIntent(getIntent(), this);
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this Intent before it is handed to the SDK.
		setIntent(intent);
    	mIWXAPI.handleIntent(intent , this);
	}

    @Override
    public void onReq(BaseReq req) {
		Log.i("RaldeVel", this.getClass().getSimpleName()+" onReq");
		DodUserManager.getInstance().finishActivies();
    }

    @Override
    public void onResp(BaseResp resp) {
		Log.i("RaldeVel", this.getClass().getSimpleName()+" onResp:" + resp.errCode);
		switch(resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// 支付成功	
			DodUserManager.getInstance().onPaySuccess("");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// 支付取消
			DodUserManager.getInstance().onPayCancel("raldevel_pay_user_cancel", "");	
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			// 授权失败
			DodUserManager.getInstance().onPayCancel("raldevel_pay_wx_auth_denied", "");	
			break;
		default:
			// 支付失败
			DodUserManager.getInstance().onPayCancel("raldevel_pay_failed", resp.errCode+"");	
			break;
		}
		// Runs after every branch, including success.
		DodUserManager.getInstance().finishActivies();
    }
}
