/*
 * Stand-in for the Unity game's launch activity: the host declares it as the app's launcher, so
 * the plug-in's notifications and WeChat entry can open the game. It only makes itself Unity's
 * current activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
