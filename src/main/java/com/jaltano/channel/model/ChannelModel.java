/*
 * Sends the current channel user's game, app and channel ids plus a device-info JSON string as one
 * signed POST to the upload-info endpoint. It reports the outcome through a single finish
 * callback. uploadInfo reads the ids from the SDK singletons, embeds the string from getDeviceInfo
 * as the "info" field, signs the map and then posts it.
 */
package com.jaltano.channel.model;

import android.os.Build;

import com.jaltano.channel.entity.ChannelUploadInfoEntity;
import com.jaltano.sdk.entity.BnConstant;
import com.jaltano.sdk.entity.BnSdkData;
import com.jaltano.sdk.model.BaseModel;
import com.jaltano.sdk.network.BnHttpHelper;
import com.jaltano.sdk.network.HttpCallBack;
import com.jaltano.sdk.utils.DeviceInfoManager;
import com.jaltano.sdk.utils.JsonUtils;
import com.jaltano.sdk.utils.SdkManager;

import java.util.HashMap;

public class ChannelModel extends BaseModel {

    /**
     * The callback may be null; the request is still sent, but its outcome is dropped. On success
     * it receives the parsed entity, and on error it receives a null entity with the code and
     * message.
     */
    public void uploadInfo(final UploadInfoCallBack callBack){
        HashMap<String, Object> params = new HashMap<>();
        params.put("game_id", SdkManager.getInstance().getSdkInfo().gameId);
        params.put("app_id", SdkManager.getInstance().getSdkInfo().appId);
        params.put("user_id", BnSdkData.getInstance().getChannelLoginEntity().getUid());
        params.put("channel", SdkManager.getInstance().getSdkInfo().xmlChannel);
        String info = getDeviceInfo();
        params.put("info", info);
        // The signature is computed while the map holds only the five fields above. Any field put
        // in after this line is therefore not covered by it.
        String sign = getSign(params);
        params.put("sign", sign);

        BnHttpHelper bnHttpHelper = new BnHttpHelper.Builder()
                .setRequestTime(3, true)
                .build();
        bnHttpHelper.doPost(BnConstant.UPLOAD_INFO_URL, params, new HttpCallBack<ChannelUploadInfoEntity>() {
            @Override
            public void onSuccess(ChannelUploadInfoEntity result, int code, String msg) {
                if (callBack != null) {
                    callBack.finish(result, code, msg);
                }
            }

            @Override
            public void onError(ChannelUploadInfoEntity result, int code, String msg) {
                super.onError(result, code, msg);
                if(callBack != null){
                    // The error path always hands the caller a null entity, even if one was passed
                    // to onError.
                    callBack.finish(null, code, msg);
                }
            }
        });
    }

    /**
     * Returns the device fields as a JSON object string, read fresh on every call. The SDK version
     * and os entries are fixed constants.
     */
    public String getDeviceInfo(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("dn", DeviceInfoManager.getInstance().getDeviceName());
        params.put("osv", Build.VERSION.RELEASE);
        params.put("sdkv", "3.2.9.0");
        params.put("imei", DeviceInfoManager.getInstance().getIMEI());
        params.put("ad_id", SdkManager.getInstance().getSdkInfo().advertisingId);
        params.put("and_id", DeviceInfoManager.getInstance().getAndroidID());
        params.put("os", 1);
        params.put("did", DeviceInfoManager.getInstance().getDeviceUUID());
        return JsonUtils.map2JsonString(params);
    }

    public interface UploadInfoCallBack {
        public void finish(ChannelUploadInfoEntity result, int code, String msg);
    }
}
