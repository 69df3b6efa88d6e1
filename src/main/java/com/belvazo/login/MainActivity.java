package com.belvazo.login;

import android.app.Activity;
import android.os.Bundle;

import com.belvazo.msdk.BelvaZoCore;

/**
 * Signs in through the platform and shows the result as a toast.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login starts on every create, so a recreated activity signs in again.
		BelvaZoCore.getInstance().login(this, new LoginResultListener(this));
	}
}
