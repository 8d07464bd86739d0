/*
 * Starts turn-by-turn navigation to a coordinate in AMap or Baidu Maps, whichever is installed,
 * letting the driver choose in a dialog. startNavi checks which of the two packages is installed,
 * offers AMap first when it is present, and launches the chosen app through its URI scheme. Before
 * handing a point to Baidu it converts the coordinate with bd_encrypt. The singleton holds no
 * state, so the instance only groups these methods.
 */
package cn.solrelix.driverapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cn.solrelix.driverapp.LocationInfo;
import cn.solrelix.driverapp.R;

public class NavigationHelper {
    private static NavigationHelper INSTANCE;

    public static NavigationHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NavigationHelper();
        }
        return INSTANCE;
    }

    private NavigationHelper() {
    }

    /**
     * A package that is not installed makes getPackageInfo throw NameNotFoundException, which
     * leaves packageInfo null and gives false.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (packageInfo == null || packageInfo.versionCode < 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isBaiduInstalled(Context context) {
        return isAppInstalled(context, "com.baidu.BaiduMap");
    }

    public boolean isAmapInstalled(Context context) {
        return isAppInstalled(context, "com.autonavi.minimap");
    }

    /**
     * The coordinate goes in unchanged. The Intent carries only the data URI and no explicit
     * action.
     */
    public void startAmap(Context context, double lat, double lon) {
        Intent intent = new Intent();
        String url = "androidamap://navi?sourceApplication="
                + "acme" + "&lat="
                + lat + "&lon="
                + lon + "&dev="
                + 1 + "&style="
                + 2;
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Expects a coordinate already converted by bd_encrypt, which both callers in startNavi pass.
     */
    public void startBaiduMap(Context context, double lat, double lon) {
        Intent intent = new Intent();
        String url = "baidumap://map/navi?location=" + lat + "," + lon;
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * With neither app installed, only an informational dialog appears. Otherwise the positive
     * button opens AMap if it is installed, else Baidu, and a separate Baidu button is added only
     * when both are installed. Example: AMap alone gives Cancel and AMap; both give Cancel, AMap
     * and Baidu; Baidu alone gives Cancel and Baidu.
     */
    public void startNavi(final Context context, final double lat, final double lon) {
        final boolean baiduInstalled = isBaiduInstalled(context);
        final boolean amapInstalled = isAmapInstalled(context);
        if (!amapInstalled && !baiduInstalled) {
            new AlertDialog.Builder(context).setTitle(R.string.start_navigation).setMessage(R.string.no_navigation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.start_navigation).setMessage(R.string.start_navigation_confrim)
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // amapInstalled is captured as final, so the button's action matches its label even if
            // an app is installed or removed while the dialog is open.
            builder.setPositiveButton(amapInstalled ?R.string.start_amap : R.string.start_baidu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (amapInstalled) {
                                startAmap(context, lat, lon);
                            }
                            else {
                                LocationInfo to = bd_encrypt(lat, lon);
                                startBaiduMap(context, to.mLatitude, to.mLongitude);
                            }
                            dialog.dismiss();
                        }
                    });
            if (amapInstalled && baiduInstalled) {
                builder.setNegativeButton(R.string.start_baidu, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationInfo to = bd_encrypt(lat, lon);
                        startBaiduMap(context, to.mLatitude, to.mLongitude);
                        dialog.dismiss();
                    }
                });
            }
            builder.create().show();
        }
    }

    static final double pi = 3.14159265358979324;

    /**
     * Treats longitude as x and latitude as y and converts them to a polar radius z and angle
     * theta. It nudges both by small sine and cosine terms of the input, then converts back and
     * adds fixed offsets to longitude and latitude.
     */
    LocationInfo bd_encrypt(double gg_lat, double gg_lon) {
        LocationInfo retVal = new LocationInfo();
        double x = gg_lon;
        double y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * pi);
        retVal.mLongitude = z * Math.cos(theta) + 0.0065;
        retVal.mLatitude = z * Math.sin(theta) + 0.006;
        return retVal;
    }

    /**
     * Runs the steps of bd_encrypt in reverse order with opposite signs, subtracting the offsets
     * first. The nudges are computed from the shifted values, so a round trip returns to the start
     * only approximately.
     */
    LocationInfo bd_decrypt(double bd_lat, double bd_lon) {
        LocationInfo retVal = new LocationInfo();
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * pi);
        retVal.mLongitude = z * Math.cos(theta);
        retVal.mLatitude = z * Math.sin(theta);
        return retVal;
    }
}
