package com.jaltano.sdk.network;

import android.util.Log;

/**
 * Gets the answer of a BnHttpHelper request on the main thread; T is the type of its "data".
 */
public abstract class HttpCallBack<T> {

    private static final String TAG = "[HttpCallBack]:";

    public abstract void onSuccess(T result, int code, String msg);

    public void onError(T result, int code, String msg) {
        Log.e(TAG, "request failed, code " + code + ": " + msg);
    }
}
