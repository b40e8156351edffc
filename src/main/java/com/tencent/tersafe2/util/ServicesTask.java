/*
 * Asks ActivityManager for up to 100 running services and sends their short component names,
 * comma-separated, to the native side as one services: string. It uses the activity given to the
 * constructor, or the SDK's app context when that is null; the execute params are ignored. On any
 * failure only the exception text is sent, under *#06#:, and no services string goes out.
 */
package com.tencent.tersafe2.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import com.tencent.tersafe2.TssNativeMethod;
import com.tencent.tersafe2.TssSdkRuntime;

import java.util.List;

/** Sends the running services to the native side ("services:<pkg/class>,..."). */
public class ServicesTask extends AsyncTask<Context, Void, Void> {
	private final Activity m_activity;

	public ServicesTask(Activity activity) {
		m_activity = activity;
	}

	@Override
	protected Void doInBackground(Context... params) {
		Context context = m_activity != null ? m_activity : TssSdkRuntime.getAppContext();
		StringBuilder services = new StringBuilder("services:");
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
			for (int i = 0; i < list.size(); i++) {
				if (i > 0)
					services.append(',');
				services.append(list.get(i).service.flattenToShortString());
			}
		} catch (Throwable e) {
			TssNativeMethod.sendStr("*#06#:" + e.toString());
			return null;
		}
		TssNativeMethod.sendStr(services.toString());
		return null;
	}
}
