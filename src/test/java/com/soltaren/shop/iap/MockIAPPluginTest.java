/*
 * Robolectric tests of MockIAPPlugin that read the messages sent to Unity back from the log. They
 * expect each message to leave a line "GameObject.method: body" under UnityPlayer.TAG. The first
 * test drives every call in order and parses each reply body with the model classes. The second
 * checks that the logging wrapper logs each call and that the call still reaches Unity.
 */
package com.soltaren.shop.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltaren.store.iap.model.Consumption;
import com.soltaren.store.iap.model.Entitlement;
import com.soltaren.store.iap.model.Offer;
import com.soltaren.store.iap.model.User;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MockIAPPluginTest {
  /**
   * Returns the newest line under a tag; it throws if the tag has no lines yet.
   */
  private static String last(String tag) {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
    return logs.get(logs.size() - 1).msg;
  }

  /** The body of the last message to Unity, which must be method's and go to the GameObject. */
  private static String body(String method) {
    String message = last(UnityPlayer.TAG);
    // For method "LoginSucceeded", for example, the prefix is "IAPPlugin.LoginSucceeded: ".
    String prefix = IAPPluginBase.UNITY_GAME_OBJECT + "." + method + ": ";
    assertTrue(message, message.startsWith(prefix));
    return message.substring(prefix.length());
  }

  @Test
  public void eachCallAnswersUnityWithAMessageThatParses() throws Exception {
    MockIAPPlugin plugin = MockIAPPlugin.getInstance();
    plugin.init("key");
    // init is expected to answer BillingSupported with an empty body.
    assertEquals("", body("BillingSupported"));
    plugin.getUser();
    assertEquals("testUser1",
        User.fromJSONObject(new JSONObject(body("GetUserSucceeded"))).getUsername());
    plugin.login();
    assertEquals("1234567abcdefg",
        User.fromJSONObject(new JSONObject(body("LoginSucceeded"))).getUserId());
    plugin.queryInventory(true, new String[] {"sku-1"});
    JSONObject inventory = new JSONObject(body("QueryInventorySucceeded"));
    // The inventory body is an object with "entitlements" and "offers" arrays, and the queried SKU
    // is expected back in the first entitlement.
    assertEquals("sku-1", Entitlement.fromJSONObject(
        inventory.getJSONArray("entitlements").getJSONObject(0)).getSku());
    assertEquals("123456",
        Offer.fromJSONObject(inventory.getJSONArray("offers").getJSONObject(0)).getOfferId());
    plugin.purchaseOffer("123456");
    // The purchase answer is a JSON array of entitlements rather than an object.
    assertEquals("123456", Entitlement.fromJSONObject(
        new JSONArray(body("PurchaseOfferSucceeded")).getJSONObject(0)).getEntitlementId());
    plugin.consumeEntitlement("123456", 1, "guid-7");
    assertEquals("guid-7", Consumption.fromJSONObject(
        new JSONObject(body("ConsumeEntitlementSucceeded"))).getTrackingGuid());
    // dispose must send nothing, so the count of Unity lines stays the same across it.
    int sent = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
    plugin.dispose();
    assertEquals(sent, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
  }

  @Test
  public void theLoggingWrapperLogsEachCallAndHandsItOn() throws Exception {
    IAPPlugin plugin = MockIAPPlugin.getInstanceWithLogging();
    plugin.queryInventory(false, new String[] {"sku-1", "sku-2"});
    // The wrapper's format shows the SKU array through Arrays.toString.
    assertEquals("queryInventory(false, [sku-1, sku-2])", last("IAPPluginLoggingWrapper"));
    // The forwarded call must still reach Unity, which body asserts.
    body("QueryInventorySucceeded");
    plugin.consumeEntitlement("123456", 2, "guid-8");
    assertEquals("consumeEntitlement(123456, 2, guid-8)", last("IAPPluginLoggingWrapper"));
    assertEquals("guid-8", Consumption.fromJSONObject(
        new JSONObject(body("ConsumeEntitlementSucceeded"))).getTrackingGuid());
  }
}
