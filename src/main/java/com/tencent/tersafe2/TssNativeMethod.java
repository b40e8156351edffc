package com.tencent.tersafe2;

public class TssNativeMethod {
	private static ITssNativeMethod m_methodImp;

	static {
		init();
	}

	private static void init() {
		if (m_methodImp == null) {
			try {
				String str = "com.tencent.tersafe2.TssNativeMethodImp";
				Class loadedClass = EasyJNI.loadClass(str);
				if (loadedClass != null)
					m_methodImp = (ITssNativeMethod)loadedClass.newInstance();
			} catch (Exception e) {
			}
			ITssNativeMethod current = m_methodImp;
		}
	}

	public static int logException(Exception e) {
		String str = "*#06#:" + e.toString();
		return sendStr(str);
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
