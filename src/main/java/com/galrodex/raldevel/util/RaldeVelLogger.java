/*
 * Static logging switch around android.util.Log: info and debug messages pass only while a shared
 * flag is on, while warnings and errors are always written. The flag starts off and is set either
 * directly or from a boolean "RaldeVel-Debug" entry in the application's manifest meta-data.
 */
package com.galrodex.raldevel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 控制Log
 */
public class RaldeVelLogger {

    public static final String Tag = "RaldeVel";
    private static boolean ENABLE_DEBUG = false;
    public static void i(String tag, String msg) {
        if (ENABLE_DEBUG) {
            Log.i(tag, msg);
        }
    }
    public static void d(String tag, String msg) {
        if (ENABLE_DEBUG) {
            Log.d(tag, msg);
        }
    }
    public static void e(String tag, String msg) {
            Log.e(tag, msg);
    }
    public static void w(String tag, String msg) {
            Log.w(tag, msg);
    }

    public static void setDebugOpen(boolean debug) {
        ENABLE_DEBUG = debug;
    }

    public static void setDebugOpen(Context context) {
        if(context==null){
            return;
        }
        try {
            ApplicationInfo info=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getBoolean reads a missing key as false; a missing meta-data bundle throws
            // here instead, and the catch leaves the flag as it was.
            boolean debug =info.metaData.getBoolean("RaldeVel-Debug");
            // Written with Log.d directly, so it appears even while debug logging is off.
            Log.d(Tag,"raldeVel-debug:"+debug);
            ENABLE_DEBUG = debug;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
