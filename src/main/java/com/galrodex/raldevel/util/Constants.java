/*
 * Payment settings: the WeChat app id and fixed ids that name three payment platforms.
 */
package com.galrodex.raldevel.util;

/**
 * 支付相关设置与支付平台
 */
public class Constants {

	/** 微信开放平台的应用id（接入时设置） */
	public static String WX_APP_ID = "wx0000000000000000";

	public static final String PLATFORM_WX = "wx";
	public static final String PLATFORM_ALIPAY = "alipay";
	public static final String PLATFORM_GOOGLE = "google";
}
