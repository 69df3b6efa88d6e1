package com.qihoo.gamecenter.sdk.common;

import android.content.Intent;
import android.os.Bundle;

/**
 * The lifecycle of the SDK's host activity, as its installed control receives it.
 */
public interface ActivityHost {
	/**
	 * ContainerActivity calls this after the layer has run, passing onCreate's saved state.
	 */
	void onCreateControl(Bundle savedInstanceState);

	void onRestartControl();

	void onResumeControl();

	void onPauseControl();

	void onDestroyControl();

	void onBackPressedControl();

	void onActivityResultControl(int requestCode, int resultCode, Intent data);
}
