/*
 * Password login form for a mobile account, kept as one retained instance held in a static field.
 * init wires the account and password fields and prefills them from the first entry of the
 * inherited mAccount_pwd list or from mOldStr. Two text watchers enable the login button only
 * while the account passes isEmailValid and the password has at least six characters. A tap on the
 * account field's right-hand icon opens a PopupWindow that PopupAdapter fills with saved accounts:
 * picking a row fills both fields, and its delete control opens DodAccountDeleteFragment. The
 * login click passes the number and password to DodUserManager, and onUpdate refreshes or closes
 * the list after the saved accounts change.
 */
package com.galrodex.raldevel.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;

@SuppressLint("ClickableViewAccessibility")
public class DodMobileVerifyPwdFragment extends DodLoginBaseFragment implements View.OnTouchListener {

    private static DodMobileVerifyPwdFragment dodMobileVerifyPwdFragment = null;
    private EditText accountEdit;
    private EditText mPwdEdit;
    private CheckBox remberPwdChk;
    private Button mLoginBtn;
    private RelativeLayout mBackrl = null;
    private RelativeLayout mPwdLogin = null;
    private PopupWindow mPop = null;
    /**
     * pwdValid starts false and emailValid starts true. Both watchers recompute the button from
     * these two flags, so the password alone decides the button until the account text first
     * changes.
     */
    private boolean pwdValid = false;
    private boolean emailValid = true;
    /**
     * When non-null and non-empty, this takes precedence over the saved account during init, and
     * onHiddenChanged writes it back into the field whenever the fragment is shown again.
     */
    public String mOldStr;
    private PopupAdapter mAdapter = null;
    private ListView mListView = null;
    /**
     * Copied into the inherited KEY each time the view is created.
     */
    private final String key = "MobileVerfyPassword_Login";

