/* Stand-in for Google Play's billing client: see BillingClient. */
package com.android.billingclient.api;

public class Purchase
{
    String mSku;

    public Purchase(String sku)
    {
        mSku = sku;
    }

    public String getSku()
    {
        return mSku;
    }
}
