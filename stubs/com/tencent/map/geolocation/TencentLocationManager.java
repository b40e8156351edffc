/*
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationManager
 * (the served SDK cannot load its location engine here). It hands on to Android's
 * LocationManager for the position and to Geocoder for the address.
 */
package com.tencent.map.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {
    public static final int ERROR_OK = 0;
    /** No provider can be used: no location permission, or every provider is off. */
    public static final int ERROR_NO_PROVIDER = 1;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<TencentLocationListener, LocationListener> mListeners = new HashMap<>();

    private TencentLocationManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static TencentLocationManager sInstance;

    /** Every call gives the application's one manager, so listeners it holds can be removed later. */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new TencentLocationManager(app);
        }
        return sInstance;
    }

    /**
     * Locations arrive on the calling thread's looper (the main one when it has none). Returns
     * ERROR_OK, or ERROR_NO_PROVIDER when no provider can be used.
     */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> providers = new ArrayList<>();
        if (fine && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if ((fine || granted(Manifest.permission.ACCESS_COARSE_LOCATION))
                && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (providers.isEmpty()) {
            return ERROR_NO_PROVIDER;
        }
        removeUpdates(listener);
        LocationListener androidListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Address address = null;
                if (request.requestLevel > TencentLocationRequest.REQUEST_LEVEL_GEO && Geocoder.isPresent()) {
                    try {
                        List<Address> found = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        address = found == null || found.isEmpty() ? null : found.get(0);
                    } catch (IOException e) {
                        // no address: the position goes on alone
                    }
                }
                listener.onLocationChanged(new Fix(location, address), ERROR_OK, "OK");
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String provider : providers) {
            mLocationManager.requestLocationUpdates(provider, request.interval, 0, androidListener, looper);
        }
        synchronized (mListeners) {
            mListeners.put(listener, androidListener);
        }
        return ERROR_OK;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener androidListener;
        synchronized (mListeners) {
            androidListener = mListeners.remove(listener);
        }
        if (androidListener != null) {
            mLocationManager.removeUpdates(androidListener);
        }
    }

    private boolean granted(String permission) {
        return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** An Android position with its geocoded address; Address has no town or village level. */
    private static class Fix implements TencentLocation {
        private final Location mLocation;
        private final Address mAddress;

        Fix(Location location, Address address) {
            mLocation = location;
            mAddress = address;
        }

        public double getLatitude() { return mLocation.getLatitude(); }
        public double getLongitude() { return mLocation.getLongitude(); }
        public double getAltitude() { return mLocation.getAltitude(); }
        public float getAccuracy() { return mLocation.getAccuracy(); }
        public String getNation() { return mAddress == null ? null : mAddress.getCountryName(); }
        public String getProvince() { return mAddress == null ? null : mAddress.getAdminArea(); }
        public String getCity() { return mAddress == null ? null : mAddress.getLocality(); }
        public String getDistrict() { return mAddress == null ? null : mAddress.getSubLocality(); }
        public String getTown() { return null; }
        public String getVillage() { return null; }
        public String getStreet() { return mAddress == null ? null : mAddress.getThoroughfare(); }
        public String getStreetNo() { return mAddress == null ? null : mAddress.getSubThoroughfare(); }
    }
}
