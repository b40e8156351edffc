/*
 * Lets the user bind an email address with a verification code. The user types the address into
 * the first field and taps the code button, which calls DodUserManager.bindMobileSendSms with it
 * and starts a countdown that disables the button. The countdown length comes from DodUserManager.
 * The submit button turns on only when the code field holds exactly 6 characters, and submitting
 * sends both values to bindMobileVerifyCode. A single retained instance is shared, and a static
 * flag chosen before the view is built decides whether a close or a back control is shown.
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
 * 绑定邮箱Fragment
 */
public class DodEmailBindFragment extends DodLoginBaseFragment {

    private RelativeLayout mBackrl;
    private RelativeLayout mCloserl;
    private Button mLoginBtn;
    private EditText mVerifyCodeEdit;
    private EditText mPhoneEdit;
    private TextView mGetVerifyCodeBtn;
    private CountDownTimer mCountDownTimer;
    /**
     * Shared single instance, created on first use by newInstanec and reused after that.
     */
    private static DodEmailBindFragment instance = null;
    /**
     * Static, so the value is shared by every caller, not held per instance. It must be set before
     * onCreateView runs, because init reads it only once, while building the view.
     */
    private static boolean mShowClose = false;
    public void setShowClose(boolean show) {
        mShowClose = show;
    }
    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static DodEmailBindFragment newInstanec() {
        if(instance==null) {
            instance = new DodEmailBindFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, and its fields, when the host activity is recreated. Only
        // the view is rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates by layout name through ResourceUtils with no parent, so the container argument
        // is not used.
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_bind_email_layout"), null);
        init();
        // Starts each new view with the code button enabled and green, and cancels any timer left
        // from an earlier view of this retained instance.
        reCountButtonOk();
        return mView;
    }

    /**
     * 初始化控件
     */
    private void init(){

        mBackrl = (RelativeLayout)mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);

        mCloserl= (RelativeLayout)mView.findViewById(ResourceUtils.getId(mContext, "close_closebtn"));
        mCloserl.setOnClickListener(this);

        mPhoneEdit = (EditText)mView.findViewById(ResourceUtils.getId(mContext, "edt_login_mobile"));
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
                // Only a length of exactly 6 enables submit. For example, "12345" or "1234567"
                // leaves it disabled.
                if(s.toString().length() == 6)
                    mLoginBtn.setEnabled(true);
                else mLoginBtn.setEnabled(false);
            }

        });

        // Exactly one of close and back is shown. The hidden one is INVISIBLE, so it still takes
        // up its space in the layout.
        if(!mShowClose) {
            mCloserl.setVisibility(View.INVISIBLE);
            mBackrl.setVisibility(View.VISIBLE);
        } else {
            mCloserl.setVisibility(View.VISIBLE);
            mBackrl.setVisibility(View.INVISIBLE);
        }
        mGetVerifyCodeBtn = (TextView)mView.findViewById(ResourceUtils.getId(mContext, "mobile_get_verify_code_btn"));
        mGetVerifyCodeBtn.setOnClickListener(this);
        mLoginBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "get_button"));
        mLoginBtn.setOnClickListener(this);
        // Submit starts disabled and stays that way until the watcher above sees 6 characters.
        mLoginBtn.setEnabled(false);
        // Stops Android from saving and restoring these fields' state, so a rebuilt view does not
        // bring back old text.
        mPhoneEdit.setSaveEnabled(false);
        mVerifyCodeEdit.setSaveEnabled(false);
        mPhoneEdit.requestFocus();
    }

    /**
     * 获取验证码倒计时
     */
    private void createCountDownTimer() {
        // The value is in seconds and is multiplied by 1000 for the timer. For 60 it runs 60000
        // ms, ticking every 1000 ms, and the label shows the whole seconds left, so 45000 ms left
        // shows "45".
        int total_duration = DodUserManager.getInstance().getRequestVerifyCodeTime() ;
        if(total_duration<=0)
        {
            mGetVerifyCodeBtn.setEnabled(true);
            mGetVerifyCodeBtn.setText(ResourceUtils.getStringId(mContext,"dod_get_verify_code"));
            mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext,"lightgreen")));
            mCountDownTimer = null;
        }
        // The button stays disabled while the countdown runs, so another code request can't be
        // started from it.
        mGetVerifyCodeBtn.setEnabled(false);
        mCountDownTimer = new CountDownTimer(total_duration*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mGetVerifyCodeBtn != null) {
                    mGetVerifyCodeBtn.setText(""+millisUntilFinished / 1000);
                    mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "black")));
                }
                // Each tick reads the remaining time from DodUserManager again. Once that reaches
                // zero or less, the button is reset before the timer's own end.
                if(DodUserManager.getInstance().getRequestVerifyCodeTime() <=0)
                {
                    reCountButtonOk();
                }
            }

            @Override
            public void onFinish() {
                reCountButtonOk();
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Back closes the mask first, then removes this fragment through the fragment manager.
        if (view == mBackrl) {
            ColseMask();
            RaldeVelUtils.closeFragment(this, getFragmentManager());
        }
        else if(view == mGetVerifyCodeBtn){
            String email = mPhoneEdit.getText().toString();
            // A code is requested only for a non-empty string that passes isEmailValid. Any other
            // input only shows a toast.
            if(email.length() > 0  && RaldeVelUtils.isEmailValid(email)){
                DodUserManager.getInstance().bindMobileSendSms(email);
                createCountDownTimer();
                RaldeVelUtils.hideProgressDialog(this);
            }else{
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_mobile_phone_num_invalid"));
            }
        }else if(view == mLoginBtn){
            String verifyCode = mVerifyCodeEdit.getText().toString();
            String mobile = mPhoneEdit.getText().toString();
            // Submit checks the email and the 6-character code again, because the button's enabled
            // state follows only the code field.
            if(mobile.length() <= 0 || !RaldeVelUtils.isEmailValid(mobile) || verifyCode.length() != 6){
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_login_mobile_verify_desc"));
                return;
            }
            DodUserManager.getInstance().bindMobileVerifyCode(mobile, verifyCode);
            RaldeVelUtils.showProgressDialog(this, false);
        }else if(view == mCloserl){
            DodEmailBindFragment.this.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the running timer and resets the button as the view is torn down, so ticks stop
        // writing to it.
        reCountButtonOk();
    }

    /**
     * 获取验证码按钮复位
     */
    private void reCountButtonOk() {
        // Does nothing before init has found the button. The timer is cancelled only if one was
        // created.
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
