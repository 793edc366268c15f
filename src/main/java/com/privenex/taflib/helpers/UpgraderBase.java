/*
 * Wraps the Play Billing client to buy and restore one in-app product and keep a saved "pro" flag
 * in step with what the store reports. The constructor starts a private HandlerThread and, on it,
 * builds the BillingClient and opens the connection; a successful setup marks the client
 * initialized and queries purchase history. History results and purchase updates both end in
 * handlePurchases, which grants or revokes pro through overridable hooks and restarts the activity
 * when the state changes. The flags mIsSetup, mInitialized and mEnabled are checked before and
 * again inside posted tasks, because release() can clear them between posting and running.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.privenex.taflib.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpgraderBase  implements BillingClientStateListener, PurchaseHistoryResponseListener, PurchasesUpdatedListener
{
    static String TAG = UpgraderBase.class.getSimpleName();

    /**
     * Held weakly so this object does not keep the activity alive; every use checks for null and
     * skips the work if the activity is gone.
     */
    WeakReference<Activity> mActivityPtr;
    Context mContext;

    String mProductId = "";

    /**
     * True only between an OK setup response and a disconnect or release; upgrade() and the
     * purchase callbacks do nothing while it is false.
     */
    boolean mInitialized = false;
    boolean mPurchaseStarted = false;
    /**
     * Checked by setup, history and handlePurchases, but not by upgrade() or onPurchasesUpdated.
     */
    boolean mEnabled = true;
    /**
     * Set once the client is built and cleared first in release(), so tasks still queued on the
     * thread return early.
     */
    boolean mIsSetup = false;

    /**
     * Volatile because it is written on the caller's thread and read from billing callbacks; null
     * after release(), which those callbacks check before posting.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    private BillingClient mBillingClient;


    public UpgraderBase(Activity activity, String productPro,  String productId)
    {
        super();
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();

        mProductId = productId;

        // Must run before the post below, which needs mAsyncHandler.
        startBackgroundThread();

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {


                mBillingClient = BillingClient.newBuilder(activity).setListener(UpgraderBase.this).build();

                // Set before startConnection so onBillingSetupFinished does not return early on
                // its mIsSetup check.
                mIsSetup = true;
                mBillingClient.startConnection(UpgraderBase.this);
            }
        });

    }

    /**
     * Does nothing unless setup ran; endConnection is called only if setup succeeded, and
     * exceptions from it are logged so the thread is still stopped.
     */
    public void release()
    {
        if(!mIsSetup)
            return;

        mIsSetup = false;
        try{

            if (mInitialized) {
                mBillingClient.endConnection();
            }

        } catch( Exception e){
            LogHelper.logx(e);
        }

        mInitialized = false;

        stopBackgroundThread();

    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(!mIsSetup) return false;

        return false;
    }

    public boolean isReady()
    {
        return mInitialized;
    }

    /**
     * Returns at once unless connected; the flags are checked again inside the task since
     * release() may run in between. An OK launch only starts the flow and the outcome arrives in
     * onPurchasesUpdated; ITEM_ALREADY_OWNED grants pro and shows a message without restarting;
     * other codes are only logged.
     */
    public void upgrade()
    {

        if(!mIsSetup || !mInitialized || mAsyncHandler == null)
            return;



        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsSetup || !mInitialized ) return;
                if (!isReady()) return;

                final Activity activity = mActivityPtr.get();

                if(activity != null){

                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSku(mProductId)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    int responseCode = mBillingClient.launchBillingFlow(activity, flowParams);

                    LogHelper.log(TAG, "upgrade responseCode "+responseCode);
                    if(responseCode == BillingClient.BillingResponse.OK){
                        mPurchaseStarted = true;
                    } else if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
                        updateProState(true);
                        alert(R.string.pro_upgradeAgainMessage);
                    }
                }
            }
        });

    }


    public void setEnabled(boolean bEnabled) {
        this.mEnabled = bEnabled;
    }


    /**
     * Subclass hooks; as shown they report not-pro and store nothing, so handlePurchases would
     * grant pro and restart on each matching purchase it receives.
     */
    protected boolean getSavedProState() {
        return false;
    }
    protected void updateProState(boolean bPro){

    }



    /**
     * Only an OK code initializes; any other code leaves mInitialized false with no retry, so
     * upgrade() stays a no-op.
     */
    @Override
    public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
        LogHelper.log(TAG, "onBillingSetupFinished ");
        LogHelper.log(TAG, "billingResponseCode "+billingResponseCode);

        if(!mIsSetup || !mEnabled || mAsyncHandler == null)
            return;

        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            mInitialized = true;

            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup || !mInitialized ) return;

                    try{
                        String skuType = BillingClient.SkuType.INAPP;       //for in-app items
                        // The result comes back in onPurchaseHistoryResponse.
                        mBillingClient.queryPurchaseHistoryAsync(skuType, UpgraderBase.this);
                    } catch( Exception e){
                        LogHelper.logx(e);
                    }
                }
            });
        }

    }


    @Override
    public void onBillingServiceDisconnected() {

        LogHelper.log(TAG, "onBillingServiceDisconnected");
        // Nothing here reconnects, so upgrade() stays disabled from now on.
        mInitialized = false;
    }

    @Override
    public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, @Nullable List<Purchase> purchases) {
        LogHelper.log(TAG, "onPurchasesUpdated ");
        LogHelper.log(TAG, "responseCode "+responseCode);

        if(!mIsSetup || !mInitialized || mAsyncHandler == null)
            return;

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the guard so the flag resets even if the helper was released
                // meanwhile.
                mPurchaseStarted = false;
                if (!mIsSetup || !mInitialized ) return;

                if (responseCode == BillingClient.BillingResponse.OK) {
                    handlePurchases(purchases);
                } else if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
                    updateProState(true);
                    // Unlike the same code in upgrade(), the activity restart is handed to the
                    // alert and runs from its callback.
                    alertAndRestart(R.string.pro_upgradeAgainMessage);
                }

            }
        });
    }

    @Override
    public void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {
        LogHelper.log(TAG, "onPurchaseHistoryResponse ");
        LogHelper.log(TAG, "responseCode "+responseCode);
        if(!mIsSetup || !mInitialized || !mEnabled || mAsyncHandler == null)
            return;

        if (responseCode == BillingClient.BillingResponse.OK)
        {
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup || !mInitialized ) return;
                    handlePurchases(purchasesList);

                }
            });
        }
    }

    /**
     * A null or empty list revokes pro if it was saved; otherwise only the first purchase is
     * checked. Example: first SKU equals mProductId and saved state false gives
     * updateProState(true) and a restart; once the saved state is true a later call changes
     * nothing. If the first entry is another SKU, nothing changes even if a later one matches.
     */
    private void handlePurchases(List<Purchase> purchasesList)  {
        LogHelper.log(TAG, "handlePurchases  ");
        if(!mIsSetup || !mInitialized || !mEnabled || mAsyncHandler == null)
            return;

        if (purchasesList != null)
            LogHelper.log(TAG, "purchasesList.size  "+ purchasesList.size());

        if(purchasesList == null || purchasesList.size() <= 0){
            boolean bPro = getSavedProState();

            if (bPro == true) {
                updateProState(false);
                restartActivity();
            }
        }
        else {
            Purchase purchase = purchasesList.get(0);
            if( mProductId.equals(purchase.getSku()) ) {
                if(!getSavedProState()) {
                    updateProState(true);
                    restartActivity();
                }
            }

        }
    }

    ////////////////////////// Helpers
    private void startBackgroundThread() {
        // The handler is bound to this thread's looper, so all posted tasks run one at a time on
        // it; a failure is only logged and leaves the handler null.
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch( Exception e){
            LogHelper.logx(e);
        }
    }


    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                // On API 18 and up quitSafely still runs messages already due, which then see the
                // cleared flags; older versions use quit, which drops them.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }

        } catch( Exception e){
            LogHelper.logx(e);
        }

    }

    private void alert(int msgResId, int responseCode){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            String msg = ResHelper.getResString(activity, msgResId);
            // Appends the code in brackets, e.g. message "Failed" with code 7 shows "Failed [7]".
            MsgHelper.alert(activity, msg + " [" + responseCode + "]");
        }
    }

    private void alert(int msgResId){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            String msg = ResHelper.getResString(activity, msgResId) ;
            MsgHelper.alert(activity, msg) ;
        }
    }
    private void alertAndRestart(int msgResId){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            String msg = ResHelper.getResString(activity, msgResId) ;

            MsgHelper.alert(activity, msg, new Runnable() {
                @Override
                public void run() {
                    restartActivity();
                }
            }) ;

        }
    }


    /**
     * Does nothing if the activity has been collected.
     */
    protected void restartActivity(){
        Activity activity = mActivityPtr.get();
        if(activity!= null){
            AppHelper.restartClearActivityOutside(activity);
        }
    }


}
