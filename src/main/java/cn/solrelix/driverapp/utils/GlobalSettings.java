/*
 * Holds process-wide driver-app state in a lazily created singleton: order lists, the current and
 * pushed orders, token and client ID, location, user, the current activity, server URLs and the
 * debug flag that DLog checks. init must run with a Context before speak. It creates the TTS
 * helper, reads the stored token and client ID, and picks the server URLs from isDebug. Fields are
 * public, so any code can read and replace them directly.
 */
package cn.solrelix.driverapp.utils;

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

import cn.solrelix.driverapp.ApiQueue;
import cn.solrelix.driverapp.BaseActivity;
import cn.solrelix.driverapp.ILocationChanged;
import cn.solrelix.driverapp.LocationInfo;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.UserInfo;
import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.entity.MessageEntity;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.tts.TTSHelper;
import cn.solrelix.driverapp.tts.TTSRestApi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GlobalSettings {
    private static GlobalSettings INSTANCE;
    private boolean isInit = false;
    public ApiQueue mApiQueue;
    public List<Order> mNewOrderList;
    public List<Order> mPricedOrderList;
    public List<Order> mServicingOrderList;

    public Order mCurrentOrder;
    public String mOrderId;
    public String mPushCommand;
    public String mPushText;
    public MessageEntity mCurrentMessage;
    public String mToken;
    public long mLastCheckUpdate;
    public int mAppVersion;
    public boolean mNeedRefresh;
    public ILocationChanged mLocationChanged;
    public LocationInfo mLocation;
    public UserInfo mUserInfo;
    private Context mContext;
    public String mClientID;
    public boolean newClientLogin;

    public BaseActivity mCurrentActivity;
    private TTSHelper mTTSHelper;
    public double mCurrentAppKm;
    public Order mServicingOrder;
    public Order mPushNewOrder;
    public Order mPushCancelOrder;
    public Order mPushServicingOrder;

    public static final String EXTRA_PUSH_ORDER = "IS_PUSH_ORDER";

    /**
     * The constructor sets this to false and init reads it when choosing URLs, so the debug URLs
     * apply only if it is set to true before init runs.
     */
    public boolean isDebug = false;
    public String mApiUrlBase;
    public String mRegisterUrl;

    public static GlobalSettings getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GlobalSettings();
        }
        return INSTANCE;
    }

    private GlobalSettings() {
        mApiQueue = new ApiQueue();
        mNewOrderList = new ArrayList<>();
        mPricedOrderList = new ArrayList<>();
        mServicingOrderList = new ArrayList<>();
        mPushCommand = null;
        mPushText = null;
        mOrderId = null;
        mCurrentMessage = null;
        mLastCheckUpdate = 0;
        mNeedRefresh = false;
        mLocationChanged = null;
        mLocation = new LocationInfo();
        mUserInfo = new UserInfo();
        mContext = null;
        newClientLogin = false;
        mCurrentActivity = null;

        isDebug = false;
        mApiUrlBase = "https://driver.acme.example/";
        mRegisterUrl = "https://m.acme.example/DriverAccount/Register/";
    }

    /**
     * Only this setter is synchronized on the instance; the other fields are assigned directly.
     */
    public synchronized void setWorkingOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    /**
     * Returns at once if the object is already initialized or already holds a context, so only the
     * first context is kept. Passing an Activity keeps that Activity referenced for as long as the
     * singleton exists.
     */
    public void init(Context context) {
        if (isInit) return;
        if (mContext != null) return;
        mContext = context;
        mAppVersion = getAppVersion();
        mTTSHelper = new TTSHelper(mContext);
        TTSRestApi.getInstance().init(mContext);
        PreferenceStore store = new PreferenceStore(mContext);
        this.mToken = store.getToken();
        this.mClientID = store.getClientID();
        if (isDebug) {
            mApiUrlBase = "http://203.0.113.10:1980/";
            mRegisterUrl = "http://203.0.113.10:1004/DriverAccount/Register/";
        } else {
            mApiUrlBase = "https://driver.acme.example/";
            mRegisterUrl = "https://m.acme.example/DriverAccount/Register/";
        }
        // A system property points the app at another API server, such as a local stand-in.
        mApiUrlBase = System.getProperty("driverapp.api.url", mApiUrlBase);
        // Set only after every step above has finished. The property override changes mApiUrlBase
        // only; mRegisterUrl keeps the value chosen from isDebug.
        isInit = true;
    }

    /**
     * Throws NullPointerException if init has not run, because mTTSHelper is created only there.
     */
    public void speak(String text) {
        mTTSHelper.speak(text);
    }

    public String getClientId() {
        return mClientID;
    }

    /**
     * The layout is inflated and filled even for an empty number, but the dialog is shown only
     * when the number is non-empty. The call button fires ACTION_CALL, which dials at once and
     * needs the CALL_PHONE permission.
     */
    public void showCallTelDialog(final Activity context, final String number)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.call_tel, null);
        TextView tvTel = (TextView) view.findViewById(R.id.tv_tel);
        tvTel.setText(number);
        if (!TextUtils.isEmpty(number)) {
            new AlertDialog.Builder(context).setTitle(R.string.tel).setView(view)
                    .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                            context.startActivity(intent); // 内部类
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
     * Reads the versionCode of this app's own package and returns 0 if the lookup throws. mContext
     * must already be set, which init does before calling this.
     */
    private int getAppVersion(){
        int code = 0;
        PackageManager manager;
        PackageInfo info = null;

        String packageName = mContext.getPackageName();
        manager = mContext.getPackageManager();
        try {
            info = manager.getPackageInfo(packageName, 0);
            code = info.versionCode;
        } catch (Exception e) {
        }
        return code;
    }

    /**
     * The #.00 pattern drops a zero integer part, so 0.5 formats as .50 and the prefix turns it
     * into 0.50; 3 formats as 3.00.
     */
    public String formatKM(double km) {
        DecimalFormat df = new DecimalFormat("#.00");
        String ret = df.format(km);
        if (ret.startsWith(".")) ret = "0"+ret;
        return ret;
    }

    /**
     * Same approach with one decimal: 0.4 becomes .4 and then 0.4, while 12 becomes 12.0.
     */
    public String formatMinute(double minute) {
        DecimalFormat df = new DecimalFormat("#.0");
        String ret = df.format(minute);
        if (ret.startsWith(".")) ret = "0"+ret;
        return ret;
    }
}
