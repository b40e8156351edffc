/*
 * Drives the login activity end to end against the account server from the base class. It covers
 * account login with its field checks, quick login on reopening, registration, guest login, login
 * by email code and by email password, the saved account list, account and password recovery, and
 * the verify tabs with their help page. Each test puts accounts on the server, works the pages by
 * typing and clicking, and waits for replies from other threads with idleUntil. It then checks the
 * toasts, what the game was told, the saved account lists and which pages are shown.
 */
package com.galrodex.raldevel.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.view.fragment.DodAccountDeleteFragment;
import com.galrodex.raldevel.view.fragment.DodAccountNoBindTipsFragment;
import com.galrodex.raldevel.view.fragment.DodAccountRegisterFragment;
import com.galrodex.raldevel.view.fragment.DodFindAccountPwdFragment;
import com.galrodex.raldevel.view.fragment.DodGetAccountFragment;
import com.galrodex.raldevel.view.fragment.DodGetAccountPwdFragment;
import com.galrodex.raldevel.view.fragment.DodLoginHelpFragment;
import com.galrodex.raldevel.view.fragment.DodMainLoginFragment;
import com.galrodex.raldevel.view.fragment.DodMobileLoginFragment;
import com.galrodex.raldevel.view.fragment.DodMobileSetPasswordFragment;
import com.galrodex.raldevel.view.fragment.DodMobileVerifyFragment;
import com.galrodex.raldevel.view.fragment.DodMobileVerifyPwdFragment;
import com.galrodex.raldevel.view.fragment.DodQuickLoginFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DodLoginActivityTest extends AccountTestBase {

    @Test
    public void accountLoginSavesTheAccountAndTellsTheGame() throws Exception {
        server.addAccount("player01", "secret1", "");
        openAccountLogin();
        // the page is one instance for the process: its box keeps the state of an earlier test
        ((CheckBox) v(ACCOUNT_LOGIN, "CheckBoxxieyi")).setChecked(false);
        // The button stays disabled while a field is empty, but performClick still calls its click
        // listener, so each check below can be reached.
        assertFalse(v(ACCOUNT_LOGIN, "login_button").isEnabled());
        click(ACCOUNT_LOGIN, "login_button");
        // The checks run in order: empty account, then empty password, then the unticked
        // agreement.
        assertEquals(str("invalid_account_empty"), toast());
        type(ACCOUNT_LOGIN, "edt_login_acc", "player01");
        click(ACCOUNT_LOGIN, "login_button");
        assertEquals(str("invalid_pwd_empty"), toast());
        type(ACCOUNT_LOGIN, "edt_login_pwd", "wrong12");
        // The button enables once both fields hold text, even with the agreement still unticked.
        assertTrue(v(ACCOUNT_LOGIN, "login_button").isEnabled());
        click(ACCOUNT_LOGIN, "login_button");
        assertEquals(str("dod_dameng_xieyi_text_tips"), toast());

        click(ACCOUNT_LOGIN, "CheckBoxxieyi");
        click(ACCOUNT_LOGIN, "login_button");
        // The server's own reply text is shown as the toast; the login page stays up and the game
        // gets no message.
        idleUntil(() -> "Wrong account or password".equals(toast()));
        assertTrue(shown(ACCOUNT_LOGIN));
        assertTrue(UnityPlayer.messages.isEmpty());

        type(ACCOUNT_LOGIN, "edt_login_pwd", "secret1");
        // Ticking remember-password is what makes the saved entry keep the password after the
        // separator.
        click(ACCOUNT_LOGIN, "checkRemberPwd");
        click(ACCOUNT_LOGIN, "login_button");
        idleUntil(() -> shown(DodAccountNoBindTipsFragment.class));
        // The success toast uses a custom view, so its text is read from toast_message instead of
        // ShadowToast's text.
        TextView shownToast = (TextView) ShadowToast.getLatestToast().getView().findViewById(ResourceUtils.getId(act, "toast_message"));
        assertEquals(str("dod_login_success_toast_text", "player01"), shownToast.getText().toString());
        assertTrue(told().startsWith("onLoginSuccess {\"account\":\"player01\""));
        // List type 2 holds account logins as name, U+2763 and password; type 1 holds email logins
        // without a password.
        assertEquals(Arrays.asList("player01\u2763secret1"), DodUserManager.getInstance().getAccountList(2));
        assertEquals(str("dod_login_success_frist_desc", "player01"),
                text(DodAccountNoBindTipsFragment.class, "dod_payment_productName"));
        // A first login without a bound email shows the tip page and keeps the activity open.
        assertFalse(act.isFinishing());
    }

    @Test
    public void reopeningLogsInAgainByQuickLogin() throws Exception {
        server.addAccount("player01", "secret1", "");
        loginThroughPages("player01", "secret1");
        // Messages are cleared so that told() reads the reply to the quick login, not the first
        // login.
        UnityPlayer.messages.clear();
        open(DodLoginActivity.class);
        // With a saved login, reopening logs in without any input and finishes; the main login
        // page is never added.
        idleUntil(act::isFinishing);
        assertTrue(told().startsWith("onLoginSuccess {\"account\":\"player01\""));
        assertNull(page(DodMainLoginFragment.class));
        assertTrue(page(DodQuickLoginFragment.class).isAdded());
    }

    @Test
    public void registerLogsTheNewAccountIn() throws Exception {
        openAccountLogin();
        agree();
        click(ACCOUNT_LOGIN, "login_create_account");
        Class<DodAccountRegisterFragment> reg = DodAccountRegisterFragment.class;
        type(reg, "edt_login_acc", "abcde");
        type(reg, "edt_login_pwd", "secret2");
        click(reg, "login_button");
        // "abcde" is all letters, which the account-name rule refuses, so no request reaches the
        // server.
        assertEquals(str("dod_register_account_invalid"), toast());
        type(reg, "edt_login_acc", "newbie01");
        click(reg, "login_button");
        idleUntil(() -> shown(DodAccountNoBindTipsFragment.class));
        // The new account becomes the logged-in account, and the game is told of its login.
        assertEquals("newbie01", DodUserManager.getInstance().getLoginAccount());
        assertTrue(told().startsWith("onLoginSuccess {\"account\":\"newbie01\""));
    }

    @Test
    public void guestLoginGivesThisDeviceOneAccount() throws Exception {
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            openAccountLogin();
            agree();
            click(ACCOUNT_LOGIN, "quik_reg");
            // Each round waits for its own game message; clearing the messages at the end of the
            // round makes this wait mean something the second time.
            idleUntil(() -> !UnityPlayer.messages.isEmpty());
            names[i] = DodUserManager.getInstance().getLoginAccount();
            DodUserManager.getInstance().logout();
            UnityPlayer.messages.clear();
        }
        assertTrue(names[0].startsWith("guest"));
        // Both rounds return the same guest account for this device, even with a logout between
        // them.
        assertEquals(names[0], names[1]);
    }

    @Test
    public void emailCodeLogin() throws Exception {
        open(DodLoginActivity.class);
        idleUntil(() -> shown(DodMainLoginFragment.class));
        click(DodMainLoginFragment.class, "main_login_mobile_btn");
        Class<DodMobileLoginFragment> p = DodMobileLoginFragment.class;
        type(p, "edt_login_mobile", "a@b");
        click(p, "mobile_get_verify_code_btn");
        // "a@b" has no dot in its domain, so the email check fails before any code is requested.
        assertEquals(str("dod_mobile_phone_num_invalid"), toast());

        type(p, "edt_login_mobile", "a@b.co");
        click(p, "mobile_get_verify_code_btn");
        // A code request starts a 60-second countdown. The button shows the seconds left and is
        // disabled until it ends.
        assertEquals(60, DodUserManager.getInstance().getRequestVerifyCodeTime());
        assertEquals("60", text(p, "mobile_get_verify_code_btn"));
        assertFalse(v(p, "mobile_get_verify_code_btn").isEnabled());
        idleUntil(() -> server.mailbox.containsKey("a@b.co"));
        // The code is removed from the mailbox so that the later check can show that no second
        // mail was sent.
        String code = server.mailbox.remove("a@b.co");

        // a second request before the 60 s end sends nothing; a wrong code is refused
        click(p, "mobile_get_verify_code_btn");
        // The wrong code is the real one plus one, wrapped to six digits, so it always differs:
        // for example "123456" gives "123457" and "999999" gives "000000".
        type(p, "edt_login_code", String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(p, "get_button");
        idleUntil(() -> "Wrong verification code".equals(toast()));
        // The click during the countdown reached no server, so no new mail arrived.
        assertFalse(server.mailbox.containsKey("a@b.co"));

        // Moving the clock 61 seconds takes it past the countdown: the button is enabled again and
        // shows its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(v(p, "mobile_get_verify_code_btn").isEnabled());
        assertEquals(str("dod_get_verify_code"), text(p, "mobile_get_verify_code_btn"));

        // The first code is still accepted after the wrong attempt.
        type(p, "edt_login_code", code);
        click(p, "get_button");
        idleUntil(act::isFinishing);
        assertTrue(told().startsWith("onLoginSuccess {\"account\":\"a@b.co\""));
        // An email login is saved under list type 1 as the bare address.
        assertEquals(Arrays.asList("a@b.co"), DodUserManager.getInstance().getAccountList(1));
    }

    @Test
    public void emailPasswordLogin() throws Exception {
        server.addAccount("player02", "secret3", "p@q.co");
        open(DodLoginActivity.class);
        idleUntil(() -> shown(DodMainLoginFragment.class));
        click(DodMainLoginFragment.class, "main_login_mobile_btn");
        type(DodMobileLoginFragment.class, "edt_login_mobile", "p@q.co");
        // On the email page this button opens the password page and fills in the typed address.
        click(DodMobileLoginFragment.class, "login_create_account");
        Class<DodMobileVerifyPwdFragment> p = DodMobileVerifyPwdFragment.class;
        assertEquals("p@q.co", text(p, "edt_login_acc"));
        type(p, "edt_login_pwd", "secret3");
        click(p, "login_button");
        idleUntil(act::isFinishing);
        // Logging in by email and password gives the account bound to that email, player02, not
        // the address.
        assertTrue(told().startsWith("onLoginSuccess {\"account\":\"player02\""));
    }

    @Test
    public void savedAccountListFillsAndDeletes() throws Exception {
        open(DodLoginActivity.class);
        idleUntil(() -> shown(DodMainLoginFragment.class));
        // The list is saved after the main page shows but before account login opens, so the
        // account page reads it when it appears: the first entry fills the field with the part
        // before U+2763.
        DodUserManager.getInstance().saveAccountList(2, Arrays.asList("player01\u2763secret1", "other01"));
        click(DodMainLoginFragment.class, "main_login_account_btn");
        assertEquals("player01", text(ACCOUNT_LOGIN, "edt_login_acc"));
        View field = v(ACCOUNT_LOGIN, "edt_login_acc");
        // A touch-up at the field's right edge, at x equal to width minus one, opens the drop-down
        // of saved accounts as a popup.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView list = (ListView) pop.getContentView();

        // delete, cancelled: the row stays
        row(list, 0, 1).performClick();
        // The delete button's click is followed by idling, so the confirm page has been added when
        // it is checked.
        idle();
        assertTrue(shown(DodAccountDeleteFragment.class));
        click(DodAccountDeleteFragment.class, "tips_cancel");
        // Cancelling leaves both saved entries.
        assertEquals(2, DodUserManager.getInstance().getAccountList(2).size());
        // delete, confirmed: the shown account goes, and the fields with it
        row(list, 0, 1).performClick();
        click(DodAccountDeleteFragment.class, "tips_confirm");
        assertEquals(Arrays.asList("other01"), DodUserManager.getInstance().getAccountList(2));
        // Deleting the account shown in the field also clears the field.
        assertEquals("", text(ACCOUNT_LOGIN, "edt_login_acc"));
        // a row fills the field
        row(list, 0, 0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Touching the remaining row puts its account into the field.
        assertEquals("other01", text(ACCOUNT_LOGIN, "edt_login_acc"));
    }

    /** A view of a saved-account row: 0 the account, 1 its delete button (the rows renumber their ids). */
    private static View row(ListView list, int position, int child) {
        // getView with no view to reuse builds a fresh row on each call, so rows read after a
        // deletion reflect the current list.
        return ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(child);
    }

    @Test
    public void findAccountByEmail() throws Exception {
        server.addAccount("player01", "secret1", "p1@b.co");
        // This account's name is its own email, which the server answers with a different message.
        server.addAccount("e@b.co", "secret1", "e@b.co");
        openAccountLogin();
        click(ACCOUNT_LOGIN, "login_forget_password");
        click(DodFindAccountPwdFragment.class, "account_button");
        Class<DodGetAccountFragment> p = DodGetAccountFragment.class;
        type(p, "edt_login_acc", "p1@b.co");
        click(p, "get_button");
        String go = str("dod_find_account_go_content_tips_text");
        // The reply comes from another thread; the tips panel becomes visible when it has arrived.
        idleUntil(() -> v(p, "renzheng_tips").getVisibility() == View.VISIBLE);
        assertEquals(str("dod_find_account_succ_tips_text") + go, text(p, "tips_txt"));
        // The server mails the account name found for the email.
        assertEquals("account: player01", server.mailbox.get("p1@b.co"));
        // Cancel closes the tips so that the same page can be used for the next lookup.
        click(p, "tips_cancel");

        type(p, "edt_login_acc", "e@b.co");
        click(p, "get_button");
        idleUntil(() -> v(p, "renzheng_tips").getVisibility() == View.VISIBLE);
        assertEquals("This email is itself the account: log in with it. " + go, text(p, "tips_txt"));
        // For an email that is itself the account, confirm leads to the email login page.
        click(p, "tips_confirm");
        assertTrue(shown(DodMobileLoginFragment.class));

        // the page again: after a found account, confirm leads to account login
        openAccountLogin();
        click(ACCOUNT_LOGIN, "login_forget_password");
        click(DodFindAccountPwdFragment.class, "account_button");
        type(p, "edt_login_acc", "p1@b.co");
        click(p, "get_button");
        idleUntil(() -> v(p, "renzheng_tips").getVisibility() == View.VISIBLE);
        click(p, "tips_confirm");
        // After a found account, confirm leads to account login instead.
        assertTrue(shown(ACCOUNT_LOGIN));
    }

    @Test
    public void findPasswordSetsANewOne() throws Exception {
        server.addAccount("player01", "secret1", "p1@b.co");
        openAccountLogin();
        click(ACCOUNT_LOGIN, "login_forget_password");
        click(DodFindAccountPwdFragment.class, "pwd_button");
        Class<DodGetAccountPwdFragment> p = DodGetAccountPwdFragment.class;
        type(p, "edt_login_mobile", "p1@b.co");
        click(p, "mobile_get_verify_code_btn");
        idleUntil(() -> server.mailbox.containsKey("p1@b.co"));
        type(p, "edt_login_code", server.mailbox.get("p1@b.co"));
        click(p, "get_button");
        // A correct code moves on to the page for setting the new password.
        idleUntil(() -> shown(DodMobileSetPasswordFragment.class));

        Class<DodMobileSetPasswordFragment> set = DodMobileSetPasswordFragment.class;
        type(set, "edt_login_pwd", "abc12");
        type(set, "edt_login_pwd_again", "abc12");
        click(set, "get_button");
        // "abc12" has five characters and is refused as too short; length is checked before the
        // two fields are compared.
        assertEquals(str("dod_pwd_too_short"), toast());
        type(set, "edt_login_pwd", "newpass1");
        click(set, "get_button");
        // "newpass1" is long enough but differs from the repeated "abc12", so the mismatch is
        // reported.
        assertEquals(str("dod_pwd_not_same"), toast());
        type(set, "edt_login_pwd_again", "newpass1");
        click(set, "get_button");
        // Setting the password returns to account login, where the new password is tried next.
        idleUntil(() -> shown(ACCOUNT_LOGIN));

        type(ACCOUNT_LOGIN, "edt_login_acc", "player01");
        type(ACCOUNT_LOGIN, "edt_login_pwd", "newpass1");
        agree();
        click(ACCOUNT_LOGIN, "login_button");
        idleUntil(() -> !UnityPlayer.messages.isEmpty());
        assertTrue(told().startsWith("onLoginSuccess {\"account\":\"player01\""));
    }

    @Test
    public void verifyTabsHelpPageAndOpenReports() throws Exception {
        open(DodLoginActivity.class);
        idleUntil(() -> shown(DodMainLoginFragment.class));
        // Opening the verify page over the main page shows its password tab first.
        RaldeVelUtils.hideToFragment(page(DodMainLoginFragment.class), DodMobileVerifyFragment.newInstanec(), act.getFragmentManager(),
                DodMobileVerifyFragment.class.getName(), ResourceUtils.getId(act, "rl_login_root"));
        assertTrue(shown(DodMobileVerifyPwdFragment.class));
        click(DodMobileVerifyFragment.class, "code_tab_btn");
        assertTrue(shown(DodMobileLoginFragment.class));
        // The code tab shows the email code page and hides the password tab.
        assertTrue(page(DodMobileVerifyPwdFragment.class).isHidden());
        click(DodMobileVerifyFragment.class, "help_btn");
        assertTrue(shown(DodLoginHelpFragment.class));
        WebView web = (WebView) v(DodLoginHelpFragment.class, "help_web_view");
        // The help page loads HelpUrl, which the base class sets to the server's "/help".
        assertEquals(server.url() + "/help", shadowOf(web).getLastLoadedUrl());
        click(DodLoginHelpFragment.class, "dod_back");
        assertTrue(shown(DodMobileVerifyFragment.class));
        // Going back from help shows the verify page again and leaves the help page removed.
        assertFalse(page(DodLoginHelpFragment.class) != null && page(DodLoginHelpFragment.class).isAdded());
        // back, then the page again: its password tab is added again
        click(DodMobileVerifyFragment.class, "pwd_tab_btn");
        click(DodMobileVerifyFragment.class, "back_button_rl");
        // No page is passed to hide, so the verify page is only added to the login root.
        RaldeVelUtils.hideToFragment(null, DodMobileVerifyFragment.newInstanec(), act.getFragmentManager(),
                DodMobileVerifyFragment.class.getName(), ResourceUtils.getId(act, "rl_login_root"));
        assertTrue(shown(DodMobileVerifyPwdFragment.class));
        // the activity's open count, and the count of each page by its KEY
        idleUntil(() -> server.reports.contains("DodLoginOpen=1") && server.reports.contains("QuickLogin=1"));
    }
}
