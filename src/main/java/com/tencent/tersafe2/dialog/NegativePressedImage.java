package com.tencent.tersafe2.dialog;

/**
 * 取消按钮按下状态：深灰色 #424242
 * (8x8 plain dark grey PNG, stretched to the button; white captions stay readable on it)
 */
public final class NegativePressedImage {
    public static byte[] data = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0, 75, 109, 41,
            -36, 0, 0, 0, 15, 73, 68, 65, 84, 120, -38, 99, 112, -62, 1, 24,
            -122, -106, 4, 0, 87, -27, 49, -127, 48, -44, -24, -4, 0, 0, 0, 0,
            73, 69, 78, 68, -82, 66, 96, -126,
    };
}
