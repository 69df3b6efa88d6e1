package com.prilalix.a37_inapp;

import android.util.Base64;

/**
 * Base64 on one line, so that a whole message fits one line of the server's answer.
 */
public class Base64Utils {

	public static String encode(byte[] data) {
		// NO_WRAP leaves out the line breaks that DEFAULT adds every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
