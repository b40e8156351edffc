package com.obvotor.pad;

import com.obvotor.pad.IPadCallback;
import com.obvotor.pad.PadInfo;

/** What a client asks of the pad service (GamePadService.onBind). */
interface IPadCommand {
    void registerCallback(IPadCallback mCallback, String mac);
    void unRegisterCallback(IPadCallback mCallback, String mac);
    int execCommand(int command, String mac, in byte[] arrayOfByte);
    PadInfo[] getPadList();
    boolean isKeysDown(int deviceId, in int[] keys);
    boolean setName(String mac, in byte[] config);
    boolean ota(String mac, in byte[] config);
    boolean setVibrate(int id, float left, float right);
    boolean setMode(String mac, byte mode);
    boolean setMotor(int id, int sl, int sr);
    boolean setLight(int id, byte rgb, byte r, byte g);
}
