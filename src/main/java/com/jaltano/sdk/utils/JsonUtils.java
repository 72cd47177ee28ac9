/*
 * Turns a map into a JSON object string with org.json's JSONObject.
 */
package com.jaltano.sdk.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtils {

    public static String map2JsonString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
