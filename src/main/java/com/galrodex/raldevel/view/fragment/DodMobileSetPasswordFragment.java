/*
 * Shows a set-password screen with two password fields and a submit button, through one shared
 * instance whose back-button mode sits in a static flag. setShowBack has to be called before the
 * view is built, because onCreateView reads the flag to show or hide the back button. onUpdate
 * reads the flag again to pick where to go once the password is set. Submit checks length and
 * match on the device, then shows a progress dialog and hands the password to DodUserManager.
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
 * 设置密码页面：账户中心(带返回)或找回密码(验证码通过后)进入
 */
public class DodMobileSetPasswordFragment extends DodLoginBaseFragment {
    private static DodMobileSetPasswordFragment instance;
    // 创建视图(返回按钮)与设置完成(onUpdate)时读取，须在显示本页前设置
    private static boolean mShowBack = false;
    private RelativeLayout mBackrl;
    private EditText mPwdEdit;
    private EditText mPwdAgainEdit;
    private Button mSubmitBtn;

    /**
     * Creates the fragment on the first call and returns that same object on every later call, so
     * all callers share one fragment and its fields.
     */
    public static DodMobileSetPasswordFragment newInstanec() {
        if (instance == null) {
            instance = new DodMobileSetPasswordFragment();
        }
        return instance;
    }

    public void setShowBack(boolean show) {
        mShowBack = show;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object across configuration changes, which
        // matches the single cached instance handed out by newInstanec.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_mobile_set_password_layout"), null);
        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the title area
        // does not shift between the two modes.
        mBackrl.setVisibility(mShowBack ? View.VISIBLE : View.INVISIBLE);
        mPwdEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext, "edt_login_pwd"));
        mPwdAgainEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext, "edt_login_pwd_again"));
        // The password variation only takes effect together with TYPE_CLASS_TEXT, so both fields
        // combine the two flags to mask their text.
        mPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPwdAgainEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mSubmitBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext, "get_button"));
        mSubmitBtn.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back closes the mask and removes this page without sending any password.
        if (v == mBackrl) {
            ColseMask();
            RaldeVelUtils.closeFragment(this, getFragmentManager());
        } else if (v == mSubmitBtn) {
            String pwd = mPwdEdit.getText().toString();
            // The rules are checked in order, and only the first failure shows a toast. For
            // example, "12345" has 5 characters and gets the too-short message, and an empty field
            // fails here too. A long enough password must then equal the second field exactly, or
            // no request is sent.
            if (pwd.length() < 6) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_pwd_too_short"));
            } else if (!pwd.equals(mPwdAgainEdit.getText().toString())) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_pwd_not_same"));
            } else {
                RaldeVelUtils.showProgressDialog(this, false);
                // Only the first field's text is sent; the second field served only for the match
                // check.
                DodUserManager.getInstance().setPassword(pwd);
            }
        }
    }

    /** 密码已设置：账户中心中关闭本页，找回密码时回到账号登录 */
    @Override
    public void onUpdate(String s) {
        ColseMask();
        // The static flag is read as it is now, so a setShowBack call made after the view was
        // built changes where this goes but not whether the back button is shown.
        if (mShowBack) {
            RaldeVelUtils.closeFragment(this, getFragmentManager());
        } else {
            RaldeVelUtils.removeToFragment(this, DodAccountLoginFragment.newInstanec(), getFragmentManager(),
                    DodAccountLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }
}
