/*
 * Stand-in for com.ta.utdid2.android.utils.StringUtils (a utility class of a device-id library that
 * no served artifact holds). Only the member the plug-in calls.
 */
package com.ta.utdid2.android.utils;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
