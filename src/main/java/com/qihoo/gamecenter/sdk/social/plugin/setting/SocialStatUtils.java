/*
 * Reports API failures to a remote statistics endpoint. sendApiErrorStat puts the SDK version, app
 * id, hashed device id, time, error code and an API name into a query string. It posts the given
 * content as a form field on a new thread, so the caller does not wait. getApiName derives the API
 * name from the failing URL: for one account endpoint it reads the method from an encrypted
 * parameter, and otherwise it strips the query string.
 */
package com.qihoo.gamecenter.sdk.social.plugin.setting;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.crypto.CryptoKey;
import com.qihoo.gamecenter.sdk.common.util.CodecUtils;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.HashUtil;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SocialStatUtils {

	public static void sendApiErrorStat(final Context context, final String errCode, final String url, final String content, final boolean typeLogin) {
		AppLogger.debug("Plugin.SocialStatUtils", "sendApiErrorStat entry! errcode = ", errCode, " url = ", url, " content = ", content);

		// Each report runs on its own thread. The response is only logged, and a failed post is
		// not retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String sdkver = RequestUtils.getSdkVersion();
				final String appId = DensityUtil.getAppId(context);
				// The device id is hashed before it is put in the report.
				final String mid = HashUtil.hash(RequestUtils.getDeviceId(context));
				final long t = System.currentTimeMillis();
				final String api = getApiName(url, typeLogin);

				String parame_sdkver = "sdkver=" + sdkver;
				String parame_appId = "appid=" + appId;
				String parame_errcode = "errcode=" + errCode;
				String parame_api = "api=" + api;
				String parame_mid = "mid=" + mid;
				String parame_t = "t=" + String.valueOf(t);
				final String url = "http://gamecenter.example/gamecenter/failedreport?"
						+ parame_sdkver + "&" + parame_appId + "&" + parame_errcode + "&"
						+ parame_api + "&" + parame_mid + "&" + parame_t;
				AppLogger.debug("Plugin.SocialStatUtils", "url = ", url);

				String request_content = "";
				// A null content is sent as an empty field.
				if (content == null) {
					request_content = "";
				} else {
					request_content = content;
				}
				final List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new ParamPair("content", request_content));
				
				final String res = NetClient.post(context, list, url);
				AppLogger.debug("Plugin.SocialStatUtils", "res = ", res);
			}
		}).start();
	}
	
	
	private static class ParamPair implements NameValuePair {
		private String name;
		private String value;

		ParamPair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

	}

	/*
	 * 获取api name
	 */
	public static String getApiName(String url, boolean typeLogin) {
		AppLogger.debug("Plugin.SocialStatUtils", "extractApiFromUrl Entry! url = ", url);
		String res = url;

		// An empty url with typeLogin yields the fixed login name; a null url without typeLogin is
		// reported as it is.
		if (TextUtils.isEmpty(url) && typeLogin) {
			res = "zhushouservicelogin";
		} else if (url != null) {
			// Here the query is encrypted, so the method name is taken from the parad parameter
			// and rewritten as a method query. If no method is found, the full URL is kept.
			if (url.startsWith("https://account.example/api.php?")) {
				String apiUrlItem = extractApiMethod(url);
				if (!TextUtils.isEmpty(apiUrlItem)) {
					res = "http://login.example/intf.php?method=" + apiUrlItem;
					if (typeLogin) {
						res = res + "&type=zhushouservicelogin";
					}
				}
			} else {
				// Any other URL is cut at its first '?'. A '?' at index 0 leaves the URL whole.
				int pos = url.indexOf("?");
				if (pos > 0) {
					res = url.substring(0, pos);
				} else {
					res = url;
				}
			}
		}

		AppLogger.debug("Plugin.SocialStatUtils", "extract res = ", res);
		
		try {
			// Encoded so the name can sit in the report's query string. If encoding fails, the
			// unencoded name is kept.
			res = URLEncoder.encode(res, "UTF-8");
		} catch (Exception e) {

		}

		return res;
	}

	private static String extractApiMethod(String url) {

		String api = "https://account.example/api.php?";
		// The caller has already checked the prefix, so everything after it is the query part.
		String paramItemsString = url.substring(api.length());
		String restString = "";

		if (!TextUtils.isEmpty(paramItemsString)) {
			String f = getQueryParam(paramItemsString, "parad");
			if (!TextUtils.isEmpty(f)) {
				// The parad value is decoded, decrypted with the SDK key, and parsed again as a
				// query string to read method.
				restString = getQueryParam(CodecUtils.decrypt(CodecUtils.decode(f), CryptoKey.getKey()), "method");
			}
		}

		return restString;
	}

	private static String getQueryParam(String src, String paramName) {

		// Splits on '&' and then on '='. The first pair named paramName wins, and a further '='
		// cuts its value short: "method=a=b" gives "a". A missing name gives an empty string.
		String[] paramItems = src.split("&");
		for (String item : paramItems) {
			if (TextUtils.isEmpty(item)) {
				continue;
			}
			String[] eachItem = item.split("=");
			if (eachItem == null || eachItem.length < 2) {
				continue;
			}

			if (eachItem[0].equals(paramName)) {
				return eachItem[1];
			}
		}

		return "";
	}
}
