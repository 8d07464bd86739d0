/*
 * Base activity for the driver app's screens, holding the startup checks, shared dialogs and HTTP
 * calls. onCreate checks location permission and providers, keeps the screen on, sends the user to
 * login when no token is held, and starts a version check through VersionHelper. Between onResume
 * and onPause the activity is registered in the GlobalSettings singleton, where it also picks up a
 * pending push and a forced logout flag. ApiTask wraps a GET request with an optional spinner and
 * passes the response to checkApiResult, which subclasses override; this class handles only the
 * "appversion" command.
 */
package cn.solrelix.driverapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.utils.GlobalSettings;
import cn.solrelix.driverapp.utils.PushHelper;
import cn.solrelix.driverapp.utils.VersionHelper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created at the end of onCreate; checkApiResult forwards "appversion" responses to it.
     */
    VersionHelper mVersionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkGpsStatus();

        if (keepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Subclasses return false from needLogin to skip the token check.
        if (needLogin()) {
            checkLogin();
        }

        mVersionHelper = new VersionHelper(this);
        mVersionHelper.checkVersion();
    }

    private void checkGpsStatus() {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        // Checks the manifest grant for this package; if it is denied, gpsEnabled stays true and
        // no GPS dialog is shown.
        if (getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) != PackageManager.PERMISSION_GRANTED)
            permissionCheck = PackageManager.PERMISSION_DENIED;

        boolean gpsEnabled = true;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Both the GPS and the network providers must be on; if either is off, the dialog
            // appears.
            gpsEnabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (!gpsEnabled) {
            // The dialog cannot be cancelled, so the only way out is OK, which opens the system
            // location settings and finishes this activity.
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.gps_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            finish();
                            dialog.dismiss();
                        }})
            .create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Other code can reach the foreground activity through mCurrentActivity; it is null again
        // after onPause.
        GlobalSettings.getInstance().mCurrentActivity = this;

        // A stored push is handed to handlePushCommand once, then its command and text are cleared.
        if (!TextUtils.isEmpty(GlobalSettings.getInstance().mPushText)) {
            handlePushCommand(GlobalSettings.getInstance().mPushCommand);
            GlobalSettings.getInstance().mPushCommand = null;
            GlobalSettings.getInstance().mPushText = null;
        }

        // Runs after the push handling on every resume, so a forced logout is noticed whichever
        // screen comes to the front.
        checkNewClient();
    }

    @Override
    protected void onPause() {
        super.onPause();

        GlobalSettings.getInstance().mCurrentActivity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void checkNewClient() {
        if (GlobalSettings.getInstance().newClientLogin) {
            // The flag is reset before logging out so that the next resume does not repeat the
            // redirect.
            GlobalSettings.getInstance().newClientLogin = false;
            logout();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_NEW_CLIENT, true);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Empty hook for subclasses; it is called when the stored push text is non-empty, and the
     * command passed in may still be null.
     */
    protected void handlePushCommand(String command) {
    }

    /**
     * Returns true by default, so onCreate adds FLAG_KEEP_SCREEN_ON unless a subclass overrides
     * this.
     */
    protected boolean keepScreenOn() {
        return true;
    }
    /**
     * 是否需要验证登录状态
     */
    protected boolean needLogin() {
        return true;
    }
    /**
     * 验证登录状态，如果没有，跳转到login
     */
    protected void checkLogin() {
        // A null or empty token counts as logged out.
        if (TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
            gotoLogin();
        }
    }

    /**
     * 跳转到登录页面
     */
    protected void gotoLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
    protected void logout() {
        // The token is cleared both in stored preferences and in memory, so checkLogin on the next
        // screen sends the user to login. The push account is also unbound, the working order id
        // is cleared and DriverLocationService is stopped.
        PreferenceStore store = new PreferenceStore(this);
        store.setToken("");
        GlobalSettings.getInstance().mToken = "";
        PushHelper.unbindAccount();
        GlobalSettings.getInstance().setWorkingOrderId(null);
        stopService(new Intent(this, DriverLocationService.class));
    }
    /**
     * 提示网络错误
     */
    protected void showNetErrorDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.net_error)
                .setMessage(R.string.net_error_msg)
                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        dialog.cancel();
                    }})
                .create().show();
    }
    /**
     * 提示错误信息
     */
    protected void showApiErrorDialog() {
        showApiErrorDialog(getString(R.string.api_error_msg));
    }

    protected void showApiErrorDialog(String msg) {
        // A null or empty msg falls back to the api_error_msg string.
        showErrorDialog(TextUtils.isEmpty(msg) ? getString(R.string.api_error_msg) : msg);
    }
    protected void showErrorDialog(String errMsg) {
        new AlertDialog.Builder(this).setTitle(R.string.error_title)
                .setMessage(errMsg)
                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        dialog.cancel();
                    }})
                .create().show();
    }

    /**
     * Created on the first showProgressDialog call and reused by later calls.
     */
    private ProgressDialog progDialog = null;

    protected void showProgressDialog() {
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.show();
    }
    protected void dissmissProgressDialog() {
        // Any exception thrown by dismiss is swallowed, so a failure there does not stop
        // onPostExecute.
        try {
            if (progDialog != null) {
                progDialog.dismiss();
            }
        } catch (Exception ex) {}
    }

    /**
     * Subclasses override this for their own commands; they must call super so that "appversion"
     * results still reach mVersionHelper.
     */
    protected void checkApiResult(String command, String result) {
        if ("appversion".equals(command)) {
            mVersionHelper.checkApiResult(result);
        }
    }


    public class ApiTask extends HttpGetTask {

        public String mCommand;
        /**
         * Must be set before execute, because onPreExecute reads it to decide on the spinner.
         */
        public boolean mShowProgressDialog = true;

        public ApiTask(String command, String url) {
            super(url);
            mCommand = command;
        }

        @Override
        protected void onPreExecute() {
            if (mShowProgressDialog) {
                showProgressDialog();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mShowProgressDialog) {
                dissmissProgressDialog();
            }
            // A response counts as success only when there is no error and the body is non-empty.
            // Otherwise the network error dialog appears only for tasks that showed a spinner, so
            // background calls fail silently.
            if (!mHasError && !TextUtils.isEmpty(mResult)) {
                checkApiResult(mCommand, mResult);
            } else {
                if (mShowProgressDialog) {
                    showNetErrorDialog();
                }
            }
        }
    }

    public void executeApi(final String command, final String url, boolean showProgressDialog) {
        ApiTask task = new ApiTask(command, url);
        // Set before execute so that onPreExecute sees the caller's choice.
        task.mShowProgressDialog = showProgressDialog;
        task.execute();
    }
}
