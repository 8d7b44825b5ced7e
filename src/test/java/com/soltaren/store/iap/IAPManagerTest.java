/*
 * Robolectric tests of IAPManager against the IAPPurchaseService that StoreExample.installStore
 * registers and binds. Each test starts from a fresh activity and manager built in setUp. Most
 * tests bind the store first, because setup answers RESULT_PURCHASE_UNAVAILABLE while no service
 * resolves. The tests cover login, user queries, inventory, the purchase flow and its request
 * codes, signature and pairing checks on entitlements, consumption, and dispose, including dispose
 * while a background task is still running. Asynchronous answers land in AtomicReferences and are
 * waited for with StoreExample.await.
 */
package com.soltaren.store.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.soltaren.store.iap.model.Entitlement;
import com.soltaren.store.iap.model.IAPException;
import com.soltaren.store.iap.model.IAPResult;
import com.soltaren.store.iap.model.Inventory;
import com.soltaren.store.iap.model.User;
import com.soltaren.store.service.IAPPurchaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {
  /**
   * An entitlement payload carrying every key the model reads. Granted below with a signature that
   * does not verify against the app's key, it drives the verification failures.
   */
  static final String PAYLOAD = "{\"entitlementId\":\"e-1\",\"type\":\"VIRTUAL\",\"userId\":\"u-1\","
      + "\"sku\":\"sku-gold\",\"isConsumable\":true,\"useCount\":1,\"packageName\":\"p\","
      + "\"signatureTimestamp\":1}";

  private Activity app;
  private IAPPurchaseService store;
  private IAPManager iap;

  @Before
  public void setUp() {
    app = Robolectric.buildActivity(Activity.class).setup().get();
    iap = new IAPManager(app, "app-public-key", 1);
  }

  /**
   * Installs the store and completes setup, and fails the test unless setup reports success. It
   * also keeps the service in store so tests can produce its screen results and grants.
   */
  private void bindStore() throws Exception {
    store = StoreExample.installStore();
    AtomicReference<IAPResult> result = new AtomicReference<IAPResult>();
    iap.startSetup(result::set);
    assertTrue(StoreExample.await(result).isSuccess());
  }

  /**
   * Runs a synchronous inventory query that must throw IAPException, and returns the response code
   * carried in its result.
   */
  private int queryFails() {
    return assertThrows(IAPException.class, () -> iap.queryInventory(false, null))
        .getResult().getResponse();
  }

  @Test
  public void setupFailsWithNoStoreAndSucceedsWithOne() throws Exception {
    AtomicReference<IAPResult> result = new AtomicReference<IAPResult>();
    // No service is installed yet, and the result is read without waiting, so this failure must be
    // delivered before startSetup returns.
    iap.startSetup(result::set);
    assertEquals(IAPManager.RESULT_PURCHASE_UNAVAILABLE, result.get().getResponse());
    bindStore();
  }

  @Test
  public void theLoginFlowHandsOnTheUser() throws Exception {
    bindStore();
    AtomicReference<User> user = new AtomicReference<User>();
    // Request code 7 ties the later activity result to the login flow. handleActivityResult
    // returns true when it takes the code, and the listener has already run when it returns.
    assertTrue(iap.launchLoginFlow(app, 7, (result, u) -> user.set(u)));
    assertTrue(iap.handleActivityResult(7, Activity.RESULT_OK,
        store.loginScreenResult("u-1", "player1")));
    assertEquals("player1", user.get().getUsername());
  }

  @Test
  public void getUserNeedsALoginAndDeliversOnTheCallingThread() throws Exception {
    bindStore();
    // Before any login, the synchronous getUser throws with RESULT_USER_NOT_LOGGED_IN.
    assertEquals(IAPManager.RESULT_USER_NOT_LOGGED_IN,
        assertThrows(IAPException.class, () -> iap.getUser()).getResult().getResponse());
    // Logs the user in on the store side without a flow; the returned Intent is not needed here.
    store.loginScreenResult("u-1", "player1");
    AtomicReference<Thread> thread = new AtomicReference<Thread>();
    AtomicReference<User> user = new AtomicReference<User>();
    iap.getUserAsync((result, u) -> {
      thread.set(Thread.currentThread());
      user.set(u);
    });
    assertEquals("u-1", StoreExample.await(user).getUserId());
    // The listener must run on the thread that called getUserAsync, the test thread whose looper
    // await idles, not on a worker.
    assertSame(Thread.currentThread(), thread.get());
  }

  @Test
  public void theInventoryHoldsTheCatalogsOffersForTheSkus() throws Exception {
    bindStore();
    AtomicReference<Inventory> inventory = new AtomicReference<Inventory>();
    // "sku-none" has no offer in the catalogue, so only offer-gold comes back; with queryOffers
    // false the offers list stays empty.
    iap.queryInventoryAsync(true, Arrays.asList("sku-gold", "sku-none"),
        (result, inv) -> inventory.set(inv));
    Inventory inv = StoreExample.await(inventory);
    assertTrue(inv.getEntitlements().isEmpty());
    assertEquals(1, inv.getOffers().size());
    assertEquals("offer-gold", inv.getOffers("sku-gold").get(0).getOfferId());
    assertTrue(iap.queryInventory(false, Arrays.asList("sku-gold")).getOffers().isEmpty());
  }

  @Test
  public void thePurchaseFlowReportsTheStoresUnpaidAnswer() throws Exception {
    bindStore();
    AtomicReference<IAPResult> result = new AtomicReference<IAPResult>();
    List<List<Entitlement>> entitlements = new ArrayList<List<Entitlement>>();
    assertTrue(iap.launchPurchaseFlow(app, "offer-gold", 3, (r, e) -> {
      result.set(r);
      entitlements.add(e);
    }));
    // While the purchase flow is open, launching another flow throws IllegalStateException, and a
    // result with another request code (4) is not taken.
    assertThrows(IllegalStateException.class, () -> iap.launchLoginFlow(app, 4, null));
    assertFalse(iap.handleActivityResult(4, Activity.RESULT_OK, new Intent()));
    // Cancelling must yield RESULT_USER_CANCELED, call the listener exactly once with null
    // entitlements, and close the flow.
    assertTrue(iap.handleActivityResult(3, Activity.RESULT_CANCELED, store.buyScreenResult()));
    assertEquals(IAPManager.RESULT_USER_CANCELED, result.get().getResponse());
    assertEquals(Collections.singletonList(null), entitlements);
    assertFalse(iap.isFlowInProgress());
  }

  @Test
  public void anOfferTheStoreDoesntHoldIsUnavailable() throws Exception {
    bindStore();
    AtomicReference<IAPResult> result = new AtomicReference<IAPResult>();
    // An unknown offer id fails at launch: launchPurchaseFlow returns false and answers
    // RESULT_OFFER_UNAVAILABLE without leaving a flow open.
    assertFalse(iap.launchPurchaseFlow(app, "offer-none", 5, (r, e) -> result.set(r)));
    assertEquals(IAPManager.RESULT_OFFER_UNAVAILABLE, result.get().getResponse());
    assertFalse(iap.isFlowInProgress());
  }

  @Test
  public void entitlementsMustBeSignedAndPaired() throws Exception {
    bindStore();
    // One payload with one signature that does not verify makes the inventory query fail with
    // VERIFICATION_FAILED.
    store.grantEntitlements(Arrays.asList(PAYLOAD), Arrays.asList("c2lnbmF0dXJl"));
    assertEquals(IAPManager.IAPMANAGER_VERIFICATION_FAILED, queryFails());

    AtomicReference<IAPResult> result = new AtomicReference<IAPResult>();
    iap.launchPurchaseFlow(app, "offer-gold", 6, (r, e) -> result.set(r));
    // The purchase answer carries the same unverifiable pair in its two list extras, so the
    // purchase also reports verification failure.
    iap.handleActivityResult(6, Activity.RESULT_OK, new Intent()
        .putStringArrayListExtra("ENTITLEMENT_LIST", new ArrayList<String>(Arrays.asList(PAYLOAD)))
        .putStringArrayListExtra("ENTITLEMENT_SIGNATURE_LIST",
            new ArrayList<String>(Arrays.asList("c2lnbmF0dXJl"))));
    assertEquals(IAPManager.IAPMANAGER_VERIFICATION_FAILED, result.get().getResponse());

    // A payload without a matching signature counts as a bad response, not as a verification
    // failure.
    store.grantEntitlements(Arrays.asList(PAYLOAD), Collections.<String>emptyList());
    assertEquals(IAPManager.IAPMANAGER_BAD_RESPONSE, queryFails());
  }

  @Test
  public void consumingWhatIsNotOwnedOrNotSignedFails() throws Exception {
    bindStore();
    // Nothing has been granted yet, so consuming fails with RESULT_ENTITLEMENT_NOT_OWNED.
    assertEquals(IAPManager.RESULT_ENTITLEMENT_NOT_OWNED, assertThrows(IAPException.class,
        () -> iap.consumeEntitlement("sku-gold", 1, "guid-1")).getResult().getResponse());
    store.grantEntitlements(Arrays.asList(PAYLOAD), Arrays.asList("c2lnbmF0dXJl"));
    AtomicReference<IAPResult> result = new AtomicReference<IAPResult>();
    // Once the entitlement is granted with an unverifiable signature, the asynchronous consumption
    // reports VERIFICATION_FAILED.
    iap.consumeEntitlementAsync("sku-gold", 1, "guid-1", (r, c) -> result.set(r));
    assertEquals(IAPManager.IAPMANAGER_VERIFICATION_FAILED, StoreExample.await(result).getResponse());
  }

  @Test
  public void afterDisposeTheStoreIsUnboundAndCallsThrow() throws Exception {
    bindStore();
    iap.dispose();
    // dispose must unbind exactly one service connection, and later calls must throw
    // IllegalStateException.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
        .size());
    assertThrows(IllegalStateException.class, () -> iap.getUser());
  }

  @Test
  public void disposeWhileATaskRunsDoesntCrashIt() throws Exception {
    bindStore();
    CountDownLatch running = new CountDownLatch(1);
    CountDownLatch disposed = new CountDownLatch(1);
    AtomicReference<Thread> worker = new AtomicReference<Thread>();
    // The SKU list blocks inside iterator(), which runs on the manager's worker while it builds
    // the query. It records that thread, signals running, and then waits until the test has
    // disposed the manager.
    List<String> skus = new ArrayList<String>(Arrays.asList("sku-gold")) {
      @Override
      public Iterator<String> iterator() {
        worker.set(Thread.currentThread());
        running.countDown();
        try {
          disposed.await();
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
        return super.iterator();
      }
    };
    AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
    // The listener is null because the test watches only the worker thread, not the answer.
    iap.queryInventoryAsync(true, skus, null);
    running.await();
    // The handler is set once the worker is known, so any exception it throws after dispose is
    // captured instead of lost.
    worker.get().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
    iap.dispose();
    disposed.countDown();
    // Waits up to five seconds: the worker must have finished and thrown nothing.
    worker.get().join(5000);
    assertFalse(worker.get().isAlive());
    assertNull(crash.get());
  }
}
