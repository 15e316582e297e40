package com.lorvolia.keepsecret;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaCancelListener implements DialogInterface.OnCancelListener
{

    final Activity activity;

    EulaCancelListener(Activity activity1)
    {
        activity = activity1;
    }

    public void onCancel(DialogInterface dialogInterface)
    {
        activity.finish();
    }
}
