/*
 * Decides whether a local notification may be shown now by scanning the running process list for
 * this app in the foreground.
 */
package com.galrodex.xgame;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class PushShareDataUtil {

    /**
     * A local notification is shown only while this app's process is not in the foreground.
     */
    public static boolean CanNotifyNowTime(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // When there is no process list to check, notifying is allowed.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // A process matches by pid or by a process name equal to the package name. Only
            // IMPORTANCE_FOREGROUND blocks notifying, so a visible or service importance still
            // allows it.
            if ((info.pid == Process.myPid() || context.getPackageName().equals(info.processName))
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false;
            }
        }
        return true;
    }
}
