/*
 * Process-wide toast helper: one ToastUtil that keeps the context from its first creation, and one
 * static Toast that showToast and showToastShort reuse by swapping its text. getInstance has to
 * run first, because it creates the shared toast that showToastShort relies on.
 * showLoginSuccessToast instead inflates a custom layout into a new Toast each time. Exceptions
 * are printed and swallowed.
 */
package com.galrodex.raldevel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 控制Toast显示
 * 
 */
@SuppressLint("ShowToast")
public class ToastUtil {

	private Context mContext;
	private static Toast toast ;
	private static ToastUtil toastUtil;
	private String mMsg = "";
	/**
	 * A zero-length array used only as a lock object.
	 */
	private static byte[] sync = new byte[0];

	private ToastUtil(Context context) {
		this.mContext = context;

	}

	/**
	 * 获取ToastUtil实例
	 * 
	 * @return
	 */
	public static ToastUtil getInstance(Context context) {
		// The instance keeps the context from the call that created it; later contexts are used
		// only to create the shared toast when it is missing.
		if (toastUtil == null)
			synchronized (sync) {
				toastUtil = new ToastUtil(context);
			}
		if (toast == null) {
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		return toastUtil;
	}

	synchronized public void showToast(String msg) {
		try {
			if (null == msg || msg.isEmpty())
				return;
			if(msg.equals(mMsg))
				return;
			if (toast == null)
				toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
			else {
				toast.setText(msg);
			}
			// Placed at the top of the screen, 50 pixels down.
			toast.setGravity(Gravity.TOP, 0, 50);
			
			toast.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 传入字符串资源id
	 * 
	 * @param resId
	 */
	synchronized public void showToast(int resId) {
		try {
			showToast(mContext.getResources().getString(resId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToastShort(String msg) {
		try {
			if (!mMsg.equals(msg))
				toast.setText(msg);
			// Before getInstance has created the shared toast this throws, and the catch hides the
			// failure.
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToastShort(int resId) {
		try {
			showToastShort(mContext.getResources().getString(resId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 成功登录时的吐司
	 * 
	 * @param msg
	 */
	public void showLoginSuccessToast(String msg) {
		try {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(
					ResourceUtils.getLayoutId(mContext, "dod_login_success_toast"), null);
			TextView message = (TextView) view
					.findViewById(ResourceUtils.getId(mContext, "toast_message"));
			message.setText(msg);
			// A local Toast, separate from the shared one, so the login message doesn't replace
			// the shared toast's text.
			Toast toast = new Toast(mContext);
			toast.setGravity(Gravity.TOP, 0, 10);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(view);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
