/*
 * Tests the DodPermissionUtil singleton's runtime permission check against a Robolectric activity.
 * IsPermissionGranted returns true for granted permissions and for names the platform does not
 * know, and requests permissions that are denied. When the system asks for a rationale it shows
 * the description as a toast instead of asking, and before Android M it decides from the grant
 * alone. onRequestPermissionsResult toasts each denial and an empty answer, but only for the
 * request code the util itself used.
 */
package com.galrodex.xgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DodPermissionUtilTest {

    /**
     * Description passed with each check; it is the toast text both for a rationale and for a
     * denial.
     */
    private static final String DESC = "Location lets friends find you";
    private Activity activity;
    private DodPermissionUtil util;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The util is a shared singleton, so Init rebinds it to each test's new activity.
        util = DodPermissionUtil.getInstance();
        util.Init(activity);
    }

    @Test
    public void grantedOrUnknownPermissionsPassAndDeniedOnesAreRequested() {
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(util.IsPermissionGranted(Manifest.permission.CAMERA, DESC));
        // A permission name the platform does not define counts as granted and is never requested.
        assertTrue(util.IsPermissionGranted("com.example.permission.NOT_A_PLATFORM_ONE", DESC));
        // Neither passing check triggers a permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        assertFalse(util.IsPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, DESC));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A plain request with no rationale shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void beforeAndroidMTheInstallTimeGrantDecides() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so reflection sets it to 22 to mimic a device without
        // runtime permissions; the finally block restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
            assertTrue(util.IsPermissionGranted(Manifest.permission.CAMERA, DESC));
            // Before M a missing grant returns false but is never requested.
            assertFalse(util.IsPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, DESC));
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rationaleShowsTheDescriptionInsteadOfAsking() {
        // With a rationale flagged, the util shows DESC as a toast and makes no request.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertFalse(util.IsPermissionGranted(Manifest.permission.RECORD_AUDIO, DESC));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(DESC, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultToastsEachDenialAndAnEmptyAnswer() {
        util.IsPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, DESC);
        // Reuses the code the util requested with, because results under any other code are
        // ignored.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        util.onRequestPermissionsResult(code,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // One denied and one granted permission give exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // An answer with no permissions at all also toasts.
        util.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        // A result under a foreign request code adds no toast.
        util.onRequestPermissionsResult(code + 1, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(DESC, ShadowToast.getTextOfLatestToast());
    }
}
