/*
 * Decorates any IAPPlugin: each call writes one debug line under the class's tag, naming the
 * method and its arguments, and then forwards the same arguments unchanged to the wrapped plug-in.
 * The line is logged before the call, so it appears even when the wrapped call throws.
 */
package com.soltaren.shop.iap;

import android.util.Log;

import java.util.Arrays;

/**
 * Logs each call with its arguments, then hands it on to the wrapped plug-in.
 */
public class IAPPluginLoggingWrapper implements IAPPlugin {
  private static final String TAG = "IAPPluginLoggingWrapper";

  /**
   * The plug-in every call is forwarded to; the wrapper keeps no other state.
   */
  private final IAPPlugin plugin;

  public IAPPluginLoggingWrapper(IAPPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void init(String publicKey) {
    Log.d(TAG, "init(" + publicKey + ")");
    plugin.init(publicKey);
  }

  @Override
  public void dispose() {
    Log.d(TAG, "dispose()");
    plugin.dispose();
  }

  @Override
  public void getUser() {
    Log.d(TAG, "getUser()");
    plugin.getUser();
  }

  @Override
  public void login() {
    Log.d(TAG, "login()");
    plugin.login();
  }

  @Override
  public void queryInventory(boolean queryOffers, String[] skus) {
    // Arrays.toString renders the SKU array element by element, e.g. "[sku-1, sku-2]", and "null"
    // for a null array.
    Log.d(TAG, "queryInventory(" + queryOffers + ", " + Arrays.toString(skus) + ")");
    plugin.queryInventory(queryOffers, skus);
  }

  @Override
  public void purchaseOffer(String offerId) {
    Log.d(TAG, "purchaseOffer(" + offerId + ")");
    plugin.purchaseOffer(offerId);
  }

  @Override
  public void consumeEntitlement(String entitlementId, int useCountConsumed, String trackingGuid) {
    Log.d(TAG, "consumeEntitlement(" + entitlementId + ", " + useCountConsumed + ", "
        + trackingGuid + ")");
    plugin.consumeEntitlement(entitlementId, useCountConsumed, trackingGuid);
  }
}
