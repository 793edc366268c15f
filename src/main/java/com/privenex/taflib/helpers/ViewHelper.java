/*
 * Sets a view's background from a drawable resource, using compat calls that work across API
 * levels.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewHelper
{
    public static void setBackground(Context context, View view, int resId)
    {
        ViewCompat.setBackground(view, ContextCompat.getDrawable(context, resId));
    }
}
