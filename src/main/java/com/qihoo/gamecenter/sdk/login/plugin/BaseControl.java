package com.qihoo.gamecenter.sdk.login.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityHost;

/**
 * Base of the controls that layers install in the host activity. Every hook does nothing but
 * back, which finishes the host.
 */
public class BaseControl implements ActivityHost {
	/**
	 * The host the control acts through; subclasses reach it directly.
	 */
	protected final ActivityHost host;

	public BaseControl(ActivityHost host) {
		this.host = host;
	}

	@Override
	public void onCreateControl(Bundle savedInstanceState) {
	}

	@Override
	public void onRestartControl() {
	}

	@Override
	public void onResumeControl() {
	}

	@Override
	public void onPauseControl() {
	}

	@Override
	public void onDestroyControl() {
	}

	/**
	 * The host must be an Activity: back casts it and finishes it, and any other host type throws
	 * ClassCastException.
	 */
	@Override
	public void onBackPressedControl() {
		((Activity) host).finish();
	}

	@Override
	public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
	}
}
