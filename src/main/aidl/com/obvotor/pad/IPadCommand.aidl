package com.obvotor.pad;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.PadInfo;

/** What a client asks of the pad service (GamePadService.onBind). */
interface IPadCommand {
    void registerCallback(IPadCallback callback, String mac);
    void unRegisterCallback(IPadCallback callback, String mac);
    int execCommand(int command, String mac, in byte[] data);
    PadInfo[] getPadList();
    boolean isKeysDown(int deviceId, in int[] keys);
    boolean setName(String mac, in byte[] config);
    boolean ota(String mac, in byte[] config);
    boolean setVibrate(int id, float left, float right);
    boolean setMode(String mac, byte mode);
    boolean setMotor(int id, int left, int right);
    boolean setLight(int id, byte rgb, byte r, byte g);
}
