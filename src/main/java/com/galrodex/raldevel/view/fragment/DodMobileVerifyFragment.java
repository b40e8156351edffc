/*
 * Hosts two tabs, a verify-code pane (DodMobileLoginFragment) and a verify-password pane
 * (DodMobileVerifyPwdFragment), in one instance held in a static field and retained across
 * recreation. onCreateView inflates the layout, init fetches both child fragments and routes every
 * clickable view to onClick, and then the password tab is selected. setSelectTab swaps the child
 * shown in the rl_mobile_verify_root container and recolours the two tab labels and underline
 * images, using mSelectTab to record which tab is showing. Close cancels the login and back moves
 * to the login screen, and both then call recycle, which removes the children, clears the held
 * views and resets mSelectTab to -1.
 */
package com.galrodex.raldevel.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelLogger;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

public class DodMobileVerifyFragment extends DodLoginBaseFragment {

    /**
     * Shared instance returned by newInstanec; recycle does not clear it, so a later call returns
     * the same object.
     */
    private static DodMobileVerifyFragment dodMobileVerifyFragment = null;
    private View mView = null;
    private LinearLayout mHelpBtn = null;
    private RelativeLayout mCloserl = null;
    private RelativeLayout mBackrl = null;
    private TextView mCodeBtn = null;
    private ImageView mCodeImage = null;
    private TextView mPwdBtn = null;
    private ImageView mPwdImage = null;
    private FragmentManager mFragmentManager = null;
    private DodMobileLoginFragment mVerifyCodeFragment = null;
    private DodMobileVerifyPwdFragment mVerifyPwdFragement = null;
    private static final int VerifyCodeTabID = 0;
    private static final int VerifyPwdTabID = 1;
    /**
     * Tab currently shown: VerifyCodeTabID, VerifyPwdTabID, or -1 before any tab is shown and
     * after recycle; getFragment maps -1 to null.
     */
    private int mSelectTab = -1;
    private LinearLayout mCodell = null;
    private LinearLayout mPwdll = null;

    public static DodMobileVerifyFragment newInstanec() {
        if (dodMobileVerifyFragment == null) {
            dodMobileVerifyFragment = new DodMobileVerifyFragment();
        }
        return dodMobileVerifyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps its fields, including mSelectTab and the child references,
        // when the host activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the XML root's layout params are not resolved against
        // the container.
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_mobile_login_verify_layout"), null);
        init();
        // The password tab is requested on each view creation, but setSelectTab does nothing when
        // mSelectTab already equals it, so a retained instance still on VerifyPwdTabID is neither
        // re-shown nor recoloured here.
        setSelectTab(VerifyPwdTabID);
        return mView;
    }

    private void init() {
        mVerifyCodeFragment = DodMobileLoginFragment.newInstanec();
        // mVerifyPwdFragement is the same static instance that
        // DodMobileVerifyPwdFragment.newInstanec hands to every caller.
        mVerifyPwdFragement = DodMobileVerifyPwdFragment.newInstanec();
        mFragmentManager = getFragmentManager();

        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);

