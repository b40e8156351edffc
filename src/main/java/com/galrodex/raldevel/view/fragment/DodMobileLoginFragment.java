/*
 * Runs the phone-number and SMS-code login screen, with a drop-down of saved accounts for the
 * number field. Two text watchers keep phoneValid and codeValid current and enable login only when
 * both hold; the get-code button passes the number to DodUserManager and starts a CountDownTimer
 * whose label shows seconds left until reCountButtonOk restores it. Saved accounts come from the
 * base class list mAccount_pwd, each entry split on ❣ with its first part used as the number.
 * onUpdate reacts to changes in that list, such as a deletion made through
 * DodAccountDeleteFragment.
 */
package com.galrodex.raldevel.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;

/**
 * 注释：QuickLogin
 * 1.倒记时时间(按钮内的子内容，当计时器倒记时结束或者非0的时候)
 * 2.手机号是否可用-正则(错误提示内容)
 */
@SuppressLint("ClickableViewAccessibility")
public class DodMobileLoginFragment extends DodLoginBaseFragment implements View.OnTouchListener
{
    // 倒记时. 每1秒调用一次
    private CountDownTimer mCountDownTimer;
    // 获取验证码按钮
    private TextView mGetVerifyCodeBtn;
    // 返回按钮
    private RelativeLayout mBackrl;

    // 手机号码输入
    private EditText mPhoneEdit;
    // 界面再次显示时填入的手机号码
    public String mOldStr;
    // 验证码输入
    private EditText mVerifyCodeEdit;
    // 登录按钮
    private Button mLoginBtn;
	// 密码登录入口
    private LinearLayout mPwdLogin;

    /**
     * The list, popup and adapter are created together on the first ShowPop and reused afterwards.
     */
    private ListView mListView;
    private PopupWindow mPop;
    private PopupAdapter mAdapter;

    /**
     * Shared instance; other screens, including the delete-account row button below, return to
     * this same object.
     */
    private static DodMobileLoginFragment mobileLoginFragment;
    // 创建单例
    public static DodMobileLoginFragment newInstanec()
    {
        if(mobileLoginFragment == null)
        {
            mobileLoginFragment = new DodMobileLoginFragment();
        }
        return mobileLoginFragment;
    }

    public DodMobileLoginFragment()
    {

    }

