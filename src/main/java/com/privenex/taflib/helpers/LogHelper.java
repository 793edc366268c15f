/*
 * Writes debug lines under the caller's tag, and exceptions with their stack traces under one
 * fixed tag.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

public class LogHelper
{
    public static String TAG = "taflib";

    public static void log(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void logx(Exception e)
    {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
