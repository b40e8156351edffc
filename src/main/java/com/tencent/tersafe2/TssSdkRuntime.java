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
				Object m_temp = RefInvoke.invokeStaticMethod("android.app.ActivityThread", "currentActivityThread", new Class[0], new Object[0]);
				m_context = (Context)RefInvoke.getFieldObject("android.app.ActivityThread", m_temp, "mInitialApplication");
			} catch (Exception m_temp) {
				m_context = null;
			}
		}
		return m_context;
	}

	public static Activity getCurrentActivity() {
		Activity m_current = getUnity3dCurrentActivity();
		if (m_current == null)
	   		m_current = getFirstActivity();
		return m_current;
	}

	public static String getFilesDir(Context context) {
	   	String ret = null;
		try {
			ret = getPackageInfo(context).applicationInfo.dataDir + File.separatorChar + "files";
		} catch (Throwable e) {
			
		}
		return ret;
	}

	private static Activity getFirstActivity() {
		Activity ret = null;
		try{
		Object m_temp = RefInvoke.invokeStaticMethod("android.app.ActivityThread", "currentActivityThread", new Class[0], new Object[0]);
		m_temp = RefInvoke.getFieldObject("android.app.ActivityThread", m_temp, "mActivities");
		Collection m_temp2 = (Collection)RefInvoke.invokeMethod("java.util.Map", "values", m_temp, new Class[0], new Object[0]);
		Object[] m_values = m_temp2.toArray();
		int i = 0;
		while (i < m_values.length) {
			Object m_value = m_values[i];
			if (m_value != null) {
				Object m_activity = RefInvoke.getFieldObject("android.app.ActivityThread$ActivityClientRecord", m_value, "activity");
				if (m_activity != null) {
					return (Activity)m_activity;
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
				Context m_context = getAppContext();
				String m_packageName = m_context.getPackageName();
				if ((m_context != null) && (m_packageName != null)) {
					PackageManager m_packageManager = m_context.getPackageManager();
					if (m_packageManager != null)
					try {
					    m_packageInfo = m_packageManager.getPackageInfo(m_packageName, 0);
					}
					catch (Exception m_exception) {
						m_packageInfo = null;
					}
				}
			} catch (Exception e) {
				m_packageInfo = null;
			}
		return m_packageInfo;
	}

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
		Activity m_ret = null;
		try {
			m_ret = (Activity)RefInvoke.getStaticFieldObject("com.unity3d.player.UnityPlayer", "currentActivity");
		} catch (Exception m_exception2) {
			m_ret = null;
		}
		return m_ret;
	}
}
