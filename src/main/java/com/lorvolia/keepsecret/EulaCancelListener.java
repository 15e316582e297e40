/*
 * Finishes the held activity whenever the dialog it listens to is cancelled, so leaving the EULA
 * without accepting also leaves that screen.
 */
package com.lorvolia.keepsecret;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaCancelListener implements DialogInterface.OnCancelListener
{

    final Activity activity;

    EulaCancelListener(Activity activity)
    {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialogInterface)
    {
        activity.finish();
    }
}
