/*
 * Streams the device position from the Tencent location SDK to Unity. init creates a background
 * handler thread and the location manager, and must come before the other calls. startLocation
 * posts an update request to that thread with a 3000 ms interval. Each successful fix is packed
 * into a JSON object of coordinates and address parts and sent through PlatformInterface.
 * stopLocation removes the listener, and onDestroy also clears the thread's queue and quits its
 * looper.
 */
package com.galrodex.lbs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galrodex.platform.PlatformInterface;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DodLbsMgr {

    private Handler mHandler;
    private HandlerThread mThread;

    private TencentLocationManager mLocationManager;

    private static DodLbsMgr sInstance;

    /**
     * A single listener instance is used both to request updates and to remove them, so
     * removeUpdates unregisters exactly the object that was registered.
     */
    private TencentLocationListener mLbsListener = new TencentLocationListener() {
        @Override
        public void onLocationChanged(TencentLocation location, int error, String reason) {
            // A nonzero error carries no valid position, so nothing is sent for it.
            if (error != 0) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("latitude", location.getLatitude());
                jsonObject.put("longitude", location.getLongitude());
                jsonObject.put("altitude", location.getAltitude());
                jsonObject.put("accuracy", location.getAccuracy());

                jsonObject.put("nation", location.getNation());
                jsonObject.put("province", location.getProvince());
                jsonObject.put("city", location.getCity());
                jsonObject.put("district", location.getDistrict());
                jsonObject.put("town", location.getTown());
                jsonObject.put("village", location.getVillage());
                jsonObject.put("street", location.getStreet());
                jsonObject.put("streetNo", location.getStreetNo());
            } catch (JSONException e) {
                // The fields put before the failure are still logged and sent to Unity.
                e.printStackTrace();
            }
            Log.d("DodLbsMgr", "onLocationChanged : " + jsonObject.toString());
            PlatformInterface.sendU3dMessage("onLocationChanged", jsonObject);
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
        }
    };

    public static DodLbsMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DodLbsMgr();
        }
        return sInstance;
    }

    public void init(Context ctx) {
        // Math.random() * 10 lies in [0, 10), so the cast appends one digit from 0 to 9 to the
        // thread name.
        mThread = new HandlerThread("Thread_demo_" + (int) (Math.random() * 10));
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mLocationManager = TencentLocationManager.getInstance(ctx);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onDestroy() {
        stopLocation();

        // Pending request runnables are dropped before the looper quits, so none of them runs
        // afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mThread.getLooper().quit();
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mLbsListener);
    }

    public void startLocation() {
        final TencentLocationRequest request = TencentLocationRequest.create();
        request.setInterval(3000);
        request.setRequestLevel(4);
        // The registration call runs on the background thread rather than on the caller's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A nonzero result is only logged: there is no retry, and Unity is not told.
                int errorNo = mLocationManager.requestLocationUpdates(request, mLbsListener);
                if (errorNo != 0) {
                    Log.e("DodLbsMgr", "requestLocation Error, errorCode:" + errorNo);
                }
            }
        });
    }
}
