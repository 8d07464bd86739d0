/*
 * Location service that asks for a fix about every 5000 ms and acts only while an order matching
 * GlobalSettings.mOrderId is known to be in service. For such an order it queues the driver's
 * position for upload on some fixes and adds the distance driven to mServicingOrder. Fixes that
 * DistanceHelper counts as real movement are stored on the order and passed to the
 * mLocationChanged listener, if one is set.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import cn.solrelix.driverapp.utils.DistanceHelper;

public class OrderLocationService extends LocationServiceBase {

    @Override
    protected void setLocInterval() {
        mLocationOption.setInterval(5000);
    }

    /**
     * True only when there is a token and a current order id that matches mServicingOrder, the
     * pushed servicing order, or any entry of the servicing list, checked in that order.
     */
    private boolean needSendLocation(){

        boolean ret=false;

        if(!TextUtils.isEmpty(GlobalSettings.getInstance().mToken)
                &&!TextUtils.isEmpty(GlobalSettings.getInstance().mOrderId)) {//当前有进行中订单
            if (GlobalSettings.getInstance().mServicingOrder != null
                    && GlobalSettings.getInstance().mServicingOrder.OrderID.equals(GlobalSettings.getInstance().mOrderId))
                ret = true;
            else if (GlobalSettings.getInstance().mPushServicingOrder != null
                    && GlobalSettings.getInstance().mPushServicingOrder.OrderID.equals(GlobalSettings.getInstance().mOrderId))
                ret = true;
            else {
                for (Order o : GlobalSettings.getInstance().mServicingOrderList) {
                    if(o!=null&&o.OrderID.equals(GlobalSettings.getInstance().mOrderId)){
                        ret=true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    //司机位置，保存到服务器
    @Override
    protected void updateOrderLocation(String orderID, double latitude, double longitude) {
        if(!TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
            String url = ApiManager.getDriverLocationUrl(orderID, latitude, longitude);
            // The position URL is added to the shared API queue, and BusService is started after
            // each addition.
            GlobalSettings.getInstance().mApiQueue.addToQueue(url);

            Intent i = new Intent(this, BusService.class);
            startService(i);

        }
    }


    @Override
    protected void locationChanged(double latitude, double longitude, AMapLocation location) {

        // With no matching order in service, both the upload and the distance count are skipped.
        if(!needSendLocation())
            return;
        //司机位置，保存到服务器
        if ((mUpdateOrderLocationTime % 3) == 0)
            updateOrderLocation(GlobalSettings.getInstance().mOrderId,GlobalSettings.getInstance().mLocation.mLatitude,GlobalSettings.getInstance().mLocation.mLongitude);

        //累加司机里程
        if(GlobalSettings.getInstance().mServicingOrder!=null) {
            boolean needAdd = true;
            // With no previous point, needAdd stays true, so the first fix is recorded without
            // adding any distance and becomes the last location.
            if (GlobalSettings.getInstance().mServicingOrder.mLatestLocation.mHasData) {
                // Distance from the last stored point to the current fix, measured with
                // DistanceHelper.getDistance.
                double driveDistance = DistanceHelper.getDistance(GlobalSettings.getInstance().mServicingOrder.mLatestLocation.mLatitude, GlobalSettings.getInstance().mServicingOrder.mLatestLocation.mLongitude,
                        GlobalSettings.getInstance().mLocation.mLatitude, GlobalSettings.getInstance().mLocation.mLongitude);

                // A step that noMove treats as no movement adds nothing and leaves mLatestLocation
                // where it is. Slow movement is then measured against the same point until it
                // passes the threshold, instead of each small step being thrown away.
                if (DistanceHelper.noMove(driveDistance)) {
                    needAdd = false;
                }
                else {
                    GlobalSettings.getInstance().mServicingOrder.ServiceDistance = GlobalSettings.getInstance().mServicingOrder.ServiceDistance + driveDistance;
                    // A clone of the current fix becomes the new point that the next fix is
                    // measured from.
                    GlobalSettings.getInstance().mServicingOrder.mLatestLocation = GlobalSettings.getInstance().mLocation.clone();
                }
            } else {
                GlobalSettings.getInstance().mServicingOrder.mLatestLocation = GlobalSettings.getInstance().mLocation.clone();
            }

            // Only the first fix or a fix that moved is added to mLocations and passed to the
            // listener.
            if(needAdd) {
                GlobalSettings.getInstance().mServicingOrder.mLocations.add(GlobalSettings.getInstance().mLocation.clone());
                if (GlobalSettings.getInstance().mLocationChanged != null)
                    GlobalSettings.getInstance().mLocationChanged.LocationChanged(GlobalSettings.getInstance().mLocation);
            }
        }

    }
}
