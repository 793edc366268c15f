/*
 * Runs one app-closing pass at a time and tracks whether it is still going. start checks the
 * mRunning flag and ServerManager.hasStartConditions(), then asks the shared ActionManager for a
 * CloseAppsAction. It hands that action to a background thread, which waits for it, clears the
 * flag, releases the manager and calls ServerManager.stopActions(). stop can end a run early by
 * clearing the flag and releasing the manager.
 */
package com.privenex.batterysaver.logic;

import android.content.Context;
import android.os.HandlerThread;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.logic.actions.ActionManager;
import com.privenex.batterysaver.logic.actions.CloseAppsAction;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class ActionController
{
    public static String TAG = ActionController.class.getSimpleName();

    private boolean mRunning = false;



    private HandlerThread mThread;

    private Context mContext;

    /**
     * Created once in the constructor and reused for every run. Both stop and the monitor thread
     * release it after a run.
     */
    ActionManager mActionManager;

    public ActionController()
    {
        mContext = App.getContext();
        LogHelper.log(TAG, "onCreate");

        mActionManager = new ActionManager();


    }

    synchronized  public boolean isRunning()
    {
        return mRunning;
    }

    synchronized  public void stop()
    {
        LogHelper.log(TAG, "cancel");
        mRunning = false;
        mActionManager.release();
    }


    public boolean start(final List<String> appList, final boolean force)
    {
        LogHelper.log(TAG, "start " + mRunning);

        if(!mRunning && ServerManager.hasStartConditions())
        {
            // Set before closeApps so that a second start during the call is skipped. It is reset
            // on failure so the next start can try again.
            mRunning = true;
            final CloseAppsAction finalAction;

            try
            {
                finalAction = mActionManager.closeApps(appList, force);
            }
            catch(Exception e)
            {
                LogHelper.logx(e);
                mRunning = false;
                return false;
            }

            // Waits for the action to finish, then releases resources
            Thread monitorThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Waiting is skipped when stop already cleared the flag or when closeApps
                    // returned no action.
                    if(mRunning && finalAction != null)
                    {
                        finalAction.waitForCompletion();
                    }
                    mRunning = false;

                    mActionManager.release();
                    System.gc();

                    ServerManager.stopActions();
                }
            });

            monitorThread.start();


        }
        // Returns false only when closeApps throws. It also returns true when a run was already
        // active or the start conditions failed, so true does not mean a run began.
        return true;
    }








}
