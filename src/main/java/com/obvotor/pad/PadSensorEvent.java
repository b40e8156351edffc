package com.obvotor.pad;

/**
 * A pad's motion sensor reading, as ControllerListener.onSensorEvent takes it. None of the pads
 * served here has sensors, so nothing makes one.
 */
public class PadSensorEvent {
}
