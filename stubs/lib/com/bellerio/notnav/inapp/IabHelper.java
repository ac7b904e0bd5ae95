// Stand-in for Play billing's helper (a billing service, not rebuilt here). Nothing is paid for:
// a purchase fails and the inventory is empty, unless a test's own call to setPaid marks a SKU.
package com.bellerio.notnav.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Answers every call at once on the caller's thread, from one static set of paid SKUs shared by
 * all instances, whereas the real helper binds to the billing service and reports query and
 * consume results later. The constructor ignores its key, so nothing is verified, and a purchase
 * starts no activity.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final Set<String> sPaid = new HashSet<String>();
    private int mRequestCode = -1;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the billing service answers that this SKU has been paid for. */
    public static void setPaid(String sku) {
        sPaid.add(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "setup"));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        if (sPaid.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(true, "purchased " + sku), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false, "not paid: " + sku), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == mRequestCode;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : sPaid) {
            inventory.mPurchases.put(sku, new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new IabResult(true, "inventory"), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchase != null && sPaid.remove(purchase.getSku())) {
            listener.onConsumeFinished(purchase, new IabResult(true, "consumed " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(false, "nothing to consume"));
        }
    }

    public void dispose() {
        mRequestCode = -1;
    }
}
