/*
 * Runs the screen for an order in service. It shows a map with pickup and drop-off markers, a
 * driving route for non-day-rent orders, the driver's marker, and a snapped trace whose distance
 * becomes the app kilometre figure. onCreate binds the order, wires the slide button and the call
 * and SMS buttons, then initMap starts a one-second Handler loop. Each tick refreshes the
 * elapsed-time label, and every tenth tick moves the marker and sends the recorded locations to
 * LBSTraceClient. onFinished draws the newest trace and stores its distance in mAppKm. Finishing
 * the service either hands mAppKm to FinishDayRentActivity or calls the finish-service API and, on
 * success, updates the shared order lists and stops OrderLocationService.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;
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

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.BaseActivity;
import cn.solrelix.driverapp.DrivingRouteOverlay;
import cn.solrelix.driverapp.FinishDayRentActivity;
import cn.solrelix.driverapp.ILocationChanged;
import cn.solrelix.driverapp.LocationInfo;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.SlideButton;
import cn.solrelix.driverapp.utils.GlobalSettings;
import cn.solrelix.driverapp.utils.NavigationHelper;
import cn.solrelix.driverapp.utils.SensorEventHelper;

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

public class ServicingOrderActivity extends OrderActivity implements
		ILocationChanged, LocationSource, TraceListener, RouteSearch.OnRouteSearchListener {

	private MapView mapView;
	private AMap aMap;
	private SlideButton btn_confirm;

	private View img_connect_call, img_connect_passenger;
	private Vibrator vibrator;

	/**
	 * mTimerRunnable reposts itself through this handler forever. onPause only clears
	 * mTimerEnable, so ticks keep arriving but do no work until onResume sets it again, and
	 * onDestroy finally removes the callback.
	 */
	Handler mHandler = new Handler();
	Runnable mTimerRunnable;
	private boolean mTimerEnable = true;
	private TextView travel_time, travel_long;

	public static final String LOCATION_MARKER_FLAG = "mylocation";
	private LBSTraceClient mTraceClient;
	private TraceOverlay mTraceOverlay;
	private List<TraceLocation> mTraceList;

	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
	private Marker mLocMarker;
	private SensorEventHelper mSensorHelper;
	private Circle mCircle;

	/**
	 * Stays false until setLocationData first runs, which creates the location marker and hooks it
	 * to the sensor helper. Every later call only moves that marker.
	 */
	private boolean mFirstFix = false;
	/**
	 * Incremented before every trace query, so the first query uses 1001. Because IDs only grow,
	 * onFinished can compare them with mLineIDShown to tell newer results from stale ones.
	 */
	private int mSequenceLineID = 1000;

	private RouteSearch mRouteSearch;
	private DriveRouteResult mDriveRouteResult;
	private LatLonPoint mStartPoint;
	private LatLonPoint mEndPoint;
	private final int ROUTE_TYPE_DRIVE = 2;

	/**
	 * Distance in km of the last drawn trace. It stays 0 until a trace finishes, and it is the
	 * value sent when the service is finished.
	 */
	private double mAppKm;

	private Polyline mPolyline = null;
	/**
	 * Starts at -1 so that the first trace result, whatever its ID, is drawn.
	 */
	private int mLineIDShown = -1;
	private int testi = 0;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_servicingorder);
		bindOrder();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		travel_time = (TextView) findViewById(R.id.travel_time);
		travel_long = (TextView) findViewById(R.id.travel_long);

		btn_confirm = (SlideButton) findViewById(R.id.btn_confirm);
		// Day-rent orders relabel the slide button because sliding it opens the day-rent finish
		// screen instead of calling the transfer API.
		if (mOrder.isDayRent()) {
			btn_confirm.setText(R.string.finish_dayrent_service);
		}
		btn_confirm.setOnUnLockListener(new SlideButton.OnUnLockListener() {

			@Override
			public void setUnLocked(boolean unlocked) {
				// The button is reset after dispatching, so if the finish call fails the driver
				// can slide again. Day-rent goes to the finish screen; every other order calls the
				// transfer finish API.
				if (unlocked) {
					vibrator.vibrate(100);
					if (mOrder.isDayRent()){
						dayRentFinishService();
					}else{
						transferFinishService();
					}
					btn_confirm.reset();
				}
			}
		});

		img_connect_call = findViewById(R.id.img_connect_call);
		img_connect_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GlobalSettings.getInstance().showCallTelDialog(
						ServicingOrderActivity.this, mOrder.PassengerMobile);
			}
		});

		img_connect_passenger = findViewById(R.id.img_connect_passenger);
		img_connect_passenger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String phone = mOrder.PassengerMobile;
				// An empty or missing mobile number opens nothing, whereas the call button hands
				// the number to the dialog as it is.
				if (!TextUtils.isEmpty(phone)) {
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + phone));
					startActivity(smsIntent);
				}
			}
		});

		mTimerRunnable = new Runnable() {
			public void run() {
				if (mTimerEnable) {
					timerLocation();
					showTimeAndKm();
				}
				// 每秒重复执行一次
				mHandler.postDelayed(this, 1000);
			}
		};

		// initMap comes last because it reads mOrder from bindOrder and starts the timer, whose
		// first tick writes to travel_time and travel_long.
		initMap(bundle);

	}
	
	@Override
	public void onBackPressed() { 
		Intent intent = new Intent();
		intent.setClass(this, OrderListActivity.class);
		intent.putExtra(OrderListActivity.EXTRA_CHECK_STARTED_ORDER, false);
		// Clearing the task makes the order list the only screen left, so Back here never returns
		// to this activity. The extra is set to false for the list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		this.finish();
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	} 

	private void initMap(Bundle bundle) {
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(bundle);
		aMap = mapView.getMap();

		aMap.getUiSettings().setZoomControlsEnabled(false);

		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_MAP_FOLLOW);

		mSensorHelper = new SensorEventHelper(this);
		addStartAddress();
		addEndAddress();

		mTraceClient = new LBSTraceClient(getApplicationContext());
		mTraceList = new ArrayList<TraceLocation>();

		// Only non-day-rent orders have a destination, so day-rent orders leave both points null
		// and get no route. The route starts at the current fix when GlobalSettings has one,
		// otherwise at the order's start coordinates.
		if (!mOrder.isDayRent()) {
			mStartPoint = new LatLonPoint(mOrder.StartLat, mOrder.StartLon);
			if (GlobalSettings.getInstance().mLocation.mHasData) {
				mStartPoint = new LatLonPoint(
						GlobalSettings.getInstance().mLocation.mLatitude,
						GlobalSettings.getInstance().mLocation.mLongitude);
			}
			mEndPoint = new LatLonPoint(mOrder.EndLat, mOrder.EndLon);
			mRouteSearch = new RouteSearch(this);
			mRouteSearch.setRouteSearchListener(this);
			searchRouteResult(ROUTE_TYPE_DRIVE, 0);
		}

		// A 1 ms delay makes the first tick run almost at once. timerN is 0 then, so the time
		// label, the marker and the first trace query appear without waiting ten seconds.
		mHandler.postDelayed(mTimerRunnable, 1L);

	}

	public void searchRouteResult(int routeType, int mode) {
		// Either endpoint being null means no route is wanted (day-rent), so no query is sent.
		if (mStartPoint == null) {
			return;
		}
		if (mEndPoint == null) {
			return;
		}
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
		if (routeType == ROUTE_TYPE_DRIVE) {// 驾车路径规划
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
					fromAndTo, mode, null, null, "");// 第一个参数表示路径计算的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
			// The result arrives asynchronously in onDriveRouteSearched, which draws it.
			mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
		}
	}

	int timerN = 0;

	/**
	 * 更新界面，显示服务时长
	 */
	private void showTimeAndKm() {
		long startTime = mOrder.ServiceStartTime;
		// Day-rent orders count from the current day's own start time when it is nonzero, so the
		// clock restarts each rental day. Otherwise the order's service start is used.
		if (mOrder.isDayRent()) {
			OrderDayDetail dayDetail = mOrder.getCurrentDayDetail();
			if (null != dayDetail) {
				if (dayDetail.lServiceStartTime != 0) {
					startTime = dayDetail.lServiceStartTime;
				}
			}
		}
		long currentTime = System.currentTimeMillis();
		long travelTime = currentTime - startTime;

		// The difference is split into whole hours, minutes and seconds. For example, 3,723,000 ms
		// gives 1 h, leaving 123,000 ms, which gives 2 min and 3 s, shown as "01:02:03". Hours are
		// not capped at 24, so they can grow past two digits.
		long housr = travelTime / (1000 * 60 * 60);// 求整h
		travelTime = travelTime - (1000 * 60 * 60) * housr;
		long minutes = travelTime / (1000 * 60);// 求分钟
		travelTime = travelTime - (1000 * 60) * minutes;
		long second = travelTime / 1000;// 求秒

		travel_time.setText(addZero(housr) + ":" + addZero(minutes) + ":"
				+ addZero(second));
	}

	private void showKM(double km) {
		mAppKm = km;
		travel_long.setText(GlobalSettings.getInstance().formatKM(km));
	}

	private String addZero(long num) {
		return num > 9 ? String.valueOf(num) : "0" + String.valueOf(num);
	}

	@Override
	protected Order getCurrentOrder() {
		return GlobalSettings.getInstance().mServicingOrder;
	};

	@Override
	protected void bindOrder() {
		super.bindOrder();

		Order order = mOrder;
		TextView tv_passenger_name = (TextView) findViewById(R.id.tv_passenger_name);
		tv_passenger_name.setText(order.PassengerName);
	}

	public void onClickMapLocation(View v) {
		setLocationData(true);
	}

	public void onClickNavigation(View v) {
		NavigationHelper.getInstance().startNavi(this, mOrder.EndLat,
				mOrder.EndLon);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sensor helper is dropped entirely on pause. onResume builds a new one and reattaches
		// mLocMarker if the marker already exists.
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
		} else {
			mSensorHelper = new SensorEventHelper(this);
			if (mSensorHelper != null) {
				mSensorHelper.registerSensorListener();
				if (mSensorHelper.getCurrentMarker() == null
						&& mLocMarker != null) {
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

	@Override
	protected void onDestroy() {
		// The global location-change listener is cleared and the timer callback removed before the
		// map view is destroyed, so no tick touches the map afterwards.
		if (null != GlobalSettings.getInstance().mLocationChanged)
			GlobalSettings.getInstance().mLocationChanged = null;
		mHandler.removeCallbacks(mTimerRunnable);
		super.onDestroy();
		mapView.onDestroy();
	}

	private void addStartAddress() {
		LatLng latlng = new LatLng(mOrder.StartLat, mOrder.StartLon);
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(this.getResources(),
						R.drawable.ic_order_map_get_in));
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(bd);
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.position(latlng);
		aMap.addMarker(markerOptions);
	}

	private void addEndAddress() {
		if (!mOrder.isDayRent()) {
			LatLng latlng = new LatLng(mOrder.EndLat, mOrder.EndLon);
			BitmapDescriptor bd = BitmapDescriptorFactory
					.fromBitmap(BitmapFactory.decodeResource(
							this.getResources(),
							R.drawable.ic_order_map_get_off));
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.icon(bd);
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.position(latlng);
			aMap.addMarker(markerOptions);
		}
	}

	// 每10次计时刷新一次定位和轨迹
	private void timerLocation() {
		// With one tick per second this fires on ticks 0, 10, 20 and so on: immediately, then
		// every ten seconds.
		if (timerN % 10 == 0) {
			setLocationData(false);
			traceGrasp();
		}
		timerN++;
	}

	private void setLocationData(boolean setZoomLevel) {
		if (mapView == null) {
			return;
		}
		// The position comes from GlobalSettings' shared location, not from the map's location
		// source, whose callbacks here are empty.
		LatLng latlng = new LatLng(
				GlobalSettings.getInstance().mLocation.mLatitude,
				GlobalSettings.getInstance().mLocation.mLongitude);
		if (!mFirstFix) {
			mFirstFix = true;
			// addMarker returns early when mLocMarker already exists, so at most one location
			// marker is ever created.
			addMarker(latlng);
			mSensorHelper.setCurrentMarker(mLocMarker);
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
		} else {
			mLocMarker.setPosition(latlng);
			// setZoomLevel is true for the locate button, which also resets zoom to 14; timer
			// refreshes only pan and keep the user's zoom.
			if (setZoomLevel) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
			} else {
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
			}
		}
	}

	private void addCircle(LatLng latlng, double radius) {
		CircleOptions options = new CircleOptions();
		options.strokeWidth(1f);
		options.fillColor(FILL_COLOR);
		options.strokeColor(STROKE_COLOR);
		options.center(latlng);
		options.radius(radius);
		mCircle = aMap.addCircle(options);
	}

	private void addMarker(LatLng latlng) {
		if (mLocMarker != null) {
			return;
		}
		Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_geo);
		BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
		MarkerOptions options = new MarkerOptions();
		options.icon(des);
		options.anchor(0.5f, 0.5f);
		options.position(latlng);
		mLocMarker = aMap.addMarker(options);
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void LocationChanged(LocationInfo location) {
	}

	@Override
	public void onRequestFailed(int lineId, String errorInfo) {
	}

	@Override
	public void onTraceProcessing(int lineId, int index, List<LatLng> points) {
	}

	@Override
	public void onFinished(int lineId, List<LatLng> linepoints, int distance,
			int waitingtime) {
		// 只显示比当前更新的轨迹
		if (lineId > mLineIDShown) {
			drawTrace(lineId, linepoints, distance);
		}
	}

	private void drawTrace(int lineId, List<LatLng> linepoints, int distance) {
		// Only one trace polyline is kept: the previous one is removed before the new one is
		// added.
		if (mPolyline != null) {
			mPolyline.remove();
			mPolyline = null;
		}
		PolylineOptions options = new PolylineOptions();
		options.width(10f);
		options.addAll(linepoints);
		options.color(Color.BLUE);
		mPolyline = aMap.addPolyline(options);
		// The trace distance arrives in metres; for example, 2500 becomes 2.5 km, which is shown
		// and becomes the value sent when finishing.
		showKM(distance / 1000.0);
		mLineIDShown = lineId;
	}

	private void traceGrasp() {
		// A trace needs at least two recorded locations unless the debug flag is on. The list is
		// rebuilt from all of mOrder.mLocations each time, so every query covers the whole path
		// since the service began.
		if (mOrder.mLocations.size() > 1 || GlobalSettings.getInstance().isDebug) {
			mTraceList.clear();
			for (LocationInfo location : mOrder.mLocations) {
				addLatLonToTrace(location.mLatitude, location.mLongitude);
			}

			mSequenceLineID++;
			mTraceClient.queryProcessedTrace(mSequenceLineID, mTraceList,
					1, this);
		}
	}

	private void addLatLonToTrace(double latitude, double longitude) {
		TraceLocation location = new TraceLocation();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		mTraceList.add(location);
	}

	public List<LatLng> traceLocationToMap(List<TraceLocation> locations) {
		List<LatLng> mapList = new ArrayList<LatLng>();
		for (TraceLocation location : locations) {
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
		// Nothing is drawn unless the search succeeded and returned at least one path. Only the
		// first path is used.
		if (errorCode == AMapException.CODE_AMAP_SUCCESS && null != result && null != result.getPaths()) {
			if (result.getPaths().size() > 0) {
				mDriveRouteResult = result;
				final DrivePath drivePath = mDriveRouteResult.getPaths().get(0);
				DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
						this, aMap, drivePath, mDriveRouteResult.getStartPos(),
						mDriveRouteResult.getTargetPos(), null);
				drivingRouteOverlay.setNodeIconVisibility(false);
				drivingRouteOverlay.setIsColorfulline(true);
				// The overlay is removed before being added, with the node icons hidden and a
				// colourful line.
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

	@Override
	public void onRideRouteSearched(RideRouteResult result, int errorCode) {
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
	}

	private void dayRentFinishService() {
		// The distance reaches FinishDayRentActivity through GlobalSettings, not through the
		// intent.
		GlobalSettings.getInstance().mCurrentAppKm = mAppKm;
		Intent intent = new Intent();
		intent.setClass(this, FinishDayRentActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	private void transferFinishService() {
		// The request carries the current location and mAppKm. Its tag is what checkApiResult
		// matches to handle the reply.
		String url = ApiManager.getTransferFinishServiceUrl(
				mOrder.OrderID, 
				GlobalSettings.getInstance().mLocation.mLatitude, 
				GlobalSettings.getInstance().mLocation.mLongitude,
				mAppKm);
		new BaseActivity.ApiTask("transfer.finishservice", url).execute();
	}
	
	@Override
	protected void checkApiResult(String tag, String result) {
		super.checkApiResult(tag, result);
		
		if ("transfer.finishservice".equals(tag)) {
			ApiResult apiResult = new ApiResult(result);
			// An expired login goes to the login screen, and any other failure shows the server's
			// message. Only success closes the order.
			if (apiResult.needLogin()) {
				gotoLogin();
			} else if (apiResult.isApiSuccess()) {
				// The local order is marked finished first, because checkStatus copies that status
				// into the shared lists. After that the working order ID, the location service and
				// the global servicing order are all cleared.
				mOrder.OrderStatus = Order.STATUS_SERVICE_FINISHED;
				mOrder.StatusChanged = true;
				mOrder.ServiceEndTime = System.currentTimeMillis();
				checkStatus();
				GlobalSettings.getInstance().setWorkingOrderId(null);
				Intent intent = new Intent(this, OrderLocationService.class);
				stopService(intent);
				GlobalSettings.getInstance().mServicingOrder = null;
				this.finish();
			} else {
				showApiErrorDialog(apiResult.msg);
			}
		}
	}

	private void checkStatus() {
		// The priced list is checked first, and a match there is updated and removed. Otherwise a
		// match in the servicing list is updated but kept. If neither list holds the order,
		// mNeedRefresh is set.
		Iterator<Order> iter = GlobalSettings.getInstance().mPricedOrderList
				.iterator();
		while (iter.hasNext()) {
			Order order = iter.next();
			if (mOrder.OrderID.equals(order.OrderID)) {
				order.OrderStatus = mOrder.OrderStatus;
				order.StatusChanged = true;
				iter.remove();
				return;
			}
		}
		for (Order order : GlobalSettings.getInstance().mServicingOrderList) {
			if (mOrder.OrderID.equals(order.OrderID)) {
				order.OrderStatus = mOrder.OrderStatus;
				order.StatusChanged = true;
				return;
			}
		}
		GlobalSettings.getInstance().mNeedRefresh = true;
	}
	
}
