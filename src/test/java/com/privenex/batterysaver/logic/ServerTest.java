/*
 * Tests Server's command handling, each test building a fresh service and starting it with one
 * action. Stop and unload commands and a restart with a null intent make it stop itself, missing
 * permissions are toasted, a ringing call keeps its action controller idle, an unconnected
 * accessibility service opens MainActivity's error screen, and closing without a selection falls
 * back to the running apps less exceptions. processed and waitFor are the two ways used to let the
 * server's background thread finish.
 */
package com.privenex.batterysaver.logic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;

import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.batterysaver.TestSupport;
import com.privenex.uitasks.UiTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends TestSupport
{
    static ServiceController<Server> command(String action)
    {
        // Builds, creates and starts the server with start id 1 and an intent carrying only the
        // action, so no app list is passed.
        return Robolectric.buildService(Server.class, new Intent(app(), Server.class).setAction(action)).create().startCommand(0, 1);
    }

    /**
     * Waits until the service's thread has processed every command.
     */
    static void processed(ServiceController<Server> server)
    {
        // Idling the looper of the server's own thread runs every command queued on it so far;
        // unlike waitFor it does not poll and does not run what that thread posts to the main
        // looper.
        shadowOf(server.get().mThread.getLooper()).idle();
    }

    @Test
    public void stopUnloadAndARestartWithoutIntentStopTheService()
    {
        for(String action : new String[]{Server.ACTION_STOP_ACTIONS, Server.ACTION_UNLOAD})
        {
            ServiceController<Server> server = command(action);
            waitFor(() -> shadowOf(server.get()).isStoppedBySelf());
        }
        // Created but not started through the controller, so onStartCommand can receive a null
        // intent, as when the system restarts a service without redelivering its intent.
        Server server = Robolectric.buildService(Server.class).create().get();
        server.onStartCommand(null, 0, 1);
        waitFor(() -> shadowOf(server).isStoppedBySelf());
    }

    @Test
    public void missingStartConditionsToastWhatIsMissingAndUnload()
    {
        // Nothing is granted, so both permissions are toasted and the server stops itself.
        ServiceController<Server> server = command(Server.ACTION_CLOSE_APPS);
        waitFor(() -> shadowOf(server.get()).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.perm_msg_enableOverlayPermission)));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.perm_msg_enableAccessibility)));
    }

    @Test
    public void anActiveCallRefusesToClose()
    {
        grantStartConditions();
        connectAccessibilityService(new AccessibilityServiceInfo[1]);
        // RINGING counts as an active call here just as OFFHOOK does in the accessibility test.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Intent close = new Intent(app(), Server.class).setAction(Server.ACTION_CLOSE_APPS).putExtra(Server.ARG_APPS, new String[]{"com.example.alpha"});
        ServiceController<Server> server = Robolectric.buildService(Server.class, close).create().startCommand(0, 1);
        processed(server);
        // The server neither starts closing nor stops itself: it stays loaded.
        assertFalse(server.get().mActionController.isRunning());
        assertFalse(shadowOf(server.get()).isStoppedBySelf());
    }

    @Test
    public void anUnconnectedAccessibilityServiceOpensTheErrorScreen()
    {
        grantStartConditions();
        // Conditions are granted but the service is never connected, so it is enabled in settings
        // yet not valid.
        processed(command(Server.ACTION_CLOSE_APPS));
        Intent error = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_ACCESSIBILITY_ERROR, error.getAction());
        assertEquals(new ComponentName(app(), MainActivity.class), error.getComponent());

        // Any sticky battery intent will do; the status value plays no part in what is checked.
        sendBattery(80, 287, 0);
        // Launching MainActivity with the error intent makes it show the enable-accessibility
        // dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, error).setup().get();
        // An always-true condition just drains the main looper once so the dialog exists before it
        // is read.
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.perm_msg_enableAccessibility), dialogMessage());
    }

    @Test
    public void theNotificationShowsTheAppNameAndOpensTheMainScreen()
    {
        // Even an unload command puts the server in the foreground with its notification, so the
        // last foreground notification can be read after it.
        Notification notification = shadowOf(command(Server.ACTION_UNLOAD).get()).getLastForegroundNotification();
        assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new ComponentName(app(), MainActivity.class), shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    static AppAccessibilityService5 closeWithoutSelection(String extra)
    {
        grantStartConditions();
        AppAccessibilityService5 a11y = connectAccessibilityService(new AccessibilityServiceInfo[1]);
        Intent close = new Intent(app(), Server.class).setAction(Server.ACTION_CLOSE_APPS);
        // With a null extra the intent has neither a flag nor an app list; otherwise the named
        // extra is set true and two packages are passed, one of them stopped.
        if(extra != null)
            close.putExtra(extra, true).putExtra(Server.ARG_APPS, new String[]{"com.example.stopped", "com.example.alpha"});
        Robolectric.buildService(Server.class, close).create().startCommand(0, 1);
        return a11y;
    }

    @Test
    public void closingWithoutAppsClosesTheRunningAppsLessTheExceptions()
    {
        installApp("com.example.alpha", "Alpha", 0);
        installApp("com.example.bravo", "Bravo", 0);
        installApp("com.example.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        // bravo is an exception and the stopped app is not running, so alpha is the only app left
        // to close.
        addException("com.example.bravo");
        AppAccessibilityService5 a11y = closeWithoutSelection(null);

        closesOnlyAlpha(a11y);
    }

    static void closesOnlyAlpha(AppAccessibilityService5 a11y)
    {
        Intent screen = waitForValue(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals("package:com.example.alpha", screen.getDataString());
        // A disabled Force stop means the app is already stopped: done at once.
        a11y.onAccessibilityEvent(windowEvent(node(UiTaskManager.FORCE_STOP_BUTTON_ID, false)));
        assertEquals(Server.ACTION_STOP_ACTIONS, waitForValue(() -> shadowOf(app()).getNextStartedService()).getAction());
        // No second details screen opens after alpha.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void closingFromTheWidgetSkipsStoppedApps()
    {
        installApp("com.example.alpha", "Alpha", 0);
        installApp("com.example.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        // With ARG_FROM_WIDGET set, the passed stopped package is skipped and only alpha is
        // closed.
        closesOnlyAlpha(closeWithoutSelection(Server.ARG_FROM_WIDGET));
    }
}
