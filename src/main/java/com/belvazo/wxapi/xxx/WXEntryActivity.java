/*
 * Relays the intent that launched it to the 360 SDK, tagged with function code 2070, through
 * Matrix.execute, then closes at once without showing content.
 */
package com.belvazo.wxapi.xxx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			// Reading an extra unpacks the intent's extras; if that throws, the activity closes
			// without relaying anything.
			intent.getStringExtra("try");
		} catch (Throwable e) {
			finish();
			return;
		}
		intent.putExtra("function_code", 2070);
        Matrix.execute(WXEntryActivity.this, intent, null);
		finish();
	}

}
