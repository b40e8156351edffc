/*
 * Tests LocalNotificationReceiver through Robolectric's AlarmManager and NotificationManager.
 * pushNotification schedules an ELAPSED_REALTIME alarm whose PendingIntent request code is 1000
 * plus the id and which repeats daily when the last flag is true; ids past the last allowed one
 * are not scheduled. clearAllNotification cancels the alarms and any posted notifications. A fired
 * alarm posts a notification only while the app process is not in the foreground, which
 * setForeground fakes through the ActivityManager shadow.
 */
package com.galrodex.xgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

    private Application app;
    /**
     * Shadow view of the alarm service, used to list, inspect and fire scheduled alarms.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setForeground(boolean foreground) {
        // A process entry for this app's own pid, so the receiver's foreground check finds it.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the running-process list the ActivityManager reports with just this entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void schedulesOnceOrDailyAndRefusesIdsPastTheLast() {
        // The arguments are id, title, text, delay in seconds and a repeat flag; 2592000 s is 30
        // days.
        LocalNotificationReceiver.pushNotification(app, 3, "Energy", "Full", 2592000, false);
        LocalNotificationReceiver.pushNotification(app, 4, "Daily", "Gift", 60, true);
        // Id 50 is refused, so only two alarms end up scheduled.
        LocalNotificationReceiver.pushNotification(app, 50, "Late", "Refused", 60, false);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            int requestCode = shadowOf(alarm.operation).getRequestCode();
            // Request codes are 1000 plus the id: 3 gives 1003 and 4 gives 1004.
            assertTrue(requestCode == 1003 || requestCode == 1004);
            // The daily alarm repeats every INTERVAL_DAY, and the one-shot alarm has interval 0.
            assertEquals(requestCode == 1004 ? AlarmManager.INTERVAL_DAY : 0, alarm.interval);
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
            // 2592000 s is 2592000000 ms, above Integer.MAX_VALUE of 2147483647, so the offset has
            // to be computed as a long.
            if (requestCode == 1003) {
                // 30 days ahead, not wrapped into the past
                assertEquals(SystemClock.elapsedRealtime() + 2592000000L, alarm.triggerAtTime);
            }
        }

        // Clearing cancels every scheduled alarm, the repeating one included.
        LocalNotificationReceiver.clearAllNotification(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmNotifiesOnlyWhileTheGameIsInTheBackground() {
        setForeground(false);
        LocalNotificationReceiver.pushNotification(app, 3, "Energy", "Full", 60, false);
        // Firing sends the alarm's PendingIntent, and idling the main looper lets the receiver
        // run.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.getActiveNotifications().length);
        // The posted notification keeps the title and text passed to pushNotification.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy", shadowOf(posted).getContentTitle());
        assertEquals("Full", shadowOf(posted).getContentText());

        LocalNotificationReceiver.clearAllNotification(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Clearing also removes the notification already posted.
        assertEquals(0, notifications.getActiveNotifications().length);

        // The same alarm fired while in the foreground posts nothing.
        setForeground(true);
        LocalNotificationReceiver.pushNotification(app, 3, "Energy", "Full", 60, false);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
