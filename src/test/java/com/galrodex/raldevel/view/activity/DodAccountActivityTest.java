/*
 * Drives the account activity after a login through the pages. It covers the tip shown on a first
 * login, the masked email in the account centre, the centre coming back when a page over it
 * closes, and binding an email, setting a password and quitting. Each test adds accounts to the
 * AccountServer from the base class and waits on its replies with idleUntil.
 */
package com.galrodex.raldevel.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.view.fragment.DodAccountCenterFragment;
import com.galrodex.raldevel.view.fragment.DodAccountNoBindTipsFragment;
import com.galrodex.raldevel.view.fragment.DodEmailBindFragment;
import com.galrodex.raldevel.view.fragment.DodMobileSetPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DodAccountActivityTest extends AccountTestBase {

    @Test
    public void firstLoginTipLeadsToTheAccountCentre() throws Exception {
        // The third argument is the bound email; empty means none, which is why the first-login
        // tip appears.
        server.addAccount("player01", "secret1", "");
        loginThroughPages("player01", "secret1");
        assertTrue(shown(DodAccountNoBindTipsFragment.class));
        // The tip page's button keeps this id as it stands and leads to the account centre.
        click(DodAccountNoBindTipsFragment.class, "dod_payment_bt_zfb");
        assertTrue(shown(DodAccountCenterFragment.class));
        // The greeting uses a full-width comma after "Hi", so a plain comma would not match.
        assertEquals("Hi，player01", text(DodAccountCenterFragment.class, "hiname"));

        // Opening the activity again, as the game does, keeps the login and shows the centre with
        // its quit button.
        open(DodAccountActivity.class);
        assertEquals(View.VISIBLE, v(DodAccountCenterFragment.class, "quit_button").getVisibility());
    }

    @Test
    public void accountCentreMasksAOneLetterEmailName() throws Exception {
        server.addAccount("player02", "secret2", "q@ex.org");
        loginThroughPages("player02", "secret2");
        open(DodAccountActivity.class);
        // The masked form keeps the one letter "q" and adds four stars, giving "q****@ex.org"; the
        // two-letter case later in this class gives "pl****@b.co".
        assertEquals(str("dod_bing_phone_ok", "q****@ex.org"), text(DodAccountCenterFragment.class, "bing_mobile_tex"));
    }

    @Test
    public void hiddenAccountCentreComesBackWhenThePageOverItCloses() {
        open(DodAccountActivity.class);
        // a page opened over the centre with hideToFragment, as for a user switch
        RaldeVelUtils.hideToFragment(page(DodAccountCenterFragment.class), DodEmailBindFragment.newInstanec(), act.getFragmentManager(),
                DodEmailBindFragment.class.getName(), ResourceUtils.getId(act, "rl_account_root"));
        // hideToFragment hid the centre and added the email page over it in the account root.
        assertTrue(page(DodAccountCenterFragment.class).isHidden());
        // Back closes the email page, and the hidden centre is shown again rather than the
        // activity being left empty.
        act.onBackPressed();
        assertTrue(shown(DodAccountCenterFragment.class));
    }

    @Test
    public void accountCentreBindsSetsPasswordAndQuits() throws Exception {
        server.addAccount("player01", "secret1", "");
        loginThroughPages("player01", "secret1");
        open(DodAccountActivity.class);
        Class<DodAccountCenterFragment> centre = DodAccountCenterFragment.class;
        assertEquals("Hi，player01", text(centre, "hiname"));

        click(centre, "bing_mobile_button");
        Class<DodEmailBindFragment> bind = DodEmailBindFragment.class;
        type(bind, "edt_login_mobile", "pl@b.co");
        click(bind, "mobile_get_verify_code_btn");
        // The server mails the code from another thread, so the test waits until the mailbox holds
        // an entry for the address.
        idleUntil(() -> server.mailbox.containsKey("pl@b.co"));
        type(bind, "edt_login_code", server.mailbox.get("pl@b.co"));
        click(bind, "get_button");
        // A successful bind removes the bind page; the centre then shows the new masked email.
        idleUntil(() -> page(bind) == null);
        assertEquals(str("dod_bing_phone_ok", "pl****@b.co"), text(centre, "bing_mobile_tex"));

        click(centre, "id_pwd_button");
        Class<DodMobileSetPasswordFragment> set = DodMobileSetPasswordFragment.class;
        type(set, "edt_login_pwd", "newpass1");
        type(set, "edt_login_pwd_again", "newpass1");
        click(set, "get_button");
        // The password page is removed on success, and the success toast is its last toast.
        idleUntil(() -> page(set) == null);
        assertEquals(str("dod_set_pwd_succ"), toast());

        click(centre, "quit_button");
        // Quitting tells the game onLogout with the account as JSON and finishes the activity.
        assertEquals("onLogout {\"account\":\"player01\"}", told());
        assertTrue(act.isFinishing());
    }
}
