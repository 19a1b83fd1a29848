/*
 * Drives in-app purchases over a bound billing service. startSetup has to come first: its
 * connection callback stores the service that every other call reads, and until then they report
 * billing unavailable. queryInventoryAsync and consumeAsync snapshot that service, make the
 * blocking call on a new thread and post the delegate to the main looper. launchPurchaseFlow
 * starts the buy intent and stores the request code and delegate, which handleActivityResult uses
 * once to finish the flow. dispose unbinds and clears that shared state.
 */
package de.galtevel.module.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import de.galtevel.module.iap.utils.IAPException;
import de.galtevel.module.iap.utils.ManagerResult;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3): setup, owned products, purchase flow, consume.
 * Every purchase must carry a valid signature of the given public key, else it counts as a failure.
 */
public class PurchaseManager extends AbstractPurchaseManager {

    public interface InAppInitializationDoneDelegate {
        void onInitializationDone(ManagerResult result);
    }

    public interface QueryPurchaseFinishedDelegate {
        void onQueryProductListFinished(ManagerResult result, PurchaseProductList productList);
    }

    public interface PurchasedDoneDelegate {
        void onIapPurchaseFinished(ManagerResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedDelegate {
        void onConsumeFinished(Purchase purchase, ManagerResult result);
    }

    /**
     * Passed as the API version to every service call, so the isBillingSupported check in setup
     * covers exactly what later calls use.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the billing service's bundles and result intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases returns owned items in pages, and a non-empty token under this key asks for the
     * next one.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper so that delegates of the worker-thread calls run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and cleared on disconnect or in dispose; null means the service is
     * not usable.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    // The running purchase flow
    private int requestCode;
    private PurchasedDoneDelegate purchasedDoneDelegate;

    /**
     * Only the application context is kept, so the manager holds no reference to the activity it
     * was created with.
     */
    public PurchaseManager(AbstractInAppPurchaseActivity activity, String base64PublicKey) {
        this.context = activity.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items.
     */
    public void startSetup(final InAppInitializationDoneDelegate delegate) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.d("PurchaseManager.startSetup", String.format("Billing service connected: %s", name));
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface gives null for a null binder, which is reported as billing
                // unavailable.
                if (service == null) {
                    delegate.onInitializationDone(new ManagerResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "No billing service bound."));
                    return;
                }
                int response;
                try {
                    // Returns 0 when in-app items are supported; any other value is passed on
                    // unchanged as the result code.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = MANAGER_ERROR_REMOTE_EXCEPTION;
                }
                delegate.onInitializationDone(new ManagerResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("PurchaseManager.startSetup", String.format("Billing service disconnected: %s", name));
                // After this, calls that read service report billing unavailable until
                // onServiceConnected sets it again.
                service = null;
            }
        };

