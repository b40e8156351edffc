/*
 * Menu screen with three choices: go back to account login, recover the account, or recover the
 * password. Each choice swaps fragments inside the rl_login_root container, using the shared
 * instance that each target's newInstanec returns. Back uses removeToFragment, while the two
 * forward choices use hideToFragment. Like the other screens, this fragment is one retained
 * instance.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

public class DodFindAccountPwdFragment extends DodLoginBaseFragment {

    private RelativeLayout mBackrl;
    private Button mGetAccountBtn;
    private Button mGetPwdBtn;
    private static  DodFindAccountPwdFragment instance = null;
    /**
     * Returns the same object on every call after the first, so going back to this screen reuses
     * it.
     */
    public static DodFindAccountPwdFragment newInstanec() {
        if(instance==null) {
            instance = new DodFindAccountPwdFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation. The view and its listeners are rebuilt
        // by init each time onCreateView runs.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_find_account_pwd_layout"), null);
        init();
        return mView;
    }

    /**
     * 初始化控件
     */
    private void init(){

        mBackrl = (RelativeLayout)mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);
        mGetAccountBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "account_button"));
        mGetAccountBtn.setOnClickListener(this);
        mGetPwdBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "pwd_button"));
        mGetPwdBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mBackrl) {
            // Back goes to DodAccountLoginFragment through removeToFragment, while the two buttons
            // below use hideToFragment.
            RaldeVelUtils.removeToFragment(this,
                    DodAccountLoginFragment
                    .newInstanec(), getFragmentManager(),
                    DodAccountLoginFragment.class.getName(),
                    ResourceUtils.getId(mContext,"rl_login_root"));
        }else if(mGetAccountBtn == view){
            // Opens account recovery in the same container.
            RaldeVelUtils.hideToFragment(this,
                    DodGetAccountFragment
                    .newInstanec(), getFragmentManager(),
                    DodGetAccountFragment.class.getName(),
                    ResourceUtils.getId(mContext,"rl_login_root"));

        }else if(mGetPwdBtn == view){
            // Opens password recovery in the same container.
            RaldeVelUtils.hideToFragment(this,
                    DodGetAccountPwdFragment
                            .newInstanec(), getFragmentManager(),
                    DodGetAccountPwdFragment.class.getName(),
                    ResourceUtils.getId(mContext,"rl_login_root"));
        }
    }

}
