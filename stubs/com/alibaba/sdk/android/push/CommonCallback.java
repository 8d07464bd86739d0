/*
 * Stand-in for the Alibaba cloud push SDK, which no registry serves: the callback its push
 * service answers each request with.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
