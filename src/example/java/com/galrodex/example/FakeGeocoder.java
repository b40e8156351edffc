package com.galrodex.example;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The geocoder service for the start and the tests (a Robolectric shadow of Geocoder, given with
 * {@code @Config(shadows = FakeGeocoder.class)}): every position lies at one Shanghai address.
 */
@Implements(Geocoder.class)
public class FakeGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.CHINA);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryName("China");
        address.setAdminArea("Shanghai");
        address.setLocality("Shanghai");
        address.setSubLocality("Huangpu");
        address.setThoroughfare("Nanjing East Road");
        address.setSubThoroughfare("100");
        return Collections.singletonList(address);
    }
}
