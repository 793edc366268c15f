package com.privenex.batterysaver.shared;

import android.content.Context;

/**
 * Draws the theme's list divider between rows.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration
{
    public DividerItemDecoration(Context context, int orientation)
    {
        super(context, orientation);
    }
}
