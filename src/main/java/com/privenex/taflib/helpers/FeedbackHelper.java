package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackHelper
{
    /**
     * Opens the mail composer addressed to email, with the given subject.
     */
    public static void showSendEmailView(Context context, String email, String subject)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }
}
