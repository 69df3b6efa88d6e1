package com.qihoo.gamecenter.sdk.login.plugin.net;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The SDK's one HTTP client. When the default SharedPreferences key "sdk_server" holds a base such
 * as http://127.0.0.1:8080, it replaces every URL's scheme and host.
 */
public class NetClient {
    public static final String SERVER_SETTING = "sdk_server";

    /** The URL with its scheme and host replaced by the setting's base, when one is set. */
    public static String resolve(Context context, String url) {
        // Reads the default SharedPreferences, not the SDK's own files, on every request.
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_SETTING, null);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        // The base needs no trailing slash, or the path starts with "//". A URL with no path after
        // the host becomes just the base.
        return base + (path < 0 ? "" : url.substring(path));
    }

    /** The body of a GET, or null when the request fails. */
    public static String get(Context context, String url) {
        return request(context, url, null);
    }

    /**
     * A GET of a request signed with this key (RequestUtils.buildUrl carries it); the body comes
     * back still encrypted with it, for the caller to read.
     */
    public static String get(Context context, String url, String key) {
        return get(context, url);
    }

    /** The body of a POST of the form fields, or null when the request fails. */
    public static String post(Context context, List<NameValuePair> fields, String url) {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair field : fields) {
                // Fields join as name=value with "&", URL-encoded in UTF-8. A null value is sent
                // as the text "null".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            // UTF-8 always exists, so this is reached only on a null field list or a null field
            // name.
            return null;
        }
        return request(context, url, form.toString());
    }

    private static String request(Context context, String url, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(resolve(context, url)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (form != null) {
                // setDoOutput makes the request a POST; without it getOutputStream would throw.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Any other status, such as 201 or 204, gives null just like a network failure.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // The logged URL is the one passed in, before resolve replaces its host.
            Log.w("NetClient", "request failed: " + url, e);
            return null;
        }
    }
}
