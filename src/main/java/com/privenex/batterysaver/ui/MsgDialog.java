package com.privenex.batterysaver.ui;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.privenex.batterysaver.R;

public class MsgDialog
{
    /**
     * An alert titled with the app's name, with an OK button.
     */
    public static void alertAppMsg(Activity activity, String message)
    {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
