package com.galrodex.example;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Plays WeChat's part: the intent the WeChat app starts an app's wxapi activity with, carrying a
 * request or response in the served SDK's own bundle form, signed as WeChat signs it.
 */
public class WeChatIntents {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final int SDK_VERSION = 0x28000000;

    public static Intent request(Context context, Class<?> activity, BaseReq req) {
        Bundle extras = new Bundle();
        req.toBundle(extras);
        return fromWeChat(context, activity, extras);
    }

    public static Intent response(Context context, Class<?> activity, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return fromWeChat(context, activity, extras);
    }

    private static Intent fromWeChat(Context context, Class<?> activity, Bundle extras) {
        Intent intent = new Intent(context, activity).putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_appPackage", WECHAT_PACKAGE);
        intent.putExtra("_mmessage_sdkVersion", SDK_VERSION);
        intent.putExtra("_mmessage_content", (String) null);
        // the SDK checks the MD5 of characters 1..8 of content + sdk version + package + salt
        String signed = ("" + SDK_VERSION + WECHAT_PACKAGE + "mMcShCsTr").substring(1, 9);
        intent.putExtra("_mmessage_checksum", md5Hex(signed).getBytes());
        return intent;
    }

    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
