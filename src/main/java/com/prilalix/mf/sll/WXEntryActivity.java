package com.prilalix.mf.sll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity
{
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(1);
    requestWindowFeature(2);
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();


    try
    {
      String web = intent.getStringExtra("try");
    } catch (Throwable t) {
      finish();
      return;
    }

    intent.putExtra("function_code", 2070);

    Bundle msg4Back = null;
    Matrix.execute(this, intent, msg4Back);

    finish();
  }

}
