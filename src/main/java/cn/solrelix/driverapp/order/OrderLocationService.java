/*
 * Tracks the driver's position while an order is in service and feeds it to the server and the
 * trip record. On each location callback, locationChanged asks needSendLocation whether the
 * selected order (GlobalSettings.mOrderId) matches a servicing order. If it does, it queues an
 * upload URL on the shared API queue and starts BusService. For GlobalSettings.mServicingOrder it
 * also adds driven distance, appends track points and notifies the map listener. All order, token
 * and location state is read from and written back to the GlobalSettings singleton.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;
import android.text.TextUtils;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.BusService;
import cn.solrelix.driverapp.LocationInfo;
import cn.solrelix.driverapp.LocationServiceBase;
import cn.solrelix.driverapp.utils.DistanceHelper;
import cn.solrelix.driverapp.utils.GlobalSettings;

import com.amap.api.location.AMapLocation;

public class OrderLocationService extends LocationServiceBase  {
    @Override
    protected void setLocInterval() {
        // Requests a location fix every 5000 ms from the base class's option object.
        mLocationOption.setInterval(5000);
    }

    /**
     * True only when a token and an order id are both set and that id equals the OrderID of the
     * servicing order, the pushed servicing order, or any non-null entry of the servicing list,
     * checked in that order.
     */
    private boolean needSendLocation() {
        String token = GlobalSettings.getInstance().mToken;
        if (TextUtils.isEmpty(token))
            return false;

        String orderId = GlobalSettings.getInstance().mOrderId;
        // 没有订单，不需要发送
        if (TextUtils.isEmpty(orderId))
            return false;

        if (GlobalSettings.getInstance().mServicingOrder != null &&
                GlobalSettings.getInstance().mServicingOrder.OrderID.equals(GlobalSettings.getInstance().mOrderId)) {
            return true;
        }

        if (GlobalSettings.getInstance().mPushServicingOrder != null &&
                GlobalSettings.getInstance().mPushServicingOrder.OrderID.equals(GlobalSettings.getInstance().mOrderId)) {
            return true;
        }

        // Null entries in the list are skipped, so they never match.
        for (Order order : GlobalSettings.getInstance().mServicingOrderList) {
            if (order != null && order.OrderID.equals(GlobalSettings.getInstance().mOrderId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void updateOrderLocation(String orderId, double latitude, double longitude) {
        // Without a token nothing is queued or started.
        String token = GlobalSettings.getInstance().mToken;
        if (TextUtils.isEmpty(token))
            return;

        String locationUrl = ApiManager.getDriverLocationUrl(orderId, latitude, longitude);
        GlobalSettings.getInstance().mApiQueue.addToQueue(locationUrl);
        // BusService is started after the URL is queued, so the queue already holds this request
        // when the service runs.
        startService(new Intent(this, BusService.class));
    }

    @Override
    protected void locationChanged(double latitude, double longitude, AMapLocation location) {
        if (needSendLocation()) {
            // 每3次定位上传一次位置
            if (mUpdateOrderLocationTime % 3 == 0) {
                // Sends the shared GlobalSettings location, not the latitude and longitude passed
                // to this method.
                updateOrderLocation(GlobalSettings.getInstance().mOrderId, GlobalSettings.getInstance().mLocation.mLatitude, GlobalSettings.getInstance().mLocation.mLongitude);
            }

            // 有正在服务中的订单
            if (GlobalSettings.getInstance().mServicingOrder != null) {
                // The last point that was counted toward distance, used as the anchor for the next
                // measurement.
                LocationInfo latestLocation = GlobalSettings.getInstance().mServicingOrder.mLatestLocation;

                boolean addLoc = true;
                // 之前有位置，重新定位行驶距离
                if (latestLocation.mHasData) {
                    double driveDistance = DistanceHelper.getDistance(latestLocation.mLatitude, latestLocation.mLongitude, GlobalSettings.getInstance().mLocation.mLatitude, GlobalSettings.getInstance().mLocation.mLongitude);
                    // 移动太小，可能是漂移，不算距离
                    if (DistanceHelper.noMove(driveDistance)) {
                        // The anchor is left unchanged, so small steps are measured from the same
                        // point until their total exceeds the noMove threshold. Such a rejected
                        // fix adds no distance, no track point and no map notification.
                        addLoc = false;
                    } else {
                        GlobalSettings.getInstance().mServicingOrder.ServiceDistance += driveDistance;
                        // Stores a clone so the anchor is a separate object from the shared
                        // mLocation.
                        GlobalSettings.getInstance().mServicingOrder.mLatestLocation = GlobalSettings.getInstance().mLocation.clone();
                    }
                } else {
                    // 之前没有位置，这次定位作为起点
                    GlobalSettings.getInstance().mServicingOrder.mLatestLocation = GlobalSettings.getInstance().mLocation.clone();
                }

                if (addLoc) {
                    // 有行驶距离
                    GlobalSettings.getInstance().mServicingOrder.mLocations.add(GlobalSettings.getInstance().mLocation.clone());

                    // 通知地图，画轨迹
                    if (GlobalSettings.getInstance().mLocationChanged != null) {
                        GlobalSettings.getInstance().mLocationChanged.LocationChanged(GlobalSettings.getInstance().mLocation);
                    }
                }
            }
        }
    }
}
