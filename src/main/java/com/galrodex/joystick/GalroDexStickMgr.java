/*
 * Bridges a gamepad service to Unity by caching controller input that the game then polls. Once
 * registerListener has run, the listener callbacks store stick positions, trigger pressures and
 * one-shot key down and up flags, and getAxis and the getButton methods read them back by string
 * name. The down and up flags are consumed when read, while getButton asks the pad service for the
 * live held state. init must run first because it sets the context and fills the name-to-keycode
 * table. Connection changes are forwarded to the named Unity object.
 */
package com.galrodex.joystick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.obvotor.pad.ControllerListener;
import com.obvotor.pad.PadInfo;
import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.PadSensorEvent;
import com.obvotor.pad.PadServiceBinder;
import com.obvotor.pad.PadStateEvent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * 手柄类
 */

public class GalroDexStickMgr implements ControllerListener {

    private Context mContext;
    private static GalroDexStickMgr _instance;
    private float mLeftX = 0;
    private float mLeftY = 0;
    private float mRightX = 0;
    private float mRightY = 0;
    private float mR2 = 0;
    private float mL2 = 0;


    /**
     * These are the names accepted by the getButton methods. It covers face buttons, shoulder
     * buttons and the D-pad, while L2 and R2 are read through getAxis as pressures.
     */
    private HashMap<String, Integer> mBtnKeyCodeMap = new HashMap<>();

    /**
     * Maps a key code to its pending down flag. onKeyDown sets it and getButtonDown removes it, so
     * a press reports true for one poll only.
     */
    private HashMap<Integer, Boolean> mKeyDownState = new HashMap<>();
    private HashMap<Integer, Boolean> mKeyUpState = new HashMap<>();

    private String mUnityObjName = "";

    private GalroDexStickMgr() {

    }

    public static GalroDexStickMgr getInstance() {
        if (_instance == null) {
            _instance = new GalroDexStickMgr();
        }
        return _instance;
    }

