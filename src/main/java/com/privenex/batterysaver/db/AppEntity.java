/*
 * Holds a package name read from one row of the exception table.
 */
package com.privenex.batterysaver.db;

public class AppEntity
{
    private String mPackage;

    public AppEntity(String packageName)
    {
        mPackage = packageName;
    }

    public String getPackage()
    {
        return mPackage;
    }
}
