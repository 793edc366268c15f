/*
 * Tints drawables with the theme's accent colour.
 */
package com.privenex.batterysaver.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.privenex.batterysaver.R;

public class UiUtil
{
    /**
     * The drawable tinted with the theme's accent colour.
     */
    public static Drawable tintIcon(Context context, int drawableResId)
    {
        // Black is used when the theme does not define colorAccent, and the TypedArray is recycled
        // as soon as the colour is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int accent = a.getColor(0, Color.BLACK);
        a.recycle();
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableResId).mutate());
        DrawableCompat.setTint(drawable, accent);
        return drawable;
    }
}
