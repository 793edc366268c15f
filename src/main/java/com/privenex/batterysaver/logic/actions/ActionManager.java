package com.privenex.batterysaver.logic.actions;

import com.privenex.batterysaver.logic.AppAccessibilityService5;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

/**
 * Starts close-apps actions, each on its own thread, and ends them.
 */
public class ActionManager
{
    public static String TAG = ActionManager.class.getSimpleName();

    CloseAppsAction mAction;

    public synchronized CloseAppsAction closeApps(List<String> apps, boolean force)
    {
        LogHelper.log(TAG, "closeApps");
        mAction = new CloseAppsAction(apps, force);
        new Thread(mAction, CloseAppsAction.TAG).start();
        return mAction;
    }

    /**
     * Ends a running action with UI tasking disabled; the manager is then ready for the next start.
     */
    public synchronized void release()
    {
        LogHelper.log(TAG, "release");
        if(mAction != null)
        {
            mAction.cancel();
            mAction = null;
        }
        AppAccessibilityService5.disableUiTasking();
    }
}
