/*
 * Stand-in for Google Play in-app billing, which can't be had here. It always answers unpaid:
 * no purchase is owned and a purchase flow ends in failure. Only a test's own call to
 * BillingHelper.setTestPurchase can make the inventory hold a purchase.
 */
package com.obderex.utils.billing;

public class BillingResult {

    private final boolean mSuccess;

    BillingResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }
}
