/*
 * Stands in for a real store plugin: each IAPPlugin call answers at once with fixed sample data.
 * The data is built through the same model classes that parse real responses and is then
 * serialized back to JSON. getUser and login build a User, queryInventory builds an Inventory with
 * one entitlement and one offer, purchaseOffer builds an array with one entitlement, and
 * consumeEntitlement builds a Consumption. Each result goes to UnitySendMessage under a success
 * event name; no state is kept between calls, so they may come in any order.
 */
package com.soltaren.shop.iap;

import com.soltaren.store.iap.model.Consumption;
import com.soltaren.store.iap.model.Entitlement;
import com.soltaren.store.iap.model.Inventory;
import com.soltaren.store.iap.model.Offer;
import com.soltaren.store.iap.model.User;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MockIAPPlugin extends IAPPluginBase implements IAPPlugin {
  /**
   * Created eagerly when the class loads, so getInstance and every logging wrapper share this one
   * object.
   */
  private static final MockIAPPlugin instance = new MockIAPPlugin();

  public static MockIAPPlugin getInstance() {
    return instance;
  }

  public static IAPPlugin getInstanceWithLogging() {
    return new IAPPluginLoggingWrapper(instance);
  }

  @Override
  public void init(String publicKey) {
    // Reports billing support right away with an empty message, whatever key is given.
    UnitySendMessage("BillingSupported", "");
  }

  @Override
  public void dispose() {
  }

  @Override
  public void getUser() {
    // The sample user is parsed through User.fromJSONObject so the reply has the same shape as a
    // parsed one; put with these fixed keys cannot fail, so JSONException is only rethrown
    // unchecked.
    JSONObject json = new JSONObject();
    try {
      json.put("userId", "1234567abcdefg");
      json.put("username", "testUser1");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    User user;
    try {
      user = User.fromJSONObject(json);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    UnitySendMessage("GetUserSucceeded", user.toJSONObject().toString());
  }

  @Override
  public void login() {
    JSONObject json = new JSONObject();
    try {
      json.put("userId", "1234567abcdefg");
      json.put("username", "testUser1");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    User user;
    try {
      user = User.fromJSONObject(json);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // Same user as getUser; only the event name differs.
    UnitySendMessage("LoginSucceeded", user.toJSONObject().toString());
  }

  @Override
  public void queryInventory(boolean queryOffers, String[] skus) {
    Entitlement entitlement;
    try {
      // The payload must hold every key that Entitlement.fromPayload reads with get methods, or
      // parsing throws and is rethrown as RuntimeException.
      entitlement = Entitlement
          .fromPayload(
              "{\n"
                  + "    \"entitlementId\": \"123456\",\n"
                  + "    \"type\": \"VIRTUAL\",\n"
                  + "    \"userId\": \"1234567abcdefg\",\n"
                  + "    \"sku\": \"sku-1\",\n"
                  + "    \"isConsumable\": true,\n"
                  + "    \"useCount\": 1,\n"
                  + "    \"packageName\": \"com.soltaren.shop.iap.demo\",\n"
                  + "    \"signatureTimestamp\": 1234567\n"
                  + "}",
              "signature1");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    JSONObject json = new JSONObject();
    try {
      json.put("offerId", "123456");
      json.put("sku", "sku-1");
      json.put("isConsumable", true);
      json.put("type", "VIRTUAL");
      json.put("price", "$10");
      json.put("title", "title1");
      json.put("description", "description1");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    Offer offer;
    try {
      offer = Offer.fromJSONObject(json);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // Inventory copies these singleton lists into its own lists, so their immutability does not
    // matter.
    Inventory inventory = new Inventory(
        Collections.singletonList(entitlement),
        Collections.singletonList(offer));

    UnitySendMessage("QueryInventorySucceeded", inventory.toJSONObject().toString());
  }

  @Override
  public void purchaseOffer(String offerId) {
    // The purchase reply is a JSON array of {payload, signature} objects, here always the one
    // sample entitlement.
    JSONArray array = new JSONArray();
    Entitlement entitlement;
    try {
      entitlement = Entitlement
          .fromPayload(
              "{\n"
                  + "    \"entitlementId\": \"123456\",\n"
                  + "    \"type\": \"VIRTUAL\",\n"
                  + "    \"userId\": \"1234567abcdefg\",\n"
                  + "    \"sku\": \"sku-1\",\n"
                  + "    \"isConsumable\": true,\n"
                  + "    \"useCount\": 1,\n"
                  + "    \"packageName\": \"com.soltaren.shop.iap.demo\",\n"
                  + "    \"signatureTimestamp\": 1234567\n"
                  + "}",
              "signature1");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    array.put(entitlement.toJSONObject());

    UnitySendMessage("PurchaseOfferSucceeded", array.toString());
  }

  @Override
  public void consumeEntitlement(String entitlementId, int useCountConsumed, String trackingGuid) {
    Consumption consumption;
    try {
      // trackingGuid is placed into the payload text as given, so the reply echoes the caller's
      // guid, while the other fields stay fixed.
      consumption = Consumption
          .fromPayload(
              "{\n"
                  + "    \"entitlementId\": \"123456\",\n"
                  + "    \"type\": \"VIRTUAL\",\n"
                  + "    \"userId\": \"1234567abcdefg\",\n"
                  + "    \"sku\": \"sku-1\",\n"
                  + "    \"useCountConsumed\": 1,\n"
                  + "    \"trackingGuid\": \"" + trackingGuid + "\",\n"
                  + "    \"packageName\": \"com.soltaren.shop.iap.demo\",\n"
                  + "    \"signatureTimestamp\": 1234567\n"
                  + "}",
              "signature1");
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    // Serialized through BaseSignatureModel.toJSONObject, so the message carries only payload and
    // signature.
    UnitySendMessage("ConsumeEntitlementSucceeded", consumption.toJSONObject().toString());
  }

}
