/*
 * Holds the package name of one app in the lists.
 */
package com.privenex.batterysaver.model;

public class AppInfo
{
    private String mPackageName;

    public AppInfo(String packageName)
    {
        mPackageName = packageName;
    }

    public String getPackageName()
    {
        return mPackageName;
    }
}
