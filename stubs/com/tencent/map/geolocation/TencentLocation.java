/*
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocation: one
 * position with the address fields its request level asked for (null when not asked for or not
 * known).
 */
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    double getAltitude();

    float getAccuracy();

    String getNation();

    String getProvince();

    String getCity();

    String getDistrict();

    String getTown();

    String getVillage();

    String getStreet();

    String getStreetNo();
}
