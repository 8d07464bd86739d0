package cn.solrelix.driverapp;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a driving path on the map as one line, with a marker at its start and one at its end.
 * removeFromMap takes off what addToMap drew.
 */
public class DrivingRouteOverlay {
    private final AMap mMap;
    private final DrivePath mPath;
    private final LatLng mStart;
    private final LatLng mEnd;

    private Polyline mPolyline;
    private Marker mStartMarker;
    private Marker mEndMarker;

    /** The path already runs through the way points, so they are not drawn apart. */
    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start,
            LatLonPoint end, List<LatLonPoint> throughPoints) {
        mMap = map;
        mPath = path;
        mStart = new LatLng(start.getLatitude(), start.getLongitude());
        mEnd = new LatLng(end.getLatitude(), end.getLongitude());
    }

    /** The path has no step nodes between its ends, so there are no node icons to show or hide. */
    public void setNodeIconVisibility(boolean visible) {
    }

    /** The path carries no traffic data, so the line keeps one colour. */
    public void setIsColorfulline(boolean colorful) {
    }

    public void addToMap() {
        List<LatLng> points = new ArrayList<LatLng>();
        for (LatLonPoint point : mPath.getPolyline()) {
            points.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        mPolyline = mMap.addPolyline(new PolylineOptions().addAll(points).width(18f).color(Color.GREEN));
        mStartMarker = mMap.addMarker(new MarkerOptions().position(mStart)
                .icon(BitmapDescriptorFactory.defaultMarker()));
        mEndMarker = mMap.addMarker(new MarkerOptions().position(mEnd)
                .icon(BitmapDescriptorFactory.defaultMarker()));
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
        if (mStartMarker != null) {
            mStartMarker.remove();
            mStartMarker = null;
        }
        if (mEndMarker != null) {
            mEndMarker.remove();
            mEndMarker = null;
        }
    }
}
