/*
 * Reads the package names stored in ExceptionAppDB on a background thread. Any entry whose package
 * is no longer installed is deleted from the database, so each read also prunes the stored
 * exception list. The surviving names keep the order ExceptionAppDB.getAll returns them in, and
 * onPostExecute passes them to the Listener on the main thread.
 */
package com.privenex.batterysaver.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.db.AppEntity;
import com.privenex.batterysaver.db.ExceptionAppDB;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadExceptionAppsTask extends AsyncTask<Void, Void, List<String>> {
    Listener mListener;
    Handler mHandler;
    public static String TAG = ReadExceptionAppsTask.class.getSimpleName();

    public interface Listener {
        void onReadExceptionAppsCompleted(List<String> exceptionApps);
    }

    public ReadExceptionAppsTask(Handler handler){
        mHandler = handler;
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        // Starts empty and is never null, so the listener gets an empty list when nothing is
        // stored or every entry was pruned.
        List<String> exceptions = new ArrayList<>();
        if (mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Drop entries whose package is no longer installed
        for (AppEntity appEntity: ExceptionAppDB.getAll() ){
            if ( !PackageHelper.isPackageInstalled(App.getContext(), appEntity.getPackage()) ){
                // The row is deleted while its name is left out of the result, so a later read no
                // longer sees it.
                ExceptionAppDB.delete(appEntity.getPackage());
            }else{
                exceptions.add(appEntity.getPackage());
            }

        }

        return exceptions;
    }


    @Override
    protected void onPostExecute(List<String> exceptions) {
        // Without a listener the pruning still happens, but the list itself is discarded.
        if (mListener != null ){
            mListener.onReadExceptionAppsCompleted(exceptions);
        }
    }

}
