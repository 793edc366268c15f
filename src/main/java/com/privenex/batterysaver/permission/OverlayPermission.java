/*
 * Reports whether this app may draw over other apps; the short-circuit skips
 * Settings.canDrawOverlays on releases that lack it.
 */
package com.privenex.batterysaver.permission;

import android.os.Build;
import android.provider.Settings;

import com.privenex.batterysaver.App;

public class OverlayPermission
{
    /**
     * Granted at install below API 23.
     */
    public static boolean hasOverlayPermissionGranted()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(App.getContext());
    }
}
