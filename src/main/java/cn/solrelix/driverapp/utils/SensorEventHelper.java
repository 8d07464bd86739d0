/*
 * Listens to the orientation sensor and turns whichever marker was set last so it matches the
 * heading, corrected for the screen's rotation. Readings flow between registerSensorListener and
 * unRegisterSensorListener. A reading that differs from the last accepted angle by at least
 * MIN_ANGLE_CHANGE degrees replaces mAngle and, when a marker is set, turns it.
 */
package cn.solrelix.driverapp.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * Turns the current location marker with the phone's heading.
 */
public class SensorEventHelper implements SensorEventListener {

    // Smaller heading changes are ignored so the marker does not jitter.
    private static final float MIN_ANGLE_CHANGE = 3.0f;

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Marker mMarker;
    private float mAngle;

    public SensorEventHelper(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without this sensor, and
        // registerSensorListener then does nothing.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void registerSensorListener() {
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterSensorListener() {
        mSensorManager.unregisterListener(this);
    }

    public void setCurrentMarker(Marker marker) {
        // The new marker is not turned until the next reading that passes the threshold.
        mMarker = marker;
    }

    public Marker getCurrentMarker() {
        return mMarker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }
        // The heading is measured against the phone's top; add the screen's turn so it is
        // measured against the top of the screen.
        float angle = (event.values[0] + getScreenRotation()) % 360;
        // The gap is measured both ways round the circle: from 359 to 1 the change is 358, but
        // min(358, 2) = 2 is under 3, so that reading is ignored.
        float change = Math.abs(angle - mAngle);
        if (Math.min(change, 360 - change) < MIN_ANGLE_CHANGE) {
            return;
        }
        mAngle = angle;
        if (mMarker != null) {
            // A heading of 90 gives a marker angle of 270, and a heading of 0 gives 360, the same
            // as 0.
            mMarker.setRotateAngle(360 - mAngle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private int getScreenRotation() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
