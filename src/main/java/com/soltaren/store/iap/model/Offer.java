/*
 * Offer parsed from and written to a flat JSON object; unlike the signed records it keeps no raw
 * payload, so toJSONObject rebuilds the object from its fields.
 */
package com.soltaren.store.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer {
  private String offerId;
  private Boolean isConsumable;
  private String type;
  private String sku;
  private String price;
  private String title;
  private String description;

  public String getOfferId() {
    return this.offerId;
  }

  public String getTitle() {
    return this.title;
  }

  public String getDescription() {
    return this.description;
  }

  public String getPrice() {
    return this.price;
  }

  public Boolean getIsConsumable() {
    return this.isConsumable;
  }

  public String getType() {
    return this.type;
  }

  public String getSku() {
    return this.sku;
  }

  public static Offer fromJSONObject(JSONObject json) throws JSONException {
    Offer o = new Offer();

    // type, sku, offerId and isConsumable are required and throw JSONException when missing;
    // price, title and description use optString, so a missing one does not stop parsing.
    o.type = json.getString("type");
    o.sku = json.getString("sku");
    o.offerId = json.getString("offerId");
    o.isConsumable = json.getBoolean("isConsumable");
    o.price = json.optString("price");
    o.title = json.optString("title");
    o.description = json.optString("description");

    return o;
  }

  /**
   * Writes the same keys that fromJSONObject reads, so an offer survives a round trip through
   * JSON.
   */
  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("offerId", offerId);
      json.put("sku", sku);
      json.put("isConsumable", isConsumable);
      json.put("type", type);
      json.put("price", price);
      json.put("title", title);
      json.put("description", description);
      return json;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

}
