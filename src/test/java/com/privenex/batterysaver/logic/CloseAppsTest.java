/*
 * Runs the whole close flow: two installed apps are selected on the main screen, Close starts
 * Server, and the server opens each app's details screen in turn while the test plays the window
 * events that Force stop and its confirmation would raise. After both apps, the server is asked to
 * stop its actions, stops itself, and a home action has been performed.
 */
package com.privenex.batterysaver.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.batterysaver.TestSupport;
import com.privenex.uitasks.UiTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloseAppsTest extends TestSupport
{
    @Test
    public void closesTheSelectedAppsThroughTheirAppInfoScreens()
    {
        installApp("com.example.beta", "Beta", 0);
        installApp("com.example.alpha", "Alpha", 0);
        grantStartConditions();
        AccessibilityServiceInfo[] info = new AccessibilityServiceInfo[1];
        AppAccessibilityService5 a11y = connectAccessibilityService(info);
        // Started after the conditions are granted and the service connected, so the Close click
        // passes the permission checks and starts the server instead of showing a dialog.
        ActivityController<MainActivity> main = startMain();

        main.get().findViewById(R.id.select_all).performClick();
        main.get().findViewById(R.id.close).performClick();
        // Robolectric only records started services, so the server is built by hand from the
        // recorded intent.
        Intent close = shadowOf(app()).getNextStartedService();
        ServiceController<Server> server = Robolectric.buildService(Server.class, close).create().startCommand(0, 1);

        // The expected order is alphabetical by label, not install order: alpha was installed
        // after beta but is closed first.
        for(String packageName : new String[]{"com.example.alpha", "com.example.beta"})
        {
            // waitForValue is needed because the server opens each screen from its own thread, and
            // the next screen comes only after the previous app's confirmation.
            Intent screen = waitForValue(() -> shadowOf(app()).getNextStartedActivity());
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getAction());
            assertEquals("package:" + packageName, screen.getDataString());

            AccessibilityNodeInfo forceStop = node(UiTaskManager.FORCE_STOP_BUTTON_ID, true);
            a11y.onAccessibilityEvent(windowEvent(forceStop));
            AccessibilityNodeInfo ok = node(UiTaskManager.CONFIRM_BUTTON_ID, true);
            a11y.onAccessibilityEvent(windowEvent(ok));
            // Exactly one click each shows the service clicked the enabled Force stop button and
            // then the confirmation button.
            assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(forceStop).getPerformedActions());
            assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
        }

        Intent stop = waitForValue(() -> shadowOf(app()).getNextStartedService());
        assertEquals(Server.ACTION_STOP_ACTIONS, stop.getAction());
        // The stop intent goes to the same server instance as start id 2, after which it stops
        // itself.
        server.withIntent(stop).startCommand(0, 2);
        waitFor(() -> shadowOf(server.get()).isStoppedBySelf());
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
        main.pause().stop().destroy();
    }
}
