/* Stand-in for the maker's ads library, which no registry serves: one ad, a title, an icon and a link. */
package com.privenex.tafad.ads;

import android.graphics.drawable.Drawable;

public class AdResource
{
    String mTitle;
    Drawable mIcon;
    String mLink;

    public AdResource(String title, Drawable icon, String link)
    {
        mTitle = title;
        mIcon = icon;
        mLink = link;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public Drawable getIcon()
    {
        return mIcon;
    }

    public String getLink()
    {
        return mLink;
    }
}