        // The package is set so the bind intent is explicit, as bindService requires on current
        // Android versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection exists, so the field is cleared and dispose
        // will not unbind it.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            delegate.onInitializationDone(new ManagerResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the owned products off the UI thread; the delegate is called on the UI thread.
     */
    public void queryInventoryAsync(final QueryPurchaseFinishedDelegate delegate) {
        // Read on the calling thread so the worker keeps using this instance even if a disconnect
        // clears the field meanwhile.
        final IInAppBillingService billingService = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ManagerResult result;
                PurchaseProductList productList = null;
                try {
                    // A failure leaves productList null, so the delegate gets the error code
                    // together with a null list.
                    productList = queryPurchases(billingService);
                    result = new ManagerResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IAPException e) {
                    result = e.getResult();
                }
                final ManagerResult finalResult = result;
                final PurchaseProductList finalProductList = productList;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onQueryProductListFinished(finalResult, finalProductList);
                    }
                });
            }
        }).start();
    }

    private PurchaseProductList queryPurchases(IInAppBillingService billingService) throws IAPException {
        // Thrown as IAPException so the missing service reaches the delegate through the same
        // catch as other failures.
        if (billingService == null) {
            throw new IAPException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
        }
        PurchaseProductList productList = new PurchaseProductList();
        String continuationToken = null;
        // The first call passes a null token, and each page's purchases go into the same list
        // until no token comes back.
        do {
            Bundle ownedItems;
            try {
                ownedItems = billingService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
                        continuationToken);
            } catch (RemoteException e) {
                throw new IAPException(MANAGER_ERROR_REMOTE_EXCEPTION, "Remote exception while querying owned items.", e);
            }
            // getInt gives 0, which equals OK, when the key is absent.
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IAPException(response, "Error querying owned items.");
            }
            ArrayList<String> dataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so unequal lengths reject the whole
            // response.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new IAPException(MANAGER_ERROR_BAD_RESPONSE, "Owned items response misses its lists.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // verifiedPurchase throws for a single bad item, which ends the whole query: the
                // delegate then gets that error and no list.
                productList.addPurchase(verifiedPurchase(dataList.get(i), signatureList.get(i)));
            }
            continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return productList;
    }

    /**
     * Gets the buy intent of the SKU and starts it; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(AbstractInAppPurchaseActivity activity, String sku, int requestCode,
            PurchasedDoneDelegate delegate, String developerPayload) {
        if (service == null) {
            delegate.onIapPurchaseFinished(new ManagerResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
                    developerPayload);
            // A code other than OK, for example 7 for an item already owned, goes to the delegate
            // and no intent is started.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e("PurchaseManager.launchPurchaseFlow", String.format("No buy intent for %s: %s", sku,
                        getResponseDesc(response)));
                delegate.onIapPurchaseFinished(new ManagerResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent starts so that handleActivityResult can match the result.
            // The activity's result for this request code has to reach handleActivityResult, or
            // the delegate is never called.
            this.requestCode = requestCode;
            this.purchasedDoneDelegate = delegate;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same request code is not taken for this
            // failed flow.
            purchasedDoneDelegate = null;
            delegate.onIapPurchaseFinished(new ManagerResult(MANAGER_ERROR_SEND_INTENT_FAILED,
                    "Failed to send the buy intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent throws this, before requestCode and the delegate are stored, so
            // there is nothing to reset.
            delegate.onIapPurchaseFinished(new ManagerResult(MANAGER_ERROR_REMOTE_EXCEPTION,
                    "Remote exception while starting the purchase flow."), null);
        }
    }

    /**
     * Finishes the purchase flow from the buy intent's result. Returns false for results of other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves other request codes to the activity. It also returns false when
        // no flow is pending, for example after dispose or a finished flow.
        if (requestCode != this.requestCode || purchasedDoneDelegate == null) {
            return false;
        }
        PurchasedDoneDelegate delegate = purchasedDoneDelegate;
        // Cleared before the delegate runs, so each flow is finished at most once even if the same
        // result arrives twice.
        purchasedDoneDelegate = null;

        ManagerResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new ManagerResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new ManagerResult(MANAGER_ERROR_BAD_RESPONSE,
                    String.format("Unknown purchase result %d.", resultCode));
        } else {
            // A missing response extra is read as OK, and the purchase then rests on the data and
            // signature alone.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new ManagerResult(response, "Problem purchasing item.");
            } else {
                try {
                    // Either extra may be null, and verifiedPurchase turns that into
                    // MANAGER_ERROR_BAD_RESPONSE.
                    purchase = verifiedPurchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                            data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                    result = new ManagerResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                } catch (IAPException e) {
                    result = e.getResult();
                }
            }
        }
        // The delegate runs on the thread that calls handleActivityResult, not through uiHandler.
        delegate.onIapPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes the purchase off the UI thread; the delegate is called on the UI thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedDelegate delegate) {
        // Snapshot taken for the same reason as in queryInventoryAsync.
        final IInAppBillingService billingService = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ManagerResult result;
                if (billingService == null) {
                    result = new ManagerResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
                } else {
                    try {
                        // The returned code goes to the delegate unchanged (0 means consumed), and
                        // the message names the SKU whatever the outcome.
                        int response = billingService.consumePurchase(API_VERSION, context.getPackageName(),
                                purchase.getToken());
                        result = new ManagerResult(response, String.format("Consume of %s", purchase.getSku()));
                    } catch (RemoteException e) {
                        result = new ManagerResult(MANAGER_ERROR_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final ManagerResult finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds only when startSetup's bind succeeded. Clearing the delegate makes a later purchase
     * result return false, but worker threads already started keep their own service reference.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchasedDoneDelegate = null;
    }

    // A purchase counts only when the store's signature of its data verifies with the public key.
    private Purchase verifiedPurchase(String purchaseData, String signature) throws IAPException {
        // Nulls are rejected before verify, which would otherwise fail on them.
        if (purchaseData == null || signature == null) {
            throw new IAPException(MANAGER_ERROR_BAD_RESPONSE, "Purchase data or signature missing.");
        }
        // The signature is checked before parsing, so unverified data never becomes a Purchase
        // object.
        if (!verify(purchaseData, signature)) {
            throw new IAPException(MANAGER_ERROR_VERIFICATION_FAILED,
                    String.format("Signature does not verify for purchase %s", purchaseData));
        }
        try {
            return new Purchase(purchaseData);
        } catch (JSONException e) {
            // Data that verifies but is not JSON counts as a bad response, not as a verification
            // failure.
            throw new IAPException(MANAGER_ERROR_BAD_RESPONSE, "Purchase data is no JSON.", e);
        }
    }

    private boolean verify(String signedData, String signature) {
        try {
            // The public key is decoded and built anew on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            // SHA1withRSA is checked over the UTF-8 bytes of the data string exactly as received,
            // so any change to that text fails the check.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e("PurchaseManager.verify", String.format("Signature check failed: %s", e));
            return false;
        }
    }
}
