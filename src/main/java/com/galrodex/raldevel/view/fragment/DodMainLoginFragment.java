/*
 * Presents the first login choice screen with close, phone quick login (two buttons, one being the
 * recommendation marker) and account login. onCreateView reads the saved login_key_flag preference
 * into KEY, defaulting to QuickLogin, then inflates the layout, and init makes this fragment the
 * click listener of all four buttons. onClick cancels the login through DodUserManager before
 * finishing, or hides this screen and shows the shared mobile or account login fragment in the
 * rl_login_root container.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.DodCache;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

/**
 * 注释：登录界面
 */
public class DodMainLoginFragment extends DodLoginBaseFragment
{
    // 关闭按钮
    private Button mCloseBtn;
    // 手机快捷登录按钮
    private Button mMobileLoginBtn;
    // 手机快捷登录按钮推荐标识
    private Button mMobileLoginBtnTuijian;
    // 账号登录按钮
    private Button mAccountLoginBtn;
    private static DodMainLoginFragment dodMainLoginFragment;

    /**
     * 单例模式
     * @return 单例对象
     */
    public static DodMainLoginFragment newInstanec()
    {
        // Lazily created shared instance; with setRetainInstance in onCreate, the same object and
        // its fields are reused each time this screen is shown.
        if(dodMainLoginFragment == null)
        {
            dodMainLoginFragment = new DodMainLoginFragment();
        }
        return dodMainLoginFragment;
    }

    public DodMainLoginFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Read on every view creation, so a flag saved while this screen was away is picked up
        // when it is next built; KEY is a base class field not otherwise used in this file.
        KEY = DodCache.getInstance().getDodSharedPreferences().getString("login_key_flag", "QuickLogin");

        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_main_login_layout"),null);
        init();
        return mView;
    }


    /**
     * 初始场景元素
     */
    private void init()
    {
        // 关闭按钮
        mCloseBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "close_btn"));
        mCloseBtn.setOnClickListener(this);
        // 手机快捷登录按钮
        mMobileLoginBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "main_login_mobile_btn"));
        mMobileLoginBtn.setOnClickListener(this);
        // 账号登录按钮
        mAccountLoginBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "main_login_account_btn"));
        mAccountLoginBtn.setOnClickListener(this);
        // 手机快捷登录推荐标识
        mMobileLoginBtnTuijian = (Button)mView.findViewById(ResourceUtils.getId(mContext, "main_login_mobile_btn_tuijina"));
        // The recommendation marker is clickable as well, and onClick treats it exactly like the
        // phone login button.
        mMobileLoginBtnTuijian.setOnClickListener(this);
   }

    /**
     * 响应场景内按钮事件
     * @param view 触发事件的对象
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        // 关闭按钮
        if(view == mCloseBtn)
        {
            // The user manager is told of the cancel before the screen closes.
            DodUserManager.getInstance().cancelLogin();
            finish();
        }
        // 手机快捷登录
        else if(view == mMobileLoginBtn || view == mMobileLoginBtnTuijian)
        {
            RaldeVelUtils.hideToFragment(this, DodMobileLoginFragment.newInstanec(), getFragmentManager(),
                    DodMobileLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
        // 账号登录
        else if(view == mAccountLoginBtn)
        {
            RaldeVelUtils.hideToFragment(this, DodAccountLoginFragment.newInstanec(), getFragmentManager(),
                    DodAccountLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }
}
