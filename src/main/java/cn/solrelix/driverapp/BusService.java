/*
 * Foreground service that sends the URLs held in GlobalSettings.mApiQueue one request at a time.
 * Each start command calls checkApiQueue, and the isApiWorking flag stops a second request from
 * starting while one is in flight. When a request finishes, a failed URL is put back into the
 * queue and checkApiQueue runs again to take the next entry. A successful response is parsed as an
 * ApiResult, and a login-needed reply or a location_not_need message clears the working order id.
 */
package cn.solrelix.driverapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class BusService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();

        setForeground();
    }

    private void setForeground() {
        Notification notification = new Notification();
        // From API 18 up, a full notification is built that opens OrderListActivity. Older
        // versions get a bare Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setClass(this, OrderListActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this).setAutoCancel(false)
                    .setContentTitle(getString(R.string.running_title))
                    .setContentText(getString(R.string.running_summary))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_logo);
            notification = builder.build();
            notification.when = 0;
            notification.tickerText = getString(R.string.running_title);
            // Minimum priority keeps the ongoing notification as unobtrusive as the system allows.
            setNotificationPriority(notification, Notification.PRIORITY_MIN);
        }

        // This assignment replaces any flags set by the builder.
        notification.flags =  Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setNotificationPriority(Notification notification, int priority) {
        notification.priority = priority;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY lets the system restart the service after a kill, possibly with a null
        // intent; handleStart ignores the intent, so a null intent does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleStart(Intent intent, int startId) {
        checkApiQueue();
    }

    private void checkApiQueue() {
        // Sending one URL at a time keeps the requests in queue order.
        if (!isApiWorking) {
            String url = GlobalSettings.getInstance().mApiQueue.getFromQueue();
            if (url != null) {
                new ApiTask(url).execute();
            }
        }
    }

    private boolean isApiWorking = false;
    class ApiTask extends HttpGetTask {
        String mUrl;
        public ApiTask(String url) {
            super(url);
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            isApiWorking = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHasError) {
                GlobalSettings.getInstance().mApiQueue.addToQueue(mUrl);
            } else {
                checkLocationApiResult(mResult);
            }
            // The flag is reset before checkApiQueue; if it were left true, the chain would stop
            // after one request.
            isApiWorking = false;
            checkApiQueue();
        }
    }
    protected void checkLocationApiResult(String result) {
        // 出错时不做处理，下次更新继续
        try {
            ApiResult ret = new ApiResult(result);
            // The null check guards startsWith, and the match is on the prefix only.
            if (ret.needLogin() || (ret.msg != null && ret.msg.startsWith("location_not_need"))) {
                GlobalSettings.getInstance().setWorkingOrderId("");
            }
        } catch (Exception ex) {

        }
    }
}
