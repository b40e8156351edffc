/*
 * Shows the user agreement in a WebView loaded from DodCoreConfig.XieyiUrl, with a back button
 * that swaps this page for the account login page. newInstanec creates one shared instance on
 * first use and reuses it afterwards.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galrodex.raldevel.api.DodCoreConfig;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

/**
 * 用户协议页面
 */
public class DodXieyiFragment extends DodLoginBaseFragment {
    private static DodXieyiFragment instance;
    private RelativeLayout mBackrl;

    public static DodXieyiFragment newInstanec() {
        if (instance == null) {
            instance = new DodXieyiFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_xieyi_layout"), null);
        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);
        WebView webView = (WebView) mView.findViewById(ResourceUtils.getId(mContext, "xieyi_web_view"));
        // The page is loaded again each time the view is created, from whatever URL the config
        // holds at that moment.
        webView.loadUrl(DodCoreConfig.XieyiUrl);
        return mView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back does not pop this page. It replaces it with the shared account login instance
        // inside the rl_login_root container.
        if (v == mBackrl) {
            RaldeVelUtils.removeToFragment(this, DodAccountLoginFragment.newInstanec(), getFragmentManager(),
                    DodAccountLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }
}
