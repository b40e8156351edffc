/*
 * Checks RefInvoke, which reaches static and instance members by class name through reflection,
 * private ones included. Also checks which activity TssSdkRuntime.getCurrentActivity chooses.
 */
package com.tencent.tersafe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TssSdkRuntimeTest {
    /**
     * Its members are private, so these calls pass only if RefInvoke makes them accessible.
     */
    static class Target {
        private static String hidden = "static";
        private final int secret = 7;

        private static String twice(String s) {
            return s + s;
        }
    }

    @Test
    public void refInvokeReachesPrivateMembersByClassName() throws Exception {
        String name = Target.class.getName();
        assertEquals("abab", RefInvoke.invokeStaticMethod(name, "twice", new Class[]{String.class}, new Object[]{"ab"}));
        assertEquals("static", RefInvoke.getStaticFieldObject(name, "hidden"));
        assertEquals(7, RefInvoke.getFieldObject(name, new Target(), "secret"));
        // The method is looked up on the Map interface and invoked on a singletonMap, so naming an
        // interface the object implements is enough.
        Collection<?> values = (Collection<?>) RefInvoke.invokeMethod("java.util.Map", "values",
                Collections.singletonMap("k", "v"), new Class[0], new Object[0]);
        assertEquals("[v]", values.toString());
    }

    /**
     * A class name that does not resolve surfaces as ClassNotFoundException rather than a null
     * result.
     */
    @Test(expected = ClassNotFoundException.class)
    public void refInvokeThrowsForAMissingClass() throws Exception {
        RefInvoke.getStaticFieldObject("com.example.Missing", "currentActivity");
    }

    @Test
    public void currentActivityIsUnitysElseTheFirstLiveOne() {
        UnityPlayer.currentActivity = null;
        // With no Unity activity set and no activity alive yet, the result is null.
        assertNull(TssSdkRuntime.getCurrentActivity());
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(first, TssSdkRuntime.getCurrentActivity());
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A UnityPlayerActivity wins over first, even though first is still alive.
        assertSame(unity, TssSdkRuntime.getCurrentActivity());
    }
}
