/*
 * Runs IAPManager end to end against an IAPPurchaseService that is registered in Robolectric's
 * package manager and bound for the store's bind intent; installStore and await are also used by
 * IAPManagerTest. run walks through setup, getUser before login, the login flow, getUserAsync, an
 * inventory query, a cancelled purchase, a consumption and dispose, printing each response as
 * "code (message)". Flows are answered by passing the store's screen results straight to
 * handleActivityResult with the request code the flow was launched with.
 */
package com.soltaren.store.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.soltaren.store.iap.model.IAPException;
import com.soltaren.store.iap.model.IAPResult;
import com.soltaren.store.service.IAPPurchaseService;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's store example: an app's calls to IAPManager, bound to the store stand-in. Android's and
 * the app's parts are played here, no more. -DpublicKey sets the app's public key.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
  /**
   * The bind action. With the store's package, it makes up the intent that the shadow maps to the
   * service's binder.
   */
  static final String ACTION = "com.soltaren.store.service.IAPPurchaseService.BIND";

  /** Installs the stand-in as the store's service: the intent resolves and binds to it. */
  static IAPPurchaseService installStore() throws Exception {
    ComponentName name = new ComponentName("com.soltaren.store", IAPPurchaseService.class.getName());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(name);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForService(name, new IntentFilter(ACTION));
    // setupService creates and starts the service; its onBind binder is what binding the store's
    // intent returns.
    IAPPurchaseService store = Robolectric.setupService(IAPPurchaseService.class);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(ACTION).setPackage("com.soltaren.store"), name, store.onBind(null));
    // Two catalogue offers: sku-gold is consumable and sku-sword is not.
    store.addOffer(new JSONObject().put("offerId", "offer-gold").put("sku", "sku-gold")
        .put("isConsumable", true).put("type", "VIRTUAL").put("price", "$0.99")
        .put("title", "100 gold").put("description", "A bag of gold"));
    store.addOffer(new JSONObject().put("offerId", "offer-sword").put("sku", "sku-sword")
        .put("isConsumable", false).put("type", "VIRTUAL").put("price", "$4.99")
        .put("title", "Sword").put("description", "A sword"));
    return store;
  }

  /** Runs the main looper until a listener has answered into ref. */
  static <T> T await(AtomicReference<T> ref) throws InterruptedException {
    // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds in all. It
    // then returns whatever ref holds, which may still be null.
    for (int i = 0; i < 500 && ref.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return ref.get();
  }

  static String describe(IAPResult result) {
    return result.getResponse() + " (" + result.getMessage() + ")";
  }

  @Test
  public void run() throws Exception {
    Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    IAPPurchaseService store = installStore();
    IAPManager iap = new IAPManager(app, System.getProperty("publicKey", "app-public-key"), 1);

    AtomicReference<String> line = new AtomicReference<String>();
    iap.startSetup(result -> line.set("startSetup: " + describe(result)));
    System.out.println(await(line));

    try {
      iap.getUser();
    } catch (IAPException e) {
      System.out.println("getUser before login: " + describe(e.getResult()));
    }

    // line is cleared before each step so the print shows this step's answer, not the previous
    // one.
    line.set(null);
    iap.launchLoginFlow(app, 1, (result, user) -> line.set("login: " + describe(result) + " "
        + (user == null ? null : user.toJSONObject())));
    // The login result is handled synchronously, so line is printed without await.
    iap.handleActivityResult(1, Activity.RESULT_OK, store.loginScreenResult("u-1", "player1"));
    System.out.println(line.get());

    line.set(null);
    iap.getUserAsync((result, user) -> line.set("getUserAsync: " + describe(result) + " "
        + (user == null ? null : user.toJSONObject())));
    System.out.println(await(line));

    line.set(null);
    iap.queryInventoryAsync(true, Arrays.asList("sku-gold", "sku-sword"), (result, inventory) ->
        line.set("queryInventoryAsync: " + describe(result) + " "
            + (inventory == null ? null : inventory.toJSONObject())));
    System.out.println(await(line));

    line.set(null);
    iap.launchPurchaseFlow(app, "offer-gold", 2, (result, entitlements) ->
        line.set("purchase: " + describe(result) + " " + entitlements));
    // A cancelled buy screen result, so the listener reports a cancellation with no entitlements.
    iap.handleActivityResult(2, Activity.RESULT_CANCELED, store.buyScreenResult());
    System.out.println(line.get());

    try {
      // consumeEntitlement either returns a result, printed directly, or throws with its result.
      // Nothing has been granted here, so the catch branch is the one expected.
      System.out.println("consumeEntitlement: " + iap.consumeEntitlement("sku-gold", 1, "guid-1"));
    } catch (IAPException e) {
      System.out.println("consumeEntitlement: " + describe(e.getResult()));
    }

    iap.dispose();
    System.out.println("disposed");
  }
}