    /**
     * 初始化
     *
     * @param ctx
     */
    public void init(Context ctx, String unityObjName) {
        mContext = ctx;
        mUnityObjName = unityObjName;

        // HashMap.put overwrites, so calling init again just rewrites the same entries.
        mBtnKeyCodeMap.put("BTN_A", KeyEvent.KEYCODE_BUTTON_A);
        mBtnKeyCodeMap.put("BTN_B", KeyEvent.KEYCODE_BUTTON_B);
        mBtnKeyCodeMap.put("BTN_X", KeyEvent.KEYCODE_BUTTON_X);
        mBtnKeyCodeMap.put("BTN_Y", KeyEvent.KEYCODE_BUTTON_Y);
        mBtnKeyCodeMap.put("BTN_R1", KeyEvent.KEYCODE_BUTTON_R1);
        mBtnKeyCodeMap.put("BTN_L1", KeyEvent.KEYCODE_BUTTON_L1);

        mBtnKeyCodeMap.put("DPAD_UP", KeyEvent.KEYCODE_DPAD_UP);
        mBtnKeyCodeMap.put("DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        mBtnKeyCodeMap.put("DPAD_LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        mBtnKeyCodeMap.put("DPAD_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    public void registerListener() {
        // Until this runs, the cached stick, trigger and key fields keep their initial values.
        PadServiceBinder.getInstance(mContext).setListener(this, new Handler(Looper.getMainLooper()));
    }

    public void unregisterListener() {
        PadServiceBinder.getInstance(mContext).removeListener();
    }

    /**
     * 获取手柄数量
     *
     * @return 返回连接的手柄数量
     */
    public int getConnectJoyStickNum() {
        PadInfo[] padList = PadServiceBinder.getInstance(mContext).getPadList();
        if (padList == null) {
            return 0;
        }
        return padList.length;
    }

    /**
     * Any unknown name returns 0. A null name throws, because equals is called on it.
     */
    public float getAxis(String axisName) {
        if (axisName.equals("GamePad Horizontal")) {
            return mLeftX;
        } else if (axisName.equals("GamePad Vertical")) {
            return mLeftY;
        } else if (axisName.equals("GamePad X")) {
            return mRightX;
        } else if (axisName.equals("GamePad Y")) {
            return mRightY;
        } else if (axisName.equals("BTN_L2")) {
            return mL2;
        } else if (axisName.equals("BTN_R2")) {
            return mR2;
        } else {
            return 0;
        }
    }

    public boolean getButtonDown(String key) {
        boolean isdown = false;
        if (mBtnKeyCodeMap.containsKey(key)) {
            // For example, after onKeyDown for KEYCODE_BUTTON_A, getButtonDown("BTN_A") returns
            // true once and false on the next call until another press. An unmapped name returns
            // false without touching the flags.
            isdown = getButtonDown(mBtnKeyCodeMap.get(key));
        }
        return isdown;
    }

    public boolean getButtonUp(String key) {
        boolean isUp = false;
        if (mBtnKeyCodeMap.containsKey(key)) {
            isUp = getButtonUp(mBtnKeyCodeMap.get(key));
        }
        return isUp;
    }

    public boolean getButton(String key) {
        boolean hasPress = false;
        if (mBtnKeyCodeMap.containsKey(key)) {
            hasPress = getButton(mBtnKeyCodeMap.get(key));
        }
        return hasPress;
    }

    private boolean getButtonDown(int key) {
        if (!mKeyDownState.containsKey(key)) {
            return false;
        }

        // Only true is ever stored, so a present key always yields true. Removing it is what makes
        // the flag one-shot.
        boolean ret = mKeyDownState.get(key);

        mKeyDownState.remove(key);

        return ret;
    }

    private boolean getButtonUp(int key) {

        if (!mKeyUpState.containsKey(key)) {
            return false;
        }

        boolean ret = mKeyUpState.get(key);

        mKeyUpState.remove(key);

        return ret;
    }

    private boolean getButton(int keyCode) {
        PadServiceBinder padBinder = PadServiceBinder.getInstance(mContext);
        int keys[] = new int[1];
        keys[0] = keyCode;
        // Queries the pad service for this single key each time rather than using cached events.
        return padBinder.isKeysDown(1, keys);
    }

    /**
     * 手柄连接，和断开连接
     *
     * @param state
     */
    @Override
    public void onStateEvent(PadStateEvent state) {
        // The action value is sent as text, and its meaning is defined by the pad library.
        UnityPlayer.UnitySendMessage(mUnityObjName, "OnJoyStickStateEvent", String.valueOf(state.getAction()));
    }
    //右侧摇杆

    /**
     * 记录右摇杆的坐标值
     *
     * @param rightX      右侧摇杆x值
     * @param rightY      右侧摇杆y值
     * @param motionEvent 右侧摇杆事件
     */
    @Override
    public void onRightStick(float rightX, float rightY, PadMotionEvent motionEvent) {
        mRightX = rightX;
        mRightY = rightY;
    }

    //左侧摇杆

    /**
     * 记录左摇杆的坐标值
     *
     * @param leftX       左侧摇杆x值
     * @param leftY       左侧摇杆y值
     * @param motionEvent 左侧摇杆事件
     */
    @Override
    public void onLeftStick(float leftX, float leftY, PadMotionEvent motionEvent) {
        mLeftX = leftX;
        mLeftY = leftY;
    }


    @Override
    public void onKeyUp(int keyCode, PadKeyEvent keyEvent) {
        // The flag stays until getButtonUp reads it, so several releases between polls collapse
        // into one true.
        mKeyUpState.put(keyCode, true);
    }

    @Override
    public void onKeyPressure(int keyCode, float pressure, PadKeyEvent keyEvent) {
        // Pressure from any other key is ignored. Each field keeps the last reported value until
        // the next event.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            mR2 = pressure;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            mL2 = pressure;
        }
    }


    //按键落下
    @Override
    public void onKeyDown(int keyCode, PadKeyEvent keyEvent) {
        // The flag stays until getButtonDown reads it, so several presses between polls report as
        // a single true.
        mKeyDownState.put(keyCode, true);
    }

    /**
     * 接收手柄所有传感器事件的集体函数
     *
     * @param event 传感器事件对象
     */
    @Override
    public void onSensorEvent(PadSensorEvent event) {
    }
}
