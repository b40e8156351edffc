/*
 * Tests that WXPayEntryActivity turns a WeChat PayResp into a message for the game and closes both
 * itself and an SDK activity registered in DodCache. deliver builds the two activities and returns
 * the first UnityPlayer message, or null if none was sent. payResult wraps an errCode in a
 * PayResp, and assertCancel checks the onPayCancel code and msg. errCode 0 succeeds, -2 is a user
 * cancel, -4 is auth denied and -1 is a plain failure that carries the code as msg. A request
 * instead of a response still closes both activities but tells the game nothing.
 */
package com.galrodex.yxsm.raldevel.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.galrodex.example.WeChatIntents;
import com.galrodex.raldevel.util.DodCache;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the entry activity with WeChat's intent beside an open SDK page; both must finish. */
    private String[] deliver(Intent intent) {
        // An activity added through addActivityRef must be finished by the entry activity, which
        // the assert below checks.
        Activity sdkPage = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        DodCache.getInstance().addActivityRef(sdkPage);
        // Clears the messages the Unity activity sent at startup, so only the entry activity's
        // message is returned.
        UnityPlayer.messages.clear();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        assertTrue(sdkPage.isFinishing());
        assertTrue(entry.isFinishing());
        // null means the game was told nothing.
        return UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.get(0);
    }

    private String[] payResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return deliver(WeChatIntents.response(app, WXPayEntryActivity.class, resp));
    }

    private void assertCancel(int errCode, String code, String msg) throws Exception {
        String[] m = payResult(errCode);
        assertEquals("onPayCancel", m[1]);
        JSONObject told = new JSONObject(m[2]);
        assertEquals(code, told.getString("code"));
        assertEquals(msg, told.getString("msg"));
    }

    @Test
    public void weChatPayResultsReachTheGame() throws Exception {
        assertEquals("onPaySuccess", payResult(0)[1]);
        assertCancel(-2, "raldevel_pay_user_cancel", "");
        assertCancel(-4, "raldevel_pay_wx_auth_denied", "");
        // Only the generic failure puts the errCode in msg; the named cancels leave msg empty.
        assertCancel(-1, "raldevel_pay_failed", "-1");
        // A non-pay request still closes both activities but sends no message.
        assertEquals(null, deliver(WeChatIntents.request(app, WXPayEntryActivity.class, new GetMessageFromWX.Req())));
    }
}
