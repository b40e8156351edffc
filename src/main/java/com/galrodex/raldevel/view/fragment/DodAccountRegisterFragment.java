/*
 * Registration page: reads an account name and password, checks both locally and hands them to
 * DodUserManager.register, which acts on its own once the server replies. The back button swaps
 * this page for the account login page in the same container. One instance is shared through
 * newInstanec and kept across configuration changes.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;

/**
 * 注册账号页面
 */
public class DodAccountRegisterFragment extends DodLoginBaseFragment {
    /**
     * Shared by newInstanec; with setRetainInstance, the same object survives activity recreation.
     */
    private static DodAccountRegisterFragment instance;
    private RelativeLayout mBackrl;
    private EditText accountEdit;
    private EditText mPwdEdit;
    private Button mRegisterBtn;

    public static DodAccountRegisterFragment newInstanec() {
        if (instance == null) {
            instance = new DodAccountRegisterFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout params are ignored; the fragment
        // manager puts the view in the container.
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_account_register_layout"), null);
        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);
        accountEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext, "edt_login_acc"));
        mPwdEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext, "edt_login_pwd"));
        // Forces masked text entry, whatever the layout declares.
        mPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mRegisterBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext, "login_button"));
        mRegisterBtn.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        // The base onClick does nothing; the call keeps the chain in place for subclasses.
        super.onClick(v);
        if (v == mBackrl) {
            RaldeVelUtils.removeToFragment(this, DodAccountLoginFragment.newInstanec(), getFragmentManager(),
                    DodAccountLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        } else if (v == mRegisterBtn) {
            String name = accountEdit.getText().toString();
            String pwd = mPwdEdit.getText().toString();
            // 账号5-16位字母数字组合，密码至少6位
            if (!RaldeVelUtils.isDMValid(name)) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_register_account_invalid"));
            } else if (pwd.length() < 6) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_pwd_too_short"));
            } else {
                // Not cancelable. The dialog stays until DodUserManager closes it on the reply,
                // and on success the flow moves on through onLogin.
                RaldeVelUtils.showProgressDialog(this, false);
                DodUserManager.getInstance().register(name, pwd);
            }
        }
    }
}
