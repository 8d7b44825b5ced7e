/*
 * Parses a signed consumption record. fromPayload keeps the raw payload and signature and reads
 * the typed fields out of the payload. fromJSONObject first unwraps the {payload, signature} pair
 * that toJSONObject produces. With no setters, fields change only inside fromPayload.
 */
package com.soltaren.store.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Consumption extends BaseSignatureModel {
  private String userId;
  private String entitlementId;
  private Integer useCountConsumed;
  private String sku;
  private String type;
  private String trackingGuid;
  private String packageName;
  private Long signatureTimestamp;

  public String getUserId() {
    return this.userId;
  }

  public String getEntitlementId() {
    return this.entitlementId;
  }

  public Integer getUseCountConsumed() {
    return this.useCountConsumed;
  }

  public String getSku() {
    return this.sku;
  }

  public String getType() {
    return this.type;
  }

  public String getTrackingGuid() {
    return this.trackingGuid;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public Long getSignatureTimestamp() {
    return this.signatureTimestamp;
  }

  public static Consumption fromJSONObject(JSONObject json) throws JSONException {
    return fromPayload(
        json.getString("payload"),
        json.getString("signature"));
  }

  public static Consumption fromPayload(String payload, String signature) throws JSONException {
    Consumption e = new Consumption();
    // The raw strings are stored before parsing, so serializing writes the payload text exactly as
    // received.
    e.payload = payload;
    e.signature = signature;

    JSONObject cjson = new JSONObject(e.payload);
    e.type = cjson.getString("type");
    e.entitlementId = cjson.getString("entitlementId");
    e.userId = cjson.getString("userId");
    e.sku = cjson.getString("sku");
    // Keys read with get methods are required and throw JSONException when absent; trackingGuid
    // alone uses optString, so a payload without it still parses.
    e.useCountConsumed = cjson.getInt("useCountConsumed");
    e.trackingGuid = cjson.optString("trackingGuid");
    e.packageName = cjson.getString("packageName");
    e.signatureTimestamp = cjson.getLong("signatureTimestamp");

    return e;
  }
}
