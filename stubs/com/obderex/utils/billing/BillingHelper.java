/*
 * Stand-in for Google Play in-app billing, which can't be had here. It always answers unpaid:
 * no purchase is owned and a purchase flow ends in failure. Only a test's own call to
 * BillingHelper.setTestPurchase can make the inventory hold a purchase.
 */
package com.obderex.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Answers at once, on the calling thread: setup succeeds, the inventory holds nothing (or the
 * test purchase) and every purchase flow fails.
 */
public class BillingHelper {

    /** The product a test has declared owned, or null. */
    private static String sTestPurchase = null;

    public BillingHelper(Context context, String publicKey) {
    }

    /** For tests only: makes the inventory report the product as owned (null: nothing owned). */
    public static void setTestPurchase(String sku) {
        sTestPurchase = sku;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onIabSetupFinished(new BillingResult(true));
    }

    public void queryInventoryAsync(boolean querySkuDetails, InventoryListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(true), new Inventory(sTestPurchase));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        listener.onIabPurchaseFinished(new BillingResult(false), null);
    }

    /** No purchase activity is ever started, so no result is ever ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
