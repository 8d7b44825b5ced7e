package com.soltaren.shop.iap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * README's plug-in example: Unity's scripts' part, no more. It prints the wrapper's log lines and
 * the messages Unity would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
  @Test
  public void run() {
    ShadowLog.stream = System.out;
    IAPPlugin plugin = MockIAPPlugin.getInstanceWithLogging();
    plugin.init(System.getProperty("publicKey", "app-public-key"));
    plugin.getUser();
    plugin.login();
    plugin.queryInventory(true, new String[] {"sku-1"});
    plugin.purchaseOffer("123456");
    plugin.consumeEntitlement("123456", 1, "example-guid-1");
    plugin.dispose();
  }
}
