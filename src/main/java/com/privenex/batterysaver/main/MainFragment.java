/*
 * Shows the list of running apps, the battery level, temperature and charge state, the free RAM
 * and an ad footer, and sends the checked apps' package names to ServerManager when the close
 * button is pressed. onCreate starts a background HandlerThread, whose handler is given to
 * MyBatteryManager, registers for sticky EventBus events and hooks up the ads client. A
 * ReadAppsTask reloads the list after the activity is created, on every resume and whenever the
 * exception list changes, and its result is applied on the UI thread in onReadAppsCompleted.
 * Battery monitoring runs from onStart to onStop, and onDestroy unregisters events, detaches the
 * task, releases the ad viewer and ends the thread.
 */
package com.privenex.batterysaver.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.batterysaver.ad.AdHelper;
import com.privenex.batterysaver.events.AppSelectionChanged;
import com.privenex.batterysaver.events.ExceptionListChangedEvent;
import com.privenex.batterysaver.logic.AppController;
import com.privenex.batterysaver.logic.MemoryUtil;
import com.privenex.batterysaver.logic.MyBatteryManager;
import com.privenex.batterysaver.logic.ReadAppsTask;
import com.privenex.batterysaver.logic.ServerManager;
import com.privenex.batterysaver.model.AppInfo;
import com.privenex.batterysaver.shared.DividerItemDecoration;
import com.privenex.batterysaver.ui.MsgDialog;
import com.privenex.batterysaver.utils.FeatureUtil;
import com.privenex.batterysaver.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import eo.view.batterymeter.BatteryMeterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment  implements ReadAppsTask.Listener
{
    /**
     * Used both by the fragment and by the static AdClientListener, which has no outer instance to
     * read it from.
     */
    public static String TAG = MainFragment.class.getSimpleName();

	Context mContext;
	protected AppsAdapter mAppsAdapter;
	ReadAppsTask mReadAppsTask;
	TextView mRunningAppsCountView;
	BatteryMeterView mBatteryMeterView;
	TextView mFreeRamView;
	CheckBox mSelectAllView;
	TextView mBatteryLevelView;
	TextView mTemperatureView;
	TextView mBatteryMeterLabelView;
	ProgressBar mAppsProgress;

	View mEmptyListPanel;
	TextView mLogArea;
	protected RecyclerView mAppsListView;

	/**
	 * Set in startBackgroundThread and cleared in stopBackgroundThread; it stays null if the
	 * thread could not be started.
	 */
	protected volatile Handler mAsyncHandler;
	protected Handler mUiHandler;
	MyBatteryManager mBatteryManager;

	protected volatile HandlerThread mThread;

	AdHelper mAdHelper;
	AdsViewer mAdViewer;
	AppController mAppController;
	AdClientListener mAdClientListener;
	
	/**
	 * Holds the fragment only through a WeakReference, so the listener registered on the ads
	 * client does not keep the fragment reachable.
	 */
	static class AdClientListener implements AdsClient.Listener
	{
		WeakReference<MainFragment> outerPtr;
		
		public AdClientListener(MainFragment outer)
		{
			outerPtr = new WeakReference<>(outer);
		}

		@Override
		public void onClientReady()
		{
		}

		@Override
		public void onAdsReady( List<AdResource> ads )
		{
			// Null once the fragment has been collected, in which case the ads callback is
			// ignored.
			MainFragment outer = outerPtr.get();
			if (outer!=null)
			{
				LogHelper.log(TAG, "onAdsReady " + ads.size());
				// An empty ad list leaves the footer hidden.
				if( ads.size() > 0)
				{
					outer.showAds();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity();
        mUiHandler = new Handler();
		// The hosting activity must implement AppController, or this cast throws
		// ClassCastException.
		mAppController = (AppController)getActivity();
        // Must run before MyBatteryManager is built so that mAsyncHandler is already set when it
        // is passed in.
        startBackgroundThread();
        // Sticky events can be delivered during this call, and their handlers post through
        // mUiHandler, so that handler has to exist first.
        EventBus.getDefault().registerSticky(this);
        
        mBatteryManager = new MyBatteryManager(mContext, mAsyncHandler);
		mAdClientListener = new AdClientListener(this);
		mAdHelper = mAppController.adHelper();

        mAdViewer = new AdsViewer(mContext, mAdHelper.client());
		// Without ads the listener is never added; the unbraced if covers only the next line.
		if( FeatureUtil.hasAds() )
		mAdHelper.client().addListener(mAdClientListener);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	LogHelper.log(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        initView(root);
        return root;
	}

    protected void initView(View root)
    {
    	mAppsProgress = (ProgressBar) root.findViewById(R.id.apps_progress);
    	FloatingActionButton closeBtn = (FloatingActionButton) root.findViewById(R.id.close);
        mRunningAppsCountView = (TextView) root.findViewById(R.id.running_apps_count);
        mBatteryMeterView = (BatteryMeterView) root.findViewById(R.id.battery_meter);
        mFreeRamView = (TextView) root.findViewById(R.id.free_ram);
        mSelectAllView = (CheckBox) root.findViewById(R.id.select_all);
        mBatteryLevelView = (TextView) root.findViewById(R.id.battery_level);
        mTemperatureView = (TextView) root.findViewById(R.id.temperature);
		mBatteryMeterLabelView = (TextView) root.findViewById(R.id.battery_meter_label);
        mEmptyListPanel = root.findViewById(R.id.empty_list_panel);
        mLogArea = (TextView) root.findViewById(R.id.log_area);

		AppBarLayout appbarLayout = (AppBarLayout) root.findViewById(R.id.appbarLayout);
		final View headerLayout = root.findViewById(R.id.header_layout);
		// Fade the header out as the app bar collapses
		appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
		{
			@Override
			public void onOffsetChanged( AppBarLayout appBarLayout, int offset )
			{
				float scrollRange = appBarLayout.getTotalScrollRange();
				float current = Math.abs(offset);


				// For example, with a scroll range of 200 and an offset of -50 the ratio is 0.25
				// and the header alpha 0.75; fully collapsed at -200 the alpha reaches 0.
				float ratio = current / scrollRange;

				headerLayout.setAlpha(1-ratio);


			}
		});
        
        mAppsListView = (RecyclerView) root.findViewById(R.id.apps_list);
        mAppsAdapter = new AppsAdapter(getActivity());
        mAppsListView.setAdapter(mAppsAdapter);
        mAppsListView.setHasFixedSize(true);
        mAppsListView.setLayoutManager(new LinearLayoutManager(mContext));
        mAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        
        closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				closeApps();
			}
		});

        mSelectAllView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The checkbox's new state decides whether every row is selected or cleared.
				if( mSelectAllView.isChecked() )
					mAppsAdapter.selectAll();
				else
					mAppsAdapter.deselectAll();

			}
		});

        // Shows zero until the first read finishes and onReadAppsCompleted sets the real count.
        mRunningAppsCountView.setText("0");


		setupAds(root);
    }
    

    /**
     * EventBus calls onEvent on the posting thread, so the reload is posted to the UI handler that
     * readApps and its views expect.
     */
    public void onEvent(ExceptionListChangedEvent event)
    {
    	LogHelper.log(TAG, "onEvent ExceptionListChangedEvent");
    	mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				readApps();
			}
		});
    }
    
    /**
     * A change of selection made elsewhere clears the select-all box, but only while the fragment
     * is still attached and its activity is not finishing.
     */
    public void onEvent(AppSelectionChanged event)
    {
    	LogHelper.log(TAG, "onEvent AppSelectionChanged");
    	mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if( isUiAvailable() )
					mSelectAllView.setChecked(false);

			}
		});
    }

    /**
     * Calls can overlap, for example onActivityCreated and then onResume at startup. The earlier
     * task is cancelled and its listener is cleared, so only the newest task can deliver apps to
     * onReadAppsCompleted.
     */
    private void readApps()
    {
        LogHelper.log(TAG, "readApps ");
        
        mUiHandler.post(new Runnable()
        {
			@Override
			public void run()
			{
				mAppsProgress.setVisibility(View.VISIBLE);
			}
		});
        
        if(mReadAppsTask!=null)
        {
        	mReadAppsTask.cancel(true);
        	mReadAppsTask.setListener(null);
        }
        
        mReadAppsTask = new ReadAppsTask(mUiHandler);
        mReadAppsTask.setListener(this);
    	mReadAppsTask.execute();
    }
    
   
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");
        ((MainActivity) getActivity()).setTitle(mContext.getResources().getText(R.string.app_name));

        readApps();    
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		LogHelper.log(TAG, "onStart");
		

		// A listener is set on each start, and every battery change is posted to mUiHandler
		// because updateBatteryStats touches views.
		mBatteryManager.setBatteryListener(new MyBatteryManager.BatteryListener()
		{
			@Override
			public void onBatteryChange()
			{
				mUiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateBatteryStats();
					}
				});
			}
		});
		mBatteryManager.start();
	}
	
	/**
	 * At 57% and not charging, both the level text and the meter label show "57%". While charging,
	 * the meter label is blank and the meter is drawn in its charging state.
	 */
	void updateBatteryStats()
	{

	    mBatteryLevelView.setText(mBatteryManager.getBatteryLevel() + "%");
	    mTemperatureView.setText(mBatteryManager.getTemperature()+ "°C");
	    mBatteryMeterView.setChargeLevel(mBatteryManager.getBatteryLevel());
		mBatteryMeterView.setCharging(mBatteryManager.isCharging());
		if( ! mBatteryManager.isCharging() )
		{
			mBatteryMeterLabelView.setText(mBatteryManager.getBatteryLevel() + "%");
		}
		else
		{
			mBatteryMeterLabelView.setText("");
		}
	}

	@Override
	public void onResume()
    {
		super.onResume();
		
		LogHelper.log(TAG, "onResume");


		System.gc();

		// The RAM figure and the battery values are refreshed each time the fragment resumes.
		mFreeRamView.setText(Formatter.formatFileSize(mContext, MemoryUtil.getAvailableMemoryInBytes()));
		updateBatteryStats();

		// An ad is shown here only when the ads feature is on, no ad is showing yet, and the
		// client is ready with ads. In other cases, AdClientListener.onAdsReady shows one later.
		if( FeatureUtil.hasAds() )
		if( ! mAdViewer.isShowing() )
		{
			if( mAdHelper.client().isReady() && mAdHelper.client().areAdsAvailable() )
			{
				showAds();
			}
		}


		readApps();

    }
	
	@Override
    public void onPause()
    {
		super.onPause();
		LogHelper.log(TAG, "onPause");
	}
   
	@Override
	public void onStop()
	{	
		super.onStop();
		LogHelper.log(TAG, "onStop");
		// Pairs with the start() call in onStart, so battery updates arrive only while the
		// fragment is started.
		mBatteryManager.stop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LogHelper.log(TAG, "onDestroy");
		EventBus.getDefault().unregister(this);
		
		if (mReadAppsTask != null)
		{
			// The task may still be running, so its listener is cleared to keep a late result from
			// reaching this fragment.
			mReadAppsTask.setListener(null);
		}
		mAppsProgress.setVisibility(View.GONE);

		if( mAdViewer != null )
			mAdViewer.release();


       
        // Done last, after every other holder of the background handler has been released.
        stopBackgroundThread();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Does nothing unless the controller's checkConstraints passes. With nothing checked, it shows
	 * the empty-list message if the adapter holds no rows and the no-selection message otherwise.
	 */
	private void closeApps()
	{
		if( mAppController.checkConstraints() )
		{

			List<AppInfo> checkedItems = mAppsAdapter.getSelectedApps();
			if ( checkedItems.size() == 0)
			{
				if( mAppsAdapter.getItemCount() == 0)
					MsgDialog.alertAppMsg(getActivity(), mContext.getResources().getString(R.string.msg_emptyList).trim());
				else
					MsgDialog.alertAppMsg(getActivity(), mContext.getResources().getString(R.string.msg_noAppSelected));
			}

			else
			{
				ArrayList<String> checkedPackages = new ArrayList<String>();
				for(AppInfo info : checkedItems)
				{
					checkedPackages.add(info.getPackageName());
				}
				ServerManager.closeApps(checkedPackages);
			}
		}
	}
	
	private void startBackgroundThread()
    {
    	try
		{
			// A failure here is only logged, which leaves mAsyncHandler null for MyBatteryManager.
			mThread = new HandlerThread("");
			mThread.start(); 
	        mAsyncHandler = new Handler(mThread.getLooper());
		}
		catch(Exception e)
		{
			LogHelper.logx(e);
		}
    }

    private void stopBackgroundThread()
    {
    	try
    	{      	
        	if(mThread != null)
    		{
    			// quitSafely, available from API 18, lets messages already due run before the
    			// looper ends; quit drops every pending message. In both cases join then blocks
    			// the calling thread until the thread has finished.
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    				mThread.quitSafely();
    			else
    				mThread.quit();
    			
    			mThread.join();
    			mThread = null;
    		}
    		if( mAsyncHandler != null )
    		{
    			mAsyncHandler = null;
    		}
    	}
		catch(Exception e)
		{
			LogHelper.logx(e);
		}
    }


	/**
	 * True only while an activity is attached and not finishing, and the fragment is added and
	 * neither detached nor removing.
	 */
	boolean isUiAvailable()
	{
		Activity a =  getActivity();
		return ( a != null &&
				! a.isFinishing()  &&
				! isDetached() && ! isRemoving() && isAdded()
		);
	}

	/**
	 * Any ad still showing is released, the viewer is pointed at this view's footer, content and
	 * shadow, and it stays hidden until showAds supplies an ad.
	 */
	private void setupAds(View root)
	{

		ViewGroup footer =  (ViewGroup)root.findViewById(R.id.footer);
		ViewGroup adCont =  (ViewGroup)root.findViewById(R.id.ad_content);

		View attachedView 	=  root.findViewById(R.id.ad_shadow);

		if ( mAdViewer.isShowing() )
			mAdViewer.release();

		mAdViewer.setAdContainer(footer);
		mAdViewer.setAdContent(adCont);
		mAdViewer.setAttachedView(attachedView);

		mAdViewer.hide();
	}

	protected void showAds()
	{
		 LogHelper.log(TAG, "showAds");
		 if( !isUiAvailable() )
			 return;

		// The client may hand back no ad, in which case the footer stays as it is.
		final AdResource ad = mAdHelper.client().requestAd();
		if( ad != null )
		{
			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment may have gone since the post; its next onResume shows the ads.
					if( !isUiAvailable() )
						return;

					// The previous ad view is recycled before a new one is inflated and bound.
					mAdViewer.recycle();

					LayoutInflater inflater = getActivity().getLayoutInflater();
					View adView  = inflater.inflate(R.layout.ads_layout, null);

					TextView title 		=  (TextView)adView.findViewById(R.id.ad_title);
					ImageView icon 		=  (ImageView)adView.findViewById(R.id.ad_icon);
					ImageView getButton =  (ImageView)adView.findViewById(R.id.ad_call_to_action);


					mAdViewer.setAdView(adView);

					mAdViewer.setTitleView(title);
					mAdViewer.setIconView(icon);
					mAdViewer.setActionButton(getButton);

					Drawable drawable = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
					int backResId = ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground);
					ViewHelper.setBackground(mContext, getButton, backResId);
					getButton.setImageDrawable(drawable);

					mAdViewer.showAd(ad);
					mAdViewer.show();
				}
			});
		}
	}

	/**
	 * The task calls back off the UI thread, so all view changes are posted to mUiHandler.
	 */
	@Override
	public void onReadAppsCompleted(final List<AppInfo> apps)
	{
		LogHelper.log(TAG, "onReadAppsCompleted " + apps.size());
		mUiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if( apps.size() == 0)
				{
					mEmptyListPanel.setVisibility(View.VISIBLE);
				}
				else
				{
					mEmptyListPanel.setVisibility(View.GONE);
				}

				// The select-all state is applied to the adapter before setData, so the new rows
				// follow the checkbox: all are selected if it is checked, and an adapter still in
				// select-all mode is cleared if it is not.
				if( mSelectAllView.isChecked() )
					mAppsAdapter.selectAll();
				else
				if( mAppsAdapter.getSelectAll() )
					mAppsAdapter.deselectAll();

				mAppsAdapter.setData(apps);

				mAppsProgress.setVisibility(View.GONE);
				mRunningAppsCountView.setText(""+apps.size());
			}
		});
	}
}
