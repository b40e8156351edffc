/*
 * Runs a quick login each time the view is created: it inflates dod_quick_login_layout, opens a
 * progress dialog and calls DodUserManager.quickLogin, so every recreation of the view calls
 * quickLogin again.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

public class DodQuickLoginFragment extends DodLoginBaseFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_quick_login_layout"), null);
        // The dialog is opened before quickLogin is called.
        RaldeVelUtils.showProgressDialog(this, false);
        DodUserManager.getInstance().quickLogin();
        return view;
    }
}
