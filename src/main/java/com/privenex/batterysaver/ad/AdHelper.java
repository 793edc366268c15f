/*
 * Holds one AdsClient, created with the helper and shared by callers.
 */
package com.privenex.batterysaver.ad;

import com.privenex.tafad.client.AdsClient;

public class AdHelper
{
    AdsClient mClient = new AdsClient();

    public AdsClient client()
    {
        return mClient;
    }
}
