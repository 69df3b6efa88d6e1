/*
 * Stand-in for the game platform SDK's result listener (the platform SDK is not rebuilt).
 */
package com.belvazo.msdk.api;

import android.os.Bundle;

public interface SQResultListener {
	void onSuccess(Bundle bundle);

	void onFailture(int code, String msg);
}
