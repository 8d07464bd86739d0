/*
 * Stand-in for the Alibaba cloud push SDK's delivery of pushes, which no registry serves: the SDK
 * hands each push that reaches the device to the app as a broadcast. Here a push is handed over by
 * calling deliver, which sends that broadcast to the app's own package.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;

public final class MessageDelivery {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    private MessageDelivery() {
    }

    public static void deliver(Context context, String title, String content) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        context.sendBroadcast(intent);
    }
}
