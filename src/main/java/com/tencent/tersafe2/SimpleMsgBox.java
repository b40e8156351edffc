package com.tencent.tersafe2;

import android.app.Activity;

import com.tencent.tersafe2.dialog.MessageDialog;

/** A message with one OK button on the current activity; flag keeps it open after OK. */
public class SimpleMsgBox {
	public static void show(final String message, final boolean flag) {
		final Activity activity = TssSdkRuntime.getCurrentActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageDialog dialog = new MessageDialog(activity);
				dialog.keepOpen = flag;
				dialog.show(null, message, "OK", null, null);
			}
		});
	}
}
