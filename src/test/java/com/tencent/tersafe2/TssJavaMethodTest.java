/*
 * Drives the static TssJavaMethod entry points the way the native library calls them, then checks
 * the strings that collect in the shared list TssNativeMethodImp.strs. Each test starts from a
 * fresh activity that UnityPlayer.currentActivity points at. The runtime's cached context and
 * package info are cleared first, and AsyncTask background work runs on the test thread. Commands
 * reach the bridge through sendCmd as strings whose fields are split by pipes or colons. Message
 * boxes are found as the last child added to the activity's content view.
 */
package com.tencent.tersafe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrodex.example.FakeSigningCert;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** What the native security library calls, through TssJavaMethod as it calls it. */
@RunWith(RobolectricTestRunner.class)
public class TssJavaMethodTest {
    /**
     * The list is static and shared by every test, so setUp clears it after the warm-up call;
     * otherwise one test's strings would show up in the next.
     */
    private final List<String> got = TssNativeMethodImp.strs;
    private Activity game;

    @Before
    public void setUp() {
        // the runtime keeps the first test's application in statics
        ReflectionHelpers.setStaticField(TssSdkRuntime.class, "m_context", null);
        ReflectionHelpers.setStaticField(TssSdkRuntime.class, "m_packageInfo", null);
        // With this executor, AsyncTask background work runs inline on the calling thread, so the
        // checks need not wait for a pool thread to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // TssSdkRuntime.getCurrentActivity prefers this field (see TssSdkRuntimeTest), so the
        // bridge's dialogs and intents land in game.
        UnityPlayer.currentActivity = game;
        // Its own screen_on string is wiped by the clear below, so each test sees only what its
        // own calls produce.
        TssJavaMethod.isScreenOn(); // loads the bridge
        got.clear();
    }

    /**
     * Nulls the cached implementation and runs the private init again, so init chooses anew each
     * time; returns whatever object init stored.
     */
    private static Object reinit() {
        ReflectionHelpers.setStaticField(TssJavaMethod.class, "m_methodImp", null);
        ReflectionHelpers.callStaticMethod(TssJavaMethod.class, "init");
        return ReflectionHelpers.getStaticField(TssJavaMethod.class, "m_methodImp");
    }

