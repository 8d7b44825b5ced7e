package com.prime31;

import android.app.Activity;

/**
 * Stand-in for the Unity player activity, which hosts the Unity engine and can't run here. It is a
 * plain Activity, so the game's activity runs with Android's own lifecycle.
 */
public class UnityPlayerNativeActivity extends Activity {
}
