package com.tencent.tersafe2.dialog;

import android.content.Context;

public final class DisplayUtils {

    /**
     * dp转换为像素
     *
     * @param context 上下文
     * @param dp      dp值
     * @return int 像素值
     */
    public static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
