/*
 * Plain JUnit tests of the JSON model classes and of IAPManager.getResponseDesc. Entitlement and
 * Consumption are read from a signed wrapper object whose "payload" holds the JSON string, while
 * Offer, User and Inventory are built directly. The tests check round trips, defaults for optional
 * keys, and a JSONException for a missing or mistyped required key.
 */
package com.soltaren.store.iap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltaren.store.iap.IAPManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ModelTest {
  /**
   * A signatureTimestamp above the int range (12345678901) checks that the timestamp is read as a
   * long.
   */
  private static final String ENTITLEMENT = "{\"entitlementId\":\"e-1\",\"type\":\"VIRTUAL\","
      + "\"userId\":\"u-1\",\"sku\":\"sku-1\",\"isConsumable\":true,\"useCount\":2,"
      + "\"packageName\":\"p\",\"signatureTimestamp\":12345678901}";

  /**
   * The wrapper shape fromJSONObject reads: the payload string beside its signature.
   */
  private static JSONObject signed(String payload) throws JSONException {
    return new JSONObject().put("payload", payload).put("signature", "sig");
  }

  private static JSONObject offer(String sku, String offerId) throws JSONException {
    return new JSONObject().put("offerId", offerId).put("sku", sku).put("isConsumable", false)
        .put("type", "VIRTUAL");
  }

  @Test
  public void entitlementsParseTheirPayloadAndNeedEveryKey() throws Exception {
    Entitlement e = Entitlement.fromJSONObject(signed(ENTITLEMENT));
    assertEquals("sku-1", e.getSku());
    assertEquals(Integer.valueOf(2), e.getUseCount());
    assertEquals(Long.valueOf(12345678901L), e.getSignatureTimestamp());
    // The payload must survive toJSONObject and back character for character.
    assertEquals(ENTITLEMENT, Entitlement.fromJSONObject(e.toJSONObject()).getPayload());
    // Renaming the required useCount key must make parsing fail.
    assertThrows(JSONException.class,
        () -> Entitlement.fromPayload(ENTITLEMENT.replace("useCount", "uses"), "sig"));
  }

  @Test
  public void consumptionsNeedEveryKeyButTheTrackingGuid() throws Exception {
    // Renaming useCount to useCountConsumed turns the entitlement payload into a consumption
    // payload; the absent trackingGuid then defaults to an empty string.
    String payload = ENTITLEMENT.replace("\"useCount\"", "\"useCountConsumed\"");
    Consumption c = Consumption.fromJSONObject(signed(payload));
    assertEquals(Integer.valueOf(2), c.getUseCountConsumed());
    assertEquals("", c.getTrackingGuid());
    assertThrows(JSONException.class,
        () -> Consumption.fromPayload(payload.replace("userId", "user"), "sig"));
  }

  @Test
  public void offersAndUsersNeedTheirRequiredKeys() throws Exception {
    Offer o = Offer.fromJSONObject(offer("sku-1", "o-1"));
    // price is optional and defaults to an empty string.
    assertEquals("", o.getPrice());
    assertEquals("o-1", Offer.fromJSONObject(o.toJSONObject()).getOfferId());
    // A non-boolean isConsumable must be rejected.
    assertThrows(JSONException.class, () -> Offer.fromJSONObject(offer("sku-1", "o-1")
        .put("isConsumable", "maybe")));
    // A user with only userId is missing a required key and must be rejected.
    assertThrows(JSONException.class,
        () -> User.fromJSONObject(new JSONObject().put("userId", "u-1")));
  }

  @Test
  public void theInventoryIndexesOffersBySku() throws Exception {
    Offer a = Offer.fromJSONObject(offer("sku-1", "o-1"));
    Offer b = Offer.fromJSONObject(offer("sku-2", "o-2"));
    Offer c = Offer.fromJSONObject(offer("sku-1", "o-3"));
    // Null entitlements must become an empty list, and offers are grouped by SKU in their given
    // order, so sku-1 gives a then c and an unlisted SKU gives an empty list.
    Inventory inventory = new Inventory(null, Arrays.asList(a, b, c));
    assertEquals(Arrays.asList(a, c), inventory.getOffers("sku-1"));
    assertEquals(Arrays.asList(a, b, c), inventory.getOffers());
    assertTrue(inventory.getOffers("sku-3").isEmpty());
    assertTrue(inventory.getEntitlements().isEmpty());
  }

  @Test
  public void responseDescriptionsNameKnownAndUnknownCodes() {
    // Descriptions take the form "code:text", and a code without a text, such as 2, gives
    // "Unknown".
    assertEquals("8:Entitlement not owned", IAPManager.getResponseDesc(8));
    assertEquals("-1003:Signature verification failed",
        IAPManager.getResponseDesc(IAPManager.IAPMANAGER_VERIFICATION_FAILED));
    assertEquals("2:Unknown", IAPManager.getResponseDesc(2));
  }
}
