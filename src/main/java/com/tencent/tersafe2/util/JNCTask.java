/*
 * On a background thread it sends a fixed series of device facts to the native side, one string
 * each, and then always sends the done marker. If any step throws, the remaining facts are skipped
 * and the exception text goes out under the *#06#: prefix before done. The execute params are
 * ignored; the context comes from the constructor.
 */
package com.tencent.tersafe2.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;

import com.tencent.tersafe2.TssNativeMethod;

/** Collects system facts for the native side ("java_cmd:<name>=<value>"), then "java_cmd:done". */
public class JNCTask extends AsyncTask<Context, Void, Void> {
	private final Context m_context;

	public JNCTask(Context context) {
		m_context = context;
	}

	@Override
	protected Void doInBackground(Context... params) {
		try {
			TssNativeMethod.sendStr("java_cmd:package=" + m_context.getPackageName());
			TssNativeMethod.sendStr("java_cmd:model=" + Build.MODEL);
			TssNativeMethod.sendStr("java_cmd:manufacturer=" + Build.MANUFACTURER);
			TssNativeMethod.sendStr("java_cmd:release=" + Build.VERSION.RELEASE);
			TssNativeMethod.sendStr("java_cmd:sdk=" + Build.VERSION.SDK_INT);
			TssNativeMethod.sendStr("java_cmd:debugger=" + Debug.isDebuggerConnected());
		} catch (Throwable e) {
			TssNativeMethod.sendStr("*#06#:" + e.toString());
		}
		TssNativeMethod.sendStr("java_cmd:done");
		return null;
	}
}
