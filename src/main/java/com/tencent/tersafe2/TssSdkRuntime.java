/*
 * Finds the app context, package info and a current activity through reflection on platform
 * internals, caching the context and package info in static fields. Failures yield null instead of
 * throwing, and null results are not cached, so later calls try again.
 */
package com.tencent.tersafe2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Collection;

public class TssSdkRuntime {
	private static Context m_context = null;
	private static PackageInfo m_packageInfo = null;

	public static Context getAppContext() {
		if (m_context == null) {
			try {
				// Reads the application object from the running ActivityThread, because no context
				// is passed in.
				Object activityThread = RefInvoke.invokeStaticMethod("android.app.ActivityThread", "currentActivityThread", new Class[0], new Object[0]);
				m_context = (Context)RefInvoke.getFieldObject("android.app.ActivityThread", activityThread, "mInitialApplication");
			} catch (Exception e) {
				m_context = null;
			}
		}
		return m_context;
	}

	/**
	 * Tries the reflected static currentActivity field first and falls back to scanning the
	 * activity records.
	 */
	public static Activity getCurrentActivity() {
		Activity current = getUnity3dCurrentActivity();
		if (current == null)
	   		current = getFirstActivity();
		return current;
	}

	/**
	 * Returns dataDir plus "/files", or null on any Throwable, such as missing package info.
	 */
	public static String getFilesDir(Context context) {
	   	String ret = null;
		try {
			ret = getPackageInfo(context).applicationInfo.dataDir + File.separatorChar + "files";
		} catch (Throwable e) {
			
		}
		return ret;
	}

	/**
	 * Returns the first record with a non-null activity, in the order that the map's values
	 * produce. It returns null when there are none or when reflection fails, and logs the failure
	 * through TssNativeMethod.
	 */
	private static Activity getFirstActivity() {
		Activity ret = null;
		try{
		Object activityThread = RefInvoke.invokeStaticMethod("android.app.ActivityThread", "currentActivityThread", new Class[0], new Object[0]);
		Object activities = RefInvoke.getFieldObject("android.app.ActivityThread", activityThread, "mActivities");
		Collection records = (Collection)RefInvoke.invokeMethod("java.util.Map", "values", activities, new Class[0], new Object[0]);
		Object[] values = records.toArray();
		int i = 0;
		while (i < values.length) {
			Object record = values[i];
			if (record != null) {
				Object activity = RefInvoke.getFieldObject("android.app.ActivityThread$ActivityClientRecord", record, "activity");
				if (activity != null) {
					return (Activity)activity;
				}
			}
			i++;
		}
		}
		catch (Exception e) {
	        TssNativeMethod.sendStr("*#06#:" + e.toString()); 	
		}
		return ret;
	}

	public static PackageInfo getPackageInfo() {
		if (m_packageInfo == null)
			try {
				Context context = getAppContext();
				String packageName = context.getPackageName();
				if ((context != null) && (packageName != null)) {
					PackageManager packageManager = context.getPackageManager();
					if (packageManager != null)
					try {
					    m_packageInfo = packageManager.getPackageInfo(packageName, 0);
					}
					catch (Exception e) {
						m_packageInfo = null;
					}
				}
			} catch (Exception e) {
				m_packageInfo = null;
			}
		return m_packageInfo;
	}

	/**
	 * Not cached, unlike the no-argument form; each call queries the PackageManager with flags 0.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		if (packageManager != null) {
			try {
				packageInfo = packageManager.getPackageInfo(packageName, 0);
			} catch (Exception e) {
				packageInfo = null;
			}
		} 
		return packageInfo;
	}

	public static Activity getUnity3dCurrentActivity() {
		Activity ret = null;
		try {
			ret = (Activity)RefInvoke.getStaticFieldObject("com.unity3d.player.UnityPlayer", "currentActivity");
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
}
