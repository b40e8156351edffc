/*
 * Drives the plug-in's Java classes under Robolectric the way the Unity game would, in one test
 * that runs the platform, gamepad, account, pay, manager and security-library steps in that order
 * on one UnityPlayerActivity. Each step prints results with a "[start]" prefix, and most drain
 * UnityPlayer.messages through printUnityMessages, so each group of "[unity]" lines shows only
 * what that step sent. Work that the main looper or other threads finish is waited for with idle,
 * idleUntil, idleAll or FakeUsbPad.await before anything is read. The account and pay steps each
 * start their own AccountServer and point DodCoreConfig.ServerUrl at it.
 */
package com.galrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.galrodex.facebook.FaceBookShareUtils;
import com.galrodex.joystick.GalroDexStickMgr;
import com.galrodex.lbs.DodLbsMgr;
import com.galrodex.obb.ObbDownloaderService;
import com.galrodex.obb.ObbMgr;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.raldevel.api.DodCoreConfig;
import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.view.activity.DodLoginActivity;
import com.galrodex.raldevel.view.activity.DodPayActivity;
import com.galrodex.raldevel.view.fragment.DodMainLoginFragment;
import com.galrodex.yxsm.raldevel.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.galrodex.raldevel.util.ToastUtil;
import com.galrodex.xgame.DodPermissionUtil;
import com.galrodex.xgame.LocalNotificationReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import android.widget.EditText;

import gameserver.AccountServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the Unity game's part under Robolectric. It opens the game's activity, calls
 * the classes a game calls and prints what each gives back, the messages the game is sent
 * included. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbPad.Manager.class)
public class PluginStart {

