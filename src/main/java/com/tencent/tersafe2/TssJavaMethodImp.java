/*
 * Carries out the commands and queries forwarded by TssJavaMethod, and reports results back as
 * prefixed strings through TssNativeMethod.sendStr. Message-box commands are parsed from a
 * pipe-separated form. Service, APK and system-info requests start background tasks bound to the
 * app context or the current activity.
 */
package com.tencent.tersafe2;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import com.tencent.tersafe2.bugtrace.SetupBugtrace;
import com.tencent.tersafe2.util.CertUtil;
import com.tencent.tersafe2.util.JNCTask;
import com.tencent.tersafe2.util.ServicesTask;

public class TssJavaMethodImp implements ITssJavaMethod {
	/**
	 * Static guard shared by all instances, so a second message-box command arriving while one is
	 * being shown is ignored.
	 */
	private static Boolean running = false;
	/**
	 * Always returns false. For example, "showMsgBox|2|hello|true" splits into count 2 and args
	 * [hello, true], which gives SimpleMsgBox.show("hello", true). Count 8 builds a custom box
	 * from eight args, and any other count returns early after clearing the guard.
	 */
	private boolean execShowMsgBox(String cmd)  {
		if (running)
			return false;
		running = true;
		// format: name|count|arg0|arg1|...
		String[] parts = cmd.split("\\|");
		String name = parts[0];
		int count = Integer.parseInt(parts[1]);
		String[] args = new String[count];
		for (int i = 0; i < count; i++) {
			args[i] = parts[(i + 2)];
		}
		try {
			if (name.equals("showMsgBox")) {
				if (count == 1) {
					SimpleMsgBox.show(args[0], false);
				} else if (count == 2) {
					SimpleMsgBox.show(args[0], Boolean.parseBoolean(args[1]));
				} else if (count != 8) {
					running = false;
					return false;
				} else {
					// Args 6 and 7 are parsed before the MsgBoxData is filled, so a bad number or
					// flag skips the box entirely.
					int style = Integer.parseInt(args[6]);
					boolean flag = Boolean.parseBoolean(args[7]);
					MsgBoxData data = new MsgBoxData();
					data.title = args[0].getBytes();
					data.message = args[1].getBytes();
					data.button1 = args[2].getBytes();
					data.button2 = args[3].getBytes();
					data.extra1 = args[4].getBytes();
					data.extra2 = args[5].getBytes();
					data.style = style;
					data.flag = flag;
					try {
						new CustomMsgBox().show(data.title, data.message, data.button1, data.button2, data.flag, data.style, data.extra1, data.extra2);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		running = false;
		return false;
	}

	private void procGetApkCmd() {
		Context context = TssSdkRuntime.getAppContext();
		if (context == null)
			TssNativeMethod.sendStr("*#06#:context==null");
		else
			new GetApkTask(context).execute(new Context[0]);
	}

	@Override
	public void collectSysInfo() {
		Context context = TssSdkRuntime.getAppContext();
		if (context == null) {
			TssNativeMethod.sendStr("java_cmd:done");
			return;
		} else {
			new JNCTask(context).execute(new Context[0]);
		}
	}

	@Override
	public void getCertModulus() {
		TssNativeMethod.sendStr("cert_modulus:" + CertUtil.getModulus());
	}

	/**
	 * Sends exactly one reply. It is false when there is no context or when the power service call
	 * throws.
	 */
	@Override
	public void isScreenOn() {
		Context context = TssSdkRuntime.getAppContext();
		boolean screenOn = false;
		if (context != null) {
			try {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				screenOn = powerManager.isScreenOn();
			} catch (Throwable e) {
			}
		}
		TssNativeMethod.sendStr("screen_on:" + screenOn);
	}

	/**
	 * The substring check for "showMsgBox" is tested first, so it wins over every other form. For
	 * example, "feature:bugtrace:100" enables bug tracing. "getapk" is only reached when the
	 * command holds no "feature" substring.
	 */
	@Override
	public void sendCmd(String cmd) {
		if (cmd != null) {
			if (cmd.contains("showMsgBox"))
				execShowMsgBox(cmd);
			else if (cmd.equals("getservices")) {
				Activity ui = TssSdkRuntime.getCurrentActivity();
				new ServicesTask(ui).execute(new Context[] { ui });
			} else {
				if (cmd.contains("feature")) {
					String[] parts = cmd.split(":");
					if ((parts[1].equals("bugtrace")) && (Integer.parseInt(parts[2]) == 100)) {
						SetupBugtrace.setupBugtrace();
						return;
					}
				} else if (cmd.equals("getapk")) {
					procGetApkCmd();
				}
			}
		}
	}
}
