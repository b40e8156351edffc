/*
 * Shows the account center screen: a greeting with the login account, a bind-email row, a password
 * row, a back control and an optional quit button. newInstanec hands out one shared instance,
 * which setRetainInstance keeps across configuration changes. onCreateView inflates the layout and
 * init wires each control to onClick. updateBtnStatc reads the bound address from DodUserManager
 * and reruns from init, from onUpdate and whenever the fragment is shown again, so the bind row
 * follows the latest binding. The bind and password rows open their fragments into the
 * rl_login_root container.
 */
package com.galrodex.raldevel.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;

//账户中心
public class DodAccountCenterFragment extends DodLoginBaseFragment{
    /**
     * Created on the first newInstanec call and reused after that, so values set on it carry over
     * from one showing to the next.
     */
    private static DodAccountCenterFragment dodAccountCenterFragment;

    public static DodAccountCenterFragment newInstanec() {
        if (dodAccountCenterFragment == null) {
            dodAccountCenterFragment = new DodAccountCenterFragment();
        }
        return dodAccountCenterFragment;
    }

    private RelativeLayout mBackrl;
    private TextView mBingMobileTxt;
    private RelativeLayout mBingMobileBtn;
    private RelativeLayout mPwdSetBtn;
    private Button mQuitBtn;
    private TextView mHiNameTxt;
    /**
     * Static, and only read in init, so a setShowQuit call takes effect the next time the view is
     * built, not on a view that already exists.
     */
    private static boolean mShowQuit=true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);//保存当前操作数据
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved from resource names through ResourceUtils, so
        // a renamed resource must be renamed in these strings too.
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext,"dod_account_center_layout"), null);
        init();
        return mView;
    }

    public void setShowQuit(boolean isquit) {
        mShowQuit = isquit;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes only when the fragment becomes visible, so a binding finished on another
        // screen while this one was hidden shows up here.
        if(!hidden) {
            updateBtnStatc();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onUpdate(String s) {
        updateBtnStatc();
    }

    private void init(){
        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext,"close_lr"));
        mBackrl.setOnClickListener(this);
        mQuitBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext,"quit_button"));
        mQuitBtn.setOnClickListener(this);
        mBingMobileTxt = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"bing_mobile_tex"));
        mHiNameTxt = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"hiname"));
        mBingMobileBtn = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext,"bing_mobile_button"));
        mBingMobileBtn.setOnClickListener(this);
        mPwdSetBtn   = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext,"id_pwd_button"));
        mPwdSetBtn.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of the
        // screen does not shift.
        if(mShowQuit) {
            mQuitBtn.setVisibility(View.VISIBLE);
        }else{
            mQuitBtn.setVisibility(View.INVISIBLE);
        }
        mHiNameTxt.setText("Hi，"+DodUserManager.getInstance().getLoginAccount());
        updateBtnStatc();
    }

    private void updateBtnStatc(){
        String info = DodUserManager.getInstance().getBingPhone();
        // An empty value means nothing is bound, so the row stays tappable; its text is left as
        // the layout or an earlier call set it.
        if(info.isEmpty()) {
            mBingMobileBtn.setEnabled(true);
        }else{
            String[] text = info.split("@");
            if(text.length>1) {
                String email = text[0].substring(0, Math.min(2, text[0].length()));
                email += "****@" + text[1];
                String boundText = mContext.getResources().getString(ResourceUtils.getStringId(mContext, "dod_bing_phone_ok"), email);
                // Once bound, the row is disabled and its text greyed, so it cannot open the bind
                // screen again.
                mBingMobileBtn.setEnabled(false);
                mBingMobileTxt.setText(boundText);
                mBingMobileTxt.setTextColor(Color.parseColor("#D7D7D7"));
            }
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==mBackrl){
            finish();
        }else if(mQuitBtn ==v){
            // finish sits outside the try block, so the screen closes even if logout or the toast
            // throws.
            String msg;
            try{
                DodUserManager.getInstance().logout();
                msg =  mContext.getResources().getString(ResourceUtils.getStringId(mContext,"dod_account_logout_tips_text"));
                ToastUtil.getInstance(mContext).showLoginSuccessToast(msg);
            }catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }else if(mBingMobileBtn==v){
            // The bind screen opens with its close control turned off and ShowMask called.
            DodEmailBindFragment fragment = DodEmailBindFragment.newInstanec();
            fragment.setShowClose(false);
            fragment.ShowMask();
            RaldeVelUtils.showFragment(fragment, getFragmentManager(), DodEmailBindFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        } else if(mPwdSetBtn ==v){
            // The password screen opens with ShowMask called and its back control turned on.
            DodMobileSetPasswordFragment fragment = DodMobileSetPasswordFragment.newInstanec();
            fragment.ShowMask();
            fragment.setShowBack(true);
            RaldeVelUtils.showFragment(fragment, getFragmentManager(), DodMobileSetPasswordFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }
}
