package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Intent;

public class AppHelper
{
    /**
     * Starts the activity again in a new, cleared task and finishes the old one.
     */
    public static void restartClearActivityOutside(Activity activity)
    {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
