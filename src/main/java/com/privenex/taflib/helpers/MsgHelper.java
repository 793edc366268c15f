/*
 * Shows short messages to the user: a long toast from a string resource, or an alert with one OK
 * button. The two-argument alert passes a null callback to the three-argument one, so both forms
 * build their dialog on the activity's UI thread.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class MsgHelper
{
    public static void toastSlow(Context context, int resId)
    {
        // LENGTH_LONG keeps the toast up for the longer of the two standard durations.
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void alert(Activity activity, String message)
    {
        // With a null onOk, pressing OK only closes the dialog.
        alert(activity, message, null);
    }

    /**
     * Callers may be on a background thread, so the dialog is built on the activity's UI thread;
     * OK runs onOk when it is given.
     */
    public static void alert(final Activity activity, final String message, final Runnable onOk)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if(onOk != null)
                                    onOk.run();
                            }
                        })
                        .show();
            }
        });
    }
}
