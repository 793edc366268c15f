/*
 * Robolectric tests for a pro-upgrade helper and a rate prompt, run against the billing stub whose
 * purchase history says what the account owns. Upgrader keeps the pro state in the static
 * sSavedPro and records every state it is told to save. The upgrade tests set that history and the
 * saved state before building an Upgrader, then check the recorded updates, any dialog, and
 * whether the activity finishes and restarts. The rate tests drive RateDialog through its
 * "rateDialog" preferences and through clicks on its stars and positive button.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.privenex.batterysaver.TestSupport;
import com.privenex.taflib.R;
import com.privenex.taflib.ui.RateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaflibTest extends TestSupport
{
    /**
     * Saved pro state shared by every Upgrader and each test. It is volatile because it is read
     * and written both from the test thread and from work run on the upgrader's looper thread.
     */
    static volatile boolean sSavedPro;

    static class Upgrader extends UpgraderBase
    {
        /**
         * Each value passed to updateProState, in call order; empty means no update happened. The
         * list is synchronized because it is filled on the upgrader's thread while the test thread
         * reads it.
         */
        List<Boolean> updates = Collections.synchronizedList(new ArrayList<>());

        Upgrader(Activity activity)
        {
            super(activity, "pro", "pro");
            // Waits until the base is ready, then drains mThread's looper. This lets the start-up
            // check against the purchase history finish before the constructor returns; the test
            // at 102 reads updates right after construction.
            waitFor(this::isReady);
            shadowOf(mThread.getLooper()).idle();
        }

        @Override
        protected boolean getSavedProState()
        {
            return sSavedPro;
        }

        @Override
        protected void updateProState(boolean pro)
        {
            updates.add(pro);
            sSavedPro = pro;
        }
    }

    /**
     * A plain AppCompatActivity taken through setup(), so it is resumed and not finishing.
     */
    static Activity activity()
    {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void upgradeIsUnpaidUntilTheAccountOwnsTheProduct()
    {
        // With an empty history, launchBillingFlow in the stub answers BILLING_UNAVAILABLE. The
        // test expects no saved-state update and no dialog.
        BillingClient.setPurchaseHistory(Collections.emptyList());
        sSavedPro = false;
        Activity activity = activity();
        Upgrader upgrader = new Upgrader(activity);
        upgrader.upgrade();
        shadowOf(upgrader.mThread.getLooper()).idle();
        assertTrue(upgrader.updates.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        upgrader.release();

        // Here the account owns "pro" and the saved state agrees. Upgrading meets
        // ITEM_ALREADY_OWNED, so the test expects one update of true and the upgrade-again
        // message. The activity must stay open.
        BillingClient.setPurchaseHistory(List.of(new Purchase("pro")));
        sSavedPro = true;
        upgrader = new Upgrader(activity);
        upgrader.upgrade();
        shadowOf(upgrader.mThread.getLooper()).idle();
        // The dialog can appear after the looper idles, so the test waits for it before reading
        // it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(List.of(true), upgrader.updates);
        assertEquals(activity.getString(R.string.pro_upgradeAgainMessage), dialogMessage());
        assertFalse(activity.isFinishing());
        upgrader.release();
    }

    @Test
    public void thePurchaseHistoryTurnsTheProStateOnOrOffAndRestarts()
    {
        for(boolean owned : new boolean[]{true, false})
        {
            BillingClient.setPurchaseHistory(owned ? List.of(new Purchase("pro")) : Collections.emptyList());
            // The saved state is set opposite to the history so that the constructor sees a
            // mismatch. For owned=true, the saved state is false, the expected updates are [true]
            // and the activity restarts.
            sSavedPro = !owned;
            Activity activity = activity();
            Upgrader upgrader = new Upgrader(activity);
            assertEquals(List.of(owned), upgrader.updates);
            assertTrue(activity.isFinishing());
            Intent restart = shadowOf(app()).getNextStartedActivity();
            assertEquals(AppCompatActivity.class.getName(), restart.getComponent().getClassName());
            // assertEquals on the whole flag set, so the restart intent may carry no flag besides
            // these two.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            upgrader.release();
        }
    }

    @Test
    public void theRatePromptWaitsTenDaysAndStopsOnceRated()
    {
        // Mode 0 is Context.MODE_PRIVATE. The test uses commit() rather than apply() so each value
        // is written before canBeShown reads it.
        SharedPreferences prefs = app().getSharedPreferences("rateDialog", 0);
        RateDialog dialog = new RateDialog();
        // With no prompt time stored, the prompt is not due.
        assertFalse(dialog.canBeShown());
        // One hour past ten days is still too early; eleven days past is due. Once prefRated is
        // true, the prompt is never due, whatever the time.
        prefs.edit().putLong("prefPromptTime", System.currentTimeMillis() - 10 * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS).commit();
        assertFalse(dialog.canBeShown());
        prefs.edit().putLong("prefPromptTime", System.currentTimeMillis() - 11 * DateUtils.DAY_IN_MILLIS).commit();
        assertTrue(dialog.canBeShown());
        prefs.edit().putBoolean("prefRated", true).commit();
        assertFalse(dialog.canBeShown());
    }

    static AlertDialog showRateDialog(AppCompatActivity activity)
    {
        new RateDialog().show(activity.getSupportFragmentManager(), "rate");
        // The fragment shows its dialog only when the transaction runs, so the helper waits until
        // the latest dialog exists and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fourStarsOrOkOpenTheStoreAndThreeStarsTheMailComposer()
    {
        AppCompatActivity activity = (AppCompatActivity) activity();
        String store = "market://details?id=" + app().getPackageName();
        showRateDialog(activity).findViewById(R.id.star4).performClick();
        assertEquals(store, shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(app().getSharedPreferences("rateDialog", 0).getBoolean("prefRated", false));

        // Clears the previous dialog so the next wait in showRateDialog matches the new one, not
        // the one already shown.
        ShadowDialog.reset();
        showRateDialog(activity).findViewById(R.id.star3).performClick();
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));

        ShadowDialog.reset();
        // Clears the rated flag so the check at 151 proves that the positive button sets it again.
        app().getSharedPreferences("rateDialog", 0).edit().putBoolean("prefRated", false).commit();
        showRateDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The started intent is waited for rather than read at once.
        assertEquals(store, waitForValue(() -> shadowOf(app()).getNextStartedActivity()).getDataString());
        assertTrue(app().getSharedPreferences("rateDialog", 0).getBoolean("prefRated", false));
    }
}
