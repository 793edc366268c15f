/*
 * Stores package names in a one-column SQLite table whose primary key keeps each package at most
 * once. Each static call opens a fresh helper on the application context and closes it in finally,
 * so no connection stays open between calls. getAll reads every row sorted by package name, and
 * delete removes the row for one package.
 */
package com.privenex.batterysaver.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.events.ExceptionListChangedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The exception apps, which the running list leaves out, one row per package.
 */
public class ExceptionAppDB extends SQLiteOpenHelper
{
    public static final String DB_NAME = "batterysaver.db";
    public static final String TABLE = "exception_apps";
    public static final String COLUMN_PACKAGE = "package";

    private ExceptionAppDB(Context context)
    {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public static List<AppEntity> getAll()
    {
        List<AppEntity> result = new ArrayList<>();
        ExceptionAppDB helper = new ExceptionAppDB(App.getContext());
        try
        {
            // Rows come back ordered by package name, not by app label; an empty table yields an
            // empty list.
            Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{COLUMN_PACKAGE}, null, null, null, null, COLUMN_PACKAGE);
            while(cursor.moveToNext())
            {
                result.add(new AppEntity(cursor.getString(0)));
            }
            cursor.close();
        }
        finally
        {
            helper.close();
        }
        return result;
    }

    /**
     * Posts ExceptionListChangedEvent, so the main list is read again.
     */
    public static void delete(String packageName)
    {
        ExceptionAppDB helper = new ExceptionAppDB(App.getContext());
        try
        {
            // The package is bound as an argument; a name with no row deletes nothing, yet the
            // event below is still posted.
            helper.getWritableDatabase().delete(TABLE, COLUMN_PACKAGE + " = ?", new String[]{packageName});
        }
        finally
        {
            helper.close();
        }
        EventBus.getDefault().post(new ExceptionListChangedEvent());
    }
}
