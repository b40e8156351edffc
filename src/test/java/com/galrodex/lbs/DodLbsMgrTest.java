/*
 * Robolectric tests of DodLbsMgr's location flow, with Geocoder shadowed so that every position
 * resolves to one fixed address. Each test clears UnityPlayer.messages, starts location and pushes
 * simulated GPS fixes through the shadow LocationManager. With fine-location permission, each fix
 * becomes one onLocationChanged message whose JSON holds the coordinates, altitude, accuracy and
 * address parts, and no message follows stopLocation. Without the permission an error is logged
 * and nothing is sent.
 */
package com.galrodex.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.galrodex.example.PluginStart;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DodLbsMgrTest.ShanghaiGeocoder.class)
public class DodLbsMgrTest {
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        UnityPlayer.messages.clear();
    }

    @Test
    public void gpsFixesReachTheGameUntilStopped() throws Exception {
        // Permission is granted before startLocation; the second test skips this step and so takes
        // the error path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DodLbsMgr mgr = DodLbsMgr.getInstance();
        mgr.init(app);
        mgr.startLocation();
        // Idling after startLocation lets the request take effect before any fix is simulated.
        PluginStart.idleAll();
        fix(1000);
        assertEquals(1, UnityPlayer.messages.size());
        String[] msg = UnityPlayer.messages.get(0);
        assertEquals("onLocationChanged", msg[1]);
        JSONObject json = new JSONObject(msg[2]);
        assertEquals(31.23, json.getDouble("latitude"), 1e-9);
        assertEquals(121.47, json.getDouble("longitude"), 1e-9);
        assertEquals(10, json.getDouble("altitude"), 1e-9);
        assertEquals(5, json.getDouble("accuracy"), 1e-6);
        // nation, district, street and streetNo come from the country name, sub-locality,
        // thoroughfare and sub-thoroughfare. Province and city both read Shanghai here because the
        // admin area and the locality are the same.
        assertEquals("China", json.getString("nation"));
        assertEquals("Shanghai", json.getString("province"));
        assertEquals("Shanghai", json.getString("city"));
        assertEquals("Huangpu", json.getString("district"));
        assertEquals("Nanjing East Road", json.getString("street"));
        assertEquals("100", json.getString("streetNo"));

        // A second fix, 4 seconds later by its timestamps, is also sent, so fixes at this spacing
        // are not dropped as repeats.
        fix(5000);
        assertEquals(2, UnityPlayer.messages.size());
        mgr.stopLocation();
        fix(9000);
        assertEquals(2, UnityPlayer.messages.size());

        mgr.onDestroy();
        // onDestroy must end every worker thread whose name starts with Thread_demo_; each one
        // gets up to 2 seconds to exit.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread_demo_")) {
                t.join(2000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }

    @Test
    public void withoutPermissionTheErrorIsLoggedAndNothingSent() {
        DodLbsMgr mgr = DodLbsMgr.getInstance();
        mgr.init(app);
        mgr.startLocation();
        PluginStart.idleAll();
        fix(1000);
        mgr.onDestroy();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("DodLbsMgr").stream()
                .anyMatch(l -> l.msg.equals("requestLocation Error, errorCode:1")));
    }

    private void fix(long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setAltitude(10);
        location.setAccuracy(5);
        location.setTime(time);
        // Elapsed realtime is set from the same milliseconds, converted to nanoseconds; for
        // example, 5000 ms gives 5,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(locations).simulateLocation(location);
        PluginStart.idleAll();
    }

    /** The geocoder service: every position lies at one Shanghai address. */
    @Implements(Geocoder.class)
    public static class ShanghaiGeocoder {
        /**
         * Returning true makes Geocoder look available, so the reverse-geocoding path runs.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setCountryName("China");
            address.setAdminArea("Shanghai");
            address.setLocality("Shanghai");
            address.setSubLocality("Huangpu");
            address.setThoroughfare("Nanjing East Road");
            address.setSubThoroughfare("100");
            return Collections.singletonList(address);
        }
    }
}
