/*
 * Singleton that checks and asks for Android runtime permissions on behalf of one activity. Init
 * must run first: it stores the activity and fills a set with every permission string the
 * platform's Manifest.permission class publishes. IsPermissionGranted answers at once when the
 * permission is held or is absent from that set. Otherwise it either shows the caller's
 * description as a toast or starts a system request. The activity must forward its permission
 * results to onRequestPermissionsResult, which shows the same stored description when a request
 * was cancelled or denied.
 */
package com.galrodex.xgame;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class DodPermissionUtil {

    private static DodPermissionUtil _instance = null;

    public static DodPermissionUtil getInstance() {
        if (_instance == null) {
            _instance = new DodPermissionUtil();
        }

        return _instance;
    }

    public void Init(Activity activity) {
        mActivity = activity;
        initializePermissionsMap();
    }

    /**
     * On API 23 and above it returns true only when the permission is held or is not in the
     * platform set. A false result there means a toast or a request was started, and the answer
     * arrives later through onRequestPermissionsResult. Below API 23 nothing is shown or
     * requested.
     */
    public boolean IsPermissionGranted(String permission, String permissionDesc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Granted at install time when the manifest asks for it; nothing can be requested.
            return mActivity != null && ContextCompat.checkSelfPermission(mActivity, permission) ==
                    PackageManager.PERMISSION_GRANTED || !mPermissions.contains(permission);
        }

        if (mActivity == null) {
            return false;
        }

        // Kept for the later result callback, so each call overwrites the text shown for any
        // request still pending.
        this.mToastDesc = permissionDesc;
        // Permissions unknown to the platform are treated as granted
        boolean granted = (ContextCompat.checkSelfPermission(mActivity, permission) ==
                PackageManager.PERMISSION_GRANTED || !mPermissions.contains(permission));
        if (granted) {
            return true;
        }

        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
        // When the system says a rationale is due, only the toast is shown and no request is sent
        // in this call.
        if (rationale) {
            Toast.makeText(mActivity, this.mToastDesc, Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, DOD_PERMISSIONS_REQUEST_CODE);
        }

        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DOD_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length == 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                    Toast.makeText(mActivity, this.mToastDesc, Toast.LENGTH_LONG).show();

                    return;
                }
                break;
            default:
                return;
        }

        for (int i = 0; i < permissions.length; ++i) {
            if (i >= grantResults.length)
                break;

            int grantResult = grantResults[i];

            if (grantResult != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(mActivity, this.mToastDesc, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initializePermissionsMap() {
        Field[] fields = Manifest.permission.class.getFields();
        for (Field field : fields) {
            String name = null;
            try {
                // The fields are static, so the object passed to get is ignored.
                name = (String) field.get("");
            } catch (IllegalAccessException | IllegalArgumentException e) {}
            mPermissions.add(name);
        }
    }

    private final int DOD_PERMISSIONS_REQUEST_CODE = 451365;

    private Activity mActivity;
    private String mToastDesc;
    private final Set<String> mPermissions = new HashSet<>();
}
