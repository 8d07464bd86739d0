/*
 * Wraps android.util.Log so that a call is dropped unless GlobalSettings.isDebug is true. The flag
 * is read again on every call, which also creates the GlobalSettings singleton if it does not
 * exist yet. Each level has a one-argument overload that logs under LOGTAG and a two-argument
 * overload that takes its own tag; the error level also accepts a Throwable. GlobalSettings starts
 * with isDebug false, so nothing is logged until some code sets it.
 */
package cn.solrelix.driverapp.utils;

import android.util.Log;

public class DLog {

    /**
     * Public and not final, so reassigning it changes the tag used by every one-argument overload
     * from then on.
     */
    public static String LOGTAG = "Acme";

    public static void d(String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.d(LOGTAG, msg);
    }

    public static void d(String tag, String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.d(tag, msg);
    }

    public static void i(String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.i(LOGTAG, msg);
    }

    public static void i(String tag, String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.i(tag, msg);
    }

    public static void w(String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.w(LOGTAG, msg);
    }

    public static void w(String tag, String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.w(tag, msg);
    }

    public static void e(String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.e(LOGTAG, msg);
    }

    public static void e(String tag, String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (GlobalSettings.getInstance().isDebug)
            Log.e(tag, msg, e);
    }

    public static void e(String msg, Throwable e) {
        if (GlobalSettings.getInstance().isDebug)
            Log.e(LOGTAG, msg, e);
    }

    public static void v(String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.v(LOGTAG, msg);
    }

    public static void v(String tag, String msg) {
        if (GlobalSettings.getInstance().isDebug)
            Log.v(tag, msg);
    }
}
