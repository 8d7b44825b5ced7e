package com.soltaren.shop.iap;

import com.unity3d.player.UnityPlayer;

/**
 * Sends a plug-in's answers to the Unity GameObject that takes them.
 */
public class IAPPluginBase {
  /**
   * The name of the Unity GameObject whose scripts receive every answer.
   */
  public static final String UNITY_GAME_OBJECT = "IAPPlugin";

  protected void UnitySendMessage(String method, String message) {
    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message);
  }
}
