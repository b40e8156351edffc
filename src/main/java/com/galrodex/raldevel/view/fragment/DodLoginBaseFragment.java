/*
 * Base for the login and account pages. It keeps the host activity as mContext, reports each
 * resume of a named page with a running open count, and caches the saved account list of one type.
 * It also shows or hides one mask view that all pages share.
 */
package com.galrodex.raldevel.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.DodCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有登录/账号页面的基类
 */
public class DodLoginBaseFragment extends Fragment implements View.OnClickListener {
    protected Context mContext;
    protected View mView;
    // 页面名，用于打开次数的数据上报
    protected String KEY = "";
    // 保存的账号列表
    protected List<String> mAccount_pwd = new ArrayList<>();
    // 弹出页面时盖住下层的遮罩
    private static View mMask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a stored count of 2 reports 3 and saves 3. Pages with an empty KEY report
        // nothing.
        if (!KEY.isEmpty()) {
            int count = DodCache.getInstance().getDodSharedPreferences().getInt(KEY, 0) + 1;
            DodUserManager.getInstance().dataReport(KEY, count);
            DodCache.getInstance().SaveDataToSP(KEY, count);
        }
    }

    public void initAutoCompleteAccounts(int type) {
        mAccount_pwd = DodUserManager.getInstance().getAccountList(type);
    }

    public void RemoveAccountPwd(int index, int type) {
        // An out-of-range index changes nothing; otherwise the edited list replaces the saved list
        // of that type.
        if (index >= 0 && index < mAccount_pwd.size()) {
            mAccount_pwd.remove(index);
            DodUserManager.getInstance().saveAccountList(type, mAccount_pwd);
        }
    }

    /**
     * Pages override this to receive results from DodUserManager.
     */
    public void onUpdate(String s) {
    }

    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void SetMask(View mask) {
        mMask = mask;
    }

    public void ShowMask() {
        if (mMask != null) {
            mMask.setVisibility(View.VISIBLE);
        }
    }

    public void ColseMask() {
        if (mMask != null) {
            mMask.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
