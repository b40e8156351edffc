package com.galrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.galrodex.joystick.GalroDexStickMgr;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.raldevel.util.ToastUtil;
import com.galrodex.xgame.DodPermissionUtil;
import com.galrodex.xgame.LocalNotificationReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity game's part under Robolectric. It opens the game's activity, calls
 * the classes a game calls and prints what each gives back, the messages the game is sent
 * included. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeUsbPad.Manager.class)
public class PluginStart {

    private Activity game;

    @Test
    public void start() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        print("UnityPlayer.currentActivity", UnityPlayer.currentActivity);
        platform();
        gamepad();
        account();
        pay();
        managers();
        antiCheat();
    }

    /** GalroDexStickMgr with a stand-in USB pad (the gamepad issue). */
    private void gamepad() throws Exception {
        FakeUsbPad.startService();
        GalroDexStickMgr stick = GalroDexStickMgr.getInstance();
        stick.init(game, "GamePad");
        stick.registerListener();
        FakeUsbPad pad = FakeUsbPad.obvotor();
        pad.attach(true);
        FakeUsbPad.await(() -> !UnityPlayer.messages.isEmpty());
        print("USB pad 0x1915/0x003b attached: getConnectJoyStickNum", stick.getConnectJoyStickNum());
        printUnityMessages();
        pad.report(FakeUsbPad.obvotorState(0, 0x04, 128, 0, 255, 128, 128, 128));
        print("A, half L2, left stick right: getButtonDown(BTN_A)", stick.getButtonDown("BTN_A"));
        print("getButtonDown(BTN_A) again", stick.getButtonDown("BTN_A"));
        print("getButton(BTN_A)", stick.getButton("BTN_A"));
        print("getAxis(GamePad Horizontal)", stick.getAxis("GamePad Horizontal"));
        print("getAxis(BTN_L2)", stick.getAxis("BTN_L2"));
        pad.report(FakeUsbPad.obvotorState(0, 0, 0, 0, 128, 128, 128, 128));
        print("A released: getButton(BTN_A)", stick.getButton("BTN_A"));
        print("getButtonUp(BTN_A)", stick.getButtonUp("BTN_A"));
        pad.detach();
        print("detached: getConnectJoyStickNum", stick.getConnectJoyStickNum());
        printUnityMessages();
        stick.unregisterListener();
        FakeUsbPad.stopService();
    }

    /** DodLoginActivity against the account server stand-in (the account issue). */
    private void account() throws Exception {
    }

    /** DodPayActivity (the pay issue). */
    private void pay() throws Exception {
    }

    /** DodLbsMgr, ObbMgr, FaceBookShareUtils (the managers issue). */
    private void managers() throws Exception {
    }

    /** What the native security library calls (the anti-cheat issue). */
    private void antiCheat() throws Exception {
    }

    private void platform() throws Exception {
        PlatformInterface.sendU3dMessage("onTest", new JSONObject("{\"a\":1}"));
        printUnityMessages();

        LocalNotificationReceiver.pushNotification(game, 3, "Energy", "Full", 60, false);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        print("alarms after pushNotification(3, \"Energy\", \"Full\", 60s)", shadowOf(alarms).getScheduledAlarms().size());
        LocalNotificationReceiver.clearAllNotification(game);
        print("alarms after clearAllNotification", shadowOf(alarms).getScheduledAlarms().size());

        DodPermissionUtil.getInstance().Init(game);
        print("IsPermissionGranted(ACCESS_FINE_LOCATION)",
                DodPermissionUtil.getInstance().IsPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, "Location is needed"));
        print("permission asked for", String.join(",", shadowOf(game).getLastRequestedPermission().requestedPermissions));

        ToastUtil.getInstance(game).showLoginSuccessToast("Welcome");
        idle();
        print("login toast shown", ShadowToast.getLatestToast() != null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(String what, Object value) {
        System.out.println("[start] " + what + " -> " + value);
    }

    /** Prints and forgets the messages the game has been sent so far. */
    static void printUnityMessages() {
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                System.out.println("[unity] " + m[0] + "." + m[1] + "(" + m[2] + ")");
            }
            UnityPlayer.messages.clear();
        }
    }
}
