package com.soltaren.store.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.soltaren.store.iap.model.Consumption;
import com.soltaren.store.iap.model.Entitlement;
import com.soltaren.store.iap.model.IAPException;
import com.soltaren.store.iap.model.IAPResult;
import com.soltaren.store.iap.model.Inventory;
import com.soltaren.store.iap.model.Offer;
import com.soltaren.store.iap.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides convenience methods for in-app billing.
 */
public class IAPManager {
    // Is debug logging enabled?
    private boolean mDebugLog = false;
    /**
     * Used as the LogCat tag for all messages. enableDebugLogging(boolean, String) can replace it.
     */
    private String mDebugTag = this.getClass().getCanonicalName();

    // Is setup done?
    private boolean mSetupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    private volatile boolean mDisposed = false;

    // Are subscriptions supported?
    private boolean mSubscriptionsSupported = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    private boolean mFlowInProgress = false;

    // Object containing information about the connected service.
    private IInAppPurchaseService mService;

    // The connection to the service.
    private ServiceConnection mServiceConn;

    // The request code used to launch purchase flow
    private int mRequestCode;

    // The name of the operation in progress, if any
    private String mFlowOperation = "";

    // The Context passed in to be used for the lifetime
    private Context mContext;

    // Background handler thread
    private Looper mBackgroundLooper;

    // Public key for verifying signature.
    private String mPublicKeyBase64 = null;

    // Activity version code, used for compatibility check.
    private int mVersion;

    OnPurchaseFinishedListener mPurchaseListener;

    OnLoginFinishedListener mLoginListener;

    private static final String SERVICE_PACKAGE_NAME = "com.soltaren.store";
    private static final String SERVICE_INTENT_ACTION = SERVICE_PACKAGE_NAME
        + ".service.IAPPurchaseService.BIND";

    // item type for all items
    public static final String ITEM_TYPE_INAPP = "VIRTUAL";

    private static final String ENTITLEMENT_LIST = "ENTITLEMENT_LIST";
    private static final String ENTITLEMENT_SIGNATURE_LIST = "ENTITLEMENT_SIGNATURE_LIST";

    /*
     * Keys used in service response bundles
     */
    // Response code (integer)
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    // Buy Intent (pending intent)
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_LOGIN_INTENT = "LOGIN_INTENT";
    // User json string
    private static final String RESPONSE_USER = "LOGIN_USER";
    // Continuation token
    private static final String INAPP_CONTINUATION_TOKEN = "CONTINUATION_TOKEN";
    private static final String RESPONSE_CONSUMPTION = "RESPONSE_CONSUMPTION";
    private static final String RESPONSE_CONSUMPTION_SIGNATURE = "RESPONSE_CONSUMPTION_SIGNATURE";

    /*
     * Keys used in getOffers()
     */
    private static final String OFFER_SKU_LIST = "OFFER_SKU_LIST";
    private static final String RESPONSE_OFFER_LIST = "OFFER_LIST";

    /*
     * Error responses
     */
    private static final Map<Integer, String> errorDescription = new HashMap<Integer, String>();
    static {
        // Entry for codes defined by the IInAppPurchaseService interface.
        errorDescription.put(0, "OK");
        errorDescription.put(1, "User Canceled");
        errorDescription.put(3, "Purchase Unavailable");
        errorDescription.put(4, "Offer unavailable");
        errorDescription.put(5, "Developer error");
        errorDescription.put(6, "Api error");
        errorDescription.put(7, "Entitlement not consumable");
        errorDescription.put(8, "Entitlement not owned");
        errorDescription.put(9, "User Not loggedIn");

        // Entry for custom codes defined by this class.
        errorDescription.put(-1001, "Remote exception during initialization");
        errorDescription.put(-1002, "Bad response received");
        errorDescription.put(-1003, "Signature verification failed");
        errorDescription.put(-1004, "Send intent failed");
        errorDescription.put(-1005, "Unknown purchase response");
        errorDescription.put(-1006, "Unknown error");
    }

    // Result code for responses of this class, aligned with the IInAppPurchaseService interface.
    /** Success */
    public static final int IAPMANAGER_RESULT_OK = 0;
    /** User pressed back or canceled a dialog */
    public static final int RESULT_USER_CANCELED = 1;
    /** Purchase is unavailable */
    public static final int RESULT_PURCHASE_UNAVAILABLE = 3;
    /** Offer details are not available. */
    public static final int RESULT_OFFER_UNAVAILABLE = 4;
    /** The request was invalid (bad SKU, null argument, no applicable SKUs specified). */
    public static final int RESULT_DEVELOPER_ERROR = 5;
    /** The api does not work at this time. */
    public static final int RESULT_ERROR = 6;
    /** The requested entitlement is not consumable. */
    public static final int RESULT_ENTITLEMENT_NOT_CONSUMABLE = 7;
    /** The requested entitlement is not owned. */
    public static final int RESULT_ENTITLEMENT_NOT_OWNED = 8;
    /** The user is not logged in */
    public static final int RESULT_USER_NOT_LOGGED_IN = 9;

