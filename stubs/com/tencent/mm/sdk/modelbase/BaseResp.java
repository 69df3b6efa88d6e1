/*
 * Stand-in for the WeChat open SDK (not served as a jar): the WeChat app's answer; errCode 0 is
 * success.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/**
	 * The real BaseResp also has errStr, transaction and openId.
	 */
	public int errCode;
}
