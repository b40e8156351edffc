package com.obvotor.pad;

import com.obvotor.pad.PadKeyEvent;
import com.obvotor.pad.PadMotionEvent;
import com.obvotor.pad.PadStateEvent;

/** Events of the connected pads, sent by the pad service to each registered client. */
oneway interface IPadCallback {
    void onStateEvent(in PadStateEvent event);
    void onKeyEvent(in PadKeyEvent event);
    void onMotionEvent(in PadMotionEvent event);
}
