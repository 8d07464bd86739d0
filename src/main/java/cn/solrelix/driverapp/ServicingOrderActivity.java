/*
 * Runs the screen shown while a driver is serving an order: it binds the order, wires the call,
 * SMS and slide-to-finish controls, and draws the pickup, drop-off and driver markers on an AMap
 * view. A self-rescheduling handler task ticks once a second to refresh the elapsed service time.
 * Every tenth enabled tick it moves the driver marker and sends all recorded order locations to
 * LBSTraceClient for correction. The corrected trace comes back through onFinished, is drawn as a
 * polyline, and its distance becomes mAppKm. Finishing uses that value either for the day-rent
 * screen or in the transfer finish API call, whose reply checkApiResult handles. For non-day-rent
 * orders a driving route to the destination is also requested once and drawn by
 * onDriveRouteSearched.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.amap.api.trace.TraceOverlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import cn.solrelix.driverapp.utils.SensorEventHelper;

public class ServicingOrderActivity extends OrderActivity implements
		ILocationChanged,LocationSource, TraceListener,
		RouteSearch.OnRouteSearchListener{
	
	/**
	 * Created with no looper argument, so it binds to the thread that constructs the activity, and
	 * the timer's view updates run on that thread.
	 */
	Handler mHandler = new Handler();
	
	private TextView travel_time;
	private TextView travel_long;
	private View img_connect_call;
	private View img_connect_passenger;
	private SlideButton btn_confirm;
	private Vibrator vibrator;
	
	Runnable mTimerRunnable;
	/**
	 * Read by the timer task: while false, between onPause and onResume, the task skips its work
	 * but still reposts itself.
	 */
	private boolean mTimerEnable = true;
	private MapView mapView;
	private AMap aMap;
	
	
	

	public static final String LOCATION_MARKER_FLAG = "mylocation";
	/**
	 * 方向传感器helper
	 */
	private SensorEventHelper mSensorHelper;
	private Circle mCircle;
	private Marker mLocMarker;
	private boolean mFirstFix = false;
	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
	
	// 以下为路径绘制的TRACE部分绘制
	private List<TraceLocation> mTraceList;
	/**
	 * mSequenceLineID is raised before each correction request, so every request gets a larger id
	 * than the one before it.
	 */
	private TraceOverlay mTraceOverlay;
	private LBSTraceClient mTraceClient;
	// 轨迹纠偏请求的序号
	private int mSequenceLineID = 1000;
	
	private DriveRouteResult mDriveRouteResult;
	private final int ROUTE_TYPE_DRIVE = 2;
	private RouteSearch mRouteSearch;
	private LatLonPoint mStartPoint;
	private LatLonPoint mEndPoint;
	private double mLatitude;
	private double mLongitude;
	/**
	 * Distance in km of the last drawn corrected trace; it is sent with the transfer finish
	 * request or handed to the day-rent finish screen.
	 */
	private double mAppKm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicingorder);
		bindOrder();
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);  
		
		travel_time = (TextView) findViewById(R.id.travel_time);
		travel_long = (TextView) findViewById(R.id.travel_long);
		btn_confirm = (SlideButton)findViewById(R.id.btn_confirm);
		if(mOrder.isDayRent()){
			btn_confirm.setText(R.string.finish_dayrent_service);
		}
		// On unlock the phone vibrates for 100 ms and the finish path matching the order type
		// runs; reset then runs whatever that path did, so the button can be slid again if the
		// activity stays open.
		btn_confirm.setOnUnLockListener(new SlideButton.OnUnLockListener(){
			@Override
			public void setUnLocked(boolean unLock) {
				if(unLock){
					vibrator.vibrate(100);
					if(mOrder.isDayRent()){
						dayRentFinishService();
					}else{
						transferFinishService();
					}
					btn_confirm.reset();
				}
			}});
		img_connect_call = findViewById(R.id.img_connect_call);
		img_connect_call.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				GlobalSettings.getInstance().showCallTelDialog(ServicingOrderActivity.this, 
						mOrder.PassengerMobile);
			}});
		img_connect_passenger = findViewById(R.id.img_connect_passenger);
		img_connect_passenger.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String number = mOrder.PassengerMobile;
				// No message screen is opened when the passenger has no mobile number.
				if(TextUtils.isEmpty(number))
					return;
				Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+number)); 
				startActivity(intent); 
			}});
		
		mTimerRunnable = new Runnable(){

			@Override
			public void run() {
				// The task reposts itself even when disabled, so the loop only stops when
				// onDestroy removes it from the handler.
				if(mTimerEnable){
					timerLocation();
					
					showTimeAndKm();
				}
				mHandler.postDelayed(this, 1000);
			}};
			
			// Runs last because it reads mOrder set by bindOrder and posts the first timer tick.
			initMap(savedInstanceState);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back always leaves this screen for the order list, clearing the task stack and passing
		// false for the started-order check.
		Intent intent = new Intent();
		intent.setClass(this, OrderListActivity.class);
		intent.putExtra(OrderListActivity.EXTRA_CHECK_STARTED_ORDER, false);			
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int id = item.getItemId();
        
        switch(id) {
            // The toolbar home button behaves like back; other items go to the parent class, whose
            // result is returned.
            case android.R.id.home:
            	onBackPressed();
                break;
            default:
            	retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
	
	private void initMap(Bundle savedInstanceState)
	{
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 必须要写
		aMap = mapView.getMap();
		aMap.getUiSettings().setZoomControlsEnabled(false); //不显示缩放按钮
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_MAP_FOLLOW);
		mSensorHelper = new SensorEventHelper(this);
		
		addStartAddress();
		
		addEndAddress();
		
		mTraceClient = new LBSTraceClient(getApplicationContext());
		mTraceList = new ArrayList<TraceLocation>();
		
		//如果不是天租车才显示路线
		if(!mOrder.isDayRent()){
		    mStartPoint = new LatLonPoint(mOrder.StartLat,mOrder.StartLon);
            // The route starts at the driver's live position when the global location has data,
            // and otherwise at the order's pickup point.
            if(GlobalSettings.getInstance().mLocation.mHasData){
                mStartPoint = new LatLonPoint(GlobalSettings.getInstance().mLocation.mLatitude,
                        GlobalSettings.getInstance().mLocation.mLongitude);
            }
            mEndPoint = new LatLonPoint(mOrder.EndLat,mOrder.EndLon);
            mRouteSearch = new RouteSearch(this);
            mRouteSearch.setRouteSearchListener(this);
    
            // Mode 0 is passed to the query as the driving mode; the answer arrives asynchronously
            // in onDriveRouteSearched.
            searchRouteResult(ROUTE_TYPE_DRIVE,0);
		}
		
		// The first tick is posted after 1 ms, so time and location show almost at once.
		mHandler.postDelayed(mTimerRunnable, 1);
	}
	
    public void searchRouteResult(int routeType, int mode) {
        // Without both points no query is sent and nothing is drawn.
        if (mStartPoint == null) {
            return;
        }
        if (mEndPoint == null) {
            return;
        }
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                mStartPoint, mEndPoint);
        if (routeType == ROUTE_TYPE_DRIVE) {// 驾车路径规划
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, mode,
                    null, null, "");// 第一个参数表示路线规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
            mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
        }
    }
	
	private void showTimeAndKm()
	{
		// Day-rent orders count from the current day's start time when that detail exists and is
		// non-zero, otherwise from the order's service start.
		long startTime = mOrder.ServiceStartTime;
		if(mOrder.isDayRent()){
			OrderDayDetail detail = mOrder.getCurrentDayDetail();
			if(detail != null && detail.lServiceStartTime != 0){
				startTime = detail.lServiceStartTime;
			}
		}
		long nowTime = System.currentTimeMillis();
		long elapsedTime = nowTime - startTime;
		// Splits milliseconds into hours, minutes and seconds; for example 3,725,000 ms gives
		// th=1, tm=125,000/60,000=2, ts=5,000/1,000=5, shown as "01:02:05". Hours are not wrapped
		// at 24.
		long th = elapsedTime / 3600000L;
		long tm = (elapsedTime - (3600000L * th)) / 60000L;
		long ts = (elapsedTime - (3600000L * th) - (60000L * tm)) / 1000L;
		travel_time.setText(new StringBuilder().append(addZero(th)).append(":").append(addZero(tm)).append(":").append(addZero(ts)).toString());
		
	}
	/**
	 * Stores the value before formatting it, so the finish paths send what the driver last saw.
	 */
	private void showKM(double km)
	{
		mAppKm = km;
		travel_long.setText(GlobalSettings.getInstance().formatKM(km));
	}
	
	private String addZero(long num)
	{
		// Pads single digits, so 7 becomes "07" while 12 stays "12".
		if(num>9){
			return String.valueOf(num);
		}else{
			return "0".concat(String.valueOf(num));
		}
	}
	
	@Override
	protected Order getCurrentOrder() {
		return GlobalSettings.getInstance().mServicingOrder;
	}
	
	@Override
	protected void bindOrder() {
		super.bindOrder();
		Order item = mOrder;
		TextView tv_passenger_name = (TextView)findViewById(R.id.tv_passenger_name);
		tv_passenger_name.setText(item.PassengerName);
	}
	
	/**
	 * Forces a recenter at zoom 14 on the driver, unlike the timer updates, which only pan.
	 */
	public void onClickMapLocation(View v){
		setLocationData(true);
	}
	
	public void onClickNavigation(View v){
		NavigationHelper.getInstance().startNavi(this, mOrder.EndLat, mOrder.EndLon);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The sensor helper is released and nulled on pause; onResume builds a new one and
		// reattaches the existing location marker to it.
		mTimerEnable = false;
		mapView.onPause();
		if (mSensorHelper != null) {
			mSensorHelper.unRegisterSensorListener();
			mSensorHelper.setCurrentMarker(null);
			mSensorHelper = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTimerEnable = true;
		mapView.onResume();
		if (mSensorHelper != null) {
			mSensorHelper.registerSensorListener();
		}else{
			mSensorHelper = new SensorEventHelper(this);
			if (mSensorHelper != null) {
				mSensorHelper.registerSensorListener();
				if (mSensorHelper.getCurrentMarker() == null && mLocMarker != null) {
					mSensorHelper.setCurrentMarker(mLocMarker);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		// Detaches the global location callback and stops the timer before the activity and map
		// view are torn down.
		GlobalSettings.getInstance().mLocationChanged = null;
		mHandler.removeCallbacks(mTimerRunnable);
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void LocationChanged(LocationInfo loc) {
	}
	
	/**
	 * 添加起点地址
	 */
	private void addStartAddress() {
		 LatLng point = new LatLng(mOrder.StartLat,mOrder.StartLon);
		 Bitmap bMap = BitmapFactory.decodeResource( this.getResources(),
                 R.drawable.ic_order_map_get_in) ;
         BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap) ;
         MarkerOptions options = new MarkerOptions() ;
         options.icon(des) ;
         options.anchor(0.5f, 0.5f) ;
         options.position(point) ;
         aMap.addMarker(options);
        	
    }
	/**
	 * 添加终点地址
	 */
	private void addEndAddress() {
		// Day-rent orders have no fixed destination, so no drop-off marker is added.
		if(mOrder.isDayRent()){
			return ;
		}
		 LatLng point = new LatLng(mOrder.EndLat,mOrder.EndLon);
		 Bitmap bMap = BitmapFactory.decodeResource( this.getResources(),
                 R.drawable.ic_order_map_get_off) ;
         BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap) ;
         MarkerOptions options = new MarkerOptions() ;
         options.icon(des) ;
         options.anchor(0.5f, 0.5f) ;
         options.position(point) ;
         aMap.addMarker(options);
    }

	/**
	 * The map's location layer gets no updates from these callbacks; the driver position is
	 * instead read from the global location by the timer.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
	}

	@Override
	public void deactivate() {
	}
	
	/**
	 * Counts enabled ticks only, so paused time does not advance it; tick 0 already triggers an
	 * update.
	 */
	private int timerN = 0;
	private void timerLocation()
	{
		if(timerN % 10 == 0)
		{
			// 每10秒更新一次定位并纠偏轨迹
		    setLocationData(false);
			traceGrasp();
		}
		
		timerN++;
	}

	private void setLocationData(boolean setZoomLevel)
	{
		if(mapView != null){
			LatLng myLoc = new LatLng(GlobalSettings.getInstance().mLocation.mLatitude,
					GlobalSettings.getInstance().mLocation.mLongitude);
			// On the first update the marker is created, given to the sensor helper for rotation
			// and zoomed to 14. Later updates move the marker and either re-zoom, for the button,
			// or pan at the current zoom, for the timer.
			if(!mFirstFix){
				mFirstFix = true;
				addMarker(myLoc);// 添加定位图标
				mSensorHelper.setCurrentMarker(mLocMarker);// 定位图标旋转
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 14));
			}else{
				mLocMarker.setPosition(myLoc);
				if(setZoomLevel){
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 14));
				}else{
				    aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLoc));
				}
			}
		}
	}
	/**
	 * 添加定位精度圆圈
	 */
	private void addCircle(LatLng latlng, double radius) {
		
		CircleOptions options = new CircleOptions();
		options.strokeWidth(1f);
		options.fillColor(FILL_COLOR);
		options.strokeColor(STROKE_COLOR);
		options.center(latlng);
		options.radius(radius);
		mCircle = aMap.addCircle(options);
	}

	/**
	 * 添加定位图标marker
	 */
	private void addMarker(LatLng latlng) {
		// The location marker is created once and reused afterwards.
		if (mLocMarker == null) {
			 Bitmap bMap = BitmapFactory.decodeResource( this.getResources(),
	                 R.drawable.icon_geo) ;
	         BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap) ;
	         MarkerOptions options = new MarkerOptions() ;
	         options.icon(des) ;
	         options.anchor(0.5f, 0.5f) ;
	         options.position(latlng) ;
	         mLocMarker = aMap.addMarker(options);
		}
	}
	
	private Polyline mPolyline = null;
	private int mLineIDShown = -1;
	@Override
	public void onFinished(int lineID, List<LatLng> linepoints, int distance,
			int watingtime) {
		// Drops results older than the one on screen: if request 1002 is drawn and 1001 arrives
		// later, 1001 is ignored.
		if(lineID > mLineIDShown){
			drawTrace(lineID, linepoints, distance);
		}
	}
	
	@Override
	public void onRequestFailed(int lineID, String errorInfo) {
	}
	
	@Override
	public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {
	}
	
	private void drawTrace(int lineID, List<LatLng> linepoints, int distance)
	{
		// Only one corrected trace is kept on the map at a time.
		if(mPolyline != null){
			mPolyline.remove();
			mPolyline = null;
		}
		
		PolylineOptions options = new PolylineOptions();
		options.width(10f);
		options.addAll(linepoints);
		options.color(Color.BLUE);
		mPolyline = aMap.addPolyline(options);
		
		// The distance arrives in metres, so 12,345 becomes 12.345 km.
		showKM((double)distance / 1000);
		
		mLineIDShown = lineID;
	}
	
	private void traceGrasp()
	{
		// 如果轨迹数小于二，则不去进行轨迹的纠偏
        if (mOrder.mLocations.size() > 1 || GlobalSettings.getInstance().isDebug) {
            // The list is rebuilt from every recorded order location on each request, so each
            // request covers the whole trip so far.
            mTraceList.clear();
            for(LocationInfo info : mOrder.mLocations)
            {
            	addLatLonToTrace(info.mLatitude,info.mLongitude);
            }
            
            mSequenceLineID++;
            mTraceClient.queryProcessedTrace(mSequenceLineID, mTraceList,
                    1, this);
        }
	}
	
	private void addLatLonToTrace(double lat, double lon)
	{
		TraceLocation locTrace = new TraceLocation();
        locTrace.setLatitude(lat);
        locTrace.setLongitude(lon);
        mTraceList.add(locTrace);
	}
	
    /**
     * Copies each trace point's latitude and longitude into a new map LatLng, keeping the order.
     */
    public List<LatLng> traceLocationToMap(List<TraceLocation> traceLocationList) {
        List<LatLng> mapList = new ArrayList<LatLng>();
        for (TraceLocation location : traceLocationList) {
            LatLng latlng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            mapList.add(latlng);
        }
        return mapList;
    }

	@Override
	public void onBusRouteSearched(BusRouteResult result, int errorCode) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		// Only the first returned path is drawn; the overlay is cleared and then added, with node
		// icons hidden and traffic colouring on.
		if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
			if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mDriveRouteResult = result;
                    final DrivePath drivePath = mDriveRouteResult.getPaths()
                            .get(0);
                    DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                            this, aMap, drivePath,
                            mDriveRouteResult.getStartPos(),
                            mDriveRouteResult.getTargetPos(), null);
                    drivingRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
                    drivingRouteOverlay.setIsColorfulline(true);//是否用颜色展示交通拥堵情况
                    drivingRouteOverlay.removeFromMap();
                    drivingRouteOverlay.addToMap();
                }
            }
		}
	}

	@Override
	public void onRideRouteSearched(RideRouteResult result, int errorCode) {
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
	}
	
	private void dayRentFinishService(){
		// The distance goes through global settings because the next screen is started with an
		// empty intent.
		GlobalSettings.getInstance().mCurrentAppKm = mAppKm;

		Intent intent = new Intent();
		intent.setClass(this, FinishDayRentActivity.class);
		startActivity(intent);
		
		finish();
	}
	
	private void transferFinishService(){
		// Sends the order id, current position and distance; the reply comes back to
		// checkApiResult under the command name used here.
		String url = 
				ApiManager.getTransferFinishServiceUrl(
						mOrder.OrderID, 
						GlobalSettings.getInstance().mLocation.mLatitude, 
						GlobalSettings.getInstance().mLocation.mLongitude,mAppKm);
		new BaseActivity.ApiTask(
				"transfer.finishservice", 
				url).execute();	
	}
	
	@Override
	protected void checkApiResult(String command, String result)
	{
		super.checkApiResult(command, result);
		
		// The command string must match the one the transfer finish task is created with.
		if("transfer.finishservice".equals(command))
		{
			ApiResult ar = new ApiResult(result);
			if(ar.needLogin()){
				gotoLogin();
			}else if(ar.isApiSuccess()){
				// On success the order is marked finished and synced into the global lists; the
				// working order id is cleared, the location service stopped and the servicing
				// order released before the screen closes.
				mOrder.OrderStatus = Order.STATUS_SERVICE_FINISHED;
				mOrder.StatusChanged = true;
				mOrder.ServiceEndTime = System.currentTimeMillis();
				checkStatus();
				GlobalSettings.getInstance().setWorkingOrderId(null); //清除全局下工作订单的ID
				stopService(new Intent(ServicingOrderActivity.this,OrderLocationService.class));
				GlobalSettings.getInstance().mServicingOrder = null;
				finish();
			}else{
				showApiErrorDialog(ar.msg);
			}
		}
	}
	
	private void checkStatus()
	{
		// A match in the priced list is updated and removed; a match in the servicing list is
		// updated but kept. If the order is in neither, a refresh is flagged.
		Iterator<Order> it  = GlobalSettings.getInstance().mPricedOrderList.iterator();
		while (it.hasNext()) {
			Order order = it.next();
			if(mOrder.OrderID.equals(order.OrderID)){
				order.OrderStatus = mOrder.OrderStatus;
				order.StatusChanged = true;
				
				it.remove();
				return;
			}
		}
		it  = GlobalSettings.getInstance().mServicingOrderList.iterator();
		while (it.hasNext()) {
			Order order = it.next();
			if(mOrder.OrderID.equals(order.OrderID)){
				order.OrderStatus = mOrder.OrderStatus;
				order.StatusChanged = true;
				return;
			}
		}
		GlobalSettings.getInstance().mNeedRefresh = true;
	}
}
