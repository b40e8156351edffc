/*
 * Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WXMediaMessage (ShareSDK is not served): the
 * message of a WeChat request, as WechatHandlerActivity hands it on.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    /** The media the message carries (a WXAppExtendObject for app messages), or null. */
    public Object mediaObject;
}