    // Result code internal use, can't overlap with response code defined by IInAppPurchaseService
    /** General error base (bad response, etc). */
    public static final int IAPMANAGER_ERROR_BASE = -1000;
    /** Error result, because of remote exception */
    public static final int IAPMANAGER_REMOTE_EXCEPTION = -1001;
    /** Error result, because of bad response format. */
    public static final int IAPMANAGER_BAD_RESPONSE = -1002;
    /** Error result, because of fail to verify signature. */
    public static final int IAPMANAGER_VERIFICATION_FAILED = -1003;
    /** Error result, because the send intent failed to launch pending intent. */
    public static final int IAPMANAGER_SEND_INTENT_FAILED = -1004;
    /** Error result, because the mapping from purchase response to result code is unknown. */
    public static final int IAPMANAGER_UNKNOWN_PURCHASE_RESPONSE = -1005;
    /** Unknown error result. */
    public static final int IAPMANAGER_UNKNOWN_ERROR = -1006;

    /**
     * Callback that notifies when a purchase is finished.
     */
    public interface OnPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished. If the purchase was successful, the
         * entitlements parameter holds the purchased entitlements; otherwise it is null.
         */
        void onPurchaseFinished(IAPResult result, List<Entitlement> entitlements);
    }

    /**
     * Callback that notifies when a login is finished.
     */
    public interface OnLoginFinishedListener {
        /**
         * Called to notify that a login finished. If the login was successful, the user parameter
         * holds the logged in user; otherwise it is null.
         */
        void onLoginFinished(IAPResult result, User user);
    }

    /**
     * Callback that notifies when a getUser is finished.
     */
    public interface OnGetUserFinishedListener {
        /**
         * Called to notify that a getUser request finished, with the current user or null.
         */
        void onGetUserFinished(IAPResult result, User user);
    }

    /**
     * Callback that notifies when a consumption is finished.
     */
    public interface OnConsumeFinishedListener {
        /**
         * Called to notify that a consumption finished. If it was successful, the consumption
         * parameter holds the result; otherwise it is null.
         */
        void onConsumeFinished(IAPResult result, Consumption consumption);
    }

    /**
     * Listener that notifies when an inventory query operation completes.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         * 
         * @param result The result of the operation.
         * @param inv The inventory.
         */
        void onQueryInventoryFinished(IAPResult result, Inventory inv);
    }

    /**
     * Callback for setup process. This listener's {@link #onSetupFinished} method is called when
     * the setup process is complete.
     */
    public interface OnSetupFinishedListener {
        /**
         * Called to notify that setup is complete.
         * 
         * @param result The result of the setup process.
         */
        void onSetupFinished(IAPResult result);
    }

    /**
     * Creates an instance. After creation, it will not yet be ready to use. You must perform setup
     * by calling {@link startSetup} and wait for setup to complete. This constructor does not block
     * and is safe to call from a UI thread.
     * 
     * @param ctx Your application or Activity context. Needed to bind to the in-app purchase
     *            service.
     */
    public IAPManager(Context ctx, String publicKeyBase64, int version) {
        // Both arguments are required. A null key or context throws here, so later code can rely
        // on both being set.
        if (publicKeyBase64 == null) {
            throw new IllegalArgumentException("signatureBase64 could not be null");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ctx could not be null");
        }
        // Holds the application context rather than the one passed in, so the manager does not
        // keep an Activity alive.
        mContext = ctx.getApplicationContext();
        mPublicKeyBase64 = publicKeyBase64;
        mVersion = version;
        logDebug("IAPManager created.");
    }

    /**
     * Enables or disable debug logging through LogCat.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        checkNotDisposed();
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Enables or disable debug logging through LogCat.
     */
    public void enableDebugLogging(boolean enable) {
        checkNotDisposed();
        mDebugLog = enable;
    }

    /**
     * Returns whether or not a billing operation is in progress. For example, if you called
     * {@link launchPurchaseFlow} and the purchase operation hasn't finished yet, then billing is in
     * progress and this function returns true. It is best to check this function and, if this
     * function returns true, disable the parts of your UI that could initiate billing operations
     * such as the Buy button, to prevent concurrent operations.
     * 
     * @return true if a billing operation is in progress.
     */
    public boolean isFlowInProgress() {
        return mFlowInProgress;
    }

    /**
     * Starts in-app purchaser setup. This method is asynchronous and the specified listener will be
     * called once setup completes. After running this method, you must wait until the listener is
     * called before making any other method calls on this object.
     * 
     * @param listener The listener to notify when setup is complete.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        // Only a successful setup blocks a repeat call. After a failed setup, mSetupDone is still
        // false.
        if (mSetupDone) {
            throw new IllegalStateException("IAPManager is already set up.");
        }

        // Start the background thread, quitting the one a failed setup left
        // This is the task queue for all subsequent setup and background task
        endLooper();
        startLooper();

        logDebug("Starting in-app purchase setup.");

        // Try to bind the IAP service
        if (!connectToService(listener)) {
            // The IAP service doesn't exist or could not be bound
            if (null != listener) {
                listener.onSetupFinished(new IAPResult(RESULT_PURCHASE_UNAVAILABLE,
                    "IAP service unavailable on device."));
            }
        }
    }

    /**
     * Disposes of object, releasing resources. It's very important to call this method when you are
     * done with this object. It will release any resources used by it such as service connections.
     * Naturally, once the object is disposed of, it can't be used again.
     */
    public void dispose() {
        // Unbinding needs mContext, so disconnectToService() must run before mContext is cleared.
        // mDisposed is set first, so a running task that fails on what is cleared here sees it.
        logDebug("Disposing.");
        mDisposed = true;
        mSetupDone = false;
        disconnectToService();
        endLooper();
        mBackgroundLooper = null;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Initiate the UI flow for an in-app login operation.
     * 
     * @param act The calling activity.
     * @param requestCode a request code. This code is returned in Activity.onActivityResult method.
     * @param listener The listener to be notified of the login result.
     * @return true if login has been initiated, otherwise false.
     */
    public boolean launchLoginFlow(Activity act, int requestCode, OnLoginFinishedListener listener) {

        checkNotDisposed();
        checkSetupDone("launchLoginFlow");
        flagStartFlow("launchLoginFlow");

        // Launch the login page on the IAP UI, so the user could login.
        try {
            logDebug("Constructing buy intent for login");
            Bundle loginIntentBundle =
                mService.getLoginIntent(mVersion, mContext.getPackageName());
            int response = getResponseCodeFromBundle(loginIntentBundle);
            if (response != IAPMANAGER_RESULT_OK) {
                logError("Unable to login, Error response: " + getResponseDesc(response));
                flagEndFlow();
                IAPResult result = new IAPResult(response, "Unable to login");
                if (listener != null) {
                    listener.onLoginFinished(result, null);
                }
                return false;
            }

            // A non-OK response has already returned above, so this intent is expected to be
            // present.
            PendingIntent pendingIntent = loginIntentBundle.getParcelable(RESPONSE_LOGIN_INTENT);
            logDebug("Launching login for Request code: " + requestCode);
            // Stored only on this success path. handleActivityResult() matches incoming results
            // against this code and reports to this listener.
            mRequestCode = requestCode;
            mLoginListener = listener;
            // The three zeros are the flagsMask, flagsValues and extraFlags arguments of
            // startIntentSenderForResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                requestCode, new Intent(),
                0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching login", e);
            flagEndFlow();
            IAPResult result = new IAPResult(IAPMANAGER_SEND_INTENT_FAILED,
                "Failed to send intent.");
            if (listener != null) {
                listener.onLoginFinished(result, null);
            }
            return false;
        } catch (RemoteException e) {
            logError("RemoteException while launching login flow", e);
            flagEndFlow();
            IAPResult result = new IAPResult(IAPMANAGER_REMOTE_EXCEPTION,
                "Remote exception while starting purchase flow");
            if (listener != null) {
                listener.onLoginFinished(result, null);
            }
            return false;
        }

        return true;
    }

    /**
     * Get currently logged in user.
     * 
     * @return The current user.
     * @throws IAPException
     */
    public User getUser()
        throws IAPException {
        checkNotDisposed();
        checkSetupDone("getUser");
        try {
            Bundle userResponse =
                mService.getUser(3, mContext.getPackageName());

            int response = getResponseCodeFromBundle(userResponse);
            logDebug("Get user response: " + String.valueOf(response));
            if (response != IAPMANAGER_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                throw new IAPException(response, "error in getUser service");
            }

            String userString = userResponse.getString(RESPONSE_USER);
            User user = null;
            // A missing or empty user string yields a null user with an OK result, not an error.
            if (!TextUtils.isEmpty(userString)) {
                user = User.fromJSONObject(new JSONObject(userString));
            }

            return user;
        } catch (RemoteException e) {
            throw new IAPException(IAPMANAGER_REMOTE_EXCEPTION,
                "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IAPException(IAPMANAGER_BAD_RESPONSE,
                "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Get current logged in user asynchronically.
     * 
     * @param listener A listener to be notified.
     */
    public void getUserAsync(final OnGetUserFinishedListener listener) {
        // Created on the calling thread, so the result is delivered on that thread. The calling
        // thread must therefore have a Looper, such as the UI thread. Android's Handler() throws
        // if the thread has none.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("getUser");
        // Runs the blocking service call on the background Looper created in startSetup(). The
        // call is queued behind any other async request already posted there.
        Handler backgroundHandler = new Handler(mBackgroundLooper);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // perform operation and return result...
                IAPResult result = new IAPResult(IAPMANAGER_RESULT_OK, "Get user successful.");
                User user = null;

                try {
                    user = getUser();
                } catch (IAPException ex) {
                    logError(ex);
                    result = ex.getResult();
                } catch (RuntimeException ex) {
                    // dispose() ran meanwhile and cleared what the call uses; nothing is posted.
                    if (!mDisposed) throw ex;
                }

                final IAPResult result_f = result;
                final User user_f = user;

                // post result.
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetUserFinished(result_f, user_f);
                        }
                    });
                }
            }
        });
    }

    /**
     * Initiate the UI flow for an in-app purchase. The purchase result is delivered to the
     * listener once {@link handleActivityResult} is called with the activity result.
     * 
     * @param act The calling activity.
     * @param offerId The offerId of the item to purchase.
     * @param requestCode A request code (to differentiate from other async purchase requests). This
     *            code is passed back along with the purchase result to the listener specified when
     *            creating the request.
     * @param listener The listener to be notified of the purchase result.
     * @return true if purchase has been initiated, otherwise false.
     */
    public boolean launchPurchaseFlow(Activity act,
        String offerId, int requestCode,
        OnPurchaseFinishedListener listener) {

        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartFlow("launchPurchaseFlow");

        // Launch the buy page for user to purchase the item
        try {
            logDebug("Constructing buy intent for offer" + offerId);
            Bundle buyIntentBundle =
                mService.getBuyIntent(mVersion, mContext.getPackageName(), offerId,
                    ITEM_TYPE_INAPP);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != IAPMANAGER_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndFlow();
                IAPResult result = new IAPResult(response, "Unable to buy item");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
                return false;
            }

            // Read only after an OK response. The request code and listener below are saved before
            // launching, so the result can be matched.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + offerId + ". Request code: " + requestCode);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The purchase result arrives later through handleActivityResult(), not from this
            // call.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                requestCode, new Intent(),
                0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for offer " + offerId, e);
            flagEndFlow();
            IAPResult result = new IAPResult(IAPMANAGER_SEND_INTENT_FAILED,
                "Failed to send intent.");
            if (listener != null) {
                listener.onPurchaseFinished(result, null);
            }
            return false;
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for offer " + offerId, e);
            flagEndFlow();
            IAPResult result = new IAPResult(IAPMANAGER_REMOTE_EXCEPTION,
                "Remote exception while starting purchase flow");
            if (listener != null) {
                listener.onPurchaseFinished(result, null);
            }
            return false;
        }

        return true;
    }

    /**
     * Handles an activity result that's part of the purchase or login flow. If you are
     * calling {@link launchPurchaseFlow} or {@link launchLoginFlow}, then you must call this
     * method from your Activity's {@link Activity#onActivityResult} method. This method MUST be
     * called from the UI thread of the Activity.
     * 
     * @param requestCode The requestCode as you received it.
     * @param resultCode The resultCode as you received it.
     * @param data The data (Intent) as you received it.
     * @return Returns true if the result was related to a purchase or login flow and was handled;
     *         false otherwise, in which case you should handle it normally.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Unrelated request codes return false before the disposed and setup checks, so an
        // Activity can pass every result through here. A matching code after dispose still throws.
        if (requestCode != mRequestCode) {
            return false;
        }

        checkNotDisposed();
        checkSetupDone("handleActivityResult");

        // end of the async operation that started on launchPurchaseFlow or launchLoginFlow
        String operation = mFlowOperation;
        // The flow is ended before any listener runs, so a listener may start a new purchase or
        // login flow from inside its callback without hitting the in-progress check.
        flagEndFlow();

        if (operation.equals("launchPurchaseFlow")) {
            handlePurchaseActivityResult(resultCode, data);
        } else if (operation.equals("launchLoginFlow")) {
            handleLoginActivityResult(resultCode, data);
        } else {
            logError("Unknown operation: " + operation);
        }

        return true;
    }

    /**
     * Queries the inventory. This will query all owned entitlements from the server.
     * 
     * @param querySkuDetails if true, offer details will be queried from the server as well.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
        throws IAPException {
        checkNotDisposed();
        checkSetupDone("queryInventory");

        try {
            List<Entitlement> buyedEntitlements = new ArrayList<Entitlement>();
            List<Offer> allOffers = new ArrayList<Offer>();

            // Entitlements are queried first because queryOffers() derives its SKU set from them.
            int r = queryEntitlements(buyedEntitlements);
            if (r != IAPMANAGER_RESULT_OK) {
                throw new IAPException(r,
                    "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails) {
                r = queryOffers(ITEM_TYPE_INAPP, buyedEntitlements, moreSkus, allOffers);
                if (r != IAPMANAGER_RESULT_OK) {
                    throw new IAPException(r,
                        "Error refreshing inventory (querying prices of items).");
                }
            }
            return new Inventory(buyedEntitlements, allOffers);
        } catch (RemoteException e) {
            throw new IAPException(IAPMANAGER_REMOTE_EXCEPTION,
                "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IAPException(IAPMANAGER_BAD_RESPONSE,
                "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory query as described
     * in {@link queryInventory}, but will do so asynchronously and call back the specified listener
     * upon completion. This method is safe to call from a UI thread.
     * 
     * @param querySkuDetails as in {@link queryInventory}
     * @param moreSkus as in {@link queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
        final QueryInventoryFinishedListener listener) {
        // Created on the calling thread, so the listener is called back on that thread. That
        // thread must have a Looper.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");

        Handler backgroundHandler = new Handler(mBackgroundLooper);

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // perform operation and return result...
                IAPResult result = new IAPResult(IAPMANAGER_RESULT_OK,
                    "Inventory refresh successful.");
                Inventory inv = null;

                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IAPException ex) {
                    result = ex.getResult();
                    logError(ex);
                } catch (RuntimeException ex) {
                    // dispose() ran meanwhile and cleared what the call uses; nothing is posted.
                    if (!mDisposed) throw ex;
                }

                final IAPResult result_f = result;
                final Inventory inv_f = inv;

                // post result.
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronously consumes an entitlement.
     * 
     * @param sku - Id of the entitlement.
     * @param quantity - The quantity of entitlement to be consumed
     * @param trackingGuid - A unique developer-specified identifier that provides the ability
     *            to troubleshoot or investigate any possible fraudulent use of the service API.
     */
    public Consumption consumeEntitlement(String sku,
        int quantity,
        String trackingGuid)
        throws IAPException {
        checkNotDisposed();
        checkSetupDone("consumeEntitlement");
        try {
            logDebug("Consuming entitlement: " + sku + ", count: " + quantity);

            Bundle consumeEntitlement = mService.consumeEntitlement(3,
                mContext.getPackageName(), sku,
                quantity, trackingGuid);
            String result_str = consumeEntitlement.getString(RESPONSE_CONSUMPTION);
            String signatureStr = consumeEntitlement.getString(RESPONSE_CONSUMPTION_SIGNATURE);
            int response = getResponseCodeFromBundle(consumeEntitlement);
            if (response != IAPMANAGER_RESULT_OK) {
                logDebug("Error consuming consuming entitlement " + sku + ". "
                    + getResponseDesc(response));
                throw new IAPException(response, "Error consuming entitlement " + sku);
            }

            // The code is checked first, so this means the service reported OK without the payload
            // or the signature.
            if (signatureStr == null || result_str == null) {
                throw new IAPException(IAPMANAGER_BAD_RESPONSE,
                    "Result or signature is null in consuming entitlement: " + sku);
            }

            // The payload is parsed only after its signature checks out against the key passed to
            // the constructor.
            if (!Security.verifyPayload(mPublicKeyBase64,
                result_str, signatureStr)) {
                throw new IAPException(IAPMANAGER_VERIFICATION_FAILED,
                    "Fail to verify the signature in consuming entitlement: " + sku);
            }

            Consumption consumption = Consumption.fromPayload(result_str, signatureStr);
            logDebug("Successfully consumed entitlement: " + sku);
            return consumption;
        } catch (RemoteException e) {
            throw new IAPException(IAPMANAGER_REMOTE_EXCEPTION,
                "Remote exception while consuming. sku: " + sku, e);
        } catch (JSONException e) {
            throw new IAPException(IAPMANAGER_BAD_RESPONSE,
                "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    public void consumeEntitlementAsync(final String sku, final int count,
        final String trackingGuid, final OnConsumeFinishedListener listener) {
        // Created on the calling thread, which must have a Looper. The consume result is posted
        // back to it.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("consume");
        Handler backgroundHandler = new Handler(mBackgroundLooper);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // perform operation and return result...
                IAPResult result = new IAPResult(IAPMANAGER_RESULT_OK,
                    "Inventory refresh successful.");
                Consumption consumption = null;
                try {
                    consumption = consumeEntitlement(sku, count, trackingGuid);
                } catch (IAPException ex) {
                    result = ex.getResult();
                } catch (RuntimeException ex) {
                    // dispose() ran meanwhile and cleared what the call uses; nothing is posted.
                    if (!mDisposed) throw ex;
                }
                final IAPResult result_f = result;
                final Consumption consumption_f = consumption;

                // post result.
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(result_f, consumption_f);
                        }
                    });
                }
            }
        });
    }

    /**
     * Always returns "code:text". For example, 5 gives "5:Developer error" and 2, which has no
     * entry, gives "2:Unknown".
     */
    public static String getResponseDesc(int code) {
        return errorDescription.containsKey(code) ? String.valueOf(code) + ":"
            + errorDescription.get(code) : String.valueOf(code) + ":" + "Unknown";
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IAPManager was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAPManager is not set up.");
            throw new IllegalStateException("IIAPManager is not set up. Can't perform operation: "
                + operation);
        }
    }

    // Response codes may come as Long instead of Integer
    int getResponseCodeFromBundle(Bundle bundle) {
        // A bundle with no response code is treated as success, so the caller goes on to read the
        // payload keys and reports any missing fields there.
        Object o = bundle.get(RESPONSE_CODE);
        if (o == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)");
            return IAPMANAGER_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            // Long codes are narrowed to int by truncation. This is lossless for the small codes
            // listed in errorDescription.
            return (int) ((Long) o).longValue();
        } else {
            logError("Unexpected type for bundle response code.");
            logError(o.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: "
                + o.getClass().getName());
        }
    }

    // Response codes may come as Long instead of Integer
    int getResponseCodeFromIntent(Intent i) {
        // A missing extras bundle and a missing key are both treated as success, the same as in
        // getResponseCodeFromBundle().
        Object o = (i.getExtras() == null) ? null : i.getExtras().get(RESPONSE_CODE);
        if (o == null) {
            logError("Intent with no response code, assuming OK (known issue)");
            return IAPMANAGER_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        } else {
            logError("Unexpected type for intent response code.");
            logError(o.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: "
                + o.getClass().getName());
        }
    }

    /**
     * Only one launch flow may be open at a time. A second call throws before any service call is
     * made. Every failure path after this must call flagEndFlow(), or all later flows throw
     * IllegalStateException.
     */
    void flagStartFlow(String operation) {
        if (mFlowInProgress) {
            throw new IllegalStateException("Can't start flow (" + operation
                + ") because another flow operation(" + mFlowOperation + ") is in progress.");
        }
        mFlowOperation = operation;
        mFlowInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    void flagEndFlow() {
        logDebug("Ending flow operation: " + mFlowOperation);
        mFlowOperation = "";
        mFlowInProgress = false;
    }

    private int queryEntitlements(List<Entitlement> entitlements)
        throws JSONException, RemoteException {
        logDebug("Querying entitlements, Package name: " + mContext.getPackageName());

        // A null token requests the first page. Each later call passes the token returned by the
        // previous page.
        String continueToken = null;
        do {
            logDebug("Calling getEntitlements" + " with continuation token: " + continueToken);
            Bundle entitlementResponse = mService.getEntitlements(3,
                mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);

            int response = getResponseCodeFromBundle(entitlementResponse);
            logDebug("getEntitlements response: " + String.valueOf(response));
            if (response != IAPMANAGER_RESULT_OK) {
                logDebug("getEntitlements() failed: " + getResponseDesc(response));
                return response;
            }

            // The code is checked first, so this branch means the service reported OK without the
            // list.
            if (!entitlementResponse.containsKey(ENTITLEMENT_LIST)) {
                logError("Bundle returned from queryEntitlements() doesn't contain required"
                    + " fields.");
                return IAPMANAGER_BAD_RESPONSE;
            }

            ArrayList<String> ownedEntitlements =
                entitlementResponse.getStringArrayList(ENTITLEMENT_LIST);
            ArrayList<String> signatureList =
                entitlementResponse.getStringArrayList(ENTITLEMENT_SIGNATURE_LIST);

            // Each page is verified and appended as it arrives. If a later page fails, pages
            // already added stay in the list, but queryInventory() throws rather than returning
            // it.
            IAPResult result = parseEntitlements(ownedEntitlements, signatureList, entitlements);
            if (result.getResponse() != IAPMANAGER_RESULT_OK) {
                return result.getResponse();
            }

            continueToken = entitlementResponse.getString(INAPP_CONTINUATION_TOKEN);

            logDebug("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        return IAPMANAGER_RESULT_OK;
    }

    /**
     * queryOffers will use the skus from userEntitlements as well as moreItemSkus to query the
     * offer details. The offers found are added to result_offers; the response code is returned.
     */
    int queryOffers(String itemType, List<Entitlement> userEntitlements, List<String> moreItemSkus,
        List<Offer> result_offers)
        throws RemoteException, JSONException {
        logDebug("Querying Offer details.");

        // Apply skus from user purchased entitlement
        Set<String> skuSet = new HashSet<String>();
        for (Entitlement e : userEntitlements) {
            skuSet.add(e.getSku());
        }

        // Apply skus from additional skus
        if (moreItemSkus != null) {
            skuSet.addAll(moreItemSkus);
        }

        // If there nothing to be wanted, return directly
        if (skuSet.isEmpty()) {
            logDebug("queryOffers: nothing to do because there are no SKUs.");
            return IAPMANAGER_RESULT_OK;
        }

        Bundle query_skus = new Bundle();
        query_skus.putStringArrayList(OFFER_SKU_LIST, new ArrayList<String>(skuSet));
        Bundle descriptionBundle =
            mService.getOffers(3, mContext.getPackageName(), itemType, query_skus);

        // The response code is read only when the offer list is absent. If the list is present, it
        // is used whatever the code says.
        if (!descriptionBundle.containsKey(RESPONSE_OFFER_LIST)) {
            int response = getResponseCodeFromBundle(descriptionBundle);
            if (response != IAPMANAGER_RESULT_OK) {
                logDebug("getOffers() failed: " + getResponseDesc(response));
                return response;
            } else {
                logError("getOffers() returned a bundle with neither an error nor a detail list.");
                return IAPMANAGER_BAD_RESPONSE;
            }
        }

        ArrayList<String> responseList = descriptionBundle.getStringArrayList(RESPONSE_OFFER_LIST);
        // One malformed offer JSON throws JSONException. queryInventory() turns that into
        // IAPMANAGER_BAD_RESPONSE.
        for (String thisResponse : responseList) {
            Offer d = Offer.fromJSONObject(new JSONObject(thisResponse));
            logDebug("Got Offer: sku=" + d.getSku() + ", offerId=" + d.getOfferId());
            result_offers.add(d);
        }

        return IAPMANAGER_RESULT_OK;
    }

    private void handleLoginActivityResult(int resultCode, Intent data) {
        if (data == null) {
            logError("Null data in IAPManager activity result.");
            IAPResult result = new IAPResult(IAPMANAGER_BAD_RESPONSE,
                "Null data in IAPManager result");
            if (mLoginListener != null) {
                mLoginListener.onLoginFinished(result, null);
            }
            return;
        }

        int responseCode = getResponseCodeFromIntent(data);
        String userData = data.getStringExtra(RESPONSE_USER);

        // Success requires both the Activity result and the service response code to be OK.
        if (resultCode == Activity.RESULT_OK && responseCode == IAPMANAGER_RESULT_OK) {
            logDebug("Successful result code from login activity.");
            logDebug("userData: " + userData);
            logDebug("Extras: " + data.getExtras());

            if (userData == null) {
                logError("BUG: userData is null.");
                IAPResult result = new IAPResult(IAPMANAGER_BAD_RESPONSE,
                    "IAPManager returned null user data.");
                if (mLoginListener != null) {
                    mLoginListener.onLoginFinished(result, null);
                }
                return;
            }

            User user;
            try {
                user = User.fromJSONObject(new JSONObject(userData));
            } catch (JSONException e) {
                logError("Failed to parse user data.", e);
                IAPResult result = new IAPResult(IAPMANAGER_BAD_RESPONSE,
                    "Failed to parse user data.");
                if (mLoginListener != null) {
                    mLoginListener.onLoginFinished(result, null);
                }
                return;
            }

            if (mLoginListener != null) {
                mLoginListener.onLoginFinished(
                    new IAPResult(IAPMANAGER_RESULT_OK, "Success"),
                    user);
            }

        } else {
            logDebug("Login failed" +
                " - Result code:" + resultCode
                + ", Response:" + getResponseDesc(responseCode));
            IAPResult result = new IAPResult(responseCode, null);
            if (mLoginListener != null) {
                mLoginListener.onLoginFinished(result, null);
            }
            return;
        }
    }

    private void handlePurchaseActivityResult(int resultCode, Intent data) {
        if (data == null) {
            logError("Null data in IAPManager activity result.");
            IAPResult result = new IAPResult(IAPMANAGER_BAD_RESPONSE,
                "Null data in IAPManager result");
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFinished(result, null);
            }
            return;
        }

        int responseCode = getResponseCodeFromIntent(data);

        // Success requires both the Activity result and the service response code to be OK. The
        // entitlements in the extras are then verified like queried ones.
        if (resultCode == Activity.RESULT_OK && responseCode == IAPMANAGER_RESULT_OK) {
            logDebug("Successful result code from purchase activity.");
            logDebug("Extras: " + data.getExtras());

            ArrayList<String> entitlementString = data.getStringArrayListExtra(ENTITLEMENT_LIST);
            ArrayList<String> signatureString =
                data.getStringArrayListExtra(ENTITLEMENT_SIGNATURE_LIST);
            List<Entitlement> entitlements = new ArrayList<Entitlement>();

            try {
                IAPResult parseResult = parseEntitlements(entitlementString, signatureString,
                    entitlements);

                // A verification or format failure is passed on to the listener with a null
                // entitlement list.
                if (!parseResult.isSuccess()) {
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onPurchaseFinished(parseResult, null);
                    }
                    return;
                }

            } catch (JSONException e) {
                logError("Failed to parse purchase data.", e);
                IAPResult result = new IAPResult(IAPMANAGER_BAD_RESPONSE,
                    "Failed to parse purchase data.");
                if (mPurchaseListener != null) {
                    mPurchaseListener.onPurchaseFinished(result, null);
                }
                return;
            }

            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFinished(new IAPResult(IAPMANAGER_RESULT_OK, "Success"),
                    entitlements);
            }
        } else {
            logDebug("purchase failed" +
                " - Result code:" + resultCode
                + ", Response:" + getResponseDesc(responseCode));
            IAPResult result = new IAPResult(responseCode, null);
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFinished(result, null);
            }
            return;
        }
    }

    /**
     * Returns a failure result for a null list, a size mismatch or a bad signature, and throws
     * JSONException only for an unparseable payload.
     */
    private IAPResult parseEntitlements(ArrayList<String> ownedEntitlements,
        ArrayList<String> signatureList, List<Entitlement> entitlements)
        throws JSONException {
        if (ownedEntitlements == null || signatureList == null) {
            logError("BUG: entitlement or signature list is null.");
            return new IAPResult(IAPMANAGER_BAD_RESPONSE,
                "IAP returned null entitlement or signature list.");
        }

        // Payloads and signatures are paired by index, so both lists must have the same length and
        // the same order.
        if (ownedEntitlements.size() != signatureList.size()) {
            logError("BUG: entitlement and signature size don't match.");
            return new IAPResult(IAPMANAGER_BAD_RESPONSE,
                "Entitlement size and signature size does not match.");
        }

        // Collected separately so the caller's list is left unchanged if any signature in this
        // batch fails.
        List<Entitlement> buyedEntitlements = new ArrayList<Entitlement>();
        for (int i = 0; i < ownedEntitlements.size(); ++i) {
            String entitlementPayload = ownedEntitlements.get(i);
            String sig = signatureList.get(i);

            // Each payload is verified against the public key before it is parsed. One bad entry
            // rejects the whole batch.
            if (!Security.verifyPayload(mPublicKeyBase64, entitlementPayload, sig)) {
                logError("Fail to verify entitlement signature.");
                return new IAPResult(IAPMANAGER_VERIFICATION_FAILED,
                    "Failed to verify the signature.");
            }

            buyedEntitlements.add(Entitlement.fromPayload(entitlementPayload, signatureList.get(i)));
        }

        // Appended only after every entry in this batch passed verification and parsing.
        entitlements.addAll(buyedEntitlements);
        return new IAPResult(IAPMANAGER_RESULT_OK, null);
    }

    /**
     * Handles ServiceConnection
     */
    private class IAPServiceConnection implements ServiceConnection {
        private OnSetupFinishedListener listener;

        public IAPServiceConnection(OnSetupFinishedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logDebug("Purchase service disconnected.");
            disconnectToService();
            connectToService(null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connections that arrive after dispose() are ignored, so no listener runs on a
            // disposed object.
            if (mDisposed) {
                return;
            }
            logDebug("Purchase service connected.");
            mService = IInAppPurchaseService.Stub.asInterface(service);
            // After setup has succeeded, a reconnect only refreshes mService. The support check
            // and the setup callback run once.
            if (!mSetupDone) {
                // Check for in-app purchase support
                String packageName = mContext.getPackageName();
                try {
                    logDebug("Checking for in-app purchase support");

                    int response = mService.isIAPSupported(mVersion, packageName, ITEM_TYPE_INAPP);
                    // On failure, mSetupDone stays false, so every other public call throws
                    // IllegalStateException until setup succeeds.
                    if (response != IAPMANAGER_RESULT_OK) {
                        if (listener != null)
                            listener.onSetupFinished(new IAPResult(response,
                                "Error checking for IAP support."));
                        mSubscriptionsSupported = false;
                        return;
                    } else {
                        logDebug("IAP supported for " + packageName);
                    }

                    // Set before the success callback runs, so the listener may immediately call
                    // methods guarded by checkSetupDone().
                    mSetupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) {
                        listener.onSetupFinished(new IAPResult(IAPMANAGER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app purchase."));
                    }
                    logError(e);
                    return;
                }

                if (listener != null) {
                    listener.onSetupFinished(new IAPResult(IAPMANAGER_RESULT_OK, "Setup successful."));
                }
            }
        }
    }

    private boolean connectToService(OnSetupFinishedListener listener) {
        boolean ret = false;

        logDebug("Connecting to the IAP service");

        // Build the Intent to connect
        Intent serviceIntent = new Intent(SERVICE_INTENT_ACTION);
        // Limits the intent to the store package, so only that package's service can match.
        serviceIntent.setPackage(SERVICE_PACKAGE_NAME);

        // Check with the Package Manager that the service exists
        List<ResolveInfo> list =
            mContext.getPackageManager().queryIntentServices(serviceIntent, 0);

        // Binding is attempted only if the service resolves. A false return makes startSetup()
        // report RESULT_PURCHASE_UNAVAILABLE synchronously instead of waiting for a connection.
        if (list != null && !list.isEmpty()) {
            // A failed setup leaves its connection bound; it is unbound before a retry replaces it.
            disconnectToService();
            mServiceConn = new IAPServiceConnection(listener);
            ret = mContext.bindService(serviceIntent, mServiceConn,
                Context.BIND_AUTO_CREATE);
        }

        return ret;
    }

    private void disconnectToService() {
        if (mServiceConn != null) {
            logDebug("Unbinding from service.");
            // Guards against use after dispose(), when mContext has already been cleared.
            if (mContext != null) {
                mContext.unbindService(mServiceConn);
                mServiceConn = null;
            }
        }
    }

    /**
     * Starts the single background thread that runs every async query, consume and getUser task,
     * so those tasks run one at a time in the order they were posted. The Looper exists only after
     * the thread has run Looper.prepare(), so the caller must wait for it.
     */
    private void startLooper() {
        final Semaphore semaphore = new Semaphore(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mBackgroundLooper = Looper.myLooper();
                // Released only after mBackgroundLooper is assigned and before loop(), because
                // loop() does not return until endLooper() quits this Looper.
                semaphore.release();
                Looper.loop();
            }
        }).start();
        try {
            // Blocks the caller until the background thread has published mBackgroundLooper.
            // Without this wait, an async call made right after setup could build a Handler on a
            // null Looper. If the wait is interrupted, the Looper may not be set yet.
            semaphore.acquire();
        } catch (InterruptedException e) {
            logError("Exception in startLooper", e);
        }
    }

    private void endLooper() {
        if (mBackgroundLooper != null) {
            // Quitting drops any tasks still queued on the background thread, so async requests
            // pending at dispose time never call their listeners.
            mBackgroundLooper.quit();
            mBackgroundLooper = null;
        }
    }

    void logDebug(String msg) {
        // Only debug messages are gated by this flag. Errors and warnings are always logged.
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    void logError(String msg) {
        Log.e(mDebugTag, "IAP error: " + msg);
    }

    void logError(String msg, Throwable ex) {
        Log.e(mDebugTag, "IAP error: " + msg, ex);
    }

    void logError(Throwable ex) {
        Log.e(mDebugTag, "IAP error\n: ", ex);
    }

    void logWarn(String msg) {
        Log.w(mDebugTag, "IAP warning: " + msg);
    }
}
