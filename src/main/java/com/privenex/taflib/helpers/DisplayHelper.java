/*
 * Tells whether the device is interactive, which PowerManager reports while the screen is on.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.PowerManager;

public class DisplayHelper
{
    public static boolean isScreenOn(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}
