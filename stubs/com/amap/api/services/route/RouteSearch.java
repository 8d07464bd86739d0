/*
 * Stand-in for the AMap search SDK, whose route search needs AMap's route service: a driving
 * route is worked out here as the straight line between the two points, and the answer comes
 * later on the main thread like the service's would.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    // A plain city driving speed, 30 km/h, in metres per second.
    private static final float CITY_SPEED = 30f / 3.6f;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint mFrom;
        private final LatLonPoint mTo;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            mFrom = from;
            mTo = to;
        }

        public LatLonPoint getFrom() {
            return mFrom;
        }

        public LatLonPoint getTo() {
            return mTo;
        }
    }

    /**
     * The drive mode, the points to pass, the areas and the road to avoid are taken as the callers
     * give them; a straight line passes no point and avoids nothing, so they change nothing.
     */
    public static class DriveRouteQuery {
        private final FromAndTo mFromAndTo;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            mFromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return mFromAndTo;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener mListener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        mListener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        float[] distance = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(),
                distance);
        DrivePath path = new DrivePath(distance[0], (long) (distance[0] / CITY_SPEED), Arrays.asList(from, to));
        final DriveRouteResult result = new DriveRouteResult(from, to, Collections.singletonList(path));
        final OnRouteSearchListener listener = mListener;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDriveRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
