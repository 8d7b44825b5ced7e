package com.soltaren.store.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.soltaren.store.iap.IAPManager;
import com.soltaren.store.iap.IInAppPurchaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's purchase service, a billing and sign-in service that can't be had
 * here. It answers unpaid: its buy screen always returns a cancelled purchase, and nothing is owned
 * unless a test's own call grants it. It holds no key, so nothing it answers is signed.
 */
public class IAPPurchaseService extends Service {
  private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
  private final ArrayList<String> entitlements = new ArrayList<String>();
  private final ArrayList<String> signatures = new ArrayList<String>();
  private String user;

  /** Puts an offer, as Offer JSON, in the catalog under its sku. */
  public void addOffer(JSONObject offer) throws JSONException {
    catalog.put(offer.getString("sku"), offer);
  }

  /** For a test's own call only: the entitlement payloads and signatures the user owns. */
  public void grantEntitlements(List<String> payloads, List<String> signatureList) {
    entitlements.addAll(payloads);
    signatures.addAll(signatureList);
  }

  /** The result that the login screen returns once the user has logged in. */
  public Intent loginScreenResult(String userId, String username) throws JSONException {
    user = new JSONObject().put("userId", userId).put("username", username).toString();
    return new Intent().putExtra("RESPONSE_CODE", IAPManager.IAPMANAGER_RESULT_OK)
        .putExtra("LOGIN_USER", user);
  }

  /** The result that the buy screen returns, with Activity.RESULT_CANCELED: unpaid. */
  public Intent buyScreenResult() {
    return new Intent().putExtra("RESPONSE_CODE", IAPManager.RESULT_USER_CANCELED);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  private Bundle screen(String key, String action) {
    Bundle bundle = response(IAPManager.IAPMANAGER_RESULT_OK);
    bundle.putParcelable(key, PendingIntent.getActivity(this, 0,
        new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  private final IInAppPurchaseService.Stub binder = new IInAppPurchaseService.Stub() {
    @Override
    public int isIAPSupported(int apiVersion, String packageName, String type) {
      return IAPManager.IAPMANAGER_RESULT_OK;
    }

    @Override
    public Bundle getLoginIntent(int apiVersion, String packageName) {
      return screen("LOGIN_INTENT", "com.soltaren.store.LOGIN");
    }

    @Override
    public Bundle getUser(int apiVersion, String packageName) {
      if (user == null) {
        return response(IAPManager.RESULT_USER_NOT_LOGGED_IN);
      }
      Bundle bundle = response(IAPManager.IAPMANAGER_RESULT_OK);
      bundle.putString("LOGIN_USER", user);
      return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String offerId, String type) {
      for (JSONObject offer : catalog.values()) {
        if (offer.optString("offerId").equals(offerId)) {
          return screen("BUY_INTENT", "com.soltaren.store.BUY");
        }
      }
      return response(IAPManager.RESULT_OFFER_UNAVAILABLE);
    }

    @Override
    public Bundle getEntitlements(int apiVersion, String packageName, String type,
        String continuationToken) {
      Bundle bundle = response(IAPManager.IAPMANAGER_RESULT_OK);
      bundle.putStringArrayList("ENTITLEMENT_LIST", new ArrayList<String>(entitlements));
      bundle.putStringArrayList("ENTITLEMENT_SIGNATURE_LIST", new ArrayList<String>(signatures));
      return bundle;
    }

    @Override
    public Bundle getOffers(int apiVersion, String packageName, String type, Bundle skusBundle) {
      ArrayList<String> offers = new ArrayList<String>();
      for (String sku : skusBundle.getStringArrayList("OFFER_SKU_LIST")) {
        if (catalog.containsKey(sku)) {
          offers.add(catalog.get(sku).toString());
        }
      }
      Bundle bundle = response(IAPManager.IAPMANAGER_RESULT_OK);
      bundle.putStringArrayList("OFFER_LIST", offers);
      return bundle;
    }

    @Override
    public Bundle consumeEntitlement(int apiVersion, String packageName, String sku, int quantity,
        String trackingGuid) {
      for (int i = 0; i < entitlements.size(); i++) {
        try {
          JSONObject owned = new JSONObject(entitlements.get(i));
          if (owned.getString("sku").equals(sku)) {
            entitlements.remove(i);
            signatures.remove(i);
            owned.put("useCountConsumed", quantity).put("trackingGuid", trackingGuid);
            Bundle bundle = response(IAPManager.IAPMANAGER_RESULT_OK);
            bundle.putString("RESPONSE_CONSUMPTION", owned.toString());
            // Unsigned: the stand-in holds no key.
            bundle.putString("RESPONSE_CONSUMPTION_SIGNATURE", "");
            return bundle;
          }
        } catch (JSONException e) {
          // A payload that isn't an entitlement owns no sku.
        }
      }
      return response(IAPManager.RESULT_ENTITLEMENT_NOT_OWNED);
    }
  };
}
