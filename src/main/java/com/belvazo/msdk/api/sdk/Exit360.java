/*
 * Shows the 360 SDK exit screen and turns its result into listener calls. onCreate passes the
 * orientation and function code 2050 to the SDK's ContainerActivity through Matrix. The callback
 * reads the JSON field which: 0 and 1 report failure code 1 and close this screen, and 2 tears
 * down the SDK and reports success.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.belvazo.msdk.BelvaZoCore;

import org.json.JSONObject;

public class Exit360 extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = new Bundle();
        // True only when getLandScape() returns exactly 1.
        bundle.putBoolean("screen_orientation", Platform.init.getLandScape() == 1 ? true : false);// 横竖屏参数，必须项
        // 功能参数，必须项
        bundle.putInt("function_code", 2050);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(this, intent, new IDispatcherCallback() {
        	@Override
            public void onFinished(String data) {
    			try{
    				BelvaZoCore.sendLog("360退出回调:"+data);
    				JSONObject jsonRes = new JSONObject(data);
    				// 游戏可以根据返回的which字段做后续操作，包括游戏退出操作
                    int which = jsonRes.getInt("which");
                    // Any other which value matches no case, so nothing is reported and this
                    // screen stays open.
                    switch (which) {
                        case 0:
                        	Platform.listener.onFailture(1, "返回");
                        	finish();
                            break;
                            
                        case 1:
                        	Platform.listener.onFailture(1, "进入论坛");
                        	finish();
                            break;
                            
                        case 2:
                        	BelvaZoCore.sendLog("360退出,finish activity");
                        	// Order: Matrix is destroyed, then the host activity is finished only
                        	// if it is flagged and is an Activity, then this screen closes, and
                        	// only then is success reported.
                        	Matrix.destroy(_360.mContext);
                        	if (_360.isNeedKillParentActivity && _360.mContext instanceof Activity) {
								BelvaZoCore.sendLog("消灭360的承载Activity");
                        		((Activity) _360.mContext).finish();
							}
                        	finish();
                        	// Success goes to _360.listener with an empty bundle, unlike the
                        	// Platform.listener failures above.
                        	_360.listener.onSuccess(new Bundle());
                            break;
                    }
    			}catch(Exception e){
    				e.printStackTrace();
    				// A null or unparsable result is reported as a plain back press, and the screen closes.
    				if(Platform.listener!=null){
    					Platform.listener.onFailture(1, "返回");
    				}
    				finish();
    			}
            }
        });
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BelvaZoCore.sendLog("360退出,destroy");
	}
}
