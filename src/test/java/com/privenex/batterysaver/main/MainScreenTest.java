/*
 * Tests MainActivity's main screen through its views: the alphabetical list of running apps less
 * exceptions and its count, the empty panel, battery and free-RAM texts that follow battery
 * broadcasts only while the activity is started, select-all and per-row checkboxes, the dialogs
 * and settings screens Close opens when nothing is selected or a permission is missing, and the ad
 * footer. Each test starts the screen with TestSupport.startMain, so the list has loaded before
 * any assertion.
 */
package com.privenex.batterysaver.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.batterysaver.TestSupport;
import com.privenex.tafad.ads.AdResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport
{
    static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> rows(MainActivity activity, int id)
    {
        // Only rows the RecyclerView has laid out as children are read, not every adapter item;
        // checkbox views read as "true" or "false", other views as their text.
        RecyclerView list = activity.findViewById(R.id.apps_list);
        List<String> result = new ArrayList<>();
        for(int i = 0; i < list.getChildCount(); i++)
        {
            View child = list.getChildAt(i).findViewById(id);
            result.add(child instanceof CheckBox ? String.valueOf(((CheckBox) child).isChecked()) : ((TextView) child).getText().toString());
        }
        return result;
    }

    @Test
    public void listsRunningAppsLessExceptionsInAlphabeticalOrder()
    {
        installApp("com.example.charlie", "Charlie", 0);
        // A lower-case label sorted case-sensitively would come after "Charlie", since 'a' is 97
        // and 'C' is 67; the expected order puts it first, so sorting ignores case.
        installApp("com.example.alpha", "alpha", 0);
        installApp("com.example.bravo", "Bravo", 0);
        addException("com.example.bravo");
        MainActivity activity = startMain().get();

        // bravo is left out as an exception.
        assertEquals(List.of("alpha", "Charlie"), rows(activity, R.id.app_label));
        assertEquals("2", text(activity, R.id.running_apps_count));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.apps_progress).getVisibility());
    }

    @Test
    public void showsTheEmptyPanelAndItsMessageWhenNoAppRuns()
    {
        // Granted so that Close reaches the empty-list check instead of a permission dialog.
        grantStartConditions();
        MainActivity activity = startMain().get();
        assertEquals("0", text(activity, R.id.running_apps_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_panel).getVisibility());

        activity.findViewById(R.id.close).performClick();
        // The resource is compared trimmed, so the dialog shows it without surrounding whitespace.
        assertEquals(activity.getString(R.string.msg_emptyList).trim(), dialogMessage());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void showsBatteryAndFreeRamAndFollowsBatteryBroadcasts()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1536 MB free of 4096 MB; the free-RAM text must equal Formatter.formatFileSize of
        // availMem.
        memory.availMem = 1536L * 1024 * 1024;
        memory.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        assertEquals(Formatter.formatFileSize(activity, memory.availMem), text(activity, R.id.free_ram));
        assertEquals("80%", text(activity, R.id.battery_level));
        // 287 tenths of a degree shows as 28°C, so the temperature is cut off, not rounded to 29;
        // likewise 301 shows as 30 below.
        assertEquals("28°C", text(activity, R.id.temperature));
        assertEquals("80%", text(activity, R.id.battery_meter_label));

        sendBattery(55, 301, BatteryManager.BATTERY_STATUS_CHARGING);
        waitFor(() -> text(activity, R.id.battery_level).equals("55%"));
        assertEquals("30°C", text(activity, R.id.temperature));
        // While charging, the meter label is empty.
        assertEquals("", text(activity, R.id.battery_meter_label));

        // Once paused and stopped, the screen no longer follows broadcasts, so the 40% broadcast
        // leaves 55% shown.
        controller.pause().stop();
        sendBattery(40, 250, BatteryManager.BATTERY_STATUS_DISCHARGING);
        waitFor(() -> true);
        assertEquals("55%", text(activity, R.id.battery_level));
    }

    @Test
    public void selectAllDeselectAllAndARowToggleThatClearsSelectAll()
    {
        installApp("com.example.alpha", "Alpha", 0);
        installApp("com.example.bravo", "Bravo", 0);
        grantStartConditions();
        MainActivity activity = startMain().get();
        CheckBox selectAll = activity.findViewById(R.id.select_all);

        activity.findViewById(R.id.close).performClick();
        // Even with conditions granted, Close with nothing selected shows msg_noAppSelected
        // instead of starting the server.
        assertEquals(activity.getString(R.string.msg_noAppSelected), dialogMessage());

        selectAll.performClick();
        waitFor(() -> true);
        assertEquals(List.of("true", "true"), rows(activity, R.id.app_check));

        ((RecyclerView) activity.findViewById(R.id.apps_list)).getChildAt(0).performClick();
        // Unchecking a row also unchecks select all; waitFor polls until the box shows it.
        waitFor(() -> !selectAll.isChecked());
        assertEquals(List.of("false", "true"), rows(activity, R.id.app_check));

        // The first click checks select all again and selects every row; the second unchecks it
        // and clears every row.
        selectAll.performClick();
        selectAll.performClick();
        waitFor(() -> true);
        assertEquals(List.of("false", "false"), rows(activity, R.id.app_check));
    }

    @Test
    public void closeTellsWhichPermissionIsMissingAndOpensItsSettings()
    {
        // Nothing is granted; overlay is checked first, so its dialog and settings screen come
        // before the accessibility ones.
        MainActivity activity = startMain().get();
        activity.findViewById(R.id.close).performClick();
        assertEquals(activity.getString(R.string.perm_msg_enableOverlayPermission), dialogMessage());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.close).performClick();
        assertEquals(activity.getString(R.string.perm_msg_enableAccessibility), dialogMessage());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Neither click starts the server.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void theFooterShowsAnAdOnceTheClientHasOne()
    {
        MainActivity activity = startMain().get();
        // The footer stays hidden until the ad client has an ad.
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());

        List<AdResource> ads = Collections.singletonList(new AdResource("Flashlight", null, "https://ads.example/flashlight"));
        // Setting ads on the client reaches the screen, which shows the footer with the first ad's
        // title.
        activity.adHelper().client().setAds(ads);
        waitFor(() -> activity.findViewById(R.id.footer).getVisibility() == View.VISIBLE);
        assertEquals("Flashlight", text(activity, R.id.ad_title));

        activity.findViewById(R.id.ad_call_to_action).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("https://ads.example/flashlight", open.getDataString());
        // Opening the ad's link leaves the main activity running.
        assertFalse(activity.isFinishing());

        // An ad that arrives just before the fragment goes is not shown on it.
        activity.adHelper().client().setAds(ads);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // commitNow removes the main fragment synchronously, right after the ads were set; the
        // final drain runs what was posted for them, and the test passes if that raises nothing.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.main_fragment)).commitNow();
        waitFor(() -> true);
    }
}
