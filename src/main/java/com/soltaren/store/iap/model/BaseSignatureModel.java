/*
 * Common base for records that arrive as a raw JSON payload plus a signature; subclasses fill both
 * fields in fromPayload, and toJSONObject writes exactly those two strings back.
 */
package com.soltaren.store.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseSignatureModel {
  protected String payload;
  protected String signature;

  public String getSignature() {
    return this.signature;
  }

  public String getPayload() {
    return this.payload;
  }

  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("payload", payload);
      json.put("signature", signature);
      return json;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
