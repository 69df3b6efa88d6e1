/*
 * Stand-in for the QCoin pay SDK (an outside SDK, not rebuilt). Its phone binding is done when
 * called: it records the request in bound and then sends the broadcast that its caller waits
 * for, the package name followed by the result type.
 */
package com.qihoopp.qcoinpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QcoinUtil {
	/** "token phoneA phoneB" of every binding, oldest first. */
	public static final List<String> bound = new CopyOnWriteArrayList<String>();

	public static void bindPhoneNunmber(final Context context, String token, String phoneA, String phoneB,
			final String resultType, String text, String text2, Bundle extras) {
		bound.add(token + " " + phoneA + " " + phoneB);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent(context.getPackageName() + resultType));
			}
		});
	}
}
