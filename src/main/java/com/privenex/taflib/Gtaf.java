package com.privenex.taflib;

import android.content.Context;

/**
 * Holds the library's application context, set by the app at start.
 */
public class Gtaf
{
    private static Context sContext;

    public static void setContext(Context context)
    {
        sContext = context;
    }

    public static Context getContext()
    {
        return sContext;
    }
}
