/*
 * Builds the list of closable apps on a background thread. It takes the package names from
 * SystemUtil.getRunningApps, sorts them with Util.sortAppsAlpha, removes every package stored in
 * ExceptionAppDB, and wraps each remaining name in an AppInfo. onPostExecute hands the list to the
 * Listener on the main thread. The Listener must be set with setListener before the task finishes,
 * or the result is dropped.
 */
package com.privenex.batterysaver.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.db.AppEntity;
import com.privenex.batterysaver.db.ExceptionAppDB;
import com.privenex.batterysaver.model.AppInfo;
import com.privenex.batterysaver.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
    Listener mListener;
    Handler mHandler;
    /**
     * apps and entries are filled by doInBackground and returned as the result. Since an AsyncTask
     * runs only once, they never hold leftovers from an earlier run.
     */
    List<String> apps;
    List<AppInfo> entries;
    int mParamCount = 0;

    public static String TAG = ReadAppsTask.class.getSimpleName();

    public interface Listener {
        void onReadAppsCompleted(List<AppInfo> adapterEntries);
    }

    public ReadAppsTask(Handler handler){
        mHandler = handler;
        apps = new ArrayList<>();
        entries = new ArrayList<>();
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    @Override
    protected List<AppInfo> doInBackground(Void... voids) {
        if (mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }

        List<String> exceptionPackages = new ArrayList<>();

        for (AppEntity appEntity: ExceptionAppDB.getAll() ){
            exceptionPackages.add(appEntity.getPackage());
        }

        // getRunningApps leaves out packages flagged as stopped. Sorting happens before the
        // exceptions are removed, and removing items keeps the order of the rest.
        apps.addAll(Util.sortAppsAlpha(SystemUtil.getRunningApps(App.getContext())));
        // List.remove(Object) drops the first matching name. An exception package that is not in
        // the list leaves it unchanged.
        for (String packageName :exceptionPackages)
            apps.remove(packageName);

        for (String packageName : apps){
            AppInfo info = new AppInfo(packageName);
            entries.add(info);
        }
        return entries;
    }


    @Override
    protected void onPostExecute(List<AppInfo> adapterEntries) {
        // A null list or a missing listener ends quietly, with no callback.
        if ( adapterEntries == null || mListener == null)
            return;
        mListener.onReadAppsCompleted(adapterEntries);
    }

}
