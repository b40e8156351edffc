/*
 * Checks that sending a message to the game records the target object, the method name and the
 * JSON object as its compact text.
 */
package com.galrodex.platform;

import static org.junit.Assert.assertArrayEquals;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformInterfaceTest {

    @Test
    public void messageReachesTheGameAsJsonText() throws Exception {
        // UnityPlayer.messages is static, so messages from earlier tests would otherwise come
        // before this one at index 0.
        UnityPlayer.messages.clear();
        PlatformInterface.sendU3dMessage("onTest", new JSONObject("{\"a\":1}"));
        assertArrayEquals(new String[]{PlatformInterface.U3D_OBJECT_NAME, "onTest", "{\"a\":1}"},
                UnityPlayer.messages.get(0));
    }
}
