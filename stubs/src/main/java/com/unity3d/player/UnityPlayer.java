package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, which can't run here. A message to a C# GameObject is logged, so a
 * run shows what Unity would receive.
 */
public class UnityPlayer {
  public static final String TAG = "Unity";

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i(TAG, gameObject + "." + method + ": " + message);
  }
}
