/*
 * Stand-in for Google Play in-app billing, which can't be had here. It always answers unpaid:
 * no purchase is owned and a purchase flow ends in failure. Only a test's own call to
 * BillingHelper.setTestPurchase can make the inventory hold a purchase.
 */
package com.obderex.utils.billing;

public interface InventoryListener {

    void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
