package com.qihoo.gamecenter.sdk.login.plugin.util;

import org.json.JSONObject;

/**
 * A server reply read with its request's key: the text, the body as received, and the JSON.
 */
public class ApiResponse {
    public String text;
    public final String rawBody;
    public final JSONObject json;

    public ApiResponse(String text, String rawBody, JSONObject json) {
        this.text = text;
        this.rawBody = rawBody;
        this.json = json;
    }

    /** The JSON as it stands now (callers may have edited it), else the text. */
    public String getText() {
        // The JSON is serialised on each call, so later edits to json appear here. text is used
        // only when there is no JSON.
        return json != null ? json.toString() : text;
    }
}
