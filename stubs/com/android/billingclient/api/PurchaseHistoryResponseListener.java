/* Stand-in for Google Play's billing client: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener
{
    void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList);
}
