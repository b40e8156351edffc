package com.tencent.tersafe2;

import android.content.Context;
import android.os.AsyncTask;

/** Sends the path of the app's APK to the native side ("apk_path:<path>"). */
public class GetApkTask extends AsyncTask<Context, Void, Void> {
	private final Context m_context;

	public GetApkTask(Context context) {
		m_context = context;
	}

	@Override
	protected Void doInBackground(Context... params) {
		TssNativeMethod.sendStr("apk_path:" + m_context.getPackageCodePath());
		return null;
	}
}
