/*
 * Stand-in for the maker's ads library, which no registry serves. It has no ad server: it serves
 * no ads until a test's own call to setAds hands it some, and then tells its listeners.
 */
package com.privenex.tafad.client;

import com.privenex.tafad.ads.AdResource;

import java.util.ArrayList;
import java.util.List;

public class AdsClient
{
    public interface Listener
    {
        void onClientReady();

        void onAdsReady(List<AdResource> ads);
    }

    List<Listener> mListeners = new ArrayList<>();
    List<AdResource> mAds = new ArrayList<>();
    int mNext = 0;

    public synchronized void addListener(Listener listener)
    {
        mListeners.add(listener);
        listener.onClientReady();
    }

    public boolean isReady()
    {
        return true;
    }

    public synchronized boolean areAdsAvailable()
    {
        return !mAds.isEmpty();
    }

    /**
     * The ads in turn; null when there are none.
     */
    public synchronized AdResource requestAd()
    {
        if(mAds.isEmpty())
            return null;
        return mAds.get(mNext++ % mAds.size());
    }

    /**
     * For tests only: the ads to serve.
     */
    public void setAds(List<AdResource> ads)
    {
        List<Listener> listeners;
        synchronized(this)
        {
            mAds = new ArrayList<>(ads);
            mNext = 0;
            listeners = new ArrayList<>(mListeners);
        }
        for(Listener listener : listeners)
        {
            listener.onAdsReady(ads);
        }
    }
}
