/*
 * Checks whether a newer app build exists and offers to download it. checkVersion reads the
 * installed versionCode and asks the activity to run an "appversion" request; automatic checks run
 * at most once a day using a shared timestamp, while a user-started check always runs.
 * checkApiResult parses the server reply and compares it with the version stored by checkVersion,
 * so it must be called after it; it shows an update dialog or, for user-started checks, a "latest
 * version" notice.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionHelper {
	BaseActivity mActivity;
	int mCurrentVersion;
	/**
	 * True for a user-started check: it bypasses the daily limit, is passed to the activity as the
	 * progress flag, and reports when nothing newer exists.
	 */
	boolean mShowProgressDialog;

	public VersionHelper(BaseActivity act) {
		this(act, false);
	}

	public VersionHelper(BaseActivity act, boolean showProgress) {
		this.mActivity = act;
		this.mShowProgressDialog = showProgress;
	}

	public void checkVersion() {
		// Example: after an automatic check at time t, the next one runs only after t + 86,400,000
		// ms; the stamp is set before the request, so a failed request still counts.
		if (this.mShowProgressDialog
				|| GlobalSettings.getInstance().mLastCheckUpdate + DateUtils.DAY_IN_MILLIS < System
						.currentTimeMillis()) {
			// 自动检测更新一天最多一次
			GlobalSettings.getInstance().mLastCheckUpdate = System
					.currentTimeMillis();
			this.mCurrentVersion = this.getAppVersion();
			final String url = ApiManager.getAppVersionUrl(String
					.valueOf(this.mCurrentVersion));
			this.mActivity.executeApi("appversion", url,
					this.mShowProgressDialog);
		}
	}

	public void checkApiResult(String result) {
		final ApiResult res = new ApiResult(result);
		if (res.isApiSuccess()) {
			try {
				final JSONObject content = res.getContent();
				// A missing versionCode or fileName throws JSONException and no dialog appears.
				final int newVersionCode = Integer.parseInt(content
						.getString("versionCode"));
				String downUrl = null;
				if (content.has("url")) {
					downUrl = content.getString("url");
				}
				final String fileName = content.getString("fileName");
				// Always false here, so the dialog is always cancellable.
				final boolean forceUpdate = false;
				if (newVersionCode > this.mCurrentVersion) {
					this.showUpdateDialog(forceUpdate, fileName, downUrl);
				} else {
					if (this.mShowProgressDialog) {
						this.showUpOnDialog();
					}
				}
			} catch (final JSONException e) {
			}
		}
	}

	private void showUpOnDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.mActivity)
				.setTitle(R.string.checkupdate)
				.setMessage(R.string.is_latest_version)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	private void showUpdateDialog(boolean forceUpdate, final String fileName,
			final String downUrl) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.mActivity)
				.setTitle(R.string.checkupdate)
				.setMessage(R.string.checkupdate_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									String url = downUrl;
									// Without a url in the reply, the download address is built
									// from fileName.
									if (TextUtils.isEmpty(url)) {
										url = ApiManager.getAppDownloadUrl(fileName);
									}
									final Intent it = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(url));
									VersionHelper.this.mActivity
											.startActivity(it);
								} catch (final Exception e) {
								}

							}
						});

		if (!forceUpdate) {
			builder.setCancelable(true).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {
			// A forced update clears the timestamp so the next automatic check runs again.
			GlobalSettings.getInstance().mLastCheckUpdate = 0;
		}
		builder.create().show();
	}

	/**
	 * Returns 0 when the package info cannot be read, so any server version above 0 counts as
	 * newer.
	 */
	private int getAppVersion() {
		PackageInfo info;
		final String pkName = this.mActivity.getPackageName();
		final PackageManager pm = this.mActivity.getPackageManager();
		int version = 0;
		try {
			info = pm.getPackageInfo(pkName, 0);
			version = info.versionCode;
		} catch (final Exception e) {

		}
		return version;
	}

}
