/*
 * Callbacks for a dialog's two buttons, with one method per button.
 */
package com.tencent.tersafe2.dialog;

/**
 * 对话框按钮点击回调
 */
public interface DialogListener {
    void onPositiveClick();

    void onNegativeClick();
}
