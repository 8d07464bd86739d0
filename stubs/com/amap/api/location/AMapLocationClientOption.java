/*
 * Stand-in for the AMap location SDK, whose client needs AMap's servers: the settings of an
 * AMapLocationClient.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    // Milliseconds between fixes until setInterval says otherwise.
    private long mInterval = 2000;

    public AMapLocationClientOption setInterval(long interval) {
        mInterval = interval;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    /** The client here only reads the GPS provider, so the mode changes nothing. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }
}