    /**
     * The UnityPlayerActivity set up in start; later steps use it as their context and as the
     * activity that starts other screens.
     */
    private Activity game;

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so currentActivity is
        // printed after that lifecycle has run.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        print("UnityPlayer.currentActivity", UnityPlayer.currentActivity);
        // The steps share the game activity, UnityPlayer.messages and static singletons, so moving
        // one changes what the steps after it see.
        platform();
        gamepad();
        account();
        pay();
        managers();
        antiCheat();
    }

    /** GalroDexStickMgr with a stand-in USB pad. */
    private void gamepad() throws Exception {
        // The service has to exist before the pad is attached, because FakeUsbPad.deliver hands
        // start intents only to a running service.
        FakeUsbPad.startService();
        GalroDexStickMgr stick = GalroDexStickMgr.getInstance();
        stick.init(game, "GamePad");
        stick.registerListener();
        FakeUsbPad pad = FakeUsbPad.obvotor();
        // With permission true, Manager.openDevice opens the pad without a permission answer;
        // await then runs the looper until the first message reaches the game.
        pad.attach(true);
        FakeUsbPad.await(() -> !UnityPlayer.messages.isEmpty());
        print("USB pad 0x1915/0x003b attached: getConnectJoyStickNum", stick.getConnectJoyStickNum());
        printUnityMessages();
        // The print below names this state A pressed, L2 half (128 of 255) and left stick full
        // right (255); report returns only after the read thread has taken it.
        pad.report(FakeUsbPad.obvotorState(0, 0x04, 128, 0, 255, 128, 128, 128));
        print("A, half L2, left stick right: getButtonDown(BTN_A)", stick.getButtonDown("BTN_A"));
        // Asked twice for one report, so the output shows whether getButtonDown answers true only
        // once per press.
        print("getButtonDown(BTN_A) again", stick.getButtonDown("BTN_A"));
        print("getButton(BTN_A)", stick.getButton("BTN_A"));
        print("getAxis(GamePad Horizontal)", stick.getAxis("GamePad Horizontal"));
        print("getAxis(BTN_L2)", stick.getAxis("BTN_L2"));
        // Zero buttons and triggers with every stick at 128 is the rest state, so A is released
        // and getButtonUp can be checked.
        pad.report(FakeUsbPad.obvotorState(0, 0, 0, 0, 128, 128, 128, 128));
        print("A released: getButton(BTN_A)", stick.getButton("BTN_A"));
        print("getButtonUp(BTN_A)", stick.getButtonUp("BTN_A"));
        // detach broadcasts through deliver, so the connected count and the messages printed next
        // already show the disconnect.
        pad.detach();
        print("detached: getConnectJoyStickNum", stick.getConnectJoyStickNum());
        printUnityMessages();
        // Listener and service are taken down in the reverse of the order they were set up.
        stick.unregisterListener();
        FakeUsbPad.stopService();
    }

    /** DodLoginActivity against the account server stand-in. */
    private void account() throws Exception {
        // A new server for this step; its url() also serves the help and Xieyi pages.
        AccountServer server = new AccountServer();
        DodCoreConfig.ServerUrl = server.url();
        DodCoreConfig.HelpUrl = server.url() + "/help";
        DodCoreConfig.XieyiUrl = server.url() + "/xieyi";
        server.addAccount("player01", "secret1", "");
        ActivityController<DodLoginActivity> login = Robolectric.buildActivity(DodLoginActivity.class).setup();
        Activity page = login.get();
        // The login fragment is added through the looper, so the page is idled until that fragment
        // is found by its class-name tag.
        idleUntil(() -> page.getFragmentManager().findFragmentByTag(DodMainLoginFragment.class.getName()) != null);
        print("login page with no saved account", page.getFragmentManager().findFragmentById(ResourceUtils.getId(page, "rl_login_root")).getClass().getSimpleName());
        // The idle after this click lets the page change before the account and password fields
        // are looked up.
        page.findViewById(ResourceUtils.getId(page, "main_login_account_btn")).performClick();
        idle();
        ((EditText) page.findViewById(ResourceUtils.getId(page, "edt_login_acc"))).setText("player01");
        ((EditText) page.findViewById(ResourceUtils.getId(page, "edt_login_pwd"))).setText("secret1");
        // CheckBoxxieyi is clicked before login_button.
        page.findViewById(ResourceUtils.getId(page, "CheckBoxxieyi")).performClick();
        page.findViewById(ResourceUtils.getId(page, "login_button")).performClick();
        // The login reply comes from another thread; idleUntil gives it at most about 5 s (500
        // rounds of 10 ms).
        idleUntil(() -> !UnityPlayer.messages.isEmpty());
        print("login as player01", ShadowToast.getLatestToast() != null ? "toast shown" : "no toast");
        print("saved accounts", DodUserManager.getInstance().getAccountList(2));
        print("first login without email shows", page.getFragmentManager().findFragmentById(ResourceUtils.getId(page, "rl_account_root")).getClass().getSimpleName());
        printUnityMessages();
        // Ending the activity and the server here keeps this step's page and server out of the pay
        // step.
        login.pause().stop().destroy();
        server.stop();
    }

    /** DodPayActivity: the order server is the account server stand-in. */
    private void pay() throws Exception {
        AccountServer server = new AccountServer();
        // Name and price match the extras given to DodPayActivity below.
        server.addProduct("Gem pack", "6", "gem_pack_6");
        DodCoreConfig.ServerUrl = server.url();
        // Alipay turns down calls within 3 s of the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A new pay page is built for each of the three buttons so each click starts from the same
        // state.
        for (String button : new String[]{"dod_payment_bt_wx", "dod_payment_bt_zfb", "dod_payment_bt_google"}) {
            Intent intent = new Intent(game, DodPayActivity.class).putExtra("product_name", "Gem pack").putExtra("price", "6");
            Activity page = Robolectric.buildActivity(DodPayActivity.class, intent).setup().get();
            TextView name = page.findViewById(ResourceUtils.getId(page, "dod_payment_productName"));
            TextView unit = page.findViewById(ResourceUtils.getId(page, "dod_payment_priceUnit"));
            TextView price = page.findViewById(ResourceUtils.getId(page, "dod_payment_price"));
            print("pay page", name.getText() + " " + unit.getText() + price.getText() + ", " + button + " clicked");
            page.findViewById(ResourceUtils.getId(page, button)).performClick();
            // the server's and the pay SDKs' answers come from other threads
            idleUntil(() -> button.endsWith("wx") || !UnityPlayer.messages.isEmpty());
            Toast toast = ShadowToast.getLatestToast();
            // A toast with its own view shows its text in toast_message; a plain toast is read
            // through getTextOfLatestToast.
            print("toast", toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                    : ((TextView) toast.getView().findViewById(ResourceUtils.getId(page, "toast_message"))).getText());
            printUnityMessages();
        }
        print("orders made (id, account, platform, product)", server.orders.stream().map(Arrays::toString).collect(Collectors.joining(" ")));
        // errCode 0 is the WeChat SDK's success code; WeChatIntents.response puts it in the intent
        // WXPayEntryActivity is started with.
        PayResp paid = new PayResp();
        paid.errCode = 0;
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChatIntents.response(game, WXPayEntryActivity.class, paid)).setup();
        print("WeChat answers a pay with errCode 0", "WXPayEntryActivity");
        printUnityMessages();
        server.stop();
    }

    /** DodLbsMgr, ObbMgr, FaceBookShareUtils. */
    private void managers() throws Exception {
        // Fine location is granted before init and startLocation run.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DodLbsMgr.getInstance().init(game);
        DodLbsMgr.getInstance().startLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAltitude(10);
        fix.setAccuracy(5);
        // Loopers are run before and after the fix so the update can pass through the plug-in's
        // worker threads to the game.
        idleAll();
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleAll();
        printUnityMessages();
        DodLbsMgr.getInstance().onDestroy();

        // The host is made before OnStart so its bind has a binder to answer with; answerBinds
        // then drops the start Robolectric lists for that bind.
        ServiceHost<ObbDownloaderService> host = new ServiceHost<>(ObbDownloaderService.class);
        ObbMgr obb = ObbMgr.Instance();
        obb.OnCreate(game);
        obb.OnStart();
        host.answerBinds();
        // The package's own versionCode is the version GetMainObbFilePath is asked about.
        int version = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionCode;
        print("GetMainObbFilePath(" + version + ")", obb.GetMainObbFilePath(version));
        print("StartDownLoadObb()", obb.StartDownLoadObb());
        // Starts sent by StartDownLoadObb are handed to the service here, so GetState is read
        // after the service has seen them.
        host.runStarts();
        print("GetState()", obb.GetState() + " " + obb.GetStateString(obb.GetState()));
        obb.ContinueDownLoadObb(true);
        idle();
        print("GetState() after ContinueDownLoadObb(true)", obb.GetState() + " " + obb.GetStateString(obb.GetState()));
        obb.OnStop();

        // The callback only prints, so the output shows whether the share ends in success, cancel
        // or error.
        FacebookCallback<Object> callback = new FacebookCallback<Object>() {
            public void onSuccess(Object result) { print("facebook onSuccess", result); }
            public void onCancel() { print("facebook onCancel", ""); }
            public void onError(FacebookException e) { print("facebook onError", e.getMessage()); }
        };
        CallbackManager callbacks = FaceBookShareUtils.getInstance().initCallbackManager(game);
        print("initCallbackManager", callbacks);
        // An 8x8 PNG is written to the cache dir so both share calls get a real image file.
        File image = new File(game.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FaceBookShareUtils.getInstance().share(image.getPath(), "desc", callback);
        FaceBookShareUtils.getInstance().ShareDialog(image.getPath(), "desc", callback);
        // The intent and request code ShareDialog started with are replayed through
        // FacebookActivity, and its result is passed to the callback manager as onActivityResult
        // would.
        ShadowActivity.IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        print("ShareDialog started", dialog.intent.getComponent().getClassName());
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, dialog.intent).setup().get();
        callbacks.onActivityResult(dialog.requestCode, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    /** What the native security library calls. */
    private void antiCheat() throws Exception {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // tasks end at once
        // The signature is installed before getCertModulus and the commands below read it.
        FakeSigningCert.install(game);
        com.tencent.tersafe2.TssJavaMethod.isScreenOn();
        com.tencent.tersafe2.TssJavaMethod.getCertModulus();
        com.tencent.tersafe2.TssJavaMethod.collectSysInfo();
        // The showMsgBox commands add views to the game; their number is printed after idle as the
        // content view's child count.
        for (String cmd : new String[]{"showMsgBox|1|Cheat found", "showMsgBox|2|Cheat found|true",
                "showMsgBox|8|Title|Message|OK|Cancel|Help|http://localhost/help|0|false",
                "getservices", "getapk", "feature:bugtrace:100"}) {
            print("TssJavaMethod.sendCmd", cmd);
            com.tencent.tersafe2.TssJavaMethod.sendCmd(cmd);
        }
        idle();
        print("message boxes on the game", ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
        print("crash handler", Thread.getDefaultUncaughtExceptionHandler());
        // strs holds the strings passed on to the native side, printed in the order they were
        // sent.
        for (String s : com.tencent.tersafe2.TssNativeMethodImp.strs) {
            System.out.println("[native] sendStr(" + s + ")");
        }
    }

    private void platform() throws Exception {
        // Whatever this sends the game is printed and cleared right away.
        PlatformInterface.sendU3dMessage("onTest", new JSONObject("{\"a\":1}"));
        printUnityMessages();

        // The alarm counts printed before and after clearAllNotification show what
        // pushNotification scheduled and what clearing removed.
        LocalNotificationReceiver.pushNotification(game, 3, "Energy", "Full", 60, false);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        print("alarms after pushNotification(3, \"Energy\", \"Full\", 60s)", shadowOf(alarms).getScheduledAlarms().size());
        LocalNotificationReceiver.clearAllNotification(game);
        print("alarms after clearAllNotification", shadowOf(alarms).getScheduledAlarms().size());

        DodPermissionUtil.getInstance().Init(game);
        print("IsPermissionGranted(ACCESS_FINE_LOCATION)",
                DodPermissionUtil.getInstance().IsPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, "Location is needed"));
        // Fine location is not granted yet at this point, so the permission request the activity
        // made is printed.
        print("permission asked for", String.join(",", shadowOf(game).getLastRequestedPermission().requestedPermissions));

        ToastUtil.getInstance(game).showLoginSuccessToast("Welcome");
        idle();
        print("login toast shown", ShadowToast.getLatestToast() != null);
    }

    /** Runs the main looper until the condition holds (server replies come from another thread). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle and a 10 ms sleep, about 5 s; on timeout it returns without
        // failing, after one last idle.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * Runs only the main looper's queued tasks; worker threads' loopers need idleAll.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every looper, the plug-in's worker threads' included. */
    public static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    static void print(String what, Object value) {
        System.out.println("[start] " + what + " -> " + value);
    }

    /** Prints and forgets the messages the game has been sent so far. */
    static void printUnityMessages() {
        // Locked on the list so messages added from other threads cannot change it while it is
        // read and cleared.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                // Each entry holds at least three strings, printed in the form
                // first.second(third).
                System.out.println("[unity] " + m[0] + "." + m[1] + "(" + m[2] + ")");
            }
            UnityPlayer.messages.clear();
        }
    }
}
