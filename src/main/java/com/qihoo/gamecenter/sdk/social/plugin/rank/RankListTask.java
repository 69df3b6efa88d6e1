/*
 * Fetches the overall ranking list from the /rank/getall path and reports it as JSON text through
 * IDispatcherCallback, following the same scheme as RankFriendListTask. Offline mode reads
 * CacheStore through RankListOffline, while online mode runs the request on an AsyncTask and
 * rewrites nicknames with RankFriendListTask.decorateNicknames. Answers with errno 0 are cached
 * under a key built from start, count, topnid and orderby. Unlike the friend list, it has no
 * minimum count, no platform switch and no RankCache write.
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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RankListTask implements PluginLayers.TaskHandler {
	/**
	 * Context from the constructor, used for the app id, the request, parsing, nickname resolution
	 * and caching; the context passed to handle reaches only the offline path.
	 */
	private Context context;
	/**
	 * Stored by buildRequestUrl for each request and then read by NetClient.get and parseResponse;
	 * as instance state it is shared by requests running at the same time on one instance.
	 */
	private String desKey;
	
	public RankListTask(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns at once and reports later from onPostExecute; a null callback still lets the online
	 * request and its cache write run.
	 */
	@Override
	public void handle(final Context context, final Intent intent, final IDispatcherCallback callback) {
		AppLogger.debug("Plugin.GetRankListTask", "begin GetRankListTask... ");		
		
		if(UserSession.isOfflineMode()){	          
            RankListOffline.runOffline(context, intent, callback);
        } else{
            (new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                    return fetchData(params);
                }

                protected void onPostExecute(String result) {
                    deliverResult(result);
                }
                
                // buildRequestUrl does the whole request inside the HttpRequester callback, and
                // whatever HttpRequester.request returns becomes the task result.
                protected String fetchData(Void... params) {
                    return HttpRequester.request(RankListTask.this.context, new HttpRequester.RequestCallback<String>() {
                        @Override
                        public String call() {
                            return buildRequestUrl(intent);
                        }
                    });
                }

                // An empty or null result becomes error JSON 400; any other text is passed to the
                // callback unchanged.
                protected void deliverResult(String result) {
                    if (callback != null) {
                        if (TextUtils.isEmpty(result)) {
                            AppLogger.debug("Plugin.GetRankListTask", "GetRankListTask result is " + result);
                            result = RequestUtils.makeErrorJson(400, "http request exception");
                            callback.onFinished(result);
                        } else  {
                            AppLogger.debug("Plugin.GetRankListTask", "GetRankListTask result is " + result);
                            callback.onFinished(result);
                        }
                    }
                }
            }).execute();
        }	
	}

	/**
	 * Stores only JSON with errno 0, after removing the old entry; a missing errno counts as -1,
	 * and unparsable text is only logged.
	 */
	private void saveCache(Context context, final Intent intent, String result) {
        if (UserSession.isCacheEnabled()) {
            String key = RankListOffline.buildCacheKey(intent);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    int errno = json.optInt("errno", -1);
                    if (errno == 0) {
                        CacheStore.remove(context, key);
                        CacheStore.put(context, key, result);
                    }
                } catch (JSONException e) {
                    AppLogger.error("Plugin.GetRankListTask", "GetRankListTask setCache error is " + e.getLocalizedMessage());
                    AppLogger.error("Plugin.GetRankListTask", "", e);
                }
            }
        }
    }
  
    /**
     * Builds the URL, performs the GET, decorates the answer and returns the resulting text; there
     * is no early error return here.
     */
    private String buildRequestUrl(Intent intent) {
		String url = "https://api.ranking.example/11/rank/getall?";					
		
		// Absent extras are added as null values; count is not checked, unlike in the friend list.
		List<RequestUtils.Param> get = new ArrayList<RequestUtils.Param>();		
		String appid = AppInfoUtils.getAppId(context, intent);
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
        
        // Only "0" gives asc; any other value, or none, gives desc.
        if(!TextUtils.isEmpty(orderby) && "0".equals(orderby)){
        	get.add(new RequestUtils.Param("orderby", "asc"));
        }
        else{
        	get.add(new RequestUtils.Param("orderby", "desc"));
        }

        // The same list of token and SDK version is given as both header arguments of buildUrl.
        List<RequestUtils.Param> header = new ArrayList<RequestUtils.Param>();		
        header.add(new RequestUtils.Param("access_token", access_token));		
        String sdkver = RequestUtils.getSdkVersion();
        header.add(new RequestUtils.Param("sdkver", sdkver));		
        // A new key for each request, which must match the one passed to NetClient.get and
        // parseResponse.
        desKey = RequestUtils.getDesKey();						
        String finalUrl = RequestUtils.buildUrl(url, get, header, header, desKey);
        
        String result = NetClient.get(context, finalUrl, desKey);					
        AppLogger.debug("Plugin.GetRankListTask", "appid=" + appid);
        AppLogger.debug("Plugin.GetRankListTask", "nonce=" + nonce);
        AppLogger.debug("Plugin.GetRankListTask", "topnid=" + topnid);
        AppLogger.debug("Plugin.GetRankListTask", "start=" + start);
        AppLogger.debug("Plugin.GetRankListTask", "count=" + count);
        AppLogger.debug("Plugin.GetRankListTask", "sdkver = ", sdkver); 
        AppLogger.debug("Plugin.GetRankListTask", "orderby=" + orderby);
        AppLogger.debug("Plugin.GetRankListTask", "url=" + url); 
        AppLogger.debug("Plugin.GetRankListTask", "result=" + result);

        // With no parsed json, the raw NetClient text is returned and nothing is cached.
        ApiResponse r = RequestUtils.parseResponse("Plugin.GetRankListTask", context, result, desKey, finalUrl);
        JSONObject json = null;
        if (r != null) {
            json = r.json;
        }
        if (json!= null) {
            // Nicknames are rewritten in r.json before r.getText is read, so the logged, cached
            // and returned text is taken after the rewrite.
            RankFriendListTask.decorateNicknames(context, json);  
            result = r.getText();
            AppLogger.debug("Plugin.GetRankListTask", "GetRankListTask nick is " + result);
            
            saveCache(context, intent, result);
        }
        
		return result;
	}
    
   // Offline mode answers from the local cache
   private static class RankListOffline {
        /**
         * Reads only CacheStore; a missing token or a cache miss both yield error JSON with code 0
         * and "no data found".
         */
        public static void runOffline(final Context context, final Intent intent, IDispatcherCallback callback) {
            AppLogger.debug("GetRankListTaskOfflineMode", "run Entry!");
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
                        // Matches the key used by saveCache, so only identical start, count,
                        // topnid and orderby extras hit.
                        final String key = buildCacheKey(intent);
                        result = CacheStore.get(context, key);
                        if (TextUtils.isEmpty(result)) {
                            result = RequestUtils.makeErrorJson(0, "no data found");
                        }
                    }
                    return result;
                }

                // Same rule as online: an empty result becomes error 400, and a null callback
                // drops the result.
                protected void deliverResult(String result) {
                    if (callback != null) {
                        if (TextUtils.isEmpty(result)) {
                            AppLogger.debug("GetRankListTaskOfflineMode", "GetRankListTask result is null");
                            result = RequestUtils.makeErrorJson(400, "http request exception");
                            callback.onFinished(result);
                        } else  {
                            AppLogger.debug("GetRankListTaskOfflineMode", "GetRankListTask result is " + result);
                            callback.onFinished(result);
                        }
                    }
                }
            }).execute();
        }

        /**
         * Layout is prefix_start_count_topnid_order, with absent extras written as "null";
         * start=0, count=20 and no topnid or orderby give GetRankListTaskCache_0_20_null_desc. The
         * prefix differs from the friend list's, so the two lists never read each other's entries.
         */
        public static String buildCacheKey(final Intent intent) {
            StringBuilder builder = new StringBuilder();

            String start = intent.getStringExtra("start");
            String count = intent.getStringExtra("count");
            String topnid = intent.getStringExtra("topnid");
            String orderby = intent.getStringExtra("orderby");
            // Any orderby other than "0", including none, maps to desc, so those requests share
            // one entry.
            orderby = (!TextUtils.isEmpty(orderby) && "0".equals(orderby)) ? "asc" : "desc";
            return builder.append("GetRankListTaskCache").append("_").append(start).append("_").
                    append(count).append("_").append(topnid).append("_").append(orderby).toString();
        }
    }
}
