/*
 * Fakes a sticky battery broadcast, launches whichever activity the package manager gives as the
 * launch intent, waits briefly for the app list to load, and writes the title and four status
 * texts to standard output. It asserts nothing, so it shows what the screen displays and passes
 * whatever the values are.
 */
package com.privenex.batterysaver;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here: Robolectric launches the manifest's launcher activity, resumes
 * it and prints the main screen's texts. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // A device always holds the sticky battery broadcast that the main screen reads.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        // getLaunchIntentForPackage returns null when no activity carries the launcher category,
        // and launch.getComponent() below would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass turns the component's class name into a typed Activity class and throws
        // ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so its views exist before
        // the loop reads them.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Polls at most 50 times at 20 ms, about one second, while apps_progress is visible;
        // unlike TestSupport.waitFor it never fails on timeout and simply prints what is shown by
        // then.
        for(int i = 0; i < 50 && activity.findViewById(R.id.apps_progress).getVisibility() == android.view.View.VISIBLE; i++)
        {
            Thread.sleep(20);
            // Idling the paused main looper runs callbacks that background work posted to it;
            // sleeping alone would not deliver them.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println(activity.getTitle());
        System.out.println("Running apps: " + text(activity, R.id.running_apps_count));
        System.out.println("Free RAM: " + text(activity, R.id.free_ram));
        System.out.println("Battery: " + text(activity, R.id.battery_level));
        System.out.println("Temperature: " + text(activity, R.id.temperature));
    }

    /**
     * The cast is unchecked, so each id passed must name a TextView in the current layout.
     */
    private static CharSequence text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
