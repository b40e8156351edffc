/*
 * Recovers a password by email and verification code. Two flags track whether the email passes
 * isEmailValid and whether the code has exactly 6 characters. Both text watchers update their own
 * flag and then recompute the submit button from both. The code button calls findpwdCode and
 * starts a countdown, whose length comes from DodUserManager, that keeps the button disabled.
 * Submit checks the email, then the code, before calling mobileVVerifyCode with a progress dialog.
 * The single retained instance reuses these fields across view rebuilds.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.galrodex.raldevel.util.ToastUtil;

/**
 * 找回密码Fragment
 */
public class DodGetAccountPwdFragment extends DodLoginBaseFragment {

    private RelativeLayout mBackrl;
    private Button mLoginBtn;
    private EditText mVerifyCodeEdit;
    private EditText mPhoneEdit;
    private TextView mGetVerifyCodeBtn;
    private CountDownTimer mCountDownTimer;
    /**
     * Shared single instance, created by the first newInstanec call.
     */
    private static DodGetAccountPwdFragment instance = null;
    /**
     * Whether the email is valid and whether the code has exactly 6 characters. The submit button
     * needs both.
     */
    private boolean emailValid;
    private boolean codeValid;

    /**
     * Returns the same object on every call after the first.
     */
    public static DodGetAccountPwdFragment newInstanec() {
        if(instance==null) {
            instance = new DodGetAccountPwdFragment();
        }
        return instance;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, including both flags and the timer, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_get_account_pwd_layout"), null);
        // Both flags are reset because the retained instance keeps their old values while the new
        // fields start empty. A codeValid left true from an earlier view would let a valid email
        // alone enable submit.
        emailValid = false;
        codeValid = false;
        init();
        // Cancels any timer left from an earlier view and shows the code button enabled and green.
        reCountButtonOk();
        return mView;
    }


    private void init(){

        mBackrl = (RelativeLayout)mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);

        mPhoneEdit = (EditText)mView.findViewById(ResourceUtils.getId(mContext, "edt_login_mobile"));
        mPhoneEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updates only the email flag. The button then needs both flags, so a valid email
                // with a 5-character code keeps it disabled.
                if(RaldeVelUtils.isEmailValid(s.toString()))
                {
                    emailValid = true ;
                }
                else
                {
                    emailValid = false ;
                }
                // The same two-flag check appears in both watchers, so whichever field changes
                // last decides the button's state.
                if(emailValid && codeValid){
                    mLoginBtn.setEnabled(true);
                }else mLoginBtn.setEnabled(false);
            }

        });
        mVerifyCodeEdit = (EditText)mView.findViewById(ResourceUtils.getId(mContext, "edt_login_code"));
        mVerifyCodeEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly 6 characters sets the flag. For example, "123456" is true, while "12345"
                // or "1234567" is false.
                if(s.toString().length() == 6 ) {
                    codeValid = true ;
                }
                else
                {
                    codeValid = false ;
                }
                if(emailValid && codeValid){
                    mLoginBtn.setEnabled(true);
                }else mLoginBtn.setEnabled(false);
            }

        });

        mGetVerifyCodeBtn = (TextView)mView.findViewById(ResourceUtils.getId(mContext, "mobile_get_verify_code_btn"));
        mGetVerifyCodeBtn.setOnClickListener(this);
        mLoginBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "get_button"));
        mLoginBtn.setOnClickListener(this);
        // Submit starts disabled until both watchers have set their flags.
        mLoginBtn.setEnabled(false);
        // Stops Android from restoring the old text, which keeps the fields consistent with the
        // flags just reset to false.
        mPhoneEdit.setSaveEnabled(false);
        mVerifyCodeEdit.setSaveEnabled(false);
        mPhoneEdit.requestFocus();
    }

    private void createCountDownTimer() {
        // The value is in seconds and is multiplied by 1000 for the timer. For 30 the timer runs
        // 30000 ms, and a tick with 12000 ms left shows "12".
        int total_duration = DodUserManager.getInstance().getRequestVerifyCodeTime() ;
        if(total_duration<=0)
        {
            mGetVerifyCodeBtn.setEnabled(true);
            mGetVerifyCodeBtn.setText(ResourceUtils.getStringId(mContext,"dod_get_verify_code"));
            mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext,"lightgreen")));
            mCountDownTimer = null;
        }
        // The code button stays disabled while the countdown runs.
        mGetVerifyCodeBtn.setEnabled(false);
        mCountDownTimer = new CountDownTimer(total_duration*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mGetVerifyCodeBtn != null) {
                    mGetVerifyCodeBtn.setText(""+millisUntilFinished / 1000);
                    mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "black")));
                }

                // Each tick reads the remaining time from DodUserManager again and resets the
                // button early once it reaches zero or less.
                if(DodUserManager.getInstance().getRequestVerifyCodeTime() <=0)
                {
                    reCountButtonOk();
                }
            }

            @Override
            public void onFinish() {
                // When the timer runs out, the button goes back to enabled with its green label.
                reCountButtonOk();
            }
        }.start();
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
        }
        else if(view == mGetVerifyCodeBtn){
            String phone = mPhoneEdit.getText().toString() ;
            // Requests a code only for a non-empty string that passes isEmailValid, passing an
            // empty first argument and the email as the second. Anything else shows the
            // invalid-input toast.
            if(phone.length() > 0 && RaldeVelUtils.isEmailValid(phone)){
                DodUserManager.getInstance().findpwdCode("",phone);
                createCountDownTimer();
                RaldeVelUtils.hideProgressDialog(this);
            }else{
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_sdk_find_pwd_text_invaild"));
            }
        }else if(view == mLoginBtn){
            String verifyCode = mVerifyCodeEdit.getText().toString() ;
            String phone = mPhoneEdit.getText().toString() ;
            // The email is checked before the code, so with both wrong only the email toast
            // appears. The code check here rejects only an empty code.
            if(!RaldeVelUtils.isEmailValid(phone))
            {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_sdk_find_pwd_text_invaild"));
            }
            else if(verifyCode.length() == 0) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_login_mobile_verify_desc"));
            } else{
                // Sends the email, the code and true, then shows a non-cancellable progress dialog
                // while the request runs.
                DodUserManager.getInstance().mobileVVerifyCode(phone,verifyCode,true);
                RaldeVelUtils.showProgressDialog(this, false);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the timer as the view goes away, so later ticks don't write to a destroyed view.
        reCountButtonOk();
    }

    private void reCountButtonOk() {
        // Does nothing until init has found the button. The timer is cancelled only when one
        // exists.
        if(mGetVerifyCodeBtn!=null) {
            if(mCountDownTimer !=null) {
                mCountDownTimer.cancel();
            }
            mGetVerifyCodeBtn.setEnabled(true);
            mGetVerifyCodeBtn.setText(ResourceUtils.getStringId(mContext,"dod_get_verify_code"));
            mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext,"lightgreen")));
        }
    }
}
