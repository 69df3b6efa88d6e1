/*
 * Stand-in for the Unity engine's message bridge (the engine is not rebuilt): each message sent
 * to the game is logged and recorded in order, so that runs and tests can read what the game
 * received.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	/** Every message as "object.method(message)", oldest first. */
	public static final List<String> received = new CopyOnWriteArrayList<String>();

	/**
	 * Only recorded here. In Unity, the message goes to the named object's method.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		received.add(line);
		Log.i("UnityPlayer", line);
	}
}
