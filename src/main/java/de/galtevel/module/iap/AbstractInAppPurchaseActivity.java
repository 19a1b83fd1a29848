/*
 * Base activity that runs an in-app billing flow through a PurchaseManager and reports each stage
 * to subclass hooks. onCreate checks that the Play Store billing service resolves. If the subclass
 * enables IAP, it creates the manager, starts asynchronous setup, then queries owned items,
 * consuming the consumable SKU if it is owned. buyProductAction launches a purchase whose result
 * returns through onActivityResult into the manager, then the purchase delegate, then the consume
 * delegate, which provisions content and clears the wait screen. All delegates share the
 * purchaseManager field, which onDestroy disposes and nulls.
 */
package de.galtevel.module.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import de.galtevel.module.iap.impl.IAPProduct;
import de.galtevel.module.iap.utils.ManagerResult;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class AbstractInAppPurchaseActivity extends Activity {

    // SKU of the consumable product
    protected abstract String getSkuConsumable();

    // Whether alert dialogs are shown
    public boolean isDebugEnabled() {
        // With this default, alert shows nothing, so subclasses must override it to see failure
        // dialogs.
        return false;
    }

    // Request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // The helper object
    private PurchaseManager purchaseManager;

    // The product in app billing module delegate, used in manager.queryInventoryAsync
    PurchaseManager.QueryPurchaseFinishedDelegate loadProductsDelegate = new PurchaseManager.QueryPurchaseFinishedDelegate() {
    	// Each branch reports an empty set to productSetAvailable. Only the branch with no owned
    	// consumable hides the wait screen here; when the consumable is owned, the consume
    	// callback hides it later.
    	public void onQueryProductListFinished(ManagerResult result, PurchaseProductList productList) {
            Log.d("InAppPurchaseActivity", "Query purchaseProductList finished.");
            if (result.isFailure()) {
                alert("Failed to query purchaseProductList: " + result);
                productSetAvailable(Collections.<IAPProduct>emptySet());
                return;
            }
            Log.d("InAppPurchaseActivity", "Query purchaseProductList was successful.");
            if (productList.hasPurchase(getSkuConsumable())) {
                Log.d("InAppPurchaseActivity", String.format("SKU_CONSUMABLE %s available.", getSkuConsumable()));
                // The owned purchase goes through the same consume delegate as a fresh purchase,
                // so it is provisioned through loadIAPContent on success.
                purchaseManager.consumeAsync(productList.getPurchase(getSkuConsumable()), consumeFinishedDelegate);
                productSetAvailable(Collections.<IAPProduct>emptySet());
            } else {
                setWaitScreen(false);
                Log.d("InAppPurchaseActivity", "Initial purchaseProductList query finished; enabling main UI.");
                productSetAvailable(Collections.<IAPProduct>emptySet());
            }
        }
    };

    // Callback for when a purchase is finished
    PurchaseManager.PurchasedDoneDelegate purchasedDoneDelegate = new PurchaseManager.PurchasedDoneDelegate() {
        public void onIapPurchaseFinished(ManagerResult result, Purchase purchase) {
            Log.d("InAppPurchaseActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            // A failed purchase ends the flow here, so the wait screen shown by buyProductAction
            // has to be cleared before returning.
            if (result.isFailure()) {
                alert("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            Log.d("InAppPurchaseActivity", "Purchase successful.");

            // Only the consumable SKU is consumed here, and its consume callback is what clears
            // the wait screen; any other product clears it at once.
            if (purchase.getSku().equals(getSkuConsumable())) {
                // bought the consumable product, so consume it.
                Log.d("InAppPurchaseActivity", String.format("Purchase is %s. Starting consumption.", getSkuConsumable()));
                purchaseManager.consumeAsync(purchase, consumeFinishedDelegate);
            } else {
                setWaitScreen(false);
            }
        }
    };

    // Called when consumption is complete
     PurchaseManager.OnConsumeFinishedDelegate consumeFinishedDelegate = new PurchaseManager.OnConsumeFinishedDelegate() {
        // Reached from both the inventory path and the purchase path. Success provisions the
        // purchase, while failure only alerts, and in either case the wait screen is hidden last.
        public void onConsumeFinished(Purchase purchase, ManagerResult result) {
            Log.d("InAppPurchaseActivity", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("InAppPurchaseActivity", "Consumption successful. Provisioning.");
                loadIAPContent(purchase);
            }
            else {
                alert("Error while consuming: " + result);
            }
            setWaitScreen(false);
            Log.d("InAppPurchaseActivity", "End consumption flow.");
        }
    };
    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        Log.d("InAppPurchaseActivity", "Destroying Purchase manager. ");

        // The manager exists only if IAP was enabled and billing resolved in onCreate, so null is
        // tolerated. Nulling it makes a later onActivityResult fall through to super.
        if (purchaseManager != null)
            purchaseManager.dispose();
        purchaseManager = null;

        super.onDestroy();
    }

    protected abstract void setWaitScreen(boolean set);

    protected abstract void productSetAvailable(Set<IAPProduct> availableProducts);

    /**
     * Returns true when at least one service answers the billing bind intent restricted to the
     * Play Store package. An empty list, for example on a device without that store, gives false.
     */
    protected static boolean isBillingAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        //Check the InAppBilling service of the GooglePlayStore can be resolved
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
        return list.size() > 0;
    }

    public boolean isBillingAvailable() {
        return isBillingAvailable(this);
    }

    protected abstract boolean isIapEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Availability is logged even when IAP is disabled, but the manager is created only when
        // both checks pass.
        boolean billingAvailable = isBillingAvailable(this);
        if (billingAvailable) {
            Log.i("AbstractInAppPurchaseActivity", "package billing available");
        } else {
            Log.e("AbstractInAppPurchaseActivity", "package billing is not available");
        }
        if (!isIapEnabled()) {
            return;
        }
        if (billingAvailable) {
            purchaseManager = new PurchaseManager(this, getBase64EncodedPublicKey());

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d("AbstractInAppPurchaseActivity.onCreate", "Starting setup.");
            // Setup is asynchronous, so the inventory query is issued from its callback rather
            // than right after this call.
            purchaseManager.startSetup(new PurchaseManager.InAppInitializationDoneDelegate() {
				@Override
				public void onInitializationDone(ManagerResult result) {
                Log.d("AbstractInAppPurchaseActivity.onCreate", "Setup finished.");

                // On setup failure no query runs, so productSetAvailable is never called for this
                // activity.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    alert("Error: Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("InAppPurchaseActivity", "Setup successful. Querying product set.");
				// The qualified outer reference is needed because, inside the anonymous delegate,
				// this refers to the delegate itself.
				purchaseManager.queryInventoryAsync(AbstractInAppPurchaseActivity.this.loadProductsDelegate);
				}
            });
        }
    }

    public void buyProductAction(String sku) {
    	// Passes a null postfix, which the overload turns into an empty developer payload.
    	buyProductAction(sku, null);
    }
    
    public void buyProductAction(String sku, String developerPayloadPostFix) {
        // Repeats onCreate's conditions, since purchaseManager is built only when both held.
        // Without this guard, the launch call below would hit a null manager.
        if (!isIapEnabled() || !isBillingAvailable(this)) {
            return;
        }
        Log.d("InAppPurchaseActivity", "Buy issue button clicked.");
        // Shown before launching. The purchase delegate clears it on failure or for a
        // non-consumable SKU; otherwise the consume delegate clears it.
        setWaitScreen(true);
        Log.d("InAppPurchaseActivity", String.format("Launching purchase flow for product: %s", sku));
        // RC_REQUEST tags the purchase result so the manager can recognise it when
        // onActivityResult hands it over.
        purchaseManager.launchPurchaseFlow(this, sku, RC_REQUEST, purchasedDoneDelegate, developerPayloadPostFix == null ? "" : developerPayloadPostFix);
    }

    protected abstract String getBase64EncodedPublicKey();

    protected abstract void loadIAPContent(Purchase purchase);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With IAP disabled no manager exists, so every result goes straight to the framework.
        if (!isIapEnabled()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The manager gets the first chance at each result. When it is missing or returns false,
        // the result is passed to super.
        Log.d("InAppPurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (purchaseManager == null || !purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("InAppPurchaseActivity", "onActivityResult handled by IAPUtil.");
        }
    }

    private void alert(String message) {
        // Outside debug mode the message is dropped, and the failure paths that call this log
        // nothing else about the error.
        if (isDebugEnabled()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        }
    }
}
