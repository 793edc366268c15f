/*
 * Shows a rate-this-app prompt and keeps its state, a rated flag and the last prompt time, in the
 * private "rateDialog" preferences. canBeShown lets the caller decide whether enough days have
 * passed; the dialog then offers OK to open the store page, Cancel to postpone, and five stars,
 * where four or five open the store page and one to three open a feedback email. Any OK or star
 * choice marks the app rated, and every way the dialog closes stores the current time, restarting
 * the wait.
 */
package com.privenex.taflib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.R;
import com.privenex.taflib.helpers.FeedbackHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.PackageHelper;

public class RateDialog extends PersistingDialogFragment
{

    /**
     * Whole elapsed days must exceed this, so the prompt first appears on day 11.
     */
    private static final int DAYS_UNTIL_PROMPT = 10;

    private static final String PREF_LAST_PROMPT_TIME = "prefPromptTime";
    private static final String PREF_RATED = "prefRated";

    private static String VENDOR_NAME = "Sample+Vendor";
    private static String VENDOR_EMAIL = "contact@vendor.example";


    SharedPreferences mPrefs;
    String mTitle = "";
    private int mTheme;


    /**
     * Reads the label and preferences through the global context, so this works before the
     * fragment is attached.
     */
    public RateDialog() {
        super();

        mTitle = PackageHelper.getAppLabel(Gtaf.getContext());
        mPrefs = Gtaf.getContext().getSharedPreferences( "rateDialog" , Context.MODE_PRIVATE);

    }

    public void setTitle(String title){
        mTitle = title;
    }

    /**
     * The first call with no stored time only records now and returns false. Later, integer
     * division gives whole days: 10.9 days ago gives 10, not over 10, so false; 11 days gives
     * true. Once rated it is always false.
     */
    public boolean canBeShown(){
        boolean bCanBeShown = false;

        if(!getRated()){
            if(getLastPromptTime() == 0){
                setLastPromptTime(System.currentTimeMillis());
            } else {
                // waiting for #days_until_prompt then showing.
                if ((System.currentTimeMillis() - getLastPromptTime()) / DateUtils.DAY_IN_MILLIS > DAYS_UNTIL_PROMPT) {
                    bCanBeShown = true;
                }
            }
        }

        return bCanBeShown;
    }

    public void setTheme(int theme){
        mTheme = theme;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context ctx = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);

        builder.setIcon( PackageHelper.getAppIcon(ctx, ctx.getPackageName()) );

        View v = getActivity().getLayoutInflater().inflate( R.layout.dialog_rate, null);
        TextView messageTv = (TextView)v.findViewById(R.id.message);
        final View star1View = v.findViewById(R.id.star1);
        final View star2View = v.findViewById(R.id.star2);
        final View star3View = v.findViewById(R.id.star3);
        final View star4View = v.findViewById(R.id.star4);
        final View star5View = v.findViewById(R.id.star5);

        String message = ctx.getResources().getString(R.string.msg_rateApp);
        // A message with no ".\n" has each "." followed by a newline, then leading spaces on each
        // line are stripped: "Like it. Rate it." becomes "Like it.\nRate it.\n".
        if(!message.contains(".\n")){
            message = message.replace(".", ".\n");
        }
        message = message.replaceAll("\n\\s+", "\n");

        messageTv.setText(message);

        builder.setView(v);
        builder.setTitle(mTitle);
        builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MarketHelper.showProductPage(ctx);
                setRated(true);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setLastPromptTime(System.currentTimeMillis());
            }
        });

        View.OnClickListener starClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stars are told apart by comparing view identity with the captured star views.
                if(v == star5View || v == star4View){
                    MarketHelper.showProductPage(ctx);
                } else {
                    FeedbackHelper.showSendEmailView(ctx, RateDialog.VENDOR_EMAIL, PackageHelper.getAppLabel(ctx));
                }
                // Marked rated before dismissing, so the dismiss paths that store the time never
                // prompt again.
                setRated(true);
                dismiss();
            }
        };
        star1View.setOnClickListener(starClickListener);
        star2View.setOnClickListener(starClickListener);
        star3View.setOnClickListener(starClickListener);
        star4View.setOnClickListener(starClickListener);
        star5View.setOnClickListener(starClickListener);

        builder.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setLastPromptTime(System.currentTimeMillis());
            }
        });

        builder.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setLastPromptTime(System.currentTimeMillis());
            }
        });

        // Back press and outside touches are blocked on the builder, dialog and fragment, so the
        // user must pick a button or a star.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        setCancelable(false);
        return dialog;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        setLastPromptTime(System.currentTimeMillis());
    }

    private boolean getRated(){
        return mPrefs.getBoolean(PREF_RATED, false);
    }

    private void  setRated(boolean bRated){
        // commit writes synchronously so a check right after sees the new value.
        mPrefs.edit().putBoolean(PREF_RATED, bRated).commit();
    }

    private long getLastPromptTime(){
        // Zero means no time stored yet; canBeShown then treats the call as the first.
        return mPrefs.getLong(PREF_LAST_PROMPT_TIME, 0);
    }

    private void setLastPromptTime(long time){
        mPrefs.edit().putLong(PREF_LAST_PROMPT_TIME, time).commit();
    }
}
