/*
 * Stand-in for the store's in-app billing service (Google Play, intent
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending"); Play is not
 * rebuilt. It answers unpaid: it owns nothing, sells nothing (a buy is not completed) and so knows no
 * purchase token to consume. It has no switch to paid: only test code may answer paid, by subclassing it
 * and overriding the protected answers.
 */
package stubs.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingStandInService extends Service {

    // Response codes and bundle keys of the billing API 3
    protected static final int RESULT_OK = 0;
    protected static final int RESULT_BILLING_UNAVAILABLE = 3;
    protected static final int RESULT_ITEM_UNAVAILABLE = 4;
    protected static final int RESULT_ITEM_NOT_OWNED = 8;
    protected static final String RESPONSE_CODE = "RESPONSE_CODE";
    protected static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    protected static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    protected static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return BillingStandInService.this.isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            return BillingStandInService.this.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return BillingStandInService.this.getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BillingStandInService.this.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // API 3 with in-app items is supported.
    protected int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    // Sells nothing: no buy intent, the item is unavailable here.
    protected Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Log.i("BillingStandInService.getBuyIntent", String.format("%s for %s not sold (payload %s)", sku,
                packageName, developerPayload));
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        return bundle;
    }

    // Owns nothing: empty lists.
    protected Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return bundle;
    }

    // Owns nothing, so every token is unknown.
    protected int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i("BillingStandInService.consumePurchase", String.format("Unknown token %s", purchaseToken));
        return RESULT_ITEM_NOT_OWNED;
    }
}
