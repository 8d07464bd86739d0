/*
 * Runs once per process before any activity: it sets up the push channel, then the GlobalSettings
 * singleton, using the application context, which outlives any single activity.
 */
package cn.solrelix.driverapp;

import android.app.Application;

import cn.solrelix.driverapp.utils.GlobalSettings;
import cn.solrelix.driverapp.utils.PushHelper;

public class MainApplication extends Application {
    private static final String TAG = "5Bus";

    @Override
    public void onCreate() {
        super.onCreate();
        PushHelper.initCloudChannel(this);
        GlobalSettings.getInstance().init(getApplicationContext());
        
        // Load AsyncTask early so it is initialized on the main thread
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }


}
