/*
 * Stand-in for the Unity engine's player activity (the engine is not rebuilt): a plain Activity
 * that the game host extends.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
