package com.qihoo.gamecenter.sdk.common;

/**
 * Receives the JSON result of an SDK function.
 */
public interface IDispatcherCallback {
	/**
	 * data may be null, as ContainerActivity sends for unknown codes.
	 */
	void onFinished(String data);
}
