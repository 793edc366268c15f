/*
 * Wraps PackageManager queries: whether a package is installed, which apps act as home screens,
 * the calling app's label and a package's icon. A lookup of a missing package is caught as
 * NameNotFoundException and comes back as false or null rather than as an exception.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class PackageHelper
{
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        try
        {
            // Flag 0 asks for the basic info only, since the call serves as an existence check.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The packages of the home-screen apps.
     */
    public static List<String> getLauncherApps(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> result = new ArrayList<>();
        // Each activity that handles MAIN with CATEGORY_HOME adds its package, so a package with
        // several such activities appears more than once.
        for(ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0))
        {
            result.add(info.activityInfo.packageName);
        }
        return result;
    }

    /**
     * The label of the context's own app.
     */
    public static String getAppLabel(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Null when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getApplicationIcon(packageName);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // The missing package is logged before null is returned.
            LogHelper.logx(e);
            return null;
        }
    }
}
