/*
 * Stand-in for the maker's ads library, which no registry serves: shows one ad in the views that
 * the app hands it.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;

public class AdsViewer
{
    Context mContext;
    AdsClient mClient;
    ViewGroup mContainer;
    ViewGroup mContent;
    View mAttachedView;
    View mAdView;
    TextView mTitleView;
    ImageView mIconView;
    View mActionButton;
    boolean mShowing = false;

    public AdsViewer(Context context, AdsClient client)
    {
        mContext = context;
        mClient = client;
    }

    public void setAdContainer(ViewGroup container)
    {
        mContainer = container;
    }

    public void setAdContent(ViewGroup content)
    {
        mContent = content;
    }

    public void setAttachedView(View view)
    {
        mAttachedView = view;
    }

    public void setAdView(View view)
    {
        mAdView = view;
    }

    public void setTitleView(TextView view)
    {
        mTitleView = view;
    }

    public void setIconView(ImageView view)
    {
        mIconView = view;
    }

    public void setActionButton(View view)
    {
        mActionButton = view;
    }

    /**
     * Puts the ad view into the content group and binds the ad; the action button opens its link.
     */
    public void showAd(final AdResource ad)
    {
        mTitleView.setText(ad.getTitle());
        mIconView.setImageDrawable(ad.getIcon());
        mActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        mContent.removeAllViews();
        mContent.addView(mAdView);
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
        mShowing = true;
    }

    public void hide()
    {
        setVisibility(View.GONE);
        mShowing = false;
    }

    private void setVisibility(int visibility)
    {
        if(mContainer != null)
            mContainer.setVisibility(visibility);
        if(mAttachedView != null)
            mAttachedView.setVisibility(visibility);
    }

    public boolean isShowing()
    {
        return mShowing;
    }

    /**
     * Clears the ad view, so that another can be bound.
     */
    public void recycle()
    {
        if(mContent != null)
            mContent.removeAllViews();
        mAdView = null;
        mTitleView = null;
        mIconView = null;
        mActionButton = null;
    }

    public void release()
    {
        recycle();
        hide();
    }
}
