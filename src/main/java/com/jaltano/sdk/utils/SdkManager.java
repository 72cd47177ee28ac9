/*
 * One shared instance holds the application context and game details that helpers such as
 * DeviceInfoManager read; init must run before they are used, or they see null.
 */
package com.jaltano.sdk.utils;

import android.content.Context;

import com.jaltano.sdk.entity.SdkInfo;

/**
 * Set up once by the game at its start.
 */
public class SdkManager {

    private static SdkManager instance = new SdkManager();

    private Context context;
    private SdkInfo sdkInfo;

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Context context, SdkInfo sdkInfo) {
        // Only the application context is kept, so no activity is held past its life.
        this.context = context.getApplicationContext();
        this.sdkInfo = sdkInfo;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public Context getContext() {
        return context;
    }
}
