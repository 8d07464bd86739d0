/*
 * Shows an order's route on an AMap map, or, for day-rent orders, a text itinerary instead.
 * onCreate reads GlobalSettings.mCurrentOrder, so callers must set it before launching. For
 * ordinary orders, init places start and end markers, centres the camera on the start and issues
 * an asynchronous driving-route query. onDriveRouteSearched then draws the first returned path.
 * The MapView's lifecycle is forwarded from each activity callback.
 */
package cn.solrelix.driverapp.order;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.DrivingRouteOverlay;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.SubActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;

public class OrderMapActivity extends SubActivity implements RouteSearch.OnRouteSearchListener{
    private MapView mapView;
    private AMap aMap;
    /**
     * Taken from GlobalSettings.mCurrentOrder in onCreate and not reloaded afterwards.
     */
    protected Order mOrder;

    /**
     * The only route type searchRouteResult acts on; other values do nothing.
     */
    private final int ROUTE_TYPE_DRIVE = 2;
    private RouteSearch mRouteSearch;
    private DriveRouteResult mDriveRouteResult;
    private LatLonPoint mStartPoint;
    private LatLonPoint mEndPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordermap);

        mapView = (MapView) findViewById(R.id.map);
        // The MapView must get onCreate with the saved state before its map is used; the matching
        // onResume, onPause, onSaveInstanceState and onDestroy calls below run even when the map
        // is hidden.
        mapView.onCreate(savedInstanceState);
        mOrder = GlobalSettings.getInstance().mCurrentOrder;

        TextView msg = (TextView)findViewById(R.id.msg);
        // 日租，要显示行程详情，画路径没有意义
        if (mOrder.isDayRent()){
            // On this branch init is never called, so aMap, the markers and the route search stay
            // unset.
            mapView.setVisibility(View.GONE);

            String remark = mOrder.Remark;
            if (TextUtils.isEmpty(remark))
                remark = "未提供详细行程，请联系客服。";
            msg.setText(remark);
            setTitle(R.string.xiangxixingcheng);
        }else{
            // For route orders the text view is hidden and the map is populated instead.
            msg.setVisibility(View.GONE);
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * The map must be fetched before the markers are added. The two points must be set before
     * searchRouteResult, which returns early while either is null.
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        addStartAddress();
        addEndAddress();

        mStartPoint = new LatLonPoint(mOrder.StartLat, mOrder.StartLon);
        mEndPoint = new LatLonPoint(mOrder.EndLat, mOrder.EndLon);

        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);

        LatLng orderPoint = new LatLng(mOrder.StartLat, mOrder.StartLon);
        // Centres on the pickup point at zoom level 13.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(orderPoint, 13));
        // Requests a driving route with mode 0; the result arrives later in onDriveRouteSearched.
        searchRouteResult(ROUTE_TYPE_DRIVE, 0);
    }

    /**
     * 开始搜索路径规划方案
     */
    public void searchRouteResult(int routeType, int mode) {
        if (mStartPoint == null) {
            return;
        }
        if (mEndPoint == null) {
            return;
        }
        // The query is built from the start and end points taken from the order.
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                mStartPoint, mEndPoint);
        if (routeType == ROUTE_TYPE_DRIVE) {// 驾车路径规划
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, mode,
                    null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
            mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
        }
    }

    private void addStartAddress(){
        LatLng target = new LatLng(mOrder.StartLat, mOrder.StartLon);
        // Start marker; the 0.5/0.5 anchor centres the icon on the coordinate. addEndAddress does
        // the same for the drop-off point with a different icon.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_order_map_get_in));
        MarkerOptions markOption = new MarkerOptions();
        markOption.icon(bitmapDescriptor);
        markOption.anchor(0.5f,0.5f);
        markOption.position(target);
        aMap.addMarker(markOption);
    }

    private void addEndAddress(){
        LatLng target = new LatLng(mOrder.EndLat, mOrder.EndLon);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_order_map_get_off));
        MarkerOptions markOption = new MarkerOptions();
        markOption.icon(bitmapDescriptor);
        markOption.anchor(0.5f,0.5f);
        markOption.position(target);
        aMap.addMarker(markOption);
    }

    /**
     * Only driving searches are issued, so the other route callbacks have nothing to handle.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // Draws only on success with at least one path; any error code or an empty result leaves
        // just the two markers.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mDriveRouteResult = result;
                    // Uses the first path returned.
                    final DrivePath drivePath = mDriveRouteResult.getPaths()
                            .get(0);
                    DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                            this, aMap, drivePath,
                            mDriveRouteResult.getStartPos(),
                            mDriveRouteResult.getTargetPos(), null);
                    // Hides the per-step node icons and colours the line.
                    drivingRouteOverlay.setNodeIconVisibility(false);
                    drivingRouteOverlay.setIsColorfulline(true);
                    drivingRouteOverlay.removeFromMap();
                    drivingRouteOverlay.addToMap();
                    drivePath.getDistance();
                    drivePath.getDuration();
                    mDriveRouteResult.getTaxiCost();
                } else if (result != null) {
                    result.getPaths();
                }
            }
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {

    }
}
