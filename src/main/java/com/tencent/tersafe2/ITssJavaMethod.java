package com.tencent.tersafe2;

/** What the native security library asks of the Java side (see TssJavaMethod). */
public interface ITssJavaMethod {
	void collectSysInfo();

	void getCertModulus();

	void isScreenOn();

	void sendCmd(String cmd);
}
