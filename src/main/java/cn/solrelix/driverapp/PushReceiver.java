package cn.solrelix.driverapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.solrelix.driverapp.utils.DLog;
import cn.solrelix.driverapp.utils.PushHelper;

import com.alibaba.sdk.android.push.MessageDelivery;

import org.json.JSONException;

/**
 * Takes each push that the push SDK delivers, its title and its content, and hands it to
 * PushHelper.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "5Bus";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PushHelper.handleMessage(context, intent.getStringExtra(MessageDelivery.EXTRA_TITLE),
                    intent.getStringExtra(MessageDelivery.EXTRA_CONTENT));
        } catch (JSONException e) {
            DLog.e(TAG, e.toString());
        }
    }
}
