/*
 * Tests how WXEntryActivity handles requests coming in from WeChat, using intents built by
 * WeChatIntents.request. A GetMessageFromWX request launches UnityPlayerActivity and finishes the
 * entry activity. A ShowMessageFromWX request that carries an app-extend object toasts its
 * extInfo, and one that carries a text object does neither.
 */
package com.galrodex.yxsm.raldevel.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galrodex.example.WeChatIntents;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private WXEntryActivity start(Intent intent) {
        // The looper is idled after setup, so the activity start and the toast posted from the
        // entry's handler exist before the asserts.
        ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return c.get();
    }

    private Intent show(WXMediaMessage.IMediaObject media) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // The media object is wrapped in a WXMediaMessage, the form ShowMessageFromWX carries.
        req.message = new WXMediaMessage(media);
        return WeChatIntents.request(app, WXEntryActivity.class, req);
    }

    @Test
    public void weChatRequestsOpenTheGameOrShowTheAppMessage() {
        WXEntryActivity a = start(WeChatIntents.request(app, WXEntryActivity.class, new GetMessageFromWX.Req()));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The cast picks the (String, String) constructor over the overload taking bytes;
        // "level=3" is the extInfo that gets toasted.
        start(show(new WXAppExtendObject("level=3", (String) null)));
        assertEquals("level=3", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so the null check below sees only what the text message does.
        ShadowToast.reset();
        start(show(new WXTextObject("hello")));
        assertNull(ShadowToast.getLatestToast());
        // A text message neither toasts nor starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
