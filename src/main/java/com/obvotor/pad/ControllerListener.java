package com.obvotor.pad;

/**
 * What PadServiceBinder hands a client's pad events to, on the client's Handler.
 */
public interface ControllerListener {
    void onStateEvent(PadStateEvent state);

    void onLeftStick(float x, float y, PadMotionEvent motionEvent);

    void onRightStick(float x, float y, PadMotionEvent motionEvent);

    void onKeyDown(int keyCode, PadKeyEvent keyEvent);

    void onKeyUp(int keyCode, PadKeyEvent keyEvent);

    void onKeyPressure(int keyCode, float pressure, PadKeyEvent keyEvent);

    void onSensorEvent(PadSensorEvent event);
}
