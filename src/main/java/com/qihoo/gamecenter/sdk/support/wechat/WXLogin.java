/*
 * Wraps the WeChat open SDK for login. It registers the app key with IWXAPI, checks that WeChat is
 * installed, sends an authorization request, and forwards the SDK's request and response callbacks
 * to a LoginCallback. A single static instance is kept: getLoginAutoCreate creates and initializes
 * it on first use, and on every call it replaces the callback. canLogin, canLoginAndNotify and
 * isWXAppInstalled call init again, so a failed first registration is retried. The app's
 * WXEntryActivity is expected to pass its intent to handleIntent so that onReq and onResp fire
 * here; isWXCallbackActivityOK checks that activity and caches the result.
 */
package com.qihoo.gamecenter.sdk.support.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.util.Logger;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXLogin implements IWXAPIEventHandler{
	
	/**
	 * Receives the SDK's callbacks. Only the callback set by the latest getLoginAutoCreate call is
	 * notified.
	 */
	public static interface LoginCallback {
		public void onRequest(BaseReq req);
		public void onResponse(BaseResp resp);
	}
	
	private Context context;
	
	private IWXAPI api;
	private String wxAppKey;
	private boolean inited;
	
	private static WXLogin currentLogin = null;
	
	/**
	 * Package-private. It is overwritten on each getLoginAutoCreate call and may be null, which
	 * onReq and onResp check for.
	 */
	LoginCallback callback = null;
	
	/**
	 * Cached result of checkWXEntryActivity; it is meaningful only once callbackActivityChecked is
	 * true.
	 */
	private static boolean weixinCallbackOk = false;
	private static boolean callbackActivityChecked = false;
	
	public static WXLogin getCurrentLogin() {
		Logger.debug("WXLoginer", "WXLoginer getCurrentLogin() currentSharer="+currentLogin);
		return currentLogin;
	}
	public static WXLogin getLoginAutoCreate(Context context, String wxAppKey, LoginCallback callback){
		Logger.debug("WXLoginer", "WXLoginer getLoginAutoCreate() start currentSharer="+currentLogin);
		// Once an instance exists, the context and key passed here are ignored, so a different key
		// does not create a new instance.
		if(currentLogin == null) {
			createWXLogin(context, wxAppKey);
		}
		// Replaces any earlier callback, so an earlier caller stops receiving responses.
		currentLogin.setCallback(callback);
		Logger.debug("WXLoginer", "WXLoginer getLoginAutoCreate() end currentSharer="+currentLogin);
		return currentLogin;
	}
	
	private static WXLogin createWXLogin(Context context, String wxAppKey) {
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() before currentSharer="+currentLogin);
		if(currentLogin != null) { 
			currentLogin.release();
		}
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() after currentSharer="+currentLogin);
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() wxAppkey="+wxAppKey);
		currentLogin = new WXLogin(context, wxAppKey);
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() after new currentSharer="+currentLogin);
		// The init result is ignored, so the instance is returned even when the key is empty or
		// registration failed; later checks retry init.
		currentLogin.init();
		return currentLogin;
	}
	
	public static boolean isWXCallbackActivityOK(Context context) {
		Logger.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() isWeixinCallbackActivityChecked="+callbackActivityChecked);
		// The check runs at most once per loaded class; later calls return the cached answer, even
		// if a different context is passed.
		if(callbackActivityChecked) {
			Logger.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() true isWeixinCallbackActivityOK="+weixinCallbackOk);
			return weixinCallbackOk;
		} else {
			weixinCallbackOk = checkWXEntryActivity(context);
			callbackActivityChecked = true; 
			return weixinCallbackOk;
		}
	}
	
	
	private static boolean checkWXEntryActivity(Context context) {
		// The class name comes from the package, for example package "com.example.game" gives
		// "com.example.game.wxapi.WXEntryActivity".
		String className = context.getPackageName() + ".wxapi.WXEntryActivity"; 
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), className);
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName(className);
			// The class must exist, extend Activity, and resolve through the package manager; any
			// exception while loading it counts as failure.
			if (Activity.class.isAssignableFrom(c)) {
				if(intent.resolveActivity(context.getPackageManager()) == null) {
					LogUtil.log("WXLoginer", "can not resolve WXEntryActivty!");
					return false;
				}
			} else {
				LogUtil.log("WXLoginer", "can not find WXEntryActivity class or it is not a activity");
				return false;	
			}
		} catch (Throwable e) {
			LogUtil.logError("WXLoginer", "check WXEntryActivty class error! ", e);
			e.printStackTrace();
			return false;	
		}
		try {
			// The manifest entry must exist and be exported, because an activity that is not
			// exported cannot be started by another app such as WeChat.
			ActivityInfo ai = context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_ACTIVITIES);	
			if(ai == null) {
				LogUtil.log("WXLoginer", "can not find WXEntryActivity in manifest!");
				return false;
			} else {
				if(!ai.exported) {
					LogUtil.log("WXLoginer", "WXEntryActivity is not exported!");
					return false;
				}
			}
		} catch (Throwable e) {
			LogUtil.logError("WXLoginer", "check WXEntryActivity in manifest error!", e);
			e.printStackTrace();
			return false;
		}
		LogUtil.log("WXLoginer", "WXEntryActivity ok!");
		return true;
		
	}
	
	private WXLogin(Context context, String wxAppKey) {
		this.context = context;
		this.wxAppKey = wxAppKey;
		inited = false;
	}
	
	private void setCallback(LoginCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Does nothing once inited is true. It returns false for an empty key, a null API or a failed
	 * registration, and leaves inited false so the next call tries again.
	 */
	private boolean init() {
		Logger.debug("WXLoginer", "WXLoginer init() mIsInited:"+inited);
		if(!inited) {
			Logger.debug("WXLoginer", "WXLoginer init() mWXAppKey:"+wxAppKey);
			if(TextUtils.isEmpty(wxAppKey)) {
				return false;
			} else {
				Logger.debug("WXLoginer", "WXLoginer init() start createWXAPI");
				api = WXAPIFactory.createWXAPI(context, wxAppKey);
				Logger.debug("WXLoginer", "WXLoginer init() end createWXAPI="+api);
				if(api == null) { 
					return false;
				} 
				// registerApp is called once for the log line and once more for the check
				Logger.debug("WXLoginer", "WXLoginer init() start registerApp:"+api.registerApp(wxAppKey));
				if(!api.registerApp(wxAppKey)) {
					return false;
				} else {
					inited = true;
				}
			}
		}
		return true;
	}
	
	private void release() {
		// After release, inited is false and api is null, so a later init would create and
		// register a fresh API object.
		if(inited) {
			if(api != null) {
				api.unregisterApp();
				api = null;
			}
			inited = false;
		}
	}
	
	/**
	 * True only when init succeeds and the SDK reports WeChat as installed; sendWXAuth calls this
	 * before sending.
	 */
	public boolean canLogin() {
		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login wx entry!");
		LogUtil.log("WXLoginer", "can login wx entry!");
		
		if(!init()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
			LogUtil.log("WXLoginer", "init failed!");
			
			return false;
		}
		
		if(!api.isWXAppInstalled()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() wei xin not installed!");
			LogUtil.log("WXLoginer", "wei xin not installed!");
			
			return false;
		}
		
		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login weixin true");
		LogUtil.log("WXLoginer", "can login weixin true");
		
		return true;
	}
	
	/**
	 * Same checks as canLogin, but it also shows a toast giving the reason for failure.
	 */
	public boolean canLoginAndNotify() {
		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login wx entry!");
		LogUtil.log("WXLoginer", "can login wx entry!");
		
		if(!init()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
			LogUtil.log("WXLoginer", "init failed!");
			ToastUtil.show(context, "wechat init failed!");
			return false;
		}
		
		if(!api.isWXAppInstalled()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() wei xin not installed!");
			LogUtil.log("WXLoginer", "wei xin not installed!");
			ToastUtil.show(context, "wechat not installed!");
			return false;
		}
		
		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login weixin true");
		LogUtil.log("WXLoginer", "can login weixin true");
		
		return true;
	}
	
	public boolean isWXAppInstalled() {
		if(!init()) {
			return false;
		}
		return api.isWXAppInstalled();
	}
	
	@Override
	public void onReq(BaseReq req) {
		Logger.debug("WXLoginer", "WXLoginer onReq()===");
		if(callback != null)
			callback.onRequest(req);
	}
	 
	@Override
	public void onResp(BaseResp resp) {
		Logger.debug("WXLoginer", "WXLoginer onResp()=="+resp.errCode);
		SendAuth.Resp sResp = (SendAuth.Resp) resp;
		// An errCode of 0 is the SDK's success code; on success the response carries the
		// authorization code.
		if (sResp.errCode == 0) {
			Logger.debug("WXLoginer", "WXLoginer onResp() wxcode received");
		}
		if(callback != null)
			callback.onResponse(resp);
				
	}
	
	public void handleIntent(Intent intent) {
		// The SDK parses the intent and calls back onReq or onResp on this object.
		api.handleIntent(intent, this);
	}
	
	public boolean sendWXAuth() {
		Logger.debug("WXLoginer", "WXLoginer sendWXAuth() start!!");
		// Calls canLogin first, so init happens here if it has not yet succeeded.
		if(!canLogin()) return false;
	    try {
	        SendAuth.Req req = new SendAuth.Req();
	        req.scope = "snsapi_userinfo";
	        req.state = "wechat_sdk_demo";
	        // True means the request was handed to WeChat; the authorization result arrives later
	        // through handleIntent and onResp.
	        boolean b = api.sendReq(req);
	        LogUtil.log("WXLoginer", "send reg res : ", b);
	        Logger.debug("WXLoginer", "WXLoginer sendWXAuth() send reg res:"+b);	
	        return b; 
	    } catch (Throwable e) {
	        LogUtil.logError("WXLoginer", "send web page error!"+e.getLocalizedMessage(), e);
	        Logger.debug("WXLoginer", "WXLoginer sendWXAuth() send web page error!"+e.getLocalizedMessage());	
	        return false;
	    }
	}
}
