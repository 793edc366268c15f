/*
 * Checks AppAccessibilityService5's static controls against the proxy connection from TestSupport:
 * UI tasking rewrites the service info the connection stores, a screen that is off or a call in
 * progress ends a task instead of acting on its window event, and global actions are recorded only
 * while a connected instance exists.
 */
package com.privenex.batterysaver.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.batterysaver.TestSupport;
import com.privenex.uitasks.UiTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest extends TestSupport
{
    @Test
    public void uiTaskingWidensAndNarrowsTheEventFilter()
    {
        AccessibilityServiceInfo[] info = new AccessibilityServiceInfo[1];
        connectAccessibilityService(info);
        assertTrue(AppAccessibilityService5.isValid());

        // With tasking on, the info subscribes to window-state-change events and asks for view
        // ids; null is passed to UiTaskManager since no task is started here.
        AppAccessibilityService5.enableUiTasking(new UiTaskManager(null));
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info[0].eventTypes);
        assertEquals(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS, info[0].flags);

        AppAccessibilityService5.disableUiTasking();
        // Disabling resets both fields to 0, so no event type stays subscribed.
        assertEquals(0, info[0].eventTypes);
        assertEquals(0, info[0].flags);
    }

    @Test
    public void screenOffOrAnActiveCallEndsTaskingAndStopsTheActions()
    {
        AccessibilityServiceInfo[] info = new AccessibilityServiceInfo[1];
        AppAccessibilityService5 service = connectAccessibilityService(info);
        List<String> done = new ArrayList<>();
        UiTaskManager manager = new UiTaskManager(done::add);
        manager.startTask("com.example.alpha");
        // Round 0 turns the screen off; round 1 turns it on again but takes a call off-hook, so
        // each condition is tested on its own.
        for(int i = 0; i < 2; i++)
        {
            if(i == 0)
                shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
            else
            {
                shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
                shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            }
            // Tasking is enabled anew each round because the previous round ended it, as the
            // eventTypes check there shows.
            AppAccessibilityService5.enableUiTasking(manager);
            // A disabled Force stop button would otherwise finish the task at once; here the
            // screen or call check ends tasking first, and the server is started with
            // ACTION_STOP_ACTIONS.
            service.onAccessibilityEvent(windowEvent(node(UiTaskManager.FORCE_STOP_BUTTON_ID, false)));
            assertEquals(0, info[0].eventTypes);
            assertEquals(Server.ACTION_STOP_ACTIONS, shadowOf(app()).getNextStartedService().getAction());
        }
        // Nothing reached the done list, so neither window event completed the alpha task.
        assertTrue(done.isEmpty());
    }

    @Test
    public void globalActionsRunOnlyWhileConnected()
    {
        // Created but never connected, so the static home action and tasking call must leave no
        // trace and the service must not report itself valid.
        AppAccessibilityService5 idle = Robolectric.setupService(AppAccessibilityService5.class);
        AppAccessibilityService5.performHomeAction();
        AppAccessibilityService5.enableUiTasking(new UiTaskManager(null));
        assertFalse(AppAccessibilityService5.isValid());
        assertTrue(shadowOf(idle).getGlobalActionsPerformed().isEmpty());

        AppAccessibilityService5 service = connectAccessibilityService(new AccessibilityServiceInfo[1]);
        AppAccessibilityService5.performHomeAction();
        AppAccessibilityService5.performBackAction();
        AppAccessibilityService5.openPowerMenu();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), shadowOf(service).getGlobalActionsPerformed());

        // After onUnbind the static calls do nothing again: the later back action is not recorded
        // and the count stays at three.
        service.onUnbind(null);
        AppAccessibilityService5.performBackAction();
        assertFalse(AppAccessibilityService5.isValid());
        assertEquals(3, shadowOf(service).getGlobalActionsPerformed().size());
    }
}
