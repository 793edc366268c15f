package com.privenex.taflib.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment that keeps its dialog across a configuration change.
 */
public class PersistingDialogFragment extends DialogFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView()
    {
        // A retained dialog would otherwise be dismissed when its view is destroyed on rotation.
        if(getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
