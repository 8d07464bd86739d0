/*
 * Stand-in for the AMap search SDK, whose route search needs AMap's route service: one driving
 * path, its length, its driving time and the points it runs through.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DrivePath {
    private final float mDistance;
    private final long mDuration;
    private final List<LatLonPoint> mPolyline;

    public DrivePath(float distance, long duration, List<LatLonPoint> polyline) {
        mDistance = distance;
        mDuration = duration;
        mPolyline = polyline;
    }

    /** Length in metres. */
    public float getDistance() {
        return mDistance;
    }

    /** Driving time in seconds. */
    public long getDuration() {
        return mDuration;
    }

    public List<LatLonPoint> getPolyline() {
        return mPolyline;
    }
}
