/*
 * Helpers for app labels: sorting packages by label with a locale-aware Collator, reading one
 * label with the package name as a fallback, and closing system dialogs by broadcast.
 */
package com.privenex.batterysaver.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.privenex.batterysaver.App;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util
{
    /**
     * The packages in alphabetical order of their app labels.
     */
    public static List<String> sortAppsAlpha(List<String> packages)
    {
        // Each label is looked up once before sorting, not again in every comparison.
        final Map<String, String> labels = new HashMap<>();
        for(String packageName : packages)
        {
            labels.put(packageName, getAppLabel(App.getContext(), packageName));
        }
        // The Collator orders labels by the rules of the default locale rather than by raw
        // character codes.
        final Collator collator = Collator.getInstance();
        // Sorts a copy, leaving the caller's list unchanged; equal labels keep their input order
        // because Collections.sort is stable.
        List<String> result = new ArrayList<>(packages);
        Collections.sort(result, new Comparator<String>()
        {
            @Override
            public int compare(String first, String second)
            {
                return collator.compare(labels.get(first), labels.get(second));
            }
        });
        return result;
    }

    /**
     * The label of an installed app, or its package name when it has none.
     */
    public static String getAppLabel(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // A package that is not installed still gets a displayable name.
            return packageName;
        }
    }

    /**
     * Collapses the notification shade.
     */
    public static void closeNotificationPanel()
    {
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
