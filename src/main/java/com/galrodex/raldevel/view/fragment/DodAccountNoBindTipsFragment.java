/*
 * Shows a prompt built from the dod_login_success_frist_desc string and the login account, with
 * buttons to bind or dismiss. init caches the FragmentManager and fills the message from
 * DodUserManager's login account. Dismiss finishes this fragment. Bind swaps it for the shared
 * DodAccountCenterFragment in the rl_account_root container, with that screen's quit button
 * hidden.
 */
package com.galrodex.raldevel.view.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

//首次登录成功提示绑定页面
public class DodAccountNoBindTipsFragment extends DodLoginBaseFragment{

    /**
     * This class keeps no shared instance, unlike the other fragments in this package, which hand
     * out one through newInstanec.
     */
    private TextView mTipsTxt;
    private Button mBingBtn;
    private Button mCannelBtn;
    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);//保存当前操作数据
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext,"dod_login_succ_frist_tips_layout"), null);
        init();
        return mView;
    }
    private void init(){
        // Cached when the view is built and reused by onClick for the swap to the account center.
        mFragmentManager = getFragmentManager();
        // The bind button is the view dod_payment_bt_zfb, the dismiss button is dod_payment_bt_wx,
        // and the message is dod_payment_productName in this layout.
        mBingBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext,"dod_payment_bt_zfb"));
        mBingBtn.setOnClickListener(this);
        mCannelBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext,"dod_payment_bt_wx"));
        mCannelBtn.setOnClickListener(this);
        mTipsTxt = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"dod_payment_productName"));

        // The login account is placed into the string resource's format argument.
        mTipsTxt.setText(mContext.getResources().getString(ResourceUtils.getStringId(mContext,"dod_login_success_frist_desc"), DodUserManager.getInstance().getLoginAccount()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==mCannelBtn){
            finish();
        }else if(v==mBingBtn){
            DodAccountCenterFragment dodAccountCenterFragment = DodAccountCenterFragment.newInstanec();
            // Static flag: the quit button stays hidden until DodAccountActivity sets it back.
            dodAccountCenterFragment.setShowQuit(false);
            RaldeVelUtils.removeToFragment(this,dodAccountCenterFragment,mFragmentManager,DodAccountCenterFragment.class.getName(),ResourceUtils.getId(mContext,"rl_account_root"));
        }
    }
}
