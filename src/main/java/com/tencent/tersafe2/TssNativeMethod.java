/*
 * Forwards strings and commands to an implementation loaded by class name when the class loads. If
 * loading fails, every send returns -1.
 */
package com.tencent.tersafe2;

public class TssNativeMethod {
	private static ITssNativeMethod m_methodImp;

	static {
		init();
	}

	private static void init() {
		if (m_methodImp == null) {
			try {
				Class loadedClass = EasyJNI.loadClass("com.tencent.tersafe2.TssNativeMethodImp");
				if (loadedClass != null)
					m_methodImp = (ITssNativeMethod)loadedClass.newInstance();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The exception text is prefixed and sent as a plain string, so its result is sendStr's
	 * result.
	 */
	public static int logException(Exception e) {
		return sendStr("*#06#:" + e.toString());
	}

	public static int sendCmd(String cmd) {
		if (m_methodImp != null)
			return m_methodImp.sendCmd(cmd);
		return -1;
	}

	public static int sendStr(String str) {
		if (m_methodImp != null)
			return m_methodImp.sendStr(str);
		return -1;
	}
}
