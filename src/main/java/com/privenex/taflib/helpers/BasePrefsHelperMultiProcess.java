/*
 * Declares only a callback that receives the key of a changed preference.
 */
package com.privenex.taflib.helpers;

public class BasePrefsHelperMultiProcess
{
    public interface PrefsListener
    {
        void onPrefChanged(String key);
    }
}
