/*
 * Holds the signed-in account, token, bound email and pending reset token in one singleton, and
 * drives the login, registration, code, binding, recovery and order calls. A page calls a public
 * method after it shows its waiting dialog. call posts JSON through request on one worker thread,
 * and on ret 0 a lambda updates state, saves the session, switches fragments and tells the game
 * through PlatformInterface. onLogin is the shared end of every login path. Pay results come back
 * through onPaySuccess and onPayCancel and go to the pay page that createOrder registered and to
 * the game.
 */
package com.galrodex.raldevel.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galrodex.platform.PlatformInterface;
import com.galrodex.raldevel.callback.RequestCallback;
import com.galrodex.raldevel.util.DodCache;
import com.galrodex.raldevel.util.RaldeVelLogger;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;
import com.galrodex.raldevel.view.activity.DodLoginActivity;
import com.galrodex.raldevel.view.fragment.DodAccountNoBindTipsFragment;
import com.galrodex.raldevel.view.fragment.DodEmailBindFragment;
import com.galrodex.raldevel.view.fragment.DodGetAccountFragment;
import com.galrodex.raldevel.view.fragment.DodGetAccountPwdFragment;
import com.galrodex.raldevel.view.fragment.DodMainLoginFragment;
import com.galrodex.raldevel.view.fragment.DodMobileSetPasswordFragment;
import com.galrodex.raldevel.view.fragment.DodQuickLoginFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 账号管理：登录、注册、找回、绑定邮箱，与账号服务器(DodCoreConfig.ServerUrl)通信。
 * Every server call runs off the main thread; its answer comes back on the main thread, closes
 * the waiting dialog the page opened and, on failure, shows the server's message.
 */
public class DodUserManager {
    /**
     * Keys in the SDK preferences: the last session, the agreement flag, and the prefix of the
     * saved account lists, one list per type, for example dod_accounts_1.
     */
    private static final String SP_LOGIN_ACCOUNT = "login_account";
    private static final String SP_LOGIN_TOKEN = "login_token";
    private static final String SP_AGREE = "agree_xieyi";
    private static final String SP_ACCOUNTS = "dod_accounts_";
    /**
     * Separates the name from the password inside one saved account entry.
     */
    private static final String SEP = "\u2763";
    // 再次获取验证码的等待秒数
    private static final int CODE_WAIT = 60;

    private static DodUserManager instance;
    /**
     * One worker thread, so server calls run one at a time in the order they were made.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private String mLoginAccount = "";
    private String mToken = "";
    private String mBindEmail = "";
    /**
     * Email address used by the code and password login steps; setLoginPhoneNum sets it.
     */
    private String mLoginPhoneNum = "";
    /**
     * Token from a verified reset code; while it is non-empty, setPassword uses it instead of
     * mToken.
     */
    private String mResetToken = "";
    /**
     * elapsedRealtime of the last code request, or -1 when no wait is in force.
     */
    private long mCodeRequestTime = -1;
    /**
     * Pay page of the latest createOrder; null when that activity did not implement the listener.
     */
    private DodPayEventListener mPayListener;

    public static synchronized DodUserManager getInstance() {
        if (instance == null) {
            instance = new DodUserManager();
        }
        return instance;
    }

    /** What a call does with a reply whose ret is 0, or with a failure message. */
    private interface Reply {
        void on(JSONObject res);
    }

    private interface Failed {
        void on(String msg);
    }

    // ---------------------------------------------------------------- server

    /**
     * Posts params as JSON to DodCoreConfig.ServerUrl + path off the main thread. The reply
     * JSONObject goes to callback.onSuccess, the reason of a failed call to onFail, on the main
     * thread.
     */
    private void request(final String path, final JSONObject params, final RequestCallback callback) {
        // Any exception, whether from the network, HTTP or JSON parsing, becomes its toString and
        // takes the onFail path.
        mExecutor.execute(() -> {
            Object result;
            boolean ok;
            try {
                result = post(path, params);
                ok = true;
            } catch (Exception e) {
                RaldeVelLogger.e(RaldeVelLogger.Tag, path + ": " + e);
                result = e.toString();
                ok = false;
            }
            // Copied to finals so the main-thread lambda can capture them.
            final Object res = result;
            final boolean success = ok;
            runOnMain(() -> {
                if (success) {
                    callback.onSuccess(res);
                } else {
                    callback.onFail(res);
                }
            });
        });
    }

