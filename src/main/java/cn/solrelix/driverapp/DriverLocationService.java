/*
 * Polls the location every 60000 milliseconds. While a token is held, it reports the coordinates
 * stored in GlobalSettings through updateOrderLocation with order id "0".
 */
package cn.solrelix.driverapp;

import android.text.TextUtils;

import cn.solrelix.driverapp.utils.GlobalSettings;

import com.amap.api.location.AMapLocation;

/**
 * 实时定位，登录后把位置上报给server
 */
public class DriverLocationService extends LocationServiceBase {

    @Override
    protected void setLocInterval() {
        mLocationOption.setInterval(60000);
    }

    private boolean needSendLocation() {
        if (TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) return false;
        return true;
    }

    @Override
    protected void locationChanged(double lastLatitude, double lastLongitude, AMapLocation location) {
        if (needSendLocation()) {
            // A report is sent only when mUpdateOrderLocationTime is a multiple of 5. The
            // coordinates come from GlobalSettings.mLocation, not from the location argument.
            if (mUpdateOrderLocationTime % 5 == 0) {
                updateOrderLocation("0", GlobalSettings.getInstance().mLocation.mLatitude,
                        GlobalSettings.getInstance().mLocation.mLongitude);
            }
        }
    }
}
