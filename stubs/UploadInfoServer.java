// Plain stand-in for the game's server, which is not part of this project. It takes the POST of
// ChannelModel.uploadInfo at /channel/upload_info, prints its fields, checks that all six are there
// and that sign is the MD5 of the others sorted and joined as key=value with &, and answers.
// Run: java stubs/UploadInfoServer.java [port]   (on loopback, port 8080 by default)
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.TreeMap;

public class UploadInfoServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/channel/upload_info", exchange -> {
            TreeMap<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = (pair + "=").split("=", -1);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            System.out.println(form);
            String sign = form.remove("sign");
            StringBuilder signed = new StringBuilder();
            form.forEach((key, value) -> signed.append(signed.length() > 0 ? "&" : "").append(key).append('=').append(value));
            String answer = "{\"code\":0,\"msg\":\"ok\",\"data\":{}}";
            if (sign == null || !form.keySet().toString().equals("[app_id, channel, game_id, info, user_id]")) {
                answer = "{\"code\":1,\"msg\":\"want game_id, app_id, user_id, channel, info and sign\"}";
            } else if (!sign.equals(String.format("%032x", new BigInteger(1, md5.digest(signed.toString().getBytes(StandardCharsets.UTF_8)))))) {
                answer = "{\"code\":2,\"msg\":\"bad sign\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("upload_info stand-in on " + server.getAddress());
    }
}
