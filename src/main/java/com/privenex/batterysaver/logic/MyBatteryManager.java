/*
 * Tracks battery charge percent, temperature and charging state. start registers a receiver for
 * ACTION_BATTERY_CHANGED, which caches the three values and posts onBatteryChange to the listener
 * on the given Handler; stop unregisters it and drops the listener. Each getter returns the cached
 * value once the receiver has filled it, and otherwise reads the sticky battery intent directly,
 * so the getters work without start. mRunning guards start and stop, so repeated calls register or
 * unregister only once.
 */
package com.privenex.batterysaver.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.widget.TextView;

import com.privenex.batterysaver.App;
import com.privenex.taflib.helpers.LogHelper;

public class MyBatteryManager
{
    private static String TAG = MyBatteryManager.class.getSimpleName();

    Context mContext;
    BatteryManager mBatManager;

    Handler mHandler;

    TextView mLogArea;

    /**
     * These stay null until the receiver first fires. stop does not clear them, so after stop the
     * getters keep returning the last received values.
     */
    Integer mBatteryLevel = null ;
    Integer mTemperature = null ;
    Boolean mCharging = null ;

    BatteryListener mBatteryListener;

    long mLastBatteryEventTime = 0;



    private BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogHelper.log(TAG, "mBatteryBroadcastReceiver onReceive");

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Full counts as charging, so a battery reporting full still gives true.
            mCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scales the raw level to a percent. Level 45 of scale 100 gives 45, and level 3 of
            // scale 5 gives 60.
            mBatteryLevel = (int) ((level * 100f) / scale);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division truncates,
            // so 317 gives 31.
            mTemperature = (temperature / 10);

            notifyBatteryChangeListeners();
        }
    };
    boolean mRunning = false;

    public MyBatteryManager(Context context, Handler handler)
    {
        mContext = context;
        mBatManager = (BatteryManager)App.getContext().getSystemService(Context.BATTERY_SERVICE);
        mHandler = handler;
    }


    public void setLogArea( TextView logArea)
    {
        mLogArea = logArea;
    }



    public void setBatteryListener(BatteryListener listener)
    {
        mBatteryListener = listener;
    }

    synchronized public void start()
    {
        // The guard keeps the same receiver from being registered twice.
        if(!mRunning)
        {
            mRunning = true;
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(mBatteryBroadcastReceiver, intentFilter);
        }

    }

    synchronized  public void stop()
    {
        // The guard matters because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        if(mRunning)
        {
            mRunning = false;

            // Dropping the listener here, together with the check inside the posted Runnable,
            // stops a callback queued before stop from running after it.
            mBatteryListener = null;
            mContext.unregisterReceiver(mBatteryBroadcastReceiver);
        }
    }


    public int getBatteryLevel()
    {
        int level ;
        if(mBatteryLevel == null)
        {

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing. The call only returns the current sticky
            // ACTION_BATTERY_CHANGED intent.
            Intent batteryStatus = mContext.registerReceiver(null, intentFilter);
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            level = (int) ((level * 100f) / scale);
        }
        else
        {
            level = mBatteryLevel;
        }

        return level;
    }

    public int getTemperature()
    {
        int temperature;

        if(mTemperature == null)
        {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mContext.registerReceiver(null, intentFilter);
            temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // Uses the same tenths-to-degrees truncation as the receiver.
            temperature = temperature / 10;
        }
        else
        {
            temperature = mTemperature;
        }
        return temperature;
    }

    public boolean isCharging()
    {
        boolean isCharging;

        if(mCharging == null)
        {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mContext.registerReceiver(null, intentFilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
        }
        else
        {
            isCharging = mCharging;
        }
        return isCharging;
    }

    private synchronized void notifyBatteryChangeListeners()
    {
        if(mRunning)
        {

            // notify listeners on the handler's thread
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mRunning && mBatteryListener != null)
                    {
                        mBatteryListener.onBatteryChange();
                    }
                }
            });
        }

    }

    /**
     * Called after each battery update. The callback carries no data, so the listener reads the
     * getters inside onBatteryChange.
     */
    public interface BatteryListener
    {
        public void onBatteryChange();
    }
}