    @Test
    public void builtInImplementationUnlessTheUpdateIsNewer() throws Exception {
        assertSame(TssJavaMethodImp.class, reinit().getClass());
        File files = new File(TssSdkRuntime.getPackageInfo().applicationInfo.dataDir, "files");
        files.mkdirs();
        // Writes files/tp2up.jar with a version.txt holding 1.7.1.398485. The test's name says
        // init takes the update only when it is newer; here init still keeps the built-in class.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(files, "tp2up.jar")))) {
            jar.putNextEntry(new ZipEntry("version.txt"));
            jar.write("1.7.1.398485".getBytes());
        }
        assertSame(TssJavaMethodImp.class, reinit().getClass());
        // Each init run adds one "*#06#, no update" string, so the two reinit calls give exactly
        // two.
        assertEquals(Arrays.asList("*#06#, no update", "*#06#, no update"), got);
    }

    @Test
    public void screenCertAndSystemFactsReachTheNativeSide() {
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // The two calls that follow show that isScreenOn reports the shadow's interactive flag:
        // first screen_on:false, then screen_on:true.
        shadowOf(power).setIsInteractive(false);
        TssJavaMethod.isScreenOn();
        shadowOf(power).setIsInteractive(true);
        TssJavaMethod.isScreenOn();
        // Gives the app a signing certificate whose modulus getCertModulus then reports as
        // cert_modulus:<MODULUS>.
        FakeSigningCert.install(game);
        TssJavaMethod.getCertModulus();
        TssJavaMethod.collectSysInfo();
        // collectSysInfo adds several java_cmd strings after these three. Only the first three are
        // compared exactly; after that, only the model line's presence and the final java_cmd:done
        // are checked.
        assertEquals(Arrays.asList("screen_on:false", "screen_on:true", "cert_modulus:" + FakeSigningCert.MODULUS), got.subList(0, 3));
        assertTrue(got.contains("java_cmd:model=" + Build.MODEL));
        assertEquals("java_cmd:done", got.get(got.size() - 1));
    }

    private ViewGroup content() {
        return game.findViewById(android.R.id.content);
    }

    private ViewGroup box() {
        // The newest box is the last child added to the content view, which also holds the game's
        // own views.
        return (ViewGroup) content().getChildAt(content().getChildCount() - 1);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View button(ViewGroup box, int i) {
        // The buttons sit in the box's last child: index 0 is the positive button and 1 the
        // negative, as the custom box test shows.
        return ((ViewGroup) box.getChildAt(box.getChildCount() - 1)).getChildAt(i);
    }

    @Test
    public void simpleMessageBoxShowsTheTextAndTheFlagKeepsItOpen() {
        // Simple form, showMsgBox|<id>|<text>. Clicking its only button removes the box from the
        // content view.
        TssJavaMethod.sendCmd("showMsgBox|1|Cheat found");
        assertEquals("Cheat found", text(box().getChildAt(1)));
        button(box(), 0).performClick();
        assertEquals(0, content().getChildCount());

        // A trailing true keeps the box up after the click, so it is removed by hand before the
        // next case.
        TssJavaMethod.sendCmd("showMsgBox|2|Cheat found|true");
        button(box(), 0).performClick();
        assertEquals(1, content().getChildCount());
        content().removeAllViews();

        // Four fields after the command match neither the simple form's two or three nor the
        // custom form's nine, so no box appears.
        TssJavaMethod.sendCmd("showMsgBox|3|a|b|c");
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void customMessageBoxHasTitleButtonsAndLink() {
        // Custom form: id, title, message, positive and negative texts, link text, link URL, then
        // two more fields.
        String cmd = "showMsgBox|8|Title|Message|OK|Cancel|Help|http://localhost/help|0|false";
        TssJavaMethod.sendCmd(cmd);
        ViewGroup box = box();
        assertEquals(Arrays.asList("Title", "Message", "Help", "OK", "Cancel"), Arrays.asList(text(box.getChildAt(0)),
                text(box.getChildAt(1)), text(box.getChildAt(2)), text(button(box, 0)), text(button(box, 1))));
        // The link opens its URL through an activity intent, which Robolectric records instead of
        // starting.
        box.getChildAt(2).performClick();
        assertEquals("http://localhost/help", shadowOf(game).getNextStartedActivity().getDataString());
        button(box, 1).performClick();
        assertEquals(0, content().getChildCount());
        // The same command again; this time the positive button closes the box.
        TssJavaMethod.sendCmd(cmd);
        button(box(), 0).performClick();
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void servicesAndApkPathAreSent() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName("com.example", "com.example.Watch");
        // The ActivityManager shadow returns just this one running service.
        shadowOf(game.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        TssJavaMethod.sendCmd("getservices");
        TssJavaMethod.sendCmd("getapk");
        // The service is sent in the form ComponentName.flattenToShortString gives,
        // package/.ShortClass; getapk sends the app's code path.
        assertEquals(Arrays.asList("services:com.example/.Watch", "apk_path:" + game.getPackageCodePath()), got);
    }

    @Test
    public void bugtraceFeatureSendsTheTraceAndHandsOn() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            // Neither feature:bugtrace:99 nor an unrelated command changes the default handler;
            // only feature:bugtrace:100 replaces it.
            TssJavaMethod.sendCmd("feature:bugtrace:99");
            TssJavaMethod.sendCmd("whatever");
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
            TssJavaMethod.sendCmd("feature:bugtrace:100");
            RuntimeException boom = new RuntimeException("boom");
            // Calls the new handler directly rather than crashing a thread. It records one
            // bugtrace string carrying the exception's trace, and it hands the same throwable to
            // the handler it replaced.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(1, got.size());
            assertTrue(got.get(0), got.get(0).startsWith("bugtrace:") && got.get(0).contains("RuntimeException: boom"));
            assertEquals(Collections.singletonList(boom), handedOn);
        } finally {
            // The default handler is process-wide, so it is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
