/*
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationRequest:
 * how often to locate and how much to find out about each position.
 */
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    /** The position alone; every higher level adds the address. */
    public static final int REQUEST_LEVEL_GEO = 0;

    long interval = 10000;
    int requestLevel = REQUEST_LEVEL_GEO;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
