package com.tencent.tersafe2;

/** The native security library's side: it receives commands and strings from Java. */
public interface ITssNativeMethod {
	int sendCmd(String cmd);

	int sendStr(String str);
}
