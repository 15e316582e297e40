/*
 * Handles the reject button of the EULA dialog by finishing the held activity; nothing is written
 * to preferences.
 */
package com.lorvolia.keepsecret;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaRejectListener implements DialogInterface.OnClickListener
{

    final Activity activity;

    EulaRejectListener(Activity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int which)
    {
        activity.finish();
    }
}
