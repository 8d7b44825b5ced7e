package com.soltaren.shop.iap;

/**
 * The purchase calls that Unity's scripts make. Each one is answered by a message to Unity.
 */
public interface IAPPlugin {
  void init(String publicKey);

  void dispose();

  void getUser();

  void login();

  void queryInventory(boolean queryOffers, String[] skus);

  void purchaseOffer(String offerId);

  void consumeEntitlement(String entitlementId, int useCountConsumed, String trackingGuid);
}
