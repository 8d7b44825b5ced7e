/*
 * Parses a signed entitlement record. fromPayload stores the raw payload and signature, then reads
 * each typed field from the payload. fromJSONObject unwraps the {payload, signature} pair written
 * by the inherited toJSONObject, so the two methods round-trip.
 */
package com.soltaren.store.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Entitlement extends BaseSignatureModel {
  private String userId;
  private String entitlementId;
  private Boolean isConsumable;
  private Integer useCount;
  private String sku;
  private String type;
  private String packageName;
  private Long signatureTimestamp;

  public String getUserId() {
    return this.userId;
  }

  public String getEntitlementId() {
    return this.entitlementId;
  }

  public Integer getUseCount() {
    return this.useCount;
  }

  public String getSku() {
    return this.sku;
  }

  public String getType() {
    return this.type;
  }

  public Boolean getIsConsumable() {
    return this.isConsumable;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public Long getSignatureTimestamp() {
    return this.signatureTimestamp;
  }

  public static Entitlement fromJSONObject(JSONObject json) throws JSONException {
    return fromPayload(
        json.getString("payload"),
        json.getString("signature"));
  }

  public static Entitlement fromPayload(String payload, String signature) throws JSONException {
    Entitlement e = new Entitlement();
    e.payload = payload;
    e.signature = signature;

    JSONObject pjson = new JSONObject(e.payload);
    // Every field here is required; a missing key or a value of the wrong kind throws
    // JSONException, so the caller never receives a partly built Entitlement.
    e.entitlementId = pjson.getString("entitlementId");
    e.isConsumable = pjson.getBoolean("isConsumable");
    e.sku = pjson.getString("sku");
    e.type = pjson.getString("type");
    e.userId = pjson.getString("userId");
    e.packageName = pjson.getString("packageName");
    e.signatureTimestamp = pjson.getLong("signatureTimestamp");
    e.useCount = pjson.getInt("useCount");

    return e;
  }
}
