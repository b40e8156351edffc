/*
 * Shares one image from local storage to Facebook, either straight through the share API or
 * through a share dialog shown over the stored activity. A single shared instance holds that
 * activity and a callback manager. initCallbackManager must run before ShareDialog, which uses
 * both, and the manager it returns is the one the dialog reports its result to. Both share paths
 * load the file through getDiskBitmap and do nothing at all when that yields null.
 */
package com.galrodex.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.ShareApi;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

/**
 * facebook分享工具类
 */

public class FaceBookShareUtils {

    private final String TAG = FaceBookShareUtils.class.getSimpleName();
    private Activity mActivity;
    private CallbackManager mCallbackManager;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static FaceBookShareUtils instance;

    public static FaceBookShareUtils getInstance() {
        if (instance == null) {
            synchronized (FaceBookShareUtils.class) {
                // Checked again under the lock because two threads can both pass the outer check,
                // and each would otherwise create its own instance.
                if (instance == null) {
                    instance = new FaceBookShareUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化回调管理器
     *
     * @param activity
     */
    public CallbackManager initCallbackManager(Activity activity) {
        mActivity = activity;
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity);
        }
        // Each call replaces the stored manager, so dialogs opened afterwards register with the
        // one from the latest call.
        mCallbackManager = CallbackManager.Factory.create();
        return mCallbackManager;
    }

    /**
     * facebook分享图片
     *
     * @param imgPath  图片路径
     * @param desc     分享时的描述文案
     * @param callback 分享结果回调
     */
    public void share(String imgPath, String desc, FacebookCallback callback) {
        Bitmap bitmap = getDiskBitmap(imgPath);
        if (bitmap != null) {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setCaption(desc).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            // The upload reads the bitmap later, on the SDK's thread, so it is not recycled here.
            ShareApi.share(content, callback);
        }

    }

    /**
     * facebook分享图片，通过对话框方式
     *
     * @param imgPath  图片路径
     * @param desc     分享时的描述文案
     * @param callback 分享结果回调
     */
    public void ShareDialog(String imgPath, String desc, FacebookCallback callback) {

        // Both mActivity and mCallbackManager are still null until initCallbackManager has run.
        ShareDialog shareDialog = new ShareDialog(mActivity);
        // The callback is registered before the bitmap check, so it is attached even when no
        // dialog is shown.
        shareDialog.registerCallback(mCallbackManager, callback);

        Bitmap bitmap = getDiskBitmap(imgPath);
        if (bitmap != null) {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setCaption(desc).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

            shareDialog.show(content);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded. A null path makes new File
     * throw, and the catch turns that into null as well.
     */
    private Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }
}
