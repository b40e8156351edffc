/*
 * Recovers an account by email. A watcher enables the commit button only while the typed text
 * passes isEmailValid. Committing shows a progress dialog and calls DodUserManager.findAccount.
 * When onUpdate receives a result, it fills and shows a tips panel. The panel's confirm button
 * leads to mobile login or account login, depending on the flag onUpdate set, and its cancel
 * button just hides the panel.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

/**
 * 找回账号Fragment
 */
public class DodGetAccountFragment extends DodLoginBaseFragment {

    private RelativeLayout mBackrl;
    /**
     * Tips panel holding the result text and its confirm and cancel buttons. It stays hidden until
     * onUpdate.
     */
    private RelativeLayout mtips;
    private Button mCommitBtn;
    private EditText mMobileEdit;
    private TextView mCloseCancelBtn;
    private TextView mCloseSubmitBtn;
    private TextView mContentTxt;
    /**
     * onUpdate sets this to whether the last result was not "1". It decides where the confirm
     * button leads.
     */
    private boolean isMobile = false;

    private static  DodGetAccountFragment instance = null;
    /**
     * Lazily creates the single shared instance and returns it on every call.
     */
    public static DodGetAccountFragment newInstanec() {
        if(instance==null) {
            instance = new DodGetAccountFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, including isMobile, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_get_account_layout"), null);
        init();
        return mView;
    }

    /**
     * 初始化控件
     */
    private void init(){

        mBackrl = (RelativeLayout)mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mtips = (RelativeLayout)mView.findViewById(ResourceUtils.getId(mContext, "renzheng_tips"));
        mCloseSubmitBtn = (TextView)mView.findViewById(ResourceUtils.getId(mContext, "tips_confirm"));
        mCloseSubmitBtn.setOnClickListener(this);
        mCloseCancelBtn = (TextView)mView.findViewById(ResourceUtils.getId(mContext, "tips_cancel"));
        mCloseCancelBtn.setOnClickListener(this);
        mCommitBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "get_button"));
        mBackrl.setOnClickListener(this);
        mCommitBtn.setOnClickListener(this);
        mContentTxt = (TextView)mView.findViewById(ResourceUtils.getId(mContext, "tips_txt"));
        mMobileEdit = (EditText)mView.findViewById(ResourceUtils.getId(mContext, "edt_login_acc"));
        // Runs on every edit and sets the commit button to whatever isEmailValid says, so clearing
        // or breaking the address disables it again.
        mMobileEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                boolean emailCheck = RaldeVelUtils.isEmailValid(s.toString());
                if(emailCheck){
                    mCommitBtn.setEnabled(true);
                }else{
                    mCommitBtn.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,int before, int count) {
            }
        });
        // The panel is hidden on every new view, even if an earlier view showed it.
        mtips.setVisibility(View.INVISIBLE);
        mMobileEdit.setSaveEnabled(false);
        mMobileEdit.requestFocus();
        // Commit starts disabled, because no text has been typed yet for the watcher to check.
        mCommitBtn.setEnabled(false);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mBackrl) {
            // Back returns to the find account/password menu.
            RaldeVelUtils.removeToFragment(this,
                    DodFindAccountPwdFragment
                            .newInstanec(), getFragmentManager(),
                    DodFindAccountPwdFragment.class.getName(),
                    ResourceUtils.getId(mContext,"rl_login_root"));
        }else if(view == mCloseSubmitBtn){
            // Confirm goes to DodMobileLoginFragment when the last result was not "1", and to
            // DodAccountLoginFragment otherwise.
            if(isMobile) {
                RaldeVelUtils.removeToFragment(this,
                        DodMobileLoginFragment
                                .newInstanec(), getFragmentManager(),
                        DodMobileLoginFragment.class.getName(),
                        ResourceUtils.getId(mContext,"rl_login_root"));
            } else {
                RaldeVelUtils.removeToFragment(this,
                        DodAccountLoginFragment
                                .newInstanec(), getFragmentManager(),
                        DodAccountLoginFragment.class.getName(),
                        ResourceUtils.getId(mContext,"rl_login_root"));
            }
        }else if(view == mCloseCancelBtn){
             // Cancel only hides the panel. The typed email and this screen stay as they are.
             mtips.setVisibility(View.INVISIBLE);
        } else if(mCommitBtn == view){
            String email = mMobileEdit.getText().toString();
            // The address is checked again before sending, so an empty or invalid string never
            // reaches findAccount.
            if(email.length() > 0 && RaldeVelUtils.isEmailValid(email)){
                // The progress dialog is shown before the request is sent.
                RaldeVelUtils.showProgressDialog(this, false);
                DodUserManager.getInstance().findAccount(email);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onUpdate(String ret){
        mtips.setVisibility(View.VISIBLE);
        // This go-on text is appended after the message in both branches.
        String goTips = mContext.getResources().getString(ResourceUtils.getStringId(mContext,
                                        "dod_find_account_go_content_tips_text"));
        if(ret.equals("1")) {
            isMobile = false;
            String succTips = mContext.getResources().getString(ResourceUtils.getStringId(mContext,
                                        "dod_find_account_succ_tips_text"));
            mContentTxt.setText(succTips + goTips);
        } else {
            isMobile = true;
            mContentTxt.setText(ret + goTips);
        }
    }
}
