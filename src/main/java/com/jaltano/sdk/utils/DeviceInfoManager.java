package com.jaltano.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device details over the context that SdkManager was given.
 */
public class DeviceInfoManager {

    private static DeviceInfoManager instance = new DeviceInfoManager();

    public static DeviceInfoManager getInstance() {
        return instance;
    }

    private Context context() {
        return SdkManager.getInstance().getContext();
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * "" where the IMEI is refused, as it is to apps without the privileged phone permission.
     */
    public String getIMEI() {
        try {
            TelephonyManager manager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getAndroidID() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random UUID, made on the first call and kept in SharedPreferences.
     */
    public synchronized String getDeviceUUID() {
        SharedPreferences preferences = context().getSharedPreferences("jaltano_device", Context.MODE_PRIVATE);
        String uuid = preferences.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }
}
