package com.tencent.tersafe2;

import android.app.Activity;

import com.tencent.tersafe2.dialog.MessageDialog;

/**
 * A MessageDialog on the current activity: title, message, button1 (OK) and button2 (cancel, none
 * when empty), extra1/extra2 as link text and url when both are set; flag keeps it open on a click.
 */
public class CustomMsgBox {
	public void show(byte[] title, byte[] message, byte[] button1, byte[] button2, final boolean flag, int style, byte[] extra1, byte[] extra2) {
		final Activity activity = TssSdkRuntime.getCurrentActivity();
		if (activity == null)
			return;
		final String t = new String(title), m = new String(message), b1 = new String(button1), b2 = new String(button2);
		final String linkText = new String(extra1), linkUrl = new String(extra2);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageDialog dialog = new MessageDialog(activity);
				dialog.keepOpen = flag;
				if (linkText.length() > 0 && linkUrl.length() > 0)
					dialog.showWithLink(t, m, b1, b2, linkText, linkUrl, null);
				else
					dialog.show(t, m, b1, b2, null);
				if (b2.length() == 0)
					dialog.setSingleButton(b1, null);
			}
		});
	}
}
