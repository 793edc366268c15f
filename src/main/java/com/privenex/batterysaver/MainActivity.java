/*
 * Hosts the main screen, keeps the ad helper that fragments reach through AppController, and
 * reacts to two intent actions: one shows the accessibility alert, the other runs the permission
 * check. Both onCreate and onNewIntent send the intent through handleIntent, so an action
 * delivered to an activity that is already running is handled too. checkConstraints returns true
 * as soon as ServerManager reports its start conditions met. Otherwise it alerts about the first
 * missing permission and opens that permission's settings screen.
 */
package com.privenex.batterysaver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.privenex.batterysaver.ad.AdHelper;
import com.privenex.batterysaver.logic.AppController;
import com.privenex.batterysaver.logic.ServerManager;
import com.privenex.batterysaver.permission.OverlayPermission;
import com.privenex.batterysaver.ui.MsgDialog;
import com.privenex.taflib.helpers.LogHelper;

public class MainActivity extends AppCompatActivity implements AppController
{
    public static String TAG = MainActivity.class.getSimpleName();

    public static final String ACTION_ACCESSIBILITY_ERROR = "com.privenex.batterysaver.action.accessibilityError";
    public static final String ACTION_CHECK_PERMISSIONS = "com.privenex.batterysaver.action.checkPermissions";

    AdHelper mAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // MainFragment asks for the ad helper in its onCreate, which runs inside setContentView.
        mAdHelper = new AdHelper();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        LogHelper.log(TAG, "handleIntent " + action);
        // Any other action, including a null one from a plain launch, does nothing here.
        if(ACTION_ACCESSIBILITY_ERROR.equals(action))
        {
            MsgDialog.alertAppMsg(this, getString(R.string.perm_msg_enableAccessibility));
        }
        else if(ACTION_CHECK_PERMISSIONS.equals(action))
        {
            checkConstraints();
        }
    }

    @Override
    public AdHelper adHelper()
    {
        return mAdHelper;
    }

    /**
     * Tells the user which permission is missing and opens its settings screen.
     */
    @Override
    public boolean checkConstraints()
    {
        if(ServerManager.hasStartConditions())
            return true;

        // Overlay is checked before accessibility, so with both missing the user is sent to
        // overlay settings and only a later check reaches accessibility.
        if(!OverlayPermission.hasOverlayPermissionGranted())
        {
            MsgDialog.alertAppMsg(this, getString(R.string.perm_msg_enableOverlayPermission));
            // The package: URI opens the overlay setting for this app alone.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        else
        {
            MsgDialog.alertAppMsg(this, getString(R.string.perm_msg_enableAccessibility));
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
        return false;
    }
}
