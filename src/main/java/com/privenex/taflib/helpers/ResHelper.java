/*
 * Reads a string resource through the given context's resources.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

public class ResHelper
{
    public static String getResString(Context context, int resId)
    {
        return context.getResources().getString(resId);
    }
}