    public static DodMobileVerifyPwdFragment newInstanec() {
        if (dodMobileVerifyPwdFragment == null) {
            dodMobileVerifyPwdFragment = new DodMobileVerifyPwdFragment();
        }
        return dodMobileVerifyPwdFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Called on creation and again on every reshow in onHiddenChanged, before the fields are
        // refilled.
        initAutoCompleteAccounts(1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initAutoCompleteAccounts(1);
            // The fields exist only after onCreateView, so the null check covers a reshow before
            // any view is built; the cursor goes to the end of the restored text.
            if (accountEdit != null && mOldStr != null) {
                accountEdit.setText(mOldStr);
                accountEdit.setSelection(mOldStr.length());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KEY = key;
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_mobile_login_verify_password_layout"), null);
        init();
        return mView;
    }

    private void init() {
        mBackrl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "back_button_rl"));
        mBackrl.setOnClickListener(this);

        mPwdLogin = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "login_create_account"));
        mPwdLogin.setOnClickListener(this);

        remberPwdChk = (CheckBox) mView.findViewById(ResourceUtils.getId(mContext, "checkRemberPwd"));
        accountEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext, "edt_login_acc"));
        mPwdEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext, "edt_login_pwd"));
        // The password variation masks the typed characters.
        mPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mLoginBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext, "login_button"));

        // The framework does not save or restore the text of either field; init fills them from
        // saved data or mOldStr instead.
        accountEdit.setSaveEnabled(false);
        mPwdEdit.setSaveEnabled(false);

        mLoginBtn.setOnClickListener(this);
        // Starts disabled, and only the two watchers below turn it on.
        mLoginBtn.setEnabled(false);
        accountEdit.setOnTouchListener(this);
        mPwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String strPwd = s.toString();
                // Example: "abc123" has length 6 and sets pwdValid true, while "abc12" sets it
                // false.
                if (strPwd.length() >= 6) {
                    pwdValid = true;
                } else {
                    pwdValid = false;
                }
                if (pwdValid && emailValid) {
                    mLoginBtn.setEnabled(true);
                } else {
                    mLoginBtn.setEnabled(false);
                }
            }
        });

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When both flags pass, the account text is also stored as the login phone number
                // in DodUserManager before any click.
                emailValid = RaldeVelUtils.isEmailValid(s.toString());
                if (emailValid && pwdValid) {
                    mLoginBtn.setEnabled(true);
                    DodUserManager.getInstance().setLoginPhoneNum(s.toString());
                } else {
                    mLoginBtn.setEnabled(false);
                }
            }
        });

        // Each saved entry is an account and a password joined by "❣", and only the first entry is
        // used here. "user❣secret" yields the account "user" and the password "secret", while an
        // entry with no "❣" yields one part and leaves the password field untouched. The password
        // is set first, so pwdValid is already decided when the account watcher fires.
        if (mAccount_pwd != null && mAccount_pwd.size() > 0) {
            String strAccAndPwd = mAccount_pwd.get(0);
            String[] infos = strAccAndPwd.split("❣");
            if (infos.length > 1) {
                mPwdEdit.setText(infos[1]);
            }
            if (mOldStr != null && !mOldStr.isEmpty()) {
                accountEdit.setText(mOldStr);
                accountEdit.setSelection(mOldStr.length());
            } else {
                if (infos.length > 0) {
                    accountEdit.setText(infos[0]);
                    accountEdit.setSelection(infos[0].length());
                }
            }
        } else {
            if (mOldStr != null && !mOldStr.isEmpty()) {
                accountEdit.setText(mOldStr);
                accountEdit.setSelection(mOldStr.length());
            }
        }
        accountEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBackrl) {
            // Back replaces this screen with DodAccountLoginFragment in the rl_login_root
            // container.
            RaldeVelUtils.removeToFragment(this, DodAccountLoginFragment.newInstanec(), getFragmentManager(), DodAccountLoginFragment.class.getName(),
                    ResourceUtils.getId(mContext, "rl_login_root"));
        } else if (v == mLoginBtn) {
            String account = accountEdit.getText().toString();
            // The checks run again on click. An empty account, or one that fails isEmailValid,
            // shows the invalid-number toast, and an empty password shows its own toast; either
            // case returns before any login call.
            if (account.length() == 0 || !RaldeVelUtils.isEmailValid(account)) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "dod_mobile_phone_num_invalid"));
                return;
            }
            String pwd = mPwdEdit.getText().toString();
            if (pwd.length() == 0) {
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext, "invalid_pwd_empty"));
                return;
            }
            // The number is stored before mobileVerifyPwd is called with the remember-password
            // choice, and the progress dialog opens after the request has been made.
            DodUserManager.getInstance().setLoginPhoneNum(accountEdit.getText().toString());
            DodUserManager.getInstance().mobileVerifyPwd(pwd, remberPwdChk.isChecked());
            RaldeVelUtils.showProgressDialog(this, false);
        } else if (v == mPwdLogin) {
            DodMobileLoginFragment fragment = DodMobileLoginFragment.newInstanec();
            // The typed account travels to the code-login screen through mOldStr, and this
            // fragment is hidden rather than removed, so its state is kept.
            fragment.mOldStr = accountEdit.getText().toString();
            RaldeVelUtils.hideToFragment(this, fragment, getFragmentManager(), DodMobileLoginFragment.class.getName(),
                    ResourceUtils.getId(mContext, "rl_login_root"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no saved entries, or an empty first entry, the touch is left to the field's normal
        // handling.
        if (mAccount_pwd == null || mAccount_pwd.size() <= 0 || mAccount_pwd.get(0).isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // A release counts as a tap on the icon when it lands within the width of the right
            // compound drawable (index 2), measured from the field's right edge. Example: a 600 px
            // field with a 60 px drawable opens the list for any x of 540 or more.
            if (event.getX() >= v.getWidth() - ((EditText) v).getCompoundDrawables()[2].getBounds().width()) {
                ShowPop();
                return true;
            }
        }
        return false;
    }

    /**
     * Rows are read directly from the outer mAccount_pwd list, so notifyDataSetChanged is enough
     * once that list changes. getItem returns null, and getView reads the list by position
     * instead.
     */
    class PopupAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private Context context;

        public PopupAdapter() {
        }

        public PopupAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return mAccount_pwd.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row is reused through its Holder tag, and every call resets its ids and
         * listeners so that it acts on its current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            String strAccAndPwd = mAccount_pwd.get(position);
            final String infos[] = strAccAndPwd.split("❣");
            if (convertView == null) {
                layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(ResourceUtils.getLayoutId(mContext, "dod_autocomplete_textview"), null);
                holder = new Holder();

                holder.tv = (TextView) convertView.findViewById(ResourceUtils.getId(mContext, "tv_account"));
                holder.ibtn = (RelativeLayout) convertView.findViewById(ResourceUtils.getId(mContext, "close_lr"));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (holder != null) {
                // The row, its label and its delete control all take the row position as their
                // view id.
                convertView.setId(position);
                holder.setId(position);
                holder.tv.setText("            " + infos[0]);
                holder.tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the release fills the fields, the account first and then the
                        // password if the entry has one, and true consumes every touch on the
                        // label. Any exception from filling the fields or dismissing the list is
                        // ignored.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                if (infos.length > 0) {
                                    accountEdit.setText(infos[0]);
                                }
                                if (infos.length > 1) {
                                    mPwdEdit.setText(infos[1]);
                                }
                                mPop.setFocusable(false);
                                mPop.dismiss();
                            } catch (Exception e) {
                            }

                        }
                        return true;
                    }
                });
                holder.ibtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DodAccountDeleteFragment dodAccountDeleteFragment = DodAccountDeleteFragment.newInstanec();

                        // Passes the row position and the account shown in the row, with 1 as the
                        // second argument (the same value this class passes to
                        // initAutoCompleteAccounts), and sets this class's shared instance as the
                        // screen to return to.
                        dodAccountDeleteFragment.setIndexPosInfo(position, 1, infos[0]);

                        dodAccountDeleteFragment.setBackFragment(DodMobileVerifyPwdFragment.newInstanec());

                        RaldeVelUtils.showFragment(dodAccountDeleteFragment, getFragmentManager(),
                                DodAccountDeleteFragment.class.getName(),
                                ResourceUtils.getId(mContext, "rl_login_root_tips"));

                        // The list is closed after the delete screen has been shown in
                        // rl_login_root_tips.
                        mPop.setFocusable(false);
                        mPop.dismiss();
                    }

                });
            }
            return convertView;
        }

        class Holder {
            TextView tv;
            RelativeLayout ibtn;

            void setId(int position) {
                tv.setId(position);
                ibtn.setId(position);
            }
        }
    }

    /**
     * The adapter, list view and PopupWindow are created together on the first call and shown
     * below the account field, and later calls reshow the same window. The window's width is fixed
     * to the field's width at creation. The background drawable and the outside-touchable flag let
     * a touch outside the list close it.
     */
    private void ShowPop() {
        if (mPop == null) {
            if (mAdapter == null) {
                mAdapter = new PopupAdapter(mContext);
                mListView = new ListView(mContext);
                mPop = new PopupWindow(mListView, accountEdit.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                mPop.setBackgroundDrawable(new BitmapDrawable());
                mPop.setOutsideTouchable(true);
                mListView.setAdapter(mAdapter);
                mPop.showAsDropDown(accountEdit);
                mPop.setFocusable(true);
            }
        } else if (mPop != null && mAdapter != null) {
            mPop.showAsDropDown(accountEdit);
            mPop.setFocusable(true);
        }

    }

    @Override
    public void onUpdate(String account) {

            try {
                if (account.isEmpty()) {
                    ShowPop();
                } else {
                    if (mAccount_pwd.size() <= 0) {
                        mPop.setFocusable(false);
                        mPop.dismiss();
                    } else {
                        mAdapter.notifyDataSetChanged();

                    }
                    if (account.equals(accountEdit.getText().toString())) {
                        clear();
                    }
                }
            }
            catch (Exception e){

            }
    }

    /**
     * Setting the text fires both watchers, which disable the button. The flags are then forced
     * false, so emailValid loses its initial true and the button stays off until both fields are
     * valid again.
     */
    private void clear() {
        if (accountEdit != null) {
            accountEdit.setText("");
        }
        if (mPwdEdit != null) {
            mPwdEdit.setText("");
        }
        pwdValid = false;
        emailValid = false;
    }
}
