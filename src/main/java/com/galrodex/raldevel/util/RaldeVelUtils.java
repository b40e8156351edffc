/*
 * Static helpers for the SDK's screens: regex checks for account codes, e-mail, Chinese names and
 * ID numbers; fragment transactions that show, add, hide or remove fragments in a container; one
 * stored progress dialog of each kind; and device id and version lookup through DodCache's
 * application context. The fragment helpers look a target up by tag before adding it, and print
 * and swallow any exception. The progress-dialog methods dismiss any current dialog and clear the
 * stored instance before making a new one.
 */
package com.galrodex.raldevel.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.galrodex.raldevel.dialog.DodActivityProgressDialog;
import com.galrodex.raldevel.dialog.DodProgressDialogFragment;
import com.galrodex.raldevel.view.fragment.DodAccountCenterFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaldeVelUtils {
    private static DeviceUuidFactory deviceFact;
    /**
     * Starts true and is changed only through setFragemntType.
     */
    private static boolean fragmentByLogin = true;//识别fragmentby

    public static void setFragemntType(boolean isLogin) {
        RaldeVelUtils.fragmentByLogin = isLogin;
    }

    public static boolean fragentIsLogin() {
        return fragmentByLogin;
    }

    /**
     * 返回正则表达式在字符串中的第一个匹配，无匹配时返回空串
     *
     * @param regex
     * @param s
     * @return
     */
    public static String getMatcher(String regex, String s) {
        String rs = "";
        // The pattern is compiled on every call; find() searches anywhere in s, but every caller
        // here anchors with ^ and $, so a match is the whole string. A null s throws.
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(s);
        if (matcher.find()) {
            rs = matcher.group();
        }
        return rs;
    }

    /**
     * 判断代码大小写字母和数字可有，字符数在5-16之间
     *
     * @param dm
     * @return
     */
    public static boolean isDMValid(String dm) {
        // The lookaheads reject strings made only of letters or only of digits; underscore is
        // allowed. For example "abc12" passes, while "abcde", "12345" and the four-character
        // "ab12" fail.
        String rs = getMatcher("^(?![a-zA-Z]+$)(?![0-9]+$)[0-9A-Za-z_]{5,16}$", dm);
        return null != rs && !rs.equals("");
    }

    /**
     * 判断邮箱格式
     *
     * @param email
     * @return
     */
    public static boolean isEmailValid(String email) {
        String rs = getMatcher("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$", email);
        return null != rs && !rs.equals("");
    }

    /**
     * 判断中文姓名规则
     *
     * @param name
     * @return
     */
    public static boolean isLegalName(String name) {
        // A name with a middle dot must be exactly two runs of CJK ideographs in the range U+4E00
        // to U+9FA5 joined by one dot of either form. Any other name must be ideographs only. An
        // empty name fails both patterns, and null throws.
        if (name.contains("·") || name.contains("•")) {
            if (name.matches("^[\\u4e00-\\u9fa5]+[·•][\\u4e00-\\u9fa5]+$")) {
                return true;
            }
        } else if (name.matches("^[\\u4e00-\\u9fa5]+$")) {
            return true;
        }
        return false;
    }

    public static boolean isLegalId(String id) {
        // Upper-casing lets a trailing lowercase x pass. Only length and character set are
        // checked: 15 digits, or 17 digits followed by a digit or X.
        id = id.toUpperCase();
        String pattern = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)";
        if (id.matches(pattern)) {
            return true;
        }
        return false;
    }

    public static void showFragment(Fragment fragment, FragmentManager fragmentManager, String tag, int containerViewId) {
        if (fragmentManager == null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment findFragment = fragmentManager.findFragmentByTag(tag);
            // Once the tag is registered or the fragment is attached, it is only shown and never
            // added twice. The one found by tag is shown, else the passed one.
            if (findFragment != null || fragment.isAdded()) {
                transaction.show(findFragment != null ? findFragment : fragment);
            } else {

                // Added under the tag, so a later call finds it by tag and only shows it.
                transaction.add(containerViewId, fragment, tag);

            }

            // commit() throws once the host's state is saved; the catch then drops the whole
            // transaction.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeFragment(Fragment fragment, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                // The removal is committed on its own, before the account centre is looked up
                // under its class name as the tag.
                transaction.remove(fragment).commitAllowingStateLoss();
                //判断如果AccountCenter页面 不是show状态，就刷新data数据然后再show
                //这么做的目的是：游戏切换用户会隐藏当前fragment，开一个新fragment让用户登录
                // 当页面切回来时，需要重新刷新用户的账户余额与伪砖数量等
                final DodAccountCenterFragment accountCenter =
                        (DodAccountCenterFragment) fragmentManager.findFragmentByTag(DodAccountCenterFragment.class.getName());
                if (accountCenter != null) {
                    // A hidden centre is shown again, and onHiddenChanged refreshes it; a shown one
                    // is refreshed here.
                    if (!accountCenter.isHidden()) {
                        accountCenter.onUpdate("");
                    } else {
                        fragmentManager.beginTransaction().show(accountCenter).commitAllowingStateLoss();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void removeToFragment(Fragment lastFragment, Fragment fragment, FragmentManager fragmentManager, String tag, int containerViewId) {
        if (fragmentManager == null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (lastFragment != null) {
                // The removal is committed only together with the show or add below; when neither
                // runs, the previous fragment stays.
                transaction.remove(lastFragment);
            }
            Fragment findFragment = fragmentManager.findFragmentByTag(tag);
            if (findFragment != null && findFragment.isAdded()) {
                transaction.show(findFragment).commitAllowingStateLoss();
            } else {
                if (fragment != null && !fragment.isAdded()) {
                    transaction.add(containerViewId, fragment, tag).commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void hideToFragment(Fragment lastFragment,Fragment fragment,FragmentManager fragmentManager, String tag, int containerViewId){
        if (fragmentManager == null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (lastFragment != null) {
                // Hiding instead of removing keeps the previous fragment in the manager, so it can
                // later be shown again by its tag.
                transaction.hide(lastFragment);
            }
            Fragment findFragment = fragmentManager.findFragmentByTag(tag);
            // A null fragment with nothing under the tag throws here. The catch then drops the hide
            // as well.
            if (findFragment != null || fragment.isAdded()) {
                transaction.show(findFragment != null ? findFragment : fragment).commit();
            } else {
                transaction.add(containerViewId, fragment, tag).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgressDialog(Fragment fragment, boolean cancelable) {
        // The previous dialog is dismissed and removed, and the stored instance is cleared, before
        // a new one is made.
        hideProgressDialog(fragment);
        DodProgressDialogFragment.setDodProgressDialogFragment(null);
        // A detached fragment has no fragment manager to host the dialog, so nothing is shown.
        if (fragment.isAdded()){
            try {
                RaldeVelLogger.d(RaldeVelLogger.Tag, "showProgressDialog");
                DodProgressDialogFragment dialogFragment = DodProgressDialogFragment.newInstance();
                // The tag is the fragment's simple class name plus " Dialog"; a fragment of class
                // XFragment gives "XFragment Dialog".
                dialogFragment.setDialogCancelable(cancelable).show(fragment.getFragmentManager(), fragment.getClass().getSimpleName()+" Dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void hideProgressDialog(Fragment fragment) {
        DodProgressDialogFragment instance = DodProgressDialogFragment.getInstance();
        // This if guards the whole try block, so a null instance skips both dismiss and remove.
        if(instance!=null)
        try {
            instance.dismissAllowingStateLoss();
            if (fragment!= null){
                // This uses commit(), not the state-loss variant, so after the state is saved it
                // throws and the catch takes over.
                fragment.getFragmentManager().beginTransaction().remove(instance).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showActivityProgressDialog(Activity activity, boolean cancelable) {
        // The no-argument overload only touches the activity dialog, not the fragment dialog.
        hideProgressDialog();
        DodActivityProgressDialog.setDodProgressDialog(null);
        try {
            RaldeVelLogger.d(RaldeVelLogger.Tag, "showActivityProgressDialog");
            // A null activity returns after the stored dialog has already been cleared.
            if (activity == null)
                return;
            DodActivityProgressDialog dialog = DodActivityProgressDialog.newInstance(activity);
            // Stored statically so that hideProgressDialog() can find and dismiss it later.
            DodActivityProgressDialog.setDodProgressDialog(dialog);
            DodActivityProgressDialog.getDodProgressDialog().setDialogCanceledOnTouchOutside(cancelable).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideProgressDialog() {
        try {
            DodActivityProgressDialog instance = DodActivityProgressDialog.getDodProgressDialog();
            if (null == instance)
                return;
            // Only a showing dialog is dismissed; the stored reference is kept either way.
            if (instance.isShowing()) {
                instance.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取设备唯一标识
     * @return
     */
    public static String getDeviceID(){
        // "unknown" is returned when creating the factory or reading the UUID throws.
        String deviceId = "unknown";
        try{
            // The factory is created on first use and then reused for every later call.
            if(null==deviceFact){
                Context cx = DodCache.getInstance().getApplicationContext();
                deviceFact = new DeviceUuidFactory(cx);
            }
            deviceId = deviceFact.getDeviceUuid().toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        RaldeVelLogger.i(RaldeVelLogger.Tag,"DeviceID:"+deviceId);
        return deviceId;
    }

    /**
     * 获取游戏版本号
     * @return
     */
    public static String getVersion(){
        // "1" is returned when the package lookup throws.
        String version = "1";
        Context cx = DodCache.getInstance().getApplicationContext();
        try {
            PackageInfo pi= cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
