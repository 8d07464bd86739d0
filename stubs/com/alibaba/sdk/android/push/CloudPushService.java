/*
 * Stand-in for the Alibaba cloud push SDK, which no registry serves: the push service the app
 * registers with and binds its client account to.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
