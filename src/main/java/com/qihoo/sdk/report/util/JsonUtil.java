package com.qihoo.sdk.report.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the report header.
 */
public class JsonUtil {

    /** Sets the field; null removes it. */
    public static void putValue(JSONObject obj, String key, Object value) {
        try {
            // In org.json, putting a null value removes the key.
            obj.put(key, value);
        } catch (JSONException e) {
            // Failures, such as a NaN number, are logged, not thrown.
            ReportUtil.logError("Json", key, e);
        }
    }

    /** Null removes the field, an empty value leaves it as it is, any other value sets it. */
    public static void putOptional(JSONObject obj, String key, Object value) {
        if (value == null) {
            obj.remove(key);
        } else if (!"".equals(value.toString())) {
            putValue(obj, key, value);
        }
    }

    public static String optString(JSONObject obj, String key, String fallback) {
        // isNull is true both for a missing key and for JSON null, so both give the fallback
        // rather than the text "null".
        return obj.isNull(key) ? fallback : obj.optString(key, fallback);
    }
}
