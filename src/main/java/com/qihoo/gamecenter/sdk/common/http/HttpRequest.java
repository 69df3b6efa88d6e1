package com.qihoo.gamecenter.sdk.common.http;

import com.qihoo.gamecenter.sdk.common.util.HashUtil;
import com.qihoo.gamecenter.sdk.login.plugin.register.AccountFormLayout;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signed account-API links: the parameters sorted by name, and "sign", the MD5 of their values
 * in that order followed by the sign key.
 */
public class HttpRequest {

    /** The link on the base (the account API when null), values URL-encoded when encode is set. */
    public static String buildUrl(Map<String, String> params, String signKey, String base, boolean encode) {
        // Strips "method=" from the account API link when no base is given.
        StringBuilder url = new StringBuilder(base != null ? base : AccountFormLayout.ACCOUNT_API.replace("method=", ""));
        StringBuilder signed = new StringBuilder();
        try {
            // The TreeMap sorts names, so the signature does not depend on the map's order. With
            // a=1 and b=2, "12" plus the key is hashed.
            for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
                // Null values are signed and sent as empty.
                String value = param.getValue() == null ? "" : param.getValue();
                signed.append(value);
                // The signature uses raw values even when the link carries encoded ones.
                url.append(param.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value).append('&');
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // sign comes last and is not among the signed values.
        return url.append("sign=").append(HashUtil.hash(signed + signKey)).toString();
    }
}
