/*
 * Concrete purchase screen that inflates the main layout and supplies the hooks the base activity
 * calls. Because isIapEnabled returns false, the base onCreate returns before building a purchase
 * manager, and buyProductAction returns at once. As a result, the key, SKU, content and
 * product-set hooks below are not reached through those paths, and activity results go straight to
 * the framework.
 */
package de.galtevel.activity;

import android.os.Bundle;
import android.view.View;

import de.galtevel.module.iap.AbstractInAppPurchaseActivity;
import de.galtevel.module.iap.Purchase;
import de.galtevel.module.iap.impl.IAPProduct;
import de.galtevel.neckarquelle.R;

import java.util.Set;

public class PurchaseActivity  extends AbstractInAppPurchaseActivity {
 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any setWaitScreen call, since that method looks up
        // progressView in it.
        setContentView(R.layout.main);
    }

    @Override
    protected void setWaitScreen(boolean set) {
        // GONE rather than INVISIBLE removes the progress view from layout while no purchase or
        // consume is pending.
        findViewById(R.id.progressView).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void loadIAPContent(Purchase purchase) {
    	
    }

    @Override
    protected boolean isIapEnabled() {
        return false;
    }

    @Override
    protected String getBase64EncodedPublicKey() {
        return "base 64 api public key";
    }

    @Override
    protected String getSkuConsumable() {
    	return "purchase.product.id";
    }

    @Override
    protected void productSetAvailable(Set<IAPProduct> availableProducts) {
    }
    
}
