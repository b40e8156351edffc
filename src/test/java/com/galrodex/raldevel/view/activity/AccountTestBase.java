package com.galrodex.raldevel.view.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrodex.raldevel.api.DodCoreConfig;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.view.fragment.DodAccountLoginFragment;
import com.galrodex.raldevel.view.fragment.DodMainLoginFragment;
import com.unity3d.player.UnityPlayer;

import gameserver.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The account server stand-in, one SDK activity at a time, and the page helpers the account tests share. */
public abstract class AccountTestBase {
    protected static final Class<DodAccountLoginFragment> ACCOUNT_LOGIN = DodAccountLoginFragment.class;
    protected AccountServer server;
    protected Activity act;
    private ActivityController<? extends Activity> controller;
    private static int testsRun;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        DodCoreConfig.ServerUrl = server.url();
        DodCoreConfig.HelpUrl = server.url() + "/help";
        UnityPlayer.messages.clear();
        // the clock starts again with each test; past the code wait of the tests before
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++testsRun));
    }

    @After
    public void stopServer() {
        close();
        server.stop();
    }

    /** Opens an activity as the game does, after closing the one before. */
    protected Activity open(Class<? extends Activity> type) {
        close();
        controller = Robolectric.buildActivity(type).setup();
        act = controller.get();
        return act;
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Server replies come from another thread: run the main looper until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out, last toast: " + toast() + ", game told: " + UnityPlayer.messages.size());
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(Class<T> type) {
        idle();
        return (T) act.getFragmentManager().findFragmentByTag(type.getName());
    }

    protected boolean shown(Class<? extends Fragment> type) {
        Fragment f = page(type);
        return f != null && f.isAdded() && !f.isHidden();
    }

    protected View v(Class<? extends Fragment> page, String id) {
        return page(page).getView().findViewById(ResourceUtils.getId(act, id));
    }

    protected void click(Class<? extends Fragment> page, String id) {
        v(page, id).performClick();
        idle();
    }

    protected void type(Class<? extends Fragment> page, String id, String text) {
        ((TextView) v(page, id)).setText(text);
    }

    protected String text(Class<? extends Fragment> page, String id) {
        return ((TextView) v(page, id)).getText().toString();
    }

    protected String str(String name, Object... args) {
        return act.getString(ResourceUtils.getStringId(act, name), args);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last message the game got, as "method message". */
    protected static String told() {
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return m[1] + " " + m[2];
    }

    /** Opens the login page and goes to account login (no account saved). */
    protected void openAccountLogin() throws InterruptedException {
        open(DodLoginActivity.class);
        idleUntil(() -> shown(DodMainLoginFragment.class));
        click(DodMainLoginFragment.class, "main_login_account_btn");
    }

    protected void agree() {
        ((CheckBox) v(ACCOUNT_LOGIN, "CheckBoxxieyi")).setChecked(true);
    }

    /** Logs in through the account login page with the agreement ticked. */
    protected void loginThroughPages(String name, String pwd) throws InterruptedException {
        openAccountLogin();
        type(ACCOUNT_LOGIN, "edt_login_acc", name);
        type(ACCOUNT_LOGIN, "edt_login_pwd", pwd);
        agree();
        click(ACCOUNT_LOGIN, "login_button");
        idleUntil(() -> !UnityPlayer.messages.isEmpty());
    }
}
