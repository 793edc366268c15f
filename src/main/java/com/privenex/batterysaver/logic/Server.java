/*
 * Foreground service that runs app-closing commands. ServerManager sends intents whose action
 * names a command. onStartCommand posts each one as a ProcessActionTask onto a private
 * HandlerThread, so commands run one after another off the main thread. processAction then
 * dispatches to startCloseAction, stopCloseAction or unloadAction, which drive the shared
 * ActionController. Stop and unload both end in stopSelf, and onDestroy quits the worker thread.
 * The three action methods are synchronized on the service instance.
 */
package com.privenex.batterysaver.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.batterysaver.App;
import com.privenex.batterysaver.MainActivity;
import com.privenex.batterysaver.R;
import com.privenex.batterysaver.permission.OverlayPermission;
import com.privenex.batterysaver.utils.FeatureUtil;
import com.privenex.batterysaver.utils.Util;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.PhoneHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class Server extends Service implements BasePrefsHelperMultiProcess.PrefsListener{

    public static String TAG = Server.class.getSimpleName();

    /**
     * 20 * 1000 = 20000 milliseconds, that is 20 seconds.
     */
    public static long UPDATE_NOTIFICATION_DELAY = 20* 1000;
    public static String EXTRA_ARGS = "extraArgs";

    public static String KEY_RECEIVER = "dataReceiver";
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";

    /**
     * These strings are built when Server is loaded, so App.getContext() must already return a
     * context by then. For a package "a.b", ACTION_UNLOAD is "a.b.action.unload".
     */
    public static String ARG_FROM_WIDGET = App.getContext().getPackageName() + ".arg.fromWidget";
    public static String ARG_FROM_NOTIFICATION = App.getContext().getPackageName() + ".arg.fromNotification";
    public static String ARG_APPS= App.getContext().getPackageName() + ".arg.apps";

    public static String ACTION_CLOSE_APPS = App.getContext().getPackageName() + ".action.startActions";
    public static String ACTION_STOP_ACTIONS = App.getContext().getPackageName() + ".action.stopActions";
    public static String ACTION_IS_RUNNING = App.getContext().getPackageName() + ".action.isRunning";
    public static String ACTION_UNLOAD = App.getContext().getPackageName() + ".action.unload";


    /**
     * volatile because the handler and thread are created in onCreate, cleared in onDestroy and
     * read when start commands arrive.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    /**
     * Starts as the application context. Each ProcessActionTask replaces it with
     * App.getLocalizedContext() before running its command.
     */
    Context mContext;

    ActionController mActionController;

    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");

        mContext = getApplicationContext();
        // The service may be started with startForegroundService (see ServerManager.startService),
        // so startForeground must be called right away. The same id is reused below so the
        // notification is replaced, not duplicated.
        startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildEmptyNotification());

        super.onCreate();

        // The worker thread and handler are created here, before any onStartCommand can post to
        // mAsyncHandler.
        init();

    }

    private void init(){
        startThreads();
        mActionController = new ActionController();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ResultReceiver receiver = null;

        // From P on, every start command calls startForeground again with the full notification,
        // replacing the empty one under the same id.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification());
        }

        String action;

        // A START_STICKY restart can deliver a null intent. It is turned into an unload command
        // with no receiver, so the restarted service stops itself.
        if ( intent == null ){
            LogHelper.log(TAG, "onStartCommand   intent is null");
            action = Server.ACTION_UNLOAD;
            intent = new Intent(action);
        }
        else{
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
        }


        if (action != null){
            try
            {
                if (action != null) {
                    // Posting queues the command on the worker thread, so commands run in the
                    // order they arrive.
                    mAsyncHandler.post(new ProcessActionTask(this, intent, receiver));
                }else{
                    throw new Exception("Action is null");
                }
            }
            catch (Exception e){
                LogHelper.logx(e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // quitSafely lets messages already due finish before the looper stops.
        stopThreads();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Compares the action against the three command strings. An unknown action does nothing, and
     * the method returns true in every case. The action must be non-null, which onStartCommand
     * ensures before posting.
     */
    protected boolean processAction(Intent intent, ResultReceiver receiver){

        if (intent.getAction().equals(ACTION_CLOSE_APPS)) {
            startCloseAction(intent, receiver);
        }else if (intent.getAction().equals(ACTION_STOP_ACTIONS)) {
            stopCloseAction(intent, receiver);
        }else if (intent.getAction().equals(ACTION_UNLOAD)) {
            unloadAction(intent, receiver);
        }
        return true;
    }

    /**
     * The checks run in a fixed order, and each one can end the call early. Missing permissions
     * prompt the user, unload the service and return false. A controller that is already running
     * returns true and is not restarted.
     */
    public synchronized boolean startCloseAction(Intent intent, ResultReceiver receiver) {
        LogHelper.log(TAG, "startCloseAction");
        boolean result  = true;


        try {
            boolean fromNotification = intent.hasExtra(ARG_FROM_NOTIFICATION);
            boolean fromWidget = intent.hasExtra(ARG_FROM_WIDGET);
            List<String> appsList = null;

            if ( fromNotification ){
                // The notification extra only needs to be present; its value is not read.
                Util.closeNotificationPanel();
            }

            if (  !ServerManager.hasStartConditions() ) {
                alertStartConstraints();
                unloadAction(null, null);
                return false;
            }

            if ( mActionController.isRunning() ) {
                return true;
            }

            // During an active call the method returns false without unloading, so the service
            // keeps running.
            if ( PhoneHelper.isCallActive(mContext) ){
                LogHelper.log(TAG, "Call active ! ");
                return false;
            }

            // If the accessibility service is not valid, MainActivity is opened with
            // ACTION_ACCESSIBILITY_ERROR instead of starting the controller.
            if ( !AppAccessibilityService5.isValid()  ) {
                Intent intent2 = new Intent(mContext, MainActivity.class);
                intent2.setAction(MainActivity.ACTION_ACCESSIBILITY_ERROR);
                intent2.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mContext.startActivity(intent2);
                return false;
            }

            if (intent.hasExtra(ARG_APPS)){
                // Arrays.asList wraps the extra as a fixed-size list. Without ARG_APPS, appsList
                // stays null when passed to start.
                appsList = Arrays.asList(intent.getStringArrayExtra(ARG_APPS));
            }

            // For example, a widget intent has ARG_FROM_WIDGET, so launchedDirectly is false. An
            // intent carrying neither extra gives true.
            boolean  launchedDirectly = !fromWidget && !fromNotification;
            boolean started = mActionController.start(appsList, launchedDirectly);
            // A failed start goes through stopCloseAction, which also unloads the service.
            if ( !started ){
                stopCloseAction(null, null);
            }

        }catch ( Exception e ) {
            // Any exception is logged and turns the result into false.
            LogHelper.logx(e);
            result = false;
        }

        return result;
    }

    public synchronized boolean stopCloseAction(Intent intent, ResultReceiver receiver) {
        LogHelper.log(TAG, "stopCloseAction");

        boolean result  = true;
        try {

            // Stops the controller, then unloads, which ends with stopSelf.
            mActionController.stop();

            unloadAction(null, null);

        }catch ( Exception e ) {
            LogHelper.logx(e);
            result = false;
        }

        return result;

    }

    /**
     * The intent and receiver are ignored; internal callers pass null. The controller is stopped
     * only if it is running, then stopSelf ends the service, which leads to onDestroy.
     */
    public synchronized boolean unloadAction(Intent intent, ResultReceiver receiver){
        LogHelper.log(TAG, "unloadAction");

        boolean result  = true;

        try {
            if ( mActionController.isRunning() ) {
                mActionController.stop();
            }


            stopSelf();

        }catch ( Exception e ) {
            LogHelper.logx(e);
            result = false;
        }

        return result;

    }



    /**
     * Below Q, it opens MainActivity with ACTION_CHECK_PERMISSIONS. On Q and later it shows one
     * toast per missing permission instead, so both toasts appear when both permissions are
     * missing.
     */
    public void alertStartConstraints(){
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            Intent intent2 = new Intent(mContext, MainActivity.class);
            intent2.setAction(MainActivity.ACTION_CHECK_PERMISSIONS);
            intent2.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
            mContext.startActivity(intent2);

        }
        else{
            if (! OverlayPermission.hasOverlayPermissionGranted()){
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableOverlayPermission);
            }

            if (! FeatureUtil.isAccessibilityServiceEnabled()){
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableAccessibility);
            }

        }
    }


    /**
     * Same as the four-argument form, with error code 0.
     */
    protected void sendResult(ResultReceiver receiver, int state, boolean result){
        sendResult(receiver, state, result, 0);
    }

    /**
     * state becomes the result code, and the bundle carries KEY_RESULT and KEY_ERROR. receiver is
     * used directly, so callers must pass a non-null one.
     */
    protected void sendResult(ResultReceiver receiver, int state, boolean result, int error){
        Bundle b = new Bundle();
        b.putBoolean(KEY_RESULT, result);
        b.putInt(KEY_ERROR, error);
        receiver.send(state, b);

    }

    private void startThreads(){
        try{
            mThread = new HandlerThread("");
            mThread.start();
            // getLooper waits until the started thread has prepared its looper, so the handler is
            // bound to the worker thread.
            mAsyncHandler = new Handler(mThread.getLooper());

        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    private void stopThreads(){
        try{

            if (mThread != null){
                // The thread is quit before both fields are cleared.
                mThread.quitSafely();
                mThread = null;
            }

            if (mAsyncHandler != null){
                mAsyncHandler = null;
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }

    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void onPrefChanged(String key) {

    }

    /**
     * Holds the service only through a WeakReference, so a queued task does not keep the service
     * reachable. If the service has been collected, run does nothing.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<Server> outerPtr;
        Intent intent;
        ResultReceiver receiver;

        public ProcessActionTask(Server outer, Intent i, ResultReceiver r){
            outerPtr = new WeakReference<>(outer);
            intent = i;
            receiver = r;
        }

        @Override
        public void run() {
            Server outer = outerPtr.get();
            if (outer != null) {
                // Refreshes the context and the notification before each command, so toasts and
                // activity launches use the localized context.
                outer.mContext = App.getLocalizedContext();
                NotificationUtil.updateNotification(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification());

                outer.processAction(intent, receiver);
            }


        }

    }

}
