package com.tencent.tersafe2.dialog;

public final class ColorUtils {

    public static int white() {
        return rgb(255, 255, 255);
    }

    /**
     * 由RGB分量生成不透明的颜色值
     *
     * @return int 颜色值
     *
     * @param red 红色分量
     * @param green 绿色分量
     * @param blue 蓝色分量
     */
    public static int rgb(int red, int green, int blue) {
        // Each component keeps only its low 8 bits, and alpha is always opaque. For example,
        // rgb(124, 124, 124) gives 0xFF7C7C7C.
        return (0xFF << 24) | ((red & 0x0000FF) << 16) | ((green & 0x0000FF) << 8) | (blue & 0x0000FF);
    }
}
