/*
 * Stand-in for the Alibaba cloud push SDK, which no registry serves: the factory that sets up
 * the push channel and hands out the push service. The service here lives in this process only;
 * it keeps the bound account and answers every request with success, and no push ever arrives
 * from outside.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public class PushServiceFactory {
    private static CloudPushService sService;

    public static void init(Context context) {
        if (sService == null) {
            sService = new LocalPushService();
        }
    }

    /** The service made by init, or null before init. */
    public static CloudPushService getCloudPushService() {
        return sService;
    }

    private static class LocalPushService implements CloudPushService {
        private String mAccount;

        @Override
        public void register(Context context, CommonCallback callback) {
            callback.onSuccess("registered");
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            mAccount = account;
            callback.onSuccess(account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            mAccount = null;
            callback.onSuccess("unbound");
        }
    }
}
