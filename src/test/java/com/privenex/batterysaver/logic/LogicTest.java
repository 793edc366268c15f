/*
 * Tests the logic helpers against faked system state: the exception-app reader dropping packages
 * no longer installed, SystemUtil's sorting of packages into running, stopped, system and
 * installed sets, MemoryUtil's megabyte and byte figures, and DataUtil's date and time texts under
 * both clock settings. Package state comes from TestSupport.installApp plus addActivity, which
 * makes an intent resolve to a package.
 */
package com.privenex.batterysaver.logic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.batterysaver.TestSupport;
import com.privenex.batterysaver.db.ExceptionAppDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogicTest extends TestSupport
{
    @Test
    public void exceptionAppsDropTheUninstalledOnesAndTheMainListReadsAgain() throws Exception
    {
        installApp("com.example.kept", "Kept", 0);
        addException("com.example.kept");
        // This package is never installed, so the reader must drop it.
        addException("com.example.gone");
        MainActivity activity = startMain().get();
        // Installed after the screen loaded, so the count of 1 awaited below (this app, with the
        // kept one excluded as an exception) appears only if the main list is read again once the
        // reader has run.
        installApp("com.example.new", "New", 0);

        // execute().get() blocks for the task's result, which keeps only the installed exception;
        // the database then holds one row, so the other entry was deleted.
        assertEquals(List.of("com.example.kept"), new ReadExceptionAppsTask(null).execute().get());
        assertEquals(1, ExceptionAppDB.getAll().size());
        waitFor(() -> ((TextView) activity.findViewById(R.id.running_apps_count)).getText().toString().equals("1"));
    }

    /**
     * Registers an activity named after the package for the given intent, so home and launcher
     * queries resolve to that package.
     */
    static void addActivity(Intent intent, String packageName)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static Set<String> set(List<String> packages)
    {
        return new HashSet<>(packages);
    }

    @Test
    public void systemUtilClassifiesTheInstalledApps()
    {
        installApp("com.example.running", "Running", 0);
        installApp("com.example.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        installApp("com.vendor.service", "Service", ApplicationInfo.FLAG_SYSTEM);
        installApp("com.android.gallery", "Gallery", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        installApp("com.android.chrome", "Chrome", ApplicationInfo.FLAG_SYSTEM);
        installApp("com.android.vending", "Store", 0);
        installApp("com.example.home", "Home", 0);
        addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home");
        for(String packageName : new String[]{"com.android.gallery", "com.android.chrome", app().getPackageName()})
            addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), packageName);

        // Expected running set: the plain app plus the two flagged packages given a launcher
        // activity; the stopped app, the system package without a launcher, the package labelled
        // Store, the home package and this app itself are absent.
        Set<String> running = Set.of("com.example.running", "com.android.gallery", "com.android.chrome");
        assertEquals(running, set(SystemUtil.getRunningApps(app())));
        assertEquals(Set.of("com.example.stopped"), set(SystemUtil.getStoppedApps(app())));
        Set<String> installed = new HashSet<>(running);
        installed.add("com.example.stopped");
        // Installed is the running set plus the stopped app.
        assertEquals(installed, set(SystemUtil.getInstalledApps(app())));
        assertEquals(Set.of("com.android.gallery", "com.android.chrome"), set(SystemUtil.getSystemApps(app())));

        assertTrue(SystemUtil.isSystemApp("com.vendor.service"));
        assertFalse(SystemUtil.isSystemApp("com.android.chrome"));
        assertTrue(SystemUtil.isAppStopped("com.example.stopped"));
        assertFalse(SystemUtil.isAppStopped("com.example.running"));
        // A package that is not installed counts as stopped and, on the next line, as enabled.
        assertTrue(SystemUtil.isAppStopped("com.example.missing"));
        assertTrue(SystemUtil.isAppEnabled("com.example.missing"));
    }

    @Test
    public void memoryFiguresAndDateAndTimeTexts()
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Figures are whole megabytes; availMem carries five extra bytes that the megabyte getters
        // drop, so 1000 MB plus 5 bytes reads as 1000 while the byte getters keep them.
        memory.totalMem = 4000L * MemoryUtil.MB_2_BYTES;
        memory.availMem = 1000L * MemoryUtil.MB_2_BYTES + 5;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4000, MemoryUtil.getTotalMemory());
        assertEquals(1000, MemoryUtil.getAvailableMemory());
        assertEquals(3000, MemoryUtil.getUsedMemory());
        // Used over total gives the percentage: 3000 / 4000 = 75.
        assertEquals(75, MemoryUtil.getUsedMemoryPercent());
        assertEquals(memory.totalMem, MemoryUtil.getTotalMemoryInBytes());
        assertEquals(memory.availMem, MemoryUtil.getAvailableMemoryInBytes());
        assertEquals(memory.totalMem - memory.availMem, MemoryUtil.getUsedMemoryInBytes());

        Calendar cal = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 15, 4);
        // The date text is a short month/day/two-digit-year form under the test's default locale.
        assertEquals("12/17/26", DataUtil.getReadableDateFromCalendar(app(), cal));
        // TIME_12_24 set to 24 gives a 24-hour text; set to 12 it switches to a 12-hour text with
        // PM.
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("15:04", DataUtil.getReadableTimeFromCalendar(app(), cal));
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "12");
        // \\s accepts a space or other ASCII whitespace before PM rather than only a plain space.
        assertTrue(DataUtil.getReadableTimeFromCalendar(app(), cal).matches("3:04\\sPM"));
    }
}
