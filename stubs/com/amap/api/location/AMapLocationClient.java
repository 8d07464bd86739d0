/*
 * Stand-in for the AMap location SDK, whose client needs AMap's servers: asks Android's
 * LocationManager for GPS fixes at the option's interval, on the main looper, and hands each one
 * to the listener as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AMapLocationClient {

    private final LocationManager mLocationManager;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;

    private final LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                mListener.onLocationChanged(new AMapLocation(location));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void startLocation() {
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.getInterval(), 0,
                mGpsListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mGpsListener);
    }

    /**
     * Here this only stops updates and the client can still be used, whereas AMap's onDestroy also
     * releases the client, which must not be used afterwards.
     */
    public void onDestroy() {
        stopLocation();
    }
}
