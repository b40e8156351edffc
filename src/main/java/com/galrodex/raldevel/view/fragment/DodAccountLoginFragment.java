package com.galrodex.raldevel.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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

//用户名登录页面
@SuppressLint("ClickableViewAccessibility")
public class DodAccountLoginFragment extends DodLoginBaseFragment implements View.OnTouchListener{

    /**
     * Shared instance; the delete prompt gets this same object as its callback, so its onUpdate
     * reaches the fields this screen built.
     */
    private static DodAccountLoginFragment dodAccountLoginFragment;
    public static DodAccountLoginFragment newInstanec() {
        if (dodAccountLoginFragment == null) {
            dodAccountLoginFragment = new DodAccountLoginFragment();
        }
        return dodAccountLoginFragment;
    }

    private EditText accountEdit;//用户名输入框
    private EditText mPwdEdit;
    private CheckBox remberPwdChk;
    private TextView mForgetPwdBtn;
    private TextView mRegisterBtn;
    private Button mquikPlayBtn;
    private Button mLoginBtn;
    private CheckBox xieyiChk;
    private TextView mXieyiBtn;
    private RelativeLayout mCloserl;
    private PopupAdapter mAdapter;
    private ListView mListView;
    private PopupWindow mPop;
    /**
     * The login button is enabled only while both hold, and init and clear reset both.
     */
    private boolean pwdValid=false;//密码判断输入
    private boolean accountValid=false;//用户名判断输入
    /**
     * Copied into the base class field KEY in onCreateView, before the view is inflated.
     */
    private final String key = "Account_Login";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called with type 2 before any view exists and again each time the screen is reshown; the
        // delete prompt is also given type 2 for entries from this list.
        initAutoCompleteAccounts(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KEY=key;
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext,"dod_account_login_layout"), null);
        init();
        return mView;
    }


    private void init(){
        // Reset here because the shared instance can build its view more than once; the prefill
        // below sets the flags again through the watchers.
        pwdValid=false;
        accountValid=false;
        //顶部返回按钮
        mCloserl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext,"close_lr"));
        mCloserl.setOnClickListener(this);
        //记住帐号密码复选框
        remberPwdChk = (CheckBox) mView.findViewById(ResourceUtils.getId(mContext,"checkRemberPwd"));
        //用户协议选择框
        xieyiChk = (CheckBox) mView.findViewById(ResourceUtils.getId(mContext,"CheckBoxxieyi"));
        xieyiChk.setOnClickListener(this);
        //进隐私政策页面
        mXieyiBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"textXieyi"));
        mXieyiBtn.setOnClickListener(this);
        //忘记密码
        mForgetPwdBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"login_forget_password"));
        mForgetPwdBtn.setOnClickListener(this);
        //注册按钮
        mRegisterBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"login_create_account"));
        mRegisterBtn.setOnClickListener(this);
        //帐号输入框
        accountEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext,"edt_login_acc"));
        accountEdit.setOnTouchListener(this);
        //密码输入框
        mPwdEdit = (EditText) mView.findViewById(ResourceUtils.getId(mContext,"edt_login_pwd"));
        mquikPlayBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext,"quik_reg"));
        mquikPlayBtn.setOnClickListener(this);
        mLoginBtn = (Button) mView.findViewById(ResourceUtils.getId(mContext,"login_button"));
        mLoginBtn.setOnClickListener(this);
        //输入字符串判断
        mLoginBtn.setEnabled(false);
        // The password variation masks the typed characters.
        mPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Six or more characters: abc123 passes and abc12 fails.
                pwdValid = text.length()>=6;
                if(pwdValid&&accountValid){
                    mLoginBtn.setEnabled(true);
                }else{
                    mLoginBtn.setEnabled(false);
                }
            }
        });
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Five to sixteen characters inclusive: user1 passes, while user and any
                // 17-character name fail.
                accountValid = (text.length() >= 5)&&(text.length() <= 16);
                if(accountValid&&pwdValid){
                    mLoginBtn.setEnabled(true);
                }else{
                    mLoginBtn.setEnabled(false);
                }
            }
        });
        //填入上次使用的帐号和密码
        accountEdit.setSaveEnabled(false);
        mPwdEdit.setSaveEnabled(false);
        // Only the first saved entry is used. setText fires both watchers, so a saved account and
        // password of valid lengths enable the login button at once.
        if((mAccount_pwd!= null)&&(mAccount_pwd.size()>0)){
            String accountPwd = mAccount_pwd.get(0);
            String[] strs = accountPwd.split("\u2763");
            if(strs.length>0) {
                accountEdit.setText(strs[0]);
                accountEdit.setSelection(strs[0].length());
            }
            if(strs.length>1){
                mPwdEdit.setText(strs[1]);
            }
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            initAutoCompleteAccounts(2);
            if((mAccount_pwd!= null)&&(mAccount_pwd.size()>0)){
                String accountPwd = mAccount_pwd.get(0);
                String[] strs = accountPwd.split("\u2763");
                if(strs.length>0) {
                    accountEdit.setText(strs[0]);
                    accountEdit.setSelection(strs[0].length());
                }
                if(strs.length>1){
                    mPwdEdit.setText(strs[1]);
                }
            }
            // The checkbox state is read back from DodUserManager, which stores each toggle
            // through setagreeXie in onClick.
            xieyiChk.setChecked(DodUserManager.getInstance().getagreeValue());
        }
    }
    //自动输入框
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if((mAccount_pwd!= null)&&(mAccount_pwd.size()>0)){
            String accountPwd = mAccount_pwd.get(0);
            // Only a finger lift counts, and only while the first saved entry is non-empty.
            if(!accountPwd.isEmpty()&&(event.getAction() == MotionEvent.ACTION_UP)){
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right icon. On a 600 px field with a 48 px icon, lifts at x of 552 or more open
                // the list.
                float drawableLeft = ((EditText) v).getWidth() - ((EditText) v).getCompoundDrawables()[2].getBounds().width();
                if (event.getX() >= drawableLeft){
                    ShowPop();
                    // Returning true consumes the touch, so the field skips its own handling;
                    // other touches return false and behave normally.
                    return true;
                }
            }
        }
        return false;
    }
    //显示浮窗
    private void ShowPop(){
        // The popup, list view and adapter are built on the first call, with the popup as wide as
        // the account field, and reused on later calls.
        if(mPop ==null) {
            if (mAdapter == null) {
                mAdapter = new PopupAdapter(mContext);
                mListView = new ListView(mContext);
                mPop = new PopupWindow(mListView ,accountEdit.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable is set so that setOutsideTouchable lets a tap outside the
                // popup dismiss it.
                mPop.setBackgroundDrawable(new BitmapDrawable());
                mPop.setOutsideTouchable(true);
                mListView.setAdapter(mAdapter);
                mPop.showAsDropDown(accountEdit);
                mPop.setFocusable(true);
            }
        }else if(mPop !=null && mAdapter !=null){
            mPop.showAsDropDown(accountEdit);
            mPop.setFocusable(true);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v==mCloserl){
            //返回事件
            DodUserManager.getInstance().cancelLogin();
            finish();
        } else if(v==mLoginBtn){
            //登录帐号密码
            String name = accountEdit.getText().toString();
            if(TextUtils.isEmpty(name)&&name.length()==0){
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext,"invalid_account_empty"));
                return;
            }
            String pwd = mPwdEdit.getText().toString();
            if(TextUtils.isEmpty(pwd)&&pwd.length()==0){
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext,"invalid_pwd_empty"));
                return;
            }
            // The same agreement check guards registration and guest play below.
            if(!xieyiChk.isChecked()){
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext,"dod_dameng_xieyi_text_tips"));
                return;
            }
            // The remember flag comes from the checkbox; a progress dialog is then shown over this
            // fragment.
            DodUserManager.getInstance().accountLogin(name,pwd, remberPwdChk.isChecked());
            RaldeVelUtils.showProgressDialog(this,false);
        }else if(v ==mForgetPwdBtn){
            //忘记密码
            RaldeVelUtils.hideToFragment(this,DodFindAccountPwdFragment.newInstanec(), getFragmentManager(), DodFindAccountPwdFragment.class.getName(), ResourceUtils.getId(mContext,"rl_login_root"));
        }else if(v==mRegisterBtn){
            //注册帐号
            if(!xieyiChk.isChecked()){
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext,"dod_dameng_xieyi_text_tips"));
                return;
            }
            RaldeVelUtils.hideToFragment(this,DodAccountRegisterFragment.newInstanec(), getFragmentManager(), DodAccountRegisterFragment.class.getName(), ResourceUtils.getId(mContext,"rl_login_root"));
        }else if(v==mquikPlayBtn){
            //快速开始
            if(!xieyiChk.isChecked()){
                ToastUtil.getInstance(mContext).showToast(ResourceUtils.getStringId(mContext,"dod_dameng_xieyi_text_tips"));
                return;
            }
            DodUserManager.getInstance().guestLogin();
            RaldeVelUtils.showProgressDialog(this,false);
        }else if(v==mXieyiBtn){
            //进隐私政策页面
            RaldeVelUtils.hideToFragment(this,DodXieyiFragment.newInstanec(), getFragmentManager(), DodXieyiFragment.class.getName(), ResourceUtils.getId(mContext,"rl_login_root"));
         }else if(v==xieyiChk){
            // Stores every toggle, so onHiddenChanged can restore the box when the screen returns.
            DodUserManager.getInstance().setagreeXie(xieyiChk.isChecked());
        }
    }
    @Override
    public void onUpdate(String account) {
        try{
            // An empty string comes from the delete prompt's cancel and just reopens the list.
            if(account.isEmpty()){
                ShowPop();
            }else{
                // After a deletion, an empty list closes the popup and a non-empty one is shown
                // again. If the deleted account is the one in the field, both fields are cleared.
                if((mAccount_pwd.size()<=0)){
                    mPop.setFocusable(false);
                    mPop.dismiss();
                }else{
                    ShowPop();
                }
                if(account.equals(accountEdit.getText().toString())){
                    clear();
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Setting empty text also fires both watchers, which disable the login button; the flags are
     * then reset directly as well.
     */
    public void clear(){
        if(accountEdit !=null){
            accountEdit.setText("");
        }
        if(mPwdEdit !=null){
            mPwdEdit.setText("");
        }
        pwdValid=false;
        accountValid=false;
    }


    //浮窗自定义
    class PopupAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private Context context;
        public PopupAdapter() {
            super();
        }
        public PopupAdapter(Context context) {
            super();
            this.context = context;
        }
        class Holder {
            TextView tv;
            RelativeLayout ibtn;
            void setId(int index){
                tv.setId(index);
                ibtn.setId(index);
            }
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            String account_pwd= mAccount_pwd.get(position);
            // Split on the same separator as the prefill. The row's listeners capture this array,
            // so a recycled row gets fresh listeners for its new entry on every bind.
            final String[] info= account_pwd.split("\u2763");
            if(convertView==null){
                layoutInflater = LayoutInflater.from(context);
                convertView=layoutInflater.inflate(ResourceUtils.getLayoutId(mContext,"dod_autocomplete_textview"), null);
                holder = new Holder();
                holder.tv = (TextView) convertView.findViewById(ResourceUtils.getId(mContext,"tv_account"));
                holder.ibtn = (RelativeLayout) convertView.findViewById(ResourceUtils.getId(mContext,"close_lr"));
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            if(holder != null){
                // The row, its text and its delete control all take the list position as their
                // view id.
                convertView.setId(position);
                holder.setId(position);
                // Leading spaces are prepended to the account name shown in the row.
                String name = "            "+info[0];
                holder.tv.setText(name);
                holder.tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the lift fills both fields from this entry and closes the list.
                        // Returning true for every event keeps the text view from handling touches
                        // itself.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                if(info.length>0){
                                    accountEdit.setText(info[0]);
                                }
                                if(info.length>1) {
                                    mPwdEdit.setText(info[1]);
                                }
                                mPop.setFocusable(false);
                                mPop.dismiss();
                            }catch (Exception e){

                            }
                        }
                        return true;
                    }
                });
                holder.ibtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the confirm prompt in the rl_login_root_tips container with this
                        // row's position, type 2 and account name, names the shared login screen
                        // as its callback, then closes the list.
                        DodAccountDeleteFragment fragment = DodAccountDeleteFragment.newInstanec();
                        fragment.setIndexPosInfo(position, 2, info[0]);
                        fragment.setBackFragment(DodAccountLoginFragment.newInstanec());
                        RaldeVelUtils.showFragment(fragment, getFragmentManager(), DodAccountDeleteFragment.class.getName(), ResourceUtils.getId(mContext, "rl_login_root_tips"));
                        mPop.setFocusable(false);
                        mPop.dismiss();
                    }
                });
            }
            return convertView;
        }
    }
}
