/*
 * Initialises the 360 SDK's Matrix when the application process starts, after the base setup.
 */
package com.belvazo.m360;

import android.app.Application;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class _360Application extends Application{
    @Override
	public void onCreate() {
		super.onCreate();
		Matrix.initInApplication(this);
	}
    
}
