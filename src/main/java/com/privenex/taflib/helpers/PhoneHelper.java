package com.privenex.taflib.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneHelper
{
    /**
     * True while a call rings or is off the hook. The call state is the device's, so the service
     * is taken from the application context whatever context is given.
     */
    public static boolean isCallActive(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
