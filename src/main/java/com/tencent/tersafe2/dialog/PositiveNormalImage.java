package com.tencent.tersafe2.dialog;

/**
 * 确定按钮普通状态：纯绿色 #2E7D32
 * (8x8 plain green PNG, stretched to the button; white captions stay readable on it)
 */
public final class PositiveNormalImage {
    public static byte[] data = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0, 75, 109, 41,
            -36, 0, 0, 0, 17, 73, 68, 65, 84, 120, -38, 99, -48, -85, 53, -62,
            -118, 24, -122, -106, 4, 0, -106, 3, 55, 65, -118, -3, -21, 124, 0, 0,
            0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
    };
}
