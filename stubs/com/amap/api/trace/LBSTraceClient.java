/*
 * Stand-in for the trace client of the AMap 3D map jar, whose own class of this name sends the
 * points to AMap's trace correction service on the internet; this class replaces it. The points
 * come back as they were given, with the length of the line through them, later on the main
 * thread like the service's answer would.
 */
package com.amap.api.trace;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LBSTraceClient {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LBSTraceClient(Context context) {
    }

    /**
     * The coordinate type is taken as the callers give it; the points are used as they are. The
     * distance is the sum of the segment lengths in metres; no stops are detected, so the waiting
     * time is 0.
     */
    public void queryProcessedTrace(final int lineID, List<TraceLocation> locations, int type,
            final TraceListener listener) {
        final List<LatLng> points = new ArrayList<LatLng>();
        float[] segment = new float[1];
        double sum = 0;
        TraceLocation previous = null;
        for (TraceLocation location : locations) {
            points.add(new LatLng(location.getLatitude(), location.getLongitude()));
            if (previous != null) {
                Location.distanceBetween(previous.getLatitude(), previous.getLongitude(),
                        location.getLatitude(), location.getLongitude(), segment);
                sum += segment[0];
            }
            previous = location;
        }
        final int distance = (int) Math.round(sum);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(lineID, points, distance, 0);
            }
        });
    }
}
