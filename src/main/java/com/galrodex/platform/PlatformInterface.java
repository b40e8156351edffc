package com.galrodex.platform;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Sends the plug-in's results to the game object that listens for them on the Unity side.
 */
public class PlatformInterface {

    public static final String U3D_OBJECT_NAME = "PlatformInterface";

    public static void sendU3dMessage(String method, JSONObject data) {
        UnityPlayer.UnitySendMessage(U3D_OBJECT_NAME, method, data.toString());
    }
}
