/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine that loads this plug-in is not
 * rebuilt). It holds the game's current activity and keeps every message the plug-in sends to the
 * game, so a run can print or read them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {game object, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("Unity", obj + "." + method + "(" + msg + ")");
        synchronized (messages) {
            messages.add(new String[]{obj, method, msg});
        }
    }
}
