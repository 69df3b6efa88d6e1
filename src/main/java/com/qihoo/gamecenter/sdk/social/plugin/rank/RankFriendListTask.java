/*
 * Fetches a friend ranking list for the caller and reports it as JSON text through
 * IDispatcherCallback.onFinished. handle picks a path from UserSession.isOfflineMode. The offline
 * path reads CacheStore under a key from RankFriendListOffline.buildCacheKey. The online path runs
 * an AsyncTask whose background step builds a signed GET from the intent extras, sends it with
 * NetClient, decodes it with RequestUtils.parseResponse and rewrites nicknames in place. Answers
 * with errno 0 are written back under that same key, so a later offline call with identical extras
 * finds them, and an empty result reaches the callback as a 400 error JSON.
 */
package com.qihoo.gamecenter.sdk.social.plugin.rank;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.login.plugin.util.PluginSettings;
import com.qihoo.gamecenter.sdk.login.plugin.util.ApiResponse;
import com.qihoo.gamecenter.sdk.social.plugin.cache.CacheStore;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppInfoUtils;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.HttpRequester;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RankFriendListTask implements PluginLayers.TaskHandler {
	/**
	 * Context from the constructor; the online path uses it for the app id, the request, parsing,
	 * nickname resolution and both caches, while the context passed to handle reaches only the
	 * offline path.
	 */
	Context context;
	/**
	 * Set by buildRequestUrl just before it builds the URL and then read by NetClient.get and
	 * parseResponse; as instance state it is shared by requests running at the same time on one
	 * instance.
	 */
	String desKey;
	
	public RankFriendListTask(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns at once and reports later from onPostExecute; with a null callback the online
	 * request and its cache writes still happen, but nothing is reported.
	 */
	@Override
	public void handle(final Context context, final Intent intent, final IDispatcherCallback callback) {
		AppLogger.debug("Plugin.GetRankFriendListTask", "begin GetRankFriendListTask... ");
        if (UserSession.isOfflineMode()) {
            RankFriendListOffline.runOffline(context, intent, callback);
        } else {
            (new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                    return fetchData(params);
                }

                protected void onPostExecute(String result) {
                    deliverResult(result);
                }

                // All of the request work happens inside buildRequestUrl, called from the
                // HttpRequester callback; whatever HttpRequester.request returns becomes the task
                // result passed to onPostExecute.
                protected String fetchData(Void... params) {
                    return HttpRequester.request(RankFriendListTask.this.context, new HttpRequester.RequestCallback<String>() {
                        @Override
                        public String call() {
                            return buildRequestUrl(intent);
                        }
                    });
                }

                // An empty or null result becomes error JSON with code 400; any other text,
                // including an error JSON made earlier such as the count check's, goes to the
                // callback unchanged.
                protected void deliverResult(String result) {
                    if (callback != null) {
                        if (TextUtils.isEmpty(result)) {
                            AppLogger.debug("Plugin.GetRankFriendListTask", "GetRankFriendListTask result is " + result);
                            result = RequestUtils.makeErrorJson(400, "http request exception");
                            callback.onFinished(result);
                        } else  {
                            AppLogger.debug("Plugin.GetRankFriendListTask", "GetRankFriendListTask result is " + result);
                            callback.onFinished(result);
                        }
                    }
                }

				// Writes only when caching is enabled and the result parses as JSON with errno 0;
				// a missing errno reads as -1, so such bodies are not stored. The old entry is
				// removed before the put, and unparsable text is only logged.
				private void saveCache(Context context, final Intent intent, String result) {
                    if (UserSession.isCacheEnabled()) {
                        String key = RankFriendListOffline.buildCacheKey(intent);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                int errno = json.optInt("errno", -1);
                                if (errno == 0) {
                                    CacheStore.remove(context, key);
                                    CacheStore.put(context, key, result);
                                }
                            } catch (JSONException e) {
                                AppLogger.error("Plugin.GetRankFriendListTask", "GetRankListTask setCache error is " + e.getLocalizedMessage());
                                AppLogger.error("Plugin.GetRankFriendListTask", "", e);
                            }
                        }
                    }
                }
              
                // Builds the URL, sends the GET, post-processes the answer and returns the
                // resulting text or an error JSON; this return value is what the HttpRequester
                // callback yields.
                private String buildRequestUrl(Intent intent) {
            		String baseUrl = "https://api.ranking.example/11";
            		// True selects the /rank/get path; false or an absent extra selects
            		// /rank/getapp.
            		boolean platform = intent.getBooleanExtra("fetch_platform_friends", false);
            		String apiUrl = (platform) ? "/rank/get?" : "/rank/getapp?";	
            		String url = baseUrl + apiUrl;										
            		
            		// Extras that are absent are added as null values, and buildUrl receives them
            		// in that form.
            		List<RequestUtils.Param> get = new ArrayList<RequestUtils.Param>();		
            		String appid = AppInfoUtils.getAppId(RankFriendListTask.this.context, intent);
                    String nonce = RequestUtils.getNonce();							
                    String topnid = intent.getStringExtra("topnid");
                    String orderby = intent.getStringExtra("orderby");
                    String start = intent.getStringExtra("start");
                    String count = intent.getStringExtra("count");
                    String access_token = UserSession.getAccessToken();							
                    get.add(new RequestUtils.Param("appid", appid));
                    get.add(new RequestUtils.Param("nonce", nonce));
                    get.add(new RequestUtils.Param("topnid", topnid));
                    get.add(new RequestUtils.Param("start", start));
                    get.add(new RequestUtils.Param("count", count));

                    // A non-empty count must parse to at least 20, otherwise error JSON 400 is
                    // returned before any request is sent; "10" fails, "abc" fails because c stays
                    // 0, and "20" passes. An absent or empty count skips the check.
                    if (!TextUtils.isEmpty(count)) {
                        int c = 0;
                        try {
                            c = Integer.parseInt(count);
                        } catch (Exception e) {
                        }
                        if (c < 20) {
                            return RequestUtils.makeErrorJson(400, "params count data is too small");
                        }
                    }

                    // Only the exact string "0" gives asc; any other value, or none, gives desc.
                    if (!TextUtils.isEmpty(orderby) && "0".equals(orderby)) {
                        get.add(new RequestUtils.Param("orderby", "asc"));
                    } else {
                        get.add(new RequestUtils.Param("orderby", "desc"));
                    }

                    // Access token and SDK version; the same list is passed as both header
                    // arguments of buildUrl.
                    List<RequestUtils.Param> header = new ArrayList<RequestUtils.Param>();		
                    header.add(new RequestUtils.Param("access_token", access_token));		
                    String sdkver = RequestUtils.getSdkVersion();
                    header.add(new RequestUtils.Param("sdkver", sdkver));		
                    // A new key is fetched for each request and must be the one given to
                    // NetClient.get and parseResponse below.
                    desKey = RequestUtils.getDesKey();						
                    String finalUrl = RequestUtils.buildUrl(url, get, header, header, desKey);
                    
                    String result = NetClient.get(RankFriendListTask.this.context, finalUrl, desKey);					
                    AppLogger.debug("Plugin.GetRankFriendListTask", "appid=" + appid);
                    AppLogger.debug("Plugin.GetRankFriendListTask", "nonce=" + nonce);
                    AppLogger.debug("Plugin.GetRankFriendListTask", "topnid=" + topnid);
                    AppLogger.debug("Plugin.GetRankFriendListTask", "start=" + start);
                    AppLogger.debug("Plugin.GetRankFriendListTask", "count=" + count);
                    AppLogger.debug("Plugin.GetRankFriendListTask", "orderby=" + orderby);
                    AppLogger.debug("Plugin.GetRankFriendListTask", "sdkver = ", sdkver); 
                    AppLogger.debug("Plugin.GetRankFriendListTask", "url=" + url); 
                    AppLogger.debug("Plugin.GetRankFriendListTask", "result=" + result);

                    // When parseResponse yields null or a response with no json, the raw text from
                    // NetClient.get is returned as-is and nothing is cached.
                    ApiResponse r = RequestUtils.parseResponse("Plugin.GetRankFriendListTask", RankFriendListTask.this.context, result, desKey, finalUrl);
                    JSONObject json = null;
                    if (r != null) {
                        json = r.json;
                    }
                    if (json != null) {
                        // Nicknames are rewritten in r.json first, and r.getText is read only
                        // afterwards; that text is what RankCache, CacheStore and the callback
                        // receive.
                        decorateNicknames(RankFriendListTask.this.context, json); 
                        result = r.getText();   
                        try {
                            // RankCache gets only the data.all array, wrapped by extractAllData
                            // and stored under appid; any failure here is ignored, so the
                            // CacheStore write below still runs.
                            RankCache.save(RankFriendListTask.this.context, extractAllData(result), appid);
                        } catch (Exception e) { 
                        }
                        saveCache(RankFriendListTask.this.context, intent, result);
                    }
                    
            		return result;
            	}
            }
            ).execute();
        }
	}

	/**
	 * Reduces a response to {"data": <data.all>}; for example
	 * {"errno":0,"data":{"self":{...},"all":[a,b]}} becomes {"data":[a,b]}. If src is not JSON,
	 * has no data object or has no all array, src is returned unchanged.
	 */
	final String extractAllData(String src) {
        String result = src;
        try {
            JSONObject json = new JSONObject(src);
            JSONObject data = json.getJSONObject("data");
            if (data != null) {
                JSONArray arr = data.optJSONArray("all");
                if (arr != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("data", arr);
                    result =  obj.toString();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
	
	/**
	 * Edits data in place and returns nothing. The self entry is handled first because its id
	 * marks the caller's own row inside data.all. Any exception, such as a missing data object or
	 * an element of all that is not an object, stops the work silently and keeps the edits already
	 * made.
	 */
	protected static void decorateNicknames(Context context, JSONObject data) {
        try {
            JSONObject dataObj = data.getJSONObject("data");
            String nickName = null;
            String userId = null;
            if (dataObj != null) {
                JSONObject selfObj = dataObj.optJSONObject("self");
                if (selfObj != null) {
                    nickName = selfObj.optString("nick", null);
                    String tel = selfObj.optString("phone", null);
                    // The caller's own phone goes through convertSelfPhone, while other rows use
                    // convertPhone below; an empty phone is passed on untouched.
                    if(!TextUtils.isEmpty(tel)) {
                    	tel = RequestUtils.convertSelfPhone(context, tel) ;
                    }
                    userId = selfObj.optString("id", null);
                    String phoneNumber = tel;
                    String newName = RequestUtils.resolveNickname(context, nickName, userId, phoneNumber, null, true);
                    // A resolved name replaces nick only when it is non-empty; otherwise the
                    // server's nick stays.
                    if (!TextUtils.isEmpty(newName)) {
                        selfObj.put("nick", newName);
                    }
                    RequestUtils.normalizeUser(selfObj);
                }

                JSONArray arr = dataObj.optJSONArray("all");
                if (arr != null) {
                    final int len = arr.length();
                    for (int i=0; i<len; i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        if (obj != null) {
                            String defaultName = obj.optString("nick", null);
                            String tel = obj.optString("phone", null);
                            if(!TextUtils.isEmpty(tel)) {
                            	tel = RequestUtils.convertPhone(context, tel) ;
                            }
                            String id = obj.optString("id", null);
                            // The row whose id equals the self id is resolved with the final flag
                            // true and every other row with false; with no self entry, userId is
                            // null and all rows get false.
                            if (id != null && id.equals(userId)) {
                                defaultName = RequestUtils.resolveNickname(context, defaultName, id, tel, null, true);
                            } else {
                                defaultName = RequestUtils.resolveNickname(context, defaultName, id, tel, null, false);
                            }
                            if (!TextUtils.isEmpty(defaultName)) {
                                obj.put("nick", defaultName);
                            }
                            RequestUtils.normalizeUser(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
	
	// Offline mode answers from the local cache
	static class RankFriendListOffline {
        /**
         * Answers only from CacheStore, with no NetClient call. Without a stored token, or on a
         * cache miss, the result is error JSON with code 0 and "no data found"; a hit returns the
         * text saveCache stored, already carrying rewritten nicknames.
         */
        public static void runOffline(final Context context, final Intent intent, IDispatcherCallback callback) {
            AppLogger.debug("GetRankFriendListTaskOfflineMode", "run Entry!");
            (new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                    return fetchData(params);
                }

                protected void onPostExecute(String result) {
                    deliverResult(result);
                }

                protected String fetchData(Void... params) {
                    String result = null;
                    String token = PluginSettings.getToken(context);
                    if (TextUtils.isEmpty(token)) {
                        result = RequestUtils.makeErrorJson(0, "no data found");
                    } else {
                        // Built from the same extras as the online save, so a hit needs identical
                        // start, count, topnid, orderby and platform flag.
                        final String key = buildCacheKey(intent);
                        result = CacheStore.get(context, key);
                        if (TextUtils.isEmpty(result)) {
                            result = RequestUtils.makeErrorJson(0, "no data found");
                        }
                    }
                    return result;
                }

                // Same reporting rule as the online path: an empty result becomes error 400, and a
                // null callback drops the result.
                protected void deliverResult(String result) {
                    if (callback != null) {
                        if (TextUtils.isEmpty(result)) {
                            AppLogger.debug("GetRankFriendListTaskOfflineMode", "GetRankFriendListTask result is null");
                            result = RequestUtils.makeErrorJson(400, "http request exception");
                            callback.onFinished(result);
                        } else  {
                            AppLogger.debug("GetRankFriendListTaskOfflineMode", "GetRankFriendListTask result is " + result);
                            callback.onFinished(result);
                        }
                    }
                }
            }).execute();
        }
        
        /**
         * Key layout is prefix_start_count_topnid_order_platform. Absent extras appear as "null";
         * for example start=0, count=20, no topnid, orderby "0" and the app-only list give
         * GetRankFriendListTaskCache_0_20_null_asc_false.
         */
        public static String buildCacheKey(final Intent intent) {
            StringBuilder builder = new StringBuilder();

            String start = intent.getStringExtra("start");
            String count = intent.getStringExtra("count");
            String topnid = intent.getStringExtra("topnid");
            String orderby = intent.getStringExtra("orderby");
            // Collapsed the same way as the request's orderby, so "1", "desc" and an absent
            // orderby all share one key.
            orderby = (!TextUtils.isEmpty(orderby) && "0".equals(orderby)) ? "asc" : "desc";
            return builder.append("GetRankFriendListTaskCache").append("_").append(start).append("_").
                    append(count).append("_").append(topnid).append("_").append(orderby)
                    .append("_").append(intent.getBooleanExtra("fetch_platform_friends", false)).toString();
        }
    }
	
}
