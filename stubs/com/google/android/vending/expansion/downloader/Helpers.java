/*
 * Stand-in for the APK expansion downloader library's Helpers: where expansion files are saved
 * and the text of each download state (string resources in stubs/res).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** The file in the app's expansion folder, <shared storage>/Android/obb/<package>. */
    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
                + File.separator + c.getPackageName() + File.separator + fileName;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            default:
                return R.string.state_unknown;
        }
    }
}
