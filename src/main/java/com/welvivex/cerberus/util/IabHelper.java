/*
 * Wraps the store's in-app billing service for the app. startSetup binds the service and, once it
 * connects, checks billing for one-time items and for subscriptions; setupDone becomes true only
 * when the one-time check passes and no remote call fails, and queryInventory and consume rely on
 * that flag. Owned purchases are read page by page into an Inventory. A purchase screen's result
 * comes back through handleActivityResult, which matches the stored requestCode and hands an
 * IabResult and a Purchase to purchaseListener. Codes from 0 up follow the store's numbering,
 * codes from -1001 down are the helper's own, and getResponseDesc names both kinds.
 */
package com.welvivex.cerberus.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the app store's billing service: binds it, learns whether subscriptions are supported,
 * reads the owned purchases and turns the store's response codes and activity results into
 * IabResults. The purchase flow is driven by its caller through the public fields. Purchase
 * signatures are checked by the licence server, which gets them with the signed data.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    /**
     * Indexed directly by a store response code: splitting on "/" gives nine entries, so code 7
     * reads "Item Already Owned".
     */
    private static final String[] STORE_CODES = ("OK/User canceled/Service unavailable/Billing unavailable/"
            + "Item unavailable/Developer error/Error/Item Already Owned/Item not owned").split("/");
    /**
     * Indexed by -1000 minus a helper code, so -1001 gives index 1, "Remote exception", and -1005
     * gives "User canceled".
     */
    private static final String[] HELPER_CODES = ("OK/Remote exception/Bad response/Verification failed/"
            + "Send intent failed/User canceled/Unknown purchase response/Missing token/Unknown error/"
            + "Subscriptions not available/Invalid consumption attempt").split("/");

    public boolean debugLogging = true;
    public boolean subscriptionsSupported;
    public IInAppBillingService billingService;
    public Context context;
    /**
     * The caller must set this before the purchase screen starts, because handleActivityResult
     * ignores any result whose request code differs.
     */
    public int requestCode;
    public OnPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;

    /**
     * True only after a successful setup and until dispose; checkSetupDone and queryInventory
     * refuse to work while it is false.
     */
    private boolean setupDone;
    private String asyncOperation;
    private ServiceConnection serviceConnection;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the store's billing service, when the device has one, and reports whether billing
     * works.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // No matching service means no store billing on this device: the listener gets code 3 at
        // once and nothing is bound.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        // The listener is called from this connection's callback, so setup finishes
        // asynchronously, after bindService has returned.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // A nonzero code here is passed to the listener unchanged and leaves setupDone
                    // false.
                    int response = billingService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        listener.onSetupFinished(new IabResult(response, "Billing v3 not supported."));
                        return;
                    }
                    // Version 5 is the first that replaces one subscription with another.
                    subscriptionsSupported = billingService.isBillingSupported(5, packageName, "subs") == 0;
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(-1001, "RemoteException while setting up billing."));
                    return;
                }
                // Set before the listener runs, so a listener that reads the inventory right away
                // passes the setup check.
                setupDone = true;
                listener.onSetupFinished(new IabResult(0, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Clearing the flag makes later consume and queryInventory calls fail until setup runs
        // again; a second dispose finds no connection and skips the unbind.
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        billingService = null;
        purchaseListener = null;
    }

    /**
     * Throws an unchecked exception, unlike queryInventory, which reports the same state as an
     * IabException with code 3.
     */
    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up, so " + operation + " cannot run.");
        }
    }

    /**
     * Each start must be matched by endAsyncOperation, or every later start throws and names the
     * operation still recorded.
     */
    public void startAsyncOperation(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException(operation + " cannot start while " + asyncOperation + " runs.");
        }
        asyncOperation = operation;
    }

    public void endAsyncOperation() {
        asyncOperation = null;
    }

    /**
     * Reads the owned purchases, subscriptions included where they are supported.
     */
    public Inventory queryInventory() throws IabException {
        if (!setupDone) {
            throw new IabException(new IabResult(3, "Billing is not set up."));
        }
        Inventory inventory = new Inventory();
        try {
            // Both item types fill the same inventory, keyed by sku, so a subscription with the
            // same sku as a one-time item replaces it.
            readPurchases(inventory, "inapp");
            if (subscriptionsSupported) {
                readPurchases(inventory, "subs");
            }
        } catch (RemoteException e) {
            // Remote and JSON failures become codes -1001 and -1002; a store error from
            // readPurchases passes out with the store's own code.
            throw new IabException(new IabResult(-1001, "Remote exception while reading purchases."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(-1002, "Bad purchase data."));
        }
        return inventory;
    }

    private void readPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        // The first page is requested with a null token; each reply's token requests the next
        // page, and a null or empty token ends the loop.
        String continuationToken = null;
        do {
            Bundle owned = billingService.getPurchases(3, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != 0) {
                throw new IabException(new IabResult(response, "Error reading purchases."));
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel: entry i of one belongs to entry i of the
            // other.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
    }

    public void consume(Purchase purchase) throws IabException {
        checkSetupDone("consume");
        try {
            // The store identifies the purchase by its token, not its sku; a nonzero reply becomes
            // an IabException that carries the store's code.
            int response = billingService.consumePurchase(3, context.getPackageName(), purchase.token);
            if (response != 0) {
                throw new IabException(new IabResult(response, "Error consuming " + purchase.sku));
            }
        } catch (RemoteException e) {
            throw new IabException(new IabResult(-1001, "Remote exception while consuming " + purchase.sku));
        }
    }

    /**
     * Hands the result of the store's purchase screen to the purchase listener; false for a
     * request code that the purchase flow did not use.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        IabResult result;
        Purchase purchase = null;
        Bundle extras = data != null ? data.getExtras() : null;
        // With no extras, or no RESPONSE_CODE among them, the response counts as 0.
        int response = extras != null ? getResponseCodeFromBundle(extras) : 0;
        String purchaseData = extras != null ? extras.getString("INAPP_PURCHASE_DATA") : null;
        // The checks run in order, so cancellation wins: RESULT_CANCELED with RESPONSE_CODE 1
        // still yields -1005 rather than the store's code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (extras == null) {
            result = new IabResult(-1002, "No data in the purchase result.");
        } else if (response != 0) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            result = new IabResult(-1006, "Unknown purchase response.");
        } else {
            try {
                purchase = new Purchase(purchaseData, extras.getString("INAPP_DATA_SIGNATURE"));
                result = new IabResult(0, "Success");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Bad purchase data.");
            }
        }
        // Without a listener the result is dropped, yet true is still returned because the request
        // code matched.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    public int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // A missing code counts as success; the Number cast accepts both Integer and Long values
        // in the bundle.
        return code == null ? 0 : ((Number) code).intValue();
    }

    /**
     * The code and its meaning: the store's codes from 0, the helper's own from -1000 down.
     */
    public static String getResponseDesc(int code) {
        // For code 3, STORE_CODES gives "3:Billing unavailable"; for -1006, helperIndex is 6 and
        // the result is "-1006:Unknown purchase response"; a code in neither range reads
        // "Unknown".
        int helperIndex = -1000 - code;
        String text = code >= 0 && code < STORE_CODES.length ? STORE_CODES[code]
                : helperIndex > 0 && helperIndex < HELPER_CODES.length ? HELPER_CODES[helperIndex] : "Unknown";
        return code + ":" + text;
    }

    public void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }
}
