/*
 * Robolectric tests of FaceBookShareUtils' share paths. setUp starts a UnityPlayerActivity,
 * registers the utility's callback manager against it and writes an 8x8 PNG into the cache dir as
 * the image to share. The tests cover an API share with nobody signed in, an intercepted upload
 * that inspects the shared bitmap, and a share dialog whose activity result comes back through the
 * callback manager.
 */
package com.galrodex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;
import com.galrodex.example.PluginStart;
import com.galrodex.raldevel.util.ResourceUtils;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceBookShareUtilsTest {
    private Activity game;
    private CallbackManager callbacks;
    private String image;
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        callbacks = FaceBookShareUtils.getInstance().initCallbackManager(game);
        File file = new File(game.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image = file.getPath();
    }

    @Test
    public void shareWithNobodySignedInGivesTheSdksError() {
        // After setUp alone, FacebookSdk must already be initialized, with its app id taken from
        // the facebook_app_id string resource.
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(game.getString(ResourceUtils.getStringId(game, "facebook_app_id")), FacebookSdk.getApplicationId());
        FaceBookShareUtils.getInstance().share(image, "desc", result);
        // The share result only arrives after PluginStart.idle, so the error is checked after it.
        PluginStart.idle();
        assertEquals("Insufficient permissions for sharing content via Api.", result.error.getMessage());

        Result none = new Result();
        // A path with no file behind it gives no callback at all: calls stays 0 and onError does
        // not fire.
        FaceBookShareUtils.getInstance().share(image + ".missing", "desc", none);
        PluginStart.idle();
        assertEquals(0, none.calls);
    }

    @Test
    @Config(shadows = HeldShare.class, instrumentedPackages = "com.facebook.share")
    public void sharedBitmapStaysUsableForTheUpload() {
        FaceBookShareUtils.getInstance().share(image, "desc", result);
        assertFalse(HeldShare.content.getPhotos().get(0).getBitmap().isRecycled());
    }

    /** The SDK's upload, held back: it reads the photo's bitmap after share has returned. */
    @Implements(ShareApi.class)
    public static class HeldShare {
        /**
         * Static so the test can read what the shadow captured; it keeps the last shared content.
         */
        static SharePhotoContent content;

        @Implementation
        protected static void share(ShareContent shareContent, FacebookCallback callback) {
            content = (SharePhotoContent) shareContent;
        }
    }

    @Test
    public void shareDialogResultReachesTheCallback() {
        FaceBookShareUtils.getInstance().ShareDialog(image, "desc", result);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

        // The dialog intent is run as a FacebookActivity, which finishes at once here. Its result
        // code and intent are fed to the callback manager by hand.
        Activity dialog = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        assertTrue(dialog.isFinishing());
        callbacks.onActivityResult(started.requestCode, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertNotNull(result.error);
        assertEquals(1, result.calls);
    }

    /**
     * Counts every callback and keeps the last error, so a test can check both that exactly one
     * callback fired and what kind it was.
     */
    private static class Result implements FacebookCallback<Object> {
        int calls;
        FacebookException error;

        public void onSuccess(Object r) {
            calls++;
        }

        public void onCancel() {
            calls++;
        }

        public void onError(FacebookException e) {
            calls++;
            error = e;
        }
    }
}
