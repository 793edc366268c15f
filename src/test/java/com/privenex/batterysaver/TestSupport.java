/*
 * Gives the Robolectric tests static helpers that fake device state (installed packages, the
 * sticky battery broadcast, the overlay and accessibility settings), connect
 * AppAccessibilityService5 to a proxy connection, build window events for it and pump the main
 * looper until a condition holds. A typical test installs apps and grants conditions, then calls
 * connectAccessibilityService and startMain, and uses waitFor or waitForValue for results produced
 * on other threads. The @After hook runs after every test of a subclass.
 */
package com.privenex.batterysaver;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.privenex.batterysaver.db.ExceptionAppDB;
import com.privenex.batterysaver.logic.AppAccessibilityService5;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in tests: installed apps, the battery broadcast, permissions, and the
 * connection that the system gives an enabled accessibility service.
 */
public abstract class TestSupport
{
    /**
     * The service's static instance outlives a test; a disconnect clears it.
     */
    @After
    public void disconnectAccessibilityService()
    {
        if(AppAccessibilityService5.i() != null)
            AppAccessibilityService5.i().onUnbind(null);
    }

    /**
     * Written both into the service's mConnectionId field and into
     * AccessibilityInteractionClient's table, so the service's calls made through that id reach
     * the proxy built below.
     */
    static final int CONNECTION_ID = 4711;

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a minimal enabled package with the shadow package manager; flags go straight into
     * ApplicationInfo.flags, which is how tests mark an app stopped, system or updated-system, and
     * nonLocalizedLabel is the label the app list shows.
     */
    public static void installApp(String packageName, String label, int flags)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Replaces the sticky ACTION_BATTERY_CHANGED intent; scale is fixed at 100 so level reads as a
     * percentage, and temperature is in tenths of a degree Celsius, for example 301 for 30.1 °C.
     */
    public static void sendBattery(int level, int temperature, int status)
    {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    public static void grantStartConditions()
    {
        // Writes the service's flattened component name into the enabled-services setting and
        // allows overlays, the two permissions whose absence the main screen and the server
        // report; it does not connect the service, which connectAccessibilityService does.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app(), AppAccessibilityService5.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Creates the service and connects it as the system does once the user enables it; holder[0]
     * is the service info that the connection keeps.
     */
    public static AppAccessibilityService5 connectAccessibilityService(final AccessibilityServiceInfo[] holder)
    {
        AppAccessibilityService5 service = Robolectric.setupService(AppAccessibilityService5.class);
        holder[0] = new AccessibilityServiceInfo();
        // The dynamic proxy takes the place of the system's connection: it keeps whatever service
        // info the service sets and returns it on request, so tests read the service's eventTypes
        // and flags through holder[0].
        Object connection = Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[]{IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    switch(method.getName())
                    {
                        case "getServiceInfo":
                            return holder[0];
                        case "setServiceInfo":
                            holder[0] = (AccessibilityServiceInfo) args[0];
                            return null;
                        // hashCode needs its own case because the default branch returns null for
                        // an int result, and a proxy returning null for a primitive throws
                        // NullPointerException; equals is answered by identity instead of the
                        // default false.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Every other call gets false when it returns boolean and null
                            // otherwise.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // Set reflectively because the field belongs to the framework's AccessibilityService; it
        // matches the id registered on the next line, and both happen before onServiceConnected so
        // any connection call made from it finds the proxy.
        ReflectionHelpers.setField(service, "mConnectionId", CONNECTION_ID);
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, (IAccessibilityServiceConnection) connection, false);
        service.onServiceConnected();
        return service;
    }

    /**
     * Builds a detached node holding only a view id and an enabled state; tests match the id
     * against UiTaskManager's button ids and read the actions performed on the node through its
     * shadow.
     */
    public static AccessibilityNodeInfo node(String viewId, boolean enabled)
    {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(viewId);
        node.setEnabled(enabled);
        return node;
    }

    /**
     * A window-state event whose source is a screen holding the given node.
     */
    public static AccessibilityEvent windowEvent(AccessibilityNodeInfo node)
    {
        // The node becomes a child of an otherwise empty root, so code searching the event's
        // source finds it one level below the source rather than at the source itself.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(node);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(root);
        return event;
    }

    /**
     * A device always holds a battery broadcast: 80 %, 28.7 °C, on battery.
     */
    public static ActivityController<MainActivity> startMain()
    {
        sendBattery(80, 287, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns only once apps_progress is hidden, so the app list has loaded and the screen's
        // texts are settled; waitFor fails after five seconds otherwise.
        waitFor(() -> controller.get().findViewById(R.id.apps_progress).getVisibility() != android.view.View.VISIBLE);
        return controller;
    }

    /**
     * Runs the main looper until the condition holds; background threads go on meanwhile.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        // A five-second wall-clock deadline, checked before each round, makes a condition that
        // never holds fail with "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 5000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Idle runs every task queued on the paused main looper, including results posted by
            // background threads; the short sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch(InterruptedException e)
            {
                // An interrupt becomes a test failure, so waitFor needs no throws clause.
                throw new AssertionError(e);
            }
        }
        // A final idle flushes work posted while the condition turned true, which is why
        // waitFor(() -> true) simply drains the main looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T waitForValue(Supplier<T> supplier)
    {
        // The one-element array lets the lambda keep the value it tested, so the supplier runs
        // once per round and the result returned is the very non-null value that ended the wait; a
        // supplier that stays null times out.
        Object[] value = new Object[1];
        waitFor(() -> (value[0] = supplier.get()) != null);
        @SuppressWarnings("unchecked") T result = (T) value[0];
        return result;
    }

    public static void addException(String packageName)
    {
        // OPEN_READWRITE without CREATE_IF_NECESSARY fails on a file that does not exist, so
        // ExceptionAppDB is read once beforehand and its result is ignored.
        ExceptionAppDB.getAll();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(ExceptionAppDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put(ExceptionAppDB.COLUMN_PACKAGE, packageName);
        db.insert(ExceptionAppDB.TABLE, null, values);
        db.close();
    }

    public static String dialogMessage()
    {
        // getLatestDialog returns null when no dialog was shown, so the next line would throw;
        // call this only after an action that shows one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
