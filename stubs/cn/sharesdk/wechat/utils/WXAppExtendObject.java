/*
 * Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WXAppExtendObject (ShareSDK is not served):
 * the app-extend media of a WeChat message.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    /** The app's own information the message carries. */
    public String extInfo;
}
