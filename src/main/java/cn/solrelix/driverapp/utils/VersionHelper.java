/*
 * Checks the server for a newer app build and offers a download. checkVersion sends the installed
 * versionCode through the activity's executeApi under the tag appversion, and checkApiResult then
 * takes the response text. It compares the server's versionCode with the mCurrentVersion saved by
 * checkVersion, so the two must run in that order on the same instance. mShowProgressDialog marks
 * a check the user started: it skips the daily throttle and also reports when the app is already
 * current.
 */
package cn.solrelix.driverapp.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.BaseActivity;
import cn.solrelix.driverapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionHelper {

    int mCurrentVersion;
    BaseActivity mActivity;
    boolean mShowProgressDialog;

    /**
     * Defaults to a background check, which is throttled and shows nothing when no update exists.
     */
    public VersionHelper(BaseActivity activity) {
        this(activity, false);
    }

    public VersionHelper(BaseActivity activity, boolean showProgressDialog) {
        mActivity = activity;
        mShowProgressDialog = showProgressDialog;
    }


    public void checkVersion(){
        // Runs at most once per 24 hours (86,400,000 ms) unless the progress dialog is requested;
        // for example, with the last check at time T, a call at T plus 23 hours does nothing. The
        // timestamp is saved before the request, so a failed request still counts toward the wait.
        if(mShowProgressDialog
                || GlobalSettings.getInstance().mLastCheckUpdate+24*60*60*1000< System.currentTimeMillis()){
            GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
            mCurrentVersion = getAppVersion();
            String url = ApiManager.getAppVersionUrl(String.valueOf(mCurrentVersion));
            mActivity.executeApi("appversion", url, mShowProgressDialog);
        }
    }

    public void checkApiResult(String result){
        ApiResult apiResult = new ApiResult(result);
        if (apiResult.isApiSuccess()) {
            try {
                JSONObject obj = apiResult.getContent();
                // versionCode arrives as a string. For example, a server value of 13 against an
                // installed 12 offers the update, while 12 or lower shows the up-to-date dialog
                // only for a user-started check. url is optional and fileName required, and a
                // JSONException ends the check with no dialog.
                int nVersionCode=Integer.parseInt(obj.getString("versionCode"));
                String downUrl = null;
                if(obj.has("url"))
                    downUrl = obj.getString("url");
                String fileName = obj.getString("fileName");
                if (nVersionCode>mCurrentVersion) {
                    showUpdateDialog(false, fileName, downUrl);
                }else {
                    if(mShowProgressDialog)
                        showUpOnDialog();
                }
            } catch (JSONException e) {
            }
        }
    }

    private void showUpOnDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.checkupdate)
                .setMessage(R.string.is_latest_version)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

    /**
     * The only shown caller passes false, so the dialog is cancelable and has a cancel button. A
     * forced dialog would offer only the download and reset mLastCheckUpdate to 0, so the next
     * checkVersion is not throttled.
     */
    private void showUpdateDialog(boolean isForce,final String fileName, final String downUrl) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.checkupdate)
                .setMessage(R.string.checkupdate_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.download,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    String url = downUrl;
                                    // An empty or absent url falls back to a download URL built
                                    // from fileName, which is opened with ACTION_VIEW. Any
                                    // failure, such as no app to handle the link, is ignored.
                                    if(TextUtils.isEmpty(url))
                                        url = ApiManager.getAppDownloadUrl(fileName);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    mActivity.startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        });
        if (!isForce) {
            dialog.setCancelable(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
        } else
            GlobalSettings.getInstance().mLastCheckUpdate = 0;
        dialog.create().show();
    }

    /**
     * 获取当前版本号
     *
     * @return 版本号，获取失败时返回0
     */
    private int getAppVersion() {
        // A failed lookup returns 0, which makes any positive server versionCode look newer.
        String pn = mActivity.getPackageName();
        PackageManager pm = mActivity.getPackageManager();

        try {
            PackageInfo pinfo = pm.getPackageInfo(pn, 0);
            return pinfo.versionCode;
        } catch (Exception e) {
        }
        return 0;
    }
}
