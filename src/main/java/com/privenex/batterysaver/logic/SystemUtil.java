/*
 * Queries PackageManager to classify installed packages. isAppEnabled, isSystemApp and
 * isAppStopped read the flags of one package and return a fixed default when the lookup throws.
 * getApps filters all installed packages by an exclusion list, enabled state, a system-app rule
 * and the stopped flag. getRunningApps, getStoppedApps and getInstalledApps are preset
 * combinations of its flags. getSystemApps keeps only enabled system packages that have a launch
 * intent.
 */
package com.privenex.batterysaver.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.privenex.batterysaver.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil {
    public static String TAG = SystemUtil.class.getSimpleName();

    /**
     * Returns true when the lookup fails, for example for a package that is not installed, so
     * unknown packages count as enabled.
     */
    public static boolean isAppEnabled(String packageName){

        boolean result  = true;
        PackageManager pm = App.getContext().getPackageManager();

        try {
            result  = pm.getApplicationInfo(packageName, 0).enabled;
        }catch (Exception ex) {
            LogHelper.logx(ex);
        }
        return result;
    }

    /**
     * "com.android.chrome" is reported as not a system app without any lookup. For other packages,
     * either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP counts as system. A failed lookup gives false.
     */
    public static boolean isSystemApp(String packageName) {

        boolean result  = false;
        PackageManager pm = App.getContext().getPackageManager();

        try {
            ApplicationInfo appInfo;

            if ( !packageName.equals("com.android.chrome")) {
                appInfo = pm.getApplicationInfo(packageName, 0);
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    result = true;
                }
                else if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    result = true;
                }
            }
        }catch (Exception ex) {
           LogHelper.logx(ex);
        }
        return result;


    }

    /**
     * Returns false only when the lookup succeeds and FLAG_STOPPED is clear. A failed lookup gives
     * true.
     */
    public static boolean isAppStopped(String packageName) {

        boolean result  = true;
        PackageManager pm = App.getContext().getPackageManager();

        try {
            ApplicationInfo appInfo;

            appInfo = pm.getApplicationInfo(packageName, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                result = false;
            }


        }catch (Exception ex) {
           LogHelper.logx(ex);
        }
        return result;


    }

    /**
     * Here "running" means not flagged as stopped; no process state is checked.
     */
    public static List<String> getRunningApps(Context context) {
        return getApps(context, false, false );
    }

   /**
    * includeStopped true and stopped true keep only packages whose FLAG_STOPPED is set.
    */
   public static List<String> getStoppedApps(Context context ) {
        return getApps(context, true, true);
    }


    /**
     * Stopped and non-stopped packages are both kept; only the other filters apply.
     */
    public static List<String> getInstalledApps(Context context) {
        return getApps( context, true, false );
    }

    public static List<String> getApps(Context context, boolean includeStopped){
        return getApps( context, includeStopped, false );
    }

    /**
     * includeStopped=false together with stopped=true always gives an empty list. Stopped packages
     * fail the first stopped check and the rest fail the second.
     */
    public static List<String> getApps(Context context, boolean includeStopped, boolean stopped) {
        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<String> result = new ArrayList();

        List<String> mExcludeList = new ArrayList<String>();
        List<String> mIncludeList = new ArrayList<String>();

        // Launcher packages from PackageHelper are excluded together with the fixed list of system
        // and store packages below. The match is exact and case-sensitive.
        mExcludeList.addAll(PackageHelper.getLauncherApps(context));
        mExcludeList.add("com.android.systemui");
        mExcludeList.add("com.android.phone");
        mExcludeList.add("com.android.cellbroadcastreceiver");
        mExcludeList.add("com.android.defcontainer");
        mExcludeList.add("com.android.settings");
        mExcludeList.add("android.process.media");
        mExcludeList.add("android.process.acore");
        mExcludeList.add("system_process");
        mExcludeList.add("android");
        mExcludeList.add("com.android.externalstorage");
        mExcludeList.add("com.android.providers.contacts");
        mExcludeList.add("com.google.android.googlequicksearchbox");
        mExcludeList.add("com.android.contacts");
        mExcludeList.add("com.android.mms");
        mExcludeList.add("com.android.vending");
        mExcludeList.add("com.google.android.apps.photos");

        mIncludeList.add("com.android.chrome");
        mIncludeList.add("com.google.android.youtube");

        // Each package has its own try block, so a failing lookup skips only that package.
        for (PackageInfo pkgInfo : packages) {
            try {
                if ( pkgInfo.packageName == null || pkgInfo.packageName.isEmpty() )
                    continue;
                // our own package
                if (context.getPackageName().equalsIgnoreCase(pkgInfo.packageName))
                    continue;
                if ( mExcludeList.contains(pkgInfo.packageName))
                    continue;

                // A package with either system flag is kept only if its name starts with
                // "com.android" or "com.google.android" and it has a launch intent. A system
                // package with another prefix is always dropped.
                ApplicationInfo appInfo = pm.getApplicationInfo(pkgInfo.packageName, 0);
                // still installed and enabled?
                if ( !appInfo.enabled)
                    continue;
                // filter the system apps

                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                        (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    ) {
                    // Keep only Android/Google system apps that present a launch icon
                    if ( !(   (pkgInfo.packageName.startsWith("com.android") ||
                                    pkgInfo.packageName.startsWith("com.google.android"))
                            &&  context.getPackageManager().getLaunchIntentForPackage(pkgInfo.packageName) != null)
                    )
                        continue;
                }

                //exclude stopped
                if (!includeStopped && ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) )
                        continue;

                //exclude not stopped
                if ( stopped && ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) )
                    continue;


                // Names are added in the order getInstalledPackages returns them, unsorted.
                result.add(pkgInfo.packageName);
            }catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }

        // System.gc is only a request to the runtime; the returned list does not depend on it.
        System.gc();
        return result;
    }

    /**
     * Uses no exclusion list and ignores the stopped flag. Only enabled packages with a system
     * flag and a launch intent are kept.
     */
    public static List<String> getSystemApps(Context context ){
        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<String> result = new ArrayList();

        for (PackageInfo pkgInfo : packages) {
            try {
                if ( pkgInfo.packageName == null || pkgInfo.packageName.isEmpty() )
                    continue;
                // our own package
                if (context.getPackageName().equalsIgnoreCase(pkgInfo.packageName))
                    continue;

                ApplicationInfo appInfo = pm.getApplicationInfo(pkgInfo.packageName, 0);
                // still installed and enabled?
                if ( !appInfo.enabled)
                    continue;
                // keep only the system apps

                if ( (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                        (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                ) {
                    // Apps that do not present a launch icon
                    if ( context.getPackageManager().getLaunchIntentForPackage(pkgInfo.packageName) == null )
                    continue;
                }else{
                    // Packages without either system flag are skipped here.
                    continue;
                }

                result.add(pkgInfo.packageName);
            }catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }

        System.gc();
        return result;

    }

}
