/*
 * Reports device RAM from ActivityManager.MemoryInfo, taking a fresh snapshot on each call, in
 * whole MiB or raw bytes. It also reports this process's heap limit from Runtime. Used and percent
 * values are derived as total minus available.
 */
package com.privenex.batterysaver.logic;

import android.app.ActivityManager;
import android.content.Context;

import com.privenex.batterysaver.App;

public class MemoryUtil
{

    /**
     * Bytes per MiB. Integer division by this value truncates, so MiB results round down.
     */
    public static int MB_2_BYTES = 1024 * 1024;
    public static int getMaxAllowMemory()
    {
        // maxMemory() is this process's heap limit in bytes. Dividing by MB_2_BYTES truncates it
        // to whole MiB, e.g. 268435456 gives 256.
        return (int) (Runtime.getRuntime().maxMemory() / MB_2_BYTES);
    }

    public static long getTotalMemory()
    {
        ActivityManager actManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem / MB_2_BYTES;
    }

    public static long getAvailableMemory()
    {
        Context context = App.getContext();
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.availMem / MB_2_BYTES;
    }

    public static long getUsedMemory()
    {
        // Both operands are truncated MiB from two separate snapshots, so this can differ by one
        // or more from getUsedMemoryInBytes divided by MB_2_BYTES.
        return getTotalMemory() - getAvailableMemory();
    }

    public static long getTotalMemoryInBytes()
    {
        ActivityManager actManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    public static long getUsedMemoryInBytes()
    {
        ActivityManager actManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Total and available come from one snapshot, so their difference is consistent.
        return  memInfo.totalMem - memInfo.availMem;
    }

    public static int getUsedMemoryPercent()
    {
        long usedMem = getTotalMemory() - getAvailableMemory();
        // Float division keeps the fraction until the cast truncates it. For example, total 4000
        // and available 1530 give used 2470, and 2470 / 4000 * 100 = 61.75, which becomes 61.
        // Total is queried again here, making three snapshots per call.
        return (int)  ( usedMem /(float) getTotalMemory() * 100);
    }

    public static long getAvailableMemoryInBytes()
    {
        ActivityManager actManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }



}