        mCloserl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "close_lr"));
        mCloserl.setOnClickListener(this);

        mHelpBtn = (LinearLayout) mView.findViewById(ResourceUtils.getId(mContext, "help_btn"));
        mHelpBtn.setOnClickListener(this);

        mCodeBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext, "code_tab_btn"));
        mCodeBtn.setOnClickListener(this);

        mCodeImage = (ImageView) mView.findViewById(ResourceUtils.getId(mContext, "code_tab_iv"));

        mPwdBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext, "pwd_tab_btn"));
        mPwdBtn.setOnClickListener(this);

        mPwdImage = (ImageView) mView.findViewById(ResourceUtils.getId(mContext, "pwd_tab_iv"));

        // Each tab's row and its label both take clicks, and onClick treats the two the same way.
        mCodell = (LinearLayout) mView.findViewById(ResourceUtils.getId(mContext, "code_tab_ll"));
        mCodell.setOnClickListener(this);
        mPwdll = (LinearLayout) mView.findViewById(ResourceUtils.getId(mContext, "pwd_tab_ll"));
        mPwdll.setOnClickListener(this);
    }

    /**
     * Maps a tab id to its child pane; any other id, such as the initial -1, yields null.
     */
    private Fragment getFragment(int tabID) {
        Fragment fragment = null;
        if (tabID == VerifyCodeTabID) {
            fragment = mVerifyCodeFragment;
        } else if (tabID == VerifyPwdTabID) {
            fragment = mVerifyPwdFragement;
        }
        return fragment;
    }

    private void setSelectTab(int selectTab) {
        RaldeVelLogger.i("RaldeVel", "on set select tab " + selectTab + " curr tab " + mSelectTab);
        // Example: the first call from onCreateView has mSelectTab -1 and selectTab 1, so
        // curFragment is null and newFragment is the password pane, which is passed to
        // hideToFragment with its class name as the tag.
        if (mSelectTab != selectTab) {
            Fragment curFragment = getFragment(mSelectTab);
            Fragment newFragment = getFragment(selectTab);
            // newFragment is null only for an unknown id; in that case mSelectTab is still updated
            // and the colours still change below.
            if (newFragment != null) {
                RaldeVelLogger.i( "RaldeVel", "show tab fragment " + newFragment.getClass().getName());
                RaldeVelUtils.hideToFragment(curFragment, newFragment, mFragmentManager, newFragment.getClass().getName(),
                        ResourceUtils.getId(mContext, "rl_mobile_verify_root"));
            }

            mSelectTab = selectTab;

            // The selected tab gets the lightgreen label and the dod_sdk_line04 image, and the
            // other tab gets black and dod_sdk_line03; any id other than VerifyCodeTabID takes the
            // else branch.
            if (mSelectTab == VerifyCodeTabID) {
                mCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "lightgreen")));
                mCodeImage.setImageResource(ResourceUtils.getDrawableId(mContext, "dod_sdk_line04"));
                mPwdBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "black")));
                mPwdImage.setImageResource(ResourceUtils.getDrawableId(mContext, "dod_sdk_line03"));
            } else {
                mCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "black")));
                mCodeImage.setImageResource(ResourceUtils.getDrawableId(mContext, "dod_sdk_line03"));
                mPwdBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "lightgreen")));
                mPwdImage.setImageResource(ResourceUtils.getDrawableId(mContext, "dod_sdk_line04"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handler runs for every click before the view checks below.
        super.onClick(v);
        if (v == mCodeBtn || v == mCodell) {
            setSelectTab(VerifyCodeTabID);
        } else if (v == mPwdBtn || v == mPwdll) {
            setSelectTab(VerifyPwdTabID);
        } else if (v == mCloserl) {
            DodUserManager.getInstance().cancelLogin();
            // finish runs before recycle, so mContext and the views are still set while it runs.
            finish();
            recycle();
        } else if (v == mBackrl) {
            DodLoginBaseFragment loginFragment = DodMobileLoginFragment.newInstanec();
            // recycle runs after the switch to the login screen in rl_login_root, so the child
            // panes are removed only once this fragment has been swapped out.
            RaldeVelUtils.removeToFragment(this, loginFragment, getFragmentManager(), DodMobileLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
            recycle();
        } else if (v == mHelpBtn) {
            DodLoginHelpFragment fragment = DodLoginHelpFragment.newInstanec();
            // The help screen is given this class as its return target. This fragment is only
            // hidden and recycle is not called, so the tabs and the selected pane survive for the
            // return.
            fragment.setBackFragment(this.getClass());
            RaldeVelUtils.hideToFragment(this, fragment, mFragmentManager, DodLoginHelpFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }

    /**
     * Later clicks rely on onCreateView running again, because the handlers read the fields
     * cleared here. Resetting mSelectTab to -1 means the next setSelectTab call always shows a
     * pane again.
     */
    private void recycle() {
        removeFragment(mVerifyCodeFragment);
        removeFragment(mVerifyPwdFragement);
        mContext = null;
        mView = null;
        mVerifyCodeFragment = null;
        mVerifyPwdFragement = null;
        mCloserl = null;
        mBackrl = null;
        mHelpBtn = null;
        mCodeBtn = null;
        mCodeImage = null;
        mPwdBtn = null;
        mPwdImage = null;
        mFragmentManager = null;
        mSelectTab = -1;
    }

    /**
     * A null argument does nothing. Otherwise this commits a remove transaction and then looks the
     * fragment up again by its class name as the tag, logging whether the manager still returns
     * it.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment).commit();
            fragment = fragmentManager.findFragmentByTag(fragment.getClass().getName());
            if (fragment != null) {
                Log.d(this.getClass().getSimpleName(), "What happened");
                transaction.remove(fragment);
            } else {
                Log.d(this.getClass().getSimpleName(), "very good");
            }
        }

    }
}
