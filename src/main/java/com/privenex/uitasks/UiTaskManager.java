/*
 * Acts only on window-state-changed accessibility events, and only while startTask has armed a
 * package. The first step searches the event's source tree for the Force stop button and clicks
 * it, and the second step clicks the positive button of the dialog that follows. The armed package
 * is cleared inside the lock, and the listener is called after the lock is released. This way a
 * listener that blocks or arms the next package does not run while this monitor is held.
 */
package com.privenex.uitasks;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Presses Force stop on the App-info screen of the current package, then OK on the dialog that
 * confirms it, and reports the package done. A disabled Force stop (the app is already stopped)
 * reports it done at once.
 */
public class UiTaskManager
{
    public static String TAG = UiTaskManager.class.getSimpleName();

    public static final String FORCE_STOP_BUTTON_ID = "com.android.settings:id/force_stop_button";
    public static final String CONFIRM_BUTTON_ID = "android:id/button1";

    public interface Listener
    {
        void onTaskDone(String packageName);
    }

    Listener mListener;
    String mPackageName;
    /**
     * True once the Force stop click was accepted; from then on only the confirm button is
     * searched for.
     */
    boolean mForceStopClicked;

    public UiTaskManager(Listener listener)
    {
        mListener = listener;
    }

    public synchronized void startTask(String packageName)
    {
        mPackageName = packageName;
        // Resets the step, so each package starts with the search for Force stop.
        mForceStopClicked = false;
    }

    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        String done = null;
        synchronized(this)
        {
            // With no armed package every event is ignored, including any that arrive after a
            // report.
            if(mPackageName == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                return;
            AccessibilityNodeInfo source = event.getSource();
            if(source == null)
                return;

            if(!mForceStopClicked)
            {
                AccessibilityNodeInfo button = findNodeById(source, FORCE_STOP_BUTTON_ID);
                // Windows without the button are skipped, and the task stays armed for later
                // events.
                if(button == null)
                    return;
                if(button.isEnabled())
                {
                    LogHelper.log(TAG, "force stop " + mPackageName);
                    // A failed click leaves the flag false, so a later event tries again.
                    mForceStopClicked = button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    return;
                }
            }
            else
            {
                AccessibilityNodeInfo button = findNodeById(source, CONFIRM_BUTTON_ID);
                if(button == null)
                    return;
                // The result of this click is not checked; the package is reported done either
                // way.
                button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
            // Reached after the confirm click, or when Force stop was found disabled.
            done = mPackageName;
            mPackageName = null;
        }
        mListener.onTaskDone(done);
    }

    /**
     * Depth-first search by view resource id.
     */
    static AccessibilityNodeInfo findNodeById(AccessibilityNodeInfo node, String viewId)
    {
        // A node is checked before its children, so the first match in pre-order wins; null
        // children are skipped.
        if(viewId.equals(node.getViewIdResourceName()))
            return node;
        for(int i = 0; i < node.getChildCount(); i++)
        {
            AccessibilityNodeInfo child = node.getChild(i);
            if(child != null)
            {
                AccessibilityNodeInfo found = findNodeById(child, viewId);
                if(found != null)
                    return found;
            }
        }
        return null;
    }
}
