/*
 * Runs on its own thread and handles the packages in order, arming the UiTaskManager for each one
 * before its settings screen opens. The done package and the cancelled and completed flags are
 * guarded by mLock. The worker waits on that lock, and onTaskDone, cancel and waitForCompletion
 * reach it from other threads. UI tasking in the accessibility service is switched on for the loop
 * and off after it, and a run that was not cancelled ends on the home screen. mCompleted is set
 * after the catch, so an exception in the run still releases waitForCompletion.
 */
package com.privenex.batterysaver.logic.actions;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.logic.AppAccessibilityService5;
import com.privenex.batterysaver.logic.ReadAppsTask;
import com.privenex.batterysaver.logic.SystemUtil;
import com.privenex.batterysaver.model.AppInfo;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Closes apps one at a time: it opens each one's App-info screen and waits until the UiTaskManager,
 * fed by the accessibility service, has pressed Force stop there.
 */
public class CloseAppsAction implements Runnable, UiTaskManager.Listener
{
    public static String TAG = CloseAppsAction.class.getSimpleName();

    /**
     * How long one app's screen may take before the action moves on to the next app.
     */
    public static long APP_TIMEOUT = 10 * 1000;

    List<String> mApps;
    boolean mForce;
    /**
     * Created with this action as its listener, so onTaskDone arrives on whatever thread feeds the
     * manager its accessibility events.
     */
    UiTaskManager mUiTaskManager = new UiTaskManager(this);

    private final Object mLock = new Object();
    private boolean mCancelled = false;
    private boolean mCompleted = false;
    /**
     * The package the manager last reported done; closeApp clears it before each app so an earlier
     * report cannot end the next wait.
     */
    private String mDonePackage;

    /**
     * apps null means the running apps less the exception apps. Unless force is set, apps that are
     * already stopped are skipped.
     */
    public CloseAppsAction(List<String> apps, boolean force)
    {
        mApps = apps;
        mForce = force;
    }

    @Override
    public void run()
    {
        try
        {
            // Reading the running apps blocks on the ReadAppsTask result, which is acceptable here
            // because this is the worker thread; it happens before UI tasking is enabled.
            List<String> apps = mApps != null ? mApps : readRunningApps();
            AppAccessibilityService5.enableUiTasking(mUiTaskManager);
            for(String packageName : apps)
            {
                if(isCancelled())
                    break;
                if(!mForce && SystemUtil.isAppStopped(packageName))
                    continue;
                closeApp(packageName);
            }
            AppAccessibilityService5.disableUiTasking();
            // A cancelled run stays where it is instead of returning to the home screen.
            if(!isCancelled())
                AppAccessibilityService5.performHomeAction();
        }
        catch(Exception e)
        {
            LogHelper.logx(e);
        }
        // Reached after the catch too, so waitForCompletion also returns after a run that failed
        // with an exception.
        synchronized(mLock)
        {
            mCompleted = true;
            mLock.notifyAll();
        }
    }

    private List<String> readRunningApps() throws Exception
    {
        List<String> result = new ArrayList<>();
        for(AppInfo info : new ReadAppsTask(null).execute().get())
        {
            result.add(info.getPackageName());
        }
        return result;
    }

    private void closeApp(String packageName) throws InterruptedException
    {
        LogHelper.log(TAG, "closeApp " + packageName);
        synchronized(mLock)
        {
            mDonePackage = null;
        }
        // The manager is armed before the screen opens, so the first window events of that screen
        // are already matched to this package.
        mUiTaskManager.startTask(packageName);

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // NEW_TASK is needed because the screen is started from the application context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);

        // Wall-clock deadline: with APP_TIMEOUT 10000 and a start at 1000 ms the wait may last
        // until 11000, each wait lasting only the time still left.
        long end = System.currentTimeMillis() + APP_TIMEOUT;
        synchronized(mLock)
        {
            long left;
            // All three conditions are checked again after every wake-up, so spurious wake-ups and
            // reports for another package lead to a new wait. left must be above zero, because
            // wait(0) would wait with no limit. A timeout returns quietly, and the next app
            // starts.
            while(!mCancelled && !packageName.equals(mDonePackage) && (left = end - System.currentTimeMillis()) > 0)
            {
                mLock.wait(left);
            }
        }
    }

    @Override
    public void onTaskDone(String packageName)
    {
        LogHelper.log(TAG, "onTaskDone " + packageName);
        synchronized(mLock)
        {
            mDonePackage = packageName;
            mLock.notifyAll();
        }
    }

    public void cancel()
    {
        synchronized(mLock)
        {
            // Wakes both the per-app wait and waitForCompletion; the loop then stops before the
            // next app.
            mCancelled = true;
            mLock.notifyAll();
        }
    }

    private boolean isCancelled()
    {
        synchronized(mLock)
        {
            return mCancelled;
        }
    }

    /**
     * Returns once the action has completed or was cancelled.
     */
    public void waitForCompletion()
    {
        synchronized(mLock)
        {
            while(!mCompleted && !mCancelled)
            {
                try
                {
                    mLock.wait();
                }
                catch(InterruptedException e)
                {
                    // An interrupt ends the wait early even though the action has not completed.
                    return;
                }
            }
        }
    }
}
