/*
 * Stand-in for Google Play's billing client, which no registry here serves. There is no store: it
 * answers unpaid. Setup finishes OK, the purchase history is empty and a purchase flow buys
 * nothing; only a test's own call to setPurchaseHistory gives it an owned purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType
    {
        String INAPP = "inapp";
    }

    private static List<Purchase> sPurchaseHistory = new ArrayList<>();

    /**
     * For tests only: the purchases that the account owns.
     */
    public static synchronized void setPurchaseHistory(List<Purchase> purchases)
    {
        sPurchaseHistory = new ArrayList<>(purchases);
    }

    private static synchronized List<Purchase> purchaseHistory()
    {
        return new ArrayList<>(sPurchaseHistory);
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * No purchase is ever made here, so the listener is never called.
         */
        public Builder setListener(PurchasesUpdatedListener listener)
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection()
    {
    }

    /**
     * An owned product answers ITEM_ALREADY_OWNED; anything else cannot be bought here.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        for(Purchase purchase : purchaseHistory())
        {
            if(purchase.getSku().equals(params.getSku()))
                return BillingResponse.ITEM_ALREADY_OWNED;
        }
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener)
    {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, purchaseHistory());
    }
}
