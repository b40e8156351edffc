/*
 * Schedules local notifications as AlarmManager alarms that broadcast back to this receiver, which
 * then posts the title and text carried in the intent. Each caller id maps to one of 50
 * PendingIntent request codes, 1000 to 1049. Scheduling the same id again therefore replaces that
 * alarm, and clearAllNotification can rebuild and cancel every slot. onReceive drops the alert
 * when PushShareDataUtil.CanNotifyNowTime says no, and otherwise posts a notification that opens
 * the app's launch activity.
 */
package com.galrodex.xgame;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {

	public static void pushNotification (Context context, int id, String title, String content, int delay, boolean repeat)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);

		int notifyId = NOTIFY_START_ID + id;
		// Ids 0 to 49 are the slots clearAllNotification cancels. Negative ids are not rejected.
		if (notifyId >= NOTIFY_START_ID + MAX_NOTIFY_CNT)
		{
			Log.e(LogTag, "inviald notify id");
			return;
		}

		// Delay is in seconds, and multiplying by 1000L keeps the product in long range: delay
		// 3600 fires 3,600,000 ms after the current elapsed time. ELAPSED_REALTIME alarms do not
		// wake a sleeping device.
		long delayInMillis = SystemClock.elapsedRealtime() + delay * 1000L;
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this slot but swaps in the new
		// title and content.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (repeat) {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, delayInMillis, AlarmManager.INTERVAL_DAY, pendingIntent);//24小时
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, delayInMillis, pendingIntent);
		}
	}

	public static void clearAllNotification(Context context)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Extras are left out because they play no part in PendingIntent matching; the class and
		// request code alone identify each scheduled alarm.
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		int notifyId;
		for (int id = 0; id < MAX_NOTIFY_CNT; ++id) {
			notifyId = NOTIFY_START_ID + id;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (pendingIntent != null)
				alarmManager.cancel(pendingIntent);
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(LogTag, "Receve local notification");

		if (!PushShareDataUtil.CanNotifyNowTime(context)) {
			Log.e(LogTag, "activity is running now, no need notify local notification");
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = intent.getExtras();

		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// Random id from 1 to 10000, used both as the notification id and as the launch
		// PendingIntent's request code. It is unrelated to the alarm slot, so repeated alarms from
		// one slot post separate notifications unless two draws collide.
		int id = (int)(Math.random() * 10000) + 1;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, packageManager.getLaunchIntentForPackage(packageName), 0);

		String title = bundle.getString("title");
		String content = bundle.getString("content");

		Notification.Builder notificationBuilder = new Notification.Builder(context);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(content);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setSmallIcon(applicationInfo.icon);
		notificationBuilder.setWhen(System.currentTimeMillis());
		Notification notification = notificationBuilder.build();
		notification.defaults = Notification.DEFAULT_ALL;
		notificationManager.notify(id, notification);
	}

	private static final int MAX_NOTIFY_CNT = 50;     // 最多推送消息数量
	private static final int NOTIFY_START_ID = 1000;  // 推送消息的起始id
	private static final String LogTag = "Unity";            // Unity Log Tag
}
