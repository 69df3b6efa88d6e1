package com.qihoo.gamecenter.sdk.common.util;

import org.json.JSONObject;

public class JsonUtil {
    /** The text as a JSON object; null when it is not one. */
    public static JSONObject parse(String text) {
        try {
            // Any exception gives null, including for text that holds a JSON array rather than an
            // object.
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
