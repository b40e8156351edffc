/*
 * Stand-in for the native security library's side of the anti-cheat bridge (the host library that
 * calls TssJavaMethod and receives TssNativeMethod's commands and strings is not rebuilt).
 * TssNativeMethod loads it by name. It logs and keeps everything it is sent and answers 0.
 */
package com.tencent.tersafe2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TssNativeMethodImp implements ITssNativeMethod {
    /** Commands received by sendCmd, oldest first. */
    public static final List<String> cmds = Collections.synchronizedList(new ArrayList<String>());

    /** Strings received by sendStr, oldest first. */
    public static final List<String> strs = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public int sendCmd(String cmd) {
        Log.i("TssNative", "sendCmd " + cmd);
        cmds.add(cmd);
        return 0;
    }

    @Override
    public int sendStr(String str) {
        Log.i("TssNative", "sendStr " + str);
        strs.add(str);
        return 0;
    }
}
