/*
 * Opens with no title bar, hands its own launching intent to Matrix.execute tagged with
 * function_code 2070, then closes at once.
 */
package com.prilalix.mf.sll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity
{
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();


    try
    {
      // Reading an extra forces the intent's extras to unpack; if that throws, the activity closes
      // without forwarding anything.
      intent.getStringExtra("try");
    } catch (Throwable t) {
      finish();
      return;
    }

    intent.putExtra("function_code", 2070);

    Matrix.execute(this, intent, null);

    finish();
  }

}
