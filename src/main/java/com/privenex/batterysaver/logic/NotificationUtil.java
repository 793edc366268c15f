/*
 * Builds, posts and cancels the app's status notification through NotificationManager. Both build
 * methods go through createNotificationBuilder. On Android O and later it first makes sure a
 * minimum-importance channel exists, then sets a tap action that brings MainActivity forward.
 * Callers post the result with updateNotification. cancelNotification() with no argument removes
 * the notification under NOTIFICATION_ID, and cancelAll removes every one.
 */
package com.privenex.batterysaver.logic;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Helper class for showing and canceling status
 * notifications.
 * <p>
 * This class makes heavy use of the {@link NotificationCompat.Builder} helper
 * class to create notifications in a backward-compatible way.
 */
public class NotificationUtil {
    public static String TAG = NotificationUtil.class.getSimpleName();

    /**
     * The unique identifier for this type of notification.
     */
    public static final int NOTIFICATION_ID = 10;
    /**
     * The builder and the channel must use the same id, because on O and later a notification
     * posted to a missing channel is not shown.
     */
    private static final String CHANNEL_ID = "my_channel_01";

    /**
     * PendingIntent request codes start here. This class uses offset 2, which gives 1002.
     */
    static int REQUEST_CODE_BASE = 1000;

    public static Notification buildNotification()
    {
        return createNotificationBuilder(true).build();

    }

    public static Notification buildEmptyNotification()
    {
        return createNotificationBuilder(false).build();

    }

    /**
     * Removes every notification this app has posted, not only the one under NOTIFICATION_ID.
     */
    public static void cancelAll()
    {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannel() {
        final Context context = App.getContext();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
        // The channel is created only once, and later calls find it and change nothing. Changed
        // settings below therefore do not reach devices that already have the channel.
        if(channel == null) {

            final CharSequence name = context.getResources().getString(R.string.app_name);

            // Create a channel.
            channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @SuppressLint("WrongConstant")
    private static NotificationCompat.Builder createNotificationBuilder(boolean content)
    {
        NotificationCompat.Builder builder = null;
        Context context = App.getContext();
        try
        {
            // The channel is created only on API 26 and later, because NotificationChannel exists
            // only from that level.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                createChannel();
            }


            Intent myIntent = new Intent(App.getContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already running at the top of the
            // task instead of stacking a new one.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int appIntentId = REQUEST_CODE_BASE + 2;
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 1002 and replaces its
            // extras on each build.
            PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), appIntentId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            // setPriority covers versions before O, where channel importance does not apply.
            builder = new NotificationCompat.Builder(App.getContext(), CHANNEL_ID)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(App.getContext().getResources().getString(R.string.app_name))
                    .setColor(ContextCompat.getColor(context, R.color.lightTheme_accent))
                    .setAutoCancel(false);

        }
        catch(Exception e)
        {
            LogHelper.logx(e);
        }

        // Returns null if any step above threw; the exception is only logged.
        return builder;
    }

    public static void cancelNotification(int nNotificationId) {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(nNotificationId);
    }

    public static void cancelNotification() {
        cancelNotification(NOTIFICATION_ID);
    }

    public static void updateNotification(int notificationId, Notification notification)
    {
        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // notify with an id that is already showing replaces that notification in place.
        notificationManager.notify(notificationId, notification);
    }


}
