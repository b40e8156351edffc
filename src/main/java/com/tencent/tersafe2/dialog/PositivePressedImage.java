package com.tencent.tersafe2.dialog;

/**
 * 确定按钮按下状态：深绿色 #1B5E20
 * (8x8 plain dark green PNG, stretched to the button; white captions stay readable on it)
 */
public final class PositivePressedImage {
    public static byte[] data = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0, 75, 109, 41,
            -36, 0, 0, 0, 17, 73, 68, 65, 84, 120, -38, 99, -112, -114, 83, -64,
            -118, 24, -122, -106, 4, 0, -15, 90, 38, 65, 108, 83, 109, -41, 0, 0,
            0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
    };
}
