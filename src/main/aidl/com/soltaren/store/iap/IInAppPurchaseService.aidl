package com.soltaren.store.iap;

import android.os.Bundle;

/**
 * The store app's purchase service, bound by IAPManager. Every call but isIAPSupported answers a
 * Bundle whose RESPONSE_CODE is one of IAPManager's RESULT_ codes.
 */
interface IInAppPurchaseService {
    int isIAPSupported(int apiVersion, String packageName, String type);

    Bundle getLoginIntent(int apiVersion, String packageName);

    Bundle getUser(int apiVersion, String packageName);

    Bundle getBuyIntent(int apiVersion, String packageName, String offerId, String type);

    Bundle getEntitlements(int apiVersion, String packageName, String type,
        String continuationToken);

    Bundle getOffers(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle consumeEntitlement(int apiVersion, String packageName, String sku, int quantity,
        String trackingGuid);
}
