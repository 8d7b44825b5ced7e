/*
 * Holds one query's entitlements and offers and indexes the offers by sku. The constructor copies
 * the given lists, treating null as empty. It routes each offer through addOffer so the flat list
 * and the per-sku map stay in step; nothing else changes them. Getters return read-only views, and
 * toJSONObject emits entitlements and offers as two arrays.
 */
package com.soltaren.store.iap.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {

  private Map<String, List<Offer>> skuToOffers = new HashMap<String, List<Offer>>();
  private List<Offer> offers = new ArrayList<Offer>();
  private List<Entitlement> entitlements = new ArrayList<Entitlement>();

  public Inventory(List<Entitlement> entitlements, List<Offer> offers) {
    if (entitlements != null)
      this.entitlements.addAll(entitlements);
    if (offers != null)
      for (Offer offer : offers) {
        addOffer(offer);
      }
  }

  public List<Entitlement> getEntitlements() {
    return Collections.unmodifiableList(this.entitlements);
  }

  public List<Offer> getOffers() {
    return Collections.unmodifiableList(this.offers);
  }

  public List<Offer> getOffers(String sku) {
    // A sku with no offers gives an empty list rather than null.
    return this.skuToOffers.get(sku) == null ? Collections.<Offer>emptyList() : Collections.unmodifiableList(this.skuToOffers.get(sku));
  }

  /**
   * Example: offers o1 and o2 with sku a and o3 with sku b give skuToOffers {a:[o1,o2], b:[o3]}
   * and offers [o1,o2,o3], in insertion order.
   */
  private void addOffer(Offer offer) {
    List<Offer> offers = this.skuToOffers.get(offer.getSku());
    if (offers == null) {
      offers = new ArrayList<Offer>();
      this.skuToOffers.put(offer.getSku(), offers);
    }
    offers.add(offer);
    this.offers.add(offer);
  }

  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    try {
      JSONArray jaEntitlements = new JSONArray();
      for (Entitlement e : this.entitlements) {
        jaEntitlements.put(e.toJSONObject());
      }
      json.put("entitlements", jaEntitlements);

      JSONArray jaOffers = new JSONArray();
      for (Offer o : this.offers) {
        jaOffers.put(o.toJSONObject());
      }
      json.put("offers", jaOffers);

      return json;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
