/*
 * Static entry points for sending commands to Server. Each builds an explicit intent to Server
 * with one action and sends it through startService. From O on, startService uses
 * startForegroundService, which is why Server calls startForeground as soon as it is created.
 * hasStartConditions is the permission check Server runs before closing apps.
 */
package com.privenex.batterysaver.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.utils.FeatureUtil;

import java.util.List;

public class ServerManager {

    private static String TAG = ServerManager.class.getSimpleName();



    public static void closeApps(List<String> apps){
        Intent cmdIntent = new Intent(App.getContext(), Server.class);
        cmdIntent.setAction(Server.ACTION_CLOSE_APPS);
        // apps must not be null. An empty list becomes an empty array, so Server gets an empty
        // list rather than null.
        cmdIntent.putExtra(Server.ARG_APPS, apps.toArray(new String[apps.size()]));

        startService(App.getContext(), cmdIntent);
    }

    public static void stopServer(){
        Intent cmdIntent = new Intent(App.getContext(), Server.class);
        cmdIntent.setAction(Server.ACTION_UNLOAD);
        startService(App.getContext(), cmdIntent);

    }

    public static void stopActions(){
        Intent cmdIntent = new Intent(App.getContext(), Server.class);
        cmdIntent.setAction(Server.ACTION_STOP_ACTIONS);
        startService(App.getContext(), cmdIntent);
    }

    /**
     * Both the accessibility service and the overlay permission are required; either one missing
     * gives false.
     */
    public static boolean hasStartConditions(){
        return FeatureUtil.isAccessibilityServiceEnabled()
                && com.privenex.batterysaver.permission.OverlayPermission.hasOverlayPermissionGranted();
    }

    public static void startService(Context context, Intent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else{
            context.startService(intent);
        }

    }
}
