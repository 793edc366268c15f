/*
 * Accessibility service that exposes its connected instance through static methods, so other code
 * can trigger the home, back and power-dialog global actions and turn UI tasking on or off.
 * sInstance is set in onServiceConnected and cleared by release on unbind or destroy, so the
 * static helpers do nothing until the system connects the service. While tasking is on,
 * window-state events go to the given UiTaskManager. A screen that is off or a call that is not
 * idle turns tasking off and calls ServerManager.stopActions(). The static methods and event
 * handling all lock the class object, so toggling tasking and handling an event never interleave.
 */
package com.privenex.batterysaver.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskManager;

public class AppAccessibilityService5 extends AccessibilityService
{
    public static String TAG = AppAccessibilityService5.class.getSimpleName();

    /**
     * Holds the connected instance. It is null before onServiceConnected and after release.
     */
    private static AppAccessibilityService5  sInstance = null;

    AccessibilityNodeInfo mSource;
    TelephonyManager mTelephonyManager;
    UiTaskManager mUiTaskManager;
    /**
     * Written and read under the class lock. It decides both the event mask set in
     * updateServiceInfo and whether events are forwarded.
     */
    Boolean mEnableUiTasking = false;


    private Context mContext;


    public static AppAccessibilityService5 i() {
        return sInstance;
    }

    public AppAccessibilityService5()
    {
    }

    @Override
    public void onCreate()
    {
        LogHelper.log(TAG, "onCreate");
        // The application context is kept for the screen-state check in onAccessibilityEvent.
        mContext = getApplicationContext();

        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

    }




    private void init()
    {


    }




    /**
     * Accessibilty Service management
     */

    public synchronized static boolean isValid()
    {
        // Also checks getServiceInfo(), so an instance whose info is unavailable counts as
        // invalid.
        return sInstance != null && sInstance.getServiceInfo() != null;
    }

    public synchronized static void  enableUiTasking(UiTaskManager taskManager)
    {
        // With no connected instance the request is only logged and nothing changes, so the caller
        // must enable again after the service connects.
        if(sInstance != null)
        {
            // The static synchronized method already holds this same class lock, and this block
            // re-enters it. updateServiceInfo then subscribes to window-state events with view IDs
            // reported.
            synchronized (AppAccessibilityService5.class)
            {
                sInstance.mUiTaskManager = taskManager;
                sInstance.mEnableUiTasking = true;
                sInstance.updateServiceInfo();
            }
        }
        else
        {
            LogHelper.log(TAG,"null instance");
        }


    }

    public synchronized static void  disableUiTasking()
    {
        if(sInstance != null)
        {
            synchronized (AppAccessibilityService5.class)
            {
                sInstance.mEnableUiTasking = false;
                // The manager reference is dropped together with the flag, and updateServiceInfo
                // then clears the event mask and flags.
                sInstance.mUiTaskManager = null;
                sInstance.updateServiceInfo();
            }
        }
        else
        {
            LogHelper.log(TAG,"null instance");
        }
    }


    public synchronized static void  openPowerMenu()
    {
        // The static field is copied once so the null check and the call use the same instance.
        AppAccessibilityService5 serviceInstance = sInstance;
        if(serviceInstance != null)
        {
            serviceInstance.openPowerMenuImpl();
        }
    }

    public synchronized static void performHomeAction()
    {
        AppAccessibilityService5  instance = sInstance;
        if(instance != null)
        {
            instance.performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

    public synchronized static void performBackAction()
    {
        AppAccessibilityService5  instance = sInstance;
        if(instance != null)
        {
            instance.performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    private void openPowerMenuImpl()
    {
        // GLOBAL_ACTION_POWER_DIALOG exists only from API 21, so on older devices this does
        // nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);

        }
    }







    @Override
    public void onServiceConnected()
    {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        // Publishing the instance here is what makes every static helper act.
        sInstance = this;

        init();

    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        // Null events are ignored before the lock is taken.
        if (event == null)
        {
            return;
        }

        try
        {
            // just react on the event if ui tasking is enabled

            synchronized (AppAccessibilityService5.class)
            {
                if (mEnableUiTasking)
                {
                    // A screen that is off or an active call both end tasking. The code disables
                    // it, stops actions through ServerManager and drops the event, so
                    // UiTaskManager sees events only while the screen is on and the phone is idle.
                    if(!DisplayHelper.isScreenOn(mContext))
                    {
                        LogHelper.log(TAG," Screen OFF ! ");
                        // disableUiTasking re-enters the class lock already held here.
                        disableUiTasking();
                        ServerManager.stopActions();
                        return;
                    }
                    // Any state other than CALL_STATE_IDLE counts as a call, whether ringing or
                    // off-hook.
                    if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                    {

                        LogHelper.log(TAG, "Call active ! ");
                        disableUiTasking();
                        ServerManager.stopActions();
                        return;

                    }


                    mUiTaskManager.onAccessibilityEvent(event);

                } else
                {
                    // While tasking is off, each incoming event reapplies the cleared event mask.
                    updateServiceInfo();
                }
            }
        } catch (Exception e)
        {
            // Exceptions from the checks or from UiTaskManager are logged and not rethrown, so one
            // failing event does not propagate to the framework.
            LogHelper.logx(e);
        }
    }

    @Override
    public void onInterrupt()
    {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        LogHelper.log(TAG, "onUnbind");
        // The static instance is cleared before unbinding so the static helpers stop using this
        // service.
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // release runs only if an instance is still published, which is the case when onUnbind has
        // not already cleared it.
        if (sInstance != null)
        {
            release();
        }
    }


    private void updateServiceInfo()
    {
        LogHelper.log(TAG, "updateServiceInfo() ");
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.

        AccessibilityServiceInfo info = getServiceInfo();

        if(info != null)
        {
            // Both fields are reset first so the result depends only on mEnableUiTasking. Enabled
            // gives TYPE_WINDOW_STATE_CHANGED with FLAG_REPORT_VIEW_IDS, and disabled gives 0 for
            // both.
            info.eventTypes = 0;
            info.flags = 0;

            if(mEnableUiTasking)
            {
                info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            }

            // setServiceInfo applies the changed info to the running service.
            setServiceInfo(info);
        }
    }
    /**
     * Maps an event's type to its constant name. Types not listed fall back to their decimal
     * value; for example, TYPE_ANNOUNCEMENT, value 16384, comes back as "16384".
     */
    private String getEventType(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";

            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return "TYPE_VIEW_CONTEXT_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";

            default:
        }
        return ""+event.getEventType();
    }

    private void release()
    {
            // Clears the shared reference no matter which instance calls it.
            sInstance = null;

    }


}
