package com.privenex.batterysaver;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.privenex.taflib.Gtaf;

public class App extends Application
{
    private static Context sContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        sContext = getApplicationContext();
        Gtaf.setContext(sContext);
    }

    public static Context getContext()
    {
        return sContext;
    }

    /**
     * A context whose resources follow the current system configuration, e.g. a language changed
     * while the app was running.
     */
    public static Context getLocalizedContext()
    {
        return sContext.createConfigurationContext(Resources.getSystem().getConfiguration());
    }
}
