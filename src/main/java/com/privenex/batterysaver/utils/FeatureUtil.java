/*
 * Answers feature checks: whether this app's accessibility service is enabled, and whether ads are
 * shown, which hasAds answers as true in every case.
 */
package com.privenex.batterysaver.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.logic.AppAccessibilityService5;

public class FeatureUtil
{
    /**
     * True when AppAccessibilityService5 is among the accessibility services that the user enabled.
     */
    public static boolean isAccessibilityServiceEnabled()
    {
        Context context = App.getContext();
        ComponentName service = new ComponentName(context, AppAccessibilityService5.class);
        // The secure setting lists the enabled services as flattened component names joined by
        // ':'; null means that none is enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if(enabled == null)
            return false;

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for(String name : splitter)
        {
            // Comparing parsed ComponentNames accepts both the full and the short class form of a
            // name; an entry that fails to parse gives null and no match.
            if(service.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }

    public static boolean hasAds()
    {
        return true;
    }
}
