/*
 * Holds process-wide mutable state that screens share through the lazily created getInstance
 * object: API queue, order lists, the current and pushed orders one screen hands to another,
 * location, user data and token. DriverBillActivity, for example, stores the tapped order in
 * mCurrentOrder and HistoryOrderActivity reads it back. init must run with a Context before speak,
 * since it creates the text-to-speech helper, records the app version and picks the API base URLs.
 * It also offers a call-confirmation dialog and number formatting.
 */
package cn.solrelix.driverapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GlobalSettings {
	private static GlobalSettings INSTANCE = null;

	private TTSHelper mTTSHelper;
	
	// 线程队列
	public ApiQueue mApiQueue = new ApiQueue();

	// 待报价订单列表，进行中的订单列表
	protected List<Order> mNewOrderList = new ArrayList<Order>();
	protected List<Order> mPricedOrderList = new ArrayList<Order>();
	protected List<Order> mServicingOrderList = new ArrayList<Order>();

	// 当前订单
	public Order mCurrentOrder;
	// 当前服务中订单
	public Order mServicingOrder;
	// 来自Push的新单
	public Order mPushNewOrder;
	// 来自Push的进行中订单
	public Order mPushServicingOrder;
	// 来自Push的取消订单
	public Order mPushCancelOrder;

	/**
	 * Boolean intent extra; HistoryOrderActivity reads it to take mPushCancelOrder instead of
	 * mCurrentOrder.
	 */
	public static final String EXTRA_PUSH_ORDER = "IS_PUSH_ORDER";

	// 来自Push传进来的命令
	public String mPushCommand = null;

	// 来自Push传进来的文字
	public String mPushText = null;

	// 当前在行程中的订单
	public String mOrderId = null;

	// 当前消息
	public MessageEntity mCurrentMessage = null;
	
	// 记录最后一次检查版本号的时间
	public long mLastCheckUpdate = 0;

	// 是否需要刷新通知
	public boolean mNeedRefresh = false;

	// 当前APP版本号
	public int mAppVersion;

	// 位置改变回调函数
	public ILocationChanged mLocationChanged = null;

	// 当前位置信息
	public LocationInfo mLocation = new LocationInfo();
	// 个人信息
	public UserInfo mUserInfo = new UserInfo();

	// 是否新账号第一次登录
	public boolean newClientLogin = false;

	// Token
	public String mToken;
	public String mClientID;

	// 当前Activity
	public BaseActivity mCurrentActivity = null;
	
	public double mCurrentAppKm = 0;

	GlobalSettings() {
	}

	public static GlobalSettings getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GlobalSettings();
		}
		return INSTANCE;
	}

	public synchronized void setWorkingOrderId(String id) {
		mOrderId = id;
	}

	private Context mContext = null;

	// 是否测试
	public boolean isDebug = false;

	/**
	 * Release values in place before init; init rewrites both by isDebug, so isDebug must be set
	 * before the first init call to have any effect.
	 */
	public String mApiUrlBase = "https://driver-api.example/";
	public String mRegisterUrl = "https://mobile.example/DriverAccount/Register/";

	/**
	 * Runs once: later calls, with any context, do nothing because mContext is already set.
	 * mContext is assigned first because getAppVersion reads it.
	 */
	public void init(Context context) {
		if (mContext == null) {
			mContext = context;
			mAppVersion = getAppVersion();
			mTTSHelper = new TTSHelper(context);
			TTSRestApi.getInstance().init(context);
			if (isDebug) {
				mApiUrlBase = "http://203.0.113.10:1980/";
				mRegisterUrl = "http://203.0.113.10:1004/DriverAccount/Register/";
			} else {
				mApiUrlBase = "https://driver-api.example/";
				mRegisterUrl = "https://mobile.example/DriverAccount/Register/";
			}
		}
	}
	
	public void speak(String txt) {
		mTTSHelper.speak(txt);
	}

	public String getClientId() {
		return mClientID;
	}

	// 拨打电话确认对话框
	public void showCallTelDialog(Activity context, final String number) {
		LayoutInflater inflate = context.getLayoutInflater();
		View layout = inflate.inflate(R.layout.call_tel, null);

		final TextView tv = (TextView) layout.findViewById(R.id.tv_tel);
		tv.setText(number);

		// The dialog appears only for a non-empty number; confirming starts ACTION_CALL, which
		// places the call directly instead of opening the dialer.
		if (!TextUtils.isEmpty(number)) {
			new AlertDialog.Builder(context).setTitle(R.string.tel)
					.setView(layout)
					.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
							context.startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();

		}
	}

	/**
	 * Returns 0 if the package lookup throws.
	 */
	private int getAppVersion() {
		String packageName = mContext.getPackageName();
		int versionCode = 0;
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * 保留两位小数，若是 .45 则补为 0.45
	 * 
	 * @param km
	 * @return
	 */
	public String formatKM(double km) {
		// 12.3 gives "12.30"; the prefix matters only below 1, e.g. 0.456 gives ".46" and then
		// "0.46".
		DecimalFormat df = new DecimalFormat("#.00");
		String strLong = df.format(km);
		if (strLong.startsWith(".")) {
			strLong = "0" + strLong;
		}
		return strLong;
	}
	
	/**
	 * 保留一位小数，若是 .5 则补为 0.5
	 * 
	 * @param minute
	 * @return
	 */
	public String formatMinute(double minute) {
		// E.g. 42.56 gives "42.6" and 3 gives "3.0".
		DecimalFormat df = new DecimalFormat("#.0");
		String strLong = df.format(minute);
		if (strLong.startsWith(".")) {
			strLong = "0" + strLong;
		}
		return strLong;
	}
}
