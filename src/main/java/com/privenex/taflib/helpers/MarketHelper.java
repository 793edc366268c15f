/*
 * Opens the store page of the calling app through a market: URI built from the context's package
 * name.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper
{
    /**
     * Opens the app's store page.
     */
    public static void showProductPage(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }
}
