/*
 * Base Android service that runs an AMap location client. onCreate builds the client in
 * high-accuracy mode with the interval from setLocInterval, each start request starts it at most
 * once, and onDestroy stops and releases it. Each usable fix is written to the global location and
 * then passed to the locationChanged hook, which is empty here for subclasses to fill. Subclasses
 * can also push a position to the driver-location API through updateOrderLocation and receive the
 * reply in checkLocationApiResult.
 */
package cn.solrelix.driverapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import cn.solrelix.driverapp.utils.GlobalSettings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationServiceBase extends Service {
	MyLocationListenner	myListener	= new MyLocationListenner();
	public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
	protected boolean	mLocClientStarted		= false;
	
	/**
	 * Counts accepted fixes since the client last started; it is reset to zero on both start and
	 * stop.
	 */
	protected int		mUpdateOrderLocationTime	= 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 定位监听，收到有效位置时更新全局位置并通知子类
	 */
	public class MyLocationListenner implements AMapLocationListener {
		
	    @Override
	    public void onLocationChanged(AMapLocation location) {
	        if (location == null) {
	            return;
	        }
	        double latitude = location.getLatitude();
	        double longitude = location.getLongitude();
	        // A fix whose latitude and longitude are both within 0.000001 of zero is treated as
	        // having no position and is ignored.
	        if (Math.abs(latitude - 0) < 0.000001 && Math.abs(longitude - 0) < 0.000001)
	        {
	            return;
	        }
	        mUpdateOrderLocationTime++;
	        GlobalSettings.getInstance().mLocation.update(latitude, longitude, location.getAccuracy());
	        locationChanged(latitude, longitude, location);
	    }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initLocClient();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}
	
	/**
	 * Both start entry points go to handleStart; START_STICKY asks the system to recreate the
	 * service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		stopLocClient();
		if(mLocationClient != null){
           mLocationClient.onDestroy();
        }
	}
	
	protected void handleStart(Intent intent, int startId) {
		startLocClient();
	}
	
	protected void locationChanged(double latitude, double longitude, AMapLocation location){
		
	}
	
	protected void initLocClient()
	{
		//声明LocationClient类
       mLocationClient = new AMapLocationClient(getApplicationContext());
       //注册监听函数
       mLocationClient.setLocationListener(myListener);
       //初始化定位参数
       mLocationOption = new AMapLocationClientOption();
       //设置定位模式为高精度模式
       mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
       //设置定位间隔,单位毫秒
       setLocInterval();
       //给定位客户端对象设置定位参数
       mLocationClient.setLocationOption(mLocationOption);
	}
	
	/**
	 * 5000 ms between fixes; subclasses can override this to change it.
	 */
	protected void setLocInterval()
	{
		mLocationOption.setInterval(5000);
	}
	
	protected void startLocClient()
	{
		// The flag makes repeated start requests harmless, so the client is started only once
		// until it is stopped.
		if(!mLocClientStarted)
		{
			//启动定位
			mLocationClient.startLocation();
	        mLocClientStarted = true;
			mUpdateOrderLocationTime = 0;
		}
	}
	
	protected void stopLocClient()
	{
		if(mLocClientStarted)
		{	
			//停止定位
			mLocationClient.stopLocation();
			mLocClientStarted = false;
			mUpdateOrderLocationTime = 0;
		}
	}
	
	class ApiTask extends HttpGetTask {
		public ApiTask(String url)
		{
			super(url);
		}
		@Override
		protected void onPreExecute() {
						
		}
		/**
		 * Only a response without errors and with non-empty content reaches
		 * checkLocationApiResult.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if(!mHasError && !TextUtils.isEmpty(mResult)) {
				checkLocationApiResult(mResult);
			}
		}
	}
	
	protected void updateOrderLocation(String orderId, double lat, double lng)
	{
		// Skips the upload when no login token is set.
		if(!TextUtils.isEmpty(GlobalSettings.getInstance().mToken))
		{
			String url = ApiManager.getDriverLocationUrl(orderId, lat, lng);
			new ApiTask(url).execute();
		}
	}
	
	protected void checkLocationApiResult(String content)
	{
		
	}
}
