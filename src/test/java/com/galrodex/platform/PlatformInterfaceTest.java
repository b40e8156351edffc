package com.galrodex.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.util.ToastUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformInterfaceTest {

    @Test
    public void messageReachesTheGameAsJsonText() throws Exception {
        UnityPlayer.messages.clear();
        PlatformInterface.sendU3dMessage("onTest", new JSONObject("{\"a\":1}"));
        assertArrayEquals(new String[]{PlatformInterface.U3D_OBJECT_NAME, "onTest", "{\"a\":1}"},
                UnityPlayer.messages.get(0));
    }

    @Test
    public void loginSuccessToastShowsItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        ToastUtil.getInstance(app).showLoginSuccessToast("Welcome");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowToast.getLatestToast().getView()
                .findViewById(ResourceUtils.getId(app, "toast_message"));
        assertEquals("Welcome", message.getText().toString());
    }
}