    private static JSONObject post(String path, JSONObject params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(DodCoreConfig.ServerUrl + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            OutputStream os = conn.getOutputStream();
            os.write(params.toString().getBytes("UTF-8"));
            os.close();
            // An error status still yields a body, so a JSON error reply with ret and msg reaches
            // onSuccess, and call then reads its msg.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws here, and the call fails.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Disconnect runs even when writing or parsing throws.
            conn.disconnect();
        }
    }

    private static void runOnMain(Runnable r) {
        // A Handler on the main looper runs r later on the main thread, even when this is called
        // from the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A call whose reply {ret, msg, ...} goes to ok when ret is 0, else its msg to failed. */
    private void call(String path, JSONObject params, final Reply ok, final Failed failed) {
        request(path, params, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                JSONObject res = (JSONObject) response;
                // A missing ret counts as -1, which is a failure; a missing msg gives an empty
                // message.
                if (res.optInt("ret", -1) == 0) {
                    ok.on(res);
                } else {
                    failed.on(res.optString("msg"));
                }
            }

            @Override
            public void onFail(Object response) {
                // A transport failure shows a fixed network-error text instead of the exception
                // text.
                failed.on(getString("dod_network_error"));
            }
        });
    }

    private void call(String path, JSONObject params, Reply ok) {
        // Default failure path: close the waiting dialogs and toast the message.
        call(path, params, ok, this::fail);
    }

    /**
     * Arguments alternate key then value; for example, json("a", 1, "b", x) gives {"a":1,"b":x}. A
     * null value leaves its key out, because org.json put removes the mapping for null.
     */
    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    private void fail(String msg) {
        hideProgress();
        ToastUtil.getInstance(context()).showToast(msg);
    }

    private static void hideProgress() {
        RaldeVelUtils.hideProgressDialog((Fragment) null);
        RaldeVelUtils.hideProgressDialog();
    }

    private static Context context() {
        // Null until DodCache.addActivityRef has run, so every string, toast and preference use
        // needs an SDK activity to have been opened first.
        return DodCache.getInstance().getApplicationContext();
    }

    private static String getString(String name, Object... args) {
        // Finds the string by its resource name and formats it with args, for example the login
        // toast with the account name.
        return context().getString(ResourceUtils.getStringId(context(), name), args);
    }

    private static SharedPreferences prefs() {
        return DodCache.getInstance().getDodSharedPreferences();
    }

    // ---------------------------------------------------------------- login

    public void loginInit() {
        // Clears the email and reset token left from an earlier login attempt.
        mLoginPhoneNum = "";
        mResetToken = "";
    }

    /** 用上次登录的账号自动登录；没有或失败时显示登录主界面 */
    public void quickLogin() {
        // Both the account and the token must be saved; if either is empty, the server is skipped.
        String account = prefs().getString(SP_LOGIN_ACCOUNT, "");
        String token = prefs().getString(SP_LOGIN_TOKEN, "");
        if (account.isEmpty() || token.isEmpty()) {
            // Posted so the page switch happens on the main thread, as it does on the reply path.
            runOnMain(this::showMainLogin);
            return;
        }
        // Type 0 leaves the saved account lists unchanged. Any failure, network failures included,
        // falls back to the main login page without a toast.
        call("/user/login", json("account", account, "token", token),
                res -> onLogin(res, 0, null, null), msg -> showMainLogin());
    }

    private void showMainLogin() {
        hideProgress();
        Activity activity = DodLoginActivity.getDodLoginActivity();
        FragmentManager fm = activity.getFragmentManager();
        // Replaces the quick-login page in rl_login_root with the main login page.
        RaldeVelUtils.removeToFragment(fm.findFragmentByTag(DodQuickLoginFragment.class.getName()),
                DodMainLoginFragment.newInstanec(), fm, DodMainLoginFragment.class.getName(),
                ResourceUtils.getId(activity, "rl_login_root"));
    }

    public void accountLogin(final String name, final String pwd, final boolean remember) {
        // With remember, the entry is saved with its password; otherwise only the name is saved.
        call("/user/login", json("account", name, "pwd", pwd),
                res -> onLogin(res, 2, name, remember ? pwd : null));
    }

    public void register(final String name, String pwd) {
        // A new account is saved under type 2 without a password.
        call("/user/register", json("account", name, "pwd", pwd, "device", RaldeVelUtils.getDeviceID()),
                res -> onLogin(res, 2, name, null));
    }

    public void guestLogin() {
        // The server names guest accounts, so the saved name comes from the reply.
        call("/user/guest", json("device", RaldeVelUtils.getDeviceID()),
                res -> onLogin(res, 2, res.optString("account"), null));
    }

    public void setLoginPhoneNum(String email) {
        mLoginPhoneNum = email;
    }

    /** 向登录邮箱发送登录验证码 */
    public void mobileLoginCheck() {
        sendCode(mLoginPhoneNum, "login");
    }

    public void mobileVerifyCode(String code) {
        // Captured now, so a later setLoginPhoneNum cannot change which address is saved.
        final String email = mLoginPhoneNum;
        call("/user/login_code", json("email", email, "code", code), res -> onLogin(res, 1, email, null));
    }

    public void mobileVerifyPwd(final String pwd, final boolean remember) {
        final String email = mLoginPhoneNum;
        // Email accounts are saved under type 1, with the password only when remember is set.
        call("/user/login", json("account", email, "pwd", pwd),
                res -> onLogin(res, 1, email, remember ? pwd : null));
    }

    /**
     * 登录成功：保存账号(type 1 邮箱, 2 账号名; 0 不保存)，通知游戏；首次登录且未绑定邮箱时提示绑定，
     * 否则关闭登录界面
     */
    private void onLogin(JSONObject res, int type, String saveName, String pwd) {
        // Fields absent from the reply become empty strings.
        mLoginAccount = res.optString("account");
        mToken = res.optString("token");
        mBindEmail = res.optString("email");
        if (type != 0) {
            List<String> list = getAccountList(type);
            // Walks backwards so that removals skip no entry, and matches on the part before the
            // separator. Example: with [a, b + separator + pw], saving b with no password gives
            // [b, a].
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).split(SEP)[0].equals(saveName)) {
                    list.remove(i);
                }
            }
            list.add(0, pwd == null ? saveName : saveName + SEP + pwd);
            saveAccountList(type, list);
        }
        // quickLogin reads this account and token pair on the next login.
        prefs().edit().putString(SP_LOGIN_ACCOUNT, mLoginAccount).putString(SP_LOGIN_TOKEN, mToken).apply();
        hideProgress();
        ToastUtil.getInstance(context()).showLoginSuccessToast(getString("dod_login_success_toast_text", mLoginAccount));
        // The game receives the account and token before the login page closes.
        PlatformInterface.sendU3dMessage("onLoginSuccess", json("account", mLoginAccount, "token", mToken));

        Activity activity = DodLoginActivity.getDodLoginActivity();
        if (mBindEmail.isEmpty() && res.optBoolean("first")) {
            // 登录页面让位给首次登录的绑定提示
            FragmentManager fm = activity.getFragmentManager();
            int root = ResourceUtils.getId(activity, "rl_login_root");
            // Each remove is executed at once, so the next lookup finds the fragment beneath it.
            // Without executePendingTransactions, the loop would keep finding the same fragment.
            for (Fragment f = fm.findFragmentById(root); f != null; f = fm.findFragmentById(root)) {
                fm.beginTransaction().remove(f).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
            RaldeVelUtils.showFragment(new DodAccountNoBindTipsFragment(), fm,
                    DodAccountNoBindTipsFragment.class.getName(), ResourceUtils.getId(activity, "rl_account_root"));
        } else {
            // Logins that are not first, and accounts with a bound email, simply close the login
            // activity.
            activity.finish();
        }
    }

    public void cancelLogin() {
        PlatformInterface.sendU3dMessage("onLoginCancel", new JSONObject());
    }

    public void logout() {
        // Kept so the game learns which account signed out; the saved account lists stay as they
        // are.
        String account = mLoginAccount;
        mLoginAccount = "";
        mToken = "";
        mBindEmail = "";
        // Only the session pair is removed, so the next quickLogin shows the main login page.
        prefs().edit().remove(SP_LOGIN_ACCOUNT).remove(SP_LOGIN_TOKEN).apply();
        PlatformInterface.sendU3dMessage("onLogout", json("account", account));
    }

    public String getLoginAccount() {
        return mLoginAccount;
    }

    /** 已绑定的邮箱，未绑定时为空串 */
    public String getBingPhone() {
        return mBindEmail;
    }

    public boolean getagreeValue() {
        return prefs().getBoolean(SP_AGREE, false);
    }

    public void setagreeXie(boolean agree) {
        prefs().edit().putBoolean(SP_AGREE, agree).apply();
    }

    /** 保存的账号列表，最新的在前；每项为 "账号" 或 "账号\u2763密码" */
    public List<String> getAccountList(int type) {
        // A missing key reads as [] and gives an empty list; unreadable data gives whatever was
        // read before the error.
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(SP_ACCOUNTS + type, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void saveAccountList(int type, List<String> list) {
        // Overwrites the whole list for that type.
        prefs().edit().putString(SP_ACCOUNTS + type, new JSONArray(list).toString()).apply();
    }

    // ---------------------------------------------------------------- codes, bind, find

    /** 距离可以再次获取验证码的秒数，0 表示可以获取 */
    public int getRequestVerifyCodeTime() {
        if (mCodeRequestTime < 0) {
            return 0;
        }
        // Example: a request made 15.5 s ago gives 15500 / 1000 = 15 whole seconds, so 60 - 15 =
        // 45 seconds remain. After 60 s the result is clamped to 0.
        long left = CODE_WAIT - (SystemClock.elapsedRealtime() - mCodeRequestTime) / 1000;
        return (int) Math.max(0, left);
    }

    private void sendCode(String email, String type) {
        // Requests made inside the wait are dropped without notice.
        if (getRequestVerifyCodeTime() > 0) {
            return;
        }
        // Stamped before the call, so repeated taps during the request are dropped as well.
        mCodeRequestTime = SystemClock.elapsedRealtime();
        call("/user/send_code", json("email", email, "type", type), res -> {
        }, msg -> {
            // A failed send lifts the wait at once so the user can retry; a successful send keeps
            // the 60-second wait.
            mCodeRequestTime = -1;
            fail(msg);
        });
    }

    public void bindMobileSendSms(String email) {
        sendCode(email, "bind");
    }

    public void bindMobileVerifyCode(final String email, String code) {
        // Needs the login token. On success the bound email is updated locally, the mask is hidden
        // and the shared bind page is closed.
        call("/user/bind_email", json("token", mToken, "email", email, "code", code), res -> {
            mBindEmail = email;
            hideProgress();
            DodEmailBindFragment fragment = DodEmailBindFragment.newInstanec();
            fragment.ColseMask();
            RaldeVelUtils.closeFragment(fragment, fragment.getFragmentManager());
        });
    }

    /** 找回账号：结果交给 DodGetAccountFragment，"1" 表示账号名已发到该邮箱，否则为服务器的说明 */
    public void findAccount(String email) {
        // Both outcomes go to the shared recovery page, which shows the server's text on failure
        // instead of a toast.
        call("/user/find_account", json("email", email), res -> {
            hideProgress();
            DodGetAccountFragment.newInstanec().onUpdate("1");
        }, msg -> {
            hideProgress();
            DodGetAccountFragment.newInstanec().onUpdate(msg);
        });
    }

    /** 找回密码：向邮箱发送验证码 */
    public void findpwdCode(String account, String email) {
        sendCode(email, "reset");
    }

    /** 校验找回密码的验证码；findPwd 时进入设置新密码页面 */
    public void mobileVVerifyCode(String email, String code, final boolean findPwd) {
        call("/user/verify_code", json("email", email, "code", code, "type", "reset"), res -> {
            // Kept for setPassword; without findPwd the token is stored but no page changes.
            mResetToken = res.optString("token");
            hideProgress();
            if (findPwd) {
                DodGetAccountPwdFragment from = DodGetAccountPwdFragment.newInstanec();
                DodMobileSetPasswordFragment to = DodMobileSetPasswordFragment.newInstanec();
                to.setShowBack(false);
                RaldeVelUtils.hideToFragment(from, to, from.getFragmentManager(), DodMobileSetPasswordFragment.class.getName(),
                        ResourceUtils.getId(context(), "rl_login_root"));
            }
        });
    }

    /** 设置密码：刚通过验证码找回的账号，否则当前登录的账号 */
    public void setPassword(String pwd) {
        // Example: right after mobileVVerifyCode the reset token is used; when there is none, the
        // login token is used.
        String token = mResetToken.isEmpty() ? mToken : mResetToken;
        call("/user/set_pwd", json("token", token, "pwd", pwd), res -> {
            // Cleared on success, so later password changes use the login token again.
            mResetToken = "";
            hideProgress();
            ToastUtil.getInstance(context()).showToast(getString("dod_set_pwd_succ"));
            DodMobileSetPasswordFragment.newInstanec().onUpdate("1");
        });
    }

    // ---------------------------------------------------------------- pay

    /**
     * 向服务器下单：商品为支付界面的 product_name / price；回复 {ret, order_info} 交给 callback。
     * 支付界面(DodPayEventListener)接收之后的支付结果
     */
    public void createOrder(Activity activity, String platform, RequestCallback callback, String extra) {
        // Replaces any earlier pay page; the results of this order go only to this one.
        mPayListener = activity instanceof DodPayEventListener ? (DodPayEventListener) activity : null;
        // Product name and price come from the pay activity's intent, and a missing extra leaves
        // that key out. callback receives the raw reply without a ret check.
        request("/pay/create_order", json("account", mLoginAccount, "platform", platform,
                "product_name", activity.getIntent().getStringExtra("product_name"),
                "price", activity.getIntent().getStringExtra("price"), "extra", extra), callback);
    }

    /** 支付成功：通知支付界面与游戏 */
    public void onPaySuccess(String result) {
        // The pay page hears first, then the game; with no pay page, only the game is told.
        if (mPayListener != null) {
            mPayListener.onPaySuccess(result);
        }
        PlatformInterface.sendU3dMessage("onPaySuccess", json("result", result));
    }

    /** 支付取消或失败：code 为说明文字的资源名，message 为详情 */
    public void onPayCancel(String code, String message) {
        if (mPayListener != null) {
            mPayListener.onPayCancel(code, message);
        }
        PlatformInterface.sendU3dMessage("onPayCancel", json("code", code, "msg", message));
    }

    // ---------------------------------------------------------------- other

    public void dataReport(String key, int count) {
        // Both results are ignored, so a failed report has no effect.
        request("/report", json("key", key, "count", count, "device", RaldeVelUtils.getDeviceID()), new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFail(Object response) {
            }
        });
    }

    /** 关闭SDK打开的所有界面 */
    public void finishActivies() {
        for (WeakReference<Activity> ref : DodCache.getInstance().getActivityRefs()) {
            Activity activity = ref.get();
            // Activities that were collected or are already finishing are skipped.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared afterwards so the finished activities are no longer held in the list.
        DodCache.getInstance().getActivityRefs().clear();
    }
}
