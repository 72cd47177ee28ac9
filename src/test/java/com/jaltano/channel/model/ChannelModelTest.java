/*
 * Starts a loopback HTTP server that records each upload's decoded form and answers with a status
 * and body that each test sets. It points jaltano.base.url at that server before any test runs.
 * Before each test it resets the game details, the logged-in uid and a success answer. upload()
 * drives ChannelModel.uploadInfo and idles the Robolectric main looper until finish is called.
 */
package com.jaltano.channel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.jaltano.channel.entity.ChannelLoginEntity;
import com.jaltano.channel.entity.ChannelUploadInfoEntity;
import com.jaltano.sdk.entity.BnSdkData;
import com.jaltano.sdk.entity.SdkInfo;
import com.jaltano.sdk.utils.SdkManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChannelModelTest {

    /**
     * The server's threads write these and the test thread reads them, which is why the list is
     * synchronized and the two fields are volatile.
     */
    private static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
    private static volatile int status;
    private static volatile String answer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/channel/upload_info", exchange -> {
            // A TreeMap keeps the fields sorted by key, the order that the sign is computed over.
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // Only values are decoded; the field names sent are plain ASCII and arrive
                // unencoded.
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            posts.add(form);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Must be set before BnConstant is first loaded, because UPLOAD_INFO_URL reads the
        // property once when that class initialises.
        System.setProperty("jaltano.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Before
    public void setUpGame() {
        SdkInfo sdkInfo = new SdkInfo();
        sdkInfo.gameId = "game-1";
        sdkInfo.appId = "app-1";
        sdkInfo.xmlChannel = "google";
        sdkInfo.advertisingId = "ad-1";
        SdkManager.getInstance().init(RuntimeEnvironment.getApplication(), sdkInfo);
        ChannelLoginEntity user = new ChannelLoginEntity();
        user.setUid("user-1");
        BnSdkData.getInstance().setChannelLoginEntity(user);
        // Cleared so that posts.size counts only this test's tries.
        posts.clear();
        status = 200;
        answer = "{\"code\":0,\"msg\":\"ok\",\"data\":{}}";
    }

    /** Uploads and returns what finish got: result, code, msg, and whether it ran on the main thread. */
    private static List<Object> upload() throws InterruptedException {
        AtomicReference<List<Object>> got = new AtomicReference<>();
        // The fourth element records whether finish ran on the main looper.
        new ChannelModel().uploadInfo((result, code, msg) ->
                got.set(Arrays.asList(result, code, msg, Looper.myLooper() == Looper.getMainLooper())));
        // Polls up to 1000 times at 10 ms, about 10 seconds; Robolectric holds Runnables posted to
        // the main looper until it is idled, so without idle finish would never run.
        for (int i = 0; got.get() == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stays null if nothing arrived in time, which makes the caller's assertions fail.
        return got.get();
    }

    @Test
    public void uploadInfoPostsSignedDetailsAndHandsOnTheResult() throws Exception {
        List<Object> got = upload();

        assertTrue(got.get(0) instanceof ChannelUploadInfoEntity);
        assertEquals(Arrays.asList(0, "ok", true), got.subList(1, 4));
        Map<String, String> form = posts.get(0);
        // Once sign is removed, the remaining sorted entries, joined through Map.Entry's key=value
        // toString with &, rebuild the text that was signed.
        String sign = form.remove("sign");
        String signed = form.entrySet().stream().map(String::valueOf).collect(Collectors.joining("&"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
        // Passes only because the device UUID in info is kept across calls.
        assertEquals(new ChannelModel().getDeviceInfo(), form.remove("info"));
        // Exactly four fields must be left, shown in key order, with the values set up before the
        // test.
        assertEquals("{app_id=app-1, channel=google, game_id=game-1, user_id=user-1}", form.toString());
    }

    @Test
    public void refusedUploadGivesNullResultWithServerCode() throws Exception {
        answer = "{\"code\":3,\"msg\":\"bad sign\",\"data\":null}";
        // Code 3 inside an HTTP 200 reaches finish with a null result and the server's msg, after
        // one post, since a 200 is not retried.
        assertEquals(Arrays.asList(null, 3, "bad sign", true), upload());
        assertEquals(1, posts.size());
    }

    @Test
    public void failingServerIsTriedThreeTimesThenGivesNullResult() throws Exception {
        status = 503;
        answer = "down";
        // Each 503 leaves no body, so the test expects three posts and the last status in the
        // reported msg.
        assertEquals(Arrays.asList(null, 503, "HTTP 503", true), upload());
        assertEquals(3, posts.size());
    }

    @Test
    public void deviceInfoHoldsEveryFieldAndKeepsTheDeviceId() throws Exception {
        JSONObject info = new JSONObject(new ChannelModel().getDeviceInfo());
        assertEquals(Build.MODEL, info.getString("dn"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osv"));
        assertEquals("3.2.9.0", info.getString("sdkv"));
        // No IMEI is available here, so DeviceInfoManager's "" fallback is expected.
        assertEquals("", info.getString("imei"));
        assertEquals("ad-1", info.getString("ad_id"));
        assertTrue(info.has("and_id"));
        assertEquals(1, info.getInt("os"));
        // 36 characters is the length of a UUID's string form: 32 hex digits and 4 hyphens.
        assertEquals(36, info.getString("did").length());
        // A second call must give the same did, read back from SharedPreferences.
        assertEquals(info.get("did"), new JSONObject(new ChannelModel().getDeviceInfo()).get("did"));
    }
}
