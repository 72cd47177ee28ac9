/*
 * Builder fixes the try count and retry flag, and doPost starts one background thread per call.
 * That thread encodes the params, posts them and tries again while no HTTP 200 body has arrived.
 * It then posts a single Runnable to the main looper: parse turns a 200 body into onSuccess or
 * onError, and error turns a failure into onError with a null result.
 */
package com.jaltano.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form-encoded params off the main thread and answers on it. The answer is JSON
 * {"code": int, "msg": string, "data": object}; code 0 goes to onSuccess with data as T.
 */
public class BnHttpHelper {

    /**
     * times counts only when retry is true; with times 0 and retry true the loop never runs, so
     * the callback gets code -1 and "no answer".
     */
    private final int times;
    private final boolean retry;

    private BnHttpHelper(Builder builder) {
        this.times = builder.times;
        this.retry = builder.retry;
    }

    public <T> void doPost(final String url, final HashMap<String, Object> params, final HttpCallBack<T> callBack) {
        // Made on the calling thread but bound to the main looper, so callbacks arrive on the main
        // thread whichever thread called doPost.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code = -1;
            String msg = "no answer";
            String body = null;
            // Without retry there is one try; with it, up to times tries while the request fails.
            for (int i = 0; body == null && i < (retry ? times : 1); i++) {
                try {
                    // A fresh connection is opened for each try; a non-200 status leaves body
                    // null, so the loop goes round again while tries remain.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(encode(params).getBytes(StandardCharsets.UTF_8));
                    }
                    // code and msg keep the last try's values, so three 503 answers end in onError
                    // with 503 and "HTTP 503".
                    code = connection.getResponseCode();
                    msg = "HTTP " + code;
                    if (code == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                } catch (Exception e) {
                    // An I/O or other failure resets code to -1 and puts the exception text in msg
                    // for the error callback.
                    code = -1;
                    msg = e.toString();
                }
            }
            // A null body means no try got a 200, so the last code and msg are reported; otherwise
            // parse chooses between success and a server-reported error.
            mainHandler.post(body == null ? error(callBack, code, msg) : parse(callBack, body));
        }).start();
    }

    private static <T> Runnable parse(HttpCallBack<T> callBack, String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A missing code or msg makes get return null and the call throw, which the catch
            // turns into -1 "bad answer: ...".
            int code = json.get("code").getAsInt();
            String msg = json.get("msg").getAsString();
            // Any non-zero server code goes to onError with that code, that msg and a null result,
            // so an HTTP 200 can still end in failure.
            if (code != 0) {
                return error(callBack, code, msg);
            }
            // T is read from the callback's generic superclass, so callBack must be a subclass
            // that names T concretely, as in new HttpCallBack<ChannelUploadInfoEntity>() {...}; a
            // raw subclass fails the cast, and the catch reports -1.
            Type type = ((ParameterizedType) callBack.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            T data = new Gson().fromJson(json.get("data"), type);
            // code is 0 here; data and msg are captured so the lambda can run later on the main
            // thread.
            return () -> callBack.onSuccess(data, code, msg);
        } catch (Exception e) {
            return error(callBack, -1, "bad answer: " + e);
        }
    }

    private static <T> Runnable error(HttpCallBack<T> callBack, int code, String msg) {
        return () -> callBack.onError(null, code, msg);
    }

    private static String encode(HashMap<String, Object> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Keys and values are URL-encoded as UTF-8, and a null value is sent as the text
            // "null"; field order follows the HashMap, so receivers must not depend on it.
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    public static class Builder {

        /**
         * Defaults to one try; setRequestTime always sets both values together.
         */
        private int times = 1;
        private boolean retry;

        public Builder setRequestTime(int times, boolean retry) {
            this.times = times;
            this.retry = retry;
            return this;
        }

        public BnHttpHelper build() {
            return new BnHttpHelper(this);
        }
    }
}
