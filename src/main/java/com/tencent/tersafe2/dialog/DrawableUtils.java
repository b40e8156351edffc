/*
 * Turns raw image bytes into drawables and pairs a normal and a pressed drawable into a state list
 * for button backgrounds; createDrawable uses the runtime's application context for resources, so
 * that context must be set before any image is decoded.
 */
package com.tencent.tersafe2.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.tencent.tersafe2.TssSdkRuntime;

public final class DrawableUtils {

    /**
     * 由图片数据创建Drawable，带NinePatch信息时创建NinePatchDrawable
     *
     * @param data 图片数据
     * @return 解码失败时返回null
     **/
    public static Drawable createDrawable(byte[] data) {
        Context appContext = TssSdkRuntime.getAppContext();
        byte[] ninePatchChunk;
        // Bytes that cannot be decoded give a null bitmap, which is returned as null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            return null;
        ninePatchChunk = bitmap.getNinePatchChunk();
        // Only a non-empty chunk that NinePatch accepts yields a stretchable drawable; its padding
        // is an empty Rect, so content gets no extra inset.
        if (ninePatchChunk != null && ninePatchChunk.length > 0 && NinePatch.isNinePatchChunk(ninePatchChunk)) {
            return new NinePatchDrawable(appContext.getResources(), bitmap, ninePatchChunk, new Rect(), null);
        }
        return new BitmapDrawable(appContext.getResources(), bitmap);
    }


    /**
     * 创建按钮的StateListDrawable（普通状态与按下状态）
     *
     * @return 任一参数为null时返回null
     *
     * @param selectedDrawable
     * @param pressedDrawable
     */
    public static StateListDrawable createStateDrawable(Drawable selectedDrawable, Drawable pressedDrawable) {
        if (selectedDrawable == null || pressedDrawable == null) {
            return null;
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states are all present, so order matters:
        // an enabled, pressed button matches here, while enabled and focused without a press
        // matches the next entry and draws nothing.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, null);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, null);
        stateListDrawable.addState(new int[]{android.R.attr.state_window_focused}, null);
        return stateListDrawable;
    }
}