    /**
     * 场景状态发生变化的处理
     * @param hidden 场景前台显示标识
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // 前台显示自己
        if(!hidden)
        {
            // 刷新账号列表
            initAutoCompleteAccounts(1);
            // 填入保存的手机号码
            if(mPhoneEdit != null && mOldStr != null)
            {
                // Runs every time this screen becomes visible again; the selection places the
                // cursor after the last character of the restored number.
                mPhoneEdit.setText(mOldStr);
                mPhoneEdit.setSelection(mOldStr.length());
            }
        }
    }

    /**
     * 验证码与手机号码是否有效，共同控制登录按钮可用性
     */
    private boolean codeValid;
    private boolean phoneValid;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Called before any view exists; init reads mAccount_pwd afterwards when choosing a number
        // to prefill.
        initAutoCompleteAccounts(1);
    }

    /**
     * 创建SDK界面
     * @param inflater 界面装载对象
     * @param container 界面容器
     * @param savedInstanceState 现场存档
     * @return 本场景对象
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_mobile_login_layout"),null);
        // Both flags start false for each new view; the setText calls in init then fire the phone
        // watcher, which sets phoneValid from the prefilled number.
        codeValid = false;
        phoneValid = false;
        init();
        // Because the instance is retained, a timer from an earlier view may still exist; this
        // cancels it and shows the get-code label in its normal color.
        reCountButtonOk();
        return mView;
    }

    private void init()
    {
        // 返回按钮
        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);
		// 密码登录
        mPwdLogin = (LinearLayout)mView.findViewById(ResourceUtils.getId(mContext, "login_create_account"));
        mPwdLogin.setOnClickListener(this);
        // 登录按钮
        mLoginBtn = (Button)mView.findViewById(ResourceUtils.getId(mContext, "get_button"));
        mLoginBtn.setOnClickListener(this);
        // Stays disabled until both text watchers report valid input.
        mLoginBtn.setEnabled(false);
        // 手机号码输入
        mPhoneEdit = (EditText)mView.findViewById(ResourceUtils.getId(mContext, "edt_login_mobile"));
        // 手机号码格式校验
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 正则表达式
                String editable = s.toString();
                // The phone field counts as valid only when RaldeVelUtils.isEmailValid accepts the
                // text, the same test used before requesting a code.
                if(RaldeVelUtils.isEmailValid(editable))
                {
                    phoneValid = true;
                }
                else
                {
                    phoneValid = false;
                }
                // 按钮可用控制
                mLoginBtn.setEnabled(phoneValid && codeValid);
            }
        });
        // 验证码输入
        mVerifyCodeEdit = (EditText)mView.findViewById(ResourceUtils.getId(mContext, "edt_login_code"));
        // The listener is onTouch below, which opens the saved-account list when the right-hand
        // icon of the field is tapped.
        mPhoneEdit.setOnTouchListener(this);
        // 不保存输入框状态
        mPhoneEdit.setSaveEnabled(false);
        mVerifyCodeEdit.setSaveEnabled(false);

        // 验证码字符数处理
        mVerifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 验证码固定6位
                String editable = s.toString();
                int strLen = editable.length();
                // Only the length is checked: 123456 counts as valid, while 12345 or 1234567 does
                // not, and the characters themselves are not examined.
                if(strLen == 6)
                {
                    codeValid = true;
                }
                else
                {
                    codeValid = false;
                }
                // Re-evaluated on every edit, so deleting one digit disables login again at once.
                mLoginBtn.setEnabled(phoneValid && codeValid);
            }
        });

        // 获取验证码
        mGetVerifyCodeBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext, "mobile_get_verify_code_btn"));
        mGetVerifyCodeBtn.setOnClickListener(this);
        // A number handed over by another screen takes priority over the first saved account.
        if(mOldStr != null && !mOldStr.isEmpty())
        {
            mPhoneEdit.setText(mOldStr);
            mPhoneEdit.setSelection(mOldStr.length());
        }
        else if (mAccount_pwd != null && mAccount_pwd.size() > 0)
        {
            String info = mAccount_pwd.get(0);
            // For an entry such as abc❣def only abc is written into the number field.
            String[] infos =  info.split("❣");
            if (infos.length > 0) {
                mPhoneEdit.setText(infos[0]);
                mPhoneEdit.setSelection(infos[0].length());
            }
        }
        mPhoneEdit.requestFocus();
    }

    /**
     * 建立计时器
     */
    private void createCountDownTimer()
    {
        // 获取当前倒记时
        int count = DodUserManager.getInstance().getRequestVerifyCodeTime();
        if(count <= 0)
        {
            mGetVerifyCodeBtn.setEnabled(true);
            mGetVerifyCodeBtn.setText(ResourceUtils.getStringId(mContext, "dod_get_verify_code"));
            mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "lightgreen")));
            // 停止计时
            mCountDownTimer = null;
        }
        mGetVerifyCodeBtn.setEnabled(false);
        // The length is count seconds in milliseconds with a one-second interval; with count 60
        // the timer runs 60000 ms and the label shows whole seconds left, computed as
        // millisUntilFinished / 1000.
        mCountDownTimer = new CountDownTimer(count * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(mGetVerifyCodeBtn != null)
                {
                    mGetVerifyCodeBtn.setText("" + millisUntilFinished / 1000);
                    mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "black")));
                }
                // The manager's own remaining time is checked on each tick, so if it reaches zero
                // early the button is restored without waiting for onFinish.
                if(DodUserManager.getInstance().getRequestVerifyCodeTime() <= 0)
                {
                    reCountButtonOk();
                }
            }
            @Override
            public void onFinish() {
                reCountButtonOk();
            }
        };
        // 启动计时器
        mCountDownTimer.start();
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        if (view == mBackrl)
        {
            // Cancels a running timer before leaving so its ticks stop changing this screen's
            // button.
            reCountButtonOk();
            // The back target is always the account login screen, whichever screen opened this
            // one.
            RaldeVelUtils.removeToFragment(this, DodAccountLoginFragment.newInstanec(), getFragmentManager(),
                    DodAccountLoginFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
        // 获取短信验证码（登录验证码）
        else if(view == mGetVerifyCodeBtn)
        {
            String phoneNum = mPhoneEdit.getText().toString();
            // 验证正确性先
            if(phoneNum.length() > 0 && RaldeVelUtils.isEmailValid(phoneNum))
            {
                // 获取短信验证码
                DodUserManager.getInstance().setLoginPhoneNum(phoneNum);
                // The number is stored on the manager first because mobileLoginCheck takes no
                // argument.
                DodUserManager.getInstance().mobileLoginCheck();
                // 启动一个计时器
                createCountDownTimer();
                RaldeVelUtils.hideProgressDialog(this);
            }
            else
            {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_mobile_phone_num_invalid"));
            }
        }
        // 验证码登录
        else if(view == mLoginBtn)
        {
            String code = mVerifyCodeEdit.getText().toString();
            // 手机登录验证码校验,不能为空
            if(code.length() == 0)
            {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_login_mobile_verify_desc"));
            }
            else
            {
                DodUserManager.getInstance().mobileVerifyCode(code);
                RaldeVelUtils.showProgressDialog(this, false);
            }
        }
		// 密码登录
        else if(view == mPwdLogin)
        {
            // 进入手机号和登录密码面板，并带上当前输入的手机号码
            DodMobileVerifyPwdFragment verifyPwdFragment = DodMobileVerifyPwdFragment.newInstanec();
            verifyPwdFragment.mOldStr = mPhoneEdit.getText().toString();
            RaldeVelUtils.hideToFragment(DodMobileLoginFragment.this, verifyPwdFragment, getFragmentManager(),
                    DodMobileVerifyPwdFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The retained fragment outlives its views, so the timer is cancelled here and does not
        // keep updating a button from a view that is gone.
        reCountButtonOk();
    }

    /**
     * 重新恢复获取验证码按钮的初始状态
     */
    private void reCountButtonOk()
    {
        // Does nothing before the first onCreateView, while the button has not been looked up yet.
        if(mGetVerifyCodeBtn != null)
        {
            if(mCountDownTimer != null)
            {
                // Cancelling stops further onTick and onFinish calls; the field still refers to
                // the cancelled timer.
                mCountDownTimer.cancel();
            }
            mGetVerifyCodeBtn.setEnabled(true);
            mGetVerifyCodeBtn.setText(ResourceUtils.getStringId(mContext, "dod_get_verify_code"));
            mGetVerifyCodeBtn.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId(mContext, "lightgreen")));
        }
    }

    /**
     * 视图触碰事件，点击输入框右侧图标时弹出账号列表
     * @param v 触发对象
     * @param event 触碰事件
     * @return true:事件接收完毕 false:事件未接收完毕
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The icon opens the list only when at least one saved account exists and the first entry
        // is not empty.
        if (mAccount_pwd != null && mAccount_pwd.size() > 0)
        {
            String info = mAccount_pwd.get(0);
            if(!info.isEmpty() && event.getAction() == MotionEvent.ACTION_UP)
            {
                EditText et = (EditText) v;
                float x = event.getX();
                // getCompoundDrawables()[2] is the right-hand drawable; with a field 600 px wide
                // and a 48 px icon, a release at x 552 or more opens the list.
                if (x >= v.getWidth() - et.getCompoundDrawables()[2].getBounds().width()) {
                    ShowPop();
                    // Returning true consumes the touch, so the EditText's own touch handling does
                    // not also run for the icon tap.
                    return true;
                }
            }
        }
        // All other touches fall through to the EditText's normal handling.
        return false;
    }

    private void ShowPop()
    {
        // 记录列表弹出可用
        if(mPop == null)
        {
            if (mAdapter == null) {
                mAdapter = new PopupAdapter(mContext);
                mListView = new ListView(mContext);
                // The popup matches the number field's width, wraps its list in height, and is
                // anchored below the field.
                mPop = new PopupWindow(mListView, mPhoneEdit.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable is set together with setOutsideTouchable so that a touch
                // outside the popup dismisses it.
                mPop.setBackgroundDrawable(new BitmapDrawable());
                // 触摸其他区域，列表消失
                mPop.setOutsideTouchable(true);
                mListView.setAdapter(mAdapter);
                mPop.showAsDropDown(mPhoneEdit);
                mPop.setFocusable(true);
            }
        }
        else if(mPop != null && mAdapter != null)
        {
            // Later calls reuse the existing popup and adapter and simply show it again.
            mPop.showAsDropDown(mPhoneEdit);
            mPop.setFocusable(true);
        }
    }

    private void clear() {
        if (mPhoneEdit != null) {
            mPhoneEdit.setText("");
        }

        // Reset directly as well, which also covers the case where the number field does not exist
        // yet and no watcher runs.
        phoneValid = false;
    }

    @Override
    public void onUpdate(String key)
    {
        try
        {
            // An empty key asks for the list to be shown; any other key is compared with the
            // number field below.
            if(key.isEmpty())
            {
                ShowPop();
            }
            else
            {
                // With no entries left the popup is closed; otherwise the adapter redraws from the
                // updated mAccount_pwd.
                if (mAccount_pwd.size() <= 0)
                {
                    mPop.setFocusable(false);
                    mPop.dismiss();
                }
                else
                {
                    mAdapter.notifyDataSetChanged();
                }

                // If the affected account is the number currently in the field, the field is
                // emptied and phoneValid reset.
                if (key.equals(mPhoneEdit.getText().toString())) {
                    clear();
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    class PopupAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        /**
         * Keeps the two row views on the row's tag so that recycled rows skip findViewById.
         */
        class Holder {
            TextView tv;
            RelativeLayout ibtn;  // 删除按钮

            /**
             * Both views take the row position as their id, as the row itself does in getView.
             */
            void setId(int pos) {
                tv.setId(pos);
                ibtn.setId(pos);
            }
        }

        @Override
        public int getCount() {
            // The row count reads mAccount_pwd directly, so notifyDataSetChanged after the list
            // changes is enough to refresh the popup.
            return mAccount_pwd.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public PopupAdapter(){}

        public PopupAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Each row is filled from the entry at its position, showing and using the first
            // ❣-separated part.
            String info = mAccount_pwd.get(position);
            final String[] infos = info.split("❣");
            Holder holder = null;
            if (convertView == null) {
                layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(ResourceUtils.getLayoutId(mContext, "dod_autocomplete_textview"), null);
                holder = new Holder();
                holder.tv = (TextView) convertView.findViewById(ResourceUtils.getId(mContext, "tv_account")) ;
                holder.ibtn = (RelativeLayout) convertView.findViewById(ResourceUtils.getId(mContext, "close_lr"));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            if(holder != null)
            {
                convertView.setId(position);
                holder.setId(position);
                // 账号
                holder.tv.setText("            " + infos[0]);
                // On ACTION_UP the account is written into the number field, which runs the phone
                // watcher, and then the popup is closed.
                holder.tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                if(infos.length > 0) {
                                    mPhoneEdit.setText(infos[0]);
                                }

                                mPop.setFocusable(false);
                                mPop.dismiss();

                            } catch (Exception e) {

                            }
                        }

                        // Returning true for every action consumes all touches on the text,
                        // including the down event needed to receive the later up.
                        return true;
                    }
                });
                holder.ibtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DodAccountDeleteFragment fragment = DodAccountDeleteFragment.newInstanec();
                        // Passes the delete screen the row position, the value 1 and the account;
                        // the screen to return to is this fragment's shared instance.
                        fragment.setIndexPosInfo(position, 1, infos[0]);
                        fragment.setBackFragment(DodMobileLoginFragment.newInstanec());
                        // Shown in the rl_login_root_tips container rather than rl_login_root, and
                        // the popup is closed right after.
                        RaldeVelUtils.showFragment(fragment, getFragmentManager(), DodAccountDeleteFragment.class.getName(),
                                ResourceUtils.getId(mContext, "rl_login_root_tips"));

                        mPop.setFocusable(false);
                        mPop.dismiss();
                    }
                });
            }

            return convertView;
        }
    }
}
