/*
 * Stand-in for the AMap location SDK, whose client needs AMap's servers: receives each fix of an
 * AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
